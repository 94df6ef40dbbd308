/*
 * Creation first stores the schedule row to obtain its generated BACKUP_ID. It then stores the VM
 * list under that id, creates the task-engine schedule, and writes the SCHEDULE_ID back to the
 * row. Editing changes the name and repository, and replaces the VM list and calendar only when
 * those keys are given. Deletion removes the task-engine schedule, keeps the row with IS_DELETED
 * set, and can remove the repository data. Every failure returns errorCode and errorMsg of
 * DB_READ_FAILED instead of status success.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.scheduler.ScheduleManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Virtual machine backup schedules: RMPVirtualBackupSchedule (name, environment, repository,
 * task-engine schedule) and the virtual machines each backs up in RMPVirtualBackupObjects.
 * scheduledetails carries schedulename, repositoryid, virtualenvironment, vmids, frequency
 * (Daily, Weekly or Monthly), hours, minutes, day and date, and backupid when editing.
 */
public class VMBackupServer {

	public static JSONObject createBackupSchedule(JSONObject scheduleDetails) {
		JSONObject result = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPVirtualBackupSchedule");
			// Generates BACKUP_ID before the insert so it can be read back once the row is added.
			DataAccess.generateValues(row);
			row.set("BACKUP_NAME", scheduleDetails.getString("schedulename"));
			// An absent environment defaults to 1.
			row.set("VIRTUAL_ENVIRONMENT", scheduleDetails.optInt("virtualenvironment", 1));
			row.set("REPOSITORY_ID", scheduleDetails.getLong("repositoryid"));
			row.set("STATUS", -2);
			row.set("IS_DELETED", false);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			long backupId = (Long) row.get("BACKUP_ID");
			setBackupObjects(backupId, scheduleDetails.optJSONArray("vmids"));
			// Hours and minutes default to 0, and day and date to 1; all four are passed whatever
			// the frequency.
			Long scheduleId = VMBackupScheduler.createSchedule(backupId, "FB", scheduleDetails.getString("frequency"), scheduleDetails.optString("hours", "0"),
					scheduleDetails.optString("minutes", "0"), scheduleDetails.optString("day", "1"), scheduleDetails.optString("date", "1"));
			// A missing schedule id is turned into an exception so the caller gets the error
			// result.
			if (scheduleId == null) {
				throw new Exception("The schedule of backup " + backupId + " could not be created");
			}
			// A second write stores the schedule id on the row already added.
			row.set("SCHEDULE_ID", scheduleId);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			result.put("status", "success").put("backupid", backupId).put("scheduleid", scheduleId);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			result.put("errorCode", ErrorCode.DB_READ_FAILED.getId()).put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
		}
		return result;
	}

	public static JSONObject editBackupSchedule(JSONObject scheduleDetails) {
		JSONObject result = new JSONObject();
		try {
			long backupId = scheduleDetails.getLong("backupid");
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("RMPVirtualBackupSchedule");
			// schedulename is required; repository, VM list and frequency change only when their
			// keys are present, and VIRTUAL_ENVIRONMENT is never changed here.
			row.set("BACKUP_NAME", scheduleDetails.getString("schedulename"));
			if (scheduleDetails.has("repositoryid")) {
				row.set("REPOSITORY_ID", scheduleDetails.getLong("repositoryid"));
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			if (scheduleDetails.has("vmids")) {
				setBackupObjects(backupId, scheduleDetails.getJSONArray("vmids"));
			}
			if (scheduleDetails.has("frequency")) {
				String frequency = scheduleDetails.getString("frequency");
				// Day is passed only for Weekly and date only for Monthly, with null otherwise, so
				// Daily passes neither; the task input update follows the calendar update.
				VMBackupScheduler.updateCalendarTable((Long) row.get("SCHEDULE_ID"), frequency, scheduleDetails.optString("hours", "0"), scheduleDetails.optString("minutes", "0"), "Minutes",
						"Weekly".equalsIgnoreCase(frequency) ? scheduleDetails.optString("day", "1") : null, "Monthly".equalsIgnoreCase(frequency) ? scheduleDetails.optString("date", "1") : null);
				VMBackupScheduler.updateTaskInputTable((Long) row.get("SCHEDULE_ID"));
			}
			result.put("status", "success").put("backupid", backupId);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			result.put("errorCode", ErrorCode.DB_READ_FAILED.getId()).put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
		}
		return result;
	}

	/**
	 * Deletes the backup's schedule and marks the backup deleted; with deleteFiles its data in the
	 * repository (vmdata\backupId) is removed too.
	 */
	public static JSONObject deleteBackupSchedule(long backupId, boolean deleteFiles) {
		JSONObject result = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				// An unknown backup id counts as deleted and returns success.
				return result.put("status", "success");
			}
			Row row = dataObject.getFirstRow("RMPVirtualBackupSchedule");
			// The task-engine schedule is deleted only when one was recorded.
			if (row.get("SCHEDULE_ID") != null) {
				ScheduleManager.deleteSchedule((Long) row.get("SCHEDULE_ID"));
			}
			// The row is kept and only flagged, so reads that filter on IS_DELETED false stop
			// listing it.
			row.set("IS_DELETED", true);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			if (deleteFiles) {
				// The data folder is vmdata followed by the backup id, joined with the platform
				// separator, inside the repository stored on the row.
				RepositoryUtil.deleteBackupData((Long) row.get("REPOSITORY_ID"), "vmdata" + File.separator + backupId);
			}
			result.put("status", "success").put("backupid", backupId);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			result.put("errorCode", ErrorCode.DB_READ_FAILED.getId()).put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
		}
		return result;
	}

	private static void setBackupObjects(long backupId, JSONArray vmIds) throws Exception {
		// Replaces rather than merges: every stored VM of the backup is removed first, so a null
		// or empty list leaves the backup with none.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		if (vmIds == null || vmIds.length() == 0) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (int i = 0; i < vmIds.length(); i++) {
			Row row = new Row("RMPVirtualBackupObjects");
			row.set("BACKUP_ID", backupId);
			// getLong throws on a non-numeric entry, after the old rows were already deleted.
			row.set("VM_ID", vmIds.getLong(i));
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}
}
