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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants.BackupJobStatus;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Helpers that look up site collection and site details, list backup operations
// with their filters and paging, and build the summary data for individual backup operations.
public class SPBackupUtil extends AbstractAutomationSettingsServer{

	public static JSONObject getSiteCollectionInfo(long siteCollectionId) throws DataAccessException, JSONException
	{
		JSONObject sitesInfo = new JSONObject();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));

		Join join =new Join("RMPSPSites","RMPSPSiteCollections",new String[]{"SITE_COLLECTION_ID"},new String[]{"SITE_COLLECTION_ID"}, 2);
		
		selectQuery.addJoin(join);

		selectQuery.addSelectColumn(Column.getColumn("RMPSPSites","*"));
		selectQuery.addSelectColumn(Column.getColumn("RMPSPSiteCollections", "*"));
		
		// PARENT_GUID null selects the root site of the collection.
		Criteria siteCollectionIdCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"),siteCollectionId, QueryConstants.EQUAL);
		siteCollectionIdCriteria=siteCollectionIdCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));
		selectQuery.setCriteria(siteCollectionIdCriteria);
		DataObject dObj =  CommonUtil.getPersistence().get(selectQuery);
		
		// Assumes a root site and its collection row exist; an unknown id leaves the rows null and
		// the put calls throw.
		Row row = dObj.getFirstRow("RMPSPSites");
		Row siteCollectionRow = dObj.getFirstRow("RMPSPSiteCollections");
		
		sitesInfo.put("TITLE", row.get("TITLE"));
		sitesInfo.put("GUID", siteCollectionRow.get("GUID"));
		sitesInfo.put("SITE_URL", row.get("SITE_URL"));
		sitesInfo.put("IS_DELETED", row.get("IS_DELETED"));
		sitesInfo.put("SITE_COLLECTION_ID", siteCollectionId);
		
		return sitesInfo;
		
	}
	
	public static JSONObject getWebInfo(Criteria criteria) throws DataAccessException, JSONException
	{
		   JSONObject siteInfo = new JSONObject();

		  SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
		  
		  siteQuery.addSelectColumn(Column.getColumn("RMPSPSites","*"));
		  
		  siteQuery.setCriteria(criteria);

		  DataObject dObj =  CommonUtil.getPersistence().get(siteQuery);
		  
		  // No match yields an empty object rather than null.
		  if(!dObj.isEmpty())
				{

					Row row = dObj.getFirstRow("RMPSPSites");
					siteInfo.put("SITE_ID", row.get("SITE_ID"));
					siteInfo.put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"));
					siteInfo.put("TITLE", row.get("TITLE"));
					siteInfo.put("SITE_URL", row.get("SITE_URL"));
					siteInfo.put("SITE_TYPE", row.get("SITE_TYPE"));
					siteInfo.put("IS_DELETED", row.get("IS_DELETED"));
					siteInfo.put("GUID", row.get("GUID"));
					siteInfo.put("PARENT_GUID", row.get("PARENT_GUID"));

				}


				return siteInfo;
	}
	
	/**
	 * SITE_URL must match exactly; only the first matching row is used.
	 */
	public static JSONObject getWebInfo(String siteUrl) throws DataAccessException, JSONException
	{
		Criteria siteUrlCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"),siteUrl, QueryConstants.EQUAL);
		return getWebInfo(siteUrlCriteria);
	}
	
	public static JSONObject getWebInfo(long siteId) throws DataAccessException, JSONException
	{
		Criteria siteIdCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),siteId, QueryConstants.EQUAL);
		return getWebInfo(siteIdCriteria);
	}
	
	public static JSONObject getBackupOperations(JSONObject params) {
		JSONObject operationsInfo = new JSONObject();
		JSONArray backupOperations = new JSONArray();
		try {
			int totalOperationsCount;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_MESSAGE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "INITIATOR"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","WARNING_COUNT"));
			
			// sortColumn names a column of RMPSPBackupOperations; the caller picks it and the
			// ascending flag.
			SortColumn sortclmn = new SortColumn("RMPSPBackupOperations",params.getString("sortColumn"),params.getBoolean("isAscending"));
			query.addSortColumn(sortclmn);
			
			Criteria criteria = new Criteria(
					Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"),
					params.getLong("backupId"), QueryConstants.EQUAL);
			// Running and queued operations are left out, so only finished or stopped operations
			// are listed and counted.
			criteria = criteria.and(new Criteria(Column.getColumn(
					"RMPSPBackupOperations", "BACKUP_STATUS"),
					BackupJobStatus.RUNNING.getId(), QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"RMPSPBackupOperations", "BACKUP_STATUS"),
					BackupJobStatus.IN_QUEUE.getId(), QueryConstants.NOT_EQUAL));
			criteria = criteria
					.and(new Criteria(
							Column.getColumn("RMPSPBackupOperations",
									"BACKUP_STATUS"),
							BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE
									.getId(), QueryConstants.NOT_EQUAL));
			
			// Search_StartTime and Search_EndTime must be present whenever Search_Label is, since
			// getString throws on a missing key and the whole lookup then returns without a count.
			if(params.has("Search_Label")) {
				if (!(params.getString("Search_Label")
						.equals("Custom Range"))
						&& !(params.getString("Search_Label").equals(""))) {
					String filterLabel = params.getString("Search_Label");
					JSONObject actualDate = DateUtil
							.getDateWithLabel(filterLabel);
					LogWriter.general.info("parent start:"
							+ filterLabel + " "
							+ actualDate.getString("START_TIME"));
					LogWriter.general.info("parent end:"
							+ filterLabel + " "
							+ actualDate.getString("END_TIME"));
					// A named range overwrites StartTime and EndTime, which the Label branch reads
					// later.
					params.put("StartTime",
							actualDate.getString("START_TIME"));
					params.put("EndTime", actualDate.getString("END_TIME"));
				}

				// An empty start or end skips time filtering for this branch.
				if (!params.getString("Search_StartTime").equals("") && !params.getString("Search_EndTime").equals("")) {
				 SimpleDateFormat sdf = DateTimeUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm");
				 Timestamp startTime = new Timestamp(sdf.parse(params.getString("Search_StartTime")).getTime());
				 Timestamp endTime =  new Timestamp(sdf.parse(params.getString("Search_EndTime")).getTime());
				// A date-only end such as "2024-01-31 00:00" becomes 23:59:59 that day, so the
				// whole last day is included; an explicit midnight end is widened the same way.
				if (endTime.getHours() == 0) {
					endTime.setTime(endTime.getTime()
							+ TimeUnit.DAYS.toMillis(1)
							- TimeUnit.SECONDS.toMillis(1));
				}
					Criteria childStartTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),startTime ,QueryConstants.GREATER_EQUAL);
					Criteria childEndTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),endTime ,QueryConstants.LESS_EQUAL);
					criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				}
			}
			
			if (params.has("Label")) {
				if (!(params.getString("Label")
						.equals("Custom Range"))
						&& !(params.getString("Label").equals(""))) {
					String filterLabel = params.getString("Label");
					JSONObject actualDate = DateUtil
							.getDateWithLabel(filterLabel);
					LogWriter.general.info("parent start:"
							+ filterLabel + " "
							+ actualDate.getString("START_TIME"));
					LogWriter.general.info("parent end:"
							+ filterLabel + " "
							+ actualDate.getString("END_TIME"));
					params.put("StartTime",
							actualDate.getString("START_TIME"));
					params.put("EndTime", actualDate.getString("END_TIME"));
				}

				// Unlike the search branch, these bounds are parsed with the default time zone
				// rather than the DateTimeUtil format.
				if (!params.getString("StartTime").equals("") && !params.getString("EndTime").equals("")) {
				 Timestamp startTime = new Timestamp( new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("StartTime")).getTime());
				 Timestamp endTime =  new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("EndTime")).getTime());
				 // Same widening as the search range: an end at hour 0 is stretched to the last
				 // second of that day so the day counts as included.
				 if (endTime.getHours() == 0) {
					endTime.setTime(endTime.getTime()
							+ TimeUnit.DAYS.toMillis(1)
							- TimeUnit.SECONDS.toMillis(1));
				}
				Criteria childStartTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),startTime ,QueryConstants.GREATER_EQUAL);
				Criteria childEndTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),endTime ,QueryConstants.LESS_EQUAL);
				criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				
				}
			}
			
			query.setCriteria(criteria);
			// Range(1, -1) asks the view for every matching row so the total count is not limited
			// to one page.
			query.setRange(new Range(1, -1));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil
					.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			totalOperationsCount = model.getRowCount();

			operationsInfo.put("OPERATIONS_COUNT", totalOperationsCount);
			// Pages are zero-based and 10 rows long; pageNo 2 reads rows 21 to 30, since the Range
			// start is 1-based.
			query.setRange(new Range(params.getInt("pageNo") * 10 + 1, 10));
			
			DataObject dObj = DataAccess.get(query);

			if (!dObj.isEmpty()) {
				Iterator operationsitr = dObj.getRows("RMPSPBackupOperations");

				while (operationsitr.hasNext()) {
					Row operationRow = (Row) operationsitr.next();
					JSONObject backupInfo = getBackupInfo(operationRow);
					if(params.has("Label")) {
					// With a Label filter, each row is checked again against StartTime and EndTime
					// in the configured time zone, so a page can hold fewer than 10 rows while
					// OPERATIONS_COUNT still counts them.
					if(isBackupTimeWithinRange(params.getString("StartTime"),params.getString("EndTime"),(Timestamp)operationRow.get("BACKUP_TIME")))
					backupOperations.put(backupInfo);
					}
					else
					backupOperations.put(backupInfo);
				}
			}
			
			operationsInfo.put("BACKUP_OPERATIONS", backupOperations);

		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupOperations: "+LogWriter.getStackTrace(ex));
		}

		return operationsInfo;
	}
	
	public static boolean isBackupTimeWithinRange(String startTime,String endTime,Timestamp backupTime) {
		
		// BACKUP_TIME is treated as UTC: it is printed with a US-locale pattern, tagged " UTC",
		// parsed back, then rendered in the configured time zone so it compares with the
		// user-supplied bounds.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.US);
		String date = sdf.format(backupTime) + " UTC";	
		Hashtable props = DateTimeUtil.getDateTimeFormats();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String)props.get("timeZone")));    
		String formattedBackupTime = simpleDateFormat.format(new Date(date));
		// Both bounds are inclusive; startTime and endTime must be in "yyyy-MM-dd HH:mm:ss" form
		// or Timestamp.valueOf throws.
		if (((Timestamp.valueOf(startTime).compareTo(Timestamp.valueOf(formattedBackupTime)) == 0)|| (Timestamp.valueOf(startTime).compareTo(Timestamp.valueOf(formattedBackupTime)) < 0))&& ((Timestamp.valueOf(endTime).compareTo(Timestamp.valueOf(formattedBackupTime)) == 0)|| (Timestamp.valueOf(endTime).compareTo(Timestamp.valueOf(formattedBackupTime)) > 0))) 
			return true;
		else
			return false;
	}
	
	public static JSONObject getBackupInfo(Row operationRow) {
		JSONObject operationDetails = new JSONObject();

		try {
			operationDetails.put("SUCCESS_COUNT", operationRow.get("SUCCESS_COUNT"));
			operationDetails.put("FAILURE_COUNT", operationRow.get("FAILURE_COUNT"));
			operationDetails.put("WARNING_COUNT", operationRow.get("WARNING_COUNT"));
			operationDetails.put("BACKUP_IDENTIFIER",
					operationRow.get("BACKUP_OPERATION_ID"));
			operationDetails.put("BACKUP_TIME",
					DateTimeUtil.formatDate((Timestamp) operationRow.get("BACKUP_TIME")));
			operationDetails.put("BACKUP_START_TIME",operationRow.get("BACKUP_TIME"));
			operationDetails.put("BACKUP_DURATION", GeneralUtil
					.formatTimeUnit(((Long) operationRow.get("BACKUP_DURATION")))
					);
			operationDetails.put("INITIATOR", operationRow.get("INITIATOR"));
			operationDetails.put("BACKUP_DURATION_LONG", operationRow.get("BACKUP_DURATION"));

			String backedupDataText = "No changes found";
			Long backupItemsCount = ((Long) operationRow
					.get("BACKUP_ITEMS_COUNT"));
			Long backupItemsSizeLong =((Long) operationRow.get("BACKUP_SIZE"));
			// BACKUP_MESSAGE must not be null, or the whole summary falls to the catch block with
			// only the fields set so far.
			String backupMessage =  operationRow.get("BACKUP_MESSAGE").toString();

			String backupItemsSize = GeneralUtil
					.formatSize(backupItemsSizeLong);
			int status = (Integer) operationRow.get("BACKUP_STATUS");
			// Item count wins over status: a run that stored items shows them, as in "12 items(3
			// MB)"; interrupted or pre-enumeration failures show "-", and repository changes show
			// the stored message.
			if (backupItemsCount > 0)
				backedupDataText = backupItemsCount + " items(" + backupItemsSize + ")";
			else if (status == BackupJobStatus.INTERRUPTED.getId()
					|| status == BackupJobStatus.INTERRUPTED_IN_QUEUE
							.getId()
					|| status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED
							.getId()
					|| status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION
							.getId())
				backedupDataText = "-";
			else if (status == BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId()
					|| status == BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId()
					|| status == BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId())
				backedupDataText = backupMessage;

			operationDetails.put("BACKUP_STATUS",status);
			operationDetails.put("BACKUP_DETAILS", backedupDataText);
			operationDetails.put("backupItemsSize", backupItemsSizeLong);
			operationDetails.put("backupItemsCount", backupItemsCount);
			
			operationDetails.put("BACKUP_ID",
					operationRow.get("BACKUP_JOB_ID").toString());
			
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("RMPSPBackupJobs"));
			
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "*"));
			
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPSPBackupJobs", 
					"BACKUP_JOB_ID"), (Long)operationRow.get("BACKUP_JOB_ID"),
					QueryConstants.EQUAL));
			
			DataObject dataObject = CommonUtil.getPersistence().get(
					selectQuery);
			// The schedule name is added only when the parent job row still exists.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPSPBackupJobs");
				operationDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			}

		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupInfo: "+LogWriter.getStackTrace(e));
		}

		return operationDetails;
	}
	
	public static ArrayList<Long> getAllBackupIdentifiers(Long backupId){
		ArrayList<Long> backupIdentifiers=new ArrayList<Long>();
		try{
			// The filter is on BACKUP_OPERATION_ID, so the list holds at most the matching
			// operation ids for the given value.
			Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupId , QueryConstants.EQUAL);
			SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
			squery.setCriteria(crit);

			DataObject dObj = CommonUtil.getPersistence().get(squery);
			
			if(!dObj.isEmpty()){
				Iterator rows=dObj.getRows("RMPSPBackupOperations");
				while(rows.hasNext()){
					Row row=(Row) rows.next();
					backupIdentifiers.add(Long.parseLong(row.get("BACKUP_OPERATION_ID").toString()));
				}
			}	
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in getAllBackupIdentifiers: "+LogWriter.getStackTrace(ex));
		}
		
		return backupIdentifiers;
	}

	

}
