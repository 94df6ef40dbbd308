/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.StrUtil: string helpers. Only the
 * members the program calls. */
package com.calvodex.ads.fw.util;

import java.security.SecureRandom;

public class StrUtil {
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean hasLength(String value) {
		return value != null && !value.isEmpty();
	}

	/** A random code of letters and digits of the given length. */
	public static String generateUniqueCode(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		}
		return sb.toString();
	}
}
