/*
 * Names the AzureRelationsCurrentData table and its columns. Unlike the backup form, relations
 * here carry ids and names but no GUIDs, and the table name gets a tenant suffix from
 * getTableName.
 */
package com.calvodex.rmp.tables;

public final class AZURE_RELATIONS_CURRENT_DATA
{
    public static final String TABLE_NAME = "AzureRelationsCurrentData";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String BACKUP_ID = "BACKUP_ID";
    public static final String RELATION_TYPE = "RELATION_TYPE";
    public static final String RELATION_CHANGE_TYPE = "RELATION_CHANGE_TYPE";
    public static final String FORWARD_OBJECT_ID = "FORWARD_OBJECT_ID";
    public static final String FORWARD_OBJECT_NAME = "FORWARD_OBJECT_NAME";
    public static final String BACKWARD_OBJECT_ID = "BACKWARD_OBJECT_ID";
    public static final String BACKWARD_OBJECT_NAME = "BACKWARD_OBJECT_NAME";

    /**
     * Appends an underscore and the tenant id; for example, tenant 42 gives
     * AzureRelationsCurrentData_42.
     */
    public static String getTableName(long tenantId) {
        return TABLE_NAME +"_"+tenantId;
    }
}
