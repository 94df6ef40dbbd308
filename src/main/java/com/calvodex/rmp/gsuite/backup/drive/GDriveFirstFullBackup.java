/*
 * Runs the first full pass of a Drive backup. Each listed file is parsed into the backup. When the
 * earlier backup point already holds indexed items, the class also reconciles the backup with
 * those entries. Files are queued in filesModified as id to first parent and flushed in groups of
 * 500, so that the old entries of moved files are marked deleted. finish flushes the rest, pages
 * through the search results to mark files not written in this run as deleted, and then backs up
 * revisions. Callers use addToFilesToBeBackedUp any number of times, then finish once.
 */
package com.calvodex.rmp.gsuite.backup.drive;

import com.google.api.services.drive.model.File;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.search.GSearchObject;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GDriveFirstFullBackup {
	
	private final GDriveBackupThread driveBackupThread;
	private final GDriveFilesParser parser;
	private final GDriveFilesRevisionsBackup filesRevisionsBackup;
	private final boolean previousUnsuccessfulBackup;
	
	/**
	 * Each value is the file's first parent id, or "-1" when the file has no parents. The map is
	 * flushed once it reaches 500 entries.
	 */
	private final HashMap<String, String> filesModified = CollectionUtil.newHashMapWithExpectedSize(500); //FileId -> ParentId
	
	GDriveFirstFullBackup(GDriveBackupThread driveBackupThread) {
		this.driveBackupThread = driveBackupThread;
		this.parser = new GDriveFilesParser(driveBackupThread);
		this.filesRevisionsBackup = new GDriveFilesRevisionsBackup(driveBackupThread);
		// True only when a last backup identifier exists and the count query for it reports at
		// least one hit. The null check short-circuits, so no query runs when no last identifier
		// is recorded.
		previousUnsuccessfulBackup =
				driveBackupThread.backupCollector.getLastBackupIdentifier() != null &&
						(Long) GItemsExplorerServer.getDriveItemsCountAndSize(driveBackupThread.userBackupThread.getUserUniqueId(), driveBackupThread.backupCollector.getBackupId(),
								driveBackupThread.backupCollector.getLastBackupIdentifier(), null, null).get("totalHits") > 0;
	}
	
	void addToFilesToBeBackedUp(Collection<File> files) {
		this.parser.initializeBatch();
		for (File file: files) {
			this.parser.parseFile(file);

			// Only runs with earlier indexed items need parent reconciliation. Each put may
			// trigger a flush once 500 ids are queued.
			if(previousUnsuccessfulBackup) {
				filesModified.put(file.getId(),
						file.getParents() == null ? "-1" : file.getParents().get(0));
				handleFilesModified(false);
			}
		}
		// Parse failures are checked only after the whole batch, so one bad file stops the backup
		// only after the rest were attempted.
		if(!this.parser.isBatchSuccessful())
			this.driveBackupThread.terminate(this.parser.getFailureMessage());
	}
	
	public void finish() throws JSONException {
		// The partial batch of under 500 is flushed first, so every queued file is reconciled
		// before the deletion scan and the revisions backup.
		handleFilesModified(true);

		if(this.previousUnsuccessfulBackup) {
			this.driveBackupThread.userBackupThread.checkESDumpFailure();
			handleFilesDeleted();
		}
		
		this.filesRevisionsBackup.backupRevisions();
	}

	private void handleFilesModified(boolean forceBackup) {
		// Flushes when forced with anything queued, or on reaching 500 ids. For example, the 500th
		// put sends all 500 ids in one lookup.
		if((forceBackup && filesModified.size() > 0) || filesModified.size() >= 500) {
			// On termination the queue is dropped unprocessed, so the next call starts empty.
			if(driveBackupThread.isForceTerminated()) {
				filesModified.clear();
				return;
			}
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getDriveFiles(driveBackupThread.userBackupThread.getUserUniqueId(), driveBackupThread.backupCollector.getBackupId(),
					driveBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(filesModified.keySet()), new ArrayList<>(Arrays.asList("id", "last_modified_time", "parent", "mime_type", "file_category")));

			long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();
			// A low bit of 0 marks a deletion entry. Backup identifier 5 gives 10, while the
			// revisions parser writes live entries with the low bit set, giving 11.
			long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;
			long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();

			GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

			// Each hit is the file's entry at the last backup point. A copy stamped with the
			// current identifier, is_deleted and the deletion flag is indexed when the stored
			// parent differs from the queued one.
			for (Map<String, Object> source : itemsAtPrevBackupPoint) {
				//For no change in parent, don't mark the previous entry as deleted
				if(filesModified.get((String) source.get("id")).equals(source.get("parent").toString()))
					continue;

				source.put("user_unique_id", userUniqueId);
				source.put("type", "file");
				source.put("backup_identifier", backupIdentifier);
				source.put("is_deleted", true);
				source.put("deletion_indicator_flag", deletionIndicatorFlag);

				mailboxContentDumper.indexDocument(
						new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source),
						driveBackupThread.userBackupThread.indexedDocsCountContent);
			}
			filesModified.clear();
		}
	}

	/**
	 * Requests pages of 500 results for this backup, carrying the returned afterKey forward
	 * between pages. It returns early on termination and terminates the backup if a search fails.
	 */
	private void handleFilesDeleted() throws JSONException {

		long backupIdentifier = driveBackupThread.backupCollector.getBackupIdentifier();
		long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;
		long userUniqueId = driveBackupThread.userBackupThread.getUserUniqueId();

		GESDumper mailboxContentDumper = driveBackupThread.backupCollector.getMailboxContentDumper();

		JSONObject params = new JSONObject();
		params.put("service", 3);
		params.put("userUniqueId", driveBackupThread.userBackupThread.getUserUniqueId());
		params.put("itemType", "file");
		params.put("backupId", driveBackupThread.backupCollector.getBackupId());
		params.put("backupIdentifier", driveBackupThread.backupCollector.getBackupIdentifier());
		params.put("includeFields", (Object) new ArrayList<>(Arrays.asList("backup_identifier", "file_id", "last_modified_time", "parent", "mime_type", "file_category")));
		params.put("size", 500);

		HashMap<String, Object> afterKey;

		do {
			if(driveBackupThread.isForceTerminated())
				return;

			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if ((boolean) searchResults.get("isFailed")) {
				driveBackupThread.terminate("rmp.exchange.es.failed_to_connect_to_repository");
				return;
			}

			afterKey = (HashMap<String, Object>) ((HashMap<String, Object>) ((ArrayList<?>) searchResults.get("users")).get(0)).get("afterKey");

			for (Map<String, Object> source : (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<?>) searchResults.get("users")).get(0)).get("items")) {
				// An entry carrying the current identifier was written in this run, so the file
				// still exists and is not marked.
				if(Long.parseLong(source.get("backup_identifier").toString()) == backupIdentifier) {
					source.clear();
					continue;
				}

				source.put("user_unique_id", userUniqueId);
				source.put("type", "file");
				source.put("backup_identifier", backupIdentifier);
				source.put("is_deleted", true);
				source.put("deletion_indicator_flag", deletionIndicatorFlag);

				mailboxContentDumper.indexDocument(
						new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source),
						driveBackupThread.userBackupThread.indexedDocsCountContent);
			}

			// Feeding the afterKey back requests the next page, and an empty afterKey ends the
			// loop.
			params.put("afterKey", (Object) afterKey);

		} while (afterKey.size() > 0);
	}
}
