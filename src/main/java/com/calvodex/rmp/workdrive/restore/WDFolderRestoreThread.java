/*
 * Restores one user's data from a backup, either a team folder when userUniqueId is -1 or the
 * user's own folder otherwise. runTask records a queued step and checks the folder lock. If the
 * lock is granted, it runs a single child restore thread in a one-thread pool, waits for it to
 * end, then checks that the restored content reached the search index. Children report progress
 * through the additive counter setters, which also forward each delta to the shared collector, and
 * a callback copies child failures into this thread's status. The finally block reconciles the
 * counts and releases the lock.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

class WDFolderRestoreThread extends WDRestoreWorkerThread {
    private final WDRestoreCollector restoreCollector;
    private final long backupIdentifier;
    private final long userUniqueId;
    private final HashMap<String, Object> userDetails;
    /**
     * Set only after the lock is granted; until then updateRunningStatus does nothing and the
     * completion log omits the elapsed time.
     */
    private boolean started = false;
    private WDStep currentStep = null;
    private final boolean isEnumerationSuccessFul;
    private final WDDataCenter dataCenter;

    /**
     * Each counter accumulates deltas through its setter, starting from 0, so the setters never
     * replace a value.
     */
    private final AtomicLong totalItems = new AtomicLong(0);
    private final AtomicLong successfulItems = new AtomicLong(0);
    private final AtomicLong skippedItems = new AtomicLong(0);
    private final AtomicLong failedItems = new AtomicLong(0);
    /**
     * Target document count for the resource index; waitForDocsIndexing reads it, and a value of 0
     * skips the wait entirely.
     */
    final AtomicLong indexedDocsCountRsource = new AtomicLong(0);
    /**
     * Stops the finally block from setting the same dump-failure status a second time after
     * checkESDumpFailure already set it.
     */
    private boolean esDumpFailed = false;

    private final String secretKey;
    private long startedTime;

    WDFolderRestoreThread(WDRestoreCollector restoreCollector, long userUniqueId, HashMap<String, Object> userDetails, boolean isEnumerationSuccessFul, int totalItems) {
        this.restoreCollector = restoreCollector;
        this.userUniqueId = userUniqueId;
        this.userDetails = userDetails;
        // Unboxing cast, so a missing BACKUP_IDENTIFIER entry throws NullPointerException here and
        // no thread object is built.
        this.backupIdentifier = (Long) userDetails.get("BACKUP_IDENTIFIER");
        this.secretKey = (String) WDBackupUtil.getBackupDetails(backupIdentifier, "SECRET_KEY");
        this.isEnumerationSuccessFul = isEnumerationSuccessFul;
        this.dataCenter = restoreCollector.getDataCenter();

        // Because setTotalItems adds, this sets the count from 0 and also adds the same amount to
        // the collector's running total.
        setTotalItems(totalItems);

        // One worker is enough, since runTask adds exactly one child.
        initializeChildrenThreadPool(1);
        getChildrenPool().setCallback(new WDServiceRestoreCallBack(this));

        WDUtil.getLogger().logMessage("info", this + "[" + userDetails.get("USER_NAME") + "] object created");
        WDUtil.getLogger().logMessage("info", this + ": " + totalItems + " items will be restored from backupIdentifier: " + backupIdentifier);
    }

    private static class WDServiceRestoreCallBack implements Callback {
        private final WDFolderRestoreThread folderRestoreThread;

        WDServiceRestoreCallBack(WDFolderRestoreThread folderRestoreThread) {
            this.folderRestoreThread = folderRestoreThread;
        }

        @Override
        public void call(WorkerThread workerThread) {
            // Only failing children change this thread's status, and the message prefix is chosen
            // by whether the child restored a team folder.
            if (workerThread.getFailureMessage() != null) {
                String failureMessagePrefix;
                if (workerThread instanceof WDTeamFolderRestoreThread) {
                    failureMessagePrefix = "rmp.workdrive.restore.error_restoring_team_folder";
                } else {
                    failureMessagePrefix = "rmp.workdrive.restore.error_restoring_my_folder";
                }

                folderRestoreThread.updateStatus(((WDRestoreWorkerThread) workerThread).getStatus(), failureMessagePrefix, workerThread.getFailureMessage());
            }
        }
    }

    @Override
    public void runTask() {
        boolean isFolderLocked = false;
        String folderId = "";
        try {
            WDUtil.getLogger().logMessage("info", this + " waiting for lock...");

            // A userUniqueId of -1 selects the team-folder path, keyed by TEAM_ID; any other value
            // uses MY_FOLDER_ID.
            if (userUniqueId == -1) {
                folderId = userDetails.get("TEAM_ID").toString();
                currentStep = new WDRestoreStep(restoreCollector.getRestoreIdentifier(), 10, -2, this)
                        .setStep("rmp.gsuite.restore.restoring_user", (String) userDetails.get("USER_NAME")).update()
                        .setStepMessage("rmp.exchange.restore.step_restore_queued", (String) userDetails.get("USER_NAME")).update();
            } else {
                folderId = userDetails.get("MY_FOLDER_ID").toString();
                currentStep = new WDRestoreStep(restoreCollector.getRestoreIdentifier(), 11, -2, this)
                        .setStep("rmp.gsuite.restore.restoring_user", (String) userDetails.get("USER_NAME")).update()
                        .setStepMessage("rmp.exchange.restore.step_restore_queued", (String) userDetails.get("USER_NAME")).update();
            }
            // Thrown after the step is recorded, so the failure still appears against the user;
            // terminate receives the message key as a string.
            if (!isEnumerationSuccessFul)
                throw new Exception("rmp.gsuite.restore.failed_enumerating_user");//No I18N
            // All restore work happens only when the lock check succeeds; otherwise the try ends
            // and only the finally block runs.
            if (getAccount().getFolder(folderId).lockCheck())
            {
                isFolderLocked = true;
                currentStep.setStepStatus(-1).setStepMessage().update();
                getAccount().getFolder(folderId).register(this);
                currentStep.resetStartTime().update();
                started = true;
                startedTime = System.currentTimeMillis();
                WDUtil.getLogger().logMessage("info", this + " started");
                if (userUniqueId == -1) {
                    WDTeamFolderRestoreThread ODTeamFolderRestoreThread = new WDTeamFolderRestoreThread(this);
                    addToChildrenThreadPool(ODTeamFolderRestoreThread);
                } else {
                    WDMyFolderRestoreThread ODMyFolderRestoreThread = new WDMyFolderRestoreThread(this);
                    addToChildrenThreadPool(ODMyFolderRestoreThread);
                }
                // shutdown must come first so the pool takes no more tasks and awaitTermination
                // can return once the child finishes.
                getChildrenPool().shutdown();
                getChildrenPool().awaitTermination();
                // Runs only after the child has ended, so the indexed count is compared against
                // completed work.
                checkESDumpFailure();
            }
        } catch (Exception e) {
            // An exception with a null or empty message is passed as the exception object. Any
            // other exception is passed as its message.
            this.terminate(e.getMessage() == null || e.getMessage().equals("") ? e : e.getMessage());
        } finally {
            // Any items not accounted for are counted as failed. For example, total 100 with 90
            // successful, 5 skipped and 2 failed gives 97, so 3 more are added to the failed
            // count.
            long total = getSuccessfulItems() + getFailedItems() + getSkippedItems();
            if (total != this.getTotalItems()) {
                setFailedItems(this.getTotalItems() - total);
                WDUtil.getLogger().logMessage("severe", this + " Exception has occurred somewhere. Some items(" + (this.getTotalItems() - total) + ") could not be restored.");
                if (!esDumpFailed)
                    updateStatus(2, "rmp.exchange.restore.failed_to_dump_restored_data");
            }
            // The lock is released only when this thread took it, and the thread is unregistered
            // before the release.
            if (isFolderLocked) {
                getAccount().getFolder(folderId).unRegister(this);
                getAccount().getFolder(folderId).lockRelease();
            }
            WDUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + "\n(" + getSuccessfulItems() + "-" + getSkippedItems() + "-" + getFailedItems() + ")/" + getTotalItems() + (started ? " in " + GeneralUtil.formatTimeUnit((System.currentTimeMillis() - startedTime) / 1000) : ""));
        }
    }

    @Override
    public void updateRunningStatus() {
        // The error handler marks stuck threads this way; terminating here replaces the normal
        // progress update.
        if (isForceTerminated()) { //forcefully terminated by error handler if error handler identified that this is a stuck thread
            terminate("errorHandler terminate");
            return;
        }
        if (!started)
            return;
        if (currentStep != null)
            currentStep.update();
    }

    @Override
    public void finishDBUpdate() {
        if (currentStep != null) {
            // A status of 0 is recorded when any item failed or the thread was unsuccessful; 1 is
            // recorded only when both checks pass.
            currentStep.setStepStatus((getFailedItems() > 0 || !isSuccessful()) ? 0 : 1);
            currentStep.setStep("rmp.gsuite.restore.restore_of_user_completed", (String) userDetails.get("USER_NAME"));
            if (getFailureMessage() != null)
                currentStep.setStepMessage(getFailureMessage());
            currentStep.update();
        }
    }

    private void checkESDumpFailure() {
        // Refreshes the content dumper first so the index count queried next includes the
        // documents just written.
        restoreCollector.getResourceContentDumper().refresh();
        // Index type 6 selects the resource content index.
        boolean success = waitForDocsIndexing(6);
        if (!success) {
            esDumpFailed = true;
            updateStatus(2, "rmp.exchange.restore.failed_to_dump_restored_data");
        }
    }

    private boolean waitForDocsIndexing(int indexType) {
        long indexedDocsCount = Long.MAX_VALUE;
        try {
            if (indexType == 6)
                indexedDocsCount = indexedDocsCountRsource.get();
            if (indexedDocsCount == 0)
                return true;
            long startTime = System.currentTimeMillis();
            // Polls every 10 seconds for up to a minute and needs an exact match. For example,
            // with a target of 40, hits of 38 and then 40 return true on the second poll. Any
            // exception, including an interrupt, falls through to the failure log and returns
            // false.
            while (System.currentTimeMillis() - startTime < 60000) //for a minute
            {
                if (indexedDocsCount == getIndexedDocsCountAfterRefresh(indexType))
                    return true;
                Thread.sleep(10000);
            }
        } catch (Exception e) {
            WDUtil.getLogger().logException(this, e);
        }
        WDUtil.getLogger().logMessage("severe", this + " ES dump failed - index type - " + indexType + ": " + getIndexedDocsCountAfterRefresh(indexType) + "/" + indexedDocsCount);
        return false;
    }

    private long getIndexedDocsCountAfterRefresh(int indexType) {
        try {
            ESRetriever retriever = null;
            if (indexType == 6)
                retriever = new ESRetriever(restoreCollector.getResourceContentDumper().getIndexName());
            // Counts only this user's documents; a size of 0 asks for the hit total without
            // returning documents.
            retriever.setQuery(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
            retriever.setSize(0);
            retriever.executeWithRetry();
            // A failed query reports 0, which matches only a target of 0, and that case already
            // returned before polling.
            if (retriever.isFailed())
                return 0;
            return retriever.getTotalHits();
        } catch (Exception e) {
            WDUtil.getLogger().logException(this, e);
            return 0;
        }
    }

    public String getFilesDataPathTemp() {
        return getFilesDataPathTemp(restoreCollector.getRepositoryId(), restoreCollector.getBackupId(), restoreCollector.getRestoreIdentifier(), userUniqueId);
    }

    //static for deleting the temp files
    public static String getFilesDataPathTemp(long repositoryId, long backupId, long restoreIdentifier, long userUniqueId) {
        // Builds the meta path plus workdrive, the backup id, and a folder name made from the
        // restore identifier and user id. For example, backup 7, restore 3 and user 42 give a path
        // ending in workdrive/7/restore_drive_temp_files_3_42.
        return StorageManagedNative.getMetaFilePath(repositoryId) + "workdrive" + File.separator + backupId + File.separator + "restore_drive_temp_files_" + restoreIdentifier + "_" + userUniqueId;
    }

    public long getBackupIdentifier() {
        return backupIdentifier;
    }

    public long getUserUniqueId() {
        return userUniqueId;
    }

    public HashMap<String, Object> getUserDetails() {
        return userDetails;
    }

    public long getTotalItems() {
        return totalItems.get();
    }

    public void setTotalItems(long items) {
        // Adds to the existing count and forwards the same delta, so the collector sums across all
        // user threads.
        totalItems.addAndGet(items);
        restoreCollector.setTotalItems(items);
    }

    public AtomicLong getSuccessfulItemsObject() {
        // Updates made directly on this object change only this thread's count and are not
        // forwarded to the collector.
        return successfulItems;
    }

    public long getSuccessfulItems() {
        return successfulItems.get();
    }

    public void setSuccessfulItems(long successfulItems) {
        this.successfulItems.addAndGet(successfulItems);
        restoreCollector.setSuccessfulItems(successfulItems);
    }

    public long getSkippedItems() {
        return skippedItems.get();
    }

    public void setSkippedItems(long skippedItems) {
        this.skippedItems.addAndGet(skippedItems);
        restoreCollector.setSkippedItems(skippedItems);
    }

    public long getFailedItems() {
        return failedItems.get();
    }

    public void setFailedItems(long failedItems) {
        this.failedItems.addAndGet(failedItems);
        restoreCollector.setFailedItems(failedItems);
    }

    public String getSecretKey() {
        return secretKey;
    }

    public WDRestoreCollector getRestoreCollector() {
        return restoreCollector;
    }

    public WDDataCenter getDataCenter() {
        return dataCenter;
    }

    @Override
    public String toString() {
        // Used as the prefix of every log line, so it identifies the restore and the user.
        return "UserRestore_" + restoreCollector.getRestoreIdentifier() + "_" + userUniqueId;
    }

    public static void deleteTempPathsCreatedForRestore(long repositoryId, long backupId, long restoreIdentifier, long userUniqueId) {
        try {
            // Any error while deleting is logged and not rethrown, so callers continue their
            // cleanup.
            FileUtil.deleteDir(new File(WDFolderRestoreThread.getFilesDataPathTemp(repositoryId, backupId, restoreIdentifier, userUniqueId)));
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }
}
