package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that fill the notification mail templates.
 */
public class MailTemplate {

	/** How the mails show a time, e.g. "Mar 05, 2024 02:30:00 PM". */
	public static DateFormat getMailDateFormat() {
		// A new instance on each call, because SimpleDateFormat is not thread-safe. "hh" with "a"
		// gives a 12-hour clock with AM/PM.
		return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
	}

	/** The operation a notification tells of: Backup, Restore, Rollback, Recycle or ISO Creation. */
	public static String getOperationNameFromNotificationType(NotificationType notificationType) {
		String name = notificationType.name();
		// The first name suffix that matches wins, e.g. ExchangeBackup gives "Backup". An unlisted
		// type gives its own enum name.
		for (String operation : new String[] {"Backup", "Restore", "Rollback", "Recycle"}) {
			if (name.endsWith(operation)) {
				return operation;
			}
		}
		return notificationType == NotificationType.BMRNewISOCreation ? "ISO Creation" : name;
	}

	/** The template with each key of data (such as %TENANT_NAME%) replaced by its value. */
	public static String keyReplacer(String template, JSONObject data) {
		String text = template;
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = data.opt(key);
			// This is a literal, not a pattern, replace of every occurrence. Null and
			// JSONObject.NULL values become empty text.
			text = text.replace(key, value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
		}
		return text;
	}

	/** The ids of the configured (not deleted) Microsoft 365 tenants. */
	public static JSONArray getAllTenantIDs() {
		JSONArray tenantIds = new JSONArray();
		try {
			// Deleted tenants are excluded by IS_DELETED false.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("RMPO365AccountConfiguration");
				while (rows.hasNext()) {
					tenantIds.put((Long) ((Row) rows.next()).get("O365_ACCOUNT_ID"));
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("MailTemplate.getAllTenantIDs: " + LogWriter.getStackTrace(e));
		}
		return tenantIds;
	}
}
