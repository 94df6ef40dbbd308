/*
 * Applies retention to one mailbox in a backup schedule. It finds mailbox-content documents in
 * Elasticsearch that are older than a retention date, archives them first when an archive
 * repository is set, and then deletes both the index documents and their stored files. It also
 * clears cached folder counts in the tree index. The constructor computes the cutoff date once,
 * deleteOldMailboxItems is the entry point, and getOldMailboxItems collects files, folders and
 * archive selections in a single pass over the search hits. Deletion happens only after a
 * successful archive, and updateFolderCountToNull nulls counts and reports each touched folder to
 * the mailbox backup thread.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionTask {
    Long backupId = null;
    JSONObject backupDetails = null;
    Date retentionStartTime = null;
    BackupCollector backupCollector;
    /**
     * Set to true only when the archive task fails; nothing in this class resets it, so it stays
     * true for later mailboxes handled by the same instance.
     */
    boolean failed = false;
    /**
     * Retention cutoff: items whose LAST_MODIFICATION_TIME is strictly earlier qualify. A null
     * value disables retention entirely.
     */
    Date dateToCheck = null;

    public RetentionTask(Long backupId, JSONObject backupDetails, Date backupStartTime, BackupCollector backupCollector) {
        this.backupId = backupId;
        this.backupDetails = backupDetails;
        this.retentionStartTime = backupStartTime;
        this.backupCollector = backupCollector;
        // Computed once so every mailbox processed by this instance is judged against the same
        // cutoff.
        this.dateToCheck = O365BackupUtil.getRetentionDate(backupDetails, retentionStartTime);
        LogWriter.office365.info("Retention date to check for backupId : " + backupId + " is = " + dateToCheck);
    }

    /**
     * Returns an empty object when there are no schedule details or no cutoff. It returns null
     * when nothing matched, archiving failed or an error was logged inside getOldMailboxItems, so
     * callers must handle both empty and null results.
     */
    public JSONObject deleteOldMailboxItems(Long mailboxId, String guid, MailboxBackupThread mailboxBackupThread) {
        JSONObject result = new JSONObject();
        if (this.backupDetails != null) {
            try {
                if (this.dateToCheck == null)
                    return result;
                return this.getOldMailboxItems(mailboxId, guid, mailboxBackupThread);
            } catch (Exception ex) {
                LogWriter.office365.severe("RetentionTask.deleteOldMailboxItems: Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return result;
    }

    private JSONObject getOldMailboxItems(Long mailboxId, String guid, MailboxBackupThread mailboxBackupThread) {
        String indexName = "";
        JSONObject deletedItemsInfo = null;
        Long itemsDeleted = 0l;
        Long batchSizeDeleted = 0l;
        try {
        	// The pattern is used only if at least one matching index exists; otherwise indexName
        	// stays empty, the whole block is skipped and null is returned.
        	if (ESIndexer.getIndicesWithRetry("o365mailboxcontent_" + backupId + "_*").size() > 0)
                indexName += "o365mailboxcontent_" + backupId + "_*";
            
            HashMap<Long, HashSet<String>> foldersToBeUpdated = new HashMap<>();
            // Starts as the storage path of the collector's node and is used as the grouping key
            // for hits that carry no PATH_ID of their own.
            String pathId = String.valueOf(OnPremStorageUtil.getServicePathDetails(Long.valueOf(backupCollector.nodeDetails.getLong("NODE_ID"))).getLong("PATH_ID"));
            if (!indexName.isEmpty()) {
                // Archiving counts as enabled only when ARCHIVE_REPOSITORY_ID is present and is
                // not -1.
                boolean isArchivingEnabled = (!backupDetails.isNull("ARCHIVE_REPOSITORY_ID") && (backupDetails.getLong("ARCHIVE_REPOSITORY_ID") != -1L));
                ESRetriever retriever = new ESRetriever(indexName);
                // Fetches only the fields read in the loop below, which keeps the hits small.
                retriever.setIncludeAndExcludeFields(new String[]{"BACKUP_IDENTIFIER", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "ITEM_SIZE", "FILE_NAME", "PATH_ID"}, new String[]{});
                BoolQueryBuilder boolquery = new BoolQueryBuilder();
                // Selects this mailbox's items of the retention-applied types that are older than
                // the cutoff.
                boolquery.must(ESQueryUtil.getLessThanRangeQueryBuilder("LAST_MODIFICATION_TIME", dateToCheck.getTime()));
                boolquery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
                boolquery.must(ESQueryUtil.getTermsQueryBuilder("ITEM_TYPE", MailboxExplorerConstants.retentionAppliedMsgTypes));
                retriever.setQuery(boolquery);
                ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
                JSONObject paramsForArchiveTask = new JSONObject();
                String mailboxIdString = mailboxId.toString();;
                HashMap<String, ArrayList<String>> filesToDelete = new HashMap<>();
                ArrayList<String> pathIds = new ArrayList<>();
                for (SearchHit searchHit : searchHits) {
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    String fileName = source.get("FILE_NAME").toString();
                    long backupIdentifier = Long.parseLong(source.get("BACKUP_IDENTIFIER").toString());
                    String folderUvh = source.get("FOLDER_UNIQUE_ID").toString();
                    // Combines the folder unique ID with the collector's current backup
                    // identifier, not the hit's own, for example "abc_42". It is the folder key in
                    // the archive parameters.
                    String folderIdString = folderUvh + "_" + backupCollector.backupIdentifier;
                    // Groups parent folder IDs by the backup identifier of each hit; the set drops
                    // duplicates so each folder is updated once per identifier.
                    if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
                        foldersToBeUpdated.put(backupIdentifier, new HashSet<>());
                    }
                    foldersToBeUpdated.get(backupIdentifier).add(source.get("PARENT_FOLDER_ID").toString());
                    if (searchHit.getIndex().startsWith("o365mailboxcontent_")) {
                        itemsDeleted += 1L;
                        batchSizeDeleted += Long.parseLong(source.get("ITEM_SIZE").toString());
                        // A hit with PATH_ID keeps its stored file name under that path. Without
                        // one, the name is expanded to the backup data path, then the mailbox
                        // guid, then the folder ID, then the file name.
                        if(source.containsKey("PATH_ID")){
                        	pathId = source.get("PATH_ID").toString();
                        }
                        else {
                        	fileName = backupCollector.getBackupDataPath() + File.separator + guid + File.separator + folderUvh + File.separator + fileName;
                        }
                        // filesToDelete maps each path ID to its file list, while pathIds records
                        // each path ID once, in order of first appearance.
                        if (filesToDelete.containsKey(pathId))
                            filesToDelete.get(pathId).add(fileName);
                        else {
                            pathIds.add(pathId);
                            filesToDelete.put(pathId, new ArrayList<>(Arrays.asList(fileName)));
                        }
                        if (isArchivingEnabled) {
                            // Builds the shape {mailboxId: {folders: {folderKey: {selectedItems:
                            // [document ids]}}}}, creating each level the first time it is needed.
                            if (!paramsForArchiveTask.has(mailboxIdString)) {
                                paramsForArchiveTask.put(mailboxIdString, new JSONObject().put("folders", new JSONObject()));
                            }
                            if (!paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").has(folderIdString)) {
                                paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").put(folderIdString, new JSONObject().put("selectedItems", new JSONArray()));
                            }
                            paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").getJSONObject(folderIdString).getJSONArray("selectedItems").put(searchHit.getId());
                        }
                    }
                }
                // No hits means the loop did nothing, so the method returns null before any
                // archiving or deletion.
                if (retriever.getTotalHits() == 0) {
                    LogWriter.office365.info("RetentionTask: Nothing to delete in mailbox [" + mailboxId + "] in schedule [" + backupId + "]");
                    return null;
                }
                
                // Non-empty only when archiving is enabled and at least one content hit was seen.
                if (paramsForArchiveTask.length() > 0) {
                    LogWriter.office365.info("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] started running");
                    Date tempDate = new Date();
                    ArchiveTask archiveTask = new ArchiveTask(backupCollector.accountID, backupId, backupCollector.backupIdentifier, paramsForArchiveTask, backupDetails.getLong("ARCHIVE_REPOSITORY_ID"), backupDetails.isNull("ARCHIVE_PASSWORD") ? null : backupDetails.getString("ARCHIVE_PASSWORD"), backupDetails.getString("SCHEDULE_NAME"));
                    // On failure the method marks the task failed, records a start step and a
                    // linked failure step, and returns null, so no documents or files are deleted.
                    if (!archiveTask.run()) {
                        failed = true;
                        String mailboxUpn = O365ExplorerServer.getMailboxUpn(mailboxId);
                        LogWriter.office365.severe("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] failed(" + archiveTask.getErrorMessage() + ") and hence not applying retention");
                        // Creates the step with tempDate as its start time and returns its id,
                        // which the failure step below is attached to.
                        Long stepId = O365BackupUtil.updateSteps(this.backupCollector.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_archiving_mailbox").put(mailboxUpn), 0L, -1, null, 0L, 0L, tempDate.getTime());
                        // Duration is whole seconds plus one; for example, 2500 ms gives 2 + 1 =
                        // 3.
                        O365BackupUtil.updateSteps(this.backupCollector.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_archiving_mailbox_failed").put(mailboxUpn), (new Date().getTime() - tempDate.getTime()) / 1000L + 1L, 0, archiveTask.getErrorMessage(), 0L, stepId, null);
                        return deletedItemsInfo;
                    }
                    LogWriter.office365.info("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] finished running");
                }

                // Repeats the three conditions of the search so delete-by-query removes the same
                // set of documents that was counted and archived.
                BoolQueryBuilder deleteQuery = new BoolQueryBuilder();
                deleteQuery.must(ESQueryUtil.getLessThanRangeQueryBuilder("LAST_MODIFICATION_TIME", dateToCheck.getTime()));
                deleteQuery.must(ESQueryUtil.getTermsQueryBuilder("ITEM_TYPE", MailboxExplorerConstants.retentionAppliedMsgTypes));
                deleteQuery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
                ESIndexer.deleteByQueryWithRetry(deleteQuery, indexName);
                // Adds the ordered path list under the reserved key "PATH_IDS" to the same map
                // that holds the per-path file lists passed to deleteData.
                filesToDelete.put("PATH_IDS", pathIds);
                // Connects to every collected path before the native delete reads from them.
                this.backupCollector.connectToPath(pathIds);
                StorageManagedNative.deleteData(this.backupCollector.repositoryId, filesToDelete);
                // Walks every backup identifier of the schedule and skips the ones in which no hit
                // had a folder.
                ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
                for (long backupIdentifier : backupIdentifiers) {
                    if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
                        continue;
                    }
                    for (String folderId : foldersToBeUpdated.get(backupIdentifier)) {
                        // For each affected folder, nulls the cached counts at this backup
                        // identifier and later ones.
                        this.updateFolderCountToNull(mailboxId, backupId, backupIdentifier, folderId, mailboxBackupThread);
                    }
                    // Also nulls TOTAL_COUNT on the mailbox-level tree document, whose id has the
                    // form "mailbox_7_42" for mailbox 7 and backup identifier 42.
                    Map<String, Object> source = new HashMap<>();
                    source.put("TOTAL_COUNT", null);
                    this.backupCollector.treeDataDumper.updateDocument(new ESIndexer.Document(O365ExplorerServer.getIndexNameFromBid("o365mailboxtree_" + backupId + "_*", backupIdentifier), "_doc", "mailbox_" + mailboxId + "_" + backupIdentifier).setSource((HashMap) source));
                }
                LogWriter.office365.info("RetentionTask: deleted items from mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indexName + ".");
                // Reports the number of deleted content items and the sum of their ITEM_SIZE
                // values.
                deletedItemsInfo = new JSONObject().put("ITEMS_COUNT", itemsDeleted).put("BATCH_SIZE", batchSizeDeleted);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("RetentionTask.getOldMailboxItems mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indexName + ": Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return deletedItemsInfo;
    }

    /**
     * Finds this folder's tree documents for the mailbox and sets TOTAL_COUNT to null on each one.
     * It passes the folder id, document id and that document's own backup identifier to the backup
     * thread. Errors are logged and swallowed, so the caller's loop carries on with the next
     * folder.
     */
    private void updateFolderCountToNull(long mailboxId, long backupId, long backupIdentifier, String folderId, MailboxBackupThread mailboxBackupThread) {
        try {
            String indexName = "o365mailboxtree_" + backupId + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = new BoolQueryBuilder();
            TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
            TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
            query.must(mailboxIdQuery);
            query.must(typeQuery);
            // Greater-or-equal, so a folder deleted at identifier 40 also invalidates its copies
            // at 41, 42 and later.
            RangeQueryBuilder backupIdentifierQuery = ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
            query.must(backupIdentifierQuery);
            TermQueryBuilder folderIdQuery = ESQueryUtil.getTermQueryBuilder("FOLDER_ID", folderId);
            query.must(folderIdQuery);
            retriever.setQuery(query);
            // Only BACKUP_IDENTIFIER is fetched, because it is the only source field read from
            // each hit.
            retriever.setIncludeAndExcludeFields(new String[]{"BACKUP_IDENTIFIER"}, new String[]{});
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            for (SearchHit searchHit : searchHits) {
                HashMap<String, Object> source = new HashMap<>();
                source.put("TOTAL_COUNT", null);
                this.backupCollector.treeDataDumper.updateDocument(new ESIndexer.Document(searchHit.getIndex(), "_doc", searchHit.getId()).setSource(source));
                mailboxBackupThread.setFoldersToBeUpdated(folderId, searchHit.getId(), Long.parseLong(searchHit.getSourceAsMap().get("BACKUP_IDENTIFIER").toString()));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("RetentionTask.updateFolderCountToNull: Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
}
