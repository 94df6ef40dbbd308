/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler:
 * whether a login is one of the product's default accounts (admin of the product's own authentication domain),
 * whether those accounts are forced to change their password (setting IS_ENABLED of ForcePasswordResetUtil,
 * off unless set), and whether a default account has already changed it. */
package com.calvodex.ads.fw.onpremise.resetpassword;

import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class ForcePasswordResetHandler {

	public static boolean isDefaultAccount(String loginName, String domainName) {
		return "admin".equalsIgnoreCase(loginName) && CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName);
	}

	public static boolean forceUsersToChangePassword() {
		return "true".equalsIgnoreCase(ForcePasswordResetUtil.getResetPasswordParamValue("IS_ENABLED"));
	}

	/** The account's IS_DEFAULT_PASSWORD_CHANGED flag. */
	public static boolean isDefaultPasswordChanged(JSONObject account) {
		return account.optBoolean("IS_DEFAULT_PASSWORD_CHANGED", false);
	}
}
