/*
 * Saves a domain's default recovery password through /ConfigureRecoverySettings/UPDATE. It reads
 * the password back through GET_PASS, and checks that an empty password is refused without adding
 * a row.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigureRecoverySettingsTest {

    @Test
    void defaultPasswordIsSavedAndReadBack() throws Exception {
        long id = ADTestDomains.add("recovery.example.test");
        JSONObject req = new JSONObject().put("domainId", id).put("password", "Re5tored!");
        // d is 1 when the password was saved.
        assertEquals(1, new JSONObject(ADTestDomains.post("/ConfigureRecoverySettings/UPDATE", req)).getInt("d"));
        assertEquals("Re5tored!", new JSONObject(ADTestDomains.get("/ConfigureRecoverySettings/GET_PASS", new JSONObject().put("domainId", id))).getString("password"));
    }

    @Test
    void anEmptyPasswordIsNotSaved() throws Exception {
        long id = ADTestDomains.add("recovery2.example.test");
        JSONObject req = new JSONObject().put("domainId", id).put("password", "");
        // d is 0 for an empty password, and no row is made for the domain.
        assertEquals(0, new JSONObject(ADTestDomains.post("/ConfigureRecoverySettings/UPDATE", req)).getInt("d"));
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmprecoverysettings WHERE domain_id = ?", id));
    }
}
