/* Stand-in for Aspose.Email's com.aspose.email.ContentDisposition (commercial library, not on Maven
 * Central): a parsed Content-Disposition header, handed on to javax.mail. */
package com.aspose.email;

import javax.mail.internet.ParseException;

public class ContentDisposition {

    private final javax.mail.internet.ContentDisposition disposition;

    public ContentDisposition(String header) throws ParseException {
        disposition = new javax.mail.internet.ContentDisposition(header);
    }

    /** The filename parameter, or null. */
    public String getFileName() {
        return disposition.getParameter("filename");
    }
}
