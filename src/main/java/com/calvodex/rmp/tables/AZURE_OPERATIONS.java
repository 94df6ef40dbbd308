/*
 * Names the AzureOperations table and its columns for tenant, operation id and type, object count,
 * start time, duration, status with a message, initiator and details.
 */
package com.calvodex.rmp.tables;

public final class AZURE_OPERATIONS
{
    public static final String TABLE_NAME = "AzureOperations";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String OPERATION_ID = "OPERATION_ID";
    public static final String OPERATION_TYPE = "OPERATION_TYPE";
    public static final String OBJECT_COUNT = "OBJECT_COUNT";
    public static final String START_TIME = "START_TIME";
    public static final String DURATION = "DURATION";
    public static final String STATUS = "STATUS";
    public static final String STATUS_MSG = "STATUS_MSG";
    public static final String INITIATOR = "INITIATOR";
    public static final String OPERATION_DETAILS = "OPERATION_DETAILS";
}
