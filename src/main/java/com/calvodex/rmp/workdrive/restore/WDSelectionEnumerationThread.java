/*
 * Expands the restore selection held by the restore collector into file and folder rows in the
 * collector's temp table, one configured user at a time. Each user is then queued on the
 * collector's children thread pool with its enumeration result and item count. A fully selected
 * user is walked from its root folder (the team id for user -1, otherwise MY_FOLDER_ID) through
 * enumerateAllFiles; any other user is walked from its "FOLDER" tree through the recursive
 * enumerateFiles. Each folder visit creates a WDRestoreSearchObject that is given the temp table
 * dumper, and keeps it in a field so updateRunningStatus can terminate it. The children thread
 * pool is shut down once, after the user loop ends for any reason.
 */
package com.calvodex.rmp.workdrive.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backupexplorer.WDBackupExplorerServer;
import com.calvodex.rmp.workdrive.search.WDRestoreSearchObject;
import com.calvodex.rmp.workdrive.search.WDSearchObject;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class WDSelectionEnumerationThread extends WDRestoreWorkerThread
{
    private final WDRestoreCollector restoreCollector;
    /**
     * Most recent per-folder search. enumerateFiles replaces it on every folder visit, and it
     * stays null until the first one, so updateRunningStatus can stop the search that is currently
     * running.
     */
    private WDRestoreSearchObject restoreSearchObject = null;

    /**
     * Progress step shared by runTask, updateRunningStatus and finishDBUpdate. It is updated as
     * soon as it is built, so the step exists before enumeration starts.
     */
    private final WDStep currentStep;

    WDSelectionEnumerationThread(WDRestoreCollector restoreCollector)
    {
        this.restoreCollector = restoreCollector;
        this.currentStep = new WDRestoreStep(this.restoreCollector.getRestoreIdentifier(), 9, -2).setStep("rmp.gsuite.restore.enumerating_selected_items").update();
        WDUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public void runTask()
    {
        try
        {
            WDUtil.getLogger().logMessage("info", this + " started");
            JSONObject selectionInfo = restoreCollector.getSelectionInfo();

            // names() returns null for an empty object, so a selection with no users becomes an
            // empty array and the loop does nothing.
            JSONArray configuredUsers = selectionInfo.getJSONObject("USERS").names();
            if (configuredUsers == null)
            {
                configuredUsers = new JSONArray();
            }
            for (int i = 0; i < configuredUsers.length(); i++)
            {
                // Checked once per user; returning here still runs the outer finally, so the
                // children pool is shut down and the status logged.
                if (isForceTerminated())
                {
                    return;
                }
                long userUniqueId = Long.parseLong(configuredUsers.get(i).toString());
                HashMap<String, Object> userDetails = null;

                // User id -1 is the team folder. Its details are built here instead of looked up,
                // and its TEAM_ID later serves as the root folder id.
                if (userUniqueId == -1)
                {
                    userDetails = new HashMap<String, Object>();
                    userDetails.put("UNIQUE_ID", -1);
                    userDetails.put("USER_NAME", "Team Folder");
                    userDetails.put("TEAM_ID", restoreCollector.getTeamId());
                }
                else
                {
                    userDetails = WDUserUtil.getUserDetails(userUniqueId);
                }
                currentStep.setStepMessage("rmp.gsuite.restore.enumerating_selected_items_user", (String) userDetails.get("USER_NAME"));

                boolean isEnumerationSuccessful = true;
                int totalItems = 0;
                try
                {
                    JSONObject userSelectionInfo = selectionInfo.getJSONObject("USERS").getJSONObject(String.valueOf(userUniqueId));
                    // A per-user BACKUP_IDENTIFIER overrides the collector's default. It is stored
                    // in userDetails so the queued work for this user carries the same identifier.
                    long backupIdentifier = !userSelectionInfo.has("BACKUP_IDENTIFIER") ? restoreCollector.getBackupIdentifier() : userSelectionInfo.getLong("BACKUP_IDENTIFIER");
                    userDetails.put("BACKUP_IDENTIFIER", backupIdentifier);
                    // Only the presence of the key is checked and its value is never read, so
                    // IS_FULLY_SELECTED set to false still takes the fully selected path.
                    boolean isFullySelected = userSelectionInfo.has("IS_FULLY_SELECTED");
                    if (isFullySelected)
                    {
                        String rootFolderId = userUniqueId == -1 ? userDetails.get("TEAM_ID").toString() : userDetails.get("MY_FOLDER_ID").toString();
                        isEnumerationSuccessful = enumerateAllFiles(userUniqueId, rootFolderId, backupIdentifier);
                    }
                    else
                    {
                        isEnumerationSuccessful = enumerateFiles(userUniqueId, backupIdentifier, userSelectionInfo.getJSONObject("FOLDER"));
                    }
                    // Flushed before counting so the count is taken after this user's enumeration
                    // has been written out.
                    restoreCollector.getTempTableDumper().flush();
                    String tableName = restoreCollector.getTempTableDumper().getTableName();
                    // 0: equal, 8: in
                    Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName, "TYPE"), new String[] { "file", "folder" }, QueryConstants.IN));
                    // Counts only this user's file and folder rows; for example 12 file rows and 3
                    // folder rows give totalItems 15.
                    totalItems = restoreCollector.getTempTableDumper().getCount(criteria);
                }
                catch (Exception e)
                {
                    // A failure here is confined to this user: it is logged, the user is marked
                    // unsuccessful and the loop moves on to the next user.
                    WDUtil.getLogger().logExceptionStackTrace(this, e);
                    isEnumerationSuccessful = false;
                }
                finally
                {
                    // Runs whether or not enumeration succeeded, so every user that reached the
                    // inner try is queued. After an early failure, totalItems is still 0.
                    restoreCollector.addToChildrenThreadPool(userUniqueId, userDetails, isEnumerationSuccessful, totalItems);
                }

            }
        }
        catch (Exception e)
        {
            // Failures outside the per-user block, such as reading the USERS object or looking up
            // user details, end the whole thread.
            terminate(e);
        }
        finally
        {
            // Called once per run, after the user loop completes, returns early on termination or
            // throws.
            restoreCollector.shutDownChildrenThreadPool();
            WDUtil.getLogger().logInfo(this + " completed. Status: " + getStatusString());
        }

    }

    @Override
    public void updateRunningStatus()
    {
        // On force termination, the running folder search is told to stop as well. Any exception
        // from that call is swallowed so the step update below still happens.
        if (isForceTerminated())
        {
            try
            {
                restoreSearchObject.terminate();
            }
            catch (Exception e)
            {
                // ignored
            }
        }
        currentStep.update();
    }

    @Override
    public void finishDBUpdate()
    {
        WDUtil.getLogger().logMessage("info", this + " Enumerated " + restoreCollector.getTotalItems() + " items selected for restore");

        // Final step: status 1 with the enumerated key on success, or status 0 with the failure
        // key otherwise. Both are given the collector's total item count, and the per-user message
        // is cleared.
        currentStep.setStepStatus(isSuccessful() ? 1 : 0)
                    .setStep(isSuccessful()?"rmp.gsuite.restore.enumerated_selected_items":"rmp.gsuite.restore.enumeration_failed", String.valueOf(restoreCollector.getTotalItems()))
                    .setStepMessage("")
                    .update();
    }

    /**
     * Lists the root's direct subfolders from the backup (asking only for resource_id) and runs
     * enumerateFiles on each as a fully selected one-folder selection. Returns false on
     * termination, a null listing, the first failing subfolder or any exception. An empty listing
     * returns true with nothing enumerated.
     */
    private boolean enumerateAllFiles(long userUniqueId, String rootFolderId, long backupIdentifier)
    {
        try
        {
            if (isForceTerminated())
            {
                return false;
            }
            ArrayList<Map<String, Object>> folders = WDBackupExplorerServer.getFolders(null, restoreCollector.getBackupId(), backupIdentifier, userUniqueId, rootFolderId, new ArrayList<>(Collections.singletonList("resource_id")));
            if (folders == null)
            {
                return false;
            }
            if (folders.size() > 0)
            {
                for (Map<String, Object> folder : folders)
                {
                    if (isForceTerminated())
                    {
                        return false;
                    }
                    // For a subfolder id "abc", the selection built here is {"abc":
                    // {"IS_FULLY_SELECTED": true}}.
                    if (!enumerateFiles(userUniqueId, backupIdentifier, new JSONObject().put((String) folder.get("resource_id"), new JSONObject().put("IS_FULLY_SELECTED", true))))
                    {
                        return false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this, e);
            return false;
        }
        return true;
    }

    /**
     * Walks a map of folder id to folder selection. For each folder it runs a restore search for
     * the non-folder children, then a plain search for child folders, records those child folders
     * as temp table rows and recurses into them. The passed JSON is edited in place: child entries
     * are added, and selection keys are removed once each folder is finished. Because result is
     * combined with &&, after the first failure later restore searches and recursive calls are
     * skipped, while the child-folder lookups still run.
     */
    private boolean enumerateFiles(long userUniqueId, long backupIdentifier, JSONObject selectionInfo)
    {
        try
        {
            if (isForceTerminated())
            {
                return false;
            }
            boolean result = true;
            // One params object is shared by every folder of this call. The per-folder keys are
            // removed at the top of each iteration so one folder's item lists do not carry over to
            // the next.
            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("itemType", "all");
            params.put("backupId", restoreCollector.getBackupId());
            params.put("backupIdentifier", backupIdentifier);

            JSONArray folders = selectionInfo.names();
            if (folders == null)
            {
                folders = new JSONArray();
            }
            for (int j = 0; j < folders.length(); j++)
            {
                if (isForceTerminated())
                {
                    return false;
                }
                params.remove("unselectedItems");
                params.remove("selectedItems");
                params.remove("includeFields");
                JSONObject folderSelectionInfo = selectionInfo.getJSONObject(folders.get(j).toString());
                // A partial selection sends UN_SELECTED_ITEMS if present, otherwise
                // SELECTED_ITEMS. With neither key, or when fully selected, no item filter is sent
                // and every non-folder child is included.
                if (!folderSelectionInfo.optBoolean("IS_FULLY_SELECTED", false))
                {
                    if (folderSelectionInfo.has("UN_SELECTED_ITEMS"))
                    {
                        params.put("unselectedItems", folderSelectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
                    }
                    else if (folderSelectionInfo.has("SELECTED_ITEMS"))
                    {
                        params.put("selectedItems", folderSelectionInfo.getJSONArray("SELECTED_ITEMS"));
                    }
                }
                // First query: direct children of this folder whose type is not folder. The search
                // object is handed the temp table dumper for its results.
                params.put("additionalQuery1", new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("parent_folder_id", folders.get(j))).mustNot(ESQueryUtil.getTermQueryBuilder("type", "folder")));
                restoreSearchObject = new WDRestoreSearchObject(params, restoreCollector.getTempTableDumper());
                result = result && !(boolean)restoreSearchObject.enumerateSelectionInfoFolder().get("isFailed");

                // Second query reuses the same params but matches only direct child folders and
                // returns just their resource_id.
                params.put("additionalQuery1", new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("parent_folder_id", folders.get(j))).must(ESQueryUtil.getTermQueryBuilder("type", "folder")));
                params.put("includeFields", (Object) new ArrayList<String>(Collections.singletonList("resource_id")));
                HashMap<String, Object> searchResults = new WDSearchObject(params).getSearchResults();
                result = result && !(boolean)searchResults.get("isFailed");
                // Child folders are read from the items of the first entry in the search's users
                // list.
                ArrayList<Map<String, Object>> childrenFolders = (ArrayList<Map<String, Object>>)  ((HashMap<String, Object>) ((ArrayList<Map<String, Object>>) searchResults.get("users")).get(0)).get("items");
                // Each child folder without its own entry is added as fully selected, and explicit
                // entries keep their own selection. For example, children A and B with only A
                // listed give FOLDERS {A: as given, B: fully selected}.
                if(childrenFolders.size() > 0 && !folderSelectionInfo.has("FOLDERS")){
                    folderSelectionInfo.put("FOLDERS", new JSONObject());
                }
                for (Map<String, Object> childrenFolder: childrenFolders)
                {
                    if (isForceTerminated())
                    {
                        return false;
                    }
                    String folderId = (String) childrenFolder.get("resource_id");
                    if (!folderSelectionInfo.getJSONObject("FOLDERS").has(folderId))
                    {
                        folderSelectionInfo.getJSONObject("FOLDERS").put(folderId, new JSONObject().put("IS_FULLY_SELECTED", true));
                    }
                }
                // The searches above have already used these selection keys, so they are removed
                // before recursion.
                folderSelectionInfo.remove("IS_FULLY_SELECTED");
                folderSelectionInfo.remove("SELECTED_ITEMS");
                folderSelectionInfo.remove("UN_SELECTED_ITEMS");
                if (folderSelectionInfo.has("FOLDERS"))
                {
                    JSONArray childrenFoldersNames = folderSelectionInfo.getJSONObject("FOLDERS").names();
                    if (childrenFoldersNames == null)
                    {
                        childrenFoldersNames = new JSONArray();
                    }
					for (int i = 0; i < childrenFoldersNames.length(); i++) 
                    {
						if (isForceTerminated())
                        {
							return false;
						}
						String childFolderId = childrenFoldersNames.getString(i);
						// Each child folder becomes a folder row for this user, with the current
						// folder id as its parent id.
						restoreCollector.getTempTableDumper().addRow(userUniqueId, "folder", childFolderId, folders.get(j).toString());
					}
                    result = result && enumerateFiles(userUniqueId, backupIdentifier, folderSelectionInfo.getJSONObject("FOLDERS"));
                }
                // FOLDERS is removed only after the recursion has finished with it.
                folderSelectionInfo.remove("FOLDERS");
            }
            return result;
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this, e);
            return false;
        }
    }

}
