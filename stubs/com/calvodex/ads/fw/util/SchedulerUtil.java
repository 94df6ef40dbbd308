/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.SchedulerUtil: writes a schedule
 * in the task engine's tables (Schedule, Calendar, Task, Scheduled_Task, Task_Input; see
 * com.adventnet.taskengine.Scheduler) through the persistence layer. Only the members the program calls. */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.Properties;

public class SchedulerUtil {
	private static final int ENABLED = 3;

	/** The schedule's Schedule row with its Calendar and Periodic rows. */
	public static DataObject getSchedulerSettings(long scheduleId) throws Exception {
		return PersistenceUtil.getSchedule(scheduleId, true);
	}

	/** Removes the schedule with its calendar, its task link and its pending run. */
	public static void deleteScheduleRow(Long scheduleId) throws Exception {
		for (String table : new String[] {"Task_Input", "Scheduled_Task", "Calendar", "Periodic", "Schedule"}) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
	}

	/** A new schedule under the given id (a new id when it is not positive). The task engine keeps no description. */
	public static void createScheduleRow(Long scheduleId, String scheduleName, String description) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.constructDataObject();
		Row row = new Row("Schedule");
		if (scheduleId != null && scheduleId > 0) {
			row.set("SCHEDULE_ID", scheduleId);
		}
		row.set("SCHEDULE_NAME", scheduleName);
		dataObject.addRow(row);
		persistence.add(dataObject);
	}

	/** A Calendar row from REPEAT_FREQUENCY (Daily / Weekly / Monthly), HOURS, MINUTES, DAY_OF_WEEK (1 = Sunday) and DATE_OF_MONTH. */
	public static void createCalenderRow(Long scheduleId, Properties details) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.constructDataObject();
		Row row = new Row("Calendar");
		row.set("SCHEDULE_ID", scheduleId);
		row.set("REPEAT_FREQUENCY", details.getProperty("REPEAT_FREQUENCY"));
		row.set("TIME_OF_DAY", Long.parseLong(details.getProperty("HOURS", "0")) * 60 + Long.parseLong(details.getProperty("MINUTES", "0")));
		row.set("UNIT_OF_TIME", "Minutes");
		row.set("DAY_OF_WEEK", Integer.valueOf(details.getProperty("DAY_OF_WEEK", "-1")));
		row.set("DATE_OF_MONTH", Integer.valueOf(details.getProperty("DATE_OF_MONTH", "-1")));
		dataObject.addRow(row);
		persistence.add(dataObject);
	}

	/** Links the named task to the named schedule, enabled. */
	public static void createScheduledTaskRow(String scheduleName, String taskName) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		Row schedule = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getFirstRow("Schedule");
		Row task = persistence.get("Task", new Criteria(Column.getColumn("Task", "TASK_NAME"), taskName, QueryConstants.EQUAL)).getFirstRow("Task");
		DataObject dataObject = persistence.constructDataObject();
		Row row = new Row("Scheduled_Task");
		row.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		row.set("TASK_ID", task.get("TASK_ID"));
		row.set("ADMIN_STATUS", ENABLED);
		dataObject.addRow(row);
		persistence.add(dataObject);
	}

	/** The task engine retries no failed run, so there are no retry settings to keep. */
	public static void createScheduledTaskRetry(Long scheduleId, Long taskId) {
	}

	/** Sets the schedule's pending run (its Task_Input row) to the schedule's next time. */
	public static void updateScheduledTask(Long scheduleId) throws Exception {
		long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, true), -1L, true);
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Timestamp time = next < 0 ? null : new Timestamp(next);
		if (dataObject.isEmpty()) {
			Row row = new Row("Task_Input");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("SCHEDULE_TIME", time);
			dataObject.addRow(row);
			persistence.add(dataObject);
		} else {
			Row row = dataObject.getFirstRow("Task_Input");
			row.set("SCHEDULE_TIME", time);
			dataObject.updateRow(row);
			persistence.update(dataObject);
		}
	}
}
