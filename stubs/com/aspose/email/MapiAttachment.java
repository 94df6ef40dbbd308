/* Stand-in for Aspose.Email's com.aspose.email.MapiAttachment (commercial library, not on Maven
 * Central): one attachment of a MAPI item, either file content or an embedded message. Of the
 * properties set on it, the file names (PR_ATTACH_LONG_FILENAME, PR_ATTACH_FILENAME), media type
 * (PR_ATTACH_MIME_TAG), content id (PR_ATTACH_CONTENT_ID) and hidden flag (PR_ATTACHMENT_HIDDEN) are
 * what the written message uses; all are kept. */
package com.aspose.email;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapiAttachment {

    private String name;
    private final byte[] data;
    private final MapiMessage embeddedMessage;
    private String mediaType;
    private String contentId;
    private boolean hidden;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    MapiAttachment(String name, byte[] data, MapiMessage embeddedMessage) {
        this.name = name;
        this.data = data;
        this.embeddedMessage = embeddedMessage;
    }

    public void setProperty(PropertyDescriptor descriptor, Object value) {
        properties.put(descriptor.key(), value);
        if (!(descriptor instanceof PidTagPropertyDescriptor)) {
            return;
        }
        switch (((PidTagPropertyDescriptor) descriptor).getId()) {
            case 0x3707: case 0x3704: if (value instanceof String && !((String) value).isEmpty()) { name = (String) value; } break;
            case 0x370E: mediaType = String.valueOf(value); break;
            case 0x3712: contentId = String.valueOf(value); break;
            case 0x7FFE: hidden = Boolean.TRUE.equals(value); break;
            default: break;
        }
    }

    String getName() {
        return name;
    }

    byte[] getData() {
        return data;
    }

    MapiMessage getEmbeddedMessage() {
        return embeddedMessage;
    }

    String getMediaType() {
        return mediaType;
    }

    String getContentId() {
        return contentId;
    }

    boolean isHidden() {
        return hidden;
    }

    void setInline(String mediaType, String contentId) {
        this.mediaType = mediaType;
        this.contentId = contentId;
        this.hidden = true;
    }
}
