/*
 * Runs one restore job for a team account. The constructor reads the job parameters, registers the
 * restore operation and resolves the backup's data repository and metadata repository. runTask
 * records numbered progress steps and checks the license, the team connection, node availability
 * and template indexing. It then opens the resource content index and temp table writers and
 * queues an enumeration thread. Child threads share this object's counters, writers and the
 * per-path storage connections opened by connectToPath. The finally block disconnects those
 * storages, unregisters the operation, closes the index writer and deletes the temp table,
 * whatever the outcome.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.workdrive.account.WDAccountManager;
import com.calvodex.rmp.workdrive.account.WDAccountProperties;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDRestoreCollector extends WDRestoreWorkerThread {

    //The unique identifier for a particular restore operation, which can be used to track and manage the restore operation.
    private final long restoreIdentifier;
    /**
     * Backup record id; it is used to look up repository details, to register and unregister the
     * restore with the repository mapper, and to name the resource content index.
     */
    private final long backupId;

    private final long backupIdentifier;
    private final String initiator;
    private final String restoreJobName;
    private final JSONObject selectionInfo;
    private final String targetFolderId;
    private final String restoreFolder;
    /**
     * Both flags default to false when absent, and callers read them inverted through
     * doNotRestoreChangedItems and doNotRestoreMissingItems.
     */
    private final boolean restoreChangedItems;
    private final boolean restoreMissingItems;
    private WDAccountProperties targetAccountProperties = null;
    private WDRestoreTempTableDumper tempTableDumper = null;
    private WDStep currentStep = null;

    /**
     * Atomic because child threads add to these concurrently; the set methods below add rather
     * than assign.
     */
    private final AtomicLong totalItems = new AtomicLong(0);
    private final AtomicLong successfulItems = new AtomicLong(0);
    private final AtomicLong skippedItems = new AtomicLong(0);
    private final AtomicLong failedItems = new AtomicLong(0);

    private JSONObject repoDetails;
    private long repositoryId;
    private RepositoryMapper repositoryMapper;
    private JSONObject nodeDetails;
    private long metaRepositoryId;
    private final RepositoryMapper metaRepositoryMapper;
    private WDESDumper resourceContentDumper = null;
    /**
     * Holds one connected RepositoryManager per storage path id; connectToPath fills it lazily and
     * disconnectAllStorages empties it in runTask's finally block.
     */
    Map<Long, RepositoryManager> pathIdVsRepositoryObj = null;
    public WDRestoreCollector(JSONObject params) throws Exception {
        //initialising the parameters
        this.backupId = params.getLong("BACKUP_ID");
        this.backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
        this.initiator = params.optString("INITIATOR", "");
        this.restoreJobName = params.optString("RESTORE_JOB_NAME", "Restore");
        this.selectionInfo = params.getJSONObject("SELECTION_INFO");
        this.targetFolderId = params.optString("TARGET_FOLDER_ID", null);
        this.restoreFolder = params.optString("RESTORE_FOLDER", null);
        this.restoreChangedItems = params.optBoolean("RESTORE_CHANGED_ITEMS");
        this.restoreMissingItems = params.optBoolean("RESTORE_MISSING_ITEMS");
        // The children pool is created with a size of 10; the enumeration thread and every
        // per-user folder thread run in it.
        initializeChildrenThreadPool(10);
        setAccount(WDAccountManager.getAccount(params.getLong("ACCOUNT_ID")));
        setSessionId(params.getString("SESSION_ID"));
        // Called after the account and session are set because it receives this; restoreIdentifier
        // itself is still 0 during the call.
        this.restoreIdentifier = WDRestoreUtil.addNewRestoreOperation(this);
        this.repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
        this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
        this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
        this.nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
        this.metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
        // The metadata mapper is looked up by the data repository id and is final, so it is not
        // refreshed when the repository details are reloaded after waiting.
        this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(this.repositoryId);
        pathIdVsRepositoryObj = new ConcurrentHashMap<>();

        WDUtil.getLogger().logMessage("info", this + "[" + this.restoreJobName + "] job created. params:\n" + params + "\n");
    }

    @Override
    public void runTask() {
        try {
            // A job already force-terminated skips every step, but the finally block below still
            // runs.
            if (!isForceTerminated()) {
                startPeriodicUpdates();
                this.repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.WD_RESTORE);

                WDUtil.getLogger().logMessage("info", this + " started");
                // Each step is created with -1 as its status and then set to 1 on success or 0 on
                // failure; the second argument orders the steps (0 start, 1 license, 2 team, 4
                // repository, 6 enumeration, 8 last).
                this.currentStep = new WDRestoreStep(this.restoreIdentifier, 0, -1).setStep("rmp.exchange.restore.step_restore_job_started").update();
                this.currentStep.setStepStatus(1).update();

                // A negative day count means the license has expired; the step is marked failed
                // without calling terminate, and control falls through to the cleanup in finally.
                if (LicenseUtil.getDaysToExpire() < 0) {
                    this.currentStep = new WDRestoreStep(this.restoreIdentifier, 1, -1).setStep("rmp.exchange.common.step_license_verification").update();
                    this.currentStep.setStepStatus(0).setStepMessage("rmp.exchange.license_expired").update();
                } else {
                    this.targetAccountProperties = WDAccountProperties.getProperties(getAccount().getAccountId());
                    this.currentStep = new WDRestoreStep(this.restoreIdentifier, 2, -1).setStep("rmp.workdrive.backup.connecting_to_team", this.targetAccountProperties.getTeamName()).update();

                    if (WDAccountUtil.testConnection(this.targetAccountProperties)) {
                        this.currentStep.setStepStatus(1).setStep("rmp.workdrive.backup.connecting_to_team_success", this.targetAccountProperties.getTeamName()).update();

                        this.currentStep = new WDRestoreStep(this.restoreIdentifier, 4, -1).setStep("rmp.exchange.es.connect_repository", repoDetails.getString("REPOSITORY_NAME")).update();
                        boolean repositoryQueued = false;
                        // Wait while the repository node is busy or still starting up
                        while (ESClusterUtil.isNodeInUse(this.metaRepositoryMapper) || this.repositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_REPOSITORY_CHANGE, this.backupId) || ESUtil.isNodeStartingDuringProductStartup(this.metaRepositoryId)) {
                            repositoryQueued = true;
                            this.currentStep.setStepMessage("rmp.exchange.es.repository_in_use", this.nodeDetails.getString("REPOSITORY_NAME")).update();
                            // Polls every 10 seconds with no upper limit, updating the step
                            // message on each pass so the waiting state stays visible.
                            Thread.sleep(10000);
                        }

                        // The wait also covers a repository change on this backup, which can move
                        // it to another repository. So the details are reloaded, and the
                        // WD_RESTORE registration is moved from the old mapper to the new one.
                        if (repositoryQueued) {
                            this.repoDetails = WDBackupUtil.getRepositoryDetails(this.backupId);
                            this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
                            this.repositoryMapper.removeOperation(this.backupId, RepositoryMapper.Modules.WD_RESTORE);
                            this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
                            this.repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.WD_RESTORE);
                            this.nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
                            this.metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
                        }
                        boolean repositoryConnectionStatus = true;
                        JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(this.nodeDetails, false).getJSONArray("nodeDetails");
                        WDUtil.getLogger().logMessage("info", this + " ES Node status: " + nodeStatus);
                        // The connection counts as failed when no node is reported or when the
                        // first node's status message is not the success key; only the first node
                        // is examined.
                        if (nodeStatus.length() == 0 || (nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
                            repositoryConnectionStatus = false;
                        }
                        if (repositoryConnectionStatus) {
                            // Template indexing is only awaited once the node is reachable; a
                            // false result fails the repository step like a bad node status.
                            repositoryConnectionStatus = WDConstants.waitForTemplatesIndexing();
                        }
                        if (repositoryConnectionStatus) {
                            this.currentStep.setStepStatus(1).setStepMessage("").setStep("rmp.exchange.es.connect_repository_success", repoDetails.getString("REPOSITORY_NAME")).update();
                        } else {
                            this.currentStep.setStepStatus(0).setStepMessage("").setStep("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME")).update();
                            terminate("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME"));
                            // Returning here still runs the finally block, so storages are
                            // disconnected and the operation is unregistered.
                            return;
                        }

                        this.currentStep = new WDRestoreStep(this.restoreIdentifier, 6, -1).setStep("rmp.gsuite.backup.enumerating_users").update();

                        //Creating index for resource content details
                        this.resourceContentDumper = new WDESDumper(WDUtil.getRestoreResourceContentIndexName(this.backupId, this.restoreIdentifier));
                        this.tempTableDumper = new WDRestoreTempTableDumper(this);

                        // names() returns null for an empty USERS object, so an empty array is
                        // substituted and the count logs as 0; for USERS {"a":{},"b":{}} it is 2.
                        JSONArray configuredUsers = selectionInfo.getJSONObject("USERS").names();
                        if (configuredUsers == null) {
                            configuredUsers = new JSONArray();
                        }

                        this.currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.enumerated_users", String.valueOf(configuredUsers.length())).update();
                        // Cleared so that updateRunningStatus and the catch block no longer touch
                        // the finished enumeration step.
                        currentStep = null;
                        WDUtil.getLogger().logMessage("info", this + " Users enumerated: " + configuredUsers.length());

                        addToChildrenThreadPool(new WDSelectionEnumerationThread(this));
                        try {
                            // Polls every 5 seconds until the children pool reports termination;
                            // shutDownChildrenThreadPool is the shown way to shut the pool down.
                            while (!getChildrenPool().isTerminated()) {
                                Thread.sleep(5000);
                            }
                        } catch (InterruptedException e) {
                            WDUtil.getLogger().logExceptionStackTrace(this, e);
                            // Stop the children and wait for them, so that the cleanup below does not
                            // close resources they are still using.
                            terminate(e);
                            getChildrenPool().awaitTermination();
                        }
                    } else {
                        this.currentStep.setStepStatus(0).setStep("rmp.workdrive.backup.connecting_to_team_failed", this.targetAccountProperties.getTeamName()).update();
                        terminate("rmp.workdrive.backup.connecting_to_team_failed", this.targetAccountProperties.getTeamName());
                    }
                }
            }
        } catch (Exception e) {
            // Marks whichever step was in progress as failed, with the exception message, before
            // terminating the job.
            if (this.currentStep != null) {
                this.currentStep.setStepStatus(0).setStepMessage(e.getMessage()).update();
            }
            terminate(e);
        } finally {

            // Storages are disconnected before the final step is recorded and before the writers
            // are released.
            disconnectAllStorages();
            this.currentStep = new WDRestoreStep(this.restoreIdentifier, 8, -1).setStep("rmp.exchange.common.last_step").update();

            // Unregisters from whichever mapper currently holds the registration, including one
            // swapped in after the wait.
            if (this.repositoryMapper != null)
                this.repositoryMapper.removeOperation(this.backupId, RepositoryMapper.Modules.WD_RESTORE);

            // Both writers stay null when the run ended before the enumeration step, hence the
            // checks.
            if (this.resourceContentDumper != null) {
                this.resourceContentDumper.close();
            }
            if (this.tempTableDumper != null) {
                this.tempTableDumper.deleteTable();
            }
            this.currentStep.setStepStatus(1).update();
            // The counts log as (successful-skipped-failed)/total, for example (8-1-1)/10.
            WDUtil.getLogger().logMessage("info", this + " completed." + " Status: " + getStatusString() + "\n(" + getSuccessfulItems() + "-" + getSkippedItems() + "-" + getFailedItems() + ")/" + getTotalItems());
        }
    }

    @Override
    public void updateRunningStatus() {
        // Refreshes the in-progress step, if any, before writing the running operation's state.
        if (this.currentStep != null) {
            this.currentStep.update();
        }
        WDRestoreUtil.updateRunningRestoreOperation(this);
    }

    @Override
    public void finishDBUpdate() {
        WDRestoreUtil.finishRestoreOperation(this);
    }

    @Override
    public void lockResource() {
        // If the restore cannot be registered as running, the job is terminated with the
        // interrupted-by-user message.
        if (!WDOperationsManager.registerRunningRestore(this)) {
            terminate("rmp.gsuite.common.operation_interrupted_by_user");
        }
    }

    @Override
    public void releaseResource() {
        WDOperationsManager.unregisterRunningRestore(this);
    }

    public void addToChildrenThreadPool(long userUniqueId, HashMap<String, Object> userDetails, boolean isEnumerationSuccessFul, int totalItems) {
        // Queues one folder restore thread per user, carrying whether that user's enumeration
        // succeeded and the user's item total.
        addToChildrenThreadPool(new WDFolderRestoreThread(this, userUniqueId, userDetails, isEnumerationSuccessFul, totalItems));
    }

    public void shutDownChildrenThreadPool() {
        getChildrenPool().shutdown();
    }

    public long getRestoreIdentifier() {
        return restoreIdentifier;
    }

    public long getBackupId() {
        return backupId;
    }

    public long getBackupIdentifier() {
        return backupIdentifier;
    }

    public String getInitiator() {
        return initiator;
    }

    public JSONObject getSelectionInfo() {
        return selectionInfo;
    }

    public String getTargetFolderId() {
        return targetFolderId;
    }

    public String getRestoreJobName() {
        return restoreJobName;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public long getMetaRepositoryId() {
        return metaRepositoryId;
    }

    public WDESDumper getResourceContentDumper() {
        return this.resourceContentDumper;
    }

    public String getRestoreFolder() {
        return restoreFolder;
    }

    public WDDataCenter getDataCenter() {
        return targetAccountProperties.getDataCenter();
    }

    public String getTeamId() {
        return targetAccountProperties.getTeamId();
    }

    public WDRestoreTempTableDumper getTempTableDumper() {
        return this.tempTableDumper;
    }

    public boolean doNotRestoreChangedItems() {
        return !this.restoreChangedItems;
    }

    public boolean doNotRestoreMissingItems() {
        return !this.restoreMissingItems;
    }

    public long getTotalItems() {
        return totalItems.get();
    }

    /**
     * Adds to the running total rather than replacing it: setTotalItems(5) called twice leaves 10.
     * The other set methods behave the same way.
     */
    public void setTotalItems(long items) {
        this.totalItems.addAndGet(items);
    }

    public AtomicLong getSuccessfulItemsObject() {
        return successfulItems;
    }

    public long getSuccessfulItems() {
        return successfulItems.get();
    }

    public void setSuccessfulItems(long successfulItems) {
        this.successfulItems.addAndGet(successfulItems);
    }

    public long getSkippedItems() {
        return skippedItems.get();
    }

    public void setSkippedItems(long skippedItems) {
        this.skippedItems.addAndGet(skippedItems);
    }

    public long getFailedItems() {
        return failedItems.get();
    }

    public void setFailedItems(long failedItems) {
        this.failedItems.addAndGet(failedItems);
    }

    /**
     * Synchronized so that concurrent children asking for the same path open only one connection.
     * A failed connect throws with the storage's message and leaves the map unchanged, so a later
     * call retries.
     */
    public synchronized void connectToPath(Long pathId) throws Exception {
        if (!pathIdVsRepositoryObj.containsKey(pathId)) {
            RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), pathId);
            JSONObject storageStatus = repositoryManager.connectToStorage();
            if (!storageStatus.getBoolean("status")) {
                throw new Exception(storageStatus.getString("message"));
            }
            pathIdVsRepositoryObj.put(pathId, repositoryManager);
        }
    }

    private void disconnectAllStorages() {
        // The map is a ConcurrentHashMap, so removing entries while iterating its key set does not
        // throw.
        Iterator<Long> it = pathIdVsRepositoryObj.keySet().iterator();
        RepositoryManager repositoryObj = null;
        while (it.hasNext()) {
            repositoryObj = pathIdVsRepositoryObj.get(it.next());
            repositoryObj.disconnectStorage();
            pathIdVsRepositoryObj.remove(repositoryObj.getPathId());
        }
    }

}
