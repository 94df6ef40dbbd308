/*
 * Manages task-engine schedules for VM backups by working through ScheduleManager and writing the
 * framework tables Calendar, Task_Input, Scheduled_Task and Default_Task_Input. createSchedule
 * does its work inside one transaction. It names a ScheduleManager after the backup type and id,
 * sets a daily, weekly or monthly repetition, schedules BackupTask with the backup id as input,
 * and sets TRANSACTION_TIME to -1. Each update helper issues a single UpdateQuery filtered by its
 * id, then logs and swallows any error. Admin status 3 is used for enabled and 4 for disabled. The
 * status getter reports 3 when no Scheduled_Task row exists.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class VMBackupScheduler {
	/**
	 * Returns the new schedule id, or null after a rollback. All four time fields are parsed
	 * before the frequency branch, so "day" and "date" must be integer strings even for a Daily
	 * schedule. Any other wmd leaves scheduleId null; unboxing it at the Scheduled_Task update
	 * then throws, so the work is rolled back and null is returned.
	 */
	public static Long createSchedule(Long backupId, String backupType,
			String wmd, String hrs, String mins, String day, String date)
			throws SecurityException, IllegalStateException, SystemException {
	LogWriter.virtual.info("API called: VMBackupScheduler.createSchedule()");
		TransactionManager txn = DataAccess.getTransactionManager();
		try {

			Long scheduleId=null;
			txn.begin();
			HashMap<String, String> dataInputTask = new HashMap<String, String>();

			// The input key tells BackupTask which kind of run this is. An unrecognised type adds
			// no entry here, yet it still falls into the VMIB branch below.
			if (backupType.equals("FB")) {
				dataInputTask.put("backupIdFB", String.valueOf(backupId));
			} else if (backupType.equals("HealthCheck")) {
				dataInputTask.put("backupIdHC", String.valueOf(backupId));
			} else if (backupType.equals("IB")) {
				dataInputTask.put("backupIdIB", String.valueOf(backupId));
			}

			// For example, backup id 42 with type "FB" gives the name "VMFB_42_", which is used as
			// both of the name arguments.
			String scheduleAppend = "_" + backupId + "_";

			/**
             * ScheduleManager is used to create schedule
             *
             */

			ScheduleManager scheduleManager;

			if (backupType.equals("FB")) {
				scheduleManager = new ScheduleManager("VMFB" + scheduleAppend,
						"com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask",
						"VMFB" + scheduleAppend);
			} else if (backupType.equals("HealthCheck")) {
				scheduleManager = new ScheduleManager("VMHC" + scheduleAppend,
						"com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask",
						"VMHC" + scheduleAppend);
			} else {
				scheduleManager = new ScheduleManager("VMIB" + scheduleAppend,
						"com.calvodex.rmp.virtual.flowhandler.schedule.BackupTask",
						"VMIB" + scheduleAppend);
			}

			int HH = Integer.parseInt(hrs);
			int MM = Integer.parseInt(mins);
			int DD = Integer.parseInt(date);
			int BB = Integer.parseInt(day);

			if (wmd.equals("Daily")) {
				scheduleId = scheduleManager.setInfiniteDailySchedule(HH, MM);
			} else if (wmd.equals("Monthly")) {
				// The task engine takes monthly dates and weekly days as arrays. Only one date or
				// one day is supported here, wrapped as a single element.
				scheduleId = scheduleManager.setInfiniteMonthlySchedule(HH, MM,
						intToIntArray(DD));
			} else if (wmd.equals("Weekly")) {
				scheduleId = scheduleManager.setInfiniteWeeklySchedule(HH, MM,
						intToIntArray(BB));
			}
			
			/**
             * After creating the schedule , we are scheduling the task
             */
			scheduleManager.scheduleTask(dataInputTask);
			
			// Runs inside the open transaction, so a later failure also undoes this write.
			updaetScheduledtaskTable(scheduleId, -1);
			
			txn.commit();
			return scheduleId;

		} catch (Exception e) {
			// rollback can itself throw SystemException, which is why the method declares it.
			txn.rollback();
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Wraps one value as a one-element array, e.g. 15 becomes {15}.
	 */
	private static int[] intToIntArray(int param) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}

	/**
	 * Overwrites the Calendar row for a schedule. TIME_OF_DAY depends on the unit: "Hours" stores
	 * the hour alone; "Minutes" stores hour*60+min (hour 2, min 30 gives 150); any other unit
	 * stores 0.
	 */
	public static void updateCalendarTable(long scheduleId, String frequency,
			String hour, String min, String unit, String day, String date) {
	LogWriter.virtual.info("API called: VMBackupScheduler.updateCalendarTable()");
		try {
			Long scheduleTime = 0l;

			UpdateQuery query = new UpdateQueryImpl("Calendar");
			query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			query.setUpdateColumn("UNIT_OF_TIME", unit);

			if (unit.equals("Hours")) {
				scheduleTime = Long.parseLong(hour);
			} else if (unit.equals("Minutes")) {
				scheduleTime = Long.parseLong(hour) * 60 + Long.parseLong(min);
			}

			query.setUpdateColumn("TIME_OF_DAY", scheduleTime);

			// Fields that do not apply to the chosen frequency are reset to -1, so a schedule
			// switched from weekly to daily keeps no stale weekday.
			if (frequency.equalsIgnoreCase("weekly")) {
				query.setUpdateColumn("DAY_OF_WEEK", Integer.parseInt(day));
			} else {
				query.setUpdateColumn("DAY_OF_WEEK", -1);
			}

			if (frequency.equalsIgnoreCase("monthly")) {
				query.setUpdateColumn("DATE_OF_MONTH", Integer.parseInt(date));
			} else {
				query.setUpdateColumn("DATE_OF_MONTH", -1);
			}

			Criteria idCriteria = new Criteria(Column.getColumn("Calendar",
					"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(idCriteria);

			CommonUtil.getPersistence().update(query);

		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Computes the next run time from the schedule data object fetched here and stores it as
	 * SCHEDULE_TIME. Call it after updateCalendarTable so the stored time follows the new calendar
	 * values.
	 */
	public static void updateTaskInputTable(long scheduleId) {
	LogWriter.virtual.info("API called: VMBackupScheduler.updateTaskInputTable()");
		try {
			DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId,
					true);
			UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
			upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(
					ScheduleUtil.calculateNextScheduleTime(scheduleDO,
							(long) (-1), true)));

			Criteria idCriteria = new Criteria(Column.getColumn("Task_Input",
					"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);

			CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Writes the given value into TRANSACTION_TIME for every Scheduled_Task row of the schedule.
	 * createSchedule passes -1.
	 */
	public static void updaetScheduledtaskTable(long scheduleId, int value) {
	LogWriter.virtual.info("API called: VMBackupScheduler.updateScheduledtaskTable()");
		try {
			UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME", value);

			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task",
					"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			upquery.setCriteria(idCriteria);

			CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Package-private. Returns true after a commit, or false after the delete fails and is rolled
	 * back.
	 */
	static boolean deleteSchedule(Long scheduleId) throws SystemException {
	LogWriter.virtual.info("API called: VMBackupScheduler.deleteSchedule("+scheduleId+")");
		TransactionManager txn = DataAccess.getTransactionManager();
		try {
			txn.begin();
			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
			return true;
		} catch (Exception e) {
			txn.rollback();
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	public static void disableSchedule(Long scheduleID) {
		LogWriter.virtual.info("API called: VMBackupScheduler.disableSchedule()");
		try {
			setStatus(scheduleID, 4);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Finds the task bound to the schedule and passes its TASK_ID to the scheduler with the new
	 * admin status. Only the first row is used, and when no row exists nothing changes.
	 */
	public static void setStatus(Long scheduleID, Integer status) {
		LogWriter.virtual.info("API called: VMBackupScheduler.setStatus()");
		try {

			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",
					new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if (scheduledTaskDataObject.size("Scheduled_Task") > 0) {
				Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
			}
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

	}
	
	public static void enableSchedule(Long scheduleID) {
		LogWriter.virtual.info("API called: VMBackupScheduler.enableSchedule()");
		try {
			setStatus(scheduleID, 3);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Defaults to 3, the value enableSchedule writes, when no Scheduled_Task row exists. Unlike
	 * the setters, this method lets lookup and read errors propagate to the caller.
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
		LogWriter.virtual.info("API called: VMBackupScheduler.getEnableDisableScheduleStatus()");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		int enableDisableValue = 3;
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",
				new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if (scheduledTaskDataObject.size("Scheduled_Task") > 0) {
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue =(Integer) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;
	}
	
	/**
	 * Only the row matching both the instance id and the variable name is updated. When none
	 * matches, the update changes nothing and no row is created.
	 */
	public static void updateDefaultTaskInputTable(Long instanceId, String variableName, String variableValue) {
		LogWriter.virtual.info("API called: VMBackupScheduler.updateDefaultTaskInputTable()");
		try {
			UpdateQuery upquery = new UpdateQueryImpl("Default_Task_Input");
			upquery.setUpdateColumn("VARIABLE_VALUE", variableValue);

			Criteria idCriteria = new Criteria(Column.getColumn("Default_Task_Input",
					"INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
			
			Criteria nameCriteria = new Criteria(Column.getColumn("Default_Task_Input",
					"VARIABLE_NAME"), variableName, QueryConstants.EQUAL);
			
			upquery.setCriteria(idCriteria.and(nameCriteria));

			CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
