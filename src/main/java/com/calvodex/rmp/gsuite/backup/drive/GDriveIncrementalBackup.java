/*
 * Applies a batch of Drive change records to an incremental backup. Removed changes queue the file
 * id in filesDeleted. Other changes queue id to first parent in filesModified and are parsed. Each
 * queue is flushed at 500 entries, and finish flushes whatever remains of both before backing up
 * revisions. A flush looks up the files' entries at the last backup point and indexes deletion
 * copies stamped with the current backup identifier.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.services.drive.model.Change;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GDriveIncrementalBackup {
	
	private final GDriveBackupThread driveBackupThread;
	private final GDriveFilesParser parser;
	private final GDriveFilesRevisionsBackup filesRevisionsBackup;
	
	private final HashMap<String, String> filesModified = CollectionUtil.newHashMapWithExpectedSize(500); //FileId -> ParentId
	/**
	 * File ids of removed changes, flushed in groups of 500 by handleFilesDeleted.
	 */
	private final ArrayList<String> filesDeleted = new ArrayList<>(); //FileId

	GDriveIncrementalBackup(GDriveBackupThread driveBackupThread) {
		this.driveBackupThread = driveBackupThread;
		this.parser = new GDriveFilesParser(driveBackupThread);
		this.filesRevisionsBackup = new GDriveFilesRevisionsBackup(driveBackupThread);
		filesDeleted.ensureCapacity(500);
	}
	
	void addToFilesToBeBackedUp(Collection<Change> files) {
		this.parser.initializeBatch();
		for (Change file: files) {
			// A removed change is only queued for deletion and never parsed; only its file id is
			// read.
			if(file.getRemoved()) {
				filesDeleted.add(file.getFileId());
				handleFilesDeleted(false);
				continue;
			}
			
			// Only the first parent is kept, or "-1" when there is none. It is later compared with
			// the parent stored at the last backup point.
			filesModified.put(file.getFile().getId(),
					file.getFile().getParents() == null ? "-1" : file.getFile().getParents().get(0));
			handleFilesModified(false);
			
			this.parser.parseFile(file.getFile());
		}
		// Checked once after the whole batch, so a parse failure stops the backup only after every
		// change was handled.
		if(!this.parser.isBatchSuccessful())
			this.driveBackupThread.terminate(this.parser.getFailureMessage());
	}
	
	public void finish() {
		// Both queues are flushed even when below 500, so no pending change is left unprocessed
		// before revisions run.
		handleFilesModified(true);	
		handleFilesDeleted(true);
		
		this.filesRevisionsBackup.backupRevisions();
	}

	private void handleFilesModified(boolean forceBackup) {
		// A forced flush needs at least one entry; otherwise 500 queued ids trigger it.
		if((forceBackup && filesModified.size() > 0) || filesModified.size() >= 500) {
			if(this.driveBackupThread.isForceTerminated()) {
				this.filesModified.clear();
				return;
			}
			
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getDriveFiles(this.driveBackupThread.userBackupThread.getUserUniqueId(), this.driveBackupThread.backupCollector.getBackupId(), this.driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(this.filesModified.keySet()), new ArrayList<>(Arrays.asList("id", "last_modified_time", "parent", "mime_type", "file_category")));
			
			long backupIdentifier = this.driveBackupThread.backupCollector.getBackupIdentifier();
			long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;
			long userUniqueId = this.driveBackupThread.userBackupThread.getUserUniqueId();

			GESDumper mailboxContentDumper = this.driveBackupThread.backupCollector.getMailboxContentDumper();
					
			// A moved file's old entry gets deletion_indicator_flag equal to twice the current
			// identifier, so identifier 6 gives 12.
			for (Map<String, Object> source : itemsAtPrevBackupPoint) {
				//For no change in parent, don't mark the previous entry as deleted
				if(this.filesModified.get((String) source.get("id")).equals(source.get("parent").toString()))
					continue;
				
				source.put("user_unique_id", userUniqueId);
				source.put("type", "file");
				source.put("backup_identifier", backupIdentifier);
				source.put("is_deleted", true);
				source.put("deletion_indicator_flag", deletionIndicatorFlag);
				
				mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.driveBackupThread.userBackupThread.indexedDocsCountContent);
			}
			
			filesModified.clear();
		}
	}

	private void handleFilesDeleted(boolean forceDump) {
		// Every entry found at the last backup point for the queued ids is marked deleted, with no
		// parent comparison.
		if((forceDump && this.filesDeleted.size() > 0) || this.filesDeleted.size() >= 500) {
			if(this.driveBackupThread.isForceTerminated()) {
				this.filesDeleted.clear();
				return;
			}
			
			// Any lookup or indexing failure terminates the backup with the exception, and the
			// queue is still cleared afterwards.
			try {
				long backupIdentifier = this.driveBackupThread.backupCollector.getBackupIdentifier();
				long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;
				long userUniqueId = this.driveBackupThread.userBackupThread.getUserUniqueId();
				
				GESDumper mailboxContentDumper = this.driveBackupThread.backupCollector.getMailboxContentDumper();
				
				ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getDriveFiles(this.driveBackupThread.userBackupThread.getUserUniqueId(), this.driveBackupThread.backupCollector.getBackupId(), this.driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(this.filesDeleted), new ArrayList<>(Arrays.asList("id", "last_modified_time", "parent", "mime_type", "file_category")));
			
				for (Map<String, Object> source : itemsAtPrevBackupPoint) {
					source.put("user_unique_id", userUniqueId);
					source.put("type", "file");
					source.put("backup_identifier", backupIdentifier);
					source.put("is_deleted", true);
					source.put("deletion_indicator_flag", deletionIndicatorFlag);
					mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), driveBackupThread.userBackupThread.indexedDocsCountContent);
				}
			} catch (Exception e) {
				driveBackupThread.terminate(e);
			}
			
			filesDeleted.clear();
		}
	}
}
