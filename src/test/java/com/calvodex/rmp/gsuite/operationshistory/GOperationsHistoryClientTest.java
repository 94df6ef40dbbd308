/*
 * Tests the G Suite operations history. Restore rows are inserted by SQL, with a schedule and a
 * backup run for the first test, and GTestData.call then asks for the restore history, the footer,
 * restore steps and stopping. The restore helper fixes every column except account, backup run,
 * job name and status. So each row shows 3 successes, 1 failure, 0 skipped and 4 items, at the
 * same RESTORE_TIME, started by admin. Each test makes its own domain, so the history totals count
 * only that domain's restores.
 */
package com.calvodex.rmp.gsuite.operationshistory;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Restores (which need Google to run) are put in place by SQL. */
class GOperationsHistoryClientTest {

    private static final String ACTION = "GOperationsHistoryClient";

    /**
     * Returns the RESTORE_IDENTIFIER that the RETURNING clause hands back through sql. The run
     * argument links the restore to a backup run, and tests that need none pass 0.
     */
    static long restore(long account, long run, String name, int status) throws Exception {
        return sql("INSERT INTO RMPGSuiteRestoreOperation (ACCOUNT_ID, BACKUP_IDENTIFIER, RESTORE_JOB_NAME, RESTORE_TIME, RESTORE_DURATION, STATUS, SUCCESS_COUNT,"
                + " FAILURE_COUNT, SKIPPED_COUNT, RESTORE_ITEMS_COUNT, INITIATOR) VALUES (?, ?, ?, 1700000500000, 61000, ?, 3, 1, 0, 4, 'admin') RETURNING RESTORE_IDENTIFIER",
                account, run, name, status);
    }

    @Test
    void restoreHistoryOfAnAccountNamesTheScheduleAndFollowsTheSearch() throws Exception {
        long account = googleDomain("history.example");
        // The history is expected to name this schedule on its restores, reached through the
        // backup run inserted next.
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED) VALUES (?, 'weekly mail', 1) RETURNING BACKUP_ID", account);
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        restore(account, run, "Restore of Ann", 1);
        restore(account, run, "Restore of Bob", 0);
        // A restore with the same name in another domain must count neither in this account's
        // total nor in its search.
        restore(googleDomain("elsewhere.example"), run, "Restore of Ann", 1);

        JSONObject history = call(ACTION, "getRestoreHistory", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, history.getInt("TOTAL"), history.toString());
        // The first row is expected to be Bob's restore, the later insert, although both rows
        // share one RESTORE_TIME.
        JSONObject latest = history.getJSONArray("RESTORES").getJSONObject(0);
        assertEquals("Restore of Bob", latest.getString("RESTORE_JOB_NAME"));
        assertEquals("weekly mail", latest.getString("BACKUP_SCHEDULE_NAME"));
        assertFalse(history.getBoolean("HAS_RUNNING_RESTORES"));
        // The lower-case "ann" matches "Restore of Ann", so the search ignores case; Bob's row is
        // left out.
        JSONObject searched = call(ACTION, "getRestoreHistory", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("SEARCH_CRITERIA", "ann"));
        assertEquals(1, searched.getJSONArray("RESTORES").length());
    }

    @Test
    void theFooterSendsOperationsOnlyWhenTheyChanged() throws Exception {
        long account = googleDomain("footer.example");
        restore(account, 0, "first", 1);
        restore(account, 0, "second", 1);

        // The footer is given the total the page already shows; 1 differs from the 2 stored, so
        // the operations are sent again.
        JSONObject changed = call(ACTION, "getOperationsHistoryForFooter", new JSONObject().put("ACCOUNT_ID", account).put("TOTAL", 1).put("HAS_RUNNING_OPERATIONS", false));
        assertEquals(2, changed.getInt("TOTAL"), changed.toString());
        assertEquals(2, changed.getJSONArray("OPERATIONS").length());
        // With the same total and the same running flag, the answer has no OPERATIONS key at all.
        JSONObject same = call(ACTION, "getOperationsHistoryForFooter", new JSONObject().put("ACCOUNT_ID", account).put("TOTAL", 2).put("HAS_RUNNING_OPERATIONS", false));
        assertFalse(same.has("OPERATIONS"));

        restore(account, 0, "running", -1);
        // The total of 3 already matches, so the operations come back only because the status -1
        // restore makes the running flag differ from the false sent.
        JSONObject running = call(ACTION, "getOperationsHistoryForFooter", new JSONObject().put("ACCOUNT_ID", account).put("TOTAL", 3).put("HAS_RUNNING_OPERATIONS", false));
        assertTrue(running.getBoolean("HAS_RUNNING_OPERATIONS"));
        assertEquals(3, running.getJSONArray("OPERATIONS").length());
    }

    @Test
    void stepsOfARestoreWithItsSummary() throws Exception {
        long account = googleDomain("restoresteps.example");
        long restore = restore(account, 0, "steps", 2);
        sql("INSERT INTO RMPGSuiteRestoreSteps (RESTORE_IDENTIFIER, RESTORE_STEP, RESTORE_STEP_STATUS, RESTORE_STEP_TYPE, TIME_STAMP, RESTORE_STEP_DURATION, RESTORE_STEP_MESSAGE) VALUES (?, '[\"started\"]', 1, -1, 1700000500000, 0, '')", restore);
        sql("INSERT INTO RMPGSuiteRestoreSteps (RESTORE_IDENTIFIER, RESTORE_STEP, RESTORE_STEP_STATUS, RESTORE_STEP_TYPE, TIME_STAMP, RESTORE_STEP_DURATION, RESTORE_STEP_MESSAGE) VALUES (?, '[\"Ann\"]', 0, 0, 1700000501000, 1000, '')", restore);

        // This method takes the id under the lower-case key restoreId, unlike stopRestore below.
        JSONObject steps = call(ACTION, "getRestoreSteps", new JSONObject().put("restoreId", restore));
        assertEquals(2, steps.getJSONObject("steps").getInt("count"), steps.toString());
        assertEquals("steps", steps.getJSONObject("summary").getString("RESTORE_NAME"));
        // TOTAL_ITEMS comes from the RESTORE_ITEMS_COUNT of 4 that the restore helper writes.
        assertEquals(4, steps.getJSONObject("summary").getInt("TOTAL_ITEMS"));
        // The filter value 3 keeps one of the two steps inserted above.
        JSONObject failed = call(ACTION, "getRestoreStepsWithFilter", new JSONObject().put("restoreId", restore).put("showing", 3));
        assertEquals(1, failed.getInt("STEPS_COUNT"), failed.toString());
        JSONArray rows = failed.getJSONArray("steps");
        assertEquals(1, rows.length());
    }

    @Test
    void stoppingARestoreThatIsNotRunningIsAnswered() throws Exception {
        long restore = restore(googleDomain("stop.example"), 0, "idle", 1);
        // The restore has status 1, not the -1 the footer test reads as running, and the answer is
        // still status 1 with a message key.
        JSONObject stopped = call(ACTION, "stopRestore", new JSONObject().put("RESTORE_IDENTIFIER", restore));
        assertEquals(1, stopped.getInt("status"), stopped.toString());
        assertEquals("rmp.common.stopping_restore", stopped.getJSONArray("statusMessage").getString(0));
    }
}
