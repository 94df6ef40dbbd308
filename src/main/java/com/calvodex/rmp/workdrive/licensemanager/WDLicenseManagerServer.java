/*
 * Works out WorkDrive backup licensing: how many users currently hold a license, how many more a
 * proposed folder selection would need, and which teams and members are licensed. A user counts as
 * licensed when their account has a qualifying team-folder schedule, or when they own backup
 * objects that ran within the last 31 days. Both rules come from getUsersCriteria and
 * getTeamsCriteria, so every count here shifts if those helpers change. unmanageTeam and
 * reframeLicenses release licenses by deleting backup selections, clearing schedule flags and
 * disabling empty schedules, optionally purging backed-up data as well.
 */
package com.calvodex.rmp.workdrive.licensemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupScheduler;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and keep no fields; every call builds its queries fresh, so results
 * always reflect the current database and the current clock for the 31-day window.
 */
public class WDLicenseManagerServer {

    /**
     * Answers whether a proposed selection fits within the remaining licenses. It relies on
     * getLicenseDetails for the remaining count and on getUsersCountRequiringLicense for the
     * demand. When any step throws, the exception is logged and the response comes back without
     * success() having been called.
     */
    public static WDResponse validateUsersSelection(JSONObject object) {

        WDResponse response = new WDResponse();
        try {

            // If getLicenseDetails failed, REMAINING_LICENSES_COUNT is absent, getInt throws and
            // control drops into the catch below.
            int remainingLicenseCount = WDLicenseManagerServer.getLicenseDetails().getInt("REMAINING_LICENSES_COUNT");
            // On a Free subscription a team-folder selection returns IS_TRIAL_LICENSE straight
            // away, before any limit check, so callers see that key instead of IS_LIMIT_EXCEEDED.
            if(LicenseUtil.getSubscriptionType()==EditionType.Free.ordinal()&&object.optBoolean("TEAM_FOLDERS",false)) {
                response.put("IS_TRIAL_LICENSE", true);
                response.success();
                return response;
            }
            // A remaining count of -1 comes through unchanged from a subscription count of -1, and
            // it is treated here as no limit, so the selection is never counted.
            if(remainingLicenseCount == -1) {
                response.put("IS_LIMIT_EXCEEDED",false);
                response.success();
                return response;
            }

            // This can be zero or negative when the selection is already covered by existing
            // licenses; either value takes the not-exceeded branch.
            int requiredLicenseCount = getUsersCountRequiringLicense(object);
            // Example: 12 users required against 8 remaining gives COUNT 4, the shortfall the
            // caller must free up or buy.
            if(requiredLicenseCount > remainingLicenseCount) {
                response.put("COUNT", requiredLicenseCount - remainingLicenseCount);
                response.put("IS_LIMIT_EXCEEDED",true);
            }
            else
                response.put("IS_LIMIT_EXCEEDED",false);
            response.success();
        } catch (Exception e) {
            LogWriter.workdrive.severe("WDLicenseManagerServer.validateUsersSelection(): "+e);
        }
        return response;
    }

    /**
     * Builds the query for users in one account who already hold a license, narrowed to the users
     * in the proposed selection. The number of rows it returns is subtracted from the selected
     * count, which leaves only the new licenses needed.
     */
    public static SelectQuery getLicenseQuery(JSONObject object, boolean teamFolderSelectionConfigured) {

        Long teamId = object.getLong("ACCOUNT_ID");
        SelectQuery licenseQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
        // The LEFT JOIN to RMPWDBackupObjects yields one row per backup object, so distinct keeps
        // each user once in the row count.
        licenseQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID").distinct());

        Join join = new Join("RMPWDUsers", "RMPWDBackupObjects", new String[]{"UNIQUE_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        licenseQuery.addJoin(join);
        // Only users whose STATUS is outside the inactive set take a license in any branch.
        Criteria c = new Criteria(new Column("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES, QueryConstants.NOT_IN);
        // When the account already has a qualifying team-folder schedule, every active user of the
        // account is already licensed. Otherwise only users with a backup object that ran within
        // the last 31 days count.
        if(teamFolderSelectionConfigured) {
            Criteria cc = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), teamId, QueryConstants.EQUAL);
            c = c.and(cc);
        }
        else {

            // Requiring a non-null WD_OBJ_ID drops users for whom the LEFT JOIN found no backup
            // object.
            Criteria c2 = new Criteria(new Column("RMPWDBackupObjects", "WD_OBJ_ID"), null, QueryConstants.NOT_EQUAL);
            c = c.and(c2.and(WDLicenseManagerServer.getUsersCriteria(teamId, true)));
        }
        // A team-folder selection covers every active user, so no per-user narrowing is added
        // here.
        if(object.optBoolean("TEAM_FOLDERS", false)) {

            c = c.and(new Criteria(new Column("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES,QueryConstants.NOT_IN));
        }
        else if(object.optBoolean("MY_FOLDERS", false)&&(object.optBoolean("INVERT_SELECTION", false)||!object.getJSONArray("SELECTED_USERS").isEmpty())) {

            // INVERT_SELECTION turns SELECTED_USERS into an exclusion list. Example: with 10 users
            // selected, of whom 4 are already licensed, this query returns 4 rows and the caller
            // needs 6 new licenses.
            c = c.and(new Criteria(new Column("RMPWDUsers", "UNIQUE_ID"), JSONArrayUtil.toLongArray(object.getJSONArray("SELECTED_USERS")), object.optBoolean("INVERT_SELECTION", false)?QueryConstants.NOT_IN:QueryConstants.IN));
        }
        licenseQuery.setCriteria(c);
        licenseQuery.setRange(DBUtil.FULL_RANGE);
        licenseQuery.addSortColumn(new SortColumn(new Column("RMPWDUsers", "UNIQUE_ID"), true));
        return licenseQuery;
    }
    /**
     * Returns the selected user count minus the users in the selection who are already licensed.
     * Any exception is logged, and 0 is returned.
     */
    public static int getUsersCountRequiringLicense(JSONObject object) {

        int requiredLicenseCount = 0;
        try {

            long teamId = object.getLong("ACCOUNT_ID");
            // This query only tests whether the account has a team-folder schedule passing
            // getTeamsCriteria. The grouped maximum BACKUP_TIME lets schedules that have never
            // run, or that ran within 31 days, qualify.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
            Join join = new Join("RMPWDBackupSchedules", "RMPWDBackupOperations", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
            Column col = Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME").maximum();
            col.setColumnAlias("BACKUP_TIME");
            selectQuery.addSelectColumn(col);
            selectQuery.setCriteria(getTeamsCriteria(teamId, true));
            List l1 = new ArrayList(1);
            l1.add(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
            GroupByClause groupByClause = new GroupByClause(l1);
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), true));
            // The result decides which branch of getLicenseQuery counts the users already
            // licensed.
            boolean teamFolderSelectionConfigured = DBUtil.getCVTableModel(selectQuery).getRowCount() > 0;

            int selectedUsersCount = 0;
            // A team-folder selection needs a license for every active user of the account.
            if(object.optBoolean("TEAM_FOLDERS", false)) {

                selectedUsersCount = (int) WDUserUtil.getActiveUsersCount(teamId);
            }
            else if(object.optBoolean("INVERT_SELECTION", false)||!object.getJSONArray("SELECTED_USERS").isEmpty()) {

                // Counts the active users of this account matched by SELECTED_USERS, or outside it
                // when INVERT_SELECTION is set. This mirrors the narrowing getLicenseQuery
                // applies, so both sides of the subtraction cover the same users.
                SelectQuery licenseQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
                licenseQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"));
                Criteria c = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), teamId, QueryConstants.EQUAL);
                c = c.and(new Criteria(new Column("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES, QueryConstants.NOT_IN));
                // The list is converted to a long array; an inverted empty list is still sent as a
                // NOT_IN criterion.
                c = c.and(new Criteria(new Column("RMPWDUsers", "UNIQUE_ID"), JSONArrayUtil.toLongArray(object.getJSONArray("SELECTED_USERS")), object.optBoolean("INVERT_SELECTION", false)?QueryConstants.NOT_IN:QueryConstants.IN));
                licenseQuery.setCriteria(c);
                licenseQuery.setRange(DBUtil.FULL_RANGE);
                licenseQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), true));
                selectedUsersCount = DBUtil.getCVTableModel(licenseQuery).getRowCount();
            }
            // If neither flag is set and SELECTED_USERS is empty, selectedUsersCount stays 0 and
            // the result is zero or negative.
            int licenseUsersCount = getLicensedMyFoldersUsersCount(object, teamFolderSelectionConfigured);
            // Example: 30 active users selected for team folders, 10 of them already licensed,
            // gives 20 required.
            requiredLicenseCount = selectedUsersCount - licenseUsersCount;
        } catch (Exception e) {

            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return requiredLicenseCount;
    }

    /**
     * Returns the row count of getLicenseQuery for the same input. Any exception is logged and 0
     * is returned, which makes the demand computed by callers look larger.
     */
    public static int getLicensedMyFoldersUsersCount(JSONObject object, boolean teamFolderSelectionConfigured) {

        int licensedUsersCount = 0;
        try {

            SelectQuery licenseQuery = WDLicenseManagerServer.getLicenseQuery(object, teamFolderSelectionConfigured);
            licensedUsersCount = DBUtil.getCVTableModel(licenseQuery).getRowCount();
        } catch (Exception e) {

            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return licensedUsersCount;
    }

    /**
     * Computes the subscription size, the licensed users across all accounts and the licenses that
     * remain, plus the days until expiry. validateUsersSelection reads REMAINING_LICENSES_COUNT
     * from this response.
     */
    public static WDResponse getLicenseDetails() {

        WDResponse response = new WDResponse();
        try {

            int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.workdrive);
            // Collects every account that has a team-folder schedule passing getTeamsCriteria.
            // Grouping by BACKUP_ID and ACCOUNT_ID gives one row per schedule, so an account can
            // appear more than once in the list.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
            Join join = new Join("RMPWDBackupSchedules", "RMPWDBackupOperations", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations", "BACKUP_TIME").maximum());
            selectQuery.setCriteria(getTeamsCriteria(null, true));
            List groupByColumnsList = new ArrayList(1);
            groupByColumnsList.add(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
            groupByColumnsList.add(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
            selectQuery.setGroupByClause(groupByClause);
            // The grouped result is loaded as a DataObject; only ACCOUNT_ID is read from its
            // schedule rows.
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            ArrayList<Long> teamIdsList = new ArrayList<Long>();
            Iterator rows = dataObject.getRows("RMPWDBackupSchedules");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                teamIdsList.add((Long) row.get("ACCOUNT_ID"));
            }
            // Counts distinct active users who are licensed by either rule across all accounts,
            // which makes it the global form of getLicenseQuery.
            SelectQuery licenseQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            licenseQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID").distinct());

            Join join1 = new Join("RMPWDUsers", "RMPWDBackupObjects", new String[]{"UNIQUE_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            licenseQuery.addJoin(join1);
            Criteria c = new Criteria(new Column("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES, QueryConstants.NOT_IN);
            // The criteria is active AND (account has team folders OR owns a backup object run
            // within 31 days). A user matching both is still counted once because of distinct.
            c = c.and(new Criteria(new Column("RMPWDUsers", "ACCOUNT_ID"), teamIdsList.toArray(new Long[teamIdsList.size()]), QueryConstants.IN).or(new Criteria(new Column("RMPWDBackupObjects", "WD_OBJ_ID"), null, QueryConstants.NOT_EQUAL).and(WDLicenseManagerServer.getUsersCriteria(null, true))));
            licenseQuery.setCriteria(c);
            licenseQuery.setRange(DBUtil.FULL_RANGE);
            licenseQuery.addSortColumn(new SortColumn(new Column("RMPWDUsers", "UNIQUE_ID"), true));
            int licensedUsersCount = DBUtil.getCVTableModel(licenseQuery).getRowCount();
            // Example: 50 subscribed and 42 licensed leaves 8; a subscription count of -1 is
            // passed through as -1.
            int remainingLicensesCount = subscriptionCount==-1?subscriptionCount:(subscriptionCount - licensedUsersCount);
            response.put("SUBSCRIPTION_COUNT", subscriptionCount);
            response.put("LICENSED_USERS_COUNT", licensedUsersCount);
            response.put("REMAINING_LICENSES_COUNT", remainingLicensesCount);
            response.put("DAYS_TO_EXPIRE",LicenseUtil.getDaysToExpire());
            response.success();
        } catch (Exception e) {

            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    /**
     * Lists accounts with their licensing breakdown for a paged table. COUNT is taken before the
     * page range is applied, so it gives the total number of matching accounts, not the size of
     * the page.
     */
    public static WDResponse getLicensedUsers(JSONObject object) {

        WDResponse response = new WDResponse();
        Connection connection = null;
        DataSet dataSet = null;
        try {

            connection = RelationalAPI.getInstance().getConnection();
            Long accountId = object.has("ACCOUNT_ID")?object.getLong("ACCOUNT_ID"):null;
            response.put("USERS", new JSONArray());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDAccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID").distinct());
            // SUM_IF adds 1 for each joined schedule whose FOLDERS_CONFIGURED is 1 or 3. The alias
            // SUM is read back later to decide whether team folders are configured for the
            // account.
            Criteria c = new Criteria(Column.getColumn("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), 1, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), 3, QueryConstants.EQUAL));
            Column column = Column.createFunction("SUM_IF", c, 1, 0);
            column.setType(4);
            column.setColumnAlias("SUM");
            selectQuery.addSelectColumn(column);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "TEAM_NAME"));
            // The sort direction comes from sort_col, which defaults to true.
            selectQuery.addSortColumn(new SortColumn("RMPWDAccountConfiguration","TEAM_NAME",object.optBoolean("sort_col",true)));
            Join join = new Join("RMPWDAccountConfiguration","RMPWDBackupSchedules",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            List groupByColumnsList = new ArrayList(2);
            groupByColumnsList.add(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"));
            groupByColumnsList.add(Column.getColumn("RMPWDAccountConfiguration", "TEAM_NAME"));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
            selectQuery.setGroupByClause(groupByClause);

            Criteria criteria = null;
            // The optional filters are joined with AND, and criteria stays null when none applies,
            // which is why setCriteria is guarded below.
            if(object.has("team_name")) {
                Criteria c21 = new Criteria(new Column("RMPWDAccountConfiguration","TEAM_NAME"),object.getString("team_name"),QueryConstants.CONTAINS,false);
                if(criteria==null) criteria = c21;else criteria = criteria.and(c21);
            }

            if(object.has("ACCOUNT_ID")) {

                Criteria c22 = new Criteria(new Column("RMPWDAccountConfiguration", "ACCOUNT_ID"), object.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
                if(criteria==null) criteria = c22;else criteria = criteria.and(c22);
            }
            // Unless ALL_TEAMS is present, only accounts with at least one schedule whose
            // FOLDERS_CONFIGURED is non-null and non-zero are listed.
            if(!object.has("ALL_TEAMS")) {

                Criteria c22 = new Criteria(new Column("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), null, QueryConstants.NOT_EQUAL);
                c22 = c22.and(new Criteria(new Column("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), 0, QueryConstants.NOT_EQUAL));
                if(criteria==null) criteria = c22;else criteria = criteria.and(c22);
            }
            if(criteria!=null)selectQuery.setCriteria(criteria);
            response.put("COUNT", DBUtil.getCVTableModel(selectQuery).getRowCount());
            if(object.has("pageNo")&&object.has("tableLimit")){
                int tableLimit = object.getInt("tableLimit");
                // pageNo is zero-based and row positions start at 1; for example pageNo 2 with
                // tableLimit 10 starts at row 21.
                int start = 1+object.getInt("pageNo") * tableLimit;
                selectQuery.setRange(new Range(start, tableLimit));
            }
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                JSONObject userObj = new JSONObject();
                long id = dataSet.getAsLong("ACCOUNT_ID");
                // A SUM above zero means at least one schedule of the account has
                // FOLDERS_CONFIGURED 1 or 3.
                boolean isTeamFoldersConfigured = dataSet.getAsLong("SUM")>0;
                userObj.put("ACCOUNT_ID",id);
                userObj.put("TEAM_NAME", dataSet.getAsString("TEAM_NAME"));
                userObj.put("TOTAL_USERS_COUNT",WDUserUtil.getUsersCount(id));
                userObj.put("LICENSED_TEAM_FOLDERS_USERS_COUNT",isTeamFoldersConfigured? WDUserUtil.getActiveUsersCount(id) : 0);
                // The input passed here has only ACCOUNT_ID, so no selection narrowing applies:
                // with false it counts users with backup objects run within 31 days.
                int licensedMyFoldersUsersCount = getLicensedMyFoldersUsersCount(new JSONObject().put("ACCOUNT_ID", id), false);
                // With team folders configured, passing true counts every active user of the
                // account; otherwise the total equals the My Folders count.
                userObj.put("TOTAL_LICENSED_USERS_COUNT",isTeamFoldersConfigured? getLicensedMyFoldersUsersCount(new JSONObject().put("ACCOUNT_ID", id), true) : licensedMyFoldersUsersCount);
                userObj.put("LICENSED_MY_FOLDERS_USERS_COUNT", licensedMyFoldersUsersCount);
                response.getJSONArray("USERS").put(userObj);
            }
            // The DataSet is closed explicitly here, and the finally block also passes it to
            // closeDataSetAndConnection.
            dataSet.close();
            response.success();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return response;
    }

    /**
     * Lists the active members who currently hold a My Folders license, with optional name and
     * role filters and paging. COUNT is taken before paging, as in getLicensedUsers.
     */
    public static WDResponse getLicensedMembers(JSONObject object) {

        WDResponse response = new WDResponse();
        Connection connection = null;
        DataSet dataSet = null;
        try {

            connection = RelationalAPI.getInstance().getConnection();
            Long accountId = object.has("ACCOUNT_ID")?object.getLong("ACCOUNT_ID"):null;
            response.put("USERS", new JSONArray());

            // Rows start from RMPWDBackupObjects joined to users, so only users owning at least
            // one backup object appear. distinct on USER_ID collapses users with several objects.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupObjects"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "USER_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","*"));
            Join join = new Join("RMPWDBackupObjects","RMPWDUsers",new String[]{"USER_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(join);
            // getUsersCriteria limits the list to objects run within the last 31 days and, when
            // ACCOUNT_ID is given, to that account.
            Criteria newCriteria = getUsersCriteria(accountId, true).and(new Criteria(new Column("RMPWDUsers","STATUS"),WDConstants.INACTIVE_USER_STATUSES,QueryConstants.NOT_IN));
            newCriteria = newCriteria.and(new Criteria(new Column("RMPWDUsers","USER_NAME"),object.optString("user_name",""),QueryConstants.CONTAINS,false));
            // A role of -1 disables the role filter; any other value is matched exactly against
            // ROLE.
            if(object.has("role")&&object.getInt("role")!=-1)
                newCriteria = newCriteria.and(new Criteria(new Column("RMPWDUsers","ROLE"),object.getLong("role"),QueryConstants.EQUAL));
            // Sorted by UNIQUE_ID with the ascending flag false, which keeps page boundaries
            // stable between requests.
            selectQuery.addSortColumn(new SortColumn("RMPWDUsers","UNIQUE_ID",false));
            selectQuery.setCriteria(newCriteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            response.put("COUNT", DBUtil.getCVTableModel(selectQuery).getRowCount());
            if(object.has("pageNo")&&object.has("tableLimit")){
                int tableLimit = object.getInt("tableLimit");
                // Same paging arithmetic as getLicensedUsers: pageNo 0 with tableLimit 25 covers
                // rows 1 to 25.
                int start = 1+object.getInt("pageNo") * tableLimit;
                selectQuery.setRange(new Range(start, tableLimit));
            }
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                JSONObject userObj = new JSONObject();
                userObj.put("UNIQUE_ID",dataSet.getAsLong("USER_ID"));
                userObj.put("USER_NAME", dataSet.getAsString("USER_NAME"));
                userObj.put("ROLE",dataSet.getAsLong("ROLE"));
                response.getJSONArray("USERS").put(userObj);
            }
            response.success();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return response;
    }

    /**
     * Builds the user-side licensing criteria: an optional account match, and with
     * onlyManagedUsers a LAST_RUN_TIME test against the moment 31 days before now. Queries using
     * it must join RMPWDBackupObjects, since the column lives there.
     */
    private static Criteria getUsersCriteria(Long accountId, boolean onlyManagedUsers) {

        Criteria criteria = null;
        if(accountId != null)
            criteria = new Criteria(Column.getColumn("RMPWDUsers","ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        // The cutoff comes from the local calendar at call time, so the same query can count
        // different users from one day to the next.
        if(onlyManagedUsers) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE,-31);
            Criteria c = new Criteria(new Column("RMPWDBackupObjects", "LAST_RUN_TIME"), cal.getTimeInMillis(), 5);
            if (criteria != null)
                criteria = criteria.and(c);
            else
                criteria = c;
        }
        return criteria;
    }
    /**
     * Builds the team-side criteria for schedules: an optional account match and
     * FOLDERS_CONFIGURED equal to 1 or 3. With onlyManagedUsers it adds a BACKUP_TIME test against
     * the moment 31 days ago, and callers must join RMPWDBackupOperations for that column.
     */
    private static Criteria getTeamsCriteria(Long accountId, boolean onlyManagedUsers) {

        Criteria criteria = null;
        if(accountId != null)
            criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules","ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        // This criteria is never null, so the and() below is always applied to a non-null value.
        Criteria c2 = new Criteria(Column.getColumn("RMPWDBackupSchedules","FOLDERS_CONFIGURED"), 1, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RMPWDBackupSchedules","FOLDERS_CONFIGURED"), 3, QueryConstants.EQUAL));
        if(criteria != null)
            criteria = criteria.and(c2);
        else
            criteria = c2;
        if(onlyManagedUsers) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE,-31);
            Criteria c = new Criteria(new Column("RMPWDBackupOperations", "BACKUP_TIME"), cal.getTimeInMillis(), 5).or(new Criteria(new Column("RMPWDBackupOperations", "BACKUP_TIME"), null, 0));//If Operation is not yet triggered after adding schedule, the null value will come. So include figuring out this too.
            criteria = criteria.and(c);
        }
        return criteria;
    }
    /**
     * Rewrites FOLDERS_CONFIGURED, for schedules of the listed accounts or of every other account
     * when inverted, as AND_OPERATOR of its current value and 2. Failures are logged and
     * swallowed, so unmanageTeam carries on.
     */
    private static void removeTeamFoldersSelection(JSONArray teamIds, boolean invertSelection) {

        try {

            UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackupSchedules");
            // The function column is evaluated in the database per row, so each schedule keeps its
            // own remaining value.
            Column col = Column.createFunction("AND_OPERATOR",Column.getColumn("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"),2);
            col.setType(4);
            updateQuery.setUpdateColumn("FOLDERS_CONFIGURED",col);
            Criteria criteria = new Criteria( new Column("RMPWDBackupSchedules","ACCOUNT_ID"), JSONArrayUtil.toLongArray(teamIds), invertSelection?QueryConstants.NOT_IN:QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch(Exception e) {
            LogWriter.workdrive.severe("Exception occurred while removing TeamFoldersSelection: "+e);
        }
    }
    /**
     * Finds schedules that have no backup objects left and rewrites their FOLDERS_CONFIGURED as
     * AND_OPERATOR of the value and 1. It runs after unmanageTeam deletes objects, so schedules
     * just emptied are caught too.
     */
    private static void removeMyFoldersSelection() {

        try {

            // The LEFT JOIN with WD_OBJ_ID null selects exactly the schedules with no matching
            // RMPWDBackupObjects row.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
            selectQuery.addSelectColumn(new Column("RMPWDBackupSchedules","*"));
            Join join = new Join("RMPWDBackupSchedules", "RMPWDBackupObjects", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, Join.LEFT_JOIN);
            Criteria c = new Criteria(new Column("RMPWDBackupObjects", "WD_OBJ_ID"), null, QueryConstants.EQUAL);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator rows = dataObject.getRows("RMPWDBackupSchedules");
            ArrayList<Long> backupIdsList = new ArrayList<Long>();
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                backupIdsList.add((long) row.get("BACKUP_ID"));
            }
            // Only the BACKUP_IDs collected above are updated, so schedules that still own objects
            // keep their value.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDBackupSchedules");
            Column col = Column.createFunction("AND_OPERATOR",Column.getColumn("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), 1);
            col.setType(4);
            updateQuery.setUpdateColumn("FOLDERS_CONFIGURED",col);
            Criteria criteria = new Criteria(new Column("RMPWDBackupSchedules", "BACKUP_ID"), JSONArrayUtil.toLongArray(backupIdsList), QueryConstants.IN);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            LogWriter.workdrive.severe("Exception occurred while removingMyFoldersSelection: "+e);
        }
    }
    /**
     * Sets status 4 on every schedule whose FOLDERS_CONFIGURED has reached 0. It must run after
     * both removal helpers, because they are what drive the value down to 0.
     */
    private static void disableEmptySchedules() {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
            selectQuery.addSelectColumn(new Column("RMPWDBackupSchedules","*"));
            Criteria criteria = new Criteria(new Column("RMPWDBackupSchedules", "FOLDERS_CONFIGURED"), 0, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator rows = dataObject.getRows("RMPWDBackupSchedules");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each schedule is updated through WDBackupScheduler.setStatus one at a time; a
                // failure stops the loop and the rest of the rows stay untouched.
                WDBackupScheduler.setStatus((long) row.get("SCHEDULE_ID"), 4);
            }
        } catch (Exception e) {
            LogWriter.workdrive.severe("Exception occurred while disablingEmptySchedules: "+e);
        }
    }

    /**
     * Releases licenses by deleting backup selections for chosen users or teams, clearing schedule
     * flags and disabling schedules left empty. With disableOperations it also deletes the stored
     * backup data, change tokens and search index entries. Exceptions are logged and the response
     * is returned without success() having been called.
     */
    public static WDResponse unmanageTeam(JSONObject object, boolean disableOperations) {

        WDResponse response = new WDResponse();
        Connection connection = null;
        DataSet dataSet = null;
        try {

            // Nothing is changed while any operation is running; the caller gets a failure message
            // instead.
            if(WDUtil.isAnyOperationRunning()) {
                response.failed(ResourceBundleUtil.parseI18NKey("rmp.common.workdrive.unable_to_unmanage_license"));
                return response;
            }
            connection = RelationalAPI.getInstance().getConnection();
            // The delete joins users so that criteria can filter by the owning account as well as
            // by USER_ID.
            DeleteQuery deleteQuery = new DeleteQueryImpl("RMPWDBackupObjects");
            Join join = new Join("RMPWDBackupObjects","RMPWDUsers",new String[]{"USER_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN);
            deleteQuery.addJoin(join);

            Criteria c = null;

            // USERS selects by user, and INVERT_SELECTION removes everyone not listed. With TEAMS
            // present it is limited to the first team id only.
            if(object.has("USERS")) {
                if(object.optBoolean("INVERT_SELECTION")) {
                    c = new Criteria(new Column("RMPWDBackupObjects","USER_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("USERS")), QueryConstants.NOT_IN);
                    if(object.has("TEAMS"))
                        c = c.and(new Criteria(new Column("RMPWDUsers","ACCOUNT_ID"),object.getJSONArray("TEAMS").getLong(0),QueryConstants.EQUAL));
                }
                else {
                    c = new Criteria(new Column("RMPWDBackupObjects","USER_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("USERS")), QueryConstants.IN);
                }
            }
            else {
                // A TEAMS-only request deletes users' backup objects only when DELETE_MY_FOLDERS
                // is set; the team-folder flag is cleared in either case.
                if(object.has("TEAMS")) {

                    if(object.optBoolean("DELETE_MY_FOLDERS",false)) {
                        if(object.optBoolean("INVERT_SELECTION",false))
                            c = new Criteria(new Column("RMPWDUsers","ACCOUNT_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("TEAMS")),QueryConstants.NOT_IN);
                        else
                            c = new Criteria(new Column("RMPWDUsers","ACCOUNT_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("TEAMS")),QueryConstants.IN);
                    }
                    removeTeamFoldersSelection(object.getJSONArray("TEAMS"), object.optBoolean("INVERT_SELECTION", false));
                }
            }
            // With no criteria built, for example TEAMS without DELETE_MY_FOLDERS, no backup
            // objects are deleted.
            if(c != null) {
                deleteQuery.setCriteria(c);
                WDUtil.getLogger().logAPICall(object.toString(),String.valueOf(disableOperations));
                CommonUtil.getPersistence().delete(deleteQuery);
            }

            // The two cleanup steps run even when nothing was deleted, and their order matters:
            // the flags must be cleared before disableEmptySchedules looks for a value of 0.
            removeMyFoldersSelection();
            disableEmptySchedules();
            // The purge below reads the first entry of TEAMS at the end, and on the inverted USERS
            // path as well, so those requests need a non-empty TEAMS array.
            if(disableOperations) {

                ArrayList<Long> usersToBeUnmanaged = new ArrayList<Long>();
                ArrayList<String> teamsToBeUnmanaged = new ArrayList<String>();
                ArrayList<Long> backedUpObjIds = new ArrayList<Long>();
                // Reads the backed-up objects to purge, together with the repository, identifiers
                // and folder ids needed to build each storage path.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "WD_BACKED_UP_OBJ_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "MY_FOLDER_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "TEAM_ID"));
                selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "REPOSITORY_ID"));
                // A LEFT JOIN to users keeps team-folder rows, whose USER_UNIQUE_ID is -1 and
                // matches no user.
                Join userJoin = new Join("RMPWDBackedUpObjects","RMPWDUsers",new String[]{"USER_UNIQUE_ID"},new String[]{"UNIQUE_ID"},Join.LEFT_JOIN);
                Join joinSchedules = new Join("RMPWDBackedUpObjects","RMPWDBackupSchedules",new String[]{"BACKUP_ID"},new String[]{"BACKUP_ID"},Join.INNER_JOIN);
                Join joinTeams = new Join("RMPWDBackupSchedules","RMPWDAccountConfiguration",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);

                selectQuery.addJoin(joinSchedules);
                selectQuery.addJoin(userJoin);
                selectQuery.addJoin(joinTeams);
                Criteria crit = null;
                if(object.has("USERS")) {
                    if(object.optBoolean("INVERT_SELECTION")) {
                        crit = new Criteria(new Column("RMPWDBackedUpObjects","USER_UNIQUE_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("USERS")), QueryConstants.NOT_IN);
                        crit = crit.and(new Criteria(new Column("RMPWDBackupSchedules","ACCOUNT_ID"),object.getJSONArray("TEAMS").getLong(0),QueryConstants.EQUAL));
                    }
                    else {
                        crit = new Criteria(new Column("RMPWDBackedUpObjects","USER_UNIQUE_ID"),JSONArrayUtil.toLongArray(object.getJSONArray("USERS")), QueryConstants.IN);
                    }
                }
                else {
                    if(object.has("TEAMS")) {

                        if(object.optBoolean("INVERT_SELECTION")) {
                            crit = new Criteria(new Column("RMPWDBackupSchedules","ACCOUNT_ID"), JSONArrayUtil.toLongArray(object.getJSONArray("TEAMS")),QueryConstants.NOT_IN);
                        }
                        else {
                            crit = new Criteria(new Column("RMPWDBackupSchedules","ACCOUNT_ID"), JSONArrayUtil.toLongArray(object.getJSONArray("TEAMS")),QueryConstants.IN);
                        }
                        // Without DELETE_MY_FOLDERS only the rows with USER_UNIQUE_ID -1 are
                        // purged, which leaves users' own backups in place.
                        if(!object.optBoolean("DELETE_MY_FOLDERS",false)) {
                            crit = crit.and(new Criteria(new Column("RMPWDBackedUpObjects","USER_UNIQUE_ID"),-1,QueryConstants.EQUAL));
                        }
                    }
                }
                selectQuery.setCriteria(crit);
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                // Each row is deleted from its repository at the path
                // workdrive/BACKUP_ID/BACKUP_IDENTIFIER/folder. For example, backup 7, identifier
                // 3 and folder abc give workdrive/7/3/abc with a slash separator.
                while(dataSet.next()) {

                    long backupId = dataSet.getAsLong("BACKUP_ID");
                    long repositoryId = dataSet.getAsLong("REPOSITORY_ID");
                    long backupIdentifier = dataSet.getAsLong("BACKUP_IDENTIFIER");
                    long userUniqueId = dataSet.getAsLong("USER_UNIQUE_ID");
                    // A user row uses the user's MY_FOLDER_ID as its folder, while a -1 row uses
                    // the account's TEAM_ID.
                    if(userUniqueId!=-1){
                        String folderId = dataSet.getAsString("MY_FOLDER_ID");
                        WDUtil.getLogger().logInfo("Deleting backup data of user_"+folderId, String.valueOf(repositoryId),"workdrive" +File.separator + backupId +File.separator + backupIdentifier +File.separator+folderId);
                        JSONObject jsonObject = RepositoryUtil.deleteBackupData(repositoryId,"workdrive" +File.separator + backupId +File.separator + backupIdentifier +File.separator+folderId);
                        WDUtil.getLogger().logInfo("Delete backup data response of user_"+folderId+": "+jsonObject.toString());
                        usersToBeUnmanaged.add(dataSet.getAsLong("USER_UNIQUE_ID"));
                    } else {
                        String folderId = dataSet.getAsString("TEAM_ID");
                        WDUtil.getLogger().logInfo("Deleting backup data of team_"+folderId, String.valueOf(repositoryId),"workdrive" +File.separator + backupId +File.separator + backupIdentifier +File.separator+folderId);
                        JSONObject jsonObject = RepositoryUtil.deleteBackupData(repositoryId,"workdrive" +File.separator + backupId +File.separator + backupIdentifier +File.separator+folderId);
                        WDUtil.getLogger().logInfo("Delete backup data response of team_"+folderId+": "+jsonObject.toString());
                        teamsToBeUnmanaged.add(folderId);
                    }
                    // Every purged row's id is kept so that its change tokens can be deleted
                    // afterwards.
                    backedUpObjIds.add(dataSet.getAsLong("WD_BACKED_UP_OBJ_ID"));
                }
                // Change tokens are removed in one delete covering every collected id.
                Criteria cc = new Criteria(new Column("RMPWDChangeTokens","BACKED_UP_OBJ_ID"),backedUpObjIds.toArray(new Long[0]),QueryConstants.IN);
                CommonUtil.getPersistence().delete(cc);
                // The index deletes run on their own threads and are not joined, so the response
                // can return before they finish. The captured lists are not modified after this
                // point.
                new Thread(()->
                        ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermsQueryBuilder("user_unique_id",usersToBeUnmanaged),"wdresourcecontent_*")).start();
                new Thread(()->
                        ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermsQueryBuilder("root_folder_id",teamsToBeUnmanaged),"wdresourcecontent_*")).start();

                // Step statuses are updated for the purged users, scoped to the first team id in
                // TEAMS.
                WDBackupUtil.updateStepStatusesForUnmanaging(usersToBeUnmanaged,object.getJSONArray("TEAMS").getLong((0)));
            }
            response.success("rmp.gsuite.license.successfully_unmanaged_users");
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return response;
    }




    /**
     * Shrinks the licensed set to fit availableLicenses. It first clears team-folder selections
     * everywhere, then keeps My Folders backups for the first availableLicenses users by ascending
     * USER_ID and unmanages all the others. Stored data is never purged, because both calls pass
     * false.
     */
    public static void reframeLicenses(int availableLicenses) {

        Connection connection = null;
        DataSet dataSet = null;
        try {

            connection = RelationalAPI.getInstance().getConnection();
            // An inverted empty TEAMS list targets accounts outside an empty set, clearing
            // team-folder flags; DELETE_MY_FOLDERS is absent, so no backup objects are deleted
            // here.
            WDLicenseManagerServer.unmanageTeam(new JSONObject().put("TEAMS", new JSONArray()).put("INVERT_SELECTION",true), false);

            JSONArray usersList = new JSONArray();
            // With zero or fewer licenses, usersList stays empty and the inverted call below
            // targets every user's backup objects.
            if(availableLicenses > 0) {

                SelectQuery myFoldersSelection = new SelectQueryImpl(Table.getTable("RMPWDBackupObjects"));
                Join join = new Join("RMPWDBackupObjects","RMPWDUsers",new String[]{"USER_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN);
                myFoldersSelection.addJoin(join);
                // Only users who are active and ran within the last 31 days are eligible to keep a
                // license, matching how getLicenseDetails counts them.
                myFoldersSelection.setCriteria(WDLicenseManagerServer.getUsersCriteria(null, true).and(new Criteria(new Column("RMPWDUsers","STATUS"),WDConstants.INACTIVE_USER_STATUSES,QueryConstants.NOT_IN)));
                myFoldersSelection.addSortColumn(new SortColumn("RMPWDBackupObjects", "USER_ID", true));
                myFoldersSelection.addSelectColumn(new Column("RMPWDBackupObjects", "USER_ID").distinct());
                // Example: availableLicenses 5 keeps the five lowest USER_IDs among the eligible
                // users.
                myFoldersSelection.setRange(new Range(1,availableLicenses));

                dataSet = RelationalAPI.getInstance().executeQuery(myFoldersSelection, connection);
                while (dataSet.next())
                    usersList.put(dataSet.getAsLong(1));
            }
            // INVERT_SELECTION deletes the backup objects of every user not kept, then the cleanup
            // steps in unmanageTeam disable any schedules left empty.
            WDLicenseManagerServer.unmanageTeam(new JSONObject().put("USERS", usersList).put("INVERT_SELECTION", true), false);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }
}
