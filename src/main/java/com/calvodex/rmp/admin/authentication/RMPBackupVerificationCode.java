package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup verification codes: one-time codes a user may give instead of the second factor, the
 * secondary mode RMPTwoFactorHandler.BVC_MODE.
 */
public class RMPBackupVerificationCode extends ADSTwoFactorAuthenticator {

	/** How many codes a user gets, and their digits (set from the settings before use). */
	public static int maxBVCCodes = 5;
	/**
	 * These are static, so every request and every user shares the values.
	 */
	public static int maxBVCLength = 8;

	/**
	 * SecureRandom is used so that one code cannot be predicted from the others.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The user's unused codes: CODES, UNUSED_COUNT, IS_GENERATED. */
	public static JSONObject getEnrollmentDetails(HttpServletRequest request, String loginName, String domainName) throws Exception {
		JSONArray codes = RMPTwoFactorHandler.getBackupVerificationCodes(loginName, domainName);
		return new JSONObject().put("CODES", codes).put("UNUSED_COUNT", codes.length()).put("IS_GENERATED", codes.length() > 0);
	}

	/** Replaces the user's codes with maxBVCCodes new ones of maxBVCLength digits. */
	public static JSONObject generateBackupVerificationCodeDetails(HttpServletRequest request, String loginName, String domainName) throws Exception {
		JSONArray codes = new JSONArray();
		for (int i = 0; i < maxBVCCodes; i++) {
			StringBuilder code = new StringBuilder();
			for (int j = 0; j < maxBVCLength; j++) {
				// Each step adds one decimal digit, and leading zeros are kept because the code is
				// text. For example, length 8 gives codes such as "04719302", one of 10^8.
				code.append(RANDOM.nextInt(10));
			}
			codes.put(code.toString());
		}
		// Saving first deletes all of the user's earlier codes, used or not, so old codes stop
		// working.
		RMPTwoFactorHandler.saveBackupVerificationCodes(loginName, domainName, codes);
		return new JSONObject().put("CODES", codes).put("UNUSED_COUNT", codes.length()).put("IS_GENERATED", true);
	}

	/** Lets the user half way through a login past the second factor with an unused code (SECRET_KEY), which is then used. */
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		HttpSession session = request.getSession();
		String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
		String domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
		// With no TFA_LOGIN_NAME in the session, the code is never looked up and the result is
		// invalid.
		boolean isValid = loginName != null && RMPTwoFactorHandler.useBackupVerificationCode(loginName, domainName, modeDetails.optString("SECRET_KEY"));
		JSONObject result = new JSONObject().put("IS_VALID", isValid);
		if (isValid) {
			// TFA_SUCCESS is set only after a valid code.
			session.setAttribute("TFA_SUCCESS", true);
		} else {
			result.put("ERROR_MESSAGE", I18N.getInstance().getBundle(request).getString("ads.login.twofactor.invalid_secret_key"));
		}
		// Both outcomes are audited, even when loginName is null.
		updateTwoFactorAudit(request, loginName, domainName, RMPTwoFactorHandler.BVC_MODE, isValid, isValid ? "ads.login.twofactor.success" : "ads.login.twofactor.invalid_secret_key");
		return result;
	}
}
