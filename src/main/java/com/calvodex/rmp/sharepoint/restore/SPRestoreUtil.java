/*
 * Records and reports SharePoint restore jobs in the persistence layer. populateRestoreOperation
 * must run first: it creates the QUEUED operation row whose generated RESTORE_IDENTIFIER keys
 * every other call, and it writes the audit and tracker entries. updateRestoreStatus later
 * rewrites the counts and duration on that row and its tracker entry. The step readers turn
 * RMPSPRestoreSteps rows into progress, summary, filtered, paged and download views, rendering
 * their JSON-array TITLE and MESSAGE columns through parseJSONToString.
 * checkAndUpdateInterruptedRestores closes out steps and operations still marked running,
 * recomputes their failure counts and sends one notification per interrupted operation.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method reads or writes the shared restore tables
 * directly through CommonUtil.getPersistence().
 */
public class SPRestoreUtil {

    /**
     * @return JSONObject with information of Operation Details actual Identifier is "restoreId" and others are for audit and
     * internal purpose
     * @throws Exception
     */
    public static JSONObject populateRestoreOperation(JSONObject inputParams, String initiator, Date restoreStartTime, SPConstants.SPOperationType spOperationType) throws Exception {
        // The row is built in a fresh DataObject and only persisted by the add call further down,
        // after the audit entry has been written. Any exception propagates to the caller, since
        // this method declares throws Exception instead of catching.
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row insertRow = new Row("RMPSPRestoreOperation");
        // Generated values are filled in here, and the code relies on RESTORE_IDENTIFIER being
        // present afterwards, because it reads that column below without setting it.
        DataAccess.generateValues(insertRow);
        insertRow.set("RESTORE_JOB_NAME", inputParams.getString("JOB_NAME"));
        insertRow.set("STATUS", SPConstants.OperationStatus.QUEUED.getId());
        // Duration and item count start at zero; updateRestoreStatus overwrites both once the
        // restore reports progress or finishes.
        insertRow.set("RESTORE_DURATION", 0L);
        insertRow.set("INITIATOR", initiator);
        insertRow.set("RESTORE_TIME", DateUtil.DateToTimestamp(restoreStartTime));
        insertRow.set("SP_ACCOUNT_ID", inputParams.getLong("SP_ACCOUNT_ID"));
        insertRow.set("BACKUP_OPERATION_ID", inputParams.getLong("BACKUP_OPERATION_ID"));
        insertRow.set("RESTORE_ITEMS_COUNT", 0l);

        // Stores the enum ordinal, so reordering the SPOperationType constants would change what
        // existing rows mean.
        insertRow.set("OPERATION_ID", spOperationType.ordinal());

        dObj.addRow(insertRow);
        // This identifier is the key returned to the caller as restoreId and used as OPERATION_ID
        // in the tracker entry, which updateRestoreStatus later looks up by the same value.
        long restoreIdentifier = (long) insertRow.get("RESTORE_IDENTIFIER");
        // The tenant name only decorates the audit label, giving for example "JobA (TenantX)" for
        // job JobA on tenant TenantX.
        String organizationName = SPConfigurationServer.getSPAccountDetails(inputParams.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");
        // Chooses one of two audit codes, depending on whether the operation type's ordinal is 1.
        // The returned key is handed back as auditPK so the caller can finish the audit entry
        // later.
        long auditPK = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, inputParams.getString("JOB_NAME") + " (" + organizationName + ")", spOperationType.ordinal() == 1 ? 70 : 73, "Running");
        CommonUtil.getPersistence().add(dObj);
        // The tracker entry is identified by this restore id together with the SharePoint module
        // and Restore operation ordinals; updateRestoreStatus passes the same three values to
        // update it.
        HashMap<String, Object> meTrackerInfo = new HashMap<>();
        meTrackerInfo.put("ACCOUNT_ID", inputParams.getLong("SP_ACCOUNT_ID"));
        meTrackerInfo.put("OPERATION_ID", restoreIdentifier);
        meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal());
        meTrackerInfo.put("OPERATION_TYPE", OperationType.Restore.ordinal());
        meTrackerInfo.put("REPOSITORY_ID", -1L);
        meTrackerInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
        meTrackerInfo.put("STATUS", SPConstants.OperationStatus.QUEUED.getId());
        meTrackerInfo.put("STATUS_MESSAGE", "EXCHANGE " + OperationType.Restore.name() + " " + SPConstants.OperationStatus.QUEUED.name());
        meTrackerInfo.put("INITIATOR", initiator);
        JSONArray objects = new JSONArray();
        objects.put("SHAREPOINT_SITES");
        // The count array is stored empty at creation; updateRestoreStatus replaces it with a
        // single summed count.
        JSONArray objectsCount = new JSONArray();
        meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
        meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
        MeTrackerUtil.insertOperationInfo(meTrackerInfo);
        // restoreId is the value the rest of this class is keyed on; auditPK and jobName are
        // returned for the caller's audit and bookkeeping.
        JSONObject retObj = new JSONObject().put("restoreId", restoreIdentifier).put("auditPK", auditPK).put("jobName", inputParams.getString("JOB_NAME"));
        return retObj;
    }

    /**
     * Rewrites duration, counts and status on both the operation row and its tracker entry.
     * Exceptions are logged and not rethrown, so the caller cannot tell whether the update
     * happened.
     */
    public static void updateRestoreStatus(long restoreId, SPConstants.OperationStatus status, long totalItemsCount, long successCount, long failedCount, long skippedCount) {
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria1);
            Row updateRow = dataObject.getFirstRow("RMPSPRestoreOperation");
            // RESTORE_TIME was written by populateRestoreOperation and is the start point for the
            // elapsed time.
            Timestamp restoreStartTime = (Timestamp) updateRow.get("RESTORE_TIME");
            // Formats the current time through DateUtil.DateToTimestamp and parses it back with
            // this pattern. Parsing succeeds only if that output matches the pattern, and since
            // the pattern has no millisecond field the result is whole seconds.
            long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
            // Elapsed whole seconds; a restore started at 10:00:00 and updated at 10:02:30 gives
            // 150.
            long duration = (currentTime - restoreStartTime.getTime()) / 1000;
            updateRow.set("RESTORE_DURATION", duration);
            updateRow.set("RESTORE_ITEMS_COUNT", totalItemsCount);
            updateRow.set("SUCCESS_COUNT", successCount);
            updateRow.set("FAILURE_COUNT", failedCount);
            updateRow.set("SKIPPED_COUNT", skippedCount);
            updateRow.set("STATUS", status.getId());
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
            HashMap<String, Object> meTrackerInfo = new HashMap<>();
            JSONArray objectsCount = new JSONArray();
            // The single element is success plus failed plus skipped, for example 7 + 2 + 1 gives
            // [10]. It is computed independently of totalItemsCount, so the two values can differ.
            objectsCount.put(successCount + failedCount + skippedCount);
            meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
            meTrackerInfo.put("DURATION", duration);
            meTrackerInfo.put("ITEMS_COUNT", totalItemsCount);
            meTrackerInfo.put("SUCCESS_COUNT", successCount);
            // Skipped items are reported to the tracker as warnings.
            meTrackerInfo.put("WARNING_COUNT", skippedCount);
            meTrackerInfo.put("FAILURE_COUNT", failedCount);
            meTrackerInfo.put("STATUS", status.getId());
            meTrackerInfo.put("STATUS_MESSAGE", "SHAREPOINT RESTORE " + status.name());
            MeTrackerUtil.updateOperationInfo(restoreId, MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), OperationType.Restore.ordinal(), meTrackerInfo);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.updateRestoreStatus(): " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Combines operation-level fields with site counts for a summary view. If the operation row is
     * absent, only the site counts are filled. On an exception, whatever was filled before it is
     * returned.
     */
    public static JSONObject formRestoreStepsSummary(Long restoreIdentifier) {
        JSONObject restoreSummary = new JSONObject();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPSPRestoreOperation");
                restoreSummary.put("RESTORE_NAME", row.get("RESTORE_JOB_NAME"));
                restoreSummary.put("START_TIME", DateTimeUtil.formatDate((Timestamp) row.get("RESTORE_TIME")));
                restoreSummary.put("RESTORE_TIME", (Timestamp) row.get("RESTORE_TIME"));
                restoreSummary.put("TOTAL_TIME", GeneralUtil.formatTimeUnit((Long) row.get("RESTORE_DURATION")));
                restoreSummary.put("TOTAL_ITEMS", (Long) row.get("RESTORE_ITEMS_COUNT"));
                // Skipped items count as restored; 5 successes and 2 skipped give RESTORED_ITEMS
                // 7.
                restoreSummary.put("RESTORED_ITEMS", ((Long) row.get("SKIPPED_COUNT")) + ((Long) row.get("SUCCESS_COUNT")));
                restoreSummary.put("RESTORE_STATUS", (Integer) row.get("STATUS"));
            }

            // Uses the unpaged overload, so every step of the restore is examined, not just one
            // page.
            JSONArray restoreSteps = getRestoreSteps(restoreIdentifier);
            long totalSiteCount = 0;
            long successSiteCount = 0;
            // The total comes from the number recorded in the site-enumeration step title, not
            // from counting step rows.
            totalSiteCount = getTotalSitesCount(restoreIdentifier);
            for (int i = 0; i < restoreSteps.length(); i++) {
                // Only site steps (siteId above 0) whose status is COMPLETED count as successful;
                // steps without a site never do.
                if (restoreSteps.getJSONObject(i).getInt("siteId") > 0 && restoreSteps.getJSONObject(i).getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId()) {
                    successSiteCount++;
                }
            }
            restoreSummary.put("TOTAL_SITE_COUNT", totalSiteCount);
            restoreSummary.put("SUCCESS_SITE_COUNT", successSiteCount);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.formRestoreStepsSummary(): " + LogWriter.getStackTrace(ex));
        }
        return restoreSummary;
    }

    /**
     * Get total sites count by selecting sites count row from RMPSPRestoreSteps table on the basis of restore identifier
     *
     * @param restoreIdentifier
     * @return
     */
    public static long getTotalSitesCount(Long restoreIdentifier) {
        // Finds the step whose TITLE JSON begins with the enumerating-sites key and reads the site
        // count stored as its second element. For example, a TITLE of ["<key>",12] yields 12. It
        // returns 0 when no such step exists or on any error.
        long totalSitesCount = 0;
        try {
            SelectQuery totalSiteBoxQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            // The prefix includes the opening bracket and quote, so it only matches when this key
            // is the first element of the stored JSON array.
            Criteria stepCriteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "TITLE"), "[\"" + StepTitle.ENUMERATING_SITES.successTitle + "\"", QueryConstants.STARTS_WITH);
            Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
            totalSiteBoxQuery.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            totalSiteBoxQuery.setCriteria(stepCriteria.and(backupIdCriteria));

            DataObject dObj = CommonUtil.getPersistence().get(totalSiteBoxQuery);

            if (!dObj.isEmpty()) {
                // Only the first matching row is used if several steps match.
                Row row = dObj.getFirstRow("RMPSPRestoreSteps");
                JSONArray jsonArray = new JSONArray(row.get("TITLE").toString());
                totalSitesCount = jsonArray.getLong(1);
            }

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getTotalSitesCount: " + LogWriter.getStackTrace(ex));
        }
        return totalSitesCount;
    }

    /**
     *
     * @param restoreIdentifier
     * @param isRunning Boolean value to fetch Restore Steps
     * @param params This JSON Object represents frontend parameters to fetch Restore Steps from DB. May be {@code null}
     * @return JSON Object with the Progressbox(Steps) array and the step count
     */
    public static JSONObject formRestoreStepsData(Long restoreIdentifier, boolean isRunning, JSONObject params) {
        // Reshapes the raw steps from getRestoreSteps into the title, subtitle, status and report
        // structure used for progress boxes. On an exception, retval may be empty or lack
        // restoresteps and count.
        JSONObject retval = new JSONObject();
        try {
            JSONObject steps = getRestoreSteps(restoreIdentifier, isRunning, params);
            JSONArray backupSteps = steps.getJSONArray("restoreSteps");
            JSONArray newStepsArray = new JSONArray();
            for (int i = 0; i < backupSteps.length(); i++) {
                JSONObject temp = backupSteps.getJSONObject(i);
                JSONObject real = new JSONObject();

                real.put("title", temp.getString("restorestep"));
                real.put("subtitle", temp.get("timestamp"));
                real.put("status", temp.get("status"));
                real.put("hasExpansion", false);

                JSONArray reportArray = new JSONArray();
                // A running step shows an empty progress text, and a completed step shows its
                // formatted duration. Any other status instead gets a "Reason" report entry
                // carrying the rendered message.
                if (temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId() || temp.getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId()) {
                    if (temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId()) {
                        real.put("progresstext", "");
                    } else {
                        real.put("progresstext", GeneralUtil.formatTimeUnit(temp.getLong("restorestepduration")));
                    }
                } else {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("title", "Reason");
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);
                }
                // For site steps the report array is replaced by a single untitled message entry,
                // discarding any Reason entry added above. Per-site counts are also attached.
                if (Long.compare(temp.getLong("siteId"), 0l) > 0) {
                    reportArray = new JSONArray();
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);

                    JSONObject countInfo = new JSONObject();
                    // These keys exist only when getRestoreSteps saw a positive siteId, which is
                    // the same condition this block checks.
                    countInfo.put("TOTAL_COUNT", temp.getLong("totalItems"));
                    countInfo.put("SUCCESS_COUNT", temp.getLong("successItems"));
                    countInfo.put("FAILURE_COUNT", temp.getLong("failedItems"));
                    countInfo.put("SKIPPED_COUNT", temp.getLong("skippedItems"));
                    countInfo.put("PROGRESS_TITLE", temp.getString("progressTitle"));
                    countInfo.put("RESTORE_IDENTIFIER", restoreIdentifier);
                    countInfo.put("SITE_ID", temp.getLong("siteId"));
                    real.put("countInfo", countInfo);
                }
                real.put("reportdata", reportArray);
                real.put("stepId", temp.getLong("stepId"));
                // hasWarnings is only set by getRestoreSteps for site steps, so other steps omit
                // it.
                if (temp.has("hasWarnings")) {
                    real.put("hasWarnings", temp.getBoolean("hasWarnings"));
                }
                newStepsArray.put(real);
            }
            retval.put("restoresteps", newStepsArray);
            // count is the number of matching steps before paging, not the length of this page.
            retval.put("count", steps.getInt("count"));
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.formRestoreStepsData: " + LogWriter.getStackTrace(e));
        }
        return retval;
    }

    /**
     * Always calls with isRunning false, so the paging values in params decide which rows are
     * returned.
     */
    public static JSONObject formRestoreStepsWithFilter(JSONObject params, Long restoreId) {
        JSONObject retval = new JSONObject();
        try {
            JSONObject steps = null;
            steps = formRestoreStepsData(restoreId, false, params);
            JSONArray stepList = steps.getJSONArray("restoresteps");
            retval.put("restoresteps", stepList);
            retval.put("count", steps.getInt("count"));

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception SPRestoreUtil.formRestoreStepsWithFilter(): " + LogWriter.getStackTrace(ex));
        }
        return retval;
    }

    /**
     *
     * @param isRunning
     * @param restoreIdentifier
     * @param params This JSON Object represents frontend parameters to fetch Restore Steps from DB. May be {@code null}
     * @return JSON Object with the restore steps and the total step count
     */
    public static JSONObject getRestoreSteps(Long restoreIdentifier, boolean isRunning, JSONObject params) {
        // Reads steps for one restore, filtered by the view flags and search text, and returns one
        // page of them plus the total matching count. Missing keys in a non-null params throw
        // inside the try, so an empty object is returned. With null params there is no status
        // filter (unless isRunning is set), no search, and a page range built from zero values.
        JSONArray restoreSteps = new JSONArray();
        JSONObject retVal = new JSONObject();
        try {
            int showing = -1;
            int pageNo = 0;
            int stepsLimit = 0;
            String searchQuery = null;
            if (params != null) {
                showing = params.getInt("showing");
                pageNo = params.getInt("pageNo");
                stepsLimit = params.getInt("stepsLimit");
                searchQuery = params.getString("searchQuery");
                searchQuery = !searchQuery.equals("") ? searchQuery : "";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
            // A running view without an explicit filter shows only steps that are RUNNING or
            // IN_QUEUE.
            if (isRunning && showing == -1) {
                Criteria runningCrit = new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
                runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
                criteria = criteria.and(runningCrit);
            }

            // showing 3 selects failed, interrupted or interrupted-in-queue steps, or steps with
            // any failures. The final AND excludes running steps from that whole OR group.
            if (showing == 3) {
                Criteria statusCriteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.FAILED.getId(), QueryConstants.EQUAL);
                statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.INTERRUPTED.getId(), QueryConstants.EQUAL));
                statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), QueryConstants.EQUAL));
                statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "FAILURE_COUNT"), 0, QueryConstants.GREATER_THAN));
                statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.NOT_EQUAL));
                criteria = criteria.and(statusCriteria);
            } else if (showing == 1) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.COMPLETED.getId(), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "FAILURE_COUNT"), 0, QueryConstants.EQUAL));
            } else if (showing == 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.NOT_EQUAL));
            }

            // The search matches against the stored TITLE JSON text, that is the message key and
            // raw arguments, not the rendered message. It is limited to steps with a non-zero
            // SITE_ID.
            if (searchQuery != null && !searchQuery.equals("")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "TITLE"), (Object) searchQuery, QueryConstants.CONTAINS, false));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "SITE_ID"), 0, QueryConstants.NOT_EQUAL));
            }
            query.setCriteria(criteria);
            // Ascending UNIQUE_ID keeps the steps in a stable order, so page boundaries do not
            // shift between requests.
            SortColumn sortclmn = new SortColumn("RMPSPRestoreSteps", "UNIQUE_ID", true);
            query.addSortColumn(sortclmn);
            // The count below is taken over this range, before any page range is set.
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // stepCount is the total number of matching rows and is returned as count for
            // pagination.
            int stepCount = model.getRowCount();

            // The running view keeps the full range; otherwise the range becomes a page. For
            // example, pageNo 2 with stepsLimit 10 starts at row 21 and returns rows 21 to 30.
            if (isRunning) {
                stepCount = model.getRowCount();
            } else {
                query.setRange(new Range(pageNo * stepsLimit + 1, stepsLimit));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPRestoreSteps");
            while (rowIterator.hasNext()) {
                JSONObject json = new JSONObject();
                Row row = (Row) rowIterator.next();
                Long stepId = (Long) row.get("UNIQUE_ID");
                // TITLE holds a JSON array of message key plus arguments, rendered into display
                // text here.
                String backupStep = parseJSONToString(new JSONArray(row.get("TITLE").toString()));
                Long backupStepDuration = (Long) row.get("DURATION");
                int backupStatus = Integer.parseInt(row.get("STATUS").toString());
                // A null MESSAGE becomes an empty string instead of being parsed.
                String backupMessage = row.get("MESSAGE") == null ? "" : parseJSONToString(new JSONArray(row.get("MESSAGE").toString()));
                // A null SITE_ID is treated as 0, so such rows are handled as steps without a
                // site.
                long siteId = row.get("SITE_ID") != null ? (long) row.get("SITE_ID") : 0;

                json.put("stepId", stepId);
                if (Long.compare(siteId, 0l) > 0) {
                    Long totalItems = (Long) row.get("RESTORE_ITEMS_COUNT");
                    Long successItems = (Long) row.get("SUCCESS_COUNT");
                    Long failedItems = (Long) row.get("FAILURE_COUNT");
                    Long skippedItems = (Long) row.get("SKIPPED_COUNT");
                    json.put("totalItems", totalItems);
                    json.put("successItems", successItems);
                    json.put("failedItems", failedItems);
                    json.put("skippedItems", skippedItems);
                    // Skipped items are not included in the restored figure. With 6 successes, 1
                    // failure and 1 skipped out of 8, this reads "Restored 7 out of 8 items".
                    json.put("progressTitle", "Restored " + (successItems + failedItems) + " out of " + totalItems + " items");
                    //Check the number of warnings for each Step and attach it to the respective JSONObject
                    SelectQuery subStepsQuery = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
                    subStepsQuery.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
                    Criteria subStepscriteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, QueryConstants.EQUAL);
                    subStepscriteria = subStepscriteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.RESTORE.ordinal(), QueryConstants.EQUAL));
                    subStepsQuery.setCriteria(subStepscriteria);
                    // Runs one extra query per site step. Any RESTORE sub-step row for the step
                    // makes hasWarnings true.
                    int warningsCount = CommonUtil.getPersistence().get(subStepsQuery).size("RMPSPOperationSubSteps");
                    json.put("hasWarnings", warningsCount > 0);
                }
                json.put("restorestep", backupStep);
                json.put("restorestepduration", backupStepDuration);
                json.put("status", backupStatus);
                json.put("message", backupMessage);
                json.put("siteId", siteId);
                // TIME_STAMP is read as epoch milliseconds from its string form before formatting.
                Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
                json.put("timestamp", DateTimeUtil.formatDate(timestamp));
                restoreSteps.put(json);
            }

            retVal.put("restoreSteps", restoreSteps);
            retVal.put("count", stepCount);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getRestoreSteps(): " + LogWriter.getStackTrace(ex));
        }
        return retVal;
    }

    /**
     * Renders a stored message array into localized text. The first element is a resource-bundle
     * key whose pattern is filled by MessageFormat with the remaining elements, and nested arrays
     * are rendered recursively first. For example, ["k", 3, ["k2","x"]] formats k's pattern with
     * {0} = "3" and {1} = the rendered k2 message. An empty array gives "".
     */
    public static String parseJSONToString(JSONArray array) {
        try {
            int arrayLength = array.length();
            if (arrayLength <= 0) {
                return "";
            }
            array.getString(0);
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            String message = resBundle.getString(array.getString(0));
            // Arguments are passed as strings, so MessageFormat inserts numbers as their plain
            // digits without locale grouping.
            String[] values = new String[arrayLength - 1];
            // With no arguments, the pattern is still passed through MessageFormat, so quoting
            // rules apply and any placeholders stay as literal {0} text.
            if (arrayLength == 1) {
                return new MessageFormat(message).format(values);
            }
            for (int i = 1; i < arrayLength; i++) {
                if (array.get(i) instanceof JSONArray) {
                    // A nested array that fails to render returns "" from its own call, so only
                    // that argument is blanked.
                    values[i - 1] = parseJSONToString(array.getJSONArray(i));
                } else {
                    values[i - 1] = array.get(i).toString();
                }
            }
            return new MessageFormat(message).format(values);
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.parseJSONToString(): " + LogWriter.getStackTrace(e));
        }
        return "";
    }

    /**
     *
     * @param restoreIdentifier
     * @return status and item counts of every restore step
     */
    public static JSONArray getRestoreSteps(Long restoreIdentifier) {
        // An unpaged, lighter listing of every step for one restore, ordered by UNIQUE_ID,
        // carrying only status, siteId and, for site steps, the item counts.
        // formRestoreStepsSummary uses it to count successful sites. On an exception, the steps
        // read so far are returned.
        JSONArray restoreSteps = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPRestoreSteps", "UNIQUE_ID", true);
            query.addSortColumn(sortclmn);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPRestoreSteps");
            while (rowIterator.hasNext()) {
                JSONObject json = new JSONObject();
                Row row = (Row) rowIterator.next();
                int backupStatus = Integer.parseInt(row.get("STATUS").toString());
                long siteId = row.get("SITE_ID") != null ? (long) row.get("SITE_ID") : 0;
                if (Long.compare(siteId, 0l) > 0) {
                    Long totalItems = (Long) row.get("RESTORE_ITEMS_COUNT");
                    Long successItems = (Long) row.get("SUCCESS_COUNT");
                    Long failedItems = (Long) row.get("FAILURE_COUNT");
                    Long skippedItems = (Long) row.get("SKIPPED_COUNT");
                    json.put("totalItems", totalItems);
                    json.put("successItems", successItems);
                    json.put("failedItems", failedItems);
                    json.put("skippedItems", skippedItems);
                    json.put("progressTitle", "Restored " + (successItems + failedItems) + " out of " + totalItems + " items");
                }
                json.put("status", backupStatus);
                json.put("siteId", siteId);
                restoreSteps.put(json);
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getRestoreSteps() : " + LogWriter.getStackTrace(ex));
        }
        return restoreSteps;
    }

    /**
     *
     * @param stepId
     * @return warnings of the step grouped by list GUID
     */
    public static JSONArray getWarnings(Long stepId) {
        // Collects the RESTORE sub-step error messages of one step and groups them by list GUID.
        // Each group becomes one entry with TITLE set to the GUID and DESCRIPTION set to its
        // messages, kept in UNIQUE_ID order within the group.
        JSONArray itemWarnings = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.RESTORE.ordinal(), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPOperationSubSteps", "UNIQUE_ID", true);
            query.addSortColumn(sortclmn);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPOperationSubSteps");
            Map<String, List<String>> guidVsDesc = new HashMap<>();
            Map<String, String> guidVsTitle = new HashMap<>();
            // A null LIST_GUID or ERROR_MSG throws here, and because results are only built after
            // this loop, the method then returns an empty array.
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String listId = row.get("LIST_GUID").toString();
                if (guidVsDesc.containsKey(listId)) {
                    List<String> desc = guidVsDesc.get(listId);
                    desc.add(row.get("ERROR_MSG").toString());
                } else {
                    List<String> desc = new ArrayList<>();
                    desc.add(row.get("ERROR_MSG").toString());
                    guidVsDesc.put(listId, desc);
                    guidVsTitle.put(listId, "myList");
                }
            }
            // Groups come out in HashMap iteration order, so the order of groups is not the query
            // order.
            for (Map.Entry<String, List<String>> map : guidVsDesc.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                String listGuid = map.getKey();
                jsonObject.put("TITLE", listGuid);
                jsonObject.put("DESCRIPTION", new JSONArray(map.getValue()));
                itemWarnings.put(jsonObject);
            }

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getWarnings(): " + LogWriter.getStackTrace(ex));
        }
        return itemWarnings;

    }

    /**
     * Closes out restores left running. Running steps become FAILED with an interrupted message.
     * Running operations become INTERRUPTED with counts summed from their steps and trigger a
     * notification. Running SharePoint restore tracker rows become INTERRUPTED. It returns the ids
     * of the interrupted operations; after an exception, the list holds only the ids gathered
     * before it.
     */
    public static List<Long> checkAndUpdateInterruptedRestores() {
        List<Long> restoreIdentifiers = new ArrayList<>();
        try {
            // for Steps
            Criteria criteria = new Criteria(new Column("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPSPRestoreSteps", criteria);
            Iterator stepsIterator = stepsDobj.getRows("RMPSPRestoreSteps");
            while (stepsIterator.hasNext()) {
                Row row = (Row) stepsIterator.next();
                row.set("STATUS", SPConstants.BackupJobStatus.FAILED.getId());
                row.set("MESSAGE", StepMessage.RESTORE_WAS_INTERRUPTED.getJSONArray().toString());
                // Failures are whatever was neither restored nor skipped; 10 items with 6
                // successes and 1 skipped give 3. A null count column throws, which abandons the
                // remaining updates.
                row.set("FAILURE_COUNT", (long) row.get("RESTORE_ITEMS_COUNT") - (long) row.get("SUCCESS_COUNT") - (long) row.get("SKIPPED_COUNT"));
                stepsDobj.updateRow(row);
            }
            // All step changes are saved in one update before the operations are processed.
            CommonUtil.getPersistence().update(stepsDobj);

            // for Operations
            Criteria criteria1 = new Criteria(new Column("RMPSPRestoreOperation", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria1);
            Iterator rowIterator = dataObj.getRows("RMPSPRestoreOperation");
            while (rowIterator.hasNext()) {

                Row row = (Row) rowIterator.next();
                row.set("STATUS", SPConstants.BackupJobStatus.INTERRUPTED.getId());
                long restoreIdentifier = (long) row.get("RESTORE_IDENTIFIER");
                restoreIdentifiers.add(restoreIdentifier);
                long successfulItemsCount = 0, skippedItemsCount = 0;
                // Sums over every step of the operation, whatever its status.
                Criteria criteria2 = new Criteria(new Column("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), row.get("RESTORE_IDENTIFIER"), QueryConstants.EQUAL);
                DataObject dataObj1 = CommonUtil.getPersistence().get("RMPSPRestoreSteps", criteria2);
                if (!dataObj1.isEmpty()) {
                    Iterator rowIterator1 = dataObj1.getRows("RMPSPRestoreSteps");
                    while (rowIterator1.hasNext()) {
                        Row row1 = (Row) rowIterator1.next();
                        successfulItemsCount += (long) row1.get("SUCCESS_COUNT");
                        skippedItemsCount += (long) row1.get("SKIPPED_COUNT");
                    }
                }
                // For example, 20 operation items minus 15 summed successes and 2 summed skips
                // gives 3 failures.
                long failedItemsCount = (long) row.get("RESTORE_ITEMS_COUNT") - successfulItemsCount - skippedItemsCount;
                row.set("FAILURE_COUNT", failedItemsCount);
                row.set("SUCCESS_COUNT", successfulItemsCount);
                dataObj.updateRow(row);

                //mail notification
                RestoreWorker restoreWorker = new RestoreWorker((Long) row.get("RESTORE_ITEMS_COUNT"), failedItemsCount, successfulItemsCount,
                        skippedItemsCount, DateTimeUtil.formatDate((Timestamp) row.get("RESTORE_TIME")), row.get("INITIATOR").toString(),
                        (Long) row.get("SP_ACCOUNT_ID"), row.get("RESTORE_JOB_NAME").toString());

                NotificationAPI.notifySharePoint(NotificationType.SharePointRestore, restoreWorker);

            }
            // All operation rows are saved together, so an exception inside the loop leaves every
            // operation unchanged, although notifications already sent remain sent.
            CommonUtil.getPersistence().update(dataObj);
            // Marks every running SharePoint restore tracker row, not only those for the ids
            // collected above.
            Criteria meTrackCriteria = new Criteria(new Column("RMPMETrackData", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), QueryConstants.EQUAL));
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), OperationType.Restore.ordinal(), QueryConstants.EQUAL));
            DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
            Iterator iterator = meDobj.getRows("RMPMETrackData");
            while (iterator.hasNext()) {
                Row meRow = (Row) iterator.next();
                meRow.set("STATUS", SPConstants.BackupJobStatus.INTERRUPTED.getId());
                meDobj.updateRow(meRow);
            }
            CommonUtil.getPersistence().update(meDobj);
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.checkAndUpdateInterruptedRestores: " + LogWriter.getStackTrace(e));
        }
        return restoreIdentifiers;
    }

    /**
     * Returns one page of 25 site steps for a restore, joined with their site title, URL and type.
     * The inner join drops steps without a matching site row. pageNo 0 gives rows 1 to 25, and
     * pageNo 1 gives rows 26 to 50. On an exception, the rows built so far are returned.
     */
    public static JSONArray getDownloadStatus(JSONObject params) {

        JSONArray res = new JSONArray();
        try {
            Long restoreId = params.getLong("restoreId");
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            Join join = new Join("RMPSPRestoreSteps", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            int pageNo = params.getInt("pageNo");
            query.setRange(new Range(pageNo * 25 + 1, 25));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);

            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            // Column indexes follow the order of the addSelectColumn calls above (MESSAGE, TITLE,
            // SITE_URL, STATUS, SITE_TYPE), so reordering those calls breaks these reads.
            for (int i = 0; i < rowcount; i++) {
                JSONObject downloadInfo = new JSONObject();
                downloadInfo.put("MESSAGE", model.getValueAt(i, 0) == null ? "" : parseJSONToString(new JSONArray(model.getValueAt(i, 0).toString()))); //No I18N
                downloadInfo.put("TITLE", model.getValueAt(i, 1));      //No I18N
                downloadInfo.put("SITE_URL", model.getValueAt(i, 2));   //No I18N
                downloadInfo.put("STATUS", Integer.parseInt(model.getValueAt(i, 3).toString()));  //No I18N
                downloadInfo.put("SITE_TYPE", Integer.parseInt(model.getValueAt(i, 4).toString()));  //No I18N
                res.put(downloadInfo);
            }

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getDownloadStatus: " + LogWriter.getStackTrace(ex));
        }
        return res;
    }

    /**
     * Counts the rows behind getDownloadStatus for pagination, using the same join and criteria
     * over the full range. The two queries must stay in step for page counts to match. It returns
     * -1 on any error.
     */
    public static long getDownloadSitesCount(JSONObject params) {

        try {
            Long restoreId = params.getLong("restoreId");
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            Join join = new Join("RMPSPRestoreSteps", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            query.setRange(new Range(1, -1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);

            CVTableModel model = (CVTableModel) viewData.getModel();
            return model.getRowCount();
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getDownloadStatus: " + LogWriter.getStackTrace(ex));
        }
        return -1;
    }

}
