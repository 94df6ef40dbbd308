/*
 * Lists progress and status messages by their resource-bundle keys. It also packs a message
 * together with its arguments into one JSON array, so the key and values travel as a single value.
 */
package com.calvodex.rmp.sharepoint;

import org.json.JSONArray;

public enum StepMessage {
    NO_CHANGES_FOUND                    ("rmp.sharepoint.step_message.no_changes_found"),
    REPOSITORY_IN_USE                   ("rmp.sharepoint.step_message.repository_in_use"),
    TRANSFERRED_ITEMS_SIZE              ("rmp.sharepoint.step_message.transferred_items_size"),
    TRANSFERRED_ITEMS_SIZE_WITH_COUNT   ("rmp.sharepoint.step_message.transferred_items_size_with_count"),
    RESTORING_SITE_AND_LISTS_DATA       ("rmp.sharepoint.step_message.restoring_data"),
    RESTORING_ITEMS_OF_LIST             ("rmp.sharepoint.step_message.restoring_items_of_lists"),
    LICENSE_HAS_EXPIRED                 ("rmp.sharepoint.step_message.license_has_expired"),
    DISK_FREE_SPACE                     ("rmp.exchange.backup.es_disc_free_space"),
    REPO_DISK_FREE_SPACE                ("rmp.exchange.backup.repo_disc_free_space"),
    BACKUP_WAS_INTERRUPTED              ("rmp.sharepoint.step_message.backup_was_interrupted"),
    RESTORE_WAS_INTERRUPTED             ("rmp.sharepoint.step_message.restore_was_interrupted"),
    CONNECTING_REPOSITORY_FAILED        ("rmp.sharepoint.step_message.connecting_organization_failed"),
    CONNECTING_METAREPOSITORY_FAILED    ("rmp.sharepoint.step_message.connecting_metarepository_failed"),
    SITE_COLLECTION_NOT_PRESENT         ("rmp.sharepoint.step_message.site_collection_not_present"),
    SITE_NOT_LICENSED                   ("rmp.sharepoint.step_message.site_not_licensed"),
    NO_SITES_AVAILABLE_FOR_BACKUP       ("rmp.sharepoint.step_message.no_sites_available_for_backup"),
    BACKUP_DATA_DELETED                 ("rmp.sharepoint.step.backup_data_deleted"),
    ;

    /**
     * Holds a resource key rather than display text; DISK_FREE_SPACE and REPO_DISK_FREE_SPACE use
     * keys from the exchange namespace.
     */
    public String message;

    private StepMessage(String message)
    {
        this.message = message;
    }

    /**
     * Builds [key, arg1, arg2, ...], converting each argument with toString. For example,
     * TRANSFERRED_ITEMS_SIZE_WITH_COUNT.getJSONArray(12, "3 MB") gives the key followed by "12"
     * and "3 MB". With no arguments the array holds only the key. A null argument throws
     * NullPointerException.
     */
    public JSONArray getJSONArray(Object ...params)
    {
        JSONArray array = new JSONArray();

        array.put(message);

        for (Object object : params)
        {
            array.put(object.toString());
        }

        return array;
    }
}
