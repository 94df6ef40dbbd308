/*
 * Restores one user's backed-up WorkDrive data to local disk, either as one decrypted file or as a
 * zip of a folder tree. For a single item it picks a name that does not clash in the worker's
 * directory and downloads straight there. Otherwise a producer thread walks the selected folders,
 * downloads each file into a timestamped staging directory and queues its path. A consumer thread
 * adds each queued file to a zip, AES-256 encrypted when asked, and hands the staged copy to the
 * worker's delete pool. The threads share the queue, hasAnyExceptions and errorMsg, and the
 * producer always finishes with a "-1" marker that stops the consumer.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one user and one root folder; terminate blocks until runTask has set the
 * inherited isTerminated flag.
 */
public class WDFolderDownloadThread extends WDDownloadWorkerThread implements Runnable {

    /**
     * Supplies the target directory, repository, keys, selection info and encryption settings, and
     * receives the success and failure counts.
     */
    WDDownloadWorker worker;

    long backupId;
    long backupIdentifier;
    long userUniqueId;
    String userName;
    /**
     * Root of the walk; in parseFolderObject the entry with this id gets no subdirectory of its
     * own, so its files land in the base directory.
     */
    String folderId;

    Map<String, String> failedListTitlesVsMessages;
    /**
     * Set by the producer, the consumer, doDownload and terminate; runTask records success only
     * while it stays false.
     */
    boolean hasAnyExceptions;

    /**
     * Absolute paths of downloaded files waiting to be zipped, followed by the "-1" end marker.
     */
    BlockingQueue<String> filesProduced;

    String zipFolderName;
    /**
     * Message of the last exception caught by a worker thread; it becomes the failure step's
     * message.
     */
    String errorMsg;

    /**
     * Created by the consumer on its first file, so no archive is written when nothing is queued.
     */
    ZipFile zipFile;
    ZipParameters zipParameters;

    /**
     * Staging directory for downloads; the archive is this path plus ".zip".
     */
    String zipDirName;

    private WDStep currentStep;

    WDFolderDownloadThread(WDDownloadWorker worker, long backupIdentifier, long userUniqueId, String userName, String folderId) {

        this.worker = worker;
        this.backupId = worker.backupId;
        this.backupIdentifier = backupIdentifier;
        this.userUniqueId = userUniqueId;
        this.userName = userName;
        this.folderId = folderId;
        this.hasAnyExceptions = false;
        this.failedListTitlesVsMessages = new HashMap<>();

        this.filesProduced = new LinkedBlockingQueue<>();

        // Milliseconds in the stamp keep two restores for the same user started within one second
        // apart.
        String time = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss_SSS").format(new Date());
        // Strips backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe,
        // so a user name of "a:b" yields "ab_" followed by the stamp.
        this.zipFolderName = (userName.replaceAll("[\\\\/:*?\"<>|]", "")) + "_" + time;
        this.zipDirName = worker.directory + File.separator + zipFolderName;

        WDUtil.getLogger().logInfo("WDFolderDownloadThread::WDFolderDownloadThread() - restoreId: " + worker.downloadOperationId + ", user=" + userUniqueId);
    }

    /**
     * The finally block runs even when doDownload throws an unchecked exception, so isTerminated
     * is always set.
     */
    @Override
    public void runTask() {

        WDUtil.getLogger().logInfo("WDFolderDownloadThread::run() - restoreId: " + worker.downloadOperationId + ", user=" + userUniqueId);

        try {

            doDownload();
        } finally {

            if (!hasAnyExceptions) {

                worker.setSuccessfulItems(1L);
                // Status 1 pairs with setSuccessfulItems here, while every failure path writes 0
                // with setFailedItems.
                currentStep = new WDRestoreStep(worker.downloadOperationId, 12, 1, userUniqueId).update();
            }

            // Set last so terminate's polling loop returns only after the counts and step are
            // recorded.
            isTerminated = true;
        }

        WDUtil.getLogger().logInfo("WDFolderDownloadThread completed...");
    }

    private void doDownload() {

        WDUtil.getLogger().logInfo("Started downloading items of user: " + userUniqueId);

        try {

            checkForTermination();

//            Single item download - the file is written directly, without zipping
            if (worker.isSingleItemDownload != null && worker.isSingleItemDownload) {

                checkForTermination();

                // worker.counter is passed as the source path inside the repository, not as a
                // count.
                String sourceFilePath = worker.counter;
                String fileName = worker.fileName;
                File directoryFile = new File(worker.directory);

                // Both checks throw FileNotFoundException, which the catch below records as a
                // failed item.
                if (!directoryFile.exists()) {
                    throw new FileNotFoundException("Source " + directoryFile.getName() + "' does not exist");
                }
                if (!directoryFile.isDirectory()) {
                    throw new FileNotFoundException("Source " + directoryFile.getName() + "' is not a directory");
                }
                // The listing is taken once, and the name is rechecked against it until nothing
                // matches. With "a.txt" and "a - Copy.txt" present, it becomes "a - Copy.txt" and
                // then "a - Copy - Copy.txt".
                boolean find;
                File[] files = directoryFile.listFiles();
                do {
                    find = false;
                    for (File file : files) {
                        if (file.getName().equals(fileName)) {
                            WDUtil.getLogger().logInfo(fileName);
                            // A name without a dot gets the suffix at the end, so "README" becomes
                            // "README - Copy".
                            int extIndex = fileName.lastIndexOf('.');
                            if (extIndex == -1) {
                                fileName = fileName + " - Copy";
                            } else {
                                fileName = fileName.substring(0, extIndex) + " - Copy" + fileName.substring(extIndex);
                            }
                            find = true;
                        }
                    }
                } while (find);

                checkForTermination();
                String destinationPath = worker.directory + File.separator + fileName;

                // Writes the decrypted file directly; this branch uses neither the queue nor the
                // zip.
                StorageManagedNative.downloadFileDecrypted(RepositoryUtil.getLocalRepositoryId(), destinationPath, worker.repositoryId, RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId, sourceFilePath, worker.getSecretKey(backupIdentifier));

            } else {

                worker.connectToPath();

                checkForTermination();

                // Both threads must be joined before the flags are read, so the failure check
                // below sees the final hasAnyExceptions and errorMsg.
                Thread producerThread = new Thread(() -> writeFilesToDisk());
                Thread consumerThread = new Thread(this::readFilesAndAddToZip);

                producerThread.start();
                consumerThread.start();

                // The producer is joined first, but its end marker lets the consumer finish too,
                // so the second join returns once the queue is drained.
                producerThread.join();
                consumerThread.join();

                // hasAnyExceptions is set by the producer or the consumer thread. errorMsg holds
                // that thread's exception message.
                if (hasAnyExceptions) {

                    // Records thread failures here; runTask then skips the success count because
                    // the flag is set.
                    worker.setFailedItems(1L);
                    currentStep = new WDRestoreStep(worker.downloadOperationId, 12, 0, userUniqueId);
                    currentStep.setStepMessage(new JSONArray().put(errorMsg)).update();
                }

//                Delete the zip folder
                new Thread(() -> {
                    // Sleeps a single second when the delete pool is not yet terminated, then
                    // deletes the staging directory without waiting further.
                    if (!worker.fileDeleteWorkerThreadPool.isTerminated()) {

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                            WDUtil.getLogger().logExceptionStackTrace(e1);
                        }
                    }
                    // Removes only the staging directory; the archive at zipDirName plus ".zip"
                    // sits beside it and is kept.
                    FileUtil.deleteDirectory(new File(worker.directory + File.separator + zipFolderName).getAbsolutePath());
                }).start();
            }
        } catch (Exception e) {

            // Reached for the single-item checks, the download call, connectToPath and an
            // InterruptedException from either join.
            hasAnyExceptions = true;

            worker.setFailedItems(1L);
            currentStep = new WDRestoreStep(worker.downloadOperationId, 12, 0, userUniqueId);
            currentStep.setStepMessage(new JSONArray().put(errorMsg)).update();

            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        WDUtil.getLogger().logInfo("Completed downloading items of user: " + userUniqueId);
    }

    private boolean validPath(String destinationDir, String fileName) {
        // Needs a directory of at most 247 characters and a full path of at most 259, separator
        // included. A 240-character directory plus separator plus a 19-character name gives 260
        // and fails.
        if (destinationDir.length() <= 247 && (destinationDir + File.separator + fileName).length() <= 259) {
            return true;
        }
        return false;
    }

    /**
     * Fallback flat directory for over-long paths, under the same root that writeFilesToDisk uses,
     * including "My Folders" unless userUniqueId is -1.
     */
    private String getShortenFolderPath() {
        String destinationDir = zipDirName;
        if (userUniqueId != -1L) {
            destinationDir += File.separator + "My Folders";
        }
        destinationDir += File.separator + "Folder length exceeded";
        return destinationDir;
    }

    /**
     * Downloads the files directly under params' parent, then queries its subfolders and recurses.
     * It mutates params in place, so callers pass a copy they no longer need.
     */
    private void writeFilesRecursively(JSONObject params) {
        try {
            params.put("itemType", "file");
            ArrayList<String> includeFields = new ArrayList<>(Arrays.asList("resource_id", "resource_name", "file_type", "file_path"));
            params.put("includeFields", (Object) includeFields);
            // The reply's first users entry holds the items; only the listed fields are requested.
            JSONArray allFilesData = (JSONArray) WDResourceExplorerServer.getItemsForUI(params).getJSONArray("users").getJSONObject(0).get("items");

            for (int index = 0; index < allFilesData.length(); index++) {
                checkForTermination();
                // Reread for each file because the shortening below overwrites this local.
                String destinationDir = params.getString("directory");
                JSONObject listData = allFilesData.getJSONObject(index);

                String attachmentFileName = listData.optString("resource_name").replaceAll("[\\\\/:*?\"<>|]", "");
                // When no extension maps from file_type, the name is split at its last dot so any
                // stamp goes before the extension. For example, "report.pdf" with a clash becomes
                // "report <stamp>.pdf".
                String fileExtension = WDConstants.FileExtension.getFileExtension(listData.optString("file_type"));

                String fullName = "";
                if (!fileExtension.equals("")) {

                    fullName = attachmentFileName + fileExtension;
                } else {

                    fullName = attachmentFileName;
                    int lastIndex = attachmentFileName.lastIndexOf('.');
                    if (lastIndex != -1) {
                        fileExtension = attachmentFileName.substring(lastIndex);
                        attachmentFileName = attachmentFileName.substring(0, lastIndex);
                    }
                }

                // An over-long path moves to the fallback directory, stamped only if the name
                // already exists there. A clash at a valid path is stamped, and the directory is
                // shortened only if the stamp makes the path too long.
                if (!validPath(destinationDir, fullName)) {
                    destinationDir = getShortenFolderPath();
                    if (new File(destinationDir + File.separator + fullName).exists()) {

                        SimpleDateFormat currentTime = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss_SSS");
                        attachmentFileName = attachmentFileName + " " + currentTime.format(System.currentTimeMillis());
                    }
                } else if (new File(destinationDir + File.separator + fullName).exists()) {

                    SimpleDateFormat currentTime = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss_SSS");
                    attachmentFileName = attachmentFileName + " " + currentTime.format(System.currentTimeMillis());
                    if (!validPath(destinationDir, attachmentFileName + fileExtension)) {
                        destinationDir = getShortenFolderPath();
                    }
                }

                try {

                    String destinationPath = destinationDir + File.separator + attachmentFileName + fileExtension;
                    // A path still too long after shortening is only logged; the file is skipped
                    // without marking the restore failed.
                    if (!validPath(destinationDir, attachmentFileName + fileExtension)) {
                        WDUtil.getLogger().logInfo("Issue while Downloading = " + destinationPath);
                    } else {

                        WDUtil.getLogger().logInfo("Downloading = " + destinationPath);
                        StorageManagedNative.downloadFileDecrypted(RepositoryUtil.getLocalRepositoryId(), destinationPath, worker.repositoryId, RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId, listData.optString("file_path"), worker.getSecretKey(backupIdentifier));

                        // The queue is unbounded, so put does not wait for space even after the
                        // consumer has stopped.
                        filesProduced.put(destinationPath);

                        WDUtil.getLogger().logInfo("Produce resource - Queue size now = " + filesProduced.size());
                    }
                } catch (Exception e) {

                    // A failed file marks the whole restore failed but the loop moves on to the
                    // next file.
                    hasAnyExceptions = true;
                    errorMsg = e.getMessage();
                    WDUtil.getLogger().logExceptionStackTrace(e);
                }
            }

//                                Call it for folders as well..
            params.put("itemType", "folderDetails");
            // The second query lists subfolders of the same parent, using the same selection
            // filters as the file query.
            includeFields = new ArrayList<>(Arrays.asList("resource_id", "resource_name"));
            params.put("includeFields", (Object) includeFields);
            JSONArray allFoldersData = (JSONArray) WDResourceExplorerServer.getItemsForUI(params).getJSONArray("users").getJSONObject(0).get("items");

            // Removed only after the folder query, so selections filter this level and every
            // subfolder below is downloaded in full.
            params.remove("unselectedItems");
            params.remove("selectedItems");

            // Captured once because the recursion overwrites params' directory, and each sibling
            // must build from this level's path.
            String destinationDir = params.getString("directory");

            for (int index = 0; index < allFoldersData.length(); index++) {
                checkForTermination();

                JSONObject listData = allFoldersData.getJSONObject(index);

                try {

                    String subFolderName = listData.optString("resource_name").replaceAll("[\\\\/:*?\"<>|]", "");

//                    Trailing periods in folder names need to be removed explicitly
                    Pattern pattern = Pattern.compile("\\.{1,}$");
                    // Strips trailing dots, so "notes..." becomes "notes"; a name made only of
                    // dots becomes empty.
                    Matcher matcher = pattern.matcher(subFolderName);
                    if (matcher.find()) {
                        subFolderName = matcher.replaceAll("");
                    }

                    String subFolderPath = destinationDir + File.separator + subFolderName;

                    // Existing folders are not merged; a stamp is appended to both the path and
                    // the logged name.
                    if (new File(subFolderPath).exists()) {

                        SimpleDateFormat currentTime = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss_SSS");
                        String currentTimeStamp = currentTime.format(System.currentTimeMillis());
                        subFolderPath = subFolderPath + " " + currentTimeStamp;
                        subFolderName = subFolderName + " " + currentTimeStamp;
                    }
                    // Overwrites the shared params before recursing; parent changes again on the
                    // next iteration.
                    params.put("parent", listData.optString("resource_id"));
                    params.put("directory", subFolderPath);

                    WDUtil.getLogger().logInfo("SubFolder = " + subFolderName);

                    writeFilesRecursively(params);
                } catch (Exception e) {

                    // Subfolder errors are logged only and do not set hasAnyExceptions, and
                    // neither does the outer catch.
                    WDUtil.getLogger().logExceptionStackTrace(e);
                }
            }
        } catch (Exception e) {

            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    /**
     * Keys of folder are resource ids and each value is that folder's selection info. params is
     * copied through its string form for each entry, so sibling entries never see each other's
     * changes.
     */
    private void parseFolderObject(JSONObject params, JSONObject folder) {
        try {
            JSONArray folders = folder.names();
            if (folders == null) {
                folders = new JSONArray();
            }
            for (int i = 0; i < folders.length(); i++) {
                String resourceId = folders.get(i).toString();
                JSONObject folderLevelParams = new JSONObject(params.toString());
                folderLevelParams.put("parent", resourceId);

                if (!resourceId.equals(folderId)) {

                    ArrayList<Map<String, Object>> folderBackupInfo = WDResourceExplorerServer.getFiles(userUniqueId, backupId, backupIdentifier, new IterableWithSize<String>(new ArrayList<>(Arrays.asList(resourceId))), new ArrayList<String>(Arrays.asList("resource_name")));

                    String folderName = "";
                    // When several results come back the last name wins; with none, the name stays
                    // empty and folderPath is the parent directory plus a separator.
                    for (Map<String, Object> source : folderBackupInfo) {
                        folderName = source.get("resource_name").toString().replaceAll("[\\\\/:*?\"<>|]", "");
                    }

//                    Trailing periods in folder names need to be removed explicitly
                    Pattern pattern = Pattern.compile("\\.{1,}$");
                    Matcher matcher = pattern.matcher(folderName);
                    if (matcher.find()) {
                        folderName = matcher.replaceAll("");
                    }

                    String folderPath = folderLevelParams.getString("directory") + File.separator + folderName;

                    if (new File(folderPath).exists()) {

                        SimpleDateFormat currentTime = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss_SSS");
                        folderPath = folderPath + " " + currentTime.format(System.currentTimeMillis());
                    }

                    folderLevelParams.put("directory", folderPath);
                }

                // A fully selected folder gets no filter. Otherwise UN_SELECTED_ITEMS is used, and
                // SELECTED_ITEMS only when it is absent.
                JSONObject folderSelectionInfo = folder.getJSONObject(resourceId);
                folderLevelParams.remove("unselectedItems");
                folderLevelParams.remove("selectedItems");
                if (!folderSelectionInfo.optBoolean("IS_FULLY_SELECTED", false)) {
                    if (folderSelectionInfo.has("UN_SELECTED_ITEMS")) {
                        folderLevelParams.put("unselectedItems", folderSelectionInfo.getJSONArray("UN_SELECTED_ITEMS"));
                    } else if (folderSelectionInfo.has("SELECTED_ITEMS")) {
                        folderLevelParams.put("selectedItems", folderSelectionInfo.getJSONArray("SELECTED_ITEMS"));
                    }
                }

                // Passed a fresh copy because writeFilesRecursively mutates its argument.
                writeFilesRecursively(new JSONObject(folderLevelParams.toString()));

                if (folderSelectionInfo.has("FOLDERS")) {
                    JSONObject subFolder = folderSelectionInfo.getJSONObject("FOLDERS");
                    // Nested selections reuse this folder's parameters, so their directories are
                    // built beneath this folder's path.
                    parseFolderObject(new JSONObject(folderLevelParams.toString()), subFolder);
                }
            }
        } catch (Exception e) {

            // Errors are logged only; hasAnyExceptions is not set.
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }

//     Producer thread to write files to disk
    public void writeFilesToDisk() {

        // Builds the root query, using the staging directory plus "My Folders" unless userUniqueId
        // is -1, and creates that directory if missing.
        try {

            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            params.put("parent", folderId);
            String directory = zipDirName;
            if (userUniqueId != -1L) {
                directory += File.separator + "My Folders";
            }
            params.put("directory", directory);
            File fileDirectory = new File(directory);
            if (!fileDirectory.exists()) {
                GeneralUtil.createDirectory(fileDirectory);
            }

            // A fresh restore follows the user's FOLDER selection under USERS keyed by
            // userUniqueId; a continued operation downloads the whole tree below folderId.
            if (!worker.fromOperationCont) {

                JSONObject userSelectionInfo = worker.selectionInfo.getJSONObject("USERS").getJSONObject(String.valueOf(userUniqueId));
                JSONObject folder = userSelectionInfo.getJSONObject("FOLDER");

                parseFolderObject(params, folder);
            } else {

                writeFilesRecursively(params);
            }
        } catch (Exception e) {

            hasAnyExceptions = true;
            errorMsg = e.getMessage();

            WDUtil.getLogger().logExceptionStackTrace(e);
            // With the interrupt flag set, the put below throws InterruptedException once, which
            // clears the flag, and the retry then succeeds.
            Thread.currentThread().interrupt();
        } finally {

            // Always signal the consumer with the end marker
            while (true) {
                try {
                    // The marker must arrive, or the consumer blocks in take forever and
                    // doDownload's join never returns.
                    filesProduced.put("-1");
                    break;
                } catch (InterruptedException e) {

                    //                    Ignore
                }
            }
        }
    }

//     Consumer thread to read files from disk and add to zip
    public void readFilesAndAddToZip() {

        try {

            while (true) {
                Object obj = filesProduced.take();

                // The end marker leaves the loop; the archive is complete once every earlier path
                // is added.
                if (obj.toString().equals("-1")) {
                    break;
                }

                String parentDir = new File(obj.toString()).getParent();
                // Takes the parent path relative to the staging directory. For zipDirName "/r/u_T"
                // and "/r/u_T/My Folders/Docs/a.txt" it gives "My Folders/Docs", and a file
                // directly in the staging directory gives "".
                String rootFolder = parentDir.length() > this.zipDirName.length() ? parentDir.substring(this.zipDirName.length() + 1) : "";

                WDUtil.getLogger().logInfo("Consumed resource - Queue size now = " + this.filesProduced.size());

                if (zipFile == null) {
                    initializeZipping();
                }

                // One ZipParameters object is shared, so the root folder is reset before every
                // file.
                zipParameters.setRootFolderNameInZip(rootFolder);

                zipFile.addFile(new File(obj.toString()), zipParameters);

//                File ready to be deleted
                Runnable runnable = () -> {

                    FileUtil.deleteFile(obj.toString());
                };

                // Deletion is queued only after addFile returns, so the zip has read the file
                // before it is removed.
                worker.fileDeleteWorkerThreadPool.runTask(runnable);
            }
        } catch (Exception e) {

            // On failure the remaining queued paths are never consumed, while the producer keeps
            // downloading into the unbounded queue.
            hasAnyExceptions = true;
            errorMsg = e.getMessage();
            WDUtil.getLogger().logExceptionStackTrace(e);
            Thread.currentThread().interrupt();
        }
    }

    private void initializeZipping() {

        // The archive sits beside the staging directory, under the same name plus ".zip".
        zipParameters = new ZipParameters();

        zipFile = new ZipFile(zipDirName + ".zip");

        // When encryption is on, every entry uses AES with a 256-bit key and the worker's
        // password.
        if (worker.isEncrypt) {

            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

            zipFile.setPassword(worker.pwdToEncrypt.toCharArray());
        }
    }

    /**
     * Marks the restore failed and writes a failure step, then polls every two seconds until
     * runTask's finally sets isTerminated. The caller blocks until then, and runTask skips the
     * success count because hasAnyExceptions is now true.
     */
    @Override
    public void terminate(String errorMessage) {

        WDUtil.getLogger().logInfo("Terminate of WDFolderDownloadThread called...");
        super.terminate(errorMessage);
        hasAnyExceptions = true;
        currentStep = new WDRestoreStep(worker.downloadOperationId, 12, 0, userUniqueId);
        currentStep.setStepMessage(new JSONArray().put(errorMsg)).update();
        try {

            while (!isTerminated) {
                Thread.sleep(2000);
            }
        } catch (Exception ex) {

            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
        WDUtil.getLogger().logInfo("Terminate of WDFolderDownloadThread finished execution...");
    }
}
