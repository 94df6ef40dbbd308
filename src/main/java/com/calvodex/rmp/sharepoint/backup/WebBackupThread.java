/*
 * Backs up one SharePoint web (site) as a worker task that a BackupWorker creates and runs on its
 * web thread pool. run waits for the site's in-memory operations lock, then doBackup syncs web
 * properties, starts a ListBackupThread for each eligible list and waits for them all. After that
 * it waits for the worker's dumpers to flush, checks indexed document counts per list before
 * storing list change tokens, and applies retention to old file versions. List threads report back
 * through the public callbacks for transferred sizes, errors and list change tokens. terminate
 * works with run's finally block through the isTerminated flag.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebBackupThread extends WorkerThread implements Runnable {
    public BackupWorker worker;
    public JSONObject accountCredentials;
    public String webUrl;
    public String webGuid;
    public String webTitle;
    public long webId;
    public long siteCollectionId;
    public ArrayList<HashMap<String, Object>> lists;
    private String counterPath;
    /**
     * Change tokens already stored for this web, keyed by SPFileType ordinal, loaded by
     * getChangeTokens at the start of doBackup; a key being present decides between updating and
     * adding a token.
     */
    private Map<Integer, Object> objectTypeVsChangeToken;
    public WorkerThreadPool listBackupThreadPool;
    private AtomicLong webTransferredSize;
    private AtomicLong webTransferredItemsCount;
    /**
     * Set by addListBackupError from any list; doBackup checks it only after every list thread has
     * finished and then fails the whole web.
     */
    private boolean hasAnyErrors;
    private boolean isWebDeleted;
    /**
     * Per-list change tokens waiting to be committed; the synchronized wrapper lets several
     * threads add to it at the same time.
     */
    private List<Map<String,Object>> listsBackupInfo;
    public Site site;
    /**
     * Stays false until run starts, so terminate can tell a thread still queued in the pool from
     * one that is running.
     */
    public Boolean isThreadStarted;

    /**
     * Reads the web's ids, URL, title, GUID and deleted flag from webDetails (a missing key throws
     * from getLong/getString/getBoolean) and registers this task on the cached Site. counterPath
     * is fixed here from the job, site collection and web ids. The list pool is sized by
     * LIST_BACKUP_THREAD_POOL_COUNT.
     */
    WebBackupThread(BackupWorker worker, JSONObject webDetails) throws Exception {
        this.worker = worker;
        this.accountCredentials = worker.accountCredentials;
        this.siteCollectionId = webDetails.getLong("SITE_COLLECTION_ID");
        this.webId = webDetails.getLong("SITE_ID");
        this.webUrl = webDetails.getString("SITE_URL");
        this.webTitle = webDetails.getString("TITLE");
        this.webGuid = webDetails.getString("GUID");
        this.isWebDeleted = webDetails.getBoolean("IS_DELETED");
        site = SiteManager.getSiteManager().getSite(webId);
        this.site.registerOperation(this);
        objectTypeVsChangeToken = new HashMap<>( );
        counterPath = SPBackupUtil.buildSPDataPath(worker.backupJobId, this.siteCollectionId, this.webId);
        SPConstants.setSharePointThreadsCount(SPConstants.ThreadType.LIST_THREAD);
        listBackupThreadPool = new WorkerThreadPool(SPConstants.LIST_BACKUP_THREAD_POOL_COUNT);
        webTransferredSize = new AtomicLong(0L);
        webTransferredItemsCount = new AtomicLong(0L);
        listsBackupInfo = Collections.synchronizedList(new ArrayList<>());
        super.initialize( SPConstants.SPOperationType.BACKUP, worker.backupOperationId,this.webId);
        this.isThreadStarted = false;
        LogWriter.sharepoint.info("WebBackupThread::WebBackupThread() - Url: " + this.webUrl + ", Id: " + this.webId + ", BackupJobId: " + worker.backupJobId + ", Backup Operation Id: " + worker.backupOperationId + ", IsDeleted: " + this.isWebDeleted);
    }

    @Override
    public void run() {
        LogWriter.sharepoint.info("WebBackupThread::run() - Url: " + this.webUrl + ", Id: " + this.webId + ", BackupJobId: " + this.worker.backupJobId + ", Backup Operation Id: " + this.worker.backupOperationId);
        try {
            worker.webBackupThreadPool.register(this);
            this.isThreadStarted = true;
            // wasLocked records whether a "queued" step was shown, so that step can be closed as
            // successful once the lock is finally acquired.
            boolean wasLocked = false;
            // In-memory lock on the site, so that only one operation
            // works with the same site at a time
            if(site.isAnyOperationRunning() ){
                wasLocked = true;
                LogWriter.sharepoint.info("Backup of Site: " + this.webTitle + " has been queued...");
                addRunningStepWithoutSiteId(StepTitle.BACKUP_SITE_QUEUED, this.webTitle, this.webUrl);
            }
            LogWriter.sharepoint.info("Waiting for lock of Site: " + this.webTitle);
            if (site.acquireOperationsLock()) {
                if(wasLocked){
                    updateStepToSuccess();
                }
                LogWriter.sharepoint.info("Acquired lock of Site Collection: " + this.webTitle);
                doBackup();
            }
            LogWriter.sharepoint.info("Backup of Site: " + this.webTitle + " has got completed...");
        } catch (Exception e) {
            LogWriter.sharepoint.info("Exception in WebBackupThread::run - " + LogWriter.getStackTrace(e));
        } finally {
            isTerminated = true;
            worker.webBackupThreadPool.unRegister(this);
            site.releaseOperationsLock();
            site.deleteOperation(this);
        }
    }

    /**
     * Backup particular web.
     * This step is only taken after acquiring the site lock.
     */
    public void doBackup() {
        LogWriter.sharepoint.info("WebBackupThread::doBackup() called..");
        try {
            if(this.isWebDeleted) { // Web has been deleted in SharePoint
                addWarningStep(StepTitle.BACKING_UP_SITE, StepMessage.SITE_COLLECTION_NOT_PRESENT.getJSONArray(), webTitle,this.webUrl);
            } else {
                addRunningStep(StepTitle.BACKING_UP_SITE, this.webTitle, this.webUrl);
                // Fills objectTypeVsChangeToken with the tokens saved by earlier runs;
                // isHashDifferent and updateChangeToken depend on it.
                SPBackupUtil.getChangeTokens(this.worker.backupJobId, this.siteCollectionId, this.webGuid, this.objectTypeVsChangeToken, this.webId);

                // Sync Web Properties
                LogWriter.sharepoint.info("Syncing Web Properties for " + this.webUrl);
                checkForTermination();
                // This thread is passed to the native sync, which can then call back into its
                // public methods such as saveWebData and updateLists.
                SPManagedNative.syncWebProperties(accountCredentials, this, this.webUrl);
                checkForTermination();
                LogWriter.sharepoint.info("Sync Web Properties successful..");
                // A URL that contains both "-my.sharepoint" and "/personal/" is treated as a
                // OneDrive site, which turns on the title filter below.
                boolean isOneDriveSite = webUrl.contains("-my.sharepoint") && webUrl.contains("/personal/");
                // Started backup
                LogWriter.sharepoint.info("Lists fetched: " + this.lists.size());
                for(HashMap<String, Object> list : this.lists) {
                    // Hidden lists are skipped unless their BASE_TEMPLATE is 116; for example a
                    // hidden list with template 100 is skipped, and a hidden one with template 116
                    // is backed up.
                    if ((!Boolean.parseBoolean(list.get("HIDDEN").toString())) || (((Integer) list.get("BASE_TEMPLATE")) == 116)) { //List or library should be visible, unless its base template is 116
                        if((!isOneDriveSite) || !SPConstants.unsupportedListForDownload.contains(list.get("TITLE").toString())) {
                            // Skip lists unsupported for download on OneDrive sites
                            ListBackupThread listBackupThread = new ListBackupThread(this,  list.get("ID").toString(), list.get("TITLE").toString(), list.get("URL").toString());
                            listBackupThreadPool.runTask(listBackupThread);
                        }
                    }
                }
                // This wait order matters: first all list threads finish, then both dumpers flush
                // their pending documents, and only then are list change tokens checked and
                // written. A token is therefore never saved for data that has not been indexed
                // yet.
                listBackupThreadPool.terminateAndAwaitTermination();
                worker.data3Dumper.waitForCompletion();
                worker.data1Dumper.waitForCompletion();
                checkAndUpdateListChangeTokens();
                checkForTermination();
                if (this.hasAnyErrors) {
                    LogWriter.sharepoint.severe("WebBackupThread::doBackup() - Has error true, throwing exception...");
                    // The exception carries no message, so updateStepToFailed in the catch
                    // receives null.
                    throw new Exception();
                } else {
                    handleRetention();
                    // When no bytes and no items were counted for this web, the step ends as
                    // successful with a "no changes found" message.
                    if (webTransferredSize.get() == 0 && webTransferredItemsCount.get() == 0) {
                        updateStepToSuccess(StepMessage.NO_CHANGES_FOUND.getJSONArray());
                    } else {
                        updateStepToSuccess();
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.info("Exception in WebBackupThread::doBackup - " + LogWriter.getStackTrace(ex));
            updateStepToFailed(ex.getMessage());
            worker.addFailedEvent(this);
        }
        LogWriter.sharepoint.info("WebBackupThread::doBackup() completed..");
    }

    /**
     * Returns true when no token is stored for fileType or when the stored token's string differs
     * from hash. For example, with stored "abc", the hash "abc" gives false and "abd" gives true.
     */
    public boolean isHashDifferent(String hash, int fileType){
        return ( !this.objectTypeVsChangeToken.containsKey(fileType) ||
                (this.objectTypeVsChangeToken.containsKey(fileType) && !this.objectTypeVsChangeToken.get(fileType).toString().equals(hash)));
    }

    @SuppressWarnings("unchecked")
    public void saveWebData(HashMap data, String changeToken, int spFileType) throws Exception {
        checkForTermination();
        data.put("WEB_ID", this.webId);
        data.put("BACKUP_OPERATION_ID", this.worker.backupOperationId);
        data.put("BACKUP_OPERATION_TIME", this.worker.startTime);
        // Only web-properties data that carries template title, template name and language updates
        // the RMPSPSites row for this web; any other data is only indexed.
        if(data.containsKey("WebTemplateTitle") && data.containsKey("WebTemplateName") && data.containsKey("LANGUAGE")
                && spFileType == SPConstants.SPFileType.WEB_PROPERTIES.ordinal()) { //No I18N
            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), this.webId, QueryConstants.EQUAL); //No I18N
            UpdateQuery uquery = new UpdateQueryImpl("RMPSPSites"); //No I18N
            uquery.setCriteria(criteria);
            uquery.setUpdateColumn("TEMPLATE", data.get("WebTemplateTitle")); //No I18N
            uquery.setUpdateColumn("TEMPLATE_NAME", data.get("WebTemplateName")); //No I18N
            uquery.setUpdateColumn("LANGUAGE", data.get("LANGUAGE")); //No I18N
            CommonUtil.getPersistence().update(uquery);
        }
        this.worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(this.worker.data1IndexName, "_doc").setSource(data));
        updateChangeToken(spFileType, changeToken);
        checkForTermination();
    }

    @SuppressWarnings("unchecked")
    public void updateLists(ArrayList liveLists) throws Exception {
        this.lists = liveLists;
        JSONObject listsQueryInputParams = new JSONObject();
        listsQueryInputParams.put("WEB_ID", this.webId);
        listsQueryInputParams.put("BACKUP_JOB_ID", this.worker.backupJobId);
        listsQueryInputParams.put("BACKUP_OPERATION_ID", this.worker.backupOperationId);
        JSONArray allListsData = SPExplorerServer.getLists(listsQueryInputParams, false, false).getJSONArray("LISTS");
        if( allListsData.length() != 0){
            for(int index = 0 ; index < allListsData.length(); index++ ){
                JSONObject listData = allListsData.getJSONObject(index);
                String sourceListGuid = listData.getString("Id");
                boolean found = false;
                for( Object listObj: liveLists ){
                    HashMap liveListData = (HashMap) listObj;
                    if(liveListData.get("ID").toString().equalsIgnoreCase(sourceListGuid)){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    HashMap listSource = new HashMap();
                    listSource.put("BACKUP_OPERATION_ID", this.worker.backupOperationId);
                    listSource.put("BACKUP_OPERATION_TIME", this.worker.startTime);
                    listSource.put("WEB_ID", this.webId);
                    listSource.put("LIST_ID", sourceListGuid);
                    listSource.put("Id", sourceListGuid);
                    listSource.put("IsDeleted", true);
                    listSource.put("OBJECT_TYPE", SPConstants.SPFileType.LIST_PROPERTIES.ordinal());
                    this.worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(this.worker.data1IndexName, "_doc").setSource(listSource));
                }
            }
        }
    }

    /**
     * Updates the stored token when one was loaded for this type at the start, and adds a new one
     * otherwise. The web GUID is the object key here, while list tokens use the list GUID.
     */
    public void updateChangeToken(int spFileType, String changeToken) throws Exception {
        checkForTermination();
        if(this.objectTypeVsChangeToken.containsKey(spFileType)) {
            SPBackupUtil.updateChangeToken(spFileType, this.siteCollectionId, this.worker.backupJobId, this.webGuid, changeToken, this.webId);
        } else {
            SPBackupUtil.addChangeToken(this.worker.backupJobId, this.siteCollectionId, this.webGuid, changeToken, spFileType, this.webId);
        }
        checkForTermination();
    }

    /**
     * Returns the same counterPath on every call; it is built once in the constructor from the
     * job, site collection and web ids.
     */
    public String generateNewFilePath() {
        return this.counterPath;
    }

    /**
     * Adds size to the web's byte total and shows it together with the unchanged item count, then
     * passes the size on to the worker. A size of zero does nothing, not even the termination
     * checks.
     */
    public void updateTransferredSize(long size) throws Exception {
        if (size != 0) {
            checkForTermination();
            updateRunningStep(StepMessage.TRANSFERRED_ITEMS_SIZE_WITH_COUNT.getJSONArray(this.webTransferredItemsCount.get(),GeneralUtil.formatSize(this.webTransferredSize.addAndGet(size))));
            this.worker.updateTransferredSize(size);
            checkForTermination();
        }
    }

    /**
     * Adds both deltas to the web totals and the worker totals and refreshes the running step. For
     * example, totals of 3 items and 1000 bytes, with a call of (2048, 2), become 5 items and 3048
     * bytes. The call is skipped only when both values are zero.
     */
    public void updateTransferredCountAndSize(long size, long itemsCount) throws Exception {
        if (size != 0 || itemsCount != 0) {
            checkForTermination();
            updateRunningStep(StepMessage.TRANSFERRED_ITEMS_SIZE_WITH_COUNT.getJSONArray(this.webTransferredItemsCount.addAndGet(itemsCount),GeneralUtil.formatSize(this.webTransferredSize.addAndGet(size))));
            this.worker.updateTransferredCountAndSize(size, itemsCount);
            checkForTermination();
        }
    }

    /**
     * Records a list failure as a sub-step row under the current step and sets hasAnyErrors so
     * doBackup fails after all lists finish. Messages that contain any of the three fragments also
     * set the worker's isFailedByThrottling. Any exception here is printed and not rethrown, so a
     * list thread that reports an error keeps running.
     */
    public void addListBackupError(String listGuid, String errorMessage) {
        this.hasAnyErrors = true;
        try {
            if (errorMessage.contains("It has not been requested or the request has not been executed. It may need to be explicitly requested.") || errorMessage.contains("It may refer to a nonexistent file or folder, or refer to a valid file or folder that is not in the current Web.") || errorMessage.contains("HRESULT:")) {
                this.worker.isFailedByThrottling = true;
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPSPOperationSubSteps"); //No I18N
            DataAccess.generateValues(row);
            row.set("STEP_ID", this.getCurrentStepId());
            row.set("SITE_ID", this.webId);
            row.set("LIST_GUID", listGuid);
            row.set("ERROR_MSG", errorMessage);
            row.set("OPERATION_TYPE", SPConstants.SPOperationType.BACKUP.ordinal());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes list-item files older than the retention date for this web. It finds matching
     * non-folder documents in this job's spdata_3 indices, groups their COUNTER and
     * META_INFO_COUNTER values by storage path, deletes those documents by the same query, and
     * asks native storage to delete the grouped files. A null retentionDateToCheck means keep
     * forever, and the method returns without deleting anything.
     */
    public void handleRetention() throws Exception {
        LogWriter.sharepoint.info("Handle Retention called...");
        String indexName = "";
        checkForTermination();
        // This is the default path for hits that carry no PATH_ID. A hit's own PATH_ID applies
        // only to that hit.
        String pathId = String.valueOf(OnPremStorageUtil.getServicePathDetails(this.worker.nodeDetails.getLong("NODE_ID")).getLong("PATH_ID")); //No I18N
        if(this.worker.retentionDateToCheck == null) {  // Forever Retention Selected
            LogWriter.sharepoint.info("Forever retention chosen.. Skipping retention handling..");
            return;
        }
        // The wildcard pattern covers every spdata_3 index of this backup job; if none exists,
        // indexName stays empty and nothing is deleted.
        if(ESIndexer.indexExitsWithRetry("spdata_3_" + worker.backupJobId + "_*")) {
            indexName += "spdata_3_" + worker.backupJobId + "_*";
        }
        if(!indexName.isEmpty()) {
            //deleting files from repository with counter and meta-info-counter modified before the retention date and delete the rows from elasticSearch
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setIncludeAndExcludeFields( new String[] { "COUNTER", "Modified", "META_INFO_COUNTER" }, new String[0] ); //No I18N
            BoolQueryBuilder deleteQuery = new BoolQueryBuilder();
            deleteQuery.must(ESQueryUtil.getLessThanRangeQueryBuilder("Modified", this.worker.retentionDateToCheck.getTime()));
            deleteQuery.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", this.webId)); //No I18N
            deleteQuery.must(ESQueryUtil.getTermQueryBuilder("ItemType", SPConstants.ESItemType.LIST_ITEM.ordinal())); //No I18N
            deleteQuery.mustNot(ESQueryUtil.getTermQueryBuilder("FileSystemObjectType", SPConstants.FileSystemObjectType.Folder.ordinal())); //No I18N
            retriever.setQuery(deleteQuery);
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            HashMap<String, ArrayList<String>> filesToDelete = new HashMap<>();
            ArrayList<String> pathIds = new ArrayList<>();
            String defaultPathId = pathId;
            // For example, two hits with PATH_ID "5", the first with COUNTER "10" and
            // META_INFO_COUNTER "11" and the second with only COUNTER "12", give {"5":
            // ["10","11","12"]} and pathIds ["5"]. A path id is added to pathIds only when its
            // list is first created, so each appears once.
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> source = searchHit.getSourceAsMap();
                pathId = source.containsKey("PATH_ID") ? source.get("PATH_ID").toString() : defaultPathId;  //No I18N
                if (filesToDelete.containsKey(pathId) && (source.containsKey("COUNTER") || source.containsKey("META_INFO_COUNTER"))) { //No I18N
                    if( source.containsKey("COUNTER"))
                        filesToDelete.get(pathId).add(source.get("COUNTER").toString());
                    if( source.containsKey("META_INFO_COUNTER"))
                        filesToDelete.get(pathId).add(source.get("META_INFO_COUNTER").toString());
                } else {
                    if (source.containsKey("COUNTER") && source.containsKey("META_INFO_COUNTER")) { //No I18N
                        pathIds.add(pathId);
                        filesToDelete.put(pathId, new ArrayList<>(Arrays.asList(source.get("COUNTER").toString())));
                        filesToDelete.get(pathId).add(source.get("META_INFO_COUNTER").toString());
                    }
                    else if(source.containsKey("COUNTER")) { //No I18N
                        pathIds.add(pathId);
                        filesToDelete.put(pathId, new ArrayList<>(Arrays.asList(source.get("COUNTER").toString())));
                    }
                    else if(source.containsKey("META_INFO_COUNTER")) { //No I18N
                        pathIds.add(pathId);
                        filesToDelete.put(pathId, new ArrayList<>(Arrays.asList(source.get("META_INFO_COUNTER").toString())));
                    }
                }
            }
            // The search documents are deleted before the files; the same query selects both, so
            // both refer to the same set of items.
            ESIndexer.deleteByQueryWithRetry(deleteQuery, indexName);
            // The path id list also goes into the map under the key "PATH_IDS", next to the
            // per-path counter lists that the native delete receives.
            filesToDelete.put("PATH_IDS", pathIds); //No I18N
            this.worker.connectToPath(pathIds);
            StorageManagedNative.deleteData(this.worker.getRepositoryId(), filesToDelete);
        }
        checkForTermination();
        LogWriter.sharepoint.info("Handle Retention completed...");
    }

    public Long getRepositoryId() {
        return this.worker.getRepositoryId();
    }

    public String getSecretKey() {
        return this.worker.getSecretKey();
    }

    /**
     * Holds a list's new token and its expected indexed document count instead of writing the
     * token at once; checkAndUpdateListChangeTokens writes it after the dumpers have flushed.
     */
    public void addListChangeToken(String listGuid, String changeToken, long indexedDocsCount, boolean isChangeTokenUpdate){
        Map<String,Object> backupInfo = new HashMap<>();
        backupInfo.put("CHANGE_TOKEN", changeToken);
        backupInfo.put("LIST_GUID", listGuid);
        backupInfo.put("INDEXED_DOCS_COUNT", indexedDocsCount);
        backupInfo.put("IS_CHANGE_TOKEN_UPDATE",isChangeTokenUpdate);
        this.listsBackupInfo.add(backupInfo);
    }

    /**
     * For each recorded list, the token is written only once the data3 index holds exactly the
     * expected number of documents for that list in this operation. A flag chooses between
     * updating and adding the token. A mismatch does not stop the loop, so other lists still
     * commit their tokens, but the method throws at the end and doBackup then fails the web.
     */
    public void checkAndUpdateListChangeTokens() throws Exception {
        boolean isFailed = false;
        for(Map<String,Object> backupInfo : listsBackupInfo){
            String listGuid = backupInfo.get("LIST_GUID").toString();
            String changeToken = backupInfo.get("CHANGE_TOKEN").toString();
            long indexedDocsCount = (long) backupInfo.get("INDEXED_DOCS_COUNT");
            if(this.isListDumpingSuccessful(indexedDocsCount, listGuid)){
                boolean isChangeTokenUpdate = (boolean) backupInfo.get("IS_CHANGE_TOKEN_UPDATE");
                if(isChangeTokenUpdate){
                    SPBackupUtil.updateChangeToken(SPConstants.SPFileType.LIST_ITEMS.ordinal(), this.siteCollectionId, this.worker.backupJobId, listGuid, changeToken, this.webId);
                } else {
                    SPBackupUtil.addChangeToken(this.worker.backupJobId, this.siteCollectionId, listGuid, changeToken, SPConstants.SPFileType.LIST_ITEMS.ordinal(), this.webId);
                }
            } else {
                isFailed = true;
                LogWriter.sharepoint.severe("List data dumping unsuccessful for list: " + listGuid + ", skipping change token updation...");
            }
        }
        if(isFailed){
            throw new Exception("An internal error occurred. Please retry the backup & retry again.");
        }
    }

    /**
     * Polls the indexed count every 10 seconds for about one minute, which gives roughly six
     * checks, and returns true on the first exact match. A timeout or any exception returns false.
     */
    private boolean isListDumpingSuccessful(long indexedDocsCount, String listGuid) {
        try {
            long startTime = System.currentTimeMillis();
            while((System.currentTimeMillis() - startTime) < 60000){
                if(indexedDocsCount == getItemsIndexedCountAfterRefresh(listGuid)){
                    return true;
                }
                Thread.sleep(10000);
            }
        } catch (Exception e){
            LogWriter.sharepoint.severe("Exception in waitForTreeDocsIndexing: " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Counts data3 documents for this list, web and backup operation. Setting the size to 0
     * fetches only the total hit count and no documents.
     */
    private long getItemsIndexedCountAfterRefresh(String listGuid) {
        ESRetriever retriever = new ESRetriever(this.worker.data3IndexName);
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID",listGuid));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID",this.webId));
        query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_OPERATION_ID",this.worker.backupOperationId));
        retriever.setQuery(query);
        retriever.setSize(0);
        retriever.executeWithRetry();
        return retriever.getTotalHits();
    }

    @Override
    public void terminate(String terminationReason) {
        LogWriter.sharepoint.info("Terminate of WebBackupThread called... webId" + this.webId);
        super.terminate(terminationReason);
        if(!this.isThreadStarted){
            LogWriter.sharepoint.info("Thread is queued webId" + this.webId);
            return;
        }
        if (listBackupThreadPool != null) {
            if(!this.listBackupThreadPool.isTerminated()) {
                this.listBackupThreadPool.terminate(false, true, true, this.terminationReason);
            }
        }
        try {
            while(!this.isTerminated){
                Thread.sleep(2000);
            }
        } catch (Exception ex){
            LogWriter.sharepoint.severe("Exception in webbackupthread terminate: " + LogWriter.getStackTrace(ex));
        }
        LogWriter.sharepoint.info("Terminate of WebBackupThread finished execution...");
    }
}
