/*
 * Serves a backup browser: it pages through the users who have backed-up data at a chosen backup
 * point, can append one team-folder entry, queues downloads to a storage repository, and lists
 * child folders from a search index. getBackedUpFolders builds a two-level query over the
 * backed-up objects and calls getTeamFolder, which runs its own queries for the rows whose user id
 * is -1. startDownload checks that the repository can be reached, then hands the request to a
 * worker on a shared pool. getFolders delegates to WDSearchObject. All methods are static and
 * share no state, and most failures are logged and reported through the return value.
 */
package com.calvodex.rmp.workdrive.backupexplorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedTable;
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
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.backupconfiguration.WDBackupConfigurationServer;
import com.calvodex.rmp.workdrive.restore.WDDownloadWorker;
import com.calvodex.rmp.workdrive.search.WDSearchObject;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDBackupExplorerServer {
    /**
     * BACKUP_ID, BACKUP_IDENTIFIER and FOLDERS_CONFIGURED are read with required getters, so if
     * one is missing the default response comes back without success(). FROM, SIZE, NEED_TOTAL,
     * SEARCH_CRITERIA and USERS with INVERT_SELECTION are optional.
     */
    public static WDResponse getBackedUpFolders(JSONObject jsoN) {
        WDResponse response = new WDResponse();
        try {
            long backupId = jsoN.getLong("BACKUP_ID");
            long backupIdentifier = jsoN.getLong("BACKUP_IDENTIFIER");
            int FROM = jsoN.optInt("FROM");
            int SIZE = jsoN.optInt("SIZE");
            boolean needTotal = jsoN.optBoolean("NEED_TOTAL");
            String searchCriteria = jsoN.optString("SEARCH_CRITERIA");
            ArrayList<Integer> foldersList = new ArrayList<Integer>(WDBackupConfigurationServer.getFoldersConfigured(jsoN.getInt("FOLDERS_CONFIGURED")));
            // TOTAL and USERS are preset so that a failure part way through still returns both
            // keys, just without success().
            if (needTotal) {
                response.put("TOTAL", 0);
            }
            response.put("USERS", new JSONArray());
            JSONArray users = new JSONArray();
            int usersCount = 0;
            int teamFolderCount = 0;
            String baseTableAlias = "base_table";
            Table baseTable = Table.getTable("RMPWDBackedUpObjects", baseTableAlias);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            // The inner join drops backed-up rows whose user is not in RMPWDUsers. The left join
            // below keeps users who have no backup-object row and leaves USER_ID null for them,
            // which the loop checks at index 10.
            Criteria criteria = new Criteria(Column.getColumn(baseTableAlias, "USER_UNIQUE_ID"), Column.getColumn("RMPWDUsers", "UNIQUE_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join(baseTable, Table.getTable("RMPWDUsers"), criteria, Join.INNER_JOIN));

            Criteria userBackupObjCriteria = new Criteria(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), Column.getColumn("RMPWDBackupObjects", "USER_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join(Table.getTable("RMPWDUsers"), Table.getTable("RMPWDBackupObjects"), userBackupObjCriteria, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "WD_BACKED_UP_OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "USER_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "BACKUP_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "USER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "MY_FOLDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "BACKUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "FOLDERS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "FILES_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "STEP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(baseTableAlias, "FILES_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "USER_ID"));

            // The outer query keeps only rows where this computed row_number is 1. The same Column
            // object is added to both query levels.
            Column max = Column.createFunction("ROW_NUMBER_DESC", new Object[]{Column.getColumn(baseTableAlias, "USER_UNIQUE_ID"), Column.getColumn(baseTableAlias, "BACKUP_IDENTIFIER")});
            max.setColumnAlias("row_number");
            max.setType(-5);
            selectQuery.addSelectColumn(max);

            // Backups recorded after the requested identifier, or under another backup id, are
            // excluded here in the inner query.
            criteria = new Criteria(Column.getColumn(baseTableAlias, "BACKUP_IDENTIFIER"), Long.valueOf(backupIdentifier), QueryConstants.LESS_EQUAL);
            criteria = criteria.and(Column.getColumn(baseTableAlias, "BACKUP_ID"), Long.valueOf(backupId), QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            // The operator code depends on INVERT_SELECTION, which becomes required once USERS is
            // present. This filter is added after setCriteria above, so it reaches the rows only
            // through the outer query's criteria set at 118.
            if (jsoN.has("USERS") && !jsoN.isNull("USERS")) {
                criteria = criteria.and(Column.getColumn(baseTableAlias, "USER_UNIQUE_ID"), JSONArrayUtil.toLongArray(jsoN.getJSONArray("USERS")), jsoN.getBoolean("INVERT_SELECTION") ? 9 : 8);
            }

            // Wrapping the inner query under the same alias lets the outer query filter on
            // row_number as an ordinary column. It also lets the accumulated criteria, written
            // against base_table, resolve against the derived table.
            DerivedTable derivedTable = new DerivedTable(baseTableAlias, selectQuery);
            selectQuery = new SelectQueryImpl(derivedTable);
            // The order of these columns fixes the indices read in the loop: 1 user id, 2
            // identifier, 3 name, 5 step, 6 folders, 7 files, 8 size, 9 my-folder id, 10 USER_ID.
            // Adding or moving a line shifts all of those reads.
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "WD_BACKED_UP_OBJ_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "USER_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "BACKUP_IDENTIFIER"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "USER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "BACKUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "STEP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "FOLDERS_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "FILES_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "FILES_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "MY_FOLDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "USER_ID"));
            selectQuery.addSelectColumn(max);
            selectQuery.addSortColumn(new SortColumn(derivedTable.getTableAlias(), "USER_NAME", true));

            criteria = criteria.and(Column.getColumn(derivedTable.getTableAlias(), "row_number"), Integer.valueOf(1), QueryConstants.EQUAL);

            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                // The search text is escaped before it is matched as a substring of USER_NAME, so
                // special characters are taken literally.
                criteria = criteria.and(Column.getColumn(derivedTable.getTableAlias(), "USER_NAME"), QueryUtil.mickeyCriteriaEscape(searchCriteria), QueryConstants.CONTAINS, false);
            }
            selectQuery.setCriteria(criteria);

            // The count runs with the full range before the page range is set, because both use
            // the same query object. If 35 users match, usersCount is 35 whatever FROM and SIZE
            // are.
            if (needTotal) {
                selectQuery.setRange(DBUtil.FULL_RANGE);
                usersCount = DBUtil.getCVTableModel(selectQuery).getRowCount();
            }
            // When SIZE is 0 no rows are fetched, and the list may then hold only the team folder.
            // Otherwise at most SIZE rows are requested starting at FROM, sorted by user name.
            if (SIZE != 0) {
                selectQuery.setRange(new Range(FROM, SIZE));

                ArrayList<Long> usersNeedToBeUpdated = new ArrayList<>();
                CVTableModel cvTableModel = DBUtil.getCVTableModel(selectQuery);
                int rowCount = cvTableModel.getRowCount();
                usersNeedToBeUpdated.ensureCapacity(rowCount);
                for (int i = 0; i < rowCount; i++) {
                    JSONObject user = new JSONObject();
                    user.put("BACKUP_IDENTIFIER", cvTableModel.getValueAt(i, 2));
                    user.put("USER_UNIQUE_ID", cvTableModel.getValueAt(i, 1));
                    user.put("STEP_ID", cvTableModel.getValueAt(i, 5));
                    user.put("FOLDERS_COUNT", cvTableModel.getValueAt(i, 6));
                    user.put("FILES_COUNT", cvTableModel.getValueAt(i, 7));
                    user.put("USER_NAME", cvTableModel.getValueAt(i, 3));
                    // The byte count is turned into a readable size string with a pattern that
                    // keeps at most one decimal.
                    user.put("FILES_SIZE", GeneralUtil.formatSize("0.#", (Long) cvTableModel.getValueAt(i, 8)));
                    user.put("FOLDER_ID", cvTableModel.getValueAt(i, 9));
                    // A null USER_ID from the left join means the user has no backup-object row.
                    // Review and restore are then disabled, and a localized reason is sent
                    // instead.
                    if (cvTableModel.getValueAt(i, 10) == null) {
                        user.put("SHOW_REVIEW_AND_RESTORE", false);
                        user.put("MESSAGE", ResourceBundleUtil.parseI18NKey("rmp.gsuite.backup.step_message.backup_deleted_due_to_unlicensing"));
                    } else {
                        user.put("SHOW_REVIEW_AND_RESTORE", true);
                    }
                    users.put(user);
                }
            }

            // The team folder is only considered when a total is wanted or the page came back
            // short. For example, if SIZE is 10 and 7 users are returned, 7 < 10 holds and the
            // team folder is appended as the eighth entry.
            if ((needTotal || users.length() < SIZE) && foldersList != null && foldersList.contains(WDConstants.FolderTypes.teamfolders.ordinal())) {
                // Without inversion, the team folder shows when no users were picked or -1 was
                // picked. -1 is checked as int, long and string because the JSON array may hold
                // any of these. With inversion, it shows unless -1 was excluded; a missing or null
                // USERS excludes nothing.
                if (!jsoN.optBoolean("INVERT_SELECTION", false) && (jsoN.isNull("USERS") || (jsoN.getJSONArray("USERS").length() == 0 || 
                   (jsoN.getJSONArray("USERS").toList().contains(-1) ||
                   jsoN.getJSONArray("USERS").toList().contains(-1L) || 
                   jsoN.getJSONArray("USERS").toList().contains("-1"))))
                   || (jsoN.optBoolean("INVERT_SELECTION", false) && (jsoN.isNull("USERS") || !jsoN.getJSONArray("USERS").toList().contains(-1)))) {
                    // An empty result, from a search mismatch, no team-folder row or an error,
                    // adds nothing and leaves teamFolderCount at 0.
                    JSONObject team = getTeamFolder(jsoN);
                    if (!team.isEmpty()) {
                        teamFolderCount = 1;
                        users.put(team);
                    }
                }
            }
            response.put("USERS", users);

            if (needTotal) {
                // The total counts the team folder only when it was appended, so 35 users plus the
                // team folder gives 36.
                response.put("TOTAL", usersCount + teamFolderCount);
            }
            response.success();
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return response;
    }

    /**
     * The entry is built with the same keys as a user entry, with the localized name as USER_NAME.
     * An empty object is returned if the search text does not match that name, if no row has user
     * id -1, or if an error occurs before any key is written.
     */
    public static JSONObject getTeamFolder(JSONObject jsoN) {
        JSONObject teamfolder  = new JSONObject();
        String teamFolderName = ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.team_folders");
        try{
            long backupId = jsoN.getLong("BACKUP_ID");
            long backupIdentifier = jsoN.getLong("BACKUP_IDENTIFIER");
            String searchCriteria = jsoN.optString("SEARCH_CRITERIA");
            if(searchCriteria != null && !searchCriteria.isEmpty()){
                // The search text is lowercased and escaped as in the database query, then tested
                // in memory against the lowercased name. This keeps the team folder consistent
                // with how user names are filtered.
                if(!teamFolderName.toLowerCase().contains(QueryUtil.mickeyCriteriaEscape(searchCriteria.toLowerCase()))){
                    return teamfolder;
                }
            }
            String folderId = ""; 
            // TEAM_ID is taken from the first account configuration, ordered by ascending
            // ACCOUNT_ID, that is joined to this backup schedule. It is sent as FOLDER_ID and
            // stays an empty string when no row is found.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
            Join join = new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), Long.valueOf(backupId), QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","TEAM_ID"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn("RMPWDAccountConfiguration","ACCOUNT_ID", true));
            CVTableModel cvTableModel = DBUtil.getCVTableModel(selectQuery);
            if(cvTableModel.getRowCount()>0)
                folderId = ((String)cvTableModel.getValueAt(0, 1));
            selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackedUpObjects"));

            criteria = new Criteria(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER"), Long.valueOf(backupIdentifier), QueryConstants.LESS_EQUAL);
            criteria = criteria.and(Column.getColumn("RMPWDBackedUpObjects", "BACKUP_ID"), Long.valueOf(backupId), QueryConstants.EQUAL);
            // User id -1 marks team-folder rows. Rows up to the requested identifier are sorted in
            // descending order, and the first row is the one read.
            criteria = criteria.and(Column.getColumn("RMPWDBackedUpObjects", "USER_UNIQUE_ID"), Integer.valueOf(-1), QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("RMPWDBackedUpObjects", "*"));
            selectQuery.addSortColumn(new SortColumn("RMPWDBackedUpObjects", "BACKUP_IDENTIFIER", false));
            
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("RMPWDBackedUpObjects");
                teamfolder.put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER"));
                teamfolder.put("USER_UNIQUE_ID", row.get("USER_UNIQUE_ID"));
                teamfolder.put("USER_NAME", teamFolderName);
                teamfolder.put("STEP_ID", row.get("STEP_ID"));
                teamfolder.put("FOLDERS_COUNT", row.get("FOLDERS_COUNT"));
                teamfolder.put("FILES_COUNT", row.get("FILES_COUNT"));
                teamfolder.put("FILES_SIZE", GeneralUtil.formatSize("0.#", Long.valueOf(((Long) row.get("FILES_SIZE")).longValue())));
                teamfolder.put("SHOW_REVIEW_AND_RESTORE", true);
                teamfolder.put("FOLDER_ID", folderId);
            }
        }catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return teamfolder;
    }

    /**
     * The caller's content object is changed in place: its listed fields are decoded and DIRECTORY
     * is added, and the same object is passed to the worker. DOWNLOAD_REPOSITORY_ID is required.
     */
    public static JSONObject startDownload(final JSONObject content) throws JSONException {
        JSONObject status = new JSONObject();

        RepositoryManager exportRepositoryObj = null;
        try
        {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            // Decoding must happen before the worker is created, because the worker reads these
            // fields straight from content.
            GeneralUtil.decodeJsonValues(content, Arrays.asList(new String[]{
                    "JOB_NAME",
                    "FILE_NAME",
                    "ENCRYPT_PASSWORD",
                    "SELECTED_ITEMS",
                    "UNSELECTED_ITEMS"}));

            Long exportRepositoryId = content.getLong("DOWNLOAD_REPOSITORY_ID");
            JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(exportRepositoryId);

            exportRepositoryObj = new RepositoryManager(Long.valueOf(exportRepoDetails.getLong("REPOSITORY_ID")), exportRepoDetails.getInt("REPOSITORY_TYPE"));
            // This connection only checks that the repository can be reached. The finally block
            // closes it on every path, and the worker receives only content, never this
            // connection.
            JSONObject repoStatus = exportRepositoryObj.connectToStorage();

            // ERROR_MSG is set before the throw, so the catch block returns it together with
            // STATUS false.
            if (!repoStatus.getBoolean("status"))
            {
                String errorMsg = GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"), exportRepoDetails.getString("REPOSITORY_NAME"));
                status.put("ERROR_MSG", errorMsg);
                throw new Exception(errorMsg);
            }
            content.put("DIRECTORY", (exportRepoDetails.getString("REPOSITORY_PATH")));
            // The download runs asynchronously, so STATUS true means the task was accepted, not
            // that it finished.
            WDUtil.getCommonThreadPool().runTask(new WDDownloadWorker(content));

            status.put("STATUS", true);

        }
        catch (Exception ex){
            WDUtil.getLogger().logExceptionStackTrace(ex);
            status.put("STATUS", false);
            return status;
        }
        finally
        {
            // This also runs after the return inside the catch block, so a failed request still
            // disconnects.
            if (exportRepositoryObj != null) {
                exportRepositoryObj.disconnectStorage();
            }
        }
        return status;
    }

    //Function to get Folders and its details using backup identifier
    public static ArrayList<Map<String,Object>> getFolders(JSONObject rheParams, long backupId, long backupIdentifier,
                                                           long userUniqueId, String parentFolderId, ArrayList<String> includeFields) {
        // The result is the list of folder items for one user. It returns null if the search
        // reports a failure, if isFailed is absent, if no users entry exists, or if any cast
        // fails, because each of these is caught and logged. Callers must treat null as failure.
        try {
            JSONObject params = new JSONObject();
            // When restore parameters are given, the search is tied to that restore identifier and
            // keeps successful, skipped and failed items.
            if (rheParams != null) {
                params.put("restoreIdentifier", rheParams.getLong("RESTORE_IDENTIFIER"));
                params.put("showSuccessItems", true);
                params.put("showSkippedItems", true);
                params.put("showFailedItems", true);
            }

            params.put("userUniqueId", userUniqueId);
            params.put("itemType", "folder");
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            params.put("includeOnlyChangesAtBackupPoint", true);

            // The term query restricts results to folders whose parent_folder_id equals
            // parentFolderId, so only direct children come back.
            params.put("additionalQuery1", (new BoolQueryBuilder()
                    .must(ESQueryUtil.getTermQueryBuilder("parent_folder_id", parentFolderId))));

            // A null field list asks for every field. Otherwise only the named fields are returned
            // in each item map.
            if (includeFields != null) {
                params.put("includeFields", (Object) includeFields);
            } else {
                params.put("includeAllFields", true);
            }

            HashMap<String, Object> folderDetails = new WDSearchObject(params).getSearchResults();
            if ((Boolean) folderDetails.get("isFailed"))
                return null;

            // Only the first users entry is read. It is expected to hold the single user named by
            // userUniqueId.
            return (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Object>) folderDetails.get("users")).get(0)).get("items");

        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return null;
    }
}
