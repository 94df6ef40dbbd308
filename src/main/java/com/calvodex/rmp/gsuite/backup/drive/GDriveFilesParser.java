/*
 * Turns one Drive file's metadata into a backup record. The serialized metadata is written to the
 * repository through the native storage layer, and a search document describing the file is
 * indexed for the current backup. Files that need content beyond their metadata are queued in the
 * temp table for the revisions pass. Callers reset the batch with initializeBatch, call parseFile
 * for each file, then read isBatchSuccessful and getFailureMessage. parseFile catches its
 * exceptions and records them in those two fields, which are shared by every call since the last
 * reset.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;

public class GDriveFilesParser
{
    private final GDriveBackupThread driveBackupThread;

    /**
     * Only a caught exception in parseFile sets this to false, and only initializeBatch sets it
     * back.
     */
    private boolean batchSuccessful = true;
    private String failureMessage = null;

    GDriveFilesParser(GDriveBackupThread driveBackupThread)
    {
        this.driveBackupThread = driveBackupThread;
    }

    void initializeBatch()
    {
        batchSuccessful = true;
        failureMessage = null;
    }

    boolean isBatchSuccessful()
    {
        return batchSuccessful;
    }

    String getFailureMessage()
    {
        return failureMessage;
    }

    /**
     * Skips files that fail the retention check. Otherwise it indexes a document for the file and
     * either counts the file as metadata-only or queues it for revision checking. An exception,
     * such as one from a null modified or created time, is logged and recorded as a batch failure
     * rather than propagated.
     */
    public void parseFile(File file)
    {
        try {
            if(driveBackupThread.retentionCheck(file))
            {
                return;
            }

            long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();
            long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();

            GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

            HashMap<String, Object> source = new HashMap<>();

            source.put("id", file.getId());
            source.put("user_unique_id", userUniqueId);
            source.put("type", "file");
            source.put("backup_identifier", backupIdentifier);

            // The metadata serialized by toString is what gets stored. Its byte length also serves
            // as the size of metadata-only files and as metadataSize in the queued row.
            byte[] fileContent = file.toString().getBytes();

            JSONObject writeResult = StorageManagedNative.writeData(driveBackupThread.backupCollector.getRepositoryId(),
                    driveBackupThread.backupPath, Base64.getEncoder().encodeToString(fileContent),
                    driveBackupThread.backupCollector.getSecretKey());
            // A failed write stops the whole drive backup through terminate and returns before
            // indexing, so no document is created for data that was not stored.
            if(writeResult.has("errorMessage"))
            {
                GUtil.getLogger().logMessage("severe", driveBackupThread+" Error while writing backup data - "+
                        writeResult.get("errorMessage"));
                driveBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                return;
            }
            source.put("file_path", writeResult.getString("FILE_PATH"));
            source.put("path_id", writeResult.getLong("PATH_ID"));
            source.put("last_modified_time", file.getModifiedTime().getValue());
            // With backupIdentifier 5 the flag below is 11 (binary 1011): the identifier shifted
            // left one bit, with the low bit marking the item as present.
            source.put("is_deleted", false);
            // lowest bit set marks a present (not deleted) item
            source.put("deletion_indicator_flag", backupIdentifier << 1 | 1);

            String mimeType = file.getMimeType();
            int fileCategory = GConstants.getFileCategory(mimeType);

            source.put("name", file.getName());
            source.put("mime_type", mimeType);
            source.put("file_category", fileCategory);
            // Only the first parent is recorded; a file with no parents list gets the placeholder
            // "-1".
            if(file.getParents() != null)
                source.put("parent", file.getParents().get(0));
            else
                source.put("parent", "-1");
            source.put("head_revision", file.getHeadRevisionId());
            source.put("created_time", file.getCreatedTime().getValue());

            // METADATA_ONLY_FILES are backed up as metadata only
            if(fileCategory == GConstants.DriveFileCategory.METADATA_ONLY_FILES)
                source.put("size", fileContent.length);
            else
                source.put("size", file.getSize());

            if(file.getLastModifyingUser() != null)
                source.put("last_modified_user", file.getLastModifyingUser().getEmailAddress());

            // Owners are reduced to their email addresses; a null owners list is indexed as an
            // empty list rather than left out.
            ArrayList<String> owners = (file.getOwners() != null) ?
                    new ArrayList<>(file.getOwners().size()) : new ArrayList<>();
            if(file.getOwners() != null)
            {
                for(User owner : file.getOwners())
                    owners.add(owner.getEmailAddress());
            }
            source.put("owner", owners);
            source.put("trashed", file.getTrashed());

            // This document's id is later carried in the queued row as fileDocId, so revision and
            // binary-data records can refer back to this file document.
            ESIndexer.Document document = new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true)
                    .setSource(source);
            mailboxContentDumper.indexDocument(document, driveBackupThread.userBackupThread.indexedDocsCountContent);

            if(fileCategory == GConstants.DriveFileCategory.METADATA_ONLY_FILES)
            {
                driveBackupThread.setSuccessfulMetadataOnlyFilesCount(1);
                driveBackupThread.setSuccessfulMetadataOnlyFilesSize(fileContent.length);
            }
            else
            {
                // The revisions pass reads only these rows and not the Drive file itself, so
                // everything it and the downloader need is copied here.
                JSONObject metadata = new JSONObject()
                        .put("fileName", file.getName())
                        .put("headRevisionId", file.getHeadRevisionId())
                        .put("fileDocId", document.getDocumentId())
                        .put("fileCategory", fileCategory)
                        .put("mimeType", mimeType)
                        .put("metadataSize", fileContent.length);
                // GSUITE_DOCUMENT files have to be exported to another format
                if(fileCategory == GConstants.DriveFileCategory.GSUITE_DOCUMENT)
                    metadata.put("exportMimeType", getExportFormat(mimeType));
                // queued in the temp table (category 3, sub-category 10) for the revisions check
                driveBackupThread.backupCollector.getTempTableDumper()
                        .addRow(userUniqueId, file.getId(), 3, 10, metadata.toString());
                driveBackupThread.setSuccessfulFilesWithBinaryDataCountPartialMetadata(1);
            }
        }
        catch (Exception exception){
            GUtil.getLogger().logExceptionStackTrace(driveBackupThread, exception);
            failureMessage = exception.toString();
            batchSuccessful = false;
        }
    }

    /**
     * Picks the format a native Google document is exported to. It uses the built-in default for
     * the MIME type if there is one, else the first format the About info lists for it. If that
     * lookup throws, for example because the type has no entry and the list is null, the original
     * MIME type is returned.
     */
    private String getExportFormat(String mimeType)
    {
        try {
            String exportFormat = GConstants.getDefaultExportFormat(mimeType);
            if(exportFormat == null)
            {
                exportFormat = driveBackupThread.getAbout().getExportFormats().get(mimeType).get(0);
            }
            return exportFormat;
        }
        catch (Exception e){
            e.printStackTrace();
            return mimeType;
        }
    }
}
