/*
 * Reads /BackupSettings for a newly added domain, passing a dashboard parameter with its id. It
 * checks that the domain's row, answer[1][0], carries the default values by position.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupSettingsTest {

    /** A new domain gets the default backup settings: every 3 hours, full backups every 3, not paused, not configured. */
    @Test
    void defaultSettingsOfANewDomain() throws Exception {
        long id = ADTestDomains.add("settings.example.test");
        String dashboard = URLEncoder.encode(new JSONObject().put("domainId", id).toString(), StandardCharsets.UTF_8);
        JSONArray answer = new JSONArray(ProgramUnderTest.admin().get("/BackupSettings?dashboard=" + dashboard).body());
        JSONArray domain = answer.getJSONArray(1).getJSONArray(0);
        assertEquals(id, domain.getLong(0));
        assertEquals(ADTestDomains.name(id), domain.getString(1));
        // Position 4 holds the backup interval, 3, and position 13 holds the full-backup interval,
        // also 3.
        assertEquals(3, domain.getInt(4));
        // Position 5 is the paused flag, "0", and the last element is the configured flag, false.
        assertEquals("0", domain.getString(5));
        assertEquals(3, domain.getInt(13));
        assertEquals(false, domain.getBoolean(domain.length() - 1));
    }
}
