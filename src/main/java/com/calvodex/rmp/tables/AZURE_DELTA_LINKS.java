/*
 * Names the AzureDeltaLinks table, whose columns hold a delta link per tenant and backup entity
 * under a unique id.
 */
package com.calvodex.rmp.tables;

public final class AZURE_DELTA_LINKS
{
    public static final String TABLE_NAME = "AzureDeltaLinks";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String BACKUP_ENTITY = "BACKUP_ENTITY";
    public static final String DELTA_LINK = "DELTA_LINK";
}
