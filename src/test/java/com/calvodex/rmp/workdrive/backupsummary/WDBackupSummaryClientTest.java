/*
 * Checks the WorkDrive backup summary actions through call(). Schedules, runs and per-user
 * backed-up folder rows are inserted directly with sql(), and the RETURNING column of each insert
 * gives the new row's id. The answers' JSON fields are then compared with what was inserted. One
 * test covers listing runs and picking a single run; the other compares the folder list of the
 * latest run with that of an earlier run.
 */
package com.calvodex.rmp.workdrive.backupsummary;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Runs of a schedule by SQL (a run needs WorkDrive). */
class WDBackupSummaryClientTest {

    /**
     * Two finished runs and one running run are made one day apart (86400000 ms between
     * BACKUP_TIME values), so a listing that counted the running run would give a TOTAL of 3
     * instead of 2.
     */
    @Test
    void finishedRunsOfAScheduleAreListedAndOneCanBePicked() throws Exception {
        long team = workDriveTeam("wdsummary");
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'summary', 3) RETURNING BACKUP_ID", team);
        String run = "INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME, BACKUP_DURATION, BACKUP_ITEMS_COUNT, BACKUP_SIZE, INITIATOR, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT)"
                + " VALUES (?, ?, ?, 3000, 12, 4096, 'admin', 1, 0, 0) RETURNING BACKUP_IDENTIFIER";
        long first = sql(run, backupId, 1, 1700000000000L);
        sql(run, backupId, 1, 1700086400000L);
        long running = sql(run, backupId, -1, 1700172800000L);

        try {
            JSONObject runs = call("WDBackupSummaryClient", "getBackupOperations", new JSONObject().put("BACKUP_ID", backupId).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
            assertEquals(2, runs.getInt("TOTAL"), "a running backup is not listed: " + runs);
        } finally {
            // Runs in finally so the running row is set to status 1 whether or not the count
            // assertion passed, leaving no run of this schedule in status -1.
            sql("UPDATE RMPWDBackupOperations SET BACKUP_STATUS = 1 WHERE BACKUP_IDENTIFIER = ?", running);
        }
        // No FROM, SIZE or NEED_TOTAL here: naming BACKUP_IDENTIFIER is expected to narrow the
        // answer to exactly that one run.
        JSONObject one = call("WDBackupSummaryClient", "getBackupOperations", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", first));
        assertEquals(1, one.getJSONArray("BACKUPS").length(), one.toString());
        assertEquals(first, one.getJSONArray("BACKUPS").getJSONObject(0).getLong("BACKUP_IDENTIFIER"));
    }

    @Test
    void myFoldersShowTheirLatestBackupUnlessAnEarlierRunIsChosen() throws Exception {
        long team = workDriveTeam("wdfolders");
        long ann = com.calvodex.rmp.gsuite.GTestData.workDriveUser(team, "Ann", 1, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'folders', 2) RETURNING BACKUP_ID", team);
        sql("INSERT INTO RMPWDBackupObjects (BACKUP_ID, USER_ID, LAST_RUN_TIME) VALUES (?, ?, ?)", backupId, ann, System.currentTimeMillis());
        String run = "INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, ?) RETURNING BACKUP_IDENTIFIER";
        long first = sql(run, backupId, 1700000000000L);
        long second = sql(run, backupId, 1700086400000L);
        // The schedule's LATEST_BACKUP_IDENTIFIER points at the second run, which is the run the
        // call without BACKUP_IDENTIFIER is expected to follow.
        sql("UPDATE RMPWDBackupSchedules SET LATEST_BACKUP_IDENTIFIER = ? WHERE BACKUP_ID = ?", second, backupId);
        String backedUp = "INSERT INTO RMPWDBackedUpObjects (BACKUP_ID, BACKUP_IDENTIFIER, USER_UNIQUE_ID, FOLDERS_COUNT, FILES_COUNT, FILES_SIZE) VALUES (?, ?, ?, 1, ?, 100)";
        // Ann has a row in both runs with different FILES_COUNT values, 3 and 8, so the count in
        // the answer shows which run was read; TOTAL is still 1 because only one run's rows are
        // listed.
        sql(backedUp, backupId, first, ann, 3);
        sql(backedUp, backupId, second, ann, 8);

        JSONObject latest = call("WDBackupSummaryClient", "getBackedUpFolders", new JSONObject().put("BACKUP_ID", backupId).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(1, latest.getInt("TOTAL"), latest.toString());
        assertEquals(8, latest.getJSONArray("USERS").getJSONObject(0).getInt("FILES_COUNT"));
        assertEquals(second, latest.getJSONArray("USERS").getJSONObject(0).getLong("BACKUP_IDENTIFIER"));
        JSONObject earlier = call("WDBackupSummaryClient", "getBackedUpFolders", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", first).put("FROM", 1).put("SIZE", 10));
        assertEquals(3, earlier.getJSONArray("USERS").getJSONObject(0).getInt("FILES_COUNT"));
    }
}
