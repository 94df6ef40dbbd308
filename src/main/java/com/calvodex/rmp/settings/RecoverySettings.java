/*
 * Keeps one RMPRecoverySettings row per domain, whose DEFAULT_PASSWORD is set and read through
 * JSON servlet requests. configureRecoverySettings inserts that row with a generated password only
 * when getSettings finds none. updateRecoverySettings relies on it to make sure a row exists
 * before overwriting the password and writing an audit entry. getDefaultPassword reads the same
 * row back and gives an empty string when there is none.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Recovery settings of a domain (RMPRecoverySettings): the password given to user accounts that a
 * recovery has to create again.
 */
public class RecoverySettings {

	/**
	 * The four classes leave out I, O, l, 0 and 1; together they make a pool of 24 + 25 + 8 + 9 =
	 * 66 characters.
	 */
	private static final String CHARS_UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String CHARS_LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String CHARS_DIGIT = "23456789";
	private static final String CHARS_SPECIAL = "!@#$%*-_+";

	/**
	 * The first backup configuration of a domain gives it recovery settings with a generated
	 * password that meets AD's complexity rules; existing settings are kept.
	 */
	public static void configureRecoverySettings(Long domainId, String domainName) {
		try {
			// The existence check makes repeated calls harmless: a later backup configuration, or
			// the call from updateRecoverySettings on a domain that already has settings, leaves
			// the stored password untouched.
			if (getSettings(domainId) != null) {
				return;
			}
			DataObject dobj = new WritableDataObject();
			Row row = new Row("RMPRecoverySettings");
			row.set("DOMAIN_ID", domainId);
			row.set("DEFAULT_PASSWORD", generatePassword());
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
			LogWriter.general.info("Recovery settings configured for " + domainName);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("RecoverySettings.configureRecoverySettings %s %s", domainId, e));
		}
	}

	/** req = {"domainId": .., "password": ..}; answers {"d": 1} when saved, {"d": 0} otherwise. */
	public static void updateRecoverySettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		// Starting at 0 means an empty password, a malformed req or any failure before the save
		// answers {"d": 0}.
		result.put("d", 0);
		try {
			JSONObject req = new JSONObject(request.getParameter("req"));
			Long domainId = req.getLong("domainId");
			String password = req.getString("password");
			if (!password.isEmpty()) {
				Row row = getSettings(domainId);
				if (row == null) {
					// The domain id is passed as the name, which configureRecoverySettings uses
					// only in its log line; the password it generates is replaced just below.
					configureRecoverySettings(domainId, String.valueOf(domainId));
				}
				// Re-reading gives a writable copy of the stored row, including one that
				// configureRecoverySettings has just added, so the password is updated rather than
				// inserted.
				DataObject dobj = CommonUtil.getPersistence().get("RMPRecoverySettings",
						new Criteria(Column.getColumn("RMPRecoverySettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
				row = dobj.getFirstRow("RMPRecoverySettings");
				row.set("DEFAULT_PASSWORD", password);
				dobj.updateRow(row);
				CommonUtil.getPersistence().update(dobj);
				// d is set before the audit entry is written, so a failure while auditing is
				// logged but the answer still reports the save.
				result.put("d", 1);
				JSONObject auditObject = new JSONObject();
				auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
				auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
				auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
				auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTING_RECOVERY_MODIFIED);
				auditObject.put("ACTIVITY_OBJECT", String.valueOf(domainId));
				auditObject.put("STATUS", "Modified");
				RMPAuditHandler.fillAuditDetails(auditObject, false);
			}
		} catch (Exception e) {
			LogWriter.general.severe("RecoverySettings.updateRecoverySettings " + e);
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(result);
	}

	/** Answers {"password": ..} for the domain, empty when it has no recovery settings. */
	public static void getDefaultPassword(String domainId, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		// Long.valueOf throws on a non-numeric id, and that exception reaches the caller because
		// this method has no catch.
		Row row = getSettings(Long.valueOf(domainId));
		result.put("password", row == null || row.get("DEFAULT_PASSWORD") == null ? "" : row.get("DEFAULT_PASSWORD").toString());
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(result);
	}

	private static Row getSettings(Long domainId) throws Exception {
		DataObject dobj = CommonUtil.getPersistence().get("RMPRecoverySettings",
				new Criteria(Column.getColumn("RMPRecoverySettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		// When several rows match the domain, only the first is used.
		return dobj.isEmpty() ? null : dobj.getFirstRow("RMPRecoverySettings");
	}

	private static String generatePassword() {
		SecureRandom random = new SecureRandom();
		String all = CHARS_UPPER + CHARS_LOWER + CHARS_DIGIT + CHARS_SPECIAL;
		StringBuilder password = new StringBuilder();
		// One character from each class comes first, always in the order upper, lower, digit,
		// special, so every password holds all four classes; the eight characters drawn from the
		// whole pool bring the length to 12.
		password.append(CHARS_UPPER.charAt(random.nextInt(CHARS_UPPER.length())));
		password.append(CHARS_LOWER.charAt(random.nextInt(CHARS_LOWER.length())));
		password.append(CHARS_DIGIT.charAt(random.nextInt(CHARS_DIGIT.length())));
		password.append(CHARS_SPECIAL.charAt(random.nextInt(CHARS_SPECIAL.length())));
		for (int i = 0; i < 8; i++) {
			password.append(all.charAt(random.nextInt(all.length())));
		}
		return password.toString();
	}
}
