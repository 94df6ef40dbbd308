/*
 * Names the lowercase azurerelationsbackupdata store and its fields. Each relation records forward
 * and backward objects by id, GUID and name. The getIndexName overloads derive tenant-specific
 * names the same way as the object backup data.
 */
package com.calvodex.rmp.tables;

public final class AZURE_RELATIONS_BACKUP_DATA
{
    public static final String TABLE_NAME = "azurerelationsbackupdata";
    public static final String BACKUP_ID = "BACKUP_ID";
    public static final String RELATION_TYPE = "RELATION_TYPE";
    public static final String RELATION_CHANGE_TYPE = "RELATION_CHANGE_TYPE";
    public static final String FORWARD_OBJECT_ID = "FORWARD_OBJECT_ID";
    public static final String FORWARD_OBJECT_GUID = "FORWARD_OBJECT_GUID";
    public static final String FORWARD_OBJECT_NAME = "FORWARD_OBJECT_NAME";
    public static final String BACKWARD_OBJECT_ID = "BACKWARD_OBJECT_ID";
    public static final String BACKWARD_OBJECT_GUID = "BACKWARD_OBJECT_GUID";
    public static final String BACKWARD_OBJECT_NAME = "BACKWARD_OBJECT_NAME";
    public static final String IS_FULL_BACKUP = "IS_FULL_BACKUP";
    /**
     * Joins the base name, tenant id and full backup id with underscores; for example, tenant 5
     * and backup 12 give azurerelationsbackupdata_5_12.
     */
    public static String getIndexName(long tenantId,long fullBackupId) {
        return TABLE_NAME + "_" + tenantId + "_" +fullBackupId;
    }

    /**
     * Replaces the backup id with a literal asterisk, giving azurerelationsbackupdata_5_* for
     * tenant 5.
     */
    public static String getIndexName(long tenantId) {
        return TABLE_NAME + "_" + tenantId + "_*";
    }
}
