/*
 * Checks /Search, in three uses: asking for filters, searching a backup with no versions, and
 * searching the users of a real backup of the test directory file. Requests carry either
 * getFilters or a filter object. The filter sets the domain, backup ids, an object mask, paging,
 * and optional name or attribute queries. The answer's element 0 lists the matching objects as
 * arrays.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SearchTest {

    /** The attribute filters offered are the stored search filters (a seed table: by SQL). */
    @Test
    void filtersOffered() throws Exception {
        ADTestDomains.add("search.example.test");
        // Emptying the table first means the answer holds only the one row inserted here.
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
        // 999999 stands for a backup id under which no versions were stored, with paging at page 0
        // and 10 per page.
        JSONObject filter = new JSONObject().put("domain", id).put("backups", new JSONArray().put(999999)).put("objectMask", 1)
                .put("page", 0).put("pageSize", 10).put("isCountNeeded", true).put("attrFilter", new JSONArray()).put("isGuidSearch", false);
        assertEquals(0, new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", filter))).length());
    }

    /** The users of a backup of the directory are found by a part of their name, and by a value of theirs, in any case. */
    @Test
    void findsTheUsersOfABackup() throws Exception {
        long id = ADTestDomains.withDirectory("searchusers.example.test", ObjectType.User.maskValue | ObjectType.Group.maskValue);
        long backup = ADTestDomains.backup(id, false);
        JSONObject filter = new JSONObject().put("domain", id).put("backups", new JSONArray().put(backup)).put("objectMask", ObjectType.User.maskValue)
                .put("page", 0).put("pageSize", 10).put("isCountNeeded", true).put("attrFilter", new JSONArray()).put("isGuidSearch", false)
                .put("isFirstPage", true).put("name", "JOHN").put("nso", 1);
        JSONArray objects = new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", filter))).getJSONArray(0);
        assertEquals(1, objects.length());
        assertEquals("John Doe", objects.getJSONArray(0).getString(0));
        // Element 5 of an object row is a list whose first entry starts with the backup that holds
        // the object.
        assertEquals(backup, objects.getJSONArray(0).getJSONArray(5).getJSONArray(0).getLong(0));

        // Dropping the name leaves only the attribute query to select objects.
        filter.remove("name");
        // "mmajor" matches Mary Major's attribute 23 value "MMajor" despite the different case.
        filter.put("attrQuery", new JSONArray().put(new JSONObject().put("attrId", "b23").put("query", "mmajor").put("nso", 3)));
        objects = new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", filter))).getJSONArray(0);
        assertEquals(1, objects.length());
        assertEquals("Mary Major", objects.getJSONArray(0).getString(0));
    }
}
