/*
 * Struts dispatch actions for license management: each one parses the req parameter into JSON
 * where it needs input, passes it to WDLicenseManagerServer, and writes the resulting WDResponse
 * in a finally block with a fallback message. Exceptions are logged and swallowed, so the client
 * always gets a reply, built from the initial WDResponse if the server call never returned.
 * unmanageTeam runs a demo-mode check before reading the request and records an audit entry after
 * the attempt.
 */
package com.calvodex.rmp.workdrive.licensemanager;

import com.calvodex.rmp.workdrive.account.WDAccountUtil;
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

public class WDLicenseManagerClient extends DispatchAction{
	
	public ActionForward validateUsersSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try
		{
			// Unlike the other actions here, this one parses the parameter as-is, without URL
			// decoding.
			JSONObject requestJSON = new JSONObject(request.getParameter("req"));
			wdResponse = WDLicenseManagerServer.validateUsersSelection(requestJSON);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdResponse.writeResponse(response, "Exception occurred while validating users selection");
		}				
		
		return null;
	}
	
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try
		{
			// This action reads nothing from the request; the result comes entirely from the
			// server call.
			wdResponse = WDLicenseManagerServer.getLicenseDetails();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdResponse.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
		}				
		
		return null;
	}
	
	public ActionForward getLicensedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try
		{
			JSONObject requestJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			wdResponse = WDLicenseManagerServer.getLicensedUsers(requestJSON);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdResponse.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
		}				
		
		return null;
	}
	
	public ActionForward getLicensedMembers(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try
		{
			JSONObject requestJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			wdResponse = WDLicenseManagerServer.getLicensedMembers(requestJSON);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdResponse.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
		}				
		
		return null;
	}
	
	public ActionForward unmanageTeam(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		// It starts as an empty object rather than null, so the finally block can safely test for
		// TEAMS even when decoding fails.
		JSONObject requestJSON = new JSONObject();
		
		try
		{
			// If demoCheck throws DisabledInDemoException, the request is never parsed or sent to
			// the server. That exception is caught without logging, and the finally block writes
			// wdResponse as it stands, with no audit because requestJSON still has no TEAMS.
			wdResponse.demoCheck();
			requestJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			wdResponse = WDLicenseManagerServer.unmanageTeam(requestJSON, true);
		}
		catch(WDResponse.DisabledInDemoException e){
			
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// audit only when the request could be read; otherwise the response must still be written
			if(requestJSON.has("TEAMS")) {
				// The audit names the account of the first id in TEAMS. It uses code 125 when
				// USERS is present and 126 otherwise.
				WDUtil.fillAuditDetails(WDAccountUtil.getAccountNameForUI(requestJSON.getJSONArray("TEAMS").getLong(0)), requestJSON.has("USERS") ? 125 : 126, wdResponse);
			}
			wdResponse.writeResponse(response, "rmp.gsuite.license.failed_to_unmanage_users");
		}				
		
		return null;
	}
}
