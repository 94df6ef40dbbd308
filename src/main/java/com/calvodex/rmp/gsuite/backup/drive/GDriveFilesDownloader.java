/*
 * Runs Drive content downloads for one backup thread on the shared download/upload pool and
 * finishes each one through a callback. addToFilesToBeDownloaded wraps the file details in a
 * downloader that writes to a newly generated temp file, records it in runningDownloaderThreads,
 * and submits it. The callback encrypts and moves a successful download into the backup path and
 * indexes its location, or hands a failure to the failed-files handler, and it always removes the
 * downloader from the set afterwards. waitForCompletion polls that set until it is empty. Any
 * exception during submission or in the callback terminates the whole backup thread.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class GDriveFilesDownloader
{
    private final GDriveBackupThread driveBackupThread;
    private final FileDownloadCallBack callBack;
    private final FileNameGenerator fileNameGenerator;
    /**
     * Downloaders that have been submitted but whose callback has not yet finished. It is changed
     * from the submitting thread and from pool threads, always under its own lock.
     */
    final HashSet<GDriveMediaHttpDownloader> runningDownloaderThreads = new HashSet<>();

    GDriveFilesDownloader(final GDriveBackupThread driveBackupThread)
    {
        this.driveBackupThread = driveBackupThread;
        this.callBack = new FileDownloadCallBack(driveBackupThread, this);
        // Temp file names are generated inside filesDataBackupPathTemp; the callback later moves
        // each file to filesDataBackupPath.
        this.fileNameGenerator = new FileNameGenerator(driveBackupThread.filesDataBackupPathTemp);
    }

    void addToFilesToBeDownloaded(final JSONObject fileDetails)
    {
        // Once the thread is terminated, no new downloads are submitted.
        if (driveBackupThread.isForceTerminated())
        {
            return;
        }
        try
        {
            final GDriveMediaHttpDownloader gDriveMediaHttpDownloader = new GDriveMediaHttpDownloader(driveBackupThread.service, fileDetails, driveBackupThread.backupCollector.getMetaRepositoryId(), new File(driveBackupThread.filesDataBackupPathTemp, fileNameGenerator.generateFileName()), driveBackupThread.userBackupThread.errorHandler);
            gDriveMediaHttpDownloader.setCallback(callBack);
            // The downloader is added before it is handed to the pool, so its callback always
            // finds it in the set when it calls remove.
            synchronized (runningDownloaderThreads)
            {
                runningDownloaderThreads.add(gDriveMediaHttpDownloader);
            }
            try
            {
                GUtil.getFileDownloadUploadThreadPool().runTask(gDriveMediaHttpDownloader);
            }
            catch (Exception ex)
            {
                // If submission fails the callback will never run, so the downloader is removed
                // here; otherwise waitForCompletion would wait on it forever.
                synchronized (runningDownloaderThreads)
                {
                    runningDownloaderThreads.remove(gDriveMediaHttpDownloader);
                }
                throw ex;
            }
        }
        catch (Exception ex)
        {
            // Any failure to create or submit a download terminates the whole backup thread.
            driveBackupThread.terminate(ex);
        }
    }

    void waitForCompletion()
    {
        // Ends only when every callback has removed its downloader. Termination does not end the
        // wait; it only asks running downloaders to stop.
        while (runningDownloaderThreads.size() > 0)
        {
            if (driveBackupThread.isForceTerminated())
            {
                synchronized (runningDownloaderThreads)
                {
                    for (GDriveMediaHttpDownloader downloader : runningDownloaderThreads)
                    {
                        // terminate is sent again on every one-second pass while the thread stays
                        // terminated and downloaders remain.
                        downloader.terminate();
                    }
                }
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {}
        }
    }

    private static class FileDownloadCallBack implements Callback
    {
        private final GDriveBackupThread driveBackupThread;
        private final GDriveFilesDownloader downloader;

        FileDownloadCallBack(final GDriveBackupThread driveBackupThread, final GDriveFilesDownloader downloader)
        {
            this.driveBackupThread = driveBackupThread;
            this.downloader = downloader;
        }

        @Override
        public void call(WorkerThread runnableTask)
        {
            // The cast holds because this callback is attached only to GDriveMediaHttpDownloader
            // instances.
            final GDriveMediaHttpDownloader driveMediaHttpDownloader = (GDriveMediaHttpDownloader) runnableTask;

            try
            {
                final JSONObject fileDetails = driveMediaHttpDownloader.getFileDetails();

                if (driveMediaHttpDownloader.isSuccessful())
                {
                    final String fileName = driveMediaHttpDownloader.getFileName();
                    // The recorded size is the downloaded content length plus the metadataSize
                    // from fileDetails; if that key is missing, getInt throws and the thread is
                    // terminated.
                    final long fileSize = new File(fileName).length() + fileDetails.getInt("metadataSize");

                    final JSONObject jsonObject = StorageManagedNative.encryptAndMoveFile(driveBackupThread.backupCollector.getRepositoryId(), driveBackupThread.filesDataBackupPath, fileName, driveBackupThread.backupCollector.getSecretKey());
                    if (jsonObject.has("errorMessage"))
                    {
                        GUtil.getLogger().logMessage("severe", driveBackupThread + " Error while moving backup data - " + jsonObject.get("errorMessage"));
                        // A failed move fails the whole backup, not just this file.
                        driveBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                        return;
                    }
                    final long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();
                    final GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

                    final HashMap<String, Object> source = new HashMap<>();
                    source.put("user_unique_id", driveBackupThread.userBackupThread.getUserUniqueId());
                    source.put("backup_identifier", backupIdentifier);
                    source.put("file_path", jsonObject.optString("FILE_PATH"));
                    source.put("path_id", jsonObject.optString("PATH_ID"));
                    source.put("is_deleted", false);
                    // A low bit of 1 marks live data: identifier 7 gives 15, while deleted entries
                    // from the failed-files handler get 14.
                    source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1L);
                    source.put("size", fileSize);

                    // The same source map is used for up to two documents, a revision entry when
                    // docId is present and a file entry for the head revision, with type and id
                    // set for each.
                    if (fileDetails.has("docId"))
                    {
                        source.put("type", "revision_binary_data");
                        source.put("id", fileDetails.optString("docId"));
                        mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
                    }
                    if (fileDetails.optBoolean("isHeadRevision", false))
                    {
                        source.put("type", "file_binary_data");
                        source.put("id", fileDetails.optString("fileDocId"));
                        mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
                        // The file totals count only head revisions; older revisions go to the
                        // separate revision totals.
                        driveBackupThread.setSuccessfulFilesWithBinaryDataCount(1);
                        driveBackupThread.setSuccessfulFilesWithBinaryDataSize(fileSize);
                    }
                    else
                    {
                        driveBackupThread.setSuccessfulFilesWithBinaryDataCountRevision(1);
                        driveBackupThread.setSuccessfulFilesWithBinaryDataSizeRevision(fileSize);
                    }
                }
                else
                {
                    GUtil.getLogger().logMessage("severe", driveBackupThread + " Failed to download file " + fileDetails.getString("fileName") + "(" + fileDetails.getString("fileId") + ")");
                    // The failure is buffered with the downloader's error message and written in
                    // batches of 500 or at finish.
                    driveBackupThread.failedFilesHandler.addToFailedFiles(driveBackupThread.userBackupThread.getUserUniqueId(), fileDetails.getString("fileId"), fileDetails.getString("fileName"), driveMediaHttpDownloader.getErrorMessage());
                }
            }
            catch (Exception ex)
            {
                driveBackupThread.terminate(ex);
            }
            finally
            {
                // Runs on success, on failure, and on an exception, so waitForCompletion can
                // always finish.
                synchronized (downloader.runningDownloaderThreads)
                {
                    downloader.runningDownloaderThreads.remove(driveMediaHttpDownloader);
                }
            }
        }
    }
}
