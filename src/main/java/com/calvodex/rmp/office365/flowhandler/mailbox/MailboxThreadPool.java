/*
 * Wraps a fixed-size thread pool and keeps the Future of every task it accepts, so that pending
 * work can be cancelled as one batch. runTask installs a rejection handler that blocks by putting
 * the task on the pool's work queue, then submits the task and records its Future. terminate shuts
 * the pool down, cancels the recorded Futures without interrupting running tasks, and empties the
 * list. runTask and getQueueSize are synchronized on this object, while shutDown, isTerminated and
 * terminate are not.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class MailboxThreadPool {

    private ExecutorService executorService = null;
    /**
     * Holds the Futures submitted since the last terminate. It is an ArrayList, so adds happen
     * only inside the synchronized runTask.
     */
    private List<Future> futures;

    public MailboxThreadPool(int threadCount) {
        LogWriter.office365.info("API called: MailboxThreadPool.MailboxThreadPool(" + threadCount + ")");
        // newFixedThreadPool returns a ThreadPoolExecutor with an unbounded LinkedBlockingQueue,
        // and the casts in runTask and getQueueSize depend on that type.
        executorService =  Executors.newFixedThreadPool(threadCount);
        futures = new ArrayList<>();
    }

    public synchronized void runTask(Runnable task) {
        // Replaces the default abort policy on every call, so a rejected task is put straight onto
        // the work queue instead of throwing, waiting for space if needed.
        try {
            ((ThreadPoolExecutor)executorService)
                .setRejectedExecutionHandler(new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        try {
                            executor.getQueue().put(r);
                        } catch (InterruptedException e) {
                            // If the put is interrupted, the task is not queued and only the stack
                            // trace is logged.
                            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        }
                    }
                });
            // The Future is kept so that terminate can later cancel this task if it has not
            // started yet.
            addFuture(executorService.submit(task));
        } catch (RejectedExecutionException rejEx) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    private void addFuture(Future future) {
        futures.add(future);
    }

    public synchronized int getQueueSize() {
        LogWriter.office365.info("API called: MailboxThreadPool.getQueueSize()");
        BlockingQueue<Runnable> queue= ((ThreadPoolExecutor)executorService).getQueue();
        // Counts only tasks waiting in the queue, not tasks already running on a worker.
        return queue.size();
    }

    public void shutDown() {
        LogWriter.office365.info("API called: MailboxThreadPool.shutDown()");
        // Stops new submissions, but tasks that are queued or running still complete unless
        // terminate cancels them.
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try{
            return executorService.isTerminated();
        } catch(Exception e){
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            // Any exception reports the pool as terminated, so a polling loop on this method stops
            // instead of waiting forever.
            return true;
        }
    }

    public ExecutorService terminate(){
        LogWriter.office365.info("API called: MailboxThreadPool.terminate()");
        shutDown();
        // Cancelling a Future whose task has not started makes the worker skip it when dequeued,
        // and cancel on an already completed Future has no effect.
        for(Future future:futures){
            // false lets already running tasks finish
            future.cancel(false);
        }
        futures.clear();
        // Returns the executor, already shut down, so the caller can wait on it or query it.
        return executorService;
    }
}
