package com.calvodex.rmp.dashboard.dataproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.authentication.LocalLogins;
import com.calvodex.rmp.office365.O365TestData;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The dashboard: the components of a tab of the user's layout, each drawn by its data provider. */
class DashboardLayoutTest {

    /**
     * A new technician gets a copy of the default layout; the recent actions of its Active Directory tab are the
     * domain's entries of the audit report. The report reads its date range in the user's time zone and date formats:
     * a new technician's are the program's defaults, the server's zone.
     */
    @Test
    void theRecentActionsOfADomainComeFromTheAuditReport() throws Exception {
        String domain = ADTestDomains.name(ADTestDomains.add("dashboard.example.test"));
        // Setting the default domain is itself the audited action. This post both makes the domain
        // default and writes the entry checked below.
        ADTestDomains.post("/DomainSettingsAction/DefaultDomain", new JSONObject().put("domain", domain));
        LocalLogins.create("dashuser", "Dash-pass1");
        Session session = ProgramUnderTest.login("dashuser", "Dash-pass1");
        JSONObject userInfo = new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo");
        // The tab id is read from the user's info, not fixed, because each technician's layout is
        // a copy with its own ids.
        int tabId = userInfo.getJSONObject("DASHBOARD_TABS").getInt("rmp.dashboard.active_directory");

        JSONArray components = new JSONArray(session.get("/LayoutAPI/getComponentsData?tabId=" + tabId + "&domainName=" + domain)
                .body());
        // Nine components, and recent actions is the ninth (index 8). Their order is part of the
        // check.
        assertEquals(9, components.length());
        JSONObject recentActions = components.getJSONObject(8);
        assertEquals("rmp.dashboard.recent_actions", recentActions.getString("CONTAINER_NAME"));
        JSONObject action = recentActions.getJSONObject("DATA_MODEL").getJSONObject("DATA").getJSONArray("alertsList").getJSONObject(0);
        assertEquals("Set default domain", action.getString("operationName"));
        assertEquals(domain, action.getString("domain"));
        assertEquals("rmp.dashboard.Success", action.getString("operationStatus"));
        // The technician is the admin who set the domain, not the logged-in dashuser. It is shown
        // as "name (domain)".
        assertEquals("admin (" + ProgramUnderTest.LOCAL_DOMAIN + ")", action.getString("technician"));
    }

    /** The Exchange tab's operations of an account are its own, not those of an account whose name holds its name. */
    @Test
    void theExchangeOperationsOfAnAccountAreOnlyItsOwn() throws Exception {
        long own = O365TestData.addAccount("ops.example");
        long other = O365TestData.addAccount("devops.example");
        // Each account gets one schedule and one finished operation. A match by substring would
        // give "ops.example" two rows, because "devops.example" contains it.
        for (long account : new long[] {own, other}) {
            long backupId = O365TestData.schedule(account, "ops " + account).getLong("BACKUP_ID");
            O365TestData.update("INSERT INTO RMPO365BackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME, BACKUP_DURATION, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT, INITIATOR)"
                    + " VALUES (?, 1, now(), 60, 1, 0, 0, 'admin')", backupId);
        }
        Session session = ProgramUnderTest.admin();
        int tabId = new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo").getJSONObject("DASHBOARD_TABS")
                .getInt("rmp.dashboard.exchange");
        JSONArray components = new JSONArray(session.get("/LayoutAPI/getComponentsData?tabId=" + tabId + "&domainName=ops.example").body());
        JSONObject summary = null;
        // Found by container name, since its position isn't checked here. With no match, summary
        // stays null and the test fails with a NullPointerException below.
        for (int i = 0; i < components.length(); i++) {
            if (components.getJSONObject(i).getString("CONTAINER_NAME").equals("rmp.dashboard.operation_summary")) {
                summary = components.getJSONObject(i);
            }
        }
        JSONArray rows = summary.getJSONObject("DATA_MODEL").getJSONObject("DATA").getJSONObject("row").getJSONObject("tbody").getJSONArray("tr");
        // One row: only the account's own operation.
        assertEquals(1, rows.length(), summary.toString());
    }
}
