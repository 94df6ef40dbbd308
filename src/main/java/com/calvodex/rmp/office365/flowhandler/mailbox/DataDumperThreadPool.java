/*
 * Wraps a fixed-size executor that runs DataDumperThread tasks, with methods to submit work, read
 * the waiting-queue size and stop. shutDown lets queued tasks still run, while terminate also
 * removes every task still waiting, so only running ones complete. isTerminated reports when
 * everything has ended.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class DataDumperThreadPool {

	private ExecutorService executorService = null;
	public DataDumperThreadPool(int threadCount){
		// threadCount sets how many tasks run at once; the rest wait in the executor's queue.
		executorService = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * Synchronized, so the handler is installed and the task submitted as one step. Submission
	 * errors are logged, not rethrown, so the caller is not told when a task is dropped.
	 */
	public synchronized void runTask(Runnable task)
	{
		try{
			// Rejected tasks block until there is room in the queue
			((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r,
						ThreadPoolExecutor executor) {
					try {
						executor.getQueue().put(r);
					}
					catch(InterruptedException e) {
						LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
					}
				}
			});
			executorService.execute(task);
		}
		catch(RejectedExecutionException rejEx) {				
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(rejEx));
		}catch(Exception ex) {				
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}
	/**
	 * Counts waiting tasks only, not running ones.
	 */
	public synchronized int getQueueSize()
	{
		LogWriter.office365.info("API called: DataDumperThreadPool.getQueueSize()");
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
		return queue.size();
	}
	
	public void shutDown() {
		LogWriter.office365.info("API called: DataDumperThreadPool.shutDown()");
		executorService.shutdown();
	}
	
	public boolean isTerminated() {
		try{		
			return executorService.isTerminated();
		}catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		// A failing check is reported as terminated.
		return true;
	}

	public void terminate() {
		LogWriter.office365.info("API called: DataDumperThreadPool.terminate()");
		executorService.shutdown();
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
		// Waiting tasks are copied out first and then removed one by one, so the queue is not
		// changed while it is being iterated.
		Iterator<Runnable> iterator = queue.iterator();
		ArrayList <Runnable> toRemove = new ArrayList<Runnable>();	
		while (iterator.hasNext()) {
			Runnable task = iterator.next();
			toRemove.add(task);
		}
		
		for(Runnable task : toRemove) {
			((ThreadPoolExecutor) executorService).remove(task);
			// The cast requires every queued task to be a DataDumperThread.
			LogWriter.office365.info("Removing "+((DataDumperThread)task).folderObject.accountDetails.getProperty("BACKUP_MAILBOX_SMTP")
					+" "+((DataDumperThread)task).folderObject.folderInfo.get("DISPLAY_NAME"));
		}
	}
}
