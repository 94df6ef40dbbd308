/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAAPIConnector:
 * the RSA connection through RSA's REST authentication API. Refuses every code, as RSAConnector says. */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import org.json.JSONObject;

public class RSAAPIConnector extends RSAConnector {

	public RSAAPIConnector(JSONObject rsaStatus, String rsaUserName) {
		super(rsaStatus, rsaUserName);
	}
}
