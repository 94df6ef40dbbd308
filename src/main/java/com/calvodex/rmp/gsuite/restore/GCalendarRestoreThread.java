/*
 * Restores one user's backed-up Google Calendar calendars and events into the live account, as a
 * worker run under a per-user restore thread. runTask first recreates or relinks calendars by
 * paging ids out of the restore temp table and loading their backed-up metadata. Then, for each
 * collected calendar, it pages that calendar's events, compares them with live copies where the
 * mode allows, and sends insert or update requests in batches. Work builds up in maps and tuple
 * lists that flush at 100 entries or when a final call passes checkSize true. Id mappings, failed
 * calendars and recurring-series ids recorded in earlier steps steer later ones, and each outcome
 * is indexed with a restore status.
 */
package com.calvodex.rmp.gsuite.restore;

import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.Calendar.Events.Insert;
import com.google.api.services.calendar.Calendar.Events.Update;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.drive.Drive;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer.Document;
import com.calvodex.rmp.gsuite.backup.calendar.GCalendarParser;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI.ErrorsList;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GRequestUtil.GBatchRequest;
import com.calvodex.rmp.gsuite.util.GRequestUtil.GEventCallback;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.GRestoreWorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

/**
 * Each instance is bound at construction to one GUserRestoreThread and keeps all its queues and id
 * maps as instance state for that run.
 */
public class GCalendarRestoreThread extends GRestoreWorkerThread {
	
	private final GRestoreCollector restoreCollector;
	private final GUserRestoreThread userRestoreThread;
	
	/**
	 * mailboxTreeDumper receives calendar documents and mailboxContentDumper receives event
	 * documents, each counted on the user thread's own counters.
	 */
	private final GESDumper mailboxContentDumper, mailboxTreeDumper;
	
	private final GRestoreTempTableDumper tempTableDumper;
	
	/**
	 * Id of a calendar created at the start of the run, named either by the collector's restore
	 * calendar or after the source user's PRIMARY_EMAIL when restoring to another user. While it
	 * is non-null, every event is sent to it and the live comparison is bypassed.
	 */
	private String restoreCalendar;
	private Calendar service;
	Drive driveService = null;
	
	/**
	 * eventsBatchRequest carries the events.get calls of the live comparison. eventsBatchRequest1
	 * is reinitialized for every insert or update batch, so only one such batch is in flight at a
	 * time.
	 */
	private GBatchRequest<GEventCallback, Event> eventsBatchRequest, eventsBatchRequest1;
	
	/**
	 * Maps a backed-up calendar id to the id its events must go to: either a newly created
	 * calendar or a live calendar whose summary equals the backed-up name. A key present here also
	 * makes that calendar's events skip the live comparison.
	 */
	private final HashMap<String, String> calendarsWithNewId = new HashMap<>();
	/**
	 * Live calendar summary to id, filled once from the user's calendar list. When two live
	 * calendars share a summary, the one listed last wins.
	 */
	private final HashMap<String, String> calendarsInLive = new HashMap<>();
	
	/**
	 * Calendar sources keyed by backed-up id: waiting to be checked against live, waiting to be
	 * recreated, and waiting to be added to the user's calendar list. Each flushes at 100 entries
	 * or on a checkSize call.
	 */
	private final HashMap<String, Map<String, Object>> calendarsToBeChecked = new HashMap<>();
	private final HashMap<String, Map<String, Object>> calendarsToBeRestored = new HashMap<>();
	private final HashMap<String, Map<String, Object>> calendarsToBeAddedToUser = new HashMap<>();
	
	/**
	 * Every calendar id read from the temp table, in page order. The events phase iterates this
	 * list whether or not the calendar itself was restored.
	 */
	private final ArrayList<String> calendarIds = new ArrayList<>();
	
	/**
	 * Backed-up ids of calendars whose creation, update or list insertion threw. Their events are
	 * indexed as failed without any request being sent.
	 */
	private final HashSet<String> failedCalendarIds = new HashSet<>();
	
	/**
	 * Event queues of (event id, backup source) pairs: waiting for comparison, missing and to be
	 * inserted, changed and to be inserted, and found cancelled live, which are updated in place
	 * and inserted again if the update fails.
	 */
	private final TupleList<String, Map<String, Object>> itemsToBeChecked = new TupleList<>(),
			itemsToBeRestored = new TupleList<>(), itemsToBeModified = new TupleList<>(),
			itemsToBeModifiedOrRestored = new TupleList<>();
	
	/**
	 * Backed-up id of an inserted recurring event mapped to its new live id. getEventObject reads
	 * it to repoint the recurringEventId of events built later in the run.
	 */
	private final HashMap<String, String> recurringEventsWithNewId = new HashMap<>();

	private final long repositoryId;
	private final String secretKey;
	
	/**
	 * Directory for attachment files downloaded during restore. runTask deletes it in its finally
	 * block, and fileNameGenerator supplies unique names inside it.
	 */
	final String attachmentsDataPathTemp;
	private final FileNameGenerator fileNameGenerator;
	
	/**
	 * The parent of userRestoreThread must be a GRestoreCollector, or the cast throws
	 * ClassCastException. The shared dumpers, repository id, key and temp path are all taken from
	 * the parent or the user thread once, here.
	 */
	GCalendarRestoreThread(final GUserRestoreThread userRestoreThread) {
		this.userRestoreThread = userRestoreThread;
		restoreCollector = (GRestoreCollector) this.userRestoreThread.getParent();
		mailboxTreeDumper = restoreCollector.getMailboxTreeDumper();
		mailboxContentDumper = restoreCollector.getMailboxContentDumper();
		tempTableDumper = restoreCollector.getTempTableDumper();
		repositoryId = restoreCollector.getRepositoryId();
		secretKey = this.userRestoreThread.getSecretKey();
		attachmentsDataPathTemp = this.userRestoreThread.getEventAttachmentsDataPathTemp();
		fileNameGenerator = new FileNameGenerator(attachmentsDataPathTemp);
		doNotSetUserInterruptionErrorMessage();
		GUtil.getLogger().logMessage("info", this + " object created");
	}
	
	/**
	 * Returns before building any service when the temp table count for this user is zero. Events
	 * are restored only when the calendar phase returns true. The temp attachment directory is
	 * removed on every exit, including exceptions and the early return.
	 */
	@Override
	public void runTask() {
		try {
			GUtil.getLogger().logMessage("info", this + " started");
			if (tempTableDumper.getCount(userRestoreThread.getUserUniqueId(), 2, null, null) == 0) {
				return;
			}
			initialize();
			if (restoreCalendars()) {
				restoreCalendarEvents();
			}
		} catch (final Exception e) {
			setFailureMessage(e);
		} finally {
			FileUtil.deleteDir(new File(attachmentsDataPathTemp));
			GUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString());
		}
	}
	
	/**
	 * Both batch requests share the calendar service and the user thread's error handler. This
	 * must run before any queue flush, because the flushes use service and both batches.
	 */
	private void initialize() {
		service = GServicesHandler.getCalendarService(userRestoreThread.getCredential());
		driveService =  GServicesHandler.getDriveService(userRestoreThread.getCredential());
		
		eventsBatchRequest = new GBatchRequest<>(service, new GEventCallback(), userRestoreThread.errorHandler);
		eventsBatchRequest.initialize();
		eventsBatchRequest1 = new GBatchRequest<>(service, new GEventCallback(), userRestoreThread.errorHandler);
		eventsBatchRequest1.initialize();
	}
	
	/**
	 * Returns false when force-terminated or when an exception escapes; otherwise all calendar
	 * queues have been flushed when it returns true.
	 */
	private boolean restoreCalendars() {
		try {
			if (isForceTerminated()) {
				return false;
			}
			// Snapshot of live calendars keyed by summary. restoreCalendars(false) uses it to
			// reuse a same-named calendar instead of creating a new one.
			CalendarList calendarList = GRequestUtil.execute(service.calendarList().list(),
					userRestoreThread.errorHandler);
			for (CalendarListEntry calendarListEntry : calendarList.getItems()) {
				calendarsInLive.put(calendarListEntry.getSummary(), calendarListEntry.getId());
			}
			String restoreCalendarName = restoreCollector.getRestoreCalendar();
			// If creating the named target calendar throws, the failure is recorded but
			// restoreCalendar stays null. Events then fall back to their own calendars.
			if (restoreCalendarName != null) {
				try {
					String calendarId = GRequestUtil
							.execute(service.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary(restoreCalendarName)),
									userRestoreThread.errorHandler)
							.getId();
					GRequestUtil.execute(service.calendarList().insert(new CalendarListEntry().setId(calendarId)),
							userRestoreThread.errorHandler);
					restoreCalendar = calendarId;
				}  catch (final Exception e) {
					GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
					GUtil.getLogger().logMessage("severe",this + " - Failed to restore calendar - " + restoreCalendarName + " (new)");
					setFailureMessage("Failed to restore calendar - " + restoreCalendarName + " (" + new ErrorsList(e).getErrorMessage() + ")");
				} 
			}else if (restoreCollector.getRestoreCalendar() == null && restoreCollector.getTargetUserDetails() != null) {	
					GUtil.getLogger().logInfo("Restore to different user, inside checkCalendarRestore()");
					GUtil.getLogger().logInfo("Creating new calendar of source user in target user....");
					try {
						String calendarId = GRequestUtil
								.execute(service.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary(String.valueOf(userRestoreThread.getUserDetails().get("PRIMARY_EMAIL")))),
										userRestoreThread.errorHandler)
								.getId();
						GRequestUtil.execute(service.calendarList().insert(new CalendarListEntry().setId(calendarId)),
								userRestoreThread.errorHandler);
						restoreCalendar = calendarId;
					}  catch (final Exception e) {
						GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
						GUtil.getLogger().logMessage("severe",this + " - Failed to restore calendar - " + userRestoreThread.getUserDetails().get("PRIMARY_EMAIL") + " (new)");
						setFailureMessage("Failed to restore calendar - " + userRestoreThread.getUserDetails().get("PRIMARY_EMAIL") + " (" + new ErrorsList(e).getErrorMessage() + ")");
					} 
			}	
			double pageSize = 100;
			int pageNo = 0, totalCount = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(),
					2, "calendar", null);
			// Calendar ids are read in pages of 100 with 1-based offsets. For example, 250 ids
			// give pageCount = ceil(2.5) = 3, reading offsets 1, 101 and 201 with sizes 100, 100
			// and 50. A count of zero gives no pages.
			int pageCount = (int) Math.ceil(totalCount / pageSize);
			while (pageNo < pageCount) {
				if (isForceTerminated()) {
					return false;
				}
				int size = (int) pageSize;
				if (pageNo == pageCount - 1) {
					// The last page takes whatever remains after the full pages.
					size = totalCount - pageNo * size;
				}
				addToCalendarsToBeChecked(tempTableDumper.getIds(userRestoreThread.getUserUniqueId(),
						2, "calendar", null, (pageNo++) * (int) pageSize + 1, size));
			}
			// Final flushes push the partial queues. Checking must come first, because it is what
			// fills the recreate and add-to-list queues that the second call drains.
			checkRestoreCalendar(true);
			restoreCalendars(true);
			return true;
		} catch (final Exception e) {
			GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
			setFailureMessage(
					"Failed to restore calendars (" + new ErrorsList(e).getErrorMessage() + ")");
		}
		return false;
	}
	
	/**
	 * Loads the backed-up calendar documents for one page of ids and queues them. A null result
	 * stops the whole thread via terminate. The checkRestoreCalendar(false) after each put acts
	 * only once the queue has reached 100.
	 */
	@SuppressWarnings("unchecked")
	private void addToCalendarsToBeChecked(String[] items) {
		ArrayList<SearchHit> searchHits = GBackupExplorerServer.getCalendarSearchHits(null, restoreCollector.getBackupId(),
				userRestoreThread.getBackupIdentifier(), userRestoreThread.getUserUniqueId(),
				new IterableWithSize<String>(items));
		if (searchHits == null) {
			terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
			return;
		}
		for (SearchHit searchHit : searchHits) {
			Map<String, Object> hit = searchHit.getSourceAsMap();
			calendarsToBeChecked.put((String) hit.get("id"), hit);
			checkRestoreCalendar(false);
		}
		// All ids of the page are kept for the events phase, including any for which no search hit
		// came back.
		Collections.addAll(calendarIds, items);
	}
	
	/**
	 * For each queued calendar, a non-null calendars.get followed by a successful calendarList.get
	 * leaves it alone. A successful get but a failed list lookup queues it for the user's list. A
	 * null or failed get queues it for recreation.
	 */
	@SuppressWarnings("unchecked")
	private void checkRestoreCalendar(boolean checkSize) {
		if ((checkSize && calendarsToBeChecked.size() > 0) || calendarsToBeChecked.size() >= 100) {		
			if (isForceTerminated()) {
				calendarsToBeChecked.clear();
				return;
			}
			try {
			// This loop variable shadows the calendarIds field, so the field is not touched here.
			for (String calendarIds : calendarsToBeChecked.keySet()) {
				try {
					com.google.api.services.calendar.model.Calendar calendar = GRequestUtil
							.execute(service.calendars().get(calendarIds), userRestoreThread.errorHandler);
					if (calendar != null) {					
						try {
						GRequestUtil.execute(service.calendarList().get(calendarIds),userRestoreThread.errorHandler);
						
						} catch (Exception e) {
							calendarsToBeAddedToUser.put(calendarIds, calendarsToBeChecked.get(calendarIds));
							restoreCalendars(false);
						}
					} else {
						calendarsToBeRestored.put(calendarIds, calendarsToBeChecked.get(calendarIds));
						restoreCalendars(false);
					}
				}catch(Exception e) {
					calendarsToBeRestored.put(calendarIds, calendarsToBeChecked.get(calendarIds));
					restoreCalendars(false);			
				}
				// Every checked calendar is indexed to the tree index right after its check. The
				// queued recreation or list insertion happens later, so the document carries no
				// outcome.
				indexRestoredCalendarToES(calendarsToBeChecked.get(calendarIds));
			}
			} catch (final Exception e) {
				setFailureMessage(e);
			}
			// Cleared after a full pass. On force termination, the queue is cleared without any
			// calendar being checked or indexed.
			calendarsToBeChecked.clear();
		}
	}
	
	/**
	 * Flushes the recreate queue first and the add-to-list queue second. Each flushes only when
	 * checkSize is true and it is non-empty, or when it has reached 100. This order lets calendars
	 * created in a checkSize call be added with their new ids in that same call.
	 */
	@SuppressWarnings("unchecked")
	private void restoreCalendars(boolean checkSize) {
		if ((checkSize && calendarsToBeRestored.size() > 0) || calendarsToBeRestored.size() >= 100) {
			if (isForceTerminated()) {
				calendarsToBeRestored.clear();
				return;
			}
			for (Map<String, Object> source : calendarsToBeRestored.values()) {
				String calendarId = (String) source.get("id");
				try {
					// A live calendar with the same name takes the backed-up one's place: its id
					// is mapped, and it is neither created nor added to the list.
					if(calendarsInLive.containsKey((String) source.get("name"))) {
						calendarsWithNewId.put(calendarId,calendarsInLive.get((String) source.get("name")));
						continue;
					}
					// The calendar is created with only a summary, then updated with the full
					// backed-up body from getCalendarData. If the update throws, the created
					// calendar stays, no mapping is stored and the backed-up id is marked failed.
					String newCalendarId = GRequestUtil
							.execute(service.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary((String) source.get("name"))),
									userRestoreThread.errorHandler)
							.getId();
					GRequestUtil.execute(service.calendars().update(newCalendarId, getCalendarData(source)),
							userRestoreThread.errorHandler);
					calendarsWithNewId.put(calendarId, newCalendarId);
					calendarsToBeAddedToUser.put(calendarId, source);
				} catch (Exception e) {
					failedCalendarIds.add(calendarId);
					GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore calendar - " + source.get("name")
					+ " (" + source.get("id") + ")" + "(" + source.get("docId") + ")");
					setFailureMessage("Failed to restore calendar - " + source.get("name") + " ("
							+ new ErrorsList(e).getErrorMessage() + ")");
				}
			}
			calendarsToBeRestored.clear();
		}
		if ((checkSize && calendarsToBeAddedToUser.size() > 0) || calendarsToBeAddedToUser.size() >= 100) {
			if (isForceTerminated()) {
				calendarsToBeAddedToUser.clear();
				return;
			}
			for (String calendarId : calendarsToBeAddedToUser.keySet()) {
				try {
					// Uses the new id when the calendar was recreated. Otherwise it uses the
					// original id, for a calendar that exists but was missing from the user's
					// list.
					GRequestUtil.execute(service.calendarList().insert(getCalendarListData(
							calendarsWithNewId.getOrDefault(calendarId, calendarId), calendarsToBeAddedToUser.get(calendarId))),
							userRestoreThread.errorHandler);
				} catch (Exception e) {
					failedCalendarIds.add(calendarId);
					GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
					GUtil.getLogger().logMessage("severe", this + " - Failed to restore calendar - " + calendarsToBeAddedToUser.get(calendarId).get("name")
					+ " (" + calendarsToBeAddedToUser.get(calendarId).get("id") + ")" + "(" + calendarsToBeAddedToUser.get(calendarId).get("docId") + ")");
					setFailureMessage("Failed to restore calendar - " + calendarsToBeAddedToUser.get(calendarId).get("name") + " ("
							+ new ErrorsList(e).getErrorMessage() + ")");
				}
			}
			calendarsToBeAddedToUser.clear();
		}
	}
	
	/**
	 * For each calendar, event_dep is processed and fully flushed before event. Recurring-series
	 * ids recorded in the first pass are therefore visible when the second pass builds its
	 * requests.
	 */
	private void restoreCalendarEvents() {
		for (String calendarId : calendarIds) {
			restoreCalendarEvents(calendarId, "event_dep");
			restoreCalendarEvents(calendarId, "event");
		}
	}
	
	/**
	 * Restores one type of events for one backed-up calendar. The target is restoreCalendar when
	 * set, otherwise the calendar's own id, which restoreItems maps through calendarsWithNewId.
	 * The target is rejected if it failed earlier, cannot be read from the calendar list, or is
	 * held only as reader or freeBusyReader. All events of the type are then indexed as failed
	 * with that reason.
	 */
	private void restoreCalendarEvents(String calendarId, String type) {
		try {
			String contentSearchString;
			contentSearchString = calendarId;
			if (restoreCalendar != null) {
				contentSearchString = restoreCalendar;
			}
			// With restoreCalendar set, the lookup key is the created calendar's id. Failures
			// recorded for source calendars therefore do not mark these events failed.
			boolean isFailed = failedCalendarIds.contains(contentSearchString);
			String failureMessage = null;
			if(isFailed) {
				failureMessage = "Failed to create calendar";
			}else {
				try {		
					CalendarListEntry calendarListEntry = GRequestUtil.execute(
							service.calendarList().get(calendarsWithNewId.getOrDefault(contentSearchString, contentSearchString)),
					userRestoreThread.errorHandler);
					String accessPermission  = calendarListEntry.getAccessRole();
					if (accessPermission.equals("freeBusyReader") || accessPermission.equals("reader")) {
						isFailed = true;
						failureMessage = "User doesn't have access to modify events in the calendar";
						GUtil.getLogger().logMessage("info","User doesn't have access to modify events in the calendar");
					}
				} catch (Exception e) {
						GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore calendar - " + contentSearchString );
						isFailed = true;
						failureMessage = "Failed to restore calendar (" + new ErrorsList(e).getErrorMessage() + ")";
					}
			}	
			// Paging matches the calendar phase, per calendar and type. A failed target still
			// fetches each page, so its events can be counted and indexed as failed.
			double pageSize = 100;
			int pageNo = 0, totalCount = tempTableDumper.getCount(userRestoreThread.getUserUniqueId(),
					2, type, calendarId);
			int pageCount = (int) Math.ceil(totalCount / pageSize);
			while (pageNo < pageCount) {
				if (isForceTerminated()) {
					return;
				}
				int size = (int) pageSize;
				if (pageNo == pageCount - 1) {
					size = totalCount - pageNo * size;
				}
				String[] itemIds = tempTableDumper.getIds(userRestoreThread.getUserUniqueId(), 2,
						type, calendarId, (pageNo++) * (int) pageSize + 1, size);
				
				ArrayList<Map<String, Object>> items = GItemsExplorerServer
						.getCalendarEvents(userRestoreThread.getUserUniqueId(), restoreCollector.getBackupId(),
								Long.valueOf(userRestoreThread.getBackupIdentifier()), calendarId, new IterableWithSize<String>(itemIds), null);
				// A null result means the repository read failed, and the whole thread is
				// terminated rather than only this calendar.
				if (items == null) {
					terminate("rmp.gsuite.restore.failed_to_fetch_data_from_repository");
					return;
				}
				
				if (isFailed) {
					userRestoreThread.setFailedItems(items.size());
					for (Map<String, Object> item : items) {
						indexRestoredItemToES(item, 0, failureMessage);
					}
				} else {
					addToItemsToBeChecked(contentSearchString, items);
				}
			}			
			// Final flushes for this calendar and type. They are skipped for a failed target,
			// since nothing was queued.
			if (!isFailed) {
				checkRestore(contentSearchString, true);
				restoreItems(contentSearchString, true);
			}	
		} catch (final Exception e) {
			setFailureMessage(e);
		}
	}
	
	/**
	 * Events of calendars found in calendarsWithNewId, whether newly created or matched by name,
	 * go straight to insertion. All others are queued for comparison with their live copy. Each
	 * add may flush its queue at 100.
	 */
	private void addToItemsToBeChecked(String contentSearchString, ArrayList<Map<String, Object>> items) {
		for (Map<String, Object> item : items) {
			if (calendarsWithNewId.containsKey(contentSearchString)) {
				itemsToBeRestored.add((String) item.get("id"), item);
				restoreItems(contentSearchString, false);
			} else {
				itemsToBeChecked.add((String) item.get("id"), item);
				checkRestore(contentSearchString, false);
			}
		}
	}
	
	/**
	 * Compares queued backed-up events with their live copies through one batch of events.get
	 * calls, each on the event's original calendar_id.
	 */
	private void checkRestore(String contentSearchString, boolean checkSize) {
		if ((checkSize && itemsToBeChecked.size() > 0)
				|| itemsToBeChecked.size() >= 100) {
			if (isForceTerminated()) {
				itemsToBeChecked.clear();
				return;
			}
			// When restoring to another user or into a created calendar, there is no live original
			// to compare against, so every queued event goes to insertion.
			if (restoreCollector.getTargetUserDetails() != null || restoreCalendar != null) {
				addToItemsToBeRestored(contentSearchString, itemsToBeChecked);
				itemsToBeChecked.clear();
				return;
			}
			try {
				ArrayList<Integer> removeItems = new ArrayList<>(itemsToBeChecked.size());
				// Sorting by event id lets binarySearchBasedOnFirst find each returned event
				// below.
				itemsToBeChecked.sortBasedOnFirst();
				eventsBatchRequest.initializeBatch(false);
				for (int i = 0; i < itemsToBeChecked.size(); i++) {
					try {
						eventsBatchRequest.add(service.events().get(
								(String) itemsToBeChecked.get(i).getSecond().get("calendar_id"),
								itemsToBeChecked.get(i).getFirst()));
					} catch (Exception e) {
						removeItems.add(i);
						GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
						GUtil.getLogger().logMessage("severe",
								this + " - Failed to restore event - " + itemsToBeChecked.get(i).getSecond().get("title")
								+ " (" + itemsToBeChecked.get(i).getSecond().get("id") + ")"
								+ "(" + itemsToBeChecked.get(i).getSecond().get("docId") + ")");
						indexFailedItemToES(itemsToBeChecked.get(i).getSecond(), e);
						userRestoreThread.setFailedItems(1);
					}
				}
				itemsToBeChecked.remove(removeItems);
				// Only events the batch fetched appear in getSuccessfulEvents. Events whose get
				// failed stay in itemsToBeChecked and are treated as missing after the loop.
				eventsBatchRequest.execute();
				removeItems.clear();
				for (Event event : eventsBatchRequest.getCallback().getSuccessfulEvents()) {
					// These indices are collected against the list as it stands now and are
					// removed in one call after the loop, so they stay valid while the loop runs.
					int index = itemsToBeChecked.binarySearchBasedOnFirst(event.getId());
					Map<String, Object> item = itemsToBeChecked.get(index).getSecond();
					long lastModified = GCalendarParser.getLastModified(event);
					long previousLastModified = (Long) item.get("last_modified_time");
					boolean eventChanged;
					// A zero timestamp on either side falls back to comparing etags. For example,
					// live 5000 against backup 5000 is unchanged and skipped, while a backup value
					// of 0 compares the etags instead.
					if (lastModified == 0 || previousLastModified == 0) {
						eventChanged = !event.get("etag").toString().equals(item.get("etag"));
					} else {
						eventChanged = lastModified != previousLastModified;
					}
					if (!eventChanged) {
						userRestoreThread.setSkippedItems(1);
						indexSkippedItemToES(item);
					} else {
						// The live sequence number is stored in the source, so getEventObject
						// sends it with the restored event.
						item.put("sequence", event.getSequence());
						// A cancelled live copy is updated in place. Any other changed copy goes
						// to itemsToBeModified, which inserts the backup as a new event beside the
						// live one.
						if (event.getStatus().equals("cancelled")) {
							itemsToBeModifiedOrRestored.add(itemsToBeChecked.get(index).getFirst(),item);
							restoreItems(contentSearchString, false);
						}else {
							itemsToBeModified.add(itemsToBeChecked.get(index).getFirst(), item);
							restoreItems(contentSearchString, false);
						}
						
					}
					removeItems.add(index);
				}
				itemsToBeChecked.remove(removeItems);
				// What remains had no successful get, meaning no readable live copy, so it is
				// queued as missing.
				addToItemsToBeRestored(contentSearchString, itemsToBeChecked);
			} catch (Exception e) {
				setFailureMessage(e);
			}
			itemsToBeChecked.clear();
		}
	}
	
	/**
	 * Moves pairs into the insert queue one at a time, so the 100-entry threshold can trigger a
	 * flush in the middle of the loop.
	 */
	private void addToItemsToBeRestored(String contentSearchString, TupleList<String, Map<String, Object>> items) {
		for (int i = 0; i < items.size(); i++) {
			itemsToBeRestored.add(items.get(i));
			restoreItems(contentSearchString, false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void restoreItems(String contentSearchString, boolean checkSize) {
		try {
			// Requests go to the recreated or name-matched calendar when one is mapped, and
			// otherwise to the key as given.
			contentSearchString = calendarsWithNewId.getOrDefault(contentSearchString, contentSearchString);

			if ((checkSize && itemsToBeRestored.size() > 0)
					|| itemsToBeRestored.size() >= 100) {
				if (isForceTerminated()) {
					itemsToBeRestored.clear();
					return;
				}
				
				if (restoreCollector.doNotRestoreMissingItems()) {
					userRestoreThread.setSkippedItems(itemsToBeRestored.size());
					// A whole batch of missing items is skipped here, and the skipped counter
					// rises by the batch size.
					indexSkippedItemToES(itemsToBeRestored);
				} else {
					ArrayList<Integer> failedItems = new ArrayList<>(itemsToBeRestored.size());
					// The user-level and collector-level success counters are handed to the batch
					// here. Failures are added to the user thread explicitly below.
					eventsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(),
							restoreCollector.getSuccessfulItemsObject());
					for (int i = 0; i < itemsToBeRestored.size(); i++) {
						try {
							eventsBatchRequest1.add(getInsertRequest(contentSearchString, itemsToBeRestored.get(i).getSecond()));
						} catch (Exception e) {
							failedItems.add(i);
							GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
							GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - "
									+ itemsToBeRestored.get(i).getSecond().get("title") + " (" + itemsToBeRestored.get(i).getSecond().get("id") + ")" + "(" + itemsToBeRestored.get(i).getSecond().get("docId") + ")");
							indexFailedItemToES(itemsToBeRestored.get(i).getSecond(), e);
							userRestoreThread.setFailedItems(1);
						}
					}
					// Entries whose request could not be built are already indexed as failed and
					// are removed here. Positions in itemsToBeRestored then match the batch
					// positions used by getFailedRequestsIndex and getFailureMessages.
					itemsToBeRestored.remove(failedItems);
					eventsBatchRequest1.execute();
					for (int failedIndex : eventsBatchRequest1.getFailedRequestsIndex()) {
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - " + failedIndex + " - "
								+ itemsToBeRestored.get(failedIndex).getSecond().get("title") + " (" + itemsToBeRestored.get(failedIndex).getSecond().get("id") + ")" + "(" + itemsToBeRestored.get(failedIndex).getSecond().get("docId") + ")");
					}
					userRestoreThread.setFailedItems(eventsBatchRequest1.getFailedCount());
					// Pairs the n-th successful event with the n-th position not in the failed
					// set. For example, with 4 requests where position 1 failed, events e0, e2 and
					// e3 pair with items 0, 2 and 3. Only events carrying a recurrence are
					// recorded.
					int index = 0;
					for (Event event : eventsBatchRequest1.getCallback().getSuccessfulEvents()) {
						while (true) {
							if (!eventsBatchRequest1.getFailedRequestsIndex().contains(index)) {
								break;
							}
							index++;
						}
						if (event.getRecurrence() != null && event.getRecurrence().size()>0) {
							recurringEventsWithNewId.put(itemsToBeRestored.get(index).getFirst(), event.getId());
						}
						index++;
					}
					// Positions that have a failure message get status 0, and every other entry is
					// indexed as restored.
					indexRestoredItemToES(itemsToBeRestored, eventsBatchRequest1.getFailureMessages());
				}
				itemsToBeRestored.clear();
			}
			if (((checkSize && itemsToBeModified.size() > 0)
					|| itemsToBeModified.size() >= 100)) {
				if (isForceTerminated()) {
					itemsToBeModified.clear();
					return;
				}
				// Changed events are skipped as a batch when the collector says so. Otherwise they
				// are sent through getInsertRequest, and no recurring mapping is recorded for
				// them.
				if (restoreCollector.doNotRestoreChangedItems()) {
					userRestoreThread.setSkippedItems(itemsToBeModified.size());
					indexSkippedItemToES(itemsToBeModified);
				} else {
					ArrayList<Integer> failedItems = new ArrayList<>(itemsToBeModified.size());
					eventsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(),
							restoreCollector.getSuccessfulItemsObject());
					for (int i = 0; i < itemsToBeModified.size(); i++) {
						try {
							eventsBatchRequest1.add(getInsertRequest(contentSearchString, itemsToBeModified.get(i).getSecond()));
						} catch (Exception e) {
							failedItems.add(i);
							GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
							GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - "
									+ itemsToBeModified.get(i).getSecond().get("title") + " (" + itemsToBeModified.get(i).getSecond().get("id") + ")" + "(" + itemsToBeModified.get(i).getSecond().get("docId") + ")");
							indexFailedItemToES(itemsToBeModified.get(i).getSecond(), e);
							userRestoreThread.setFailedItems(1);
						}
					}
					itemsToBeModified.remove(failedItems);
					eventsBatchRequest1.execute();
					for (int failedIndex : eventsBatchRequest1.getFailedRequestsIndex()) {
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - " + failedIndex + " - "
								+ itemsToBeModified.get(failedIndex).getSecond().get("title") + " (" + itemsToBeModified.get(failedIndex).getSecond().get("id") + ")" + "(" + itemsToBeModified.get(failedIndex).getSecond().get("docId") + ")");
					}
					userRestoreThread.setFailedItems(eventsBatchRequest1.getFailedCount());
					indexRestoredItemToES(itemsToBeModified, eventsBatchRequest1.getFailureMessages());
				}
				itemsToBeModified.clear();
			}		
			if (((checkSize && itemsToBeModifiedOrRestored.size() > 0)
					|| itemsToBeModifiedOrRestored.size() >= 100)) {
				if (isForceTerminated()) {
					itemsToBeModifiedOrRestored.clear();
					return;
				}
				if (restoreCollector.doNotRestoreChangedItems()) {
					userRestoreThread.setSkippedItems(itemsToBeModifiedOrRestored.size());
					indexSkippedItemToES(itemsToBeModifiedOrRestored);
				} else {
					ArrayList<Integer> failedItems = new ArrayList<>(itemsToBeModifiedOrRestored.size());
					eventsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(),
							restoreCollector.getSuccessfulItemsObject());
					for (int i = 0; i < itemsToBeModifiedOrRestored.size(); i++) {
						try {
							// The update reuses the backed-up event id held in the item, on the
							// mapped target calendar.
							eventsBatchRequest1.add(getUpdateRequest(contentSearchString, itemsToBeModifiedOrRestored.get(i).getSecond()));
						} catch (Exception e) {
							failedItems.add(i);
							GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
							GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - "
									+ itemsToBeModifiedOrRestored.get(i).getSecond().get("title") + " (" + itemsToBeModifiedOrRestored.get(i).getSecond().get("id") + ")" + "(" + itemsToBeModifiedOrRestored.get(i).getSecond().get("docId") + ")");
							indexFailedItemToES(itemsToBeModifiedOrRestored.get(i).getSecond(), e);
							userRestoreThread.setFailedItems(1);
						}
					}
					itemsToBeModifiedOrRestored.remove(failedItems);
					eventsBatchRequest1.execute();
					// events whose update failed are inserted again as new events
					Set<Integer> failedItems1 = eventsBatchRequest1.getFailedRequestsIndex();
					// Failed update positions are sorted so that the retries run in their original
					// order. retryItems collects only the entries whose insert request was built,
					// so its positions match the second batch.
					ArrayList<Integer> updateFailedItems = new ArrayList<>(failedItems1);
					Collections.sort(updateFailedItems);
					TupleList<String, Map<String, Object>> retryItems = new TupleList<>();
					failedItems.clear();
					eventsBatchRequest1.initializeBatch(true, userRestoreThread.getSuccessfulItemsObject(),
							restoreCollector.getSuccessfulItemsObject());
					// The second batch is filled only from the update failures, and the index walk
					// below runs over those same retried items.
					for (int index : updateFailedItems) {
						try {
							eventsBatchRequest1.add(getInsertRequest(contentSearchString, itemsToBeModifiedOrRestored.get(index).getSecond()));
							retryItems.add(itemsToBeModifiedOrRestored.get(index));
						} catch (Exception e) {
							failedItems.add(index);
							GUtil.getLogger().logExceptionStackTrace(userRestoreThread, e);
							GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - "
									+ itemsToBeModifiedOrRestored.get(index).getSecond().get("title") + " (" + itemsToBeModifiedOrRestored.get(index).getSecond().get("id") + ")" + "(" + itemsToBeModifiedOrRestored.get(index).getSecond().get("docId") + ")");
							indexFailedItemToES(itemsToBeModifiedOrRestored.get(index).getSecond(), e);
							userRestoreThread.setFailedItems(1);
						}
					}
					// All update failures leave the main list, including those whose insert could
					// not be built and were already indexed as failed. What remains are the
					// successful updates.
					itemsToBeModifiedOrRestored.remove(updateFailedItems);
					eventsBatchRequest1.execute();
					for (int failedIndex : eventsBatchRequest1.getFailedRequestsIndex()) {
						GUtil.getLogger().logMessage("severe", this + " - Failed to restore event - " + failedIndex + " - "
								+ retryItems.get(failedIndex).getSecond().get("title") + " (" + retryItems.get(failedIndex).getSecond().get("id") + ")" + "(" + retryItems.get(failedIndex).getSecond().get("docId") + ")");
					}
					userRestoreThread.setFailedItems(eventsBatchRequest1.getFailedCount());
					int index = 0;
					for (Event event : eventsBatchRequest1.getCallback().getSuccessfulEvents()) {
						while (true) {
							if (!eventsBatchRequest1.getFailedRequestsIndex().contains(index)) {
								break;
							}
							index++;
						}
						if (event.getRecurrence() != null && event.getRecurrence().size()>0 ) {
							recurringEventsWithNewId.put(retryItems.get(index).getFirst(), event.getId());
						}
						index++;
					}
					// The remaining entries were all updated successfully, so an empty error map
					// indexes them as restored. Retries are indexed with the second batch's
					// failure messages.
					indexRestoredItemToES(itemsToBeModifiedOrRestored, new HashMap<>());
					indexRestoredItemToES(retryItems, eventsBatchRequest1.getFailureMessages());
				}
				itemsToBeModifiedOrRestored.clear();
			}
		} catch (Exception e) {
			setFailureMessage(e);
		}
	}
	
	/**
	 * Reads the backed-up calendar resource: connectToPath for its path id, a native read with the
	 * repository id and secretKey, a Base64 decode of the data field, then a JSON parse. Clearing
	 * id, etag and kind lets the body be sent as the update for the newly created calendar.
	 */
	@SuppressWarnings("unchecked")
	private com.google.api.services.calendar.model.Calendar getCalendarData(Map<String, Object> item) throws Exception {
		HashMap<String, Object> metaData = (HashMap<String, Object>) item.get("calendar_file");
		restoreCollector.connectToPath(Long.parseLong(metaData.get("path_id").toString()));
		JSONObject dataJSON = StorageManagedNative.readData(repositoryId, Long.parseLong(metaData.get("path_id").toString()),
				(String) metaData.get("file_path"), secretKey);
		com.google.api.services.calendar.model.Calendar calendar = GServicesHandler.getJsonFactory().fromString(
				new String(Base64.getDecoder().decode(dataJSON.getString("data"))), com.google.api.services.calendar.model.Calendar.class);
		calendar.setId(null);
		calendar.setEtag(null);
		calendar.setKind(null);
		return calendar;
	}
	
	/**
	 * Same repository read as getCalendarData, for the calendar-list entry. The id is set to the
	 * target, and the listed fields are cleared, so the insert carries only the remaining per-user
	 * fields the backup held.
	 */
	@SuppressWarnings("unchecked")
	private CalendarListEntry getCalendarListData(String calendarId, Map<String, Object> item) throws Exception {
		HashMap<String, Object> metaData = (HashMap<String, Object>) item.get("calendar_list_file");
		restoreCollector.connectToPath(Long.parseLong(metaData.get("path_id").toString()));
		JSONObject dataJSON = StorageManagedNative.readData(repositoryId, Long.parseLong(metaData.get("path_id").toString()),
				(String) metaData.get("file_path"), secretKey);
		CalendarListEntry calendarListEntry = GServicesHandler.getJsonFactory().fromString(
				new String(Base64.getDecoder().decode(dataJSON.getString("data"))), CalendarListEntry.class);
		calendarListEntry.setId(calendarId);
		calendarListEntry.setEtag(null);
		calendarListEntry.setAccessRole(null);
		calendarListEntry.setDeleted(null);
		calendarListEntry.setDescription(null);
		calendarListEntry.setLocation(null);
		calendarListEntry.setPrimary(null);
		calendarListEntry.setSummary(null);
		calendarListEntry.setTimeZone(null);
		calendarListEntry.setKind(null);
		calendarListEntry.setConferenceProperties(null);
		return calendarListEntry;
	}
	
	private Insert getInsertRequest(String calendarId, Map<String, Object> item) throws Exception {
		Event event = getEventObject(item);
		// Also clears iCalUID, which getEventObject leaves set, so the server assigns the inserted
		// event a fresh identity. supportsAttachments is set only when the rebuilt attachment list
		// is non-empty.
		event.setICalUID(null);
		Insert request = service.events().insert(calendarId, event);
		if (event.getAttachments() != null && event.getAttachments().size()>0) {
			request.setSupportsAttachments(true);
		}
		return request;
	}
	
	/**
	 * Keeps iCalUID and targets the backed-up event id taken from the item rather than any id in
	 * the parsed body.
	 */
	private Update getUpdateRequest(String calendarId, Map<String, Object> item) throws Exception {
		Event event = getEventObject(item);
		Update request = service.events().update(calendarId, (String) item.get("id"), event);
		if (event.getAttachments() != null && event.getAttachments().size()>0) {
			request.setSupportsAttachments(true);
		}
		return request;
	}
	
	/**
	 * Builds the request body from the backed-up event, after connecting to its storage path. For
	 * attachments, the parsed list only shows whether any existed; the new list comes from the
	 * item's attachments metadata. Each file is restored to Drive through a fresh temp file and
	 * linked by its Drive id, name, mime type, web view link and icon link.
	 */
	@SuppressWarnings("unchecked")
	private Event getEventObject(Map<String, Object> item) throws Exception {
		restoreCollector.connectToPath(Long.parseLong(item.get("path_id").toString()));
		JSONObject dataJSON = StorageManagedNative.readData(repositoryId, Long.parseLong(item.get("path_id").toString()),
				(String) item.get("file_path"), secretKey);
		Event event = GServicesHandler.getJsonFactory().fromString(
				new String(Base64.getDecoder().decode(dataJSON.getString("data"))), Event.class);
		event.setEtag(null);
		event.setId(null);
		if (event.getAttachments() != null) {
			List<EventAttachment> attachmentList = new ArrayList<>(event.getAttachments().size());
			ArrayList<HashMap<String, Object>> oldEventAttachments = (ArrayList<HashMap<String, Object>>) item
					.get("attachments");
			// Each attachment needs both of its storage paths connected before restoreFile reads
			// from them.
			for (HashMap<String, Object> eventAttachment : oldEventAttachments) {
				restoreCollector.connectToPath(Long.parseLong(eventAttachment.get("path_id").toString()));
				restoreCollector.connectToPath(Long.parseLong(eventAttachment.get("path_id_1").toString()));
				com.google.api.services.drive.model.File driveEventAttachment=GDriveRestoreUtil.restoreFile(driveService, repositoryId,
					restoreCollector.getMetaRepositoryId(), secretKey,
					        Long.parseLong(eventAttachment.get("path_id").toString()),
					        (String) eventAttachment.get("file_path"),
							Long.parseLong(eventAttachment.get("path_id_1").toString()),
							(String) eventAttachment.get("file_path_1"),
							new File(attachmentsDataPathTemp, fileNameGenerator.generateFileName()),
							userRestoreThread.errorHandler);
				EventAttachment eventAttach=new EventAttachment();
				eventAttach.setFileId(driveEventAttachment.getId());
				eventAttach.setTitle(driveEventAttachment.getName());
				eventAttach.setMimeType(driveEventAttachment.getMimeType());
				eventAttach.setFileUrl(driveEventAttachment.getWebViewLink());
				eventAttach.setIconLink(driveEventAttachment.getIconLink());				
				attachmentList.add(eventAttach);	
			}
			event.setAttachments(attachmentList);
		}
		// sequence is present only when checkRestore found a changed live copy.
		if(item.containsKey("sequence")) {
			event.setSequence((Integer)item.get("sequence"));
		}
		// A series already inserted in this run is referenced by its new id; otherwise the
		// backed-up id is kept.
		if(event.getRecurringEventId() != null) {
			event.setRecurringEventId(recurringEventsWithNewId.getOrDefault(event.getRecurringEventId(), event.getRecurringEventId()));	
		}
		return event;
	}
	
	/**
	 * The calendar document is indexed as it came from the search hit, with no status fields
	 * added.
	 */
	private void indexRestoredCalendarToES(Map<String, Object> item) {
		mailboxTreeDumper.indexDocument(new Document(mailboxTreeDumper.getIndexName(), "_doc", true).setSource(item),
				userRestoreThread.indexedDocsCountTree);
	}
	
	// restoreStatus: 0 = failed, 1 = restored, 3 = skipped
	private void indexRestoredItemToES(Map<String, Object> item, int restoreStatus, String errorMessage) {
			// Writes the status into the item map itself, so the same map still held in a queue
			// carries restore_status and error_message afterwards. A null errorMessage is stored
			// as given.
			item.put("restore_status", restoreStatus);
			item.put("error_message", errorMessage);
			mailboxContentDumper.indexDocument(new Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(item),
					userRestoreThread.indexedDocsCountContent);
	}
	
	private void indexSkippedItemToES(Map<String, Object> item) {
		indexRestoredItemToES(item, 3, null);
	}
	
	private void indexFailedItemToES(Map<String, Object> item, Exception e) {
		indexRestoredItemToES(item, 0, new ErrorsList(e).getErrorMessage());
	}
	
	private void indexSkippedItemToES(TupleList<String, Map<String, Object>> items) {
		for (int i=0;i<items.size();i++) {
			indexRestoredItemToES(items.get(i).getSecond(), 3, null);
		}
	}
	
	/**
	 * Error messages are looked up by the item's position in the list, which must match the batch
	 * position they were recorded under.
	 */
	private void indexRestoredItemToES(TupleList<String, Map<String, Object>> items, HashMap<Integer, ErrorsList> errorMessages) {
		for (int i=0;i<items.size();i++) {
			if (errorMessages.containsKey(i)) {
				indexRestoredItemToES(items.get(i).getSecond(), 0, errorMessages.get(i).getErrorMessage());
			} else {
				indexRestoredItemToES(items.get(i).getSecond(), 1, null);
			}
		}
	}
	
	/**
	 * Used as the prefix in this class's log lines, naming the owning user thread.
	 */
	@Override
	public String toString() {
		return "Calendar " + userRestoreThread;
	}

}
