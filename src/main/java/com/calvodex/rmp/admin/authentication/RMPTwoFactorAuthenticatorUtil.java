package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.common.LogWriter;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Settings and helpers of two-factor sign-in: how long a trusted browser is trusted, and the
 * backup verification codes.
 */
public class RMPTwoFactorAuthenticatorUtil {

	public static final String COOKIE_NAME = "ADSTFACookie";
	private static final int DEFAULT_COOKIE_VALIDITY = 30;
	private static final int MAX_COOKIE_VALIDITY = 180;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Days a trusted browser skips the second factor (product param TFA_COOKIE_VALIDITY). */
	public static int getCookieValidity() {
		try {
			String value = CommonUtil.getProductParamValue("TFA_COOKIE_VALIDITY");
			// A missing param gives 30 days, and so does text that is not a number (caught below).
			// A value of 0 or less means browsers are not trusted.
			return value == null ? DEFAULT_COOKIE_VALIDITY : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_COOKIE_VALIDITY;
		}
	}

	public static int getMaxAllowedCookieValidity() {
		return MAX_COOKIE_VALIDITY;
	}

	/** How many backup verification codes a user gets. */
	public static int getBVCNoOfCodes() {
		// When the advanced settings lack these keys, the defaults are 5 codes and 8 digits, the
		// same as RMPBackupVerificationCode's starting values.
		return RMPTwoFactorHandler.getTwoFactorAdvancedConfig().optInt("BVC_NO_OF_CODES", 5);
	}

	/** How many digits a backup verification code has. */
	public static int getBVCCodeLength() {
		return RMPTwoFactorHandler.getTwoFactorAdvancedConfig().optInt("BVC_CODE_LENGTH", 8);
	}

	/**
	 * A new trusted-browser cookie of the user, recorded as one of its trusted browsers for the
	 * cookie's validity.
	 */
	public static Cookie createADSTFACookie(HttpServletRequest request, String loginName, String domainName, String modeName) {
		// 32 random bytes are 256 bits. In URL-safe Base64 without padding that is 43 characters,
		// none of which need quoting in a cookie.
		byte[] token = new byte[32];
		RANDOM.nextBytes(token);
		String value = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
		// The same number of days sets both the stored expiry and the cookie's max age, so the two
		// end together.
		int days = getCookieValidity();
		RMPTwoFactorHandler.addTrustedBrowser(loginName, domainName, modeName, value, request.getHeader("User-Agent"), request.getRemoteAddr(), days);
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		// For example, 30 days gives 2,592,000 seconds.
		cookie.setMaxAge(days * 24 * 60 * 60);
		// HttpOnly keeps page scripts from reading the token. Secure follows the request, so over
		// plain HTTP the cookie is still sent.
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		cookie.setPath("/");
		return cookie;
	}

	/** Makes the request's browser a trusted one of the user. */
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName, String modeName) {
		try {
			// Any failure is only logged; the response goes out without the cookie and sign-in
			// goes on.
			response.addCookie(createADSTFACookie(request, loginName, domainName, modeName));
		} catch (Exception e) {
			LogWriter.general.severe("RMPTwoFactorAuthenticatorUtil.addCookie " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For a product login without a mail address of its own: MAIL_IDS, the admin addresses the
	 * code may go to, and FORCE_TFA_DEFAULT_ADMIN_MAIL_TEXT_FIELD, set when the user must give one.
	 */
	public static JSONObject getAdminMailDetails(String loginName, String domainName) {
		JSONObject details = new JSONObject();
		// This is "" when no admin address is set.
		String mailIds = ServerSettings.getMailerSettings(null).optString("ADMIN_MAIL_ID", "");
		details.put("MAIL_IDS", mailIds);
		details.put("FORCE_TFA_DEFAULT_ADMIN_MAIL_TEXT_FIELD", RMPTwoFactorHandler.isForceTFAEnabled());
		return details;
	}
}
