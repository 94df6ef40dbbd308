package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigureBackupSettingsTest {

    /** Editing backup settings needs a licence: an install without one is the free edition, so nothing is saved and the answer is -1. */
    @Test
    void savingASceduleIsRefusedWithoutALicence() throws Exception {
        long id = ADTestDomains.add("schedule.example.test");
        JSONObject schedule = new JSONObject().put("domainId", id).put("backupFrequency", 1);
        // The schedule travels as a JSON string inside req, not as a nested object.
        JSONObject answer = new JSONObject(ADTestDomains.get("/ConfigureBackupSettings/saveSchedule", new JSONObject().put("schedule", schedule.toString())));
        assertEquals(-1, answer.getInt("d"));
        // Still the default 3, so the frequency of 1 was not written.
        assertEquals(3, ADTestDomains.value("SELECT backup_frequency FROM rmpbackupsettings WHERE domain_id = ?", id));
    }
}
