/*
 * Tracks one tenant's running operations: three fair locks mark whether any work, backup work or
 * restore work is under way, and the tenant keeps the currently registered backup and restore
 * workers. Callers take a lock, register a worker, and later unregister it and release the lock.
 * After stopAllOperations marks the tenant terminated, further registration throws with the stored
 * reason, and the running workers are told to terminate.
 */
package com.calvodex.rmp.azure;

import com.calvodex.rmp.azure.backup.BackupWorker;
import com.calvodex.rmp.azure.restore.RestoreWorker;
import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

public class AzureTenant {
	private Long accountId;
	/**
	 * Fair locks hand the lock to waiting threads roughly in arrival order.
	 */
	private final ReentrantLock allOperationLock = new ReentrantLock(true);
	private final ReentrantLock backupOperationLock = new ReentrantLock(true);
	private final ReentrantLock restoreOperationLock = new ReentrantLock(true);
	private BackupWorker runningBackupWorker;
	private RestoreWorker runningRestoreWorker;
	private boolean isTerminated;
	private String terminationReason;
	
	public AzureTenant(Long accountId) {
		this.accountId = accountId;
	}
	
	public Long getAccountId() {
		return this.accountId;
	}
	
	/**
	 * Blocks until the lock is held and always returns true; the lock is reentrant, so each
	 * acquire needs a matching release from the same thread, or unlock throws
	 * IllegalMonitorStateException.
	 */
	public boolean acquireAllOperationLock() {				
		allOperationLock.lock();
		return true;		
	}
	
	public void releaseAllOperationLock() {		
		 allOperationLock.unlock();		
	}
	
	public boolean acquireBackupOperationLock() {		
		backupOperationLock.lock();
		return true;
	}
	
	/**
	 * Checked against isTerminated so that no new worker is accepted after stopAllOperations; the
	 * exception message is the termination reason.
	 */
	public void registerBackupWorker(BackupWorker backupWorker) throws Exception {
		if (! this.isTerminated) {
			this.runningBackupWorker = backupWorker;
		} else {
			throw new Exception(this.terminationReason);
		}
	}
	
	public void registerRestoreWorker(RestoreWorker restoreWorker) throws Exception {
		if (! this.isTerminated) {
			this.runningRestoreWorker = restoreWorker;
		} else {
			throw new Exception(this.terminationReason);
		}
	}
	
	public void unRegisterBackupWorker() {
		this.runningBackupWorker = null;
	}
	
	public void unRegisterRestoreWorker() {
		this.runningRestoreWorker = null;
	}
	
	public void releaseBackupOperationLock() {		
		 backupOperationLock.unlock();		
	}
	
	public boolean acquireRestoreOperationLock() {		
		restoreOperationLock.lock();
		return true;
	}
	
	public void releaseRestoreOperationLock() {		
		 restoreOperationLock.unlock();		
	}
	
	/**
	 * isLocked reports whether any thread holds the lock, not just the caller, so this reflects
	 * work started from any thread.
	 */
	public boolean isAllOperationInProgress() {
		return allOperationLock.isLocked();		
	}
	
	public boolean isBackupOperationInProgress() {
		return backupOperationLock.isLocked();
	}
	
	public boolean isRestoreOperationInProgress() {
		return restoreOperationLock.isLocked();
	}
	
	public void stopAllOperations() {
		try {
			// The flag is set before the workers are stopped, so a register call that arrives
			// during shutdown is refused.
			isTerminated = true;
			terminationReason = "Tenant has been deleted";

			// Only workers that are still registered are stopped; if terminating the backup worker
			// throws, the catch skips the restore worker.
			if (this.runningBackupWorker != null) {
				this.runningBackupWorker.terminate(this.terminationReason);
				LogWriter.azure.severe("Stopped backup operation successfully"+this.runningBackupWorker);
			}

			if (this.runningRestoreWorker != null) {
				this.runningRestoreWorker.terminate(this.terminationReason);
				LogWriter.azure.severe("Stopped restore operation successfully"+this.runningRestoreWorker);
			}
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception while stopping an operation :"+ex);
		}
	}
}
