/*
 * Static helpers that keep the G Suite backup tables consistent through a backup's life. They
 * cover which users a schedule covers (RMPGSuiteBackupObjects), the schedule row, one operation
 * row per run, and one backed-up object plus one step row per user per run, with the warnings,
 * tracker and audit records kept beside them. addNewBackupOperation creates the run and returns
 * its BACKUP_IDENTIFIER. The later run writes load that row again through the identifier held by
 * the GBackupCollector passed in. Deleting a schedule, changing its repository and recovering
 * interrupted runs rewrite statuses in bulk and hand storage cleanup to a background thread. Most
 * methods catch and log every exception and return null, 0, an empty result or an unsuccessful
 * GResponse, so callers learn of failures only through those values.
 */
package com.calvodex.rmp.gsuite.backup;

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
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backupconfiguration.GBackupConfigurationServer;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GCountUpdateObject;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.Tuple;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and works directly against the persistence layer, so two
 * callers touching the same backup are not coordinated here.
 */
public class GBackupUtil {
	
	/**
	 * Reconciles the stored user list of a schedule with a new selection by writing only the
	 * differences, so rows of users kept in both selections, and their LAST_RUN_TIME, stay
	 * untouched.
	 */
	public static void updateBackupObjects(long accountId,long backupId, ArrayList<Long> users,boolean invertSelection) {
		try {
			// With invertSelection the given list names the users to leave out, and the selection
			// becomes every account user except them, as returned by GUserUtil.getUsersExcept.
			HashSet<Long> newSelection = new HashSet<Long>(invertSelection ? GUserUtil.getUsersExcept(users, accountId, null) : users);
			HashSet<Long> previousSelection = new HashSet<Long>(getConfiguredUsers(backupId));
			// Example: previous {1, 2, 3} and new {2, 3, 4} add [4] and remove [1]. If
			// getConfiguredUsers returned null after a read error, the HashSet constructor throws,
			// and nothing is added or removed before the catch logs it.
			addBackupObjects(backupId, new ArrayList<Long>(Sets.difference(newSelection, previousSelection)));
			removeBackupObjects(backupId, new ArrayList<Long>(Sets.difference(previousSelection, newSelection)));
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Inserts one schedule-membership row per user in a single add call, all stamped with the same
	 * LAST_RUN_TIME taken before the loop. It does not check for users that are already
	 * configured, so callers pass only new users, as updateBackupObjects does through its set
	 * difference.
	 */
	public static void addBackupObjects(long backupId,ArrayList<Long> users) {
		try {
			long currentTime = System.currentTimeMillis();
			DataObject dataObject = new WritableDataObject();
			for (Long l : users) {
				long userId = l;
				Row row = new Row("RMPGSuiteBackupObjects");
				// generateValues fills the row's generated key columns before the row joins the
				// batch, so each row carries its own identifier when persisted.
				DataAccess.generateValues(row);
				row.set("BACKUP_ID",backupId);
				row.set("USER_UNIQUE_ID",userId);
				row.set("LAST_RUN_TIME", currentTime);
				dataObject.addRow(row);
			}
			// Exceptions from the add are logged and swallowed, so the caller cannot tell whether
			// any rows were stored.
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Deletes the membership rows of the given users. A null backupId drops the BACKUP_ID
	 * condition, so the users are removed from every schedule, not one.
	 */
	public static void removeBackupObjects(Long backupId, ArrayList<Long> users) {
		try {
			DeleteQuery query = new DeleteQueryImpl("RMPGSuiteBackupObjects");
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"), users.toArray(new Long[0]), QueryConstants.IN);
			// Only this branch scopes the delete to one schedule; updateBackupObjects passes a
			// real id, so its removals stay within that schedule.
			if(backupId!=null) {
				criteria =criteria.and(Column.getColumn("RMPGSuiteBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			}
			query.setCriteria(criteria);
			DataAccess.delete(query);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Returns the USER_UNIQUE_ID of each membership row of the schedule, in the order the rows
	 * come back. It returns an empty list when no rows exist and null when the query throws, so
	 * callers have to tell those two cases apart.
	 */
	public static ArrayList<Long> getConfiguredUsers(long backupId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupObjects", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// The list is presized from the row count only as a capacity hint; an empty DataObject
			// still yields an empty list.
			ArrayList<Long> backupObjects= new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPGSuiteBackupObjects"));
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupObjects");
				while (rows.hasNext()) {
					Row row = rows.next();
					backupObjects.add((Long) row.get("USER_UNIQUE_ID"));
				}
			}
			return backupObjects;
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		// Reached only after a logged exception; the null lets callers tell a failed read from a
		// schedule with no users.
		return null;
	}
	
	/**
	 * Stamps LAST_RUN_TIME on the single membership row matching both the user and the schedule; a
	 * user in several schedules keeps separate times per schedule.
	 */
	public static void updateLastRunTime(long backupId, long userUniqueId, long time) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackupObjects");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("LAST_RUN_TIME", time);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Counts membership rows through a CVTableModel with FULL_RANGE, so the count is not capped by
	 * a default page size. The sort column only fixes row order and does not change the count. A
	 * failed query returns 0, the same as a schedule with no users.
	 */
	public static long getConfiguredUsersCount(long backupId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupObjects", "GSUITE_OBJ_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackupObjects", "GSUITE_OBJ_ID"), true));
			CVTableModel tableModel = DBUtil.getCVTableModel(selectQuery);
			return tableModel.getRowCount();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return 0;
	}
	
	/**
	 * Reports whether any schedule of the account has its latest run still in a running status.
	 * Only each schedule's LATEST_BACKUP_IDENTIFIER is examined, so an older run of the same
	 * schedule left in a running status is not seen here.
	 */
	public static boolean hasRunningBackups(long accountId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "LATEST_BACKUP_IDENTIFIER"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()) {
				return false;
			}
			// First pass: collect each schedule's latest run identifier, skipping schedules whose
			// LATEST_BACKUP_IDENTIFIER is null because updateLatestBackupIdentifier has not yet
			// stored one.
			Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSchedule");
			ArrayList<Long> backupIdentifiers= new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPGSuiteBackupSchedule"));
			while (rows.hasNext()) {
				Row row = rows.next();
				Long backupIdentifier = (Long) row.get("LATEST_BACKUP_IDENTIFIER");
				if(backupIdentifier!=null) {
					backupIdentifiers.add(backupIdentifier);
				}
			}
			// Second pass: any operation row among those identifiers whose BACKUP_STATUS is in
			// GConstants.RUNNING_OPERATION_STATUSES makes the answer true.
			selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifiers.toArray(new Long[0]),QueryConstants.IN).and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			return !dataObject.isEmpty();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return false;
	}
	
	/**
	 * Copies the schedule's settings into a map keyed by column name and adds the user list,
	 * enabled state and display account name. Values are taken as stored, with no decryption or
	 * formatting. If the schedule row is missing, getBackupScheduleObject returns null, the
	 * dereference throws, and the caller gets whatever keys were filled before the catch, here
	 * none.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId) {
		HashMap<String, Object> backupDetails = new HashMap<>();
		try {
			DataObject dataObject = getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
			backupDetails.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
			backupDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			backupDetails.put("SERVICES_CONFIGURED", row.get("SERVICES_CONFIGURED"));
			backupDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
			backupDetails.put("RETENTION_COUNT", row.get("RETENTION_COUNT"));
			backupDetails.put("RETENTION_TYPE", row.get("RETENTION_TYPE"));
			backupDetails.put("SECRET_KEY", row.get("SECRET_KEY"));
			backupDetails.put("IS_ARCHIVING_ENABLED", row.get("IS_ARCHIVING_ENABLED"));
			backupDetails.put("ARCHIVE_PASSWORD", row.get("ARCHIVE_PASSWORD"));
			backupDetails.put("LATEST_BACKUP_IDENTIFIER", row.get("LATEST_BACKUP_IDENTIFIER"));
			backupDetails.put("USERS", getConfiguredUsers(backupId));
			// ENABLED is true only when the scheduler reports status 3 for this schedule's
			// SCHEDULE_ID; any other status gives false.
			backupDetails.put("ENABLED", GBackupScheduler.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID"))==3);
			backupDetails.put("ACCOUNT_NAME", GAccountUtil.getAccountNameForUI((Long)row.get("ACCOUNT_ID")));
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return backupDetails;
	}
	
	/**
	 * Cleans up a backup's storage on a new thread and returns at once, so callers cannot wait on
	 * or see the outcome except through the log. Order inside the thread: temp table, then the
	 * four ES index patterns, then the repository folder "gsuite/<backupId>", built with the
	 * platform file separator.
	 */
	public static void triggerDeleteBackupData(long backupId,long repositoryId) {
		new Thread(() -> {
			GUtil.getLogger().logInfo("Deleting temp table created for Backup_"+backupId);
			GBackupTempTableDumper.deleteTempTable(backupId);
			GUtil.getLogger().logInfo("Deleting ES indices created for Backup_"+backupId+" - "+GUtil.getBackupIndexNamePattern(backupId, 5), GUtil.getBackupIndexNamePattern(backupId, 4), GUtil.getRestoreTreeIndexNamePattern(backupId), GUtil.getRestoreMailboxContentIndexNamePattern(backupId));
			// deleteIndexAsync only starts each deletion, so the repository delete below may begin
			// before the index deletions finish.
			ESIndexer.deleteIndexAsync(GUtil.getBackupIndexNamePattern(backupId, 5));
			ESIndexer.deleteIndexAsync(GUtil.getBackupIndexNamePattern(backupId, 4));
			ESIndexer.deleteIndexAsync(GUtil.getRestoreTreeIndexNamePattern(backupId));
			ESIndexer.deleteIndexAsync(GUtil.getRestoreMailboxContentIndexNamePattern(backupId));
			GUtil.getLogger().logInfo("Deleting backup data of Backup_"+backupId,String.valueOf(repositoryId),"gsuite"+File.separator+backupId);
			// The repository path must match the folder the backup data is written under; if it
			// differs, the repository call removes nothing under the backup.
			JSONObject deleteResponse = RepositoryUtil.deleteBackupData(repositoryId, "gsuite"+File.separator+backupId);
			GUtil.getLogger().logInfo("Delete backup data response of Backup_"+backupId+": "+deleteResponse.toString());
		}).start();
	}
	
	/**
	 * Deletes every schedule of the account one by one through deleteBackupSchedule, passing the
	 * same three flags to each. It stops at the first failure and returns that failure's response,
	 * so schedules handled before it stay deleted and the rest remain.
	 */
	public static GResponse deleteAllBackupSchedules(long accountId, boolean stopRunningOperations, boolean deleteBackup, boolean forceDeleteFromDBEvenIfRepoIsNotConnected) {
		try {
			GResponse response = GBackupConfigurationServer.getAllBackupSchedules(accountId, false,"BACKUP_ID");
			if(!response.isSuccessful()) {
				return response;
			}
			JSONArray schedules = response.getJSONArray("SCHEDULES");
			// Each iteration reassigns response, so a successful run ends with the fresh success
			// built below rather than the last schedule's response.
			for (int i = 0; i < schedules.length(); i++) {
				response = deleteBackupSchedule(schedules.getJSONObject(i).getLong("BACKUP_ID"), stopRunningOperations, deleteBackup, forceDeleteFromDBEvenIfRepoIsNotConnected);
				if(!response.isSuccessful()) {
					return response;
				}
			}
			response = new GResponse().success();
			return response;
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return new GResponse().failed();
	}
	
	/**
	 * Removes a schedule in up to three ways. With deleteBackup false it only sets IS_DELETED on
	 * the row. With deleteBackup true and the repository free, it deletes the row and starts the
	 * asynchronous data cleanup. When the repository is busy and force is set, it deletes the row
	 * and leaves the stored data alone. The finally block then clears the automation settings and
	 * operation-manager entries, but only when the response ended successful.
	 */
	public static GResponse deleteBackupSchedule(long backupId, boolean stopRunningOperations, boolean deleteBackup, boolean forceDeleteFromDBEvenIfRepoIsNotConnected) {
		GResponse response = new GResponse();
		String backupScheduleName = "";
		Long accountId = null;
		try {
			// A null result means no schedule row or a failed read. The response then never
			// becomes successful and falls through to the delete_failed message with an empty
			// schedule name.
			DataObject dataObject = getBackupScheduleObject(backupId);
			if (dataObject!=null) {
				Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
				response.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
				response.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
				accountId = (Long) row.get("ACCOUNT_ID");
				backupScheduleName = (String) row.get("BACKUP_SCHEDULE_NAME");
				// The scheduler entry is removed before any branch below runs. If it cannot be
				// removed, nothing else is changed and the method reports delete_failed.
				if(GBackupScheduler.deleteSchedule((Long) row.get("SCHEDULE_ID"))) {
					// Stopping runs comes before the row change so that running jobs are halted
					// while the schedule row they belong to still exists.
					if(stopRunningOperations) {
						GOperationsManager.stopBackup(backupId, deleteBackup);
						GOperationsManager.stopBackupDependentJobs(backupId,deleteBackup);
					} 
					// Soft delete: the row and its data stay and only IS_DELETED is set, which
					// getSchedulesFromRepositoryId can filter on.
					if(!deleteBackup) {
						row.set("IS_DELETED", true);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
						response.success("rmp.o365.backup.delete_success",backupScheduleName);
					}
					
					else {
						// Both the data repository and its meta (ES) repository are resolved,
						// because the in-use check below has to consider the node as well as the
						// repository.
						Long repositoryId = (Long) row.get("REPOSITORY_ID");
						RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
						RepositoryMapper metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repositoryId);
						// The repository counts as busy if the meta repository node is in use,
						// this backup's repository change holds the repository, or the ES node is
						// still starting up. Deleting data in any of these states is refused
						// unless forced.
						if (ESClusterUtil.isNodeInUse(metaRepositoryMapper) ||repositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_REPOSITORY_CHANGE,backupId)||ESUtil.isNodeStartingDuringProductStartup(repositoryId)) {
							if(!forceDeleteFromDBEvenIfRepoIsNotConnected) {
								response.failed("rmp.admin.dm.repository_in_use");
								return response;
							}
							else {
								// Forced path: only the row is deleted; triggerDeleteBackupData is
								// not called, so the stored backup data and indices are left as
								// they are.
								CommonUtil.getPersistence().delete(row);
								response.success("rmp.o365.backup.delete_success",backupScheduleName);
							}
						}
						else {
							// Cleanup starts before the row is deleted; it runs on its own thread
							// and needs only backupId and repositoryId, not the row.
							triggerDeleteBackupData(backupId, repositoryId);
							CommonUtil.getPersistence().delete(row);
							response.success("rmp.o365.backup.delete_success",backupScheduleName);
						}
					}
				}
			}
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// Runs after the early repository_in_use return too, but that response is not
			// successful, so no cleanup happens then.
			if(response.isSuccessful()) {
				GAccountUtil.resetBackupAutomationSettings(accountId, backupId);
				GOperationsManager.deleteBackup(backupId);
				GOperationsManager.deleteBackupDependentJobs(backupId);
			}
		}
		// Reached on every path except the early return. A repository_in_use failure therefore
		// keeps its own message, while other failures become delete_failed naming the schedule.
		if(!response.isSuccessful()) {
			response.failed("rmp.o365.backup.delete_failed",backupScheduleName);
		}
		return response;
	}
	
	/**
	 * Loads the full schedule row, returning null both when no row matches and when the query
	 * throws, so a null result does not tell the caller which case occurred.
	 */
	public static DataObject getBackupScheduleObject(long backupId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()) {
				return null;
			}
			return dataObject;
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	
	/**
	 * Moves a backup from one repository to another. It first moves the ES indices by changing
	 * their routing allocation to the new node, then discards the old data and marks every earlier
	 * run, step and restore as needing the new location. Any later step can fail without undoing
	 * the earlier ones, because each helper logs its own exceptions.
	 */
	public static GResponse updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId) {
		GResponse response = new GResponse();
		try {
			GUtil.getLogger().logAPICall("Backup_"+backupId+" "+oldRepositoryId+" to "+changeRepositoryId);
			RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
			RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
			// The move is refused if the source repository is busy with this backup's backup,
			// restore or export, with node operations, or if the target is in use by the node
			// manager. Every check runs before any change is made.
			if (srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_BACKUP,backupId) ||srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_RESTORE,backupId)|| srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_EXPORT,backupId)||srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) ||targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)) {
				response.failed("rmp.admin.dm.repository_in_use");
				return response;
			}
			// The template name and the four index patterns tie the new routing setting to this
			// backup's tree, content, restore-tree and restore-mailbox indices, including ones
			// created later through the template.
			String templateName = "routing_allocation_gsuite_backup_"+backupId;
			JSONArray indexes = new JSONArray().put(GUtil.getBackupIndexNamePattern(backupId, 4)).put(GUtil.getBackupIndexNamePattern(backupId, 5)).put(GUtil.getRestoreTreeIndexNamePattern(backupId)).put(GUtil.getRestoreMailboxContentIndexNamePattern(backupId));
			// The target node name comes from the target's meta repository details; getString
			// throws if NODE_NAME is absent, and the catch then leaves the response unsuccessful.
			String changeNode = RepositoryUtil.getMetaRepositoryDetails(changeRepositoryId).getString("NODE_NAME");
			JSONObject routingSetting = new JSONObject();
			routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
			// move the backup's indices to the node of the new repository
			if(!UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status").equalsIgnoreCase("Success")) {
				response.failed();
				return response;
			}
			// Old data is deleted only after the routing change succeeded, so a failed index move
			// leaves the source repository intact.
			triggerDeleteBackupData(backupId, oldRepositoryId);
			// Clears sync details and sets UPDATED_FLAG to -1 on every backed-up object of the
			// backup, so the next run does not continue from tokens that point at data now gone.
			resetUpdatedFlagAndDeleteSyncDetails(backupId.longValue());
			// Every operation of the backup is set to status 4, whatever its current status,
			// followed by step type 6 rows and the restore records through GRestoreUtil.
			updateBackupOperationStatuses(backupId, 4);
			updateStepStatusesForRepositoryChange(backupId);
			GRestoreUtil.updateRestoreOperationStatuses(backupId, 4);
			GRestoreUtil.updateStepStatuses(backupId, 9, 4);
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Hands a new GBackupCollector to the common thread pool and returns before the backup runs;
	 * exceptions inside the run do not reach this caller.
	 */
	public static void initiateBackup(long backupId, String initiator,String sessionId) throws Exception {
		GUtil.getCommonThreadPool().runTask(new GBackupCollector(backupId, initiator,sessionId));
	}
	
	/**
	 * Creates the operation row for a new run with BACKUP_STATUS -2, registers a matching tracker
	 * entry, and audits the start when a session id is present. It returns the new
	 * BACKUP_IDENTIFIER and the start Date, and the Date's millisecond value is the one stored as
	 * BACKUP_TIME. Exceptions propagate, and the row is already stored by the time the tracker
	 * info is built, so a later failure leaves the row behind with status -2.
	 */
	public static Tuple<Long, Date> addNewBackupOperation(GBackupCollector backupCollector) throws Exception {
		Date date = new Date();
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("RMPGSuiteBackupOperation");
		DataAccess.generateValues(row);
		row.set("BACKUP_ID",backupCollector.getBackupId());
		row.set("BACKUP_TIME",date.getTime());
		row.set("BACKUP_STATUS",-2);
		row.set("BACKUP_FAILURE_MESSAGE",null);
		row.set("SECRET_KEY",backupCollector.getSecretKey());
		row.set("INITIATOR", backupCollector.getInitiator());
		dataObject.addRow(row);
		// The identifier is read right after generateValues and before the add, so the value
		// returned is the one the row is stored under.
		long backupIdentifier = (long) row.get("BACKUP_IDENTIFIER");
		CommonUtil.getPersistence().add(dataObject);
		HashMap<String,Object> meTrackerInfo = new HashMap<String, Object>();
		// Account and repository come from two separate schedule reads; each throws if the
		// schedule row is gone.
		long accountId = getAccountId(backupCollector.getBackupId());
		meTrackerInfo.put("ACCOUNT_ID",accountId);
		meTrackerInfo.put("OPERATION_ID", backupIdentifier);
		meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.GSUITE.ordinal());
		meTrackerInfo.put("OPERATION_TYPE", OperationType.Backup.ordinal());
		long repositoryId = getRepositoryId(backupCollector.getBackupId());
		meTrackerInfo.put("REPOSITORY_ID",repositoryId);
		meTrackerInfo.put("START_TIME",new Timestamp(Calendar.getInstance().getTime().getTime()));
		meTrackerInfo.put("STATUS", -2);
		meTrackerInfo.put("STATUS_MESSAGE", "GSUITE "+OperationType.Backup.name()+" QUEUED");
		meTrackerInfo.put("INITIATOR", backupCollector.getInitiator());
		// OBJECTS_ARRAY fixes the order mail, calendar, contacts, drive. The OBJECTS_COUNT arrays
		// written by updateRunningBackupOperation and finishBackupOperation use the same order, so
		// the counts line up with these names.
		JSONArray objects = new JSONArray();
		objects.put("MAILS");
		objects.put("CALENDAR");
		objects.put("CONTACTS");
		objects.put("DRIVES");
		JSONArray objectsCount = new JSONArray();
		objectsCount.put(0);
		objectsCount.put(0);
		objectsCount.put(0);
		objectsCount.put(0);
		meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
		meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
		meTrackerInfo.put("DURATION", 0);
		MeTrackerUtil.insertOperationInfo(meTrackerInfo);
		// The audit record is created only for runs with a session id. Its key is kept on the
		// collector so the later updates can find it; its type is 91 and its status is the -2 just
		// stored.
		if(backupCollector.getSessionId()!=null) {
			backupCollector.setAuditPK(GUtil.fillAuditDetails(backupCollector.getBackupScheduleName()+" ("+backupCollector.getAccountName()+")", 91, (int) row.get("BACKUP_STATUS")));
		}
		return new Tuple<Long,Date>(backupIdentifier,date);
	}
	
	/**
	 * Reads ACCOUNT_ID of the schedule directly through DataAccess. It expects the schedule row to
	 * exist; the unboxing cast fails on a missing row or a null ACCOUNT_ID.
	 */
	public static long getAccountId(long backupId) throws DataAccessException {
         Criteria criteria = new Criteria(new Column("RMPGSuiteBackupSchedule","BACKUP_ID"), backupId, QueryConstants.EQUAL);
         DataObject dobj = DataAccess.get("RMPGSuiteBackupSchedule", criteria);
         Row row = dobj.getFirstRow("RMPGSuiteBackupSchedule");
		 long accountId = (long) row.get("ACCOUNT_ID");
		 return accountId;
	}
	
	/**
	 * Same lookup as getAccountId, but for REPOSITORY_ID; both read the full schedule row and keep
	 * one column.
	 */
	public static long getRepositoryId(long backupId) throws DataAccessException {
         Criteria criteria = new Criteria(new Column("RMPGSuiteBackupSchedule","BACKUP_ID"), backupId, QueryConstants.EQUAL);
         DataObject dobj = DataAccess.get("RMPGSuiteBackupSchedule", criteria);
         Row row = dobj.getFirstRow("RMPGSuiteBackupSchedule");
		 long repositoryId = (long) row.get("REPOSITORY_ID");
		 return repositoryId;
	}
	
	/**
	 * Stores the collector's current run identifier on the schedule row. hasRunningBackups and
	 * getBackupScheduleDetails read it from there, so it must be written for a run to count as the
	 * schedule's latest. A missing schedule row is silently skipped.
	 */
	public static void updateLatestBackupIdentifier(GBackupCollector backupCollector) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
				row.set("LATEST_BACKUP_IDENTIFIER", backupCollector.getBackupIdentifier());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(backupCollector, e);
		}
	}
	
	/**
	 * Writes an interim snapshot of the run without closing it. Duration is measured from
	 * BACKUP_TIME, the collector's running totals are copied, and BACKUP_STATUS becomes -4 when
	 * force-terminated or -1 otherwise. The tracker gets STATUS 0 or 1 from the failure test, so
	 * the tracker status and the operation row status use different values here.
	 */
	public static void updateRunningBackupOperation(GBackupCollector backupCollector) {
		try {
			DataObject dataObject = getBackupOperationDataObject(backupCollector.getBackupIdentifier());
			Row row = dataObject.getFirstRow("RMPGSuiteBackupOperation");
			long startTime = (long) row.get("BACKUP_TIME");
			// Example: BACKUP_TIME 1,000,000 and now 1,045,000 give a BACKUP_DURATION of 45,000
			// ms.
			row.set("BACKUP_DURATION",  System.currentTimeMillis() - startTime);
			row.set("MAIL_ITEMS_COUNT", backupCollector.getMailItemsCount());
			row.set("MAIL_ITEMS_SIZE", backupCollector.getMailItemsSize());
			row.set("CONTACT_ITEMS_COUNT", backupCollector.getContactsItemsCount());
			row.set("CONTACT_ITEMS_SIZE", backupCollector.getContactsItemsSize());
			row.set("CALENDAR_ITEMS_COUNT", backupCollector.getCalendarItemsCount());
			row.set("CALENDAR_ITEMS_SIZE", backupCollector.getCalendarItemsSize());
			row.set("DRIVE_ITEMS_COUNT", backupCollector.getDriveItemsCount());
			row.set("DRIVE_ITEMS_SIZE", backupCollector.getDriveItemsSize());
			// The status has to be set before the audit update below, which reads it back from the
			// row.
			row.set("BACKUP_STATUS", backupCollector.isForceTerminated() ? -4 : -1);
			row.set("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			row.set("WARNING_COUNT", backupCollector.getWarningUsers());
			row.set("FAILURE_COUNT", backupCollector.getFailedUsers());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			// When integrated to ADMP, the audit update is skipped here; only the row and the
			// tracker change.
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				GUtil.updateAuditDetails(backupCollector.getAuditPK(), (Integer) row.get("BACKUP_STATUS"));
			}
			JSONArray itemsCount = new JSONArray();
			long duration = System.currentTimeMillis() - startTime;
			itemsCount.put(backupCollector.getMailItemsCount());
			itemsCount.put(backupCollector.getCalendarItemsCount());
			itemsCount.put(backupCollector.getContactsItemsCount());
			itemsCount.put(backupCollector.getDriveItemsCount());
			long operationId=(long)row.get("BACKUP_IDENTIFIER");
			HashMap<String,Object> meTrackerInfo = new HashMap<String, Object>();
			JSONArray objectsCount = new JSONArray();
			objectsCount.put(backupCollector.getMailItemsCount());
			objectsCount.put(backupCollector.getCalendarItemsCount());
			objectsCount.put(backupCollector.getContactsItemsCount());
			objectsCount.put(backupCollector.getDriveItemsCount());
			// Totals add the four item types. Example: 10 mail, 2 contacts, 3 calendar and 5 drive
			// items give ITEMS_COUNT 20; sizes are summed the same way into BACKUP_SIZE.
			long backupItemsCount = backupCollector.getMailItemsCount() + backupCollector.getContactsItemsCount() + backupCollector.getCalendarItemsCount() + backupCollector.getDriveItemsCount();
			long backupSize = backupCollector.getMailItemsSize() + backupCollector.getContactsItemsSize() + backupCollector.getCalendarItemsSize() + backupCollector.getDriveItemsSize();
			meTrackerInfo.put("DURATION", duration);
			meTrackerInfo.put("SUCCESS_COUNT",backupCollector.getSuccessfulUsers());
			meTrackerInfo.put("WARNING_COUNT", backupCollector.getWarningUsers());
			meTrackerInfo.put("FAILURE_COUNT", backupCollector.getFailedUsers());
			meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
			meTrackerInfo.put("ITEMS_COUNT",backupItemsCount);
			meTrackerInfo.put("BACKUP_SIZE",backupSize);
			// Tracker STATUS is 0 if at least one user failed or the collector holds a failure
			// message, otherwise 1.
			meTrackerInfo.put("STATUS", backupCollector.getFailedUsers()>0 || backupCollector.getFailureMessage()!=null ? 0 : 1);
			meTrackerInfo.put("STATUS_MESSAGE",backupCollector.getFailureMessage() !=null ? backupCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(operationId, MeTrackerUtil.Module.GSUITE.ordinal(),OperationType.Backup.ordinal(), meTrackerInfo);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(backupCollector, e);
		}
	}
	
	/**
	 * Closes a run. It writes final duration, per-type counts and sizes, status and failure
	 * message, updates the tracker with the same totals, and records the outcome in the audit
	 * entry. The status rule is the one the tracker uses: 0 with any failed user or failure
	 * message, else 1. The failure message is stored as its string form and parsed back as an i18n
	 * array for the audit text.
	 */
	public static void finishBackupOperation(GBackupCollector backupCollector) {
		try {
			DataObject dataObject = getBackupOperationDataObject(backupCollector.getBackupIdentifier());
			Row row = dataObject.getFirstRow("RMPGSuiteBackupOperation");
			long startTime = (long) row.get("BACKUP_TIME");
			row.set("BACKUP_DURATION",  System.currentTimeMillis() - startTime);
			row.set("MAIL_ITEMS_COUNT", backupCollector.getMailItemsCount());
			row.set("MAIL_ITEMS_SIZE", backupCollector.getMailItemsSize());
			row.set("CONTACT_ITEMS_COUNT", backupCollector.getContactsItemsCount());
			row.set("CONTACT_ITEMS_SIZE", backupCollector.getContactsItemsSize());
			row.set("CALENDAR_ITEMS_COUNT", backupCollector.getCalendarItemsCount());
			row.set("CALENDAR_ITEMS_SIZE", backupCollector.getCalendarItemsSize());
			row.set("DRIVE_ITEMS_COUNT", backupCollector.getDriveItemsCount());
			row.set("DRIVE_ITEMS_SIZE", backupCollector.getDriveItemsSize());
			// Example: 0 failed users and no failure message give status 1; 1 failed user gives 0
			// even when the others succeeded.
			row.set("BACKUP_STATUS", backupCollector.getFailedUsers()>0 || backupCollector.getFailureMessage()!=null ? 0 : 1);
			row.set("BACKUP_FAILURE_MESSAGE", backupCollector.getFailureMessage() !=null ? backupCollector.getFailureMessage().toString() : null);
			row.set("SUCCESS_COUNT", backupCollector.getSuccessfulUsers());
			row.set("WARNING_COUNT", backupCollector.getWarningUsers());
			row.set("FAILURE_COUNT", backupCollector.getFailedUsers());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			// In non-ADMP mode the audit entry is updated here and again at the end of the method
			// with the same parameters; the update at the end runs in both modes.
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				// Duration is shown in whole seconds: 125,400 ms becomes 125 before
				// formatTimeUnit.
				JSONObject backupParams = new JSONObject().put("Duration", GeneralUtil.formatTimeUnit((long) row.get("BACKUP_DURATION")/1000));
				if(row.get("BACKUP_FAILURE_MESSAGE")!=null) {
					backupParams.put("Failure message", ResourceBundleUtil.parseI18NJSONArray(row.get("BACKUP_FAILURE_MESSAGE")));
				}
				backupParams.put("Successful users", row.get("SUCCESS_COUNT"));
				backupParams.put("Warning users", row.get("WARNING_COUNT"));
				backupParams.put("Failed users", row.get("FAILURE_COUNT"));
				JSONObject hiddenParams = new JSONObject();
				hiddenParams.put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"));
				hiddenParams.put("type", 91);
				JSONObject auditParams = new JSONObject().put("NORMAL", backupParams).put("HIDDEN", hiddenParams);
				GUtil.updateAuditDetails(backupCollector.getAuditPK(), (Integer) row.get("BACKUP_STATUS"), auditParams);
			}
			JSONArray itemsCount = new JSONArray();
			// This duration is read from the clock again, so the tracker's DURATION can be
			// slightly larger than the BACKUP_DURATION stored above.
			long duration = System.currentTimeMillis() - startTime;
			itemsCount.put(backupCollector.getMailItemsCount());
			itemsCount.put(backupCollector.getCalendarItemsCount());
			itemsCount.put(backupCollector.getContactsItemsCount());
			itemsCount.put(backupCollector.getDriveItemsCount());
			long operationId=(long)row.get("BACKUP_IDENTIFIER");
			HashMap<String,Object> meTrackerInfo = new HashMap<String, Object>();
			JSONArray objectsCount = new JSONArray();
			objectsCount.put(backupCollector.getMailItemsCount());
			objectsCount.put(backupCollector.getCalendarItemsCount());
			objectsCount.put(backupCollector.getContactsItemsCount());
			objectsCount.put(backupCollector.getDriveItemsCount());
			long backupItemsCount = backupCollector.getMailItemsCount() + backupCollector.getContactsItemsCount() + backupCollector.getCalendarItemsCount() + backupCollector.getDriveItemsCount();
			long backupSize = backupCollector.getMailItemsSize() + backupCollector.getContactsItemsSize() + backupCollector.getCalendarItemsSize() + backupCollector.getDriveItemsSize();
			meTrackerInfo.put("DURATION", duration);
			meTrackerInfo.put("SUCCESS_COUNT",backupCollector.getSuccessfulUsers());
			meTrackerInfo.put("WARNING_COUNT", backupCollector.getWarningUsers());
			meTrackerInfo.put("FAILURE_COUNT", backupCollector.getFailedUsers());
			meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
			meTrackerInfo.put("ITEMS_COUNT",backupItemsCount);
			meTrackerInfo.put("BACKUP_SIZE",backupSize);
			meTrackerInfo.put("STATUS", backupCollector.getFailedUsers()>0 || backupCollector.getFailureMessage()!=null ? 0 : 1);
			meTrackerInfo.put("STATUS_MESSAGE",backupCollector.getFailureMessage() !=null ? backupCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(operationId, MeTrackerUtil.Module.GSUITE.ordinal(),OperationType.Backup.ordinal(), meTrackerInfo);
			// The audit parameters are rebuilt from the row that was just written, so the audit
			// shows exactly the stored values.
			JSONObject backupParams = new JSONObject().put("Duration", GeneralUtil.formatTimeUnit((long) row.get("BACKUP_DURATION")/1000));
			if(row.get("BACKUP_FAILURE_MESSAGE")!=null) {
				backupParams.put("Failure message", ResourceBundleUtil.parseI18NJSONArray(row.get("BACKUP_FAILURE_MESSAGE")));
			}
			backupParams.put("Successful users", row.get("SUCCESS_COUNT"));
			backupParams.put("Warning users", row.get("WARNING_COUNT"));
			backupParams.put("Failed users", row.get("FAILURE_COUNT"));
			JSONObject hiddenParams = new JSONObject();
			hiddenParams.put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"));
			hiddenParams.put("type", 91);
			JSONObject auditParams = new JSONObject().put("NORMAL", backupParams).put("HIDDEN", hiddenParams);
			GUtil.updateAuditDetails(backupCollector.getAuditPK(), (Integer) row.get("BACKUP_STATUS"), auditParams);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(backupCollector, e);
		}
	}
	
	/**
	 * Returns one column of a run's operation row by name, or null if that column holds null or
	 * any step throws.
	 */
	public static Object getBackupDetails(long backupIdentifier, String columnName) {
		try {
			DataObject dataObject = getBackupOperationDataObject(backupIdentifier);
			Row row = dataObject.getFirstRow("RMPGSuiteBackupOperation");
			return row.get(columnName);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	
	/**
	 * Loads the full operation row for one run. It does not check for an empty result; callers
	 * call getFirstRow on what it returns.
	 */
	public static DataObject getBackupOperationDataObject(long backupIdentifier) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
		selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
		return CommonUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * Sets one status on every operation row of the backup, regardless of each row's current
	 * status.
	 */
	private static void updateBackupOperationStatuses(long backupId, int status) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackupOperation");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("BACKUP_STATUS", status);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Pages through the finished runs of a schedule; runs still in a running status are excluded.
	 * Paging is keyed on BACKUP_IDENTIFIER: GREATER_THAN gives ascending rows after that id,
	 * LESS_THAN gives descending rows before it, and with neither the newest come first.
	 * GREATER_THAN wins if both are sent. FROM and SIZE then set the Range, and a SIZE of 0
	 * returns no rows, only TOTAL when NEED_TOTAL is set.
	 */
	public static GResponse getBackupOperations(JSONObject params) {
		GResponse response = new GResponse();
		try {
			long backupId = params.getLong("BACKUP_ID");
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			// has() decides whether the key is present; optLong alone would turn a missing key
			// into 0 and make it a filter.
			Long greaterThan = params.has("GREATER_THAN") ? params.optLong("GREATER_THAN") : null;
			Long lessThan = params.has("LESS_THAN") ? params.optLong("LESS_THAN") : null;
			JSONObject timeRange = params.has("TIME_RANGE") ? params.getJSONObject("TIME_RANGE") : null;
			if(needTotal) {
				response.put("TOTAL", 0);
			}
			response.put("BACKUPS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
			if(greaterThan != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), greaterThan, QueryConstants.GREATER_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER", true));
			}
			else if(lessThan != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), lessThan, QueryConstants.LESS_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER", false));
			}
			else {
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER", false));
			}
			// Any label other than "Custom Range" is replaced by DateUtil.getDateWithLabel, so
			// START_TIME and END_TIME are taken from the request only for custom ranges. Both
			// bounds are inclusive and parsed as yyyy-MM-dd HH:mm.
			if(timeRange!=null) {
				String rangeType = timeRange.getString("LABEL");
				if(!rangeType.equals("Custom Range")) {
					timeRange = DateUtil.getDateWithLabel(rangeType);
				}
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_TIME"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("START_TIME")).getTime(), QueryConstants.GREATER_EQUAL);
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_TIME"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("END_TIME")).getTime(), QueryConstants.LESS_EQUAL);
			}
			selectQuery.setCriteria(criteria);
			// The same query serves for the total and the page, so the range is set to FULL_RANGE
			// for counting and replaced by the page range before rows are fetched.
			if(needTotal) {
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			if(size!=0) {
				selectQuery.setRange(new Range(from, size));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupOperation");
					while (rows.hasNext()) {
						Row row = rows.next();
						JSONObject backup = DBUtil.getAsJSON(row);
						// The run's secret key and initiator are removed before the row goes to
						// the UI; the other columns pass through DBUtil.getAsJSON as stored.
						backup.remove("SECRET_KEY");
						backup.remove("INITIATOR");
						backup.put("BACKUP_TIME_FORMATTED",DateTimeUtil.formatDate((long) row.get("BACKUP_TIME")));
						// Duration is cut to whole seconds by integer division: 90,500 ms gives
						// 90.
						backup.put("BACKUP_DURATION_FORMATTED",GeneralUtil.formatTimeUnit((long) row.get("BACKUP_DURATION")/1000));
						backup.put("MAIL_ITEMS_SIZE",GeneralUtil.formatSize("0.#",(Long) row.get("MAIL_ITEMS_SIZE")));
						backup.put("CONTACT_ITEMS_SIZE",GeneralUtil.formatSize("0.#",(Long) row.get("CONTACT_ITEMS_SIZE")));
						backup.put("CALENDAR_ITEMS_SIZE",GeneralUtil.formatSize("0.#",(Long) row.get("CALENDAR_ITEMS_SIZE")));
						backup.put("DRIVE_ITEMS_SIZE",GeneralUtil.formatSize("0.#",(Long) row.get("DRIVE_ITEMS_SIZE")));
						backup.put("BACKUP_FAILURE_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row.get("BACKUP_FAILURE_MESSAGE")));
						response.getJSONArray("BACKUPS").put(backup);
					}
				}
			}
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Pages through one user's results in one schedule, one entry per run, joined to that user's
	 * step row to get status, message, time and duration. Steps still in a running status are left
	 * out. Paging, GREATER_THAN/LESS_THAN and TOTAL follow getBackupOperations. The time range
	 * filters on the step TIME_STAMP rather than the run's BACKUP_TIME.
	 */
	public static GResponse getBackupOperationsOfUser(JSONObject params) {
		GResponse response = new GResponse();
		try {
			long backupId = params.getLong("BACKUP_ID");
			long userUniqueId = params.getLong("USER_UNIQUE_ID");
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			Long greaterThan = params.has("GREATER_THAN") ? params.optLong("GREATER_THAN") : null;
			Long lessThan = params.has("LESS_THAN") ? params.optLong("LESS_THAN") : null;
			JSONObject timeRange = params.has("TIME_RANGE") ? params.getJSONObject("TIME_RANGE") : null;
			if(needTotal) {
				response.put("TOTAL", 0);
			}
			response.put("USER_BACKUPS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
			// The LEFT_JOIN keeps objects that have no step row, but the step-status condition
			// below is a plain AND on a step column.
			Join join = new Join("RMPGSuiteBackedUpObjects", "RMPGSuiteBackupSteps", new String[] {"STEP_ID"},new String[] {"STEP_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "UPDATED_FLAG"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_MESSAGE"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "TIME_STAMP"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_DURATION"));
			// The select order above fixes the model column indices read below: 0 identifier, 1
			// object id, 2 user, 3 UPDATED_FLAG, 4 step id, 5 message, 6 status, 7 time stamp, 8
			// duration. Reordering the select columns breaks those reads.
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
			if(greaterThan != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), greaterThan, QueryConstants.GREATER_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER", true));
			}
			else if(lessThan != null) {
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), lessThan, QueryConstants.LESS_THAN);
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER", false));
			}
			else {
				selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER", false));
			}
			if(timeRange!=null) {
				String rangeType = timeRange.getString("LABEL");
				if(!rangeType.equals("Custom Range")) {
					timeRange = DateUtil.getDateWithLabel(rangeType);
				}
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "TIME_STAMP"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("START_TIME")).getTime(), QueryConstants.GREATER_EQUAL);
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "TIME_STAMP"), DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", timeRange.getString("END_TIME")).getTime(), QueryConstants.LESS_EQUAL);
			}
			selectQuery.setCriteria(criteria);
			if(needTotal) {
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			// Rows come from a CVTableModel rather than a DataObject because the result spans two
			// joined tables and is read by column index.
			if(size!=0) {
				selectQuery.setRange(new Range(from, size));
				CVTableModel model = DBUtil.getCVTableModel(selectQuery);
				int rowCount = model.getRowCount();
				for (int i = 0; i < rowCount; i++) {
					JSONObject backup = new JSONObject();
					backup.put("BACKUP_IDENTIFIER",model.getValueAt(i, 0));
					backup.put("USER_UNIQUE_ID",model.getValueAt(i, 2));
					// Review and restore is offered only when UPDATED_FLAG equals 63 exactly; a
					// row reset to -1 or cleared by modifyUpdatedFlag to any other value hides it.
					backup.put("SHOW_REVIEW_AND_RESTORE",((int)model.getValueAt(i, 3))==63);
					backup.put("BACKUP_STEP_MESSAGE",ResourceBundleUtil.parseI18NJSONArray(model.getValueAt(i, 5)));
					backup.put("BACKUP_STEP_STATUS",model.getValueAt(i, 6));
					backup.put("TIME_STAMP",model.getValueAt(i, 7));
					backup.put("TIME_STAMP_FORMATTED",DateTimeUtil.formatDate((long)model.getValueAt(i, 7)));
					// Step duration is returned in whole seconds: 61,999 ms becomes 61.
					backup.put("BACKUP_STEP_DURATION",((long)model.getValueAt(i, 8))/1000);
					backup.put("BACKUP_STEP_DURATION_FORMATTED",GeneralUtil.formatTimeUnit(((long)model.getValueAt(i, 8))/1000));
					response.getJSONArray("USER_BACKUPS").put(backup);
				}
			}
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Creates a run's backed-up object for one user, linked to the user's step and holding the
	 * user's sync details as a JSON string. It returns the generated GSUITE_BACKED_UP_OBJ_ID, or
	 * null after a logged failure, which the caller needs to handle before calling
	 * finishUpdateBackupObject.
	 */
	public static Long addNewBackupObject(GUserBackupThread userBackupThread) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPGSuiteBackedUpObjects");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID",userBackupThread.getBackupCollector().getBackupId());
			row.set("BACKUP_IDENTIFIER",userBackupThread.getBackupCollector().getBackupIdentifier());
			row.set("USER_UNIQUE_ID",userBackupThread.getUserUniqueId());
			row.set("STEP_ID",userBackupThread.getStepId());
			row.set("SYNC_DETAILS",userBackupThread.getSyncDetails().toString());
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("GSUITE_BACKED_UP_OBJ_ID");
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(userBackupThread, e);
		}
		return null;
	}
	
	/**
	 * Rewrites only SYNC_DETAILS of the object created by addNewBackupObject, found through the
	 * thread's object id. Counts and flags are set separately by updateCount.
	 */
	public static void finishUpdateBackupObject(GUserBackupThread userBackupThread) {
		try {
			DataObject dataObject = getBackupObject(userBackupThread.getObjId());
			Row row = dataObject.getFirstRow("RMPGSuiteBackedUpObjects");
			row.set("SYNC_DETAILS",userBackupThread.getSyncDetails().toString());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(userBackupThread, e);
		}
	}
	
	/**
	 * Writes per-type counts, sizes and UPDATED_FLAG onto the object rows matching one run and one
	 * user, with a single update query rather than a read-modify-write.
	 */
	public static void updateCount(GCountUpdateObject countUpdateObject) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackedUpObjects");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), countUpdateObject.getBackupIdentifier(), QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), countUpdateObject.getUserUniqueId(), QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("MAIL_ITEMS_COUNT", countUpdateObject.getMailItemsCount());
			updateQuery.setUpdateColumn("MAIL_ITEMS_SIZE", countUpdateObject.getMailItemsSize());
			updateQuery.setUpdateColumn("CONTACT_ITEMS_COUNT", countUpdateObject.getContactsItemsCount());
			updateQuery.setUpdateColumn("CONTACT_ITEMS_SIZE", countUpdateObject.getContactsItemsSize());
			updateQuery.setUpdateColumn("CALENDAR_ITEMS_COUNT", countUpdateObject.getCalendarItemsCount());
			updateQuery.setUpdateColumn("CALENDAR_ITEMS_SIZE", countUpdateObject.getCalendarItemsSize());
			updateQuery.setUpdateColumn("DRIVE_ITEMS_COUNT", countUpdateObject.getDriveItemsCount());
			updateQuery.setUpdateColumn("DRIVE_ITEMS_SIZE", countUpdateObject.getDriveItemsSize());
			updateQuery.setUpdateColumn("UPDATED_FLAG", countUpdateObject.getSuccessfulFlag());
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Recomputes counts for the given backed-up objects. Objects whose index lookup returned ""
	 * are skipped. Objects with no tree index get UPDATED_FLAG 0 and are persisted at once. The
	 * rest go to GCountUpdateObject, on the UI pool when uiCall is set and inline otherwise. Only
	 * the inline path is given the shared indexer, and it is flushed and closed after the loop.
	 */
	public static void updateBackupObjectsCountAndSize(ArrayList<Long> backupObjIds,boolean uiCall ) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"), backupObjIds.toArray(new Long[0]), QueryConstants.IN);
			DataObject dataObject =  getBackupObject(criteria);
			if (!dataObject.isEmpty()) {
				ESIndexer indexer = new ESIndexer("GCountUpdateObject");
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackedUpObjects");
				while (rows.hasNext()) {
					Row row = rows.next();
					// Index kind 4 is taken as the tree index and 5 as the content index; the
					// content index name is what the count update is given.
					String treeIndexName = GBackupExplorerServer.getIndexName((long)row.get("BACKUP_ID"), (long) row.get("BACKUP_IDENTIFIER"), 4);
					String contentIndexName = GBackupExplorerServer.getIndexName((long)row.get("BACKUP_ID"), (long) row.get("BACKUP_IDENTIFIER"), 5);
					// an empty index name means ES could not be queried; skip such objects
					boolean esFailure = (treeIndexName!=null && treeIndexName.equals("")) || (contentIndexName!=null && contentIndexName.equals(""));
					if(esFailure) {
						continue;
					}
					else if(treeIndexName==null) {
						row.set("UPDATED_FLAG", 0);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
						continue;
					}
					try {
						long backupId = (long) row.get("BACKUP_ID");
						long repositoryId = getRepositoryDetails(backupId).getLong("REPOSITORY_ID");
						// The repository is looked up per row; getRepositoryDetails returns null
						// unless exactly one row matches, and the resulting exception is handled
						// by the inner catch, so one bad row does not stop the others.
						GCountUpdateObject countUpdateObject = new GCountUpdateObject(backupId, (long) row.get("BACKUP_IDENTIFIER"), repositoryId, (long) row.get("USER_UNIQUE_ID"), contentIndexName, (int) row.get("UPDATED_FLAG"), uiCall ? null : indexer);
						// In UI mode the tasks run later on the pool with no indexer, so
						// waitForCompletion below does not wait for them.
						if(uiCall) {
							GUtil.getUiCountUpdateThreadPool().runTask(countUpdateObject);
						}
						else {
							countUpdateObject.run();
						}
					}
					catch (Exception e) {
						// Exceptions whose message contains "already running" are dropped without
						// logging; a null message is still logged.
						if(e.getMessage() == null || !e.getMessage().contains("already running")) {
							GUtil.getLogger().logException(e);
						}
					}
				}
				indexer.waitForCompletion();
				indexer.close();	
			}
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Loads one backed-up object by its generated id; the result may be empty and is not checked
	 * here.
	 */
	private static DataObject getBackupObject(long objectId) throws Exception {
		return getBackupObject(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"), objectId, QueryConstants.EQUAL));
	}
	
	public static DataObject getBackupObject(long userUniqueId, long backupIdentifier) throws Exception {
		return getBackupObject(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL));
	}
	
	/**
	 * Shared loader for backed-up objects; it returns every column of every row matching the
	 * criteria.
	 */
	private static DataObject getBackupObject(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
		selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "*"));
		selectQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * ANDs a mask into UPDATED_FLAG of every object of the given runs and writes all changed rows
	 * in one update. Example: a flag of 63 with mask 59 becomes 59; a flag already 59 stays 59, so
	 * repeated calls with the same mask change nothing further.
	 */
	public static void modifyUpdatedFlag(HashSet<Long> backupIdentifiers,int toAndWith) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "UPDATED_FLAG"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), backupIdentifiers.toArray(new Long[0]), QueryConstants.IN));
			DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackedUpObjects");
				while (rows.hasNext()) {
					Row row = rows.next();
					// -1 marks an invalidated object and is left untouched
					if((int)row.get("UPDATED_FLAG")==-1) {
						continue;
					}
					// The -1 rows are skipped because -1 has all bits set and -1 & mask would
					// equal the mask, turning the marker into an ordinary flag value.
					row.set("UPDATED_FLAG", (int)row.get("UPDATED_FLAG")&toAndWith);
					dataObject.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * For every backed-up object of one backup, sets SYNC_DETAILS to "{}" and UPDATED_FLAG to -1
	 * in one update query. updateRepository calls it so later runs start without old sync tokens.
	 */
	private static void resetUpdatedFlagAndDeleteSyncDetails(long backupId) {
		try {
			GUtil.getLogger().logAPICall("Backup_"+backupId);
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackedUpObjects");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("SYNC_DETAILS", new JSONObject().toString());
			updateQuery.setUpdateColumn("UPDATED_FLAG", -1);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Same reset as the private overload but keyed by users, across every backup that holds
	 * objects for them.
	 */
	public static void resetUpdatedFlagAndDeleteSyncDetails(ArrayList<Long> users) {
		try {
			GUtil.getLogger().logAPICall(users.toString());
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackedUpObjects");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), users.toArray(new Long[0]), QueryConstants.IN));
			updateQuery.setUpdateColumn("SYNC_DETAILS", new JSONObject().toString());
			updateQuery.setUpdateColumn("UPDATED_FLAG", -1);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Returns the newest backed-up object's sync details with UPDATED_FLAG and
	 * GSUITE_BACKED_UP_OBJ_ID added. A user with no earlier object gets flag 63 and object id -1
	 * and no sync keys. A failure returns an empty JSONObject, which carries neither key.
	 */
	public static JSONObject getLatestSyncDetails(long userUniqueId, long backupId) {
		try {
			DataObject dataObject = getLatestBackupObject(userUniqueId, backupId);
			if(dataObject.isEmpty()) {
				return new JSONObject().put("UPDATED_FLAG", 63).put("GSUITE_BACKED_UP_OBJ_ID", -1L);
			}
			Row row = dataObject.getFirstRow("RMPGSuiteBackedUpObjects");
			// SYNC_DETAILS must hold a JSON object string; a null column or invalid JSON throws
			// and leads to the empty result.
			return new JSONObject(row.get("SYNC_DETAILS").toString()).put("UPDATED_FLAG", row.get("UPDATED_FLAG")).put("GSUITE_BACKED_UP_OBJ_ID", row.get("GSUITE_BACKED_UP_OBJ_ID"));
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return  new JSONObject();
	}
	
	/**
	 * Blanks the sync tokens kept in each configured user's newest backed-up object and leaves the
	 * other keys as they are. Only keys already present are set to "". Every calendar id under
	 * CALENDAR_SYNC_DETAILS keeps its key with an empty value. Each user's row is written by its
	 * own update.
	 */
	public static void resetLatestSyncDetails(long backupId) {
		try {
			GUtil.getLogger().logAPICall("Backup_"+backupId);
			// The try block encloses the whole loop, so an exception for one user ends the loop
			// and later users keep their tokens. A null user list also ends the method here,
			// inside the try.
			for(Long userUniqueId : GBackupUtil.getConfiguredUsers(backupId)) {
				DataObject dataObject = getLatestBackupObject(userUniqueId, backupId);
				if(dataObject.isEmpty()) {
					continue;
				}
				Row row = dataObject.getFirstRow("RMPGSuiteBackedUpObjects");
				JSONObject latestSyncDetails = new JSONObject(row.get("SYNC_DETAILS").toString());
				// clear the sync tokens so that the next backup starts afresh
				if(latestSyncDetails.has("MAIL_HISTORY_ID")) {
					latestSyncDetails.put("MAIL_HISTORY_ID", "");
				}
				if(latestSyncDetails.has("CONTACTS_SYNC_TOKEN")) {
					latestSyncDetails.put("CONTACTS_SYNC_TOKEN", "");
				}
				if(latestSyncDetails.has("CALENDAR_SYNC_DETAILS")) {
					for(String calendarId : latestSyncDetails.getJSONObject("CALENDAR_SYNC_DETAILS").keySet()) {
						latestSyncDetails.getJSONObject("CALENDAR_SYNC_DETAILS").put(calendarId, "");
					}
				}
				if(latestSyncDetails.has("DRIVE_PAGE_TOKEN")) {
					latestSyncDetails.put("DRIVE_PAGE_TOKEN", "");
				}
				row.set("SYNC_DETAILS", latestSyncDetails);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Fetches at most one backed-up object: the user's row in this backup with the highest
	 * BACKUP_IDENTIFIER, taken by sorting descending and limiting to Range(1, 1).
	 */
	private static DataObject getLatestBackupObject(long userUniqueId, long backupId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
		selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER", false));
		selectQuery.setRange(new Range(1, 1));
		return CommonUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * Inserts a step row and returns its generated STEP_ID, or null after a logged failure. A null
	 * step or step message is stored as "", which updateStepStatusesForUnmanaging checks for.
	 */
	public static Long addNewStep(GStep backupStep) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPGSuiteBackupSteps");
			DataAccess.generateValues(row);
			row.set("BACKUP_IDENTIFIER",backupStep.getIdentifier());
			row.set("BACKUP_STEP_TYPE",backupStep.getStepType());
			row.set("BACKUP_STEP",backupStep.getStep() == null ? "" : backupStep.getStep().toString());
			row.set("BACKUP_STEP_MESSAGE",backupStep.getStepMessage() == null ? "" : backupStep.getStepMessage().toString());
			row.set("BACKUP_STEP_STATUS",backupStep.getStepStatus());
			row.set("TIME_STAMP",backupStep.getStartTime());
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("STEP_ID");
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Rewrites a step from the GStep. TIME_STAMP keeps the step's start time and duration is now
	 * minus that start. Example: start 2,000 and now 9,500 give 7,500 ms. A null step id throws
	 * and is logged, with no row changed.
	 */
	public static void updateStep(GStep backupStep) {
		try {
			DataObject dataObject = getStepDataObject(backupStep.getStepId().longValue());
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSteps");
			row.set("BACKUP_STEP",backupStep.getStep() == null ? "" : backupStep.getStep().toString());
			row.set("BACKUP_STEP_MESSAGE",backupStep.getStepMessage() == null ? "" : backupStep.getStepMessage().toString());
			row.set("BACKUP_STEP_STATUS",backupStep.getStepStatus());
			row.set("TIME_STAMP",backupStep.getStartTime());
			row.set("BACKUP_STEP_DURATION",  System.currentTimeMillis() - backupStep.getStartTime());
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	private static DataObject getStepDataObject(long stepId) throws Exception {
		return getStepDataObject(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"), stepId, QueryConstants.EQUAL));
	}

	/**
	 * Shared loader for step rows; like getBackupObject, it does not check for an empty result.
	 */
	private static DataObject getStepDataObject(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSteps"));
		selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "*"));
		selectQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * Sets status 4 on type-6 steps of every run of the backup. The inner join to operations is
	 * needed because steps carry only BACKUP_IDENTIFIER, not BACKUP_ID.
	 */
	private static void updateStepStatusesForRepositoryChange(long backupId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackupSteps");
			updateQuery.addJoin(new Join("RMPGSuiteBackupSteps", "RMPGSuiteBackupOperation", new String[] {"BACKUP_IDENTIFIER"}, new String[] {"BACKUP_IDENTIFIER"}, Join.INNER_JOIN));
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_TYPE"), 6, QueryConstants.EQUAL)));
			updateQuery.setUpdateColumn("BACKUP_STEP_STATUS", 4);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Marks every step of the given users with status 5 and adds the unlicensing message, across
	 * all their backups. The join runs from backed-up objects to steps because steps hold no user
	 * id.
	 */
	public static void updateStepStatusesForUnmanaging(ArrayList<Long> users) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
			Join join = new Join("RMPGSuiteBackedUpObjects", "RMPGSuiteBackupSteps", new String[] {"STEP_ID"},new String[] {"STEP_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_MESSAGE"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"), users.toArray(new Long[0]), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSteps");
				while(rows.hasNext()) {
					Row row = rows.next();
					row.set("BACKUP_STEP_STATUS", 5);
					// An empty message becomes the unlicensing key alone. A message that already
					// contains the key is left alone, so running this twice does not append it
					// again.
					if(row.get("BACKUP_STEP_MESSAGE").toString().equals("")) {
						row.set("BACKUP_STEP_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing"));
					}
					else if(!row.get("BACKUP_STEP_MESSAGE").toString().contains("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing")){
						try {
							// append the unlicensing message to the existing step message
							JSONArray stepMessageJSON = new JSONArray(row.get("BACKUP_STEP_MESSAGE").toString());
							JSONArray newStepMessageJSON = new JSONArray();
							// The new message is a template array, "{0}; {1}" followed by the old
							// message array and the unlicensing array, which the i18n parser fills
							// in order.
							newStepMessageJSON.put("{0}; {1}");
							newStepMessageJSON.put(stepMessageJSON);
							newStepMessageJSON.put(ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing"));
							row.set("BACKUP_STEP_MESSAGE", newStepMessageJSON.toString());
						}
						catch (JSONException e) {
							
						}
					}
					dataObject.updateRow(row);
				}
			}
			// Runs even when no steps matched, in which case the DataObject holds no changes to
			// write.
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Counts type-6 steps of a run whose status is no longer running, using a FULL_RANGE table
	 * model; errors give 0.
	 */
	private static long getCompletedUsersCount(long backupIdentifier) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSteps"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN).and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_TYPE"), 6, QueryConstants.EQUAL));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"), true));
			CVTableModel tableModel = DBUtil.getCVTableModel(selectQuery);
			return tableModel.getRowCount();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return 0;
	}
	
	/**
	 * Reads the run's total user count from the type-5 step and returns 0 when that step is
	 * missing or anything fails; failures here are not logged.
	 */
	private static long getTotalUsersCount(long backupIdentifier) {
		try {
			// BACKUP_STEP must hold a JSON array whose element at index 1 parses as a long;
			// anything else throws into the silent catch.
			DataObject dataObject = getStepDataObject(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_TYPE"), 5, QueryConstants.EQUAL));
			if(dataObject.isEmpty()) {
				return 0;
			}
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSteps");
			// the second element of the step holds the total number of users
			return Long.parseLong(new JSONArray(row.get("BACKUP_STEP").toString()).get(1).toString());
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Returns the step ids of a run's users whose PRIMARY_EMAIL contains the search text, so a
	 * short fragment can match many users. The left join keeps objects without a user row, but the
	 * email condition drops them.
	 */
	public static ArrayList<Long> getStepIds(long backupIdentifier, String userName) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
			Join join = new Join("RMPGSuiteBackedUpObjects", "RMPGSuiteUsers", new String[] {"USER_UNIQUE_ID"},new String[] {"USER_UNIQUE_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"), userName, QueryConstants.CONTAINS));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			selectQuery.setRange(DBUtil.FULL_RANGE);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"), true));
			CVTableModel model = DBUtil.getCVTableModel(selectQuery);
			ArrayList<Long> returnValue = new ArrayList<Long>(model.getRowCount());
			for (int i = 0; i < model.getRowCount(); i++) {
				// Column 1 is STEP_ID by the select order above; objects with a null STEP_ID make
				// the unboxing cast throw, and the method then returns an empty list.
				returnValue.add((long) model.getValueAt(i, 1));
			}
			return returnValue;
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return new ArrayList<Long>();
	}
	
	/**
	 * Builds the steps popup for a run: an optional summary, a total count, one page of steps, and
	 * hasWarnings on steps whose user has warnings in this run. The running view shows only
	 * running steps. The other views filter by the showing value and optional searchQuery and are
	 * paged by pageNo and stepsLimit.
	 */
	public static GResponse getBackupSteps(JSONObject params,boolean needSummary) {
		GResponse response = new GResponse();
		try {
			long backupIdentifier = params.getLong("backupIdentifier");
			if(needSummary) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
				Join join = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] {"BACKUP_ID"},new String[] {"BACKUP_ID"}, Join.LEFT_JOIN);
				selectQuery.addJoin(join);
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "MAIL_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "MAIL_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "CONTACT_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "CONTACT_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "CALENDAR_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "CALENDAR_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "DRIVE_ITEMS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "DRIVE_ITEMS_SIZE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_DURATION"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_FAILURE_MESSAGE"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "SUCCESS_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "WARNING_COUNT"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "FAILURE_COUNT"));
				selectQuery.setRange(DBUtil.FULL_RANGE);
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), true));
				CVTableModel model = DBUtil.getCVTableModel(selectQuery);
				// The summary is added only when exactly one operation row matches; otherwise the
				// response carries no summary key.
				if(model.getRowCount()==1) {
					// Column indices follow the select order: 3, 5, 7, 9 are the item counts and
					// 4, 6, 8, 10 the sizes. Example: counts 10, 2, 3 and 5 give
					// BACKUP_ITEMS_COUNT 20. TOTAL_TIME is BACKUP_DURATION in whole seconds.
					JSONObject summary = new JSONObject().put("BACKUP_ID",model.getValueAt(0, 0)).put("BACKUP_IDENTIFIER",model.getValueAt(0, 2)).put("SCHEDULE_NAME",model.getValueAt(0, 1)).put("COMPLETED_USERS",getCompletedUsersCount(backupIdentifier)).put("TOTAL_USERS",getTotalUsersCount(backupIdentifier)).put("BACKUP_ITEMS_COUNT",(long)model.getValueAt(0, 3)+(long)model.getValueAt(0, 5)+(long)model.getValueAt(0, 7)+(long)model.getValueAt(0, 9)).put("BACKUP_SIZE",GeneralUtil.formatSize("0.#",(long)model.getValueAt(0, 4)+(long)model.getValueAt(0, 6)+(long)model.getValueAt(0, 8)+(long)model.getValueAt(0, 10))).put("START_TIME",DateTimeUtil.formatDate((long)model.getValueAt(0, 11))).put("TOTAL_TIME",GeneralUtil.formatTimeUnit((long)model.getValueAt(0, 12)/1000)).put("STATUS",GConstants.getOperationStatusForUIStepsPopupComponent((int)model.getValueAt(0, 13))).put("BACKUP_FAILURE_MESSAGE",model.getValueAt(0, 14)).put("SUCCESS_COUNT",model.getValueAt(0, 15)).put("WARNING_COUNT",model.getValueAt(0, 16)).put("FAILURE_COUNT",model.getValueAt(0, 17));
					response.put("summary",summary);
				}
			}
			int from, size;
			int showing = params.optInt("showing", -1);
			// The running view applies only when isRunning is set and no showing value was sent; a
			// showing value switches to the filtered, paged view.
			boolean isRunningView = params.optBoolean("isRunning") && showing==-1;
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			if(isRunningView) {
				from = 1;
				size = -1;
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
			}
			else {
				// Example: pageNo 2 and stepsLimit 10 give Range(21, 10). Without stepsLimit, from
				// is 1 and size is -1.
				from = params.optInt("pageNo", 0) * params.optInt("stepsLimit", 0) +1;
				size = params.optInt("stepsLimit", -1);
				// showing: 1 successful, 2 warnings, 3 failed, 0 all completed steps
				if(showing==1) {
					criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"),1,QueryConstants.EQUAL);
				}
				else if(showing==2) {
					criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.WARNING_OPERATION_STATUSES, QueryConstants.IN);
		        }
				else if(showing==3) {
					criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.FAILED_OPERATION_STATUSES, QueryConstants.IN);
			    }
				else if(showing==0) {
					criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
				}
				// The search narrows steps to those of users matched by getStepIds. An empty match
				// gives an empty IN list.
				if(params.has("searchQuery") && !params.isNull("searchQuery") && !params.getString("searchQuery").equals("")) {
					criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"),getStepIds(backupIdentifier, params.getString("searchQuery")).toArray(), QueryConstants.IN);
				}
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSteps"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "*"));
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupSteps", "STEP_ID", true));
			response.put("backupsteps", new JSONArray());
			selectQuery.setRange(DBUtil.FULL_RANGE);
			// count is taken over all matching steps before the page range is applied, so it
			// reflects the whole filtered set.
			response.put("count", DBUtil.getCVTableModel(selectQuery).getRowCount());
			selectQuery.setRange(new Range(from,size));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				ArrayList<Long> stepIds = new ArrayList<Long>(DBUtil.getRowsCount(dataObject, "RMPGSuiteBackupSteps"));
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSteps");
				while (rows.hasNext()) {
					Row row = rows.next();
					stepIds.add((long) row.get("STEP_ID"));
					JSONObject stepData = new JSONObject().put("stepId", row.get("STEP_ID")).put("title", ResourceBundleUtil.parseI18NJSONArray(row.get("BACKUP_STEP")))
					.put("reportdata",
							new JSONArray().put(new JSONObject().put("data",GStep.getStepMessage((int)row.get("BACKUP_STEP_STATUS"), row.get("BACKUP_STEP_MESSAGE")))))
					.put("status", GConstants.getOperationStatusForUIStepsPopupComponent((int)row.get("BACKUP_STEP_STATUS"))).put("subtitle",DateTimeUtil.formatDate((long)row.get("TIME_STAMP")))
					.put("hasExpansion", false);
					// Status -1 from the UI mapping gets no duration text; other statuses show the
					// duration in whole seconds.
					if(stepData.getInt("status") == -1) {
						stepData.put("progresstext","");
					}
					else {
						stepData.put("progresstext",GeneralUtil.formatTimeUnit((long)row.get("BACKUP_STEP_DURATION")/1000));
					}
					response.getJSONArray("backupsteps").put(stepData);
				}
				// stepIds keeps page order, so its positions are the indexes in "backupsteps" and
				// link each user back to the entry that shows them.
				selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "STEP_ID"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "STEP_ID"), stepIds.toArray(new Long[0]), QueryConstants.IN));
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					// user id -> position of the user's step in "backupsteps"
					HashMap<Long, Integer> userIds = CollectionUtil.newHashMapWithExpectedSize(DBUtil.getRowsCount(dataObject,"RMPGSuiteBackedUpObjects"));
					rows = dataObject.getRows("RMPGSuiteBackedUpObjects");
					while(rows.hasNext()) {
						Row row = rows.next();
						// Example: page steps [101, 105, 109] with user 7 on step 105 map user 7
						// to index 1. A warning row for user 7 then sets hasWarnings on
						// backupsteps[1].
						userIds.put((long) row.get("USER_UNIQUE_ID"), stepIds.indexOf((long) row.get("STEP_ID")));
					}
					selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupWarnings"));
					selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupWarnings", "GSUITE_BACKUP_WARNING_UNIQUE_ID"));
					selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"));
					selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupWarnings", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), userIds.keySet().toArray(new Long[0]), QueryConstants.IN));
					dataObject = CommonUtil.getPersistence().get(selectQuery);
					if(!dataObject.isEmpty()) {
						HashSet<Integer> hasWarningsIndices  = CollectionUtil.newHashSetWithExpectedSize(DBUtil.getRowsCount(dataObject,"RMPGSuiteBackupWarnings"));
						rows = dataObject.getRows("RMPGSuiteBackupWarnings");
						while(rows.hasNext()) {
							Row row = rows.next();
							hasWarningsIndices.add(userIds.get((long) row.get("USER_UNIQUE_ID")));
						}
						// A set is used because a user with several warnings would otherwise set
						// the same flag repeatedly.
						for (int index : hasWarningsIndices) {
							response.getJSONArray("backupsteps").getJSONObject(index).put("hasWarnings", true);
						}
					}
				}
			}
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Resolves a step to its user and run, then pages that user's warnings for that run in id
	 * order. If no step row matches, userUniqueId and backupIdentifier stay null and are passed as
	 * such into the warnings criteria.
	 */
	public static GResponse getBackupWarnings(JSONObject params) {
		GResponse response = new GResponse();
		try {
			long stepId = params.getLong("STEP_ID");
			Long userUniqueId = null;
			Long backupIdentifier = null;
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			if(needTotal) {
				response.put("TOTAL", 0);
			}
			response.put("WARNINGS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSteps"));
			Join join = new Join("RMPGSuiteBackupSteps", "RMPGSuiteBackedUpObjects", new String[] {"STEP_ID"},new String[] {"STEP_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "STEP_ID"), stepId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPGSuiteBackedUpObjects");
				userUniqueId = (long) row.get("USER_UNIQUE_ID");
				backupIdentifier = (long) row.get("BACKUP_IDENTIFIER");
				response.put("BACKUP_IDENTIFIER",backupIdentifier );
				response.put("USER_UNIQUE_ID",userUniqueId );
			}
			selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupWarnings"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupWarnings", "*"));
			// Warnings are keyed by user and run, not by step, so the step lookup above exists
			// only to find those two values.
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(Column.getColumn("RMPGSuiteBackupWarnings", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackupWarnings", "GSUITE_BACKUP_WARNING_UNIQUE_ID"), true));
			// TOTAL and the page share one query, with FULL_RANGE for counting and then the page
			// range, as in getBackupOperations.
			if(needTotal) {
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			if(size!=0) {
				selectQuery.setRange(new Range(from, size));
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupWarnings");
					while(rows.hasNext()) {
						Row row = rows.next();
						JSONObject warning = DBUtil.getAsJSON(row);
						response.getJSONArray("WARNINGS").put(warning);
					}
				}
			}
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Deletes warnings of one user in one run by id. With INVERT_SELECTION false, only the listed
	 * ids are removed. With it true, every other warning of that user and run is removed: IDS [4,
	 * 5] then keeps 4 and 5 and deletes the rest.
	 */
	public static GResponse removeFilesFromRetry(JSONObject params) {
		GResponse response = new GResponse();
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPGSuiteBackupWarnings");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupWarnings", "GSUITE_BACKUP_WARNING_UNIQUE_ID"), JSONArrayUtil.toLongArray(params.getJSONArray("IDS")), params.getBoolean("INVERT_SELECTION") ? QueryConstants.NOT_IN : QueryConstants.IN)
					.and(Column.getColumn("RMPGSuiteBackupWarnings", "BACKUP_IDENTIFIER"), params.getLong("BACKUP_IDENTIFIER"), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), params.getLong("USER_UNIQUE_ID"), QueryConstants.EQUAL)
							);
			CommonUtil.getPersistence().delete(deleteQuery);
			response.success();
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Works out whether the backup's storage can be used, checking in order: repository deleted,
	 * meta repository deleted, repository busy, then a live ES node refresh. It throws
	 * JSONException, and a null from either details lookup leads to an exception that reaches the
	 * caller.
	 */
	public static GResponse getRepositoryStatus(long backupId) throws JSONException{
		JSONObject repoDetails = getRepositoryDetails(backupId);
		JSONObject nodeDetails = getESRepositoryDetails(backupId);
		GResponse repositoryStatus = new GResponse();
		repositoryStatus.put("nodeName", nodeDetails.getString("NODE_NAME"));
		repositoryStatus.put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
		if (repoDetails.getBoolean("IS_DELETED")) {
			repositoryStatus.failed("rmp.admin.dm.repository_deleted");
		}
		else {
			if (nodeDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.failed("rmp.admin.dm.meta_repository_deleted");
			}
			else {
				RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				// The response is preset to repository_in_use; each branch below then sets its own
				// outcome.
				repositoryStatus.failed("rmp.admin.dm.repository_in_use");
				if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_REPOSITORY_CHANGE, backupId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
					repositoryStatus.failed("rmp.admin.dm.repository_in_use");
				}
				else {
					// Success needs at least one entry from the refresh whose STATUS_MSG equals
					// the node-successful key, case-insensitively; anything else reports a
					// connection failure naming the node.
					JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
					if (repoStats.length() > 0 && repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) {
						repositoryStatus.success();
					}
					else {
						repositoryStatus.failed("rmp.admin.dm.meta_repository_connection_failed",nodeDetails.getString("NODE_NAME"));
					}
				}
			}
		}
		return repositoryStatus;
	}
	
	/**
	 * Returns the meta repository details for the backup's repository, or null if the lookup or
	 * the repository details fail.
	 */
	public static JSONObject getESRepositoryDetails(Long backupId){
		JSONObject esRepoDetails = null;
		try {
			JSONObject repoDetails = getRepositoryDetails(backupId);
			esRepoDetails = RepositoryUtil.getMetaRepositoryDetails(repoDetails.getLong("REPOSITORY_ID"));
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return esRepoDetails;
	}
	
	/**
	 * Joins repository to schedule and returns id, name, type and IS_DELETED only when exactly one
	 * row matches; no match returns null, as does a failed query.
	 */
	public static JSONObject getRepositoryDetails(Long backupId){
		JSONObject repository = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPGSuiteBackupSchedule", new String[] {"REPOSITORY_ID"},new String[] {"REPOSITORY_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"));
			query.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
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
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return repository;
	}
	
	/**
	 * Recovers runs left in a running status. For each run it refreshes the ES indices and deletes
	 * temp table entries. It then sets every running step to status 6, sets each running operation
	 * to 6 with FAILURE_COUNT equal to its status-6 steps, and sets running GSUITE backup tracker
	 * rows to 6. Steps are updated before the counts are taken, so the steps just interrupted are
	 * included in FAILURE_COUNT.
	 */
	public static void updateInterruptedBackups() {
		try {
			// A set of (backupId, identifier) pairs, so cleanup runs once per run even if the
			// query yields a pair twice.
			HashSet<Tuple<Long, Long>> interruptedBackups = new HashSet<Tuple<Long, Long>>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupOperation");
				while(rows.hasNext()) {
					Row row = rows.next();
					Long backupId = (Long) row.get("BACKUP_ID");
					Long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
					interruptedBackups.add(new Tuple<Long,Long>(backupId,backupIdentifier));
				}	
			}
			for(Tuple<Long,Long> backup : interruptedBackups) {
				// Index refresh and temp table cleanup are per run, done before any status is
				// rewritten.
				GESDumper.refreshAndResetRefreshIntervalOfLastIndices((long) backup.getFirst());
				GUtil.getLogger().logInfo("Deleting temp table entries created for Backup_"+backup.getFirst()+" "+backup.getSecond());
				GBackupTempTableDumper.deleteEntries((long) backup.getFirst(),(long) backup.getSecond());
				selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "BACKUP_IDENTIFIER"), backup.getSecond(), QueryConstants.EQUAL));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "GSUITE_BACKED_UP_OBJ_ID"));
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"));
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				// For each user of the run, only a log line is written here.
				if (!dataObject.isEmpty()) {
					long repositoryId = (long) getBackupScheduleDetails((long) backup.getFirst()).get("REPOSITORY_ID");
					Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackedUpObjects");
					while(rows.hasNext()) {
						Long userUniqueId = (Long) rows.next().get("USER_UNIQUE_ID");
						GUtil.getLogger().logInfo("Deleting temp paths created for UserBackup_"+userUniqueId+"_"+backup.getFirst()+" "+backup.getSecond());
					}
				}
			}
			// This update covers running steps of all backups, not only those found above.
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPGSuiteBackupSteps");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			updateQuery.setUpdateColumn("BACKUP_STEP_STATUS", 6);
			CommonUtil.getPersistence().update(updateQuery);
			// The running operations are selected again, with all columns, so their rows can be
			// updated with status and count in one DataObject.
			selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupOperation");
				while(rows.hasNext()) {
					Row row = rows.next();
					Long backupIdentifier = (Long) row.get("BACKUP_IDENTIFIER");
					// count the interrupted steps of this backup
					selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSteps"));
					// Counts the run's steps now at status 6, which includes those set by the
					// update above.
					Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), 6, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
					selectQuery.setCriteria(criteria);
					Column columnCount = Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS").count();
					columnCount.setColumnAlias("COUNT_VALUE");
					selectQuery.addSelectColumn(columnCount);
					Connection connection = null;
					DataSet dataSet = null;
					try {
						connection = RelationalAPI.getInstance().getConnection();
						dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
						long failureCount = 0;
						if(dataSet != null && dataSet.next()) {
							failureCount = (int) dataSet.getValue("COUNT_VALUE");
						}
						// Each row is updated only inside this try; if the count query fails, that
						// run keeps its running status and is logged.
						row.set("BACKUP_STATUS", 6);
						row.set("FAILURE_COUNT", failureCount);
						dataObject.updateRow(row);
					}
					catch (Exception e) {
						GUtil.getLogger().logExceptionStackTrace(e);
					}
					finally {
						// Closes the per-row connection and data set whether or not the count
						// query succeeded.
						DBUtil.closeDataSetAndConnection(dataSet, connection);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
			}
			// Tracker rows are matched by status, module and operation type only, so every running
			// GSUITE backup tracker row becomes 6, whichever run it belongs to.
			Criteria meTrackCriteria = new Criteria(Column.getColumn("RMPMETrackData","STATUS"),GConstants.RUNNING_OPERATION_STATUSES,QueryConstants.IN);
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"),MeTrackerUtil.Module.GSUITE.ordinal(), QueryConstants.EQUAL));
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL));
			DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
			Iterator iterator = meDobj.getRows("RMPMETrackData");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				row.set("STATUS",6);
				meDobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(meDobj);
		}
		catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	/**
	 * Returns the BACKUP_ID of every schedule stored on any of the given repositories, deleted or
	 * not.
	 */
	public static JSONArray getSchedulesFromRepositoryId(List<Long> repositoryIds) {
		return getSchedulesFromRepository(repositoryIds, null);
        
	}

	/**
	 * Same as the one-argument form but keeps only schedules whose IS_DELETED equals the given
	 * value.
	 */
	public static JSONArray getSchedulesFromRepositoryId(List<Long> repositoryIds, Boolean deleted) {
		Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "IS_DELETED"), deleted, QueryConstants.EQUAL);
		return getSchedulesFromRepository(repositoryIds,criteria);
        
	}

	/**
	 * Combines the optional extra criteria with the repository IN list and collects matching
	 * BACKUP_IDs. A failed query is logged and yields the ids gathered so far, so an empty array
	 * can mean either no schedules or an error.
	 */
	private static JSONArray getSchedulesFromRepository(List<Long> repositoryIds, Criteria criteria) {
		JSONArray backupIds = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
		query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"));
		
		// repositoryIds must not be null; toArray is called before the try block, so a null list
		// throws to the caller.
		Criteria repoCriteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "REPOSITORY_ID"), repositoryIds.toArray(), QueryConstants.IN);

		if (criteria != null) {
			criteria = criteria.and(repoCriteria);
		} else {
			criteria = repoCriteria;
		}
		
        query.setCriteria(criteria);
        try {
        	DataObject dObj = CommonUtil.getPersistence().get(query);
        	if (!dObj.isEmpty()) {
        		Iterator iter = dObj.getRows("RMPGSuiteBackupSchedule");
        		while (iter.hasNext()) {
        			Row row = (Row) iter.next();
        			backupIds.put((Long) row.get("BACKUP_ID"));
        		}
        	}
        } catch (Exception e) {
        	GUtil.getLogger().logExceptionStackTrace(e);
        }
        return backupIds;
		
	}
}
