package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roles of a technician who signed in with a directory account.
 */
public class RMPADAuthentication {

	/**
	 * The user's directory entry (sAMAccountName, objectGUID, memberOf: the DNs of its groups),
	 * as the list the directory query gives.
	 */
	public static ArrayList getGroupPropertiesFromAD(Properties domainDetails, String loginName) throws Exception {
		// Backslash is replaced first, so the escapes added for *, ( and ) are not escaped again.
		// For example, "a*b" becomes "a\2ab".
		String filter = "(&(objectClass=user)(sAMAccountName=" + loginName.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29") + "))";
		return ADSNativeHandler.executeADQuery(domainDetails, new String[] {"sAMAccountName", "objectGUID", "memberOf"}, filter, null);
	}

	/**
	 * Puts the login's roles in the session: domainVsRoles (domain name to role id),
	 * tenantVsRoles, userRoles (every role id), allDomainsDelegated, isAdmin, LOGIN_ID.
	 */
	public void setRoles(HttpSession session, String domainName, Long loginId) {
		// These start empty, so a missing login or a failed lookup still leaves empty roles and
		// isAdmin false in the session.
		JSONObject domainVsRoles = new JSONObject();
		JSONObject tenantVsRoles = new JSONObject();
		ArrayList<Long> userRoles = new ArrayList<>();
		boolean isAdmin = false;
		try {
			DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			if (!login.isEmpty()) {
				Long userId = (Long) login.getFirstRow("AaaLogin").get("USER_ID");
				JSONArray domainRoles = TechnicianHandler.getDelegatedDomainRoles(userId);
				for (int i = 0; i < domainRoles.length(); i++) {
					Long roleId = domainRoles.getJSONObject(i).getLong("ROLE_ID");
					// A later row for the same domain replaces that domain's role here, while
					// userRoles keeps both role ids.
					domainVsRoles.put(domainRoles.getJSONObject(i).getString("DOMAIN_NAME"), roleId);
					// The |= operator does not short-circuit, so addRole still runs and collects
					// every role after isAdmin is already true.
					isAdmin |= addRole(userRoles, roleId);
				}
				JSONArray tenantRoles = RMPTechnicianHandler.getDelegatedTenantRoles(userId);
				for (int i = 0; i < tenantRoles.length(); i++) {
					Long roleId = tenantRoles.getJSONObject(i).getLong("ROLE_ID");
					tenantVsRoles.put(tenantRoles.getJSONObject(i).getString("TENANT_NAME"), roleId);
					isAdmin |= addRole(userRoles, roleId);
				}
			}
		} catch (Exception e) {
			// The error is only logged, so the session still gets every attribute, holding
			// whatever was gathered before the failure.
			LogWriter.general.severe("RMPADAuthentication.setRoles " + LogWriter.getStackTrace(e));
		}
		session.setAttribute("domainVsRoles", domainVsRoles);
		session.setAttribute("tenantVsRoles", tenantVsRoles);
		session.setAttribute("userRoles", userRoles);
		// This is true only when the ALL_DOMAINS key has a role.
		session.setAttribute("allDomainsDelegated", domainVsRoles.has(RMPTechnicianHandler.ALL_DOMAINS));
		session.setAttribute("isAdmin", isAdmin);
		session.setAttribute("LOGIN_ID", loginId);
	}

	/** Whether the default admin has signed in before (SystemParams ADMIN_LOGGED_IN). */
	public boolean isIfLogin() {
		// parseBoolean gives false for null and for any text but "true" (case ignored), so a
		// missing param reads as "not signed in yet".
		return Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("ADMIN_LOGGED_IN"));
	}

	/** Records that the default admin has signed in. */
	public void setIfLogin() {
		GeneralUtil.setSystemParamsValue("ADMIN_LOGGED_IN", true);
	}

	/** Adds the role once; true when it is the super admin role. */
	private static boolean addRole(ArrayList<Long> roles, Long roleId) throws Exception {
		if (!roles.contains(roleId)) {
			roles.add(roleId);
		}
		return HDTRoleHandler.isSuperAdminRole(roleId);
	}
}
