/*
 * Serves restore history for an account as WDResponse JSON: a paged, searchable restore list, a
 * short recent list for the footer, the per-user steps of one restore, and a stop request. The
 * paged methods follow one pattern. Each builds a SelectQuery with criteria, and may run it over
 * the full range only to count rows into TOTAL. It then runs the same query with a Range(FROM,
 * SIZE) and copies each row into JSON by column position. Every method except stopRestore catches
 * any exception, logs it and returns the response as built so far, without calling success().
 */
package com.calvodex.rmp.workdrive.operationshistory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDOperationsHistoryServer {

    /**
     * Reads ACCOUNT_ID, FROM, SIZE, NEED_TOTAL and SEARCH_CRITERIA. ACCOUNT_ID is required, and a
     * missing key throws and ends in the catch. Missing optional keys default to 0, false or empty
     * text, so a request with no SIZE only returns the running flag and, if asked, the total.
     */
    public static WDResponse getRestoreHistory(JSONObject inputJSON) {
        WDResponse wdResponse = new WDResponse();
        try {
            long accountId = inputJSON.getLong("ACCOUNT_ID");
            int from = inputJSON.optInt("FROM");
            int size = inputJSON.optInt("SIZE");
            boolean needTotal = inputJSON.optBoolean("NEED_TOTAL");
            String searchCriteria = inputJSON.optString("SEARCH_CRITERIA");

            // TOTAL is seeded with 0 so the key is present even if the count query below fails.
            if (needTotal) {
                wdResponse.put("TOTAL", 0);
            }

            wdResponse.put("RESTORES", new JSONArray());
            wdResponse.put("HAS_RUNNING_RESTORES", WDRestoreUtil.hasRunningRestores(accountId));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));

            // Left joins keep restores whose backup or schedule row is absent; for those, the
            // backup and schedule columns come back null.
            Join restoreAndBackupJoin = new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, Join.LEFT_JOIN);
            selectQuery.addJoin(restoreAndBackupJoin);

            Join backupAndScheduleJoin = new Join("RMPWDBackupOperations", "RMPWDBackupSchedules", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(backupAndScheduleJoin);

            // Select order fixes the column indexes read in the loop below: RESTORE_IDENTIFIER is
            // index 0 and OPERATION_ID is index 12, so inserting a column here shifts every later
            // getValueAt index.
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_JOB_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_DURATION"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "SUCCESS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "FAILURE_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "SKIPPED_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "INITIATOR"));

            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME"));

            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME"));

            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"));

            // Descending RESTORE_IDENTIFIER, so paging walks from the highest identifier down.
            selectQuery.addSortColumn(new SortColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER", false));

            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            Criteria searchCriterion = accountIdCriteria;
            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                // The search text is escaped before it is used in a CONTAINS match on
                // RESTORE_JOB_NAME, joined to the account filter with AND.
                searchCriteria = QueryUtil.mickeyCriteriaEscape(searchCriteria);
                searchCriterion = searchCriterion.and(Column.getColumn("RMPWDRestoreOperations", "RESTORE_JOB_NAME"), searchCriteria, QueryConstants.CONTAINS, false);
            }
            selectQuery.setCriteria(searchCriterion);

            CVTableModel countTable;
            if (needTotal) {
                // The total comes from fetching every matching row and counting them. It uses the
                // same criteria as the page, so TOTAL reflects the search filter.
                selectQuery.setRange(DBUtil.FULL_RANGE);
                countTable = DBUtil.getCVTableModel(selectQuery);
                wdResponse.put("TOTAL", countTable.getRowCount());
            }

            // A SIZE of 0 means count only, and the page query is skipped.
            if (size == 0) {
                wdResponse.success();
                return wdResponse;
            }

            // The range set here replaces the full range used for counting, because the same query
            // object is reused.
            selectQuery.setRange(new Range(from, size));
            CVTableModel restoreEntriesTable = DBUtil.getCVTableModel(selectQuery);
            int rows = restoreEntriesTable.getRowCount();

            for (int i = 0; i < rows; i++) {
                // Each row becomes one JSON object. RESTORE_DURATION is divided by 1000 with long
                // division before formatting, so 65500 becomes 65. Both time columns pass through
                // DateTimeUtil.formatDate.
                wdResponse.getJSONArray("RESTORES").put(new JSONObject()
                    .put("RESTORE_IDENTIFIER", restoreEntriesTable.getValueAt(i, 0))
                    .put("RESTORE_JOB_NAME", restoreEntriesTable.getValueAt(i, 1))
                    .put("RESTORE_TIME", DateTimeUtil.formatDate((Long) restoreEntriesTable.getValueAt(i, 2)))
                    .put("RESTORE_DURATION", GeneralUtil.formatTimeUnit((Long)restoreEntriesTable.getValueAt(i, 3) / 1000))
                    .put("STATUS", restoreEntriesTable.getValueAt(i, 4))
                    .put("SUCCESS_COUNT", restoreEntriesTable.getValueAt(i, 5))
                    .put("FAILURE_COUNT", restoreEntriesTable.getValueAt(i, 6))
                    .put("SKIPPED_COUNT", restoreEntriesTable.getValueAt(i, 7))
                    .put("INITIATOR", restoreEntriesTable.getValueAt(i, 8))
                    .put("BACKUP_IDENTIFIER", restoreEntriesTable.getValueAt(i,9))
                    .put("BACKUP_TIME", DateTimeUtil.formatDate((Long) restoreEntriesTable.getValueAt(i, 10)))
                    .put("BACKUP_SCHEDULE_NAME", restoreEntriesTable.getValueAt(i, 11))
                    .put("OPERATION_ID",restoreEntriesTable.getValueAt(i, 12))
                );

            }

            wdResponse.success();
        } catch (Exception e) {
            // Failures are logged, and the partly filled response is returned without success().
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return wdResponse;
    }

    /**
     * Gets the last 10 restore operations of the account, latest first.
     */
    public static WDResponse getOperationsHistoryForFooter(JSONObject inputObject) {
        // ACCOUNT_ID, plus TOTAL and HAS_RUNNING_OPERATIONS read in the check below, all use
        // throwing getters. The client must send back the values from its previous call, and a
        // missing one ends in the catch.
        WDResponse wdResponse = new WDResponse();
        try {
            long accId = inputObject.getLong("ACCOUNT_ID");
            int rowCount = 10;
            OperationsList operationsList = new OperationsList();

            wdResponse.put("HAS_RUNNING_OPERATIONS", WDRestoreUtil.hasRunningRestores(accId));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));

            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_JOB_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_DURATION"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "SUCCESS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "FAILURE_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "SKIPPED_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "RESTORE_ITEMS_COUNT"));

            selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"));

            selectQuery.addSortColumn(new SortColumn("RMPWDRestoreOperations", "RESTORE_IDENTIFIER", false));

            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "ACCOUNT_ID"), accId, QueryConstants.EQUAL);
            selectQuery.setCriteria(accountIdCriteria);

            // All matching rows are fetched just to count them, and this count is compared with
            // the client's TOTAL below.
            selectQuery.setRange(DBUtil.FULL_RANGE);
            CVTableModel countTable = DBUtil.getCVTableModel(selectQuery);
            wdResponse.put("TOTAL", countTable.getRowCount());

            //proceed only if previous total is different from new total or operations are running, else the list would not change.
            if (wdResponse.getInt("TOTAL") != inputObject.getInt("TOTAL") || wdResponse.getBoolean("HAS_RUNNING_OPERATIONS") || inputObject.getBoolean("HAS_RUNNING_OPERATIONS")) {
                // Only the first rowCount rows in descending identifier order are loaded, this
                // time as a DataObject rather than a table model.
                selectQuery.setRange(new Range(1, rowCount));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

                if (!dataObject.isEmpty()) {
                    operationsList.addAll(dataObject.getRows("RMPWDRestoreOperations"));
                }

                // The loaded rows are then reordered by the RESTORE_TIME field as
                // OperationsList.sort reads it, highest value first.
                operationsList.sort();

                // Clamp so subList does not throw when fewer than 10 rows exist; with 4 rows,
                // subList(0, 4) is used.
                if (rowCount > operationsList.size()) {
                    rowCount = operationsList.size();
                }

                // When the condition above is false, OPERATIONS is left out of the response
                // entirely.
                wdResponse.put("OPERATIONS", new JSONArray(operationsList.subList(0, rowCount)));
            }

            wdResponse.success();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return wdResponse;
    }

    /**
     * List of restore rows held as JSON objects. It adds an Iterator-based addAll and a
     * no-argument sort on top of ArrayList.
     */
    private static class OperationsList extends ArrayList<JSONObject> {

        /**
         * Overloads addAll to take an Iterator of Rows rather than a Collection. Each row is
         * converted with DBUtil.getAsJSON, and its RESTORE_TIME is replaced by the formatted date
         * text. That text is the value sort() later reads.
         */
        void addAll(Iterator<Row> dataObjects) throws JSONException {
            Row row;
            JSONObject rowJSON;
            while (dataObjects.hasNext()) {
                row = dataObjects.next();
                rowJSON = DBUtil.getAsJSON(row);
                rowJSON.put("RESTORE_TIME", DateTimeUtil.formatDate(rowJSON.getLong("RESTORE_TIME")));
                this.add(rowJSON);
            }
        }

        void sort() {
            // Because of the comparator argument, this call resolves to List.sort(Comparator)
            // rather than recursing. It compares optLong of RESTORE_TIME in reverse order, so
            // larger values come first.
            this.sort(Collections.reverseOrder(Comparator.comparingLong(operation -> operation.optLong("RESTORE_TIME"))));
        }
    }

    /**
     * Passes false as the second argument to WDOperationsManager.stopRestore. It reports success
     * with the stopping message key without checking any result.
     */
    public static WDResponse stopRestore(long restoreIdentifier) {
        WDOperationsManager.stopRestore(restoreIdentifier, false);
        return new WDResponse().success("rmp.common.stopping_restore");
    }

    /**
     * Lists the per-user steps of one restore, paged and searchable by user name in the same way
     * as getRestoreHistory, with results placed under the RESTORES key.
     */
    public static WDResponse getDownloadStatus(JSONObject inputJSON) {
        WDResponse wdResponse = new WDResponse();
        try {
            long restoreId = inputJSON.getLong("RESTORE_IDENTIFIER");
            int fromIndexOffset = inputJSON.optInt("FROM");
            int count = inputJSON.optInt("SIZE");
            boolean needIsolatedTotal = inputJSON.optBoolean("NEED_TOTAL");
            String searchCriteria = inputJSON.optString("SEARCH_CRITERIA");

            if (needIsolatedTotal) {
                wdResponse.put("TOTAL", 0);
            }

            wdResponse.put("RESTORES", new JSONArray());

            SelectQuery stepsTableQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreSteps"));
            // The left join keeps steps whose USER_UNIQUE_ID has no RMPWDUsers row, such as the -1
            // team folder entry; those steps get a null USER_NAME.
            Join stepsUsersTableJoin = new Join("RMPWDRestoreSteps", "RMPWDUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
            stepsTableQuery.addJoin(stepsUsersTableJoin);
            stepsTableQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_MESSAGE"));
            stepsTableQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "USER_UNIQUE_ID"));
            stepsTableQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "USER_NAME"));
            stepsTableQuery.addSelectColumn(Column.getColumn("RMPWDRestoreSteps", "STEP_STATUS"));
            // Sorted ascending by the joined user's UNIQUE_ID. Column indexes 0 to 3 in the loop
            // follow the select order above.
            stepsTableQuery.addSortColumn(new SortColumn("RMPWDUsers", "UNIQUE_ID", true));

            Criteria criteria = new Criteria(Column.getColumn("RMPWDRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);

            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                searchCriteria = QueryUtil.mickeyCriteriaEscape(searchCriteria);
                // The search matches USER_NAME of the joined user, so steps without a user row,
                // such as team folders, do not match a search.
                criteria = criteria.and(Column.getColumn("RMPWDUsers", "USER_NAME"), searchCriteria, QueryConstants.CONTAINS, false);
            }

            stepsTableQuery.setCriteria(criteria);

            if (needIsolatedTotal) {
                stepsTableQuery.setRange(DBUtil.FULL_RANGE);
                CVTableModel countTable = DBUtil.getCVTableModel(stepsTableQuery);
                wdResponse.put("TOTAL", countTable.getRowCount());
            }

            // As in getRestoreHistory, a SIZE of 0 returns after the optional count.
            if (count == 0) {
                wdResponse.success();
                return wdResponse;
            }

            stepsTableQuery.setRange(new Range(fromIndexOffset, count));
            CVTableModel restoreEntriesTable = DBUtil.getCVTableModel(stepsTableQuery);
            int rows = restoreEntriesTable.getRowCount();

            // STEP_MESSAGE holds JSON array text, which is parsed and localized through
            // ResourceBundleUtil; null or empty text becomes an empty string. STEP_STATUS is
            // parsed from its string form into an int.
            for (int i = 0; i < rows; i++) {
                // a user id of -1 stands for team folders
                wdResponse.getJSONArray("RESTORES").put(new JSONObject().put("STEP_MESSAGE", (restoreEntriesTable.getValueAt(i, 0) != null && !restoreEntriesTable.getValueAt(i, 0).equals("")) ? ResourceBundleUtil.parseI18NJSONArray(new JSONArray(restoreEntriesTable.getValueAt(i, 0).toString())) : "").put("USER_UNIQUE_ID", restoreEntriesTable.getValueAt(i, 1)).put("USER_NAME", ((Long) restoreEntriesTable.getValueAt(i, 1) != -1) ? restoreEntriesTable.getValueAt(i, 2) : "Team folders").put("STEP_STATUS", Integer.parseInt(restoreEntriesTable.getValueAt(i, 3).toString())));
            }

            wdResponse.success();
        } catch (Exception e) {
            // Logged only; the response is returned without success().
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return wdResponse;
    }
}
