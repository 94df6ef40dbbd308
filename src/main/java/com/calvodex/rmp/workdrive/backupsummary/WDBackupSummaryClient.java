/*
 * Struts dispatch actions for a backup summary view: each method URL-decodes the JSON in the req
 * parameter, hands it to the backup utilities or the backup explorer server, and writes the
 * resulting WDResponse in a finally block. Each action starts from a fresh WDResponse, so the
 * finally block always has a response to write even when decoding or the lookup throws. Each
 * action returns null because the response has already been written directly.
 */
package com.calvodex.rmp.workdrive.backupsummary;

import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.backupexplorer.WDBackupExplorerServer;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class WDBackupSummaryClient extends DispatchAction{
	
	public ActionForward getBackedUpFolders(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try{
			JSONObject requestJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			
			// A missing BACKUP_IDENTIFIER or FOLDERS_CONFIGURED is filled in from BACKUP_ID, so a
			// caller can send only BACKUP_ID. If BACKUP_ID is also absent, getLong throws and the
			// initial response is written with the fallback key.
			if(!requestJSON.has("BACKUP_IDENTIFIER")) {
				requestJSON.put("BACKUP_IDENTIFIER",WDBackupUtil.getLatestBackupIdentifier(requestJSON.getLong("BACKUP_ID")));
			}
			if(!requestJSON.has("FOLDERS_CONFIGURED")) {
				requestJSON.put("FOLDERS_CONFIGURED",WDBackupUtil.getFoldersConfigured(requestJSON.getLong("BACKUP_ID")));
			}
			
			wdResponse = WDBackupExplorerServer.getBackedUpFolders(requestJSON);
			
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally {
			wdResponse.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}				
		
		return null;
	}
	
	public ActionForward getBackupOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdresponse=new WDResponse();
		
		try{			
			JSONObject paramObj = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			
			// When a specific identifier is given, the query is narrowed to FROM 1, SIZE 1 and
			// LESS_THAN one above that identifier. For identifier 500, the server receives
			// LESS_THAN 501.
			if(paramObj.has("BACKUP_IDENTIFIER")) {
				paramObj.put("FROM",1);
				paramObj.put("SIZE",1);
				paramObj.put("LESS_THAN",paramObj.getLong("BACKUP_IDENTIFIER")+1);
			}
			
			wdresponse = WDBackupUtil.getBackupOperations(paramObj);		
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally{			
			wdresponse.writeResponse(response, "rmp.gsuite.backup.summary.failed_to_fetch_backups");
		}				
		
		return null;
	}
	
}
