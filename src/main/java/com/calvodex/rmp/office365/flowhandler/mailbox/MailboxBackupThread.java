/*
 * Backs up one mailbox for one run of a backup collector. The constructor registers the operation
 * with the mailbox, and run waits for the mailbox lock before calling performBackup. performBackup
 * syncs the folder list, stores one database row per folder, indexes a tree document for the
 * mailbox and each folder, waits until those documents are searchable, and then queues a
 * FolderBackupThread per folder, each built with this object. Counters, sync states and the first
 * failure message gathered through the setters and addFolderSyncState are kept here, and item
 * counts and sizes are also forwarded to the collector. At the end, sync states are saved only
 * once their item documents can be counted, old items go to retention, and finalUpdation posts the
 * closing step.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.CountUpdateObject;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for a single mailbox and also a MailboxOperationThread, so the mailbox can keep it in
 * its operation registry and reach the unlicensing and termination hooks.
 */
public class MailboxBackupThread implements Runnable, MailboxOperationThread
{
    /**
     * Looked up by MAILBOX_ID in the constructor; its lock keeps this backup from running at the
     * same time as the mailbox's other holders of that lock.
     */
    Mailbox mailbox = null;
    BackupCollector backupCollector = null;

    /**
     * Read for GUID, BACKUP_MAILBOX_SMTP, MAILBOX_TYPE, IS_DELETED and IMPERSONATION_USERNAME;
     * performBackup overwrites IMPERSONATION_USERNAME before retrying a group mailbox with an
     * owner.
     */
    Properties accountDetails = null;
    /**
     * backupIdentifier tags every tree document, step and index count query of this run, while
     * backupId keys the folder rows and names the index patterns.
     */
    Long backupIdentifier = null;
    Long backupId = null;

    /**
     * Set true after performBackup returns or run catches an exception; it stays false when
     * lockCheck returns false and no backup is attempted.
     */
    boolean isCompleted;
    /**
     * Both counters only grow: setItemsCount and setBatchSize add to them and forward the same
     * amount to the collector's totals.
     */
    AtomicLong itemsCount = null; // to get total no of items backed up from the mailbox
    AtomicLong batchSize = null; // to get total backup size of the mailbox

    String retentionDateToCheck = null;
    /**
     * Only the first message is kept. Once it is set, no further folder tasks are queued, and the
     * closing step reports a failure.
     */
    String failureMessage = null;

    /**
     * Stays null until the folder list is ready, which is why terminate checks it before stopping
     * anything.
     */
    FolderThreadPool folderThreadPool;

    /**
     * Both are set at the start of performBackup; finalUpdation substitutes 0 for either when it
     * runs before they are set.
     */
    Date backupStartTime;
    Long stepId;
    /**
     * Set by every branch that already posted the final step for this mailbox, so a later
     * finalUpdation call returns without posting a second one.
     */
    boolean finalUpdateDone = false;
    /**
     * Copy-on-write, so terminate can iterate over it while other threads change it without a
     * ConcurrentModificationException.
     */
    public List<FolderBackupThread> runningFolderBackupThreads = new CopyOnWriteArrayList<>();
    /**
     * Checked at the top of run and before deleteOperation, so an unlicensed mailbox neither
     * starts nor removes itself from the mailbox's registry.
     */
    boolean terminatedDueToUnlicensing = false;

    /**
     * Total of item documents reported through setIndexedDocsCount; a value above zero is what
     * makes performBackup refresh the item dumper at the end.
     */
    private AtomicLong indexedDocsCount = new AtomicLong(0);

    /**
     * Term query on this mailbox's MAILBOX_ID, built once in the constructor.
     */
    TermQueryBuilder mailboxIdQuery = null;

    @Override
    public String getModifiedMailboxId()
    {
        // The "b_" prefix marks the id as belonging to a backup operation, for example mailbox 42
        // gives "b_42".
        return "b_" + mailbox.getMailboxId();
    }

    @Override
    public String getModifiedIdentifier()
    {
        return "b_" + backupIdentifier;
    }

    public String getBackupDataPath()
    {
        // Each account's data sits in its own subdirectory of the collector's path, named by the
        // account's GUID property.
        return this.backupCollector.getBackupDataPath() + File.separator + accountDetails.getProperty("GUID");
    }

    public String getSecretKey(){
        return backupCollector.getSecretKey();
    }

    /**
     * The mailbox is resolved from accountDetails before anything else, because the term query and
     * registerOperation both need it.
     */
    public MailboxBackupThread(Properties accountDetails, Long backupIdentifier, Long backupId, String retentionDateToCheck, BackupCollector backupCollector)
    {
        LogWriter.office365.info("API called: MailboxBackupThread.MailboxBackupThread() - backupIdentifier: " + backupIdentifier);

        this.mailbox = MailboxManager.getCollectionManager().getMailbox((Long) accountDetails.get("MAILBOX_ID"));
        this.backupCollector = backupCollector;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.accountDetails = accountDetails;
        this.isCompleted = false;
        this.itemsCount = new AtomicLong(0);
        this.batchSize = new AtomicLong(0);

        this.retentionDateToCheck = retentionDateToCheck;
        mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailbox.getMailboxId());

        // Registration happens at construction, before run is scheduled, and is undone by
        // deleteOperation at the end of performBackup unless the mailbox was unlicensed.
        mailbox.registerOperation(this);

        LogWriter.office365.info(this + " created");
    }

    @Override
    public void run()
    {
        LogWriter.office365.info("API called: MailboxBackupThread.run() for "+this);
        String backupMailboxName = accountDetails.getProperty("BACKUP_MAILBOX_SMTP");
        // A mailbox unlicensed before its turn returns here without taking the lock or posting any
        // step.
        if(terminatedDueToUnlicensing)
        {
            LogWriter.office365.info(this + " has been stopped due to unlicensing");
            return;
        }
        try
        {
            // This local stepId belongs only to the queued/resumed step pair and is separate from
            // the field that performBackup sets for the processing step.
            Long stepId = null;
            Boolean wasLocked = false;
            Date tempDate = new Date();

            // A lock already held at this point is recorded as a queued step with status -1, whose
            // id is kept so the resumed update below can close that same step.
            if(mailbox.isLocked())
            {
                wasLocked = true;
                stepId = O365BackupUtil.updateSteps(
                        backupIdentifier,
                        new JSONArray().put("rmp.exchange.backup_of_mailbox_queued").put(backupMailboxName),
                        0l,
                        -1,
                        new JSONArray().put("rmp.exchange.es.repository_in_use").put(backupMailboxName),
                        mailbox.getMailboxId(), 0l, null);
            }

            // The backup runs only when lockCheck returns true; a false result ends run with
            // isCompleted still false.
            if(mailbox.lockCheck())
            {
                if(wasLocked)
                {
                    // Queue time is measured from just before the lock check, so a 95000 ms wait
                    // is reported as 95 seconds with status 13.
                    Long queueTime = new Date().getTime() - tempDate.getTime();
                    O365BackupUtil.updateSteps(
                            backupIdentifier,
                            new JSONArray().put("rmp.exchange.backup_of_mailbox_resumed").put(backupMailboxName),
                            queueTime/1000, 13,
                            new JSONArray().put("rmp.exchange.backup.step_resumed"),
                            mailbox.getMailboxId(),
                            stepId, null);
                }

                LogWriter.office365.info(this + " has started Running");
                // The collector's list is shared by all mailbox threads, so additions and removals
                // are made while holding its monitor.
                synchronized (backupCollector.runningMailboxBackupThreads)
                {
                    backupCollector.runningMailboxBackupThreads.add(this);
                }
                performBackup();
                synchronized (backupCollector.runningMailboxBackupThreads)
                {
                    backupCollector.runningMailboxBackupThreads.remove(this);
                }
                isCompleted = true;
            }
        }
        catch(Exception e)
        {
            // A failed run still counts as completed, so callers waiting on isCompleted are not
            // held up.
            isCompleted = true;
            LogWriter.office365.severe("API called: MailboxBackupThread.run() mailboxId [" + mailbox.getMailboxId() + "] Exception Stack Trace : "+ LogWriter.getStackTrace(e));
        }
        finally
        {
            // The lock is released only when this thread holds it, which covers the early-failure
            // paths where lockCheck was never reached or returned false.
            if(mailbox.lock.isHeldByCurrentThread())
            {
                mailbox.lockRelease();
            }
            LogWriter.office365.info(this + " (" + getItemsCount() + " items) (" + getIndexedDocsCount() + " total indexed documents) has finished running");
        }
    }

    private void performBackup()
    {
        // Starts at 1 for the mailbox document itself and is raised once per indexed folder, so
        // three folders with one excluded gives an expected count of 3.
        int treeDocsCount = 1;

        try
        {
            // An interrupt that arrives before any work starts returns without posting a
            // processing step; the finally block still runs.
            if(Thread.currentThread().isInterrupted())
            {
                LogWriter.office365.info(this + " performBackup() interrupted. Returning..");
                return;
            }
            LogWriter.office365.info(this + " MailboxBackupThread.performBackup()");

            backupStartTime = new Date();
            // The processing step's id is kept in the field, so the failure branches and
            // finalUpdation update this step rather than adding a new one.
            stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray()
                            .put("rmp.exchange.common.processing_step")
                            .put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP")),
                    0l, -1, null, mailbox.getMailboxId(), 0l, null);

            String treeIndexName = backupCollector.treeIndexName;

            // Reused for every version of the mailbox tree document: ERROR_MSG is added to it only
            // on the failure paths before it is re-indexed under the same id.
            HashMap<String, Object> mailboxInfo = new HashMap<>();
            mailboxInfo.put("TOTAL_COUNT", null);
            mailboxInfo.put("TYPE", "mailbox");
            mailboxInfo.put("BACKUP_IDENTIFIER", backupIdentifier);
            mailboxInfo.put("DISPLAY_NAME", accountDetails.get("DISPLAY_NAME"));
            mailboxInfo.put("MAILBOX_UPN", accountDetails.get("BACKUP_MAILBOX_SMTP"));
            mailboxInfo.put("MAILBOX_ID", accountDetails.get("MAILBOX_ID"));


            Long mailboxId = mailbox.getMailboxId();

            // Fixed per mailbox and run, for example mailbox 42 in run 7 gives "mailbox_42_7", so
            // a failure re-index replaces the earlier document.
            String mailboxDocumentId = "mailbox_" + mailboxId + "_" + backupIdentifier;

            // Grows by the current impersonation user on each group-owner retry and is passed on
            // to getGroupMailboxOwner.
            List<String> ownersList = new ArrayList<>();

            boolean runBackup = true;
            // Each pass re-syncs folders from scratch; the finally block decides whether another
            // pass happens.
            while(runBackup)
            {
                boolean retryWithOwner = false;
                try
                {

                    // The sync result holds two roots, MsgFolderRoot and RecoverableItemsRoot,
                    // each either a FOLDERS_LIST or an ERROR_MSG.
                    HashMap folderRoots = ExchangeManagedNative.syncFolders(accountDetails, backupCollector.ewsUrl,
                            backupCollector.accountID, backupCollector.exchangeType, true,
                            Integer.parseInt(accountDetails.getProperty("MAILBOX_TYPE")));

                    HashMap msgFolderRoot = (HashMap) folderRoots.get("MsgFolderRoot");
                    HashMap recoverableItemsRoot = (HashMap) folderRoots.get("RecoverableItemsRoot");

                    // An error on the message root fails the whole mailbox, while an error on the
                    // recoverable-items root only drops those folders.
                    if (msgFolderRoot.containsKey("ERROR_MSG"))
                    {
                        String errMsg = msgFolderRoot.get("ERROR_MSG").toString();
                        int status = 0;
                        // An invalid license counts as a warning, status 2, and the mailbox id is
                        // reported to the collector as invalid-licensed.
                        if (errMsg.contains("The license is invalid for this mailbox."))
                        {
                            this.backupCollector.incrementWarningItems();
                            this.backupCollector.markMailboxIdAsInvalidLicensed(mailbox.getMailboxId());
                            status = 2;
                        } else if (errMsg.equalsIgnoreCase("The SMTP address has no mailbox associated with it.")) {
                            // For a group mailbox, a missing mailbox triggers a retry as another
                            // owner; the "-" result means no owner is left to try, so it falls
                            // through to the deleted case.
                            if (Integer.parseInt(accountDetails.getProperty("MAILBOX_TYPE")) == O365Constants.RecipientType.GroupMailbox.ordinal()) {
                                ownersList.add(accountDetails.get("IMPERSONATION_USERNAME").toString());

                                String primarySMTPAddress = MailboxManagerServer.getGroupMailboxOwner(((Long) accountDetails.get("MAILBOX_ID")).longValue(), ownersList);

                                if (!primarySMTPAddress.equals("-")) {
                                    accountDetails.put("IMPERSONATION_USERNAME", primarySMTPAddress);
                                    retryWithOwner = true;
                                    // continue still runs the finally block, which sets runBackup
                                    // from retryWithOwner and so starts the next pass.
                                    continue;
                                }
                            }
                            this.backupCollector.incrementWarningItems();
                            this.backupCollector.markMailboxIdAsDeleted(mailbox.getMailboxId());
                            status = 2;
                        }
                        else
                        {
                            // Any other sync error counts as failed and is posted with status 0.
                            this.backupCollector.incrementFailedItems();
                        }
                        // The mailbox tree document is indexed with the error text so the tree
                        // shows why the mailbox has no folders.
                        mailboxInfo.put("ERROR_MSG", errMsg);
                        backupCollector.treeDataDumper.indexDocument(
                                new ESIndexer.Document(treeIndexName, "_doc", mailboxDocumentId)
                                        .setSource(mailboxInfo));

                        O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_failed")
                                        .put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP")),
                                (new Date().getTime() - backupStartTime.getTime()) / 1000, status,
                                new JSONArray().put(msgFolderRoot.get("ERROR_MSG").toString())
                                // errorMsg
                                , mailbox.getMailboxId(), stepId, null);

                        // The step posted above is final, so finalUpdation skips its own update
                        // for this mailbox.
                        finalUpdateDone = true;
                    } else
                    {
                        // The mailbox document is indexed first without an error, which is why
                        // treeDocsCount started at 1.
                        backupCollector.treeDataDumper.indexDocument(new ESIndexer.Document(treeIndexName, "_doc", mailboxDocumentId).setSource(mailboxInfo));

                        ArrayList foldersList = (ArrayList) msgFolderRoot.get("FOLDERS_LIST");
                        // Excluded folders stay in the list; both loops below skip them through
                        // their toRemove key.
                        O365BackupUtil.removeFoldersFromList(foldersList, this.backupCollector.excludedFolderIds, false, 0);

                        // Recoverable-items folders are appended only when their root synced
                        // without an error.
                        if (!recoverableItemsRoot.containsKey("ERROR_MSG"))
                        {
                            ArrayList recoverableItemsRootFoldersList = (ArrayList) recoverableItemsRoot.get("FOLDERS_LIST");
                            O365BackupUtil.removeFoldersFromList(recoverableItemsRootFoldersList, this.backupCollector.excludedFolderIds, false, 1);
                            foldersList.addAll(recoverableItemsRootFoldersList);
                        }

                        for (int i = 0; i < foldersList.size(); i++)
                        {
                            HashMap folderInfo = (HashMap) foldersList.get(i);
                            if(folderInfo.containsKey("toRemove")){
                                continue;
                             }
                            String folderId = folderInfo.get("FOLDER_ID").toString();
                            String parentFolderId = folderInfo.get("PARENT_FOLDER_ID").toString();
                            String folderName = folderInfo.get("DISPLAY_NAME").toString();

                            String syncState = null;
                            // A folder row is keyed by FOLDER_ID, BACKUP_ID and MAILBOX_ID, so
                            // each backup keeps its own folder rows and sync states.
                            DataObject folderDobj = getFolderDO(folderId, backupId, mailboxId);
                            Row row = null;
                            // An empty result means the folder is new to this backup, so a row is
                            // inserted and syncState stays null.
                            if ((folderDobj != null) && folderDobj.isEmpty())
                            {
                                row = new Row("RMPO365MailboxFolders");
                                row.set("BACKUP_ID", backupId);
                                row.set("MAILBOX_ID", mailboxId);
                                row.set("FOLDER_ID", folderId);
                                row.set("PARENT_FOLDER_ID", parentFolderId);
                                row.set("FOLDER_CLASS",folderInfo.get("FOLDER_CLASS").toString());
                                row.set("DISPLAY_NAME", folderName);
                                folderDobj.addRow(row);
                                CommonUtil.getPersistence().add(folderDobj);
                            } else
                            {
                                row = folderDobj.getFirstRow("RMPO365MailboxFolders");
                                // A known folder resumes from its stored SYNC_STATE, which becomes
                                // the saved state for the FolderBackupThread.
                                syncState = row.get("SYNC_STATE") == null ? null : row.get("SYNC_STATE").toString();
                            }

                            folderInfo.put("BACKUP_IDENTIFIER", backupIdentifier);
                            folderInfo.put("TYPE", "folder");
                            // UNIQUE_ID and FILE_COUNTER come from the folder's row, either the
                            // stored one or the one just added.
                            folderInfo.put("FOLDER_UNIQUE_ID", row.get("UNIQUE_ID"));
                            folderInfo.put("TOTAL_COUNT", null);
                            folderInfo.put("FILE_COUNTER", row.get("FILE_COUNTER"));
                            folderInfo.put("MAILBOX_ID", accountDetails.get("MAILBOX_ID"));

                            // For example UNIQUE_ID 15 in run 7 gives "15_7", the same id that
                            // setFoldersToBeUpdated records.
                            String documentId = row.get("UNIQUE_ID") + "_" + backupIdentifier;

                            backupCollector.treeDataDumper.indexDocument(new ESIndexer.Document(treeIndexName, "_doc", documentId).setSource(folderInfo));
                            // SYNC_STATE is added to the map after the tree document is queued,
                            // for the FolderBackupThread that later gets this map.
                            folderInfo.put("SYNC_STATE", syncState);
                            setFoldersToBeUpdated(folderId, documentId, backupIdentifier);
                            treeDocsCount++;

                        }
                        // Folder backups start only after every tree document can be counted; on a
                        // timeout performBackup returns, and the finally block still posts the
                        // closing step.
                        backupCollector.treeDataDumper.refresh();
                        if (!waitForTreeDocsIndexing(treeDocsCount))
                        {
                            runBackup = false;
                            return;
                        }

                        // The pool is assigned to the field before tasks are queued, so terminate
                        // can reach it from another thread.
                        folderThreadPool = new FolderThreadPool(1);
                        long foldersExcluded = 0;
                        for (int i = 0; i < foldersList.size(); i++)
                        {
                            HashMap folderInfo = (HashMap) foldersList.get(i);
                             if (folderInfo.containsKey("toRemove"))
                             {
                                 foldersExcluded++;
                                 continue;
                             }
                            // Folders of class IPF.SkypeTeams.Message are left out of the item
                            // backup, although their tree documents were already indexed.
                            if ((folderInfo == null) || !folderInfo.get("FOLDER_CLASS").toString().equalsIgnoreCase("IPF.SkypeTeams.Message"))
                            {
                                FolderBackupThread folderBackupThread = new FolderBackupThread(accountDetails, backupId, backupIdentifier, (HashMap) foldersList.get(i), stepId, this);
                                // Once a failure message is set, the remaining folders are
                                // skipped, though each FolderBackupThread is still constructed.
                                if(failureMessage == null)
                                    folderThreadPool.runTask(folderBackupThread);
                            }
                        }
                        LogWriter.office365.info("Total Folders=" + foldersList.size() + ", Folders Excluded=" + foldersExcluded);
                        folderThreadPool.shutDown();
                        // The pool is polled every 10 seconds until terminated; an interrupt
                        // during the sleep is only logged and polling continues.
                        while( ! folderThreadPool.isTerminated())
                        {
                            try
                            {
                                Thread.sleep(1000 * 10);
                            }
                            catch (InterruptedException e)
                            {
                                LogWriter.office365.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
                            }
                        }
                        // All folder tasks have ended, so the list of running folder threads is
                        // cleared before the per-mailbox indices are removed.
                        runningFolderBackupThreads.clear();
                        // The indices named o365mailbox_ and o365mailboxdata_ with mailbox id and
                        // backup id, for example o365mailbox_42_5, are deleted only if they exist.
                        if (ESIndexer.indexExitsWithRetry("o365mailbox_" + mailbox.getMailboxId() + "_" + this.backupId)) {
                            ESIndexer.deleteIndexWithRetry("o365mailbox_" + mailbox.getMailboxId() + "_" + this.backupId);
                        }
                        if (ESIndexer.indexExitsWithRetry("o365mailboxdata_" + mailbox.getMailboxId() + "_" + this.backupId)) {
                            ESIndexer.deleteIndexWithRetry("o365mailboxdata_" + mailbox.getMailboxId() + "_" + this.backupId);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // An interrupted thread leaves without posting a failure step, leaving the
                    // closing update to finalUpdation.
                    if(Thread.currentThread().isInterrupted())
                    {
                        runBackup = false;
                        return;
                    }
                    // A mailbox flagged IS_DELETED is reported as not present in the organization,
                    // counted as a warning with status 2, rather than as an unknown failure.
                    if(Boolean.parseBoolean(accountDetails.getProperty("IS_DELETED")))
                    {
                        try
                        {
                            this.backupCollector.incrementWarningItems();
                            mailboxInfo.put("ERROR_MSG", "This mailbox is not present in the organization.");
                            backupCollector.treeDataDumper.indexDocument(
                                    new ESIndexer.Document(treeIndexName, "_doc", mailboxDocumentId)
                                            .setSource(mailboxInfo));
                            O365BackupUtil.updateSteps(backupIdentifier,
                                    new JSONArray()
                                            .put("rmp.exchange.backup.step_failed").put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP"))
                                    , (new Date().getTime() - backupStartTime.getTime()) / 1000, 2,
                                    new JSONArray().put("rmp.exchange.common.mailbox_not_found"), mailbox.getMailboxId(),
                                    stepId, null);
                            finalUpdateDone = true;

                        }
                        catch(Exception e)
                        {
                            LogWriter.office365.info(LogWriter.getStackTrace(e));
                        }
                    }
                    else
                    {
                        // Any other exception counts as a failed item and is posted with status 0
                        // and the unknown-error key.
                        this.backupCollector.incrementFailedItems();
                        mailboxInfo.put("ERROR_MSG", "Unknown error occurred.");
                        backupCollector.treeDataDumper.indexDocument(
                                new ESIndexer.Document(treeIndexName, "_doc", mailboxDocumentId)
                                        .setSource(mailboxInfo));
                        O365BackupUtil.updateSteps(backupIdentifier,
                                new JSONArray().put("rmp.exchange.backup.step_failed").put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP")),
                                (new Date().getTime() - backupStartTime.getTime()) / 1000,
                                0,
                                new JSONArray().put("rmp.exchange.unknown_error_occurred"), mailbox.getMailboxId(), stepId, null);
                        finalUpdateDone = true;
                    }
                    LogWriter.office365.info("Exception in perFormBackup - " + LogWriter.getStackTrace(ex));
                    runBackup = false;
                }
                finally
                {
                    // The loop body runs again only when the group-owner branch has set a new
                    // IMPERSONATION_USERNAME and left through "continue", so the retry is made with
                    // that user.
                    runBackup = retryWithOwner;
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.office365.info("Exception in perFormBackup 1 - " + LogWriter.getStackTrace(e));
        }
        finally
        {
            // The cleanup runs on every exit path, including early returns, so the dumpers are
            // refreshed before the sync states and counts are checked.
            backupCollector.treeDataDumper.refresh();
            if(getIndexedDocsCount() > 0)
            {
                backupCollector.itemDataDumper.refresh();
            }
            // Sync states must be stored before retention runs and before the closing step is
            // posted.
            updateFolderSyncStates();

            //Delete old mailbox items for this mailbox
            JSONObject result = backupCollector.retentionTask.deleteOldMailboxItems(mailbox.getMailboxId(),accountDetails.getProperty("GUID"), this);
            if (result!=null && result.optLong("ITEMS_COUNT") > 0)
            {
                backupCollector.itemDataDumper.refresh();
                backupCollector.treeDataDumper.refresh();
            }

            // Posts the success or failure step unless a branch above already set finalUpdateDone.
            finalUpdation(false);
            // An unlicensed mailbox keeps its registration, as noted for
            // terminatedDueToUnlicensing.
            if (!terminatedDueToUnlicensing)
            {
                mailbox.deleteOperation(this);
            }
        }
    }

    /**
     * Polls every 10 seconds for up to one minute, about six checks, and succeeds only when the
     * hit count equals the expected count exactly. On a timeout or exception it records an ES
     * failure through setFailureMessage before returning false.
     */
    private boolean waitForTreeDocsIndexing(long treeDocsCount)
    {
        try
        {
            //wait for one minute
            long startTime = System.currentTimeMillis();
            while(true)
            {
                if(System.currentTimeMillis() - startTime >= 60000)
                    break;

                if(treeDocsCount == getTreeIndexedCountAfterRefresh())
                    return true;

                Thread.sleep(10000);
            }
        }
        catch(Exception e)
        {
            LogWriter.office365.severe("Exception in waitForTreeDocsIndexing: "+LogWriter.getStackTrace(e));
        }
        setFailureMessage("ES Failure: Failed to dump data");
        LogWriter.office365.severe("Failed to dump tree data: " + getTreeIndexedCountAfterRefresh() + "/" + treeDocsCount);
        return false;
    }

    /**
     * Counts the tree documents of this mailbox and run across every tree index of this backup;
     * size 0 returns only the total hit count.
     */
    private long getTreeIndexedCountAfterRefresh()
    {
        ESRetriever retriever = new ESRetriever("o365mailboxtree_" + this.backupId + "_*");
        BoolQueryBuilder query= new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailbox.getMailboxId()));
        query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
        retriever.setQuery(query);
        retriever.setSize(0);
        retriever.executeWithRetry();
        return retriever.getTotalHits();
    }

    /**
     * Same polling as the tree wait but for one folder's item documents, with no failure message
     * set here; the caller decides what to do with false.
     */
    private boolean waitForItemDocsIndexing(long indexedDocsCount, String folderUniqueId)
    {
        try
        {
            //wait for one minute
            long startTime = System.currentTimeMillis();
            while(true)
            {
                if(System.currentTimeMillis() - startTime >= 60000)
                    break;

                if(indexedDocsCount == getItemsIndexedCountAfterRefresh(folderUniqueId))
                    return true;

                Thread.sleep(10000);
            }
        }
        catch(Exception e)
        {
            LogWriter.office365.severe("Exception in waitForTreeDocsIndexing: "+LogWriter.getStackTrace(e));
            return false;
        }
        return false;
    }

    /**
     * Counts the item documents in the content indices of this backup that carry the folder's
     * FOLDER_UNIQUE_ID and this run's BACKUP_IDENTIFIER.
     */
    private long getItemsIndexedCountAfterRefresh(String folderUniqueId)
    {
        ESRetriever retriever = new ESRetriever("o365mailboxcontent_" + this.backupId + "_*");
        BoolQueryBuilder query= new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("FOLDER_UNIQUE_ID", folderUniqueId));
        query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
        retriever.setQuery(query);
        retriever.setSize(0);
        retriever.executeWithRetry();
        return retriever.getTotalHits();
    }

    /**
     * Pending sync states, held until the folder's item documents can be counted in the index.
     */
    private ArrayList<HashMap<String, Object>> folderSyncStates = new ArrayList<>();
    /**
     * Records the next sync state of a folder together with how many item documents were indexed
     * for it; nothing is written to the database here.
     */
    void addFolderSyncState(String folderId, String folderUniqueId, String nextSyncState, Long indexedDocsCount)
    {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("FOLDER_ID", folderId);
        hashMap.put("FOLDER_UNIQUE_ID", folderUniqueId);
        hashMap.put("SYNC_STATE", nextSyncState);
        hashMap.put("INDEXED_DOCS_COUNT", indexedDocsCount);
        folderSyncStates.add(hashMap);
    }

    /**
     * Runs after all folder tasks have ended. It saves each folder's new state only if its items
     * can be counted in the index, so the stored state is never ahead of the indexed data.
     */
    void updateFolderSyncStates()
    {
        for(HashMap<String, Object> syncStateInfo : folderSyncStates)
        {
            String folderId = (String) syncStateInfo.get("FOLDER_ID");
            String syncState = (String)syncStateInfo.get("SYNC_STATE");
            String folderUniqueId = (String)syncStateInfo.get("FOLDER_UNIQUE_ID");
            Long indexedDocsCount = (Long) syncStateInfo.get("INDEXED_DOCS_COUNT");

            // A folder with indexed documents is saved only after the index count matches, for
            // example 250 documents must count as 250 within the minute.
            if(indexedDocsCount > 0 && waitForItemDocsIndexing(indexedDocsCount, folderUniqueId))
            {
                updateSyncState(folderId, syncState);
            }
            else if(indexedDocsCount == 0)
            {
                updateSyncState(folderId, syncState);
            }
            else
            {
                // On a mismatch the stored SYNC_STATE keeps its previous value, which the next run
                // reads back for that folder, and a failure message is recorded.
                setFailureMessage("ES Failure: Failed to dump data");
                LogWriter.office365.severe("Failed to dump: " + folderUniqueId + " " + getItemsIndexedCountAfterRefresh(folderUniqueId)+"/"+indexedDocsCount);
            }
        }
    }

    /**
     * Updates the folder row matched by FOLDER_ID, MAILBOX_ID and BACKUP_ID; when no row matches,
     * nothing is written, and errors are only logged.
     */
    private void updateSyncState(String folderId, String nextSyncState)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365MailboxFolders", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "FOLDER_ID"), folderId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"),
                    (Long) accountDetails.get("MAILBOX_ID"), QueryConstants.EQUAL));
            criteria = criteria
                    .and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
            query.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow("RMPO365MailboxFolders");
                row.set("SYNC_STATE", nextSyncState);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception ex)
        {
            LogWriter.office365.info("Exception in updating syncState for folder - "+" Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Called with running true from setFailureMessage for an interim update and with false at the
     * end of performBackup. It is synchronized so the two calls cannot overlap.
     */
    private synchronized void finalUpdation(boolean running)
    {
        // An interrupted thread posts nothing here, and finalUpdateDone stays false.
        if( finalUpdateDone || Thread.currentThread().isInterrupted())
            return;

        JSONArray backupDataText = new JSONArray().put("rmp.exchange.common.no_changes_found");
        // An interim call keeps the processing step name, while the closing call switches it to
        // the success step name.
        JSONArray stepName = running ? new JSONArray().put("rmp.exchange.common.processing_step").put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP")):
                new JSONArray().put("rmp.exchange.backup.step_success").put(accountDetails.getProperty("BACKUP_MAILBOX_SMTP"));

        // Every closing call adds one item to the collector's success or failed count: failed if a
        // failure message is set, otherwise success.
        if(itemsCount.get() > 0)
        {
            backupDataText = new JSONArray().put("rmp.exchange.backup_transferred_items_size")
                    .put(itemsCount.get())
                    .put(GeneralUtil.formatSize(batchSize.get()));
            if (failureMessage != null) {
                backupDataText = new JSONArray().put("rmp.exchange.backup_transferred_items_size_with_failure_message").put(itemsCount.get())
                        .put(GeneralUtil.formatSize(batchSize.get()))
                        .put(new JSONArray().put(failureMessage));
                if (!running) backupCollector.incrementFailedItems();
            }
            else
            {
                backupCollector.incrementSuccessItems();
            }
        }
        else if(failureMessage != null)
        {
            if (!running) backupCollector.incrementFailedItems();
            backupDataText = new JSONArray().put(failureMessage);
        }
        else{
            backupCollector.incrementSuccessItems();
        }

        // The status is 1 without a failure message, -1 for an interim update with one, and 0 for
        // a closing update with one. For example 120 items and no failure after 30 seconds posts
        // status 1 with the item count and the formatted size.
        O365BackupUtil
                .updateSteps(backupIdentifier, stepName, backupStartTime == null? 0 : (new Date().getTime() - backupStartTime.getTime()) / 1000,
                        (failureMessage == null) ? 1 : (running ? -1 : 0), backupDataText, mailbox.getMailboxId(), stepId==null?0l:stepId, null);
        // Only the closing call marks the update as done, so after an interim update the closing
        // call still posts the final step.
        finalUpdateDone = !running;
    }

    /**
     * Returns the matching rows of the folder for this backup and mailbox; an empty result marks a
     * new folder, and null means the query threw.
     */
    private DataObject getFolderDO(String folderId, Long backupId, Long mailboxId)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365MailboxFolders", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "FOLDER_ID"), folderId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            query.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            return dObj;
        }
        catch (Exception ex)
        {
            LogWriter.office365.info("Exception in getting folderDO for folder id - "+folderId+" Stack Trace : "+LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Adds to, rather than replaces, the mailbox's item count, and forwards the same amount to the
     * collector.
     */
    public void setItemsCount(int count)
    {
        this.itemsCount.addAndGet(count);
        this.backupCollector.setItemsCount(count);
    }

    public Long getItemsCount()
    {
        return this.itemsCount.get();
    }

    /**
     * Adds the size to this mailbox's total and to the collector's backup size.
     */
    public void setBatchSize(Long size)
    {
        this.batchSize.addAndGet(size);
        this.backupCollector.setBackupSize(size);
    }

    public Long getBatchSize()
    {
        return this.batchSize.get();
    }

    /**
     * Synchronized so that only one failure message is kept and only one interim update and
     * termination follows, even when several threads fail together.
     */
    public synchronized void setFailureMessage(String failureMessage)
    {
        if(this.failureMessage != null)
            return;

        // The raw message is stored first so a concurrent call returns early, and is then replaced
        // by the message ExceptionHandler produces.
        this.failureMessage = failureMessage;

        ExceptionHandler exHandler = new ExceptionHandler(failureMessage,itemsCount.get());
        int exceptionType = exHandler.getException();
        this.failureMessage = exHandler.getErrorMessage();
        // Types 0, 1 and 3 stop this mailbox, post an interim update and stop the whole collector;
        // other types only record the message.
        if(exceptionType == 0
                || exceptionType == 1
                || exceptionType == 3
        )
        {
            terminate();
            finalUpdation(true);
            // The collector is stopped on a new thread, so this synchronized call does not wait
            // for it.
            new Thread(() -> backupCollector.terminate()).start();
        }
        else if(exceptionType == -1)
        {
            terminate();
            finalUpdation(true);
        }
    }

    /**
     * Does nothing before the folder pool exists or once it has terminated. Otherwise it stops the
     * pool, asks each running folder thread to terminate, then waits for the executor.
     */
    public void terminate()
    {
        LogWriter.office365.info("MailboxBackupThread : terminate() called..");
        if(folderThreadPool != null && !folderThreadPool.isTerminated())
        {
            ExecutorService executorService = folderThreadPool.terminate();
            for(FolderBackupThread folderBackupThread : runningFolderBackupThreads)
            {
                try
                {
                    folderBackupThread.terminate();
                }
                catch (Exception ex)
                {
                    LogWriter.office365.info("Exception in MailboxBackupThread : terminate(), StackTrace = " + LogWriter.getStackTrace(ex));
                }
            }
            try {
                LogWriter.office365.info("Awaiting FolderThreadpool Termination..");
                // Long.MAX_VALUE seconds makes this wait effectively unbounded, so it returns only
                // when the folder tasks end or the wait is interrupted.
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                LogWriter.office365.info("FolderThreadpool Termination completed..");
            }catch (Exception ex)
            {
                LogWriter.office365.info("Exception in MailboxBackupThread : terminate(), StackTrace = " + LogWriter.getStackTrace(ex));
            }
        }
        LogWriter.office365.info("MailboxBackupThread : terminate()  returning..");
    }

    /**
     * The message is set first, so the interim update goes out before the flag stops run and skips
     * deleteOperation.
     */
    @Override
    public void terminateDueToUnlicensing()
    {
        this.setFailureMessage("Mailbox has been unlicensed");
        terminatedDueToUnlicensing = true;
    }
    @Override
    public void terminateDueToBackupScheduleDeletion()
    {
    }

    /**
     * Adds to the running total rather than replacing it.
     */
    public synchronized void setIndexedDocsCount(int count)
    {
        this.indexedDocsCount.addAndGet(count);
    }

    private long getIndexedDocsCount()
    {
        return this.indexedDocsCount.get();
    }

    /**
     * Writes the item count and size to the backup object row of the collector's backupId and this
     * mailbox; when no row matches, nothing is written, and errors are logged.
     */
    private void updateMailboxStats(Long count, Long size)
    {
        Long mailboxId = mailbox.getMailboxId();
        Long backupId = backupCollector.backupId;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));

            DataObject dObj = CommonUtil.getPersistence().get("RMPO365BackupObjects", criteria);
            if (!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow("RMPO365BackupObjects");
                row.set("ITEMS_COUNT", count);
                row.set("BACKUP_SIZE", size);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in MailboxBackupThread.updateMailboxStats" + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Folder id and tree document id pairs grouped by backup identifier.
     */
    private HashMap<Long, ArrayList<HashMap<String, String>>> foldersToBeUpdated = new HashMap<>();
    /**
     * Synchronized because the map and its lists are plain collections.
     */
    public synchronized void setFoldersToBeUpdated(String folderId, String docId, long backupIdentifier)
    {
        HashMap<String, String> folder = new HashMap<>();
        folder.put("folderId", folderId);
        folder.put("docId", docId);

        if(!foldersToBeUpdated.containsKey(backupIdentifier))
        {
            foldersToBeUpdated.put(backupIdentifier, new ArrayList<>());
        }
        foldersToBeUpdated.get(backupIdentifier).add(folder);
    }

    /**
     * Creates one CountUpdateObject per recorded backup identifier with the collector's shared
     * indexer, then waits for that indexer to complete.
     */
    private void updateFolderDetails()
    {
        try
        {
            for (long backupIdentifier : foldersToBeUpdated.keySet())
            {
                new CountUpdateObject(mailbox.getMailboxId(), backupId, backupIdentifier, backupCollector.countUpdateIndexer);
            }
            backupCollector.countUpdateIndexer.waitForCompletion();
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception in BackupCollector.updateFolderDetails" + LogWriter.getStackTrace(e));
        }
        finally
        {
            LogWriter.office365.info("updateFolderDetails["+backupIdentifier+"] ["+mailbox.getMailboxId()+"] done");
        }
    }

    /**
     * The mailbox address is masked before it reaches the log lines that use this text, for
     * example "MBT[5][7] of <masked>(42)", and any exception falls back to "MBT".
     */
    @Override
    public String toString()
    {
        try {
            return "MBT["+backupId+"]["+backupIdentifier+"] of " + DataMaskUtil.maskData(accountDetails.getProperty("BACKUP_MAILBOX_SMTP"), DataMaskUtil.MaskObjectTypes.MAIL.ordinal())
                    + "(" + accountDetails.get("MAILBOX_ID") + ")";
        }catch(Exception e)
        {
            return  "MBT";
        }
    }
}
