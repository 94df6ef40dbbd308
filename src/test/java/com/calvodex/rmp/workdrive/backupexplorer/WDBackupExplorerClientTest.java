/*
 * Tests the WorkDrive backup explorer actions against data planted directly. Runs and backed-up
 * object counts are SQL rows, and backed-up or restored resources are Elasticsearch documents
 * written through es and resource. Each Elasticsearch test waits for the wdresourcecontent
 * template and deletes the indices it uses both before writing and in finally. The checks cover
 * the left tree and its restore flags, the repository name, the audit entry, a failing restore
 * with a repeated job name, item listing by parent, paging across members, and the restore history
 * tree filtered by outcome.
 */
package com.calvodex.rmp.workdrive.backupexplorer;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.repository;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static com.calvodex.rmp.gsuite.GTestData.workDriveTeam;
import static com.calvodex.rmp.gsuite.GTestData.workDriveUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The schedule through the program; what a run backed up, by SQL (a run needs WorkDrive). */
class WDBackupExplorerClientTest {

    /**
     * Action name passed to call by every explorer request.
     */
    private static final String ACTION = "WDBackupExplorerClient";

    @Test
    void theTreeListsBackedUpMyFoldersAndThoseOfUnlicensedMembersCannotBeRestored() throws Exception {
        long team = workDriveTeam("wdexplorer");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long cy = workDriveUser(team, "Cy", 2, 1);
        JSONObject created = call("WDBackupConfigurationClient", "createBackupSchedule", new JSONObject().put("ACCOUNT_ID", team).put("BACKUP_SCHEDULE_NAME", "explored")
                .put("REPOSITORY_ID", repository()).put("RETENTION_TYPE", 1).put("MY_FOLDER", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 1).put("MIN", 0)).put("USERS", new JSONArray().put(ann)));
        assertEquals(1, created.getInt("status"), created.toString());
        long backupId = sql("SELECT BACKUP_ID FROM RMPWDBackupSchedules WHERE ACCOUNT_ID = ?", team);
        // A run row with status 1 and a fixed time; RETURNING hands back the generated
        // BACKUP_IDENTIFIER that the object rows and requests refer to.
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // Two object rows for the run: Ann with 2 folders, 5 files and 2048 bytes, Cy with 1
        // folder, 1 file and 10 bytes.
        sql("INSERT INTO RMPWDBackedUpObjects (BACKUP_ID, BACKUP_IDENTIFIER, USER_UNIQUE_ID, FOLDERS_COUNT, FILES_COUNT, FILES_SIZE) VALUES (?, ?, ?, 2, 5, 2048), (?, ?, ?, 1, 1, 10)",
                backupId, run, ann, backupId, run, cy);

        // First page of up to 10 members, with TOTAL included; Ann comes first and Cy second.
        JSONObject tree = call(ACTION, "getLeftTreeData", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, tree.getInt("TOTAL"), tree.toString());
        JSONObject annNode = tree.getJSONArray("USERS").getJSONObject(0);
        assertEquals("Ann", annNode.getString("USER_NAME"));
        assertEquals(5, annNode.getInt("FILES_COUNT"));
        assertEquals("folder-Ann", annNode.getString("FOLDER_ID"));
        assertTrue(annNode.getBoolean("SHOW_REVIEW_AND_RESTORE"));
        assertFalse(annNode.getBoolean("CHILDREN"));
        // Cy was added with 2 where Ann has 1 and, although his folder was backed up, his node
        // offers no review and restore.
        assertFalse(tree.getJSONArray("USERS").getJSONObject(1).getBoolean("SHOW_REVIEW_AND_RESTORE"));
        // With USERS null and FOLDERS_CONFIGURED 3, both members are still counted.
        JSONObject everyone = call(ACTION, "getLeftTreeData", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("FROM", 1).put("SIZE", 10)
                .put("NEED_TOTAL", true).put("FOLDERS_CONFIGURED", 3).put("USERS", JSONObject.NULL));
        assertEquals(2, everyone.getInt("TOTAL"), everyone.toString());

        JSONObject status = call(ACTION, "getRepositoryStatus", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("RMP-NODE1", status.getString("repositoryName"), status.toString());

        assertEquals(1, call(ACTION, "addAuditOperation", new JSONObject().put("BACKUP_ID", backupId)).getInt("status"));
        // Exactly one audit row of type 121 by admin whose object starts with the schedule name
        // followed by " (".
        assertEquals(1, sql("SELECT count(*) FROM RMPHDTActivityDetails WHERE ACTIVITY_TYPE_ID = 121 AND ACTIVITY_OBJECT LIKE 'explored (%' AND TECHNICIAN_NAME = 'admin'"));
    }

    @Test
    void aRestoreFailsWhereItWouldReachWorkDriveAndItsNameCannotBeUsedAgain() throws Exception {
        long team = workDriveTeam("wdrestore");
        long ann = workDriveUser(team, "Ann", 1, 1);
        // The schedule is inserted by SQL, skipping createBackupSchedule; FOLDERS_CONFIGURED 2 and
        // the helper's repository are all it needs.
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED, REPOSITORY_ID) VALUES (?, 'restorable', 2, ?) RETURNING BACKUP_ID",
                team, repository());
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // SELECTION_INFO is keyed by the member's id as a string; the empty object is Ann's whole
        // selection.
        JSONObject restore = new JSONObject().put("ACCOUNT_ID", team).put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("RESTORE_JOB_NAME", "Ann's folder")
                .put("SELECTION_INFO", new JSONObject().put(String.valueOf(ann), new JSONObject()));

        JSONObject started = call(ACTION, "restore", restore);
        assertEquals(1, started.getInt("status"), started.toString());
        long deadline = System.currentTimeMillis() + 30000;
        long restoreId = -1;
        // Polls every 500 ms for up to 30 s; the loop treats -1 from sql as no finished restore
        // row yet.
        while (restoreId == -1 && System.currentTimeMillis() < deadline) {
            restoreId = sql("SELECT RESTORE_IDENTIFIER FROM RMPWDRestoreOperations WHERE ACCOUNT_ID = ? AND STATUS >= 0", team);
            Thread.sleep(500);
        }
        assertTrue(restoreId != -1, "the restore ended");
        // The restore ended with at least one failed step, since it could not reach WorkDrive.
        assertTrue(sql("SELECT count(*) FROM RMPWDRestoreSteps WHERE RESTORE_IDENTIFIER = ? AND STEP_STATUS = 0", restoreId) > 0);

        JSONObject again = call(ACTION, "restore", restore);
        // Reusing the job name is refused with status 0 and the job_name_exists key, even though
        // the first restore failed.
        assertEquals(0, again.getInt("status"), again.toString());
        assertEquals("rmp.o365.restore.job_name_exists", again.getJSONArray("statusMessage").getString(0));
    }

    @Test
    void filesOfAFolderAreListedFromTheBackup() throws Exception {
        long team = workDriveTeam("wditems");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'items', 2) RETURNING BACKUP_ID", team);
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // Documents go in only once the program reports its wdresourcecontent template in place.
        assertTrue(ESIndexer.waitForTemplateIndexing("wdresourcecontent"), "the program puts the index template in place");
        // The name fits wdresourcecontent_<backupId>_*, so the wildcard deletes before and after
        // remove it along with any leftovers.
        String index = "wdresourcecontent_" + backupId + "_test";
        es("DELETE", "/wdresourcecontent_" + backupId + "_*", null);
        // Of the three documents only r1 is a file under f0: r2 sits under f9 and r3 is a folder,
        // so the query below must return report.pdf alone.
        es("PUT", "/" + index + "/_doc/1?refresh=true", resource("r1", "report.pdf", "file", "f0", ann, run));
        es("PUT", "/" + index + "/_doc/2?refresh=true", resource("r2", "notes.txt", "file", "f9", ann, run));
        es("PUT", "/" + index + "/_doc/3?refresh=true", resource("r3", "Drafts", "folder", "f0", ann, run));

        try {
            JSONObject files = call(ACTION, "getItems", new JSONObject().put("backupId", backupId).put("backupIdentifier", run).put("itemType", "file")
                    .put("parent", "f0").put("userUniqueId", new JSONArray().put(ann)).put("size", 10).put("needTotal", true));
            assertEquals(1, files.getInt("status"), files.toString());
            assertTrue(files.toString().contains("report.pdf"), files.toString());
            assertFalse(files.toString().contains("notes.txt") || files.toString().contains("Drafts"), files.toString());
        } finally {
            es("DELETE", "/wdresourcecontent_" + backupId + "_*", null);
        }
    }

    @Test
    void aLaterMemberGetsAFullPageWhenTheFirstMembersPageIsItsLast() throws Exception {
        long team = workDriveTeam("wdpages");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long cy = workDriveUser(team, "Cy", 1, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'pages', 2) RETURNING BACKUP_ID", team);
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        assertTrue(ESIndexer.waitForTemplateIndexing("wdresourcecontent"));
        String index = "wdresourcecontent_" + backupId + "_test";
        es("DELETE", "/wdresourcecontent_" + backupId + "_*", null);
        // Ann gets 3 files in folder-Ann and Cy gets 4 in folder-Cy; refresh=true makes each one
        // searchable at once.
        for (int i = 1; i <= 3; i++) {
            es("PUT", "/" + index + "/_doc/m" + i + "?refresh=true", resource("m" + i, "ann" + i + ".txt", "file", "folder-Ann", ann, run));
        }
        for (int i = 1; i <= 4; i++) {
            es("PUT", "/" + index + "/_doc/c" + i + "?refresh=true", resource("c" + i, "cy" + i + ".txt", "file", "folder-Cy", cy, run));
        }

        try {
            // Page 1 of 2 items: Ann's 3 files leave 1 on it, Cy's 4 files fill it.
            JSONObject page = call(ACTION, "getItems", new JSONObject().put("backupId", backupId).put("backupIdentifier", run).put("itemType", "file")
                    .put("userUniqueId", new JSONArray().put(ann).put(cy)).put("size", 2).put("pageNo", 1).put("needTotal", true));
            assertEquals(1, page.getInt("status"), page.toString());
            // Ann's last file on page 1 comes back as one item.
            assertEquals(1, page.getJSONArray("users").getJSONObject(0).getJSONArray("items").length(), page.toString());
            // Cy's list is not cut to fill the page: he gets a full 2.
            assertEquals(2, page.getJSONArray("users").getJSONObject(1).getJSONArray("items").length(), page.toString());
        } finally {
            es("DELETE", "/wdresourcecontent_" + backupId + "_*", null);
        }
    }

    @Test
    void theRestoreHistoryTreeShowsTheMembersFolderAndItsFoldersOfTheChosenOutcome() throws Exception {
        long team = workDriveTeam("wdhistorytree");
        long ann = workDriveUser(team, "Ann", 1, 1);
        long backupId = sql("INSERT INTO RMPWDBackupSchedules (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, FOLDERS_CONFIGURED) VALUES (?, 'history', 2) RETURNING BACKUP_ID", team);
        long run = sql("INSERT INTO RMPWDBackupOperations (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // A restore row with STATUS 2; its identifier names the restore index below.
        long restore = sql("INSERT INTO RMPWDRestoreOperations (ACCOUNT_ID, BACKUP_IDENTIFIER, RESTORE_JOB_NAME, RESTORE_TIME, STATUS) VALUES (?, ?, 'history', 1, 2) RETURNING RESTORE_IDENTIFIER", team, run);

        // Without FOLDER_ID, the member's root label comes back.
        JSONObject root = call(ACTION, "getLeftTreeDataForRestoreHistory", new JSONObject().put("USER_UNIQUE_ID", ann).put("BACKUP_IDENTIFIER", run));
        JSONObject label = root.getJSONArray("LABELS").getJSONObject(0);
        assertEquals("Ann", label.getString("USER_NAME"), root.toString());
        assertEquals("folder-Ann", label.getString("FOLDER_ID"));
        // USER_UNIQUE_ID -1 asks for the team's root, whose folder id is "team-" followed by the
        // team name.
        JSONObject teamRoot = call(ACTION, "getLeftTreeDataForRestoreHistory", new JSONObject().put("USER_UNIQUE_ID", -1).put("BACKUP_IDENTIFIER", run));
        assertEquals("team-wdhistorytree", teamRoot.getJSONArray("LABELS").getJSONObject(0).getString("FOLDER_ID"), teamRoot.toString());

        assertTrue(ESIndexer.waitForTemplateIndexing("wdresourcecontent"));
        // Restore results live in wdrestoreresourcecontent_<backupId>_<restoreId>, deleted before
        // use and in finally.
        String index = "wdrestoreresourcecontent_" + backupId + "_" + restore;
        es("DELETE", "/" + index, null);
        try {
            // Two folders under folder-Ann: "Restored" has restore_status 1 and "Failed" has 0.
            es("PUT", "/" + index + "/_doc/1?refresh=true", new JSONObject(resource("d1", "Restored", "folder", "folder-Ann", ann, run)).put("restore_status", 1).toString());
            es("PUT", "/" + index + "/_doc/2?refresh=true", new JSONObject(resource("d2", "Failed", "folder", "folder-Ann", ann, run)).put("restore_status", 0).toString());
            // Only failed items are asked for, so exactly one folder, "Failed", must come back.
            JSONObject failed = call(ACTION, "getLeftTreeDataForRestoreHistory", new JSONObject().put("USER_UNIQUE_ID", ann).put("BACKUP_IDENTIFIER", run).put("FOLDER_ID", "folder-Ann")
                    .put("RESTORE_IDENTIFIER", restore).put("SHOW_SUCCESS_ITEMS", false).put("SHOW_SKIPPED_ITEMS", false).put("SHOW_FAILED_ITEMS", true));
            assertEquals(1, failed.getJSONArray("FOLDERS").length(), failed.toString());
            assertEquals("Failed", failed.getJSONArray("FOLDERS").getJSONObject(0).getString("resource_name"));
        } finally {
            es("DELETE", "/" + index, null);
        }
    }

    /** A backed-up WorkDrive resource as the backup indexes it, present at that run (deletion_indicator_flag 1). */
    private static String resource(String id, String name, String type, String parent, long user, long run) {
        return new JSONObject().put("resource_id", id).put("resource_name", name).put("type", type).put("parent_folder_id", parent).put("user_unique_id", user)
                .put("backup_identifier", run).put("deletion_indicator_flag", 1).put("size", 10).put("version", 1).put("last_modified_time", 1700000000000L).toString();
    }

    /** A request to the program's own Elasticsearch node, through the program's client. */
    private static void es(String method, String path, String body) throws Exception {
        // The low-level Elasticsearch request; a body, when given, is sent as JSON.
        org.elasticsearch.client.Request request = new org.elasticsearch.client.Request(method, path);
        if (body != null) {
            request.setJsonEntity(body);
        }
        try {
            // The low-level REST client throws ResponseException for an error status instead of
            // returning it.
            ESUtil.getRestClient().performRequest(request);
        } catch (org.elasticsearch.client.ResponseException e) {
            // A 404 is the one error accepted, so deleting an index that does not exist passes;
            // any other status fails with the server's message.
            assertEquals(404, e.getResponse().getStatusLine().getStatusCode(), e.getMessage());
        }
    }
}
