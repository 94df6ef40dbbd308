/*
 * Runs the composite aggregation search for each requested user and builds the UI response from
 * it. For each user it can first fetch totals, then pages through composite buckets with a fresh
 * retriever on each pass, takes the first top hit per bucket and projects it onto includeFields.
 * Dates and sizes are formatted along the way. The loop changes searchFilter.afterKey and
 * searchFilter.size, so both are restored for each user. Per-user totals and sums are added to the
 * inherited totalHits and sum, and any failure flag turns the whole response into a failure.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;
import com.calvodex.rmp.workdrive.util.WDExplorerConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class WDUISearchObject extends WDSearchObject{

	public WDUISearchObject(JSONObject params) {
		super(params);
	}

	public WDResponse getSearchResultsForUI() {
		WDResponse result = new WDResponse();
		try {
			// Totals-only mode returns user-wise counts and no items.
			if(searchFilter.needOnlyTotal) {
				result.put("users", JSONObjectMapConversionUtil.convertArrayListToJSONArray(getUserwiseTotalHits()));
				result.put("totalHits", totalHits);
				if(searchFilter.needSum) {
					result.put("sum", sum);
				}
			}else {
				JSONArray users = new JSONArray();
				JSONObject searchResults = null;
				Aggregations aggregations;
				ParsedComposite composite;
				TopHits topHits;
				SearchHit searchHit;
				JSONArray searchHitList ;
				long userUniqueId;
				long totalHits, sum;
				Map<String, Object> afterKey = null;
				// Saved because the paging loop overwrites searchFilter.size and afterKey for each
				// user.
				int pageSize = searchFilter.size;
				Map<String, Object> initialAfterKey = searchFilter.afterKey;
				for(Long l : searchFilter.userUniqueId) {
					
					userUniqueId = l;

					searchResults = new JSONObject();
					searchHitList  = new JSONArray();
					afterKey = null;
					searchFilter.afterKey = initialAfterKey;
					searchFilter.size = pageSize;
					sum = 0;
					if (searchFilter.needTotal) {
						HashMap<String, Long> totals = getTotalHits(userUniqueId);
						totalHits = totals.get("totalHits");
						sum = totals.get("sum");
						searchResults.put("total", totalHits);
						searchResults.put("sum", sum);
					}else {
						// Without a totals query, the caller-supplied total is used, possibly -1
						// (unknown).
						totalHits = searchFilter.totalHits;
					}
					
					// Skips searching when the total is known to be zero or the page size is zero.
					if((totalHits == -1 || totalHits > 0 ) && (searchFilter.size == -1 || searchFilter.size > 0)) {
						// On the last page the size shrinks to the remainder: 53 hits, size 25,
						// page 2 gives 53/25 == 2, so size becomes 3. The shared size is
						// restored for each user.
						if(!searchFilter.reverseSearch && totalHits != -1 && searchFilter.size!=-1 && totalHits / searchFilter.size == searchFilter.pageNo && totalHits % searchFilter.size>0) {
							searchFilter.size = (int)(totalHits % searchFilter.size);
						}
						
						do {
							
							ESRetriever retriever = getRetriever(userUniqueId);
							retriever.executeWithRetry();
							if(retriever.isFailed()) {
								// A failed retrieval marks the whole response failed, but its
								// aggregations are still read.
								setFailed();
							}
							aggregations = retriever.getAggregations();
							composite = aggregations.get("COMPOSITE");
							// searchFilter.afterKey drives the next request, while the local
							// afterKey is then moved bucket by bucket. This way the returned key
							// points at the last item actually included, even when the page fills
							// mid-batch.
							searchFilter.afterKey = (afterKey = composite.afterKey());
							for(ParsedComposite.ParsedBucket bucket : composite.getBuckets()) {
	
								// With size -1 the length never matches, so every bucket is taken.
								if(searchHitList.length() == searchFilter.size) {
									break;
								}
								topHits = bucket.getAggregations().get("TOP_HITS");
								// Only the first hit of each bucket becomes an item.
								searchHit = topHits.getHits().getHits()[0];
								searchHitList.put(this.toJSONObject(searchHit.getSourceAsMap()).put("docId", searchHit.getId()));
								afterKey = bucket.getKey();
							}
							
							// Fetches again while the page is unfilled or unlimited and another
							// after-key exists; otherwise the loop ends.
							if(searchHitList.length() < searchFilter.size || searchFilter.size == -1) {
								if(searchFilter.afterKey != null) {
									continue;
								}
							}
							break;
							
						}while(true);
						
						// The filter flipped the sort order for a reverse search, so reversing
						// here restores display order.
						if(searchFilter.reverseSearch) {

							JSONArray reversedSearchHitList = new JSONArray();
							for(int i = searchHitList.length()-1; i >= 0; i--) {
								reversedSearchHitList.put(searchHitList.get(i));
							}
							
							searchHitList = reversedSearchHitList;
						}
					}
					
					searchResults.put("userUniqueId", userUniqueId);
					searchResults.put("items", searchHitList);
					// An empty object tells the client there is no position to resume from.
					searchResults.put("afterKey", afterKey == null ? new JSONObject() : JSONObjectMapConversionUtil.convertMapToJSONObject(afterKey));
					users.put(searchResults);
					this.totalHits += totalHits;
					this.sum += sum;
					
				}

				result.put("users", users);
				if (searchFilter.needTotal) {
					result.put("totalHits", this.totalHits);
				}
				if(searchFilter.needSum) {
					result.put("sum", this.sum);
				}
			}
		}catch (Exception e) {
			setFailed();
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		
		if(isFailed()) {
			result.failed();
		}else {
			result.success();
		}
		
		return result;
	}
	/**
	 * Copies only includeFields from the hit source, resolving each through getValue. An error
	 * stops the copy, marks the search failed and returns the fields gathered so far.
	 */
	private JSONObject toJSONObject(Map<String,Object> map) {
		
		JSONObject jsonObject = new JSONObject();
		try {
			for (String includeField : searchFilter.includeFields) {
				jsonObject.put(includeField, getValue(includeField, map));
			}
		} catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			setFailed();
		}

		return jsonObject;
	}
	/**
	 * Resolves dotted paths by trimming the key from the right until a prefix exists. E.g.
	 * "owner.name" with {"owner":{"name":"x"}} trims to "owner", then recurses with "name".
	 */
	private static Object getValue(String key,Map<String, Object> map)
	{
		 Object returnValue=null;

		if(map.containsKey(key)) {
			return getProcessedValue(key, map.get(key));
		}
		if(key.contains("."))
		{
			String newKey=key;
			while(!map.containsKey(newKey))
			{
				if(newKey.contains(".")) {
					newKey=newKey.substring(0,newKey.lastIndexOf("."));	
				}
				else {
					break;
				}
			}
			// A list prefix yields a JSONArray holding the remaining path from each element, e.g.
			// "versions.size" gives each version's size.
			if(map.get(newKey) instanceof ArrayList<?>)
			{
				returnValue=new JSONArray();
				for(int i=0;i<((ArrayList<Map<String,Object>>)map.get(newKey)).size();i++){

					((JSONArray)returnValue).put(getValue(key.substring(newKey.length()+1), ((ArrayList<Map<String,Object>>)map.get(newKey)).get(i)));
				}
				return returnValue;
			}
			if(map.get(newKey) instanceof Map<?,?>)
			{
				return getValue(key.substring(newKey.length()+1), (Map<String, Object>)map.get(newKey));
			}
			// Reached when the prefix value is neither a list nor a map, or no prefix matched.
			return getProcessedValue(key, map.get(key));
		}

		// An undotted key that is absent yields null.
		return returnValue;
	}

	private static Object getProcessedValue(String key, Object value)
	{
		// Only the part after the first dot is matched against the date and size names, e.g.
		// "a.size" is treated as "size".
		if (key.contains(".")) {
			key = key.substring(key.indexOf(".") + 1);
		}

		if (value instanceof Map) {
			return convertMapToProcessedJSONObject((Map<String, Object>)value);
		}else if (value instanceof ArrayList) {
			return convertArrayListToProcessedJSONArray(key, (ArrayList<Object>)value);
		}else if(WDExplorerConstants.dateTimeFields.contains(key)) {
			Long dateTime=null;
			try {
				dateTime=Long.parseLong(value.toString());
			} catch (Exception e) {
				// Non-numeric dates count as 0, which is returned as an empty string.
				dateTime=0L;
			}
				if(dateTime.compareTo(0L)==0){
					return "";
				}
			return DateTimeUtil.formatDate(dateTime);
		}else if("size".equals(key) || "storage_used".equals(key)){
			// Byte counts are formatted with one optional decimal via the "0.#" pattern.
			return (value == null) ? null : GeneralUtil.formatSize("0.#", Long.parseLong(value.toString()));
		}
		
		return value;
	}
	/**
	 * Each entry is processed under its own key, so nested date and size fields are formatted too.
	 */
	private static <T> JSONObject convertMapToProcessedJSONObject(Map<String, T> map)
	{
		try {
			JSONObject jsonObject = new JSONObject();
			for (String key : map.keySet()) {
				jsonObject.put(key, getProcessedValue(key, map.get(key)));
			}
			return jsonObject;
		} catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	/**
	 * Elements are processed under the list's key, so a list of timestamps under a date field is
	 * formatted element by element.
	 */
	private static <T> JSONArray convertArrayListToProcessedJSONArray(String key, ArrayList<T> value)
	{
		JSONArray jsonArray = new JSONArray();
		for (T t : value) {
			jsonArray.put(getProcessedValue(key, t));
		}
		return jsonArray;
	}
}
