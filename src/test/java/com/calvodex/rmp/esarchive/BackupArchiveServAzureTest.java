/*
 * Drives the Azure AD endpoints of /BackupArchiveServ over HTTP as the logged-in admin, after
 * putting backup and archive records in place through the program's own helpers rather than
 * running real backups. Each request is one JSON value named req, sent in the query string for
 * reads and as a form field for writes, and each answer is parsed as JSON. The archive test
 * follows one backup from live-and-archived, through deletion of its live copy, to a restore that
 * cannot complete, and checks the full-backup status after each step.
 */
package com.calvodex.rmp.esarchive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationStatus;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.OperationType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The Azure AD branches of the archive servlet. */
class BackupArchiveServAzureTest {

    /**
     * The JSON request is URL-encoded as UTF-8 into the req query parameter of a GET, so its
     * quotes and braces survive the query string; a body that is not a JSON object makes the parse
     * throw.
     */
    static JSONObject get(String path, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().get("/BackupArchiveServ/" + path + "?req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body());
    }

    /**
     * Sends the same req value as a POST form field; used for the calls that change state.
     */
    static JSONObject post(String path, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/BackupArchiveServ/" + path, "req", req.toString()).body());
    }

    /** A finished initial backup of the tenant, with its full-backup record, as the backup worker leaves them. */
    static long initialBackup(long tenantId) throws Exception {
        // One timestamp serves as the operation's start and, in the completion update below, as
        // its time as well.
        Date start = new Date();
        long id = AzureBackupUtil.populateOperation(tenantId, start, AzureOperationType.INIT_BACKUP, "admin");
        // The operation's own id is passed twice, so the backup is recorded as its own full
        // backup.
        AzureBackupUtil.populateFullBackupInfo(tenantId, id, id, AzureOperationType.INIT_BACKUP);
        // Marks the run COMPLETED with a count of 3 and an empty JSON list, leaving it as a
        // finished initial backup.
        AzureBackupUtil.updateOperationInfo(id, start, 3L, "[]", AzureOperationStatus.COMPLETED, "");
        return id;
    }

    /**
     * Reads the status column of the tenant's full-backup row, which the archive test compares
     * with FullbackupStatus ids.
     */
    static Object backupStatus(long fullBackupId) throws Exception {
        return AzureTestData.value("select status from azurefullbackupinfo where operation_id = ?", fullBackupId);
    }

    /**
     * Expects the stored live retention to start at 12; the save's answer already echoes the new
     * live value, while the archive value is checked by a fresh read.
     */
    @Test
    void theRetentionIsReadAndSaved() throws Exception {
        JSONObject initial = get("getAzureRetentionSettings", new JSONObject());
        assertEquals(12, initial.getInt("liveRetention"));
        JSONObject saved = post("saveAzureRetentionSettings", new JSONObject().put("liveRetention", 18).put("archiveRetention", 36));
        assertEquals(18, saved.getInt("liveRetention"));
        assertEquals(36, get("getAzureRetentionSettings", new JSONObject()).getInt("archiveRetention"));
        // the product-wide setting put back for the other tests
        post("saveAzureRetentionSettings", new JSONObject().put("liveRetention", initial.getInt("liveRetention")).put("archiveRetention", initial.getInt("archiveRetention")));
    }

    @Test
    void anArchivedBackupIsListedAndItsLiveCopyCanBeDeleted() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("archive.onmicrosoft.com");
        long tenantId = tenant.getLong("TENANT_ID");
        long full = initialBackup(tenantId);
        // the archives already there (none is answered as -1)
        int archives = Math.max(0, get("getAzureArchiveStats", new JSONObject()).getInt("noOfArchives"));
        // the archiving step's record of a zipped backup (its files are made through the Windows storage library)
        BackupArchive.updateArchiveInfo(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), tenantId, full, "azure_archive_" + tenantId + "_" + full,
                OperationType.BackupArchive.ordinal(), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(),
                ArchiveConstants.Status.Success.ordinal(), 100, 300);

        // The table call is filtered to this tenant, so archives left by other tests don't change
        // the one-row count; page 0 with limit 10 is the first page.
        JSONArray rows = firstArray(get("getAzureArchiveTableData", new JSONObject().put("pageNo", 0).put("tableLimit", 10)
                .put("isAscending", true).put("tenantIds", new JSONArray().put(tenantId))));
        assertEquals(1, rows.length());
        assertEquals(full, rows.getJSONObject(0).getLong("FULLBACKUP_ID"));
        assertEquals(tenant.getString("TENANT_NAME"), rows.getJSONObject(0).getString("DOMAIN_NAME"));
        // 100 is the first of the two sizes given to updateArchiveInfo, and the table reports it
        // as the archived size.
        assertEquals(100, rows.getJSONObject(0).getLong("ARCHIVED_SIZE"));
        // Comparing with the earlier count rather than a fixed number keeps the check independent
        // of archives made elsewhere.
        assertEquals(archives + 1, get("getAzureArchiveStats", new JSONObject()).getInt("noOfArchives"));

        // The live copy is deleted by parallel domainIds and fullbackupIds lists; the answer names
        // each archive whose deletion succeeded.
        JSONObject deleted = post("azureDeleteLiveBackup", new JSONObject().put("domainIds", new JSONArray().put(tenantId)).put("fullbackupIds", new JSONArray().put(full)));
        assertEquals("azure_archive_" + tenantId + "_" + full, deleted.getJSONArray("successFullResults").getString(0));
        assertEquals(ArchiveConstants.FullbackupStatus.Archived.getId(), backupStatus(full), "only the archive is left");

        // Status 0 asks for the archived-only rows, which this backup has become after the
        // deletion above.
        JSONArray archivedOnly = firstArray(get("getAzureArchiveFilteredData", new JSONObject().put("isAscending", true)
                .put("tenantIds", new JSONArray().put(tenantId)).put("status", 0)));
        assertEquals(1, archivedOnly.length());

        // bringing it back needs its zip files and the snapshot folder of the archive repository, which are not there
        String restored = ProgramUnderTest.admin().post("/BackupArchiveServ/azureRestoreArchive", "req", new JSONObject()
                .put("domainIds", new JSONArray().put(tenantId)).put("fullbackupIds", new JSONArray().put(full)).toString()).body();
        // The answer must not map this archive's name to 0, and the status check below shows the
        // backup stays Archived.
        assertFalse(restored.contains("\"azure_archive_" + tenantId + "_" + full + "\":0"), restored);
        assertEquals(ArchiveConstants.FullbackupStatus.Archived.getId(), backupStatus(full));
    }

    /**
     * Returns the first key's value, in keySet order, that is a JSON array, so the checks need not
     * know what each answer calls its list; an answer with no array fails the test, so a passing
     * test never gets the null.
     */
    static JSONArray firstArray(JSONObject object) {
        for (String key : object.keySet()) {
            if (object.get(key) instanceof JSONArray) {
                return object.getJSONArray(key);
            }
        }
        assertFalse(true, "no list in " + object);
        return null;
    }
}
