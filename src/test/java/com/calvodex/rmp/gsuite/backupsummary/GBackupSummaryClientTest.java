/*
 * Checks the G Suite backup summary endpoints against backup schedules, runs and per-user
 * backed-up rows inserted straight into the database, with no call to Google. The helper run
 * inserts one run and returns its generated identifier, and backedUp attaches a step and a
 * per-user row to that run. The one test builds two runs and then queries users and runs through
 * the client action, so the insert order matters: each run must exist before its users are
 * attached.
 */
package com.calvodex.rmp.gsuite.backupsummary;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Runs of a schedule and what each backed up per user, by SQL (a run needs Google). */
class GBackupSummaryClientTest {

    /**
     * Action name passed to GTestData.call for every request in this class.
     */
    private static final String ACTION = "GBackupSummaryClient";

    /**
     * Inserts a run with the given status and time, fixed duration and totals and one mail item,
     * and returns the BACKUP_IDENTIFIER from the RETURNING clause so later rows can point at it.
     */
    static long run(long backupId, int status, long time) throws Exception {
        return sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME, BACKUP_DURATION, INITIATOR, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT,"
                + " MAIL_ITEMS_COUNT, MAIL_ITEMS_SIZE, CONTACT_ITEMS_COUNT, CONTACT_ITEMS_SIZE, CALENDAR_ITEMS_COUNT, CALENDAR_ITEMS_SIZE, DRIVE_ITEMS_COUNT, DRIVE_ITEMS_SIZE)"
                + " VALUES (?, ?, ?, 2000, 'admin', 1, 0, 0, 1, 10, 0, 0, 0, 0, 0, 0) RETURNING BACKUP_IDENTIFIER", backupId, status, time);
    }

    /**
     * Adds a step to the run first, because the backed-up row needs that STEP_ID, then records the
     * user with the given mail count and a fixed mail size of 2048.
     */
    static void backedUp(long backupId, long run, long user, long mails) throws Exception {
        long step = sql("INSERT INTO RMPGSuiteBackupSteps (BACKUP_IDENTIFIER, BACKUP_STEP, BACKUP_STEP_STATUS, BACKUP_STEP_TYPE, TIME_STAMP, BACKUP_STEP_DURATION, BACKUP_STEP_MESSAGE) VALUES (?, '[\"user\"]', 1, 0, 1, 0, '') RETURNING STEP_ID", run);
        sql("INSERT INTO RMPGSuiteBackedUpObjects (BACKUP_ID, BACKUP_IDENTIFIER, USER_UNIQUE_ID, STEP_ID, UPDATED_FLAG, MAIL_ITEMS_COUNT, MAIL_ITEMS_SIZE, CONTACT_ITEMS_COUNT,"
                + " CONTACT_ITEMS_SIZE, CALENDAR_ITEMS_COUNT, CALENDAR_ITEMS_SIZE, DRIVE_ITEMS_COUNT, DRIVE_ITEMS_SIZE) VALUES (?, ?, ?, ?, 63, ?, 2048, 0, 0, 0, 0, 0, 0)",
                backupId, run, user, step, mails);
    }

    @Test
    void eachUserShowsItsLatestBackupUpToTheChosenRun() throws Exception {
        long account = googleDomain("summary.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        // The schedule is the parent of both runs; its BACKUP_ID scopes every query below.
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED) VALUES (?, 'summary', 15) RETURNING BACKUP_ID", account);
        long first = run(backupId, 1, 1700000000000L);
        backedUp(backupId, first, ann, 5);
        backedUp(backupId, first, bob, 7);
        // The second run is 86400000 ms (one day) after the first, and only Ann is backed up in
        // it.
        long second = run(backupId, 1, 1700086400000L);
        backedUp(backupId, second, ann, 9);

        // Asking for users as of the second run still lists Bob, whose latest backup up to that
        // run is the first, so TOTAL is 2.
        JSONObject latest = call(ACTION, "getUsers", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", second).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, latest.getInt("TOTAL"), latest.toString());
        JSONArray users = latest.getJSONArray("USERS");
        assertEquals("Ann", users.getJSONObject(0).getString("DISPLAY_NAME"));
        // Ann reports 9 mail items, the count from the second run, not the 5 from the first.
        assertEquals(9, users.getJSONObject(0).getLong("MAIL_ITEMS_COUNT"));
        assertEquals(second, users.getJSONObject(0).getLong("BACKUP_IDENTIFIER"));
        // Bob is listed with the identifier of the first run, the newest run that holds him.
        assertEquals(first, users.getJSONObject(1).getLong("BACKUP_IDENTIFIER"));
        assertFalse(latest.getBoolean("HAS_RUNNING_COUNT_UPDATES"));
        // As of the first run, Ann's row is the earlier one with 5 mail items; NEED_TOTAL is left
        // out here because only the row is checked.
        JSONObject earlier = call(ACTION, "getUsers", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", first).put("FROM", 1).put("SIZE", 10));
        assertEquals(5, earlier.getJSONArray("USERS").getJSONObject(0).getLong("MAIL_ITEMS_COUNT"));
        // With NEED_ONLY_IDS the USERS array holds bare user ids instead of objects, and the
        // search text "bob@" matches only Bob.
        JSONObject ids = call(ACTION, "getUsers", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", first).put("FROM", 1).put("SIZE", 10)
                .put("NEED_TOTAL", true).put("NEED_ONLY_IDS", true).put("SEARCH_CRITERIA", "bob@"));
        assertEquals(1, ids.getInt("TOTAL"), ids.toString());
        assertEquals(bob, ids.getJSONArray("USERS").getLong(0));

        // Without a run identifier, both runs of the schedule are counted.
        JSONObject runs = call(ACTION, "getBackupOperations", new JSONObject().put("BACKUP_ID", backupId).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, runs.getInt("TOTAL"), runs.toString());
        // Giving BACKUP_IDENTIFIER narrows the list to that single run.
        JSONObject one = call(ACTION, "getBackupOperations", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", first));
        assertEquals(1, one.getJSONArray("BACKUPS").length(), one.toString());
        assertEquals(first, one.getJSONArray("BACKUPS").getJSONObject(0).getLong("BACKUP_IDENTIFIER"));
        // Filtering by Bob's id counts 1 run, because he was backed up only in the first.
        JSONObject ofBob = call(ACTION, "getBackupOperations", new JSONObject().put("BACKUP_ID", backupId).put("USER_UNIQUE_ID", bob).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(1, ofBob.getInt("TOTAL"), ofBob.toString());
    }
}
