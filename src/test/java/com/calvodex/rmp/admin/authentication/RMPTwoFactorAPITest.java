/*
 * Logs local technicians in with two-factor sign-in switched on and forced, and checks each way
 * through the second factor: an authenticator code computed here from the enrolled secret, a
 * mailed code caught by a local SMTP server, a backup verification code and a trusted browser. A
 * login is two posts to /j_security_check in one session: the first with name and password,
 * answered with FACTOR_AUTH 2, then, after verifySecretCode accepts a code, one naming the mode.
 * Setup turns the modes and forcing on before any test; teardown turns them off after all.
 */
package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The second factor of a login through RMPTwoFactorAPI, with two-factor sign-in forced on the product's own logins. */
class RMPTwoFactorAPITest {

    private static final String GOOGLE = "TFA_GOOGLE_AUTHENTICATOR";
    private static final String MAIL = "TFA_MAIL_AUTHENTICATOR";
    private static final String BACKUP_CODE = "TFA_BACKUP_VERIFICATION_CODE";

    /** The advanced settings as the settings page saves them: trusted browsers, forced second factor, backup codes. */
    private static JSONObject saveAdvancedSettings(boolean on) throws Exception {
        // Trusted browsers stay on for 7 days and skipping stays off either way; only forcing and
        // backup codes follow the flag. The config read back lets the caller check what was
        // stored.
        ProgramUnderTest.admin().post("/RMPTwoFactorAPI/saveTwoFactorAdvancedConfig", "IS_TRUST_BROWSER_ENABLED", "true", "TRUST_DAYS", "7",
                "IS_SKIP_TFA_ENABLED", "false", "FORCE_TFA", String.valueOf(on), "BVC_ENABLED", String.valueOf(on));
        return new JSONObject(ProgramUnderTest.admin().get("/RMPTwoFactorAPI/getTwoFactorAdvancedConfig").body());
    }

    @BeforeAll
    static void turnOnTwoFactorSignIn() throws Exception {
        Session admin = ProgramUnderTest.admin();
        // Both the authenticator and the mail mode are enabled before two-factor sign-in itself,
        // since tests log in through either.
        for (String mode : new String[] {GOOGLE, MAIL}) {
            JSONObject saved = new JSONObject(admin.post("/RMPTwoFactorAPI/saveTwoFactorModeConfig", "TFA_MODE_NAME", mode,
                    "TFA_MODE_CONFIG", "{\"IS_ENABLED\":true,\"PARAMS\":{}}").body());
            assertTrue(saved.has("DISABLE_TFA") || saved.has("sSTATUS"), saved.toString());
        }
        JSONObject enabled = new JSONObject(admin.post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "true").body());
        assertEquals("ads.admin.logon_settings.tfa_settings.enable_success", enabled.getString("sSTATUS"));
        JSONObject advanced = saveAdvancedSettings(true);
        assertTrue(advanced.getBoolean("FORCE_TFA") && advanced.getBoolean("BVC_ENABLED") && advanced.getBoolean("IS_TRUST_BROWSER_ENABLED"), advanced.toString());
        assertEquals(7, advanced.getInt("TRUST_DAYS"));
    }

    @AfterAll
    static void turnItOff() throws Exception {
        // Teardown undoes the setup in reverse order: forcing off, then two-factor sign-in off.
        saveAdvancedSettings(false);
        ProgramUnderTest.admin().post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "false");
    }

    private static Session firstFactor(String user, String password) throws Exception {
        // Every test calling this passes a user name no other test uses.
        LocalLogins.create(user, password);
        return firstFactor(new Session(), user, password);
    }

    /** The first factor of the user's login in the browser: the second is asked for. */
    private static Session firstFactor(Session session, String user, String password) throws Exception {
        // As in ProgramUnderTest.login, the GET comes first so the session holds the page's
        // cookies, among them any csrfCookie that post() sends as csrfToken.
        session.get("/LoginAction");
        JSONObject answer = new JSONObject(session.post("/j_security_check", "j_username", user, "j_password", password,
                "domainName", ProgramUnderTest.LOCAL_DOMAIN).body());
        // FACTOR_AUTH 2 with GOOGLE among the AUTH_RULES shows the password was accepted and the
        // authenticator step is asked for.
        assertEquals(2, answer.getInt("FACTOR_AUTH"), answer.toString());
        assertTrue(answer.getJSONArray("AUTH_RULES").toList().contains(GOOGLE), answer.toString());
        return session;
    }

    private static JSONObject verify(Session session, String code) throws Exception {
        // TRUSTED_BROWSER true makes each authenticator login also trust the session's browser,
        // which the trusted-browser tests rely on.
        return verify(session, GOOGLE, new JSONObject().put("SECRET_KEY", code).put("TRUSTED_BROWSER", true));
    }

    private static JSONObject verify(Session session, String mode, JSONObject data) throws Exception {
        // put adds AUTH_RULE to the caller's object, and the whole object is sent as the
        // VERIFY_AUTH field.
        return new JSONObject(session.post("/RMPTwoFactorAPI/verifySecretCode", "VERIFY_AUTH", data.put("AUTH_RULE", mode).toString()).body());
    }

    private static HttpResponse<String> secondFactor(Session session) throws Exception {
        return secondFactor(session, GOOGLE);
    }

    private static HttpResponse<String> secondFactor(Session session, String mode) throws Exception {
        // Only the mode is posted: the code was checked by verifySecretCode in the same session,
        // and this post completes the login.
        return session.post("/j_security_check", "AUTHRULE_NAME", mode);
    }

    /** The TOTP code (RFC 6238, SHA-1, 30 s, six digits) of the base32 secret now. */
    private static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The counter is the count of whole 30-second steps since the epoch, as 8 big-endian
        // bytes.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15; the 4 bytes from there,
        // with the top bit cleared, form a 31-bit number.
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // Keeps the last six digits, zero-padded: 1234567 gives "234567" and 42 gives "000042".
        return String.format("%06d", binary % 1_000_000);
    }

    /** A login through the second factor, enrolling the user with the authenticator app on the way. */
    private static Session enrolledLogin(String user, String password) throws Exception {
        Session session = firstFactor(user, password);
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
        // For a user not yet enrolled the details carry a new secret, from which totp() computes
        // the current code.
        JSONObject enrollment = new JSONObject(session.get("/RMPTwoFactorAPI/getEnrollmentDetails?AUTH_RULE=" + GOOGLE).body());
        String secret = enrollment.getJSONObject("MODE_DETAILS").getString("AUTH_SECRET_KEY");
        assertTrue(verify(session, totp(secret)).getBoolean("IS_VALID"));
        HttpResponse<String> done = secondFactor(session);
        assertEquals(200, done.statusCode(), done.body());
        return session;
    }

    private static String enrollmentOfNextLogin(String user, String password) throws Exception {
        // Creates no user, so it is called for one made earlier; the raw body lets callers read
        // either a status or new enrollment details.
        return firstFactor(new Session(), user, password).get("/RMPTwoFactorAPI/getEnrollmentDetails?AUTH_RULE=" + GOOGLE).body();
    }

    @Test
    void anAuthenticatorCodeCompletesTheLoginAndEnrollsTheUser() throws Exception {
        Session session = enrolledLogin("tfauser", "Right-3");
        JSONObject info = new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo");
        assertEquals("tfauser", info.getString("LOGON_USER"));
        // A later login gets no new secret, so the first login stored the enrollment.
        assertEquals("User has already been enrolled", new JSONObject(enrollmentOfNextLogin("tfauser", "Right-3")).getString("eSTATUS"));
    }

    @Test
    void anAdminSeesAndRemovesEnrollments() throws Exception {
        enrolledLogin("tfadel", "Right-0");
        Session admin = ProgramUnderTest.admin();
        JSONArray enrolled = new JSONObject(admin.post("/RMPTwoFactorAPI/getUserEnrollmentConfig", "SEARCH_TEXT", "tfadel").body()).getJSONArray("TFA_ENROLLED_USERS");
        assertEquals(1, enrolled.length());
        assertEquals(GOOGLE, enrolled.getJSONObject(0).getString("MODE_NAME"));

        JSONObject deleted = new JSONObject(admin.post("/RMPTwoFactorAPI/deleteEnrolledUsers", "DELETE_USER_IDS", "[" + enrolled.getJSONObject(0).getLong("USER_ID") + "]").body());
        assertEquals("ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully", deleted.getString("sSTATUS"));
        // Once the enrollment is deleted, the next login offers a fresh secret as for a user never
        // enrolled.
        assertTrue(new JSONObject(enrollmentOfNextLogin("tfadel", "Right-0")).getJSONObject("MODE_DETAILS").has("AUTH_SECRET_KEY"));
    }

    @Test
    void aTrustedBrowserIsListedByItsIdAndRemoved() throws Exception {
        Session session = enrolledLogin("tfabrowser", "Right-8");
        JSONArray browsers = new JSONObject(session.get("/RMPTwoFactorAPI/getUserTrustedBrowsers").body()).getJSONArray("TRUSTED_BROWSERS");
        // enrolledLogin trusted this browser through verify(), giving exactly one entry.
        assertEquals(1, browsers.length());
        long browserId = browsers.getJSONObject(0).getLong("BROWSER_ID");
        JSONObject deleted = new JSONObject(session.post("/RMPTwoFactorAPI/deleteUserTrustedBrowser", "DELETE_BROWSER_IDS", "[" + browserId + "]").body());
        assertEquals("ads.admin.logon_settings.tfa_settings.settings_saved_successfully", deleted.getString("sSTATUS"));
        assertEquals(0, new JSONObject(session.get("/RMPTwoFactorAPI/getUserTrustedBrowsers").body()).getInt("TRUSTED_BROWSERS_COUNT"));
    }

    @Test
    void aWrongCodeLeavesTheLoginUndone() throws Exception {
        Session session = firstFactor("tfawrong", "Right-4");
        JSONObject enrollment = new JSONObject(session.get("/RMPTwoFactorAPI/getEnrollmentDetails?AUTH_RULE=" + GOOGLE).body());
        String code = totp(enrollment.getJSONObject("MODE_DETAILS").getString("AUTH_SECRET_KEY"));
        // Adding one modulo a million always gives a different code: "999999" wraps to "000000".
        JSONObject verified = verify(session, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        assertFalse(verified.getBoolean("IS_VALID"));
        assertTrue(verified.has("ERROR_MESSAGE"));
        // After the rejected code the completing post is refused too and the session stays logged
        // out.
        assertEquals(401, secondFactor(session).statusCode());
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
    }

    @Test
    void aTrustedBrowserSkipsTheSecondFactorOfItsUser() throws Exception {
        Session browser = enrolledLogin("tfatrust", "Right-1");
        // The same session, with its cookies, logs in again: "000000", computed from nothing, is
        // accepted because the browser is trusted, while a new session with the same code is
        // refused.
        assertTrue(verify(firstFactor(browser, "tfatrust", "Right-1"), "000000").getBoolean("IS_VALID"));
        assertEquals(200, secondFactor(browser).statusCode());
        assertFalse(verify(firstFactor(new Session(), "tfatrust", "Right-1"), "000000").getBoolean("IS_VALID"));
    }

    @Test
    void aBackupVerificationCodeLogsInOnce() throws Exception {
        Session user = enrolledLogin("tfabvc", "Right-7");
        String code = new JSONObject(user.post("/RMPTwoFactorAPI/generateBackupVerificationCode").body())
                .getJSONObject("TFA_BACKUP_VERIFICATION_CODE").getJSONArray("CODES").getString(0);
        Session again = firstFactor(new Session(), "tfabvc", "Right-7");
        assertTrue(verify(again, BACKUP_CODE, new JSONObject().put("SECRET_KEY", code)).getBoolean("IS_VALID"));
        assertEquals(200, secondFactor(again, BACKUP_CODE).statusCode());
        // A third login with the same code fails, so each backup code works once.
        assertFalse(verify(firstFactor(new Session(), "tfabvc", "Right-7"), BACKUP_CODE, new JSONObject().put("SECRET_KEY", code)).getBoolean("IS_VALID"));
    }

    @Test
    void aMailedCodeCompletesTheLogin() throws Exception {
        // GreenMail's SMTP server on a free port receives what the program sends once the mail
        // settings point at it.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            ProgramUnderTest.admin().post("/MailSettings/saveMailSettings", "SERVER_NAME", "localhost", "PORT", String.valueOf(server.getSmtp().getPort()),
                    "CONNECTION_SECURITY_ID", "1", "FROM_ADDRESS", "rmp@example.com");
            Session session = firstFactor("tfamail", "Right-5");
            // The mail mode takes the address as ENROLLMENT_KEY; the same address returns as
            // AUTH_SECRET_KEY when verifying.
            JSONObject sent = new JSONObject(session.post("/RMPTwoFactorAPI/sendSecretCode", "AUTH_RULE", MAIL, "ENROLLMENT_KEY", "tfamail@example.com").body());
            assertTrue(sent.getBoolean("IS_SUCCESS"), sent.toString());
            assertTrue(server.waitForIncomingEmail(10_000, 1));
            // The code is taken as the first run of six digits in the mail body.
            Matcher code = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(server.getReceivedMessages()[0]));
            assertTrue(code.find());
            JSONObject data = new JSONObject().put("SECRET_KEY", code.group()).put("TRUSTED_BROWSER", false).put("AUTH_SECRET_KEY", "tfamail@example.com");
            assertTrue(verify(session, MAIL, data).getBoolean("IS_VALID"));
            assertEquals(200, secondFactor(session, MAIL).statusCode());
            assertEquals("tfamail", new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo").getString("LOGON_USER"));
        } finally {
            ProgramUnderTest.admin().post("/MailSettings/saveMailSettings");
            server.stop();
        }
    }

    @Test
    void theRSAIntegrationTypeIsKeptWhereItsLoginReadsIt() throws Exception {
        Session admin = ProgramUnderTest.admin();
        // The RSA mode is saved disabled, so only where its parameter is kept is tested, not an
        // RSA login.
        admin.post("/RMPTwoFactorAPI/saveTwoFactorModeConfig", "TFA_MODE_NAME", "TFA_RSA_AUTHENTICATOR",
                "TFA_MODE_CONFIG", "{\"IS_ENABLED\":false,\"PARAMS\":{\"INTEGRATION_TYPE\":\"API\"}}");
        JSONObject config = new JSONObject(admin.get("/RMPTwoFactorAPI/getTwoFactorModeConfig?TFA_MODE_NAME=TFA_RSA_AUTHENTICATOR").body());
        assertEquals("API", config.getJSONObject("TFA_MODE_CONFIG").getJSONObject("PARAMS").getString("INTEGRATION_TYPE"));
        // Reading the table directly checks the value is stored in ADSTFAModeParams, not only
        // echoed by the API.
        assertEquals("API", ProgramUnderTest.value("SELECT PARAM_VALUE FROM ADSTFAModeParams WHERE PARAM_NAME = 'INTEGRATION_TYPE'"));
    }

    @Test
    void aSettingsChangeIsAudited() throws Exception {
        saveAdvancedSettings(true);
        // Only the newest matching audit row, by UNIQUE_ID, is checked, so rows from the setup's
        // own save don't decide the result.
        assertEquals("ads.admin.logon_settings.saved_succesfully", ProgramUnderTest.value("SELECT STATUS FROM RMPHDTActivityDetails"
                + " WHERE ACTIVITY_OBJECT = 'SaveTwoFactorAdvancedConfig' AND TECHNICIAN_NAME = 'admin' ORDER BY UNIQUE_ID DESC LIMIT 1"));
    }

    @Test
    void settingsNeedALoggedInSession() throws Exception {
        Session session = firstFactor("tfaplain", "Right-6");
        // After only the first factor the session is not logged in, so a settings change is
        // refused with 401.
        assertEquals(401, session.post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "false").statusCode());
    }
}
