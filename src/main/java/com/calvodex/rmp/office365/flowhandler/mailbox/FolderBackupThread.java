/*
 * Backs up one mailbox folder. run lists this instance with its parent MailboxBackupThread, asks
 * the native Exchange layer to sync the folder's items into a per-folder directory, and passes
 * itself in so results come back through the IFolderBackup methods. Each non-final batch is queued
 * to a DataDumperThread on its own pool, and counts are added both here and on the parent. After
 * the pool drains, a sync state is chosen and saved through the parent, and any failure message is
 * passed on.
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
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.util.DataMaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

public class FolderBackupThread implements Runnable, IFolderBackup {

    Properties accountDetails = null;
    MailboxBackupThread mbxObject = null;
    DataDumperThreadPool dataDumperThreadPool = null;
    HashMap folderInfo = null;
    Long backupId = null, backupIdentifier = null, stepId = null;
    String folderId = null;
    Date startTime = null;
    boolean isCompleted;
    /**
     * lastSyncState is set only when the sync reports no more changes; lastSuccessfulSyncState
     * follows each batch confirmed through updateSuccessState, and run promotes the first into the
     * second unless terminated.
     */
    String lastSuccessfulSyncState = null, lastSyncState = null;
    /**
     * Set by terminate and never cleared here; together with the calling thread's interrupt flag
     * it blocks new batches and stops states from being accepted.
     */
    boolean forceTerminate = false;
    String failureMessage = null;
    AtomicLong itemsCount = null, indexedDocsCount = null, batchSize = null;
    public List<DataDumperThread> runningDataDumperThreads = new ArrayList<DataDumperThread>();
    String backupDataPath = null;

    /**
     * folderInfo must hold FOLDER_ID and FOLDER_UNIQUE_ID, or the constructor throws; all three
     * counters start at zero and startTime records creation.
     */
    public FolderBackupThread(Properties accountDetails, Long backupId, Long backupIdentifier, HashMap folderInfo, Long stepId, MailboxBackupThread mbxObject) {
        this.mbxObject = mbxObject;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.accountDetails = accountDetails;
        this.stepId = stepId;
        this.folderInfo = folderInfo;
        folderId = folderInfo.get("FOLDER_ID").toString();
        // Each folder gets its own FOLDER_UNIQUE_ID subdirectory under the mailbox backup path,
        // ending with a separator.
        this.backupDataPath = mbxObject.getBackupDataPath() + File.separator + folderInfo.get("FOLDER_UNIQUE_ID") + File.separator;
        this.startTime = new Date();
        this.dataDumperThreadPool = new DataDumperThreadPool(1);
        this.isCompleted = false;
        this.itemsCount = new AtomicLong(0l);
        this.indexedDocsCount = new AtomicLong(0l);
        this.batchSize = new AtomicLong(0l);
        LogWriter.office365.info(toString() + " created");
    }

    /**
     * Despite the name, this adds to the running total rather than replacing it: calls with 10 and
     * then 5 leave getBatchSize at 15. The same delta is forwarded to the parent.
     */
    public void setBatchSize(Long size) {
        batchSize.addAndGet(size);
        mbxObject.setBatchSize(size);
    }

    public Long getBatchSize() {
        return batchSize.get();
    }

    /**
     * Adds the delta here and forwards the same delta to the parent, as setIndexedDocsCount does.
     */
    public void setItemsCount(int count) {
        itemsCount.addAndGet(count);
        mbxObject.setItemsCount(count);
    }

    public Long getItemsCount() {
        return itemsCount.get();
    }

    public void setIndexedDocsCount(int count) {
        indexedDocsCount.addAndGet(count);
        mbxObject.setIndexedDocsCount(count);
    }

    public Long getIndexedDocsCount() {
        return indexedDocsCount.get();
    }

    /**
     * The finally block runs even when the sync throws. It shuts the dumper pool down and polls
     * every two seconds until queued dumps finish, so states confirmed by those dumps are in place
     * before one is chosen and saved.
     */
    public void run() {
        try {
            // The running set is shared through the parent, so it is locked while this instance is
            // added and removed.
            synchronized (mbxObject.runningFolderBackupThreads) {
                mbxObject.runningFolderBackupThreads.add(this);
            }
            performFolderSync();
            synchronized (mbxObject.runningFolderBackupThreads) {
                mbxObject.runningFolderBackupThreads.remove(this);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("FolderBackupThread.run(): Exception Stack Trace: " + LogWriter.getStackTrace(e));
        } finally {
            if (!dataDumperThreadPool.isTerminated()) {
                dataDumperThreadPool.shutDown();
                while (!dataDumperThreadPool.isTerminated()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        LogWriter.office365.severe("FolderBackupThread.run(): Exception Stack Trace 1: " + LogWriter.getStackTrace(e));
                    }
                }
            }
            // A final state from the sync replaces the last batch-confirmed state only when the
            // folder was not terminated. A run that ended with no more changes stores that final
            // state, while a terminated run keeps the last confirmed batch state.
            if(!isForceTerminated() && lastSyncState != null) {
                lastSuccessfulSyncState = lastSyncState;
            }
            // If no batch was confirmed and no final state arrived, nothing is passed to the
            // parent.
            if(lastSuccessfulSyncState != null) {
                updateSyncState(lastSuccessfulSyncState);
            }
            // The parent is told of the failure on a separate thread, so this run finishes without
            // waiting on that call.
            if (forceTerminate){
                new Thread(() -> {
                    mbxObject.setFailureMessage(failureMessage);
                }).start();
            }
            // Set only after the pool has drained and any state has been saved.
            isCompleted = true;
            LogWriter.office365.info(toString() + " (" + getItemsCount() + " items) " + "(" + getIndexedDocsCount() + " total indexed documents) " + "has finished running");
        }
    }

    /**
     * Does nothing if the thread was already interrupted. The stored FILE_COUNTER goes into the
     * native sync, and the counter it returns is written back to the database before any ERROR_MSG
     * in the result terminates the folder with that message.
     */
    private void performFolderSync() {
        if (Thread.currentThread().isInterrupted()) {
            LogWriter.office365.info(toString() + " performFolderSync() interrupted. Returning..");
            return;
        }
        LogWriter.office365.info(toString() + " performFolderSync() started");
        // FILE_COUNTER must be held as an Integer for this cast to unbox it.
        int fileCounter = (int) folderInfo.get("FILE_COUNTER");
        HashMap syncItemsInfo = ExchangeManagedNative.syncItems(accountDetails,
                mbxObject.backupCollector.ewsUrl,
                mbxObject.backupCollector.accountID,
                mbxObject.backupCollector.exchangeType,
                folderInfo,
                mbxObject.retentionDateToCheck,
                "", backupDataPath, fileCounter, this);
        fileCounter = Integer.parseInt(syncItemsInfo.get("FILE_COUNTER").toString());
        updateFileCounter(fileCounter);
        if (syncItemsInfo.containsKey("ERROR_MSG")) {
            terminate(syncItemsInfo.get("ERROR_MSG").toString());
        }
    }
    /**
     * Ignored once terminated. A map flagged NO_MORE_CHANGES_AVAILABLE carries only the final
     * state, which is kept for run to save. Any other map's BATCH_INFO and state are queued to a
     * DataDumperThread that is given this instance.
     */
    public void updateSyncItems(HashMap syncInfo) throws JSONException {
        if (isForceTerminated()) {
            return;
        }
        String syncState = syncInfo.get("SYNC_STATE").toString();
        if (syncInfo.containsKey("NO_MORE_CHANGES_AVAILABLE") && (Boolean.parseBoolean(syncInfo.get("NO_MORE_CHANGES_AVAILABLE").toString()))) {
            lastSyncState = syncState;
        } else {
            DataDumperThread esDumpThread = new DataDumperThread((HashMap) syncInfo.get("BATCH_INFO"), this, syncState);
            dataDumperThreadPool.runTask(esDumpThread);
        }
    }
    public void updateBatchSyncState(String syncState) {
    }
    /**
     * Advances lastSuccessfulSyncState only for a batch that succeeded while not terminated.
     * Otherwise a non-null message terminates the folder with it, and a null message changes
     * nothing.
     */
    public void updateSuccessState(String syncState, boolean isFailed, String failureMessage) {
        if (!isFailed && !isForceTerminated()) {
            lastSuccessfulSyncState = syncState;
        }else if(failureMessage != null){
            terminate(failureMessage);
        }
    }
    /**
     * Saves the state through the parent together with the folder's indexed-document total at that
     * moment.
     */
    private void updateSyncState(String nextSyncState) {
        mbxObject.addFolderSyncState(folderId, folderInfo.get("FOLDER_UNIQUE_ID").toString(), nextSyncState, getIndexedDocsCount());
    }

    /**
     * Finds the RMPO365MailboxFolders row by folder, mailbox and backup id and stores the new
     * FILE_COUNTER. Nothing is written when no row matches. Exceptions are logged rather than
     * thrown, so the sync result is still examined afterwards.
     */
    private void updateFileCounter(int fileCounter){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxFolders"));
            query.addSelectColumn(Column.getColumn("RMPO365MailboxFolders", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxFolders", "FOLDER_ID"), this.folderId, QueryConstants.EQUAL);
            // MAILBOX_ID must be stored in accountDetails as a Long object for this cast.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "MAILBOX_ID"), (Long)accountDetails.get("MAILBOX_ID"), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365MailboxFolders", "BACKUP_ID"), this.backupId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365MailboxFolders");
                row.set("FILE_COUNTER", fileCounter);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        }catch(Exception ex){
            LogWriter.office365.info("Exception in updating syncState for folder - "+folderInfo.get("DISPLAY_NAME")+" Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }

    /**
     * The message is stored before terminate() runs, because terminate() reads it to decide about
     * the pool.
     */
    public void terminate(String failureMessage) {
        this.failureMessage = failureMessage;
        terminate();
    }

    /**
     * Raises the flag for later batches. Only a message that ExceptionHandler.isESFailure accepts
     * also terminates the dumper pool outright; otherwise queued dumps are left to finish.
     */
    public void terminate() {
        forceTerminate = true;
        if(failureMessage != null) {
            if (new ExceptionHandler(failureMessage).isESFailure()) {
                dataDumperThreadPool.terminate();
            }
        }
    }

    @Override
    public String getSecretKey() {
        return mbxObject.getSecretKey();
    }

    @Override
    public Long getRepositoryId() {
        return mbxObject.backupCollector.getRepositoryId();
    }

    /**
     * Checks the interrupt flag of whichever thread calls, including a dumper thread calling back.
     */
    public boolean isForceTerminated() {
        return (forceTerminate || Thread.currentThread().isInterrupted());
    }

    /**
     * The mailbox address is masked, and "FBT" is returned if any part throws, such as a missing
     * FOLDER_UNIQUE_ID, so the log call itself does not throw.
     */
    public String toString() {
        try {
            return "FBT[" + backupId + "][" + backupIdentifier + "] of " + DataMaskUtil.maskData(accountDetails.getProperty("BACKUP_MAILBOX_SMTP"), DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + " with folder: " + folderInfo.get("DISPLAY_NAME") + "(" + folderInfo.get("FOLDER_UNIQUE_ID").toString() + ")";
        }catch(Exception e){
            return "FBT";
        }
    }
}
