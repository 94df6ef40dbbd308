/*
 * Creates, edits, reads, enables or disables, and deletes the task-engine schedule that runs a G
 * Suite backup. createSchedule registers a recurring daily, weekly or monthly schedule whose task
 * is GBackupTask and passes the backup id as the task input. updateCalendarTable and
 * updateTaskInputTable rewrite the stored Calendar row and next run time directly, and
 * getScheduleDetailsFromCalendar decodes that row back into hour, minute, day and date fields. The
 * Calendar, Task_Input and Scheduled_Task tables are all reached through SCHEDULE_ID, and most
 * methods log failures instead of throwing.
 */
package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class GBackupScheduler {

	 /**
	  * Builds the schedule and its task in one transaction, so a failure in either step rolls both
	  * back and null is returned. The schedule name and task name are both GBackup_<backupId>, for
	  * example GBackup_42. HR and MIN are always read, DATE only for monthly and DAY only for
	  * weekly. If FREQUENCY_TYPE matches none of the three, no schedule setter runs and scheduleId
	  * stays null.
	  */
	 public static Long createSchedule(Long backupId, JSONObject params) throws Exception {
		 TransactionManager txn = DataAccess.getTransactionManager();
		 try {
			 Long scheduleId = null;
			 txn.begin();
			 HashMap<String, String> dataInputTask = new HashMap<>();
			 // The id is passed as a string, and GBackupTask parses its input value back with
			 // Long.valueOf.
			 dataInputTask.put("backupId", String.valueOf(backupId));
			 String scheduleAppend = "_" + backupId;
			 ScheduleManager scheduleManager = new ScheduleManager("GBackup" + scheduleAppend, "com.calvodex.rmp.gsuite.backup.GBackupTask", "GBackup" + scheduleAppend);
			 String frequency = params.getString("FREQUENCY_TYPE");			 
			 if (frequency.equalsIgnoreCase("daily")) {
				 scheduleId = scheduleManager.setInfiniteDailySchedule(params.getInt("HR"), params.getInt("MIN"));
			 } else if (frequency.equalsIgnoreCase("monthly")) {
				 scheduleId = scheduleManager.setInfiniteMonthlySchedule(params.getInt("HR"), params.getInt("MIN"), intToIntArray(params.getInt("DATE")));
			 } else if (frequency.equalsIgnoreCase("weekly")) {
				 scheduleId = scheduleManager.setInfiniteWeeklySchedule(params.getInt("HR"), params.getInt("MIN"), intToIntArray(params.getInt("DAY")));
			 } 
			 scheduleManager.scheduleTask(dataInputTask);
			 txn.commit();
			 return scheduleId;
	     } 
		 catch(Exception e){
			 txn.rollback();
			 GUtil.getLogger().logExceptionStackTrace(e);
		 }
		 return null;
	 }
	 
	 /**
	  * Wraps a single day or date in a one-element int[], the form the weekly and monthly setters
	  * take.
	  */
	 private static int[] intToIntArray(int param) {
      	ArrayList<Integer> list = new ArrayList<Integer>(1);
      	list.add(param);
      	return DataTypeUtil.getArrayListAsIntArray(list);
	 }
	 
	 /**
	  * Rewrites an existing schedule's Calendar row in place from the same params shape that
	  * createSchedule takes. Failures are only logged, so the caller gets no signal.
	  */
	 public static void updateCalendarTable(long scheduleId, JSONObject params) {
		 try {
			 String frequency = params.getString("FREQUENCY_TYPE");
			 // A whole hour is stored in hours and anything else in minutes since midnight. HR=14,
			 // MIN=0 gives 14 Hours, while HR=14, MIN=30 gives 14*60+30 = 870 Minutes. Because of
			 // optInt, a missing MIN counts as 0.
			 String unit = (params.optInt("MIN") == 0) ? "Hours" : "Minutes";
			 long scheduleTime;
			 if (unit.equals("Hours")) {
				 scheduleTime = params.optInt("HR");
			 }
			 else {
				 scheduleTime = (params.optInt("HR") * 60) + params.optInt("MIN");
			 }
			 UpdateQuery query = new UpdateQueryImpl("Calendar");
			 query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			 query.setUpdateColumn("UNIT_OF_TIME", unit);
			 query.setUpdateColumn("TIME_OF_DAY", scheduleTime);
			 // Day and date columns that the chosen frequency does not use are set to -1.
			 if (frequency.equalsIgnoreCase("weekly")) {
				 query.setUpdateColumn("DAY_OF_WEEK", params.getInt("DAY"));
			 }
			 else {
				 query.setUpdateColumn("DAY_OF_WEEK", -1);
			 }
			 if (frequency.equalsIgnoreCase("monthly")) {
				 query.setUpdateColumn("DATE_OF_MONTH", params.getInt("DATE"));
			 }
			 else {
				 query.setUpdateColumn("DATE_OF_MONTH", -1);
			 }
			 Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			 query.setCriteria(idCriteria);
			 CommonUtil.getPersistence().update(query);
		 }
		 catch(Exception e) {
			 GUtil.getLogger().logExceptionStackTrace(e);
		 }
	 }
	/**
	 * Recomputes the next run time from the stored schedule and writes it into Task_Input. It
	 * reads whatever Calendar row is persisted at the time of the call, so calling it after
	 * updateCalendarTable makes the stored time follow the new calendar.
	 */
	public static void updateTaskInputTable(long scheduleId){
		try{
		DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);
		UpdateQuery upquery =new UpdateQueryImpl("Task_Input");
		upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
		Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		upquery.setCriteria(idCriteria);
		CommonUtil.getPersistence().update(upquery);}
		catch(Exception e){
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	/**
	 * Returns true after commit and false after rollback. A failure in the rollback itself escapes
	 * as SystemException.
	 */
	public static boolean deleteSchedule(Long scheduleId) throws SystemException {
	 TransactionManager txn = DataAccess.getTransactionManager();
	 try {
		 txn.begin();
		 ScheduleManager.deleteSchedule(scheduleId);
		 txn.commit();
		 return true;
	 }
	 catch(Exception e) {
		 txn.rollback();
		 GUtil.getLogger().logExceptionStackTrace(e);
	 }
	 return false;
	}
    /**
     * Sets TRANSACTION_TIME on the schedule's Scheduled_Task rows to the given value; errors are
     * only logged.
     */
    private static void updateScheduledTaskTable(long scheduleId,int value) {
		try {
			UpdateQuery upquery =new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME", value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
    }

	/**
	 * Reverses updateCalendarTable for display and returns null when no row exists or the read
	 * fails. A Minutes row with TIME_OF_DAY 870 gives hrs 14 and mins 30, and an Hours row with 9
	 * gives 09 and 00. Any other unit leaves hrs and mins unset and sets frequency to -.
	 */
	public static JSONObject getScheduleDetailsFromCalendar(long scheduleId) {
		try {
		  SelectQuery query = new SelectQueryImpl(Table.getTable("Calendar"));
		  query.addSelectColumn(Column.getColumn("Calendar", "*"));
		  Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		  query.setCriteria(idCriteria);
		  DataObject dobj = CommonUtil.getPersistence().get(query);
		  if (dobj.isEmpty()) return null;
		  Row row = dobj.getFirstRow("Calendar");
		  DecimalFormat formatter = new DecimalFormat("00");
		  JSONObject data = new JSONObject();
		  data.put("frequency", row.get("REPEAT_FREQUENCY").toString().toLowerCase());
		  data.put("days", row.get("DAY_OF_WEEK"));
		  data.put("dates", formatter.format(row.get("DATE_OF_MONTH")));
		  if(((String)row.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
			  data.put("hrs", formatter.format((long)row.get("TIME_OF_DAY")));
			  data.put("mins", "00");
		  }
		  else if (((String)row.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
			  data.put("hrs", formatter.format((long)row.get("TIME_OF_DAY") / 60));
			  data.put("mins", formatter.format((long)row.get("TIME_OF_DAY") % 60));  
		  }
		  else {
			  data.put("frequency", "-");
		  }		  
		  return data;
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Returns the ADMIN_STATUS of the schedule's first Scheduled_Task row, or 3 when there is no
	 * row. Lookup and query failures are thrown to the caller.
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		int enableDisableValue = 3;
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if (scheduledTaskDataObject.size("Scheduled_Task") > 0) {
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (int) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;

	}

	/**
	 * Changes the admin status of the schedule's first scheduled task through the Scheduler bean.
	 * It returns true even when no row exists and nothing changed, and returns false only after a
	 * logged exception.
	 */
	public static boolean setStatus(Long scheduleID, Integer status) {
		try {
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if (scheduledTaskDataObject.size("Scheduled_Task") > 0) {
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
			}
			return true;
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return false;

	}
}
