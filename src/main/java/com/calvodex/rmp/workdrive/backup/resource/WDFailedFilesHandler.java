/*
 * Retries files that earlier runs of the same backup stored as warnings, and records new download
 * failures, for either a team folder or one user's folder. retryPreviousFailedFiles pages through
 * the stored warning rows for this backup id and user. For each distinct file it asks the
 * WorkDrive API for the file's current state, and submits a downloader to the shared download pool
 * when that status is 1. Each submitted downloader stays in runningDownloaderThreads until its
 * callback removes it. Downloaders report failures through addToFailedFiles, which buffers rows
 * and writes them in batches through flush. finish must be called last: it waits for the tracked
 * downloaders, forces the final flush and, unless the backup was force-terminated, deletes
 * warnings that have a lower backup identifier.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class WDFailedFilesHandler{

    /**
     * Exactly one of the two owner threads is set, chosen by the constructor; isTeamFolder records
     * which one, and every branch below reads it before touching an owner.
     */
    private final WDTeamFolderBackupThread teamFolderBackupThread;

    private final WDMyFolderBackupThread myFolderBackupThread;

    private final boolean isTeamFolder;
    /**
     * Pending warning rows keyed by file id, so a second failure for the same file before a flush
     * replaces the first row; 500 is also the size at which flush writes the batch.
     */
    private final HashMap<String, Row> rowsToAdd = CollectionUtil.newHashMapWithExpectedSize(500);
    /**
     * Created once and attached to every downloader this handler submits, so all of them report
     * completion to the same running set.
     */
    private final FailedFilesDownloadCallBack callBack;

    //Shared with the download callbacks - synchronize on this set when modifying it
    final HashSet<WDFilesDownloader> runningDownloaderThreads = new HashSet<>();

    // should be modified in synchronized method
    long failedFilesCount = 0L;

    /**
     * Team-folder mode: the warning rows it reads, dedupes and deletes are matched with
     * USER_UNIQUE_ID -1.
     */
    WDFailedFilesHandler(WDTeamFolderBackupThread teamFolderBackupThread){
        this.teamFolderBackupThread = teamFolderBackupThread;
        this.myFolderBackupThread = null;
        this.isTeamFolder = true;
        this.callBack = new FailedFilesDownloadCallBack(this);
    }

    /**
     * My-folder mode: the warning rows are matched by the owning user's id instead of -1.
     */
    WDFailedFilesHandler(WDMyFolderBackupThread myFolderBackupThread){
        this.myFolderBackupThread = myFolderBackupThread;
        this.teamFolderBackupThread = null;
        this.isTeamFolder = false;
        this.callBack = new FailedFilesDownloadCallBack(this);
    }

    /**
     * Only submits retries and returns without waiting for them; finish does the waiting.
     * Exceptions from the queries or the API call propagate after the finally block logs
     * completion.
     */
    void retryPreviousFailedFiles() throws Exception{
        if(isTeamFolder)
            WDUtil.getLogger().logAPICall(teamFolderBackupThread.toString());
        else WDUtil.getLogger().logAPICall(myFolderBackupThread.toString());
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupWarnings"));
            // The LEFT_JOIN through BACKUP_IDENTIFIER is what lets the criteria filter warnings by
            // the operation's BACKUP_ID.
            Join backupWarningBackupOP = new Join("RMPWDBackupWarnings","RMPWDBackupOperations",new String[]{"BACKUP_IDENTIFIER"},new String[]{"BACKUP_IDENTIFIER"},Join.LEFT_JOIN);
            selectQuery.addJoin(backupWarningBackupOP);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupWarnings", "*"));

            long accountId;
            if(isTeamFolder){
                selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), teamFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                        .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), -1, QueryConstants.EQUAL));
                accountId = teamFolderBackupThread.getAccount().getAccountId();
            }else{
                selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), myFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                        .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), myFolderBackupThread.getUserId(), QueryConstants.EQUAL));
                accountId = myFolderBackupThread.getAccount().getAccountId();
            }

            // Ascending order on the unique id keeps the page boundaries stable between the
            // separate range queries below.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackupWarnings", "WD_BACKUP_WARNING_UNIQUE_ID"), true));
            selectQuery.setRange(DBUtil.FULL_RANGE);
            double pageSize = 100.0;
            int pageNo = 0;
            // The full-range query is run once only to count rows. For example, 250 rows with a
            // page size of 100 give totalPages = ceil(2.5) = 3.
            int totalCount = DBUtil.getCVTableModel(selectQuery).getRowCount();
            int totalPages = (int) Math.ceil(totalCount / pageSize);
            //This is to ensure that already downloadable files in different warnings are added only once in current backup
            HashMap<String,String> files = new HashMap<>();
            WDFilesDownloader filesDownloader = null;
            while (pageNo < totalPages) {
                if(isTeamFolder && teamFolderBackupThread.isForceTerminated()){
                    break;
                }else if(!isTeamFolder && myFolderBackupThread.isForceTerminated()){
                    break;
                }

                int size = (int) pageSize;
                // Shortens only the last page. With 250 rows the third page asks for 250 % 100 =
                // 50 rows; with 200 rows the remainder is 0, so the last page keeps 100.
                if (pageNo == totalPages - 1 && totalCount % size != 0) {
                    size = totalCount % size;
                }

                // Range start is 1-based (1, 101, 201, ...). pageNo is incremented here, so the
                // continue on an empty page still moves to the next page.
                selectQuery.setRange(new Range(pageNo++ * (int) pageSize + 1, size));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (dataObject.isEmpty()) continue;
                Iterator<Row> rows = dataObject.getRows("RMPWDBackupWarnings");
                while(rows.hasNext()) {
                    Row row = rows.next();
                    String fileId = (String) row.get("FILE_ID");

                    // The first warning seen for a file wins; later warnings for the same file id
                    // on any page are skipped, so each file is retried at most once per call.
                    if(files.containsKey(fileId)){
                        continue;
                    }
                    files.put(fileId,(String) row.get("FILE_NAME"));
                    // Reset so that a file which is not eligible cannot resubmit the previous
                    // file's downloader.
                    filesDownloader = null;
                    // status only matters when the response has "data"; without it no downloader
                    // is built and the file is not retried.
                    int status = 1;
                    if(isTeamFolder){
                        JSONObject response = WDRestAPIUtil.getResourceData(fileId, accountId, teamFolderBackupThread.folderBackupThread.getDataCenter());
                        if(response.has("data")){
                            JSONObject data = response.getJSONObject("data");
                            status = data.getJSONObject("attributes").getInt("status");
                            if(status == 1) {
                                filesDownloader = new WDFilesDownloader(teamFolderBackupThread, new WDResourceProperties(data));
                            }
                        }
                    } else{
                        JSONObject response = WDRestAPIUtil.getResourceData(fileId, accountId, myFolderBackupThread.folderBackupThread.getDataCenter());
                        if(response.has("data")){
                            JSONObject data = response.getJSONObject("data");
                            status = data.getJSONObject("attributes").getInt("status");
                            if(status == 1) {
                                filesDownloader = new WDFilesDownloader(myFolderBackupThread, new WDResourceProperties(data));
                            }
                        }
                    }
                    if(filesDownloader != null){
                        filesDownloader.setCallback(this.callBack);
                        // The downloader is added to the running set, under the set's lock,
                        // before runTask, so the callback's remove always finds it.
                        synchronized (runningDownloaderThreads) {
                            runningDownloaderThreads.add(filesDownloader);
                        }
                        // Runs asynchronously on the shared pool; when it ends, the callback
                        // removes it from the running set.
                        WDUtil.getFileDownloadThreadPool().runTask(filesDownloader);
                    }
                }
            }
        }finally {
            // Runs on normal exit, on a forced-termination break and on an exception.
            if(isTeamFolder) {
                WDUtil.getLogger().logMessage("info",teamFolderBackupThread+" - retryPreviousFailedFiles completed");
            }
            else {
                WDUtil.getLogger().logMessage("info",myFolderBackupThread+" - retryPreviousFailedFiles completed");
            }
        }
    }

    /**
     * Synchronized because downloaders on pool threads call this concurrently. The count and
     * rowsToAdd are updated under this handler's lock, and the flush(false) at the end runs under
     * the same lock.
     */
    synchronized void addToFailedFiles(long userUniqueId, String fileId, String fileName, String errorMessage) throws Exception{
        failedFilesCount++;
        Row backupWarningRow = new Row("RMPWDBackupWarnings");
        DataAccess.generateValues(backupWarningRow); // fills in the generated column values
        if(isTeamFolder) {
            backupWarningRow.set("BACKUP_IDENTIFIER",teamFolderBackupThread.backupCollector.getBackupIdentifier());
        }else{
            backupWarningRow.set("BACKUP_IDENTIFIER",myFolderBackupThread.backupCollector.getBackupIdentifier());
        }
        backupWarningRow.set("USER_UNIQUE_ID",userUniqueId);
        backupWarningRow.set("FILE_ID", fileId);
        backupWarningRow.set("FILE_NAME", fileName);
        backupWarningRow.set("ERROR_MESSAGE", errorMessage);
        // Replaces any pending row for the same file id, so at most one pending row exists per
        // file.
        rowsToAdd.put(fileId,backupWarningRow);
        flush(false);
    }

    /**
     * Writes when forced with at least one pending row, or once 500 or more are pending. Before
     * inserting, it drops pending files that already have a row for the current backup identifier
     * and user. For example, 500 pending rows with 20 already stored add 480 rows.
     */
    void flush(boolean force) throws Exception{
        if ((force && rowsToAdd.size() > 0) || rowsToAdd.size() >= 500) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupWarnings"));
            Join backupWarningBackupOP = new Join("RMPWDBackupWarnings","RMPWDBackupOperations",new String[]{"BACKUP_IDENTIFIER"},new String[]{"BACKUP_IDENTIFIER"},Join.LEFT_JOIN);
            selectQuery.addJoin(backupWarningBackupOP);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupWarnings", "*"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
            if(isTeamFolder) {
                // The IN list carries every pending file id, up to about 500 per query.
                selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), teamFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                        .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), -1, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("RMPWDBackupWarnings", "FILE_ID"), rowsToAdd.keySet().toArray(new String[]{}), QueryConstants.IN))
                        .and(Column.getColumn("RMPWDBackupWarnings", "BACKUP_IDENTIFIER"), teamFolderBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.EQUAL));
            }else{
                selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), myFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                        .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), myFolderBackupThread.getUserId(), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("RMPWDBackupWarnings", "FILE_ID"), rowsToAdd.keySet().toArray(new String[]{}), QueryConstants.IN))
                        .and(Column.getColumn("RMPWDBackupWarnings", "BACKUP_IDENTIFIER"), myFolderBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.EQUAL));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator<Row> rows = dataObject.getRows("RMPWDBackupWarnings");
                while(rows.hasNext()){
                    rowsToAdd.remove((String) rows.next().get("FILE_ID"));
                }
            }
            dataObject = new WritableDataObject();
            for(Row backupWarningRow : rowsToAdd.values()){
                dataObject.addRow(backupWarningRow);
            }
            // rowsToAdd is cleared only after the insert succeeds, so if add throws, the batch
            // remains pending for the next flush.
            CommonUtil.getPersistence().add(dataObject);
            rowsToAdd.clear();
        }
    }

    /**
     * The order matters: downloaders finish first so their failures reach rowsToAdd, then the
     * forced flush stores them. A force-terminated run returns before the delete, so older
     * warnings survive for the next run.
     */
    void finish() throws Exception{
        waitForCompletion();
        flush(true);
        if(isTeamFolder && teamFolderBackupThread.isForceTerminated())
            return;
        else if(!isTeamFolder && myFolderBackupThread.isForceTerminated()) return;
        DeleteQuery deleteQuery = new DeleteQueryImpl("RMPWDBackupWarnings");
        Join backupWarningBackupOP = new Join("RMPWDBackupWarnings","RMPWDBackupOperations",new String[]{"BACKUP_IDENTIFIER"},new String[]{"BACKUP_IDENTIFIER"},Join.LEFT_JOIN);
        deleteQuery.addJoin(backupWarningBackupOP);

        if(isTeamFolder){
            // LESS_THAN removes only rows from earlier backup identifiers. Rows written in this
            // run, including files that failed again during the retry, are kept.
            deleteQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), teamFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), -1, QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPWDBackupWarnings", "BACKUP_IDENTIFIER"), teamFolderBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.LESS_THAN));
        }else{
            deleteQuery.setCriteria(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), myFolderBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPWDBackupWarnings", "USER_UNIQUE_ID"), myFolderBackupThread.getUserId(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPWDBackupWarnings", "BACKUP_IDENTIFIER"), myFolderBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.LESS_THAN));
        }

        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Polls once a second until every tracked downloader's callback has removed it. On forced
     * termination it calls terminate on each matching downloader on every pass, but still waits
     * for the callbacks before returning.
     */
    void waitForCompletion(){
        while(runningDownloaderThreads.size() > 0){
            if(isTeamFolder && teamFolderBackupThread.isForceTerminated()) {
                synchronized (runningDownloaderThreads) {
                    Iterator<WDFilesDownloader> downloaderIterator = runningDownloaderThreads.iterator();
                    while(downloaderIterator.hasNext()){
                        WDFilesDownloader downloader = downloaderIterator.next();
                        // Only downloaders of this handler's own kind (team folder versus my
                        // folder) are terminated.
                        if(downloader.checkTeamFolder()) {
                            downloader.terminate();
                        }
                    }
                }
            }else if(!isTeamFolder && myFolderBackupThread.isForceTerminated()) {
                synchronized (runningDownloaderThreads) {
                    Iterator<WDFilesDownloader> downloaderIterator = runningDownloaderThreads.iterator();
                    while(downloaderIterator.hasNext()){
                        WDFilesDownloader downloader = downloaderIterator.next();
                        if(!downloader.checkTeamFolder()) {
                            downloader.terminate();
                        }
                    }
                }
            }
            try {
                // An interrupt is swallowed and the loop keeps polling; it leaves only when the
                // set is empty.
                Thread.sleep(1000);
            }catch (InterruptedException e){
                //Do nothing
            }
        }
    }

    /*
        Below is the callback class for the failed files that are being retried individually.
        The downloaders are added to the file download threadpool with this callback.
        It removes each finished downloader from the running set, so that this backup thread
        waits until all of the files have been tried.
     */
    private static class FailedFilesDownloadCallBack implements Callback {

        private final WDFailedFilesHandler failedFilesObject;

        FailedFilesDownloadCallBack(WDFailedFilesHandler failedFilesObject){
            this.failedFilesObject = failedFilesObject;
        }

        @Override
        public void call(WorkerThread workerThread) {
            // The cast relies on this callback being attached only to WDFilesDownloader instances,
            // as in retryPreviousFailedFiles.
            WDFilesDownloader filesDownloader = (WDFilesDownloader) workerThread;
            // Removal under the set's lock pairs with the locked add before runTask, so an add and
            // its remove cannot interleave badly.
            synchronized (failedFilesObject.runningDownloaderThreads) {
                failedFilesObject.runningDownloaderThreads.remove(filesDownloader);
            }
        }
    }

}
