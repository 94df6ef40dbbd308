/*
 * Each notify method of a module builds the operation's mail data with that module's MailInfo
 * helper. It then adds the backup or restore details according to the notification type and maps
 * the operation status to an outcome. fillTemplate uses that outcome to pick the stored template
 * and fill it, and send collects the recipients from RMPNotificationSettings and mails them all at
 * once. SharePoint's helper returns the finished mail, so it skips fillTemplate. notifyArchive
 * goes straight to the admin address and consults no settings rows.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.BackupWorker;
import com.calvodex.rmp.sharepoint.restore.RestoreWorker;
import com.calvodex.rmp.workdrive.util.WDOperationInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mails the technicians who asked for it (RMPNotificationSettings) when a backup or restore of a
 * module ends. Each settings row holds the addresses (EMAIL_ADDRESS, comma separated) and, in
 * DATA, per module ("Exchange", "SharePoint", "AzureAD", "WorkDrive") the accounts it covers
 * ("tenants", or "teams" for WorkDrive; all with "isAllTenantsSelected" / "isAllTeamsSelected")
 * and the NotificationType ordinals it wants ("OperationsToBeNotified"). The mail is the template
 * of the notification type and outcome (RMPNotificationData) filled with the operation's data.
 * Nothing is sent while no mail server is set; a failure is logged, never thrown to the operation.
 */
public class NotificationAPI {

	public static void notifyOffice365(NotificationType notificationType, com.calvodex.rmp.office365.OperationInfo operationInfo) {
		try {
			JSONObject data = MailInfoOffice365.setOffice365MailInfo(notificationType, operationInfo);
			// Without data there is nothing to fill the template with, so no template or settings
			// are read.
			if (data == null) {
				return;
			}
			// Only ExchangeBackup takes the backup details; every other type takes the restore
			// ones.
			if (notificationType == NotificationType.ExchangeBackup) {
				data = MailInfoOffice365.setOffice365BackupMailInfo(operationInfo, data);
			} else {
				data = MailInfoOffice365.setOffice365RestoreMailInfo(operationInfo, data);
			}
			// The outcome chooses which stored template is used; a null outcome falls back to the
			// Failure template in getNotificationTemplate.
			OperationstatusMailnotification outcome = MailInfoOffice365.getOffice365OperationstatusMailnotification(notificationType.ordinal(), operationInfo.getOperationStatus());
			send("Exchange", "tenants", "isAllTenantsSelected", operationInfo.getTenantId(), notificationType, fillTemplate(notificationType, outcome, data));
		} catch (Exception e) {
			LogWriter.general.severe("NotificationAPI.notifyOffice365 " + LogWriter.getStackTrace(e));
		}
	}

	public static void notifySharePoint(NotificationType notificationType, WorkerThread worker) {
		try {
			boolean isSuccess;
			// A BackupWorker is judged by its job status, and any other worker is cast to
			// RestoreWorker. WARNING counts as success in both, so a run with warnings gets the
			// success mail.
			if (worker instanceof BackupWorker) {
				SPConstants.BackupJobStatus status = ((BackupWorker) worker).backupJobStatus;
				isSuccess = status == SPConstants.BackupJobStatus.COMPLETED || status == SPConstants.BackupJobStatus.WARNING;
			} else {
				SPConstants.OperationStatus status = ((RestoreWorker) worker).operationStatus;
				isSuccess = status == SPConstants.OperationStatus.SUCCESS || status == SPConstants.OperationStatus.WARNING;
			}
			// This helper returns the finished mail; a null mail is dropped at the start of send.
			JSONObject mail = MailInfoSharePoint.setSharePointMailInfo(notificationType, worker, isSuccess);
			send("SharePoint", "tenants", "isAllTenantsSelected", worker.spAccountId, notificationType, mail);
		} catch (Exception e) {
			LogWriter.general.severe("NotificationAPI.notifySharePoint " + LogWriter.getStackTrace(e));
		}
	}

	public static void notifyAzureAD(NotificationType notificationType, com.calvodex.rmp.azure.OperationInfo operationInfo) {
		try {
			JSONObject data = MailInfoAzure.setAzureADMailInfo(notificationType, operationInfo);
			if (data == null) {
				return;
			}
			// Only AzureADBackup takes the backup details; other types, such as restores, take the
			// restore ones.
			if (notificationType == NotificationType.AzureADBackup) {
				data = MailInfoAzure.setAzureADBackupMailInfo(operationInfo, data);
			} else {
				data = MailInfoAzure.setAzureADRestoreMailInfo(operationInfo, data);
			}
			AzureConstants.AzureOperationStatus status = operationInfo.getOperationStatus();
			OperationstatusMailnotification outcome = MailInfoAzure.getAzureADOperationstatusMailnotification(notificationType.ordinal(), status);
			send("AzureAD", "tenants", "isAllTenantsSelected", operationInfo.getTenantId(), notificationType, fillTemplate(notificationType, outcome, data));
		} catch (Exception e) {
			LogWriter.general.severe("NotificationAPI.notifyAzureAD " + LogWriter.getStackTrace(e));
		}
	}

	public static void notifyWorkDrive(NotificationType notificationType, WDOperationInfo operationInfo) {
		try {
			JSONObject data = MailInfoWorkDrive.setWorkDriveMailInfo(notificationType, operationInfo);
			if (data == null) {
				return;
			}
			// WorkDrive settings are matched on the team id under "teams" and
			// "isAllTeamsSelected", not on tenants.
			if (notificationType == NotificationType.WorkDriveBackup) {
				data = MailInfoWorkDrive.setWorkDriveBackupMailInfo(operationInfo, data);
			} else {
				data = MailInfoWorkDrive.setWorkDriveRestoreMailInfo(operationInfo, data);
			}
			OperationstatusMailnotification outcome = MailInfoWorkDrive.getWorkDriveOperationStatusMailNotification(notificationType.ordinal(), operationInfo.getOperationStatus());
			send("WorkDrive", "teams", "isAllTeamsSelected", operationInfo.getTeamId(), notificationType, fillTemplate(notificationType, outcome, data));
		} catch (Exception e) {
			LogWriter.general.severe("NotificationAPI.notifyWorkDrive " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Tells the product's admin (ServerSettings ADMIN_MAIL_ID) that archiving the backups of a
	 * domain (or Azure AD tenant; 0 for all) did not go as planned; path is the folder concerned,
	 * if any.
	 */
	public static void notifyArchive(long domainId, boolean isAzure, ArchiveConstants.Status status, String path) {
		try {
			// getMailerSettings adds ADMIN_MAIL_ID only once a mail server is configured, so an
			// empty value also covers the case of no mail server.
			String adminMailId = ServerSettings.getMailerSettings(null).optString("ADMIN_MAIL_ID", "");
			if (adminMailId.isEmpty()) {
				LogWriter.esArchive.info("NotificationAPI.notifyArchive: no mail server, not sent: " + status);
				return;
			}
			RmpResourceBundle bundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			String module = isAzure ? ArchiveConstants.ArchiveModule.AzureAD.name() : ArchiveConstants.ArchiveModule.ActiveDirectory.name();
			// For example, an Active Directory domain 5 gives the bundle text, then
			// "<br>ActiveDirectory (5)", then "<br>" and the path. With domainId 0 the part in
			// brackets is left out.
			String message = bundle.getString("rmp.mail.archive." + status.name())
					+ "<br>" + module + (domainId > 0 ? " (" + domainId + ")" : "")
					+ (path != null ? "<br>" + path : "");
			JSONObject mail = new JSONObject();
			mail.put("SUBJECT", bundle.getString("rmp.mail.archive.subject"));
			mail.put("MESSAGE", message);
			mail.put("TO_ADDRESSES", adminMailId);
			mail.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(mail);
		} catch (Exception e) {
			LogWriter.esArchive.severe("NotificationAPI.notifyArchive " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The template (SUBJECT, and MESSAGE: a JSON text of the body "message" and its sections
	 * %HEADER%, %GENERAL_INFO%, %OBJECTWISE_CHANGETYPEWISE%, %FOOTER_MESSAGE%) of the notification
	 * type (its ordinal) and outcome; a plain one when none is stored.
	 */
	public static JSONObject getNotificationTemplate(int notificationType, OperationstatusMailnotification outcome) throws Exception {
		// The outcome's ordinal is matched against OPERATION_STATUS, and null is read as Failure.
		int outcomeId = (outcome == null ? OperationstatusMailnotification.Failure : outcome).ordinal();
		Criteria criteria = new Criteria(Column.getColumn("RMPNotificationData", "NOTIFICATION_TYPE"), notificationType, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPNotificationData", "OPERATION_STATUS"), outcomeId, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("RMPNotificationData", criteria);
		JSONObject template = new JSONObject();
		if (!dataObject.isEmpty()) {
			// When several rows match, only the first is used.
			Row row = dataObject.getFirstRow("RMPNotificationData");
			template.put("SUBJECT", row.get("SUBJECT"));
			template.put("MESSAGE", row.get("MESSAGE"));
			return template;
		}
		// The default has the same shape as a stored row, with MESSAGE as JSON text, so
		// fillTemplate treats both the same way.
		template.put("SUBJECT", "%OPERATION% - %STATUS%");
		template.put("MESSAGE", new JSONObject()
				.put("message", "%HEADER%%GENERAL_INFO%%OBJECTWISE_CHANGETYPEWISE%%FOOTER_MESSAGE%")
				.put("%HEADER%", "<p>%MESSAGE%</p>")
				.put("%GENERAL_INFO%", "<p>%OPERATION%: %STATUS%<br>%START_TIME% (%TIME_TAKEN%)<br>%INITIATED_BY%</p>")
				.put("%OBJECTWISE_CHANGETYPEWISE%", "")
				.put("%FOOTER_MESSAGE%", "")
				.toString());
		return template;
	}

	/**
	 * The mail of an operation: its template with the sections put in the body, then every key of
	 * commonData and of the operation's details (backupData, restoreData or rollbackData) replaced.
	 */
	private static JSONObject fillTemplate(NotificationType notificationType, OperationstatusMailnotification outcome, JSONObject data) throws Exception {
		JSONObject mailTemplate = getNotificationTemplate(notificationType.ordinal(), outcome);
		// MESSAGE is JSON text; a stored message that is not JSON throws here, and the calling
		// notify method logs it.
		JSONObject messageTemplate = JSONObjectUtil.parse(String.valueOf(mailTemplate.get("MESSAGE")));
		JSONObject commonData = data.getJSONObject("commonData");
		String details = "";
		// Each key found overwrites details, so when several are present the last in this order
		// wins.
		for (String key : new String[] {"backupData", "restoreData", "rollbackData"}) {
			if (data.has(key)) {
				// The details section is filled from its own data before it is placed in the body.
				details = MailTemplate.keyReplacer(messageTemplate.optString("%OBJECTWISE_CHANGETYPEWISE%", ""), data.getJSONObject(key));
			}
		}
		// The sections are put in first and commonData is replaced afterwards over the whole body,
		// so section text may hold common keys such as %OPERATION%. %doublequote% turns back into
		// a quote here.
		String message = messageTemplate.optString("message", "")
				.replace("%HEADER%", messageTemplate.optString("%HEADER%", ""))
				.replace("%FOOTER_MESSAGE%", messageTemplate.optString("%FOOTER_MESSAGE%", ""))
				.replace("%GENERAL_INFO%", messageTemplate.optString("%GENERAL_INFO%", ""))
				.replace("%OBJECTWISE_CHANGETYPEWISE%", details)
				.replace("%doublequote%", "\"");
		mailTemplate.put("MESSAGE", MailTemplate.keyReplacer(message, commonData));
		// If commonData maps %OPERATION% to Backup and %STATUS% to Success, the default subject
		// "%OPERATION% - %STATUS%" becomes "Backup - Success".
		mailTemplate.put("SUBJECT", MailTemplate.keyReplacer(String.valueOf(mailTemplate.get("SUBJECT")), commonData));
		return mailTemplate;
	}

	/**
	 * Sends the mail to the addresses of every settings row that wants this notification of the
	 * module for the account.
	 */
	private static void send(String module, String accountsKey, String allAccountsKey, Long accountId, NotificationType notificationType, JSONObject mail) throws Exception {
		if (mail == null) {
			return;
		}
		// This is checked before any settings are read, so nothing is queried while no mail server
		// is set.
		if (!MailHandler.isMailConfigured()) {
			LogWriter.general.info("NotificationAPI: no mail server, " + notificationType + " not sent");
			return;
		}
		// An address named in several rows is mailed once, and the addresses keep the order in
		// which they were first seen.
		Set<String> addresses = new LinkedHashSet<>();
		// Every row is read because the module, type and account to match live inside the DATA
		// JSON text.
		DataObject settings = CommonUtil.getPersistence().get("RMPNotificationSettings", (Criteria) null);
		if (!settings.isEmpty()) {
			Iterator rows = settings.getRows("RMPNotificationSettings");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (row.get("DATA") == null || row.get("EMAIL_ADDRESS") == null) {
					continue;
				}
				// A DATA text that is not JSON throws here and ends the whole send for every row.
				JSONObject moduleSettings = new JSONObject(row.get("DATA").toString()).optJSONObject(module);
				if (moduleSettings == null || !contains(moduleSettings.optJSONArray("OperationsToBeNotified"), notificationType.ordinal())) {
					continue;
				}
				// Either flag reaches every account; with a null accountId only rows with the
				// all-accounts flag match.
				if (moduleSettings.optBoolean(allAccountsKey, false) || (accountId != null && contains(moduleSettings.optJSONArray(accountsKey), accountId))) {
					// The addresses are split on commas and trimmed, and blanks are dropped: " one
					// , ,two" gives "one" and "two".
					for (String address : row.get("EMAIL_ADDRESS").toString().split(",")) {
						if (!address.trim().isEmpty()) {
							addresses.add(address.trim());
						}
					}
				}
			}
		}
		// When no row matches, nothing is sent and nothing is logged.
		if (addresses.isEmpty()) {
			return;
		}
		JSONObject message = new JSONObject();
		message.put("SUBJECT", mail.get("SUBJECT"));
		message.put("MESSAGE", mail.get("MESSAGE"));
		// All recipients go on one mail, joined by commas.
		message.put("TO_ADDRESSES", String.join(",", addresses));
		message.put("ENABLE_HTML_FORMAT", true);
		MailAction.sendMail(message);
		LogWriter.general.info("NotificationAPI: " + notificationType + " mailed to " + addresses.size() + " recipients");
	}

	private static boolean contains(JSONArray array, long value) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length(); i++) {
			// An entry that cannot be read as a long yields Long.MIN_VALUE instead of throwing, so
			// it matches only when the value itself is Long.MIN_VALUE.
			if (array.optLong(i, Long.MIN_VALUE) == value) {
				return true;
			}
		}
		return false;
	}
}
