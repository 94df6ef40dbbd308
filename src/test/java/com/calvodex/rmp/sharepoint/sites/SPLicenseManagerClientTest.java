/*
 * Checks licence accounting. With no licence, the subscription is the free edition's sites, and
 * only sites in a backup job count as licensed. Unmanaging a site releases it and also takes it
 * out of its backup job. The licensedSites helper asks getSitesLM for one tenant's sites, sorted
 * by title with no filters and with a count.
 */
package com.calvodex.rmp.sharepoint.sites;

import static com.calvodex.rmp.sharepoint.SPFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.sharepoint.SPFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SPLicenseManagerClientTest {

    private static JSONObject licensedSites(long account) throws Exception {
        // siteType -1 and empty title and URL filters leave every licensed site of the tenant in
        // the answer.
        return new JSONObject(call("SPLicenseManagerClient", "getSitesLM", new JSONObject().put("SP_ACCOUNT_ID", account).put("sortColumn", "TITLE")
                .put("isAscending", true).put("pageNo", 0).put("title", "").put("siteURL", "").put("siteType", -1).put("isCountNeeded", true)));
    }

    /** No licence: the free edition's two SharePoint and ten OneDrive sites. */
    @Test
    void withoutALicenceTheSubscriptionIsTheFreeEditionsSites() throws Exception {
        JSONObject details = new JSONObject(call("SPLicenseManagerClient", "getAllTenantsLicenseDetails", new JSONObject()));
        assertEquals(12, details.getInt("SUBSCRIPTION_COUNT"));
        // Other tests may already hold licences, so the remaining count is derived from this
        // answer's own total rather than fixed.
        assertEquals(12 - details.getInt("TOTAL_LICENSED_SITES"), details.getInt("REMAINING_LICENSE_COUNT"));
    }

    @Test
    void getSitesLMListsTheSitesInBackupsAndUnmanageSiteTakesOneOut() throws Exception {
        long account = SPFixture.tenant("licsites");
        long kept = SPFixture.site(account, "InBackup", 0, false);
        // Type 1 is the type that SiteManagerClientTest sees listed as OneDrive.
        long dropped = SPFixture.site(account, "Dropped", 1, false);
        SPFixture.site(account, "NotInBackup", 0, false);
        long backupId = SPFixture.backupJob(account, "LicenceJob", kept, dropped).getLong("BACKUP_ID");

        JSONObject licensed = licensedSites(account);
        // NotInBackup is in no backup job, so only the two sites of LicenceJob count.
        assertEquals(2, licensed.getInt("count"));
        // The ascending title sort puts Dropped before InBackup.
        assertEquals("Dropped", licensed.getJSONArray("sites").getJSONObject(0).getString("TITLE"));

        JSONObject answer = new JSONObject(call("SPLicenseManagerClient", "unmanageSite", new JSONObject().put("SP_ACCOUNT_ID", account)
                .put("SELECT_ALL", new JSONObject().put("isSelectedAll", false).put("selectedSites", new JSONArray().put(dropped)))));
        assertEquals(true, answer.getBoolean("SUCCESS"));
        assertEquals(1, licensedSites(account).getInt("count"));
        JSONArray configured = new JSONArray(call("SPBackupClient", "getConfiguredSites", new JSONObject().put("backupId", backupId)));
        assertEquals(1, configured.length());
        // Unmanaging removed Dropped from the backup job, leaving only the kept site configured.
        assertEquals(kept, configured.getJSONObject(0).getLong("SITE_ID"));
    }
}
