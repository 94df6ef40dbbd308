/*
 * Deletes stored files in two steps for each user in the search filter. First it retrieves the
 * matching hits with their file_path and path_id and groups the paths by path id into batches of
 * up to 500, which it sends to StorageManagedNative.deleteData for the filter's repository. Then
 * it deletes the same query's documents from the index. The storage connection is opened on the
 * first batch, cached in repositoryObjects and closed after each user. A failure marks the object
 * failed, and the loop goes on to the next user.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

/**
 * Deletes the stored files matched by the search, then removes their index entries.
 */
public class WDDeleteSearchObject extends WDSearchObject 
{
	/**
	 * Keys are path-id strings and values the file paths under them. Just before a batch is sent,
	 * an extra "PATH_IDS" key listing those keys is added. For example, two hits under path 7 and
	 * one under 9 give {"7":[a,b], "9":[c], "PATH_IDS":["7","9"]}.
	 */
	private final HashMap<String, ArrayList<String>> filesToBeDeleted = CollectionUtil.newHashMapWithExpectedSize(500);
	/**
	 * Counts files, not path ids; it decides when a batch is full and goes back to 0 after each
	 * batch is sent.
	 */
	private int filesToBeDeletedCount=0;
    Map<Long,RepositoryManager> repositoryObjects=new ConcurrentHashMap<Long,RepositoryManager>();

    public WDDeleteSearchObject(JSONObject params)
    {
        super(params);
    }
    
    public void delete()
    {
        for(Long l:this.searchFilter.userUniqueId)
        {
            long userUniqueId=l;
            try
            {
                BoolQueryBuilder query = this.getRetrieverQuery(userUniqueId);
                ESRetriever retriever=new ESRetriever(this.searchFilter.indexName);
                retriever.setQuery(query);
                retriever.setIncludeAndExcludeFields(new String[] { "file_path","path_id"}, null);
                ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
                for(SearchHit searchHit:searchHits)
                {
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    this.addToFilesToBeDeleted((String)source.get("file_path"),Long.parseLong(source.get("path_id").toString()));
                }
                // Sends the remaining batch of fewer than 500 files before the index deletion. If
                // deleteData throws, the index entries for this user are not deleted.
                this.deleteFiles(true);
                ESIndexer.deleteByQueryWithRetry(this.getRetrieverQuery(userUniqueId), this.searchFilter.indexName);
            }
            catch(Exception e)
            {
                // Marks the whole object failed; the loop still goes on to the next user.
                setFailed();
                WDUtil.getLogger().logExceptionStackTrace(e);
            }
            finally
            {
                // Runs for each user, so the next user's first batch opens a new connection.
                disconnectAllStorages();
            }
        }
    }
    
    private void addToFilesToBeDeleted(String filePath,Long pathId) throws Exception
    {
        String pathIdString=pathId.toString();
        if(!this.filesToBeDeleted.containsKey(pathIdString))
        {
            this.filesToBeDeleted.put(pathIdString, new ArrayList<String>());
        }
        this.filesToBeDeleted.get(pathIdString).add(filePath);
        this.filesToBeDeletedCount++;
        // Called after every add, so a batch is sent as soon as the count reaches 500.
        this.deleteFiles(false);
    }
    
    private void deleteFiles(boolean force) throws Exception
    {
        // For example, a count of 500 sends without force, while force with a count of 0 does
        // nothing, so a user with no hits causes no connection and no storage call.
        if((force && this.filesToBeDeletedCount>0) || this.filesToBeDeletedCount>=500) 
        {
            this.connectToPath(this.searchFilter.repositoryId);
            // The key list is copied before "PATH_IDS" is put, so the list does not contain
            // "PATH_IDS" itself; clear() removes it with the rest of the batch.
            this.filesToBeDeleted.put("PATH_IDS", new ArrayList<String>(this.filesToBeDeleted.keySet()));
            StorageManagedNative.deleteData(this.searchFilter.repositoryId, this.filesToBeDeleted);
            this.filesToBeDeleted.clear();
            this.filesToBeDeletedCount=0;
        }
    }
    
    /**
     * Connects at most once per repository id. If storage reports a false status, the method
     * throws with the storage message and caches nothing.
     */
    private synchronized void connectToPath(Long repositoryId) throws Exception
    {
        if(!this.repositoryObjects.containsKey(repositoryId)){
            RepositoryManager repositoryManager=new RepositoryManager(repositoryId,RepositoryUtil.getRepositoryType(repositoryId));
            JSONObject storageStatus = repositoryManager.connectToStorage();
            if(!storageStatus.getBoolean("status"))
            {
                throw new Exception(storageStatus.getString("message")); 
            }    
            this.repositoryObjects.put(repositoryId, repositoryManager);
        }
    }
    
    /**
     * Removing entries while iterating is allowed here because ConcurrentHashMap iterators do not
     * throw ConcurrentModificationException.
     */
    private void disconnectAllStorages()
    {
        Iterator<Long> repositoryIds=this.repositoryObjects.keySet().iterator();
        RepositoryManager repositoryObj=null;
        while(repositoryIds.hasNext())
        {
            Long repositoryId=repositoryIds.next();
            repositoryObj=this.repositoryObjects.get(repositoryId);
            repositoryObj.disconnectStorage();
            this.repositoryObjects.remove(repositoryId);
        }
    }
}
