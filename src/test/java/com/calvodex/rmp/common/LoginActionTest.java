/*
 * Checks the login action's logout, password change and default-password answers through the
 * program's HTTP endpoints, using local logins created for each test.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LoginActionTest {

    @Test
    void logoutEndsTheSession() throws Exception {
        LocalLogins.create("outuser", "Right-7");
        Session session = ProgramUnderTest.login("outuser", "Right-7");
        assertEquals(200, session.get("/application/getUserInfo").statusCode());
        // Logout answers with the text true, and the same session then gets 401 from a page that
        // needs a login.
        assertEquals("true", session.get("/LoginAction?type=LOGOUT").body());
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
    }

    @Test
    void aChangedPasswordReplacesTheOldOneOnlyWhenTheOldOneIsGiven() throws Exception {
        LocalLogins.create("chuser", "Old-pass1");
        Session session = ProgramUnderTest.login("chuser", "Old-pass1");
        // A wrong old password is refused and leaves the session signed in.
        JSONObject refused = new JSONObject(session.post("/LoginAction?type=CHANGE_PASS", "req", "{\"oldPwd\":\"not-it\",\"newPwd\":\"New-pass1\"}").body()).getJSONObject("d");
        assertEquals("false", refused.getString("isSuccess"));
        assertEquals(200, session.get("/application/getUserInfo").statusCode());

        JSONObject changed = new JSONObject(session.post("/LoginAction?type=CHANGE_PASS", "req", "{\"oldPwd\":\"Old-pass1\",\"newPwd\":\"New-pass1\"}").body()).getJSONObject("d");
        assertEquals("true", changed.getString("isSuccess"));
        // A successful change ends the session, so the user must sign in again with the new
        // password.
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
        ProgramUnderTest.login("chuser", "New-pass1");
    }

    @Test
    void theDefaultPasswordIsToldOnlyWhileTheAdminStillHasIt() throws Exception {
        // The admin is told the password admin only while IS_DEFAULT_PASSWORD is true; with false
        // the answer has no password key.
        LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "true");
        assertEquals("admin", defaultPassword().getString("password"));
        LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "false");
        assertFalse(defaultPassword().has("password"));
    }

    /**
     * The answer's fields sit under its d object.
     */
    private static JSONObject defaultPassword() throws Exception {
        return new JSONObject(ProgramUnderTest.admin().get("/LoginAction?type=GET_DEFAULT_PASSWORD").body()).getJSONObject("d");
    }
}
