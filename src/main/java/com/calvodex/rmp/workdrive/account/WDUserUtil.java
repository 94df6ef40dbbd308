/*
 * Reads WorkDrive user rows from the RMPWDUsers table through the persistence layer's SelectQuery
 * API and returns them as plain Java values. A single-user lookup goes through a private query
 * helper and copies chosen columns into a map. The other methods build their own criteria on the
 * same table, either to list user ids outside a given set or to count an account's users under two
 * different status filters. Every public method catches and logs exceptions and falls back to an
 * empty collection or zero, so callers cannot tell a failed query from an empty result.
 */
package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WDUserUtil {

    /**
     * Returns seven columns of the row whose UNIQUE_ID matches, keyed by their column names; the
     * map stays empty when no row matches or the lookup throws, because getFirstRow is only
     * reached for a non-empty result.
     */
    public static HashMap<String, Object> getUserDetails(long userUniqueId) {
        HashMap<String, Object> userDetails = new HashMap<>();
        try {
            DataObject dataObject = getDataObject(userUniqueId);
            // getDataObject returns null when its query fails; calling isEmpty on that null
            // throws, and the catch below turns it into an empty map.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPWDUsers");
                userDetails.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                userDetails.put("USER_NAME", row.get("USER_NAME"));
                userDetails.put("USER_ZUID", row.get("USER_ZUID"));
                userDetails.put("TEAM_MEMBER_ID", row.get("TEAM_MEMBER_ID"));
                userDetails.put("MY_FOLDER_ID", row.get("MY_FOLDER_ID"));
                userDetails.put("ROLE", row.get("ROLE"));
                userDetails.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
            }
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return userDetails;
    }

    /**
     * Fetches all columns of the RMPWDUsers row with the given UNIQUE_ID, returning null instead
     * of throwing if the query fails.
     */
    private static DataObject getDataObject(long userId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), userId, QueryConstants.EQUAL));
            return CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Lists the UNIQUE_IDs of users not in the given list, within one account when accountId is
     * non-null and across all accounts when it is null; for example users [5, 7] with accountId 2
     * yields every id in account 2 except 5 and 7.
     */
    public static ArrayList<Long> getUsersExcept(ArrayList<Long> users, Long accountId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","UNIQUE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers","UNIQUE_ID"), users.toArray(new Long[0]),QueryConstants.NOT_IN);
            if (accountId != null) {
                criteria = criteria.and(Column.getColumn("RMPWDUsers","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            // Sized from the fetched row count so the list does not need to grow while rows are
            // copied.
            ArrayList<Long> returnValue = new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPWDUsers"));
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("RMPWDUsers");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    returnValue.add((Long) row.get("UNIQUE_ID"));
                }
            }
            return returnValue;
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return new ArrayList<>();
        }
    }

    /**
     * Counts the account's users whose STATUS is anything but 3 by running the query into a table
     * model and taking its row count, so the result depends on the range set below.
     */
    public static long getUsersCount(long accountId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"), 3, QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"),true));
            return DBUtil.getCVTableModel(selectQuery).getRowCount();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            // Zero on failure looks the same as an account with no matching users.
            return 0L;
        }
    }

    /**
     * Same counting approach as getUsersCount, but it excludes every status listed in
     * WDConstants.INACTIVE_USER_STATUSES rather than only the value 3, so for one account the two
     * counts can differ.
     */
    public static long getActiveUsersCount(long accountId){
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"),WDConstants.INACTIVE_USER_STATUSES,QueryConstants.NOT_IN));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"),true));
            return DBUtil.getCVTableModel(selectQuery).getRowCount();
        }catch (Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
            return 0L;
        }
    }
}
