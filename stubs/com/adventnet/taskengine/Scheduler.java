/* Stand-in for the maker's task engine com.adventnet.taskengine.Scheduler (the "Scheduler" bean). Every
 * POLL_SECONDS it runs, each on a thread of its own, the tasks whose Task_Input row is due: the row's
 * SCHEDULE_TIME has passed and the schedule's Scheduled_Task row is enabled (ADMIN_STATUS 3; 4 pauses it).
 * The task is the Task row's CLASS_NAME, given the instance's Default_Task_Input rows; before it runs,
 * SCHEDULE_TIME moves on to the schedule's next time (ScheduleUtil), and an instance whose schedule is never
 * due again is removed. A schedule is removed by deleting its rows; TRANSACTION_TIME is the program's and
 * not read here. Tables:
 *   Schedule(SCHEDULE_ID, SCHEDULE_NAME), Calendar / Periodic (see ScheduleUtil),
 *   Task(TASK_ID, TASK_NAME, CLASS_NAME), Scheduled_Task(SCHEDULE_ID, TASK_ID, ADMIN_STATUS, TRANSACTION_TIME),
 *   Task_Input(INSTANCE_ID, SCHEDULE_ID, SCHEDULE_TIME), Default_Task_Input(INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE). */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

	public static final int ENABLED = 3;
	public static final int DISABLED = 4;
	private static final int POLL_SECONDS = 30;

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static Scheduler instance;

	private final Set<Long> running = Collections.synchronizedSet(new HashSet<Long>());
	private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "TaskEngine-Task");
		thread.setDaemon(true);
		return thread;
	});

	/** The one task engine of the program, started on first use. */
	public static synchronized Scheduler getInstance() {
		if (instance == null) {
			instance = new Scheduler();
			ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "TaskEngine-Poller");
				thread.setDaemon(true);
				return thread;
			});
			poller.scheduleWithFixedDelay(instance::runDueTasks, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
		}
		return instance;
	}

	/** Enables (3) or pauses (4) the task of a schedule. On enabling, its next run is counted from now. */
	public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, Integer status) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement update = connection.prepareStatement("UPDATE Scheduled_Task SET ADMIN_STATUS = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?")) {
			update.setInt(1, status);
			update.setLong(2, scheduleId);
			update.setLong(3, taskId);
			update.executeUpdate();
			if (status == ENABLED) {
				long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, true), -1L, true);
				try (PreparedStatement reschedule = connection.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?")) {
					reschedule.setTimestamp(1, next < 0 ? null : new Timestamp(next));
					reschedule.setLong(2, scheduleId);
					reschedule.executeUpdate();
				}
			}
		}
	}

	void runDueTasks() {
		List<Object[]> due = new ArrayList<Object[]>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement select = connection.prepareStatement("SELECT ti.INSTANCE_ID, ti.SCHEDULE_ID, ti.SCHEDULE_TIME, t.TASK_ID, t.TASK_NAME, t.CLASS_NAME"
						+ " FROM Task_Input ti JOIN Scheduled_Task st ON st.SCHEDULE_ID = ti.SCHEDULE_ID JOIN Task t ON t.TASK_ID = st.TASK_ID"
						+ " WHERE st.ADMIN_STATUS = ? AND (ti.SCHEDULE_TIME IS NULL OR ti.SCHEDULE_TIME <= ?)")) {
			select.setInt(1, ENABLED);
			select.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					Timestamp time = rs.getTimestamp(3);
					due.add(new Object[] {rs.getLong(1), rs.getLong(2), time == null ? -1L : time.getTime(), rs.getLong(4), rs.getString(5), rs.getString(6)});
				}
			}
			for (Object[] instance : due) {
				long instanceId = (Long) instance[0];
				try {
					dispatch(connection, instance);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Task engine could not start task instance " + instanceId, e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Task engine could not read the due tasks", e);
		}
	}

	private void dispatch(Connection connection, Object[] instance) throws Exception {
		long instanceId = (Long) instance[0];
		long scheduleId = (Long) instance[1];
		long dueTime = (Long) instance[2];
		long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId, true), dueTime, true);

		List<Row> inputs = new ArrayList<Row>();
		try (PreparedStatement select = connection.prepareStatement("SELECT VARIABLE_NAME, VARIABLE_VALUE FROM Default_Task_Input WHERE INSTANCE_ID = ?")) {
			select.setLong(1, instanceId);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					Row input = new Row("Default_Task_Input");
					input.set("INSTANCE_ID", instanceId);
					input.set("VARIABLE_NAME", rs.getString(1));
					input.set("VARIABLE_VALUE", rs.getString(2));
					inputs.add(input);
				}
			}
		}
		if (next < 0 && dueTime >= 0) {
			for (String sql : new String[] {"DELETE FROM Default_Task_Input WHERE INSTANCE_ID = ?", "DELETE FROM Task_Input WHERE INSTANCE_ID = ?"}) {
				try (PreparedStatement delete = connection.prepareStatement(sql)) {
					delete.setLong(1, instanceId);
					delete.executeUpdate();
				}
			}
		} else {
			try (PreparedStatement update = connection.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ?")) {
				update.setTimestamp(1, next < 0 ? null : new Timestamp(next));
				update.setLong(2, instanceId);
				update.executeUpdate();
			}
		}
		if (dueTime < 0 || running.contains(instanceId)) {
			return; // a new instance only gets its first time; a run still going is not started twice
		}

		Row taskRow = new Row("Task");
		taskRow.set("TASK_ID", instance[3]);
		taskRow.set("TASK_NAME", instance[4]);
		taskRow.set("CLASS_NAME", instance[5]);
		Task task = (Task) Class.forName((String) instance[5]).getDeclaredConstructor().newInstance();
		TaskContext context = new TaskContext(scheduleId, taskRow, inputs);
		running.add(instanceId);
		workers.execute(() -> {
			try {
				LOGGER.info("Running task " + instance[4] + " of schedule " + scheduleId);
				task.executeTask(context);
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Task " + instance[4] + " failed", e);
			} finally {
				running.remove(instanceId);
			}
		});
	}
}
