/*
 * Static lookup tables keyed by stored property names and folder types. fieldDetails is assembled
 * through the fields helper, i18nKeys supplies a label key for every column fieldDetails lists,
 * and fieldsSearchType decides how each searchable field is matched.
 */
package com.calvodex.rmp.office365.explorer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item properties of the backed-up mailboxes (the names the Exchange layer stores them under)
 * that the mailbox explorer shows, sorts and searches, per folder type.
 */
public class MailboxExplorerConstants {

    /**
     * Stored as "dd-MM-yyyy HH:mm:ss" by the Exchange layer and indexed as epoch milliseconds.
     */
    public static final List<String> dateTimeFields = Arrays.asList("Sent Time", "Received Time", "StartTime", "EndTime", "StartDate", "DueDate", "DATE_COMPLETED", "REMINDER_TIME", "LAST_MODIFICATION_TIME");

    /**
     * Every name here has an entry in fieldDetails.
     */
    public static final List<String> knownFolderTypes = Arrays.asList("Mail", "Calendar", "Contact", "Task", "Note", "Journal", "Unknown");

    /**
     * Contact, Note and Journal are the known types left out.
     */
    public static final List<String> foldersWithImportance = Arrays.asList("Mail", "Calendar", "Task", "Unknown");

    /**
     * Paired by position with searchFolderTypesUI, so "Mail" at index 0 takes the label key at
     * index 0.
     */
    public static final List<String> searchFolderTypes = Arrays.asList("Mail", "Calendar", "Contact", "Task");

    public static final List<String> searchFolderTypesUI = Arrays.asList("rmp.exchange.explorer.mails", "rmp.exchange.explorer.calendar", "rmp.exchange.explorer.contacts", "rmp.exchange.explorer.tasks");

    /**
     * ITEM_TYPE values that a retention policy removes.
     */
    public static final List<String> retentionAppliedMsgTypes = Arrays.asList("Mail", "Unknown");

    /**
     * None of these appear in any UIFields list of fieldDetails; index and originalId are also
     * read by restoreDataFields.
     */
    public static final JSONArray commonUIFields = new JSONArray(Arrays.asList("AttachmentList", "ITEM_SIZE", "ITEM_TYPE", "index", "originalId"));

    /**
     * What a restore reads of each item.
     */
    public static final List<String> restoreDataFields = Arrays.asList("ITEM_ID", "ITEM_TYPE", "ITEM_SIZE", "PATH_ID", "FILE_NAME", "FOLDER_UNIQUE_ID", "PARENT_FOLDER_ID", "MAILBOX_ID", "BACKUP_IDENTIFIER", "Subject", "index", "originalId");

    /**
     * Maps a field to how it is searched; a field with no key here, such as
     * LAST_MODIFICATION_TIME, has no search type. All six "date" fields are in dateTimeFields, and
     * ITEM_SIZE and PercentComplete share "percent".
     */
    public static final JSONObject fieldsSearchType = new JSONObject()
            .put("Subject", "textWithKeyword")
            .put("From", "keyword")
            .put("From Address", "keyword")
            .put("To", "keyword")
            .put("To Address", "keyword")
            .put("Cc", "keyword")
            .put("Sent Time", "date")
            .put("Received Time", "date")
            .put("ITEM_SIZE", "percent")
            .put("Importance", "importance")
            .put("Sensitivity", "sensitivity")
            .put("Organizer", "keyword")
            .put("Location", "text")
            .put("StartTime", "date")
            .put("EndTime", "date")
            .put("Owner", "keyword")
            .put("StartDate", "date")
            .put("DueDate", "date")
            .put("PercentComplete", "percent")
            .put("STATUS", "taskStatus");

    /**
     * The field searched when the user types text without choosing one, per folder type.
     */
    public static final JSONObject defaultSearchFields = new JSONObject()
            .put("Mail", "Subject")
            .put("Calendar", "Subject")
            .put("Contact", "Subject")
            .put("Task", "Subject");

    /**
     * Per folder type, the columns of the item list (UIFields, in this order) and its default
     * sort.
     */
    public static final JSONObject fieldDetails = new JSONObject()
            .put("Mail", fields("Received Time", false, "Subject", "From", "To", "Received Time", "Sent Time"))
            .put("Calendar", fields("StartTime", false, "Subject", "Organizer", "Location", "StartTime", "EndTime"))
            .put("Contact", fields("Subject", true, "Subject"))
            .put("Task", fields("DueDate", false, "Subject", "Owner", "StartDate", "DueDate", "PercentComplete", "STATUS"))
            .put("Note", fields("LAST_MODIFICATION_TIME", false, "Subject", "LAST_MODIFICATION_TIME"))
            .put("Journal", fields("LAST_MODIFICATION_TIME", false, "Subject", "LAST_MODIFICATION_TIME"))
            .put("Unknown", fields("Received Time", false, "Subject", "From", "To", "Received Time", "Sent Time"));

    /**
     * Covers every column listed in fieldDetails, while search-only fields such as From Address
     * and Cc have no key.
     */
    public static final JSONObject i18nKeys = new JSONObject()
            .put("Subject", "rmp.exchange.explorer.subject")
            .put("From", "rmp.exchange.explorer.from")
            .put("To", "rmp.exchange.explorer.to")
            .put("Received Time", "rmp.exchange.explorer.received_time")
            .put("Sent Time", "rmp.exchange.explorer.sent_time")
            .put("Organizer", "rmp.exchange.explorer.organizer")
            .put("Location", "rmp.exchange.explorer.location")
            .put("StartTime", "rmp.exchange.explorer.start_time")
            .put("EndTime", "rmp.exchange.explorer.end_time")
            .put("Owner", "rmp.exchange.explorer.owner")
            .put("StartDate", "rmp.exchange.explorer.start_date")
            .put("DueDate", "rmp.exchange.explorer.due_date")
            .put("PercentComplete", "rmp.exchange.explorer.percent_complete")
            .put("STATUS", "rmp.exchange.explorer.status")
            .put("LAST_MODIFICATION_TIME", "rmp.exchange.explorer.modified_time");

    /**
     * For example, fields("Subject", true, "Subject") gives
     * {"UIFields":["Subject"],"sortField":"Subject","isAscending":true}. In each call here the
     * sort field is also one of that type's columns.
     */
    private static JSONObject fields(String sortField, boolean isAscending, String... uiFields) {
        return new JSONObject().put("UIFields", new JSONArray(Arrays.asList(uiFields))).put("sortField", sortField).put("isAscending", isAscending);
    }
}
