package com.calvodex.rmp.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the schedules of the product's tasks into the task engine's tables, for the task engine
 * to run: a schedule (Schedule with its Calendar or Periodic rows), then the task that runs on it
 * (Task, Scheduled_Task) with its inputs (Task_Input, Default_Task_Input). The set* methods write
 * the schedule and return its id; scheduleTask then attaches the task to it. Callers hold the
 * transaction.
 */
public class ScheduleManager {

	private final String taskName;
	private final String className;
	private final String scheduleName;
	/**
	 * Null until a set* method has run; scheduleTask refuses to run before then.
	 */
	private Long scheduleId;
	/** The Calendar or Periodic rows of the schedule set last, to work out its first time. */
	private DataObject scheduleDetails;

	public ScheduleManager(String taskName, String className, String scheduleName) {
		this.taskName = taskName;
		this.className = className;
		this.scheduleName = scheduleName;
	}

	/** Every day at hours:minutes. */
	public long setInfiniteDailySchedule(int hours, int minutes) throws Exception {
		return addCalendarSchedule("Daily", hours, minutes, new int[] {-1}, -1);
	}

	/** Every week on each given day (1 Sunday .. 7 Saturday) at hours:minutes. */
	public long setInfiniteWeeklySchedule(int hours, int minutes, int[] daysOfWeek) throws Exception {
		// One Calendar row per day; an empty array still stores a Schedule row and returns its id,
		// but with no Calendar rows.
		return addCalendarSchedule("Weekly", hours, minutes, daysOfWeek, -1);
	}

	/** Every month on each given date at hours:minutes. */
	public long setInfiniteMonthlySchedule(int hours, int minutes, int[] datesOfMonth) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row schedule = addScheduleRow();
		for (int date : datesOfMonth) {
			dataObject.addRow(calendarRow(schedule, "Monthly", hours, minutes, -1, date));
		}
		return store(dataObject, schedule);
	}

	/** Every interval hours, counted from when the task is scheduled. */
	public long setInfinitePeriodicSchedule(String interval) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row schedule = addScheduleRow();
		Row periodic = new Row("Periodic");
		periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		// A non-numeric interval throws here, after the Schedule row has already been added. "6"
		// gives a run every 6 hours.
		periodic.set("TIME_PERIOD", Long.parseLong(interval.trim()));
		periodic.set("UNIT_OF_TIME", "Hours");
		dataObject.addRow(periodic);
		return store(dataObject, schedule);
	}

	/**
	 * Attaches the task (this manager's task name and class) to the schedule set last, enabled,
	 * with the given inputs; it is first due at the schedule's next time.
	 */
	public void scheduleTask(Map<String, String> taskInputs) throws Exception {
		if (scheduleId == null) {
			throw new IllegalStateException("No schedule is set for the task " + taskName);
		}
		// An existing Task of the same name and class is reused, so several schedules can share
		// one task; deleteSchedule removes it only when none is left.
		Row task = getTaskEngineRow(taskName, className);
		if (task == null) {
			task = new Row("Task");
			task.set("TASK_NAME", taskName);
			task.set("CLASS_NAME", className);
			DataObject taskDO = new WritableDataObject();
			taskDO.addRow(task);
			CommonUtil.getPersistence().add(taskDO);
		}

		DataObject scheduledTaskDO = new WritableDataObject();
		Row scheduledTask = new Row("Scheduled_Task");
		scheduledTask.set("SCHEDULE_ID", scheduleId);
		// For a new task this is the id generated by the add above.
		scheduledTask.set("TASK_ID", task.get("TASK_ID"));
		// 3 enables the task, 4 pauses it (VMBackupScheduler.setStatus)
		scheduledTask.set("ADMIN_STATUS", 3);
		scheduledTaskDO.addRow(scheduledTask);
		Row taskInput = new Row("Task_Input");
		taskInput.set("SCHEDULE_ID", scheduleId);
		// When no next time comes out (negative), SCHEDULE_TIME stays unset and nextScheduledTime
		// works it out from the schedule instead.
		long next = ScheduleUtil.calculateNextScheduleTime(scheduleDetails, -1L, true);
		if (next >= 0) {
			taskInput.set("SCHEDULE_TIME", new Timestamp(next));
		}
		scheduledTaskDO.addRow(taskInput);
		// Task_Input is added before the inputs because they take its generated INSTANCE_ID.
		CommonUtil.getPersistence().add(scheduledTaskDO);

		// A null or empty map adds no Default_Task_Input rows.
		if (taskInputs != null && !taskInputs.isEmpty()) {
			DataObject inputDO = new WritableDataObject();
			for (Map.Entry<String, String> input : taskInputs.entrySet()) {
				Row row = new Row("Default_Task_Input");
				row.set("INSTANCE_ID", taskInput.get("INSTANCE_ID"));
				row.set("VARIABLE_NAME", input.getKey());
				row.set("VARIABLE_VALUE", input.getValue());
				inputDO.addRow(row);
			}
			CommonUtil.getPersistence().add(inputDO);
		}
		LogWriter.general.info("Scheduled task " + taskName + " (" + className + ") on schedule " + scheduleName + " [" + scheduleId + "]");
	}

	/** The Task row of that name and class, or null. */
	public Row getTaskEngineRow(String taskName, String className) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("Task", "CLASS_NAME"), className, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("Task", criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("Task");
	}

	/** The Task_Input row of the (first) schedule the task runs on, or null. */
	public Row getTaskInputRow(Long taskId) throws Exception {
		DataObject scheduledTasks = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
		// Schedules are tried in the order the rows come; the first that has a Task_Input row
		// wins.
		Iterator rows = scheduledTasks.isEmpty() ? null : scheduledTasks.getRows("Scheduled_Task");
		while (rows != null && rows.hasNext()) {
			Object id = ((Row) rows.next()).get("SCHEDULE_ID");
			DataObject taskInput = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
			if (!taskInput.isEmpty()) {
				return taskInput.getFirstRow("Task_Input");
			}
		}
		return null;
	}

	/**
	 * Removes the schedule with its task inputs, and its task when no other schedule runs it.
	 */
	public static void deleteSchedule(Long scheduleId) throws Exception {
		Criteria bySchedule = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		// The instance ids are read before Task_Input is deleted, since the Default_Task_Input
		// rows are found only through them.
		DataObject taskInputs = CommonUtil.getPersistence().get("Task_Input", bySchedule);
		ArrayList<Object> instanceIds = new ArrayList<>();
		if (!taskInputs.isEmpty()) {
			Iterator rows = taskInputs.getRows("Task_Input");
			while (rows.hasNext()) {
				instanceIds.add(((Row) rows.next()).get("INSTANCE_ID"));
			}
		}
		if (!instanceIds.isEmpty()) {
			delete("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceIds.toArray(), QueryConstants.IN));
		}
		delete("Task_Input", bySchedule);

		DataObject scheduledTasks = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		// Task ids are collected before Scheduled_Task is deleted; afterwards they can no longer
		// be found from this schedule.
		ArrayList<Object> taskIds = new ArrayList<>();
		if (!scheduledTasks.isEmpty()) {
			Iterator rows = scheduledTasks.getRows("Scheduled_Task");
			while (rows.hasNext()) {
				taskIds.add(((Row) rows.next()).get("TASK_ID"));
			}
		}
		delete("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		for (Object taskId : taskIds) {
			DataObject others = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
			// No Scheduled_Task row left for the task means no other schedule runs it.
			if (others.isEmpty()) {
				delete("Task", new Criteria(Column.getColumn("Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
			}
		}
		// Schedule goes last, after the Calendar and Periodic rows that refer to it.
		for (String table : new String[] {"Calendar", "Periodic", "Schedule"}) {
			delete(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
		LogWriter.general.info("Deleted schedule " + scheduleId);
	}

	/**
	 * When the task of the schedule is next due, in millis; -1 when it is never due again.
	 */
	public static Long nextScheduledTime(Long scheduleId) throws Exception {
		DataObject taskInput = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (!taskInput.isEmpty()) {
			// A stored time is taken first; a row without one falls through to computing it from
			// the schedule.
			Object time = taskInput.getFirstRow("Task_Input").get("SCHEDULE_TIME");
			if (time instanceof Timestamp) {
				return ((Timestamp) time).getTime();
			}
		}
		return ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, true), -1L, true);
	}

	/**
	 * The earliest time at which one of the schedules is next due; the epoch when none is.
	 */
	public static Timestamp nextScheduledTime(ArrayList<Long> scheduleIds) throws Exception {
		long earliest = -1;
		for (Long id : scheduleIds) {
			long next = nextScheduledTime(id);
			// Negative times are skipped: for -1, 5000 and 3000 the earliest is 3000; for only -1
			// it stays -1 and gives the epoch.
			if (next >= 0 && (earliest < 0 || next < earliest)) {
				earliest = next;
			}
		}
		return new Timestamp(Math.max(earliest, 0));
	}

	private long addCalendarSchedule(String frequency, int hours, int minutes, int[] daysOfWeek, int dateOfMonth) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row schedule = addScheduleRow();
		for (int day : daysOfWeek) {
			dataObject.addRow(calendarRow(schedule, frequency, hours, minutes, day, dateOfMonth));
		}
		return store(dataObject, schedule);
	}

	/**
	 * The Schedule row is added alone first, so that its generated id is there for the rows that
	 * refer to it.
	 */
	private Row addScheduleRow() throws Exception {
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", scheduleName);
		DataObject scheduleDO = new WritableDataObject();
		scheduleDO.addRow(schedule);
		CommonUtil.getPersistence().add(scheduleDO);
		return schedule;
	}

	/**
	 * A time on the whole hour is kept in hours, any other in minutes of the day, as the schedule
	 * editors read it back.
	 */
	private static Row calendarRow(Row schedule, String frequency, int hours, int minutes, int dayOfWeek, int dateOfMonth) {
		Row calendar = new Row("Calendar");
		calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		calendar.set("REPEAT_FREQUENCY", frequency);
		// 2:00 is kept as Hours 2; 2:30 as Minutes 150.
		if (minutes == 0) {
			calendar.set("UNIT_OF_TIME", "Hours");
			calendar.set("TIME_OF_DAY", (long) hours);
		} else {
			calendar.set("UNIT_OF_TIME", "Minutes");
			calendar.set("TIME_OF_DAY", (long) hours * 60 + minutes);
		}
		calendar.set("DAY_OF_WEEK", dayOfWeek);
		calendar.set("DATE_OF_MONTH", dateOfMonth);
		return calendar;
	}

	private long store(DataObject details, Row schedule) throws Exception {
		// With no detail rows, for instance a weekly schedule without days, nothing more is added
		// but the schedule still becomes the last one set.
		if (!details.isEmpty()) {
			CommonUtil.getPersistence().add(details);
		}
		// Each set* call replaces these, so scheduleTask always attaches to the most recent
		// schedule.
		scheduleId = (Long) schedule.get("SCHEDULE_ID");
		scheduleDetails = details;
		return scheduleId;
	}

	private static void delete(String table, Criteria criteria) throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl(table);
		deleteQuery.setCriteria(criteria);
		CommonUtil.getPersistence().delete(deleteQuery);
	}
}
