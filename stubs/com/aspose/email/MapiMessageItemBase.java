/* Stand-in for Aspose.Email's com.aspose.email.MapiMessageItemBase (commercial library, not on Maven
 * Central): what MAPI items (messages, calendar items, tasks) share: subject, body, sender,
 * recipients, attachments and MAPI properties, all held in memory. Of the tagged properties set on
 * an item, the subject, message class, sender, times and bodies are also what its MIME form uses. */
package com.aspose.email;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.aspose.email.system.DateTime;

public abstract class MapiMessageItemBase {

    String subject;
    String body;
    /** 0 plain text, 1 HTML, 2 RTF (kept as text). */
    int bodyType;
    int sensitivity;
    long messageFlags;
    String messageClass;
    MailAddress sender;
    Date clientSubmitTime;
    Date deliveryTime;
    MapiAttachmentCollection attachments = new MapiAttachmentCollection();
    final MapiRecipientCollection recipients = new MapiRecipientCollection();
    final HeaderCollection headers = new HeaderCollection();
    final List<AlternateView> alternateViews = new ArrayList<>();
    /** Property key to {type, value}. */
    final Map<String, Object[]> properties = new LinkedHashMap<>();

    public void setBodyContent(String content, int bodyType) {
        this.body = content;
        this.bodyType = bodyType;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessageFlags(long messageFlags) {
        this.messageFlags = messageFlags;
    }

    public MapiAttachmentCollection getAttachments() {
        return attachments;
    }

    public String getBody() {
        return body;
    }

    public void setProperty(PropertyDescriptor descriptor, Object value) {
        properties.put(descriptor.key(), new Object[]{descriptor.type(), value});
        if (!(descriptor instanceof PidTagPropertyDescriptor)) {
            return;
        }
        switch (((PidTagPropertyDescriptor) descriptor).getId()) {
            case 0x0037: subject = String.valueOf(value); break;
            case 0x001A: messageClass = String.valueOf(value); break;
            case 0x0C1A: sender = new MailAddress(sender == null ? "" : sender.getAddress(), String.valueOf(value), true); break;
            case 0x0C1F: case 0x5D01:
                if (String.valueOf(value).contains("@")) {
                    sender = new MailAddress(String.valueOf(value), sender == null ? "" : sender.getDisplayName(), true);
                }
                break;
            case 0x0039: clientSubmitTime = date(value); break;
            case 0x0E06: deliveryTime = date(value); break;
            case 0x1000: if (body == null || bodyType == 0) { body = String.valueOf(value); bodyType = 0; } break;
            case 0x1013:
                body = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
                bodyType = BodyContentType.Html;
                break;
            default: break;
        }
    }

    private static Date date(Object value) {
        return value instanceof DateTime ? ((DateTime) value).toJava() : value instanceof Date ? (Date) value : null;
    }

    /** The byte form of the value set for the tag, or null when none is set. */
    public byte[] getPropertyBytes(long tag) {
        Object[] property = properties.get(new PidTagPropertyDescriptor(tag).key());
        return property == null ? null : MapiProperty.encode(property[1], (Integer) property[0]);
    }

    /** The item as a MIME message. */
    MailMessage toMail() {
        MailMessage mail = new MailMessage();
        mail.setSubject(subject);
        if (bodyType == BodyContentType.Html) {
            mail.setHtmlBody(body);
        } else {
            mail.setBody(body);
        }
        mail.setSender(sender);
        for (MapiRecipient recipient : recipients) {
            MailAddressCollection list = recipient.getRecipientType() == MapiRecipientType.MAPI_CC ? mail.getCC()
                    : recipient.getRecipientType() == MapiRecipientType.MAPI_BCC ? mail.getBcc() : mail.getTo();
            list.add(recipient.toMailAddress());
        }
        mail.setDate(clientSubmitTime != null ? clientSubmitTime : deliveryTime);
        for (String[] header : headers.entries()) {
            mail.getHeaders().add(header[0], header[1]);
        }
        if (messageClass != null) {
            mail.getHeaders().add("X-Message-Class", messageClass);
        }
        for (MapiAttachment attachment : attachments) {
            if (attachment.getEmbeddedMessage() != null) {
                mail.getAttachments().add(new Attachment(attachment.getName(), attachment.getContentId(), "message/rfc822",
                        attachment.getEmbeddedMessage().toMail().toBytes()));
            } else if (attachment.isHidden() && attachment.getContentId() != null && bodyType == BodyContentType.Html) {
                mail.getLinkedResources().add(new LinkedResource(attachment.getData(),
                        attachment.getMediaType() == null ? "application/octet-stream" : attachment.getMediaType(), attachment.getContentId()));
            } else {
                mail.getAttachments().add(new Attachment(attachment.getName(), attachment.getContentId(), attachment.getMediaType(),
                        attachment.getData() == null ? new byte[0] : attachment.getData()));
            }
        }
        for (AlternateView view : alternateViews) {
            mail.addAlternateView(view);
        }
        return mail;
    }

    /** Copies what every item has into another item. */
    void copyTo(MapiMessageItemBase item) {
        item.subject = subject;
        item.body = body;
        item.bodyType = bodyType;
        item.sensitivity = sensitivity;
        item.messageFlags = messageFlags;
        item.messageClass = messageClass;
        item.sender = sender;
        item.clientSubmitTime = clientSubmitTime;
        item.deliveryTime = deliveryTime;
        item.attachments = attachments;
        item.recipients.addAll(recipients);
        item.properties.putAll(properties);
    }
}
