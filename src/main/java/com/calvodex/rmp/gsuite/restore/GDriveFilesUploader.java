/*
 * Uploads restored Drive file contents in batches. Items queue up keyed by docId, and a batch
 * starts once ten are queued or on a forced flush. Each batch looks up its stored binary rows,
 * decrypts each file into a temp file and hands one GDriveMediaHttpUploader per file to the shared
 * download/upload pool. FileUploadCallBack counts and indexes each finished upload, then removes
 * it from runningUploaderThreads. waitForCompletion polls that set until it is empty, so callers
 * add items through addToFilesToBeUploaded and must end with waitForCompletion to flush the last
 * partial batch.
 */
package com.calvodex.rmp.gsuite.restore;

import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class GDriveFilesUploader {

    private final GDriveRestoreThread driveRestoreThread;
    /**
     * Holds pairs of docId and item map. It is sorted by docId before each batch so that rows
     * coming back from the binary-data query can be matched by binary search.
     */
    private final TupleList<String, Map<String, Object>> filesToBeUploaded = new TupleList<>();
    private final FileUploadCallBack callBack;
    private final FileNameGenerator fileNameGenerator;
    /**
     * Pool threads remove entries through the callback while this thread adds and iterates, so
     * every access here except the size check is synchronized on the set itself.
     */
    final HashSet<GDriveMediaHttpUploader> runningUploaderThreads = new HashSet<>();

    GDriveFilesUploader(GDriveRestoreThread driveRestoreThread) {
        this.driveRestoreThread = driveRestoreThread;
        this.callBack = new FileUploadCallBack(driveRestoreThread, this);
        this.fileNameGenerator = new FileNameGenerator(driveRestoreThread.filesDataPathTemp);
        filesToBeUploaded.ensureCapacity(100);
    }

    /**
     * Each add may start a batch, because uploadFile(false) fires as soon as ten items are queued.
     */
    void addToFilesToBeUploaded(Map<String, Object> item) {
        filesToBeUploaded.add(((String) item.get("docId")), item);
        uploadFile(false);

    }

    /**
     * Flushes whatever is still queued, then polls once per second. While the restore is
     * force-terminated, each pass calls terminate on every running uploader until the callbacks
     * empty the set. Interrupts are swallowed, so the loop only ends when the set is empty.
     */
    void waitForCompletion() {
        uploadFile(true);
        while (runningUploaderThreads.size() > 0) {
            if (driveRestoreThread.isForceTerminated()) {
                synchronized (runningUploaderThreads) {
                    for (GDriveMediaHttpUploader uploader : runningUploaderThreads) {
                        uploader.terminate();
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {

            }
        }
    }

    /**
     * With 3 items queued, uploadFile(false) does nothing and uploadFile(true) sends all 3. With
     * 10 queued, either call sends the batch.
     */
    void uploadFile(boolean forceUpload) {
        if ((forceUpload && filesToBeUploaded.size() > 0) || (filesToBeUploaded.size() >= 10)) {
            try {
                filesToBeUploaded.sortBasedOnFirst();
                // A single query fetches the id, file_id, file_path and path_id columns for all
                // queued docIds. Each row's "id" is the docId used to find its queued item.
                for (Map<String, Object> fileBinaryData : GItemsExplorerServer.getDriveFilesBinaryData(driveRestoreThread.userRestoreThread.getUserUniqueId(), driveRestoreThread.restoreCollector.getBackupId(), driveRestoreThread.userRestoreThread.getBackupIdentifier(), filesToBeUploaded.getFirstsIterableWithSize(), "file_binary_data", new ArrayList<>(Arrays.asList("id", "file_id", "file_path", "path_id")), false)) {
                    int index = filesToBeUploaded.binarySearchBasedOnFirst(((String) fileBinaryData.get("id")));
                    String tempFileName = fileNameGenerator.generateFileName();
                    // The collector is connected to the row's path_id before the download reads
                    // from that path.
                    driveRestoreThread.restoreCollector.connectToPath(Long.parseLong(fileBinaryData.get("path_id").toString()));
                    // Each file is decrypted into its own generated name under filesDataPathTemp,
                    // so uploads running at the same time write to different temp files.
                    StorageManagedNative.downloadFileDecrypted(driveRestoreThread.restoreCollector.getMetaRepositoryId(), driveRestoreThread.filesDataPathTemp + File.separator + tempFileName, driveRestoreThread.restoreCollector.getRepositoryId(), Long.parseLong(fileBinaryData.get("path_id").toString()), ((String) fileBinaryData.get("file_path")), driveRestoreThread.getSecretKey());
                    // The queued item map becomes the uploader's file details, and the uploader
                    // reads newFileId and mime_type from it.
                    GDriveMediaHttpUploader driveMediaHttpUploader = new GDriveMediaHttpUploader(driveRestoreThread.service, filesToBeUploaded.get(index).getSecond(), driveRestoreThread.restoreCollector.getMetaRepositoryId(), new File(driveRestoreThread.filesDataPathTemp, tempFileName), driveRestoreThread.userRestoreThread.errorHandler);
                    driveMediaHttpUploader.setCallback(callBack);
                    // Register before starting so the completion callback always finds it
                    synchronized (runningUploaderThreads) {
                        runningUploaderThreads.add(driveMediaHttpUploader);
                    }
                    GUtil.getFileDownloadUploadThreadPool().runTask(driveMediaHttpUploader);
                }
            } catch (Exception e) {
                // An exception stops the remaining rows of the batch, but uploaders already handed
                // to the pool keep running.
                driveRestoreThread.setFailureMessage(e);
            }
            // The queue is cleared whether or not the batch finished, so items whose uploads never
            // started are dropped.
            filesToBeUploaded.clear();
        }
    }


    private static class FileUploadCallBack implements Callback {
        private final GDriveRestoreThread driveRestoreThread;
        private final GDriveFilesUploader uploader;

        FileUploadCallBack(GDriveRestoreThread driveRestoreThread, GDriveFilesUploader uploader) {
            this.driveRestoreThread = driveRestoreThread;
            this.uploader = uploader;
        }

        @Override
        public void call(WorkerThread workerThread) {
            // Only GDriveMediaHttpUploader instances are given this callback, which is why the
            // cast holds.
            GDriveMediaHttpUploader uploader = (GDriveMediaHttpUploader) workerThread;
            try {
                if (uploader.isSuccessful()) {
                    // Each finished upload counts as one item. It is indexed with status 1 on
                    // success, or status 0 with the uploader's error message.
                    driveRestoreThread.userRestoreThread.setSuccessfulItems(1L);
                    driveRestoreThread.indexRestoredItemToES(uploader.getFileDetails(), 1, null);
                }
                else {
                    driveRestoreThread.userRestoreThread.setFailedItems(1L);
                    GUtil.getLogger().logMessage("severe", driveRestoreThread + " - Failed to upload file - " + uploader.getFileDetails().get("name") + "(" + uploader.getFileDetails().get("id") + ")(" + uploader.getFileDetails().get("docId") + ")");
                    driveRestoreThread.indexRestoredItemToES(uploader.getFileDetails(), 0, uploader.getErrorMessage());
                }
            }
            finally {
                // This runs in finally so the set still shrinks when counting or indexing throws.
                // Otherwise waitForCompletion would poll forever.
                synchronized (this.uploader.runningUploaderThreads) {
                    this.uploader.runningUploaderThreads.remove(uploader);
                }
            }
        }
    }

}
