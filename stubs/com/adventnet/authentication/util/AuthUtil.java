/* Stand-in for the maker's authentication class com.adventnet.authentication.util.AuthUtil: the program's own
 * users, kept in its database (AaaUser, AaaLogin(LOGIN_ID, USER_ID, NAME, DOMAINNAME), AaaService(SERVICE_ID,
 * NAME), AaaAccount(ACCOUNT_ID, LOGIN_ID, SERVICE_ID), AaaPassword(ACCOUNT_ID, PASSWORD, ALGORITHM)), with
 * passwords stored as bcrypt hashes (ALGORITHM "bcrypt"; "MD5" rows, a hex MD5 digest, are still accepted as
 * the old password); the logged-in user of the current thread, which CredentialFilter sets for each request;
 * and the encryption of stored secrets with AES-GCM under a key of this install
 * (<server.home>/conf/auth.key, made at first use). */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.db.api.RelationalAPI;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.bouncycastle.util.encoders.Hex;

public class AuthUtil {

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static byte[] key;

	/** The logged-in user of the current thread, or null when it has none. */
	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CREDENTIAL.remove();
		} else {
			CREDENTIAL.set(credential);
		}
	}

	/** The user id of a login (names compared without case), or -1 when there is no such login. */
	public static long getUserId(String loginName, String domainName) throws Exception {
		Long[] ids = getLoginIds(loginName, domainName);
		return (ids == null) ? -1 : ids[1];
	}

	/** LOGIN_ID and USER_ID of a login, or null. */
	public static Long[] getLoginIds(String loginName, String domainName) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement select = connection.prepareStatement("SELECT LOGIN_ID, USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAINNAME) = LOWER(?)")) {
			select.setString(1, loginName);
			select.setString(2, domainName);
			try (ResultSet rs = select.executeQuery()) {
				return rs.next() ? new Long[] {rs.getLong(1), rs.getLong(2)} : null;
			}
		}
	}

	/** Changes a user's password after checking the old one. */
	public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
		if (oldPassword == null) {
			throw new PasswordException("The old password is required");
		}
		changePasswordForUser(loginName, serviceName, oldPassword, newPassword, domainName);
	}

	/** Sets a user's password; the old one is checked only when it is given. */
	public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
		if (newPassword == null || newPassword.isEmpty()) {
			throw new PasswordException("The new password is empty");
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			long accountId;
			try (PreparedStatement select = connection.prepareStatement("SELECT a.ACCOUNT_ID, p.PASSWORD, p.ALGORITHM FROM AaaLogin l"
					+ " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaService s ON s.SERVICE_ID = a.SERVICE_ID"
					+ " LEFT JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID"
					+ " WHERE LOWER(l.NAME) = LOWER(?) AND LOWER(l.DOMAINNAME) = LOWER(?) AND s.NAME = ?")) {
				select.setString(1, loginName);
				select.setString(2, domainName);
				select.setString(3, serviceName);
				try (ResultSet rs = select.executeQuery()) {
					if (!rs.next()) {
						throw new PasswordException("No account " + loginName + " in " + domainName + " for " + serviceName);
					}
					accountId = rs.getLong(1);
					if (oldPassword != null && !isPasswordMatching(oldPassword, rs.getString(2), rs.getString(3))) {
						throw new PasswordException("The old password is not correct");
					}
				}
			}
			byte[] salt = new byte[16];
			RANDOM.nextBytes(salt);
			String hash = OpenBSDBCrypt.generate(newPassword.toCharArray(), salt, 10);
			try (PreparedStatement update = connection.prepareStatement("UPDATE AaaPassword SET PASSWORD = ?, ALGORITHM = ? WHERE ACCOUNT_ID = ?")) {
				update.setString(1, hash);
				update.setString(2, "bcrypt");
				update.setLong(3, accountId);
				if (update.executeUpdate() == 0) {
					try (PreparedStatement insert = connection.prepareStatement("INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, ALGORITHM) VALUES (?, ?, ?)")) {
						insert.setLong(1, accountId);
						insert.setString(2, hash);
						insert.setString(3, "bcrypt");
						insert.executeUpdate();
					}
				}
			}
		}
	}

	/** Whether a password is the one stored as hash with the given ALGORITHM ("bcrypt" or "MD5"). */
	public static boolean isPasswordMatching(String password, String hash, String algorithm) throws Exception {
		if (hash == null) {
			return false;
		}
		if ("MD5".equals(algorithm)) {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(Hex.toHexString(digest).getBytes(StandardCharsets.US_ASCII), hash.toLowerCase().getBytes(StandardCharsets.US_ASCII));
		}
		return "bcrypt".equals(algorithm) && OpenBSDBCrypt.checkPassword(hash, password.toCharArray());
	}

	public static String encryptString(String plainText) throws Exception {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decryptString(String cipherText) throws Exception {
		byte[] data = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	private static synchronized byte[] getKey() throws Exception {
		if (key == null) {
			Path keyFile = Paths.get(System.getProperty("server.home", ".."), "conf", "auth.key");
			if (Files.exists(keyFile)) {
				key = Base64.getDecoder().decode(Files.readAllBytes(keyFile));
			} else {
				key = new byte[32];
				RANDOM.nextBytes(key);
				Files.createDirectories(keyFile.getParent());
				Files.write(keyFile, Base64.getEncoder().encode(key));
			}
		}
		return key;
	}

	public static String getLocalHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}
}
