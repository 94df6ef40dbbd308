/*
 * Decides, during a full calendar backup that follows an earlier one, which listed events must be
 * parsed again and which events from the previous backup point may have been deleted. Events are
 * buffered and handled in batches sorted by id. Each batch is compared with the previous backup
 * point by id and last-modified time. Unchanged events are dropped, and changed ones are tagged 7
 * in the temp table. Earlier events whose last-modified time falls in the range bounded by
 * unchanged events, but that are absent from the batch, are tagged 8. finish() must come last: it
 * handles the final batch, groups the temp-table rows by event id to find deletions, indexes those
 * deletions, then clears the rows.
 */
package com.calvodex.rmp.gsuite.backup.calendar;

import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.google.api.services.calendar.model.Event;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TupleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GCalendarSuccessiveFullBackup
{
	private final GCalendarBackupThread calendarBackupThread;
	private final String calendarId;
	private final GCalendarParser parser;
	/**
	 * Buffer of listed events awaiting comparison; a batch runs once it holds 100 or more, so one
	 * large add can make a batch bigger than 100.
	 */
	private final ArrayList<Event> eventsToBeBackedUp = new ArrayList<Event>();
	/**
	 * Ids judged deleted; they are indexed once 500 build up, or at the end of the temp-table
	 * scan.
	 */
	private final ArrayList<String> eventsDeleted = new ArrayList<String>();
	/**
	 * Holds the newest last-modified time among the unmodified events of the last batch that had any. The next
	 * batch uses it as the lower bound of its range query, so together the batches cover the
	 * timeline without gaps.
	 */
	private Long endLastModificationTimeToCheck = null;
	
	GCalendarSuccessiveFullBackup(GCalendarBackupThread calendarBackupThread, String calendarId) 
	{
		this.calendarBackupThread = calendarBackupThread;
		this.calendarId = calendarId;
		this.parser = new GCalendarParser(calendarBackupThread, calendarId);
		eventsToBeBackedUp.ensureCapacity(100);
		eventsDeleted.ensureCapacity(500);
	}
	
	/**
	 * A batch runs only when the buffer reaches 100; e.g. adds of 60 then 60 leave the first 60
	 * waiting, and all 120 are handled on the second call.
	 */
	void addToEventsToBeBackedUp(List<Event> events) 
	{
		eventsToBeBackedUp.addAll(events);
		checkEvents(false);
	}
	
	/**
	 * Order matters: the last batch must write its temp-table rows before checkEventsDeleted reads
	 * them, and the category-2 rows are deleted only after that scan.
	 */
	void finish()
	{
		checkEvents(true);
		checkEventsDeleted();
		calendarBackupThread.backupCollector.getTempTableDumper().deleteEntries(calendarBackupThread.userBackupThread.getUserUniqueId(), 2);
	}
	
	@SuppressWarnings("unchecked")
	private void checkEvents(boolean forceBackup) 
	{
		// Runs on 100 or more buffered events, or on any leftover when forced; a forced call on an
		// empty buffer does nothing.
		if((forceBackup && eventsToBeBackedUp.size()>0) || (eventsToBeBackedUp.size() >= 100)) 
		{
			// On forced termination the buffered events are dropped without being parsed.
			if(calendarBackupThread.isForceTerminated()) 
			{
				eventsToBeBackedUp.clear();
				return;
			}
			// Sorting by id lets binarySearchBasedOnFirst find ids. The tuple list is built in
			// this same order, so an index names the same event in both lists and one index list
			// removes from each.
			eventsToBeBackedUp.sort(Comparator.comparing(Event::getId));
			GBackupTempTableDumper tempTableDumper = (calendarBackupThread.backupCollector.getTempTableDumper());	
			TupleList<String, Long> eventsToBeBackedUpList=new TupleList<String, Long>(eventsToBeBackedUp.size());
			for(Event event: eventsToBeBackedUp)
			{
				eventsToBeBackedUpList.add(event.getId(), GCalendarParser.getLastModified(event));
			}
			// The lower bound comes from the previous batch, and the upper bound is rebuilt from
			// this batch's unchanged events. E.g. a previous bound of 1000 and unchanged events at
			// 1200 and 1500 give the range 1000..1500, and 1500 then becomes the next batch's
			// lower bound.
			Long startLastModificationTimeToCheck = endLastModificationTimeToCheck;
			endLastModificationTimeToCheck = null;
			ArrayList<Integer> toRemoveIndices = new ArrayList<Integer>();
			//Get these events as they were at prev backup point
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getCalendarEvents(calendarBackupThread.userBackupThread.getUserUniqueId(), calendarBackupThread.backupCollector.getBackupId(), 
					calendarBackupThread.backupCollector.getLastBackupIdentifier(), calendarId, eventsToBeBackedUpList.getFirstsIterableWithSize(), new ArrayList<String>(Arrays.asList("id", "last_modified_time")));
			
			toRemoveIndices.ensureCapacity(itemsAtPrevBackupPoint.size());
			HashSet<String> unmodifiedEvents = CollectionUtil.newHashSetWithExpectedSize(itemsAtPrevBackupPoint.size());
			
			for (Map<String, Object> item : itemsAtPrevBackupPoint)
			{
				// A negative result means the previous-point item is not in this batch, so it is
				// ignored here.
				int index = eventsToBeBackedUpList.binarySearchBasedOnFirst((String) item.get("id"));
				if(index>=0) 
				{
					Long currentLastModifiedTime = eventsToBeBackedUpList.get(index).getSecond();
					// A different last-modified time marks the event as changed, and it stays in
					// the batch for parsing.
					if(!currentLastModifiedTime.equals(item.get("last_modified_time"))) 
					{
						// 2: calendar event, 7: modified
						tempTableDumper.addRow(calendarBackupThread.userBackupThread.getUserUniqueId(), (String) item.get("id"), 2, 7);
					}
					else 
					{
						// Kept so that the range check below, which no longer sees removed events
						// in the list, does not tag them 8.
						unmodifiedEvents.add(eventsToBeBackedUpList.get(index).getFirst());
						if(endLastModificationTimeToCheck==null || endLastModificationTimeToCheck < currentLastModifiedTime) 
						{
							endLastModificationTimeToCheck = currentLastModifiedTime;
						}
						toRemoveIndices.add(index);
					}
				}
			}
			//Remove the events which are not modified
			eventsToBeBackedUpList.remove(toRemoveIndices);
			CollectionUtil.remove(eventsToBeBackedUp, toRemoveIndices);
			if(forceBackup) 
			{
				// The final batch clears the bound, so the range query below is made with a null
				// upper value.
				endLastModificationTimeToCheck=null;
			}
			else if(endLastModificationTimeToCheck==null) 
			{
				// No unmodified event bounds this batch, so the range is left for the next batch.
				endLastModificationTimeToCheck = startLastModificationTimeToCheck;
				// The range query is skipped, but the remaining changed or new events are still
				// parsed.
				handleEventsToBeBackedUp();
				return;
			}
			//Get events modified in between startLastModificationTimeToCheck and endLastModificationTimeToCheck
			itemsAtPrevBackupPoint = GItemsExplorerServer.getCalendarEvents(calendarBackupThread.userBackupThread.getUserUniqueId(), calendarBackupThread.backupCollector.getBackupId(), 
					calendarBackupThread.backupCollector.getLastBackupIdentifier(), calendarId, startLastModificationTimeToCheck, endLastModificationTimeToCheck);
			
			for (Map<String, Object> item : itemsAtPrevBackupPoint) 
			{
				// Only ids that are neither left in the batch nor unchanged are tagged; a type-7
				// row for the same id from another batch outweighs this in checkEventsDeleted.
				if(eventsToBeBackedUpList.binarySearchBasedOnFirst((String) item.get("id"))<0 && !unmodifiedEvents.contains((String) item.get("id"))) 
				{
					// 2: calendar event, 8: modified or deleted
					tempTableDumper.addRow(calendarBackupThread.userBackupThread.getUserUniqueId(), (String) item.get("id"), 2, 8);
				}
			}
			
			handleEventsToBeBackedUp();
		}
	}
	
	/**
	 * Parses the remaining events as one parser batch. A failed batch terminates the calendar
	 * thread with the parser's message, and the buffer is cleared either way.
	 */
	private void handleEventsToBeBackedUp() 
	{
		if(calendarBackupThread.isForceTerminated()) 
		{
			eventsToBeBackedUp.clear();
			return;
		}
		parser.initializeBatch();
		for(Event event: eventsToBeBackedUp) 
		{
			parser.parseEvent(event);
		}
		if(!parser.isBatchSuccessful()) 
		{
			calendarBackupThread.terminate(parser.getFailureMessage());
		}
		eventsToBeBackedUp.clear();
	}
	
	/**
	 * Reads the category-2 temp-table rows in pages of 100 sorted by OBJ_ID, so all rows of one
	 * event are consecutive, even across page boundaries. currentObject gathers those rows until
	 * the id changes. Any exception terminates the thread.
	 */
	private void checkEventsDeleted() 
	{
		if(calendarBackupThread.isForceTerminated()) 
		{
			return;
		}
		try 
		{
			GBackupTempTableDumper tempTableDumper = (calendarBackupThread.backupCollector.getTempTableDumper());
			// Flushed first so that rows still buffered are counted and read.
			tempTableDumper.flush();
			double pageSize = 100.0;
			int pageNo = 0;
			int totalCount = tempTableDumper.getCount(calendarBackupThread.userBackupThread.getUserUniqueId(), 2, null);
			// E.g. 250 rows give 3 pages starting at rows 1, 101 and 201, the last of size 250 -
			// 2*100 = 50; zero rows give no pages and nothing is processed.
			int totalPages = (int) (Math.ceil((double)totalCount / pageSize));
			HashMap<String, Object> currentObject = null;
			while(pageNo < totalPages)
			{
				if(calendarBackupThread.isForceTerminated()) 
				{
					return;
				}
				int size = (int) pageSize;
				if(pageNo == totalPages-1) 
				{
					size = totalCount - pageNo * size;
				}
				// Row positions are 1-based, and the post-increment moves the loop on.
				Iterator<Row> rows = tempTableDumper.getRows(calendarBackupThread.userBackupThread.getUserUniqueId(), 2, null, 1 + (pageNo++ * (int)pageSize), size, null, new SortColumn(tempTableDumper.getTableName(), "OBJ_ID", true));
				while(rows.hasNext()) 
				{
					Row row = rows.next();
					String eventId = (String)row.get("OBJ_ID");
					int type = (int) row.get("TYPE");
					if(currentObject == null) 
					{
						currentObject = new HashMap<String, Object>();
						currentObject.put("eventId", eventId);
					}
					else if(!currentObject.get("eventId").equals(eventId)) 
					{
						// The id changed, so the previous event's rows are complete; that event is
						// judged before the map is reused.
						processCurrentObject(currentObject, false);
						currentObject.clear();
						currentObject.put("eventId", eventId);
					}
					if (type == 7) 
					{
						currentObject.put("eventModified", true);
					}
					else if (type == 8) 
					{
						currentObject.put("eventModifiedOrDeleted", true);
					}
				}
			}
			if(currentObject != null) 
			{
				// The last event is judged with forceBackup true, so deletions still under 500 get
				// indexed.
				processCurrentObject(currentObject, true);
			}
		}
		catch(Exception e) 
		{
			calendarBackupThread.terminate(e);
		}
	}
	
	private void processCurrentObject(HashMap<String, Object> currentObject, boolean forceBackup) 
	{
		// An event with no type-7 row, tagged only 8, is treated as deleted; one also tagged 7 was
		// seen changed in some batch and is kept.
		if(!currentObject.containsKey("eventModified")) 
		{
			eventsDeleted.add(currentObject.get("eventId").toString());
		}
		handleEventsDeleted(forceBackup);
	}
	
	private void handleEventsDeleted(boolean forceBackup)
	{
		if((forceBackup && eventsDeleted.size()>0) || (eventsDeleted.size() >= 500)) 
		{
			if(calendarBackupThread.isForceTerminated()) 
			{
				eventsDeleted.clear();
				return;
			}
			GESDumper mailboxContentDumper = calendarBackupThread.backupCollector.getMailboxContentDumper();
			long backupIdentifier = calendarBackupThread.backupCollector.getBackupIdentifier();
			// The backup identifier shifted left one bit with a zero low bit; e.g. identifier 5
			// gives 10.
			long deletionIndicatorFlag = (backupIdentifier << 1) | 0; //0 is not used here;Using it to follow a standard
			long userUniqueId = calendarBackupThread.userBackupThread.getUserUniqueId();
			// Only ids found at the previous backup point come back, so an id with no earlier copy
			// yields no document.
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getCalendarEvents(calendarBackupThread.userBackupThread.getUserUniqueId(), calendarBackupThread.backupCollector.getBackupId(), 
					calendarBackupThread.backupCollector.getLastBackupIdentifier(), calendarId, new IterableWithSize<String>(eventsDeleted), new ArrayList<String>(Arrays.asList("id", "last_modified_time")));
			
			for(Map<String, Object> source: itemsAtPrevBackupPoint) 
			{
				source.put("user_unique_id", userUniqueId);
				source.put("type", "event");
				source.put("calendar_id", calendarId);
				source.put("backup_identifier", backupIdentifier);
				source.put("is_deleted", true);
				source.put("deletion_indicator_flag", deletionIndicatorFlag);
				// Each earlier copy is indexed again, tagged with this backup's identifier and
				// marked deleted.
				mailboxContentDumper.indexDocument(new com.calvodex.rmp.es.ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), calendarBackupThread.userBackupThread.indexedDocsCountContent);
			}
			eventsDeleted.clear();
		}
	}
}
