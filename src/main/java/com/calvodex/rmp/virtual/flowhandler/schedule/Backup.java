package com.calvodex.rmp.virtual.flowhandler.schedule;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-backup state: the lock a run of the backup holds, so that one backup runs once at a time.
 */
public class Backup {
	private final Long backupId;
	/**
	 * Public so a run takes and frees it itself; being reentrant, a thread that already holds it
	 * can take it again.
	 */
	public final ReentrantLock lock = new ReentrantLock();

	public Backup(Long backupId) {
		this.backupId = backupId;
	}

	public Long getBackupId() {
		return backupId;
	}
}
