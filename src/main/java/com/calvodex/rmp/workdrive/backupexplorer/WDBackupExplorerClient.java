/*
 * Struts dispatch action that serves the WorkDrive backup data explorer: each handler reads a JSON
 * "req" request parameter and hands it to the backup, restore or explorer server helpers. Most
 * handlers build a WDResponse and write it in a finally block, so something is written to the
 * servlet response even when the try block throws. Each such write passes a failure message key.
 * Every handler returns null, so Struts does no forward and the reply is only what was written to
 * the response. startDownload does not use WDResponse; it prints the helper's JSON result straight
 * to the writer.
 */
package com.calvodex.rmp.workdrive.backupexplorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WDBackupExplorerClient extends DispatchAction {

    public ActionForward getRepositoryStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result= new WDResponse();
        try {
        	// When Elasticsearch has not started, result stays the fresh WDResponse and is written
        	// by the finally block with the repository-connection-failed key.
        	if(ESUtil.isElasticsearchStarted()){
        		
        	JSONObject params=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
        	result=WDBackupUtil.getRepositoryStatus(params.getLong("BACKUP_ID"));
        	}
        } catch (Exception e) {
        	WDUtil.getLogger().logExceptionStackTrace(e);
            // Returning null here does not skip the finally block, so the response is still
            // written after the exception is logged.
            return null;
        } finally {
            result.writeResponse(response,"rmp.sharepoint.backup.repository_connection_failed");
        }
        return null;
    }
    /**
	 * 
	 * This method is used to get list of users and team drives to be displayed in Data explorer
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 *
	 */
    public ActionForward getLeftTreeData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result= new WDResponse();
        try {
            JSONObject params=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
           
	    	String userUniqueId = (params.has("FOLDER_ID")) ? params.getString("FOLDER_ID") : null;
	    	// Configured folders are looked up from the backup only when the client did not send
	    	// FOLDERS_CONFIGURED, so a value supplied by the client is used as is.
	    	if(!params.has("FOLDERS_CONFIGURED")){
            	params.put("FOLDERS_CONFIGURED", WDBackupUtil.getFoldersConfigured(params.getLong("BACKUP_ID")));
            }
            result=WDBackupExplorerServer.getBackedUpFolders(params);
            if(result.has("USERS"))
            {
            	JSONArray users = result.getJSONArray("USERS");
            	JSONArray usersJSON = new JSONArray();
            	// Each user is rebuilt from its string form into a new JSONObject before CHILDREN
            	// is set to false, so the objects inside the server result are not changed. The
            	// new array then replaces USERS.
            	for(int i = 0 ; i<users.length();i++)
            	{
            		JSONObject user = users.getJSONObject(i);
            		usersJSON.put(new JSONObject(user.toString()).put("CHILDREN", false));
            	}
            	result.put("USERS", usersJSON);
            }
            // Success is marked only after the USERS rewrite; any exception before this leaves the
            // response unmarked.
            result.success();
        }catch (Exception e) {
        	WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        } finally {
            result.writeResponse(response,"rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
        return null;
    }
    
    /**
	 * 
	 * This method is used to get backed up items to be displayed in Data explorer
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 *
	 */
    public ActionForward getItems(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result= new WDResponse();
        try {
	    	JSONObject params=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            result=WDResourceExplorerServer.getItemsForUI(params);
        }catch (Exception e) {
        	WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        } finally {
            result.writeResponse(response,"rmp.gsuite.explorer.failed_to_fetch_backed_up_items");
        }
        return null;
    }

    /**
     * 
     * This method is used to initiate Restore
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     *
     */
    public ActionForward restore(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse() ;
        try {
        	// If demoCheck raises DisabledInDemoException, the empty catch below lets the finally
        	// block write the response without starting a restore.
        	result.demoCheck();
            // Unlike the other handlers, this parses "req" without URL-decoding it first.
            JSONObject params = new JSONObject(request.getParameter("req"));
            // The initiator and session are set on the server from the request, replacing any
            // values the client sent under these keys.
            params.put("INITIATOR", GeneralUtil.getLoggedInUser(request));
			params.put("SESSION_ID", GeneralUtil.getSessionId(request));
            // A restore is started only after interrupted updates have completed; otherwise the
            // busy key is reported and nothing is queued.
            if(WDUtil.hasInterruptedUpdatesCompleted()){
			WDRestoreUtil.initiateRestore(params);
	            result.success("rmp.o365.restore.initiated_success");
            }
            else{
            	result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
            	
            }
            
        } catch(WDResponse.DisabledInDemoException ex){
		}catch (Exception e) {
        	WDUtil.getLogger().logExceptionStackTrace(e);
        	 // Only a job-name-exists error has its message passed to the client; other exceptions
        	 // leave the result unmarked for the finally write.
        	 if(e.getMessage() != null && e.getMessage().contains("rmp.o365.restore.job_name_exists"))
         	{
         		result.failed(e.getMessage());
         	}

            return null;
        } finally {
            result.writeResponse(response, "rmp.gsuite.restore.failed_to_initiate_restore");
        }
        return null;
    }
    
    /**
     * Works in two modes. Without FOLDER_ID it returns a single root label under LABELS. With
     * FOLDER_ID it returns that folder's restore-history items under FOLDERS.
     */
    public ActionForward getLeftTreeDataForRestoreHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result= new WDResponse();
        try {
            JSONObject params=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            long userUniqueId=params.getLong("USER_UNIQUE_ID");
            long backupIdentifier=params.getLong("BACKUP_IDENTIFIER");
            // The client sends a backup identifier, which is mapped to its BACKUP_ID before either
            // mode runs.
            long backupId=(Long)WDBackupUtil.getBackupDetails(backupIdentifier, "BACKUP_ID");
	        String folderId=(params.has("FOLDER_ID"))? params.getString("FOLDER_ID") : null;
	        if(folderId==null)
	        {
	        	JSONObject user= new JSONObject();
	        	user.put("USER_UNIQUE_ID", userUniqueId);
	        	// A user id of -1 stands for the team folders node rather than a real user.
	        	if(userUniqueId == -1)
	        	{
	        		 user.put("USER_NAME", ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.team_folders"));
	        		 // FOLDER_ID starts as an empty string so the label keeps the key even when
	        		 // the query below finds no row.
	        		 user.put("FOLDER_ID","");
	        		 Table table = Table.getTable("RMPWDBackupSchedules");
	        	     SelectQuery selectQuery = new SelectQueryImpl(table);
	        	     // Joins the backup schedule to its account configuration, so the TEAM_ID of
	        	     // the account that owns this backup can be read.
	        	     Join join  = new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
	        	     selectQuery.addJoin(join);
	        	     Criteria criteria= new Criteria(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), backupId,QueryConstants.EQUAL);
	        	     selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"));
	        	     selectQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "TEAM_ID"));
	        	     selectQuery.setCriteria(criteria);
	        	     // Rows are sorted by ACCOUNT_ID ascending, and only the first row is used.
	        	     selectQuery.addSortColumn(new SortColumn("RMPWDAccountConfiguration", "ACCOUNT_ID", true));
	        	     CVTableModel model = DBUtil.getCVTableModel(selectQuery);
	        	     if(model.getRowCount() > 0){
	        	     // Column index 1 is TEAM_ID, because TEAM_ID was added as the second select
	        	     // column after BACKUP_ID.
	        	     user.put("FOLDER_ID", (String)model.getValueAt(0,1));
	        	     }
	        		
	        	}
	        	else
	        	{
	        	// For a real user, the label shows that user's name and uses their MY_FOLDER_ID as
	        	// the root folder.
	        	HashMap<String,Object> userDetails=WDUserUtil.getUserDetails(userUniqueId);
	        	user.put("USER_NAME", userDetails.get("USER_NAME"));
				user.put("FOLDER_ID", userDetails.get("MY_FOLDER_ID"));
			    }
	        	result.put("LABELS",new JSONArray().put(user));
	        }
	        else
	        {
	        	// Copies the uppercase request fields into the camelCase keys that getItemsForUI
	        	// reads, with itemType set to folderDetails.
	        	params.put("userUniqueId", userUniqueId);
	        	params.put("itemType","folderDetails");
	        	params.put("backupId",backupId);
	        	params.put("backupIdentifier",params.get("BACKUP_IDENTIFIER"));
				params.put("FOLDER_ID",folderId);
				// RESTORE_IDENTIFIER and the three SHOW_ flags are required in this mode; getLong
				// and getBoolean throw JSONException when a key is absent, and the catch logs it.
				params.put("restoreIdentifier",params.getLong("RESTORE_IDENTIFIER"));
				params.put("showSuccessItems",params.getBoolean("SHOW_SUCCESS_ITEMS"));
				params.put("showSkippedItems",params.getBoolean("SHOW_SKIPPED_ITEMS"));
				params.put("showFailedItems",params.getBoolean("SHOW_FAILED_ITEMS"));     
	        	WDResponse folders=WDResourceExplorerServer.getItemsForUI(params);
	        	// Only the items of the first entry in the helper's "users" array are returned.
	        	result.put("FOLDERS",folders.getJSONArray("users").getJSONObject(0).get("items"));           		       	
	        }
            result.success();
        }catch (Exception e) {
        	WDUtil.getLogger().logExceptionStackTrace(e);
            return null;
        } finally {
            result.writeResponse(response,"rmp.mail.common.operation_failed");
        }
        return null;
    }
    /**
	 * This method is used to add an audit entry for the given backup schedule, outside demo mode.
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addAuditOperation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// In demo mode no audit entry is recorded, yet the client still receives a success
			// reply.
			if(!WDResponse.IS_DEMO) {
				JSONObject params=new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
				WDResponse result = WDBackupUtil.getRepositoryStatus(params.getLong("BACKUP_ID"));
				HashMap<String,Object> backupScheduleDetails=WDBackupUtil.getBackupScheduleDetails(params.getLong("BACKUP_ID"));
				// The audit label is the schedule name followed by the account in parentheses, for
				// example "Nightly (Finance)". Missing details become empty strings, which gives "
				// ()".
				WDUtil.fillAuditDetails(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "")+" ("+backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "")+")", 121, result);
			}
		} catch (Exception ee) {
			WDUtil.getLogger().logExceptionStackTrace(ee);
		}finally{
			// The reply is a fresh success response whatever happened above, so audit failures are
			// only logged.
			new WDResponse().success().writeResponse(response);
		}
		return null;
	}
	
	 /**
    *
    * This method is used to start download
    *
    * @param mapping
    * @param form
    * @param request
    * @param resp
    * @return
    *
    */
   public ActionForward startDownload(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){

	   	try {
	   			JSONObject inputJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
	   			// The content type and charset are set before getWriter is called, because a
	   			// charset set after the writer is obtained does not change its encoding.
	   			resp.setContentType("application/json;charset=utf-8");
	   			
	   			inputJSON.put("INITIATOR", GeneralUtil.getLoggedInUser(request));
				inputJSON.put("SESSION_ID", GeneralUtil.getSessionId(request));
 
	   			resp.getWriter().print((WDBackupExplorerServer.startDownload(inputJSON)).toString());				
	   			
		   		
	   } catch (Exception e) {
		   // On failure the exception is only logged, and this handler writes nothing further to
		   // the response.
		   WDUtil.getLogger().logExceptionStackTrace(e);
	    }
   
   	return null;
   }
  
}
