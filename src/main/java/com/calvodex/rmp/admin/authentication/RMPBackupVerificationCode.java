package com.calvodex.rmp.admin.authentication;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup verification codes: one-time codes a user may give instead of the second factor.
 */
public class RMPBackupVerificationCode {

	/** How many codes a user gets, and their digits (set from the settings before use). */
	public static int maxBVCCodes = 5;
	public static int maxBVCLength = 8;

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
				code.append(RANDOM.nextInt(10));
			}
			codes.put(code.toString());
		}
		RMPTwoFactorHandler.saveBackupVerificationCodes(loginName, domainName, codes);
		return new JSONObject().put("CODES", codes).put("UNUSED_COUNT", codes.length()).put("IS_GENERATED", true);
	}
}
