/*
 * Creates, edits, enables, disables and removes the task-engine schedule that runs an Office 365
 * backup, keyed by the schedule id that createSchedule returns. createSchedule builds a schedule
 * named after the backup id and registers the task with that id as input, inside one transaction.
 * The update methods then rewrite rows of the Calendar, Task_Input and Scheduled_Task tables
 * directly by schedule id. updateTaskInputTable recomputes the next run time from the schedule as
 * stored at call time. Most methods log failures instead of throwing them.
 */
package com.calvodex.rmp.office365.backup;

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

public class O365BackupScheduler {
	public static Long createSchedule(Long backupId, String dwm, String hrs, 
			String mins, String day, String dow) throws Exception {
		// Begin and commit bracket both the schedule setup and the task registration; any
		// exception rolls back and the method returns null instead of rethrowing.
		TransactionManager txn= DataAccess.getTransactionManager();;
		try {
			LogWriter.office365.info("API called: O365BackupScheduler.createBackupSchedule()");
			Long scheduleId = null;
			txn.begin();
			// The backup id reaches the task as a string under the key backupIdO365.
			HashMap<String, String> dataInputTask = new HashMap<String, String>();
			dataInputTask.put("backupIdO365", String.valueOf(backupId));
			// Suffixing the backup id keeps each backup's schedule and task names distinct, e.g.
			// backup 7 gives O365Backup_7.
			String scheduleAppend = "_"+backupId;
			ScheduleManager scheduleManager = new ScheduleManager("O365Backup"+scheduleAppend, "com.calvodex.rmp.office365.flowhandler.schedule.BackupTask", "O365Backup"+scheduleAppend);
			// All four fields are parsed before the frequency is checked, so a non-numeric day or
			// dow fails even for a Daily schedule and ends in the null return.
			int hhrs = Integer.parseInt(hrs);				// Hours
			int mmins = Integer.parseInt(mins);				// Mins
			int dday = Integer.parseInt(day);				// Day of Month
			int ddow = Integer.parseInt(dow);				// Day of Week
			
			// dwm is matched ignoring case; a value other than Daily, Weekly or Monthly leaves
			// scheduleId null, so the method returns null without any exception.
			if(dwm.equalsIgnoreCase("Daily")) {
				scheduleId = scheduleManager.setInfiniteDailySchedule(hhrs, mmins);
			}
			else if(dwm.equalsIgnoreCase("Monthly")) {
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(hhrs, mmins, intToIntArray(dday));
			}
			else if(dwm.equalsIgnoreCase("Weekly")) {
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(hhrs, mmins, intToIntArray(ddow));
			}
			
			scheduleManager.scheduleTask(dataInputTask);
			
			txn.commit();
			return scheduleId;
		} catch (Exception e) {
			txn.rollback();
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
		}
		return null;
	}
	
	/**
	 * Wraps one int as a one-element int array by way of an ArrayList, e.g. 15 becomes {15}, since
	 * the weekly and monthly setters take arrays of days.
	 */
	private static int[] intToIntArray(int param) {
		ArrayList <Integer> list = new ArrayList<Integer>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}
	
	/**
	 * Rewrites a schedule's Calendar row in place; frequency is compared ignoring case, but unit
	 * must be exactly Hours or Minutes.
	 */
	public static void updateCalendarTable(long scheduleId, String frequency, String hour, String min, String unit, String day, String date) {
		LogWriter.office365.info("API called: O365BackupScheduler.updateCalendarTable()");
		try {
			Long scheduleTime = 0L;
			UpdateQuery query = new UpdateQueryImpl("Calendar");
			query.setUpdateColumn("REPEAT_FREQUENCY",frequency);
			query.setUpdateColumn("UNIT_OF_TIME", unit);
			// TIME_OF_DAY holds hours for Hours and total minutes for Minutes, e.g. hour 2 and min
			// 30 give 150; any other unit stores 0.
			if(unit.equals("Hours"))
				scheduleTime = Long.parseLong(hour);
			else if(unit.equals("Minutes"))
				scheduleTime = (Long.parseLong(hour) * 60) + Long.parseLong(min);
			query.setUpdateColumn("TIME_OF_DAY",scheduleTime );
			// Fields that do not apply to the frequency are set to -1, so a weekly schedule gets
			// DATE_OF_MONTH -1 and a daily one gets -1 in both.
			if(frequency.equalsIgnoreCase("weekly"))
				query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(day));
			else
				query.setUpdateColumn("DAY_OF_WEEK", -1);
				
			if(frequency.equalsIgnoreCase("monthly"))
				query.setUpdateColumn("DATE_OF_MONTH",Integer.parseInt(date));
			else
				query.setUpdateColumn("DATE_OF_MONTH",-1);
				
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			// Errors, including a non-numeric hour, min, day or date, are only logged; the caller
			// gets no signal.
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
		}
	}
	
	/**
	 * Stores in Task_Input the next run time, computed from the schedule as persisted when this is
	 * called.
	 */
	public static void updateTaskInputTable(long scheduleId) {
		LogWriter.office365.info("API called: O365BackupScheduler.updateTaskInputTable()");
		try {
			DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId, true);
			UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
			upquery.setUpdateColumn("SCHEDULE_TIME",new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
			Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(upquery);
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
		}
	}
	
	/**
	 * Returns true only when the deletion commits; otherwise it rolls back and returns false, and
	 * only a failing rollback throws.
	 */
	public static boolean deleteSchedule(Long scheduleId) throws SystemException {
		LogWriter.office365.info("API called: O365BackupScheduler.deleteSchedule(" +scheduleId+ ")"); 
		TransactionManager txn= DataAccess.getTransactionManager();
		try {
			txn.begin();
			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
			return true;
		} catch (Exception e) {
			txn.rollback();
			 LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	/**
	 * Writes value into TRANSACTION_TIME of every Scheduled_Task row with this schedule id.
	 */
	public static void updaetScheduledtaskTable(long scheduleId,int value) {
		LogWriter.office365.info("API called: O365BackupScheduler.updateScheduledtaskTable()");
		try {
			UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME",value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(upquery);
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
		}
	}
	
	/**
	 * Returns the first Calendar row for the schedule, or null when none exists or the query
	 * fails.
	 */
	public static Row getScheduleDetailsFromCalendar(long scheduleId) {
		try {	
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
			query.addSelectColumn(Column.getColumn("Calendar", "*"));
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			DataObject dobj = (CommonUtil.getPersistence().get(query));
			if(dobj.isEmpty()) {
				return null;
			} else {
				return dobj.getFirstRow("Calendar");
			}
		}
		catch(Exception e) {
			 LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Unlike the other methods here, lets lookup and query exceptions reach the caller.
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");	
		// 3 is returned when no Scheduled_Task row exists for the id; otherwise the first row's
		// ADMIN_STATUS is returned.
		int enableDisableValue = 3;
		DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if(scheduledTaskDataObject.size("Scheduled_Task")>0) {
			Row row=scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;
	}
	
	/**
	 * The scheduler needs the task id alongside the schedule id, so it is read from the first
	 * Scheduled_Task row; with no row the call does nothing.
	 */
	public static void setStatus(Long scheduleID,Integer status) {
		LogWriter.office365.info("API called: O365BackupScheduler.setStatus()");
		try {
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");	
			Row row;
			Scheduler scheduler=(Scheduler) BeanUtil.lookup("Scheduler");
			DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(scheduledTaskDataObject.size("Scheduled_Task")>0) {
				row=scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long)row.get("TASK_ID"), status);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		
	}
}
