/*
 * Tracks G Suite user licenses. A user counts as licensed when an RMPGSuiteBackupObjects row joins
 * to a non-deleted user with TYPE 0 whose LAST_RUN_TIME passes the 31-day check in
 * getUsersCriteria. getLicensedUsers counts and pages those users. getLicenseDetails builds on it
 * to compare the subscription count with consumption, and validateUsersSelection uses those
 * figures to test whether a new selection fits. unmanageUsers frees licenses by deleting
 * backup-object rows, and reframeLicenses uses it to trim the licensed set to a given size. A
 * subscription count of -1 skips every limit check.
 */
package com.calvodex.rmp.gsuite.licensemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GUserUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.tuple.Triple;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GLicenseManagerServer {

    public static GResponse checkAndUpdateLicense() {
        // The license refresh result is not inspected, so this always reports success.
        LicenseUtil.checkAndUpdateLicense(Environment.gsuite_user);
        return new GResponse().success();
    }

    public static GResponse validateUsersSelection(JSONObject params) {
        GResponse response = new GResponse();
        try {
            long accountId = params.getLong("ACCOUNT_ID");
            ArrayList<Long> newlySelectedUsers = JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
            // With INVERT_SELECTION the listed ids are exclusions. The selection becomes the
            // account's other users as returned by getUsersExcept.
            if(params.optBoolean("INVERT_SELECTION")) {
                newlySelectedUsers = GUserUtil.getUsersExcept(newlySelectedUsers, accountId, 0);
            }

            // This query collects the users of this account who are already licensed, with the
            // same criteria getLicensedUsers uses.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
            Join join = new Join("RMPGSuiteBackupObjects", "RMPGSuiteUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"USER_UNIQUE_ID"}, 2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(getUsersCriteria(accountId,true));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));

            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> rows = dObj.getRows("RMPGSuiteUsers");

            List<Long> licensedUsers = new ArrayList<Long>(DBUtil.getRowsCount(dObj,"RMPGSuiteUsers"));
            while (rows.hasNext()) {
                Row row = rows.next();
                licensedUsers.add((Long)row.get("USER_UNIQUE_ID"));
            }

            // Users who are already licensed consume no new license, so only the rest are counted.
            // Example: selecting 10 users of whom 4 are licensed leaves 6.
            newlySelectedUsers.removeAll(licensedUsers);

            // getLicenseDetails passes no ACCOUNT_ID, so licensedUserCount spans all accounts,
            // while the selection above belongs to one account.
            GResponse gResponse = getLicenseDetails();
            int licensedUserCount = gResponse.getInt("LICENSED_USERS_COUNT");
            int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.gsuite_user);
            // Example: subscription 50 with 45 licensed leaves 5. Selecting 6 new users fails,
            // reporting an excess of 6 - 5 = 1; that figure is passed to the message twice.
            if (subscriptionCount != -1 && newlySelectedUsers.size() > (subscriptionCount - licensedUserCount)) {
                response.failed(ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.license_management.failure_msg", newlySelectedUsers.size() - (subscriptionCount - licensedUserCount), newlySelectedUsers.size() - (subscriptionCount - licensedUserCount))));
            } else {
                // On success the message reports how many licenses the selection will consume.
                response.success(ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.license_management.license_consumed", newlySelectedUsers.size())));
            }
        } catch (Exception e) {
            // After an exception the response is returned in its initial, unsuccessful state.
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    public static GResponse getLicenseDetails(){
        GResponse response = new GResponse();
        try {
            // Only NEED_TOTAL is given, with no SIZE or ACCOUNT_ID. So only the count query runs,
            // no page of users is fetched, and the total covers every account.
            GResponse licensedUsersCountResponse = getLicensedUsers(new JSONObject().put("NEED_TOTAL",true));
            // If counting fails, the response is returned without success and without any counts.
            if(licensedUsersCountResponse.isSuccessful()) {
                int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.gsuite_user);
                // TOTAL is read through toString so any numeric type stored there parses.
                int licensedUsersCount = Integer.parseInt(licensedUsersCountResponse.get("TOTAL").toString());
                // Example: a subscription of 100 with 30 licensed gives 70 remaining. A
                // subscription of -1 is passed through as the remaining count.
                int remainingLicensesCount = subscriptionCount == -1 ? subscriptionCount : subscriptionCount - licensedUsersCount;
                response.put("SUBSCRIPTION_COUNT", subscriptionCount);
                response.put("LICENSED_USERS_COUNT", licensedUsersCount);
                response.put("REMAINING_LICENSES_COUNT", remainingLicensesCount);
                response.success();
            }
        } catch(Exception e){
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    public static GResponse getLicensedUsers(JSONObject params){
        GResponse response = new GResponse();
        try {
            // ACCOUNT_ID is optional. A null value drops the account filter in getUsersCriteria.
            Long accountId = params.has("ACCOUNT_ID") ? params.getLong("ACCOUNT_ID") : null;
            // FROM and SIZE default to 0. A SIZE of 0 means no page of users is fetched.
            int from = params.optInt("FROM");
            int size = params.optInt("SIZE");
            boolean needTotal = params.optBoolean("NEED_TOTAL");
            // optString gives an empty string when the key is absent, so the search filter below
            // is skipped then.
            String searchCritera = params.optString("SEARCH_CRITERIA");

            // TOTAL and USERS are pre-filled so the keys hold 0 and an empty array when nothing
            // matches or the page step is skipped.
            if(needTotal) {
                response.put("TOTAL", 0);
            }
            response.put("USERS", new JSONArray());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
            Join join = new Join("RMPGSuiteBackupObjects", "RMPGSuiteUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"USER_UNIQUE_ID"}, 2);
            selectQuery.addJoin(join);
            Criteria newCriteria = getUsersCriteria(accountId,true);

            // Grouping on the backup-object user id together with the user columns collapses a
            // user's several backup-object rows into one. Each user is therefore counted and
            // listed once.
            List<Column> groupByList = new ArrayList(5);
            groupByList.add(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"));
            groupByList.add(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
            groupByList.add(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"));
            groupByList.add(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
            groupByList.add(Column.getColumn("RMPGSuiteUsers", "TYPE"));
            GroupByClause groupByClause = new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);

            // A fixed sort on the user id keeps Range pages consistent from one call to the next.
            selectQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "USER_UNIQUE_ID", false));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "TYPE"));
            // The search text is escaped with QueryUtil.mickeyCriteriaEscape and matched against
            // DISPLAY_NAME. The result is ANDed onto the base criteria.
            if (searchCritera != null && !searchCritera.isEmpty()){
                newCriteria = newCriteria.and(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"),
                    QueryUtil.mickeyCriteriaEscape(searchCritera),
                    12, false);
            }
            selectQuery.setCriteria(newCriteria);

            if(needTotal) {
                // The count uses the full range so paging does not cap it. It has to run before
                // the page range below replaces this one.
                selectQuery.setRange(DBUtil .FULL_RANGE);
                response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
            }

            if (size != 0) {
                // Example: FROM 0 and SIZE 25 request the first 25 users in the sort order above.
                selectQuery.setRange(new Range(from, size));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows("RMPGSuiteUsers");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("USER_UNIQUE_ID", row.get("USER_UNIQUE_ID"));
                        userInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                        userInfo.put("PRIMARY_EMAIL", row.get("PRIMARY_EMAIL"));
                        userInfo.put("TYPE", row.get("TYPE"));
                        // Each user is appended to the array placed in the response at the start.
                        response.getJSONArray("USERS").put(userInfo);
                    }
                }
            }
            // Success is set even when no users matched.
            response.success();
        } catch (Exception e){
            GUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    /**
     * Keeps the first availableLicenses users (by ascending unique ID) licensed and unmanages all the others.
     * @param availableLicenses number of users to keep licensed
     */
    public static void reframeLicenses(int availableLicenses) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            // Unlike the other queries, this one reads RMPGSuiteBackedUpObjects and uses no
            // LAST_RUN_TIME or account filter. Only the non-deleted and TYPE checks apply.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
            Join join = new Join("RMPGSuiteBackedUpObjects", "RMPGSuiteUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"USER_UNIQUE_ID"}, 2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(getUsersCriteria(null,false));

            // Distinct ids, sorted and capped by the range, give at most availableLicenses users.
            // Example: a value of 20 keeps 20 ids.
            selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID").distinct());
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"),true));
            selectQuery.setRange(new Range(1, availableLicenses));

            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            List<Long> licensedUsers = new ArrayList<Long>();
            while (dataSet.next()) {
                licensedUsers.add(dataSet.getAsLong(1));
            }
            // The kept ids go in with INVERT_SELECTION, so every other user is unmanaged. The cast
            // to Object stores the list itself, which sends unmanageUsers down its ArrayList
            // branch. With no ACCOUNT_ID, the running-backup check is skipped, and false skips
            // stopping operations and deleting data.
            unmanageUsers(new JSONObject().put("USERS",(Object) licensedUsers).put("INVERT_SELECTION",true),false);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // The data set and connection are closed in finally, even when the query fails.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
    }

    public static GResponse unmanageUsers(JSONObject params, boolean isUpdateByUser) {
        GResponse response = new GResponse();
        try {
            // Running backups block the call only when an ACCOUNT_ID is supplied.
            Long accountId = params.has("ACCOUNT_ID") ? params.getLong("ACCOUNT_ID") : null;
            if(accountId != null && GBackupUtil.hasRunningBackups(accountId)){
                response.failed("Operation not permitted while backup/restore is in progress for this domain.");
                return response;
            }

            // USERS arrives either as a plain ArrayList (from reframeLicenses) or as a JSON array
            // (from a request), and both become a Long list.
            ArrayList<Long> users =  params.get("USERS") instanceof ArrayList ? (ArrayList) params.get("USERS") : JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
            ArrayList<Long> usersToBeUnmanaged;
            if(params.optBoolean("INVERT_SELECTION")) {
                usersToBeUnmanaged = GUserUtil.getUsersExcept(users, accountId, 0);
            } else {
                usersToBeUnmanaged = users;
            }

            // An empty selection reports success without touching any table.
            if(usersToBeUnmanaged.size()==0) {
                response.success("rmp.gsuite.license.successfully_unmanaged_users");
                return response;
            }
            // The parameters and the user-initiated flag are logged before anything is deleted.
            GUtil.getLogger().logAPICall(params.toString(),String.valueOf(isUpdateByUser));
            //fetch backup data to be deleted from file path for all schedules and put it into a map for schedule details
            SelectQuery selectQueryToDeleteUsersDataInFilePath=new SelectQueryImpl(Table.getTable("RMPGSuiteBackedUpObjects"));
            Join gSuiteBackedUpObjectsTableJoin=new Join("RMPGSuiteBackedUpObjects", "RMPGSuiteBackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, 2);
            selectQueryToDeleteUsersDataInFilePath.addJoin(gSuiteBackedUpObjectsTableJoin);
            selectQueryToDeleteUsersDataInFilePath.addSelectColumn(Column.getColumn("RMPGSuiteBackedUpObjects","*"));
            selectQueryToDeleteUsersDataInFilePath.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule","*"));
            // This selects every backed-up object row of the chosen users, together with the
            // backup schedule rows for the same BACKUP_IDs.
            Criteria backedUpObjectsTableCriteria = new Criteria(Column.getColumn("RMPGSuiteBackedUpObjects", "USER_UNIQUE_ID"),usersToBeUnmanaged.toArray(new Long[0]), 8);
            selectQueryToDeleteUsersDataInFilePath.setCriteria(backedUpObjectsTableCriteria);
            DataObject dataObjectOfUsersSelected=CommonUtil.getPersistence().get(selectQueryToDeleteUsersDataInFilePath);
            Map<Triple<Long,Long,Long>,Long> backedUpDataToBeDeletedFromAllSchedulesForUsersSelected=new HashMap<>();
            if(!dataObjectOfUsersSelected.isEmpty()){
                Iterator gSuiteBackupObjectsIterator=dataObjectOfUsersSelected.getRows("RMPGSuiteBackedUpObjects");
                while (gSuiteBackupObjectsIterator.hasNext()){
                    Row gSuiteBackupObjectsRow=(Row)gSuiteBackupObjectsIterator.next();
                    // Each backed-up object row finds its schedule row inside the same DataObject
                    // by BACKUP_ID, which is where REPOSITORY_ID comes from.
                    Row gSuiteBackupScheduleRow=dataObjectOfUsersSelected.getRow("RMPGSuiteBackupSchedule",new Criteria(Column.getColumn("RMPGSuiteBackupSchedule","BACKUP_ID"),((Long)gSuiteBackupObjectsRow.get("BACKUP_ID")),0));
                    // The key is (repository id, backup identifier, user id) and the value is the
                    // backup id. If one key appears with several backup ids, the last row read
                    // wins.
                    backedUpDataToBeDeletedFromAllSchedulesForUsersSelected.put(new Triple<>((Long)gSuiteBackupScheduleRow.get("REPOSITORY_ID"), (Long) gSuiteBackupObjectsRow.get("BACKUP_IDENTIFIER"), (Long) gSuiteBackupObjectsRow.get("USER_UNIQUE_ID")), (Long)gSuiteBackupScheduleRow.get("BACKUP_ID"));
                }
            }

            // Deleting these backup-object rows removes the users from the licensed set, because
            // the license queries join through this table. This step runs for both user-initiated
            // and reframe calls.
            Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"), usersToBeUnmanaged.toArray(new Long[0]), 8);
            CommonUtil.getPersistence().delete(criteria);

            // The following steps run only for user-initiated calls.
            if(isUpdateByUser) {
                /* STEP 1- Fetch users to be unmanaged*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
                selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"), usersToBeUnmanaged.toArray(new Long[0]), 8));

                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> rows = dataObject.getRows("RMPGSuiteUsers");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        // Each user's running operations are stopped and given the unlicensing
                        // step message. The user is found through its account, which this query
                        // supplies.
                        GAccountManager.getAccount((Long) row.get("ACCOUNT_ID")).getUser((Long) row.get("USER_UNIQUE_ID")).killRunningOperations(false, false, "rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing");
                    }
                }

                /* STEP 2 - Reset updated flag and delete sync details for users to be unmanaged*/
                GBackupUtil.resetUpdatedFlagAndDeleteSyncDetails(usersToBeUnmanaged);

                /* STEP 3 - Update step statuses */
                GBackupUtil.updateStepStatusesForUnmanaging(usersToBeUnmanaged);

                //STEP 4 - Delete the users' backed up data from ES and the repository in the background
                new Thread(() -> {
                    //DELETE from ES
                    ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermsQueryBuilder("user_unique_id", usersToBeUnmanaged), "gsuitemailboxcontent_*", "gsuitetreecontent_*");
                    // Each entry removes the path gsuite/<backup id>/<backup identifier>/<user id>
                    // from its repository. Example: backup 7, identifier 3 and user 42 give
                    // gsuite/7/3/42, joined with the platform separator. This runs on the
                    // background thread, so its failures never reach the catch block below.
                    for (Map.Entry<Triple<Long, Long, Long>, Long> entry : backedUpDataToBeDeletedFromAllSchedulesForUsersSelected.entrySet()) {
                        JSONObject deleteResponse = RepositoryUtil.deleteBackupData(entry.getKey().getFirst(), "gsuite" + File.separator + entry.getValue() + File.separator + entry.getKey().getSecond() + File.separator + entry.getKey().getThird());
                        GUtil.getLogger().logInfo("Delete backup data response of backup_id " + "Backup_" + entry.getValue() + ", backup_ident_" + entry.getKey().getSecond() + ", uuid_" + entry.getKey().getThird() + ": " + deleteResponse.toString());
                    }
                }).start();
            }
            // Success is reported once the database steps finish, without waiting for the
            // background deletion.
            response.success("rmp.gsuite.license.successfully_unmanaged_users");
        } catch (Exception e){
            // After an exception the response stays unsuccessful, and any deletions already made
            // remain.
            GUtil.getLogger().logExceptionStackTrace(e);

        }
        return response;
    }

    /**
     * The base criteria are IS_DELETED false and TYPE 0, with an optional ACCOUNT_ID match. When
     * needOnlyManagedUsers is true, a LAST_RUN_TIME comparison is added against a cutoff 31 days
     * back. That column is in RMPGSuiteBackupObjects, so callers passing true must join that
     * table.
     */
    private static Criteria getUsersCriteria(Long accountId, boolean needOnlyManagedUsers) {
        Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, 0);
        criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "TYPE"), 0, 0);

        if (accountId != null) {
            criteria = criteria.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), accountId, 0);
        }

        if (needOnlyManagedUsers) {
            // The cutoff is taken at call time, so the set of licensed users shifts as time
            // passes.
            Calendar calendar=Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -31);
            criteria = criteria.and(Column.getColumn("RMPGSuiteBackupObjects", "LAST_RUN_TIME"), calendar.getTimeInMillis(), 5);
        }

        return criteria;
    }

}
