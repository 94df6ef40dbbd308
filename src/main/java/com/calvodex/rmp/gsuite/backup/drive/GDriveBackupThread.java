/*
 * Runs the Drive part of one user's backup as a worker thread. It builds a Drive client from the
 * user's credential, reads account information, indexes root folder entries and retries files that
 * failed earlier. It then lists either all files or only the changes since the saved page token,
 * passing each page of up to 500 results in order to a GDriveFirstFullBackup or
 * GDriveIncrementalBackup object. A new start page token is fetched before listing and kept only
 * if the run was not force terminated. runTask's finally block saves that token as
 * DRIVE_PAGE_TOKEN, clears temp state and logs totals, and any exception ends the thread through
 * terminate.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class GDriveBackupThread extends GBackupWorkerThread {
	final GBackupCollector backupCollector;
	final GUserBackupThread userBackupThread;

	Drive service = null;
	private About about = null;

	/**
	 * Set only after a full or incremental pass completes without force termination; runTask saves
	 * it only when it is non-null.
	 */
	private String pageToken;

	final GDriveFailedFilesHandler failedFilesHandler;

	/**
	 * backupPath and filesDataBackupPath are sibling folders, file and file_data, under the user's
	 * backup path. The temp folder is deleted when runTask ends.
	 */
	final String backupPath;
	final String filesDataBackupPath;
	final String filesDataBackupPathTemp;

	/**
	 * Drive search clause that limits the first full listing to files modified after the retention
	 * date, or null when no retention date is set.
	 */
	private final String retentionDateQuery;

	public GDriveBackupThread(GUserBackupThread userBackupThread) {
		this.backupCollector = (GBackupCollector) userBackupThread.getParent();
		this.userBackupThread = userBackupThread;

		failedFilesHandler = new GDriveFailedFilesHandler(this);

		backupPath = this.userBackupThread.getBackupPath() + File.separator + "file";
		filesDataBackupPath = this.userBackupThread.getBackupPath() + File.separator + "file" + "_data";
		filesDataBackupPathTemp = this.userBackupThread.getFilesDataBackupPathTemp();

		if (backupCollector.getRetention().getThird() == null) {
			retentionDateQuery = null;
		} else {
			// SimpleDateFormat uses the JVM default time zone and this pattern writes no offset,
			// so the date is sent without a zone.
			retentionDateQuery = "modifiedTime > '" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(backupCollector.getRetention().getThird()) + "'";
		}

		doNotSetUserInterruptionErrorMessage();
		
		GUtil.getLogger().logMessage("info", this + " object created");
	}

	@Override
	public void runTask() {
		try {
			GUtil.getLogger().logMessage("info", this + " started");

			initialize();
			getDriveInformation();

			backupRootFolder();

			// Earlier failed files are retried before listing, and failedFilesHandler.finish runs
			// only after the listing pass.
			failedFilesHandler.retryPreviousFailedFiles();
			// A missing or empty saved token means there is no usable change point, so a full
			// listing is done; otherwise only the changes since that token are read.
			if (userBackupThread.getPrevSyncDetails().has("DRIVE_PAGE_TOKEN")) {
				if (userBackupThread.getPrevSyncDetails().getString("DRIVE_PAGE_TOKEN").equals("")) {
					doFirstFullBackup(true);
				} else {
					doIncrementalBackup(userBackupThread.getPrevSyncDetails().getString("DRIVE_PAGE_TOKEN"));
				}
			} else {
				doFirstFullBackup(true);
			}
			failedFilesHandler.finish();
				
		} catch (Exception e) {
			terminate(e);
		} finally {
			// Status 2 with a message key records the partial failure; the count comes from the
			// failed files handler.
			if (failedFilesHandler.failedFilesCount > 0) {
				GUtil.getLogger().logMessage("info", this + " - failed to download " + failedFilesHandler.failedFilesCount + " FilesWithBinaryData");
				
				updateStatus(2, "rmp.gsuite.backup.failed_to_download_some_files");
			}

			// Temp table rows of type 3 for this user are dropped whatever the outcome.
			backupCollector.getTempTableDumper().deleteEntries(userBackupThread.getUserUniqueId(), 3);

			// When no pass completed the token is null and nothing is saved, so the previous
			// DRIVE_PAGE_TOKEN is not overwritten here.
			if (getPageToken() != null) {
				userBackupThread.setSyncDetails("DRIVE_PAGE_TOKEN", getPageToken());
			}
			FileUtil.deleteDir(new File(filesDataBackupPathTemp));
			
			GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + " (MetadataOnlyFiles: " + userBackupThread.getDriveMetadataOnlyFilesCount() + " files (" + GeneralUtil.formatSize("0.#", userBackupThread.getDriveMetadataOnlyFilesSize()) + "), FilesWithBinaryData: " + userBackupThread.getDriveFilesWithBinaryDataCount() + " files (" + GeneralUtil.formatSize("0.#", userBackupThread.getDriveFilesWithBinaryDataSize()) +") & " + userBackupThread.getDriveFilesWithBinaryDataCountRevision() + " additional revisions (" + GeneralUtil.formatSize("0.#", userBackupThread.getDriveFilesWithBinaryDataSizeRevision()) +"))");
		}

	}

	/**
	 * Initializes drive object.
	 */
	private void initialize() {
		service = GServicesHandler.getDriveService(userBackupThread.getCredential());
	}

	private void getDriveInformation() {
		try {
			if (isForceTerminated()) {
				return;
			}

			// Fetches all About fields. On error the thread terminates and about stays null.
			about = GRequestUtil.execute(service.about().get().setFields("*"), userBackupThread.errorHandler);
		} catch (Exception e) {
			terminate(e);
		}
	}

	private void backupRootFolder() {
		try {
			if (isForceTerminated()) {
				return;
			}
			
			GUtil.getLogger().logAPICall(this.toString());
			
			long backupIdentifier = backupCollector.getBackupIdentifier();
			long userUniqueId = userBackupThread.getUserUniqueId();
			GESDumper mailboxContentDumper = backupCollector.getMailboxContentDumper();

			HashMap<String, Object> source = new HashMap<String, Object>();

			source.put("backup_identifier", backupIdentifier);
			source.put("is_deleted", false);
			// The low bit is 1 for a live entry, while the contacts deletion path uses 0;
			// identifier 5 gives 11.
			source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1);
			source.put("user_unique_id", userUniqueId);
			source.put("type", "root_folder");
			// For user type 1 the user id itself is used as the root folder id, with a fixed name
			// key. Other users get the id and name of Drive's root folder.
			if (userBackupThread.getUserType() == 1) {
				source.put("id", userBackupThread.getUserId());
				source.put("name", "rmp.gsuite.backup.drive.my_drive");
			} else {
				com.google.api.services.drive.model.File rootFolder = GRequestUtil.execute(service.files().get("root").setFields("*"), userBackupThread.errorHandler);
				source.put("id", rootFolder.getId());
				source.put("name", rootFolder.getName());
			}
			mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), userBackupThread.indexedDocsCountContent);
			
			// A second entry with id -1 is indexed for the shared-with-me view and reuses the
			// other fields.
			source.put("id", "-1");
			source.put("name", "rmp.gsuite.backup.drive.shared_with_me");
			mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), userBackupThread.indexedDocsCountContent);
		} catch (Exception e) {
			terminate(e);
		}
	}

	private void doFirstFullBackup(boolean userRetention) {
		try {
			if (isForceTerminated()) {
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());
			
			// The start token is taken before listing, so changes made during the listing are
			// still covered by the next incremental run from this token.
			Drive.Changes.GetStartPageToken startPageTokenRequest = service.changes().getStartPageToken();
			// For user type 1 the user id is passed as the drive id, here and in the listing
			// request.
			if (userBackupThread.getUserType() == 1) {
				startPageTokenRequest.setDriveId(userBackupThread.getUserId());
			}
			String startPageToken = GRequestUtil.execute(startPageTokenRequest, userBackupThread.errorHandler).getStartPageToken();

			GDriveFirstFullBackup driveFirstFullBackup = new GDriveFirstFullBackup(this);

			Drive.Files.List request = service.files().list().setPageSize(500).setFields("*");
			
			if (userBackupThread.getUserType() == 1) { 
				request.setDriveId(userBackupThread.getUserId()).setCorpora("drive");
			}
				

			// userRetention is false only on the retry after the query was rejected.
			if (userRetention && retentionDateQuery != null) {
				request.setQ(retentionDateQuery);
			}

			FileList response = GRequestUtil.execute(request, userBackupThread.errorHandler);

			while (true) {
				// Ends on a page without files, on force termination, or after the last page; each
				// page is passed on before the next one is requested.
				if (response.getFiles() == null || isForceTerminated()) {
					break;
				}
				driveFirstFullBackup.addToFilesToBeBackedUp(response.getFiles());

				if (response.getNextPageToken() == null) {
					break;
				}
				
				response = GRequestUtil.execute(request.setPageToken(response.getNextPageToken()), userBackupThread.errorHandler);
			}

			// Flushes whatever the backup object still buffers.
			driveFirstFullBackup.finish();

			// Not stored after force termination, so the next run does not skip items this run
			// left unprocessed.
			if (!isForceTerminated()) {
				setPageToken(startPageToken);
			}
		} catch (GoogleJsonResponseException e) {
			GErrorHandlerAPI.BackupErrorsList errorsList = new GErrorHandlerAPI.BackupErrorsList(e);
			// Only a GLOBAL_INVALID error with the retention query in use triggers a retry without
			// that query. The retry passes false, so it cannot recurse again.
			if (userRetention && retentionDateQuery != null && errorsList.contains(GErrorHandlerAPI.GLOBAL_INVALID)) {
				GUtil.getLogger().logMessage("info", this + " - invalid. Doing backup without retentionDateQuery...");
				doFirstFullBackup(false);
			} else {
				terminate(e);
			}
		} catch (Exception e) {
			terminate(e);
		}
	}

	private void doIncrementalBackup(String pageToken) {
		try {
			if (isForceTerminated()) {
				return;
			}

			GUtil.getLogger().logAPICall(this.toString());
			
			Drive.Changes.GetStartPageToken startPageTokenRequest = service.changes().getStartPageToken();
			if (userBackupThread.getUserType() == 1) {
				startPageTokenRequest.setDriveId(userBackupThread.getUserId());
			}
			String startPageToken = GRequestUtil.execute(startPageTokenRequest, userBackupThread.errorHandler).getStartPageToken();

			GDriveIncrementalBackup driveIncrementalBackup = new GDriveIncrementalBackup(this);

			// Reads changes from the token saved by the previous run, 500 per page.
			com.google.api.services.drive.Drive.Changes.List request = service.changes().list(pageToken).setPageSize(500).setFields("*");
			
			if (userBackupThread.getUserType() == 1) { 
				request.setDriveId(userBackupThread.getUserId());
			}
			
			ChangeList response = GRequestUtil.execute(request, userBackupThread.errorHandler);

			while (true) {
				if (response.getChanges() == null || isForceTerminated()) {
					break;
				}
				driveIncrementalBackup.addToFilesToBeBackedUp(response.getChanges());

				if (response.getNextPageToken() == null) {
					break;
				}
				response = GRequestUtil.execute(request.setPageToken(response.getNextPageToken()), userBackupThread.errorHandler);
			}

			driveIncrementalBackup.finish();

			if (!isForceTerminated()) {
				setPageToken(startPageToken);
			}
		} catch (Exception e) {
			terminate(e);
		}
	}

	public About getAbout() {
		return about;
	}

	/**
	 * Each of these setters records the value on the user thread and also passes it to the
	 * collector's drive item count or size. The partial metadata setter and the unset call go to
	 * the user thread only.
	 */
	public void setSuccessfulMetadataOnlyFilesCount(long driveItemsCount) {
		userBackupThread.setDriveMetadataOnlyFilesCount(driveItemsCount);
		backupCollector.setDriveItemsCount(driveItemsCount);
	}

	public void setSuccessfulMetadataOnlyFilesSize(long driveItemsSize) {
		userBackupThread.setDriveMetadataOnlyFilesSize(driveItemsSize);
		backupCollector.setDriveItemsSize(driveItemsSize);
	}

	public void setSuccessfulFilesWithBinaryDataCount(long driveFilesWithDataCount) {
		userBackupThread.setDriveFilesWithBinaryDataCount(driveFilesWithDataCount);
		backupCollector.setDriveItemsCount(driveFilesWithDataCount);
	}

	public void setSuccessfulFilesWithBinaryDataSize(long driveFilesWithDataSize) {
		userBackupThread.setDriveFilesWithBinaryDataSize(driveFilesWithDataSize);
		backupCollector.setDriveItemsSize(driveFilesWithDataSize);
	}

	public void setSuccessfulFilesWithBinaryDataCountRevision(long driveFilesWithDataCountRevision) {
		userBackupThread.setDriveFilesWithBinaryDataCountRevision(driveFilesWithDataCountRevision);
		backupCollector.setDriveItemsCount(driveFilesWithDataCountRevision);
	}

	public void setSuccessfulFilesWithBinaryDataSizeRevision(long driveFilesWithDataSizeRevision) {
		userBackupThread.setDriveFilesWithBinaryDataSizeRevision(driveFilesWithDataSizeRevision);
		backupCollector.setDriveItemsSize(driveFilesWithDataSizeRevision);
	}

	public void setSuccessfulFilesWithBinaryDataCountPartialMetadata(long driveFilesWithDataCountAndPartialMetadata) {
		userBackupThread.setDriveFilesWithBinaryDataCountPartialMetadata(driveFilesWithDataCountAndPartialMetadata);
	}

	public void unsetMetadataSuccessfulItemsCount() {
		userBackupThread.unsetDriveMetadataItemsCount();
	}

	public void setPageToken(String pageToken) {
		this.pageToken = pageToken;
	}

	public String getPageToken() {
		return this.pageToken;
	}

	boolean retentionCheck(com.google.api.services.drive.model.File file) {
		// Converts the file's modified time to a Date and lets the collector decide retention.
		return backupCollector.retentionCheck(new Date(file.getModifiedTime().getValue()));
	}
	
	/**
	 * Used as the prefix of every log message from this thread.
	 */
	public String toString() {
		return "Drive" + " " + userBackupThread;
	}

}
