/* Stand-in for Aspose.Email's com.aspose.email.BodyContentType (commercial library, not on Maven
 * Central): the body types that MapiMessageItemBase.setBodyContent takes. */
package com.aspose.email;

public final class BodyContentType {

    public static final int Html = 1;

    private BodyContentType() {
    }
}
