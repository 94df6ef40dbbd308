/*
 * Helpers for archiving full Active Directory and Azure AD backups. They register an Elasticsearch
 * filesystem snapshot repository, take and restore single-index snapshots with bounded retries,
 * zip snapshot folders, and keep archive bookkeeping in database tables. Per-module retention
 * lives in RMPBackupRetentionSettings, and a change to live retention is passed to
 * manageLiveBackups, which hands the work to ADBackupArchive or AzureBackupArchive depending on
 * whether the period grew or shrank. deleteLiveBackup drops a backup's indices, then calls
 * updateArchiveInfo, which updates the full backup status and records the operation through
 * MeTrackerUtil. The module id selects the tables: RMPOperationInfo and RMPFullBackupInfo for
 * Active Directory, AzureOperations and AzureFullbackupInfo otherwise. Most methods log and
 * swallow exceptions, then return false, 0, null or an empty JSON object.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.repositories.fs.FsRepository;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.snapshots.RestoreInfo;
import org.json.JSONObject;

/**
 * All state here is static constants plus the logger, so the static methods need no instance; only
 * saveArchiveRetention and manageLiveBackups are instance methods.
 */
public class BackupArchive {

    /**
     * Archive logger for bookkeeping messages; snapshot and index calls log to
     * LogWriter.elasticsearch instead, so check both logs when tracing a failure.
     */
    protected static Logger logger = LogWriter.esArchive;
    /**
     * Repository name under which registerSnapshotRepository stores the filesystem snapshot
     * location.
     */
    public static final String RMP_ES_ARCHIVE_REPOSITORY = "RMPArchiveRepository";
    protected static final String COMMON_ARCHIVE_FOLDER = "RMPArchiveFiles";
    protected static final String AD_ARCHIVE_FOLDER = "Active_Directory";
    protected static final String AZURE_ARCHIVE_FOLDER = "Azure_AD";
    public static final String AD_ARCHIVE_NAME = "ad_archive_";
    public static final String AZURE_ARCHIVE_NAME = "azure_archive_";
    public static final String ZIP = ".zip";

    public static final Object ARCHIVE_LOCK = new Object();

    /**
     * Snapshots exactly one index, whose name must equal snapshotName. It blocks until
     * Elasticsearch finishes, so the caller sees a final status rather than an accepted request.
     * Callers start with retriedCount 0, which allows up to three retries, or four attempts in
     * total.
     */
    public static boolean createSnapshot(RestHighLevelClient client, String snapshotName, String repoName, int retriedCount) {
        try {
            LogWriter.elasticsearch.info("Taking snapshot of index :" + snapshotName + " in " + repoName);
            CreateSnapshotRequest snapshotRequest = new CreateSnapshotRequest();
            snapshotRequest.snapshot(snapshotName);
            snapshotRequest.repository(repoName);
            // The index list is the snapshot name itself, so a snapshot named differently from its
            // index would capture nothing useful.
            snapshotRequest.indices(new String[]{snapshotName});
            // With partial false, any unavailable shard fails the whole snapshot instead of saving
            // an incomplete copy.
            snapshotRequest.partial(false);
            // Cluster-wide metadata is left out so that restoring the archive touches only this
            // index.
            snapshotRequest.includeGlobalState(false);
            snapshotRequest.waitForCompletion(true);
            CreateSnapshotResponse snapshotResponse = client.snapshot().create(snapshotRequest, RequestOptions.DEFAULT);
            RestStatus status = snapshotResponse.status();

            // Success is judged by the name of the RestStatus; any other status, such as ACCEPTED
            // or a failure code, returns false without retrying.
            if (status.toString().equals("OK")) {
                LogWriter.elasticsearch.info("snapshot taken successfully for index : " + snapshotName);
                return true;
            } else {
                LogWriter.elasticsearch.info("snapshotting failed for index : " + snapshotName + " , Reason : " + snapshotResponse);
                return false;
            }

        } catch (Exception e) {
            boolean isRetryableException = ESUtil.isRetryableException(e);
            // The health check can veto a retry even for a retryable exception, which stops
            // repeated attempts against an unhealthy cluster.
            boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(false, snapshotName);
            if (!stopRetrying && isRetryableException && retriedCount < 3) {
                LogWriter.elasticsearch.severe("Retryable Exception in BackupArchive.createSnapshot() while taking snapshot of index : " + snapshotName);
                LogWriter.elasticsearch.severe("Retried count : " + retriedCount + ", Exception : " + LogWriter.getStackTrace(e));
                retriedCount++;
                try {
                    Thread.sleep(10000);
                } catch (Exception ex) {
                    e.printStackTrace();
                }
                // Each retry gets a fresh client with a longer timeout of (5 + retriedCount * 2)
                // minutes in seconds. Because the count is incremented first, the first retry gets
                // (5 + 2) * 60 = 420 seconds, the second 540 and the third 660.
                RestHighLevelClient retryRestHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout((5 + retriedCount * 2) * 60, true);
                logger.info("Retrying createSnapshot(), Index : " + snapshotName);
                // The recursion carries the incremented count, so the retriedCount < 3 check
                // bounds the depth.
                return createSnapshot(retryRestHighLevelClient, snapshotName, repoName, retriedCount);
            }
            LogWriter.elasticsearch.severe("stopRetrying: " + stopRetrying + "\n Stacktrace : " + LogWriter.getStackTrace(e));
            return false;
        }

    }

    /**
     * Public entry point; it always begins the retry counter at 0.
     */
    public static boolean restoreEsSnapshot(RestHighLevelClient client, String repoName, String snapshot) {
        return restoreEsSnapshot(client, repoName, snapshot, 0);
    }

    /**
     * Restores the index named like the snapshot from the given repository, using the same retry
     * rule and timeout growth as createSnapshot.
     */
    private static boolean restoreEsSnapshot(RestHighLevelClient client, String repoName, String snapshot, int retriedCount) {

        try {
            RestoreSnapshotRequest request = new RestoreSnapshotRequest(repoName, snapshot);
            // Restores only the index whose name matches the snapshot, so other indices in the
            // same snapshot stay archived.
            request.indices(new String[]{snapshot});
            request.waitForCompletion(true);
            RestoreSnapshotResponse response = client.snapshot().restore(request, RequestOptions.DEFAULT);
            RestoreInfo restoreInfo = response.getRestoreInfo();
            // The restore counts as successful only when RestoreInfo reports the status OK.
            RestStatus restStatus = restoreInfo.status();

            if (restStatus.toString().equals("OK")) {

                LogWriter.elasticsearch.info("Snapshot : " + snapshot + " restored Successfully");
                return true;
            } else {
                LogWriter.elasticsearch.info("Snapshot : " + snapshot + " , Reason : " + response);
                return false;
            }
        } catch (Exception e) {
            // When the index is already open under that name, the data is already live, so this
            // case reports success instead of retrying.
            if (e.getMessage().contains("open index with same name already exists")) {
                LogWriter.elasticsearch.info("While indexing archive : open index with same name " + snapshot + " already exists");
                return true;
            }
            boolean isRetryableException = ESUtil.isRetryableException(e);
            boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(false, snapshot);
            if (!stopRetrying && isRetryableException && retriedCount < 3) {
                LogWriter.elasticsearch.severe("Retryable Exception in BackupArchive.restoreEsSnapshot() , while taking snapshot : " + snapshot);
                LogWriter.elasticsearch.severe("Retried count : " + retriedCount + ", Exception : " + LogWriter.getStackTrace(e));
                retriedCount++;
                try {
                    Thread.sleep(10000);
                } catch (Exception ex) {
                    e.printStackTrace();
                }
                // On the first retry the timeout grows to (5 + 1 * 2) * 60 = 420 seconds, then 540
                // and 660, as in createSnapshot.
                RestHighLevelClient retryRestHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout((5 + retriedCount * 2) * 60, true);
                LogWriter.elasticsearch.info("Retrying restoreEsSnapshot(), Es Snapshot name : " + snapshot);
                return restoreEsSnapshot(retryRestHighLevelClient, repoName, snapshot, retriedCount);
            }
            LogWriter.elasticsearch.severe("Exception in BackupArchive.restoreEsSnapshot() Not retrying , isRetryableException : " + isRetryableException + ", stopRetrying : " + stopRetrying + "  \n Stacktrace: " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Registers an Elasticsearch repository of type fs with compression. Failures are only logged,
     * so callers cannot tell whether registration worked.
     */
    public static void registerSnapshotRepository(String repositoryName, String repoPath) {
        try {
            logger.info("Creating snapshot repository for archive using path :  " + repoPath + ", For more info check rmp_general");
            File repoFolder = new File(repoPath);
            // The folder is created locally only in standalone mode. When integrated, the
            // repository location is a fixed relative path that this code does not create.
            if (!repoFolder.exists() && !GeneralUtil.isRMPIntegratedToADMP())
                repoFolder.mkdir();
            // When integrated, the caller's path is replaced by a fixed relative location, so the
            // folder check above and the settings below refer to different places.
            repoPath = GeneralUtil.isRMPIntegratedToADMP() ? "./../es_backup_archive" : repoPath;
            PutRepositoryRequest request = new PutRepositoryRequest();
            String locationKey = FsRepository.LOCATION_SETTING.getKey();
            String compressKey = FsRepository.COMPRESS_SETTING.getKey();
            // Backslashes are doubled before going into the settings, so a Windows path with one
            // separator between each folder is stored with two.
            Settings settings = Settings.builder()
                    .put(locationKey, repoPath.replace("\\", "\\\\"))
                    .put(compressKey, true)
                    .build();
            request.settings(settings);
            request.name(repositoryName);
            request.type("fs");
            ESBackupUtil.registerRepository(ESUtil.getRestHighLevelClient(), request, 0);
        } catch (Exception ex) {
            logger.severe("Exception in BackupArchive.registerSnapshotRepository(), Exception : " + LogWriter.getStackTrace(ex));
        }

    }

    /**
     * Saves the live and archive retention for one module, audits the change as activity 108, then
     * moves backups between live and archive for the new period. On failure it audits "Not
     * Configured" and returns an empty object; on success it echoes both values.
     */
    public JSONObject saveArchiveRetention(int liveRetention, int archiveRetention, int moduleId) {

        JSONObject jObj = new JSONObject();
        // Only the Azure AD module id counts as Azure here; every other id is audited as Active
        // Directory.
        boolean isAzure = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal() ? true : false;
        // The old live period must be read before the update, because manageLiveBackups compares
        // it with the new value to decide which way to move backups.
        int oldLiveRetention = getArchiveRetention(moduleId).getInt("liveRetention");

        try {

            UpdateQuery query = new UpdateQueryImpl("RMPBackupRetentionSettings");
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupRetentionSettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("ARCHIVE_RETENTION", archiveRetention);
            query.setUpdateColumn("LIVE_RETENTION", liveRetention);
            CommonUtil.getPersistence().update(query);

            jObj.put("archiveRetention", archiveRetention);
            jObj.put("liveRetention", liveRetention);

            JSONObject auditParams = new JSONObject();
            auditParams.put("Archive Retention", archiveRetention);
            auditParams.put("Live Retention", liveRetention);
            // An account id of -1 makes the audit entry name "all tenants" or "all domains" rather
            // than one account.
            addArchiveAuditDetails(null, isAzure, 108, -1, "Configured", auditParams);

            // This runs only after the update and audit succeed; an exception above skips moving
            // any backups.
            manageLiveBackups(oldLiveRetention, liveRetention, moduleId);

        } catch (Exception ex) {
            addArchiveAuditDetails(null, isAzure, 108, -1, "Not Configured", null);
            logger.severe("Exception in BackupArchive.saveArchiveRetention(), Exception : " + ex);
        }

        return jObj;

    }

    /**
     * Returns liveRetention and archiveRetention for the module's settings row. If the lookup
     * fails, it returns an empty object, and callers that call getInt on it would then throw.
     */
    public static JSONObject getArchiveRetention(int moduleId) {

        JSONObject jObj = new JSONObject();

        try {

            Criteria criteria = new Criteria(Column.getColumn("RMPBackupRetentionSettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPBackupRetentionSettings", criteria);
            Row row = dObj.getFirstRow("RMPBackupRetentionSettings");

            jObj.put("liveRetention", row.get("LIVE_RETENTION"));
            jObj.put("archiveRetention", row.get("ARCHIVE_RETENTION"));

        } catch (Exception ex) {
            logger.severe("Exception in BackupArchive.getArchiveRetention(),  Exception : " + ex.getMessage());
        }

        return jObj;

    }

    /**
     * Compares the periods. A longer live period calls moveBackupTolive, a shorter one calls
     * moveBackupToArchive, and an equal one does nothing. Any module id other than Active
     * Directory goes to the Azure class. For example, going from 3 to 6 calls moveBackupTolive(6)
     * on the chosen class.
     */
    public void manageLiveBackups(int oldLiveRetentionPeriod, int liveRetentionPeriod, int moduleId) {

        logger.info("manageLiveBackups() called... oldLiveRetention = " + oldLiveRetentionPeriod + ", newLiveRetention = " + liveRetentionPeriod);

        if (oldLiveRetentionPeriod < liveRetentionPeriod) {     // Increased live retention period
            if (moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal()) {
                ADBackupArchive backupArchive = new ADBackupArchive();
                backupArchive.moveBackupTolive(liveRetentionPeriod);
            } else {
                AzureBackupArchive azureBackupArchive = new AzureBackupArchive();
                azureBackupArchive.moveBackupToLive(liveRetentionPeriod);
            }
        }

        else if (oldLiveRetentionPeriod > liveRetentionPeriod) { // Decreased live retention period

            if (moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal()) {
                ADBackupArchive backupArchive = new ADBackupArchive();
                backupArchive.moveBackupToArchive(liveRetentionPeriod);
            } else {
                AzureBackupArchive azureBackupArchive = new AzureBackupArchive();
                azureBackupArchive.moveBackupToArchive(liveRetentionPeriod);
            }
        }

    }

    /**
     * Drops a full backup's live Elasticsearch indices, clears its Live status bit and records a
     * de-index operation. It returns false only when something throws; index names follow the
     * prefix_domainId_fullBackupId pattern.
     */
    public static boolean deleteLiveBackup(Long domainId, Long fullBackupId, int moduleId) {
        try {

            int backupStatus;

            if (moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal()) {
                // Active Directory backups always have these three indices, so they are deleted
                // without an existence check.
                ESIndexer.deleteIndex("rangedattr_" + domainId + "_" + fullBackupId);      //Deleting from ES
                ESIndexer.deleteIndex("versioninfo_" + domainId + "_" + fullBackupId);
                ESIndexer.deleteIndex("gplinkattr_" + domainId + "_" + fullBackupId);
                // The BitLocker key index may be absent for a backup, so it is checked before
                // being deleted.
                if (ESIndexer.indexExitsWithRetry("bitlockerkey_" + domainId + "_" + fullBackupId))
                    ESIndexer.deleteIndex("bitlockerkey_" + domainId + "_" + fullBackupId);

                // XOR with the Live id toggles that bit, which removes Live from a status that has
                // it set while keeping any other bits.
                backupStatus = getBackupLiveStatus(fullBackupId, false) ^ ArchiveConstants.FullbackupStatus.Live.getId();
                logger.info("Backup DeIndexed... domainId : " + domainId + ", fullBackupId : " + fullBackupId);
            } else {
                ESIndexer.deleteIndex("azureobjbackupdata_" + domainId + "_" + fullBackupId);
                ESIndexer.deleteIndex("azurerelationsbackupdata_" + domainId + "_" + fullBackupId);

                backupStatus = getBackupLiveStatus(fullBackupId, true) ^ ArchiveConstants.FullbackupStatus.Live.getId();
                logger.info("Backup DeIndexed... tenantId : " + domainId + ", fullBackupId : " + fullBackupId);
            }

            // The sizes are passed as 0 because updateArchiveInfo reloads the stored archive and
            // live sizes for non-archive operations when an archive row exists.
            updateArchiveInfo(moduleId, domainId, fullBackupId, null, OperationType.DeindexArchive.ordinal(), backupStatus, ArchiveConstants.Status.Success.ordinal(), 0, 0);

            return true;

        } catch (Exception ex) {
            logger.severe("Exception in BackupArchive.deleteLiveBackup() : " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Removes the database records of an archived full backup in this order: the archive row, then
     * the full backup rows, then their operation rows. The operation ids are collected first
     * because they can no longer be read once the full backup rows are gone. Failures are logged
     * only, and rows already deleted stay deleted.
     */
    public static void deleteDBRows(Long domainId, Long archiveId, Long fullBackupId, int moduleId) {

        ArrayList<Long> operationIDs = new ArrayList();

        String opInfoTable, fullBackupTable, domainColumnName;

        if (moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal()) {
            opInfoTable = "RMPOperationInfo";
            fullBackupTable = "RMPFullBackupInfo";
            domainColumnName = "DOMAIN_ID";
        } else {
            opInfoTable = "AzureOperations";
            fullBackupTable = "AzureFullbackupInfo";
            domainColumnName = "TENANT_ID";
        }

        try {

            // The full backup table is filtered on DOMAIN_ID for both modules, while the operation
            // table uses TENANT_ID for Azure.
            SelectQuery squery = new SelectQueryImpl(Table.getTable(fullBackupTable));//To get all operations related to particular fullbackup
            squery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));

            Criteria criteria = new Criteria(Column.getColumn(fullBackupTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL).and(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL);
            squery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(squery);

            Iterator iterator = dataObject.getRows(fullBackupTable);//getting operationIds related to fullbackup
            while (iterator.hasNext()) {
                Row row = ((Row) iterator.next());
                operationIDs.add((Long) row.get("OPERATION_ID"));
            }
            DeleteQuery deleteQuery = new DeleteQueryImpl("RMPBackupArchiveInfo");
            // The archive row is matched by archive id and module, so an archive id from the other
            // module is left alone.
            criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "ARCHIVE_ID"), archiveId, QueryConstants.EQUAL).and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl(fullBackupTable);
            criteria = new Criteria(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl(opInfoTable);//finally deleting the related operations
            // Operation rows are limited to the collected ids and to the same domain or tenant, so
            // operations of other accounts are not deleted.
            criteria = new Criteria(Column.getColumn(opInfoTable, "OPERATION_ID"), operationIDs.toArray(new Long[0]), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn(opInfoTable, domainColumnName), domainId, QueryConstants.EQUAL));

            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception ex) {
            logger.severe("Exception in BackupArchive.deleteDBRows() ex : " + LogWriter.getStackTrace(ex));
        }


    }

    /**
     * Returns the size in bytes that Elasticsearch reports for the request path, or 0 on any
     * failure. It first waits for Elasticsearch to start, because the request would otherwise fail
     * at startup.
     */
    public static Long getEsIndexSize(String indexName) {

        Request request = new Request("GET", indexName);
        long indexSize = 0;
        try {
            if (!ESUtil.isElasticsearchStarted()) {
                ESUtil.waitForElasticsearchToGetStarted();
            }

            Response response = ESUtil.getRestHighLevelClient().getLowLevelClient().performRequest(request);
            String statsString = EntityUtils.toString(response.getEntity());
            JSONObject allStats = new JSONObject(statsString);
            // The response must have the shape of an index stats reply: _all, then total, then
            // store, then size_in_bytes.
            JSONObject storeStats = ((JSONObject) ((JSONObject) allStats.get("_all")).get("total")).optJSONObject("store");
            indexSize = storeStats.getLong("size_in_bytes");
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Exception in BackupArchive.getEsIndexSize() while getting Es index Size , Exception : " + e);
        }
        return indexSize;
    }

    /**
     * Zips every top-level entry of the snapshot folder into an archive named esRepoName under the
     * zipFile directory, then logs that archive's size. Exceptions propagate to the caller.
     */
    public static void zipSnapshot(String esRepoName, String zippedFolderPath, String zipFile) throws Exception {

        logger.info("snapshot File Zipping started for file : " + esRepoName);
        File file = new File(zippedFolderPath);
        List<File> list = new ArrayList<>();
        Collections.addAll(list, file.listFiles());
        Map<String, List<File>> map = new HashMap<>();
        // The null key places the listed files at the root of the archive rather than under a
        // subfolder.
        map.put(null, list);
        ZipUtils.zip(new File(zipFile), esRepoName, map);
        long fileSize = new File(zipFile + File.separator + esRepoName).length();
        // Integer division truncates to whole megabytes; for example, 5,000,000 bytes logs as 4
        // MB.
        fileSize /= (1024 * 1024);
        logger.info("zipping completed, Zipped File size  : " + fileSize + " mb)");
    }

    /**
     * Returns the date range a full backup covers as FROM_BACKUP_DATE and TO_BACKUP_DATE in UTC,
     * or null on failure. Only operations with a qualifying status are joined in, and the full
     * backup's own operation id must equal fullBackupId for the start date to be found.
     */
    public static JSONObject getBackupDate(Long fullBackupId, boolean isAzureBackup) {

        JSONObject backupDate = new JSONObject();

        try {
            String operationTable;
            String fullBackupTable;

            Criteria criteria;

            if (isAzureBackup) {
                operationTable = "AzureOperations";
                fullBackupTable = "AzureFullbackupInfo";
                criteria = new Criteria(Column.getColumn(operationTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL).
                        or(Column.getColumn(operationTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), 0).
                        or(Column.getColumn(operationTable, "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(),0);

            } else {
                operationTable = "RMPOperationInfo";
                fullBackupTable = "RMPFullBackupInfo";
                // For Active Directory, Completed and PartiallyCompleted operations count, and
                // Interrupted ones count only when the full backup is an initial backup.
                criteria = new Criteria(Column.getColumn(operationTable, "STATUS"), OperationStatus.Completed.ordinal(),QueryConstants.EQUAL).or(Column.getColumn(operationTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUAL).
                        or(new Criteria(Column.getColumn(operationTable, "STATUS"), OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL).and(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));
            }
            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
            Join join = new Join(fullBackupTable, operationTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
            sQuery.addSelectColumn(Column.getColumn(operationTable, "*"));

            criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            sQuery.setCriteria(criteria);
            // Ascending operation id order makes the last non-matching row, which is the latest
            // related operation, set toDate.
            sQuery.addSortColumn(new SortColumn(operationTable, "OPERATION_ID", true));


            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            Iterator opInfoIter = dObj.getRows(operationTable);

            // Both dates start at the epoch, which is what a range falls back to when no matching
            // operation row is found.
            Timestamp fromDate = new Timestamp(0), toDate = new Timestamp(0);

            while (opInfoIter.hasNext()) {
                Row opInfoRow = (Row) opInfoIter.next();

                // Comparing the boxed Long with a primitive long unboxes it, so this is a value
                // comparison, not a reference comparison.
                if (fullBackupId == Long.parseLong(opInfoRow.get("OPERATION_ID").toString())) {
                    fromDate = (Timestamp) opInfoRow.get("START_TIME");
                } else {
                    toDate = (Timestamp) opInfoRow.get("START_TIME"); // ends as the start time of the last related operation
                }

            }
            // With only the full backup's own operation, the range shrinks to a single point so
            // that toDate is not left at the epoch.
            if (dObj.size(operationTable) < 2)   //if only one is left toDate = fromDate
            {
                toDate = fromDate;
            }
            backupDate.put("FROM_BACKUP_DATE", DateUtil.getUtcDate(fromDate));
            backupDate.put("TO_BACKUP_DATE", DateUtil.getUtcDate(toDate));
            return backupDate;
        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.getBackupDate() , Exception : " + e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Counts successful archives for one module and returns 0 on failure. For Active Directory,
     * only archives whose domain has ADMIN_STATUS 1 in ADSDomainConfiguration are counted, because
     * of the inner join.
     */
    public static int getTotRecords(boolean isAzureBackup) {

        try {

            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
            sQuery.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "STATUS"), ArchiveConstants.Status.Success.ordinal(), QueryConstants.EQUAL);

            if (isAzureBackup) {
                criteria = criteria.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL);
            } else {
                Join domainJoin = new Join("RMPBackupArchiveInfo", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
                sQuery.addJoin(domainJoin);

                criteria = criteria.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL);

            }

            sQuery.setCriteria(criteria);

            DataObject dObj = CommonUtil.getPersistence().get(sQuery);

            // The whole matching rows are loaded and counted in memory.
            return dObj.size("RMPBackupArchiveInfo");

        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.getTotRecords() , Exception : " + e);
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Reads STATUS from the full backup table by OPERATION_ID, which relies on a full backup's id
     * equalling its operation id. It returns 0 when the lookup fails.
     */
    public static int getBackupLiveStatus(long fullBackupId, boolean isAzure) {

        try {

            String table = isAzure ? "AzureFullbackupInfo" : "RMPFullBackupInfo";

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(table));
            sQuery.addSelectColumn(Column.getColumn(table, "*"));
            sQuery.setCriteria(new Criteria((Column.getColumn(table, "OPERATION_ID")), fullBackupId, QueryConstants.EQUAL));

            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            Row row = dObj.getFirstRow(table);

            return (int) row.get("STATUS");
        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.getBackupLiveStatus() ,  Exception : " + e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true when the backup started after the point liveRetention months ago, so it is
     * still inside the live window. With liveRetention 3, a backup that started two months ago
     * gives true and one that started four months ago gives false. Any failure gives false.
     */
    public static boolean checkBackupDateForDeIndex(long fullBackupId, boolean isAzure) {

        boolean result = false;

        try {
            String table;
            int moduleId;

            if (isAzure) {
                table = "AzureOperations";
                moduleId = ArchiveConstants.ArchiveModule.AzureAD.ordinal();

            } else {
                table = "RMPOperationInfo";
                moduleId = ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal();
            }

            int liveRetention = getArchiveRetention(moduleId).getInt("liveRetention");
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(table));
            sQuery.addSelectColumn(Column.getColumn(table, "*"));
            sQuery.setCriteria(new Criteria((Column.getColumn(table, "OPERATION_ID")), fullBackupId, QueryConstants.EQUAL));

            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            Row row = dObj.getFirstRow(table);

            Date backupDate = (Date) row.get("START_TIME");

            Calendar calendar = Calendar.getInstance();//getting the date liveRetention months before now
            calendar.add(Calendar.MONTH, -(liveRetention));

            // The comparison is strict, so a backup starting exactly at the cutoff counts as
            // outside the window.
            if (backupDate.compareTo(calendar.getTime()) > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.checkBackupDateForDeIndex() ,  Exception : " + e);
        }

        return result;
    }

    /**
     * Records an archive-related operation. For a BackupArchive operation it first inserts a new
     * archive row, and a nonzero backupStatus overwrites the full backup's STATUS. The tracker
     * entry always takes its start time from the full backup's operation row, and its archive id
     * and sizes come from an existing archive row for other operations. All failures are logged
     * only, so earlier steps stay committed.
     */
    public static void updateArchiveInfo(int moduleId, long domainId, long fullbackupId, String archiveFolder, int operationId, int backupStatus, int archiveStatus, long archiveSize, long liveSize) {

        long archiveId = 0;

        try {

            if (operationId == OperationType.BackupArchive.ordinal()) {

                DataObject dataObject = DataAccess.constructDataObject();
                Row archiveRow = new Row("RMPBackupArchiveInfo");

                // Generated values are filled in before the id is read, which is why ARCHIVE_ID is
                // available before the row is persisted.
                DataAccess.generateValues(archiveRow);
                archiveRow.set("MODULE_ID", moduleId);
                archiveRow.set("DOMAIN_ID", domainId);
                archiveRow.set("FULLBACKUP_ID", fullbackupId);
                archiveRow.set("ARCHIVE_NAME", archiveFolder);
                archiveRow.set("STATUS", archiveStatus);
                archiveRow.set("ARCHIVED_SIZE", archiveSize);
                archiveRow.set("LIVE_SIZE", liveSize);

                archiveId = (long) archiveRow.get("ARCHIVE_ID");

                dataObject.addRow(archiveRow);
                CommonUtil.getPersistence().add(dataObject);

            }

            // A backupStatus of 0 means the full backup status is left unchanged.
            if (backupStatus != 0) {

                String backupTable = moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal() ? "RMPFullBackupInfo" : "AzureFullbackupInfo";

                Criteria criteria = new Criteria(Column.getColumn(backupTable, "FULLBACKUP_ID"), fullbackupId, QueryConstants.EQUAL);

                UpdateQuery updateQuery = new UpdateQueryImpl(backupTable);
                updateQuery.setUpdateColumn("STATUS", backupStatus);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
            }

            /*Getting information about operation start time*/
            String opTable = moduleId == ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal() ? "RMPOperationInfo" : "AzureOperations";

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opTable));
            sQuery.setCriteria(new Criteria(Column.getColumn(opTable, "OPERATION_ID"), fullbackupId, QueryConstants.EQUAL));
            sQuery.addSelectColumn(Column.getColumn(opTable, "*"));
            DataObject dataObject = DataAccess.get(sQuery);
            Row opInfoRow = dataObject.getFirstRow(opTable);
            // The operation's start time is sent to the tracker as text rather than as a
            // timestamp.
            String backupDate = opInfoRow.get("START_TIME").toString();

            // Non-archive operations, such as de-indexing, take the archive id and sizes from the
            // stored row. Without a matching row, the id stays 0 and the sizes passed in are used.
            if (operationId != OperationType.BackupArchive.ordinal()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
                query.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));
                Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL).and(Column.getColumn("RMPBackupArchiveInfo", "FULLBACKUP_ID"), fullbackupId, QueryConstants.EQUAL).and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
                query.setCriteria(criteria);
                dataObject = CommonUtil.getPersistence().get(query);

                if (!dataObject.isEmpty()) {
                    Row archiveRow = dataObject.getFirstRow("RMPBackupArchiveInfo");
                    archiveId = (long) archiveRow.get("ARCHIVE_ID");
                    archiveSize = (long) archiveRow.get("ARCHIVED_SIZE");
                    liveSize = (long) archiveRow.get("LIVE_SIZE");
                }

            }

            HashMap<String, Object> meTrackerInfo = new HashMap();
            meTrackerInfo.put("ACCOUNT_ID", domainId);
            // The tracker's operation id field holds the archive id, not the backup operation id.
            meTrackerInfo.put("OPERATION_ID", archiveId);
            meTrackerInfo.put("MODULE_ID", moduleId);
            meTrackerInfo.put("OPERATION_TYPE", operationId);
            meTrackerInfo.put("REPOSITORY_ID", 0); // no repository ID, so 0 is used
            meTrackerInfo.put("START_TIME", backupDate);
            meTrackerInfo.put("STATUS", archiveStatus);

            JSONObject jObj = new JSONObject();
            jObj.put("FULLBACKUP_ID", fullbackupId);
            jObj.put("ARCHIVE_SIZE", archiveSize);
            jObj.put("LIVE_SIZE", liveSize);

            // The full backup id and both sizes travel as one serialized JSON string.
            meTrackerInfo.put("OBJECTS_ARRAY", jObj.toString());
            meTrackerInfo.put("INITIATOR", "");
            MeTrackerUtil.insertOperationInfo(meTrackerInfo);
        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.updateArchiveInfo() ,  Exception : " + LogWriter.getStackTrace(e));
        }


    }

    /**
     * Empties the snapshot folder but keeps the folder itself, so the repository location stays
     * valid. On failure it notifies about the folder path and returns false.
     */
    public static boolean deleteSnapshotFiles(File snapshotFolder, boolean isAzure, long domainId) {

        try {
            FileUtils.cleanDirectory(snapshotFolder);
            return true;
        } catch (Exception e) {
            NotificationAPI.notifyArchive(domainId, isAzure, ArchiveConstants.Status.notAbleToDeleteSnapshotFolder, snapshotFolder.getPath());
            logger.info("Exception while deleting files inside snapshot repository, Exception : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Builds an audit entry under the backup category for the Azure AD or Active Directory module.
     * An accountId of -1 names every tenant or domain; any other id is resolved to a tenant or
     * domain name. Failures, including a failed name lookup, are only logged.
     */
    public static void addArchiveAuditDetails(String technician, boolean isAzure, int activityId, long accountId, String status, JSONObject normalParams) {

        try {
            JSONObject auditObject = new JSONObject();
            JSONObject auditParams = new JSONObject();

            if (isAzure) {
                auditObject.put("MODULE_ID", RMPAuditHandler.AZURE_AD);
                if (accountId == -1) {
                    auditObject.put("ACTIVITY_OBJECT", "all tenants");
                } else {
                    auditObject.put("ACTIVITY_OBJECT", TenantConfigurationServer.getAzureAdSecret(accountId).getString("TENANT_NAME"));
                }
            } else {
                auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                if (accountId == -1) {
                    auditObject.put("ACTIVITY_OBJECT", "all domains");
                } else {
                    auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(accountId).getProperty("DOMAIN_NAME"));
                }
            }

            // The technician may be null, as it is for retention changes made through
            // saveArchiveRetention.
            auditObject.put("TECHNICIAN_NAME", technician);
            auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_BACKUP);
            auditObject.put("ACTIVITY_TYPE_ID", activityId);
            auditObject.put("STATUS", status);
            if (normalParams != null)
                auditParams.put("NORMAL", normalParams);

            // Without normal parameters, AUDIT_PARAMS is set to null instead of an empty object.
            auditObject.put("AUDIT_PARAMS", auditParams.length() == 0 ? null : auditParams);

            RMPAuditHandler.fillAuditDetails(auditObject, false);

        } catch (Exception e) {
            logger.severe("Exception in BackupArchive.addArchiveAuditdetails() ,  Exception : " + e);
            e.printStackTrace();
        }

    }
}
