package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-restore state: a lock held while the restore runs, so that a restore id runs once at a
 * time.
 */
public class Restore {
	private Long restoreId = null;
	/**
	 * The lock is reentrant: a thread that locks twice must release twice. Releasing from a thread
	 * that does not hold it throws IllegalMonitorStateException.
	 */
	public final ReentrantLock lock = new ReentrantLock();

	public Restore(Long restoreId) {
		LogWriter.office365.info("API called: Restore.Restore(" + restoreId + ")");
		this.restoreId = restoreId;
	}

	/**
	 * Blocks until the lock is free and always returns true.
	 */
	public boolean lockCheck() {
		LogWriter.office365.info("API called: Restore.lockCheck(" + restoreId + ")");
		// This waits with no timeout for as long as another thread holds the lock.
		lock.lock();
		return true;
	}

	public void lockRelease() {
		LogWriter.office365.info("API called: Restore.lockRelease(" + restoreId + ")");
		lock.unlock();
	}
}
