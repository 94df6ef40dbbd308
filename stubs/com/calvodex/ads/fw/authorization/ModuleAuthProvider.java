/* Stand-in for the maker's framework class com.calvodex.ads.fw.authorization.ModuleAuthProvider: whether the
 * signed-in user may read or change the two-factor settings. Only administrators may: a session that a
 * two-factor login marked isAdmin, or the product's own admin login. */
package com.calvodex.ads.fw.authorization;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ModuleAuthProvider {

	public boolean isTFAModeAllowed(HttpServletRequest request, String access) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		if (loginId == null) {
			loginId = (Long) session.getAttribute("LOGIN_ID");
		}
		if (loginId == null) {
			return false;
		}
		if (Boolean.TRUE.equals(session.getAttribute("isAdmin"))) {
			return true;
		}
		Properties user = CommonUtil.getUserDetails(loginId);
		return "admin".equalsIgnoreCase(user.getProperty("NAME")) && CommonUtil.getApplicationDomainName().equalsIgnoreCase(user.getProperty("DOMAINNAME"));
	}
}
