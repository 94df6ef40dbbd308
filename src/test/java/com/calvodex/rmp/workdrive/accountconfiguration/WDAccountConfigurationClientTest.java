/*
 * Exercises the WorkDrive account actions: adding a team through addNewAccount and then refreshing
 * and deleting it, listing and disabling a team, and filtering its members. The other teams and
 * members are planted with the GTestData helpers. Outcomes are read from the JSON status of each
 * call and from sql queries on RMPWDAccountConfiguration.
 */
package com.calvodex.rmp.workdrive.accountconfiguration;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static com.calvodex.rmp.gsuite.GTestData.workDriveUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Teams by SQL or through addNewAccount. WorkDrive's hosts come from SystemParams WD_DOMAIN_*, which is not set
 * here: every call that needs WorkDrive fails at once, without contacting anything.
 */
class WDAccountConfigurationClientTest {

    /**
     * Action name that call and the direct post place in the request path.
     */
    private static final String ACTION = "WDAccountConfigurationClient";

    @Test
    void anAuthorisedTeamIsStoredAndWaitsForAWorkDriveThatCannotBeReached() throws Exception {
        // Posted directly on the admin session rather than through call; the raw body is kept so
        // that it can serve as the failure message.
        String added = ProgramUnderTest.admin().post("/" + ACTION + ".do?methodToCall=addNewAccount", "req", new JSONObject().put("teamName", "Added").put("teamId", "t-added")
                .put("zsoid", "z1").put("dataCenter", 2).put("refreshToken", "r").put("installation_key", "k").put("user_name", "Ann")
                .put("user_email", "ann@added.example").put("zuid", "u1").toString()).body();
        // Status 1 means the team was stored; the refresh and delete below report 0.
        assertEquals(1, new JSONObject(added).getInt("status"), added);
        long accountId = sql("SELECT ACCOUNT_ID FROM RMPWDAccountConfiguration WHERE TEAM_ID = 't-added'");
        assertTrue(accountId > 0);
        // A one-second wait gives an enumeration started by the add time to change
        // LAST_ENUMERATION_STATUS before it is checked for -3.
        Thread.sleep(1000);
        assertEquals(-3, sql("SELECT LAST_ENUMERATION_STATUS FROM RMPWDAccountConfiguration WHERE ACCOUNT_ID = ?", accountId), "no enumeration ran");

        JSONObject refreshed = call(ACTION, "refreshAccount", new JSONObject().put("ACCOUNT_ID", accountId));
        // Refresh reports 0 because WorkDrive cannot be reached.
        assertEquals(0, refreshed.getInt("status"), refreshed.toString());
        JSONObject deleted = call(ACTION, "deleteAccount", new JSONObject().put("ACCOUNT_ID", accountId));
        assertEquals(0, deleted.getInt("status"), deleted.toString());
        // The first status message is the timed-out key, and the count below shows the row was
        // kept.
        assertEquals("rmp.workdrive.cofiguration.delete_account.connection_timed_out_error", deleted.getJSONArray("statusMessage").getString(0));
        assertEquals(1, sql("SELECT count(*) FROM RMPWDAccountConfiguration WHERE ACCOUNT_ID = ?", accountId), "an app that cannot be uninstalled keeps its team");
    }

    @Test
    void teamsAreListedAndCanBeDisabled() throws Exception {
        long team = workDriveTeam("listed");
        workDriveUser(team, "Ann", 1, 1);

        JSONObject one = call(ACTION, "getConfiguredAccounts", new JSONObject().put("ACCOUNT_ID", team));
        JSONObject account = one.getJSONArray("ACCOUNTS").getJSONObject(0);
        assertEquals("listed", account.getString("TEAM_NAME"), one.toString());
        assertEquals(1, account.getInt("USERS_COUNT"));

        JSONObject disabled = call(ACTION, "enableDisableAccount", new JSONObject().put("ACCOUNT_ID", team).put("ENABLE", false));
        assertEquals(1, disabled.getInt("status"), disabled.toString());
        // ENABLED_ACCOUNTS asks for the enabled teams only; the loop then checks that the disabled
        // team is not among them, whatever other teams exist.
        JSONArray enabled = call(ACTION, "getConfiguredAccounts", new JSONObject().put("ENABLED_ACCOUNTS", true)).getJSONArray("ACCOUNTS");
        for (int i = 0; i < enabled.length(); i++) {
            assertFalse(enabled.getJSONObject(i).getLong("ACCOUNT_ID") == team);
        }
    }

    @Test
    void membersAreFilteredByNameRoleAndDeletion() throws Exception {
        long team = workDriveTeam("members");
        workDriveUser(team, "Ann", 1, 1);
        workDriveUser(team, "Andy", 2, 1);
        workDriveUser(team, "Bob", 2, 1);
        // Anton differs from Andy only in the last argument, Ann only in the third, and Bob only
        // in his name.
        workDriveUser(team, "Anton", 2, 3);

        JSONObject all = call(ACTION, "getUsers", new JSONObject().put("ACCOUNT_ID", team).put("pageNo", 0).put("tableLimit", 10));
        assertEquals(4, all.getInt("COUNT"), all.toString());
        // Trace: "an" keeps Ann, Andy and Anton, dropping Bob; role 2 drops Ann; DELETED_USERS
        // false drops Anton; so COUNT is 1 and the only user left is Andy.
        JSONObject filtered = call(ACTION, "getUsers", new JSONObject().put("ACCOUNT_ID", team).put("userName", "an").put("role", 2).put("DELETED_USERS", false)
                .put("pageNo", 0).put("tableLimit", 10));
        assertEquals(1, filtered.getInt("COUNT"), filtered.toString());
        assertEquals("Andy", filtered.getJSONArray("USERS").getJSONObject(0).getString("USER_NAME"));
    }
}
