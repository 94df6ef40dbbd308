package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The one shared pool that virtual machine backups run on; at most five run at a time and the
 * rest wait in its queue.
 */
public class VirtualThreadPool {
	private static final int THREAD_COUNT = 5;
	/**
	 * Created on first use under the class lock, so every caller shares one pool.
	 */
	private static VirtualThreadPool instance = null;

	/**
	 * The fixed pool has an unbounded queue, so tasks beyond five wait instead of being refused.
	 * Its threads are not daemons.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);

	public static synchronized VirtualThreadPool getInstance() {
		if (instance == null) {
			instance = new VirtualThreadPool();
		}
		return instance;
	}

	public synchronized void runTask(Runnable task) {
		try {
			executorService.execute(task);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

	public synchronized int getQueueSize() {
		// The cast holds because newFixedThreadPool builds a ThreadPoolExecutor. Only waiting
		// tasks are counted, not the five running.
		return ((ThreadPoolExecutor) executorService).getQueue().size();
	}
}
