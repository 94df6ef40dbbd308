/*
 * Serves a Struts dispatch request by writing the signed-in user's account details as JSON. It
 * reads the login id from the session, fetches the details for that id from
 * AzureConfigurationServer and prints them. Any exception is only logged, so the client may get an
 * empty body.
 */
package com.calvodex.rmp.azure.azureconfiguration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AzureConfigurationClient extends DispatchAction {
    public ActionForward getAccountDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

        try {
            // The content type and charset are set before getWriter is called, so the writer
            // encodes the output as UTF-8.
            resp.setContentType("application/json;charset=utf-8");
            long loginId = GeneralUtil.getLoginIdFromSession(request.getSession());
            JSONObject tenantList = AzureConfigurationServer.getAccountsDetails(loginId);
            resp.getWriter().print(tenantList.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureConfigurationClient.getAccountDetails() : " + LogWriter.getStackTrace(ex));
        }

        // Returning null tells Struts that no forward follows, because the response is already
        // written.
        return null;
    }
}
