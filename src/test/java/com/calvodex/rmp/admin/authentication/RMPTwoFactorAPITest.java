package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;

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

    @BeforeAll
    static void turnOnTwoFactorSignIn() throws Exception {
        Session admin = ProgramUnderTest.admin();
        for (String mode : new String[] {GOOGLE, MAIL}) {
            JSONObject saved = new JSONObject(admin.post("/RMPTwoFactorAPI/saveTwoFactorModeConfig", "TFA_MODE_NAME", mode,
                    "TFA_MODE_CONFIG", "{\"IS_ENABLED\":true,\"PARAMS\":{}}").body());
            assertTrue(saved.has("DISABLE_TFA") || saved.has("sSTATUS"), saved.toString());
        }
        JSONObject enabled = new JSONObject(admin.post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "true").body());
        assertEquals("ads.admin.logon_settings.tfa_settings.enable_success", enabled.getString("sSTATUS"));
        LocalLogins.setProductParam("TFA_ADVANCED_CONFIG", "{\"FORCE_TFA\":true}");
    }

    @AfterAll
    static void turnItOff() throws Exception {
        LocalLogins.setProductParam("TFA_ADVANCED_CONFIG", null);
        ProgramUnderTest.admin().post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "false");
    }

    private static Session firstFactor(String user, String password) throws Exception {
        LocalLogins.create(user, password);
        Session session = new Session();
        session.get("/LoginAction");
        JSONObject answer = new JSONObject(session.post("/j_security_check", "j_username", user, "j_password", password,
                "domainName", ProgramUnderTest.LOCAL_DOMAIN).body());
        assertEquals(2, answer.getInt("FACTOR_AUTH"), answer.toString());
        assertTrue(answer.getJSONArray("AUTH_RULES").toList().contains(GOOGLE), answer.toString());
        return session;
    }

    private static JSONObject verify(Session session, String code) throws Exception {
        return verify(session, code, false);
    }

    private static JSONObject verify(Session session, String code, boolean trustThisBrowser) throws Exception {
        String data = new JSONObject().put("AUTH_RULE", GOOGLE).put("SECRET_KEY", code).put("TRUSTED_BROWSER", trustThisBrowser).toString();
        return new JSONObject(session.post("/RMPTwoFactorAPI/verifySecretCode", "VERIFY_AUTH", data).body());
    }

    private static HttpResponse<String> secondFactor(Session session) throws Exception {
        return session.post("/j_security_check", "AUTHRULE_NAME", GOOGLE);
    }

    /** The TOTP code (RFC 6238, SHA-1, 30 s, six digits) of the base32 secret now. */
    private static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        return String.format("%06d", binary % 1_000_000);
    }

    /** A login through the second factor, enrolling the user with the authenticator app on the way. */
    private static Session enrolledLogin(String user, String password) throws Exception {
        return enrolledLogin(user, password, false);
    }

    private static Session enrolledLogin(String user, String password, boolean trustThisBrowser) throws Exception {
        Session session = firstFactor(user, password);
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
        JSONObject enrollment = new JSONObject(session.get("/RMPTwoFactorAPI/getEnrollmentDetails?AUTH_RULE=" + GOOGLE).body());
        String secret = enrollment.getJSONObject("MODE_DETAILS").getString("AUTH_SECRET_KEY");
        assertTrue(verify(session, totp(secret), trustThisBrowser).getBoolean("IS_VALID"));
        HttpResponse<String> done = secondFactor(session);
        assertEquals(200, done.statusCode(), done.body());
        return session;
    }

    private static String enrollmentOfNextLogin(String user, String password) throws Exception {
        Session again = new Session();
        again.get("/LoginAction");
        again.post("/j_security_check", "j_username", user, "j_password", password, "domainName", ProgramUnderTest.LOCAL_DOMAIN);
        return again.get("/RMPTwoFactorAPI/getEnrollmentDetails?AUTH_RULE=" + GOOGLE).body();
    }

    @Test
    void anAuthenticatorCodeCompletesTheLoginAndEnrollsTheUser() throws Exception {
        Session session = enrolledLogin("tfauser", "Right-3");
        JSONObject info = new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo");
        assertEquals("tfauser", info.getString("LOGON_USER"));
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
        assertTrue(new JSONObject(enrollmentOfNextLogin("tfadel", "Right-0")).getJSONObject("MODE_DETAILS").has("AUTH_SECRET_KEY"));
    }

    @Test
    void aTrustedBrowserIsListedByItsIdAndRemoved() throws Exception {
        Session session = enrolledLogin("tfatrust", "Right-7", true);
        JSONArray browsers = new JSONObject(session.get("/RMPTwoFactorAPI/getUserTrustedBrowsers").body()).getJSONArray("TRUSTED_BROWSERS");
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
        JSONObject verified = verify(session, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        assertFalse(verified.getBoolean("IS_VALID"));
        assertTrue(verified.has("ERROR_MESSAGE"));
        assertEquals(401, secondFactor(session).statusCode());
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
    }

    @Test
    void theMailedCodeFailsAtTheMailServer() throws Exception {
        Session session = firstFactor("tfamail", "Right-5");
        JSONObject sent = new JSONObject(session.post("/RMPTwoFactorAPI/sendSecretCode", "AUTH_RULE", MAIL, "ENROLLMENT_KEY", "tfamail@example.com").body());
        assertFalse(sent.getBoolean("IS_SUCCESS"), sent.toString());
        assertEquals("tfamail@example.com", sent.getString("MAIL_ID"));
        assertTrue(sent.has("ERROR_MESSAGE"));
    }

    @Test
    void settingsNeedALoggedInSession() throws Exception {
        Session session = firstFactor("tfaplain", "Right-6");
        assertEquals(401, session.post("/RMPTwoFactorAPI/enableDisableTwoFactorAuthConfig", "IS_ENABLED", "false").statusCode());
    }
}
