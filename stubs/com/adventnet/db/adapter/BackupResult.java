/* Stand-in for the maker's database backup class com.adventnet.db.adapter.BackupResult: the backup zip that
 * was made and the work files that doCleanup is to delete. */
package com.adventnet.db.adapter;

import java.io.File;
import java.util.List;

public class BackupResult {

	private final File backupFile;
	private final List<String> filesToBeCleaned;

	public BackupResult(File backupFile, List<String> filesToBeCleaned) {
		this.backupFile = backupFile;
		this.filesToBeCleaned = filesToBeCleaned;
	}

	public File getBackupFile() {
		return backupFile;
	}

	public List<String> getFilesToBeCleaned() {
		return filesToBeCleaned;
	}
}
