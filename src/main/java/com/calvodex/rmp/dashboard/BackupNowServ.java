/*
 * Handles a request to start an on-demand backup of one domain and writes a JSON reply. doPost
 * passes the request to startBackup. startBackup checks the subscription and reads the "req" JSON
 * parameter. It then checks the domain status, takes the login name from the session and makes
 * sure repositories are registered. Only after those steps does it call BackupInitiator.doBackup.
 * The reply's status or operationId field tells the client which of these steps stopped or ran the
 * backup.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BackupNowServ extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		startBackup(request, response);
	}
	
	/**
	 * Writes at most one JSON body per call. If anything throws, the error is only logged and no
	 * body is written.
	 */
	public static void startBackup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			LogWriter.backup.info("from startBackup");
			JSONObject resp = new JSONObject();
			// Without the InstantBackup subscription the reply is just {"status":-1}, and the
			// request is never parsed.
			boolean IsSubEnabled=SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup);
			if(!IsSubEnabled){
				resp.put("status", -1);
			}else{
			    String backupReq = request.getParameter("req"); 
			    // "req" must be JSON with a numeric domainId. A missing parameter or key throws
			    // here and leaves the response empty.
			    JSONObject reqParams = new JSONObject(backupReq);
			    Long domainId = reqParams.getLong("domainId");
				
				// A missing backupType stays 0. The full-backup flag at the doBackup call compares
				// this value with BackupType.Fullbackup.ordinal().
				int backupType=0; 
			    
				if (reqParams.has("backupType") ){
					backupType = (int)reqParams.getLong("backupType");
				}
			    int status = DomainSettings.getDomainStatus(domainId);
				// A domain status of 0 replies {"status":0,"domainId":...} and returns before any
				// login lookup or backup work.
				if(status ==0){
					resp.put("status",0);
					resp.put("domainId",domainId);
					response.getWriter().print(resp);
					return ;
				}
				
				LogWriter.backup.info("Backup now requested for " + domainId);
					
				long operationId = -1L;
				HttpSession session =request.getSession();
				String loginName=null;
				LogWriter.backup.info("from session");

				// In integrated mode the name comes from the "username" attribute, falling back to
				// the request principal. Otherwise it comes from "LOGIN_NAME".
				if(GeneralUtil.isRMPIntegratedToADMP())
				{
					loginName = (String)session.getAttribute("username");
					if(loginName==null)
						loginName = request.getUserPrincipal().getName();
				}
				else
				{
					loginName =(String) session.getAttribute("LOGIN_NAME");
				}
				LogWriter.backup.info("from backupnowser");
				
				// Registers node objects whenever repositories are not yet registered, so they are
				// in place before doBackup runs.
				if(!RepositoryCollectionManager.getCollectionManager().areReositoriesRegistered())
					ESNodeDetails.registerAllNodeObjects();
					
				OperationInfo operationInfo = BackupInitiator.doBackup(domainId,loginName, (backupType==BackupType.Fullbackup.ordinal()));
				// A returned OperationInfo gives its id. When it is null and no backupStatus entry
				// exists for the domain, operationId is -2. When an entry does exist, operationId
				// stays -1 and that entry's initiator is added to the reply.
				if (operationInfo!=null) {
					operationId = operationInfo.operationId;
				}
				else if(BackupInitiator.backupStatus.get(domainId) == null) {
					operationId = -2L;
				}
				else {
					resp.put("initiator", BackupInitiator.backupStatus.get(domainId).initiator);
				}
				LogWriter.backup.info("from resp.put");

				resp.put("domainId", domainId);
				// reqParams.get throws when "tempId" is absent. That exception is caught below, so
				// no reply is written.
				resp.put("tempId", reqParams.get("tempId"));
				resp.put("operationId", operationId);
			}
			response.getWriter().print(resp);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe(LogWriter.getStackTrace(e));
		}
	}
}
