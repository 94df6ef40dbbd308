/*
 * Creates, edits, reads and removes the task-engine schedule that runs one WorkDrive backup.
 * createSchedule registers a schedule named after the backup id inside a transaction. The update
 * methods then rewrite the Calendar, Task_Input and Scheduled_Task rows for a SCHEDULE_ID
 * directly. getScheduleFrequency turns a Calendar row back into zero-padded hour, minute, day and
 * date strings. updateTaskInputTable computes the next run from the stored schedule, so it
 * reflects whatever Calendar values were already written. Most methods log a failure and return
 * null, false or nothing instead of rethrowing it.
 */
package com.calvodex.rmp.workdrive.backup;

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
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class WDBackupScheduler 
{
    /**
     * Returns the new schedule id, or null after rolling back if any step throws. The task input,
     * the calendar and the Scheduled_Task tweak are all written in one transaction.
     */
    public static Long createSchedule(Long backupId, JSONObject params) throws Exception
    {
        TransactionManager txn = DataAccess.getTransactionManager();
        try
        {
            Long scheduleId = null;
            txn.begin();
            
            HashMap<String, String> dataInputTask = new HashMap<String, String>();
            
            // WDBackupTask reads this value back from its default task inputs to learn which
            // backup to run.
            dataInputTask.put("backupId", String.valueOf(backupId));
            
            // The suffix gives each backup its own schedule and task name. For example, backup 7
            // becomes "WDBackup_7".
            String scheduleAppend = "_" + backupId;
            
            ScheduleManager scheduleManager = new ScheduleManager("WDBackup"+scheduleAppend, "com.calvodex.rmp.workdrive.backup.WDBackupTask", "WDBackup"+scheduleAppend);
            
            String frequency = params.getString("FREQUENCY_TYPE");
            // A frequency other than daily, monthly or weekly leaves scheduleId null. Unboxing it
            // for updateScheduledTaskTable then throws, so the transaction rolls back and null is
            // returned.
            if(frequency.equalsIgnoreCase("daily"))
                scheduleId = scheduleManager.setInfiniteDailySchedule(params.getInt("HR"), params.getInt("MIN"));
            else if(frequency.equalsIgnoreCase("monthly"))
                scheduleId = scheduleManager.setInfiniteMonthlySchedule(params.getInt("HR"), params.getInt("MIN"), intToIntArray(params.getInt("DATE")));
            else if(frequency.equalsIgnoreCase("weekly"))
                scheduleId = scheduleManager.setInfiniteWeeklySchedule(params.getInt("HR"), params.getInt("MIN"), intToIntArray(params.getInt("DAY")));
            
            scheduleManager.scheduleTask(dataInputTask);
            // The row gets TRANSACTION_TIME -1. Because updateScheduledTaskTable only logs its own
            // errors, a failure there does not stop the commit.
            updateScheduledTaskTable(scheduleId, -1);
            txn.commit();
            return scheduleId;
        }
        catch (Exception ex)
        {
            // Rolling back discards the schedule and task rows that scheduleTask wrote earlier in
            // this transaction.
            txn.rollback();
            WDUtil.getLogger().logExceptionStackTrace(ex);
            return null;
        }
    }
    /**
     * The monthly and weekly setters take arrays, so a single date or weekday is wrapped into a
     * one-element array, for example 15 becomes {15}.
     */
    private static int[] intToIntArray(int param)
    {
        ArrayList<Integer> list = new ArrayList<Integer>(1);
        list.add(param);
        return DataTypeUtil.getArrayListAsIntArray(list);
    }
    /**
     * Sets TRANSACTION_TIME on every Scheduled_Task row with this schedule id. Exceptions are
     * logged and swallowed.
     */
    private static void updateScheduledTaskTable(long scheduleId,int value)
    {
        try
        {
            UpdateQuery upquery = new UpdateQueryImpl("Scheduled_Task");
            upquery.setUpdateColumn("TRANSACTION_TIME",value);
            Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            upquery.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(upquery);
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }
    /**
     * Rewrites the schedule's Calendar row from the same params shape that createSchedule takes.
     * Failures are only logged.
     */
    public static void updateCalendarTable(long scheduleId,JSONObject params)
    {
        try
        {
            String frequency = params.getString("FREQUENCY_TYPE");
            // A MIN of 0 or an absent MIN stores whole hours. Otherwise it stores minutes since
            // midnight. For example, HR 9 and MIN 0 store 9 Hours, while HR 9 and MIN 30 store 570
            // Minutes.
            String unit = (params.optInt("MIN") == 0) ? "Hours" : "Minutes";
            long scheduleTime;
            if(unit.equals("Hours"))
            {
                scheduleTime = params.optInt("HR");
            }
            else
            {
                scheduleTime = params.optInt("HR")*60+params.optInt("MIN");
            }
            
            UpdateQuery query = new UpdateQueryImpl("Calendar");
            // The frequency is stored with the caller's casing; getScheduleFrequency lowercases it
            // when reading.
            query.setUpdateColumn("REPEAT_FREQUENCY",frequency);
            query.setUpdateColumn("UNIT_OF_TIME",unit);
            query.setUpdateColumn("TIME_OF_DAY",scheduleTime);
            
            // The field that does not apply to the frequency is stored as -1. Only weekly keeps
            // DAY and only monthly keeps DATE.
            if(frequency.equalsIgnoreCase("weekly"))
                query.setUpdateColumn("DAY_OF_WEEK",params.getInt("DAY"));
            else
                query.setUpdateColumn("DAY_OF_WEEK",-1);
            
            if(frequency.equalsIgnoreCase("monthly"))
                query.setUpdateColumn("DATE_OF_MONTH",params.getInt("DATE"));
            else
                query.setUpdateColumn("DATE_OF_MONTH",-1);
            
            Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            query.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }
    /**
     * Refreshes the Task_Input SCHEDULE_TIME with the next run computed from the stored schedule.
     * Call it after the Calendar row has been changed.
     */
    public static void updateTaskInputTable(long scheduleId)
    {
        try
        {
            DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleId,true);
            UpdateQuery upquery = new UpdateQueryImpl("Task_Input");
            upquery.setUpdateColumn("SCHEDULE_TIME",new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO,-1L,true)));
            Criteria idCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            upquery.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(upquery);
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    /**
     * Returns true once the schedule is deleted and committed, or false after a rollback. A
     * SystemException thrown by the rollback itself escapes to the caller.
     */
    public static boolean deleteSchedule(Long scheduleId) throws SystemException
    {
        TransactionManager txn = DataAccess.getTransactionManager();
        try
        {
            txn.begin();
            ScheduleManager.deleteSchedule(scheduleId);
            txn.commit();
            return true;
        }
        catch (Exception e)
        {
            txn.rollback();
            WDUtil.getLogger().logExceptionStackTrace(e);
            return false;
        }
    }

    /**
     * Returns ADMIN_STATUS from the first matching Scheduled_Task row, or 3 when no row exists.
     * Lookup errors propagate to the caller.
     */
    public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception 
    {
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        int enableDisableValue = 3;
        DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
        if (scheduledTaskDataObject.size("Scheduled_Task") > 0) 
        {
            Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
            enableDisableValue = (Integer) row.get("ADMIN_STATUS");
        }
        return enableDisableValue;
    }

    /**
     * An id of 0, or a missing Calendar row, yields an empty object. A null id makes compareTo
     * throw, so the method returns null.
     */
    public static JSONObject getScheduleFrequency(Long scheduleId)
    {
        try
        {
            DecimalFormat formatter = new DecimalFormat("00");
            JSONObject data = new JSONObject();
            if(scheduleId.compareTo(0L) != 0)
            {
                Row calendarRow = getScheduleDetailsFromCalendar(scheduleId);
                if(calendarRow != null)
                {
                    data.put("frequency", calendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase() );
                    data.put("days", (Integer)calendarRow.get("DAY_OF_WEEK"));
                    // The date is padded to two digits, for example 5 becomes "05". The stored -1
                    // of a non-monthly schedule formats as "-01".
                    data.put("dates", formatter.format((Integer)calendarRow.get("DATE_OF_MONTH")));
                    if( ((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")  )
                    {
                        // This reverses updateCalendarTable. In Hours units, TIME_OF_DAY is the
                        // hour and minutes are "00". In Minutes units, 570 splits into "09" and
                        // "30".
                        data.put( "hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY")));
                        data.put( "mins", "00");
                    }
                    else if( ((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")  )
                    {
                        data.put( "hrs", formatter.format( ((Long) calendarRow.get("TIME_OF_DAY")) / 60 ));
                        data.put( "mins", formatter.format( ((Long) calendarRow.get("TIME_OF_DAY")) % 60 ));
                    }
                    else
                    {
                        // An unknown unit marks frequency "-", while days and dates keep the
                        // values already put.
                        data.put( "frequency", "-" );
                    }
                }
            }
            return data;
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }
    /**
     * Returns the first Calendar row for the id. It returns null both when no row exists and when
     * the query fails.
     */
    public static Row getScheduleDetailsFromCalendar(long scheduleId)
    {
        try
        {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
            query.addSelectColumn(Column.getColumn("Calendar", "*"));
            Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            query.setCriteria(idCriteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if(dobj.isEmpty())
            {
                return null;
            }
            else
            {
                return dobj.getFirstRow("Calendar");
            }
        } catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Passes the status to the scheduler for the row's TASK_ID. It still returns true when no
     * Scheduled_Task row matches, and returns false only on an exception.
     */
    public static boolean setStatus(Long scheduleID, Integer status) 
    {
        try
        {
            Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
            Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
            DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            if (scheduledTaskDataObject.size("Scheduled_Task") > 0) 
            {
                Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
                scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
            }
            return true;
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return false;
        }
    }
}
