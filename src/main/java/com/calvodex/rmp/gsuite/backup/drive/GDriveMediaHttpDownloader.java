/*
 * Downloads one backed-up Drive item into a local file as a worker task. runTask picks the request
 * from the fileDetails JSON, switches the client's media downloader to chunked mode and attaches a
 * ProgressListener. It then hands the request to GRequestUtil to stream into the file. The
 * listener passes each newly received byte count to the storage layer and aborts the transfer by
 * throwing when the worker is terminated. Any failure is kept in errorMessage for the caller,
 * alongside getFileDetails and getFileName.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class GDriveMediaHttpDownloader extends GBackupWorkerThread {

	private final Drive service;
	private final JSONObject fileDetails;
	private final Long repositoryId;
	private final File file;
	private final GErrorHandlerAPI.ErrorHandler errorHandler;
	/**
	 * Stays null unless runTask caught an exception.
	 */
	private String errorMessage = null;

	public GDriveMediaHttpDownloader(Drive service, JSONObject fileDetails, Long repositoryId, File file,
			GErrorHandlerAPI.ErrorHandler errorHandler) {
		super();
		this.service = service;
		this.fileDetails = fileDetails;
		this.repositoryId = repositoryId;
		this.file = file;
		this.errorHandler = errorHandler;
	}

	@Override
	public void runTask() {
		try {
			if (this.isForceTerminated())
				return;

			String fileId = fileDetails.optString("fileId"), revisionId = fileDetails.optString("revisionId");
			int fileCategory = fileDetails.optInt("fileCategory");
			// Only the key's presence counts, not its value.
			boolean isHeadRevision = fileDetails.has("isHeadRevision");

			AbstractGoogleClientRequest<?> request;
			// GSUITE_DOCUMENT files cannot be fetched as raw media, so they are exported to the
			// recorded export MIME type. Otherwise the head revision is read through files().get
			// and older revisions through revisions().get.
			if (fileCategory == GConstants.DriveFileCategory.GSUITE_DOCUMENT)
				request = service.files().export(fileId, fileDetails.optString("exportMimeType"));
			else {
				if (isHeadRevision)
					request = service.files().get(fileId).setAlt("media");
				else
					request = service.revisions().get(fileId, revisionId).setAlt("media");
			}

			((DriveRequest<?>) request).getMediaHttpDownloader().setDirectDownloadEnabled(false);
			((DriveRequest<?>) request).getMediaHttpDownloader().setChunkSize(4194304);
			((DriveRequest<?>) request).getMediaHttpDownloader().setProgressListener(new ProgressListener(this, request.getClass()));
			LogWriter.gsuite.severe("fileDetails.toString()");
			LogWriter.gsuite.severe(fileDetails.toString());

			// The request already carries the chunked downloader and listener, so progress is
			// reported per 4194304-byte (4 MiB) chunk and the download can stop between chunks.
			GRequestUtil.executeAndDownloadTo(request, file, errorHandler);
		} catch (Exception e) {
			// Kept for getErrorMessage; terminate then ends the task with the exception.
			this.errorMessage = getErrorsList(e).getErrorMessage();
			this.terminate(e);
		}
	}

	public JSONObject getFileDetails() {
		return fileDetails;
	}

	public String getFileName() {
		return file.getAbsolutePath();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Called by the media downloader as chunks arrive. It tracks the running total so each call
	 * knows how many bytes are new.
	 */
	private static class ProgressListener implements MediaHttpDownloaderProgressListener {
		private final GDriveMediaHttpDownloader downloader;
		private final Class<?> requestType;
		/**
		 * The byte total seen at the previous callback.
		 */
		private long bytesDownloaded = 0L;

		ProgressListener(GDriveMediaHttpDownloader downloader, Class<?> requestType) {
			this.downloader = downloader;
			this.requestType = requestType;
		}

		@Override
		public void progressChanged(MediaHttpDownloader mediaHttpDownloader) throws IOException {
			try {
				long newBytesDownloaded = mediaHttpDownloader.getNumBytesDownloaded();
				long bytes = newBytesDownloaded - bytesDownloaded;
				// A total smaller than the last one is treated as a restart, so the whole new
				// total is charged. For example, last 8 MiB and now 4 MiB gives 4 MiB rather than
				// a negative count.
				if (bytes < 0) bytes = newBytesDownloaded;
				// The new byte count goes to the storage layer's pause-for-write call before the
				// total is recorded. An exception in this block leaves the download running.
				StorageManagedNative.pauseForWrite(this.downloader.repositoryId, bytes);
				this.bytesDownloaded = newBytesDownloaded;
			} catch (Exception e) {
			}

			try {
				// The thrown IOException is passed on to the downloader, so a termination here
				// stops the download.
				if (downloader.isForceTerminated())
					throw new IOException("GDriveMediaHttpDownloader terminated");
				// While chunks are still pending and some data has arrived, the error handler is
				// consulted with the request class. A non-IO exception from it is wrapped, so the
				// downloader always receives an IOException.
				if (mediaHttpDownloader.getDownloadState() != MediaHttpDownloader.DownloadState.MEDIA_COMPLETE) {
					if(mediaHttpDownloader.getNumBytesDownloaded() > 0)
						GErrorHandlerAPI.checkForCurrentState(this.downloader.errorHandler, this.requestType);
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}
