/*
 * Restores Elasticsearch data from a zipped snapshot that sits next to the archive it came from.
 * restoreES drives the whole sequence: it starts the standalone database through reflection and
 * starts Elasticsearch. It then unzips the archive, writes yml entries for the repository,
 * restarts Elasticsearch, closes every index, registers an fs repository, restores all indices and
 * removes the yml entries again. The static StandAlonePersistence instance is the shared state,
 * used for startServer at the beginning and stopDB in the finally block. restore handles retries
 * of the snapshot call, while getAllESNodeNames and disableDBBackup are independent database
 * helpers.
 */
package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.repositories.fs.FsRepository;
import org.json.JSONObject;

public class ESRestoreUtil {

    /**
     * Created once in the static block; if creation fails it stays null, and the reflective
     * startServer/stopDB invocations then throw and are caught by their surrounding handlers.
     */
    private static Object standAlonePersObj = null;

    static {
        try {
            standAlonePersObj = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception while creating instance for StandAlonePersistence " + ex);
        }
    }

    /**
     * The file name must have a numeric second underscore-separated part and contain ".zip". For
     * "snap_12_1.zip" the repository id is 12 and the snapshot name is "snap_12_1". A name like
     * "snap_12.zip" yields "12.zip" at index 1 and fails parsing.
     */
    public static void restoreES(String srcFile) {
        try {
            LogWriter.elasticsearch.info("ESRestoreUtil.restoreES() called...");
            Method method2 = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
            method2.invoke(standAlonePersObj);
            // A fixed ten-second pause follows the server start; nothing here checks that the
            // database is actually ready.
            Thread.sleep(10000);

            ConsoleOut.println("Trying to starting ElasticSearch service");
            if (Starter.isElasticSearchAvailable()) {
                ESNodeDetails.registerAllNodeObjects();
            }
            ESUtil.startElasticsearch();
            ESUtil.waitForElasticsearchToGetStarted();
            File file = new File(srcFile);
            // The archive is extracted into the directory that holds it, and that same directory
            // becomes the base of the repository location below.
            String repoPath = file.getParent();
            ConsoleOut.println("ElasticSearch started successfully");
            ConsoleOut.println("Unzipping the file, Path: " + repoPath);
            ZipUtils.unZip(srcFile, repoPath);
            Long repoId = Long.valueOf(file.getName().split("_")[1]);
            ConsoleOut.println("Unzipped successfully");
            // Aborting here with return still runs the finally block, so Elasticsearch and the
            // database are stopped even on this early exit.
            if (ESClusterDetails.getRunningNodesCount().getInt("count") > 1) {
                ConsoleOut.println("Your product seems to have more than one backup repository. You cannot restore this setup using restoreDB.bat. Please contact support@vendor.example for assistance.");
                return;
            }
            ConsoleOut.println("Adding required entries in yml file");
            // The false flag adds the entries for repoId and repoPath; the same call with true
            // after the restore removes them. An ERROR_MSG key is turned into an exception so the
            // catch block reports it.
            JSONObject res = ESBackupUtil.writeESfile(repoId, false, repoPath);
            if (res.has("ERROR_MSG")) {
                throw new Exception(res.getString("ERROR_MSG"));
            } else {
                ConsoleOut.println("YML file entries successfully added");
            }
            ConsoleOut.println("Trying to stop ElasticSearch service");
            ESUtil.stopElasticsearch(true);
            // Elasticsearch is started again only after a fixed sixty-second wait, so that it
            // comes up with the yml entries just written.
            Thread.sleep(60000);
            ConsoleOut.println("Successfully stopped ElasticSearch");

            ConsoleOut.println("Trying to starting ElasticSearch service again");
            if (Starter.isElasticSearchAvailable()) {
                ESNodeDetails.registerAllNodeObjects();
            }
            ESUtil.startElasticsearch();
            ESUtil.waitForElasticsearchToGetStarted();
            ConsoleOut.println("ElasticSearch started successfully");

            // Close all indices so the snapshot can be restored over them
            ESUtil.getRestClientWithNoLock().performRequest("POST", "/*/_close/", new Header[0]);

            ConsoleOut.println("Registering the repository with ElasticSearch, Path: " + repoPath);
            PutRepositoryRequest request = new PutRepositoryRequest();
            String locationKey = FsRepository.LOCATION_SETTING.getKey();
            // The location is repoPath plus "RMPESBackup" plus the id, e.g. "/data" and 12 give
            // "/data/RMPESBackup12". The same folder is deleted and recreated at the end.
            String locationValue = repoPath + File.separator + "RMPESBackup" + repoId;
            String compressKey = FsRepository.COMPRESS_SETTING.getKey();
            Settings settings = Settings.builder().put(locationKey,
                    locationValue.replace("\\", "\\\\")).put(compressKey, true).build();

            request.settings(settings);
            // This name must match the repository name passed to RestoreSnapshotRequest below,
            // otherwise the restore would look up a different repository.
            request.name("RMPESRestoreRepository" + repoId);
            request.type("fs");
            // Registration starts with a retry count of 0, as the restore call does.
            ESBackupUtil.registerRepository(ESUtil.getRestHighLevelClient(), request, 0);
            ConsoleOut.println("Successfully registered the repository: RMPESRestoreRepository" + repoId);

            ConsoleOut.println("Started restoring ElasticSearch snapshot");
            RestoreSnapshotRequest restoreRequest = new RestoreSnapshotRequest("RMPESRestoreRepository" + repoId,
                    file.getName().substring(0, file.getName().indexOf(".zip")));
            // Restores every index in the snapshot. waitForCompletion makes the call return only
            // after the restore finishes, so the yml cleanup that follows never runs while the
            // restore is still in progress.
            restoreRequest.indices(new String[]{"*"});
            restoreRequest.waitForCompletion(true);
            // If every retry fails, restore throws a RuntimeException. It lands in the catch
            // below, which skips the yml cleanup, the backup disabling and the folder reset.
            restore(ESUtil.getRestHighLevelClient(), restoreRequest, 0);

            ConsoleOut.println("Completed restoring ElasticSearch snapshot");
            ConsoleOut.println("Removing entries in YML file");

            JSONObject removeEntriesRes = ESBackupUtil.writeESfile(repoId, true, repoPath);
            if (removeEntriesRes.has("ERROR_MSG")) {
                throw new Exception(removeEntriesRes.getString("ERROR_MSG"));
            } else {
                ConsoleOut.println("Completed removing entries");
            }

            ConsoleOut.println("Disabling Database Backup");
            disableDBBackup();
            ConsoleOut.println("Database Backup has been disabled. Please enable it manually once RecoveryManager Plus starts.");

            // Deleting and recreating the folder leaves an empty RMPESBackup<id> directory instead
            // of the extracted snapshot data.
            ESBackupUtil.recursiveDelete(new File(repoPath + File.separator + "RMPESBackup" + repoId));
            new File(repoPath + File.separator + "RMPESBackup" + repoId).mkdirs();
        } catch (Exception e) {
            // Failures are only printed and logged; the method returns normally, so its void
            // result cannot tell a caller whether the restore succeeded.
            ConsoleOut.println("Restoring ElasticSearch data failed, Reason: " + e.getMessage());
            LogWriter.elasticsearch.severe("" + e);

        } finally {
            // Runs after success, failure and the early return alike: Elasticsearch is stopped
            // first, then the database. An exception in either step is logged so that the closing
            // message is still printed.
            try {
                ConsoleOut.println("Trying to stop ElasticSearch service");
                ESUtil.stopElasticsearch(true);
                ConsoleOut.println("ElasticSearch service Stopped. Exiting.");

                Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
                method.invoke(standAlonePersObj);
            } catch (Exception e) {
                LogWriter.elasticsearch.severe("Exception in stopDB " + e);
            }
            ConsoleOut.println("Restoring ElasticSearch data completed");
        }
    }

    /**
     * Returns the node names of repositories marked as Elasticsearch storage and not deleted. The
     * list is empty when nothing matches or any exception occurs. A null NODE_NAME raises an
     * exception partway through, and the names already collected are still returned.
     */
    public static List<String> getAllESNodeNames() {
        List<String> list = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "*"));
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));

            query.setCriteria(criteria);

            // With an inner join, repositories without node rows contribute nothing and a
            // repository with several nodes contributes one name per node row.
            Criteria cri = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), QueryConstants.EQUAL);

            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", cri, Join.INNER_JOIN);
            query.addJoin(join);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // Only rows of the joined node table are read; the repository columns are selected
                // but not used in the result.
                Iterator rows = dataObject.getRows("RMPESNodesDetails");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    list.add(row.get("NODE_NAME").toString());
                }
            }

        } catch (Exception e) {
            LogWriter.elasticsearch.severe("" + e);
        }
        return list;
    }

    /**
     * Retries up to three more times, each through a fresh client chosen by retry count and by
     * whether the error is retryable; the last failure is logged and thrown as a RuntimeException
     * so callers can tell a failed restore from a good one.
     */
    public static void restore(RestHighLevelClient restHighLevelClient, RestoreSnapshotRequest request, int retriedCount) {
        boolean isRetryableException;
        try {
            restHighLevelClient.snapshot().restore(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            // The classification is made on every failure, but it only matters when a retry client
            // is requested.
            isRetryableException = ESUtil.isRetryableException(e);
            // Counts 0, 1 and 2 retry, so there are at most four attempts. A call with 0 that
            // keeps failing recurses with 1, 2 and 3, and the attempt at 3 throws. That exception
            // then propagates back through each enclosing finally block.
            if (retriedCount < 3) {
                LogWriter.general.severe("Retryable Exception in ESBackupUtil.restore: snapshotName: " + request.snapshot()
                        + " Exception: " + e + " isRetryableException: " + isRetryableException);
                retriedCount++;
                RestHighLevelClient restHighLevelClientForRetry = ESUtil.getRestHighLevelClientForRetry(retriedCount,
                        isRetryableException);
                LogWriter.general.severe("Retrying restore " + request.snapshot());
                try {
                    restore(restHighLevelClientForRetry, request, retriedCount);
                } finally {
                    // Each retry client is closed after its nested attempt ends; the caller's
                    // client is left open.
                    ESUtil.closeClient(restHighLevelClientForRetry);
                }
            } else {
                LogWriter.general.severe("Exception in ESIndexer.restore: snapshotName: "
                        + request.snapshot() + " Stacktrace:\n" + LogWriter.getStackTrace(e));
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Looks up the stored backup schedule id and writes ADMIN_STATUS 4 to its scheduled task, but
     * only when the schedule status reported is 3. With no SystemParams rows or no
     * DB_BACKUP_SCHEDULE_ID row, nothing is changed.
     */
    public static void disableDBBackup() throws Exception {
        Long scheduleId = -1L;
        // The whole table is loaded with a null criteria and filtered in memory by getRow below.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams",(Criteria)null);
        if(!dataObject.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"DB_BACKUP_SCHEDULE_ID", QueryConstants.EQUAL);
            Row row = dataObject.getRow("SystemParams", criteria);
            if(row != null){
                // A PARAM_VALUE that is not a valid long throws NumberFormatException out of this
                // method; restoreES catches it as a restore failure.
                scheduleId = Long.valueOf(row.get("PARAM_VALUE").toString());
                if(VMBackupScheduler.getEnableDisableScheduleStatus(scheduleId) == 3){
                    UpdateQuery updateQuery = new UpdateQueryImpl("SCHEDULED_TASK");
                    updateQuery.setUpdateColumn("ADMIN_STATUS", 4);
                    Criteria criteria1 = new Criteria(Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                    updateQuery.setCriteria(criteria1);
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }
        }
    }
}
