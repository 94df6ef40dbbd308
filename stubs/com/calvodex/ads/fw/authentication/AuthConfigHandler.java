/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.AuthConfigHandler: reads and saves
 * the user-blocking settings of the logon page, the one row of ADSBlockUserConfig (IS_ENABLED, MAX_ATTEMPTS,
 * BLOCKING_DURATION, RESET_TIME) that RMPAuthenticatorUtil checks at each login. */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuthConfigHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String TABLE = "ADSBlockUserConfig";
	private static final String[] COLUMNS = { "IS_ENABLED", "MAX_ATTEMPTS", "BLOCKING_DURATION", "RESET_TIME" };

	public static JSONObject getBlockUserSettings() {
		JSONObject settings = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(TABLE);
				for (String column : COLUMNS) {
					settings.put(column, row.get(column));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "AuthConfigHandler.getBlockUserSettings", e);
		}
		return settings;
	}

	/** Saves the columns given; the reply carries sSTATUS on success, eSTATUS on failure. */
	public static JSONObject updateBlockUserSettings(JSONObject settings) {
		JSONObject status = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
			boolean isNew = dataObject.isEmpty();
			if (isNew) {
				dataObject = new WritableDataObject();
			}
			Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
			row.set("IS_ENABLED", settings.optBoolean("IS_ENABLED"));
			for (int i = 1; i < COLUMNS.length; i++) {
				if (settings.has(COLUMNS[i])) {
					row.set(COLUMNS[i], settings.getLong(COLUMNS[i]));
				}
			}
			if (isNew) {
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			status.put("sSTATUS", "ads.admin.logonsettings.success");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "AuthConfigHandler.updateBlockUserSettings", e);
			status.put("eSTATUS", "ads.admin.logonsettings.error");
		}
		return status;
	}
}
