/*
 * Struts dispatch handlers that answer browser requests about restore and download operations with
 * JSON. Each handler reads one request parameter, "req", holding a JSON object, and passes its
 * fields to SPRestoreServer, SPRestoreUtil or FieldValuesHandler. It writes the result straight to
 * the response writer and returns null, so Struts forwards to no view. The handlers share no
 * state. Any exception, including a missing "req" or a missing required key, is logged to the
 * SharePoint log and swallowed, so the client gets an empty body instead of an error status.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPRestoreClient extends DispatchAction{
	/**
	 * Returns the restore operation count with the second argument set to true, unlike the false
	 * that getRestoreOperations passes for its optional count, so the two counts are computed with
	 * different settings of that flag.
	 */
	public ActionForward getActiveRestoreCount(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			// The "req" value is URL-decoded as UTF-8 before JSON parsing; a null parameter makes
			// the decode throw, which lands in the catch below.
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			JSONObject activeRestore = SPRestoreServer.getRestoreOperationsCount(aParam, true);
			aResp.getWriter().print(activeRestore.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getActiveRestoreCount : "+LogWriter.getStackTrace(ex));
		}
		
		// Returning null tells Struts the response is already written and no forward is needed.
		return null;
	}
	       
	public ActionForward getRestoreOperations(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			retVal.put("RESTORE_OPERATIONS", SPRestoreServer.getRestoreOperations(aParam));
			
			// The count is optional here: has() guards the lookup, so a request without
			// "isCountNeeded" still gets RESTORE_OPERATIONS and simply has no OPERATIONS_COUNT;
			// for example {"isCountNeeded":true} yields both keys.
			if(aParam.has("isCountNeeded") && aParam.getBoolean("isCountNeeded"))
			{
				retVal.put("OPERATIONS_COUNT", SPRestoreServer.getRestoreOperationsCount(aParam, false));
			}
			aResp.getWriter().print(retVal.toString());
				
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getRestoreOperations : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	/**
	 * Starts a restore on behalf of the logged-in user and echoes the server's JSON reply.
	 */
	public ActionForward startRestore(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			// Unlike the other handlers, "req" is parsed as-is without URL decoding, and before
			// the content type is set, so a parse failure leaves the response with no content
			// type.
			JSONObject aParam = new JSONObject(aRequest.getParameter("req"));
			aResp.setContentType("application/json;charset=utf-8");
			HttpSession session = aRequest.getSession();
			// The initiator comes from the session's LOGIN_NAME attribute; without a logged-in
			// session this is null and toString throws, so nothing is written.
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			aResp.getWriter().print(SPRestoreServer.startRestore(aParam, initiator).toString());			
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.startRestore : "+LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	/**
	 * Same flow as startRestore, but the request is URL-decoded first and
	 * SPRestoreServer.startDownload is called.
	 */
	public ActionForward startDownload(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			aResp.setContentType("application/json;charset=utf-8");
			HttpSession session = aRequest.getSession();
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			aResp.getWriter().print(SPRestoreServer.startDownload(aParam, initiator).toString());			
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.startDownload : "+LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getRestoreStepsWithFilter(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// Decodes only the listed keys inside the parsed object, so each of these values is
			// decoded once more after the whole string was decoded.
			GeneralUtil.decodeJsonValues(aParam, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "restoreId"));
			
			// restoreId stays null when the key is absent, and that null is passed on to the
			// filter query as is.
			Long restoreId = null;
			if(aParam.has("restoreId"))
			{
				restoreId = aParam.getLong("restoreId");
			}
			JSONObject restoreSteps = SPRestoreUtil.formRestoreStepsWithFilter(aParam, restoreId);			
			JSONObject response = new JSONObject();
			// Renames the util's "restoresteps" and "count" keys to the "steps" and "STEPS_COUNT"
			// keys the client reads; a missing key in the util result throws and the response
			// stays empty.
			response.put("steps", restoreSteps.getJSONArray("restoresteps"));
			response.put("STEPS_COUNT", restoreSteps.getInt("count"));
			aResp.getWriter().print(response.toString());
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getRestoreStepsWithFilter : "+LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	public ActionForward getRestoreSteps(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// Both restoreId and isRunning are required; getLong and getBoolean throw when either
			// is absent.
			Long restoreId = aParam.getLong("restoreId");
			boolean isRunning = aParam.getBoolean("isRunning");
			JSONObject restoreSummary = SPRestoreUtil.formRestoreStepsSummary(restoreId);
			// Steps are built without the extra filter argument, unlike getRestoreStepsWithFilter,
			// and are sent next to the summary under "summary" and "steps".
			JSONObject restoreSteps = SPRestoreUtil.formRestoreStepsData(restoreId, isRunning, null);
			JSONObject retVal = new JSONObject();
			retVal.put("summary", restoreSummary);
			retVal.put("steps",restoreSteps);	
			aResp.getWriter().print(retVal.toString());
			
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getRestoreSteps : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward getWarnings(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// STEP_ID is required and selects the single step whose warnings are returned under
			// "Warnings".
			Long stepId = aParam.getLong("STEP_ID");
			JSONObject retVal = new JSONObject().put("Warnings", SPRestoreUtil.getWarnings(stepId));
			aResp.getWriter().print(retVal.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getWarnings : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward getLists(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// Both RESTORE_IDENTIFIER and WEB_ID must be present as numbers; the server result is
			// returned without wrapping.
			Long restoreIdentifier = aParam.getLong("RESTORE_IDENTIFIER");
			Long webId = aParam.getLong("WEB_ID");
			JSONObject retVal = SPRestoreServer.getLists(restoreIdentifier, webId);
			aResp.getWriter().print(retVal.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getLists : "+LogWriter.getStackTrace(ex));
		}
				
		return null;
	}
	
	public ActionForward getListItemFieldsRH(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// The numeric BaseType from the request is mapped to an SPConstants.BaseType before
			// the base field list is looked up.
			JSONObject retVal = new JSONObject().put("Fields",FieldValuesHandler.getBaseFieldsForRH(SPConstants.BaseType.fromInt(aParam.getInt("BaseType"))));
			aResp.getWriter().print(retVal.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getListItemFieldsRH : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}

	public ActionForward getListItemRH(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			JSONObject retVal = SPRestoreServer.getListItemRH(aParam);
			// Here "isCountNeeded" is required, because getBoolean throws when the key is absent
			// and the request then produces no output at all.
			if(aParam.getBoolean("isCountNeeded"))
			{
				retVal.put("count", SPRestoreServer.getListItemsCount(aParam));
			}
			aResp.getWriter().print(retVal.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getListItemRH : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
	
	public ActionForward getDownloadStatus(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResp)
	{
		try
		{
			aResp.setContentType("application/json;charset=utf-8");
			JSONObject aParam = new JSONObject(URLDecoder.decode(aRequest.getParameter("req"),"utf-8"));
			// The download operations go under "DownloadOperations"; as in getListItemRH,
			// "isCountNeeded" must be present, and when true the site count is added under
			// "count".
			JSONArray downOptn = SPRestoreUtil.getDownloadStatus(aParam);
			JSONObject retVal = new JSONObject();
			retVal.put("DownloadOperations", downOptn);
			if(aParam.getBoolean("isCountNeeded"))
			{
				retVal.put("count", SPRestoreUtil.getDownloadSitesCount(aParam));
			}
			aResp.getWriter().print(retVal.toString());
		}catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPRestoreClient.getDownloadStatus : "+LogWriter.getStackTrace(ex));
		}
		
		return null;
	}
}
