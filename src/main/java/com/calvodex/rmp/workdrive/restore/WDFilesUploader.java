/*
 * Restores one backed-up file to a cloud folder. It downloads the stored file, decrypted, into a
 * temporary path owned by the team-folder or my-folder restore thread it was built for. It then
 * streams that file to the stream-upload endpoint and deletes it afterwards. Exactly one of the
 * two thread references is set, and a null myFolderRestoreThread selects the team-folder branch.
 * Each uploadFile call adds one to the shared folder restore thread's success or failure count and
 * indexes the item with status 1 or 0.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONObject;

public class WDFilesUploader {

    private final WDTeamFolderRestoreThread teamFolderRestoreThread;
    private final WDMyFolderRestoreThread myFolderRestoreThread;
    private final WDFolderRestoreThread folderRestoreThread;
    private final TupleList<String, Map<String, Object>> filesToBeUploaded = new TupleList<>();
    private final FileUploadCallBack callBack;
    /**
     * Produces temporary file names inside the owning restore thread's filesDataPathTemp
     * directory.
     */
    private final FileNameGenerator fileNameGenerator;

    /**
     * The team-folder variant; the shared folderRestoreThread, which holds the counters, account
     * and data center, is taken from the team-folder thread.
     */
    WDFilesUploader(WDTeamFolderRestoreThread teamFolderRestoreThread) {
        this.teamFolderRestoreThread = teamFolderRestoreThread;
        this.myFolderRestoreThread = null;
        this.folderRestoreThread = teamFolderRestoreThread.getFolderRestoreThread();
        this.callBack = new FileUploadCallBack(teamFolderRestoreThread, this);
        this.fileNameGenerator = new FileNameGenerator(teamFolderRestoreThread.filesDataPathTemp);
        filesToBeUploaded.ensureCapacity(100);
    }

    /**
     * The my-folder variant, mirroring the team-folder constructor with the other reference left
     * null.
     */
    WDFilesUploader(WDMyFolderRestoreThread myFolderRestoreThread) {
        this.myFolderRestoreThread = myFolderRestoreThread;
        this.teamFolderRestoreThread = null;
        this.folderRestoreThread = myFolderRestoreThread.getFolderRestoreThread();
        this.callBack = new FileUploadCallBack(myFolderRestoreThread, this);
        this.fileNameGenerator = new FileNameGenerator(myFolderRestoreThread.filesDataPathTemp);
        filesToBeUploaded.ensureCapacity(100);
    }

     /**
      * The item map must hold path_id (parsed as a long from its string form), file_path,
      * resource_name, file_type and resource_id. Any exception here, such as a null parent, a
      * missing key, or a failed download or upload, lands in the catch and counts as exactly one
      * failure.
      */
     void uploadFile(String docId, String parentId, Map<String, Object> item) {
        try {
            JSONObject res = null;
            // Checked before any download, so a null parent creates no temporary file.
            if (parentId == null) {
                throw new Exception("Parent id is null");
            }

            String tempFileName = fileNameGenerator.generateFileName();
            String tempFilePath = "";

            if (myFolderRestoreThread == null) {
                tempFilePath = teamFolderRestoreThread.filesDataPathTemp + File.separator + tempFileName;
                // The storage for the item's path id is connected before the native decrypted
                // download reads from it.
                teamFolderRestoreThread.restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
                StorageManagedNative.downloadFileDecrypted(teamFolderRestoreThread.restoreCollector.getMetaRepositoryId(),
                        tempFilePath, teamFolderRestoreThread.restoreCollector.getRepositoryId(),
                        Long.parseLong(item.get("path_id").toString()), (String) item.get("file_path"),
                        teamFolderRestoreThread.getSecretKey());
            } else {
                tempFilePath = myFolderRestoreThread.filesDataPathTemp + File.separator + tempFileName;
                myFolderRestoreThread.restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
                StorageManagedNative.downloadFileDecrypted(myFolderRestoreThread.restoreCollector.getMetaRepositoryId(),
                        tempFilePath, myFolderRestoreThread.restoreCollector.getRepositoryId(),
                        Long.parseLong(item.get("path_id").toString()), (String) item.get("file_path"),
                        myFolderRestoreThread.getSecretKey());
            }


            String fileName = (String) item.get("resource_name");

            // The extension is appended with no separator added, so any dot has to come from
            // getFileExtension; an empty result leaves resource_name unchanged.
            String fileExtension = WDConstants.FileExtension.getFileExtension((String) item.get("file_type"));

            if (!fileExtension.equals("")) {
                fileName += fileExtension;
            }

            String uploadUrl = folderRestoreThread.getDataCenter().getUploadUrl() + "workdrive-api/v1/stream/upload";
            Map<String, String> headers = new HashMap<>();
            headers.put("x-filename", fileName);
            headers.put("x-parent_id", parentId);
            // The upload id joins the resource id and the restore identifier with an underscore;
            // for example, resource "r1" in restore 42 gives "r1_42". x-override-name-exist is set
            // to true.
            headers.put("upload-id", item.get("resource_id") + "_" + folderRestoreThread.getRestoreCollector().getRestoreIdentifier());
            headers.put("x-streammode", "1");
            headers.put("x-override-name-exist", "true");

            File file = new File(tempFilePath);
            try (InputStream inputStream = new FileInputStream(file)) {

                // The file length is passed so the streamed entity has a known content length.
                HttpEntity entity = new InputStreamEntity(inputStream, file.length());

                res = WDRestAPIHandler.processRequest(folderRestoreThread.getAccount().getAccountId(), folderRestoreThread.getDataCenter(), uploadUrl, "POST", null, entity, null, headers);
            } finally {
                // The temporary file is deleted whether the request returned or threw.
                file.delete();
            }

            // Success is judged only by a "data" key in the response; any other response counts as
            // a failure and is indexed with status 0 and no message.
            if (res.has("data")) {
                folderRestoreThread.setSuccessfulItems(1L);
                if (myFolderRestoreThread == null) {
                    teamFolderRestoreThread.indexRestoredItemToES(item, 1, null);
                } else {
                    myFolderRestoreThread.indexRestoredItemToES(item, 1, null);
                }
            }
            else {
                folderRestoreThread.setFailedItems(1L);
                if (myFolderRestoreThread == null) {
                    teamFolderRestoreThread.indexRestoredItemToES(item, 0, null);
                    WDUtil.getLogger().logMessage("severe", teamFolderRestoreThread + " - Failed to upload file - " + item.get("resource_name") + "(" + item.get("resource_id") + ")(" + docId + ")");
                } else {
                    myFolderRestoreThread.indexRestoredItemToES(item, 0, null);
                    WDUtil.getLogger().logMessage("severe", myFolderRestoreThread + " - Failed to upload file - " + item.get("resource_name") + "(" + item.get("resource_id") + ")(" + docId + ")");
                }
            }


        } catch (Exception ex) {
            // The exception message is indexed with the item, so the failure reason is kept
            // alongside status 0.
            WDUtil.getLogger().logExceptionStackTrace(ex);
            folderRestoreThread.setFailedItems(1L);
            if (myFolderRestoreThread == null) {
                teamFolderRestoreThread.indexRestoredItemToES(item, 0, ex.getMessage());
                WDUtil.getLogger().logMessage("severe", teamFolderRestoreThread + " - Failed to upload file - " + item.get("resource_name") + "(" + item.get("resource_id") + ")(" + docId + ")");
            } else {
                myFolderRestoreThread.indexRestoredItemToES(item, 0, ex.getMessage());
                WDUtil.getLogger().logMessage("severe", myFolderRestoreThread + " - Failed to upload file - " + item.get("resource_name") + "(" + item.get("resource_id") + ")(" + docId + ")");
            }
        }
    }

    /**
     * Built for the same restore thread as its uploader, with the same rule that exactly one of
     * the two thread references is non-null.
     */
    private static class FileUploadCallBack implements Callback {

        private final WDTeamFolderRestoreThread teamFolderRestoreThread;
        private final WDMyFolderRestoreThread myFolderRestoreThread;
        private final WDFolderRestoreThread folderRestoreThread;
        private final WDFilesUploader uploader;

        FileUploadCallBack(WDTeamFolderRestoreThread teamFolderRestoreThread, WDFilesUploader uploader) {
            this.teamFolderRestoreThread = teamFolderRestoreThread;
            this.myFolderRestoreThread = null;
            this.folderRestoreThread = teamFolderRestoreThread.getFolderRestoreThread();
            this.uploader = uploader;
        }

        FileUploadCallBack(WDMyFolderRestoreThread myFolderRestoreThread, WDFilesUploader uploader) {
            this.myFolderRestoreThread = myFolderRestoreThread;
            this.teamFolderRestoreThread = null;
            this.folderRestoreThread = myFolderRestoreThread.getFolderRestoreThread();
            this.uploader = uploader;
        }

        @Override
        public void call(WorkerThread workerThread) {

        }
    }
}
