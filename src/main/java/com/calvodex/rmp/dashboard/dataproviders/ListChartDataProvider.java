/*
 * Builds the JSON model for a dashboard list widget showing up to ten recent operations for the
 * domain or account named in params. The layout's tab ids and the container name pick the source.
 * On the Active Directory and Azure AD tabs, a recent-actions container gets the last 30 days of
 * audit activity from RMPAuditActionServer. On the Exchange tab, a sorted union query runs over
 * O365 backup, restore and export operations. Each row becomes an alert typed success, attention
 * or critical, and missing data or an error yields a noDataErrorInfo entry.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.RMPAuditActionServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListChartDataProvider implements ComponentDataProvider
{
    /**
     * Returns false unconditionally; within this class the model is built only in getDataModel.
     */
    @Override
    public boolean isDataAvailable() {
        return false;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        // Collects the widget content: alertsList, noDataErrorInfo and refreshInterval, depending
        // on the path taken.
        JSONObject dataModel = new JSONObject();
        JSONObject data = new JSONObject();
        String domainName = null;

        // A missing or empty "domainName" leaves domainName null, which produces the no-data
        // message below instead of any lookup.
        if(params.has("domainName") && !params.getString("domainName").equalsIgnoreCase(""))
        {
            domainName = params.getString("domainName");
        }
        Container container = new Container();
        JSONArray alertsList = new JSONArray();
        try
        {
            // getLong and getInt throw when a key is missing or not numeric. That lands in the
            // outer catch and its "[INT. ERROR]" message, even when domainName is null, since
            // these reads come first.
            Long layoutId = params.getLong("LAYOUT_ID");
            // Maps tab label keys to their ids for this layout, so the tab comparisons below
            // depend on the layout rather than on fixed numbers.
            HashMap<String,Integer> tabIds = DashboardUtil.getTabIdsMap(layoutId);
            Long contId = params.getLong("containerId");
            int tabId = params.getInt("tabId");
            // The container's CONTAINER_NAME decides below whether the AD and Azure AD tabs fill a
            // list at all.
            JSONObject containerDetails = container.getDataModel(contId);
            String containerName = containerDetails.getString("CONTAINER_NAME");
            ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());

            if(domainName == null)
            {
                JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                data.put("noDataErrorInfo", noDataErrorInfo);
            }
            else
            {
                // containsKey guards the unboxing of tabIds.get, which would throw
                // NullPointerException for an absent key. A tab matching none of the three
                // branches gets no list and no message, only the refresh interval.
                if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId == tabIds.get("rmp.dashboard.active_directory"))
                {
                    // Only the recent actions container is filled; any other container on this tab
                    // gets neither alertsList nor noDataErrorInfo.
                    if(containerName.equalsIgnoreCase("rmp.dashboard.recent_actions"))
                    {
                        JSONObject filteringCriteria = new JSONObject();
                        int startIndex = 0;
                        // startIndex and endIndex bound an inclusive window over reportsData. With
                        // startIndex fixed at 0, the first rows returned are the ones shown.
                        int endIndex = -1;
                        filteringCriteria.put("SELECTED_TECHNICIANS",new JSONArray());
                        filteringCriteria.put("LOCAL_TECH_NAME","");
                        // Restricts the audit query to module 1 and names the domain as the
                        // audited object; the Azure AD branch differs mainly in module 8 and in
                        // its status mapping.
                        filteringCriteria.put("MODULE_IDS",new JSONArray().put(1));
                        filteringCriteria.put("OBJECT_NAME",params.getString("domainName"));
                        filteringCriteria.put("ACTION_CATEGORYIDS", new JSONArray().put(1).put(2).put(3).put(4));
                        filteringCriteria.put("FILTER_PARENT_LABEL","Last 30 days");
                        filteringCriteria.put("FILTER_CHILD_LABEL","");
                        // The parent range uses the START_TIME and END_TIME computed for the "Last
                        // 30 days" label, while the child range is left empty.
                        JSONObject actualDate  = DateUtil.getDateWithLabel("Last 30 days");
                        filteringCriteria.put("PARENT_START_TIME",actualDate.getString("START_TIME"));
                        filteringCriteria.put("PARENT_END_TIME",actualDate.getString("END_TIME"));
                        filteringCriteria.put("CHILD_START_TIME","");
                        filteringCriteria.put("CHILD_END_TIME","");
                        JSONArray reportsData = RMPAuditActionServer.getHDTActivityReportsData(filteringCriteria);

                        if(reportsData.isEmpty())
                        {
                            JSONObject noDataErrorInfo = new JSONObject();
                            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                            noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                            data.put("noDataErrorInfo", noDataErrorInfo);
                        }
                        else
                        {
                            // Caps the window at ten rows. With 25 rows endIndex becomes 9 and
                            // items 0 to 9 are shown; with 4 rows it becomes 3 and all four are
                            // shown.
                            if(startIndex + 9 < reportsData.length())
                            {
                                endIndex = startIndex + 9;
                            }
                            else
                            {
                                endIndex = reportsData.length() - 1;
                            }

                            for(int each = startIndex; each <= endIndex; each++) {
                                JSONObject alert = new JSONObject();
                                String alertsType = "success";
                                String operationStatus = reportsData.getJSONObject(each).getString("STATUS");
                                // Matching is case-insensitive: "PartiallyCompleted" or "modified"
                                // mark attention, the failed and interrupted keys mark critical,
                                // and every other status stays success.
                                if (operationStatus.equalsIgnoreCase("PartiallyCompleted") || operationStatus.equalsIgnoreCase("modified"))
                                    alertsType = "attention";
                                else if (operationStatus.equalsIgnoreCase("rmp.dashboard.failed") || operationStatus.equalsIgnoreCase("rmp.dashboard.interrupted"))
                                    alertsType = "critical";
                                alert.put("type", alertsType);
                                alert.put("domain", reportsData.getJSONObject(each).getString("ACTIVITY_OBJECT"));
                                alert.put("operationName", reportsData.getJSONObject(each).getString("ACTIVITY_NAME"));
                                alert.put("technician", reportsData.getJSONObject(each).getString("TECHNICIAN_NAME"));
                                alert.put("operationStatus", operationStatus);
                                alert.put("reportedTime", reportsData.getJSONObject(each).getString("AUDIT_TIME"));
                                alertsList.put(alert);
                            }
                            // alertsList is added only when rows exist, so this branch returns
                            // either a list or the no-data entry, never both.
                            data.put("alertsList", alertsList);
                        }
                    }
                }
                else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId == tabIds.get("rmp.dashboard.azure_ad"))
                {
                    if(containerName.equalsIgnoreCase("rmp.dashboard.recent_actions"))
                    {
                        JSONObject filteringCriteria = new JSONObject();
                        int startIndex = 0;
                        int endIndex = -1;
                        filteringCriteria.put("SELECTED_TECHNICIANS",new JSONArray());
                        filteringCriteria.put("LOCAL_TECH_NAME","");
                        filteringCriteria.put("MODULE_IDS",new JSONArray().put(8));
                        filteringCriteria.put("OBJECT_NAME",params.getString("domainName"));
                        filteringCriteria.put("ACTION_CATEGORYIDS",new JSONArray().put(1).put(2).put(3).put(4));
                        filteringCriteria.put("FILTER_PARENT_LABEL","Last 30 days");
                        filteringCriteria.put("FILTER_CHILD_LABEL","");
                        JSONObject actualDate  = DateUtil.getDateWithLabel("Last 30 days");
                        filteringCriteria.put("PARENT_START_TIME",actualDate.getString("START_TIME"));
                        filteringCriteria.put("PARENT_END_TIME",actualDate.getString("END_TIME"));
                        filteringCriteria.put("CHILD_START_TIME","");
                        filteringCriteria.put("CHILD_END_TIME","");
                        JSONArray reportsData = RMPAuditActionServer.getHDTActivityReportsData(filteringCriteria);

                        if(reportsData.isEmpty())
                        {
                            JSONObject noDataErrorInfo = new JSONObject();
                            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                            noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                            data.put("noDataErrorInfo", noDataErrorInfo);
                        }
                        else
                        {
                            // Same ten-row window as the AD branch: 12 rows give endIndex 9, 3
                            // rows give endIndex 2.
                            if(startIndex + 9 < reportsData.length())
                            {
                                endIndex = startIndex + 9;
                            }
                            else
                            {
                                endIndex = reportsData.length() - 1;
                            }
                            for(int each = startIndex; each <= endIndex; each++) {
                                JSONObject alert = new JSONObject();
                                String operationStatus = reportsData.getJSONObject(each).getString("STATUS");
                                // Unlike the AD branch, matching is case-sensitive and success is
                                // the narrow case: only the Success key, "Configured" and
                                // "Modified" give success, and every other status becomes
                                // critical.
                                alert.put("type", (operationStatus.equals("rmp.dashboard.Success") || operationStatus.equals("Configured") || operationStatus.equals("Modified")) ?  "success" : "critical");
                                alert.put("domain", reportsData.getJSONObject(each).getString("ACTIVITY_OBJECT"));
                                alert.put("operationName", reportsData.getJSONObject(each).getString("ACTIVITY_NAME"));
                                alert.put("technician",reportsData.getJSONObject(each).getString("TECHNICIAN_NAME"));
                                alert.put("operationStatus",operationStatus);
                                alert.put("reportedTime",reportsData.getJSONObject(each).getString("AUDIT_TIME"));
                                alertsList.put(alert);
                            }
                            data.put("alertsList", alertsList);
                        }
                    }
                }
                else if(tabIds.containsKey("rmp.dashboard.exchange") && tabId == tabIds.get("rmp.dashboard.exchange") )
                {
                    // Declared outside the try so the finally block can close both even when the
                    // query throws; both stay null if getConnection itself fails.
                    Connection connection = null;
                    DataSet dataSet = null;
                    try {
                        connection = RelationalAPI.getInstance().getConnection();
                        // Constant "TYPE" column telling which operation table each union row came from
                        Column backupType = Column.createFunction("DUMMY_COL", new Object[]{"Backup"});
                        backupType.setDataType("CHAR");
                        backupType.setColumnAlias("TYPE");
                        Column restoreType = Column.createFunction("DUMMY_COL", new Object[]{"Restore"});
                        restoreType.setDataType("CHAR");
                        restoreType.setColumnAlias("TYPE");
                        Column exportType = Column.createFunction("DUMMY_COL", new Object[]{"Export"});
                        exportType.setDataType("CHAR");
                        exportType.setColumnAlias("TYPE");
                        SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
                        backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
                        backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_TIME"));
                        backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_STATUS"));
                        backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "INITIATOR"));
                        backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"));
                        backupQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                        // The TYPE column comes last in each of the three selects, so it lines up
                        // across the union and later becomes operationName.
                        backupQuery.addSelectColumn(backupType);
                        // Keeps backups whose account name contains domainName. A backup reaches
                        // its account only through its schedule, hence the two inner joins, while
                        // restore and export rows join the account directly.
                        backupQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, QueryConstants.CONTAINS, false));
                        Join joinBackupSchedule = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[]{"BACKUP_ID"},
                                new String[]{"BACKUP_ID"}, Join.INNER_JOIN);
                        Join joinAccountConfiguration = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"},
                                new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
                        backupQuery.addJoin(joinBackupSchedule);
                        backupQuery.addJoin(joinAccountConfiguration);

                        SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
                        restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
                        restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_TIME"));
                        restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "STATUS"));
                        restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "INITIATOR"));
                        restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME"));
                        restoreQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                        restoreQuery.addSelectColumn(restoreType);
                        restoreQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, QueryConstants.CONTAINS, false));
                        Join joinAccount = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"},
                                new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
                        restoreQuery.addJoin(joinAccount);

                        SelectQuery exportQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
                        exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_IDENTIFIER"));
                        exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_TIME"));
                        exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "STATUS"));
                        exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "INITIATOR"));
                        exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME"));
                        exportQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                        exportQuery.addSelectColumn(exportType);
                        exportQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, QueryConstants.CONTAINS, false));
                        Join joinAccountExp = new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"},
                                new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
                        exportQuery.addJoin(joinAccountExp);

                        // Nests restore and export in one union and places that under the backup
                        // query. All three branches then share one column order: identifier, time,
                        // status, initiator, job name, account, type.
                        UnionQuery unionSubQuery = new UnionQueryImpl(restoreQuery, exportQuery, true);
                        UnionQuery unionQuery = new UnionQueryImpl(backupQuery, unionSubQuery, true);
                        // Limits the result to ten rows, newest first by BACKUP_TIME descending,
                        // so the ten come from all three tables together.
                        unionQuery.setRange(new Range(1, 10));
                        unionQuery.addSortColumn(new SortColumn("RMPO365BackupOperation", "BACKUP_TIME", false));

                        dataSet = RelationalAPI.getInstance().executeQuery(unionQuery, connection);
                        int rowCnt = 0;
                        while (dataSet.next()) {
                            JSONObject alert = new JSONObject();
                            // Union columns carry the backup query's names, so restore and export
                            // rows supply their STATUS, time and job name through BACKUP_STATUS,
                            // BACKUP_TIME and BACKUP_SCHEDULE_NAME as well.
                            int operationStatus = (Integer) dataSet.getValue("BACKUP_STATUS");
                            // Status 1 maps to success; 2, -1, -2 and -4 map to attention; any
                            // other code, such as 0 or 3, is critical. The readable status text
                            // comes from O365Constants.getBackupStatus.
                            alert.put("type", (operationStatus == 1) ? "success" : (operationStatus == 2 || operationStatus == -1 || operationStatus == -2 || operationStatus == -4) ? "attention" : "critical");
                            // Shown as the job or schedule name followed by the account in
                            // parentheses, for example "Nightly(sales)".
                            alert.put("domain", dataSet.getAsString("BACKUP_SCHEDULE_NAME") + "(" + dataSet.getAsString("O365_ACCOUNT") + ")");
                            alert.put("operationName", dataSet.getAsString("TYPE"));
                            alert.put("technician", dataSet.getAsString("INITIATOR"));
                            alert.put("operationStatus", O365Constants.getBackupStatus(operationStatus));
                            alert.put("reportedTime", DateTimeUtil.formatDate(dataSet.getAsTimestamp("BACKUP_TIME")));
                            alertsList.put(alert);
                            rowCnt++;
                        }
                        // The counter distinguishes an empty result from a filled one, since the
                        // data set is walked only once.
                        if(rowCnt == 0){
                            JSONObject noDataErrorInfo = new JSONObject();
                            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                            noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                            data.put("noDataErrorInfo", noDataErrorInfo);
                        }
                    }
                    catch(Exception e){
                        // A query failure is logged here and does not reach the outer catch, so
                        // this tab keeps refreshInterval and gets no error message.
                        LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetchin data set:" + LogWriter.getStackTrace(e));
                    }
                    finally{
                        DBUtil.closeDataSetAndConnection(dataSet, connection);
                        // Runs even after a failure, so this tab always returns alertsList, empty
                        // or partly filled, possibly next to a no-data entry.
                        data.put("alertsList", alertsList);
                    }

                }
            }
            // Set on every path that does not throw out of the outer try, including the
            // null-domain case.
            data.put("refreshInterval", 30);
        }
        catch (Exception ex)
        {
            // Replaces the normal content with a literal message rather than a resource key;
            // refreshInterval is not set on this path.
            LogWriter.dashboard.severe("Exception at ListChartDataProvider: " + LogWriter.getStackTrace(ex));
            JSONObject noDataErrorInfo = new JSONObject();
            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            noDataErrorInfo.put("message", "No data available [INT. ERROR]");
            data.put("noDataErrorInfo", noDataErrorInfo);
        }
        // The wrapper is returned on every path, and NAME selects the list-chart view.
        dataModel.put("DATA", data);
        dataModel.put("NAME", "dashboard/list-chart");
        dataModel.put("responseType", "JSON");
        return dataModel;
    }
    /**
     * Enum without constants that only holds the three alert type strings, which getDataModel
     * writes as literals.
     */
    private enum AlertsType
    {
        ;

        public static final String ATTENTION = "attention";
        public static final String CRITICAL = "critical";
        public static final String SUCCESS = "success";
    }
}
