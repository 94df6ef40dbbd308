/*
 * Both paths query the folder documents of one mailbox and backup point in the
 * o365mailboxtree_<backupId>_* indices and ask O365ExplorerServer for each folder's item count.
 * The indexer constructor writes every count back and then refreshes the mailbox total, while
 * updateAllFoldersWithNullValue only returns the counts of folders still lacking TOTAL_COUNT. The
 * mailbox UPN is looked up once, at construction, and reused for each count call. Exceptions are
 * logged and swallowed; since each catch sits outside its loop, one failing folder skips all the
 * folders after it.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

/**
 * Works out the item counts of one mailbox at one backup point and stores them as TOTAL_COUNT on
 * its documents in the mailbox tree index. The form with an indexer, used by the backup, counts
 * every folder of the backup point at once and writes through that indexer.
 */
public class CountUpdateObject {

    private final long mailboxId;
    private final long backupId;
    private final long backupIdentifier;
    private final String mailboxUpn;

    public CountUpdateObject(long mailboxId, long backupId, long backupIdentifier) {
        this.mailboxId = mailboxId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.mailboxUpn = O365ExplorerServer.getMailboxUpn(mailboxId);
    }

    public CountUpdateObject(long mailboxId, long backupId, long backupIdentifier, ESIndexer indexer) {
        this(mailboxId, backupId, backupIdentifier);
        try {
            // Resolves the one concrete index for this backup point, so the updates go to that
            // index even though getFolders searches the whole pattern.
            String indexName = O365ExplorerServer.getIndexNameFromBid("o365mailboxtree_" + backupId + "_*", backupIdentifier);
            // Passing false takes every folder, so counts already stored are computed and written
            // again.
            for (SearchHit hit : getFolders(false)) {
                Map<String, Object> source = hit.getSourceAsMap();
                // getLong throws when the result has no "count", which ends the loop through the
                // catch below; updateAllFoldersWithNullValue checks for the key instead.
                long count = O365ExplorerServer.getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier,
                        source.get("FOLDER_ID").toString(), source.get("FOLDER_UNIQUE_ID").toString(), false, false).getLong("count");
                // Only TOTAL_COUNT is placed in the update source.
                HashMap<String, Object> countSource = new HashMap<>();
                countSource.put("TOTAL_COUNT", count);
                // The hit's own id keeps each update on the folder document it was counted from.
                indexer.updateDocument(new ESIndexer.Document(indexName, "_doc", hit.getId()).setSource(countSource));
            }
            // Runs only when every folder update succeeded; its returned count and size are not
            // used here.
            updateMailboxCount();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in CountUpdateObject[" + mailboxId + "," + backupIdentifier + "]: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Counts the folders of the backup point that have no TOTAL_COUNT yet; returns folder id to
     * count.
     */
    public HashMap<String, Long> updateAllFoldersWithNullValue() {
        HashMap<String, Long> countDetails = new HashMap<>();
        try {
            for (SearchHit hit : getFolders(true)) {
                Map<String, Object> source = hit.getSourceAsMap();
                String folderId = source.get("FOLDER_ID").toString();
                JSONObject count = O365ExplorerServer.getItemsCountInAFolder(mailboxId, mailboxUpn, backupId, backupIdentifier, folderId,
                        source.get("FOLDER_UNIQUE_ID").toString(), false, false);
                // A folder whose result has no "count" is left out of the map rather than stored
                // as zero.
                if (count.has("count")) {
                    countDetails.put(folderId, count.getLong("count"));
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in CountUpdateObject.updateAllFoldersWithNullValue: " + LogWriter.getStackTrace(e));
        }
        return countDetails;
    }

    /**
     * The mailbox's item count and size at the backup point, as "count" and "size".
     */
    public JSONObject updateMailboxCount() {
        return O365ExplorerServer.getItemsInfoInAMailbox(mailboxId, mailboxUpn, backupId, backupIdentifier, false, true);
    }

    private ArrayList<SearchHit> getFolders(boolean onlyWithoutCount) {
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "folder"));
        query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
        query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
        if (onlyWithoutCount) {
            // With onlyWithoutCount, a folder that already has TOTAL_COUNT, even a zero one, is
            // excluded.
            query.mustNot(ESQueryUtil.getExistsQueryBuilder("TOTAL_COUNT"));
        }
        ESRetriever retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
        retriever.setQuery(query);
        // Only the two ids that callers read from each hit are fetched.
        retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID", "FOLDER_UNIQUE_ID"}, new String[]{});
        return retriever.executeAndRetrieveHits();
    }
}
