/*
 * Restores one user's backed-up Drive folders and files into Drive and records the outcome of each
 * item in a search index. runTask builds the Drive service and two batch requests, indexes the
 * root folders, then restores folders one depth level at a time, and finally restores files.
 * Working level by level means each parent's new id is stored in the temp table before its
 * children are created. Items pass through queues of (id, head revision, metadata map) that flush
 * at 100 entries or when forced; a check batch reads each item's current Drive state and sends it
 * to creation, update or skip. When a folder fails, the files under it are marked failed and
 * removed from the temp table, and its child folders are flagged so they fail in turn.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.tuple.TripleList;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GDriveRestoreThread extends GRestoreWorkerThread
{
	/**
	 * Parent collector of the user thread; supplies the dumpers, the restore options and the
	 * repository data used throughout.
	 */
	final GRestoreCollector restoreCollector;
	final GUserRestoreThread userRestoreThread;
	/**
	 * Receives one document per processed item; restore_status 1 means restored, 0 failed and 3
	 * skipped.
	 */
	private final GESDumper mailboxContentDumper;
	/**
	 * Temp table of the items chosen for restore, holding each row's level, new parent id and
	 * parent restore status; it is read in pages of 100.
	 */
	private final GRestoreTempTableDumper tempTableDumper;
	/**
	 * rootFolderId is the backed-up root folder; targetRootFolderId is the target user's Drive
	 * root, and is set only when a target user is given.
	 */
	private String rootFolderId, targetRootFolderId;
	/**
	 * Slash-separated path of folders to create under the target root; when it is set, every item
	 * is created rather than compared with Drive.
	 */
	private final String restoreRootFolder;
	Drive service = null;
	/**
	 * fileBatchRequest runs only the get requests of the check step, and fileBatchRequest1 only
	 * creates and updates. They must stay separate because the check loops still iterate
	 * fileBatchRequest's results while calling flushes that execute fileBatchRequest1.
	 */
	private GRequestUtil.GBatchRequest<GRequestUtil.GFileCallback, File> fileBatchRequest, fileBatchRequest1;
	/**
	 * Each entry holds the Drive id, the head revision and the backed-up metadata map; the check
	 * queues flush at 100 entries.
	 */
	private final TripleList<String, String, Map<String, Object>> foldersToBeChecked = new TripleList();
	private final TripleList<String, String, Map<String, Object>> foldersToBeRestored = new TripleList();
	private final TripleList<String, String, Map<String, Object>> foldersToBeModified = new TripleList();
	private final TripleList<String, String, Map<String, Object>> itemsToBeChecked = new TripleList();
	private final TripleList<String, String, Map<String, Object>> itemsToBeRestored = new TripleList();
	private final TripleList<String, String, Map<String, Object>> itemsToBeModified = new TripleList();
	/**
	 * Ids of folders whose restore failed; indexItemsInsideFailedFolders flushes the list once it
	 * holds 10.
	 */
	private final ArrayList<String> foldersFailed = new ArrayList(10);
	private final GDriveFilesUploader filesUploader;
	private final long repositoryId;
	private final String secretKey;
	/**
	 * Per-user temp directory, deleted when runTask ends.
	 */
	final String filesDataPathTemp;

	/**
	 * Takes its collaborators from the user thread and its collector; the uploader receives this
	 * thread.
	 */
	GDriveRestoreThread(final GUserRestoreThread userRestoreThread) {
		this.userRestoreThread = userRestoreThread;
		this.restoreCollector = (GRestoreCollector)this.userRestoreThread.getParent();
		this.mailboxContentDumper = this.restoreCollector.getMailboxContentDumper();
		this.tempTableDumper = this.restoreCollector.getTempTableDumper();
		this.restoreRootFolder = this.restoreCollector.getRestoreFolder();
		this.repositoryId = this.restoreCollector.getRepositoryId();
		this.secretKey = this.userRestoreThread.getSecretKey();
		this.filesDataPathTemp = this.userRestoreThread.getFilesDataPathTemp();
		this.filesUploader = new GDriveFilesUploader(this);
		this.doNotSetUserInterruptionErrorMessage();
		GUtil.getLogger().logMessage("info", this + " object created");
	}

	/**
	 * Order matters here. initialize must run before anything uses the service or the batches, and
	 * indexRootFolderToES sets the root ids that restoreFolders reads.
	 * indexItemsInsideFailedFolders(true) then flushes any remaining failed folders, so the files
	 * under them are deleted from the temp table before restoreItems pages through files.
	 */
	@Override
	public void runTask() {
		try {
			GUtil.getLogger().logMessage("info", this + " started");
			// No temp-table rows for this user means there is nothing to restore; the finally
			// block still removes the temp directory and logs.
			if (this.tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 3, null, null) == 0)
				return;
			this.initialize();
			this.indexRootFolderToES();
			this.restoreFolders();
			this.indexItemsInsideFailedFolders(true);
			this.restoreItems();
		} catch (final Exception exception) {
			this.setFailureMessage(exception);
		} finally {
			// Runs on every exit, including the early return and a failure.
			FileUtil.deleteDir(new java.io.File(this.filesDataPathTemp));
			GUtil.getLogger().logMessage("info", this + " completed. Status: " + this.getStatusString());
		}
	}

	/**
	 * Builds the Drive service from the user's credential and two independent batch requests that
	 * share the callback type and the error handler.
	 */
	private void initialize() {
		this.service = GServicesHandler.getDriveService(this.userRestoreThread.getCredential());
		this.fileBatchRequest = new GRequestUtil.GBatchRequest<>(this.service, new GRequestUtil.GFileCallback(), this.userRestoreThread.errorHandler);
		this.fileBatchRequest.initialize();
		this.fileBatchRequest1 = new GRequestUtil.GBatchRequest<>(this.service, new GRequestUtil.GFileCallback(), this.userRestoreThread.errorHandler);
		this.fileBatchRequest1.initialize();
	}

	/**
	 * Creates the optional restore-root path, assigns depth levels to all folders, then restores
	 * them level by level. Each level is flushed completely, including creation and failed-folder
	 * handling, before the next is read. This is needed because the next level's NEW_PARENT_ID and
	 * PARENT_RESTORE_STATUS come from those steps.
	 */
	private void restoreFolders() {
		try {
			if (this.isForceTerminated())
				return;
			if (this.restoreRootFolder != null) {
				try {
					// Each path segment becomes a folder nested in the previous one. For "A/B", A
					// is created under targetRootFolderId and B under A. B's id then becomes the
					// new parent of the items whose parent is the backed-up root or "-1".
					final String[] folders = this.restoreRootFolder.split("/");
					String parentFolderId = this.targetRootFolderId;
					for (final String folderName : folders) {
						parentFolderId = (GRequestUtil.execute(this.service.files().create(
								new File().setName(folderName).setMimeType("application/vnd.google-apps.folder").setParents(Collections.singletonList(parentFolderId))),
								this.userRestoreThread.errorHandler)).getId();
					}
					this.tempTableDumper.updateNewParentId(this.userRestoreThread.getUserUniqueId(), 3, new String[] { this.rootFolderId, "-1" }, parentFolderId);
				} catch (final Exception exception) {
					GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore root level folders");
					this.setFailureMessage("Failed to restore root level folders (" + new GErrorHandlerAPI.ErrorsList(exception).getErrorMessage() + ")");
				}
			}
			// In advanced search, items directly under the root get parent restore status 1;
			// getFileObject places items still at 0 under targetRootFolderId.
			if (this.restoreCollector.isAdvancedSearch() && !this.isForceTerminated())
				this.tempTableDumper.updateParentRestoreStatus(this.userRestoreThread.getUserUniqueId(), 3, null, new String[] { this.rootFolderId, "-1" }, 1);
			int level = 1;
			// Folders whose parent is the root or "-1" get level 1; the loop below gives their
			// children level 2, and so on.
			this.tempTableDumper.updateLevel(this.userRestoreThread.getUserUniqueId(), 3, "folder", new String[] { this.rootFolderId, "-1" }, level);
			// Assign a depth level to every folder below the root
			while (!this.isForceTerminated()) {
				// The page size is a double so that totalCount / pageSize does not truncate. For
				// example, 250 folders give ceil(2.5) = 3 pages of 100, 100 and 50 rows at 1-based
				// offsets 1, 101 and 201. For an exact multiple such as 200, the remainder is 0,
				// so the last page keeps size 100.
				double pageSize = 100.0D;
				int pageNo = 0;
				final int totalCount = this.tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 3, "folder", level);
				for (int totalPages = (int)Math.ceil(totalCount / pageSize); pageNo < totalPages; pageNo++) {
					if (this.isForceTerminated())
						return;
					int size = (int)pageSize;
					if (pageNo == totalPages - 1 && totalCount % size != 0)
						size = totalCount % size;
					final String[] folders = this.tempTableDumper.getIds(this.userRestoreThread.getUserUniqueId(), 3, "folder", level, pageNo * (int)pageSize + 1, size);
					// The ids read at this level are passed as parents, so their child folders are
					// moved to level + 1.
					this.tempTableDumper.updateLevel(this.userRestoreThread.getUserUniqueId(), 3, "folder", folders, level + 1);
				}
				++level;
				// The first empty level ends the walk; level has already moved past it, which does
				// no harm because it is reset below.
				if (totalCount == 0)
					break;
			}
			// Restore folders level by level so that parents exist before their children
			level = 1;
			while (!this.isForceTerminated()) {
				double pageSize = 100.0D;
				int pageNo = 0;
				final int totalCount = this.tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 3, "folder", level);
				for (int totalPages = (int)Math.ceil(totalCount / pageSize); pageNo < totalPages; pageNo++) {
					if (this.isForceTerminated())
						return;
					int size = (int)pageSize;
					if (pageNo == totalPages - 1 && totalCount % size != 0)
						size = totalCount % size;
					// Maps each folder id on this page to its NEW_PARENT_ID and
					// PARENT_RESTORE_STATUS from the temp table.
					final HashMap<String, HashMap<String, Object>> folders = this.tempTableDumper.getIdsExtended(this.userRestoreThread.getUserUniqueId(), 3, "folder", level,
							pageNo * (int)pageSize + 1, size);
					// Marks the children of this level's folders so that, in advanced search, they
					// keep their computed parent instead of falling back to the target root.
					if (this.restoreCollector.isAdvancedSearch())
						this.tempTableDumper.updateParentRestoreStatus(this.userRestoreThread.getUserUniqueId(), 3, null, folders.keySet(), 1);
					final ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>)GItemsExplorerServer.getDriveFiles(this.userRestoreThread.getUserUniqueId(), this.restoreCollector.getBackupId(), this.userRestoreThread.getBackupIdentifier(),
							new IterableWithSize(folders.keySet()), null);
					// A null result means the backup repository could not be read, and the whole
					// thread is terminated with that message key.
					if (items == null) {
						this.terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
						return;
					}
					this.addToFoldersToBeChecked(items, folders);
				}
				++level;
				if (totalCount == 0)
					break;
				// Forced flushes for the level. Checking fills the restore and modify queues,
				// restoring records new ids for the children and queues failures, and the last
				// call spreads those failures before the next level is counted.
				this.checkRestoreFolder(true);
				this.restoreFolders(true);
				this.indexItemsInsideFailedFolders(true);
			}
		} catch (final Exception exception2) {
			this.setFailureMessage(exception2);
		}
	}

	/**
	 * Copies the temp-table parent data into each backed-up folder map, where getFileObject reads
	 * and removes it. It then queues the folder by its id, and the check runs whenever the queue
	 * reaches 100.
	 */
	private void addToFoldersToBeChecked(final ArrayList<Map<String, Object>> items, final HashMap<String, HashMap<String, Object>> itemIds) {
		for (final Map<String, Object> item : items) {
			final String itemId = (String)item.get("id");
			item.put("NEW_PARENT_ID", itemIds.get(itemId).get("NEW_PARENT_ID"));
			item.put("PARENT_RESTORE_STATUS", itemIds.get(itemId).get("PARENT_RESTORE_STATUS"));
			this.foldersToBeChecked.add(itemId, (String)item.get("head_revision"), (Map)item);
			this.checkRestoreFolder(false);
		}
	}

	/**
	 * Decides for each queued folder whether it is created, updated or skipped by comparing it
	 * with its current state in Drive. It runs only when forced with a non-empty queue or once 100
	 * folders are queued.
	 */
	private void checkRestoreFolder(final boolean forceRestore) {
		if ((forceRestore && this.foldersToBeChecked.size() > 0) || this.foldersToBeChecked.size() >= 100) {
			if (this.isForceTerminated()) {
				this.foldersToBeChecked.clear();
				return;
			}
			// Restoring to another user or under a restore root makes the source ids irrelevant,
			// so the check is bypassed and every queued folder goes to creation.
			if ((this.restoreCollector.getTargetUserDetails() != null) || (this.restoreRootFolder != null)) {
				this.addToFoldersToBeRestored(this.foldersToBeChecked);
				this.foldersToBeChecked.clear();
				return;
			}
			try {
				final ArrayList<Integer> toRemoveIndices = new ArrayList(this.foldersToBeChecked.size());
				// The batch results carry only ids, so sorting by id lets binarySearchBasedOnFirst
				// match each result back to its entry.
				this.foldersToBeChecked.sortBasedOnFirst();
				this.fileBatchRequest.initializeBatch(false);
				for (int i = 0; i < this.foldersToBeChecked.size(); i++) {
					final String fileId = this.foldersToBeChecked.get(i).getFirst();
					try {
						this.fileBatchRequest.add(this.service.files().get(fileId).setFields("id,modifiedTime,parents,trashed"));
					} catch (final Exception exception) {
						toRemoveIndices.add(i);
						GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + this.foldersToBeChecked.get(i).getThird().get("name") + " ("
								+ this.foldersToBeChecked.get(i).getThird().get("id") + ")" + "(" + this.foldersToBeChecked.get(i).getThird().get("docId") + ")");
						this.indexFailedItemToES((Map)this.foldersToBeChecked.get(i).getThird(), exception);
						this.userRestoreThread.setFailedItems(1L);
					}
				}
				this.foldersToBeChecked.remove(toRemoveIndices);
				this.fileBatchRequest.execute();
				toRemoveIndices.clear();
				// Only the folders the get found appear here; the rest stay in the queue and are
				// created below as missing.
				for (final File folder : this.fileBatchRequest.getCallback().getSuccessfulFiles()) {
					final int index = this.foldersToBeChecked.binarySearchBasedOnFirst(folder.getId());
					final Map<String, Object> backedUpFolder = this.foldersToBeChecked.get(index).getThird();
					// A folder with no parents is recorded as "-1", the same value the backup uses
					// for items without a parent.
					backedUpFolder.put("current_parent", folder.getParents() == null ? "-1" : folder.getParents().get(0));
					// Any difference in modified time, trashed flag or first parent sends the
					// folder to the update queue; otherwise it is counted and indexed as skipped.
					// For example, a folder moved since the backup is updated and put back under
					// its restore parent.
					if ((folder.getModifiedTime().getValue() != ((Long)backedUpFolder.get("last_modified_time")).longValue())
							|| (folder.getTrashed().booleanValue() != ((Boolean)backedUpFolder.get("trashed")).booleanValue()) || !backedUpFolder.get("parent").equals(backedUpFolder.get("current_parent"))) {
						this.foldersToBeModified.add(this.foldersToBeChecked.get(index));
						this.restoreFolders(false);
					} else {
						this.userRestoreThread.setSkippedItems(1L);
						this.indexSkippedItemToES(backedUpFolder);
					}
					toRemoveIndices.add(index);
				}
				this.foldersToBeChecked.remove(toRemoveIndices);
				this.addToFoldersToBeRestored(this.foldersToBeChecked);
			} catch (final Exception exception2) {
				this.setFailureMessage(exception2);
			}
			// Clearing here also drops any entries left behind by a failure caught above.
			this.foldersToBeChecked.clear();
		}
	}

	/**
	 * Moves entries one at a time so the restore queue flushes each time it reaches 100.
	 */
	private void addToFoldersToBeRestored(final TripleList<String, String, Map<String, Object>> folders) {
		for (int i = 0; i < folders.size(); i++) {
			this.foldersToBeRestored.add(folders.get(i));
			this.restoreFolders(false);
		}
	}

	/**
	 * Flushes the restore queue with create requests and the modify queue with update requests,
	 * each only when forced with entries or once 100 are queued. Both reuse fileBatchRequest1,
	 * which is re-initialised before each batch with the objects from the two
	 * getSuccessfulItemsObject calls.
	 */
	private void restoreFolders(final boolean forceRestore) {
		try {
			if ((forceRestore && this.foldersToBeRestored.size() > 0) || this.foldersToBeRestored.size() >= 100) {
				if (this.isForceTerminated()) {
					this.foldersToBeRestored.clear();
					return;
				}
				final ArrayList<Integer> toRemoveIndices = new ArrayList(this.foldersToBeRestored.size());
				this.fileBatchRequest1.initializeBatch(true, this.userRestoreThread.getSuccessfulItemsObject(), this.restoreCollector.getSuccessfulItemsObject());
				for (int i = 0; i < this.foldersToBeRestored.size(); i++)
					try {
						this.fileBatchRequest1.add(this.getFileCreateRequest(this.foldersToBeRestored.get(i).getThird()));
					} catch (final Exception exception) {
						toRemoveIndices.add(i);
						// A folder whose request cannot be built, for example because its parent
						// failed, joins the failed folders so that its contents fail too.
						this.addToFailedFolders(this.foldersToBeRestored.get(i).getFirst());
						GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + this.foldersToBeRestored.get(i).getThird().get("name") + " ("
								+ this.foldersToBeRestored.get(i).getThird().get("id") + ")" + "(" + this.foldersToBeRestored.get(i).getThird().get("docId") + ")");
						this.indexFailedItemToES((Map)this.foldersToBeRestored.get(i).getThird(), exception);
						this.userRestoreThread.setFailedItems(1L);
					}
				// Removing these before execute makes the batch's failed indexes refer to
				// positions in the shortened queue.
				this.foldersToBeRestored.remove(toRemoveIndices);
				this.fileBatchRequest1.execute();
				for (final int index : this.fileBatchRequest1.getFailedRequestsIndex()) {
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + index + " - " + this.foldersToBeRestored.get(index).getThird().get("name") + " ("
							+ this.foldersToBeRestored.get(index).getThird().get("id") + ")" + "(" + this.foldersToBeRestored.get(index).getThird().get("docId") + ")");
					this.addToFailedFolders(this.foldersToBeRestored.get(index).getFirst());
				}
				int index = 0;
				// Successful results come in request order with the failed ones left out, so index
				// skips the failed positions. With four queued folders and request 1 failed, the
				// results map to positions 0, 2 and 3.
				for (final File folder : this.fileBatchRequest1.getCallback().getSuccessfulFiles()) {
					while (this.fileBatchRequest1.getFailedRequestsIndex().contains(index)) {
						++index;
					}
					// Stores the created folder's id as NEW_PARENT_ID for the children of the
					// backed-up folder, which the next level reads.
					this.tempTableDumper.updateNewParentId(this.userRestoreThread.getUserUniqueId(), 3, this.foldersToBeRestored.get(index++).getFirst(), folder.getId());
				}
				this.userRestoreThread.setFailedItems(this.fileBatchRequest1.getFailedCount());
				this.indexRestoredItemToES(this.foldersToBeRestored, this.fileBatchRequest1.getFailureMessages());
				this.foldersToBeRestored.clear();
			}
			// The same flush rule as above, applied to the modify queue.
			if (((!forceRestore) || (this.foldersToBeModified.size() <= 0)) && (this.foldersToBeModified.size() < 100))
				return;
			if (this.isForceTerminated()) {
				this.foldersToBeModified.clear();
				return;
			}
			final ArrayList<Integer> toRemoveIndices = new ArrayList(this.foldersToBeModified.size());
			this.fileBatchRequest1.initializeBatch(true, this.userRestoreThread.getSuccessfulItemsObject(), this.restoreCollector.getSuccessfulItemsObject());
			for (int i = 0; i < this.foldersToBeModified.size(); i++)
				try {
					this.fileBatchRequest1.add(this.getFileUpdateRequest(this.foldersToBeModified.get(i).getThird()));
				} catch (final Exception exception2) {
					toRemoveIndices.add(i);
					GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception2);
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + this.foldersToBeModified.get(i).getThird().get("name") + " ("
							+ this.foldersToBeModified.get(i).getThird().get("id") + ")" + "(" + this.foldersToBeModified.get(i).getThird().get("docId") + ")");
					this.indexFailedItemToES((Map)this.foldersToBeModified.get(i).getThird(), exception2);
					this.userRestoreThread.setFailedItems(1L);
				}
			this.foldersToBeModified.remove(toRemoveIndices);
			this.fileBatchRequest1.execute();
			for (final int index : this.fileBatchRequest1.getFailedRequestsIndex())
				GUtil.getLogger().logMessage("severe", this + " - Failed to restore folder - " + index + " - " + this.foldersToBeModified.get(index).getThird().get("name") + " ("
						+ this.foldersToBeModified.get(index).getThird().get("id") + ")" + "(" + this.foldersToBeModified.get(index).getThird().get("docId") + ")");
			this.userRestoreThread.setFailedItems(this.fileBatchRequest1.getFailedCount());
			this.indexRestoredItemToES(this.foldersToBeModified, this.fileBatchRequest1.getFailureMessages());
			this.foldersToBeModified.clear();
		} catch (final Exception exception3) {
			this.setFailureMessage(exception3);
		}
	}

	/**
	 * Pages through the files in the temp table, 100 at a time, queueing each for the check, then
	 * forces the last partial check and restore batches.
	 */
	private void restoreItems() {
		try {
			double pageSize = 100.0D;
			int pageNo = 0;
			final int totalCount = this.tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 3, "file", null);
			for (int totalPages = (int)Math.ceil(totalCount / pageSize); pageNo < totalPages; pageNo++) {
				if (this.isForceTerminated())
					return;
				int size = (int)pageSize;
				if (pageNo == totalPages - 1 && totalCount % size != 0)
					size = totalCount % size;
				final HashMap<String, HashMap<String, Object>> itemIds = this.tempTableDumper.getIdsExtended(this.userRestoreThread.getUserUniqueId(), 3, "file", null,
						pageNo * (int)pageSize + 1, size);
				final ArrayList<Map<String, Object>> items = GItemsExplorerServer.getDriveFiles(this.userRestoreThread.getUserUniqueId(), this.restoreCollector.getBackupId(),
						this.userRestoreThread.getBackupIdentifier(), itemIds.keySet().toArray(new String[0]));
				if (items == null) {
					this.terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
					return;
				}
				this.addToItemsToBeChecked(items, itemIds);
			}
			this.checkRestore(true);
			this.restoreItems(true);
		} catch (final Exception exception) {
			this.setFailureMessage(exception);
		}
	}

	/**
	 * Files are keyed in the temp-table page by docId, while the Drive id becomes the queue key
	 * used by the check.
	 */
	private void addToItemsToBeChecked(final ArrayList<Map<String, Object>> items, final HashMap<String, HashMap<String, Object>> itemIds) {
		for (final Map<String, Object> item : items) {
			final String docId = (String)item.get("docId");
			item.put("NEW_PARENT_ID", itemIds.get(docId).get("NEW_PARENT_ID"));
			item.put("PARENT_RESTORE_STATUS", itemIds.get(docId).get("PARENT_RESTORE_STATUS"));
			this.itemsToBeChecked.add((String)item.get("id"), (String)item.get("head_revision"), (Map)item);
			this.checkRestore(false);
		}
	}

	/**
	 * Makes the same decision as checkRestoreFolder, but for files: missing files go to creation,
	 * changed ones to update and unchanged ones are skipped. A target user or a restore root
	 * bypasses the check.
	 */
	private void checkRestore(final boolean forceRestore) {
		if ((forceRestore && this.itemsToBeChecked.size() > 0) || this.itemsToBeChecked.size() >= 100) {
			if (this.isForceTerminated()) {
				this.itemsToBeChecked.clear();
				return;
			}
			if ((this.restoreCollector.getTargetUserDetails() != null) || (this.restoreRootFolder != null)) {
				this.addToItemsToBeRestored(this.itemsToBeChecked);
				this.itemsToBeChecked.clear();
				return;
			}
			try {
				final ArrayList<Integer> toRemoveIndices = new ArrayList(this.itemsToBeChecked.size());
				this.itemsToBeChecked.sortBasedOnFirst();
				this.fileBatchRequest.initializeBatch(false);
				for (int i = 0; i < this.itemsToBeChecked.size(); i++) {
					final String fileId = this.itemsToBeChecked.get(i).getFirst();
					try {
						this.fileBatchRequest.add(this.service.files().get(fileId).setFields("id,modifiedTime,parents,trashed"));
					} catch (final Exception exception) {
						toRemoveIndices.add(i);
						GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore file - " + this.itemsToBeChecked.get(i).getThird().get("name") + " ("
								+ this.itemsToBeChecked.get(i).getThird().get("id") + ")" + "(" + this.itemsToBeChecked.get(i).getThird().get("docId") + ")");
						this.indexFailedItemToES((Map)this.itemsToBeChecked.get(i).getThird(), exception);
						this.userRestoreThread.setFailedItems(1L);
					}
				}
				this.itemsToBeChecked.remove(toRemoveIndices);
				this.fileBatchRequest.execute();
				toRemoveIndices.clear();
				for (final File file : this.fileBatchRequest.getCallback().getSuccessfulFiles()) {
					final int index = this.itemsToBeChecked.binarySearchBasedOnFirst(file.getId());
					final Map<String, Object> backedUpFile = this.itemsToBeChecked.get(index).getThird();
					backedUpFile.put("current_parent", file.getParents() == null ? "-1" : file.getParents().get(0));
					// A file with category 1 is neither removed from the queue nor compared, so it
					// falls through to creation.
					if (backedUpFile.containsKey("file_category") && ((Integer)backedUpFile.get("file_category")).intValue() == 1)
						continue;
					if ((file.getModifiedTime().getValue() != ((Long)backedUpFile.get("last_modified_time")).longValue())
							|| (file.getTrashed().booleanValue() != ((Boolean)backedUpFile.get("trashed")).booleanValue()) || !backedUpFile.get("parent").equals(backedUpFile.get("current_parent"))) {
						this.itemsToBeModified.add(this.itemsToBeChecked.get(index));
						this.restoreItems(false);
					} else {
						this.userRestoreThread.setSkippedItems(1L);
						this.indexSkippedItemToES(backedUpFile);
					}
					toRemoveIndices.add(index);
				}
				this.itemsToBeChecked.remove(toRemoveIndices);
				this.addToItemsToBeRestored(this.itemsToBeChecked);
			} catch (final Exception exception2) {
				this.setFailureMessage(exception2);
			}
			this.itemsToBeChecked.clear();
		}
	}

	/**
	 * Moves entries one at a time so the restore queue flushes each time it reaches 100.
	 */
	private void addToItemsToBeRestored(final TripleList<String, String, Map<String, Object>> items) {
		for (int i = 0; i < items.size(); i++) {
			this.itemsToBeRestored.add(items.get(i));
			this.restoreItems(false);
		}
	}

	/**
	 * Flushes the file restore and modify queues. Here initializeBatch gets no success objects;
	 * metadata-only files are counted as successful in this method, and other files go to
	 * filesUploader with their new id.
	 */
	private void restoreItems(final boolean forceRestore) {
		try {
			if ((forceRestore && this.itemsToBeRestored.size() > 0) || this.itemsToBeRestored.size() >= 100) {
				if (this.isForceTerminated()) {
					this.itemsToBeRestored.clear();
					return;
				}
				// With missing items not to be restored, the whole queue is indexed as skipped,
				// and the skipped counter is raised by the batch size.
				if (this.restoreCollector.doNotRestoreMissingItems()) {
					this.userRestoreThread.setSkippedItems(this.itemsToBeRestored.size());
					this.indexSkippedItemToES(this.itemsToBeRestored);
				} else {
					final ArrayList<Integer> toRemoveIndices = new ArrayList(this.itemsToBeRestored.size());
					this.fileBatchRequest1.initializeBatch(true);
					for (int i = 0; i < this.itemsToBeRestored.size(); i++)
						try {
							this.fileBatchRequest1.add(this.getFileCreateRequest(this.itemsToBeRestored.get(i).getThird()));
						} catch (final Exception exception) {
							toRemoveIndices.add(i);
							GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
							GUtil.getLogger().logMessage("severe", this + " - Failed to restore file - " + this.itemsToBeRestored.get(i).getThird().get("name") + " ("
									+ this.itemsToBeRestored.get(i).getThird().get("id") + ")" + "(" + this.itemsToBeRestored.get(i).getThird().get("docId") + ")");
							this.indexFailedItemToES((Map)this.itemsToBeRestored.get(i).getThird(), exception);
							this.userRestoreThread.setFailedItems(1L);
						}
					// Removed before execute so that the failed indexes and failure-message keys
					// match positions in the shortened queue.
					this.itemsToBeRestored.remove(toRemoveIndices);
					this.fileBatchRequest1.execute();
					for (final int index : this.fileBatchRequest1.getFailedRequestsIndex()) {
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore file - " + index + " - " + this.itemsToBeRestored.get(index).getThird().get("name") + " ("
								+ this.itemsToBeRestored.get(index).getThird().get("id") + ")" + "(" + this.itemsToBeRestored.get(index).getThird().get("docId") + ")");
					}
					this.userRestoreThread.setFailedItems(this.fileBatchRequest1.getFailedCount());
					int index = 0;
					for (final File file : this.fileBatchRequest1.getCallback().getSuccessfulFiles()) {
						while (this.fileBatchRequest1.getFailedRequestsIndex().contains(index)) {
							++index;
						}
						// METADATA_ONLY_FILES carry no content to upload and are done once created;
						// any other category keeps the new id so the uploader can push the stored
						// content into it.
						if (GConstants.getFileCategory(file.getMimeType()) == GConstants.DriveFileCategory.METADATA_ONLY_FILES) {
							this.indexRestoredItemToES((Map)this.itemsToBeRestored.get(index).getThird(), 1, null);
							this.userRestoreThread.setSuccessfulItems(1L);
						} else {
							this.itemsToBeRestored.get(index).getThird().put("newFileId", file.getId());
							this.filesUploader.addToFilesToBeUploaded(this.itemsToBeRestored.get(index).getThird());
						}
						index++;
					}
					// Failure messages are keyed by queue position, and each failed file is
					// indexed with status 0 and its message.
					for (final int failedItem : this.fileBatchRequest1.getFailureMessages().keySet())
						this.indexRestoredItemToES((Map)this.itemsToBeRestored.get(failedItem).getThird(), 0, this.fileBatchRequest1.getFailureMessages().get(failedItem).getErrorMessage());
					// Waits for this batch's uploads to finish before the queue is cleared and the
					// next batch starts.
					this.filesUploader.waitForCompletion();
				}
				this.itemsToBeRestored.clear();
			}
			if (((!forceRestore) || (this.itemsToBeModified.size() <= 0)) && (this.itemsToBeModified.size() < 100))
				return;
			if (this.isForceTerminated()) {
				this.itemsToBeModified.clear();
				return;
			}
			// When changed items are not to be restored, the modify queue is counted and indexed
			// as skipped without sending any request.
			if (this.restoreCollector.doNotRestoreChangedItems()) {
				this.userRestoreThread.setSkippedItems(this.itemsToBeModified.size());
				this.indexSkippedItemToES(this.itemsToBeModified);
			} else {
				final ArrayList<Integer> toRemoveIndices = new ArrayList(this.itemsToBeModified.size());
				this.fileBatchRequest1.initializeBatch(true);
				for (int i = 0; i < this.itemsToBeModified.size(); i++)
					try {
						this.fileBatchRequest1.add(this.getFileUpdateRequest(this.itemsToBeModified.get(i).getThird()));
					} catch (final Exception exception2) {
						toRemoveIndices.add(i);
						GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception2);
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore file - " + this.itemsToBeModified.get(i).getThird().get("name") + " ("
								+ this.itemsToBeModified.get(i).getThird().get("id") + ")" + "(" + this.itemsToBeModified.get(i).getThird().get("docId") + ")");
						this.indexFailedItemToES((Map)this.itemsToBeModified.get(i).getThird(), exception2);
						this.userRestoreThread.setFailedItems(1L);
					}
				this.itemsToBeModified.remove(toRemoveIndices);
				this.fileBatchRequest1.execute();
				for (final int index : this.fileBatchRequest1.getFailedRequestsIndex())
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore file - " + index + " - " + this.itemsToBeModified.get(index).getThird().get("name") + " ("
							+ this.itemsToBeModified.get(index).getThird().get("id") + ")" + "(" + this.itemsToBeModified.get(index).getThird().get("docId") + ")");
				this.userRestoreThread.setFailedItems(this.fileBatchRequest1.getFailedCount());
				int index = 0;
				for (final File file : this.fileBatchRequest1.getCallback().getSuccessfulFiles()) {
					while (this.fileBatchRequest1.getFailedRequestsIndex().contains(index)) {
						++index;
					}
					if (GConstants.getFileCategory(file.getMimeType()) == GConstants.DriveFileCategory.METADATA_ONLY_FILES) {
						this.indexRestoredItemToES((Map)this.itemsToBeModified.get(index).getThird(), 1, null);
						this.userRestoreThread.setSuccessfulItems(1L);
					} else {
						this.itemsToBeModified.get(index).getThird().put("newFileId", file.getId());
						this.filesUploader.addToFilesToBeUploaded(this.itemsToBeModified.get(index).getThird());
					}
					index++;
				}
				for (final int failedItem : this.fileBatchRequest1.getFailureMessages().keySet())
					this.indexRestoredItemToES((Map)this.itemsToBeModified.get(failedItem).getThird(), 0, this.fileBatchRequest1.getFailureMessages().get(failedItem).getErrorMessage());
				this.filesUploader.waitForCompletion();
			}
			this.itemsToBeModified.clear();
		} catch (final Exception exception3) {
			this.setFailureMessage(exception3);
		}
	}

	/**
	 * Builds a create request for a missing item from its stored metadata, under the parent chosen
	 * by getFileObject. The response asks for mimeType because restoreItems chooses the upload
	 * path from it.
	 */
	private Drive.Files.Create getFileCreateRequest(final Map<String, Object> item) throws Exception {
		// Category 1 items take the default export format as their mime type, or keep their own
		// when no export format is defined.
		if (item.containsKey("file_category") && ((Integer)item.get("file_category")).intValue() == 1) {
			String mimeType = (String)item.get("mime_type");
			mimeType = this.getExportFormat(mimeType);
			item.put("mime_type", this.getExportFormat(mimeType));
		}
		final File file = this.getFileObject(item);
		// Cleared so that the recreated file is not trashed.
		file.setTrashed(null);
		// The chosen parent is "-1" when no NEW_PARENT_ID was stored and the backed-up parent is
		// "-1"; such an item fails with this message.
		if ("-1".equals(item.get("new_parent"))) {
			throw new Exception("User doesn't have permission to create file in the location");
		}
		if (item.containsKey("file_category") && ((Integer)item.get("file_category")).intValue() == 1)
			file.setMimeType((String)item.get("mime_type"));
		// The chosen parent is taken out of the map so it does not reach the indexed document.
		file.setParents(Collections.singletonList((String)item.remove("new_parent")));
		return this.service.files().create(file).setFields("id,mimeType");
	}

	/**
	 * Returns the default export format for the mime type, or the mime type itself when there is
	 * none.
	 */
	private String getExportFormat(final String mimeType) {
		String exportFormat = GConstants.getDefaultExportFormat(mimeType);
		if (exportFormat == null) {
			exportFormat = mimeType;
		}
		return exportFormat;
	}

	/**
	 * Builds an update for an item that already exists in Drive. Parents are cleared from the body
	 * because a move is made through removeParents and addParents. When the current parent is
	 * unknown or "-1", the item is updated in place without a move.
	 */
	private Drive.Files.Update getFileUpdateRequest(final Map<String, Object> item) throws Exception {
		final File file = this.getFileObject(item);
		file.setParents(null);
		final Drive.Files.Update updateRequest = this.service.files().update((String)item.get("id"), file).setFields("id,mimeType");
		final String currentParent = (String)item.remove("current_parent");
		if ((currentParent != null) && !currentParent.equals("-1"))
			updateRequest.setRemoveParents(currentParent).setAddParents((String)item.remove("new_parent"));
		return updateRequest;
	}

	/**
	 * Chooses the item's new parent and loads its stored Drive metadata from the repository.
	 * NEW_PARENT_ID and PARENT_RESTORE_STATUS are removed in every case, and new_parent and
	 * current_parent are also removed on failure, so these working keys stay out of the indexed
	 * document.
	 */
	private File getFileObject(final Map<String, Object> item) throws Exception {
		try {
			// indexItemsInsideFailedFolders sets status 3 on child folders. For a queued folder,
			// this exception adds it to the failed list, so the failure spreads down its subtree.
			if (((Integer)item.get("PARENT_RESTORE_STATUS")).intValue() == 3)
				throw new Exception("Parent folder restore failed");
			// Parent precedence: in advanced search, an item still at status 0 goes under the
			// target root. Otherwise the item takes the new id of its restored parent if there is
			// one, and its backed-up parent id if not.
			if (this.restoreCollector.isAdvancedSearch() && ((Integer)item.get("PARENT_RESTORE_STATUS")).intValue() == 0)
				item.put("new_parent", this.targetRootFolderId);
			else if (item.get("NEW_PARENT_ID") != null)
				item.put("new_parent", item.get("NEW_PARENT_ID"));
			else
				item.put("new_parent", item.get("parent"));
			this.restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
			// The repository returns JSON whose "data" field is the Base64 of the File's JSON; it
			// is decoded and then parsed with the Drive JSON factory.
			final JSONObject result = StorageManagedNative.readData(this.repositoryId, Long.parseLong(item.get("path_id").toString()), (String)item.get("file_path"), this.secretKey);
			final File file = GServicesHandler.getJsonFactory().fromString(new String(Base64.getDecoder().decode(result.getString("data"))), File.class);
			// The read-only fields from the backup must be cleared before the object is used as a
			// request body.
			removeNonWritableFields(file);
			return file;
		} catch (final Exception exception) {
			item.remove("new_parent");
			item.remove("current_parent");
			throw exception;
		} finally {
			item.remove("NEW_PARENT_ID");
			item.remove("PARENT_RESTORE_STATUS");
		}
	}

	/**
	 * Clears the server-managed fields of a backed-up File, including id and timestamps, so the
	 * rest can be sent as a request body. The id goes because create assigns a new one and update
	 * takes it from the request path.
	 */
	public static void removeNonWritableFields(final File file) {
		file.setKind(null);
		file.setExplicitlyTrashed(null);
		file.setSpaces(null);
		file.setVersion(null);
		file.setWebContentLink(null);
		file.setWebViewLink(null);
		file.setIconLink(null);
		file.setThumbnailLink(null);
		file.setViewedByMe(null);
		file.setModifiedByMeTime(null);
		file.setSharedWithMeTime(null);
		file.setSharingUser(null);
		file.setOwners(null);
		file.setLastModifyingUser(null);
		file.setShared(null);
		file.setOwnedByMe(null);
		file.setViewersCanCopyContent(null);
		file.setPermissions(null);
		file.setFullFileExtension(null);
		file.setFileExtension(null);
		file.setMd5Checksum(null);
		file.setSize(null);
		file.setQuotaBytesUsed(null);
		file.setHeadRevisionId(null);
		file.setContentHints(null);
		file.setImageMediaMetadata(null);
		file.setVideoMediaMetadata(null);
		file.setCapabilities(null);
		file.setIsAppAuthorized(null);
		file.setHasThumbnail(null);
		file.setThumbnailVersion(null);
		file.setModifiedByMe(null);
		file.setTrashingUser(null);
		file.setTrashedTime(null);
		file.setTeamDriveId(null);
		file.setHasAugmentedPermissions(null);
		file.setPermissionIds(null);
		file.setExportLinks(null);
		file.setDriveId(null);
		file.setShortcutDetails(null);
		file.setId(null);
		file.setModifiedTime(null);
		file.setCreatedTime(null);
		file.setViewedByMeTime(null);
	}

	/**
	 * Records a failed folder; the failed-folder step runs once 10 are queued.
	 */
	private void addToFailedFolders(final String folderId) {
		this.foldersFailed.add(folderId);
		this.indexItemsInsideFailedFolders(false);
	}

	/**
	 * Fails the files whose parent is among the failed folders. Each is read from the repository,
	 * indexed with status 0, counted as failed and deleted from the temp table, so restoreItems
	 * does not see it. Child folders get parent restore status 3, so they fail when their level is
	 * restored.
	 */
	private void indexItemsInsideFailedFolders(final boolean forceIndex) {
		if ((forceIndex && this.foldersFailed.size() > 0) || this.foldersFailed.size() >= 10) {
			try {
				if (this.isForceTerminated())
					return;
				double pageSize = 100.0D;
				int pageNo = 0;
				final int totalCount = this.tempTableDumper.getCount(this.userRestoreThread.getUserUniqueId(), 3, "file", this.foldersFailed);
				for (int totalPages = (int)Math.ceil(totalCount / pageSize); pageNo < totalPages; pageNo++) {
					if (this.isForceTerminated())
						return;
					int size = (int)pageSize;
					if (pageNo == totalPages - 1 && totalCount % size != 0)
						size = totalCount % size;
					final String[] itemIds = this.tempTableDumper.getIds(this.userRestoreThread.getUserUniqueId(), 3, "file", this.foldersFailed, pageNo * (int)pageSize + 1, size);
					final ArrayList<Map<String, Object>> items = GItemsExplorerServer.getDriveFiles(this.userRestoreThread.getUserUniqueId(), this.restoreCollector.getBackupId(),
							this.userRestoreThread.getBackupIdentifier(), itemIds);
					if (items == null) {
						this.terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
						return;
					}
					for (final Map<String, Object> item : items)
						this.indexRestoredItemToES(item, 0, "Parent folder restore failed");
				}
				// Added once from totalCount after all pages have been indexed.
				this.userRestoreThread.setFailedItems(totalCount);
				// Deletion comes after indexing because the paging above reads these same rows.
				this.tempTableDumper.delete(this.userRestoreThread.getUserUniqueId(), 3, "file", this.foldersFailed);
				this.tempTableDumper.updateParentRestoreStatus(this.userRestoreThread.getUserUniqueId(), 3, "folder", this.foldersFailed, 3);
			} catch (final Exception exception) {
				this.setFailureMessage(exception);
			}
			// Skipped on the early return after termination, so the list keeps its entries.
			this.foldersFailed.clear();
		}
	}

	/**
	 * Reads the backed-up root folders and indexes each one; rootFolderId ends up as the last
	 * listed folder whose id is not "-1". With a target user, the target's Drive root id is
	 * fetched and stored as the new parent of each root folder's children.
	 */
	private void indexRootFolderToES() {
		try {
			final ArrayList<Map<String, Object>> rootFolders = GBackupExplorerServer.getRootFolders(null, this.restoreCollector.getBackupId(), this.userRestoreThread.getBackupIdentifier(),
					this.userRestoreThread.getUserUniqueId(), null);
			if (rootFolders == null) {
				this.terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
				return;
			}
			for (final Map<String, Object> item : rootFolders) {
				if (!"-1".equals(item.get("id")))
					this.rootFolderId = (String)item.get("id");
				if (this.restoreCollector.getTargetUserDetails() != null) {
					this.targetRootFolderId = GRequestUtil.execute(this.service.files().get("root").setFields("*"), this.userRestoreThread.errorHandler).getId();
					this.tempTableDumper.updateNewParentId(this.userRestoreThread.getUserUniqueId(), 3, (String)item.get("id"), this.targetRootFolderId);
				}
				this.mailboxContentDumper.indexDocument(new ESIndexer.Document(this.mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), this.userRestoreThread.indexedDocsCountContent);
			}
		} catch (final Exception exception) {
			GUtil.getLogger().logExceptionStackTrace(this.userRestoreThread, exception);
			this.setFailureMessage("Failed to restore root level folders (" + new GErrorHandlerAPI.ErrorsList(exception).getErrorMessage() + ")");
		}
	}

	/**
	 * Writes the item map as a document. error_message is set even when null, so a message left on
	 * the same map by an earlier status is replaced.
	 */
	void indexRestoredItemToES(final Map<String, Object> item, final int type, final String failureMessage) {
		item.put("restore_status", type);
		item.put("error_message", failureMessage);
		this.mailboxContentDumper.indexDocument(new ESIndexer.Document(this.mailboxContentDumper.getIndexName(), "_doc", true).setSource(item), this.userRestoreThread.indexedDocsCountContent);
	}

	void indexSkippedItemToES(final Map<String, Object> item) {
		this.indexRestoredItemToES(item, 3, null);
	}

	private void indexFailedItemToES(final Map<String, Object> item, final Exception exception) {
		this.indexRestoredItemToES(item, 0, new GErrorHandlerAPI.ErrorsList(exception).getErrorMessage());
	}

	private void indexSkippedItemToES(final TripleList<String, String, Map<String, Object>> items) {
		for (int i = 0; i < items.size(); i++)
			this.indexRestoredItemToES(items.get(i).getThird(), 3, null);
	}

	/**
	 * Indexes a flushed queue by position: positions in failedItems get status 0 with the batch
	 * error, and the others get status 1. The positions match because entries whose requests could
	 * not be built were removed before the batch ran.
	 */
	private void indexRestoredItemToES(final TripleList<String, String, Map<String, Object>> items, final HashMap<Integer, GErrorHandlerAPI.ErrorsList> failedItems) {
		for (int i = 0; i < items.size(); i++)
			if (failedItems.containsKey(i))
				this.indexRestoredItemToES(items.get(i).getThird(), 0, failedItems.get(i).getErrorMessage());
			else
				this.indexRestoredItemToES(items.get(i).getThird(), 1, null);
	}

	/**
	 * The key passed to the repository read in getFileObject, exposed publicly.
	 */
	public String getSecretKey() {
		return this.secretKey;
	}

	/**
	 * Prefixes the user thread's own string; the log messages in this class use it to name the
	 * thread.
	 */
	@Override
	public String toString() {
		return "Drive " + this.userRestoreThread;
	}
}
