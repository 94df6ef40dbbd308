/*
 * Calls GetChildOus for a domain whose OU tree is put in by OUTestTree. It does so once as the
 * domain stands and once with its sync record changed, and checks the "data" object of children
 * that comes back.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetChildOusTest {

    @Test
    void childrenOfTheRootByDefault() throws Exception {
        long id = ADTestDomains.add("child.example.test");
        OUTestTree.add(id, ADTestDomains.name(id));
        JSONObject data = new JSONObject(ADTestDomains.get("/GetChildOus", new JSONObject().put("domainId", id))).getJSONObject("data");
        // With no parent given, the root's two children come back, keyed by GUID, with the OU name
        // as the value.
        assertEquals(2, data.length());
        assertEquals("Staff", data.getString(OUTestTree.STAFF));
    }

    /** Until the initial OU sync has completed, no children are given. */
    @Test
    void nothingWhileTheInitialSyncRuns() throws Exception {
        long id = ADTestDomains.add("syncing.example.test");
        OUTestTree.add(id, ADTestDomains.name(id));
        // Only the operation_status of the domain's operation_type 1 row differs from the previous
        // test, so the empty data comes from that row alone.
        ADTestDomains.sql("UPDATE rmpcommonoperationinfo SET operation_status = 1 WHERE domain_id = ? AND operation_type = 1", id);
        JSONObject data = new JSONObject(ADTestDomains.get("/GetChildOus", new JSONObject().put("domainId", id))).getJSONObject("data");
        assertEquals(0, data.length());
    }
}
