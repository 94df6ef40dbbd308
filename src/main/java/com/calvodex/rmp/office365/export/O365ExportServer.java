/*
 * Runs the export feature's work on the RMPO365ExportOperation, RMPO365ExportSteps and
 * RMPO365ExportObjects tables. It starts an export, backup or archive run, lists operations and
 * their steps page by page, summarises one operation, and checks license limits before mailboxes
 * are added. All methods are static and share no state. Almost all of them catch their own
 * exceptions, log them to LogWriter.office365 and return what they had built, so callers get an
 * empty or partial result rather than an exception; processUploadedCSV can still throw for errors
 * other than a missing file. initiateExport obtains the operation id from
 * O365ExportUtil.populateOperationInfo, records an audit entry and hands off to ExportTask. The
 * list, step and summary methods then read those rows back, and the license methods count distinct
 * GUIDs in RMPO365ExportObjects against LicenseUtil subscription counts.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.flowhandler.export.ExportTask;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method builds its own query from table and column
 * names, so a renamed column must be changed in each method that selects it.
 */
public class O365ExportServer {

	/**
	 * Starts an export, backup or archive run described by params and returns a JSONObject holding
	 * either "exportCollector" (whatever ExportTask returned) or "error" (the message of the
	 * exception that stopped the start). Before the hand-off it may add AUDIT_PK to params, so
	 * ExportTask sees the audit row id. If the start fails after rows were written, it deletes
	 * them again.
	 */
	public static JSONObject initiateExport(JSONObject params) {
		JSONObject returnValue = new JSONObject();
		try {
			// Both ids are declared outside the inner try so the catch block can tell which rows
			// were already written and must be removed.
			Long exportId = null;
			Long auditPK = null;
			try {
				Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
				boolean isArchiveTask = (params.has("isArchiveTask") && params.getBoolean("isArchiveTask"));
				boolean isBackupTask =  params.has("isBackupTask") && params.getBoolean("isBackupTask");
				// Archive tasks get no operation id, so nothing is written to
				// RMPO365ExportOperation for them and the cleanup below skips them.
				exportId = isArchiveTask ? null : O365ExportUtil.populateOperationInfo(false, params);
							

				if (!isArchiveTask) {
					// The account name is only used to label the audit entry, for example "Weekly
					// (contoso)" for job "Weekly" on account "contoso".
					String organizationName = TenantConfigurationServer.getAccountDetails(o365AccountId, false).getString("O365_ACCOUNT");
					
					// The audit row is created with the status text "Running". Its key is kept
					// both in auditPK for cleanup and in params for ExportTask.
					auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_EXPORT,
							params.getString("EXPORT_JOB_NAME") + " (" + organizationName + ")", 55,
							"Running");
					
					params.put("AUDIT_PK", auditPK);
				}
				if(isBackupTask){
					// The required count is the number of distinct GUIDs of licensing-type export
					// objects whose status is -1, -2 or 1, narrowed to a long-to-int cast.
					int newLicenseCountRequired = (int) getLicenseConsumed(-1, -2, 1);
					// A result of -1 is treated as no licenses needed. getLicenseConsumed itself
					// returns 0 when its query fails.
					newLicenseCountRequired = (newLicenseCountRequired == -1) ? 0 : newLicenseCountRequired;
					int availableLicensesCount = LicenseUtil.licenseSubscriptionCount(Environment.exporttopst);
					// A negative subscription count skips the check entirely. Example: 12 required
					// and 10 available gives count 2, and the thrown message carries the key and
					// that count twice.
					if (availableLicensesCount >= 0 && availableLicensesCount < newLicenseCountRequired) {
						int count = newLicenseCountRequired - availableLicensesCount;
						throw new Exception(O365Util.parseJSONToString(new JSONArray().put("rmp.exchange.export.license_limitation").put(count).put(count)));
					}
				}
				// Backup and plain export runs go to different ExportTask entry points. Archive
				// runs also use runTask, with a null exportId.
				returnValue.put("exportCollector",isBackupTask ? ExportTask.runBackupTask(exportId, params) : ExportTask.runTask(exportId, params));
			} catch (Exception e) {
				// Only the message reaches the caller; for the license case it is the string built
				// from the JSON array above.
				returnValue.put("error", e.getMessage());

				// The operation row and its export objects are removed so a failed start leaves no
				// orphan entries. A retry of a backup keeps them, because they belong to the
				// earlier run.
				if ((exportId != null) && !params.has("retryBackup")) {
					DeleteQuery deleteQuery = new DeleteQueryImpl("RMPO365ExportOperation");
					deleteQuery.setCriteria(
							new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL));
					DataAccess.delete(deleteQuery);

					deleteQuery = new DeleteQueryImpl("RMPO365ExportObjects");
					deleteQuery.setCriteria(
							new Criteria(Column.getColumn("RMPO365ExportObjects", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL));
					DataAccess.delete(deleteQuery);
				}
				// The audit row is removed whenever one was created, including on backup retries.
				if(auditPK != null) {
					DeleteQuery deleteQuery = new DeleteQueryImpl("RMPHDTActivityDetails");
					deleteQuery.setCriteria(
							new Criteria(Column.getColumn("RMPHDTActivityDetails", "UNIQUE_ID"), auditPK, QueryConstants.EQUAL));
					DataAccess.delete(deleteQuery);
				}
			}
		} catch (Exception e) {
		    // Reached only if the cleanup itself fails; the returned object may then already hold
		    // "error".
		    LogWriter.office365.severe("Exception in O365ExportServer.initiateExport: "+LogWriter.getStackTrace(e));
		}
		return returnValue;
	}

	/**
	 * Method to get the number of exports (or backups).
	 * 
	 * @param params
	 *            <code>JSONObject</code> containing the account id and to check
	 *            if backup operation should be excluded
	 * @return <code>JSONObject</code> having the number of exports
	 */
	public static JSONObject getExportOperationsCount(JSONObject params, boolean onlyActive) {
		// Counts matching RMPO365ExportOperation rows. "isBackup" true keeps rows with a null
		// BACKUP_IDENTIFIER, false keeps non-null ones, and an absent key applies no backup
		// filter. onlyActive adds STATUS = -1, and an account id of -1 means all accounts. The
		// criteria are AND-ed in that order.
		JSONObject returnValue = new JSONObject();

		try {
		    // Set first so that a failed lookup still returns count 0 instead of an empty object.
		    returnValue.put("count", 0);
			long accountId = params.getLong("O365_ACCOUNT_ID");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"));

			Criteria criteria = null;
			
			if(params.has("isBackup") && params.getBoolean("isBackup")) {
				criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "BACKUP_IDENTIFIER"), null, QueryConstants.EQUAL);
			}
			else if(params.has("isBackup") && !params.getBoolean("isBackup")) {
				criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "BACKUP_IDENTIFIER"), null, QueryConstants.NOT_EQUAL);
			}

			if (onlyActive) {
				Criteria activeCriteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "STATUS"), -1,
						QueryConstants.EQUAL);
				if (criteria != null) {
					criteria = criteria.and(activeCriteria);
				} else {
					criteria = activeCriteria;
				}
			}
			if (accountId != -1) {
				Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"), accountId,
						QueryConstants.EQUAL);
				if (criteria == null) {
					criteria = accountIdCriteria;
				} else {
					criteria = criteria.and(accountIdCriteria);
				}
			}
			// With no filter at all the criteria stay null, so the count covers the whole table.
			selectQuery.setCriteria(criteria);
			// The count comes from loading the matching rows and taking their number, not from a
			// COUNT query.
			returnValue.put("count",CommonUtil.getPersistence().get(selectQuery).size("RMPO365ExportOperation"));

		} catch (Exception e) {
		    LogWriter.office365.severe("Exception in O365ExportServer.getExportOperationsCount: "+LogWriter.getStackTrace(e));
		}

		return returnValue;
	}

	/**
	 * Method to get an array of the export operation details.
	 * 
	 * @param params
	 *            <code>JSONObject</code> having the offset, limit, sort order
	 *            and whether to exclude backup operation
	 * @return <code>JSONArray</code> having the export operation details
	 */
	public static JSONArray getExportOperations(JSONObject params) {
		// Returns one page of export operations as JSON objects. It uses the same isBackup and
		// account id -1 rules as getExportOperationsCount, so the two can be paired for paged
		// lists.
		JSONArray exportOperations = new JSONArray();
		try {
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			// pageNo is zero-based and required; its absence throws and yields an empty array.
			int pageNo = params.getInt("pageNo");
			int pageLimit = params.has("tableLimit") ? params.getInt("tableLimit") : 10;
			// sortColumn is used directly as a column name of RMPO365ExportOperation; descending
			// unless isAscending is true.
			String sortColumn = params.has("sortColumn") ? params.getString("sortColumn") : "EXPORT_TIME";
			boolean isAscending = params.has("isAscending") && params.getBoolean("isAscending");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
			// The model columns below are read by position, so this order fixes the indexes: 0 id,
			// 1 repository, 2 account id, 3 status, 4 time, 5 duration, 6 item count, 7 success
			// count, 8 backup id, 9 error, 10 job name, 11 mailboxes, 12 successful mailboxes, 13
			// excluded folders, 14 split size.
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","STATUS"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_TIME"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","ERROR_MESSAGE"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXPORT_JOB_NAME"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","MAILBOXES_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","SUCCESSFUL_MAILBOXES_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","EXCLUDED_FOLDERS"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportOperation","SPLIT_PST_SIZE"));

			Criteria criteria = null;
			if(params.has("isBackup") && params.getBoolean("isBackup")) {
				criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "BACKUP_IDENTIFIER"), null, QueryConstants.EQUAL);
			}
			else if(params.has("isBackup") && !params.getBoolean("isBackup")) {
				criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "BACKUP_IDENTIFIER"), null, QueryConstants.NOT_EQUAL);
			}
			if(accountId != -1){
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportOperation","O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("RMPO365ExportOperation","O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
				}
			}
			query.setCriteria(criteria);

			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365ExportOperation",sortColumn),isAscending));

			// The range start is one-based. Example: pageNo 2 with limit 10 starts at row 21 and
			// returns up to 10 rows.
			query.setRange(new Range((pageNo*pageLimit)+1,pageLimit));
			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			// The query runs through the TableViewManager custom view rather than plain
			// persistence, and rows come back as a CVTableModel.
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowCount = model.getRowCount();
			for(int i = 0; i < rowCount; i++) {
				JSONObject exportInfo = new JSONObject();
				exportInfo.put("EXPORT_IDENTIFIER", model.getValueAt(i, 0));
				exportInfo.put("EXPORT_REPOSITORY_ID", model.getValueAt(i, 1));
				exportInfo.put("STATUS",model.getValueAt(i,3));
				// START_TIME keeps the raw Timestamp, while EXPORT_TIME holds the same value
				// formatted by DateTimeUtil.
				exportInfo.put("START_TIME",((Timestamp)model.getValueAt(i,4)));
				exportInfo.put("EXPORT_TIME",DateTimeUtil.formatDate(((Timestamp)model.getValueAt(i,4))));
				exportInfo.put("EXPORT_DURATION",GeneralUtil.formatTimeUnit((Long)model.getValueAt(i,5)));
				exportInfo.put("TOTAL_COUNT",model.getValueAt(i,6));
				exportInfo.put("SUCCESS_COUNT",model.getValueAt(i,7));
				// The key O365_ACCOUNT carries the account id from column 2, not an account name.
				exportInfo.put("O365_ACCOUNT",model.getValueAt(i,2));
				// Both the error text and step messages are rendered through O365Util.getStep.
				exportInfo.put("ERROR_MESSAGE",(O365Util.getStep((String)model.getValueAt(i,9),null)));
				exportInfo.put("EXPORT_JOB_NAME",model.getValueAt(i,10));
				// The Integer casts assume both mailbox counts are non-null; a null here throws
				// and ends the loop, leaving only the rows added so far.
				exportInfo.put("MAILBOXES",((Integer)model.getValueAt(i,11)).intValue());
				exportInfo.put("SUCCESSFUL_MAILBOXES",((Integer)model.getValueAt(i,12)).intValue());
				 exportInfo.put("EXCLUDED_FOLDERS", model.getValueAt(i,13));
				
				
				exportOperations.put(exportInfo);
				
			}

		} catch (Exception e) {
		    LogWriter.office365.severe("Exception in O365ExportServer.getExportOperations: "+LogWriter.getStackTrace(e));
		}

		return exportOperations;
	}

	/**
	 * Method to get the summary of the export operation
	 * 
	 * @param params
	 *            <code>JSONObject</code> having the export id for which summary
	 *            is needed
	 * @return <code>JSONObject</code> having the summary
	 */
	public static JSONObject getExportSummary(JSONObject params) {
		// Returns display fields of one export operation looked up by params "exportId". The
		// object is empty when no row matches or the lookup fails.
		JSONObject summary = new JSONObject();
		try {
			long exportIdentifier = params.getLong("exportId");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), exportIdentifier,
					QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			// Selecting "*" loads every column, including INITIATOR and SPLIT_PST_SIZE, which the
			// list query does not read.
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365ExportOperation");
				summary.put("EXPORT_REPOSITORY_ID", row.get("EXPORT_REPOSITORY_ID"));
				summary.put("JOB_NAME", row.get("EXPORT_JOB_NAME"));
				summary.put("STATUS", row.get("STATUS"));
				summary.put("INITIATOR",row.get("INITIATOR"));
				summary.put("MAILBOX_TOTAL",row.get("MAILBOXES_COUNT"));
				summary.put("MAILBOX_SUCCESS",row.get("SUCCESSFUL_MAILBOXES_COUNT"));
				summary.put("TOTAL_COUNT", row.get("EXPORT_ITEMS_COUNT"));
				summary.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
				summary.put("EXPORT_START_TIME", DateTimeUtil.formatDate((Timestamp) row.get("EXPORT_TIME")));
				summary.put("ERROR_MESSAGE",(O365Util.getStep((String)row.get("ERROR_MESSAGE"),null)));
				summary.put("DURATION",GeneralUtil.formatTimeUnit((Long)row.get("EXPORT_DURATION")));
				summary.put("EXPORT_JOB_NAME",row.get("EXPORT_JOB_NAME"));
				// SPLIT_PST_SIZE is only put when set, so callers must treat the key as optional.
				if((Long) row.get("SPLIT_PST_SIZE") != null) {
					summary.put("SPLIT_PST_SIZE", GeneralUtil.formatSize((Long) row.get("SPLIT_PST_SIZE")));
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365ExportServer.getExportSummary: "+LogWriter.getStackTrace(ex));
		}
		return summary;
	}

	/**
	 * Wraps getExportSteps in paged mode (isRunning false) and renames its result to "steps" and
	 * "count". If getExportSteps fails and returns an empty object, getJSONArray throws here and
	 * the result is empty.
	 */
	public static JSONObject formExportStepsWithFilter(JSONObject params){
	 	JSONObject retval = new JSONObject();
      	try{
      		JSONObject steps = null;
			steps = getExportSteps(params, false);	 
      		retval.put("steps", steps.getJSONArray("exportSteps"));
      		retval.put("count", steps.getInt("count"));
      	}catch(Exception ex){
      	   LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
      	}
      	
      	return retval;
	}
 
	/** This method will return the total number of steps present in the particular export task,
	 * filtered by the requested step statuses.
	 */
	public static int getExportStepsCount(JSONObject params){
		
		// Counts the steps of params "exportId" under a "showing" array filter, returning 0 on
		// failure. One element equal to 0 selects STATUS 0, 3 or 7, and any other single value
		// selects STATUS 1. Two elements select every STATUS except -1, and longer arrays apply no
		// status filter. These codes differ from the single int "showing" used by getExportSteps.
		int totalStepsCount = 0;
		try{
			
			JSONArray showing = params.getJSONArray("showing");
			Long exportId = params.getLong("exportId");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365ExportSteps"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportSteps", "EXPORT_IDENTIFIER"), exportId, QueryConstants.EQUAL);
			showing.getInt(0);
			if(showing != null && showing.length() == 1){
				
			 	if(showing.getInt(0)== 0 ){
					
					Criteria statusCriteria = new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 0, QueryConstants.EQUAL);
				  	statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 3, QueryConstants.EQUAL));
				  	statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 7, QueryConstants.EQUAL));
				  	criteria = criteria.and(statusCriteria);
				}else {
						criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 1, QueryConstants.EQUAL));
				}
			}else if(showing != null && showing.length() == 2) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), -1, QueryConstants.NOT_EQUAL));
			}
		
			query.setCriteria(criteria);
			// Sorting does not change the count; only the number of loaded rows is used.
			SortColumn sortclmn = new SortColumn("RMPO365ExportSteps","UNIQUE_ID", true);
			query.addSortColumn(sortclmn);
			totalStepsCount = DataAccess.get(query).size("RMPO365ExportSteps");
			// A size of -1 is normalised to 0 so callers always get a non-negative count.
			totalStepsCount = totalStepsCount == -1 ? 0 : totalStepsCount;
		}catch(Exception ex){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return totalStepsCount;
	}
	/**
	 * This method will return the steps of the export task specified by the input id.
	 * The results of the query are put in the custom view manager object and a view data is
	 * retrieved through the method getData. After this the records are read from the view data.
	 * The view data object contains the total records found, which is returned as the step count.
	 * @param params object containing the export id and the filter details.
	 */

	public static JSONObject getExportSteps(JSONObject params, boolean isRunning) {
		// Returns {"exportSteps": [...], "count": n} for one export. count is the number of
		// matching steps over all pages, while exportSteps is one page, or every match when
		// isRunning is true. Rows of split-PST exports (STEP_ID 3 on an operation with
		// SPLIT_PST_SIZE) are folded into shared SPLIT_PST_DETAILS lists instead of being shown
		// one per file.
		JSONArray exportSteps = new JSONArray();
		JSONObject retVal = new JSONObject();
		try {
			int showing = -1;
			int pageNo =  0;
			int stepsLimit=0;
			String searchQuery = null;
			// Without a "showing" key the paging and search fields keep their defaults: showing
			// -1, page 0, limit 0, no search.
			if(params!=null && params.has("showing")){
				showing = params.getInt("showing");
				pageNo = params.getInt("pageNo");
				stepsLimit = params.getInt("stepsLimit");
				searchQuery = params.getString("searchQuery");
				// A non-empty search term gets a leading double-quote character before escaping;
				// an empty one stays empty and adds no criteria.
				searchQuery = !searchQuery.equals("") ? ("\""+searchQuery) : "";
			} 
			long exportIdentifier = params.getLong("exportId");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportSteps"));

			// The inner join lets each step row carry its operation's SPLIT_PST_SIZE, which
			// decides below how STEP_ID 3 rows are shown.
			Join join = new Join("RMPO365ExportSteps", "RMPO365ExportOperation", new String[] { "EXPORT_IDENTIFIER" }, new String[] { "EXPORT_IDENTIFIER" },
					Join.INNER_JOIN);
			selectQuery.addJoin(join);

			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportSteps", "EXPORT_IDENTIFIER"), exportIdentifier, QueryConstants.EQUAL);
			// Running mode with no explicit filter keeps only STATUS -1, 6 or 1.
			if(isRunning && showing == -1){
				Criteria runningCrit = new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), -1, QueryConstants.EQUAL);
				runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 6, QueryConstants.EQUAL));
				runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 1, QueryConstants.EQUAL));
				criteria = criteria.and(runningCrit);
			}
			// showing 3 selects STATUS 0, 3 or 7, showing 1 selects STATUS 1, showing 0 selects
			// everything except -1 and 6, and any other value adds no status filter.
			if(showing == 3) {
				Criteria statusCriteria = new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 0, QueryConstants.EQUAL);
			  	statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 3, QueryConstants.EQUAL));
			  	statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 7, QueryConstants.EQUAL));
			  	criteria = criteria.and(statusCriteria);
			}
			else if(showing == 1) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 1, QueryConstants.EQUAL));
			}
			else if(showing == 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), -1, QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STATUS"), 6, QueryConstants.NOT_EQUAL));
			}
			
			if(searchQuery != null && !searchQuery.equals("")){
				// The search matches STEP_MESSAGE case-insensitively and also drops steps with
				// MAILBOX_ID 0.
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "STEP_MESSAGE"), QueryUtil.mickeyCriteriaEscape(searchQuery), QueryConstants.CONTAINS, false)); //No I18N
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportSteps", "MAILBOX_ID"), 0, QueryConstants.NOT_EQUAL));
			
			}
			
			selectQuery.setCriteria(criteria);

			// Model indexes follow this order: 0 STEP_ID, 1 EXPORT_IDENTIFIER, 2 STEP_MESSAGE, 3
			// FILE_NAME, 4 TOTAL_COUNT, 5 SUCCESS_COUNT, 6 ERROR_MESSAGE, 7 STATUS, 8 TIME_STAMP,
			// 9 DURATION, 10 MAILBOX_ID, 11 SPLIT_PST_SIZE.
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "STEP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "EXPORT_IDENTIFIER"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "STEP_MESSAGE"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "FILE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "TOTAL_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "SUCCESS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "ERROR_MESSAGE"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "TIME_STAMP"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "DURATION"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportSteps", "MAILBOX_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "SPLIT_PST_SIZE"));
			

			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPO365ExportSteps", "STEP_ID"), true));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPO365ExportSteps", "UNIQUE_ID"), true));
			
			// The first fetch uses an open-ended range, so its row count is the total used as
			// "count" for all pages.
			selectQuery.setRange(new Range(1,-1));
			
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int stepCount = model.getRowCount();
			
			if(!isRunning){
				// In paged mode the same query is fetched again with a one-based start. Example:
				// pageNo 1 and stepsLimit 25 start at row 26.
				selectQuery.setRange(new Range((pageNo * stepsLimit) + 1,stepsLimit));
				model = (CVTableModel)cvManager.getData(new CustomViewRequest(selectQuery)).getModel();
			}
			int rowCount = model.getRowCount();
			JSONArray splitPSTDetails = new JSONArray();
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			// All rows belong to one operation, so the split size from the first row applies to
			// every row; with no rows it stays null.
			Long mbxExportSplitSize = rowCount > 0 ? ((Long) model.getValueAt(0, 11)) : null;
			for(int i = 0; i < rowCount; i++) {
				JSONObject exportStep = new JSONObject();
				if(mbxExportSplitSize != null) {
					// Only STEP_ID 3 rows take part in split-PST handling; other steps just get
					// their rendered message.
					if((Integer)model.getValueAt(i,0) == 3) {
						// A four-element STEP_MESSAGE array marks one split file. Example:
						// ["k","Mbx","a.pst","1048576"] gives file name "a.pst", size formatted
						// from 1048576 bytes, and "Mbx" as the argument for the step message.
						if(new JSONArray( (String) model.getValueAt(i, 2) ).length() == 4 && 
						  ((((Integer) model.getValueAt(i, 7)).intValue() == 1) || (((Integer) model.getValueAt(i, 7)).intValue() == 0) || 
						   (((Integer) model.getValueAt(i, 7)).intValue() == -1) || (((Integer) model.getValueAt(i, 7)).intValue() == 3))){
							if(((Integer)model.getValueAt(i,7)).intValue() == 1 || ((Integer)model.getValueAt(i,7)).intValue() == 0 || ((Integer)model.getValueAt(i,7)).intValue() == 3 || ((Integer)model.getValueAt(i,7)).intValue() == -1) {
							JSONObject splitPSTFileDetail = new JSONObject();
							JSONArray splitPSTMessage = new JSONArray((String) model.getValueAt(i, 2));
							splitPSTFileDetail.put("SPLIT_PST_FILENAME",splitPSTMessage.getString(2));
							splitPSTFileDetail.put("SPLIT_PST_FILE_SIZE",GeneralUtil.formatSize(Long.valueOf(Long.parseLong((splitPSTMessage.getString(3))))));
							splitPSTFileDetail.put("SPLIT_PST_MAILBOX_ID",(Long) model.getValueAt(i, 10));
							splitPSTFileDetail.put("SPLIT_PST_STATUS",((Integer) model.getValueAt(i, 7)).intValue());
							// splitPSTDetails is one array for the whole page. Each step that gets
							// it holds the same object, so entries added by later rows also appear
							// under earlier steps.
							splitPSTDetails.put(splitPSTFileDetail);
							}
							if((((Integer)model.getValueAt(i,7)).intValue() == 1)){
								// A finished split PST part is only listed in the split PST details, not as a step of its own.
								continue;
							}else if((((Integer) model.getValueAt(i, 7)).intValue() == 0) || (((Integer) model.getValueAt(i, 7)).intValue() == -1) || (((Integer) model.getValueAt(i, 7)).intValue() == 3)) {
								String key = null;
								// Status -1 or 3 shows the split_pst_exporting text, and status 0
								// shows split_pst_failed.
								if((((Integer) model.getValueAt(i, 7)).intValue() == -1) || (((Integer) model.getValueAt(i, 7)).intValue() == 3)){
									key = "rmp.exchange.export.split_pst_exporting";
								}else if((((Integer) model.getValueAt(i, 7)).intValue() == 0)){
									key = "rmp.exchange.export.split_pst_failed";
								}
								String[] values = new String[1];
								values[0] = new JSONArray((String) model.getValueAt(i, 2)).get(1).toString();
								String stepMessage = resBundle.handleGetObject(key, values);
								exportStep.put("STEP_MESSAGE", stepMessage);
								exportStep.put("SPLIT_PST_DETAILS", splitPSTDetails);
								exportStep.put("IS_SPLIT_PST", true);
							}
						}else if(new JSONArray((String) model.getValueAt(i, 2)).length() == 2 && ((Integer) model.getValueAt(i, 7)).intValue() == 1){
							exportStep.put("STEP_MESSAGE", O365Util.getStep((String) model.getValueAt(i, 2),null));
							exportStep.put("SPLIT_PST_DETAILS", splitPSTDetails);
							exportStep.put("IS_SPLIT_PST", true);
						}
					}else{
						exportStep.put("STEP_MESSAGE", O365Util.getStep((String) model.getValueAt(i, 2),null));
					}
				}else{
					// Without a split size, FILE_NAME is shown, and STEP_ID 3 rows are marked
					// IS_SPLIT_PST false.
					exportStep.put("FILE_NAME", (String) model.getValueAt(i, 3));
					exportStep.put("STEP_MESSAGE", O365Util.getStep((String) model.getValueAt(i, 2),null));
					if((Integer)model.getValueAt(i,0) == 3){
						exportStep.put("IS_SPLIT_PST",false);
					}
				}
				exportStep.put("STATUS",((Integer) model.getValueAt(i, 7)).intValue());
			    exportStep.put("TOTAL_COUNT", model.getValueAt(i, 4));
				exportStep.put("SUCCESS_COUNT", model.getValueAt(i,5));
				exportStep.put("TIMESTAMP", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 8)));
				exportStep.put("ERROR_MESSAGE",O365Util.getStep((String) model.getValueAt(i, 6),((Integer) model.getValueAt(i, 7))));
				// A stored duration of 0 is shown as 1, so finished steps never display a zero
				// duration.
				exportStep.put("DURATION",GeneralUtil.formatTimeUnit(((Long) model.getValueAt(i, 9)) == 0 ? 1 :  ((Long) model.getValueAt(i, 9))));
				exportStep.put("MAILBOX_ID", model.getValueAt(i, 10));
				// The requested export id is echoed rather than read from the row; both are equal
				// because of the criteria.
				exportStep.put("EXPORT_IDENTIFIER",exportIdentifier);
				exportStep.put("STEP_ID", (Integer)model.getValueAt(i, 0));
				exportSteps.put(exportStep);
			}
			retVal.put("exportSteps", exportSteps);
			retVal.put("count", stepCount);		
			
			
			
		} catch (Exception e) {
		    LogWriter.office365.severe("Exception in O365ExportServer.getExportSteps: "+LogWriter.getStackTrace(e));
		}
		return retVal;
	}
	
	/**
	 * Maps each given mailbox id to its MAILBOX_TYPE from RMPO365Mailboxes. Ids with no row are
	 * absent from the map, and a failure returns whatever was collected so far.
	 */
	public static HashMap<Long,Integer> getMailboxType(List<Long> mailboxIds){
		HashMap<Long,Integer> returnValue = new HashMap<Long,Integer>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds.toArray(), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");
				while(rows.hasNext()) {
					Row row = rows.next();
					returnValue.put((Long)row.get("MAILBOX_ID"),(Integer)row.get("MAILBOX_TYPE"));
				}
			}
		}catch (Exception ex) { 
        	LogWriter.office365.severe("Exception in O365ExplorerServer.getMailboxType: "+LogWriter.getStackTrace(ex));
        }
          
          return returnValue;
	}
	
	/**
	 * Checks whether adding the given mailboxes to exports fits the exporttopst subscription.
	 * Mailboxes that already have export objects do not need a new license, so only the others
	 * count. Returns SUCCESS with Count: the shortfall when it does not fit, otherwise the number
	 * of mailboxes needing a new license.
	 */
	public static JSONObject validateExportMbxSelection(Long[] allSelectedMailboxes){
		JSONObject statusMsg=new JSONObject();
		try {		
			
			// Export objects in status -1, -2 or 1 are the ones treated as holding a license.
			int[] status = new int[] { -1, -2, 1 };
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365ExportObjects"));
			Join join = new Join("RMPO365ExportObjects", "RMPO365Mailboxes", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			
			// This first query collects ids of mailboxes that hold such an export object, filtered
			// on the object's and the mailbox's MAILBOX_TYPE against LICENSING_MAILBOXES and on
			// the mailbox's IS_DELETED flag.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportObjects", "STATUS"),status,QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportObjects", "MAILBOX_TYPE"),
					O365Constants.LICENSING_MAILBOXES.toArray(), 9));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"),
					O365Constants.LICENSING_MAILBOXES.toArray(), 9));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			DataObject dObj=CommonUtil.getPersistence().get(query);
			Iterator iterator=dObj.getRows("RMPO365Mailboxes");
			List<Long> licensedMailboxes=new ArrayList<Long>();
			while (iterator.hasNext()) {
				Row row=(Row)iterator.next();
				licensedMailboxes.add((Long)row.get("MAILBOX_ID"));	
			}
			
		    // This second query narrows the selected ids to mailboxes whose MAILBOX_TYPE is
		    // checked against LICENSING_MAILBOXES, so other types never consume a license.
		    SelectQuery query1 = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query1.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), allSelectedMailboxes, 8));
			query1.setCriteria(criteria1);
			
			DataObject obj=CommonUtil.getPersistence().get(query1);
			Iterator iterator1=obj.getRows("RMPO365Mailboxes");
			List<Long> selectedMailboxes=new ArrayList<Long>();
			while (iterator1.hasNext()) {
				Row row=(Row)iterator1.next();
				selectedMailboxes.add((long)row.get("MAILBOX_ID"));
				
			}
			
			// Removing the already-licensed ids leaves only the mailboxes that would take a new
			// license.
			selectedMailboxes.removeAll(licensedMailboxes);
			List<Long> newlySelectedMailboxes = selectedMailboxes;
			int exchangeExportSubCount=LicenseUtil.licenseSubscriptionCount(Environment.exporttopst);
			// A subscription count of -1 skips the limit. Example: 50 licenses, 45 licensed and 8
			// new gives 8 > 5, so SUCCESS is false with Count 3.
			if(exchangeExportSubCount!=-1 && (newlySelectedMailboxes.size() > exchangeExportSubCount - licensedMailboxes.size())){
                 
				 int count = newlySelectedMailboxes.size() - (exchangeExportSubCount - licensedMailboxes.size());
				 statusMsg.put("SUCCESS",false);
				 statusMsg.put("Count",count);
				 return statusMsg;
			}
			
			statusMsg.put("SUCCESS",true);
			statusMsg.put("Count",newlySelectedMailboxes.size());
			
		} catch (Exception e) {
			LogWriter.office365.severe(e.toString());
		}
		return statusMsg;
	}
	
		
	/**
	 * Method to validate whether license will be exhausted upon adding the selected mailboxes
	 * 
	 * @param allSelectedMailboxes
	 *            <code>Array</code> having the selected mailbox ids for adding
	 * @return <code>JSONObject</code> having status of license count
	 */
	public static JSONObject validateMailboxSelection(Long[] allSelectedMailboxes) {
		// Same kind of check as validateExportMbxSelection, but against the office365 subscription
		// and counting every selected licensing-type mailbox, with no credit for existing ones.
		// Example: 30 required and 25 licensed gives SUCCESS false and Count 5. A subscription
		// count of -1 always passes.
		JSONObject statusMsg = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), allSelectedMailboxes, 8));
			query.setCriteria(criteria1);
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			int requiredLicensesCount = DataAccess.get(query).size("RMPO365Mailboxes");
			// A size of -1 is read as zero required licenses.
			requiredLicensesCount = requiredLicensesCount == -1 ? 0 : requiredLicensesCount;
			int subCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
			if (subCount != -1 && requiredLicensesCount > subCount) {
				int count = requiredLicensesCount - subCount;
				statusMsg.put("SUCCESS", false);
				statusMsg.put("Count", count);
				return statusMsg;
			}
			statusMsg.put("SUCCESS", true);
			statusMsg.put("Count", requiredLicensesCount);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365ExportServer.validateMailboxSelection() : " + e);
		}
		return statusMsg;
	}
	
	/**
	 * Method to update the export license count in table
	 */
	public static void updateExportLicenseCount() {

		// Stores the number of distinct GUIDs in status 1 under the SystemParams entry
		// O365_EXPORT_LICENSED_COUNT. A count of 0, which getLicenseConsumed also returns on
		// failure, writes nothing and leaves any stored value unchanged.
		long count = getLicenseConsumed(1);
		if (count == 0) {
			return;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));

			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "O365_EXPORT_LICENSED_COUNT", 0);
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// The row is updated when it exists and inserted otherwise, so at most this method
			// adds one row for the name.
			if (!dataObject.isEmpty()) {
				UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
				upquery.setUpdateColumn("PARAM_VALUE", count);
				upquery.setCriteria(criteria);
				CommonUtil.getPersistence().update(upquery);
			} else {
				WritableDataObject dobj = new WritableDataObject();
				Row row = new Row("SystemParams");
				row.set("PARAM_NAME", "O365_EXPORT_LICENSED_COUNT");
				row.set("PARAM_VALUE", count);
				dobj.addRow(row);
				CommonUtil.getPersistence().add(dobj);
			}
		} catch (Exception e) {
			LogWriter.office365.severe(e.toString());
		}
	}
	
	
	/**
	 * Method to find the number of licenses consumed by the mailboxes present in the given state
	 * 
	 * @param status
	 *            <code>Array</code> of states of the mailbox
	 * @return <code>long</code> license consumed
	 */
	public static long getLicenseConsumed(int... status) {
		// Returns the number of distinct GUIDs among licensing-type export objects whose STATUS is
		// compared with the given codes, also filtered on GUID against null. Returns 0 when the
		// query fails.
		long count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365ExportObjects"));
			// A distinct count of GUID means one mailbox with several export objects counts once.
			query.addSelectColumn(Column.getColumn("RMPO365ExportObjects", "GUID").distinct().count());
			Criteria criteria = new Criteria(Column.getColumn("RMPO365ExportObjects", "STATUS"), status, 8);
			criteria = criteria.and(
					new Criteria(Column.getColumn("RMPO365ExportObjects", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365ExportObjects", "GUID"), null, 1));
			query.setCriteria(criteria);

			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			// The aggregate yields a single row; the loop keeps the last value read.
			while (dataSet.next()) {
				count = dataSet.getAsLong(1);
			}

		} catch (Exception e) {
			LogWriter.office365.severe(e.toString());
		} finally {
			// The data set and connection are closed on every path, including failures.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}
	
	/**
	 * Method to parse the uploaded CSV file and get the mailbox details from it
	 * 
	 * @param file
	 *            <code>File</code> having the file path of the CSV
	 * @param o365AccountId
	 *            id of the account whose mailboxes are looked up
	 * @return <code>JSONArray</code> having the parsed mailbox information
	 */
	public static JSONArray processUploadedCSV(File file, Long o365AccountId) throws Exception {

		// Reads mailbox addresses from a CSV and returns the matching active mailbox rows of the
		// account as JSON objects. If the header has no PrimarySMTPAddress column the result is
		// ["INVALID_CSV_FILE"]. Addresses with no matching mailbox are left out of the result
		// without notice.
		JSONArray result = new JSONArray();
		JSONArray fileEntries = new JSONArray();
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			String line = "";
			int index = 0;
			line = bufferedReader.readLine();
			if (line != null) {
				// The header is split on every comma and matched case-insensitively. Example:
				// "DisplayName,PrimarySMTPAddress" sets index 1. When nothing matches, index stays
				// 0.
				String[] entries = line.split(",");
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].equalsIgnoreCase("PrimarySMTPAddress")) {
						index = i;
						break;
					}
				}
				// The header cell at the chosen index goes in first, so the check below can reject
				// the file when the column was not found.
				fileEntries.put(entries[index].trim());
			}
			if (!fileEntries.getString(0).equalsIgnoreCase("PrimarySMTPAddress")) {
				result.put("INVALID_CSV_FILE");
				return result;
			}
			while ((line = bufferedReader.readLine()) != null) {
				// Blank lines are skipped; every other line contributes its trimmed value at the
				// same index as the header column.
				if(line.isEmpty())
				{
					continue;
					
				}
					String[] values = line.split(",");
				   fileEntries.put(values[index].trim());
					
				
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Removes the header cell, leaving only data addresses for the lookup.
		fileEntries.remove(0);
		if (!fileEntries.isEmpty()) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), JSONArrayUtil.toStringArray(fileEntries),
					QueryConstants.IN);
			Criteria o365AccountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL);
			// Mailboxes are also excluded when deleted, owned by another account, or of a type in
			// UNSHOWABLE_MAILBOX_TYPES.
			Criteria unshowableMbxsCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES,
					QueryConstants.NOT_IN);
			selectQuery.setCriteria(criteria.and(o365AccountIdCriteria).and(isDeletedCriteria).and(unshowableMbxsCrit));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator rows = dataObject.getRows("RMPO365Mailboxes");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Each row is returned as its full JSON form, containing the three selected
				// columns.
				result.put(row.getAsJSON());
			}
		}
		LogWriter.office365.info("Mailboxes processed from CSV: " + result.length());
		return result;
	}

}
