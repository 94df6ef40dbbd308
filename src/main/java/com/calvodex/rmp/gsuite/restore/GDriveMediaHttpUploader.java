/*
 * Uploads one local file as the new content of an existing Drive file, as a worker task. It sends
 * the file in resumable chunks and throttles each chunk through a progress listener. The target id
 * and MIME type come from the fileDetails entries "newFileId" and "mime_type". A failure stores
 * errorMessage and terminates the task, so callers read isSuccessful and getErrorMessage
 * afterwards.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GDriveMediaHttpUploader extends GRestoreWorkerThread {
    private final Drive service;
    private final Map<String, Object> fileDetails;
    private final Long repositoryId;
    private final File file;
    private final GErrorHandlerAPI.ErrorHandler errorHandler;

    /**
     * Stays null unless runTask catches an exception.
     */
    private String errorMessage = null;

    GDriveMediaHttpUploader(Drive service, Map<String, Object> fileDetails, Long repositoryId, File file, GErrorHandlerAPI.ErrorHandler errorHandler) {
        this.service = service;
        this.fileDetails = fileDetails;
        this.repositoryId = repositoryId;
        this.file = file;
        this.errorHandler = errorHandler;
    }

    @Override
    public void runTask() {
        try {
            // A task that was terminated before it started, for example by waitForCompletion,
            // sends nothing.
            if (isForceTerminated()) {
                return;
            }
            FileContent fileContent = new FileContent(((String) fileDetails.get("mime_type")), file);

            // remove both reads the target id and drops it from fileDetails before the map is
            // indexed. Null metadata means only the content is replaced, and fields "id" keeps the
            // response small.
            Drive.Files.Update updateRequest = service.files().update(((String) fileDetails.remove("newFileId")), null, fileContent).setFields("id");
            // 4194304 bytes is 4 MiB, which is a multiple of the 256 KiB unit the library requires
            // for chunk sizes. Disabling direct upload forces a resumable, chunked upload.
            updateRequest.getMediaHttpUploader().setChunkSize(4194304);
            updateRequest.getMediaHttpUploader().setDirectUploadEnabled(false);
            updateRequest.getMediaHttpUploader().setProgressListener(new ProgressListener(this, ((Object) updateRequest).getClass()));
            GRequestUtil.execute((AbstractGoogleClientRequest) updateRequest, errorHandler);
        }
        catch (Exception e) {
            // The message is stored before terminate, so the completion callback can read it.
            errorMessage = getErrorsList(e).getErrorMessage();
            terminate(e);
        }
    }

    public Map<String, Object> getFileDetails() {
        return fileDetails;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private static class ProgressListener implements MediaHttpUploaderProgressListener {

        private final GDriveMediaHttpUploader uploader;
        private final Class<?> requestType;
        /**
         * The byte count seen at the previous progress call, used to work out how many bytes each
         * chunk added.
         */
        private long bytesUploaded = 0;

        ProgressListener(GDriveMediaHttpUploader uploader, Class<?> requestType) {
            this.uploader = uploader;
            this.requestType = requestType;
        }

        public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
            try {
                long newBytesUploaded = mediaHttpUploader.getNumBytesUploaded();
                // For example, moving from 4194304 to 8388608 bytes charges 4194304. If the
                // counter falls, as after an upload restart, the whole new value is charged
                // instead.
                long bytes = newBytesUploaded - this.bytesUploaded;
                if (bytes < 0) {
                    bytes = newBytesUploaded;
                }
                StorageManagedNative.pauseForRead(uploader.repositoryId, bytes);
                this.bytesUploaded = newBytesUploaded;
                // Throwing from the listener aborts the execute call in runTask, whose catch then
                // records the error and terminates the task.
                if (uploader.isForceTerminated()) {
                    throw new IOException("GDriveMediaHttpUploader terminated");
                }
                // The error-state check runs only between chunks, not before the first byte or
                // after the upload completes.
                if ((mediaHttpUploader.getUploadState() != MediaHttpUploader.UploadState.MEDIA_COMPLETE) && (mediaHttpUploader.getNumBytesUploaded() > 0)) {
                    GErrorHandlerAPI.checkForCurrentState(uploader.errorHandler, requestType);
                }
            }
            catch (IOException e) {
                throw e;
            }
            catch (Exception e) {
                // Other exceptions are wrapped because the listener may only throw IOException.
                throw new IOException(e);
            }
        }

    }

}
