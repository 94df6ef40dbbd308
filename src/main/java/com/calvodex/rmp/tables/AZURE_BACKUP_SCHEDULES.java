/*
 * Names the AzureBackupSchedules table and its TENANT_ID, SCHEDULER_ID and BACKUP_TYPE columns as
 * constants.
 */
package com.calvodex.rmp.tables;

public class AZURE_BACKUP_SCHEDULES
{
    public static final String TABLE_NAME = "AzureBackupSchedules";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String SCHEDULER_ID = "SCHEDULER_ID";
    public static final String BACKUP_TYPE = "BACKUP_TYPE";
}
