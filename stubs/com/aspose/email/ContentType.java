/* Stand-in for Aspose.Email's com.aspose.email.ContentType (commercial library, not on Maven
 * Central): a parsed Content-Type header, handed on to javax.mail. */
package com.aspose.email;

import javax.mail.internet.ParseException;

public class ContentType {

    private final javax.mail.internet.ContentType contentType;

    public ContentType(String header) throws ParseException {
        contentType = new javax.mail.internet.ContentType(header);
    }

    /** The name parameter, or null. */
    public String getName() {
        return contentType.getParameter("name");
    }
}
