/*
 * Builds and runs Elasticsearch composite-aggregation searches over a backup index to list, count
 * and sum items, one result set per user. Documents are grouped per resource_id, or per version
 * when fileId is set, and top hits picks the newest document of each group. A bucket selector
 * keeps only groups whose maximum deletion_indicator_flag is odd. getSearchResults is the entry
 * point: for each user it calls getTotalHits and getRetriever, and both of these call
 * getRetrieverQuery, which may first resolve matching document ids through one of two aggregation
 * scans. searchFilter is shared mutable state that paging rewrites, and most caught exceptions set
 * the failed flag that is reported as isFailed.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.me.util.ClientUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.util.WDExplorerConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

public class WDSearchObject {
    /**
     * Starts at -1; getSearchResults and getUserwiseTotalHits reset it to 0 and add each user's
     * count, so after a search it holds the total over all users.
     */
    protected long totalHits = -1;
    /**
     * Sum of sumField values over all users; unlike totalHits it is never reset here, so repeated
     * calls on one instance keep adding to it.
     */
    protected long sum=0;
    /**
     * Set by setFailed from catch blocks and never cleared; getSearchResults reports it as
     * isFailed so callers can tell partial results from complete ones.
     */
    private boolean failed=false;
    /**
     * Parsed request options, read by every query builder here and mutated (size, afterKey) while
     * getSearchResults pages.
     */
    protected WDSearchFilter searchFilter;

    public WDSearchObject(JSONObject params){
        searchFilter=new WDSearchFilter(params);
    }
    protected void setFailed(){
        this.failed=true;
    }
    protected boolean isFailed(){
        return this.failed;
    }

    /**
     * Builds the bool query that selects documents for one user. When selections, UI filters or
     * additionalQuery2 are present, the candidates are first resolved to concrete document ids.
     * Otherwise the user, backup point, type, additionalQuery1 and fileId constraints are applied
     * directly.
     */
    BoolQueryBuilder getRetrieverQuery(Long userUniqueId){
        BoolQueryBuilder query = new BoolQueryBuilder();
        // In id mode the UI filter and additionalQuery2 are still added below, so they are tested
        // against the newest document of each item found by the aggregation, not against every
        // older version.
        boolean needToFetchItemIDsUsingAgg=searchFilter.unselectedItems!=null||searchFilter.selectedItems!=null||searchFilter.uiFilter!=null||searchFilter.additionalQuery2!=null;

        if(needToFetchItemIDsUsingAgg){
            query.must(ESQueryUtil.getIdsQueryBuilder(getItemsIdsUsingAggregation(userUniqueId).toArray(new String[0])));
        } else {
            // A user id of 0 skips the user filter, so the search spans all users in the index.
            if(userUniqueId != 0)
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
            // Matches either exactly the given backup point or everything up to and including it.
            if(searchFilter.includeOnlyChangesAtBackupPoint){
                query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
            } else {
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
            }
            // itemType "folder" or "folderDetails" excludes type file, "file" requires it, and any
            // other value adds no type constraint.
            TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("type", "file");
            if(searchFilter.itemType.equals("folderDetails") || searchFilter.itemType.equals("folder")) {
                query.mustNot(typeQuery);
            } else if(searchFilter.itemType.equals("file")){
                query.must(typeQuery);
            }
            if(searchFilter.additionalQuery1!=null){
                query.must(searchFilter.additionalQuery1);
            }
            if(searchFilter.fileId!=null){
                query.must(ESQueryUtil.getTermQueryBuilder("resource_id",searchFilter.fileId));
            }
        }
        if(searchFilter.uiFilter!=null) {
            BoolQueryBuilder filterQuery = new BoolQueryBuilder();
            // uiFilter is an array of groups, each an array of elements. Element 0 starts the
            // group query and each later element joins it with its own operator. The group's
            // operator, taken from element 0, joins the group onto the filter built so far. "and"
            // wraps both sides in must and any other text uses should. Example: [[A(null),
            // B("and")], [C("or")]] first gives must(A,B), then should(must(A,B), C).
            for (int groupIndex = 0; groupIndex < this.searchFilter.uiFilter.length(); groupIndex++) {
                BoolQueryBuilder groupQuery = new BoolQueryBuilder();
                // A failure in one group marks the search failed and leaves filterQuery as it was
                // before that group; later groups are still combined.
                try {
                    JSONArray filterGroup = this.searchFilter.uiFilter.getJSONArray(groupIndex);
                    String groupOperator = null;
                    for (int elementIndex = 0; elementIndex < filterGroup.length(); elementIndex++) {
                        JSONObject filterElement = filterGroup.getJSONObject(elementIndex);
                        BoolQueryBuilder elementQuery = getFilterElementQuery(filterElement);
                        String elementOperator = null;
                        if (elementIndex == 0) {
                            // A missing or JSON null operator on the first element becomes the
                            // text "null", which makes this group replace filterQuery instead of
                            // joining it; the first group needs this because filterQuery starts
                            // empty.
                            groupOperator = filterElement.isNull("operator") ? "null" : filterElement.getString("operator");
                        } else {
                            // Later elements must carry an operator; getString throws when it is
                            // absent, and control lands in the catch.
                            elementOperator = filterElement.getString("operator");
                        }
                        if (elementOperator == null) {
                            groupQuery = elementQuery;
                        } else if (elementOperator.equalsIgnoreCase("and")) {
                            groupQuery = new BoolQueryBuilder().must(groupQuery).must(elementQuery);
                        } else {
                            // A bool query with only should clauses matches when at least one
                            // clause matches, so this acts as an OR.
                            groupQuery = new BoolQueryBuilder().should(groupQuery).should(elementQuery);
                        }
                    }
                    // An empty group leaves groupOperator null; with assertions disabled the call
                    // below throws and the group is dropped through the catch.
                    assert groupOperator != null;
                    if (groupOperator.equalsIgnoreCase("null")) {
                        filterQuery = groupQuery;
                    } else if (groupOperator.equalsIgnoreCase("and")) {
                        filterQuery = new BoolQueryBuilder().must(filterQuery).must(groupQuery);
                    } else {
                        filterQuery = new BoolQueryBuilder().should(filterQuery).should(groupQuery);
                    }
                } catch (Exception e) {
                    setFailed();
                    WDUtil.getLogger().logExceptionStackTrace(e);
                }
            }
            // If no group succeeded, filterQuery is still an empty bool query, which matches all
            // documents and adds no restriction.
            query.must(filterQuery);
        }
        if(searchFilter.additionalQuery2!=null){
            query.must(searchFilter.additionalQuery2);
        }
        return query;
    }

    /**
     * Turns one UI filter element (selectedField, selectionType, value) into a query, choosing the
     * query kind from the field's search type in WDExplorerConstants.fieldsSearchType. On any
     * exception it marks the search failed and returns an empty bool query, which matches all
     * documents, so the bad element stops restricting results.
     */
    private BoolQueryBuilder getFilterElementQuery(JSONObject filterElement) {
        try {
            BoolQueryBuilder query = new BoolQueryBuilder();
            String selectedField = filterElement.getString("selectedField");
            // A field absent from fieldsSearchType makes getString throw, so the element turns
            // into the match-all fallback.
            String fieldType = WDExplorerConstants.fieldsSearchType.getString(selectedField);
            String selectionType = filterElement.getString("selectionType");
            Object value = filterElement.get("value");
            switch (fieldType){
                case "text":
                    // Text fields get a full-text match that requires all terms, with the value
                    // decoded and then HTML-escaped before matching.
                    value=decodeString(value);
                    query.must(ESQueryUtil.getMatchQueryBuilder(selectedField, ClientUtil.htmlEscape((String) value), "AND"));
                    break;
                case "textWithKeyword":
                    // No break here: the field is switched to its .keyword sub-field and then
                    // handled by the keyword case.
                    selectedField = selectedField + ".keyword";
                case "keyword":
                    value=decodeString(value);
                    // Values are lower-cased before the term and wildcard queries, which compare
                    // exactly against the indexed keyword.
                    value=((String) value).toLowerCase();
                    // An unknown selectionType adds no clause, so the element matches everything.
                    switch (selectionType) {
                        case "equals":
                            query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "notEquals":
                            query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "contains":
                            query.must(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "notContains":
                            query.mustNot(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "startsWith":
                            query.must(ESQueryUtil.getStartsWithWildcardQueryBuilder(selectedField, (String) value));
                            break;
                        case "endsWith":
                            query.must(ESQueryUtil.getEndsWithWildcardQueryBuilder(selectedField, (String) value));
                            break;
                    }
                    break;
                // Numeric comparisons use the raw value; "between" expects value to be a JSON
                // object with from and to.
                case "percent":
                    switch (selectionType) {
                        case "equals":
                            query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "notEquals":
                            query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                            break;
                        case "lessThan":
                            query.must(ESQueryUtil.getLessThanRangeQueryBuilder(selectedField, value));
                            break;
                        case "greaterThan":
                            query.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(selectedField, value));
                            break;
                        case "between":
                            query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, ((JSONObject) value).get("from"), ((JSONObject) value).get("to")));
                            break;
                    }
                    break;
                case "date":
                    // Date values arrive as a JSON string holding numeric start and end, which
                    // become the range bounds.
                    query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, new JSONObject((String) value).getLong("start"), new JSONObject((String) value).getLong("end")));
                    break;
                default:
                    // Any other field type falls back to an exact term match on the raw value.
                    query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                    break;
            }
            // The lookup uses selectedField after any .keyword suffix was added, so nestedPaths
            // keys for such fields must include that suffix.
            if(WDExplorerConstants.nestedPaths.containsKey(selectedField)){
                return new BoolQueryBuilder().must(ESQueryUtil.getNestedQueryBuilder(WDExplorerConstants.nestedPaths.get(selectedField), query));
            }
            return query;
        }catch (Exception e){
            setFailed();
            WDUtil.getLogger().logExceptionStackTrace(e);
            return new BoolQueryBuilder();
        }
    }

    /**
     * Decodes a string value only when this object is a WDUISearchObject; for other instances the
     * value is returned unchanged. A decoding exception is logged without marking the search
     * failed, and a null decode result falls back to the raw value.
     */
    private String decodeString(Object value){
        String decodedValue=(String) value;
        try {
            if(this instanceof WDUISearchObject)
            decodedValue = GeneralUtil.decodeString((String) value);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }finally {
            if(decodedValue==null)
                decodedValue=(String)value;
        }
        return decodedValue;
    }

    /**
     * Collects the document ids of the newest document per resource_id that match the base
     * constraints and selectedItems, skipping ids listed in unselectedItems. A cardinality
     * aggregation first estimates the number of distinct items, then a terms aggregation runs in
     * partitions so each request returns a bounded number of buckets. On error it returns an empty
     * list and marks failure; an ids query with no ids matches nothing.
     */
    private LinkedList<String> getItemsIdsUsingAggregation(long userUniqueId){
        // Extra grouping fields need a composite aggregation, which is handled by the other
        // method.
        if(searchFilter.additionalCompositeAggregationFields.size()>0){
            return getItemsIdsUsingCompositeAggregation(userUniqueId);
        }
        LinkedList<String> itemIds=new LinkedList<>();
        try {
            // The bucket selector keeps a bucket only when the lowest bit of its max
            // deletion_indicator_flag is 1, that is, when the maximum is odd.
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";
            Map<String, String> bucketsPathsMap = new HashMap<>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
            ESRetriever retriever = new ESRetriever(searchFilter.indexName);
            BoolQueryBuilder query = new BoolQueryBuilder();
            // folderDetails searches drop the user filter here, unlike getRetrieverQuery's direct
            // mode and the composite variant.
            if(!searchFilter.itemType.equals("folderDetails"))
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
            if (searchFilter.includeOnlyChangesAtBackupPoint) {
                query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
            } else {
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
            }
            TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("type", "file");
            if (searchFilter.itemType.equals("folderDetails") || searchFilter.itemType.equals("folder")) {
                query.mustNot(typeQuery);
            } else if (searchFilter.itemType.equals("file")) {
                query.must(typeQuery);
            }
            if (searchFilter.additionalQuery1 != null) {
                query.must(searchFilter.additionalQuery1);
            }
            if(searchFilter.selectedItems!=null){
                query.must(ESQueryUtil.getIdsQueryBuilder(searchFilter.selectedItems));
            }
            if (searchFilter.fileId != null) {
                query.must(ESQueryUtil.getTermQueryBuilder("resource_id", searchFilter.fileId));
            }
            retriever.setQuery(query);
            retriever.setSize(0);
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "resource_id"));
            retriever.executeWithRetry();
            Aggregations aggregations = retriever.getAggregations();
            // The cardinality count is approximate, so it is padded by half, plus one, before
            // sizing partitions of about 10000. Example: 12000 distinct ids gives 18001, which
            // needs 2 partitions; 0 ids gives 1, which needs 1 partition.
            long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1;
            int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
            if (numberOfPartitions == 0) {
                numberOfPartitions = 1;
            }
            for (int i = 0; i < numberOfPartitions; i++) {
                retriever = new ESRetriever(searchFilter.indexName);
                retriever.setQuery(query);
                retriever.setSize(0);
                // Each pass requests partition i. Each resource_id bucket carries its newest
                // document by last_modified_time, its max flag, and the selector that drops
                // buckets failing the script.
                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "resource_id", approximateItems, i, numberOfPartitions)
                        .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "last_modified_time", "desc", false))
                        .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR", "deletion_indicator_flag"))
                        .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script)));
                retriever.executeWithRetry();
                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List<? extends Terms.Bucket> termsList = terms.getBuckets();
                for (Terms.Bucket bucket : termsList) {
                    TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                    // Top hits holds one document, sorted newest first, and a terms bucket always
                    // has at least one document, so index 0 is present.
                    SearchHit hit = topHits.getHits().getHits()[0];
                    // The hit id is the Elasticsearch document id of that specific version, which
                    // is what the ids query in getRetrieverQuery matches on.
                    String docId = hit.getId();
                    if (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId)) {
                        itemIds.add(docId);
                    }
                }
            }
            return itemIds;
        }catch (Exception e){
            setFailed();
            WDUtil.getLogger().logExceptionStackTrace(e);
            return new LinkedList<>();
        }
    }
    /**
     * Gives the same result as the terms variant, but groups by resource_id plus each
     * additionalCompositeAggregationFields value. It pages with afterKey in steps of 10000 buckets
     * until Elasticsearch returns no further key. The user filter is always applied here, and one
     * item can yield one id per distinct combination of extra-field values.
     */
    private LinkedList<String> getItemsIdsUsingCompositeAggregation(long userUniqueId){
            LinkedList<String> itemIds=new LinkedList<>();
            try {
                String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";
                Map<String, String> bucketsPathsMap = new HashMap<>();
                bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
                BoolQueryBuilder query = new BoolQueryBuilder();
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
                if (searchFilter.includeOnlyChangesAtBackupPoint) {
                    query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
                } else {
                    query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier", this.searchFilter.backupIdentifier));
                }
                if (searchFilter.additionalQuery1 != null) {
                    query.must(searchFilter.additionalQuery1);
                }
                if(searchFilter.selectedItems!=null){
                    query.must(ESQueryUtil.getIdsQueryBuilder(searchFilter.selectedItems));
                }
                TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("type", "file");
                if (searchFilter.itemType.equals("folderDetails") || searchFilter.itemType.equals("folder")) {
                    query.mustNot(typeQuery);
                } else if (searchFilter.itemType.equals("file")) {
                    query.must(typeQuery);
                }
                if (searchFilter.fileId != null) {
                    query.must(ESQueryUtil.getTermQueryBuilder("resource_id", searchFilter.fileId));
                }

                CompositeValuesSourceBuilder<?> itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID").field("resource_id");

                List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
                sources.add(itemIdBuilder);

                for (String field : searchFilter.additionalCompositeAggregationFields) {
                    CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                            .field(field)
                            .order(searchFilter.isAscending?"asc":"desc");
                    sources.add(builder);
                }
                Map<String, Object> afterKey=null;
                do {
                    ESRetriever retriever = new ESRetriever(searchFilter.indexName);
                    retriever.setQuery(query);
                    retriever.setSize(0);
                    CompositeAggregationBuilder aggregationBuilder =new CompositeAggregationBuilder("COMPOSITE",sources);
                    // A non-null afterKey from the previous page continues where that page ended;
                    // the first pass starts from the beginning.
                    aggregationBuilder.size(10000);
                    if(afterKey!=null)
                        aggregationBuilder.aggregateAfter(afterKey);
                    aggregationBuilder
                            .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "last_modified_time", "desc", false))
                            .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR", "deletion_indicator_flag"))
                            .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));
                    retriever.setAggregation(aggregationBuilder);
                    retriever.executeWithRetry();
                    Aggregations aggregations = retriever.getAggregations();
                    ParsedComposite composite = aggregations.get("COMPOSITE");
                    for(ParsedComposite.ParsedBucket bucket:composite.getBuckets()){
                        TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                        SearchHit hit = topHits.getHits().getHits()[0];
                        String docId = hit.getId();
                        if (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId)) {
                            itemIds.add(docId);
                        }
                    }
                    // A null afterKey ends the loop; each pass builds a fresh retriever with the
                    // same query and sources.
                    afterKey=composite.afterKey();
                }while (afterKey!=null);
                return itemIds;
            }catch (Exception e){
                setFailed();
                WDUtil.getLogger().logExceptionStackTrace(e);
                return new LinkedList<>();
            }
    }

    /**
     * Builds, but does not run, the request for one page of results. It uses the query from
     * getRetrieverQuery and a composite aggregation whose first source keys buckets by version
     * when fileId is set, or by resource_id otherwise. If building throws, it marks failure and
     * returns null.
     */
    protected ESRetriever getRetriever(Long userUniqueId){
        try {
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";
            Map<String, String> bucketsPathsMap = new HashMap<>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
            ESRetriever retriever = new ESRetriever(searchFilter.indexName);
            BoolQueryBuilder query = getRetrieverQuery(userUniqueId);
            retriever.setQuery(query);
            retriever.setSize(0);

            CompositeValuesSourceBuilder<?> itemIdBuilder = null;
            if (searchFilter.fileId != null) {
                // Composite buckets are ordered by the sources in list order, so this item key
                // decides page order and later sources only separate items that share it.
                itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID").field("version").order(searchFilter.isAscending?"asc":"desc");
            } else {
                itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID").field("resource_id").order(searchFilter.isAscending?"asc":"desc");
            }

            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            sources.add(itemIdBuilder);
            for (String field : searchFilter.additionalCompositeAggregationFields) {
                CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                        .field(field)
                        .order(searchFilter.isAscending?"asc":"desc");
                sources.add(builder);
            }

            if(searchFilter.sortField != null){
                CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD").field(searchFilter.sortField).order(searchFilter.isAscending?"asc":"desc");
                // Composite sources skip documents lacking the field unless told otherwise:
                // missingObject substitutes a value, and otherwise a null bucket keeps such items
                // in the results.
                if(searchFilter.missingObject != null)
                    ((TermsValuesSourceBuilder) sortFieldBuilder).missing(searchFilter.missingObject);
                else
                    sortFieldBuilder.missingBucket(true);
                sources.add(sortFieldBuilder);
            }
            CompositeAggregationBuilder aggregationBuilder=new CompositeAggregationBuilder("COMPOSITE",sources);
            // A size of -1 means no limit was requested; pages of 500 buckets are used and
            // getSearchResults keeps fetching.
            if(searchFilter.size == -1) {
                aggregationBuilder.size(500);
            } else {
                aggregationBuilder.size(searchFilter.size);
            }
            // Resumes from the key stored by the previous page, which getSearchResults writes back
            // into searchFilter.afterKey.
            if(searchFilter.afterKey!=null)
                aggregationBuilder.aggregateAfter(searchFilter.afterKey);
            List<SortBuilder<?>> sortBuilders = new ArrayList<>();
            // The newest document per bucket wins by last_modified_time, with version as a
            // tie-break. The tie-break is left out when one file's versions are listed, because
            // each bucket is then already a single version.
            sortBuilders.add(ESQueryUtil.getFieldSortBuilder("last_modified_time", SortOrder.DESC));
            if (searchFilter.fileId == null) {
                sortBuilders.add(ESQueryUtil.getFieldSortBuilder("version", SortOrder.DESC));
            }

            // includeAllFields takes precedence and uses the fixed last_modified_time sort;
            // otherwise includeFields, when set, limits the returned source fields.
            aggregationBuilder
                    .subAggregation(
                            searchFilter.includeAllFields?ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "last_modified_time", "desc", true):
                                    searchFilter.includeFields==null?ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, sortBuilders, null, null):
                                            ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, sortBuilders, searchFilter.includeFields.toArray(new String[0]), new String[0])
                    )
                    .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR", "deletion_indicator_flag"))
                    .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));
            retriever.setAggregation(aggregationBuilder);
            return retriever;
        }catch (Exception e){
            setFailed();
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Counts the items matching getRetrieverQuery for one user by paging through every composite
     * bucket 10000 at a time, so the cost grows with the result size. With needSum it also adds
     * sumField from each item's newest document. Both map keys start at 0, so a failure midway
     * returns partial counts. Example: pages of 10000 and 37 buckets give totalHits 10037.
     */
    protected HashMap<String,Long> getTotalHits(long userUniqueId){
            HashMap<String,Long> returnValue=new HashMap<>();
            try {
                returnValue.put("totalHits",(long)0);
                returnValue.put("sum",(long)0);
                String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";
                Map<String, String> bucketsPathsMap = new HashMap<>();
                bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
                ArrayList<String> includeFields=new ArrayList<>();
                if(searchFilter.needSum){
                    includeFields.add(searchFilter.sumField);
                }
                BoolQueryBuilder query = getRetrieverQuery(userUniqueId);

                CompositeValuesSourceBuilder<?> itemIdBuilder = null;
                // Uses the same bucket sources as getRetriever, so the count matches the number of
                // items that the listing pages through.
                if (searchFilter.fileId != null) {
                    itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID").field("version");
                } else {
                    itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID").field("resource_id");
                }

                List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
                sources.add(itemIdBuilder);
                for (String field : searchFilter.additionalCompositeAggregationFields) {
                    CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                            .field(field).order(searchFilter.isAscending?"asc":"desc");
                    sources.add(builder);
                }

                if(searchFilter.sortField != null){
                    CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD").field(searchFilter.sortField).order(searchFilter.isAscending?"asc":"desc");
                    if(searchFilter.missingObject != null)
                        ((TermsValuesSourceBuilder) sortFieldBuilder).missing(searchFilter.missingObject);
                    else
                        sortFieldBuilder.missingBucket(true);
                    sources.add(sortFieldBuilder);
                }

                Map<String,Object> afterKey=null;
                do {
                    ESRetriever retriever = new ESRetriever(searchFilter.indexName);
                    retriever.setQuery(query);
                    retriever.setSize(0);
                    CompositeAggregationBuilder aggregationBuilder =new CompositeAggregationBuilder("COMPOSITE",sources);
                    aggregationBuilder.size(10000);
                    if(afterKey!=null)
                        aggregationBuilder.aggregateAfter(afterKey);
                    List<SortBuilder<?>> sortBuilders = new ArrayList<>();
                    sortBuilders.add(ESQueryUtil.getFieldSortBuilder("last_modified_time", SortOrder.DESC));
                    if (searchFilter.fileId == null) {
                        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("version", SortOrder.DESC));
                    }
                    aggregationBuilder
                            .subAggregation(
                                    includeFields.size()==0?ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, sortBuilders, null, null):
                                            ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, sortBuilders, includeFields.toArray(new String[0]),null)
                            ).
                            subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR", "deletion_indicator_flag"))
                            .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));
                    retriever.setAggregation(aggregationBuilder);
                    retriever.executeWithRetry();
                    Aggregations aggregations = retriever.getAggregations();
                    ParsedComposite composite = aggregations.get("COMPOSITE");
                    if(searchFilter.needSum) {
                        List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
                        for (ParsedComposite.ParsedBucket bucket : buckets) {
                            TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                            SearchHit hit = topHits.getHits().getHits()[0];
                            returnValue.put("totalHits",returnValue.get("totalHits")+1);
                            // A missing sumField counts as 0; other values are parsed from their
                            // text as long, so a non-integer value throws and ends counting with
                            // failure.
                            returnValue.put("sum",returnValue.get("sum")+((hit.getSourceAsMap().get(searchFilter.sumField)==null)?0:Long.parseLong(hit.getSourceAsMap().get(searchFilter.sumField).toString())));
                        }
                    } else {
                        // Without a sum, the page's bucket count is enough and no hits are read.
                        returnValue.put("totalHits",returnValue.get("totalHits")+ composite.getBuckets().size());
                    }
                    afterKey=composite.afterKey();
                }while (afterKey!=null);
            }catch (Exception e){
                setFailed();
                WDUtil.getLogger().logExceptionStackTrace(e);
            }
            return returnValue;
    }

    /**
     * Returns one entry per requested user with total and, when needSum is set, sum. It also sets
     * this.totalHits to the overall count and adds to this.sum. On error it marks failure and
     * returns null.
     */
    protected ArrayList<HashMap<String, Object>> getUserwiseTotalHits(){
            try {
                totalHits=0;
                ArrayList<HashMap<String, Object>> returnValue=new ArrayList<>(this.searchFilter.userUniqueId.size());
                for(long userUniqueId: this.searchFilter.userUniqueId){
                    HashMap<String, Object> searchResults=new HashMap<>();
                    HashMap<String,Long> result=getTotalHits(userUniqueId);
                    searchResults.put("userUniqueId",userUniqueId);
                    searchResults.put("total",result.get("totalHits"));
                    if(searchFilter.needSum)
                        searchResults.put("sum",result.get("sum"));
                    returnValue.add(searchResults);
                    totalHits+=result.get("totalHits");
                    // getTotalHits returns a sum of 0 when needSum is false, so this field only
                    // grows when sums are requested.
                    sum+=result.get("sum");
                }
                return returnValue;
            } catch (Exception e) {
                setFailed();
                WDUtil.getLogger().logExceptionStackTrace(e);
                return null;
            }
    }

    /**
     * Entry point. With needOnlyTotal it returns only per-user counts. Otherwise, for each user it
     * optionally counts, then pulls pages via getRetriever until size items are gathered or no
     * pages remain, and returns the items with a key to resume from.
     */
    public HashMap<String,Object> getSearchResults(){
        HashMap<String,Object> result=new HashMap<>();
        try {
            if (this.searchFilter.needOnlyTotal) {
                result.put("users", getUserwiseTotalHits());
                result.put("totalHits",totalHits);
                if(searchFilter.needSum)
                    result.put("sum",sum);
            } else {
                totalHits=0;
                ArrayList<HashMap<String, Object>> users=new ArrayList<>(searchFilter.userUniqueId.size());
                // getRetriever reads size and afterKey from searchFilter, and the loop below
                // overwrites both, so the caller's values are saved here and restored for each
                // user.
                int requestedSize = searchFilter.size;
                Map<String, Object> requestedAfterKey = searchFilter.afterKey;
                for(long userUniqueId:searchFilter.userUniqueId){
                    searchFilter.size = requestedSize;
                    searchFilter.afterKey = requestedAfterKey;
                    HashMap<String, Object> searchResults = new HashMap<>();
                    ArrayList<Map<String, Object>> searchHitList = new ArrayList<>();
                    Map<String, Object> afterKey = null;
                    // Shadows the field; the per-user count is added to this.totalHits at the end
                    // of the iteration.
                    long totalHits;
                    long sum=0;
                    if (searchFilter.needTotal) {
                        HashMap<String, Long> userTotals = getTotalHits(userUniqueId);
                        totalHits = userTotals.get("totalHits");
                        sum=userTotals.get("sum");
                        searchResults.put("total", totalHits);
                        searchResults.put("sum", sum);
                    } else {
                        // Without needTotal the caller-supplied count is used; -1 means unknown
                        // and disables the last-page shortening.
                        totalHits = searchFilter.totalHits;
                    }

                    // Fetches only when the count is unknown or positive and the page size is
                    // unlimited or positive.
                    if ((totalHits == -1 || totalHits > 0)&&(searchFilter.size==-1|| searchFilter.size > 0)) {
                        // On the last page fewer than size items remain, so size shrinks to the
                        // remainder. Example: totalHits 1234, size 500, pageNo 2: 1234 / 500 is 2
                        // and the remainder is 234, so size becomes 234. Reverse searches skip
                        // this.
                        if(!searchFilter.reverseSearch &&totalHits!=-1 && searchFilter.size!=-1 && (totalHits / searchFilter.size) == searchFilter.pageNo && (totalHits % searchFilter.size)>0) {
                            //last page
                            searchFilter.size = (int) (totalHits % searchFilter.size);
                            searchHitList.ensureCapacity(searchFilter.size);
                        }
                        // The bucket selector can drop buckets from a page after the composite
                        // page size is applied, so one request may return fewer than size items.
                        // Requests repeat from the new afterKey until enough items are gathered.
                        while(true) {
                            ESRetriever retriever = getRetriever(userUniqueId);
                            retriever.executeWithRetry();
                            if(retriever.isFailed()){
                                setFailed();
                            }
                            Aggregations aggregations = retriever.getAggregations();
                            ParsedComposite composite = aggregations.get("COMPOSITE");
                            // Storing the key in searchFilter makes the next getRetriever call
                            // continue after this page.
                            searchFilter.afterKey = afterKey =composite.afterKey();
                            List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
                            for (ParsedComposite.ParsedBucket bucket : buckets) {
                                // Once the target is reached the rest of the page is skipped; with
                                // size -1 this check never triggers.
                                if(searchHitList.size() == searchFilter.size)
                                    break;
                                TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                                SearchHit searchHit = topHits.getHits().getHits()[0];
                                Map<String, Object> searchHitMap = searchHit.getSourceAsMap();
                                searchHitMap.put("docId", searchHit.getId());
                                searchHitList.add(searchHitMap);
                                // The returned afterKey follows the last bucket actually taken, so
                                // a later request resumes right after the last returned item even
                                // when the page held more buckets.
                                afterKey = bucket.getKey();
                            }
                            // With size -1 only the end of the data stops the loop, so every
                            // matching item is gathered.
                            if((searchHitList.size() >= searchFilter.size && searchFilter.size != -1) || searchFilter.afterKey == null) {
                                if(searchFilter.reverseSearch) {
                                    Collections.reverse(searchHitList);
                                }
                                break;
                            }
                        }
                    }
                    searchResults.put("userUniqueId", userUniqueId);
                    searchResults.put("items",searchHitList);
                    // An empty map tells the caller there is nothing to resume from.
                    searchResults.put("afterKey",afterKey==null?new HashMap<>():afterKey);
                    users.add(searchResults);
                    this.totalHits+=totalHits;
                    this.sum+=sum;
                }
                result.put("users",users);
                if(searchFilter.needTotal) {
                    result.put("totalHits", this.totalHits);
                }
                // The loop's local sum is out of scope here, so this reports the field total over
                // all users.
                if(searchFilter.needSum)
                    result.put("sum",sum);
            }
        }catch (Exception e){
            setFailed();
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        // Added after the catch so it is present even when the search threw.
        result.put("isFailed",isFailed());
        return result;
    }
}
