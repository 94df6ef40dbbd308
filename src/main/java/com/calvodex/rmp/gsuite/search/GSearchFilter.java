/*
 * Parses a JSON search request into the fields that the search classes read: service, backup ids,
 * user ids, paging, sorting, history and time ranges, item selections and field projections.
 * Several inputs may arrive as a JSONArray, an ArrayList or a single value, and each is normalized
 * into one Java type. Some flags are derived rather than copied: reverseSearch inverts
 * isAscending, and both needOnlyTotal and needSum force needTotal on. When a restoreIdentifier is
 * present, the index switches to the restore content index and the two extra queries are merged
 * into one bool query with a restore status filter. Any parsing error is logged and swallowed, so
 * fields parsed before it keep their values and the rest keep their defaults.
 */
package com.calvodex.rmp.gsuite.search;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GSearchFilter{
    int service;
    String indexName;
    /**
     * User ids to search. The UI search loop queries each one separately, in list order.
     */
    ArrayList<Long> userUniqueId = new ArrayList<>();
    String itemType;
    long backupId;
    long backupIdentifier;
    /**
     * Resume key of the composite aggregation. The UI search loop rewrites it after every page it
     * fetches, and it stays null when the request gives none.
     */
    Map<String, Object> afterKey = null;
    int pageNo = 0;
    /**
     * -1 means unbounded. The UI loop returns an empty page for any other value at or below zero.
     */
    int size = -1;
    ArrayList<String> additionalCompositeAggregationFields = new ArrayList<>();
    String sortField = null;
    boolean isAscending = true;
    Object missingObject = null;
    boolean reverseSearch = false; /* if true, the sort order is inverted and the fetched page is reversed back before it is returned */
    QueryBuilder additionalQuery1 = null;
    QueryBuilder additionalQuery2 = null;
    BigInteger startHistoryId = null, endHistoryId = null;
    /**
     * -1 means no bound on that side. A value is set only when the request has the key.
     */
    long startLastModifiedTime = -1, endLastModifiedTime = -1;
    JSONArray uiFilter = null;
    boolean needTotal = false;
    boolean needOnlyTotal = false; /* only the per-user totals are returned, no items */
    long totalHits = -1; // total supplied by the caller, used when the total is not computed here
    boolean includeOnlyChangesAtBackupPoint = false;
    /**
     * Only one of these two is set, and selectedItems wins when both keys are present.
     */
    String[] selectedItems = null;
    HashSet<String> unselectedItems = null;
    ArrayList<String> includeFields = null;
    /**
     * When the request has an includeAllFields key, even a false one, includeFields is never read
     * and stays null.
     */
    boolean includeAllFields = false;
    boolean needSum = false;
    String sumField = null;
    long repositoryId = -1;

    /**
     * Only service, backupId, backupIdentifier and, under needSum, sumField use getters that throw
     * when the key is missing. A missing one stops parsing at that point.
     */
    GSearchFilter(JSONObject searchFilter){
        try {
            this.service = searchFilter.getInt("service");
            this.itemType = searchFilter.optString("itemType");
            this.backupId = searchFilter.getLong("backupId");
            this.backupIdentifier = searchFilter.getLong("backupIdentifier");
            // Values are appended to the list. The list may be an ArrayList put in directly by
            // Java callers, a JSONArray, or a scalar whose string form is parsed as a long.
            if (searchFilter.has("userUniqueId")) {
                if (searchFilter.get("userUniqueId") instanceof ArrayList) {
                    this.userUniqueId.addAll((ArrayList<Long>) searchFilter.get("userUniqueId"));
                } else if (searchFilter.get("userUniqueId") instanceof JSONArray) {
                    this.userUniqueId.addAll(Arrays.asList(JSONArrayUtil.toLongArray(searchFilter.getJSONArray("userUniqueId"))));
                } else {
                    this.userUniqueId.add(Long.parseLong(searchFilter.get("userUniqueId").toString()));
                }
            }
            // A HashMap is used as is and a JSONObject is converted. Any other type leaves
            // afterKey null.
            if (searchFilter.has("afterKey")) {
                if (searchFilter.get("afterKey") instanceof HashMap) {
                    afterKey = (HashMap<String, Object>) searchFilter.opt("afterKey");
                } else if (searchFilter.get("afterKey") instanceof JSONObject) {
                    afterKey = JSONObjectUtil.toHashMap(searchFilter.getJSONObject("afterKey"));
                }
            }
            this.pageNo = searchFilter.optInt("pageNo", 0);
            this.size = searchFilter.optInt("size", -1);
            if (searchFilter.has("additionalCompositeAggregationFields")) {
                if (searchFilter.get("additionalCompositeAggregationFields") instanceof ArrayList) {
                    this.additionalCompositeAggregationFields.addAll((ArrayList<String>) searchFilter.get("additionalCompositeAggregationFields"));
                } else if (searchFilter.get("additionalCompositeAggregationFields") instanceof JSONArray) {
                    this.additionalCompositeAggregationFields.addAll(Arrays.asList(JSONArrayUtil.toStringArray(searchFilter.getJSONArray("additionalCompositeAggregationFields"))));
                } else {
                    this.additionalCompositeAggregationFields.add(searchFilter.get("additionalCompositeAggregationFields").toString());
                }
            }
            // optString with a null default gives null when the key is absent. In that case
            // isAscending keeps its default of true.
            this.sortField = searchFilter.optString("sortField", null);
            if (this.sortField != null) {
                this.isAscending = searchFilter.optBoolean("isAscending", true);
            }
            this.reverseSearch = searchFilter.optBoolean("reverseSearch", false);
            // The inversion is applied after isAscending is read, so a reverse search with no
            // sortField also ends up with isAscending false.
            if (this.reverseSearch) {
                this.isAscending = !this.isAscending;
            }
            // These values are Java objects placed into the JSONObject by callers, not JSON data.
            // A value of another type throws ClassCastException, which the catch below logs, and
            // parsing stops there.
            this.additionalQuery1 = (QueryBuilder) searchFilter.opt("additionalQuery1");
            this.additionalQuery2 = (QueryBuilder) searchFilter.opt("additionalQuery2");
            this.startHistoryId = (BigInteger) searchFilter.opt("startHistoryId");
            this.endHistoryId = (BigInteger) searchFilter.opt("endHistoryId");
            this.startLastModifiedTime = searchFilter.optLong("startLastModifiedTime", -1);
            this.endLastModifiedTime = searchFilter.optLong("endLastModifiedTime", -1);
            this.uiFilter = searchFilter.optJSONArray("uiFilter");
            this.needOnlyTotal = searchFilter.optBoolean("needOnlyTotal", false);
            // needOnlyTotal implies needTotal, so total-only requests still compute totals.
            this.needTotal = searchFilter.optBoolean("needTotal", false) || this.needOnlyTotal;
            this.totalHits = searchFilter.optLong("totalHits", -1);
            this.includeOnlyChangesAtBackupPoint = searchFilter.optBoolean("includeOnlyChangesAtBackupPoint", false);
            if (searchFilter.has("selectedItems")) {
                if (searchFilter.get("selectedItems") instanceof JSONArray) {
                    this.selectedItems = JSONArrayUtil.toArrayList(searchFilter.getJSONArray("selectedItems")).toArray(new String[0]);
                } else if (searchFilter.get("selectedItems") instanceof ArrayList) {
                    this.selectedItems = ((ArrayList<String>) searchFilter.get("selectedItems")).toArray(new String[0]);
                } else {
                    this.selectedItems = ((String[]) searchFilter.get("selectedItems"));
                }
            } else if (searchFilter.has("unselectedItems")) {
                if (searchFilter.get("unselectedItems") instanceof JSONArray) {
                    this.unselectedItems = new HashSet(JSONArrayUtil.toArrayList(searchFilter.getJSONArray("unselectedItems")));
                } else if (searchFilter.get("unselectedItems") instanceof ArrayList) {
                    this.unselectedItems = new HashSet<>((ArrayList<String>) searchFilter.get("unselectedItems"));
                } else {
                    this.unselectedItems = (HashSet<String>) searchFilter.get("unselectedItems");
                }
            }
            if (searchFilter.has("includeAllFields")) {
                this.includeAllFields = searchFilter.optBoolean("includeAllFields", false);
            } else if (searchFilter.has("includeFields")) {
                this.includeFields = searchFilter.get("includeFields") instanceof JSONArray ? JSONArrayUtil.toArrayList(searchFilter.getJSONArray("includeFields")) : (ArrayList<String>) searchFilter.get("includeFields");
            }
            this.needSum = searchFilter.optBoolean("needSum", false);
            // sumField is required once needSum is set. The sum is returned together with the
            // totals, so needTotal is forced on.
            if (this.needSum) {
                this.sumField = searchFilter.getString("sumField");
                this.needTotal = true;
            }
            this.repositoryId = searchFilter.has("repositoryId") ? searchFilter.getLong("repositoryId") : -1;
            // Restore searches read a content index built from the backup and restore ids. All
            // other searches use a backup index name pattern.
            if (searchFilter.has("restoreIdentifier")) {
                this.indexName = GUtil.getRestoreMailboxContentIndexName(backupId, searchFilter.getLong("restoreIdentifier"));
            } else {
                this.indexName = GUtil.getBackupIndexNamePattern(backupId, 5);
            }
            // The next steps merge additionalQuery1 and additionalQuery2 into one bool query held
            // in additionalQuery1 and clear additionalQuery2, so the status filter can be added as
            // a must clause.
            if (searchFilter.has("restoreIdentifier")) {
                if (this.additionalQuery1 == null) {
                    this.additionalQuery1 = new BoolQueryBuilder();
                } else {
                    this.additionalQuery1 = new BoolQueryBuilder().must(this.additionalQuery1);
                }
                if (this.additionalQuery2 != null) {
                    ((BoolQueryBuilder) this.additionalQuery1).must(this.additionalQuery2);
                    this.additionalQuery2 = null;
                }
                // Each show flag adds one status code. For example, setting only showSuccessItems
                // and showFailedItems gives [1, 0].
                List<Integer> filter = new ArrayList<>();
                if (searchFilter.optBoolean("showSuccessItems")) {
                    filter.add(1);
                }
                if (searchFilter.optBoolean("showSkippedItems")) {
                    filter.add(3);
                }
                if (searchFilter.optBoolean("showFailedItems")) {
                    filter.add(0);
                }
                // No status filter is added when all three flags are set. When none is set, the
                // list passed to the terms query is empty.
                if (filter.size() != 3) {
                    // folders are always kept for file items so the tree stays navigable
                    if (this.itemType.equals("file")) {
                        ((BoolQueryBuilder) this.additionalQuery1).must(new BoolQueryBuilder().should(new BoolQueryBuilder().must(ESQueryUtil.getTermsQueryBuilder("restore_status", filter)).mustNot(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder"))).should(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder")));
                    } else {
                        ((BoolQueryBuilder) this.additionalQuery1).must(ESQueryUtil.getTermsQueryBuilder("restore_status", filter));
                    }
                }
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
    }
}
