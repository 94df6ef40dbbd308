/*
 * Wraps a fixed-size executor and keeps the Future of each submitted task. There are two ways to
 * stop it: shutDown lets queued tasks finish, while terminate also cancels the tracked Futures so
 * queued tasks never start.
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

public class FolderThreadPool {
	private ExecutorService executorService = null;
    /**
     * Filled by runTask and emptied only by terminate.
     */
    private List<Future> futures;
	public FolderThreadPool(int threadCount) {
		executorService = Executors.newFixedThreadPool(threadCount);
        futures = new ArrayList<>();
	}	
	/**
	 * On every call, replaces the rejection handler with one that puts a rejected task into the
	 * work queue, blocking if needed, instead of throwing. Any exception that still escapes is
	 * logged, and the task is dropped without a Future.
	 */
	public synchronized void runTask(Runnable task) {
		try {
			((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					try {
						executor.getQueue().put(r);
					} catch (InterruptedException e) {
						LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
					}
				}
			});
			addFuture(executorService.submit(task));
		} catch (RejectedExecutionException rejEx) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
		} catch (Exception ex) {			
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

	private void addFuture(Future future){
        futures.add(future);
    }

	/**
	 * Counts only tasks waiting in the queue, not those already running.
	 */
	public synchronized int getQueueSize(){
        LogWriter.office365.info("API called: FolderThreadPool.getQueueSize()");
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue(); 
		return (queue.size());
	}
	public void shutDown(){
        LogWriter.office365.info("API called: FolderThreadPool.shutDown()");
		executorService.shutdown();
	}
	/**
	 * An error from the executor is logged and reported as terminated, so a caller polling this
	 * does not loop on the error.
	 */
	public boolean isTerminated() {
		try {
			return executorService.isTerminated();
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return true;
		}
	}

	/**
	 * Shuts down, then cancels every tracked Future without interrupting, so running tasks carry
	 * on while queued ones do not start. The executor itself is returned to the caller.
	 */
	public ExecutorService terminate() {
        LogWriter.office365.info("API called: FolderThreadPool.terminate()");
        shutDown();
        for(Future future : futures) {
            future.cancel(false);
        }
        futures.clear();
		return executorService;
	}
}
