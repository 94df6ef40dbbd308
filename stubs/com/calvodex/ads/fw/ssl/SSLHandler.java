/* Stand-in for the maker's product framework class com.calvodex.ads.fw.ssl.SSLHandler: whether the web server
 * has an HTTPS connector (server.xml). Only the members the program calls. */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.XMLHandler;

public class SSLHandler {

	public static boolean isSSLEnabled() {
		return new XMLHandler("server.xml").getConnectionSettings().optBoolean("SSL", false);
	}
}
