/*
 * Shared static helpers for the WorkDrive module. A static initializer builds two worker pools and
 * a bounded queue under one lock, and the three getters take the same lock. A flag records when
 * the startup pass over interrupted enumerations, backups and restores has ended, and
 * waitForInterruptedUpdatesCompletion polls it. Index names for search indexes are built from a
 * fixed prefix, an id and a version id fetched from ESIndexUtil. Audit entries get a category
 * derived from the activity type id, and the returned audit id is later passed to
 * updateAuditDetails.
 */
package com.calvodex.rmp.workdrive.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.util.Logger;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.workerthreadutil.WDWorkerThreadPool;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class WDUtil {

    /**
     * Guards the pool and queue fields below; applyCustomizations and the three getters all
     * synchronize on it, so a getter waits while the fields are being reassigned.
     */
    private static final Object CUSTOMIZATIONSLOCK = new Object();
    /** Log instance for the WorkDrive module. */
    private static final Logger LOGGER = Logger.WORKDRIVE_LOGGER;

    /**
     * Set in a finally block, so it becomes true even when the interrupted-operation updates
     * throw; nothing in this class sets it back to false.
     */
    private static final AtomicBoolean INTERRUPTEDUPDATESCOMPLETED = new AtomicBoolean(false);
    private static WDWorkerThreadPool commonThreadPool;
    /**
     * Fixed capacity of 10 elements, set in applyCustomizations.
     */
    private static ArrayBlockingQueue<Boolean> runningFoldersQueue;
    private static WDWorkerThreadPool fileDownloadThreadPool;

    static {
        // The lock is reentrant, so applyCustomizations can take it again inside this block
        // without blocking.
        synchronized (CUSTOMIZATIONSLOCK) {
            applyCustomizations();
        }
    }

    /**
     * Get the {@link Logger} for this module
     *
     * @return Logger instance for this module
     */
    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Creates the thread pools and the running folders queue used by this module.
     */
    public static void applyCustomizations() {
        // Each call assigns new pools and a new queue; callers that fetched the earlier objects
        // still hold those references.
        synchronized (CUSTOMIZATIONSLOCK) {
            try {
                commonThreadPool = new WDWorkerThreadPool(5);
                runningFoldersQueue = new ArrayBlockingQueue<Boolean>(10);
                fileDownloadThreadPool = new WDWorkerThreadPool(20);
            } catch (Exception e) {
                getLogger().logExceptionStackTrace(e);
            } finally {
                // Logged in finally, so completion is recorded whether or not construction threw.
                getLogger().logAPICompletion();
            }
        }
    }

    /**
     * Returns the common {@link WDWorkerThreadPool} with a predefined number of threads.
     */
    public static WDWorkerThreadPool getCommonThreadPool() {
        synchronized (CUSTOMIZATIONSLOCK) {
            return commonThreadPool;
        }
    }

    public static ArrayBlockingQueue<Boolean> getRunningFoldersQueue() {
        synchronized (CUSTOMIZATIONSLOCK) {
            return runningFoldersQueue;
        }
    }

    public static WDWorkerThreadPool getFileDownloadThreadPool() {
        synchronized (CUSTOMIZATIONSLOCK) {
            return fileDownloadThreadPool;
        }
    }

    /**
     * Runs enumerations, then backups, then restores; an exception in one skips the later ones,
     * yet the completion flag is still set so waiting threads are released.
     */
    public static void updateInterruptedOperations() {
        getLogger().logAPICall();
        try {
            WDAccountUtil.updateInterruptedEnumerations();
            WDBackupUtil.updateInterruptedBackups();
            WDRestoreUtil.updateInterruptedRestores();
        } catch (Exception ex) {
            getLogger().logExceptionStackTrace(ex);
        } finally {
            getLogger().logAPICompletion();
            INTERRUPTEDUPDATESCOMPLETED.set(true);
        }
    }

    /**
     * Checks the flag every 5 seconds and returns once it is true; an interrupt or other exception
     * ends the wait silently without the flag being set.
     */
    public static void waitForInterruptedUpdatesCompletion() {
        try {
            while ( !INTERRUPTEDUPDATESCOMPLETED.get() ) {
                Thread.sleep(5 * 1000);
            }
        } catch ( Exception e ) { }
    }

    public static boolean hasInterruptedUpdatesCompleted() {
        return INTERRUPTEDUPDATESCOMPLETED.get();
    }

    /**
     * Only USERS_ENUMERATION has a prefix here. For type 6, resourceID 42 and a stored version id
     * of 3 the result is "wdresourcecontent_42_3"; null is returned if the version lookup throws.
     */
    public static String getCurrentIndexName(int type, long resourceID) {
        try {
            String indexName = null;
            if ( type == WDStep.USERS_ENUMERATION ) {
                indexName = "wdresourcecontent_";
            }
            return indexName + resourceID + "_" + ESIndexUtil.getVersionId(resourceID,type);
        } catch ( Exception e ) {
            getLogger().logExceptionStackTrace(e);
        }
        return null;
    }

    /**
     *
     * Checks whether the current index for the given id holds more than 5000000 documents or lies in an inactive data path of the repository.
     * And if so, <b>updates the index version id and returns the new index name</b>
     * To get the current index name, call the function <b>getCurrentIndexName</b>
     *
     * @param repoObj The repository in which the operation executes to which we are copying the data
     * @param indexType The type of the index to be checked
     * @param propertyID The id used in the index name
    **/
    public static String checkAndGetIndexName(RepositoryManager repoObj, int indexType, long propertyID) {
        // Unlike getCurrentIndexName, this may move to a new version, so callers writing data
        // should use it while readers use the plain lookup.
        try {
            String indexPrefix = null;
            if ( indexType == WDStep.USERS_ENUMERATION ) {
                indexPrefix = "wdresourcecontent_";
            }
            String indexName = indexPrefix + propertyID + "_" + ESIndexUtil.getVersionId(propertyID,indexType);
            ArrayList<String> inactiveShards = repoObj.getInactiveDataPaths();
            ArrayList<String> shardsDataPaths = ESIndexer.getShardsDataPaths(indexName);
            // Rolls over when the index exists and holds more than 5,000,000 documents, or when
            // its first shard data path is one of the repository's inactive paths; an empty shard
            // list skips the second test.
            if (( ESIndexer.indexExitsWithRetry(indexName) && (ESIndexer.getIndexedDocsCountWithRetry(indexName) > 5000000L)) ||
                    ((shardsDataPaths.size()>0) && inactiveShards.contains(shardsDataPaths.get(0))) ) {
                // The new name is built from the version id that updateIndexVersionId returns.
                indexName = indexPrefix + propertyID + "_" + ESIndexUtil.updateIndexVersionId(propertyID, indexType);
            }
            return indexName;
        } catch ( Exception e ) {
            getLogger().logExceptionStackTrace(e);
        }
        return null;
    }

    /**
     * The trailing wildcard matches every version suffix of the backup's index, e.g. backupID 42
     * gives "wdresourcecontent_42_*".
     */
    public static String getBackupIndexNamePattern(long backupID, int indexType) {
        if ( indexType == WDStep.USERS_ENUMERATION ) {
            return "wdresourcecontent_" + backupID + "_*";
        }
        return null;
    }

    /**
     * Restore indexes use a separate prefix, so this pattern never matches a backup index.
     */
    public static String getRestoreIndexNamePattern(long restoreID, int indexType) {
        if ( indexType == WDStep.USERS_ENUMERATION ) {
            return "wdrestoreresourcecontent_" + restoreID + "_*";
        }
        return null;
    }

    /**
     * Here the suffix is the restore selection id, not a version id.
     */
    public static String getRestoreContentIndexName(long restoreID, int indexType, long restoreSelectionID) {
        if(indexType ==  WDStep.USERS_ENUMERATION) {
            return "wdrestoreresourcecontent_" + restoreID + "_" + restoreSelectionID;
        }
        return null;
    }

    /**
     * Same name as getRestoreContentIndexName for USERS_ENUMERATION, but built without checking
     * the index type.
     */
    public static String getRestoreResourceContentIndexName(long restoreID, long restoreSelectionID) {
        return "wdrestoreresourcecontent_" + restoreID + "_" + restoreSelectionID;
    }

    /**
     * Ids 114 to 120 map to backup, 121 and 122 to recovery, 125 and 126 to license; every other
     * id, including 123 and 124, falls to settings.
     */
    public static long getAuditCategory(int activityTypeId){
        switch(activityTypeId){
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
                return RMPAuditHandler.RMP_BACKUP;
            case 121:
            case 122:
                return RMPAuditHandler.RMP_RECOVERY;
            case 125:
            case 126:
                return RMPAuditHandler.RMP_LICENSE;
            default:
                return RMPAuditHandler.RMP_SETTINGS;

        }
    }

    public static Long fillAuditDetails(String activityObject, int activityTypeId, int op_status){
        return fillAuditDetails(activityObject, activityTypeId, op_status, null);
    }

    public static Long fillAuditDetails(String activityObject, int activityTypeId, WDResponse res){
        // A successful response is recorded as status 1 and any other as 0, before conversion by
        // getStatusString.
        return fillAuditDetails(activityObject, activityTypeId, res.isSuccessful() ? 1 : 0, null);
    }

    /**
     * Extra params are nested under AUDIT_PARAMS as the value of a NORMAL key; the audit id from
     * RMPAuditHandler is returned, or null if any step throws, such as reading the user
     * credential.
     */
    public static Long fillAuditDetails(String activityObject, int activityTypeId, int op_status, JSONObject params){
        try {
            JSONObject auditDetails = new JSONObject();
            auditDetails.put("LOGIN_ID" , AuthUtil.getUserCredential().getLoginId());
            auditDetails.put("MODULE_ID" , RMPAuditHandler.WORKDRIVE);
            auditDetails.put("CATEGORY_ID" , getAuditCategory(activityTypeId));
            auditDetails.put("ACTIVITY_OBJECT" , activityObject);
            auditDetails.put("ACTIVITY_TYPE_ID",activityTypeId);
            auditDetails.put("STATUS", WDConstants.OperationStatus.getStatusString(op_status));
            if(params != null){
                auditDetails.put("AUDIT_PARAMS" , new JSONObject().put("NORMAL", params));
            }
            return RMPAuditHandler.fillAuditDetails(auditDetails,false);
        } catch (Exception ex) {
            getLogger().logExceptionStackTrace(ex);
        }
        return null;
    }

    public static void updateAuditDetails(Long auditID, int op_status){
        updateAuditDetails(auditID, op_status, null);
    }

    public static void updateAuditDetails(Long auditID, int op_status, JSONObject params){
        try {
            // A null id comes from a failed fillAuditDetails call, so the update is skipped
            // instead of failing.
            if(auditID == null){
                return;
            }
            RMPAuditHandler.updateAuditDetails(auditID, WDConstants.OperationStatus.getStatusString(op_status), params);
        } catch (Exception e) {
            getLogger().logExceptionStackTrace(e);
        }
    }

    public static boolean isAnyOperationRunning() {
        try {
            // 8 is the IN comparator of the criteria
            Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
            // Any backup row whose status is in RUNNING_OPERATION_STATUSES makes the method return
            // true without querying restores.
            DataObject dataObject = CommonUtil.getPersistence().get("RMPWDBackupOperations", criteria);
            if ( !dataObject.isEmpty() ) {
                return true;
            }
            criteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
            dataObject = CommonUtil.getPersistence().get("RMPWDRestoreOperations", criteria);
            if ( !dataObject.isEmpty() ) {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup is treated as no running operation
        }
        // Reached when neither table has a running row, or when either query throws.
        return false;
    }
}
