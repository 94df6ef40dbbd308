/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSRadiusAuthenticator:
 * the RADIUS second factor. The RADIUS client is the framework's and no RADIUS server is reached from here: the
 * request is answered as the client answers an unknown host (-3) or a server that does not respond (-2), so no
 * code is ever accepted by this stand-in. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;

import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;

public class ADSRadiusAuthenticator extends ADSTwoFactorAuthenticator {

	/** The result code of the RADIUS client: 2 accepted, 3 rejected, -2 no response, -3 unknown host ... */
	public int radiusAuthenticate(String radiusUserName, String code, Properties serverProps) {
		String server = serverProps.getProperty("SERVERNAME");
		try {
			if (server == null || server.isEmpty()) {
				return -3;
			}
			InetAddress.getByName(server);
		} catch (Exception e) {
			logger.log(Level.INFO, "RADIUS server {0} not known", server);
			return -3;
		}
		logger.log(Level.INFO, "RADIUS server {0} is not reachable from this installation", server);
		return -2;
	}
}
