/* Stand-in for Aspose.Email's com.aspose.email.MailConversionOptions (commercial library, not on
 * Maven Central): options of the MAPI-to-MIME conversion. This stand-in always keeps embedded
 * messages as message/rfc822 parts and never writes TNEF, so both options are only recorded. */
package com.aspose.email;

public class MailConversionOptions {

    private boolean preserveEmbeddedMessageFormat;
    private boolean convertAsTnef;

    public void setPreserveEmbeddedMessageFormat(boolean preserve) {
        preserveEmbeddedMessageFormat = preserve;
    }

    public void setConvertAsTnef(boolean convertAsTnef) {
        this.convertAsTnef = convertAsTnef;
    }
}
