package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupNowServTest {

    /** An instant backup needs a licence: without one the answer is status -1 and no operation starts. */
    @Test
    void backupNowIsRefusedWithoutALicence() throws Exception {
        long id = ADTestDomains.add("now.example.test");
        assertEquals(-1, new JSONObject(ADTestDomains.post("/BackupNowServ", new JSONObject().put("domainId", id))).getInt("status"));
        // The refusal comes before any operation row is written, so the domain has none.
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", id));
    }
}
