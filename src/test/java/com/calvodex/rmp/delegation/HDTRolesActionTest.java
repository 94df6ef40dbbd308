/*
 * Drives HDTRolesAction.do through one role's life: creation, refusal of a duplicate, lookup,
 * edit, change and deletion, and checks that role id 1 stays fixed. Each call posts the method
 * name and a JSON request through a helper; the answer reports success in sSTATUS and refusal in
 * eSTATUS. Database counts confirm that a role's action and tab rows are removed with it.
 */
package com.calvodex.rmp.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HDTRolesActionTest {

    /**
     * Posts methodToCall and the request as the req form field, each on a new admin session, and
     * parses the body as a JSON object.
     */
    private static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/HDTRolesAction.do", "methodToCall", method, "req", req.toString()).body());
    }

    private static JSONObject find(String roleName) throws Exception {
        // Calls getSettings with the role name as filter, on the first page, ascending, and asks
        // for the total count, which the test reads as COUNT.
        return call("getSettings", new JSONObject().put("pageNumber", 0).put("isAsc", true).put("isCountNeeded", true).put("ROLE_DETAILS", new JSONObject().put("ROLE_NAME", roleName)));
    }

    @Test
    void aRoleIsCreatedWithItsActionsChangedAndDeleted() throws Exception {
        JSONObject role = new JSONObject().put("ROLE_NAME", "Helpdesk").put("ROLE_DESCRIPTION", "first line").put("ACTIONS", new JSONArray().put(1).put(3));
        assertEquals("rmp.delegation.role_added_successfully", call("createRole", new JSONObject().put("ROLE_DETAILS", role)).getString("sSTATUS"));
        // The same details sent again are refused as a duplicate name.
        assertEquals("rmp.delegation.roles.role_name_present", call("createRole", new JSONObject().put("ROLE_DETAILS", role)).getString("eSTATUS"));

        // Looked up in lower case yet expected to match once, so the name filter ignores case.
        JSONObject listed = find("helpdesk");
        assertEquals(1, listed.getInt("COUNT"));
        long roleId = listed.getJSONArray("ROLES").getJSONObject(0).getLong("ROLE_ID");
        JSONObject settings = call("editRole", new JSONObject().put("ROLE_ID", roleId));
        assertEquals("Helpdesk", settings.getJSONObject("ROLE_DETAILS").getString("role_name"));
        assertEquals(2, settings.getJSONArray("ACTIONS").length());

        // Reuses the same object: with ROLE_ID set, createRole saves the existing role, now with
        // one action instead of two.
        role.put("ROLE_ID", roleId).put("ACTIONS", new JSONArray().put(1));
        assertEquals("rmp.delegation.role_saved_successfully", call("createRole", new JSONObject().put("ROLE_DETAILS", role)).getString("sSTATUS"));
        assertEquals(1, call("editRole", new JSONObject().put("ROLE_ID", roleId)).getJSONArray("ACTIONS").length());

        String actionsAndTabs = "SELECT (SELECT count(*) FROM adsrolevsactions WHERE role_id = ?) + (SELECT count(*) FROM rmprolevstab WHERE role_id = ?)";
        // Sum of the role's rows in both tables: 2 after the change, 0 after deletion.
        assertEquals(2L, ((Number) ProgramUnderTest.value(actionsAndTabs, roleId, roleId)).longValue());

        assertEquals("rmp.delegation.role_deleted_successfully", call("deleteRole", new JSONObject().put("ROLE_ID", roleId).put("ROLE_NAME", "Helpdesk")).getString("sSTATUS"));
        assertEquals(0L, ((Number) ProgramUnderTest.value(actionsAndTabs, roleId, roleId)).longValue(), "its actions and tabs go with it");
    }

    @Test
    void theAdminRoleCannotBeChangedOrDeleted() throws Exception {
        // Role id 1 is the built-in admin; the change is refused even though the payload is
        // otherwise complete.
        JSONObject admin = new JSONObject().put("ROLE_ID", 1).put("ROLE_NAME", "Admin").put("ACTIONS", new JSONArray().put(1));
        assertEquals("rmp.delegation.roles.admin_cant_change", call("createRole", new JSONObject().put("ROLE_DETAILS", admin)).getString("eSTATUS"));
        assertEquals("rmp.delegation.roles.admin_cant_change", call("deleteRole", new JSONObject().put("ROLE_ID", 1).put("ROLE_NAME", "Admin")).getString("eSTATUS"));
        JSONObject settings = call("editRole", new JSONObject().put("ROLE_ID", 1));
        assertEquals(true, settings.getBoolean("IS_SUPER_ADMIN"));
    }

    @Test
    void theRoleSettingsOfferTheTabsWithTheirMenus() throws Exception {
        JSONObject admin = new JSONObject(ProgramUnderTest.admin().get("/HDTRolesAction.do?methodToCall=getRoleSettings").body()).getJSONArray("DATA_MODEL").getJSONObject(0);
        assertEquals("ADMIN", admin.getString("ACTION_NAME"));
        assertEquals("BACKUP_REPOSITORY", admin.getJSONArray("SUB_MENU").getJSONObject(0).getString("ACTION_NAME"));
    }
}
