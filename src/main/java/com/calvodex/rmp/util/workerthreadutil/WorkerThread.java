/*
 * Base Runnable for a tree of tasks, in which a worker may own a child pool and each worker
 * submitted to that pool gets this worker as its parent. run follows a fixed sequence: register
 * with the parent's pool, then lockResource, runTask, stop periodic updates, finishDBUpdate
 * (unless DB updates were stopped), the callback, unregistering and releaseResource. Any Throwable
 * from one step goes to terminate, and the later steps still run. Only a root runs the periodic
 * updater, which reaches running descendants through the pools. Termination can target this
 * worker, the root, an ancestor of a given class, the parent or the current pool, and it cascades
 * down through child pools.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Logger;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class WorkerThread implements Runnable
{
    /**
     * Null until the first failure. After that it holds a format string at index 0 followed by one
     * i18n entry for each recorded message.
     */
    private JSONArray failureMessage = null;
    /**
     * Once true, finishDBUpdate and running-status updates are skipped. terminateThread can set it
     * but never clears it.
     */
    private final AtomicBoolean stopDBUpdate = new AtomicBoolean(false);
    private final AtomicBoolean forceTerminated = new AtomicBoolean(false);
    private final AtomicBoolean startedRunning = new AtomicBoolean(false);
    /**
     * True from construction until the very end of run, so awaitCompletion also waits on a worker
     * that has not started yet.
     */
    private final AtomicBoolean isRunningFlag = new AtomicBoolean(true);
    /**
     * Set under its own monitor, the same one that updateRunningStatuses holds for its check, so
     * no running-status update can start after the final update has begun.
     */
    private final AtomicBoolean finalUpdateStarted = new AtomicBoolean(false);
    private boolean periodicUpdate = true;
    private Callback callback = null;
    private Logger logger = null;
    /**
     * These three links are package-private so that WorkerThreadPool.runTask can set the parent
     * and pool when it submits a worker.
     */
    WorkerThreadPool childrenPool = null;
    WorkerThread parent = null;
    WorkerThreadPool parentPool = null;

    public WorkerThreadPool getChildrenPool()
    {
        return childrenPool;
    }

    public abstract void initializeChildrenThreadPool(int threadCount);

    public abstract void addToChildrenThreadPool(WorkerThread task);

    @Override
    public void run()
    {
        // Set first so that running-status updates skip workers that are only queued.
        startedRunning.set(true);

        if(parent != null)
        {
            // Registering makes this worker visible to the parent's periodic status walk and to
            // pool terminations that cancel running tasks. The parent's childrenPool must be the
            // pool that runs this worker.
            parent.childrenPool.register(this);
        }

        try
        {
            lockResource();
        }
        catch (Throwable e)
        {
            // A lock failure marks the worker as terminated, but runTask is still attempted
            // afterwards.
            terminate(e.toString());
            logException(e);
        }

        try
        {
            runTask();
        }
        catch (Throwable e)
        {
            terminate(e.toString());
            logException(e);
        }

        // The periodic flag is cleared first, then the final-update marker is set under the lock
        // that status updates use, so no running-status update overlaps finishDBUpdate.
        stopPeriodicUpdates();
        synchronized (finalUpdateStarted)
        {
            finalUpdateStarted.set(true);
        }

        // Skipped when a termination requested that DB updates stop.
        if(!stopDBUpdate.get())
        {
            try
            {
                finishDBUpdate();
            }
            catch (Throwable e)
            {
                terminate(e.toString());
                logException(e);
            }
        }

        if(callback != null)
        {
            try
            {
                callback.call(this);
            }
            catch (Throwable e)
            {
                terminate(e.toString());
                logException(e);
            }
        }

        // Unregistering comes before releaseResource, so pool-level termination no longer reaches
        // this worker while it releases resources.
        if(parent != null)
        {
            parent.childrenPool.unRegister(this);
        }

        try
        {
            releaseResource();
        }
        catch (Throwable e)
        {
            terminate(e.toString());
            logException(e);
        }

        // Cleared last, so awaitCompletion returns only after releaseResource has finished.
        isRunningFlag.set(false);
    }

    public abstract void lockResource();

    public abstract void runTask();

    /**
     * Only a root starts a background thread, which calls updateDB every 5000 ms until
     * periodicUpdate turns false. run clears that flag right after runTask, and a call made on a
     * child does nothing.
     */
    public void startPeriodicUpdates()
    {
        if(parent == null)
        {
            new Thread(() ->
            {
                try
                {
                    while (periodicUpdate)
                    {
                        updateDB();
                        Thread.sleep(5000);
                    }
                }
                catch (InterruptedException e)
                {
                    logException(e);
                }
            }).start();
        }
    }

    public void stopPeriodicUpdates()
    {
        if(parent == null)
        {
            this.periodicUpdate = false;
        }
    }

    /**
     * A call on a child does nothing; only the root starts the walk through the whole tree.
     */
    public void updateDB()
    {
        if(parent == null)
        {
            updateRunningStatuses();
        }
    }

    /**
     * Walks depth-first. The child pool first updates each registered running worker, and each of
     * those recurses into its own pool. This worker then updates itself only if it has started, is
     * still running, has not stopped DB updates and has not begun its final update.
     */
    void updateRunningStatuses()
    {
        if(childrenPool != null)
        {
            childrenPool.updateRunningStatus();
        }

        synchronized (finalUpdateStarted)
        {
            if(startedRunning.get() && isRunningFlag.get() && !stopDBUpdate.get() && !finalUpdateStarted.get())
            {
                updateRunningStatus();
            }
        }
    }

    public abstract void updateRunningStatus();

    public abstract void finishDBUpdate();

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public abstract void releaseResource();

    /**
     * Climbs to the root and terminates it, which cascades down through every child pool in the
     * tree.
     */
    public void terminateAll(boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        logSevere(this + " terminateAll called. stopDBUpdate: " + stopDBUpdate + ", awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);
        WorkerThread workerThread = this;
        while (workerThread.getParent() != null)
        {
            workerThread = workerThread.getParent();
        }
        workerThread.terminateThread(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
    }

    /**
     * Climbs until it finds a worker whose exact class equals terminationLevel (subclasses do not
     * match), or until it reaches the root, and terminates that worker. Example: in the chain root
     * A, child B, grandchild C, calling this on C with B's class terminates B, while a class that
     * matches nothing terminates A.
     */
    public <T extends WorkerThread> void terminateLevel(Class<T> terminationLevel, boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        logSevere(this + " terminateLevel called. terminationLevel: " + GeneralUtil.getClassName(terminationLevel) + ", stopDBUpdate: " + stopDBUpdate + " awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);
        WorkerThread workerThread = this;
        while (workerThread.getParent() != null)
        {
            if(workerThread.getClass() == terminationLevel)
            {
                break;
            }
            workerThread = workerThread.getParent();
        }
        workerThread.terminateThread(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
    }

    /**
     * Does nothing when called on a root.
     */
    public void terminateParent(boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        logSevere(this + " terminateParent called. stopDBUpdate: " + stopDBUpdate + ", awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);
        if(parent != null)
        {
            parent.terminateThread(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
        }
    }

    /**
     * Terminates the pool this worker was submitted to, which includes its siblings. Does nothing
     * for a worker that did not go through runTask(WorkerThread).
     */
    public void terminateCurrentPool(boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        logSevere(this + " terminateCurrentPool called. stopDBUpdate: " + stopDBUpdate + ", awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);
        if (parentPool != null)
        {
            parentPool.terminate(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
        }
    }

    /**
     * Shorthand used by run's error handling: DB updates are kept, there is no waiting, and both
     * queued and running children are cancelled.
     */
    public void terminate(Object... failureMessage)
    {
        terminateThread(false, false, true, true, failureMessage);
    }

    /**
     * Takes effect only once, and later calls return here. An empty message becomes the
     * unknown-error key. The failure is recorded, and the same flags and message then cascade into
     * the child pool.
     */
    public synchronized void terminateThread(boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        if(isForceTerminated())
        {
            return;
        }

        if(failureMessage.length == 0)
        {
            failureMessage = new Object[] {"rmp.exchange.common.unknown_error"};
        }

        logSevere(this + " Termination called. stopDBUpdate: " + stopDBUpdate + ", awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);

        forceTerminated.set(true);

        // Keeps an earlier request to stop DB updates; a later false cannot undo it.
        if(!this.stopDBUpdate.get())
        {
            this.stopDBUpdate.set(stopDBUpdate);
        }

        setFailureMessage(failureMessage);

        if(childrenPool != null)
        {
            childrenPool.terminate(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
        }
    }

    /**
     * The first message is stored as ["{0}", entry], and each later one adds "; {n}" to the
     * format. Example: after two calls the format is "{0}; {1}" with two entries, and a third call
     * makes "{0}; {1}; {2}". A JSONException while copying leaves the earlier array in place.
     */
    public synchronized void setFailureMessage(Object... failureMessage)
    {
        if (this.failureMessage == null)
        {
            this.failureMessage = new JSONArray();
            this.failureMessage.put("{0}");
            this.failureMessage.put(ResourceBundleUtil.formI18NJSONArray(failureMessage));
        }
        else
        {
            try
            {
                JSONArray newFailureMessage = new JSONArray();
                newFailureMessage.put(this.failureMessage.getString(0) + "; {" + (this.failureMessage.length() - 1) + "}");
                for(int i = 1; i < this.failureMessage.length(); i++)
                {
                    newFailureMessage.put(this.failureMessage.get(i));
                }
                newFailureMessage.put(ResourceBundleUtil.formI18NJSONArray(failureMessage));
                this.failureMessage = newFailureMessage;
            }
            catch (JSONException ignore) {}
        }
        logSevere(this + " failure message: " + ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray(failureMessage)));
    }

    public JSONArray getFailureMessage()
    {
        return failureMessage;
    }

    public String getFailureMessageString()
    {
        return ResourceBundleUtil.parseI18NJSONArray(failureMessage);
    }

    public boolean isForceTerminated()
    {
        return forceTerminated.get();
    }

    public WorkerThread getParent()
    {
        return parent;
    }

    /**
     * Fails as soon as any message has been recorded, including one passed to a subclass's
     * updateStatus, or once the worker has been terminated.
     */
    public boolean isSuccessful()
    {
        return failureMessage == null && !forceTerminated.get();
    }

    /**
     * Polls every second until run finishes, and returns early without notice if the waiting
     * thread is interrupted.
     */
    public void awaitCompletion()
    {
        try
        {
            while (isRunningFlag.get())
            {
                Thread.sleep(1000);
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Chooses the logger lazily from the concrete subtype; because the method is synchronized, the
     * choice is made once.
     */
    private synchronized Logger getLogger()
    {
        if (logger == null)
        {
            if(this instanceof GWorkerThread)
                logger = Logger.GSUITE_LOGGER;
            else if(this instanceof WDWorkerThread)
                logger = Logger.WORKDRIVE_LOGGER;
            else
                logger = Logger.GENERAL_LOGGER;
        }
        return logger;
    }

    protected void logException(Throwable exception)
    {
        getLogger().logMessage("severe", "Exception in " + this + ":\n" + LogWriter.getStackTrace(exception));
    }

    private void logSevere(String message)
    {
        getLogger().logMessage("severe", message);
    }

    /**
     * Keeps the last dot-separated part of the class name; for example
     * com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread becomes GBackupWorkerThread.
     */
    @Override
    public String toString()
    {
        return getClass().getName().split("\\.")[getClass().getName().split("\\.").length - 1];
    }
}
