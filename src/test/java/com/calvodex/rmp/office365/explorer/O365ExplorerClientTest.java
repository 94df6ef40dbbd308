/*
 * Browses a stored mailbox backup through the explorer and backup client actions, sending JSON
 * requests under the "req" parameter. storedBackup records a completed backup point, writes one
 * mailbox, one Inbox folder and two mails into Elasticsearch tree and content indices named after
 * the backup id, and refreshes them so the searches that follow see every document. The tests then
 * check the mailbox name, backup details, folder counts, item order and item properties. The
 * deleted-item test adds a second backup point to the same indices, so the listing depends on
 * which backup identifier is requested. The last test checks that the explorer constants agree
 * with each other.
 */
package com.calvodex.rmp.office365.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Browsing a stored mailbox backup. The backup point is recorded through the program's backup bookkeeping
 * (O365BackupUtil) and its documents are written with the program's own indexer, as MailboxBackupThread writes them.
 */
class O365ExplorerClientTest {

    private static final String X = "/O365ExplorerClient.do?methodToCall=";

    /**
     * Returns the raw body so each caller parses it into the shape it expects.
     */
    static String call(String method, JSONObject req) throws Exception {
        return ProgramUnderTest.admin().post(X + method, "req", req.toString()).body();
    }

    /**
     * Only for answers that are one JSON object; getBackupIdentifier answers with an array and is
     * posted directly in the test below.
     */
    static JSONObject backupCall(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/O365BackupClient.do?methodToCall=" + method, "req", req.toString()).body());
    }

    /**
     * keyValues must alternate a String key and its value. A non-String key fails the cast, and an
     * odd count fails on keyValues[i + 1].
     */
    static void index(ESIndexer indexer, String index, String id, Object... keyValues) {
        HashMap<String, Object> source = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            source.put((String) keyValues[i], keyValues[i + 1]);
        }
        indexer.indexDocument(new ESIndexer.Document(index, "_doc", id).setSource(source));
    }

    /** A backup point of one mailbox with an Inbox of two mails; returns backupId, bid, mailbox, upn. */
    static JSONObject storedBackup(String tenant) throws Exception {
        long account = O365TestData.addAccount(tenant);
        long mailbox = O365TestData.addMailbox(account, "ed", RecipientType.UserMailbox);
        String upn = "ed@" + account + ".test";
        long backupId = O365TestData.schedule(account, "Explored", mailbox).getLong("BACKUP_ID");
        long bid = backupPoint(backupId, mailbox, upn);
        // With backupId 5 these names are o365mailboxtree_5_0 and o365mailboxcontent_5_0. The
        // deleted-item test rebuilds the same names to add to them.
        String tree = "o365mailboxtree_" + backupId + "_0";
        String content = "o365mailboxcontent_" + backupId + "_0";
        // Old documents under a reused backup id would otherwise be counted too, and counts such
        // as totalItems 2 would no longer hold.
        ESIndexer.deleteIndex(tree, content); // left by an earlier run on another database
        ESIndexer.waitForTemplateIndexing("o365mailboxtree");
        ESIndexer.waitForTemplateIndexing("o365mailboxcontent");
        // The indexer is created only after both template waits have returned, so no document is
        // written before them.
        ESIndexer indexer = new ESIndexer("test-explorer");
        treeDocuments(indexer, tree, mailbox, upn, bid);
        // Both mails carry FOLDER_UNIQUE_ID 7 and PARENT_FOLDER_ID inbox to match the folder
        // document. item2 is received 100000 ms after item1, which sets the newest-first order
        // checked later.
        index(indexer, content, "item1", "ITEM_ID", "i1", "MAILBOX_ID", mailbox, "BACKUP_IDENTIFIER", bid, "PARENT_FOLDER_ID", "inbox", "FOLDER_UNIQUE_ID", 7, "ITEM_TYPE", "Mail",
                "ITEM_CLASS", "IPM.Note", "Subject", "Hello", "From", "Ann", "To", "Ed", "ITEM_SIZE", 100, "Received Time", 1700000000000L, "Sent Time", 1700000000000L, "FILE_NAME", "item1.eml");
        index(indexer, content, "item2", "ITEM_ID", "i2", "MAILBOX_ID", mailbox, "BACKUP_IDENTIFIER", bid, "PARENT_FOLDER_ID", "inbox", "FOLDER_UNIQUE_ID", 7, "ITEM_TYPE", "Mail",
                "ITEM_CLASS", "IPM.Note", "Subject", "Bye", "From", "Bob", "To", "Ed", "ITEM_SIZE", 200, "Received Time", 1700000100000L, "Sent Time", 1700000100000L, "FILE_NAME", "item2.eml");
        indexer.close();
        // A refresh makes the documents searchable right away; without it the listings could come
        // back empty.
        ESIndexer.refreshIndex(tree);
        ESIndexer.refreshIndex(content);
        return new JSONObject().put("account", account).put("backupId", backupId).put("bid", bid).put("mailbox", mailbox).put("upn", upn);
    }

    /** A completed backup point of the mailbox, recorded as BackupCollector records one. */
    static long backupPoint(long backupId, long mailbox, String upn) {
        // The point starts as RUNNING, its processing step is recorded for the mailbox and upn,
        // and it ends as SUCCESSFUL. The 2L and 300L agree with the two stored mails of 100 and
        // 200 in size.
        long bid = O365BackupUtil.populateBackupOperation(backupId, "admin", O365Constants.RUNNING);
        O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.common.processing_step").put(upn), 0L, 1, null, mailbox, 0L, null);
        O365BackupUtil.finishPopulatingBackupOperation(bid, O365Constants.SUCCESSFUL, null, 2L, 300L, true, 1L, 0L, 0L);
        return bid;
    }

    /**
     * Each document id ends with the backup identifier, so the documents of a later backup point
     * sit beside those of an earlier one in the same index instead of replacing them.
     */
    static void treeDocuments(ESIndexer indexer, String tree, long mailbox, String upn, long bid) {
        index(indexer, tree, "mailbox_" + mailbox + "_" + bid, "TYPE", "mailbox", "BACKUP_IDENTIFIER", bid, "DISPLAY_NAME", "ed", "MAILBOX_UPN", upn, "MAILBOX_ID", mailbox);
        index(indexer, tree, "7_" + bid, "TYPE", "folder", "BACKUP_IDENTIFIER", bid, "FOLDER_UNIQUE_ID", 7, "FOLDER_ID", "inbox", "PARENT_FOLDER_ID", "root",
                "DISPLAY_NAME", "Inbox", "FOLDER_TYPE", "Mail", "FOLDER_CLASS", "IPF.Note", "MAILBOX_ID", mailbox, "CHILD_FOLDER_COUNT", 0);
    }

    /**
     * Asks for page 0, 25 rows at most, of the Inbox at the backup identifier given, so one backup
     * can be listed at different points.
     */
    static JSONObject items(JSONObject backup, long bid) throws Exception {
        return new JSONObject(call("getMailboxItems", new JSONObject().put("mailboxId", backup.getLong("mailbox")).put("mailboxUpn", backup.getString("upn"))
                .put("backupId", backup.getLong("backupId")).put("backupIdentifier", bid).put("parentId", "inbox").put("folderType", "Mail").put("pageNo", 0).put("size", 25)));
    }

    @Test
    void aStoredBackupIsBrowsedByMailboxFolderAndItem() throws Exception {
        JSONObject backup = storedBackup("explore.onmicrosoft.com");
        long backupId = backup.getLong("backupId");
        long bid = backup.getLong("bid");
        long mailbox = backup.getLong("mailbox");

        assertEquals(backup.getString("upn"), new JSONObject(call("getMailboxUpn", new JSONObject().put("mailboxId", mailbox))).getString("mailboxName"));
        JSONObject details = new JSONObject(call("getBackupDetails", new JSONObject().put("backupIdentifier", bid)));
        assertEquals("Explored", details.getString("BACKUP_SCHEDULE_NAME"));
        assertEquals("rmp.o365.backup.success", details.getString("STATUS_MESSAGE"));
        // Step status 1 is the value recorded for the mailbox's step by backupPoint.
        assertEquals(1, new JSONObject(call("getMailBoxStatus", new JSONObject().put("BACKUP_ID", backupId).put("BACKUP_IDENTIFIER", bid).put("MAILBOX_ID", mailbox)))
                .getInt("BACKUP_STEP_STATUS"));

        JSONObject mailboxes = new JSONObject(call("getMailBoxFolders", new JSONObject().put("mbxIds", new JSONArray().put(mailbox)).put("backupId", backupId)
                .put("backupIdentifier", bid).put("mustQuery", true)));
        assertEquals(1, mailboxes.getInt("mailBoxCount"));
        // With mbxIds and mustQuery the answer lists mailboxes, and the mailbox's total comes from
        // the two stored mails.
        assertEquals(2, mailboxes.getJSONArray("mailBoxFolders").getJSONObject(0).getLong("totalItems"), "counted from the stored items");

        JSONObject inbox = new JSONObject(call("getMailBoxFolders", new JSONObject().put("mailboxId", mailbox).put("backupId", backupId).put("backupIdentifier", bid)))
                .getJSONArray("mailBoxFolders").getJSONObject(0);
        assertEquals("Inbox", inbox.getString("name"));
        assertEquals(2, inbox.getLong("totalItems"));

        JSONObject listed = items(backup, bid);
        assertEquals(2, listed.getLong("totalItems"));
        JSONArray rows = listed.getJSONArray("mailboxes").getJSONObject(0).getJSONArray("mailboxItems");
        // Row 0 is item2, received at 1700000100000, ahead of item1 at 1700000000000. Within a
        // row, column 2 holds the subject, column 3 the sender and column 5 the received time.
        assertEquals("item2", rows.getJSONArray(0).getJSONObject(0).getString("id"), "newest received first");
        assertEquals("Bye", rows.getJSONArray(0).getString(2));
        assertEquals("Ann", rows.getJSONArray(1).getString(3));

        JSONObject properties = new JSONObject(call("getItemProperties", new JSONObject().put("docId", "item1").put("mailboxId", mailbox).put("backupId", String.valueOf(backupId))
                .put("propertyList", new JSONArray().put("Subject").put("From").put("Received Time"))));
        assertEquals("Hello", properties.getString("Subject"));
        assertEquals("Ann", properties.getString("From"));
        // The property's received time must come out as the same formatted string as column 5 of
        // item1's row.
        assertEquals(rows.getJSONArray(1).getString(5), properties.getString("Received Time"), "shown as in the list");
    }

    /** An item deleted from the mailbox is stored as a Deleted record in the next backup point: it is gone there, not before. */
    @Test
    void anItemDeletedAtALaterBackupPointIsOnlyListedBeforeIt() throws Exception {
        JSONObject backup = storedBackup("deleted.onmicrosoft.com");
        long backupId = backup.getLong("backupId");
        long mailbox = backup.getLong("mailbox");
        long bid = backup.getLong("bid");
        // A second completed point of the same backup and mailbox becomes the latest backup
        // identifier.
        long next = backupPoint(backupId, mailbox, backup.getString("upn"));
        ESIndexer indexer = new ESIndexer("test-explorer-deleted");
        treeDocuments(indexer, "o365mailboxtree_" + backupId + "_0", mailbox, backup.getString("upn"), next);
        // Same ITEM_ID i2 as the earlier mail, but recorded under the later point with ITEM_CLASS
        // Deleted.
        index(indexer, "o365mailboxcontent_" + backupId + "_0", "item2-deleted", "ITEM_ID", "i2", "MAILBOX_ID", mailbox, "BACKUP_IDENTIFIER", next,
                "PARENT_FOLDER_ID", "inbox", "FOLDER_UNIQUE_ID", 7, "ITEM_TYPE", "Mail", "ITEM_CLASS", "Deleted");
        indexer.close();
        ESIndexer.refreshIndex("o365mailboxtree_" + backupId + "_0");
        ESIndexer.refreshIndex("o365mailboxcontent_" + backupId + "_0");

        JSONObject ids = new JSONObject().put("backupId", backupId).put("mailboxId", mailbox);
        // The first identifier is the original point and the latest is the one just added, giving
        // two identifiers and a history count of 2.
        assertEquals(bid, backupCall("getFirstBackupIdentifier", ids).getLong("BACKUP_IDENTIFIER"));
        assertEquals(next, backupCall("getLatestBackupIdentifier", ids).getLong("BACKUP_IDENTIFIER"));
        assertEquals(2, new JSONArray(ProgramUnderTest.admin().post("/O365BackupClient.do?methodToCall=getBackupIdentifier", "req", ids.toString()).body()).length());
        assertEquals(2, backupCall("getMailboxBackupHistory", ids).getInt("COUNT"));

        // At the first point both mails are listed. At the later point the Deleted record hides
        // i2, leaving only item1.
        assertEquals(2, items(backup, bid).getLong("totalItems"));
        JSONObject later = items(backup, next);
        assertEquals(1, later.getLong("totalItems"));
        assertEquals("item1", later.getJSONArray("mailboxes").getJSONObject(0).getJSONArray("mailboxItems").getJSONArray(0).getJSONObject(0).getString("id"));
    }

    @Test
    void theExplorerConstantsDescribeEveryFolderTypeItLists() throws Exception {
        JSONObject constants = new JSONObject(call("getExplorerConstants", new JSONObject()));
        JSONArray types = constants.getJSONArray("searchFolderTypes");
        assertEquals(types.length(), constants.getJSONArray("searchFolderTypesUI").length());
        // For every search folder type the UI list has a matching entry, the sort field is one of
        // its UI fields, and its default search field has a search type.
        for (int i = 0; i < types.length(); i++) {
            String type = types.getString(i);
            JSONObject fields = constants.getJSONObject("fieldDetails").getJSONObject(type);
            assertTrue(fields.getJSONArray("UIFields").toList().contains(fields.getString("sortField")), type);
            assertTrue(constants.getJSONObject("fieldsSearchType").has(constants.getJSONObject("defaultSearchFields").getString(type)), type);
        }
    }
}
