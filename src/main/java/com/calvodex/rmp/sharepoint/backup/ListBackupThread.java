/*
 * Backs up one list of a web. It keeps previously stored change tokens for the list, copies
 * list-level data into the data1 index and item records into the data3 index, and reads earlier
 * backed-up items back from Elasticsearch for comparison. run registers with the parent web's
 * pool, loads the stored change tokens into objectTypeVsChangeToken, then passes this object to
 * SPManagedNative.syncListProperties. The public save, update and lookup methods are what a holder
 * of this object can call during that sync. Most steps call checkForTermination before and after
 * their work, so a terminate request stops them between steps; terminate then waits for run's
 * finally block to set isTerminated.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.explorer.SPDataRetriever;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.sharepoint.explorer.SearchFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-list state for one backup pass and delegates transfer counters, errors, repository id,
 * secret key and file paths to the owning WebBackupThread.
 */
public class ListBackupThread extends WorkerThread implements Runnable {
    private String listUrl;
    private JSONObject accountCredentials;
    private String listGuid;
    private String listTitle;
    private WebBackupThread webBackupThread;
    /**
     * Maps an SPFileType ordinal to the change token stored before this run; it is filled once in
     * run and only read afterwards, so containsKey tells whether a token existed when the run
     * began.
     */
    private Map<Integer, Object> objectTypeVsChangeToken;
    /**
     * Counts data3 documents indexed by this thread; its current value is handed over with the
     * LIST_ITEMS change token.
     */
    private AtomicLong data3IndexedDocsCount;
    public boolean isVersionDownload = false;

    public boolean isVersionForceDownload() {
        return isVersionDownload;
    }

    ListBackupThread(WebBackupThread webBackupThread, String listGuid, String listTitle, String listUrl) {
        this.webBackupThread = webBackupThread;
        this.accountCredentials = webBackupThread.accountCredentials;
        this.listGuid = listGuid;
        this.listTitle = listTitle;
        this.listUrl = listUrl;
        this.objectTypeVsChangeToken = new HashMap<>();
        this.data3IndexedDocsCount = new AtomicLong(0);
        // Version download is switched on when SPBackupUtil reports this backup job id among its
        // system params.
        this.isVersionDownload = SPBackupUtil.isBackupIdInSystemParams(this.webBackupThread.worker.backupJobId);
    }


    @Override
    public void run() {
        LogWriter.sharepoint.info("ListBackupThread::run() - " + this.listTitle + " (" + this.listUrl + ")");
        try {
            // Registration comes first so the pool can see this thread; the finally block always
            // unregisters, even after a failure.
            webBackupThread.listBackupThreadPool.register(this);
            //Retrieving Change Tokens
            SPBackupUtil.getChangeTokens(this.webBackupThread.worker.backupJobId, this.webBackupThread.siteCollectionId,
                    this.listGuid, this.objectTypeVsChangeToken, this.webBackupThread.webId);
            LogWriter.sharepoint.info("Syncing List Properties for list: " + this.listTitle + " (" + this.listUrl + ")");
            // Change tokens must already be loaded here, because isHashDifferent,
            // getLastChangeToken and updateChangeToken all read objectTypeVsChangeToken.
            SPManagedNative.syncListProperties(this.accountCredentials, this.webBackupThread.webUrl, this, this.listGuid,
                    this.webBackupThread.worker.retentionDateToCheckStr);
            LogWriter.sharepoint.info("Completed syncing List Properties for list: " + this.listTitle + " (" + this.listUrl + ")");
        } catch (Exception ex) {
            // Failures are logged and recorded as an error for this list title, not rethrown, so
            // run itself never throws.
            LogWriter.sharepoint.severe("Exception in ListBackupThread::doBackup() - " + LogWriter.getStackTrace(ex));
            this.webBackupThread.addListBackupError(this.listTitle, ex.getMessage());
        } finally {
            // Setting isTerminated releases any caller blocked in terminate's polling loop.
            this.isTerminated = true;
            webBackupThread.listBackupThreadPool.unRegister(this);
        }
    }

    /**
     * Returns true when no token is stored for the type or the stored token's string form differs;
     * with a stored token "abc" for type 2, hash "abc" gives false and "abd" gives true, and any
     * hash for an unstored type gives true.
     */
    public boolean isHashDifferent(String hash, int fileType) {
        return !objectTypeVsChangeToken.containsKey(fileType) ||
                ((objectTypeVsChangeToken.containsKey(fileType)) && (!objectTypeVsChangeToken.get(fileType).toString().equals(hash)));
    }

    public ArrayList getBackedUpViewsData() {
        return SPExplorerServer.getViews(webBackupThread.worker.backupJobId, webBackupThread.worker.backupOperationId,
                webBackupThread.webId, this.listGuid);
    }

    /**
     * Mutates the caller's map by stamping operation id, operation time, web and list ids, then
     * indexes it synchronously into data1. The change token is recorded only after indexing
     * succeeds, and a null token skips that step. Exceptions are logged and rethrown.
     */
    public void saveListData(HashMap data, Object changeToken, int spFileType) throws Exception {
        try {
            checkForTermination();
            data.put("BACKUP_OPERATION_ID", webBackupThread.worker.backupOperationId);
            data.put("BACKUP_OPERATION_TIME", webBackupThread.worker.startTime);
            data.put("WEB_ID", webBackupThread.webId);
            data.put("LIST_ID", this.listGuid);
            webBackupThread.worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(
                    webBackupThread.worker.data1IndexName, "_doc").setSource(data));
            if (!Objects.isNull(changeToken)) {
                this.updateChangeToken(spFileType, changeToken.toString());
            }
            checkForTermination();
        } catch (Exception e) {
            LogWriter.sharepoint.severe("ListBackupThread::saveListData() - " + LogWriter.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Tokens for every type except LIST_ITEMS are persisted at once, as an update if one existed
     * at run start and as an add otherwise. The LIST_ITEMS token goes to the web thread together
     * with the number of data3 documents indexed so far.
     */
    private void updateChangeToken(int spFileType, String changeToken) throws Exception {
        checkForTermination();
        if (spFileType != SPConstants.SPFileType.LIST_ITEMS.ordinal()) {
            if (this.objectTypeVsChangeToken.containsKey(spFileType)) {
                SPBackupUtil.updateChangeToken(spFileType, this.webBackupThread.siteCollectionId,
                        webBackupThread.worker.backupJobId, this.listGuid, changeToken, this.webBackupThread.webId);
            } else {
                SPBackupUtil.addChangeToken(webBackupThread.worker.backupJobId,
                        this.webBackupThread.siteCollectionId, this.listGuid, changeToken, spFileType, this.webBackupThread.webId);
            }
        } else {
            this.webBackupThread.addListChangeToken(this.listGuid, changeToken, this.data3IndexedDocsCount.get(),
                    this.objectTypeVsChangeToken.containsKey(spFileType));
        }
        checkForTermination();
    }

    /**
     * Each entry must be a HashMap with a non-null UniqueId. The latest backed-up copy of each id
     * is re-indexed as a deletion record. The transferred count grows by deletedItems.size(), even
     * when fewer sources are found; null or empty input does nothing.
     */
    public void updateDeletedItems(ArrayList deletedItems) throws Exception {
        if (!Objects.isNull(deletedItems) && deletedItems.size() > 0) {
            ArrayList deletedItemsUniqueIds = new ArrayList();
            for (Object itemInfo : deletedItems)
            {
                deletedItemsUniqueIds.add(((HashMap) itemInfo).get("UniqueId").toString());
            }

            ArrayList sourcesOfItems = getLatestSourceOfItems(deletedItemsUniqueIds);
            if (sourcesOfItems.size() > 0) {
                for (Object sourceObj : sourcesOfItems) {
                    Map<String, Object> previousSource = (Map<String, Object>) sourceObj;
                    previousSource.put("LIST_ID", this.listGuid);
                    previousSource.put("WEB_ID", this.webBackupThread.webId);
                    previousSource.put("BACKUP_OPERATION_ID", webBackupThread.worker.backupOperationId);
                    previousSource.put("BACKUP_OPERATION_TIME", webBackupThread.worker.startTime);
                    previousSource.put("IsDeleted", true);
                    // Shift binds tighter than OR, so operation 7 gives (7 << 1) | 1 = 15; the set
                    // low bit marks a deletion, while live records from updateSyncItems get the
                    // even value 14.
                    previousSource.put("DeletionIndicator", webBackupThread.worker.backupOperationId << 1 | 1L);
                    indexData3Document((HashMap) previousSource);
                }
            }
            this.updateTransferredCountAndSize(0, deletedItems.size());
        }
    }

    /**
     * Deletions are written before the new item records of the same batch. Every record in data3
     * is indexed, but only LIST_ITEM records add to the item count; transferredSize is passed
     * through unchanged.
     */
    public void updateSyncItems(ArrayList data3, ArrayList deletedItems, long transferredSize) throws Exception {
        try {
            checkForTermination();
            updateDeletedItems(deletedItems);
            int itemsCount = 0;
            for (Object itemInfo:data3)
            {
                HashMap itemData = (HashMap) itemInfo;
                itemData.put("BACKUP_OPERATION_ID", webBackupThread.worker.backupOperationId);
                itemData.put("BACKUP_OPERATION_TIME", webBackupThread.worker.startTime);
                itemData.put("LIST_ID", this.listGuid);
                itemData.put("WEB_ID", this.webBackupThread.webId);
                // An even indicator marks a live record; see the bucket selector in
                // getListItemRetriever for how the highest indicator decides whether an item is
                // still present.
                itemData.put("DeletionIndicator", webBackupThread.worker.backupOperationId << 1);
                if (itemData.containsKey("FieldValuesAsText"))
                {
                    HashMap fieldValuesAsText = (HashMap) itemData.get("FieldValuesAsText");
                    List<Object> fieldsToRemove = new LinkedList<>();
                    for (Object obj:fieldValuesAsText.entrySet())
                    {
                        Map.Entry entry = (Map.Entry) obj;

                        Object key = entry.getKey();
                        if (entry.getValue() != null)
                        {
                            String value = entry.getValue().toString();
                            // Values longer than 10000 characters are only collected here and
                            // removed after the loop, because removing from the map while
                            // iterating its entry set would throw ConcurrentModificationException.
                            if (value.length() > 10000)
                            {
                                fieldsToRemove.add(key);
                            }
                        }
                    }
                    if (!fieldsToRemove.isEmpty())
                    {
                        LogWriter.sharepoint.info("Keys to be removed: "+fieldsToRemove.toString());
                    }
                    for (Object fieldToRemove:fieldsToRemove)
                    {
                        fieldValuesAsText.remove(fieldToRemove);
                    }
                }
                indexData3Document(itemData);
                // ItemType must be a non-null Integer here, or the cast and unboxing throw.
                if ((int)itemData.get("ItemType") == SPConstants.ESItemType.LIST_ITEM.ordinal())
                {
                    itemsCount++;
                }
            }
            updateTransferredCountAndSize(transferredSize, itemsCount);
            checkForTermination();
        } catch (Exception e) {
            LogWriter.sharepoint.severe("ListBackupThread::updateSyncItems() - " + LogWriter.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Uses the unsynchronized indexDocument on data3Dumper, unlike saveListData, and counts every
     * document, including deletion records.
     */
    private void indexData3Document(HashMap itemData) throws Exception {
        String data3IndexName = webBackupThread.worker.data3IndexName;
        webBackupThread.worker.data3Dumper.indexDocument(new ESIndexer.Document(data3IndexName, "_doc")
                .setSource(itemData));
        this.data3IndexedDocsCount.addAndGet(1);
    }


    /**
     * Returns the token as it stood at run start, or null when none was stored for the type.
     */
    public String getLastChangeToken(int spFileTypeInt) {
        if (this.objectTypeVsChangeToken.containsKey(spFileTypeInt))
            return this.objectTypeVsChangeToken.get(spFileTypeInt).toString();
        return null;
    }

    public String generateNewFilePath() {
        return this.webBackupThread.generateNewFilePath();
    }

    public void updateTransferredSize(long size) throws Exception {
        this.webBackupThread.updateTransferredSize(size);
    }

    public void updateTransferredCountAndSize(long size, long itemsCount) throws Exception {
        this.webBackupThread.updateTransferredCountAndSize(size, itemsCount);
    }

    public void addListBackupError(String errorMessage) {
        this.webBackupThread.addListBackupError(this.listTitle, errorMessage);
    }

    public Long getRepositoryId() {
        return this.webBackupThread.getRepositoryId();
    }

    public String getSecretKey() {
        return this.webBackupThread.getSecretKey();
    }

    /**
     * Builds the Id range between lastScanItemId and currentScanItemId through ESQueryUtil; note
     * the argument order is reversed relative to the parameter list.
     */
    public ArrayList getItemsData2ByRange(int currentScanItemId, int lastScanItemId) throws Exception {
        return getBackedUpItemsData2(ESQueryUtil.getRangeQueryBuilder("Id", lastScanItemId, currentScanItemId));
    }

    /**
     * Strict bounds exclude both ends: last 10 and current 20 match Ids 11 through 19.
     */
    public ArrayList getItemsData2ByRangeWithoutEquals(int currentScanItemId, int lastScanItemId) throws Exception {
        return getBackedUpItemsData2(new RangeQueryBuilder("Id").gt(lastScanItemId).lt(currentScanItemId));
    }

    public ArrayList getItemsData2ByLessThanQuery(int lastScanItemId) throws Exception {
        return getBackedUpItemsData2(ESQueryUtil.getLessThanRangeQueryBuilder("Id", lastScanItemId));
    }

    public ArrayList getItemsData2ByGreaterThanQuery(int currentScanItemId) throws Exception {
        return getBackedUpItemsData2(ESQueryUtil.getGreaterThanRangeQueryBuilder("Id", currentScanItemId));
    }

    public ArrayList getItemsData2(ArrayList itemUniqueIds) throws Exception {
        return getBackedUpItemsData2(ESQueryUtil.getTermsQueryBuilder("UniqueId", itemUniqueIds));
    }

    public ArrayList getBackedUpAttachmentsOrWebPartsData2(ArrayList itemUniqueIds, int itemType) throws Exception {
        return getBackedUpAttachmentsOrWebPartsData2(ESQueryUtil.getTermsQueryBuilder("ItemUniqueId", itemUniqueIds), itemType);
    }

    /**
     * Searches the data3 indices of every operation of this job through the wildcard pattern,
     * keeping only the listed fields. A JSONException is logged and the list gathered so far,
     * possibly empty, is returned.
     */
    private ArrayList getBackedUpAttachmentsOrWebPartsData2(QueryBuilder queryBuilder, int itemType) throws Exception {
        ArrayList attachmentsOrWebPartsData2 = new ArrayList();

        try {
            checkForTermination();
            String data3IndexName = "spdata_3_" + webBackupThread.worker.backupJobId + "_*";
            SearchFilter searchFilter = new SearchFilter(data3IndexName, this.webBackupThread.webId, listGuid,
                    webBackupThread.worker.backupOperationId, null, SPConstants.DataRetrievalType.BACKUP,
                    SPConstants.ESItemType.fromInt(itemType));
            searchFilter.includeFields = new String[]{"UniqueId", "ModifiedTime", "ContentVersion", "ItemUniqueId",
                    "ItemId", "Hash"};
            searchFilter.additionalQuery = queryBuilder;
            JSONObject retVal = SPDataRetriever.getAttachmentsOrWebPartsData(searchFilter);
            List<SearchHit> searchHits = (List<SearchHit>) retVal.get("SEARCH_HITS");
            for (SearchHit searchHit : searchHits) {
                attachmentsOrWebPartsData2.add(searchHit.getSourceAsMap());
            }
            checkForTermination();
        } catch (JSONException e) {
            LogWriter.sharepoint.severe(LogWriter.getStackTrace(e));
        }

        return attachmentsOrWebPartsData2;
    }

    /**
     * Returns one map per item bucket. The bucket's top hit, with the highest VersionId and then
     * the highest BACKUP_OPERATION_ID, becomes the item source. A VERSIONS list is attached
     * holding the newest-operation copy of each version id, each with its operation's secret key.
     */
    private ArrayList getBackedUpItemsData2(QueryBuilder additionalQuery) throws Exception {
        checkForTermination();
        ArrayList<HashMap> listItemsData2 = new ArrayList<>();
        ESRetriever esRetriever = getListItemRetriever(SPConstants.ESItemType.LIST_ITEM, additionalQuery);
        esRetriever.executeWithRetry();
        ParsedComposite composite = esRetriever.getAggregations().get("SP_LIST_ITEMS");
        List<ParsedComposite.ParsedBucket> terms = composite.getBuckets();
        for (ParsedComposite.ParsedBucket bucket : terms) {
            Filter filterItemsAggregation = bucket.getAggregations().get("FILTER_ITEMS");
            Aggregations filterItemsSubAggs = filterItemsAggregation.getAggregations();
            TopHits topHitsByVidBoid = filterItemsSubAggs.get("TOP_HIT_BY_VID_BOID");
            // The first hit always exists because the outer query already restricts ItemType to
            // the same value FILTER_ITEMS filters on, so every document in the bucket passes the
            // filter.
            HashMap listItemSource = (HashMap) topHitsByVidBoid.getHits().getHits()[0].getSourceAsMap();
            ArrayList versions = new ArrayList();
            listItemSource.put("VERSIONS", versions);
            Terms groupByVidTerms = filterItemsSubAggs.get("GROUP_BY_VERSION_ID");
            List<Terms.Bucket> groupByVidBuckets = (List<Terms.Bucket>) groupByVidTerms.getBuckets();
            for (Terms.Bucket entry : groupByVidBuckets) {
                TopHits versionTopHitByBoid = entry.getAggregations().get("VERSION_TOP_HIT_BY_BOID");
                SearchHit versionTopSearchHit = versionTopHitByBoid.getHits().getHits()[0];
                Map<String, Object> versionTopHitSource = versionTopSearchHit.getSourceAsMap();
                // Records without PATH_ID keep a raw COUNTER, which is replaced by the full file
                // path built from job, site collection and web ids.
                if (!versionTopHitSource.containsKey("PATH_ID") && versionTopHitSource.containsKey("COUNTER")) {
                    versionTopHitSource.put("COUNTER", buildSPFilePath(versionTopHitSource.get("COUNTER").toString()));
                }
                // The secret key is looked up per version, since versions can come from different
                // backup operations.
                versionTopHitSource.put("SECRET_KEY", webBackupThread.worker.getSecretKeyByBackupOperationId
                        (Long.parseLong(versionTopHitSource.get("BACKUP_OPERATION_ID").toString())));
                versions.add(versionTopHitSource);
            }
            listItemsData2.add(listItemSource);
        }
        checkForTermination();
        return listItemsData2;
    }

    public String buildSPFilePath(String counter) {
        return SPBackupUtil.buildSPFilePath(webBackupThread.worker.backupJobId, this.webBackupThread.siteCollectionId,
                this.webBackupThread.webId, counter);
    }

    /**
     * Size 0 and excluding all source fields mean only aggregation results come back. Buckets are
     * keyed by UniqueId, ParentUniqueId and FileDirRef together, so the same UniqueId stored under
     * different parents or folders forms separate buckets.
     */
    private ESRetriever getListItemRetriever(SPConstants.ESItemType esItemType, QueryBuilder additionalQuery) throws Exception {
        checkForTermination();
        String[] includeFields = new String[]{"UniqueId", "ParentUniqueId", "FileDirRef", "Id", "VersionId",
                "owshiddenversion", "COUNTER", "DocConcurrencyNumber", "ItemType", "FileSystemObjectType",
                "HasUniqueRoleAssignments", "META_INFO_HASH", "BACKUP_OPERATION_ID", "PATH_ID"};
        String data3IndexName = "spdata_3_" + webBackupThread.worker.backupJobId + "_*";
        ESRetriever retriever = new ESRetriever(data3IndexName);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(new String[]{}, new String[]{"*"});
        BoolQueryBuilder query = getQueryBuilder(esItemType, additionalQuery);
        retriever.setQuery(query);
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
        sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId"));
        sources.add(new TermsValuesSourceBuilder("BY_PARENT_UNIQUE_ID").field("ParentUniqueId"));
        sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
        aggregationBuilder.size(10000);
        Map<String, String> bucketsPathsMap = new HashMap<>();
        bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
        List<SortBuilder<?>> sortBuilders = new ArrayList<>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        // MAX_DEL_INDICATOR takes the largest DeletionIndicator in each bucket, and FILTER_BUCKET
        // keeps the bucket only when that value is even. For operation ids a < b, 2a + 1 < 2b, so
        // the later operation decides: deleted in 7 (15), then live in 9 (18), gives 18 and the
        // item is kept; live in 7 (14), then deleted in 9 (19), gives 19 and the item is dropped.
        aggregationBuilder.subAggregation(
                AggregationBuilders.filter("FILTER_ITEMS", ESQueryUtil.getTermQueryBuilder("ItemType", esItemType.ordinal()))
                        .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HIT_BY_VID_BOID", 1, sortBuilders, includeFields, new String[]{}))
                        .subAggregation(
                                ESQueryUtil.getTermsAggregationBuilder("GROUP_BY_VERSION_ID", "VersionId").size(25000)
                                        .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("VERSION_TOP_HIT_BY_BOID", 1, sortBuilders, includeFields, new String[]{})))
        ).subAggregation(
                AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator")
        ).subAggregation(
                PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
        retriever.setAggregation(aggregationBuilder);
        checkForTermination();
        return retriever;
    }

    /**
     * Restricts results to this list, web and item type, and bounds BACKUP_OPERATION_ID above by
     * the current operation through ESQueryUtil's less-than range, so records from earlier
     * operations are what is compared.
     */
    private BoolQueryBuilder getQueryBuilder(SPConstants.ESItemType esItemType, QueryBuilder additionalQuery) throws Exception {
        checkForTermination();
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", listGuid));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", this.webBackupThread.webId));
        query.must(ESQueryUtil.getTermQueryBuilder("ItemType", esItemType.ordinal()));
        query.must(ESQueryUtil.getLessThanRangeQueryBuilder("BACKUP_OPERATION_ID", webBackupThread.worker.backupOperationId));
        if (!Objects.isNull(additionalQuery))
            query.must(additionalQuery);
        checkForTermination();
        return query;
    }

    /**
     * Unlike getQueryBuilder, this has no operation-id bound and no deletion filter. It takes the
     * top hit per UniqueId, sorted by VersionId then operation id descending, over up to 10000
     * terms buckets.
     */
    private ArrayList getLatestSourceOfItems(QueryBuilder additionalQuery, String[] includeFields) throws Exception {
        checkForTermination();
        ArrayList sourcesOfItems = new ArrayList();
        String data3IndexName = "spdata_3_" + webBackupThread.worker.backupJobId + "_*";

        ESRetriever retriever = new ESRetriever(data3IndexName);

        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", this.listGuid));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", this.webBackupThread.webId));
        query.must(ESQueryUtil.getTermQueryBuilder("ItemType", SPConstants.ESItemType.LIST_ITEM.ordinal()));
        query.must(additionalQuery);

        retriever.setQuery(query);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(new String[]{}, new String[]{"*"});
        List<SortBuilder<?>> sortBuilders = new ArrayList<>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        AggregationBuilder termsAgg = ESQueryUtil.getTermsAggregationBuilder("BY_UNIQUE_ID", "UniqueId",
                10000L, null, null)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HIT_BY_VID_BOID", 1, sortBuilders, includeFields, new String[]{}));

        retriever.setAggregation(termsAgg);

        retriever.executeWithRetry();
        Terms terms = retriever.getAggregations().get("BY_UNIQUE_ID");
        List<? extends Terms.Bucket> termsList = terms.getBuckets();
        for (Object termObj : termsList) {
            Terms.Bucket entry = (Terms.Bucket) termObj;
            TopHits topHits = entry.getAggregations().get("TOP_HIT_BY_VID_BOID");
            SearchHit hit = topHits.getHits().getHits()[0];
            sourcesOfItems.add(hit.getSourceAsMap());
        }
        checkForTermination();
        return sourcesOfItems;
    }

    /**
     * Fetches only identity and location fields, enough to build the deletion records in
     * updateDeletedItems.
     */
    public ArrayList getLatestSourceOfItems(ArrayList listItemUniqueIds) throws Exception {
        return getLatestSourceOfItems(ESQueryUtil.getTermsQueryBuilder("UniqueId", listItemUniqueIds),
                new String[]{"Id", "UniqueId", "ParentUniqueId", "FileDirRef", "ItemType", "FileSystemObjectType"});
    }

    /**
     * Blocks the caller after signalling termination, polling every 2 seconds until run's finally
     * block sets isTerminated; an interrupt during the sleep is logged and ends the wait.
     */
    @Override
    public void terminate(String terminationReason) {
        LogWriter.sharepoint.info("Terminate of ListBackupThread called...");
        super.terminate(terminationReason);
        try {
            while (!this.isTerminated) {
                Thread.sleep(2000);
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in listbackupthread terminate: " + LogWriter.getStackTrace(ex));
        }
        LogWriter.sharepoint.info("Terminate of ListBackupThread finished execution");
    }
}
