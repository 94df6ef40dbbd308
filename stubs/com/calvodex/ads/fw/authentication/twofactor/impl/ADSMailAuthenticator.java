/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator:
 * the mailed-code second factor: random verification codes and the mail priority of the code's mail. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;

import java.security.SecureRandom;

public class ADSMailAuthenticator extends ADSTwoFactorAuthenticator {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random six-digit code. */
	public static String generateVerificationCode() {
		return String.format("%06d", RANDOM.nextInt(1_000_000));
	}

	/** The X-Priority header value of the configured priority: 1 high, 2 normal, 3 low. */
	public static String getMailPriority(long priority) {
		if (priority == 1) {
			return "1 (Highest)";
		}
		return (priority == 3) ? "5 (Lowest)" : "3 (Normal)";
	}
}
