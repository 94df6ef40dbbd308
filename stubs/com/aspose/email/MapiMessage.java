/* Stand-in for Aspose.Email's com.aspose.email.MapiMessage (commercial library, not on Maven Central):
 * a MAPI message held in memory, convertible to and from a MIME MailMessage (javax.mail does the
 * MIME work). */
package com.aspose.email;

import java.io.InputStream;
import java.util.Date;

public class MapiMessage extends MapiMessageItemBase {

    private boolean readReceiptRequested;
    private String replyTo;

    public MapiMessage() {
        messageClass = "IPM.Note";
    }

    public static MapiMessage fromMailMessage(MailMessage mail) {
        MapiMessage message = new MapiMessage();
        message.subject = mail.getSubject();
        if (mail.isBodyHtml()) {
            message.setBodyContent(mail.getHtmlBody(), 1);
        } else {
            message.setBodyContent(mail.getBody(), 0);
        }
        message.sender = mail.getFrom();
        message.clientSubmitTime = mail.getDate();
        addRecipients(message, mail.getTo(), MapiRecipientType.MAPI_TO);
        addRecipients(message, mail.getCC(), MapiRecipientType.MAPI_CC);
        addRecipients(message, mail.getBcc(), MapiRecipientType.MAPI_BCC);
        for (Attachment attachment : mail.getAttachments()) {
            byte[] content = attachment.getContent();
            if (attachment.isEmbeddedMessage()) {
                message.attachments.add(attachment.getName(), fromMailMessage(MailMessage.fromBytes(content)));
            } else {
                message.attachments.add(attachment.getName(), content);
                message.attachments.get(message.attachments.size() - 1).setProperty(new PidTagPropertyDescriptor(0x370E001FL), attachment.getMediaType());
            }
        }
        for (LinkedResource resource : mail.getLinkedResources()) {
            message.attachments.add(resource.getContentId(), resource.getContent());
            message.attachments.get(message.attachments.size() - 1).setInline(resource.getMediaType(), resource.getContentId());
        }
        for (String[] header : mail.getHeaders().entries()) {
            message.headers.add(header[0], header[1]);
        }
        if (mail.getHeaders().get("X-Message-Class") != null) {
            message.messageClass = mail.getHeaders().get("X-Message-Class");
        }
        message.alternateViews.addAll(mail.getAlternateViews());
        return message;
    }

    private static void addRecipients(MapiMessage message, MailAddressCollection addresses, int type) {
        if (addresses != null) {
            for (MailAddress address : addresses) {
                message.recipients.add(address.getAddress(), address.getDisplayName(), type);
            }
        }
    }

    /** Reads a message saved by a MAPI item's save (its MIME form). */
    public static MapiMessage fromStream(InputStream in) {
        // Aspose.Email's fromStream reads an Outlook .msg file; this stub parses MIME instead, so
        // a real .msg stream does not load here.
        return fromMailMessage(MailMessage.load(in));
    }

    public MailMessage toMailMessage(MailConversionOptions options) {
        // The options are ignored in this stub, while Aspose.Email uses them to steer the
        // conversion.
        return toMail();
    }

    /** The item the message stands for: a calendar item when it carries a meeting request made by
     *  Appointment, else the message itself. */
    public MapiMessageItemBase toMapiMessageItem() {
        // Aspose.Email picks the item type from the message class, so tasks and contacts come back
        // typed; this stub only ever returns a calendar or the message itself.
        for (AlternateView view : alternateViews) {
            if (view.appointment != null) {
                MapiCalendar calendar = new MapiCalendar(view.appointment);
                copyTo(calendar);
                return calendar;
            }
        }
        return this;
    }

    public MapiRecipientCollection getRecipients() {
        return recipients;
    }

    public void setClientSubmitTime(Date time) {
        clientSubmitTime = time;
    }

    public void setDeliveryTime(Date time) {
        deliveryTime = time;
    }

    public void setHeaders(HeaderCollection headers) {
        for (String[] header : headers.entries()) {
            this.headers.add(header[0], header[1]);
        }
    }

    public void setReadReceiptRequested(boolean requested) {
        readReceiptRequested = requested;
    }

    /** The names of the reply recipients (PR_REPLY_RECIPIENT_NAMES). */
    public void setReplyTo(String names) {
        replyTo = names;
    }

    @Override
    MailMessage toMail() {
        MailMessage mail = super.toMail();
        if (readReceiptRequested && mail.getFrom() != null && !mail.getFrom().getAddress().isEmpty()) {
            mail.getHeaders().add("Disposition-Notification-To", mail.getFrom().getAddress());
        }
        return mail;
    }
}
