package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.BackupSettings;

/**
 * Backup bookkeeping read by other operations of a domain.
 */
public class BackupUpdater {

	/** The storage repository the domain's backups go to (RMPBackupSettings.REPOSITORY_ID); 0 if unset. */
	public static long getRepositoryId(Long domainId) {
		try {
			// Errors give 0, the same as an unset repository.
			return BackupSettings.getBackupSettings(domainId).backupRepositoryId;
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupUpdater.getRepositoryId %s %s", domainId, e));
			return 0L;
		}
	}
}
