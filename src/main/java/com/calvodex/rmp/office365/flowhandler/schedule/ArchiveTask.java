/*
 * Runs an archive as a blocking export. It builds export parameters from a selection map, starts
 * the export, and polls the resulting collector every three seconds until it completes. It reports
 * success as a boolean and keeps any error messages for getErrorMessage. The selection map goes
 * from mailbox id strings to objects with a folders map, and each folder holds a selectedItems
 * array. Building the parameters writes a mailboxUpn into each mailbox entry of that same map.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.office365.flowhandler.export.ExportCollector;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveTask {
    
    private Long o365AccountId;
    private Long backupId;
    private Long backupIdentifier;
    /**
     * Keys are mailbox ids as decimal strings, since formExportParams parses each key with
     * Long.parseLong.
     */
    JSONObject selectedItems;
    private Long archiveRepositoryId;
    private String password;
    /**
     * Null until run fails. Then it holds either a one-element array with the start-up error or
     * the collector's own error array.
     */
    private JSONArray errorMessage = null;
    private String backupName;
    
    public ArchiveTask(Long o365AccountId, Long backupId, Long backupIdentifier, JSONObject selectedItems, Long archiveRepositoryId, String password, String backupName) {
        this.o365AccountId = o365AccountId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.selectedItems = selectedItems;
        this.archiveRepositoryId = archiveRepositoryId;
        this.password = password;
        this.backupName = backupName;
    }
    
    public boolean run() {
        try {
            // The result carries either an error string or the collector that performs the export.
            JSONObject returnValue = O365ExportServer.initiateExport(formExportParams());
            if(returnValue.has("error")) {
                errorMessage = new JSONArray().put(returnValue.getString("error"));
                return false;
            }
            ExportCollector exportCollector = (ExportCollector) returnValue.get("exportCollector");
            // There is no timeout, so the calling thread blocks until the collector reports
            // completion. An interrupt during sleep goes to the catch and returns false.
            while(!exportCollector.isCompleted()) {
                Thread.sleep(3000);
            }
            // Success when the collector has no errors, or when its first message equals the
            // failed_export key ignoring case; any other first message is kept as the error. For
            // example, an error array of ["rmp.exchange.export.failed_export"] returns true. An
            // empty array makes getString(0) throw, which returns false.
            if(exportCollector.getErrorMessage() == null || exportCollector.getErrorMessage().getString(0).equalsIgnoreCase("rmp.exchange.export.failed_export")) {
                return true;
            } else {
                errorMessage = exportCollector.getErrorMessage();
            }
            return false;
        } catch(Exception e) {
            LogWriter.office365.severe("Exception in ArchiveTask.run: " + LogWriter.getStackTrace(e));
            return false;
        }
    }
    
    private JSONObject formExportParams() {
        JSONObject params = new JSONObject();
        try {
            // Looks up UPNs for all selected mailboxes in one call. A mailbox missing from the
            // result gets a null UPN, and org.json then drops the mailboxUpn key instead of
            // storing null.
            HashMap<Long, String> idUpnMap = O365ExplorerServer.getMailboxUpn(Arrays.asList(JSONArrayUtil.toLongArray(selectedItems.names())));
            params.put("isArchiveTask", true);
            params.put("O365_ACCOUNT_ID", o365AccountId);
            params.put("BACKUP_ID", backupId);
            params.put("BACKUP_IDENTIFIER", backupIdentifier);
            params.put("MAILBOX_IDS", selectedItems.names());
            params.put("SCHEDULE_NAME", backupName);
            // Sum of selectedItems lengths over every folder of every mailbox. For example,
            // mailbox A with folders of 3 and 2 items plus mailbox B with one folder of 4 items
            // gives A a totalItems of 5 and TOTAL_COUNT of 9.
            long totalCount = 0;
            JSONObject selectionInfo = new JSONObject();
            for(Iterator<String> mailboxes = selectedItems.keys(); mailboxes.hasNext();) {
                String mailboxIdString = mailboxes.next();
                Long mailboxId = Long.parseLong(mailboxIdString); 
                String mailboxUpn = idUpnMap.get(mailboxId);
                selectedItems.getJSONObject(mailboxIdString).put("mailboxUpn", mailboxUpn);
                long totalItems = 0;
                for(Iterator<String> folders = selectedItems.getJSONObject(mailboxIdString).getJSONObject("folders").keys(); folders.hasNext();) {
                    totalItems += selectedItems.getJSONObject(mailboxIdString).getJSONObject("folders").getJSONObject(folders.next()).getJSONArray("selectedItems").length();
                }
                totalCount = totalCount + totalItems;
                selectionInfo.put(mailboxIdString, new JSONObject().put("mailboxUpn", mailboxUpn).put("totalItems", totalItems).put("mailboxId", mailboxIdString).put("isAdvSearch", true));
            }
            params.put("SELECTION_INFO", selectionInfo);
            params.put("TOTAL_COUNT", totalCount);
            // The whole selection, now carrying UPNs, is passed as advanced-search items.
            // Select-all is off, the filter is empty and the folder type is blank.
            params.put("ADVANCED_SEARCH_ITEMS", selectedItems);
            params.put("ADVANCED_SEARCH_SELECT_ALL", false);
            params.put("ADVANCED_SEARCH_FILTER", new JSONArray());
            params.put("ADVANCED_SEARCH_FOLDER_TYPE", "");
            params.put("EXPORT_REPOSITORY_ID", archiveRepositoryId);
            params.put("INITIATED_TIME", Calendar.getInstance().getTime());
            params.put("INITIATOR", "Archive task");
            // PASSWORD is added only when one was given.
            if(password != null) {
                params.put("PASSWORD", password);
            }
        } catch(Exception e) {
            // On failure the partly filled params are still returned, and run passes them to
            // initiateExport.
            LogWriter.office365.severe("Exception in ArchiveTask.formExportParams: " + LogWriter.getStackTrace(e));
        }
        return params;
    }
    
    public JSONArray getErrorMessage() {
        return errorMessage;
    }
}
