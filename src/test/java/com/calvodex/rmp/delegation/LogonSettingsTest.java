/*
 * Saves logon settings through LogonSettings.do, reads them back, and checks the replies to
 * requests that lack one or both settings sections.
 */
package com.calvodex.rmp.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LogonSettingsTest {

    /**
     * Returns null for an empty reply body and otherwise the parsed object, so callers can tell a
     * missing reply from an empty one.
     */
    private static JSONObject update(String logonDetails) throws Exception {
        String body = ProgramUnderTest.admin().post("/LogonSettings.do", "methodToCall", "updateLogonSettings", "logonDetails", logonDetails).body();
        return body.isEmpty() ? null : new JSONObject(body);
    }

    @Test
    void savedCaptchaAndBlockingSettingsAreReadBack() throws Exception {
        // Both features are switched off, so only the stored numbers are checked and no captcha or
        // blocking comes into play.
        JSONObject status = update("{\"CAPTCHA_SETTINGS\":{\"IS_ENABLED\":false,\"MAX_INVALID_LOGIN\":5,\"TIME_TO_RESET\":20},"
                + "\"BLOCKUSER_SETTINGS\":{\"IS_ENABLED\":false,\"MAX_ATTEMPTS\":7,\"BLOCKING_DURATION\":15,\"RESET_TIME\":10}}");
        assertEquals("ads.admin.logonsettings.success", status.getString("sSTATUS"));
        JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/LogonSettings.do?methodToCall=getLogonSettings").body());
        assertEquals(5, settings.getJSONObject("CAPTCHA_SETTINGS").getInt("MAX_INVALID_LOGIN"));
        assertEquals(20, settings.getJSONObject("CAPTCHA_SETTINGS").getInt("TIME_TO_RESET"));
        assertEquals(7, settings.getJSONObject("BLOCKUSER_SETTINGS").getInt("MAX_ATTEMPTS"));
        assertEquals(false, settings.getJSONObject("BLOCKUSER_SETTINGS").getBoolean("IS_ENABLED"));
        // OTHER_SETTINGS is read back as well, though the update sent no such section.
        assertEquals("Etc/UTC", settings.getJSONObject("OTHER_SETTINGS").getString("TIME_ZONE"));
    }

    @Test
    void aRequestWithoutBothSectionsGetsNoStatus() throws Exception {
        // With neither section the reply is an empty JSON object ({} with length 0), while with
        // only the captcha section the body is empty and the helper gives null.
        assertEquals(0, update("{}").length());
        assertEquals(null, update("{\"CAPTCHA_SETTINGS\":{\"IS_ENABLED\":false}}"));
    }
}
