/*
 * Supplies dashboard data. It clones, looks up and deletes layout rows, records backup task steps,
 * and turns a domain's operation, backup, restore and step records into JSON arrays and objects
 * for widgets. It also writes HTML notices or chart JSON straight to a servlet response. Most
 * methods build a SelectQuery from Criteria and Joins, then read it either as a persistence
 * DataObject or as a RelationalAPI DataSet whose data set and connection are closed in a finally
 * block. The only state this class holds is the cached tab-name map and its layout id, which
 * change together under the class lock. Most methods catch their exceptions, log or print them,
 * and return an empty container or a sentinel such as -1, 0 or null, so callers have to check
 * results.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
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
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.backupexplorer.GetBackupListByCount;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.client.SummaryHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUtil {
    /**
     * Unit codes returned by generateFormat and mapped to a divisor in generateBMRGraph. The
     * values rise with the unit, so generateBMRGraph can keep the largest code seen across all
     * sizes with a plain greater-than test.
     */
    public static final int KILO_BYTES = 1;
    public static final int MEGA_BYTES = 2;
    public static final int GIGA_BYTES = 3;
    /**
     * Cache of TAB_NAME to TAB_ID for the single layout recorded in adsLayoutId. Both fields are
     * read and replaced only inside the synchronized getTabIdsMap, so they change together under
     * the class lock.
     */
    private static HashMap<String, Integer> tabIds = null;
    /**
     * Layout id that the cached tabIds belong to. It is null until the first call, which forces
     * the first lookup to load from LayoutBean.
     */
    private static Long adsLayoutId = null;

    /**
     * Serves repeated calls for the same layout from the cache and otherwise reloads, so only one
     * layout is held at a time and alternating between two ids reloads on every switch. The map
     * returned is the shared cache object, so a caller that edits it changes what later callers
     * receive. When two tabs share a TAB_NAME, the one iterated last keeps the entry.
     */
    public static synchronized HashMap<String, Integer> getTabIdsMap(final long layoutId) {
        if ((DashboardUtil.adsLayoutId != null) && (DashboardUtil.tabIds != null) && (layoutId == DashboardUtil.adsLayoutId)) {
            return DashboardUtil.tabIds;
        }
        DashboardUtil.adsLayoutId = layoutId;
        final LayoutBean layoutBean = new LayoutBean();
        final JSONObject tabs = layoutBean.getTabs(layoutId);
        // A new map is created rather than clearing the old one, so a map handed out for an
        // earlier layout keeps its contents after the switch.
        DashboardUtil.tabIds = new HashMap<String, Integer>();
        final Iterator<String> iterator = tabs.keySet().iterator();
        while (iterator.hasNext()) {
            // Keys of the tabs object are looked up as strings. Each value must carry TAB_NAME and
            // TAB_ID, otherwise getString or getInt throws and, with no catch in this method, the
            // exception reaches the caller.
            final JSONObject tab = tabs.getJSONObject(String.valueOf(iterator.next()));
            DashboardUtil.tabIds.put(tab.getString("TAB_NAME"), tab.getInt("TAB_ID"));
        }
        return DashboardUtil.tabIds;
    }

    // deletes the layout with the given id
    public static synchronized boolean deleteLayout(long layoutId) {
        // Being static synchronized, this shares the class lock with getTabIdsMap and
        // cloneRmpDefaultLayout, so none of these three run at the same time.
        try {

            // Loads the ADSLayout rows whose LAYOUT_ID matches. The DataObject is edited and
            // written back through update, so the row is removed from storage only when update
            // succeeds.
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout",
                    new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));

            // No matching layout means nothing to delete, and that is reported as false rather
            // than as an error.
            if (dataObject.isEmpty())
                return false;

            // Only the first matched row is marked deleted; LAYOUT_ID is treated as identifying a
            // single layout.
            Row matchedFirstRow = dataObject.getFirstRow("ADSLayout");
            dataObject.deleteRow(matchedFirstRow);
            CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            return true;
        } catch (Exception ex) {
            // Any persistence failure is logged and turns into the false return below, so callers
            // cannot tell a missing layout from a failed delete.
            LogWriter.dashboard.severe("Exception at rmp.deleteLayout: " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    // clones the default admin layout for the given user
    public static synchronized long cloneRmpDefaultLayout(final Long dstnUserId) {
        // Stays -1 when the template has no tabs or when cloning fails before the layout row is
        // stored. Once that row is stored, this holds the new id, so an exception during the tab
        // copy still returns that id with only the tabs copied so far.
        long newLayoutId = -1;
        try {

            // The template is the layout named rmp_default_layout owned by the admin user from
            // RMPTechnicianHandler. Its DataObject holds the layout, tab and tab-container rows
            // that are copied below.
            final DataObject dobject = CustomizationHandler.getLayoutDataObject(
                    RMPTechnicianHandler.getAdminUserId(), "rmp_default_layout");
            // A template without ADSLayoutTabs rows yields no clone at all, not an empty layout.
            if (!dobject.containsTable("ADSLayoutTabs")) {
                return newLayoutId;
            }
            // Rows are persisted in separate batches, each in a freshly constructed DataObject,
            // because child rows need ids that are generated when their parent is added.
            DataObject neodobject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            final JSONObject newTabsCons = new JSONObject();
            // insert layout table data
            Row row = dobject.getFirstRow("ADSLayout");
            // The template row itself is retargeted to the destination user and renamed
            // rmp_layout_<userId>, e.g. rmp_layout_42. copyRow then duplicates it, leaving out
            // LAYOUT_ID.
            row.set("USER_ID", dstnUserId);
            row.set("LAYOUT_NAME", "rmp_layout_" + dstnUserId);
            row = CustomizationHandler.copyRow(row, "ADSLayout", new String[] { "LAYOUT_ID" });
            neodobject.addRow(row);
            // The layout row is added on its own so that LAYOUT_ID can be read back from the row
            // right after. Every tab and LHS row below needs that id.
            CommonUtil.getPersistence(new boolean[0]).add(neodobject);
            neodobject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
            final long layoutId = (long) row.get("LAYOUT_ID");
            newLayoutId = layoutId;
            // Only a starting value: each tab sets pId from the template before it is written into
            // a row.
            long pId = 1;
            // create tabslhs table, TabVsContainer
            final Iterator iterator = dobject.getRows("ADSLayoutTabs");
            while (iterator.hasNext()) {
                // create tabs table data
                row = (Row) iterator.next();
                // Each template tab row is pointed at the new layout, copied without TAB_ID and
                // added alone, so its new TAB_ID can be read back immediately afterwards.
                row.set("LAYOUT_ID", layoutId);
                // The template TAB_ID is kept because the template's LHS priority and its
                // container rows are keyed by it.
                final long oldTabId = (long) row.get("TAB_ID");
                row = CustomizationHandler.copyRow(row, "ADSLayoutTabs", new String[] { "TAB_ID" });
                neodobject.addRow(row);
                CommonUtil.getPersistence(new boolean[0]).add(neodobject);
                neodobject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                final long tabId = (long) row.get("TAB_ID");
                // The priority is fetched as text by the old tab id and parsed. A value that is
                // not a number throws and ends the clone through the catch below.
                pId = Long.parseLong(TabsHandler.getLHSTabDetails(oldTabId, "PRIORITY_ID"));
                // create tab lhs data
                row = new Row("ADSLayoutLHS");
                row.set("LAYOUT_ID", layoutId);
                row.set("TAB_ID", tabId);
                row.set("PRIORITY_ID", pId);
                neodobject.addRow(row);
                // The container links of the template tab are filtered in memory from the already
                // loaded template DataObject; no extra query runs.
                final Criteria criteria = new Criteria(
                        Column.getColumn("ADSTabVsContainer", "TAB_ID"), oldTabId,
                        QueryConstants.EQUAL);
                final Iterator it2 = dobject.getRows("ADSTabVsContainer", criteria);
                while (it2.hasNext()) {
                    final Row oldRow = (Row) it2.next();
                    // The new link reuses the template's CONTAINER_ID with the new tab id.
                    // Containers are therefore shared between template and clone, while position,
                    // priority and header flag are copied.
                    row = new Row("ADSTabVsContainer");
                    row.set("CONTAINER_ID", oldRow.get("CONTAINER_ID"));
                    row.set("TAB_ID", tabId);
                    row.set("X_COORDINATE", oldRow.get("X_COORDINATE"));
                    row.set("Y_COORDINATE", oldRow.get("Y_COORDINATE"));
                    row.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
                    row.set("IS_HEADER", oldRow.get("IS_HEADER"));
                    neodobject.addRow(row);
                    // Records which new tab each template container now sits in, keyed by the
                    // container id as a string, for widget cloning. A container linked from two
                    // template tabs maps to the tab processed last.
                    newTabsCons.put(String.valueOf(oldRow.get("CONTAINER_ID")), tabId);
                }
            }
            // clone the widgets of the layout
            neodobject = WidgetOptions.cloneWidgets(layoutId, dobject, neodobject, newTabsCons);
            CommonUtil.getPersistence(new boolean[0]).add(neodobject);
        } catch (Exception e) {
            LogWriter.dashboard.severe("Exception caught at rmp.cloneLayout(): " + e.getMessage());
            e.printStackTrace();
        }
        return newLayoutId;
    }

    /**
     * Finds a layout owned by userId that has no LAYOUT_GROUP_ID, optionally narrowed by name
     * using whichever comparison constant the caller passes, such as EQUAL. The name filter
     * applies only when both the name and the constant are given. When several rows match, the
     * first one in the DataObject wins. A boxed -1 is returned when none match or the lookup
     * fails.
     */
    public static Long getLayoutId(final long userId, final String layoutName,
            final Integer layoutNameQueryConstant) {
        long layoutId = -1;
        try {
            Criteria criteria = new Criteria(
                    Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(
                    Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
            if ((layoutName != null) && (layoutNameQueryConstant != null)) {
                criteria = criteria.and(new Criteria(
                        Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName,
                        layoutNameQueryConstant));
            }
            // This CommonUtil comes from a different package than the imported one. It is
            // referenced by its full name because the simple name already refers to the imported
            // class.
            final DataObject dataobject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence(new boolean[0])
                    .get("ADSLayout", criteria);
            if (!dataobject.isEmpty()) {
                final Row row = dataobject.getFirstRow("ADSLayout");
                layoutId = (long) row.get("LAYOUT_ID");
            }
        } catch (final Exception ex) {
            LogWriter.dashboard.severe("Exception at getLayoutId: " + ex.getMessage());
            ex.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Returns JSON text, not a JSONObject, shaped as a two-element array. The first element is
     * {"d": domainId - 1}, e.g. domainId 3 gives "d":2. The second bundles the info box array, the
     * domain's object counts and an infoboxWarning entry. The pieces are joined as strings, so if
     * building the second element throws, the result is just [{"d":2}].
     */
    public static Object getBackupInfo(final long domainId) {
        JSONObject properties = new JSONObject();
        // Fallback body; it stays "[]" only if the very first put throws, giving "[[]]" as the
        // result.
        String json = "[]";
        try {
            properties.put("d", domainId - 1);
            json = properties.toString();
            properties = new JSONObject();
            properties.put("infobox", getInfoBoxObject(domainId));
            properties.put("objectDetails", ADObjectsUtil.getObjectsCount(domainId));
            final JSONArray warnings = new JSONArray();
            // org.json wraps the empty list as a nested array, so infoboxWarning serialises as
            // [[]]: one warning group with no entries.
            warnings.put(new ArrayList());
            properties.put("infoboxWarning", warnings);
            json += "," + properties.toString();
        } catch (final Exception e) {
            LogWriter.dashboard.severe(
                    String.format("DashboardUtil.GetBackupInfo %s %s", domainId, e));
        }
        return "[" + json + "]";
    }

    /**
     * Counts the recovery rows of one operation and returns exactly [successCount, failCount] when
     * it succeeds. Any exception leaves the array empty, so callers should check its length before
     * reading it.
     */
    public static JSONArray getDataForRestore(final long opId) {
        final JSONArray retObj = new JSONArray();
        try {
            Long successCount = 0L;
            Long failCount = 0L;
            final Table table = Table.getTable("RMPObjRecoveryInfo");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            final Criteria idCriteria = new Criteria(
                    Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), opId,
                    QueryConstants.EQUAL);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "*"));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator iterator = obj.getRows("RMPObjRecoveryInfo");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final JSONObject operationInfo = new JSONObject();
                // SUCCESS is read through toString and parseBoolean, so only a value whose text is
                // "true" in any letter case counts as success and anything else counts as failure.
                // A null value throws and empties the result.
                final Boolean status = Boolean.parseBoolean(row.get("SUCCESS").toString());
                operationInfo.put("status", status);
                // The counts are kept as boxed Longs and go into the JSON array in this fixed
                // order: successes first, then failures.
                if (status) {
                    successCount = successCount + 1L;
                } else {
                    failCount = failCount + 1L;
                }
            }
            retObj.put(successCount);
            retObj.put(failCount);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return retObj;
    }

    /**
     * Counts the recovery rows of an operation per object type with a GROUP BY query. The success
     * argument picks the filter: "success" keeps SUCCESS true, "all" keeps every row, and any
     * other text keeps SUCCESS false. Each group becomes a key "object" plus the id from
     * ObjectType.parse, mapped to the count; e.g. three matching rows of one type give
     * {"object<id>": 3}. Errors leave whatever keys were already put.
     */
    public static JSONObject getDataForRestoreTable(final long opId, final String success) {
        final JSONObject returnValue = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        Long objType = 1L;
        int objCount = 0;
        try {
            final Table table = Table.getTable("RMPObjRecoveryInfo");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE"));
            final GroupByColumn gbc = new GroupByColumn(
                    Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE"), false);
            final List<GroupByColumn> gbcs = new ArrayList<GroupByColumn>();
            gbcs.add(gbc);
            final Criteria idCriteria = new Criteria(
                    Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), opId,
                    QueryConstants.EQUAL);
            Criteria successCriteria;
            // Both criteria are built before the "all" check; for "all" the success criterion is
            // simply left out below.
            if (success.equalsIgnoreCase("success")) {
                successCriteria = new Criteria(
                        Column.getColumn("RMPObjRecoveryInfo", "SUCCESS"), true,
                        QueryConstants.EQUAL);
            } else {
                successCriteria = new Criteria(
                        Column.getColumn("RMPObjRecoveryInfo", "SUCCESS"), false,
                        QueryConstants.EQUAL);
            }
            // Grouping by OBJECT_TYPE, together with the COUNT column added below, makes each
            // result row a (type, count) pair, read by position 1 and 2.
            query.setGroupByClause(new GroupByClause(gbcs));
            if (!success.equalsIgnoreCase("all")) {
                query.setCriteria(idCriteria.and(successCriteria));
            } else {
                query.setCriteria(idCriteria);
            }

            query.addSelectColumn(
                    Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE").count());
            // The query runs through RelationalAPI with an explicit connection because a grouped
            // count is not a table row. The finally block closes both the data set and the
            // connection, even on error.
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                objType = (Long) dataSet.getValue(1);
                // The raw type value goes through ObjectType.parse, and the key is built from the
                // id of the parsed ObjectType.
                final Long parsedObjType = ObjectType.parse(objType).id;
                objCount = (Integer) dataSet.getValue(2);
                returnValue.put("object" + parsedObjType.toString(), objCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnValue;
    }

    /**
     * Returns the stored BACKUP_TYPE of the full-backup record for an operation. It returns -1
     * when there is no such record or the lookup fails; getOperationInfoData uses the same -1 for
     * a missing backup type.
     */
    public static Long getBackupType(final Long operationId) {
        Long returnBackupType = -1L;
        try {
            final SelectQueryImpl query = new SelectQueryImpl(
                    Table.getTable("RMPFullBackupInfo"));
            query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"));
            final Criteria criteria = new Criteria(
                    Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId,
                    QueryConstants.EQUAL);
            query.setCriteria(criteria);
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!obj.isEmpty()) {
                final Row row = obj.getFirstRow("RMPFullBackupInfo");
                // The value is parsed from its text, so any numeric column type converts to Long.
                returnBackupType = Long.parseLong(row.get("BACKUP_TYPE").toString());
            } else {
                return returnBackupType;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnBackupType;
    }

    /**
     * Builds one operation's details by joining domain configuration to both full-backup info and
     * operation info on DOMAIN_ID, filtered by the operation id. Both joins are inner, so an
     * operation whose domain lacks either row returns nothing. The first row access then fails,
     * the error is logged, and an empty or partly filled object is returned. Keys include
     * OPERATION_TYPE, TOTAL_OBJECTS, DOMAIN_NAME, STATUS, START_TIME, TIME_TAKEN, INITIATOR,
     * OPERATION_ID, DOMAIN_ID and START_TIMESTAMP.
     */
    public static JSONObject getOperationInfoById(final Long operationId) {
        final JSONObject operationInfo = new JSONObject();
        try {
            final SelectQuery query = new SelectQueryImpl(
                    Table.getTable("RMPDomainConfiguration"));
            final Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId,
                    QueryConstants.EQUAL);
            final Criteria criteria1 = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"),
                    (Object) Column.getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"),
                    QueryConstants.EQUAL);
            final Criteria criteria2 = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID", "DOMAIN_ID"),
                    (Object) Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID", "DOMAIN_ID"),
                    QueryConstants.EQUAL);
            final Join join = new Join("RMPDomainConfiguration", "RMPFullBackupInfo",
                    new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);
            final Join join2 = new Join("RMPDomainConfiguration", "RMPOperationInfo",
                    new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join2);
            query.setCriteria(criteria);
            query.addSelectColumn(
                    Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID", "DOMAIN_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE", "BACKUP_TYPE"));
            query.addSelectColumn(
                    Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME",
                    "DOMAIN_NAME"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID", "DOMAIN_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE", "OPERATION_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "COUNTS", "COUNTS"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "START_TIME", "START_TIME"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "TIME_TAKEN", "TIME_TAKEN"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS", "STATUS"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "STATUS_ID", "STATUS_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "INITIATOR", "INITIATOR"));
            // Rows are sorted newest start first in SQL, then re-sorted in memory below by
            // OPERATION_ID descending. getFirstRow on RMPOperationInfo therefore takes the highest
            // operation id present.
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            obj.sortRows("RMPOperationInfo", new SortColumn[] {
                    new SortColumn("RMPOperationInfo", "OPERATION_ID", false) });
            // The domain row and the operation row are taken separately from the joined
            // DataObject, each as the first row of its own table.
            final Row row = obj.getFirstRow("RMPDomainConfiguration");
            final Row row1 = obj.getFirstRow("RMPOperationInfo");
            operationInfo.put("OPERATION_TYPE", row1.get("OPERATION_TYPE"));
            operationInfo.put("TOTAL_OBJECTS", row1.get("COUNTS"));
            operationInfo.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
            operationInfo.put("STATUS", row1.get("STATUS"));
            // START_TIME is converted for display from its string form by DateUtil; the raw
            // Timestamp is also kept under START_TIMESTAMP.
            operationInfo.put("START_TIME",
                    DateUtil.timestampToDate(row1.get("START_TIME").toString()));
            operationInfo.put("TIME_TAKEN", TimeUnit.MILLISECONDS.toMinutes((long) row1.get("TIME_TAKEN")) + " Minutes");
            operationInfo.put("INITIATOR", row1.get("INITIATOR"));
            operationInfo.put("OPERATION_ID", row1.get("OPERATION_ID"));
            operationInfo.put("STATUS", row1.get("STATUS"));
            operationInfo.put("DOMAIN_ID", row1.get("DOMAIN_ID"));
            final Timestamp timStmp = (Timestamp) row1.get("START_TIME");

            // TIME_TAKEN is in milliseconds and is split into whole minutes and leftover seconds.
            // E.g. 125000 ms is 125 s, giving mins 2 and secs 5 and the text "2 Minutes 5 secs".
            Long secs = ((Long) row1.get("TIME_TAKEN")/1000)%60;
            Long mins = ((Long) row1.get("TIME_TAKEN")/1000)/60;


            String timeTaken = "";
            if(mins > 0){
                timeTaken = mins + " Minutes";
            }
            if(secs > 0){
                timeTaken = timeTaken + " " + secs + " secs";
            } else {
                timeTaken = timeTaken + "1 secs";
            }
            // This replaces the TIME_TAKEN value put earlier, so callers see the
            // minutes-and-seconds text.
            operationInfo.put("TIME_TAKEN", timeTaken);

            operationInfo.put("START_TIMESTAMP", row1.get("START_TIME"));
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getOperationInfoById %s %s", operationId, e));
        }
        return operationInfo;
    }

    /**
     * Returns one page of a domain's operations, newest start first, skipping unstarted operations
     * and the Retention and DCFullBackup types. The left join to full-backup info keeps operations
     * that have no backup record; their BACKUP_TYPE is null and is sent as -1. Each row becomes
     * [type, counts, status, UTC start, formatted duration, initiator, operation id, status id,
     * domain id, backup type]. getTotalOperationsCount applies the same filters to give the total.
     */
    public static JSONArray getOperationInfoData(final Long domainId, final int rangeStart,
            final int limit) {
        final JSONArray infoTable = new JSONArray();
        try {
            final ArrayList<Integer> operationTypesToExclude = new ArrayList<Integer>();
            // Types are stored as enum ordinals, so the exclusion list holds ordinals. Reordering
            // those enum constants would change which rows are skipped.
            operationTypesToExclude.add(OperationType.Retention.ordinal());
            operationTypesToExclude.add(OperationType.DCFullBackup.ordinal());
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.UnStarted.ordinal(), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    operationTypesToExclude.toArray(), QueryConstants.NOT_IN);
            final Criteria criteria1 = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"),
                    (Object) Column.getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"),
                    QueryConstants.EQUAL);
            final Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, Join.LEFT_JOIN);
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(
                    Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE", "BACKUP_TYPE"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID", "DOMAIN_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE", "OPERATION_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "COUNTS", "COUNTS"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "START_TIME", "START_TIME"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "TIME_TAKEN", "TIME_TAKEN"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS", "STATUS"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "STATUS_ID", "STATUS_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPOperationInfo", "INITIATOR", "INITIATOR"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            // rangeStart and limit go to Range unchanged; the query layer applies the page window,
            // not this loop.
            query.setRange(new Range(rangeStart, limit));
            // Runs through the TableViewManager bean so the result arrives as a table model. The
            // indexes used below assume its columns follow the select order: 0 BACKUP_TYPE, 1
            // DOMAIN_ID, 2 OPERATION_ID, 3 OPERATION_TYPE, 4 COUNTS, 5 START_TIME, 6 TIME_TAKEN, 7
            // STATUS, 8 STATUS_ID, 9 INITIATOR.
            final CustomViewRequest cvRequest = new CustomViewRequest(query);
            final CustomViewManager cvManager = (CustomViewManager) BeanUtil
                    .lookup("TableViewManager");
            final ViewData viewData = cvManager.getData(cvRequest);
            final CVTableModel model = (CVTableModel) viewData.getModel();
            final int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; ++i) {
                final JSONArray operationInfo = new JSONArray();
                // The output order differs from the column order: type, counts and status come
                // first, read from model columns 3, 4 and 7.
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 3).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 4).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 7).toString()));
                operationInfo.put(DateUtil.getUtcDate((Timestamp) model.getValueAt(i, 5)));
                long timeTaken;
                // Durations are shown in seconds, and a positive time under one second is rounded
                // up to 1. E.g. 400 ms gives 0 s and becomes 1, while 0 ms stays 0.
                timeTaken = TimeUnit.MILLISECONDS.toSeconds((long) model.getValueAt(i, 6));
                if((Long) model.getValueAt(i, 6) > 0 && timeTaken == 0){
                    timeTaken = 1;
                }
                operationInfo.put(GeneralUtil.formatTimeUnit(timeTaken));
                operationInfo.put((Object) model.getValueAt(i, 9).toString());
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 2).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 8).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 1).toString()));
                // Null here means the left join found no full-backup record. It is sent as -1, the
                // same value getBackupType returns when the record is missing.
                if (model.getValueAt(i, 0) != null) {
                    operationInfo.put(Integer.parseInt(model.getValueAt(i, 0).toString()));
                } else {
                    operationInfo.put(-1);
                }
                infoTable.put((Object) operationInfo);
            }

        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getOperationInfoData %s %s", domainId, e));
        }

        return infoTable;
    }

    /**
     * Finds when the most recent earlier backup ran. It looks at the domain's Backup operations
     * with STATUS_ID BackedUpObjects, an OPERATION_ID smaller than backupId, and a full-backup
     * record of type Sync or InitBackup. It takes the latest START_TIME among them and formats it
     * with DateUtil.getWhenChangedDateFormat. Returns null when no such operation exists or the
     * query fails.
     */
    public static String getLastIncBackupTime(final Long domainId, final Long backupId) {
        String lastTime = null;
        try {
            final ArrayList backupTyp = new ArrayList();
            backupTyp.add(BackupType.Sync.ordinal());
            backupTyp.add(BackupType.InitBackup.ordinal());
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    OperationType.Backup.ordinal(), QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS_ID"),
                    StatusId.BackedUpObjects.value, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                    backupId, QueryConstants.LESS_THAN);
            final Criteria criteria1 = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"),
                    (Object) Column.getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"),
                    QueryConstants.EQUAL);
            // This criterion is on the joined table, so it takes effect only through the inner
            // join below. That join also drops operations that lack a full-backup record.
            criteria = criteria.and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"),
                    backupTyp.toArray(), QueryConstants.IN);
            final Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, Join.INNER_JOIN);
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            // Descending START_TIME makes the first row the latest one, and only that row is read.
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator iterator = obj.getRows("RMPOperationInfo");
            if (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final Timestamp timStmp = (Timestamp) row.get("START_TIME");
                lastTime = DateUtil.getWhenChangedDateFormat(new Date(timStmp.getTime()));
            }
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getLastIncBackupTime %s %s", domainId, e));
        }
        return lastTime;
    }

    /**
     * Tells whether backupId would be the first incremental backup after its full backup. It looks
     * for any successful Sync backup with an id strictly between the full backup id and backupId.
     * E.g. with full backup 10 and backupId 15, a Sync backup at 12 gives false, and none among 11
     * to 14 gives true. False is also returned when no full backup id is found or on error.
     */
    public static boolean isFirstIncBackup(final Long domainId, final Long backupId) {
        boolean isFirstInc = false;
        try {
            final Long fullBackupId = BackupUtil.getFullBackupId(domainId, backupId);
            // Zero means no full backup was found. A null from getFullBackupId would throw on
            // unboxing here and end up as false through the catch.
            if (fullBackupId == 0) {
                LogWriter.dashboard.severe(String.format(
                        "DashboardUtil.isFirstIncBackup %s canoot find the full backupid",
                        domainId));
                return isFirstInc;
            }
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    OperationType.Backup.ordinal(), QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS_ID"),
                    StatusId.BackedUpObjects.value, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                    backupId, QueryConstants.LESS_THAN);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                    fullBackupId, QueryConstants.GREATER_THAN);
            final Criteria criteria1 = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"),
                    (Object) Column.getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"),
                    QueryConstants.EQUAL);
            // Only Sync backups count as earlier incrementals; InitBackup or Fullbackup rows in
            // the id range are ignored.
            criteria = criteria.and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.Sync.ordinal(),
                    QueryConstants.EQUAL);
            final Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, Join.INNER_JOIN);
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator iterator = obj.getRows("RMPOperationInfo");
            // Only existence matters, so the rows themselves are never read.
            if (!iterator.hasNext()) {
                isFirstInc = true;
            }
            return isFirstInc;
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.isFirstIncBackup %s %s", domainId, e));
            return isFirstInc;
        }
    }

    /**
     * Pages a domain's operations with unconverted column values for client sync, newest start
     * first. Unlike getOperationInfoData, it excludes only Retention, keeps unstarted and
     * DCFullBackup operations, sends TIME_TAKEN as stored and has no backup type. Each row is
     * [type, counts, status, UTC start, time taken, initiator, operation id, status id, domain
     * id].
     */
    public static JSONArray getOperationInfoDataForClientSync(final Long domainId,
            final int rangeStart, final int limit) {
        final JSONArray infoTable = new JSONArray();
        try {

            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    OperationType.Retention.ordinal(), QueryConstants.NOT_EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            query.setRange(new Range(rangeStart, limit));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator iterator = obj.getRows("RMPOperationInfo");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final JSONArray operationInfo = new JSONArray();
                operationInfo.put(row.get("OPERATION_TYPE"));
                operationInfo.put(row.get("COUNTS"));
                operationInfo.put(row.get("STATUS"));
                operationInfo.put(DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
                operationInfo.put(row.get("TIME_TAKEN"));
                operationInfo.put(row.get("INITIATOR"));
                operationInfo.put(row.get("OPERATION_ID"));
                operationInfo.put(row.get("STATUS_ID"));
                operationInfo.put(row.get("DOMAIN_ID"));
                infoTable.put((Object) operationInfo);
            }
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getOperationInfoDataForClientSync %s %s", domainId, e));
        }
        return infoTable;
    }

    /**
     * Builds the info-box array for a domain: [TOTAL_BACKUP, next sync time in UTC, newer backup,
     * older backup, object counts, restore count]. The two backup entries come from the stats
     * row's oldest and latest backup ids, with their start times converted to UTC. When the domain
     * has no stats row, the array stays empty. When the operation lookup finds no rows, reading
     * its first entry throws and only the first two items remain.
     */
    public static JSONArray getInfoBoxObject(final Long domainId) {
        final JSONArray infoBox = new JSONArray();
        try {
            final Row backupStat = getBackupStat(domainId);
            // The restore count is queried before the stats check, so it runs even when the info
            // box ends up empty.
            final int restoreCount = getRestoreCount(domainId);
            if (backupStat != null) {
                infoBox.put(backupStat.get("TOTAL_BACKUP"));
                infoBox.put(DateUtil.getUtcDate((Timestamp) backupStat.get("NEXT_SYNC_TIME")));
                final JSONArray backups = getOldAndNewBackupInfo(domainId,
                        backupStat.get("OLDEST_BACKUP_ID"), backupStat.get("LATEST_BACKUP_ID"));
                JSONArray backupArray = backups.getJSONArray(0);
                // Index 3 of each entry is the raw START_TIME Timestamp put by
                // getOldAndNewBackupInfo; it is replaced in place with the UTC form.
                backupArray.put(3, DateUtil.getUtcDate((Timestamp) backupArray.get(3)));
                infoBox.put((Object) backupArray);
                // When oldest and latest are the same operation, only one row comes back. That
                // entry fills both slots, so the array keeps its six-item shape.
                if (backups.length() == 1) {
                    infoBox.put((Object) backupArray);
                } else {
                    backupArray = backups.getJSONArray(1);
                    backupArray.put(3, DateUtil.getUtcDate((Timestamp) backupArray.get(3)));
                    infoBox.put((Object) backupArray);
                }
                infoBox.put(ADObjectsUtil.getObjectsCount(domainId));
                infoBox.put(restoreCount);
            }

        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.GetInfoBoxObject %s %s", domainId, e));
        }
        return infoBox;
    }

    /**
     * Loads the operation rows for the oldest and latest backup ids, newest start first. Each
     * becomes [type, counts, status, START_TIME as Timestamp, time taken, initiator, operation
     * id], with the start time left for the caller to convert. Identical ids give a single entry,
     * and a failure leaves the array as built so far.
     */
    public static JSONArray getOldAndNewBackupInfo(final long domainId,
            final Object oldestBackupId, final Object latestBackupId) {
        final JSONArray backupInfos = new JSONArray();
        try {

            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                    oldestBackupId, QueryConstants.EQUAL);
            criteria = criteria.or(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                    latestBackupId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator iterator = obj.getRows("RMPOperationInfo");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                final JSONArray backupInfo = new JSONArray();
                backupInfo.put(row.get("OPERATION_TYPE"));
                backupInfo.put(row.get("COUNTS"));
                backupInfo.put(row.get("STATUS"));
                backupInfo.put(row.get("START_TIME"));
                backupInfo.put(row.get("TIME_TAKEN"));
                backupInfo.put(row.get("INITIATOR"));
                backupInfo.put(row.get("OPERATION_ID"));
                backupInfos.put((Object) backupInfo);
            }
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.GetOldAndNewBackupInfo %s %s", domainId, e));
        }

        return backupInfos;
    }

    /**
     * Returns the domain's RMPBackupStat row, or null when none exists or the query fails, so
     * callers must check for null.
     */
    public static Row getBackupStat(final Long domainId) {
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupStat"));
            query.addSelectColumn(Column.getColumn("RMPBackupStat", "*"));
            final Criteria domainCriteria = new Criteria(
                    Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(domainCriteria);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            final Row row = dataObject.getFirstRow("RMPBackupStat");
            return row;
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.GetBackupStat %s %s", domainId, e));
            return null;
        }
    }

    /**
     * Counts a domain's operations that are not of the Backup type and touched at least one
     * object. All columns of the matching rows are loaded and counted in memory with size. Returns
     * 0 when nothing matches or on error.
     */
    public static int getRestoreCount(final Long domainId) {
        int count = 0;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            final Criteria domainCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            final Criteria typeCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(),
                    QueryConstants.NOT_EQUAL);
            final Criteria countCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "COUNTS"), 0, QueryConstants.GREATER_THAN);
            // Every criterion is ANDed: same domain, a type other than Backup, and COUNTS above
            // zero.
            query.setCriteria(domainCriteria.and(typeCriteria.and(countCriteria)));
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dataObject.isEmpty()) {
                count = dataObject.size("RMPOperationInfo");
            }
            return count;

        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.GetBackupStat %s %s", domainId, e));
        }
        return count;
    }

    /**
     * Reads LATEST_BACKUP_ID from the stats row through RowHelper. Any exception is logged here
     * and yields 0, so 0 stands for no id available.
     */
    public static Long getLatestBackupId(final Long domainId) {
        try {
            final RowHelper row = new RowHelper(getBackupStat(domainId));
            return row.getLong("LATEST_BACKUP_ID");
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getLatestBackupId %s %s", domainId, e));
        }
        return (long) 0;

    }

    /**
     * Returns one page of a domain's live backups as [domainIndex, pageNo, [[UTC start, counts,
     * operation id], ...]]. The page becomes a starting row of pageNo * pageSize + 1, e.g. page 2
     * of size 10 starts at row 21, and pageSize is the second Range argument. Only backups with
     * objects, a finished status and a full-backup record that is neither archived nor read-only
     * are listed, newest first.
     */
    public static Object getBackupDetails(final int domainIndex, final Long domainId,
            final int pageNo, final int pageSize) {

        final JSONArray backupDetails = new JSONArray();
        // One array variable is reused: each row fills it, it is appended, and a new one is
        // started. After the loop, the last, still empty array becomes the outer result.
        JSONArray backupDetail = new JSONArray();
        try {
            final SelectQuery query = formBackupInfoQuery(domainId.toString(),
                    pageNo * pageSize + 1, pageSize, false, true, false);
            final Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo",
                    new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            // Three NOT_EQUAL tests on the full-backup STATUS drop archived, read-only and
            // archived-and-read-only backups, leaving only live ones.
            Criteria isLiveCriteria = new Criteria(
                    Column.getColumn("RMPFullBackupInfo", "STATUS"),
                    ArchiveConstants.FullbackupStatus.Archived.getId(), QueryConstants.NOT_EQUAL);
            isLiveCriteria = isLiveCriteria.and(Column.getColumn("RMPFullBackupInfo", "STATUS"),
                    ArchiveConstants.FullbackupStatus.ReadOnly.getId(), QueryConstants.NOT_EQUAL);
            isLiveCriteria = isLiveCriteria.and(Column.getColumn("RMPFullBackupInfo", "STATUS"),
                    ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(),
                    QueryConstants.NOT_EQUAL);
            // These tests are added to the criteria built by formBackupInfoQuery, so its domain,
            // type, status and count filters still apply.
            query.setCriteria(query.getCriteria().and(isLiveCriteria));
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator rows = dataObject.getRows("RMPOperationInfo");
            while (rows.hasNext()) {
                final Row row = (Row) rows.next();
                backupDetail.put(DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
                backupDetail.put(row.get("COUNTS"));
                backupDetail.put(row.get("OPERATION_ID"));
                backupDetails.put((Object) backupDetail);
                backupDetail = new JSONArray();
            }
            backupDetail.put(domainIndex);
            backupDetail.put(pageNo);
            backupDetail.put((Object) backupDetails);
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.GetBackupDetails %s %s", domainId, e));
        }
        return backupDetail;
    }

    /**
     * True when the domain has any operation row other than a DCFullBackup one, of any type or
     * status. False when none exist or the lookup fails.
     */
    public static boolean isADBackupInitiated(final long domainId) {
        try {
            final Criteria domainCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            final Criteria operationTypeCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    OperationType.DCFullBackup.ordinal(), QueryConstants.NOT_EQUAL);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0])
                    .get("RMPOperationInfo", domainCriteria.and(operationTypeCriteria));
            if (!dataObject.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.IsBackupInitiated %s %s", domainId, e));
        }
        return false;
    }

    /**
     * Builds, without running, a query over a domain's finished operations. With isBackupInfo it
     * selects Backup operations, otherwise Restore, Recycle, Rollback or Revert. Status must be
     * Completed, Interrupted, PartiallyCompleted or Failed, and COUNTS must be above zero unless
     * isRecyclebin is set. order is the ascending flag for START_TIME. Returns null on failure, so
     * callers must check.
     */
    public static SelectQuery formBackupInfoQuery(final String domainId,
            final Integer startingRowNumber, final Integer endingRowNumber,
            final boolean order, final boolean isBackupInfo, final boolean isRecyclebin) {
        try {
            final Table table = Table.getTable("RMPOperationInfo");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            final Criteria domainIdCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            Criteria operationTypeCriteria;
            // The type alternatives are ORed together, then ANDed as one group with the other
            // filters.
            if (isBackupInfo) {
                operationTypeCriteria = new Criteria(
                        Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                        OperationType.Backup.ordinal(), QueryConstants.EQUAL);
            } else {
                operationTypeCriteria = new Criteria(
                        Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                        OperationType.Restore.ordinal(), QueryConstants.EQUAL);
                operationTypeCriteria = operationTypeCriteria.or(new Criteria(
                        Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                        OperationType.Recycle.ordinal(), QueryConstants.EQUAL));
                operationTypeCriteria = operationTypeCriteria.or(new Criteria(
                        Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                        OperationType.Rollback.ordinal(), QueryConstants.EQUAL));
                operationTypeCriteria = operationTypeCriteria.or(new Criteria(
                        Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                        OperationType.Revert.ordinal(), QueryConstants.EQUAL));
            }
            // The four accepted statuses are likewise ORed into one group, so unstarted or running
            // operations never appear.
            Criteria operationStatusCriteria = new Criteria(
                    Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.Completed.ordinal(), QueryConstants.EQUAL);
            operationStatusCriteria = operationStatusCriteria.or(new Criteria(
                    Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL));
            operationStatusCriteria = operationStatusCriteria.or(new Criteria(
                    Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUAL));
            operationStatusCriteria = operationStatusCriteria.or(new Criteria(
                    Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.Failed.ordinal(), QueryConstants.EQUAL));
            if (!isRecyclebin) {
                final Criteria objCountCriteria = new Criteria(
                        Column.getColumn("RMPOperationInfo", "COUNTS"), 0,
                        QueryConstants.GREATER_THAN);
                query.setCriteria(domainIdCriteria.and(operationTypeCriteria)
                        .and(operationStatusCriteria).and(objCountCriteria));
            } else {
                query.setCriteria(domainIdCriteria.and(operationTypeCriteria)
                        .and(operationStatusCriteria));
            }
            // A start of -1 means no paging, and the query returns every matching row. A null
            // start throws on unboxing and makes the method return null.
            if (startingRowNumber != -1) {
                query.setRange(new Range(startingRowNumber, endingRowNumber));
            }
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", order));
            RelationalAPI.getInstance().getSelectSQL(query);
            return query;
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.IsBackupInitiated %s %s", domainId, e));
            return null;
        }
    }

    /**
     * Writes a task step. A stepId of 0 inserts a new RMPADTaskSteps row and returns its generated
     * UNIQUE_ID; any other stepId updates that row and returns 0; any failure returns -1. Step
     * name and message are stored as their JSON text, or "" when null, and mailboxId goes to
     * TASK_STEP_MESSAGE_TYPE. stepId must not be null, since it is unboxed before either try
     * block.
     */
    public static long updateSteps(final Long backupIdentifier, final JSONArray stepName, Long stepDuration,
            final int stepStatus, JSONArray stepMessage, final Long mailboxId, final Long stepId,
            Long timestamp) {
        if (Long.compare(stepId,0) == 0) {
            try {
                final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                final Row row = new Row("RMPADTaskSteps");
                // Generated values are filled in on the row here, and that is where the UNIQUE_ID
                // returned below comes from.
                DataAccess.generateValues(row);
                row.set("TASK_IDENTIFIER", backupIdentifier);
                row.set("TASK_STEP", (stepName == null) ? "" : stepName.toString());
                row.set("TASK_STEP_DURATION", stepDuration);
                row.set("TASK_STEP_STATUS", stepStatus);
                row.set("TASK_STEP_MESSAGE", (stepMessage == null) ? "" : stepMessage.toString());
                row.set("TASK_STEP_MESSAGE_TYPE", mailboxId);
                // Without a caller timestamp, the current time is formatted by DateUtil and parsed
                // back with a pattern that stops at seconds. SimpleDateFormat ignores any text
                // after the match, so the stored epoch milliseconds carry no sub-second part.
                timestamp = ((timestamp == null)
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                .parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime()
                        : timestamp);
                row.set("TIME_STAMP", timestamp);
                dataObject.addRow(row);
                CommonUtil.getPersistence(new boolean[0]).add(dataObject);
                return (long) row.get("UNIQUE_ID");
            } catch (final Exception ex) {
                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                return -1;
            }
        } else {
            try {
                // Update mode finds the row by UNIQUE_ID. When no row has that id, the steps below
                // fail and the catch returns -1.
                final Criteria crit = new Criteria(new Column("RMPADTaskSteps", "UNIQUE_ID"), stepId,
                        QueryConstants.EQUAL);
                final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("RMPADTaskSteps", crit);
                final Row row = dataObject.getFirstRow("RMPADTaskSteps");
                row.set("TASK_STEP", (stepName == null) ? "" : stepName.toString());
                // Only updates clamp the duration: anything below 1, e.g. 0, is stored as 1, while
                // inserts keep the value given. A null duration throws here and returns -1.
                if(stepDuration < 1){
                    stepDuration = 1L;
                }
                row.set("TASK_STEP_DURATION", stepDuration);
                row.set("TASK_STEP_STATUS", stepStatus);
                // An update with no message and mailboxId 0 gets the step-interrupted message key
                // as a one-element array. A null mailboxId throws on unboxing and returns -1.
                if (((stepMessage == null) || stepMessage.length() == 0)
                        && (Long.compare(mailboxId,0)) == 0) {
                    stepMessage = new JSONArray().put("rmp.exchange.backup.step_interrupted");
                }
                // TIME_STAMP and TASK_STEP_MESSAGE_TYPE are not touched on update, so a step keeps
                // the time and mailbox set at insert.
                row.set("TASK_STEP_MESSAGE", (stepMessage == null) ? "" : stepMessage.toString());
                dataObject.updateRow(row);
                CommonUtil.getPersistence(new boolean[0]).update(dataObject);
                return 0;
            } catch (final Exception ex) {
                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                return -1;
            }
        }
    }

    /**
     * Lists a task's steps in ascending UNIQUE_ID order as {"backupSteps": [...], "count": n}.
     * Each step carries stepid, backupstep and message (both turned into display text by
     * O365Util.getStep), duration, status, mailboxId and a formatted timestamp. On error the
     * object is returned as built so far, possibly without either key.
     */
    public static JSONObject getBackupScheduleSteps(final Long backupIdentifier) {
        final JSONArray backupSteps = new JSONArray();
        final JSONObject retVal = new JSONObject();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADTaskSteps"));
            query.addSelectColumn(Column.getColumn("RMPADTaskSteps", "*"));
            final Criteria criteria = new Criteria(
                    Column.getColumn("RMPADTaskSteps", "TASK_IDENTIFIER"), backupIdentifier,
                    QueryConstants.EQUAL);
            query.setCriteria(criteria);
            final SortColumn sortclmn = new SortColumn("RMPADTaskSteps", "UNIQUE_ID", true);
            query.addSortColumn(sortclmn);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator rowIterator = dataObject.getRows("RMPADTaskSteps");
            final RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            while (rowIterator.hasNext()) {
                final JSONObject jSONObject = new JSONObject();
                final Row row = (Row) rowIterator.next();
                // Casting to long requires these columns to hold Long values; a null throws and
                // stops the whole listing.
                final Long stepId = (long)row.get("UNIQUE_ID");
                final String backupStep = O365Util.getStep(row.get("TASK_STEP").toString(), null);
                final Long backupStepDuration = (long)row.get("TASK_STEP_DURATION");
                final int backupStatus = Integer.parseInt(row.get("TASK_STEP_STATUS").toString());
                final String backupMessage = O365Util.getStep(row.get("TASK_STEP_MESSAGE").toString(), -1);
                final long mailboxId = (long) row.get("TASK_STEP_MESSAGE_TYPE");
                jSONObject.put("stepid", stepId);
                jSONObject.put("backupstep", (Object) backupStep);
                jSONObject.put("backupstepduration", backupStepDuration);
                jSONObject.put("status", backupStatus);
                jSONObject.put("message", (Object) backupMessage);
                jSONObject.put("mailboxId", mailboxId);
                // TIME_STAMP holds epoch milliseconds, as updateSteps writes them, and is parsed
                // from text before formatting.
                final Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
                jSONObject.put("timestamp", (Object) DateTimeUtil.formatDate(timestamp));
                backupSteps.put((Object) jSONObject);
            }
            retVal.put("backupSteps", (Object) backupSteps);
            retVal.put("count", backupSteps.length());
        } catch (final Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return retVal;
    }

    /**
     * Turns a step array into localized text. Element 0 is a resource key and the rest are
     * MessageFormat arguments, with nested arrays converted first by recursion. E.g. ["k1", "5",
     * ["k2", "x"]] formats the message for k1 with {0} = "5" and {1} = the message for k2
     * formatted with {0} = "x". An empty array or any failure returns "", and failures are logged.
     */
    public static String parseJSONToString(final JSONArray array) {
        try {
            final int arrayLength = array.length();
            if (arrayLength <= 0) {
                return "";
            }
            final String stepCode = array.getString(0);
            final RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            final String message = resBundle.getString(array.getString(0));
            final String[] values = new String[arrayLength - 1];
            // With only a key there are no arguments. MessageFormat still applies its quoting
            // rules and leaves placeholders such as {0} as written.
            if (arrayLength == 1) {
                return new MessageFormat(message).format(values);
            }
            for (int i = 1; i < arrayLength; ++i) {
                if (array.get(i) instanceof JSONArray) {
                    values[i - 1] = parseJSONToString(array.getJSONArray(i));
                } else {
                    // Non-array arguments are passed as text via toString, so MessageFormat does
                    // not locale-format numbers.
                    values[i - 1] = array.get(i).toString();
                }
            }
            return new MessageFormat(message).format(values);
        } catch (final Exception e) {
            LogWriter.sharepoint
                    .severe("Exception in SPBackupUtil.parseJSONToString(): " + LogWriter.getStackTrace(e));
            return "";
        }
    }

    /**
     * Reshapes the stored steps into timeline items with title, subtitle (the timestamp), status,
     * progresstext, closed and reportdata, and keeps the count. Status -1 and the statuses in
     * BACKUP_SUCCESS_STEPS are the normal path: -1 shows no progress text and the others show the
     * formatted duration. On that path a report entry with the message is added, and the item
     * opened, only when mailboxId is above zero. Any other status adds a "Reason" entry and opens
     * the item.
     */
    public static JSONObject formBackupStepsData(final Long backupIdentifier) {
        final JSONObject retval = new JSONObject();
        try {
            final JSONObject steps = getBackupScheduleSteps(backupIdentifier);
            final JSONArray backupSteps = steps.getJSONArray("backupSteps");
            final JSONArray newStepsArray = new JSONArray();
            for (int i = 0; i < backupSteps.length(); ++i) {
                final JSONObject temp = backupSteps.getJSONObject(i);
                final JSONObject real = new JSONObject();
                real.put("title", (Object) temp.getString("backupstep"));
                real.put("subtitle", temp.get("timestamp"));
                real.put("status", temp.get("status"));
                real.put("hasExpansion", false);
                final JSONArray reportArray = new JSONArray();
                // Items start closed and are opened only when a report entry is attached; e.g.
                // status -1 with mailboxId 0 stays closed with an empty reportdata.
                boolean closed = true;
                if (temp.getInt("status") == -1 || O365Constants.BACKUP_SUCCESS_STEPS.contains(temp.getInt("status"))) {
                    if (temp.getInt("status") == -1) {
                        real.put("progresstext", "");
                    } else {
                        real.put("progresstext",
                                GeneralUtil.formatTimeUnit(temp.getLong("backupstepduration")));
                    }
                    if (Long.compare(temp.getLong("mailboxId"),0) > 0) {
                        final JSONObject tempObject = new JSONObject();
                        tempObject.put("data", (Object) temp.get("message").toString());
                        reportArray.put((Object) tempObject);
                        closed = false;
                    }
                } else {
                    final JSONObject tempObject = new JSONObject();
                    tempObject.put("title", (Object) "Reason");
                    tempObject.put("data", (Object) temp.get("message").toString());
                    reportArray.put((Object) tempObject);
                    closed = false;
                }
                real.put("closed", closed);
                real.put("reportdata", (Object) reportArray);
                newStepsArray.put((Object) real);
            }
            retval.put("backupsteps", (Object) newStepsArray);
            // If getBackupScheduleSteps failed and returned no keys, the earlier getJSONArray
            // throws, so retval comes back empty.
            retval.put("count", steps.getInt("count"));
        } catch (final Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return retval;
    }

    /**
     * Counts distinct operation ids for a domain with the filters of getOperationInfoData: a
     * status other than UnStarted and a type outside Retention and DCFullBackup. This gives the
     * total behind that paged list. Returns 0 on error, and the finally block closes the data set
     * and connection after either return.
     */
    public static long getTotalOperationsCount(final Long domainId) {
        long count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final ArrayList<Integer> operationTypesToExclude = new ArrayList<Integer>();
            operationTypesToExclude.add(OperationType.Retention.ordinal());
            operationTypesToExclude.add(OperationType.DCFullBackup.ordinal());
            connection = RelationalAPI.getInstance().getConnection();
            final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID").distinct().count());
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS"),
                    OperationStatus.UnStarted.ordinal(), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    operationTypesToExclude.toArray(), QueryConstants.NOT_IN);
            query.setCriteria(criteria);
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            // A count query yields one row; the loop takes its value and leaves 0 if no row
            // arrives.
            while (dataSet.next()) {
                count = (long) dataSet.getAsLong(1);
            }
            return count;
        } catch (Exception e) {
            LogWriter.dashboard.severe(String.format(
                    "DashboardUtil.getTotalOperationsCount %s %s", domainId, e));
            return count;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Builds nine dashboard cards, each {icon, name, data, performAction} with name as a resource
     * key. In order: total, backed-up and at-risk VMs; subscribed, configured and licensed hosts;
     * and completed, failed and running backups from VirtualBackupServerUtil.getLast24HoursStats.
     * Cards are appended in that order, so an exception returns only the cards built before it.
     */
    public static JSONArray getVirtualEnvironmentData() {
        final JSONArray cards = new JSONArray();
        try {
            JSONObject cardDetails = new JSONObject();

            final JSONObject serverAndVmDetails = VirtualConfigurationServerUtil.getDashboardData();
            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-total-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.total_vms");
            cardDetails.put("data", serverAndVmDetails.get("totalvmcount"));
            cardDetails.put("performAction", "viewTotalVMs");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-backup-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.backed_up_vms");
            cardDetails.put("data", serverAndVmDetails.get("safevmcount"));
            cardDetails.put("performAction", "viewSafeVMs");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-risk-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.at_risk_vms");
            cardDetails.put("data", serverAndVmDetails.get("unsafevmcount"));
            cardDetails.put("performAction", "viewUnSafeVMs");
            cards.put((Object) cardDetails);

            String subscribed = null;
            final JSONObject componentDetails = LicenseManager.getComponentDetails();
            // Subscribed hosts come from the licence component VSPHEREHOSTS when present.
            // Otherwise the Free edition counts as "0" and any other edition as "1".
            final String noOfHosts = componentDetails.has("VSPHEREHOSTS")
                    ? new JSONObject(componentDetails.get("VSPHEREHOSTS").toString()).get("NumberOfHosts").toString()
                    : ((LicenseUtil.getSubscriptionType(LicenseManager.getLicenseDetails()) == EditionType.Free
                            .ordinal()) ? "0" : "1");
            // An unlimited licence, in any letter case, is shown as "Unlimited"; numeric text
            // passes through unchanged.
            if (noOfHosts.equalsIgnoreCase("unlimited")) {
                subscribed = "Unlimited";
            } else {
                subscribed = noOfHosts;
            }

            int configured = 0;
            int licensed = 0;
            // Only hosts not marked deleted are loaded. The licensed count below filters this same
            // DataObject in memory.
            final DataObject dox = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails",
                    new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false,
                            QueryConstants.EQUAL));
            // With no stored hosts, the configured count is 0 whatever the dashboard data reports.
            if (dox.isEmpty()) {
                configured = 0;
            } else {
                configured = serverAndVmDetails.getJSONObject("hosts").getInt("configured");
            }
            final Iterator itr = dox.getRows("RMPVSPHEREDetails",
                    new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"), true,
                            QueryConstants.EQUAL));
            // Rows are counted by walking the iterator, e.g. three licensed hosts give 3.
            while (itr.hasNext()) {
                itr.next();
                ++licensed;
            }

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-subscribed-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.subscribed_hosts");
            cardDetails.put("data", (Object) subscribed);
            cardDetails.put("performAction", "viewSubscribedHosts");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-configured-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.configured_hosts");
            cardDetails.put("data", (Object) configured);
            cardDetails.put("performAction", "viewConfiguredHosts");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-licensed-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.licensed_hosts");
            cardDetails.put("data", (Object) licensed);
            cardDetails.put("performAction", "viewLicensedHosts");
            cards.put((Object) cardDetails);

            final JSONObject scheduleStats = VirtualBackupServerUtil.getLast24HoursStats();
            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-completed-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.completed_backups");
            // Each backup card shows the length of the matching stats array, not a stored count.
            cardDetails.put("data", (Object) scheduleStats.getJSONArray("finished").length());
            cardDetails.put("performAction", "viewCompletedBackups");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-failed-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.failed_backups");
            cardDetails.put("data", (Object) scheduleStats.getJSONArray("failed").length());
            cardDetails.put("performAction", "viewFailedBackups");
            cards.put((Object) cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-inprogress-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.backups_in_progress");
            cardDetails.put("data", (Object) scheduleStats.getJSONArray("running").length());
            cardDetails.put("performAction", "viewInProgressBackups");
            cards.put((Object) cardDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Returns the containers of a tab in ascending PRIORITY_ID order, sorted in memory. Each
     * container is built by getContainer with its own query, so the number of queries grows with
     * the number of containers. The result is empty when the tab has none or on error.
     */
    public static JSONArray getContainers(final Long tabId) {
        final JSONArray containers = new JSONArray();
        try {
            final Criteria crit = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId,
                    QueryConstants.EQUAL);
            final DataObject cols = CommonUtil.getPersistence(new boolean[0]).get("ADSTabVsContainer", crit);
            if (!cols.isEmpty()) {
                final SortColumn displayPriority = new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true);
                cols.sortRows("ADSTabVsContainer", new SortColumn[] { displayPriority });
                final Iterator iterator = cols.getRows("ADSTabVsContainer");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    final long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
                    final JSONObject container = getContainer(cId);
                    containers.put((Object) container);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return containers;
    }

    /**
     * Writes two counts into the caller's objInfo. incrementalBackup counts the domain's distinct
     * Backup operations with objects, non-zero TIME_TAKEN and a Sync backup type. fullBackup
     * counts those with a Fullbackup or InitBackup type. Both keys are put even when either count
     * query fails, holding 0 for any count not read.
     */
    public static void updatefullandIBcount(JSONObject objInfo, Long domainId) {
        int fullBackupCount = 0;
        int incrementalBackupCount = 0;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria crit =
                    new Criteria(Column.getColumn("RMPOperationInfo", "COUNTS"), 0, QueryConstants.GREATER_THAN);
            crit = crit.and(new Criteria(
                    Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(),
                    QueryConstants.EQUAL));
            crit = crit.and(
                    new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            // Operations with TIME_TAKEN 0 are left out of both counts.
            crit = crit.and(new Criteria(Column.getColumn("RMPOperationInfo", "TIME_TAKEN"), 0L, QueryConstants.NOT_EQUAL));
            // The join is a left join, but the BACKUP_TYPE conditions reject rows without a
            // full-backup record, since a null type matches neither EQUAL nor IN.
            Join join = new Join(Table.getTable("RMPOperationInfo"),
                    Table.getTable("RMPFullBackupInfo"), new String[] {
                            "OPERATION_ID" }, new String[] { "OPERATION_ID" },
                    Join.LEFT_JOIN);
            // Both variants extend the same base criteria, so one query object serves both counts
            // by swapping its criteria.
            Criteria ibCriteria = crit.and(new Criteria(Column.getColumn("RMPFullBackupInfo",
                    "BACKUP_TYPE"), BackupType.Sync.ordinal(), QueryConstants.EQUAL));
            ArrayList backupType = new ArrayList();
            backupType.add(BackupType.Fullbackup.ordinal());
            backupType.add(BackupType.InitBackup.ordinal());
            Criteria fbCriteria = crit.and(new Criteria(Column.getColumn("RMPFullBackupInfo",
                    "BACKUP_TYPE"), backupType.toArray(), QueryConstants.IN));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID").distinct().count());
            query.addJoin(join);
            query.setCriteria(ibCriteria);
            Connection connection=null;
            DataSet dataSet=null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next()) {
                    incrementalBackupCount = dataSet.getAsLong(1).intValue();
                }
                // The first data set and connection are closed before the second query opens a new
                // connection; the finally block closes the second pair.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
                connection = RelationalAPI.getInstance().getConnection();
                query.setCriteria(fbCriteria);
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next()) {
                    fullBackupCount = dataSet.getAsLong(1).intValue();
                }
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            objInfo.put("fullBackup", fullBackupCount);
            objInfo.put("incrementalBackup", incrementalBackupCount);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Describes one container by joining it with its tab link, component link, component module
     * and module, copying each result row's fields into one JSON object. Every row overwrites the
     * same keys, so when a container has several tab links or components, the last row read wins.
     * The display name is looked up in the JS message bundle of the default locale. No rows give
     * an empty object.
     */
    public static JSONObject getContainer(final long cId) {
        final JSONObject container = new JSONObject();
        Connection connection = null;
        DataSet dataset = null;
        try {
            final JsMessage resourceBundle = ResourceBundleMgr.getInstance()
                    .getJsMessageBundle(I18NUtil.getDefaultLocale());
            final Table table = Table.getTable("ADSLayoutContainers");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("ADSLayoutContainers"),
                    Table.getTable("ADSTabVsContainer"), new String[] { "CONTAINER_ID" },
                    new String[] { "CONTAINER_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutContainers"),
                    Table.getTable("ADSContainerVsComponent"), new String[] { "CONTAINER_ID" },
                    new String[] { "CONTAINER_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"),
                    Table.getTable("ADSModuleVsComponent"), new String[] { "COMPONENT_ID" },
                    new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSModuleVsComponent"),
                    Table.getTable("ADSLayoutModules"), new String[] { "MODULE_ID" },
                    new String[] { "MODULE_ID" }, Join.INNER_JOIN);
            query.addJoin(join);
            final Criteria crit = new Criteria(
                    Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), cId,
                    QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"));
            query.addSelectColumn(
                    Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "REQUIRED_COLUMN"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "GENERATOR_CLASS"));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                // Numeric columns are cast to Long, so a null value throws and leaves the object
                // as built so far.
                final long ciid = (Long) dataset.getValue("CONTAINER_ID");
                final long piid = (Long) dataset.getValue("PRIORITY_ID");
                final long width = (Long) dataset.getValue("WIDTH");
                final long comId = (Long) dataset.getValue("COMPONENT_ID");
                final long modId = (Long) dataset.getValue("MODULE_ID");
                final String refTable = (String) dataset.getValue("MODULE_TABLE_NAME");
                final String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                final String qValue = (String) dataset.getValue("COMPONENT_NAME");
                final String qCol = (String) dataset.getValue("CRITERIA_COLUMN");
                final String resCol = (String) dataset.getValue("REQUIRED_COLUMN");
                final String callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");
                container.put("conId", ciid);
                container.put("priId", piid);
                container.put("width", width);
                container.put("comId", comId);
                container.put("modId", modId);
                container.put("refTable", (Object) refTable);
                container.put("dispName", (Object) resourceBundle.getString(dispName));
                container.put("qValue", (Object) qValue);
                container.put("qCol", (Object) qCol);
                container.put("resCol", (Object) resCol);
                container.put("callClass", (Object) callClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return container;
    }

    /**
     * Returns the LAYOUT_ID of the first ADSLayout row with no filter at all, so which layout is
     * returned depends on the order the DataObject gives. Returns -1 when the table is empty or on
     * error.
     */
    public static long getLayout() {
        long layoutId = -1;
        try {
            final DataObject cols = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout", (Criteria) null);
            if (!cols.isEmpty()) {
                final Row row = cols.getFirstRow("ADSLayout");
                layoutId = Long.parseLong(row.get("LAYOUT_ID").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Writes one of four responses for a domain's object summary widget. It writes an HTML notice
     * when backup is not configured, another when no operation exists, another when the backup
     * list is empty while BackupInitiator reports a running backup, and otherwise the summary
     * JSON. Nothing is written if an exception is thrown before a write.
     */
    public static void generateObjectSummaryData(Long domainId, HttpServletResponse response, JsMessage resourceBundle) {
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
            // A missing IS_BACKUP_CONFIGURED property parses as false, which shows the
            // not-configured notice.
            boolean isBackupConfigured = Boolean.parseBoolean(domainDetails.getProperty("IS_BACKUP_CONFIGURED"));
            boolean hasBackup = isADBackupInitiated(domainId);
            if (!isBackupConfigured) {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">" + resourceBundle.getString("rmp.dashboard.backup_not_configured") + "</span></div>";
                response.getWriter().write(data);
            } else if (!hasBackup) {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">" + resourceBundle.getString("rmp.dashboard.no_backups_available") + "</span></div>";
                response.getWriter().write(data);
            } else {
                // Only whether the list is empty matters here. The in-progress notice needs both
                // an empty list and an entry for the domain in BackupInitiator.backupStatus.
                int backupCount = GetBackupListByCount.prepareBackupList(domainId.toString(), 0, -1, true, true).length();
                if (backupCount == 0 && BackupInitiator.backupStatus.containsKey(domainId)) {
                    String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">Backup is in progress for the selected domain. Please refresh after sometime.</span></div>";
                    response.getWriter().write(data);
                } else {
                    JSONObject componentDetails = SummaryHandler.generateObjectInfoData(domainId);
                    // The subContext2 date text decides what is shown. Empty text shows the
                    // will-be-updated message, a past date shows the will-be-synced message, and a
                    // future date is reformatted.
                    String date = (String)componentDetails.getJSONObject("DATA").getJSONObject("subContext2").get("data");
                    String formatedDate = "";
                    if (date.isEmpty()){
                        formatedDate = resourceBundle.getString("rmp.dashboard.Will_be_updated_after_current_backup");
                    } else{
                        Date currentDate = new Date();
                        // Parsed with the default locale, e.g. "Jan 05, 2030 02:30:00 PM" becomes
                        // "1/5/2030 14:30". Text in any other form throws, and nothing is written.
                        Date newDate = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").parse(date);
                        if (currentDate.after(newDate)){
                            formatedDate = resourceBundle.getString("rmp.dashboard.Will_be_synced_on_next_backup");
                        }else{
                            formatedDate = new SimpleDateFormat("M/d/yyyy HH:mm").format(newDate);
                        }
                    }
                    // The resulting text replaces the date inside the same nested object before
                    // the whole summary is sent.
                    componentDetails.getJSONObject("DATA").getJSONObject("subContext2").put("data",formatedDate);
                    componentDetails.put("NAME", "objinfo-tiles");
                    componentDetails.put("responseType", "JSON");
                    response.getWriter().write(componentDetails.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a line chart of object counts per operation, or an HTML notice when the list is
     * empty. MENU_ID 2 switches to the recovery view with a red colour and recovery texts; any
     * other value, or no MENU_ID, gives the backup view.
     */
    public static void generateADGraph(Long domainId, HttpServletResponse response, JsMessage resourceBundle, JSONObject params) {
        try {
            int menuId = params.has("MENU_ID") ? params.getInt("MENU_ID"):1;
            boolean isBackup = true;
            String color = "#6db2f6";
            String xTitle = resourceBundle.getString("rmp.dashboard.backup_time");
            String title = resourceBundle.getString("rmp.dashboard.backup_summary");
            String noDataText = resourceBundle.getString("rmp.dashboard.no_backups_available");
            if (menuId==2){
                isBackup = false;
                xTitle = resourceBundle.getString("rmp.dashboard.recovery_time");
                color = "#fe4154";
                title = resourceBundle.getString("rmp.dashboard.recovery_summary");
                noDataText = resourceBundle.getString("rmp.dashboard.no_recovery_operations_done");
            }
            // isBackup is passed to prepareBackupList, so the same call returns either backup or
            // recovery operations.
            JSONArray operationList = GetBackupListByCount.prepareBackupList(domainId.toString(), 0, -1, true, isBackup);
            int operationsCount = operationList.length();
            if (operationsCount == 0) {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">" + noDataText + "</span></div>";
                response.getWriter().write(data);
            } else {
                JSONObject componentDetails = new JSONObject();
                JSONObject chartData = new JSONObject();
                JSONArray data = new JSONArray();
                JSONArray categories = new JSONArray();
                // Each entry supplies its date string at index 0, shaped into a category by
                // DateUtil.getGraphDate, and its object count at index 1 as the y value.
                for (int i = 0; i < operationsCount; i++) {
                    JSONArray operationInfo = operationList.getJSONArray(i);
                    categories.put(DateUtil.getGraphDate(operationInfo.getString(0)));
                    data.put(operationInfo.get(1));
                }
                // The tooltip is JavaScript source sent as a string for the chart to run, with
                // xTitle inserted as literal text.
                String tooltip = "function(){return '<b>" + xTitle + "</b> : '+ this.category +'<br><b>Objects count : </b>'+ this.y;}";
                chartData.put("gtype","line");
                chartData.put("type","logarithmic");
                chartData.put("color",color);
                chartData.put("data",data);
                chartData.put("categories",categories);
                chartData.put("xTitle",xTitle);
                chartData.put("yTitle","No. of Objects");
                chartData.put("height",300);
                chartData.put("title",title);
                chartData.put("tooltip",tooltip);
                // GraphGenerator turns these settings into the chart payload placed under DATA.
                componentDetails.put("DATA",GraphGenerator.generate(chartData));
                componentDetails.put("NAME","chart-component");
                componentDetails.put("responseType","JSON");
                response.getWriter().write(componentDetails.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     *
     * @param size - size(in Bytes)
     * @return - the format in which size(in Bytes) has to be displayed
     */
    public static int generateFormat(Long size){

        DecimalFormat df = new DecimalFormat("0.00");

        // Thresholds are built as floats from 1024: sizeMb is 1048576, sizeGb 1073741824 and
        // sizeTerra 1099511627776. The size is compared as a float, giving KILO_BYTES below 1 MB
        // (zero and negatives included), MEGA_BYTES below 1 GB, GIGA_BYTES below 1 TB, and -1 from
        // 1 TB up. E.g. 5000000 gives MEGA_BYTES. A null size throws on unboxing.
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        if(size < sizeMb)
            return DashboardUtil.KILO_BYTES;
        else if(size < sizeGb)
            return DashboardUtil.MEGA_BYTES;
        else if(size < sizeTerra)
            return DashboardUtil.GIGA_BYTES;
        return -1;

    }

    /**
     * Writes a bar chart of BMR repository size per entry, labelled by its dc value. It writes an
     * HTML notice instead when BMR is not configured or has no backup yet. All bars share one
     * unit, the largest needed by any entry, and each value is floored to two decimals.
     */
    public static void generateBMRGraph(Long domainId, HttpServletResponse response, JsMessage resourceBundle) {
        try{

            JSONObject domainDetails = new JSONObject();
            // The domain name drives every BMR lookup. A domain without DOMAIN_NAME throws here,
            // and nothing is written.
            final String domainName = RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString();
            domainDetails.put("domain",domainName);
            if (!BMRDatabase.isBMRConfigured(domainName)) {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">" + resourceBundle.getString("rmp.dashboard.backup_not_configured") + "</span></div>";
                response.getWriter().write(data);
            } else if (!BMRDatabase.isBMRBackupDone(domainName)) {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">" + resourceBundle.getString("rmp.dashboard.no_backups_available") + "</span></div>";
                response.getWriter().write(data);
            } else {
                JSONArray operationList = BMRDatabase.getDCChartDetails(domainDetails);
                JSONObject componentDetails = new JSONObject();
                JSONObject chartData = new JSONObject();
                JSONArray data = new JSONArray();
                JSONArray categories = new JSONArray();

                int format = -1;
                String formatStr = "";
                BigDecimal divisor = null;

                // The first pass only picks the unit: the largest code from generateFormat across
                // all sizes. E.g. sizes of 500 KB and 3 GB give GIGA_BYTES.
                for(int i=0; i<operationList.length(); i++){

                    /* size => is in bytes */
                    Long size = new BigDecimal(operationList.getJSONObject(i).get("size").toString()).longValue();

                    int tempFormat = DashboardUtil.generateFormat(size);
                    if(tempFormat > format)
                        format = tempFormat;

                }

                // Divisors are the powers of 1024 for each unit. With an empty list, format stays
                // -1, the second loop does not run, and the chart is sent with no data and an
                // empty unit label.
                if(format == DashboardUtil.KILO_BYTES) {
                    divisor=new BigDecimal("1024");
                    formatStr = "KB";
                }
                else if(format == DashboardUtil.MEGA_BYTES) {
                    divisor=new BigDecimal("1048576");
                    formatStr = "MB";
                }
                else if(format == DashboardUtil.GIGA_BYTES) {
                    divisor=new BigDecimal("1073741824");
                    formatStr = "GB";
                }

                for(int i=0; i<operationList.length(); i++) {

                    JSONObject operationInfo = operationList.getJSONObject(i);

                    String backupSize = operationInfo.get("size").toString();

                    // Dividing by a power of two always gives a terminating decimal, so divide
                    // without a scale does not throw. The floor to two places then gives e.g.
                    // 3221225472 bytes in GB as 3.00 and 512000 bytes in GB as 0.00.
                    BigDecimal bigdecimal = new BigDecimal(backupSize).divide(divisor);
                    bigdecimal = bigdecimal.setScale(2,BigDecimal.ROUND_FLOOR);

                    data.put(bigdecimal.floatValue());
                    categories.put(operationInfo.get("dc"));

                }

                // The tooltip is JavaScript source that shows the value to one decimal, followed
                // by the unit label.
                String tooltip = "function(){return '<b>'+ this.category +'</b>: '+ parseFloat(this.y.toFixed(1))+' "+formatStr+"' }";

                chartData.put("gtype","bar");
                chartData.put("type","logarithmic");
                chartData.put("color","#6db2f6");
                chartData.put("data",data);
                chartData.put("categories",categories);
                chartData.put("xTitle",resourceBundle.getString("rmp.dashboard.dc_name"));
                chartData.put("yTitle","Size in "+formatStr);
                chartData.put("height",300);
                chartData.put("title",resourceBundle.getString("rmp.dashboard.repository_summary"));
                chartData.put("tooltip",tooltip);
                componentDetails.put("DATA", GraphGenerator.generate(chartData));
                componentDetails.put("NAME","chart-component");
                componentDetails.put("responseType","JSON");
                response.getWriter().write(componentDetails.toString());

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
