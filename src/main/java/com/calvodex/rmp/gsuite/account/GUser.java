/*
 * Tracks one user's running worker threads and gates work on that user with two things: a fair
 * per-user lock and a slot in the shared running-users queue. As a result, one thread works on a
 * user at a time, and the queue's capacity caps how many users are worked on at once. lockCheck
 * takes both the lock and the slot, and lockRelease gives both back; lockRelease must be called
 * from the same thread that called lockCheck.
 */
package com.calvodex.rmp.gsuite.account;

import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.GWorkerThread;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class GUser
{
    private final long userUniqueId;
    
    /**
     * The lock is fair, so waiting threads acquire it in arrival order.
     */
    private final ReentrantLock userLock = new ReentrantLock(true);
    
    /**
     * Shared by all users, so that checking the user lock and queue capacity and then taking them
     * happen as one step.
     */
    private static final Object LOCK = new Object();
    
    private final HashSet<GWorkerThread> runningOperations = new HashSet<>();
    
    GUser(long userUniqueId)
    {
        this.userUniqueId = userUniqueId;
    }
    
    public long getUserUniqueId()
    {
        return userUniqueId;
    }

    public void register(GWorkerThread workerThread)
    {
        synchronized(runningOperations)
        {
            runningOperations.add(workerThread);
        }
    }
    
    public void unRegister(GWorkerThread workerThread)
    {
        synchronized(runningOperations)
        {
            runningOperations.remove(workerThread);
        }
    }

    /**
     * Iterates while holding the set's monitor, so register and unRegister block until every
     * thread has been asked to terminate.
     */
    public void killRunningOperations(boolean stopDBUpdate, boolean awaitTermination, Object ... failureMessage)
    {
        synchronized(runningOperations)
        {
            for(GWorkerThread workerThread : runningOperations)
            {
                workerThread.terminateThread(stopDBUpdate, awaitTermination, true, true, failureMessage);
            }
        }
    }
    
    // Retries every five seconds until this user is free and a running-users slot is available
    public boolean lockCheck(GErrorHandlerAPI.ErrorHandler errorHandler) throws InterruptedException {
        boolean lockSuccess;
        
        GUtil.getLogger().logInfo(userUniqueId + " Before");  
        
        do
        {
            synchronized(LOCK)
            {
                // Capacity is checked before put, so put does not block while LOCK is held,
                // provided queue additions only happen under LOCK.
                lockSuccess = !isLocked() && GUtil.getRunningUsersQueue().remainingCapacity() > 0;
                
                if(lockSuccess)
                {
                    GUtil.getLogger().logInfo(userUniqueId + " Before 1"); 
                    
                    userLock.lock();
                    
                    GUtil.getLogger().logInfo(userUniqueId + " Before 2");
                    
                    GUtil.getRunningUsersQueue().put(true);
                }
            }
            if(errorHandler.isForceTerminated())
            {
                return false;
            }
            // Sleeps outside LOCK so that other users can be checked in the meantime.
            if(!lockSuccess)
            {
                Thread.sleep(5000);
            }
        } while(!lockSuccess);
        
        GUtil.getLogger().logInfo(userUniqueId + " After");
        
        return true;
    }
    
    public void lockRelease()
    {
        GUtil.getLogger().logInfo(userUniqueId + " Before");
        
        // Only the thread holding the lock releases it. A call from any other thread neither
        // unlocks nor frees a queue slot.
        if(userLock.isHeldByCurrentThread())
        {
            userLock.unlock();
            
            GUtil.getLogger().logInfo(userUniqueId + " Before 1");
      
            GUtil.getRunningUsersQueue().poll();
        }
        
        GUtil.getLogger().logInfo(userUniqueId + " After");
    }
    
    public boolean isLocked()
    {
        return userLock.isLocked();
    }
}
