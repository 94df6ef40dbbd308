/*
 * Restores the items enumerated for a team folder into the live account. runTask first recreates
 * or reuses folders, then restores files, and finally deletes the temporary files data directory.
 * The folder restore runs in two passes over the collector's temp table. The first pass assigns
 * levels starting from the team root at level 1. The second walks those levels upward, fetches
 * each page of folders from the backup and checks each one against the account through REST calls.
 * When a folder comes back under a different id, the old and new ids are passed to
 * updateNewParentId, and NEW_PARENT_ID values read from the temp table decide where later folders
 * and files go. Every folder or file outcome is counted on the parent WDFolderRestoreThread and
 * indexed with a restore_status through the collector's resource content dumper.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.tuple.Tuple;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WDTeamFolderRestoreThread extends WDRestoreWorkerThread
{
    final WDRestoreCollector restoreCollector;
    final WDFolderRestoreThread folderRestoreThread;

    private final WDESDumper resourceContentDumper;
    private final WDRestoreTempTableDumper tempTableDumper;
    private String parentFolderId;

    /**
     * Settings copied once at construction from the collector and the parent folder restore
     * thread. filesDataPathTemp is the directory removed when runTask ends.
     */
    private final String restoreRootFolder;
    private final long repositoryId;
    private final String secretKey;
    final String filesDataPathTemp;
    private final WDFilesUploader filesUploader;
    WDTeamFolderRestoreThread(WDFolderRestoreThread folderRestoreThread)
    {
        this.folderRestoreThread = folderRestoreThread;
        this.restoreCollector = folderRestoreThread.getRestoreCollector();
        this.resourceContentDumper = restoreCollector.getResourceContentDumper();
        this.tempTableDumper = restoreCollector.getTempTableDumper();
        this.restoreRootFolder = this.restoreCollector.getRestoreFolder();
        this.repositoryId = this.restoreCollector.getRepositoryId();
        this.secretKey = this.folderRestoreThread.getSecretKey();
        this.filesDataPathTemp = this.folderRestoreThread.getFilesDataPathTemp();

        this.filesUploader = new WDFilesUploader(this);

        doNotSetUserInterruptionErrorMessage();

        WDUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public void runTask()
    {
        try
        {
            WDUtil.getLogger().logMessage("info", this + " started");
            // Folders run first so that new folder ids are already in the temp table when files
            // look up their parent.
            restoreFolders();
            restoreFiles();
        }
        catch (Exception e)
        {
            setFailureMessage(e);
        }
        finally
        {
            // Runs after both passes whatever their outcome, so the temporary files data directory
            // is removed even after a failure.
            FileUtil.deleteDir(new File(filesDataPathTemp));
            WDUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString());
        }
    }

    /**
     * Returns quietly on termination, and ends through terminate when a page of backup data cannot
     * be fetched. Any other exception is recorded with setFailureMessage.
     */
    private void restoreFolders()
    {
        try
        {
            if (isForceTerminated()) { return; }

            String rootFolderId = folderRestoreThread.getUserDetails().get("TEAM_ID").toString();
            String targetFolderId = restoreCollector.getTargetFolderId();
            // With a target folder set, the team root id is mapped to the target folder id through
            // the same call used later for recreated folders.
            if (targetFolderId != null)
            {
                tempTableDumper.updateNewParentId(folderRestoreThread.getUserUniqueId(), rootFolderId, targetFolderId);
            }
            int level = 1;
            // Level pass: the team root is given level 1. Each page of ids at a level is then
            // passed to updateLevel with the next level, until a level has no rows.
            tempTableDumper.updateLevel(folderRestoreThread.getUserUniqueId(), "folder", rootFolderId, level);
            while (true)
            {
                if (isForceTerminated()) { return; }
                double pageSize = 100.0;
                int pageNo = 0;
                int totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "folder", level);
                // Pages of 100 with 1-based offsets: 250 rows give ceil(2.5) = 3 pages at offsets
                // 1, 101 and 201, with the last page sized 250 - 200 = 50.
                int totalPages = (int) Math.ceil(totalCount / pageSize);
                while (pageNo < totalPages)
                {
                    if (isForceTerminated()) { return; }
                    int size = (int) pageSize;
                    if (pageNo == (totalPages - 1))
                    {
                        size = totalCount - (pageNo * size);
                    }
                    String[] folders = tempTableDumper.getIds(folderRestoreThread.getUserUniqueId(), "folder", level, (pageNo++ * (int) pageSize) + 1, size);
                    tempTableDumper.updateLevel(folderRestoreThread.getUserUniqueId(), "folder", folders, level + 1);
                }
                level++;
                // The level pass stops at the first level with no folder rows.
                if (totalCount == 0)
                {
                    // all levels assigned; now restore the folders level by level
                    level = 1;
                    // Restore pass: levels are walked upward from 1 with the same paging, stopping
                    // at the first empty level.
                    while (true)
                    {
                        if (isForceTerminated()) { return; }
                        pageSize = 100.0;
                        pageNo = 0;
                        totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "folder", level);
                        totalPages = (int) Math.ceil(totalCount / pageSize);
                        while (pageNo < totalPages)
                        {
                            if (isForceTerminated()) { return; }
                            int size = (int) pageSize;
                            if (pageNo == (totalPages - 1))
                            {
                                size = totalCount - (pageNo * size);
                            }

                            HashMap<String, HashMap<String, Object>> itemIds = tempTableDumper.getIdsExtended(folderRestoreThread.getUserUniqueId(), "folder", level, (pageNo++ * (int) pageSize) + 1, size);
                            // Backup metadata for this page. A null result aborts the whole thread
                            // with a repository fetch failure.
                            ArrayList<Map<String, Object>> items = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(), folderRestoreThread.getBackupIdentifier(), new IterableWithSize<String>(itemIds.keySet()), null);
                            if (items == null)
                            {
                                terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                                return;
                            }
                            for (Map<String, Object> item : items)
                            {
                                if (isForceTerminated()) { return; }
                                String itemId = (String) item.get("resource_id");
                                // A null NEW_PARENT_ID passes null, which makes checkFolderRestore
                                // use the backup's own parent if it has to create the folder.
                                String newParentId = itemIds.get(itemId).get("NEW_PARENT_ID") != null ? itemIds.get(itemId).get("NEW_PARENT_ID").toString() : null;
                                Tuple<String, Integer> folderStatus = checkFolderRestore(itemId, newParentId);
                                String folderId = folderStatus.getFirst();
                                Integer restoreStatus = folderStatus.getSecond();

                                // Outcome 3, returned when the account reports status 1 for the
                                // folder, counts as skipped. Outcome 1 with an id counts as
                                // success. Anything else, including a created folder whose
                                // response had no id, counts as a failure.
                                if (restoreStatus == 3)
                                {
                                    folderRestoreThread.setSkippedItems(1);
                                    indexSkippedItemToES(item);
                                }
                                else if (folderId != null && restoreStatus == 1)
                                {
                                    folderRestoreThread.setSuccessfulItems(1);
                                    indexRestoredItemToES(item, 1, null);
                                    // A different id means a new folder was created. Mapping the
                                    // old id to the new one lets deeper folders and files be
                                    // placed under it.
                                    if (!itemId.equalsIgnoreCase(folderId))
                                    {
                                        tempTableDumper.updateNewParentId(folderRestoreThread.getUserUniqueId(), itemId, folderId);
                                    }
                                }
                                else
                                {
                                    folderRestoreThread.setFailedItems(1);
                                    indexRestoredItemToES(item, 0, null);
                                    WDUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + item.get("resource_name") + "(" + item.get("resource_id") + ")");
                                }
                            }
                        }
                        level++;
                        if (totalCount == 0)
                        {
                            break;
                        }
                    }
                    return;
                }
            }
        }
        catch (Exception e)
        {
            setFailureMessage(e);
        }
    }

    /**
     * Pages through every file row for this user, with no level filter, using the same 100-row
     * paging as the folder pass, and either skips or uploads each file.
     */
    private void restoreFiles()
    {
        try
        {
            double pageSize = 100.0;
            int pageNo = 0;
            int totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "file", null);
            int totalPages = (int) Math.ceil(totalCount / pageSize);
            while (pageNo < totalPages)
            {
                if (isForceTerminated()) { return; }
                int size = (int) pageSize;
                if (pageNo == (totalPages - 1))
                {
                    size = totalCount - (pageNo * size);
                }

                HashMap<String, HashMap<String, Object>> itemIds = tempTableDumper.getIdsExtended(folderRestoreThread.getUserUniqueId(), "file", null, (pageNo++ * (int) pageSize) + 1, size);

                ArrayList<Map<String, Object>> items = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(), folderRestoreThread.getBackupIdentifier(), itemIds.keySet().toArray(new String[0]));
                if (items == null)
                {
                    terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                    return;
                }

                for (Map<String, Object> item : items)
                {
                    if (isForceTerminated()) { return; }
                    // Items are keyed by docId here to look up their temp table row, while the
                    // account check below uses resource_id.
                    String itemId = (String) item.get("docId");
                    // The parent comes from NEW_PARENT_ID when set, else from the backup's
                    // parent_folder_id. It then goes through checkFolderRestore, so a missing
                    // parent folder is created, and the returned id (or null on failure) becomes
                    // the upload parent.
                    String parentId = itemIds.get(itemId).get("NEW_PARENT_ID") != null ? itemIds.get(itemId).get("NEW_PARENT_ID").toString() : (String) item.get("parent_folder_id");
                    Tuple<String, Integer> folderStatus = checkFolderRestore(parentId, null);
                    parentId = folderStatus.getFirst();

                    Integer restoreFile = checkFileRestore((String) item.get("resource_id"));
                    // Only outcome 3 skips. Every other value, including the 1 returned after an
                    // error in the check, leads to an upload.
                    if (restoreFile == 3)
                    {
                        folderRestoreThread.setSkippedItems(1);
                        indexSkippedItemToES(item);
                    }
                    else
                    {
                        filesUploader.uploadFile(itemId, parentId, item);
                    }
                }
            }
        }
        catch (Exception e)
        {
            setFailureMessage(e);
            return;
        }
    }

    /**
     * Returns an (id, outcome) pair. A folder absent from the account, or any folder given a new
     * parent while a target other than the team root is set, is created from its backed-up name.
     * It goes under newParentFolderId in that second case, otherwise under its backed-up parent,
     * and the result is the created id with 1. A folder reporting status 1 returns its own id with
     * 3. Status 51 triggers restoreResource and returns the id with 1 if the reply then reports
     * status 1. Every other case or exception yields (null, 0).
     */
    private Tuple<String, Integer> checkFolderRestore(String folderId, String newParentFolderId)
    {
        try
        {
            JSONObject response = WDRestAPIUtil.getResourceData(folderId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
            int status = 1;
            String targetFolderId = restoreCollector.getTargetFolderId();
            String rootFolderId = folderRestoreThread.getUserDetails().get("TEAM_ID").toString();
            if (!response.has("data") || (targetFolderId != null && !rootFolderId.equalsIgnoreCase(targetFolderId) && newParentFolderId != null))
            {
                long backupId = folderRestoreThread.getRestoreCollector().getBackupId();
                long backupIdentifier = folderRestoreThread.getBackupIdentifier();
                ArrayList<String> folder = new ArrayList<String>();
                folder.add(folderId);
                ArrayList<Map<String, Object>> folderBackupInfo = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), backupId, backupIdentifier, new IterableWithSize<String>(folder), new ArrayList<String>(Arrays.asList("resource_id", "resource_name", "parent_folder_id")));
                // Only the first backup record is used. An empty result falls through to (null,
                // 0).
                for (Map<String, Object> source : folderBackupInfo)
                {
                    String folderName = source.get("resource_name").toString();
                    String parentId = null;
                    if(!rootFolderId.equalsIgnoreCase(targetFolderId) && newParentFolderId != null){
                        parentId = newParentFolderId;
                    }else{
                        parentId = source.get("parent_folder_id").toString();
                    }
                    JSONObject data = WDRestAPIUtil.createNewFolder(folderName, parentId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
                    // optString yields null when the create response has no id, and the callers
                    // then treat the folder as failed or pass a null parent.
                    String fId = data.optString("id", null);
                    return new Tuple<String, Integer>(fId, 1);
                }
            }
            else
            {
                JSONObject data = response.getJSONObject("data");
                status = data.getJSONObject("attributes").getInt("status");
                if (status == 1)
                {
                    return new Tuple<String, Integer>(folderId, 3);
                }
                else if (status == 51)
                {
                    JSONObject trashResponse = WDRestAPIUtil.restoreResource(folderId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
                    if (trashResponse.has("data"))
                    {
                        JSONObject restoredData = trashResponse.getJSONObject("data");
                        status = restoredData.getJSONObject("attributes").getInt("status");
                        if (status == 1)
                        {
                            return new Tuple<String, Integer>(folderId, 1);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return new Tuple<String, Integer>(null, 0);
    }

    /**
     * Returns 3 to skip or 1 to restore. It skips when missing items are not to be restored and
     * the file is either absent from the account or reports status 51. It also skips when changed
     * items are not to be restored and the file reports status 1. Every other status, and any
     * exception, returns 1.
     */
    private Integer checkFileRestore(String fileId)
    {
        try
        {
            JSONObject response = WDRestAPIUtil.getResourceData(fileId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
            int status = 1;
            if (!response.has("data"))
            {
                if (restoreCollector.doNotRestoreMissingItems())
                {
                    return 3;
                }
            }
            else
            {
                JSONObject data = response.getJSONObject("data");
                status = data.getJSONObject("attributes").getInt("status");
                if (status == 1)
                {
                    if (restoreCollector.doNotRestoreChangedItems())
                    {
                        return 3;
                    }
                }
                else if (status == 51)
                {
                    if (restoreCollector.doNotRestoreMissingItems())
                    {
                        return 3;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return 1;
    }

    private void indexSkippedItemToES(Map<String, Object> item)
    {
        indexRestoredItemToES(item, 3, null);
    }

    /**
     * Writes restore_status and error_message into the passed map itself before indexing it. This
     * class uses restore_status 1 for restored, 0 for failed and 3 for skipped. The parent
     * thread's indexedDocsCountRsource is passed along to indexDocument. The method is
     * package-private so other classes in the package can report outcomes the same way.
     */
    void indexRestoredItemToES(Map<String, Object> item, int type, String failureMessage)
    {
        item.put("restore_status", type);
        item.put("error_message", failureMessage);
        resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(item), folderRestoreThread.indexedDocsCountRsource);

    }

    public WDFolderRestoreThread getFolderRestoreThread()
    {
        return folderRestoreThread;
    }

    public String getParentFolderId()
    {
        return parentFolderId;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

}
