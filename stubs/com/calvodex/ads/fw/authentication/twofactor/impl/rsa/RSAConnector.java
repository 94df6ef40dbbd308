/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAConnector:
 * a session with RSA Authentication Manager for one user. No RSA server is reachable from here, so every passcode,
 * next code and PIN is refused (ACCESS_DENIED, NEXT_CODE_BAD): this stand-in lets no login through. */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public abstract class RSAConnector {

	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public enum RSAAuthnStatus {
		ACCESS_OK, ACCESS_DENIED, NEXT_CODE_REQUIRED, NEXT_CODE_BAD, NEW_PIN_REQUIRED, PIN_ACCEPTED
	}

	protected final JSONObject rsaStatus;
	protected final String rsaUserName;

	protected RSAConnector(JSONObject rsaStatus, String rsaUserName) {
		this.rsaStatus = rsaStatus;
		this.rsaUserName = rsaUserName;
	}

	public RSAAuthnStatus verifyPasscode(String passCode) throws Exception {
		LOGGER.log(Level.INFO, "RSA passcode of {0} refused: RSA Authentication Manager is not reachable", rsaUserName);
		return RSAAuthnStatus.ACCESS_DENIED;
	}

	public RSAAuthnStatus verifyNextPasscode(String passCode) throws Exception {
		LOGGER.log(Level.INFO, "RSA next code of {0} refused: RSA Authentication Manager is not reachable", rsaUserName);
		return RSAAuthnStatus.NEXT_CODE_BAD;
	}

	public RSAAuthnStatus setPin(String pin) throws Exception {
		LOGGER.log(Level.INFO, "RSA PIN of {0} refused: RSA Authentication Manager is not reachable", rsaUserName);
		return RSAAuthnStatus.ACCESS_DENIED;
	}

	/** Records that a new PIN is due, so the next request carries the PIN. */
	public void handlePinChange(HttpSession session, JSONObject status) throws Exception {
		status.put("STATUS", RSAAuthnStatus.NEW_PIN_REQUIRED);
		session.setAttribute("TFA_RSA_AUTHENTICATOR", status);
	}

	public void clearAuthnSession() throws Exception {
		rsaStatus.remove("STATUS");
	}
}
