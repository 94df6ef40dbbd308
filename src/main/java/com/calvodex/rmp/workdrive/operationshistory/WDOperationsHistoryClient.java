/*
 * Struts dispatch actions for restore and download history: each one decodes the JSON in the req
 * parameter, passes it to WDOperationsHistoryServer or WDRestoreUtil, and writes the WDResponse in
 * a finally block, so a reply is sent even when parsing or the lookup throws. stopRestore also
 * records an audit entry naming the restore job. The two restore-step actions repackage the same
 * lookup result into different response shapes.
 */
package com.calvodex.rmp.workdrive.operationshistory;

import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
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

public class WDOperationsHistoryClient extends DispatchAction{
	
	public ActionForward getRestoreHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try{
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			wdResponse = WDOperationsHistoryServer.getRestoreHistory(reqjson);
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally{			
			wdResponse.writeResponse(response,"rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}						
		
		return null;
	}
	
	public ActionForward getOperationsHistoryForFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try
		{
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			wdResponse = WDOperationsHistoryServer.getOperationsHistoryForFooter(reqjson);
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally{			
			// The footer variant shares the restore history fallback message key with
			// getRestoreHistory.
			wdResponse.writeResponse(response,"rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}						
		
		return null;
	}
	
	public ActionForward stopRestore(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		// This is declared outside the try so the finally block can name the job in the audit. If
		// parsing fails before it is assigned, the audit is filled using 0.
		long restoreIdentifier = 0;
		
		try{
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			restoreIdentifier = reqjson.getLong("RESTORE_IDENTIFIER");
			wdResponse = WDOperationsHistoryServer.stopRestore(restoreIdentifier);
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally{			
			// Auditing runs after every attempt, whether it succeeded or failed, with code 123 and
			// the current wdResponse.
			WDUtil.fillAuditDetails(WDRestoreUtil.getRestoreJobName(restoreIdentifier), 123, wdResponse);
			wdResponse.writeResponse(response,"rmp.mail.common.operation_failed");
		}						
		
		return null;
	}
	
	public ActionForward getRestoreSteps(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdresponse = new WDResponse();
		
		try {
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			GeneralUtil.decodeJsonValues(reqjson,"searchQuery");
			WDResponse restoreStepsResponse = WDRestoreUtil.getRestoreSteps(reqjson, true);
			// Only a successful lookup is copied. Otherwise the still-empty wdresponse is written,
			// and no fallback message key is passed.
			if(restoreStepsResponse.isSuccessful()) {
				wdresponse.put("summary",restoreStepsResponse.get("summary"));
				// The step list and its count are nested together under steps, next to a separate
				// summary. getRestoreStepsWithFilter below returns the same data in a flat layout.
				wdresponse.put("steps", new JSONObject().put("restoresteps", restoreStepsResponse.get("restoresteps")).put("count", restoreStepsResponse.get("count")));
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdresponse.writeResponse(response);
		}
	
		return null;
	}

	public ActionForward getRestoreStepsWithFilter(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {

		WDResponse wdresponse = new WDResponse();

		try {
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			GeneralUtil.decodeJsonValues(reqjson,"searchQuery");
			WDResponse restoreStepsResponse = WDRestoreUtil.getRestoreSteps(reqjson, true);
			if(restoreStepsResponse.isSuccessful()) {
				// This is the same lookup as getRestoreSteps but without the summary. The list
				// goes under steps and the count under STEPS_COUNT, both at the top level.
				wdresponse.put("steps", restoreStepsResponse.get("restoresteps"));
				wdresponse.put("STEPS_COUNT", restoreStepsResponse.get("count"));
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			wdresponse.writeResponse(response);
		}

		return null;
	}

	
	public ActionForward getDownloadStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		
		WDResponse wdResponse = new WDResponse();
		
		try {
			JSONObject reqjson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// The decoded request is passed on unchanged; no fields are added or checked here.
			wdResponse = WDOperationsHistoryServer.getDownloadStatus(reqjson);
		}catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}finally{			
			wdResponse.writeResponse(response,"rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}			
		
		return null;
	}

}
