/*
 * Reads Azure object backup, relation backup and restore-history data from per-tenant
 * Elasticsearch indexes and shapes it into JSONObject pages for listing and restoring objects.
 * Most methods build a BoolQueryBuilder and attach a composite aggregation keyed on an id field,
 * with nested terms, filter or top-hits sub-aggregations. They run it through
 * ESRetriever.executeWithRetry and read fields from the top hits' source maps. Paging is carried
 * by composite after keys: callers pass the key from the previous response back in, and the
 * methods return the next key with a CHANGES_AVAILABLE flag or an AFTER_KEY1/AFTER_KEY2 pair.
 * Count helpers walk the same aggregations 10000 keys at a time within a page budget from
 * getPartitionsCount, and getItemsIdsUsingAggregation yields document ids that
 * getObjectsForRestore filters on. Every method is static and the class holds no fields, though
 * getRestoredData writes pageSize and afterKey back into the caller's SearchFilter.
 */
package com.calvodex.rmp.azure.restore;

import static com.calvodex.rmp.azure.backup.AzureBackupUtil.getFullBackupId;
import static com.calvodex.rmp.common.LogWriter.getStackTrace;
import static com.calvodex.rmp.es.ESQueryUtil.getCardinalityAggregationBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getContainsWildcardQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getFieldSortBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getGreaterThanRangeQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getIdsQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getLessThanRangeQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getTermQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getTermsAggregationBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getTermsQueryBuilder;
import static com.calvodex.rmp.es.ESQueryUtil.getTopHitsAggregationBuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationStatus;
import com.calvodex.rmp.azure.AzureConstants.BackwardRelation;
import com.calvodex.rmp.azure.AzureConstants.ForwardRelation;
import com.calvodex.rmp.azure.AzureConstants.RestoreType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RESTORE_HISTORY;
import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation.Bucket;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureDataRetriever {

	/**
	 * Builds one page of the snapshot view, where each object is shown by its latest backup at or
	 * before searchFilter.operationId. Objects are grouped and ordered by OBJECT_ID, pageSize per
	 * page, resuming after searchFilter.afterKey. Any exception is logged and the result comes
	 * back empty, because all keys are put only after the query and the parsing succeed.
	 */
	public static JSONObject getSnapshotViewData(SearchFilter searchFilter) {
		JSONObject result = new JSONObject();
		try {
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(searchFilter.tenant));

			// OBJECT_ID is the single composite source, so a page holds one bucket per distinct
			// object, and the sort direction here decides which objects fall on the page.
			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID")
					.order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC).field("OBJECT_ID");
			
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			
			// Top hits return every source field except BACKUP_DATA, so the backed-up attribute
			// values are not fetched for this listing.
			String[] includeData = {"*"};
			String[] excludeData = {"BACKUP_DATA"};

			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			// The bound is passed as a string here; only documents with BACKUP_ID at or below the
			// snapshot's operation id match, so later backups never affect what this view shows.
			finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", searchFilter.operationId.toString()));
			finalQuery.must(getContainsWildcardQueryBuilder("OBJECT_NAME", searchFilter.name));
			// Types in UI_UNSUPPORTED_OBJECT_TYPES are excluded as a must-not, which still applies
			// when the type filters below add a must on OBJECT_TYPE.
			TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
			finalQuery.mustNot(objectTypeQuery);

			// Type 11 stands for policies, which span several object types
			if (searchFilter.objectType == 11) {
				finalQuery.must(getTermsQueryBuilder("OBJECT_TYPE", new IterableWithSize<>(AzureObjectType.getPoliciesId())));
			} else if (searchFilter.objectType != -1) {
				finalQuery.must(getTermQueryBuilder("OBJECT_TYPE", searchFilter.objectType));
			}
			// A changeType of -1, like an objectType of -1 above, adds no condition, so every
			// change type is listed.
			if (searchFilter.changeType != -1) {
				finalQuery.must(getTermQueryBuilder("CHANGE_TYPE", searchFilter.changeType));
			}

			// Inside each object bucket the backups are split by BACKUP_ID in descending key
			// order, so the first bucket is the newest backup at or before the operation id. Up to
			// 100000 backup buckets are kept, their count becomes TOTAL_BACKUPS_COUNT, and each
			// keeps up to 100 of its documents.
			AggregationBuilder aggregationByBackupId = AggregationBuilders.terms("BY_BACKUP_ID").field("BACKUP_ID")
					.size(100000).order(BucketOrder.key(false))
					.subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));

			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(searchFilter.pageSize);
			// aggregateAfter with the caller's key resumes after the last object of the previous
			// page; a null key starts from the first object.
			aggregation.aggregateAfter(searchFilter.afterKey).subAggregation(aggregationByBackupId);

			retriever.setAggregation(aggregation);
			retriever.setQuery(finalQuery);
			retriever.executeWithRetry(false);

			ParsedComposite composite = retriever.getAggregations().get("RESULT");

			List<? extends Bucket> buckets = composite.getBuckets();
			Map<String, Object> afterKey1 = new HashMap<>();
			Map<String, Object> afterKey2 = composite.afterKey();
			// AFTER_KEY2 is the composite key that resumes after this page; when the response has
			// none it becomes an empty map rather than null, so the JSON result still carries the
			// key.
			afterKey2 = afterKey2 == null ? new HashMap<>() : afterKey2;

			List<JSONObject> granularRestoreObjects = new LinkedList<>();

			for (int i = 0; i < buckets.size(); i++) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(i);
				Terms byBackupId = bucket.getAggregations().get("BY_BACKUP_ID");

				String objectName = null;
				int objectType = -1, changeType = -1;
				long objectId = -1, backupId = -1;

				List<? extends Terms.Bucket> backupIdList = byBackupId.getBuckets();
				// Only the newest backup bucket is read; the older ones only count toward
				// TOTAL_BACKUPS_COUNT. An object bucket always has at least one backup bucket,
				// since every matching document satisfied the range query on BACKUP_ID and so has
				// that field.
				Terms.Bucket backupIdBucket = backupIdList.get(0);

				TopHits topHits = (TopHits) backupIdBucket.getAggregations().get("top");

				// Each field is taken from the first hit that has it, and later hits don't
				// overwrite it; the -1 and null starting values mark fields not found yet.
				// Example: if the first hit lacks OBJECT_NAME and the second has it, the name
				// comes from the second hit.
				for (SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					if (backupId == -1 && source.containsKey("BACKUP_ID")) {
						backupId = Long.parseLong(source.get("BACKUP_ID").toString());
					}
					if (source.containsKey("CHANGE_TYPE") && changeType == -1) {
						changeType = Integer.parseInt(source.get("CHANGE_TYPE").toString());
					}
					if (objectId == -1 && source.containsKey("OBJECT_ID")) {
						objectId = Long.parseLong(source.get("OBJECT_ID").toString());
					}
					if (objectType == -1 && source.containsKey("OBJECT_TYPE")) {
						objectType = Integer.parseInt(source.get("OBJECT_TYPE").toString());
					}
					if (objectName == null && source.containsKey("OBJECT_NAME")) {
						objectName = source.get("OBJECT_NAME").toString();
					}
				}

				// AFTER_KEY1 records the key of the page's first object and stays an empty map
				// when the page has no buckets.
				if (i == 0) {
					afterKey1 = bucket.getKey();
				}

				JSONObject objectData = new JSONObject();
				objectData.put("OBJECT_NAME", objectName);
				objectData.put("OBJECT_TYPE", objectType);
				// OBJECT_GUID is filled with the numeric OBJECT_ID value, not with a separate GUID
				// field.
				objectData.put("OBJECT_GUID", objectId);
				objectData.put("CHANGE_TYPE", changeType);
				objectData.put("TOTAL_BACKUPS_COUNT", byBackupId.getBuckets().size());
				
				granularRestoreObjects.add(objectData);
			}
			// reverseSearch only flips the order of the objects already fetched; the order in the
			// query is still set by isAscendingSort.
			if (searchFilter.reverseSearch) {
				Collections.reverse(granularRestoreObjects);
			}
			result.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(granularRestoreObjects.toArray(new JSONObject[0])));
			result.put("AFTER_KEY1", afterKey1);
			result.put("AFTER_KEY2", afterKey2);
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureDataRetriever.getSnapshotViewData(): " + getStackTrace(e));
		}
		return result;
	}
	
	/// Version wise display
	public static JSONObject getVersionsData(JSONObject params) {
		// Lists every backup version of one object up to OPERATION_ID, newest first, with the
		// attribute ids changed in each. params must hold TENANT_ID, OBJECT_ID and OPERATION_ID as
		// longs. A missing key, or an object with no backups (buckets.get(0) then throws), is
		// logged and yields an empty JSONObject. getRelationsBackupData relies on that empty
		// result and on the descending order to pick the previous version.
		JSONObject result = new JSONObject();
		try {
			long tenantId = params.getLong("TENANT_ID");
			long objId = params.getLong("OBJECT_ID");
			long operationId = params.getLong("OPERATION_ID");
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			String[] includeData = { "*" };
			String[] excludeData = new String[] { "BACKUP_DATA" };
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", operationId));
			finalQuery.must(getTermQueryBuilder("OBJECT_ID", objId));

			// This is the same per-backup split as in the snapshot view: descending BACKUP_ID
			// buckets, so VERSIONS comes out newest first, each with up to 100 documents.
			AggregationBuilder aggregationByBackupId = AggregationBuilders.terms("BY_BACKUP_ID").field("BACKUP_ID")
					.size(100000).order(BucketOrder.key(false))
					.subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));

			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(10000);
			aggregation.subAggregation(aggregationByBackupId);

			retriever.setAggregation(aggregation);
			retriever.setQuery(finalQuery);
			retriever.executeWithRetry(false);

			ParsedComposite composite = retriever.getAggregations().get("RESULT");

			List<? extends Bucket> buckets = composite.getBuckets();
			
			ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(0);  // Since we are searching just for one object id.
			Terms byBackupId = bucket.getAggregations().get("BY_BACKUP_ID");

			// These values span all versions: objectId, objectType and objectName keep the first
			// value seen, while changeType is overwritten by every hit that has CHANGE_TYPE, so a
			// version whose hits lack it shows the previous version's change type.
			String objectName = null;
			int changeType = -1, objectType = -1, latestChangeType = -1;
			long objectId = -1;
			JSONArray versions = new JSONArray();
			Set<Integer> set = new HashSet<>();

			for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
				JSONObject versionDetails = new JSONObject();
				TopHits topHits = (TopHits) backupIdBucket.getAggregations().get("top");
				long backupId = -1;
				ArrayList<Integer> attrList = new ArrayList<>();
				// Within one version, backupId comes from the first hit; every hit of the bucket
				// shares that BACKUP_ID because the hits were grouped by it.
				for (SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					if (backupId == -1 && source.containsKey("BACKUP_ID")) {
						backupId = Long.parseLong(source.get("BACKUP_ID").toString());
					}
					if (source.containsKey("CHANGE_TYPE")) {
						if (latestChangeType == -1) {
							latestChangeType = Integer.parseInt(source.get("CHANGE_TYPE").toString());
						}
						changeType = Integer.parseInt(source.get("CHANGE_TYPE").toString());
					}
					if (objectId == -1 && source.containsKey("OBJECT_ID")) {
						objectId = Long.parseLong(source.get("OBJECT_ID").toString());
					}
					if (objectType == -1 && source.containsKey("OBJECT_TYPE")) {
						objectType = Integer.parseInt(source.get("OBJECT_TYPE").toString());
					}
					if (objectName == null && source.containsKey("OBJECT_NAME")) {
						objectName = source.get("OBJECT_NAME").toString();
					}

					// To maintain attribute list. If we have multiple events then we will get
					// multiple attr ids under OBJECT_ID, so we iterate it.

					attrList.addAll((ArrayList<Integer>) source.get("ATTR_LIST"));

					// Adding all the attr ids in a common set. (for all the backup versions)

					set.addAll((ArrayList<Integer>) source.get("ATTR_LIST"));
				}
				
				// attrList may repeat an id when several documents of the same version list it,
				// while TOTAL_ATTRS_COUNT counts each id once across all versions. Example:
				// versions with ATTR_LIST [1,2] and [2,5] give a total of 3.
				versionDetails.put("BACKUP_ID", backupId);
				versionDetails.put("OBJECT_ID", objectId);
				versionDetails.put("ATTR_LIST", new JSONArray(attrList));
				versionDetails.put("CHANGE_TYPE", changeType);
				// BACKUP_DATE is looked up through AzureRestoreUtil, with one call for each
				// version's backup id.
				versionDetails.put("BACKUP_DATE", AzureRestoreUtil.getBackupDate(tenantId, backupId));
				versions.put(versionDetails);
			}

			result.put("VERSIONS", versions);
			result.put("TOTAL_ATTRS_COUNT", set.size());
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureDataRetriever.getSnapshotViewData(): " + getStackTrace(e));
		}
		
		return result;
	}

	/**
	 * Collects the Elasticsearch document id of the newest matching backup document of each
	 * selected object; getObjectsForRestore takes such ids as its idsList. SNAPSHOT_RESTORE counts
	 * documents up to backupId, while any other restore type counts only documents of that exact
	 * backup. When isAllObjsSelected is true, every object except excludedObjectIds is taken;
	 * otherwise only includedObjectIds. Any exception is logged and an empty list is returned,
	 * dropping ids already gathered.
	 */
	public static ArrayList<String> getItemsIdsUsingAggregation(Long tenantId, Long backupId, RestoreType restoreType, Boolean isAllObjsSelected, ArrayList<Long> includedObjectIds, ArrayList<Long> excludedObjectIds) {
		ArrayList<String> itemIds = new ArrayList<>();
		try {
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
			BoolQueryBuilder query = new BoolQueryBuilder();
			if(restoreType == RestoreType.SNAPSHOT_RESTORE){
				query.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
			} else {
				query.must(getTermQueryBuilder("BACKUP_ID", backupId));
			}
			TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
			query.mustNot(objectTypeQuery);
			if (isAllObjsSelected) {
				TermsQueryBuilder objectIdQuery = new TermsQueryBuilder("OBJECT_ID", excludedObjectIds.toArray(new Long[excludedObjectIds.size()]));
				query.mustNot(objectIdQuery);
			} else {
				TermsQueryBuilder objectIdQuery = new TermsQueryBuilder("OBJECT_ID", includedObjectIds.toArray(new Long[includedObjectIds.size()]));
				query.must(objectIdQuery);
			}
			retriever.setQuery(query);
			// Size 0 returns no documents, only the CARDINALITY aggregation, which is an
			// approximate count of distinct OBJECT_IDs.
			retriever.setSize(0);
			retriever.setAggregation(getCardinalityAggregationBuilder("CARDINALITY", "OBJECT_ID"));
			retriever.executeWithRetry();
			Aggregations aggregations = retriever.getAggregations();
			// Example: a cardinality of 20000 gives ceil(30000)+1 = 30001 approximate items and
			// ceil(3.0001) = 4 partitions, while a cardinality of 0 gives 1 item and 1 partition.
			// getPartitionsCount repeats this arithmetic.
			long approximateItems = (long) Math.ceil((double) (((Cardinality)aggregations.get("CARDINALITY")).getValue()) * 1.5) + 1;
			int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
			if(numberOfPartitions == 0){
				numberOfPartitions = 1;
			}
			List<SortBuilder<?>> sortBuilders = new ArrayList<>();
			// Sorting the per-object top hit by BACKUP_ID descending makes the single hit the
			// object's latest backup document within the query range.
			sortBuilders.add(getFieldSortBuilder("BACKUP_ID", SortOrder.DESC));
			for (int i = 0; i < numberOfPartitions; i++) {
				// A new retriever with the same query is built for each pass. Each pass hands its
				// index i, numberOfPartitions and approximateItems to the terms helper, and the
				// ids from all passes are appended to one list.
				retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
				retriever.setQuery(query);
				retriever.setSize(0);
				retriever.setAggregation(
						getTermsAggregationBuilder("TERMS", "OBJECT_ID", approximateItems, i, numberOfPartitions).subAggregation(
								getTopHitsAggregationBuilder("TOP_HITS_BY_BACKUP_ID", 1, sortBuilders, new String[] { "OBJECT_ID" }, new String[] {})));
				retriever.executeWithRetry();
				aggregations = retriever.getAggregations();

				Terms terms = aggregations.get("TERMS");
				List<? extends Bucket> termsList = terms.getBuckets();
				for (int j = 0; j < termsList.size(); j++) {
					TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS_BY_BACKUP_ID");
					// Each terms bucket comes from at least one matching document, so its top hits
					// hold one hit, whose document id (not its OBJECT_ID) is kept.
					SearchHit hit = topHits.getHits().getHits()[0];
					itemIds.add(hit.getId());
				}
			}
			return itemIds;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.getItemsIdsUsingAggregation: " + getStackTrace(e));
			return new ArrayList<>();
		}
	}

	/**
	 * Returns a page of up to 100 objects, each with OBJECT_ID, OBJECT_TYPE and OBJECT_NAME, drawn
	 * from the documents whose ids are in idsList, such as the list from
	 * getItemsIdsUsingAggregation. Pass the returned AFTER_KEY back as afterKey for the next page
	 * until CHANGES_AVAILABLE is false. Exceptions reach the caller instead of being logged here.
	 */
	public static JSONObject getObjectsForRestore(long tenantId, long backupId, RestoreType restoreType, Map<String, Object> afterKey, ArrayList<String> idsList) throws Exception {
		JSONObject result = new JSONObject();
		ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
		CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID");
		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
		sources.add(compositeValuesSourceBuilder);
		String[] includeData = { "OBJECT_ID", "OBJECT_TYPE", "OBJECT_NAME" };
		String[] excludeData = new String[] {};
		
		BoolQueryBuilder rangeQueryBuilder = new BoolQueryBuilder();
		// The backup condition mirrors getItemsIdsUsingAggregation, so the id filter and the range
		// select the same documents: up to backupId for SNAPSHOT_RESTORE, exactly backupId
		// otherwise.
		if (restoreType == RestoreType.SNAPSHOT_RESTORE) {
			rangeQueryBuilder.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
		} else {
			rangeQueryBuilder.must(getTermQueryBuilder("BACKUP_ID", backupId));
		}
		// Only the listed documents can match, so an empty idsList yields an empty page.
		rangeQueryBuilder.must(getIdsQueryBuilder(idsList.toArray(new String[0])));
		TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
		rangeQueryBuilder.mustNot(objectTypeQuery);

		// The terms on BACKUP_ID set no size, so Elasticsearch's default bucket count applies, and
		// they sort newest first. Only the first bucket's single top hit is read below, so the
		// fields come from the newest matching document of the object.
		AggregationBuilder aggregationByBackupId = AggregationBuilders.terms("BY_BACKUP_ID")
				.field("BACKUP_ID")
				.order(BucketOrder.key(false))
				.subAggregation(
						AggregationBuilders.topHits("TOP_HITS_BY_BACKUP_ID")
						.size(1)
						.fetchSource(includeData, excludeData)
						);

		CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
		aggregation.subAggregation(aggregationByBackupId);
		aggregation.size(100);
		aggregation.aggregateAfter(afterKey);
		retriever.setAggregation(aggregation);
		retriever.setQuery(rangeQueryBuilder);
		retriever.executeWithRetry(false);

		ParsedComposite composite = retriever.getAggregations().get("RESULT");

		List<? extends Bucket> buckets = composite.getBuckets();
		// afterKey is reused to hold the key of the next page; CHANGES_AVAILABLE is true whenever
		// the response carries one.
		afterKey = composite.afterKey();
		JSONArray objects = new JSONArray();
		for (int i = 0; i < buckets.size(); i++) {
			ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(i);
			Terms byBackupId = bucket.getAggregations().get("BY_BACKUP_ID");
			TopHits topHits = byBackupId.getBuckets().get(0).getAggregations().get("TOP_HITS_BY_BACKUP_ID");
			SearchHit hit = topHits.getHits().getHits()[0];
			Map<String, Object> source = hit.getSourceAsMap();
			JSONObject object = new JSONObject();
			object.put("OBJECT_ID", source.get("OBJECT_ID"));
			object.put("OBJECT_TYPE", source.get("OBJECT_TYPE"));
			object.put("OBJECT_NAME", source.get("OBJECT_NAME"));
			objects.put(object);
		}
		result.put("OBJECTS", objects);
		result.put("AFTER_KEY", (Object) afterKey);
		result.put("CHANGES_AVAILABLE", afterKey != null);
		return result;
	}

	/**
	 * Builds one page of the changes view for a single backup: only documents whose BACKUP_ID
	 * equals operationId match, with one bucket per OBJECT_ID. Filters, sort order, paging keys
	 * and reverseSearch behave as in getSnapshotViewData, but no per-backup split is needed
	 * because all the hits share one backup. When isCountNeeded is set, getTotalObjectCountCV
	 * counts TOTAL_ITEMS_COUNT with the same query. Errors are logged, and whatever was put before
	 * the failure is returned.
	 */
	public static JSONObject getChangesViewData(SearchFilter searchFilter) {
		JSONObject result = new JSONObject();
		try {
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(searchFilter.tenant));

			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			finalQuery.must(getTermQueryBuilder("BACKUP_ID", searchFilter.operationId));
			finalQuery.must(getContainsWildcardQueryBuilder("OBJECT_NAME", searchFilter.name));
			// Type 11 stands for policies, which span several object types
			if (searchFilter.objectType == 11) {
				finalQuery.must(getTermsQueryBuilder("OBJECT_TYPE", new IterableWithSize<>(AzureObjectType.getPoliciesId())));
			} else if (searchFilter.objectType != -1) {
				finalQuery.must(getTermQueryBuilder("OBJECT_TYPE", searchFilter.objectType));
			}
			if (searchFilter.changeType != -1) {
				finalQuery.must(getTermQueryBuilder("CHANGE_TYPE", searchFilter.changeType));
			}
			TermsQueryBuilder objectTypeQuery = new TermsQueryBuilder("OBJECT_TYPE", AzureConstants.UI_UNSUPPORTED_OBJECT_TYPES);
			finalQuery.mustNot(objectTypeQuery);

			// finalQuery is also handed to getTotalObjectCountCV later, so any filter added to it
			// changes both the page and the total.
			retriever.setQuery(finalQuery);

			String[] includeData = { "*" };
			String[] excludeData = new String[] { "BACKUP_DATA" };

			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID")
					.order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC).field("OBJECT_ID");
			
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			

			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(searchFilter.pageSize);
			// Each bucket returns up to 100 documents of the object within this backup, without
			// BACKUP_DATA.
			aggregation.aggregateAfter(searchFilter.afterKey).subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));
			retriever.setAggregation(aggregation);
			retriever.executeWithRetry(false);

			ParsedComposite composite = retriever.getAggregations().get("RESULT");

			List<? extends Bucket> buckets = composite.getBuckets();
			Map<String, Object> afterKey1 = new HashMap<>();
			Map<String, Object> afterKey2 = composite.afterKey();
			afterKey2 = afterKey2 == null ? new HashMap<>() : afterKey2;
			List<JSONObject> objects = new LinkedList<>();

			for (int i = 0; i < buckets.size(); i++) {
				String objectGuid = null;
				String objectName = null;
				int changeType = -1;
				int objectType = -1;
				long objectId = -1;
				long backupId = -1;
				// totalChanges sums the ATTR_LIST sizes over all hits, so an attribute id listed
				// in two hits counts twice. Example: hits with ATTR_LIST [1,2] and [7] give
				// CHANGES = 3.
				long totalChanges = 0;
				
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(i);
				TopHits topHits = bucket.getAggregations().get("top");
				for (SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					if (backupId == -1 && source.containsKey("BACKUP_ID")) {
						backupId = Long.parseLong(source.get("BACKUP_ID").toString());
					}
					if (changeType == -1 && source.containsKey("CHANGE_TYPE")) {
						changeType = Integer.parseInt(source.get("CHANGE_TYPE").toString());
					}
					if (objectId == -1 && source.containsKey("OBJECT_ID")) {
						objectId = Long.parseLong(source.get("OBJECT_ID").toString());
					}
					if (objectType == -1 && source.containsKey("OBJECT_TYPE")) {
						objectType = Integer.parseInt(source.get("OBJECT_TYPE").toString());
					}
					if (objectName == null && source.containsKey("OBJECT_NAME")) {
						objectName = source.get("OBJECT_NAME").toString();
					}
					if(source.containsKey("ATTR_LIST")) {
						totalChanges += ((ArrayList<Integer>) source.get("ATTR_LIST")).size();
					}
				}
				JSONObject objectData = new JSONObject();
				objectData.put("OBJECT_NAME", objectName);
				objectData.put("OBJECT_TYPE", objectType);
				// OBJECT_GUID and OBJECT_ID both hold the numeric object id.
				objectData.put("OBJECT_GUID", objectId);
				objectData.put("CHANGE_TYPE", changeType);
				objectData.put("BACKUP_ID", backupId);
				objectData.put("OBJECT_ID", objectId);
				objectData.put("CHANGES", totalChanges);
				
				objects.add(objectData);
				
				if (i == 0) {
					afterKey1 = bucket.getKey();
				}
			}
			if (searchFilter.reverseSearch) {
				Collections.reverse(objects);
			}
			result.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(objects.toArray(new JSONObject[0])));
			result.put("AFTER_KEY1", afterKey1);
			result.put("AFTER_KEY2", afterKey2);
			// Counting pages through every matching object, so it runs only when the filter asks
			// for it.
			if (searchFilter.isCountNeeded) {
				result.put("TOTAL_ITEMS_COUNT", getTotalObjectCountCV(searchFilter, finalQuery));
			}
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureDataRetriever.getChangesViewData(): " + getStackTrace(e));
		}
		return result;
	}
	

	/**
	 * Builds one page of restore results for searchFilter.operationId from the restore history
	 * index, one entry per OBJECT_ID. When itemsFilter holds exactly one status, only objects
	 * whose highest RESTORE_STATUS equals it are kept. That can leave a composite page short, so
	 * the method keeps fetching until pageSize objects are collected or no after key remains. It
	 * writes pageSize and afterKey back into searchFilter. Errors are logged and an empty or
	 * partial result is returned.
	 */
	public static JSONObject getRestoredData(SearchFilter searchFilter) {
		JSONObject result = new JSONObject();
		try {
			String indexName = AZURE_RESTORE_HISTORY.getIndexName(searchFilter.tenant);
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(getTermQueryBuilder("OPERATION_ID", searchFilter.operationId));
			String[] includeData = { "*" };
			String[] excludeData = new String[] {};

			Map<String, String> bucketsPathsMap = new HashMap<>();
			// The bucket selector script reads the per-object MAX_STATUS metric under the variable
			// name NOT_SELECTED_STATUS_REMOVER.
			bucketsPathsMap.put("NOT_SELECTED_STATUS_REMOVER", "MAX_STATUS");

			List<SortBuilder<?>> sortBuilders = new ArrayList<>();
			// Sorting by RESTORE_STATUS descending makes the single top hit the object's record
			// with the highest status.
			sortBuilders.add(getFieldSortBuilder("RESTORE_STATUS", SortOrder.DESC));

			List<JSONObject> objects = new LinkedList<>();
			Map<String, Object> afterKey1 = new HashMap<>();
			Map<String, Object> afterKey2 = new HashMap<>();
			// Without isCountNeeded, totalCount is read and unboxed, so it must be set; a total of
			// 0 skips the fetching and returns an empty OBJECTS array.
			Long totalHits = searchFilter.totalCount;
			if (searchFilter.isCountNeeded) {
				totalHits = getTotalRestoredObjectsCount(searchFilter, query);
				result.put("TOTAL_ITEMS_COUNT", totalHits);
			}
			if(totalHits > 0 && searchFilter.pageSize>0) {
				// On the last, partial page of a forward search, pageSize shrinks to the
				// remainder. Example: with totalHits 45, pageSize 20 and page 2, 45/20 = 2 equals
				// page and 45%20 = 5, so only 5 objects are requested and collected.
				if(!searchFilter.reverseSearch && totalHits / searchFilter.pageSize == searchFilter.page && totalHits % searchFilter.pageSize>0) {
					searchFilter.pageSize = (int) (totalHits % searchFilter.pageSize);
				}
				do {
					ESRetriever retriever = new ESRetriever(indexName);
					retriever.setQuery(query);
					CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID")
							.order(searchFilter.isAscendingSort? SortOrder.ASC: SortOrder.DESC).field("OBJECT_ID");
					List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
					sources.add(compositeValuesSourceBuilder);
					CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
					// The filter sub-aggregation repeats the OPERATION_ID term of the query and
					// holds the top hit that supplies each object's fields.
					aggregation.subAggregation(AggregationBuilders.filter("BY_OPERATION_ID", getTermQueryBuilder("OPERATION_ID", searchFilter.operationId))
							.subAggregation(getTopHitsAggregationBuilder("top", 1, sortBuilders, includeData, excludeData)));
					if (searchFilter.itemsFilter.length() == 1) {
						// The script compares the integer MAX_STATUS of a bucket with the one
						// selected status. Example: with itemsFilter [2], a bucket is kept only
						// when its highest RESTORE_STATUS is 2.
						aggregation.subAggregation(AggregationBuilders.max("MAX_STATUS").field("RESTORE_STATUS"))
						.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((int)params.NOT_SELECTED_STATUS_REMOVER)== "+searchFilter.itemsFilter.getInt(0))));
					}
					aggregation.size(searchFilter.pageSize);
					aggregation.aggregateAfter(searchFilter.afterKey);
					retriever.setAggregation(aggregation);
					retriever.executeWithRetry(false);
					ParsedComposite composite = retriever.getAggregations().get("RESULT");
					List<? extends Bucket> buckets = composite.getBuckets();
					// searchFilter.afterKey is advanced so the next pass, and the loop condition,
					// use the key after this page; a null key ends the loop.
					searchFilter.afterKey = afterKey2 = composite.afterKey();
					afterKey2 = (afterKey2 == null ? new HashMap<>() : afterKey2);
					// The loop stops at pageSize even in the middle of a page, so a later pass
					// never overfills the page.
					for (int i = 0; i < buckets.size() && objects.size() != searchFilter.pageSize; i++) {
						ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(i);
						Filter by_operation_id = bucket.getAggregations().get("BY_OPERATION_ID");
						TopHits topHits = by_operation_id.getAggregations().get("top");
						SearchHit hit = topHits.getHits().getHits()[0];

						Map<String, Object> source = hit.getSourceAsMap();
						JSONObject object = new JSONObject();
						object.put("OPERATION_ID", source.get("OPERATION_ID"));
						object.put("OBJECT_ID", source.get("OBJECT_ID"));
						object.put("OBJECT_NAME", source.get("OBJECT_NAME"));
						object.put("OBJECT_TYPE", source.get("OBJECT_TYPE"));
						object.put("RESTORE_STATUS", source.get("RESTORE_STATUS"));
						// The status is cast to int, so RESTORE_STATUS must be stored as an
						// integer; ERROR_MSG is added only for FAILED records.
						if ((int) source.get("RESTORE_STATUS") == AzureOperationStatus.FAILED.ordinal()) {
							object.put("ERROR_MSG", source.get("ERROR_MSG"));
						}
						objects.add(object);
						// objects.size() == 1 marks the first object of the whole page across all
						// passes.
						if (objects.size() == 1) {
							afterKey1 = bucket.getKey();
						}
						// afterKey2 ends as the key of the last object added, not the composite
						// after key. The next page therefore starts right after the last returned
						// object, even when later buckets of this fetch were left unread.
						afterKey2 = bucket.getKey();
					}
				}while(objects.size() < searchFilter.pageSize && searchFilter.afterKey != null);
			}
			if(searchFilter.reverseSearch) {
				Collections.reverse(objects);
			}
			result.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(objects.toArray(new JSONObject[0])));
			result.put("AFTER_KEY1", afterKey1);
			result.put("AFTER_KEY2", afterKey2);
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureDataRetriever.getRestoredData(): " + getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * Returns the restored attributes, an overall status and an error message for one object of
	 * one restore operation. params needs TENANT as an int, because it is cast, plus OPERATION_ID
	 * and OBJECT_ID. Errors are logged and an empty or partial result is returned.
	 */
	public static JSONObject getRestoredAttrData(JSONObject params) {
		JSONObject result = new JSONObject();
		try{
			String indexName = AZURE_RESTORE_HISTORY.getIndexName((int)params.get("TENANT"));
			ESRetriever retriever = new ESRetriever(indexName);
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(getTermQueryBuilder("OPERATION_ID", params.get("OPERATION_ID")));
			query.must(getTermQueryBuilder("OBJECT_ID", params.get("OBJECT_ID")));
			retriever.setQuery(query);
			String[] includeData = { "*" };
			String[] excludeData = new String[] {};
			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID")
					.order(SortOrder.ASC).field("OBJECT_ID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));
			// The query fixes both OPERATION_ID and OBJECT_ID, so there is at most one composite
			// bucket, read with up to 100 history records.
			aggregation.size(10000);
			retriever.setAggregation(aggregation);
			retriever.executeWithRetry(false);
			ParsedComposite composite = retriever.getAggregations().get("RESULT");

			List<? extends Bucket> buckets = composite.getBuckets();
			List<Map<String, Object>> restoreAttributes = new ArrayList<>();
			String errorMsg = "";
			int restoreStatus = -1;
			for (int i = 0; i < buckets.size(); i++) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) buckets.get(i);
				TopHits topHits = bucket.getAggregations().get("top");
				for (SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					// The first record's status is taken, and any FAILED record overrides it along
					// with its ERROR_MSG, so FAILED wins and the message of the last FAILED record
					// is kept. Example: a non-failed record followed by a FAILED one reports
					// FAILED with that record's message.
					if (restoreStatus == -1 || (int)source.get("RESTORE_STATUS") == AzureOperationStatus.FAILED.ordinal()) {
						restoreStatus = (int)source.get("RESTORE_STATUS");
						if (restoreStatus==AzureOperationStatus.FAILED.ordinal()) {
							errorMsg = source.get("ERROR_MSG").toString();
						}
					}
					// The RESTORED_ATTRIBUTES lists of all records are concatenated in hit order
					// and then converted to JSONObjects.
					restoreAttributes.addAll((List<Map<String, Object>>) source.get("RESTORED_ATTRIBUTES"));
				}
			}
			List<JSONObject> parsedList = new ArrayList<>();
			for (Map<String, Object> map : restoreAttributes) {
				parsedList.add(JSONObjectUtil.toJsonObject(map));
			}
			result.put("ATTRS", JSONArrayUtil.arrayToJsonArray(parsedList.toArray(new JSONObject[0])));
			result.put("ERROR_MSG", errorMsg);
			result.put("STATUS", restoreStatus);
		}catch(Exception e){
			LogWriter.azure.severe("Exception in AzureDataRetriever.getRestoredAttrData(): " + getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * Counts the objects that getRestoredData lists for the same searchFilter and query. It pages
	 * through the same composite aggregation, including the single-status bucket selector, 10000
	 * buckets at a time and sums the bucket counts. All source fields are excluded and size is 0,
	 * so only the aggregation comes back.
	 */
	public static long getTotalRestoredObjectsCount(SearchFilter searchFilter, BoolQueryBuilder queryBuilder) throws Exception {
		String indexName = AZURE_RESTORE_HISTORY.getIndexName(searchFilter.tenant);

		// The page budget comes from the approximate OBJECT_ID cardinality; getPartitionsCount
		// holds the arithmetic.
		int numberOfPartitions = getPartitionsCount(indexName, "OBJECT_ID", queryBuilder).getInt("PARTITIONS_COUNT");

		Map<String, Object> afterKey = null;
		long totalHits = 0;
		// The loop runs at most numberOfPartitions times and stops once afterKey turns null, since
		// a further pass would start over from the first page.
		for (int i = 0; i < numberOfPartitions; i++) {
			ESRetriever retriever = new ESRetriever(indexName);
			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			String[] includeData = new String[] {};
			String[] excludeData = new String[] { "*" };
			
			Map<String, String> bucketsPathsMap = new HashMap<>();
			bucketsPathsMap.put("NOT_SELECTED_STATUS_REMOVER", "MAX_STATUS");
			
			List<SortBuilder<?>> sortBuilders = new ArrayList<>();
			sortBuilders.add(getFieldSortBuilder("RESTORE_STATUS", SortOrder.DESC));
			
			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.subAggregation(AggregationBuilders.filter("BY_OPERATION_ID", getTermQueryBuilder("OPERATION_ID", searchFilter.operationId))
					.subAggregation(getTopHitsAggregationBuilder("top", 1, sortBuilders, includeData, excludeData)));
			if (searchFilter.itemsFilter.length() == 1) {
				aggregation.subAggregation(AggregationBuilders.max("MAX_STATUS").field("RESTORE_STATUS"))
				.subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((int)params.NOT_SELECTED_STATUS_REMOVER)== "+searchFilter.itemsFilter.getInt(0))));
			}
			aggregation.size(10000);
			aggregation.aggregateAfter(afterKey);
			retriever.setAggregation(aggregation);
			retriever.setQuery(queryBuilder);
			retriever.setSize(0);
			retriever.executeWithRetry(false);
			ParsedComposite composite = retriever.getAggregations().get("RESULT");
			totalHits += composite.getBuckets().size();
			afterKey = composite.afterKey();
			if(afterKey == null) {
				break;
			}
		}
		return totalHits;
	}
	
	/**
	 * Counts distinct OBJECT_IDs that match the changes-view query. It walks the composite
	 * aggregation 10000 keys per request and adds up the bucket counts, stopping when no after key
	 * is returned or when the partition budget from getPartitionsCount runs out. The top-hits
	 * sub-aggregation fetches no source fields.
	 */
	public static long getTotalObjectCountCV(SearchFilter searchFilter, BoolQueryBuilder queryBuilder) throws Exception {
		int numberOfPartitions = getPartitionsCount(AZURE_OBJ_BACKUP_DATA.getIndexName(searchFilter.tenant), "OBJECT_ID", queryBuilder).getInt("PARTITIONS_COUNT");
		Map<String, Object> afterKey = null;
		long totalHits = 0;
		for (int i = 0; i < numberOfPartitions; i++) {
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(searchFilter.tenant));
			retriever.setQuery(queryBuilder);
			String[] includeData = new String[] {};
			String[] excludeData = new String[] { "*" };
			CompositeValuesSourceBuilder<TermsValuesSourceBuilder> compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_ID")
					.order(searchFilter.isAscendingSort ? SortOrder.ASC : SortOrder.DESC).field("OBJECT_ID");
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(compositeValuesSourceBuilder);
			CompositeAggregationBuilder aggregation = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(10000);
			aggregation.aggregateAfter(afterKey).subAggregation(AggregationBuilders.topHits("top").size(1).fetchSource(includeData, excludeData));
			retriever.setAggregation(aggregation);
			retriever.setSize(0);
			retriever.executeWithRetry(false);
			ParsedComposite composite = retriever.getAggregations().get("RESULT");
			totalHits += composite.getBuckets().size();
			afterKey = composite.afterKey();
			if(afterKey == null) {
				break;
			}
		}
		return totalHits;
	}

	/**
	 * Estimates how many 10000-key pages are needed to walk aggregationField under finalQuery. It
	 * runs one size-0 cardinality aggregation, raises the approximate distinct count by half, adds
	 * one, and divides by 10000 rounding up. Example: a cardinality of 12000 gives 18001
	 * approximate items and 2 partitions. Both numbers are returned, as APPROX_ITEMS_COUNT and
	 * PARTITIONS_COUNT.
	 */
	private static JSONObject getPartitionsCount(String indexName, String aggregationField, BoolQueryBuilder finalQuery) throws Exception {
		JSONObject partitionsInfo = new JSONObject();
		ESRetriever retriever = new ESRetriever(indexName);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
		retriever.setQuery(finalQuery);
		retriever.setSize(0);
		retriever.setAggregation(getCardinalityAggregationBuilder("CARDINALITY", aggregationField));
		retriever.executeWithRetry();
		Aggregations aggregations = retriever.getAggregations();
		long approximateItems = (long) Math.ceil((double) (((Cardinality) aggregations.get("CARDINALITY")).getValue()) * 1.5) + 1;
		int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
		if (numberOfPartitions == 0) {
			numberOfPartitions = 1;
		}
		partitionsInfo.put("APPROX_ITEMS_COUNT", approximateItems);
		partitionsInfo.put("PARTITIONS_COUNT", numberOfPartitions);
		return partitionsInfo;
	}

	/**
	 * Reads every attribute, with no include or exclude list, and converts the values to strings
	 * as for the UI.
	 */
	public static JSONObject getBackupEntity(Long tenantId, long backupId, long objectId, RestoreType restoreType) {
		return getBackupEntity(tenantId, backupId, objectId, restoreType, null, null, true);
	}

	/**
	 * Rebuilds an object's backed-up attribute values as of backupId: for each attribute id, the
	 * value comes from the newest backup document that lists that attribute in ATTR_LIST.
	 * CHANGES_RESTORE looks only at the exact backup, while other restore types take any backup up
	 * to backupId. The result holds OBJECT_NAME, OBJECT_GUID, CHANGE_TYPE as an ordinal and
	 * BACKUP_DATA, which maps attribute id strings to values. Errors are logged and an empty or
	 * partial object is returned.
	 */
	public static JSONObject getBackupEntity(Long tenantId, long backupId, long objectId, RestoreType restoreType, List<Integer> includedAttributeIds, List<Integer> excludedAttributeIdsList, boolean fromUI) {
		JSONObject objectData = new JSONObject();
		try {
			ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
			String[] includeData = new String[] { "BACKUP_ID", "BACKUP_DATA", "OBJECT_NAME", "OBJECT_GUID", "CHANGE_TYPE" };
			String[] excludeData = new String[] {};
			TermQueryBuilder termQueryBuilder;
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			if (restoreType == RestoreType.CHANGES_RESTORE) {
				finalQuery.must(getTermQueryBuilder("BACKUP_ID", backupId));
			} else {
				finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
			}
			termQueryBuilder = new TermQueryBuilder("OBJECT_ID", objectId);
			finalQuery.must(termQueryBuilder);
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			// ATTR_LIST holds several ids per document, and this source makes one bucket per
			// attribute id, so a document falls in the bucket of every attribute it lists. Up to
			// 10000 buckets are read in one request, without paging.
			sources.add(new TermsValuesSourceBuilder("BY_ATTR_LIST").field("ATTR_LIST"));
			CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("BY_ATTRIBUTE_ID", sources);
			aggregationBuilder.size(10000);

			List<SortBuilder<?>> sortBuilders = new ArrayList<>();
			sortBuilders.add(getFieldSortBuilder("BACKUP_ID", SortOrder.DESC));

			// Within each attribute bucket the single top hit is the newest backup document, by
			// BACKUP_ID, that lists that attribute.
			aggregationBuilder.subAggregation(getTopHitsAggregationBuilder("TOP_HITS_BY_BID", 1, sortBuilders, includeData, excludeData));
			retriever.setAggregation(aggregationBuilder);
			retriever.setQuery(finalQuery);
			retriever.executeWithRetry(false);
			ParsedComposite composite = retriever.getAggregations().get("BY_ATTRIBUTE_ID");

			List<? extends Bucket> buckets = composite.getBuckets();
			long backupIdByAttribute = Integer.MIN_VALUE;
			String objectName = null, objectGuid = null;
			AzureConstants.ChangeType changeType = null;
			JSONObject attributeVsBackupValue = new JSONObject();

			for (Object term : buckets) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
				TopHits topHits = bucket.getAggregations().get("TOP_HITS_BY_BID");
				SearchHit hit = topHits.getHits().getHits()[0];
				String attrIdStr = bucket.getKey().values().iterator().next().toString();
				int attributeId = Integer.parseInt(attrIdStr);
				// With both lists null, every attribute is taken. Otherwise an empty include list
				// means all attributes, and the exclude list is applied after it. Example:
				// included [3,5] with excluded [5] keeps only attribute 3, and included [] with
				// excluded [5] keeps all but 5.
				if (includedAttributeIds == null && excludedAttributeIdsList == null
						|| (includedAttributeIds.size() == 0 || includedAttributeIds.contains(attributeId))
						&& !excludedAttributeIdsList.contains(attributeId)) {
					Map<String, Object> map = hit.getSourceAsMap();

					// BACKUP_ID is parsed with Integer.parseInt, so its value must fit in an int.
					long currentBackupIdByAttribute = Integer.parseInt(map.get("BACKUP_ID").toString());

					// Object details are taken from the latest backup among the attributes
					if (currentBackupIdByAttribute > backupIdByAttribute) {
						backupIdByAttribute = currentBackupIdByAttribute;
						objectName = map.get("OBJECT_NAME").toString();
						objectGuid = map.get("OBJECT_GUID").toString();
						changeType = AzureConstants.ChangeType.parse(Integer.parseInt(map.get("CHANGE_TYPE").toString()));
					}
					// BACKUP_DATA is a JSON string keyed by "b" followed by the attribute id.
					// fromUI turns the value into a string; otherwise the JSON value is kept as it
					// is. A hit without BACKUP_DATA records the text "changed link" for that
					// attribute.
					if (map.containsKey("BACKUP_DATA")) {
						JSONObject backedUpData = new JSONObject(map.get("BACKUP_DATA").toString());
						if (fromUI) {
							Object attrVal = backedUpData.get("b" + attrIdStr);
							attributeVsBackupValue.put(attrIdStr, (attrVal != null ? attrVal.toString() : attrVal));
						} else {
							attributeVsBackupValue.put(attrIdStr, backedUpData.get("b" + attrIdStr));
						}
					} else {
						attributeVsBackupValue.put(attrIdStr, "changed link");
					}
				}
			}

			// When no attribute passed the filter, or no backup document matched, the name, GUID
			// and change type come from the current-data table row with this OBJECT_ID.
			if (objectName == null) {
				String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
				query.addSelectColumn(Column.getColumn(tableName, "OBJECT_NAME"));
				query.addSelectColumn(Column.getColumn(tableName, "CHANGE_TYPE"));
				Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL);
				query.setCriteria(criteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Row row = dataObject.getFirstRow(tableName);
				objectName = row.get("OBJECT_NAME").toString();
				objectGuid = row.get("OBJECT_GUID").toString();
				changeType = AzureConstants.ChangeType.parse(Integer.parseInt(row.get("CHANGE_TYPE").toString()));
			}
			objectData.put("OBJECT_NAME", objectName);
			objectData.put("OBJECT_GUID", objectGuid);
			objectData.put("CHANGE_TYPE", changeType.ordinal());
			objectData.put("BACKUP_DATA", attributeVsBackupValue);
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureDataRetriever.getBackupEntity(): " + getStackTrace(e));
		}
		return objectData;
	}

	/**
	 * Returns a page of up to 100 relations of objectId for azureAttribute's relation type and
	 * decides, from each related object's chosen relation record, whether the link is to be added
	 * or removed. Children are grouped in PARENT_VS_CHILDREN_IDS under their FORWARD_OBJECT_ID and
	 * also flattened into ADDED_CHILDREN and REMOVED_CHILDREN. AFTER_KEY and CHANGES_AVAILABLE
	 * drive the paging, and exceptions reach the caller.
	 */
	public static JSONObject getNewRelationsBackupDataForRestore(long tenantId, long backupId, long objectId, AzureAttribute azureAttribute, Map<String, Object> afterKey, RestoreType restoreType) throws Exception {
		JSONObject retVal = new JSONObject();

		String indexName;
		List<Long> finalAddedChildren = new ArrayList<>(), finalRemovedChildren = new ArrayList<>();

		// ROLLBACK reads the tenant-wide relations index; other types read the index named for the
		// full backup that getFullBackupId returns for backupId.
		if (restoreType == RestoreType.ROLLBACK) {
			indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId);
		} else {
			indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, getFullBackupId(tenantId, backupId));
		}

		ESRetriever retriever = new ESRetriever(indexName);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });

		String filterColumn, aggregationColumn, sortOrder = "desc";

		// The object is matched on its own side of the relation and the other side is grouped. For
		// a forward-relational attribute, objectId is a FORWARD_OBJECT_ID and the buckets are
		// keyed by BACKWARD_OBJECT_ID; otherwise it is the reverse.
		if (azureAttribute.isForwardRelational()) {
			filterColumn = "FORWARD_OBJECT_ID";
			aggregationColumn = "BACKWARD_OBJECT_ID";
		} else {
			aggregationColumn = "FORWARD_OBJECT_ID";
			filterColumn = "BACKWARD_OBJECT_ID";
		}
		// The parent and child columns are fixed whatever the direction. For a forward attribute
		// every record has objectId as parent, so PARENT_VS_CHILDREN_IDS has one key, while for a
		// backward attribute each bucket's related object is its own parent key.
		String childObjectIdColumn = "BACKWARD_OBJECT_ID", parentObjectIdColumn = "FORWARD_OBJECT_ID";
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		// Snapshot and changes restores both take records up to backupId, newest first. ROLLBACK
		// takes records after backupId sorted ascending, so the top hit is the first change after
		// the backup. Any other restore type adds no BACKUP_ID condition.
		if (restoreType == RestoreType.SNAPSHOT_RESTORE || restoreType == RestoreType.CHANGES_RESTORE) {
			finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
		} else if (restoreType == RestoreType.ROLLBACK) {
			sortOrder = "asc";
			finalQuery.must(getGreaterThanRangeQueryBuilder("BACKUP_ID", backupId));
		}
		finalQuery.must(getTermQueryBuilder(filterColumn, objectId));
		retriever.setQuery(finalQuery);

		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
		sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field(aggregationColumn));

		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
		aggregationBuilder.size(100);
		aggregationBuilder.aggregateAfter(afterKey);

		// The filter keeps only records of the attribute's relation type, so a bucket whose
		// records are all of other types yields no top hit and is skipped below.
		aggregationBuilder.subAggregation(AggregationBuilders.filter("FILTER_AGG", getTermQueryBuilder("RELATION_TYPE", AzureConstants.ForwardRelation.parse(azureAttribute).getId())).subAggregation(
				getTopHitsAggregationBuilder("TOP_HIT_BY_BACKUP_ID", 1, "BACKUP_ID", sortOrder, true)));

		retriever.setAggregation(aggregationBuilder);
		retriever.executeWithRetry();

		Map<Long, JSONObject> parentVsChildrenIds = new HashMap<>();
		// afterKey is cleared before parsing, so a response without aggregations returns a null
		// key and CHANGES_AVAILABLE false.
		afterKey = null;
		Aggregations aggregations = retriever.getAggregations();
		if(aggregations!=null) {

			ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");

			List<? extends Bucket> buckets = composite.getBuckets();
			afterKey = composite.afterKey();

			for (Object term : buckets) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
				Filter deletedItemsFilter = bucket.getAggregations().get("FILTER_AGG");

				TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HIT_BY_BACKUP_ID");
				if (topHits.getHits().getHits().length > 0) {
					SearchHit hit = topHits.getHits().getHits()[0];
					Map<String, Object> source = hit.getSourceAsMap();
					long parentObjectId = Long.parseLong(source.get(parentObjectIdColumn).toString());
					List<Long> addedChildren, removedChildren;
					// The lists stored in the map are the same list objects that are appended to
					// below, so adding a child also updates PARENT_VS_CHILDREN_IDS.
					if (!parentVsChildrenIds.containsKey(parentObjectId)) {
						addedChildren = new ArrayList<>();
						removedChildren = new ArrayList<>();

						JSONObject childrenIds = new JSONObject();
						childrenIds.put("ADDED_CHILDREN", (Object) addedChildren);
						childrenIds.put("REMOVED_CHILDREN", (Object) removedChildren);

						parentVsChildrenIds.put(parentObjectId, childrenIds);

						finalAddedChildren.addAll(addedChildren);
						finalRemovedChildren.addAll(removedChildren);
					} else {
						JSONObject childrenIds = parentVsChildrenIds.get(parentObjectId);
						addedChildren = (List<Long>) childrenIds.get("ADDED_CHILDREN");
						removedChildren = (List<Long>) childrenIds.get("REMOVED_CHILDREN");
					}
					long childObjectId = Long.parseLong(source.get(childObjectIdColumn).toString());
					// A record whose RELATION_CHANGE_TYPE is ADDED puts the child in the added
					// lists, and any other value counts as a removal. For a backward attribute the
					// flat removed list takes the parent id, which is the related object, while
					// the per-parent list still takes the child id.
					if (Integer.parseInt(source.get("RELATION_CHANGE_TYPE").toString()) == AzureConstants.RelationChangeType.ADDED.ordinal()) {
						addedChildren.add(childObjectId);
						finalAddedChildren.add(childObjectId);
					} else {
						if (azureAttribute.isForwardRelational()) {
							finalRemovedChildren.add(childObjectId);
						} else {
							finalRemovedChildren.add(parentObjectId);
						}
						removedChildren.add(childObjectId);
					}
				}
			}
		}	

		// For backward attributes the flat ADDED_CHILDREN list is rebuilt in map iteration order
		// from every parent on this page whose REMOVED_CHILDREN does not contain objectId. Since
		// objectId is the child in every record here, this keeps each related object whose chosen
		// record was not a removal. Example: parents 7 (added) and 9 (removed) give ADDED_CHILDREN
		// [7].
		if (azureAttribute.isBackwardRelational()) {
			List<Long> addedChildren = new ArrayList<>(), removedChildren = new ArrayList<>();
			JSONObject childrenIds = new JSONObject();
			for (Map.Entry<Long, JSONObject> entry : parentVsChildrenIds.entrySet()) {
				Long key = entry.getKey();
				JSONObject value = entry.getValue();
				List<Long> removedChildrenList = (List<Long>) value.get("REMOVED_CHILDREN");
				boolean found = removedChildrenList.contains(objectId);
				if (!found) {
					addedChildren.add(key);
				}
			}
			childrenIds.put("ADDED_CHILDREN", (Object) addedChildren);
			childrenIds.put("REMOVED_CHILDREN", (Object) removedChildren);
			finalAddedChildren.clear();
			finalAddedChildren = addedChildren;
		}
		retVal.put("PARENT_VS_CHILDREN_IDS", (Object) parentVsChildrenIds);
		retVal.put("ADDED_CHILDREN", (Object) finalAddedChildren);
		retVal.put("REMOVED_CHILDREN", (Object) finalRemovedChildren);
		retVal.put("AFTER_KEY", (Object) afterKey);
		retVal.put("CHANGES_AVAILABLE", afterKey != null);
		return retVal;
	}
	/**
	 * Returns the same kind of relation page as getNewRelationsBackupDataForRestore, with two
	 * differences. CHANGES_RESTORE matches only records of exactly backupId, and removed children
	 * always go into REMOVED_CHILDREN by their BACKWARD_OBJECT_ID, with no rebuild of
	 * ADDED_CHILDREN for backward attributes. Restore types other than the three named add no
	 * BACKUP_ID condition.
	 */
	public static JSONObject getRelationsBackupDataForRestore(long tenantId, long backupId, long objectId, AzureAttribute azureAttribute, Map<String, Object> afterKey, RestoreType restoreType) throws Exception {
		JSONObject retVal = new JSONObject();

		String indexName;
		List<Long> finalAddedChildren = new ArrayList<>(), finalRemovedChildren = new ArrayList<>();

		if (restoreType == RestoreType.ROLLBACK) {
			indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId);
		} else {
			indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, getFullBackupId(tenantId, backupId));
		}

		ESRetriever retriever = new ESRetriever(indexName);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });

		String filterColumn, aggregationColumn, sortOrder = "desc";

		if (azureAttribute.isForwardRelational()) {
			filterColumn = "FORWARD_OBJECT_ID";
			aggregationColumn = "BACKWARD_OBJECT_ID";
		} else {
			aggregationColumn = "FORWARD_OBJECT_ID";
			filterColumn = "BACKWARD_OBJECT_ID";
		}
		String childObjectIdColumn = "BACKWARD_OBJECT_ID", parentObjectIdColumn = "FORWARD_OBJECT_ID";
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		if (restoreType == RestoreType.CHANGES_RESTORE) {
			finalQuery.must(getTermQueryBuilder("BACKUP_ID", backupId));
		}
		else if (restoreType == RestoreType.SNAPSHOT_RESTORE) {
			finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
		}
		else if (restoreType == RestoreType.ROLLBACK) {
			sortOrder = "asc";
			finalQuery.must(getGreaterThanRangeQueryBuilder("BACKUP_ID", backupId));
		}
		finalQuery.must(getTermQueryBuilder(filterColumn, objectId));
		retriever.setQuery(finalQuery);

		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
		sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field(aggregationColumn));

		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
		aggregationBuilder.size(100);
		aggregationBuilder.aggregateAfter(afterKey);

		aggregationBuilder.subAggregation(AggregationBuilders.filter("FILTER_AGG", getTermQueryBuilder("RELATION_TYPE", AzureConstants.ForwardRelation.parse(azureAttribute).getId())).subAggregation(
				getTopHitsAggregationBuilder("TOP_HIT_BY_BACKUP_ID", 1, "BACKUP_ID", sortOrder, true)));

		retriever.setAggregation(aggregationBuilder);
		retriever.executeWithRetry();

		Map<Long, JSONObject> parentVsChildrenIds = new HashMap<>();
		afterKey = null;
		Aggregations aggregations = retriever.getAggregations();
		if(aggregations!=null) {

			ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");

			List<? extends Bucket> buckets = composite.getBuckets();
			afterKey = composite.afterKey();

			for (Object term : buckets) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
				Filter deletedItemsFilter = bucket.getAggregations().get("FILTER_AGG");

				TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HIT_BY_BACKUP_ID");
				// Buckets with no record of this relation type are skipped, so a page can hold
				// fewer than 100 relations while more pages remain.
				if (topHits.getHits().getHits().length > 0) {
					SearchHit hit = topHits.getHits().getHits()[0];
					Map<String, Object> source = hit.getSourceAsMap();
					long parentObjectId = Long.parseLong(source.get(parentObjectIdColumn).toString());
					List<Long> addedChildren, removedChildren;
					if (!parentVsChildrenIds.containsKey(parentObjectId)) {
						addedChildren = new ArrayList<>();
						removedChildren = new ArrayList<>();

						JSONObject childrenIds = new JSONObject();
						childrenIds.put("ADDED_CHILDREN", (Object) addedChildren);
						childrenIds.put("REMOVED_CHILDREN", (Object) removedChildren);

						parentVsChildrenIds.put(parentObjectId, childrenIds);

						finalAddedChildren.addAll(addedChildren);
						finalRemovedChildren.addAll(removedChildren);
					} else {
						JSONObject childrenIds = parentVsChildrenIds.get(parentObjectId);
						addedChildren = (List<Long>) childrenIds.get("ADDED_CHILDREN");
						removedChildren = (List<Long>) childrenIds.get("REMOVED_CHILDREN");
					}
					long childObjectId = Long.parseLong(source.get(childObjectIdColumn).toString());
					if (Integer.parseInt(source.get("RELATION_CHANGE_TYPE").toString()) == AzureConstants.RelationChangeType.ADDED.ordinal()) {
						addedChildren.add(childObjectId);
						finalAddedChildren.add(childObjectId);
					} else {
						removedChildren.add(childObjectId);
						finalRemovedChildren.add(childObjectId);
					}
				}
			}
		}	
		retVal.put("PARENT_VS_CHILDREN_IDS", (Object) parentVsChildrenIds);
		retVal.put("ADDED_CHILDREN", (Object) finalAddedChildren);
		retVal.put("REMOVED_CHILDREN", (Object) finalRemovedChildren);
		retVal.put("AFTER_KEY", (Object) afterKey);
		retVal.put("CHANGES_AVAILABLE", afterKey != null);
		return retVal;
	}
	/**
	 * Lists one page of up to 100 objects related to objectId through azureAttribute's relation
	 * type in a single backup, restricted to records whose RELATION_CHANGE_TYPE equals type. Each
	 * entry carries the related object's name, its id and an object type derived from the relation
	 * type. AFTER_KEY comes back as a JSONObject or null, and TOTAL_COUNT is added only when
	 * isCountNeeded is set.
	 */
	public static JSONObject getRelationsBackupData(long tenantId, long backupId, long objectId, AzureAttribute azureAttribute, Map<String, Object> afterKey, int type, boolean isCountNeeded, RestoreType restoreType) throws Exception {
		JSONObject retVal = new JSONObject();
		long newBackupId = backupId;

		// ROLLBACK looks at the version before the newest one up to backupId: getVersionsData
		// lists versions newest first, so index 1 is the previous one. Example: versions 120, 95
		// and 40 make newBackupId 95. With fewer than two versions, or an empty result from a
		// failed lookup, backupId is used unchanged.
		if(restoreType == RestoreType.ROLLBACK){
			JSONObject versionsJson = AzureDataRetriever.getVersionsData(new JSONObject().put("TENANT_ID", tenantId).put("OBJECT_ID", objectId).put("OPERATION_ID", backupId));
			if(!versionsJson.isEmpty()){
				JSONArray versionsAttributeList = versionsJson.getJSONArray("VERSIONS");
				if(versionsAttributeList.length() >= 2){
					newBackupId = versionsAttributeList.getJSONObject(1).getLong("BACKUP_ID");
				}
			}
		}

		// Both the index and the exact BACKUP_ID term use newBackupId.
		String indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, getFullBackupId(tenantId, newBackupId));

		ESRetriever retriever = new ESRetriever(indexName);
		retriever.setSize(0);
		retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });

		String filterColumn, aggregationColumn, nameColumn;

		if (azureAttribute.isForwardRelational()) {
			filterColumn = "FORWARD_OBJECT_ID";
			aggregationColumn = "BACKWARD_OBJECT_ID";
			nameColumn = "BACKWARD_OBJECT_NAME";
		} else {
			aggregationColumn = "FORWARD_OBJECT_ID";
			filterColumn = "BACKWARD_OBJECT_ID";
			nameColumn = "FORWARD_OBJECT_NAME";
		}
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		finalQuery.must(getTermQueryBuilder(filterColumn, objectId));
		finalQuery.must(getTermQueryBuilder("BACKUP_ID", newBackupId));
		finalQuery.must(getTermQueryBuilder("RELATION_CHANGE_TYPE", type));
		retriever.setQuery(finalQuery);

		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
		sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field(aggregationColumn));

		CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
		aggregationBuilder.size(100);
		aggregationBuilder.aggregateAfter(afterKey);

		// Within each bucket the one top hit, sorted by RELATION_CHANGE_TYPE descending, supplies
		// the related object's name, id and relation type.
		aggregationBuilder.subAggregation(AggregationBuilders.filter("FILTER_AGG", getTermQueryBuilder("RELATION_TYPE", AzureConstants.ForwardRelation.parse(azureAttribute).getId())).subAggregation(
				getTopHitsAggregationBuilder("TOP_HIT_BY_CHANGE_TYPE", 1, "RELATION_CHANGE_TYPE", "desc", true)));
		retriever.setAggregation(aggregationBuilder);
		retriever.executeWithRetry();
		afterKey = null;
		List<JSONObject> objects = new ArrayList<>();

		Aggregations aggregations = retriever.getAggregations();

		int objectType;
		if(aggregations != null) {
			ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");

			List<? extends Bucket> buckets = composite.getBuckets();
			afterKey = composite.afterKey();	

			for (Object term : buckets) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
				Filter deletedItemsFilter = bucket.getAggregations().get("FILTER_AGG");

				TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HIT_BY_CHANGE_TYPE");
				if (topHits.getHits().getHits().length > 0) {
					SearchHit hit = topHits.getHits().getHits()[0];
					Map<String, Object> source = hit.getSourceAsMap();
					String attrName = source.get(nameColumn).toString();
					Long attrId = Long.parseLong(source.get(aggregationColumn).toString());
					int relationType = Integer.parseInt(source.get("RELATION_TYPE").toString());

					// For a forward attribute the listed object sits on the backward side, so its
					// type comes from the paired BackwardRelation, or SUBSCRIBED_SKU when there is
					// none. For a backward attribute the forward relation's own object type is
					// used.
					if (azureAttribute.isForwardRelational()) {
						BackwardRelation backwardRelation = ForwardRelation.parse(relationType).getBackwardRelation();
						objectType = backwardRelation != null ? backwardRelation.getAzureObjectType().ordinal() : AzureObjectType.SUBSCRIBED_SKU.ordinal();
					} else {
						objectType = ForwardRelation.parse(relationType).getAzureObjectType().ordinal();
					}

					objects.add(new JSONObject().put("OBJECT_NAME", attrName).put("OBJECT_ID", attrId).put("OBJECT_TYPE", objectType));
				}
			}
		}

		retVal.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(objects.toArray(new JSONObject[0])));

		// The key is converted to a JSONObject so the response carries it as JSON; null means this
		// was the last page.
		retVal.put("AFTER_KEY", afterKey != null?JSONObjectUtil.toJsonObject(afterKey):null);

		retVal.put("CHANGES_AVAILABLE", afterKey != null);

		if(isCountNeeded) {
			// The count reuses indexName, aggregationColumn and finalQuery, so it covers every
			// page of the same listing rather than just this one.
			retVal.put("TOTAL_COUNT", getRelationsBackupDataCount(indexName, aggregationColumn, finalQuery, azureAttribute));
		}
		return retVal;
	}

	/**
	 * Lists the objects related to objectId through azureAttribute's relation type as of a backup.
	 * For each related object the newest record is taken, and only those whose
	 * RELATION_CHANGE_TYPE is ADDED are kept. ROLLBACK takes records strictly before backupId, and
	 * other types take records up to and including it. Pages of 100 buckets are fetched until at
	 * least 100 objects are gathered or no after key remains, so one call may return more than 100
	 * objects.
	 */
	public static JSONObject getAllRelationsBackupData(long tenantId, long backupId, long objectId, AzureAttribute azureAttribute, Map<String, Object> afterKey, RestoreType restoreType) throws Exception {
		JSONObject retVal = new JSONObject();

		// The index is always the full-backup index for backupId, ROLLBACK included.
		String indexName = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, getFullBackupId(tenantId, backupId));

		String filterColumn, aggregationColumn, nameColumn;
		Map tempAfterKey = afterKey;

		if (azureAttribute.isForwardRelational()) {
			filterColumn = "FORWARD_OBJECT_ID";
			aggregationColumn = "BACKWARD_OBJECT_ID";
			nameColumn = "BACKWARD_OBJECT_NAME";
		} else {
			aggregationColumn = "FORWARD_OBJECT_ID";
			filterColumn = "BACKWARD_OBJECT_ID";
			nameColumn = "FORWARD_OBJECT_NAME";
		}
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		finalQuery.must(getTermQueryBuilder(filterColumn, objectId));
		if (restoreType == RestoreType.ROLLBACK) {
			finalQuery.must(getLessThanRangeQueryBuilder("BACKUP_ID", backupId));
		} else {
			finalQuery.must(getLessThanOrEqualToRangeQueryBuilder("BACKUP_ID", backupId));
		}
		List<JSONObject> objects = new ArrayList<>();
		do {
			ESRetriever retriever = new ESRetriever(indexName);
			retriever.setSize(0);
			retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
			retriever.setQuery(finalQuery);

			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field(aggregationColumn));

			CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
			aggregationBuilder.size(100);
			aggregationBuilder.aggregateAfter(afterKey);

			aggregationBuilder.subAggregation(AggregationBuilders.filter("FILTER_AGG", getTermQueryBuilder("RELATION_TYPE", AzureConstants.ForwardRelation.parse(azureAttribute).getId())).subAggregation(
					getTopHitsAggregationBuilder("TOP_HIT_BY_BACKUP_ID", 1, "BACKUP_ID", "desc", true)));

			retriever.setAggregation(aggregationBuilder);
			retriever.executeWithRetry();

			// tempAfterKey keeps the key that fetched the current page before afterKey moves on to
			// the next one.
			tempAfterKey = afterKey;
			afterKey = null;

			Aggregations aggregations = retriever.getAggregations();

			if(aggregations != null) {
				ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");

				List<? extends Bucket> buckets = composite.getBuckets();
				afterKey = composite.afterKey();	

				for (Object term : buckets) {
					ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
					Filter deletedItemsFilter = bucket.getAggregations().get("FILTER_AGG");

					TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HIT_BY_BACKUP_ID");
					if (topHits.getHits().getHits().length > 0) {
						SearchHit hit = topHits.getHits().getHits()[0];
						Map<String, Object> source = hit.getSourceAsMap();
						// Related objects whose newest record is a removal are left out, which is
						// why a fetched page can add fewer than 100 objects.
						if (Integer.parseInt(source.get("RELATION_CHANGE_TYPE").toString()) == AzureConstants.RelationChangeType.ADDED.ordinal()) {
							String attrName = source.get(nameColumn).toString();
							Long attrId = Long.parseLong(source.get(aggregationColumn).toString());
							int relationType = Integer.parseInt(source.get("RELATION_TYPE").toString());
							int objectType;

							if (azureAttribute.isForwardRelational()) {
								BackwardRelation backwardRelation = ForwardRelation.parse(relationType).getBackwardRelation();
								objectType = backwardRelation != null ? backwardRelation.getAzureObjectType().ordinal() : AzureObjectType.SUBSCRIBED_SKU.ordinal();
							} else {
								objectType = ForwardRelation.parse(relationType).getAzureObjectType().ordinal();
							}

							objects.add(new JSONObject().put("OBJECT_NAME", attrName).put("OBJECT_ID", attrId).put("OBJECT_TYPE", objectType));
						}
					}
				}
			}		
		}while(objects.size()<100 && afterKey!=null);
		// CHANGES_AVAILABLE is computed before the fallback. When the last page has been read,
		// afterKey is null and AFTER_KEY becomes tempAfterKey, the key that fetched that last
		// page. AFTER_KEY can therefore be non-null while CHANGES_AVAILABLE is false, and it is
		// null only if the call started from a null key and ended on its first page.
		boolean changesAvailable = afterKey != null;
		afterKey = (afterKey==null)?tempAfterKey:afterKey;
		retVal.put("OBJECTS", JSONArrayUtil.arrayToJsonArray(objects.toArray(new JSONObject[0])));
		retVal.put("AFTER_KEY", afterKey != null?JSONObjectUtil.toJsonObject(afterKey):null);
		retVal.put("CHANGES_AVAILABLE", changesAvailable);
		return retVal;
	}
	
	/**
	 * Counts the related objects that getRelationsBackupData lists for the same index, column and
	 * query. It walks pages of 10000 buckets, and each bucket adds the number of hits in its
	 * relation-type filter, which is 0 or 1, so buckets with no record of azureAttribute's
	 * relation type are not counted. The loop stops when no after key is returned or when the
	 * partition budget from getPartitionsCount runs out.
	 */
	public static long getRelationsBackupDataCount(String indexName, String aggregationColumn, BoolQueryBuilder query, AzureAttribute azureAttribute) throws Exception {
		int numberOfPartitions = getPartitionsCount(indexName, aggregationColumn, query).getInt("PARTITIONS_COUNT");
		Map<String, Object> afterKey = null;
		long totalHits = 0;
		for (int i = 0; i < numberOfPartitions; i++) {
			ESRetriever retriever = new ESRetriever(indexName);
			retriever.setSize(0);
			retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
			retriever.setQuery(query);
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
			sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field(aggregationColumn));
			CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
			aggregationBuilder.size(10000);
			aggregationBuilder.aggregateAfter(afterKey);
			aggregationBuilder.subAggregation(AggregationBuilders.filter("FILTER_AGG", getTermQueryBuilder("RELATION_TYPE", AzureConstants.ForwardRelation.parse(azureAttribute).getId())).subAggregation(
					getTopHitsAggregationBuilder("TOP_HIT_BY_CHANGE_TYPE", 1, "RELATION_CHANGE_TYPE", "desc", true)));
			retriever.setAggregation(aggregationBuilder);
			retriever.executeWithRetry(false);
			ParsedComposite composite = retriever.getAggregations().get("SP_LIST_ITEMS");

			List<? extends Bucket> buckets = composite.getBuckets();
			for (Object term : buckets) {
				ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
				Filter deletedItemsFilter = bucket.getAggregations().get("FILTER_AGG");

				TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HIT_BY_CHANGE_TYPE");
				totalHits += topHits.getHits().getHits().length;
			}
			afterKey = composite.afterKey();
			if(afterKey == null) {
				break;
			}
		}
		return totalHits;
	}
}
