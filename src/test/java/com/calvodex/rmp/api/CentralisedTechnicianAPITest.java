/*
 * Drives the centralised technician API as the admin. A local technician is disabled through it
 * and is then refused at login. A create request for the same user is answered with an error code.
 */
package com.calvodex.rmp.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CentralisedTechnicianAPITest {

    /** A technician disabled through the API is kept out; the free edition creates none. */
    @Test
    void aTechnicianIsDisabledAndNoneIsCreatedOnTheFreeEdition() throws Exception {
        LocalLogins.create("centraluser", "Right-9");
        // The API takes a JSON array of domain entries, each with a domain name and a list of user
        // names; the same list serves both calls below.
        String users = new JSONArray().put(new JSONObject().put("domainName", "PRODUCT_AUTHENTICATION").put("userList", new JSONArray().put("centraluser"))).toString();
        Session admin = ProgramUnderTest.admin();
        JSONObject disabled = new JSONObject(admin.post("/CentralisedTechnicianAPI/enableDisableTechnician", "action", "disable", "userDetails", users).body());
        assertEquals("SUCCESS", disabled.getString("STATUS"), disabled.toString());
        Session session = new Session();
        session.get("/LoginAction");
        // The password is right and the answer is still 401, so the disable alone keeps the user
        // out.
        assertEquals(401, session.post("/j_security_check", "j_username", "centraluser", "j_password", "Right-9", "domainName", ProgramUnderTest.LOCAL_DOMAIN).statusCode());

        JSONObject created = new JSONObject(admin.post("/CentralisedTechnicianAPI/createTechnician", "userDetails", users).body());
        assertEquals("HDT006", created.getString("ERROR_CODE"));
    }
}
