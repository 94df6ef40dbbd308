/* Stand-in for the maker's product framework class com.calvodex.ads.fw.productsettings.ConnectionHandler: the
 * HTTPS connector's protocols and ciphers (server.xml) and the ciphers this Java runtime offers. Only the
 * members the program calls. */
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.util.XMLHandler;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionHandler {

	/** SSL_ENABLED_PROTOCOLS_LIST, IS_CIPHERS_ENABLED, CIPHERS_LIST and AVAILABLE_CIPHERS (each with CIPHER_NAME). */
	public static JSONObject getSettings(HttpSession session) throws Exception {
		JSONObject connector = new XMLHandler("server.xml").getSSLConnectorAttributes();
		JSONObject settings = new JSONObject();
		settings.put("SSL_ENABLED_PROTOCOLS_LIST", split(connector.optString("sslEnabledProtocols")));
		settings.put("IS_CIPHERS_ENABLED", connector.has("ciphers"));
		settings.put("CIPHERS_LIST", split(connector.optString("ciphers")));
		JSONArray available = new JSONArray();
		for (String cipher : SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()) {
			available.put(new JSONObject().put("CIPHER_NAME", cipher));
		}
		settings.put("AVAILABLE_CIPHERS", available);
		return settings;
	}

	private static JSONArray split(String list) {
		JSONArray items = new JSONArray();
		for (String item : list.split(",")) {
			if (!item.trim().isEmpty()) {
				items.put(item.trim());
			}
		}
		return items;
	}
}
