/* Stand-in for the maker's database backup class com.adventnet.db.adapter.RestoreResult: the backup zip that
 * was restored and when the restore ended. */
package com.adventnet.db.adapter;

public class RestoreResult {

	private final String backupZipFileName;
	private final long restoredTime;

	public RestoreResult(String backupZipFileName, long restoredTime) {
		this.backupZipFileName = backupZipFileName;
		this.restoredTime = restoredTime;
	}

	public String getBackupZipFileName() {
		return backupZipFileName;
	}

	public long getRestoredTime() {
		return restoredTime;
	}
}
