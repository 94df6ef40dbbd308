/*
 * Records and reports Office 365 restore operations stored in the RMPO365RestoreOperation table.
 * createRestore inserts a row, registers a tracker entry and an audit record, then hands the job
 * to RestoreTask; updateRestoreStatus later writes duration, counts and status back to both the
 * row and the tracker entry, keyed by the same restore identifier. The listing and counting
 * methods build queries filtered by account and, for dashboard requests, by exchange type and a
 * time window, with an active-only option that keeps STATUS -1. getOperationHistory and
 * getOperationHistoryCount combine these restore results with export results from O365ExportServer
 * into one newest-first page and one total.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365RestoreServer {

	/**
	 * Returns {"count": n} for the filtered restore rows, or null if anything throws; callers that
	 * chain getInt on the result must expect that null.
	 */
	public static JSONObject getRestoreOperationsCount(JSONObject params, boolean showActive) {
		try {
			long accountId = params.getLong("O365_ACCOUNT_ID");
			boolean requestedFromDashboard = params.has("REQUESTED_FROM_DASHBOARD") && (params.getBoolean("REQUESTED_FROM_DASHBOARD"));
			JSONObject returnObject = new JSONObject();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
			
			Criteria criteria = null;
			// An account id of -1 adds no account filter, so rows of every account are counted.
			if(accountId != -1L) {
				criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			}
			
			if(requestedFromDashboard) {
				// The dashboard time window is applied to RESTORE_TIME here, while
				// getRestoreOperations applies it to the backup's BACKUP_TIME, so the count and
				// the listed rows can differ for the same filter.
				Criteria timeFilterCriteria = ExchangeDashboardServer.getTimeFilterCriteria(params.getString("TIME_FILTER"), "RMPO365RestoreOperation", "RESTORE_TIME");
				Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		        // Inner join: restore rows with no matching account configuration row are left out
		        // of dashboard counts.
		        Join o365AccountIdJoin = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", o365AccountIDCrit, Join.INNER_JOIN);
		        query.addJoin(o365AccountIdJoin);
		        
		        Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), params.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);
				
				if(criteria == null ) {
					criteria = exchangeTypeCrit.and(timeFilterCriteria);
				}
				else {
					criteria = criteria.and(exchangeTypeCrit.and(timeFilterCriteria));
				}
				
			}
			
			if(showActive) {
				if(criteria == null ) {
					criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL);
				}
				else {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL));
				}
			}
			query.setCriteria(criteria);
			
	        // A size of -1 from the fetched data object is reported as 0, so the returned count is
	        // never negative.
	        int activeRestoreCount = CommonUtil.getPersistence().get(query).size("RMPO365RestoreOperation");
			activeRestoreCount = activeRestoreCount== -1 ? 0 :activeRestoreCount;
			returnObject.put("count", activeRestoreCount);
			return returnObject;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * Builds one page of restore rows joined with their backups and maps each to a JSON object; on
	 * any exception it logs and returns whatever was collected so far, possibly an empty array.
	 */
	public static JSONArray getRestoreOperations(JSONObject params, boolean requestedFromDashboard) {
		JSONArray restoreOperations = new JSONArray();
		try {
			
			
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			int pageNo = params.getInt("pageNo");
			int pageLimit = params.has("tableLimit") ? params.getInt("tableLimit") : 10;
			// sortColumn is taken from params as given and must name a column of
			// RMPO365RestoreOperation; the default sort is newest RESTORE_TIME first.
			String sortColumn = params.has("sortColumn") ? params.getString("sortColumn") : "RESTORE_TIME";
			boolean isAscending = params.has("isAscending") ? params.getBoolean("isAscending") : false;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
			// Inner join on BACKUP_IDENTIFIER, so a restore whose backup row is absent never
			// appears in the list.
			Join join = new Join("RMPO365RestoreOperation", "RMPO365BackupOperation", new String[] { "BACKUP_IDENTIFIER" }, new String[] { "BACKUP_IDENTIFIER" }, Join.INNER_JOIN);
			query.addJoin(join);
			// The order of these select columns fixes the model indices read below: 0 to 8 are
			// restore columns, 9 is BACKUP_IDENTIFIER (not read), 10 BACKUP_TIME, 11 SKIPPED_COUNT
			// and 12 BACKUP_ID; inserting a column shifts every later index.
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_JOB_NAME"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "SKIPPED_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation","BACKUP_ID"));
			
			Criteria criteria = null;
			if(accountId != -1L) {
				criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			}
			if(requestedFromDashboard) {
				Criteria timeFilterCriteria = ExchangeDashboardServer.getTimeFilterCriteria(params.getString("TIME_FILTER"), "RMPO365BackupOperation", "BACKUP_TIME");
				Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		        Join o365AccountIdJoin = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", o365AccountIDCrit, Join.INNER_JOIN);
		        query.addJoin(o365AccountIdJoin);
		        // This becomes model index 13, present only on dashboard requests.
		        query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"));
				Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), params.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);
				
				
				if(criteria == null ) {
					criteria = exchangeTypeCrit.and(timeFilterCriteria);
				}
				else {
					criteria = criteria.and(exchangeTypeCrit).and(timeFilterCriteria);
				}
			}
			
			// Unlike getRestoreOperationsCount, the active-only switch is read from params here
			// rather than passed as an argument.
			if(params.has("showActive") && params.getBoolean("showActive")) {
				Criteria activeCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL);
				criteria = (criteria == null) ? activeCriteria : criteria.and(activeCriteria);
			}
			
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365RestoreOperation", sortColumn),isAscending));
			// Range start looks one-based: pageNo 0 with limit 10 starts at row 1 and takes rows 1
			// to 10, pageNo 2 starts at row 21.
			query.setRange(new Range(pageNo * pageLimit+1, pageLimit));

			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			// The data is fetched through the view manager, and its table model keeps the
			// select-column order as column indices.
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowcount = model.getRowCount();

 
			for (int i = 0; i < rowcount; i++) {
				JSONObject restoreInfo = new JSONObject();
				int restoreStatus = (int)model.getValueAt(i, 3);
				Long restoreDuration = (Long)model.getValueAt(i, 5);

				restoreInfo.put("RESTORE_IDENTIFIER", (Long) model.getValueAt(i, 0));
				restoreInfo.put("RESTORE_JOB_NAME", model.getValueAt(i, 1).toString());
				restoreInfo.put("STATUS", restoreStatus);
				// The raw Timestamp is kept under START_TIME so getOperationHistory can compare
				// entries; RESTORE_TIME holds the formatted text shown to users.
				restoreInfo.put("START_TIME", (Timestamp)model.getValueAt(i, 4));
				restoreInfo.put("RESTORE_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 4)));
				restoreInfo.put("RESTORE_DURATION", GeneralUtil.formatTimeUnit(restoreDuration));
				restoreInfo.put("TOTAL_COUNT", (Long) model.getValueAt(i, 6));
				restoreInfo.put("SUCCESS_COUNT", (Long) model.getValueAt(i, 7));
				restoreInfo.put("FAILURE_COUNT", (Long)model.getValueAt(i, 8));
				restoreInfo.put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 10)));
				restoreInfo.put("SKIPPED_COUNT", (Long)model.getValueAt(i, 11));
				restoreInfo.put("BACKUP_ID", (Long)model.getValueAt(i, 12));
				// Index 13 exists only when the dashboard join added O365_ACCOUNT, so it is read
				// only for dashboard requests.
				if(requestedFromDashboard) {
					restoreInfo.put("O365_ACCOUNT", model.getValueAt(i, 13));
				}
				restoreOperations.put(restoreInfo);

			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return restoreOperations;
	}
	
	/**
	 * Takes one page from each of the restore and export lists with the same params and merges
	 * them by START_TIME, returning at most tableLimit entries; on an exception it returns the
	 * entries merged so far.
	 */
	public static JSONArray getOperationHistory(JSONObject params, boolean requestedFromDashboard) {
		JSONArray operationsHistory = new JSONArray();
		try {
			/**
			 * Merges restore and export operations by START_TIME, taking the later one first.
			 */
			int pageLimit = params.optInt("tableLimit", 10);
			JSONArray restoreOperations = getRestoreOperations(params, requestedFromDashboard);
			JSONArray exportOperations = O365ExportServer.getExportOperations(params);

			// The limit is clamped to the number of available entries so the loop below can always
			// fill it: limit 10 with 3 restores and 4 exports becomes 7.
			pageLimit = (pageLimit <= (restoreOperations.length()+exportOperations.length()))? pageLimit:(restoreOperations.length()+exportOperations.length());

			int restore = 0;
			int export = 0;
			// Each pass appends exactly one entry from whichever list still has items, so the
			// clamped limit is reached and the loop ends.
			while(operationsHistory.length() < pageLimit) {
				Date restoreDate = null, exportDate = null;

				if(restoreOperations.length() > restore) {
					restoreDate = (Timestamp)(restoreOperations.getJSONObject(restore)).get("START_TIME");
				}
				if(exportOperations.length() > export) {
					exportDate = (java.sql.Timestamp)(exportOperations.getJSONObject(export)).get("START_TIME");
				}
				if(restoreDate != null && exportDate != null) {
					// The later START_TIME goes first; on equal times the export entry is taken,
					// because restore needs a strictly greater time.
					if(restoreDate.compareTo(exportDate) > 0) {
						operationsHistory.put(restoreOperations.getJSONObject(restore++));	
					}
					else {
						operationsHistory.put(exportOperations.getJSONObject(export++));
					}	
				}
				else if(restoreDate != null) {
					operationsHistory.put(restoreOperations.getJSONObject(restore++));
				}
				else if(exportDate != null) {
					operationsHistory.put(exportOperations.getJSONObject(export++));
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return operationsHistory;
	}

	/**
	 * Creates and starts a restore job, returning {"status": true} on success; on failure status
	 * is false, and a persistence error mentioning a duplicate key also sets statusmsg to the
	 * job-name-exists message key.
	 */
	public static JSONObject createRestore(JSONObject params, String initiator)
			throws JSONException {
		JSONObject retVal = new JSONObject();
		boolean status = false;
		LogWriter.office365.info("API called: O365RestoreServer.createRestore()");
		try {
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row insertRow = new Row("RMPO365RestoreOperation");

			// Fills the row's generated values, including RESTORE_IDENTIFIER, which is read back
			// after the add.
			DataAccess.generateValues(insertRow);

			// The job name from params goes through GeneralUtil.replaceChar and is then
			// URL-decoded as UTF-8 before it is stored and used in the audit text.
			String restoreJobName = URLDecoder.decode(GeneralUtil.replaceChar(params,"RESTORE_JOB_NAME"), "utf-8");

			insertRow.set("RESTORE_JOB_NAME", restoreJobName);
			insertRow.set("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
			insertRow.set("BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"));
			insertRow.set("RESTORE_ITEMS_COUNT", params.getLong("RESTORE_ITEMS_COUNT"));
			// The row starts with STATUS 6 and zero duration; updateRestoreStatus overwrites both
			// when the job reports back.
			insertRow.set("STATUS", Integer.valueOf(6));
			insertRow.set("RESTORE_DURATION", Long.valueOf(0));
			insertRow.set("INITIATOR", initiator);
			// RESTORE_TIME is the start time that updateRestoreStatus subtracts from the current
			// time to get the duration.
			insertRow.set("RESTORE_TIME", DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
			dObj.addRow(insertRow);
			CommonUtil.getPersistence().add(dObj);
			// This identifier ties the table row, the tracker entry (OPERATION_ID) and the
			// RestoreTask run together.
			long restoreIdentifier = (Long) insertRow.get("RESTORE_IDENTIFIER");
			
			/**
			 * MeTracker Info Insert
			 */
			HashMap<String, Object> meTrackerInfo = new HashMap<String, Object>();
			meTrackerInfo.put("ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
			meTrackerInfo.put("OPERATION_ID", restoreIdentifier);
			meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.EXCHANGE.ordinal());
			meTrackerInfo.put("OPERATION_TYPE", OperationType.Restore.ordinal());
			meTrackerInfo.put("REPOSITORY_ID", Long.valueOf(-1));
			meTrackerInfo.put("ITEMS_COUNT", params.getLong("RESTORE_ITEMS_COUNT"));
			meTrackerInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
			// The tracker entry starts at -1, the same status value the active-only filters select
			// on the restore table.
			meTrackerInfo.put("STATUS", -1);
			meTrackerInfo.put("STATUS_MESSAGE", "EXCHANGE " + OperationType.Restore.name() + " RUNNING");
			meTrackerInfo.put("INITIATOR", initiator);

			JSONArray objects = new JSONArray();
			objects.put("MAIL_BOXES");

			// The object counts start as an empty array; updateRestoreStatus later replaces them
			// with a one-element total.
			JSONArray objectsCount = new JSONArray();

			meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
			meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
			MeTrackerUtil.insertOperationInfo(meTrackerInfo);
			
			
			String organizationName = TenantConfigurationServer.getAccountDetails(params.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			// The audit record's key is passed to RestoreTask so the running job can be linked to
			// this audit entry.
			long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, restoreJobName + " ("+organizationName+")", 31, "Running");
			
			// The task starts only after the row, tracker entry and audit record exist; if any
			// earlier step throws, it is never started and status stays false.
			RestoreTask.runTask(restoreIdentifier, params, initiator, auditPK, restoreJobName);
			status = true;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			String errMsg = e.getMessage();
			if (StringUtils.containsIgnoreCase(errMsg, "duplicate key")) {
						retVal.put("statusmsg", "rmp.o365.restore.job_name_exists");
			}
		}
		retVal.put("status", status);
		return retVal;
	}

	/**
	 * Writes the final counts, status and elapsed seconds for one restore to its table row and its
	 * tracker entry; it returns at once when doNotUpdate is true, and any failure, such as no row
	 * for restoreId, is only logged.
	 */
	public static void updateRestoreStatus(boolean doNotUpdate, long restoreId, int status, long successCount,
			long failedCount, long skippedCount) {

		if(doNotUpdate) {
			return;
		}
		
		try {
			Criteria criteria1 = new Criteria(
					Column.getColumn("RMPO365RestoreOperation",
							"RESTORE_IDENTIFIER"),
					Long.valueOf(restoreId), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"RMPO365RestoreOperation", criteria1);
			Long duration = Long.valueOf(0);
			Row updateRow = dataObject
					.getFirstRow("RMPO365RestoreOperation");
			Timestamp restoreStartTime = (java.sql.Timestamp) updateRow
					.get("RESTORE_TIME");
			// The current time is formatted by DateUtil.DateToTimestamp and parsed back with the
			// yyyy-MM-dd HH:mm:ss pattern, so it carries whole seconds only.
			Long currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US)
					.parse(DateUtil.DateToTimestamp(Calendar
							.getInstance().getTime())).getTime();
			
			// Duration is in whole seconds: a start at 10:00:00 and a current time of 10:02:05
			// give 125.
			duration = Long
					.valueOf((currentTime - restoreStartTime
							.getTime()) / 1000);
			updateRow.set("RESTORE_DURATION", duration);
			updateRow.set("SUCCESS_COUNT", Long.valueOf(successCount));
			updateRow.set("FAILURE_COUNT", Long.valueOf(failedCount));
			updateRow.set("SKIPPED_COUNT", Long.valueOf(skippedCount));
			updateRow.set("STATUS", Integer.valueOf(status));
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
			
			/**
			 * MeTracker Info Update
			 */
			HashMap<String, Object> meTrackerInfo = new HashMap<String, Object>();

			JSONArray objectsCount = new JSONArray();
			// The tracker's object count is one total: 5 succeeded, 1 failed and 2 skipped give
			// [8].
			objectsCount.put(successCount+failedCount+skippedCount);

			meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
			meTrackerInfo.put("DURATION", duration);
			meTrackerInfo.put("SUCCESS_COUNT", successCount);
			// Skipped items are reported to the tracker as warnings.
			meTrackerInfo.put("WARNING_COUNT", skippedCount);
			meTrackerInfo.put("FAILURE_COUNT", failedCount);
			meTrackerInfo.put("STATUS", status);
			meTrackerInfo.put("STATUS_MESSAGE", "EXCHANGE RESTORE " + O365Constants.getStatus(status));
			MeTrackerUtil.updateOperationInfo(restoreId, MeTrackerUtil.Module.EXCHANGE.ordinal(), OperationType.Restore.ordinal(), meTrackerInfo);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : "
					+ LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Adds the restore and export counts for the same params and showActive flag; if either count
	 * call returns null, getInt throws and this method logs and returns null.
	 */
	public static JSONObject getOperationHistoryCount(JSONObject params, boolean showActive) {
		try {
			JSONObject returnObject =  new JSONObject();
			int activeRestoreCount = getRestoreOperationsCount(params, showActive).getInt("count");
			int activeExportCount = O365ExportServer.getExportOperationsCount(params, showActive).getInt("count");
			// An export count of -1 is treated as 0, matching how the restore count is already
			// normalised.
			activeExportCount = activeExportCount== -1 ? 0 : activeExportCount;
			returnObject.put("count", (activeRestoreCount+activeExportCount));
			return returnObject;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return null;
		}
	}
}
