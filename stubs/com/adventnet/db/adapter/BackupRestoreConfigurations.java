/* Stand-in for the maker's database backup class com.adventnet.db.adapter.BackupRestoreConfigurations: the
 * kinds of database backup (content, type and mode). */
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations {

	public enum BACKUP_CONTENT_TYPE { DUMP, BINARY }

	public enum BACKUP_TYPE { FULL_BACKUP, INCREMENTAL_BACKUP }

	public enum BACKUP_MODE { ONLINE_BACKUP, OFFLINE_BACKUP }
}
