package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.sites.SiteManagerServer;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that manage SharePoint backup jobs, their sites, operations
 * and status updates in the database and in the MeTracker records.
 */
public class SPBackupUtil extends AbstractAutomationSettingsServer
{
    /**
     * Soft-deletes the job's active backup objects that match siteCriteria, recording the affected
     * site ids in the policy audit before the update.
     */
    public static void removeAutomatedBackupObjects(long backupId, Criteria siteCriteria, long auditId) throws Exception
    {
        Criteria backupObjectsCriteria = new Criteria(new Column("RMPSPBackupObjects","BACKUP_JOB_ID"), backupId, 0);
        backupObjectsCriteria =  backupObjectsCriteria.and(new Criteria(new Column("RMPSPBackupObjects","IS_DELETED"), false, 0));
                
        Join join = new Join("RMPSPBackupObjects", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, 2);
        SelectQuery selectQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPSPBackupObjects"));
        selectQuery.addSelectColumn(new Column("RMPSPBackupObjects","*"));
        selectQuery.addJoin(join);
        // The same join and criteria drive both the select and the update, so the audited site
        // list matches exactly the rows marked deleted.
        Criteria criteria = siteCriteria.and(backupObjectsCriteria);
        selectQuery.setCriteria(criteria);
        
        DataObject backupObjectsDobj = CommonUtil.getPersistence().get(selectQuery);
        List<Long> removedSites = new ArrayList();
        Iterator iterator = backupObjectsDobj.getRows("RMPSPBackupObjects");
        while(iterator.hasNext())
        {
            Row backupObjectsRow = (Row) iterator.next();
            removedSites.add(((Long) backupObjectsRow.get("SITE_ID")).longValue()); 
        }
        // Records the removed site ids as a list string such as "[11, 13]"; "[]" when nothing
        // matched.
        AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, "-", "-", removedSites.toString());
        
        //update is_deleted as true for the selected siteids
        UpdateQuery update = new UpdateQueryImpl("RMPSPBackupObjects");
        update.addJoin(join);
        update.setCriteria(criteria);
        update.setUpdateColumn("IS_DELETED", true);
        CommonUtil.getPersistence().update(update);
    }
    
    /**
     * Adds or re-enables the sites listed in the audit's ITEMS_ADDED for the job, subject to
     * license limits, and records the outcome on the audit and the policy's last run.
     */
    public static void addSitesToBackupObjects(long spAccountId, long backupId, long auditId, long policyId) throws Exception
    {
        Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicyAudit","UNIQUE_ID"), auditId, 0);
        DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicyAudit", criteria);
        Row row = dobj.getFirstRow("RMPBackupAutomationPolicyAudit");
        // ITEMS_ADDED holds a JSON array of batches, each itself a JSON array encoded as a string,
        // for example ["[11,12]","[13]"].
        JSONArray itemsAddedBatch = new JSONArray(row.get("ITEMS_ADDED").toString());
        // Loads all of the job's backup object rows, deleted or not, so an existing row for a site
        // is reused instead of duplicated.
        DataObject spBackupObject = CommonUtil.getPersistence().get("RMPSPBackupObjects", new Criteria(new Column("RMPSPBackupObjects","BACKUP_JOB_ID"), backupId, 0));
        
        long filteredSharePointSitesCount = 0;
        long filteredOneDriveSitesCount = 0;
        JSONObject sharePointStatus;
        JSONObject oneDriveStatus;
        String statusMsg;
        
        DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites", new Criteria(new Column("RMPSPSites","SP_ACCOUNT_ID"), spAccountId, 0));
        for(int batch = 0; batch < itemsAddedBatch.length(); batch++) //iterating over the batches
        {
            JSONArray itemsAdded = new JSONArray(itemsAddedBatch.getString(batch)); //JSON Array of site ids present in each batch ("ITEMS_ADDED")
            for(int item = 0; item < itemsAdded.length(); item++) //iterating over elements in each batch
            {
                long siteId = itemsAdded.getLong(item);
                Row backupObjectsRow = spBackupObject.getRow("RMPSPBackupObjects", new Criteria(new Column("RMPSPBackupObjects", "SITE_ID"), siteId, 0));
                // Only sites that had no backup object row count toward the license check; sites
                // already in the job, even soft-deleted ones, are re-enabled without consuming new
                // license.
                if(backupObjectsRow == null) 
                {   
                    backupObjectsRow = new Row("RMPSPBackupObjects");
                    backupObjectsRow.set("SITE_ID", siteId);
                    backupObjectsRow.set("BACKUP_JOB_ID", backupId);
                    backupObjectsRow.set("IS_DELETED", false);
                    spBackupObject.addRow(backupObjectsRow);
                    
                    Row siteRow =siteDobj.getRow("RMPSPSites", new Criteria(new Column("RMPSPSites","SITE_ID"), siteId, 0));
                    // SITE_TYPE 0 is counted as SharePoint and every other value as OneDrive; a
                    // site missing from this account's RMPSPSites makes siteRow null and fails
                    // here.
                    int siteType = (int) siteRow.get("SITE_TYPE");
                    if(siteType == 0)
                    {
                        filteredSharePointSitesCount++;
                    }
                    else
                    {
                        filteredOneDriveSitesCount++;
                    }
                }
                else
                {
                    backupObjectsRow.set("IS_DELETED", false); //update is_deleted as false for the selected siteids
                    spBackupObject.updateRow(backupObjectsRow);
                }
            }
        }
        sharePointStatus = SiteManagerServer.validateSiteSelection(filteredSharePointSitesCount, SPConstants.SiteType.SharePoint); //to check if license is sufficient for the newly added sites
        oneDriveStatus = SiteManagerServer.validateSiteSelection(filteredOneDriveSitesCount, SPConstants.SiteType.OneDrive);
        // The staged inserts and IS_DELETED resets are written only when both SharePoint and
        // OneDrive have enough license; otherwise nothing from this audit is persisted, not even
        // the re-enabled existing rows.
        if(sharePointStatus.getBoolean("SUCCESS") && oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg= "Success";
            CommonUtil.getPersistence().update(spBackupObject);
        }
        else if(!sharePointStatus.getBoolean("SUCCESS")&& oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg="License Limit Exceeded, Need Additional "+ sharePointStatus.getLong("Count")+" SharePoint License";
        }
        else if(sharePointStatus.getBoolean("SUCCESS")&& !oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg="License Limit Exceeded, Need Additional "+ oneDriveStatus.getLong("Count") +" oneDrive License";
        }        
        else
        {
            statusMsg="License Limit Exceeded, Need Additional "+ sharePointStatus.getLong("Count")+" SharePoint License And "+ oneDriveStatus.getLong("Count") +" OneDrive license";
        }
        AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, statusMsg, "-","-");//update sites status as success if it is sufficient for all if not license limit exceeded                                                          
        // Last run succeeds only when both license checks pass.
        AutomationSettingsUtil.updateLastRunStatus(policyId, sharePointStatus.getBoolean("SUCCESS")&& oneDriveStatus.getBoolean("SUCCESS"));//If all added, last run success
    }
    
    /**
     * Returns titles in input order, silently skipping ids with no site row, so the result can be
     * shorter than the input.
     */
    public static JSONArray getSitesTitle(JSONArray sitesId) throws DataAccessException
    {
        JSONArray sitesTitle= new JSONArray();
        
        for(int index=0; index <sitesId.length(); index++){
            Criteria criteria = new Criteria(new Column("RMPSPSites","SITE_ID"),sitesId.getLong(index), 0);
            DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites",criteria);
            if(!siteDobj.isEmpty()){
                Row row = siteDobj.getFirstRow("RMPSPSites");
                sitesTitle.put(row.get("TITLE"));
            }   
        }
        return sitesTitle;
    }
    
    /**
     * Returns null when the job is missing or the lookup fails, after logging the cause.
     */
    public static String getSharePointBackupScheduleName(long backupId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria backupCriteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
            DataObject backupScheduleObject = persistence.get("RMPSPBackupJobs", backupCriteria);
            Row backupJob = backupScheduleObject.getFirstRow("RMPSPBackupJobs");
            return backupJob.get("BACKUP_SCHEDULE_NAME").toString();
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Unable able to get SharePointBackupScheduleName "+e);
            return null;
        }
    }
    
    /**
     * Starts a new operation as QUEUED and copies the job's secret key onto it.
     */
    public static long populateBackupOperation (long backupId, String initiator, Date date) throws DataAccessException {
        return populateBackupOperation (backupId, initiator, date, SPConstants.OperationStatus.QUEUED.getId(), "Backup has started", true);
    }
    
    public static long populateBackupOperation (long backupId, String initiator, Date date, int backupStatus, String message, boolean updateSecretKey) throws DataAccessException
    {
        LogWriter.sharepoint.info("API called: SPBackupUtil.populateBackupOperation()");
        
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Row insertRow = new Row("RMPSPBackupOperations");
        // Generates BACKUP_OPERATION_ID before the add so it can be read back from the row below.
        DataAccess.generateValues(insertRow);
        insertRow.set("BACKUP_JOB_ID", backupId);
        insertRow.set("BACKUP_STATUS", backupStatus);
        insertRow.set("BACKUP_MESSAGE", message);
        insertRow.set("BACKUP_DURATION",0l);
        insertRow.set("BACKUP_SIZE",0l);
        insertRow.set("INITIATOR", initiator);
        insertRow.set("BACKUP_TIME", DateUtil.DateToTimestamp(date));
        String secretKey = SPBackupServer.getSecretKeyByBackupJob(backupId);
        // The key is looked up even when updateSecretKey is false; it is stored only when
        // requested and present.
        if(updateSecretKey && secretKey!=null)
        {
            insertRow.set("SECRET_KEY", secretKey);
        }
        dataObject.addRow(insertRow);
        CommonUtil.getPersistence().add(dataObject);
        long operationId = (long) insertRow.get("BACKUP_OPERATION_ID");
        
        // insert data to metracker schema
        HashMap<String,Object> meTrackerInfo = new HashMap<>();
        // The job must exist; a missing job row fails here after the operation row has already
        // been inserted.
        long tenantId = getTenantId(backupId);
        meTrackerInfo.put("ACCOUNT_ID", tenantId);
        meTrackerInfo.put("OPERATION_ID", operationId);
        meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal());
        meTrackerInfo.put("OPERATION_TYPE", OperationType.Backup.ordinal());
        long repositoryId = getRepositoryId(backupId);
        meTrackerInfo.put("REPOSITORY_ID", repositoryId);
        meTrackerInfo.put("START_TIME", new java.sql.Timestamp(Calendar.getInstance().getTime().getTime()));
        meTrackerInfo.put("STATUS", backupStatus);
        meTrackerInfo.put("STATUS_MESSAGE", message);
        meTrackerInfo.put("INITIATOR", initiator);
        JSONArray objects = new JSONArray();
        objects.put("SHAREPOINT_SITES");
        // The object count is left empty at start and filled in by updateBackupOperation.
        JSONArray objectsCount = new JSONArray();
        meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
        meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
        MeTrackerUtil.insertOperationInfo(meTrackerInfo);
        
        return operationId;
    }
    
    /**
     * The MeTracker account id is the job's SP_ACCOUNT_ID.
     */
    public static long getTenantId(long backupId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
        DataObject dobj = DataAccess.get("RMPSPBackupJobs", criteria);
        Row row = dobj.getFirstRow("RMPSPBackupJobs");
        long tenantId = (long) row.get("SP_ACCOUNT_ID");
        return tenantId;
    }
    
    public static long getRepositoryId(long backupId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
        DataObject dobj = DataAccess.get("RMPSPBackupJobs", criteria);
        Row row = dobj.getFirstRow("RMPSPBackupJobs");
        long repositoryId = (long) row.get("REPOSITORY_ID");
        return repositoryId;
    }
    
    /**
     * Errors are logged and swallowed; MeTracker is updated even when no operation row matched.
     */
    public static void updateBackupOperationStatus(long backupOperationId, int status)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupOperationId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations",criteria);
            if(!dataObject.isEmpty())
            {
                Row updateRow = (Row) dataObject.getFirstRow("RMPSPBackupOperations");
                updateRow.set("BACKUP_STATUS", status);
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
            }
            HashMap<String,Object> meTrackerInfo = new HashMap<>();
            meTrackerInfo.put("STATUS", status);
            MeTrackerUtil.updateOperationInfo(backupOperationId, MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
        }
        catch (Exception ex)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Sets the same status on every restore operation tied to the backup operation; none matching
     * is not an error.
     */
    public static void updateAllRestoreOperationStatus(Long backupOperationId, int status)
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPRestoreOperation");
            updateQuery.setUpdateColumn("STATUS", status);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "BACKUP_OPERATION_ID"), backupOperationId, 0);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in updateAllRestoreOperationStatus: " +LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * The joins narrow to the job that ran operationId; if the site is not in that job,
     * getFirstRow gives null and the resulting exception is only logged.
     */
    public static void updateLastRunTimeForSite(Long siteId, Long operationId, Long lastRunTime)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
            Join join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, 2);
            Join join1 = new Join("RMPSPBackupJobs", "RMPSPBackupOperations", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, 2);
            query.addJoin(join);
            query.addJoin(join1);
            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), operationId, 0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row updateRow = (Row) dataObject.getFirstRow("RMPSPBackupObjects");
            updateRow.set("LAST_RUN_TIME", lastRunTime);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }
    
    public static void updateLastRunStatus(long backupId, int status) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
        
        // Moving a job to REPOSITORY_CHANGED must not overwrite a NOBACKUPS job, so the extra
        // criterion excludes that status and the update becomes a no-op for such jobs.
        if (status == SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId()) // for REPOSITORY_CHANGED, update only jobs whose status is not NOBACKUPS
        {
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupJobs", "STATUS"), SPConstants.BackupJobStatus.NOBACKUPS.getId(), 1));
        }
        
        DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupJobs", criteria);
        if(!dataObject.isEmpty())
        {
            Row updateRow = (Row) dataObject.getFirstRow("RMPSPBackupJobs");
            updateRow.set("STATUS", status);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        }        
    }
    
    /**
     * Keeps the site counts at zero for callers that don't track them.
     */
    public static void updateBackupOperation(long backupOperationId,long backupItemsCount,long backupSize)
    {
        updateBackupOperation(backupOperationId, backupItemsCount, backupSize, 0, 0, 0);
    }
     
    public static void updateBackupOperation(long backupOperationId,long backupItemsCount,long backupSize, int successfulSitesCount, int warningSitesCount, int failedSitesCount)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupOperationId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations",criteria);
            Row updateRow = (Row) dataObject.getFirstRow("RMPSPBackupOperations");
            
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            // Round-trips the current time through its formatted text so "now" has the same second
            // precision as the stored BACKUP_TIME; a start stored at 10:00:00 and a finish at
            // 10:02:30.700 give a duration of 150 seconds instead of being skewed by the dropped
            // milliseconds.
            long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
            // Duration is stored in whole seconds; integer division truncates, and a clock earlier
            // than BACKUP_TIME yields a negative value.
            Long duration = (currentTime - backupStartTime.getTime()) / 1000;
            
            updateRow.set("BACKUP_DURATION", duration);
            updateRow.set("BACKUP_SIZE", backupSize);
            updateRow.set("BACKUP_ITEMS_COUNT", backupItemsCount);
            updateRow.set("SUCCESS_COUNT", successfulSitesCount);
            updateRow.set("WARNING_COUNT", warningSitesCount);
            updateRow.set("FAILURE_COUNT", failedSitesCount);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
            HashMap<String,Object> meTrackerInfo = new HashMap<>();
      
            JSONArray objectsCount= new JSONArray();
            // MeTracker receives a single total of all sites processed, e.g. 5 successful, 1
            // warning, 2 failed gives [8].
            objectsCount.put(successfulSitesCount + warningSitesCount + failedSitesCount);
            
            meTrackerInfo.put("DURATION", duration);
            meTrackerInfo.put("SUCCESS_COUNT", successfulSitesCount);
            meTrackerInfo.put("BACKUP_SIZE", backupSize);
            meTrackerInfo.put("WARNING_COUNT", warningSitesCount);
            meTrackerInfo.put("FAILURE_COUNT", failedSitesCount);
            meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
            meTrackerInfo.put("ITEMS_COUNT", backupItemsCount);
            MeTrackerUtil.updateOperationInfo(backupOperationId, MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
        }
        catch (DataAccessException | ParseException e)
        {
            e.printStackTrace();
        }
    }
    
}
