/*
 * Static entry points that build JSONObject parameters for WDSearchObject, WDDeleteSearchObject or
 * WDUISearchObject and unpack what they return. The list and count helpers return null when the
 * search reports isFailed or throws, and list results come from the first entry of "users".
 * getItemsForUI also serves single-file downloads: it decrypts a stored file into the temp
 * attachments directory over a cached repository connection. A per-repository count keeps that
 * connection open while other downloads still use it. All access to the two static maps goes
 * through synchronized static methods, which share the class lock.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDExplorerConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class WDResourceExplorerServer
{
    /**
     * Connections shared by all callers; a download connects and then disconnects every cached
     * repository that no other download is using.
     */
    private static Map<Long, RepositoryManager> repositoryObjects = new ConcurrentHashMap<Long, RepositoryManager>();
    
    /**
     * Holds the number of downloads in progress per repository id, and an entry is removed when
     * its count reaches zero. It is a plain HashMap, read and written only inside the synchronized
     * static methods. Example: two downloads from repository 5 raise the count 1→2. The first
     * release drops it to 1, so disconnectAllStorages skips 5; the second release removes the
     * entry, and the next disconnect closes the connection.
     */
    private static Map<Long, Integer> activeDownloads = new HashMap<Long, Integer>();
    
    public static ArrayList<Map<String, Object>> getFiles(long userUniqueId, long backupId, Long backupIdentifier,IterableWithSize<String> fileIds, ArrayList<String> includeFields)
    {
        // A null includeFields makes getItems request all fields, and no extra query is added.
        return getItems(userUniqueId, backupId,backupIdentifier,fileIds,null,includeFields,null, false);
    }
    
    public static ArrayList<Map<String, Object>> getItems(long userUniqueId, long backupId, Long backupIdentifier, IterableWithSize<String> ids, QueryBuilder additionalQuery1, ArrayList<String> includeFields,ArrayList<String> additionalCompositeAggregationFields, boolean includeOnlyChangesAtBackupPoint)
    {
        try
        {
            // Returns an empty list rather than null, so a missing backup point is not reported as
            // a failure.
            if(backupIdentifier == null)
            {
                return new ArrayList<Map<String, Object>>();
            }
            
            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("backupId", backupId);
            params.put("backupIdentifier",backupIdentifier);
            if(ids != null)
            {
                params.put("size", ids.size());
                if(additionalQuery1 == null)
                {
                    params.put("additionalQuery1", ESQueryUtil.getTermsQueryBuilder("resource_id", ids));
                }
                else
                {
                    // The caller's query and the resource_id terms are joined with must, so a hit
                    // has to match both.
                    params.put("additionalQuery1", (new BoolQueryBuilder().must(additionalQuery1).must(ESQueryUtil.getTermsQueryBuilder("resource_id", ids))));
                }
            }
            else if(additionalQuery1 != null)
            {
                params.put("additionalQuery1", additionalQuery1);
            }
            
            if(includeFields == null)
            {
                params.put("includeAllFields",true);
            }
            else
            {
                // The (Object) cast selects JSONObject.put(String, Object), which stores the list
                // itself instead of converting it to a JSONArray as put(String, Collection) does.
                params.put("includeFields",(Object)includeFields);
            }
            params.put("additionalCompositeAggregationFields", (Object)additionalCompositeAggregationFields);
            params.put("includeOnlyChangesAtBackupPoint", includeOnlyChangesAtBackupPoint);
            WDSearchObject searchObject = new WDSearchObject(params);
            HashMap<String,Object> searchResults = searchObject.getSearchResults();
            boolean  failed = (boolean)searchResults.get("isFailed");
            if(failed)
            {
                return null;
            }
            else
            {
                // Only the first user's "items" are returned, since one userUniqueId was passed
                // in.
                return (ArrayList<Map<String,Object>>)((ArrayList<HashMap<String,Object>>)searchResults.get("users")).get(0).get("items");
            }
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return null;
    }
    
    public static HashMap<String,Object> getFilesCountAndSize(long userUniqueId, long backupId,long backupIdentifier)
    {
        // The returned map is the whole search result; callers read its "totalHits" and "sum".
        return getResourceCountAndSize(userUniqueId, "file", backupId,backupIdentifier, null, null);
    }
    
    public static HashMap<String,Object> getFoldersCountAndSize(long userUniqueId, long backupId,long backupIdentifier)
    {
        return getResourceCountAndSize(userUniqueId, "folder", backupId, backupIdentifier, null, null);
    }
    
    private static HashMap<String,Object> getResourceCountAndSize(long userUniqueId, String itemType, long backupId,Long backupIdentifier, QueryBuilder additionalQuery1, QueryBuilder additionalQuery2)
    {
        try
        {
            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("itemType", itemType);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            // Asks only for the hit total and the sum of the "size" field, not for the items.
            params.put("needOnlyTotal", true);
            params.put("needSum", true);
            params.put("sumField", "size");
            if(additionalQuery1 != null)
            {
                params.put("additionalQuery1", additionalQuery1);
            }
            if(additionalQuery2 != null)
            {
                params.put("additionalQuery2", additionalQuery2);
            }
            WDSearchObject searchObject = new WDSearchObject(params);
            HashMap<String,Object> searchResults = searchObject.getSearchResults();
            boolean  failed = (boolean)searchResults.get("isFailed");
            if(failed)
            {
                return null;
            }
            else
            {
                return searchResults;
            }
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    public static void deleteFiles(ArrayList<Long> userUniqueId, long backupId,long repositoryId, Date date)
    {
        // Passes Long.MAX_VALUE as the backup identifier and false for
        // includeOnlyChangesAtBackupPoint. The only extra filter is last_modified_time ≤
        // date.getTime(), in epoch milliseconds.
        deleteItems(userUniqueId, "file", backupId, Long.MAX_VALUE, repositoryId, false, ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("last_modified_time", date.getTime()));
    }
    
    public static void deleteItems(ArrayList<Long> userUniqueId, String itemType, long backupId, long backupIdentifier, long repositoryId, boolean includeOnlyChangesAtBackupPoint, QueryBuilder additionalQuery1)
    {
        try
        {
            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("itemType", itemType);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            params.put("includeOnlyChangesAtBackupPoint", includeOnlyChangesAtBackupPoint);
            params.put("repositoryId", repositoryId);
            if(additionalQuery1 != null)
            {
                params.put("additionalQuery1", additionalQuery1);
            }
            // The method returns void, so callers get no result. Per-user failures are recorded
            // only inside the delete object, and exceptions here are only logged.
            WDDeleteSearchObject deleteSearchObject = new WDDeleteSearchObject(params);
            deleteSearchObject.delete();
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }
    
    public static WDResponse getItemsForUI(JSONObject params)
    {
        WDResponse response=new WDResponse();
        try
        {
            try{
                // getLong throws when backupId is missing or not numeric. In that case BACKUP_ID
                // is looked up from the backup details of backupIdentifier.
                params.put("backupId", params.getLong("backupId"));
            }catch(Exception e)
            {
                params.put("backupId", (long)WDBackupUtil.getBackupDetails(params.getLong("backupIdentifier"), "BACKUP_ID"));
            }
            String parent=params.optString("parent", null);
            // "folderDetails" takes its parent from FOLDER_ID. "file" with download=true returns
            // from inside the case. "file" without download, and every other type, goes on to the
            // search below.
            switch(params.getString("itemType")){
                case  "folderDetails":
                    parent=params.optString("FOLDER_ID", null);
                    break;
                case "file":
                    if(params.optBoolean("download", false))
                    {
                        File directory=new File(RmpPaths.WORKDRIVE_TEMP_ATTACHMENTS);
                        if (!directory.exists()) {
                            GeneralUtil.createDirectory(directory);
                        }
                        Long repositoryId=(Long)WDBackupUtil.getBackupScheduleDetails(params.getLong("backupId")).get("REPOSITORY_ID");
                        String secretKey=(String)WDBackupUtil.getBackupDetails(params.getLong("backupIdentifier"), "SECRET_KEY");
                        // Removes the characters \ / : * ? " < > | = from the name; for example
                        // "a/b?.txt" becomes "ab.txt".
                        String fileName=params.optString("fileName").replaceAll("[\\\\/:*?\"<>|=]", "");
                        String attachmentFileName=RmpPaths.WORKDRIVE_TEMP_ATTACHMENTS+File.separator+fileName;
                        response.put("fileName", fileName);
                        // The extension is added to both the file on disk and the name returned to
                        // the caller, and only when it is non-empty.
                        String fileExtension=WDConstants.FileExtension.getFileExtension(params.optString("fileType"));
                        if(!fileExtension.equals(""))
                        {
                            attachmentFileName=attachmentFileName+fileExtension;
                            response.put("fileName", fileName+fileExtension);
                        }
                        // Any old file with this name is deleted and an empty one created before
                        // the download writes into it.
                        FileUtil.deleteFile(attachmentFileName);
                        (new File(attachmentFileName)).createNewFile();
                        // Raises the download count for this repository. This call is outside the
                        // try block, so if connecting fails, releasePath is not reached and no
                        // count was added.
                        connectToPath(repositoryId);
                        try
                        {
                            // The backup's SECRET_KEY is passed so the file is written decrypted
                            // to attachmentFileName.
                            StorageManagedNative.downloadFileDecrypted(RepositoryUtil.getLocalRepositoryId(), attachmentFileName, repositoryId, RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId, params.optString("filePath"), secretKey);
                        }
                        finally
                        {
                            // Also runs when the download throws; connections still used by another
                            // download stay cached.
                            releasePath(repositoryId);
                            disconnectAllStorages();
                        }
                        // The response carries only "fileName"; the search below is skipped.
                        return response.success();
                    }
            }
            // Sorts by version in descending order, so the newest version comes first.
            if(params.has("fileId"))// to get all versions of file.
            {
                params.put("sortField", "version");
                params.put("isAscending", false);
            }
            // An empty parent counts as no parent filter.
            if(parent!=null && !parent.equals("")){
                params.put("additionalQuery1", ESQueryUtil.getTermQueryBuilder("parent_folder_id", parent));
            }
            if(!params.has("includeFields"))
            {
                // The default fields come from the UITableFields of this itemType. An itemType
                // with no entry throws JSONException, and the method then returns a failed
                // response.
                params.put("includeFields", WDExplorerConstants.fieldDetails.getJSONObject(params.getString("itemType")).getJSONArray("UITableFields"));
            }
            if(params.has("restoreIdentifier"))
            {
                // Appends to whatever array "includeFields" holds at this point, whether the
                // caller supplied it or it was set just above.
                params.getJSONArray("includeFields").put("restore_status");
                params.getJSONArray("includeFields").put("error_message");
            }
            WDUISearchObject search=new WDUISearchObject(params);
            response=search.getSearchResultsForUI();
            return response;
        }catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        // Reached for any exception, including one from the download path, after it has been
        // logged.
        return new WDResponse().failed();
    }
    
    /**
     * Only the first call for a repository opens a connection. If the status is false, it throws
     * before anything is cached or counted.
     */
    private synchronized static void connectToPath(Long repositoryId) throws Exception
    {
        if(!repositoryObjects.containsKey(repositoryId)){
            RepositoryManager repositoryManager=new RepositoryManager(repositoryId,RepositoryUtil.getRepositoryType(repositoryId));
            JSONObject storageStatus = repositoryManager.connectToStorage();
            if(!storageStatus.getBoolean("status"))
            {
            	  throw new Exception(storageStatus.getString("message")); 
            }    
            repositoryObjects.put(repositoryId, repositoryManager);
        }
        // Example: an absent id becomes 1, and a count of 2 becomes 3.
        activeDownloads.merge(repositoryId, 1, Integer::sum);
    }
    
    private synchronized static void releasePath(Long repositoryId)
    {
        // A remapping function that returns null removes the entry, so a count of 2 becomes 1 and
        // a count of 1 removes the entry. An absent id stays absent.
        activeDownloads.computeIfPresent(repositoryId, (id, count) -> count > 1 ? count - 1 : null);
    }
    
    private synchronized static void disconnectAllStorages()
    {
        // Holding the class lock means no connectToPath can run between the activeDownloads check
        // and the disconnect. Removing during iteration is allowed on a ConcurrentHashMap.
        Iterator<Long> repositoryIds=repositoryObjects.keySet().iterator();
        RepositoryManager repositoryObj=null;
        while(repositoryIds.hasNext()){
            Long repositoryId=repositoryIds.next();
            if(activeDownloads.containsKey(repositoryId))
            {
                continue;
            }
            repositoryObj=repositoryObjects.get(repositoryId);
            repositoryObj.disconnectStorage();
            repositoryObjects.remove(repositoryId);
        }
    }
    
    public static ArrayList<Map<String, Object>> getFiles(long userUniqueId, long backupId, long backupIdentifier, String[] selectedItems)
    {
        return getItems(userUniqueId, backupId,backupIdentifier,selectedItems);
    }
    
    public static ArrayList<Map<String, Object>> getItems(long userUniqueId, long backupId,long backupIdentifier,String[] selectedItems)
    {
        try
        {
            JSONObject params = new JSONObject();
            params.put("userUniqueId", userUniqueId);
            params.put("backupId", backupId);
            params.put("backupIdentifier", backupIdentifier);
            // The size equals the number of selected items.
            params.put("size", selectedItems.length);
            params.put("includeAllFields",true);
            params.put("selectedItems", selectedItems);
            
            WDSearchObject searchObject = new WDSearchObject(params);
            HashMap<String,Object> searchResults = searchObject.getSearchResults();
            boolean  failed = (boolean)searchResults.get("isFailed");
            if(failed)
            {
                return null;
            }
            else
            {
                // As in the other getItems, only the first user's "items" are returned.
                return (ArrayList<Map<String,Object>>)((ArrayList<HashMap<String,Object>>)searchResults.get("users")).get(0).get("items");
            }
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }
}
