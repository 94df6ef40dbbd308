/*
 * Queries an Elasticsearch index of backed-up list items, attachments and web parts, and reshapes
 * the hits for browsing and restore. Every query starts from getQueryBuilder, which pins list,
 * web, item type and a backup-operation ceiling. The results are then grouped by composite or
 * partitioned terms aggregations, and one top hit per group is kept as that item's latest state.
 * Paged readers read and update the afterKey, size and totalItemsCount held in the SearchFilter,
 * and the *TotalHits methods count groups under the same rules to fill TOTAL_ITEMS_COUNT. The list
 * helpers work on the source maps built by processSearchHitsForRestore, splitting files from
 * folders, dropping orphaned files and nesting folders into a tree.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and hold no state of their own; anything carried from one call to the
 * next lives in the SearchFilter passed in.
 */
public class SPDataRetriever
{
	/**
	 * Builds the base filter for each query here: documents of one list in one web, of the
	 * filter's item type (matched by enum ordinal), from backups whose BACKUP_OPERATION_ID is at
	 * or below the filter's value. The optional additionalQuery is ANDed in, and a new builder is
	 * returned per call, so callers may add further must clauses to it.
	 */
	private static BoolQueryBuilder getQueryBuilder(SearchFilter searchFilter)
	{
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID",searchFilter.parentListId));
		query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID",searchFilter.parentWebId));
		query.must(ESQueryUtil.getTermQueryBuilder("ItemType",searchFilter.itemType.ordinal()));
		query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID",searchFilter.backupOperationId));
		if(searchFilter.additionalQuery != null)
		{
			query.must(searchFilter.additionalQuery);
		}
		return query;
	}
	/**
	 * Estimates how many groups a partitioned terms aggregation over aggregationField will meet
	 * and how many partitions of about 10000 it needs. Only the cardinality is requested; size 0
	 * and excluding every source field keep hits out of the response.
	 */
	private static JSONObject getPartitionsCount(SearchFilter searchFilter,String aggregationField) throws Exception
	{
		JSONObject partitionsInfo = new JSONObject();
		ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
		retriever.setQuery(getQueryBuilder(searchFilter));
		retriever.setSize(0);
		retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", aggregationField));
		retriever.executeWithRetry();
		Aggregations aggregations =  retriever.getAggregations();
		// Above value will be approximate because of the processing behavior of cardinality aggregation
		long approximateItems = ((long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5)) + 1;
		// Dividing by 10000.0 keeps the division in floating point so ceil can round up: 30001
		// gives ceil(3.0001) = 4 partitions, where integer division would give 3.
		int numberOfPartitions = (int) Math.ceil(approximateItems/10000.0);
		if(numberOfPartitions == 0)
		{
			numberOfPartitions = 1;
		}
		// Callers read these two keys back with getLong and getInt.
		partitionsInfo.put("APPROX_ITEMS_COUNT", approximateItems);
		partitionsInfo.put("PARTITIONS_COUNT", numberOfPartitions);
		return partitionsInfo;
	}
	/**
	 * Counts the distinct list items a page view would show by paging a composite aggregation of
	 * 10000 buckets per request and summing the buckets left on each page. Any exception is logged
	 * and 0 is returned, which callers cannot tell apart from an empty list.
	 */
	public static long getListItemTotalHits(SearchFilter searchFilter)
	{
		long totalHits = 0;
		try 
		{
			BoolQueryBuilder query = getQueryBuilder(searchFilter);
			// foldersRetrieval works as a three-way switch for list items: null keeps both, true
			// keeps only folders, false only files. It is applied the same way in
			// getListItemRetriever, so the count agrees with the pages.
			if(searchFilter.itemType == SPConstants.ESItemType.LIST_ITEM && searchFilter.foldersRetrieval != null)
			{
				query.must(ESQueryUtil.getTermQueryBuilder("FileSystemObjectType",searchFilter.foldersRetrieval ? SPConstants.FileSystemObjectType.Folder.ordinal() : SPConstants.FileSystemObjectType.File.ordinal()));
			}
			// One bucket per UniqueId, ParentUniqueId and FileDirRef combination, the same keys
			// getListItemRetriever groups by.
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
			sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId"));
			sources.add(new TermsValuesSourceBuilder("BY_PARENT_UNIQUE_ID").field("ParentUniqueId"));
			sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
			Map<String, String> bucketsPathsMap = new HashMap<String, String>();
			bucketsPathsMap.put("DELETED_ITEMS_REMOVER","MAX_DEL_INDICATOR");
			// Starts from a null key rather than searchFilter.afterKey, so the total always covers
			// the whole list.
			Map<String,Object> after_Key = null;
			do
			{
				ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
				retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
				retriever.setQuery(query);
				retriever.setSize(0);
				CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS",sources);
				aggregationBuilder.size(10000);
				if(after_Key != null)
				{
					aggregationBuilder.aggregateAfter(after_Key);
				}
				// The script keeps a bucket only when the low bit of its highest DeletionIndicator
				// is 0. Only the max counts: a max of 3 is removed, while a max of 2 is kept even
				// if another record held 1. The selector runs after paging, so a page can keep
				// fewer than 10000 buckets, and the loop relies on the after key, not the bucket
				// count, to go on.
				aggregationBuilder
					.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType",searchFilter.itemType.ordinal()))
					.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID",1, "BACKUP_OPERATION_ID", "desc", false)))
					.subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
					.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
				retriever.setAggregation(aggregationBuilder);
				retriever.executeWithRetry();
				final ParsedComposite composite = retriever.getAggregations().get("SP_LIST_ITEMS");
				// Each bucket that survives the selector is one item.
				totalHits = totalHits + composite.getBuckets().size();
				after_Key = composite.afterKey();
			}while(after_Key !=null);
		} 
		catch (Exception e) 
		{
			LogWriter.sharepoint.severe("Exception in SearchObject.getListItemTotalHits: "+LogWriter.getStackTrace(e));
			return 0;
		}
		return totalHits;
	}
	/**
	 * Counts distinct attachment or web-part UniqueIds that have no record flagged IsDeleted,
	 * paging a composite aggregation of 10000 buckets per request. Any exception is logged and 0
	 * is returned.
	 */
	public static long getAttachmentsTotalHits(SearchFilter searchFilter)
	{
		long totalHits = 0;
		try 
		{
			int numberOfPartitions = getPartitionsCount(searchFilter, "UniqueId").getInt("PARTITIONS_COUNT");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
			sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
			Map<String, String> bucketsPathsMap = new HashMap<String, String>();
			// The selector path goes into the REMOVE_DELETED filter to the doc count of its
			// IS_DELETED_COUNT child. Because the script keeps only counts below 1, a UniqueId
			// with even one IsDeleted=true record is dropped.
			bucketsPathsMap.put("DELETED_ITEMS_REMOVER","REMOVE_DELETED>IS_DELETED_COUNT._count");
			// Each pass resumes from the after key of the previous one, starting from the key in
			// the filter, and paging goes on until no after key is returned.
			Map<String,Object> afterKey = searchFilter.afterKey;
			for(int i=0; i<numberOfPartitions || afterKey != null; i++)
			{
				ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
				retriever.setSize(0);
				retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
				retriever.setQuery(getQueryBuilder(searchFilter));
				CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_ATTACHMENTS_WEB_PARTS",sources);
				aggregationBuilder.size(10000);
				if(afterKey != null)
				{
					aggregationBuilder.aggregateAfter(afterKey);
				}
				List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
				sortBuilders.add( ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
				aggregationBuilder
					.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", searchFilter.itemType.ordinal()))
					.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID",1, sortBuilders, searchFilter.includeFields, searchFilter.excludeFields))
					.subAggregation(AggregationBuilders.filter("IS_DELETED_COUNT", QueryBuilders.termQuery("IsDeleted", true))))
					.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("params.DELETED_ITEMS_REMOVER < 1")));
				retriever.setAggregation(aggregationBuilder);
				retriever.executeWithRetry();
				Aggregations aggregations =  retriever.getAggregations();
				final ParsedComposite composite = aggregations.get("SP_ATTACHMENTS_WEB_PARTS");
				totalHits = totalHits + composite.getBuckets().size();
				afterKey = composite.afterKey();
				// The break ends the loop as soon as a page has no after key; while a key is
				// returned the loop goes on, so every remaining page is read.
				if(afterKey == null)
				{
					break;
				}
			}
		} 
		catch (Exception e) 
		{
			LogWriter.sharepoint.severe("Exception in SearchObject.getAttachmentsTotalHits: "+LogWriter.getStackTrace(e));
			return 0;
		}
		return totalHits;
	}
	/**
	 * Counts distinct VersionId values among the documents the filter selects, splitting a terms
	 * aggregation into partitions and summing each one's bucket count. Any exception is logged and
	 * 0 is returned.
	 */
	public static long getSubItemsTotalHits(SearchFilter searchFilter)
	{
		long totalHits = 0;
		try 
		{
			BoolQueryBuilder query = getQueryBuilder(searchFilter);
			JSONObject partitionsInfo = getPartitionsCount(searchFilter, "VersionId");
			long approxItemsCount = partitionsInfo.getLong("APPROX_ITEMS_COUNT");
			int numberOfPartitions = partitionsInfo.getInt("PARTITIONS_COUNT");
			// Terms partitions split the values without overlap, so summing bucket counts counts
			// each VersionId once.
			for(int i=0; i<numberOfPartitions; i++)
			{
				ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
				retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
				retriever.setQuery(query);
				retriever.setSize(0);
				// Partition i of numberOfPartitions is requested with the whole padded estimate as
				// its size, so a single partition's buckets are not cut short.
				retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "VersionId", approxItemsCount, i, numberOfPartitions));
				retriever.executeWithRetry();
				Aggregations aggregations =  retriever.getAggregations();
				Terms terms = (Terms) aggregations.get("TERMS");
				List<? extends Terms.Bucket> termsList = terms.getBuckets();
				totalHits = totalHits + termsList.size();
			}
		} 
		catch (Exception e) 
		{
			LogWriter.sharepoint.severe("Exception in SearchObject.getSubItemsTotalHits: "+LogWriter.getStackTrace(e));
			return 0;
		}
		return totalHits;
	}
	/**
	 * Builds, without running it, the request for one page of list items starting after
	 * searchFilter.afterKey. getVersionsCount adds a per-item terms aggregation over VersionId,
	 * whose bucket count getListItems stores as Versions_Count.
	 */
	private static ESRetriever getListItemRetriever(SearchFilter searchFilter, boolean getVersionsCount)
	{
		ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {"*"});
		BoolQueryBuilder query = getQueryBuilder(searchFilter);
		if(searchFilter.itemType == SPConstants.ESItemType.LIST_ITEM && searchFilter.foldersRetrieval != null)
		{
			query.must(ESQueryUtil.getTermQueryBuilder("FileSystemObjectType",searchFilter.foldersRetrieval ? SPConstants.FileSystemObjectType.Folder.ordinal() : SPConstants.FileSystemObjectType.File.ordinal()));
		}
		retriever.setQuery(query);
		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
		// An optional sort field is placed first among the composite sources, so pages are ordered
		// by it with UniqueId and the other keys breaking ties, both in the same direction.
		if(searchFilter.sortField != null)
		{
			CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD").field(searchFilter.sortField).order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC);
			sources.add(sortFieldBuilder);

		}
		sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
		sources.add(new TermsValuesSourceBuilder("BY_PARENT_UNIQUE_ID").field("ParentUniqueId"));
		sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS",sources);
		// A size of -1 means no fixed page size: each request then fetches 100 buckets, and
		// getListItems loops until totalItemsCount hits are gathered.
		aggregationBuilder.size(searchFilter.size != -1 ? searchFilter.size : 100);
		if(searchFilter.afterKey != null)
		{
			aggregationBuilder.aggregateAfter(searchFilter.afterKey);
		}
		Map<String, String> bucketsPathsMap = new HashMap<String, String>();
		bucketsPathsMap.put("DELETED_ITEMS_REMOVER","MAX_DEL_INDICATOR");
		// Top hits ranks by highest VersionId, then highest BACKUP_OPERATION_ID, so the single hit
		// kept is the latest version from the latest backup within the query's ceiling.
		List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
		sortBuilders.add( ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
		sortBuilders.add( ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
		// The two branches differ only in TERMS_BY_VERSION_ID, whose size of 25000 caps how many
		// versions are counted per item.
		if(getVersionsCount)
		{
			aggregationBuilder
			.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", searchFilter.itemType.ordinal()))
			.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID",1, sortBuilders, searchFilter.includeFields, new String[] {}))
			.subAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS_BY_VERSION_ID", "VersionId").size(25000)))
			.subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
			.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
		}
		else
		{
			aggregationBuilder
			.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType",searchFilter.itemType.ordinal()))
			.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID",1, sortBuilders, searchFilter.includeFields, new String[] {})))
			.subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
			.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
		}
		retriever.setAggregation(aggregationBuilder);
		return retriever;
	}
	/**
	 * Returns one page of list items with the after key to resume from, the total count and
	 * NO_ITEMS_AVAILABLE. It writes to searchFilter: size may shrink for the last page,
	 * totalItemsCount may be filled and afterKey moves forward, so callers should reuse the same
	 * filter across pages or reset these fields.
	 */
	public static JSONObject getListItems(SearchFilter searchFilter, boolean getVersionsCount) throws JSONException
	{
		JSONObject retVal = new JSONObject();
		List<SearchHit> processedSearchHits = null;
		// A size of -1 always needs the total, because the loop below uses it as its target. A
		// total of 0 returns at once with only NO_ITEMS_AVAILABLE set.
		if(searchFilter.needTotalItemsCount || searchFilter.size == -1)
		{
			searchFilter.totalItemsCount = getListItemTotalHits(searchFilter);
			if(searchFilter.totalItemsCount == 0)
			{
				retVal.put("NO_ITEMS_AVAILABLE", true);
				return retVal;
			}
		}
		// Trims the last page so only the remaining items are asked for. With 250 items, size 100
		// and pageNo 2, 250/100 equals 2 and 250%100 is 50, so size becomes 50. Reverse searches
		// skip this trim.
		if(searchFilter.size != -1 && !searchFilter.reverseSearch)
		{
			if((searchFilter.totalItemsCount / searchFilter.size) == searchFilter.pageNo && searchFilter.totalItemsCount % searchFilter.size > 0)
			{
				searchFilter.size = (int) (searchFilter.totalItemsCount % searchFilter.size);
			}
		}
		Map<String,Object> nextPageAfterKey;
		processedSearchHits = new ArrayList<SearchHit>();
		// Deleted items are removed by the bucket selector after paging, so one request can yield
		// fewer hits than wanted. The loop keeps requesting from the stored after key until the
		// target count is met or no key is returned.
		do
		{
			ESRetriever retriever = getListItemRetriever(searchFilter, getVersionsCount);
			retriever.executeWithRetry();
			final ParsedComposite composite = retriever.getAggregations().get("SP_LIST_ITEMS");
			nextPageAfterKey = composite.afterKey();
			List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
			for(ParsedComposite.ParsedBucket bucket : buckets)
			{
				Filter deletedItemsFilter = (Filter) bucket.getAggregations().get("REMOVE_DELETED");
				TopHits topHits = (TopHits) deletedItemsFilter.getAggregations().get("TOP_HITS_BY_VID_BOID");
				// The base query already carries the same ItemType term as the REMOVE_DELETED
				// filter, so each bucket's filter holds all of its documents and top hits has a
				// first hit.
				SearchHit hit = topHits.getHits().getHits()[0];
				processedSearchHits.add(hit);
				if(getVersionsCount)
				{
					Terms termsByVersionId = (Terms) deletedItemsFilter.getAggregations().get("TERMS_BY_VERSION_ID");
					// The version count is the number of distinct VersionId buckets under the
					// filter, at most 25000.
					hit.getSourceAsMap().put("Versions_Count",termsByVersionId.getBuckets().size());
				}
				// Once the target is reached mid-page, the after key becomes this bucket's own key
				// instead of the page's, so the next page starts right after the last item
				// returned rather than skipping the buckets left unread.
				if(((searchFilter.size == -1 ) & (processedSearchHits.size() == searchFilter.totalItemsCount)) || (searchFilter.size != -1 && processedSearchHits.size() == searchFilter.size))
				{
					nextPageAfterKey = bucket.getKey();
					break;
				}
			}
			// Storing the key in the filter is what makes the next getListItemRetriever call
			// resume, and it leaves the filter positioned for the caller's next page.
			searchFilter.afterKey = nextPageAfterKey;
		}
		while ((processedSearchHits.size() < (searchFilter.size !=-1 ? searchFilter.size : searchFilter.totalItemsCount)) && nextPageAfterKey != null);
		// Only the returned order is reversed; AFTER_KEY still holds the key of the last bucket in
		// aggregation order.
		if(searchFilter.reverseSearch)
		{
			Collections.reverse(processedSearchHits);
		}
		retVal.put("SEARCH_HITS", processedSearchHits);
		retVal.put("AFTER_KEY", nextPageAfterKey);
		retVal.put("NO_ITEMS_AVAILABLE", false);
		retVal.put("TOTAL_ITEMS_COUNT", searchFilter.totalItemsCount);
		return retVal;
	}
	/**
	 * Returns one page of versions: one composite bucket per VersionId, each kept as the hit from
	 * the highest BACKUP_OPERATION_ID. Unlike list item pages, no deletion filter is applied and a
	 * single request is made, so a page holds up to size buckets (100 when size is -1). When a
	 * count is asked for, it comes from getSubItemsTotalHits, which also counts distinct VersionId
	 * values.
	 */
	public static JSONObject getListItemData(final  SearchFilter searchFilter ) throws Exception
	{
		JSONObject result = new JSONObject();
		final List<SearchHit> searchHits = new ArrayList<SearchHit>();
		final ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(searchFilter.includeFields, searchFilter.excludeFields);
		final BoolQueryBuilder query = getQueryBuilder(searchFilter);
		retriever.setQuery(query);
		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
		sources.add(new TermsValuesSourceBuilder("BY_VERSION_ID_WITH_SORT").order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC).field("VersionId"));
		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS",sources);
		aggregationBuilder.size(searchFilter.size !=-1 ? searchFilter.size : 100);
		if(searchFilter.afterKey != null)
		{
			aggregationBuilder.aggregateAfter(searchFilter.afterKey);
		}
		List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
		sortBuilders.add( ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
		aggregationBuilder.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, searchFilter.includeFields, new String[] {}));
		retriever.setAggregation(aggregationBuilder);
		retriever.executeWithRetry();
		Aggregations aggregations =  retriever.getAggregations();
		ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");
		List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
		for(ParsedComposite.ParsedBucket bucket : buckets)
		{
			TopHits topHits = (TopHits) bucket.getAggregations().get("TOP_HITS_BY_BOID");
			SearchHit hit = topHits.getHits().getHits()[0];
			searchHits.add(hit);
		}
		if(searchFilter.reverseSearch)
		{
			Collections.reverse(searchHits);
		}
		result.put("SEARCH_HITS",searchHits);
		// The composite's own after key is returned, so the next page resumes after the last
		// bucket of this one.
		result.put("AFTER_KEY", composite.afterKey());
		if(searchFilter.needTotalItemsCount)
		{
			result.put("TOTAL_ITEMS_COUNT", getSubItemsTotalHits(searchFilter));
		}
		return result;
	}
	/**
	 * Lists one id per UniqueId, for either deleted items (retrieveDeletedItems true) or items not
	 * deleted. Deleted items are reported by the UniqueId in the hit's source; live ones by the
	 * Elasticsearch document id of their latest record. Any exception is logged and an empty list
	 * is returned.
	 */
	public static ArrayList<String> getItemsIdsUsingAggregation(SearchFilter searchFilter,boolean retrieveDeletedItems)
	{
		ArrayList<String> itemIds = new ArrayList<>();
		try 
		{
			// Both forms test the low bit of each item's highest DeletionIndicator: ==1 keeps
			// items whose max has it set and ==0 keeps the rest, so the two modes split the items
			// between them.
			String script = "((long)params.DELETED_ITEMS_REMOVER & 1 )=="+(retrieveDeletedItems ? "1" : "0" );
			String indexName = searchFilter.indexNameToSearch;
			ESRetriever retriever = new ESRetriever(indexName);
			BoolQueryBuilder query = getQueryBuilder(searchFilter);
			retriever.setQuery(query);
			retriever.setSize(0);
			// This first request only sizes the partitions, with the same padded estimate as
			// getPartitionsCount.
			retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "UniqueId"));
			retriever.executeWithRetry();
			Aggregations aggregations =  retriever.getAggregations();
			Map<String, String> bucketsPathsMap = new HashMap<String, String>();
			bucketsPathsMap.put("DELETED_ITEMS_REMOVER","MAX_DEL_INDICATOR");
			List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
			sortBuilders.add( ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
			sortBuilders.add( ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
			// Above value will be approximate because of the processing behavior of cardinality aggregation
			long approximateItems = ((long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5)) + 1;
			int numberOfPartitions = (int) Math.ceil(approximateItems/10000.0);
			if(numberOfPartitions == 0)
			{
				numberOfPartitions = 1;
			}
			for(int i=0; i<numberOfPartitions; i++)
			{
				retriever = new ESRetriever(indexName);
				retriever.setQuery(query);
				retriever.setSize(0);
				// Each UniqueId bucket carries its latest record, by highest VersionId then backup
				// id, with only UniqueId in its source, plus the max DeletionIndicator read by the
				// selector.
				retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "UniqueId", approximateItems, i, numberOfPartitions)
				.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID", 1, sortBuilders, new String[] {"UniqueId"}, new String[] {}))
				.subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
				.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script(script))));
				retriever.executeWithRetry();
				aggregations =  retriever.getAggregations();
				Terms terms = (Terms) aggregations.get("TERMS");
				List<? extends Terms.Bucket> termsList = terms.getBuckets(); 
				for(int j=0;j<termsList.size();j++)
				{
					TopHits topHits =(TopHits) termsList.get(j).getAggregations().get("TOP_HITS_BY_VID_BOID");
					SearchHit hit = topHits.getHits().getHits()[0];
					if(retrieveDeletedItems)
					{
						itemIds.add(hit.getSourceAsMap().get("UniqueId").toString());
					}
					else
					{
						itemIds.add(hit.getId());
					}

				}
			}
			return itemIds;
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in SearchObject.getItemsIdsUsingAggregation: "+ LogWriter.getStackTrace(ex));
			return new ArrayList<>();
		}

	}
	/**
	 * Turns hits into their source maps with ES_DOC_ID and INDEX_NAME added, the form that
	 * getOnlyFiles, separateFilesAndFoldersData and getChildFolders expect. The cast needs the
	 * source map to be a HashMap, or a ClassCastException is thrown.
	 */
	public static ArrayList<Object> processSearchHitsForRestore(List<SearchHit> searchHits)
	{
		ArrayList<Object> processedSearchHits = new ArrayList<Object>();
		for(SearchHit searchHit : searchHits)
		{
			HashMap<String,Object> sourceMap = (HashMap<String, Object>) searchHit.getSourceAsMap();
			sourceMap.put("ES_DOC_ID", searchHit.getId());
			sourceMap.put("INDEX_NAME", searchHit.getIndex());
			processedSearchHits.add(sourceMap);
		}
		return processedSearchHits;
	}
	/**
	 * Keeps every item whose FileSystemObjectType is not the Folder ordinal and returns them under
	 * FILES. The value is parsed from its string form, so each map needs that key with a numeric
	 * value.
	 */
	public static JSONObject getOnlyFiles(ArrayList<Object> listItems) throws JSONException
	{
		JSONObject retVal = new JSONObject();
		ArrayList<Object> files = new ArrayList<Object>();
		for(Object listItemData : listItems)
		{
			if(Integer.parseInt(((HashMap<String,Object>)listItemData).get("FileSystemObjectType").toString())!=SPConstants.FileSystemObjectType.Folder.ordinal())
			{
				files.add(listItemData);
			}
		}
		retVal.put("FILES", files);
		return retVal;
	}
	/**
	 * Splits items into folders and files, and drops files whose parent is not among the listed
	 * folders or the root. Two passes are needed because a file may come before its folder in the
	 * list, so every folder id and URL must be collected before any file is checked.
	 */
	public static JSONObject separateFilesAndFoldersData(ArrayList<Object> listItems, String rootFolderUrl, String rootFolderId, boolean isDiscussionBoard) throws JSONException
	{
		JSONObject retVal = new JSONObject();
		ArrayList<Object> folders = new ArrayList<Object>();
		ArrayList<String> folderUniqueIds = new ArrayList<String>();
		ArrayList<String> folderUrls = new ArrayList<String>();
		ArrayList<Object> files = new ArrayList<Object>();
		for(Object listItemData : listItems)
		{
			if(Integer.parseInt(((HashMap<String,Object>)listItemData).get("FileSystemObjectType").toString())==SPConstants.FileSystemObjectType.Folder.ordinal())
			{
				folders.add(listItemData);
				folderUniqueIds.add(((HashMap<String,Object>)listItemData).get("UniqueId").toString());
				folderUrls.add(((HashMap<String,Object>)listItemData).get("FileRef").toString());
			}
		}
		// The root is added so files sitting directly under it pass the parent check.
		folderUniqueIds.add(rootFolderId);
		folderUrls.add(rootFolderUrl);
		for(Object listItemData : listItems)
		{
			if(Integer.parseInt(((HashMap<String,Object>)listItemData).get("FileSystemObjectType").toString())!=SPConstants.FileSystemObjectType.Folder.ordinal())
			{
				// A file is kept only when both its ParentUniqueId and its FileDirRef match a
				// known folder or the root; discussion-board items skip the check and are all
				// kept.
				if((isDiscussionBoard) || (folderUniqueIds.contains(((HashMap<String,Object>)listItemData).get("ParentUniqueId").toString()) && folderUrls.contains(((HashMap<String,Object>)listItemData).get("FileDirRef").toString())))
				{
					files.add(listItemData);
				}
			}
		}
		retVal.put("FILES",files);
		retVal.put("FOLDERS", folders);
		return retVal;
	}
	/**
	 * An empty list is returned as it is, without building an ItemSelectionProcessor; otherwise
	 * the selection work is handed to it.
	 */
	public static ArrayList<Object> processSearchHitsBasedOnSelection(ArrayList<Object> searchHits, JSONObject selectedItems, JSONObject unselectedItems, boolean isDocumentLibrary, boolean isItemVersionRestore)
	{
		if(searchHits.size() == 0)
		{
			return searchHits;
		}
		ItemSelectionProcessor itemSelectionProcessor = new ItemSelectionProcessor(selectedItems, unselectedItems, searchHits,isDocumentLibrary,isItemVersionRestore);
		return itemSelectionProcessor.processSearchHitsBasedOnSelection();

	}
	/**
	 * Returns one page of attachments or web parts: one composite bucket per UniqueId in the
	 * requested direction, kept as the hit from the latest backup, with any UniqueId that has an
	 * IsDeleted=true record left out. A single request is made, so a page can hold fewer than size
	 * hits when items are dropped.
	 */
	public static JSONObject getAttachmentsOrWebPartsData(SearchFilter searchFilter) throws JSONException 
	{
		JSONObject attachmentsResult = new JSONObject();
		ESRetriever retriever = new ESRetriever(searchFilter.indexNameToSearch);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(searchFilter.includeFields, searchFilter.excludeFields);
		retriever.setQuery(getQueryBuilder(searchFilter));
		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
		sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_ATTACHMENTS_WEB_PARTS",sources);
		aggregationBuilder.size(searchFilter.size != -1 ? searchFilter.size : 100);
		if(searchFilter.afterKey != null)
		{
			aggregationBuilder.aggregateAfter(searchFilter.afterKey);
		}
		Map<String, String> bucketsPathsMap = new HashMap<String, String>();
		bucketsPathsMap.put("DELETED_ITEMS_REMOVER","REMOVE_DELETED>IS_DELETED_COUNT._count");
		List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
		sortBuilders.add( ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
		aggregationBuilder
		.subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType",searchFilter.itemType.ordinal()))
				.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID",1, sortBuilders,searchFilter.includeFields,searchFilter.excludeFields))
				.subAggregation(AggregationBuilders.filter("IS_DELETED_COUNT", QueryBuilders.termQuery("IsDeleted", true))))
		.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("params.DELETED_ITEMS_REMOVER < 1")));
		retriever.setAggregation(aggregationBuilder);
		retriever.executeWithRetry();
		Aggregations aggregations =  retriever.getAggregations();
		final ParsedComposite composite = aggregations.get("SP_ATTACHMENTS_WEB_PARTS");
		List<ParsedComposite.ParsedBucket> terms = composite.getBuckets();
		List<SearchHit> searchHits = new ArrayList<SearchHit>();
		for(ParsedComposite.ParsedBucket bucket : terms)
		{
			Filter deletedItemsFilter = (Filter) bucket.getAggregations().get("REMOVE_DELETED");
			TopHits topHits = (TopHits) deletedItemsFilter.getAggregations().get("TOP_HITS_BY_BOID");
			// As in getListItems, the base query carries the same ItemType term as the filter, so
			// each bucket's top hits has a first hit.
			SearchHit hit = topHits.getHits().getHits()[0];
			searchHits.add(hit);

		}
		if(searchFilter.reverseSearch)
		{
			Collections.reverse(searchHits);
		}
		attachmentsResult.put("SEARCH_HITS",searchHits);
		attachmentsResult.put("AFTER_KEY", composite.afterKey());
		// getAttachmentsTotalHits starts from searchFilter.afterKey, which this method does not
		// move, so the count covers items from this page's start onward.
		if(searchFilter.needTotalItemsCount)
		{
			attachmentsResult.put("TOTAL_ITEMS_COUNT", getAttachmentsTotalHits(searchFilter));
		}
		return attachmentsResult;
	}
	/**
	 * Returns the folders whose ParentUniqueId equals parentId. It recurses on each one's UniqueId
	 * and stores any non-empty subfolder list under CHILDREN in that folder's own map, so the
	 * input maps are changed. The whole list is scanned at every level, and the parent links must
	 * form a tree, because a cycle would recurse without end.
	 */
	public static ArrayList<Object> getChildFolders(ArrayList<Object> foldersList, String parentId)
	{
		ArrayList<Object> foldersInTreeStructure = new ArrayList<Object>();
		for(Object folderDetails : foldersList)
		{
			if(((HashMap<String,Object>) folderDetails).get("ParentUniqueId").toString().equals(parentId))
			{
				foldersInTreeStructure.add(folderDetails);
				ArrayList<Object> childFolders = getChildFolders(foldersList,((HashMap<String,Object>) folderDetails).get("UniqueId").toString());
				if(childFolders.size()>0)
				{
					((HashMap<String,Object>) folderDetails).put("CHILDREN", childFolders);
				}
			}
		}
		return foldersInTreeStructure;
	}
	/**
	 * The top level of the result holds the folders directly under the root; deeper folders are
	 * reached through CHILDREN.
	 */
	public static ArrayList<Object> buildFolderTreeStructure(ArrayList<Object> folderSearchHits, String rootFolderUniqueId)
	{
		ArrayList<Object> foldersInTreeStructure = getChildFolders(folderSearchHits, rootFolderUniqueId);
		return foldersInTreeStructure;
	}
}
