/*
 * Drives the SiteManagerClient endpoints against fixture tenants. The tests cover site listing
 * with licence flags, refresh without the Windows host, the lazy tree view and its search,
 * criteria filtering with licence counts, and the free-edition limit on site selection.
 * listRequest builds the shared getSites request: one tenant, title order ascending, first page,
 * no title, URL or type filter, count requested. Callers may add keys to the object it returns
 * before sending it.
 */
package com.calvodex.rmp.sharepoint.sites;

import static com.calvodex.rmp.sharepoint.SPFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.sharepoint.SPFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SiteManagerClientTest {

    private static JSONObject listRequest(long account) {
        return new JSONObject().put("SP_ACCOUNT_ID", account).put("sortColumn", "TITLE").put("isAscending", true)
                .put("pageNo", 0).put("title", "").put("siteURL", "").put("siteType", -1).put("isCountNeeded", true);
    }

    @Test
    void getSitesListsTheLiveSitesOfTheTenantWithTheirCountAndTheDeletedOnesOnRequest() throws Exception {
        long account = SPFixture.tenant("sitelist");
        long alpha = SPFixture.site(account, "Alpha", 0, false);
        // Type 1 comes back as a OneDrive site in the listing below.
        SPFixture.site(account, "Beta", 1, false);
        // The last argument marks the site deleted, which keeps it out of the live listing.
        SPFixture.site(account, "Gone", 0, true);
        SPFixture.backupJob(account, "SiteListJob", alpha);

        JSONObject live = new JSONObject(call("SiteManagerClient", "getSites", listRequest(account)));
        JSONArray sites = live.getJSONArray("sites");
        // Gone is deleted, so only Alpha and Beta are counted.
        assertEquals(2, live.getInt("count"));
        assertEquals("Alpha", sites.getJSONObject(0).getString("TITLE"));
        // Alpha is in SiteListJob, so it is licensed, while Beta is in no job.
        assertTrue(sites.getJSONObject(0).getBoolean("IS_LICENSED"));
        assertEquals("OneDrive", sites.getJSONObject(1).getString("SITE_TYPE"));
        assertFalse(sites.getJSONObject(1).getBoolean("IS_LICENSED"));

        // With ALL_SITES and DEL_SITES added, only the deleted site is returned.
        JSONObject deleted = new JSONObject(call("SiteManagerClient", "getSites", listRequest(account).put("ALL_SITES", true).put("DEL_SITES", true)));
        assertEquals(1, deleted.getInt("count"));
        assertEquals("Gone", deleted.getJSONArray("sites").getJSONObject(0).getString("TITLE"));
    }

    @Test
    void aRefreshWithoutTheWindowsHostEndsWithoutEnumeratingAndLeavesTheStoredSites() throws Exception {
        long account = SPFixture.tenant("siterefresh");
        SPFixture.site(account, "Kept", 0, false);
        // The enumerator's environment check reads the Windows registry through RMPNativeManager, which this
        // host lacks: the enumerator thread ends there, so no connection status is reported.
        JSONObject refresh = new JSONObject(call("SiteManagerClient", "refreshSites", new JSONObject().put("SP_ACCOUNT_ID", account)));
        // The refresh request is still accepted even though enumeration cannot run here.
        assertTrue(refresh.getBoolean("status"));
        assertFalse(refresh.has("connectionStatus"));

        JSONObject progress = new JSONObject(call("SiteManagerClient", "isSiteEnumerationInProgress", new JSONObject().put("SP_ACCOUNT_ID", account)));
        assertFalse(progress.getBoolean("status"));
        // The stored site is untouched, since no enumeration replaced it.
        assertEquals(1, progress.getInt("count"));
    }

    @Test
    void theTreeViewRootHoldsTheOneDriveNodeAndTheRootSitesWhoseSubsitesComeOnRequestOrBySearch() throws Exception {
        long account = SPFixture.tenant("sitetree");
        long root = SPFixture.site(account, "TreeRoot", 0, false);
        SPFixture.site(account, "TreeDrive", 1, false);
        SPFixture.subsite(account, "TreeChild", root);
        // The guid "-1" asks for the root level of the tree.
        JSONArray tree = new JSONArray(call("SiteManagerClient", "getSitesForTreeView", new JSONObject().put("SP_ACCOUNT_ID", account).put("guid", "-1")));
        // The root holds a OneDrive node and the root site. TreeDrive and TreeChild are not listed
        // at this level.
        assertEquals(2, tree.length());
        assertEquals("ONE_DRIVE_ROOT_ID", tree.getJSONObject(0).getString("id"));
        JSONObject rootNode = tree.getJSONObject(1);
        assertEquals("TreeRoot", rootNode.getString("TITLE"));

        // A subsite level is requested with the parent's guid and its site collection id, both
        // taken from the root node.
        JSONArray children = new JSONArray(call("SiteManagerClient", "getSitesForTreeView", new JSONObject().put("SP_ACCOUNT_ID", account)
                .put("guid", rootNode.getString("guid")).put("site_coll_id", rootNode.getLong("site_coll_id"))));
        assertEquals(1, children.length());
        assertEquals("TreeChild", children.getJSONObject(0).getString("TITLE"));

        JSONArray found = new JSONArray(call("SiteManagerClient", "getSitesForTreeView", new JSONObject().put("SP_ACCOUNT_ID", account).put("guid", "-1")
                .put("isSearch", true).put("searchByTitleURL", "Title").put("query", "Child")));
        // A search returns the matching subsite under its root site.
        assertEquals("TreeRoot", found.getJSONObject(0).getString("TITLE"));
        // The check looks through the whole nested answer, because the match sits below the root
        // site rather than at the top.
        assertTrue(found.toString().contains("TreeChild"), found.toString());
    }

    @Test
    void getFilteredSitesMatchesTheCriteriaAndCountsOnlyTheSitesStillToLicense() throws Exception {
        long account = SPFixture.tenant("sitefilter");
        long licensed = SPFixture.site(account, "FilterOne", 0, false);
        SPFixture.site(account, "FilterTwo", 0, false);
        SPFixture.site(account, "FilterDrive", 1, false);
        SPFixture.site(account, "Other", 0, false);
        SPFixture.backupJob(account, "FilterJob", licensed);
        // The condition filters on the site title with the value "Filter".
        JSONObject condition = new JSONObject().put("CONDITION_MATCHING_CRITERIA", 0).put("FIELD", "Site title").put("FIELD_MATCHING_CRITERIA", 0).put("FIELD_VALUE", "Filter");
        JSONObject filtered = new JSONObject(SPFixture.callPlain("SiteManagerClient", "getFilteredSites",
                new JSONObject().put("SP_ACCOUNT_ID", account).put("CRITERIAS", new JSONArray().put(condition))));
        // Three titles match: FilterOne, FilterTwo and FilterDrive, while Other does not.
        assertEquals(3, filtered.getJSONArray("FILTERED_SITES_ID").length());
        // FilterOne is already licensed through FilterJob, so of the two matching SharePoint sites
        // only FilterTwo still needs a licence.
        assertEquals(1, filtered.getInt("SP_LICENSE_COUNT"));
        // FilterDrive is the one matching OneDrive site, and it holds no licence yet.
        assertEquals(1, filtered.getInt("OD_LICENSE_COUNT"));
    }

    @Test
    void withoutALicenceTheSiteSelectionIsHeldToTheFreeEdition() throws Exception {
        // No licence: the free edition's two SharePoint and ten OneDrive sites, whatever other sites hold licences.
        JSONObject refused = new JSONObject(call("SiteManagerClient", "validateSiteSelection", new JSONObject().put("SP_LICENSE_COUNT", 5).put("OD_LICENSE_COUNT", 0)));
        // 5 SharePoint sites exceed the free edition's 2.
        assertFalse(refused.getBoolean("SUCCESS"));
        assertTrue(refused.getString("ERROR_MSG").startsWith("Not enough licences for "), refused.toString());

        JSONObject both = new JSONObject(call("SiteManagerClient", "validateSiteSelection", new JSONObject().put("SP_LICENSE_COUNT", 5).put("OD_LICENSE_COUNT", 11)));
        assertFalse(both.getBoolean("SUCCESS"));
        // With 5 over 2 and 11 over 10, both limits are exceeded, and the message names both kinds
        // of site.
        assertTrue(both.getString("ERROR_MSG").contains("SharePoint sites and"), both.toString());
    }
}
