/*
 * Keeps the runtime state of one Google account: the worker threads registered against it, a fair
 * lock that marks an enumeration as in progress, and the flag and authorization handle that a
 * running validation publishes. Workers call register and unRegister around their work so that
 * killRunningOperations can terminate every one still listed. enumerate starts a
 * GAccountEnumerator on a new thread, and that enumerator takes and releases the lock through
 * enumerationLockCheck and enumerationLockRelease. GUser objects sit in a static map shared by all
 * accounts and keyed only by user id.
 */
package com.calvodex.rmp.gsuite.account;

import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.GWorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class GAccount
{
    private final long accountId;
    private final List<GWorkerThread> runningOperations = new ArrayList<>();
    /**
     * The fair flag hands the lock to waiting threads in arrival order; isEnumerationRunning reads
     * its locked state, so the lock also serves as the "enumeration in progress" flag.
     */
    private final ReentrantLock enumerationLock = new ReentrantLock(true);

    /**
     * Package-private so other classes of this package can set it; waitForRunningValidation polls
     * it once a second until it reads false.
     */
    final AtomicBoolean validationRunning = new AtomicBoolean();
    GAccountValidator.SingleUserAuthorization singleUserAuthorizationObject = null;

    private static final ConcurrentHashMap<Long, GUser> USERS = new ConcurrentHashMap<>();

    GAccount(long accountId)
    {
        this.accountId = accountId;
    }

    public long getAccountId()
    {
        return accountId;
    }

    public void register(GWorkerThread workerThread)
    {
        synchronized (runningOperations)
        {
            runningOperations.add(workerThread);
        }
    }

    public void unRegister(GWorkerThread workerThread)
    {
        synchronized (runningOperations)
        {
            runningOperations.remove(workerThread);
        }
    }

    public void killRunningOperations(boolean stopDBUpdate, boolean awaitTermination, Object... failureMessage)
    {
        // Holding the list's monitor for the whole loop stops register and unRegister on other
        // threads from changing the ArrayList mid-iteration.
        synchronized (runningOperations)
        {
            for (GWorkerThread workerThread : runningOperations)
            {
                workerThread.terminateThread(stopDBUpdate, awaitTermination, true, true, failureMessage);
            }
        }
    }

    public void enumerationLockCheck()
    {
        GUtil.getLogger().logInfo("Before");
        // Blocks until no other thread holds the lock; because it is reentrant, each extra acquire
        // by the same thread needs its own release.
        enumerationLock.lock();
        GUtil.getLogger().logInfo("After");
    }

    public void enumerationLockRelease()
    {
        GUtil.getLogger().logInfo("Before");
        // The guard turns release into a no-op on threads that never took the lock, so cleanup can
        // call it without an IllegalMonitorStateException; one call drops one hold.
        if (enumerationLock.isHeldByCurrentThread())
        {
            enumerationLock.unlock();
            GUtil.getLogger().logInfo("After");
        }
    }

    public boolean isEnumerationRunning(){
        return enumerationLock.isLocked();
    }

    public boolean enumerate(String sessionId, boolean... awaitCompletion)
    {
        // If an enumeration already holds the lock, nothing new starts and true is returned
        // without waiting; only the first awaitCompletion element is read, and an empty array
        // means start and return true at once.
        if (!isEnumerationRunning())
        {
            GAccountEnumerator enumerator = new GAccountEnumerator(accountId, sessionId);
            new Thread(enumerator).start();
            if (awaitCompletion.length > 0 && awaitCompletion[0])
            {
                enumerator.awaitCompletion();
                return enumerator.isSuccessful();
            }
        }
        return true;
    }

    public GResponse validateAccount(boolean stopRunningValidation)
    {
        return GAccountValidator.validateAccount(GAccountProperties.getProperties(accountId), stopRunningValidation);
    }

    public void waitForRunningValidation(boolean stopRunningValidation)
    {
        GUtil.getLogger().logAPICall(this.toString());
        try
        {
            // With stopRunningValidation, terminate is re-issued every second until the flag
            // clears; its exceptions are swallowed so polling goes on, while an interrupted sleep
            // ends the wait through the outer catch.
            while (validationRunning.get())
            {
                try
                {
                    if (stopRunningValidation && singleUserAuthorizationObject != null)
                    {
                        singleUserAuthorizationObject.terminate();
                    }
                }
                catch (Exception e)
                {
                    //ignored
                }
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
            //Exception ignored
        }
        GUtil.getLogger().logAPICompletion(this.toString());
    }

    public synchronized GUser getUser(Long userId){
        // Builds the GUser on the first request for an id and returns that same instance later;
        // the static map means one user id gives one object across all accounts.
        if(!USERS.containsKey(userId)){
            USERS.put(userId, new GUser(userId));
        }
        return USERS.get(userId);
    }

    @Override
    public String toString()
    {
        return "Account_" + accountId;
    }
}
