/*
 * Checks that a backup schedule registered with the task engine runs on its own once due. The test
 * reads the schedule's task input from the engine's tables and moves its time into the past. It
 * then polls the operation table, first for a run started by the scheduler and then for that run
 * to leave the queued and running states.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;

import org.junit.jupiter.api.Test;

/** The scheduled mailbox backup, run by the task engine from the schedule O365BackupScheduler sets up. */
class BackupTaskTest {

    @Test
    void aDueScheduleRunsItsBackupAsTheScheduler() throws Exception {
        long account = O365TestData.addAccount("scheduled.onmicrosoft.com");
        O365TestData.mailboxRefreshPending(account);
        long backupId = O365TestData.schedule(account, "Nightly", O365TestData.addMailbox(account, "sam", RecipientType.UserMailbox)).getLong("BACKUP_ID");
        long scheduleId = ((Number) O365TestData.value("SELECT SCHEDULE_ID FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", backupId)).longValue();
        // The engine's task input stores the backup id as text, hence the comparison with
        // String.valueOf.
        assertEquals(String.valueOf(backupId), O365TestData.value("SELECT d.VARIABLE_VALUE FROM Default_Task_Input d JOIN Task_Input t ON t.INSTANCE_ID = d.INSTANCE_ID"
                + " WHERE t.SCHEDULE_ID = ?", scheduleId));

        // Setting SCHEDULE_TIME a minute back makes the task due at once instead of at its
        // configured time.
        O365TestData.update("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE SCHEDULE_ID = ?", scheduleId);
        Object identifier = null;
        // Waits up to 120 × 500 ms, about 60 s, for an operation row of this backup whose
        // INITIATOR is 'Scheduler'.
        for (int i = 0; i < 120 && identifier == null; i++) {
            Thread.sleep(500);
            identifier = O365TestData.value("SELECT BACKUP_IDENTIFIER FROM RMPO365BackupOperation WHERE BACKUP_ID = ? AND INITIATOR = 'Scheduler'", backupId);
        }
        assertNotNull(identifier, "the engine ran the backup task");
        Object status = null;
        for (int i = 0; i < 60; i++) {
            status = O365TestData.value("SELECT BACKUP_STATUS FROM RMPO365BackupOperation WHERE BACKUP_IDENTIFIER = ?", identifier);
            // Leaves the loop on the first status other than 6 (queued) or -1 (running); after 60
            // polls the last status read is asserted as it stands.
            if (((Number) status).intValue() != 6 && ((Number) status).intValue() != -1) {
                break;
            }
            Thread.sleep(500);
        }
        // Exchange can't be reached here: the run ends failed at its mailbox refresh, with its steps recorded
        assertEquals(4, ((Number) status).intValue());
        // A step whose name contains last_step shows that the run recorded its closing step.
        assertNotNull(O365TestData.value("SELECT UNIQUE_ID FROM RMPO365BackupSteps WHERE BACKUP_IDENTIFIER = ? AND BACKUP_STEP LIKE '%last_step%'", identifier));
    }
}
