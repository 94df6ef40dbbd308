/*
 * Searches backed-up items in Elasticsearch for one or more users and returns one source document
 * per item id, or only per-user counts and sums. Each aggregation groups documents by item id,
 * keeps the document with the highest deletion_indicator_flag as a single top hit, and keeps a
 * bucket only when the lowest bit of that maximum flag is set. getSearchResults is the entry
 * point: it either calls getUserwiseTotalHits and getTotalHits for totals only, or pages through
 * composite buckets built by getRetriever. Both paths use getRetrieverQuery, which may first
 * resolve item ids through getItemsIdsUsingAggregation or its composite variant. All methods share
 * searchFilter, and getSearchResults rewrites its size and afterKey while paging. They also share
 * the totalHits and sum fields and the failed flag that every caught exception sets.
 */
package com.calvodex.rmp.gsuite.search;

import com.calvodex.me.util.ClientUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Base class for the UI and restore searches over backed up items.
 * */
public class GSearchObject {

    /**
     * Parsed request options. getSearchResults overwrites searchFilter.size and
     * searchFilter.afterKey while paging and restores them for each user.
     */
    protected GSearchFilter searchFilter;
    /**
     * Stays -1 until a search computes it. getSearchResults and getUserwiseTotalHits reset it to 0
     * and then add each user's count to it.
     */
    protected long totalHits = -1;
    /**
     * Per-user sums are added here by getUserwiseTotalHits and getSearchResults. Neither method
     * resets it.
     */
    protected long sum = 0;
    /**
     * Set by every catch block in this class and never cleared. getSearchResults reports it as
     * "isFailed".
     */
    private boolean failed = false;

    /**
     * All request parameters are parsed once here, so later calls only read or adjust the
     * resulting filter.
     */
    public GSearchObject(JSONObject params)
    {
        searchFilter = new GSearchFilter(params);
    }

    /**
     * Called from each catch block and when an executed retriever reports failure, so a partial
     * result is still returned but marked failed.
     */
    protected void setFailed() {
        failed = true;
    }

    protected boolean isFailed() {
        return failed;
    }

    /**
     * Builds the query that selects the documents for one user. When a filter needs checks per
     * item, the base conditions are first turned into a list of document ids. The UI filter and
     * additionalQuery2 are then added on top of either form.
     */
    BoolQueryBuilder getRetrieverQuery(Long userUniqueId)
    {
        BoolQueryBuilder query = new BoolQueryBuilder();
        // Any of these options sends the search through the aggregation path. A start or end
        // modification time of -1 means that bound is unset.
        boolean needToFetchItemIDsUsingAgg = (searchFilter.unselectedItems != null) ||
                                             (searchFilter.selectedItems != null) ||
                                             (searchFilter.uiFilter != null) ||
                                             (searchFilter.additionalQuery2 != null) ||
                                             (searchFilter.startHistoryId != null) ||
                                             (searchFilter.endHistoryId != null) ||
                                             (searchFilter.startLastModifiedTime != -1) ||
                                             (searchFilter.endLastModifiedTime != -1);

        // The ids come from the top-hit document of each surviving item bucket. The plain
        // conditions below are already applied inside that aggregation.
        if(needToFetchItemIDsUsingAgg)
        {
            //Restrict the query to the item ids resolved through aggregation
            query.must(ESQueryUtil.getIdsQueryBuilder(getItemsIdsUsingAggregation(userUniqueId).toArray(new String[0])));
        }
        else
        {
            // Without per-item checks, the user, backup, type and additionalQuery1 conditions are
            // applied directly to the documents.
            query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
            // includeOnlyChangesAtBackupPoint matches only the given backup_identifier. Otherwise
            // every backup_identifier up to and including it matches.
            if(searchFilter.includeOnlyChangesAtBackupPoint)
                query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier", searchFilter.backupIdentifier));
            else
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier", searchFilter.backupIdentifier));
            query.must(ESQueryUtil.getTermQueryBuilder("type", searchFilter.itemType));
            if(searchFilter.additionalQuery1 != null)
                query.must(searchFilter.additionalQuery1);
        }

        // uiFilter is a JSON array of groups, and each group is an array of filter elements.
        // Elements are combined inside their group, and groups are combined with each other, left
        // to right.
        if(searchFilter.uiFilter != null)
        {
            BoolQueryBuilder filterQuery = new BoolQueryBuilder();
            // Each group is folded into filterQuery in order, so the result depends on the array
            // order.
            for(int groupIndex = 0; groupIndex < searchFilter.uiFilter.length(); groupIndex++)
            {
                BoolQueryBuilder groupQuery = new BoolQueryBuilder();
                // A malformed group is logged and skipped and the search is marked failed, while
                // the remaining groups are still processed.
                try
                {
                    JSONArray filterGroup = searchFilter.uiFilter.getJSONArray(groupIndex);

                    String groupOperator = null;

                    for(int elementIndex = 0; elementIndex < filterGroup.length(); elementIndex++)
                    {
                        JSONObject filterElement = filterGroup.getJSONObject(elementIndex);

                        BoolQueryBuilder elementQuery = getFilterElementQuery(filterElement);

                        String elementOperator = null;

                        // Only the first element's operator is read as the group operator, which
                        // joins this group to the groups before it. A JSON null is mapped to the
                        // string "null".
                        if (elementIndex == 0)
                        {
                            groupOperator = filterElement.isNull("operator") ? "null" : filterElement.getString("operator");
                        }
                        else
                        {
                            // For every later element, the operator joins that element to the
                            // expression built so far in its group.
                            elementOperator = filterElement.getString("operator");
                        }

                        if(elementOperator == null)
                        {
                            // The first element starts the group expression, because its
                            // elementOperator stays null.
                            groupQuery = elementQuery;
                        }
                        else if(elementOperator.equalsIgnoreCase("and"))
                        {
                            // With "and", the running expression and the new element must both
                            // match. For example, A then B with "and" gives must(A) plus must(B).
                            groupQuery = new BoolQueryBuilder().must(groupQuery).must(elementQuery);
                        }
                        else
                        {
                            // Any operator other than "and" gives a bool with two should clauses
                            // and no must, so Elasticsearch requires at least one of them to
                            // match.
                            groupQuery = new BoolQueryBuilder().should(groupQuery).should(elementQuery);
                        }

                    }
                    assert groupOperator != null;
                    // A group whose first operator is "null" replaces filterQuery entirely,
                    // including anything combined from earlier groups.
                    if(groupOperator.equalsIgnoreCase("null"))
                    {
                        filterQuery = groupQuery;
                    }
                    else if(groupOperator.equalsIgnoreCase("and"))
                    {
                        // An "and" group must match together with all groups combined before it.
                        filterQuery = new BoolQueryBuilder().must(filterQuery).must(groupQuery);
                    }
                    else
                    {
                        // Any other group operator joins the group to the earlier groups as an
                        // alternative.
                        filterQuery = new BoolQueryBuilder().should(filterQuery).should(groupQuery);
                    }
                }
                catch(Exception e)
                {
                    setFailed();
                    GUtil.getLogger().logExceptionStackTrace(e);
                }
            }
            // The combined UI filter is added as a required clause alongside the ids or base
            // conditions.
            query.must(filterQuery);
        }

        // additionalQuery2 is applied last, outside the aggregation that resolves item ids.
        if(searchFilter.additionalQuery2 != null)
            query.must(searchFilter.additionalQuery2);
        return query;
    }

    /**
     * Turns one UI filter element into a bool query. The element's field, selectionType and value
     * are read, and the field's search type is looked up in GExplorerConstants.fieldsSearchType.
     * Any exception marks the search failed and returns an empty bool query in place of the
     * element.
     */
    private BoolQueryBuilder getFilterElementQuery(JSONObject filterElement)
    {
        try
        {
            BoolQueryBuilder query = new BoolQueryBuilder();

            String selectedField = filterElement.getString("selectedField");
            String fieldType = GExplorerConstants.fieldsSearchType.getString(selectedField);
            String selectionType = filterElement.getString("selectionType");
            // value keeps its JSON type. Each branch below casts it to the type it needs.
            Object value = filterElement.get("value");

            switch(fieldType)
            {
                // Text fields ignore selectionType. The value is decoded, HTML-escaped and matched
                // with the "AND" operator.
                case "text": //todo change the analyzer so that we can use equals and find with the same Match query
                    value = decodeString(value);
                    query.must(ESQueryUtil.getMatchQueryBuilder(selectedField, ClientUtil.htmlEscape((String)value), "AND"));
                    break;
                // There is no break here, so the ".keyword" suffix is added and the element is
                // then handled exactly like a keyword field.
                case "textWithKeyword":
                    selectedField += ".keyword";
                case "keyword":
                    // The decoded value is lowercased before every term and wildcard clause below.
                    value = decodeString(value);
                    //for buckets
                    value = ((String)value).toLowerCase();

                    // A selectionType not listed here adds no clause, so the element's query stays
                    // empty.
                    switch(selectionType) {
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
                // Percent values are passed on unchanged, so they may be numbers.
                case "percent":
                    switch (selectionType)
                    {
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
                            // For "between", value must be a JSON object holding "from" and "to".
                            query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, ((JSONObject)value).get("from"), ((JSONObject)value).get("to")));
                            break;
                    }
                    break;
                // A date value is a JSON string with "start" and "end" longs, and it is always
                // treated as a range whatever the selectionType.
                case "date":
                    query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, new JSONObject((String) value).getLong("start"), new JSONObject((String) value).getLong("end")));
                    break;
                // Any other field type gets an exact term match on the raw value.
                default:
                    query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
                    break;
            }

            // The nested-path lookup uses selectedField after any ".keyword" suffix was added.
            if(GExplorerConstants.nestedPaths.containsKey(selectedField))
            {
                return new BoolQueryBuilder().must(ESQueryUtil.getNestedQueryBuilder(GExplorerConstants.nestedPaths.get(selectedField),query));
            }
            else
            {
                return query;
            }
        }
        catch(Exception e)
        {
            // The failure is recorded, and the empty query returned in place of this element lets
            // the rest of the filter still build.
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
            return new BoolQueryBuilder();
        }
    }

    /**
     * Decodes a filter value according to the concrete subclass: GUISearchObject values go through
     * GeneralUtil.decodeString and GRestoreSearchObject values are URL-decoded as UTF-8. Any other
     * subclass gets the value back unchanged.
     */
    private String decodeString(Object value)
    {
        String decodedValue = (String) value;
        try
        {
            if (this instanceof GUISearchObject)
            {
                decodedValue = GeneralUtil.decodeString((String)value); // todo: handle the error thrown for JSONIFY if occurs
            }
            else if (this instanceof GRestoreSearchObject)
            {
                decodedValue = URLDecoder.decode((String) value, "utf-8");
            }
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        finally
        {
            // Runs after both success and error, so a null decode result or an exception falls
            // back to the raw value.
            if(decodedValue == null)
                decodedValue = (String) value;
        }
        return decodedValue;
    }

    /**
     * Returns the document ids of the items that match the base conditions and pass the
     * selected-item, unselected-item, history-id and modification-time checks. It first estimates
     * the number of distinct item ids, then splits a terms aggregation into partitions of about
     * 10000. An exception marks the search failed and returns an empty list.
     */
    private LinkedList<String> getItemsIdsUsingAggregation(long userUniqueId) //return the ids of the matching items
    {
        // When extra grouping fields are configured, the composite variant pages with after-keys
        // instead.
        if(searchFilter.additionalCompositeAggregationFields.size() > 0)
        {
            return getItemsIdsUsingCompositeAggregation(userUniqueId);
        }
        LinkedList<String> itemIds = new LinkedList<>();
        try
        {
            // The bucket selector keeps an item only when the lowest bit of its maximum
            // deletion_indicator_flag is 1.
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";

            Map<String, String> bucketsPathsMap = new HashMap<>();
            // Binds the script's DELETED_ITEMS_REMOVER parameter to the MAX_DEL_INDICATOR
            // sub-aggregation of each bucket.
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");

            ESRetriever retriever = new ESRetriever(searchFilter.indexName);

            // Repeats the base conditions of getRetrieverQuery and also restricts to selectedItems
            // when given.
            BoolQueryBuilder query = new BoolQueryBuilder();
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id",userUniqueId));
            if(searchFilter.includeOnlyChangesAtBackupPoint)
            {
                query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier",searchFilter.backupIdentifier));
            }
            else
            {
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier",searchFilter.backupIdentifier));
            }
            query.must(ESQueryUtil.getTermQueryBuilder("type",searchFilter.itemType));
            if(searchFilter.additionalQuery1 != null)
            {
                query.must(searchFilter.additionalQuery1);
            }
            if(searchFilter.selectedItems != null)
            {
                query.must(ESQueryUtil.getIdsQueryBuilder(searchFilter.selectedItems));
            }
            retriever.setQuery(query);
            // Size 0 requests no plain hits, only aggregation results.
            retriever.setSize(0);

            // This first request only counts distinct item ids, so the partition count can be
            // sized.
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY","id"));
            retriever.executeWithRetry();

            Aggregations aggregations = retriever.getAggregations();

            // The cardinality aggregation of Elasticsearch is an estimate, so it is scaled up by
            // half and one is added. For example, 12000 becomes ceil(18000) + 1 = 18001.
            long approximateItems = (long) Math.ceil((((Cardinality)aggregations.get("CARDINALITY")).getValue()) * 1.5) + 1;

            // Continuing the example, 18001 / 10000.0 = 1.8001, which rounds up to 2 partitions. A
            // count of 0 gives 1 / 10000.0, which rounds up to 1 partition.
            int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
            // Guarantees at least one aggregation pass.
            if(numberOfPartitions == 0)
            {
                numberOfPartitions = 1;
            }

            ArrayList<String> includeFields = new ArrayList<>();

            // The history and modification-time checks run in Java on the top-hit source, so these
            // fields are fetched only when a bound is set.
            boolean checkHistoryId = searchFilter.startHistoryId != null || searchFilter.endHistoryId != null;
            boolean checkLastModificationTime = searchFilter.startLastModifiedTime != -1 || searchFilter.endLastModifiedTime != -1;

            if(checkHistoryId)
            {
                includeFields.add("history_id");
            }
            if(checkLastModificationTime)
            {
                includeFields.add("last_modified_time");
            }

            // Each pass queries one partition of the item ids, and the list collects ids from
            // every partition.
            for (int i=0; i<numberOfPartitions; i++)
            {
                retriever = new ESRetriever(searchFilter.indexName);
                retriever.setQuery(query);
                retriever.setSize(0);

                // Passes the estimate, the partition index and the partition count for the terms
                // aggregation on id. It adds a single top hit ordered by deletion_indicator_flag
                // descending, the maximum flag, and the bucket selector.
                retriever.setAggregation(
                        (
                            ESQueryUtil.getTermsAggregationBuilder("TERMS", "id", approximateItems, i, numberOfPartitions)
                            .subAggregation(
                                includeFields.size() == 0?
                                ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", false):
                                ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", includeFields.toArray(new String[0]), null))
                        )
                        .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR","deletion_indicator_flag"))
                        .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script))
                );

                retriever.executeWithRetry();

                aggregations = retriever.getAggregations();

                Terms terms = aggregations.get("TERMS");

                List<? extends Terms.Bucket> termsList = terms.getBuckets();

                for(Terms.Bucket bucket : termsList)
                {
                    TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                    // Each bucket holds one top hit, the document with the highest
                    // deletion_indicator_flag, and its id is the one collected.
                    SearchHit hit = topHits.getHits().getHits()[0];

                    String docId = hit.getId();

                    // Items the user deselected are dropped by document id.
                    if(searchFilter.unselectedItems != null && searchFilter.unselectedItems.contains(docId))
                    {
                        continue;
                    }

                    if(checkHistoryId)
                    {
                        // history_id is read as a BigInteger from its string form, so values
                        // beyond the range of long still compare correctly.
                        BigInteger historyId = new BigInteger(hit.getSourceAsMap().get("history_id").toString());

                        // Both bounds are inclusive, and a null bound is open. For example, with
                        // start 5 and end 9, ids 5 and 9 are kept and 10 is skipped.
                        if( (searchFilter.startHistoryId != null && historyId.compareTo(searchFilter.startHistoryId) < 0) ||
                                (searchFilter.endHistoryId != null && historyId.compareTo(searchFilter.endHistoryId) > 0))
                        {
                            continue;
                            //todo: consider history patch
                        }
                    }

                    if(checkLastModificationTime)
                    {
                        long lastModifiedTime = (long) hit.getSourceAsMap().get("last_modified_time");

                        // Inclusive bounds, where -1 means that side is unbounded.
                        if( (searchFilter.startLastModifiedTime != -1 && lastModifiedTime < searchFilter.startLastModifiedTime) ||
                                (searchFilter.endLastModifiedTime != -1 && lastModifiedTime > searchFilter.endLastModifiedTime))
                        {
                            continue;
                        }
                    }

                    itemIds.add(docId);
                }
            }

            return itemIds;
        }
        catch(Exception e)
        {
            // The failure is recorded and an empty list is returned. getRetrieverQuery then builds
            // its ids clause from that empty list.
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
            return new LinkedList<>();
        }
    }

    /**
     * Same result and per-bucket checks as getItemsIdsUsingAggregation. Buckets are grouped by id
     * plus each additional composite field and are paged 10000 at a time until Elasticsearch
     * returns no after-key.
     */
    private LinkedList<String> getItemsIdsUsingCompositeAggregation(long userUniqueId) //return the ids of the matching items
    {
        LinkedList<String> itemIds = new LinkedList<>();
        try
        {
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";

            Map<String, String> bucketsPathsMap = new HashMap<>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");

            BoolQueryBuilder query = new BoolQueryBuilder();
                query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id",userUniqueId));
            if(searchFilter.includeOnlyChangesAtBackupPoint)
            {
                query.must(ESQueryUtil.getTermQueryBuilder("backup_identifier",searchFilter.backupIdentifier));
            }
            else
            {
                query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier",searchFilter.backupIdentifier));
            }
            query.must(ESQueryUtil.getTermQueryBuilder("type",searchFilter.itemType));
            if(searchFilter.additionalQuery1 != null)
            {
                query.must(searchFilter.additionalQuery1);
            }
            if(searchFilter.selectedItems != null)
            {
                query.must(ESQueryUtil.getIdsQueryBuilder(searchFilter.selectedItems));
            }
            // The id source has no explicit order, so it uses the composite default of ascending.
            // Only the additional fields follow isAscending.
            CompositeValuesSourceBuilder<?> itemIdBuilder = new TermsValuesSourceBuilder("BY_ITEM_ID")
                                                            .field("id");

            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
                sources.add(itemIdBuilder);

            for(String field : searchFilter.additionalCompositeAggregationFields)
            {
                CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                                                        .field(field)
                                                        .order(searchFilter.isAscending ? "asc" : "desc");
                sources.add(builder);
            }

            ArrayList<String> includeFields = new ArrayList<>();

            boolean checkHistoryId = searchFilter.startHistoryId != null || searchFilter.endHistoryId != null;
            boolean checkLastModificationTime = searchFilter.startLastModifiedTime != -1 || searchFilter.endLastModifiedTime != -1;

            if(checkHistoryId)
            {
                includeFields.add("history_id");
            }
            if(checkLastModificationTime)
            {
                includeFields.add("last_modified_time");
            }

            // A null afterKey requests the first page. Each later page resumes after the key the
            // previous response returned.
            Map<String,Object> afterKey = null;

            do
            {
                ESRetriever retriever = new ESRetriever(searchFilter.indexName);
                retriever.setQuery(query);
                retriever.setSize(0);

                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("COMPOSITE", sources);
                aggregationBuilder.size(10000);

                if(afterKey != null)
                {
                    aggregationBuilder.aggregateAfter(afterKey);
                }

                aggregationBuilder
                    .subAggregation(
                        includeFields.size() == 0?
                        ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", false):
                        ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", includeFields.toArray(new String[0]), null)
                    )
                    .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR","deletion_indicator_flag"))
                    .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));

                retriever.setAggregation(aggregationBuilder);

                retriever.executeWithRetry();

                Aggregations aggregations = retriever.getAggregations();

                ParsedComposite composite = aggregations.get("COMPOSITE");

                for(ParsedComposite.ParsedBucket bucket : composite.getBuckets())
                {
                    TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                    SearchHit hit = topHits.getHits().getHits()[0];

                    String docId = hit.getId();

                    if(searchFilter.unselectedItems != null && searchFilter.unselectedItems.contains(docId))
                    {
                        continue;
                    }

                    if(checkHistoryId)
                    {
                        BigInteger historyId = new BigInteger(hit.getSourceAsMap().get("history_id").toString());

                        if( (searchFilter.startHistoryId != null && historyId.compareTo(searchFilter.startHistoryId) < 0) ||
                                (searchFilter.endHistoryId != null && historyId.compareTo(searchFilter.endHistoryId) > 0))
                        {
                            continue;
                            //todo: consider history patch
                        }
                    }

                    if(checkLastModificationTime)
                    {
                        long lastModifiedTime = (long) hit.getSourceAsMap().get("last_modified_time");

                        if( (searchFilter.startLastModifiedTime != -1 && lastModifiedTime < searchFilter.startLastModifiedTime) ||
                                (searchFilter.endLastModifiedTime != -1 && lastModifiedTime > searchFilter.endLastModifiedTime))
                        {
                            continue;
                        }
                    }

                    itemIds.add(docId);
                }

                // A null after-key from the response ends the loop.
                afterKey = composite.afterKey();

            }while(afterKey != null);

            return itemIds;
        }
        catch(Exception e)
        {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
            return new LinkedList<>();
        }
    }

    /**
     * Builds, but does not execute, a retriever for one page of composite item buckets for a user.
     * The page resumes from searchFilter.afterKey and its size comes from searchFilter.size. The
     * caller must execute it. On exception it marks the search failed and returns null.
     */
    protected ESRetriever getRetriever(Long userUniqueId)  //return results for specific user with afterkey
    {
        try
        {
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";

            Map<String, String> bucketsPathsMap = new HashMap<>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");

            ESRetriever retriever = new ESRetriever(searchFilter.indexName);

            // Any filter needing per-item checks triggers the id-resolving aggregations inside
            // this call.
            BoolQueryBuilder query = getRetrieverQuery(userUniqueId);

            retriever.setQuery(query);
            retriever.setSize(0);

            // Composite buckets are ordered by their sources in list order, so the item id source
            // comes first. Every source follows isAscending.
            CompositeValuesSourceBuilder<?> itemIdBuilder =
                    new TermsValuesSourceBuilder("BY_ITEM_ID")
                            .field("id")
                            .order(searchFilter.isAscending ? "asc" : "desc");

            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
                sources.add(itemIdBuilder);

            for(String field : searchFilter.additionalCompositeAggregationFields)
            {
                CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                                                        .field(field)
                                                        .order(searchFilter.isAscending ? "asc" : "desc");
                sources.add(builder);
            }

            // The optional sort field is added as the last source.
            if(searchFilter.sortField != null)
            {
                CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD")
                                                        .field(searchFilter.sortField)
                                                        .order(searchFilter.isAscending ? "asc" : "desc");

                // With missingObject, documents lacking the sort field get that value as their
                // key. Otherwise they are kept in a bucket with a null key.
                if(searchFilter.missingObject != null)
                {
                    sortFieldBuilder.missing(searchFilter.missingObject);
                }
                else
                {
                    sortFieldBuilder.missingBucket(true);
                }

                sources.add(sortFieldBuilder);
            }

            CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("COMPOSITE", sources);
            // A requested size of -1 means no page limit, so each request asks for 500 buckets and
            // getSearchResults keeps paging.
            if (searchFilter.size == -1)
            {
                aggregationBuilder.size(500);
            }
            else
            {
                aggregationBuilder.size(searchFilter.size);
            }

            if(searchFilter.afterKey != null)
            {
                aggregationBuilder.aggregateAfter(searchFilter.afterKey);
            }

            // includeAllFields returns the full top-hit source. Otherwise the source is limited to
            // includeFields when that is given, or a false flag is passed when it is null.
            aggregationBuilder
                    .subAggregation(
                            searchFilter.includeAllFields?
                            ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", true):
                            searchFilter.includeFields == null?
                            ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", false):
                            ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", searchFilter.includeFields.toArray(new String[0]),new String[]{})
                    )
                    .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR","deletion_indicator_flag"))
                    .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));

            retriever.setAggregation(aggregationBuilder);

            return retriever;
        }
        catch(Exception e)
        {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Counts the item buckets that survive the deletion selector for one user, using the same
     * composite sources as getRetriever. It pages 10000 buckets at a time and optionally sums
     * sumField from each top hit. On exception it marks the search failed and returns the totals
     * gathered so far.
     */
    protected HashMap<String,Long> getTotalHits(long userUniqueId)
    {
        HashMap<String,Long> returnValue = new HashMap<>();
        try
        {
            returnValue.put("totalHits",0L);
            returnValue.put("sum",0L);

            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 ) == 1";

            Map<String, String> bucketsPathsMap = new HashMap<>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");

            // Only sumField is fetched from the source, and only when a sum is needed.
            ArrayList<String> includeFields = new ArrayList<>();

            if(searchFilter.needSum)
            {
                includeFields.add(searchFilter.sumField);
            }

            BoolQueryBuilder query = getRetrieverQuery(userUniqueId);

            CompositeValuesSourceBuilder<?> itemIdBuilder =
                    new TermsValuesSourceBuilder("BY_ITEM_ID").field("id");

            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            sources.add(itemIdBuilder);

            for(String field : searchFilter.additionalCompositeAggregationFields)
            {
                CompositeValuesSourceBuilder<?> builder = new TermsValuesSourceBuilder("by_" + field)
                        .field(field)
                        .order(searchFilter.isAscending ? "asc" : "desc");
                sources.add(builder);
            }

            if(searchFilter.sortField != null)
            {
                CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD")
                        .field(searchFilter.sortField)
                        .order(searchFilter.isAscending ? "asc" : "desc");

                if(searchFilter.missingObject != null)
                {
                    sortFieldBuilder.missing(searchFilter.missingObject);
                }
                else
                {
                    sortFieldBuilder.missingBucket(true);
                }

                sources.add(sortFieldBuilder);
            }

            Map<String,Object> afterKey = null;

            do
            {
                ESRetriever retriever = new ESRetriever(searchFilter.indexName);
                retriever.setQuery(query);
                retriever.setSize(0);

                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("COMPOSITE", sources);
                // A fixed page of 10000 is used for counting, independent of the requested page
                // size.
                aggregationBuilder.size(10000);

                if(afterKey != null)
                {
                    aggregationBuilder.aggregateAfter(afterKey);
                }

                aggregationBuilder
                    .subAggregation(
                        includeFields.size() == 0?
                        ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", false):
                        ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "deletion_indicator_flag", "desc", includeFields.toArray(new String[0]), null)
                    )
                    .subAggregation(ESQueryUtil.getMaxAggregationBuilder("MAX_DEL_INDICATOR","deletion_indicator_flag"))
                    .subAggregation(ESQueryUtil.getBucketSelectorAggregationBuilder("BUCKET_SELECTOR", bucketsPathsMap, script));

                retriever.setAggregation(aggregationBuilder);

                retriever.executeWithRetry();

                Aggregations aggregations = retriever.getAggregations();

                ParsedComposite composite = aggregations.get("COMPOSITE");

                // With a sum, each bucket is visited to read its top hit. Otherwise only the
                // bucket count of each page is added.
                if(searchFilter.needSum)
                {
                    List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();

                    for(ParsedComposite.ParsedBucket bucket : buckets)
                    {
                        TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                        SearchHit hit = topHits.getHits().getHits()[0];

                        returnValue.put("totalHits", returnValue.get("totalHits") + 1);
                        // A missing sumField counts as 0, and other values are parsed as long from
                        // their string form. For example, top hits with 100, missing and 250 give
                        // totalHits 3 and sum 350.
                        returnValue.put("sum", returnValue.get("sum") + ( (hit.getSourceAsMap().get(searchFilter.sumField) == null) ? 0 : Long.parseLong(hit.getSourceAsMap().get(searchFilter.sumField).toString()) ));
                    }
                }
                else
                {
                    returnValue.put("totalHits",returnValue.get("totalHits") + composite.getBuckets().size());
                }

                // Paging stops when the response returns no after-key.
                afterKey = composite.afterKey();

            }while(afterKey != null);
        }
        catch(Exception e)
        {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return returnValue;
    }

    /**
     * Builds a totals-only entry for each user in searchFilter.userUniqueId and adds them into the
     * totalHits and sum fields. totalHits is reset first, but sum is not. On exception it marks
     * the search failed and returns null.
     */
    protected ArrayList<HashMap<String, Object>> getUserwiseTotalHits() //return result by fetching total hits
    {
        try
        {
            totalHits = 0;
            ArrayList<HashMap<String, Object>> returnValue = new ArrayList<>(searchFilter.userUniqueId.size());
            for(long userUniqueId : searchFilter.userUniqueId)
            {
                HashMap<String, Object> searchResults = new HashMap<>();
                HashMap<String,Long> result = getTotalHits(userUniqueId);

                searchResults.put("userUniqueId", userUniqueId);
                // "sum" is added to a user's entry only when needSum is set, while "total" is
                // always present.
                searchResults.put("total", result.get("totalHits"));

                if(searchFilter.needSum)
                {
                    searchResults.put("sum", result.get("sum"));
                }

                returnValue.add(searchResults);
                totalHits += result.get("totalHits");
                sum += result.get("sum");
            }
            return returnValue;
        }
        catch(Exception e)
        {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Runs the whole search and returns a map with "users", optional "totalHits" and "sum", and
     * always "isFailed". Any exception is logged and recorded in the failed flag, and whatever was
     * gathered so far is still returned.
     */
    public HashMap<String, Object> getSearchResults()
    {
        HashMap<String,Object> result = new HashMap<>();
        try
        {
            if(searchFilter.needOnlyTotal)
            {
                // getUserwiseTotalHits fills this.totalHits and this.sum, so it must run before
                // they are read on the next lines.
                result.put("users",getUserwiseTotalHits()); //stores userwise total hits
                result.put("totalHits",this.totalHits);
                if(searchFilter.needSum)
                {
                    result.put("sum",sum);
                }
            }
            else
            {
                ArrayList<HashMap<String, Object>> users = new ArrayList<>(searchFilter.userUniqueId.size());
                // The requested page size and after-key are saved because the paging loop
                // overwrites them in searchFilter, and each user must start from the caller's
                // values.
                int requestedSize = searchFilter.size;
                Map<String, Object> requestedAfterKey = searchFilter.afterKey;
                this.totalHits = 0;
                for(long userUniqueId : searchFilter.userUniqueId)
                {
                    searchFilter.size = requestedSize;
                    searchFilter.afterKey = requestedAfterKey;
                    HashMap<String, Object> searchResults = new HashMap<>();
                    ArrayList<Map<String,Object>> searchHitList = new ArrayList<>();
                    Map<String, Object> afterKey = null;

                    // This local totalHits shadows the field. It holds only this user's count, and
                    // the local sum stays 0 unless totals are computed.
                    long totalHits, sum = 0;

                    if(searchFilter.needTotal)
                    {
                        HashMap<String,Long> userTotals = getTotalHits(userUniqueId);
                        totalHits = userTotals.get("totalHits");
                        sum = userTotals.get("sum");
                        searchResults.put("total", totalHits);
                        searchResults.put("sum", sum);
                    }
                    else
                    {
                        // Without needTotal, the caller's totalHits is used, and -1 means unknown.
                        totalHits = searchFilter.totalHits;
                    }

                    // Items are fetched only if the total is unknown or positive and the page size
                    // is unlimited or positive.
                    if((totalHits == -1 || totalHits > 0) && (searchFilter.size == -1 || searchFilter.size > 0))
                    {
                        // On the last partial page of a forward search, the page size shrinks to
                        // the remainder. For example, 47 hits with size 10 and pageNo 4 give 47 /
                        // 10 = 4 and 47 % 10 = 7, so size becomes 7.
                        if(!searchFilter.reverseSearch && totalHits != -1 && searchFilter.size != -1 && (totalHits / searchFilter.size) == searchFilter.pageNo && (totalHits % searchFilter.size) > 0)
                        {
                            searchFilter.size = (int) (totalHits % searchFilter.size);
                                searchHitList.ensureCapacity(searchFilter.size);
                        }
                        // A single response can hold fewer buckets than needed, so pages are
                        // requested until the list is full or Elasticsearch returns no after-key.
                        do
                        {
                            // getRetriever reads searchFilter.afterKey, which the previous pass
                            // updated, so each pass continues where the last one stopped.
                            ESRetriever retriever = getRetriever(userUniqueId);

                            retriever.executeWithRetry();

                            // A failed execution is recorded, but this loop still goes on to read
                            // the aggregations.
                            if(retriever.isFailed())
                            {
                                setFailed();
                            }

                            Aggregations aggregations = retriever.getAggregations();

                            ParsedComposite composite = aggregations.get("COMPOSITE");

                            // searchFilter.afterKey drives the next request. The local afterKey is
                            // then moved bucket by bucket as items are consumed.
                            afterKey = searchFilter.afterKey = composite.afterKey();

                            List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();

                            for (ParsedComposite.ParsedBucket bucket : buckets)
                            {
                                // Once the list holds the requested number of items, the remaining
                                // buckets are left unread. With size -1 this never happens.
                                if(searchHitList.size() == searchFilter.size)
                                {
                                    break;
                                }
                                TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                                SearchHit searchHit = topHits.getHits().getHits()[0];

                                Map<String, Object> searchHitMap = searchHit.getSourceAsMap();
                                // The Elasticsearch document id is added to the returned source
                                // under "docId".
                                searchHitMap.put("docId", searchHit.getId());

                                searchHitList.add(searchHitMap);

                                // The returned after-key is the key of the last item actually
                                // added, so a page cut short by the size limit resumes right after
                                // it.
                                afterKey = bucket.getKey();
                            }

                            // Stops when the page is full or the composite has no more pages.
                            // Reverse searches reverse the collected items before returning them.
                            if((searchHitList.size() >= searchFilter.size && searchFilter.size != -1) || searchFilter.afterKey == null)
                            {
                                if(searchFilter.reverseSearch)
                                {
                                    Collections.reverse(searchHitList);
                                }
                                break;
                            }
                        }while(true);
                    }

                    searchResults.put("userUniqueId", userUniqueId);
                    searchResults.put("items", searchHitList);
                    // An empty map in place of a null after-key tells the caller there is nothing
                    // to resume.
                    searchResults.put("afterKey", afterKey == null? new HashMap<>() : afterKey);

                    users.add(searchResults);

                    // The per-user values are added to the object-level totals that are reported
                    // below.
                    this.totalHits += totalHits;
                    this.sum += sum;
                }

                result.put("users",users);
                if(searchFilter.needTotal)
                {
                    result.put("totalHits",this.totalHits);
                }

                if(searchFilter.needSum)
                {
                    result.put("sum",this.sum);
                }
            }
        }
        catch(Exception e)
        {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        // Added after the try block, so the flag is also reported when an exception cut the search
        // short.
        result.put("isFailed",isFailed());
        return result;
    }
}
