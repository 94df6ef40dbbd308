package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * What the product tells the login modules of the multi-factor login (the class that the product
 * parameter MULTI_FACTOR_AUTH_IMPL_CLASS names): who may log in, the account of a user who has
 * passed every factor, and which modes of a factor apply to a user.
 */
public class RMPMultiFactorAuthImpl implements ADSAuthInterface {

	/** The product holds a login of that name in that domain. */
	public boolean isValidUser(String loginName, String domainName) throws Exception {
		// This only checks that a login exists; no password or account status is checked here.
		return AuthUtil.getLoginIds(loginName, domainName) != null;
	}

	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws Exception {
		DataObject account = RMPAuthHandler.getAccountDO(loginName, serviceName, domainName);
		// getAccountDO gives an empty object for a missing login, and that becomes a
		// LoginException with the message key.
		if (account.getRow("AaaLogin") == null) {
			throw new LoginException("ads.login.invalid_user_exception");
		}
		return account;
	}

	/**
	 * The second factor's modes that are on while two-factor sign-in is on; only the one the user
	 * has enrolled with when it is one of them. Other factors keep all their modes.
	 */
	public List<ADSAuthDO> getAuthenticatorsList(Long factorId, List<ADSAuthDO> authDOs, String loginName, String domainName) throws Exception {
		if (!RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(factorId)) {
			return authDOs;
		}
		List<ADSAuthDO> modes = new ArrayList<ADSAuthDO>();
		// When two-factor sign-in is off or has no enabled mode, the second factor offers no modes
		// at all.
		if (!RMPTwoFactorHandler.isTwoFactorAuthEnabled()) {
			return modes;
		}
		// This is null for a user who is not enrolled, and null never matches equalsIgnoreCase, so
		// such a user gets every enabled mode.
		String enrolledMode = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName).optString("MODE_NAME", null);
		for (ADSAuthDO authDO : authDOs) {
			if (RMPTwoFactorHandler.isTFAModeEnabled(authDO.getName())) {
				if (authDO.getName().equalsIgnoreCase(enrolledMode)) {
					// The clear drops enabled modes listed before the enrolled one, so only that
					// mode remains.
					modes.clear();
					modes.add(authDO);
					break;
				}
				modes.add(authDO);
			}
		}
		return modes;
	}
}
