/*
 * Exercises the auto-update API as the admin. A daily schedule is saved, read back and then turned
 * off. The update history is also read.
 */
package com.calvodex.rmp.autoupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AutoUpdateAPITest {

    private static JSONObject details() throws Exception {
        return new JSONObject(ProgramUnderTest.admin().get("/AutoUpdateAPI.do?methodToCall=getAutoUpdateDetails").body());
    }

    @Test
    void theUpdateScheduleIsSavedThenTurnedOff() throws Exception {
        // A daily schedule still sends day of week and date of month, as -1.
        JSONArray saved = new JSONArray(ProgramUnderTest.admin().post("/AutoUpdateAPI.do", "methodToCall", "saveAutoUpdateDetails", "AUTO_UPDATE", "true",
                "REPEAT_FREQUENCY", "Daily", "HOURS", "3", "MINUTES", "30", "DAY_OF_WEEK", "-1", "DATE_OF_MONTH", "-1").body());
        assertTrue(saved.getJSONObject(0).getBoolean("STATUS"), saved.toString());
        JSONObject on = details();
        assertTrue(on.getBoolean("IS_ENABLED"), on.toString());
        assertEquals("Daily", on.getJSONObject("CALENDAR_SETTINGS").getString("REPEAT_FREQUENCY"));
        // Hours saved as 3 read back as "03"; get followed by toString accepts the value whether
        // it is held as text or as a number.
        assertEquals("03", on.getJSONObject("CALENDAR_SETTINGS").get("HOURS").toString());
        assertEquals("30", on.getJSONObject("CALENDAR_SETTINGS").get("MINUTES").toString());

        // Only AUTO_UPDATE is sent here, and the check below shows the saved time is kept while
        // the schedule is off.
        ProgramUnderTest.admin().post("/AutoUpdateAPI.do", "methodToCall", "saveAutoUpdateDetails", "AUTO_UPDATE", "false");
        JSONObject off = details();
        assertFalse(off.getBoolean("IS_ENABLED"), off.toString());
        assertEquals("03", off.getJSONObject("CALENDAR_SETTINGS").get("HOURS").toString());
    }

    @Test
    void theHistoryTellsThatNoPatchHasBeenApplied() throws Exception {
        JSONArray history = new JSONArray(ProgramUnderTest.admin().get("/AutoUpdateAPI.do?methodToCall=getUpdateHistoryDetails").body());
        // With no patch applied, the first history entry carries this resource key as its status.
        assertEquals("ads.support.robo_update.patch.status_nodata", history.getJSONObject(0).getString("STATUS"));
    }
}
