/* Stand-in for Duo's unpublished WebSDK class com.duosecurity.duoweb.DuoWeb (not served by any
 * registry), used by the program's RMPDuoWebAuthenticator for Duo's two-factor sign-in. Duo is a
 * sign-in service and is not rebuilt here: this class only signs the request values that go to
 * Duo's frame and verifies the values that come back, with HMAC-SHA1 on this machine. A response
 * verifies only when its AUTH part was signed with the integration's secret key, which Duo's service
 * holds, so nothing here lets a login through on its own. */
package com.duosecurity.duoweb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DuoWeb {

    private static final String REQUEST_PREFIX = "TX";
    private static final String APP_PREFIX = "APP";
    private static final String AUTH_PREFIX = "AUTH";
    private static final long REQUEST_LIFETIME = 300;
    private static final long APP_LIFETIME = 3600;

    /**
     * "TX|value|sig:APP|value|sig", where value is base64 of "user|ikey|expiry seconds" and sig its
     * HMAC-SHA1 with the secret key (TX) or the application key (APP). A bad argument gives the
     * "ERR|..." text the callers look for.
     */
    public static String signRequest(String ikey, String skey, String akey, String username) {
        if (username == null || username.isEmpty() || username.contains("|")) {
            return "ERR|The username passed to sign_request() is invalid.";
        }
        if (ikey == null || ikey.length() != 20) {
            return "ERR|The Duo integration key passed to sign_request() is invalid.";
        }
        if (skey == null || skey.length() != 40) {
            return "ERR|The Duo secret key passed to sign_request() is invalid.";
        }
        if (akey == null || akey.length() < 40) {
            return "ERR|The application secret key passed to sign_request() must be at least 40 characters.";
        }
        try {
            long now = System.currentTimeMillis() / 1000;
            return sign(skey, username, ikey, REQUEST_PREFIX, now + REQUEST_LIFETIME) + ":"
                    + sign(akey, username, ikey, APP_PREFIX, now + APP_LIFETIME);
        } catch (Exception e) {
            return "ERR|An unknown error has occurred.";
        }
    }

    /**
     * The user name of a response "AUTH|value|sig:APP|value|sig" whose AUTH part is signed with the
     * secret key and APP part with the application key, both for this integration key, unexpired and
     * naming the same user. Anything else throws DuoWebException.
     */
    public static String verifyResponse(String ikey, String skey, String akey, String response)
            throws DuoWebException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        // A null response, or one not split into exactly two parts, throws DuoWebException here.
        // Duo's DuoWeb indexes the split parts directly, so there a response without a colon fails
        // with an index error instead.
        String[] parts = response == null ? new String[0] : response.split(":");
        if (parts.length != 2) {
            throw new DuoWebException("Invalid response");
        }
        String authUser = parse(skey, parts[0], AUTH_PREFIX, ikey);
        String appUser = parse(akey, parts[1], APP_PREFIX, ikey);
        if (!authUser.equals(appUser)) {
            throw new DuoWebException("Authentication failed.");
        }
        return authUser;
    }

    private static String sign(String key, String username, String ikey, String prefix, long expiry)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String value = Base64.getEncoder().encodeToString((username + "|" + ikey + "|" + expiry).getBytes(StandardCharsets.UTF_8));
        String cookie = prefix + "|" + value;
        return cookie + "|" + hmacSha1(key, cookie);
    }

    private static String parse(String key, String signedValue, String prefix, String ikey)
            throws DuoWebException, NoSuchAlgorithmException, InvalidKeyException {
        String[] parts = signedValue.split("\\|");
        if (parts.length != 3 || !prefix.equals(parts[0])) {
            throw new DuoWebException("Invalid response");
        }
        String expected = hmacSha1(key, parts[0] + "|" + parts[1]);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new DuoWebException("Invalid response");
        }
        String[] fields;
        try {
            fields = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\\|");
        } catch (IllegalArgumentException e) {
            throw new DuoWebException("Invalid response");
        }
        if (fields.length != 3 || !fields[1].equals(ikey)) {
            throw new DuoWebException("Invalid response");
        }
        long expiry;
        try {
            expiry = Long.parseLong(fields[2]);
        } catch (NumberFormatException e) {
            throw new DuoWebException("Invalid response");
        }
        // Duo's DuoWeb adds a request to check the system time to this message.
        if (System.currentTimeMillis() / 1000 >= expiry) {
            throw new DuoWebException("Transaction has expired.");
        }
        return fields[0];
    }

    private static String hmacSha1(String key, String message) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
