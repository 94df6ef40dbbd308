/*
 * Deletes one item type from a user's backups. It finds the matching documents in the search
 * index, removes the storage files they point to through the native storage layer, and then
 * deletes the documents by query. File paths are queued per path id and flushed in batches of 500.
 * Each path id gets one repository connection, which is reused until that user's pass ends. Files
 * and revisions start nested instances of this class to delete their revisions and binary-data
 * documents, and these finish before the parent's own files and documents go. Each user in the
 * filter runs in its own try block, so one user's failure marks the object failed without stopping
 * the others.
 */
package com.calvodex.rmp.gsuite.search;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class GDeleteSearchObject extends GSearchObject
{

	/**
	 * When true, the backup identifiers of the matched hits are passed to
	 * GCountUpdateObject.resetUpdatedFlag. It is read with optBoolean, so a missing key means
	 * false.
	 */
	private final boolean resetCount;

	/**
	 * Pending file paths, keyed by path id as a string. During a flush it also holds a "PATH_IDS"
	 * entry that lists those keys.
	 */
	private final HashMap<String,ArrayList<String>> filesToBeDeleted = CollectionUtil.newHashMapWithExpectedSize(500);

	/**
	 * Counts the paths queued since the last flush, not the path ids. Reaching 500 triggers a
	 * flush.
	 */
	private int filesToBeDeletedCount = 0;

	/**
	 * Open storage connections by path id. They are reused across flushes and closed only in the
	 * finally block of each user's pass.
	 */
	Map<Long,RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<>();

	public GDeleteSearchObject(JSONObject params)
	{
		super(params);
		resetCount = params.optBoolean("resetCount");
	}

	public void delete()
	{
		for(long userUniqueId : searchFilter.userUniqueId)
		{
			try
			{
				BoolQueryBuilder query = getRetrieverQuery(userUniqueId);
				ESRetriever retriever = new ESRetriever(searchFilter.indexName);
				retriever.setQuery(query);
				if(searchFilter.itemType.equals("file") || searchFilter.itemType.equals("revision"))
				{
					// The id field feeds the revision lookup and the hit's document id feeds the
					// binary-data lookup. file_path, path_id and backup_identifier feed the
					// storage delete and the count reset.
					retriever.setIncludeAndExcludeFields(new String[]{"id","file_path","path_id","backup_identifier"}, null);
					ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
					HashSet<String> ids = CollectionUtil.newHashSetWithExpectedSize(searchHits.size()), docIds = CollectionUtil.newHashSetWithExpectedSize(searchHits.size());
					HashSet<Long> toReset = new HashSet<>();
					Map<String,Object> source;
					for(SearchHit searchHit : searchHits)
					{
						source = searchHit.getSourceAsMap();
						// A hit without path_id or backup_identifier throws here, and the catch
						// below turns that into a failed state for this user.
						addToFilesToBeDeleted((String) source.get("file_path"), Long.parseLong(source.get("path_id").toString()));
						ids.add((String) source.get("id"));
						docIds.add(searchHit.getId());
						toReset.add(Long.parseLong(source.get("backup_identifier").toString()));
					}
					if(searchHits.size() > 0)
					{
						GUtil.getLogger().logMessage("info", this+" - Going to delete "+searchHits.size()+" "+searchFilter.itemType);
						if(resetCount)
						{
							// This runs only when at least one hit matched. Because toReset is a
							// set, each backup identifier appears once.
							GCountUpdateObject.resetUpdatedFlag(toReset, searchFilter.service, searchFilter.itemType);
						}
					}
					if(searchFilter.itemType.equals("file"))
					{
						// Revisions are matched by file_id against the ids of the files found
						// above and carry resetCount along. So deleting a file also clears its
						// revisions and their binary data.
						JSONObject params = new JSONObject();
						params.put("service", searchFilter.service);
						params.put("userUniqueId", userUniqueId);
						params.put("itemType", "revision");
						params.put("backupId", searchFilter.backupId);
						params.put("backupIdentifier", searchFilter.backupIdentifier);
						params.put("includeOnlyChangesAtBackupPoint", searchFilter.includeOnlyChangesAtBackupPoint);
						params.put("additionalQuery1", ESQueryUtil.getTermsQueryBuilder("file_id", ids));
						params.put("resetCount", resetCount);
						params.put("repositoryId", searchFilter.repositoryId);
						new GDeleteSearchObject(params).delete();
					}
					JSONObject params = new JSONObject();
					params.put("service", searchFilter.service);
					params.put("userUniqueId", userUniqueId);
					// Next, binary-data documents whose id equals a matched hit's document id are
					// deleted. resetCount is not put here, so the nested object reads it as false.
					params.put("itemType", searchFilter.itemType.equals("file") ? "file_binary_data" : "revision_binary_data");
					params.put("backupId", searchFilter.backupId);
					params.put("backupIdentifier", searchFilter.backupIdentifier);
					params.put("includeOnlyChangesAtBackupPoint", searchFilter.includeOnlyChangesAtBackupPoint);
					params.put("additionalQuery1", ESQueryUtil.getTermsQueryBuilder("id", docIds));
					params.put("repositoryId", searchFilter.repositoryId);
					new GDeleteSearchObject(params).delete();
				}
				else
				{
					retriever.setIncludeAndExcludeFields(new String[]{"file_path","path_id","backup_identifier"}, null);
					ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
					HashSet<Long> toReset = new HashSet<>();
					Map<String,Object> source;
					for(SearchHit searchHit : searchHits)
					{
						source = searchHit.getSourceAsMap();
						addToFilesToBeDeleted((String) source.get("file_path"), Long.parseLong(source.get("path_id").toString()));
						toReset.add(Long.parseLong(source.get("backup_identifier").toString()));
					}
					if(searchHits.size() > 0)
					{
						GUtil.getLogger().logMessage("info", this+" - Going to delete "+searchHits.size()+" "+searchFilter.itemType);
						if(resetCount)
						{
							GCountUpdateObject.resetUpdatedFlag(toReset, searchFilter.service, searchFilter.itemType);
						}
					}
					if(searchFilter.itemType.equals("event"))
					{
						// Events keep extra files in nested attachments. A second query, narrowed
						// to events whose attachments have a file_path, collects them.
						retriever = new ESRetriever(searchFilter.indexName);
						query.must(ESQueryUtil.getNestedQueryBuilder("attachments", ESQueryUtil.getExistsQueryBuilder("attachments.file_path")));
						retriever.setQuery(query);
						retriever.setIncludeAndExcludeFields(new String[]{"attachments"}, null);
						searchHits = retriever.executeAndRetrieveHits();
						ArrayList<HashMap<String,Object>> attachments;
						for(SearchHit searchHit : searchHits)
						{
							attachments = (ArrayList<HashMap<String, Object>>) searchHit.getSourceAsMap().get("attachments");
							for(Map<String,Object> map : attachments)
							{
								addToFilesToBeDeleted((String) map.get("file_path"), Long.parseLong(map.get("path_id").toString()));
								// Each attachment queues both file_path and file_path_1 under its
								// single path_id, so it adds two to the batch count.
								addToFilesToBeDeleted((String) map.get("file_path_1"), Long.parseLong(map.get("path_id").toString()));
							}
						}
					}
					if(searchFilter.itemType.equals("contact"))
					{
						retriever = new ESRetriever(searchFilter.indexName);
						query.must(ESQueryUtil.getNestedQueryBuilder("photo", ESQueryUtil.getExistsQueryBuilder("photo.file_path")));
						retriever.setQuery(query);
						retriever.setIncludeAndExcludeFields(new String[]{"photo"}, null);
						searchHits = retriever.executeAndRetrieveHits();
						Map<String,Object> map;
						for(SearchHit searchHit : searchHits)
						{
							// The photo field is read as a single object, so each contact queues
							// one photo path.
							map = (Map<String, Object>) searchHit.getSourceAsMap().get("photo");
							addToFilesToBeDeleted((String) map.get("file_path"), Long.parseLong(map.get("path_id").toString()));
						}
					}
				}
				// Flushes whatever is still queued below the 500 threshold before the documents
				// that point at those files are removed.
				deleteFiles(true);
				// The query is built again instead of reusing query. In the event and contact
				// branches, query gained nested exists clauses that would otherwise narrow the
				// delete.
				ESIndexer.deleteByQueryWithRetry(getRetrieverQuery(userUniqueId), searchFilter.indexName);
			}
			catch (Exception e)
			{
				// Files already flushed for this user stay deleted, and the remaining users are
				// still processed.
				setFailed();
				GUtil.getLogger().logExceptionStackTrace(e);
			}
			finally
			{
				// Runs after success or failure, so connections and unflushed paths never carry
				// over into the next user's pass.
				disconnectAllPaths();
				filesToBeDeleted.clear();
				filesToBeDeletedCount = 0;
			}
		}
	}

	@Override
	public String toString()
	{
		return "DeleteSearch UserBackup_"+ searchFilter.userUniqueId.get(0) +"_" + searchFilter.backupId;
	}

	/**
	 * Opens a repository connection for each listed path id that is not yet cached. A failed
	 * connection throws with the storage message, and any connections opened earlier stay cached
	 * for disconnectAllPaths to close.
	 */
	private synchronized void connectToPath(ArrayList<String> pathIds) throws Exception
	{
		Long pathId;
		RepositoryManager repositoryManager;
		for(int i=0; i< pathIds.size(); i++)
		{
			pathId = Long.parseLong(pathIds.get(i));
			if(!this.pathIdVsRepositoryObj.containsKey(pathId))
			{
				repositoryManager = new RepositoryManager(searchFilter.repositoryId, RepositoryUtil.getRepositoryType(searchFilter.repositoryId),pathId);
				JSONObject storageStatus = repositoryManager.connectToStorage();
				if(storageStatus.getBoolean("status"))
				{
					this.pathIdVsRepositoryObj.put(pathId, repositoryManager);
				}
				else
				{
					throw new Exception(storageStatus.getString("message"));
				}
			}
		}
	}

	/**
	 * Disconnects every cached repository and empties the map, so the next pass connects again.
	 */
	private void disconnectAllPaths()
	{
		Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		RepositoryManager repositoryObj = null;
		while(pathIds.hasNext())
		{
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
		}
		pathIdVsRepositoryObj.clear();
	}

	/**
	 * Queues one path under its path id, creating the list on first use. Each call may flush if
	 * the batch has reached 500.
	 */
	private void addToFilesToBeDeleted(String filePath, Long pathId) throws Exception {
		String pathIdString = pathId.toString();
		if(!filesToBeDeleted.containsKey(pathIdString))
		{
			filesToBeDeleted.put(pathIdString, new ArrayList<>());
		}
		filesToBeDeleted.get(pathIdString).add(filePath);
		filesToBeDeletedCount++;
		deleteFiles(false);
	}

	private void deleteFiles(boolean force) throws Exception {
		// With force false, a flush happens only at the 500th queued path. With force true, any
		// non-empty batch flushes (for example, 120 paths), while an empty batch is skipped.
		if(force && filesToBeDeletedCount > 0 || filesToBeDeletedCount >= 500) {
			filesToBeDeleted.put("PATH_IDS",new ArrayList<>(filesToBeDeleted.keySet()));
			// only the path ids, without the "PATH_IDS" key itself
			connectToPath(new ArrayList<>(filesToBeDeleted.get("PATH_IDS")));
			// The native call receives the whole map: the path-id lists plus the PATH_IDS entry.
			// By this point every listed path id has a connection.
			StorageManagedNative.deleteData(searchFilter.repositoryId, filesToBeDeleted);
			// Clearing also removes PATH_IDS. Otherwise the next flush would copy it into its key
			// list and fail to parse it as a path id.
			filesToBeDeleted.clear();
			filesToBeDeletedCount = 0;
		}
	}
}
