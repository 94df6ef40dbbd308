/*
 * A process-wide registry of Backup objects keyed by backup id, created lazily. Registering a
 * backup also registers all of its mailboxes with the mailbox manager. Deleting a backup first
 * terminates its ongoing restore and export threads, then drops the entry.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class BackupCollectionManager {

	private static BackupCollectionManager instance = null;
	private ConcurrentHashMap<Long, Backup> backupHash = null;

	public static BackupCollectionManager getCollectionManager() {
		// Double-checked creation, so the class lock is taken only while no instance exists yet.
		if (instance == null) {
			synchronized (BackupCollectionManager.class) {
				if (instance == null) {
					instance = new BackupCollectionManager();
				}
			}
		}
		return instance;
	}

	private BackupCollectionManager() {
		LogWriter.office365.info("API called: BackupCollectionManager.BackupCollectionManager()");
		backupHash = new ConcurrentHashMap<>();
	}

	public Backup getBackupObject(Long backupId) {
		LogWriter.office365.info("API called: BackupCollectionManager.getBackupObject(" + backupId + ")");
		return backupHash.get(backupId);
	}

	public void deleteBackupObject(Long backupId){
		LogWriter.office365.info("API called: BackupCollectionManager.deleteBackupObject(" + backupId + ")");
		// An unknown id does nothing. A known one has its operations terminated before the entry
		// is removed.
		if(backupHash.containsKey(backupId)){
			Backup backup = backupHash.get(backupId);
			backup.killOngoingRestoreAndExportOperations();
			backupHash.remove(backupId);
		}
	}

	public void registerBackup(long backupId) throws Exception{
		LogWriter.office365.info("API called: BackupCollectionManager.registerBackup(" + backupId + ")");
		// Only the first registration of an id creates a Backup and registers its mailboxes;
		// repeats do nothing.
		if (!backupHash.containsKey(backupId)) {
			backupHash.put(backupId, new Backup(backupId));
			MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
		}
	}
	/**
	 * The parameter shadows the field, so the plain name is the argument and this.backupHash is
	 * the registry. Entries replace any existing Backup with the same id, and mailboxes are
	 * registered again for every id.
	 */
	public void registerAll(HashMap backupHash) throws Exception{
		LogWriter.office365.info("API called: BackupCollectionManager.registerAll()");
		Iterator keySetIterator = backupHash.keySet().iterator();
		while(keySetIterator.hasNext()){
			Long backupId = (Long) keySetIterator.next();
			// A key that is not a Long or a value that is not a Backup throws ClassCastException
			// and stops the loop. Entries copied before that point stay in the registry.
			Backup backup = (Backup) backupHash.get(backupId);
			this.backupHash.put(backupId, backup);
			MailboxManager.getCollectionManager().registerAllMailboxes(backupId, true);
		}
	}
	
}
