/*
 * Stores and reports WorkDrive backup state through the persistence layer: schedules, per-run
 * operations, steps, configured users, backed-up objects and folder change tokens.
 * addNewBackupOperation creates a run's operation row and tracker record and returns its
 * identifier. Steps and backed-up objects are then recorded against that identifier.
 * updateRunningBackupOperation and finishBackupOperation later rewrite the same row's totals and
 * status, and they update the audit entry and tracker record with them. Read methods build paged
 * JSON responses for the UI, while the delete, repository-change and interrupted-run methods clean
 * up rows, search indices and stored data. Most methods catch and log exceptions and return null,
 * zero, empty or an unsuccessful response instead of throwing.
 */
package com.calvodex.rmp.workdrive.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.tuple.Tuple;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backupconfiguration.WDBackupConfigurationServer;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
import com.calvodex.rmp.workdrive.search.WDCountUpdateObject;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDOperationInfo;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDBackupUtil {
	/**
	 * Wraps the schedule id, initiator and session id in a WDBackupCollector and hands it to the
	 * common thread pool. addNewBackupOperation later writes an audit entry only when the
	 * collector's session id is non-null.
	 */
	public static void initiateBackup(long backupId, String initiator, String sessionId) throws Exception {
		WDUtil.getCommonThreadPool().runTask(new WDBackupCollector(backupId, initiator, sessionId));
	}

	/**
	 * Flattens the schedule row into a map, adding the configured user ids, the enabled flag and
	 * the account display name. When no schedule exists, getBackupScheduleObject returns null and
	 * the first row access throws. The exception is logged and the empty map is returned, so
	 * callers must not expect every key to be present.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId) {
		HashMap<String, Object> backupDetails = new HashMap<>();
		try {
			DataObject dataObject = getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			backupDetails.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
			backupDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			backupDetails.put("FOLDERS_CONFIGURED", row.get("FOLDERS_CONFIGURED"));
			backupDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
			backupDetails.put("RETENTION_COUNT", row.get("RETENTION_COUNT"));
			backupDetails.put("RETENTION_TYPE", row.get("RETENTION_TYPE"));
			backupDetails.put("SECRET_KEY", row.get("SECRET_KEY"));
			backupDetails.put("LATEST_BACKUP_IDENTIFIER", row.get("LATEST_BACKUP_IDENTIFIER"));
			// USERS holds the list from getConfiguredUsers, which is null if that query failed.
			backupDetails.put("USERS", getConfiguredUsers(backupId));
			// schedule status 3 means the schedule is enabled
			backupDetails.put("ENABLED", WDBackupScheduler.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 3);
			backupDetails.put("ACCOUNT_NAME", WDAccountUtil.getAccountNameForUI((Long) row.get("ACCOUNT_ID")));
		}
		catch (Exception ex) {
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		return backupDetails;
	}

	/**
	 * Returns the schedule's LATEST_BACKUP_IDENTIFIER. It returns 0 when the schedule is missing,
	 * the lookup fails or the column is null, because unboxing the null value throws and is caught
	 * here.
	 */
	public static long getLatestBackupIdentifier(long backupId){
		try{
			DataObject dataObject = getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			return (Long)row.get("LATEST_BACKUP_IDENTIFIER");
		}catch(Exception ex){
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		return 0L;
	}

	/**
	 * Returns FOLDERS_CONFIGURED from the schedule row, or 0 when the schedule is missing or the
	 * lookup fails.
	 */
	public static Integer getFoldersConfigured(long backupId){
		try{
			DataObject dataObject = getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
			return (Integer) row.get("FOLDERS_CONFIGURED");
		}catch(Exception ex){
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		return 0;
	}

	public static Tuple<Long, Date> addNewBackupOperation(WDBackupCollector backupCollector) throws Exception {
		Date date = new Date();
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("RMPWDBackupOperations");
		// generateValues fills the generated BACKUP_IDENTIFIER on the row before it is persisted,
		// which is why the identifier can be read before the add call.
		DataAccess.generateValues(row);
		row.set("BACKUP_ID", backupCollector.getBackupId());
		row.set("BACKUP_TIME", date.getTime());
		// The operation starts at -2. The tracker record below gets the same status with a QUEUED
		// message, and updateRunningBackupOperation and finishBackupOperation later overwrite
		// both.
		row.set("BACKUP_STATUS", -2);
		row.set("SECRET_KEY", backupCollector.getSecretKey());
		row.set("INITIATOR", backupCollector.getInitiator());
		dataObject.addRow(row);
	    long backupIdentifier = (Long)row.get("BACKUP_IDENTIFIER");
	    CommonUtil.getPersistence().add(dataObject);
        // An audit entry is written only when a session id was given. Its key is stored on the
        // collector so the later status updates change the same audit entry.
        if(backupCollector.getSessionId() != null) {
	    	backupCollector.setAuditPK(WDUtil.fillAuditDetails(backupCollector.getBackupScheduleName() + " (" + backupCollector.getAccountName() + ")", 119, (int) row.get("BACKUP_STATUS")));
		}
        
        HashMap<String, Object> meTrackerInfo = new HashMap<>();
        meTrackerInfo.put("ACCOUNT_ID", backupCollector.getAccount().getAccountId());
        meTrackerInfo.put("OPERATION_ID", backupIdentifier);
        meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.WORKDRIVE.ordinal());
        meTrackerInfo.put("OPERATION_TYPE", OperationType.Backup.ordinal());
        meTrackerInfo.put("REPOSITORY_ID", backupCollector.getRepositoryId());
        // The tracker START_TIME comes from a fresh clock reading rather than from date, so it can
        // differ slightly from the stored BACKUP_TIME.
        meTrackerInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
        meTrackerInfo.put("STATUS", -2);
        meTrackerInfo.put("STATUS_MESSAGE", "WORKDRIVE " + OperationType.Backup.name() + " QUEUED");
        meTrackerInfo.put("INITIATOR", backupCollector.getInitiator());
		// OBJECTS_ARRAY and OBJECTS_COUNT are parallel arrays. Index 0 is team folders, 1 if team
		// folders are configured and 0 otherwise. Index 1 is my folders, the collector's
		// my-folders count if private space is configured and 0 otherwise. Example: both
		// configured with 12 user folders gives ["TEAM_FOLDERS_COUNT","MY_FOLDERS_COUNT"] and
		// [1,12].
		JSONArray objects = new JSONArray();
		objects.put("TEAM_FOLDERS_COUNT");
		objects.put("MY_FOLDERS_COUNT");
		JSONArray objectsCount = new JSONArray();
		objectsCount.put(backupCollector.getFoldersConfigured().contains(WDConstants.FolderTypes.teamfolders.ordinal()) ? 1 : 0);
		objectsCount.put(backupCollector.getFoldersConfigured().contains(WDConstants.FolderTypes.privatespace.ordinal()) ? backupCollector.getMyFoldersCount() : 0);
        meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
        meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
        meTrackerInfo.put("DURATION", 0);
        MeTrackerUtil.insertOperationInfo(meTrackerInfo);
	    // Returns the identifier together with the same Date used for BACKUP_TIME, so the caller
	    // works with the stored start time.
	    return new Tuple<>(backupIdentifier, date);
	}

	/**
	 * Points the schedule's LATEST_BACKUP_IDENTIFIER at the collector's current run.
	 * hasRunningBackups looks only at this column, so a run becomes visible to it only after this
	 * call. If the schedule row is gone, nothing is written.
	 */
	public static void updateLatestBackupIdentifier(WDBackupCollector backupCollector){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
				row.set("LATEST_BACKUP_IDENTIFIER", backupCollector.getBackupIdentifier());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch (Exception e){
			WDUtil.getLogger().logExceptionStackTrace(backupCollector, e);
		}
	}

	/**
	 * Joins the repository to the schedule and returns the repository's id, name, type and deleted
	 * flag. The result is null unless exactly one row matches, and also null on any query error.
	 * Model column indexes follow the select order, so adding a select column ahead of IS_DELETED
	 * shifts every index after it.
	 */
	public static JSONObject getRepositoryDetails(Long backupId) {
		JSONObject repository = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPWDBackupSchedules", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
			query.setCriteria(new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			query.setRange(DBUtil.FULL_RANGE);
			CVTableModel model = DBUtil.getCVTableModel(query);
			if (model.getRowCount() == 1) {
				repository = new JSONObject();
				repository.put("REPOSITORY_ID", model.getValueAt(0, 0));
				repository.put("REPOSITORY_NAME", model.getValueAt(0, 1));
				repository.put("REPOSITORY_TYPE", model.getValueAt(0, 2));
				repository.put("IS_DELETED", model.getValueAt(0, 3));
			}
		}catch (Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return repository;
	}

	/**
	 * Inserts a step row for the run named by the step's identifier. Null step or message text is
	 * stored as an empty string, which updateStepStatusesForUnmanaging treats as no message.
	 * Returns the generated STEP_ID, or null when the insert fails.
	 */
	public static Long addNewStep(WDStep backupStep) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPWDBackupSteps");
			DataAccess.generateValues(row);
			row.set("BACKUP_IDENTIFIER", backupStep.getIdentifier());
			row.set("STEP_TYPE", backupStep.getStepType());
			row.set("STEP", (backupStep.getStep() == null ? "" : backupStep.getStep().toString()));
			row.set("STEP_MESSAGE", (backupStep.getStepMessage() == null ? "" : backupStep.getStepMessage().toString()));
			row.set("STEP_STATUS", backupStep.getStepStatus());
			row.set("TIME_STAMP", backupStep.getStartTime());
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("STEP_ID");
		}
		catch (Exception ex) {
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		return null;
	}

	/**
	 * Rewrites a stored step, found by STEP_ID, with its current text and status. DURATION is
	 * measured from the step's start time to now; for example, a start of 10,000 ms and a current
	 * time of 13,500 ms store 3,500. Failures are logged and not rethrown.
	 */
	public static void updateStep(WDStep backupStep) {
		try {
			DataObject dataObject = getStepDataObject(new Criteria(Column.getColumn("RMPWDBackupSteps", "STEP_ID"), backupStep.getStepId(), QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("RMPWDBackupSteps");
			row.set("STEP", (backupStep.getStep() == null ? "" : backupStep.getStep().toString()));
			row.set("STEP_MESSAGE", (backupStep.getStepMessage() == null ? "" : backupStep.getStepMessage().toString()));
			row.set("STEP_STATUS", backupStep.getStepStatus());
			row.set("TIME_STAMP", backupStep.getStartTime());
			row.set("DURATION", (System.currentTimeMillis() - backupStep.getStartTime()));
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception ex) {
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
	}

	/**
	 * Sets status 5 on every step linked to the given users' backed-up objects and appends the
	 * unlicensing message. The join through RMPWDBackupSchedules limits the match to schedules
	 * whose ACCOUNT_ID equals teamId.
	 */
	public static void updateStepStatusesForUnmanaging(ArrayList<Long> users, long teamId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));
			Join join = new Join("RMPWDBackedUpObjects", "RMPWDBackupSteps", new String[]{"STEP_ID"}, new String[]{"STEP_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			Join scheduleJoin = new Join("RMPWDBackedUpObjects", "RMPWDBackupSchedules", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(scheduleJoin);
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "WD_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "STEP_MESSAGE"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"),users.toArray(new Long[0]), QueryConstants.IN).and(new Criteria(new Column("RMPWDBackupSchedules", "ACCOUNT_ID"), teamId, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupSteps");
				while (rows.hasNext()) {
					Row row = rows.next();
					// The message is handled in three cases. An empty message is replaced by the
					// unlicensing message. A message that does not yet contain its key is wrapped
					// as ["{0}; {1}", old, unlicensing] so both show. A message that already
					// contains the key is left as is, so repeating the call does not stack it.
					row.set("STEP_STATUS", 5);
					if (row.get("STEP_MESSAGE").toString().equals("")) {
						row.set("STEP_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing"));
					}else if(!row.get("STEP_MESSAGE").toString().contains("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing")){
						try {
							// If the old message is not a JSON array, the parse fails and the
							// message is kept unchanged, while the status still becomes 5.
							JSONArray stepMessageJSON = new JSONArray(row.get("STEP_MESSAGE").toString());
							JSONArray newStepMessageJSON = new JSONArray();
							newStepMessageJSON.put("{0}; {1}");
							newStepMessageJSON.put(stepMessageJSON);
							newStepMessageJSON.put(ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing"));
							row.set("STEP_MESSAGE", newStepMessageJSON.toString());
						}catch (JSONException ignored) {}
					}
					dataObject.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Loads every column of the step rows matching the criteria. updateStep and
	 * getTotalMyFoldersCount both use it.
	 */
	private static DataObject getStepDataObject(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSteps"));
		selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "*"));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Returns null both when no schedule row matches and when the query fails, so callers test for
	 * null rather than calling isEmpty.
	 */
	public static DataObject getBackupScheduleObject(long backupId){
		DataObject dataObject;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.isEmpty()) {
				return null;
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
		return dataObject;
	}

	/**
	 * Reads one named column of an operation row, or returns null on any failure.
	 */
	public static Object getBackupDetails(long backupIdentifier, String columnName) {
		try {
			DataObject dataObject;
			dataObject = getBackupOperationDataObject(backupIdentifier);
			Row row = dataObject.getFirstRow("RMPWDBackupOperations");
			return row.get(columnName);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}

	/**
	 * Loads all columns of one operation row. An unknown identifier yields an empty DataObject
	 * rather than an exception, so callers that go straight to getFirstRow depend on the row
	 * existing.
	 */
	public static DataObject getBackupOperationDataObject(long backupIdentifier) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
		selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Builds a page of finished runs for a schedule, always leaving out runs whose status is in
	 * the running set. TOTAL is present only when NEED_TOTAL is set. It is zeroed first so the key
	 * exists even if counting fails.
	 */
	public static WDResponse getBackupOperations(JSONObject params) {
		WDResponse response = new WDResponse();
		try {
			long backupId = params.getLong("BACKUP_ID");
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			// GREATER_THAN and LESS_THAN page around a known BACKUP_IDENTIFIER. Because optLong
			// runs after has(), a key that is present but not numeric becomes 0.
			Long greaterThan = params.has("GREATER_THAN") ? Long.valueOf(params.optLong("GREATER_THAN")) : null;
			Long lessThan = params.has("LESS_THAN") ? Long.valueOf(params.optLong("LESS_THAN")) : null;
			JSONObject timeRange = params.has("TIME_RANGE") ? params.getJSONObject("TIME_RANGE") : null;
			if (needTotal) {
				response.put("TOTAL", 0);
			}
			response.put("BACKUPS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), backupId, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
			// Paging after a known identifier sorts ascending, so the nearest newer runs come
			// first. Paging before it, or paging with no anchor, sorts descending so the newest
			// runs come first. GREATER_THAN wins when both anchors are given.
			if (greaterThan != null) {
				criteria = criteria.and(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), greaterThan, QueryConstants.GREATER_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER", true));
			}
			else if (lessThan != null) {
				criteria = criteria.and(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), lessThan, QueryConstants.LESS_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER", false));
			}
			else {
				selectQuery.addSortColumn(new SortColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER", false));
			}
			// Any label other than Custom Range is replaced by the dates DateUtil computes for
			// that label. Both ends are parsed as yyyy-MM-dd HH:mm and compared inclusively
			// against BACKUP_TIME in milliseconds.
			if (timeRange != null) {
				String rangeType = timeRange.getString("LABEL");
				if (!rangeType.equals("Custom Range")) {
					timeRange = DateUtil.getDateWithLabel(rangeType);
				}
				criteria = criteria.and(Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("START_TIME")).getTime(), QueryConstants.GREATER_EQUAL);
				criteria = criteria.and(Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("END_TIME")).getTime(), QueryConstants.LESS_EQUAL);
			}
			selectQuery.setCriteria(criteria);
			// The total is counted over the full range before the paging range replaces it, so
			// TOTAL reflects all matching runs rather than the current page.
			if (needTotal) {
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			// A SIZE of 0, which is also the value when the key is missing, skips fetching rows,
			// so a caller can ask for the total alone.
			if (size != 0) {
				selectQuery.setRange(new Range(from, size));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator<Row> rows = dataObject.getRows("RMPWDBackupOperations");
					while (rows.hasNext()) {
						Row row = rows.next();
						JSONObject backup = DBUtil.getAsJSON(row);
						// SECRET_KEY and INITIATOR are removed from each returned row. Duration is
						// stored in milliseconds and divided by 1000 before formatting, so 95,000
						// ms is shown as 95 seconds.
						backup.remove("SECRET_KEY");
						backup.remove("INITIATOR");
						backup.put("BACKUP_TIME_FORMATTED", DateTimeUtil.formatDate((Long) row.get("BACKUP_TIME")));
						backup.put("BACKUP_DURATION_FORMATTED", GeneralUtil.formatTimeUnit((Long) row.get("BACKUP_DURATION") / 1000));
						backup.put("BACKUP_SIZE", GeneralUtil.formatSize("0.#", (Long) row.get("BACKUP_SIZE")));
						response.getJSONArray("BACKUPS").put(backup);
					}
				}
			}
			// success is set only after every step completes. On an exception the response stays
			// unsuccessful, though TOTAL and BACKUPS may already be partly filled.
			response.success();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Counts the schedule's configured-user rows through a full-range table model. It returns 0 on
	 * failure, which callers cannot tell apart from a schedule with no users.
	 */
	public static long getConfiguredUsersCount(long backupId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "WD_OBJ_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackupObjects", "WD_OBJ_ID"), true));
			return DBUtil.getCVTableModel(selectQuery).getRowCount();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			return 0;
		}
	}

	/**
	 * Reconciles the schedule's stored users with a new selection using set differences. With
	 * invertSelection, the selection becomes every account user except those listed. Example: a
	 * new selection {1,2,3} against stored {2,4} adds [1,3] and removes [4], and user 2 keeps its
	 * existing LAST_RUN_TIME.
	 */
	public static void updateBackupObjects(long accountId, long backupId, ArrayList<Long> users, boolean invertSelection) {
		try {
			HashSet<Long> newSelection = new HashSet(invertSelection ? WDUserUtil.getUsersExcept(users, accountId) : users);
			HashSet<Long> previousSelection = new HashSet(getConfiguredUsers(backupId));
			addBackupObjects(backupId, new ArrayList(Sets.difference(newSelection, previousSelection)));
			removeBackupObjects(backupId, new ArrayList(Sets.difference(previousSelection, newSelection)));
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Inserts one row per user in a single add, all with the same current LAST_RUN_TIME. It does
	 * not check for rows already stored; updateBackupObjects passes it only users not yet
	 * configured.
	 */
	public static void addBackupObjects(long backupId, ArrayList<Long> users) {
		try {
			long currentTime = System.currentTimeMillis();
			DataObject dataObject = new WritableDataObject();
			for (long userId : users) {
				Row row = new Row("RMPWDBackupObjects");
				DataAccess.generateValues(row);
				row.set("BACKUP_ID", backupId);
				row.set("USER_ID", userId);
				row.set("LAST_RUN_TIME", currentTime);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Deletes configured-user rows for the listed users. With a null backupId the schedule filter
	 * is dropped, and the users are removed from every schedule.
	 */
	public static void removeBackupObjects(Long backupId, ArrayList<Long> users) {
		try {
			DeleteQuery query = new DeleteQueryImpl("RMPWDBackupObjects");
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupObjects", "USER_ID"), users.toArray(new Long[0]), QueryConstants.IN);
			if (backupId != null) {
				criteria = criteria.and(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			}
			query.setCriteria(criteria);
			DataAccess.delete(query);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Returns the USER_ID of every configured row for the schedule. The list is empty when there
	 * are none, but the result is null when the query fails.
	 */
	public static ArrayList<Long> getConfiguredUsers(long backupId){
		DataObject dataObject;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			ArrayList<Long> backupObjects = new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPWDBackupObjects"));
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupObjects");
				while (rows.hasNext()) {
					Row row = rows.next();
					backupObjects.add((Long) row.get("USER_ID"));
				}
			}
			return backupObjects;
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}

	/**
	 * Returns a page of step rows for one run, shaped for the steps popup, optionally preceded by
	 * a run summary.
	 */
	public static WDResponse getBackupSteps(JSONObject params, boolean needSummary) {
		WDResponse response = new WDResponse();
		try {
			long backupIdentifier = params.getLong("backupIdentifier");
			if (needSummary) {
				// The left join keeps the summary available after the schedule row has been
				// deleted; BACKUP_ID and SCHEDULE_NAME then come back null.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
				Join join = new Join("RMPWDBackupOperations", "RMPWDBackupSchedules", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.LEFT_JOIN);
				selectQuery.addJoin(join);
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_DURATION"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "SUCCESS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "WARNING_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "FAILURE_COUNT"));
				selectQuery.setRange(DBUtil.FULL_RANGE);
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), true));
				CVTableModel model = DBUtil.getCVTableModel(selectQuery);
				// Model columns follow the select order: 0 schedule id, 1 name, 2 identifier, 3
				// items, 4 size, 5 time, 6 duration, 7 status, and 8 to 10 the success, warning
				// and failure counts. TOTAL_FOLDERS is the sum of those three counts, so 7, 2 and
				// 1 give 10.
				if (model.getRowCount() == 1) {
					long completedTeamFolder = getCompletedFoldersCount(backupIdentifier, true);
					long completedMyFolder = getCompletedFoldersCount(backupIdentifier, false);
					// Totals come from the step rows. The my-folders total is read from the type 6
					// step text, and the team-folder total is 1 if any type 5 step exists.
					long totalMyFolder = getTotalMyFoldersCount(backupIdentifier);
					long totalTeamFolder = getTotalTeamFolderCount(backupIdentifier);
					JSONObject summary = new JSONObject().put("BACKUP_ID", model.getValueAt(0, 0)).put("BACKUP_IDENTIFIER", model.getValueAt(0, 2)).put("SCHEDULE_NAME", model.getValueAt(0, 1)).put("COMPLETED_TEAM_FOLDER", completedTeamFolder).put("COMPLETED_MY_FOLDERS", completedMyFolder).put("COMPLETED_FOLDERS", (completedTeamFolder + completedMyFolder)).put("TOTAL_MY_FOLDERS", totalMyFolder).put("TOTAL_TEAM_FOLDERS", totalTeamFolder).put("TOTAL_FOLDERS", (((Long) model.getValueAt(0, 8)).longValue() + ((Long) model.getValueAt(0, 9)).longValue() + ((Long) model.getValueAt(0, 10)).longValue())).put("BACKUP_ITEMS_COUNT", ((Long) model.getValueAt(0, 3)).longValue()).put("BACKUP_SIZE", GeneralUtil.formatSize("0.#", (((Long) model.getValueAt(0, 4))))).put("START_TIME", DateTimeUtil.formatDate(((Long) model.getValueAt(0, 5)))).put("BACKUP_TIME", model.getValueAt(0, 5)).put("TOTAL_TIME", GeneralUtil.formatTimeUnit((((Long) model.getValueAt(0, 6)).longValue() / 1000))).put("STATUS", WDConstants.getOperationStatusForUIStepsPopupComponent(((Integer) model.getValueAt(0, 7)).intValue())).put("SUCCESS_COUNT", model.getValueAt(0, 8)).put("WARNING_COUNT", model.getValueAt(0, 9)).put("FAILURE_COUNT", model.getValueAt(0, 10));
					response.put("summary", summary);
				}
			}
			int showing = params.optInt("showing", -1);
			// The running view applies only when isRunning is set and no showing filter was given.
			// It fetches only steps still in a running status, using start 1 and size -1 instead
			// of paging.
			boolean isRunningView = params.optBoolean("isRunning") && showing == -1;
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			int from;
			int size;
			if (isRunningView) {
				from = 1;
				size = -1;
				criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
			}
			else {
				// Pages are zero-based while the range start is one-based, so pageNo 2 with
				// stepsLimit 25 gives from 51 and size 25. Without stepsLimit, from is 1 and size
				// is -1.
				from = (params.optInt("pageNo", 0) * params.optInt("stepsLimit", 0)) + 1;
				size = params.optInt("stepsLimit", -1);
				// showing 1 keeps only status 1, 2 keeps the warning set, 3 keeps the failed set,
				// and 0 keeps everything not running. Any other value adds no status filter.
				if (showing == 1) {
					criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), 1, QueryConstants.EQUAL);
				}else if (showing == 2) {
					criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.WARNING_OPERATION_STATUSES, QueryConstants.IN);
				}else if (showing == 3) {
					criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.FAILED_OPERATION_STATUSES, QueryConstants.IN);
				}else if(showing == 0){
					criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
				}
				// A non-empty searchQuery narrows the result to step ids whose backed-up objects
				// belong to matching users or to team folders, as resolved by getStepIds.
				if (params.has("searchQuery") && !params.isNull("searchQuery") && !params.getString("searchQuery").equals("")) {
					criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_ID"), getStepIds(backupIdentifier, params.getString("searchQuery")).toArray(), QueryConstants.IN);
				}
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSteps"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "*"));
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(new SortColumn("RMPWDBackupSteps", "STEP_ID", true));
			response.put("backupsteps", new JSONArray());
			selectQuery.setRange(DBUtil.FULL_RANGE);
			// As in getBackupOperations, count is taken over the full range before the page range
			// is set, so it covers all matching steps.
			response.put("count", DBUtil.getCVTableModel(selectQuery).getRowCount());
			selectQuery.setRange(new Range(from, size));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				ArrayList<Long> stepIds = new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPWDBackupSteps"));
				Iterator<Row> rows = dataObject.getRows("RMPWDBackupSteps");
				while (rows.hasNext()) {
					Row row = rows.next();
					stepIds.add((Long) row.get("STEP_ID"));
					JSONObject stepData = new JSONObject().put("stepId", row.get("STEP_ID")).put("title", ResourceBundleUtil.parseI18NJSONArray(row.get("STEP"))).put("reportdata", new JSONArray().put(new JSONObject().put("data", WDStep.getStepMessage((int) row.get("STEP_STATUS"), row.get("STEP_MESSAGE"))))).put("status", WDConstants.getOperationStatusForUIStepsPopupComponent((int) row.get("STEP_STATUS"))).put("subtitle", DateTimeUtil.formatDate((Long) row.get("TIME_STAMP")));
					// Steps whose UI status maps to -1 show no duration. All other steps show
					// DURATION converted from milliseconds to seconds.
					if (stepData.getInt("status") == -1) {
						stepData.put("progresstext", "");
					}else {
						stepData.put("progresstext", GeneralUtil.formatTimeUnit((Long) row.get("DURATION") / 1000));
					}
					response.getJSONArray("backupsteps").put(stepData);
				}
			}
			response.success();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Records that a user's folders, or the team folders, are being backed up in this run, tied to
	 * the thread's step. Returns the generated WD_BACKED_UP_OBJ_ID, or null on failure; the
	 * change-token methods key their rows on this id.
	 */
	public static Long addNewBackupObject(WDFolderBackupThread folderBackupThread) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPWDBackedUpObjects");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", folderBackupThread.getBackupCollector().getBackupId());
			row.set("BACKUP_IDENTIFIER", folderBackupThread.getBackupCollector().getBackupIdentifier());
			if (folderBackupThread.getFolderType() == WDConstants.FolderTypes.teamfolders.ordinal()) {
				// team folders are not owned by a user and are stored under -1
				row.set("USER_UNIQUE_ID", -1);
			}else {
				row.set("USER_UNIQUE_ID", folderBackupThread.getUserId());
			}
			row.set("STEP_ID", folderBackupThread.getStepId());
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("WD_BACKED_UP_OBJ_ID");
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(folderBackupThread, e);
		}
		return null;
	}

	/**
	 * Inserts one RMPWDChangeTokens row per key of the thread's change-token JSON, all linked to
	 * the backed-up object id. The key becomes FOLDER_ID and the value object is stored as JSON
	 * text. Every value must be a JSONObject; otherwise the cast throws before the single add, and
	 * nothing is stored.
	 */
	public static void addNewChangeToken(WDFolderBackupThread folderBackupThread) {
		try {
			DataObject dataObject = new WritableDataObject();
			long objId = folderBackupThread.getObjId();
			JSONObject changeTokens = folderBackupThread.getChangeTokens();
			Set<String> keyset = changeTokens.keySet();
			Iterator<String> keys = keyset.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject value = (JSONObject) changeTokens.get(key);
				Row row = new Row("RMPWDChangeTokens");
				DataAccess.generateValues(row);
				row.set("BACKED_UP_OBJ_ID", objId);
				row.set("FOLDER_ID", key);
				row.set("CHANGE_TOKEN", value.toString());
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(folderBackupThread, e);
		}
	}

	/**
	 * Merges the thread's current tokens into the stored ones. A folder already stored gets its
	 * token replaced, a new folder gets a new row, and stored folders missing from the JSON are
	 * left untouched. All changes go out in one update.
	 */
	public static void finishUpdateChangeToken(WDFolderBackupThread folderBackupThread) {
		try {
			DataObject dataObject = getChangeTokenObject(folderBackupThread.getObjId());
			JSONObject changeTokens = folderBackupThread.getChangeTokens();
			Set<String> keyset = changeTokens.keySet();
			Iterator<String> keys = keyset.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject value = (JSONObject) changeTokens.get(key);
				Row row = dataObject.getRow("RMPWDChangeTokens", new Criteria(Column.getColumn("RMPWDChangeTokens", "FOLDER_ID"), key, QueryConstants.EQUAL));
				if (row != null) {
					row.set("CHANGE_TOKEN", value.toString());
					dataObject.updateRow(row);
				}else {
					Row newRow = new Row("RMPWDChangeTokens");
					DataAccess.generateValues(newRow);
					newRow.set("BACKED_UP_OBJ_ID", folderBackupThread.getObjId());
					newRow.set("FOLDER_ID", key);
					newRow.set("CHANGE_TOKEN", value.toString());
					dataObject.addRow(newRow);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(folderBackupThread, e);
		}
	}

	/**
	 * Loads all change-token rows of one backed-up object, which finishUpdateChangeToken then
	 * matches by FOLDER_ID.
	 */
	private static DataObject getChangeTokenObject(long objectId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDChangeTokens"));
		selectQuery.addSelectColumn(Column.getColumn("RMPWDChangeTokens", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDChangeTokens", "BACKED_UP_OBJ_ID"), objectId, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Finds one user's backed-up object rows in one run. Team folders are matched by passing -1 as
	 * userUniqueId.
	 */
	public static DataObject getBackupObject(long userUniqueId, long backupIdentifier) throws Exception {
		return getBackupObject(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL));
	}

	private static DataObject getBackupObject(long objectId) throws Exception {
		return getBackupObject(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "WD_BACKED_UP_OBJ_ID"), objectId, QueryConstants.EQUAL));
	}

	/**
	 * Shared query for the overloads above; it returns an empty DataObject when nothing matches.
	 */
	private static DataObject getBackupObject(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));
		selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "*"));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Stamps LAST_RUN_TIME on the configured-user row, matching USER_ID against the given unique
	 * id within the schedule.
	 */
	public static void updateLastRunTime(long backupId, long userUniqueId, long time){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackupObjects");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupObjects", "USER_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("LAST_RUN_TIME", time);
			CommonUtil.getPersistence().update(updateQuery);
		}catch (Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Counts the run's steps that have left the running statuses. It uses step type 5 when
	 * isTeamFolder is set and type 7 otherwise, and returns 0 on failure.
	 */
	private static long getCompletedFoldersCount(long backupIdentifier, boolean isTeamFolder) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSteps"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSteps", "STEP_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
			if (isTeamFolder) {
				criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_TYPE"), 5, QueryConstants.EQUAL);
			}else {
				criteria = criteria.and(Column.getColumn("RMPWDBackupSteps", "STEP_TYPE"), 7, QueryConstants.EQUAL);
			}
			selectQuery.setCriteria(criteria);
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackupSteps", "STEP_ID"), true));
			return DBUtil.getCVTableModel(selectQuery).getRowCount();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return 0L;
	}

	/**
	 * Reads the total from the first type 6 step. Its STEP text is parsed as a JSON array and
	 * element 1 is taken as a number. When no such step exists, or the text does not parse this
	 * way, the result is 0 and the failure is not logged.
	 */
	private static long getTotalMyFoldersCount(long backupIdentifier) {
		try {
			DataObject dataObject = getStepDataObject(new Criteria(Column.getColumn("RMPWDBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackupSteps", "STEP_TYPE"), 6, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return 0L;
			}
			Row row = dataObject.getFirstRow("RMPWDBackupSteps");
			return Long.parseLong(new JSONArray(row.get("STEP").toString()).get(1).toString());
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Team folders are counted as a single unit: 1 if the run has any type 5 step, and 0
	 * otherwise.
	 */
	private static long getTotalTeamFolderCount(long backupIdentifier) {
		try {
			DataObject dataObject = getStepDataObject(new Criteria(Column.getColumn("RMPWDBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackupSteps", "STEP_TYPE"), 5, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return 0L;
			}
			return 1L;
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Maps search text to step ids of one run. The left join to RMPWDUsers keeps rows that have no
	 * user row. When the lowercased text is part of "team folders", for example "team" or
	 * "Folders", rows with USER_UNIQUE_ID -1 are included as well. Model column 1 is STEP_ID, and
	 * failures return an empty list.
	 */
	public static ArrayList<Long> getStepIds(long backupIdentifier, String userName) {
		try {
			boolean includeTeamFolders = ("team folders".contains(userName.toLowerCase()));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));
			Join join = new Join("RMPWDBackedUpObjects", "RMPWDUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			Criteria filterCriteria = new Criteria(Column.getColumn("RMPWDUsers", "USER_NAME"), userName, QueryConstants.CONTAINS, false);
			if (includeTeamFolders) {
				filterCriteria = filterCriteria.or(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), -1, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(filterCriteria));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "WD_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackedUpObjects", "WD_BACKED_UP_OBJ_ID"), true));
			CVTableModel model = DBUtil.getCVTableModel(selectQuery);
			ArrayList<Long> returnValue = new ArrayList<>(model.getRowCount());
			for (int i = 0; i < model.getRowCount(); i++) {
				returnValue.add((Long) model.getValueAt(i, 1));
			}
			return returnValue;
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return new ArrayList<>();
	}

	/**
	 * Writes interim totals to the run's operation row, audit entry and tracker record. Status
	 * becomes -4 when the collector was force terminated, otherwise -1. Items count is files plus
	 * folders, so 120 files and 15 folders give 135. Duration is measured from the stored
	 * BACKUP_TIME.
	 */
	public static void updateRunningBackupOperation(WDBackupCollector backupCollector) {
		try {
			DataObject dataObject = getBackupOperationDataObject(backupCollector.getBackupIdentifier());
			Row row = dataObject.getFirstRow("RMPWDBackupOperations");
			long startTime = (Long) row.get("BACKUP_TIME");
			row.set("BACKUP_DURATION", System.currentTimeMillis() - startTime);
			row.set("BACKUP_ITEMS_COUNT", Long.valueOf(backupCollector.getFilesCount() + backupCollector.getFolderCount()));
			row.set("BACKUP_SIZE", backupCollector.getFilesSize());
			row.set("BACKUP_STATUS", backupCollector.isForceTerminated() ? -4 : -1);
			row.set("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			row.set("WARNING_COUNT", backupCollector.getWarningUsers());
			row.set("FAILURE_COUNT", backupCollector.getFailedUsers());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			WDUtil.updateAuditDetails(backupCollector.getAuditPK(), (int) row.get("BACKUP_STATUS"));
			HashMap<String, Object> meTrackerInfo = new HashMap<>();
			meTrackerInfo.put("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			meTrackerInfo.put("WARNING_COUNT", backupCollector.getWarningUsers());
			meTrackerInfo.put("FAILURE_COUNT", backupCollector.getFailedUsers());
			meTrackerInfo.put("ITEMS_COUNT", backupCollector.getFilesCount() + backupCollector.getFolderCount());
			meTrackerInfo.put("BACKUP_SIZE", backupCollector.getFilesSize());
			meTrackerInfo.put("STATUS", backupCollector.isForceTerminated() ? -4 : -1);
			meTrackerInfo.put("STATUS_MESSAGE", backupCollector.getFailureMessage() != null ? backupCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(backupCollector.getBackupIdentifier(), MeTrackerUtil.Module.WORKDRIVE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(backupCollector, e);
		}
	}

	/**
	 * Closes the run in a fixed order: it writes the final totals and status, updates the audit
	 * entry with formatted details, sends the backup notification, and updates the tracker record.
	 * A failure at any point is logged and skips the remaining steps.
	 */
	public static void finishBackupOperation(WDBackupCollector backupCollector) {
		try {
			DataObject dataObject = getBackupOperationDataObject(backupCollector.getBackupIdentifier());
			Row row = dataObject.getFirstRow("RMPWDBackupOperations");
			long startTime = (Long) row.get("BACKUP_TIME");
			long duration = System.currentTimeMillis() - startTime;
			row.set("BACKUP_DURATION", duration);
			row.set("BACKUP_ITEMS_COUNT", Long.valueOf(backupCollector.getFilesCount() + backupCollector.getFolderCount()));
			row.set("BACKUP_SIZE", backupCollector.getFilesSize());
			// Status is 0 when any user failed or a failure message is set, and 1 otherwise;
			// warnings alone still give 1. Example: 8 succeeded, 2 warned, 0 failed and no message
			// gives 1.
			int operationStatus = (backupCollector.getFailedUsers() > 0 || backupCollector.getFailureMessage() != null) ? 0 : 1;
			row.set("BACKUP_STATUS", operationStatus);
			row.set("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			row.set("WARNING_COUNT", backupCollector.getWarningUsers());
			row.set("FAILURE_COUNT", backupCollector.getFailedUsers());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			JSONObject backupParams = new JSONObject().put("Duration", GeneralUtil.formatTimeUnit((Long) row.get("BACKUP_DURATION") / 1000));
			backupParams.put("Successful users", row.get("SUCCESS_COUNT"));
			backupParams.put("Warning users", row.get("WARNING_COUNT"));
			backupParams.put("Failed users", row.get("FAILURE_COUNT"));
			JSONObject hiddenParams = new JSONObject();
			hiddenParams.put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"));
			// The hidden audit parameters carry the identifier and the same audit type 119 used
			// when the entry was created.
			hiddenParams.put("type", 119);
			JSONObject auditParams = new JSONObject().put("NORMAL", backupParams).put("HIDDEN", hiddenParams);
			WDUtil.updateAuditDetails(backupCollector.getAuditPK(), (int) row.get("BACKUP_STATUS"), auditParams);
			WDOperationInfo operationInfo = new WDOperationInfo(backupCollector.getAccount().getAccountId(), WDConstants.WDOperationType.BACKUP, backupCollector.getBackupIdentifier(), backupCollector.getInitiator());
			WDUtil.getLogger().logInfo("WorkDrive Backup Mail Notification starts...");
			operationInfo.setOperationStatus(operationStatus);
			// The notification receives whole seconds, truncated, so 125,400 ms becomes 125.
			operationInfo.setOperationDuration(TimeUnit.MILLISECONDS.toSeconds(duration));
			if (backupCollector.getFailureMessage() != null) {
				operationInfo.setErrorMessage(backupCollector.getFailureMessage());
			}
			operationInfo.setOperationStartTime(new Date(startTime));
			operationInfo.setSuccessObjectsCount(backupCollector.getSuccessfulUsers());
			operationInfo.setFailedObjectsCount(backupCollector.getFailedUsers());
			operationInfo.setTotalObjectsCountFromOperation(backupCollector.getFilesCount() + backupCollector.getFolderCount());
			NotificationAPI.notifyWorkDrive(NotificationType.WorkDriveBackup, operationInfo);
			WDUtil.getLogger().logInfo("WorkDrive Backup Mail Notification ends...");

			HashMap<String, Object> meTrackerInfo = new HashMap<>();
			meTrackerInfo.put("DURATION", duration);
			meTrackerInfo.put("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			meTrackerInfo.put("WARNING_COUNT", backupCollector.getWarningUsers());
			meTrackerInfo.put("FAILURE_COUNT", backupCollector.getFailedUsers());
			meTrackerInfo.put("ITEMS_COUNT", backupCollector.getFilesCount() + backupCollector.getFolderCount());
			meTrackerInfo.put("BACKUP_SIZE", backupCollector.getFilesSize());
			meTrackerInfo.put("STATUS", operationStatus);
			meTrackerInfo.put("STATUS_MESSAGE", backupCollector.getFailureMessage() != null ? backupCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(backupCollector.getBackupIdentifier(), MeTrackerUtil.Module.WORKDRIVE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
		}
		catch (Exception ex) {
			WDUtil.getLogger().logExceptionStackTrace(backupCollector, ex);
		}
	}

	/**
	 * Reports whether any schedule of the account has its latest run in a running status. Only
	 * LATEST_BACKUP_IDENTIFIER is checked, so older runs of a schedule are not considered, and
	 * schedules with a null identifier are skipped. Returns false when the account has no
	 * schedules or the query fails.
	 */
	public static boolean hasRunningBackups(long accountId){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "LATEST_BACKUP_IDENTIFIER"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()){
				return false;
			}
			Iterator<Row> rows = dataObject.getRows("RMPWDBackupSchedules");
			ArrayList<Long> backupIdentifiers = new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPWDBackupSchedules"));
			while (rows.hasNext()) {
				Long backupIdentifier = (Long)rows.next().get("LATEST_BACKUP_IDENTIFIER");
				if(backupIdentifier != null) {
					backupIdentifiers.add(backupIdentifier);
				}
			}
			selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"), backupIdentifiers.toArray(new Long[0]), QueryConstants.IN).and(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			return !dataObject.isEmpty();
		}catch(Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return false;
	}

	/**
	 * Overwrites, rather than adds to, the folder, file and size totals on the thread's backed-up
	 * object row. Team folders are matched with user id -1, as when the row was created.
	 */
	public static void updateCount(WDFolderBackupThread folderBackupThread) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackedUpObjects");
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"), folderBackupThread.getBackupCollector().getBackupIdentifier(), QueryConstants.EQUAL);
			if (folderBackupThread.getFolderType() == WDConstants.FolderTypes.teamfolders.ordinal()) {
				criteria = criteria.and(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), -1, QueryConstants.EQUAL);
			}else {
				criteria = criteria.and(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), folderBackupThread.getUserId(), QueryConstants.EQUAL);
			}
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("FOLDERS_COUNT", folderBackupThread.getFolderCount());
			updateQuery.setUpdateColumn("FILES_COUNT", folderBackupThread.getFilesCount());
			updateQuery.setUpdateColumn("FILES_SIZE", folderBackupThread.getFilesSize());
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Does the same overwrite for a count update that already carries the user unique id, so no
	 * team-folder mapping happens here.
	 */
	public static void updateCount(WDCountUpdateObject countUpdateObject) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackedUpObjects");
			Criteria criteria = new Criteria(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"), countUpdateObject.getBackupIdentifier(), QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), countUpdateObject.getUserUniqueId(), QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("FOLDERS_COUNT", countUpdateObject.getFolderCount());
			updateQuery.setUpdateColumn("FILES_COUNT", countUpdateObject.getFilesCount());
			updateQuery.setUpdateColumn("FILES_SIZE", countUpdateObject.getFilesSize());
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Rebuilds the folder-to-token JSON that addNewChangeToken stored, using the user's most
	 * recent backed-up object in the schedule. It returns an empty JSONObject when there is no
	 * earlier object or no tokens, and also on failure.
	 */
	public static JSONObject getLatestChangeTokens(long userUniqueId, long backupId) {
		JSONObject changeToken = new JSONObject();
		try {
			DataObject dataObject = getLatestBackupObject(userUniqueId, backupId);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPWDBackedUpObjects");
				long backedUpObjId = (Long) row.get("WD_BACKED_UP_OBJ_ID");
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDChangeTokens"));
				selectQuery.addSelectColumn(Column.getColumn("RMPWDChangeTokens", "*"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDChangeTokens", "BACKED_UP_OBJ_ID"), backedUpObjId, QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
				if (! dObj.isEmpty()) {
					Iterator<Row> rows = dObj.getRows("RMPWDChangeTokens");
					while (rows.hasNext()) {
						Row tokenRow = rows.next();
						JSONObject token = new JSONObject(tokenRow.get("CHANGE_TOKEN").toString());
						changeToken.put(tokenRow.get("FOLDER_ID").toString(), token);
					}
				}
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return changeToken;
	}

	/**
	 * Sorting by BACKUP_IDENTIFIER descending with a one-row range picks the object from the
	 * newest run.
	 */
	private static DataObject getLatestBackupObject(long userUniqueId, long backupId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));
		selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		selectQuery.addSortColumn(new SortColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER", false));
		selectQuery.setRange(new Range(1, 1));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Deletes a schedule and, depending on the flags, stops its running jobs and removes its data.
	 * The schedule is first removed from the scheduler, and only if that succeeds does anything
	 * else happen. Without deleteBackup, the row is kept and flagged IS_DELETED. With
	 * deleteBackup, the row is deleted and data removal is started, unless the repository or its
	 * meta node is busy.
	 */
	public static WDResponse deleteBackupSchedule(long backupId, boolean stopRunningOperations, boolean deleteBackup, boolean forceDeleteFromDBEvenIfRepoIsNotConnected) throws DataAccessException, SystemException {
		WDResponse response = new WDResponse();
		String backupScheduleName = "";
		Long accountId = null;
		try {
			DataObject dataObject = getBackupScheduleObject(backupId);
			if (dataObject != null) {
				Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
				response.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
				response.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
				accountId = (Long)row.get("ACCOUNT_ID");
				backupScheduleName = (String)row.get("BACKUP_SCHEDULE_NAME");
				// If the scheduler deletion returns false, the response is never marked successful
				// and ends as delete_failed.
				if (WDBackupScheduler.deleteSchedule((Long)row.get("SCHEDULE_ID"))) {
					if(stopRunningOperations) {
						WDOperationsManager.stopBackup(backupId, deleteBackup);
						WDOperationsManager.stopBackupDependentJobs(backupId, deleteBackup);
	                }
					if (! deleteBackup) {
						row.set("IS_DELETED", true);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
						response.success("rmp.o365.backup.delete_success", backupScheduleName);
					}else {
						Long repositoryId = (Long)row.get("REPOSITORY_ID");
	                    RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
	                    RepositoryMapper metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repositoryId);
	                    // A busy node blocks data deletion. With the force flag, only the schedule
	                    // row is deleted and the stored data stays. Otherwise the call returns
	                    // repository_in_use at once, which skips the delete_failed overwrite
	                    // below, so the caller sees the in-use message.
	                    if (ESClusterUtil.isNodeInUse(metaRepositoryMapper) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_REPOSITORY_CHANGE, backupId) || ESUtil.isNodeStartingDuringProductStartup(repositoryId)){
	                    	if (forceDeleteFromDBEvenIfRepoIsNotConnected) {
	                    		CommonUtil.getPersistence().delete(row);
	                    		response.success("rmp.o365.backup.delete_success", backupScheduleName);
	                    	}else {
	                    		response.failed("rmp.admin.dm.repository_in_use");
	                        	return response;
	                    	}
	                    }else {
							// Data removal starts on its own thread before the row is deleted, so
							// a successful response does not mean the data is already gone.
							triggerDeleteBackupData(backupId, repositoryId);
							CommonUtil.getPersistence().delete(row);
							response.success("rmp.o365.backup.delete_success", backupScheduleName);
	                    }
					}
				}
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally {
			// Placed in finally so it is evaluated on every path, but only a successful response
			// drops the schedule's operations-manager entries.
			if (response.isSuccessful()) {
				WDOperationsManager.deleteBackup(backupId);
				WDOperationsManager.deleteBackupDependentJobs(backupId);
			}
		}
		// Any other unsuccessful outcome, including a missing schedule or an exception, is
		// reported as delete_failed with the schedule name. The name is empty if the row was never
		// read.
		if (! response.isSuccessful()) {
			response.failed("rmp.o365.backup.delete_failed", backupScheduleName);
		}
		return response;
	}

	/**
	 * Moves a schedule's indices to another repository node. It refuses while the old repository
	 * is running a backup or restore for this schedule or any node operation, or while the target
	 * is managing nodes.
	 */
	public static WDResponse updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId) {
		WDResponse response = new WDResponse();
		try {
			WDUtil.getLogger().logAPICall("Backup_" + backupId + " " + oldRepositoryId + " to " + changeRepositoryId);
			RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
			RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
			if (srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_BACKUP, backupId)|| srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_RESTORE, backupId)|| srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) || targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)) {
				response.failed("rmp.admin.dm.repository_in_use");
				return response;
			}
			String templateName = "routing_allocation_workdrive_backup_" + backupId;
			// The template name and the index pattern are both derived from the backup id, and the
			// new repository's NODE_NAME becomes the routing include value.
			JSONArray indexes = new JSONArray().put(WDUtil.getBackupIndexNamePattern(backupId, 6));
			String changeNode = RepositoryUtil.getMetaRepositoryDetails(changeRepositoryId).getString("NODE_NAME");
			JSONObject routingSetting = new JSONObject();
			routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
			// The routing change must succeed before anything is removed, so a failed setting
			// leaves the old data, backed-up object rows and run statuses in place.
			if (!UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status").equalsIgnoreCase("Success")) {
				response.failed();
				return response;
			}
			triggerDeleteBackupData(backupId, oldRepositoryId);
			triggerDeleteBackedUpObjects(backupId);
			// After the move, every backup run and restore run of the schedule is set to status 4,
			// whatever its current status.
			updateBackupOperationStatuses(backupId, 4);
			WDRestoreUtil.updateRestoreOperationStatuses(backupId, 4);
			response.success();
		}catch (Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Starts a new thread that deletes the schedule's search indices asynchronously and then the
	 * stored data under workdrive followed by the backup id in the repository. The caller gets no
	 * result, and the outcome appears only in the log.
	 */
	public static void triggerDeleteBackupData(long backupId, long repositoryId){
		new Thread(() -> {
			WDUtil.getLogger().logInfo("Deleting ES indices created for Backup_" + backupId + " - " + WDUtil.getBackupIndexNamePattern(backupId, 6));
			ESIndexer.deleteIndexAsync(WDUtil.getBackupIndexNamePattern(backupId, 6));
			WDUtil.getLogger().logInfo("Deleting backup data of Backup_" + backupId, String.valueOf(repositoryId), "workdrive" + File.separator + backupId);
			JSONObject deleteResponse = RepositoryUtil.deleteBackupData(repositoryId, "workdrive" + File.separator + backupId);
			WDUtil.getLogger().logInfo("Delete backup data response of Backup_" + backupId + ": " + deleteResponse.toString());
		}).start();
	}
	
	/**
	 * Deletes all backed-up object rows of the schedule in one delete query. Unlike most methods
	 * here, it lets exceptions propagate to the caller.
	 */
	public static void triggerDeleteBackedUpObjects(long backupId) throws Exception {
		WDUtil.getLogger().logInfo("Deleting WDBackedUpObjects created for Backup_" + backupId);
		DeleteQuery deleteQuery = new DeleteQueryImpl("RMPWDBackedUpObjects");
        deleteQuery.setCriteria(new Criteria(new Column("RMPWDBackedUpObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(deleteQuery);
		WDUtil.getLogger().logInfo("Deleted WDBackedUpObjects created for Backup_" + backupId);
	}

	/**
	 * Deletes the account's schedules one by one and stops at the first failure, returning that
	 * failure. Schedules already deleted stay deleted. The listing response is overwritten by each
	 * delete result and finally by a fresh success.
	 */
	public static WDResponse deleteAllBackupSchedules(long accountId, boolean stopRunningOperations, boolean deleteBackup, boolean forceDeleteFromDBEvenIfRepoIsNotConnected) {
		WDResponse response;
		try {
			response = WDBackupConfigurationServer.getAllBackupSchedules(accountId, true, "BACKUP_ID");
			if(!response.isSuccessful()) {
				return response;
			}
			JSONArray schedules = response.getJSONArray("SCHEDULES");
			for(int i = 0; i < schedules.length(); i++) {
				response = deleteBackupSchedule(schedules.getJSONObject(i).getLong("BACKUP_ID"), stopRunningOperations, deleteBackup, forceDeleteFromDBEvenIfRepoIsNotConnected);
				if(!response.isSuccessful()) {
					return response;
				}
			}
			response = new WDResponse().success();
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			response = new WDResponse().failed();
		}
		return response;
	}

	/**
	 * Checks, in order, whether the repository is deleted, whether its meta node is deleted,
	 * whether the repository is busy, and whether the node answers a refresh. The response starts
	 * as repository_in_use and only the refresh result can replace it, so a busy repository keeps
	 * that failure.
	 */
	public static WDResponse getRepositoryStatus(long backupId) throws JSONException {
		JSONObject repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
		JSONObject nodeDetails = WDBackupUtil.getESRepositoryDetails(backupId);
		WDResponse repositoryStatus = new WDResponse();
		repositoryStatus.put("nodeName", nodeDetails.getString("NODE_NAME"));
        repositoryStatus.put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
		if (repoDetails.getBoolean("IS_DELETED")) {
			repositoryStatus.failed("rmp.admin.dm.repository_deleted");
		} else {
			if (nodeDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.failed("rmp.admin.dm.meta_repository_deleted");
			} else {
				RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				repositoryStatus.failed("rmp.admin.dm.repository_in_use");
				if (! (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_REPOSITORY_CHANGE, backupId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))) {
					JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
					// Success requires at least one status entry whose first STATUS_MSG equals
					// node_successful, ignoring case. An empty result counts as a connection
					// failure.
					if ((repoStats.length() != 0) && ((repoStats.length() <= 0) || repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
						repositoryStatus.success();
					} else {
						repositoryStatus.failed("rmp.admin.dm.meta_repository_connection_failed", nodeDetails.getString("NODE_NAME"));
					}
				}
			}
		}
		return repositoryStatus;
	}

	/**
	 * Resolves the meta repository through the schedule's repository id. Returns null when the
	 * repository lookup fails or yields null, since the resulting exception is caught.
	 */
	public static JSONObject getESRepositoryDetails(Long backupId) {
		JSONObject esRepoDetails = null;
		try {
			JSONObject repoDetails = getRepositoryDetails(backupId);
			esRepoDetails = RepositoryUtil.getMetaRepositoryDetails(repoDetails.getLong("REPOSITORY_ID"));
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return esRepoDetails;
	}

	/**
	 * Sets every run of the schedule to the given status in one update, whatever its current
	 * status.
	 */
	private static void updateBackupOperationStatuses(long backupId, int status){
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackupOperations");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("BACKUP_STATUS", status);
			CommonUtil.getPersistence().update(updateQuery);
		}catch (Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * Recovers runs left in a running status. It refreshes the last indices of each such backup,
	 * clears the backup temp directory, and marks running steps as 6. It then marks each running
	 * operation 6 with a failure count taken from those steps and sends a notification. Finally,
	 * it sets matching WorkDrive backup tracker records to 6.
	 */
	public static void updateInterruptedBackups() {
		try {
			SelectQuery selectQuery;
			Iterator<Row> rows;
			Row row;
			DataObject dataObject;
			// Holds (backup id, identifier) pairs. The index refresh below runs once per pair, so
			// a schedule with two running runs is refreshed twice.
			HashSet<Tuple<Long, Long>> interruptedBackups = new HashSet<>();
			selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				rows = dataObject.getRows("RMPWDBackupOperations");
				while (rows.hasNext()) {
					row = rows.next();
					Long backupId = (Long) row.get("BACKUP_ID");
					Long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
					interruptedBackups.add(new Tuple<>(backupId, backupIdentifier));
				}
			}
			for (Tuple<Long, Long> backup : interruptedBackups) {
				WDESDumper.refreshAndResetRefreshIntervalOfLastIndices(backup.getFirst());
			}
			WDUtil.getLogger().logInfo("Deleting temp paths created for Backups");
			// Only the entries inside the temp directory are deleted; the directory itself is
			// kept.
			File directory = new File(RmpPaths.WORKDRIVE_BACKUP_TEMP_DIR);
			if (directory.exists()) {
				File[] tempFolders = directory.listFiles();
				if (tempFolders != null) {
					for (File tempFolder : tempFolders) {
						FileUtil.deleteDir(tempFolder);
					}
				}
			}
			// Steps must be switched to 6 before the operations are read, because each run's
			// FAILURE_COUNT is the number of its steps now at 6. Example: a run with 3 running
			// steps and 1 step already at 6 ends with FAILURE_COUNT 4.
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackupSteps");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			updateQuery.setUpdateColumn("STEP_STATUS", 6);
			CommonUtil.getPersistence().update(updateQuery);
			selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (! dataObject.isEmpty()) {
				rows = dataObject.getRows("RMPWDBackupOperations");
				while (rows.hasNext()) {
					row = rows.next();
					Long backupId = (Long) row.get("BACKUP_ID");
					Long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
					String initiator = (String) row.get("INITIATOR");
					selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSteps"));
					Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSteps", "STEP_STATUS"), 6, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("RMPWDBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
					selectQuery.setCriteria(criteria);
					// COUNT over STEP_STATUS, aliased COUNT_VALUE, returns a single row. The value
					// is read as an int and widened to long.
					Column columnCount = Column.getColumn("RMPWDBackupSteps", "STEP_STATUS").count();
					columnCount.setColumnAlias("COUNT_VALUE");
					selectQuery.addSelectColumn(columnCount);
					Connection connection = null;
					DataSet dataSet = null;
					try {
						connection = RelationalAPI.getInstance().getConnection();
						dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
						long failureCount = 0L;
						if (dataSet != null && dataSet.next()) {
							failureCount = Long.valueOf((int) dataSet.getValue("COUNT_VALUE"));
						}
						row.set("BACKUP_STATUS", 6);
						row.set("FAILURE_COUNT", failureCount);
						dataObject.updateRow(row);
					}
					catch (Exception e) {
						WDUtil.getLogger().logExceptionStackTrace(e);
					}
					finally {
						// The data set and connection are closed for every run, whether or not the
						// count succeeded.
						DBUtil.closeDataSetAndConnection(dataSet, connection);
					}
					// The notification reports zero duration and zero success and failure counts,
					// with the items count and start time taken from the stored row. Its failures
					// are logged without stopping the loop.
					try {
						Long teamId = (Long) getBackupScheduleDetails(backupId).get("ACCOUNT_ID");
						WDOperationInfo operationInfo = new WDOperationInfo(teamId, WDConstants.WDOperationType.BACKUP, backupIdentifier, initiator);
						operationInfo.setOperationDuration(0L);
						operationInfo.setOperationStartTime(new Date((Long)row.get("BACKUP_TIME")));
						operationInfo.setTotalObjectsCountFromOperation((Long) row.get("BACKUP_ITEMS_COUNT"));
						operationInfo.setSuccessObjectsCount(0L);
						operationInfo.setFailedObjectsCount(0L);
						operationInfo.setOperationStatus(6);
						NotificationAPI.notifyWorkDrive(NotificationType.WorkDriveBackup, operationInfo);
					}
					catch (Exception e) {
						WDUtil.getLogger().logExceptionStackTrace(e);
					}
				}
				// All operation rows changed in the loop are written together in one update after
				// the loop.
				CommonUtil.getPersistence().update(dataObject);
			}
            // Tracker records are matched by module and operation type rather than by identifier,
            // so every WorkDrive backup record still in a running status is set to 6.
            UpdateQuery update = new UpdateQueryImpl("RMPMETrackData");
            Criteria meTrackCriteria = new Criteria(Column.getColumn("RMPMETrackData", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), MeTrackerUtil.Module.WORKDRIVE.ordinal(), QueryConstants.EQUAL));
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL));
            update.setUpdateColumn("STATUS", 6);
            update.setCriteria(meTrackCriteria);
            CommonUtil.getPersistence().update(update);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}
}
