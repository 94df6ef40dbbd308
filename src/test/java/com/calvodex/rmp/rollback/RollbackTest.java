package com.calvodex.rmp.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RollbackTest {

    /** A rollback to a backup is counted, listed and reviewed; the free, expired licence refuses to start it. */
    @Test
    void aRollbackIsListedAndReviewedButNotStartedOnTheFreeEdition() throws Exception {
        long id = ADTestDomains.add("rollback.example.test");
        JSONObject filter = new JSONObject().put("objectMask", 1).put("backups", new JSONArray().put(1)).put("page", 0).put("pageSize", 10);
        JSONObject create = new JSONObject().put("action", "create").put("d", id).put("filter", filter).put("rollbackTo", 1714557600000L);
        long operation = Long.parseLong(ADTestDomains.post("/Rollback", create).trim());

        JSONArray rollback = new JSONArray(ADTestDomains.get("/Rollback", new JSONObject().put("action", "list").put("d", id))).getJSONArray(0);
        assertEquals(operation, rollback.getLong(1));
        assertEquals("2024-05-01T10:00:00Z", rollback.getString(3));
        assertEquals("admin", rollback.getString(8));
        assertEquals(StatusId.NoObjectsFound.value, rollback.getLong(9));
        JSONObject rollbackOf = new JSONObject().put("d", id).put("requestId", operation);
        assertEquals("[]", ADTestDomains.get("/Rollback", new JSONObject(rollbackOf.toString()).put("action", "review").put("page", 0).put("pageSize", 10)));
        assertEquals(-1, new JSONObject(ADTestDomains.post("/Rollback", rollbackOf.put("action", "start"))).getInt("status"));
    }
}
