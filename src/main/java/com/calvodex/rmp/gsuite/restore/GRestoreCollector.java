/*
 * Runs one Google Workspace restore job as a worker thread: the constructor reads the job
 * parameters, records a new restore operation and resolves the backup's repository, and runTask
 * then walks through logged steps (license check, account validation, repository connection, user
 * enumeration) before handing the work to child threads. Child threads read the job's options,
 * credentials and dumpers through the getters and report counts through the add-style setters,
 * which all share the AtomicLong counters. Storage connections are opened lazily per path by
 * connectToPath and are all closed in the finally block of runTask, together with the dumpers and
 * the temporary table.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.client.auth.oauth2.Credential;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GAccountProperties;
import com.calvodex.rmp.gsuite.account.GAccountValidator;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class GRestoreCollector extends GRestoreWorkerThread
{
    
    
    /**
     * Credential from the initial account validation; only set once the repository connection
     * succeeds, so it is null before then and for jobs that fail earlier.
     */
    private Credential credential = null;
    private GESDumper mailboxContentDumper = null;
    private GESDumper mailboxTreeDumper = null;
    private GRestoreTempTableDumper tempTableDumper = null;
    private final long restoreIdentifier;
    private final long backupId;
    private final long backupIdentifier;
    /**
     * Properties of the account items are restored into: the target user's account when one was
     * given, otherwise the job's own account. getCredential(String) mutates this object, which is
     * why that method is synchronized.
     */
    private GAccountProperties targetAccountProperties = null;
    private final String initiator;
    private final String restoreJobName;
    private final JSONObject selectionInfo;
    private final HashMap<String, Object> targetUserDetails;
    private final boolean restoreMailLabels;
    private final String restoreMailLabel;
    private final boolean restoreContactGroups;
    private final String restoreContactGroup;
    private final String restoreCalendar;
    private final String restoreFolder;
    private final boolean restoreChangedItems;
    private final boolean restoreMissingItems;
    /**
     * Step currently shown as in progress; the periodic status update and the exception handler
     * write to it, so it is set to null once enumeration is done to stop later failures from
     * overwriting that finished step.
     */
    private GStep currentStep = null;
    /**
     * Running totals shared by all child threads; the set* methods add to them rather than replace
     * them.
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
    /**
     * One connected storage per path id, filled by connectToPath and emptied by
     * disconnectAllStorages.
     */
    Map<Long, RepositoryManager> pathIdVsRepositoryObj = null;
    
    
    /**
     * The order matters: the account and session are set before addNewRestoreOperation receives
     * this object, and restoreIdentifier must exist before the log line, because toString embeds
     * it. Absent optional keys leave the flags false and the label, group, calendar and folder
     * names null.
     */
    public GRestoreCollector(JSONObject params) throws Exception
    {
        this.backupId = params.getLong("BACKUP_ID");
        this.backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
        this.initiator = params.optString("INITIATOR", "");
        this.restoreJobName = params.optString("RESTORE_JOB_NAME", "Restore");
        this.selectionInfo = params.getJSONObject("SELECTION_INFO");
        // Null when no target user id is given; runTask then restores into the job's own account.
        this.targetUserDetails = params.has("TARGET_USER_UNIQUE_ID") ? GUserUtil.getUserDetails(params.getLong("TARGET_USER_UNIQUE_ID")) : null;
        this.restoreMailLabels = params.optBoolean("MAIL_RESTORE_LABELS");
        this.restoreMailLabel = params.optString("MAIL_RESTORE_LABEL", null);
        this.restoreContactGroups = params.optBoolean("CONTACT_RESTORE_GROUPS");
        this.restoreContactGroup = params.optString("CONTACT_RESTORE_GROUP", null);
        this.restoreCalendar = params.optString("RESTORE_CALENDAR", null);
        this.restoreFolder = params.optString("RESTORE_FOLDER", null);
        this.restoreChangedItems = params.optBoolean("RESTORE_CHANGED_ITEMS");
        this.restoreMissingItems = params.optBoolean("RESTORE_MISSING_ITEMS");
        initializeChildrenThreadPool(10);
        setAccount(GAccountManager.getAccount(params.getLong("ACCOUNT_ID")));
        setSessionId(params.getString("SESSION_ID"));
        this.restoreIdentifier = GRestoreUtil.addNewRestoreOperation(this);
        this.repoDetails = GBackupUtil.getRepositoryDetails(this.backupId);
        this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
        this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
        this.nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
        this.metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
        this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(this.repositoryId);
        this.pathIdVsRepositoryObj = new ConcurrentHashMap<>();
        GUtil.getLogger().logMessage("info",this+"["+this.restoreJobName+"] job created. params:\n"+params+"\n");
    }
    
    
    /**
     * Registers this restore as running; when registration is refused the job is terminated with
     * the user-interrupt message, and runTask then sees isForceTerminated and skips all work.
     */
    @Override
    public void lockResource()
    {
        if(!GOperationsManager.registerRunningRestore(this))
        {
            terminate("rmp.gsuite.common.operation_interrupted_by_user");
        }
    }
    
    
    @Override
    public void releaseResource()
    {
        GOperationsManager.unregisterRunningRestore(this);
    }
    
    
    /**
     * Each step is created with its own step type number and later marked with status 1 next to
     * success messages or 0 next to failure messages; the finally block always runs the cleanup
     * and the last step, whatever path ended the job.
     */
    @Override
    public void runTask()
    {
        try
        {
            if(!isForceTerminated())
            {
                startPeriodicUpdates();
                repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.GSUITE_RESTORE);
                /*
                * Restore job started
                */
                GUtil.getLogger().logMessage("info",this+" started");
                currentStep = new GRestoreStep(restoreIdentifier, 0, -1).setStep("rmp.exchange.restore.step_restore_job_started").update();
                currentStep.setStepStatus(1).update();
                // A negative day count means the license has already expired; the job then records
                // a failed license step and does no restore work.
                if(LicenseUtil.getDaysToExpire() < 0)
                {
                    /*
                    * License verification
                    */
                    currentStep = new GRestoreStep(restoreIdentifier, 1, -1).setStep("rmp.exchange.common.step_license_verification").update();
                    currentStep.setStepStatus(0).setStepMessage("rmp.exchange.license_expired").update();
                }
                else
                {
                    if(this.targetUserDetails == null)
                    {
                        targetAccountProperties = GAccountProperties.getProperties(this.getAccount().getAccountId());
                    }
                    else
                    {
                        targetAccountProperties = GAccountProperties.getProperties((Long)this.targetUserDetails.get("ACCOUNT_ID"));
                    }
                    /*
                    * Connecting to account
                    */
                    currentStep = new GRestoreStep(restoreIdentifier,2,-1).setStep("rmp.gsuite.backup.connecting_to_account",targetAccountProperties.getUserMail()).update();
                    // The result carries both the success flag and, under "Credential", the
                    // credential used later by child threads.
                    GResponse validationObject = GAccountValidator.validateAccount(this.targetAccountProperties, false);
                    if(validationObject.isSuccessful())
                    {
                        currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.connecting_to_account_success",targetAccountProperties.getUserMail()).update();
                        /*
                        * Connecting to repository
                        */
                        currentStep = new GRestoreStep(restoreIdentifier, 4, -1).setStep("rmp.exchange.es.connect_repository", nodeDetails.getString("REPOSITORY_NAME")).update();
                        boolean repositoryQueued = false;
                        // Polls every 10 seconds while the meta repository node is in use, a
                        // repository change is running on this backup, or the node is still
                        // starting; only the last case set repositoryQueued is used afterwards.
                        while(true)
                        {
                            if(ESClusterUtil.isNodeInUse(this.metaRepositoryMapper) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_REPOSITORY_CHANGE,this.backupId) || ESUtil.isNodeStartingDuringProductStartup(this.metaRepositoryId))
                            {
                                repositoryQueued = true;
                                currentStep.setStepMessage("rmp.exchange.es.repository_in_use",nodeDetails.getString("REPOSITORY_NAME")).update();
                                Thread.sleep(10000); //sleep for 10 seconds
                                continue;
                            }
                            break;
                        }
                        // After waiting, the backup may point to another repository, so the
                        // details are read again and the GSUITE_RESTORE registration is moved from
                        // the old mapper to the new one, keeping exactly one registration for the
                        // finally block to remove.
                        if(repositoryQueued) //Get Repository and node details again if it has been queued, repository might have been changed.
                        {
                            repoDetails = GBackupUtil.getRepositoryDetails(this.backupId);
                            this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
                            repositoryMapper.removeOperation(this.backupId, RepositoryMapper.Modules.GSUITE_RESTORE);
                            repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
                            repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.GSUITE_RESTORE);
                            this.nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
                            this.metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
                        }
                        boolean repositoryConnectionStatus = true;
                        JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(this.nodeDetails, false).getJSONArray("nodeDetails");
                        GUtil.getLogger().logMessage("info",this+" ES Node status: "+DataMaskUtil.maskData(nodeStatus));
                        // Connection counts as failed when no node is reported or when the first
                        // node's status message is not the success key; other nodes in the array
                        // are not checked.
                        if(nodeStatus.length() == 0 || (nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")))
                        {
                            repositoryConnectionStatus = false;
                        }
                        if(repositoryConnectionStatus)
                        {
                            // Only consulted after the node check passes; its result replaces the
                            // connection status.
                            repositoryConnectionStatus = GConstants.waitForTemplatesIndexing();
                        }
                        if(!repositoryConnectionStatus)
                        {
                            currentStep.setStepStatus(0).setStepMessage("").setStep("rmp.exchange.es.connect_repository_failed", nodeDetails.getString("REPOSITORY_NAME")).update();
                            terminate("rmp.exchange.es.connect_repository_failed",nodeDetails.getString("REPOSITORY_NAME"));
                        }
                        else
                        {
                            currentStep.setStepStatus(1).setStepMessage("").setStep("rmp.exchange.es.connect_repository_success", nodeDetails.getString("REPOSITORY_NAME")).update();
                            /*
                            * Enumerating users
                            */
                            currentStep = new GRestoreStep(restoreIdentifier, 5, -1).setStep("rmp.gsuite.restore.enumerating_users").update();
                            // Dumpers are created only here, after a successful connection, which
                            // is why the finally block checks each one for null.
                            this.mailboxContentDumper = new GESDumper(GUtil.getRestoreMailboxContentIndexName(this.backupId, restoreIdentifier));
                            this.mailboxTreeDumper = new GESDumper(GUtil.getRestoreTreeIndexName(this.backupId, restoreIdentifier));
                            this.tempTableDumper = new GRestoreTempTableDumper(this);
                            this.credential = (Credential)validationObject.get("Credential");
                            // names() returns null for an empty USERS object, so an empty array
                            // stands in to give a count of 0.
                            JSONArray configuredUsers = this.selectionInfo.getJSONObject("USERS").names();
                            if(configuredUsers == null) //No users present
                            {
                                configuredUsers = new JSONArray();
                            }
                            currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.enumerated_users",String.valueOf(configuredUsers.length())).update();
                            currentStep = null;
                            GUtil.getLogger().logMessage("info",this+" Users / Team Drives enumerated: "+configuredUsers.length());
                            // Enumeration itself runs as a child; the main thread then polls every
                            // 5 seconds until the children pool reports that it has terminated.
                            // shutDownChildrenThreadPool is the method in this class that shuts
                            // the pool down.
                            this.addToChildrenThreadPool(new GSelectionInfoEnumerationThread(this));
                            try
                            {
                                while(!getChildrenPool().isTerminated())
                                {
                                    Thread.sleep(5000);
                                }
                            }
                            catch(InterruptedException e)
                            {
                                GUtil.getLogger().logExceptionStackTrace(this, e);
                                // Stop the children and wait for them, so that the cleanup below does not
                                // close resources they are still using.
                                terminate(e);
                                getChildrenPool().awaitTermination();
                            }
                        }
                    }
                    else
                    {
                        currentStep.setStepStatus(0).setStep("rmp.gsuite.backup.connecting_to_account_failed",targetAccountProperties.getUserMail()).update();
                        terminate("rmp.gsuite.backup.connecting_to_account_failed",targetAccountProperties.getUserMail());
                    }
                }
            }
        }
        catch(Exception e)
        {
            if(currentStep != null)
            {
                currentStep.setStepStatus(0).setStepMessage(e.getMessage()).update();
            }
            terminate(e);
        }
        finally
        {
            disconnectAllStorages();
            /*
            * Last Step
            */
            currentStep = new GRestoreStep(this.restoreIdentifier, 7, -1).setStep("rmp.exchange.common.last_step").update();
            if(repositoryMapper != null){
                repositoryMapper.removeOperation(this.backupId, RepositoryMapper.Modules.GSUITE_RESTORE);
            }
            if(this.mailboxTreeDumper != null)
            {
                this.mailboxTreeDumper.close();
            }
            if(this.mailboxContentDumper != null)
            {
                this.mailboxContentDumper.close();
            }
            if(this.tempTableDumper != null)
            {
                this.tempTableDumper.deleteTable();
            }
            currentStep.setStepStatus(1).update();
            // Logs the result as (successful-skipped-failed)/total, for example (8-1-1)/10.
            GUtil.getLogger().logMessage("info",this+" completed. Status: "+this.getStatusString()+"\n("+this.getSuccessfulItems()+"-"+this.getSkippedItems()+"-"+this.getFailedItems()+")/"+this.getTotalItems());
        }
    }
    
    
    /**
     * Called during the periodic updates started in runTask; refreshes the in-progress step, if
     * any, and then the stored progress of the whole operation.
     */
    @Override
    public void updateRunningStatus()
    {
        if(currentStep != null)
        {
            currentStep.update();
        }
        GRestoreUtil.updateRunningRestoreOperation(this);
    }
    
    
    @Override
    public void finishDBUpdate()
    {
        GRestoreUtil.finishRestoreOperation(this);
    }
    
    
    public long getRestoreIdentifier()
    {
        return this.restoreIdentifier;
    }
    
    
    public long getBackupId()
    {
        return this.backupId;
    }
    
    
    public long getBackupIdentifier()
    {
        return this.backupIdentifier;
    }
    
    
    public Credential getCredential()
    {
        return this.credential;
    }
    
    
    /**
     * Account type 0 reuses the single job credential for every user; any other type sets the
     * service account user to userId and validates again to get a credential for that user. opt
     * returns null when the validation result holds no "Credential". Synchronized because the
     * shared properties object is modified before validation.
     */
    public synchronized Credential getCredential(String userId)
    {
        if(this.targetAccountProperties.getAccountType() == 0)
        {
            return this.credential;
        }
        this.targetAccountProperties.setServiceAccountUser(userId);
        JSONObject validationObject = GAccountValidator.validateAccount(this.targetAccountProperties, false);
        return (Credential)validationObject.opt("Credential");
    }
    
    
    public GESDumper getMailboxContentDumper()
    {
        return this.mailboxContentDumper;
    }
    
    
    public GESDumper getMailboxTreeDumper()
    {
        return this.mailboxTreeDumper;
    }
    
    
    public GRestoreTempTableDumper getTempTableDumper()
    {
        return this.tempTableDumper;
    }
    
    
    public String getInitiator()
    {
        return this.initiator;
    }
    
    
    public String getRestoreJobName()
    {
        return this.restoreJobName;
    }
    
    
    public HashMap<String, Object> getTargetUserDetails()
    {
        return this.targetUserDetails;
    }
    
    
    public JSONObject getSelectionInfo()
    {
        return this.selectionInfo;
    }
    
    
    /**
     * A selection containing a FILTER key counts as an advanced search.
     */
    public boolean isAdvancedSearch()
    {
        return this.selectionInfo.has("FILTER");
    }
    
    
    public boolean isRestoreMailLabels()
    {
        return this.restoreMailLabels;
    }
    
    
    public String getMailRestoreLabel()
    {
        return this.restoreMailLabel;
    }
    
    
    public boolean isRestoreContactGroups()
    {
        return this.restoreContactGroups;
    }
    
    
    public String getContactRestoreGroup()
    {
        return this.restoreContactGroup;
    }
    
    
    public String getRestoreCalendar()
    {
        return this.restoreCalendar;
    }
    
    
    public String getRestoreFolder()
    {
        return this.restoreFolder;
    }
    
    
    /**
     * Inverted form of the RESTORE_CHANGED_ITEMS flag, so a job without that key returns true
     * here.
     */
    public boolean doNotRestoreChangedItems()
    {
        return !this.restoreChangedItems;
    }
    
    
    /**
     * Inverted form of the RESTORE_MISSING_ITEMS flag; an absent key gives true.
     */
    public boolean doNotRestoreMissingItems()
    {
        return !this.restoreMissingItems;
    }
    
    
    /**
     * Queues a restore thread for one user with that user's enumeration result and item count.
     */
    public void addToChildrenThreadPool(long userUniqueId, HashMap<String,Object> userDetails, boolean isEnumerationSuccessFul, int totalItems)
    {
        addToChildrenThreadPool(new GUserRestoreThread(this, userUniqueId, userDetails, isEnumerationSuccessFul, totalItems));
    }
    
    
    public void shutDownChildrenThreadPool()
    {
        this.getChildrenPool().shutdown();
    }
    
    
    public long getRepositoryId()
    {
        return this.repositoryId;
    }
    
    
    public long getMetaRepositoryId()
    {
        return this.metaRepositoryId;
    }
    
    
    public long getTotalItems()
    {
        return this.totalItems.get();
    }
    
    
    /**
     * Adds to the total rather than replacing it: calls with 10 and then 5 leave a total of 15.
     */
    public void setTotalItems(long items)
    {
        this.totalItems.addAndGet(items);
    }
    
    
    /**
     * Exposes the counter itself so callers can update it atomically without going through the
     * adding setter.
     */
    public AtomicLong getSuccessfulItemsObject()
    {
        return this.successfulItems;
    }
    
    
    public long getSuccessfulItems()
    {
        return this.successfulItems.get();
    }
    
    
    /**
     * Adds to the successful count; the same applies to the skipped and failed setters below.
     */
    public void setSuccessfulItems(long successfulItems)
    {
        this.successfulItems.addAndGet(successfulItems);
    }
    
    
    public long getSkippedItems()
    {
        return this.skippedItems.get();
    }
    
    
    public void setSkippedItems(long skippedItems)
    {
        this.skippedItems.addAndGet(skippedItems);
    }
    
    
    public long getFailedItems()
    {
        return this.failedItems.get();
    }
    
    
    public void setFailedItems(long failedItems)
    {
        this.failedItems.addAndGet(failedItems);
    }
    
    
    /**
     * Connects each path at most once per job: a repeated call for a known path id does nothing.
     * When connecting fails, the storage message is thrown and nothing is cached, so a later call
     * tries again. Uses repoDetails, which reflects the refreshed repository when the job had to
     * wait.
     */
    public synchronized void connectToPath(Long pathId) throws Exception
    {
        if(!pathIdVsRepositoryObj.containsKey(pathId))
        {
            RepositoryManager repositoryManager = new RepositoryManager( repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"),pathId);
            JSONObject storageStatus = repositoryManager.connectToStorage();

            if(!storageStatus.getBoolean("status"))
            {
                throw new Exception(storageStatus.getString("message"));
            }
            pathIdVsRepositoryObj.put(pathId, repositoryManager);
        }
    }
    
    
    /**
     * Disconnects and removes every cached storage; ConcurrentHashMap's iterator does not throw on
     * removal during iteration, so entries can be removed inside the loop.
     */
    private void disconnectAllStorages()
    {
        Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
        RepositoryManager repositoryObj = null;
        while(pathIds.hasNext())
        {
            repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
            repositoryObj.disconnectStorage();
            pathIdVsRepositoryObj.remove(repositoryObj.getPathId());
        }
    }
    
    
    /**
     * Used as the prefix of every log line of this job, for example Restore_42.
     */
    @Override
    public String toString()
    {
        return "Restore_"+this.restoreIdentifier;
    }
}
