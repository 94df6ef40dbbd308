/*
 * Exercises the GBackupConfigurationClient Struts action end to end. Accounts and users are
 * inserted by SQL through GTestData; schedules are created, edited, listed, disabled and deleted
 * through the action, and each result is read back through the action's own read methods. For the
 * views of a finished run, the schedule, run, step, backed-up object and warning rows are inserted
 * by SQL, and the tests check what getBackupSteps, getBackupWarnings and removeFilesFromRetry make
 * of them. Each test makes its own account, so lists filtered by ACCOUNT_ID see only that test's
 * data, and the last test clears the running rows it inserts in a finally block.
 */
package com.calvodex.rmp.gsuite.backupconfiguration;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.repository;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Accounts and users by SQL; schedules through the program; steps and warnings of a run by SQL (a run needs Google). */
class GBackupConfigurationClientTest {

    /**
     * Every call goes to ACTION.do with methodToCall set to the method name.
     */
    private static final String ACTION = "GBackupConfigurationClient";

    /**
     * Default request: weekly on DAY 3 at 02:30, retention type 1 with a count of 3, mail and
     * drive on, and the given user ids as USERS; callers add or replace keys on the returned
     * object.
     */
    static JSONObject schedule(long account, long repository, String name, long... users) {
        return new JSONObject().put("ACCOUNT_ID", account).put("BACKUP_SCHEDULE_NAME", name).put("REPOSITORY_ID", repository)
                .put("RETENTION_TYPE", 1).put("RETENTION_COUNT", 3).put("MAIL_CONFIGURED", true).put("DRIVE_CONFIGURED", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "weekly").put("HR", 2).put("MIN", 30).put("DAY", 3))
                .put("USERS", new JSONArray(users));
    }

    @Test
    void aScheduleIsCreatedListedDisabledAndDeleted() throws Exception {
        long account = googleDomain("schedule.example");
        long ann = googleUser(account, "Ann", 0);
        googleUser(account, "Bob", 0);
        long repository = repository();

        // A status of 1 is the success answer checked throughout these tests.
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(account, repository, "nightly", ann));
        assertEquals(1, created.getInt("status"), created.toString());
        long backupId = created.getLong("BACKUP_ID");

        JSONObject details = call(ACTION, "getBackupScheduleDetails", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("nightly", details.getString("BACKUP_SCHEDULE_NAME"), details.toString());
        assertTrue(details.getBoolean("ENABLED"));
        // Bob exists in the account but was not selected, so only Ann counts.
        assertEquals(1, details.getInt("CONFIGURED_USERS_COUNT"));
        JSONObject services = details.getJSONObject("SERVICES_CONFIGURED");
        assertTrue(services.getBoolean("MAIL_CONFIGURED") && services.getBoolean("DRIVE_CONFIGURED"));
        // Only mail and drive were sent, so contacts and calendar come back false.
        assertFalse(services.getBoolean("CONTACTS_CONFIGURED") || services.getBoolean("CALENDAR_CONFIGURED"));

        // FROM starts at 1; NEED_TOTAL asks for TOTAL beside the page.
        JSONObject users = call(ACTION, "getConfiguredUsers", new JSONObject().put("BACKUP_ID", backupId).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(1, users.getInt("TOTAL"));
        assertEquals("Ann", users.getJSONArray("CONFIGURED_USERS").getJSONObject(0).getString("DISPLAY_NAME"));

        assertEquals(1, call(ACTION, "enableDisableSchedule", new JSONObject().put("BACKUP_ID", backupId).put("ENABLE", false)).getInt("status"));
        // The disabled schedule is still listed, now with ENABLED false.
        JSONObject listed = call(ACTION, "getBackupSchedules", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(1, listed.getInt("TOTAL"), listed.toString());
        assertFalse(listed.getJSONArray("SCHEDULES").getJSONObject(0).getBoolean("ENABLED"));

        JSONObject deleted = call(ACTION, "deleteBackupSchedule", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals(1, deleted.getInt("status"), deleted.toString());
        // After deletion the schedule leaves the default list but comes back when INCLUDE_DELETED
        // is set, so the row stays, flagged as deleted.
        assertEquals(0, call(ACTION, "getAllBackupSchedules", new JSONObject().put("ACCOUNT_ID", account)).getJSONArray("SCHEDULES").length());
        assertEquals(1, call(ACTION, "getAllBackupSchedules", new JSONObject().put("ACCOUNT_ID", account).put("INCLUDE_DELETED", true)).getJSONArray("SCHEDULES").length());
    }

    @Test
    void anEditedScheduleTakesItsNewNameTimeAndUsers() throws Exception {
        long account = googleDomain("edit.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        long backupId = call(ACTION, "createBackupSchedule", schedule(account, repository(), "before", ann)).getLong("BACKUP_ID");

        // Sending BACKUP_ID to createBackupSchedule edits that schedule rather than making a new
        // one; USERS_CHANGED goes with the new USERS list, Bob in place of Ann, and the weekly
        // frequency is replaced by daily at 05:00.
        JSONObject edit = schedule(account, repository(), "after", bob).put("BACKUP_ID", backupId).put("USERS_CHANGED", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 5).put("MIN", 0));
        JSONObject edited = call(ACTION, "createBackupSchedule", edit);
        assertEquals(1, edited.getInt("status"), edited.toString());
        JSONObject details = call(ACTION, "getBackupScheduleDetails", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("after", details.getString("BACKUP_SCHEDULE_NAME"));
        // The frequency is checked only for the word daily, in any letter case, in its text form.
        assertTrue(details.get("BACKUP_FREQUENCY").toString().toLowerCase().contains("daily"), details.toString());
        JSONArray users = call(ACTION, "getConfiguredUsers", new JSONObject().put("BACKUP_ID", backupId).put("FROM", 1).put("SIZE", 10)).getJSONArray("CONFIGURED_USERS");
        assertEquals(1, users.length());
        assertEquals("Bob", users.getJSONObject(0).getString("DISPLAY_NAME"));

        // stopBackup answers with the stopping-backup message key as its first status message.
        JSONObject stopped = call(ACTION, "stopBackup", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("rmp.common.stopping_backup", stopped.getJSONArray("statusMessage").getString(0), stopped.toString());
    }

    @Test
    void inverseSelectionConfiguresEveryOtherUser() throws Exception {
        long account = googleDomain("inverse.example");
        long carol = googleUser(account, "Carol", 0);
        googleUser(account, "Dan", 0);
        googleUser(account, "Eve", 1);
        // INVERT_SELECTION turns the listed ids into exclusions: Carol is named, so Dan and Eve (a
        // shared drive, TYPE 1) are configured, giving TOTAL 2 with Dan first.
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(account, repository(), "all but carol", carol).put("INVERT_SELECTION", true));
        assertEquals(1, created.getInt("status"), created.toString());
        JSONObject users = call(ACTION, "getConfiguredUsers", new JSONObject().put("BACKUP_ID", created.getLong("BACKUP_ID")).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, users.getInt("TOTAL"), users.toString());
        assertEquals("Dan", users.getJSONArray("CONFIGURED_USERS").getJSONObject(0).getString("DISPLAY_NAME"));
    }

    @Test
    void automationSettingsOfAnAccountAreSavedAndReadBack() throws Exception {
        long account = googleDomain("automation.example");
        // Flips REMOVE_DELETED_USERS from the true that googleDomain inserts to false.
        assertEquals(1, call(ACTION, "updateAutomationSettings", new JSONObject().put("ACCOUNT_ID", account).put("REMOVE_DELETED_USERS", false)).getInt("status"));
        JSONObject settings = call(ACTION, "getAutomationSettings", new JSONObject().put("ACCOUNT_ID", account));
        assertEquals(1, settings.getInt("status"), settings.toString());
        // The flag is checked in the answer's JSON text, wherever it is nested.
        assertTrue(settings.toString().contains("\"REMOVE_DELETED_USERS\":false"), settings.toString());
    }

    @Test
    void aUserStepShowsItsWarningsWhichCanBeTakenOffTheRetryList() throws Exception {
        long account = googleDomain("steps.example");
        long ann = googleUser(account, "Ann", 0);
        // The schedule is inserted by hand, since a real run would have to reach Google.
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, IS_DELETED, SERVICES_CONFIGURED) VALUES (?, 'steps', false, 15) RETURNING BACKUP_ID", account);
        // Item counts are mail 4, contacts 0, calendar 0 and drive 3, with sizes alongside.
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME, BACKUP_DURATION, INITIATOR, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT,"
                + " MAIL_ITEMS_COUNT, MAIL_ITEMS_SIZE, CONTACT_ITEMS_COUNT, CONTACT_ITEMS_SIZE, CALENDAR_ITEMS_COUNT, CALENDAR_ITEMS_SIZE, DRIVE_ITEMS_COUNT, DRIVE_ITEMS_SIZE)"
                + " VALUES (?, 2, 1700000000000, 5000, 'admin', 0, 1, 0, 4, 100, 0, 0, 0, 0, 3, 50) RETURNING BACKUP_IDENTIFIER", backupId);
        // The job-started step has status 1 and type -1, and no backed-up object or warning points
        // at it.
        sql("INSERT INTO RMPGSuiteBackupSteps (BACKUP_IDENTIFIER, BACKUP_STEP, BACKUP_STEP_STATUS, BACKUP_STEP_TYPE, TIME_STAMP, BACKUP_STEP_DURATION, BACKUP_STEP_MESSAGE) VALUES (?, '[\"rmp.exchange.backup.step_backup_job_started\"]', 1, -1, 1700000000000, 0, '')", run);
        // Ann's step has status 2 and type 0; the rows below tie it to Ann's USER_UNIQUE_ID and
        // give the same run and user a warning.
        long step = sql("INSERT INTO RMPGSuiteBackupSteps (BACKUP_IDENTIFIER, BACKUP_STEP, BACKUP_STEP_STATUS, BACKUP_STEP_TYPE, TIME_STAMP, BACKUP_STEP_DURATION, BACKUP_STEP_MESSAGE) VALUES (?, '[\"Ann\"]', 2, 0, 1700000001000, 1000, '') RETURNING STEP_ID", run);
        sql("INSERT INTO RMPGSuiteBackedUpObjects (BACKUP_ID, BACKUP_IDENTIFIER, USER_UNIQUE_ID, STEP_ID) VALUES (?, ?, ?, ?)", backupId, run, ann, step);
        long warning = sql("INSERT INTO RMPGSuiteBackupWarnings (BACKUP_IDENTIFIER, USER_UNIQUE_ID, FILE_ID, FILE_NAME, ERROR_MESSAGE) VALUES (?, ?, 'f1', 'report.pdf', 'quota') RETURNING GSUITE_BACKUP_WARNING_UNIQUE_ID", run, ann);

        JSONObject steps = call(ACTION, "getBackupSteps", new JSONObject().put("backupIdentifier", run));
        assertEquals(2, steps.getJSONObject("steps").getInt("count"), steps.toString());
        // 4 + 0 + 0 + 3 = 7, the run's item counts summed.
        assertEquals(7, steps.getJSONObject("summary").getLong("BACKUP_ITEMS_COUNT"));
        JSONArray rows = steps.getJSONObject("steps").getJSONArray("backupsteps");
        assertFalse(rows.getJSONObject(0).has("hasWarnings"));
        assertTrue(rows.getJSONObject(1).getBoolean("hasWarnings"));
        // Of the two steps only the job-started one has status 1, and filtering on showing 1
        // counts one step.
        JSONObject succeededOnly = call(ACTION, "getBackupStepsWithFilter", new JSONObject().put("backupIdentifier", run).put("showing", 1));
        assertEquals(1, succeededOnly.getInt("STEPS_COUNT"), succeededOnly.toString());

        JSONObject warnings = call(ACTION, "getBackupWarnings", new JSONObject().put("STEP_ID", step).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(1, warnings.getInt("TOTAL"), warnings.toString());
        assertEquals("report.pdf", warnings.getJSONArray("WARNINGS").getJSONObject(0).getString("FILE_NAME"));
        // IDS with INVERT_SELECTION false names the warnings to remove; the count below shows the
        // warning row is deleted.
        JSONObject removed = call(ACTION, "removeFilesFromRetry", new JSONObject().put("IDS", new JSONArray().put(warning)).put("INVERT_SELECTION", false)
                .put("BACKUP_IDENTIFIER", run).put("USER_UNIQUE_ID", ann));
        assertEquals(1, removed.getInt("status"), removed.toString());
        assertEquals(0, sql("SELECT count(*) FROM RMPGSuiteBackupWarnings WHERE BACKUP_IDENTIFIER = ?", run));
    }

    /**
     * Five rows with BACKUP_STATUS -1 for the schedule make triggerBackup answer status 0 and add
     * no sixth run.
     */
    @Test
    void aBackupIsRefusedWhileFiveAreRunning() throws Exception {
        long account = googleDomain("busy.example");
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED) VALUES (?, 'busy', 1) RETURNING BACKUP_ID", account);
        for (int i = 0; i < 5; i++) {
            sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, -1, 1)", backupId);
        }
        try {
            JSONObject refused = call(ACTION, "triggerBackup", new JSONObject().put("BACKUP_ID", backupId));
            assertEquals(0, refused.getInt("status"), refused.toString());
            assertEquals(5, sql("SELECT count(*) FROM RMPGSuiteBackupOperation WHERE BACKUP_ID = ?", backupId));
        } finally {
            // Moves the five rows off -1 even when an assertion fails, so they are not left as
            // running backups for other tests.
            sql("UPDATE RMPGSuiteBackupOperation SET BACKUP_STATUS = 4 WHERE BACKUP_ID = ?", backupId);
        }
    }
}
