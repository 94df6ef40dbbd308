/* Stand-in for the maker's persistence framework class com.adventnet.persistence.PersistenceUtil. */
package com.adventnet.persistence;

import java.security.SecureRandom;

public class PersistenceUtil {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** A random password of 16 letters and digits. */
    public static String generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
