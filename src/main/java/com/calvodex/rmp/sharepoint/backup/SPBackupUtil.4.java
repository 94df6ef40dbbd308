package com.calvodex.rmp.sharepoint.backup;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer{

	public static JSONObject formBackupSummary(Long backupIdentifier) {
		JSONObject summary = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			Join join = new Join("RMPSPBackupOperations", "RMPSPBackupJobs",
					new String[] { "BACKUP_JOB_ID" }, new String[] { "BACKUP_JOB_ID" },
					Join.INNER_JOIN);

			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "WARNING_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
			
			Criteria backupIdentifierCrit = new Criteria(
					Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupIdentifier,
					QueryConstants.EQUAL);
			// Operations that belong to a deleted job are excluded, so their summary comes back as
			// an empty object.
			backupIdentifierCrit = backupIdentifierCrit.and(new Criteria(Column.getColumn("RMPSPBackupJobs","IS_DELETED"),false,QueryConstants.EQUAL));
			query.setCriteria(backupIdentifierCrit);
			
			SortColumn sortclmn = new SortColumn("RMPSPBackupOperations", "BACKUP_JOB_ID", false);
			query.addSortColumn(sortclmn);
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			// The same query runs a second time here only to test whether any row exists. The
			// values below are read from the view model by select-column position: 0 is
			// BACKUP_TIME and 10 is BACKUP_SCHEDULE_NAME. Any reordering of addSelectColumn calls
			// must keep these indexes in step.
			DataObject dObj = CommonUtil.getPersistence().get(query);
			int index=0;
			if(!dObj.isEmpty()) {
				dObj.getFirstRow("RMPSPBackupOperations");
				Long backupId = (Long) model.getValueAt(index, 1);
				summary.put("BACKUP_ID",backupId);
				summary.put("BACKUP_IDENTIFIER",(Long) model.getValueAt(index, 2));
				summary.put("TOTAL_TIME",GeneralUtil.formatTimeUnit((Long) model.getValueAt(index, 3)));
				summary.put("START_TIME",DateTimeUtil.formatDate((Timestamp) model.getValueAt(index, 0)));
				summary.put("BACKUP_TIME",(Timestamp) model.getValueAt(index, 0));
				summary.put("STATUS", (int) model.getValueAt(index,5));
				summary.put("BACKUP_SIZE",GeneralUtil.formatSize((Long) model.getValueAt(index, 4)));
				summary.put("BACKUP_ITEMS_COUNT",(Long) model.getValueAt(index, 6));
				summary.put("TOTAL_SITES",getTotalSitesCount(backupIdentifier));
				summary.put("SUCCESS_SITES",getSuccessSiteCount(backupIdentifier));
				summary.put("SUCCESS_COUNT",model.getValueAt(index, 7));
				summary.put("FAILURE_COUNT",model.getValueAt(index, 8));
				summary.put("WARNING_COUNT",model.getValueAt(index, 9));
				// A null schedule name throws here, and the catch then returns whatever keys were
				// already put.
				summary.put("SCHEDULE_NAME",model.getValueAt(index, 10).toString());
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in formBackupSummary: "+LogWriter.getStackTrace(ex));
		}
		// On an empty result or an exception, the returned summary is empty or partly filled.
		// Callers must not assume any key is present.
		return summary;
	}
	
	public static JSONObject formBackupStepsData(Long backupIdentifier,boolean isRunning,JSONObject params) {
		JSONObject retval = new JSONObject();
		try {
			// When params is null, the call gets the default showing -1 and page 0 with a limit of
			// 0.
			JSONObject steps = getBackupScheduleSteps(backupIdentifier,isRunning,params);
			JSONArray backupSteps = steps.getJSONArray("backupSteps");
			JSONArray newStepsArray = new JSONArray();
			
			for(int i=0; i< backupSteps.length(); i++) {
				JSONObject temp = backupSteps.getJSONObject(i);
				JSONObject real = new JSONObject();
				real.put("title", temp.getString("backupstep"));
				real.put("subtitle", temp.get("timestamp"));
				real.put("status", temp.get("status"));
				real.put("hasExpansion", false);
				JSONArray reportArray = new JSONArray();
				boolean closed = false;
				// Running and completed steps carry their message as plain data. Every other
				// status labels it "Reason". Only completed steps show a formatted duration as
				// progress text.
				if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId() || temp.getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId()) {
					if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId()) {
						real.put("progresstext", "");
					} else {
						real.put("progresstext", GeneralUtil.formatTimeUnit(Long.valueOf(temp.getLong("backupstepduration"))));
					}
					JSONObject tempObject = new JSONObject();
					tempObject.put("data", temp.get("message").toString());
					reportArray.put(tempObject);
					// Every step starts out expanded, whatever its status.
					closed = false;
				}
				else {
					JSONObject tempObject = new JSONObject();
					tempObject.put("title", "Reason");
					tempObject.put("data", temp.get("message").toString());
					reportArray.put(tempObject);
					closed = false;
				}
				real.put("closed", closed);
				real.put("reportdata", reportArray);
				real.put("stepId", temp.getLong("stepId"));
				if (temp.has("hasWarnings")) {
					real.put("hasWarnings", temp.getBoolean("hasWarnings"));
				}
				newStepsArray.put(real);
			}
			retval.put("backupsteps", newStepsArray);
			// count is the total before paging, not the length of backupsteps. If the step query
			// failed, this getInt throws and retval keeps only backupsteps, or nothing at all.
			retval.put("count", steps.getInt("count"));
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in formBackupStepsData: "+LogWriter.getStackTrace(e));
		}
		
		return retval;
	}
	
	/**
	 * Several codes share a label: -1 and 6 both read "Running", 0 and 4 "Failed", and 3, 5 and 7
	 * "Interrupted". Unknown codes give "-".
	 */
	private static String getBackupStatusString(int backupStatus) {
		switch(backupStatus) {
		case -1:
			return "Running";
		case 1:
			return "Success";
		case 0:
			return "Failed";
		case 3:
			return "Interrupted";
		case 4:
			return "Failed";
		case 5:
			return "Interrupted";	
		case 6:
			return "Running";
		case 7:
			return "Interrupted";	
		case 9:
			return "Repository deleted";
		case 10:
			return "Change repository success";	
		case 11:
			return "Change repository failed";	
		case 12:
			return "Change repository interrupted";	
		default:
			return "-";
		}
	}
	
	/**
	 * Returns an empty object when no operation has this id or the lookup fails.
	 */
	public static JSONObject getBackupOperationDetails(long backupOperationId)
    {
        JSONObject returnValue = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
            
            query.setCriteria(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"),backupOperationId, QueryConstants.EQUAL));
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPSPBackupOperations");
                returnValue = getBackupInfo(row);
                
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getBackupOperationDetails: "+LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

	/**
	 * This overload returns only status and siteId for every step of the operation, in UNIQUE_ID
	 * order, with no filtering or paging.
	 */
	public static JSONArray getBackupScheduleSteps(Long backupOperationId) {
		JSONArray backupSteps=new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			Criteria criteria=new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			SortColumn sortclmn =new SortColumn("RMPSPBackupSteps","UNIQUE_ID",true);
			query.addSortColumn(sortclmn);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rowIterator = dataObject.getRows("RMPSPBackupSteps");
			while(rowIterator.hasNext()){
				JSONObject jSONObject=new JSONObject();
		    	Row row = (Row) rowIterator.next();
		    	int backupStatus =Integer.parseInt(row.get("STATUS").toString());
		    	// A null SITE_ID is reported as 0, the same value that search uses to exclude rows
		    	// that are not site steps.
		    	long siteId=(long) ((row.get("SITE_ID")!=null)?row.get("SITE_ID"):0L);
		    	jSONObject.put("status", backupStatus);
		    	jSONObject.put("siteId", siteId);
				backupSteps.put(jSONObject);
		    }
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupScheduleSteps : "+LogWriter.getStackTrace(ex));
		}
		return backupSteps;
	}
	
	public static JSONObject getBackupScheduleSteps(Long backupIdentifier,boolean isRunning,JSONObject params) {
		JSONArray backupSteps=new JSONArray();
		JSONObject retVal = new JSONObject();
		
		try {
			int showing=-1;
			int pageNo=0,stepsLimit=0;
			String searchQuery=null;
			if(params!=null) {
				showing=params.getInt("showing");
				pageNo=params.getInt("pageNo");
				stepsLimit=params.getInt("stepsLimit");
				searchQuery=params.getString("searchQuery");
				// params must contain all four keys, or getInt/getString throws and the whole call
				// returns an empty object.
				searchQuery=(!searchQuery.equals(""))?searchQuery:"";
			}
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
				Criteria criteria=new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, QueryConstants.EQUAL);	
				// A running backup with no filter (showing -1) lists only steps that are running
				// or queued. An explicit showing value replaces this default.
				if(isRunning && showing==-1) {
					Criteria runningCrit = new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
					runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
					criteria=criteria.and(runningCrit);
				}
				// showing selects the filter: 3 keeps failed or interrupted steps, 1 completed
				// ones, 2 warnings, and 0 everything that is no longer running or queued.
				if(showing==3) {
					Criteria statusCriteria=new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.FAILED.getId(),QueryConstants.EQUAL);
					statusCriteria=statusCriteria.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.INTERRUPTED.getId(), QueryConstants.EQUAL));
					statusCriteria=statusCriteria.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), QueryConstants.EQUAL));
					criteria=criteria.and(statusCriteria);
				}
				else if(showing==1) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.COMPLETED.getId(),QueryConstants.EQUAL));
				}
				else if(showing==2) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.WARNING.getId(),QueryConstants.EQUAL));
				}else if(showing==0) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(),QueryConstants.NOT_EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(),QueryConstants.NOT_EQUAL));
		        }
				if (searchQuery!=null && !searchQuery.equals("")) {
					// A search matches TITLE case-insensitively and drops rows whose SITE_ID is 0.
					// Because of that, steps not tied to a site never appear in search results.
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "TITLE"), searchQuery, QueryConstants.CONTAINS,false));
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","SITE_ID"),0,QueryConstants.NOT_EQUAL));
				}
				query.setCriteria(criteria);
				// Range(1, -1) asks for every matching row, so the view model below counts the
				// whole filtered set and not one page.
				query.setRange(new Range(1, -1));
				SortColumn sortclmn =new SortColumn("RMPSPBackupSteps","UNIQUE_ID",true);
				query.addSortColumn(sortclmn);
				// total number of matching steps, counted before the page range is applied
				CustomViewRequest cvRequest = new CustomViewRequest(query);
				CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel) viewData.getModel();
				int stepCount=model.getRowCount();
				
				if(!isRunning) {
					// The page is applied only after the total has been counted; pageNo is
					// zero-based, so pageNo 2 with stepsLimit 25 starts at row 51 and returns at
					// most 25 rows. A running backup skips paging and gets every running or queued
					// step.
					query.setRange(new Range((pageNo*stepsLimit)+1, stepsLimit));
				}
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator rowIterator = dataObject.getRows("RMPSPBackupSteps");
				
				while(rowIterator.hasNext()){
					JSONObject jSONObject=new JSONObject();
			    	Row row = (Row) rowIterator.next();
			    	Long stepId=(Long) row.get("UNIQUE_ID");
			    	// TITLE and MESSAGE hold JSON arrays of a resource key followed by format
			    	// arguments. A value that is not such an array throws here, and the catch
			    	// below then returns an empty object for the whole call.
			    	String backupStep=parseJSONToString(new JSONArray(row.get("TITLE").toString()));
			    	Long backupStepDuration=(Long) row.get("DURATION");
			    	int backupStatus =Integer.parseInt(row.get("STATUS").toString());
			    	String backupMessage=(row.get("MESSAGE")!=null)?parseJSONToString(new JSONArray(row.get("MESSAGE").toString())):"";
			    	long siteId=(long) ((row.get("SITE_ID")!=null)?row.get("SITE_ID"):0L);
			    	jSONObject.put("stepId", stepId);
			    	jSONObject.put("backupstep", backupStep);
			    	jSONObject.put("backupstepduration", backupStepDuration);
			    	jSONObject.put("status", backupStatus);
			    	jSONObject.put("message", backupMessage);
			    	jSONObject.put("siteId", siteId);
			    	SelectQuery subStepsQuery = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
					subStepsQuery.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
					Criteria subStepscriteria=new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, QueryConstants.EQUAL);	
					subStepscriteria=subStepscriteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.BACKUP.ordinal(), QueryConstants.EQUAL));
					subStepsQuery.setCriteria(subStepscriteria);
					// Any sub-step row for this step under the BACKUP operation type marks the
					// step as having warnings. This runs one extra query for every step on the
					// page.
					int warningsCount = CommonUtil.getPersistence().get(subStepsQuery).size("RMPSPOperationSubSteps");
					if(warningsCount > 0) {
						jSONObject.put("hasWarnings", true);
					} else {
						jSONObject.put("hasWarnings", false);
					}
			    	// TIME_STAMP holds epoch milliseconds and is parsed from its string form.
			    	Timestamp timestamp=new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
			    	jSONObject.put("timestamp", DateTimeUtil.formatDate(timestamp));
			    	backupSteps.put(jSONObject);	
			    }
				retVal.put("backupSteps", backupSteps);
				retVal.put("count", stepCount);
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupScheduleSteps: "+LogWriter.getStackTrace(ex));
		}
		return retVal;
	}
	
	public static String parseJSONToString(JSONArray array){
		try {
			int arrayLength = array.length();
            // An empty array gives "" without touching the resource bundle.
            if(arrayLength <=0){
                return "";
            }
            array.getString(0);
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            // The first element is a resource key, not literal text.
            String message = resBundle.getString(array.getString(0));
            String[] values = new String[arrayLength-1];
            // With a single element there are no arguments, but the message still goes through
            // MessageFormat. Quote and brace escaping in the resource text therefore applies the
            // same way in both cases.
            if(arrayLength == 1){
                return (new MessageFormat(message)).format(values);
            }
            // Argument i fills placeholder {i-1}. A nested array is resolved recursively into its
            // own localized string, so ["key", "a", ["key2", "b"]] formats key with {0}="a" and
            // {1}=key2 formatted with "b".
            for(int i=1; i< arrayLength; i++){
                if(array.get(i) instanceof JSONArray){
                    values[i-1] = SPBackupUtil.parseJSONToString(array.getJSONArray(i));
                } else{
                    values[i-1] = array.get(i).toString();
                }
            }
            return (new MessageFormat(message)).format(values);
		}
		catch(Exception e){
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.parseJSONToString(): "+LogWriter.getStackTrace(e));
		}
		return "";
	}
}
