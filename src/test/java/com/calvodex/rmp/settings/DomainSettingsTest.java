package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.es.ESIndexer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DomainSettingsTest {

    /** A domain added the way discovery adds one is listed with its DC, its user and "backup not configured". */
    static JSONArray listed(long id) throws Exception {
        JSONArray domains = new JSONArray(ProgramUnderTest.admin().get("/DomainSettings").body()).getJSONArray(1);
        for (int i = 0; i < domains.length(); i++) {
            if (domains.getJSONArray(i).getLong(0) == id) {
                return domains.getJSONArray(i);
            }
        }
        return null;
    }

    @Test
    void listsTheAddedDomain() throws Exception {
        long id = ADTestDomains.add("list.example.test");
        JSONArray domain = listed(id);
        String name = ADTestDomains.name(id);
        assertEquals(name, domain.getString(1));
        assertEquals("dc1." + name, domain.getString(2));
        assertEquals(0, domain.getInt(3));
        assertEquals(name + "\\administrator", domain.getString(5));
    }

    /** A domain whose backup is configured shows a wrong stored password (1), or nothing wrong (3). */
    @Test
    void aWrongPasswordOfAConfiguredDomainIsFlagged() throws Exception {
        long id = ADTestDomains.add("wrongpw.example.test");
        ADTestDomains.sql("UPDATE rmpdomainconfiguration SET is_backup_configured = true WHERE domain_id = ?", id);
        assertEquals(3, listed(id).getInt(3));
        ADTestDomains.sql("UPDATE adsdomainconfiguration SET status_message = 'ads.native.username/password.wrong' WHERE domain_id = ?", id);
        assertEquals(1, listed(id).getInt(3));
    }

    /** The count of domains without a wrong password is that of the listed domains, the same on every load. */
    @Test
    void theSucceededCountIsThatOfTheListedDomains() throws Exception {
        ADTestDomains.add("count.example.test");
        JSONArray first = new JSONArray(ProgramUnderTest.admin().get("/DomainSettings").body());
        int succeeded = 0;
        for (int i = 0; i < first.getJSONArray(1).length(); i++) {
            succeeded += first.getJSONArray(1).getJSONArray(i).getInt(3) == 1 ? 0 : 1;
        }
        assertEquals(succeeded, first.getInt(2));
        assertEquals(first.getInt(2), new JSONArray(ProgramUnderTest.admin().get("/DomainSettings").body()).getInt(2));
    }

    /** Deleting a domain deletes its indices and leaves those of the domain whose id is its id with a 0 after it. */
    @Test
    void deletingADomainKeepsTheIndicesOfAnotherDomain() throws Exception {
        long id = ADTestDomains.add("indices.example.test");
        ADTestDomains.sql("UPDATE rmpdomainconfiguration SET is_backup_configured = true WHERE domain_id = ?", id);
        String own = "versioninfo_" + id + "_1";
        String other = "versioninfo_" + id + "0_1";
        ESIndexer.createIndexWithRetry(own, null);
        ESIndexer.createIndexWithRetry(other, null);
        try {
            ADTestDomains.post("/DomainSettingsAction/DeleteDomain", new JSONObject().put("domain", ADTestDomains.name(id)));
            assertFalse(ESIndexer.indexExits(own));
            assertTrue(ESIndexer.indexExits(other));
        } finally {
            ESIndexer.deleteIndex(other);
        }
    }
}
