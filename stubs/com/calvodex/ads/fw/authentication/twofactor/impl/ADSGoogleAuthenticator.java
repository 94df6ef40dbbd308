/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSGoogleAuthenticator:
 * the authenticator-app (TOTP) second factor; gives out new secrets and keeps them pending until the first code
 * is accepted. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorTOTPUtil;

import org.json.JSONObject;

public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator {

	/** A new TOTP secret for the user (AUTH_SECRET_KEY, AUTH_KEY_URL), kept as their pending key. */
	public static JSONObject getNewKey(String loginName, String domainName) {
		JSONObject details = ADSTwoFactorTOTPUtil.getNewKey(ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName));
		putKey(loginName, domainName, details.getString("AUTH_SECRET_KEY"), new String(), "TFA_GOOGLE_AUTHENTICATOR");
		return details;
	}
}
