/*
 * Runs one scheduled mailbox backup job from start to finish and tracks its progress, counters and
 * outcome. The constructor loads the schedule row, account, storage repository and index node
 * details and builds the tree and content index names. run() takes the backup lock, registers the
 * job with the account and the repository mapper, opens the index writers, and then calls
 * doBackup(). doBackup() records steps, checks or refreshes the mailbox list, waits while the node
 * is busy, checks storage and free space, connects to the organization, and hands each configured
 * mailbox to a MailboxBackupThread on a thread pool. Those threads report back through the atomic
 * counters, the synchronized mailbox-id lists and connectToPath(), and terminate() stops them
 * through the forceTerminated flag. Call setBackupIdentifier() before run(), because the step
 * records, status updates and indexer name all use that identifier.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.BackupPostProcessor;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Runnable that carries the state of one backup run. Mailbox worker threads share it by
 * reference, so its counters and lists are built for concurrent updates.
 */
public class BackupCollector implements Runnable {

    /**
     * Becomes true only on the last line of a constructor that did not throw. Callers should check
     * isCollectorInitialized() before running, because a failed constructor leaves later fields
     * null.
     */
    boolean collectorInitialized = false;

    Backup backupObject = null;

    Long scheduleId = null;

    /**
     * Set in run()'s outer finally, so it becomes true whether the backup succeeded, failed or
     * never got the lock.
     */
    boolean isCompleted;

    /**
     * Not set by the constructor and stays null until setBackupIdentifier() is called. It keys the
     * step rows, operation status, audit updates and the indexer name for this run.
     */
    public Long backupIdentifier = null;

    /**
     * Identifies the backup schedule. It keys the RMPO365BackupSchedule lookup, repository and
     * node lookups, index names and the last-run status.
     */
    public Long backupId = null;

    String initiator = null;

    JSONObject backupDetails = null;
    /**
     * Derived in getBackupDetails() from whether the schedule's SECRETKEY column is non-null.
     */
    boolean encryptionEnabled = false;
    String secretKey = null;

    JSONObject repoDetails = null;
    RepositoryManager repoObj = null;

    Long repositoryId = null;

    JSONObject nodeDetails = null;
    NodeConfiguration node = null;

    RepositoryMapper repositoryMapper = null;
    RepositoryMapper metaRepositoryMapper = null;

    /**
     * Running totals for the whole job. Mailbox threads add to them at the same time, so
     * AtomicLong keeps the additions from being lost.
     */
    AtomicLong backupItemsCount = null;
    AtomicLong backupSize = null;
    AtomicLong successItems = null;
    AtomicLong warningItems = null;
    AtomicLong failedItems = null;

    /**
     * Mailbox ids reported by worker threads through the mark methods. They are wrapped as
     * synchronized lists for concurrent adds and are passed to the delete policies in doBackup()'s
     * finally block.
     */
    Collection<Long> deletedMailboxIds;
    Collection<Long> invalidLicensedMailboxIds;
    Date backupStartTime = null;

    MailboxThreadPool mbxThreadPool;

    public Long accountID = null;
    
    /**
     * Parsed from the account's EXCHANGE_TYPE property in doBackup(). The value 1 is the only case
     * that looks up an EWS endpoint.
     */
    public Integer exchangeType = null;
    
    /**
     * Stays empty unless exchangeType is 1. It is passed to the native organization connection and
     * reaches each mailbox thread through this collector.
     */
    public String ewsUrl = "";

    /**
     * Set by terminate(). doBackup() checks it on entry and after each 10-second wait in the
     * repository queue.
     */
    public boolean forceTerminated = false;

    /**
     * terminate() iterates this list and calls terminate() on each thread, and doBackup() clears
     * it after the pool finishes. Copy-on-write lets that iteration proceed even if the list
     * changes at the same time.
     */
    public List<MailboxBackupThread> runningMailboxBackupThreads = new CopyOnWriteArrayList<MailboxBackupThread>();

    /**
     * Starts with a fixed default set of folder ids, and doBackup() appends the schedule's
     * EXCLUDED_FOLDER_IDS to it. Duplicates are not removed.
     */
    public List<Integer> excludedFolderIds = new ArrayList<Integer>(Arrays.asList(1, 3, 5, 6, 7, 8, 10, 11, 12));

    OperationInfo operationInfo = null;

    O365Account o365Account = null;

    Long auditPK = null;

    /**
     * Created in doBackup(). Its failed flag turns an otherwise completed run's final status from
     * 1 into 0.
     */
    public RetentionTask retentionTask;

    /**
     * Names have the form prefix_backupId_versionId. doBackup() may switch them to a new version
     * when the current index is on an inactive data path or is too large.
     */
    public String treeIndexName = null;
    public String contentIndexName = null;
    public O365ESDumper itemDataDumper = null;
    public O365ESDumper treeDataDumper = null;
    public ESIndexer countUpdateIndexer = null;
    
    /**
     * Per-data-path repository connections, opened lazily by connectToPath() and closed by
     * disconnectAllPaths(). The concurrent map lets mailbox threads read it while another thread
     * adds to it.
     */
    Map<Long,RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<Long,RepositoryManager>();
    
    /**
     * Relative path under which this schedule's data lives. For example, backupId 42 gives
     * "exchangedata/42" on a system whose separator is "/".
     */
    public String getBackupDataPath() {
        return "exchangedata" + File.separator + backupId;
    }

    /**
     * Returns the key only when the schedule has one. Otherwise it returns null, so callers can
     * treat null as "do not encrypt".
     */
    public String getSecretKey(){
        if(encryptionEnabled){
            return secretKey;
        }
        return null;
    }
    public Long getRepositoryId(){
        return repositoryId;
    }    
    public RepositoryManager getRepositoryObject() {
        return repoObj;
    }

    public boolean isCollectorInitialized(){
        return collectorInitialized;
    }

    /**
     * Loads everything the run needs, in order, and any exception leaves the fields after the
     * failing step null. Every exception is caught and logged, and collectorInitialized stays
     * false, so the constructor never throws to its caller.
     */
    public BackupCollector(Backup backupObject, Long scheduleId, String initiator, long auditPK) {
        try {
            LogWriter.office365.info("API called: BackupCollector.BackupCollector(Backup backupObject,"+scheduleId+")");
            this.backupObject = backupObject;
            this.scheduleId = scheduleId;
            this.isCompleted = false;
            this.backupId = backupObject.getBackupId();
            this.initiator = initiator;
            this.backupItemsCount = new AtomicLong(0);
            this.backupSize = new AtomicLong(0);
            this.successItems = new AtomicLong(0);
            this.warningItems = new AtomicLong(0);
            this.failedItems = new AtomicLong(0);
            this.deletedMailboxIds = Collections.synchronizedList(new ArrayList<Long>());
            this.invalidLicensedMailboxIds = Collections.synchronizedList(new ArrayList<Long>());
            this.backupStartTime = new Date();
            // getBackupDetails() returns an empty object when no schedule row exists. The
            // getBoolean on the next line then throws JSONException, which lands in the catch
            // below.
            backupDetails = getBackupDetails(backupId);
            encryptionEnabled = backupDetails.getBoolean("ENCRYTION_ENABLED");
            if (encryptionEnabled) {
                secretKey = backupDetails.getString("SECRETKEY");
            }
            accountID = backupDetails.getLong("O365_ACCOUNT_ID");
            o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(accountID);
            repoDetails = O365BackupServer.getRepositoryDetails(backupId);
            // The main repository connection. Its storage is connected in doBackup() and
            // disconnected once all mailbox threads finish.
            repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
            repositoryId = repoDetails.getLong("REPOSITORY_ID");
            nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
            node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
            this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
            this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
            this.auditPK = auditPK;
            // Version id type 0 is used for the tree index and type 1 for the content index. For
            // example, backupId 42 with tree version 3 gives "o365mailboxtree_42_3".
            this.treeIndexName = "o365mailboxtree" + "_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0);
            this.contentIndexName = "o365mailboxcontent" + "_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 1);
            collectorInitialized = true;
            LogWriter.office365.severe("BackupCollector Object Created");
        } catch (Exception ex) {
            collectorInitialized = false;
            LogWriter.office365.severe(LogWriter.getStackTrace(ex));
        }
    }

    @Override
    public void run() {
        LogWriter.office365.info("API called: BackupCollector.run()");
        try {
            // If the lock is not obtained, nothing runs, but the outer finally still executes in
            // both branches.
            if (backupObject.lockCheck()) {
                LogWriter.office365.severe("BackupCollector with backup id : " + "[" + backupId + "] started Running");
                // Registration with the account and the mapper lets other code see this backup as
                // active. The inner finally undoes both once doBackup() returns or throws.
                o365Account.registerBackup(this);
                repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
                try {
                // The name includes backupIdentifier, so it reads "null" in the brackets if
                // setBackupIdentifier() was not called first.
                this.countUpdateIndexer = new ESIndexer("CountUpdateIndexer[" + backupIdentifier + "]");
                // The dumpers use a wildcard over every version of the index, so they still cover
                // data after doBackup() moves to a newer index version.
                itemDataDumper = new O365ESDumper("o365mailboxcontent" + "_" + backupId + "_*");
                // Both current-version indices must exist before doBackup() reads their document
                // counts. A null count there fails the run.
                if (!ESIndexer.indexExitsWithRetry(treeIndexName)) {
                    ESIndexer.createIndexWithRetry(treeIndexName, null);
                }
                if (!ESIndexer.indexExitsWithRetry(contentIndexName)) {
                    ESIndexer.createIndexWithRetry(contentIndexName, null);
                }
                treeDataDumper = new O365ESDumper("o365mailboxtree" + "_" + backupId + "_*");
                doBackup();
                } finally {
                    // doBackup() may swap repositoryMapper while queued and then registers on the
                    // new mapper. This removal therefore targets whichever mapper is current,
                    // which is the one holding the registration.
                    o365Account.removeBackup(this);
                    repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
                }
            } else {
                LogWriter.office365.severe("Will automatically be queued");
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            // Cleanup order: close the per-path connections, mark the run complete, release the
            // lock, then close only the writers that were actually created.
            disconnectAllPaths();
            isCompleted = true;
            backupObject.lockRelease();
            if(countUpdateIndexer != null) {
                countUpdateIndexer.close();
            }
            if(itemDataDumper != null) {
                itemDataDumper.close();
            }
            if(treeDataDumper != null) {
                treeDataDumper.close();
            }
            LogWriter.office365.severe("BackupCollector with backup id : " + "[" + backupId + "] unlocked");
        }

    }

    public boolean isBackupCompleted() {
        return this.isCompleted;
    }

    /**
     * Despite the name, this adds to the total. Calls with 10 and then 5 leave the count at 15.
     */
    public void setItemsCount(int count) {
        backupItemsCount.addAndGet(count);
    }

    public Long getItemsCount() {
        return backupItemsCount.get();
    }

    /**
     * Adds to the running byte total rather than replacing it.
     */
    public void setBackupSize(Long size) {
        backupSize.addAndGet(size);
    }

    public Long getBackupSize() {
        return backupSize.get();
    }

    public void setBackupIdentifier(long backupIdentifier) {
        this.backupIdentifier = backupIdentifier;
    }

    /**
     * Runs the backup phases in a fixed order. Every failure path sets operationInfo and throws,
     * and the catch block below records the final status, audit entry and notification in one
     * place.
     */
    public void doBackup() throws Exception {
        if (forceTerminated) {
            return;
        }
        // This is null only when the constructor failed before loading the schedule details.
        if (backupDetails != null) {
            boolean repositoryQueued = false;
            Properties accountDetails = TenantConfigurationServer.getO365AccountProps(accountID);
            // accountID is added as a string so it travels with the properties to the native
            // connection and the per-mailbox copies.
            accountDetails.put("accountID", String.valueOf(accountID));
            exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
            String organizationName = accountDetails.getProperty("O365_ACCOUNT");
            this.retentionTask = new RetentionTask(backupId, backupDetails, backupStartTime, this);
            Date dateToCheck = O365BackupUtil.getRetentionDate(backupDetails, backupStartTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // The retention cutoff is passed to every mailbox thread as text, in the dd-MM-yyyy
            // HH:mm:ss format, or as an empty string when getRetentionDate returns null.
            String retentionDateToCheck = (dateToCheck == null) ? "" : dateFormat.format(dateToCheck);
            ArrayList list = JSONArrayUtil.toArrayList(backupDetails.getJSONArray("EXCLUDED_FOLDER_IDS"));
            this.excludedFolderIds.addAll(list);
            LogWriter.office365.info(
                "Backup Collector::doBackup : BackupId="
                + this.backupId + ", Backup Identifier="
                + this.backupIdentifier + ", Retention Date="
                + retentionDateToCheck + ", Excluded Folders="
                + this.excludedFolderIds.toString()
            );
            Long stepId = null;
            Long connectionTime = null;
            Date tempDate = new Date();
            // Chooses the status written in the catch block: 4 when the run failed during the
            // checks before the mailboxes were handed to threads, and 0 otherwise.
            boolean failedBeforeMailboxEnumeration = false;
            JSONObject completedInfo = null;
            try {
                operationInfo = new OperationInfo(accountID, OperationType.Backup, backupStartTime, exchangeType, initiator, backupIdentifier, backupDetails.getString("SCHEDULE_NAME"));
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                // Marks the run and the schedule's last run as in progress (-1) before any step is
                // written.
                O365BackupUtil.updateBackupOperationStatus(backupIdentifier, -1);
                O365BackupUtil.updateLastRunStatus(backupId, -1);
                O365BackupUtil.updateAuditOperationStatus(auditPK, backupIdentifier, completedInfo);
                O365BackupUtil.updateLastRunTime(backupId);
                // The id returned here is passed back in the next call to update that same step
                // from -1 to 1. The same pattern is used for each step below.
                stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_backup_job_started"), 0L, -1, new JSONArray().put("rmp.exchange.export.job_started"), 0L, 0L, null);
                O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_backup_job_started"), 0L, 1, new JSONArray().put("rmp.exchange.export.job_started"), 0L, stepId, null);
                // Backup needs a successful mailbox list. If the last refresh did not succeed,
                // this waits for a running refresh or starts one, then checks the result again.
                if (!MailboxManagerServer.isMailboxRefreshSuccessful(accountID)) {
                    stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.perform_maibox_refresh"), 0L, -1, null, 0L, 0L, null);
                    if (MailboxManagerServer.isMailboxRefreshRunning(accountID)) {
                        MailboxManagerServer.waitUntilMbxRefreshCompletion(accountID);
                    } else {
                        MailboxManagerServer.refreshMailboxes(accountID, new JSONObject(), false, exchangeType, true);
                    }
                    if (!MailboxManagerServer.isMailboxRefreshSuccessful(accountID)) {
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.mailbox_refresh_failed"), 0L, 0, new JSONArray().put(""), 0L, stepId, null);
                        operationInfo.setFailureMessage(ResourceBundleUtil.parseI18NKey("rmp.exchange.common.mailbox_refresh_failed"));
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - this.backupStartTime.getTime()) / 1000L + 1L);
                        // The empty exception only transfers control. The failure details are
                        // already on operationInfo, and failedBeforeMailboxEnumeration makes the
                        // catch record status 4.
                        throw new Exception();
                    }
                    O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common_mailbox_refresh_success"), 0L, 1, null, 0L, stepId, null);
                }
                stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 0L, -1, null, 0L, 0L, null);
                tempDate = new Date();
                // Stay queued while the node is busy or still starting up
                while (true) {
                    // The job stays queued while any of the three conditions holds. Each pass
                    // updates the step with elapsed seconds since tempDate, sleeps 10 seconds,
                    // then checks for termination.
                    if (ESClusterUtil.isNodeInUse(this.metaRepositoryMapper)
                        || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId)
                        || ESUtil.isNodeStartingDuringProductStartup(nodeDetails.getLong("REPOSITORY_ID"))) {
                        repositoryQueued = true;
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_queued"), (new Date().getTime() - tempDate.getTime()) / 1000L, -1, null, 0L, stepId, null);
                        Thread.sleep(10000L);
                        // Checked only after the sleep, so a terminate() during queuing takes
                        // effect within about 10 seconds.
                        if (forceTerminated) {
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            throw new Exception("Backup terminated while queued");
                        }
                        continue;
                    }
                    // After waiting in the queue the repository assignment may have changed, so
                    // details, repository object and mappers are reloaded and the EXCHANGE_BACKUP registration is
                    // moved from the old mapper to the new one.
                    if (repositoryQueued == true) {
                        repoDetails = O365BackupServer.getRepositoryDetails(backupId);
                        repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
                        repositoryId = repoDetails.getLong("REPOSITORY_ID");
                        nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
                        repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
                        repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
                        metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
                        // Registering on the new mapper keeps run()'s inner finally, which removes
                        // from the current mapper, in step with this move.
                        repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, -1, null, 0L, stepId, null);

                    }
                    // Refreshes node usage and reads the per-node array. Only its first entry is
                    // examined below.
                    JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
                    LogWriter.office365.info("ES Node status : " + DataMaskUtil.maskData(nodeStatus).toString());
                    // A null count counts as a node failure in the next check. Non-null counts are
                    // reused later to decide whether to move to a new index version.
                    Long treeIndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(treeIndexName);
                    Long contentIndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(contentIndexName);
                    // The node branch proceeds only when there is at least one node entry, the
                    // first entry's STATUS_MSG matches the success key, and both document counts
                    // were read. Anything else fails as a metadata repository failure.
                    if (nodeStatus.length() != 0 && (nodeStatus.length() <= 0 || nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) && treeIndexDocsCount != null && contentIndexDocsCount != null) {
                        // The result carries "status" for the data repository and an optional
                        // "metastatus" for the metadata repository. A missing metastatus counts as
                        // true.
                        JSONObject repoStatus = this.repoObj.connectToStorage();
                        if (repoStatus.getBoolean("status") && repoStatus.optBoolean("metastatus", true)) {
                            O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_success").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, 1, null, 0L, stepId, null);
                            // Free space is judged from the first node entry only.
                            boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
                            if (!isFreeSpaceAvailable) {
                                // The threshold is reported in GB in the failure message and is
                                // not compared here. The decision comes from FREE_SPACE_AVAILABLE.
                                int storageThreshold = ESConstants.esWatermarkLow;
                                O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.insufficeint_storage_space"), 0L, 0, new JSONArray().put("rmp.exchange.backup.es_disc_free_space").put(storageThreshold).put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0L, null);
                                operationInfo.setFailureMessage("Insufficient storage space. Disk free space should be at least " + storageThreshold + " GB for the node " + nodeDetails.getString("REPOSITORY_NAME"));
                                failedBeforeMailboxEnumeration = true;
                                operationInfo.setOperationStatus(OperationStatus.Failed);
                                operationInfo.setTotalCount(0L);
                                operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                                throw new Exception();
                            }
                            O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_success").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, 1, null, 0L, stepId, null);
                        } else {
                            // The failure message on operationInfo leaves out the storage error
                            // text, while the exception message appends it for the log.
                            String exMsg = "";
                            if (!repoStatus.getBoolean("status")) {
                                O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.exchange.es.connect_repository_failed").put(repoDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
                                exMsg = "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.";
                                operationInfo.setFailureMessage(exMsg);
                                exMsg = exMsg + " : " + repoStatus.getString("message");
                            } else {
                                O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.admin.repo.connect_metarepository").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.admin.repo.connect_metarepository_failed").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
                                exMsg = "Connecting to metadata repository " + nodeDetails.getString("REPOSITORY_NAME") + " failed.";
                                operationInfo.setFailureMessage(exMsg);
                                exMsg = exMsg + " : " + repoStatus.getString("metamessage");
                            }
                            failedBeforeMailboxEnumeration = true;
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setTotalCount(0L);
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            throw new Exception(exMsg);
                        }
                    } else {
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.admin.repo.connect_metarepository").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.admin.repo.connect_metarepository_failed").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
                        operationInfo.setFailureMessage("Connecting to metadata repository " + nodeDetails.getString("REPOSITORY_NAME") + " failed.");
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                        throw new Exception("Connecting to metadata repository failed.");
                    }

                    // After the node check, the data repository's own free space is checked
                    // separately, and failure uses the same threshold wording.
                    JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
                    LogWriter.office365.info("Repository status : " + repositoryStatus.toString());
                    boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
                    if (!isSpaceAvailable) {
                        int storageThreshold = ESConstants.esWatermarkLow;
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.insufficeint_storage_space"), 0L, 0, new JSONArray().put("rmp.exchange.backup.repo_disc_free_space").put(storageThreshold).put(repoDetails.getString("REPOSITORY_NAME")), 0L, 0L, null);
                        operationInfo.setFailureMessage("Insufficient storage space. Disk free space should be at least " + storageThreshold + " GB for the repository " + repoDetails.getString("REPOSITORY_NAME"));
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                        throw new Exception();
                    }

                    ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));
                    // Both the content and tree templates must be ready. If either wait returns
                    // false, the run fails with a retry-later message.
                    if (!ESIndexer.waitForTemplateIndexing("o365mailboxcontent") || !ESIndexer.waitForTemplateIndexing("o365mailboxtree")) {
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.backup_has_failed"), 0L, 0, new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
                        operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                        throw new Exception();
                    }
                    Date connectDate = new Date();
                    stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization").put(organizationName), 0L, -1, null, 0L, 0L, null);
                    // Only exchange type 1 needs an EWS endpoint, looked up from the account's
                    // AZURE_ENVIRONMENT value. Other types keep ewsUrl empty.
                    if (exchangeType == 1) {
						int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
						ewsUrl = O365Util.getEWSEndPoint(accountID, azureEnvironment);
					}
                    connectionTime = (new Date()).getTime() - connectDate.getTime();
                    // Checked before connecting, so a missing permission update fails the run with
                    // a specific hint in additionalInfo.
                    if (!O365Util.isAppPermissionUpdated(accountID)) {
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_failed").put(organizationName), connectionTime / 1000L, 0, new JSONArray().put("rmp.o365.app_permission_need_update"), 0L, stepId, null);
                        operationInfo.setFailureMessage("Connection to organization Failed ");
                        operationInfo.setAdditionalInfo("rmp.o365.app_permission_need_update");
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                        throw new Exception();
                    }
                    // The returned map is read for "status" and, on failure, "errorMsg", which is
                    // a resource key.
                    HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails,ewsUrl,accountID,exchangeType);
                    operationInfo.setTenantName(organizationName);
                    operationInfo.setOperationStatus(OperationStatus.Initiated);
                    operationInfo.setExchangeType(exchangeType);
                    connectionTime = (new Date()).getTime() - connectDate.getTime();
                    // Parsing the status's string form accepts either a Boolean or a String value
                    // in the map.
                    if (Boolean.parseBoolean(connectionStatus.get("status").toString())) {
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_success").put(organizationName), connectionTime / 1000L, 1, null, 0L, stepId, null);
                        tempDate = new Date();
                        stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), 0L, -1, null, 0L, 0L, null);
                        // Only the mailboxes configured for this schedule are backed up. An empty
                        // list fails with status 4, and the total count is left unset.
                        JSONArray mbxsForBackup = O365BackupServer.getConfiguredMailboxes(this.backupId);
                        connectionTime = (new Date()).getTime() - tempDate.getTime();
                        operationInfo.setMailboxCount(mbxsForBackup.length());
                        if (mbxsForBackup.length() == 0) {
                            O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), connectionTime / 1000L, 0, new JSONArray().put("rmp.exchange.backup.no_mailbox_available"), 0L, stepId, null);
                            failedBeforeMailboxEnumeration = true;
                            operationInfo.setFailureMessage("No mailboxes available for backup");
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            throw new Exception();
                        }
                        ArrayList<Long> mailboxIds = new ArrayList<Long>();
                        for (int i = 0; i < mbxsForBackup.length(); i++) {
                            mailboxIds.add((Long) (mbxsForBackup.getJSONObject(i).get("MAILBOX_ID")));
                        }
                        // Receives the full list of mailbox ids before any thread starts, so index
                        // cleanup checks cover the whole set.
                        SearchObject.preCheckForIndicesToBeDeleted(backupId, mailboxIds);
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.mailbox_enumerated_count").put(mbxsForBackup.length()), connectionTime / 1000L, 14, null, 0L, stepId, null);
                        this.mbxThreadPool = new MailboxThreadPool(O365Constants.MAILBOX_THREAD_POOL_SIZE.get());
                        ArrayList<String> inactiveDataPaths = repoObj.getInactiveDataPaths();
                        ArrayList<String> treeIndexDataPath = ESIndexer.getShardsDataPaths(treeIndexName);
                        // Moves to a new tree index version when the current index's first shard
                        // sits on an inactive data path or it already holds more than 5,000,000
                        // documents. For example, 5,000,001 documents switch the name to
                        // o365mailboxtree_42_<new version> and create that index.
                        if ((treeIndexDataPath.size() > 0 && inactiveDataPaths.contains(treeIndexDataPath.get(0))) || (treeIndexDocsCount > 5000000)) {
                            ESIndexUtil.updateIndexVersionId(backupId, 0);
                            treeIndexName = "o365mailboxtree" + "_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0);
                            ESIndexer.createIndexWithRetry(treeIndexName, null);
                        }
                        ArrayList<String> contentIndexDataPath = ESIndexer.getShardsDataPaths(contentIndexName);
                        // Applies the same rollover rule to the content index, independently of
                        // the tree index.
                        if ((contentIndexDataPath.size() > 0 && inactiveDataPaths.contains(contentIndexDataPath.get(0))) || (contentIndexDocsCount > 5000000)) {
                            ESIndexUtil.updateIndexVersionId(backupId, 1);
                            contentIndexName = "o365mailboxcontent" + "_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 1);
                            ESIndexer.createIndexWithRetry(contentIndexName, null);
                        }
                        // Both indices, including any just created, must become healthy before
                        // mailbox threads write to them. If either wait fails, the run fails.
                        if (!ESIndexer.waitForHealthToBecomeGreen(new String[]{treeIndexName}, 5) || !ESIndexer.waitForHealthToBecomeGreen(new String[]{contentIndexName}, 5)) {
                            O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.backup_has_failed"), 0L, 0, new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
                            operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
                            failedBeforeMailboxEnumeration = true;
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setTotalCount(0L);
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            throw new Exception();
                        }
                        for (int i = 0; i < mbxsForBackup.length(); i++) {
                            // Each mailbox gets its own copy of the account properties, so
                            // per-mailbox keys set below do not leak between threads.
                            Properties accountProps = (Properties) accountDetails.clone();
                            JSONObject mbxInfo = mbxsForBackup.getJSONObject(i);
                            long mailboxId = (Long) mbxInfo.get("MAILBOX_ID");
                            accountProps.put("MAILBOX_ID", mailboxId);
                            accountProps.put("IS_DELETED", mbxInfo.get("IS_DELETED").toString());
                            accountProps.put("DISPLAY_NAME", mbxInfo.getString("DISPLAY_NAME"));
                            int mailboxType = mbxInfo.getInt("MAILBOX_TYPE");
                            accountProps.put("MAILBOX_TYPE", Integer.toString(mailboxType));
                            // Group mailboxes are accessed as their owner. Every other mailbox
                            // type uses its own UPN.
                            accountProps.put("IMPERSONATION_USERNAME", mailboxType != O365Constants.RecipientType.GroupMailbox.ordinal() ? mbxInfo.get("UPN").toString() : MailboxManagerServer.getGroupMailboxOwner(mailboxId));
                            accountProps.put("BACKUP_MAILBOX_SMTP", mbxInfo.get("UPN").toString());
                            accountProps.put("GUID", mbxInfo.getString("GUID"));
                            accountProps.put("ITEMS_COUNT", (Long) mbxInfo.get("ITEMS_COUNT"));
                            accountProps.put("BACKUP_SIZE", (Long) mbxInfo.get("BACKUP_SIZE"));
                            // The thread gets this collector so it can add to the shared counters,
                            // mark mailboxes and open data paths through connectToPath().
                            MailboxBackupThread mailboxBackupThread = new MailboxBackupThread(accountProps, backupIdentifier, backupId, retentionDateToCheck, this);
                            mbxThreadPool.runTask(mailboxBackupThread);
                        }
                        // After shutDown() no more tasks are accepted. The loop then polls every 3
                        // seconds and pushes the current item and size totals as a running status
                        // until all tasks end.
                        this.mbxThreadPool.shutDown();
                        while (!this.mbxThreadPool.isTerminated()) {
                            try {
                                Thread.sleep(3000L);
                                O365BackupUtil.finishPopulatingBackupOperation(this.backupIdentifier, -1, new JSONArray().put("rmp.exchange.backup_is_running"), getItemsCount(), getBackupSize(), true);
                            } catch (InterruptedException e) {
                                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            }
                        }
                        this.runningMailboxBackupThreads.clear();
                        this.repoObj.disconnectStorage();
                        // Counts per-mailbox step results and also turns any step still at -1 into
                        // 0, so no step stays marked as running after the job ends.
                        completedInfo = hasAllTheMbxsCompleted();
                        operationInfo.setCompletedInfo(completedInfo);
                        operationInfo.setTotalCount(getItemsCount());
                        // One successful mailbox is enough for a completed run. For example, 3
                        // successes and 2 failures complete the run and log "[2] Mailboxes could
                        // not be backed up".
                        if (completedInfo.getInt("success") > 0) {
                            tempDate = new Date();
                            stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.last_step"), 0L, -1, null, 0L, 0L, null);
                            BackupPostProcessor backupPostProcessor = new BackupPostProcessor(this.backupId);
                            backupPostProcessor.doPostProcess();
                            // The final status is 1 unless the retention task reported a failure,
                            // in which case it is 0. The same value goes to the last-run status
                            // below.
                            O365BackupUtil.finishPopulatingBackupOperation(this.backupIdentifier, this.retentionTask.failed ? 0 : 1, new JSONArray().put("rmp.exchange.backup_has_been_completed"), getItemsCount(), getBackupSize(), true, getSuccessItemsCount(), getWarningItemsCount(), getFailedItemsCount());
                            O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.last_step"), (new Date().getTime() - tempDate.getTime()) / 1000L + 1L, 1, null, 0L, stepId, null);
                            O365BackupUtil.updateLastRunStatus(backupId, this.retentionTask.failed ? 0 : 1);
                            O365BackupUtil.updateAuditOperationStatus(auditPK, backupIdentifier, completedInfo);
                            operationInfo.setTotalCount(getItemsCount());
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            if (completedInfo.getInt("failed") > 0 || completedInfo.getInt("running") > 0) {
                                LogWriter.office365.severe("[" + (completedInfo.getInt("failed") + completedInfo.getInt("running")) + "] Mailboxes could not be backed up");
                            }
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            operationInfo.setOperationStatus(OperationStatus.Completed);
                            operationInfo.setBackupSize(getBackupSize());
                            LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : " + scheduleId);
                            NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
                        } else {
                            // With no successful mailbox, the run is treated as failed.
                            // failedBeforeMailboxEnumeration is still false here, so the catch
                            // records status 0.
                            operationInfo.setOperationStatus(OperationStatus.Failed);
                            operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
                            operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                            LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : " + scheduleId);
                            operationInfo.setBackupSize(getBackupSize());
                            throw new Exception("[" + (completedInfo.getInt("failed") + completedInfo.getInt("running")) + "] Mailboxes could not be backed up");
                        }
                    } else {
                        // The localized error goes into additionalInfo, while the step record
                        // keeps the raw resource key.
                        String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_failed").put(organizationName), connectionTime / 1000L, 0, new JSONArray().put(connectionStatus.get("errorMsg").toString()), 0L, stepId, null);
                        operationInfo.setFailureMessage("Connection to organization Failed ");
                        operationInfo.setAdditionalInfo(errorMsg);
                        failedBeforeMailboxEnumeration = true;
                        operationInfo.setOperationStatus(OperationStatus.Failed);
                        operationInfo.setTotalCount(0L);
                        operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                        throw new Exception();
                    }
                    // The loop repeats only through the queued branch's continue. Every other pass
                    // either throws or reaches this break.
                    break;
                }
            } catch (Exception ex) {
                tempDate = new Date();
                stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.last_step"), 0L, -1, null, 0L, 0L, null);
                O365BackupUtil.finishPopulatingBackupOperation(this.backupIdentifier, failedBeforeMailboxEnumeration ? 4 : 0, new JSONArray().put("rmp.exchange.common.backup_has_failed"), getItemsCount(), getBackupSize(), true, getSuccessItemsCount(), getWarningItemsCount(), getFailedItemsCount());
                O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.last_step"), (new Date().getTime() - tempDate.getTime()) / 1000L + 1L, 1, null, 0L, stepId, null);
                O365BackupUtil.updateLastRunStatus(this.backupId, failedBeforeMailboxEnumeration ? 4 : 0);
                O365BackupUtil.updateAuditOperationStatus(this.auditPK, this.backupIdentifier, completedInfo);
                operationInfo.setTimeTaken(((new Date()).getTime() - backupStartTime.getTime()) / 1000L + 1L);
                LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup()");
                NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            } finally {
                // Runs on success and failure alike, so mailboxes that threads marked as deleted
                // or as invalidly licensed are always handed to the two default policies.
                O365BackupUtil.deleteMailBoxesFromO365BackupObjects(accountID, deletedMailboxIds, "rmp.automation.default_delete_policy");
                O365BackupUtil.deleteMailBoxesFromO365BackupObjects(accountID, invalidLicensedMailboxIds, "rmp.automation.default_license_policy");
            }
        }
    }

    /**
     * Reads the first matching schedule row into a JSON object. When there is no row or the query
     * throws, it returns an empty object instead of null.
     */
    private JSONObject getBackupDetails(Long backupId) {
        LogWriter.office365.info("API called: BackupCollector.getBackupDetails(" + backupId + ")");
        JSONObject backupDetails = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365BackupSchedule", criteria);
            if (!dataObject.isEmpty()) {
                Row backupScheduleRow = dataObject.getFirstRow("RMPO365BackupSchedule");
                backupDetails.put("BACKUP_ID", backupScheduleRow.get("BACKUP_ID"));
                backupDetails.put("O365_ACCOUNT_ID", backupScheduleRow.get("O365_ACCOUNT_ID"));
                backupDetails.put("SCHEDULE_NAME", backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
                backupDetails.put("RETENTION_COUNT", backupScheduleRow.get("RETENTION_COUNT"));
                backupDetails.put("RETENTION_TYPE", backupScheduleRow.get("RETENTION_TYPE"));
                // The column holds a JSON array as text and is parsed here, so doBackup() can read
                // it with getJSONArray.
                backupDetails.put("EXCLUDED_FOLDER_IDS", new JSONArray(backupScheduleRow.get("EXCLUDED_FOLDER_IDS").toString()));
                // Encryption is inferred purely from whether a key is stored. There is no separate
                // flag column.
                backupDetails.put("ENCRYTION_ENABLED", backupScheduleRow.get("SECRETKEY") != null);
                backupDetails.put("SECRETKEY", backupScheduleRow.get("SECRETKEY"));
                backupDetails.put("ARCHIVE_REPOSITORY_ID", backupScheduleRow.get("ARCHIVE_REPOSITORY_ID"));
                backupDetails.put("ARCHIVE_PASSWORD", backupScheduleRow.get("ARCHIVE_PASSWORD"));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return backupDetails;
    }

    /**
     * Tallies the step rows of this run by status: 0 failed, 1 success, 2 warning, -1 running.
     * Rows with mailboxId 0 and rows with any other status are not counted. For example, mailbox
     * step statuses 1, 1, 0, 2, -1 give success 2, failed 1, warning 1, running 1.
     */
    private JSONObject hasAllTheMbxsCompleted() {
        JSONObject backupStatus = new JSONObject();
        LogWriter.office365.info("API called: BackupCollector.hasAllTheMbxsCompleted()");
        int failed = 0;
        int success = 0;
        int warning = 0;
        int running = 0;
        try {
            JSONArray backupSteps = O365BackupUtil.getBackupScheduleSteps(backupIdentifier);
            for (int i = 0; i < backupSteps.length(); i++) {
                JSONObject backupstep = backupSteps.getJSONObject(i);
                if (Long.compare(backupstep.getLong("mailboxId"), 0) == 0) {
                    continue;
                }
                if (backupstep.getInt("status") == 0) {
                    failed = failed + 1;
                } else if (backupstep.getInt("status") == 2) {
                    warning = warning + 1;
                } else if (backupstep.getInt("status") == 1) {
                    success = success + 1;
                } else if (backupstep.getInt("status") == -1) {
                    running = running + 1;
                }
            }
            backupStatus.put("failed", failed);
            backupStatus.put("success", success);
            backupStatus.put("warning", warning);
            backupStatus.put("running", running);
            // Runs after the tally, so the returned running count still includes steps this update
            // then changes from -1 to 0.
            Criteria criteria = new Criteria(new Column("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
            criteria = criteria.and(new Column("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), -1, QueryConstants.EQUAL);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
            Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps");
            while (stepsIterator.hasNext()) {
                Row row = (Row) stepsIterator.next();
                row.set("BACKUP_STEP_STATUS", 0);
                stepsDobj.updateRow(row);
            }
            CommonUtil.getPersistence().update(stepsDobj);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return backupStatus;
    }

    /**
     * Sets forceTerminated first, so a job that is queued or not yet started stops at its next
     * check. If the mailbox pool is active, its executor is shut down and each listed thread is
     * told to stop.
     */
    public void terminate() {
        try {
            LogWriter.office365.info("BackupCollector : terminate() called..");
            this.forceTerminated = true;
            // auditPK comes from a primitive constructor argument, so it is never null here. Zero
            // means there is no audit row to mark.
            if (this.auditPK != 0L) {
                RMPAuditHandler.updateAuditDetails(this.auditPK, "Interrupted", null);
            }
            if (this.mbxThreadPool != null && !this.mbxThreadPool.isTerminated()) {
                ExecutorService executorService = this.mbxThreadPool.terminate();
                for (MailboxBackupThread mailboxBackupThread : this.runningMailboxBackupThreads) {
                    mailboxBackupThread.terminate();
                }
                try {
                    LogWriter.office365.info("Awaiting MailboxThreadpool Termination..");
                    // The timeout is Long.MAX_VALUE seconds, so this waits until every mailbox
                    // task has ended unless the waiting thread is interrupted.
                    executorService.awaitTermination(9223372036854775807L, TimeUnit.SECONDS);
                    LogWriter.office365.info("MailboxThreadpool Termination completed..");
                } catch (Exception ex) {
                    LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * These are called by mailbox threads at the same time, and AtomicLong keeps the per-item
     * totals exact. The totals go into the final operation record.
     */
    public void incrementSuccessItems() {
        this.successItems.addAndGet(1);
    }

    public Long getSuccessItemsCount() {
        return this.successItems.get();
    }

    public void incrementWarningItems() {
        this.warningItems.addAndGet(1);
    }

    public Long getWarningItemsCount() {
        return this.warningItems.get();
    }

    public void incrementFailedItems() {
        this.failedItems.addAndGet(1);
    }

    public Long getFailedItemsCount() {
        return this.failedItems.get();
    }

    /**
     * Called from worker threads. The id is acted on only in doBackup()'s finally block, after all
     * mailboxes are done.
     */
    public void markMailboxIdAsDeleted(Long mailboxId) {
        this.deletedMailboxIds.add(mailboxId);
    }

    /**
     * Opens a storage connection for each listed data path not already open. The method is
     * synchronized, so two threads cannot both connect the same path. Ids arrive as strings, and a
     * non-numeric one throws NumberFormatException. For example, ["7","9"] with 7 already cached
     * connects only 9.
     */
    public  synchronized void connectToPath(ArrayList<String> pathIds) throws Exception {
        for(int i=0;i<pathIds.size();i++) { 
            Long pathId = Long.parseLong(pathIds.get(i));
            if(!pathIdVsRepositoryObj.containsKey(pathId)) {
                RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"),pathId);
                JSONObject storageStatus = repositoryManager.connectToStorage();
                // A failed path throws with the storage message. Paths connected earlier in the
                // same call stay cached and are closed later by disconnectAllPaths().
                if(storageStatus.getBoolean("status") == false) {
                throw new Exception(storageStatus.getString("message"));
                }
                pathIdVsRepositoryObj.put(pathId,repositoryManager);
            }            
        }   

    }
    
    /**
     * Called from run()'s finally. It disconnects every cached path connection but leaves the
     * entries in the map.
     */
    public void disconnectAllPaths() {
        Iterator<Long> pathIds = this.pathIdVsRepositoryObj.keySet().iterator();
        RepositoryManager repositoryObj = null;
        while(pathIds.hasNext()) {
            repositoryObj = this.pathIdVsRepositoryObj.get(pathIds.next());
            repositoryObj.disconnectStorage();
        }
    }

    /**
     * Collected like deleted mailboxes and passed to the license policy when doBackup() finishes.
     */
    public void markMailboxIdAsInvalidLicensed(Long mailboxId) {
        this.invalidLicensedMailboxIds.add(mailboxId);
    }
}
