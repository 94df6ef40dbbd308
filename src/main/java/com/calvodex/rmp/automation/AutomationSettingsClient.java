/*
 * Struts dispatch actions that decode a URL-encoded JSON request from the req parameter, pass it
 * to the static field lookups in AbstractAutomationSettingsServer and print the returned JSON
 * straight to the response, returning a null forward.
 */
package com.calvodex.rmp.automation;

import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AutomationSettingsClient extends DispatchAction
{
    public ActionForward getFields(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            long moduleId = params.getLong("moduleId");
            JSONObject fieldSettings = AbstractAutomationSettingsServer.getFields(moduleId);
            // A null result from getFields makes toString throw; the catch logs it and the
            // response body stays empty.
            response.getWriter().print(fieldSettings.toString());
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Can't able to get Fields:"+e);
        }
        return null;
    }
    
    public ActionForward getFieldOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The JSON content type is set only here; the getFields response leaves it unset.
            response.setContentType("application/json;charset=utf-8");
            JSONObject options = AbstractAutomationSettingsServer.getFieldOptions(params);
            response.getWriter().print(options.toString());
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Can't able to get Field Options "+e);
        }
        return null;
    }
}
