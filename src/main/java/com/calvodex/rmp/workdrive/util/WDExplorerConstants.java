package com.calvodex.rmp.workdrive.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields of the backed-up WorkDrive resources (index wdresourcecontent_*) that the backup
 * explorer shows and searches.
 */
public class WDExplorerConstants {

    /**
     * Both fields are also typed "date" in fieldsSearchType, so the two lists must change
     * together.
     */
    public static final List<String> dateTimeFields = Arrays.asList("time_created", "last_modified_time");

    /**
     * Search type of each searchable field, as WDSearchObject handles it.
     */
    public static final JSONObject fieldsSearchType = new JSONObject()
            .put("resource_name", "textWithKeyword")
            .put("description", "text")
            .put("file_type", "keyword")
            .put("created_by", "keyword")
            .put("modified_by", "keyword")
            .put("size", "percent")
            .put("storage_used", "percent")
            .put("version", "percent")
            .put("time_created", "date")
            .put("last_modified_time", "date");

    /**
     * No WorkDrive field is stored as a nested object.
     */
    public static final HashMap<String, String> nestedPaths = new HashMap<>();

    /**
     * "folder" and "folderDetails" share this one array, so changing it through either one changes
     * both.
     */
    private static final JSONArray FOLDER_FIELDS = new JSONArray(Arrays.asList("resource_id", "resource_name", "type", "parent_folder_id", "file_count", "folder_count", "created_by", "time_created", "modified_by", "last_modified_time"));

    /**
     * Per item type, the fields listed in the explorer table.
     */
    public static final JSONObject fieldDetails = new JSONObject()
            .put("file", new JSONObject().put("UITableFields", new JSONArray(Arrays.asList("resource_id", "resource_name", "type", "file_type", "size", "version", "parent_folder_id", "file_path", "path_id", "created_by", "time_created", "modified_by", "last_modified_time", "permalink"))))
            .put("folder", new JSONObject().put("UITableFields", FOLDER_FIELDS))
            .put("folderDetails", new JSONObject().put("UITableFields", FOLDER_FIELDS))
            .put("all", new JSONObject().put("UITableFields", new JSONArray(Arrays.asList("resource_id", "resource_name", "type", "file_type", "size", "parent_folder_id", "file_path", "path_id", "file_count", "folder_count", "modified_by", "last_modified_time"))));
}
