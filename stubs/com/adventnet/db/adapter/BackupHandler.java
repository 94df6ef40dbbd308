/* Stand-in for the maker's database backup class com.adventnet.db.adapter.BackupHandler: makes a backup of the
 * program's database (the database's own handler does it, postgres.PostgresBackupHandler here) and deletes
 * the work files it leaves. */
package com.adventnet.db.adapter;

import java.io.File;
import java.util.List;

public abstract class BackupHandler {

	public abstract BackupResult doBackup(BackupDBParams params) throws BackupRestoreException;

	public void doCleanup(List<String> filesToBeCleaned) {
		if (filesToBeCleaned != null) {
			for (String file : filesToBeCleaned) {
				new File(file).delete();
			}
		}
	}
}
