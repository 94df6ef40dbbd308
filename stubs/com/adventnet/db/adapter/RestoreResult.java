/* Stand-in for the maker's database backup class com.adventnet.db.adapter.RestoreResult: the backup zip that
 * was restored. */
package com.adventnet.db.adapter;

public class RestoreResult {

	private final String backupZipFileName;

	public RestoreResult(String backupZipFileName) {
		this.backupZipFileName = backupZipFileName;
	}

	public String getBackupZipFileName() {
		return backupZipFileName;
	}
}
