/*
 * Checks the WorkDrive restore history actions. restore() builds a schedule, a finished run and a
 * restore row for a team by SQL, and the tests read these back through call() in several forms: a
 * history list, a footer total, a stop request, restore steps and each member's download status. A
 * restore of another team and a step row with USER_UNIQUE_ID -1 show how answers are scoped and
 * labelled.
 */
package com.calvodex.rmp.workdrive.operationshistory;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Restores (which need WorkDrive) are put in place by SQL. */
class WDOperationsHistoryClientTest {

    private static final String ACTION = "WDOperationsHistoryClient";

    /**
     * Each call makes its own 'daily' schedule and run, so restores never share a backup run; the
     * restore gets 3 successes, 1 failure and 4 items, and its RESTORE_IDENTIFIER is returned.
     */
    static long restore(long team, String name, int status) throws Exception {
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'daily', 3) RETURNING BACKUP_ID", team);
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        return sql("INSERT INTO RMPWDRestoreOperations (ACCOUNT_ID, BACKUP_IDENTIFIER, RESTORE_JOB_NAME, RESTORE_TIME, RESTORE_DURATION, STATUS, SUCCESS_COUNT, FAILURE_COUNT,"
                + " SKIPPED_COUNT, RESTORE_ITEMS_COUNT, INITIATOR, OPERATION_ID) VALUES (?, ?, ?, 1700000500000, 61000, ?, 3, 1, 0, 4, 'admin', 1) RETURNING RESTORE_IDENTIFIER",
                team, run, name, status);
    }

    @Test
    void restoreHistoryOfATeamAndTheFooter() throws Exception {
        long team = workDriveTeam("wdhistory");
        restore(team, "Restore of Ann", 1);
        restore(team, "Restore of Bob", 0);
        // A restore of another team is made so that a TOTAL of 2, not 3, shows the history is
        // scoped by ACCOUNT_ID.
        restore(workDriveTeam("wdother"), "Restore of Cy", 1);

        JSONObject history = call(ACTION, "getRestoreHistory", new JSONObject().put("ACCOUNT_ID", team).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, history.getInt("TOTAL"), history.toString());
        // Both restores share one RESTORE_TIME, and the Bob restore, inserted later, is expected
        // first; BACKUP_SCHEDULE_NAME comes from the schedule behind the restore's run.
        assertEquals("Restore of Bob", history.getJSONArray("RESTORES").getJSONObject(0).getString("RESTORE_JOB_NAME"));
        assertEquals("daily", history.getJSONArray("RESTORES").getJSONObject(0).getString("BACKUP_SCHEDULE_NAME"));
        assertFalse(history.getBoolean("HAS_RUNNING_RESTORES"));

        // The TOTAL of 0 sent in the request is not echoed: the answer gives the team's count of
        // 2.
        JSONObject footer = call(ACTION, "getOperationsHistoryForFooter", new JSONObject().put("ACCOUNT_ID", team).put("TOTAL", 0).put("HAS_RUNNING_OPERATIONS", false));
        assertEquals(2, footer.getInt("TOTAL"), footer.toString());
    }

    @Test
    void stoppingARestoreThatIsNotRunningIsAnswered() throws Exception {
        long restore = restore(workDriveTeam("wdstop"), "idle", 1);
        JSONObject stopped = call(ACTION, "stopRestore", new JSONObject().put("RESTORE_IDENTIFIER", restore));
        assertEquals(1, stopped.getInt("status"), stopped.toString());
    }

    @Test
    void stepsOfARestoreAndTheDownloadStatusOfEachMember() throws Exception {
        long team = workDriveTeam("wdrestoresteps");
        long ann = com.calvodex.rmp.gsuite.GTestData.workDriveUser(team, "Ann", 1, 1);
        long restore = restore(team, "steps", 2);
        // STEP and STEP_MESSAGE hold JSON arrays as text; the first step has USER_UNIQUE_ID -1 and
        // STEP_TYPE "-1" rather than a member's id.
        String step = "INSERT INTO RMPWDRestoreSteps (RESTORE_IDENTIFIER, STEP, STEP_MESSAGE, STEP_STATUS, STEP_TYPE, TIME_STAMP, DURATION, USER_UNIQUE_ID) VALUES (?, ?, ?, ?, ?, 1700000500000, 0, ?)";
        sql(step, restore, "[\"started\"]", "", 1, "-1", -1L);
        sql(step, restore, "[\"Ann\"]", "[\"quota exceeded\"]", 0, "0", ann);

        JSONObject steps = call(ACTION, "getRestoreSteps", new JSONObject().put("restoreId", restore));
        assertEquals(2, steps.getJSONObject("steps").getInt("count"), steps.toString());
        assertEquals("steps", steps.getJSONObject("summary").getString("RESTORE_NAME"), steps.toString());
        // With showing set to 3, only one of the two steps is counted.
        JSONObject failed = call(ACTION, "getRestoreStepsWithFilter", new JSONObject().put("restoreId", restore).put("showing", 3));
        assertEquals(1, failed.getInt("STEPS_COUNT"), failed.toString());

        JSONObject download = call(ACTION, "getDownloadStatus", new JSONObject().put("RESTORE_IDENTIFIER", restore).put("FROM", 1).put("SIZE", 10));
        assertEquals(2, download.getJSONArray("RESTORES").length(), download.toString());
        // Row order is not asserted, so each row is matched by USER_UNIQUE_ID. Ann's row carries
        // her name, STEP_STATUS 0 and the message taken out of its JSON array, and the -1 row is
        // labelled "Team folders".
        for (int i = 0; i < 2; i++) {
            JSONObject status = download.getJSONArray("RESTORES").getJSONObject(i);
            if (status.getLong("USER_UNIQUE_ID") == ann) {
                assertEquals("Ann", status.getString("USER_NAME"));
                assertEquals(0, status.getInt("STEP_STATUS"));
                assertEquals("quota exceeded", status.getString("STEP_MESSAGE"));
            } else {
                assertEquals("Team folders", status.getString("USER_NAME"), download.toString());
            }
        }
        // SEARCH_CRITERIA "Ann" narrows the two rows down to Ann's row.
        JSONObject searched = call(ACTION, "getDownloadStatus", new JSONObject().put("RESTORE_IDENTIFIER", restore).put("FROM", 1).put("SIZE", 10).put("SEARCH_CRITERIA", "Ann"));
        assertEquals(1, searched.getJSONArray("RESTORES").length(), searched.toString());
        assertEquals("Ann", searched.getJSONArray("RESTORES").getJSONObject(0).getString("USER_NAME"));
    }
}
