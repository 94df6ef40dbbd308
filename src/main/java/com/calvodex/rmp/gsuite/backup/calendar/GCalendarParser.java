/*
 * Turns Calendar API events for one calendar into content-index documents. For each present event
 * it writes the event's JSON text to storage, gathers metadata, dates and Drive attachments into a
 * document, and indexes it; cancelled events are indexed as deleted markers and no content is
 * written. Callers work batch by batch: initializeBatch clears the failure state, parseEvent runs
 * for each event of a page, then isBatchSuccessful and getFailureMessage report whether any event
 * threw. Exceptions inside parseEvent are caught and recorded, not thrown to the caller.
 */
package com.calvodex.rmp.gsuite.backup.calendar;

import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.drive.GDriveBackupUtil;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class GCalendarParser {

    private final GCalendarBackupThread calendarBackupThread;
    private final String calendarId;
    /**
     * Names attachment temp files inside the owning thread's scratch directory.
     */
    private final FileNameGenerator fileNameGenerator;

    /**
     * Becomes false once any event of the current batch throws, and failureMessage then holds that
     * exception's text.
     */
    private boolean batchSuccessful = true;
    private String failureMessage = null;

    GCalendarParser(GCalendarBackupThread calendarBackupThread, String calendarId) {
        this.calendarBackupThread = calendarBackupThread;
        this.calendarId = calendarId;
        this.fileNameGenerator = new FileNameGenerator(calendarBackupThread.eventAttachmentsBackupPathTemp);
    }

    void initializeBatch() {
        batchSuccessful = true;
        failureMessage = null;
    }

    boolean isBatchSuccessful() {
        return batchSuccessful;
    }

    String getFailureMessage() {
        return failureMessage;
    }

    /**
     * Null events and events rejected by the retention check produce nothing. After the batch has
     * failed, later events in the same batch still have their content and attachments written, but
     * they are not indexed or counted.
     */
    void parseEvent(Event event) {
            try{
                if (event == null) {
                    return;
                }
                if (calendarBackupThread.retentionCheck(event)) {
                    return;
                }

                long backupIdentifier = this.calendarBackupThread.backupCollector.getBackupIdentifier();

                GESDumper mailboxContentDumper = this.calendarBackupThread.backupCollector.getMailboxContentDumper();

                HashMap<String, Object> source = new HashMap<>();
                source.put("id", event.getId());
                source.put("user_unique_id", this.calendarBackupThread.userBackupThread.getUserUniqueId());
                source.put("type", "event");
                source.put("calendar_id", calendarId);
                source.put("backup_identifier", backupIdentifier);

                // The lowest bit of deletion_indicator_flag is 0 for deleted items and 1 for present ones
                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("cancelled")) {
                    source.put("last_modified_time", getLastModified(event));
                    source.put("is_deleted", true);
                    // For backup identifier 5 this gives 10. Only the id, user, calendar, backup
                    // identifier and last modified time are stored for a deleted event.
                    source.put("deletion_indicator_flag", (backupIdentifier << 1) | 0);
                    mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.calendarBackupThread.userBackupThread.indexedDocsCountContent);
                    return;
                }

                // These bytes are both what gets written and what is later counted as the event's
                // size.
                byte[] eventContentBytes = event.toString().getBytes();
                JSONObject writeResult = StorageManagedNative.writeData(this.calendarBackupThread.backupCollector.getRepositoryId(), this.calendarBackupThread.eventsBackupPath, Base64.getEncoder().encodeToString(eventContentBytes), this.calendarBackupThread.backupCollector.getSecretKey());

                // A failed write terminates the owning thread and drops this event.
                if (writeResult.has("errorMessage")) {
                    GUtil.getLogger().logMessage("severe", this.calendarBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
                    this.calendarBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                    return;
                }
                source.put("file_path", writeResult.getString("FILE_PATH"));
                source.put("path_id", writeResult.getLong("PATH_ID"));
                source.put("etag", event.getEtag());
                source.put("last_modified_time", getLastModified(event));
                source.put("is_deleted", false);
                // For backup identifier 5 this gives 11. Shifting right by one recovers the
                // identifier for both present and deleted events.
                source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1);
                // Events with a recurringEventId are single changed instances of a series, so the
                // title gets a suffix, e.g. "Standup - An exception to the parent recurring
                // event".
                source.put("title", event.getSummary() + (event.getRecurringEventId() != null ? " - An exception to the parent recurring event" : ""));

                if (event.getOrganizer() != null) {
                    HashMap<String, String> organizerMap = new HashMap<>();
                    organizerMap.put("name", event.getOrganizer().getDisplayName());
                    organizerMap.put("email_address", event.getOrganizer().getEmail());
                    source.put("organizer", organizerMap);
                }

                if (event.getAttendees() != null) {
                    ArrayList<HashMap<String, String>> attendeesList = new ArrayList<>(event.getAttendees().size());
                    for (EventAttendee eventAttendee : event.getAttendees()) {
                        HashMap<String, String> attendeeMap = new HashMap<>();
                        attendeeMap.put("name", eventAttendee.getDisplayName());
                        attendeeMap.put("email_address", eventAttendee.getEmail());
                        attendeesList.add(attendeeMap);
                    }
                    source.put("attendees", attendeesList);
                }

                if (event.getLocation() != null) {
                    source.put("location", event.getLocation());
                }

                // When both are set, the dateTime value overrides the date value. All-day events
                // therefore use the date and timed events use the exact time, both as epoch
                // milliseconds.
                if (event.getStart() != null) {
                    EventDateTime date = event.getStart();
                    Date javaDate = null;
                    if (date.getDate() != null) {
                        javaDate = new Date(date.getDate().getValue());
                    }
                    if (date.getDateTime() != null) {
                        javaDate = new Date(date.getDateTime().getValue());
                    }
                    if (javaDate != null) {
                        source.put("start_date", javaDate.getTime());
                    }
                }

                if (event.getEnd() != null) {
                    EventDateTime date = event.getEnd();
                    Date javaDate = null;
                    if (date.getDate() != null) {
                        javaDate = new Date(date.getDate().getValue());
                    }
                    if (date.getDateTime() != null) {
                        javaDate = new Date(date.getDateTime().getValue());
                    }
                    if (javaDate != null) {
                        source.put("end_date", javaDate.getTime());
                    }
                }

                if (event.getDescription() != null) {
                    source.put("body", event.getDescription());
                }

                // Each attachment is fetched through the Drive service into a freshly named temp
                // file and written under the attachment path. Results marked fileNotFound or
                // isFailed are left out, and isFailed is removed from the kept maps so it is not
                // indexed.
                if (event.getAttachments() != null) {
                    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>(event.getAttachments().size());
                    for (EventAttachment eventAttachment : event.getAttachments()) {
                        LogWriter.gsuite.severe("attachment.toString()");
                        LogWriter.gsuite.severe(eventAttachment.toString());
                        HashMap<String, Object> attachment = GDriveBackupUtil.backupFile(this.calendarBackupThread.driveService, eventAttachment.getFileId(), this.calendarBackupThread.backupCollector.getRepositoryId(), this.calendarBackupThread.backupCollector.getMetaRepositoryId(), this.calendarBackupThread.backupCollector.getSecretKey(), this.calendarBackupThread.eventAttachmentsBackupPath, new File(this.calendarBackupThread.eventAttachmentsBackupPathTemp, fileNameGenerator.generateFileName()), this.calendarBackupThread.userBackupThread.errorHandler);
                        if (attachment.containsKey("fileNotFound") || (boolean) attachment.remove("isFailed")) {
                            continue;
                        }
                        attachment.put("title", eventAttachment.getTitle());
                        attachment.put("id", eventAttachment.getFileId());
                        attachments.add(attachment);
                    }
                    source.put("attachments", attachments);
                }

                if (event.getRecurringEventId() != null) {
                    source.put("parent", event.getRecurringEventId());
                }

                // Size is the byte length of the event's JSON text, e.g. 2048 for a 2 KB event,
                // and also goes to the size counter.
                source.put("size", eventContentBytes.length);

                // Indexed and counted only while no earlier event of this batch has failed.
                if (batchSuccessful) {
                    mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), this.calendarBackupThread.userBackupThread.indexedDocsCountContent);
                    this.calendarBackupThread.setSuccessfulItemsCount(1);
                    this.calendarBackupThread.setSuccessfulItemsSize((int) source.get("size"));
                }
            } catch (Exception ex) {
                // The exception marks the batch failed with its text, so the helper terminates the
                // thread after this page.
                GUtil.getLogger().logExceptionStackTrace(calendarBackupThread, ex);
                this.failureMessage = ex.toString();
                batchSuccessful = false;
            }
    }

    /**
     * Returns the event's updated time in epoch milliseconds, or 0 when it is missing, because the
     * call on a null updated value throws and is caught.
     */
    public static long getLastModified(Event event) {
        long ret = 0;
        try {
            ret = event.getUpdated().getValue();
        } catch (Exception ex) {
        }
        return ret;
    }
}
