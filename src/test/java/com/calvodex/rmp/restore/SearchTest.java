package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SearchTest {

    /** The attribute filters offered are the stored search filters (a seed table: by SQL). */
    @Test
    void filtersOffered() throws Exception {
        ADTestDomains.add("search.example.test");
        ADTestDomains.sql("DELETE FROM rmpadsearchfilters");
        ADTestDomains.sql("INSERT INTO rmpadsearchfilters (attr_id, attr_name, is_schema_attr) VALUES (7, 'department', false)");
        JSONArray filters = new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("getFilters", true)));
        assertEquals(1, filters.length());
        assertEquals("department", filters.getJSONObject(0).getString("filterName"));
        assertEquals(7, filters.getJSONObject(0).getInt("attrId"));
    }

    /** A backup whose versions were never stored finds nothing. */
    @Test
    void nothingFoundInABackupWithoutVersions() throws Exception {
        long id = ADTestDomains.add("searchnone.example.test");
        JSONObject filter = new JSONObject().put("domain", id).put("backups", new JSONArray().put(999999)).put("objectMask", 1)
                .put("page", 0).put("pageSize", 10).put("isCountNeeded", true).put("attrFilter", new JSONArray()).put("isGuidSearch", false);
        assertEquals(0, new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", filter))).length());
    }

    @Test
    void findsTheUsersOfABackup() throws Exception {
        long id = ADTestDomains.add("searchusers.example.test");
        long backup = BackedUpVersions.index(id, 1, "jdoe", new JSONObject());
        JSONObject filter = new JSONObject().put("domain", id).put("backups", new JSONArray().put(backup)).put("objectMask", 1)
                .put("page", 0).put("pageSize", 10).put("isCountNeeded", true).put("attrFilter", new JSONArray()).put("isGuidSearch", false)
                .put("isFirstPage", true);
        String answer = ADTestDomains.get("/Search", new JSONObject().put("filter", filter));
        JSONArray object = new JSONArray(answer).getJSONArray(0).getJSONArray(0);
        assertEquals("jdoe", object.getString(0));
        JSONArray version = object.getJSONArray(5).getJSONArray(0);
        assertEquals(backup, version.getLong(0));
        assertEquals(1, version.getInt(1));
        assertEquals(List.of(3, 7), version.getJSONArray(2).toList());
    }
}
