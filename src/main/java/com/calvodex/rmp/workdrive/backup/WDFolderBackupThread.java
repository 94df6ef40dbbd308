/*
 * Backs up one WorkDrive folder, either a team folder or one user's own folder, chosen by the
 * FOLDER_TYPE property. The constructor builds the single matching child task and a one-thread
 * child pool whose callback copies a child's failure into this thread's status. runTask posts a
 * queued step, takes the folder lock, loads the previous change tokens, records a backup object,
 * and runs the child to completion. It then checks that Elasticsearch holds as many resource
 * documents as were counted and runs a count update. Item counters and per-folder change tokens
 * are exposed through public setters, and finishDBUpdate writes the final step message and stores
 * the tokens.
 */
package com.calvodex.rmp.workdrive.backup;

import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.backup.resource.WDMyFolderBackupThread;
import com.calvodex.rmp.workdrive.backup.resource.WDTeamFolderBackupThread;
import com.calvodex.rmp.workdrive.search.WDCountUpdateObject;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class WDFolderBackupThread extends WDBackupWorkerThread {
    private final WDBackupCollector backupCollector;
    /**
     * Exactly one of teamFolder and myFolder is set, depending on the folder type, so members that
     * use myFolder are only valid for my-folder backups.
     */
    private WDTeamFolderBackupThread teamFolder;
    private WDMyFolderBackupThread myFolder;
    final String backupPath;
    private final WDDataCenter dataCenter;
    private boolean started = false;
    private WDStep currentStep = null;
    private final JSONObject folderProperties;

    /**
     * Replaced in runTask by a copy of the previous tokens and updated per folder id through
     * setChangeTokens; checkESDumpFailure resets it to the previous tokens when indexing falls
     * short.
     */
    private JSONObject changeTokens = new JSONObject();
    private JSONObject prevChangeTokens;
    private long objId, startedTime;
    /**
     * These are atomic and the setters add to them, so several callers can contribute to the same
     * totals.
     */
    private final AtomicLong folderCount = new AtomicLong(0), filesCount = new AtomicLong(0), filesSize = new AtomicLong(0);
    /**
     * Expected number of resource documents, compared with the Elasticsearch hit count in
     * waitForDocsIndexing; a value of zero skips that check.
     */
    public final AtomicLong indexedDocsCountResource = new AtomicLong(0);
    private WDCountUpdateObject countUpdateObject = null;

    WDFolderBackupThread(WDBackupCollector backupCollector, JSONObject folderProperties) {
        this.backupCollector = backupCollector;
        this.folderProperties = folderProperties;
        if(this.getFolderType() == WDConstants.FolderTypes.teamfolders.ordinal()){
            teamFolder = new WDTeamFolderBackupThread(this);
            // The path is the collector's backup path plus the team id, so a team id T1 gives
            // <collector path>/T1.
            backupPath = WDBackupCollector.getBackupPath(backupCollector.getBackupId(),backupCollector.getBackupIdentifier()) + File.separator + teamFolder.getTeamId();
        }
        else{
            myFolder = new WDMyFolderBackupThread(this);
            backupPath = WDBackupCollector.getBackupPath(backupCollector.getBackupId(),backupCollector.getBackupIdentifier()) + File.separator + myFolder.getMyFolderId();
        }
        dataCenter = backupCollector.getDataCenter();
        // One slot is enough because runTask adds only the single team or my-folder child.
        initializeChildrenThreadPool(1);
        getChildrenPool().setCallback(new WDFolderBackupCallBack(this));
    }

    @Override
    public void runTask() {
        // Both locals start with defaults so the finally block can still run if an exception comes
        // before they are set; userUniqueId stays -1 for team folders.
        String folderId = "";
        long userUniqueId=-1;
        try {
            WDUtil.getLogger().logMessage("info", this + " waiting for lock...");
            if (this.getFolderType() == WDConstants.FolderTypes.teamfolders.ordinal()){
                // The queued message is written before the lock is taken, so it shows for as long
                // as this backup waits.
                currentStep = new WDBackupStep(backupCollector.getBackupIdentifier(), 5, -2)
                        .setStep("rmp.workdrive.backup.backingup_team_folder")
                        .setStepMessage("rmp.workdrive.backup.backup_of_team_folder_queued").update();
                folderId = teamFolder.getTeamId();
            }
            else{
                currentStep = new WDBackupStep(backupCollector.getBackupIdentifier(), 7, -2)
                        .setStep("rmp.workdrive.backup.backingup_my_folder",myFolder.getUserName())
                        .setStepMessage("rmp.workdrive.backup.backup_of_my_folder_queued",myFolder.getUserName())
                        .update();
                folderId = myFolder.getMyFolderId();
                userUniqueId = myFolder.getUserId();
            }
            // Read before lockCheck, so it records whether this backup found the folder already
            // locked or the running-folders queue full, which decides between the "resumed"
            // message and the plain one.
            boolean waslocked = this.getAccount().getFolder(folderId).isLocked()||WDUtil.getRunningFoldersQueue().remainingCapacity()<=0;
            // When lockCheck returns false the whole backup body is skipped, but the finally block
            // still unregisters and releases the lock.
            if (this.getAccount().getFolder(folderId).lockCheck()) {
                if(waslocked){
                    if (this.getFolderType() == WDConstants.FolderTypes.teamfolders.ordinal()){
                        currentStep.setStepStatus(-1)
                                .setStepMessage("rmp.workdrive.backup.backup_of_team_folder_resumed").update();
                    }
                    else {
                        currentStep.setStepStatus(-1)
                                .setStepMessage("rmp.workdrive.backup.backup_of_my_folder_resumed", myFolder.getUserName()).update();
                    }
                }
                else{
                    currentStep.setStepStatus(-1).setStepMessage().update();
                }
                this.getAccount().getFolder(folderId).register(this);
                // The step start time is reset once the lock is held, after any wait.
                currentStep.resetStartTime().update();
                started = true;
                startedTime = System.currentTimeMillis();
                WDUtil.getLogger().logMessage("info", this + " started");
                prevChangeTokens = WDBackupUtil.getLatestChangeTokens(userUniqueId, backupCollector.getBackupId());
                // Copied through a string so that later puts into changeTokens leave
                // prevChangeTokens untouched for a possible restore.
                changeTokens = new JSONObject(prevChangeTokens.toString());
                // objId is assigned before this thread is passed to addNewChangeToken.
                objId = WDBackupUtil.addNewBackupObject(this);
                WDBackupUtil.addNewChangeToken(this);
                if(this.getFolderType()==WDConstants.FolderTypes.teamfolders.ordinal()){
                    this.addToChildrenThreadPool(teamFolder);
                }
                else {
                    // Only my-folder backups update the per-user last run time.
                    WDBackupUtil.updateLastRunTime(backupCollector.getBackupId(), myFolder.getUserId(), backupCollector.getBackupTime());
                    this.addToChildrenThreadPool(myFolder);
                }
                // shutdown then awaitTermination makes the child finish before the index check, so
                // the counters it reads are final.
                this.getChildrenPool().shutdown();
                this.getChildrenPool().awaitTermination();
                this.checkESDumpFailure();

                try {
                    countUpdateObject = new WDCountUpdateObject(backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), backupCollector.getRepositoryId(), userUniqueId, backupCollector.getResourceContentDumper().getIndexName());
                    countUpdateObject.run();
                } catch (Exception e) {
                    terminate(e);
                }finally {
                    if(countUpdateObject.getSuccessfulFlag() != 3){//fail the backup when the count update did not complete
                        terminate("rmp.exchange.backup_failed_to_dump");
                    }
                }
            }
        } catch (Exception ex) {
            terminate(ex);
        } finally {
            // Unregister and lock release run on every path, including failures and a failed
            // lockCheck.
            getAccount().getFolder(folderId).unRegister(this);
            getAccount().getFolder(folderId).lockRelease();
            // Elapsed time is printed only when the backup actually started; otherwise startedTime
            // was never set.
            WDUtil.getLogger().logMessage("info", this + "Completed. Status: " + getStatusString()+ (started?" ("+(GeneralUtil.formatTimeUnit((System.currentTimeMillis()-startedTime)/1000)):"")
                    + ")\nFolder - " + getFolderCount() + "items; Files - "+ getFilesCount()+ "items (" + (GeneralUtil.formatSize("0.#",getFilesSize())+")"));
        }
    }

    public JSONObject getFolderProperties() {
        return folderProperties;
    }

    public int getFolderType(){
        return folderProperties.getInt("FOLDER_TYPE");
    }

    public WDBackupCollector getBackupCollector() {
        return backupCollector;
    }

    public WDDataCenter getDataCenter() {
        return dataCenter;
    }

    public String getBackupPath() {
        return backupPath;
    }

    /**
     * Adds rather than replaces: calling setFolderCount(3) twice gives a count of 6.
     */
    public void setFolderCount(long folderCount) {
        this.folderCount.addAndGet(folderCount);
    }

    public long getFolderCount() {
        return folderCount.get();
    }

    public void setFilesCount(long filesCount) {
        this.filesCount.addAndGet(filesCount);
    }

    public void setFilesSize(long filesSize) {
        this.filesSize.addAndGet(filesSize);
    }

    public long getFilesCount() {
        return filesCount.get();
    }

    public long getFilesSize() {
        return filesSize.get();
    }

    /**
     * Only valid for my-folder backups; myFolder is null for team folders.
     */
    public long getUserId() {
        return myFolder.getUserId();
    }

    public long getObjId() {
        return objId;
    }

    /**
     * Needs runTask to have created currentStep first.
     */
    public long getStepId() {
        return currentStep.getStepId();
    }

    public JSONObject getChangeTokens() {
        return changeTokens;
    }

    public JSONObject getPrevChangeTokens() {
        return prevChangeTokens;
    }

    /**
     * Updates the changeTokens for the folders backed up.
     * @param key folder Id.
     * @param value JSONObject containing the updated values.
     */
    public void setChangeTokens(String key, JSONObject value) {
        // A failed put is ignored, leaving the earlier token for that key.
        try {
            changeTokens.put(key, value);
        } catch (Exception e){
        }
    }

    /**
     * For backupId 4, backupIdentifier 9 and folder f1 this gives the temp directory followed by
     * /4/9/f1; repositoryId plays no part in the path.
     */
    public static String getFilesDataBackupPathTemp(long repositoryId, long backupId, long backupIdentifier, String folderId){
        return RmpPaths.WORKDRIVE_BACKUP_TEMP_DIR + File.separator
                + backupId + File.separator + backupIdentifier + File.separator + folderId;
    }

    /**
     * Same layout the constructor uses for backupPath, built from ids alone.
     */
    public static String getBackupPath(long backupId, long backupIdentifier, String folderId){
        return WDBackupCollector.getBackupPath(backupId,backupIdentifier) + File.separator + folderId;
    }

    /**
     * Verifies Elasticsearch indexing completion and, if the indexed document count
     * does not match, restores the previous change tokens and fails the backup.
     */
    public void checkESDumpFailure(){
        // Refreshing first makes recently written documents visible to the count query.
        this.backupCollector.getResourceContentDumper().refresh();
        boolean success = waitForDocsIndexing(6);// 6 - resource content index
        if(!success) {
            try {
                // Restoring the tokens means changeTokens again holds what the run started with
                // rather than any tokens advanced during this run.
                changeTokens = new JSONObject(this.prevChangeTokens.toString());
            } catch (Exception e) {
            }
            this.terminateAll(false,false,true,true,"rmp.exchange.backup_failed_to_dump");
        }
    }

    /**
     * Waits up to a minute for Elasticsearch to report as many documents as were indexed.
     *
     * @param indexType        index type; 6 is the resource content index
     */
    private boolean waitForDocsIndexing(int indexType) {
        // Any index type other than 6 keeps Long.MAX_VALUE, which no hit count can equal, so the
        // loop runs its full minute and returns false.
        long indexedDocsCount = Long.MAX_VALUE;
        try {
            if(indexType==6) {
                indexedDocsCount = indexedDocsCountResource.get();
            }
            if(indexedDocsCount==0) {
                return true;
            }
            long startTime = System.currentTimeMillis();
            // The count is checked at roughly 0, 10, 20, 30, 40 and 50 seconds; after the last
            // sleep the minute has passed, so there are at most six checks.
            while ((System.currentTimeMillis() - startTime) < (60000)) {
                if (indexedDocsCount==getIndexedDocsCountAfterRefresh(indexType)) {
                    return true;
                }
                Thread.sleep(10000);
            }
        } catch (Exception e) {
            WDUtil.getLogger().logException(this, e);
        }
        // The log queries Elasticsearch once more, so the logged count may differ from the last
        // one compared.
        WDUtil.getLogger().logMessage("severe", this + " ES dump failed - index type - " + indexType + ": " + getIndexedDocsCountAfterRefresh(indexType) + "/" + indexedDocsCount);
        return false;
    }

    /**
     * Method to get the total hit count of the current documents from Elasticsearch
     *
     * @param indexType         index type; 6 is the resource content index
     * @return                  indexedDocsCount             (long)Count of the total Docs retrieved from Elasticsearch
     */
    private long getIndexedDocsCountAfterRefresh(int indexType) {
        try {
            ESRetriever retriever = null;
            if(indexType==6) {
                retriever = new ESRetriever(backupCollector.getResourceContentDumper().getIndexName());
            }
            BoolQueryBuilder query = new BoolQueryBuilder();

            if(this.getFolderType()==WDConstants.FolderTypes.teamfolders.ordinal()){
                // Team folder documents are matched by user id -1, the same value runTask keeps as
                // userUniqueId for team folders.
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", -1));//No I18N
            }
            else{
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", myFolder.getUserId()));//No I18N
            }
            query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", backupCollector.getBackupIdentifier()));//No I18N
            retriever.setQuery(query);
            // Size 0 asks only for the total hit count, not the documents.
            retriever.setSize(0);
            retriever.executeWithRetry();
            // A failed query reports 0, which never matches a nonzero expected count, so the
            // caller keeps waiting.
            if(retriever.isFailed())
            {
                return 0;
            }
            return retriever.getTotalHits();
        } catch (Exception e) {
            WDUtil.getLogger().logException(this, e);
        }
        return 0;

    }

    @Override
    public void updateRunningStatus() {
        // A forced termination is handled first, even before the backup has started.
        if(isForceTerminated()){
            terminate("errorHandler terminate");
            return;
        }
        // Before the lock is held the queued or resumed message is left as it is.
        if (!started) {
            return;
        }
        if(currentStep!=null) {
            currentStep.setStepMessage(getUpdateMessage(false));
            currentStep.update();
        }
    }
    private JSONArray getUpdateMessage(boolean finalUpdate){
        // Folders and files are counted together while size covers files only; 2 folders and 5
        // files of 3 KB give 7 items and 3 KB.
        long totalItemsCount = getFolderCount() + getFilesCount(),
                totalItemsSize = getFilesSize();
        if (getFailureMessage() != null) {
            JSONArray failureMessage = new JSONArray();
            if (getFailureMessage() != null) {
                failureMessage = getFailureMessage();
            }
            // The "no changes" wording is used only on the final update; progress updates show the
            // zero count instead.
            if (totalItemsCount <= 0 && finalUpdate) {
                //No changes with error message
                return ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.backup.step_message.no_changes_found_with_error_message", failureMessage);
            } else {
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.backup_transferred_items_size_with_failure_message", totalItemsCount, GeneralUtil.formatSize(totalItemsSize), failureMessage);
            }
        } else {
            if (totalItemsCount <= 0 && finalUpdate) {
                //No changes
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.common.no_changes_found");
            } else {
                return ResourceBundleUtil.formI18NJSONArray("rmp.exchange.backup_transferred_items_size", totalItemsCount, GeneralUtil.formatSize(totalItemsSize));
            }
        }
    }
    @Override
    public void finishDBUpdate() {
        if(currentStep!=null) {
            if(this.getFolderType()==WDConstants.FolderTypes.teamfolders.ordinal()){
                // A successful run records status 1; otherwise the thread's own status is stored.
                currentStep.setStepStatus(isSuccessful() ? 1 : getStatus())
                        .setStep("rmp.workdrive.backup.backup_of_team_folder_completed")
                        .setStepMessage(getUpdateMessage(true)).update();
            }
            else {
                currentStep.setStepStatus(isSuccessful() ? 1 : getStatus())
                        .setStep("rmp.workdrive.backup.backup_of_my_folder_completed", myFolder.getUserName())
                        .setStepMessage(getUpdateMessage(true)).update();
            }
        }
        // Change tokens are finalized even when no step was created.
        WDBackupUtil.finishUpdateChangeToken(this);
    }

    /**
     * Runs for each finished child and passes a child failure up to the folder thread with a
     * prefix naming the folder kind.
     */
    private static class WDFolderBackupCallBack implements Callback{
        private final WDFolderBackupThread folderBackupThread;
        WDFolderBackupCallBack(WDFolderBackupThread folderBackupThread){
            this.folderBackupThread = folderBackupThread;
        }
        @Override
        public void call(WorkerThread workerThread) {
            if(workerThread.getFailureMessage()!=null) {
                String failureMessagePrefix;
                if(workerThread instanceof WDTeamFolderBackupThread){
                    failureMessagePrefix = "rmp.workdrive.backup.error_backing_up_team_folder";
                }
                else{
                    failureMessagePrefix = "rmp.workdrive.backup.error_backing_up_my_folder";
                }
                // The cast assumes every child is a WDBackupWorkerThread, which holds for the team
                // and my-folder children added in runTask.
                folderBackupThread.updateStatus(((WDBackupWorkerThread) workerThread).getStatus(),failureMessagePrefix,workerThread.getFailureMessage());
            }
        }
    }
}
