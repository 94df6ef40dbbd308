/*
 * Drives the personalize-settings action over HTTP as two different logins. A fresh local user
 * saves a time zone, date format, time format and locale through updatePersonalizeSettings, then
 * reads them back through getPersonalizeSettings in the same session, while the admin's session
 * still shows PersonalizeSettingsConfiguration.DEFAULT_TIME_ZONE. Two further tests check how a
 * listed zone's offset is labelled and that a request carrying only some of the fields is refused.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.authentication.LocalLogins;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PersonalizeSettingsConfigurationTest {

    @Test
    void aUsersTimeZoneFormatsAndLanguageAreSavedForThatUser() throws Exception {
        // a user of its own (the name numbered after any that an earlier run on the same database made)
        ProgramUnderTest.base();
        // The suffix is the count of logins already named persuser-something, so a rerun on the
        // same database gets a new name instead of colliding; with persuser0 and persuser1 present
        // the count is 2 and the new user is persuser2.
        String user = "persuser" + ADTestDomains.value("SELECT count(*) FROM aaalogin WHERE name LIKE 'persuser%'");
        LocalLogins.create(user, "Right-8");
        Session session = ProgramUnderTest.login(user, "Right-8");
        // The settings go as one JSON string in the req form field, with all four keys present,
        // unlike the refused request later in this class, which sends TIME_ZONE alone.
        JSONObject saved = new JSONObject(session.post("/PersonalizeSettingsConfiguration.do", "methodToCall", "updatePersonalizeSettings",
                "req", "{\"LOCALE_ID\":0,\"TIME_ZONE\":\"Asia/Kolkata\",\"DATE_FORMAT\":\"yyyy-MM-dd\",\"TIME_FORMAT\":\"hh:mm a\"}").body());
        // The whole reply is the failure message, so a refused save shows its errorMessage.
        assertTrue(saved.getBoolean("isSuccess"), saved.toString());

        // Read back in the user's own session, so the selected values are that user's and not the
        // admin's.
        JSONObject settings = new JSONObject(session.get("/PersonalizeSettingsConfiguration.do?methodToCall=getPersonalizeSettings").body());
        JSONObject selected = settings.getJSONObject("SELECTED_SETTINGS");
        assertEquals("Asia/Kolkata", selected.getString("selectedTimeZone"));
        assertEquals("yyyy-MM-dd", selected.getString("selectedDateFormat"));
        assertEquals("hh:mm a", selected.getString("selectedTimeFormat"));
        assertEquals(0, selected.getLong("selectedLocale"));
        // The supported zones are a JSON object keyed by zone id, so the saved zone must be one of
        // its keys.
        assertTrue(settings.getJSONObject("SUPPORTED_TIME_ZONES").has("Asia/Kolkata"));
        assertEquals("English (United States)", settings.getJSONObject("SUPPORTED_LOCALES").getJSONArray("languageDisplayNames").getString(0));

        // A separate admin session must still see the default zone, which proves the save was
        // stored for that one user only.
        JSONObject admins = new JSONObject(ProgramUnderTest.admin().get("/PersonalizeSettingsConfiguration.do?methodToCall=getPersonalizeSettings").body());
        assertEquals(PersonalizeSettingsConfiguration.DEFAULT_TIME_ZONE, admins.getJSONObject("SELECTED_SETTINGS").getString("selectedTimeZone"));
    }

    @Test
    void aZoneTwoHoursEastOfGmtIsListedWithItsOwnOffset() throws Exception {
        JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/PersonalizeSettingsConfiguration.do?methodToCall=getPersonalizeSettings").body());
        String label = settings.getJSONObject("SUPPORTED_TIME_ZONES").getString("Africa/Johannesburg");
        // The label begins with the offset written as hours and minutes without zero padding, so
        // two hours east appears as +2:0, inside parentheses and followed by a space before the
        // rest of the label.
        assertTrue(label.startsWith("( GMT +2:0 ) "), label);
    }

    @Test
    void anIncompleteRequestIsRefused() throws Exception {
        JSONObject refused = new JSONObject(ProgramUnderTest.admin().post("/PersonalizeSettingsConfiguration.do", "methodToCall", "updatePersonalizeSettings",
                "req", "{\"TIME_ZONE\":\"Asia/Kolkata\"}").body());
        // Without the other keys the update fails as a whole, with isSuccess false and a fixed
        // error message.
        assertEquals(false, refused.getBoolean("isSuccess"));
        assertEquals("Failed to update personalize setting", refused.getString("errorMessage"));
    }
}
