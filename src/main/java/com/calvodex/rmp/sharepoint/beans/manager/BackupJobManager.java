/*
 * Keeps one process-wide registry of BackupJob objects keyed by backup job id, created lazily on
 * the first call to getCollectionManager. registerAllBackupObjects loads every row of the backup
 * jobs table and registers a job for each, while registerBackupJob, getBackupObject and
 * deleteBackupObject maintain single entries. Because the map is a ConcurrentHashMap, lookups,
 * inserts and removals from different threads need no further locking.
 */
package com.calvodex.rmp.sharepoint.beans.manager;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.beans.BackupJob;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupJobManager
{

    private static BackupJobManager instance=null;

    private Map<Long, BackupJob> backupHash=null;

    public static BackupJobManager getCollectionManager()
    {
        if(instance==null)
        {
            synchronized(BackupJobManager.class)
            {
                if(instance==null)
                {
                    instance=new BackupJobManager();
                }
            }
        }
        return instance;
    }


    private BackupJobManager()
    {
        LogWriter.sharepoint.info("API called: BackupJobManager.BackupJobManager()");
        backupHash=new ConcurrentHashMap<>();
    }

    public BackupJob getBackupObject(Long backupId)
    {
        LogWriter.sharepoint.info("API called: BackupJobManager.getBackupObject("+backupId+")");
        return backupHash.get(backupId);
    }


    /**
     * An id that is not registered leaves the map unchanged.
     */
    public void deleteBackupObject(Long backupId)
    {
        LogWriter.sharepoint.info("API called: BackupJobManager.deleteBackupObject("+backupId+")");
        if(backupHash.containsKey(backupId))
        {
            backupHash.remove(backupId);
        }

    }

    /**
     * Always stores a fresh BackupJob, replacing any existing entry for the same id along with its
     * lock, termination state and registered workers.
     */
    public void registerBackupJob(long spAccountId, long backupJobId)
    {
        backupHash.put(backupJobId, new BackupJob(spAccountId, backupJobId));
    }

    /**
     * Returns the map's live values view, so later additions and removals show through it, and
     * iterating it while the map changes does not throw.
     */
    public  Collection<BackupJob> getBackupJobsCollection()
    {
        return backupHash.values();
    }

    public static void registerAllBackupObjects()
    {
        try
        {
            BackupJobManager backupJobManager = BackupJobManager.getCollectionManager();
            // A null criteria fetches every row of the table; any failure, such as a null id
            // failing to unbox to long, is logged with its stack trace and ends loading, leaving
            // rows already handled registered.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPSPBackupJobs", (Criteria) null);
            Iterator rowIterator = dataObject.getRows("RMPSPBackupJobs");

            if(rowIterator != null)
            {
                while(rowIterator.hasNext())
                {
                    Row row = (Row)rowIterator.next();
                    backupJobManager.registerBackupJob((Long) row.get("SP_ACCOUNT_ID"), (Long) row.get("BACKUP_JOB_ID"));
                }
            }

        }
        catch(Exception e)
        {
            LogWriter.sharepoint.severe("Exception in BackupJobManager.registerAllBackupObjects(): "+ LogWriter.getStackTrace(e));
        }

    }



}
