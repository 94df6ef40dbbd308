/*
 * Backs up a user's contacts on runs after the first one. It buffers fetched people, compares each
 * batch with the previous backup point and parses only the contacts that are new or changed. At
 * 100 buffered contacts, checkContacts marks changed ids in the temp table. It also collects ids
 * from the previous backup that fall in the checked time window but did not appear in the batch.
 * Once 500 such ids build up, they are checked against the temp table, and those still unmatched
 * are indexed as deleted. Callers feed pages through addToContactsToBeBackedUp and must call
 * finish once at the end to flush every partly filled buffer.
 */
package com.calvodex.rmp.gsuite.backup.contacts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.google.api.client.util.DateTime;
import com.google.api.services.people.v1.model.Person;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.TripleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GContactsSuccessiveFullBackup {

	private final GContactsBackupThread contactsBackupThread;
	private final GContactsParser parser;
	/**
	 * Contacts fetched but not yet compared. They are flushed at 100 entries or on finish, and
	 * reordered by resource name during a flush.
	 */
	private final ArrayList<Person> contactsToBeBackedUp = new ArrayList<Person>();
	/**
	 * Ids present at the previous backup point that were neither in a batch nor unmodified. They
	 * are candidates for deletion until checked against the temp table.
	 */
	private final HashSet<String> contactsModifiedOrDeleted = CollectionUtil.newHashSetWithExpectedSize(500);
	private final ArrayList<String> contactsDeleted = new ArrayList<String>();
	
	/**
	 * Latest last-modified time among the unmodified contacts of the last flushed batch. The next
	 * batch uses it as the start of its window, so successive windows chain end to start. It stays
	 * null when a batch had no unmodified contacts.
	 */
	private Long endLastModificationTimeToCheck = null;
	
	GContactsSuccessiveFullBackup(GContactsBackupThread contactsBackupThread) {
		this.contactsBackupThread = contactsBackupThread;
		this.parser = new GContactsParser(contactsBackupThread);
		
		contactsToBeBackedUp.ensureCapacity(100);
		contactsDeleted.ensureCapacity(500);
	}
	
	void addToContactsToBeBackedUp(List<Person> personList) {
		contactsToBeBackedUp.addAll(personList);
		checkContacts(false);
	}
	
	void finish() {
		checkContacts(true);
		handleContactsModifiedOrDeleted(true);
		handleContactsDeleted(true);
	}
	
	private void checkContacts(boolean forceBackup) {
		// Flushes at 100 buffered contacts, or on a forced call with anything buffered; an empty
		// forced call does nothing.
		if ((forceBackup && contactsToBeBackedUp.size() > 0) || contactsToBeBackedUp.size() >= 100) {
			if (contactsBackupThread.isForceTerminated()) {
	    		contactsToBeBackedUp.clear();
	    		return;
	    	}
			
			// The triple list is built in this sorted order, so its indices match the buffer's and
			// its binary search by resource name works. Both are pruned with the same indices
			// below.
			contactsToBeBackedUp.sort(Comparator.comparing(Person::getResourceName));
			TripleList<String, Long, String> contactsToBeBackedUpList = new TripleList<String, Long, String>(contactsToBeBackedUp.size());
			for (Person person: contactsToBeBackedUp) {
				contactsToBeBackedUpList.add(person.getResourceName(), GContactsParser.getLastModified(person), person.getEtag());				
			}
			
			Long startLastModificationTimeToCheck = endLastModificationTimeToCheck;
			endLastModificationTimeToCheck = null;
			
			ArrayList<Integer> toRemoveIndices = new ArrayList<Integer>();
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getContactItems(contactsBackupThread.userBackupThread.getUserUniqueId(), contactsBackupThread.backupCollector.getBackupId(), contactsBackupThread.backupCollector.getLastBackupIdentifier(), contactsToBeBackedUpList.getFirstsIterableWithSize(), new ArrayList<String>(Arrays.asList("id", "last_modified_time", "etag")));
			toRemoveIndices.ensureCapacity(itemsAtPrevBackupPoint.size());
			HashSet<String> unmodifiedContacts = CollectionUtil.newHashSetWithExpectedSize(itemsAtPrevBackupPoint.size());
			for (Map<String, Object> item: itemsAtPrevBackupPoint) {
				int index = contactsToBeBackedUpList.binarySearchBasedOnFirst((String) item.get("id"));
				if (index < 0) {
					continue;
				}
				long currentLastModifiedTime = contactsToBeBackedUpList.get(index).getSecond();
				long prevLastModifiedTime = (Long) item.get("last_modified_time");			
				
				// When both times are non-zero they decide alone; if either is zero the etags
				// decide. For example, current 0 and stored 1700 with equal etags count as
				// unmodified, and the current time becomes now so it can still extend the window
				// end.
				boolean modified = true;
				if (currentLastModifiedTime != 0 && prevLastModifiedTime != 0) {
					if (currentLastModifiedTime == prevLastModifiedTime) {
						modified = false;
					}
				} else {
					if (currentLastModifiedTime == 0) {
						currentLastModifiedTime = new DateTime(new Date()).getValue();
					}
					
					if (item.get("etag").toString().equals(contactsToBeBackedUpList.get(index).getThird())) {
						modified = false;
					}
				}
				if (modified) {
					// Changed contacts are recorded in the temp table under the same 1 and 9 keys
					// that handleContactsModifiedOrDeleted reads later, which is how it tells
					// changed ids from deleted ones.
					contactsBackupThread.backupCollector.getTempTableDumper().addRow(contactsBackupThread.userBackupThread.getUserUniqueId(), (String) item.get("id"), 1, 9);
				} else {					
					unmodifiedContacts.add(contactsToBeBackedUpList.get(index).getFirst());
					if (endLastModificationTimeToCheck == null || endLastModificationTimeToCheck < currentLastModifiedTime) {
						endLastModificationTimeToCheck = currentLastModifiedTime;
					}
					
					// Unmodified contacts are dropped from the batch so they are not parsed again.
					toRemoveIndices.add(index);
				}
			}
			contactsToBeBackedUpList.remove(toRemoveIndices);
			CollectionUtil.remove(contactsToBeBackedUp, toRemoveIndices);
			
			if (forceBackup) {
				// On the final flush the window end is passed as null instead of this batch's
				// latest unmodified time.
				endLastModificationTimeToCheck = null;
			}
			
			itemsAtPrevBackupPoint = GItemsExplorerServer.getContactItems(contactsBackupThread.userBackupThread.getUserUniqueId(), contactsBackupThread.backupCollector.getBackupId(), contactsBackupThread.backupCollector.getLastBackupIdentifier(), startLastModificationTimeToCheck, endLastModificationTimeToCheck);
			// Ids from the previous backup in this window that are neither still in the batch
			// (changed or new) nor unmodified were not seen in this batch, so they may have been
			// changed or deleted.
			for (Map<String, Object> item: itemsAtPrevBackupPoint) {
				if (contactsToBeBackedUpList.binarySearchBasedOnFirst((String) item.get("id")) >= 0) {
					continue;
				}
				
				if (unmodifiedContacts.contains((String) item.get("id"))) {
					continue;
				}
				contactsModifiedOrDeleted.add((String) item.get("id"));
			}
			
			// Parsing runs after the comparison, so only new and changed contacts remain in the
			// buffer.
			handleContactsToBeBackedUp();
			
			handleContactsModifiedOrDeleted(false);
		}
	}
	
	private void handleContactsToBeBackedUp() {
		if (contactsBackupThread.isForceTerminated()) {
    		contactsToBeBackedUp.clear();
    		return;
    	}
		
		parser.initializeBatch();
		for (Person person: contactsToBeBackedUp) {
			parser.parseContact(person, false);
		}
		// A failed batch terminates the whole contacts backup; the buffer is cleared either way.
		if (!parser.isBatchSuccessful()) {
			contactsBackupThread.terminate(parser.getFailureMessage());
		}
		contactsToBeBackedUp.clear();
	}
	
	private void handleContactsModifiedOrDeleted(boolean forceBackup) {
		if ((forceBackup && contactsModifiedOrDeleted.size() > 0) || contactsModifiedOrDeleted.size() >= 500) {
			if (contactsBackupThread.isForceTerminated()) {
				contactsModifiedOrDeleted.clear();
	    		return;
	    	}
			try {
				GBackupTempTableDumper tempTableDumper = contactsBackupThread.backupCollector.getTempTableDumper();
				// Flushed first so that rows added by checkContacts are visible to the query
				// below.
				tempTableDumper.flush();
				Iterator<Row> rows = tempTableDumper.getRows(contactsBackupThread.userBackupThread.getUserUniqueId(), 1, 9, -1, -1, new Criteria(Column.getColumn(tempTableDumper.getTableName(), "OBJ_ID"), contactsModifiedOrDeleted.toArray(), QueryConstants.IN), null);
				while(rows.hasNext()) {
					// Ids with a temp-table row were seen as changed in this run, so they still
					// exist; whatever remains is treated as deleted.
					contactsModifiedOrDeleted.remove(rows.next().get("OBJ_ID").toString());
				}				
				
				contactsDeleted.addAll(contactsModifiedOrDeleted);
				handleContactsDeleted(forceBackup);				
			} catch (Exception e) {
				contactsBackupThread.terminate(e);
			}
			// Cleared even after a failure, so the same ids are not retried.
			contactsModifiedOrDeleted.clear();
		}
	}
	
	private void handleContactsDeleted(boolean forceBackup) {
		if ((forceBackup && contactsDeleted.size() > 0) || contactsDeleted.size() >= 500) {
			if (contactsBackupThread.isForceTerminated()) {
	    		contactsDeleted.clear();
	    		return;
	    	}
			
			GESDumper mailboxContentDumper = contactsBackupThread.backupCollector.getMailboxContentDumper();
			
			long backupIdentifier = contactsBackupThread.backupCollector.getBackupIdentifier();
			// The low bit is 0 for a deletion entry, so identifier 5 gives 10. Live entries such
			// as the Drive root folder use low bit 1, giving 11.
			long deletionIndicatorFlag = (backupIdentifier << 1) | 0;
			long userUniqueId = contactsBackupThread.userBackupThread.getUserUniqueId();
			
			// Reads the stored fields of each deleted id from the previous backup point and
			// re-indexes them under this backup with the deletion markers added.
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getContactItems(contactsBackupThread.userBackupThread.getUserUniqueId(), contactsBackupThread.backupCollector.getBackupId(), contactsBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<String>(contactsDeleted), new ArrayList<String>(Arrays.asList("id", "last_modified_time", "etag")));
			for (Map<String, Object> contact: itemsAtPrevBackupPoint) {			
				contact.put("user_unique_id", userUniqueId);
				contact.put("type", "contact");
				contact.put("backup_identifier", backupIdentifier);
				contact.put("is_deleted", true);
				contact.put("deletion_indicator_flag", deletionIndicatorFlag);
				
				mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(contact), contactsBackupThread.userBackupThread.indexedDocsCountContent);
			}			
			contactsDeleted.clear();
		}
	}
	
}
