/*
 * Names the lowercase azureobjbackupdata store and its fields, and derives tenant-specific names
 * from the base name with the two getIndexName overloads.
 */
package com.calvodex.rmp.tables;

public final class AZURE_OBJ_BACKUP_DATA
{
    public static final String TABLE_NAME = "azureobjbackupdata";
    public static final String ATTR_LIST = "ATTR_LIST";
    public static final String BACKUP_ID = "BACKUP_ID";
    public static final String CHANGE_TYPE = "CHANGE_TYPE";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String BACKUP_DATA = "BACKUP_DATA";
    public static final String IS_FULL_BACKUP = "IS_FULL_BACKUP";

    /**
     * Joins the base name, tenant id and full backup id with underscores; for example, tenant 5
     * and backup 12 give azureobjbackupdata_5_12.
     */
    public static String getIndexName(long tenantId,long fullBackupId) {
        return TABLE_NAME + "_" + tenantId + "_" +fullBackupId;
    }

    /**
     * Uses the same prefix but ends in a literal asterisk in place of the backup id, giving
     * azureobjbackupdata_5_* for tenant 5, shaped as a wildcard over every name the two-argument
     * form yields for that tenant.
     */
    public static String getIndexName(long tenantId) {
        return TABLE_NAME + "_" + tenantId + "_*";
    }

}
