package com.calvodex.rmp.workdrive.backup;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.repository;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static com.calvodex.rmp.gsuite.GTestData.workDriveUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.licensing.LicenseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A schedule made through the program is run by the task engine once its next time is moved into the past (SQL).
 * The licence step refuses the run only once the licence has expired; otherwise WorkDrive's domain setting is not
 * set, so the run fails where it would reach WorkDrive, without contacting anything.
 */
class WDBackupTaskTest {

    @Test
    void aScheduledBackupRunsAndFailsWhereItWouldReachWorkDrive() throws Exception {
        long team = workDriveTeam("wdtask");
        long ann = workDriveUser(team, "Ann", 1, 1);
        JSONObject created = call("WDBackupConfigurationClient", "createBackupSchedule", new JSONObject().put("ACCOUNT_ID", team).put("BACKUP_SCHEDULE_NAME", "scheduled")
                .put("REPOSITORY_ID", repository()).put("RETENTION_TYPE", 1).put("TEAM_FOLDER", true).put("MY_FOLDER", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 1).put("MIN", 0)).put("USERS", new JSONArray().put(ann)));
        assertEquals(1, created.getInt("status"), created.toString());
        long backupId = sql("SELECT BACKUP_ID FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team);
        long scheduleId = sql("SELECT SCHEDULE_ID FROM RMPWDBackupSchedules WHERE BACKUP_ID = ?", backupId);
        // The update must hit exactly one row; with none, the schedule has no task for the engine
        // to run and the wait below can only time out.
        assertEquals(1, sql("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE SCHEDULE_ID = ?", scheduleId));

        // Allow up to 90 seconds, polled once a second, for the engine to pick the task up and
        // finish the run.
        long deadline = System.currentTimeMillis() + 90000;
        long run = -1;
        while (System.currentTimeMillis() < deadline) {
            // A run still going has a negative status, so only a finished run ends the wait; -1
            // means no such row yet.
            run = sql("SELECT BACKUP_IDENTIFIER FROM RMPWDBackupOperations WHERE BACKUP_ID = ? AND BACKUP_STATUS >= 0", backupId);
            if (run != -1) {
                break;
            }
            Thread.sleep(1000);
        }
        assertTrue(run != -1, "the task engine ran the backup");
        JSONObject steps = call("WDBackupConfigurationClient", "getBackupSteps", new JSONObject().put("backupIdentifier", run));
        // refused at the licence step when the licence has expired (fewer than 0 days left), else at WorkDrive
        assertEquals(LicenseUtil.getDaysToExpire() < 0, steps.toString().contains("license_expired"), steps.toString());
        // Either way exactly one step failed (STEP_STATUS 0): the one that refused the run.
        assertEquals(1, sql("SELECT count(*) FROM RMPWDBackupSteps WHERE BACKUP_IDENTIFIER = ? AND STEP_STATUS = 0", run), steps.toString());
    }
}
