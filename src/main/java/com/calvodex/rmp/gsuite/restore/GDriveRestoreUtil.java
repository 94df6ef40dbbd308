/*
 * Restores a single backed-up Drive file. It reads and base64-decodes the saved metadata and
 * compares it with the live file by id. The file is re-created under root when it is gone, left
 * alone when unchanged, and updated otherwise. Unless its category is metadata-only, the decrypted
 * content is then uploaded synchronously through GDriveMediaHttpUploader. The result is the
 * resulting Drive File, or null on any failure, with exceptions logged.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GDriveRestoreUtil {

    public static File restoreFile(Drive service, Long repositoryId, Long metaRepositoryId, String secretKey, Long metaDataPathId, String metaDataFilePath, Long binaryDataPathId, String binaryDataFilePath, java.io.File tempFile, GErrorHandlerAPI.ErrorHandler errorHandler) {
        try {
            JSONObject result = StorageManagedNative.readData(repositoryId, metaDataPathId, metaDataFilePath, secretKey);
            // The stored record's "data" field holds the Drive File JSON in base64.
            File backedUpFile = GServicesHandler.getJsonFactory().fromString(new String(Base64.getDecoder().decode(result.getString("data"))), File.class);
            String fileIdOfBackedUpFile = backedUpFile.getId();
            // Id and modified time are read before removeNonWritableFields runs, so the comparison
            // below uses the backed-up values.
            long lastModifiedTimeInBackedUpFile = backedUpFile.getModifiedTime().getValue();
            GDriveRestoreThread.removeNonWritableFields(backedUpFile);
            File fileInLive = null;
            try {
                fileInLive = GRequestUtil.execute(service.files().get(fileIdOfBackedUpFile).setFields("id,mimeType,name,webViewLink,iconLink,modifiedTime,trashed"), errorHandler);
            }
            catch (GoogleJsonResponseException ex) {
                // A 404 means the live file no longer exists and must be re-created. Any other API
                // error aborts with null.
                if (ex.getDetails().getCode() != 404) {
                    return null;
                }
            }
            File newFile;
            if (fileInLive == null) {
                backedUpFile.setTrashed(null);
                // A re-created file is placed under the user's root folder, and the trashed flag
                // is cleared first.
                backedUpFile.setParents(Collections.singletonList(((File) GRequestUtil.execute((AbstractGoogleClientRequest) service.files().get("root").setFields("id"), errorHandler)).getId()));
                newFile = GRequestUtil.execute(service.files().create(backedUpFile).setFields("id,mimeType,name,webViewLink,iconLink"), errorHandler);
                if (newFile == null) {
                    return null;
                }
            }
            else {
                // The same modified time plus the same trashed state counts as unchanged, so the
                // live file is returned with no writes or upload.
                if ((fileInLive.getModifiedTime().getValue() == lastModifiedTimeInBackedUpFile) && (backedUpFile.getTrashed() == fileInLive.getTrashed())) {
                    return fileInLive;
                }
                // A null field is not sent, so the update leaves the file's parents as they are.
                backedUpFile.setParents(null);
                newFile = GRequestUtil.execute(service.files().update(fileIdOfBackedUpFile, backedUpFile).setFields("id,mimeType,name,webViewLink,iconLink"), errorHandler);
            }
            // METADATA_ONLY_FILES need no binary content upload
            if (GConstants.getFileCategory(newFile.getMimeType()) == GConstants.DriveFileCategory.METADATA_ONLY_FILES) {
                return newFile;
            }
            // The binary content is decrypted into the caller's tempFile before it is uploaded.
            StorageManagedNative.downloadFileDecrypted(metaRepositoryId, tempFile.getAbsolutePath(), repositoryId, binaryDataPathId, binaryDataFilePath, secretKey);
            Map<String, Object> fileDetails = new HashMap<>();
            fileDetails.put("newFileId", newFile.getId());
            fileDetails.put("mime_type", newFile.getMimeType());
            // metaRepositoryId becomes the uploader's repository id, which its progress listener
            // charges for throttling.
            GDriveMediaHttpUploader driveMediaHttpUploader = new GDriveMediaHttpUploader(service, fileDetails, metaRepositoryId, tempFile, errorHandler);
            // The uploader is called directly rather than queued to the pool, so the success check
            // below follows the upload.
            driveMediaHttpUploader.run();
            if (!driveMediaHttpUploader.isSuccessful()) {
                return null;
            }
            return newFile;
        }
        catch (Exception e) {
            // Either branch returns null; the only difference is whether the stack trace is logged
            // under the error handler's name.
            if (errorHandler == null) {
                GUtil.getLogger().logExceptionStackTrace(e);
                return null;
            }
            else {
                GUtil.getLogger().logExceptionStackTrace(errorHandler.name, e);
                return null;
            }
        }
    }

}
