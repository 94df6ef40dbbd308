/*
 * Runs the server side of SharePoint restore and download jobs and reads their results back. The
 * start methods decode the request, queue a RestoreWorker or DownloadWorker on the shared worker
 * pool and return at once with a STATUS flag. createRestore inserts the RMPSPRestoreOperation row
 * that updateRestoreStatus later fills in with counts, duration and final status. The listing and
 * count methods read those rows, joined to their backup operation and job. The list and item
 * methods query the per-restore search indices for the records the restore wrote.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPRestoreServer {

	/**
	 * STATUS true only means the worker was queued, not that the restore finished; the worker
	 * reports its outcome later.
	 */
	public static JSONObject startRestore(JSONObject params, String initiator) throws JSONException
	{
		JSONObject status = new JSONObject();
		try
		{
			// The named fields arrive encoded and are decoded in place, so the worker sees plain
			// values.
			GeneralUtil.decodeJsonValues(params, Arrays.asList("JOB_NAME", "TARGET_LIST_TITLE", "SELECTED_ITEMS", "UNSELECTED_ITEMS"));
			
			SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new RestoreWorker(params, initiator));
			status.put("STATUS", true);
		}
		catch (Exception ex){
			LogWriter.sharepoint.severe("Exception in startRestore: " + LogWriter.getStackTrace(ex));
			status.put("STATUS", false);
			// When the failure message carries the AAD-configuration key, that key is passed back
			// as errorMessage so the client can show it; other failures return only STATUS false.
			if(ex.getMessage().contains("rmp.o365.sharepoint.please_configure_aad_application_to_restore")) {
				status.put("errorMessage", "rmp.o365.sharepoint.please_configure_aad_application_to_restore");
			}
		}
		return status;
	}
	
	/**
	 * Checks that the chosen repository can be reached, then queues a DownloadWorker that writes
	 * into the repository path; the connection made here is only a check and is closed again
	 * before returning.
	 */
	public static JSONObject startDownload(JSONObject params, String initiator) throws JSONException
	{
		JSONObject status = new JSONObject();
		RepositoryManager exportRepositoryObj = null; 
		try
		{
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			GeneralUtil.decodeJsonValues(params, Arrays.asList("JOB_NAME", "FILE_NAME", "ENCRYPT_PASSWORD", "SELECTED_ITEMS", "UNSELECTED_ITEMS"));
			
			Long exportRepositoryId = params.getLong("DOWNLOAD_REPOSITORY_ID");
			JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(exportRepositoryId);
			exportRepositoryObj = new RepositoryManager(exportRepoDetails.getLong("REPOSITORY_ID"), exportRepoDetails.getInt("REPOSITORY_TYPE"));
			
			// A failed connection stores the localized ERROR_MSG before throwing, so the caller
			// gets both ERROR_MSG and STATUS false.
			JSONObject repoStatus = exportRepositoryObj.connectToStorage();	// connecting storage repository
			if(!repoStatus.getBoolean("status"))
			{
				String errorMsg = GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME"));
				status.put("ERROR_MSG", errorMsg);
				throw new Exception(errorMsg);	
			}
			
			// The worker gets the repository path through params, not the connection object,
			// because the connection is closed in the finally block below while the worker may
			// still be running.
			params.put("DIRECTORY", exportRepoDetails.getString("REPOSITORY_PATH"));
			SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new DownloadWorker(params, initiator));
			status.put("STATUS", true);
		}
		catch (Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in startRestore: " + LogWriter.getStackTrace(ex));
			status.put("STATUS", false);
		} 
		finally 
		{
			// Runs on success and on failure, so every opened repository connection is closed once
			// this method returns.
			if (exportRepositoryObj != null) {
				exportRepositoryObj.disconnectStorage();
			}
		}
		return status;
	}
	
	/**
	 * An SP_ACCOUNT_ID of -1 counts operations across all accounts; showActive narrows the count
	 * to RUNNING operations. Returns null on any failure, so callers must check for it.
	 */
	public static JSONObject getRestoreOperationsCount(JSONObject params, boolean showActive)
	{
		try
		{
			long accountId = params.getLong("SP_ACCOUNT_ID");
			JSONObject returnObject = new JSONObject();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));
			
			Criteria criteria = null;
			if (accountId != -1L) {
				criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			}
			
			if(showActive){
				if (criteria == null) {
					criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
				} else {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL));					
				}
			}

			query.setCriteria(criteria);
			// A size of -1 from the data object is reported as 0.
			int activeRestoreCount = CommonUtil.getPersistence().get(query).size("RMPSPRestoreOperation");
			activeRestoreCount = (activeRestoreCount == -1) ? 0 : activeRestoreCount;
			
			returnObject.put("count", activeRestoreCount);
			return returnObject;
		}
		catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getRestoreOperationsCount: " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * pageNo is zero-based; pageLimit defaults to 10 and the sort defaults to RESTORE_TIME
	 * descending. sortColumn must name a column of RMPSPRestoreOperation. On failure the array
	 * built so far is returned, which may be empty.
	 */
	public static JSONArray getRestoreOperations(JSONObject params)
	{
		JSONArray restoreOperations = new JSONArray();
		try {
			Long accountId = params.getLong("SP_ACCOUNT_ID");
			int pageNo = params.getInt("pageNo");
			int pageLimit = params.has("pageLimit") ? params.getInt("pageLimit") : 10;

			String sortColumn = params.has("sortColumn") ? params.getString("sortColumn") : "RESTORE_TIME";
			boolean isAscending = params.has("isAscending") ? params.getBoolean("isAscending") : false;

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
			// Both joins are inner, so a restore row with no matching backup operation or backup
			// job is left out of the listing.
			Join join = new Join("RMPSPRestoreOperation", "RMPSPBackupOperations", new String[] { "BACKUP_OPERATION_ID" },
					new String[] { "BACKUP_OPERATION_ID" }, Join.INNER_JOIN);
			Join join1 = new Join("RMPSPBackupOperations", "RMPSPBackupJobs", new String[] { "BACKUP_JOB_ID" }, 
					new String[] { "BACKUP_JOB_ID" }, Join.INNER_JOIN);
				
			query.addJoin(join);
			query.addJoin(join1);
			
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_JOB_NAME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "FAILURE_COUNT"));
			
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SKIPPED_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
			
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"));
			
			Criteria criteria = null;
			if (accountId != -1L ) {
				criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			}
			
			// Same optional RUNNING filter as getRestoreOperationsCount, here read from params.
			if(params.has("showActive") && params.getBoolean("showActive")){
				Criteria activeCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
				criteria = (criteria == null) ? activeCriteria : criteria.and(activeCriteria);
			}
			
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("RMPSPRestoreOperation", sortColumn), isAscending));
			// Range starts at 1, so page 2 with a limit of 10 starts at row 21 and returns rows 21
			// to 30.
			query.setRange(new Range(pageNo * pageLimit + 1, pageLimit));
			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			
			@SuppressWarnings("unused")
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
			
			for (int i = 0; i < rowcount; i++) {
				
				JSONObject restoreInfo = new JSONObject();
				// Model column indexes follow the order of the addSelectColumn calls above, so
				// adding or reordering a select column shifts every index read below.
				int restoreStatus = (Integer) model.getValueAt(i, 3);
				Long restoreDuration = (Long)model.getValueAt(i, 5);
				
				restoreInfo.put("RESTORE_IDENTIFIER", (Long) model.getValueAt(i, 0));
				restoreInfo.put("RESTORE_JOB_NAME", model.getValueAt(i, 1).toString());
				restoreInfo.put("STATUS", restoreStatus);
				restoreInfo.put("RESTORE_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 4)));
				restoreInfo.put("RESTORE_DURATION", GeneralUtil.formatTimeUnit(restoreDuration));
				restoreInfo.put("TOTAL_COUNT", (Long) model.getValueAt(i, 6));
				restoreInfo.put("SUCCESS_COUNT", (Long) model.getValueAt(i, 7));
				restoreInfo.put("FAILURE_COUNT", (Long) model.getValueAt(i, 8));
				// Index 9 holds BACKUP_OPERATION_ID, which is selected but not returned.
				restoreInfo.put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 10)));
				restoreInfo.put("SKIPPED_COUNT", (Long) model.getValueAt(i, 11));
				// Index 12 is the backup job id, exposed under the key BACKUP_ID.
				restoreInfo.put("BACKUP_ID", (Long) model.getValueAt(i, 12));
				restoreInfo.put("BACKUP_SCHEDULE_NAME", model.getValueAt(i, 13));
				restoreInfo.put("OPERATION_ID", model.getValueAt(i, 14));

				restoreOperations.put(restoreInfo);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getRestoreOperations: " + LogWriter.getStackTrace(ex));
		}
		return restoreOperations;
	}
	
	//RestoreRequest for Creating Restore Operation
	public static JSONObject createRestore(JSONObject params, String initiator) throws JSONException {
		JSONObject retVal = new JSONObject();
		boolean status = false;
		LogWriter.sharepoint.info("API called: O365RestoreServer.createRestore()");
		try {
			// Inserts one RUNNING restore row with zero duration and the current time as
			// RESTORE_TIME; updateRestoreStatus later computes duration from that start time.
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row insertRow = new Row("RMPSPRestoreOperation");
			// Fills in generated column values such as RESTORE_IDENTIFIER before the row is added.
			DataAccess.generateValues(insertRow);
			String restoreJobName = URLDecoder.decode(GeneralUtil.replaceChar(params, "RESTORE_JOB_NAME"), "utf-8");
			
			insertRow.set("RESTORE_JOB_NAME", restoreJobName);
			insertRow.set("SP_ACCOUNT_ID", params.getLong("SP_ACCOUNT_ID"));
			insertRow.set("BACKUP_OPERATION_ID", params.getLong("BACKUP_IDENTIFIER"));
			insertRow.set("RESTORE_ITEMS_COUNT", params.getLong("RESTORE_ITEMS_COUNT"));
			insertRow.set("STATUS", SPConstants.BackupJobStatus.RUNNING.getId());
			insertRow.set("RESTORE_DURATION", 0L);
			insertRow.set("INITIATOR", initiator);
			insertRow.set("RESTORE_TIME", new Timestamp(new Date().getTime()));
			
			dObj.addRow(insertRow);
			CommonUtil.getPersistence().add(dObj);
			
			status = true;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in createRestore: " + LogWriter.getStackTrace(e));
			String errMsg = e.getMessage();
			// A duplicate-key failure from the insert is reported to the client as the job name
			// already existing; any other failure returns only status false.
			if(StringUtils.containsIgnoreCase(errMsg, "duplicate key")) {
				retVal.put("statusmsg", "rmp.o365.restore.job_name_exists");
			}
		}
		retVal.put("status", status);
    	return retVal;
	}

	/**
	 * doNotUpdate skips the write entirely. Otherwise the row for restoreId gets the counts, the
	 * final status and the elapsed time since RESTORE_TIME; any failure is only logged.
	 */
	public static void updateRestoreStatus(boolean doNotUpdate, long restoreId, int status, long successCount, long failedCount, long skippedCount) 
	{
		if(doNotUpdate) {
			return;
		}
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria);
			Row updateRow = dataObject.getFirstRow("RMPSPRestoreOperation");
			Timestamp restoreStartTime = (Timestamp) updateRow.get("RESTORE_TIME");
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// The current time goes through DateUtil's string form and is parsed back with the
			// yyyy-MM-dd HH:mm:ss pattern, so it is compared with the stored start time at that
			// precision.
			long currentTime = sdf.parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
			
			// Elapsed time is stored in seconds: a start at 10:00:00 and a current time of
			// 10:02:30 give 150.
			Long duration = (currentTime  - restoreStartTime.getTime()) / 1000;
			updateRow.set("RESTORE_DURATION", duration);
			updateRow.set("SUCCESS_COUNT", successCount);
			updateRow.set("FAILURE_COUNT", failedCount);
			updateRow.set("SKIPPED_COUNT", skippedCount);
			updateRow.set("STATUS", status);
			
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
					
		}
		catch(Exception ex) 
		{
			LogWriter.sharepoint.severe("Exception in updateRestoreStatus: "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Returns the list records for one web, or an empty object without "lists" on failure.
	 */
	public static JSONObject getLists(Long restoreId, Long webId) {
		
		JSONObject listObject = new JSONObject();
		try {
			
			// Each restore writes its records to indices named sp_restored_data_<restoreId>_ with
			// a suffix; the wildcard searches all of them.
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			
			BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
			// ITEM_TYPE 0 selects list records here, while the item methods below use ITEM_TYPE 1.
			queryBuilder.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 0));
			queryBuilder.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
			retriever.setQuery(queryBuilder);
			// At most 100000 lists are returned for one web.
			retriever.setSize(100000);
			retriever.setIncludeAndExcludeFields(new String[]{"WEB_ID", "LIST_ID", "ITEM_TYPE", "Id", "Title", "BaseType", "BaseTemplate", "ERROR_MSG"}, new String[]{});
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			
			JSONArray jsonArray = new JSONArray();
			for (SearchHit searchHit : searchHits) {
				
				Map<String, Object> source = searchHit.getSourceAsMap();
				JSONObject jsonObject = JSONObjectUtil.fromHashMapType2(source);
				jsonArray.put(jsonObject);
			}
			listObject.put("lists", jsonArray);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getLists: " + LogWriter.getStackTrace(ex));
		}
		return listObject;
	}

	/**
	 * Returns one page of restored items for a list, with dates and file sizes formatted for
	 * display.
	 */
	public static JSONObject getListItemRH(JSONObject params) {
		
		JSONObject itemObject = new JSONObject();
		try {
			
			Long restoreId = params.getLong("RESTORE_IDENTIFIER");
			// Pages are fixed at 25 items and pageNo is zero-based, so pageNo 3 starts at hit
			// offset 75.
			int from = params.getInt("pageNo") * 25;
			int size = 25;
			
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			
			query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 1));
			query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID.keyword", params.get("LIST_ID")));

			JSONArray itemsFilter = params.getJSONArray("itemsFilter");
			BoolQueryBuilder itemQuery = new BoolQueryBuilder();
			// Each requested status becomes a should clause. Wrapped in must, an item passes if it
			// matches any one of them. An empty itemsFilter leaves an empty bool query, which
			// matches every item.
			for (int i = 0; i < itemsFilter.length(); i++) {
				int filterValue = itemsFilter.getInt(i);
				itemQuery.should(ESQueryUtil.getTermQueryBuilder("OPERATION_STATUS", SPConstants.OperationStatus.fromInt(filterValue).getId()));
			}
			query.must(itemQuery);
			
			retriever.setQuery(query);
			retriever.setSize(100000);
			retriever.setRange(from, size);
			
			int baseType = params.getInt("LIST_BASE_TYPE");
			String arr[] = FieldValuesHandler.getFieldInternalNamesByBaseType(SPConstants.BaseType.fromInt(baseType));
			
			int baseFieldsLength = arr.length;
			// The returned fields are the base-type fields plus two slots for OPERATION_STATUS and
			// ERROR_MSG, so each item shows its restore outcome.
			String include[] = new String[baseFieldsLength + 2];
			for (int i = 0; i < baseFieldsLength; i++) {
				include[i] = arr[i];
			}
			include[baseFieldsLength] = "OPERATION_STATUS";
			include[baseFieldsLength + 1] = "ERROR_MSG";
			
			retriever.setIncludeAndExcludeFields(include, new String[]{});
			
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			JSONArray jsonArray = new JSONArray();
			for (SearchHit searchHit : searchHits) 
			{
				JSONObject listItemData = JSONObjectUtil.fromHashMapType1(searchHit.getSourceAsMap());
				
				for(String dateTimeFieldName : SPConstants.indexedDateTimeFields) 
				{
					if(listItemData.has(dateTimeFieldName)) {
						Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
						// A stored value of 0 means no date and is shown as an empty string; other
						// values are formatted as epoch times.
						Object value = (dateTime.compareTo(0L) == 0) ? "" : DateTimeUtil.formatDate(dateTime);
						listItemData.put(dateTimeFieldName, value);
					}
				}
				
				if(listItemData.has("FieldValuesAsText.File_x0020_Size")) {
					// An empty size string is shown as "0.00 KB"; otherwise the stored byte count
					// is parsed and formatted.
					if("".equals(listItemData.get("FieldValuesAsText.File_x0020_Size"))) {
						listItemData.put("FieldValuesAsText.File_x0020_Size", "0.00 KB");
					} else {
						listItemData.put("FieldValuesAsText.File_x0020_Size", GeneralUtil.formatSize((Long.parseLong(listItemData.get("FieldValuesAsText.File_x0020_Size").toString()))));
					}
				}
				jsonArray.put(listItemData);
			}
			itemObject.put("items", jsonArray);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getListItemRH: " + LogWriter.getStackTrace(ex));
		}
		return itemObject;
	}
	
	/**
	 * Uses the same index, list and status filters as getListItemRH, so the count matches the
	 * items that paging can reach. Returns 0 on failure.
	 */
	public static int getListItemsCount(JSONObject params) {
		
		int totalSize = 0;
		try 
		{
			Long restoreId = params.getLong("RESTORE_IDENTIFIER");
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			
			query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 1));
			query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID.keyword", params.get("LIST_ID")));

			JSONArray itemsFilter = params.getJSONArray("itemsFilter");
			BoolQueryBuilder itemQuery = new BoolQueryBuilder();
			for (int i = 0; i < itemsFilter.length(); i++) {
				int filterValue = itemsFilter.getInt(i);
				itemQuery.should(ESQueryUtil.getTermQueryBuilder("OPERATION_STATUS", SPConstants.OperationStatus.fromInt(filterValue).getId()));
			}
			query.must(itemQuery);
			retriever.setQuery(query);
			
			retriever.setSize(100000);
			
			int baseType = params.getInt("LIST_BASE_TYPE");
			// Only the base-type fields are fetched because only the number of hits is used.
			retriever.setIncludeAndExcludeFields(FieldValuesHandler.getFieldInternalNamesByBaseType(SPConstants.BaseType.fromInt(baseType)), new String[]{});
			
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			// The count is the number of hits actually retrieved, so it cannot exceed the 100000
			// size limit.
			totalSize = searchHits.size();
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getListItemsCount: " + LogWriter.getStackTrace(ex));
		}
		return totalSize;
	}	
}
