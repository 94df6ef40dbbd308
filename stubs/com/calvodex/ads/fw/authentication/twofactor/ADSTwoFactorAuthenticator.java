/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator:
 * the base of the second-factor login modules. It keeps the pending codes and keys of users who are half way
 * through a login (putKey/getKey/isValidKey), and its authenticate() lets a user through only after validate() of
 * the same session has accepted a code (session attribute TFA_SUCCESS, used once). isSkipped() passes a browser
 * the user chose to trust. */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.api.RequestFacadeDispatcher;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorAuthenticatorUtil;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSTwoFactorAuthenticator extends ADSAuthenticator {

	/** How long a pending key stays valid. */
	private static final long KEY_VALIDITY = 10 * 60 * 1000L;

	/** Pending key per user: {loginName: domainName} -> {KEY, SECOND_KEY, MODE_NAME, TIME}. */
	protected static final Map<Map<String, String>, JSONObject> codeHash = new ConcurrentHashMap<>();

	private static Map<String, String> user(String loginName, String domainName) {
		Map<String, String> map = new HashMap<>();
		map.put(loginName, domainName);
		return map;
	}

	public static void putKey(String loginName, String domainName, String key, String secondKey, String modeName) {
		JSONObject json = new JSONObject();
		json.put("KEY", key == null ? "" : key);
		json.put("SECOND_KEY", secondKey);
		json.put("MODE_NAME", modeName);
		json.put("TIME", Long.valueOf(System.currentTimeMillis()));
		codeHash.put(user(loginName, domainName), json);
	}

	/** The pending key of the user, or null. */
	public static JSONObject getKey(String loginName, String domainName) {
		return codeHash.get(user(loginName, domainName));
	}

	public static Boolean isValidKey(String loginName, String domainName, String key) {
		JSONObject json = getKey(loginName, domainName);
		if (json == null || key == null) {
			return Boolean.FALSE;
		}
		boolean fresh = System.currentTimeMillis() - json.getLong("TIME") < KEY_VALIDITY;
		return fresh && key.equals(json.optString("KEY"));
	}

	/** The user's pending key of this mode while it is still valid, else "". */
	public static String getExistingValidKey(String loginName, String domainName, String modeName) {
		JSONObject json = getKey(loginName, domainName);
		if (json == null || !modeName.equals(json.optString("MODE_NAME")) || System.currentTimeMillis() - json.getLong("TIME") >= KEY_VALIDITY) {
			return "";
		}
		return json.optString("KEY");
	}

	/** Lets the user past the second factor only when validate() has accepted a code in this session. */
	@Override
	public boolean authenticate() throws LoginException {
		HttpSession httpSession = (session != null) ? session : request.getSession();
		Object success = httpSession.getAttribute("TFA_SUCCESS");
		if (!Boolean.TRUE.equals(success)) {
			throw new LoginException("ads.login.twofactor.invalid_secret_key");
		}
		httpSession.removeAttribute("TFA_SUCCESS");
		return true;
	}

	/**
	 * Whether the second factor is skipped for this user: the request carries the trust cookie of one of the
	 * user's trusted browsers that has not expired.
	 */
	protected boolean isSkipped(String loginName, String domainName, JSONObject modeDetails, Boolean isAdmin) {
		HttpServletRequest current = RequestFacadeDispatcher.currentRequest();
		Cookie[] cookies = (current == null) ? null : current.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (RMPTwoFactorAuthenticatorUtil.COOKIE_NAME.equals(cookies[i].getName()) && RMPTwoFactorHandler.isTrustedBrowser(loginName, domainName, cookies[i].getValue())) {
				return true;
			}
		}
		return false;
	}

	public void updateTwoFactorAudit(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isValid, String statusMessage) {
		logger.log(Level.INFO, "Two-factor verification: user {0}, domain {1}, mode {2}, valid {3}, status {4}, from {5}",
				new Object[] { loginName, domainName, modeName, isValid, statusMessage, request == null ? null : request.getRemoteAddr() });
	}

	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		return new JSONObject();
	}

	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String enrollmentKey) {
		JSONObject details = new JSONObject();
		details.put("IS_SUCCESS", false);
		return details;
	}

	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		JSONObject json = new JSONObject();
		json.put("IS_VALID", false);
		return json;
	}
}
