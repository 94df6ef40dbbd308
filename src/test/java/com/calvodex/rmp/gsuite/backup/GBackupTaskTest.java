package com.calvodex.rmp.gsuite.backup;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.gsuite.GTestData;

import com.calvodex.rmp.licensing.LicenseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A schedule made through the program is run by the task engine once its next time is moved into the past (SQL).
 * The licence step refuses the run only once the licence has expired (fewer than 0 days left); otherwise the service
 * account key is missing, so the run ends where it would have to reach Google, before any request is sent.
 */
class GBackupTaskTest {

    @Test
    void aScheduledBackupRunsAndStopsAtTheAccountItCannotConnectTo() throws Exception {
        long account = googleDomain("task.example");
        long ann = googleUser(account, "Ann", 0);
        JSONObject created = call("GBackupConfigurationClient", "createBackupSchedule", new JSONObject().put("ACCOUNT_ID", account).put("BACKUP_SCHEDULE_NAME", "scheduled")
                .put("REPOSITORY_ID", GTestData.repository()).put("RETENTION_TYPE", 1).put("MAIL_CONFIGURED", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 1).put("MIN", 0)).put("USERS", new JSONArray().put(ann)));
        long backupId = created.getLong("BACKUP_ID");
        long scheduleId = sql("SELECT SCHEDULE_ID FROM RMPGSuiteBackupSchedule WHERE BACKUP_ID = ?", backupId);
        // Moving the one trigger row of this schedule a minute into the past makes it due at once,
        // instead of at its daily 01:00.
        assertEquals(1, sql("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE SCHEDULE_ID = ?", scheduleId));

        // Polls once a second for up to 90 seconds. Only a run whose status has reached 0 or more
        // counts; sql gives -1 while no such row exists.
        long deadline = System.currentTimeMillis() + 90000;
        long run = -1;
        while (System.currentTimeMillis() < deadline) {
            run = sql("SELECT BACKUP_IDENTIFIER FROM RMPGSuiteBackupOperation WHERE BACKUP_ID = ? AND BACKUP_STATUS >= 0", backupId);
            if (run != -1) {
                break;
            }
            Thread.sleep(1000);
        }
        assertTrue(run != -1, "the task engine ran the backup");
        // The run must carry the scheduler as its initiator, which shows the task engine started
        // it and not a manual trigger.
        assertEquals(1, sql("SELECT count(*) FROM RMPGSuiteBackupOperation WHERE BACKUP_IDENTIFIER = ? AND INITIATOR = 'Scheduler'", run));
        JSONArray steps = call("GBackupConfigurationClient", "getBackupSteps", new JSONObject().put("backupIdentifier", run)).getJSONObject("steps").getJSONArray("backupsteps");
        // the run is refused at the licence step when the licence has expired (fewer than 0 days left), else it
        // goes on to the account
        boolean expired = LicenseUtil.getDaysToExpire() < 0;
        // The step after the first one is where the run stops, and status 0 marks it as failed.
        JSONObject failed = steps.getJSONObject(1);
        assertTrue(failed.getString("title").contains(expired ? "step_license_verification" : "connecting_to_account_failed"), steps.toString());
        assertEquals(0, failed.getInt("status"));
        assertEquals(expired, steps.toString().contains("license_expired"), steps.toString());
    }
}
