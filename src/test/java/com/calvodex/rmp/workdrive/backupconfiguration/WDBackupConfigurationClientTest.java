/*
 * Tests the WorkDrive backup schedule endpoints through the shared GTestData helpers, whose call
 * returns parsed JSON. Each test makes its own team under a distinct name and reads generated ids
 * back with SQL, because the create answer gives only a status. The tests cover a schedule's full
 * life cycle, refusals for a disabled schedule and for a failed enumeration, stopping an idle
 * schedule, the folder picker's root, and listing a run's steps inserted directly.
 */
package com.calvodex.rmp.workdrive.backupconfiguration;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.repository;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static com.calvodex.rmp.gsuite.GTestData.workDriveUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Teams and members by SQL; schedules through the program; a run's steps by SQL (a run needs WorkDrive). */
class WDBackupConfigurationClientTest {

    /**
     * The action path segment that every call in this class is posted to.
     */
    private static final String ACTION = "WDBackupConfigurationClient";

    /**
     * Builds a createBackupSchedule request for a daily run at 03:15 with both folder kinds and
     * encryption key "s3cret"; the varargs user ids become the USERS array, and repository() comes
     * from GTestData.
     */
    static JSONObject schedule(long team, String name, long... users) throws Exception {
        return new JSONObject().put("ACCOUNT_ID", team).put("BACKUP_SCHEDULE_NAME", name).put("REPOSITORY_ID", repository()).put("RETENTION_TYPE", 1)
                .put("TEAM_FOLDER", true).put("MY_FOLDER", true).put("SECRET_KEY", "s3cret")
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 3).put("MIN", 15)).put("USERS", new JSONArray(users));
    }

    @Test
    void aScheduleIsCreatedListedDisabledAndDeleted() throws Exception {
        long team = workDriveTeam("wdschedule");
        long ann = workDriveUser(team, "Ann", 1, 1);
        workDriveUser(team, "Bob", 2, 1);

        // Only Ann is configured, so CONFIGURED_USERS_COUNT is 1 although Bob is also a member.
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(team, "nightly", ann));
        assertEquals(1, created.getInt("status"), created.toString());
        // The SQL helper's single result is taken as the id, which relies on this team having
        // exactly one schedule.
        long backupId = sql("SELECT BACKUP_ID FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team);

        JSONObject details = call(ACTION, "getBackupScheduleDetails", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("nightly", details.getString("BACKUP_SCHEDULE_NAME"), details.toString());
        assertTrue(details.getBoolean("ENABLED"));
        assertTrue(details.getBoolean("ENCRYPTION_ENABLED"));
        assertEquals(1, details.getInt("CONFIGURED_USERS_COUNT"));
        // The key is fetched through a direct admin post and parsed here, and it must equal the
        // one given at creation.
        JSONObject key = new JSONObject(com.calvodex.rmp.ProgramUnderTest.admin().post("/" + ACTION + ".do?methodToCall=getSecretKey", "req",
                new JSONObject().put("BACKUP_ID", backupId).toString()).body());
        assertEquals("s3cret", key.getString("secretKey"));

        // Asks for page 0 with at most 10 rows.
        JSONObject users = call(ACTION, "getConfiguredUsers", new JSONObject().put("BACKUP_ID", backupId).put("pageNo", 0).put("tableLimit", 10));
        assertEquals(1, users.getInt("COUNT"), users.toString());
        assertEquals("Ann", users.getJSONArray("CONFIGURED_USERS").getJSONObject(0).getString("USER_NAME"));

        assertEquals(1, call(ACTION, "enableDisableSchedule", new JSONObject().put("BACKUP_ID", backupId).put("ENABLE", false)).getInt("status"));
        JSONArray listed = call(ACTION, "getBackupSchedules", new JSONObject().put("ACCOUNT_ID", team).put("INCLUDE_DELETED", false)).getJSONArray("SCHEDULES");
        assertEquals(1, listed.length(), listed.toString());
        assertFalse(listed.getJSONObject(0).getBoolean("IS_ENABLED"));

        JSONObject deleted = call(ACTION, "deleteBackupSchedule", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals(1, deleted.getInt("status"), deleted.toString());
        // After deletion the listing without deleted schedules is empty.
        assertEquals(0, call(ACTION, "getBackupSchedules", new JSONObject().put("ACCOUNT_ID", team).put("INCLUDE_DELETED", false)).getJSONArray("SCHEDULES").length());
    }

    @Test
    void aBackupNowOfADisabledScheduleIsRefused() throws Exception {
        long team = workDriveTeam("wddisabled");
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(team, "paused", workDriveUser(team, "Cy", 1, 1)));
        assertEquals(1, created.getInt("status"), created.toString());
        long backupId = sql("SELECT BACKUP_ID FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team);
        call(ACTION, "enableDisableSchedule", new JSONObject().put("BACKUP_ID", backupId).put("ENABLE", false));

        JSONObject refused = call(ACTION, "backupNow", new JSONObject().put("BACKUP_ID", backupId));
        // Status 0 is the refusal, and no operation row may be written for the schedule.
        assertEquals(0, refused.getInt("status"), refused.toString());
        assertEquals(0, sql("SELECT count(*) FROM RMPWDBackupOperations WHERE BACKUP_ID = ?", backupId));
    }

    @Test
    void enumerationStateAndStoppingABackupThatIsNotRunning() throws Exception {
        long team = workDriveTeam("wdstop");
        assertFalse(call(ACTION, "isEnumerationInProgress", new JSONObject().put("ACCOUNT_ID", team)).getBoolean("HAS_RUNNING_ENUMERATIONS"));
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(team, "stoppable", workDriveUser(team, "Di", 1, 1)));
        assertEquals(1, created.getInt("status"), created.toString());
        long backupId = sql("SELECT BACKUP_ID FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team);
        JSONObject stopped = call(ACTION, "stopBackup", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals(1, stopped.getInt("status"), stopped.toString());
    }

    @Test
    void aScheduleRefusedForAFailedEnumerationLeavesNoSchedulerEntry() throws Exception {
        long team = workDriveTeam("wdunenumerated");
        long user = workDriveUser(team, "Ed", 1, 1);
        // Setting the last enumeration status to 0 makes the create below fail.
        sql("UPDATE RMPWDAccountConfiguration SET LAST_ENUMERATION_STATUS = 0 WHERE ACCOUNT_ID = ?", team);
        // Counts scheduler entries named "WDBackup_" plus an id that has no schedule row. The
        // count is compared before and after so leftovers from other tests do not matter.
        String orphans = "SELECT count(*) FROM Schedule s WHERE s.SCHEDULE_NAME LIKE 'WDBackup_%'"
                + " AND NOT EXISTS (SELECT 1 FROM RMPWDBackupSchedules b WHERE s.SCHEDULE_NAME = 'WDBackup_' || b.BACKUP_ID)";
        long before = sql(orphans);
        JSONObject created = call(ACTION, "createBackupSchedule", schedule(team, "unenumerated", user));
        assertEquals(0, created.getInt("status"), created.toString());
        assertEquals(0, sql("SELECT count(*) FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team));
        assertEquals(before, sql(orphans), "no scheduler entry is left without its schedule");
    }

    @Test
    void theFolderPickerStartsWithTheTeamFoldersAndEachActiveMembersFolder() throws Exception {
        long team = workDriveTeam("wdpicker");
        workDriveUser(team, "Ann", 1, 1);
        // The two members differ in their last argument, 1 for Ann and 3 for Gone, and only Ann's
        // folder may appear.
        workDriveUser(team, "Gone", 2, 3);
        JSONObject root = call(ACTION, "getFoldersForTreeView", new JSONObject().put("ACCOUNT_ID", team).put("folderId", "-1"));
        JSONArray folders = root.getJSONArray("FOLDERS");
        // Exactly two root entries are expected when the folder id is "-1".
        assertEquals(2, folders.length(), root.toString());
        assertTrue(folders.toString().contains("Ann") && !folders.toString().contains("Gone"), root.toString());
    }

    @Test
    void stepsOfARunWithItsSummary() throws Exception {
        long team = workDriveTeam("wdsteps");
        // Rows are inserted by hand because a real run needs WorkDrive; RETURNING yields the
        // generated id.
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'steps', 3) RETURNING BACKUP_ID", team);
        // The run records 12 items, 4096 bytes, 3000 ms, and one success and one failure.
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME, BACKUP_DURATION, BACKUP_ITEMS_COUNT, BACKUP_SIZE, INITIATOR, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT)"
                + " VALUES (?, 1, 1700000000000, 3000, 12, 4096, 'admin', 1, 0, 1) RETURNING BACKUP_IDENTIFIER", backupId);
        // STEP holds a JSON array as text. The "started" step has STEP_STATUS 1 and type '-1', and
        // Ann's step has STEP_STATUS 0 and type '0', one second later.
        sql("INSERT INTO RMPWDBackupSteps (BACKUP_IDENTIFIER, STEP, STEP_MESSAGE, STEP_STATUS, STEP_TYPE, TIME_STAMP, DURATION) VALUES (?, '[\"started\"]', '', 1, '-1', 1700000000000, 0)", run);
        sql("INSERT INTO RMPWDBackupSteps (BACKUP_IDENTIFIER, STEP, STEP_MESSAGE, STEP_STATUS, STEP_TYPE, TIME_STAMP, DURATION) VALUES (?, '[\"Ann\"]', '', 0, '0', 1700000001000, 1000)", run);

        JSONObject steps = call(ACTION, "getBackupSteps", new JSONObject().put("backupIdentifier", run));
        // The schedule name "steps" must appear, so the answer includes data from the schedule as
        // well as the steps.
        assertTrue(steps.toString().contains("steps"), steps.toString());
        // With showing 3 the answer must hold Ann's step and not the "started" one.
        JSONObject failed = call(ACTION, "getBackupStepsWithFilter", new JSONObject().put("backupIdentifier", run).put("showing", 3));
        assertTrue(failed.toString().contains("Ann") && !failed.toString().contains("started"), failed.toString());
    }
}
