/*
 * Recomputes the stored item counts and sizes of one user's backup for mail, contacts, calendar
 * and drive data, running as a worker task. update() first loads the counts already stored, then
 * runs each step whose bit is not set in the prior flag and ORs a success bit into a result mask.
 * Drive steps run in a fixed order: delete items lacking binary data, write per-file revision
 * counts into the content index, then recount drive items. The finally block persists counts and
 * mask through GBackupUtil.updateCount, unregisters the job the constructor registered, and drains
 * the indexer. resetUpdatedFlag clears one service's bit in stored flags so that a later run
 * redoes that step.
 */
package com.calvodex.rmp.gsuite.search;

import com.adventnet.persistence.Row;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.workerthreadutil.GWorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class GCountUpdateObject extends GWorkerThread {

	/**
	 * Each SUCCESS constant is a distinct bit. ALL_SUCCESS is their OR: 1+2+4+8+16+32 = 63. Each
	 * FAILURE constant is 63 minus one bit, so ANDing a stored flag with it clears only that bit.
	 * For example, 63 & 47 = 47, which drops the revisions bit 16. No FAILURE mask exists for
	 * DRIVE_DELETE_SUCCESS.
	 */
	public static final int MAIL_COUNT_UPDATE_SUCCESS = 1;
	public static final int MAIL_COUNT_UPDATE_FAILURE = 62;
	public static final int CONTACT_COUNT_UPDATE_SUCCESS = 2;
	public static final int CONTACT_COUNT_UPDATE_FAILURE = 61;
	public static final int CALENDAR_COUNT_UPDATE_SUCCESS = 4;
	public static final int CALENDAR_COUNT_UPDATE_FAILURE = 59;
	public static final int DRIVE_DELETE_SUCCESS = 8;
	public static final int DRIVE_REVISIONS_SUCCESS = 16;
	public static final int DRIVE_REVISIONS_FAILURE = 47;
	public static final int DRIVE_COUNT_UPDATE_SUCCESS = 32;
	public static final int DRIVE_COUNT_UPDATE_FAILURE = 31;
	public static final int ALL_SUCCESS = 63;
	public static final int ALL_FAILED = 0;
	public static final int RESET = -1;

	private final long backupId;
	private final long backupIdentifier;
	private final long repositoryId;
	private final long userUniqueId;
	private final String contentIndexName;

	/**
	 * Bits for steps finished by this run, plus bits carried over from prevFlag. It is set to
	 * ALL_FAILED (0) if update throws.
	 */
	private int isSuccessfulFlag = 0;
	/**
	 * Bits for steps an earlier run already completed. Those steps are skipped, and their counts
	 * stay as loaded by intiPreviousCounts.
	 */
	private int prevFlag = 0;

	private ESIndexer indexer;
	/**
	 * True when the caller supplied the indexer. update then waits on it but leaves closing it to
	 * the caller.
	 */
	private boolean externalIndexer = false;

	private long mailItemsCount = 0;
	private long mailItemsSize = 0;
	private long contactsItemsCount = 0;
	private long contactsItemsSize = 0;
	private long calendarItemsCount = 0;
	private long calendarItemsSize = 0;
	private long driveItemsCount = 0;
	private long driveItemsSize = 0;

	/**
	 * Registers the backup and user as a running count-update job. The matching unregister happens
	 * only in update's finally block, so each constructed object is expected to have update run on
	 * it.
	 */
	private GCountUpdateObject(long backupId, long backupIdentifier, long repositoryId, long userUniqueId, String contentIndexName) throws Exception {
		this.backupId = backupId;
		this.backupIdentifier = backupIdentifier;
		this.repositoryId = repositoryId;
		this.userUniqueId = userUniqueId;
		this.contentIndexName = contentIndexName;
		GOperationsManager.registerRunningCountUpdateJobs(backupIdentifier, userUniqueId);
		GUtil.getLogger().logMessage("info", this + " object created");
	}

	/**
	 * Takes all identifiers from the backup thread's collector. No prior flag or indexer is given,
	 * so every step runs and update builds and closes its own indexer.
	 */
	public GCountUpdateObject(GUserBackupThread userBackupThread) throws Exception {
		this(userBackupThread.getBackupCollector().getBackupId(), userBackupThread.getBackupCollector().getBackupIdentifier(), userBackupThread.getBackupCollector().getRepositoryId(), userBackupThread.getUserUniqueId(), userBackupThread.getBackupCollector().getMailboxContentDumper().getIndexName());
	}

	/**
	 * Resumes with the steps flagged in successFlag treated as done. A null indexer makes update
	 * create a private one.
	 */
	public GCountUpdateObject(long backupId, long backupIdentifier, long repositoryId, long userUniqueId, String contentIndexName, int successFlag, ESIndexer indexer) throws Exception {
		this(backupId, backupIdentifier, repositoryId, userUniqueId, contentIndexName);
		prevFlag = successFlag;
		this.indexer = indexer;
		externalIndexer = indexer != null;
	}

	@Override
	public void runTask() {
		update();
	}

	public void update() {
		GUtil.getLogger().logMessage("info", this + " started");
		try {
			intiPreviousCounts();
			if(!externalIndexer) {
				indexer = new ESIndexer("GCountUpdateObject[" + backupId + "][" + backupIdentifier + "][" + userUniqueId + "]");
			}
			// The || short-circuits, so a step already flagged in prevFlag is not rerun. Its
			// success bit is still copied into the new mask.
			if ((prevFlag & MAIL_COUNT_UPDATE_SUCCESS) > 0 || updateMail()) {
				isSuccessfulFlag |= MAIL_COUNT_UPDATE_SUCCESS;
			}
			if ((prevFlag & CONTACT_COUNT_UPDATE_SUCCESS) > 0 || updateContacts()) {
				isSuccessfulFlag |= CONTACT_COUNT_UPDATE_SUCCESS;
			}
			if ((prevFlag & CALENDAR_COUNT_UPDATE_SUCCESS) > 0 || updateCalendar()) {
				isSuccessfulFlag |= CALENDAR_COUNT_UPDATE_SUCCESS;
			}
			boolean driveSuccessful;
			// driveSuccessful is assigned only when the prior delete bit is absent. The branch
			// body covers the other case, so it is always set after this statement.
			if ((prevFlag & DRIVE_DELETE_SUCCESS) > 0 || (driveSuccessful = deleteFilesWithoutBinaryData())) {
				isSuccessfulFlag |= DRIVE_DELETE_SUCCESS;
				driveSuccessful = true;
			}
			// && binds before ||, so the stored revisions bit is honoured only when the delete
			// step succeeded. Otherwise updateRevisionsCount runs regardless. A failure here turns
			// driveSuccessful false, which forces the drive recount below.
			if (driveSuccessful && (prevFlag & DRIVE_REVISIONS_SUCCESS) > 0 || updateRevisionsCount()) {
				isSuccessfulFlag |= DRIVE_REVISIONS_SUCCESS;
			} else {
				driveSuccessful = false;
			}
			if (driveSuccessful && (prevFlag & DRIVE_COUNT_UPDATE_SUCCESS) > 0 || updateDrive()) {
				isSuccessfulFlag |= DRIVE_COUNT_UPDATE_SUCCESS;
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			isSuccessfulFlag = ALL_FAILED;
		} finally {
			// Runs even after an exception, so the counts loaded or computed so far are written
			// together with the current mask.
			GBackupUtil.updateCount(this);
			GOperationsManager.unregisterRunningCountUpdateJobs(backupIdentifier, userUniqueId);
			indexer.waitForCompletion();
			if(!externalIndexer) {
				indexer.close();
			}
			GUtil.getLogger().logMessage("info", this + " completed. [" + mailItemsCount + "(" + GeneralUtil.formatSize("0.#", mailItemsSize) + ")-" + contactsItemsCount + "(" + GeneralUtil.formatSize("0.#", contactsItemsSize) + ")-" + calendarItemsCount + "(" + GeneralUtil.formatSize("0.#", calendarItemsSize) + ")-" + driveItemsCount + "(" + GeneralUtil.formatSize("0.#", driveItemsSize) + ")] Status: " + (isSuccessfulFlag == ALL_SUCCESS ? "Success" : "Failed [UPDATED_FLAG:" + isSuccessfulFlag + "]"));
		}
	}

	/**
	 * Seeds all eight counters from the stored backup row, so steps skipped via prevFlag keep
	 * their earlier values. If the lookup fails, the counters stay 0 and update continues.
	 */
	private void intiPreviousCounts() {
		try {
			Row row = GBackupUtil.getBackupObject(userUniqueId, backupIdentifier).getFirstRow("RMPGSuiteBackedUpObjects");
			mailItemsCount = (long)row.get("MAIL_ITEMS_COUNT");
			mailItemsSize = (long)row.get("MAIL_ITEMS_SIZE");
			contactsItemsCount = (long)row.get("CONTACT_ITEMS_COUNT");
			contactsItemsSize = (long)row.get("CONTACT_ITEMS_SIZE");
			calendarItemsCount = (long)row.get("CALENDAR_ITEMS_COUNT");
			calendarItemsSize = (long)row.get("CALENDAR_ITEMS_SIZE");
			driveItemsCount = (long)row.get("DRIVE_ITEMS_COUNT");
			driveItemsSize = (long)row.get("DRIVE_ITEMS_SIZE");
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean updateMail() {
		boolean failed = false;
		try {
			HashMap<String, Object> result = GItemsExplorerServer.getMailItemsCountAndSize(userUniqueId, backupId, backupIdentifier, null, null);
			if(result == null) {
				failed = true;
			} else {
				mailItemsCount = (long) result.get("totalHits");
				mailItemsSize = (long) result.get("sum");
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	@SuppressWarnings("unchecked")
	private boolean updateContacts() {
		boolean failed = false;
		try {
			HashMap<String, Object> result = GItemsExplorerServer.getContactItemsCountAndSize(userUniqueId, backupId, backupIdentifier, null, null);
			if(result == null) {
				failed = true;
			} else {
				contactsItemsCount = (long) result.get("totalHits");
				contactsItemsSize = (long) result.get("sum");
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	@SuppressWarnings("unchecked")
	private boolean updateCalendar() {
		boolean failed = false;
		try {
			calendarItemsCount = 0;
			calendarItemsSize = 0;
			ArrayList<SearchHit> calendars = GBackupExplorerServer.getCalendarSearchHits(null, backupId, backupIdentifier, userUniqueId, null, "id");
			if(calendars == null) {
				failed = true;
			} else {
				for(SearchHit calendarHit : calendars) {
					Map<String, Object> calendar = calendarHit.getSourceAsMap();
					Long totalCount = null;
					Long totalSize = null;
					HashMap<String, Object> result = GItemsExplorerServer.getCalendarEventsCountAndSize(userUniqueId, backupId, backupIdentifier, (String) calendar.get("id"), null);
					if(result == null) {
						failed = true;
					} else {
						totalCount = (long) result.get("totalHits");
						totalSize = (long) result.get("sum");
					}
					calendarItemsCount += totalCount == null ? 0 : totalCount;
					calendarItemsSize += totalSize == null ? 0 : totalSize;
				}
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	/**
	 * Checks files first, then revisions. && skips the revision pass when the file pass fails.
	 */
	private boolean deleteFilesWithoutBinaryData() {
		return deleteFilesWithoutBinaryDataHelper("file", "file_binary_data") && deleteFilesWithoutBinaryDataHelper("revision", "revision_binary_data");
	}

	/**
	 * Counts items of itemType changed at this backup point whose file_category is not 0. It then
	 * pages through their ids 100 at a time and deletes those with no matching binaryDataItemType
	 * record.
	 */
	private boolean deleteFilesWithoutBinaryDataHelper(String itemType, String binaryDataItemType) {
		boolean failed = false;
		try {
			JSONObject params = new JSONObject();
			params.put("service", 3);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", itemType);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("needOnlyTotal", true);
			params.put("includeOnlyChangesAtBackupPoint", true);
			params.put("additionalQuery1", new BoolQueryBuilder().mustNot(ESQueryUtil.getTermQueryBuilder("file_category", 0)));
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if(!((boolean) searchResults.get("isFailed"))) {
				Long totalCount = (Long) searchResults.get("totalHits");
				params.remove("needOnlyTotal");
				params.put("includeFields", (Object) new ArrayList<>(Collections.<String>singletonList("id")));
				int pageSize = 100;
				params.put("size", pageSize);
				// Example: 250 hits give ceil(2.5) = 3 pages. Zero hits give no pages and a true
				// result.
				int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
				for(int pageNo = 0; pageNo < totalPages; pageNo++) {
					params.put("pageNo", pageNo);
					searchResults = new GSearchObject(params).getSearchResults();
					if((boolean) searchResults.get("isFailed")) {
						// A failed page marks the whole pass failed, but the remaining pages are
						// still requested.
						failed = true;
					} else {
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> files = (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Object>) searchResults.get("users")).get(0)).get("items");
						ArrayList<String> entriesToBeDeleted = new ArrayList<>(files.size());
						for(Map<String, Object> file : files) {
							entriesToBeDeleted.add((String) file.get("docId"));
						}
						// Binary-data records are looked up by the item doc ids. Each id returned
						// is struck off, leaving only items that lack binary data.
						for(Map<String, Object> fileBinaryData : GItemsExplorerServer.getDriveFilesBinaryData(userUniqueId, backupId, backupIdentifier, new IterableWithSize<>(entriesToBeDeleted), binaryDataItemType, new ArrayList<>(Collections.<String>singletonList("id")), true)) {
							// The String cast selects ArrayList.remove(Object) rather than
							// remove(int). It removes the first equal entry.
							entriesToBeDeleted.remove((String) fileBinaryData.get("id"));
						}
						if(entriesToBeDeleted.size() > 0) {
							GUtil.getLogger().logMessage("severe", this + " - Deleting " + entriesToBeDeleted.size() + " " + (binaryDataItemType.equals("file_binary_data") ? "files" : "revisions") + " without binary data");
							GItemsExplorerServer.deleteDriveItems(userUniqueId, backupId, backupIdentifier, repositoryId, itemType, entriesToBeDeleted);
						}
						// The next page resumes after this page's last item, so deleted items shift
						// nothing.
						params.put("afterKey", ((HashMap<String, Object>) ((ArrayList<Object>) searchResults.get("users")).get(0)).get("afterKey"));
					}
				}
			} else {
				failed = true;
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	@SuppressWarnings("unchecked")
	private boolean updateDrive() {
		boolean failed = false;
		try {
			HashMap<String, Object> result = GItemsExplorerServer.getDriveItemsCountAndSize(userUniqueId, backupId, backupIdentifier, null, null);
			if(result == null) {
				failed = true;
			} else {
				driveItemsCount = (long) result.get("totalHits");
				driveItemsSize = (long) result.get("sum");
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	/**
	 * Pages through every non-folder file of the backup, 100 per page, and writes each file's
	 * revision total into its document in the content index as revisions_count.
	 */
	private boolean updateRevisionsCount() {
		boolean failed = false;
		try {
			JSONObject params = new JSONObject();
			params.put("service", 3);
			params.put("userUniqueId", userUniqueId);
			params.put("itemType", "file");
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("needOnlyTotal", true);
			params.put("additionalQuery1", new BoolQueryBuilder().mustNot(ESQueryUtil.getTermQueryBuilder("mime_type", "application/vnd.google-apps.folder")));
			HashMap<String, Object> searchResults = new GSearchObject(params).getSearchResults();
			if(!((boolean) searchResults.get("isFailed"))) {
				Long totalCount = (Long) searchResults.get("totalHits");
				params.remove("needOnlyTotal");
				params.put("includeFields", (Object) new ArrayList<>(Collections.<String>singletonList("id")));
				int pageSize = 100;
				params.put("size", pageSize);
				int totalPages = (int) Math.ceil(totalCount / (double) pageSize);
				for(int pageNo = 0; pageNo < totalPages; pageNo++) {
					params.put("pageNo", pageNo);
					searchResults = new GSearchObject(params).getSearchResults();
					if((boolean) searchResults.get("isFailed")) {
						failed = true;
					} else {
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> files = (ArrayList<Map<String, Object>>) ((HashMap<String, Object>) ((ArrayList<Object>) searchResults.get("users")).get(0)).get("items");
						// Both maps are keyed by file id. fileDocIds gives the index document to
						// update, and countDetails starts at 0 so that files without revisions
						// still get 0 written.
						HashMap<String, String> fileDocIds = CollectionUtil.newHashMapWithExpectedSize(files.size());
						HashMap<String, Long> countDetails = CollectionUtil.newHashMapWithExpectedSize(files.size());
						ArrayList<String> fileIds = new ArrayList<>(files.size());
						for(Map<String, Object> file : files) {
							String fileId = (String) file.get("id");
							fileIds.add(fileId);
							countDetails.put(fileId, 0l);
							fileDocIds.put(fileId, (String) file.get("docId"));
						}
						// Each returned revision adds one to its file's count. For example,
						// revisions r1 and r2 of file f1, with file f2 having none, give f1 = 2
						// and f2 = 0.
						for(Map<String, Object> revision : GItemsExplorerServer.getDriveFileRevisions(userUniqueId, backupId, backupIdentifier, new IterableWithSize<>(fileIds), new ArrayList<>(Collections.<String>singletonList("file_id")))) {
							countDetails.put((String) revision.get("file_id"), countDetails.get((String) revision.get("file_id")) + 1l);
						}
						for(String fileId : countDetails.keySet()) {
							HashMap<String, Object> source = new HashMap<>();
							source.put("revisions_count", (long) countDetails.get(fileId));
							// Updates are queued on the indexer. update's finally block waits for
							// completion before the results are considered done.
							indexer.updateDocument(new ESIndexer.Document(contentIndexName, "_doc", fileDocIds.get(fileId)).setSource(source));
						}
						params.put("afterKey", ((HashMap<String, Object>) ((ArrayList<Object>) searchResults.get("users")).get(0)).get("afterKey"));
					}
				}
			} else {
				failed = true;
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(this, e);
			return false;
		}
		return !failed;
	}

	public long getBackupIdentifier() {
		return backupIdentifier;
	}

	public long getUserUniqueId() {
		return userUniqueId;
	}

	/**
	 * Returns the bitmask of completed steps. 63 means every step succeeded, and 0 follows an
	 * exception in update.
	 */
	public int getSuccessfulFlag() {
		return isSuccessfulFlag;
	}

	public long getMailItemsCount() {
		return mailItemsCount;
	}

	public long getMailItemsSize() {
		return mailItemsSize;
	}

	public long getContactsItemsCount() {
		return contactsItemsCount;
	}

	public long getContactsItemsSize() {
		return contactsItemsSize;
	}

	public long getCalendarItemsCount() {
		return calendarItemsCount;
	}

	public long getCalendarItemsSize() {
		return calendarItemsSize;
	}

	public long getDriveItemsCount() {
		return driveItemsCount;
	}

	public long getDriveItemsSize() {
		return driveItemsSize;
	}

	@Override
	public String toString() {
		return "CountUpdate UserBackup_" + userUniqueId + "_" + backupId + " " + backupIdentifier;
	}

	/**
	 * Picks the AND-mask that clears one service's success bit in the stored flags of the given
	 * backups. Services 0, 1 and 2 map to mail, contacts and calendar. itemType is read only for
	 * service 3, where "file" clears the drive count bit and "revision" clears the revisions bit.
	 * Any other service or itemType returns without changing anything.
	 */
	public static void resetUpdatedFlag(HashSet<Long> backupIdentifiers, int service, String itemType) {
		try {
			int toAndWith;
			switch(service) {
				case 0:
					toAndWith = MAIL_COUNT_UPDATE_FAILURE;
					break;
				case 1:
					toAndWith = CONTACT_COUNT_UPDATE_FAILURE;
					break;
				case 2:
					toAndWith = CALENDAR_COUNT_UPDATE_FAILURE;
					break;
				case 3:
					if(itemType.equals("file")) {
						toAndWith = DRIVE_COUNT_UPDATE_FAILURE;
					} else if(itemType.equals("revision")) {
						toAndWith = DRIVE_REVISIONS_FAILURE;
					} else {
						return;
					}
					break;
				default:
					return;
			}
			GBackupUtil.modifyUpdatedFlag(backupIdentifiers, toAndWith);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}

}
