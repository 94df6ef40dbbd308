/*
 * Checks the WorkDrive licence actions on an install without a licence, which makes it the free
 * edition. Teams, members and schedule membership rows are inserted with sql(), then call() runs
 * the licence actions and their JSON answers are compared. Licensing is shown to follow each
 * member's LAST_RUN_TIME in RMPWDBackupObjects, and the free edition's single seat drives the
 * limit and trial answers.
 */
package com.calvodex.rmp.workdrive.licensemanager;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static com.calvodex.rmp.gsuite.GTestData.workDriveUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Teams, members and schedules by SQL; no licence is installed here, which makes the free edition. */
class WDLicenseManagerClientTest {

    @Test
    void membersOfABackedUpTeamHoldLicencesOfTheFreeEdition() throws Exception {
        long team = workDriveTeam("wdlicence");
        workDriveUser(team, "Ann", 1, 1);
        workDriveUser(team, "Bob", 2, 1);
        workDriveUser(team, "Gone", 2, 3);
        sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'licensed', 1)", team);

        JSONObject details = call("WDLicenseManagerClient", "getLicenseDetails", new JSONObject());
        assertEquals(1, details.getInt("status"), details.toString());
        assertEquals(1, details.getInt("SUBSCRIPTION_COUNT"), "an install without a licence is the free edition, with one WorkDrive user: " + details);
        // The request names no account, so the count may include members of teams that other tests
        // insert; only a lower bound of two is checked, and the remaining count is one seat minus
        // that number, for example 1 - 3 = -2.
        assertTrue(details.getInt("LICENSED_USERS_COUNT") >= 2, details.toString());
        assertEquals(1 - details.getInt("LICENSED_USERS_COUNT"), details.getInt("REMAINING_LICENSES_COUNT"));
    }

    @Test
    void membersBackedUpInTheLastMonthAreLicensedAndTeamsShowTheirCounts() throws Exception {
        long team = workDriveTeam("wdmembers");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long andy = workDriveUser(team, "Andy", 2, 1);
        long stale = workDriveUser(team, "Anita", 2, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'members', 2) RETURNING BACKUP_ID", team);
        long now = System.currentTimeMillis();
        // Ann and Andy ran just now, while Anita's LAST_RUN_TIME is 40 days back (40 × 86400000 =
        // 3456000000 ms), outside the last-month window this test relies on.
        for (long[] member : new long[][] {{ann, now}, {andy, now}, {stale, now - 40L * 86400000}}) {
            sql("INSERT INTO RMPWDBackupObjects (BACKUP_ID, USER_ID, LAST_RUN_TIME) VALUES (?, ?, ?)", backupId, member[0], member[1]);
        }

        // The filter "an" finds "Andy", so the name match ignores case. Role 2 leaves out Ann, who
        // was made with 1 in that argument, and Anita's stale run leaves her out, giving COUNT 1.
        JSONObject members = call("WDLicenseManagerClient", "getLicensedMembers", new JSONObject().put("ACCOUNT_ID", team).put("user_name", "an").put("role", 2));
        assertEquals(1, members.getInt("COUNT"), members.toString());
        assertEquals("Andy", members.getJSONArray("USERS").getJSONObject(0).getString("USER_NAME"));

        JSONObject teams = call("WDLicenseManagerClient", "getLicensedUsers", new JSONObject().put("ACCOUNT_ID", team).put("ALL_TEAMS", true));
        JSONObject row = teams.getJSONArray("USERS").getJSONObject(0);
        // All three members count toward TOTAL_USERS_COUNT, but only the two with a recent run are
        // licensed for My Folders.
        assertEquals(3, row.getInt("TOTAL_USERS_COUNT"), teams.toString());
        assertEquals(2, row.getInt("LICENSED_MY_FOLDERS_USERS_COUNT"), teams.toString());

        // Adding Anita would need another seat while Ann and Andy already hold licences beyond the
        // free edition's one seat, so the selection is over the limit.
        JSONObject selection = call("WDLicenseManagerClient", "validateUsersSelection", new JSONObject().put("ACCOUNT_ID", team).put("MY_FOLDERS", true)
                .put("SELECTED_USERS", new org.json.JSONArray().put(stale)));
        assertTrue(selection.getBoolean("IS_LIMIT_EXCEEDED"), "the free edition's one seat is taken: " + selection);
        JSONObject teamFolders = call("WDLicenseManagerClient", "validateUsersSelection", new JSONObject().put("ACCOUNT_ID", team).put("TEAM_FOLDERS", true));
        assertTrue(teamFolders.getBoolean("IS_TRIAL_LICENSE"), "team folders are not for the free edition: " + teamFolders);
    }

    @Test
    void anUnmanagedMemberGivesItsLicenceBack() throws Exception {
        long team = workDriveTeam("wdunmanage");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long bob = workDriveUser(team, "Bob", 2, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'unmanage', 2) RETURNING BACKUP_ID", team);
        for (long member : new long[] {ann, bob}) {
            sql("INSERT INTO RMPWDBackupObjects (BACKUP_ID, USER_ID, LAST_RUN_TIME) VALUES (?, ?, ?)", backupId, member, System.currentTimeMillis());
        }

        JSONObject unmanage = new JSONObject().put("USERS", new org.json.JSONArray().put(bob)).put("TEAMS", new org.json.JSONArray().put(team));
        // A run left in status -1 on the team's schedule is expected to make unmanageTeam answer
        // status 0; setting it to status 1 lets the same request through.
        long running = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, -1, 1) RETURNING BACKUP_IDENTIFIER", backupId);
        assertEquals(0, call("WDLicenseManagerClient", "unmanageTeam", unmanage).getInt("status"), "refused while a backup runs");
        sql("UPDATE RMPWDBackupOperations SET BACKUP_STATUS = 1 WHERE BACKUP_IDENTIFIER = ?", running);

        JSONObject unmanaged = call("WDLicenseManagerClient", "unmanageTeam", unmanage);
        assertEquals(1, unmanaged.getInt("status"), unmanaged.toString());
        // No filter is given here, so COUNT covers every licensed member of the team; after Bob is
        // unmanaged only Ann remains.
        JSONObject members = call("WDLicenseManagerClient", "getLicensedMembers", new JSONObject().put("ACCOUNT_ID", team));
        assertEquals(1, members.getInt("COUNT"), members.toString());
        assertEquals("Ann", members.getJSONArray("USERS").getJSONObject(0).getString("USER_NAME"));
    }
}
