/*
 * Serves the backup summary screens as Struts dispatch methods that decode the URL-encoded JSON
 * "req" parameter, call GBackupExplorerServer or GBackupUtil, and write the GResponse in a finally
 * block before returning null.
 */
package com.calvodex.rmp.gsuite.backupsummary;

import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class GBackupSummaryClient extends DispatchAction
{
	/**
	 * On any exception the empty initial GResponse is written with the users-fetch failure key.
	 */
	public ActionForward getUsers(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			JSONObject searchReq = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			response = GBackupExplorerServer.getUsers(searchReq);
		}
		catch (Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		} 
		finally
		{
			response.writeResponse(aResponse, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}
		return null;
	}
	
	public ActionForward getBackupOperations(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			JSONObject searchReq = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			
			if( searchReq.has("BACKUP_IDENTIFIER")) 
			{
				// With BACKUP_IDENTIFIER present, FROM becomes 1, SIZE 1 and LESS_THAN the
				// identifier plus one, e.g. 500 gives 501; these overwrite any values the caller
				// sent.
				searchReq.put("FROM", 1);
				searchReq.put("SIZE", 1);
				searchReq.put("LESS_THAN", searchReq.getLong("BACKUP_IDENTIFIER")+1);
			}
			
			// The presence of USER_UNIQUE_ID selects the per-user operations query; otherwise
			// getBackupOperations is used.
			if(searchReq.has("USER_UNIQUE_ID")) 
			{
				response = GBackupUtil.getBackupOperationsOfUser(searchReq);
			}
			else
			{
				response = GBackupUtil.getBackupOperations(searchReq);
			}
		}
		catch (Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		} 
		finally
		{
			response.writeResponse(aResponse, "rmp.gsuite.backup.summary.failed_to_fetch_backups");
		}
		return null;
	}
}
