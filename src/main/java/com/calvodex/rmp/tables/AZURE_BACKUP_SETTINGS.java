/*
 * Names the AzureBackupSettings table and its columns. Incremental and full backups each have
 * their own frequency, timings and weekly mask columns. Alongside these sit a main and an archive
 * repository id, the next sync time, an enabled flag and the dynamic-group exclusion flag, all
 * tied to a TENANT_ID column.
 */
package com.calvodex.rmp.tables;

public class AZURE_BACKUP_SETTINGS
{
    public static final String TABLE_NAME = "AzureBackupSettings";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String INCREMENTAL_BACKUP_FREQUENCY = "INCREMENTAL_BACKUP_FREQUENCY";
    public static final String FULL_BACKUP_FREQUENCY = "FULL_BACKUP_FREQUENCY";
    public static final String INCREMENTAL_TIMINGS = "INCREMENTAL_TIMINGS";
    public static final String FULL_TIMINGS = "FULL_TIMINGS";
    public static final String WEEKLY_INCREMENTAL_MASK = "WEEKLY_INCREMENTAL_MASK";
    public static final String WEEKLY_FULL_MASK = "WEEKLY_FULL_MASK";
    public static final String REPOSITORY_ID = "REPOSITORY_ID";
    public static final String ARCHIVE_REPOSITORY_ID = "ARCHIVE_REPOSITORY_ID";
    public static final String NEXT_SYNC_TIME = "NEXT_SYNC_TIME";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String EXCLUDE_DYNAMIC_GROUP_MEMBER = "EXCLUDE_DYNAMIC_GROUP_MEMBER";
}
