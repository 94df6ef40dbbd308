/* Stand-in for the maker's product framework class com.calvodex.ads.fw.mail.MailHandler: the product's mail
 * server settings, the ADSMailSettings row (SERVER_NAME, PORT, CONNECTION_SECURITY_ID, USER_NAME, PASSWORD,
 * FROM_ADDRESS, TO_ADDRESS: where the product's own notices go). Only the members the program calls. */
package com.calvodex.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailHandler {
	private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

	/** The settings' columns; empty when no mail server is set. */
	public static JSONObject getMailSettings() {
		JSONObject settings = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMailSettings", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMailSettings");
				for (Object name : row.getColumns()) {
					String column = (String) name;
					if (row.get(column) != null) {
						settings.put(column, row.get(column));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MailHandler.getMailSettings", e);
		}
		return settings;
	}

	public static boolean isMailConfigured() {
		return !getMailSettings().optString("SERVER_NAME").trim().isEmpty();
	}

	/** The connection security kinds under their CONNECTION_SECURITY_ID. */
	public static JSONObject getConnectionSecurity() {
		return new JSONObject().put("1", "NONE").put("2", "SSL").put("3", "TLS");
	}
}
