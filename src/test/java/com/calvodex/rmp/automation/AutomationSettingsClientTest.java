/*
 * Checks the automation settings client's field listing and field options against two modules
 * whose rows are inserted directly into the test database before any test runs. Module 91 has one
 * field with no action class. Module 92's field names a handler method whose result supplies the
 * options.
 */
package com.calvodex.rmp.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutomationSettingsClientTest {

    /** Two fields of two modules: one without options, one whose options a program method gives. */
    @BeforeAll
    static void fields() throws Exception {
        try (Connection db = LocalLogins.db()) {
            // Each module is linked to exactly one field, so a module's listing has a single
            // entry.
            db.createStatement().execute("INSERT INTO RMPBackupAutomationFields (FIELD_ID, FIELD_NAME) VALUES (9101, 'Backup status'), (9102, 'Role')");
            db.createStatement().execute("INSERT INTO RMPBackupAutomationModuleVsField (MODULE_ID, FIELD_ID, ACTION_CLASS, ACTION_METHOD) VALUES"
                    + " (91, 9101, '', ''), (92, 9102, 'com.calvodex.rmp.technician.RMPTechnicianHandler', 'getAllRoles')");
        }
    }

    /**
     * Posts the method name and its JSON request as form fields, then parses the JSON answer.
     */
    private static JSONObject call(String method, String req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/AutomationSettingsClient.do", "methodToCall", method, "req", req).body());
    }

    @Test
    void theFieldsOfAModuleAreListed() throws Exception {
        JSONArray fields = call("getFields", "{\"moduleId\":91}").getJSONArray("FIELD_SETTINGS");
        assertEquals(1, fields.length());
        assertEquals(9101, fields.getJSONObject(0).getLong("FIELD_ID"));
        assertEquals("Backup status", fields.getJSONObject(0).getString("FIELD_NAME"));
    }

    @Test
    void aFieldsOptionsComeFromTheMethodItsModuleNames() throws Exception {
        JSONObject plain = call("getFieldOptions", "{\"moduleId\":91,\"fieldId\":9101}");
        assertEquals("Backup status", plain.getString("KEY"));
        // With an empty action class the options come back as the text of an empty array, and KEY
        // holds the field's name.
        assertEquals("[]", plain.getString("OPTIONS"));
        String roles = call("getFieldOptions", "{\"moduleId\":92,\"fieldId\":9102}").getString("OPTIONS");
        assertTrue(roles.contains("Auditor"), roles);
    }
}
