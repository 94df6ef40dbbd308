/*
 * Manages Office 365 mailbox backup schedules. Each row in RMPO365BackupSchedule ties a generated
 * BACKUP_ID to a scheduler entry, a storage repository, retention values, an optional secret key
 * and archive settings, while RMPO365BackupObjects lists the mailboxes a backup covers with a
 * soft-delete flag. Create and update first check that an archive repository accepts a connection,
 * then write the schedule row, sync scheduler timings, reconcile mailbox rows and register the
 * backup or its mailboxes with the collection managers. Listing methods run a count over all
 * matching rows and then a ranged query for one page. Per-account automation settings name a
 * backup that receives auto-discovered mailboxes and decide whether deleted mailboxes are dropped
 * from jobs, and a CSV upload resolves primary SMTP addresses to mailbox rows.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and keeps no fields, so all shared state lives in the database tables and
 * in the collection managers it calls.
 */
public class O365BackupServer {

	/*
	 * Returns a page of the account's backup schedules along with their backup details. Input params O365_ACCOUNT_ID, backupName,
	 * tableLimit, pageNo and optionally IS_DELETED, forAutomation, FOR_RESTORE
	 */
	public static JSONObject getSchedules(JSONObject scheduleParams) {
		// After a successful run the result holds both SCHEDULES_COUNT and SCHEDULES; an exception
		// after the count leaves only SCHEDULES_COUNT, because the catch just logs.
		JSONObject schedulesInfo = new JSONObject();
		JSONArray schedules = new JSONArray();
		try {
			Long accountId = scheduleParams.getLong("O365_ACCOUNT_ID");
			// backupName is a required key; it is URL-decoded as UTF-8 after replaceChar, and an
			// empty result skips the name filter below.
			String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "backupName"), "UTF-8");

			// Page size falls back to 10 rows when tableLimit is absent.
			int pageLimit = scheduleParams.has("tableLimit") ? scheduleParams.getInt("tableLimit") : 10;

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
			// Descending sort on BACKUP_ID puts higher ids first on every page.
			query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "BACKUP_ID", false));

			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

			// IS_DELETED is filtered only when supplied, so leaving it out returns live and
			// soft-deleted schedules together.
			if (scheduleParams.has("IS_DELETED")) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), scheduleParams.getBoolean("IS_DELETED"),
						QueryConstants.EQUAL));
			}

			// The name is escaped with mickeyCriteriaEscape before the CONTAINS match, so it is
			// matched as a substring of BACKUP_SCHEDULE_NAME.
			if (!backupName.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"), QueryUtil
						.mickeyCriteriaEscape(backupName), QueryConstants.CONTAINS, false));
			}
			
			// With forAutomation present, backups returned by getAssociatedBackupIds are excluded
			// through NOT_IN, leaving only schedules not yet tied to them.
			if(scheduleParams.has("forAutomation")){
				List<Long> associatedBackupIds = O365BackupUtil.getAssociatedBackupIds();
				criteria = criteria.and(new Criteria(new Column("RMPO365BackupSchedule","BACKUP_ID"), associatedBackupIds.toArray(new Long[associatedBackupIds.size()]), QueryConstants.NOT_IN));
			}

			query.setCriteria(criteria);
			// Range(1, -1) reads every matching row so the row count can feed SCHEDULES_COUNT
			// before the page window is set.
			query.setRange(new Range(1, -1));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			// The count goes through the TableViewManager custom view, while the page itself is
			// read later with DataAccess.get on the same query object.
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int totalSchedulesCount = model.getRowCount();
			schedulesInfo.put("SCHEDULES_COUNT", totalSchedulesCount);

			// The STATUS != -2 filter is added after the count, so SCHEDULES_COUNT still includes
			// those rows while the returned page leaves them out.
			if (scheduleParams.has("FOR_RESTORE")) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), -2, QueryConstants.NOT_EQUAL));
			}

			query.setCriteria(criteria);
			// pageNo is required and zero-based; the window starts at pageNo * pageLimit + 1, so
			// pageNo 2 with the default limit of 10 returns rows 21 to 30.
			query.setRange(new Range((scheduleParams.getInt("pageNo") * pageLimit) + 1, pageLimit));

			DataObject dObj = DataAccess.get(query);

			if (!dObj.isEmpty()) {
				Iterator schedulesitr = dObj.getRows("RMPO365BackupSchedule");
				while (schedulesitr.hasNext()) {
					Row schedulesrow = (Row) schedulesitr.next();
					JSONObject scheduleInfo = new JSONObject();
					Long scheduleId = (Long) schedulesrow.get("SCHEDULE_ID");
					Long backupId = (Long) schedulesrow.get("BACKUP_ID");
					// Only a status value of 3 is reported as ENABLE_STATUS true; any other value
					// gives false.
					int enableDisableStatus = O365BackupScheduler.getEnableDisableScheduleStatus(scheduleId);
					Object lastRunTime = schedulesrow.get("LAST_RUN_TIME");
					// A schedule with no LAST_RUN_TIME gets a fixed message in place of a
					// formatted time.
					if (lastRunTime != null) {
						// To formatting date
						lastRunTime = DateTimeUtil.formatDate((Timestamp) lastRunTime);
					} else {
						lastRunTime = "Backup has not yet run";
					}
					scheduleInfo.put("SCHEDULE_ID", scheduleId);
					scheduleInfo.put("BACKUP_ID", backupId);
					scheduleInfo.put("ENABLE_STATUS", (enableDisableStatus == 3));
					scheduleInfo.put("BACKUP_SCHEDULE_NAME", schedulesrow.get("BACKUP_SCHEDULE_NAME"));
					// getScheduleFrequency returns an empty object when SCHEDULE_ID is 0 or no
					// calendar row exists, and null on error, which org.json's put treats as
					// removing the key.
					scheduleInfo.put("BACKUP_FREQUENCY", getScheduleFrequency(scheduleId));
					scheduleInfo.put("REPOSITORY_ID", (Long) schedulesrow.get("REPOSITORY_ID"));
					scheduleInfo.put("RETENTION_TYPE", schedulesrow.get("RETENTION_TYPE"));
					scheduleInfo.put("RETENTION_COUNT", schedulesrow.get("RETENTION_COUNT"));
					scheduleInfo.put("LAST_RUN_TIME", lastRunTime);
					// Counts come from the operation row with the highest BACKUP_IDENTIFIER; a
					// backup with no operations gets no count keys at all.
					JSONObject lastRunStats = getLastRunMailboxStats(backupId);
					if (lastRunStats != null) {
						scheduleInfo.put("SUCCESS_COUNT", lastRunStats.get("SUCCESS_COUNT"));
						scheduleInfo.put("FAILURE_COUNT", lastRunStats.get("FAILURE_COUNT"));
						scheduleInfo.put("WARNING_COUNT", lastRunStats.get("WARNING_COUNT"));
					}
					scheduleInfo.put("STATUS", schedulesrow.get("STATUS"));
					// EXCLUDED_FOLDER_IDS is stored as JSON array text by the create and update
					// methods and parsed back into an array here.
					scheduleInfo.put("EXCLUDED_FOLDER_IDS", new JSONArray(schedulesrow.get("EXCLUDED_FOLDER_IDS").toString()));
					scheduleInfo.put("MAILBOXES_COUNT", getConfiguredMailboxesCount(backupId));
					// Only presence flags are exposed for the secret key and archive password; the
					// stored values are not copied into the output.
					scheduleInfo.put("IS_ENCRYPTED", (schedulesrow.get("SECRETKEY") != null));
					
					scheduleInfo.put("ARCHIVE_REPOSITORY_ID", schedulesrow.get("ARCHIVE_REPOSITORY_ID")); 
					scheduleInfo.put("PASSWORD_PROTECTED", (schedulesrow.get("ARCHIVE_PASSWORD") != null));
					
					// A backup mapped to an automation policy gets that policy's details; the
					// first mapping row supplies POLICY_ID.
					Criteria policyCriteria = new Criteria(new Column("RMPExchangeBackupVsAutoPolicy","BACKUP_ID"), backupId, QueryConstants.EQUAL);
					DataObject backupVsPolicyDobj = CommonUtil.getPersistence().get("RMPExchangeBackupVsAutoPolicy", policyCriteria);
					
					
					if(!backupVsPolicyDobj.isEmpty()){
						Row row = backupVsPolicyDobj.getFirstRow("RMPExchangeBackupVsAutoPolicy");
						long policyId = (long) row.get("POLICY_ID");
						scheduleInfo.put("AUTOMATION_SETTINGS", O365BackupUtil.getAutomationPolicyDetails(policyId, backupId,1,""));
					}
					
					schedules.put(scheduleInfo);
				}
			}
			schedulesInfo.put("SCHEDULES", schedules);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting schedules" + LogWriter.getStackTrace(ex));
		}
		return schedulesInfo;
	}

	public static JSONObject createBackupSchedule(String backupName, JSONObject scheduleParams) throws Exception {
		// status stays false unless every step through registerBackup completes; failures are
		// reported through errorMessage instead of being thrown to the caller.
		JSONObject returnObject = new JSONObject();
		boolean status = false;
		try {
			LogWriter.office365.info("API called: O365BackupServer.createBackupSchedule()");
			DataObject dObj = new WritableDataObject();

			// retentionType, retentionCount, repositoryId, excludedFolderIDs, mailboxIds,
			// accountId and archiveEnabled are required keys; a missing one throws and ends with
			// status false.
			int retentionType = scheduleParams.getInt("retentionType");
			int retentionCount = scheduleParams.getInt("retentionCount");
			Long repositoryId = scheduleParams.getLong("repositoryId");
			JSONArray excludedFolderIds = scheduleParams.getJSONArray("excludedFolderIDs");
			JSONArray mailboxIds = scheduleParams.getJSONArray("mailboxIds");

			Row row = new Row("RMPO365BackupSchedule");
			// generateValues fills BACKUP_ID before anything is stored, so the id can name the
			// routing template and the scheduler task ahead of the insert.
			DataAccess.generateValues(row);

			row.set("O365_ACCOUNT_ID", scheduleParams.getLong("accountId"));
			row.set("BACKUP_SCHEDULE_NAME", backupName);
			row.set("REPOSITORY_ID", repositoryId);
			row.set("RETENTION_TYPE", retentionType);
			row.set("RETENTION_COUNT", retentionCount);
			row.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());

			String secretKey = null;
			String password = null;
			// archiveRepositoryId defaults to -1 and is written to the row even when archiving is
			// off.
			Long archiveRepositoryId = scheduleParams.optLong("archiveRepositoryId", -1);
			// With archiving on, the archive repository must accept a connection; a failed connect
			// aborts with a localized message naming the repository, before any template, schedule
			// or row is created.
			if (scheduleParams.getBoolean("archiveEnabled")) {
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
				JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(archiveRepositoryId);
				RepositoryManager exportRepositoryObj = new RepositoryManager((Long) exportRepoDetails.getLong("REPOSITORY_ID"), (Integer) exportRepoDetails.getInt("REPOSITORY_TYPE"));
				JSONObject repoStatus = exportRepositoryObj.connectToStorage();
				if (!repoStatus.getBoolean("status")) {
					throw new Exception(GeneralUtil.getI18NValueWithParams(resBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME")));
				}
				exportRepositoryObj.disconnectStorage();
			}
			// encryptionEnabled and passwordProtected are optional; absent or false leaves
			// SECRETKEY and ARCHIVE_PASSWORD null, which getSchedules reports as not encrypted and
			// not password protected.
			if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
				secretKey = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "secretKey"), "UTF-8");
			}
			if (scheduleParams.has("passwordProtected") && scheduleParams.getBoolean("passwordProtected")) {
				password = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "password"), "UTF-8");
			}
			row.set("SECRETKEY", secretKey);
			row.set("ARCHIVE_REPOSITORY_ID", archiveRepositoryId);
			row.set("ARCHIVE_PASSWORD", password);
			dObj.addRow(row);

			Long scheduleId = null;
			Long backupId = (Long) row.get("BACKUP_ID");

			// Updating Routing allocation Settings
			String nodeName = RepositoryUtil.getNodeName(repositoryId);
			// Index routing for this backup's content and tree indices is bound to the node of the
			// chosen repository; unless the settings call reports Success, creation stops with the
			// message key as the error.
			if (!updateRoutingAllocationTemplate(backupId, nodeName)) {
				throw new Exception("rmp.admin.repo.elasticsearch_not_running");
			}

			// dwm, dow, day, hrs and mins must all be present; each is passed on as its string
			// form.
			String dwm = scheduleParams.get("dwm").toString();
			String dow = scheduleParams.get("dow").toString();
			String day = scheduleParams.get("day").toString();
			String hrs = scheduleParams.get("hrs").toString();
			String mins = scheduleParams.get("mins").toString();
			// The new scheduler id is written back into the row with updateRow, so the stored
			// schedule row already carries SCHEDULE_ID when it is added.
			scheduleId = O365BackupScheduler.createSchedule(backupId, dwm, hrs, mins, day, dow);

			row.set("SCHEDULE_ID", scheduleId);
			dObj.updateRow(row);

			// The schedule row is persisted only at this point, after the routing template and
			// scheduler entry exist.
			CommonUtil.getPersistence().add(dObj);

			// Mailbox rows are inserted only after the schedule row is stored, each one marked
			// live.
			insertRMPO365BackupObjects(backupId, mailboxIds); // For Backup Related Operation

			ESIndexUtil.updateIndexVersionId(backupId, 0); // for content index
			ESIndexUtil.updateIndexVersionId(backupId, 1); // for tree index

			// Registration with the collection manager comes after all rows and index version ids
			// are written.
			BackupCollectionManager.getCollectionManager().registerBackup(backupId);

			status = true;

			returnObject.put("BACKUP_ID", backupId);
			returnObject.put("SCHEDULE_ID", scheduleId);

			// Policy creation has its own try: a failure sets errorMessage but status stays true
			// because the schedule is already saved. The policy receives the backup id, a name of
			// backupName plus " Policy", an empty description, the account id and module id 1.
			try {
				if (scheduleParams.has("automationSettings")) {
					JSONObject settings = scheduleParams.getJSONObject("automationSettings");
					settings.put("associatedBackupId", backupId);
					settings.put("policyName", backupName + " Policy");
					settings.put("description", "");
					settings.put("accountId", scheduleParams.getLong("accountId"));
					settings.put("moduleId", 1);
					O365BackupUtil.saveBackupAutomationSettings(settings);
				}
			} catch (Exception ex) {
				returnObject.put("errorMessage", ex.getMessage());
				LogWriter.office365.severe("Exception While Creating Policy");
			}
		} catch (Exception ex) {
			returnObject.put("errorMessage", ex.getMessage());
			LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
		}

		returnObject.put("status", status);

		return returnObject;
	}

	public static JSONObject updateBackupSchedule(String backupName, JSONObject scheduleParams, String initiator) {
		// The result holds status and, on failure, errorMessage; a failed repository move instead
		// returns the object from O365BackupUtil.updateRepository as it is.
		JSONObject status = new JSONObject();
		try {
			LogWriter.office365.info("API called: O365BackupServer.updateBackupSchedule()");

			// BACKUP_ID, SCHEDULE_ID, the retention values, excludedFolderIDs, repositoryId,
			// archiveEnabled, the timing fields and mailboxIds are required keys.
			Long backupId = scheduleParams.getLong("BACKUP_ID");
			Long scheduleId = scheduleParams.getLong("SCHEDULE_ID");

			int retentionType = scheduleParams.getInt("retentionType");
			int retentionCount = scheduleParams.getInt("retentionCount");
			JSONArray excludedFolderIds = scheduleParams.getJSONArray("excludedFolderIDs");

			// For Updating ARCHIVE_PASSWORD and existing MBX Settings
			Criteria crit = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			// The loaded row supplies the stored secret key, archive password and repository that
			// the decisions below compare against.
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", crit);
			Row scheduleUpdateRow = dObj.getRow("RMPO365BackupSchedule");

			String secretKey = null;
			String password = null;
			Long archiveRepositoryId = scheduleParams.optLong("archiveRepositoryId", -1);
			// The same archive connection check as on creation, run before anything is written.
			if (scheduleParams.getBoolean("archiveEnabled")) {
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
				JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(archiveRepositoryId);
				RepositoryManager exportRepositoryObj = new RepositoryManager((Long) exportRepoDetails.getLong("REPOSITORY_ID"), (Integer) exportRepoDetails.getInt("REPOSITORY_TYPE"));
				JSONObject repoStatus = exportRepositoryObj.connectToStorage();
				if (!repoStatus.getBoolean("status")) {
					throw new Exception(GeneralUtil.getI18NValueWithParams(resBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME")));
				}
				exportRepositoryObj.disconnectStorage();
			}
			// A new key is used when encryptionEnabled is true; the stored key is kept when one
			// exists and secretKeyChanged is present and false; otherwise SECRETKEY becomes null.
			// Example: a stored key, encryptionEnabled false and secretKeyChanged false keep the
			// stored key.
			if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
				secretKey = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "secretKey"), "UTF-8");
			} else if (scheduleUpdateRow.get("SECRETKEY") != null && scheduleParams.has("secretKeyChanged") && !scheduleParams.getBoolean("secretKeyChanged")) {
				secretKey = (String) (scheduleUpdateRow.get("SECRETKEY"));
			}
			// A new password is used when passwordProtected is true; the stored one is kept while
			// archiveEnabled stays true; otherwise ARCHIVE_PASSWORD becomes null.
			if (scheduleParams.has("passwordProtected") && scheduleParams.getBoolean("passwordProtected")) {
				password = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "password"), "UTF-8");
			} else if (scheduleUpdateRow.get("ARCHIVE_PASSWORD") != null && scheduleParams.has("archiveEnabled") && scheduleParams.getBoolean("archiveEnabled")) {
				password = (String) scheduleUpdateRow.get("ARCHIVE_PASSWORD");
			}

			Long oldRepositoryId = (Long) scheduleUpdateRow.get("REPOSITORY_ID");
			Long changeRepositoryId = scheduleParams.getLong("repositoryId");
			// Repository changes go through updateRepository first; when it reports failure its
			// status object is returned and no row in this method is written.
			if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
				JSONObject updateRepositoryStatus = O365BackupUtil.updateRepository(backupId, oldRepositoryId, changeRepositoryId);
				if (!updateRepositoryStatus.getBoolean("status")) {
					return updateRepositoryStatus;
				}
			}
			scheduleUpdateRow.set("REPOSITORY_ID", changeRepositoryId);
			scheduleUpdateRow.set("BACKUP_SCHEDULE_NAME", backupName);
			scheduleUpdateRow.set("RETENTION_TYPE", retentionType);
			scheduleUpdateRow.set("RETENTION_COUNT", retentionCount);
			scheduleUpdateRow.set("EXCLUDED_FOLDER_IDS", excludedFolderIds.toString());
			scheduleUpdateRow.set("ARCHIVE_REPOSITORY_ID", archiveRepositoryId);
			scheduleUpdateRow.set("SECRETKEY", secretKey);
			scheduleUpdateRow.set("ARCHIVE_PASSWORD", password);
			dObj.updateRow(scheduleUpdateRow);

			// The schedule row is persisted before timings and mailboxes are touched, so a later
			// failure leaves these new settings stored.
			CommonUtil.getPersistence().update(dObj);

			// Updating Schedule Timings
			String dwm = scheduleParams.get("dwm").toString();
			String dow = scheduleParams.get("dow").toString();
			String day = scheduleParams.get("day").toString();
			String hrs = scheduleParams.get("hrs").toString();
			String mins = scheduleParams.get("mins").toString();

			String unit;
			// Unit is Hours only when mins is exactly "00", otherwise Minutes;
			// getScheduleFrequency later reads TIME_OF_DAY as whole hours for Hours and splits it
			// by 60 for Minutes. Example: hrs 09 with mins 30 selects Minutes.
			if (mins.equals("00")) {
				unit = "Hours";
			} else {
				unit = "Minutes";
			}

			O365BackupScheduler.updateCalendarTable(scheduleId, dwm, hrs, mins, unit, dow, day);
			O365BackupScheduler.updateTaskInputTable(scheduleId);

			// Updating mailbox settings
			JSONArray mailboxIds = scheduleParams.getJSONArray("mailboxIds");
			Criteria bidCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			// All mailbox rows of the backup, live or soft-deleted, are loaded once so both loops
			// work in memory and a single update persists them.
			DataObject mbxDO = CommonUtil.getPersistence().get("RMPO365BackupObjects", bidCriteria);

			// A requested mailbox with an existing row, even a soft-deleted one, is revived
			// instead of added, so a returning mailbox never gets a second row.
			for (int i = 0; i < mailboxIds.length(); i++) {
				Long mailboxId = mailboxIds.getLong(i);
				Criteria mbxCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
				Row mbxRow = null;
				mbxRow = mbxDO.getRow("RMPO365BackupObjects", mbxCriteria);
				if (mbxRow == null) {
					Row insertrow = new Row("RMPO365BackupObjects");
					insertrow.set("BACKUP_ID", backupId);
					insertrow.set("MAILBOX_ID", mailboxId);
					insertrow.set("IS_DELETED", false);
					mbxDO.addRow(insertrow);
				} else {
					mbxRow.set("IS_DELETED", false);
					mbxDO.updateRow(mbxRow);
				}
			}
			// Rows whose mailbox is absent from the request are soft-deleted. Example: stored
			// mailboxes 1, 2 and 3 with a request of [2, 4] revive 2, add 4 and flag 1 and 3.
			Criteria oldmbxsCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), QueryConstants.NOT_IN);
			Iterator rowIterator = mbxDO.getRows("RMPO365BackupObjects", oldmbxsCriteria);
			while (rowIterator.hasNext()) {
				Row updateRow = (Row) rowIterator.next();
				updateRow.set("IS_DELETED", true);
				mbxDO.updateRow(updateRow);
			}
			CommonUtil.getPersistence().update(mbxDO);
			// Re-registration runs after the database update, so the manager is called with the
			// reconciled mailbox rows in place.
			MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);

			status.put("status", true);

			// Supplied settings update the policy and enable the backup-to-policy mapping, while
			// absent settings disable it; a failure here turns status to false even though
			// schedule and mailboxes were already saved.
			try {
				if (scheduleParams.has("automationSettings")) {
					JSONObject automationSettings = scheduleParams.getJSONObject("automationSettings");
					automationSettings.put("associatedBackupId", backupId);
					automationSettings.put("policyName", backupName + " Policy");
					automationSettings.put("description", "");
					automationSettings.put("accountId", scheduleParams.getLong("accountId"));
					automationSettings.put("moduleId", 1);
					O365BackupUtil.updateAutomationPolicySettings(automationSettings);
					O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", backupId, true);
				} else {
					O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", backupId, false);
				}
			} catch (Exception ex) {
				status.put("errorMessage", ex.getMessage());
				status.put("status", false);
				LogWriter.office365.severe("Exception While Updating Policy");
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
			// Any other failure is logged and reported as status false with the exception message.
			try {
				status.put("status", false);
				status.put("errorMessage", ex.getMessage());
			} catch (JSONException ex1) {
				LogWriter.office365.severe("Exception in updating schedule ex1 : " + LogWriter.getStackTrace(ex1));
			}
		}
		return status;
	}

	public static String getSecretKey(Long backupId) {
		// Returns the stored key text, or null when the backup has no row, has no key, or the
		// lookup throws.
		String secretKey = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupSchedule");
				secretKey = (row.get("SECRETKEY") != null) ? row.get("SECRETKEY").toString() : null;
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getSecretKey: " + LogWriter.getStackTrace(e));
		}
		return secretKey;
	}

	public static JSONObject getArchivePassword(Long backupId) {
		// Returns an object with a password key when the backup's row is found, and an empty
		// object when no row exists or the read fails.
		JSONObject retObj = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupSchedule");
				retObj.put("password", row.get("ARCHIVE_PASSWORD").toString());
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getArchivePassword: " + LogWriter.getStackTrace(e));
		}
		return retObj;
	}

	public static Long getRepositoryId(Long backupId) {
		// -1 stands for no schedule row or a failed lookup, so callers must test for it before
		// using the id.
		Long repositoryId = -1L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupSchedule");
				repositoryId = (Long) row.get("REPOSITORY_ID");
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getRepositoryId: " + LogWriter.getStackTrace(e));
		}
		return repositoryId;
	}
	
	public static JSONObject getDefaultAutomationSettings(JSONObject params) {
		JSONObject settings = new JSONObject();
		JSONArray defaultAutomationSettings = new JSONArray();
		try {
			
			long o365AccountId = params.getLong("o365AccountId");
			
			// Both default policies, delete and invalid-license, are resolved per account with
			// their resource keys and added in that order; if either step throws, whatever was
			// added so far is still returned under DEFAULT_AUTOMATION_SETTINGS.
			long deletePolicyId = O365BackupUtil.checkForDefaultDeletePolicy("RMPExchangeBackupVsAutoPolicy", "ACCOUNT_ID",
					"rmp.automation.default_delete_policy","rmp.automation.exchange.default_delete_policy.description",o365AccountId);
			long licensePolicyId = O365BackupUtil.checkForDefaultDeletePolicy("RMPExchangeBackupVsAutoPolicy", "ACCOUNT_ID",
					"rmp.automation.default_license_policy","rmp.automation.exchange.invalid_license_delete_policy.description",o365AccountId);

			JSONObject deletePolicySettings = O365BackupUtil.getDefaultDeletePolicyDetails(deletePolicyId);
			JSONObject licensePolicySettings = O365BackupUtil.getDefaultDeletePolicyDetails(licensePolicyId);
			
			defaultAutomationSettings.put(deletePolicySettings);
			defaultAutomationSettings.put(licensePolicySettings);
			
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getting Default Automation Settings"+LogWriter.getStackTrace(e));
		}
		
		settings.put("DEFAULT_AUTOMATION_SETTINGS", defaultAutomationSettings);
		return settings;
	}
	
	public static JSONObject getAutomationSettings(Long accountId) {
		// On first access for an account a settings row is created with generated values, so later
		// reads find it. An exception leaves the object empty, and callers that then call getLong
		// or getBoolean on it throw inside their own handlers.
		JSONObject settings = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Row row = null;
			if (!dObj.isEmpty()) {
				row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
			}else{
				dObj = new WritableDataObject();
				row = new Row("RMPO365BackupAutomationSettings");
				row.set("O365_ACCOUNT_ID", accountId);
				DataAccess.generateValues(row);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
			}

			settings.put("BACKUP_SCHEDULE_TO_ADD_MAILBOX", row.get("BACKUP_SCHEDULE_TO_ADD_MAILBOX"));
			settings.put("REMOVE_DELETED_MAILBOXES", row.get("REMOVE_DELETED_MAILBOXES"));
			
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getAutomationSettings: " + LogWriter.getStackTrace(e));
		}
		return settings;
	}

	private static void updateAutomationSettings(Long accountId, Long backupId) {
		// Called when a backup is deleted: a settings row whose BACKUP_SCHEDULE_TO_ADD_MAILBOX
		// points at this backup is reset to -1, the value addAutoDiscoveredMailboxesToSchedule
		// treats as no target.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "BACKUP_SCHEDULE_TO_ADD_MAILBOX"), backupId, QueryConstants.EQUAL));
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
				row.set("BACKUP_SCHEDULE_TO_ADD_MAILBOX", -1L);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.updateAutomationSettings: " + LogWriter.getStackTrace(e));
		}
	}

	public static boolean saveAutomationSettings(JSONObject settings) {
		// Only an existing settings row is updated; with none, nothing is written yet true is
		// returned, since rows are created by getAutomationSettings. O365_ACCOUNT_ID,
		// BACKUP_SCHEDULE_TO_ADD_MAILBOX and REMOVE_DELETED_MAILBOXES are required, and a missing
		// key gives false.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupAutomationSettings"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupAutomationSettings", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupAutomationSettings", "O365_ACCOUNT_ID"), settings.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupAutomationSettings");
				row.set("BACKUP_SCHEDULE_TO_ADD_MAILBOX", settings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX"));
				row.set("REMOVE_DELETED_MAILBOXES", settings.getBoolean("REMOVE_DELETED_MAILBOXES"));
				
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
			return true;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.saveAutomationSettings: " + LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	// Returns JSONObject with STATUS and Optional Info params deleteBackupFiles,
	// backupId, scheduleId
	public static JSONObject deleteSchedule(JSONObject scheduleParams) {
		// STATUS starts false and becomes true once the steps below finish, even when no schedule
		// row matched backupId.
		JSONObject retObj = new JSONObject();
		try {
			retObj.put("STATUS", false);
			boolean deleteBackupFiles = scheduleParams.getBoolean("deleteBackupFiles");
			Long backupId = scheduleParams.getLong("backupId");
			Long scheduleId = scheduleParams.getLong("scheduleId");
			Long o365AccountId = -1L;

			LogWriter.office365.info("API called: O365BackupServer.deleteSchedule() backupId - " + backupId);

			// The scheduler entry is removed before the schedule row is read or changed.
			O365BackupScheduler.deleteSchedule(scheduleId);

			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);

			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupSchedule");
				o365AccountId = (Long) row.get("O365_ACCOUNT_ID");
				retObj.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME").toString());
				retObj.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID").toString());
				
				// With deleteBackupFiles the backup is purged: repository files under
				// exchangedata/<backupId> are removed on a separate thread whose response is only
				// logged, the backup leaves the collection manager, its row is deleted and its
				// indices are dropped asynchronously. Otherwise the row is only flagged IS_DELETED
				// and its automation policy removed, keeping files and indices.
				if (deleteBackupFiles) {
					Long repositoryId = (Long) row.get("REPOSITORY_ID");
					Thread thread = new Thread() {

						public void run() {
							JSONObject response = RepositoryUtil.deleteBackupData(repositoryId, "exchangedata" + File.separator + backupId);
							LogWriter.office365.info("RepositoryUtil.deleteBackupData backupId : " + backupId + " response = " + response.toString());
						}
					};
					thread.start();
					BackupCollectionManager.getCollectionManager().deleteBackupObject(backupId);
					dObj.deleteRow(row);

					// Delete ES Data
					ESIndexer.deleteIndexAsync("o365mailboxcontent_" + backupId + "_*");
					ESIndexer.deleteIndexAsync("o365mailboxtree_" + backupId + "_*");
					ESIndexer.deleteIndexAsync("o365restoremailbox_*_" + backupId);
					ESIndexUtil.deleteOperationId(backupId);

				} else {
					row.set("IS_DELETED", true);
					dObj.updateRow(row);
					O365BackupUtil.deleteAssociatedAutomationPolicy(backupId);
				}
				
				
				// One update persists either the row deletion or the IS_DELETED flag.
				CommonUtil.getPersistence().update(dObj);
			}
			
			retObj.put("STATUS", true);
			// The automation target is cleared even when no row was found, in which case
			// o365AccountId is still -1.
			updateAutomationSettings(o365AccountId,backupId);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
		}
		
		return retObj;
	}

	/*
	 * To retrieve the ES meta repository of the backup's repository Params backupId - backup Id Result - JSONOBJECT - If successful/null
	 */
	public static JSONObject getESRepositoryDetails(Long backupId) {
		// Null when the lookup fails: getRepositoryDetails returns null unless exactly one row
		// matches, and the exception from reading it is caught and logged here.
		JSONObject esrepoDetails = null;
		try {
			JSONObject repoDetails = getRepositoryDetails(backupId);
			esrepoDetails = RepositoryUtil.getMetaRepositoryDetails(repoDetails.getLong("REPOSITORY_ID"));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getESRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
		}
		return esrepoDetails;
	}

	public static JSONObject getRepositoryDetails(Long backupId) {
		JSONObject repository = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));

			// The inner join keeps only the repository referenced by this backup's schedule row;
			// values are then read by position, so indices 0 to 3 follow the first four select
			// columns and BACKUP_ID at index 4 is not returned.
			Join join = new Join("RMPStorageRepository", "RMPO365BackupSchedule", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);

			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));

			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));

			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			query.setRange(new Range(1, -1));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			// Exactly one row is required; zero or several rows leave the result null.
			if (model.getRowCount() == 1) {
				repository = new JSONObject();
				repository.put("REPOSITORY_ID", model.getValueAt(0, 0));
				repository.put("REPOSITORY_NAME", model.getValueAt(0, 1));
				repository.put("REPOSITORY_TYPE", model.getValueAt(0, 2));
				repository.put("IS_DELETED", model.getValueAt(0, 3));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
		}
		return repository;
	}
	
	private static boolean updateRoutingAllocationTemplate(Long backupId, String nodeName) throws JSONException {
		// Each backup gets its own template named after its id, applying the routing allocation
		// include setting with nodeName to its content and tree index patterns; success is a
		// case-insensitive match of Status against Success.
		String templateName = "routing_allocation_exchange_backup_" + backupId;
		JSONArray indexes = new JSONArray();
		indexes.put("o365mailboxcontent_" + backupId + "_*");
		indexes.put("o365mailboxtree_" + backupId + "_*");
		JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
		return status.getString("Status").equalsIgnoreCase("Success");
	}
	
	public static void addAutoDiscoveredMailboxesToSchedule(Long accountId, JSONArray mailboxIds){

		try {
			// An empty id list returns at once without reading automation settings.
			if(mailboxIds.length() == 0){
				return;
			}
			
			JSONObject automationSettings = getAutomationSettings(accountId);
			
			// A BACKUP_SCHEDULE_TO_ADD_MAILBOX of -1 means no target backup; a missing key throws
			// and is logged by the catch.
			Long backupId = automationSettings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX");
			
			if(backupId.compareTo(-1L) != 0){
				// Only ids that exist in RMPO365Mailboxes are kept, so unknown ids are dropped
				// before insertion.
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
				query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));

				query.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), QueryConstants.IN));

				DataObject dObj = CommonUtil.getPersistence().get(query);
				JSONArray mailboxIdsToAdd = new JSONArray();
				
				if (!dObj.isEmpty()) {
					Iterator iter = dObj.getRows("RMPO365Mailboxes");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						mailboxIdsToAdd.put(row.get("MAILBOX_ID"));
					}
				}
				
				// Mailboxes are inserted and registered only when at least one known id remains.
				if(mailboxIdsToAdd.length() > 0){
					insertRMPO365BackupObjects(backupId, mailboxIdsToAdd);
					MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in addAutoDiscoveredMailboxesToSchedule() : " + LogWriter.getStackTrace(ex));
		}
	}
	
	public static void removeMailboxesFromJobs(Long accountId, Collection<Long> mailboxIds){
		try {
			JSONObject automationSettings = getAutomationSettings(accountId);
			
			// Runs only when the account enables REMOVE_DELETED_MAILBOXES and ids are given; the
			// criteria filter on MAILBOX_ID alone, so matching rows in every backup are flagged.
			if(automationSettings.getBoolean("REMOVE_DELETED_MAILBOXES") && mailboxIds.size() > 0){
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupObjects");
				updateQuery.setUpdateColumn("IS_DELETED", true);
				
				Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"),mailboxIds.toArray(), QueryConstants.IN);
				updateQuery.setCriteria(criteria);
				
				CommonUtil.getPersistence().update(updateQuery);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in removeMailboxesFromJobs() : " + LogWriter.getStackTrace(ex));
		}
	}

	private static void insertRMPO365BackupObjects(Long backupId, JSONArray mailboxIds) throws Exception {
		LogWriter.office365.info("API called: O365BackupServer.insertRMPO365BackupObjects()");
		try {
			// Rows go into data objects that are persisted and replaced as the loop advances, with
			// a final add for the rest; any failure is rethrown as a new Exception carrying only
			// the original message.
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < mailboxIds.length(); i++) {
				Row insertrow = new Row("RMPO365BackupObjects");
				insertrow.set("BACKUP_ID", backupId);
				insertrow.set("MAILBOX_ID", mailboxIds.getLong(i));
				insertrow.set("IS_DELETED", false);
				dataObject.addRow(insertrow);
				if (i % 5000 == 0) {
					CommonUtil.getPersistence().add(dataObject);
					dataObject = CommonUtil.getPersistence().constructDataObject();
				}
			}
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

	private static JSONObject getScheduleFrequency(Long scheduleId) {
		try {
			// The "00" pattern pads to two digits, so 9 becomes "09".
			DecimalFormat formatter = new DecimalFormat("00");
			JSONObject data = new JSONObject();
			// SCHEDULE_ID 0 or a missing calendar row leaves the returned object empty.
			if (scheduleId.compareTo(0l) != 0) {
				Row calendarRow = O365BackupScheduler.getScheduleDetailsFromCalendar(scheduleId);
				if (calendarRow != null) {
					data.put("frequency", calendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
					data.put("days", calendarRow.get("DAY_OF_WEEK"));
					data.put("dates", formatter.format((Integer) calendarRow.get("DATE_OF_MONTH")));

					// For Hours, TIME_OF_DAY is the hour and mins is fixed at "00"; for Minutes it
					// counts minutes, so 570 gives hrs "09" and mins "30". Any other unit replaces
					// frequency with a dash.
					if(((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")){
						data.put("hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY")));
						data.put("mins", "00");
					}else if(((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")){
						data.put("hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY")/60));
						data.put("mins", formatter.format((Long) calendarRow.get("TIME_OF_DAY")%60));
					}else{
						data.put("frequency", "-");
					}
					
				}
			}
			return data;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			// null marks a failed read, unlike the empty object returned for a schedule without
			// calendar data.
			return null;
		}
	}
	
	public static JSONObject getLastRunMailboxStats(long backupId) {
		// The query sorts by BACKUP_IDENTIFIER descending and the first row is read, so the
		// highest identifier supplies the counts; null when the backup has no operations or the
		// query throws.
		JSONObject mailboxStats = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "WARNING_COUNT"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), false));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get(query);

			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPO365BackupOperation");
				mailboxStats = new JSONObject();
				mailboxStats.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
				mailboxStats.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
				mailboxStats.put("WARNING_COUNT", row.get("WARNING_COUNT"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting getLastRunMailboxStats for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
		}
		return mailboxStats;
	}

	public static int getConfiguredMailboxesCount(long backupId) {
		int mbxsCount = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL));
			// Counts only live mailbox rows by fetching and sizing them; errors leave the count at
			// 0.
			mbxsCount = DataAccess.get("RMPO365BackupObjects", criteria).size("RMPO365BackupObjects");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting Configured Mailboxes count for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
		}
		return Math.max(mbxsCount, 0);
	}
	
    public static JSONArray getConfiguredMailboxes(long backupId) {
        try {
            // pageNo 0 with tableLimit -1 makes the page range (0 * -1) + 1 = 1 with length -1,
            // the same all-rows range as the count, while empty strings, type -1 and both flags
            // false switch off every optional filter.
            return getConfiguredMailboxes(backupId, 0, -1, "", "", -1, false, false).getJSONArray("MAILBOXES");
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Configured Mailboxes for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
            return new JSONArray();
        }
    }

	public static JSONObject getConfiguredMailboxes(long backupId, int pageNo, int tableLimit, String displayName, String smtp, int mailboxType, boolean onlyLiveMailboxes,
			boolean onlyDeletedMailboxes) {
		JSONObject configuredMbxs = new JSONObject();
		try {
			// COUNT 0 and an empty MAILBOXES are set first, so a failure still returns the
			// expected shape.
			configuredMbxs.put("COUNT", 0);
			configuredMbxs.put("MAILBOXES", new JSONArray());

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			Join join = new Join("RMPO365Mailboxes", "RMPO365BackupObjects", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);

			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "BACKUP_SIZE"));

			// Only live backup-object rows are listed; the mailbox's own IS_DELETED is a separate
			// filter below and is what the output reports.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL));

			if (!displayName.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), QueryUtil.mickeyCriteriaEscape(displayName), QueryConstants.CONTAINS, false));
			}

			if (!smtp.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), QueryUtil.mickeyCriteriaEscape(smtp), QueryConstants.CONTAINS, false));
			}
			
			if (mailboxType != -1) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), mailboxType, QueryConstants.EQUAL));
			}

			// onlyLiveMailboxes wins when both flags are true; with neither set, live and deleted
			// mailboxes are both returned.
			if (onlyLiveMailboxes) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
			} else if (onlyDeletedMailboxes) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true, QueryConstants.EQUAL));
			}

			query.setCriteria(criteria);

			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), true));
			query.setRange(new Range(1, -1));

			// COUNT comes from the unpaged query; the page then starts at pageNo * tableLimit + 1,
			// so pageNo 1 with limit 25 returns rows 26 to 50.
			configuredMbxs.put("COUNT", DBUtil.getCVTableModel(query).getRowCount());
			
			query.setRange(new Range((pageNo * tableLimit) + 1, tableLimit));

			CVTableModel model = DBUtil.getCVTableModel(query);
			int rowcount = model.getRowCount();

			JSONArray mailboxes = new JSONArray();

			for (int i = 0; i < rowcount; i++) {
				JSONObject mailboxInfo = new JSONObject();
				// Values are read by select-column position: 0 BACKUP_ID (unused), 1 MAILBOX_ID, 2
				// DISPLAY_NAME, 3 PRIMARY_SMTP_ADDRESS reported as UPN, 4 IS_DELETED, 5
				// MAILBOX_TYPE, 6 GUID with null turned into an empty string, 7 ITEMS_COUNT, 8
				// BACKUP_SIZE; adding or reordering select columns shifts them all.
				String guid = (model.getValueAt(i, 6) == null) ? "" : model.getValueAt(i, 6).toString();
				mailboxInfo.put("MAILBOX_ID", (Long) model.getValueAt(i, 1));
				mailboxInfo.put("DISPLAY_NAME", model.getValueAt(i, 2).toString());
				mailboxInfo.put("UPN", model.getValueAt(i, 3).toString());
				mailboxInfo.put("IS_DELETED", Boolean.parseBoolean(model.getValueAt(i, 4).toString()));
				mailboxInfo.put("MAILBOX_TYPE", Integer.parseInt(model.getValueAt(i, 5).toString()));
				mailboxInfo.put("GUID", guid);
				mailboxInfo.put("ITEMS_COUNT", model.getValueAt(i, 7));
				mailboxInfo.put("BACKUP_SIZE", model.getValueAt(i, 8));
				// RECIPIENT_TYPE is derived from the already parsed integer MAILBOX_TYPE.
				mailboxInfo.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int)mailboxInfo.get("MAILBOX_TYPE")));
				mailboxes.put(mailboxInfo);
			}

			configuredMbxs.put("MAILBOXES", mailboxes);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting Configured Mailboxes for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
		}
		return configuredMbxs;
	}

	public static JSONObject getMailboxesInfo(ArrayList<Long> mailboxIds) {
		JSONObject mailboxesInfo = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));

			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));

			// Only live mailboxes among the given ids are returned, keyed by MAILBOX_ID as a
			// string, so deleted or unknown ids are simply absent; IS_DELETED here is a string,
			// unlike the boolean in getConfiguredMailboxes.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds.toArray(new Long[0]), QueryConstants.IN);
			query.setCriteria(criteria);

			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), true));
			query.setRange(new Range(1, -1));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();

			for (int i = 0; i < rowcount; i++) {
				JSONObject mailboxInfo = new JSONObject();
				mailboxInfo.put("MAILBOX_ID", (Long) model.getValueAt(i, 0));
				mailboxInfo.put("DISPLAY_NAME", model.getValueAt(i, 1).toString());
				mailboxInfo.put("UPN", model.getValueAt(i, 2).toString());
				mailboxInfo.put("IS_DELETED", model.getValueAt(i, 3).toString());
				mailboxInfo.put("MAILBOX_TYPE", Integer.parseInt(model.getValueAt(i, 4).toString()));

				mailboxesInfo.put(model.getValueAt(i, 0).toString(), mailboxInfo);

			}

		} catch (Exception ex) {
			// Errors are logged without a stack trace, and whatever entries were filled so far are
			// returned.
			LogWriter.office365.severe("Exception in getting Configured Mailboxes info");
		}
		return mailboxesInfo;
	}

	public static void updateAllBackupOperationStatus(long backupId, int status) {
		try {
			// Sets BACKUP_STATUS on every operation row of the backup in one update; failures are
			// logged at info level only.
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupOperation");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("BACKUP_STATUS", status);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}

	}

	public static void updateAllRestoreOperationStatus(Long backupId, int status) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365RestoreOperation");
			updateQuery.setUpdateColumn("STATUS", status);

			// Restore operations are reached through their backup operation by BACKUP_IDENTIFIER
			// and then the schedule by BACKUP_ID, so every restore of any run of this backup
			// receives the status.
			Join join = new Join("RMPO365RestoreOperation", "RMPO365BackupOperation", new String[] { "BACKUP_IDENTIFIER" }, new String[] { "BACKUP_IDENTIFIER" }, Join.INNER_JOIN);
			Join join1 = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.INNER_JOIN);

			updateQuery.addJoin(join);
			updateQuery.addJoin(join1);

			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);

			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}

	}

	public static JSONArray processUploadedCSV(File file, Long o365AccountId) throws Exception {

		JSONArray result = new JSONArray();
		JSONArray fileEntries = new JSONArray();
		// index stays 0 when the header has no PrimarySMTPAddress column, so the first field is
		// tested and the file is rejected unless it matches.
		int index = 0;
		String line;
		try (BufferedReader rd = new BufferedReader(new FileReader(file));) {
			// The first line is the header; locate the PrimarySMTPAddress column
			line = rd.readLine();
			if (line != null) {
				String[] values = line.split(",");

				for (int i = 0; i < values.length; i++) {
					// The match is case-insensitive and the first matching column wins; its
					// trimmed header text becomes entry 0 of fileEntries.
					if (values[i].equalsIgnoreCase("PrimarySMTPAddress")) {
						index = i;
						break;
					}
				}
				fileEntries.put(values[index].trim());
			}

			// A header without the column yields the single marker INVALID_CSV_FILE in place of
			// mailbox rows.
			if (!fileEntries.getString(0).equalsIgnoreCase("PrimarySMTPAddress")) {
				result.put("INVALID_CSV_FILE");
				return result;
			}

			// Blank lines are skipped; every other line needs at least index + 1 comma-separated
			// fields, or the array access throws out of the method.
			while ((line = rd.readLine()) != null) {
				if (!line.isEmpty()) {
					String[] values = line.split(",");
					fileEntries.put(values[index].trim());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Entry 0 is the header text and is dropped before the lookup.
		fileEntries.remove(0);
		if (!fileEntries.isEmpty()) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			// Addresses are matched with IN, limited to the account's live mailboxes whose type is
			// not in O365Constants.UNSHOWABLE_MAILBOX_TYPES; addresses with no match are simply
			// absent from the result.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), JSONArrayUtil.toStringArray(fileEntries), QueryConstants.IN);
			Criteria o365AccountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL);
			Criteria unshowableMbxsCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN);
			selectQuery.setCriteria(criteria.and(o365AccountIdCriteria).and(isDeletedCriteria).and(unshowableMbxsCrit));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			Iterator rows = dataObject.getRows("RMPO365Mailboxes");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Each match is added as the row's JSON form, so an address listed twice in the
				// file still yields one entry per matching row.
				result.put(row.getAsJSON());
			}
		}
		LogWriter.office365.info("Mailboxes processed from CSV: " + result.length());
		return result;
	}
}
