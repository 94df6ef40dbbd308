/*
 * Persists and reports the lifecycle of WorkDrive restore and download jobs.
 * addNewRestoreOperation writes a job row to RMPWDRestoreOperations in the queued status -2.
 * updateRunningRestoreOperation refreshes its counters while the job runs, and
 * finishRestoreOperation closes it with a final status of 1 or 0; the audit entry, and for restore
 * collectors the MeTracker record keyed by the restore identifier, follow along. Per-folder
 * progress lives in RMPWDRestoreSteps, written by addNewStep and updateStep and read back,
 * filtered and paged, by getRestoreSteps. updateInterruptedRestores removes temp tables and temp
 * paths of jobs left in running statuses, marks them interrupted and sends notifications.
 */
package com.calvodex.rmp.workdrive.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDOperationInfo;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers with no fields: database access goes through CommonUtil.getPersistence() or
 * DBUtil, and callers carry job state in the collector, worker or folder thread objects they pass
 * in.
 */
public class WDRestoreUtil
{

	/**
	 * This method is used to invoke the WDRestoreCollector method
	 * 
	 * @param restoreParams - the Restore parameters
	 */

	public static void initiateRestore(JSONObject restoreParams) throws Exception
	{
		// Run the collector on the common thread pool
		WDUtil.getCommonThreadPool().runTask(new WDRestoreCollector(restoreParams));
	}

	/**
	 * To insert the entry to the RMPWDRestoreOperations table
	 * and MeTrackerUtil
	 * 
	 * @param restoreCollector - object of WDRestoreCollector type
	 * @return the generated long value RESTORE_IDENTIFIER column
	 */

	public static Long addNewRestoreOperation(WDRestoreCollector restoreCollector) throws Exception
	{

		// Job names act as unique keys across RMPWDRestoreOperations: a name already used by any
		// earlier restore or download job, whatever its status, is rejected before any row is
		// written.
		SelectQuery restoreMysqlQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
		restoreMysqlQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "*"));
		restoreMysqlQuery.setCriteria(new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_JOB_NAME"),
				restoreCollector.getRestoreJobName(), QueryConstants.EQUAL));
		DataObject restoresJobNameResultDO = CommonUtil.getPersistence().get(restoreMysqlQuery);

		if (!restoresJobNameResultDO.isEmpty())
		{
			// Nothing has been persisted when this throws, so a rejected name leaves no operation,
			// audit or MeTracker entry behind.
			throw new Exception("rmp.o365.restore.job_name_exists");
		}

		DataObject restoreJobDO = new WritableDataObject();
		Row restoreJobRow = new Row("RMPWDRestoreOperations");

		// Fills the generated key columns, so RESTORE_IDENTIFIER can be read from the row after
		// the add below and reused as the MeTracker operation id.
		DataAccess.generateValues(restoreJobRow);

		restoreJobRow.set("RESTORE_JOB_NAME", restoreCollector.getRestoreJobName());
		restoreJobRow.set("ACCOUNT_ID", restoreCollector.getAccount().getAccountId());
		restoreJobRow.set("BACKUP_IDENTIFIER", restoreCollector.getBackupIdentifier());
		restoreJobRow.set("RESTORE_TIME", System.currentTimeMillis());
		// -2 is the queued status; the MeTracker entry below carries the same -2 with a QUEUED
		// message, and updateRunningRestoreOperation later replaces it with -1 or -4.
		restoreJobRow.set("STATUS", -2);
		restoreJobRow.set("INITIATOR", restoreCollector.getInitiator());
		// OPERATION_ID separates collector restores from download jobs in the same table; the
		// download overload stores DOWNLOAD, and updateInterruptedRestores mails only rows holding
		// RESTORE.
		restoreJobRow.set("OPERATION_ID", WDConstants.WDOperationType.RESTORE.ordinal());

		restoreJobDO.addRow(restoreJobRow);

		CommonUtil.getPersistence().add(restoreJobDO);
		long restoreIdentifier = (Long) restoreJobRow.get("RESTORE_IDENTIFIER");

		// Add restore entry into audit table
		if (restoreCollector.getSessionId() != null)
		{
			// The audit key is set only for session-initiated jobs; later updateAuditDetails calls
			// use whatever key the collector holds.
			restoreCollector.setAuditPK(WDUtil.fillAuditDetails(restoreCollector.getRestoreJobName(),
					122,
					((Integer) restoreJobRow.get("STATUS")).intValue()));
		}

		// The MeTracker record is identified by the restore identifier as OPERATION_ID together
		// with the WORKDRIVE module and Restore type, the same triple the update methods pass to
		// updateOperationInfo.
		HashMap<String, Object> meTrackerrow = new HashMap<String, Object>();
		meTrackerrow.put("ACCOUNT_ID", restoreCollector.getAccount().getAccountId());
		meTrackerrow.put("OPERATION_ID", restoreIdentifier);
		meTrackerrow.put("MODULE_ID", MeTrackerUtil.Module.WORKDRIVE.ordinal());
		meTrackerrow.put("OPERATION_TYPE", OperationType.Restore.ordinal());
		meTrackerrow.put("REPOSITORY_ID", -1);
		meTrackerrow.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
		meTrackerrow.put("STATUS", -2);
		meTrackerrow.put("STATUS_MESSAGE", "WORKDRIVE " + OperationType.Restore.name() + " QUEUED");
		meTrackerrow.put("INITIATOR", restoreCollector.getInitiator());

		// OBJECTS_ARRAY and OBJECTS_COUNT are parallel arrays matched by position:
		// TEAM_FOLDERS_COUNT pairs with the first 0 and MY_FOLDERS_COUNT with the second.
		JSONArray objtypeArray = new JSONArray();
		objtypeArray.put("TEAM_FOLDERS_COUNT");
		objtypeArray.put("MY_FOLDERS_COUNT");

		JSONArray objectscount = new JSONArray();
		objectscount.put(0);
		objectscount.put(0);

		meTrackerrow.put("OBJECTS_ARRAY", objtypeArray.toString());
		meTrackerrow.put("OBJECTS_COUNT", objectscount.toString());
		meTrackerrow.put("DURATION", 0);

		MeTrackerUtil.insertOperationInfo(meTrackerrow);

		return restoreIdentifier;

	}

	/**
	 * To insert the entry to the RMPWDRestoreSteps table
	 * 
	 * @param restoreStep           - object of WDRestoreStep type
	 * @param folderRestoreThread - object of WDFolderRestoreThread type
	 * @return the generated long value STEP_ID
	 */

	public static Long addNewStep(WDRestoreStep restoreStep, WDFolderRestoreThread folderRestoreThread)
	{
		// Returns the generated STEP_ID, or null when any part of the insert throws; the failure
		// is logged against the folder thread rather than rethrown, and a null id means no row was
		// written.
		try
		{
			/**
			 * adding a new step to the database with its details
			 */

			DataObject stepDO = new WritableDataObject();
			Row stepRow = new Row("RMPWDRestoreSteps");
			DataAccess.generateValues(stepRow);
			stepRow.set("RESTORE_IDENTIFIER", restoreStep.getIdentifier());
			stepRow.set("STEP_TYPE", restoreStep.getStepType());
			// Null titles and messages are stored as empty strings; getRestoreSteps later renders
			// STEP as an I18N JSON array.
			stepRow.set("STEP", restoreStep.getStep() == null ? "" : restoreStep.getStep().toString());
			stepRow.set("STEP_MESSAGE", restoreStep.getStepMessage() == null ? "" : restoreStep.getStepMessage().toString());
			stepRow.set("STEP_STATUS", restoreStep.getStepStatus());
			stepRow.set("TIME_STAMP", restoreStep.getStartTime());

			// Zero means no user is attached, so the column stays unset; getRestoreSteps builds
			// count info only for rows whose USER_UNIQUE_ID is non-null.
			if (restoreStep.getUserUniqueId() != 0)
			{
				stepRow.set("USER_UNIQUE_ID", restoreStep.getUserUniqueId());
			}

			if (folderRestoreThread != null)
			{
				// The counters are stored as JSON text such as
				// {"BACKUP_IDENTIFIER":7,"RESTORE_ITEMS_COUNT":20,"SUCCESS_COUNT":18,"FAILURE_COUNT":1,"SKIPPED_COUNT":1},
				// which getRestoreSteps parses back for the per-user progress title.
				stepRow.set("RESTORE_ITEMS_COUNT", getCountInfoForStep(folderRestoreThread.getBackupIdentifier(),
						folderRestoreThread.getTotalItems(),
						folderRestoreThread.getSuccessfulItems(),
						folderRestoreThread.getFailedItems(),
						folderRestoreThread.getSkippedItems()));
			}

			stepDO.addRow(stepRow);

			CommonUtil.getPersistence().add(stepDO);
			return (Long) stepRow.get("STEP_ID");
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(folderRestoreThread, e);
		}
		return null;
	}

	/**
	 * This method is used to update the Steps table based on the step object ID
	 * 
	 * @param restoreStep - Object of WDstep,fetch all details of step with object and
	 *                  update the existing row in table
	 * @param folderRestoreThread - Object of WDFolderRestoreThread
	 */

	public static void updateStep(WDStep restoreStep, WDFolderRestoreThread folderRestoreThread)
	{
		// Reloads the stored step by its id and overwrites title, message, status and timestamp;
		// STEP_TYPE, RESTORE_IDENTIFIER and USER_UNIQUE_ID keep the values addNewStep wrote.
		// Failures are logged against the folder thread and not rethrown.
		try
		{

			DataObject stepDO = getStepDataObject(restoreStep.getStepId());
			Row stepRow = stepDO.getFirstRow("RMPWDRestoreSteps");
			stepRow.set("STEP", restoreStep.getStep() == null ? "" : restoreStep.getStep().toString());
			stepRow.set("STEP_MESSAGE", restoreStep.getStepMessage() == null ? "" : restoreStep.getStepMessage().toString());
			stepRow.set("STEP_STATUS", restoreStep.getStepStatus());
			stepRow.set("TIME_STAMP", restoreStep.getStartTime());
			// DURATION runs from the step's start time to now, e.g. started at 1,000,000 ms and
			// updated at 1,045,000 ms gives 45,000 ms, which getRestoreSteps divides by 1000 for
			// display.
			stepRow.set("DURATION", System.currentTimeMillis() - restoreStep.getStartTime());

			// Passing a null thread keeps the RESTORE_ITEMS_COUNT already stored, because the
			// column is only overwritten when a thread is given.
			if (folderRestoreThread != null)
			{
				stepRow.set("RESTORE_ITEMS_COUNT", getCountInfoForStep(folderRestoreThread.getBackupIdentifier(),
						folderRestoreThread.getTotalItems(),
						folderRestoreThread.getSuccessfulItems(),
						folderRestoreThread.getFailedItems(),
						folderRestoreThread.getSkippedItems()));
			}

			stepDO.updateRow(stepRow);
			CommonUtil.getPersistence().update(stepDO);
		}

		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(folderRestoreThread, e);
		}
	}

	/**
	 * This method get the step data object using the unique stepID
	 * 
	 * @param stepId - unique stepID
	 * @return DataObject with the step info
	 */

	private static DataObject getStepDataObject(long stepId) throws Exception
	{
		// Single-step lookup by id; delegates to the criteria overload, which selects every
		// column.
		return getStepDataObject(new Criteria(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"), stepId, QueryConstants.EQUAL));
	}

	/**
	 * This methods converts the long type variables to a JSON string
	 * 
	 * @param backupId
	 * @param totalCount
	 * @param successCount
	 * @param failureCount
	 * @param skippedCount
	 * @return
	 * @throws JSONException
	 */

	private static String getCountInfoForStep(long backupId, long totalCount, long successCount, long failureCount, long skippedCount) throws JSONException
	{
		// Packs the five counters into the JSON text kept in RESTORE_ITEMS_COUNT; inside the
		// object the key RESTORE_ITEMS_COUNT holds the total count.
		JSONObject countInfo = new JSONObject();
		countInfo.put("BACKUP_IDENTIFIER", backupId);
		countInfo.put("RESTORE_ITEMS_COUNT", totalCount);
		countInfo.put("SUCCESS_COUNT", successCount);
		countInfo.put("FAILURE_COUNT", failureCount);
		countInfo.put("SKIPPED_COUNT", skippedCount);
		return countInfo.toString();
	}

	/**
	 * to update the data when a restore process is running it picks the
	 * restoreCollector object and its corresponding attributes are updated to the
	 * database when running
	 * 
	 * @param restoreCollector- WDRestoreCollector type
	 */

	public static void updateRunningRestoreOperation(WDRestoreCollector restoreCollector)
	{
		// Each call recomputes the duration from the persisted RESTORE_TIME and overwrites all
		// four counters, so the stored values are cumulative snapshots taken from the collector,
		// not increments.
		try
		{
			DataObject restoreDO = getRestoreOperationDataObject(restoreCollector.getRestoreIdentifier());
			Row restoreRow = restoreDO.getFirstRow("RMPWDRestoreOperations");
			long restoreTime = (Long) restoreRow.get("RESTORE_TIME");
			restoreRow.set("RESTORE_DURATION", System.currentTimeMillis() - restoreTime);
			restoreRow.set("RESTORE_ITEMS_COUNT", restoreCollector.getTotalItems());
			restoreRow.set("SUCCESS_COUNT", restoreCollector.getSuccessfulItems());
			restoreRow.set("FAILURE_COUNT", restoreCollector.getFailedItems());
			restoreRow.set("SKIPPED_COUNT", restoreCollector.getSkippedItems());
			// A force-terminated job is stored as -4 and any other running job as -1, replacing
			// the queued -2; the same value goes to the audit entry and the MeTracker record.
			restoreRow.set("STATUS", restoreCollector.isForceTerminated() ? -4 : -1);
			restoreDO.updateRow(restoreRow);
			CommonUtil.getPersistence().update(restoreDO);

			WDUtil.updateAuditDetails(restoreCollector.getAuditPK(), ((Integer) restoreRow.get("STATUS")).intValue());

			HashMap<String, Object> meTrackerrow = new HashMap<String, Object>();
			meTrackerrow.put("DURATION", System.currentTimeMillis() - restoreTime);
			meTrackerrow.put("SUCCESS_COUNT", restoreCollector.getSuccessfulItems());
			// Skipped items are reported to MeTracker under WARNING_COUNT.
			meTrackerrow.put("WARNING_COUNT", restoreCollector.getSkippedItems());
			meTrackerrow.put("FAILURE_COUNT", restoreCollector.getFailedItems());
			meTrackerrow.put("ITEMS_COUNT", restoreCollector.getTotalItems());
			meTrackerrow.put("STATUS", restoreCollector.isForceTerminated() ? -4 : -1);
			// STATUS_MESSAGE is cleared to null whenever the collector holds no failure message.
			meTrackerrow.put("STATUS_MESSAGE", restoreCollector.getFailureMessage() != null ? restoreCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(restoreCollector.getRestoreIdentifier(), MeTrackerUtil.Module.WORKDRIVE.ordinal(),
					OperationType.Restore.ordinal(), meTrackerrow);
		}

		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
		}
	}

	/**
	 * This method is used to update the operation info after the restore process
	 * gets completed, fill the audit details and send the email notification
	 * 
	 * @param restoreCollector - object of WDRestoreCollector type
	 */

	public static void finishRestoreOperation(WDRestoreCollector restoreCollector)
	{
		// Final write for a collector restore: the operation row, the audit entry, the
		// notification and the MeTracker record are updated in that order, and an exception at any
		// point is logged and skips every later update.
		try
		{
			DataObject restoreDO = getRestoreOperationDataObject(restoreCollector.getRestoreIdentifier());
			Row restoreRow = restoreDO.getFirstRow("RMPWDRestoreOperations");
			long restoreTime = (Long) restoreRow.get("RESTORE_TIME");
			long duration = System.currentTimeMillis() - restoreTime;
			restoreRow.set("RESTORE_DURATION", duration);
			restoreRow.set("RESTORE_ITEMS_COUNT", restoreCollector.getTotalItems());
			restoreRow.set("SUCCESS_COUNT", restoreCollector.getSuccessfulItems());
			restoreRow.set("FAILURE_COUNT", restoreCollector.getFailedItems());
			restoreRow.set("SKIPPED_COUNT", restoreCollector.getSkippedItems());
			// Success (1) needs both no failed items and no failure message; e.g. 0 failed with a
			// null message gives 1, while 0 failed with a message set, or 3 failed, gives 0.
			int operationStatus = restoreCollector.getFailedItems() <= 0 && restoreCollector.getFailureMessage() == null
					? 1 : 0;
			restoreRow.set("STATUS", operationStatus);
			restoreDO.updateRow(restoreRow);
			CommonUtil.getPersistence().update(restoreDO);

			// Update Audit info
			JSONObject normalAuditObject = new JSONObject()
					.put("Duration", GeneralUtil.formatTimeUnit(((Long) restoreRow.get("RESTORE_DURATION")) / 1000));
			// The Duration entry is the stored RESTORE_DURATION in whole seconds, e.g. 125,400 ms
			// becomes 125 before formatTimeUnit; the counters are read back from the row just
			// written.
			normalAuditObject.put("Successful items", restoreRow.get("SUCCESS_COUNT"));
			normalAuditObject.put("Skipped items", restoreRow.get("SKIPPED_COUNT"));
			normalAuditObject.put("Failed items", restoreRow.get("FAILURE_COUNT"));

			// HIDDEN carries the restore identifier and the same type number given to
			// fillAuditDetails when the entry was created.
			JSONObject hiddenAuditObject = new JSONObject();
			hiddenAuditObject.put("RESTORE_IDENTIFIER", restoreRow.get("RESTORE_IDENTIFIER"));
			hiddenAuditObject.put("type", 122);

			JSONObject auditparams = new JSONObject()
					.put("NORMAL", normalAuditObject)
					.put("HIDDEN", hiddenAuditObject);

			WDUtil.updateAuditDetails(restoreCollector.getAuditPK(), ((Integer) restoreRow.get("STATUS")).intValue(),
					auditparams);

			// Mail Notification Process
			WDOperationInfo restoreOperationInfo = new WDOperationInfo(
					restoreCollector.getAccount().getAccountId(),
					WDConstants.WDOperationType.RESTORE,
					restoreCollector.getRestoreIdentifier(),
					restoreCollector.getInitiator());

			WDUtil.getLogger().logInfo("WorkDrive Restore Mail Notification starts...");
			restoreOperationInfo.setOperationStatus(operationStatus);
			// The notification gets the duration in whole seconds, truncated by TimeUnit, matching
			// the audit value.
			restoreOperationInfo.setOperationDuration(TimeUnit.MILLISECONDS.toSeconds(duration));
			// The error message is attached only when one exists, so a fully successful job sends
			// none.
			if (restoreCollector.getFailureMessage() != null)
			{
				restoreOperationInfo.setErrorMessage(restoreCollector.getFailureMessage());
			}
			restoreOperationInfo.setOperationStartTime(new Date(restoreTime));
			restoreOperationInfo.setSuccessObjectsCount(restoreCollector.getSuccessfulItems());
			restoreOperationInfo.setFailedObjectsCount(restoreCollector.getFailedItems());
			restoreOperationInfo.setTotalObjectsCountFromOperation(restoreCollector.getTotalItems());
			// The notification is sent before the MeTracker update, so an exception from
			// notifyWorkDrive leaves the MeTracker record at its last running status.
			NotificationAPI.notifyWorkDrive(NotificationType.WorkDriveRestore, restoreOperationInfo);
			WDUtil.getLogger().logInfo("WorkDrive Restore Mail Notification ends...");

			HashMap<String, Object> meTrackerrow = new HashMap<String, Object>();
			meTrackerrow.put("DURATION", duration);
			meTrackerrow.put("SUCCESS_COUNT", restoreCollector.getSuccessfulItems());
			meTrackerrow.put("WARNING_COUNT", restoreCollector.getSkippedItems());
			meTrackerrow.put("FAILURE_COUNT", restoreCollector.getFailedItems());
			meTrackerrow.put("ITEMS_COUNT", restoreCollector.getTotalItems());
			meTrackerrow.put("BACKUP_SIZE", 0);
			meTrackerrow.put("STATUS", operationStatus);
			meTrackerrow.put("STATUS_MESSAGE", restoreCollector.getFailureMessage() != null ? restoreCollector.getFailureMessage().toString() : null);
			MeTrackerUtil.updateOperationInfo(restoreCollector.getRestoreIdentifier(), MeTrackerUtil.Module.WORKDRIVE.ordinal(),
					OperationType.Restore.ordinal(), meTrackerrow);
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(restoreCollector, e);
		}
	}

	/**
	 * This method is used to get the name of the restores job name based on its
	 * unique restore identifier
	 * 
	 * @param restoreIdentifier - unique id
	 * @return String
	 */

	public static String getRestoreJobName(long restoreIdentifier)
	{
		// Returns an empty string both when no operation has this identifier and when the lookup
		// throws; the error case is only logged.
		try
		{
			DataObject restoreDO = getRestoreOperationDataObject(restoreIdentifier);
			if (restoreDO.isEmpty())
			{
				return "";
			}
			else
			{
				return (String) restoreDO.getFirstRow("RMPWDRestoreOperations").get("RESTORE_JOB_NAME");
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return "";
	}

	/**
	 * This method fetch the Backup id corresponding to the restoreIdentifier
	 * 
	 * @param restoreIdentifier - unique id for every identifier
	 * @return BACKUP_ID column value
	 */

	public static Long getBackupId(long restoreIdentifier)
	{
		// Resolves BACKUP_ID by joining the restore row to its backup row on BACKUP_IDENTIFIER;
		// with the inner join, a restore whose backup row is gone yields an empty result and null.
		try
		{
			SelectQuery restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
			Join restoreJoinBackup = new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]
			{ "BACKUP_IDENTIFIER" }, new String[]
					{ "BACKUP_IDENTIFIER" }, Join.INNER_JOIN);
			restoreJobSQ.addJoin(restoreJoinBackup);
			restoreJobSQ.setCriteria(new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"),
					restoreIdentifier, QueryConstants.EQUAL));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"));
			// Only the three selected columns are filled in the returned rows.
			DataObject backupIdDo = CommonUtil.getPersistence().get(restoreJobSQ);
			if (backupIdDo.isEmpty())
			{
				return null;
			}
			else
			{
				Iterator<Row> restoreJobItr = backupIdDo.getRows("RMPWDRestoreOperations");
				Iterator<Row> backupJobItr = backupIdDo.getRows("RMPWDBackupOperations");
				if (restoreJobItr.hasNext())
				{
					Row backupJobRow = backupJobItr.next();
					return (Long) backupJobRow.get("BACKUP_ID");
				}
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * This method returns the DataObject of RMPWDRestoreOperations table based on
	 * the restoreIdentifier
	 * 
	 * @param restoreIdentifier - unique id for every restore process
	 * @return the set of restores list of type DataObject
	 */

	public static DataObject getRestoreOperationDataObject(long restoreIdentifier) throws Exception
	{
		// Returns every column of the matching row, or an empty DataObject when none matches;
		// getRestoreJobName checks isEmpty before reading it.
		SelectQuery restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
		restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "*"));
		restoreJobSQ.setCriteria(new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
		return CommonUtil.getPersistence().get(restoreJobSQ);
	}

	/**
	 * This method checks whether the restore process is in on going state or not
	 * 
	 * @param accountId - AccountId of restore
	 * @return true or false
	 */
	public static boolean hasRunningRestores(long accountId)
	{
		try
		{
			// True when the account has at least one restore or download job whose STATUS is in
			// RUNNING_OPERATION_STATUSES; a query error is logged and reported as false.
			SelectQuery restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
			Criteria cr = new Criteria(Column.getColumn("RMPWDRestoreOperations", "ACCOUNT_ID"), Long.valueOf(accountId), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPWDRestoreOperations", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
			restoreJobSQ.setCriteria(cr);
			DataObject dataObject = CommonUtil.getPersistence().get(restoreJobSQ);
			if (!dataObject.isEmpty())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return false;
	}

	/**
	 * To iterate the stepDataObject of type RMPWDRestoreSteps based on the criteria
	 * 
	 * @param criteria - Retrieved criteria
	 * @return DataObject of type RMPWDRestoreSteps
	 */

	private static DataObject getStepDataObject(Criteria criteria) throws Exception
	{
		// Shared by the id lookup and the count-step lookup; the caller's criteria is applied as
		// given, with no restore filter added here.
		SelectQuery stepSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
		stepSQ.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "*"));
		stepSQ.setCriteria(criteria);
		return CommonUtil.getPersistence().get(stepSQ);
	}

	/**
	 * Iterate RMPWDRestoreSteps table to fetch the count of finished folder steps
	 * for the restoreIdentifier
	 * 
	 * @param restoreIdentifier - unique id
	 * @param isTeamFolderType  - true to count team folder steps, false to count
	 *                            my folder steps
	 * @return completed folder count
	 */

	private static long getCompletedFoldersCount(long restoreIdentifier, boolean isTeamFolderType)
	{
		try
		{
			// Counts finished folder steps of this restore: step type 10 for team folders or 11
			// for my folders, with any status outside RUNNING_OPERATION_STATUSES, whether the
			// folder succeeded or not.
			SelectQuery stepsQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
			stepsQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"));
			Criteria cr = new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"), Long.valueOf(restoreIdentifier), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"),
							WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
			if (isTeamFolderType)
			{
				cr = cr.and(Column.getColumn("RMPWDRestoreSteps", "STEP_TYPE"), 10, QueryConstants.EQUAL);
			}
			else
			{
				cr = cr.and(Column.getColumn("RMPWDRestoreSteps", "STEP_TYPE"), 11, QueryConstants.EQUAL);
			}
			stepsQuery.setCriteria(cr);
			// Sorting and the full range only shape the fetch; the result is just the row count of
			// the table model.
			stepsQuery.addSortColumn(new SortColumn("RMPWDRestoreSteps", "STEP_ID", true));
			stepsQuery.setRange(DBUtil.FULL_RANGE);
			return DBUtil.getCVTableModel(stepsQuery).getRowCount();
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		// Errors yield 0, the same as having no completed folders.
		return 0;
	}

	/**
	 * get the total folder count from the STEP column of the count details step
	 * in the RMPWDRestoreSteps table
	 * 
	 * @param restoreIdentifier - unique id
	 * @return the final folder count
	 */

	private static long getTotalFoldersCount(long restoreIdentifier)
	{
		try
		{
			// Reads the step of type 6 for this restore; its STEP text is a JSON array whose
			// element at index 1 holds the total, e.g. a STEP of ["key",42] gives 42.
			DataObject dataObject = getStepDataObject(new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"),
					Long.valueOf(restoreIdentifier), QueryConstants.EQUAL)
							.and(Column.getColumn("RMPWDRestoreSteps", "STEP_TYPE"), 6, QueryConstants.EQUAL));
			// If several type 6 steps exist, only the first row is used.
			if (!dataObject.isEmpty())
			{
				Row stepRow = dataObject.getFirstRow("RMPWDRestoreSteps");
				return Long.parseLong(new JSONArray(stepRow.get("STEP").toString()).get(1).toString());
			}
		}
		catch (Exception e)
		{
			// Missing or malformed count details fall back to zero
		}
		// Also 0 when no count step has been written yet or its STEP cannot be parsed, so
		// TOTAL_FOLDERS reads 0 early in a restore.
		return 0;
	}

	/**
	 * to fetch all step Id from RMPWDRestoreSteps based on the restoreIdentifier
	 * and user name
	 * 
	 * @param restoreIdentifier - unique id
	 * @param userName          - user name
	 * @return list of long type values
	 */

	public static ArrayList<Long> getStepIds(long restoreIdentifier, String userName)
	{
		try
		{
			// Finds step ids for a user-name search: the left join brings in the user row through
			// USER_UNIQUE_ID, and CONTAINS matches any user whose name includes the search text.
			SelectQuery stepsQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
			Join stepsUserJoin = new Join("RMPWDRestoreSteps", "RMPWDUsers", new String[]
			{ "USER_UNIQUE_ID" }, new String[]
					{ "UNIQUE_ID" }, Join.LEFT_JOIN);
			stepsQuery.addJoin(stepsUserJoin);
			stepsQuery.setCriteria(
					new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"), Long.valueOf(restoreIdentifier), QueryConstants.EQUAL)
							.and(Column.getColumn("RMPWDUsers", "USER_NAME"), userName, QueryConstants.CONTAINS));
			stepsQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"));
			stepsQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
			stepsQuery.setRange(DBUtil.FULL_RANGE);
			stepsQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"), true));
			CVTableModel cvTable = DBUtil.getCVTableModel(stepsQuery);
			ArrayList<Long> returnValue = new ArrayList<>(cvTable.getRowCount());
			for (int i = 0; i < cvTable.getRowCount(); i++)
			{
				// Column 0 is STEP_ID, the first select column added, and the ids come back in
				// ascending order.
				returnValue.add((Long) cvTable.getValueAt(i, 0));
			}
			return returnValue;

		}
		catch (Exception ex)
		{
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		// An error yields an empty list rather than null.
		return new ArrayList<Long>();
	}

	/**
	 * to build the response with the restore steps of a restore operation and,
	 * optionally, its summary
	 * 
	 * @param jsonObject    - json object type including all details
	 * @param isIncludeHead - whether the restore summary is included
	 * @return response containing the restore steps
	 */

	public static WDResponse getRestoreSteps(JSONObject jsonObject, boolean isIncludeHead)
	{
		// success() is called only after every query and row conversion completes; on an exception
		// it is skipped and the response keeps whatever keys were already put.
		WDResponse stepsResponse = new WDResponse();
		try
		{
			// restoreId is required: getLong throws when it is missing, which ends in the catch
			// below.
			long restoreIdentifier = jsonObject.getLong("restoreId");

			// The summary is built only when asked for and only when the operation row exists;
			// otherwise the response has no summary key.
			if (isIncludeHead)
			{
				SelectQuery restoreOperationsQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
				restoreOperationsQuery.setCriteria(new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"),
						Long.valueOf(restoreIdentifier), QueryConstants.EQUAL));
				restoreOperationsQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "*"));
				DataObject headerDataObject = CommonUtil.getPersistence().get(restoreOperationsQuery);
				if (!headerDataObject.isEmpty())
				{
					Row restoreJobRow = headerDataObject.getFirstRow("RMPWDRestoreOperations");

					// RESTORED_ITEMS sums the success, skipped and failed counts, e.g. 40 + 5 + 3
					// = 48 of TOTAL_ITEMS; TOTAL_TIME is RESTORE_DURATION in seconds, and
					// COMPLETED_FOLDERS adds the team and my folder counts.
					long completedTeamFolders = getCompletedFoldersCount(restoreIdentifier, true);
					long completedMyFolders = getCompletedFoldersCount(restoreIdentifier, false);
					JSONObject summary = new JSONObject()
							.put("RESTORE_NAME", restoreJobRow.get("RESTORE_JOB_NAME"))
							.put("START_TIME", DateTimeUtil.formatDate((Long) restoreJobRow.get("RESTORE_TIME")))
							.put("RESTORE_TIME", restoreJobRow.get("RESTORE_TIME"))
							.put("TOTAL_TIME", GeneralUtil.formatTimeUnit(((Long) restoreJobRow.get("RESTORE_DURATION")) / 1000))
							.put("TOTAL_ITEMS", restoreJobRow.get("RESTORE_ITEMS_COUNT"))
							.put("RESTORED_ITEMS", ((Long) restoreJobRow.get("SUCCESS_COUNT")) + ((Long) restoreJobRow.get("SKIPPED_COUNT"))
									+ ((Long) restoreJobRow.get("FAILURE_COUNT")))
							.put("RESTORE_STATUS", WDConstants.getOperationStatusForUIStepsPopupComponent(((int) restoreJobRow.get("STATUS"))))
							.put("COMPLETED_TEAM_FOLDER", completedTeamFolders)
							.put("COMPLETED_MY_FOLDERS", completedMyFolders)
							.put("COMPLETED_FOLDERS", completedTeamFolders + completedMyFolders)
							.put("TOTAL_FOLDERS", getTotalFoldersCount(restoreIdentifier));

					stepsResponse.put("summary", summary);

				}
			}
	
			// Running mode applies only when isRunning is true and no showing filter was sent; it
			// returns every step still in a running status, starting at the first row and ignoring
			// pageNo, stepsLimit and searchQuery.
			boolean showingRunningSteps = (jsonObject.optBoolean("isRunning") && jsonObject.optInt("showing", -1) == -1);
			int showing = jsonObject.optInt("showing", -1);
			int from, len;
			Criteria criteria;
			if (showingRunningSteps)
			{
				from = 1;
				len = -1;
				criteria = new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL).and(
						Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
			}
			else
			{

				// Pages are zero-based: pageNo 2 with stepsLimit 25 starts at row 51 and takes 25
				// rows. Without stepsLimit the start is 1 and the length falls back to -1, the
				// same values the running branch uses.
				from = jsonObject.optInt("pageNo", 0) * jsonObject.optInt("stepsLimit", 0) + 1;
				len = jsonObject.optInt("stepsLimit", -1);
				criteria = new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
				// showing selects a status filter: 1 keeps status 1 only, 3 keeps the failed
				// statuses, 0 keeps every status that is not running, and any other value,
				// including the absent default -1, adds none.
				if (showing == 1)
				{
					criteria = criteria.and(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), 1, QueryConstants.EQUAL);
				}
				else if (showing == 3)
				{
					criteria = criteria.and(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), WDConstants.FAILED_OPERATION_STATUSES, QueryConstants.IN);
				}
				else if (showing == 0)
				{
					criteria = criteria.and(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.NOT_IN);
				}
				// A non-empty searchQuery narrows the result to the step ids that getStepIds
				// returns for that user-name text, found by a separate query run first.
				if (jsonObject.has("searchQuery") && !jsonObject.isNull("searchQuery") && !jsonObject.getString("searchQuery").equals(""))
				{
					criteria = criteria.and(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"), getStepIds(restoreIdentifier, jsonObject.getString("searchQuery")).toArray(), QueryConstants.IN);
				}
			}

			SelectQuery stepsDataQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
			stepsDataQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "*"));
			stepsDataQuery.setCriteria(criteria);
			stepsDataQuery.addSortColumn(new SortColumn("RMPWDRestoreSteps", "STEP_ID", true));
			// The empty array is added first, so restoresteps is present even when no step
			// matches.
			stepsResponse.put("restoresteps", new JSONArray());
			stepsDataQuery.setRange(DBUtil.FULL_RANGE);
			// count is taken with the full range before the page range is set, so it reports all
			// matching steps, not the size of this page.
			stepsResponse.put("count", DBUtil.getCVTableModel(stepsDataQuery).getRowCount());
			// The page range then limits the fetched rows, which stay ordered by STEP_ID.
			stepsDataQuery.setRange(new Range(from, len));
			DataObject stepsDataObject = CommonUtil.getPersistence().get(stepsDataQuery);
			if (!stepsDataObject.isEmpty())
			{
				Iterator<Row> restoreStepsItrator = stepsDataObject.getRows("RMPWDRestoreSteps");
				while (restoreStepsItrator.hasNext())
				{
					Row restoreStepsRow = restoreStepsItrator.next();
					// Each row becomes one popup entry: the title renders the stored I18N STEP
					// array, and the report data comes from WDStep.getStepMessage with the raw
					// status and message.
					JSONObject stepData = new JSONObject()
							.put("stepId", restoreStepsRow.get("STEP_ID"))
							.put("title", ResourceBundleUtil.parseI18NJSONArray(restoreStepsRow.get("STEP")))
							.put("reportdata", new JSONArray().put(new JSONObject().put("data", WDStep.getStepMessage((int) restoreStepsRow.get("STEP_STATUS"), restoreStepsRow.get("STEP_MESSAGE")))))
							.put("status", WDConstants.getOperationStatusForUIStepsPopupComponent(((int) restoreStepsRow.get("STEP_STATUS"))))
							.put("subtitle", DateTimeUtil.formatDate((Long) restoreStepsRow.get("TIME_STAMP")))
							.put("hasExpansion", false)
							.put("", restoreStepsRow.get("USER_UNIQUE_ID"));

					// The UI status -1 gets no duration text; other statuses show DURATION in
					// seconds, e.g. 45,000 ms is shown as formatTimeUnit(45).
					if (stepData.getInt("status") == -1)
					{
						stepData.put("progresstext", "");
					}
					else
					{
						stepData.put("progresstext", GeneralUtil.formatTimeUnit((Long) restoreStepsRow.get("DURATION") / 1000));
					}

					// Count info needs both a user on the step and stored counter JSON; steps
					// added without a folder thread have no counters until updateStep receives
					// one.
					if (restoreStepsRow.get("USER_UNIQUE_ID") != null && restoreStepsRow.get("RESTORE_ITEMS_COUNT") != null)
					{
						// Shown when the UI status is not -1, or when the raw STEP_STATUS itself
						// is -1.
						if (stepData.getInt("status") != -1 || ((int) restoreStepsRow.get("STEP_STATUS")) == -1)
						{
							// The JSON written by getCountInfoForStep is reshaped for the UI:
							// TOTAL_COUNT takes its RESTORE_ITEMS_COUNT, and PROGRESS_TITLE shows
							// processed against total, e.g. 18 success + 1 skipped + 1 failed = 20
							// of 20.
							JSONObject countInfo = new JSONObject(restoreStepsRow.get("RESTORE_ITEMS_COUNT").toString());
							stepData.put("countInfo", new JSONObject()
									.put("USER_UNIQUE_ID", restoreStepsRow.get("USER_UNIQUE_ID"))
									.put("RESTORE_IDENTIFIER", restoreStepsRow.get("RESTORE_IDENTIFIER"))
									.put("BACKUP_IDENTIFIER", countInfo.get("BACKUP_IDENTIFIER"))
									.put("TOTAL_COUNT", countInfo.get("RESTORE_ITEMS_COUNT"))
									.put("SUCCESS_COUNT", countInfo.get("SUCCESS_COUNT"))
									.put("SKIPPED_COUNT", countInfo.get("SKIPPED_COUNT"))
									.put("FAILURE_COUNT", countInfo.get("FAILURE_COUNT"))
									.put("PROGRESS_TITLE",
											ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray(
													"rmp.gsuite.restore.restored_items",
													Long.parseLong(countInfo.get("SUCCESS_COUNT").toString()) + Long.parseLong(countInfo.get("SKIPPED_COUNT").toString())
															+ Long.parseLong(countInfo.get("FAILURE_COUNT").toString()),
													Long.parseLong(countInfo.get("RESTORE_ITEMS_COUNT").toString()))))

							);
						}
					}
					stepsResponse.getJSONArray("restoresteps").put(stepData);
				}
			}
			stepsResponse.success();
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}

		return stepsResponse;
	}

	/**
	 * Making some update on RMPWDRestoreOperations based on the Backup Id
	 * 
	 * @param status - updated status
	 * @param backupId - unique id
	 */

	public static void updateRestoreOperationStatuses(long backupId, int status)
	{
		try
		{
			// Sets one STATUS on every restore or download job taken from a backup with the given
			// BACKUP_ID, whatever each job's current status; the join on BACKUP_IDENTIFIER lets
			// the criteria test the backup table.
			UpdateQuery restoreOperationsUpdateQuery = new UpdateQueryImpl("RMPWDRestoreOperations");
			Join restoreJoinBackup = new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]
			{ "BACKUP_IDENTIFIER" }, new String[]
					{ "BACKUP_IDENTIFIER" }, Join.INNER_JOIN);
			restoreOperationsUpdateQuery.addJoin(restoreJoinBackup);
			restoreOperationsUpdateQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			restoreOperationsUpdateQuery.setUpdateColumn("STATUS", status);
			CommonUtil.getPersistence().update(restoreOperationsUpdateQuery);
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * update the status for interrupted restore from table
	 * RMPWDRestoreOperations,RMPWDRestoreSteps and also deletes any tempTable
	 * and temp paths created for them
	 */

	public static void updateInterruptedRestores()
	{
		try
		{
			// Maps each interrupted restore identifier to its BACKUP_ID; it is filled before any
			// status changes, while the jobs still have running statuses, and its keys later pick
			// which jobs get a notification.
			HashMap<Long, Long> interruptedRestores = new HashMap<Long, Long>();

			SelectQuery restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
			Join restoreJoinBackup = new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]
			{ "BACKUP_IDENTIFIER" }, new String[]
					{ "BACKUP_IDENTIFIER" }, Join.INNER_JOIN);
			restoreJobSQ.addJoin(restoreJoinBackup);
			restoreJobSQ.setCriteria(
					new Criteria(Column.getColumn("RMPWDRestoreOperations", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"));
			restoreJobSQ.addSortColumn(new SortColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"), true));

			CVTableModel interruptedRestoreTable = DBUtil.getCVTableModel(restoreJobSQ);

			int rowCount = interruptedRestoreTable.getRowCount();
			for (int i = 0; i < rowCount; i++)
			{
				// Column positions follow the select order: 0 is RESTORE_IDENTIFIER, 1 is
				// BACKUP_IDENTIFIER and 2 is BACKUP_ID.
				long restoreIdentifier = (Long) interruptedRestoreTable.getValueAt(i, 0);
				long backupId = (Long) interruptedRestoreTable.getValueAt(i, 2);
				interruptedRestores.put(restoreIdentifier, backupId);

				WDUtil.getLogger().logInfo("Deleting temp table created for Restore_" + restoreIdentifier);
				// The job's temp table is dropped before its status changes below.
				WDRestoreTempTableDumper.deleteTable(restoreIdentifier);
			}

			// Deleting the temp paths created for interrupted restore steps
			restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
			// Running steps are read across all restores, not only those in the map, so a step
			// left running under a job that is no longer running still has its temp paths removed.
			restoreJobSQ.setCriteria(
					new Criteria(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_ID"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "USER_UNIQUE_ID"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"));

			DataObject restoreJobDO = CommonUtil.getPersistence().get(restoreJobSQ);

			if (!restoreJobDO.isEmpty())
			{
				Iterator<Row> stepsItr = restoreJobDO.getRows("RMPWDRestoreSteps");
				while (stepsItr.hasNext())
				{
					Row row = stepsItr.next();
					long restoreIdentifier = (Long) row.get("RESTORE_IDENTIFIER");

					Long backupId = interruptedRestores.get(restoreIdentifier);

					if (backupId == null) // restore not among the interrupted operations found above
					{
						// Jobs missing from the map are resolved one at a time through
						// getBackupId.
						backupId = WDRestoreUtil.getBackupId(restoreIdentifier);
					}

					// Without a backup row the temp paths of the step cannot be located.
					if (backupId == null)
					{
						continue;
					}

					// The repository id comes from the backup's schedule details and, together
					// with the backup, restore and user ids, locates the temp paths to delete.
					long repositoryId = (long) WDBackupUtil.getBackupScheduleDetails(backupId).get("REPOSITORY_ID");

					Long userUniqueId = (Long) row.get("USER_UNIQUE_ID");

					// Steps without a user have no per-user temp paths, so only user steps are
					// cleaned up.
					if (userUniqueId != null)
					{
						// Delete the temp paths created for this user's restore
						WDUtil.getLogger().logInfo("Deleting temp paths created for UserRestore_" + restoreIdentifier + "_" + userUniqueId);
						WDFolderRestoreThread.deleteTempPathsCreatedForRestore(repositoryId, backupId, restoreIdentifier, userUniqueId);
					}
				}
			}

			// Mark running restore operations and steps as interrupted
			UpdateQuery restoreJobUQ = new UpdateQueryImpl("RMPWDRestoreOperations");
			restoreJobUQ.setCriteria(
					new Criteria(Column.getColumn("RMPWDRestoreOperations", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			// Status changes run only after cleanup, because the steps query above and these
			// updates both select rows by running status; updating first would leave nothing for
			// cleanup to find.
			restoreJobUQ.setUpdateColumn("STATUS", 6);
			CommonUtil.getPersistence().update(restoreJobUQ);

			UpdateQuery stepsUQ = new UpdateQueryImpl("RMPWDRestoreSteps");
			stepsUQ.setCriteria(
					new Criteria(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
			stepsUQ.setUpdateColumn("STEP_STATUS", 6);
			CommonUtil.getPersistence().update(stepsUQ);

			// Mail Notification Process
			restoreJobSQ = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
			// Notifications go only to jobs collected in the map whose OPERATION_ID is RESTORE, so
			// interrupted download jobs are marked but not mailed.
			Criteria restoreIdCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"),
					interruptedRestores.keySet().toArray(), QueryConstants.IN);
			Criteria backupCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"),
					WDConstants.WDOperationType.RESTORE.ordinal(), QueryConstants.EQUAL);
			restoreJobSQ.setCriteria(restoreIdCriteria.and(backupCriteria));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "ACCOUNT_ID"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "INITIATOR"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_TIME"));
			restoreJobSQ.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_ITEMS_COUNT"));

			restoreJobDO = CommonUtil.getPersistence().get(restoreJobSQ);

			if (!restoreJobDO.isEmpty())
			{
				Iterator<Row> jobItr = restoreJobDO.getRows("RMPWDRestoreOperations");

				while (jobItr.hasNext())
				{
					Row restoreJobRow = jobItr.next();
					long restoreIdentifier = (Long) restoreJobRow.get("RESTORE_IDENTIFIER");

					// Each notification has its own try, so a failed mail is logged and the loop
					// goes on to the next job.
					try
					{
						Long teamId = (Long) restoreJobRow.get("ACCOUNT_ID");
						String initiator = (String) restoreJobRow.get("INITIATOR");

						WDOperationInfo restoreOperationInfo = new WDOperationInfo(teamId,
								WDConstants.WDOperationType.RESTORE, restoreIdentifier, initiator);

						// Interrupted jobs report zero duration, success and failure counts,
						// status 6, and the total taken from the stored RESTORE_ITEMS_COUNT.
						restoreOperationInfo.setOperationDuration(0L);
						restoreOperationInfo.setOperationStartTime(new Date((long) restoreJobRow.get("RESTORE_TIME")));
						restoreOperationInfo.setTotalObjectsCountFromOperation((Long) restoreJobRow.get("RESTORE_ITEMS_COUNT"));
						restoreOperationInfo.setSuccessObjectsCount(0L);
						restoreOperationInfo.setFailedObjectsCount(0L);
						restoreOperationInfo.setOperationStatus(6);

						NotificationAPI.notifyWorkDrive(NotificationType.WorkDriveRestore,
								restoreOperationInfo);
					}
					catch (Exception e)
					{
						WDUtil.getLogger().logExceptionStackTrace(e);
					}
				}
			}

			// Last, running WorkDrive restore entries in RMPMETrackData also get status 6; this is
			// filtered by module and type, not by the collected identifiers.
			UpdateQuery metracker = new UpdateQueryImpl("RMPMETrackData");
			Criteria metrackrCriteria = new Criteria(Column.getColumn("RMPMETrackData", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
			metrackrCriteria = metrackrCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), MeTrackerUtil.Module.WORKDRIVE.ordinal(), QueryConstants.EQUAL));
			metrackrCriteria = metrackrCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), OperationType.Restore.ordinal(), QueryConstants.EQUAL));
			metracker.setUpdateColumn("STATUS", 6);
			metracker.setCriteria(metrackrCriteria);
			CommonUtil.getPersistence().update(metracker);
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	/**
	 * This method is used to add the new details about the record to the table
	 * RMPWDRestoreOperations
	 * 
	 * @param downloadWorker - the object whose details are added to the table
	 * @return unique restoreIdentifier
	 * @throws Exception
	 */

	public static Long addNewRestoreOperation(WDDownloadWorker downloadWorker) throws Exception
	{

		// Same duplicate-name check as the collector version against the same table, so download
		// and restore job names share one namespace.
		SelectQuery restoreMysqlQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
		restoreMysqlQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "*"));
		restoreMysqlQuery.setCriteria(new Criteria(Column.getColumn("RMPWDRestoreOperations", "RESTORE_JOB_NAME"),
				downloadWorker.getJobName(), QueryConstants.EQUAL));
		DataObject restoresJobNameResultDO = CommonUtil.getPersistence().get(restoreMysqlQuery);

		if (!restoresJobNameResultDO.isEmpty())
		{
			throw new Exception("rmp.o365.restore.job_name_exists");
		}

		DataObject restoreJobDO = new WritableDataObject();
		Row restoreJobRow = new Row("RMPWDRestoreOperations");

		DataAccess.generateValues(restoreJobRow);

		restoreJobRow.set("RESTORE_JOB_NAME", downloadWorker.getJobName());
		restoreJobRow.set("ACCOUNT_ID", downloadWorker.getAccountId());
		restoreJobRow.set("BACKUP_IDENTIFIER", downloadWorker.getBackupIdentifier());
		restoreJobRow.set("RESTORE_TIME", System.currentTimeMillis());
		restoreJobRow.set("STATUS", -2);
		restoreJobRow.set("INITIATOR", downloadWorker.getInitiator());
		// Stored as a DOWNLOAD operation; unlike the collector version, no MeTracker record is
		// created and only the audit key is set, for session-initiated jobs.
		restoreJobRow.set("OPERATION_ID", WDConstants.WDOperationType.DOWNLOAD.ordinal());

		restoreJobDO.addRow(restoreJobRow);

		CommonUtil.getPersistence().add(restoreJobDO);

		// Add restore entry into audit table
		if (downloadWorker.getSessionId() != null)
		{
			downloadWorker.setAuditPK(WDUtil.fillAuditDetails(downloadWorker.getJobName(), 122,
					((Integer) restoreJobRow.get("STATUS")).intValue()));
		}
		return (Long) restoreJobRow.get("RESTORE_IDENTIFIER");
	}

	/**
	 * This method is used to update the restore operation information while files
	 * are running for restore
	 * 
	 * @param downloadWorker - object of the worker class
	 */

	public static void updateRunningRestoreOperation(WDDownloadWorker downloadWorker)
	{
		try
		{
			// Download jobs track no skipped items, so SKIPPED_COUNT is written as 0 each time;
			// the status follows the same -4 or -1 rule as restores, and only the audit entry is
			// refreshed.
			DataObject restoreDO = getRestoreOperationDataObject(downloadWorker.getRestoreIdentifier());
			Row restoreRow = restoreDO.getFirstRow("RMPWDRestoreOperations");
			long restoreTime = (Long) restoreRow.get("RESTORE_TIME");
			restoreRow.set("RESTORE_DURATION", System.currentTimeMillis() - restoreTime);
			restoreRow.set("RESTORE_ITEMS_COUNT", downloadWorker.getTotalItems());
			restoreRow.set("SUCCESS_COUNT", downloadWorker.getSuccessfulItems());
			restoreRow.set("FAILURE_COUNT", downloadWorker.getFailedItems());
			restoreRow.set("SKIPPED_COUNT", 0);
			restoreRow.set("STATUS", downloadWorker.isForceTerminated() ? -4 : -1);
			restoreDO.updateRow(restoreRow);
			CommonUtil.getPersistence().update(restoreDO);

			// Update Audit Details
			WDUtil.updateAuditDetails(downloadWorker.getAuditPK(), ((Integer) restoreRow.get("STATUS")).intValue());
		}

		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(downloadWorker, e);
		}
	}

	/**
	 * This method is used to update the restore operation information on finishing
	 * the restore process
	 * 
	 * @param downloadWorker - object of WDDownloadWorker
	 */

	public static void finishRestoreOperation(WDDownloadWorker downloadWorker)
	{
		try
		{
			// Final write for a download job: status is 0 when any item failed and 1 otherwise,
			// with no failure message checked, e.g. 2 failed gives 0; no notification or MeTracker
			// update follows.
			DataObject restoreDO = getRestoreOperationDataObject(downloadWorker.getRestoreIdentifier());
			Row restoreRow = restoreDO.getFirstRow("RMPWDRestoreOperations");
			long restoreTime = (Long) restoreRow.get("RESTORE_TIME");
			restoreRow.set("RESTORE_DURATION", System.currentTimeMillis() - restoreTime);
			restoreRow.set("RESTORE_ITEMS_COUNT", downloadWorker.getTotalItems());
			restoreRow.set("SUCCESS_COUNT", downloadWorker.getSuccessfulItems());
			restoreRow.set("FAILURE_COUNT", downloadWorker.getFailedItems());
			restoreRow.set("SKIPPED_COUNT", 0);
			restoreRow.set("STATUS", downloadWorker.getFailedItems() > 0 ? 0 : 1);
			restoreDO.updateRow(restoreRow);
			CommonUtil.getPersistence().update(restoreDO);

			// Update Audit info
			JSONObject normalAuditObject = new JSONObject()
					.put("Duration", GeneralUtil.formatTimeUnit(((Long) restoreRow.get("RESTORE_DURATION")) / 1000));
			// The audit omits skipped items and the HIDDEN block that the restore version adds.
			normalAuditObject.put("Successful items", restoreRow.get("SUCCESS_COUNT"));
			normalAuditObject.put("Failed items", restoreRow.get("FAILURE_COUNT"));

			JSONObject auditparams = new JSONObject()
					.put("NORMAL", normalAuditObject);

			WDUtil.updateAuditDetails(downloadWorker.getAuditPK(), ((Integer) restoreRow.get("STATUS")).intValue(),
					auditparams);

		}

		catch (

		Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(downloadWorker, e);
		}
	}

}
