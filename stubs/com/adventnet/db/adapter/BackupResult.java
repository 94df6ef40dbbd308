/* Stand-in for the maker's database backup class com.adventnet.db.adapter.BackupResult: the backup zip that
 * leaves the work files that doCleanup is to delete. */
package com.adventnet.db.adapter;

import java.util.List;

public class BackupResult {

	private final List<String> filesToBeCleaned;

	public BackupResult(List<String> filesToBeCleaned) {
		this.filesToBeCleaned = filesToBeCleaned;
	}

	public List<String> getFilesToBeCleaned() {
		return filesToBeCleaned;
	}
}
