/*
 * Creates, edits, reads, enables, disables and deletes task-engine schedules for SharePoint
 * backups, keyed by schedule id. createSchedule builds a schedule named after the backup id that
 * runs BackupTask with that id as task input. After updateCalendarTable changes the Calendar row,
 * updateTaskInputTable recomputes the stored next run time from the saved schedule. The remaining
 * methods read or write single columns of the Calendar and Scheduled_Task rows, or go through the
 * Scheduler bean to change admin status. Most methods log and swallow failures rather than
 * throwing, so callers see null, false or no effect.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class SPBackupScheduler {
	
	/**
	 * Parses the hour, minute, day and day-of-week strings up front, so a non-numeric value in any
	 * of them fails the whole call, even one the chosen frequency ignores. Every failure rolls the
	 * transaction back and returns null.
	 */
	public static Long createSchedule(Long backupId, String dwm, String hrs, String mins, String day, String dow) throws Exception {
		TransactionManager txn = DataAccess.getTransactionManager();
		try {
			LogWriter.sharepoint.info("API called: SPBackupScheduler.createSchedule()");
			Long scheduleId = null;
			txn.begin();
			HashMap<String, String> dataInputTask = new HashMap<String, String>();
			// The task input carries the backup id as a string under backupIdSP; for example,
			// backupId 7 gives "7", and the schedule and task are both named SPBackup_7.
			dataInputTask.put("backupIdSP", String.valueOf(backupId));
			String scheduleAppend = "_" + backupId;
			ScheduleManager scheduleManager = new ScheduleManager("SPBackup"+scheduleAppend, "com.calvodex.rmp.sharepoint.backup.BackupTask", "SPBackup"+scheduleAppend);
			int hhrs = Integer.parseInt(hrs);
			int mmins = Integer.parseInt(mins);
			int dday = Integer.parseInt(day);
			int ddow = Integer.parseInt(dow);
			// Frequency matching ignores case. Monthly passes only the day of month and weekly
			// only the day of week, each wrapped as a one-element array. Any other value leaves
			// scheduleId null while the task is still scheduled.
			if(dwm.equalsIgnoreCase("Daily")) {
				scheduleId = scheduleManager.setInfiniteDailySchedule(hhrs, mmins);
			}
			else if(dwm.equalsIgnoreCase("Monthly")) {
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(hhrs, mmins, intToIntArray(dday));
			}
			else if(dwm.equalsIgnoreCase("Weekly")) {
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(hhrs, mmins, intToIntArray(ddow));
			}
			// Schedule creation and task scheduling both run between begin and commit, so a
			// failure in either reaches the rollback below.
			scheduleManager.scheduleTask(dataInputTask);
			txn.commit();
			return scheduleId;
		}
		catch (Exception e) {
			txn.rollback();
			LogWriter.sharepoint.severe("Exception in createSchedule Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null; 
	}
	
	/**
	 * Wraps a single value as a one-element int array, so 15 becomes {15}, the form the schedule
	 * setters take.
	 */
	private static int[] intToIntArray(int param) {
		ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(param);
        return DataTypeUtil.getArrayListAsIntArray(list);
	}
	
	/**
	 * Rewrites the Calendar row for scheduleId in one update query without a transaction.
	 * Failures, including unparsable numbers, are only logged.
	 */
	public static void updateCalendarTable (long scheduleId, String frequency, String hour, String min, String unit, String day, String date) {
		try {
			Long scheduleTime = 0L;
			UpdateQuery query = new UpdateQueryImpl("Calendar");
			query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			query.setUpdateColumn("UNIT_OF_TIME", unit);
			
			// TIME_OF_DAY depends on unit, which is compared case-sensitively. For Hours it is the
			// hour alone. For Minutes it is minutes since midnight, so hour 2 and min 30 give 150.
			// Any other unit stores 0.
			if(unit.equals("Hours")) { scheduleTime = Long.parseLong(hour); }
			else if(unit.equals("Minutes")) {
				scheduleTime = (Long.parseLong(hour)*60L+Long.parseLong(min));
			}
			query.setUpdateColumn("TIME_OF_DAY", scheduleTime);
			
			// Fields the frequency does not use are set to -1 rather than left as they were, so
			// switching from weekly to daily clears the old weekday.
			if(frequency.equalsIgnoreCase("weekly")) { query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(day)); }
			else { query.setUpdateColumn("DAY_OF_WEEK", -1); }
			
			if(frequency.equalsIgnoreCase("monthly")) { query.setUpdateColumn("DATE_OF_MONTH", Integer.parseInt(date)); }
			else { query.setUpdateColumn("DATE_OF_MONTH", -1); }
			
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(query);
        }
        catch (Exception e) {
        	LogWriter.sharepoint.severe("Exception in SPBackupScheduler.updateCalendarTable() Stack Trace : "+LogWriter.getStackTrace(e));
        }
	}
	
	
	/**
	 * Recalculates the next schedule time and stores it in the Task_Input table.
	 * */
	public static void updateTaskInputTable (long scheduleId) {
        try{
	            DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);
               
	            UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
	            // The next run time is computed from the schedule as currently stored, so call
	            // this after updateCalendarTable has written the new values.
	            upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
	    	    Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
	    	    upquery.setCriteria(idCriteria);
	    	    CommonUtil.getPersistence().update(upquery);
         }
         catch(Exception e) {
        	 LogWriter.sharepoint.severe("Exception in SPBackupScheduler.updateTaskInputTable() Stack Trace : "+LogWriter.getStackTrace(e));
         }
	}
	
	
	/**
	 * 
	 * Delete SharePoint schedule with ScheduleManager.
	 * 
	 * @param scheduleId
	 * @return true if the schedule was deleted, false otherwise
	 * @throws SystemException 
	 */
	
	public static boolean deleteSchedule(Long scheduleId) throws SystemException {
		LogWriter.sharepoint.info("API called: SPBackupScheduler.deleteSchedule("+scheduleId+")");
		TransactionManager txn = DataAccess.getTransactionManager();
		try{
			txn.begin();
			// Deletion runs inside its own transaction. Any exception rolls it back and the method
			// reports false instead of throwing; only a failing rollback surfaces as
			// SystemException.
			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
		}
		catch (Exception e) {
			txn.rollback();
			LogWriter.sharepoint.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * Update the TRANSACTION_TIME of the scheduled task.
	 * 
	 * @param scheduleId
	 * @param value
	 */
	
	public static void updaetScheduledtaskTable (long scheduleId, int value) {
		LogWriter.sharepoint.info("API called: SPBackupScheduler.updateScheduledtaskTable()");
		try {
			UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
			// Overwrites TRANSACTION_TIME with value for every Scheduled_Task row of this
			// schedule; failures are only logged.
			upquery.setUpdateColumn("TRANSACTION_TIME", value);
	        Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
	        upquery.setCriteria(idCriteria);
	        CommonUtil.getPersistence().update(upquery);
		}
		catch (Exception e) {
			LogWriter.sharepoint.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Get the schedule information such as time and repeat frequency
	 * 
	 * @return the Calendar row, or null if none exists
	 */
	public static Row getScheduleDetailsFromCalendar (long scheduleId) {
		try {
	        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
	        query.addSelectColumn(Column.getColumn("Calendar", "*"));
	        Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
	        query.setCriteria(idCriteria);
	        DataObject dobj = CommonUtil.getPersistence().get(query);
	        if (dobj.isEmpty()) {
	            return null;
	        }
	        // When several rows match, only the first Calendar row is returned.
	        return dobj.getFirstRow("Calendar");
		}
		catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in SPBackupScheduler.getScheduleDetailsFromCalendar() Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public static int getEnableDisableScheduleStatus (Long scheduleID) throws Exception{
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		
		// Defaults to 3 when no Scheduled_Task row exists for the id; otherwise the first row's
		// ADMIN_STATUS is returned. Unlike the other methods here, lookup failures propagate to
		// the caller.
		int enableDisableValue = 3;
		
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID , QueryConstants.EQUAL));
		if(scheduledTaskDataObject.size("Scheduled_Task") > 0){
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer) row.get("ADMIN_STATUS");
		}
		
		return enableDisableValue;
	}
	
	public static void setStatus (Long scheduleID, Integer status){
		try{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID , QueryConstants.EQUAL));
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0){				
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				// The admin status is changed through the Scheduler using the row's TASK_ID. When
				// no row exists, nothing happens and nothing is logged.
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
			}
		}
		catch(Exception exception){
			LogWriter.sharepoint.severe("Exception SPBackupScheduler.setStatus() Stack Trace : "+LogWriter.getStackTrace(exception));
		}
	}
}
