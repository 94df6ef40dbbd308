/*
 * Holds the in-memory state of one backup job: its identifiers, a fair lock that marks the job as
 * busy while held, and the restore and download workers currently acting on its data. Callers
 * bracket work with acquireBackupJobLock and releaseBackupJobLock and register each worker while
 * it runs. stopAllOperations sets a terminated flag so that later registrations throw, then asks
 * each registered worker to terminate.
 */
package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.restore.DownloadWorker;
import com.calvodex.rmp.sharepoint.restore.RestoreWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BackupJob
{
    public Long backupJobId;
    public Long spAccountId;

    /**
     * A fair lock, so waiting threads get it in arrival order; whether any thread holds it is what
     * isBackupJobRunning reports.
     */
    private final ReentrantLock backupJobLock = new ReentrantLock(true);

    private final List<RestoreWorker> restoreOperations = new ArrayList<>();
    private final List<DownloadWorker>downloadOperations = new ArrayList<>();
    private boolean isTerminated;
    private String terminationReason;

    public BackupJob(Long spAccountId, Long backupJobId)
    {
        this.backupJobId = backupJobId;
        this.spAccountId = spAccountId;
    }


    /**
     * Blocks until the lock is held and always returns true; because the lock is reentrant, each
     * call needs a matching releaseBackupJobLock from the same thread, and unlock throws
     * IllegalMonitorStateException if the calling thread does not hold it.
     */
    public boolean acquireBackupJobLock()
    {
        backupJobLock.lock();
        return true;
    }

    public void releaseBackupJobLock()
    {
        backupJobLock.unlock();
    }


    /**
     * True while any thread holds the lock, including the caller itself; it only samples the
     * state, so the answer can change right after it returns.
     */
    public boolean isBackupJobRunning()
    {
        return backupJobLock.isLocked();
    }


    /**
     * Once stopAllOperations has run, registration throws an Exception whose message is the
     * termination reason instead of adding the worker.
     */
    public void registerOperation( RestoreWorker restoreWorker) throws Exception
    {
        if(!this.isTerminated)
        {
            synchronized(restoreOperations)
            {
                restoreOperations.add(restoreWorker);
            }
        }
        else
        {
            throw new Exception(this.terminationReason);
        }
    }

    public void registerOperation(DownloadWorker downloadWorker) throws Exception
    {
        if(!this.isTerminated)
        {
            synchronized(restoreOperations)
            {
                downloadOperations.add(downloadWorker);
            }
        }
        else
        {
            throw new Exception(this.terminationReason);
        }
    }


    public void unRegisterOperation(RestoreWorker restoreWorker)
    {
        synchronized(restoreOperations)
        {
            restoreOperations.remove(restoreWorker);
        }
    }

    public void unRegisterOperation(DownloadWorker downloadWorker)
    {
        synchronized(restoreOperations)
        {
            downloadOperations.remove(downloadWorker);
        }
    }



    /**
     * The flag and reason are set before the lists are walked so that workers registering from now
     * on are refused; each worker already listed gets terminate with the same reason, and the
     * lists themselves are left unchanged.
     */
    public void stopAllOperations()
    {
        this.isTerminated = true;
        this.terminationReason = "Backup data has been deleted";
        synchronized(restoreOperations)
        {
            for(RestoreWorker restoreWorker: restoreOperations)
            {
                restoreWorker.terminate(this.terminationReason);
            }
        }

        synchronized(downloadOperations)
        {
            for(DownloadWorker downloadWorker: downloadOperations)
            {
                downloadWorker.terminate(this.terminationReason);
            }
        }


        LogWriter.sharepoint.severe("Stopped all restore operations successfully");

    }


}
