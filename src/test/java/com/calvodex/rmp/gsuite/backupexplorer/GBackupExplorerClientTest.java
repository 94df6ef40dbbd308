/*
 * Runs GBackupExplorerClient: the left tree of backed-up users, labels and restore history, the
 * search constants, restores and item listing. Schedules and runs are made either through
 * GBackupConfigurationClient or by inserting RMPGSuite rows with sql; RETURNING hands back the new
 * identifiers. Backed-up content goes straight into Elasticsearch through es, into indices named
 * after the backup id, and mail shapes the mail documents. Tests that read the content first
 * assert that the program's index template is in place. They then delete the matching indices both
 * before writing and in finally, so leftovers from another run cannot change their counts.
 */
package com.calvodex.rmp.gsuite.backupexplorer;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.gsuite.GTestData;
import com.calvodex.rmp.licensing.LicenseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The schedule through the program, its backed-up users by SQL. */
class GBackupExplorerClientTest {

    /**
     * Every request in this class goes to this handler, except the schedule creation.
     */
    private static final String ACTION = "GBackupExplorerClient";

    @Test
    void theExplorerTreeListsBackedUpUsersAndOnlyCompleteOnesCanBeOpened() throws Exception {
        long account = googleDomain("explorer.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        // The schedule covers Ann and Bob, with mail and contacts configured.
        JSONObject created = call("GBackupConfigurationClient", "createBackupSchedule", new JSONObject().put("ACCOUNT_ID", account).put("BACKUP_SCHEDULE_NAME", "explored")
                .put("CONTACTS_CONFIGURED", true).put("REPOSITORY_ID", GTestData.repository()).put("RETENTION_TYPE", 1).put("MAIL_CONFIGURED", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 1).put("MIN", 0)).put("USERS", new JSONArray().put(ann).put(bob)));
        long backupId = created.getLong("BACKUP_ID");
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // Ann's row counts 3 mail and 2 contact items; Bob's row counts 1 mail item. Both rows
        // belong to the same run.
        sql("INSERT INTO RMPGSuiteBackedUpObjects (BACKUP_ID, BACKUP_IDENTIFIER, USER_UNIQUE_ID, UPDATED_FLAG, MAIL_ITEMS_COUNT, MAIL_ITEMS_SIZE, CONTACT_ITEMS_COUNT, CONTACT_ITEMS_SIZE,"
                + " CALENDAR_ITEMS_COUNT, CALENDAR_ITEMS_SIZE, DRIVE_ITEMS_COUNT, DRIVE_ITEMS_SIZE) VALUES (?, ?, ?, 63, 3, 30, 2, 20, 0, 0, 0, 0), (?, ?, ?, 1, 1, 10, 0, 0, 0, 0, 0, 0)",
                backupId, run, ann, backupId, run, bob);

        JSONObject tree = call(ACTION, "getLeftTreeData", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, tree.getInt("TOTAL"), tree.toString());
        JSONObject annNode = tree.getJSONArray("USERS").getJSONObject(0);
        assertEquals(ann, annNode.getLong("ID"));
        // Ann's TOTAL_COUNT of 5 is her 3 mail items plus her 2 contact items.
        assertEquals(5, annNode.getLong("TOTAL_COUNT"));
        // Ann has nonzero mail and contact counts, and two children are expected under her node.
        assertEquals(2, annNode.getJSONArray("CHILDREN").length());
        JSONObject bobNode = tree.getJSONArray("USERS").getJSONObject(1);
        // Bob's node has CHILDREN set to false plus an ERROR_MESSAGE, which is how a user that
        // cannot be opened appears in the tree.
        assertFalse(bobNode.getBoolean("CHILDREN"));
        assertTrue(bobNode.has("ERROR_MESSAGE"));

        JSONObject status = call(ACTION, "getRepositoryStatus", new JSONObject().put("BACKUP_ID", backupId));
        assertEquals("RMP-NODE1", status.getString("repositoryName"), status.toString());

        // The audit writes one activity row whose object is the schedule name followed by the
        // domain in brackets, credited to admin.
        assertEquals(1, call(ACTION, "addAuditOperation", new JSONObject().put("BACKUP_ID", backupId)).getInt("status"));
        assertEquals(1, sql("SELECT count(*) FROM RMPHDTActivityDetails WHERE ACTIVITY_TYPE_ID = 96 AND ACTIVITY_OBJECT = 'explored (explorer.example)' AND TECHNICIAN_NAME = 'admin'"));
    }

    @Test
    void theExplorerDescribesItsSearchFields() throws Exception {
        JSONObject constants = call(ACTION, "getExplorerConstants", new JSONObject());
        assertEquals(1, constants.getInt("status"));
        // internal_date, the field mail writes the mail time into, is searched as a date.
        assertEquals("date", constants.getJSONObject("fieldsSearchType").getString("internal_date"));
        assertTrue(constants.has("fieldDetails") && constants.has("i18nKeys") && constants.has("defaultSearchFields"));
    }

    @Test
    void aRestoreStartsAndStopsAtTheAccountItCannotConnectTo() throws Exception {
        long account = googleDomain("restore.example");
        long ann = googleUser(account, "Ann", 0);
        // The schedule is inserted with a repository so that the restore has a backup location to
        // start from.
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, REPOSITORY_ID, IS_DELETED) VALUES (?, 'restorable', 1, ?, false) RETURNING BACKUP_ID",
                account, GTestData.repository());
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);

        JSONObject started = call(ACTION, "restore", new JSONObject().put("ACCOUNT_ID", account).put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run)
                .put("RESTORE_JOB_NAME", "Ann's mail").put("SELECTION_INFO", new JSONObject().put(String.valueOf(ann), new JSONObject())));
        assertEquals(1, started.getInt("status"), started.toString());
        long deadline = System.currentTimeMillis() + 30000;
        long restore = -1;
        // The restore runs in the background. The loop treats -1 from sql as no row yet and polls
        // every 500 ms for up to 30 seconds until a restore row with STATUS 0 or above exists.
        while (restore == -1 && System.currentTimeMillis() < deadline) {
            restore = sql("SELECT RESTORE_IDENTIFIER FROM RMPGSuiteRestoreOperation WHERE ACCOUNT_ID = ? AND STATUS >= 0", account);
            Thread.sleep(500);
        }
        assertTrue(restore != -1, "the restore ended");
        // Which step is expected to stop the restore depends on the licence. A negative
        // days-to-expire means the licence verification step; otherwise it is the step of
        // connecting to the account.
        assertEquals(1, sql("SELECT count(*) FROM RMPGSuiteRestoreSteps WHERE RESTORE_IDENTIFIER = ? AND RESTORE_STEP LIKE ? AND RESTORE_STEP_STATUS = 0", restore,
                LicenseUtil.getDaysToExpire() < 0 ? "%step_license_verification%" : "%connecting_to_account_failed%"), "refused at the licence when it has expired, else at the account");
    }

    @Test
    void itemsOfAUserAreThoseBackedUpUpToTheChosenRunAndNotDeletedSince() throws Exception {
        long account = googleDomain("items.example");
        long ann = googleUser(account, "Ann", 0);
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, IS_DELETED) VALUES (?, 'items', 1, false) RETURNING BACKUP_ID", account);
        long first = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        // The second run's time lies 86,400,000 ms, one day, after the first.
        long second = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700086400000) RETURNING BACKUP_IDENTIFIER", backupId);
        assertTrue(ESIndexer.waitForTemplateIndexing("gsuitemailboxcontent"), "the program puts the index template in place");
        String index = "gsuitemailboxcontent_" + backupId + "_test";
        es("DELETE", "/gsuitemailboxcontent_" + backupId + "_*", null);
        // The first run holds m1, present. The second run adds m2 and indexes m1 again with flag
        // 2, as deleted.
        es("PUT", "/" + index + "/_doc/1?refresh=true", mail("m1", ann, first, "Budget", 1700000000000L, 1));
        es("PUT", "/" + index + "/_doc/2?refresh=true", mail("m2", ann, second, "Later", 1700086400000L, 1));
        es("PUT", "/" + index + "/_doc/3?refresh=true", mail("m1", ann, second, "Budget", 1700000000000L, 2));

        try {
            // Each call builds a fresh copy of the request from its string form, so the
            // backupIdentifier put for one call is not left on the object for the next.
            JSONObject request = new JSONObject().put("backupId", backupId).put("itemType", "mail").put("userUniqueId", new JSONArray().put(ann)).put("size", 10).put("needTotal", true);
            JSONObject atFirst = call(ACTION, "getItems", new JSONObject(request.toString()).put("backupIdentifier", first));
            assertEquals(1, atFirst.getInt("status"), atFirst.toString());
            JSONArray items = atFirst.getJSONArray("users").getJSONObject(0).getJSONArray("items");
            // At the first run only Budget exists, so exactly one item is listed.
            assertEquals(1, items.length(), atFirst.toString());
            assertEquals("Budget", items.getJSONObject(0).getString("subject"));
            JSONObject atSecond = call(ACTION, "getItems", new JSONObject(request.toString()).put("backupIdentifier", second));
            items = atSecond.getJSONArray("users").getJSONObject(0).getJSONArray("items");
            assertEquals(1, items.length(), "the mail deleted by the second run is left out: " + atSecond);
            assertEquals("Later", items.getJSONObject(0).getString("subject"));
        } finally {
            es("DELETE", "/gsuitemailboxcontent_" + backupId + "_*", null);
        }
    }

    @Test
    void eachUserOfARequestGetsTheRequestedPageOfItsOwnItems() throws Exception {
        long account = googleDomain("pages.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, IS_DELETED) VALUES (?, 'pages', 1, false) RETURNING BACKUP_ID", account);
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        assertTrue(ESIndexer.waitForTemplateIndexing("gsuitemailboxcontent"), "the program puts the index template in place");
        String index = "gsuitemailboxcontent_" + backupId + "_test";
        es("DELETE", "/gsuitemailboxcontent_" + backupId + "_*", null);
        try {
            // doc numbers the documents across both loops so that no _doc id is reused.
            int doc = 0;
            for (String id : new String[] {"a1", "a2", "a3"}) {
                es("PUT", "/" + index + "/_doc/" + (++doc) + "?refresh=true", mail(id, ann, run, "Ann's " + id, 1700000000000L, 1));
            }
            for (String id : new String[] {"b1", "b2"}) {
                es("PUT", "/" + index + "/_doc/" + (++doc) + "?refresh=true", mail(id, bob, run, "Bob's " + id, 1700000000000L, 1));
            }
            JSONObject request = new JSONObject().put("backupId", backupId).put("backupIdentifier", run).put("itemType", "mail")
                    .put("userUniqueId", new JSONArray().put(ann).put(bob)).put("size", 2).put("needTotal", true);
            JSONObject first = call(ACTION, "getItems", new JSONObject(request.toString()).put("pageNo", 0));
            // totalHits counts both users together: 3 plus 2 gives 5.
            assertEquals(5, first.getLong("totalHits"), first.toString());
            assertEquals(2, first.getJSONArray("users").getJSONObject(0).getJSONArray("items").length(), first.toString());
            assertEquals(2, first.getJSONArray("users").getJSONObject(1).getJSONArray("items").length(), "Bob's page starts at his own first mail: " + first);
            JSONObject last = call(ACTION, "getItems", new JSONObject(request.toString()).put("pageNo", 1));
            // On pageNo 1, Ann's page holds only her third mail.
            assertEquals(1, last.getJSONArray("users").getJSONObject(0).getJSONArray("items").length(), "Ann's last page holds her third mail: " + last);
            assertEquals(2, last.getJSONArray("users").getJSONObject(1).getJSONArray("items").length(), "Bob's page is not cut to Ann's: " + last);
        } finally {
            es("DELETE", "/gsuitemailboxcontent_" + backupId + "_*", null);
        }
    }

    @Test
    void mailLabelsOfAUserAreNestedByTheirPathAndChatIsLeftOut() throws Exception {
        long account = googleDomain("labels.example");
        long ann = googleUser(account, "Ann", 0);
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, IS_DELETED) VALUES (?, 'labels', 1, false) RETURNING BACKUP_ID", account);
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        assertTrue(ESIndexer.waitForTemplateIndexing("gsuitetreecontent"), "the program puts the index template in place");
        String index = "gsuitetreecontent_" + backupId + "_test";
        es("DELETE", "/gsuitetreecontent_" + backupId + "_*", null);
        try {
            int doc = 0;
            // Work/Projects must be nested under Work by its path, and the CHAT label must be left
            // out.
            for (String name : new String[] {"Work", "Work/Projects", "CHAT"}) {
                es("PUT", "/" + index + "/_doc/" + (++doc) + "?refresh=true", new JSONObject().put("id", "L" + doc).put("name", name).put("type", "mail_label")
                        .put("user_unique_id", ann).put("backup_identifier", run).toString());
            }
            JSONObject tree = call(ACTION, "getLeftTreeData", new JSONObject().put("USER_UNIQUE_ID", ann).put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("TYPE", 0));
            JSONArray labels = tree.getJSONArray("LABELS");
            // Two entries are expected: an all-mail entry with an empty ID first, then Work.
            assertEquals(2, labels.length(), "all mail, then Work: " + tree);
            assertEquals("", labels.getJSONObject(0).getString("ID"));
            JSONObject work = labels.getJSONObject(1);
            assertEquals("Work", work.getString("NAME"));
            assertEquals("Projects", work.getJSONArray("CHILDREN").getJSONObject(0).getString("NAME"));
            // The nested child keeps the id of its own document, L2.
            assertEquals("L2", work.getJSONArray("CHILDREN").getJSONObject(0).getString("ID"));
        } finally {
            es("DELETE", "/gsuitetreecontent_" + backupId + "_*", null);
        }
    }

    @Test
    void labelsThatCannotBeReadAreReportedAsAFailure() throws Exception {
        long account = googleDomain("unreadable.example");
        long ann = googleUser(account, "Ann", 0);
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, IS_DELETED) VALUES (?, 'unreadable', 1, false) RETURNING BACKUP_ID", account);
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        assertTrue(ESIndexer.waitForTemplateIndexing("gsuitetreecontent"), "the program puts the index template in place");
        String index = "gsuitetreecontent_" + backupId + "_test";
        es("DELETE", "/gsuitetreecontent_" + backupId + "_*", null);
        try {
            // The index is created with reads blocked, so reading the labels fails and
            // getLeftTreeData must answer with status 0.
            es("PUT", "/" + index, new JSONObject().put("settings", new JSONObject().put("index.blocks.read", true)).toString());
            JSONObject tree = call(ACTION, "getLeftTreeData", new JSONObject().put("USER_UNIQUE_ID", ann).put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", run).put("TYPE", 0));
            assertEquals(0, tree.getInt("status"), "the labels could not be read: " + tree);
        } finally {
            es("DELETE", "/gsuitetreecontent_" + backupId + "_*", null);
        }
    }

    @Test
    void theRestoreHistoryTreeShowsTheRestoredLabelsAndDriveFolders() throws Exception {
        long account = googleDomain("history-tree.example");
        long ann = googleUser(account, "Ann", 0);
        long backupId = sql("INSERT INTO RMPGSuiteBackupSchedule (ACCOUNT_ID, BACKUP_SCHEDULE_NAME, SERVICES_CONFIGURED, IS_DELETED) VALUES (?, 'history', 9, false) RETURNING BACKUP_ID", account);
        long run = sql("INSERT INTO RMPGSuiteBackupOperation (BACKUP_ID, BACKUP_STATUS, BACKUP_TIME) VALUES (?, 1, 1700000000000) RETURNING BACKUP_IDENTIFIER", backupId);
        long restore = sql("INSERT INTO RMPGSuiteRestoreOperation (ACCOUNT_ID, BACKUP_IDENTIFIER, RESTORE_JOB_NAME, RESTORE_TIME, STATUS) VALUES (?, ?, 'history', 1, 1) RETURNING RESTORE_IDENTIFIER", account, run);
        assertTrue(ESIndexer.waitForTemplateIndexing("gsuitetreecontent") && ESIndexer.waitForTemplateIndexing("gsuitemailboxcontent"));
        // The restore-history indices are named after the backup and the restore, with no _test
        // suffix, so finally deletes exactly these two.
        String tree = "gsuiterestoretreecontent_" + backupId + "_" + restore;
        String content = "gsuiterestoremailboxcontent_" + backupId + "_" + restore;
        try {
            es("PUT", "/" + tree + "/_doc/1?refresh=true", new JSONObject().put("id", "L1").put("name", "Inbox").put("type", "mail_label").put("user_unique_id", ann).toString());
            es("PUT", "/" + content + "/_doc/1?refresh=true", new JSONObject().put("id", "R1").put("name", "My Drive").put("type", "root_folder").put("user_unique_id", ann)
                    .put("backup_identifier", run).put("deletion_indicator_flag", 1).put("restore_status", 1).toString());
            JSONObject history = call(ACTION, "getLeftTreeDataForRestoreHistory", new JSONObject().put("USER_UNIQUE_ID", ann).put("BACKUP_IDENTIFIER", run)
                    .put("RESTORE_IDENTIFIER", restore).put("SHOW_SUCCESS_ITEMS", true));
            JSONArray labels = history.getJSONArray("LABELS");
            // The first label entry has ID 0, and Inbox is expected as its second child.
            assertEquals(0, labels.getJSONObject(0).getInt("ID"), history.toString());
            assertEquals("Inbox", labels.getJSONObject(0).getJSONArray("CHILDREN").getJSONObject(1).getString("NAME"));
            JSONObject drive = labels.getJSONObject(labels.length() - 1);
            // The last entry has ID 3, and its first child carries the root folder R1 restored
            // from the content index.
            assertEquals(3, drive.getInt("ID"), history.toString());
            assertEquals("R1", drive.getJSONArray("CHILDREN").getJSONObject(0).getString("ROOT_FOLDER_ID"));
        } finally {
            es("DELETE", "/" + tree, null);
            es("DELETE", "/" + content, null);
        }
    }

    /** A backed-up mail as the backup indexes it; deletion_indicator_flag 1 marks it present at that run, 2 deleted. */
    private static String mail(String id, long user, long run, String subject, long date, int flag) {
        // Every mail has size 100 and the same sender, so only the id, user, run, subject, time
        // and flag differ between documents.
        return new JSONObject().put("id", id).put("type", "mail").put("user_unique_id", user).put("backup_identifier", run).put("deletion_indicator_flag", flag)
                .put("subject", subject).put("internal_date", date).put("size", 100).put("from", new JSONObject().put("address", "bob@items.example")).toString();
    }

    /** A request to the program's own Elasticsearch node, through the program's client. */
    private static void es(String method, String path, String body) throws Exception {
        // The low-level client throws ResponseException for an error status. A 404 is accepted so
        // that deleting indices that do not exist passes. Any other status fails the test with the
        // response message, and other exceptions propagate.
        org.elasticsearch.client.Request request = new org.elasticsearch.client.Request(method, path);
        if (body != null) {
            request.setJsonEntity(body);
        }
        try {
            ESUtil.getRestClient().performRequest(request);
        } catch (org.elasticsearch.client.ResponseException e) {
            assertEquals(404, e.getResponse().getStatusLine().getStatusCode(), e.getMessage());
        }
    }
}
