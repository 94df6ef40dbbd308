/* Stand-in for the maker's product framework class com.calvodex.ads.fw.mail.MailHandler: the product's mail
 * server settings, the ADSMailSettings row (SERVER_NAME, PORT, CONNECTION_SECURITY_ID, USER_NAME, PASSWORD,
 * FROM_ADDRESS, TO_ADDRESS: where the product's own notices go). Only the members the program calls, and the save
 * of the framework's mail server settings page (/MailSettings/saveMailSettings). */
package com.calvodex.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MailHandler {
	private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());
	private static final String[] COLUMNS = {"SERVER_NAME", "PORT", "CONNECTION_SECURITY_ID", "USER_NAME", "PASSWORD", "FROM_ADDRESS", "TO_ADDRESS"};

	public static MailHandler getInstance() {
		return new MailHandler();
	}

	/** Replaces the mail server settings with the request's (the columns' names); answers sSTATUS, or eSTATUS. */
	public void saveMailSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			Row row = new Row("ADSMailSettings");
			for (String column : COLUMNS) {
				String value = request.getParameter(column);
				row.set(column, (value == null || value.isEmpty()) ? null : value);
			}
			WritableDataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().delete(new DeleteQueryImpl("ADSMailSettings"));
			CommonUtil.getPersistence().add(dataObject);
			result.put("sSTATUS", "ads.mail.settings_saved");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MailHandler.saveMailSettings", e);
			result.put("eSTATUS", "ads.mail.settings_not_saved");
		}
		CommonUtil.setResponseJSON(response, result.toString());
	}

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
