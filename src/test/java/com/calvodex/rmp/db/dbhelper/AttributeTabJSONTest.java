/*
 * Reads the attribute catalogue from AttributeTabJSON, an array of object types each holding named
 * tabs of mask indexes, and checks one user tab and one group tab.
 */
package com.calvodex.rmp.db.dbhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AttributeTabJSONTest {

    /** The tabs of the built-in attribute catalogue, their mask indexes offset by 2048 for each object type before. */
    @Test
    void attributeMasksAreGroupedByObjectTypeAndTab() throws Exception {
        JSONArray types = new JSONObject(ProgramUnderTest.admin().get("/AttributeTabJSON").body()).getJSONArray("d");
        JSONObject user = types.getJSONObject(0);
        assertEquals("User", user.getString("txt"));
        assertTrue(tab(user, "Account").toList().contains(23), "sAMAccountName");
        JSONObject group = types.getJSONObject(3);
        assertEquals("Group", group.getString("txt"));
        // With Group at index 3, three offsets of 2048 give 6144 and 6218 lies 74 past it; the tab
        // is compared as text, so it must hold exactly that one index.
        assertEquals("[6218]", tab(group, "Members").toString());
    }

    /**
     * Returns the mask indexes of the tab with exactly this name, or an empty array when none
     * matches, so a missing tab fails the assertion instead of throwing.
     */
    private static JSONArray tab(JSONObject type, String name) {
        JSONArray tabs = type.getJSONArray("attr");
        for (int i = 0; i < tabs.length(); i++) {
            if (tabs.getJSONObject(i).getString("txt").equals(name)) {
                return tabs.getJSONObject(i).getJSONArray("attr");
            }
        }
        return new JSONArray();
    }
}
