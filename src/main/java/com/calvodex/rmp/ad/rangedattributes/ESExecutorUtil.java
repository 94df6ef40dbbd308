/*
 * Runs searches on the given Elasticsearch indices and reads the answer only from named
 * aggregations, never from the search's own hits. One method turns the top hits of a filter into
 * parallel arrays describing link documents, and the other reads the highest backup id from a max
 * nested in two filters. Both methods set the hit size to 0 and run the search with retry before
 * reading any aggregation. Both log and swallow every failure, returning an empty object or 0.
 */
package com.calvodex.rmp.ad.rangedattributes;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESRetriever;

import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches of the linked-attribute indices (rangedattr_, gplinkattr_) and the version index that
 * read their answer from aggregations.
 */
public class ESExecutorUtil extends ESRetriever {

	/**
	 * The searches below run against these indices; the aggregation names they read must match the
	 * query this retriever runs.
	 */
	public ESExecutorUtil(String... indices) {
		super(indices);
	}

	/**
	 * Runs the "filterAgg" > "top" aggregation and lists the link documents found, in the same
	 * layout as the Total view: "result" holds the linkBackGuid value of each link.
	 */
	public JSONObject executeAndRetrieveBSAggHits(String linkBackGuid, int changes, boolean isGPOLink) {
		JSONObject resultObject = new JSONObject();
		JSONArray result = new JSONArray();
		JSONArray frontLink = new JSONArray();
		JSONArray backLink = new JSONArray();
		JSONArray mergedLink = new JSONArray();
		JSONArray linksTypeArray = new JSONArray();
		JSONArray frontLinkTypeArray = new JSONArray();
		JSONArray statusArray = new JSONArray();
		JSONArray priorityArray = new JSONArray();
		try {
			// The link documents come from the "top" aggregation, so the search is asked for no
			// hits of its own.
			setSize(0);
			executeWithRetry();
			Aggregations aggregations = getAggregations();
			if (aggregations != null) {
				// A missing "filterAgg" or "top" aggregation gives null here, so the next call
				// fails; the catch then returns the object with none of its keys.
				Filter filter = (Filter) aggregations.get("filterAgg");
				TopHits top = (TopHits) filter.getAggregations().get("top");
				for (SearchHit hit : top.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					// Each hit adds one entry to each array at the same position, so index i of
					// result, frontLink, backLink and mergedLink all describe the same link
					// document.
					result.put(source.get(linkBackGuid));
					frontLink.put(source.get("FRONTLINK_OBJECT_GUID"));
					backLink.put(source.get("BACKLINK_OBJECT_GUID"));
					mergedLink.put(source.get("MERGED_LINKS_TYPE"));
					// The four GPO arrays are filled only for gPLink searches; for other links
					// they stay empty but are still put in the answer.
					if (isGPOLink) {
						statusArray.put(source.get("STATUS"));
						priorityArray.put(source.get("PRIORITY"));
						frontLinkTypeArray.put(source.get("FRONTLINK_TYPE"));
						linksTypeArray.put(source.get("LINKS_TYPE"));
					}
				}
			}
			resultObject.put("result", result);
			resultObject.put("frontLink", frontLink);
			resultObject.put("backLink", backLink);
			resultObject.put("mergedLink", mergedLink);
			resultObject.put("linksTypeArray", linksTypeArray);
			resultObject.put("frontLinkTypeArray", frontLinkTypeArray);
			resultObject.put("statusArray", statusArray);
			resultObject.put("priorityArray", priorityArray);
			// changes is handed back as given, next to the arrays.
			resultObject.put("changes", changes);
		} catch (Exception e) {
			LogWriter.backup.severe("ESExecutorUtil.executeAndRetrieveBSAggHits " + e);
		}
		return resultObject;
	}

	/** The "filter1" > "filter2" > "maxAgg" value; 0 when nothing matched. */
	public long executeAndRetrieveLatestBackupId() {
		try {
			setSize(0);
			executeWithRetry();
			Aggregations aggregations = getAggregations();
			// With no aggregations at all, the answer is 0, the same as when nothing matched.
			if (aggregations == null) {
				return 0L;
			}
			Filter filter1 = (Filter) aggregations.get("filter1");
			Filter filter2 = (Filter) filter1.getAggregations().get("filter2");
			Max max = (Max) filter2.getAggregations().get("maxAgg");
			double value = max.getValue();
			// Elasticsearch's max over no documents is negative infinity, so that case and NaN
			// both become 0; for example, 1523.0 becomes 1523.
			return Double.isInfinite(value) || Double.isNaN(value) ? 0L : (long) value;
		} catch (Exception e) {
			LogWriter.backup.severe("ESExecutorUtil.executeAndRetrieveLatestBackupId " + e);
		}
		return 0L;
	}
}
