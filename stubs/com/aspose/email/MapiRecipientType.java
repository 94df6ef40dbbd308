/* Stand-in for Aspose.Email's com.aspose.email.MapiRecipientType (commercial library, not on Maven
 * Central): the recipient kinds, with the values of MAPI's PR_RECIPIENT_TYPE. */
package com.aspose.email;

public final class MapiRecipientType {

    public static final int MAPI_TO = 1;
    public static final int MAPI_CC = 2;
    public static final int MAPI_BCC = 3;

    private MapiRecipientType() {
    }
}
