/*
 * Wraps Elasticsearch searches. Callers configure a shared SearchSourceBuilder through the
 * setters, then call an execute variant; getSearchRequest turns the size and from settings into a
 * request. The execute methods run that request, scroll page by page when enabled, skip hits
 * before the offset, and gather the rest into searchHits, setting totalHits, response, failed and
 * failureMessage on the way. The static count helpers run a size-0 search. The aggregation readers
 * each send their own size-0 request through getSearchResponse and reshape named bucket
 * aggregations into org.json arrays. getSearchRequest rewrites from and enableScroll, so settings
 * should be in place before executing.
 */
package com.calvodex.rmp.es;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.recyclebin.GetDeletedObjectList;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ESRetriever provides the abstraction to perform search in Elasticsearch indices with various options internally.
 */
public class ESRetriever {
    protected static Logger logger =
            LogWriter.elasticsearch;
    /**
     * Maximum number of results that can be retrieved in a search query.
     */
    protected static int maxSize = 2000;
    /**
     * Index name to which the search has to be performed.
     */
    protected String[] indices;
    /**
     * Page size actually set in the source builder for the last built request
     */
    private int sizeSetInSearchSourceBuilder;
    /**
     * Number of results to retrieve in a search
     */
    protected int size = -1;
    /**
     * Total count of items that matched the search.
     * This value is maintained to return the count
     */
    protected long totalHits = 0;
    /**
     * If true, enables scroll in search
     */
    protected boolean enableScroll = true;
    /**
     * The offset from which search items have to be fetched.
     */
    protected int from = -1;
    /**
     * Search source which holds the fetch conditions
     */
    protected SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    /**
     * Hits gathered by the latest execute. Each execute assigns a new list instead of clearing
     * this one, so a list returned earlier by getSearchHits keeps its old contents.
     */
    ArrayList<SearchHit> searchHits = new ArrayList<>();
    /**
     * Stores the response of the search query
     */
    SearchResponse response;
    //In case of exception, We will check whethere the exception is a retryable exception, if so
    // we will retry the search up to 3 times.
    private int retriedCount = 0;
    /**
     * True if there is an exception when executing the search
     */
    private boolean failed = false;
    /**
     * If search has failed, error messages will be set to failureMessage
     */
    private String failureMessage = "";

    /**
     * Returns an ESRetriever for retrieving the count of Updates matching the query condtions
     *
     * @param indexNames indices to search on
     * @param query      query to match
     * @return
     */
    private static ESRetriever getItemsCountRetriever(String[] indexNames, QueryBuilder query) {
        // Size 0 makes getSearchRequest request no documents and turn scrolling off, while the
        // response still reports the total match count.
        ESRetriever retriever = new ESRetriever(indexNames);
        retriever.setSize(0);
        if (indexNames != null) {
            // With a null query the source carries no query, and Elasticsearch then matches every
            // document in the indices, so the result is the index's full document count.
            retriever.setQuery(query);
        }
        return retriever;
    }

    /**
     * This function is used to get the count of all data in an index if
     * specified without any query.
     *
     * @param indexNames
     * @return
     */
    public static Long getItemsCountInAnIndex(String... indexNames) {
        // Runs without forced retry, though execute still retries exceptions that ESUtil classes
        // as retryable.
        ESRetriever retriever = getItemsCountRetriever(indexNames, null);
        retriever.execute();
        if (retriever.isFailed()) {
            // A missing index counts as zero documents, while any other failure returns null so
            // callers can tell "empty" apart from "could not count".
            if (retriever.getFailureMessage().contains("index_not_found")) {
                return 0L;
            } else {
                return null;
            }
        }
        // totalHits is the number of matching documents reported by the response, not the number
        // of hits fetched, which is zero here.
        return retriever.getTotalHits();
    }

    /**
     * This function is used to get the count of all data in an index that matches the specified query
     *
     * @param query
     * @return
     */
    public static Long getItemsCountInAnIndex(QueryBuilder query, String... indexNames) {
        ESRetriever retriever = getItemsCountRetriever(indexNames, query);
        retriever.execute();
        if (retriever.isFailed()) {
            // Same mapping as the query-less overload: index_not_found gives 0, other failures
            // give null.
            if (retriever.getFailureMessage().contains("index_not_found")) {
                return 0L;
            } else {
                return null;
            }
        }
        return retriever.getTotalHits();
    }

    public boolean isFailed() {
        // Reflects only the most recent execute. It is set false on success and true once retries
        // are exhausted; it is not cleared when a new execute starts, only at its end.
        return failed;
    }

    public String getFailureMessage() {
        // The message of the exception that ended the last failed execute. It stays unchanged
        // after a later successful run.
        return failureMessage;
    }

    public String[] getIndices() {
        return indices;
    }

    /**
     * Initializes an ESRetriever instance for the specified index/indices
     *
     * @param indices
     */
    public ESRetriever(String... indices) {

        // No index names means the wildcard "*", which searches every index the client can see.
        if (indices.length == 0) {
            this.indices = new String[]{"*"};
        } else {
            this.indices = indices;
        }
    }

    /**
     * Sets the size/number of elements that has to be retrieved.
     * This allows to set the limit on the number of elements retrieved.
     * If -1 is set, then all the items matching the condition will be retrieved and, hence
     * should be used with caution.
     *
     * @param size
     */
    public void setSize(int size) {
        // -1 means fetch every match by scrolling, and 0 means fetch no documents (counts or
        // aggregations only). Any other value caps the number of hits that addToSearchHits keeps.
        this.size = size;
    }

    /**
     * Sets sorting field with default ordering of ascending.
     *
     * @param fieldName
     */
    public void addSortField(String fieldName) {
        // Each call appends another sort key to the source builder, so keys added earlier take
        // precedence when ordering.
        addSortField(fieldName, true);
    }

    /**
     * Sets sorting field with the specified order
     *
     * @param fieldName
     * @param isAscending
     */
    public void addSortField(String fieldName, boolean isAscending) {
        // The sort applies to both the first page and every scroll page, because they share one
        // search context.
        sourceBuilder.sort(new FieldSortBuilder(fieldName).order(isAscending ? SortOrder.ASC : SortOrder.DESC));
    }

    /**
     * Sets the range of elements to be retrieved.
     *
     * @param start
     * @param size
     */
    public void setRange(int start, int size) {
        // from stays -1 unless set here, and -1 means no offset. Example: setRange(500, 1000)
        // gives 500 + 1000 = 1500, which is within maxSize, so getSearchRequest passes the offset
        // to Elasticsearch directly.
        this.from = start;
        this.size = size;
    }

    /**
     * Sets the query to be matched in the search.
     *
     * @param query
     */
    public void setQuery(QueryBuilder query) {
        // Replaces any query set before; the count helpers rely on this to install their query.
        sourceBuilder.query(query);
    }

    /**
     * Sets Collapse
     *
     * @param collapse
     */
    public void setCollapse(CollapseBuilder collapse) {
        // Field collapsing is stored on the shared source builder and applies to the request built
        // at the next execute.
        sourceBuilder.collapse(collapse);
    }

    /**
     * Sets Aggregation object
     *
     * @param aggregation
     */
    public void setAggregation(AggregationBuilder aggregation) {
        // Aggregations accumulate on the source builder. The readers below look them up by fixed
        // names such as filterAgg, BY_OBJECT_GUID and RESULT, so the builder passed here must use
        // those names.
        sourceBuilder.aggregation(aggregation);
    }

    public void setIncludeAndExcludeFields(String include[], String exclude[]) {
        // Limits which _source fields come back for each hit. Either array may be null to leave
        // that side unrestricted.
        sourceBuilder.fetchSource(include, exclude);
    }

    /**
     * Configures time to terminate the query if it takes more than tims seconds
     *
     * @param seconds
     */
    public void setTimeOut(long seconds) {
        // The timeout is applied by Elasticsearch per search request and does not cover the whole
        // scroll loop.
        sourceBuilder.timeout(new TimeValue(seconds, TimeUnit.SECONDS));
    }

    /**
     * Adds a batch while keeping the total at or under size, unless size is -1. Example: size 1500
     * with 1000 hits already held and a 2000-hit batch: 1000 + 2000 > 1500, so only the first 1500
     * − 1000 = 500 are added.
     */
    private void addToSearchHits(SearchHit[] searchHits) {
        // The size check comes second, so with size -1 the first comparison is always true but the
        // whole batch is still added.
        if (this.searchHits.size() + searchHits.length > size && size != -1) {
            this.searchHits.addAll(Arrays.asList(searchHits).subList(0, size - this.searchHits.size()));
        } else {
            this.searchHits.addAll(Arrays.asList(searchHits));
        }
    }

    /**
     * Returns the searchHits retrieved by search.
     *
     * @return
     */
    public ArrayList<SearchHit> getSearchHits() {
        return searchHits;
    }

    /**
     * Returns a SearchRequest object corresponding to the query configured in sourceBuilder.
     * Configures a SearchRequest object based on the size, from, maxSize etc.
     *
     * @return SearchRequest constructed using the Search Source
     */
    public SearchRequest getSearchRequest() {
        // Works out the per-request page size. Example: size -1 or 5000 gives a 2000-hit page
        // (maxSize) and scrolling collects the rest; size 300 gives a 300-hit page.
        int size = this.size;
        if (this.size == -1 || this.size > maxSize) {
            //To retrieve the items [size -> maxSize] or [first (maxSize) items] not matter what size is specified
            size = maxSize;
        }
        // Decides whether the offset can go to Elasticsearch or has to be skipped locally while
        // scrolling. Example: from 1800 with size 500 gives 2300, which is over 2000, so a
        // 2000-hit page is requested with scrolling and execute drops the first 1800 hits itself.
        if (from != -1) {
            // A size of -1 (all) never fits within maxSize, so it always scrolls.
            if (this.size == -1 || from + this.size > maxSize) {
                //We disable the from setting since due to the limit of elasticsearch we cant have from+size > maxSize
                size = maxSize;
                // Scrolling is switched on here even if an earlier build turned it off.
                enableScroll = true;
            } else {
                // The offset is handled server-side. Example: from 500 with size 1000 sends
                // from=500 and size=1000 in one request.
                sourceBuilder.from(from);
                enableScroll = false;
                // Resetting the field makes execute's own skipping cut nothing, because it then
                // slices from offset 0. Since the caller's offset is overwritten, execute saves it
                // first and puts it back before a retry rebuilds the request.
                from = 0; //set to 0 to show that the from need not be applied again
            }
        }

        // Size 0 wins over the from branch above, so a count request never opens a scroll context,
        // even when an offset was set.
        if (this.size == 0) {
            //This is a case for count retrieval or any other where the documents are not required, hence no need for scroll
            enableScroll = false;
        }
        // When from is -1 and size is not 0, enableScroll keeps its previous value (true by
        // default). A search for 100 hits therefore still opens a scroll, and the loop in execute
        // ends once 100 hits are held.
        sourceBuilder.size(size);
        // Recorded so execute can tell which pages fall entirely before the offset. A page counts
        // as one sizeSetInSearchSourceBuilder-wide step in that test.
        sizeSetInSearchSourceBuilder = size;
        SearchRequest searchRequest = new SearchRequest(indices);
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Executes the search configured in the source builder and returns the results.
     * Auto retries the query based on the configured retry options
     *
     * @return ArrayList of all the objects matching the query conditions
     */

    public ArrayList<SearchHit> executeAndRetrieveHits() {
        // Uses forced retry and the shared client. It returns the field, which the call has just
        // replaced with a fresh list.
        execute(true, ESUtil.getRestHighLevelClient());
        return searchHits;
    }

    /**
     * This method executes the search requet with default retry for 3 times
     */
    public void executeWithRetry() {
        execute(true, ESUtil.getRestHighLevelClient());
    }

    /**
     * This method executes the search requet with default retry for 3 times
     *
     * @param needScroll
     */
    public void executeWithRetry(Boolean needScroll) {
        // With needScroll false, no hits are read: totalHits stays 0 and searchHits stays empty,
        // and only the raw response is kept for getAggregations. A null needScroll fails on
        // unboxing inside the try and is handled like a failed search.
        execute(true, ESUtil.getRestHighLevelClient(), needScroll);
    }

    /**
     * This method executes a search without retry
     */
    public void execute() {
        // needRetry is false, but the retry decision in execute still retries exceptions that
        // ESUtil reports as retryable.
        execute(false, ESUtil.getRestHighLevelClient());
    }

    /**
     * Issues the first search, then keeps sending scroll requests until enough hits are held, a
     * page comes back empty, or a status is not OK. A failure may recurse into itself on a new
     * client for a retry.
     */
    private void execute(boolean needRetry, RestHighLevelClient restHighLevelClient) {
        long startTime = System.currentTimeMillis();
        // A snapshot of the offset before getSearchRequest may reset the field to 0. It is used in
        // the log lines and restored before a retry.
        int from = this.from;
        String scrollId = "";
        // Results are reset first, so a failed attempt leaves empty hits, zero totalHits and a
        // null response rather than data from an earlier run.
        searchHits = new ArrayList<>();
        totalHits = 0;
        response = null;
        try {
            SearchRequest searchRequest = getSearchRequest();
            // Each scroll request renews the one-minute keep-alive, so the context only has to
            // survive the gap between two consecutive pages.
            Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
            if (enableScroll) {
                searchRequest.scroll(scroll);
            }
            // An exception here or during scrolling goes to the catch block. A response with a
            // non-OK status does not throw: it skips hit collection, yet the run is still recorded
            // as successful.
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status == RestStatus.OK) {
                scrollId = searchResponse.getScrollId();
                SearchHits hits = searchResponse.getHits();
                // The total number of documents matching the query, independent of the offset and
                // of how many hits are kept.
                totalHits = hits.getTotalHits();
                SearchHit[] searchHits = hits.getHits();
                long searchHitsSize = searchHits.length;
                // itemsScrolledSoFar is the scroll position of the first hit in the current page.
                // It is compared with this.from to skip pages that lie wholly before the offset.
                int itemsScrolledSoFar = 0; //Since this is the first scroll
                // When from is -1 the test always passes, because a page size of 0 or more exceeds
                // -1. Example: from 2500 with 2000-hit pages: the first page gives 0 + 2000, which
                // is not over 2500, so it is skipped.
                if (itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
                    //items from this scroll comes under the from boundary. [i.e.) from = 500, size=1000 if itemsScrolledSoFar = 0 , items wont be part of the
                    //items we need to return. if itemsScrolledSoFar = 500, then items will be part of items after from]
                    if (this.from != -1 && this.searchHits.size() == 0) {
                        //from is not disabled in this search i.e.) from != -1 (& from+size <= maxSize) and this is the first iteration, we adjust from
                        //[ex: from = 500 and size = 1000, we cannot simply use sourceBuilder from since it is greater than the maxSize limit of elastiscearch]
                        searchHits = Arrays.copyOfRange(searchHits, Math.min(this.from - itemsScrolledSoFar, searchHits.length), searchHits.length);
                    }
                    // Trimming to size happens inside addToSearchHits, so only the leading cut for
                    // the offset is done here.
                    addToSearchHits(searchHits);
                }
                // The raw page length is added even when the page was skipped or trimmed, so
                // positions keep counting real hits in scroll order.
                itemsScrolledSoFar += searchHitsSize;
                // With size -1 the loop runs until an empty page. Otherwise it stops once size
                // hits are held. Example: from 1800 with size 500: the first page keeps 200 hits
                // after slicing at 1800, and the second page offers 2000 hits, of which
                // addToSearchHits keeps 300.
                while (enableScroll && ((this.searchHits.size() < size) || size == -1) && searchHitsSize > 0) {
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                    scrollRequest.scroll(scroll);
                    // Each scroll call continues the same search context and returns the next page
                    // of the same size.
                    searchResponse = restHighLevelClient.searchScroll(scrollRequest);
                    status = searchResponse.status();
                    // A non-OK status ends scrolling but keeps the hits already collected. The run
                    // still counts as successful.
                    if (status != RestStatus.OK) {
                        break;
                    }
                    // The latest scroll id is used for the next request and for clearing the
                    // context in finally.
                    scrollId = searchResponse.getScrollId();
                    searchHitsSize = searchResponse.getHits().getHits().length;

                    // Same skip test as for the first page. Example: from 2500 on the second page
                    // gives 2000 + 2000 = 4000 > 2500, so the page is used and sliced from 2500 −
                    // 2000 = 500.
                    if (itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
                        searchHits = searchResponse.getHits().getHits();
                        if (this.from != -1 && this.searchHits.size() == 0) {
                            // Only the first page kept after the offset is sliced; Math.min yields
                            // an empty slice when the offset lies past this page's actual length.
                            searchHits = Arrays.copyOfRange(searchHits, Math.min(this.from - itemsScrolledSoFar, searchHits.length), searchHits.length);
                        }
                        addToSearchHits(searchHits);
                    }
                    itemsScrolledSoFar += searchHitsSize;
                }
            }
            // When scrolling ran, this is the last scroll page's response rather than the first,
            // and getAggregations reads from it.
            response = searchResponse;
            // The elapsed time uses integer division by 1000, so runs under a second log as 0s.
            logger.info("Search completed." +
                    " indices:" + Arrays.toString(indices) +
                    ", from:" + from +
                    ", size:" + size + (enableScroll ? " Scroll enabled." : "") +
                    " Time taken:" + ((System.currentTimeMillis() - startTime) / 1000) +
                    "s, SearchHits size:" + searchHits.size() + ", Total Hits:" + totalHits);
            // Set only at the end of the try, so a run that retried successfully through the
            // recursive call sets it again from that inner call.
            failed = false;
        } catch (Exception e) {
            // Whether the exception can be retried, and whether cluster health says to stop, are
            // both decided by ESUtil.
            boolean isRetryableException = ESUtil.isRetryableException(e);
            boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(needRetry, indices);
            logger.severe("Search failed." +
                    " indices: " + Arrays.toString(indices) +
                    ", from:" + from +
                    ", size:" + size + (enableScroll ? " Scroll enabled." : "") +
                    " Time taken:" + ((System.currentTimeMillis() - startTime) / 1000) +
                    "s. isRetryableException: " + isRetryableException +
                    " stopRetrying: " + stopRetrying + " Exception: " + e);
            // Stops when the health check says so, when retry was not requested and the exception
            // is not retryable, or after 3 retries. retriedCount is an instance field that is not
            // reset, so the 3 retries are shared by all executes on this instance.
            if (stopRetrying || !(isRetryableException || needRetry) || (retriedCount >= 3)) {//Retry for 3 times
                // A full stack trace is logged only on the forced-retry path; otherwise just the
                // exception's string form.
                logger.severe("Exception in ESRetriever.executeWithRetry 2: " + (needRetry ? LogWriter.getStackTrace(e) : e));
                this.failed = true;
                this.failureMessage = e.getMessage();
            } else {
                retriedCount++;
                // Each retry gets its own client from ESUtil, keyed by the attempt number and
                // whether the exception was retryable.
                RestHighLevelClient newRestHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
                logger.info("Retrying search" +
                        " indices: " + Arrays.toString(indices) +
                        ", from:" + from +
                        ", size:" + size + (enableScroll ? " Scroll enabled." : ""));
                // The recursive call rebuilds the request through getSearchRequest, so the offset
                // it may have reset to 0 is put back first.
                this.from = from;
                // The nested call resets and refills the same fields, so its outcome becomes this
                // execute's outcome.
                execute(needRetry, newRestHighLevelClient);
                // The retry client is closed only after the nested call, including its own scroll
                // cleanup, has returned.
                ESUtil.closeClient(newRestHighLevelClient);
            }
        } finally {
            // Clears the server-side scroll context whenever scrolling was enabled, even after a
            // failure. Errors here are swallowed so they cannot hide the search result or the
            // failure already recorded.
            try {
                if (enableScroll) {
                    ClearScrollRequest request = new ClearScrollRequest();
                    request.addScrollId(scrollId);
                    restHighLevelClient.clearScroll(request);
                }
            } catch (Exception e1) {
                //Ignore exceptions during clear scroll
            }
        }
    }

    /**
     * Same flow as the two-argument execute, except that hits, totalHits and scrolling are
     * processed only when needScroll is true. A retry falls back to the two-argument form.
     */
    private void execute(boolean needRetry, RestHighLevelClient restHighLevelClient, Boolean needScroll) {
        long startTime = System.currentTimeMillis();
        int from = this.from;
        String scrollId = "";
        searchHits = new ArrayList<>();
        totalHits = 0;
        response = null;
        try {
            SearchRequest searchRequest = getSearchRequest();
            Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
            if (enableScroll) {
                searchRequest.scroll(scroll);
            }
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest);
            // When false, the first response is kept as is. Scroll cleanup still runs in finally
            // if getSearchRequest enabled scrolling.
            if (needScroll) {
                RestStatus status = searchResponse.status();
                if (status == RestStatus.OK) {
                    scrollId = searchResponse.getScrollId();
                    SearchHits hits = searchResponse.getHits();
                    totalHits = hits.getTotalHits();
                    SearchHit[] searchHits = hits.getHits();
                    long searchHitsSize = searchHits.length;
                    int itemsScrolledSoFar = 0; //Since this is the first scroll
                    if (itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
                        //items from this scroll comes under the from boundary. [i.e.) from = 500, size=1000 if itemsScrolledSoFar = 0 , items wont be part of the
                        //items we need to return. if itemsScrolledSoFar = 500, then items will be part of items after from]
                        if (this.from != -1 && this.searchHits.size() == 0) {
                            //from is not disabled in this search i.e.) from != -1 (& from+size <= maxSize) and this is the first iteration, we adjust from
                            //[ex: from = 500 and size = 1000, we cannot simply use sourceBuilder from since it is greater than the maxSize limit of elastiscearch]
                            searchHits = Arrays.copyOfRange(searchHits, Math.min(this.from - itemsScrolledSoFar, searchHits.length), searchHits.length);
                        }
                        addToSearchHits(searchHits);
                    }
                    itemsScrolledSoFar += searchHitsSize;
                    while (enableScroll && ((this.searchHits.size() < size) || size == -1) && searchHitsSize > 0) {
                        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                        scrollRequest.scroll(scroll);
                        searchResponse = restHighLevelClient.searchScroll(scrollRequest);
                        status = searchResponse.status();
                        if (status != RestStatus.OK) {
                            break;
                        }
                        scrollId = searchResponse.getScrollId();
                        searchHitsSize = searchResponse.getHits().getHits().length;

                        if (itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
                            searchHits = searchResponse.getHits().getHits();
                            if (this.from != -1 && this.searchHits.size() == 0) {
                                searchHits = Arrays.copyOfRange(searchHits, Math.min(this.from - itemsScrolledSoFar, searchHits.length), searchHits.length);
                            }
                            addToSearchHits(searchHits);
                        }
                        itemsScrolledSoFar += searchHitsSize;
                    }
                }
            }
            // Without scrolling this is the first search response, so getAggregations sees the
            // aggregations it carries.
            response = searchResponse;
            logger.info("Search completed." +
                    " indices:" + Arrays.toString(indices) +
                    ", from:" + from +
                    ", size:" + size + (enableScroll ? " Scroll enabled." : "") +
                    " Time taken:" + ((System.currentTimeMillis() - startTime) / 1000) +
                    "s, SearchHits size:" + searchHits.size() + ", Total Hits:" + totalHits);
            failed = false;
        } catch (Exception e) {
            boolean isRetryableException = ESUtil.isRetryableException(e);
            boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(needRetry, indices);
            logger.severe("Search failed." +
                    " indices: " + Arrays.toString(indices) +
                    ", from:" + from +
                    ", size:" + size + (enableScroll ? " Scroll enabled." : "") +
                    " Time taken:" + ((System.currentTimeMillis() - startTime) / 1000) +
                    "s. isRetryableException: " + isRetryableException +
                    " stopRetrying: " + stopRetrying + " Exception: " + e);
            // Same stop rule as the two-argument execute, with the retry counter shared on this
            // instance.
            if (stopRetrying || !(isRetryableException || needRetry) || (retriedCount >= 3)) {//Retry for 3 times
                logger.severe("Exception in ESRetriever.executeWithRetry 2: " + (needRetry ? LogWriter.getStackTrace(e) : e));
                this.failed = true;
                this.failureMessage = e.getMessage();
            } else {
                retriedCount++;
                RestHighLevelClient newRestHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
                logger.info("Retrying search" +
                        " indices: " + Arrays.toString(indices) +
                        ", from:" + from +
                        ", size:" + size + (enableScroll ? " Scroll enabled." : ""));
                // The retry goes through the two-argument execute, so the retried attempt always
                // reads and scrolls hits. The offset getSearchRequest may have reset is put back.
                this.from = from;
                execute(needRetry, newRestHighLevelClient);
                ESUtil.closeClient(newRestHighLevelClient);
            }
        } finally {
            try {
                if (enableScroll) {
                    ClearScrollRequest request = new ClearScrollRequest();
                    request.addScrollId(scrollId);
                    restHighLevelClient.clearScroll(request);
                }
            } catch (Exception e1) {
                //Ignore exceptions during clear scroll
            }
        }

    }

    /**
     * Returns the count of items matching the query conditions
     * The value will be set only after running the search methods.
     *
     * @return
     */
    public long getTotalHits() {
        // Zero before any execute, after a failed one, and after an execute with needScroll false.
        return totalHits;
    }

    public Aggregations getAggregations() {
        // Null before any execute and after a failed one, because execute clears response at its
        // start.
        return response != null ? response.getAggregations() : null;
    }

    /**
     * Runs its own size-0 search and totals change types across the BY_OBJECT buckets inside
     * filterAgg. The array holds one counter per change type at indexes 0 to ChangeType.highValue
     * and the OBJ_COUNT distinct-object count at index 10. Any exception is logged, and the partly
     * filled array is returned.
     */
    public JSONArray getRollbackObjectCount() {
        JSONArray totalChangeTyps = null;
        long totalCount = -1;
        totalChangeTyps = new JSONArray();
        try {
            // getSearchResponse returns null on failure; the resulting NullPointerException lands
            // in the catch, leaving an empty array.
            SearchResponse searchResponse = getSearchResponse();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Cardinality objCount = agg1.getAggregations().get("OBJ_COUNT");
            if (objCount != null) {
                totalCount = objCount.getValue();
            }
            // org.json pads indexes 0 to 9 with JSONObject.NULL here; the loop below then sets the
            // change-type slots to 0. Index 10 stays -1 if OBJ_COUNT is absent.
            totalChangeTyps.put(10, totalCount);
            for (int j = 0; j <= ChangeType.highValue; j++) {
                totalChangeTyps.put(j, 0);
            }
            Terms agg = agg1.getAggregations().get("BY_OBJECT");
            for (Terms.Bucket entry : agg.getBuckets()) {
                Map<String, Object> source;
                TopHits topHits = entry.getAggregations().get("top");
                for (SearchHit hit : topHits.getHits().getHits()) {
                    source = hit.getSourceAsMap();
                    // CHANGE_TYPE must come back from _source as an Integer, or the cast throws
                    // and counting stops.
                    int objTyp = ((Integer) source.get("CHANGE_TYPE")).intValue();
                    int[] actChangetyp = ChangeType.getActualChangeTypes(objTyp);
                    for (int setValue = 0; setValue < actChangetyp.length; setValue++) {
                        if (actChangetyp[setValue] != 0) {
                            // Adds each nonzero entry of the expanded change-type array to the
                            // counter at the same index. Example: an expansion of [0, 1, 0, 2]
                            // adds 1 at index 1 and 2 at index 3.
                            int sum = totalChangeTyps.getInt(setValue) + actChangetyp[setValue];
                            totalChangeTyps.put(setValue, sum);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return totalChangeTyps;
    }

    /**
     * Builds restore rows for a select-all action from filterAgg → BY_OBJECT_GUID → inner
     * BY_OBJECT_GUID → top hits. For each inner bucket it joins the ATTR_LIST of every hit,
     * narrows it by the per-type attribute bitset and by partial selections, and stores it under
     * "backupId:guid". Deselected objects are left out. The result is [rows, lastGuid].
     */
    public JSONArray executeAndRetrieveAggHitsSelectall(ArrayList deselectedObjects, JSONObject partiallySelectedObjs, ArrayList<BitSet> attr) {
        JSONArray result = null;
        result = new JSONArray();
        JSONArray finalResult = null;
        finalResult = new JSONArray();

        try {
            SearchResponse searchResponse = getSearchResponse();
            JSONObject version = new JSONObject();
            JSONArray restoreInfo = new JSONArray();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            String lastGuid = null, objGuid = null;
            for (Terms.Bucket entry : agg.getBuckets()) {
                version = new JSONObject();
                restoreInfo = new JSONArray();
                Terms byBackupId = entry.getAggregations().get("BY_OBJECT_GUID");
                for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
                    TopHits topHits = backupIdBucket.getAggregations().get("top");
                    int loopCount = 0;
                    int backupId = 0;
                    ArrayList<Integer> attrList = new ArrayList<>();
                    int objType = 0;
                    ArrayList<Integer> selectedAttributes = new ArrayList<>();
                    for (SearchHit hit : topHits.getHits().getHits()) {
                        Map<String, Object> source = hit.getSourceAsMap();
                        if (loopCount == 0) {
                            objType = (Integer) source.get("OBJECT_TYPE");
                            // OBJECT_TYPE is stored as a single-bit value; its base-2 logarithm
                            // gives the index into attr. Example: 4 gives 2.
                            objType = (int) (Math.log(objType) / Math.log(2));
                            backupId = Integer.parseInt(source.get("BACKUP_ID").toString());
                            objGuid = source.get("OBJECT_GUID").toString();
                            restoreInfo.put(objGuid);
                            restoreInfo.put(source.get("OBJECT_TYPE"));
                            lastGuid = objGuid;
                            // The list taken from the first hit receives the other hits'
                            // attributes and is then narrowed in place by retainAll.
                            attrList = ((ArrayList<Integer>) source.get("ATTR_LIST"));
                        } else {
                            attrList.addAll((ArrayList<Integer>) source.get("ATTR_LIST"));
                        }
                        ++loopCount;

                    }
                    // attr is indexed by the type index, and a null entry means that type is not
                    // filtered. An index beyond attr's size throws from ArrayList.get and ends the
                    // method through the catch.
                    if (attr != null && attr.get(objType) != null) {
                        selectedAttributes = BitSetUtil.getSetBits(attr.get(objType));
                        attrList.retainAll(selectedAttributes);
                    }
                    // objGuid here comes from the first hit of the current inner bucket. Only
                    // attributes listed for that guid in partiallySelectedObjs are kept.
                    if (partiallySelectedObjs.has(objGuid)) {
                        ArrayList<Integer> selectedAttrs = new ArrayList<>();
                        selectedAttrs = JSONArrayUtil.toIntArrayList(partiallySelectedObjs.getJSONArray(objGuid));
                        attrList.retainAll(selectedAttrs);
                    }
                    // A version with no attributes left is dropped.
                    if (attrList.size() > 0) {
                        JSONArray jsonAttrList = new JSONArray();
                        jsonAttrList = JSONUtil.getJSONArray(attrList);
                        String tempKey = backupId + ":" + objGuid;
                        version.put(tempKey, jsonAttrList);
                    }
                }
                // The guid is parsed as an int and compared against deselectedObjects. The whole
                // object is skipped if present, or if no version survived filtering.
                if (!deselectedObjects.contains(Integer.parseInt(objGuid))) {
                    if (version.length() != 0) {
                        restoreInfo.put(version);
                        result.put(restoreInfo);
                    }
                }
            }
            // Output shape: index 0 holds the row list, where each row is [guid, OBJECT_TYPE, …,
            // {"backupId:guid": [attrs]}], and index 1 holds the guid of the last object seen,
            // which may be null.
            finalResult.put(result);
            finalResult.put(lastGuid);
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return finalResult;
    }

    /**
     * Builds restore rows from filterAgg → BY_OBJECT_GUID buckets. Each row starts with the guid
     * and the OBJECT_TYPE of each TOP_HITS hit. Each kept attribute from BY_ATTR is placed under
     * the backup id given by its minBackupId, and each backup id's attributes are keyed
     * "backupId:guid". The result is [rows, last bucket key].
     */
    public JSONArray getRollbackObjData(ArrayList deselectedObjects, JSONObject partiallySelectedObjs, ArrayList<BitSet> attr) {
        JSONArray result = null;
        JSONArray finalResult = null;
        finalResult = new JSONArray();
        result = new JSONArray();
        try {
            SearchResponse searchResponse = getSearchResponse();
            JSONObject version = new JSONObject();
            JSONArray versions = new JSONArray();
            JSONArray changes = new JSONArray();
            JSONArray restoreInfo = new JSONArray();
            JSONArray attrList = new JSONArray();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            ArrayList selectedAttrs = new ArrayList<Integer>();
            String lastGuid = null;
            JSONObject verInfo = new JSONObject();
            for (Terms.Bucket entry : agg.getBuckets()) {
                verInfo = new JSONObject();
                version = new JSONObject();
                String guidStr = entry.getKeyAsString();
                Integer guidInt = Integer.parseInt(guidStr);
                // lastGuid is set before the deselection check, so it names the final bucket even
                // when that object is skipped.
                lastGuid = guidStr;
                int objType = 0;

                if (deselectedObjects.contains(guidInt)) {
                    continue;
                }
                if (partiallySelectedObjs.has(guidStr)) {
                    // For a partially selected object only the listed attributes survive.
                    // Otherwise selectedAttrs is null and no per-object filter applies.
                    selectedAttrs = JSONArrayUtil.jsonArrayToArrayList(partiallySelectedObjs.getJSONArray(guidStr));
                } else {
                    selectedAttrs = null;
                }
                // The key is parsed as an int above as well, so a guid beyond int range throws
                // there and the method returns what it has built so far.
                Long objGuid = Long.parseLong(entry.getKeyAsString());

                TopHits topHits = entry.getAggregations().get("TOP_HITS");
                changes = new JSONArray();
                restoreInfo = new JSONArray();
                restoreInfo.put(objGuid);
                for (SearchHit hit : topHits.getHits().getHits()) {
                    Map<String, Object> source = hit.getSourceAsMap();

                    restoreInfo.put(source.get("OBJECT_TYPE"));
                    objType = (Integer) source.get("OBJECT_TYPE");
                    // The type index from the last hit is the one used to pick the attribute
                    // bitset below. Example: OBJECT_TYPE 4 gives index 2.
                    objType = (int) (Math.log(objType) / Math.log(2));
                }

                Terms byAttr = entry.getAggregations().get("BY_ATTR");
                List<String> backupidList = new ArrayList<String>();
                attrList = new JSONArray();
                for (Terms.Bucket attrBucket : byAttr.getBuckets()) {
                    versions = new JSONArray();
                    String attrStr = attrBucket.getKeyAsString();

                    if (attr != null && attr.get(objType) != null) {
                        ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(attr.get(objType));
                        if (!selectedAttributes.contains(Integer.parseInt(attrStr))) {
                            continue;
                        }
                    }
                    if (selectedAttrs != null) {
                        // The bucket key is compared as a string, so it only matches entries that
                        // came out of the JSON array as strings.
                        if (!selectedAttrs.contains(attrStr)) {
                            continue;
                        }

                    }
                    Min minBackupId = attrBucket.getAggregations().get("minBackupId");
                    // minBackupId is the smallest backup id among this attribute's documents, so
                    // each attribute goes with its earliest backup.
                    String attrBackupId = minBackupId.getValueAsString();
                    // The Min value is a double, and dropping the last two characters removes the
                    // ".0" of a whole-number value such as 12.0, leaving 12.
                    attrBackupId = attrBackupId.substring(0, attrBackupId.length() - 2);

                    // verInfo groups attribute keys by backup id. backupidList keeps the order in
                    // which backup ids were first seen, since org.json objects do not keep key
                    // order.
                    if (verInfo.has(attrBackupId)) {
                        attrList = verInfo.getJSONArray(attrBackupId);
                        attrList.put(attrStr);
                    } else {
                        attrList = new JSONArray();
                        attrList.put(attrStr);
                    }
                    if (!backupidList.contains(attrBackupId)) {
                        backupidList.add(attrBackupId);
                    }
                    verInfo.put(attrBackupId, attrList);
                }


                version = new JSONObject();
                for (int i = 0; i < backupidList.size(); i++) {
                    String bid = backupidList.get(i);
                    String tempKey = bid + ":" + guidStr;
                    version.put(tempKey, verInfo.getJSONArray(bid));
                }

                // Objects whose attributes were all filtered out produce no row.
                if (version.length() != 0) {
                    restoreInfo.put(version);
                    result.put(restoreInfo);
                }
            }

            finalResult.put(result);
            finalResult.put(lastGuid);
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return finalResult;
    }


    /**
     * For each BY_OBJECT_GUID bucket in filterAgg, builds [name, location, type per TOP_HITS hit,
     * guid, versions, flags, attrCount]. Each version is [backupId, guid, attrs, backupId], and
     * the flags array holds one 1 per version. Attributes are grouped by their minBackupId after
     * the optional per-type bitset filter.
     */
    public JSONArray executeRollbackSearch(ArrayList<BitSet> attr) {
        JSONArray result = null;
        result = new JSONArray();

        try {

            SearchResponse searchResponse = getSearchResponse();
            JSONArray newTemp = new JSONArray();
            JSONArray version = new JSONArray();
            JSONArray versions = new JSONArray();
            JSONArray changes = new JSONArray();
            JSONArray attrList = new JSONArray();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            JSONObject verInfo = new JSONObject();
            // Declared outside the loop, so a bucket with no top hits reuses the type index of the
            // previous object.
            int objType = 0;
            for (Terms.Bucket entry : agg.getBuckets()) {
                verInfo = new JSONObject();
                TopHits topHits = entry.getAggregations().get("TOP_HITS");
                changes = new JSONArray();
                for (SearchHit hit : topHits.getHits().getHits()) {
                    Map<String, Object> source = hit.getSourceAsMap();
                    changes.put(source.get("OBJECT_NAME"));
                    changes.put(source.get("OBJECT_LOCATION"));
                    changes.put(source.get("OBJECT_TYPE"));
                    objType = (Integer) source.get("OBJECT_TYPE");
                    objType = (int) (Math.log(objType) / Math.log(2));
                }
                Terms byAttr = entry.getAggregations().get("BY_ATTR");
                String guidStr = entry.getKeyAsString();
                Long objGuid = Long.parseLong(entry.getKeyAsString());
                int attrCount = 0;
                attrList = new JSONArray();
                versions = new JSONArray();
                List<String> backupidList = new ArrayList<String>();

                for (Terms.Bucket attrBucket : byAttr.getBuckets()) {
                    String attrStr = attrBucket.getKeyAsString();
                    if (attr != null && attr.get(objType) != null) {
                        ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(attr.get(objType));
                        if (!selectedAttributes.contains(Integer.parseInt(attrStr))) {
                            continue;
                        }
                    }
                    Min minBackupId = attrBucket.getAggregations().get("minBackupId");
                    String attrBackupId = minBackupId.getValueAsString();
                    // Drops the ".0" of the double form. Example: 7.0 becomes 7.
                    attrBackupId = attrBackupId.substring(0, attrBackupId.length() - 2);
                    // Counts only attributes that passed the bitset filter.
                    attrCount++;
                    if (verInfo.has(attrBackupId)) {
                        attrList = verInfo.getJSONArray(attrBackupId);
                        attrList.put(attrStr);
                    } else {
                        attrList = new JSONArray();
                        attrList.put(attrStr);
                    }
                    if (!backupidList.contains(attrBackupId)) {
                        backupidList.add(attrBackupId);
                    }
                    verInfo.put(attrBackupId, attrList);
                }
                newTemp = new JSONArray();
                for (int i = 0; i < backupidList.size(); i++) {
                    String bid = backupidList.get(i);
                    version = new JSONArray();
                    version.put(bid);
                    version.put(guidStr);
                    version.put(verInfo.getJSONArray(bid));
                    version.put(bid);
                    versions.put(version);
                    newTemp.put(1);
                }
                changes.put(guidStr);
                changes.put(versions);
                changes.put(newTemp);
                // Unlike getRollbackObjData, an object with no attributes left still produces a
                // row, with empty versions and an attrCount of 0.
                changes.put(attrCount);
                result.put(changes);
            }
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Reads a composite aggregation named RESULT, which is paged by object name, and the top-level
     * OBJ_COUNT. For each composite bucket it builds [name, location, type, guid, changeType,
     * versions]. Each version is [BACKUP_ID, guid, deduplicated attrs, backupId, changeType],
     * after the per-type bitset filter. Returns {"result": [...], "lastObjectName": ...}.
     */
    public JSONObject executeAndRetrieveAggHits(ArrayList<BitSet> attr) {
        JSONObject sendingObject = new JSONObject();
        JSONArray result = null;
        result = new JSONArray();
        try {
            long totalCount = -1;
            JSONArray objects = new JSONArray();
            SearchResponse searchResponse = getSearchResponse();
            Cardinality objCount = searchResponse.getAggregations().get("OBJ_COUNT");
            if (objCount != null) {
                totalCount = objCount.getValue();
            }
            ParsedComposite agg = searchResponse.getAggregations().get("RESULT");
            List terms = agg.getBuckets();
            // afterKey is present when more composite pages may follow. Its BY_OBJECT_NAME value
            // is returned as lastObjectName for requesting the next page.
            if (agg.afterKey() != null) {
                sendingObject.put("lastObjectName", agg.afterKey().get("BY_OBJECT_NAME"));
            }

            for (int i = 0; i < terms.size(); i++) {
                ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) terms.get(i);
                Terms byBackupId = (Terms) bucket.getAggregations().get("BY_BACKUP_ID");
                JSONArray objectData = new JSONArray();
                JSONArray versions = new JSONArray();
                int objectsCount = 0;
                for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
                    JSONArray versionDetails = new JSONArray();
                    TopHits topHits = backupIdBucket.getAggregations().get("top");
                    int backupId = 0;
                    int loopCount = 0;
                    int changeType = 0;
                    int objType = 0;
                    ArrayList attrList = new ArrayList<>();
                    for (SearchHit hit : topHits.getHits().getHits()) {
                        Map<String, Object> source = hit.getSourceAsMap();
                        if (loopCount == 0) {
                            objType = (Integer) source.get("OBJECT_TYPE");
                            objType = (int) (Math.log(objType) / Math.log(2));
                            // The object's header fields come from the first hit of its first
                            // backup bucket, even if that version is later dropped for having no
                            // attributes.
                            if (objectsCount == 0) {
                                objectData = new JSONArray();
                                objectData.put(source.get("OBJECT_NAME"));
                                objectData.put(source.get("OBJECT_LOCATION"));
                                objectData.put(source.get("OBJECT_TYPE"));
                                objectData.put(source.get("OBJECT_GUID"));
                                objectData.put(source.get("CHANGE_TYPE"));
                                objectsCount++;
                            }
                            versionDetails.put(source.get("BACKUP_ID"));
                            versionDetails.put(Integer.parseInt(source.get("OBJECT_GUID").toString()));
                            backupId = Integer.parseInt(source.get("BACKUP_ID").toString());
                            changeType = Integer.parseInt(source.get("CHANGE_TYPE").toString());
                            attrList = (ArrayList) source.get("ATTR_LIST");
                        } else {
                            attrList.addAll((ArrayList) source.get("ATTR_LIST"));
                        }
                        ++loopCount;
                    }
                    if (attr != null && attr.get(objType) != null) {
                        ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(attr.get(objType));
                        attrList.retainAll(selectedAttributes);
                    }

                    // A backup version with no attributes left after filtering is skipped; an
                    // object with no versions at all is left out.
                    if (attrList.size() == 0) {
                        continue;
                    }
                    // Removes attributes repeated across hits and keeps first-seen order. Example:
                    // [5, 3, 5, 7] becomes [5, 3, 7].
                    Set<String> attrSet = new LinkedHashSet<>(attrList);
                    versionDetails.put(new JSONArray(attrSet));
                    versionDetails.put(backupId);
                    versionDetails.put(changeType);
                    versions.put(versionDetails);
                }


                if (versions.length() != 0) {
                    objectData.put(versions);
                    objects.put(objectData);
                }
            }
            result.put(objects);
            if (totalCount != -1) {
                // Putting at index 2 pads index 1 with JSONObject.NULL, so the count always sits
                // at index 2 when OBJ_COUNT exists.
                result.put(2, totalCount);
            }
            sendingObject.put("result", result);
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return sendingObject;
    }

    /**
     * Picks page-boundary guids from the filterAgg → BY_OBJECT_GUID buckets. The outer bucket
     * counter starts at 0, and at every 100th bucket (counter 99, 199, …) each inner bucket adds
     * its first hit's guid. Otherwise the latest guid is remembered and appended at the end if the
     * final bucket was not a boundary. Example: 250 buckets yields the guids of buckets 100, 200
     * and 250.
     */
    public JSONArray updatePagedGuidAgg() {
        JSONArray result = new JSONArray();
        String lastGuid = null;
        try {
            long totalCount = -1;
            SearchResponse searchResponse = getSearchResponse();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            int loopCount = 0;
            for (Terms.Bucket entry : agg.getBuckets()) {
                Terms byBackupId = entry.getAggregations().get("BY_OBJECT_GUID");
                for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
                    TopHits topHits = backupIdBucket.getAggregations().get("top");
                    // only the first hit of each bucket is considered
                    for (SearchHit hit : topHits.getHits().getHits()) {
                        Map<String, Object> source = hit.getSourceAsMap();
                        if (loopCount % 100 == 99) {
                            result.put(source.get("OBJECT_GUID"));
                            // Clearing lastGuid stops a boundary guid from being appended a second
                            // time when it is also the last bucket, as with exactly 100 buckets.
                            lastGuid = null;
                            break;
                        }
                        lastGuid = source.get("OBJECT_GUID").toString();
                        break;
                    }
                }
                // Counts outer buckets only, so the boundaries fall every 100 objects however many
                // inner buckets each one has.
                ++loopCount;
            }
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        if (lastGuid != null) {
            result.put(lastGuid);
        }
        return result;
    }
    /**
     * Returns the OBJ_COUNT cardinality inside filterAgg, which Elasticsearch computes as an
     * approximate distinct count. Returns 0 if the search or any lookup fails.
     */
    public long getObjCount() {
        long totalCount = 0;
        try {
            SearchResponse searchResponse = getSearchResponse();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            Cardinality objCount = agg1.getAggregations().get("OBJ_COUNT");
            totalCount = objCount.getValue();
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return totalCount;
    }
    /**
     * Builds one suggestion row per top hit in each BY_OBJECT_GUID bucket: [name, canonical
     * location, guid, parent guid, type]. Each hit calls GetDeletedObjectList with the guid and
     * domainId to get the location, so the work grows with the number of hits.
     */
    public JSONArray getNameSugg(Long domainId) {
        JSONArray result = new JSONArray();
        try {
            SearchResponse searchResponse = getSearchResponse();
            Filter agg1 = searchResponse.getAggregations().get("filterAgg");
            Terms agg = agg1.getAggregations().get("BY_OBJECT_GUID");
            JSONArray objectData = new JSONArray();
            for (Terms.Bucket entry : agg.getBuckets()) {
                TopHits topHits = entry.getAggregations().get("top");
                for (SearchHit hit : topHits.getHits().getHits()) {
                    Map<String, Object> source = hit.getSourceAsMap();
                    // OBJECT_GUID must come back as an Integer for this cast. A failure here ends
                    // the method with the rows built so far.
                    String objDn = GetDeletedObjectList.getObjectLocation((Integer) source.get("OBJECT_GUID"), domainId);
                    String objLocation = LdapUtil.getCanonicalName(objDn, true);
                    objectData = new JSONArray();
                    objectData.put(source.get("OBJECT_NAME"));
                    objectData.put(objLocation);
                    objectData.put(source.get("OBJECT_GUID"));
                    objectData.put(source.get("PARENT_GUID"));
                    objectData.put(source.get("OBJECT_TYPE"));
                    result.put(objectData);
                }
            }
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Sends the configured source once, with size forced to 0 so only aggregations and counts come
     * back. It uses no scroll and no retry, and does not update response, totalHits or failed; it
     * returns null on any exception. The size change stays on the shared builder, and a later
     * getSearchRequest sets it again.
     */
    public SearchResponse getSearchResponse() {
        SearchResponse searchResponse = null;
        try {
            long totalCount = -1;
            int size = this.size;
            size = 0;
            sourceBuilder.size(size);
            SearchRequest searchRequest = new SearchRequest(indices);
            searchRequest.source(sourceBuilder);
            // Uses the shared client from ESUtil. Any offset set earlier by getSearchRequest is
            // still on the builder and is sent along.
            searchResponse = ESUtil.getRestHighLevelClient().search(searchRequest);
        } catch (Exception e) {
            logger.severe(LogWriter.getStackTrace(e));
        }
        return searchResponse;
    }
}
