/*
 * Tests the technician operations reached through /RMPTechnicianAction.do, where "methodToCall"
 * picks the operation and "req" carries its JSON, together with the tabs, logins and audit rows
 * that follow from them. Local technicians are made with LocalLogins.create, and directory users
 * and groups through RMPTechnicianHandler or direct SQL. Each result is then observed through an
 * admin session's answers, the technician's own session, or RMPAuditActionServer's audit rows. The
 * selected helper builds the "selectedTechnicians" request that both enable() and the deletion
 * use.
 */
package com.calvodex.rmp.technician;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.RMPAuditActionServer;
import com.calvodex.rmp.admin.authentication.LocalLogins;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.settings.ADTestDomains;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RMPTechnicianActionTest {

    @Test
    void theRolesToDelegateAreTheProductsRoles() throws Exception {
        // The roles come back in a fixed order, with Admin first and Auditor second.
        JSONArray roles = new JSONArray(ProgramUnderTest.admin().get("/RMPTechnicianAction.do?methodToCall=getRoles").body());
        assertEquals("Admin", roles.getJSONObject(0).getString("ROLE_NAME"));
        assertEquals("Auditor", roles.getJSONObject(1).getString("ROLE_NAME"));
    }

    @Test
    void theTechniciansListHoldsTheDefaultAdmin() throws Exception {
        // Empty search text, no type or domain filter, list view and the first page.
        String req = "{\"searchCriteria\":\"\",\"typeFilter\":\"All\",\"domainFilter\":\"All\",\"viewType\":\"listView\",\"pageNumber\":0}";
        String body = ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "getTechnicians", "req", req).body();
        JSONObject technicians = new JSONObject(body);
        // Only the quoted name "admin" is looked for anywhere in the answer, whatever its
        // structure; the body is shown on failure.
        assertEquals(true, technicians.toString().contains("\"admin\""), body);
    }

    @Test
    void theRoleChosenAtCreationGivesTheTechniciansTabs() throws Exception {
        // The two logins differ only in the role passed as the third argument at creation.
        LocalLogins.create("roleadmin", "Right-11", 1);
        LocalLogins.create("roleauditor", "Right-12", 2);
        String adminTabs = new JSONObject(ProgramUnderTest.login("roleadmin", "Right-11").get("/application/GetTabs").body()).getString("mainTabs");
        String auditorTabs = new JSONObject(ProgramUnderTest.login("roleauditor", "Right-12").get("/application/GetTabs").body()).getString("mainTabs");
        assertTrue(adminTabs.contains("\"ADMIN\""), adminTabs);
        // mainTabs is a JSON array held as a string, and the auditor's is empty.
        assertEquals("[]", auditorTabs);
    }

    /** The users of a group are its members as the domain's backup kept them, among the users the technician sync found. */
    @Test
    void theUsersOfAGroupAreItsBackedUpMembers() throws Exception {
        // The bitwise OR of both masks gives the directory both users and groups, so the Sales
        // group and its members are backed up.
        long id = ADTestDomains.withDirectory("groupusers.example.test", ObjectType.User.maskValue | ObjectType.Group.maskValue);
        ADTestDomains.backup(id, false);
        // the users as the technician sync hands them over (the sync stand-in reaches no directory)
        for (String[] user : new String[][] {{"John Doe", "JDoe"}, {"Mary Major", "MMajor"}}) {
            Properties object = new Properties();
            // The GUID is read from the domain's current-object table that the backup filled,
            // keyed by display name.
            object.put("objectGUID", ADTestDomains.value("SELECT object_guid FROM rmpobjcurrentinfo_" + id + " WHERE object_name = ?", user[0]));
            object.put("sAMAccountName", user[1]);
            // Registers the user the way the technician sync would, with its sAMAccountName as the
            // name to show.
            RMPTechnicianHandler.addSyncObjects(object, "user", id);
        }
        Object sales = ADTestDomains.value("SELECT object_guid FROM rmpobjcurrentinfo_" + id + " WHERE object_name = 'Sales'");
        // objectIds names the groups whose members are asked for, and rangeStart and objectLimit
        // page the answer.
        String req = new JSONObject().put("objectIds", new JSONArray().put(sales)).put("rangeStart", 0).put("objectLimit", 10).put("selectedDomainId", id)
                .put("searchText", "").toString();
        JSONObject users = new JSONArray(ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "getUsers", "req", req).body()).getJSONObject(0);
        assertEquals(2, users.getInt("COUNT"));
        // The user is named by the synced account name JDoe, not by the directory's display name.
        assertEquals("JDoe", users.getJSONArray("USER").getJSONObject(0).getString("OBJECT_NAME"));
    }

    /** A directory group made a technician (once the directory confirmed it) is listed with the role chosen for its domain. */
    @Test
    void aGroupMadeATechnicianKeepsItsRole() throws Exception {
        long id = ADTestDomains.add("grouptech.example.test");
        JSONObject group = new JSONObject().put("OBJECT_GUID", "0b4f7d2e-6a1c-4f3e-9d2a-000000000005").put("OBJECT_NAME", "Sales");
        // The creation answer is shown on failure so that its error can be read.
        JSONObject created = RMPTechnicianHandler.createGroupAsTechnician(group, new JSONArray().put(ADTestDomains.name(id)), null, id, 1L, 0);
        assertTrue(created.getBoolean("isSuccess"), created.toString());
        // Lists only group technicians of this domain, whose only such group is Sales.
        String req = new JSONObject().put("searchCriteria", "").put("typeFilter", "Group").put("domainFilter", ADTestDomains.name(id)).put("viewType", "listView")
                .put("pageNumber", 0).toString();
        // The first technician of the first details entry, which the filter makes the Sales group.
        JSONObject listed = new JSONObject(ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "getTechnicians", "req", req).body())
                .getJSONArray("fullDetailsOfTechnicians").getJSONObject(0).getJSONArray("technicians").getJSONObject(0);
        assertEquals("Sales", listed.getString("NAME"));
        JSONArray roles = listed.getJSONArray("DELEGATED_DOMAIN_ROLES");
        // Exactly one role is delegated, role 1, in the domain it was created for.
        assertEquals(1, roles.length());
        assertEquals(1, roles.getJSONObject(0).getLong("ROLE_ID"));
        assertEquals(ADTestDomains.name(id), roles.getJSONObject(0).getString("DOMAIN_NAME"));
    }

    /** A group technician's roles are changed and answered, though the group's id (counted apart from logins) is no login's. */
    @Test
    void aGroupTechniciansRolesAreModified() throws Exception {
        long id = ADTestDomains.add("groupmodify.example.test");
        String domain = ADTestDomains.name(id);
        // The group id is set 1000 above the highest login id, so it belongs to no login.
        // RETURNING hands the id back as a Number, which is unwrapped to a long.
        long groupId = ((Number) ADTestDomains.value("INSERT INTO RMPGroupBasedDelegation (GROUP_ID, DOMAIN_ID, IS_ENABLED, OBJECT_GUID, OBJECT_NAME)"
                + " SELECT max(LOGIN_ID) + 1000, ?, true, '0b4f7d2e-6a1c-4f3e-9d2a-000000000006', 'Helpdesk' FROM AaaLogin RETURNING GROUP_ID", id)).longValue();
        // loginId carries the group's id, and objectType says it is a group. The role list grants
        // role 1 in the domain, and the tenant role list is empty.
        String req = new JSONObject().put("loginId", groupId).put("objectType", "group").put("objectName", "Helpdesk").put("domainName", domain)
                .put("rolesOfDelegatedDomains", new JSONArray().put(new JSONObject().put("role", 1).put("domainName", domain)))
                .put("rolesofDelegatedTenants", new JSONArray()).toString();
        String body = ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "modifyTechnician", "req", req).body();
        assertTrue(new JSONObject(body).getBoolean("isSuccess"), body);
    }

    /** The technicians' audit lists the technicians created and deleted, by its actions' names, filtered by technician and by name. */
    @Test
    void theAuditListsTheTechniciansCreatedAndDeleted() throws Exception {
        String domain = ADTestDomains.name(ADTestDomains.add("audit.example.test"));
        // The login id returned identifies the technician in the delete request.
        long userId = LocalLogins.create("auditone", "Right-13");
        // A second technician whose name contains the first's, so the name filter is checked
        // against a near match.
        LocalLogins.create("audittwo", "Right-14");
        String req = selected("auditone", userId).toString();
        // The deletion answers one result per selected technician.
        assertTrue(new JSONArray(ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "deleteTechnician", "req", req).body()).getJSONObject(0).getBoolean("isSuccess"));

        // Looks for technicians changed by admin in categories 1 and 2 whose name matches
        // auditone, with empty start and end times.
        JSONObject filter = new JSONObject().put("MANAGED_BY_SEARCH", "admin").put("CATEGORY_TYPE_IDS", new JSONArray().put(1).put(2)).put("MANAGED_ON_SEARCH", "auditone")
                .put("ACTION_START_TIME", "").put("ACTION_END_TIME", "");
        JSONArray rows = RMPAuditActionServer.getAdminAuditReportsData(filter);
        // Newest first: the deletion is row 0 and the creation row 1.
        assertEquals(2, rows.length(), rows.toString());
        assertEquals("Technician deleted", rows.getJSONObject(0).getString("AUDIT_ACTION_NAME"));
        JSONObject created = rows.getJSONObject(1);
        assertEquals("Technician created", created.getString("AUDIT_ACTION_NAME"));
        assertEquals("Technician", created.getString("CATEGORY_NAME"));
        // The technician is shown with its domain in parentheses.
        assertEquals("auditone (" + ProgramUnderTest.LOCAL_DOMAIN + ")", created.getString("MANAGED_ON"));
        String roles = created.getJSONArray("AUDIT_PARAMS").toString();
        // Created without a role argument, auditone shows the Auditor role for the test's domain
        // in the audit parameters.
        assertTrue(roles.contains(domain) && roles.contains("\"Roles\"") && roles.contains("\"Auditor\""), roles);
        // put changes the same filter, so only the acting technician changes; auditone performed
        // neither action, so nothing is found.
        assertEquals(0, RMPAuditActionServer.getAdminAuditReportsData(filter.put("MANAGED_BY_SEARCH", "auditone")).length());
    }

    /** The request's selection of the local technician. */
    private static JSONObject selected(String name, long userId) {
        // A local user technician, identified by its domain, name and login id.
        JSONObject technician = new JSONObject().put("domainName", ProgramUnderTest.LOCAL_DOMAIN).put("objectName", name).put("objectType", "user").put("objectId", userId);
        return new JSONObject().put("selectedTechnicians", new JSONArray().put(technician));
    }

    private static JSONObject enable(String name, long userId, boolean enabled) throws Exception {
        // The enable flag is added to the selection request; the first result of the answer array
        // is returned.
        String req = selected(name, userId).put("isToBeEnabled", enabled).toString();
        return new JSONArray(ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "enableDisableTechnician", "req", req).body()).getJSONObject(0);
    }

    @Test
    void aDisabledTechnicianIsLoggedOutAndKeptOutUntilEnabledAgain() throws Exception {
        long userId = LocalLogins.create("disuser", "Right-9");
        Session session = ProgramUnderTest.login("disuser", "Right-9");
        assertTrue(enable("disuser", userId, false).getBoolean("isSuccess"));
        // The already open session is ended by the disabling: its next request is answered 401.
        assertEquals(401, session.get("/application/getUserInfo").statusCode());
        // A new session with none of the first one's cookies goes through the login form, and the
        // 401 comes despite the right password.
        Session again = new Session();
        again.get("/LoginAction");
        assertEquals(401, again.post("/j_security_check", "j_username", "disuser", "j_password", "Right-9", "domainName", ProgramUnderTest.LOCAL_DOMAIN).statusCode());

        assertTrue(enable("disuser", userId, true).getBoolean("isSuccess"));
        // Once enabled, the same credentials are accepted again.
        ProgramUnderTest.login("disuser", "Right-9");
    }

    @Test
    void theDefaultAdminCannotBeDisabled() throws Exception {
        // The default admin is selected by login id 1, and the refusal carries its own error
        // message key.
        JSONObject refused = enable("admin", 1, false);
        assertFalse(refused.getBoolean("isSuccess"));
        assertEquals("rmp.admin.technicians.default_admin_account_cannot_be_modified", refused.getString("errMsg"));
    }
}
