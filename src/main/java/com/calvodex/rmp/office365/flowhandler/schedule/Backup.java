/*
 * Per-backup state shared between threads. It has a public ReentrantLock that callers use to
 * serialize work on one backup, and a registry of mailbox restore and export threads running from
 * this backup so they can be stopped when the schedule is deleted. The registry and the delete
 * flag are guarded by a private monitor. Once killOngoingRestoreAndExportOperations has run, any
 * thread registered afterwards is terminated immediately.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxOperationThread;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Backup {
	private Long backupId = null;
	/**
	 * Public so other classes can test isLocked. lockCheck and lockRelease must be called on the
	 * same thread.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	private HashMap <String, MailboxOperationThread> ongoingRestoreAndExportOperation = new HashMap<>();
	private final Object ongoingRestoreAndExportOperationLock = new Object();
	/**
	 * Never reset. For a modified mailbox id of 42, two registrations produce the keys 42#0 and
	 * 42#1.
	 */
	private long registrationSequence = 0;
	private boolean deleteFlag = false;

	public Backup(Long backupId) {
		LogWriter.office365.info("API called: Backup.Backup(" + backupId + ")");
		this.backupId = backupId;
	}

	public Long getBackupId() {
		LogWriter.office365.info("API called: Backup.getBackupId()");
		return backupId;
	}

	public boolean lockCheck() {
		LogWriter.office365.info("API called: Backup.lockCheck()");
		LogWriter.office365.severe("Inside LockCheck");
		// Blocks until the lock is free and always returns true. A thread that already holds the
		// lock only raises its hold count.
		lock.lock();
		LogWriter.office365.severe("Outside LockCheck");
		return true;
	}

	public void lockRelease() {
		LogWriter.office365.info("API called: Backup.lockRelease()");
		// Throws IllegalMonitorStateException if the calling thread does not hold the lock.
		lock.unlock();
	}

	public void registerRestoreOrExport(MailboxOperationThread mailboxOperationThread) {
		synchronized (ongoingRestoreAndExportOperationLock) {
			// Keyed by modified mailbox id plus a sequence number, so every thread for the same
			// mailbox is kept in the map.
			ongoingRestoreAndExportOperation.put(mailboxOperationThread.getModifiedMailboxId() + "#" + (registrationSequence++),mailboxOperationThread);
			// Checked under the same monitor that kill uses, so a thread registered after deletion
			// is stopped at once.
			if(this.deleteFlag){
				mailboxOperationThread.terminateDueToBackupScheduleDeletion();
			}
		}
	}

	public void deleteRestoreOrExport(MailboxOperationThread mailboxOperationThread) {
		synchronized (ongoingRestoreAndExportOperationLock) {
			// Compares by identity and removes every key mapped to this thread.
			ongoingRestoreAndExportOperation.values().removeIf(registered -> registered == mailboxOperationThread);
		}
	}

	public void killOngoingRestoreAndExportOperations() {
		LogWriter.office365.info("API called: Backup.killOngoingRestoreAndExportOperations()");
		synchronized (ongoingRestoreAndExportOperationLock) {
			// The threads are told to stop but stay in the map until each one calls
			// deleteRestoreOrExport.
			for(MailboxOperationThread mailboxOperationThread : ongoingRestoreAndExportOperation.values()){
				mailboxOperationThread.terminateDueToBackupScheduleDeletion();
			}
			this.deleteFlag = true;
		}
	}
}
