/* Stand-in for Aspose.Email's com.aspose.email.Attachment (commercial library, not on Maven Central):
 * one attachment of a mail message, its content held in memory. */
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Attachment {

    private final String name;
    private final String contentId;
    private final String mediaType;
    private final byte[] content;

    Attachment(String name, String contentId, String mediaType, byte[] content) {
        this.name = name;
        this.contentId = contentId;
        this.mediaType = mediaType == null ? "application/octet-stream" : mediaType;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContentId() {
        return contentId;
    }

    /** True when the attachment is itself a mail message (message/rfc822). */
    public boolean isEmbeddedMessage() {
        return mediaType.toLowerCase().startsWith("message/rfc822");
    }

    public InputStream getContentStream() {
        return new ByteArrayInputStream(content);
    }

    String getMediaType() {
        return mediaType;
    }

    byte[] getContent() {
        return content;
    }
}
