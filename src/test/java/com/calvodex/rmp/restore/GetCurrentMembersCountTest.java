package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetCurrentMembersCountTest {

    /** Members of a group as the backup keeps its member links (by SQL: no backup can read an unreachable domain). */
    @Test
    void membersAndGroupsCountedOnlyForRangedAttributes() throws Exception {
        long id = ADTestDomains.add("members.example.test");
        DomainTablesUtil.createDomainTables(id);
        String[][] links = {{"grp", "u-1"}, {"grp", "u-2"}, {"grp2", "u-2"}};
        for (String[] link : links) {
            ADTestDomains.sql("INSERT INTO rmprangedattributesnew_" + id + " (frontlink_object_guid, backlink_object_guid, forward_link_id) VALUES (?, ?, 74)", link[0], link[1]);
        }
        JSONArray asked = new JSONArray().put(new JSONObject().put("attr", 74).put("cid", "grp")).put(new JSONObject().put("attr", 12).put("cid", "u-2"))
                .put(new JSONObject().put("attr", 5).put("cid", "grp"));
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetCurrentMembersCount", new JSONObject().put("d", id).put("currentValueAsyncData", asked)));
        assertEquals(2, answer.getJSONObject(0).getLong("currentTotalMembers"));
        assertEquals(2, answer.getJSONObject(1).getLong("currentTotalMembers"));
        assertEquals(0, answer.getJSONObject(2).getLong("currentTotalMembers"));
    }
}
