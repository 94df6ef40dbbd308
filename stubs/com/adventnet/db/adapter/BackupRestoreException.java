/* Stand-in for the maker's database backup class com.adventnet.db.adapter.BackupRestoreException: a database
 * backup or restore that failed. */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

	public BackupRestoreException(String message) {
		super(message);
	}

	public BackupRestoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
