/*
 * Builds the JSON payloads for a backup dashboard over O365 accounts: restore and backup job
 * charts, summary charts, repository listings, mailbox and organization totals, operation listings
 * and license counts. Most methods build a SelectQuery joined to RMPO365AccountConfiguration so
 * they can filter by EXCHANGE_TYPE or account name. They run it through DataAccess, the
 * persistence layer or RelationalAPI, then fold the rows into JSONArray series whose entries at
 * the same index belong together. getOperationInfo is the shared listing query: the three
 * summary-chart methods call it for page 1 in ascending order and turn its OPERATIONS array into
 * chart points with tooltips. No state is kept between calls. getTimeFilterCriteria and
 * getUsedLicenseCount declare throws Exception, while the query-building methods catch any
 * exception, log its stack trace and return whatever JSON they had filled, usually an empty
 * object.
 */
package com.calvodex.rmp.office365.dashboard;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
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
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the data displayed on the Dashboard of RMP Exchange Online
 */
public class ExchangeDashboardServer {
    /**
     * Builds the cutoff criteria used by the chart queries. It fills a JSON object with
     * RETENTION_COUNT and RETENTION_TYPE and lets O365BackupUtil.getRetentionDate turn that into a
     * date relative to now. It then returns a GREATER_THAN criteria on the given table and column.
     * Outside demo licensing, LAST_7_DAYS gives 7 and LAST_15_DAYS gives 15, matched
     * case-insensitively, and any other string falls through to 30. Under a demo license the
     * filter string is ignored and a fixed count of 5 with type 3 is used.
     */
    public static Criteria getTimeFilterCriteria(String timeFilterStr, String tableName, String columnName) throws Exception {
        JSONObject dateDetails = new JSONObject();
        if (!LicenseUtil.isDemo()) {
            int daysCount;
            // The filter string is dereferenced only on this branch, so a null value throws
            // NullPointerException to the caller here, but not in demo mode.
            if(timeFilterStr.equalsIgnoreCase("LAST_7_DAYS")) {
                daysCount = 7;
            } else if (timeFilterStr.equalsIgnoreCase("LAST_15_DAYS")) {
                daysCount = 15;
            } else {
                daysCount = 30;
            }
            dateDetails
                    .put("RETENTION_COUNT", daysCount)
                    .put("RETENTION_TYPE", 1);
        }
        // demo license
        else {
            dateDetails
                    .put("RETENTION_COUNT", 5)
                    .put("RETENTION_TYPE", 3);
        }
        // The current time is the reference point, so each call computes a fresh cutoff, and a row
        // matches only when its column is strictly after that date.
        Date calculatedDate = O365BackupUtil.getRetentionDate(dateDetails, new Date());
        return new Criteria(Column.getColumn(tableName, columnName), calculatedDate, QueryConstants.GREATER_THAN);
    }

    /**
     * Builds stacked-bar data for restore jobs in the selected time window. It adds one entry to
     * RESTORE_JOB_NAMES per restore operation, plus three count series (skipped, failed, success)
     * whose values line up by index with those names. The input must carry O365_ACCOUNT_ID,
     * EXCHANGE_TYPE and TIME_FILTER; a missing key throws inside the try, so the caller receives
     * an empty object. An account ID of -1 selects every account of the given exchange type.
     */
    public static JSONObject getRestoreChartData(JSONObject inputJsonObject) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray restoreJobNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray skippedSeries = new JSONArray();
            Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
            String organizationName = "";
            // -1 is the all-accounts value: the account filter below is skipped, and the
            // organization name is looked up per row instead of once here.
            boolean getAllTenantsData = o365AccountID == -1;
            if (!getAllTenantsData) {
                organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
            }

            // Pairs each restore operation with its account configuration, which is needed so the
            // account's EXCHANGE_TYPE can filter restore operations.
            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"),
                    Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);

            // Filtering on the account configuration's EXCHANGE_TYPE keeps the exchange types
            // apart in this chart.
            Criteria exchangeTypeCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
                    inputJsonObject.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            query.addJoin(new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration",
                    joinCriteria, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
            // The false flag requests RESTORE_TIME in descending order, so the most recent
            // restores are requested first.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"), false));

            Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"), "RMPO365RestoreOperation", "RESTORE_TIME");

            // Rows whose STATUS is -1 are left out of the chart entirely.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"),
                    -1, QueryConstants.NOT_EQUAL));

            criteria = criteria.and(exchangeTypeCriteria);

            if (!getAllTenantsData)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"),
                        o365AccountID, QueryConstants.EQUAL));

            query.setCriteria(criteria);
            // DataAccess.get loads the matching rows into a DataObject, and the loop below walks
            // its RMPO365RestoreOperation rows.
            DataObject restoreOperationsDobj = DataAccess.get(query);
            Iterator restoreOpsIter = restoreOperationsDobj.getRows("RMPO365RestoreOperation");
            while (restoreOpsIter.hasNext()) {
                Row scheduleRow = (Row) restoreOpsIter.next();
                // When all accounts are requested, each row resolves its own account name, so one
                // account lookup runs per restore operation.
                if (getAllTenantsData) {
                    organizationName = TenantConfigurationServer.getO365AccountProps((Long) scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
                }
                // Each job entry is an object holding x and ORGANIZATION_NAME, so the organization
                // travels with the job name on the x-axis.
                restoreJobNames.put(new JSONObject()
                        .put("x", scheduleRow.get("RESTORE_JOB_NAME").toString())
                        .put("ORGANIZATION_NAME", organizationName));
                // The counts are cast to Long and unboxed. A null count throws
                // NullPointerException, which abandons the whole result, because the result keys
                // are written only after the loop.
                successSeries.put(((Long) scheduleRow.get("SUCCESS_COUNT")).longValue());
                failedSeries.put(((Long) scheduleRow.get("FAILURE_COUNT")).longValue());
                skippedSeries.put(((Long) scheduleRow.get("SKIPPED_COUNT")).longValue());
            }
            // The series order (skipped, failed, success) is the order the chart receives. Each
            // series name is read from the resource bundle.
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("data", skippedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("data", successSeries));

            retObj.put("RESTORE_JOB_NAMES", restoreJobNames);
            retObj.put("SERIES_DATA", seriesData);
        } catch (Exception ex) {
            // Errors are only logged, and retObj stays empty unless the loop and both puts above
            // completed.
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Gets the repository details from the ES cluster
     * @return {@link JSONObject}
     */
    public static JSONObject getTopRepositories(){
        LogWriter.office365.info("API called: ExchangeDashboardServer.getTopRepositories()");
        // The JSON comes straight from ESClusterDetails with both flags false; this method adds no
        // filtering or reshaping.
        return ESClusterDetails.getESRepositories(false, false);
    }

    /**
     * Request to refresh the repository data
     * @param reqParams
     * @return true if the repository usage was updated
     */
    public static boolean refreshRepositoryData(JSONObject reqParams){
        try {
            // NODE_NAME, HOST_NAME and REPOSITORY_ID must all be present. A missing key or a
            // failure in updateRepositoryUsage is caught below and reported as false.
            NodeConfiguration prop = new NodeConfiguration(reqParams.getString("NODE_NAME"), reqParams.getString("HOST_NAME"), reqParams.getLong("REPOSITORY_ID"));
            prop.updateRepositoryUsage();
            return true;
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        // Reached only after the catch above has logged the error.
        return false;
    }

    /**
     * Backup job success/Warning/Failed count
     * @return JSON object
     */
    public static JSONObject getBackupSummaryChartData(String accountName, int exchangeType){
        // Fetches every backup operation of the named account through getOperationInfo and keeps
        // only those with STATUS 1. For each kept operation it emits one success, one warning and
        // one failure point. Each point carries its count as y and an HTML tooltip made of the
        // operation name, the formatted time and the count.
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray warningSeries = new JSONArray();
            // No limit is passed, so getOperationInfo returns every matching operation, not one
            // page. isAsc true orders them by ascending BACKUP_IDENTIFIER.
            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject()
                    .put("pageNo", 1)
                    .put("opType", "Backup")
                    .put("isAsc", true));
            // If getOperationInfo failed, OPERATIONS is absent and getJSONArray throws, so this
            // method also returns an empty object.
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");
            for(int index = 0; index < operations.length(); index ++){
                JSONObject operationInfo = operations.getJSONObject(index);
                // Operations with any other status add no point to any series, so the three series
                // always have equal length.
                if(operationInfo.getInt("STATUS") == 1) {
                    // getInt needs the count key to be present. A null database value leaves the
                    // key out of the operation object, and the resulting exception ends the method
                    // with an empty result.
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    warningSeries.put(new JSONObject().put("y", operationInfo.getInt("WARNING_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.common.text.warning") + ": " + operationInfo.get("WARNING_COUNT")));
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
                }
            }

            // Series are ordered failed, warning, success, each with a fixed hex color for the
            // chart.
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data", warningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            // True exactly when no operation passed the STATUS 1 test, since each passing
            // operation adds one success point.
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Restore job success/Skipped/Failed count
     * @param accountName
     * @return JSON object
     */
    public static JSONObject getRestoreSummaryChartData(String accountName, int exchangeType){
        // Restore variant of the summary chart: operations are kept by their counts rather than by
        // status. Skipped counts take the place of warnings.
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray warningSeries = new JSONArray();
            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject()
                    .put("pageNo", 1)
                    .put("opType", "Restore")
                    .put("isAsc", true));
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");
            for(int index = 0; index < operations.length(); index ++){
                JSONObject operationInfo = operations.getJSONObject(index);
                // For example, counts of 3 success, 1 failure and 0 skipped sum to 4 and are
                // charted, while an operation with 0, 0 and 0 is dropped.
                if(operationInfo.getInt("SUCCESS_COUNT") + operationInfo.getInt("FAILURE_COUNT") + operationInfo.getInt("SKIPPED_COUNT") > 0) {
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    // Skipped counts are collected in warningSeries, which is labeled with the
                    // skipped text below.
                    warningSeries.put(new JSONObject().put("y", operationInfo.getInt("SKIPPED_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.skipped") + ": " + operationInfo.get("SKIPPED_COUNT")));
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
                }
            }

            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#229fe0").put("data", warningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            // Every kept operation adds a success point, so this is true only when no operation
            // had a positive count total.
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Export job success/Failed count
     * @param accountName
     * @return JSON object
     */
    public static JSONObject getExportSummaryChartData(String accountName, int exchangeType){
        // Export variant: only STATUS 1 operations are charted, and the failure value is derived
        // rather than read from a column.
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject()
                    .put("pageNo", 1)
                    .put("opType", "Export")
                    .put("isAsc", true));
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");
            for(int index = 0; index < operations.length(); index ++){
                JSONObject operationInfo = operations.getJSONObject(index);
                if(operationInfo.getInt("STATUS") == 1) {
                    // Export rows carry no failure count, so failures are total mailboxes minus
                    // successful ones. For example, TOTAL_COUNT 10 and SUCCESS_COUNT 7 give 3
                    // failed.
                    int failureCount = operationInfo.getInt("TOTAL_COUNT") - operationInfo.getInt("SUCCESS_COUNT");
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    failedSeries.put(new JSONObject().put("y", failureCount)
                            .put("tooltip", operationInfo.getString("OPERATION_NAME") + "<br>" + "Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + failureCount));
                }
            }

            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Repository details of the organization
     * @param accountName
     * @return JSON object
     */
    public static JSONObject getRepositoryInfo(String accountName){
        // Lists the storage repositories reached through the named account's backup schedules,
        // each as a JSON object keyed by column name.
        JSONObject retObj = new JSONObject();
        try {
            JSONArray repositoryDetails = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            List<Column> columnList = new ArrayList<>();
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
            columnList.add(new Column("RMPStorageRepository", "BACKUP_SIZE"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_TYPE"));
            columnList.add(new Column("RMPStorageRepository", "IS_DELETED"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_ID"));
            selectQuery.addSelectColumns(columnList);

            // Because both joins are inner joins, a repository appears only if some backup
            // schedule of this account refers to it.
            Join repoJoinBackupSchedule  = new Join("RMPStorageRepository" ,"RMPO365BackupSchedule",
                    new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(repoJoinBackupSchedule);

            Join accountConfJoin = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration",
                    new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(accountConfJoin);

            // The account name is matched with EQUAL, the same comparator used for the
            // account filter in getOperationInfo.
            selectQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, QueryConstants.EQUAL));
            // Runs through CommonUtil.getPersistence() rather than DataAccess, and only the
            // RMPStorageRepository rows of the result are read.
            DataObject dobj  =  CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dobj.getRows("RMPStorageRepository");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                JSONObject repositoryInfo = new JSONObject();
                for(int columnId = 0; columnId < columnList.size(); columnId ++){
                    Column column = columnList.get(columnId);
                    // Every value is stored as a string, with null mapped to "", so each
                    // repository object carries the same key set whatever data is missing.
                    repositoryInfo.put(column.getColumnName(), row.get(column.getColumnName()) != null ? row.get(column.getColumnName()).toString() : "");
                }
                repositoryDetails.put(repositoryInfo);
            }

            retObj.put("REPOSITORIES", repositoryDetails);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Backup job success/Warning/Failed count
     * @return JSON object
     */
    public static JSONObject getBackupChartData(JSONObject inputJsonObject){
        // Builds per-schedule bar data. Schedules of the chosen exchange type, limited to one
        // account unless O365_ACCOUNT_ID is -1, become x-axis entries when their LAST_RUN_TIME
        // falls in the time window. For each such schedule, separate queries count its backup
        // operations by BACKUP_STATUS. The three series line up by index with SCHEDULE_NAMES.
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray runningSeries = new JSONArray();
            Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
            String organizationName = "";
            boolean getAllTenantsData = o365AccountID == -1;
            if (!getAllTenantsData) {
                organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
            }

            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),
                    Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);

            Criteria exchangeTypeCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
                    inputJsonObject.getInt("EXCHANGE_TYPE"), QueryConstants.EQUAL);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            query.addJoin(new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration",
                    joinCriteria, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
            // The false flag sorts by SCHEDULE_ID in descending order.
            query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "SCHEDULE_ID", false));

            // The window applies to the schedule's LAST_RUN_TIME, not to its operations. Every
            // operation of a kept schedule is counted, however old.
            Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"), "RMPO365BackupSchedule", "LAST_RUN_TIME");

            if (!getAllTenantsData)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),
                        o365AccountID, QueryConstants.EQUAL));

            // The exchange-type condition is ANDed last, after the optional account filter.
            query.setCriteria(criteria.and(exchangeTypeCriteria));
            DataObject backupSchedulesDobj = DataAccess.get(query);
            Iterator backupSchedulesIterator = backupSchedulesDobj.getRows("RMPO365BackupSchedule");
            while (backupSchedulesIterator.hasNext()) {
                Row scheduleRow = (Row) backupSchedulesIterator.next();
                if (getAllTenantsData) {
                    organizationName = TenantConfigurationServer.getO365AccountProps((Long) scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
                }
                scheduleNames.put(new JSONObject()
                        .put("x", scheduleRow.get("BACKUP_SCHEDULE_NAME").toString())
                        .put("ORGANIZATION_NAME", organizationName));

                // One query object is reused for every count below. Each setCriteria replaces the
                // previous condition, so every count combines this schedule's BACKUP_ID with only
                // its own status test.
                SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
                operationsQuery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
                Criteria backupIDCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), scheduleRow.get("BACKUP_ID"), QueryConstants.EQUAL);
                operationsQuery.setCriteria(backupIDCriteria);

                DataObject backupOperationsDobj = DataAccess.get(operationsQuery);
                int totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
                // size can report -1, which is treated as zero rows here and for each count below.
                totalBackupOperationsCount = totalBackupOperationsCount == -1 ? 0 : totalBackupOperationsCount;

                // BACKUP_STATUS 1 is counted as success.
                Criteria successOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 1,  QueryConstants.EQUAL));
                operationsQuery.setCriteria(successOpsCriteria);
                int successfulBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");;
                successfulBackupOperationsCount = successfulBackupOperationsCount == -1 ? 0 : successfulBackupOperationsCount;

                // failed operations: any status other than completed, running, 8, 10, 11 or 12
                Criteria failedOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 1,  QueryConstants.NOT_EQUAL));
                // Success takes 1 and running takes -1, so statuses 8, 10, 11 and 12 fall into
                // none of the three series.
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), -1, QueryConstants.NOT_EQUAL)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 8, QueryConstants.NOT_EQUAL)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 10, QueryConstants.NOT_EQUAL)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 11, QueryConstants.NOT_EQUAL)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), 12, QueryConstants.NOT_EQUAL)));
                operationsQuery.setCriteria(failedOpsCriteria);
                int failedBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");;
                failedBackupOperationsCount = failedBackupOperationsCount == -1 ? 0 : failedBackupOperationsCount;

                // BACKUP_STATUS -1 is counted as running.
                Criteria runningOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), -1, QueryConstants.EQUAL));
                operationsQuery.setCriteria(runningOpsCriteria);
                int runningBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");;
                // Uses < 0 rather than == -1, which has the same effect for a -1 result.
                runningBackupOperationsCount = runningBackupOperationsCount < 0 ? 0 : runningBackupOperationsCount;

                // Exactly one value per series is added for each schedule, which keeps the series
                // aligned with scheduleNames.
                successSeries.put(successfulBackupOperationsCount);
                failedSeries.put(failedBackupOperationsCount);
                runningSeries.put(runningBackupOperationsCount);
            }
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            // The running counts are charted under the warning label.
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data", runningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Gathers dashboard totals for one exchange type: accounts, mailboxes, licensed mailboxes,
     * backed-up mailboxes and summed backup size. The figures are narrowed to one account unless
     * accountName is "All". One SelectQuery is reused, with its criteria replaced and its joins
     * and columns extended step by step, so the steps depend on their order. A null accountName
     * throws at the first equals call and yields an empty object.
     */
    public static JSONObject getMailboxesData(int exchangeType, String accountName){
        JSONObject retObj = new JSONObject();
        Connection connection = null;
        DataSet dsub = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            // Columns of both tables are selected so that the DataObject also holds
            // RMPO365AccountConfiguration rows, which the organization count reads.
            query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

            Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),
                    Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT_ID"), QueryConstants.EQUAL);
            Join o365AccountIdJoin = new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration",	o365AccountIDCrit,	Join.INNER_JOIN);
            query.addJoin(o365AccountIdJoin);

            Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),
                    exchangeType, QueryConstants.EQUAL);
            exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration","IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(exchangeTypeCrit);
            // Counts account rows reached through a mailbox, so an account with no mailbox rows is
            // not included. This count ignores accountName.
            int totalOrgsCount = DataAccess.get(query).size("RMPO365AccountConfiguration");
            totalOrgsCount = totalOrgsCount == -1 ? 0 : totalOrgsCount;

            // Getting the total mailboxes count
            Criteria isDeletedCriteria = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
            // Mailbox types in UNSHOWABLE_MAILBOX_TYPES are excluded by the NOT_IN
            // condition, so they are not counted.
            Criteria countCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN);
            query.setCriteria(countCri.and(isDeletedCriteria));
            if(!accountName.equals("All")){
                // The account name is passed through QueryUtil.mickeyCriteriaEscape here, while
                // the later account filters in this method use it as given.
                countCri = countCri.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), QueryUtil.mickeyCriteriaEscape(accountName), QueryConstants.EQUAL));
            }
            // This call replaces the criteria set just above, and it is the one the mailbox count
            // uses.
            query.setCriteria(countCri.and(isDeletedCriteria));
            int totalMailboxesCount = DataAccess.get(query).size("RMPO365Mailboxes");
            totalMailboxesCount = totalMailboxesCount == -1 ? 0 : totalMailboxesCount;

            // getting the total licensed mailbox count
            int totalLicensedMailboxesCount = MailboxManagerServer.getLicensedMailboxCount(accountName.equals("All") ? null : new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0), exchangeType);
            // getLicensedMailboxCount receives null for "All", and otherwise an account-name
            // criteria with comparator 0. A -1 result is reported as 0.
            totalLicensedMailboxesCount = totalLicensedMailboxesCount == -1 ? 0 : totalLicensedMailboxesCount;

            // getting the total successfully backed-up mailboxes count
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "*"));
            // Adding this inner join to the same query means only mailboxes with at least one
            // RMPO365BackupObjects row can be counted next.
            Criteria mailboxIdCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), Column.getColumn("RMPO365BackupObjects","MAILBOX_ID"), QueryConstants.EQUAL);
            Join mailboxIdJoin = new Join("RMPO365Mailboxes", "RMPO365BackupObjects",	mailboxIdCrit,	Join.INNER_JOIN);
            query.addJoin(mailboxIdJoin);
            // Keeps backup objects whose O365_OBJ_ID is not null. This criteria starts from
            // exchangeTypeCrit, so it carries the account conditions but not the mailbox
            // IS_DELETED or MAILBOX_TYPE conditions used for the mailbox count.
            Criteria backedUpMailboxesCriteria = new Criteria(new Column("RMPO365BackupObjects", "O365_OBJ_ID"), null, QueryConstants.NOT_EQUAL);
            backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(exchangeTypeCrit);
            if(!accountName.equals("All")){
                backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, QueryConstants.EQUAL));
            }
            query.setCriteria(backedUpMailboxesCriteria);
            int totalSuccessfullyBackedupMailboxes = DataAccess.get(query).size("RMPO365Mailboxes");
            totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes == -1 ? 0 : totalSuccessfullyBackedupMailboxes;

            // getting the total backup size
            SelectQuery sizeQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
            // Sums BACKUP_SIZE under an alias so the aggregate can be read by name from the
            // DataSet.
            Column sizeColumn = new Column("RMPO365BackupOperation", "BACKUP_SIZE").summation();
            sizeColumn.setColumnAlias("BACKUP_SIZE_SUM");
            sizeQuery.addSelectColumn(sizeColumn);
            Join scheduleJoin = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[] {"BACKUP_ID"},
                    new String[] {"BACKUP_ID"}, Join.INNER_JOIN);
            Join accountJoin = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[] {"O365_ACCOUNT_ID"},
                    new String[] {"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            sizeQuery.addJoin(scheduleJoin);
            sizeQuery.addJoin(accountJoin);
            // From here on, exchangeTypeCrit also carries the account-name condition, which only
            // the size query uses.
            if(!accountName.equals("All")){
                exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, QueryConstants.EQUAL));
            }
            sizeQuery.setCriteria(exchangeTypeCrit);
            // No grouping columns are given, so the sum covers all matching operations together.
            List gbcList = new ArrayList();
            GroupByClause gbc = new GroupByClause(gbcList);
            sizeQuery.setGroupByClause(gbc);
            long totalBackupSize = 0;
            connection = RelationalAPI.getInstance().getConnection();
            // Runs through RelationalAPI on an explicit connection, so the aliased value can be
            // read from the raw DataSet.
            dsub = RelationalAPI.getInstance().executeQuery(sizeQuery, connection);
            while(dsub.next()){
                // A SUM over no rows is null and is skipped, so an account with no backup
                // operations reports a size of 0.
                if(dsub.getValue("BACKUP_SIZE_SUM") != null) {
                    totalBackupSize = totalBackupSize + Long.parseLong(dsub.getValue("BACKUP_SIZE_SUM").toString());
                }
            }

            // The keys are written only after every step succeeds. On any failure the caller gets
            // an empty object, with no EXIST key.
            retObj.put("NO_OF_ORGS", totalOrgsCount);
            retObj.put("EXIST", totalOrgsCount > 0);
            retObj.put("MAILBOXES_COUNT", totalMailboxesCount);
            retObj.put("LICENSED_MAILBOXES_COUNT", totalLicensedMailboxesCount);
            retObj.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes);
            retObj.put("BACKUP_SIZE", totalBackupSize);
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        } finally {
            // Closes the data set and the connection whether the method succeeded or failed.
            DBUtil.closeDataSetAndConnection(dsub, connection);
        }
        return retObj;
    }

    /**
     * Calls getMailboxesData for exchange types 1 and 2 and nests the results under TENANTS and
     * ORGANIZATIONS. Each call opens and closes its own connection and catches its own errors. A
     * failure in one leaves that key's object empty while the other is still filled.
     */
    public static JSONObject getOrganizationsData(String accountName){
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("TENANTS", getMailboxesData(1, accountName));
            retObj.put("ORGANIZATIONS", getMailboxesData(2, accountName));
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Lists the backup, restore or export operations of one account as rows keyed by shared
     * aliases such as IDENTIFIER, OPERATION_NAME, TIME, DURATION, STATUS and SUCCESS_COUNT, so the
     * summary charts read every type the same way. params may hold opType, pageNo, isAsc, opName
     * and limit. The query runs twice: first through the custom view manager to count totalRows
     * over the full range, then through RelationalAPI for the requested page.
     */
    public static JSONObject getOperationInfo(String accountName, JSONObject params){
        JSONObject operationInfo = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Only "Backup" and "Restore" are matched exactly; any other value, including a
            // differently cased one, selects the export table.
            String operationType = params.optString("opType", "Backup");
            int pageNo = params.optInt("pageNo", 1);
            operationInfo.put("pageNo", pageNo);
            JSONArray operations = new JSONArray();
            List<Column> columnList = new ArrayList<>();
            String tableName;
            SortColumn sortColumn;
            Criteria criteria = null;
            List<Join> joinList = new ArrayList<>();

            if(operationType.equals("Backup")) {
                tableName = "RMPO365BackupOperation";
                // isAsc defaults to false, so without it operations are listed highest identifier
                // first.
                sortColumn = new SortColumn(new Column(tableName, "BACKUP_IDENTIFIER"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_IDENTIFIER", "IDENTIFIER"));
                columnList.add(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_TIME", "TIME"));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_DURATION", "DURATION"));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_STATUS", "STATUS"));
                columnList.add(new Column("RMPO365BackupOperation", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365BackupOperation", "WARNING_COUNT", "WARNING_COUNT"));
                columnList.add(new Column("RMPO365BackupOperation", "FAILURE_COUNT", "FAILURE_COUNT"));

                joinList.add(new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN));
                joinList.add(new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN));

                if(params.has("opName")) {
                    // opName is a substring match on the schedule name, and the extra false
                    // argument is passed only in the backup case.
                    criteria = new Criteria(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"), params.optString("opName",""), QueryConstants.CONTAINS,false);
                }
            } else if (operationType.equals("Restore")) {
                tableName = "RMPO365RestoreOperation";
                sortColumn = new SortColumn(new Column(tableName, "RESTORE_IDENTIFIER"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER", "IDENTIFIER"));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_TIME", "TIME"));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_DURATION", "DURATION"));
                columnList.add(new Column("RMPO365RestoreOperation", "STATUS", "STATUS"));
                columnList.add(new Column("RMPO365RestoreOperation", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365RestoreOperation", "SKIPPED_COUNT", "SKIPPED_COUNT"));
                columnList.add(new Column("RMPO365RestoreOperation", "FAILURE_COUNT", "FAILURE_COUNT"));
                // BACKUP_ID comes from the backup operation joined on BACKUP_IDENTIFIER, so the
                // inner join leaves out any restore with no matching backup operation row.
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_ID", "BACKUP_ID"));

                joinList.add(new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"},
                        new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN));
                joinList.add(new Join("RMPO365RestoreOperation", "RMPO365BackupOperation", new String[]{"BACKUP_IDENTIFIER"},
                        new String[]{"BACKUP_IDENTIFIER"}, Join.INNER_JOIN));

                if(params.has("opName")) {
                    // The restore and export name filters use the three-argument Criteria form.
                    criteria = new Criteria(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME"), params.optString("opName",""), QueryConstants.CONTAINS);
                }
            } else {
                tableName = "RMPO365ExportOperation";
                sortColumn = new SortColumn(new Column(tableName, "EXPORT_IDENTIFIER"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_IDENTIFIER", "IDENTIFIER"));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_TIME", "TIME"));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_DURATION", "DURATION"));
                columnList.add(new Column("RMPO365ExportOperation", "STATUS", "STATUS"));
                columnList.add(new Column("RMPO365ExportOperation", "SUCCESSFUL_MAILBOXES_COUNT", "SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365ExportOperation", "MAILBOXES_COUNT", "TOTAL_COUNT"));

                joinList.add(new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"},
                        new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN));

                if(params.has("opName")) {
                    criteria = new Criteria(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME"), params.optString("opName",""), QueryConstants.CONTAINS);
                }
            }

            // only displaying data for the given organization
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumns(columnList);
            query.addSortColumn(sortColumn);
            for (int joinId = 0; joinId < joinList.size(); joinId++) {
                query.addJoin(joinList.get(joinId));
            }
            // The account filter is applied on every path with EQUAL, and it is ANDed with any
            // opName condition.
            Criteria accountCriteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, QueryConstants.EQUAL);
            if(criteria != null) {
                criteria = criteria.and(accountCriteria);
            } else {
                criteria = accountCriteria;
            }
            query.setCriteria(criteria);
            // The full range makes the count below cover every matching row before paging.
            query.setRange(DBUtil.FULL_RANGE);
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // totalRows is the row count of the unpaged query, so it does not depend on pageNo or
            // limit.
            operationInfo.put("totalRows", model.getRowCount());

            if (params.has("limit")) {
                // Row numbering starts at 1. With pageNo 3 and limit 25, the range starts at (3 -
                // 1) * 25 + 1 = 51 and returns up to 25 rows. Without limit, the full range set
                // above stays in effect.
                query.setRange(new Range((pageNo - 1) * params.getInt("limit") + 1, params.getInt("limit")));
            }
            // The paged query runs on a fresh connection, which the finally block closes.
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                JSONObject operation = new JSONObject();
                for (int columnId = 0; columnId < columnList.size(); columnId++) {
                    Column column = columnList.get(columnId);
                    // Values are read by alias. JSONObject.put removes the key for a null value,
                    // so an operation object leaves out any column that was null.
                    operation.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias()));
                }
                operations.put(operation);
            }
            operationInfo.put("OPERATIONS", operations);
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return operationInfo;
    }

    /**
     * Returns two licensed-mailbox counts for one account: "used" is built with comparator 0 and
     * "others" with comparator 1, and both pass -1 as the exchange type. Unlike the query-building
     * methods, it does not catch exceptions, so they reach the caller.
     */
    public static JSONObject getUsedLicenseCount(String accountName) throws Exception {
        JSONObject usedLicenseDetails = new JSONObject();
        usedLicenseDetails.put("used", MailboxManagerServer.getLicensedMailboxCount(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0), -1));
        usedLicenseDetails.put("others", MailboxManagerServer.getLicensedMailboxCount(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 1), -1));

        return usedLicenseDetails;
    }
}
