/*
 * Holds the ADAzureAttributes table name and its column names as string constants, so queries
 * refer to them instead of repeating the literals.
 */
package com.calvodex.rmp.tables;

public final class AD_AZURE_ATTRIBUTE_DETAILS {

    public static final String TABLE_NAME = "ADAzureAttributes";

    public static final String ATTRIB_ID = "ATTRIB_ID";

    public static final String ATTRIB_NAME = "ATTRIB_NAME";

    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    public static final String IS_RANGED = "IS_RANGED";

}
