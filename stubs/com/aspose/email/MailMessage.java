/* Stand-in for Aspose.Email's com.aspose.email.MailMessage (commercial library, not on Maven Central):
 * a MIME mail message. Reading and writing MIME is handed on to javax.mail; the message is held as
 * its parts (addresses, bodies, attachments, inline resources, alternate views). */
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

public class MailMessage {

    private static final Session SESSION = Session.getInstance(new Properties());

    private String subject;
    private MailAddress from;
    private MailAddress sender;
    private MailAddressCollection to = new MailAddressCollection();
    private MailAddressCollection cc = new MailAddressCollection();
    private MailAddressCollection bcc = new MailAddressCollection();
    private String body;
    private String htmlBody;
    private Date date;
    private final List<Attachment> attachments = new ArrayList<>();
    private final LinkedResourceCollection linkedResources = new LinkedResourceCollection();
    private final List<AlternateView> alternateViews = new ArrayList<>();
    /**
     * load never fills this collection, so a message read by load has no headers here.
     * Aspose.Email's MailMessage exposes the headers it read from the message.
     */
    private final HeaderCollection headers = new HeaderCollection();

    public MailMessage() {
    }

    /** Reads a MIME message (.eml). */
    public static MailMessage load(InputStream in) {
        try {
            MimeMessage mime = new MimeMessage(SESSION, in);
            MailMessage message = new MailMessage();
            message.subject = mime.getSubject();
            message.date = mime.getSentDate();
            Address[] fromAddresses = mime.getFrom();
            if (fromAddresses != null && fromAddresses.length > 0 && fromAddresses[0] instanceof InternetAddress) {
                message.from = MailAddress.from((InternetAddress) fromAddresses[0]);
            }
            message.to = addresses(mime.getRecipients(Message.RecipientType.TO));
            message.cc = addresses(mime.getRecipients(Message.RecipientType.CC));
            message.bcc = addresses(mime.getRecipients(Message.RecipientType.BCC));
            message.read(mime, false);
            return message;
        } catch (MessagingException | IOException e) {
            throw new IllegalArgumentException("Not a readable MIME message: " + e.getMessage(), e);
        }
    }

    public static MailMessage load(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return load(in);
        }
    }

    private static MailAddressCollection addresses(Address[] addresses) {
        MailAddressCollection collection = new MailAddressCollection();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address instanceof InternetAddress) {
                    collection.add(MailAddress.from((InternetAddress) address));
                }
            }
        }
        return collection;
    }

    private void read(Part part, boolean inRelated) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                read(multipart.getBodyPart(i), part.isMimeType("multipart/related"));
            }
            return;
        }
        String contentId = part instanceof MimeBodyPart ? ((MimeBodyPart) part).getContentID() : null;
        if (contentId != null) {
            contentId = contentId.replaceAll("^<|>$", "");
        }
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.isMimeType("message/rfc822")
                || (part.getFileName() != null && !inRelated);
        if (!attached && part.isMimeType("text/plain") && body == null) {
            body = text(part);
        } else if (!attached && part.isMimeType("text/html") && htmlBody == null) {
            htmlBody = text(part);
        } else if (!attached && part.isMimeType("text/calendar")) {
            alternateViews.add(new AlternateView(text(part), part.getContentType(), null));
        } else if (!attached && (inRelated || contentId != null)) {
            LinkedResource resource = new LinkedResource(part.getInputStream().readAllBytes(), part.getContentType(), contentId);
            String[] disposition = part.getHeader("Content-Disposition");
            if (disposition != null) {
                resource.getHeaders().add("Content-Disposition", disposition[0]);
            }
            linkedResources.add(resource);
        } else {
            attachments.add(new Attachment(part.getFileName(), contentId, part.getContentType(), part.getInputStream().readAllBytes()));
        }
    }

    private static String text(Part part) throws MessagingException, IOException {
        Object content = part.getContent();
        if (content instanceof String) {
            return (String) content;
        }
        String charset = new javax.mail.internet.ContentType(part.getContentType()).getParameter("charset");
        return new String(part.getInputStream().readAllBytes(), charset == null ? Charset.forName("UTF-8") : Charset.forName(charset));
    }

    public String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    /** The From address, or the sender when no From was set. */
    public MailAddress getFrom() {
        return from != null ? from : sender;
    }

    public void setSender(MailAddress sender) {
        this.sender = sender;
    }

    public MailAddressCollection getTo() {
        return to;
    }

    public void setTo(MailAddressCollection to) {
        this.to = to;
    }

    public MailAddressCollection getCC() {
        return cc;
    }

    public void setCC(MailAddressCollection cc) {
        this.cc = cc;
    }

    public MailAddressCollection getBcc() {
        return bcc;
    }

    public void setBcc(MailAddressCollection bcc) {
        this.bcc = bcc;
    }

    public boolean isBodyHtml() {
        return htmlBody != null;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getBody() {
        return body;
    }

    void setBody(String body) {
        this.body = body;
    }

    /** 1 for an HTML body, 0 for plain text. */
    public int getBodyType() {
        return isBodyHtml() ? 1 : 0;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public LinkedResourceCollection getLinkedResources() {
        return linkedResources;
    }

    public void addAlternateView(AlternateView view) {
        alternateViews.add(view);
    }

    List<AlternateView> getAlternateViews() {
        return alternateViews;
    }

    HeaderCollection getHeaders() {
        return headers;
    }

    Date getDate() {
        return date;
    }

    void setDate(Date date) {
        this.date = date;
    }

    /** Writes the message as MIME (.eml). */
    void writeTo(OutputStream out) throws Exception {
        MimeMessage mime = new MimeMessage(SESSION);
        if (subject != null) {
            mime.setSubject(subject, "UTF-8");
        }
        if (getFrom() != null && !getFrom().getAddress().isEmpty()) {
            mime.setFrom(getFrom().toInternetAddress());
        }
        setRecipients(mime, Message.RecipientType.TO, to);
        setRecipients(mime, Message.RecipientType.CC, cc);
        setRecipients(mime, Message.RecipientType.BCC, bcc);
        mime.setSentDate(date != null ? date : new Date());
        for (String[] header : headers.entries()) {
            String name = header[0].toLowerCase(Locale.ROOT);
            if (!name.startsWith("content-") && !name.equals("mime-version") && mime.getHeader(header[0]) == null) {
                mime.addHeader(header[0], header[1]);
            }
        }
        if (attachments.isEmpty()) {
            fillBody(mime);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart bodyPart = new MimeBodyPart();
            fillBody(bodyPart);
            mixed.addBodyPart(bodyPart);
            for (Attachment attachment : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getContent(), attachment.getMediaType())));
                part.setDisposition(Part.ATTACHMENT);
                if (attachment.getName() != null) {
                    part.setFileName(attachment.getName());
                }
                if (attachment.getContentId() != null) {
                    part.setContentID("<" + attachment.getContentId() + ">");
                }
                mixed.addBodyPart(part);
            }
            mime.setContent(mixed);
        }
        mime.saveChanges();
        mime.writeTo(out);
    }

    private static void setRecipients(MimeMessage mime, Message.RecipientType type, MailAddressCollection addresses) throws Exception {
        List<Address> list = new ArrayList<>();
        for (MailAddress address : addresses) {
            if (!address.getAddress().isEmpty()) {
                list.add(address.toInternetAddress());
            }
        }
        if (!list.isEmpty()) {
            mime.setRecipients(type, list.toArray(new Address[0]));
        }
    }

    private interface BodyWriter {
        void fill(MimePart part) throws MessagingException;
    }

    /** Fills target with the body: plain text, HTML (with its inline resources in
     *  multipart/related) and alternate views, several of them in multipart/alternative. */
    private void fillBody(MimePart target) throws MessagingException {
        List<BodyWriter> views = new ArrayList<>();
        if (body != null || htmlBody == null) {
            views.add(part -> part.setText(body == null ? "" : body, "UTF-8"));
        }
        if (htmlBody != null && linkedResources.isEmpty()) {
            views.add(part -> part.setText(htmlBody, "UTF-8", "html"));
        } else if (htmlBody != null) {
            views.add(part -> {
                MimeMultipart related = new MimeMultipart("related");
                MimeBodyPart html = new MimeBodyPart();
                html.setText(htmlBody, "UTF-8", "html");
                related.addBodyPart(html);
                for (LinkedResource resource : linkedResources) {
                    MimeBodyPart inline = new MimeBodyPart();
                    inline.setDataHandler(new DataHandler(new ByteArrayDataSource(resource.getContent(), resource.getMediaType())));
                    inline.setDisposition(Part.INLINE);
                    if (resource.getContentId() != null) {
                        inline.setContentID("<" + resource.getContentId() + ">");
                    }
                    related.addBodyPart(inline);
                }
                part.setContent(related);
            });
        }
        for (AlternateView view : alternateViews) {
            views.add(part -> part.setDataHandler(new DataHandler(new ByteArrayDataSource(view.getContent().getBytes(Charset.forName("UTF-8")), view.getMediaType()))));
        }
        if (views.size() == 1) {
            views.get(0).fill(target);
            return;
        }
        MimeMultipart alternative = new MimeMultipart("alternative");
        for (BodyWriter view : views) {
            MimeBodyPart part = new MimeBodyPart();
            view.fill(part);
            alternative.addBodyPart(part);
        }
        target.setContent(alternative);
    }

    byte[] toBytes() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            writeTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the message as MIME: " + e.getMessage(), e);
        }
    }

    static MailMessage fromBytes(byte[] bytes) {
        return load(new ByteArrayInputStream(bytes));
    }
}
