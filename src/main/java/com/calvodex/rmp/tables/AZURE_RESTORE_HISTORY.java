/*
 * Names the azurerestorehistory store and its per-object restore columns, and builds
 * tenant-specific and all-tenant names from the base name.
 */
package com.calvodex.rmp.tables;

public class AZURE_RESTORE_HISTORY
{
    public static final String TABLE_NAME = "azurerestorehistory_";
    public static final String OPERATION_ID = "OPERATION_ID";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String RESTORE_STATUS = "RESTORE_STATUS";
    public static final String RESTORED_ATTRIBUTES="RESTORED_ATTRIBUTES";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String BEFORE_RESTORE_VALUE = "BEFORE_RESTORE_VALUE";
    public static final String AFTER_RESTORE_VALUE = "AFTER_RESTORE_VALUE";
    public static final String ERROR_MSG = "ERROR_MSG";
    /**
     * TABLE_NAME already ends in an underscore and another is added, so tenant 7 gives
     * azurerestorehistory__7 with two underscores.
     */
    public static String getIndexName(long tenantId) {
        return TABLE_NAME+"_"+tenantId;
    }

    /**
     * Gives azurerestorehistory__*, also with two underscores, which matches the prefix of every
     * tenant name from the overload above.
     */
    public static String getIndexName() {
        return TABLE_NAME+"_*";
    }
}
