/*
 * Checks /GetChangesForComparison, which sets backed-up values of an object beside its current
 * ones. Each test writes the current values straight into change_data of the domain's current-info
 * table. It indexes one backed-up version and asks with a query list of [backup id,
 * CURRENTINFO_ID] pairs. The answer has one object per changed attribute, each with an info pair
 * and a changeset of versions.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetChangesForComparisonTest {

    /** Each changed attribute of the backed-up version beside the value the object holds now. */
    @Test
    void backedUpValuesBesideTheCurrentOnes() throws Exception {
        long id = ADTestDomains.add("compare.example.test");
        long kept = ADTestDomains.keptObject(id, "c-1", "jdoe", "CN=jdoe,OU=Staff,DC=compare,DC=example,DC=test", 1, 0, null);
        // The current values: attribute 3 is "Sales" and attribute 7 is "x".
        ADTestDomains.sql("UPDATE rmpobjcurrentinfo_" + id + " SET change_data = ? WHERE currentinfo_id = ?", "{\"b3\":\"Sales\",\"b7\":\"x\"}", kept);
        long backup = BackedUpVersions.index(id, kept, "jdoe", new JSONObject().put("b3", "Staff").put("b7", "y"));
        JSONObject req = new JSONObject().put("d", id).put("id", kept).put("query", new JSONArray().put(new JSONArray().put(backup).put(kept)))
                .put("objectType", 1).put("LatestchangeType", 1);
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetChangesForComparison", req));
        JSONObject department = answer.getJSONObject(0);
        // info is [attribute number, current value], here [3, "Sales"].
        assertEquals(new JSONArray().put(3).put("Sales").toString(), department.getJSONArray("info").toString());
        // In a changeset entry, position 0 holds the backed-up value and position 2 the backup id
        // as a string.
        JSONArray version = department.getJSONArray("changeset").getJSONArray(0);
        assertEquals("Staff", version.getString(0));
        assertEquals(String.valueOf(backup), version.getString(2));
        assertFalse(department.getBoolean("isDeleted"));
        // Two answer objects, one each for attributes 3 and 7, which the version changed.
        assertEquals(2, answer.length());
    }

    /** A compared version that the backups hold nothing of adds no values to the versions before it. */
    @Test
    void aVersionWithoutBackedUpValuesAddsNone() throws Exception {
        long id = ADTestDomains.add("comparenone.example.test");
        long kept = ADTestDomains.keptObject(id, "c-2", "jroe", "CN=jroe,OU=Staff,DC=comparenone,DC=example,DC=test", 1, 0, null);
        ADTestDomains.sql("UPDATE rmpobjcurrentinfo_" + id + " SET change_data = ? WHERE currentinfo_id = ?", "{\"b3\":\"Sales\"}", kept);
        long backup = BackedUpVersions.index(id, kept, "jroe", new JSONObject().put("b3", "Staff").put("b7", "y"));
        JSONObject req = new JSONObject().put("d", id).put("id", kept).put("objectType", 1).put("LatestchangeType", 1)
                .put("query", new JSONArray().put(new JSONArray().put(backup).put(kept)).put(new JSONArray().put(backup + 1000).put(kept)));
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetChangesForComparison", req));
        // Only the first version adds an entry, so the changeset stays at one. The answer is shown
        // if this fails.
        assertEquals(1, answer.getJSONObject(0).getJSONArray("changeset").length(), answer.toString());
    }
}
