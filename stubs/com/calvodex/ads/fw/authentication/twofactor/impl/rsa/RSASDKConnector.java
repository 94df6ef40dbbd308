/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSASDKConnector:
 * the RSA connection through RSA's agent SDK (sdconf.rec). Refuses every code, as RSAConnector says. */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import org.json.JSONObject;

public class RSASDKConnector extends RSAConnector {

	public RSASDKConnector(JSONObject rsaStatus, String rsaUserName) {
		super(rsaStatus, rsaUserName);
	}
}
