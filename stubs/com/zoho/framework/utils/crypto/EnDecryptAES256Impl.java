/* Stand-in for the maker's framework class com.zoho.framework.utils.crypto.EnDecryptAES256Impl (not
 * served by any registry): AES-256 encryption of short secrets (such as the backup archive password
 * kept in the persistence settings), over javax.crypto. The 256-bit key is made on first use and kept
 * in <server.home>/conf/aes256.key, readable by its owner only; text encrypted with it can be read
 * back only on the install that holds that file. */
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Base64 of a random IV followed by the AES-256-GCM cipher text of the UTF-8 plain text. */
    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
        } catch (Exception e) {
            throw new IllegalStateException("AES-256 encryption failed", e);
        }
    }

    /** The plain text of what encrypt gave; fails on text that was altered or made with another key. */
    public String decrypt(String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("AES-256 decryption failed", e);
        }
    }

    private static synchronized SecretKeySpec key() throws Exception {
        File keyFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "aes256.key");
        if (!keyFile.exists()) {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), Base64.getEncoder().encode(key));
            keyFile.setReadable(false, false);
            keyFile.setWritable(false, false);
            keyFile.setReadable(true, true);
            keyFile.setWritable(true, true);
        }
        byte[] key = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
        if (key.length != 32) {
            throw new GeneralSecurityException("The key in " + keyFile + " is not 256 bits long");
        }
        return new SecretKeySpec(key, "AES");
    }
}
