/*
 * Reads the left-hand menus of a tab from TabElement.do and checks their names and order for two
 * tabs.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TabElementTest {

    /**
     * Posts getLHSMenu with the tab name inside a small JSON string under req, on a new admin
     * session each call, and returns the MENUS array; the name is not escaped, so it must hold no
     * quote.
     */
    private static JSONArray menus(String tab) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/TabElement.do", "methodToCall", "getLHSMenu", "req", "{\"TAB\":\"" + tab + "\"}").body()).getJSONArray("MENUS");
    }

    @Test
    void theLeftMenuOfATabListsItsMenusInOrder() throws Exception {
        JSONArray menus = menus("VIRTUAL_ENVIRONMENT");
        assertEquals(2, menus.length());
        assertEquals("VMWARE", menus.getJSONObject(0).getString("MENU_NAME"));
        assertEquals("HYPERV", menus.getJSONObject(1).getString("MENU_NAME"));
        assertEquals("BACKUP_REPOSITORY", menus("ADMIN").getJSONObject(0).getString("MENU_NAME"));
    }
}
