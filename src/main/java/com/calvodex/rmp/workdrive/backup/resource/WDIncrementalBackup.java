/*
 * Buffers change records for a drive backup, keyed by resource id, and replays them against the
 * backup's search index in batches. Records come in through addFilesToBeBackedUp. They are flushed
 * once 500 distinct ids are buffered, or when finish forces a flush of whatever remains. Each
 * flushed change is routed by its action_category to a delete, create, update or move handler.
 * Depending on the change, these handlers re-index earlier backup documents with new flags or
 * download file content with timed, retried reads. They then bump success counters on the owning
 * team-folder or my-folder thread. Any failure either records a failed file or terminates that
 * thread.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDIncrementalBackup {

    /**
     * Exactly one of these two threads is non-null, chosen by the constructor used; isTeamFolder
     * says which one, and every branch below reads only the matching one.
     */
    private final WDTeamFolderBackupThread teamFolderBackupThread;
    private final WDMyFolderBackupThread myFolderBackupThread;
    /**
     * Taken from whichever thread was supplied; it gives the account, data center, backup path and
     * shared indexed-document counter used by both modes.
     */
    private final WDFolderBackupThread folderBackupThread;
    private boolean isTeamFolder;
    /**
     * Receives the properties of newly created resources; it is used only by
     * handleResourceCreated, one batch per created resource.
     */
    private final WDResourceParser parser;
    /**
     * Pending changes per resource id, each list in arrival order; its size is the count of
     * distinct ids, which drives the 500 flush threshold, and it is emptied after every flush.
     */
    private final HashMap<String, JSONArray> resourceModified = CollectionUtil.newHashMapWithExpectedSize(500);
    /**
     * Total changes seen per id for the life of this object; it is never cleared, so an id seen in
     * an earlier flush still counts toward the refresh test later.
     */
    private final HashMap<String, Integer> resourceWithActionCount = new HashMap<String, Integer>();
    /**
     * Ids already added to the success counters, so each resource adds to the file or folder
     * counts at most once per instance, however many changes it has.
     */
    private final HashSet<String> transferredIds = new HashSet<String>();

    /**
     * Team-folder mode: documents written later carry user_unique_id -1 instead of a user id.
     */
    WDIncrementalBackup(WDTeamFolderBackupThread teamFolderBackupThread) {
        this.teamFolderBackupThread = teamFolderBackupThread;
        this.myFolderBackupThread = null;
        this.isTeamFolder = true;
        this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
        this.parser = new WDResourceParser(teamFolderBackupThread);
    }

    /**
     * My-folder mode: documents carry the owning user's id, and failed files are recorded under
     * that id.
     */
    WDIncrementalBackup(WDMyFolderBackupThread myFolderBackupThread) {
        this.myFolderBackupThread = myFolderBackupThread;
        this.teamFolderBackupThread = null;
        this.isTeamFolder = false;
        this.folderBackupThread = myFolderBackupThread.folderBackupThread;
        this.parser = new WDResourceParser(myFolderBackupThread);
    }

    /**
     * Each element must have an "id" string; a missing id throws JSONException out to the caller,
     * because nothing here catches it.
     */
    void addFilesToBeBackedUp(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject resourceDetails = data.getJSONObject(i);
            String resourceId = resourceDetails.getString("id");
            // JSONArray.put returns the same array, so a new array is created only for an id's
            // first record and later records append to it.
            resourceModified.put(resourceId, resourceModified.getOrDefault(resourceId, new JSONArray()).put(resourceDetails));
            resourceWithActionCount.put(resourceId, resourceWithActionCount.getOrDefault(resourceId, 0) + 1);
            // The threshold is checked after every record, so a flush can happen mid-array: with
            // 600 new distinct ids, the flush runs right after the 500th and the last 100 stay
            // buffered.
            handleResourceModified(false);
        }
    }

    /**
     * Replays buffered changes once the flush condition holds. Changes for one id are applied in
     * arrival order, while the order across ids follows HashMap iteration.
     */
    private void handleResourceModified(boolean forceBackup) {
        // && binds tighter than ||, so a forced flush runs on any non-empty buffer, and an
        // unforced one only at 500 or more distinct ids.
        if (forceBackup && resourceModified.size() > 0 || resourceModified.size() >= 500) {
            WDESDumper resourceContentDumper;
            if (this.isTeamFolder) {
                // A force-terminated thread drops the whole buffer without processing it.
                if (teamFolderBackupThread.isForceTerminated()) {
                    resourceModified.clear();
                    return;
                }
                resourceContentDumper = teamFolderBackupThread.backupCollector.getResourceContentDumper();
            } else {
                if (myFolderBackupThread.isForceTerminated()) {
                    resourceModified.clear();
                    return;
                }
                resourceContentDumper = myFolderBackupThread.backupCollector.getResourceContentDumper();
            }
            try {
                for (Map.Entry<String, JSONArray> entry : resourceModified.entrySet()) {
                    String resourceId = entry.getKey();
                    JSONArray changeDataArray = entry.getValue();

                    for (int i = 0; i < changeDataArray.length(); i++) {
                        JSONObject changeData = changeDataArray.getJSONObject(i);
                        JSONObject changeAttributes = changeData.getJSONObject("attributes");
                        // Any resource with more than one recorded change, counted across all
                        // flushes so far, refreshes the dumper before each of its changes is
                        // applied.
                        if (resourceWithActionCount.getOrDefault(resourceId, 0) > 1) {
                            resourceContentDumper.refresh();
                        }

                        // Routing compares action_category case-insensitively against four action
                        // codes; a category matching none of them is skipped silently.
                        if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(10))) {
                            handleResourceDeleted(resourceId);
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(2))) {
                            handleResourceCreated(resourceId);
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(7))) {
                            handleResourceUpdated(changeData, resourceContentDumper);
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(5))) {
                            handleResourceMoved(resourceId, changeData, resourceContentDumper);
                        }
                    }
                }
            } catch (Exception e) {
                // The first exception aborts the rest of the batch and terminates the thread; the
                // buffer is still cleared just below.
                WDUtil.getLogger().logExceptionStackTrace(e);
                if (this.isTeamFolder) {
                    teamFolderBackupThread.terminate(e);
                } else {
                    myFolderBackupThread.terminate(e);
                }
            }
            // Runs after success and after failure alike, so changes are never retried by a later
            // flush.
            resourceModified.clear();
        }
    }

    /**
     * Re-indexes every document of this resource at the previous backup point as deleted under the
     * current backup identifier. Only four fields are requested, so the deletion documents carry
     * nothing more than these plus the fields set below.
     */
    private void handleResourceDeleted(String resourceId) {
        if (this.isTeamFolder) {
            if (teamFolderBackupThread.isForceTerminated()) {
                return;
            }
        } else {
            if (myFolderBackupThread.isForceTerminated()) {
                return;
            }
        }
        try {
            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint;

            long backupIdentifier;
            long userUniqueId;
            WDESDumper resourceContentDumper;
            if (this.isTeamFolder) {
                backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
                // Team-folder documents use -1 in place of a user id.
                userUniqueId = -1L;
                resourceContentDumper = teamFolderBackupThread.backupCollector.getResourceContentDumper();
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), new ArrayList<String>(Arrays.asList("resource_id", "last_modified_time", "type", "parent_folder_id")));
            } else {
                backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = myFolderBackupThread.getUserId();
                resourceContentDumper = myFolderBackupThread.backupCollector.getResourceContentDumper();
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), new ArrayList<String>(Arrays.asList("resource_id", "last_modified_time", "type", "parent_folder_id")));
            }
            // The low bit of the flag is 0 for deletion records and 1 for live ones, and the bits
            // above it hold the backup identifier. For identifier 7, deletions get 14 and live
            // documents get 15.
            long deletionIndicatorFlag = (backupIdentifier << 1) | 0;
            for (Map<String, Object> source : itemsAtPrevBackupPoint) {
                //Apply changes
                source.put("user_unique_id", userUniqueId);
                source.put("backup_identifier", backupIdentifier);
                source.put("is_deleted", true);
                source.put("deletion_indicator_flag", deletionIndicatorFlag);
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(source), folderBackupThread.indexedDocsCountResource);

                // A document whose type is "file" counts as a file; any other type counts as a
                // folder. Either count is skipped if the id was already counted, and a document
                // without a type throws NullPointerException, which ends in termination below.
                if (source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))) {
                    if (this.isTeamFolder) {
                        teamFolderBackupThread.setSuccessfulFilesCount(1L);
                    } else {
                        myFolderBackupThread.setSuccessfulFilesCount(1L);
                    }
                    transferredIds.add((String) source.get("resource_id"));
                } else {
                    if (!transferredIds.contains(source.get("resource_id"))) {
                        if (this.isTeamFolder) {
                            teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                        } else {
                            myFolderBackupThread.setSuccessfulFoldersCount(1L);
                        }
                        transferredIds.add((String) source.get("resource_id"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while fetching or indexing terminates the owning thread;
            // handleResourceModified then continues with the next change.
            WDUtil.getLogger().logExceptionStackTrace(e);
            if (this.isTeamFolder) {
                teamFolderBackupThread.terminate(e);
            } else {
                myFolderBackupThread.terminate(e);
            }
        }
    }

    /**
     * Writes two documents for each earlier document of the resource: a trimmed copy marked
     * deleted with an even flag, then the full document updated from the change and marked live
     * with an odd flag.
     */
    private void handleResourceMoved(String resourceId, JSONObject changeData, WDESDumper resourceContentDumper) {
        if (this.isTeamFolder) {
            if (teamFolderBackupThread.isForceTerminated()) {
                return;
            }
        } else {
            if (myFolderBackupThread.isForceTerminated()) {
                return;
            }
        }
        try {
            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint;
            long backupIdentifier;
            long userUniqueId;
            if (this.isTeamFolder) {
                backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = -1L;
                // Unlike the delete handler, no field list is passed here, and the second document
                // written below is this returned map.
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);
            } else {
                backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = myFolderBackupThread.getUserId();
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);
            }
            long deletionIndicatorFlag = (backupIdentifier << 1) | 0;
            long newdeletionIndicatorFlag = (backupIdentifier << 1) | 1;
            for (Map<String, Object> source : itemsAtPrevBackupPoint) {
                // The deletion copy keeps only these five fields plus the bookkeeping fields,
                // rather than the whole earlier document.
                HashMap<String, Object> delSource = new HashMap<String, Object>();
                delSource.put("resource_id", source.get("resource_id"));
                delSource.put("last_modified_time", source.get("last_modified_time"));
                delSource.put("type", source.get("type"));
                delSource.put("modified_by", source.get("modified_by"));
                delSource.put("parent_folder_id", source.get("parent_folder_id"));
                //Apply changes
                delSource.put("user_unique_id", userUniqueId);
                delSource.put("backup_identifier", backupIdentifier);
                delSource.put("is_deleted", true);
                delSource.put("deletion_indicator_flag", deletionIndicatorFlag);
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(delSource), folderBackupThread.indexedDocsCountResource);

                // The earlier document is changed in place: its parent, time and modifier come
                // from the change attributes, so parent_id, change_time_in_mills and change_by
                // must be present or JSONException ends in termination.
                JSONObject changeAttributes = changeData.getJSONObject("attributes");
                source.put("user_unique_id", userUniqueId);
                source.put("backup_identifier", backupIdentifier);
                source.put("parent_folder_id", changeAttributes.getString("parent_id"));
                source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                source.put("modified_by", changeAttributes.getString("change_by"));
                source.put("is_deleted", false);
                source.put("deletion_indicator_flag", newdeletionIndicatorFlag);
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(source), folderBackupThread.indexedDocsCountResource);

                // Counted once per id as file or folder by type, the same way as in the delete
                // handler.
                if (source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))) {
                    if (this.isTeamFolder) {
                        teamFolderBackupThread.setSuccessfulFilesCount(1L);
                    } else {
                        myFolderBackupThread.setSuccessfulFilesCount(1L);
                    }
                    transferredIds.add((String) source.get("resource_id"));
                } else {
                    if (!transferredIds.contains(source.get("resource_id"))) {
                        if (this.isTeamFolder) {
                            teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                        } else {
                            myFolderBackupThread.setSuccessfulFoldersCount(1L);
                        }
                        transferredIds.add((String) source.get("resource_id"));
                    }
                }
            }

        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            if (this.isTeamFolder) {
                teamFolderBackupThread.terminate(e);
            } else {
                myFolderBackupThread.terminate(e);
            }
        }
    }

    /**
     * Splits on the change's action field rather than action_category. The code-7 action
     * re-downloads content and re-indexes the first earlier document; any other action rewrites
     * metadata on every earlier document. Only the download branch catches its own errors.
     */
    private void handleResourceUpdated(JSONObject changeData, WDESDumper resourceContentDumper) {
        if (this.isTeamFolder) {
            if (teamFolderBackupThread.isForceTerminated()) {
                return;
            }
        } else {
            if (myFolderBackupThread.isForceTerminated()) {
                return;
            }
        }
        String resourceId = changeData.getString("id");
        JSONObject changeAttributes = changeData.getJSONObject("attributes");
        ArrayList<Map<String, Object>> itemsAtPrevBackupPoint;
        long backupIdentifier;
        long userUniqueId;
        if (this.isTeamFolder) {
            backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
            userUniqueId = -1L;
        } else {
            backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
            userUniqueId = myFolderBackupThread.getUserId();
        }
        // Matching uses equalsIgnoreCase against action code 7, the same code that routed this
        // change here by category.
        if (changeAttributes.getString("action").equalsIgnoreCase(WDConstants.Action.getAction(7))) {
            //handle content edit: download the new version of the file
            if (this.isTeamFolder) {
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);

            } else {
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);

            }
            //get version
            double versionNumber = 1.0d;
            String versionUrl = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/files/" + resourceId + "/versions";
            try {
                // The versions response is read only for its first entry; when data is missing or
                // empty, the version stays 1.0.
                JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), versionUrl, "GET", null, null, null);
                if (response.has("data")) {
                    JSONArray data = response.getJSONArray("data");
                    if (!data.isEmpty()) {
                        versionNumber = data.getJSONObject(0).getJSONObject("attributes").getDouble("version_number");
                    }
                }

                File file;
                if (this.isTeamFolder) {
                    // The download goes to a freshly generated name in the thread's temp
                    // directory; it is moved into the backup store only after a complete read.
                    file = new File(teamFolderBackupThread.filesDataBackupPathTemp, teamFolderBackupThread.getFileNameGenerator().generateFileName());
                } else {
                    file = new File(myFolderBackupThread.filesDataBackupPathTemp, myFolderBackupThread.getFileNameGenerator().generateFileName());
                }
                String filePath = file.getAbsolutePath();
                String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;
                boolean success = false;
                long startTime = System.currentTimeMillis();
                long size = 0L;
                String resName = changeAttributes.getString("resource_name");

                WDUtil.getLogger().logInfo("Incremental backup incoming request for resourceId - " + resourceId + ", fileName - " + resName);
                // retryCount starts at 1 and rises on each timeout or execution failure. The sixth
                // failure sees 6 > 5 and rethrows, so there are at most six attempts with
                // 10-second waits between them.
                int retryCount = 1;
                while (true) {
                    // An interrupt during the wait is only logged; the retry goes ahead at once.
                    if (retryCount > 1) { //Wait before retrying
                        try {
                            Thread.sleep(10000L);
                            WDUtil.getLogger().logInfo("Retrying request for resourceId - " + resourceId + ", fileName - " + resName);
                        } catch (InterruptedException e) {
                            WDUtil.getLogger().logExceptionStackTrace(e);
                        }
                    }
                    try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null)) {
                        int statusCode = httpResponse.getStatusLine().getStatusCode();
                        // Status 422 ends the whole update quietly: nothing is indexed, counted or
                        // recorded as failed. Any other status goes on to read the body as file
                        // content.
                        if (statusCode == 422) {
                            WDUtil.getLogger().logInfo("Process skipped for resourceId - " + resourceId + ", fileName - " + resName + " returned with status code : " + statusCode);
                            return;
                        }
                        FileOutputStream outputStream = null;
                        // Each read runs on this single worker thread, so the caller can give up
                        // on a stalled read after 60 seconds instead of blocking.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                            outputStream = new FileOutputStream(filePath);
                            byte[] buffer = new byte[16 * 1024];
                            int bytesRead = 1;
                            while (bytesRead >= 0) {
                                // bytesRead starts at 1 only to enter the loop; a read of -1 marks
                                // end of stream. Each new attempt reopens the file, which
                                // truncates any partial data from the previous one.
                                Future<Integer> future = executor.submit(() -> inputStream.read(buffer));
                                bytesRead = future.get(60000, TimeUnit.MILLISECONDS);
                                if (bytesRead >= 0) {
                                    size += bytesRead;
                                    outputStream.write(buffer, 0, bytesRead);
                                }

                            }
                            success = true;
                            WDUtil.getLogger().logInfo("Incremental backup process completed for resourceId - " + resourceId + ", fileName - " + resName + ", Size - " + GeneralUtil.formatSize(size) + ", Time taken - " + DateUtil.millisecondsToTime(System.currentTimeMillis() - startTime));
                            break;
                        } catch (TimeoutException | ExecutionException e) {
                            // Only timeouts and failures inside the read task are retried; the
                            // response is closed by try-with-resources before the next attempt.
                            WDUtil.getLogger().logExceptionStackTrace(e);
                            if (retryCount++ > 5) {
                                throw e;
                            }
                        } catch (Exception e) {
                            // Any other error, such as failing to open or write the file, is not
                            // retried and goes to the outer catch.
                            WDUtil.getLogger().logSevere("Error :" + e);
                            throw e;
                        } finally {
                            // Shutdown stops the worker from taking new tasks; the output stream
                            // is closed on every path, including retries.
                            executor.shutdown();
                            if (outputStream != null) outputStream.close();
                        }
                    }

                }
                if (success) {
                    // The native call encrypts the temp file with the collector's secret key and
                    // moves it into the repository. Its JSON reply either has errorMessage or
                    // gives FILE_PATH and PATH_ID.
                    JSONObject writeResult = StorageManagedNative.encryptAndMoveFile(folderBackupThread.getBackupCollector().getRepositoryId(), folderBackupThread.getBackupPath(), filePath, folderBackupThread.getBackupCollector().getSecretKey());
                    // A write failure terminates the thread with a message key rather than
                    // recording a failed file, because the backup store itself could not be
                    // written.
                    if (writeResult.has("errorMessage")) {
                        if (this.isTeamFolder) {
                            WDUtil.getLogger().logMessage("severe", teamFolderBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
                            teamFolderBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                        } else {
                            WDUtil.getLogger().logMessage("severe", myFolderBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
                            myFolderBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                        }
                        return;
                    } else {
                        //Apply changes
                        if (itemsAtPrevBackupPoint.size() > 0) {
                            // Only the first earlier document is updated. If there is none, the
                            // encrypted file is still stored but nothing is indexed or counted.
                            Map<String, Object> source = itemsAtPrevBackupPoint.get(0);
                            source.put("user_unique_id", userUniqueId);
                            source.put("backup_identifier", backupIdentifier);
                            source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                            // Odd flag for the current identifier marks this document as live; 7
                            // gives 15.
                            source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1);
                            source.put("file_path", writeResult.getString("FILE_PATH"));
                            source.put("path_id", writeResult.getLong("PATH_ID"));
                            source.put("version", versionNumber);
                            source.put("size", size);
                            resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(source), folderBackupThread.indexedDocsCountResource);
                            // The first sighting of this id adds one file and the downloaded byte
                            // count; once the id is counted, later updates add nothing.
                            if (!transferredIds.contains(resourceId)) {
                                if (this.isTeamFolder) {
                                    teamFolderBackupThread.setSuccessfulFilesCount(1L);
                                    teamFolderBackupThread.setSuccessfulFilesSize(size);
                                } else {
                                    myFolderBackupThread.setSuccessfulFilesCount(1L);
                                    myFolderBackupThread.setSuccessfulFilesSize(size);
                                }
                                transferredIds.add(resourceId);
                            } else {
                                if (!transferredIds.contains(source.get("resource_id"))) {
                                    if (this.isTeamFolder) {
                                        teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                                    } else {
                                        myFolderBackupThread.setSuccessfulFoldersCount(1L);
                                    }
                                    transferredIds.add((String) source.get("resource_id"));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A download or version-lookup failure is recorded as a failed file, under -1 for
                // team folders or the user id otherwise; only if that recording throws is the
                // thread terminated.
                WDUtil.getLogger().logExceptionStackTrace(e);
                try {
                    if (this.isTeamFolder) {
                        WDUtil.getLogger().logMessage("severe", teamFolderBackupThread + " Failed to download file " + resourceId + ", fileName - " + changeAttributes.getString("resource_name"));
                        teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceId, changeAttributes.getString("resource_name"), e.getMessage());
                    } else {
                        WDUtil.getLogger().logMessage("severe", myFolderBackupThread + " Failed to download file " + resourceId + ", fileName - " + changeAttributes.getString("resource_name"));
                        myFolderBackupThread.failedFilesHandler.addToFailedFiles(myFolderBackupThread.getUserId(), resourceId, changeAttributes.getString("resource_name"), e.getMessage());
                    }
                } catch (Exception exc) {
                    if (this.isTeamFolder) {
                        teamFolderBackupThread.terminate(e);
                    } else {
                        myFolderBackupThread.terminate(e);
                    }
                }
            }
        } else {
            //handle metadata changes: name or description
            if (this.isTeamFolder) {
                // This metadata branch has no catch of its own, so a missing attribute or lookup
                // failure propagates to handleResourceModified and terminates the thread.
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);
            } else {
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier, new IterableWithSize<String>(new ArrayList<String>(Arrays.asList(resourceId))), null);
            }
            for (Map<String, Object> source : itemsAtPrevBackupPoint) {
                source.put("user_unique_id", userUniqueId);
                source.put("backup_identifier", backupIdentifier);
                source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                source.put("modified_by", changeAttributes.getString("change_by"));
                source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1);

                // Action code 6 copies resource_name; any other non-7 action copies description,
                // so the attributes must hold whichever key the chosen branch reads.
                if (changeAttributes.getString("action").equalsIgnoreCase(WDConstants.Action.getAction(6))) {
                    source.put("resource_name", changeAttributes.getString("resource_name"));
                } else {
                    source.put("description", changeAttributes.getString("description"));
                }

                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc", true).setSource(source), folderBackupThread.indexedDocsCountResource);
                // Counted once per id as file or folder by type, the same way as in the other
                // handlers.
                if (source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))) {
                    if (this.isTeamFolder) {
                        teamFolderBackupThread.setSuccessfulFilesCount(1L);
                    } else {
                        myFolderBackupThread.setSuccessfulFilesCount(1L);
                    }
                    transferredIds.add((String) source.get("resource_id"));
                } else {
                    if (!transferredIds.contains(source.get("resource_id"))) {
                        if (this.isTeamFolder) {
                            teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                        } else {
                            myFolderBackupThread.setSuccessfulFoldersCount(1L);
                        }
                        transferredIds.add((String) source.get("resource_id"));
                    }
                }
            }
        }
    }

    /**
     * Fetches the new resource's details, downloads content for anything that is not a folder or
     * workspace, and hands the properties to the parser as one batch. A batch the parser reports
     * as failed terminates the thread.
     */
    private void handleResourceCreated(String resourceId) {
        //handle file and folder creation
        if (this.isTeamFolder) {
            if (teamFolderBackupThread.isForceTerminated()) {
                return;
            }
        } else {
            if (myFolderBackupThread.isForceTerminated()) {
                return;
            }
        }
        // Each created resource starts its own parser batch, which is checked after the try block.
        parser.initializeBatch();
        // Starts empty so that the catch can tell whether the attributes were ever loaded and log
        // a null name when they were not.
        JSONObject attributes = new JSONObject();
        try {
            JSONObject resourceData = WDRestAPIUtil.getResourceData(resourceId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter());
            // A response without "data" parses nothing, and the batch check below runs on an empty
            // batch.
            if (resourceData.has("data")) {
                JSONObject data = resourceData.getJSONObject("data");
                attributes = data.getJSONObject("attributes");
                WDResourceProperties properties = new WDResourceProperties(data);
                //Only resources other than folders and workspaces have content to download
                if (!attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()) && !attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.workspace.name())) {
                    // Downloads with the same scheme as the update handler: up to six attempts, a
                    // 60-second limit per read and a 10-second wait between attempts.
                    File file;
                    if (this.isTeamFolder) {
                        file = new File(teamFolderBackupThread.filesDataBackupPathTemp, teamFolderBackupThread.getFileNameGenerator().generateFileName());
                    } else {
                        file = new File(myFolderBackupThread.filesDataBackupPathTemp, myFolderBackupThread.getFileNameGenerator().generateFileName());

                    }
                    String filePath = file.getAbsolutePath();
                    String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;
                    boolean success = false;
                    long startTime = System.currentTimeMillis();
                    JSONObject storageInfo = attributes.getJSONObject("storage_info");
                    // The size reported by the server is used only in the log line; the stored
                    // size is the byte count actually read.
                    long fileSize = storageInfo.getLong("size_in_bytes");
                    String resName = attributes.getString("name");
                    WDUtil.getLogger().logInfo("Incremental backup incoming request for resourceId - " + resourceId + ", fileName - " + resName + ", Size - " + GeneralUtil.formatSize(fileSize));
                    int retryCount = 1;
                    while (true) {
                        if (retryCount > 1) {
                            try {
                                Thread.sleep(10000L);
                                WDUtil.getLogger().logInfo("Retrying request for resourceId - " + resourceId + ", fileName - " + resName);
                            } catch (InterruptedException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                            }
                        }
                        try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null)) {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            // Returning on 422 also skips parseResource and the batch check, so
                            // nothing is recorded for this resource.
                            if (statusCode == 422) {
                                WDUtil.getLogger().logInfo("Process skipped for resourceId - " + resourceId + ", fileName - " + resName + " returned with status code : " + statusCode);
                                return;
                            }
                            FileOutputStream outputStream = null;
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            // Declared inside the retry loop, so each attempt counts its bytes
                            // from zero.
                            long size = 0L;
                            try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                                outputStream = new FileOutputStream(filePath);
                                byte[] buffer = new byte[16 * 1024];
                                int bytesRead = 1;
                                while (bytesRead >= 0) {
                                    Future<Integer> future = executor.submit(() -> inputStream.read(buffer));
                                    bytesRead = future.get(60000, TimeUnit.MILLISECONDS);
                                    if (bytesRead >= 0) {
                                        size += bytesRead;
                                        outputStream.write(buffer, 0, bytesRead);
                                    }

                                }
                                // A length of 0 is possible for an empty body; the properties take
                                // whatever was read.
                                properties.setFileSize(size);
                                success = true;
                                WDUtil.getLogger().logInfo("Incremental backup process completed for resourceId - " + resourceId + ", fileName - " + resName + ", Size - " + GeneralUtil.formatSize(size) + ", Time taken - " + DateUtil.millisecondsToTime(System.currentTimeMillis() - startTime));
                                break;
                            } catch (TimeoutException | ExecutionException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                                if (retryCount++ > 5) {
                                    throw e;
                                }
                            } catch (Exception e) {
                                WDUtil.getLogger().logSevere("Error :" + e);
                                throw e;
                            } finally {
                                executor.shutdown();
                                if (outputStream != null) outputStream.close();
                            }
                        }

                    }
                    // When set, the resource is passed to the parser as a file with a local path.
                    if (success) {
                        properties.setFilePath(filePath);
                        properties.setResourceType(false);
                    }
                } else {
                    // Folders and workspaces go to the parser marked as folders, with no download.
                    properties.setResourceType(true);
                }

                // Reached only when "data" was present; an exception before this line skips
                // parsing, so the batch check sees only what the parser already holds.
                parser.parseResource(properties);
            }
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            try {
                // When the attributes were never loaded, the name is logged and recorded as null.
                String resourceName = attributes.isEmpty() ? null : attributes.getString("name");
                if (this.isTeamFolder) {
                    WDUtil.getLogger().logMessage("severe", teamFolderBackupThread + " Failed to download file " + resourceId + ", fileName - " + resourceName);
                    teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceId, resourceName, e.getMessage());
                } else {
                    WDUtil.getLogger().logMessage("severe", myFolderBackupThread + " Failed to download file " + resourceId + ", fileName - " + resourceName);
                    myFolderBackupThread.failedFilesHandler.addToFailedFiles(myFolderBackupThread.getUserId(), resourceId, resourceName, e.getMessage());
                }
            } catch (Exception exc) {
                if (this.isTeamFolder) {
                    teamFolderBackupThread.terminate(e);
                } else {
                    myFolderBackupThread.terminate(e);
                }
            }
        }
        // Runs after both success and caught failure; a failed parser batch terminates the thread
        // with the parser's own message.
        if (!parser.isBatchSuccessful()) { //If failed
            if (this.isTeamFolder) {
                teamFolderBackupThread.terminate(parser.getFailureMessage());
            } else {
                myFolderBackupThread.terminate(parser.getFailureMessage());
            }
        }
    }

    /**
     * Must run after the last addFilesToBeBackedUp call; without it, a final buffer of fewer than
     * 500 ids is never processed.
     */
    public void finish() throws JSONException {
        handleResourceModified(true);
    }
}
