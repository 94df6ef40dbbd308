/*
 * Checks the application start-up endpoints through logged-in and anonymous HTTP sessions: the
 * admin's user info and tabs, the script message bundle, re-arming the storage alerts of nodes,
 * and which user is told to change the default password. Some tests change shared database state
 * (node flags, a system parameter, new logins) directly through LocalLogins, and each either
 * restores it or is built so that repeated runs still pass.
 */
package com.calvodex.rmp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InitTest {

    @Test
    void userInfoAndTabsOfTheLoggedInAdmin() throws Exception {
        // The user info is nested under "userInfo"; the built-in admin has USER_ID 1 and is
        // flagged as the default admin.
        JSONObject info = new JSONObject(ProgramUnderTest.admin().get("/application/getUserInfo").body()).getJSONObject("userInfo");
        assertEquals("admin", info.getString("LOGON_USER"));
        assertEquals(1, info.getLong("USER_ID"));
        assertTrue(info.getBoolean("isDefaultAdmin"));

        JSONObject tabs = new JSONObject(ProgramUnderTest.admin().get("/application/GetTabs").body());
        // mainTabs comes back as a JSON string, so it is parsed again before reading the first
        // tab.
        assertEquals("ADMIN", new JSONArray(tabs.getString("mainTabs")).getJSONObject(0).getString("TAB_NAME"));
        assertTrue(tabs.getJSONObject("actions").getBoolean("BACKUP_REPOSITORY"));
    }

    @Test
    void aSessionThatHasNotLoggedInIsSentToTheLoginPage() throws Exception {
        ProgramUnderTest.base();
        // A new Session that never logged in is refused with 401.
        assertEquals(401, new ProgramUnderTest.Session().get("/application/getUserInfo").statusCode());
    }

    @Test
    void theScriptMessagesAndTheDeprecatedTabsFlag() throws Exception {
        // jsRb is itself a JSON document carried as a string, hence the second parse.
        JSONObject bundle = new JSONObject(new JSONObject(ProgramUnderTest.admin().get("/application/getJSBundle").body()).getString("jsRb"));
        assertEquals("Backup summary", bundle.getString("rmp.dashboard.backup_summary"));
        assertFalse(new JSONObject(ProgramUnderTest.admin().get("/application/getIsTabsDeprecated").body()).getBoolean("isTabsDisplayed"));
        // An unknown path under /application answers with an empty JSON object rather than an
        // error status.
        assertEquals("{}", ProgramUnderTest.admin().get("/application/unknown").body());
    }

    @Test
    void storageAlertsOfTheNodesAreReArmed() throws Exception {
        try (Connection db = LocalLogins.db()) {
            // Sets the flag on every node row so the endpoint has something to clear.
            db.createStatement().execute("UPDATE RMPESNodesDetails SET NOTIFIED_FOR_STORAGE = true");
            assertEquals(200, ProgramUnderTest.admin().post("/application/setESNotifications").statusCode());
            ResultSet rs = db.createStatement().executeQuery("SELECT NOTIFIED_FOR_STORAGE FROM RMPESNodesDetails");
            // The table must hold at least one node row, or the check below would not run.
            assertTrue(rs.next());
            assertFalse(rs.getBoolean(1));
        }
    }

    /** Only the default admin is told to change the default password, also after the admin loaded its user info. */
    @Test
    void anotherUserIsNotToldToChangeTheDefaultPassword() throws Exception {
        // Counting existing inituser logins gives a fresh name each run, so a database reused from
        // an earlier run does not collide.
        String user = "inituser" + ProgramUnderTest.value("SELECT count(*) FROM aaalogin WHERE name LIKE 'inituser%'");
        LocalLogins.create(user, "Right-8");
        ProgramUnderTest.Session session = ProgramUnderTest.login(user, "Right-8");
        // The admin loads its user info before the flag is raised, the order the method comment
        // describes.
        ProgramUnderTest.admin().get("/application/getUserInfo");
        LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "true");
        try {
            String notifications = session.get("/NotificationCenter/getNotifications").body();
            assertFalse(notifications.contains("CHANGE_DEFAULT_PASSWORD_NOTIFIER"), notifications);
        } finally {
            // Resets the parameter so tests that run later are not affected by the raised flag.
            LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "false");
        }
    }
}
