/*
 * Backs up one SharePoint site collection's properties as a Runnable driven by a BackupWorker,
 * recording progress as steps. run waits for the collection's operations lock. doBackup then
 * checks admin permissions, loads stored change tokens and passes this object to
 * SPManagedNative.syncSiteProperties. The public helpers compare a property hash with the stored
 * token, index data into the worker's data1 index, advance the token and keep a transferred-size
 * total that is also forwarded to the worker. Failures in doBackup become a failed step and a
 * worker event rather than an exception.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.StepUtil;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteBackupThread extends StepUtil implements Runnable {
    public BackupWorker worker;

    public JSONObject accountCredentials;
    public String siteUrl;
    public String siteTitle;
    public long siteId;
    public String siteGuid;
    private boolean isSiteDeleted;
    private String counterPath;
    /**
     * Holds the stored change tokens that doBackup loads, keyed by SPFileType ordinal; only the
     * SITE_PROPERTIES entry is read here.
     */
    private Map<Integer, Object> objectTypeVsChangeToken;
    /**
     * Counts the bytes transferred for this site; doBackup reads it after the sync to choose the
     * step message.
     */
    private AtomicLong transferredSize;

    private SiteCollection siteCollection;

    /**
     * SITE_URL, SITE_COLLECTION_ID, GUID, TITLE and IS_DELETED must all be present in siteDetails,
     * or a JSONException aborts construction.
     */
    SiteBackupThread(BackupWorker worker, JSONObject siteDetails) throws JSONException {
        this.worker = worker;
        this.accountCredentials = worker.accountCredentials;
        this.siteUrl = siteDetails.getString("SITE_URL");
        this.siteId = siteDetails.getLong("SITE_COLLECTION_ID");
        this.siteGuid = siteDetails.getString("GUID");
        this.siteTitle = siteDetails.getString("TITLE");
        this.isSiteDeleted = siteDetails.getBoolean("IS_DELETED");

        this.siteCollection = SiteManager.getSiteManager().getSiteCollection(siteId);

        objectTypeVsChangeToken = new HashMap<>();
        counterPath = SPBackupUtil.buildSPDataPath(worker.backupJobId, siteId);
        transferredSize = new AtomicLong(0);

        super.initialize(SPConstants.SPOperationType.BACKUP, worker.backupOperationId);

        LogWriter.sharepoint.info("SiteBackupThread::SiteBackupThread() - Url=" + siteUrl + ", Backup Job Id=" + worker.backupJobId);
    }

    @Override
    public void run() {
        LogWriter.sharepoint.info("SiteBackupThread::run() - Url=" + siteUrl + ", Backup Job Id=" + worker.backupJobId);
        boolean lockAcquired = false;
        try {
            boolean wasLocked = false;
            // A queued step is added only when another operation is already running on the
            // collection. That step is marked successful once the lock is obtained, before the
            // backup step starts.
            if (this.siteCollection.isAnyOperationRunning()) {
                wasLocked = true;
                LogWriter.sharepoint.info("Backup of Site Collection: " + siteTitle + " has been queued...");
                addRunningStepWithoutSiteId(StepTitle.BACKUP_SITE_COLLECTION_QUEUED, this.siteTitle, this.siteUrl);
            }

            LogWriter.sharepoint.info("Waiting for lock of Site Collection: " + siteTitle);
            lockAcquired = this.siteCollection.acquireOperationsLock();
            // When the lock is not acquired, no backup runs, yet the completion message is still
            // logged.
            if (lockAcquired) {
                if (wasLocked) {
                    updateStepToSuccess();
                }

                LogWriter.sharepoint.info("Acquired lock of Site Collection: " + siteTitle);
                doBackup();
            }
            LogWriter.sharepoint.info("Backup of Site Collection: " + siteTitle + " has got completed...");
        } finally {
            // The lock is released in finally only when it was acquired.
            if (lockAcquired) {
                siteCollection.releaseOperationsLock();
            }
        }
    }

    public void doBackup() {
        try {
            if (!isSiteDeleted) {
                addRunningStep(StepTitle.BACKING_UP_SITE_COLLECTION, this.siteTitle, this.siteUrl);

                // Admin permission is checked through the admin center URL. When it is granted,
                // the permission state is recorded on the parent of the site resolved from the
                // collection id and account.
                Long siteIdReal = SPBackupUtil.getSiteIdBySiteCollectionId(siteId, accountCredentials.getLong("SP_ACCOUNT_ID"));
                boolean isPermissionApplied = SPManagedNative.checkSiteCollectionAdminPermissions(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), siteUrl);
                if (isPermissionApplied) {
                    Long parentSiteId = SPBackupUtil.getParentSiteIdBySiteId(siteIdReal);
                    SPBackupUtil.updateSiteAdminPermissionState(parentSiteId, isPermissionApplied);
                }

                // Fills objectTypeVsChangeToken before the sync so that isHashDifferent and
                // updateChangeToken compare against the stored tokens.
                SPBackupUtil.getChangeTokens(worker.backupJobId, siteId, siteGuid, objectTypeVsChangeToken, -1L);
                SPManagedNative.syncSiteProperties(accountCredentials, this, siteUrl);
                // transferredSize grows only through updateTransferredSize, so zero here means
                // nothing was reported during the sync, and the step is closed as no changes
                // found.
                if (transferredSize.get() != 0) {
                    updateStepToSuccess();
                } else {
                    updateStepToSuccess(StepMessage.NO_CHANGES_FOUND.getJSONArray());
                }
            } else {
                addWarningStep(StepTitle.BACKING_UP_SITE_COLLECTION, StepMessage.SITE_COLLECTION_NOT_PRESENT.getJSONArray(), this.siteTitle, this.siteUrl);
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SiteBackupThread::doBackup() - " + LogWriter.getStackTrace(ex));
            updateStepToFailed(ex.getMessage());
            worker.addFailedEvent(this);
        }
    }

    public boolean isHashDifferent(String hash) {
        int fileType = SPConstants.SPFileType.SITE_PROPERTIES.ordinal();
        // Returns true when no token is stored for site properties or when the stored token
        // differs; a stored "abc" and a hash of "abc" give false.
        return !objectTypeVsChangeToken.containsKey(fileType) ||
                (objectTypeVsChangeToken.containsKey(fileType) && !objectTypeVsChangeToken.get(fileType).toString().equals(hash));
    }

    public void saveSiteData(HashMap data, String updatedHash) throws Exception {
        // Adds the operation id, start time and site id into the caller's map. The synchronous
        // index call throws on failure, so the token advances only after the data is stored.
        data.put("BACKUP_OPERATION_ID", worker.backupOperationId);
        data.put("BACKUP_OPERATION_TIME", worker.startTime);
        data.put("SITE_ID", siteId);

        worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(worker.data1IndexName, "_doc").setSource(data));
        updateChangeToken(updatedHash);
    }

    public void updateChangeToken(String updatedHash) throws Exception {
        // Updates the existing token row when one was loaded by doBackup; otherwise adds a new
        // one.
        if (objectTypeVsChangeToken.containsKey(SPConstants.SPFileType.SITE_PROPERTIES.ordinal())) {
            SPBackupUtil.updateChangeToken(SPConstants.SPFileType.SITE_PROPERTIES.ordinal(), siteId, worker.backupJobId, siteGuid, updatedHash, -1L);
        } else {
            SPBackupUtil.addChangeToken(worker.backupJobId, siteId, siteGuid, updatedHash, SPConstants.SPFileType.SITE_PROPERTIES.ordinal(), -1L);
        }
    }

    public String generateNewFilePath() {
        // Every call returns the same path, built once from the job id and site id.
        return counterPath;
    }

    public void updateTransferredSize(long size) throws DataAccessException {
        // The step shows the new running total, while the worker receives only this increment.
        updateRunningStep(StepMessage.TRANSFERRED_ITEMS_SIZE.getJSONArray(GeneralUtil.formatSize(Long.valueOf(transferredSize.addAndGet(size)))));
        this.worker.updateTransferredSize(size);
    }

    public Long getRepositoryId() {
        return this.worker.getRepositoryId();
    }

    public String getSecretKey() {
        return this.worker.getSecretKey();
    }
}
