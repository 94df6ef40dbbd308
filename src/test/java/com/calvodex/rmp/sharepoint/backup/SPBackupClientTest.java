/*
 * Exercises the SPBackupClient dispatch actions over HTTP for SharePoint backup: schedules are
 * created, listed, filtered, updated, enabled, disabled and deleted; automation policies are
 * saved, toggled and removed; sites are picked from an uploaded CSV; finished operations are
 * monitored; and repository status, restore status and auditing are read. Each test makes its own
 * tenant and sites through SPFixture, so a tenant's schedule list holds only that test's jobs.
 * Requests go through SPFixture.call, which URL-encodes the JSON req, or through callPlain for the
 * methods that read req as it is. Where a state needs a real backup or restore, the test writes it
 * with the program's own helpers, SQL or Elasticsearch.
 */
package com.calvodex.rmp.sharepoint.backup;

import static com.calvodex.rmp.sharepoint.SPFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPFixture;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.StepUtil;
import com.calvodex.rmp.sharepoint.restore.SPRestoreUtil;

import java.util.Date;

import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SPBackupClientTest {

    /**
     * Lists the first page of the tenant's schedules with an empty name filter and IS_DELETED
     * false; callers read SCHEDULES and SCHEDULES_COUNT from the reply.
     */
    private static JSONObject schedules(long account) throws Exception {
        return new JSONObject(call("SPBackupClient", "getSchedules", new JSONObject().put("SP_ACCOUNT_ID", account).put("backupName", "").put("pageNo", 0).put("IS_DELETED", false)));
    }

    /**
     * status is the enableDisableStatus code: the tests send 4 to disable a schedule and 3 to
     * enable it, as the ENABLE_STATUS assertions after each call show.
     */
    private static String enableDisable(long account, JSONObject job, int status) throws Exception {
        return call("SPBackupClient", "enableDisableSchedule", new JSONObject().put("backupId", job.getLong("BACKUP_ID"))
                .put("scheduleId", job.getLong("SCHEDULE_ID")).put("enableDisableStatus", status).put("accountId", account));
    }

    @Test
    void aScheduleIsCreatedListedUpdatedDisabledAndDeleted() throws Exception {
        long account = SPFixture.tenant("bkpcrud");
        long a = SPFixture.site(account, "CrudA", 0, false);
        long b = SPFixture.site(account, "CrudB", 1, false);
        // Weekly on dow 2 at 02:30 with a retention count of 5, on repository 1, encrypted with a
        // secret key that getSecretKey must later return unchanged.
        JSONObject req = new JSONObject().put("scheduleName", "Nightly").put("retentionType", 1).put("retentionCount", 5).put("repositoryId", 1)
                .put("accountId", account).put("siteIds", new JSONArray().put(a).put(b)).put("dwm", "Weekly").put("dow", "2").put("day", "1")
                .put("hrs", "2").put("mins", "30").put("encryptionEnabled", true).put("secretKey", "s3cret");
        JSONObject job = new JSONObject(call("SPBackupClient", "createSchedule", req));
        assertTrue(job.getBoolean("status"), job.toString());
        long backupId = job.getLong("BACKUP_ID");

        // The tenant has this one job, so the first listed schedule is the one just made;
        // SITES_COUNT counts both sites and the frequency comes back in lower case.
        JSONObject listed = schedules(account).getJSONArray("SCHEDULES").getJSONObject(0);
        assertEquals("Nightly", listed.getString("BACKUP_SCHEDULE_NAME"));
        assertEquals(2, listed.getInt("SITES_COUNT"));
        assertTrue(listed.getBoolean("ENABLE_STATUS"));
        assertTrue(listed.getBoolean("IS_ENCRYPTED"));
        assertEquals("weekly", listed.getJSONObject("BACKUP_FREQUENCY").getString("frequency"));
        assertEquals("s3cret", new JSONObject(call("SPBackupClient", "getSecretKey", new JSONObject().put("backupId", backupId))).getString("secretKey"));
        // The test relies on the configured sites coming back in the order they were given, so the
        // second entry is site b, created with type 1, and it is labelled OneDrive.
        JSONArray configured = new JSONArray(call("SPBackupClient", "getConfiguredSites", new JSONObject().put("backupId", backupId)));
        assertEquals("OneDrive", configured.getJSONObject(1).getString("SITE_TYPE"));

        // put returns the same object, so update and req are one object, changed in place to one
        // site, daily frequency and the job's BACKUP_ID and SCHEDULE_ID, which name the schedule
        // to change.
        JSONObject update = req.put("scheduleName", "Nightly2").put("siteIds", new JSONArray().put(a)).put("dwm", "Daily").put("BACKUP_ID", backupId).put("SCHEDULE_ID", job.getLong("SCHEDULE_ID"));
        assertTrue(new JSONObject(call("SPBackupClient", "updateSchedule", update)).getBoolean("status"));
        // Disabling after the update lets one listing check the new name, site count, frequency
        // and disabled status together.
        assertTrue(new JSONObject(enableDisable(account, job, 4)).getBoolean("status"));
        listed = schedules(account).getJSONArray("SCHEDULES").getJSONObject(0);
        assertEquals("Nightly2", listed.getString("BACKUP_SCHEDULE_NAME"));
        assertEquals(1, listed.getInt("SITES_COUNT"));
        assertEquals("daily", listed.getJSONObject("BACKUP_FREQUENCY").getString("frequency"));
        assertFalse(listed.getBoolean("ENABLE_STATUS"));

        // This reply uses STATUS in capitals, unlike the status field of the other schedule calls;
        // afterwards the tenant counts no schedules.
        JSONObject deleted = new JSONObject(call("SPBackupClient", "deleteSchedule", new JSONObject().put("backupId", backupId).put("scheduleId", job.getLong("SCHEDULE_ID"))));
        assertTrue(deleted.getBoolean("STATUS"));
        assertEquals(0, schedules(account).getInt("SCHEDULES_COUNT"));
    }

    @Test
    void schedulesAreFoundByNameAndForAutomationOnlyThoseWithoutAPolicy() throws Exception {
        long account = SPFixture.tenant("bkpfilter");
        long site = SPFixture.site(account, "FilterSite", 0, false);
        // Both jobs back up the same site, so only their names and policies tell them apart in the
        // filters below.
        long alpha = SPFixture.backupJob(account, "Alpha nightly", site).getLong("BACKUP_ID");
        long beta = SPFixture.backupJob(account, "Beta weekly", site).getLong("BACKUP_ID");
        // The filter beta finds the job named Beta weekly, so the name match here ignores case,
        // and it leaves out Alpha nightly.
        JSONObject byName = new JSONObject(call("SPBackupClient", "getSchedules", new JSONObject().put("SP_ACCOUNT_ID", account).put("backupName", "beta").put("pageNo", 0)));
        assertEquals(1, byName.getInt("SCHEDULES_COUNT"));
        assertEquals(beta, byName.getJSONArray("SCHEDULES").getJSONObject(0).getLong("BACKUP_ID"));

        // Sent with callPlain because saveAutomationSettings reads req without URL-decoding it; a
        // policy with no criteria still ties itself to alpha through associatedBackupId.
        SPFixture.callPlain("SPBackupClient", "saveAutomationSettings", new JSONObject().put("policyName", "AlphaPolicy").put("description", "").put("associatedBackupId", alpha)
                .put("moduleId", 2).put("accountId", account).put("isRunPolicy", false).put("criterias", new JSONArray()));
        // forAutomation true leaves out each job that already has a policy, so alpha drops out and
        // beta alone is listed.
        JSONObject forAutomation = new JSONObject(call("SPBackupClient", "getSchedules", new JSONObject().put("SP_ACCOUNT_ID", account).put("backupName", "").put("pageNo", 0).put("forAutomation", true)));
        assertEquals(1, forAutomation.getInt("SCHEDULES_COUNT"));
        assertEquals(beta, forAutomation.getJSONArray("SCHEDULES").getJSONObject(0).getLong("BACKUP_ID"));
    }

    @Test
    void deletingWithTheBackupDataRemovesTheJobAndKeepingTheDataDropsItsPolicy() throws Exception {
        long account = SPFixture.tenant("bkpdelete");
        long site = SPFixture.site(account, "DeleteSite", 0, false);
        // Two jobs of one site: the kept one gets a policy, and the removed one gets restored data
        // to be cleaned up.
        JSONObject kept = SPFixture.backupJob(account, "KeptData", site);
        JSONObject removed = SPFixture.backupJob(account, "RemovedData", site);
        SPFixture.callPlain("SPBackupClient", "saveAutomationSettings", new JSONObject().put("policyName", "KeptPolicy").put("description", "").put("associatedBackupId", kept.getLong("BACKUP_ID"))
                .put("moduleId", 2).put("accountId", account).put("isRunPolicy", false).put("criterias", new JSONArray()));

        // A restore of the job leaves its items in the index sp_restored_data_<restore id>_<backup id>.
        String restoredIndex = "sp_restored_data_0_" + removed.getLong("BACKUP_ID");
        // The document is written with an immediate refresh so the index exists before the delete
        // is sent; its name ends in the removed job's backup id, with restore id 0.
        RestHighLevelClient client = ESUtil.getRestHighLevelClient();
        client.index(new IndexRequest(restoredIndex, "_doc").source("{\"ITEM_TYPE\":0}", XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

        // deleteBackupFiles true asks the delete to take the job's data with it, including its
        // restored-data index.
        call("SPBackupClient", "deleteSchedule", new JSONObject().put("backupId", removed.getLong("BACKUP_ID")).put("scheduleId", removed.getLong("SCHEDULE_ID")).put("deleteBackupFiles", true));
        boolean restoredDataLeft = true;
        // The index may disappear only after the reply, so the loop checks up to 50 times with 100
        // ms sleeps, about five seconds, and stops as soon as the index is gone.
        for (int i = 0; i < 50 && restoredDataLeft; i++) {
            Thread.sleep(100);
            restoredDataLeft = client.indices().exists(new GetIndexRequest().indices(restoredIndex), RequestOptions.DEFAULT);
        }
        assertFalse(restoredDataLeft);
        // Without deleteBackupFiles the job is still listed afterwards, but its policy is dropped:
        // the listing has no AUTOMATION_SETTINGS and no KeptPolicy row remains in
        // RMPBackupAutomationPolicy.
        call("SPBackupClient", "deleteSchedule", new JSONObject().put("backupId", kept.getLong("BACKUP_ID")).put("scheduleId", kept.getLong("SCHEDULE_ID")));
        JSONArray all = new JSONObject(call("SPBackupClient", "getSchedules", new JSONObject().put("SP_ACCOUNT_ID", account).put("backupName", "").put("pageNo", 0))).getJSONArray("SCHEDULES");
        assertEquals(1, all.length());
        assertEquals("KeptData", all.getJSONObject(0).getString("BACKUP_SCHEDULE_NAME"));
        assertFalse(all.getJSONObject(0).has("AUTOMATION_SETTINGS"));
        assertEquals(0L, SPFixture.value("SELECT COUNT(*) FROM RMPBackupAutomationPolicy WHERE POLICY_NAME = 'KeptPolicy'"));
    }

    @Test
    void backupNowQueuesTheJob() throws Exception {
        long account = SPFixture.tenant("bkpnow");
        JSONObject job = SPFixture.backupJob(account, "NowJob", SPFixture.site(account, "NowSite", 0, false));
        // backupNow takes the job's backup and schedule ids and the tenant's account id.
        JSONObject req = new JSONObject().put("backupId", job.getLong("BACKUP_ID")).put("scheduleId", job.getLong("SCHEDULE_ID")).put("accountId", account);
        assertTrue(new JSONObject(call("SPBackupClient", "backupNow", req)).getBoolean("status"));
        // The worker stops where it reaches the Windows storage library; the job stays queued with its operation.
        assertEquals(1, new JSONObject(call("SPBackupClient", "getActiveBackupsCount", new JSONObject().put("SP_ACCOUNT_ID", account))).getInt("count"));
        // Started by hand, the operation records the logged-in user as initiator rather than
        // Scheduler, and the listing counts no successful run yet.
        assertEquals("admin", SPFixture.value("SELECT INITIATOR FROM RMPSPBackupOperations WHERE BACKUP_JOB_ID = " + job.getLong("BACKUP_ID")));
        JSONObject listed = schedules(account).getJSONArray("SCHEDULES").getJSONObject(0);
        assertEquals(0, listed.getInt("SUCCESS_COUNT"));
    }

    @Test
    void enablingAScheduleWhoseSitesExceedTheFreeEditionIsRefusedAndItCannotBeRunThen() throws Exception {
        long account = SPFixture.tenant("bkplicence");
        JSONObject job = SPFixture.backupJob(account, "BigJob", SPFixture.site(account, "Big1", 0, false),
                SPFixture.site(account, "Big2", 0, false), SPFixture.site(account, "Big3", 0, false));
        // The schedule is disabled first, so enabling it again must pass the licence check.
        enableDisable(account, job, 4);
        // No licence: the sites of a disabled schedule are unlicensed, and the free edition has room for one.
        JSONObject refused = new JSONObject(enableDisable(account, job, 3));
        // Three sites exceed the one site the free edition allows, so enabling is refused with a
        // licence message and the schedule stays disabled; backupNow on it then fails with the
        // trigger-failed message key.
        assertFalse(refused.getBoolean("status"));
        assertTrue(refused.getString("STATUS_MSG").startsWith("Not enough licences for"), refused.toString());
        assertFalse(schedules(account).getJSONArray("SCHEDULES").getJSONObject(0).getBoolean("ENABLE_STATUS"));
        JSONObject backupNow = new JSONObject(call("SPBackupClient", "backupNow", new JSONObject().put("backupId", job.getLong("BACKUP_ID"))
                .put("scheduleId", job.getLong("SCHEDULE_ID")).put("accountId", account)));
        assertEquals("rmp.exchange.backupsettings.backup_trigger_failed", backupNow.getString("errorMsg"));
    }

    @Test
    void aFinishedOperationIsListedWithItsSummaryStepsBackedUpSitesAndWarnings() throws Exception {
        long account = SPFixture.tenant("bkpmonitor");
        long siteId = SPFixture.site(account, "Monitored", 0, false);
        long backupId = SPFixture.backupJob(account, "MonitorJob", siteId).getLong("BACKUP_ID");
        // An operation and its steps as the backup worker writes them, through the program's own helpers.
        long operationId = SPBackupUtil.populateBackupOperation(backupId, "admin", new Date());
        // StepUtil is initialized once per scope: first for the operation alone, where the
        // job-start step goes, then again with the site id, so the failed step belongs to that
        // site; getCurrentStepId gives that failed step for the sub-step row and the warnings
        // lookup.
        StepUtil steps = new StepUtil();
        steps.initialize(SPConstants.SPOperationType.BACKUP, operationId);
        steps.addSuccessStep(StepTitle.BACKUP_JOB_STARTED);
        steps.initialize(SPConstants.SPOperationType.BACKUP, operationId, siteId);
        steps.addFailedStep(StepTitle.BACKING_UP_SITE, StepMessage.SITE_NOT_LICENSED.getJSONArray(), "Monitored");
        long failedStep = steps.getCurrentStepId();
        // A sub-step with error text locked for list list-1 is written under the failed step;
        // getWarnings later returns LIST_GUID as its TITLE and ERROR_MSG as the first DESCRIPTION
        // entry.
        SPFixture.sql("INSERT INTO RMPSPOperationSubSteps (ERROR_MSG, LIST_GUID, OPERATION_TYPE, SITE_ID, STEP_ID) VALUES ('locked', 'list-1', '0', " + siteId + ", " + failedStep + ")");
        // Closes the operation as failed with 12 items and 2048 bytes, which the listing shows as
        // 12 items(2.00 KB): 2048 / 1024 = 2, written with two decimals.
        SPBackupUtil.finishPopulatingBackupOperation(operationId, SPConstants.BackupJobStatus.FAILED.getId(), "failed", 12L, 2048L, true);

        JSONObject operations = new JSONObject(call("SPBackupClient", "getBackupOperations", new JSONObject().put("backupId", backupId).put("pageNo", 0)
                .put("sortColumn", "BACKUP_OPERATION_ID").put("isAscending", false)));
        assertEquals(1, operations.getInt("OPERATIONS_COUNT"));
        assertEquals("12 items(2.00 KB)", operations.getJSONArray("BACKUP_OPERATIONS").getJSONObject(0).getString("BACKUP_DETAILS"));

        // isRunning false asks for the finished operation; its steps are the job-start step and
        // the failed site step, two in all.
        JSONObject summary = new JSONObject(call("SPBackupClient", "getBackupSteps", new JSONObject().put("backupId", backupId).put("isRunning", false)));
        assertEquals("MonitorJob", summary.getJSONObject("summary").getString("SCHEDULE_NAME"));
        assertEquals(2, summary.getJSONObject("steps").getInt("count"));

        // With showing 3 the filter keeps one of the two steps; stepsLimit and pageNo bound the
        // page.
        JSONObject failedOnly = new JSONObject(call("SPBackupClient", "getBackupStepsWithFilter", new JSONObject().put("backupId", backupId).put("pageNo", 0)
                .put("searchQuery", "").put("stepsLimit", 10).put("showing", 3)));
        assertEquals(1, failedOnly.getInt("STEPS_COUNT"));

        // The backed-up sites of type 0, SharePoint, include the monitored site by its title.
        JSONObject backedUp = new JSONObject(call("SPBackupClient", "getBackedUpSites", new JSONObject().put("backupJobId", backupId).put("type", 0).put("pageNo", 0).put("tableLimit", 10)));
        assertTrue(backedUp.toString().contains("Monitored"), backedUp.toString());

        JSONArray warnings = new JSONObject(call("SPBackupClient", "getWarnings", new JSONObject().put("STEP_ID", failedStep))).getJSONArray("Warnings");
        assertEquals("list-1", warnings.getJSONObject(0).getString("TITLE"));
        assertEquals("locked", warnings.getJSONObject(0).getJSONArray("DESCRIPTION").getString(0));
    }

    @Test
    void automationPoliciesAreSavedListedToggledAndDeleted() throws Exception {
        long account = SPFixture.tenant("bkpauto");
        long backupId = SPFixture.backupJob(account, "AutoJob", SPFixture.site(account, "AutoSite", 0, false)).getLong("BACKUP_ID");
        // The test relies on the field order: the first field is Site title and the third is the
        // site type field.
        JSONArray fields = new JSONObject(call("SPBackupClient", "getFields", new JSONObject().put("moduleId", 2))).getJSONArray("FIELD_SETTINGS");
        assertEquals("Site title", fields.getJSONObject(0).getString("FIELD_NAME"));
        long siteTypeField = fields.getJSONObject(2).getLong("FIELD_ID");
        JSONObject options = new JSONObject(call("SPBackupClient", "getFieldOptions", new JSONObject().put("moduleId", 2).put("fieldId", siteTypeField)));
        // OPTIONS is a string holding JSON array text, so it is compared with the text of an
        // expected array.
        assertEquals(new JSONArray().put("SharePoint").put("OneDrive").toString(), options.getString("OPTIONS"));
        // The tenant starts with a default delete policy, which is why the counts below include
        // one more policy than the test saves.
        JSONObject defaults = new JSONObject(call("SPBackupClient", "getDefaultAutomationSettings", new JSONObject().put("spAccountId", account)));
        assertEquals("Default delete policy", defaults.getJSONArray("DEFAULT_AUTOMATION_SETTINGS").getJSONObject(0).getString("POLICY_NAME"));

        // One criterion on the title field with value Auto, with both matching codes 0.
        JSONObject policy = new JSONObject().put("policyName", "TitlePolicy").put("description", "d").put("associatedBackupId", backupId).put("moduleId", 2)
                .put("accountId", account).put("isRunPolicy", false).put("criterias", new JSONArray().put(new JSONObject()
                        .put("fieldId", fields.getJSONObject(0).getLong("FIELD_ID")).put("fieldMatchingCriteria", 0).put("conditionMatchingCriteria", 0).put("value", "Auto")));
        // The first save returns STATUS_CODE 0 and saving the same policy again returns 1, so the
        // policy is stored only once: the count below is 2, the default policy plus TitlePolicy.
        assertEquals(0, new JSONObject(SPFixture.callPlain("SPBackupClient", "saveAutomationSettings", policy)).getInt("STATUS_CODE"));
        assertEquals(1, new JSONObject(SPFixture.callPlain("SPBackupClient", "saveAutomationSettings", policy)).getInt("STATUS_CODE"));

        JSONObject settings = new JSONObject(call("SPBackupClient", "getAutomationSettings", new JSONObject().put("moduleId", 2).put("accountId", account)));
        assertEquals(2, settings.getInt("POLICY_COUNT"));
        // The saved policy is listed second, after the default one.
        JSONObject saved = settings.getJSONArray("SETTINGS").getJSONObject(1);
        assertEquals("TitlePolicy", saved.getString("POLICY_NAME"));
        assertEquals("Auto", saved.getJSONArray("CRITERIAS").getJSONObject(0).getString("FIELD_VALUE"));
        long policyId = saved.getLong("POLICY_ID");

        JSONObject toggle = new JSONObject().put("POLICY_ID", policyId).put("moduleId", 2).put("accountId", account);
        // The policy was saved enabled, so one toggle reports it disabled.
        assertEquals("disabled", new JSONObject(call("SPBackupClient", "enableDisablePolicy", toggle)).getString("STATUS"));
        // The same policy object, now carrying its policyId and isRunPolicy true, is sent as an
        // update through callPlain.
        assertTrue(new JSONObject(SPFixture.callPlain("SPBackupClient", "updateAutomationPolicySettings", policy.put("policyId", policyId).put("isRunPolicy", true))).getBoolean("STATUS"));
        // After the delete only the default policy is left, so the count is 1.
        assertEquals("success", new JSONObject(call("SPBackupClient", "deleteAutomationPolicySettings", toggle.put("policyId", policyId))).getString("STATUS"));
        assertEquals(1, new JSONObject(call("SPBackupClient", "getAutomationSettings", new JSONObject().put("moduleId", 2).put("accountId", account))).getInt("POLICY_COUNT"));
    }

    @Test
    void sitesAreSelectedByTheSiteUrlColumnOfAnUploadedCsvLikeTheSample() throws Exception {
        // The sample file downloaded for the sharepoint module starts with the SiteURL header the
        // upload expects.
        String sample = ProgramUnderTest.admin().get("/SPBackupClient.do?methodToCall=downloadSampleFile&module=sharepoint").body();
        assertTrue(sample.startsWith("SiteURL"), sample);

        long account = SPFixture.tenant("bkpcsv");
        long listed = SPFixture.site(account, "CsvListed", 0, false);
        SPFixture.site(account, "CsvOther", 0, false);
        // A row is selected only when its SiteURL equals the URL SPFixture.site stored: CsvListed
        // matches, the Nowhere URL matches no site and CsvOther is not in the file, so one site
        // comes back, unlicensed since the job has none.
        String csv = "Name,SiteURL\nlisted,https://x.sharepoint.com/sites/CsvListed\nunknown,https://x.sharepoint.com/sites/Nowhere\n";
        JSONArray selected = new JSONArray(SPFixture.upload("/SPBackupClient.do?methodToCall=selectSitesWithCSV&ACCOUNT_ID=" + account, "UPLOADED_FILE", "sites.csv", csv));
        assertEquals(1, selected.length());
        assertEquals(listed, selected.getJSONObject(0).getLong("site_id"));
        assertFalse(selected.getJSONObject(0).getBoolean("is_licensed"));

        // A file without a SiteURL column is rejected with the invalid-CSV message key instead of
        // a list.
        JSONObject invalid = new JSONObject(SPFixture.upload("/SPBackupClient.do?methodToCall=selectSitesWithCSV&ACCOUNT_ID=" + account, "UPLOADED_FILE", "sites.csv", "Name\nx\n"));
        assertEquals("rmp.common.invalid_csv_file", invalid.getString("error"));
    }

    @Test
    void theRepositoryStatusRestoreStatusAndAuditOfAJob() throws Exception {
        long account = SPFixture.tenant("bkprepo");
        long backupId = SPFixture.backupJob(account, "RepoJob", SPFixture.site(account, "RepoSite", 0, false)).getLong("BACKUP_ID");
        // The repository status of a job names the node the repository is on and reports status
        // true.
        JSONObject status = new JSONObject(call("SPBackupClient", "getRepositoryStatus", new JSONObject().put("BACKUP_JOB_ID", backupId)));
        assertEquals("RMP-NODE1", status.getString("nodeName"));
        assertTrue(status.getBoolean("status"), status.toString());

        JSONObject job = new JSONObject().put("backupId", backupId).put("scheduleName", "RepoJob");
        // With no restore of the job yet the status is false; a restore operation made from one of
        // the job's backup operations and set RUNNING makes it true.
        assertFalse(new JSONObject(call("SPBackupClient", "getRestoreOperationStatus", job)).getBoolean("status"));
        long operationId = SPBackupUtil.populateBackupOperation(backupId, "admin", new Date());
        long restoreId = SPRestoreUtil.populateRestoreOperation(new JSONObject().put("JOB_NAME", "RepoRestore").put("SP_ACCOUNT_ID", account).put("BACKUP_OPERATION_ID", operationId),
                "admin", new Date(), SPConstants.SPOperationType.RESTORE).getLong("restoreId");
        SPRestoreUtil.updateRestoreStatus(restoreId, SPConstants.OperationStatus.RUNNING, 0, 0, 0, 0);
        assertTrue(new JSONObject(call("SPBackupClient", "getRestoreOperationStatus", job)).getBoolean("status"));
        // the status of the job a restore came from
        assertEquals("RMP-NODE1", new JSONObject(call("SPBackupClient", "getRepositoryStatus", new JSONObject().put("RESTORE_IDENTIFIER", restoreId))).getString("nodeName"));

        // The call answers with an empty object, while the audit row it writes carries the
        // schedule name with the tenant name in parentheses, status Failed and the error message
        // in its parameters.
        assertEquals("{}", call("SPBackupClient", "addAuditOperation", new JSONObject().put("backupId", backupId).put("status", false).put("errorMsg", "denied")));
        assertEquals("Failed", SPFixture.value("SELECT STATUS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = 'RepoJob (bkprepo)' AND ACTIVITY_TYPE_ID = 69 AND AUDIT_PARAMS LIKE '%denied%'"));
    }
}
