/*
 * Serves restore history, the footer's recent-operations list, restore stops and restore steps as
 * Struts dispatch actions. Every handler URL-decodes the "req" request parameter as UTF-8, parses
 * it as JSON and passes it to GOperationsHistoryServer or GRestoreUtil. Exceptions are logged, and
 * the finally block writes the current GResponse to the servlet response, so the client gets a
 * reply even when parsing or the lookup fails. Each handler returns null, so Struts forwards to no
 * view.
 */
package com.calvodex.rmp.gsuite.operationshistory;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class GOperationsHistoryClient extends DispatchAction
{
	public ActionForward getRestoreHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GResponse output=new GResponse();
		try
		{
			// A missing "req" parameter or malformed JSON throws here; output then stays the
			// GResponse built above and is written as it was constructed.
			JSONObject inputJson=new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			output=GOperationsHistoryServer.getRestoreHistory(inputJson);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			output.writeResponse(response,"rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}
		return null;
	}
	
	public ActionForward getOperationsHistoryForFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GResponse output=new GResponse();
		try
		{
			JSONObject inputJson=new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			output=GOperationsHistoryServer.getOperationsHistoryForFooter(inputJson);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// Reuses the restore-history message key for this response.
			output.writeResponse(response,"rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}
		
		return null;
	}
	
	public ActionForward stopRestore(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GResponse output=new GResponse();
		// Starts at 0 because the finally block reads it even when parsing fails before the
		// identifier is set; the audit lookups then run with 0.
		long restoreIdentifier=0L;
		long accountId;
		try
		{
				JSONObject inputJson=new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				restoreIdentifier=inputJson.getLong("RESTORE_IDENTIFIER");
				output=GOperationsHistoryServer.stopRestore(restoreIdentifier);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// The audit entry is written in finally, so a stop attempt is recorded whether or not
			// it succeeded, with output carrying the result into the audit call.
			if (GeneralUtil.isRMPIntegratedToADMP())
			{
				accountId=ADMPAuditHandler.getAccountIdRestore(restoreIdentifier);
				// The account is looked up from the restore identifier, because the request
				// carries only RESTORE_IDENTIFIER.
				ADMPAuditHandler.updateADMPGoogleAudit(100042L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(accountId), 98, output, GRestoreUtil.getRestoreJobName(restoreIdentifier));
			}
			else
			{
				GUtil.fillAuditDetails(GRestoreUtil.getRestoreJobName(restoreIdentifier), 98, output);
			}
			output.writeResponse(response,"rmp.mail.common.operation_failed");
		}
		return null;
	}
	
	public ActionForward getRestoreSteps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GResponse output = new GResponse();
		try
		{
			JSONObject inputJson = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Runs GeneralUtil's value decoding on the searchQuery entry before the input reaches
			// GRestoreUtil.
			GeneralUtil.decodeJsonValues(inputJson, "searchQuery");
			GResponse stepsData = GRestoreUtil.getRestoreSteps(inputJson, true);
			if(stepsData.isSuccessful())
			{
				// Only on success are summary and a nested steps object (restoresteps plus count)
				// added; otherwise output is written as it was constructed.
				output.put("summary", stepsData.get("summary"));
				output.put("steps", new JSONObject().put("restoresteps",  stepsData.get("restoresteps")).put("count", stepsData.get("count")));
			}
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			output.writeResponse(response);
		}
		return null;
	}
	
	public ActionForward getRestoreStepsWithFilter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GResponse output = new GResponse();
		try
		{
			JSONObject inputJson = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			GeneralUtil.decodeJsonValues(inputJson, "searchQuery");
			GResponse stepsData = GRestoreUtil.getRestoreSteps(inputJson, true);
			if(stepsData.isSuccessful())
			{
				// Unlike getRestoreSteps, this puts the step array directly under steps and the
				// count under STEPS_COUNT, and adds no summary.
				output.put("steps",  stepsData.get("restoresteps"));
				output.put("STEPS_COUNT", stepsData.get("count"));
			}
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			output.writeResponse(response);
		}
		return null;
	}
}
