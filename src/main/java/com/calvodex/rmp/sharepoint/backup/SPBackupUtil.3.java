package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.util.RMPAuditHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer{
	
	public static void updateLastRunTime(long backupJobId,Date backupStartDate) throws DataAccessException{
		Criteria backupJobCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs","BACKUP_JOB_ID"),backupJobId,0);
		DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupJobs",backupJobCriteria);		
		// Expects the backup job row to exist, because only the first matching row is updated.
		Row updateRow = dataObject.getFirstRow("RMPSPBackupJobs");
		updateRow.set("LAST_RUN_TIME",DateUtil.DateToTimestamp(backupStartDate));
		dataObject.updateRow(updateRow);
		CommonUtil.getPersistence().update(dataObject);
	}
	
	public static void updateAuditOperationStatus(final long auditPK, long backupOperationId, JSONObject completedInfo) {
		// An audit key of 0 means no audit entry exists for this run, so nothing is written.
		if(auditPK == 0) {
			return; //no audit key sent
		}
		
		try {
			JSONObject backupOperationDetails = getBackupOperationDetails(backupOperationId);
			
			// form audit params
			JSONObject backupParams = new JSONObject()
			.put("Duration", backupOperationDetails.getString("BACKUP_DURATION"))
			.put("Backup Details", backupOperationDetails.getString("BACKUP_DETAILS"));
			
			// Site counts are added only when a completion summary is passed. A missing count key
			// throws, and the exception is logged below.
			if(completedInfo != null) {
				backupParams.put("Successful Sites", completedInfo.getInt("SUCCESSFUL_SITES_COUNT"));
				backupParams.put("Warning Sites", completedInfo.getInt("WARNING_SITES_COUNT"));
				backupParams.put("Failed Sites", completedInfo.getInt("FAILED_SITES_COUNT"));
			}
			
			JSONObject hiddenParams = new JSONObject();
			hiddenParams.put("BACKUP_IDENTIFIER", backupOperationDetails.getLong("BACKUP_IDENTIFIER"));
			hiddenParams.put("BACKUP_SCHEDULE_NAME", backupOperationDetails.getString("BACKUP_SCHEDULE_NAME"));
			hiddenParams.put("type", 66);
			
			JSONObject auditParams = new JSONObject().put("NORMAL", backupParams).put("HIDDEN", hiddenParams);
			
			
			int backupStatus = backupOperationDetails.getInt("BACKUP_STATUS");
			// Audit params are attached only once the operation has left the RUNNING state. While
			// it is running, only the status string is updated.
			RMPAuditHandler.updateAuditDetails(auditPK,getBackupStatusString(backupStatus), backupStatus != SPConstants.BackupJobStatus.RUNNING.getId() ? auditParams : null );
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in updateAuditOperationStatus: "+LogWriter.getStackTrace(ex));
		}
	}
	
	
	
	public static void getChangeTokens(long backupJobId,long siteCollectionId,String objectGuid,Map<Integer, Object> objectTypeVsChangeToken,long siteId) throws Exception
	{
		SelectQuery changeTokenQuery = new SelectQueryImpl(Table.getTable("RMPSPChangeTokens"));
		changeTokenQuery.addSelectColumn(Column.getColumn("RMPSPChangeTokens", "*"));
		Criteria listIdCriteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_GUID"), objectGuid, 0);
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupJobId, 0));
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_COLLECTION_ID"), siteCollectionId, 0));
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"), siteId, 0));
		changeTokenQuery.setCriteria(listIdCriteria);
		DataObject dObj = CommonUtil.getPersistence().get(changeTokenQuery);
		// When nothing matches, the caller's map is left untouched rather than cleared.
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPChangeTokens");
			while (itr.hasNext())
			{
				Row row = (Row) itr.next();
				// Rows are keyed by object type into the caller's map. Existing entries for the
				// same type are overwritten, and tokens are stored as strings.
				int objectType = (Integer) row.get("OBJECT_TYPE");
				objectTypeVsChangeToken.put(objectType,row.get("CHANGE_TOKEN").toString());
			}
		}
	}
	
	public static void updateChangeToken(int objectType,long siteCollectionId,long backupJobId,String objectGuid,String changeToken,long siteId) throws Exception{
		DataObject dObj = getChangeTokenRowDO(objectType, siteCollectionId, objectGuid, backupJobId,siteId);
		// This assumes a token row already exists for this exact key. addChangeToken creates the
		// first one.
		Row row = dObj.getFirstRow("RMPSPChangeTokens");
		row.set("CHANGE_TOKEN", changeToken);
		dObj.updateRow(row);
		CommonUtil.getPersistence().update(dObj);
	}
	
	public static void deleteChangeToken(long siteId,long siteCollectionId) throws Exception{
		try{
			// Removes every change token for the site within the collection, across all backup
			// jobs.
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPSPChangeTokens");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"),siteId,0);
			criteria= criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_COLLECTION_ID"),siteCollectionId,0));
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}catch(DataAccessException e){
			e.printStackTrace();
		}
	}
	
	public static void addChangeToken(long backupJobId,long siteCollectionId,String objectGuid,String changeToken,int objectType,long siteId) throws Exception
	{
		DataObject newDObj = new WritableDataObject();
		Row addRow = new Row("RMPSPChangeTokens");
		// Generated column values are filled before the key fields are set, and the row is
		// inserted as a new record.
		DataAccess.generateValues(addRow);
		addRow.set("BACKUP_JOB_ID", backupJobId);
		addRow.set("SITE_ID", siteId);
		addRow.set("OBJECT_TYPE", objectType);
		addRow.set("OBJECT_GUID", objectGuid);
		addRow.set("SITE_COLLECTION_ID", siteCollectionId);
		addRow.set("CHANGE_TOKEN", changeToken);
		newDObj.addRow(addRow);
		CommonUtil.getPersistence().add(newDObj);
	}
	
	public static DataObject getChangeTokenRowDO(int objectType, long siteCollectionId, String objectGuid, long backupJobId,Long siteId) throws Exception
	{
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPChangeTokens"));

		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPChangeTokens", "*"));
		Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"),objectType,0);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","BACKUP_JOB_ID"),backupJobId,0));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_GUID"),objectGuid,0));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_COLLECTION_ID"),siteCollectionId,0));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_ID"),siteId,0));
		o365AccountQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(o365AccountQuery);
	}
	
	public static void deleteChangeTokensByBackupJob(long backupJobId){
		try{
			// Clears all tokens of the job, so its next run has no stored change tokens to start
			// from.
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPSPChangeTokens");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"),backupJobId,0);
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}catch(DataAccessException e){
			e.printStackTrace();
		}
	}
	
	public static long getTotalSitesCount(Long backupIdentifier){
		long totalSitesCount = 0;
		try{
			SelectQuery totalSiteBoxQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			// Matches step rows whose TITLE is a JSON array opening with the quoted enumeration
			// success title. The element at index 1 is read as the site count, so a TITLE of
			// ["<title>",42] yields 42. If no such step exists, or anything fails, the method
			// returns 0.
			Criteria stepCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "TITLE"), "[\""+StepTitle.ENUMERATING_SITES.successTitle+"\"",10);
			Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, 0);
			totalSiteBoxQuery.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			totalSiteBoxQuery.setCriteria(stepCriteria.and(backupIdCriteria));
			DataObject dObj = CommonUtil.getPersistence().get(totalSiteBoxQuery);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("RMPSPBackupSteps");
				JSONArray jsonArray = new JSONArray(row.get("TITLE").toString());
				totalSitesCount = jsonArray.getLong(1);
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getTotalSitesCount: "+LogWriter.getStackTrace(ex));
		}
		return totalSitesCount;
	}

	public static void deleteAssociatedAutomationPolicy(long backupId) {
		try{
			// Each policy link of the backup is deleted through the shared automation settings. A
			// failure on one link stops the loop, and the error is logged.
			Criteria criteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy","BACKUP_ID"),backupId ,0);
			DataObject backupVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", criteria);
			Iterator iterator = backupVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
			while(iterator.hasNext()){
				Row backupVsPolicyRow = (Row)iterator.next();
				long policyId = (Long)backupVsPolicyRow.get("POLICY_ID");
				long accountId = (Long)backupVsPolicyRow.get("SP_ACCOUNT_ID");
				JSONObject params = new JSONObject();
				params.put("policyId", policyId);
				params.put("accountId", accountId);
				// The module id is 2 for SharePoint, as noted here.
				params.put("moduleId",2); //2 is Module Id for Sharepoint
				deleteAutomationPolicySettings(params);
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred While deleting Associated Automation Policy [BackupId: "+backupId+"] :"+e);
		}
	}
	
	public static List<Integer> getSiteTypesList (String value) {
		List<Integer> siteTypesList = new ArrayList<>();
		try{
			String[] valueArray = value.split(",");
			for(int index = 0;index<valueArray.length;index++){
				// Any value other than the localized SharePoint label maps to 1. The label itself
				// maps to 0, and entries keep their input order and duplicates.
				if(valueArray[index].equals(AutomationSettingsUtil.getI18NString("rmp.sharepoint.site_type.sharepoint"))){
					siteTypesList.add(Integer.valueOf(0));
				}else{
					siteTypesList.add(Integer.valueOf(1));
				}
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting SiteTypesList :"+e);			
		}
		return siteTypesList;
	}
	
	public static List<Long> getChildSitesGuid(JSONArray parentSites){
		List<Long> parentSitesGuid = new ArrayList<>();
		try{
			// First loads the given parent sites by SITE_ID. Their GUID and collection pair is
			// then used to find their direct children.
			Criteria criteria = new Criteria(new Column("RMPSPSites","SITE_ID"),JSONArrayUtil.toLongArray(parentSites),8);
			DataObject sitesDobj = CommonUtil.getPersistence().get("RMPSPSites", criteria);
			Iterator iterator = sitesDobj.getRows("RMPSPSites");
			Criteria filterCriterias = null;
			while (iterator.hasNext()) {
				Row siteRow = (Row) iterator.next();
				Criteria filterCriteria = (new Criteria(new Column(
						"RMPSPSites", "PARENT_GUID"),
						siteRow.get("GUID"), 0))
						.and(new Criteria(new Column(
								"RMPSPSites",
								"SITE_COLLECTION_ID"),
								siteRow.get("SITE_COLLECTION_ID"),
								0));

				// The per-parent conditions are OR-ed together, so one query returns the children
				// of every parent. A child matches only when both its PARENT_GUID and its
				// SITE_COLLECTION_ID match the same parent.
				if (filterCriterias == null) {
					filterCriterias = filterCriteria;
				} else {
					filterCriterias = filterCriterias.or(filterCriteria);
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.setCriteria(filterCriterias);
			DataObject filteredSitesDobj = CommonUtil.getPersistence().get(query);
			Iterator filteredSitesIter = filteredSitesDobj.getRows("RMPSPSites");
			while(filteredSitesIter.hasNext()){
				Row row = (Row)filteredSitesIter.next();
				// The list holds the children's SITE_ID values, despite the variable name. It is
				// empty after any failure.
				parentSitesGuid.add((Long) row.get("SITE_ID"));
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting Parent Sites GUID: "+e);			
		}
		return parentSitesGuid;
	}
	
	public static List<Long> getAssociatedBackupIds(){
		List<Long> associatedBackupIds = new ArrayList<>();
		try{
			// A null criteria reads every backup-to-policy link. Links without a BACKUP_ID are
			// skipped, and a backup with several links appears more than once.
			DataObject sharepointVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", (Criteria)null);
			if(!sharepointVsPolicyDobj.isEmpty()){
				Iterator backupIdIterator = sharepointVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
				while(backupIdIterator.hasNext()){
					Row sharepointVsPolicyRow = (Row)backupIdIterator.next();
					if(sharepointVsPolicyRow.get("BACKUP_ID")!=null)
						associatedBackupIds.add((Long)sharepointVsPolicyRow.get("BACKUP_ID"));
				}
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting Sharepoint BackupIds associated With Policy: "+e);			
		}
		return associatedBackupIds;
	}
	
	@Override
	public boolean isBackupAssociatedWithPolicy(long backupId){
		try{
			Criteria criteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy","BACKUP_ID"),backupId ,0);
			DataObject dobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy",criteria);
			if(!dobj.isEmpty()){
				return true;
			}
			return false;
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred While checking whether sharepoint BackupJob is Associated With Policy :"+e);
		}
		// If the lookup throws, the backup is reported as associated with a policy. Callers
		// therefore get the same answer as when a link exists.
		return true;
	}
	
	public static int getSuccessSiteCount(Long backupIdentifier){
		int successSiteCount = 0;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			// Only completed steps count. Steps on site 0 and steps whose MESSAGE is the resume
			// notice are excluded, so a resume does not add to the success total.
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "MESSAGE"), "Backup has resumed", 1);
			Criteria statusCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"), SPConstants.BackupJobStatus.COMPLETED.getId(), 0);
			statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "SITE_ID"), 0L, 1));
			statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, 0));
			statusCriteria = statusCriteria.and(criteria);
			query.setCriteria(statusCriteria);
			successSiteCount = DataAccess.get(query).size("RMPSPBackupSteps");
			// The row count from size() can be -1, and that is reported as 0, so callers only ever
			// get a non-negative count.
			successSiteCount = successSiteCount == -1 ? 0 : successSiteCount;
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getSuccessSiteCount: "+LogWriter.getStackTrace(ex));
		}
		return successSiteCount;
	}
	
	public static Long getLatestBackupIdentifier(Long backupId){
		Long backupIdentifier = null;
		try{
			Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_JOB_ID"),backupId,0);
			crit = crit.and(Column.getColumn("RMPSPBackupOperations","BACKUP_STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(),1);
			SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations","*"));
			squery.setCriteria(crit);
			// Sorting by operation id in descending order makes the first row the newest operation
			// that is not still IN_QUEUE. The result is null when there is none or when the query
			// fails.
			squery.addSortColumn(new SortColumn(Column.getColumn("RMPSPBackupOperations","BACKUP_OPERATION_ID"),false));
			DataObject dObj = CommonUtil.getPersistence().get(squery);
			if(!dObj.isEmpty()){
				Row row =dObj.getFirstRow("RMPSPBackupOperations");
				backupIdentifier = Long.parseLong(row.get("BACKUP_OPERATION_ID").toString());
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getLatestBackupIdentifier: "+LogWriter.getStackTrace(ex));
		}
		return backupIdentifier;
	}
	
	public static JSONObject formStepsWithFilter(JSONObject params,Long backupIdentifier){
		JSONObject retval = new JSONObject();
		try{
			JSONObject steps = null;
			// Steps are built for the given operation with the caller's filter params. On failure
			// the returned object is empty, with neither backupsteps nor count.
			steps = SPBackupUtil.formBackupStepsData(backupIdentifier, false, params);
			JSONArray stepList = steps.getJSONArray("backupsteps");
			retval.put("backupsteps",stepList);
			retval.put("count",steps.getInt("count"));
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in formStepsWithFilter: "+LogWriter.getStackTrace(ex));
		}	
		return retval;
	}

}
