/*
 * Names the AzureObjectWiseCounts table, whose columns hold a tracked count and an enabled count
 * per tenant and object type.
 */
package com.calvodex.rmp.tables;

public final class AZURE_OBJECT_WISE_COUNT
{
    public static final String TABLE_NAME = "AzureObjectWiseCounts";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String TRACKED_COUNT = "TRACKED_COUNT";
    public static final String ENABLED_COUNT = "ENABLED_COUNT";
}
