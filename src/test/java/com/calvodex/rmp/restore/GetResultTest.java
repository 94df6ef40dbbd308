/*
 * Checks /GetResult, which reports a restore's per-object results by the operation id given as
 * requestId. The helper inserts an operation with a chosen status and one recovered object. The
 * tests compare a finished status, 3, with status 2, for which the answer is the literal null.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetResultTest {

    /** Results of a restore as the recovery stores them (by SQL: no restore can run without a domain). */
    private static long restore(long domainId, int status) throws Exception {
        // Operation type 1 with the status the caller gives; the value of status decides whether
        // results are returned.
        ADTestDomains.sql("INSERT INTO rmpoperationinfo (domain_id, operation_type, status) VALUES (?, 1, ?)", domainId, status);
        // The highest operation id of the domain is taken as the row just inserted.
        long operationId = (Long) ADTestDomains.value("SELECT max(operation_id) FROM rmpoperationinfo WHERE domain_id = ?", domainId);
        // One object, jdoe, with 3 succeeded attributes; restore_data lists one attribute, 7.
        ADTestDomains.sql("INSERT INTO rmpobjrecoveryinfo (domain_id, operation_id, object_guid, object_type, object_name, object_location,"
                + " success, succeeded_attributes_count, restore_data) VALUES (?, ?, 'g1', '1', 'jdoe', 'OU=Staff', true, 3, '[{\"attr\":7}]')",
                domainId, operationId);
        return operationId;
    }

    @Test
    void resultsOfAFinishedRestore() throws Exception {
        long id = ADTestDomains.add("result.example.test");
        long operation = restore(id, 3);
        JSONObject answer = new JSONObject(ADTestDomains.get("/GetResult", new JSONObject().put("d", id).put("requestId", operation)));
        JSONObject result = answer.getJSONArray("data").getJSONObject(0);
        assertEquals("jdoe", result.getJSONObject("obj").getString("name"));
        assertEquals(3, result.getJSONObject("obj").getInt("succeedAttrCount"));
        // The attrs list is read back from the stored restore_data.
        assertEquals(7, result.getJSONArray("attrs").getJSONObject(0).getInt("attr"));
    }

    @Test
    void noResultsWhileTheStatusIsTwo() throws Exception {
        long id = ADTestDomains.add("running.example.test");
        long operation = restore(id, 2);
        // trim removes whitespace around the body, so only the text null is compared.
        assertEquals("null", ADTestDomains.get("/GetResult", new JSONObject().put("d", id).put("requestId", operation)).trim());
    }
}
