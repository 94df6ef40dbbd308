/*
 * Seeds one object-count row for a new domain and reads it back through DashboardGet, whose answer
 * is read at positions 0 to 2: the domain id, its object information and an authentication flag.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DashboardGetTest {

    /** Object counts as the domain's count stored them (no job writes them here: the domain can't be reached, so by SQL). */
    @Test
    void objectCountsOfADomain() throws Exception {
        long id = ADTestDomains.add("counts.example.test");
        // The single row inserted here is the first objectInfo entry read below, with 40 initial,
        // 38 tracked and 2 deleted.
        ADTestDomains.sql("INSERT INTO rmpadobjectsinfo (domain_id, object_type, count_initial, count_tracked, count_deleted) VALUES (?, 1, 40, 38, 2)", id);
        JSONArray answer = new JSONArray(ADTestDomains.get("/DashboardGet", new JSONObject().put("d", id)));
        assertEquals(id, answer.getJSONObject(0).getLong("d"));
        JSONObject users = answer.getJSONObject(1).getJSONArray("objectInfo").getJSONObject(0);
        assertEquals(40, users.getInt("COUNT_INITIAL"));
        assertEquals(38, users.getInt("COUNT_TRACKED"));
        assertTrue(answer.getJSONObject(2).getBoolean("isAuthRequired"));
    }
}
