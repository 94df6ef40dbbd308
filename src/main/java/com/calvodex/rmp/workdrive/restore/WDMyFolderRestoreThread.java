/*
 * Restores one user's backed-up WorkDrive folders and files, using row ids kept in a temp table
 * and item metadata read from the backup repository. runTask calls restoreFolders and then
 * restoreFiles, and afterwards removes the temp file-data directory. Folders first get depth
 * levels in the temp table. They are then recreated level by level, so a parent's live id is
 * stored as NEW_PARENT_ID before its children are read. Files come last and use those ids as
 * upload parents. checkFolderRestore and checkFileRestore query the live resource to choose
 * between skipping, reusing, restoring or creating, and each outcome is indexed with status 1, 0
 * or 3.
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

public class WDMyFolderRestoreThread extends WDRestoreWorkerThread {

    final WDRestoreCollector restoreCollector;
    final WDFolderRestoreThread folderRestoreThread;
    private final WDESDumper resourceContentDumper;
    private final WDRestoreTempTableDumper tempTableDumper;
    private String parentFolderId;
    private final String restoreRootFolder;
    private final long repositoryId;
    private final String secretKey;
    /**
     * Working directory taken from the parent thread; runTask deletes it in its finally block
     * whether the restore succeeds, fails or is force-terminated.
     */
    final String filesDataPathTemp;
    /**
     * Built with this thread so the uploader can reach the getters below and the package-visible
     * fields during restoreFiles.
     */
    private final WDFilesUploader filesUploader;

    /**
     * Every collaborator and setting is read once from the parent folder thread and its collector,
     * so the values are fixed for this worker's lifetime.
     */
    WDMyFolderRestoreThread(WDFolderRestoreThread folderRestoreThread) {
        this.folderRestoreThread = folderRestoreThread;
        this.restoreCollector = folderRestoreThread.getRestoreCollector();
        this.resourceContentDumper = restoreCollector.getResourceContentDumper();
        this.tempTableDumper = restoreCollector.getTempTableDumper();
        this.restoreRootFolder = restoreCollector.getRestoreFolder();
        this.repositoryId = restoreCollector.getRepositoryId();
        this.secretKey = this.folderRestoreThread.getSecretKey();
        this.filesDataPathTemp = this.folderRestoreThread.getFilesDataPathTemp();
        this.filesUploader = new WDFilesUploader(this);
        doNotSetUserInterruptionErrorMessage();
        WDUtil.getLogger().logMessage("info", this + " object created");
    }

    @Override
    public void runTask() {
        try {
            WDUtil.getLogger().logMessage("info", this + " started");
            restoreFolders();
            // Files run after all folders because their parent ids come from the NEW_PARENT_ID
            // values that restoreFolders writes.
            restoreFiles();
        } catch (Exception e) {
            setFailureMessage(e);
        } finally {
            FileUtil.deleteDir(new File(filesDataPathTemp));
            WDUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString());
        }
    }

    private void restoreFolders() {
        try {
            if (isForceTerminated()) {
                return;
            }
            // Throws if MY_FOLDER_ID is absent from the user details; the catch below then records
            // the failure and the folder phase ends.
            String rootFolderId = folderRestoreThread.getUserDetails().get("MY_FOLDER_ID").toString();
            String targetFolderId = restoreCollector.getTargetFolderId();
            // Only when a restore target folder is chosen is the root id passed to
            // updateNewParentId together with the target id.
            if (targetFolderId != null) {
                tempTableDumper.updateNewParentId(folderRestoreThread.getUserUniqueId(), rootFolderId, targetFolderId);
            }
            int level = 1;
            tempTableDumper.updateLevel(folderRestoreThread.getUserUniqueId(), "folder", rootFolderId, level);
            // First pass: breadth-first level numbering. Each round reads the ids at the current
            // level and passes them to updateLevel with level + 1. It stops after a round whose
            // level has no rows.
            while (true) {
                if (isForceTerminated()) {
                    return;
                }
                int pageNo = 0, pageSize = 100;
                int totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "folder", level);
                // Example: 250 rows with a page size of 100 give 3 pages. Their start offsets are
                // 1, 101 and 201, and the last page asks for 250 - 2 * 100 = 50 rows.
                int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
                while (pageNo < totalPages) {
                    if (isForceTerminated()) {
                        return;
                    }
                    String[] folders;
                    int cSize = pageSize;
                    if (pageNo == totalPages - 1) {
                        cSize = totalCount - pageNo * pageSize;
                    }
                    // The offset is 1-based, and pageNo is increased after it is used, so pages
                    // start at 1, 101, 201 and so on.
                    folders = tempTableDumper.getIds(folderRestoreThread.getUserUniqueId(), "folder", level, pageNo++ * pageSize + 1, cSize);
                    tempTableDumper.updateLevel(folderRestoreThread.getUserUniqueId(), "folder", folders, level + 1);
                }
                level++;
                // A count of 0 gives totalPages 0, so the page loop is skipped and the loop ends
                // here with level already one past the last filled level.
                if (totalCount == 0) {
                    break;
                }
            }
            // Second pass over the same levels in ascending order, so a folder's parent has
            // already been handled and remapped before the folder itself is read.
            level = 1;
            while (true) {
                if (isForceTerminated()) {
                    return;
                }
                int pageNo = 0, pageSize = 100;
                int totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "folder", level);
                int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
                while (pageNo < totalPages) {
                    if (isForceTerminated()) {
                        return;
                    }
                    HashMap<String, HashMap<String, Object>> itemIds;
                    int cSize = pageSize;
                    if (pageNo == totalPages - 1) {
                        cSize = totalCount - pageNo * pageSize;
                    }
                    itemIds = tempTableDumper.getIdsExtended(folderRestoreThread.getUserUniqueId(), "folder", level, pageNo++ * pageSize + 1, cSize);
                    // Pulls backup metadata for the ids on this page. A null result terminates the
                    // whole restore with the message key and stops the folder phase.
                    ArrayList<Map<String, Object>> items = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(), Long.valueOf(folderRestoreThread.getBackupIdentifier()), new IterableWithSize<String>(itemIds.keySet()), null);
                    if (items == null) {
                        terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                        return;
                    }
                    for (Map<String, Object> item : items) {
                        if (isForceTerminated()) {
                            return;
                        }
                        String itemId = (String) item.get("resource_id");
                        // NEW_PARENT_ID is null unless an earlier updateNewParentId call set it,
                        // for example for children of the root when a target was chosen.
                        String newParentId = itemIds.get(itemId).get("NEW_PARENT_ID") != null ? itemIds.get(itemId).get("NEW_PARENT_ID").toString() : null;
                        Tuple<String, Integer> folderStatus = checkFolderRestore(itemId, newParentId);
                        String folderId = folderStatus.getFirst();
                        Integer restoreStatus = folderStatus.getSecond();
                        // 3 comes back only when the live folder already exists with status 1, so
                        // it is counted and indexed as skipped.
                        if (restoreStatus.intValue() == 3) {
                            folderRestoreThread.setSkippedItems(1L);
                            indexSkippedItemToES(item);
                            continue;
                        }
                        if (folderId != null && restoreStatus.intValue() == 1) {
                            folderRestoreThread.setSuccessfulItems(1L);
                            indexRestoredItemToES(item, 1, null);
                            // The ids differ only when checkFolderRestore created a new folder.
                            // That pair is then passed to updateNewParentId, so the next level
                            // reads the new id as NEW_PARENT_ID.
                            if (!itemId.equalsIgnoreCase(folderId)) {
                                tempTableDumper.updateNewParentId(folderRestoreThread.getUserUniqueId(), itemId, folderId);
                            }
                        } else {
                            folderRestoreThread.setFailedItems(1L);
                            indexRestoredItemToES(item, 0, null);
                            WDUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + item.get("resource_name") + "(" + item.get("resource_id") + ")");
                        }
                    }
                }
                level++;
                if (totalCount == 0) {
                    break;
                }
            }
        } catch (Exception e) {
            setFailureMessage(e);
        }
    }

    private void restoreFiles() {
        try {
            int pageNo = 0, pageSize = 100;
            // A null level counts every file row at once, so files are paged flat with no level
            // ordering.
            int totalCount = tempTableDumper.getCount(folderRestoreThread.getUserUniqueId(), "file", null);
            int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
            while (pageNo < totalPages) {
                if (isForceTerminated()) {
                    return;
                }
                HashMap<String, HashMap<String, Object>> itemIds;
                int cSize = pageSize;
                if (pageNo == totalPages - 1) {
                    cSize = totalCount - pageNo * pageSize;
                }
                itemIds = tempTableDumper.getIdsExtended(folderRestoreThread.getUserUniqueId(), "file", null, pageNo++ * pageSize + 1, cSize);
                // Uses the array overload and passes the long backup identifier directly, unlike
                // the folder calls.
                ArrayList<Map<String, Object>> items = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(), folderRestoreThread.getBackupIdentifier(), itemIds.keySet().toArray(new String[0]));
                if (items == null) {
                    terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
                    return;
                }
                for (Map<String, Object> item : items) {
                    if (isForceTerminated()) {
                        return;
                    }
                    // Files are keyed by docId here, while checkFileRestore below is given the
                    // item's resource_id.
                    String itemId = (String) item.get("docId");
                    // Falls back to the backup's parent_folder_id when no new parent was recorded
                    // for this file.
                    String parentId = (String) (itemIds.get(itemId).get("NEW_PARENT_ID") != null ? itemIds.get(itemId).get("NEW_PARENT_ID").toString() : item.get("parent_folder_id"));
                    // With a null second argument, a new folder is created only when the live
                    // parent has no data. If the parent exists, its id comes back unchanged with
                    // status 3. On failure the parent id becomes null.
                    Tuple<String, Integer> folderStatus = checkFolderRestore(parentId, null);
                    parentId = folderStatus.getFirst();
                    Integer restoreFile = checkFileRestore((String) item.get("resource_id"));
                    if (restoreFile.intValue() == 3) {
                        folderRestoreThread.setSkippedItems(1L);
                        indexSkippedItemToES(item);
                        continue;
                    }
                    filesUploader.uploadFile(itemId, parentId, item);
                }
            }
        } catch (Exception e) {
            setFailureMessage(e);
        }
    }

    /**
     * Returns the folder id to use and a status: 1 for created or restored, 3 for already present,
     * 0 with a null id for failure or any exception.
     */
    private Tuple<String, Integer> checkFolderRestore(String folderId, String newParentFolderId) {
        try {
            JSONObject response = WDRestAPIUtil.getResourceData(folderId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
            int status = 1;
            String targetFolderId = restoreCollector.getTargetFolderId();
            String rootFolderId = folderRestoreThread.getUserDetails().get("MY_FOLDER_ID").toString();
            // The create branch runs when the live lookup has no data, or when a target is set
            // that differs from the root and a new parent is given. Example: target null means
            // creation only happens for a missing folder. Target T differs from root R with new
            // parent P, so a fresh folder is created under P even if the old one exists.
            if (!response.has("data") || !(targetFolderId == null || rootFolderId.equalsIgnoreCase(targetFolderId) || newParentFolderId == null)) {
                long backupId = folderRestoreThread.getRestoreCollector().getBackupId();
                long backupIdentifier = folderRestoreThread.getBackupIdentifier();
                ArrayList<String> folder = new ArrayList<>();
                folder.add(folderId);
                ArrayList<Map<String, Object>> folderBackupInfo = WDResourceExplorerServer.getFiles(folderRestoreThread.getUserUniqueId(), backupId, Long.valueOf(backupIdentifier), new IterableWithSize<String>(folder), new ArrayList<String>(Arrays.asList("resource_id", "resource_name", "parent_folder_id")));
                // Only the first backup entry is used, because the loop returns at once. An empty
                // result falls through to (null, 0).
                for (Map<String, Object> source : folderBackupInfo) {
                    String parentId;
                    String folderName = source.get("resource_name").toString();
                    if (!rootFolderId.equalsIgnoreCase(targetFolderId) && newParentFolderId != null) {
                        parentId = newParentFolderId;
                    } else {
                        parentId = source.get("parent_folder_id").toString();
                    }
                    JSONObject data = WDRestAPIUtil.createNewFolder(folderName, parentId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
                    // A missing id yields null with status 1, which restoreFolders treats as a
                    // failure.
                    String fId = data.optString("id", null);
                    return new Tuple<>(fId, 1);
                }
            } else {
                JSONObject data = response.getJSONObject("data");
                status = data.getJSONObject("attributes").getInt("status");
                if (status == 1) {
                    return new Tuple<>(folderId, 3);
                }
                // Status 51 triggers a restoreResource call, and it counts as restored only if the
                // response reports status 1.
                if (status == 51) {
                    JSONObject trashResponse = WDRestAPIUtil.restoreResource(folderId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
                    if (trashResponse.has("data")) {
                        JSONObject restoredData = trashResponse.getJSONObject("data");
                        status = restoredData.getJSONObject("attributes").getInt("status");
                        if (status == 1) {
                            return new Tuple<>(folderId, 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return new Tuple<>(null, 0);
    }

    /**
     * Returns 3 to skip or 1 to restore. It skips a live item with status 1 when changed items are
     * excluded. It also skips an item with status 51, or one with no live data, when missing items
     * are excluded. An exception also yields 1.
     */
    private Integer checkFileRestore(String fileId) {
        try {
            JSONObject response = WDRestAPIUtil.getResourceData(fileId, folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter());
            int status = 1;
            if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                status = data.getJSONObject("attributes").getInt("status");
                if (status == 1) {
                    if (restoreCollector.doNotRestoreChangedItems()) {
                        return 3;
                    }
                } else if (status == 51 && restoreCollector.doNotRestoreMissingItems()) {
                    return 3;
                }
            } else if (restoreCollector.doNotRestoreMissingItems()) {
                return 3;
            }
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return 1;
    }

    private void indexSkippedItemToES(Map<String, Object> item) {
        indexRestoredItemToES(item, 3, null);
    }

    /**
     * Writes restore_status and error_message into the caller's map before indexing it, so the
     * item itself is changed. Callers pass 1 for success, 0 for failure and 3 for skipped.
     */
    void indexRestoredItemToES(Map<String, Object> item, int type, String failureMessage) {
        item.put("restore_status", type);
        item.put("error_message", failureMessage);
        resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(item), folderRestoreThread.indexedDocsCountRsource);
    }

    public WDFolderRestoreThread getFolderRestoreThread() {
        return folderRestoreThread;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    /**
     * The key is copied from the parent folder thread when this worker is constructed.
     */
    public String getSecretKey() {
        return secretKey;
    }
}
