/*
 * Static helpers that read and write the one RMPWDAccountConfiguration row for an account ID
 * through the persistence layer. Most readers go through getDataObject, which returns null for an
 * unknown account. The dereference that follows then throws inside each try block, so the method
 * logs and returns a fallback (null, an empty string or a partly filled map) instead of throwing.
 * Writes are read-modify-write: updateValue fetches the row, sets one column and pushes the data
 * object back. The class also probes the remote team endpoint, checks for duplicate team IDs and
 * resets running statuses in bulk.
 */
package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class WDAccountUtil {

    /**
     * The two columns are written in two separate round trips, so a reader between them can see
     * the new STATUS with the old message. The varargs are packed into an i18n JSON array, for
     * example a key followed by its arguments.
     */
    public static void updateStatus(long accountId, int operationStatus, Object... value) {
        updateValue(accountId, "STATUS", operationStatus);
        updateValue(accountId, "STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray(value));
    }

    public static void updateEnumerationStatus(long accountId, int operationStatus) {
        updateValue(accountId, "LAST_ENUMERATION_STATUS", operationStatus);
    }

    /**
     * When the account row is missing, getDataObject returns null and the getFirstRow call throws.
     * The only effect is then a logged exception.
     */
    public static void updateValue(long accountId, String columnName, Object value) {
        try {
            DataObject dataObject = getDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPWDAccountConfiguration");
            row.set(columnName, value);
            dataObject.updateRow(row);
            // updateRow only marks the row as changed in the in-memory data object; this call is
            // what writes it to the database.
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    /**
     * REFRESH_TOKEN is removed from the selected columns, so rows returned here do not carry it.
     * An empty result becomes null, which WDAccountManager.getAccount uses to decide whether an
     * account exists.
     */
    public static DataObject getDataObject(long accountId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "*"));
            selectQuery.removeSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "REFRESH_TOKEN"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            return dataObject;
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
            return null;
        }
    }

    /**
     * The base URL is joined directly with "api/v1/teams/", so it must end in a slash. Only a
     * response with a data key counts as reachable; an errors body or any exception yields false.
     */
    public static boolean testConnection(WDAccountProperties accountProp) {
        try {
            WDDataCenter dataCenter = accountProp.getDataCenter();
            String url = dataCenter.getBaseUrl() + "api/v1/teams/" + accountProp.getTeamId();
            JSONObject response = WDRestAPIHandler.processRequest(accountProp.getAccountId(), dataCenter, url, "GET", null, null, null);
            if (response.has("data")) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
            return false;
        }
    }

    /**
     * Compares with 1, the value finishDBUpdate stores in LAST_ENUMERATION_STATUS after a
     * successful run.
     */
    public static boolean isLastEnumerationSuccessful(long accountId) {
        return (int) getValue(accountId, "LAST_ENUMERATION_STATUS") == 1;
    }

    public static Object getValue(long accountId, String columnName) {
        try {
            DataObject dataObject = getDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPWDAccountConfiguration");
            return row.get(columnName);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Always returns a non-null map; after a failure it holds only the keys put before the
     * exception, possibly none. STATUS_MESSAGE is turned back from the stored i18n JSON array, the
     * reverse of what updateStatus writes.
     */
    public static HashMap<String, Object> getAccountDetails(long accountId) {
        HashMap<String, Object> accountDetails = new HashMap<>();
        try {
            DataObject dataObject = getDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPWDAccountConfiguration");
            accountDetails.put("TEAM_NAME", row.get("TEAM_NAME"));
            accountDetails.put("TEAM_ID", row.get("TEAM_ID"));
            accountDetails.put("TEAM_ZSOID", row.get("TEAM_ZSOID"));
            accountDetails.put("DATA_CENTER", row.get("DATA_CENTER"));
            accountDetails.put("STATUS", row.get("STATUS"));
            accountDetails.put("STATUS_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row.get("STATUS_MESSAGE")));
            accountDetails.put("LAST_ENUMERATION_STATUS", row.get("LAST_ENUMERATION_STATUS"));
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
        return accountDetails;
    }

    /**
     * Returns an empty string when the row is missing or TEAM_NAME is null.
     */
    public static String getTeamName(long accountId) {
        try {
            DataObject dataObject = getDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPWDAccountConfiguration");
            return row.get("TEAM_NAME").toString();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return "";
        }
    }

    /**
     * Matches on TEAM_ID across all accounts. A query failure returns true, so a failed lookup is
     * treated as a duplicate.
     */
    public static boolean isDuplicate(String teamId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPWDAccountConfiguration"));
            query.addSelectColumn(new Column("RMPWDAccountConfiguration", "*"));
            query.setCriteria(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_ID"), teamId, QueryConstants.EQUAL));
            DataObject accountDobj = CommonUtil.getPersistence().get(query);
            if (!accountDobj.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return true;
        }
    }

    /**
     * An accountId of -1 drops the account filter. For example, hasRunningEnumerations(-1) is true
     * if any row has a STATUS in WDConstants.RUNNING_OPERATION_STATUSES. Any failure returns
     * false.
     */
    public static boolean hasRunningEnumerations(long accountId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"));
            Criteria queryCriteria = new Criteria(Column.getColumn("RMPWDAccountConfiguration", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN);
            if (accountId != -1) {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(queryCriteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"), true));
            return DBUtil.getCVTableModel(selectQuery).getRowCount() > 0;
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return false;
        }
    }

    public static String getAccountNameForUI(long accountId) {
        try {
            DataObject dataObject = getDataObject(accountId);
            Row row = dataObject.getFirstRow("RMPWDAccountConfiguration");
            return row.get("TEAM_NAME").toString();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return "";
        }
    }

    /**
     * One bulk update, with no rows loaded, moves every account whose STATUS is in the running set
     * to 6 with a fixed message. Accounts in other states are not touched.
     */
    public static void updateInterruptedEnumerations(){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDAccountConfiguration");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPWDAccountConfiguration", "STATUS"), WDConstants.RUNNING_OPERATION_STATUSES, QueryConstants.IN));
            updateQuery.setUpdateColumn("STATUS", 6);
            updateQuery.setUpdateColumn("STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.configuration.status.validation_failed"));
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

}
