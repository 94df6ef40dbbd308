/*
 * Records one Drive revision in the backup. Its metadata is written through the native storage
 * layer, then an index document holding the storage location and attributes is indexed. A
 * temp-table row with the download details is added for the later content download. The caller
 * brackets a group of parseRevision calls with initializeBatch and isBatchSuccessful. Exceptions
 * only mark the batch failed and keep the last message, while a storage write error terminates the
 * backup at once.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.services.drive.model.Revision;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GDriveRevisionsParser {

	private final GDriveBackupThread driveBackupThread;

	/**
	 * Reset by initializeBatch. Any parseRevision exception sets it to false until the next reset.
	 */
	private boolean batchSuccessful = true;
	/**
	 * Holds the message of the latest exception in the batch.
	 */
	private String failureMessage = null;

	GDriveRevisionsParser(GDriveBackupThread driveBackupThread) {
		this.driveBackupThread = driveBackupThread;
	}

	void initializeBatch() {
		this.batchSuccessful = true;
		this.failureMessage = null;
	}

	boolean isBatchSuccessful() {
		return this.batchSuccessful;
	}

	String getFailureMessage() {
		return this.failureMessage;
	}

	/**
	 * isHeadRevision and fileDocId affect only the temp-table metadata. fileName is stored there
	 * too, while the index uses the revision's original filename.
	 */
	public void parseRevision(String fileId, String fileName, Revision revision, boolean isHeadRevision, String fileDocId) {
		try {
			long userUniqueId = this.driveBackupThread.userBackupThread.getUserUniqueId();
			long backupIdentifier = this.driveBackupThread.backupCollector.getBackupIdentifier();
			GESDumper mailboxContentDumper = this.driveBackupThread.backupCollector.getMailboxContentDumper();

			HashMap<String, Object> source = new HashMap<>();
			source.put("id", revision.getId());
			source.put("file_id", fileId);
			source.put("user_unique_id", userUniqueId);
			source.put("type", "revision");
			source.put("backup_identifier", backupIdentifier);

			// The revision's metadata string is what gets stored, and its byte length is reported
			// later as metadataSize.
			byte[] revisionContent = revision.toString().getBytes();
			// Content is passed base64-encoded with the repository id, backup path and secret key.
			// The result holds either FILE_PATH and PATH_ID, or an errorMessage.
			JSONObject writeResult = StorageManagedNative.writeData(this.driveBackupThread.backupCollector.getRepositoryId(), this.driveBackupThread.backupPath, Base64.getEncoder().encodeToString(revisionContent), this.driveBackupThread.backupCollector.getSecretKey());
			if (writeResult.has("errorMessage")) {
				GUtil.getLogger().logMessage("severe", this.driveBackupThread + " Error while writing backup data - " + (writeResult.get("errorMessage")));
				driveBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
				return;
			}
			source.put("file_path", writeResult.getString("FILE_PATH"));
			source.put("path_id", writeResult.getLong("PATH_ID"));
			source.put("last_modified_time", revision.getModifiedTime().getValue());
			source.put("is_deleted", false);
			// A low bit of 1 marks a live entry, so identifier 7 gives 15, where deletion entries
			// use 14.
			source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1L);


			String mimeType = revision.getMimeType();
			int fileCategory = GConstants.getFileCategory(mimeType);

			source.put("name", revision.getOriginalFilename());
			source.put("mime_type", mimeType);
			source.put("file_category", fileCategory);
			source.put("size", revision.getSize());
			if(revision.getLastModifyingUser() != null)
				source.put("last_modified_user", revision.getLastModifyingUser().getEmailAddress());

			// The document id is read back from this same object for the temp-table metadata, so
			// the row refers to the indexed entry.
			ESIndexer.Document document = new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source);
			mailboxContentDumper.indexDocument(document, this.driveBackupThread.userBackupThread.indexedDocsCountContent);


			JSONObject metadata = new JSONObject();
			metadata.put("docId", document.getDocumentId());
			metadata.put("fileId", fileId);
			metadata.put("fileName", fileName);
			metadata.put("mimeType", mimeType);
			metadata.put("fileCategory", fileCategory);
			metadata.put("metadataSize", revisionContent.length);
			// This metadata later drives the downloader: isHeadRevision makes it fetch the file
			// itself rather than a revision, and exportMimeType picks the export format for
			// GSUITE_DOCUMENT files.
			if(isHeadRevision) {
				metadata.put("isHeadRevision", true);
				metadata.put("fileDocId", fileDocId);
			}
			if(revision.getSize() != null)
				metadata.put("size", revision.getSize());
			if(fileCategory == GConstants.DriveFileCategory.GSUITE_DOCUMENT)
				metadata.put("exportMimeType", getExportFormat(mimeType));

			this.driveBackupThread.backupCollector.getTempTableDumper().addRow(userUniqueId, revision.getId(), 3, 11, metadata.toString());

			this.driveBackupThread.setSuccessfulFilesWithBinaryDataCountPartialMetadata(1L);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(driveBackupThread, e);
			this.failureMessage = e.toString();
			this.batchSuccessful = false;
		}
	}

	/**
	 * Prefers the default export format for the MIME type, and otherwise the first format that the
	 * Drive About data lists for it. If the lookup throws, for example when there is no entry for
	 * the type, the MIME type itself is returned.
	 */
	private String getExportFormat(String mimeType) {
		try {
			String exportFormat = GConstants.getDefaultExportFormat(mimeType);
			if (exportFormat == null) {
				exportFormat = (String) ((List<?>) driveBackupThread.getAbout().getExportFormats().get(mimeType)).get(0);
			}
			return exportFormat;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mimeType;
	}
}
