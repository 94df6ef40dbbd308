/*
 * Checks that the logon settings page, fetched as admin, lists the smart card tab first, by the
 * TAB_ID and display name of the first entry in its tabs array.
 */
package com.calvodex.rmp.logonsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LogonSettingsClientTest {

    @Test
    void theLogonSettingsPageHasTheSmartCardTab() throws Exception {
        JSONObject tab = new JSONObject(ProgramUnderTest.admin().get("/LogonSettingsClient.do?methodToCall=getLogonSettings").body()).getJSONArray("tabs").getJSONObject(0);
        assertEquals("smartcardsettings", tab.getString("TAB_ID"));
        assertEquals("Smartcard settings", tab.getString("TAB_NAME"));
    }
}
