/*
 * Tests the first login factor and the bad-login lockout by driving the real login form with local
 * accounts. Each test creates its own local user and logs in through fresh Sessions, then reads
 * the eSTATUS key of the 401 answer. Admin settings that a test changes, namely user blocking,
 * forced two-factor and the multi-factor implementation class, are put back in finally blocks, so
 * later tests run with those settings as they were before.
 */
package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The login's first factor and the bad-login lockout that RMPAuthenticatorUtil keeps. */
class RMPAuthenticatorUtilTest {

    /**
     * Opens /LoginAction in the same Session before posting, so the credential post is made within
     * the session that page set up.
     */
    private static HttpResponse<String> login(Session session, String user, String password) throws Exception {
        session.get("/LoginAction");
        return session.post("/j_security_check", "j_username", user, "j_password", password, "domainName", ProgramUnderTest.LOCAL_DOMAIN);
    }

    private static String error(HttpResponse<String> response) {
        // The body is passed as the failure message, so an unexpected status also shows what the
        // server answered.
        assertEquals(401, response.statusCode(), response.body());
        return new JSONObject(response.body()).getString("eSTATUS");
    }

    @Test
    void aWrongPasswordIsRefusedAndTheRightOneLetsIn() throws Exception {
        LocalLogins.create("pwuser", "Right-1");
        Session session = new Session();
        assertEquals("ads.login.invalid_user_exception", error(login(session, "pwuser", "wrong")));
        // A refused login leaves the session unauthenticated, so user info is refused with 401 as
        // well.
        assertEquals(401, session.get("/application/getUserInfo").statusCode());

        Session user = ProgramUnderTest.login("pwuser", "Right-1");
        assertEquals("pwuser", new JSONObject(user.get("/application/getUserInfo").body()).getJSONObject("userInfo").getString("LOGON_USER"));
    }

    @Test
    void badLoginsLockTheAccountWhileUserBlockingIsOn() throws Exception {
        LocalLogins.create("lockuser", "Right-2");
        // Template with %s for IS_ENABLED, filled with true to switch blocking on and false to
        // switch it off. MAX_ATTEMPTS is 2 and captcha is off, so the logins need only a user name
        // and password.
        String settings = "{\"CAPTCHA_SETTINGS\":{\"IS_ENABLED\":false},\"BLOCKUSER_SETTINGS\":{\"IS_ENABLED\":%s,\"MAX_ATTEMPTS\":2,\"BLOCKING_DURATION\":30,\"RESET_TIME\":30}}";
        Session admin = ProgramUnderTest.admin();
        assertEquals("ads.admin.logonsettings.success", new JSONObject(admin.post("/LogonSettings.do", "methodToCall", "updateLogonSettings",
                "logonDetails", String.format(settings, true)).body()).getString("sSTATUS"));
        try {
            // Every attempt uses a new Session, so the failure count that leads to the lock must
            // be kept per account, not per session.
            assertEquals("ads.login.invalid_user_exception", error(login(new Session(), "lockuser", "wrong")));
            assertEquals("ads.login.invalid_user_exception", error(login(new Session(), "lockuser", "wrong")));
            // After the two wrong passwords allowed by MAX_ATTEMPTS 2, even the right password is
            // refused with the locked-account status.
            assertEquals("ads.login.authentication_error_user_acc_is_locked", error(login(new Session(), "lockuser", "Right-2")));
        } finally {
            // Runs even when an assertion fails, so blocking is switched off again for the other
            // tests.
            admin.post("/LogonSettings.do", "methodToCall", "updateLogonSettings", "logonDetails", String.format(settings, false));
        }
        // With blocking switched off, the same account logs in again with its right password.
        ProgramUnderTest.login("lockuser", "Right-2");
    }

    @Test
    void aForcedSecondFactorThatCannotBeWorkedOutRefusesTheLogin() throws Exception {
        LocalLogins.create("mfauser", "Right-3");
        Session admin = ProgramUnderTest.admin();
        // Reads the current advanced two-factor settings so they can be posted back unchanged,
        // apart from FORCE_TFA.
        JSONObject advanced = new JSONObject(admin.get("/RMPTwoFactorAPI/getTwoFactorAdvancedConfig").body());
        // Holds name/value pairs in order, so index 7 is FORCE_TFA's value, which the finally
        // block replaces with the original.
        String[] force = {"IS_TRUST_BROWSER_ENABLED", String.valueOf(advanced.getBoolean("IS_TRUST_BROWSER_ENABLED")), "TRUST_DAYS", String.valueOf(advanced.getInt("TRUST_DAYS")),
                "IS_SKIP_TFA_ENABLED", String.valueOf(advanced.optBoolean("IS_SKIP_TFA_ENABLED")), "FORCE_TFA", "true"};
        admin.post("/RMPTwoFactorAPI/saveTwoFactorAdvancedConfig", force);
        String implClass = "UPDATE ADSProductParams SET PARAM_VALUE = ? WHERE PARAM_NAME = 'MULTI_FACTOR_AUTH_IMPL_CLASS'";
        // Points the implementation setting at a name formed by appending "Missing" to the real
        // class name, so the second factor cannot be worked out.
        ProgramUnderTest.update(implClass, RMPMultiFactorAuthImpl.class.getName() + "Missing");
        try {
            // The right password is still refused with the invalid-user status, rather than the
            // login passing without a second factor.
            assertEquals("ads.login.invalid_user_exception", error(login(new Session(), "mfauser", "Right-3")));
        } finally {
            ProgramUnderTest.update(implClass, RMPMultiFactorAuthImpl.class.getName());
            // optBoolean yields false when the saved settings had no FORCE_TFA key.
            force[7] = String.valueOf(advanced.optBoolean("FORCE_TFA"));
            admin.post("/RMPTwoFactorAPI/saveTwoFactorAdvancedConfig", force);
        }
    }
}
