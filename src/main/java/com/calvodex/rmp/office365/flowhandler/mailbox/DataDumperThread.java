/*
 * Writes one batch of folder changes into the search index, then reports the outcome on the owning
 * FolderBackupThread. run lists the dumper in the folder's runningDataDumperThreads set and then
 * calls updateSyncItems. That method indexes parsed and deleted items and rebuilds read-flag
 * changes from documents already indexed for the backup. It then records counts and sizes on the
 * folder, updates the progress step, and marks the sync state as succeeded or failed. indexItems
 * reports errors only through commonFailureMessage, which updateSyncItems reads to decide failure.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;

public class DataDumperThread implements Runnable {

	/**
	 * Holds PARSED_ITEM_LIST, DELETED_ITEM_LIST, READ_FLAG_CHANGED_ITEM_MAP and BATCH_SIZE for
	 * this batch.
	 */
	HashMap batchInfo = null;
	FolderBackupThread folderObject = null;
	Long folderUniqueId = null;
	/**
	 * Set in run's finally block, so it turns true even when run fails.
	 */
	boolean isCompleted;
	/**
	 * Set by indexItems on any indexing exception; a non-null value makes the whole batch count as
	 * failed.
	 */
	String commonFailureMessage = null;
	
	/**
	 * Counts documents handed to the indexer across all three item lists.
	 */
	private int indexedDocumentsCount = 0;
	String syncState;

	@SuppressWarnings("unchecked")
	public DataDumperThread(HashMap batchInfo, FolderBackupThread folderObject, String syncState) throws JSONException{

		this.batchInfo = batchInfo;
		this.folderObject = folderObject;
		this.folderUniqueId = (Long) folderObject.folderInfo.get("FOLDER_UNIQUE_ID");
		this.isCompleted = false;
		this.syncState = syncState;

		LogWriter.office365.info(this + " created");
	}

	@Override
	public void run() {
		try{
			LogWriter.office365.info(this + " has started");
			// The shared set is locked for each add and remove, so this dumper is listed only
			// while updateSyncItems runs.
			synchronized (folderObject.runningDataDumperThreads) {
				folderObject.runningDataDumperThreads.add(this);
			}
			updateSyncItems();
			synchronized (folderObject.runningDataDumperThreads) {
				folderObject.runningDataDumperThreads.remove(this);
			}
		}catch(Exception e){
			LogWriter.office365.severe("DataDumperThread.run(): Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}finally{
			isCompleted =  true;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateSyncItems() {
		try{			
			ArrayList deletedItemList = (ArrayList)batchInfo.get("DELETED_ITEM_LIST");
			ArrayList parsedItemList = (ArrayList)batchInfo.get("PARSED_ITEM_LIST");
			HashMap<String, Object> readFlagChangedItemMap = (HashMap<String, Object>)batchInfo.get("READ_FLAG_CHANGED_ITEM_MAP");
			ArrayList readFlagChangedItemlist = new ArrayList<>();
			// Indexes item
			indexItems(parsedItemList);
			// Deleted items are indexed as documents too, not removed. A failure inside one list
			// stops that list at the failing item, but the next list is still tried.
			indexItems(deletedItemList);
			// These fields are left out of the fetched sources so the values that indexItems and
			// the read-flag map entry add take their place; CHANGE_TYPE must therefore come from
			// the map entry, since indexItems calls toString on it.
			String[] excludeFields = { "CHANGE_TYPE",
	    	                           "BACKUP_IDENTIFIER", 
	    	                           "PARENT_FOLDER_ID", 
	    	                           "FOLDER_UNIQUE_ID", 
	    	                           "PARENT_FOLDER_NAME", 
	    	                           "IS_READ"};
			// Fetches stored documents from every index matching this backup id whose ITEM_ID is a
			// key of the read-flag map and whose MAILBOX_ID is this mailbox's.
			ArrayList<SearchHit> results = O365ExplorerServer.getItemsSource("o365mailboxcontent_" + folderObject.backupId + "_*",
            		new BoolQueryBuilder()
                    .must(ESQueryUtil.getTermsQueryBuilder("ITEM_ID", Arrays.asList(readFlagChangedItemMap.keySet().toArray(new String[0]))))
                    .must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", (Long)folderObject.accountDetails.get("MAILBOX_ID"))),
                    null, excludeFields, "BACKUP_IDENTIFIER", false);
			for(SearchHit searchHit:results){	    	    	    
				Map<String, Object> source = searchHit.getSourceAsMap();
				String itemId = source.get("ITEM_ID").toString();
				// The map entry for the item overwrites same-named fields in the stored source,
				// such as a new IS_READ value.
				source.putAll((HashMap)readFlagChangedItemMap.get(itemId));
				readFlagChangedItemlist.add(source);
	    	}
			indexItems(readFlagChangedItemlist);
			// BATCH_SIZE may be stored as any type; it is parsed from its string form.
			folderObject.setBatchSize(Long.parseLong(batchInfo.get("BATCH_SIZE").toString()));
			// Only parsed items count toward the folder's item count; deleted and read-flag
			// documents appear only in the indexed-document total.
			folderObject.setItemsCount(parsedItemList.size());
			folderObject.setIndexedDocsCount(indexedDocumentsCount);
			String failureMessage = commonFailureMessage;
			boolean isFailed = false;
			if(failureMessage != null){
				isFailed = true;
			}
			 updateCountAndSizeInStep(isFailed);
			 folderObject.updateSuccessState(syncState, isFailed, failureMessage);
			LogWriter.office365.info(this + " ("+indexedDocumentsCount+" total indexed documents)"+" has finished running");
		}catch(Exception ex){
			LogWriter.office365.severe("DataDumperThread.updateSyncItems() Exception Stack Trace : "+ LogWriter.getStackTrace(ex));
			try{
				updateCountAndSizeInStep(true);
			}catch(Exception e){
				LogWriter.office365.severe("DataDumperThread.updateSyncItems() Exception Stack Trace : "+ LogWriter.getStackTrace(e));
			}
			try{
				folderObject.updateSuccessState(syncState, true, commonFailureMessage != null ? commonFailureMessage : "Unknown error occurred");
			}catch(Exception e){
				LogWriter.office365.severe("DataDumperThread.updateSyncItems() Exception Stack Trace : "+ LogWriter.getStackTrace(e));
			}
		}
	}

	private void updateCountAndSizeInStep(boolean isFailed){
		// Milliseconds since the folder started; divided by 1000 below, so 90500 ms is shown as 90
		// seconds.
		Long transferTime = new Date().getTime() - folderObject.startTime.getTime();
		Long itemsCount = folderObject.mbxObject.getItemsCount();
		Long itemsSize = folderObject.mbxObject.getBatchSize();
		
		JSONArray backupDataText = null;
		JSONArray stepName = new JSONArray().put("rmp.exchange.common.processing_step").put(folderObject.accountDetails.getProperty("BACKUP_MAILBOX_SMTP"));
		// Four outcomes: items with success report count, size and time; items with failure report
		// count and size; no items with failure report a bare failure key; no items with success
		// leave the text null.
		if(itemsCount > 0){						
			backupDataText = new JSONArray().put("rmp.exchange.backup_transferred_items_size_in_time").put(itemsCount).put(GeneralUtil.formatSize(itemsSize)).put(GeneralUtil.formatTimeUnit(transferTime/1000));
			if(isFailed){
				backupDataText = new JSONArray().put("rmp.exchange.backup_transferred_items_size_failed_to_dump").put(itemsCount).put(GeneralUtil.formatSize(itemsSize));
			}
		} else if (isFailed){
			backupDataText = new JSONArray().put("rmp.exchange.backup_failed_to_dump");
		}
		O365BackupUtil.updateSteps(folderObject.backupIdentifier, stepName, 0L, -1, backupDataText, folderObject.mbxObject.mailbox.getMailboxId(), folderObject.stepId, null);
	}
	
	@SuppressWarnings("unchecked")
	private void indexItems(ArrayList itemList) {
		try{
			// Every item goes to the collector's content index, tagged with this folder's mailbox,
			// folder id, folder name and backup identifier; the item maps are changed in place.
			String indexName = folderObject.mbxObject.backupCollector.contentIndexName;
			Long mailboxId = (Long)folderObject.accountDetails.get("MAILBOX_ID");
			for (int i = 0; i < itemList.size(); i++) {
				HashMap itemInfo = (HashMap) itemList.get(i);
				itemInfo.put("MAILBOX_ID",mailboxId);
				itemInfo.put("PARENT_FOLDER_ID",folderObject.folderId);
				itemInfo.put("FOLDER_UNIQUE_ID", folderObject.folderInfo.get("FOLDER_UNIQUE_ID"));
				itemInfo.put("PARENT_FOLDER_NAME", folderObject.folderInfo.get("DISPLAY_NAME"));
				itemInfo.put("BACKUP_IDENTIFIER",folderObject.backupIdentifier);
				itemInfo.remove("Body");
				if(itemInfo.containsKey("PATH_ID"))
				{
				    // PATH_ID is stored as a Long whatever type it arrived as.
				    itemInfo.put("PATH_ID", Long.parseLong(itemInfo.get("PATH_ID").toString()));
				}
				
				//for converting date string to Long
				SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				// Date fields arrive as UTC strings in dd-MM-yyyy HH:mm:ss and are stored as epoch
				// milliseconds. An empty string becomes 0, and an unparseable one is logged and
				// left as a string.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				for(int j=0; j<MailboxExplorerConstants.dateTimeFields.size(); j++) {
					String fieldName = MailboxExplorerConstants.dateTimeFields.get(j);
					if(itemInfo.containsKey(fieldName)) {
						try {
							String strDate = itemInfo.get(fieldName).toString();
							if(!strDate.isEmpty()) {
								java.util.Date date = format.parse(strDate);
								itemInfo.put(fieldName, date.getTime());
							}else{
								itemInfo.put(fieldName, 0L);
							}
						}catch(java.text.ParseException ex) {
							LogWriter.office365.severe("Exception Stack Trace : fieldName = "+fieldName+" ex:"+ ex.getMessage());
						}
					}
				}
				
				// CHANGE_TYPE is required: if it is missing, the NullPointerException ends the
				// loop and sets commonFailureMessage.
				String changeType = itemInfo.get("CHANGE_TYPE").toString();
				if(changeType.equalsIgnoreCase("ReadFlagChange")){
					itemInfo.put("IS_READ", itemInfo.get("IS_READ"));
					itemInfo.put("CHANGE_TYPE",changeType);
				} 
				// indexer
				folderObject.mbxObject.backupCollector.itemDataDumper.indexDocument(new ESIndexer.Document(indexName, "_doc", true).setSource(itemInfo));
				// Counted only after indexDocument returns, so an item that throws is not counted.
				indexedDocumentsCount++;
			}
		}catch(Exception ex){
			LogWriter.office365.severe("DataDumperThread.indexItems() Exception Stack Trace: "+ LogWriter.getStackTrace(ex));			
			this.commonFailureMessage = "Unknown error occurred";
		}
	}

	@Override
	public String toString(){
		// Used in log lines. The mailbox address is masked, and any missing field falls back to
		// the bare DDT label instead of throwing.
		try{
			return "DDT["+folderObject.backupId+"]["+folderObject.backupIdentifier+"] of "+
					DataMaskUtil.maskData(folderObject.accountDetails.getProperty("BACKUP_MAILBOX_SMTP"), DataMaskUtil.MaskObjectTypes.MAIL.ordinal())+" with folder: "+folderObject.folderInfo.get("DISPLAY_NAME")+"("+((folderObject.folderInfo.get("FOLDER_UNIQUE_ID").toString()))+") ("
					+((ArrayList)batchInfo.get("PARSED_ITEM_LIST")).size()+","
					+((ArrayList)batchInfo.get("DELETED_ITEM_LIST")).size()+","
					+((HashMap)batchInfo.get("READ_FLAG_CHANGED_ITEM_MAP")).size()+" items)";
		}
		catch(Exception e){
			return "DDT";
		}

	}
}
