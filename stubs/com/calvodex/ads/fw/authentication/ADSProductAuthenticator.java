/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.ADSProductAuthenticator: checks a
 * user of the product for the suite's product-to-product calls. A user is valid when the product holds a login for
 * them (AaaLogin) and, unless the caller skips it, the password is accepted by the directory (authenticateADUser,
 * which the product overrides). Passwords of the product's own logins are kept by the framework's login modules,
 * which are not reachable from here, so those are refused. Whether a user is a super admin is the product's own
 * answer (RMPProductAuthenticator, from its delegated roles). */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public abstract class ADSProductAuthenticator {

	protected static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	/** Checks the password against the domain; without a product override no directory is reachable. */
	public boolean authenticateADUser(String loginName, String password, String domainName) throws Exception {
		throw new Exception("00005000");
	}

	public boolean isValidUser(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		DataObject login = CommonUtil.getPersistence().get("AaaLogin", criteria);
		if (login.isEmpty()) {
			return false;
		}
		if (skipPasswordCheck) {
			return true;
		}
		if (ADS_AUTHENTICATION.equalsIgnoreCase(domainName)) {
			return false;
		}
		return authenticateADUser(loginName, password, domainName);
	}

	/** Whether the user may act as a super admin. */
	public abstract Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception;
}
