/*
 * Lists deleted directory objects through GetDeletedObjectList for a domain whose kept objects are
 * put in by ADTestDomains. The test checks the count and the fields of the row: the name, the
 * location derived from the DN, and the kept id.
 */
package com.calvodex.rmp.recyclebin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetDeletedObjectListTest {

    /**
     * Builds the filter for one domain, with no backups chosen, the first page of ten and a
     * request for the total count; it is sent nested under "filter".
     */
    static JSONObject filter(long domainId) {
        return new JSONObject().put("domain", domainId).put("backups", new JSONArray()).put("objectMask", 1023).put("page", 0)
                .put("pageSize", 10).put("isCountNeeded", true);
    }

    /** Only objects whose kept sync status has the deleted bit are listed, with their location from the DN. */
    @Test
    void listsTheDeletedObjectsOfTheBackup() throws Exception {
        long id = ADTestDomains.add("bin.example.test");
        // The two kept objects differ only in name, GUID, DN and the sixth argument (1 against 0),
        // so only this one is expected in the list.
        long deleted = ADTestDomains.keptObject(id, "d-1", "jdoe", "CN=jdoe,OU=Staff,DC=bin,DC=example,DC=test", 1, 1, null);
        ADTestDomains.keptObject(id, "d-2", "asmith", "CN=asmith,OU=Staff,DC=bin,DC=example,DC=test", 1, 0, null);
        JSONObject answer = new JSONObject(ADTestDomains.get("/GetDeletedObjectList", new JSONObject().put("filter", filter(id))));
        assertEquals(1, answer.getInt("count"));
        JSONArray object = answer.getJSONArray("data").getJSONArray(0);
        assertEquals("jdoe", object.getString(0));
        // Each row is an array: index 0 holds the name, 1 the location and 3 the kept id. The
        // location is the domain name followed by the OU path, so OU=Staff under bin.example.test
        // gives "bin.example.test/Staff".
        assertEquals("bin.example.test/Staff", object.getString(1));
        assertEquals(deleted, object.getLong(3));
    }
}
