/*
 * Serves three auto-update requests through Struts dispatch, each going through
 * AutoPatchUpdateHandler and writing the JSON result straight into the HTTP response. The handler
 * methods share no state. getAutoUpdateDetails combines the enabled flag, the calendar settings
 * and the mail status into one object. The save and history calls pass the request to the handler
 * and return its array unchanged. Every method logs and swallows its own exceptions and returns
 * null.
 */
package com.calvodex.rmp.autoupdate;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AutoUpdateAPI extends DispatchAction
{

	/**
	 * Builds an object with keys IS_ENABLED, CALENDAR_SETTINGS and MAIL_CONFIG; if any step
	 * throws, this method writes nothing to the response body.
	 */
	public ActionForward getAutoUpdateDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			LogWriter.general.info("API called: AutoUpdateAPI.getAutoUpdateDetails()");
			JSONObject updateDetails = new JSONObject();

			boolean isEnabled = AutoPatchUpdateHandler.isAutoUpdateEnabled();
			JSONObject calendarSettings = AutoPatchUpdateHandler.getCalendarSettings();

			updateDetails.put("IS_ENABLED", isEnabled);
			updateDetails.put("CALENDAR_SETTINGS", calendarSettings);
			updateDetails.put("MAIL_CONFIG", MailHandler.isMailConfigured());

			CommonUtil.setResponseText(response, updateDetails.toString());
		}
		catch(Exception exception)
		{
			LogWriter.general.severe("Exception in AutoUpdateAPI.getAutoUpdateDetails(): "+exception );
		}
		// Null tells Struts there is no page to forward to, because the body has already been
		// written directly.
		return null;
	}

	public ActionForward saveAutoUpdateDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			LogWriter.general.info("API called: AutoUpdateAPI.saveAutoUpdateDetails()");

			// The handler reads the submitted settings from the request itself, and the returned
			// array is echoed as the response body.
			JSONArray saveSchedulerStatus = AutoPatchUpdateHandler.setSchedulerSettings(request);
			CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		}
		catch(Exception exception)
		{
			LogWriter.general.severe("Exception in AutoUpdateAPI.saveAutoUpdateDetails(): "+exception );
		}
		return null;
	}

	public ActionForward getUpdateHistoryDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			LogWriter.general.info("API called: AutoUpdateAPI.getUpdateHistoryDetails()");

			JSONArray saveSchedulerStatus = AutoPatchUpdateHandler.getUpdateHistoryDetails(request);
			CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		}
		catch(Exception exception)
		{
			LogWriter.general.severe("Exception in AutoUpdateAPI.getUpdateHistoryDetails(): "+exception );
		}
		return null;
	}
}
