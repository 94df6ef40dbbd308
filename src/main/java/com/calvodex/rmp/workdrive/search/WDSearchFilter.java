/*
 * Turns a JSONObject of search parameters into package-visible fields that the search classes
 * read. List-like parameters (user ids, aggregation fields, selected items) are accepted as an
 * ArrayList, a JSONArray or a single value, and are normalised to Java collections. Some flags are
 * derived rather than copied: needOnlyTotal and needSum both force needTotal, and reverseSearch
 * flips isAscending after the sort order is read. A restoreIdentifier switches the index name and
 * folds both additional queries into one bool query with a restore_status filter. Any exception is
 * logged, and the object keeps whatever fields were set before it.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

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

public class WDSearchFilter {

	/**
	 * Each id gets its own result block in WDUISearchObject, in list order.
	 */
	ArrayList<Long> userUniqueId = new ArrayList<Long>();

	String itemType;

	long backupId;

	long backupIdentifier;

	String fileId;
	
	/**
	 * Composite aggregation position to resume from; null means start from the first bucket.
	 */
	Map<String, Object> afterKey = null;
	
	int pageNo = 0;
	
	/**
	 * -1 means no page limit: the UI search keeps fetching until the composite after-key runs out.
	 */
	int size = -1;
	
	ArrayList<String> additionalCompositeAggregationFields = new ArrayList<>();
	
	String sortField = null;
	
	boolean isAscending = true;

	Object missingObject = null;
	
	boolean reverseSearch = false;
	
	QueryBuilder additionalQuery1 = null;
	
	QueryBuilder additionalQuery2 = null;

	JSONArray uiFilter = null;

	boolean needTotal = false;
	
	boolean needOnlyTotal = false;

	/**
	 * -1 means the total is unknown; a known total lets the UI search shrink the last page.
	 */
	long totalHits = -1;

	boolean includeOnlyChangesAtBackupPoint = false;
	
	/**
	 * Only one of selectedItems and unselectedItems is ever filled; selectedItems wins when both
	 * are present.
	 */
	String selectedItems[] = null;
	
	HashSet<String> unselectedItems = null;
	
	/**
	 * Stays null when includeAllFields is given, because that key is checked first.
	 */
	ArrayList<String> includeFields = null;
	
	boolean includeAllFields = false;

	boolean needSum = false;
	
	String sumField = null;
	
	long repositoryId = -1;
	
	String indexName;

	/**
	 * <code>
	 * { 
	 * 	"additionalQuery1":QueryBuilder, 
	 * 	"additionalQuery2":QueryBuilder,
	 * 	"isAscending": true,
	 * 	"sortField": "folder_name.folder_name_keyword",
	 * 	"backupId": backupUniqueId,
	 * 	"backupIdentifier": backupIdentifier
	 * 	"userUniqueId": "898989" or [33, 55],
	 * 	"fileId": "12788",
	 * 	"itemType": "file"/"folder",
	 * 	"afterKey": {"key":"90909"} as HashMap or JSONObject,
	 * 	"size": 25,
	 * 	"pageNo": 0,
	 * 	"needTotal": true,
	 * 	"totalHits": -1,
	 * 	"sumField": "filesize",
	 * 	"needSum": false,
	 * 	"selectedItems": [],
	 * 	"unselectedItems": [],
	 * 	"additionalCompositeAggregationFields": [ "user_unique_id" ],
	 * 	"includeOnlyChangesAtBackupPoint": true,
	 * 	"needOnlyTotal": true,
	 * 	"includeFields" : ["filename", "path_name"],
	 * 	"includeAllFields": false,
	 * 	"reverseSearch": false,
	 * 	"restoreIdentifier": 988898989422
	 * 	"showSuccessItems": true, "showFailedItems": true, "showSkippedItems": true,
	 * 	"uiFilter": <ui json filter array>,
	 * 	"repositoryId": 1234
	 * }
	 * </code>
	 * 
	 **/
	WDSearchFilter(JSONObject params) {
		try {
			itemType = params.optString("itemType");
			
			// getLong throws when backupId is missing, so the catch below skips every later field,
			// including indexName.
			this.backupId = params.getLong("backupId");
			
			this.backupIdentifier = params.getLong("backupIdentifier");
			
			if(params.has("userUniqueId")) {
				if(params.get("userUniqueId") instanceof ArrayList) {
					userUniqueId.addAll((ArrayList<Long>)params.get("userUniqueId"));
				}else if(params.get("userUniqueId") instanceof JSONArray){
					userUniqueId.addAll(Arrays.asList(JSONArrayUtil.toLongArray(params.getJSONArray("userUniqueId"))));
				}else {
					userUniqueId.add(Long.parseLong(params.get("userUniqueId").toString()));
				}
			}
			
			if(params.has("fileId")) {
				this.fileId =  params.optString("fileId");
			}
			
			
			if(params.has("afterKey")) {
				if(params.get("afterKey") instanceof HashMap) {
					this.afterKey = (HashMap<String, Object>)params.opt("afterKey");
				}else if(params.get("afterKey") instanceof JSONObject){
					this.afterKey = JSONObjectUtil.toHashMap(params.getJSONObject("afterKey"));
				}
			}
			
			this.pageNo = params.optInt("pageNo", 0);
			
			this.size = params.optInt("size", -1);

			if(params.has("additionalCompositeAggregationFields")) {
				if(params.get("additionalCompositeAggregationFields") instanceof ArrayList) {
					additionalCompositeAggregationFields.addAll((ArrayList<String>)params.get("additionalCompositeAggregationFields"));
				}else if(params.get("additionalCompositeAggregationFields") instanceof JSONArray){
					additionalCompositeAggregationFields.addAll(Arrays.asList(JSONArrayUtil.toStringArray(params.getJSONArray("additionalCompositeAggregationFields"))));
				}else {
					additionalCompositeAggregationFields.add(params.get("additionalCompositeAggregationFields").toString());
				}
			}
			
			this.sortField = params.optString("sortField", null); 
			
			// isAscending is read only when a sort field is given; otherwise it keeps its default
			// of true.
			if (sortField != null) {
				this.isAscending = params.optBoolean("isAscending", true);
			}
			
			reverseSearch = params.optBoolean("reverseSearch", false);
			
			// Must run after isAscending is read: e.g. isAscending false with reverseSearch true
			// ends as true, so the caller can reverse the hits back into display order.
			if(reverseSearch) {
				this.isAscending=!isAscending;
			}
			
			this.additionalQuery1 = (QueryBuilder)params.opt("additionalQuery1");
			
			this.additionalQuery2 = (QueryBuilder)params.opt("additionalQuery2");

			this.uiFilter = params.optJSONArray("uiFilter");

			this.needOnlyTotal = params.optBoolean("needOnlyTotal", false);
			
			// Asking only for totals implies asking for totals.
			this.needTotal = params.optBoolean("needTotal", false) || needOnlyTotal;
			
			this.totalHits = params.optLong("totalHits", -1);
			
			this.includeOnlyChangesAtBackupPoint = params.optBoolean("includeOnlyChangesAtBackupPoint", false);
		
			if(params.has("selectedItems")) {
				if(params.get("selectedItems") instanceof JSONArray) {
					selectedItems = JSONArrayUtil.toArrayList(params.getJSONArray("selectedItems")).toArray(new String[0]);
				}else if(params.get("selectedItems") instanceof ArrayList) {
					selectedItems = ((ArrayList<String>)params.get("selectedItems")).toArray(new String[0]);
				}else {
					selectedItems = (String[])params.get("selectedItems");
				}
			}else if(params.has("unselectedItems")) {
				if(params.get("unselectedItems") instanceof JSONArray) {
					unselectedItems = new HashSet<>(JSONArrayUtil.toArrayList(params.getJSONArray("unselectedItems")));
				}else if(params.get("unselectedItems") instanceof ArrayList) {
					unselectedItems = new HashSet<>((ArrayList<String>)params.get("unselectedItems"));
				}else {
					unselectedItems = (HashSet<String>)params.get("unselectedItems");
				}
			}
			
			if(params.has("includeAllFields")) {
				includeAllFields = params.optBoolean("includeAllFields", false);
			}else if(params.has("includeFields")) {
				includeFields = (params.get("includeFields") instanceof JSONArray) ? JSONArrayUtil.toArrayList(params.getJSONArray("includeFields")) : (ArrayList<String>) params.get("includeFields");
			}
			
			needSum = params.optBoolean("needSum", false);
			
			if(needSum) {
				// getString throws when needSum is set without sumField, leaving repositoryId and
				// indexName unset.
				sumField = params.getString("sumField");
				// The sum is returned alongside the totals query, so totals must be requested too.
				needTotal = true;
			}
			repositoryId=(params.has("repositoryId"))?params.getLong("repositoryId"):-1;
			// With restoreIdentifier the index name comes from the restore content index;
			// otherwise the backup index pattern is used.
			indexName=(params.has("restoreIdentifier"))?WDUtil.getRestoreContentIndexName(backupId, 6, params.getLong("restoreIdentifier")):WDUtil.getBackupIndexNamePattern(backupId, 6);
			 if(params.has("restoreIdentifier")){
	        	// Wraps any existing query in a bool query so the restore_status clause can be
	        	// added with must.
	        	if(additionalQuery1==null){
	        		additionalQuery1=new BoolQueryBuilder();
	        	}else{
	        		additionalQuery1=new BoolQueryBuilder().must(additionalQuery1);
	        	}
	        	// additionalQuery2 is moved inside additionalQuery1 and cleared, so only
	        	// additionalQuery1 carries both clauses.
	        	if(additionalQuery2!=null){
	        		((BoolQueryBuilder) additionalQuery1).must(additionalQuery2);
	        		additionalQuery2=null;
	        	}
	        	List<Integer> filter=new ArrayList<Integer>();
	        	// optBoolean defaults to false, so an absent show flag excludes that status.
	        	if(params.optBoolean("showSuccessItems")){
	        		filter.add(1);
	        	}
	        	if(params.optBoolean("showSkippedItems")){
	        		filter.add(3);
	        	}
	        	if(params.optBoolean("showFailedItems")){
	        		filter.add(0);
	        	}
	        	// With all three flags set, no status clause is added. E.g. success and failed
	        	// only gives a terms filter on [1, 0].
	        	if(filter.size()!=3){
	        		((BoolQueryBuilder) additionalQuery1).must(ESQueryUtil.getTermsQueryBuilder("restore_status", filter));
	        	}
	        }
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}
}
