/*
 * Starts a restore. It reads the required keys from params, gathers the optional advanced-search
 * fields, registers the restore and its mailboxes, then hands a RestoreCollector to the shared
 * pool. The method returns as soon as the collector is handed off, and the restore itself runs on
 * a pool thread. Failures are logged, not thrown, so the caller cannot tell whether the restore
 * was started.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreTask {

    public static void runTask(Long restoreId, JSONObject params, String initiator, long auditPK, String restoreJobName) {
        LogWriter.office365.info("API called: RestoreTask.runTask() restoreId " + restoreId);
        Restore restore = null;
        O365ThreadPool threadPool = O365ThreadPool.getInstance();
        try {
            // Each of these eight keys is required, because the typed getters throw on a missing
            // or mistyped key. That aborts the run before any registration.
            Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
            JSONArray mailboxIds = params.getJSONArray("MAILBOX_IDS");
            JSONObject restoreParams = params.getJSONObject("RESTORE_PARAMS");
            JSONObject targetOptions = params.getJSONObject("TARGET_OPTIONS");
            JSONObject restoreOptions = params.getJSONObject("RESTORE_OPTIONS");
            JSONObject folderSelectionDetailsRpe = params.getJSONObject("RPE_SELECTION_DETAILS");
            Long backupId = params.getLong("BACKUP_ID");
            Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
            // Stays empty unless ADVANCED_SEARCH_ITEMS is present. When it is present, the
            // select-all, filter and folder-type keys must also exist, and MAILBOX_IDS is copied
            // again as advmbxIds.
            JSONObject advancedSearchInfo = new JSONObject();
            if (params.has("ADVANCED_SEARCH_ITEMS")) {
                advancedSearchInfo.put("advancedSearchItems", params.getJSONObject("ADVANCED_SEARCH_ITEMS"));
                advancedSearchInfo.put("selectAll", params.getBoolean("ADVANCED_SEARCH_SELECT_ALL"));
                advancedSearchInfo.put("advancedSearchFilter", params.getJSONArray("ADVANCED_SEARCH_FILTER"));
                advancedSearchInfo.put("folderType", params.getString("ADVANCED_SEARCH_FOLDER_TYPE"));
                advancedSearchInfo.put("advmbxIds", params.getJSONArray("MAILBOX_IDS"));
            }

            // Populating RegisterRestore
            RestoreCollectionManager rcm = RestoreCollectionManager.getCollectionManager();
            // If this restore id is already registered, this only logs. The code below still
            // submits another collector for the existing Restore object.
            rcm.registerRestore(restoreId, mailboxIds);
            restore = rcm.getRestoreObject(restoreId);
            // Null here means the entry was absent right after registration.
            if (restore == null) {
                LogWriter.office365.info("RestoreTask : No Such Restore Object");
                return;
            }

            LogWriter.office365.info("Thread Pool Queue Size " + threadPool.getQueueSize());
            // Populating Restore Collect
            RestoreCollector restoreCollector = new RestoreCollector(o365AccountId, restore, restoreId, backupId, backupIdentifier, restoreParams, targetOptions, restoreOptions, advancedSearchInfo, initiator, folderSelectionDetailsRpe,auditPK,restoreJobName);
            threadPool.runTask(restoreCollector);
            LogWriter.virtual.info("New RestoreTask : Restore ID : " + restoreId);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
}
