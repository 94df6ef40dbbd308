/*
 * A worker task that recounts the files, total file size and folders of one user's backup point
 * through index searches, then passes itself to WDBackupUtil.updateCount so the counts can be
 * saved. The stored counts are loaded first, so a count whose search fails keeps its earlier
 * value. The constructor registers the job with WDOperationsManager, and only update unregisters
 * it, in its finally block. isSuccessfulFlag is a bit mask that records which of the two searches
 * succeeded.
 */
package com.calvodex.rmp.workdrive.search;

import com.adventnet.persistence.Row;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

public class WDCountUpdateObject extends WDWorkerThread
{
    /**
     * update ORs the folder bit (1) and the file bit (2) into isSuccessfulFlag, so ALL_SUCCESS (3)
     * equals 1 | 2 when both searches succeed.
     */
    public final static int FOLDER_COUNT_UPDATE_SUCCESS = 1;
    public final static int FOLDER_COUNT_UPDATE_FAILURE = 6;
    public final static int FILE_COUNT_UPDATE_SUCCESS = 2;
    public final static int FILE_COUNT_UPDATE_FAILURE = 5;
    public final static int ALL_SUCCESS = 3;
    public final static int ALL_FAILED = 4;
    public final static int RESET = -1;
    
    private final long backupId;
    private final long backupIdentifier;
    private final long repositoryId;
    private final long userUniqueId;
    private final String contentIndexName;
    private ESIndexer indexer;
    /**
     * Starts at 0, gains bits in update and is set back to 0 if update throws.
     */
    private int isSuccessfulFlag=0;
    
    /**
     * These start with the stored values read by intiPreviousCounts and are replaced only by
     * values that a search returns; updateCount reads them through the getters.
     */
    private long filesCount=0L;
    private long filesSize=0L;
    private long folderCount=0L;
    
    public WDCountUpdateObject(long backupId,long backupIdentifier,long repositoryId,long userUniqueId,String contentIndexName) throws Exception
    {
        this.backupId=backupId;
        this.backupIdentifier=backupIdentifier;
        this.repositoryId=repositoryId;
        this.userUniqueId=userUniqueId;
        this.contentIndexName=contentIndexName;
        // The matching unregister is in the finally block of update, so the registration lasts
        // until the task has run.
        WDOperationsManager.registerRunningCountUpdateJobs(backupIdentifier, userUniqueId);
        WDUtil.getLogger().logMessage("info",this+" object created");
    }

    @Override
    public void runTask()
    {
        this.update();
    }
    
    
    public void update()
    {
        WDUtil.getLogger().logMessage("info",this+" started");
        try{
            // Loading the stored counts first means a failed search leaves the old number in place
            // instead of 0.
            intiPreviousCounts();
            if(this.updateFolder())
            {
                this.isSuccessfulFlag |= FOLDER_COUNT_UPDATE_SUCCESS;
            }
            if(this.updateFile())
            {
                this.isSuccessfulFlag |= FILE_COUNT_UPDATE_SUCCESS;
            }
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this,e);
			// Clears both bits, so the receiver treats no count as refreshed.
			this.isSuccessfulFlag=0;
        }
        finally
        {
            // Runs on success and on failure alike; getSuccessfulFlag tells which counts were
            // refreshed.
            WDBackupUtil.updateCount(this);
            WDOperationsManager.unregisterRunningCountUpdateJobs(this.backupIdentifier,this.userUniqueId);
        }
    }
    
    private void intiPreviousCounts()
    {
        try{
            // The fields are assigned one by one, so a failure partway through (missing row, null
            // or non-Long value) is logged and leaves the earlier fields set and the later ones at
            // 0.
            Row row=WDBackupUtil.getBackupObject(userUniqueId,this.backupIdentifier).getFirstRow("RMPWDBackedUpObjects");
	        filesCount = (Long)row.get("FILES_COUNT");
            filesSize = (Long)row.get("FILES_SIZE");
            folderCount = (Long)row.get("FOLDERS_COUNT");
        }
        catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this,e);
        }
    }
    
    private boolean updateFile()
    {
        boolean failed;
        try
        {
            failed=false;
            // A null result means the search reported failure. A missing or non-Long "totalHits"
            // or "sum" throws on the cast, which is caught and returns false.
            HashMap<String, Object> result=WDResourceExplorerServer.getFilesCountAndSize(userUniqueId, backupId, this.backupIdentifier);
            if(result==null)
            {
                failed=true;
            }
            else
            {
                // filesCount is assigned before "sum" is read, so a failure on "sum" returns false
                // with the count already replaced.
                filesCount=(long)result.get("totalHits");
                filesSize=(long)result.get("sum");
            }
        }catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this,e);
            return false;
        }
        return !failed;
    }
    
    private boolean updateFolder()
    {
        boolean failed;
        try
        {
            failed=false;
            // Only the folder hit count is used; any sum in the result is ignored.
            HashMap<String, Object> result=WDResourceExplorerServer.getFoldersCountAndSize(userUniqueId, backupId, this.backupIdentifier);
            if(result==null)
            {
                failed=true;
            }
            else
            {
                folderCount=(long)result.get("totalHits");
            }
            
        }catch(Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(this,e);
            return false;
        }
        return !failed;
    }
    
    
    public long getBackupIdentifier()
    {
        return backupIdentifier;
    }
    
    public long getUserUniqueId()
    {
        return userUniqueId;
    }
    
    /**
     * Examples: 0 means neither count was refreshed, 1 only folders, 2 only files, 3 both.
     */
    public int getSuccessfulFlag()
    {
        return this.isSuccessfulFlag;
    }
    
    
    public long getFilesCount()
    {
        return filesCount;
    }
    
    public long getFolderCount()
    {
        return folderCount;
    }
    
    public long getFilesSize()
    {
        return filesSize;
    }
}
