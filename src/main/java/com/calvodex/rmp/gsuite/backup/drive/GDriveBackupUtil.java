/*
 * Backs up one Drive file: it fetches the file's full metadata, writes it as Base64 text to the
 * repository, and then, unless the file is metadata-only, downloads its content to a temp file and
 * encrypts and moves it into the same backup path. The result map starts with isFailed true and is
 * set to false only at the two success exits, so every early return and every caught exception
 * reports failure. A 404 on the metadata fetch also sets fileNotFound. On full success the map
 * holds the storage path and path id of both the metadata write and the content move.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;

public class GDriveBackupUtil
{
    public static HashMap<String, Object> backupFile(final Drive service,
                                                     final String fileId,
                                                     final Long repositoryId,
                                                     final Long metaRepositoryId,
                                                     final String secretKey,
                                                     final String backupPath,
                                                     final File tempFile,
                                                     final GErrorHandlerAPI.ErrorHandler errorHandler)
    {
        HashMap<String, Object> fFileWriteInfo = new HashMap<>();
        try
        {
            // Failure is the default so each early return below needs no extra bookkeeping.
            fFileWriteInfo.put("isFailed", true);

            com.google.api.services.drive.model.File file = null;
            try
            {
                // Fields "*" asks for every metadata field, so the stored copy is the complete
                // file resource.
                file = GRequestUtil.execute(service.files().get(fileId).setFields("*"), errorHandler);
            }
            catch (GoogleJsonResponseException gje)
            {
                // Only a missing file gets its own flag in the result, so the caller can tell a
                // deleted file from a failed backup.
                if (gje.getDetails().getCode() == 404)
                {
                    fFileWriteInfo.put("fileNotFound", true);
                    return fFileWriteInfo;
                }
            }
            // The metadata JSON text is converted to bytes with the platform charset and
            // Base64-encoded before the native write. Its FILE_PATH and PATH_ID are read only at
            // the end, after the content move has also succeeded.
            JSONObject jsonObject = StorageManagedNative.writeData(repositoryId, backupPath, Base64.getEncoder().encodeToString(file.toString().getBytes()), secretKey);
            if (jsonObject.has("errorMessage"))
            {
                GUtil.getLogger().logSevere("Error while writing backup data - " + jsonObject.get("errorMessage"));
                return fFileWriteInfo;
            }
            String mimeType = file.getMimeType();
            // This category decides whether there is binary content to fetch, and it is also
            // passed to the downloader in fileDetails.
            int fileCategory = GConstants.getFileCategory(mimeType);
            // METADATA_ONLY_FILES means there is no content to download, so a metadata-only backup counts
            // as success and returns without path keys.
            if (fileCategory == GConstants.DriveFileCategory.METADATA_ONLY_FILES)
            {
                fFileWriteInfo.put("isFailed", false);
                return fFileWriteInfo;
            }
            // These details drive the downloader: the export format is used for types that cannot
            // be downloaded as they are, and isHeadRevision marks this as current content rather
            // than an older revision.
            JSONObject fileDetails = new JSONObject();
            fileDetails.put("fileId", fileId);
            fileDetails.put("fileCategory", GConstants.getFileCategory(mimeType));
            fileDetails.put("exportMimeType", GConstants.getDefaultExportFormat(mimeType));
            fileDetails.put("isHeadRevision", true);
            GDriveMediaHttpDownloader gDriveMediaHttpDownloader = new GDriveMediaHttpDownloader(service, fileDetails, metaRepositoryId, tempFile, errorHandler);
            // run() is called directly on the current thread, not through the pool, so the result
            // is already known when it returns.
            gDriveMediaHttpDownloader.run();
            if (!gDriveMediaHttpDownloader.isSuccessful())
            {
                return fFileWriteInfo;
            }
            // The downloaded temp file, named by getFileName, is encrypted into backupPath.
            JSONObject moveResult = StorageManagedNative.encryptAndMoveFile(repositoryId, backupPath, gDriveMediaHttpDownloader.getFileName(), secretKey);
            if (moveResult.has("errorMessage"))
            {
                GUtil.getLogger().logSevere("Error while moving backup data - " + moveResult.get("errorMessage"));
                return fFileWriteInfo;
            }
            // Keys without a suffix describe the metadata write; keys ending in _1 describe the
            // content file.
            fFileWriteInfo.put("file_path", jsonObject.getString("FILE_PATH"));
            fFileWriteInfo.put("path_id", jsonObject.getLong("PATH_ID"));
            fFileWriteInfo.put("file_path_1", moveResult.getString("FILE_PATH"));
            fFileWriteInfo.put("path_id_1", moveResult.getLong("PATH_ID"));
            fFileWriteInfo.put("isFailed", false);
        }
        catch (Exception ex)
        {
            // The stack trace is tagged with the handler's name when a handler was given.
            if (errorHandler == null)
            {
                GUtil.getLogger().logExceptionStackTrace(ex);
            }
            else
            {
                GUtil.getLogger().logExceptionStackTrace(errorHandler.name, ex);
            }
        }
        return fFileWriteInfo;
    }
}
