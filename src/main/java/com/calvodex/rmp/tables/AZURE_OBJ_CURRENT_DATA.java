/*
 * Names the AzureObjCurrentData table and its columns. The table has no tenant column, and its
 * name is made tenant-specific by getTableName instead.
 */
package com.calvodex.rmp.tables;

public final class AZURE_OBJ_CURRENT_DATA
{
    public static final String TABLE_NAME = "AzureObjCurrentData";

    /**
     * Appends an underscore and the tenant id to the base name; for example, tenant 42 gives
     * AzureObjCurrentData_42.
     */
    public static String getTableName(long tenantId) {
        return TABLE_NAME +"_"+tenantId;
    }

    public static final String BACKUP_ID = "BACKUP_ID";
    public static final String CHANGE_TYPE = "CHANGE_TYPE";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String CHANGE_DATA = "CHANGE_DATA";
    public static final String CHANGE_MASK = "CHANGE_MASK";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String DELETED_TIME = "DELETED_TIME"; //to hold time at which the object is deleted from the cloud application.
}
