/*
 * Drives the SharePoint restore client endpoints against fixture tenants. Each test first builds a
 * tenant with one site backed up by a completed backup operation through backedUp. It then either
 * starts a restore or download through the client, or records a restore directly with
 * SPRestoreUtil. The results are read back through the client's listing, step, warning and browse
 * endpoints. Work done by background threads is awaited by polling up to 50 times at 200 ms, about
 * ten seconds. Each test passes its own name prefix, so tenants, jobs and sites from different
 * tests stay apart in the shared database.
 */
package com.calvodex.rmp.sharepoint.restore;

import static com.calvodex.rmp.sharepoint.SPFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPFixture;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.StepUtil;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;

import java.util.Date;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SPRestoreClientTest {

    /** A tenant with a backup job of one site and one finished backup operation that backed it up: {account, backupId, operationId, siteId}. */
    private static long[] backedUp(String name) throws Exception {
        // The site's type argument is 0 and its deleted flag false, so it is a live site of the
        // same type as the other tests' SharePoint sites.
        long account = SPFixture.tenant(name);
        long siteId = SPFixture.site(account, name + "Site", 0, false);
        long backupId = SPFixture.backupJob(account, name + "Job", siteId).getLong("BACKUP_ID");
        // The operation must exist before the step below, because the step is initialized with its
        // id.
        long operationId = SPBackupUtil.populateBackupOperation(backupId, "admin", new Date());
        StepUtil siteStep = new StepUtil();
        // Tying the step to both the operation and the site records that site as backed up by this
        // operation. The download test later expects one status entry carrying this site's title.
        siteStep.initialize(SPConstants.SPOperationType.BACKUP, operationId, siteId);
        siteStep.addSuccessStep(StepTitle.BACKING_UP_SITE, name + "Site");
        // Marks the operation COMPLETED, so the restore and download requests below refer to a
        // finished backup.
        SPBackupUtil.finishPopulatingBackupOperation(operationId, SPConstants.BackupJobStatus.COMPLETED.getId(), "done", 3L, 100L, true);
        return new long[] {account, backupId, operationId, siteId};
    }

    /** A restore operation as RestoreWorker records it, through the program's SPRestoreUtil. */
    private static long restoreOperation(long[] job, String name) throws Exception {
        // Only the job name, the account and the backup operation are given. Callers read the new
        // id from the returned object's restoreId key.
        JSONObject params = new JSONObject().put("JOB_NAME", name).put("SP_ACCOUNT_ID", job[0]).put("BACKUP_OPERATION_ID", job[2]);
        return SPRestoreUtil.populateRestoreOperation(params, "admin", new Date(), SPConstants.SPOperationType.RESTORE).getLong("restoreId");
    }

    @Test
    void startRestoreRecordsTheOperationWhichStopsAtTheSharePointConnection() throws Exception {
        long[] job = backedUp("rststart");
        // WEB_ID carries the site id from backedUp. With an empty LIST_ID and
        // RESTORE_TO_ORIGINAL_LOCATION set, the request names the backed-up site itself.
        JSONObject restore = new JSONObject().put("JOB_NAME", "RestoreNow").put("RESTORE_TO_ORIGINAL_LOCATION", true).put("SP_ACCOUNT_ID", job[0]).put("WEB_ID", job[3])
                .put("LIST_ID", "").put("BACKUP_JOB_ID", job[1]).put("BACKUP_OPERATION_ID", job[2]).put("RESTORE_OPTIONS", 0).put("ITEM_VERSION_RESTORE", false);
        // A true STATUS only says the request was accepted. The work goes on in a worker, which
        // the steps below follow.
        assertTrue(new JSONObject(SPFixture.callPlain("SPRestoreClient", "startRestore", restore)).getBoolean("STATUS"));

        JSONObject operations = new JSONObject(call("SPRestoreClient", "getRestoreOperations", new JSONObject().put("SP_ACCOUNT_ID", job[0]).put("pageNo", 0).put("isCountNeeded", true)));
        // The tenant is new to this test, so its single restore operation is the first entry.
        JSONObject operation = operations.getJSONArray("RESTORE_OPERATIONS").getJSONObject(0);
        assertEquals("RestoreNow", operation.getString("RESTORE_JOB_NAME"));
        // The backup schedule name is the backup job's name, "rststart" plus "Job" as backedUp
        // built it.
        assertEquals("rststartJob", operation.getString("BACKUP_SCHEDULE_NAME"));
        // The worker connects to the repository, then to the organization through the Windows-native SharePoint library.
        JSONArray steps = new JSONArray();
        // Polls until at least three steps exist, because index 2 is read below and a shorter
        // array would throw instead of failing the assertion.
        for (int i = 0; i < 50 && steps.length() < 3; i++) {
            Thread.sleep(200);
            steps = new JSONObject(call("SPRestoreClient", "getRestoreSteps", new JSONObject().put("restoreId", operation.getLong("RESTORE_IDENTIFIER")).put("isRunning", false)))
                    .getJSONObject("steps").getJSONArray("restoresteps");
        }
        // The first step is the job start, and the third stays in its running state because the
        // organization connection never completes here.
        assertEquals("rmp.sharepoint.step.restore_job_started", steps.getJSONObject(0).getString("title"));
        assertEquals("rmp.sharepoint.step.connecting_organization_running", steps.getJSONObject(2).getString("title"));
    }

    @Test
    void aRunningRestoreIsCountedAndItsFailedStepsFilteredWithTheirWarnings() throws Exception {
        long[] job = backedUp("rstmonitor");
        long restoreId = restoreOperation(job, "Monitored");
        // Setting RUNNING is what makes getActiveRestoreCount below count this operation.
        SPRestoreUtil.updateRestoreStatus(restoreId, SPConstants.OperationStatus.RUNNING, 4, 1, 1, 0);
        StepUtil steps = new StepUtil();
        // Initialized without a site, so the start step belongs to the job as a whole.
        steps.initialize(SPConstants.SPOperationType.RESTORE, restoreId);
        steps.addSuccessStep(StepTitle.RESTORE_JOB_STARTED);
        // Re-initializing with the site id makes the next step a step of that site.
        steps.initialize(SPConstants.SPOperationType.RESTORE, restoreId, job[3]);
        steps.addFailedStep(StepTitle.RESTORING_SITE, StepMessage.RESTORE_WAS_INTERRUPTED.getJSONArray(), "rstmonitorSite");
        // The failed step's id is the key that getWarnings looks up below.
        long warned = steps.getCurrentStepId();
        // The warning row is written straight to the sub-steps table, linked by the step id and
        // the site id.
        SPFixture.sql("INSERT INTO RMPSPOperationSubSteps (ERROR_MSG, LIST_GUID, OPERATION_TYPE, SITE_ID, STEP_ID) VALUES ('item skipped', 'list-9', '1', " + job[3] + ", " + warned + ")");

        // Only this tenant's restore is running, so the count is exactly 1.
        assertEquals(1, new JSONObject(call("SPRestoreClient", "getActiveRestoreCount", new JSONObject().put("SP_ACCOUNT_ID", job[0]))).getInt("count"));
        JSONObject filtered = new JSONObject(call("SPRestoreClient", "getRestoreStepsWithFilter", new JSONObject().put("restoreId", restoreId).put("pageNo", 0)
                .put("searchQuery", "").put("stepsLimit", 10).put("showing", 3)));
        // Of the two recorded steps, the filter keeps only one, the failed site step.
        assertEquals(1, filtered.getInt("STEPS_COUNT"));
        JSONArray warnings = new JSONObject(call("SPRestoreClient", "getWarnings", new JSONObject().put("STEP_ID", warned))).getJSONArray("Warnings");
        // DESCRIPTION is an array whose first element is the stored ERROR_MSG text.
        assertEquals("item skipped", warnings.getJSONObject(0).getJSONArray("DESCRIPTION").getString(0));
    }

    @Test
    void theRestoredListsAndTheirItemsAreBrowsedFromTheRestoreIndex() throws Exception {
        long[] job = backedUp("rstbrowse");
        long restoreId = restoreOperation(job, "Browsed");
        // WebRestoreThread indexes what it restored only after its native SharePoint calls: the test puts the
        // documents in place through the program's Elasticsearch client.
        String index = "sp_restored_data_" + restoreId + "_" + job[1];
        RestHighLevelClient client = ESUtil.getRestHighLevelClient();
        try {
            // Clears any index left for this restore id under any backup job, so stale documents
            // cannot change the counts asserted below.
            client.indices().delete(new DeleteIndexRequest("sp_restored_data_" + restoreId + "_*"), RequestOptions.DEFAULT);
            // ITEM_TYPE 0 marks the list document, and ITEM_TYPE 1 marks the item documents of
            // list-a.
            index(client, index, new JSONObject().put("ITEM_TYPE", 0).put("WEB_ID", job[3]).put("LIST_ID", "list-a").put("Title", "Documents").put("BaseType", 1));
            // The two items differ only in OPERATION_STATUS and file fields, so the itemsFilter
            // below decides which one is listed.
            index(client, index, new JSONObject().put("ITEM_TYPE", 1).put("WEB_ID", job[3]).put("LIST_ID", "list-a").put("OPERATION_STATUS", 1)
                    .put("FieldValuesAsText", new JSONObject().put("FileLeafRef", "plan.docx").put("File_x0020_Size", "2048")));
            index(client, index, new JSONObject().put("ITEM_TYPE", 1).put("WEB_ID", job[3]).put("LIST_ID", "list-a").put("OPERATION_STATUS", 0)
                    .put("FieldValuesAsText", new JSONObject().put("FileLeafRef", "broken.docx").put("File_x0020_Size", "")));

            JSONArray lists = new JSONObject(call("SPRestoreClient", "getLists", new JSONObject().put("RESTORE_IDENTIFIER", restoreId).put("WEB_ID", job[3]))).getJSONArray("lists");
            // Only the ITEM_TYPE 0 document is returned as a list, not the two items.
            assertEquals(1, lists.length());
            assertEquals("Documents", lists.getJSONObject(0).getString("Title"));

            JSONObject items = new JSONObject(call("SPRestoreClient", "getListItemRH", new JSONObject().put("RESTORE_IDENTIFIER", restoreId).put("LIST_ID", "list-a")
                    .put("itemsFilter", new JSONArray().put(1)).put("pageNo", 0).put("LIST_BASE_TYPE", 1).put("isCountNeeded", true)));
            // The filter holds only status 1, so plan.docx is counted and broken.docx is left out.
            assertEquals(1, items.getInt("count"));
            JSONObject item = items.getJSONArray("items").getJSONObject(0);
            // Nested fields come back flattened under dotted keys.
            assertEquals("plan.docx", item.getString("FieldValuesAsText.FileLeafRef"));
            // The raw size is formatted for display: 2048 bytes / 1024 = 2.00 KB.
            assertEquals("2.00 KB", item.getString("FieldValuesAsText.File_x0020_Size"));

            JSONArray fields = new JSONObject(call("SPRestoreClient", "getListItemFieldsRH", new JSONObject().put("BaseType", 1))).getJSONArray("Fields");
            // For BaseType 1 the first field offered is the file name field, under the same dotted
            // key as in the items.
            assertEquals("FieldValuesAsText.FileLeafRef", fields.getJSONObject(0).getString("INTERNAL_NAME"));
        } finally {
            // Runs even when an assertion fails, so the index does not linger into later runs.
            client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
    }

    private static void index(RestHighLevelClient client, String index, JSONObject document) throws Exception {
        // IMMEDIATE refresh makes each document searchable as soon as the call returns. Without
        // it, the client queries could miss documents written a moment earlier.
        client.index(new IndexRequest(index, "_doc").source(document.toString(), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @Test
    void startDownloadRecordsADownloadOperationWithAStepPerBackedUpSite() throws Exception {
        long[] job = backedUp("rstdownload");
        JSONObject download = new JSONObject().put("JOB_NAME", "DownloadNow").put("SP_ACCOUNT_ID", job[0]).put("BACKUP_JOB_ID", job[1]).put("BACKUP_OPERATION_ID", job[2])
                .put("DOWNLOAD_REPOSITORY_ID", 1).put("IS_ENCRYPT", false).put("FromOperationCont", false).put("SELECTED_ITEMS", "{}").put("UNSELECTED_ITEMS", "{}")
                .put("isSingleItemDownload", false).put("WEB_ID", job[3]).put("LIST_ID", "");
        assertTrue(new JSONObject(call("SPRestoreClient", "startDownload", download)).getBoolean("STATUS"));
        // Only one operation exists for this tenant, so it is the first entry.
        JSONObject operation = new JSONObject(call("SPRestoreClient", "getRestoreOperations", new JSONObject().put("SP_ACCOUNT_ID", job[0]).put("pageNo", 0)))
                .getJSONArray("RESTORE_OPERATIONS").getJSONObject(0);
        assertEquals("DownloadNow", operation.getString("RESTORE_JOB_NAME"));
        // OPERATION_ID holds the operation type's ordinal, which tells a download apart from a
        // restore in the same listing.
        assertEquals(SPConstants.SPOperationType.DOWNLOAD.ordinal(), operation.getInt("OPERATION_ID"));
        // Seeded with an empty array so the loop condition can be checked before the first poll.
        JSONObject status = new JSONObject().put("DownloadOperations", new JSONArray());
        // Polls until the worker has recorded at least one per-site download entry.
        for (int i = 0; i < 50 && status.getJSONArray("DownloadOperations").isEmpty(); i++) {
            Thread.sleep(200);
            status = new JSONObject(call("SPRestoreClient", "getDownloadStatus", new JSONObject().put("restoreId", operation.getLong("RESTORE_IDENTIFIER")).put("pageNo", 0).put("isCountNeeded", true)));
        }
        assertEquals(1, status.getInt("count"));
        // The entry's title is the backed-up site's name, the one backedUp gave the site and its
        // backup step.
        assertEquals("rstdownloadSite", status.getJSONArray("DownloadOperations").getJSONObject(0).getString("TITLE"));
    }
}
