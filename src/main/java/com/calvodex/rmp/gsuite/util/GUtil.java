/*
 * Holds the G Suite module's shared worker pools and concurrency queues, sized from system
 * parameters with built-in defaults. It also has helpers for search index names, startup recovery
 * of interrupted operations, audit records and per-account usage statistics. The static
 * initializer builds every pool and queue once. addCustomization, resetDefaultValue and
 * resetDefaults write or delete a system parameter and then call applyCustomizations, which
 * rebuilds only the objects whose size changed. Every read and write of these references goes
 * through customizationsLock, and updateInterruptedOperations sets a completion flag that
 * waitForInterruptedUpdatesCompletion polls and hasInterruptedUpdatesCompleted reads.
 */
package com.calvodex.rmp.gsuite.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.accountconfiguration.GAccountConfigurationServer;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.licensemanager.GLicenseManagerServer;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Logger;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.workerthreadutil.GWorkerThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the class keeps no per-instance state.
 */
public class GUtil {

    /**
     * Pools and queues here are replaced, not resized, when their configured size changes, so a
     * caller that kept an earlier reference keeps using the old object.
     */
    private static GWorkerThreadPool commonThreadPool;
    /**
     * Capacity comes from GSUITE_MAX_CONCURRENT_USERS; this class only creates the queue and hands
     * it out, and never adds to it.
     */
    private static ArrayBlockingQueue<Boolean> runningUsersQueue;
    private static GWorkerThreadPool fileDownloadUploadThreadPool;
    /**
     * Capacity comes from GSUITE_MAX_CONCURRENT_BATCH_REQUESTS and, like the users queue, is fixed
     * until applyCustomizations builds a new one.
     */
    private static ArrayBlockingQueue<Boolean> runningBatchRequestsQueue;
    private static GWorkerThreadPool uiCountUpdateThreadPool;

    /**
     * Guards the five pool and queue fields and the system-parameter reads and writes made here.
     * Java monitors are reentrant, so addCustomization can call resetDefaultValue, which calls
     * applyCustomizations, while already holding it.
     */
    private static final Object customizationsLock = new Object();

    private static final Logger logger = Logger.GSUITE_LOGGER;
    /**
     * Starts false and is set true once, in the finally block of updateInterruptedOperations;
     * nothing here sets it back to false.
     */
    private static final AtomicBoolean interruptedUpdatesCompleted = new AtomicBoolean(false);

    static {
        // Runs once at class load with firstCall true, so every pool and queue is built even when
        // the stored sizes already equal the values cached in GConstants.
        synchronized (customizationsLock) {
            applyCustomizations(true);
        }
    }

    public static void applyCustomizations(boolean firstCall) {
        int value;

        getLogger().logAPICall(String.valueOf(firstCall));

        synchronized (customizationsLock) {
            try {
                // Each block reads the effective size, which is the stored parameter or the
                // default, and builds a new object on the first call or when that size differs
                // from the cached GConstants field. For example, a stored users value of 8 against
                // a cached 5 sets the field to 8 and swaps in a new, empty queue of capacity 8.
                value = (Integer) getCurrentValue("GSUITE_COMMON_THREAD_POOL_SIZE");
                if (firstCall || value != GConstants.commonThreadPoolSize) {
                    GConstants.commonThreadPoolSize = value;
                    commonThreadPool = new GWorkerThreadPool(GConstants.commonThreadPoolSize);
                }

                value = (Integer) getCurrentValue("GSUITE_MAX_CONCURRENT_USERS");
                if (firstCall || value != GConstants.maxConcurrentUsers) {
                    GConstants.maxConcurrentUsers = value;
                    runningUsersQueue = new ArrayBlockingQueue<>(GConstants.maxConcurrentUsers);
                }

                value = (Integer) getCurrentValue("GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD");
                if (firstCall || value != GConstants.maxConcurrentDriveFilesDownloadUpload) {
                    GConstants.maxConcurrentDriveFilesDownloadUpload = value;
                    fileDownloadUploadThreadPool = new GWorkerThreadPool(GConstants.maxConcurrentDriveFilesDownloadUpload);
                }

                value = (Integer) getCurrentValue("GSUITE_MAX_CONCURRENT_BATCH_REQUESTS");
                if (firstCall || value != GConstants.maxConcurrentBatchRequests) {
                    GConstants.maxConcurrentBatchRequests = value;
                    runningBatchRequestsQueue = new ArrayBlockingQueue<>(GConstants.maxConcurrentBatchRequests);
                }

                value = (Integer) getCurrentValue("GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES");
                if (firstCall || value != GConstants.maxConcurrentUICountUpdates) {
                    GConstants.maxConcurrentUICountUpdates = value;
                    uiCountUpdateThreadPool = new GWorkerThreadPool(GConstants.maxConcurrentUICountUpdates);
                }

            }
            catch (Exception e) {
                getLogger().logExceptionStackTrace(e);
            }
            finally {
                getLogger().logAPICompletion();
            }
        }
    }

    /**
     * Built-in sizes used when no parameter is stored; an unknown key yields null.
     * addCustomization compares against these to drop overrides that equal the default.
     */
    public static Object getDefaultValue(String customKey) {

        synchronized (customizationsLock) {

            switch (customKey) {
                case "GSUITE_COMMON_THREAD_POOL_SIZE":
                    return 5;

                case "GSUITE_MAX_CONCURRENT_USERS":
                    return 5;

                case "GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD":
                    return 3;

                case "GSUITE_MAX_CONCURRENT_BATCH_REQUESTS":
                    return 3;

                case "GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES":
                    return 3;
            }

            return null;
        }
    }

    /**
     * Returns the stored parameter parsed as an Integer, or the default when none is stored. Keys
     * outside the five known ones return null, and a stored value that is not a valid integer
     * makes parseInt throw NumberFormatException to the caller.
     */
    public static Object getCurrentValue(String customKey) {

        synchronized (customizationsLock) {

            Object value;

            switch (customKey) {
                case "GSUITE_COMMON_THREAD_POOL_SIZE":
                case "GSUITE_MAX_CONCURRENT_USERS":
                case "GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD":
                case "GSUITE_MAX_CONCURRENT_BATCH_REQUESTS":
                case "GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES":
                    String val = GeneralUtil.getSystemParamsValue(customKey);
                    if (val != null) {

                        value = Integer.parseInt(val);
                        return value;
                    }

                    return getDefaultValue(customKey);
            }

            return null;
        }
    }

    /**
     * Deletes all five overrides and then applies once, so every size falls back to its default
     * and only the objects whose size actually changes are rebuilt.
     */
    public static void resetDefaults() {

        getLogger().logAPICall();
        synchronized (customizationsLock) {

            GeneralUtil.deleteSystemParamsValue("GSUITE_COMMON_THREAD_POOL_SIZE");
            GeneralUtil.deleteSystemParamsValue("GSUITE_MAX_CONCURRENT_USERS");
            GeneralUtil.deleteSystemParamsValue("GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD");
            GeneralUtil.deleteSystemParamsValue("GSUITE_MAX_CONCURRENT_BATCH_REQUESTS");
            GeneralUtil.deleteSystemParamsValue("GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES");

            applyCustomizations(false);

            getLogger().logAPICompletion();
        }
    }

    /**
     * Unknown keys are ignored without touching storage or rebuilding anything.
     */
    public static void resetDefaultValue(String customKey) {

        synchronized (customizationsLock) {

            switch (customKey) {
                case "GSUITE_COMMON_THREAD_POOL_SIZE":
                case "GSUITE_MAX_CONCURRENT_USERS":
                case "GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD":
                case "GSUITE_MAX_CONCURRENT_BATCH_REQUESTS":
                case "GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES":
                    GeneralUtil.deleteSystemParamsValue(customKey);
                    applyCustomizations(false);
                    break;
            }
        }
    }

    /**
     * For the five known keys, value must be an Integer or the cast throws ClassCastException; any
     * other key is ignored.
     */
    public static void addCustomization(String customKey, Object value) {

        synchronized (customizationsLock) {

            switch (customKey) {
                case "GSUITE_COMMON_THREAD_POOL_SIZE":
                case "GSUITE_MAX_CONCURRENT_USERS":
                case "GSUITE_MAX_CONCURRENT_DRIVE_FILES_DOWNlOAD_UPLOAD":
                case "GSUITE_MAX_CONCURRENT_BATCH_REQUESTS":
                case "GSUITE_MAX_CONCURRENT_UI_COUNT_UPDATES":
                    GeneralUtil.setSystemParamsValue(customKey, ((Integer) value).intValue());
                    // a stored value equal to the default is removed again
                    if (String.valueOf(getDefaultValue(customKey)).equals(GeneralUtil.getSystemParamsValue(customKey))) {
                        // Example: storing 3 for GSUITE_MAX_CONCURRENT_BATCH_REQUESTS gives stored
                        // text "3", which equals the default 3 as a string, so the parameter is
                        // deleted and the rebuild runs through resetDefaultValue instead of the
                        // call below.
                        resetDefaultValue(customKey);
                        break;
                    }
                    applyCustomizations(false);
                    break;
            }
        }
    }

    /**
     * The reference is read under the lock, as in the four getters below, so it is the one most
     * recently built by applyCustomizations; it may be replaced as soon as the lock is released.
     */
    public static GWorkerThreadPool getCommonThreadPool() {

        GWorkerThreadPool value;

        synchronized (customizationsLock) {
            value = commonThreadPool;
        }

        return value;
    }

    public static ArrayBlockingQueue<Boolean> getRunningUsersQueue() {

        ArrayBlockingQueue<Boolean> value;

        synchronized (customizationsLock) {
            value = runningUsersQueue;
        }

        return value;
    }

    public static GWorkerThreadPool getFileDownloadUploadThreadPool() {

        GWorkerThreadPool value;

        synchronized (customizationsLock) {
            value = fileDownloadUploadThreadPool;
        }

        return value;
    }

    public static ArrayBlockingQueue<Boolean> getRunningBatchRequestsQueue() {

        ArrayBlockingQueue<Boolean> value;

        synchronized (customizationsLock) {
            value = runningBatchRequestsQueue;
        }

        return value;
    }

    public static GWorkerThreadPool getUiCountUpdateThreadPool() {

        GWorkerThreadPool value;

        synchronized (customizationsLock) {
            value = uiCountUpdateThreadPool;
        }

        return value;
    }

    public static Logger getLogger() {
        return logger;
    }


    public static String getCurrentIndexName(int indexType, long operationId) {

        // Names take the form prefix, operation id, underscore, version. For example, type 5,
        // operation 12 and a version lookup returning 3 give gsuitemailboxcontent_12_3.
        try {
            String indexPrefix = null;
            if (indexType == 5) {
                indexPrefix = "gsuitemailboxcontent_";
            } else if (indexType == 4) {
                indexPrefix = "gsuitetreecontent_";
            }

            return indexPrefix + operationId + "_" + ESIndexUtil.getVersionId(operationId, indexType);
        } catch (Exception e) {
            getLogger().logExceptionStackTrace(e);
        }

        return null;
    }

    /**
     * Builds the same name as getCurrentIndexName but may advance the version first. Only the
     * first shard data path of the current index is compared with the repository's inactive data
     * paths.
     */
    public static String checkAndGetIndexName(RepositoryManager repoObj, int indexType, long operationId) {
        try{
            String indexPrefix = null;
            if (indexType == 5) {
                indexPrefix = "gsuitemailboxcontent_";
            } else if (indexType == 4) {
                indexPrefix = "gsuitetreecontent_";
            }

            String indexName = indexPrefix + operationId +"_"+ ESIndexUtil.getVersionId(operationId, indexType);

            ArrayList<String> inactiveDataPaths = repoObj.getInactiveDataPaths();
            ArrayList<String> indexDataPath = ESIndexer.getShardsDataPaths(indexName);

            // a new index version is started when the current one is full or lies on an inactive data path
            if ((ESIndexer.indexExitsWithRetry(indexName) && ESIndexer.getIndexedDocsCountWithRetry(indexName) > 5000000L) || (indexDataPath.size() > 0 && inactiveDataPaths.contains(indexDataPath.get(0)))){
                // Example: if gsuitetreecontent_12_3 exists and holds more than 5,000,000
                // documents, the name is rebuilt from the value updateIndexVersionId returns, such
                // as gsuitetreecontent_12_4 for 4. Because of the short-circuit, the document
                // count is not fetched when the index does not exist.
                return indexPrefix + operationId +"_"+ ESIndexUtil.updateIndexVersionId(operationId, indexType);
            }

            return indexName;

        } catch (Exception e) {
            // On any exception the caller gets null rather than a name.
            getLogger().logExceptionStackTrace(e);
        }

        return null;
    }

    /**
     * Replaces the version with a trailing * so the pattern matches every version for that id,
     * such as gsuitetreecontent_12_3 and gsuitetreecontent_12_4. Types other than 5 and 4 give
     * null.
     */
    public static String getBackupIndexNamePattern(long backupId, int indexType) {

        if (indexType == 5) {
            return "gsuitemailboxcontent_" + backupId + "_" + "*";
        }
        else if (indexType == 4){
            return "gsuitetreecontent_" + backupId + "_" + "*";

        }

        return null;


    }

    /**
     * Restore index names carry the restore identifier where backup indexes carry a version; the
     * two pattern methods below put * there to match every restore of the backup.
     */
    public static String getRestoreTreeIndexName(long backupId, long restoreIdentifier) {

        return "gsuiterestoretreecontent_" + backupId + "_" + restoreIdentifier;
    }

    public static String getRestoreMailboxContentIndexName(long backupId, long restoreIdentifier) {

        return "gsuiterestoremailboxcontent_" + backupId + "_" + restoreIdentifier;
    }

    public static String getRestoreTreeIndexNamePattern(long backupId){

        return "gsuiterestoretreecontent_" + backupId + "_" + "*";
    }

    public static String getRestoreMailboxContentIndexNamePattern(long backupId) {

        return "gsuiterestoremailboxcontent_" + backupId + "_" + "*";
    }

    /**
     * Runs the three update steps in a fixed order, enumerations, backups, then restores, and only
     * when a particular jar file is present under the product's lib directory; otherwise nothing
     * is updated.
     */
    public static void updateInterruptedOperations() {

        File asposeEmail;

        getLogger().logAPICall();

        try {
            asposeEmail = new File(Starter.getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar");

            if (Starter.isFileExists(asposeEmail)) {

                GAccountUtil.updateInterruptedEnumerations();
                GBackupUtil.updateInterruptedBackups();
                GRestoreUtil.updateInterruptedRestores();
            }
        } catch (Exception e) {
            // A failure in one step skips the steps after it, and the error is only logged.
            getLogger().logExceptionStackTrace(e);
        } finally {
            getLogger().logAPICompletion();
            // Set in finally, so the flag turns true whether the updates ran, were skipped or
            // failed, and waiters in waitForInterruptedUpdatesCompletion are released in every
            // case.
            GUtil.interruptedUpdatesCompleted.set(true);
        }

    }

    /**
     * Returns true if any backup or restore is in a running status. The IN comparator matches
     * the status against the GConstants.RUNNING_OPERATION_STATUSES list. A failed query is
     * swallowed and reported as nothing running.
     */
    public static boolean isAnyOperationRunnning(){

        // Both queries always run, even after the first finds rows; the result only records
        // whether either one returned anything.
        boolean isAnyOperationRunnning = false;

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isAnyOperationRunnning = true;
            }
            // Only the identifier column is selected for restores, since only whether rows exist
            // matters.
            selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteRestoreOperation", "STATUS"), GConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isAnyOperationRunnning = true;
            }
        }
        catch (Exception e){

        }

        return isAnyOperationRunnning;
    }

    /**
     * Blocks the caller and checks the flag every five seconds, so it can return up to five
     * seconds after the flag is set. An interrupt during the sleep ends the wait early and the
     * method returns normally.
     */
    public static void waitForInterruptedUpdatesCompletion(){

        try {

            while (!GUtil.interruptedUpdatesCompleted.get()) {

                Thread.sleep(5000);
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Non-blocking counterpart of waitForInterruptedUpdatesCompletion.
     */
    public static boolean hasInterruptedUpdatesCompleted(){

        return GUtil.interruptedUpdatesCompleted.get();
    }

    /**
     * Groups activity types into audit categories: 86 to 94 as backup, 95 as license, 96 to 98 as
     * recovery. Every other value, including unknown ones, falls back to settings.
     */
    public static long getAuditCategory(int activityType) {

        switch (activityType) {

            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                return RMPAuditHandler.RMP_BACKUP;
            case 95:
                return RMPAuditHandler.RMP_LICENSE;
            case 96:
            case 97:
            case 98:
                return RMPAuditHandler.RMP_RECOVERY;

        }

        return RMPAuditHandler.RMP_SETTINGS;
    }

    public static Long fillAuditDetails(String activityObject, int activityType, int status){

        return fillAuditDetails(activityObject, activityType, status, null);
    }

    /**
     * Maps a successful response to status 1 and any other response to 0 before calling the shared
     * overload.
     */
    public static Long fillAuditDetails(String activityObject, int activityType, GResponse status){

        return fillAuditDetails(activityObject, activityType, status.isSuccessful() ? 1 : 0, null);
    }

    /**
     * Builds the audit record from the current user's login id, the G Suite module, the category
     * from getAuditCategory and the status text, then hands it to RMPAuditHandler. Any exception
     * is logged and null is returned, which turns a later updateAuditDetails call with that key
     * into a no-op.
     */
    public static Long fillAuditDetails(String activityObject, int activityType, int status, JSONObject parameters) {

        try {

            JSONObject auditObject = new JSONObject();

            auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
            auditObject.put("MODULE_ID", RMPAuditHandler.GSUITE);
            auditObject.put("CATEGORY_ID", GUtil.getAuditCategory(activityType));
            auditObject.put("ACTIVITY_OBJECT", activityObject);
            auditObject.put("ACTIVITY_TYPE_ID", activityType);
            auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));

            if (parameters != null){

                // Parameters are nested under a NORMAL key inside AUDIT_PARAMS rather than placed
                // on the record directly.
                auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", parameters));
            }

            return RMPAuditHandler.fillAuditDetails(auditObject, false);

        } catch (Exception e) {
            getLogger().logExceptionStackTrace(e);
        }

        return null;
    }

    public static void updateAuditDetails(Long auditPK, int status){

        updateAuditDetails(auditPK, status, null);
    }

    /**
     * A null key, as returned by a failed fillAuditDetails, makes this return without doing
     * anything.
     */
    public static void updateAuditDetails(Long auditPK, int status, JSONObject parameters) {

        try {

            if (auditPK == null) {

                return;
            }

            RMPAuditHandler.updateAuditDetails(auditPK, GConstants.OperationStatus.getStatusString(status), parameters);
        } catch (Exception e) {
            getLogger().logExceptionStackTrace(e);
        }

    }

    /**
     * Builds one Properties entry per configured account with user, backup and restore totals. An
     * exception anywhere stops the loop, and the list is returned holding only the accounts
     * finished before it.
     */
    public static List<Properties> getMETrackData(){

        List<Properties> meTrackData = new ArrayList<>();

        try {

            JSONObject param = new JSONObject();
            param.put("ACCOUNT_TYPE", -1);
            param.put("FROM", Integer.MIN_VALUE);
            param.put("SIZE", Integer.MAX_VALUE);
            param.put("NEED_TOTAL", false);

            GResponse response = GAccountConfigurationServer.getConfiguredAccounts(param);

            // Only the ACCOUNTS array of the response is read; each element supplies ACCOUNT_ID,
            // TYPE and, for TYPE 1, USERS_COUNT.
            JSONArray accounts = response.getJSONArray("ACCOUNTS");

            for (int index = 0; index < accounts.length(); index++) {

                JSONObject tenantObj = accounts.getJSONObject(index);

                Properties tenantData = new Properties();

                long account_id = tenantObj.getInt("ACCOUNT_ID");

                Integer licensedUsersCount = 0;

                tenantData.put("ACCOUNT_TYPE", tenantObj.getInt("TYPE"));
                tenantData.put("ACCOUNT_NAME" , "");

                // Accounts of TYPE 1 report their USERS_COUNT; every other type counts as a single
                // user.
                if(tenantObj.getInt("TYPE")==1) {
                    tenantData.put("TOTAL_USERS_COUNT", tenantObj.getLong("USERS_COUNT"));
                }
                else {
                    tenantData.put("TOTAL_USERS_COUNT", 1L);
                }

                JSONObject params = new JSONObject();

                params.put("ACCOUNT_ID", account_id);
                params.put("FROM", Integer.MIN_VALUE);
                params.put("SIZE", Integer.MIN_VALUE);
                params.put("NEED_TOTAL", true);

                GResponse licensedUsersCountResponse = GLicenseManagerServer.getLicensedUsers(params);
                // The licensed-user total is parsed from the string form of the response's TOTAL
                // field. It decides whether any backup or restore queries run for this account.
                licensedUsersCount = Integer.parseInt(licensedUsersCountResponse.get("TOTAL").toString());

                tenantData.put("BACKUP_CONFIGURED_USERS_COUNT", licensedUsersCount);
                if (licensedUsersCount > 0) {
                    // The first query joins schedules to operations for this account, and its
                    // operation row count becomes the total backup count.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));

                    Criteria cri = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"), Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), QueryConstants.EQUAL);
                    // An inner join is used; the sums below assume
                    // each joined operation row is a backup operation of this account.
                    Join join = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteBackupOperation", cri, Join.INNER_JOIN);
                    query.addJoin(join);

                    Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), account_id, QueryConstants.EQUAL);
                    query.setCriteria(criteria);

                    DataObject backupOperationsDobj = DataAccess.get(query);

                    Integer totalBackupOperationsCount = backupOperationsDobj.size("RMPGSuiteBackupOperation");
                    // A size of -1 is treated as zero so the count stored is never negative.
                    totalBackupOperationsCount = totalBackupOperationsCount == -1 ? 0 : totalBackupOperationsCount;

                    // The same query is narrowed to BACKUP_STATUS equal to 1 and fetched again for
                    // the successful count; setCriteria replaces the earlier condition with the
                    // combined one.
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), 1, QueryConstants.EQUAL));
                    query.setCriteria(criteria);

                    Integer totalSuccessfulBackupOperationsCount = DataAccess.get(query).size("RMPGSuiteBackupOperation");
                    totalSuccessfulBackupOperationsCount = totalSuccessfulBackupOperationsCount == -1 ? 0 : totalSuccessfulBackupOperationsCount;

                    tenantData.put("BACKUP_OPERATIONS_COUNT", totalBackupOperationsCount);
                    tenantData.put("SUCCESSFUL_BACKUP_OPERATIONS_COUNT", totalSuccessfulBackupOperationsCount);

                    Long totalBackupsSize = 0L;
                    Long totalMailBackupsSize = 0L;
                    Long totalContactBackupsSize = 0L;
                    Long totalCalenderBackupsSize = 0L;
                    Long totalDriveBackupsSize = 0L;
                    Long totalBackupsDuration = 0L;
                    Long totalRestoreOperationsCount = 0L;


                    // The sums come from the first, unfiltered fetch, so they include operations
                    // of every status.
                    if (!backupOperationsDobj.isEmpty()){
                        Iterator operationsitr = backupOperationsDobj.getRows("RMPGSuiteBackupOperation");
                        while (operationsitr.hasNext()) {
                            Row operationRow = (Row) operationsitr.next();

                            totalMailBackupsSize = totalMailBackupsSize + (Long) operationRow.get("MAIL_ITEMS_SIZE");
                            totalContactBackupsSize = totalContactBackupsSize + (Long) operationRow.get("CONTACT_ITEMS_SIZE");
                            totalCalenderBackupsSize = totalCalenderBackupsSize + (Long) operationRow.get("CALENDAR_ITEMS_SIZE");
                            totalDriveBackupsSize = totalDriveBackupsSize + (Long) operationRow.get("DRIVE_ITEMS_SIZE");
                            totalBackupsDuration = totalBackupsDuration + (Long) operationRow.get("BACKUP_DURATION");

                        }
                    }

                    // Example: mail 100, contact 20, calendar 5 and drive 875 add up to 1000
                    // before formatSize turns each value into text.
                    totalBackupsSize = totalMailBackupsSize+totalContactBackupsSize+totalCalenderBackupsSize+totalDriveBackupsSize;

                    tenantData.put("TOTAL_MAIL_BACKUP_SIZE", GeneralUtil.formatSize(totalMailBackupsSize));
                    tenantData.put("TOTAL_CONTACT_BACKUP_SIZE", GeneralUtil.formatSize(totalContactBackupsSize));
                    tenantData.put("TOTAL_CALENDER_BACKUP_SIZE", GeneralUtil.formatSize(totalCalenderBackupsSize));
                    tenantData.put("TOTAL_DRIVE_BACKUP_SIZE", GeneralUtil.formatSize(totalDriveBackupsSize));
                    tenantData.put("TOTAL_BACKUP_SIZE", GeneralUtil.formatSize(totalBackupsSize));
                    // Durations are summed, divided by 1000 with integer division and then
                    // formatted, so 90500 becomes 90 before formatTimeUnit; a sum of zero is
                    // stored as the text 0 without formatting.
                    tenantData.put("TOTAL_BACKUP_DURATION", totalBackupsDuration == 0 ? "0" : GeneralUtil.formatTimeUnit(totalBackupsDuration / 1000));

                    // The third query adds the steps table, joined on BACKUP_IDENTIFIER, and
                    // counts step rows for this account whose status is 1 and whose type is 6.
                    query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteBackupSteps", "*"));

                    cri = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_ID"), Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), QueryConstants.EQUAL);
                    join = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteBackupOperation", cri, Join.INNER_JOIN);
                    Criteria backupIdentifierCrit = new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER"), QueryConstants.EQUAL);
                    Join backupIdentifierJoin = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSteps", backupIdentifierCrit, Join.INNER_JOIN);
                    query.addJoin(join);
                    query.addJoin(backupIdentifierJoin);

                    criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), account_id, QueryConstants.EQUAL);

                    criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_STATUS"), 1, QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteBackupSteps", "BACKUP_STEP_TYPE"), 6, QueryConstants.EQUAL));

                    query.setCriteria(criteria);

                    Integer totalSuccessfullyBackedupMailboxes = DataAccess.get(query).size("RMPGSuiteBackupSteps");
                    totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes == -1 ? 0 : totalSuccessfullyBackedupMailboxes;

                    tenantData.put("SUCCESSFULLY_BACKEDUP_ACCOUNTS_COUNT", totalSuccessfullyBackedupMailboxes);

                    Long totalRestoredItemsCount = 0L;
                    Long totalSuccessfullyRestoredItemsCount = 0L;
                    Long totalRestoreDuration = 0L;


                    // Restore operations are read directly by ACCOUNT_ID with no join, reusing the
                    // backupOperationsDobj variable for the result.
                    query = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
                    query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "*"));


                    criteria = new Criteria(Column.getColumn("RMPGSuiteRestoreOperation", "ACCOUNT_ID"), account_id, QueryConstants.EQUAL);

                    query.setCriteria(criteria);
                    backupOperationsDobj = DataAccess.get(query);

                    if (!backupOperationsDobj.isEmpty()){
                        Iterator operationsitr = backupOperationsDobj.getRows("RMPGSuiteRestoreOperation");
                        while (operationsitr.hasNext()) {
                            Row operationRow = (Row) operationsitr.next();

                            totalRestoredItemsCount = totalRestoredItemsCount + (Long) operationRow.get("RESTORE_ITEMS_COUNT");
                            // Skipped items are added to successes, so both count as successfully
                            // restored.
                            totalSuccessfullyRestoredItemsCount = totalSuccessfullyRestoredItemsCount + ((Long) operationRow.get("SUCCESS_COUNT") + (Long) operationRow.get("SKIPPED_COUNT"));
                            totalRestoreDuration = totalRestoreDuration + (Long) operationRow.get("RESTORE_DURATION");
                            // The restore count is tallied per row here, unlike the backup count,
                            // which comes from DataObject.size.
                            totalRestoreOperationsCount++;
                        }

                    }

                    tenantData.put("TOTAL_RESTORED_ITEMS_COUNT", totalRestoredItemsCount);
                    tenantData.put("TOTAL_SUCCESSFULLY_RESTORED_ITEMS_COUNT", totalSuccessfullyRestoredItemsCount);
                    tenantData.put("TOTAL_RESTORE_DURATION", totalRestoreDuration == 0 ? "0" : GeneralUtil.formatTimeUnit(totalRestoreDuration / 1000));
                    tenantData.put("RESTORE_OPERATIONS_COUNT", totalRestoreOperationsCount);
                } else {
                    tenantData.put("BACKUP_OPERATIONS_COUNT", 0);
                    tenantData.put("SUCCESSFUL_BACKUP_OPERATIONS_COUNT", 0);
                    tenantData.put("TOTAL_MAIL_BACKUP_SIZE",  GeneralUtil.formatSize(0L));
                    tenantData.put("TOTAL_CONTACT_BACKUP_SIZE", GeneralUtil.formatSize(0L));
                    tenantData.put("TOTAL_CALENDER_BACKUP_SIZE", GeneralUtil.formatSize(0L));
                    tenantData.put("TOTAL_DRIVE_BACKUP_SIZE", GeneralUtil.formatSize(0L));
                    tenantData.put("TOTAL_BACKUP_SIZE", GeneralUtil.formatSize(0L));
                    tenantData.put("TOTAL_BACKUP_DURATION", "0" );
                    tenantData.put("SUCCESSFULLY_BACKEDUP_ACCOUNTS_COUNT", 0);
                    tenantData.put("TOTAL_RESTORED_ITEMS_COUNT", 0L);
                    tenantData.put("TOTAL_SUCCESSFULLY_RESTORED_ITEMS_COUNT", 0L);
                    tenantData.put("TOTAL_RESTORE_DURATION", "0");
                    tenantData.put("RESTORE_OPERATIONS_COUNT", 0L);
                }
                // The entry is added only after all of its fields are filled, so a failure partway
                // through an account leaves that account out of the list.
                meTrackData.add(tenantData);

            }

        }
        catch(Exception ex){
            getLogger().logExceptionStackTrace(ex);
        }

        return meTrackData;
    }

}
