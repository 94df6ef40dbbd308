package com.calvodex.rmp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InitTest {

    @Test
    void userInfoAndTabsOfTheLoggedInAdmin() throws Exception {
        JSONObject info = new JSONObject(ProgramUnderTest.admin().get("/application/getUserInfo").body()).getJSONObject("userInfo");
        assertEquals("admin", info.getString("LOGON_USER"));
        assertEquals(1, info.getLong("USER_ID"));
        assertTrue(info.getBoolean("isDefaultAdmin"));

        JSONObject tabs = new JSONObject(ProgramUnderTest.admin().get("/application/GetTabs").body());
        assertEquals("ADMIN", new JSONArray(tabs.getString("mainTabs")).getJSONObject(0).getString("TAB_NAME"));
        assertTrue(tabs.getJSONObject("actions").getBoolean("BACKUP_REPOSITORY"));
    }

    @Test
    void aSessionThatHasNotLoggedInIsSentToTheLoginPage() throws Exception {
        ProgramUnderTest.base();
        assertEquals(401, new ProgramUnderTest.Session().get("/application/getUserInfo").statusCode());
    }
}
