/*
 * Restores one backed-up web and its lists into a target web, reporting progress on restore step
 * rows and recording every processed list and item as a document in the restored-data
 * Elasticsearch index. run() waits for the target site's operation lock when a target site is
 * known, calls doRestore, and in its finally block releases the lock and flushes and closes the
 * indexer. doRestore reads the backed-up list catalogue, selects lists, restores web and list
 * metadata through SPManagedNative, then fetches each selected list's items from the data3 index
 * and passes them to native item restore calls, sending folders before files for document
 * libraries and discussion boards. The native calls receive this object; the remaining methods
 * resolve backup file paths, keys, ID mappings and item data, and record item outcomes into atomic
 * counters that are mirrored to the RestoreWorker and the current step row. Most methods call
 * checkForTermination before and after their work.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.sharepoint.NativeException;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.sharepoint.explorer.SPDataRetriever;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.sharepoint.explorer.SearchFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRestoreThread extends WorkerThread implements Runnable
{
	/**
	 * Owning restore job: supplies credentials, options, index names, keys, path ids and ID maps,
	 * and receives every count update made here.
	 */
	RestoreWorker worker;
	long backupJobId;
	long backupOperationId;
	long sourceSiteId;
	long sourceWebId;
	String sourceWebGuid;
	String sourceWebUrl;
	String sourceWebTitle;
	String targetWebTitle;
	String targetWebUrl;
	
	/**
	 * Target site; set only when the constructor gets a nonzero targetWebId, and when it stays
	 * null run() restores without any lock handling.
	 */
	private Site site;
	
	/**
	 * Receives list and item history documents for worker.restoredDataIndexName; it is drained and
	 * closed in run()'s finally block.
	 */
	ESIndexer indexer;
	/**
	 * Per-web counters; each change is also forwarded to the worker and written to the current
	 * step row.
	 */
	AtomicLong totalItemsCount;
	AtomicLong successfulItemsCount;
	AtomicLong failedItemsCount;
	AtomicLong skippedItemsCount;
	
	/**
	 * Set by any list failure, by the outer catch and by terminate(); doRestore uses it to choose
	 * between a successful and a failed step.
	 */
	boolean hasAnyExceptions;
	
	/**
	 * Cleared when a non-continuable list error stops the list loop or on terminate(), and set
	 * again after each continuable list error.
	 */
	boolean continuableException = true;
	
	/**
	 * Keyed by list title and filled by addListRestoreError; doRestore reads it to index a list as
	 * failed instead of restoring its items, and a second error for the same title replaces the
	 * first message.
	 */
	Map<String, String> failedListTitlesVsMessages;
	
	WebRestoreThread(RestoreWorker worker, long backupOperationId, long sourceSiteId, long sourceWebId, String sourceWebGuid, String sourceWebUrl, String sourceWebTitle, String targetWebUrl, String targetWebTitle, long targetWebId) 
	{
		
		this.worker = worker;
		this.backupJobId = worker.backupJobId;
		this.backupOperationId = backupOperationId;
		this.sourceSiteId = sourceSiteId;
		this.sourceWebId = sourceWebId;
		this.sourceWebGuid = sourceWebGuid;
		this.sourceWebUrl = sourceWebUrl;
		this.sourceWebTitle = sourceWebTitle;
		this.targetWebUrl = targetWebUrl;
		this.targetWebTitle = targetWebTitle;
		// A targetWebId of 0 skips the site lookup and registration, leaving site null.
		if(targetWebId != 0L)
		{
			this.site = SiteManager.getSiteManager().getSite(targetWebId);
			site.registerOperation(this);
		}
		
		// The dumper name carries the restore operation id, so operation 42 gives
		// "RestoredDataDumper_42".
		this.indexer = new ESIndexer("RestoredDataDumper_" + worker.restoreOperationId);
		this.totalItemsCount = new AtomicLong(0);
		this.successfulItemsCount = new AtomicLong(0);
		this.skippedItemsCount = new AtomicLong(0);
		this.failedItemsCount = new AtomicLong(0);
		this.failedListTitlesVsMessages = new HashMap<String, String>();
		
		// Base-class setup keyed by the restore operation id and the source web id.
		super.initialize(SPConstants.SPOperationType.RESTORE, worker.restoreOperationId, sourceWebId);
		
		LogWriter.sharepoint.info("WebRestoreThread::WebRestoreThread() - backupOperationId="+backupOperationId+", sourceSiteId="+sourceSiteId+", sourceWebId="+sourceWebId+", sourceWebGuid="+sourceWebGuid+", targetWebUrl="+targetWebUrl);
	}
	
	@Override
	public void run() 
	{
		LogWriter.sharepoint.info("WebRestoreThread started...");
		
		try
		{
			// Records that another operation already held the target site, so a "queued" step is
			// shown and later marked successful once this thread gets the lock.
			boolean wasLocked = false;
			
			if(site != null && site.isAnyOperationRunning())
			{
				wasLocked = true;
				LogWriter.sharepoint.info("Restore of Site: "+sourceWebUrl+" has been queued...");
				addRunningStepWithoutSiteId(StepTitle.RESTORING_SITE_QUEUED, sourceWebTitle, sourceWebUrl, targetWebTitle, targetWebUrl);
			}
			
			LogWriter.sharepoint.info("Waiting for lock of Site: "+targetWebUrl);
			
			// With no target site the restore starts at once; if acquireOperationsLock returns
			// false, doRestore is skipped and only the finally block runs.
			if(site == null || site.acquireOperationsLock())
			{
				if(wasLocked)
				{
					updateStepToSuccess();
				}
				LogWriter.sharepoint.info("Acquired lock of Site: "+targetWebUrl);
				doRestore();
			}
		}
		finally
		{
			// Set before cleanup; terminate() polls this flag every two seconds and returns once
			// it is true.
			isTerminated = true;
			if(site != null)
			{
				// Pairs with the registerOperation call made in the constructor.
				site.releaseOperationsLock();
				site.deleteOperation(this);	
			}
			if(indexer != null)
			{
				// Waiting before close lets queued history documents be written before the indexer
				// shuts.
				indexer.waitForCompletion();
				indexer.close();
			}
				
		}
		
		LogWriter.sharepoint.info("WebRestoreThread completed...");
	}
	
	private void doRestore()
	{
		LogWriter.sharepoint.info("WebRestoreThread::doRestore() started...");	
		
		try
		{
			checkForTermination();
			
			// The catalogue query is limited to this source web within this backup job and backup
			// operation.
			JSONObject listsQueryInputParams = new JSONObject();
			listsQueryInputParams.put("WEB_ID", sourceWebId);
			listsQueryInputParams.put("BACKUP_JOB_ID", backupJobId);
			listsQueryInputParams.put("BACKUP_OPERATION_ID", backupOperationId);
			
			JSONArray allListsData = SPExplorerServer.getLists(listsQueryInputParams , false, false).getJSONArray("LISTS");
			
			/* Add a new step to do the actual site/list restore */
			if(!this.worker.restoreAllLists)
			{
				String sourceListTitle = getListTitleById(allListsData, worker.sourceListGuid);
				addRunningStep(StepTitle.RESTORING_SITE_TO_LIST, sourceWebTitle, sourceWebUrl, sourceListTitle, targetWebTitle, targetWebUrl, worker.restoreToOriginalLocation ? sourceListTitle : worker.targetListTitle);
			}
			else
			{
				addRunningStep(StepTitle.RESTORING_SITE, sourceWebTitle, sourceWebUrl, targetWebTitle, targetWebUrl);
			}
			/*Finds out the list that are selected for restore*/
			
			ArrayList listGuidsSelectedForRestore = new ArrayList();
			// A list is selected when every list is being restored or when its Id matches
			// worker.sourceListGuid ignoring case; a match whose BaseTemplate is in the
			// unsupported set gets a sub-step error instead.
			for(int index=0;index<allListsData.length();index++)
			{
				JSONObject listData = allListsData.getJSONObject(index);
				
				String sourceListGuid = listData.getString("Id");
				String sourceListTitle = listData.getString("Title");
				
				// Going through toString accepts both numeric and string JSON values; a
				// non-numeric value throws into the outer catch and fails the whole step.
				int sourceListBaseTemplate = Integer.parseInt(listData.get("BaseTemplate").toString());
				
				if(worker.restoreAllLists || (worker.sourceListGuid != null && worker.sourceListGuid.equalsIgnoreCase(sourceListGuid)))
				{
					if(!SPConstants.unsupportedListTemplatesForRestore.contains(sourceListBaseTemplate))
					{
						listGuidsSelectedForRestore.add(sourceListGuid);
					}
					else
					{
						addListRestoreError(sourceListTitle, "This list is currently unsupported for restore");
					}
				}
			}
			
			LogWriter.sharepoint.info("Lists Enumerated: "+allListsData.length()+", Selected: "+listGuidsSelectedForRestore.size());
			
			//Restore Web Meta data and lists meta data
			LogWriter.sharepoint.info("Started restoring Web and Lists meta data..");
			updateRunningStep(StepMessage.RESTORING_SITE_AND_LISTS_DATA.getJSONArray());
			checkForTermination();
			// Metadata for every selected list is restored in one call before any items; a failure
			// here reaches the outer catch and fails the whole step.
			SPManagedNative.restoreWebAndListsMeta(worker.accountCredentials, targetWebUrl, this, listGuidsSelectedForRestore, worker.restoreOptions, worker.targetListGuid);
			checkForTermination();
			LogWriter.sharepoint.info("Completed restoring Web and Lists meta data..");
			
			// Counts are gathered up front only for an all-lists restore, e.g. lists with 120 and
			// 0 hits add 120 to the total, and the second gets ITEMS_AVAILABLE false so its items
			// are never queried.
			if(worker.restoreAllLists)
			{
				//update the total items count whenever we restore all lists
				for(int index=0;index<allListsData.length();index++)
				{
					JSONObject listData = allListsData.getJSONObject(index);
					
					String sourceListGuid = listData.getString("Id");
					
					if(listGuidsSelectedForRestore.contains(sourceListGuid))
					{
						SearchFilter itemSearchFilter = new SearchFilter(worker.spData3IndexName, sourceWebId, sourceListGuid, backupOperationId, null, SPConstants.DataRetrievalType.PRE_RESTORE, SPConstants.ESItemType.LIST_ITEM);
						
						long filesCount = SPDataRetriever.getListItemTotalHits(itemSearchFilter);
						
						listData.put("ITEMS_AVAILABLE", filesCount > 0);

						listData.put("ITEMS_COUNT", filesCount);
						updateTotalItemsCount(filesCount);
					}
				}
				updateTotalItemsCountInSteps();
			}
			/*
			 * The items of every selected list are fetched from the data3 index and restored here
			 **/
				
			for(int index=0;index<allListsData.length();index++)
			{
				// Every catalogue list passes through here, but unselected ones only update the
				// step message.
				JSONObject listData = allListsData.getJSONObject(index);
				
				// These keys make the list's history document identify its web, its list and the
				// LIST item type.
				listData.put("WEB_ID", sourceWebId);
				listData.put("LIST_ID", listData.getString("Id"));
				listData.put("ITEM_TYPE", SPConstants.SPRestoreHistoryItemType.LIST.ordinal());
									
				String sourceListGuid = listData.getString("Id");
				String sourceListTitle = listData.getString("Title");
				String sourceListUrl = listData.getString("Url");
				String sourceListRootFolderId = listData.getString("RootFolderUniqueId");
				SPConstants.BaseType sourceListBaseType = SPConstants.BaseType.fromInt(listData.getInt("BaseType"));	
				boolean isDocumentLibrary = sourceListBaseType == SPConstants.BaseType.DocumentLibrary;
				boolean isDiscussionBoard = sourceListBaseType == SPConstants.BaseType.DiscussionBoard;
				
				try
				{
					updateRunningStep(StepMessage.RESTORING_ITEMS_OF_LIST.getJSONArray(listData.getString("Title")));
					
					/*Lists that are not selected are skipped*/
					if(listGuidsSelectedForRestore.contains(sourceListGuid))
					{
						HashMap<String, Object> listDataHashMap = JSONObjectUtil.toHashMap(listData);
						
						/*For the list that is failed to restore the error message and
						 * list data will be indexed for status update
						 **/
						if(failedListTitlesVsMessages.containsKey(sourceListTitle))
						{
							listDataHashMap.put("ERROR_MSG", failedListTitlesVsMessages.get(sourceListTitle));
							//Update the failed status for list in ES
							indexer.indexDocument(new ESIndexer.Document(worker.restoredDataIndexName, "_doc").setSource(listDataHashMap));
							
							if(listDataHashMap.containsKey("ITEMS_COUNT"))
							{
								updateItemsCount(SPConstants.OperationStatus.FAILED, Long.parseLong(listDataHashMap.get("ITEMS_COUNT").toString()));
							}
						}
						else
						{
							indexer.indexDocument(new ESIndexer.Document(worker.restoredDataIndexName, "_doc").setSource(listDataHashMap));
							
							LogWriter.sharepoint.info("Querying for list items for restore, List: "+sourceListUrl+" ("+sourceListGuid+")");
							
							// ITEMS_AVAILABLE exists only on the all-lists path; on the
							// single-list path the first test short-circuits before getBoolean is
							// reached.
							if(!worker.restoreAllLists || listData.getBoolean("ITEMS_AVAILABLE"))
							{
								SearchFilter itemSearchFilter = new SearchFilter(worker.spData3IndexName, sourceWebId, sourceListGuid, backupOperationId, null, SPConstants.DataRetrievalType.PRE_RESTORE, SPConstants.ESItemType.LIST_ITEM);
								/*
								 * Size -1 fetches all items of the list
								 */
								itemSearchFilter.size = -1;
								
								JSONObject listItemsBaseData = SPDataRetriever.getListItems(itemSearchFilter, true);
								ArrayList<Object> searchHits = SPDataRetriever.processSearchHitsForRestore((List)listItemsBaseData.get("SEARCH_HITS"));
								
								// A single-list restore narrows the hits to the user's selection,
								// and an item-version restore appends the one version document
								// fetched by id; the count is taken after that, e.g. 3 selected
								// items plus 1 version gives 4.
								if(!worker.restoreAllLists)
								{
									searchHits = SPDataRetriever.processSearchHitsBasedOnSelection(searchHits, worker.selectedItems, worker.unselectedItems, isDocumentLibrary, worker.itemVersionRestore);
									if(worker.itemVersionRestore)
									{
										HashMap itemSource = getItemSourceByDocumentId(worker.itemVersionDocId, false);
										itemSource.put("IS_ITEM_VERSION", true);
										searchHits.add(itemSource);
									}
									long itemsCountTemp = searchHits.size();
									listData.put("ITEMS_COUNT", itemsCountTemp);
									updateTotalItemsCount(itemsCountTemp);
									updateTotalItemsCountInSteps();
								}
								
								/* if list is other than document library and other than discussion board
								 * then the item data alone will be restored*/
								if(!isDocumentLibrary && !isDiscussionBoard)
								{
									LogWriter.sharepoint.info("Started restoring list items for list: "+sourceListUrl+" ("+sourceListGuid+")");
									checkForTermination();
									//restore the list item
									SPManagedNative.restoreListItems(worker.accountCredentials, targetWebUrl, this, sourceWebGuid, sourceListGuid, sourceListUrl, searchHits, worker.restoreOptions, worker.targetListGuid);
									checkForTermination();
									LogWriter.sharepoint.info("Completed restoring list items for list: "+sourceListUrl+" ("+sourceListGuid+")");
								}
								/*
								 * Document library and Discussion board items are restored as folders first, then files
								 * */
								else
								{
									// Hits are split into folder and file lists; folders go to the
									// native call as a tree rooted at the list's root folder
									// before any file is sent.
									JSONObject separateData = SPDataRetriever.separateFilesAndFoldersData(searchHits, sourceListUrl, sourceListRootFolderId, isDiscussionBoard);
									ArrayList<Object> foldersData = (ArrayList)separateData.get("FOLDERS");
									ArrayList<Object> filesData = (ArrayList)separateData.get("FILES");
									// Stays false until the folder phase has finished, so a
									// failure before then can be charged to every file that was
									// never sent.
									boolean restoreFilesCalled = false;
									
									try
									{
										if(foldersData.size() > 0)
										{
											ArrayList<Object> folderTreeStructure = SPDataRetriever.buildFolderTreeStructure(foldersData, listData.getString("RootFolderUniqueId"));
											
											LogWriter.sharepoint.info("Started restoring list items (Folders) for list: "+sourceListUrl+" ("+sourceListGuid+")");			
											
											//Restore document library folders data
											SPManagedNative.restoreListItems(worker.accountCredentials, targetWebUrl, this, sourceWebGuid, sourceListGuid, sourceListUrl, folderTreeStructure, worker.restoreOptions, worker.targetListGuid);
											
											LogWriter.sharepoint.info("Completed restoring list items (Folders) for list: "+sourceListUrl+" ("+sourceListGuid+")");
										}
									
										restoreFilesCalled = true;
										if(filesData.size() > 0)
										{
											LogWriter.sharepoint.info("Started restoring list items (Files) for list: "+sourceListUrl+" ("+sourceListGuid+")");			
											
											//Restore document library files data
											SPManagedNative.restoreListItems(worker.accountCredentials, targetWebUrl, this, sourceWebGuid, sourceListGuid, sourceListUrl, filesData, worker.restoreOptions, worker.targetListGuid);
											
											LogWriter.sharepoint.info("Completed restoring list items (Files) for list: "+sourceListUrl+" ("+sourceListGuid+")");
										}
									}
									catch (Exception e)
									{
										if(!restoreFilesCalled)
										{
											// Each file is recorded as failed with the exception
											// message, so every file map must carry ES_DOC_ID and
											// INDEX_NAME; the exception is then rethrown to the
											// per-list catch.
											for(Object itemData: filesData)
											{
												addListItemToRestoreHistory(SPConstants.OperationStatus.FAILED.getId(), ((HashMap)(itemData)).get("ES_DOC_ID").toString(), ((HashMap)(itemData)).get("INDEX_NAME").toString(), sourceListGuid, sourceListBaseType.ordinal(), e.getMessage());	
											}
										}
										
										throw e;
									}
								}
							}
						}
					}
					checkForTermination();
				}
				catch (Exception e)
				{
					// A per-list failure is written as a sub-step error and marks the web's step
					// as failed; the message decides through
					// NativeException.isContinuableSPException whether the loop moves on to the
					// next list.
					LogWriter.sharepoint.severe("Exception 1 in WebRestoreThread::run() - "+LogWriter.getStackTrace(e));
					
					hasAnyExceptions = true;
					
					String exceptionMsg = e.getMessage();
					
					addListRestoreError(sourceListTitle, exceptionMsg);
					
					if(!NativeException.isContinuableSPException(exceptionMsg))
					{
						// Add the rest of the lists into failed
						
						for(int tempIndex = (index + 1); tempIndex < allListsData.length(); tempIndex++)
						{
							JSONObject laterListData = allListsData.getJSONObject(tempIndex);
							String listGuidTemp = laterListData.getString("Id");
							
							if(listGuidsSelectedForRestore.contains(listGuidTemp))
							{
								laterListData.put("WEB_ID", sourceWebId);
								laterListData.put("LIST_ID", listGuidTemp);
								laterListData.put("ERROR_MSG", exceptionMsg);
								
								laterListData.put("ITEM_TYPE", SPConstants.SPRestoreHistoryItemType.LIST.ordinal());
								
								HashMap<String, Object> listDataHashMap = JSONObjectUtil.toHashMap(laterListData);
								
								indexer.indexDocument(new ESIndexer.Document(worker.restoredDataIndexName, "_doc").setSource(listDataHashMap));
								
								// ITEMS_COUNT is present only when counts were gathered up front,
								// so a single-list restore adds nothing here.
								if(laterListData.has("ITEMS_COUNT"))
								{
									updateItemsCount(SPConstants.OperationStatus.FAILED, laterListData.getLong("ITEMS_COUNT"));
								}
							}
						}
						
						/* This exception is not continuable */
						
						continuableException = false;
						// Rethrown so the outer catch ends the step as failed with this message.
						throw e;
					}
					
					continuableException = true;
				} //Inner catch block
			} // For all lists in web
			
			// The step succeeds only when no list raised an exception; otherwise it fails with an
			// empty message array.
			if(!hasAnyExceptions)
			{
				updateStepToSuccess();	
			}
			else
			{
				updateStepToFailed(new JSONArray());
			}
			
			
		}
		catch (Exception e)
		{
			// Reached by catalogue or metadata failures, bad list fields and non-continuable list
			// errors.
			hasAnyExceptions = true;
			LogWriter.sharepoint.severe("Exception 2 in WebRestoreThread::run() - "+LogWriter.getStackTrace(e));
			updateStepToFailed(e.getMessage());
		}
		
		LogWriter.sharepoint.info("WebRestoreThread::doRestore() completed...");
	}
	
	/**
	 * Matches Id ignoring case and returns null when no list matches.
	 */
	public String getListTitleById(JSONArray allListsData, String listGuid) throws Exception
	{
		checkForTermination();
		
		for(int index=0;index<allListsData.length();index++)
		{
			JSONObject listData = allListsData.getJSONObject(index);
			String sourceListGuid = listData.getString("Id");
			
			if(sourceListGuid.equalsIgnoreCase(listGuid))
			{
				return listData.getString("Title");
			}
		}
		checkForTermination();
		return null;
	}
	
	/**
	 * Returns PATH_ID, FILE_PATH and SECRET_KEY for the backed-up document of the given file type;
	 * a document with its own PATH_ID uses COUNTER as the path directly, otherwise the service
	 * path id and a path built from job, site, web and COUNTER are used. The key is looked up by
	 * the backup operation id stored on the document. With no document it throws the backup step
	 * messages when the web is absent from the backup objects, or an improper-backup message
	 * otherwise.
	 */
	public JSONObject getPropsInfoFilePath(int spFileType) throws Exception
	{
		checkForTermination();
		
		JSONObject retVal = new JSONObject();
		
		JSONObject documentData = SPExplorerServer.getDocumentBySPFileType(sourceWebId, backupJobId, backupOperationId, spFileType, new String[]{"COUNTER","PATH_ID","BACKUP_OPERATION_ID"});
		if(documentData != null)
		{
			if(documentData.has("PATH_ID"))
			{
				retVal.put("PATH_ID", documentData.getLong("PATH_ID"));
				retVal.put("FILE_PATH", documentData.get("COUNTER").toString());
			}
			else
			{
				retVal.put("PATH_ID", worker.getServicePathId());
				retVal.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, documentData.get("COUNTER").toString()));
			}
			retVal.put("SECRET_KEY", worker.getSecretKey(documentData.getLong("BACKUP_OPERATION_ID")));
			
			checkForTermination();
			
			return retVal;
		}
		else
		{
			if(!SPBackupUtil.isSitePresentInBackupsObjects(sourceWebId))
			{
				throw new Exception(SPBackupUtil.getBackupStepsMessages(backupOperationId, sourceWebId));
			}
			else
			{
				throw new Exception(SPConstants.getI18NString("rmp.sharepoint.restore.improper_backup"));
			}
		}
	}
	
	/**
	 * Same lookup and path rules as the single-argument overload, narrowed by a term match on
	 * LIST_ID, with a fixed English message for the improper-backup case.
	 */
	public JSONObject getPropsInfoFilePath(int spFileType, String objectId) throws Exception
	{
		/* objectId is matched against LIST_ID */
		
		checkForTermination();
		
		JSONObject retVal = new JSONObject();
		
		QueryBuilder queryBuilder = ESQueryUtil.getTermQueryBuilder("LIST_ID", objectId);
		
		JSONObject documentData = SPExplorerServer.getDocumentBySPFileType(sourceWebId, backupJobId, backupOperationId, spFileType, new String[]{"COUNTER","PATH_ID","BACKUP_OPERATION_ID"}, queryBuilder);
		if(documentData != null)
		{
			if(documentData.has("PATH_ID"))
			{
				retVal.put("PATH_ID", documentData.getLong("PATH_ID"));
				retVal.put("FILE_PATH", documentData.get("COUNTER").toString());
			}
			else
			{
				retVal.put("PATH_ID", worker.getServicePathId());
				retVal.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, documentData.get("COUNTER").toString()));
			}
			retVal.put("SECRET_KEY", worker.getSecretKey(documentData.getLong("BACKUP_OPERATION_ID")));
			
			checkForTermination();
			
			return retVal;
		}
		else
		{
			if(!SPBackupUtil.isSitePresentInBackupsObjects(sourceWebId))
			{
				throw new Exception(SPBackupUtil.getBackupStepsMessages(backupOperationId, sourceWebId));
			}
			else
			{
				throw new Exception("This site is not properly backed up, Please retry backing up & then initiate the restore");
			}
		}
	}
	
	/**
	 * Fills FILE_PATH, PATH_ID when absent and SECRET_KEY into each view map in place, using the
	 * same direct-or-built path rule; every view must carry COUNTER and BACKUP_OPERATION_ID.
	 */
	public ArrayList getViewPropsInfoFilePaths(String listId) throws Exception
	{
		checkForTermination();
		
		ArrayList viewsData = SPExplorerServer.getViews(backupJobId, backupOperationId, sourceWebId, listId);
		
		for(Object viewObject: viewsData)
		{
			HashMap viewData = (HashMap) viewObject;
			
			if(viewData.containsKey("PATH_ID"))
			{
				viewData.put("FILE_PATH", viewData.get("COUNTER").toString());
			}
			else
			{
				viewData.put("PATH_ID", worker.getServicePathId());
				viewData.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, viewData.get("COUNTER").toString()));
			}
			viewData.put("SECRET_KEY", worker.getSecretKey(Long.parseLong(viewData.get("BACKUP_OPERATION_ID").toString())));
		}
		
		checkForTermination();
		
		return viewsData;
	}
	
	public Long getRepositoryId()
	{
		return worker.repositoryId;
	}
	
	/**
	 * Delegates to the worker; no termination check is made here.
	 */
	public void connectToPath(long pathId) throws Exception
	{
		worker.connectToPath(pathId);
	}
	
	/**
	 * These mapping methods only delegate to the worker, which holds the ID maps; some wrap the
	 * call in termination checks and others do not.
	 */
	void addWebIdMapping(String backedUpWebId, String restoredWebId) throws Exception
	{
		checkForTermination();
		
		worker.addWebIdMapping(backedUpWebId, restoredWebId);
		
		checkForTermination();
	}
	
	String getWebIdMapping(String backedUpWebId) throws Exception
	{
		checkForTermination();
		
		return worker.getWebIdMapping(backedUpWebId);
	}
	
	void addListIdMapping(String backedUpWebId, String backedUpListId, String restoredListId) throws Exception
	{
		checkForTermination();
		
		worker.addListIdMapping(backedUpWebId, backedUpListId, restoredListId);
		
		checkForTermination();
	}
	
	String getListIdMapping(String backedUpWebId, String backedUpListId) throws Exception
	{
		checkForTermination();
		
		return worker.getListIdMapping(backedUpWebId, backedUpListId);
	}
	
	void addWebFieldIdMapping(String backedUpWebId, String backedUpFieldId, String restoredFieldId) throws Exception
	{
		worker.addWebFieldIdMapping(backedUpWebId, backedUpFieldId, restoredFieldId);
	}
	
	String getWebFieldIdMapping(String backedUpWebId, String backedUpFieldId) throws Exception
	{
		return worker.getWebFieldIdMapping(backedUpWebId, backedUpFieldId);
	}
	
	void addWebContentTypeIdMapping(String backedUpWebId, String backedUpContentTypeId, String restoredContentTypeId) throws Exception
	{
		checkForTermination();
		
		worker.addWebContentTypeIdMapping(backedUpWebId, backedUpContentTypeId, restoredContentTypeId);
		
		checkForTermination();
	}
	
	String getWebContentTypeIdMapping(String backedUpWebId, String backedUpContentTypeId) throws Exception
	{
		return worker.getWebContentTypeIdMapping(backedUpWebId, backedUpContentTypeId);
	}
	
	void addListContentTypeIdMapping(String backedUpWebId, String backedUpListId, String backedUpContentTypeId, String restoredContentTypeId) throws Exception
	{
		worker.addListContentTypeIdMapping(backedUpWebId, backedUpListId, backedUpContentTypeId, restoredContentTypeId);
	}

	String getListContentTypeIdMapping(String backedUpWebId, String backedUpListId, String contentTypeId) throws Exception
	{
		checkForTermination();
		
		return worker.getListContentTypeIdMapping(backedUpWebId, backedUpListId, contentTypeId);
	}
	
	void addDiscussionBoardItemMapping(String backedUpWebId, String backedUpListId, String topicItemUniqueId, int bestAnswerId) throws Exception
	{
		checkForTermination();
		
		worker.addDiscussionBoardItemMapping(backedUpWebId, backedUpListId, topicItemUniqueId, bestAnswerId);
		
		checkForTermination();
	}	
	
	Integer getBestAnswerId(String backedUpWebId, String backedUpListId, String topicItemUniqueId) throws Exception
	{
		checkForTermination();
		
		return worker.getBestAnswerId(backedUpWebId, backedUpListId, topicItemUniqueId);
	}
	
	/**
	 * Fetches one document from the data3 index by id; isRestore picks the restore exclude list,
	 * otherwise only the pre-restore include fields are returned.
	 */
	public HashMap getItemSourceByDocumentId(String esDocId, boolean isRestore) throws Exception
	{
		checkForTermination();
		
		ESRetriever retriever = new ESRetriever(worker.spData3IndexName);
		BoolQueryBuilder query = new BoolQueryBuilder();
		IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder(new String[]{esDocId});
		query.must(idsQuery);
		retriever.setQuery(query);
		retriever.setSize(1);
		
		if(isRestore)
		{
			retriever.setIncludeAndExcludeFields(new String[] {}, SearchFilter.LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE);	
		}
		else
		{
			retriever.setIncludeAndExcludeFields(SearchFilter.LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE, new String[] {});
		}
		
		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
		
		if (searchHits.size() > 0) 
		{
			SearchHit searchHit = searchHits.get(0);
			HashMap sourceAsMap = (HashMap<String, Object>) searchHit.getSourceAsMap();
			// The document id and index name are kept so history can later be written for this
			// item.
			sourceAsMap.put("ES_DOC_ID", searchHit.getId());
			sourceAsMap.put("INDEX_NAME", searchHit.getIndex());
				
			// The key is added only when a META_INFO_COUNTER exists, and then BACKUP_OPERATION_ID
			// must be present as well.
			if (sourceAsMap.containsKey("META_INFO_COUNTER"))
			{
				sourceAsMap.put("SECRET_KEY", worker.getSecretKey(Long.parseLong(sourceAsMap.get("BACKUP_OPERATION_ID").toString())));
				if (sourceAsMap.containsKey("PATH_ID")) 
				{
					sourceAsMap.put("META_INFO_FILE_PATH", sourceAsMap.get("META_INFO_COUNTER").toString());
				}
				else
				{
					sourceAsMap.put("META_INFO_FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, sourceAsMap.get("META_INFO_COUNTER").toString()));
				}
			}
			if (sourceAsMap.containsKey("COUNTER")) 
			{
				if (sourceAsMap.containsKey("PATH_ID")) 
				{
					sourceAsMap.put("FILE_PATH", sourceAsMap.get("COUNTER").toString());
				}
				else
				{
					sourceAsMap.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, sourceAsMap.get("COUNTER").toString()));
				}
			}
			// PATH_ID is defaulted last because both path checks above must see whether the stored
			// document had its own PATH_ID.
			if (!sourceAsMap.containsKey("PATH_ID")) 
			{
				sourceAsMap.put("PATH_ID", worker.getServicePathId());
			}
			return sourceAsMap;
		}
		
		checkForTermination();
		
		// Reached only when the id matched no document.
		return null;
	}
	
	
	/**
	 * Returns one version of the item per call, sorted ascending when all versions are wanted; the
	 * AFTER_KEY in the result is passed back as afterKey to fetch the next one, and null means no
	 * more hits. Any exception is logged and rethrown.
	 */
	public HashMap getListItemDataForRestore(String backedUpListGuid, String listItemUniqueId, Object afterKey, boolean includeAllVersions) throws Exception
	{
		try{
			checkForTermination();
			
			SearchFilter searchFilter = new SearchFilter(worker.spData3IndexName, sourceWebId, backedUpListGuid, backupOperationId, (Map)afterKey, SPConstants.DataRetrievalType.RESTORE, SPConstants.ESItemType.LIST_ITEM);
			searchFilter.size = 1;
			searchFilter.isAscendingSort = includeAllVersions;

			searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("UniqueId", listItemUniqueId);
			
			JSONObject listItemDataResult = SPDataRetriever.getListItemData(searchFilter);
	
			List<SearchHit> searchHitList = (List<SearchHit>)listItemDataResult.get("SEARCH_HITS");
			
			ArrayList processedSearchHits = SPDataRetriever.processSearchHitsForRestore(searchHitList);
			
			if(processedSearchHits.size() > 0)
			{
				HashMap returnValue = (HashMap) processedSearchHits.get(0);
				
				// Same path and key rules as getItemSourceByDocumentId, with PATH_ID defaulted
				// only after both path checks.
				if (returnValue.containsKey("META_INFO_COUNTER"))
				{
					returnValue.put("SECRET_KEY", worker.getSecretKey(Long.parseLong(returnValue.get("BACKUP_OPERATION_ID").toString())));
					if(returnValue.containsKey("PATH_ID"))
					{
						returnValue.put("META_INFO_FILE_PATH", returnValue.get("META_INFO_COUNTER").toString());
					}
					else
					{
						returnValue.put("META_INFO_FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, returnValue.get("META_INFO_COUNTER").toString()));
					}
				}
				if (returnValue.containsKey("COUNTER")) 
				{
					if(returnValue.containsKey("PATH_ID"))
					{
						returnValue.put("FILE_PATH", returnValue.get("COUNTER").toString());
					}
					else
					{
						returnValue.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, returnValue.get("COUNTER").toString()));
					}
				}
				if (!returnValue.containsKey("PATH_ID")) 
				{
					returnValue.put("PATH_ID", worker.getServicePathId());
				}
	            returnValue.put("AFTER_KEY", listItemDataResult.get("AFTER_KEY"));
				return returnValue;
			}
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception in getListItemDataForRestore - "+e.toString());
			throw e;
		}
		
		checkForTermination();
		
		return null;
	}
	
	/**
	 * Returns every attachment or web part of one item, with itemType mapped through
	 * ESItemType.fromInt; each hit must carry BACKUP_OPERATION_ID and COUNTER.
	 */
	public ArrayList getAttachmentsOrWebPartsData(String backedUpListGuid, String itemUniqueId, int itemType) throws Exception
	{
		checkForTermination();
		
		SearchFilter searchFilter = new SearchFilter(worker.spData3IndexName, sourceWebId, backedUpListGuid, backupOperationId, null, SPConstants.DataRetrievalType.RESTORE, SPConstants.ESItemType.fromInt(itemType), false);
		
		searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("ItemUniqueId", itemUniqueId);
		
		JSONObject attachmentsResult = SPDataRetriever.getAttachmentsOrWebPartsData(searchFilter);

		List<SearchHit> searchHitList = (List<SearchHit>)attachmentsResult.get("SEARCH_HITS");
		
		ArrayList processedSearchHits = SPDataRetriever.processSearchHitsForRestore(searchHitList);
		
		for(Object object: processedSearchHits)
		{
			HashMap returnValue = (HashMap) object;
			
			returnValue.put("SECRET_KEY", worker.getSecretKey(Long.parseLong(returnValue.get("BACKUP_OPERATION_ID").toString())));
			
			if(returnValue.containsKey("PATH_ID"))
			{
				returnValue.put("FILE_PATH", returnValue.get("COUNTER").toString());
			}
			else
			{
				returnValue.put("PATH_ID", worker.getServicePathId());
				returnValue.put("FILE_PATH", SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, sourceWebId, returnValue.get("COUNTER").toString()));
			}
		}
		
		checkForTermination();
		
		return processedSearchHits;
	}
	
	/**
	 * Counts the item first, so the counter moves even when the document fetch returns null; the
	 * history document then copies the field set for the list's base type and adds web, list,
	 * status and, when given, the error message.
	 */
	public void addListItemToRestoreHistory(int operationStatus, String listItemESDocId, String indexName, String listGuid, int listBaseType, String errorMsg) throws Exception
	{
		checkForTermination();
		
		updateItemsCount(SPConstants.OperationStatus.fromInt(operationStatus), 1L);
		
	    String[] includeFields = FieldValuesHandler.getFieldInternalNamesByBaseType(SPConstants.BaseType.fromInt(listBaseType));
	    
		GetResponse response = ESIndexer.getResponseWithRetry(indexName, "_doc", listItemESDocId, includeFields, null);
		
		if(response != null)
		{
			Map<String, Object> source = response.getSourceAsMap();
			
			source.put("WEB_ID", sourceWebId);
			source.put("LIST_ID", listGuid);
			source.put("OPERATION_STATUS", operationStatus);
			source.put("ITEM_TYPE", SPConstants.SPRestoreHistoryItemType.LIST_ITEM.ordinal());
			
			if (errorMsg != null)
			{
				source.put("ERROR_MSG", errorMsg);
			}
			/*
			 * The restored data index records every item that is processed
			 **/
			indexer.indexDocument(new ESIndexer.Document(worker.restoredDataIndexName, "_doc").setSource((HashMap)source));
		}
		else
		{
			LogWriter.sharepoint.severe("Response found null in WebRestoreThread::addListItemToRestoreHistory...!!");
		}
		
		checkForTermination();
	}
	
	/**
	 * Adds to both this web's total and the worker's total, then writes nothing to the step row;
	 * updateTotalItemsCountInSteps does that.
	 */
	public void updateTotalItemsCount(long totalItemsCount) throws Exception
	{
		checkForTermination();
		this.totalItemsCount.addAndGet(totalItemsCount);
		worker.updateTotalItemsCount(totalItemsCount);
		checkForTermination();
	}
	
	/**
	 * Any status other than SUCCESS or FAILED is counted as skipped; each call also rewrites the
	 * step row, one read and one update per call.
	 */
	public void updateItemsCount(SPConstants.OperationStatus operationStatus, long itemsCount) throws Exception
	{
		checkForTermination();
		
		if(operationStatus == SPConstants.OperationStatus.SUCCESS)
		{
			successfulItemsCount.addAndGet(itemsCount);
		}
		else if(operationStatus == SPConstants.OperationStatus.FAILED)
		{
			failedItemsCount.addAndGet(itemsCount);
		}
		else
		{
			skippedItemsCount.addAndGet(itemsCount);
		}
		
		worker.updateItemsCount(operationStatus, itemsCount);
		updateRestoredItemsCountInSteps();
		checkForTermination();
	}
	
	/**
	 * Reads the current step row by its UNIQUE_ID and stores the running total; the row must
	 * already exist.
	 */
	public void updateTotalItemsCountInSteps() throws Exception
	{
		checkForTermination();
		
		Criteria crit = new Criteria(new Column("RMPSPRestoreSteps", "UNIQUE_ID"), getCurrentStepId(), QueryConstants.EQUAL);
		
		DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreSteps", crit);
		
		Row row = dataObject.getFirstRow("RMPSPRestoreSteps");
		
		row.set("RESTORE_ITEMS_COUNT", totalItemsCount.get());
		
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		
		checkForTermination();
	}
	
	/**
	 * Writes all three outcome counters together, so the row always shows the values as they stood
	 * when it was read.
	 */
	public void updateRestoredItemsCountInSteps() throws Exception
	{
		checkForTermination();
		
		Criteria crit = new Criteria(new Column("RMPSPRestoreSteps", "UNIQUE_ID"), getCurrentStepId(), QueryConstants.EQUAL);
		
		DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreSteps", crit);
		
		Row row = dataObject.getFirstRow("RMPSPRestoreSteps");
		
		row.set("SUCCESS_COUNT", successfulItemsCount.get());
		row.set("FAILURE_COUNT", failedItemsCount.get());
		row.set("SKIPPED_COUNT", skippedItemsCount.get());
		
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		
		checkForTermination();
	}
	
	/**
	 * Adds a sub-step row whose LIST_GUID column holds the list title; a null message is stored as
	 * an empty string in the row but as null in failedListTitlesVsMessages.
	 */
	public void addListRestoreError(String listTitle, String errorMessage) throws Exception
	{
		checkForTermination();
		
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

        Row row = new Row("RMPSPOperationSubSteps");
        DataAccess.generateValues(row);
        row.set("STEP_ID", getCurrentStepId());
        row.set("SITE_ID", sourceWebId);
        row.set("LIST_GUID", listTitle);
        row.set("ERROR_MSG", (errorMessage != null ? errorMessage : ""));
        row.set("OPERATION_TYPE", SPConstants.SPOperationType.RESTORE.ordinal());    
       
        dataObject.addRow(row);
        
        CommonUtil.getPersistence().add(dataObject);
        
        failedListTitlesVsMessages.put(listTitle, errorMessage);
        
        checkForTermination();
	}
	
	/**
	 * org.json's getString throws JSONException when the credentials lack ADMIN_CENTER_URL.
	 */
	public String getAdminTenantURL() throws JSONException
	{
		return worker.accountCredentials.getString("ADMIN_CENTER_URL");
	}
	
	@Override
	public void terminate(String errorMessage)
	{
		LogWriter.sharepoint.info("Terminate of WebRestoreThread called...");
		
		super.terminate(errorMessage);
		
		// Flags are set so doRestore ends with a failed step.
		hasAnyExceptions = true;
		continuableException = false;
		
		try
		{
			// Blocks the caller, polling every two seconds, until run()'s finally block sets
			// isTerminated; an interrupt is logged and ends the wait.
			while(!isTerminated)
			{
				Thread.sleep(2*1000L);	
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in webrestorethread terminate: "+LogWriter.getStackTrace(ex));
		}
		
		LogWriter.sharepoint.info("Terminate of WebRestoreThread finished execution...");
	}
	
}
