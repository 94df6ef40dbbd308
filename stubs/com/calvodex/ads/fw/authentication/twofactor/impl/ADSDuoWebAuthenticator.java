/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSDuoWebAuthenticator:
 * the Duo Security second factor. Duo's service is not reachable from here: API requests come back with an ERROR,
 * a Duo frame response is never accepted, so this stand-in lets no login through on its own. The state of the
 * Duo v4 redirect flow is kept in the session attribute TFA_DUO_AUTHENTICATOR, as the program's subclass keeps it. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSDuoWebAuthenticator extends ADSTwoFactorAuthenticator {

	private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random key of the given length (letters and digits), e.g. Duo's application key. */
	public static String generateUniqueCode(int length, ADSResourceBundle bundle) {
		StringBuilder code = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			code.append(CODE_CHARACTERS.charAt(RANDOM.nextInt(CODE_CHARACTERS.length())));
		}
		return code.toString();
	}

	/** A signed request to Duo's REST API; the reply holds RESPONSE_CODE and RESPONSE_TEXT, or ERROR. */
	public static HashMap sendDuoAPIRequest(String apiHostName, String ikey, String skey, String uri, HashMap<String, String> params, String method) {
		HashMap<String, Object> response = new HashMap<>();
		logger.log(Level.INFO, "Duo API request {0} {1} to {2}: Duo's service is not reachable", new Object[] { method, uri, apiHostName });
		response.put("RESPONSE_CODE", -1);
		response.put("ERROR", "ads.login.twofactor.duoweb_unknown_error");
		return response;
	}

	/** Verifies the signed response of the Duo (v2) frame; that needs Duo's service, so it is never accepted. */
	public Boolean verifyDuoV2Response(HttpServletRequest request, JSONObject tfaProp) {
		logger.log(Level.INFO, "Duo response not verified: Duo's service is not reachable");
		return Boolean.FALSE;
	}

	/** Whether Duo's (v4) redirect has come back with a code for the pending login. */
	public void checkDuoV4Status(HttpServletRequest request, JSONObject duoV4Status) {
		JSONObject duoProps = (JSONObject) request.getSession().getAttribute("TFA_DUO_AUTHENTICATOR");
		boolean received = duoProps != null && duoProps.has("DUO_CODE");
		duoV4Status.put("STATUS", received ? "RECEIVED" : "PENDING");
	}

	/** Drops the pending Duo (v4) state; true when there was one. */
	public boolean clearDuoV4State(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		boolean present = httpSession.getAttribute("TFA_DUO_AUTHENTICATOR") != null;
		httpSession.removeAttribute("TFA_DUO_AUTHENTICATOR");
		return present;
	}
}
