/*
 * Checks what the task-engine task wired to a SharePoint backup schedule does when it runs.
 * runAsTheEngineDoes looks up, by the schedule id, the class name of the schedule's Task row and
 * the Default_Task_Input rows of its task instance. It asserts the class is BackupTask, then
 * builds that class by reflection and runs it with a TaskContext holding those inputs. One test
 * expects the run to be recorded as an RMPSPBackupOperations row whose initiator is Scheduler; the
 * other unregisters the job first and expects no operation row.
 */
package com.calvodex.rmp.sharepoint.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.sharepoint.SPFixture;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupTaskTest {

    /** The task and context the task engine builds for the schedule: its Task row's class, given the instance's Default_Task_Input rows. */
    private static void runAsTheEngineDoes(long scheduleId) throws Exception {
        ProgramUnderTest.base();
        String className = null;
        List<Row> inputs = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "postgres", "")) {
            // The schedule reaches its task through Scheduled_Task; only the first row is read.
            ResultSet task = connection.createStatement().executeQuery("SELECT t.CLASS_NAME FROM Scheduled_Task st JOIN Task t ON t.TASK_ID = st.TASK_ID WHERE st.SCHEDULE_ID = " + scheduleId);
            task.next();
            className = task.getString(1);
            // Only inputs of instances listed in Task_Input for this schedule are taken, each
            // copied into a Default_Task_Input Row so the task reads them as it would when the
            // engine runs it.
            ResultSet rows = connection.createStatement().executeQuery("SELECT d.INSTANCE_ID, d.VARIABLE_NAME, d.VARIABLE_VALUE FROM Default_Task_Input d JOIN Task_Input ti ON ti.INSTANCE_ID = d.INSTANCE_ID WHERE ti.SCHEDULE_ID = " + scheduleId);
            while (rows.next()) {
                Row input = new Row("Default_Task_Input");
                input.set("INSTANCE_ID", rows.getLong(1));
                input.set("VARIABLE_NAME", rows.getString(2));
                input.set("VARIABLE_VALUE", rows.getString(3));
                inputs.add(input);
            }
        }
        // The instance is built from the class name read from the table, so the run uses the class
        // the schedule is actually wired to; the context gets an empty Task row and the collected
        // inputs.
        assertEquals(BackupTask.class.getName(), className);
        ((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(new TaskContext(scheduleId, new Row("Task"), inputs));
    }

    @Test
    void theScheduledRunQueuesTheJobForTheScheduler() throws Exception {
        long account = SPFixture.tenant("bkptask");
        JSONObject job = SPFixture.backupJob(account, "TaskJob", SPFixture.site(account, "TaskSite", 0, false));
        runAsTheEngineDoes(job.getLong("SCHEDULE_ID"));
        // The initiator tells a scheduled run apart from backupNow, which records the logged-in
        // user, admin, instead.
        assertEquals("Scheduler", SPFixture.value("SELECT INITIATOR FROM RMPSPBackupOperations WHERE BACKUP_JOB_ID = " + job.getLong("BACKUP_ID")));
    }

    @Test
    void aRunForAJobThatIsNoLongerRegisteredStartsNothing() throws Exception {
        long account = SPFixture.tenant("bkptaskgone");
        JSONObject job = SPFixture.backupJob(account, "GoneJob", SPFixture.site(account, "GoneSite", 0, false));
        // The job is removed through BackupJobManager's collection manager before the task runs,
        // so the task finds no registered job; COUNT(*) comes back from JDBC as a Long, hence 0L.
        BackupJobManager.getCollectionManager().deleteBackupObject(job.getLong("BACKUP_ID"));
        runAsTheEngineDoes(job.getLong("SCHEDULE_ID"));
        assertEquals(0L, SPFixture.value("SELECT COUNT(*) FROM RMPSPBackupOperations WHERE BACKUP_JOB_ID = " + job.getLong("BACKUP_ID")));
    }
}
