/*
 * Covers two QuickBackupNow endpoints for a new domain: starting a quick backup is refused without
 * a licence and leaves no operation row, and the backup data lists the domain.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.settings.ADTestDomains;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QuickBackupNowTest {

    @Test
    void quickStartIsRefusedWithoutALicence() throws Exception {
        long id = ADTestDomains.add("quick.example.test");
        assertEquals(-1, new JSONObject(ADTestDomains.post("/QuickBackupNow/start", new JSONObject().put("d", id))).getInt("status"));
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", id));
    }

    @Test
    void quickBackupDataOfADomain() throws Exception {
        long id = ADTestDomains.add("quickdata.example.test");
        // The dashboard parameter is a JSON object sent in the query string, so it is URL-encoded;
        // {"domainId":5} becomes %7B%22domainId%22%3A5%7D.
        String dashboard = URLEncoder.encode(new JSONObject().put("domainId", id).toString(), StandardCharsets.UTF_8);
        String body = ProgramUnderTest.admin().get("/QuickBackupNow/getQuickBackupData?dashboard=" + dashboard).body();
        // The domain's entry is the first array inside the second element of the answer, and its
        // first value is the domain id.
        JSONArray domain = new JSONArray(body).getJSONArray(1).getJSONArray(0);
        assertEquals(id, domain.getLong(0));
    }
}
