/*
 * Holds a site collection's identifiers and deleted flag plus a fair lock whose held state marks
 * an operation as running on that collection; callers pair acquireOperationsLock with
 * releaseOperationsLock on the same thread, and isAnyOperationRunning only samples whether any
 * thread holds the lock.
 */
package com.calvodex.rmp.sharepoint.beans;

import java.util.concurrent.locks.ReentrantLock;

public class SiteCollection
{
   public long siteCollectionUvh;
   public String guid;
   public boolean isDeleted;


    private ReentrantLock operationsLock;

    public SiteCollection(long siteCollectionUvh)
    {
        this.siteCollectionUvh=siteCollectionUvh;
        this.operationsLock=new ReentrantLock(true);
    }
    public SiteCollection(long siteCollectionUvh, String guid, boolean isDeleted)
    {
        this.siteCollectionUvh=siteCollectionUvh;
        this.guid=guid;
        this.isDeleted=isDeleted;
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


    public boolean isAnyOperationRunning()
    {
        return operationsLock.isLocked();
    }

}
