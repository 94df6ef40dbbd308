/*
 * Runs the revision stage of a Drive backup on two threads. The calling thread pages through files
 * queued by the files parser (temp table category 3, sub-category 10), lists each file's revisions
 * from Drive and compares them with the revisions indexed at the previous backup point. New or
 * changed revisions go to the revisions parser, and files whose head revision was not sent reuse
 * the previous binary data. Previously indexed revisions that are no longer listed are indexed as
 * deleted. A worker thread, started first, drains revisions queued for download (sub-category 11)
 * in groups of 10 through the files downloader. The volatile finish flag, set when the scan ends,
 * tells the worker to drain what is left and stop, and backupRevisions waits for it.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.adventnet.persistence.Row;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TripleList;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GDriveFilesRevisionsBackup
{
    private final GDriveBackupThread driveBackupThread;

    private final GDriveRevisionsParser driveRevisionsParser;

    private final GDriveFilesDownloader driveFilesDownloader;

    /**
     * Written by the calling thread in backupRevisions and read by the download worker, hence
     * volatile.
     */
    private volatile boolean finishDownloadingFilesRevisions = false;
    /**
     * Pairs of file id and queued metadata awaiting a revision check; processed once 100 are
     * buffered.
     */
    private final TupleList<String, JSONObject> filesToBeChecked = new TupleList<>(100);
    /**
     * Maps file id to the current file document id for files whose head revision was not sent to
     * the parser; flushed at 500 entries.
     */
    private final HashMap<String, String> filesWithRevisionsNotModified = new HashMap<>();
    /**
     * Pairs of revision id and file id that were indexed at the previous backup point but not
     * listed now; flushed at 500 entries.
     */
    private final TupleList<String, String> revisionsDeleted = new TupleList<>(600);

    GDriveFilesRevisionsBackup(GDriveBackupThread driveBackupThread)
    {
        this.driveBackupThread = driveBackupThread;

        driveRevisionsParser = new GDriveRevisionsParser(driveBackupThread);

        driveFilesDownloader = new GDriveFilesDownloader(driveBackupThread);
    }

    /**
     * Must run after the files parser has queued its rows. The worker starts before the scan so
     * downloads proceed while revisions are still being checked. The finally block tells the
     * worker to finish and waits for it even when the scan fails or returns early on termination.
     */
    void backupRevisions()
    {
        GUtil.getLogger().logAPICall(driveBackupThread.toString());

        GBackupWorkerThread downloadWorkerThread = startDownloadingFilesRevisions();

        try
        {
            GBackupTempTableDumper tempTableDumper = driveBackupThread.backupCollector.getTempTableDumper();

            // Flushes buffered rows so that the count and the page reads below see every file the
            // parser queued.
            tempTableDumper.flush();

            final double PAGE_SIZE = 100.0;

            int pageNo = 0;
            // files queued by the files parser (category 3, sub-category 10)
            int totalCount = tempTableDumper.getCount(driveBackupThread.userBackupThread.getUserUniqueId(), 3, 10);
            // Example: 250 queued files give 3 pages; pages 0 and 1 read 100 rows each, and the
            // last reads 250 - 2*100 = 50.
            int totalPages = (int) Math.ceil(totalCount / PAGE_SIZE);

            while(pageNo < totalPages)
            {
                if(driveBackupThread.isForceTerminated())
                    return;

                int size = (int) PAGE_SIZE;
                if(pageNo == totalPages - 1)
                    size = totalCount - pageNo * (int) PAGE_SIZE;

                // The start position is pageNo*100+1, so pages begin at 1, 101, 201 and so on;
                // pageNo is advanced inside the same expression.
                Iterator<Row> rows = tempTableDumper.getRows(driveBackupThread.userBackupThread.getUserUniqueId(),
                        3, 10, pageNo++ * (int) PAGE_SIZE + 1, size,
                        null, null);

                while(rows.hasNext()){
                    Row row = rows.next();
                    JSONObject metaData = new JSONObject((String) row.get("META_DATA"));
                    filesToBeChecked.add(row.get("OBJ_ID").toString(), metaData);

                    // Called after every row, but it only does work once 100 files are buffered.
                    checkFileRevisions(false);
                }
            }
            // The order matters: the final forced check can still add to the unmodified-files and
            // deleted-revisions buffers, which the next two forced calls then drain below their
            // 500 thresholds.
            checkFileRevisions(true);
            handleFilesWithRevisionsNotModified(true);
            handleRevisionsDeleted(true);

            driveBackupThread.unsetMetadataSuccessfulItemsCount();
        }
        catch (Exception exp)
        {
            driveBackupThread.terminate(exp);
        }
        finally {
            GUtil.getLogger().logMessage("info", driveBackupThread+" - backupRevisions completed");

            // Set even when the scan failed, so the worker always drains the remaining queued
            // revisions and exits, letting the wait below return.
            finishDownloadingFilesRevisions = true;

            GUtil.getLogger().logMessage("info", driveBackupThread+" - waiting for files binary data download to complete...");
            downloadWorkerThread.awaitCompletion();
            GUtil.getLogger().logMessage("info", driveBackupThread+" - files binary data download completed");
        }
    }

    /**
     * Returns without work unless 100 or more files are buffered, or forceDownload is set and at
     * least one file is buffered. With 40 buffered, a normal call returns and a forced call
     * proceeds.
     */
    private void checkFileRevisions(boolean forceDownload)
    {
        if((!forceDownload || filesToBeChecked.size() <= 0) && filesToBeChecked.size() < 100)
            return;

        if(driveBackupThread.isForceTerminated())
        {
            filesToBeChecked.clear();
            return;
        }

        try{
            // Fetches the revisions indexed for these files at the last backup point, with only
            // the id, file id and modified time needed for the comparison.
            ArrayList<Map<String, Object>> revisions = GItemsExplorerServer.getDriveFileRevisions(driveBackupThread.userBackupThread.getUserUniqueId(),
                    driveBackupThread.backupCollector.getBackupId(),
                    driveBackupThread.backupCollector.getLastBackupIdentifier(), filesToBeChecked.getFirstsIterableWithSize(),
                    new ArrayList<>(Arrays.asList("id", "file_id", "last_modified_time")));

            TripleList<String, String, Long> revisionsAtPreviousBackupPoint = new TripleList<>(revisions.size());

            for(Map<String, Object> revision : revisions)
            {
                String fileId = revision.get("file_id").toString();

                revisionsAtPreviousBackupPoint.add((String) revision.get("id"), fileId,
                        Long.parseLong(revision.get("last_modified_time").toString()));
            }

            // Sorting by revision id and then file id is required for
            // binarySearchBasedOnFirstAndSecond below.
            revisionsAtPreviousBackupPoint.sortBasedOnFirstAndSecond();

            ArrayList<Integer> toRemoveIndices = new ArrayList<>(revisionsAtPreviousBackupPoint.size());

            for(int i = 0; i < filesToBeChecked.size(); i++)
            {
                String fileId = filesToBeChecked.get(i).getFirst();
                String headRevisionId = null;
                // Stays null when the queued metadata has no head revision id; it is then fetched
                // from Drive after the listing succeeds.
                headRevisionId = filesToBeChecked.get(i).getSecond().optString("headRevisionId", headRevisionId);
                String fileDocId = filesToBeChecked.get(i).getSecond().getString("fileDocId");
                String fileName = filesToBeChecked.get(i).getSecond().getString("fileName");

                boolean headRevisionGoingToBeBackedUp = false;

                if(driveBackupThread.isForceTerminated())
                    break;

                Drive.Revisions.List request = driveBackupThread.service.revisions().list(fileId)
                                                .setPageSize(500)
                                                .setFields("*");

                RevisionList response;

                try{
                    response = GRequestUtil.execute(request, driveBackupThread.userBackupThread.errorHandler);
                }
                catch (GoogleJsonResponseException exp)
                {
                    // Only these two errors are tolerated. The queued row is keyed by the head
                    // revision id, or by an empty string when it is unknown, and the file is
                    // counted and skipped. Any other error is rethrown to the outer catch, which
                    // terminates the backup.
                    GErrorHandlerAPI.BackupErrorsList errorsList = new GErrorHandlerAPI.BackupErrorsList(exp);

                    // revisions cannot be listed: queue only the head revision for download
                    if(errorsList.contains(GErrorHandlerAPI.GLOBAL_INSUFFICIENT_FILE_PERMISSIONS) ||
                            errorsList.contains(GErrorHandlerAPI.FILE_REVISION_NOT_SUPPORTED))
                    {
                        JSONObject metadata = new JSONObject();
                        metadata.put("fileId", fileId);
                        metadata.put("fileName", fileName);
                        metadata.put("mimeType", filesToBeChecked.get(i).getSecond().getString("mimeType"));
                        metadata.put("fileCategory", filesToBeChecked.get(i).getSecond().getInt("fileCategory"));
                        metadata.put("isHeadRevision", true);
                        metadata.put("fileDocId", fileDocId);
                        metadata.put("metadataSize", filesToBeChecked.get(i).getSecond().getLong("metadataSize"));
                        metadata.put("exportMimeType", filesToBeChecked.get(i).getSecond().optString("exportMimeType"));
                        driveBackupThread.backupCollector.getTempTableDumper()
                                .addRow(driveBackupThread.userBackupThread.getUserUniqueId(),
                                        (headRevisionId == null) ? "" : headRevisionId,
                                        3, 11,
                                        metadata.toString());
                        driveBackupThread.setSuccessfulFilesWithBinaryDataCountPartialMetadata(1);
                        continue;
                    }
                    else{
                        throw exp;
                    }
                }

                if(headRevisionId == null){
                    // The revision named "head" is fetched only for its id, so the loop below can
                    // tell which listed revision is the head.
                    Revision headRevision = GRequestUtil.execute(driveBackupThread.service
                            .revisions().get(fileId, "head")
                            .setFields("id"), driveBackupThread.userBackupThread.errorHandler);
                    headRevisionId = headRevision.getId();
                }

                String pageToken = null;

                while(response.getRevisions() != null && !driveBackupThread.isForceTerminated())
                {
                    driveRevisionsParser.initializeBatch();
                    for(Revision revision : response.getRevisions())
                    {
                        String revisionId = revision.getId();
                        // A hit means the revision was indexed at the previous backup point. It is
                        // re-parsed only if its modified time differs, and its index is recorded
                        // so that it is not later treated as deleted. A miss means a new revision,
                        // which is always parsed.
                        int index = revisionsAtPreviousBackupPoint.binarySearchBasedOnFirstAndSecond(revisionId,
                                fileId);
                        boolean modified = true;
                        if(index >= 0)
                        {
                            Long lastModifiedTime = revisionsAtPreviousBackupPoint.get(index).getThird();
                            modified = !lastModifiedTime.equals(revision.getModifiedTime().getValue());
                            toRemoveIndices.add(index);
                        }
                        if(modified)
                        {
                            driveRevisionsParser.parseRevision(fileId, fileName, revision,
                                    revisionId.equals(headRevisionId), fileDocId);
                            // Records whether the head revision was sent to the parser on any
                            // page. If it never was, the file is handled by reusing the previous
                            // binary data.
                            headRevisionGoingToBeBackedUp = headRevisionGoingToBeBackedUp ||
                                    revisionId.equals(headRevisionId);
                        }
                    }
                    // The parser's batch state is reset for every page, so a failure on any page
                    // stops the backup here.
                    if(!driveRevisionsParser.isBatchSuccessful()){
                        driveBackupThread.terminate(driveRevisionsParser.getFailureMessage());
                        return;
                    }
                    if(response.getNextPageToken() != null)
                    {
                        pageToken = response.getNextPageToken();
                    }
                    else{
                        break;
                    }

                    // The same request object is reused with the next page token, keeping the page
                    // size and fields set above.
                    response = GRequestUtil.execute(request.setPageToken(pageToken), driveBackupThread.userBackupThread.errorHandler);
                }

                // Buffered here and flushed by the handler once 500 files are waiting.
                if(!headRevisionGoingToBeBackedUp){
                    filesWithRevisionsNotModified.put(fileId, fileDocId);
                    handleFilesWithRevisionsNotModified(false);
                }
            }
            // revisions of the previous backup point that no longer exist
            revisionsAtPreviousBackupPoint.remove(toRemoveIndices);
            // Example: if the previous point held r1, r2 and r3 for a file and only r1 and r3 were
            // matched, r2 remains after the removal and is queued as deleted.
            for(int i = 0; i < revisionsAtPreviousBackupPoint.size(); i++)
            {
                revisionsDeleted.add(revisionsAtPreviousBackupPoint.get(i).getFirst(),
                        revisionsAtPreviousBackupPoint.get(i).getSecond());
            }
        }
        catch (Exception exp)
        {
            driveBackupThread.terminate(exp);
        }

        // The buffer is cleared even after an exception has terminated the backup. Deleted
        // revisions are flushed here only once 500 are buffered.
        filesToBeChecked.clear();
        handleRevisionsDeleted(false);
    }

    private void handleFilesWithRevisionsNotModified(boolean forceDump)
    {

        // Runs once 500 files are buffered, or earlier when forced with at least one.
        if((!forceDump || filesWithRevisionsNotModified.size() <= 0) && filesWithRevisionsNotModified.size() < 500)
            return;

        if(driveBackupThread.isForceTerminated())
        {
            filesWithRevisionsNotModified.clear();
            return;
        }

        // Looks up the file documents indexed at the previous backup point for these file ids,
        // giving a map from previous document id to file id.
        ArrayList<Map<String, Object>> filesAtPrevBackupPoint = GItemsExplorerServer.getDriveFiles(driveBackupThread.userBackupThread.getUserUniqueId(),
                driveBackupThread.backupCollector.getBackupId(),
                driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(filesWithRevisionsNotModified.keySet()),
                new ArrayList<String>(Collections.singletonList("id")));

        HashMap<String, String> fileDocIdVsFileIdPrev = CollectionUtil.newHashMapWithExpectedSize(filesAtPrevBackupPoint.size());

        for(Map<String, Object> source : filesAtPrevBackupPoint)
        {
            fileDocIdVsFileIdPrev.put((String) source.get("docId"), (String) source.get("id"));
        }

        // Fetches the file_binary_data documents of those previous file documents; each one's id
        // is the previous file document id.
        ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getDriveFilesBinaryData(driveBackupThread.userBackupThread.getUserUniqueId(),
                driveBackupThread.backupCollector.getBackupId(),
                driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(fileDocIdVsFileIdPrev.keySet()),
                "file_binary_data", null, false);

        long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();

        // Low bit 1 marks the copied data as present; backupIdentifier 5 gives 11.
        long deletionIndicatorFlag = backupIdentifier << 1 | 1;
        long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();
        GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

        // binary data of the previous backup point is reused for the current backup
        for(Map<String, Object> source : itemsAtPrevBackupPoint)
        {
            // Re-points the copy at the current file document: the previous document id maps to a
            // file id through fileDocIdVsFileIdPrev, and the file id maps to the current document
            // id through filesWithRevisionsNotModified.
            source.put("id", filesWithRevisionsNotModified.get(fileDocIdVsFileIdPrev.get((String) source.get("id"))));
            source.put("user_unique_id", userUniqueId);
            source.put("type", "file_binary_data");
            source.put("backup_identifier", backupIdentifier);
            source.put("is_deleted", false);
            source.put("deletion_indicator_flag", deletionIndicatorFlag);

            mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true)
                    .setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
            driveBackupThread.setSuccessfulFilesWithBinaryDataCount(1);
            // Each reused binary document counts toward the backed-up totals; its size field is
            // parsed from its string form.
            driveBackupThread.setSuccessfulFilesWithBinaryDataSize(Long.parseLong(source.get("size").toString()));
        }

        filesWithRevisionsNotModified.clear();
    }

    private void handleRevisionsDeleted(boolean forceDump)
    {
        if((!forceDump || revisionsDeleted.size() <= 0) && revisionsDeleted.size() < 500)
            return;

        if(driveBackupThread.isForceTerminated())
        {
            revisionsDeleted.clear();
            return;
        }

        long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();

        // Low bit 0 marks deletion: backupIdentifier 5 gives 10, against 11 for present items.
        long deletionIndicatorFlag = backupIdentifier << 1;
        long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();

        GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

        for(int i = 0; i < revisionsDeleted.size(); ++i){
            HashMap<String, Object> source = new HashMap<>();

            source.put("id", revisionsDeleted.get(i).getFirst());
            source.put("file_id", revisionsDeleted.get(i).getSecond());
            source.put("user_unique_id", userUniqueId);
            source.put("type", "revision");
            source.put("backup_identifier", backupIdentifier);
            source.put("is_deleted", true);
            source.put("deletion_indicator_flag", deletionIndicatorFlag);

            mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true)
                    .setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
        }
        revisionsDeleted.clear();
    }

    /**
     * Starts the download worker on a new thread and returns it so backupRevisions can wait on it.
     * Each pass reads the finish flag, then flushes and counts the sub-category 11 rows. It
     * processes up to 10 rows when at least 10 are queued, or when finishing with any left.
     * Otherwise it stops if finishing, or sleeps a minute, so the final drain can start up to a
     * minute after the flag is set.
     */
    private GBackupWorkerThread startDownloadingFilesRevisions()
    {
        GBackupWorkerThread workerThread = new GBackupWorkerThread() {
            @Override
            public void runTask() {
                try {
                    GBackupTempTableDumper tempTableDumper = driveBackupThread.backupCollector.getTempTableDumper();
                    int pageSize = 10;
                    while(!driveBackupThread.isForceTerminated()) {
                        // The flag is read before the flush and count, so rows queued before it
                        // flips are always counted and drained.
                        boolean finish = finishDownloadingFilesRevisions;

                        tempTableDumper.flush();

                        // revisions queued for download (category 3, sub-category 11)
                        int totalCount = tempTableDumper.getCount(driveBackupThread.userBackupThread.getUserUniqueId(),
                                3, 11);

                        if(totalCount >= pageSize || (finish && totalCount > 0))
                        {
                            // Reading from offset 0 works because each processed group is deleted
                            // before the next pass, so every read starts at unprocessed rows.
                            Iterator<Row> rows = tempTableDumper.getRows(driveBackupThread.userBackupThread.getUserUniqueId(),
                                    3, 11,
                                    0, Math.min(totalCount, pageSize), null, null);
                            ArrayList<Long> toDelete = new ArrayList<>(Math.min(totalCount, pageSize));
                            while(rows.hasNext())
                            {
                                Row row = rows.next();
                                toDelete.add((Long) row.get("UNIQUE_ID"));
                                JSONObject data = new JSONObject(row.get("META_DATA").toString())
                                        .put("revisionId", row.get("OBJ_ID"));
                                driveFilesDownloader.addToFilesToBeDownloaded(data);
                            }
                            // Rows are deleted only after the downloader reports completion, so
                            // queued rows stay in the table while their downloads run.
                            driveFilesDownloader.waitForCompletion();

                            tempTableDumper.deleteEntries(toDelete);
                        }
                        else if(finish){
                            break;
                        }
                        else{
                            Thread.sleep( 60 * 1000);
                        }
                    }
                }
                catch (Exception exp)
                {
                    // A failure in the worker terminates the whole drive backup; backupRevisions
                    // still returns once the worker's task ends.
                    driveBackupThread.terminate(exp);
                }
            }
        };
        new Thread(workerThread).start();

        return workerThread;
    }
}
