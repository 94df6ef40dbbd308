/* Stand-in for Aspose.Email's com.aspose.email.LinkedResource (commercial library, not on Maven
 * Central): an inline part of an HTML body (such as an image) addressed by its Content-ID, its
 * content held in memory. */
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinkedResource {

    private final byte[] content;
    private final HeaderCollection headers = new HeaderCollection();
    private String contentId;

    public LinkedResource(InputStream content) throws IOException {
        this(content, "application/octet-stream");
    }

    public LinkedResource(InputStream content, String mediaType) throws IOException {
        this(content.readAllBytes(), mediaType, null);
    }

    LinkedResource(byte[] content, String mediaType, String contentId) {
        this.content = content;
        this.contentId = contentId;
        headers.add("Content-Type", mediaType);
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /** The part's MIME headers (content-type, and content-disposition when it has one). */
    public HeaderCollection getHeaders() {
        return headers;
    }

    public InputStream getContentStream() {
        return new ByteArrayInputStream(content);
    }

    byte[] getContent() {
        return content;
    }

    String getMediaType() {
        return headers.get("content-type");
    }
}
