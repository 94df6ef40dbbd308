/*
 * Serves backup-browsing requests for SharePoint content by reading versioned documents from
 * Elasticsearch and shaping them into JSON for a UI. Every stored document carries a
 * BACKUP_OPERATION_ID, and lookups keep only documents at or below the requested operation, then
 * take the newest. Single objects are fetched with a descending sort and size 1; collections use a
 * terms aggregation with a one-hit top-hits sub-aggregation per key. Item, version and attachment
 * pages are built into a SearchFilter and handed to SPDataRetriever, then post-processed for
 * display. The remaining helpers fetch live lists through SPManagedNative, delete temporary files,
 * and read neighbouring backup operations from the relational database.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no in-memory state; they share only the
 * search indices and the database they query.
 */
public class SPExplorerServer 
{
	
	/**
	 * Finds the site-properties document for siteId as of backupOperationId. The range keeps
	 * operations at or below the given id, and the descending sort with size 1 picks the newest.
	 * For example, with documents at operations 3, 8 and 12 and a request for 10, the range keeps
	 * 3 and 8 and the sort returns 8. Both "no hit" and any exception (which is logged) yield
	 * null, so callers cannot tell them apart.
	 */
	public static JSONObject getSiteProperties(long siteId , long backupJobId , long backupOperationId)
	{
		JSONObject siteData = null ;
		try
		{
			// The index pattern covers every index of the job; for job 42 the pattern is
			// spdata_1_42_*.
			ESRetriever esRetriever = new ESRetriever("spdata_1_" + backupJobId + "_*"); 
			BoolQueryBuilder boolQueryBuilder  = new BoolQueryBuilder() ; 
			boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("SITE_ID", siteId));
			boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.SITE_PROPERTIES.ordinal()));
			boolQueryBuilder.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId)) ;
			esRetriever.addSortField("BACKUP_OPERATION_ID", false);
			esRetriever.setQuery(boolQueryBuilder);
			esRetriever.setSize(1);
			esRetriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
			ArrayList<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
			if(searchHits.size() <= 0)
			{
				return null ;
			}
			else
			{
				return JSONObjectUtil.fromHashMapType2(searchHits.get(0).getSourceAsMap());
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
		}
		return null ;
	}
	
	/**
	 * Same as-of lookup as getSiteProperties, but scoped by web and object type, with an optional
	 * extra condition ANDed in and the returned source limited to includeFields. Nothing is caught
	 * here, so failures reach the caller.
	 */
	public static JSONObject getDocumentBySPFileType(long webId , long backupJobId , long backupOperationId , int spFileType , String[] includeFields , QueryBuilder queryBuilder) throws JSONException
	{
		ESRetriever esRetriever = new ESRetriever("spdata_1_" + backupJobId + "_*"); 
		BoolQueryBuilder boolQueryBuilder  = new BoolQueryBuilder() ; 
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", spFileType));
		boolQueryBuilder.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId)) ;
		// A null queryBuilder adds no condition; the five-argument overload always passes null.
		if(queryBuilder != null)
		{
			boolQueryBuilder.must(queryBuilder);
		}
		esRetriever.addSortField("BACKUP_OPERATION_ID", false); 
		esRetriever.setQuery(boolQueryBuilder);
		esRetriever.setSize(1);
		esRetriever.setIncludeAndExcludeFields(includeFields, new String[]{});
		ArrayList<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
		if(searchHits.size() > 0)
		{
			return JSONObjectUtil.fromHashMapType2(searchHits.get(0).getSourceAsMap());
		}
		else
		{
			return null ;
		}
	}
	
	/**
	 * Convenience overload with no extra query condition.
	 */
	public static JSONObject getDocumentBySPFileType(long webId , long backupJobId , long backupOperationId , int spFileType , String[] includeFields) throws JSONException
	{
		return getDocumentBySPFileType(webId, backupJobId, backupOperationId , spFileType, includeFields, null);
	}
	
	/**
	 * Returns the role assignments of a web as of a backup operation. When the repository status
	 * check fails, that status object is returned unchanged. If an exception occurs after retVal
	 * is created, it is logged and retVal is returned without a status key.
	 */
	public static JSONObject getPermissionsData(JSONObject inputParams)
	{
		JSONObject retVal = new JSONObject(); 
		JSONArray jsonArray = new JSONArray() ; 
		try
		{
			long webId = inputParams.getLong("WEB_ID"); 
			long backupJobId = inputParams.getLong("BACKUP_JOB_ID"); 
			long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID"); 
			// The repository check runs before any index query, so an unavailable repository
			// short-circuits the search.
			JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
			if(!repositoryStatus.getBoolean("status"))
			{
				return repositoryStatus ;
			}
			JSONObject documentData = getDocumentBySPFileType(webId, backupJobId, backupOperationId, SPConstants.SPFileType.WEB_ROLE_ASSIGNMENTS.ordinal(), new String[]{"*"});
			if(documentData == null)
			{
				retVal.put("NO_DATA_AVAILABLE", true );
			}
			else
			{
				// The field comes back as the raw ArrayList of maps from the hit source, and each
				// element is converted to a JSONObject separately.
				ArrayList arr = (ArrayList)documentData.get("WEB_ROLE_ASSIGNMENTS");
				for(int i=0 ; i<arr.size() ; i++)
				{
					jsonArray.put(JSONObjectUtil.fromHashMapType2((HashMap)arr.get(i))); 
				}
				retVal.put("WEB_ROLES", jsonArray); 
			}
			retVal.put("status", true); 
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
		}
		return retVal ; 
	}
	
	/**
	 * Returns the web-properties document as of a backup operation, guarded by the same repository
	 * check as getPermissionsData.
	 */
	public static JSONObject getWebProperties(JSONObject inputParams)
	{
		JSONObject retVal = new JSONObject(); 
		try
		{
			long webId = inputParams.getLong("WEB_ID"); 
			long backupJobId = inputParams.getLong("BACKUP_JOB_ID"); 
			long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID"); 
			JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
			if(!repositoryStatus.getBoolean("status"))
			{
				return repositoryStatus ;
			}
			JSONObject documentData = getDocumentBySPFileType(webId, backupJobId, backupOperationId, SPConstants.SPFileType.WEB_PROPERTIES.ordinal(), new String[]{"*"});
			if(documentData == null)
			{
				retVal.put("NO_DATA_AVAILABLE", true );
			}
			else
			{
				// The found document itself becomes the response, so its fields sit at the top
				// level next to the status flag added below.
				retVal = documentData ; 
			}
			retVal.put("status", true); 
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
		}
		return retVal ; 
	}
	
	/**
	 * Lists the lists of a web as they stood at backupOperationId: one newest LIST_PROPERTIES
	 * document per LIST_ID, skipping lists whose newest version is flagged IsDeleted.
	 * checkForRepositoryConnection enables the status guard. forReviewRestore adds tree-node
	 * fields and the arguments needed to expand a list. Exceptions propagate to the caller.
	 */
	public static JSONObject getLists(JSONObject inputParams, boolean forReviewRestore, boolean checkForRepositoryConnection) throws Exception
	{

		JSONObject retVal = new JSONObject();
		JSONArray listsData = new JSONArray() ;
		// The array is attached before it is filled, so the later puts appear in the response, and
		// LISTS is an empty array when nothing matches.
		retVal.put("LISTS", listsData); 

		long webId = inputParams.getLong("WEB_ID");
		long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
		long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");

		if(checkForRepositoryConnection)
		{
			JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
			if(!repositoryStatus.getBoolean("status"))
			{
				return repositoryStatus ;
			}
		}
		
		ESRetriever esRetriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.LIST_PROPERTIES.ordinal()));
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
		boolQueryBuilder.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId)) ;

		esRetriever.setQuery(boolQueryBuilder);
		esRetriever.setIncludeAndExcludeFields(new String[] { "*" }, new String[] {});
		// Size 0 returns no top-level hits; the results come only from the aggregation.
		esRetriever.setSize(0);
		// latest document per list
		esRetriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "LIST_ID")
				.size(10000).subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1,
						"BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[0])));

		esRetriever.executeWithRetry();
		Aggregations aggregations = esRetriever.getAggregations();
		// A missing aggregation or terms result still ends with status true and an empty LISTS
		// array.
		if(aggregations!=null) 
		{
			Terms terms = aggregations.get("TERMS");
			if(terms != null)
			{
				List<? extends Terms.Bucket> termsList = terms.getBuckets();
				for (int j = 0; j < termsList.size(); j++) 
				{  
					TopHits topHits = termsList.get(j).getAggregations().get("TOP_HITS");  
					// Each bucket comes from at least one matching document, so there is a first
					// hit, and it is the one with the highest operation id within the range.
					SearchHit searchHit = topHits.getHits().getHits()[0]; 
					Map<String, Object> documentSource = searchHit.getSourceAsMap();
					// The deletion flag is judged per snapshot. For example, a list marked deleted
					// at operation 9 still appears when browsing operation 7, because the range
					// query excludes the operation-9 document.
					if(!(documentSource.containsKey("IsDeleted") && (Boolean)documentSource.get("IsDeleted")))
					{
						JSONObject listData = JSONObjectUtil.fromHashMapType2(documentSource);
						if(!listData.has("PATH_ID"))
						{
							// Documents lacking PATH_ID are given the OLDFORMAT default path id.
							listData.put("PATH_ID",RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
						}
						listData.put("ES_DOC_ID", searchHit.getId());
						if(forReviewRestore)
						{
							listData.put("DISPLAY_NAME",listData.getString("Title"));
							listData.put("OBJECT_TYPE",SPConstants.SPObjectType.LIST.ordinal());
							listData.put("HAS_CHILDREN",false);
							// The child arguments carry the web, operation, job, list and
							// base-type values that getListItems reads. The root folder's unique
							// id becomes PARENT_FOLDER_ID, so the first expansion lists the list's
							// top level.
							JSONObject childCallArgs = new JSONObject();
							childCallArgs.put("WEB_ID", webId);
							childCallArgs.put("BACKUP_OPERATION_ID", backupOperationId);
							childCallArgs.put("BACKUP_JOB_ID", backupJobId);
							childCallArgs.put("LIST_URL",listData.getString("Url"));
							childCallArgs.put("LIST_ID",listData.getString("Id"));
							childCallArgs.put("PARENT_FOLDER_ID",listData.getString("RootFolderUniqueId"));
							childCallArgs.put("LIST_BASE_TYPE",listData.getInt("BaseType"));
							listData.put("CHILD_CALL_ARGS", childCallArgs);
						}
						listsData.put(listData);
						
					}
				}
			}
		}
		
		retVal.put("status", true); 
		return retVal ;
	}
	
	/**
	 * Returns the newest non-deleted view definitions of one list as of the operation, grouped by
	 * ViewId, using the same top-hits pattern as getLists. The raw source maps are returned, and
	 * no repository check is made.
	 */
	public static ArrayList getViews(long backupJobId , long backupOperationId , long webId , String listId)
	{
		ArrayList viewsData = new ArrayList(); 
		ESRetriever esRetriever = new ESRetriever("spdata_1_" + backupJobId + "_*"); 
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder() ; 
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("LIST_ID",listId)); 
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.LIST_VIEW.ordinal()));
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
		boolQueryBuilder.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId)) ;
		
		esRetriever.setQuery(boolQueryBuilder);
		esRetriever.setIncludeAndExcludeFields(new String[] { "*" }, new String[] {});
		esRetriever.setSize(0);
		esRetriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "ViewId")
				.size(10000).subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1,
						"BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[0])));

		esRetriever.executeWithRetry();
		Aggregations aggregations = esRetriever.getAggregations();
		Terms terms = aggregations.get("TERMS");
		List<? extends Terms.Bucket> termsList = terms.getBuckets();

		for (int j = 0; j < termsList.size(); j++) 
		{ 
			TopHits topHits = termsList.get(j).getAggregations().get("TOP_HITS"); 
			SearchHit searchHit = topHits.getHits().getHits()[0]; 
			Map<String, Object> documentSource = searchHit.getSourceAsMap();
			if(!(documentSource.containsKey("IsDeleted") && (Boolean)documentSource.get("IsDeleted")))
			{
				viewsData.add(documentSource); 
			}
		}
		
		return viewsData ; 
		
	}
	
	/**
	 * Builds one nested FieldValuesAsText clause per filter entry, all combined with must, so an
	 * item has to satisfy every entry. KEYWORD entries add a contains-wildcard match on the
	 * decoded value. DATETIME entries add a range between start_date and end_date. Other search
	 * types add nothing, and an empty array yields a bool query with no clauses.
	 */
	private static BoolQueryBuilder getFilterQuery(JSONArray listItemsSearchFilter) throws JSONException {
		BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
		
		for (int index = 0; index < listItemsSearchFilter.length(); index++) {
			JSONObject searchFieldData = listItemsSearchFilter.getJSONObject(index);
			String fieldInternalName = searchFieldData.getString("INTERNAL_NAME");
			SPConstants.UISearchType uiSearchType = SPConstants.UISearchType.fromInt(searchFieldData.getInt("UI_SEARCH_TYPE"));
			switch (uiSearchType) {
			case KEYWORD:
	        	// VALUE is decoded in place on the entry before it is read.
	        	GeneralUtil.decodeJsonValues(searchFieldData, Collections.singletonList("VALUE"));
	            String tempValue = searchFieldData.getString("VALUE");
	            // An empty keyword is treated as no value, so it contributes no clause.
	            Object fieldValue = (tempValue.isEmpty()) ? null : tempValue;
	            if (fieldValue != null){
					queryBuilder.must(QueryBuilders.nestedQuery("FieldValuesAsText", QueryBuilders.boolQuery()
	                		.must(ESQueryUtil.getContainsWildcardQueryBuilder(fieldInternalName, fieldValue.toString())), ScoreMode.Avg));
	            }
	            break;
			case DATETIME:
				JSONObject jsonObject = searchFieldData.getJSONObject("BETWEEN_DATES");
	            Long startDate =  jsonObject.getLong("start_date");
	            Long endDate =  jsonObject.getLong("end_date");
	            if(startDate!=null && endDate!=null) {
					queryBuilder.must(QueryBuilders.nestedQuery("FieldValuesAsText", QueryBuilders.boolQuery()
	                		.must(ESQueryUtil.getRangeQueryBuilder(fieldInternalName, startDate, endDate)), ScoreMode.Avg));
	            }	
	            break;
			default:
				Object o = null;
				break;
			}
		}		
		return queryBuilder;
	}
	
	/**
	 * Returns one page of items in the folder PARENT_FOLDER_ID. Field definitions limit the
	 * returned columns, SEARCH_FILTER entries and the parent folder form the query, and paging
	 * settings come from the request. SPDataRetriever.getListItems fetches the hits. Each hit is
	 * then given version counts (when filtering), formatted sizes, child-call arguments for
	 * folders, and readable dates.
	 */
	public static JSONObject getListItems(JSONObject inputParams) throws Exception
	{
		
		JSONObject retVal = new JSONObject(); 

		long webId = inputParams.getLong("WEB_ID");
		long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
		long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
		String parentListId = inputParams.getString("LIST_ID");
		String parentFolderId = inputParams.getString("PARENT_FOLDER_ID");
		int listBaseType = inputParams.getInt("LIST_BASE_TYPE");
		
		JSONArray searchFilterCriteria = inputParams.getJSONArray("SEARCH_FILTER");
				
		SearchFilter searchFilter = new SearchFilter("spdata_3_" + backupJobId + "_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.LIST_ITEM);
		
		List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(listBaseType));
		// Only the list's defined field names are requested from the index.
		searchFilter.includeFields = Arrays.stream(fields.toArray(new Field[0])).map(field -> field.name).toArray(String[]::new);
		
		BoolQueryBuilder boolQueryBuilder = getFilterQuery(searchFilterCriteria);
		boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));
		// With filters present, matching is narrowed to the ids returned by
		// getItemsIdsUsingAggregation. That call runs before additionalQuery is assigned to
		// searchFilter on the lines below.
		if(searchFilterCriteria.length()!=0) {
			boolQueryBuilder.must(ESQueryUtil.getIdsQueryBuilder(SPDataRetriever.getItemsIdsUsingAggregation(searchFilter, false).toArray(new String[0])));
		}
		searchFilter.additionalQuery = boolQueryBuilder;
		searchFilter.sortField = "FileSystemObjectType";
			
		searchFilter.size = inputParams.getInt("SIZE");
		searchFilter.pageNo = inputParams.getInt("PAGE_NO");
		searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
		searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
		// Equivalent to reverseSearch XOR ascending. For example, ascending true with reverse true
		// gives false (descending), and ascending false with reverse true gives true.
		searchFilter.isAscendingSort = searchFilter.reverseSearch != inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
		// An absent AFTER_KEY means paging starts from the beginning.
		searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
		// When the count is not requested, the caller supplies the previously obtained
		// TOTAL_ITEMS_COUNT so the retriever can use it.
		if(!searchFilter.needTotalItemsCount) {
			searchFilter.totalItemsCount = inputParams.getLong("TOTAL_ITEMS_COUNT"); 
		}
		JSONObject listItemsResult = SPDataRetriever.getListItems(searchFilter,true);
		if(!listItemsResult.getBoolean("NO_ITEMS_AVAILABLE")) {
			
			List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
			JSONArray listItems = new JSONArray();
			for (SearchHit searchHit : searchHitList) {
				
				Map<String, Object> itemSource = searchHit.getSourceAsMap();
				// With filters, each item's Versions_Count is found by reusing searchFilter with a
				// query on this folder and the item's UniqueId. This replaces
				// searchFilter.additionalQuery after the page has been fetched.
				if(searchFilterCriteria.length()!=0) {
					BoolQueryBuilder versionBoolQueryBuilder = new BoolQueryBuilder();
					versionBoolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));
					versionBoolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("UniqueId", itemSource.get("UniqueId")));
					searchFilter.additionalQuery = versionBoolQueryBuilder;
					itemSource.put("Versions_Count", SPDataRetriever.getSubItemsTotalHits(searchFilter));
				}
				JSONObject listItemData = JSONObjectUtil.fromHashMapType1(itemSource);
					 
				listItemData.put("ES_DOC_ID", searchHit.getId());
				
				// In document libraries, files get a human-readable size, and folders get
				// CHILD_CALL_ARGS so that opening a folder repeats this call one level down.
				if(listBaseType == SPConstants.BaseType.DocumentLibrary.ordinal()) {
					// FileSystemObjectType is compared through its string form, so both numeric
					// and string source values parse.
					if((Integer.parseInt(listItemData.get("FileSystemObjectType").toString()))==SPConstants.FileSystemObjectType.File.ordinal()) {
						listItemData.put("FieldValuesAsText.File_x0020_Size", GeneralUtil.formatSize(Long.parseLong(listItemData.getString("FieldValuesAsText.File_x0020_Size"))));
					}
					else 
					{
						// each folder gets its own copy of the call arguments
						JSONObject childCallArgs = new JSONObject(inputParams.toString());
						childCallArgs.put("PARENT_FOLDER_ID",listItemData.getString("UniqueId"));
						listItemData.put("CHILD_CALL_ARGS", childCallArgs);
					}
				}
				
				// Indexed date fields hold epoch numbers. A value of 0 becomes an empty string,
				// and any other value is formatted by DateTimeUtil.
				for(String dateTimeFieldName: SPConstants.indexedDateTimeFields) {
					if(listItemData.has(dateTimeFieldName)) {
						Object value;
						Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
						if(dateTime.compareTo(0L)==0) {
							value = "";
						}
						else {
							value = DateTimeUtil.formatDate(dateTime); 
						}
						listItemData.put(dateTimeFieldName,value);
					}
				}
				listItems.put(listItemData);
				
			}
			retVal.put("LIST_ITEMS",listItems); 
			// AFTER_KEY is returned so the caller can send it back to fetch the next page.
			retVal.put("AFTER_KEY",JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY"))); 
			if(searchFilter.needTotalItemsCount) {
				retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT")) ; 
			}
		}
		else 
		{
			retVal.put("NO_ITEMS_AVAILABLE",true); 
		}

		return retVal ;
	}
	
	/**
	 * Builds the column definitions for the UI. Non-hidden list fields go to LIST_ITEM_FIELDS, the
	 * subset flagged showInVersionsTable also goes to LIST_ITEM_VERSION_FIELDS, and non-hidden
	 * attachment fields go to ATTACHMENT_FIELDS.
	 */
	public static JSONObject getListFields(JSONObject inputParams) throws Exception
	{
		JSONObject retVal = new JSONObject(); 
		
		String parentListId = inputParams.getString("LIST_ID");
		int baseType = inputParams.getInt("LIST_BASE_TYPE");
		long webId = inputParams.getLong("WEB_ID");
		long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
		long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
		
		List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(baseType));
		
		JSONArray listItemFields = new JSONArray(); 
		JSONArray listItemVersionFields = new JSONArray();
		JSONArray attachmentFields = new JSONArray();
		for(Field field: fields) {
			if(!field.hidden){
				JSONObject fieldJson = field.constructJSON();
				listItemFields.put(fieldJson);
				if(field.showInVersionsTable){
					// The same fieldJson instance is placed in both arrays.
					listItemVersionFields.put(fieldJson);
				}
			}
		}
		for(Field field: FieldValuesHandler.attachmentFields) {
			if(!field.hidden){
				attachmentFields.put(field.constructJSON());
			}
		}
		retVal.put("LIST_ITEM_FIELDS",listItemFields); 
		retVal.put("LIST_ITEM_VERSION_FIELDS",listItemVersionFields);
		retVal.put("ATTACHMENT_FIELDS",attachmentFields);
		return retVal ;
		
	}
	
	/**
	 * Pages through the stored versions of one item, identified by UNIQUE_ID within
	 * PARENT_FOLDER_ID, returning only the fields shown in the versions table. Unlike
	 * getListItems, there is no PAGE_NO and no NO_ITEMS_AVAILABLE branch; SEARCH_HITS is read
	 * directly from the retriever result.
	 */
	public static JSONObject getListItemVersions(JSONObject inputParams) throws Exception
	{
		
		JSONObject retVal = new JSONObject(); 

		long webId = inputParams.getLong("WEB_ID");
		long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
		long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
		String parentListId = inputParams.getString("LIST_ID");
		String parentFolderId = inputParams.getString("PARENT_FOLDER_ID");
		int listBaseType = inputParams.getInt("LIST_BASE_TYPE");
				
		SearchFilter searchFilter = new SearchFilter("spdata_3_" + backupJobId + "_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.LIST_ITEM);
		
		List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(listBaseType));
		List<Field> includeFieldsList = new ArrayList<>();
		for(Field field : fields){
			if(field.showInVersionsTable){
				includeFieldsList.add(field);
			}
		}
		
		BoolQueryBuilder additionalQuery = new BoolQueryBuilder();
		additionalQuery.must(ESQueryUtil.getTermQueryBuilder("UniqueId", inputParams.getString("UNIQUE_ID")));
		additionalQuery.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));
		
		searchFilter.additionalQuery =  additionalQuery;
		searchFilter.includeFields = Arrays.stream(includeFieldsList.toArray(new Field[0])).map(field -> field.name).toArray(String[]::new);
			
		searchFilter.size = inputParams.getInt("SIZE");
		searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
		searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
		searchFilter.isAscendingSort = searchFilter.reverseSearch != inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
		searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
		JSONObject listItemsResult = SPDataRetriever.getListItemData(searchFilter);
		List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
		JSONArray listItems = new JSONArray();
		for (SearchHit searchHit : searchHitList) {
			JSONObject listItemData = JSONObjectUtil.fromHashMapType1(searchHit.getSourceAsMap());	
			listItemData.put("ES_DOC_ID", searchHit.getId());
			// Folders receive no CHILD_CALL_ARGS here; only file sizes are formatted.
			if(listBaseType == SPConstants.BaseType.DocumentLibrary.ordinal())
			{
				if((Integer.parseInt(listItemData.get("FileSystemObjectType").toString()))== SPConstants.FileSystemObjectType.File.ordinal())
				{
					listItemData.put("FieldValuesAsText.File_x0020_Size", GeneralUtil.formatSize(Long.parseLong(listItemData.getString("FieldValuesAsText.File_x0020_Size"))));
				}
			}
			for(String dateTimeFieldName: SPConstants.indexedDateTimeFields) {
				if(listItemData.has(dateTimeFieldName)) {
					Object value;
					Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
					if(dateTime.compareTo(0L)==0) {
						value = "";
					}
					else {
						value = DateTimeUtil.formatDate(dateTime); 
					}
					listItemData.put(dateTimeFieldName,value);
				}
			}
			listItems.put(listItemData);
		}
		retVal.put("ITEMS",listItems); 
		retVal.put("AFTER_KEY",JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY"))); 
		if(searchFilter.needTotalItemsCount) {
			retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT")) ; 
		}

		return retVal ;
	}
	
	/**
	 * Pages through attachments of the item UNIQUE_ID. The index pattern spdata_3_* is not
	 * narrowed by job, and BACKUP_JOB_ID is not read. Length values are formatted as sizes, and
	 * date fields are handled as in getListItems.
	 */
	public static JSONObject getListItemAttachments(JSONObject inputParams) throws Exception
	{
		
		JSONObject retVal = new JSONObject(); 

		long webId = inputParams.getLong("WEB_ID");
		long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
		String parentListId = inputParams.getString("LIST_ID");
				
		List<Field> includeFieldsList = FieldValuesHandler.attachmentFields;
		
		SearchFilter searchFilter = new SearchFilter("spdata_3_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.ATTACHMENT);
		searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("ItemUniqueId", inputParams.getString("UNIQUE_ID"));
		searchFilter.includeFields = Arrays.stream(includeFieldsList.toArray(new Field[0])).map(field -> field.name).toArray(String[]::new);
			
		searchFilter.size = inputParams.getInt("SIZE");
		searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
		searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
		searchFilter.isAscendingSort = searchFilter.reverseSearch != inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
		searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
		searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("ItemUniqueId", inputParams.getString("UNIQUE_ID"));

		JSONObject listItemsResult = SPDataRetriever.getAttachmentsOrWebPartsData(searchFilter);
		List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
		JSONArray listItems = new JSONArray();
		for (SearchHit searchHit : searchHitList) {
			JSONObject listItemData = JSONObjectUtil.fromHashMapType1(searchHit.getSourceAsMap());	
			listItemData.put("ES_DOC_ID", searchHit.getId());
			// The object is added before its fields are reformatted; since the array holds the
			// same reference, the later changes still show in the response.
			listItems.put(listItemData);
			if(listItemData.has("Length")) {
				listItemData.put("Length", GeneralUtil.formatSize(Long.parseLong(listItemData.get("Length").toString())));
			}
			for(String dateTimeFieldName: SPConstants.indexedDateTimeFields) {
				if(listItemData.has(dateTimeFieldName)) {
					Object value;
					Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
					if(dateTime.compareTo(0L)==0) {
						value = "";
					}
					else {
						value = DateTimeUtil.formatDate(dateTime); 
					}
					listItemData.put(dateTimeFieldName,value);
				}
			}
		}
		retVal.put("ITEMS",listItems); 
		// With org.json, putting null removes the key, so AFTER_KEY is left out of the response
		// when the retriever returned none.
		retVal.put("AFTER_KEY", listItemsResult.has("AFTER_KEY") ? JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY")) : null);
		if(searchFilter.needTotalItemsCount) {
			retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT")) ; 
		}

		return retVal ;
	}
	
	/**
	 * Fetches the current lists of a live site using the stored credentials of SP_ACCOUNT_ID. Any
	 * failure inside the try is reported as STATUS false with ERROR_MSG rather than thrown. The
	 * input keys are read before the try, so a missing key does throw.
	 */
	public static JSONObject getLiveLists(JSONObject inputParams) 
	{
		JSONObject retVal = new JSONObject(); 
		long spAccountId = inputParams.getLong("SP_ACCOUNT_ID"); 
		String siteUrl = inputParams.getString("SITE_URL");
		try 
		{
			JSONObject accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId,true); 
			JSONArray lists = SPManagedNative.getLiveLists(accountCredentials, siteUrl);
			retVal.put("STATUS", true); 
			retVal.put("LISTS", lists); 
		}
		catch(Exception ex)
		{
			retVal.put("STATUS", false); 
			retVal.put("ERROR_MSG", ex.getMessage()); 
		}
		return retVal ; 
	}
	
	/**
	 * Deletes the direct entries of the tempAttachments directory under server.dir. If the
	 * directory is missing, listFiles returns null and nothing happens. File.delete does not
	 * remove non-empty subdirectories, and its results are ignored.
	 */
	public static void deleteTempAttachements()
	{
		File directory = new File(System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"admp_rmp"+File.separator+"tempAttachments");
		File[] files = directory.listFiles();
		if(files == null)
		{
			return;
		}
		for(File file : files)
		{
			file.delete();
		}		
	}
	
	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs, and every
	 * path visited is printed.
	 */
	public static void recursiveDelete(File file) {
        //to end the recursive loop
        if (!file.exists())
            return;

        //if directory, go inside and call recursively
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                //call recursively
                recursiveDelete(f);
            }
        }
        //call delete to delete files and empty directory
        file.delete();
        System.out.println("Deleted file/folder: " + file.getAbsolutePath());
    }
	
	/**
	 * Reads from RMPSPBackupOperations the backup operation of backupJobId that comes first under
	 * the built criteria and sort. When initial is true there is no operation filter, sort stays
	 * false, and a second row, if any, fills the ADDITIONAL_ keys. Otherwise the operation flag
	 * chooses both the comparison against backupOperationId and the sort flag, and only the first
	 * row is used. An empty result gives an empty object, and errors are printed, not rethrown.
	 */
	public static JSONObject getLatestBackupOperation (JSONObject params) throws JSONException{
		
		JSONObject retVal = new JSONObject();
		try {
			// The single job id is wrapped in a list so it can be used with the IN criteria.
			ArrayList<Long> backupJobIds = new ArrayList<>();
			backupJobIds.add(params.getLong("backupJobId"));
			
			boolean sort = false;
			//Select Query
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			//Constructing Where criteria: job id IN list; operation id before (7) or after (5) the given one
			
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupJobIds.toArray(), QueryConstants.IN);
			if(!params.getBoolean("initial")){
				// The sort flag becomes true for any operation value other than 0, and stays false
				// for 0.
				sort = params.getInt("operation") != 0;
				criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), params.getLong("backupOperationId"), params.getInt("operation") == 0 ? 7 : 5));
			}
			query.setCriteria(criteria);
			
			SortColumn sortclmn = new SortColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID", sort);
			query.addSortColumn(sortclmn);
			
			Connection connection = null;
			DataSet dataSet = null;
			try 
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				// Keys are added only when a row exists, so the caller must check for
				// BACKUP_OPERATION_ID before using it.
				if(dataSet.next())
				{
					retVal.put("BACKUP_OPERATION_ID", dataSet.getAsLong(1));
					retVal.put("BACKUP_TIME", DateTimeUtil.formatDate(dataSet.getAsTimestamp(2)));
				}
				if(params.getBoolean("initial") && dataSet.next())
				{
					retVal.put("ADDITIONAL_BACKUP_OPERATION_ID", dataSet.getAsLong(1));
					retVal.put("ADDITIONAL_BACKUP_TIME", DateTimeUtil.formatDate(dataSet.getAsTimestamp(2)));
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs on both success and failure paths, so the connection is released even if
				// the query or a put fails.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;	
		
	}

}
