/*
 * Wraps a fixed-size executor in a lazily created singleton whose thread count comes from
 * O365Constants.O365_THREAD_POOL_SIZE. getInstance creates it on first use and updateInstance
 * replaces it, both under LOCK. Tasks enter through runTask, which installs a blocking rejection
 * handler before each submit.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class O365ThreadPool {
    /**
     * Guards the static singleton field, so creation and replacement cannot race with each other.
     */
    private static final Object LOCK = new Object();

    private static O365ThreadPool backupThreadPool = null;

    public ExecutorService getExecutorService() {
        return executorService;
    }

    private ExecutorService executorService = null;

    public static O365ThreadPool getInstance() {
        synchronized (LOCK) {
            if (backupThreadPool == null) {
                backupThreadPool =  new O365ThreadPool(O365Constants.O365_THREAD_POOL_SIZE.get());
            }
            return backupThreadPool;
        }
    }

    public static void updateInstance() {
        synchronized (LOCK) {
            // References fetched before this call keep pointing at the pool they were given; only
            // later getInstance calls see the new one.
            backupThreadPool =  new O365ThreadPool(O365Constants.O365_THREAD_POOL_SIZE.get());
        }
    }

    public O365ThreadPool(int threadCount) {
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor. When the
     * executor rejects a task, the handler waits until the task fits on the work queue instead of
     * throwing.
     */
    public synchronized void runTask(Runnable task) {
        try {
            ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    try {
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, the task is logged and not queued.
                        LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                    }
                }
            });
            executorService.execute(task);
        } catch (RejectedExecutionException rejEx) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {
        // Counts tasks still waiting in the queue, not those already running.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)executorService).getQueue();
        return queue.size();
    }

    public void shutDown() {
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // Also reports true when the check itself throws.
        return true;
    }
}
