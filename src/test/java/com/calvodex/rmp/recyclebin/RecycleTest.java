/*
 * Posts recycle requests for kept deleted objects, follows the resulting operation in
 * rmpoperationinfo, and reads its per-object result through GetResult. A user and a group policy
 * both end with status Failed and a result marked unsuccessful. A disabled domain is answered at
 * once with a status of 0 instead of an operation id.
 */
package com.calvodex.rmp.recyclebin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RecycleTest {

    /** Restoring a deleted user needs the domain: here the recycle operation ends failed, with the object's result kept. */
    @Test
    void recyclingInAnUnreachableDomainFails() throws Exception {
        long id = ADTestDomains.add("recycle.example.test");
        // The DN is written in the form the directory gives an object in the Deleted Objects
        // container.
        long kept = ADTestDomains.keptObject(id, "r-1", "jdoe", "CN=jdoe\\0ADEL:r-1,CN=Deleted Objects,DC=recycle,DC=example,DC=test", 1, 1, null);
        // Each entry of data is a pair of kept id and object type, and the whole list is sent as a
        // string under "data"; the 1L here matches the type given to keptObject.
        JSONArray data = new JSONArray().put(new JSONArray().put(kept).put(1L));
        // The body is the new operation's id as plain text, hence the trim and parseLong.
        long operation = Long.parseLong(ADTestDomains.post("/Recycle", new JSONObject().put("d", id).put("data", data.toString())).trim());
        Object status = null;
        // Polls every 100 ms, up to 100 times (about 10 s), until the status equals the Failed
        // ordinal; the ordinal is boxed into an Integer because the column value arrives as an
        // Object.
        for (int i = 0; i < 100 && !Integer.valueOf(OperationStatus.Failed.ordinal()).equals(status); i++) {
            Thread.sleep(100);
            status = ADTestDomains.value("SELECT status FROM rmpoperationinfo WHERE operation_id = ?", operation);
        }
        assertEquals(OperationStatus.Failed.ordinal(), status);
        // GetResult is asked by requestId, which is the operation id, and returns one result per
        // object in "data".
        JSONObject result = new JSONObject(ADTestDomains.get("/GetResult", new JSONObject().put("d", id).put("requestId", operation)));
        JSONObject object = result.getJSONArray("data").getJSONObject(0).getJSONObject("obj");
        assertEquals("jdoe", object.getString("name"));
        assertFalse(object.getBoolean("success"));
    }

    /** A deleted group policy of which no copy was taken can't be restored: the recycle operation ends failed, not completed. */
    @Test
    void aGroupPolicyWithoutItsCopyIsNotRecycled() throws Exception {
        long id = ADTestDomains.add("recyclegpo.example.test");
        // The kept object uses the same braced GUID as its GUID and as its CN, sits under
        // CN=Policies,CN=System, and carries the group policy type mask.
        long kept = ADTestDomains.keptObject(id, "{6AC1786C-016F-11D2-945F-00C04FB984F9}", "Controllers Policy",
                "CN={6AC1786C-016F-11D2-945F-00C04FB984F9},CN=Policies,CN=System,DC=recyclegpo,DC=example,DC=test", ObjectType.GroupPolicy.maskValue, 1, null);
        JSONArray data = new JSONArray().put(new JSONArray().put(kept).put(ObjectType.GroupPolicy.maskValue));
        long operation = Long.parseLong(ADTestDomains.post("/Recycle", new JSONObject().put("d", id).put("data", data.toString())).trim());
        Object status = null;
        // Waits up to 300 × 100 ms, about 30 s, and stops on either Failed or Completed, so a
        // completed recycle ends the wait early and fails the assertion below rather than running
        // to the time limit.
        for (int i = 0; i < 300 && !Integer.valueOf(OperationStatus.Failed.ordinal()).equals(status)
                && !Integer.valueOf(OperationStatus.Completed.ordinal()).equals(status); i++) {
            Thread.sleep(100);
            status = ADTestDomains.value("SELECT status FROM rmpoperationinfo WHERE operation_id = ?", operation);
        }
        assertEquals(OperationStatus.Failed.ordinal(), status);
        JSONObject result = new JSONObject(ADTestDomains.get("/GetResult", new JSONObject().put("d", id).put("requestId", operation)));
        assertFalse(result.getJSONArray("data").getJSONObject(0).getJSONObject("obj").getBoolean("success"));
    }

    @Test
    void aDisabledDomainIsNotRecycled() throws Exception {
        long id = ADTestDomains.add("recycleoff.example.test");
        // admin_status 0 takes the domain out of service before the request is sent.
        ADTestDomains.sql("UPDATE adsdomainconfiguration SET admin_status = 0 WHERE domain_id = ?", id);
        JSONArray data = new JSONArray().put(new JSONArray().put(1L).put(1L));
        // The answer is then a JSON object with status 0 rather than an operation id.
        assertEquals(0, new JSONObject(ADTestDomains.post("/Recycle", new JSONObject().put("d", id).put("data", data.toString()))).getInt("status"));
    }
}
