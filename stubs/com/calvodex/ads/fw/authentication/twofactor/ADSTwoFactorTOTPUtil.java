/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorTOTPUtil:
 * time-based one-time passwords (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) for authenticator apps, with
 * new secrets and a buffer of codes already used, so that a code is accepted only once. */
package com.calvodex.ads.fw.authentication.twofactor;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

public class ADSTwoFactorTOTPUtil {

	private static final int STEP_SECONDS = 30;
	private static final int DIGITS = 6;
	private static final int SECRET_BYTES = 20;
	/** The widest window any check uses, for dropping old entries of the used-code buffer. */
	private static final long BUFFER_LIFETIME = 60 * 60 * 1000L;

	/** Codes already accepted: {LOGIN_NAME, DOMAIN_NAME, MODE_ID, VERIFIED_TIMESTAMP, CODE}. */
	private static final List<JSONObject> usedCodes = new ArrayList<>();

	public static String getTOTPAccountName(String loginName, String domainName) {
		return (domainName == null || domainName.isEmpty()) ? loginName : loginName + "@" + domainName;
	}

	/** A new random secret (base32, AUTH_SECRET_KEY) and the otpauth URL (AUTH_KEY_URL) an app reads from a QR code. */
	public static JSONObject getNewKey(String accountName) {
		byte[] secret = new byte[SECRET_BYTES];
		new SecureRandom().nextBytes(secret);
		String key = new Base32().encodeAsString(secret).replace("=", "");
		JSONObject json = new JSONObject();
		json.put("AUTH_SECRET_KEY", key);
		json.put("AUTH_KEY_URL", "otpauth://totp/" + accountName.replace(" ", "%20") + "?secret=" + key + "&digits=" + DIGITS + "&period=" + STEP_SECONDS);
		return json;
	}

	/** The code of the given 30-second step. */
	static int generateCode(String secretKey, long step) throws Exception {
		byte[] key = new Base32().decode(secretKey.toUpperCase().replace(" ", ""));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return binary % 1_000_000;
	}

	/**
	 * Checks the code against the steps within variance steps of the time (millis). STATUS tells whether it matched;
	 * VERIFIED_TIMESTAMP is the start (millis) of the step it matched.
	 */
	public static JSONObject checkTOTPValidity(String secretKey, Long code, long time, int variance) throws Exception {
		JSONObject result = new JSONObject();
		result.put("STATUS", false);
		long current = time / 1000L / STEP_SECONDS;
		for (long step = current - variance; step <= current + variance; step++) {
			if (generateCode(secretKey, step) == code.longValue()) {
				result.put("STATUS", true);
				result.put("VERIFIED_TIMESTAMP", step * STEP_SECONDS * 1000L);
				break;
			}
		}
		return result;
	}

	/** Whether the user has already used this code within variance steps (of stepSeconds) of the time. */
	public static synchronized boolean isTOTPUsed(String code, int variance, long time, int stepSeconds, long modeId, String loginName, String domainName) {
		long window = (long) (variance + 1) * stepSeconds * 1000L;
		for (JSONObject used : usedCodes) {
			if (used.getString("CODE").equals(code) && used.getLong("MODE_ID") == modeId && used.getString("LOGIN_NAME").equalsIgnoreCase(loginName)
					&& used.getString("DOMAIN_NAME").equalsIgnoreCase(domainName) && Math.abs(time - used.getLong("VERIFIED_TIMESTAMP")) <= window) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void addUsedTOTPToBuffer(String loginName, String domainName, long modeId, long verifiedTimestamp, String code) {
		JSONObject used = new JSONObject();
		used.put("LOGIN_NAME", loginName);
		used.put("DOMAIN_NAME", domainName);
		used.put("MODE_ID", modeId);
		used.put("VERIFIED_TIMESTAMP", verifiedTimestamp);
		used.put("CODE", code);
		usedCodes.add(used);
	}

	/** Drops the entries too old to matter. */
	public static synchronized void clearUsedTOTPBuffer() {
		long oldest = System.currentTimeMillis() - BUFFER_LIFETIME;
		usedCodes.removeIf(used -> used.getLong("VERIFIED_TIMESTAMP") < oldest);
	}

	/** Drops every entry of the user, e.g. when they enroll a new secret. */
	public static synchronized void clearUsedTOTPBuffer(String loginName, String domainName) {
		for (Iterator<JSONObject> it = usedCodes.iterator(); it.hasNext();) {
			JSONObject used = it.next();
			if (used.getString("LOGIN_NAME").equalsIgnoreCase(loginName) && used.getString("DOMAIN_NAME").equalsIgnoreCase(domainName)) {
				it.remove();
			}
		}
	}
}
