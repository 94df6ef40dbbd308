/*
 * Runs tasks on a fixed-size executor and keeps the futures of submitted tasks plus a list of
 * registered WorkerThreads, so one terminate call can stop the pool, drop queued work and signal
 * the registered workers. register refuses new workers once the pool has been terminated with a
 * reason.
 */
package com.calvodex.rmp.sharepoint;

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
import java.util.concurrent.TimeUnit;

public class WorkerThreadPool {

    public ExecutorService executorService;
    private List<Future> futures;
    public List<WorkerThread> runningWorkerThreads;
    public boolean forceTerminate;
    public String terminationReason;

    public WorkerThreadPool(int threadCount){
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which the casts in runTask
        // and getQueueSize depend on.
        executorService = Executors.newFixedThreadPool(threadCount);
        futures=new ArrayList<Future>();
        runningWorkerThreads=new ArrayList<WorkerThread>();
    }

    public synchronized void runTask(List<Runnable>taskList) throws Exception {
        for(Runnable task :taskList) {
            runTask(task);
        }
    }

    /**
     * Synchronized, and installs the rejection handler again on every call.
     */
    public synchronized void runTask(Runnable task) {
        try {
            // On rejection, block until the queue accepts the task
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    try {
                        // After shutdown the handler throws instead of queuing; the catch below
                        // logs the error, and the task gets no future.
                        if (executor.isShutdown()) {
                            throw new RejectedExecutionException("Executor has been shut down");
                        }
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        LogWriter.sharepoint.severe("Exception in WorkerThreadPool.runTask(): " + LogWriter.getStackTrace(e));
                    }
                }
            });
            addFuture(executorService.submit(task));
        }catch(Exception rejEx) {
            LogWriter.sharepoint.severe("Exception in WorkerThreadPool.runTask(): " + LogWriter.getStackTrace(rejEx));
        }
    }

    private void addFuture(Future future){
        futures.add(future);
    }

    public synchronized int getQueueSize() {
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
        return queue.size();
    }

    public void shutdown(){
        executorService.shutdown();
    }

    public void register(WorkerThread workerThread) throws Exception {
        // Refuses registration after a terminate that carried a reason, throwing that reason.
        checkForTermination();
        // Locked on the list because terminate iterates it under the same lock.
        synchronized (runningWorkerThreads) {
            runningWorkerThreads.add(workerThread);
        }
    }

    public void unRegister(WorkerThread workerThread) {
        synchronized (runningWorkerThreads) {
            runningWorkerThreads.remove(workerThread);
        }
    }

    public boolean isTerminated() {
        try{
            return executorService.isTerminated();
        }catch (Exception e){
            LogWriter.sharepoint.severe("Exception in WorkerThreadPool.isTerminated(): " + LogWriter.getStackTrace(e));
        }
        // An exception while asking is reported as terminated.
        return true;
    }

    public void terminateAndAwaitTermination(){
        // Stops new submissions and waits for queued and running tasks to finish, without setting
        // a reason.
        terminate(true,false,false,null);
    }

    public void terminate(boolean awaitTermination,boolean cancelFutureTasks,boolean cancelRunningTasks,String terminationReason) {
        // Shuts down first so nothing new is accepted while work is cancelled. A null reason
        // leaves the force flag and the stored reason as they were.
        shutdown();
        if(terminationReason!=null){
            forceTerminate=true;
            this.terminationReason=terminationReason;
        }
        if(cancelFutureTasks) {
            for (Future future : futures) {
                // Passing false lets running tasks continue; only tasks still queued are
                // cancelled.
                future.cancel(false);
            }
            futures.clear();
        }
        if(cancelRunningTasks) {
            synchronized (runningWorkerThreads) {
                for (WorkerThread workerThread : runningWorkerThreads) {
                    // Each worker receives the pool's stored reason and stops at its next
                    // checkForTermination; no thread is interrupted.
                    workerThread.terminate(this.terminationReason);
                }
            }
        }
        if(awaitTermination){
            try {
                // Waits with no practical limit until every task has ended.
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkForTermination() throws Exception{
        if(forceTerminate){
            throw new Exception(terminationReason);
        }
    }
}
