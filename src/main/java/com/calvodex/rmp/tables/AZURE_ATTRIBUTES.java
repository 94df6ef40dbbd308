/*
 * Names the AzureAttributes table and its six columns as string constants for building queries,
 * with each column constant's value equal to its own name.
 */
package com.calvodex.rmp.tables;

public final class AZURE_ATTRIBUTES {
    public static final String TABLE_NAME = "AzureAttributes";
    public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public static final String INTERNAL_NAME = "INTERNAL_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String TYPE = "TYPE";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String READ_ONLY = "READ_ONLY";

}
