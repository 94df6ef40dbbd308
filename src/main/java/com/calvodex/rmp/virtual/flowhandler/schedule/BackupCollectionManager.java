package com.calvodex.rmp.virtual.flowhandler.schedule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the Backup objects of virtual machine backups, keyed by backup id; an
 * object is made the first time its backup is asked for.
 */
public class BackupCollectionManager {

	private static final BackupCollectionManager INSTANCE = new BackupCollectionManager();
	private final ConcurrentHashMap<Long, Backup> backupHash = new ConcurrentHashMap<>();

	public static BackupCollectionManager getCollectionManager() {
		return INSTANCE;
	}

	public Backup getBackupObject(Long backupId) {
		// computeIfAbsent gives one Backup per id even under concurrent calls, so every run of a
		// backup shares one lock. Entries are never removed.
		return backupHash.computeIfAbsent(backupId, Backup::new);
	}
}
