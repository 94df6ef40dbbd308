/* Stand-in for the maker's product framework class com.calvodex.ads.fw.proxy.ProxyHandler: the proxy server the
 * product goes out through, the ADSProxySettings row (SERVER_NAME, PORT, USER_NAME, PASSWORD). Only the
 * members the program calls. */
package com.calvodex.ads.fw.proxy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class ProxyHandler {
	private static final String[] COLUMNS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD"};

	/** The stored settings; empty when no proxy is set. */
	public static JSONObject getProxySettings() throws Exception {
		JSONObject settings = new JSONObject();
		DataObject dataObject = CommonUtil.getPersistence().get("ADSProxySettings", (Criteria) null);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSProxySettings");
			for (String column : COLUMNS) {
				if (row.get(column) != null) {
					settings.put(column, row.get(column).toString());
				}
			}
		}
		return settings;
	}

	/** Replaces the stored settings with SERVER_NAME, PORT, USER_NAME and PASSWORD of the given ones. */
	public static void setProxySettings(JSONObject settings) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.get("ADSProxySettings", (Criteria) null);
		boolean isNew = dataObject.isEmpty();
		Row row = isNew ? new Row("ADSProxySettings") : dataObject.getFirstRow("ADSProxySettings");
		for (String column : COLUMNS) {
			row.set(column, settings.has(column) ? settings.get(column).toString() : null);
		}
		if (isNew) {
			dataObject.addRow(row);
			persistence.add(dataObject);
		} else {
			dataObject.updateRow(row);
			persistence.update(dataObject);
		}
	}

	/** Throws when the proxy server does not accept a connection. */
	public static void testConnection(JSONObject settings) throws Exception {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(settings.getString("SERVER_NAME"), Integer.parseInt(settings.get("PORT").toString())), 10000);
		}
	}
}
