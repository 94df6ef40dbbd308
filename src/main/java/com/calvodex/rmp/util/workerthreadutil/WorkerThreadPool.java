/*
 * Wraps a fixed-size executor and tracks every submitted future along with the workers currently
 * inside run. Each WorkerThread submitted is linked to this pool and to the pool's parent worker,
 * which makes it a child in the worker tree. The root's periodic status walk and cascading
 * termination both pass through the list of registered running workers. Termination happens once:
 * it shuts the executor down, optionally cancels queued futures, terminates running workers with
 * the same flags and optionally waits for everything to finish.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WorkerThreadPool
{
    private final ExecutorService executorService;
    /**
     * Holds every submission until a termination with cancelFutureTasks clears it.
     */
    private final List<Future> futures;
    /**
     * Filled and emptied by WorkerThread.run through register and unRegister. It is guarded by its
     * own monitor, not by the pool's lock.
     */
    private final List<WorkerThread> runningWorkerThreads;
    private final AtomicBoolean forceTerminated = new AtomicBoolean(false);
    /**
     * Set as the parent of each worker that runTask(WorkerThread) submits; it is null for
     * top-level pools.
     */
    private WorkerThread parent = null;
    private Callback callback = null;
    private  Logger logger = null;

    public WorkerThreadPool(int threadCount)
    {
        // Threads are named from toString while parent is still null, so even a child pool's
        // threads get the class-name prefix, for example "GWorkerThreadPool - 0".
        executorService = Executors.newFixedThreadPool(threadCount, new ThreadFactoryBuilder().setNameFormat(this + " - %d").build());
        futures = new ArrayList<>();
        runningWorkerThreads = new ArrayList<>();
    }

    public WorkerThreadPool(WorkerThread parent, int threadCount)
    {
        this(threadCount);
        this.parent = parent;
    }

    /**
     * A plain Runnable gets no parent link, no pool link and no callback.
     */
    public synchronized void runTask(Runnable task)
    {
        try
        {
            //Work around to block until the task is added in the queue.

            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    // This exception is thrown out of submit, caught below and logged, so a task
                    // submitted after shutdown is dropped.
                    if (executor.isShutdown())
                    {
                        throw new RejectedExecutionException(WorkerThreadPool.this + " is shut down");
                    }
                    //This will block until a thread is free
                    try
                    {
                        // Blocks the submitting thread, which still holds this pool's lock, until
                        // the queue accepts the task. An interrupt is logged and the task is
                        // dropped.
                        executor.getQueue().put(r);
                    }
                    catch (InterruptedException e)
                    {
                        logException(e);
                    }
                }
            });
            futures.add(executorService.submit(task));
        }
        catch (Exception rejEx)
        {
            logException(rejEx);
        }
    }

    public synchronized void runTask(WorkerThread workerThread)
    {
        try
        {
            //Work around to block until the task is added in the queue.
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    if (executor.isShutdown())
                    {
                        // After shutdown, submit fails here; the error is logged below and the
                        // worker is never linked or started.
                        throw new RejectedExecutionException(WorkerThreadPool.this + " is shut down");
                    }
                    //This will block until a thread is free
                    try
                    {
                        executor.getQueue().put(r);
                    }
                    catch (InterruptedException e)
                    {
                        logException(e);
                    }
                }
            });
            futures.add(executorService.submit(workerThread));
            // Links the worker to this pool and to the parent worker, and passes on the pool
            // callback if one has been set.
            workerThread.parentPool = this;
            workerThread.parent = parent;
            if (callback != null)
            {
                workerThread.setCallback(callback);
            }
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    /**
     * Called from the root's periodic update; each running worker recurses into its own child
     * pool.
     */
    void updateRunningStatus()
    {
        synchronized (runningWorkerThreads)
        {
            for(WorkerThread workerThread : runningWorkerThreads)
            {
                workerThread.updateRunningStatuses();
            }
        }
    }

    /**
     * Affects only workers submitted after this call.
     */
    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public void shutdown()
    {
        executorService.shutdown();
    }

    public boolean isShutDown()
    {
        return executorService.isShutdown();
    }

    void register(WorkerThread workerThread)
    {
        synchronized (runningWorkerThreads)
        {
            runningWorkerThreads.add(workerThread);
        }
    }

    void unRegister(WorkerThread workerThread)
    {
        synchronized (runningWorkerThreads)
        {
            runningWorkerThreads.remove(workerThread);
        }
    }

    /**
     * Takes effect only once. The executor is shut down first so nothing new is accepted, then
     * queued futures are cancelled, then running workers are terminated (which cascades into their
     * own pools), and finally the call may block.
     */
    public synchronized void terminate(boolean stopDBUpdate, boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, Object... failureMessage)
    {
        if (forceTerminated.get())
        {
            return;
        }

        logSevere(this + " Termination called. stopDBUpdate: " + stopDBUpdate + ", awaitTermination: " + awaitTermination + ", cancelFutureTasks: " + cancelFutureTasks + ", cancelRunningTasks: " + cancelRunningTasks);

        forceTerminated.set(true);
        shutdown();

        if(cancelFutureTasks)
        {
            for (Future future : futures)
            {
                // cancel(false) never interrupts a running task, so running work stops only
                // through the cancelRunningTasks branch.
                future.cancel(false);
            }

            futures.clear();
        }

        if (cancelRunningTasks)
        {
            synchronized (runningWorkerThreads)
            {
                for (WorkerThread workerThread : runningWorkerThreads)
                {
                    workerThread.terminateThread(stopDBUpdate, awaitTermination, cancelFutureTasks, cancelRunningTasks, failureMessage);
                }
            }
        }

        if(awaitTermination)
        {
            awaitTermination();
        }
    }

    /**
     * Shuts down first if needed, because awaitTermination can return only after shutdown. It then
     * waits Long.MAX_VALUE seconds, in effect without limit; an interrupt is logged and ends the
     * wait.
     */
    public void awaitTermination()
    {
        try
        {
            if(!isShutDown())
            {
                shutdown();
            }
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            logException(e);
        }
    }

    public boolean isTerminated()
    {
        return executorService.isTerminated();
    }

    public boolean isForceTerminated()
    {
        return forceTerminated.get();
    }

    private synchronized Logger getLogger()
    {
        if (logger == null)
        {
            if(this instanceof GWorkerThreadPool)
                logger = Logger.GSUITE_LOGGER;
            else if(this instanceof WDWorkerThreadPool)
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

    @Override
    public String toString()
    {
        // A child pool is named after its parent worker; for example, a pool under a worker that
        // prints as X becomes "X ChildrenPool".
        if(parent != null)
        {
            return parent + " ChildrenPool";
        }
        return getClass().getName().split("\\.")[getClass().getName().split("\\.").length - 1];
    }

    /**
     * Returns ThreadPoolExecutor's approximate count of threads that are executing tasks right
     * now.
     */
    public synchronized int getActiveCount()
    {
        return ((ThreadPoolExecutor) executorService).getActiveCount();
    }
}
