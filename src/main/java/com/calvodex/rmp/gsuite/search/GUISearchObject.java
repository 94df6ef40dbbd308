/*
 * Turns a parsed search filter into the per-user JSON response shown in the UI. In total-only mode
 * it returns the per-user totals along with the overall total and, if asked, the sum. Otherwise,
 * for each user it first fetches the total and sum when needed. It then pages through composite
 * aggregation results, taking the first top hit of each bucket until the requested size is reached
 * or no after key remains. Each hit's source is projected onto includeFields: dotted paths are
 * resolved through nested maps and lists, and date and size fields are formatted for display. The
 * loop changes size and afterKey on the shared filter, and any failure marks the whole result
 * failed.
 */
package com.calvodex.rmp.gsuite.search;

import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class GUISearchObject extends GSearchObject{

    public GUISearchObject(JSONObject searchFilter) {
        super(searchFilter);
    }

    public GResponse getSearchResultsForUI() {
        GResponse result = new GResponse();
        try {
            if (searchFilter.needOnlyTotal) {
                result.put("users", JSONObjectMapConversionUtil.convertArrayListToJSONArray(getUserwiseTotalHits()));
                result.put("totalHits", totalHits);
                if (searchFilter.needSum) {
                    result.put("sum", sum);
                }
            } else {
                JSONArray users = new JSONArray();
                // Saved so that each user starts from the caller's size and after key, because the
                // fetch loop overwrites both on searchFilter.
                int requestedSize = searchFilter.size;
                Map<String, Object> requestedAfterKey = searchFilter.afterKey;
                // Reset so that the response total is the sum of the per-user totals.
                this.totalHits = 0;
                for (long userUniqueId : searchFilter.userUniqueId) {
                    searchFilter.size = requestedSize;
                    searchFilter.afterKey = requestedAfterKey;
                    JSONObject searchResults = new JSONObject();
                    JSONArray searchHitList = new JSONArray();
                    Map<String, Object> afterKey = null;

                    // Per-user values. The local totalHits shadows the field of the same name.
                    long totalHits = -1, sum = 0;
                    if (searchFilter.needTotal) {
                        HashMap<String, Long> totalHitsMap = getTotalHits(userUniqueId);
                        totalHits = totalHitsMap.get("totalHits");
                        sum = totalHitsMap.get("sum");
                        searchResults.put("total", totalHits);
                        searchResults.put("sum", sum);
                    } else {
                        // Without needTotal, the caller's total is used, which may be -1 for
                        // unknown. It drives last-page trimming and is added to the response
                        // total.
                        totalHits = searchFilter.totalHits;
                    }
                    // Skips fetching when the total is known to be zero or less, or when a size at
                    // or below zero is requested.
                    if (!((totalHits != -1 && (totalHits <= 0))) && !((searchFilter.size != -1) && (searchFilter.size <= 0))) {
                        // on the last page only the remaining items are fetched
                        if (!searchFilter.reverseSearch && (totalHits != -1) && (searchFilter.size != -1) && ((totalHits / searchFilter.size) == searchFilter.pageNo) && (totalHits % searchFilter.size) > 0) {
                            // For example, with total 25, size 10 and pageNo 2, 25/10 is 2 and
                            // 25%10 is 5, so only 5 items are requested.
                            searchFilter.size = (int) (totalHits % searchFilter.size);
                        }
                        // Each pass fetches one composite page with the current afterKey. Passes
                        // repeat until the size is filled or the aggregation returns no after key.
                        while (true) {
                            ESRetriever retriever = getRetriever(userUniqueId);
                            retriever.executeWithRetry();
                            if (retriever.isFailed()) {
                                setFailed();
                            }
                            Aggregations aggregations = retriever.getAggregations();
                            ParsedComposite composite = aggregations.get("COMPOSITE");
                            // searchFilter.afterKey drives the next fetch. The local afterKey is
                            // later narrowed to the key of the last bucket actually taken.
                            searchFilter.afterKey = afterKey = composite.afterKey();
                            List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
                            for (ParsedComposite.ParsedBucket bucket : buckets) {
                                // Stops once size items are collected. With size -1 the length
                                // never matches, so every bucket is taken.
                                if (searchHitList.length() == searchFilter.size) {
                                    break;
                                }
                                TopHits topHits = bucket.getAggregations().get("TOP_HITS");
                                SearchHit searchHit = topHits.getHits().getHits()[0];
                                Map<String, Object> searchHitMap = searchHit.getSourceAsMap();
                                searchHitList.put(toJSONObject(searchHitMap).put("docId", searchHit.getId()));
                                // Recording the key of the last bucket taken lets the returned
                                // afterKey point just past it, even when the break above leaves
                                // buckets unused.
                                afterKey = bucket.getKey();
                            }
                            // Fetches again while the page is unbounded or not yet full and more
                            // buckets remain. For example, size 10 with 6 hits and a non-null
                            // after key triggers another pass.
                            if (!((searchHitList.length() >= searchFilter.size) && (searchFilter.size != -1)) && (searchFilter.afterKey != null)) {
                                continue;
                            }

                            /* reverse searches are fetched in inverted order, so restore the expected page order */
                            if (searchFilter.reverseSearch) {
                                JSONArray reversedSearchHitList = new JSONArray();
                                for (int i = searchHitList.length() - 1; i >= 0; i--) {
                                    reversedSearchHitList.put(searchHitList.get(i));
                                }
                                searchHitList = reversedSearchHitList;
                            }
                            break;
                        }
                    }
                    searchResults.put("userUniqueId", userUniqueId);
                    searchResults.put("items", searchHitList);
                    // Sent as an empty object when no bucket key was recorded.
                    searchResults.put("afterKey", afterKey == null ? new JSONObject() : JSONObjectMapConversionUtil.convertMapToJSONObject(afterKey));
                    users.put(searchResults);
                    this.totalHits += totalHits;
                    this.sum += sum;
                }
                result.put("users", users);
                if (searchFilter.needTotal) {
                    result.put("totalHits", this.totalHits);
                }
                if (searchFilter.needSum) {
                    result.put("sum", sum);
                }
            }
        } catch (Exception e) {
            setFailed();
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        // A failure set anywhere, including by a failed retrieval or a projection error, marks the
        // whole response failed.
        if(isFailed())
            result.failed();
        else
            result.success();
        return result;
    }

    /**
     * Copies only the fields listed in includeFields, each keyed by the requested name, which may
     * be dotted. An exception marks the search failed and returns whatever was filled so far.
     */
    private JSONObject toJSONObject(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String includeField : searchFilter.includeFields) {
                jsonObject.put(includeField, getValue(includeField, map));
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
            setFailed();
        }
        return jsonObject;
    }

    /**
     * Resolves a dotted key against nested source maps. For example, key a.b.c with stored field a
     * holding a list of maps gives a JSONArray of each element's b.c value. If no shortened key
     * matches, the full key is looked up, and its absent value, null, is processed.
     */
    private static Object getValue(String key, Map<String, Object> map) {
        if (map.containsKey(key)) {
            return getProcessedValue(key, map.get(key));
        } else if (key.contains(".")) {
            // walk back the dotted key until a stored parent field is found
            String newKey = key;
            // For a.b.c this tries a.b, then a, stopping at the first stored key or when no dot
            // remains.
            while (!map.containsKey(newKey) && newKey.contains(".")) {
                newKey = newKey.substring(0, newKey.lastIndexOf("."));
            }
            if (map.get(newKey) instanceof ArrayList) {
                JSONArray returnValue = new JSONArray();
                for (int i = 0; i < ((ArrayList) map.get(newKey)).size(); i++) {
                    returnValue.put(getValue(key.substring((newKey.length() + 1)), (Map<String, Object>) ((ArrayList) map.get(newKey)).get(i)));
                }
                return returnValue;
            } else if (map.get(newKey) instanceof Map) {
                return getValue(key.substring((newKey.length() + 1)), (Map<String, Object>) map.get(newKey));
            } else {
                return getProcessedValue(key, map.get(key));
            }
        }
        return null;
    }

    /**
     * Only the part after the first dot is checked against the date fields and "size", so a.size
     * is formatted as a size.
     */
    private static Object getProcessedValue(String key, Object value) {
        if (key.contains(".")) {
            key = key.substring((key.indexOf(".") + 1));
        }
        if (value instanceof Map) {
            return convertMapToProcessedJSONObject((Map<String, Object>) value);
        } else if (value instanceof ArrayList) {
            return convertArrayListToProcessedJSONArray(key, (ArrayList<Object>) value);
        } else {
            // A date value that does not parse as a long, or that equals zero, becomes an empty
            // string. Other values go through DateTimeUtil.formatDate.
            if (GExplorerConstants.dateTimeFields.contains(key)) {
                Long dateTime;
                try {
                    dateTime = Long.parseLong(value.toString());
                } catch (Exception e) {
                    dateTime = 0L;
                }
                if (dateTime.compareTo(0L) == 0) {
                    return "";
                } else {
                    return DateTimeUtil.formatDate(dateTime);
                }
            } else if ("size".equals(key)) {
                // Size values are parsed as longs and formatted with the pattern "0.#".
                return value == null ? null : GeneralUtil.formatSize("0.#", Long.parseLong(value.toString()));
            } else {
                return value;
            }
        }
    }

    /**
     * Processes each entry of a nested map by its own key. On any exception it logs and returns
     * null rather than a partial object.
     */
    private static <T> JSONObject convertMapToProcessedJSONObject(Map<String, T> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (String key : map.keySet()) {
                jsonObject.put(key, getProcessedValue(key, map.get(key)));
            }
            return jsonObject;
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Each element is processed with the parent's key, so every element of a list under a date
     * field is formatted as a date.
     */
    private static <T> JSONArray convertArrayListToProcessedJSONArray(String key, ArrayList<T> value) {
        JSONArray jsonArray = new JSONArray();
        for (Object item : value) {
            jsonArray.put(getProcessedValue(key, item));
        }
        return jsonArray;
    }
}
