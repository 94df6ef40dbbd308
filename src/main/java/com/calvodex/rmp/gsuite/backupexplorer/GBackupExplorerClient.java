/*
 * Serves the backup explorer screens as Struts DispatchAction methods, each one picked by the
 * request's dispatch parameter. Most methods decode the "req" parameter as UTF-8 URL-encoded JSON,
 * pass it to GBackupUtil, GBackupExplorerServer, GItemsExplorerServer or GRestoreUtil, and write
 * the resulting GResponse in a finally block, so a reply goes out even when parsing or the lookup
 * throws. Every method returns null, so what is written to the servlet response is the whole
 * output and Struts forwards nowhere. The tree methods label services by number: 0 mail, 1
 * contacts and 2 calendar, with 3 for drive in the restore-history tree.
 */
package com.calvodex.rmp.gsuite.backupexplorer;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class GBackupExplorerClient extends DispatchAction
{	
	/**
	 * Reports repository status for the backup named by BACKUP_ID only while Elasticsearch is
	 * running; otherwise the fresh GResponse is written unchanged with the connection-failed key.
	 */
	public ActionForward getRepositoryStatus(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			if(ESUtil.isElasticsearchStarted())
			{
				// A missing "req" parameter or a missing BACKUP_ID throws here, is logged, and
				// still ends in the finally write.
				JSONObject req = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
				response =  GBackupUtil.getRepositoryStatus(req.getLong("BACKUP_ID"));
			}
		}
		catch (Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			response.writeResponse(aResponse, "rmp.sharepoint.backup.repository_connection_failed");
		}
		return null;
	}
	
	/**
	 * Records an audit entry for the backup, skipped entirely in demo mode; the caller always gets
	 * a plain success reply from the finally block, whether or not auditing worked.
	 */
	public ActionForward addAuditOperation(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		try 
		{
			if(!GResponse.IS_DEMO)
			{
				JSONObject req = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
				// Status and schedule details are both looked up by the same BACKUP_ID before
				// choosing the audit path.
				GResponse response =  GBackupUtil.getRepositoryStatus(req.getLong("BACKUP_ID"));
				HashMap<String,Object> mBackupHashMap= GBackupUtil.getBackupScheduleDetails(req.getLong("BACKUP_ID"));
				if(GeneralUtil.isRMPIntegratedToADMP())
				{
					ADMPAuditHandler.getAccountIdBackup(req.getLong("BACKUP_ID"));
				}
				else
				{
					// The audit label is the schedule name followed by the account name in
					// parentheses, e.g. "Nightly (sales)"; missing keys fall back to empty
					// strings, giving " ()" at worst.
					GUtil.fillAuditDetails(mBackupHashMap.getOrDefault("BACKUP_SCHEDULE_NAME", "")+" ("+mBackupHashMap.getOrDefault("ACCOUNT_NAME", "")+")", 96, response);
				}
			}
		} 
		catch (Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			new GResponse().success().writeResponse(aResponse);
		}
		return null;
	}
	
	/**
	 * Without USER_UNIQUE_ID it returns the users for the tree's top level; with it, it returns
	 * one user's child labels for the service chosen by TYPE.
	 */
	public ActionForward getLeftTreeData(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			JSONObject request =new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			Long userUniqueId = request.has("USER_UNIQUE_ID") ? Long.valueOf(request.getLong("USER_UNIQUE_ID")) : null;
			if(userUniqueId == null)
			{
				response = GBackupExplorerServer.getUsersForLeftTree(request);
			}
			else
			{
				long userBackupId = request.getLong("BACKUP_ID");
				long userBackupIdentifier = request.getLong("BACKUP_IDENTIFIER");
				// A TYPE other than 0, 1 or 2 puts no LABELS but still reaches success(), so the
				// reply is an empty success.
				int type = request.getInt("TYPE");
				try
				{
					if(type == 0)
					{
						response.put("LABELS",  GBackupExplorerServer.getMailLabelsForUI(null , userBackupId,userBackupIdentifier ,userUniqueId.longValue()));
					}
					else if(type == 1)
					{
						response.put("LABELS", GBackupExplorerServer.getContactGroupsForUI(null, userBackupId,userBackupIdentifier ,userUniqueId.longValue()));
					}
					else if(type == 2)
					{
						response.put("LABELS", GBackupExplorerServer.getCalendarsForUI(null, userBackupId,userBackupIdentifier ,userUniqueId.longValue()));
					}
					response.success();
				}
				catch (Exception e) 
				{
					GUtil.getLogger().logExceptionStackTrace(e);
					// The inner catch marks the reply failed.
					response.failed("rmp.sharepoint.backup.repository_connection_failed");
				}
			}
		}
		catch (Exception e) 
		{
			// Failures before the inner try, such as bad JSON or a missing BACKUP_ID,
			// BACKUP_IDENTIFIER or TYPE, leave the response untouched, and it is written with the
			// users-fetch failure key.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			response.writeResponse(aResponse, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}
		return null;
	}
	
	/**
	 * Sends the static GExplorerConstants tables for search fields, search types, i18n keys and
	 * default fields; it reads no request input.
	 */
	public ActionForward getExplorerConstants(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) {

		GResponse response = new GResponse();

		try {
			response.put("fieldDetails", GExplorerConstants.fieldDetails);
			response.put("fieldsSearchType", GExplorerConstants.fieldsSearchType);
			response.put("i18nKeys", GExplorerConstants.i18nKeys);
			response.put("defaultSearchFields", GExplorerConstants.defaultSearchFields);
			response.success();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			response.writeResponse(aResponse,"rmp.mail.common.operation_failed");
		}
		return null;
	}
	
	/**
	 * If decoding or getItemsForUI throws, the initial empty GResponse is written with the
	 * backed-up-items failure key.
	 */
	public ActionForward getItems(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) {

		GResponse response = new GResponse();

		try {
			JSONObject request = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			 
			response = GItemsExplorerServer.getItemsForUI(request);

		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			response.writeResponse(aResponse, "rmp.gsuite.explorer.failed_to_fetch_backed_up_items");
		}
		return null;
	}
	
	/**
	 * Writes the attachment JSON straight to the response writer rather than through GResponse, so
	 * on an exception nothing but the content type is sent and the body stays empty.
	 */
	public ActionForward getEmbeddedAttachmentContent(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) {
		try
		{
			// The content type with charset is set before getWriter is called so the writer uses
			// UTF-8.
			aResponse.setContentType("application/json;charset=utf-8");
			JSONObject request = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			aResponse.getWriter().print(GItemsExplorerServer.getEmbeddedAttachment(request).toString());
		}
		catch(Exception e)
		{
			GUtil.getLogger().logMessage("info", "Exception in GBackupExplorerClient.getEmbeddedAttachmentContent: ");
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	
	public ActionForward restore(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			// If demoCheck throws DisabledInDemoException, the empty catch below skips the restore
			// without logging, and the finally write still runs.
			response.demoCheck();
			
			HttpSession session=aRequest.getSession();
			String userName =null;
			// In integrated mode the name comes from the "username" session attribute, falling
			// back to the request principal; otherwise from getLoggedInUser.
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				userName=(String) session.getAttribute("username");
				if(userName == null)
				{
					userName = aRequest.getUserPrincipal().getName();
				}
			}
			else
			{
				userName=GeneralUtil.getLoggedInUser(aRequest);
			}
			JSONObject request = new JSONObject(aRequest.getParameter("req"));
			// INITIATOR and SESSION_ID are added so GRestoreUtil receives who started the restore
			// along with the restore parameters.
			request.put("INITIATOR", userName);
			request.put("SESSION_ID", GeneralUtil.getSessionId(aRequest));
			
			// No restore starts until interrupted updates have completed; until then the reply is
			// a failure with the busy message.
			if(GUtil.hasInterruptedUpdatesCompleted())
			{
				GRestoreUtil.initiateRestore(request);
				response.success("rmp.o365.restore.initiated_success");
			}
			else
			{
				response.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
			}
		}
			
		catch(GResponse.DisabledInDemoException e)
		{
			
		}
		catch (Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		} 
		finally
		{
			response.writeResponse(aResponse, "rmp.gsuite.restore.failed_to_initiate_restore");
		}
		return null;
	}

	/**
	 * Builds the whole tree for one user in one backup run; BACKUP_ID is looked up from
	 * BACKUP_IDENTIFIER and written back into the request before the server calls receive it.
	 */
	public ActionForward getLeftTreeDataForRestoreHistory(ActionMapping mapping, ActionForm form, HttpServletRequest aRequest, HttpServletResponse aResponse) 
	{   
		GResponse response = new GResponse();
		try
		{
			JSONObject request =new JSONObject(URLDecoder.decode(aRequest.getParameter("req"), "utf-8"));
			
			long userUniqueId= request.getLong("USER_UNIQUE_ID");
			long userBackupIdentifier = request.getLong("BACKUP_IDENTIFIER");
			long userBackupId = (Long) GBackupUtil.getBackupDetails(userBackupIdentifier, "BACKUP_ID");			
			request.put("BACKUP_ID", userBackupId);
			
			JSONArray labels = new JSONArray();
			JSONArray mailChildren = GBackupExplorerServer.getMailLabelsForUI(request, userBackupId, userBackupIdentifier, userUniqueId);
			// A service node is added only if it has children, and its ID stays fixed rather than
			// positional: a user with only calendar data gets a single node with ID 2.
			if(mailChildren.length() >0)
			{
				labels.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.mail")).put("ID", 0).put("CHILDREN", mailChildren));
			}

			JSONArray contactChildren = GBackupExplorerServer.getContactGroupsForUI(request, userBackupId, userBackupIdentifier, userUniqueId);
			if(contactChildren.length() >0)
			{
				labels.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.contacts")).put("ID", 1).put("CHILDREN", contactChildren));
			}

			JSONArray calendarChildren = GBackupExplorerServer.getCalendarsForUI(request, userBackupId, userBackupIdentifier, userUniqueId);
			if(calendarChildren.length()>0)
			{
				labels.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.calendar")).put("ID", 2).put("CHILDREN", calendarChildren));
			}

			JSONArray driveChildren = new JSONArray();
			// Only the id and name of each root folder are fetched; each becomes a leaf with
			// ITEM_TYPE "file", CHILDREN false and the folder id as ROOT_FOLDER_ID, and its name
			// also goes through parseI18NKey.
			for(Map<String, Object> rootFolder : GBackupExplorerServer.getRootFolders(request, userBackupId, userBackupIdentifier, userUniqueId, new ArrayList<String>(Arrays.asList("id", "name"))))
			{
				driveChildren.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey(rootFolder.get("name").toString())).put("ROOT_FOLDER_ID", rootFolder.get("id")).put("ITEM_TYPE","file").put("CHILDREN", false));
			}

			if(driveChildren.length() > 0)
			{
				// Only the drive node carries DRIVE true.
				labels.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.drive")).put("ID", 3).put("CHILDREN", driveChildren).put("DRIVE",true));
			}
			response.put("LABELS" ,labels);
			response.success();
		}
		catch (Exception e) 
		{
			// Any failure here, including a missing BACKUP_ID for the identifier, leaves the
			// response unmarked, and it is written with the generic operation-failed key.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			response.writeResponse(aResponse, "rmp.mail.common.operation_failed");
		}
		return null;
	}
	
}
