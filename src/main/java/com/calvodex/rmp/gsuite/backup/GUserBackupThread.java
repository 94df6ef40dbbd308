/*
 * Runs the backup of one user inside a backup run. It waits for the user's lock, records a new
 * backup object, and queues the configured mail, contacts, calendar and drive workers into a
 * one-thread child pool so they run in turn. After that it applies retention, checks that the
 * user's tree and content documents reached Elasticsearch, and runs a count update. Child workers
 * are built with this object, which gives them atomic counters that only add and the mutable
 * syncDetails. Static helpers build the per-user backup and temporary paths and delete the
 * temporary folders.
 */
package com.calvodex.rmp.gsuite.backup;

import com.google.api.client.auth.oauth2.Credential;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backup.calendar.GCalendarBackupThread;
import com.calvodex.rmp.gsuite.backup.contacts.GContactsBackupThread;
import com.calvodex.rmp.gsuite.backup.drive.GDriveBackupThread;
import com.calvodex.rmp.gsuite.backup.mail.GMailBackupThread;
import com.calvodex.rmp.gsuite.search.GCountUpdateObject;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GUserBackupThread extends GBackupWorkerThread {

    /**
     * Shared source for the run's backup id and identifier, the configured services, credentials,
     * retention and the two Elasticsearch dumpers.
     */
    private final GBackupCollector backupCollector;
    private final String userId;
    private final long userUniqueId;
    private final HashMap<String, Object> userDetails;
    /**
     * Starts empty so getSyncDetails never returns null before runTask. runTask then replaces it
     * with a copy of the previous run's details, and checkESDumpFailure may restore that copy
     * again.
     */
    private JSONObject syncDetails = new JSONObject();
    /**
     * Null until runTask loads it. It no longer holds UPDATED_FLAG or GSUITE_BACKED_UP_OBJ_ID,
     * which runTask removes, and it is the baseline that syncDetails reverts to when the indexing
     * check fails.
     */
    private JSONObject prevSyncDetails;
    /**
     * Id returned by GBackupUtil.addNewBackupObject; it stays 0 until the user lock is obtained.
     */
    private long objId;
    /**
     * Set only after the lock is held. It gates updateRunningStatus and decides whether the final
     * log line shows elapsed time.
     */
    private boolean started = false;
    /**
     * Created at the start of runTask and null before that, which is why updateRunningStatus and
     * finishDBUpdate check it.
     */
    private GStep currentStep = null;
    /**
     * All item counters are AtomicLong so additions from different threads are not lost. The set*
     * methods add to them rather than replace them.
     */
    private final AtomicLong mailItemsCount = new AtomicLong(0);
    private final AtomicLong mailItemsSize = new AtomicLong(0);
    private final AtomicLong contactsItemsCount = new AtomicLong(0);
    private final AtomicLong contactsItemsSize = new AtomicLong(0);
    private final AtomicLong calendarItemsCount = new AtomicLong(0);
    private final AtomicLong calendarItemsSize = new AtomicLong(0);
    // item - file + folder
    private final AtomicLong driveMetadataOnlyFilesCount = new AtomicLong(0);
    private final AtomicLong driveMetadataOnlyFilesSize = new AtomicLong(0);
    private final AtomicLong driveFilesWithBinaryDataCount = new AtomicLong(0);
    private final AtomicLong driveFilesWithBinaryDataSize = new AtomicLong(0);
    /**
     * Revisions are counted apart from the files they belong to, but both count toward the totals
     * in getUpdateMessage.
     */
    private final AtomicLong driveFilesWithBinaryDataCountRevision = new AtomicLong(0);
    private final AtomicLong driveFilesWithBinaryDataSizeRevision = new AtomicLong(0);
    /**
     * Appears only in progress messages and the periodic stats log. getUpdateMessage ignores it
     * for the final message, and unsetDriveMetadataItemsCount clears it.
     */
    private final AtomicLong driveFilesWithBinaryDataCountPartialMetadata = new AtomicLong(0);
    /**
     * Expected number of tree documents (index type 4) for this user. waitForDocsIndexing compares
     * it with the live hit count, and it is public so other code can add to it.
     */
    public final AtomicLong indexedDocsCountTree = new AtomicLong(0);
    public final AtomicLong indexedDocsCountContent = new AtomicLong(0);
    /**
     * Null until runTask reaches the count step.
     */
    private GCountUpdateObject countUpdateObject = null;
    /**
     * Named by toString, so its log lines carry the user id, backup id and identifier. Its timeout
     * feeds the progress message, and updateRunningStatus terminates it when this worker is
     * force-terminated.
     */
    public final GErrorHandlerAPI.ErrorHandler errorHandler;
    /**
     * Null until runTask begins. It limits the periodic stats log to one line per ten minutes.
     */
    private Long lastLoggedTime = null;
    /**
     * Meaningful only once started is true.
     */
    private long startedTime;

    /**
     * Reads the user's details once, so later changes to the user are not seen by this run. The
     * child pool and its callback are set up before runTask can add any child.
     */
    GUserBackupThread(GBackupCollector backupCollector, long userUniqueId) {
        this.backupCollector = backupCollector;
        this.userUniqueId = userUniqueId;
        this.userDetails = GUserUtil.getUserDetails(this.userUniqueId);
        this.userId = (String) this.userDetails.get("USER_ID");
        this.initializeChildrenThreadPool(1); // services of a user are backed up one at a time
        // Registered before any child is queued, so a failure in each finished child is folded
        // into this worker's status.
        this.getChildrenPool().setCallback(new GServiceBackupCallBack(this));
        this.errorHandler = new GErrorHandlerAPI.ErrorHandler(toString())
                .tolerateError(GErrorHandlerAPI.GLOBAL_FAILED_PRECONDITION, 10);
        // The primary email is masked before it is logged.
        GUtil.getLogger().logMessage(
                "info", this + "[" + DataMaskUtil.maskData(this.userDetails.get("PRIMARY_EMAIL").toString(), DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + "] object created");
    }

    @Override
    public void runTask() {
        try {
            GUtil.getLogger().logMessage("info", this + " waiting for lock...");
            // Set before the lock wait, so the first stats line comes about ten minutes after
            // runTask begins.
            lastLoggedTime = System.currentTimeMillis();
            this.currentStep = new GBackupStep(this.backupCollector.getBackupIdentifier(), 6, -2).setStep("rmp.gsuite.backup.backing_up_user", (String) this.userDetails.get("PRIMARY_EMAIL")).setStepMessage("rmp.exchange.backup_of_mailbox_queued", (String) this.userDetails.get("PRIMARY_EMAIL")).update();
            // Captured before lockCheck. If the user was already locked or the running-users queue
            // had no room, this run had to wait, and the step message then says "resumed" instead
            // of being cleared.
            boolean wasLocked = this.getAccount().getUser(this.userUniqueId).isLocked() || GUtil.getRunningUsersQueue().remainingCapacity() <= 0;
            // When lockCheck returns false the whole body is skipped, but the finally block still
            // unregisters, releases the lock and logs.
            if (this.getAccount().getUser(this.userUniqueId).lockCheck(this.errorHandler)) {

                if (wasLocked) {
                    this.currentStep.setStepStatus(-1).setStepMessage("rmp.exchange.backup_of_mailbox_resumed", (String) this.userDetails.get("PRIMARY_EMAIL")).update();
                } else {
                    this.currentStep.setStepStatus(-1).setStepMessage().update();
                }
                this.getAccount().getUser(this.userUniqueId).register(this);

                // Restarting the step clock keeps time spent waiting for the lock out of the step
                // duration.
                this.currentStep.resetStartTime().update();
                started = true;
                startedTime = System.currentTimeMillis();

                GUtil.getLogger().logMessage("info", this + " started");

                this.prevSyncDetails = GBackupUtil.getLatestSyncDetails(this.userUniqueId, backupCollector.getBackupId());
                // Removing these keys keeps them out of the copy made into syncDetails. If a key
                // is absent, the unboxing cast throws and the outer catch terminates the user
                // backup.
                int lastUpdateFlag = (int) this.prevSyncDetails.remove("UPDATED_FLAG");
                long lastObjId = (long) this.prevSyncDetails.remove("GSUITE_BACKED_UP_OBJ_ID");
                // A copy through the JSON string, so later changes to syncDetails leave
                // prevSyncDetails untouched for checkESDumpFailure to restore from.
                syncDetails = new JSONObject(this.prevSyncDetails.toString());
                // previous object was not completely backed up (flag not 63): update its count and size
                if (lastUpdateFlag != 63 && lastUpdateFlag != -1) {
                    GBackupUtil.updateBackupObjectsCountAndSize(new ArrayList<>(Collections.singletonList(lastObjId)), false);
                }

                // The backup object is created before the deleted check, so a deleted user still
                // gets a record.
                this.objId = GBackupUtil.addNewBackupObject(this);
                // For a deleted user no child is queued and retention, the indexing check and the
                // count update are all skipped. Only status 2 with its message is recorded.
                if ((Boolean) this.userDetails.get("IS_DELETED")) {
                    this.currentStep.setStepStatus(2).setStepMessage("rmp.gsuite.backup.no_mailbox_associated_with_user").update();
                    this.updateStatus(2, "rmp.gsuite.backup.no_mailbox_associated_with_user");
                } else {
                    GBackupUtil.updateLastRunTime(this.backupCollector.getBackupId(), this.userUniqueId, this.backupCollector.getBackupTime());
                    // Service ids 0 (mail), 1 (contacts) and 2 (calendar) are queued only for user
                    // type 0. Id 3 (drive) is queued for any type.
                    if (this.getUserType() == 0) {
                        if (this.backupCollector.getServicesConfigured().contains(0)) {
                            GMailBackupThread mailBackupThread = new GMailBackupThread(this);
                            this.addToChildrenThreadPool(mailBackupThread);
                        }
                        if (this.backupCollector.getServicesConfigured().contains(1)) {
                            GContactsBackupThread contactsBackupThread = new GContactsBackupThread(this);
                            this.addToChildrenThreadPool(contactsBackupThread);
                        }
                        if (this.backupCollector.getServicesConfigured().contains(2)) {
                            GCalendarBackupThread calendarBackupThread = new GCalendarBackupThread(this);
                            this.addToChildrenThreadPool(calendarBackupThread);
                        }
                    }
                    if (this.backupCollector.getServicesConfigured().contains(3)) {
                        GDriveBackupThread driveBackupThread = new GDriveBackupThread(this);
                        this.addToChildrenThreadPool(driveBackupThread);
                    }

                    // shutdown stops the pool from taking more children, and awaitTermination
                    // blocks until every queued child has finished. Retention and the indexing
                    // check below therefore see all items written by the children.
                    this.getChildrenPool().shutdown();
                    this.getChildrenPool().awaitTermination();

                    this.handleRetention();
                    this.checkESDumpFailure();

                    // update the counts and wait for it to complete
                    try {
                        // run() is called directly, so the count update runs on this thread and
                        // finishes before runTask goes on.
                        countUpdateObject = new GCountUpdateObject(this);
                        countUpdateObject.run();
                    } catch (Exception e) {
                        this.terminate(e);
                    } finally {
                        // Any flag other than 63 terminates the user backup with the
                        // failed-to-dump message, even when run() did not throw.
                        if (countUpdateObject.getSuccessfulFlag() != 63) {
                            terminate("rmp.exchange.backup_failed_to_dump");
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.terminate(e);
        } finally {
            // Runs on every path, including when the lock was never obtained, so the worker is
            // always unregistered and the lock always released before the summary is logged.
            this.getAccount().getUser(this.userUniqueId).unRegister(this);
            this.getAccount().getUser(this.userUniqueId).lockRelease();
            GUtil.getLogger().logMessage("info",
                    this + " completed. Status: " + this.getStatusString() + (started ? " (" + GeneralUtil.formatTimeUnit((System.currentTimeMillis() - startedTime) / 1000) : "") + ")\n"
                            + "Mail - " + this.getMailItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getMailItemsSize()) + "); "
                            + "Contacts - " + this.getContactsItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getContactsItemsSize()) + "); "
                            + "Calendar - " + this.getCalendarItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getCalendarItemsSize()) + ");\n"
                            + "Drive - " + "MetadataOnlyFiles: " + this.getDriveMetadataOnlyFilesCount() + " files (" + GeneralUtil.formatSize("0.#", this.getDriveMetadataOnlyFilesSize()) + "), "
                            + "FilesWithBinaryData: " + this.getDriveFilesWithBinaryDataCount() + " files (" + GeneralUtil.formatSize("0.#", this.getDriveFilesWithBinaryDataSize()) + ") & "
                            + this.getDriveFilesWithBinaryDataCountRevision() + " additional revisions (" + GeneralUtil.formatSize("0.#", this.getDriveFilesWithBinaryDataSizeRevision()) + ")"
            );
        }
    }

    /**
     * Refreshes the live step message and, at most every ten minutes, logs running stats.
     */
    @Override
    public void updateRunningStatus() {
        // Checked before the started guard, so a force-terminated worker still terminates its
        // error handler while it is waiting for the lock.
        if (this.isForceTerminated()) {
            this.errorHandler.terminate();
        }
        if (!this.started) {
            return;
        }
        if (this.currentStep != null) {
            //update step
            this.currentStep.setStepMessage(getUpdateMessage(false));
            this.currentStep.update();
        }
        // 10 * 60 * 1000 ms is ten minutes. Unlike the final log, this line also reports the
        // partial-metadata count.
        if (lastLoggedTime != null && System.currentTimeMillis() - lastLoggedTime > 10 * 60 * 1000L) {
            GUtil.getLogger().logMessage("info",
                    this + " Stats: " + this.getStatusString() + " (" + GeneralUtil.formatTimeUnit((System.currentTimeMillis() - startedTime) / 1000) + ")\n"
                            + "Mail - " + this.getMailItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getMailItemsSize()) + "); "
                            + "Contacts - " + this.getContactsItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getContactsItemsSize()) + "); "
                            + "Calendar - " + this.getCalendarItemsCount() + " items (" + GeneralUtil.formatSize("0.#", this.getCalendarItemsSize()) + ");\n"
                            + "Drive - " + "MetadataOnlyFiles: " + this.getDriveMetadataOnlyFilesCount() + " files (" + GeneralUtil.formatSize("0.#", this.getDriveMetadataOnlyFilesSize()) + "), "
                            + "FilesWithBinaryData: " + this.getDriveFilesWithBinaryDataCount() + " files (" + GeneralUtil.formatSize("0.#", this.getDriveFilesWithBinaryDataSize()) + ") & "
                            + this.getDriveFilesWithBinaryDataCountRevision() + " additional revisions (" + GeneralUtil.formatSize("0.#", this.getDriveFilesWithBinaryDataSizeRevision()) + ") & "
                            + this.getDriveFilesWithBinaryDataCountPartialMetadata() + " partial metadata");

            lastLoggedTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes the final step, with status 1 on success or the worker's own status otherwise, and
     * then finishes the backup object record.
     */
    @Override
    public void finishDBUpdate() {
        if (this.currentStep != null) {
            this.currentStep
                    .setStepStatus(this.isSuccessful() ? 1 : this.getStatus())
                    .setStep("rmp.gsuite.backup.backup_of_user_completed", (String) this.userDetails.get("PRIMARY_EMAIL"))
                    .setStepMessage(getUpdateMessage(true))
                    .update();
        }
        GBackupUtil.finishUpdateBackupObject(this);
    }

    /**
     * Builds an i18n message from summed counts. Totals cover mail, contacts, calendar, drive
     * binary files, metadata-only files and revisions. For example, 5 mails, 3 binary files and 2
     * revisions give 10 items, and a progress update with 4 partial-metadata files picks the
     * files_metadata key with arguments 10, the size and 4. A final update zeroes both the
     * partial-metadata count and the timeout.
     */
    private JSONArray getUpdateMessage(boolean finalUpdate) {

        //update step
        long totalItemsCount = this.getMailItemsCount() + this.getContactsItemsCount() + this.getCalendarItemsCount() + this.getDriveFilesWithBinaryDataCount() + this.getDriveMetadataOnlyFilesCount() + this.getDriveFilesWithBinaryDataCountRevision();
        long driveMetadataItemsCount = finalUpdate ? 0 : this.getDriveFilesWithBinaryDataCountPartialMetadata();
        long totalItemsSize = this.getMailItemsSize() + this.getContactsItemsSize() + this.getCalendarItemsSize() + this.getDriveFilesWithBinaryDataSize() + this.getDriveMetadataOnlyFilesSize() + this.getDriveFilesWithBinaryDataSizeRevision();
        // Only progress messages mention an API timeout. The final message reports just the
        // failure message, if there is one.
        long timeout = finalUpdate ? 0 : this.errorHandler.getTimeout();

        if (this.getFailureMessage() == null && timeout == 0) {
            // "No changes found" is possible only in the final message, so a progress update with
            // nothing transferred still reports 0 items.
            if (totalItemsCount + driveMetadataItemsCount <= 0 && finalUpdate) {
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.common.no_changes_found");
            } else {
                if (driveMetadataItemsCount > 0) {
                    return ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.transferred_items_size_files_metadata", totalItemsCount, GeneralUtil.formatSize(totalItemsSize), driveMetadataItemsCount);
                }
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.backup_transferred_items_size", totalItemsCount, GeneralUtil.formatSize(totalItemsSize));
            }
        } else {
            JSONArray failureMessage = new JSONArray();
            // When there is both a failure and a timeout, they are joined through a "{0}; {1}"
            // template array.
            if (this.getFailureMessage() != null && timeout != 0) {
                failureMessage.put("{0}; {1}").put(this.getFailureMessage()).put(ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.api_timed_out", GeneralUtil.formatTimeUnit(timeout / 1000)));
            } else if (this.getFailureMessage() != null) {
                failureMessage = this.getFailureMessage();
            } else if (timeout != 0) {
                failureMessage = ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.api_timed_out", GeneralUtil.formatTimeUnit(timeout / 1000));
            }
            if (totalItemsCount + driveMetadataItemsCount <= 0 && finalUpdate) {
                return ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.no_changes_found_with_error_message", failureMessage);
            } else {
                if (driveMetadataItemsCount > 0) {
                    return ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.transferred_items_size_files_metadata_with_failure_message", totalItemsCount, GeneralUtil.formatSize(totalItemsSize), driveMetadataItemsCount, failureMessage);
                }
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.backup_transferred_items_size_with_failure_message", totalItemsCount, GeneralUtil.formatSize(totalItemsSize), failureMessage);
            }
        }
    }

    /**
     * Refreshes both dumpers, then waits for tree documents and after that content documents. The
     * && means content is not checked once the tree check fails. On failure, syncDetails goes back
     * to the previous run's details, so sync state from this run is not kept, and the whole user
     * backup is terminated.
     */
    public void checkESDumpFailure() {
        this.backupCollector.getMailboxTreeDumper().refresh();
        this.backupCollector.getMailboxContentDumper().refresh();
        // index type 4 - tree, 5 - content
        boolean success = this.waitForDocsIndexing(4);
        success = success && this.waitForDocsIndexing(5);
        if (!success) {
            try {
                // A fresh copy, so later changes cannot reach prevSyncDetails. Any exception
                // leaves syncDetails as it was.
                this.syncDetails = new JSONObject(this.prevSyncDetails.toString());
            } catch (Exception ex) {
                // do nothing
            }
            this.terminateAll(false, false, true, true, "rmp.exchange.backup_failed_to_dump");
        }
    }

    /**
     * Returns true right away when no documents are expected. Otherwise it polls the index every
     * 10 s for up to 60 s, which is about six checks, and succeeds only on an exact match. An
     * index type other than 4 or 5 keeps the expected count at Long.MAX_VALUE.
     */
    private boolean waitForDocsIndexing(int indexType) {
        long indexedDocsCount = Long.MAX_VALUE;
        try {
            if (indexType == 5) {
                indexedDocsCount = this.indexedDocsCountContent.get();
            } else if (indexType == 4) {
                indexedDocsCount = this.indexedDocsCountTree.get();
            }
            if (indexedDocsCount == 0) {
                return true;
            }
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 60 * 1000L) {
                // Equality is required, so more hits than expected fails as well.
                if (indexedDocsCount == this.getIndexedDocsCountAfterRefresh(indexType)) {
                    return true;
                } else {
                    Thread.sleep(10 * 1000L);
                }
            }
        } catch (Exception e) {
            GUtil.getLogger().logException(this, e);
        }
        // Reached on timeout or exception. It queries the count once more so the log shows actual
        // against expected.
        GUtil.getLogger().logMessage("severe", this + " ES dump failed - index type - " + indexType + ": " + this.getIndexedDocsCountAfterRefresh(indexType) + "/" + indexedDocsCount);
        return false;
    }

    /**
     * Counts the documents in the dumper's index that match both this user and this backup
     * identifier. Size 0 fetches only the total. It returns 0 on a failed query or any exception,
     * which counts as a mismatch whenever documents are expected.
     */
    private long getIndexedDocsCountAfterRefresh(int indexType) {
        try {
            ESRetriever retriever = null;
            if (indexType == 5) {
                retriever = new ESRetriever(this.backupCollector.getMailboxContentDumper().getIndexName());
            } else if (indexType == 4) {
                retriever = new ESRetriever(this.backupCollector.getMailboxTreeDumper().getIndexName());
            }
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", this.userUniqueId));
            query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", this.backupCollector.getBackupIdentifier()));
            retriever.setQuery(query);
            retriever.setSize(0);
            retriever.executeWithRetry();
            if (!retriever.isFailed()) {
                return retriever.getTotalHits();
            }
        } catch (Exception e) {
            GUtil.getLogger().logException(this, e);
        }
        return 0;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public GBackupCollector getBackupCollector() {
        return backupCollector;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Unboxes TYPE from the details map. 0 selects per-user credentials and the mail, contacts and
     * calendar services.
     */
    public int getUserType() {
        return (int) this.userDetails.get("TYPE");
    }

    public long getUserUniqueId() {
        return userUniqueId;
    }

    public long getObjId() {
        return objId;
    }

    ///////////////////////////////////////////////////////
    //              Step
    ///////////////////////////////////////////////////////

    public long getStepId() {
        // Valid only after runTask has created the step.
        return this.currentStep.getStepId();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          SYNC DETAILS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setSyncDetails(String key, Object value) {
        try {
            syncDetails.put(key, value);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the live object, not a copy, so callers' edits change what this worker keeps.
     */
    public JSONObject getSyncDetails() {
        return syncDetails;
    }

    public JSONObject getPrevSyncDetails() {
        return prevSyncDetails;
    }

    ///////////////////////////////////////////////////////
    //              Updating count and size
    ///////////////////////////////////////////////////////

    public void setMailItemsCount(long mailItemsCount) {
        this.mailItemsCount.addAndGet(mailItemsCount);
    }

    public long getMailItemsCount() {
        return mailItemsCount.get();
    }

    public void setMailItemsSize(long mailItemsSize) {
        this.mailItemsSize.addAndGet(mailItemsSize);
    }

    public long getMailItemsSize() {
        return mailItemsSize.get();
    }

    public void setContactsItemsCount(long contactsItemsCount) {
        this.contactsItemsCount.addAndGet(contactsItemsCount);
    }

    public long getContactsItemsCount() {
        return contactsItemsCount.get();
    }

    public void setContactsItemsSize(long contactsItemsSize) {
        this.contactsItemsSize.addAndGet(contactsItemsSize);
    }

    public long getContactsItemsSize() {
        return contactsItemsSize.get();
    }

    public void setCalendarItemsCount(long calendarItemsCount) {
        this.calendarItemsCount.addAndGet(calendarItemsCount);
    }

    public long getCalendarItemsCount() {
        return calendarItemsCount.get();
    }

    public void setCalendarItemsSize(long calendarItemsSize) {
        this.calendarItemsSize.addAndGet(calendarItemsSize);
    }

    public long getCalendarItemsSize() {
        return calendarItemsSize.get();
    }

    public void setDriveMetadataOnlyFilesCount(long driveItemsCount) {
        this.driveMetadataOnlyFilesCount.addAndGet(driveItemsCount);
    }

    public long getDriveMetadataOnlyFilesCount() {
        return driveMetadataOnlyFilesCount.get();
    }

    public void setDriveMetadataOnlyFilesSize(long driveItemsSize) {
        this.driveMetadataOnlyFilesSize.addAndGet(driveItemsSize);
    }

    public long getDriveMetadataOnlyFilesSize() {
        return driveMetadataOnlyFilesSize.get();
    }

    public void setDriveFilesWithBinaryDataCount(long driveFilesWithBinaryDataCount) {
        this.driveFilesWithBinaryDataCount.addAndGet(driveFilesWithBinaryDataCount);
    }

    public long getDriveFilesWithBinaryDataCount() {
        return driveFilesWithBinaryDataCount.get();
    }

    public void setDriveFilesWithBinaryDataSize(long driveFilesWithBinaryDataSize) {
        this.driveFilesWithBinaryDataSize.addAndGet(driveFilesWithBinaryDataSize);
    }

    public long getDriveFilesWithBinaryDataSize() {
        return driveFilesWithBinaryDataSize.get();
    }

    public void setDriveFilesWithBinaryDataCountRevision(long driveItemsCount) {
        this.driveFilesWithBinaryDataCountRevision.addAndGet(driveItemsCount);
    }

    public long getDriveFilesWithBinaryDataCountRevision() {
        return driveFilesWithBinaryDataCountRevision.get();
    }

    public void setDriveFilesWithBinaryDataSizeRevision(long driveItemsSize) {
        this.driveFilesWithBinaryDataSizeRevision.addAndGet(driveItemsSize);
    }

    public long getDriveFilesWithBinaryDataSizeRevision() {
        return driveFilesWithBinaryDataSizeRevision.get();
    }

    public void setDriveFilesWithBinaryDataCountPartialMetadata(long driveItemsCount) {
        this.driveFilesWithBinaryDataCountPartialMetadata.addAndGet(driveItemsCount);
    }

    /**
     * Resets the partial-metadata count to zero, so later progress messages stop showing it until
     * it is added to again.
     */
    public void unsetDriveMetadataItemsCount() {
        this.driveFilesWithBinaryDataCountPartialMetadata.set(0);
    }

    public long getDriveFilesWithBinaryDataCountPartialMetadata() {
        return driveFilesWithBinaryDataCountPartialMetadata.get();
    }

    public GCountUpdateObject getCountUpdateObject() {
        return countUpdateObject;
    }

    public String getBackupPath() {
        return getBackupPath(this.backupCollector.getBackupId(), this.backupCollector.getBackupIdentifier(), this.userUniqueId);
    }

    /**
     * Appends the user's unique id as a folder under the run's backup path from GBackupCollector.
     */
    public static String getBackupPath(long backupId, long backupIdentifier, long userUniqueId) {
        return GBackupCollector.getBackupPath(backupId, backupIdentifier) + File.separator + userUniqueId;
    }

    public String getEventAttachmentsBackupPathTemp() {
        return getEventAttachmentsBackupPathTemp(this.backupCollector.getRepositoryId(), this.backupCollector.getBackupId(), this.backupCollector.getBackupIdentifier(), this.userUniqueId);
    }

    /**
     * The repository's meta-file path is joined directly with the user's backup path, and an
     * "event_attach_temp" folder is added under the user's folder.
     */
    public static String getEventAttachmentsBackupPathTemp(long repositoryId, long backupId, long backupIdentifier, long userUniqueId) {
        String userBackupPath = getBackupPath(backupId, backupIdentifier, userUniqueId);

        return StorageManagedNative.getMetaFilePath(repositoryId) + userBackupPath + File.separator + "event" + "_attach_temp";
    }

    public String getFilesDataBackupPathTemp() {
        return getFilesDataBackupPathTemp(this.backupCollector.getRepositoryId(), this.backupCollector.getBackupId(), this.backupCollector.getBackupIdentifier(), this.userUniqueId);
    }

    /**
     * Same layout as the event-attachment path, ending in a "file_data_temp" folder.
     */
    public static String getFilesDataBackupPathTemp(long repositoryId, long backupId, long backupIdentifier, long userUniqueId) {
        String userBackupPath = getBackupPath(backupId, backupIdentifier, userUniqueId);

        return StorageManagedNative.getMetaFilePath(repositoryId) + userBackupPath + File.separator + "file" + "_data_temp";
    }

    /**
     * A type 0 user gets a credential looked up by userId. Any other type gets the collector's
     * single shared credential.
     */
    public Credential getCredential() {
        if (this.getUserType() == 0) {
            return this.backupCollector.getCredential(this.userId);
        } else {
            return this.backupCollector.getCredential();
        }
    }

    /**
     * Does nothing after force termination or when the retention's third value is null. Otherwise
     * it deletes mail, contact, calendar and drive items with that same value. Exceptions are only
     * logged, so a retention error does not fail the user backup.
     */
    private void handleRetention() {
        try {
            if (this.isForceTerminated()) {
                return;
            }
            GUtil.getLogger().logAPICall(this.toString());
            if (backupCollector.getRetention().getThird() == null) {
                GUtil.getLogger().logMessage("info", this + " - Skipping Retention...");
                return;
            }
            GItemsExplorerServer.deleteMailItems(this.userUniqueId, this.backupCollector.getBackupId(), this.backupCollector.getRepositoryId(), backupCollector.getRetention().getThird());
            GItemsExplorerServer.deleteContactItems(this.userUniqueId, this.backupCollector.getBackupId(), this.backupCollector.getRepositoryId(), backupCollector.getRetention().getThird());
            GItemsExplorerServer.deleteCalendarEvents(this.userUniqueId, this.backupCollector.getBackupId(), this.backupCollector.getRepositoryId(), backupCollector.getRetention().getThird());
            GItemsExplorerServer.deleteDriveItems(this.userUniqueId, this.backupCollector.getBackupId(), this.backupCollector.getRepositoryId(), backupCollector.getRetention().getThird());
            GUtil.getLogger().logAPICall(this.toString() + " - completed");
        } catch (Exception exception) {
            GUtil.getLogger().logException(this, exception);
        }
    }

    @Override
    public String toString() {
        // Used as the log prefix and as the error handler's name.
        return "UserBackup_" + this.userUniqueId + "_" + this.backupCollector.getBackupId() + " " + this.backupCollector.getBackupIdentifier();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    private static class GServiceBackupCallBack implements Callback {

        private final GUserBackupThread userBackupThread;

        GServiceBackupCallBack(GUserBackupThread userBackupThread) {
            this.userBackupThread = userBackupThread;
        }

        @Override
        public void call(WorkerThread workerThread) {
            if (workerThread.getFailureMessage() != null) {
                String failureMessagePrefix;
                if (workerThread instanceof GMailBackupThread) {
                    failureMessagePrefix = "rmp.gsuite.backup.error_backing_up_mail";
                } else if (workerThread instanceof GContactsBackupThread) {
                    failureMessagePrefix = "rmp.gsuite.backup.error_backing_up_contacts";
                } else if (workerThread instanceof GCalendarBackupThread) {
                    failureMessagePrefix = "rmp.gsuite.backup.error_backing_up_calendar";
                } else {
                    failureMessagePrefix = "rmp.gsuite.backup.error_backing_up_drive";
                }
                // Copies the child's status and failure message to the user worker. This assumes
                // every child is a GBackupWorkerThread.
                userBackupThread.updateStatus(((GBackupWorkerThread) workerThread).getStatus(), failureMessagePrefix, workerThread.getFailureMessage());
            }
        }
    }

    /**
     * Static, so it can clean up with ids alone, without a worker instance. An exception is logged
     * rather than thrown, and if the first delete throws, the second folder is not deleted.
     */
    public static void deleteTempPathsCreatedForBackup(long repositoryId, long backupId, long backupIdentifier, long userUniqueId) {
        try {
            //delete temp attachments and file data folders
            FileUtil.deleteDir(new File(GUserBackupThread.getEventAttachmentsBackupPathTemp(repositoryId, backupId, backupIdentifier, userUniqueId)));
            FileUtil.deleteDir(new File(GUserBackupThread.getFilesDataBackupPathTemp(repositoryId, backupId, backupIdentifier, userUniqueId)));
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
    }

}
