/*
 * Holds the paging and filter parameters for restore list searches. parseRestoreFilter fills it
 * from request JSON, and callers may set afterKey afterwards, before passing it to retrieval.
 */
package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter {
	public Long tenant;
	public Long backups[];
	public String objId;
	public String name;
	public Integer page;
	public Integer pageSize;
	public Map<String,Object> afterKey;
	public Boolean reverseSearch;
	public Boolean isCountNeeded;

	public Boolean isAscendingSort;

	//restore filter params
	public Long operationId;
	public Integer changeType;
	public Integer objectType;

	public JSONArray itemsFilter;

	/**
	 * Client-supplied item total, read only in restored-objects mode.
	 */
	public long totalCount;

	public static SearchFilter parseRestoreFilter(JSONObject filterJson) {
		SearchFilter filter = new SearchFilter();
		try {
			filter.tenant = filterJson.getLong("TENANT");
			filter.page = filterJson.getInt("PAGE");
			filter.pageSize = filterJson.getInt("PAGE_SIZE");
			filter.reverseSearch = filterJson.getBoolean("REVERSE_SEARCH");
			filter.isCountNeeded = filterJson.getBoolean("IS_COUNT_NEEDED");
			// Sort direction is tied to paging direction: forward paging sorts ascending, reverse
			// paging sorts descending.
			filter.isAscendingSort = !filter.reverseSearch;
			filter.operationId = filterJson.getLong("OPERATION_ID");
			// The request chooses one of two modes. Restored-objects mode reads the item list and
			// total; otherwise the name, change type and object type are read.
			if (filterJson.getBoolean("GET_RESTORED_OBJECTS")) {
				filter.itemsFilter = filterJson.getJSONArray("ITEMS_FILTER");
				filter.totalCount=filterJson.getLong("TOTAL_ITEMS_COUNT");
			} else {
				filter.name = URLDecoder.decode(GeneralUtil.replaceChar(filterJson, "OBJECT_NAME"), "utf-8");
				filter.changeType = filterJson.getInt("CHANGE_TYPE");
				filter.objectType = filterJson.getInt("OBJECT_TYPE");
			}
		} catch (Exception e) {
			// Errors are only logged, so callers receive a partly filled filter whose later fields
			// stay null.
			LogWriter.azure.severe(String.format("SearchFilter.parse object:%1$s \nExcep:%2$s", filterJson.toString(), e));
		}
		return filter;
	}

}
