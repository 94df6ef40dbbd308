/*
 * Turns Gmail history records into an incremental mail backup in two phases. processHistoryEntries
 * writes each message-added, message-deleted, label-added and label-removed event as a typed row
 * in the collector's temp table. finishBackup reads those rows back sorted by message id and folds
 * each message's rows into one net change. It routes that change to one of three buffers. New
 * messages are fetched raw through a reused batch request in groups of 10, while label changes and
 * deletions are flushed in groups of 500 as index documents built from the item stored at the
 * previous backup point.
 */
package com.calvodex.rmp.gsuite.backup.mail;

import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryLabelAdded;
import com.google.api.services.gmail.model.HistoryLabelRemoved;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.HistoryMessageDeleted;
import com.google.api.services.gmail.model.Message;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.util.tuple.TupleList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GMailIncrementalBackup
{
	/**
	 * Owning thread; supplies the Gmail service, user ids, the backup collector, termination state
	 * and history-id bookkeeping.
	 */
	private final GMailBackupThread mailBackupThread ;
	/**
	 * One batch object reused for every group of message fetches; responses go to the
	 * GMailMessageParser.
	 */
	private final GRequestUtil.GBatchRequest<GMailMessageParser, Message> batchRequest ;
	/**
	 * Ids of added messages awaiting a full raw fetch; flushed once 10 are queued.
	 */
	private final ArrayList<String> messagesToBeBackedUp = new ArrayList<>() ;				//[msgId]
	/**
	 * Each value holds the net label change under LA and LR, plus the latest historyId; flushed at
	 * 500 entries.
	 */
	private final TupleList<String,HashMap<String,Object>> messagesModified = new TupleList<>(500) ;		//<msgId,[MODIFIED_FIELDS:value]>
	/**
	 * Message ids with the history id of their deletion; flushed at 500 entries.
	 */
	private final TupleList<String,String> messagesDeleted = new TupleList<>(500)  ;							//<messgeId,historyId>

	GMailIncrementalBackup(GMailBackupThread mailBackupThread)
	{
		this.mailBackupThread = mailBackupThread;
		this.batchRequest = new GRequestUtil.GBatchRequest<>(this.mailBackupThread.service, new GMailMessageParser(mailBackupThread),this.mailBackupThread.userBackupThread.errorHandler);
	}

	void initialize()
	{
		// Prepares the shared batch; backupMessages later only resets it per group with
		// initializeBatch(true).
		this.batchRequest.initialize();
	}

	/**
	 * Nothing is decided here: one message can yield many rows across histories, and each row
	 * keeps its history id so finishBackup can order label events. Type codes are 3 added, 4
	 * deleted, 5 labels added, 6 labels removed; the 0 matches the filter finishBackup reads back
	 * with.
	 */
	void processHistoryEntries(List<History> histories)
	{
		GBackupTempTableDumper tempTableDumper = this.mailBackupThread.backupCollector.getTempTableDumper();
		for (History history : histories)
		{

			if (history.getMessagesAdded() != null)
			{
				for (HistoryMessageAdded historyMessageAdded : history.getMessagesAdded())
				{
					tempTableDumper.addRow(this.mailBackupThread.userBackupThread.getUserUniqueId(),historyMessageAdded.getMessage().getId(),0,3,history.getId());
				}
			}

			if (history.getMessagesDeleted() != null)
			{
				for (HistoryMessageDeleted historyMessageDeleted : history.getMessagesDeleted())
				{
					tempTableDumper.addRow(this.mailBackupThread.userBackupThread.getUserUniqueId(),historyMessageDeleted.getMessage().getId(),0,4,history.getId());
				}
			}
			if (history.getLabelsAdded() != null)
			{
				for (HistoryLabelAdded historyLabelAdded : history.getLabelsAdded())
				{
					// Label ids are stored as a JSON array string, which ModifiedLabels parses
					// back.
					tempTableDumper.addRow(this.mailBackupThread.userBackupThread.getUserUniqueId(),historyLabelAdded.getMessage().getId(),0,5,history.getId(),JSONArrayUtil.arrayToJsonArray(historyLabelAdded.getLabelIds().toArray()).toString());
				}
			}
			if (history.getLabelsRemoved() != null)
			{
				for (HistoryLabelRemoved historyLabelRemoved : history.getLabelsRemoved())
				{
					tempTableDumper.addRow(this.mailBackupThread.userBackupThread.getUserUniqueId(),historyLabelRemoved.getMessage().getId(),0,6,history.getId(),JSONArrayUtil.arrayToJsonArray(historyLabelRemoved.getLabelIds().toArray()).toString());
				}
			}

		}
	}

	void finishBackup()
	{
		try
		{
			GBackupTempTableDumper tempTableDumper = this.mailBackupThread.backupCollector.getTempTableDumper();
			// Flushes first so rows still buffered by processHistoryEntries are counted and read
			// below.
			tempTableDumper.flush();
			double pageSize = 10.0 ;
			int pageNo = 0 ;
			int totalCount = tempTableDumper.getCount(this.mailBackupThread.userBackupThread.getUserUniqueId(),0,null) ;
			// For example, 23 rows give ceil(2.3) = 3 pages.
			int totalPages = (int) Math.ceil(totalCount / pageSize);
			Iterator<Row> rows ;
			String messageId ;
			int type ;
			String historyId ;
			HashMap<String,Object> currentObject = null ;
			while (pageNo < totalPages)
			{
				if(this.mailBackupThread.isForceTerminated()) { return; }
				int size = (int) pageSize ;
				// The last page reads only the remainder: with 23 rows it asks for 23 % 10 = 3.
				if(pageNo == (totalPages -1)) { size = totalCount % size ; }
				// The start row is 1-based, so page 0 starts at row 1 and page 2 at row 21.
				// Sorting by OBJ_ID keeps a message's rows adjacent even across page boundaries,
				// which the grouping below needs because currentObject survives between pages.
				rows = tempTableDumper.getRows(this.mailBackupThread.userBackupThread.getUserUniqueId(), 0, null, pageNo++ * (int) pageSize + 1, size, null, new SortColumn(tempTableDumper.getTableName(), "OBJ_ID", true));
				while(rows.hasNext())
				{
					Row row = rows.next();
					messageId = (String) row.get("OBJ_ID") ;
					type = ((Integer) row.get("TYPE"));
					historyId = row.get("HISTORY_ID").toString();
					// Groups consecutive rows of one message; on an id change the previous group
					// is handled, then the same map is cleared and reused, so processCurrentObject
					// must copy out whatever it keeps.
					if(currentObject == null)
					{
						currentObject = new HashMap<>();
						currentObject.put("messageId",messageId);
					}
					else if(!currentObject.get("messageId").equals(messageId))
					{
						processCurrentObject(currentObject);
						currentObject.clear();
						currentObject.put("messageId",messageId);
					}
					// A deletion keeps its history id for the deletion record, and an addition
					// needs none because the whole message is refetched. Types 5 and 6 are
					// collected with their history ids for ordering later.
					if(type == 4)
					{
						currentObject.put("MD", true);
						currentObject.put("historyId",historyId);
					}
					else if(type == 3)
					{
						currentObject.put("MA", true);
					}
					else
					{
						if(!currentObject.containsKey("labels")){ currentObject.put("labels",new ArrayList<ModifiedLabels>()); }
						((ArrayList<ModifiedLabels>)currentObject.get("labels")).add(new ModifiedLabels(historyId,type, (String) row.get("META_DATA"))) ;
					}
				}
			}
			// The last group never meets an id change, so it is handled here.
			if(currentObject != null)
			{
				processCurrentObject(currentObject);
			}
			// Forced flushes send whatever partly filled buffers remain.
			backupMessages(true);
			handleMessagesModified(true);
			handleMessagesDeleted(true) ;
		}
		catch (Exception e)
		{
			// Any failure, including invalid label metadata, ends the mail backup.
			this.mailBackupThread.terminate(e);
		}
	}

	//numeric value is the history id, so entries sort in history order
	private static class ModifiedLabels extends BigInteger
	{
		/**
		 * 5 for labels added, 6 for labels removed.
		 */
		int type ;
		ArrayList<String> labels ;
		/**
		 * Throws if metaData is not a JSON array, which reaches finishBackup's catch.
		 */
		ModifiedLabels(String bigInt,int type,String metaData) throws Exception
		{
			super(bigInt) ;
			this.type = type ;
			this.labels = new ArrayList<>();
			labels.addAll(JSONArrayUtil.toArrayList(new JSONArray(metaData)));
		}
	}

	/**
	 * A deletion without an addition becomes a deletion record. A deletion with an addition yields
	 * nothing, since the message appeared and vanished inside this window. An addition alone is
	 * fully refetched, so its label events are ignored. Only otherwise are label changes merged.
	 */
	private void processCurrentObject(HashMap<String,Object> currentObject)
	{
		if(currentObject.containsKey("MD"))
		{
			if(!currentObject.containsKey("MA"))
			{
				addToMessagesDeleted(currentObject.get("messageId").toString(),currentObject.get("historyId").toString());
			}
		}
		else if(currentObject.containsKey("MA"))
		{
			addToMessagesToBeBackedUp(currentObject.get("messageId").toString());
		}
		else if(currentObject.containsKey("labels"))
		{
			HashMap<String,Object> modifiedMessage = new HashMap<>() ;
			modifiedMessage.put("LA", new ArrayList<>());
			modifiedMessage.put("LR", new ArrayList<>());
			ModifiedLabels[] labels = (((ArrayList<ModifiedLabels>)currentObject.get("labels")).toArray(new ModifiedLabels[0]));
			// Sorts numerically by history id, so 99 comes before 100, which a string sort would
			// reverse.
			Arrays.sort(labels);
			modifiedMessage.put("historyId",labels[labels.length - 1].toString()); //using the historyId of the last occured history
			// Replays events in order; each event puts the label into one list and takes it out of
			// the other, so the latest event wins. Adding INBOX at 100 and removing it at 105
			// gives LA [] and LR [INBOX].
			for(ModifiedLabels m:labels)
			{
				for(String label:m.labels)
				{
					if(m.type == 5)
					{
						if(!((ArrayList<String>)modifiedMessage.get("LA")).contains(label)){ ((ArrayList<String>)modifiedMessage.get("LA")).add(label);}
						((ArrayList<String>)modifiedMessage.get("LR")).remove(label);
					}
					else if(m.type == 6)
					{
						if(!((ArrayList<String>)modifiedMessage.get("LR")).contains(label)){ ((ArrayList<String>)modifiedMessage.get("LR")).add(label);}
						((ArrayList<String>)modifiedMessage.get("LA")).remove(label);
					}
				}

			}
			addToMessagesModified(currentObject.get("messageId").toString(),modifiedMessage);
		}
	}

	/**
	 * Queues the id, then flushes only if the threshold is reached.
	 */
	private void addToMessagesToBeBackedUp(String messageId)
	{
		messagesToBeBackedUp.add(messageId);
		backupMessages(false);
	}

	private void addToMessagesModified(String messageId,HashMap<String,Object> messageDetails)
	{
		this.messagesModified.add(messageId,messageDetails);
		handleMessagesModified(false);
	}

	private void addToMessagesDeleted(String messageId,String historyId)
	{
		this.messagesDeleted.add(messageId,historyId);
		handleMessagesDeleted(false);
	}

	/**
	 * Flushes when at least 10 ids are queued, or when any are queued and forceBackup is set.
	 */
	private synchronized void backupMessages(boolean forceBackup)
	{
		if((forceBackup && messagesToBeBackedUp.size() > 0) || messagesToBeBackedUp.size() >= 10)
		{
			// After termination, pending ids are dropped without fetching.
			if(this.mailBackupThread.isForceTerminated()){ messagesToBeBackedUp.clear(); return; }
			try
			{
				this.batchRequest.initializeBatch(true);
				this.batchRequest.getCallback().setFormat("raw");
				for(String messageId:messagesToBeBackedUp)
				{
					this.batchRequest.add(this.mailBackupThread.service.users().messages().get(this.mailBackupThread.userBackupThread.getUserId(),messageId).setFormat("raw"));
				}
				this.batchRequest.execute();
				if(this.batchRequest.isBatchSuccessful())
				{
					// The history checkpoint advances only after a fully successful batch.
					if(!this.mailBackupThread.isForceTerminated()) { this.mailBackupThread.setHistoryIdOfLastSuccessfulBatch(); }
				}
				else
				{
					String failureMsg = this.batchRequest.getUniqueFailureMessage();
					// A failure starting with "404 " does not terminate, but it leaves the
					// checkpoint where it was; every other failure ends the backup.
					if(!failureMsg.startsWith("404 ")) { this.mailBackupThread.terminate(failureMsg); }
				}
			}
			catch (Exception e)
			{
				this.mailBackupThread.terminate(e);
			}
			// Cleared on every outcome, so the same ids are not fetched again.
			messagesToBeBackedUp.clear();
		}
	}

	private void handleMessagesModified(boolean forceBackup)
	{
		if((forceBackup && messagesModified.size() > 0) || messagesModified.size() >= 500)
		{
			if(this.mailBackupThread.isForceTerminated()) { messagesModified.clear(); return; }
			messagesModified.sortBasedOnFirst();		//sorted for binarySearchBasedOnFirst below
			// Loads each message as stored at the last backup identifier; ids with no stored item
			// yield no source and get no update.
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(
					this.mailBackupThread.userBackupThread.getUserUniqueId(),this.mailBackupThread.backupCollector.getBackupId(), this.mailBackupThread.backupCollector.getLastBackupIdentifier(),
					messagesModified.getFirstsIterableWithSize(),null);
			long backupIdentifier = this.mailBackupThread.backupCollector.getBackupIdentifier() ;
			GESDumper mailboxContentDumper = this.mailBackupThread.backupCollector.getMailboxContentDumper() ;
			int index ;
			for(Map<String, Object> source : itemsAtPrevBackupPoint)
			{
				String messageId = (String)source.get("id") ;
				// The binary search depends on the sort above.
				index = messagesModified.binarySearchBasedOnFirst(messageId) ;
				source.put("backup_identifier", backupIdentifier) ;
				// The first write marks the old version deleted at this backup, with low bit 0;
				// backupIdentifier 7 gives flag 14. history_id and label_names are dropped from
				// this copy.
				source.put("is_deleted", Boolean.TRUE);
				source.put("deletion_indicator_flag", ((backupIdentifier << 1) | ((long)0)));
				source.remove("history_id");
				source.remove("label_names") ;
				mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.mailBackupThread.userBackupThread.indexedDocsCountContent);
				source.put("is_deleted", Boolean.FALSE);
				// The second write is the live version with low bit 1, so 7 gives 15.
				source.put("deletion_indicator_flag", ((backupIdentifier << 1) | ((long)1)));
				source.put("history_id",messagesModified.get(index).getSecond().get("historyId").toString());
				this.mailBackupThread.setHistoryIdForModifiedOrDeleted(new BigInteger(messagesModified.get(index).getSecond().get("historyId").toString()));
				List<String> newLabelIds = (List<String>) source.get("label_ids");
				// Applies the net change: removes LR labels, then appends LA labels not already
				// present.
				newLabelIds.removeAll((List<String>)messagesModified.get(index).getSecond().get("LR"));
				for(String labelAdded:(List<String>)messagesModified.get(index).getSecond().get("LA"))
				{
					if(!newLabelIds.contains(labelAdded)){ newLabelIds.add(labelAdded); }
				}
				source.put("label_ids",newLabelIds);
				source.put("label_names",this.mailBackupThread.getLabelNamesFromIds(newLabelIds));
				mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.mailBackupThread.userBackupThread.indexedDocsCountContent);
				// Counts one item with size 0, since no message content was fetched.
				mailBackupThread.setSuccessfulItemsCount(1L);
				mailBackupThread.setSuccessfulItemsSize(0L);
			}
			messagesModified.clear();
		}
	}

	private void handleMessagesDeleted(boolean forceBackup)
	{
		// Same threshold rule as handleMessagesModified.
		if((forceBackup && messagesDeleted.size() > 0) || messagesDeleted.size() >= 500)
		{
			if(this.mailBackupThread.isForceTerminated()) { messagesDeleted.clear(); return; }
			messagesDeleted.sortBasedOnFirst();			//sorted for binarySearchBasedOnFirst below
			long backupIdentifier = this.mailBackupThread.backupCollector.getBackupIdentifier();
			long deletionIndicatorFlag = ((backupIdentifier << 1) | ((long) 0));
			long userUniqueId = this.mailBackupThread.userBackupThread.getUserUniqueId();
			GESDumper mailboxContentDumper = this.mailBackupThread.backupCollector.getMailboxContentDumper();
			// Only these four fields are loaded; the loop adds user id, type and the deletion
			// marks to form the deletion document.
			ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getMailItems(this.mailBackupThread.userBackupThread.getUserUniqueId(), this.mailBackupThread.backupCollector.getBackupId(), this.mailBackupThread.backupCollector.getLastBackupIdentifier(), messagesDeleted.getFirstsIterableWithSize(), new ArrayList<String>(Arrays.asList("id", "last_modified_time", "label_ids", "internal_date")));
			int index;
			for (Map<String, Object> source : itemsAtPrevBackupPoint)
			{
				source.put("user_unique_id",userUniqueId) ;
				source.put("type", "mail");
				source.put("backup_identifier", backupIdentifier);
				source.put("is_deleted", Boolean.TRUE);
				source.put("deletion_indicator_flag", deletionIndicatorFlag);
				index = messagesDeleted.binarySearchBasedOnFirst((String)source.get("id")) ;
				// Records the deletion's history id toward the thread's checkpoint.
				this.mailBackupThread.setHistoryIdForModifiedOrDeleted(new BigInteger(messagesDeleted.get(index).getSecond()));
				mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.mailBackupThread.userBackupThread.indexedDocsCountContent);
			}
			messagesDeleted.clear();
		}
	}

}
