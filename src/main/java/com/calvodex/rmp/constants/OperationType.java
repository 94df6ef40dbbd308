/*
 * Names the kinds of operation, with no ids or behaviour attached.
 */
package com.calvodex.rmp.constants;

public enum OperationType {
	Backup, Restore, Rollback, Recycle, Revert, FullBackup, Retention, Export, BackupArchive, DeindexArchive, IndexArchive, DCFullBackup
}
