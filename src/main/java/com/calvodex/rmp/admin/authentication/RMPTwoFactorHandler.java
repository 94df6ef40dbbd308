package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor sign-in: its settings (product params TFA_ENABLED; TFA_MODES, each mode's IS_ENABLED
 * and PARAMS, the RSA mode's PARAMS in ADSTFAModeParams; TFA_INTEGRATED_PRODUCTS;
 * TFA_COOKIE_VALIDITY, the days a browser stays trusted; TFA_ADVANCED_CONFIG: FORCE_TFA,
 * IS_SKIP_TFA_ENABLED, BVC_NO_OF_CODES, BVC_CODE_LENGTH; whether backup verification codes are on
 * is their mode's row in ADSTFAProviderModes), the users' enrollments (RMPTFAUserEnrollment: USER_ID,
 * LOGIN_NAME, DOMAIN_NAME, MODE_NAME, ATTRIBUTE_VALUE encrypted, ENROLLED_TIME), their trusted
 * browsers (RMPTFATrustedBrowsers: BROWSER_ID, LOGIN_NAME, DOMAIN_NAME, MODE_NAME, COOKIE_VALUE,
 * BROWSER_DETAILS, IP_ADDRESS, CREATED_TIME, EXPIRY_TIME) and their backup verification codes
 * (RMPTFABackupCodes: LOGIN_NAME, DOMAIN_NAME, CODE, IS_USED).
 */
public class RMPTwoFactorHandler implements ADSSkipTwoFactorConfigInterface {

	/** The modes, in the order of their ids (1 up), with the class that performs each. */
	private static final String[][] MODES = {
		{"TFA_MAIL_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPMailAuthenticator"},
		{"TFA_GOOGLE_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPGoogleAuthenticator"},
		{"TFA_MS_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPMicrosoftAuthenticator"},
		{"TFA_DUO_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPDuoWebAuthenticator"},
		{"TFA_RADIUS_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPRadiusAuthenticator"},
		{"TFA_RSA_AUTHENTICATOR", "com.calvodex.rmp.admin.authentication.RMPRSAAuthenticator"},
	};
	/** The secondary mode: a backup verification code given instead of the user's own mode. */
	public static final String BVC_MODE = "TFA_BACKUP_VERIFICATION_CODE";
	/** The params the mail mode reads before any are saved. */
	private static final JSONObject MAIL_PARAMS = new JSONObject().put("SUBJECT", "Verification code").put("MESSAGE", "Your verification code is %confirmCode%")
			.put("PRIORITY", "2").put("AD_ATTRIBUTES", "mail");
	/**
	 * Each mode's id is its position plus 1, so inserting or reordering entries changes the ids of
	 * every later mode.
	 */
	private static final String RSA_PARAMS = "ADSTFAModeParams";
	private static final String PROVIDER_MODES = "ADSTFAProviderModes";
	private static final String ENROLLMENT = "RMPTFAUserEnrollment";
	private static final String BROWSERS = "RMPTFATrustedBrowsers";
	private static final String CODES = "RMPTFABackupCodes";
	/**
	 * This is the RANGE used when a request gives none.
	 */
	private static final int PAGE_SIZE = 10;

	// ---------------------------------------------------------------- settings

	/** On, and at least one mode is enabled. */
	public static boolean isTwoFactorAuthEnabled() {
		// TFA_ENABLED must read "true" and at least one mode in MODES must be enabled. Backup
		// codes alone do not count, because BVC_MODE is not in MODES.
		return Boolean.parseBoolean(CommonUtil.getProductParamValue("TFA_ENABLED")) && getEnabledTwoFactorAuthConfig().length() > 0;
	}

	public static void setTwoFactorConfigStatus(Boolean isEnabled) {
		// Both null and false store "false".
		setParam("TFA_ENABLED", String.valueOf(Boolean.TRUE.equals(isEnabled)));
	}

	/** Turning two-factor sign-in off also turns off its secondary mode, the backup codes. */
	public static void disableTwoFactorSecondaryMode(Boolean isEnabled) throws Exception {
		// Only turning off touches the backup codes; turning on leaves their mode as it was.
		if (!Boolean.TRUE.equals(isEnabled)) {
			setBackupVerificationCodeMode(false);
		}
	}

	public static JSONArray getTwoFactorIntegratedProductStatus() {
		String value = CommonUtil.getProductParamValue("TFA_INTEGRATED_PRODUCTS");
		// A missing param gives an empty array; text that is not a JSON array throws.
		return value == null ? new JSONArray() : new JSONArray(value);
	}

	public static void setTwoFactorIntegratedProductStatus(JSONArray enabledProducts) {
		setParam("TFA_INTEGRATED_PRODUCTS", enabledProducts.toString());
	}

	/**
	 * The advanced settings under the names the settings page saves them with:
	 * IS_TRUST_BROWSER_ENABLED and TRUST_DAYS, FORCE_TFA, IS_SKIP_TFA_ENABLED, BVC_ENABLED,
	 * BVC_NO_OF_CODES, BVC_CODE_LENGTH.
	 */
	public static JSONObject getTwoFactorAdvancedConfig() {
		// The trust fields come from TFA_COOKIE_VALIDITY and BVC_ENABLED comes from
		// ADSTFAProviderModes. All are worked out on each read and are never stored in
		// TFA_ADVANCED_CONFIG.
		int trustDays = RMPTwoFactorAuthenticatorUtil.getCookieValidity();
		return getAdvancedParams().put("IS_TRUST_BROWSER_ENABLED", trustDays > 0).put("TRUST_DAYS", trustDays)
				.put("BVC_ENABLED", isBackupVerificationCodeConfigured());
	}

	/**
	 * Saves the advanced settings that saveTwoFactorAdvancedConfig hands on beside the trust
	 * period: FORCE_TFA, IS_SKIP_TFA_ENABLED, BVC_ENABLED, BVC_NO_OF_CODES, BVC_CODE_LENGTH.
	 */
	public void saveSkipTFAConfig(JSONObject config) throws Exception {
		// The stored settings are the starting point, so keys the config lacks keep their saved
		// values.
		JSONObject advanced = getAdvancedParams();
		for (String flag : new String[] {"FORCE_TFA", "IS_SKIP_TFA_ENABLED"}) {
			if (config.has(flag)) {
				// Only keys that are present change. optBoolean gives false for a value that is
				// not a boolean.
				advanced.put(flag, config.optBoolean(flag));
			}
		}
		for (String count : new String[] {"BVC_NO_OF_CODES", "BVC_CODE_LENGTH"}) {
			if (config.has(count)) {
				// optInt gives 0 for a value that is not a number.
				advanced.put(count, config.optInt(count));
			}
		}
		setParam("TFA_ADVANCED_CONFIG", advanced.toString());
		// BVC_ENABLED is not written to TFA_ADVANCED_CONFIG; it goes only to the mode's row in
		// ADSTFAProviderModes.
		if (config.has("BVC_ENABLED")) {
			setBackupVerificationCodeMode(config.optBoolean("BVC_ENABLED"));
		}
	}

	/** Whether the product's own logins must use the second factor too. */
	public static boolean isForceTFAEnabled() {
		return getAdvancedParams().optBoolean("FORCE_TFA", false);
	}

	/** Whether a browser may be trusted: the trust period is not 0 days. */
	public static boolean getDefaultTrustState() {
		return RMPTwoFactorAuthenticatorUtil.getCookieValidity() > 0;
	}

	/** Whether backup verification codes are on: their mode is an enabled secondary mode. */
	public static boolean isBackupVerificationCodeConfigured() {
		return RMPAuthenticatorUtil.isValidSecondaryAuthRule(BVC_MODE);
	}

	/** Every mode: MODE_ID, MODE_NAME, IS_ENABLED, PARAMS. */
	public static JSONArray getTwoFactorAuthConfig(HttpServletRequest request) {
		JSONArray modes = new JSONArray();
		for (String[] mode : MODES) {
			// There is always one entry per mode in MODES, enabled or not, in id order.
			modes.put(getTwoFactorModeConfig(mode[0], request));
		}
		return modes;
	}

	/** The enabled modes, as getTwoFactorAuthConfig gives them. */
	public static JSONArray getEnabledTwoFactorAuthConfig() {
		JSONArray modes = new JSONArray();
		for (String[] mode : MODES) {
			// getTwoFactorModeConfig never reads the request, so null is passed.
			JSONObject config = getTwoFactorModeConfig(mode[0], null);
			if (config.optBoolean("IS_ENABLED")) {
				modes.put(config);
			}
		}
		return modes;
	}

	/** The names of the enabled modes a user may enroll with. */
	public static JSONArray getUserEnrolledModeOptions(HttpServletRequest request) {
		JSONArray options = new JSONArray();
		JSONArray enabled = getEnabledTwoFactorAuthConfig();
		for (int i = 0; i < enabled.length(); i++) {
			options.put(enabled.getJSONObject(i).getString("MODE_NAME"));
		}
		return options;
	}

	/** The mode's settings: MODE_ID, MODE_NAME, IS_ENABLED, PARAMS (and what else was saved). */
	public static JSONObject getTwoFactorModeConfig(String modeName, HttpServletRequest request) {
		JSONObject config = getModes().optJSONObject(modeName);
		config = config == null ? new JSONObject() : new JSONObject(config.toString());
		config.put("MODE_NAME", modeName);
		config.put("MODE_ID", getTwoFactorAuthModeID(modeName));
		// A mode that was never saved reads as disabled.
		config.put("IS_ENABLED", config.optBoolean("IS_ENABLED", false));
		// The RSA mode's params come from ADSTFAModeParams and take the place of any PARAMS stored
		// in TFA_MODES.
		JSONObject params = "TFA_RSA_AUTHENTICATOR".equalsIgnoreCase(modeName) ? getRSAParams() : config.optJSONObject("PARAMS");
		params = params == null ? new JSONObject() : params;
		for (String name : MAIL_PARAMS.keySet()) {
			// The mail defaults fill only missing keys, so a saved SUBJECT or MESSAGE is kept.
			if ("TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) && !params.has(name)) {
				params.put(name, MAIL_PARAMS.get(name));
			}
		}
		config.put("PARAMS", params);
		return config;
	}

	/** Stores the mode's settings (IS_ENABLED, PARAMS, ...). */
	public static void saveTwoFactorModeConfig(String modeName, JSONObject config, ADSResourceBundle resourceBundle) throws Exception {
		// Unknown names are refused. This includes BVC_MODE, which is not in MODES.
		if (getTwoFactorAuthModeID(modeName) < 0) {
			throw new Exception("ads.admin.logon_settings.tfa_settings.failed_to_save");
		}
		JSONObject modes = getModes();
		JSONObject stored = new JSONObject(config.toString());
		// MODE_NAME and MODE_ID are not stored, because they are worked out again on every read.
		stored.remove("MODE_NAME");
		stored.remove("MODE_ID");
		if ("TFA_RSA_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
			// The RSA params go to their own table and are left out of TFA_MODES. Saving the RSA
			// mode without PARAMS empties that table.
			saveRSAParams((JSONObject) stored.remove("PARAMS"));
		}
		// This replaces the mode's whole stored entry, so keys missing from config are lost.
		modes.put(modeName, stored);
		setParam("TFA_MODES", modes.toString());
	}

	public static boolean isTFAModeEnabled(String modeName) {
		// Whether backup codes are on comes from ADSTFAProviderModes, not from TFA_MODES.
		return BVC_MODE.equalsIgnoreCase(modeName) ? isBackupVerificationCodeConfigured() : getTwoFactorModeConfig(modeName, null).optBoolean("IS_ENABLED");
	}

	/** The mode's PARAMS. */
	public static JSONObject getTwoFactorAuthProperties(String modeName) {
		// getTwoFactorModeConfig always sets PARAMS, so this never finds the key missing.
		return getTwoFactorModeConfig(modeName, null).getJSONObject("PARAMS");
	}

	/** The class that performs the mode; null for an unknown mode. */
	public static String getTwoFactorAuthClassName(String modeName) {
		// BVC_MODE is checked first because it is not in MODES.
		if (BVC_MODE.equalsIgnoreCase(modeName)) {
			return RMPBackupVerificationCode.class.getName();
		}
		for (String[] mode : MODES) {
			if (mode[0].equalsIgnoreCase(modeName)) {
				return mode[1];
			}
		}
		return null;
	}

	/** The mode's id (1 up); -1 for an unknown mode. */
	public static long getTwoFactorAuthModeID(String modeName) {
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i][0].equalsIgnoreCase(modeName)) {
				// Ids start at 1. For example, TFA_RSA_AUTHENTICATOR at index 5 has id 6.
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * The user name the pattern makes for the login: %loginName%, %userName% and
	 * %sAMAccountName% stand for the login, %domainName% for its domain; the login without one.
	 */
	public static String getUserNameFromPattern(String loginName, String domainName, String pattern) {
		if (pattern == null || pattern.trim().isEmpty()) {
			return loginName;
		}
		// The three login placeholders all take the same value, and a null domain becomes "". For
		// example, "%loginName%@%domainName%" with user1 and example gives "user1@example".
		return pattern.replace("%loginName%", loginName).replace("%userName%", loginName).replace("%sAMAccountName%", loginName)
				.replace("%domainName%", domainName == null ? "" : domainName);
	}

	// ---------------------------------------------------------------- enrollments

	/** The user's enrollment: IS_ENROLLED, MODE_NAME, PAMMODULE_NAME, ATTRIBUTE_VALUE, ENROLLED_TIME. */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
		// IS_ENROLLED stays false when the lookup fails; the error is only logged.
		JSONObject details = new JSONObject().put("IS_ENROLLED", false);
		try {
			Row row = getEnrollmentRow(loginName, domainName);
			if (row != null) {
				details.put("IS_ENROLLED", true);
				details.put("MODE_NAME", row.get("MODE_NAME"));
				// PAMMODULE_NAME holds the same value as MODE_NAME.
				details.put("PAMMODULE_NAME", row.get("MODE_NAME"));
				details.put("ENROLLED_TIME", row.get("ENROLLED_TIME"));
				if (row.get("ATTRIBUTE_VALUE") != null) {
					// decrypt gives back the stored text when it cannot decrypt it.
					details.put("ATTRIBUTE_VALUE", decrypt(row.get("ATTRIBUTE_VALUE").toString()));
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTwoFactorHandler.getTwoFactorAuthUserDetails " + LogWriter.getStackTrace(e));
		}
		return details;
	}

	/** The user's enrollment in that mode; not enrolled when enrolled in another one. */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) {
		JSONObject details = getTwoFactorAuthUserDetails(loginName, domainName);
		// modeName must not be null when the user is enrolled, because equalsIgnoreCase is called
		// on it.
		if (details.optBoolean("IS_ENROLLED") && !modeName.equalsIgnoreCase(details.optString("MODE_NAME"))) {
			return new JSONObject().put("IS_ENROLLED", false);
		}
		return details;
	}

	/**
	 * Enrolls the user in the mode with its value (a secret key, a mail address, a user name),
	 * replacing an earlier enrollment; with isEnrolled false the enrollment is removed.
	 */
	public static void enrollUserDetails(String loginName, String domainName, String modeName, boolean isEnrolled, String attributeValue) {
		try {
			// The old enrollment is deleted first, so a user has at most one. With isEnrolled
			// false, the method stops after this delete.
			CommonUtil.getPersistence().delete(byUser(ENROLLMENT, loginName, domainName));
			if (!isEnrolled) {
				return;
			}
			Row row = new Row(ENROLLMENT);
			row.set("USER_ID", AuthUtil.getUserId(loginName, domainName));
			row.set("LOGIN_NAME", loginName);
			row.set("DOMAIN_NAME", domainName);
			row.set("MODE_NAME", modeName);
			// A null or empty value is stored as null, not as an encrypted empty string.
			row.set("ATTRIBUTE_VALUE", attributeValue == null || attributeValue.isEmpty() ? null : AuthUtil.encryptString(attributeValue));
			row.set("ENROLLED_TIME", System.currentTimeMillis());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LogWriter.general.severe("RMPTwoFactorHandler.enrollUserDetails " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * A page (START_INDEX from 1, RANGE) of the enrolled users whose name contains SEARCH_TEXT:
	 * USER_ID, LOGIN_NAME, DOMAIN_NAME, MODE_NAME, ENROLLED_TIME.
	 */
	public static JSONArray getUserEnrollmentDetails(JSONObject requestDetails) throws Exception {
		List<Row> rows = getEnrollments(requestDetails);
		// START_INDEX counts from 1, and 0 or less is read as 1. For example, START_INDEX 11 with
		// RANGE 10 gives the sorted rows 10 to 19, counting from 0.
		int start = Math.max(requestDetails.optInt("START_INDEX", 1), 1) - 1;
		int range = requestDetails.optInt("RANGE", PAGE_SIZE);
		JSONArray users = new JSONArray();
		// A RANGE of 0 or less returns every row from the start.
		for (int i = start; i < rows.size() && (range <= 0 || users.length() < range); i++) {
			Row row = rows.get(i);
			users.put(new JSONObject().put("USER_ID", row.get("USER_ID")).put("LOGIN_NAME", row.get("LOGIN_NAME"))
					.put("DOMAIN_NAME", row.get("DOMAIN_NAME")).put("MODE_NAME", row.get("MODE_NAME")).put("ENROLLED_TIME", row.get("ENROLLED_TIME")));
		}
		return users;
	}

	public static int getNumberOfEnrolledUsers(JSONObject requestDetails) throws Exception {
		// This counts rows after the search filter and ignores paging.
		return getEnrollments(requestDetails).size();
	}

	/** Paging of the enrolled users: START_INDEX, RANGE, TOTAL_COUNT. */
	public static JSONObject getUserEnrollmentNavigation(JSONObject requestDetails) throws Exception {
		return navigation(requestDetails, getEnrollments(requestDetails).size());
	}

	/** Removes the users' enrollments, trusted browsers and backup codes. */
	public static void deleteUserEnrollment(JSONArray userIds) throws Exception {
		for (int i = 0; i < userIds.length(); i++) {
			DataObject dataObject = CommonUtil.getPersistence().get(ENROLLMENT, new Criteria(Column.getColumn(ENROLLMENT, "USER_ID"), userIds.getLong(i), QueryConstants.EQUAL));
			// Browsers and codes are keyed by login and domain name, not by USER_ID, so each
			// matching enrollment's names are used to remove them.
			for (Row row : rows(dataObject, ENROLLMENT)) {
				String loginName = (String) row.get("LOGIN_NAME");
				String domainName = (String) row.get("DOMAIN_NAME");
				deleteAllTrustedBrowsers(loginName, domainName);
				CommonUtil.getPersistence().delete(byUser(CODES, loginName, domainName));
				CommonUtil.getPersistence().delete(byUser(ENROLLMENT, loginName, domainName));
			}
		}
	}

	// ---------------------------------------------------------------- trusted browsers

	static void addTrustedBrowser(String loginName, String domainName, String modeName, String cookieValue, String browserDetails, String ipAddress, int days) {
		try {
			long now = System.currentTimeMillis();
			Row row = new Row(BROWSERS);
			row.set("LOGIN_NAME", loginName);
			row.set("DOMAIN_NAME", domainName);
			row.set("MODE_NAME", modeName);
			row.set("COOKIE_VALUE", cookieValue);
			row.set("BROWSER_DETAILS", browserDetails);
			row.set("IP_ADDRESS", ipAddress);
			row.set("CREATED_TIME", now);
			// 24L makes the arithmetic long. In int, the milliseconds of 25 days (2,160,000,000)
			// would already overflow; 30 days is 2,592,000,000.
			row.set("EXPIRY_TIME", now + days * 24L * 60 * 60 * 1000);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			// A failure is only logged, so the browser simply stays untrusted.
			LogWriter.general.severe("RMPTwoFactorHandler.addTrustedBrowser " + LogWriter.getStackTrace(e));
		}
	}

	/** A page of the user's trusted browsers that have not expired: BROWSER_ID, BROWSER_DETAILS, IP_ADDRESS, CREATED_TIME, EXPIRY_TIME. */
	public static JSONArray getUserTrustedBrowsers(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) throws Exception {
		// The query already leaves out expired browsers, so they are neither listed nor counted.
		List<Row> rows = getTrustedBrowsers(loginName, domainName);
		int start = Math.max(requestDetails.optInt("START_INDEX", 1), 1) - 1;
		int range = requestDetails.optInt("RANGE", PAGE_SIZE);
		JSONArray browsers = new JSONArray();
		for (int i = start; i < rows.size() && (range <= 0 || browsers.length() < range); i++) {
			Row row = rows.get(i);
			// String.valueOf turns a null column into the text "null".
			browsers.put(new JSONObject().put("BROWSER_ID", row.get("BROWSER_ID")).put("BROWSER_DETAILS", String.valueOf(row.get("BROWSER_DETAILS")))
					.put("IP_ADDRESS", String.valueOf(row.get("IP_ADDRESS"))).put("CREATED_TIME", row.get("CREATED_TIME")).put("EXPIRY_TIME", row.get("EXPIRY_TIME")));
		}
		return browsers;
	}

	/** Whether the cookie value is that of a trusted browser of the user that has not expired. */
	public static boolean isTrustedBrowser(String loginName, String domainName, String cookieValue) {
		try {
			for (Row row : getTrustedBrowsers(loginName, domainName)) {
				// The match must be exact, and expired rows were never read.
				if (String.valueOf(row.get("COOKIE_VALUE")).equals(cookieValue)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any error reads as untrusted, so the second factor is asked for.
			LogWriter.general.severe("RMPTwoFactorHandler.isTrustedBrowser " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static int getNumberOfTrustedBrowsers(String loginName, String domainName, JSONObject requestDetails) throws Exception {
		return getTrustedBrowsers(loginName, domainName).size();
	}

	public static JSONObject getTrustedBrowsersNavigation(String loginName, String domainName, JSONObject requestDetails) throws Exception {
		return navigation(requestDetails, getTrustedBrowsers(loginName, domainName).size());
	}

	public static void deleteTrustedBrowsers(JSONArray browserIds, String loginName, String domainName) throws Exception {
		for (int i = 0; i < browserIds.length(); i++) {
			// The delete is limited to this user, so the id of another user's browser deletes
			// nothing.
			Criteria criteria = byUser(BROWSERS, loginName, domainName).and(new Criteria(Column.getColumn(BROWSERS, "BROWSER_ID"), browserIds.getLong(i), QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);
		}
	}

	public static void deleteAllTrustedBrowsers(String loginName, String domainName) {
		try {
			CommonUtil.getPersistence().delete(byUser(BROWSERS, loginName, domainName));
		} catch (Exception e) {
			LogWriter.general.severe("RMPTwoFactorHandler.deleteAllTrustedBrowsers " + LogWriter.getStackTrace(e));
		}
	}

	// ---------------------------------------------------------------- backup verification codes

	/** The user's unused backup codes. */
	static JSONArray getBackupVerificationCodes(String loginName, String domainName) throws Exception {
		JSONArray codes = new JSONArray();
		// Only rows with IS_USED false are read.
		Criteria criteria = byUser(CODES, loginName, domainName).and(new Criteria(Column.getColumn(CODES, "IS_USED"), false, QueryConstants.EQUAL));
		for (Row row : rows(CommonUtil.getPersistence().get(CODES, criteria), CODES)) {
			codes.put(decrypt(row.get("CODE").toString()));
		}
		return codes;
	}

	static void saveBackupVerificationCodes(String loginName, String domainName, JSONArray codes) throws Exception {
		// All of the user's earlier codes are deleted, used or not. An empty array leaves the user
		// with no codes.
		CommonUtil.getPersistence().delete(byUser(CODES, loginName, domainName));
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < codes.length(); i++) {
			Row row = new Row(CODES);
			row.set("LOGIN_NAME", loginName);
			row.set("DOMAIN_NAME", domainName);
			row.set("CODE", AuthUtil.encryptString(codes.getString(i)));
			row.set("IS_USED", false);
			dataObject.addRow(row);
		}
		// The add is skipped when there are no rows.
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	/** Marks the code used when it is one of the user's unused codes; whether it was. */
	static boolean useBackupVerificationCode(String loginName, String domainName, String code) throws Exception {
		Criteria criteria = byUser(CODES, loginName, domainName).and(new Criteria(Column.getColumn(CODES, "IS_USED"), false, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(CODES, criteria);
		for (Row row : rows(dataObject, CODES)) {
			// Codes are stored encrypted, so each one is decrypted and compared here rather than
			// matched in the query. A null code never matches.
			if (decrypt(row.get("CODE").toString()).equals(code)) {
				// A used code is marked rather than deleted; the IS_USED filter keeps it from
				// matching again.
				row.set("IS_USED", true);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				return true;
			}
		}
		return false;
	}

	/** Sends the user's unused codes as a text file. */
	public static void exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
		JSONArray codes = getBackupVerificationCodes(loginName, domainName);
		response.setContentType("text/plain;charset=utf-8");
		// The attachment header makes the browser save the text as a file instead of showing it.
		response.setHeader("Content-Disposition", "attachment; filename=\"backup_verification_codes.txt\"");
		PrintWriter writer = response.getWriter();
		writer.println(CommonUtil.getProductDisplayName() + " - " + loginName + " (" + domainName + ")");
		for (int i = 0; i < codes.length(); i++) {
			writer.println(codes.getString(i));
		}
		writer.flush();
	}

	/** Sends the user's unused codes as a page to print. */
	public static void printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
		JSONArray codes = getBackupVerificationCodes(loginName, domainName);
		response.setContentType("text/html;charset=utf-8");
		// The login, domain and codes are HTML-escaped because they go into markup.
		StringBuilder page = new StringBuilder("<html><body onload=\"window.print()\"><h3>").append(escapeHtml(loginName + " (" + domainName + ")")).append("</h3><ul>");
		for (int i = 0; i < codes.length(); i++) {
			page.append("<li>").append(escapeHtml(codes.getString(i))).append("</li>");
		}
		page.append("</ul></body></html>");
		response.getWriter().print(page);
	}

	/** Mails the user's unused codes to MAIL_ID: IS_SUCCESS and MESSAGE (or ERROR_MESSAGE). */
	public static JSONObject emailBackupVerificationCode(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) throws Exception {
		JSONObject result = new JSONObject();
		String mailId = requestDetails.optString("MAIL_ID", "").trim();
		// A blank address fails before any code is read.
		if (mailId.isEmpty()) {
			return result.put("IS_SUCCESS", false).put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail");
		}
		JSONArray codes = getBackupVerificationCodes(loginName, domainName);
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < codes.length(); i++) {
			// The mail is sent as HTML, so each code is escaped and followed by <br>.
			message.append(escapeHtml(codes.getString(i))).append("<br>");
		}
		JSONObject mail = new JSONObject();
		mail.put("SUBJECT", CommonUtil.getProductDisplayName() + " - backup verification codes");
		mail.put("MESSAGE", message.toString());
		mail.put("TO_ADDRESSES", mailId);
		mail.put("ENABLE_HTML_FORMAT", true);
		// An exception from sendMail reaches the caller; no IS_SUCCESS false is returned for it.
		MailAction.sendMail(mail);
		return result.put("IS_SUCCESS", true).put("MESSAGE", "ads.login.twofactor.mail_sent_successfully");
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject getAdvancedParams() {
		String value = CommonUtil.getProductParamValue("TFA_ADVANCED_CONFIG");
		// A missing param gives an empty object; text that is not a JSON object throws.
		return value == null ? new JSONObject() : new JSONObject(value);
	}

	/** Keeps the backup codes' mode, a secondary one, as on or off. */
	private static void setBackupVerificationCodeMode(boolean enabled) throws Exception {
		// Deleting and then adding keeps exactly one row for the backup code mode.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_NAME"), BVC_MODE, QueryConstants.EQUAL));
		Row row = new Row(PROVIDER_MODES);
		row.set("MODE_NAME", BVC_MODE);
		row.set("ENABLED", enabled);
		// IS_PRIMARY false marks the mode as a secondary one.
		row.set("IS_PRIMARY", false);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The RSA mode's params, where its login reads them. */
	private static JSONObject getRSAParams() {
		JSONObject params = new JSONObject();
		try {
			// A null criteria reads every row of the table.
			for (Row row : rows(CommonUtil.getPersistence().get(RSA_PARAMS, (Criteria) null), RSA_PARAMS)) {
				params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
			}
		} catch (Exception e) {
			LogWriter.general.severe("RMPTwoFactorHandler.getRSAParams " + LogWriter.getStackTrace(e));
		}
		return params;
	}

	private static void saveRSAParams(JSONObject params) throws Exception {
		// Every param row is deleted first, so names missing from params are removed.
		CommonUtil.getPersistence().delete(new DeleteQueryImpl(RSA_PARAMS));
		DataObject dataObject = new WritableDataObject();
		for (String name : (params == null ? new JSONObject() : params).keySet()) {
			Row row = new Row(RSA_PARAMS);
			row.set("PARAM_NAME", name);
			// Values are stored as text, so a number 5 is read back as "5".
			row.set("PARAM_VALUE", String.valueOf(params.get(name)));
			dataObject.addRow(row);
		}
		if (!dataObject.isEmpty()) {
			CommonUtil.getPersistence().add(dataObject);
		}
	}

	private static JSONObject getModes() {
		String value = CommonUtil.getProductParamValue("TFA_MODES");
		return value == null ? new JSONObject() : new JSONObject(value);
	}

	private static void setParam(String name, String value) {
		CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), name, value);
	}

	private static Criteria byUser(String table, String loginName, String domainName) {
		// The false argument makes both the name and the domain match ignore case.
		Criteria criteria = new Criteria(Column.getColumn(table, "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
		return criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
	}

	private static Row getEnrollmentRow(String loginName, String domainName) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(ENROLLMENT, byUser(ENROLLMENT, loginName, domainName));
		// When more than one row matches, the first one is used.
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(ENROLLMENT);
	}

	private static List<Row> getEnrollments(JSONObject requestDetails) throws Exception {
		String search = requestDetails.optString("SEARCH_TEXT", "").trim().toLowerCase();
		List<Row> enrollments = new ArrayList<>();
		// Every enrollment is read and then filtered in memory. The search is a case-ignoring
		// substring of LOGIN_NAME only.
		for (Row row : rows(CommonUtil.getPersistence().get(ENROLLMENT, (Criteria) null), ENROLLMENT)) {
			if (search.isEmpty() || String.valueOf(row.get("LOGIN_NAME")).toLowerCase().contains(search)) {
				enrollments.add(row);
			}
		}
		// Rows are sorted by login name, ignoring case, so every page walks the same order.
		enrollments.sort((a, b) -> String.valueOf(a.get("LOGIN_NAME")).compareToIgnoreCase(String.valueOf(b.get("LOGIN_NAME"))));
		return enrollments;
	}

	private static List<Row> getTrustedBrowsers(String loginName, String domainName) throws Exception {
		// EXPIRY_TIME must be strictly after now, so a browser stops being trusted at its expiry
		// time.
		Criteria criteria = byUser(BROWSERS, loginName, domainName).and(new Criteria(Column.getColumn(BROWSERS, "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.GREATER_THAN));
		return rows(CommonUtil.getPersistence().get(BROWSERS, criteria), BROWSERS);
	}

	private static JSONObject navigation(JSONObject requestDetails, int total) {
		// This uses the same defaults as the paging: START_INDEX at least 1 and RANGE 10.
		return new JSONObject().put("START_INDEX", Math.max(requestDetails.optInt("START_INDEX", 1), 1)).put("RANGE", requestDetails.optInt("RANGE", PAGE_SIZE)).put("TOTAL_COUNT", total);
	}

	private static String decrypt(String value) {
		try {
			return AuthUtil.decryptString(value);
		} catch (Exception e) {
			// On failure the input comes back unchanged, so values stored without encryption still
			// read.
			return value;
		}
	}

	private static String escapeHtml(String text) {
		// & is replaced first, so the entities added after it are not escaped again. For example,
		// "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List<Row> rows(DataObject dataObject, String table) throws Exception {
		List<Row> rows = new ArrayList<>();
		// A null or empty DataObject gives an empty list.
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows(table);
			while (iterator.hasNext()) {
				rows.add((Row) iterator.next());
			}
		}
		return rows;
	}
}
