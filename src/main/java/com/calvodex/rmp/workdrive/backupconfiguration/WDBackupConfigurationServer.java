/*
 * Manages WorkDrive backup schedules: it creates, updates, enables or disables, deletes and lists
 * them, lists the users configured for a schedule, and builds folder nodes for a tree picker. A
 * new schedule is created in this order: a scheduler entry, then index routing on the repository's
 * node, then a successful enumeration, and only then the schedule row and its user objects. A
 * failure after the scheduler entry exists rolls the schedule back. Updates run between
 * WDOperationsManager.lockBackup and releaseBackup. The folder choice is stored as a bit mask of
 * TEAM_FOLDER and MY_FOLDER. Most methods that return a WDResponse log exceptions instead of
 * throwing them and leave the response unsuccessful.
 */
package com.calvodex.rmp.workdrive.backupconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.account.WDAccountManager;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.accountconfiguration.WDAccountConfigurationServer;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDBackupScheduler;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDBackupConfigurationServer {	 
	
	/**
	 * Hands the backup straight to WDBackupUtil; unlike most methods here, any exception reaches
	 * the caller.
	 */
	public static void backupNow(long backupId, String initiator, String sessionId) throws Exception {
		WDBackupUtil.initiateBackup(backupId, initiator, sessionId);
	}
	
	/**
	 * Bit flags kept in the FOLDERS_CONFIGURED column; ALL_FOLDER is TEAM_FOLDER | MY_FOLDER (1 |
	 * 2 = 3), and NO_FOLDER is the empty mask.
	 */
	public static final int TEAM_FOLDER = 1;
	public static final int MY_FOLDER = 2;
	public static final int ALL_FOLDER = 3;
	public static final int NO_FOLDER = 0;
	
	/**
	 * Builds the mask from two optional boolean params, where a missing key counts as false. For
	 * example, TEAM_FOLDER true and MY_FOLDER true give 0 | 1 | 2 = 3. Any exception yields
	 * NO_FOLDER.
	 */
	private static int getFoldersConfigured(JSONObject params) {
		try {
			int foldersConfigured = 0;
			if (params.optBoolean("TEAM_FOLDER", false)) {
				foldersConfigured = foldersConfigured | TEAM_FOLDER;
			}
			if (params.optBoolean("MY_FOLDER", false)) {
				foldersConfigured = foldersConfigured | MY_FOLDER;
			}
			return foldersConfigured;
		}
		catch(Exception e) {
			return NO_FOLDER;
		}
	}
	
	/**
	 * Turns a stored mask into FolderTypes ordinals. For a mask of 2, 2 & 1 = 0 skips team folders
	 * and 2 & 2 = 2 adds the privatespace ordinal. Bits other than 1 and 2 are ignored, and 0
	 * gives an empty set.
	 */
	public static HashSet<Integer> getFoldersConfigured(int foldersConfigured) {
		HashSet<Integer> returnValue = new HashSet<Integer>();
		if ((foldersConfigured & TEAM_FOLDER) > 0) {
			returnValue.add(WDConstants.FolderTypes.teamfolders.ordinal());
		}
		if ((foldersConfigured & MY_FOLDER) > 0) {
			returnValue.add(WDConstants.FolderTypes.privatespace.ordinal());
		}
		return returnValue;
	}
	
	/**
	 * Required params are ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FREQUENCY, REPOSITORY_ID,
	 * RETENTION_TYPE and USERS. SESSION_ID is read only when an enumeration has to be run.
	 * RETENTION_COUNT defaults to 0, and SECRET_KEY and INVERT_USERS_SELECTION are optional.
	 */
	public static WDResponse createBackupSchedule(JSONObject params) {
		WDResponse response = new WDResponse();
		// Declared outside the try so that the finally block can roll back with the ids created
		// inside it.
		Long scheduleId = null;
		Long backupId = null;
		try {
			int foldersConfigured = getFoldersConfigured(params);
			WDUtil.getLogger().logAPICall(
					String.valueOf(params.getLong("ACCOUNT_ID")), params.getString("BACKUP_SCHEDULE_NAME"),
					String.valueOf(params.optLong("BACKUP_ID", -1L)), 
					String.valueOf(foldersConfigured));
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPWDBackupSchedules");
			// Fills the row's generated values, so BACKUP_ID is known before the row is stored and
			// can key the scheduler entry, the index patterns and the routing template.
			DataAccess.generateValues(row);
			long accountId = params.getLong("ACCOUNT_ID");
			backupId = (Long) row.get("BACKUP_ID"); 
			scheduleId = WDBackupScheduler.createSchedule(backupId, params.getJSONObject("FREQUENCY"));
			// A null schedule id stops the creation here and leaves the response unsuccessful; the
			// finally block then skips rollback because there is nothing to undo.
			if (scheduleId != null) {
				row.set("SCHEDULE_ID", scheduleId);
				row.set("ACCOUNT_ID", accountId);
				row.set("BACKUP_SCHEDULE_NAME", params.getString("BACKUP_SCHEDULE_NAME"));
				row.set("FOLDERS_CONFIGURED", foldersConfigured);
				row.set("REPOSITORY_ID", params.getLong("REPOSITORY_ID"));
				row.set("RETENTION_COUNT", params.optInt("RETENTION_COUNT", 0));
				row.set("RETENTION_TYPE", params.getInt("RETENTION_TYPE"));
				row.set("SECRET_KEY", params.optString("SECRET_KEY", null));
				// Pins this backup's backup and restore index patterns to the repository's node
				// through a routing template named per backup; for example, backupId 42 gives
				// routing_allocation_workdrive_backup_42.
				String nodeName = RepositoryUtil.getMetaRepositoryDetails(params.getLong("REPOSITORY_ID")).getString("NODE_NAME");
				String templateName = "routing_allocation_workdrive_backup_"+backupId;
				JSONArray indexes = new JSONArray().put(WDUtil.getBackupIndexNamePattern(backupId, 6)).put(WDUtil.getRestoreIndexNamePattern(backupId, 6));
				JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
				// Only a status of "Success", compared without case, lets the creation go on; any
				// other status reports that Elasticsearch is not running.
				if (status.getString("Status").equalsIgnoreCase("Success")) {
					// An enumeration runs only when the account's last one did not succeed.
					boolean enumerationSuccessFul = WDAccountUtil.isLastEnumerationSuccessful(accountId);
					if (!enumerationSuccessFul) {
						enumerationSuccessFul = WDAccountManager.getAccount(accountId).enumerate(params.getString("SESSION_ID"), true);
					}
					// When enumeration still fails, the row is not added and the response stays
					// unsuccessful; the finally block below removes the scheduler entry, while the
					// routing template created above remains.
					if (enumerationSuccessFul) {
						// The row is stored before the backup objects are written, so an exception
						// in updateBackupObjects still reaches the finally block. There the
						// rollback deletes the stored row as well.
						dataObject.addRow(row);
						CommonUtil.getPersistence().add(dataObject);
						// add the users if the enumeration is successful
						ArrayList<Long> users = JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
						WDBackupUtil.updateBackupObjects(accountId, backupId, users, params.optBoolean("INVERT_USERS_SELECTION"));
						response.put("BACKUP_ID", backupId);
						response.success("rmp.gsuite.backup.backup_schedule_configured_successfully");
					}
				}
				else {
					response.failed("rmp.admin.repo.elasticsearch_not_running");
				}
			}		
		}
		catch(Exception ex) {
			// Only logged; the response is never marked successful, which triggers the rollback in
			// finally.
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		finally {
			// Any failure after the scheduler entry was created rolls it back, together with the
			// schedule row if that was already stored.
			if (!response.isSuccessful() && scheduleId != null) {
				try {
					// The rollback first tries the full schedule delete. Only if that reports
					// failure is the scheduler entry removed directly. Exceptions during rollback
					// are dropped, so the original outcome is still returned.
					if (!WDBackupUtil.deleteBackupSchedule(backupId, false, true, true).isSuccessful()) {
						WDBackupScheduler.deleteSchedule(scheduleId);
					}
				} catch(Exception e) {}
			}
		}
		return response;
	}
	
	
	/**
	 * Updates an existing schedule in place. The row's ACCOUNT_ID is kept, and the name, folders,
	 * repository, retention, frequency, users and optionally the secret key are replaced from
	 * params.
	 */
	public static WDResponse updateBackupSchedule(JSONObject params) {
		WDResponse response = new WDResponse();
		long backupId = params.getLong("BACKUP_ID");
		try {
			// A backup locked by another operation is refused at once, before anything is read or
			// changed.
			if (WDOperationsManager.isBackupLocked(backupId)) {
				response.failed("rmp.gsuite.configuration.backup_locked");
				return response;
			}
			int foldersConfigured = getFoldersConfigured(params);
			WDUtil.getLogger()
					.logAPICall(
							String.valueOf(params.getLong("ACCOUNT_ID")),
							params.getString("BACKUP_SCHEDULE_NAME"),
							"Backup_" + backupId,
							String.valueOf(foldersConfigured));
			// The lock is taken after the check and logging; the finally block releases it.
			WDOperationsManager.lockBackup(backupId);
		
			DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			long accountId = (long) row.get("ACCOUNT_ID");
			
			long oldRepositoryId = (long) row.get("REPOSITORY_ID");
			String secretKey = null;
			long changeRepositoryId = params.getLong("REPOSITORY_ID");
			// A repository change is handled first. Its response replaces the method's response
			// and is audited, and on failure the method returns before the scheduler or the row is
			// touched.
			if (oldRepositoryId != changeRepositoryId) {
				response = WDBackupUtil.updateRepository(backupId, oldRepositoryId, changeRepositoryId);
				WDUtil.fillAuditDetails(params.optString("BACKUP_SCHEDULE_NAME","")+ " (" + WDAccountUtil.getAccountNameForUI(accountId)+")", 120, response);
				if (!response.isSuccessful()) return response;
			}
				// The scheduler calendar and task input are changed here, before the row update
				// that ends the method.
				WDBackupScheduler.updateCalendarTable((long) row.get("SCHEDULE_ID"), params.getJSONObject("FREQUENCY"));
				WDBackupScheduler.updateTaskInputTable((long) row.get("SCHEDULE_ID"));
				row.set("REPOSITORY_ID", changeRepositoryId);
				row.set("BACKUP_SCHEDULE_NAME", params.getString("BACKUP_SCHEDULE_NAME"));
				row.set("FOLDERS_CONFIGURED", foldersConfigured);
				// The retention comparison computes both cutoffs from the same instant. It is
				// false when the old cutoff is null, true when only the new one is null, and
				// otherwise true when the old cutoff is after the new one.
				int prevRetentionCount = (int) row.get("RETENTION_COUNT");
				// optInt gives 0 when RETENTION_COUNT is missing, which is the same default that
				// creation uses.
				int newRetentionCount = params.optInt("RETENTION_COUNT");
				int prevRetentionType = (int) row.get("RETENTION_TYPE");
				int newRetentionType = params.getInt("RETENTION_TYPE");
				Date now = new Date();
				Calendar prevTimeToStart = WDBackupCollector.getTimeToStartFromRetentionDetails(now, prevRetentionType, prevRetentionCount);
				Calendar newTimeToStart = WDBackupCollector.getTimeToStartFromRetentionDetails(now, newRetentionType, newRetentionCount);
				boolean retentionPeriodIncreased = false;
				if (prevTimeToStart == null) {
					retentionPeriodIncreased = false;
				}
				else {
					retentionPeriodIncreased = (newTimeToStart == null ? true : prevTimeToStart.after(newTimeToStart));
				}
				row.set("RETENTION_COUNT", newRetentionCount);
				row.set("RETENTION_TYPE", newRetentionType);
				// The key is replaced when SECRET_KEY_CHANGED is true, or when no key is stored
				// and params has one. With the flag true and no SECRET_KEY param, optString yields
				// null and clears the stored key.
				if (params.optBoolean("SECRET_KEY_CHANGED") || ((row.get("SECRET_KEY") == null) && params.has("SECRET_KEY"))) {
					secretKey = params.optString("SECRET_KEY", null);
					row.set("SECRET_KEY", secretKey);
				}
				// The user selection is written before the schedule row is persisted below.
				ArrayList<Long> users = JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
				WDBackupUtil.updateBackupObjects(accountId, backupId, users, params.optBoolean("INVERT_USERS_SELECTION"));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				response.put("BACKUP_ID", backupId);
				response.success("rmp.gsuite.backup.backup_schedule_updated_successfully");
			}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// Runs on every exit from the try and always releases the backup lock, whatever the
			// outcome.
			WDOperationsManager.releaseBackup(backupId);
			WDUtil.getLogger()
					.logInfo(
							"Status: "
									+ (response.isSuccessful() ? "Success"
											: "Failed "
													+ response.getStatusMessage()));
		}
		return response;
	}

	/**
	 * Only requests the stop and always returns a success response with the stopping message; it
	 * does not report whether the backup actually stopped.
	 */
	public static WDResponse stopBackup(long backupId) {
		WDOperationsManager.stopBackup(backupId, false);
		return new WDResponse().success("rmp.common.stopping_backup");
	}
	
	
	/**
	 * Passes scheduler status 3 to enable and 4 to disable. Enabling is refused while the folder
	 * mask is 0; that early return keeps its specific message because the final override below is
	 * never reached.
	 */
	public static WDResponse enableDisableSchedule(long backupId, boolean enable) {
		String backupScheduleName = "";
		WDResponse response = new WDResponse();
		try {
			WDUtil.getLogger().logAPICall(String.valueOf(backupId), String.valueOf(enable));
			DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			backupScheduleName = (String) row.get("BACKUP_SCHEDULE_NAME");
			if (((int) row.get("FOLDERS_CONFIGURED") == 0) && enable) {
				response.failed("rmp.workdrive.backup.enable.no_services_configured", backupScheduleName);
				return response;
			}
			// When setStatus returns false, the response stays unsuccessful and is given the
			// generic failure message after logging.
			if (WDBackupScheduler.setStatus((long) row.get("SCHEDULE_ID"), (enable ? 3 : 4))) {
				response.success((enable ? "rmp.o365.backup.enable_success" : "rmp.o365.backup.disable_success"), backupScheduleName);
			}
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			WDUtil.getLogger().logInfo(backupScheduleName + "(Backup_" + backupId + ") Status: "
					+ (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
		}
		// Any failure that did not return early ends here. The finally log has already recorded
		// the original message, and the caller receives the generic enable or disable failure
		// naming the schedule.
		if (!response.isSuccessful()) {
			response.failed((enable ? "rmp.o365.backup.enable_failed" : "rmp.o365.backup.disable_failed"), backupScheduleName);
		}
		return response;
	}
	
	/**
	 * With no includeColumns, every column is selected. Otherwise BACKUP_ID is always selected and
	 * a repeated BACKUP_ID in the list is skipped. Rows come in descending BACKUP_ID order, and
	 * deleted schedules are left out unless includeDeleted is true.
	 */
	public static WDResponse getAllBackupSchedules(long accountId, boolean includeDeleted, String... includeColumns) {
		WDResponse response = new WDResponse();
		try {
			response.put("SCHEDULES", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
			if (includeColumns.length > 0) {
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
				for (String column : includeColumns) {
					if (!column.equals("BACKUP_ID")) {
						selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", column));
					}
				}
			}
			else {
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "*"));
			}
			selectQuery.addSortColumn(new SortColumn("RMPWDBackupSchedules", "BACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (!includeDeleted) {
				criteria = criteria.and(Column.getColumn("RMPWDBackupSchedules", "IS_DELETED"), false, QueryConstants.EQUAL);
			}
			selectQuery.setCriteria(criteria);	
			selectQuery.setRange(DBUtil.FULL_RANGE);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// No matching rows still counts as success, with an empty SCHEDULES array.
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupSchedules");
				while(rows.hasNext()) {
					response.getJSONArray("SCHEDULES").put(DBUtil.getAsJSON(rows.next()));
				} 
			}
			response.success();
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	public static WDResponse getBackupScheduleDetails(long backupId) {
		WDResponse response = new WDResponse();
		try {
			DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			response.put("BACKUP_ID", row.get("BACKUP_ID"));
			// ENABLED compares the scheduler status with 3, the same value that
			// enableDisableSchedule writes when enabling.
			response.put("ENABLED", (WDBackupScheduler.getEnableDisableScheduleStatus((long) row.get("SCHEDULE_ID")) == 3));
			response.put("BACKUP_SCHEDULE_NAME",  row.get("BACKUP_SCHEDULE_NAME"));
			response.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
			response.put("FOLDERS_CONFIGURED", getFoldersConfiguredForUI((int) row.get("FOLDERS_CONFIGURED")));
			response.put("BACKUP_FREQUENCY", WDBackupScheduler.getScheduleFrequency((long) row.get("SCHEDULE_ID")));
			response.put("RETENTION_COUNT", row.get("RETENTION_COUNT"));
			response.put("RETENTION_TYPE", row.get("RETENTION_TYPE"));
			// Only whether a key is stored is reported; the key itself is not put in the response.
			response.put("ENCRYPTION_ENABLED", (row.get("SECRET_KEY") != null));
			response.put("CONFIGURED_USERS_COUNT", WDBackupUtil.getConfiguredUsersCount(backupId));
			response.success(1);
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	
	/**
	 * Calls the shared delete with flags true, deleteBackup and false, unlike the rollback in
	 * createBackupSchedule, which passes false, true and true.
	 */
	public static WDResponse deleteBackupSchedule(long backupId, boolean deleteBackup) {
		WDResponse response = new WDResponse();	
		try {
			WDUtil.getLogger().logAPICall(String.valueOf(backupId));
			response = WDBackupUtil.deleteBackupSchedule(backupId, true, deleteBackup, false);
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			WDUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" :  ("Failed " +  response.getStatusMessage() )));
		}
		return response;
	}
	
	/**
	 * Lists schedules for the UI with paging. COUNT is the total number of matches found by a
	 * full-range query run before paging is applied, not the size of the page.
	 */
	public static WDResponse getBackupSchedules(JSONObject params) {
		WDResponse response = new WDResponse();
		try {
			long accountId = params.getLong("ACCOUNT_ID");
			response.put("SCHEDULES", new JSONArray());
			response.put("HAS_RUNNING_BACKUPS", WDBackupUtil.hasRunningBackups(accountId));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "*"));
			selectQuery.addSortColumn(new SortColumn("RMPWDBackupSchedules", "BACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			// Deleted schedules are excluded only when INCLUDE_DELETED is present and false; when
			// the key is absent, they are included.
			if (params.has("INCLUDE_DELETED")) {
				if (!params.getBoolean("INCLUDE_DELETED")){
					criteria = criteria.and(new Criteria(Column.getColumn("RMPWDBackupSchedules", "IS_DELETED"), false, QueryConstants.EQUAL));
				}
			}
			if (params.has("backupName")) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(params.getString("backupName")), QueryConstants.CONTAINS, false));
			}
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.setCriteria(criteria);
			CVTableModel model = DBUtil.getCVTableModel(selectQuery);
			int rowCount = model.getRowCount();
			if (params.has("pageNo")&&params.has("tableLimit"))
			{
				// pageNo starts at zero and the range start at one. For example, pageNo 2 with
				// tableLimit 10 gives a start of 2 * 10 + 1 = 21 and 10 rows.
				int pageStart = (params.getInt("pageNo") * params .getInt("tableLimit")) + 1;
				int noOfObjects = params.getInt("tableLimit");
				selectQuery.setRange(new Range(pageStart, noOfObjects));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupSchedules");
				while(rows.hasNext()) {
					JSONObject scheduleDetails = new JSONObject();
					Row row = rows.next();
					scheduleDetails.put("BACKUP_ID", row.get("BACKUP_ID"));
					scheduleDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
					scheduleDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
					scheduleDetails.put("CONFIGURED_USERS_COUNT", WDBackupUtil.getConfiguredUsersCount((Long) row.get("BACKUP_ID")));
					scheduleDetails.put("FOLDERS_CONFIGURED", getFoldersConfiguredForUI((int) row.get("FOLDERS_CONFIGURED")));
					scheduleDetails.put("BACKUP_FREQUENCY", WDBackupScheduler.getScheduleFrequency((long) row.get("SCHEDULE_ID")));
					scheduleDetails.put("IS_ENABLED", (WDBackupScheduler.getEnableDisableScheduleStatus((long) row.get("SCHEDULE_ID")) == 3));
					// Only a schedule that has a latest backup gets the status, time and count
					// keys; for the others those keys are absent.
					Long latestBackupIdentifier = (Long) row.get("LATEST_BACKUP_IDENTIFIER");
					if (latestBackupIdentifier != null) {
						DataObject dataObject1 = WDBackupUtil.getBackupOperationDataObject(latestBackupIdentifier);
						Row row1 = dataObject1.getFirstRow("RMPWDBackupOperations");
						
						scheduleDetails.put("BACKUP_IDENTIFIER", row.get("LATEST_BACKUP_IDENTIFIER"));
						scheduleDetails.put("BACKUP_TIME", row1.get("BACKUP_TIME"));
						scheduleDetails.put("BACKUP_TIME_FORMATTED", DateTimeUtil.formatDate((long) row1.get("BACKUP_TIME")));
						
						scheduleDetails.put("BACKUP_STATUS", row1.get("BACKUP_STATUS"));
						scheduleDetails.put("SUCCESS_COUNT", row1.get("SUCCESS_COUNT"));
						scheduleDetails.put("WARNING_COUNT", row1.get("WARNING_COUNT"));
						scheduleDetails.put("FAILURE_COUNT", row1.get("FAILURE_COUNT"));
					
					}
					response.getJSONArray("SCHEDULES").put(scheduleDetails);
				} 
			}
			response.put("COUNT", rowCount);
			response.success();
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
		
	/**
	 * Turns the mask into the two booleans the UI reads. An exception leaves whatever keys were
	 * already put.
	 */
	private static JSONObject getFoldersConfiguredForUI(int foldersConfiguredInt) {
		JSONObject returnValue  = new JSONObject();
		try {
			HashSet<Integer> foldersConfigured = getFoldersConfigured(foldersConfiguredInt);
			returnValue.put("TEAM_FOLDER", foldersConfigured.contains(WDConstants.FolderTypes.teamfolders.ordinal()));
			returnValue.put("MY_FOLDER", foldersConfigured.contains(WDConstants.FolderTypes.privatespace.ordinal()));
		}
		catch(Exception e) {
		}
		return returnValue;
	}
	
	/**
	 * Lists the users selected for one backup. Objects are left-joined to users on USER_ID =
	 * UNIQUE_ID, with an optional name filter and a role filter that is skipped for -1. Paging and
	 * COUNT work as in getBackupSchedules.
	 */
	public static WDResponse getConfiguredUsers(JSONObject params) {
		WDResponse response = new WDResponse();
		try {
			long backupId = params.getLong("BACKUP_ID");
			response.put("CONFIGURED_USERS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupObjects"));
			Join join = new Join("RMPWDBackupObjects","RMPWDUsers",new String[]{"USER_ID"},new String[]{"UNIQUE_ID"},Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "WD_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "USER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "USER_ZUID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "ROLE"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "STATUS"));
			selectQuery.addSortColumn(new SortColumn("RMPWDUsers", "USER_NAME", true));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			if(params.has("userName"))
			{
				criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "USER_NAME"), QueryUtil.mickeyCriteriaEscape(params.getString("userName")), QueryConstants.CONTAINS,false));
			}
			if(params.has("role") && params.getInt("role")!=-1){
				criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "ROLE"), params.getInt("role"),QueryConstants.EQUAL));
			}
            selectQuery.setCriteria(criteria);
			selectQuery.setRange(DBUtil.FULL_RANGE);
			CVTableModel model = DBUtil.getCVTableModel(selectQuery);
			int rowCount = model.getRowCount();
			if (params.has("pageNo")&&params.has("tableLimit"))
			{
				int pageStart = (params.getInt("pageNo") * params .getInt("tableLimit")) + 1;
				int noOfObjects = params.getInt("tableLimit");
				selectQuery.setRange(new Range(pageStart, noOfObjects));
			}
			DataObject usersDobj = CommonUtil.getPersistence().get(selectQuery);
			
			// Rows are read from the user table side of the join, so each entry carries user
			// fields only.
			Iterator usersIterator = usersDobj.getRows("RMPWDUsers");
			while(usersIterator.hasNext())
			{
				Row row = (Row)usersIterator.next();
				response.getJSONArray("CONFIGURED_USERS").put(new JSONObject().put("UNIQUE_ID",(long) row.get("UNIQUE_ID"))
																				.put("USER_NAME",row.get("USER_NAME").toString())
																				.put("USER_ZUID",row.get("USER_ZUID"))
																				.put("ROLE",(int) row.get("ROLE"))
																				.put("IS_DELETED",row.get("STATUS").equals(3)));
			} 
			response.put("COUNT", rowCount);
			response.success();
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Returns the stored key as a string, or null when no row exists, no key is set, or the lookup
	 * throws.
	 */
	public static String getSecretKey(Long backupId) {
		String secretKey = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("RMPWDBackupSchedules", criteria);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPWDBackupSchedules");
				secretKey = (row.get("SECRET_KEY") != null) ? row.get("SECRET_KEY").toString() : null;
			}
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return secretKey;
	}
	
	
	/**
	 * Builds one tree node in the jsTree shape. At the top level (folderId "-1"), a uniqueId of
	 * "-1" gets the team folder icon and other ids get the user folder icon. Deeper nodes get the
	 * plain folder icon. Only the display text is HTML-encoded; the title attributes and
	 * folderName hold the raw name.
	 */
	private static JSONObject getFolderObject(String folderId, String uniqueId, String childFolderId, String folderName, long userUniqueId, int childCount, boolean isSearch) {
		JSONObject node = new JSONObject();
		try {
			JSONObject aAttr = new JSONObject();
			JSONObject liAttr = new JSONObject();
			JSONObject state = new JSONObject();
			
			aAttr.put("title", folderName);
			liAttr.put("first_load", true);
			liAttr.put("title", folderName);
			
			// Search hits are opened and highlighted with jsTree's search classes.
			if (isSearch) {
				state.put("opened", true);
				aAttr.put("class", "hovertip jstree-search-hit jstree-highlighter");
			}
			else {
				state.put("opened", false);
				aAttr.put("class", "hovertip");
			}
			
			node.put("aAttr", aAttr);
			node.put("liAttr", liAttr);
			node.put("state", state);
			
			//Since drive folders contains sub folders. We can safely add children to be always true
			node.put("children", true);
			if(folderId.equals("-1")) {
				node.put("icon",(uniqueId.equals("-1")?"tree-icn-wd-team-folder":"tree-icn-wd-user-folder"));
			}
			else {
				node.put("icon", "tree-icn-wd-folder");
			}
			node.put("folderId", childFolderId);
			node.put("folderName",folderName);
			node.put("id", uniqueId);
			node.put("userUniqueId", userUniqueId);
			node.put("text", IAMEncoder.encodeHTML(folderName));
			
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return node;
	}
	
	/**
	 * Fills the picker in two passes, and a search runs both. The root pass, used for folderId
	 * "-1" or a search, adds a team folder node and one node per active user. The child pass, used
	 * for any other folderId or a search, adds folders from the latest backup. The caller's params
	 * object is modified in place.
	 */
	public static WDResponse getFoldersForTreeView(JSONObject params) throws Exception {
		WDResponse response = new WDResponse();
		JSONArray folders = new JSONArray();
		try {
			Long accountId = params.getLong("ACCOUNT_ID");
			String folderId = params.getString("folderId");
			boolean isSearch = params.optBoolean("isSearch", false);
			String searchQuery = QueryUtil.mickeyCriteriaEscape(params.optString("query", ""));

			if (folderId.equals("-1") || isSearch) {
				WDResponse result = WDAccountConfigurationServer.getConfiguredAccounts(new JSONObject().put("ACCOUNT_ID", accountId));
				if (result.isSuccessful()) {
					JSONArray accounts = result.getJSONArray("ACCOUNTS");
					if (accounts.length() > 0) {
						JSONObject account = accounts.getJSONObject(0);
						// The team folder node uses -1 as both id and user id, which
						// getFolderObject uses to choose the team icon.
						long uniqueId  = -1L;
						String childFolderId = account.get("TEAM_ID").toString();
						String folderName = ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.team_folders");
						// In a search, the team folder node is left out, and user nodes are
						// filtered by the escaped query on the user name.
						if (!isSearch) {
							folders.put(getFolderObject(folderId, String.valueOf(uniqueId), childFolderId, folderName, uniqueId, 0, isSearch));
						}
					}
				}
				JSONObject userParams = new JSONObject().put("ACCOUNT_ID", accountId).put("DELETED_USERS", false);
				if (isSearch) {
					userParams.put("userName", searchQuery);
				}
				result = WDAccountConfigurationServer.getUsers(userParams);
				if (result.isSuccessful()) {
					JSONArray users = result.getJSONArray("USERS");
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						long uniqueId = (long) user.get("UNIQUE_ID");
						String childFolderId = user.get("MY_FOLDER_ID").toString();
						String folderName = user.get("USER_NAME").toString();
						folders.put(getFolderObject(folderId, String.valueOf(uniqueId), childFolderId, folderName, uniqueId, 0, isSearch));
					}
				}
			}
			if (!folderId.equals("-1") || isSearch) {
				params.put("itemType", "folderDetails");
				params.put("backupId", params.get("BACKUP_ID"));
				// Folders are read from the latest backup of BACKUP_ID, so a folder that has not
				// been backed up yet does not appear.
				params.put("backupIdentifier", WDBackupUtil.getLatestBackupIdentifier(params.getLong("BACKUP_ID")));
				ArrayList<String> includeFields = new ArrayList<String>(Arrays.asList("resource_id", "resource_name", "folder_count" ));
				params.put("includeFields", (Object) includeFields);
				if (isSearch) {
					JSONObject uiFilter = new JSONObject();
					uiFilter.put("operator", JSONObject.NULL);
					uiFilter.put("selectedField", "resource_name");
					uiFilter.put("selectionType", "contains");
					uiFilter.put("value", searchQuery);
					params.put("uiFilter", new JSONArray().put(new JSONArray().put(uiFilter)));
					// A search sets userUniqueId to "0" and matches folder names across the
					// backup. A non-search call must already supply userUniqueId, because the loop
					// below reads it with getLong.
					params.put("userUniqueId", "0");
				}
				else {
					params.put("FOLDER_ID", folderId);
				}
				WDResponse folderInfo = WDResourceExplorerServer.getItemsForUI(params);
				// Only the items of the first entry in the users array are turned into nodes.
				JSONArray folderItems = (JSONArray) folderInfo.getJSONArray("users").getJSONObject(0).get("items");
				for (int i = 0; i < folderItems.length(); i++) {
					JSONObject folderDetails = folderItems.getJSONObject(i);
					String childFolderId = folderDetails.getString("resource_id");
					String folderName = folderDetails.getString("resource_name");
					int childCount = 0;
					if (folderDetails.has("folder_count")) {
						childCount = folderDetails.getInt("folder_count");
					}
					folders.put(getFolderObject(folderId, childFolderId, childFolderId, folderName, params.getLong("userUniqueId"), childCount, isSearch));
				}
			}
			response.put("FOLDERS", folders);
			response.success();
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	
	/**
	 * Counts operation rows with BACKUP_STATUS -1 by walking them one by one. Five or more make
	 * the queue full; for example, 4 rows give false and 5 give true. An exception gives false.
	 */
	public static boolean isRunningQueueFull(){
		boolean result = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), -1, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupOperations");
				int count = 0;
				while(rows.hasNext()) {
					count++;
					rows.next();
				}
				if(count>4){
					result=true;
				}
			}
		}
		catch(Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return result;
	}
}
