/*
 * Stores and maintains SharePoint backup jobs in RMPSPBackupJobs, the sites each job covers in
 * RMPSPBackupObjects, and each job's run and restore records in RMPSPBackupOperations and
 * RMPSPRestoreOperation. Creating a job links several pieces in a fixed order: a generated job id,
 * an index routing template that pins the job's indices to the repository's node, a scheduler
 * entry, the site rows, and registration with BackupJobManager. Updating and deleting a job work
 * through the same pieces. Listing methods build JSON for callers, using the custom view manager
 * for counts and joined reads and the persistence layer for row-level reads and writes. Most
 * methods catch exceptions, log them to the sharepoint log, and return null, an empty or partial
 * JSON, or a false status instead of throwing.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.sites.SiteManagerServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPBackupServer {

    /**
     * Reads the SECRET_KEY of one backup operation row. The method returns null when no row
     * matches, when the key column is null, and when the lookup throws, so a caller cannot tell an
     * unencrypted operation from a failed read.
     */
    public static String getSecretKeyByBackupOperation(Long backupOperationId) {
        String secretKey = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPSPBackupOperations", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPSPBackupOperations");
                secretKey = row.get("SECRET_KEY") != null ? row.get("SECRET_KEY").toString() : null;
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPBackupServer.getSecretKeyByBackupOperation: " + LogWriter.getStackTrace(e));
        }
        return secretKey;
    }

    /**
     * Same lookup as getSecretKeyByBackupOperation, but keyed on the job id in RMPSPBackupJobs. A
     * null result means no key was stored, no row was found, or the read failed.
     */
    public static String getSecretKeyByBackupJob(Long backupId) {
        String secretKey = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPSPBackupJobs", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPSPBackupJobs");
                secretKey = row.get("SECRET_KEY") != null ? row.get("SECRET_KEY").toString() : null;
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPBackupServer.getSecretKeyByBackupJob: " + LogWriter.getStackTrace(e));
        }
        return secretKey;
    }

    /**
     * Builds one page of a tenant's backup schedules plus the total match count. The same criteria
     * serve two queries: one without a limit for SCHEDULES_COUNT, and one with a page range for
     * the rows. Each row is then enriched with scheduler status, frequency, last-run counts, site
     * count and any linked automation policy. A missing SP_ACCOUNT_ID or pageNo throws inside the
     * try, so the caller gets an object with only the fields set before the failure, and no
     * SCHEDULES key.
     */
    public static JSONObject getSchedules(JSONObject scheduleParams) {
        JSONObject schedulesInfo = new JSONObject();
        JSONArray schedules = new JSONArray();
        try {
            Long accountId = scheduleParams.getLong("SP_ACCOUNT_ID");
            String backupName = GeneralUtil.replaceChar(scheduleParams, "backupName");
            // The name arrives URL-encoded, so a search such as "Daily%20Sites" becomes "Daily
            // Sites" before it is used in the CONTAINS filter below.
            backupName = URLDecoder.decode(backupName, "UTF-8");
            int pageLimit = scheduleParams.has("limit") ? scheduleParams.getInt("limit") : 10;
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "*"));
            // Sorting by descending BACKUP_JOB_ID lists the newest jobs first, because ids grow as
            // jobs are created.
            query.addSortColumn(new SortColumn("RMPSPBackupJobs", "BACKUP_JOB_ID", false));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            // IS_DELETED is optional. Without it, both soft-deleted and active jobs are listed.
            if (scheduleParams.has("IS_DELETED")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"), scheduleParams.getBoolean("IS_DELETED"), QueryConstants.EQUAL));
            }
            if (!backupName.isEmpty()) {
                // The name is escaped before the CONTAINS match, and the trailing false is the
                // Criteria case-sensitivity flag. An empty name skips this filter and matches
                // every job.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(backupName), QueryConstants.CONTAINS, false));
            }
            // With forAutomation present, jobs whose ids appear in getAssociatedBackupIds are left
            // out of both the count and the page.
            if (scheduleParams.has("forAutomation")) {
                List<Long> associatedBackupIds = SPBackupUtil.getAssociatedBackupIds();
                criteria = criteria.and(new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), associatedBackupIds.toArray(new Long[associatedBackupIds.size()]), QueryConstants.NOT_IN));
            }
            query.setCriteria(criteria);
            // Range(1, -1) fetches all matching rows, so getRowCount below is the full total used
            // for paging, not the page size.
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int totalSchedulesCount = model.getRowCount();
            schedulesInfo.put("SCHEDULES_COUNT", totalSchedulesCount);
            query.setCriteria(criteria);
            // Converts the zero-based page number to a one-based start row. For example, pageNo 2
            // with limit 10 gives Range(21, 10), which is rows 21 to 30.
            query.setRange(new Range((scheduleParams.getInt("pageNo") * pageLimit) + 1, pageLimit));
            DataObject dObj = DataAccess.get(query);
            new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
            if (!dObj.isEmpty()) {
                Iterator schedulesitr = dObj.getRows("RMPSPBackupJobs");
                while (schedulesitr.hasNext()) {
                    Row schedulesrow = (Row) schedulesitr.next();
                    JSONObject scheduleInfo = new JSONObject();
                    Long scheduleId = (Long) schedulesrow.get("SCHEDULE_ID");
                    Long backupId = (Long) schedulesrow.get("BACKUP_JOB_ID");
                    // The scheduler's status is looked up per row. ENABLE_STATUS below is true
                    // only when that value equals 3.
                    int enableDisableStatus = SPBackupScheduler.getEnableDisableScheduleStatus(scheduleId);
                    Object lastRunTime = schedulesrow.get("LAST_RUN_TIME");
                    if (lastRunTime != null) {
                        lastRunTime = DateTimeUtil.formatDate((Timestamp) lastRunTime);
                    } else {
                        // A job that has never run gets this literal text instead of a timestamp,
                        // so LAST_RUN_TIME can hold either a formatted date or a message.
                        lastRunTime = "Backup has not yet run";
                    }
                    scheduleInfo.put("SCHEDULE_ID", scheduleId);
                    scheduleInfo.put("BACKUP_ID", backupId);
                    scheduleInfo.put("ENABLE_STATUS", (enableDisableStatus == 3));
                    scheduleInfo.put("BACKUP_SCHEDULE_NAME", schedulesrow.get("BACKUP_SCHEDULE_NAME"));
                    scheduleInfo.put("BACKUP_FREQUENCY", getScheduleFrequency(scheduleId));
                    scheduleInfo.put("REPOSITORY_ID", schedulesrow.get("REPOSITORY_ID"));
                    scheduleInfo.put("RETENTION_TYPE", schedulesrow.get("RETENTION_TYPE"));
                    scheduleInfo.put("RETENTION_COUNT", schedulesrow.get("RETENTION_COUNT"));
                    scheduleInfo.put("LAST_RUN_TIME", lastRunTime);
                    // Counts come from the job's highest-numbered operation. A null result means
                    // the job has no operations yet, and the three count keys are then left out.
                    JSONObject lastRunStats = getScheduleLastRunStats(backupId);
                    if (lastRunStats != null) {
                        scheduleInfo.put("SUCCESS_COUNT", lastRunStats.get("SUCCESS_COUNT"));
                        scheduleInfo.put("FAILURE_COUNT", lastRunStats.get("FAILURE_COUNT"));
                        scheduleInfo.put("WARNING_COUNT", lastRunStats.get("WARNING_COUNT"));
                    }
                    scheduleInfo.put("STATUS", schedulesrow.get("STATUS"));
                    // Encryption is not stored as a flag. A job counts as encrypted whenever it
                    // has a non-null SECRET_KEY.
                    scheduleInfo.put("IS_ENCRYPTED", schedulesrow.get("SECRET_KEY") != null);
                    JSONArray sitesConfigured = getConfiguredSites(backupId);
                    // getConfiguredSites returns only backup-object rows not marked deleted, so
                    // removed sites are not counted.
                    scheduleInfo.put("SITES_COUNT", sitesConfigured.length());
                    // The policy link is optional. AUTOMATION_SETTINGS is added only when the job
                    // has a row in RMPSharePointBackupVsAutoPolicy, and only that row's first
                    // POLICY_ID is used.
                    Criteria policyCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
                    DataObject backupVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", policyCriteria);
                    if (!backupVsPolicyDobj.isEmpty()) {
                        Row row = backupVsPolicyDobj.getFirstRow("RMPSharePointBackupVsAutoPolicy");
                        long policyId = (Long) row.get("POLICY_ID");
                        scheduleInfo.put("AUTOMATION_SETTINGS", SPBackupUtil.getAutomationPolicyDetails(policyId, backupId.longValue(), ""));
                    }
                    schedules.put(scheduleInfo);
                }
            }
            schedulesInfo.put("SCHEDULES", schedules);

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getting schedules" + LogWriter.getStackTrace(ex));
        }
        return schedulesInfo;
    }

    /**
     * Returns the tenant's default delete policy details wrapped in a one-element array under
     * DEFAULT_AUTOMATION_SETTINGS. The key is always present; if the policy lookup or the details
     * read fails, the array is empty.
     */
    public static JSONObject getDefaultAutomationSettings(JSONObject params) {
        JSONObject settings = new JSONObject();
        JSONArray defaultAutomationSettings = new JSONArray();
        try {
            long spAccountId = params.getLong("spAccountId");
            // checkForDefaultDeletePolicy receives the link table, the account column, two message
            // keys and the tenant id, and returns the id of the policy that the details call below
            // reads.
            long deletePolicyId = SPBackupUtil.checkForDefaultDeletePolicy("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID",
                    "rmp.automation.default_delete_policy", "rmp.automation.sharepoint.default_delete_policy.description", spAccountId);
            JSONObject automationSettings = SPBackupUtil.getDefaultDeletePolicyDetails(deletePolicyId);
            defaultAutomationSettings.put(automationSettings);

        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getting Default Automation Settings" + LogWriter.getStackTrace(e));
        }
        settings.put("DEFAULT_AUTOMATION_SETTINGS", defaultAutomationSettings);
        return settings;
    }

    /**
     * Picks the latest run by sorting operations on BACKUP_OPERATION_ID descending and taking the
     * first row. For example, operations 7, 9 and 12 yield the counts from operation 12. The
     * method returns null when the job has no operations or the query fails.
     */
    public static JSONObject getScheduleLastRunStats(long backupJobId) {
        JSONObject mailboxStats = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "SUCCESS_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "FAILURE_COUNT"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "WARNING_COUNT"));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), false));
            query.setCriteria(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPSPBackupOperations");
                mailboxStats = new JSONObject();
                mailboxStats.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
                mailboxStats.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
                mailboxStats.put("WARNING_COUNT", row.get("WARNING_COUNT"));
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getScheduleLastRunStats for backup id - " + backupJobId + " : " + LogWriter.getStackTrace(ex));
        }
        return mailboxStats;
    }

    /**
     * Creates a backup job with its routing template, scheduler entry, site rows and in-memory
     * registration, then optionally attaches an automation policy. The result always carries
     * "status". It is true only when the job itself was saved, and an automation failure after
     * that adds errorMessage while status stays true. Any earlier failure, including the routing
     * check, leaves status false and sets errorMessage from the exception message.
     */
    public static JSONObject createBackupSchedule(String backupName, JSONObject scheduleParams) throws Exception {
        JSONObject returnObject = new JSONObject();
        boolean status = false;
        try {
            LogWriter.sharepoint.info("API called: SPBackupServer.createBackupSchedule()");
            DataObject dObj = new WritableDataObject();
            int retentionType = scheduleParams.getInt("retentionType");
            int retentionCount = scheduleParams.getInt("retentionCount");
            Long repositoryId = scheduleParams.getLong("repositoryId");
            long spAccountId = scheduleParams.getLong("accountId");
            JSONArray siteIds = scheduleParams.getJSONArray("siteIds");
            String secretKey = null;
            // A key is read only when encryptionEnabled is true. Otherwise SECRET_KEY is stored as
            // null, which getSchedules later reports as not encrypted.
            if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
                secretKey = GeneralUtil.replaceChar(scheduleParams, "secretKey");
                secretKey = URLDecoder.decode(secretKey, "UTF-8");
            }
            Row row = new Row("RMPSPBackupJobs");
            // generateValues fills the generated BACKUP_JOB_ID on the unsaved row, so the id can
            // name the routing template and the scheduler task before anything is written.
            DataAccess.generateValues(row);
            row.set("SP_ACCOUNT_ID", spAccountId);
            row.set("BACKUP_SCHEDULE_NAME", backupName);
            row.set("REPOSITORY_ID", repositoryId);
            row.set("RETENTION_TYPE", retentionType);
            row.set("RETENTION_COUNT", retentionCount);
            row.set("SECRET_KEY", secretKey);
            dObj.addRow(row);
            Long scheduleId = null;
            Long backupId = (Long) row.get("BACKUP_JOB_ID");
            String nodeName = RepositoryUtil.getNodeName(repositoryId);
            // The routing template must be accepted before any row or schedule exists. A failure
            // throws with a message key that the outer catch returns as errorMessage.
            if (!updateRoutingAllocationTemplate(backupId, nodeName)) {
                throw new Exception("rmp.admin.repo.elasticsearch_not_running");
            }

            String dwm = scheduleParams.get("dwm").toString();
            String dow = scheduleParams.get("dow").toString();
            String day = scheduleParams.get("day").toString();
            String hrs = scheduleParams.get("hrs").toString();
            String mins = scheduleParams.get("mins").toString();
            // The scheduler takes the raw dwm, hrs, mins, day and dow strings. Its returned id is
            // written to the row before the single add, so the job is never stored without
            // SCHEDULE_ID.
            scheduleId = SPBackupScheduler.createSchedule(backupId, dwm, hrs, mins, day, dow);
            row.set("SCHEDULE_ID", scheduleId);
            dObj.updateRow(row);
            CommonUtil.getPersistence().add(dObj);
            // Site rows are inserted after the job row is added. An empty siteIds array adds no
            // site rows but still creates the job.
            insertRMPSPBackupObjects(backupId, siteIds);
            // Registration runs only after both inserts succeed, so the collection manager never
            // holds a job that has no stored row.
            BackupJobManager.getCollectionManager().registerBackupJob(spAccountId, backupId);
            status = true;
            returnObject.put("BACKUP_ID", backupId);
            returnObject.put("SCHEDULE_ID", scheduleId);

            try {
                if (scheduleParams.has("automationSettings")) {
                    // The caller's settings object is changed in place: it is tied to the new job
                    // id and named after the backup with a " Policy" suffix before it is saved.
                    JSONObject settings = scheduleParams.getJSONObject("automationSettings");
                    settings.put("associatedBackupId", backupId);
                    settings.put("policyName", backupName + " Policy");
                    settings.put("description", "");
                    settings.put("accountId", scheduleParams.getLong("accountId"));
                    SPBackupUtil.saveBackupAutomationSettings(settings);
                }
            } catch (Exception ex) {
                returnObject.put("errorMessage", ex.getMessage());
                LogWriter.sharepoint.severe("Exception While Creating Policy");
            }

        } catch (Exception ex) {
            returnObject.put("errorMessage", ex.getMessage());
            LogWriter.sharepoint.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
        }
        returnObject.put("status", status);
        return returnObject;

    }

    /**
     * Pins both index families of one job to the repository's node. For backup 42, template
     * routing_allocation_sp_backup_42 covers spdata_1_42_* and spdata_3_42_*. The method returns
     * true only when the response's Status equals Success, ignoring case. getString throws
     * JSONException when Status is absent.
     */
    private static boolean updateRoutingAllocationTemplate(Long backupId, String nodeName) throws JSONException {
        String templateName = "routing_allocation_sp_backup_" + backupId;
        JSONArray indexes = new JSONArray();
        indexes.put("spdata_1_" + backupId + "_*");
        indexes.put("spdata_3_" + backupId + "_*");
        JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
        return status.getString("Status").equalsIgnoreCase("Success");
    }

    /**
     * Applies edits to an existing job in this order: repository move, job row fields, calendar
     * and task input, site list, asynchronous permission removal, then the automation policy. Each
     * step that completes stays stored even if a later step fails. A failed repository move
     * returns updateRepository's own result and changes nothing else. An automation failure leaves
     * the earlier changes in place but reports status false with errorMessage.
     */
    public static JSONObject updateBackupSchedule(String backupName, JSONObject scheduleParams, String initiator) {
        JSONObject status = new JSONObject();
        try {
            LogWriter.sharepoint.info("API called: SPBackupServer.updateBackupSchedule()");
            Long backupId = scheduleParams.getLong("BACKUP_ID");
            Long scheduleId = scheduleParams.getLong("SCHEDULE_ID");
            int retentionType = scheduleParams.getInt("retentionType");
            int retentionCount = scheduleParams.getInt("retentionCount");
            long spAccountId = scheduleParams.getInt("accountId");

            Criteria crit = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPSPBackupJobs", crit);
            // getRow returns the job row loaded by id. If the id has no row it returns null, and
            // the first use below throws into the outer catch.
            Row scheduleUpdateRow = dObj.getRow("RMPSPBackupJobs");
            SPConfigurationServer.getSPAccountDetails(spAccountId, false).getString("TENANT_NAME");
            String secretKey = null;
            boolean secretKeyChanged = scheduleParams.has("secretKeyChanged") && scheduleParams.getBoolean("secretKeyChanged");
            if (scheduleParams.has("encryptionEnabled") && scheduleParams.getBoolean("encryptionEnabled")) {
                secretKey = GeneralUtil.replaceChar(scheduleParams, "secretKey");
                secretKey = URLDecoder.decode(secretKey, "UTF-8");
            }

            Long oldRepositoryId = (Long) scheduleUpdateRow.get("REPOSITORY_ID");
            Long changeRepositoryId = scheduleParams.getLong("repositoryId");
            // compareTo is used instead of == because both values are boxed Longs. The move runs
            // only when the id actually changes.
            if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
                JSONObject updateRepositoryStatus = SPBackupUtil.updateRepository(backupId, oldRepositoryId, changeRepositoryId);
                if (!updateRepositoryStatus.getBoolean("status")) {
                    return updateRepositoryStatus;
                }
            }
            scheduleUpdateRow.set("REPOSITORY_ID", changeRepositoryId);
            scheduleUpdateRow.set("BACKUP_SCHEDULE_NAME", backupName);
            scheduleUpdateRow.set("RETENTION_TYPE", retentionType);
            scheduleUpdateRow.set("RETENTION_COUNT", retentionCount);
            // The stored key is replaced when a new key is given, or cleared when secretKeyChanged
            // is set while encryption is off. With neither, the existing key is kept unchanged.
            if (secretKey != null || secretKeyChanged) {
                scheduleUpdateRow.set("SECRET_KEY", secretKey);
            }

            dObj.updateRow(scheduleUpdateRow);
            CommonUtil.getPersistence().update(dObj);
            String dwm = scheduleParams.get("dwm").toString();
            String dow = scheduleParams.get("dow").toString();
            String day = scheduleParams.get("day").toString();
            String hrs = scheduleParams.get("hrs").toString();
            String mins = scheduleParams.get("mins").toString();
            String unit;
            // The unit depends only on the minutes string. For example, mins "00" records Hours
            // and mins "30" records Minutes, matching how getScheduleFrequency later reads
            // TIME_OF_DAY.
            if (mins.equals("00")) {
                unit = "Hours";
            } else {
                unit = "Minutes";
            }
            SPBackupScheduler.updateCalendarTable(scheduleId, dwm, hrs, mins, unit, dow, day);
            // Runs after the calendar update so the task input reflects the new calendar values
            // for this schedule.
            SPBackupScheduler.updateTaskInputTable(scheduleId);

            JSONArray siteIds = scheduleParams.getJSONArray("siteIds");
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            DataObject stsDO = CommonUtil.getPersistence().get("RMPSPBackupObjects", bidCriteria);
            // Each selected site is revived if it already has a backup-object row, even a
            // soft-deleted one, or inserted if it has none. Sites are never duplicated, and
            // re-adding a removed site reuses its old row.
            for (int i = 0; i < siteIds.length(); i++) {
                Long siteId = siteIds.getLong(i);
                Criteria stsCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteId, QueryConstants.EQUAL);
                Row stsRow = null;
                // This criteria filters the already-loaded stsDO in memory, so the loop makes no
                // extra database query per site.
                stsRow = stsDO.getRow("RMPSPBackupObjects", stsCriteria);
                if (stsRow == null) {
                    Row insertrow = new Row("RMPSPBackupObjects");
                    insertrow.set("BACKUP_JOB_ID", backupId);
                    insertrow.set("SITE_ID", siteId);
                    insertrow.set("IS_DELETED", false);
                    stsDO.addRow(insertrow);
                } else {
                    stsRow.set("IS_DELETED", false);
                    stsDO.updateRow(stsRow);
                }
            }
            // Any loaded row whose site is not in the new list is soft-deleted, and its id is
            // queued for permission removal. Rows added in the loop above carry listed ids, so
            // this filter never matches them.
            Criteria oldmbxsCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), JSONArrayUtil.toLongArray(siteIds), QueryConstants.NOT_IN);
            Iterator rowIterator = stsDO.getRows("RMPSPBackupObjects", oldmbxsCriteria);
            JSONArray siteIdsToRemovePermission = new JSONArray();
            while (rowIterator.hasNext()) {
                Row updateRow = (Row) rowIterator.next();
                updateRow.set("IS_DELETED", true);
                stsDO.updateRow(updateRow);
                Long siteId = Long.parseLong(updateRow.get("SITE_ID").toString());
                siteIdsToRemovePermission.put(siteId);
            }
            // One update writes all inserts, revivals and soft deletes together.
            CommonUtil.getPersistence().update(stsDO);


            //Thread for Removing permission
            new Thread(() -> {
                try {
                    JSONObject accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);
                    HashMap<Long, String> siteIdVsParentSiteUrl = SPBackupUtil.getSiteDetailsForPermissionRemoval(siteIdsToRemovePermission);
                    SPBackupUtil.removeSiteAdminPermission(siteIdVsParentSiteUrl, accountCredentials, backupId, false);
                } catch (Exception e) {
                    LogWriter.sharepoint.severe("Exception in updateBackupSchedule : " + LogWriter.getStackTrace(e));
                }
            }).start();
            status.put("status", true);

            try {
                if (scheduleParams.has("automationSettings")) {
                    JSONObject automationSettings = scheduleParams.getJSONObject("automationSettings");
                    automationSettings.put("associatedBackupId", backupId);
                    automationSettings.put("policyName", backupName + " Policy");
                    automationSettings.put("description", "");
                    automationSettings.put("accountId", scheduleParams.getLong("accountId"));
                    // moduleId is set to 2 only on this update path; the create path does not set
                    // it.
                    automationSettings.put("moduleId", 2);
                    SPBackupUtil.updateAutomationPolicySettings(automationSettings);
                    // With settings present, the policy link is enabled. Without them, the
                    // existing link is disabled rather than deleted.
                    SPBackupUtil.setEnableStatus("RMPSharePointBackupVsAutoPolicy", backupId, true);
                } else {
                    SPBackupUtil.setEnableStatus("RMPSharePointBackupVsAutoPolicy", backupId, false);
                }

            } catch (Exception ex) {
                status.put("errorMessage", ex.getMessage());
                status.put("status", false);
                LogWriter.sharepoint.severe("Exception While Updating Policy");
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
            try {
                status.put("status", false);
                status.put("errorMessage", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.sharepoint.severe("Exception in updating schedule ex1 : " + LogWriter.getStackTrace(ex1));
            }
        }
        return status;
    }

    /**
     * Adds one non-deleted RMPSPBackupObjects row per site id, all in a single add. Any failure is
     * rethrown as a plain Exception carrying only the original message, so callers lose the
     * original type and stack trace.
     */
    public static void insertRMPSPBackupObjects(Long backupId, JSONArray siteIds) throws Exception {
        LogWriter.sharepoint.info("API called: SPBackupServer.insertRMPSPBackupObjects()");
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < siteIds.length(); i++) {
                Row insertrow = new Row("RMPSPBackupObjects");
                insertrow.set("BACKUP_JOB_ID", backupId);
                insertrow.set("SITE_ID", siteIds.getLong(i));
                insertrow.set("IS_DELETED", false);
                dataObject.addRow(insertrow);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Lists only SITE_URL for the export of a job's active site rows, with optional filters. An
     * empty title or url skips that filter. siteType -1 skips the type filter, and any other value
     * is compared with siteType - 1; for example, 1 matches stored type 0, which
     * getConfiguredSites labels SharePoint. filterValue 0 ignores site deletion, 1 keeps only
     * sites not deleted, and any other value keeps only deleted sites.
     */
    public static JSONArray getConfiguredSitesForExport(long backupId, long filterValue, String title, String url, long siteType) {
        JSONArray sitesConfigured = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            Join join = new Join("RMPSPSites", "RMPSPBackupObjects",
                    new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            // This flag belongs to the job's backup-object row. The optional filterValue check
            // below tests the site's own IS_DELETED.
            Criteria notDeletedCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL);
            bidCriteria = bidCriteria.and(notDeletedCriteria);

            if (!title.equalsIgnoreCase("")) {
                Criteria titleCriteria = new Criteria(Column.getColumn("RMPSPSites", "TITLE"), com.calvodex.me.util.QueryUtil.mickeyCriteriaEscape(title), QueryConstants.CONTAINS, false);
                bidCriteria = bidCriteria.and(titleCriteria);
            }

            if (!url.equalsIgnoreCase("")) {
                Criteria urlCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), com.calvodex.me.util.QueryUtil.mickeyCriteriaEscape(url), QueryConstants.CONTAINS, false);
                bidCriteria = bidCriteria.and(urlCriteria);
            }

            if (siteType != -1) {
                Criteria siteTypeCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), (siteType - 1), QueryConstants.EQUAL);
                bidCriteria = bidCriteria.and(siteTypeCriteria);
            }
            if (filterValue != 0) {
                Criteria siteNotDeletedCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), (filterValue == 1) ? false : true, QueryConstants.EQUAL);
                bidCriteria = bidCriteria.and(siteNotDeletedCriteria);
            }

            query.setCriteria(bidCriteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                JSONObject siteInfo = new JSONObject();
                // Index 2 is SITE_URL because columns are numbered in select order: BACKUP_JOB_ID
                // 0, SITE_ID 1, SITE_URL 2.
                siteInfo.put("SITE_URL", model.getValueAt(i, 2).toString());
                sitesConfigured.put(siteInfo);
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getting Configured Sites for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
        }
        return sitesConfigured;

    }

    /**
     * Returns every site row still selected for the job, sorted by SITE_ID, with type mapped to a
     * label. Values are read from the view model by position in select order, so adding, removing
     * or reordering addColumn calls changes the indexes used below. A failure mid-loop returns the
     * sites read so far.
     */
    public static JSONArray getConfiguredSites(long backupId) {
        JSONArray sitesConfigured = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            Join join = new Join("RMPSPSites", "RMPSPBackupObjects",
                    new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "IS_DELETED"));
            Criteria bidCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            // These two columns are added after the criteria is built, but they still occupy
            // positions 6 and 7 because only select order decides the indexes.
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));

            Criteria notDeletedCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL);
            query.setCriteria(bidCriteria.and(notDeletedCriteria));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                JSONObject siteInfo = new JSONObject();
                siteInfo.put("SITE_ID", model.getValueAt(i, 1));
                siteInfo.put("TITLE", model.getValueAt(i, 2).toString());
                siteInfo.put("SITE_URL", model.getValueAt(i, 3).toString());
                // Stored type 0 is labelled SharePoint, and every other value is labelled
                // OneDrive.
                siteInfo.put("SITE_TYPE", Integer.parseInt(model.getValueAt(i, 4).toString()) == 0 ? "SharePoint" : "OneDrive");
                // IS_DELETED here is the site's own flag, not the backup-object flag, which the
                // query already limits to false.
                siteInfo.put("IS_DELETED", model.getValueAt(i, 5));
                siteInfo.put("SITE_COLLECTION_ID", model.getValueAt(i, 6));
                siteInfo.put("GUID", model.getValueAt(i, 7));
                sitesConfigured.put(siteInfo);
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getting Configured Sites for backup id - " + backupId + " : " + LogWriter.getStackTrace(ex));
        }
        return sitesConfigured;

    }

    /**
     * Returns true when any restore of any operation of the given backup job has RUNNING status.
     * Because the query error path also returns false, a failed check looks the same as no running
     * restore.
     */
    public static boolean getRestoreOperationStatus(JSONObject params) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
            Join join = new Join("RMPSPRestoreOperation", "RMPSPBackupOperations",
                    new String[]{"BACKUP_OPERATION_ID"}, new String[]{"BACKUP_OPERATION_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), params.getInt("backupId"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (dObj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getRestoreOperationStatus : " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Deletes a job in one of two modes. With deleteBackupFiles, the job row, repository data,
     * indices and site permissions are removed, and running operations can be stopped. Without it,
     * the row is only marked deleted and its automation policy is removed. The scheduler entry is
     * removed first in both modes. STATUS is true when the method finishes without error,
     * including when no job row exists; it stays false on any exception or when the repository is
     * in use.
     */
    public static JSONObject deleteSchedule(JSONObject scheduleParams, boolean stopRunningOperations, boolean deleteTenant) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("STATUS", false);
            Long backupId = scheduleParams.getLong("backupId");
            Long scheduleId = scheduleParams.getLong("scheduleId");
            LogWriter.sharepoint.info("API called: SPBackupServer.deleteSchedule() backupId - " + backupId);
            SPBackupScheduler.deleteSchedule(scheduleId);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("RMPSPBackupJobs", criteria);
            // Site ids are read before the row is touched, because the hard-delete path needs them
            // for permission removal.
            JSONArray siteIds = SPBackupUtil.getBackupObjects(backupId);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPSPBackupJobs");
                Long spAccountId = Long.parseLong(row.get("SP_ACCOUNT_ID").toString());
                retObj.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME").toString());
                retObj.put("SP_ACCOUNT_ID", spAccountId);
                if (scheduleParams.has("deleteBackupFiles") && scheduleParams.getBoolean("deleteBackupFiles")) {
                    Long repositoryId = (Long) row.get("REPOSITORY_ID");
                    RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
                    // A repository with node operations in progress blocks a hard delete. By this
                    // point the scheduler entry is already gone, but the job row is unchanged.
                    if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
                        retObj.put("STATUS", false);
                        retObj.put("STATUS_MSG", "rmp.admin.dm.repository_in_use");
                        return retObj;
                    }
                    // The backup data under spdata/<backupId> is removed on a separate thread. Its
                    // response is only logged, so STATUS does not reflect whether the files were
                    // actually deleted.
                    Thread thread = new Thread(){
                        @Override
                        public void run(){
                            JSONObject response = RepositoryUtil.deleteBackupData(repositoryId, "spdata" + File.separator + backupId);
                            LogWriter.sharepoint.info("RepositoryUtil.deleteBackupData backupId : " + backupId + " response = " + response.toString());
                        }
                    };
                    thread.start();
                    

                    // Credentials and site URLs are fetched on this thread, so errors here abort
                    // the delete. Only the permission removal itself runs asynchronously.
                    JSONObject accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);
                    HashMap<Long, String> siteIdVsParentSiteUrl = SPBackupUtil.getSiteDetailsForPermissionRemoval(siteIds);
                    //Thread for Removing permission
                    new Thread(() -> {
                        try {
                            SPBackupUtil.removeSiteAdminPermission(siteIdVsParentSiteUrl, accountCredentials, backupId, deleteTenant);
                        } catch (Exception e) {
                            LogWriter.sharepoint.severe("Exception in removeSiteAdminPermission : " + LogWriter.getStackTrace(e));
                        }
                    }).start();
                    //Backup Deletion
                    if (stopRunningOperations) {
                        // Running operations are stopped before the job leaves the collection
                        // manager. Without stopRunningOperations, the in-memory job object is left
                        // registered.
                        BackupJobManager.getCollectionManager().getBackupObject(backupId).stopAllOperations();
                        BackupJobManager.getCollectionManager().deleteBackupObject(backupId);
                    }
                    dObj.deleteRow(row);
                    // Index names match the routing template patterns plus this job's
                    // restored-data indices (sp_restored_data_<restore id>_<backup id>).
                    ESIndexer.deleteIndexAsync("spdata_1_" + backupId + "_*");
                    ESIndexer.deleteIndexAsync("spdata_3_" + backupId + "_*");
                    ESIndexer.deleteIndexAsync("sp_restored_data_*_" + backupId);
                } else {
                    // The soft delete keeps backup files, indices and site permissions. Only the
                    // job's automation policy link is removed.
                    row.set("IS_DELETED", true);
                    dObj.updateRow(row);
                    SPBackupUtil.deleteAssociatedAutomationPolicy(backupId);
                }
                // This one update stores either the row deletion or the IS_DELETED change,
                // whichever branch ran.
                CommonUtil.getPersistence().update(dObj);
            }
            retObj.put("STATUS", true);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Converts a scheduler calendar row into frequency, days, two-digit date, hrs and mins for
     * display. Schedule id 0, or no calendar row, yields an empty object. A null id or a read
     * failure yields null. An unknown unit sets frequency to "-" while keeping days and dates.
     */
    private static JSONObject getScheduleFrequency(Long scheduleId) {
        try {
            DecimalFormat formatter = new DecimalFormat("00");
            JSONObject data = new JSONObject();
            if (scheduleId.compareTo(0L) != 0) {
                Row calendarRow = SPBackupScheduler.getScheduleDetailsFromCalendar(scheduleId);
                if (calendarRow != null) {
                    data.put("frequency", calendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
                    data.put("days", ((Integer) calendarRow.get("DAY_OF_WEEK")));
                    data.put("dates", formatter.format((Integer) calendarRow.get("DATE_OF_MONTH")));
                    if (((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
                        // For the Hours unit, TIME_OF_DAY is treated as the hour itself. For
                        // example, 9 gives hrs "09" and mins "00".
                        data.put("hrs", formatter.format(((Long) calendarRow.get("TIME_OF_DAY")).longValue()));
                        data.put("mins", "00");
                    } else if (((String) calendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
                        // For the Minutes unit, TIME_OF_DAY is treated as minutes since midnight.
                        // For example, 570 gives hrs "09" (570/60) and mins "30" (570%60).
                        data.put("hrs", formatter.format((Long) calendarRow.get("TIME_OF_DAY") / 60));
                        data.put("mins", formatter.format(((Long) calendarRow.get("TIME_OF_DAY")) % 60));
                    } else {
                        data.put("frequency", "-");
                    }
                }
            }
            return data;
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getScheduleFrequency : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Resolves the job's repository, then returns its meta repository details from RepositoryUtil.
     * The result is null when the job has no repository row, because getLong on null throws and is
     * caught.
     */
    public static JSONObject getESRepositoryDetails(Long backupId) {
        JSONObject esrepoDetails = null;
        try {
            JSONObject repoDetails = getRepositoryDetails(backupId);
            esrepoDetails = RepositoryUtil.getMetaRepositoryDetails(repoDetails.getLong("REPOSITORY_ID"));
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getESRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
        }
        return esrepoDetails;
    }

    /**
     * Joins the job to its storage repository and returns id, name, type and deleted flag. The
     * object is built only when exactly one row matches. Zero rows, more than one row, or a
     * failure returns null.
     */
    public static JSONObject getRepositoryDetails(Long backupId) {
        JSONObject repository = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPSPBackupJobs",
                    new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"));
            query.setCriteria(new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
            query.setRange(new Range(1, -1));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            if (model.getRowCount() == 1) {
                repository = new JSONObject();
                repository.put("REPOSITORY_ID", model.getValueAt(0, 0));
                repository.put("REPOSITORY_NAME", model.getValueAt(0, 1));
                repository.put("REPOSITORY_TYPE", model.getValueAt(0, 2));
                repository.put("IS_DELETED", model.getValueAt(0, 3));
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getRepositoryDetails() backupId : " + backupId + LogWriter.getStackTrace(ex));
        }
        return repository;
    }

    /**
     * Maps a restore identifier to its backup job by joining the restore record to its backup
     * operation. The first matching operation row decides the result. Unlike most methods here,
     * query errors propagate as DataAccessException.
     */
    public static long getBackupJobIdByRestoreId(long restoreId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
        Join join = new Join("RMPSPRestoreOperation", "RMPSPBackupOperations",
                new String[]{"BACKUP_OPERATION_ID"}, new String[]{"BACKUP_OPERATION_ID"}, Join.INNER_JOIN);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
        query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
        Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        Row scheduleUpdateRow = dObj.getFirstRow("RMPSPBackupOperations");
        return ((Long) scheduleUpdateRow.get("BACKUP_JOB_ID"));
    }

    /**
     * Decides whether a job's repository can be used now, checking in this order: repository
     * deleted, meta repository deleted, repository in use, then a live node refresh. The first
     * failing check returns status false with its message key. Nothing here catches errors, so a
     * job with no repository details throws to the caller.
     */
    public static JSONObject getRepositoryStatus(long backupJobId) throws JSONException {
        JSONObject repoDetails = getRepositoryDetails(backupJobId);
        JSONObject nodeDetails = getESRepositoryDetails(backupJobId);
        JSONObject repositoryStatus = new JSONObject().put("nodeName", nodeDetails.getString("NODE_NAME")).put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
        if (repoDetails.getBoolean("IS_DELETED")) {
            repositoryStatus.put("status", false).put("statusMsg", "rmp.admin.dm.repository_deleted");
            return repositoryStatus;
        } else if (nodeDetails.getBoolean("IS_DELETED")) {
            repositoryStatus.put("status", false).put("statusMsg", "rmp.admin.dm.meta_repository_deleted");
            return repositoryStatus;
        } else {
            RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
            repositoryStatus.put("status", false).put("statusMsg", "rmp.admin.dm.repository_in_use");
            // The repository counts as in use if this job has a repository change in progress, or
            // if any node operation is running.
            if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupJobId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
                repositoryStatus.put("status", false).put("statusMsg", "rmp.admin.dm.repository_in_use");
                return repositoryStatus;
            }
            // Passes false to refreshNode and uses only its first entry. Status is true only when
            // that entry's STATUS_MSG equals rmp.admin.dm.node_successful; an empty result gives
            // false.
            JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
            repositoryStatus.put("status", repoStats.length() == 0 ? false : (repoStats.length() > 0 ? repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful") : true));
            repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed").put("META_REPOSITORY_NAME", nodeDetails.getString("REPOSITORY_NAME"));
            return repositoryStatus;
        }
    }

    /**
     * Sets BACKUP_STATUS on every operation of the job in one update query, whatever each
     * operation's current status is. Failures are logged at info level and never reach the caller.
     */
    public static void updateAllBackupOperationStatus(long backupId, int status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupOperations");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("BACKUP_STATUS", status);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Sets STATUS on every restore linked through the job's operations, joining restore to
     * operation to job, in one update query. Errors are only logged.
     */
    public static void updateAllRestoreOperationStatus(Long backupJobId, int status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPRestoreOperation");
            updateQuery.setUpdateColumn("STATUS", status);
            Join join = new Join("RMPSPRestoreOperation", "RMPSPBackupOperations",
                    new String[]{"BACKUP_OPERATION_ID"}, new String[]{"BACKUP_OPERATION_ID"}, Join.INNER_JOIN);
            Join join1 = new Join("RMPSPBackupOperations", "RMPSPBackupJobs",
                    new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, Join.INNER_JOIN);
            updateQuery.addJoin(join);
            updateQuery.addJoin(join1);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Matches site URLs from an uploaded CSV against the tenant's non-deleted sites and returns
     * details with a licence flag for each match. URLs with no matching site are dropped silently.
     * The header must contain a SiteURL column; otherwise the result is the single string
     * INVALID_CSV_FILE. A file that cannot be opened only prints a stack trace and then returns an
     * empty result.
     */
    public static JSONArray processUploadedCSV(File file, Long spAccountId) throws Exception {
        String line;
        String[] values;
        JSONArray result = new JSONArray();
        JSONArray fileEntries = new JSONArray();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            line = bufferedReader.readLine();
            int index = 0;
            if (line != null) {
                values = line.split(",");
                // Finds the SiteURL column by a case-insensitive header match. If none matches,
                // index stays 0 and the first column's header goes through the check below, which
                // then rejects the file.
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equalsIgnoreCase("SiteURL")) {
                        index = i;
                        break;
                    }
                }
                // The header cell is stored as entry 0 so the validity check can read it back. It
                // is removed after reading, and only data URLs are kept.
                fileEntries.put(values[index].trim());
            }

            // An empty file leaves fileEntries empty, so getString(0) throws JSONException out of
            // this method.
            if (!fileEntries.getString(0).equalsIgnoreCase("SiteURL")) {
                result.put("INVALID_CSV_FILE");
                return result;
            }
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.isEmpty()) {
                    values = line.split(",");
                    // Blank lines are skipped. A data line with fewer columns than the SiteURL
                    // position throws ArrayIndexOutOfBoundsException, which is not caught here and
                    // leaves the method.
                    fileEntries.put(values[index].trim());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        fileEntries.remove(0);
        DataSet dataSet = null;
        Connection connection = null;
        try {
            if (!fileEntries.isEmpty()) {

                connection = RelationalAPI.getInstance().getConnection();

                int entriesLength = fileEntries.length();
                int startIndex = 1;
                int range = 100;

                // Each pass sends every URL in the IN list and fetches the next 100 matching
                // sites, sorted by SITE_ID. The number of passes comes from the URL count. For
                // example, 250 URLs give three passes with ranges starting at rows 1, 101 and 201.
                while (entriesLength > 0) {
                    SelectQuery selectQuery = SiteManagerServer.getSelectQuery(false);
                    Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), JSONArrayUtil.toStringArray(fileEntries), QueryConstants.IN);
                    Criteria o365AccountIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
                    Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL);

                    selectQuery.setCriteria(criteria.and(o365AccountIdCriteria).and(isDeletedCriteria));

                    // The group-by columns come from SiteManagerServer with the same flag pattern
                    // as its select query. This grouping is what gives SP_OBJ_ID the numeric value
                    // read below.
                    GroupByClause groupClause = new GroupByClause(SiteManagerServer.getGroupByList(true));
                    selectQuery.setGroupByClause(groupClause);

                    selectQuery.setRange(new Range(startIndex, range));
                    selectQuery.addSortColumn(new SortColumn("RMPSPSites", "SITE_ID", true));

                    dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                    while (dataSet.next()) {
                        JSONObject sitesInfo = new JSONObject();

                        sitesInfo.put("site_id", dataSet.getValue("SITE_ID"));
                        sitesInfo.put("title", dataSet.getAsString("TITLE"));
                        sitesInfo.put("site_url", dataSet.getAsString("SITE_URL"));
                        sitesInfo.put("site_type", dataSet.getAsLong("SITE_TYPE") == 0 ? "SharePoint" : "OneDrive");

                        long licenseCount = dataSet.getAsLong("SP_OBJ_ID");
                        // Any SP_OBJ_ID value above zero marks the site as licensed.
                        sitesInfo.put("is_licensed", licenseCount > 0);

                        result.put(sitesInfo);
                    }
                    startIndex += range;
                    entriesLength -= range;

                }

                LogWriter.sharepoint.info("Mailboxes processed from CSV: " + result.length());

            }

        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception  in processUploadedCSV()... " + LogWriter.getStackTrace(e));

        } finally {
            // Closes the data set and connection even when the query fails. The connection is
            // opened only when there are URLs to match, so both values may still be null here.
            DBUtil.closeDataSetAndConnection(dataSet, connection);

        }

        return result;
    }
}
