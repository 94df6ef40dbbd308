/*
 * Holds one site's identifying fields together with two separate kinds of runtime state: a fair
 * lock whose held state means an operation is running on the site, and a list of worker threads
 * that can all be told to stop at once. registerOperation and deleteOperation add and remove
 * single workers under a shared monitor object, and deleteOngoingOperations terminates every
 * registered worker with the given reason and then empties the list.
 */
package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.sharepoint.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Site
{
    public long siteUvh;
    public String guid;
    public long siteCollectionId;
    public String parentId;
    public boolean isDeleted;
    public String title;
    public String url;

    private ReentrantLock operationsLock;


    private List<WorkerThread> ongoingOperations = new ArrayList<>();
    /**
     * A dedicated monitor guarding ongoingOperations, so that the loop in deleteOngoingOperations
     * and single adds or removes never run at the same time.
     */
    private final Object ongoingOperationsLock = new Object();

    /**
     * Creates the fair lock; the descriptive fields keep default values until assigned directly.
     */
    public Site(long siteUvh)
    {
        this.siteUvh=siteUvh;
        this.operationsLock=new ReentrantLock(true);
    }
    public Site(long siteUvh, String guid, String parentId, long siteCollectionId, boolean isDeleted,
                String title, String url)
    {
        this.siteUvh=siteUvh;
        this.guid=guid;
        this.parentId=parentId;
        this.isDeleted=isDeleted;
        this.title=title;
        this.siteCollectionId=siteCollectionId;
        this.url=url;
    }

    public boolean acquireOperationsLock()
    {
        operationsLock.lock();
        return true;
    }

    public void releaseOperationsLock()
    {
        operationsLock.unlock();
        return;
    }


    /**
     * True while any thread holds the operations lock; it does not look at the registered worker
     * list.
     */
    public boolean isAnyOperationRunning()
    {
        return operationsLock.isLocked();
    }


    public void registerOperation(WorkerThread thread)
    {
        synchronized (ongoingOperationsLock) // To avoid concurrency in the module
        {
            ongoingOperations.add(thread);
        }
    }

    public void deleteOperation(WorkerThread thread)
    {
        synchronized (ongoingOperationsLock)  // To avoid concurrency in the module
        {
            ongoingOperations.remove(thread);
        }
    }

    //****************************************** Terminate All Ongoing Operations ************************************************

    public void deleteOngoingOperations(String reason)
    {

        //Bring in the synchronized block to avoid concurrency and iterate through all the ongoing operations, which were registered
        synchronized (ongoingOperationsLock)
        {
            // Holding the monitor for the whole loop keeps the list from changing while it is
            // iterated; clearing afterwards means each worker is told to stop once and later
            // registrations start from an empty list.
            for(WorkerThread thread: this.ongoingOperations)
            {
                thread.terminate(reason);
            }
            this.ongoingOperations.clear();
        }
    }

}
