/*
 * Tracks Drive files that failed to back up for one user in one backup, stored as rows of
 * RMPGSuiteBackupWarnings joined to RMPGSuiteBackupOperation on BACKUP_IDENTIFIER.
 * retryPreviousFailedFiles pages through earlier warnings for the same backup id and user,
 * refetches their metadata in batches, passes each fetched file to the parser, and records the
 * files that fail again through addToFailedFiles. New warning rows and the ids of moved files are
 * buffered in two maps and written once 500 build up or when a write is forced. finish forces the
 * last rows out and then, unless the run was terminated, deletes warnings from earlier backup
 * identifiers, so rows still in the buffer are lost if finish is never called.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.api.services.drive.model.File;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TupleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GDriveFailedFilesHandler
{
    private final GDriveBackupThread driveBackupThread;
    /**
     * Keyed by file id, so a second failure of the same file before a flush replaces the earlier
     * row.
     */
    private final HashMap<String, Row> rowsToAdd = CollectionUtil.newHashMapWithExpectedSize(500);
    /**
     * Maps file id to the file's current first parent id, or "-1" when it has no parents.
     * handleFilesModified compares this with the parent at the previous backup point.
     */
    private final HashMap<String, String> filesModified = CollectionUtil.newHashMapWithExpectedSize(500);
    private final GDriveFilesParser parser;
    /**
     * Goes up on each call to addToFailedFiles, including repeat failures of the same file.
     */
    long failedFilesCount = 0;

    GDriveFailedFilesHandler(final GDriveBackupThread driveBackupThread)
    {
        this.driveBackupThread = driveBackupThread;

        parser = new GDriveFilesParser(driveBackupThread);
    }

    void retryPreviousFailedFiles() throws Exception
    {
        GUtil.getLogger().logAPICall(driveBackupThread.toString());
        try
        {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupWarnings"));
            final Join join = new Join("RMPGSuiteBackupWarnings", "RMPGSuiteBackupOperation", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupWarnings", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), driveBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), driveBackupThread.userBackupThread.getUserUniqueId(), QueryConstants.EQUAL));
            // Sorting by the unique id keeps the order fixed, so the ranged pages below neither
            // overlap nor skip rows.
            sq.addSortColumn(new SortColumn(Column.getColumn("RMPGSuiteBackupWarnings", "GSUITE_BACKUP_WARNING_UNIQUE_ID"), true));

            // The full range is used only for the count; each page sets its own range later.
            sq.setRange(DBUtil.FULL_RANGE);
            final double pageSize = 100;
            int start = 0;

            final int totalCount = DBUtil.getCVTableModel(sq).getRowCount();
            // pageSize is a double so the division is not truncated: for example, 250 rows give
            // ceil(2.5) = 3 pages.
            final int pagesCount = (int) Math.ceil(totalCount / pageSize);

            final GRequestUtil.GBatchRequest<GRequestUtil.GFileCallback, File> fileBatchRequest = new GRequestUtil.GBatchRequest<>(driveBackupThread.service, new GRequestUtil.GFileCallback(), driveBackupThread.userBackupThread.errorHandler);
            // One batch request object is reused for every page, and initializeBatch resets it per
            // page.
            fileBatchRequest.initialize();
            while (start < pagesCount)
            {
                if (driveBackupThread.isForceTerminated())
                {
                    return;
                }
                int limit = (int) pageSize;
                // the last page holds only the remainder, unless it is a full page
                if (start == pagesCount - 1 && totalCount % limit != 0)
                {
                    // For example, with 250 rows the third page takes 250 % 100 = 50 rows. With
                    // 300 rows the remainder is 0 and the full 100 is kept.
                    limit = (totalCount % limit);
                }
                // Range offsets start at 1: page 0 covers rows 1–100, and page 2 starts at row
                // 201.
                sq.setRange(new Range(start++ * (int) pageSize + 1, limit));
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                if (!dataObject.isEmpty())
                {
                    //File id, File name
                    final TupleList<String, String> files = new TupleList<>(DBUtil.getRowsCount(dataObject, "RMPGSuiteBackupWarnings"));

                    fileBatchRequest.initializeBatch(true);

                    final Iterator<Row> iterator = dataObject.getRows("RMPGSuiteBackupWarnings");
                    while (iterator.hasNext())
                    {
                        final Row warningRow = iterator.next();

                        final String fileId = (String) warningRow.get("FILE_ID");
                        files.add(fileId, (String) warningRow.get("FILE_NAME"));

                        fileBatchRequest.add(driveBackupThread.service.files().get(fileId).setFields("*"));
                    }
                    fileBatchRequest.execute();
                    for (File file : fileBatchRequest.getCallback().getSuccessfulFiles())
                    {
                        parser.parseFile(file);
                        // The file is recorded as possibly moved; whether its parent really
                        // changed is checked later against the previous backup point.
                        filesModified.put(file.getId(), file.getParents() == null ? "-1" : file.getParents().get(0));

                        // Called after each file so the map is written as soon as it reaches 500
                        // entries, without waiting for the whole page.
                        handleFilesModified(false);
                    }
                    for (final int failedIndex : fileBatchRequest.getFailureMessages().keySet())
                    {
                        GUtil.getLogger().logMessage("severe", driveBackupThread + " Failed to download file " + files.get(failedIndex).getSecond() + "(" + files.get(failedIndex).getFirst() + ")");
                        addToFailedFiles(driveBackupThread.userBackupThread.getUserUniqueId(), files.get(failedIndex).getFirst(), files.get(failedIndex).getSecond(), fileBatchRequest.getFailureMessages().get(failedIndex).getErrorMessage());
                    }
                }
            }
            // Forces out the ids still buffered after the last page.
            handleFilesModified(true);
        }
        finally
        {
            GUtil.getLogger().logMessage("info", driveBackupThread + " - retryPreviousFailedFiles completed");
        }
    }

    private void handleFilesModified(final boolean forceBackup)
    {
        // && binds tighter than ||, so this runs when a forced call has any entries, or when 500
        // or more entries have built up.
        if (forceBackup && filesModified.size() > 0 || filesModified.size() >= 500)
        {
            if (driveBackupThread.isForceTerminated())
            {
                // On termination the pending ids are dropped without indexing.
                filesModified.clear();
                return;
            }
            // Reads the entries recorded at the previous backup point for just these ids, with
            // only the fields the comparison and the rewritten document need.
            final ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getDriveFiles(driveBackupThread.userBackupThread.getUserUniqueId(), driveBackupThread.backupCollector.getBackupId(), driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(filesModified.keySet()), new ArrayList<>(Arrays.asList(new String[]{"id", "last_modified_time", "parent", "mime_type", "file_category"})));

            final long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();
            // The identifier is shifted left with a low bit of 0, which marks a deleted entry:
            // identifier 7 gives 14, while the downloader writes 15 for live data.
            final long deletionIndicatorFlag = (backupIdentifier << 1) | 0;
            final long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();
            final GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

            for (final Map<String, Object> source : itemsAtPrevBackupPoint)
            {
                // An unchanged parent means the file stayed where it was. Otherwise the old entry
                // is indexed again as deleted under the current identifier, which retires the
                // file's old location.
                if (filesModified.get((String) source.get("id")).equals(source.get("parent").toString()))
                {
                    continue;
                }
                source.put("user_unique_id", userUniqueId);
                source.put("type", "file");
                source.put("backup_identifier", backupIdentifier);
                source.put("is_deleted", true);
                source.put("deletion_indicator_flag", deletionIndicatorFlag);

                mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
            }
            filesModified.clear();
        }
    }

    /**
     * Synchronized because it is called both from the retry loop and from download callbacks
     * running on pool threads, and it shares rowsToAdd with flush.
     */
    synchronized void addToFailedFiles(final long userUniqueId, final String fileId, final String fileName, final String errorMessage) throws Exception
    {
        ++failedFilesCount;
        final Row gsuiteBackupWarningRow = new Row("RMPGSuiteBackupWarnings");
        // Fills the row's generated column values before the row is stored.
        DataAccess.generateValues(gsuiteBackupWarningRow);

        gsuiteBackupWarningRow.set("BACKUP_IDENTIFIER", driveBackupThread.backupCollector.getBackupIdentifier());
        gsuiteBackupWarningRow.set("USER_UNIQUE_ID", userUniqueId);
        gsuiteBackupWarningRow.set("FILE_ID", fileId);
        gsuiteBackupWarningRow.set("FILE_NAME", fileName);
        gsuiteBackupWarningRow.set("ERROR_MESSAGE", errorMessage);

        rowsToAdd.put(fileId, gsuiteBackupWarningRow);
        // An unforced flush writes only once 500 rows are buffered.
        flush(false);
    }

    void flush(final boolean forceBackup) throws Exception
    {
        // Same test as in handleFilesModified: a forced call with any rows, or 500 or more rows.
        if (forceBackup && rowsToAdd.size() > 0 || rowsToAdd.size() >= 500)
        {
            final SelectQuery getPrevErrorMsges = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupWarnings"));
            final Join join = new Join("RMPGSuiteBackupWarnings", "RMPGSuiteBackupOperation", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, Join.LEFT_JOIN);
            getPrevErrorMsges.addJoin(join);
            getPrevErrorMsges.addSelectColumn(Column.getColumn("RMPGSuiteBackupWarnings", "*"));
            getPrevErrorMsges.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
            // Finds warnings already stored for these file ids under the current backup
            // identifier.
            getPrevErrorMsges.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), driveBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), driveBackupThread.userBackupThread.getUserUniqueId(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RMPGSuiteBackupWarnings", "FILE_ID"), rowsToAdd.keySet().toArray(new String[0]), QueryConstants.IN))
                    .and(Column.getColumn("RMPGSuiteBackupWarnings", "BACKUP_IDENTIFIER"), driveBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.EQUAL)
            );

            final DataObject dataObject = CommonUtil.getPersistence().get(getPrevErrorMsges);
            if (!dataObject.isEmpty())
            {
                final Iterator<Row> prevErrorMsgRowsIter = dataObject.getRows("RMPGSuiteBackupWarnings");
                Row warningRow;
                while (prevErrorMsgRowsIter.hasNext())
                {
                    warningRow = prevErrorMsgRowsIter.next();
                    // Dropping those files keeps the same file from getting a second warning row
                    // in the same run.
                    rowsToAdd.remove((String) warningRow.get("FILE_ID"));
                }
            }
            final DataObject dataObjectWritable = new WritableDataObject();
            for (Row row : rowsToAdd.values())
            {
                dataObjectWritable.addRow(row);
            }
            // All remaining buffered rows are inserted in a single add call.
            CommonUtil.getPersistence().add(dataObjectWritable);

            rowsToAdd.clear();
        }
    }

    void finish() throws Exception
    {
        // Forced so every failure from this run is stored before older warnings are deleted.
        flush(true);
        if (driveBackupThread.isForceTerminated())
        {
            // A terminated run keeps the older warnings, so their files are still retried next
            // time.
            return;
        }
        final DeleteQuery dq = new DeleteQueryImpl("RMPGSuiteBackupWarnings");
        final Join join = new Join("RMPGSuiteBackupWarnings", "RMPGSuiteBackupOperation", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, Join.LEFT_JOIN);
        dq.addJoin(join);
        // Deletes warnings from earlier identifiers of this backup and user. Files that failed
        // again already have a row under the current identifier, and files that succeeded on retry
        // drop out of the list.
        dq.setCriteria(new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"), driveBackupThread.backupCollector.getBackupId(), QueryConstants.EQUAL)
                .and(Column.getColumn("RMPGSuiteBackupWarnings", "USER_UNIQUE_ID"), driveBackupThread.userBackupThread.getUserUniqueId(), QueryConstants.EQUAL)
                .and(Column.getColumn("RMPGSuiteBackupWarnings", "BACKUP_IDENTIFIER"), driveBackupThread.backupCollector.getBackupIdentifier(), QueryConstants.LESS_THAN));

        CommonUtil.getPersistence().delete(dq);
    }
}
