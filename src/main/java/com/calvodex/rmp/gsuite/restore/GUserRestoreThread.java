/*
 * Restores one user's backed-up data as a worker task. It waits on the target user's lock and
 * registers with the source user, then queues mail, contacts and calendar restores (only when the
 * target type is 0) and a drive restore into a child pool, and waits for them. Item counters are
 * kept in atomics here, and each change is also passed to the collector. After the children
 * finish, it compares the tree and content document counts recorded for this user against
 * search-index hit counts. The finally block balances the counters and releases the lock and the
 * registration.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.client.auth.oauth2.Credential;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

class GUserRestoreThread extends GRestoreWorkerThread
{
    private final GRestoreCollector restoreCollector;
    private final long backupIdentifier;
    private final long userUniqueId;
    private final HashMap<String, Object> userDetails;
    private boolean started = false;
    private GStep currentStep = null;
    private final boolean isEnumerationSuccessFul;
    /**
     * The setters below add their argument to these counters instead of replacing them, so
     * setTotalItems(5) twice gives a total of 10.
     */
    private final AtomicLong totalItems = new AtomicLong(0);
    private final AtomicLong successfulItems = new AtomicLong(0);
    private final AtomicLong skippedItems = new AtomicLong(0);
    private final AtomicLong failedItems = new AtomicLong(0);
    /**
     * Read by waitForDocsIndexing as the number of tree documents expected in the index for this
     * user; this class never increments it.
     */
    final AtomicLong indexedDocsCountTree = new AtomicLong(0);
    final AtomicLong indexedDocsCountContent = new AtomicLong(0);
    /**
     * Set by checkESDumpFailure so the finally block in runTask does not set the dump-failure
     * status a second time.
     */
    private boolean esDumpFailed = false;
    private final String secretKey;
    private HashMap<String, Object> targetUserDetails;
    final GErrorHandlerAPI.ErrorHandler errorHandler;
    /**
     * Stays null until runTask starts, which keeps updateRunningStatus from logging stats too
     * early; afterwards it spaces the stats log lines.
     */
    private Long lastLoggedTime = null;
    private long startedTime;
    
    GUserRestoreThread(GRestoreCollector restoreCollector, long userUniqueId, HashMap<String, Object> userDetails, boolean isEnumerationSuccessFul, int totalItems)
    {
        this.restoreCollector=restoreCollector;
        this.userUniqueId = userUniqueId;
        this.userDetails=userDetails;
        // The cast unboxes, so BACKUP_IDENTIFIER must be present as a Long or construction throws.
        this.backupIdentifier= (long) userDetails.get("BACKUP_IDENTIFIER");
        this.secretKey = (String) GBackupUtil.getBackupDetails(backupIdentifier, "SECRET_KEY");
        this.isEnumerationSuccessFul = isEnumerationSuccessFul;
        // Goes through setTotalItems, so the collector's total grows by this user's items as soon
        // as the object is built.
        setTotalItems(totalItems);
        
        // The callback installed here is passed each finished child thread and turns a child's
        // failure into this thread's status.
        initializeChildrenThreadPool(1);
        getChildrenPool().setCallback(new GServiceRestoreCallBack(this));
    
        errorHandler = new GErrorHandlerAPI.ErrorHandler(toString());
        
        GUtil.getLogger().logMessage("info", this+"["+DataMaskUtil.maskData(userDetails.get("PRIMARY_EMAIL").toString(), DataMaskUtil.MaskObjectTypes.MAIL.ordinal())+"] object created");
        GUtil.getLogger().logMessage("info", this+": "+totalItems+" items will be restored from backupIdentifier: "+backupIdentifier);
    }
    
    @Override
    public void runTask()
    {
        boolean isUserLocked = false;
        try
        {
            GUtil.getLogger().logMessage("info", this+" waiting for lock...");
            lastLoggedTime = System.currentTimeMillis();
            // The step is created and given its queued message before anything can throw, so
            // finishDBUpdate always has a step to finish, even when enumeration failed.
            currentStep = new GRestoreStep(restoreCollector.getRestoreIdentifier(), 9, -2, this).setStep(getStepStringData()).update().setStepMessage("rmp.exchange.restore.step_restore_queued", (String) userDetails.get("PRIMARY_EMAIL")).update();
            
            if(!isEnumerationSuccessFul)
            {
                // The message is a resource key; the catch block passes it to terminate as this
                // thread's failure.
                throw new Exception("rmp.gsuite.restore.failed_enumerating_user");
            }
            
            // A target taken from the collector means restoring into another user; otherwise the
            // source user's own details are loaded again by USER_UNIQUE_ID.
            if(restoreCollector.getTargetUserDetails() != null)
            {
                targetUserDetails = restoreCollector.getTargetUserDetails();
            }
            else
            {
                targetUserDetails = GUserUtil.getUserDetails((long) userDetails.get("USER_UNIQUE_ID"));
            }
            
            // The flag is set before the lock check, which may return false or be followed by a
            // throw while it holds the lock, so the finally block releases whatever was taken.
            isUserLocked = true;
            // check if user is locked
            if(!GAccountManager.getAccount((long)targetUserDetails.get("ACCOUNT_ID")).getUser((long)targetUserDetails.get("USER_UNIQUE_ID")).lockCheck(errorHandler))
            {
                // Returning here still runs the finally block; since nothing was restored, the
                // missing items are counted as failed there.
                return;
            }
            
            currentStep.setStepStatus(-1).setStepMessage().update();
            
            // Registration happens after the lock check passes.
            getAccount().getUser(userUniqueId).register(this);
            
            // The start time is reset so the step's elapsed time leaves out the time spent waiting
            // for the lock.
            currentStep.resetStartTime().update();
    
            started = true;
            startedTime = System.currentTimeMillis();
            GUtil.getLogger().logMessage("info", this+" started");
            
            // Only target type 0 gets mail, contacts and calendar; every target type gets drive,
            // so a type 1 target queues one child and a type 0 target queues four.
            if(getTargetUserType() == 0)
            {
                GMailRestoreThread mailRestoreThread = new GMailRestoreThread(this, (String)targetUserDetails.get("USER_ID"));
                addToChildrenThreadPool(mailRestoreThread);
                
                GContactsRestoreThread contactsRestoreThread = new GContactsRestoreThread(this);
                addToChildrenThreadPool(contactsRestoreThread);
                
                GCalendarRestoreThread calendarRestoreThread = new GCalendarRestoreThread(this);
                addToChildrenThreadPool(calendarRestoreThread);
            }

            GDriveRestoreThread driveRestoreThread = new GDriveRestoreThread(this);
            addToChildrenThreadPool(driveRestoreThread);
            
            // Shutting down and then waiting makes sure all children have finished updating the
            // counters before the index counts are checked.
            getChildrenPool().shutdown();
            getChildrenPool().awaitTermination();
            checkESDumpFailure();
        }
        catch(Exception e)
        {
            // An exception with a non-empty message is passed as the exception; otherwise its null
            // or empty message is passed.
            terminate(e.getMessage()!=null && !e.getMessage().equals("") ? e : e.getMessage());
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            // if any of the items are not restored
            long total = getSuccessfulItems()+getFailedItems()+getSkippedItems();
            // Example: total 100, success 60, skipped 10, failed 5 gives 75, so 25 more are added
            // to failed and the collector.
            if(total != getTotalItems())
            {
                setFailedItems(getTotalItems()-total);
                GUtil.getLogger().logMessage("severe", this+" Exception has occurred somewhere. Some items("+(getTotalItems()-total)+") could not be restored.");
                if(!esDumpFailed)
                {
                    updateStatus(2, "rmp.exchange.restore.failed_to_dump_restored_data");
                }
            }
            
            // The lock and the registration are released once the lock check has been reached.
            // lockRelease and unRegister do nothing for a lock or registration this thread does
            // not hold.
            if(isUserLocked)
            {
                // Unregistering uses the source userUniqueId while the lock is released on the
                // target user's account, matching the order used in the try block.
                getAccount().getUser(userUniqueId).unRegister(this);
                GAccountManager.getAccount((long)targetUserDetails.get("ACCOUNT_ID")).getUser((long)targetUserDetails.get("USER_UNIQUE_ID")).lockRelease();
            }
            GUtil.getLogger().logMessage("info", this+" completed. Status: "+getStatusString()+"\n("+getSuccessfulItems()+"-"+getSkippedItems()+"-"+getFailedItems()+")/"+getTotalItems()+(started ? " in "+ GeneralUtil.formatTimeUnit((System.currentTimeMillis()-startedTime)/1000) : ""));
        }
    }
    
    @Override
    public void updateRunningStatus()
    {
        // A forced termination is passed to the error handler even before the restore has started,
        // so a thread still waiting for the lock can be stopped.
        if(isForceTerminated())
        {
            errorHandler.terminate();
        }
        if(!started)
        {
            return;
        }

        if(currentStep != null)
        {
            currentStep.update();
        }
        
        // Stats are written at most once per ten minutes; each log resets the timer.
        if(lastLoggedTime!=null && System.currentTimeMillis()-lastLoggedTime > 10 * 60*1000)
        {
            GUtil.getLogger().logMessage("info", this+" Stats: "+getStatusString()+"\n("+getSuccessfulItems()+"-"+getSkippedItems()+"-"+getFailedItems()+")/"+getTotalItems()+" in "+GeneralUtil.formatTimeUnit((System.currentTimeMillis()-startedTime)/1000));
            lastLoggedTime = System.currentTimeMillis();
        }
    }
    
    @Override
    public void finishDBUpdate()
    {
        if(currentStep != null)
        {
            // A single failed item or an unsuccessful status gives 0, otherwise 1.
            currentStep.setStepStatus((getFailedItems() > 0 || !isSuccessful())?0:1);
            if(restoreCollector.getTargetUserDetails()==null)
            {
                currentStep.setStep("rmp.gsuite.restore.restore_of_user_completed", (String) userDetails.get("PRIMARY_EMAIL"));
            }
            else
            {
                currentStep.setStep("rmp.gsuite.restore.restore_of_user_to_user_completed", (String) userDetails.get("PRIMARY_EMAIL"), (String) restoreCollector.getTargetUserDetails().get("PRIMARY_EMAIL"));
            }
            // A failure message replaces the step message set while running.
            if(getFailureMessage()!=null)
            {
                currentStep.setStepMessage(getFailureMessage());
            }
            currentStep.update();
        }
    }
    
    /**
     * Returns the step key followed by its arguments: the source email, plus the target email when
     * restoring into another user.
     */
    private String[] getStepStringData()
    {
        if(restoreCollector.getTargetUserDetails() == null)
        {
            return new String[]{"rmp.gsuite.restore.restoring_user", (String) userDetails.get("PRIMARY_EMAIL")};
        }
        return new String[]{"rmp.gsuite.restore.restoring_user_to_user", (String) userDetails.get("PRIMARY_EMAIL"),(String) restoreCollector.getTargetUserDetails().get("PRIMARY_EMAIL")};
    }

    private void checkESDumpFailure()
    {
        // Both dumpers are refreshed before counting; the content index is only checked when the
        // tree index passes, because of the short-circuit AND.
        restoreCollector.getMailboxTreeDumper().refresh();
        restoreCollector.getMailboxContentDumper().refresh();
        boolean success = waitForDocsIndexing("tree");
        success = success && waitForDocsIndexing("content");
        if(!success)
        {
            esDumpFailed = true;
            updateStatus(2, "rmp.exchange.restore.failed_to_dump_restored_data");
        }
    }
    
    private boolean waitForDocsIndexing(String indexType)
    {
        long indexedDocsCount = Long.MAX_VALUE;
        try
        {
            if(indexType.equals("content"))
            {
                indexedDocsCount = indexedDocsCountContent.get();
            }
            else if(indexType.equals("tree"))
            {
                indexedDocsCount = indexedDocsCountTree.get();
            }
            // Zero expected documents means nothing was dumped for this index, so no query is run.
            if(indexedDocsCount == 0)
            {
                return true;
            }
            long startTime  = System.currentTimeMillis();
            // Polls about every ten seconds for up to one minute and needs an exact match.
            // Example: 500 expected, 480 hits, then 500 ten seconds later, returns true on the
            // second check; 510 hits never match.
            while(System.currentTimeMillis()-startTime<60*1000)
            {
                if(indexedDocsCount==getIndexedDocsCountAfterRefresh(indexType))
                {
                    return true;
                }
                //noinspection BusyWait
                Thread.sleep(10*1000);
            }
        }
        catch(Exception e)
        {
            GUtil.getLogger().logException(this, e);
        }
        // The count in this log line comes from a fresh query, so it may differ from the last
        // count compared in the loop.
        GUtil.getLogger().logMessage("severe", this+" ES dump failed - index type - "+indexType+": "+getIndexedDocsCountAfterRefresh(indexType)+"/"+indexedDocsCount);
        return false;
    }

    // returns 0 if the count could not be found
    // count will always be 0 in failure case
    private long getIndexedDocsCountAfterRefresh(String indexType)
    {
        try
        {
            ESRetriever retriever = null;
            if(indexType.equals("content"))
            {
                retriever = new ESRetriever(restoreCollector.getMailboxContentDumper().getIndexName());
            }
            else if(indexType.equals("tree"))
            {
                retriever = new ESRetriever(restoreCollector.getMailboxTreeDumper().getIndexName());
            }
           
            // A term query on user_unique_id with size 0 asks only for the hit total for this
            // user, not the documents.
            retriever.setQuery(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
            retriever.setSize(0);
            retriever.executeWithRetry();
            // Because callers return early when they expect zero documents, a 0 from a failed
            // query always counts as a mismatch.
            if(retriever.isFailed())
            {
                return 0;
            }
            return retriever.getTotalHits();
        }
        catch(Exception e)
        {
            GUtil.getLogger().logException(this, e);
            return 0;
        }
    }
    
    public long getBackupIdentifier()
    {
        return backupIdentifier;
    }
    
    public long getUserUniqueId()
    {
        return userUniqueId;
    }

    public int getTargetUserType()
    {
        // Valid only after runTask has set targetUserDetails; TYPE must be stored as an Integer
        // for the cast to unbox.
        return (int)targetUserDetails.get("TYPE");
    }

    public HashMap<String, Object> getUserDetails()
    {
        return userDetails;
    }
    
    public long getTotalItems()
    {
        return totalItems.get();
    }
    
    public void setTotalItems(long items)
    {
        totalItems.addAndGet(items);
        restoreCollector.setTotalItems(items);
    }
    
    /**
     * Increments made directly on this object skip the collector, unlike setSuccessfulItems.
     */
    public AtomicLong getSuccessfulItemsObject()
    {
        return successfulItems;
    }
    
    public long getSuccessfulItems()
    {
        return successfulItems.get();
    }
    
    public void setSuccessfulItems(long items)
    {
        successfulItems.addAndGet(items);
        restoreCollector.setSuccessfulItems(items);
    }
    
    public long getSkippedItems()
    {
        return skippedItems.get();
    }
    
    public void setSkippedItems(long items)
    {
        skippedItems.addAndGet(items);
        restoreCollector.setSkippedItems(items);
    }
    
    public long getFailedItems()
    {
        return failedItems.get();
    }
    
    public void setFailedItems(long items)
    {
        failedItems.addAndGet(items);
        restoreCollector.setFailedItems(items);
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    public String getEventAttachmentsDataPathTemp()
    {
        return getEventAttachmentsDataPathTemp(restoreCollector.getRepositoryId(), restoreCollector.getBackupId(), restoreCollector.getRestoreIdentifier(), userUniqueId);
    }
    
    public static String getEventAttachmentsDataPathTemp(long repositoryId, long backupId, long restoreIdentifier, long userUniqueId)
    {
        // Example layout: meta path, then
        // gsuite/<backupId>/restore_calendar_temp_files_<restoreIdentifier>_<userUniqueId>, so
        // each restore and user gets its own folder.
        return StorageManagedNative.getMetaFilePath(repositoryId)+"gsuite"+File.separator+backupId+File.separator+"restore_calendar_temp_files_"+restoreIdentifier+"_"+userUniqueId;
    }
    
    public String getFilesDataPathTemp()
    {
        return getFilesDataPathTemp(restoreCollector.getRepositoryId(), restoreCollector.getBackupId(), restoreCollector.getRestoreIdentifier(), userUniqueId);
    }
    
    public static String getFilesDataPathTemp(long repositoryId, long backupId, long restoreIdentifier, long userUniqueId)
    {
        // Same layout as the calendar path, with the drive folder prefix, so the two temp folders
        // sit next to each other under the backup folder.
        return StorageManagedNative.getMetaFilePath(repositoryId)+"gsuite"+File.separator+backupId+File.separator+"restore_drive_temp_files_"+restoreIdentifier+"_"+userUniqueId;
    }
    
    /**
     * A type 0 target uses a credential looked up by its USER_ID; other target types use the
     * collector's default credential.
     */
    public Credential getCredential()
    {
        if(getTargetUserType() == 0)
        {
            return restoreCollector.getCredential(targetUserDetails.get("USER_ID").toString());
        }
        return restoreCollector.getCredential();
    }
    
    @Override
    public String toString()
    {
        // Used as the prefix of every log line and as the name given to the error handler.
        return "UserRestore_"+restoreCollector.getRestoreIdentifier()+"_"+userUniqueId;
    }
    
    private static class GServiceRestoreCallBack implements Callback
    {
        private final GUserRestoreThread userRestoreThread;
        
        GServiceRestoreCallBack(GUserRestoreThread userRestoreThread)
        {
            this.userRestoreThread = userRestoreThread;
        }
        
        @Override
        public void call(WorkerThread workerThread)
        {
            // Children that finish without a failure message leave this thread's status unchanged;
            // a failed child's own status is copied, with a service-specific key.
            if(workerThread.getFailureMessage()!=null)
            {
                String failureMessagePrefix;
                if(workerThread instanceof GMailRestoreThread)
                {
                    failureMessagePrefix="rmp.gsuite.restore.error_restoring_mail";
                }
                else if(workerThread instanceof GContactsRestoreThread)
                {
                    failureMessagePrefix = "rmp.gsuite.restore.error_restoring_contacts";
                }
                else if(workerThread instanceof GCalendarRestoreThread)
                {
                    failureMessagePrefix = "rmp.gsuite.restore.error_restoring_calendar";
                }
                else
                {
                    // Every child not matched above, which here is the drive restore, gets the
                    // drive key.
                    failureMessagePrefix = "rmp.gsuite.restore.error_restoring_drive";
                }
                
                userRestoreThread.updateStatus(((GRestoreWorkerThread) workerThread).getStatus(), failureMessagePrefix, workerThread.getFailureMessage());
            }
        }
    }
    
    /**
     * Static so the temp folders can be removed from the ids alone; if deleting the first folder
     * throws, the second is not deleted, and the error is only logged.
     */
    public static void deleteTempPathsCreatedForRestore(long repositoryId, long backupId, long restoreIdentifier, long userUniqueId)
    {
        try
        {
            FileUtil.deleteDir(new File(getEventAttachmentsDataPathTemp(repositoryId, backupId, restoreIdentifier, userUniqueId)));
            FileUtil.deleteDir(new File(getFilesDataPathTemp(repositoryId, backupId, restoreIdentifier, userUniqueId)));
        }
        catch(Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
    }
}
