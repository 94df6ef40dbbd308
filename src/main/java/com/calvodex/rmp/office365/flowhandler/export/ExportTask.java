/*
 * Builds an ExportCollector from a JSON parameter object and starts it without waiting, returning
 * the collector while it still runs. runTask handles item-selection exports: it tags each selected
 * mailbox with its type, copies optional advanced-search settings, and runs the collector on its
 * own thread for archive tasks or on the shared O365ThreadPool otherwise. runBackupTask handles
 * whole-mailbox exports, optionally carrying retry progress and a date range, and always uses the
 * shared pool.
 */
package com.calvodex.rmp.office365.flowhandler.export;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.export.O365ExportServer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportTask
{
	/**
	 * Required keys are read with getString, getLong and getJSONObject, which throw JSONException
	 * when a key is absent, so a missing key aborts before any task is queued.
	 */
	public static ExportCollector runTask(Long exportId, JSONObject params) throws Exception{
		O365ThreadPool o365ThreadPool = O365ThreadPool.getInstance();
		LogWriter.office365.info("API called: ExportTask.runTask() exportId " + exportId);
		String initiator = params.getString("INITIATOR");
		Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
		JSONObject selectionInfo=params.getJSONObject("SELECTION_INFO");
		// SELECTION_INFO keys are mailbox ids as strings; they are converted to longs so every
		// mailbox type is fetched in one call.
		HashMap<Long,Integer> idTypeMap = O365ExportServer.getMailboxType(Arrays.asList(JSONArrayUtil.toLongArray(selectionInfo.names())));
		Iterator<String> mailboxes = selectionInfo.keys();

		while(mailboxes.hasNext())
		{
			String mailboxIdString = mailboxes.next();
			// MAILBOX_TYPE is added in place to each selection entry; a key that is not numeric or
			// has no entry in idTypeMap throws here.
			selectionInfo.getJSONObject(mailboxIdString).put("MAILBOX_TYPE", 
					idTypeMap.get(Long.parseLong(mailboxIdString)).intValue());
		}
		Long backupId = params.getLong("BACKUP_ID");
		Long backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
		// MAILBOX_IDS must be present as an array even without advanced search, because
		// getJSONArray throws otherwise.
		params.getJSONArray("MAILBOX_IDS");
		JSONObject advancedSearchInfo = new JSONObject();
		// When ADVANCED_SEARCH_ITEMS is present, all four companion keys become required; without
		// it the collector gets an empty object.
		if(params.has("ADVANCED_SEARCH_ITEMS")){
		    advancedSearchInfo.put("advancedSearchItems", params.getJSONObject("ADVANCED_SEARCH_ITEMS"));
		    advancedSearchInfo.put("selectAll", params.getBoolean("ADVANCED_SEARCH_SELECT_ALL"));
		    advancedSearchInfo.put("advancedSearchFilter", params.getJSONArray("ADVANCED_SEARCH_FILTER"));
		    advancedSearchInfo.put("folderType", params.getString("ADVANCED_SEARCH_FOLDER_TYPE"));
		    advancedSearchInfo.put("advmbxIds",params.getJSONArray("MAILBOX_IDS"));
		}
		Long exportRepositoryId = params.getLong("EXPORT_REPOSITORY_ID");
		String password = null;
		if(params.has("PASSWORD")) {
		    password = params.getString("PASSWORD");
		}
		// INITIATED_TIME must hold a java.util.Date object rather than a string, or the cast
		// throws ClassCastException.
		Date initiatedTime = ((Date) params.get("INITIATED_TIME"));
		long totalItems = params.getLong("TOTAL_COUNT");
		Long auditpk=null;
		if (params.has("AUDIT_PK")) {
		    auditpk=params.getLong("AUDIT_PK");
		}

		ExportCollector exportCollector = new ExportCollector(o365AccountId, exportId, backupId,backupIdentifier, selectionInfo, advancedSearchInfo,initiator, initiatedTime, exportRepositoryId, password, totalItems, auditpk, params);
		boolean isArchiveTask = false;
		if((params).has("isArchiveTask")) { //NO I18N
		    isArchiveTask = params.getBoolean("isArchiveTask"); //NO I18N
		}
		// The collector is returned at once in both branches, before it finishes, so callers
		// follow progress through the returned object.
		if(isArchiveTask) {
		    new Thread() {
		        @Override
		        public void run() {
		            exportCollector.run();
		        }
		    }.start();
		} else {
		    o365ThreadPool.runTask(exportCollector);
		}
		return exportCollector;
	}
	
	public static ExportCollector runBackupTask(Long exportId, JSONObject params) throws Exception{
		O365ThreadPool o365ThreadPool = O365ThreadPool.getInstance();
		LogWriter.office365.info("API called: ExportTask.runBackupTask() exportId " + exportId);
		String initiator = params.getString("INITIATOR");
		Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
		Long exportRepositoryId = params.getLong("EXPORT_REPOSITORY_ID");
		String password = null;
		if(params.has("PASSWORD")) {
		    password = params.getString("PASSWORD");
		}
		Date initiatedTime = ((Date) params.get("INITIATED_TIME"));
		JSONArray mailBoxes = params.getJSONArray("MAILBOXES");
		JSONObject selectionInfo = O365BackupServer.getMailboxesInfo(JSONArrayUtil.toLongArrayList(mailBoxes));

		// On a retry, each mailbox in mailboxDetails gets its PST name (empty when missing) and
		// its earlier totalItems and successfulItems copied into its selection entry.
		// JSONObject.put returns the same object, so the chain edits that entry. A key absent from
		// selectionInfo throws.
		if(params.has("retryBackup") && params.getBoolean("retryBackup")){
			JSONObject mailboxDetails =	 params.getJSONObject("mailboxDetails");
            Iterator mailboxs  =  mailboxDetails.keys();
            while(mailboxs.hasNext()){
            	String key  =  mailboxs.next().toString();
            	JSONObject mailInfo = mailboxDetails.getJSONObject(key);
            	selectionInfo.put(key,selectionInfo.getJSONObject(key).put("PST_NAME", mailInfo.has("PST_NAME") ? mailInfo.get("PST_NAME") : "")
                 			.put("totalItems", mailInfo.getLong("totalItems"))
                 			.put("successfulItems", mailInfo.getLong("successfulItems")));
            }
		}

		JSONArray excludedFolders = params.getJSONArray("EXCLUDED_FOLDERS");
		Date fromDate = null, toDate = null;
		// has() checks presence only, so any EXPORT_ALL value, even false, skips the date range
		// and leaves both dates null.
		if(!params.has("EXPORT_ALL"))
        {
            SimpleDateFormat simpleInputFormat = new SimpleDateFormat("yyyy-MM-dd"); //No I18N
            DateFormat simpleOutputFormat = new SimpleDateFormat("MM/dd/yyyy"); //No I18N
            // Both dates are parsed with the MM/dd/yyyy pattern, and a ParseException propagates
            // to the caller.
            fromDate = simpleOutputFormat.parse(params.getString("FROM_DATE"));
            toDate = simpleOutputFormat.parse(params.getString("TO_DATE"));
        }
		
		// Unlike runTask, AUDIT_PK is required here.
		ExportCollector exportCollector = new ExportCollector(o365AccountId, exportId, selectionInfo, initiator, initiatedTime, exportRepositoryId, password, params.getLong("AUDIT_PK"), excludedFolders, fromDate, toDate, params);
		o365ThreadPool.runTask(exportCollector);
		return exportCollector;
	 }
}
