package com.calvodex.rmp.db.dbhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AttributeTabJSONTest {

    @Test
    void attributeMasksAreGroupedByObjectTypeAndTab() throws Exception {
        try (Connection db = LocalLogins.db()) {
            db.createStatement().execute("INSERT INTO ADSIAMADAttributes (ATTRIB_ID, ATTRIB_NAME, OBJECT_TYPE) VALUES (9001, 'mail', 1), (9002, 'title', 1), (9003, 'member', 4)");
            db.createStatement().execute("INSERT INTO RMPAttributeDetails (ATTR_ID, TAB_NAME, ATTRIB_MASK_INDEX) VALUES (9001, 'General', 3), (9002, 'General', 7), (9003, 'Members', 1)");
        }
        JSONArray types = new JSONObject(ProgramUnderTest.admin().get("/AttributeTabJSON").body()).getJSONArray("d");
        JSONObject user = types.getJSONObject(0);
        assertEquals("User", user.getString("txt"));
        assertEquals("General", user.getJSONArray("attr").getJSONObject(0).getString("txt"));
        assertEquals("[3,7]", user.getJSONArray("attr").getJSONObject(0).getJSONArray("attr").toString());
        JSONObject group = types.getJSONObject(3);
        assertEquals("Group", group.getString("txt"));
        assertEquals("Members", group.getJSONArray("attr").getJSONObject(0).getString("txt"));
        assertEquals(0, types.getJSONObject(1).getJSONArray("attr").length());
    }
}
