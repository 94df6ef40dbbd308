/*
 * Runs the scheduled backup task directly, without the task engine, against domains that exist
 * only in the database. One helper builds the task context the task reads its inputs from, and
 * another reads the newest operation status; the tests then wait for the asynchronous result, a
 * failed operation for an active schedule and none at all for a paused one.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.settings.ADTestDomains;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduleBackupTest {

    /**
     * Builds the context from two Default_Task_Input rows, domainId and isPaused, both given as
     * strings; ScheduleFullBackupTest reuses it.
     */
    static TaskContext context(long domainId, boolean paused) {
        Row domain = new Row("Default_Task_Input");
        domain.set("VARIABLE_NAME", "domainId");
        domain.set("VARIABLE_VALUE", String.valueOf(domainId));
        Row isPaused = new Row("Default_Task_Input");
        isPaused.set("VARIABLE_NAME", "isPaused");
        isPaused.set("VARIABLE_VALUE", String.valueOf(paused));
        return new TaskContext(1L, new Row("Task"), List.of(domain, isPaused));
    }

    /**
     * Rows are ordered newest first, so the status is that of the domain's last operation.
     */
    static Object status(long domainId) throws Exception {
        return ADTestDomains.value("SELECT status FROM rmpoperationinfo WHERE domain_id = ? ORDER BY operation_id DESC", domainId);
    }

    /** The scheduled incremental backup runs and, with no domain reachable, ends failed as "server not operational". */
    @Test
    void aScheduledBackupOfAnUnreachableDomainFails() throws Exception {
        long id = ADTestDomains.add("scheduled.example.test");
        // users and groups selected, as saving the backup settings records them
        ADTestDomains.sql("UPDATE rmpbackupsettings SET object_types = ? WHERE domain_id = ?", ObjectType.User.maskValue | ObjectType.Group.maskValue, id);
        new ScheduleBackup().executeTask(context(id, false));
        // Polls every 100 ms, at most 100 times (about 10 s), stopping early only once the status
        // equals the Failed ordinal as an Integer; the assertions run either way.
        for (int i = 0; i < 100 && !Integer.valueOf(OperationStatus.Failed.ordinal()).equals(status(id)); i++) {
            Thread.sleep(100);
        }
        assertEquals(OperationStatus.Failed.ordinal(), status(id));
        assertEquals(StatusId.ServerNotOperational.value, ADTestDomains.value("SELECT status_id FROM rmpoperationinfo WHERE domain_id = ?", id));
        // the domain's first backup is its initial one
        assertEquals(BackupType.InitBackup.ordinal(), ADTestDomains.value("SELECT backup_type FROM rmpfullbackupinfo WHERE domain_id = ?", id));
    }

    @Test
    void aPausedScheduleStartsNoBackup() throws Exception {
        long id = ADTestDomains.add("paused.example.test");
        new ScheduleBackup().executeTask(context(id, true));
        Thread.sleep(500);
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", id));
    }
}
