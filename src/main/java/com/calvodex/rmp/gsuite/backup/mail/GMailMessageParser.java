/*
 * Handles each Gmail message that a batch request returns, choosing what to do from the format
 * last passed to setFormat. For raw-format responses, it stores the message through the native
 * storage layer, parses it with Aspose MailMessage and indexes a search document. For
 * minimal-format responses, it only records the history id and labels in a map keyed by message
 * id, which callers read with getHistoryId and drain with removeModifiedMessage. Every non-null
 * message advances the backup thread's history id.
 */
package com.calvodex.rmp.gsuite.backup.mail;

import com.aspose.email.Attachment;
import com.aspose.email.ContentDisposition;
import com.aspose.email.ContentType;
import com.aspose.email.LinkedResource;
import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.google.api.services.gmail.model.Message;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GMailMessageParser extends GRequestUtil.GCallback<Message> {

    private final GMailBackupThread mailBackupThread;
    /**
     * Read on each onSuccess call and compared case-insensitively; a value matching neither raw
     * nor minimal format leaves onSuccess doing nothing but the history id update.
     */
    private String format;
    /**
     * Each value holds "historyId" and "labels"; an entry stays until removeModifiedMessage is
     * called or a raw parse of the same id succeeds.
     */
    private final ConcurrentHashMap<String, HashMap<String, Object>> modifiedMessages = new ConcurrentHashMap<>();

    /**
     * Sets the callback instance that would receive the response given to the requests. It is associated with the backup thread.
     *
     * @param mailBackupThread The backup thread that this instance is associated with.
     */
    GMailMessageParser(GMailBackupThread mailBackupThread) {
        this.mailBackupThread = mailBackupThread;
        format = mailBackupThread.RAW_FORMAT;
    }

    /**
     * Sets the format in which the messages are requested. Depending on the format, the messages are handled accordingly when
     * {@link #onSuccess} called.
     *
     * @param format The format in which the messages are requested.
     */
    public void setFormat(String format) {

        this.format = format;
    }

    @Override
    public void onSuccess(Message message) {

        // When retentionCheck returns true the message is neither parsed nor recorded, yet the
        // history id update below still runs for it.
        if (message != null && !mailBackupThread.retentionCheck(message)) {
            if (format.equalsIgnoreCase(mailBackupThread.RAW_FORMAT)) {
                parseMessage(message);
            } else if (format.equalsIgnoreCase(mailBackupThread.MINIMAL_FORMAT)) {
                parseModifiedMessage(message);
            }
        }
        if (message != null) {
            mailBackupThread.setHistoryId(message.getHistoryId());
        }
    }

    private void parseModifiedMessage(Message message) {

        HashMap<String, Object> modifiedMessage = new HashMap<>();
        modifiedMessage.put("historyId", message.getHistoryId());
        // A null label list is stored as an empty list, so readers can cast the value to a list
        // without a null check.
        modifiedMessage.put("labels", message.getLabelIds() == null ? new ArrayList<>() : message.getLabelIds());
        modifiedMessages.put(message.getId(), modifiedMessage);
    }

    public BigInteger getHistoryId(String messageId) {

        // Throws NullPointerException if no minimal-format response recorded this id or it was
        // already removed; toString lets the stored value be of any numeric type.
        return new BigInteger(modifiedMessages.get(messageId).get("historyId").toString());
    }

    public HashMap<String,Object> removeModifiedMessage(String messageId) {

        // Returns null when the id has no entry.
        return modifiedMessages.remove(messageId);
    }

    private void parseMessage(Message message) {

        try {
            long backupIdentifier = mailBackupThread.backupCollector.getBackupIdentifier();
            HashMap<String, Object> source = new HashMap<>();

            String rawData = message.getRaw();
            // The raw string as returned by the API is Base64-encoded again (getBytes uses the
            // platform charset) before the native write; a result with errorMessage terminates the
            // thread and skips indexing.
            JSONObject writeResult = StorageManagedNative.writeData(mailBackupThread.backupCollector.getRepositoryId(), mailBackupThread.backupPath, Base64.getEncoder().encodeToString(rawData.getBytes()), mailBackupThread.backupCollector.getSecretKey());
            if (writeResult.has("errorMessage")) {
                GUtil.getLogger().logMessage("severe", mailBackupThread+ " Error while writing backup data - " + writeResult.get("errorMessage"));
                mailBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                return;
            }
            // The stored location goes into the document so the indexed entry points at the
            // written copy.
            source.put("file_path", writeResult.getString("FILE_PATH"));
            source.put("path_id", writeResult.getLong("PATH_ID"));

            // Gmail sends raw content in the URL-safe Base64 alphabet, which the Google client
            // decoder accepts.
            byte[] emailBytes = com.google.api.client.util.Base64.decodeBase64(rawData);
            MailMessage mailMessage = MailMessage.load(new ByteArrayInputStream(emailBytes));
            source.put("subject", mailMessage.getSubject());
            if (mailMessage.getFrom() != null) {
                MailAddress from = mailMessage.getFrom();
                HashMap<String, Object> fromAddressMap = new HashMap<>();
                fromAddressMap.put("display_name", from.getDisplayName());
                fromAddressMap.put("address", from.getAddress());
                source.put("from", fromAddressMap);
            }

            // To, CC and BCC each become a list of display_name/address maps; a null collection
            // leaves its key out of the document.
            if (mailMessage.getTo() != null) {
                ArrayList<HashMap<String, Object>> toAddressCollection = new ArrayList<>(mailMessage.getTo().size());
                for (MailAddress toAddress : mailMessage.getTo()) {
                    HashMap<String, Object> toAddressMap = new HashMap<>();
                    toAddressMap.put("display_name", toAddress.getDisplayName());
                    toAddressMap.put("address", toAddress.getAddress());
                    toAddressCollection.add(toAddressMap);
                }
                source.put("to", toAddressCollection);
            }

            if (mailMessage.getCC() != null) {
                ArrayList<HashMap<String, Object>> ccAddressCollection = new ArrayList<>(mailMessage.getCC().size());
                for (MailAddress ccAddress : mailMessage.getCC()) {
                    HashMap<String, Object> ccAddressMap = new HashMap<>();
                    ccAddressMap.put("display_name", ccAddress.getDisplayName());
                    ccAddressMap.put("address", ccAddress.getAddress());
                    ccAddressCollection.add(ccAddressMap);
                }
                source.put("cc", ccAddressCollection);
            }

            if (mailMessage.getBcc() != null) {
                ArrayList<HashMap<String, Object>> bccAddressCollection = new ArrayList<>(mailMessage.getBcc().size());
                for (MailAddress bccAddress : mailMessage.getBcc()) {
                    HashMap<String, Object> bccAddressMap = new HashMap<>();
                    bccAddressMap.put("display_name", bccAddress.getDisplayName());
                    bccAddressMap.put("address", bccAddress.getAddress());
                    bccAddressCollection.add(bccAddressMap);
                }
                source.put("bcc", bccAddressCollection);
            }

            source.put("internal_date", message.getInternalDate());
            // The HTML body is indexed when isBodyHtml is true, otherwise the plain body.
            source.put("body", mailMessage.isBodyHtml() ? mailMessage.getHtmlBody() : mailMessage.getBody());

            // Missing labels become empty lists, so both label keys are always present.
            if (message.getLabelIds() != null) {
                source.put("label_ids", message.getLabelIds());
                source.put("label_names", mailBackupThread.getLabelNamesFromIds(message.getLabelIds()));
            } else {
                source.put("label_ids", new ArrayList<>());
                source.put("label_names", new ArrayList<>());
            }

            // Linked resources are only added when the attachment collection is non-null, and they
            // share the same list, marked hidden.
            if (mailMessage.getAttachments() != null) {
                ArrayList<HashMap<String, Object>> attachments = new ArrayList<>(mailMessage.getAttachments().size());
                for (Attachment attachment : mailMessage.getAttachments()) {
                    HashMap<String, Object> attachmentMap = new HashMap<>();
                    attachmentMap.put("title", attachment.getName());
                    attachmentMap.put("id", attachment.getContentId());
                    attachmentMap.put("embedded", attachment.isEmbeddedMessage());
                    attachments.add(attachmentMap);
                }

                int index = 0;
                // The index counts linked resources only, starting at 0, and is used solely for
                // fallback names.
                for (LinkedResource hiddenAttachment : mailMessage.getLinkedResources()) {
                    HashMap<String, Object> attachmentMap = new HashMap<>();
                    attachmentMap.put("title", getHiddenAttachmentName(hiddenAttachment, index++));
                    attachmentMap.put("id", hiddenAttachment.getContentId());
                    attachmentMap.put("hidden", true);
                    attachments.add(attachmentMap);
                }
                source.put("attachments", attachments);
            }

            source.put("backup_identifier", backupIdentifier);
            source.put("user_unique_id", mailBackupThread.userBackupThread.getUserUniqueId());
            source.put("type", "mail");
            source.put("id", message.getId());
            source.put("history_id", message.getHistoryId());
            source.put("last_modified_time", message.getInternalDate());
            source.put("is_deleted", false);
            // Shifts the identifier left and sets the low bit: identifier 5 gives 11, so the low
            // bit of 1 goes with is_deleted false.
            source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1);
            source.put("size", message.getSizeEstimate());

            GESDumper mailboxContentDumper = mailBackupThread.backupCollector.getMailboxContentDumper();
            mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), mailBackupThread.userBackupThread.indexedDocsCountContent);
            // Drops any minimal-format entry for this id once its full copy is indexed.
            removeModifiedMessage((String) source.get("id"));
            mailBackupThread.setSuccessfulItemsCount(1);
            // The cast unboxes the size estimate; a null value throws and is handled by the catch
            // below.
            mailBackupThread.setSuccessfulItemsSize((int) source.get("size"));
        } catch (Exception e) {
            // Any failure, including a parse error in one message, terminates the whole backup
            // thread.
            mailBackupThread.terminate(e);
        }
    }

    /**
     * Tries the content-disposition filename, then the content-type name, then "attachment_" plus
     * the index; at each step a null or an exception is logged and falls through, so index 2 with
     * neither header gives "attachment_2".
     */
    public static String getHiddenAttachmentName(LinkedResource hiddenAttachment, int index) {

        String attachmentName;
        try {
            attachmentName = new ContentDisposition(hiddenAttachment.getHeaders().get("content-disposition")).getFileName();
            if (attachmentName == null) {
                // Throwing on null sends a missing name down the same fallback path as a header
                // that fails to parse.
                throw new Exception();
            }
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
            try {
                attachmentName = new ContentType(hiddenAttachment.getHeaders().get("content-type")).getName();
                if (attachmentName == null) {
                    throw new Exception();
                }
            } catch (Exception e1) {
                GUtil.getLogger().logExceptionStackTrace(e1);
                attachmentName = "attachment_"+index;
            }
        }
        return attachmentName;
    }
}
