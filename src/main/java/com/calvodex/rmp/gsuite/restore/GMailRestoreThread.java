/*
 * Restores one user's backed-up Gmail labels and messages into a target mailbox through the Gmail
 * API, working from ids listed in a temp table. runTask first recreates missing labels, then sends
 * messages through queues that are each flushed at 100 entries (message queues also at 20 MiB):
 * existing messages are fetched to decide whether to skip them or change their labels, and absent
 * ones are inserted from stored raw data. Label passes fill labelsWithNewId, failedLabels and
 * restoreLabel, and the message passes read them, so labels must be processed first. Every label
 * and message outcome is indexed into Elasticsearch through the two dumpers.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.LabelColor;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class GMailRestoreThread extends GRestoreWorkerThread {

    /**
     * Parent collector, reached through the user thread; supplies dumpers, backup ids, restore
     * options and the name of the extra restore label.
     */
    private final GRestoreCollector restoreCollector;
    private final GUserRestoreThread userRestoreThread;

    private final String defaultLabelListVisibility = "labelShow";
    private final String defaultMessageListVisibility = "show";

    private final GESDumper mailboxContentDumper;
    private final GESDumper mailboxTreeDumper;
    private final GRestoreTempTableDumper tempTableDumper;

    private Gmail service = null;
    private final String targetUserId;
    /**
     * Live id of the extra label put on every restored or modified message; stays null when the
     * collector names no such label or its lookup or creation fails.
     */
    private String restoreLabel;
    /**
     * Used only for the minimal-format get requests that check whether backed-up messages still
     * exist in the target mailbox.
     */
    private GRequestUtil.GBatchRequest<GRequestUtil.GMailMessageCallback, Message> messageBatchRequest;
    /**
     * Shared by the insert pass and the modify pass in restoreItems(boolean), which run one after
     * the other and re-initialize it each time.
     */
    private GRequestUtil.GBatchRequest<GRequestUtil.GMailMessageCallback, Message> messageBatchRequest1;
    private GRequestUtil.GBatchRequest<GRequestUtil.GMailLabelCallback, Label> labelBatchRequest;

    /**
     * Backup label id to the live label id it was matched or created as; ids with no entry are
     * used unchanged when labels are applied to messages.
     */
    private final HashMap<String, String> labelsWithNewId = new HashMap<>();
    /**
     * Live label name in lower case to live label id, so a backed-up label whose name matches an
     * existing one ignoring case is reused, not created again.
     */
    private final HashMap<String, String> labelsInLive = new HashMap<>();
    private final HashMap<String, Map<String, Object>> labelsToBeChecked = new HashMap<>(); // Map<LabelId, LabelData>
    private final HashMap<String, Map<String, Object>> labelsToBeRestored = new HashMap<>(); // Map<LabelId, LabelData>
    private final TupleList<String, Map<String, Object>> itemsToBeChecked = new TupleList<>(); // Map<MessageId, MessageData>
    private final TupleList<String, Map<String, Object>> itemsToBeRestored = new TupleList<>(); // Map<MessageId, MessageData>
    private long itemsToBeRestoredSize = 0;
    private final TupleList<String, Map<String, Object>> itemsToBeModified = new TupleList<>(); // Map<MessageId, MessageData>
    private long itemsToBeModifiedSize = 0;

    /**
     * Backup label ids whose check or creation failed; these are left out of every insert and
     * modify request.
     */
    private final HashSet<String> failedLabels = new HashSet<>();

    private final long repositoryId;
    private final String secretKey;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; a message queue is flushed once the summed "size"
     * fields of its entries reach this, even below 100 entries.
     */
    private final long batchSizeBytes = 20 * 1024 * 1024;

    /**
     * Must be built by a GUserRestoreThread whose parent is a GRestoreCollector, since the parent
     * is cast without a check.
     */
    GMailRestoreThread(GUserRestoreThread userRestoreThread, String targetUserId) {
        this.userRestoreThread = userRestoreThread;
        this.restoreCollector = ((GRestoreCollector) this.userRestoreThread.getParent());
        this.mailboxTreeDumper = this.restoreCollector.getMailboxTreeDumper();
        this.mailboxContentDumper = this.restoreCollector.getMailboxContentDumper();
        this.tempTableDumper = this.restoreCollector.getTempTableDumper();
        this.targetUserId = targetUserId;
        this.repositoryId = this.restoreCollector.getRepositoryId();
        this.secretKey = this.userRestoreThread.getSecretKey();
        doNotSetUserInterruptionErrorMessage();
        GUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public void runTask() {
        try {
            GUtil.getLogger().logMessage("info", this + " started");
            // When the temp table has no rows for this user, the thread ends before any Gmail
            // service or batch is created.
            if(tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 0, null, null) == 0){
                return;
            }
            initialize();
            // Messages are handled only when the label pass returns true, because inserts and
            // modifications map label ids through the results of that pass.
            if(restoreLabels()){
                restoreItems();
            }
        } catch (Exception e) {
            setFailureMessage(e);
        } finally {
            GUtil.getLogger().logMessage("info", this + " completed. Status: " + this.getStatusString());
        }
    }

    private void initialize() {
        // The three batches share one Gmail service built from the user's credential and report
        // errors to the user thread's handler.
        this.service = GServicesHandler.getGmailService(userRestoreThread.getCredential());
        this.messageBatchRequest = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GMailMessageCallback(), userRestoreThread.errorHandler);
        this.messageBatchRequest.initialize();
        this.messageBatchRequest1 = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GMailMessageCallback(), userRestoreThread.errorHandler);
        this.messageBatchRequest1.initialize();
        this.labelBatchRequest = new GRequestUtil.GBatchRequest<>(service, new GRequestUtil.GMailLabelCallback(), userRestoreThread.errorHandler);
        this.labelBatchRequest.initialize();
    }

    private boolean restoreLabels() {
        try {
            if(isForceTerminated()){
                return false;
            }
            // All labels already in the target mailbox are loaded first, so later steps can match
            // backed-up and restore labels to them by name.
            ListLabelsResponse listLabelsResponse = GRequestUtil.execute(service.users().labels().list(targetUserId), userRestoreThread.errorHandler);
            for(Label label:listLabelsResponse.getLabels()){
                labelsInLive.put(label.getName().toLowerCase(), label.getId());
            }
            // Kept as a double so totalCount / pageSize divides without truncation before ceil;
            // for example 250 labels give 3 pages, read from offsets 1, 101 and 201 with sizes
            // 100, 100 and 50.
            double pageSize = 100;
            // When the count is 0, totalPages is 0 and the loop body never runs.
            for (int pageNo = 0, totalCount = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 0, "mail_label", null),
                         totalPages = (int)Math.ceil(totalCount/pageSize); pageNo < totalPages;) {
                if(isForceTerminated()){
                    return false;
                }
                int size = (int)pageSize;
                if(pageNo == totalPages - 1){
                    size = totalCount - pageNo * size;
                }
                // pageNo++ is evaluated inside the offset, so the offset uses the current page,
                // offsets start at 1, and the counter moves on for the next pass.
                addToLabelsToBeChecked(tempTableDumper.getIds(userRestoreThread.getUserUniqueId(), 0, "mail_label", null, pageNo++ * (int)pageSize + 1, size));
            }
            // Final flushes with force set handle the fewer-than-100 labels left after paging,
            // checking them before the creation queue is drained.
            checkRestoreLabel(true);
            restoreLabels(true);
            String restoreLabelName = restoreCollector.getMailRestoreLabel();
            if(restoreLabelName != null && !isForceTerminated()) {
                try {
                    // The restore label is reused when a live label has the same name ignoring
                    // case, and otherwise created with the default visibilities.
                    restoreLabel = labelsInLive.containsKey(restoreLabelName.toLowerCase())?labelsInLive.get(restoreLabelName.toLowerCase()):GRequestUtil.execute(service.users().labels().create(targetUserId,
                            new Label().setName(restoreLabelName).setLabelListVisibility(defaultLabelListVisibility).setMessageListVisibility(defaultMessageListVisibility)), userRestoreThread.errorHandler).getId();
                } catch (Exception e) {
                    GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                    GUtil.getLogger().logMessage("severe", this + " - Failed to restore label - " + restoreLabelName + " (new)");
                    // A failure here is recorded but the method still returns true, so messages
                    // are restored without the extra label because restoreLabel stays null.
                    setFailureMessage("Failed to restore label - "+ restoreLabelName + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                }
            }
            return true;
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
            setFailureMessage("Failed to restore labels ("+ new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
            return false;
        }
    }

    private void addToLabelsToBeChecked(String[] items) {
        // Fetches the backed-up label documents for one page of ids; a null result means the
        // repository lookup failed, which terminates the thread.
        ArrayList<SearchHit> labelSearchHits = GBackupExplorerServer.getMailLabelSearchHits(null, restoreCollector.getBackupId(), userRestoreThread.getBackupIdentifier()
                , userRestoreThread.getUserUniqueId(), new IterableWithSize<>(items));
        if(labelSearchHits == null)
        {
            terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
            return;
        }
        for (SearchHit labelHit : labelSearchHits) {
            Map<String, Object> source = labelHit.getSourceAsMap();
            // Entries are keyed by the backup label id, so a repeated id replaces the earlier
            // source.
            labelsToBeChecked.put((String) source.get("id"), source);
            // Called after each label so the check batch is sent as soon as 100 labels are
            // pending.
            checkRestoreLabel(false);
        }
    }

    /**
     * Sends a batch of get requests by backup label id and treats every label not reported
     * successful as needing to be recreated in the target mailbox; runs when 100 labels are
     * pending, or when forced with any pending.
     */
    private void checkRestoreLabel(boolean forceRestore){
        if ((forceRestore && labelsToBeChecked.size() > 0) || labelsToBeChecked.size() >= 100) {
            if(isForceTerminated()){
                // On forced termination, pending labels are dropped unchecked.
                labelsToBeChecked.clear();
                return;
            }
            try {
                ArrayList<String> toRemove = new ArrayList<>(labelsToBeChecked.size());
                labelBatchRequest.initializeBatch(false);
                for (String labelId : labelsToBeChecked.keySet()) {
                    try {
                        labelBatchRequest.add(service.users().labels().get(targetUserId, labelId));
                    } catch (Exception e) {
                        // Ids whose request could not be added are taken out of the batch and
                        // marked failed, so no later message uses them.
                        toRemove.add(labelId);
                        failedLabels.add(labelId);
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore label - " + labelsToBeChecked.get(labelId).get("name")
                                + " (" + labelsToBeChecked.get(labelId).get("id") + ")(" + labelsToBeChecked.get(labelId).get("docId") + ")");
                        setFailureMessage("Failed to restore label - "+ labelsToBeChecked.get(labelId).get("name") + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                    }
                    // Each pending label is indexed to the tree index here, whether or not its get
                    // request was added.
                    indexLabelToES(labelsToBeChecked.get(labelId));
                }
                CollectionUtil.remove(labelsToBeChecked, toRemove);
                labelBatchRequest.execute();
                // Ids the callback reports as successful are removed, leaving only labels to be
                // recreated.
                for (String labelId : labelBatchRequest.getCallback().getSuccessfulLabelIds()) {
                    labelsToBeChecked.remove(labelId);
                }
                for(String labelId:labelsToBeChecked.keySet()){
                    labelsToBeRestored.put(labelId, labelsToBeChecked.get(labelId));
                    // Called after each move so the creation queue flushes once it reaches 100
                    // labels.
                    restoreLabels(false);
                }
            }catch (Exception e){
                setFailureMessage(e);
            }
            labelsToBeChecked.clear();
        }
    }

    /**
     * Creates the labels queued by checkRestoreLabel, or maps them to a live label with the same
     * name ignoring case, recording the result in labelsWithNewId; runs at 100 pending, or when
     * forced with any pending.
     */
    private void restoreLabels(boolean forceRestore){
        if ((forceRestore && labelsToBeRestored.size() > 0) || labelsToBeRestored.size() >= 100) {
            // When label restore is turned off in the collector, queued labels are dropped, so
            // labelsWithNewId stays empty and backed-up ids pass through unchanged.
            if(isForceTerminated() || !restoreCollector.isRestoreMailLabels()){
                labelsToBeRestored.clear();
                return;
            }
            try {
                for (String labelId : labelsToBeRestored.keySet()) {
                    Map<String, Object> source = labelsToBeRestored.get(labelId);
                    String labelListVisibility = (String) source.get("label_list_visibility");
                    if(labelListVisibility == null){
                        labelListVisibility = defaultLabelListVisibility;
                    }
                    String messageListVisibility = (String) source.get("message_list_visibility");
                    if(messageListVisibility == null){
                        messageListVisibility = defaultMessageListVisibility;
                    }
                    String backgroundColor = (String) source.get("background_color");
                    String textColor = (String) source.get("text_color");
                    LabelColor labelColor = null;
                    // A color is sent only when the backup has a background or text color;
                    // otherwise the label is created without one.
                    if(backgroundColor != null || textColor != null){
                        labelColor = new LabelColor().setBackgroundColor(backgroundColor).setTextColor(textColor);
                    }
                    try {
                        labelsWithNewId.put(labelId, labelsInLive.containsKey(((String) source.get("name")).toLowerCase())?labelsInLive.get(((String) source.get("name")).toLowerCase())
                                :GRequestUtil.execute(service.users().labels().create(targetUserId,
                                        new Label().setName((String) source.get("name")).setLabelListVisibility(labelListVisibility).setMessageListVisibility(messageListVisibility).setColor(labelColor)), userRestoreThread.errorHandler).getId());
                    } catch (Exception e) {
                        // A failed creation leaves no entry in labelsWithNewId, and the id in
                        // failedLabels keeps it out of every message request.
                        failedLabels.add(labelId);
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore label - " + source.get("name")
                                + " (" + source.get("id") + ")(" + source.get("docId") + ")");
                        setFailureMessage("Failed to restore label - "+ source.get("name") + " (" + new GErrorHandlerAPI.ErrorsList(e).getErrorMessage() + ")");
                    }
                }
            }catch (Exception e){
                setFailureMessage(e);
            }
            labelsToBeRestored.clear();
        }
    }

    private void restoreItems() {
        try {
            // Same paging as for labels: pages of 100 from offset 1, the last page sized by the
            // remainder.
            double pageSize = 100;
            for (int pageNo = 0, totalCount = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 0, "mail", null),
                         totalPages = (int)Math.ceil(totalCount/pageSize); pageNo < totalPages;) {
                if(isForceTerminated()){
                    return;
                }
                int size = (int)pageSize;
                if(pageNo == totalPages - 1){
                    size = totalCount - pageNo * size;
                }
                String[] itemIds = tempTableDumper.getIds(userRestoreThread.getUserUniqueId(), 0, "mail", null, pageNo++ * (int)pageSize + 1, size);
                // Loads the backed-up message documents for one page; a null result terminates the
                // thread with a repository read error.
                ArrayList<Map<String, Object>> items = GItemsExplorerServer.getMailItems(userRestoreThread.getUserUniqueId(),
                        restoreCollector.getBackupId(), userRestoreThread.getBackupIdentifier(), itemIds);
                if(items == null)
                {
                    terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                    return;
                }
                addToItemsToBeChecked(items);
            }
            // Flush order matters: forcing checkRestore can queue the last inserts and
            // modifications, which the forced restoreItems then sends.
            checkRestore(true);
            restoreItems(true);
        }catch (Exception e){
            setFailureMessage(e);
        }
    }

    /**
     * Queues messages by id and lets checkRestore send a check batch each time 100 are pending.
     */
    private void addToItemsToBeChecked(ArrayList<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            itemsToBeChecked.add((String) item.get("id"), item);
            checkRestore(false);
        }
    }

    /**
     * Splits pending messages three ways: those already in the mailbox are skipped or queued to
     * have labels changed, and those not returned by the get batch are queued for insert.
     */
    private void checkRestore(boolean forceRestore){
        if ((forceRestore && itemsToBeChecked.size() > 0) || itemsToBeChecked.size() >= 100) {
            if(isForceTerminated()){
                itemsToBeChecked.clear();
                return;
            }
            // When the collector holds target user details, no live check is done and every
            // pending message is queued for insert.
            if(restoreCollector.getTargetUserDetails() != null){
                addToItemsToBeRestored(itemsToBeChecked);
                itemsToBeChecked.clear();
                return;
            }
            try {
                ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeChecked.size());
                // Sorting by message id lets each returned message be found by binary search;
                // removing entries by index keeps that order.
                itemsToBeChecked.sortBasedOnFirst();
                messageBatchRequest.initializeBatch(false);
                for (int i=0;i<itemsToBeChecked.size();i++) {
                    String messageId = itemsToBeChecked.get(i).getFirst();
                    try {
                        // Minimal format returns the ids, label ids and history id needed for the
                        // comparison, not the message content.
                        messageBatchRequest.add(service.users().messages().get(targetUserId, messageId).setFormat("minimal"));
                    } catch (Exception e) {
                        // Indices are positions in the sorted list and are removed together after
                        // the loop, so removal does not shift the positions still being read.
                        toRemoveIndices.add(i);
                        GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore message - " + itemsToBeChecked.get(i).getSecond().get("subject")
                                + " (" + itemsToBeChecked.get(i).getSecond().get("id") + ")(" + itemsToBeChecked.get(i).getSecond().get("docId") + ")");

                        indexFailedItemToES(itemsToBeChecked.get(i).getSecond(), e);
                        userRestoreThread.setFailedItems(1);
                    }
                }
                itemsToBeChecked.remove(toRemoveIndices);
                messageBatchRequest.execute();
                toRemoveIndices = new ArrayList<>(messageBatchRequest.getCallback().getSuccessfulMessages().size());
                for (Message message : messageBatchRequest.getCallback().getSuccessfulMessages()) {
                    int index = itemsToBeChecked.binarySearchBasedOnFirst(message.getId());
                    Map<String, Object> backedUpMessage = itemsToBeChecked.get(index).getSecond();
                    // With no extra restore label and an equal history id, the live message is
                    // taken as unchanged and skipped.
                    if(restoreLabel == null && message.getHistoryId().compareTo(new BigInteger(backedUpMessage.get("history_id").toString())) == 0){
                        userRestoreThread.setSkippedItems(1);
                        indexSkippedItemToES(backedUpMessage);
                    }else if(restoreCollector.isRestoreMailLabels()){
                        // The difference is taken on live ids, so labelsToAdd gets the
                        // backed-up labels the live message lacks, and labelsToRemove gets the
                        // live labels that are not in the backup.
                        List<String> labelsToAdd = new ArrayList<>();
                        // Backup label ids are mapped to live ids first so the comparison with the
                        // live message uses the same ids; for example backup [L1, INBOX] with L1
                        // mapped to N1 against live [INBOX, STARRED] leaves labelsToAdd [N1] and
                        // labelsToRemove [STARRED].
                        if (backedUpMessage.get("label_ids") != null) {
                            for (String labelId : (List<String>) backedUpMessage.get("label_ids")) {
                                labelsToAdd.add(labelsWithNewId.getOrDefault(labelId, labelId));
                            }
                        }
                        List<String> labelsToRemove = new ArrayList<>();
                        if (message.getLabelIds() != null) {
                            for (String labelInLive : message.getLabelIds()) {
                                if (labelsToAdd.contains(labelInLive)) {
                                    labelsToAdd.remove(labelInLive);
                                }else{
                                    labelsToRemove.add(labelInLive);
                                }
                            }
                        }
                        // The extra restore label is always kept: it is added when absent and
                        // taken off the removal list when the live message already has it.
                        if (restoreLabel != null && !labelsToAdd.contains(restoreLabel)) {
                            labelsToAdd.add(restoreLabel);
                            labelsToRemove.remove(restoreLabel);
                        }
                        // A modify request is queued only when some label would change; otherwise
                        // the message counts as skipped.
                        if(labelsToAdd.size()+labelsToRemove.size() > 0){
                            backedUpMessage.put("labelsToAdd", labelsToAdd);
                            backedUpMessage.put("labelsToRemove", labelsToRemove);
                            // The message size counts toward the 20 MiB limit of the modify queue,
                            // and restoreItems(false) flushes it when a limit is reached.
                            itemsToBeModified.add(itemsToBeChecked.get(index).getFirst(), backedUpMessage);
                            itemsToBeModifiedSize += Long.parseLong(backedUpMessage.get("size").toString());
                            restoreItems(false);
                        }else{
                            userRestoreThread.setSkippedItems(1);
                            indexSkippedItemToES(backedUpMessage);
                        }
                    }else{
                        // With label restore turned off, only the extra restore label is added,
                        // and only when the live message lacks it.
                        if (restoreLabel != null && (message.getLabelIds() == null || !message.getLabelIds().contains(restoreLabel))) {
                            backedUpMessage.put("labelsToAdd", new ArrayList<>(Collections.singletonList(restoreLabel)));
                            backedUpMessage.put("labelsToRemove", new ArrayList<>());
                            itemsToBeModified.add(itemsToBeChecked.get(index).getFirst(), backedUpMessage);
                            itemsToBeModifiedSize += Long.parseLong(backedUpMessage.get("size").toString());
                            restoreItems(false);
                        }else{
                            userRestoreThread.setSkippedItems(1);
                            indexSkippedItemToES(backedUpMessage);
                        }
                    }
                    // Every message handled above is removed by index after the loop, so only ids
                    // the get batch did not return remain pending.
                    toRemoveIndices.add(index);
                }
                itemsToBeChecked.remove(toRemoveIndices);
                // Whatever is still pending, messages not found in the target mailbox, is queued
                // for insert.
                addToItemsToBeRestored(itemsToBeChecked);
            }catch (Exception e){
                setFailureMessage(e);
            }
            itemsToBeChecked.clear();
        }
    }

    /**
     * Each added message updates the byte total of the insert queue and may flush it at once, so a
     * batch never grows past 100 entries.
     */
    private void addToItemsToBeRestored(TupleList<String, Map<String, Object>> items) {
        for (int i=0;i<items.size();i++) {
            itemsToBeRestored.add(items.get(i));
            itemsToBeRestoredSize += Long.parseLong(items.get(i).getSecond().get("size").toString());
            restoreItems(false);
        }
    }

    /**
     * Flushes the insert queue, then the modify queue, each one when forced with any entries, at
     * 100 entries, or at 20 MiB of summed sizes.
     */
    private void restoreItems(boolean forceRestore){
        try {
            if ((forceRestore && itemsToBeRestored.size() > 0) || itemsToBeRestored.size() >= 100 || itemsToBeRestoredSize >= batchSizeBytes) {
                // Returning here also skips the modify queue for this call.
                if(isForceTerminated()){
                    itemsToBeRestored.clear();
                    itemsToBeRestoredSize = 0;
                    return;
                }
                if(restoreCollector.doNotRestoreMissingItems()){
                    // Every item in the batch is counted and indexed as skipped.
                    userRestoreThread.setSkippedItems(itemsToBeRestored.size());
                    indexSkippedItemToES(itemsToBeRestored);
                }else {
                    ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeRestored.size());
                    // The batch is set up with the success counters of the user thread and the
                    // collector, so successful inserts are counted there.
                    messageBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(), restoreCollector.getSuccessfulItemsObject());
                    for (int i = 0; i < itemsToBeRestored.size(); i++) {
                        try {
                            // Building a request reads and decodes the stored message, so a read
                            // failure marks only that message as failed.
                            messageBatchRequest1.add(getMailMessageInsertRequest(itemsToBeRestored.get(i).getSecond()));
                        } catch (Exception e) {
                            toRemoveIndices.add(i);
                            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                            GUtil.getLogger().logMessage("severe", this + " - Failed to restore message - "
                                    + itemsToBeRestored.get(i).getSecond().get("subject") + " "
                                    + "(" + itemsToBeRestored.get(i).getSecond().get("id") + ")("
                                    + itemsToBeRestored.get(i).getSecond().get("docId") + ")");

                            indexFailedItemToES(itemsToBeRestored.get(i).getSecond(), e);
                            userRestoreThread.setFailedItems(1);
                        }
                    }
                    // Removed before execute so the batch indices from getFailedRequestsIndex and
                    // getFailureMessages match positions in itemsToBeRestored.
                    itemsToBeRestored.remove(toRemoveIndices);
                    messageBatchRequest1.execute();
                    for (int failedIndex : messageBatchRequest1.getFailedRequestsIndex()) {
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore message - " + failedIndex
                                + " - " + itemsToBeRestored.get(failedIndex).getSecond().get("subject") + " "
                                + "(" + itemsToBeRestored.get(failedIndex).getSecond().get("id") + ")("
                                + itemsToBeRestored.get(failedIndex).getSecond().get("docId") + ")");
                    }
                    userRestoreThread.setFailedItems(messageBatchRequest1.getFailedCount());
                    // Entries with a failure message at their batch index are indexed as failed,
                    // all others as restored.
                    indexRestoredItemToES(itemsToBeRestored, messageBatchRequest1.getFailureMessages());
                }
                // Both the queue and its byte total are reset after each flush, including the skip
                // path.
                itemsToBeRestored.clear();
                itemsToBeRestoredSize = 0;
            }
            if ((forceRestore && itemsToBeModified.size() > 0) || itemsToBeModified.size() >= 100 || itemsToBeModifiedSize >= batchSizeBytes) {
                if(isForceTerminated()){
                    itemsToBeModified.clear();
                    itemsToBeModifiedSize = 0;
                    return;
                }
                // The modify pass has its own skip option, separate from the one for missing
                // messages.
                if(restoreCollector.doNotRestoreChangedItems()){
                    userRestoreThread.setSkippedItems(itemsToBeModified.size());
                    indexSkippedItemToES(itemsToBeModified);
                }else {
                    ArrayList<Integer> toRemoveIndices = new ArrayList<>(itemsToBeModified.size());
                    messageBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(), restoreCollector.getSuccessfulItemsObject());
                    for (int i = 0; i < itemsToBeModified.size(); i++) {
                        try {
                            messageBatchRequest1.add(getMailMessageModificationRequest(itemsToBeModified.get(i).getSecond()));
                        } catch (Exception e) {
                            toRemoveIndices.add(i);
                            GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
                            GUtil.getLogger().logMessage("severe", this + " - Failed to restore message - "
                                    + itemsToBeModified.get(i).getSecond().get("subject") + " "
                                    + "(" + itemsToBeModified.get(i).getSecond().get("id") + ")("
                                    + itemsToBeModified.get(i).getSecond().get("docId") + ")");

                            indexFailedItemToES(itemsToBeModified.get(i).getSecond(), e);
                            userRestoreThread.setFailedItems(1);
                        }
                    }
                    // As above, removal comes before execute so batch indices match positions in
                    // itemsToBeModified.
                    itemsToBeModified.remove(toRemoveIndices);
                    messageBatchRequest1.execute();
                    for (int failedIndex : messageBatchRequest1.getFailedRequestsIndex()) {
                        GUtil.getLogger().logMessage("severe", this + " - Failed to restore message - " + failedIndex
                                + " - " + itemsToBeModified.get(failedIndex).getSecond().get("subject") + " "
                                + "(" + itemsToBeModified.get(failedIndex).getSecond().get("id") + ")("
                                + itemsToBeModified.get(failedIndex).getSecond().get("docId") + ")");
                    }
                    userRestoreThread.setFailedItems(messageBatchRequest1.getFailedCount());
                    indexRestoredItemToES(itemsToBeModified, messageBatchRequest1.getFailureMessages());
                }
                itemsToBeModified.clear();
                itemsToBeModifiedSize = 0;
            }
        }catch (Exception e){
            setFailureMessage(e);
        }
    }

    /**
     * Builds an insert request from the stored copy: the repository path is connected, the file is
     * read with the user's secret key, and the Base64 "data" field is decoded into the raw
     * message.
     */
    private Gmail.Users.Messages.Insert getMailMessageInsertRequest(Map<String, Object> item) throws Exception {
        restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
        JSONObject result = StorageManagedNative.readData(repositoryId, Long.parseLong(item.get("path_id").toString()), (String) item.get("file_path"), secretKey);
        Message message = new Message();
        message.setRaw(new String(Base64.getDecoder().decode(result.getString("data"))));
        // Backed-up label ids are mapped to live ids, skipping failed labels, only when label
        // restore is on; the extra restore label is added either way.
        List<String> labelIds = ((List<String>)item.get("label_ids"));
        List<String> modifiedLabelIds = new ArrayList<>();
        if(restoreCollector.isRestoreMailLabels() && labelIds != null) {
            for(String labelId:labelIds){
                if(failedLabels.contains(labelId)){
                    continue;
                }
                modifiedLabelIds.add(labelsWithNewId.getOrDefault(labelId, labelId));
            }
        }
        if (restoreLabel != null && !modifiedLabelIds.contains(restoreLabel))
            modifiedLabelIds.add(restoreLabel);
        message.setLabelIds(modifiedLabelIds);
        // "dateHeader" makes Gmail set the internal date from the message's Date header, not from
        // the time of insertion.
        return service.users().messages().insert(targetUserId, message).setInternalDateSource("dateHeader");
    }

    /**
     * Builds a modify request from the labelsToAdd and labelsToRemove lists that checkRestore
     * stored in the message document.
     */
    private Gmail.Users.Messages.Modify getMailMessageModificationRequest(Map<String, Object> item) throws Exception {
        ModifyMessageRequest modifyMessageRequest = new ModifyMessageRequest();
        // The keys are removed from the document so they are not indexed along with it afterwards.
        List<String> labelIds = (List<String>) item.remove("labelsToAdd");
        List<String> modifiedLabelIds = new ArrayList<>();
        if(labelIds != null) {
            for(String labelId:labelIds){
                // Failed labels have no labelsWithNewId entry, so their ids in labelsToAdd are
                // still the backup ids and this check finds them.
                if(failedLabels.contains(labelId)){
                    continue;
                }
                modifiedLabelIds.add(labelId);
            }
        }
        modifyMessageRequest.setAddLabelIds(modifiedLabelIds);
        modifyMessageRequest.setRemoveLabelIds((List<String>) item.remove("labelsToRemove"));
        return service.users().messages().modify(targetUserId, (String) item.get("id"), modifyMessageRequest);
    }

    /**
     * Label documents go to the mailbox tree index, counted on the user thread.
     */
    private void indexLabelToES(Map<String, Object> label) {
        mailboxTreeDumper.indexDocument(new ESIndexer.Document(mailboxTreeDumper.getIndexName(), "_doc", true)
                .setSource(label), userRestoreThread.indexedDocsCountTree);
    }

    /**
     * Writes the status and error message into the document itself before indexing it to the
     * content index, so the stored message map is changed.
     */
    private void indexRestoredItemToES(Map<String, Object> item, int type, String failureMessage) {
        item.put("restore_status", type);
        item.put("error_message", failureMessage);
        mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true)
                .setSource(item), userRestoreThread.indexedDocsCountContent);
    }

    // restore_status: 0 = failed, 1 = restored, 3 = skipped
    private void indexSkippedItemToES(Map<String, Object> item) {
        indexRestoredItemToES(item, 3, null);
    }

    /**
     * The error text comes from GErrorHandlerAPI's message for the exception.
     */
    private void indexFailedItemToES(Map<String, Object> item, Exception exception) {
        indexRestoredItemToES(item, 0, new GErrorHandlerAPI.ErrorsList(exception).getErrorMessage());
    }

    private void indexSkippedItemToES(TupleList<String, Map<String, Object>> items) {
        for(int i=0;i<items.size();i++){
            indexRestoredItemToES(items.get(i).getSecond(), 3, null);
        }
    }

    /**
     * failedItems is keyed by position in the batch, so items must be in the same order as the
     * requests that were executed.
     */
    private void indexRestoredItemToES(TupleList<String, Map<String, Object>> items, HashMap<Integer, GErrorHandlerAPI.ErrorsList> failedItems) {
        for(int i=0;i<items.size();i++){
            if(failedItems.containsKey(i)){
                indexRestoredItemToES(items.get(i).getSecond(), 0, failedItems.get(i).getErrorMessage());
            }else {
                indexRestoredItemToES(items.get(i).getSecond(), 1, null);
            }
        }
    }

    @Override
    public String toString() {
        // Used as the prefix of every log line from this thread.
        return "Mail "+userRestoreThread;
    }
}
