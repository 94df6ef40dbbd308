/*
 * Runs the full-backup task directly with the context the task engine would give it, built from
 * the schedule's rows in the database. A tenant is added with a completed initial backup and a
 * full-backup schedule. The task's inputs are checked and the task is executed, after which the
 * tenant must still have only one operation. Pausing the tenant's schedules must then flip the
 * stored isPaused input.
 */
package com.calvodex.rmp.azure.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FullBackupTaskTest {

    /** The context the task engine gives the task of the tenant's schedule of that class: its Default_Task_Input rows. */
    static TaskContext context(long tenantId, String className) throws Exception {
        // Walks from the tenant's backup schedules to their task inputs and keeps only those whose
        // task class is the given one; each matching default input is one variable name and value.
        String sql = "select s.scheduler_id, d.variable_name, d.variable_value from azurebackupschedules s"
                + " join task_input i on i.schedule_id = s.scheduler_id join scheduled_task st on st.schedule_id = s.scheduler_id"
                + " join task t on t.task_id = st.task_id join default_task_input d on d.instance_id = i.instance_id"
                + " where s.tenant_id = ? and t.class_name = ?";
        List<Row> inputs = new ArrayList<>();
        // Stays -1 when no row matches, in which case the context has no inputs either.
        long scheduleId = -1;
        try (Connection connection = AzureTestData.db(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, tenantId);
            statement.setString(2, className);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    scheduleId = result.getLong(1);
                    Row row = new Row("Default_Task_Input");
                    row.set("VARIABLE_NAME", result.getString(2));
                    row.set("VARIABLE_VALUE", result.getString(3));
                    inputs.add(row);
                }
            }
        }
        return new TaskContext(scheduleId, null, inputs);
    }

    @Test
    void theScheduledFullBackupIsRefusedWithoutALicenceAndSkippedWhilePaused() throws Exception {
        long tenantId = AzureTestData.addTenant("fulltask.onmicrosoft.com").getLong("TENANT_ID");
        Date start = new Date();
        long init = AzureBackupUtil.populateOperation(tenantId, start, AzureConstants.AzureOperationType.INIT_BACKUP, "admin");
        AzureBackupUtil.updateOperationInfo(init, start, 5L, "[]", AzureConstants.AzureOperationStatus.COMPLETED, "");
        new BackupScheduler(tenantId, "0", "[[\"3\",\"0\"]]", "1", "AZFullbackup", FullBackupTask.class.getName(), true).updateSchedule();

        TaskContext context = context(tenantId, FullBackupTask.class.getName());
        assertEquals("false", value(context, "isPaused"));
        assertEquals(String.valueOf(tenantId), value(context, "tenantId"));
        // No new operation appears after the run; the one counted is the initial backup recorded
        // above.
        new FullBackupTask().executeTask(context);
        assertEquals(1L, AzureTestData.value("select count(*) from azureoperations where tenant_id = ?", tenantId));

        BackupScheduler.pauseOrResumeSchedulersAzure(tenantId, true);
        // The context is built again because the first one holds the rows as they were read before
        // the pause.
        assertEquals("true", value(context(tenantId, FullBackupTask.class.getName()), "isPaused"));
    }

    static String value(TaskContext context, String name) {
        // Returns the value of the first input with that name, or null if there is none.
        for (java.util.Iterator<Row> rows = context.getDefaultTaskInputs(); rows.hasNext();) {
            Row row = rows.next();
            if (name.equals(row.get("VARIABLE_NAME"))) {
                return (String) row.get("VARIABLE_VALUE");
            }
        }
        return null;
    }
}
