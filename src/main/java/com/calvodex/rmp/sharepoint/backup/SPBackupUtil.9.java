package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer
{
	
	/**
	 * @param oldRepositoryDetails
	 * @param changeRepositoryDetails
	 * @param backupIdentifier  -1 for no clause in path
	 * @return copy status
	 */
	public static boolean moveSPData(JSONObject oldRepositoryDetails,JSONObject changeRepositoryDetails,Long backupIdentifier)
	{
		try
		{
			boolean srcLocal = oldRepositoryDetails.getBoolean("IS_LOCAL");
			boolean destLocal = changeRepositoryDetails.getBoolean("IS_LOCAL");
			NodeConfiguration snode = NodeConfiguration.getNodeProperties(oldRepositoryDetails.getString("HOST_NAME"));
			NodeConfiguration dnode = NodeConfiguration.getNodeProperties(changeRepositoryDetails.getString("HOST_NAME"));
			
			String sconnectionPath = oldRepositoryDetails.getString("REPOSITORY_PATH") + File.separator + "spdata";
			String dconnectionPath = changeRepositoryDetails.getString("REPOSITORY_PATH") + File.separator + "spdata";
			
			// The -1 sentinel copies the whole spdata folder, while any other identifier narrows
			// both source and destination to that backup's subfolder, so the two paths always stay
			// parallel.
			if(backupIdentifier.compareTo(-1L)!=0){
				sconnectionPath += File.separator + backupIdentifier;
				dconnectionPath += File.separator + backupIdentifier;
			}
			
			boolean copyStatus = false;
			// Picks the copy direction from the two IS_LOCAL flags. The final branch also covers a
			// local source with a local destination, which still goes through
			// copyDirectoryToRemoteHost with the destination node's credentials.
			if(!srcLocal && !destLocal){
				copyStatus = PSExecHandler.copyDirectoryRemoteToRemote(sconnectionPath, dconnectionPath, 
						snode.gethostName(), snode.getUserName(), snode.getPassword(),  
						dnode.gethostName(), dnode.getUserName(), dnode.getPassword(), true);
			}else if(!srcLocal && destLocal){
				copyStatus = PSExecHandler.copyDirectoryRemoteToLocal(sconnectionPath, dconnectionPath, 
						snode.gethostName(), snode.getUserName(), snode.getPassword(), true);
			}else{
				copyStatus = PSExecHandler.copyDirectoryToRemoteHost(sconnectionPath, dconnectionPath, 
						dnode.gethostName(), dnode.getUserName(), dnode.getPassword(), true);
			}
			return copyStatus;
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.moveSPData() : "+LogWriter.getStackTrace(ex));
			return false;
		}
	}
	/**
	 * @param backupId
	 * @param routingSetting
	 * @param waitForShardStatus
	 * @return status
	 */
	public static boolean updateRoutingAllocationSetting(Long backupId, JSONObject routingSetting, boolean waitForShardStatus)
	{
		try
		{
			JSONArray indexes = new JSONArray();
			JSONObject routingResponse = new JSONObject();
			String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
			ArrayList<Long> backupIdentifiers = SPBackupUtil.getAllBackupIdentifiers(backupId);
			int shardsToVerify = 0;
			int backupPointsCount = backupIdentifiers.size();
			String patternsToVerify = "";

			// Each index pattern is updated in turn, and the first non-Success Status aborts with
			// false. Patterns already updated keep their new routing setting, because nothing is
			// rolled back.
			routingResponse = UpdateDynamicSettings.updateSettings("spdata_1_"+backupId+"_*", routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			// Shards are counted only when Message is exactly "Success", checked case-sensitively
			// unlike Status. A pattern that succeeds with any other message is left out of both
			// the shard total and the wait list.
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_1_"+backupId+"_*").intValue();
				patternsToVerify += "spdata_1_"+backupId+"_*,";
			}
			
			// The spdata_3 and sp_restored_data patterns are touched only when
			// getAllBackupIdentifiers returns at least one entry. With no backup points, only
			// spdata_1 is updated live.
			if(backupPointsCount > 0)
			{
				routingResponse = UpdateDynamicSettings.updateSettings("spdata_3_"+backupId+"_*", routingSetting);
				if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
					return false;
				}
				if(routingResponse.getString("Message").equals("Success")){
					shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_3_"+backupId+"_*").intValue();
					patternsToVerify += "spdata_3_"+backupId+"_*,";
				}
			}
			
			if(backupPointsCount > 0)
			{
				routingResponse = UpdateDynamicSettings.updateSettings("sp_restored_data*_"+backupId, routingSetting);
				if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
					return false;
				}
				if(routingResponse.getString("Message").equals("Success")){
					shardsToVerify += ESNodeDetails.getShardCountFromPattern("sp_restored_data*_"+backupId).intValue();
					patternsToVerify += "sp_restored_data*_"+backupId+",";
				}
			}
			
			// The template always lists all three patterns, even when backupPointsCount is 0.
			// Indexes created later for this backup will then pick up the routing setting.
			String templateName = "routing_allocation_sp_backup_"+backupId;
			indexes.put("spdata_1_"+backupId+"_*");
			indexes.put("spdata_3_"+backupId+"_*");
			indexes.put("sp_restored_data*_"+backupId);
			routingResponse = UpdateDynamicSettings.updateSettings(templateName,routingSetting,indexes);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			// Callers that skip the wait get true as soon as the settings and template calls
			// report Success, before any shard has moved.
			if(!waitForShardStatus){
				return true;
			}
			
			LogWriter.elasticsearch.log(Level.INFO, "Shards to verify :" + nodeToVerify + " = " + shardsToVerify);
			// With no pattern reporting a "Success" message there is nothing to wait for.
			// Returning here also avoids trimming an empty string.
			if(patternsToVerify.isEmpty()){
				return true;
			}
			// Drops the trailing comma added after each pattern. For example,
			// "spdata_1_7_*,spdata_3_7_*," becomes "spdata_1_7_*,spdata_3_7_*".
			patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
			return ESClusterUtil.waitforShardStatus(shardsToVerify,patternsToVerify,nodeToVerify);
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.updateRoutingAllocationSetting() : "+LogWriter.getStackTrace(ex));
			return false;
		}
	}
	
	/**
	 * @param backupJobId
	 * @return backupJobSettings
	 */
	public static JSONObject getBackupJobDetails(Long backupJobId){
		// Returns an empty object when no job row exists or the lookup fails. Callers reading keys
		// from it must handle their absence.
		JSONObject backupDetails = new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPSPBackupJobs", criteria);
			if(!dataObject.isEmpty()){
				Row backupScheduleRow = dataObject.getFirstRow("RMPSPBackupJobs");
				backupDetails.put("SP_ACCOUNT_ID",backupScheduleRow.get("SP_ACCOUNT_ID"));
				backupDetails.put("RETENTION_COUNT",backupScheduleRow.get("RETENTION_COUNT"));
				backupDetails.put("RETENTION_TYPE",backupScheduleRow.get("RETENTION_TYPE"));
				backupDetails.put("BACKUP_SCHEDULE_NAME",backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
			}
		}catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupJobDetails: "+LogWriter.getStackTrace(e));
		}
		return backupDetails;
		
	}
	/**
	 * @param backupJobId
	 * @param currentTime
	 * @return retentionDate
	 */
	public static Date getRetentionDate(Long backupJobId, Date currentTime){
		// If anything below throws, such as a missing RETENTION_COUNT, the calendar is left at the
		// moment of the call rather than at currentTime, and that instant is returned as UTC
		// instead of null.
		Calendar dateToCheck = Calendar.getInstance();
		try{
			JSONObject backupDetails = getBackupJobDetails(backupJobId);
			int retentionCount = (int) backupDetails.getInt("RETENTION_COUNT");
			int retentionType = (int) backupDetails.getInt("RETENTION_TYPE");
			dateToCheck.setTime(currentTime);

			// RETENTION_TYPE 1, 2 and 3 step back in days, months and years. For example, a count
			// of 30 with type 1 from 31 March gives 1 March. Any other type returns null without a
			// UTC conversion.
			switch(retentionType){
			case 1 :
				dateToCheck.add(Calendar.DATE, -retentionCount);
				break;
			case 2 :
				dateToCheck.add(Calendar.MONTH, -retentionCount);
				break;	
			case 3 :
				dateToCheck.add(Calendar.YEAR, -retentionCount);
				break;					
			default :
				return null;
			}
		}
		catch(Exception e){
			LogWriter.sharepoint.severe("Error in SPBackupUtil.getRetentionDate()");
			LogWriter.sharepoint.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return DateUtil.convertToUTC(dateToCheck.getTime());

	}
	/**
	 * @param repositoryIds
	 * @return backupJobIds
	 */
	public static JSONArray getBackupJobsByRepositoryId(List<Long> repositoryIds)
	{
		return getBackupJobsByRepository(repositoryIds, null);
	}
	
	/**
	 * @param repositoryIds
	 * @param deleted
	 * @return backupJobIds
	 */
	public static JSONArray getBackupJobsByRepositoryId(List<Long> repositoryIds, Boolean deleted)
	{
		// A null deleted value is passed straight into the criteria. The one-argument overload
		// avoids this by sending no extra criteria at all.
		Criteria criteria 	= new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"),deleted,QueryConstants.EQUAL);
		return getBackupJobsByRepository(repositoryIds, criteria);
	}
	/**
	 * @param repositoryIds
	 * @param criteria
	 * @return backupJobIds
	 */
	private static JSONArray getBackupJobsByRepository(List<Long> repositoryIds, Criteria criteria)
	{
		JSONArray backupJobIds = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));
		query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"));
		// The repository IN clause is always applied and is ANDed with any extra criteria from the
		// caller.
		Criteria repoCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "REPOSITORY_ID"), repositoryIds.toArray(), QueryConstants.IN);
		if(criteria != null)
		{
			criteria = criteria.and(repoCriteria);
		}
		else
		{
			criteria = repoCriteria;
		}
		query.setCriteria(criteria);
		
		try
		{
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator iter = dObj.getRows("RMPSPBackupJobs");
				while(iter.hasNext())
				{
					Row row = (Row) iter.next();
					backupJobIds.put(row.get("BACKUP_JOB_ID"));
				}
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and whatever IDs were collected so far are returned, so a failure
			// looks like a short or empty result.
			LogWriter.sharepoint.severe("Exception in getting SchedulesFromRepositoryId - "+repositoryIds+" : " + LogWriter.getStackTrace(ex));
		}
		return backupJobIds;
	}
	
	/**
	 * Re-points every job on the old repository in one update. Failures are only logged, so
	 * callers cannot tell whether rows moved.
	 */
	public static void updateAllRepositoryIds(Long oldRepositoryId,Long changeRepositoryId){
		try{
			UpdateQuery updateQuery = new 	UpdateQueryImpl("RMPSPBackupJobs");
			updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "REPOSITORY_ID"), oldRepositoryId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.sharepoint.info("Successfully updated respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId);
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in updating respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId+": " + LogWriter.getStackTrace(ex));

		}
	}
	/**
	 * Meant for startup recovery. Steps left RUNNING become FAILED, and operations and track rows
	 * left RUNNING, IN_QUEUE or CHANGE_REPOSITORY_IN_QUEUE move to their interrupted counterparts.
	 * Each table is committed separately, so a later exception leaves earlier tables already
	 * updated.
	 */
	public static List<Long> checkAndUpdateInterruptedBackups()
	{
		List<Long> backupOperationIds = new ArrayList<Long>();
		try
		{
			Criteria criteria	= new Criteria(new Column("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			DataObject stepsDobj = CommonUtil.getPersistence().get("RMPSPBackupSteps", criteria);
			Iterator stepsIterator = stepsDobj.getRows("RMPSPBackupSteps");
			while(stepsIterator.hasNext())
			{
				Row row = (Row) stepsIterator.next();
				// Every leftover step gets the same interrupted message, replacing whatever
				// message it had.
				String updateMessage = StepMessage.BACKUP_WAS_INTERRUPTED.getJSONArray().toString();
				row.set("STATUS",SPConstants.BackupJobStatus.FAILED.getId());
				row.set("MESSAGE",updateMessage);
				stepsDobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(stepsDobj);
			
			
			Criteria criteria1	= new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
			criteria1 = criteria1.or(new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("RMPSPBackupOperations", criteria1);
			Iterator rowIterator = dataObj.getRows("RMPSPBackupOperations");
			while(rowIterator.hasNext())
			{
				Row row = (Row) rowIterator.next();
				long backupOperationId = (Long) row.get("BACKUP_OPERATION_ID");
				backupOperationIds.add(backupOperationId);
				long backupJobId = Long.parseLong(row.get("BACKUP_JOB_ID").toString());
				int prevBackupStatus =  (Integer) row.get("BACKUP_STATUS");
				int newStatus;
				
				// The query admits only three statuses, so the else branch can only be
				// CHANGE_REPOSITORY_IN_QUEUE.
				if(prevBackupStatus == SPConstants.BackupJobStatus.RUNNING.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED.getId();
				}else if(prevBackupStatus == SPConstants.BackupJobStatus.IN_QUEUE.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId();
				}else{
					newStatus = SPConstants.BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId();
				}
	
					
				// The job's last-run status is written immediately, before the operation row is
				// committed at the end of the loop.
				updateLastRunStatus(backupJobId, newStatus);
				row.set("BACKUP_STATUS",newStatus);
				dataObj.updateRow(row);
				
				SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "*"));
				Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
				o365AccountQuery.setCriteria(isDeletedCriteria);
				DataObject dObj	= CommonUtil.getPersistence().get(o365AccountQuery);
				// Assumes every operation still has its job row. If it does not, the exception
				// ends the loop before the operation rows are saved, although last-run statuses
				// written earlier remain.
				Row jobRow = dObj.getFirstRow("RMPSPBackupJobs");
				long spAccountId = (Long) jobRow.get("SP_ACCOUNT_ID");
				
				String backupJobName = jobRow.get("BACKUP_SCHEDULE_NAME").toString();
				
				BackupWorker backupWorker = new BackupWorker(backupJobId,backupOperationId,DateTimeUtil.formatDate((Timestamp) row.get("BACKUP_TIME")),
						row.get("INITIATOR").toString(), (Long) row.get("BACKUP_ITEMS_COUNT"),(Long) row.get("BACKUP_SIZE"), spAccountId,backupJobName);
				// One notification is sent per interrupted operation, carrying its original time,
				// initiator, item count and size.
				NotificationAPI.notifySharePoint(NotificationType.SharePointBackup, backupWorker);
			}
			CommonUtil.getPersistence().update(dataObj);
			
			// Module 3 with operation type 0: SharePoint backup entries
			Criteria meTrackCriteria	= new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			meTrackCriteria = meTrackCriteria.or(new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
			meTrackCriteria = meTrackCriteria.or(new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), QueryConstants.EQUAL));
			// The status ORs are grouped first and then ANDed with the module and operation-type
			// filters, so only module 3, type 0 rows are affected.
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"),3, QueryConstants.EQUAL));
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"),0, QueryConstants.EQUAL));
			
			DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
			Iterator iterator = meDobj.getRows("RMPMETrackData");
			while(iterator.hasNext())
			{
				Row meRow = (Row) iterator.next();
				int prevBackupStatus =  (Integer) meRow.get("STATUS");
				int newStatus;
				
				if(prevBackupStatus == SPConstants.BackupJobStatus.RUNNING.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED.getId();
				}else if(prevBackupStatus == SPConstants.BackupJobStatus.IN_QUEUE.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId();
				}else{
					newStatus = SPConstants.BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId();
				}

				
				meRow.set("STATUS", newStatus);
				meDobj.updateRow(meRow);
			}
			CommonUtil.getPersistence().update(meDobj);

		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Exception in checkAndUpdateInterruptedBackups: "+LogWriter.getStackTrace(e));
		}
		
		return backupOperationIds;
	}
	
	public static ArrayList<Long> getSiteConfiguredSchedules(Long siteId){
		ArrayList<Long> backupIds = new ArrayList<Long>();
		try{
			DataObject dObj = CommonUtil.getPersistence()
					.get("RMPSPBackupObjects", new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"),siteId , QueryConstants.EQUAL));
			// The same job ID may appear more than once if it has several objects on the site,
			// since no duplicates are removed.
			if(!dObj.isEmpty()){
				Iterator iter = dObj.getRows("RMPSPBackupObjects");
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					backupIds.add((Long) row.get("BACKUP_JOB_ID"));
				}
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getSiteConfiguredSchedules: "+LogWriter.getStackTrace(ex));
		}
		return backupIds;
	}
	
	public static void waitForDataMigration(){
		LogWriter.office365.info("API called : O365BackupUtil.waitForDataMigration");
		try{
			// Polls once a second until migration is reported done. An interrupt is logged and
			// polling continues, so this call can only end when migration finishes or the status
			// check throws.
			while(PatchManager.getDataMigrationStatus()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LogWriter.office365.severe("Thread interrupted: Waiting for data migration to complete"+e.toString());
				}
			}
		}catch(Exception e){
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}

	
}
