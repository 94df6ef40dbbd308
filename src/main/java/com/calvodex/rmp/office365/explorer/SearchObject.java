/*
 * Runs searches over mailbox backups stored in Elasticsearch indices named per backup, and returns
 * for each mailbox a page of items, a total count and the backup point used. It also keeps a
 * process-wide list of mailboxes whose backup data still has to be removed. The constructor fixes
 * one backup identifier per mailbox, and getRetrieverQuery turns that identifier and the
 * SearchFilter into a bool query that the paging, counting and deleted-item helpers all reuse.
 * getSearchHits pages through a composite aggregation keyed by item id and takes the newest record
 * of each bucket, while getSearchHitsByIdsQuery runs a plain sorted search instead. The static
 * methods load pending deletions from the RMPO365MailboxesToBeDeleted table once, add to them, and
 * clear them in preCheckForIndicesToBeDeleted, all while holding one shared lock.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.ESRetrieverThread;
import com.calvodex.rmp.es.ESRetrieverThreadPool;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchObject {
    /**
     * Maps each mailbox id to the backup identifier that bounds its search. The constructor fills
     * it, the query builders read it, and it is reported back to callers as "backupIdentifier".
     */
    HashMap<Long, Long> mailboxSpecificBackupIdentifiers = new HashMap<Long, Long>();
    /**
     * Worker pool with five threads that runs the first request for every mailbox in parallel;
     * each of the two search methods shuts it down once its batch has been dispatched.
     */
    private ESRetrieverThreadPool esRetrieverThreadPool = new ESRetrieverThreadPool(5);
    private SearchFilter searchFilter;
    /**
     * Sum of the per-mailbox totals from the last call to getSearchHits, getSearchHitsByIdsQuery
     * or getMailboxwiseTotalHits; each of these resets it to zero before adding.
     */
    private long totalHits;
    /**
     * Set by getSearchHits whenever any retriever reports a failure and never cleared, so it
     * covers every call made on this instance.
     */
    private boolean failed = false;
    /**
     * Static map from backup id to the mailbox ids whose data for that backup still has to be
     * deleted. It stays null until initializeFailedToDeleteList loads it, and every access happens
     * while holding LOCK.
     */
    private static HashMap<Long, ArrayList<Long>> failedToDeleteList = null;
    private static final Object LOCK = new Object();

    /**
     * Resolves a backup identifier for each mailbox in the filter. A value in the filter's
     * per-mailbox JSON, keyed by the mailbox id as a string, takes precedence; otherwise the value
     * comes from O365ExplorerServer using the filter's overall backup identifier and backup id. If
     * an exception is thrown, the remaining mailboxes get no entry, and later lookups for them
     * return null.
     */
    public SearchObject(SearchFilter searchFilter) {
        this.searchFilter = searchFilter;
        try {
            for (Long mailboxId : searchFilter.mailboxes) {
                // The fallback is passed as an argument to optLong, so it is computed for every
                // mailbox even when the JSON already holds a value.
                mailboxSpecificBackupIdentifiers.put(mailboxId, searchFilter.mailboxSpecificBackupIdentifiers.optLong(mailboxId.toString(), O365ExplorerServer.getMailboxSpecificBackupIdentifier(mailboxId, searchFilter.backupIdentifier, searchFilter.backupId)));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.SearchObject: " + LogWriter.getStackTrace(e));
        }
    }

    public long getTotalHits() {
        return totalHits;
    }

    private void setFailed() {
        this.failed = true;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Returns the Elasticsearch document ids of the newest record of each item in the mailbox,
     * either at the backup point or up to it, after applying the selected and unselected lists. It
     * works in two phases: a cardinality request estimates how many distinct items exist, and then
     * a partitioned terms aggregation lists them.
     */
    private ArrayList<String> getItemsIdsUsingAggregation(long mailboxId) {
        ArrayList<String> itemIds = new ArrayList<String>();
        try {
            String indexName = "o365mailboxcontent_" + searchFilter.backupId + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
            // When only changes at the backup point are wanted, the identifier must match exactly;
            // otherwise every record up to and including that identifier counts.
            if (searchFilter.includeOnlyChangesAtBackupPoint) {
                query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", mailboxSpecificBackupIdentifiers.get(mailboxId)));
            } else {
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", mailboxSpecificBackupIdentifiers.get(mailboxId)));
            }
            retriever.setQuery(query);
            retriever.setSize(0);
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "ITEM_ID"));
            retriever.executeWithRetry();
            Aggregations aggregations = retriever.getAggregations();
            // Cardinality is approximate, so the estimate is padded by half and then by one. For
            // example, 20000 distinct items give ceil(30000)+1 = 30001, and 30001/10000.0 = 3.0001
            // rounds up to 4 partitions. Zero items give 1, so at least one partition request is
            // always made.
            long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5 ) + 1;
            int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
            if(numberOfPartitions == 0) {
                numberOfPartitions = 1;
            }
            for(int i = 0; i < numberOfPartitions; i++) {
                retriever = new ESRetriever(indexName);
                retriever.setQuery(query);
                retriever.setSize(0);
                // Each partition request asks for up to the full estimate of buckets, so no single
                // partition truncates its share. The single top hit per item is the record with
                // the highest BACKUP_IDENTIFIER, that is, the newest version. In restore mode the
                // hit's source is limited to BACKUP_IDENTIFIER and ITEM_ID.
                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "ITEM_ID", approximateItems, i, numberOfPartitions).subAggregation(
                        (searchFilter.forRestore ?            //No I18N
                                ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc",
                                        new String[]{"BACKUP_IDENTIFIER", "ITEM_ID"}, new String[] {}) :
                                ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", false) )//No I18N
                ));
                retriever.executeWithRetry();
                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List<? extends Terms.Bucket> termsList = terms.getBuckets();

                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = termsList.get(j).getAggregations().get("TOP_HITS");
                    // A terms bucket exists only if it holds at least one document, so the first
                    // top hit is always present.
                    SearchHit hit = topHits.getHits().getHits()[0];
                    String docId = hit.getId();
                    // selectedItems acts as an allow list and unselectedItems as a deny list, and
                    // both are compared against document ids. A null list disables that check.
                    if((searchFilter.selectedItems == null || searchFilter.selectedItems.contains(docId)) &&
                            (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId))) {
                        itemIds.add(docId);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getItemsIdsUsingAggregation: " + LogWriter.getStackTrace(e));
            // On any failure an empty list is returned rather than the ids gathered so far.
            // getRetrieverQuery then adds an ids query with no ids, which matches no documents.
            return new ArrayList<String>();
        }
        return itemIds;
    }

    /**
     * Returns the ITEM_ID values, not document ids, of items that have a Deleted record visible
     * under getRetrieverQuery. getRetriever excludes these items from the paged results. The
     * estimate and partitioning work the same way as in getItemsIdsUsingAggregation.
     */
    private ArrayList<String> getDeletedItemIds(long mailboxId) {
        ArrayList<String> itemIds = new ArrayList<String>();
        try {
            String indexName = "o365mailboxcontent_" + searchFilter.backupId + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = getRetrieverQuery(mailboxId);
            // The Deleted clause is added to the shared query, so only Deleted records are counted
            // and the top hit of each bucket is the newest Deleted record of that item.
            query.must(ESQueryUtil.getTermQueryBuilder("ITEM_CLASS", "Deleted"));
            retriever.setQuery(query);
            retriever.setSize(0);
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "ITEM_ID"));
            retriever.executeWithRetry();
            Aggregations aggregations = retriever.getAggregations();
            long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
            int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
            if(numberOfPartitions == 0) {
                numberOfPartitions = 1;
            }
            for (int i = 0; i < numberOfPartitions; i++) {
                retriever = new ESRetriever(indexName);
                retriever.setQuery(query);
                retriever.setSize(0);
                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "ITEM_ID", approximateItems, i, numberOfPartitions).subAggregation(
                        ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc",
                                new String[]{"BACKUP_IDENTIFIER", "ITEM_ID"}, new String[]{})
                ));
                retriever.executeWithRetry();
                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List<? extends Terms.Bucket> termsList = terms.getBuckets();

                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = termsList.get(j).getAggregations().get("TOP_HITS");
                    SearchHit hit = topHits.getHits().getHits()[0];
                    String docId = hit.getId();
                    if((searchFilter.selectedItems == null || searchFilter.selectedItems.contains(docId)) &&
                            (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId))) {
                        // The ITEM_ID field is returned from the hit source because the caller
                        // excludes items with a terms query on ITEM_ID; the source is limited to
                        // that field and BACKUP_IDENTIFIER.
                        itemIds.add(hit.getSourceAsMap().get("ITEM_ID").toString());
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getDeletedItemIds: " + LogWriter.getStackTrace(e));
            return new ArrayList<String>();
        }
        return itemIds;
    }
    /**
     * Counts the items of one mailbox that have no Deleted record at all, after the selection
     * lists are applied. It pages a composite aggregation on ITEM_ID, 10000 buckets per request,
     * until no after key is returned.
     */
    private long getTotalHits(long mailboxId) {
        long totalHits = 0;
        try {
            String indexName = "o365mailboxcontent_" + searchFilter.backupId + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = getRetrieverQuery(mailboxId);
            CompositeValuesSourceBuilder<?> itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID")
                    .field("ITEM_ID");
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            sources.add(itemIdBuilder);
            Map<String, String> bucketsPathsMap = new HashMap<>();
            // The selector reads the doc count of IS_DELETED_COUNT inside REMOVE_DELETED and keeps
            // a bucket only if that count is below one. For example, an item with records at
            // identifiers 3 and 5, where the record at 5 is Deleted, has a count of 1 and is
            // dropped from the count.
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "REMOVE_DELETED>IS_DELETED_COUNT._count");
            Map<String, Object> afterKey = null;
            do {
                retriever = new ESRetriever(indexName);
                retriever.setQuery(query);
                retriever.setSize(0);
                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("MAILBOX_ITEMS", sources);
                aggregationBuilder.size(10000);
                if (afterKey != null) {
                    aggregationBuilder.aggregateAfter(afterKey);
                }

                // Drop item buckets that contain a deleted record
                aggregationBuilder
                        .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId))
                                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", false))
                                .subAggregation(AggregationBuilders.filter("IS_DELETED_COUNT", QueryBuilders.termQuery("ITEM_CLASS", "Deleted"))))
                        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("params.DELETED_ITEMS_REMOVER < 1")));


                retriever.setAggregation(aggregationBuilder);
                retriever.executeWithRetry();

                Aggregations aggregations = retriever.getAggregations();
                ParsedComposite composite = aggregations.get("MAILBOX_ITEMS");
                List<? extends ParsedComposite.ParsedBucket> terms = composite.getBuckets();
                for (int j = 0; j < terms.size(); j++) {
                    ParsedComposite.ParsedBucket bucket = terms.get(j);
                    Filter deletedItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
                    TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HITS");
                    SearchHit hit = topHits.getHits().getHits()[0];
                    String docId = hit.getId();
                    if((searchFilter.selectedItems == null || searchFilter.selectedItems.contains(docId)) &&
                            (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId))) {
                        totalHits++;
                    }
                }
                // Each request resumes after the previous page's after key; a null after key means
                // all buckets have been read and ends the loop.
                afterKey = composite.afterKey();
            } while (afterKey != null);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getTotalHits: " + LogWriter.getStackTrace(e));
            // Any failure counts as zero, so getSearchHits reports the mailbox as empty and
            // getMailboxwiseTotalHits leaves it out.
            return 0;
        }
        return totalHits;
    }

    /**
     * Returns one result map per mailbox, holding the page of items, the after key, the total, the
     * backup identifier and an optional sum, or null if an exception escapes. It first runs the
     * first-page request for every mailbox in parallel. It then walks the mailboxes one at a time,
     * fetching more pages only when the first response did not fill the page.
     */
    public ArrayList<HashMap<String, Object>> getSearchHits() {
        try {
            HashMap<Long, ESRetriever> retrievers = new HashMap<Long, ESRetriever>();
            JSONArray includeFields;
            // Explicit include fields take precedence, then the fixed restore field set; otherwise
            // the UI fields for the folder type are merged with the common ones, and Importance,
            // ITEM_ID and BACKUP_IDENTIFIER are added.
            if (searchFilter.includeFields != null) {
                includeFields = searchFilter.includeFields;
            } else if (searchFilter.forRestore) {
                includeFields = new JSONArray(MailboxExplorerConstants.restoreDataFields);
            } else {
                JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(searchFilter.folderType);
                includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"),
                        MailboxExplorerConstants.commonUIFields).put("Importance");
                includeFields.put("ITEM_ID");
                includeFields.put("BACKUP_IDENTIFIER");
            }
            if (searchFilter.advancedSearch) {
                // put appends to the same array object, so an includeFields array supplied through
                // the filter also gains PARENT_FOLDER_NAME.
                includeFields.put("PARENT_FOLDER_NAME");
            }
            // Each retriever is stored by mailbox, so its response can be read once the pool has
            // finished.
            for (Long mailboxId : searchFilter.mailboxes) {
                ESRetriever retriever = getRetriever(mailboxId, includeFields, searchFilter.size);
                esRetrieverThreadPool.runTask(new ESRetrieverThread(retriever));
                retrievers.put(mailboxId, retriever);
            }
            esRetrieverThreadPool.shutDown();
            // Polls every millisecond until all tasks have finished; the responses are read only
            // after this loop.
            while (!esRetrieverThreadPool.isTerminated()) {
                Thread.sleep(1);
            }
            totalHits = 0;
            ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
            // Iteration follows HashMap key order, not the order of searchFilter.mailboxes, so the
            // result list may be in a different order.
            for (Long mailbox : retrievers.keySet()) {
                HashMap<String, Object> searchResults = new HashMap<String, Object>();
                ESRetriever retriever = retrievers.get(mailbox);
                if (retriever.isFailed()) {
                    setFailed();
                }
                List<SearchHit> searchHitList = new ArrayList<SearchHit>();

                Map<String, Object> afterKey = null;
                // With needTotal the count is computed now by a full composite scan; otherwise the
                // count carried in the filter from an earlier call is reused. A zero total skips
                // paging entirely.
                long totalHits = (searchFilter.needTotal) ? getTotalHits(mailbox) : searchFilter.totalHits;
                if (totalHits > 0) {
                    int sizeNeeded = searchFilter.size;
                    // On the last forward page, only the remainder is requested. For example, a
                    // total of 45, a size of 20 and pageNo 2 give 45/20 = 2, which equals pageNo,
                    // and 45%20 = 5, so 5 items are requested. With pageNo 1 the quotient does not
                    // match, and all 20 are requested.
                    if (!searchFilter.reverseSearch && ((totalHits) / searchFilter.size) == searchFilter.pageNo && (totalHits) % searchFilter.size > 0) {
                        sizeNeeded = (int) ((totalHits) % searchFilter.size);
                    }
                    int i = 0;
                    while (true) {
                        // The first pass reuses the response already fetched by the pool. Later
                        // passes build a new request with sizeNeeded that starts from
                        // searchFilter.afterKey.
                        if (i > 0) {
                            retriever = getRetriever(mailbox, includeFields, sizeNeeded);
                            retriever.executeWithRetry();
                            if (retriever.isFailed()) {
                                setFailed();
                            }
                        }
                        ParsedComposite composite = retriever.getAggregations().get("MAILBOX_ITEMS");
                        List<? extends ParsedComposite.ParsedBucket> terms = composite.getBuckets();
                        // Writing the response's after key into the filter is what makes
                        // getRetriever's next request continue after this page. The value stays on
                        // the filter after this method returns and also applies to later mailboxes
                        // that need another request.
                        searchFilter.afterKey = afterKey = composite.afterKey();
                        for (Object term : terms) {
                            ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
                            Filter deletedItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
                            TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HITS");

                            SearchHit hit = topHits.getHits().getHits()[0];
                            // Once the page is full, no more buckets are taken. afterKey then
                            // holds the key of the last bucket added, which is returned so the
                            // next page can resume right after it.
                            if (searchHitList.size() == sizeNeeded) {
                                break;
                            }
                            searchHitList.add(hit);
                            afterKey = bucket.getKey();
                        }
                        i++;
                        // The loop stops once the page is full, or when a request returns no
                        // more buckets.
                        if (searchHitList.size() >= sizeNeeded || terms.isEmpty()) {
                            // In reverse mode the collected hits are put back in the opposite
                            // order, and the last-page trimming above is not applied.
                            if (searchFilter.reverseSearch) {
                                Collections.reverse(searchHitList);
                            }
                            break;
                        }
                    }
                }
                searchResults.put("mailboxId", mailbox);
                searchResults.put("items", searchHitList);
                // When no page was fetched the after key is still null, so an empty map is
                // returned and callers always receive a map.
                searchResults.put("afterKey", (afterKey == null ? new HashMap<String, Object>() : afterKey));
                searchResults.put("total", totalHits);
                searchResults.put("backupIdentifier", mailboxSpecificBackupIdentifiers.get(mailbox));
                if (searchFilter.needSum) {
                    // The sum is read from whichever retriever was executed last for this mailbox.
                    searchResults.put("sumValue", ((Sum) retriever.getAggregations().get("sum_aggr")).getValue());
                }
                returnValue.add(searchResults);
                // The local totalHits hides the field of the same name; the field accumulates
                // across mailboxes here.
                this.totalHits += totalHits;
            }
            return returnValue;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getSearchHits: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns only the counts, as a JSON array in searchFilter.mailboxes order. Mailboxes with a
     * zero count, including those whose count failed, are left out. Returns null if an exception
     * escapes.
     */
    public JSONArray getMailboxwiseTotalHits() {
        try {
            totalHits = 0;
            JSONArray returnValue = new JSONArray();
            for (Long mailboxId : searchFilter.mailboxes) {
                JSONObject searchResults = new JSONObject();
                long totalHits = getTotalHits(mailboxId);
                if (totalHits == 0) {
                    continue;
                }
                searchResults.put("mailboxId", mailboxId);
                searchResults.put("total", totalHits);
                searchResults.put("backupIdentifier", mailboxSpecificBackupIdentifiers.get(mailboxId));
                returnValue.put(searchResults);
                this.totalHits += totalHits;
            }
            return returnValue;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getMailboxwiseTotalHits: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Builds, but does not run, the composite-aggregation request for one page of a mailbox. It
     * returns null if building fails.
     */
    private ESRetriever getRetriever(Long mailboxId, JSONArray includeFields, Integer size) {
        try {
            String indexName = "o365mailboxcontent_" + searchFilter.backupId + "_*";
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = getRetrieverQuery(mailboxId);
            // getDeletedItemIds sends its own requests and calls getRetrieverQuery again, so the
            // id aggregation in getRetrieverQuery can run twice for one page.
            query.mustNot(ESQueryUtil.getTermsQueryBuilder("ITEM_ID", getDeletedItemIds(mailboxId)));
            retriever.setQuery(query);
            retriever.setSize(0);
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            // The sort field comes before ITEM_ID among the sources, so buckets are ordered by the
            // sort value with ties broken by item id, both in the same direction.
            if (searchFilter.sortField != null) {
                CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD")
                        .field(searchFilter.sortField)
                        .order(searchFilter.isAscending ? "asc" : "desc");
                // missingObject gives documents that lack the sort field a substitute value.
                // Otherwise missingBucket keeps those documents in a bucket with a null key, so
                // they are not dropped.
                if(searchFilter.missingObject != null) {
                    sortFieldBuilder.missing(searchFilter.missingObject);
                } else {
                    sortFieldBuilder.missingBucket(true);
                }
                sources.add(sortFieldBuilder);
            }
            CompositeValuesSourceBuilder<?> itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID")
                    .field("ITEM_ID")
                    .order(searchFilter.isAscending ? "asc" : "desc");
            sources.add(itemIdBuilder);
            CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("MAILBOX_ITEMS", sources);

            aggregationBuilder.size(size);
            // Elasticsearch requires the after key to use the same source names as built here,
            // BY_SORT_FIELD when a sort field is set and BY_ITEM_ID. An empty map is treated as a
            // request for the first page.
            if (searchFilter.afterKey != null && searchFilter.afterKey.size() > 0) {
                aggregationBuilder.aggregateAfter(searchFilter.afterKey);
            }

            // The newest record of each bucket is returned, with its source limited to
            // includeFields.
            aggregationBuilder.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId))
                                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", JSONArrayUtil.toStringArray(includeFields), new String[]{})));
            retriever.setAggregation(aggregationBuilder);
            if (searchFilter.needSum) {
                retriever.setAggregation(ESQueryUtil.getSumAggregationBuilder("sum_aggr", searchFilter.sumField));
            }
            return retriever;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getSearchHits: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Builds the bool query shared by the page, count and deleted-item requests. It combines the
     * mailbox, the backup bound, the optional folder and item type, an optional restriction to
     * each item's newest record, and the user filter groups.
     */
    private BoolQueryBuilder getRetrieverQuery(Long mailboxId) {
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
        if (searchFilter.includeOnlyChangesAtBackupPoint) {
            query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", mailboxSpecificBackupIdentifiers.get(mailboxId)));
        } else {
            query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", mailboxSpecificBackupIdentifiers.get(mailboxId)));
        }
        // Restricts the search to direct children of the chosen parent folder, when one is set.
        if (searchFilter.parentId != null) {
            query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", searchFilter.parentId));
        }
        if (searchFilter.advancedSearch) {
            query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", searchFilter.folderType));
        }
        // The ids restriction keeps only each item's newest record, so the user filter is tested
        // against an item's latest state, and a sort-field bucket cannot repeat an item whose
        // older records held a different sort value. An empty id list matches nothing.
        if(searchFilter.selectedItems != null || searchFilter.unselectedItems != null || searchFilter.filter != null || searchFilter.sortField != null) {
            ArrayList<String> itemIds = getItemsIdsUsingAggregation(mailboxId);
            query.must(ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[0])));
        }
        // The filter is an array of groups, and each group is an array of elements. For example,
        // [[a],[b with operator "and"]] builds group a, makes it the whole filter because its
        // first element has no operator, and then combines it with b using must.
        BoolQueryBuilder filterQuery = new BoolQueryBuilder();
        if (searchFilter.filter != null) {
            for (int groupIndex = 0; groupIndex < searchFilter.filter.length(); groupIndex++) {
                BoolQueryBuilder groupQuery = new BoolQueryBuilder();
                try {
                    JSONArray filterGroup = searchFilter.filter.getJSONArray(groupIndex);
                    String groupOperator = null;
                    for (int elementIndex = 0; elementIndex < filterGroup.length(); elementIndex++) {
                        JSONObject filterElement = filterGroup.getJSONObject(elementIndex);
                        BoolQueryBuilder elementQuery = getFilterElementQuery(filterElement);
                        String elementOperator = null;
                        // The first element's operator decides how the whole group joins the
                        // groups before it, not how the element joins its own group.
                        if (elementIndex == 0) {
                            groupOperator = filterElement.optString("operator", "null");
                        } else {
                            elementOperator = filterElement.optString("operator", "null");
                        }
                        // The first element starts the group. Later elements join it left to
                        // right: "and" puts both in must, and any other value, including a missing
                        // one, puts both in should, so at least one side has to match.
                        if (elementOperator == null) {
                            groupQuery = elementQuery;
                        } else if (elementOperator.equalsIgnoreCase("and")) {
                            groupQuery = new BoolQueryBuilder()
                                    .must(groupQuery)
                                    .must(elementQuery);
                        } else {
                            groupQuery = new BoolQueryBuilder()
                                    .should(groupQuery)
                                    .should(elementQuery);
                        }
                    }
                    // A group whose first element has no operator replaces the filter built so
                    // far; "and" requires both, and anything else requires either. An empty group
                    // leaves groupOperator null, and the resulting exception is caught below.
                    if (groupOperator.equalsIgnoreCase("null")) {        //No I18N
                        filterQuery = groupQuery;
                    } else if (groupOperator.equalsIgnoreCase("and")) {
                        filterQuery = new BoolQueryBuilder()
                                .must(filterQuery)
                                .must(groupQuery);
                    } else {
                        filterQuery = new BoolQueryBuilder()
                                .should(filterQuery)
                                .should(groupQuery);
                    }
                } catch (Exception ex) {
                    // A group that fails is logged and skipped, while the other groups still
                    // apply.
                    LogWriter.office365.severe("Exception in SearchObject.getRetrieverQuery: " + LogWriter.getStackTrace(ex));
                }
            }
        }
        // With no filter this is an empty bool query, which matches every document.
        query.must(filterQuery);
        return query;
    }

    /**
     * Runs a plain search per mailbox that returns one hit per record rather than one per item,
     * leaving paging with from and size, sorting, the total and the optional sum to Elasticsearch.
     * The mailboxes are searched in parallel, and the results are collected in the same shape as
     * getSearchHits but without an after key or backup identifier.
     */
    public ArrayList<HashMap<String, Object>> getSearchHitsByIdsQuery() {
        try {
            HashMap<Long, ESRetriever> retrievers = new HashMap<Long, ESRetriever>();
            JSONArray includeFields;
            if (searchFilter.includeFields != null) {
                includeFields = searchFilter.includeFields;
            } else if (searchFilter.forRestore) {
                includeFields = new JSONArray(MailboxExplorerConstants.restoreDataFields);
            } else {
                // Unlike getSearchHits, the default field set here does not add ITEM_ID or
                // BACKUP_IDENTIFIER.
                JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(searchFilter.folderType);
                includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"),
                        MailboxExplorerConstants.commonUIFields).put("Importance");
            }
            if (searchFilter.advancedSearch) {
                includeFields.put("PARENT_FOLDER_NAME");
            }
            for (Long mailboxId : searchFilter.mailboxes) {
                String indexName = "o365mailboxcontent_" + searchFilter.backupId + "_*";
                ESRetriever retriever = new ESRetriever(indexName);
                BoolQueryBuilder query = new BoolQueryBuilder();
                query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
                // The ids restriction is applied only for selection lists or a filter, not for a
                // sort field. Without it, no BACKUP_IDENTIFIER condition is applied here, so
                // records from every backup of the mailbox can match.
                if(searchFilter.selectedItems != null || searchFilter.unselectedItems != null || searchFilter.filter != null) {
                    ArrayList<String> itemIds = getItemsIdsUsingAggregation(mailboxId);
                    query.must(ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[]{})));
                }
                if (searchFilter.parentId != null) {
                    query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", searchFilter.parentId));
                }
                // Excludes Deleted records and folder and mailbox documents. Older non-Deleted
                // records of a deleted item are not excluded by these clauses.
                query.mustNot(ESQueryUtil.getTermQueryBuilder("ITEM_CLASS", "Deleted"));
                query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "folder"));
                query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
                if (searchFilter.advancedSearch) {
                    query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", searchFilter.folderType));
                }
                BoolQueryBuilder filterQuery = new BoolQueryBuilder();
                if (searchFilter.filter != null) {
                    // This builds the filter groups the same way as getRetrieverQuery, but there
                    // is no try block per group, so a malformed or empty group makes the whole
                    // method return null.
                    for (int groupIndex = 0; groupIndex < searchFilter.filter.length(); groupIndex++) {
                        BoolQueryBuilder groupQuery = new BoolQueryBuilder();
                        JSONArray filterGroup = searchFilter.filter.getJSONArray(groupIndex);
                        String groupOperator = null;
                        for (int elementIndex = 0; elementIndex < filterGroup.length(); elementIndex++) {
                            JSONObject filterElement = filterGroup.getJSONObject(elementIndex);
                            BoolQueryBuilder elementQuery = getFilterElementQuery(filterElement);
                            String elementOperator = null;
                            if (elementIndex == 0) {
                                groupOperator = filterElement.optString("operator", "null");
                            } else {
                                elementOperator = filterElement.optString("operator", "null");
                            }
                            if (elementOperator == null) {
                                groupQuery = elementQuery;
                            } else if (elementOperator.equalsIgnoreCase("and")) {
                                groupQuery = new BoolQueryBuilder()
                                        .must(groupQuery)
                                        .must(elementQuery);
                            } else {
                                groupQuery = new BoolQueryBuilder()
                                        .should(groupQuery)
                                        .should(elementQuery);
                            }
                        }
                        if (groupOperator.equalsIgnoreCase("null")) {        //No I18N
                            filterQuery = groupQuery;
                        } else if (groupOperator.equalsIgnoreCase("and")) {
                            filterQuery = new BoolQueryBuilder()
                                    .must(filterQuery)
                                    .must(groupQuery);
                        } else {
                            filterQuery = new BoolQueryBuilder()
                                    .should(filterQuery)
                                    .should(groupQuery);
                        }
                    }
                }
                query.must(filterQuery);
                retriever.setQuery(query);
                // Without from, no range is set, so the retriever uses its own default.
                if (searchFilter.from != null) {
                    retriever.setRange(searchFilter.from, searchFilter.size);
                }
                if (searchFilter.sortField != null) {
                    retriever.addSortField(searchFilter.sortField, searchFilter.isAscending);
                }
                retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeFields), new String[]{});
                if (searchFilter.needSum) {
                    retriever.setAggregation(ESQueryUtil.getSumAggregationBuilder("sum_aggr", searchFilter.sumField));
                }
                esRetrieverThreadPool.runTask(new ESRetrieverThread(retriever));
                retrievers.put(mailboxId, retriever);
            }
            esRetrieverThreadPool.shutDown();
            while (!esRetrieverThreadPool.isTerminated()) {
                Thread.sleep(1);
            }
            totalHits = 0;
            ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
            for (Long mailbox : retrievers.keySet()) {
                HashMap<String, Object> searchResults = new HashMap<String, Object>();
                ESRetriever retriever = retrievers.get(mailbox);
                ArrayList<SearchHit> searchHits = retriever.getSearchHits();
                searchResults.put("mailboxId", mailbox);
                searchResults.put("items", searchHits);
                // This total counts matching records as reported by the search response.
                searchResults.put("total", retriever.getTotalHits());
                if (searchFilter.needSum) {
                    searchResults.put("sumValue", ((Sum) retriever.getAggregations().get("sum_aggr")).getValue());
                }
                returnValue.add(searchResults);
                totalHits += retriever.getTotalHits();
            }
            return returnValue;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getSearchHits: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Turns one filter element, holding selectedField, selectionType and value, into a bool query;
     * the field's search type from fieldsSearchType decides how it is matched. An unknown field
     * type or selection type adds no clause, and any exception also returns an empty bool query,
     * so in both cases the element matches every document.
     */
    private static BoolQueryBuilder getFilterElementQuery(JSONObject filterElement) {
        try {
            BoolQueryBuilder query = new BoolQueryBuilder();
            String selectedField = filterElement.getString("selectedField");
            String fieldType = MailboxExplorerConstants.fieldsSearchType.getString(selectedField);
            String selectionType = filterElement.getString("selectionType");
            Object value = filterElement.get("value");
            switch (fieldType) {
                case "text":                                      //No I18N
                    value = (String) value;
                    // The match uses the AND operator, so every analysed term of the value must be
                    // present. A Body value is HTML-escaped before it is matched.
                    query.must(ESQueryUtil.getMatchQueryBuilder(selectedField,
                            (selectedField.equalsIgnoreCase("Body") ? ClientUtil.htmlEscape((String) value) : (String) value), "AND"));   //No I18N
                    break;
                case "taskStatus":                                      //No I18N
                case "priority":                                      //No I18N
                case "sensitivity":                                      //No I18N
                case "importance":                                      //No I18N
                    query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                    break;
                // No break follows, so the .keyword sub-field is then handled by the keyword case
                // below.
                case "textWithKeyword":                         //No I18N
                    selectedField += ".keyword";                //No I18N
                case "keyword":                                 //No I18N
                    // The value is lowercased before every comparison in this branch, and all the
                    // wildcard and term variants use the lowercased string.
                    value = ((String) value).toLowerCase();
                    switch (selectionType) {
                        case "equals":                          //No I18N
                            query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "notEquals":                       //No I18N
                            query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "contains":                        //No I18N
                            query.must(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "notContains":                     //No I18N
                            query.mustNot(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "startsWith":                      //No I18N
                            query.must(ESQueryUtil.getStartsWithWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "endsWith":                        //No I18N
                            query.must(ESQueryUtil.getEndsWithWildcardQueryBuilder(selectedField, (String) value));
                            break;
                    }
                    break;
                case "percent":                                   //No I18N
                    switch (selectionType) {
                        case "equals":                          //No I18N
                            query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "notEquals":                       //No I18N
                            query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "lessThan":                       //No I18N
                            query.must(ESQueryUtil.getLessThanRangeQueryBuilder(selectedField, value));
                            break;
                        case "greaterThan":                     //No I18N
                            query.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(selectedField, value));
                            break;
                        case "between":                        //No I18N
                            // For between, value must be a JSON object with from and to keys.
                            query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, ((JSONObject) value).get("from"), ((JSONObject) value).get("to")));
                            break;
                    }
                    break;
                case "date":                                           //No I18N
                    // value here is a JSON string holding start and end numbers; for example,
                    // {"start":100,"end":200} gives a range on the field from 100 to 200.
                    query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, new JSONObject((String) value).getLong("start"), new JSONObject((String) value).getLong("end")));
                    break;
            }
            return query;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getFilterElementQuery: " + LogWriter.getStackTrace(e));
            return new BoolQueryBuilder();
        }
    }

    /**
     * Deletes every index whose name matches temp_o365mailbox_*.
     */
    public static void deleteAllTempIndices() {
        ESIndexer.deleteIndex("temp_o365mailbox_*");
    }

    /**
     * Loads failedToDeleteList from the table only the first time, checking for null while holding
     * LOCK, so concurrent first calls load it once. The map is assigned before the table is read,
     * so a read that throws leaves it non-null and later calls do not retry the load.
     */
    private static void initializeFailedToDeleteList() {
        try {
            synchronized (LOCK) {
                if (failedToDeleteList == null) {
                    failedToDeleteList = new HashMap<>();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxesToBeDeleted"));
                    query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "UNIQUE_ID"));
                    query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "BACKUP_ID"));
                    query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "MAILBOX_ID"));
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    if (!dataObject.isEmpty()) {
                        Iterator rows = dataObject.getRows("RMPO365MailboxesToBeDeleted");
                        while (rows.hasNext()) {
                            Row row = (Row) rows.next();
                            Long backupId = (Long) row.get("BACKUP_ID");
                            Long mailboxId = (Long) row.get("MAILBOX_ID");
                            // Rows are grouped by backup id, with one list of mailbox ids per
                            // backup.
                            if (!failedToDeleteList.containsKey(backupId)) {
                                failedToDeleteList.put(backupId, new ArrayList<Long>());
                            }
                            failedToDeleteList.get(backupId).add(mailboxId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("SearchObject.getFailedToDeleteList: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Records each mailbox as pending deletion under every backup configured for it, with the
     * given date string stored for the user message later. A pair already in the map is skipped,
     * so no duplicate row is written, and all new rows are written in one add after the loop.
     */
    public static void addToFailedToDeleteList(ArrayList<Long> mailboxes, String date) {
        try {
            initializeFailedToDeleteList();
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (Long mailboxId : mailboxes) {
                // The configured schedules are fetched before taking LOCK, so only the map updates
                // hold the lock.
                ArrayList<Long> backupIds = O365BackupUtil.getMailboxConfiguredSchedules(mailboxId);
                synchronized (LOCK) {
                    for (Long backupId : backupIds) {
                        if (!failedToDeleteList.containsKey(backupId)) {
                            failedToDeleteList.put(backupId, new ArrayList<Long>());
                        }
                        if(failedToDeleteList.get(backupId).contains(mailboxId)) {
                            continue;
                        }
                        failedToDeleteList.get(backupId).add(mailboxId);
                        Row row = new Row("RMPO365MailboxesToBeDeleted");
                        row.set("BACKUP_ID", backupId);
                        row.set("MAILBOX_ID", mailboxId);
                        row.set("DATE", date);
                        dataObj.addRow(row);
                    }
                }
            }
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            LogWriter.office365.severe("SearchObject.addToFailedToDeleteList: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the rows for one mailbox and backup, or null when there are none or the query fails.
     * Callers use only the first row.
     */
    private static DataObject getDataObj(Long mailboxId, Long backupId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxesToBeDeleted"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxesToBeDeleted", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPO365MailboxesToBeDeleted", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            return dataObject;
        } catch (Exception e) {
            LogWriter.office365.severe("SearchObject.getDate: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * For each mailbox pending deletion under this backup that also appears in
     * mailboxesToBeChecked, removes its indexed data and stored backup data, keeps its mailbox
     * entry with an error message, and clears the pending row. The whole pass, including the
     * Elasticsearch calls, runs while holding LOCK, so other callers of the static methods wait. A
     * mailbox that is not fully handled stays pending for a later call.
     */
    public static void preCheckForIndicesToBeDeleted(Long backupId, ArrayList<Long> mailboxesToBeChecked) {
        ESIndexer indexer = null;
        try {
            initializeFailedToDeleteList();
            synchronized (LOCK) {
                if (failedToDeleteList.containsKey(backupId)) {
                    ArrayList<Long> mailboxesToBeDeleted = failedToDeleteList.get(backupId);
                    ArrayList<Long> successfullyDeletedMailboxes = new ArrayList<>();
                    for (Long mailboxToBeDeleted : mailboxesToBeDeleted) {
                        if(mailboxesToBeChecked.contains(mailboxToBeDeleted)) {
                            // Tree indices for this backup exist, so the mailbox's indexed data is
                            // removed and its entry is rewritten.
                            if (ESIndexer.getIndicesWithRetry("o365mailboxtree_" + backupId + "_*").size() > 0) {
                                ESRetriever retriever = new ESRetriever("o365mailboxtree_" + backupId + "_*");
                                BoolQueryBuilder bquery = new BoolQueryBuilder();
                                bquery.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
                                bquery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxToBeDeleted));
                                retriever.setQuery(bquery);
                                // The mailbox documents are read before the delete by query, so
                                // they can be written back afterwards.
                                ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
                                // If the read failed, the mailbox is left pending and nothing is
                                // deleted for it.
                                if(retriever.isFailed()) {
                                    continue;
                                }
                                // One delete by query removes the mailbox's documents from both
                                // the tree and content index patterns of this backup.
                                ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxToBeDeleted),
                                        "o365mailboxtree_" + backupId + "_*", "o365mailboxcontent_" + backupId + "_*");
                                DataObject dataObject = getDataObj(mailboxToBeDeleted, backupId);
                                Row row = null;
                                String errorMessage = "The backup data of this mailbox was deleted when you unlicensed this mailbox.";

                                if(dataObject != null) {
                                    row = dataObject.getFirstRow("RMPO365MailboxesToBeDeleted");
                                    // When the pending row is found, its DATE value is added to
                                    // the message.
                                    errorMessage = "The backup data of this mailbox was deleted when you unlicensed this mailbox on " + row.get("DATE").toString() + ".";
                                }
                                indexer = new ESIndexer("UnmanageMailboxDuringExplore-" + mailboxToBeDeleted);
                                // Writes each saved mailbox document back to the same index and
                                // id, with ERROR_MSG set and TOTAL_COUNT cleared, so the mailbox
                                // stays listed with the message.
                                for (SearchHit hit : searchHits) {
                                    HashMap<String, Object> source = (HashMap<String, Object>) hit.getSourceAsMap();
                                    source.put("ERROR_MSG", errorMessage);
                                    source.put("TOTAL_COUNT", null);
                                    indexer.indexDocument(new ESIndexer.Document(hit.getIndex(), "_doc", hit.getId()).setSource(source));
                                }
                                indexer.waitForCompletion();
                                indexer.close();
                                ArrayList<Long> backupIds = O365BackupUtil.getMailboxConfiguredSchedules(mailboxToBeDeleted);
                                boolean deleteStatus = true;
                                // Deletes the backup data under every backup configured for the
                                // mailbox. The && skips the remaining deletions after the first
                                // failure. A missing GUID or an empty backup list leaves
                                // deleteStatus true.
                                for (int i = 0; i < backupIds.size(); i++) {
                                    JSONObject mailboxInfo = MailboxManagerServer.getMailboxInfoFromId(mailboxToBeDeleted);
                                    if (mailboxInfo.has("GUID")) {
                                        String mailboxGuid = mailboxInfo.getString("GUID");
                                        deleteStatus = deleteStatus && MailboxManagerServer.deleteBackupData(backupIds.get(i), mailboxGuid);
                                    }
                                }
                                // The row is removed and the mailbox is counted as done only when
                                // both the rewrite and every backup deletion succeeded.
                                if (!indexer.isFailed() && deleteStatus) {
                                    if(dataObject != null) {
                                        dataObject.deleteRow(row);
                                        CommonUtil.getPersistence().update(dataObject);
                                    }
                                    successfullyDeletedMailboxes.add(mailboxToBeDeleted);
                                }
                            } else {
                                // Without tree indices, the mailbox counts as done only if the
                                // content indices are gone as well; if content remains, the
                                // mailbox stays pending.
                                if (ESIndexer.getIndices("o365mailboxtree_" + backupId + "_*").size() == 0 &&
                                        ESIndexer.getIndices("o365mailboxcontent_" + backupId + "_*").size() == 0) {
                                    DataObject dataObject = getDataObj(mailboxToBeDeleted, backupId);
                                    if(dataObject != null) {
                                        dataObject.deleteRow(dataObject.getFirstRow("RMPO365MailboxesToBeDeleted"));
                                        CommonUtil.getPersistence().update(dataObject);
                                    }
                                    successfullyDeletedMailboxes.add(mailboxToBeDeleted);
                                }
                            }
                        }
                    }
                    // Successes are removed after the loop because removing from the list while
                    // iterating over it would throw ConcurrentModificationException.
                    for(Long mailboxId : successfullyDeletedMailboxes) {
                        failedToDeleteList.get(backupId).remove(mailboxId);
                    }
                    // An emptied backup entry is dropped, so containsKey reports only backups that
                    // still have pending work.
                    if(failedToDeleteList.get(backupId).size() == 0) {
                        failedToDeleteList.remove(backupId);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.office365.severe("SearchObject.preCheckForIndicesToBeDeleted: " + LogWriter.getStackTrace(e));
        } finally {
            // Closes the most recent indexer in case an exception skipped its close inside the
            // loop.
            if (indexer != null) {
                indexer.close();
            }
        }
    }

}
