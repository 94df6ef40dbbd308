/*
 * Tracks the runtime state of one tenant account: a fair lock held during site enumeration, the
 * site enumerator last registered, and the worker threads running for the account. Workers are
 * added and removed through registerOperation and unRegisterOperation under the list's monitor.
 * stopAllOperations marks the tenant terminated, so later registrations throw with the reason, and
 * asks each listed worker to terminate.
 */
package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.sites.SiteEnumerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SPTenant
{
    private Long accountId;
    /**
     * A fair lock held for the length of a site enumeration; isSiteEnumerationInProgress reports
     * whether any thread holds it.
     */
    private final ReentrantLock siteEnumerationLock = new ReentrantLock(true);

    private final List<WorkerThread> operations = new ArrayList<WorkerThread>();
    private boolean isTerminated;
    private String terminationReason;
    private SiteEnumerator siteEnumerator;

    public SPTenant(Long accountId)
    {
        this.accountId = accountId;
    }

    public Long getAccountId()
    {
        return accountId;
    }

    public boolean acquireSiteEnumerationLock()
    {
        siteEnumerationLock.lock();
        return true;
    }

    public void releaseSiteEnumerationLock()
    {
        siteEnumerationLock.unlock();
    }

    public boolean isSiteEnumerationInProgress()
    {
        return siteEnumerationLock.isLocked();
    }

    /**
     * Replaces any enumerator stored before without checks, so passing null clears it.
     */
    public void registerSiteEnumerator(SiteEnumerator siteEnumerator) throws Exception
    {
        this.siteEnumerator=siteEnumerator;
    }

    public SiteEnumerator getSiteEnumerator()
    {
        return siteEnumerator;
    }

    public void registerOperation(WorkerThread workerThread) throws Exception
    {
        if(!this.isTerminated)
        {
            synchronized(operations)
            {
                operations.add(workerThread);
            }
        }
        else
        {
            throw new Exception(this.terminationReason);
        }
    }


    public void unRegisterOperation(WorkerThread workerThread)
    {
        synchronized(operations)
        {
            operations.remove(workerThread);
        }
    }

    /**
     * Counts only registered workers, so a worker that ends without calling unRegisterOperation
     * still makes this return true.
     */
    public boolean isAnyOperationRunning()
    {
        synchronized(operations)
        {
            return operations.size()>0;
        }
    }

    /**
     * The flag is set before the list is walked so that new registrations fail with the reason; an
     * exception from one worker's terminate is caught outside the loop, so workers after it in the
     * list are not reached, and the list is never cleared here.
     */
    public void stopAllOperations()
    {
        try
        {
            this.isTerminated = true;
            this.terminationReason = "Tenant has been deleted";
            synchronized(operations)
            {
                for(WorkerThread workerThread: operations)
                {
                    workerThread.terminate(this.terminationReason);
                    LogWriter.sharepoint.severe("Stopped a operation successfully" + workerThread);

                }

                LogWriter.sharepoint.severe("Stopped all backup operations and restore operations successfully");
            }
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception while stopping an operation :" + ex);
        }

    }
}
