/* Stand-in for the maker's database backup class com.adventnet.db.adapter.RestoreDBParams: the backup zip a
 * restore reads and the password it was encrypted with. */
package com.adventnet.db.adapter;

public class RestoreDBParams {

	private final String backupZipFileName;
	private final String archivePassword;

	public RestoreDBParams(String backupZipFileName, String archivePassword) {
		this.backupZipFileName = backupZipFileName;
		this.archivePassword = archivePassword;
	}

	public String getBackupZipFileName() {
		return backupZipFileName;
	}

	public String getArchivePassword() {
		return archivePassword;
	}
}
