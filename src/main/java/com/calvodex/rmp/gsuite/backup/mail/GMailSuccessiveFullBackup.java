package com.calvodex.rmp.gsuite.backup.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.google.api.services.gmail.model.Message;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Backs up the mails of a user against the previous backup point.
 *
 * <br>Messages not present at the previous backup point are backed up in full.<br>
 * Messages whose history-id changed are indexed again with their current labels and history-id.<br>
 * Messages of the previous backup point that are neither unchanged nor modified are indexed as deleted.
 */
public class GMailSuccessiveFullBackup {

    /**
     * Compares the live mailbox with the previous backup point in batches of 500 ids: new ids are
     * backed up raw, changed history ids are reindexed, and previously stored ids absent from the
     * live set are marked deleted.
     */
    private final GMailBackupThread mailBackupThread;
    private final GRequestUtil.GBatchRequest<GMailMessageParser, Message> batchRequest;
    private final ArrayList<String> messagesToBeBackedUp = new ArrayList<>(500);
    private final ArrayList<String> messagesModified = new ArrayList<>(500);
    private final HashSet<String> messagesModifiedOrDeleted = CollectionUtil.newHashSetWithExpectedSize(500);
    private final ArrayList<String> messagesDeleted = new ArrayList<>(500);
    private BigInteger startHistoryIdToCheck = null;
    private BigInteger endHistoryIdToCheck = null;

    GMailSuccessiveFullBackup(GMailBackupThread mailBackupThread) {
        this.mailBackupThread = mailBackupThread;
        batchRequest = new GRequestUtil.GBatchRequest<>(this.mailBackupThread.service, new GMailMessageParser(mailBackupThread), mailBackupThread.userBackupThread.errorHandler);
    }

    /**
     * Initializes the {@link GRequestUtil.GBatchRequest} instance.
     */
    void initialize() {

        batchRequest.initialize();
    }

    /**
     * Adds the messages to the temporary table for further processing.
     *
     * @param messageIdList The messages to be added.
     */
    void addToMessagesToBeSynced(List<Message> messageIdList) {

        GBackupTempTableDumper tempTableDumper = mailBackupThread.backupCollector.getTempTableDumper();
        long userUniqueId = mailBackupThread.userBackupThread.getUserUniqueId();
        for (Message message : messageIdList) {
            // Status 1 marks ids listed from the live mailbox; checkMessages later adds status 2
            // rows for modified ids, and the deleted-check reads those.
            tempTableDumper.addRow(userUniqueId, message.getId(), 0, 1);
        }
    }

    /**
     * Retrieves the messages from the temporary table and checks them for further processing.
     * Forcefully checks the messages for further processing.
     */
    void finish() {

        try {
            GBackupTempTableDumper tempTableDumper = mailBackupThread.backupCollector.getTempTableDumper();
            // Rows buffered by addToMessagesToBeSynced must reach the table before they are
            // counted and paged.
            tempTableDumper.flush();
            int pageSize = 10;
            int pageNo = 0;
            int totalCount = tempTableDumper.getCount(mailBackupThread.userBackupThread.getUserUniqueId(), 0, 1);
            // For example, 23 ids give 3 pages of 10, 10 and 3; the last page asks for only the
            // rows that remain.
            int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
            ArrayList<String> messagesToBeSynced = new ArrayList<>(pageSize);

            while (pageNo < totalPages) {
                if (mailBackupThread.isForceTerminated()) {
                    return;
                }
                int size = pageSize;
                if ((pageNo == totalPages - 1)) {
                    size = totalCount - pageNo * pageSize;
                }
                // Row offsets start at 1, so page 0 reads rows 1 to 10 and page 1 reads rows 11 to
                // 20.
                Iterator<Row> rows = tempTableDumper.getRows(mailBackupThread.userBackupThread.getUserUniqueId(), 0, 1, (pageNo++ * pageSize) + 1, size, null, null);
                while (rows.hasNext()) {
                    messagesToBeSynced.add((String) rows.next().get("OBJ_ID"));
                }
                messagesToBeBackedUp.addAll(messagesToBeSynced);
                // Minimal format only fills the parser's history-id map; backupMessages clears
                // messagesToBeSynced, so the list can be reused for the next page.
                backupMessages(messagesToBeSynced, mailBackupThread.MINIMAL_FORMAT);
                checkMessages(false);
            }
        } catch (Exception e) {
            mailBackupThread.terminate(e);
        }
        // Runs even after a failure or early exit so ids still pending below the 500 threshold are
        // handled; checkMessages re-tests termination itself.
        checkMessages(true);
    }

    /**
     * Checks for the further processing of the messages.
     *
     * @param forceBackup if true, checks for the messages forcefully, if false, checks only if the batch size threshold is met.
     */
    private void checkMessages(boolean forceBackup) {

        try {
            if (forceBackup && messagesToBeBackedUp.size() > 0 || messagesToBeBackedUp.size() >= 500) {
                // Sorting is required because matches are found with binarySearch, and each
                // resulting index must line up with historyIds, which is built in this order.
                Collections.sort(messagesToBeBackedUp);

                if (mailBackupThread.isForceTerminated()) {
                    messagesToBeBackedUp.clear();
                    return;
                }

                ArrayList<BigInteger> historyIds = new ArrayList<>(messagesToBeBackedUp.size());
                for (String messageId : messagesToBeBackedUp) {
                    historyIds.add(batchRequest.getCallback().getHistoryId(messageId));
                }

                if (endHistoryIdToCheck != null) {
                    // Each pass scans the history range beginning where the previous pass's
                    // unchanged messages ended, so prior items in between are checked for deletion
                    // exactly once.
                    startHistoryIdToCheck = new BigInteger(endHistoryIdToCheck.toString());
                }
                endHistoryIdToCheck = null;

                /*
                  Retrieves the messages at the previous backup point which match the ones in messagesToBeBackedUp.
                  If the history id is changed, adds them to messagesModified else marks it as unchanged.
                */
                ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(
                        mailBackupThread.userBackupThread.getUserUniqueId(),
                        mailBackupThread.backupCollector.getBackupId(),
                        mailBackupThread.backupCollector.getLastBackupIdentifier(),
                        new IterableWithSize<>(messagesToBeBackedUp), new ArrayList<>(Arrays.asList("id", "history_id"))
                );

                ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsAtPrevBackupPoint.size());
                HashSet<String> unmodifiedMessages = CollectionUtil.newHashSetWithExpectedSize(itemsAtPrevBackupPoint.size());
                for (Map<String, Object> item : itemsAtPrevBackupPoint) {
                    int index = Collections.binarySearch(messagesToBeBackedUp, (String) item.get("id"));

                    if (index >= 0) {
                        // Same id with a different history id means a modification; a status 2 row
                        // records that the id is still live, so the deleted-check won't pick it
                        // up.
                        if (historyIds.get(index).compareTo(new BigInteger(item.get("history_id").toString())) != 0) {
                            mailBackupThread.backupCollector.getTempTableDumper().addRow(mailBackupThread.userBackupThread.getUserUniqueId(), (String) item.get("id"), 0, 2);
                            messagesModified.add(messagesToBeBackedUp.get(index));
                        } else {
                            unmodifiedMessages.add(messagesToBeBackedUp.get(index));
                            // Tracks the highest history id among unchanged messages; it becomes
                            // the upper bound of the previous-point range scanned for deletions.
                            if (endHistoryIdToCheck == null || endHistoryIdToCheck.compareTo(new BigInteger(historyIds.get(index).toString())) < 0) {
                                endHistoryIdToCheck = new BigInteger(historyIds.get(index).toString());
                            }
                        }
                        toRemoveIndices.add(index);
                    }
                }
                // Matched ids are removed from both parallel lists at the same indices; whatever
                // remains is absent from the previous point and needs a full backup.
                CollectionUtil.remove(messagesToBeBackedUp, toRemoveIndices);
                CollectionUtil.remove(historyIds, toRemoveIndices);
                if (forceBackup) {
                    // On the final pass the upper bound is cleared, so the scan runs to the end of
                    // the previous point's history range.
                    endHistoryIdToCheck = null;
                }
                itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(
                        mailBackupThread.userBackupThread.getUserUniqueId(),
                        mailBackupThread.backupCollector.getBackupId(),
                        mailBackupThread.backupCollector.getLastBackupIdentifier(),
                        startHistoryIdToCheck,
                        endHistoryIdToCheck
                );

                for (Map<String, Object> item : itemsAtPrevBackupPoint) {

                    // Prior items in the range that are neither being newly backed up nor
                    // unchanged are candidates; the status 2 check later separates modified ones
                    // from deleted ones.
                    if (Collections.binarySearch(messagesToBeBackedUp, (String) item.get("id")) < 0 && !unmodifiedMessages.contains((String) item.get("id"))) {
                        messagesModifiedOrDeleted.add((String) item.get("id"));
                    }
                }
                handleMessagesToBeBackedUp(forceBackup);
                handleMessagesModified(forceBackup);
                handleMessagesModifiedOrDeleted(forceBackup);
                messagesToBeBackedUp.clear();
            }
        } catch (Exception ex) {
            mailBackupThread.terminate(ex);
        }
    }

    /**
     * Handles the new messages requested from the live.
     *
     * @param forceBackup if true, backs up the messages forcefully, if false, backs up only if the batch size threshold is met.
     */
    private void handleMessagesToBeBackedUp(boolean forceBackup) {

        ArrayList<String> messages = new ArrayList<>();
        for (String messageId : messagesToBeBackedUp) {
            messages.add(messageId);
            // backupMessages clears the list after each send, so batches hold at most 10 ids; a
            // remainder under 10 is sent as a final batch before messagesToBeBackedUp is
            // cleared.
            if (messages.size() >= 10) {
                backupMessages(messages, mailBackupThread.RAW_FORMAT);
            }
        }
        if (messages.size() > 0) {
            backupMessages(messages, mailBackupThread.RAW_FORMAT);
        }
    }

    /**
     * Handles the messages that are modified.
     *
     * @param forceBackup if true, backs up the messages forcefully, if false, backs up only if the batch size threshold is met.
     */
    private void handleMessagesModified(boolean forceBackup) {

        if ((forceBackup && messagesModified.size() > 0) || messagesModified.size() >= 500) {
            if (mailBackupThread.isForceTerminated()) {
                messagesModified.clear();
                return;
            }

            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(
                    mailBackupThread.userBackupThread.getUserUniqueId(),
                    mailBackupThread.backupCollector.getBackupId(),
                    mailBackupThread.backupCollector.getLastBackupIdentifier(),
                    new IterableWithSize<>(messagesModified),
                    null
            );

            long backupIdentifier = mailBackupThread.backupCollector.getBackupIdentifier();
            GESDumper mailboxContentDumper = mailBackupThread.backupCollector.getMailboxContentDumper();
            for (Map<String, Object> item : itemsAtPrevBackupPoint) {
                // The prior copy is first reindexed as deleted at this backup point, then indexed
                // again as live with the new history id and labels.
                item.put("backup_identifier", backupIdentifier);
                item.put("is_deleted", true);
                item.put("deletion_indicator_flag", (backupIdentifier << 1));
                item.remove("history_id");

                mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), mailBackupThread.userBackupThread.indexedDocsCountContent);
                item.put("is_deleted", false);
                item.put("deletion_indicator_flag", ((backupIdentifier << 1) | 1));
                item.put("history_id", batchRequest.getCallback().getHistoryId((String) item.get("id")));
                mailBackupThread.setHistoryIdForModifiedOrDeleted(batchRequest.getCallback().getHistoryId((String) item.get("id")));
                // Removing the entry here returns its labels and stops the same id from being
                // handled as modified twice.
                List<String> labelIds = (List<String>) batchRequest.getCallback().removeModifiedMessage((String) item.get("id")).get("labels");
                item.put("label_ids", labelIds);
                item.put("label_names", mailBackupThread.getLabelNamesFromIds(labelIds));
                mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), mailBackupThread.userBackupThread.indexedDocsCountContent);

            }
            messagesModified.clear();
        }
    }

    /**
     * Handles the items that are modified or deleted.
     *
     * @param forceBackup if true, backs up the messages forcefully, if false, backs up only if the batch size threshold is met.
     */
    private void handleMessagesModifiedOrDeleted(boolean forceBackup) {

        if ((forceBackup && messagesModifiedOrDeleted.size() > 0) || messagesModifiedOrDeleted.size() >= 500) {
            if (mailBackupThread.isForceTerminated()) {
                messagesModifiedOrDeleted.clear();
                return;
            }

            try {
                GBackupTempTableDumper tempTableDumper = mailBackupThread.backupCollector.getTempTableDumper();
                // Status 2 rows added in checkMessages may still be buffered; they must be flushed
                // so they are visible to the query below.
                tempTableDumper.flush();
                Iterator<Row> rows = tempTableDumper.getRows(
                        mailBackupThread.userBackupThread.getUserUniqueId(),
                        0,
                        2,
                        -1,
                        -1,
                        new Criteria(Column.getColumn(tempTableDumper.getTableName(), "OBJ_ID"), messagesModifiedOrDeleted.toArray(), QueryConstants.IN),
                        null
                );
                while (rows.hasNext()) {
                    // Ids with a status 2 row were confirmed modified; only the ids left over are
                    // treated as deleted.
                    messagesModifiedOrDeleted.remove(rows.next().get("OBJ_ID").toString());
                }
                messagesDeleted.addAll(messagesModifiedOrDeleted);
                handleMessagesDeleted(forceBackup);
            } catch (Exception e) {
                mailBackupThread.terminate(e);
            }

            messagesModifiedOrDeleted.clear();
        }
    }

    /**
     * Handles the items that are deleted.
     *
     * @param forceBackup if true, backs up the messages forcefully, if false, backs up only if the batch size threshold is met.
     */
    private void handleMessagesDeleted(boolean forceBackup) {

        if (forceBackup && messagesDeleted.size() > 0 || messagesDeleted.size() >= 500) {
            if (mailBackupThread.isForceTerminated()) {
                messagesDeleted.clear();
                return;
            }
            long backupIdentifier = mailBackupThread.backupCollector.getBackupIdentifier();
            // Low bit zero marks a deleted copy for this backup point, matching the live flag with
            // low bit one.
            long deletionIndicatorFlag = backupIdentifier << 1;
            long userUniqueId = mailBackupThread.userBackupThread.getUserUniqueId();
            GESDumper mailboxContentDumper = mailBackupThread.backupCollector.getMailboxContentDumper();

            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(
                    mailBackupThread.userBackupThread.getUserUniqueId(),
                    mailBackupThread.backupCollector.getBackupId(),
                    mailBackupThread.backupCollector.getLastBackupIdentifier(),
                    new IterableWithSize<>(messagesDeleted),
                    new ArrayList<>(Arrays.asList("id", "last_modified_time", "label_ids", "internal_date"))
            );
            for (Map<String, Object> item : itemsAtPrevBackupPoint) {

                item.put("user_unique_id", userUniqueId);
                item.put("type", "mail");
                item.put("backup_identifier", backupIdentifier);
                item.put("is_deleted", true);
                item.put("deletion_indicator_flag", deletionIndicatorFlag);

                mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), mailBackupThread.userBackupThread.indexedDocsCountContent);
            }
            messagesDeleted.clear();
        }
    }

    /**
     * Requests the messages from the live. Metadata of the messages are handled in the callback.
     *
     * @param messageIds The ids of the messages requested for.
     * @param format     The format in which the messages are requested.
     */
    private void backupMessages(ArrayList<String> messageIds, String format) {

        if (mailBackupThread.isForceTerminated()) {
            return;
        }
        try {
            // The callback format is switched before requests are queued because a single parser
            // instance serves both minimal and raw batches.
            batchRequest.initializeBatch(true);
            batchRequest.getCallback().setFormat(format);
            for (String messageId : messageIds) {
                batchRequest.add(mailBackupThread.service.users().messages().get(mailBackupThread.userBackupThread.getUserId(), messageId).setFormat(format));
            }
            batchRequest.execute();
            if (batchRequest.isBatchSuccessful()) {
                if (!mailBackupThread.isForceTerminated()) {
                    // The history checkpoint advances only when the batch succeeded and the thread
                    // was not stopped while it ran.
                    mailBackupThread.setHistoryIdOfLastSuccessfulBatch();
                }
            } else {
                mailBackupThread.terminate(batchRequest.getUniqueFailureMessage());
            }
        } catch (Exception e) {
            mailBackupThread.terminate(e);
        }
        // The list is cleared even after a failure, so callers always get it back empty.
        messageIds.clear();
    }
}
