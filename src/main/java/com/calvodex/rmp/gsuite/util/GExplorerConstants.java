/*
 * Static lookup tables for the Google backup explorer. They list which fields hold dates, which
 * columns every item shows in the table and the detail view, and how each searchable field is
 * matched. They also give the fields searched when none is chosen, the table and detail fields for
 * each item type, and the message key for each type. Each table is built once when the class loads
 * and is shared by every caller. The tables are keyed by item type strings such as "mail", "file"
 * or "root_folder", so a new type needs entries in each table that is looked up for it.
 */
package com.calvodex.rmp.gsuite.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields of the backed-up Google items (indices gsuitemailboxcontent_* and gsuitetreecontent_*)
 * that the backup explorer shows and searches, per item type.
 */
public class GExplorerConstants
{
    /**
     * Fields whose values are dates and times. Arrays.asList returns a fixed-size list, so calling
     * add or remove on this shared constant throws UnsupportedOperationException.
     */
    public static final List<String> dateTimeFields = Arrays.asList("internal_date", "last_modified_time", "created_time", "start_date", "end_date");

    /**
     * Columns shown in the table for every item type, whatever its own UITableFields.
     */
    public static final JSONArray commonUIFields = new JSONArray(Arrays.asList("id", "type", "size", "backup_identifier", "user_unique_id", "path_id", "file_path"));

    /**
     * The seven table columns plus path_id_1, file_path_1 and etag for the detail view, so a
     * column added to commonUIFields must be added here too.
     */
    public static final JSONArray commonUIFieldsForDetailedView = new JSONArray(Arrays.asList("id", "type", "size", "backup_identifier", "user_unique_id", "path_id", "file_path", "path_id_1", "file_path_1", "etag"));

    /**
     * Search type of each searchable field, as GSearchObject handles it.
     */
    public static final JSONObject fieldsSearchType = new JSONObject()
            .put("subject", "textWithKeyword")
            .put("from.address", "keyword")
            .put("to.address", "keyword")
            .put("cc.address", "keyword")
            .put("label_names", "keyword")
            .put("internal_date", "date")
            .put("size", "percent")
            .put("display_name", "textWithKeyword")
            .put("email_address.value", "keyword")
            .put("phone.value", "keyword")
            .put("organization", "text")
            .put("title", "textWithKeyword")
            .put("location", "text")
            .put("organizer.email_address", "keyword")
            .put("attendees.email_address", "keyword")
            .put("start_date", "date")
            .put("end_date", "date")
            .put("name", "textWithKeyword")
            .put("mime_type", "keyword")
            .put("owner", "keyword")
            .put("last_modified_user", "keyword")
            .put("created_time", "date")
            .put("last_modified_time", "date");

    /**
     * Fields searched when the user gives text without choosing a field.
     */
    public static final JSONObject defaultSearchFields = new JSONObject()
            .put("mail", new JSONArray(Arrays.asList("subject", "from.address", "to.address")))
            .put("contact", new JSONArray(Arrays.asList("display_name", "email_address.value")))
            .put("event", new JSONArray(Arrays.asList("title", "location")))
            .put("file", new JSONArray(Arrays.asList("name")))
            .put("root_folder", new JSONArray(Arrays.asList("name")));

    /**
     * No field of the Google indices is stored as a nested object.
     */
    public static final HashMap<String, String> nestedPaths = new HashMap<>();

    /**
     * For each item type, an object with UITableFields (table columns) and UIFields (detail
     * fields), built by fields(). For example, "mail" shows subject, from, internal_date, size and
     * attachments in the table. "revision" has an entry here and in i18nKeys but none in
     * defaultSearchFields.
     */
    public static final JSONObject fieldDetails = new JSONObject()
            .put("mail", fields(new String[]{"subject", "from", "internal_date", "size", "attachments"}, new String[]{"subject", "from", "to", "cc", "bcc", "internal_date", "label_ids", "label_names", "attachments", "history_id"}))
            .put("contact", fields(new String[]{"display_name", "email_address", "phone", "organization"}, new String[]{"display_name", "email_address", "phone", "birthday", "organization", "title", "department", "label_ids", "photo"}))
            .put("event", fields(new String[]{"title", "start_date", "end_date", "organizer"}, new String[]{"title", "location", "start_date", "end_date", "organizer", "attendees", "calendar_id", "attachments"}))
            .put("file", fields(new String[]{"name", "mime_type", "size", "last_modified_time", "owner"}, new String[]{"name", "mime_type", "file_category", "parent", "file_id", "head_revision", "revisions_count", "created_time", "last_modified_time", "last_modified_user", "owner", "trashed"}))
            .put("revision", fields(new String[]{"name", "mime_type", "size", "last_modified_time", "last_modified_user"}, new String[]{"name", "mime_type", "file_id", "parent", "last_modified_time", "last_modified_user"}))
            .put("root_folder", fields(new String[]{"name"}, new String[]{"name", "mime_type", "file_id"}));

    /**
     * Message keys naming the service of each item type; file, revision and root_folder all share
     * the Drive key.
     */
    public static final JSONObject i18nKeys = new JSONObject()
            .put("mail", "rmp.gsuite.services.mail")
            .put("contact", "rmp.gsuite.services.contacts")
            .put("event", "rmp.gsuite.services.calendar")
            .put("file", "rmp.gsuite.services.drive")
            .put("revision", "rmp.gsuite.services.drive")
            .put("root_folder", "rmp.gsuite.services.drive");

    /**
     * Wraps the two name lists as UITableFields and UIFields, keeping the order in which they are
     * given.
     */
    private static JSONObject fields(String[] tableFields, String[] detailFields)
    {
        return new JSONObject().put("UITableFields", new JSONArray(Arrays.asList(tableFields))).put("UIFields", new JSONArray(Arrays.asList(detailFields)));
    }
}
