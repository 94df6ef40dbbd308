/*
 * Struts dispatch handlers for the G Suite license screens. Each one reads the optional "req" JSON
 * parameter, passes it to GLicenseManagerServer and writes the resulting GResponse straight to the
 * servlet response. Each returns null, so Struts does no forward. Exceptions are logged rather
 * than thrown, and every handler writes its response in a finally block, so the client always gets
 * a reply. unmanageUsers also records an audit entry before replying.
 */
package com.calvodex.rmp.gsuite.licensemanager;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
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

public class GLicenseManagerClient extends DispatchAction {


    public ActionForward checkAndUpdateLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        GResponse result = new GResponse();
        try {
            result = GLicenseManagerServer.checkAndUpdateLicense();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // This runs on success and on failure. After an exception, result is still the
            // GResponse made at the start, not one from the server.
            result.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
        }
        return null;
    }

    public ActionForward validateUsersSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        GResponse result = new GResponse();
        try {
            // The value is parsed without URL decoding. A missing or malformed "req" makes the
            // JSONObject constructor throw, which ends in the catch block below.
            JSONObject params = new JSONObject(request.getParameter("req"));
            result= GLicenseManagerServer.validateUsersSelection(params);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
        }
        return null;
    }

    public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        GResponse result = new GResponse();
        try {
            result = GLicenseManagerServer.getLicenseDetails();
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
        }
        return null;
    }

    public ActionForward getLicensedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        GResponse result = new GResponse();
        try {
            // Only this handler URL-decodes "req" (as UTF-8) before parsing it.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            result= GLicenseManagerServer.getLicensedUsers(params);
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.license.failed_to_fetch_license_details");
        }
        return null;
    }

    public ActionForward unmanageUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        GResponse result = new GResponse();
        // This starts at 0 so the audit step in finally has an account id even when the demo check
        // or parsing fails before ACCOUNT_ID is read.
        long accountId = 0L;
        try {
            // The demo check comes first. If it raises DisabledInDemoException, no parameters are
            // read and no users are unmanaged, but the audit and the response below still run.
            result.demoCheck();
            JSONObject params = new JSONObject(request.getParameter("req"));
            accountId = params.optLong("ACCOUNT_ID");
            // Passing true marks the call as user-initiated. This is what makes the server stop
            // running operations and delete the users' backed-up data.
            result = GLicenseManagerServer.unmanageUsers(params,true);
        } catch(GResponse.DisabledInDemoException e){
            //Could not proceed as RMP demo is running.
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // The audit is written whatever the outcome and carries the final result. With ADMP
            // integration the account name comes from getAccountName, otherwise from
            // getAccountNameForUI.
            if(GeneralUtil.isRMPIntegratedToADMP()){
                ADMPAuditHandler.updateADMPGoogleAudit(100043L,ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(accountId), 95, result);
            } else {
                GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(accountId), 95, result);
            }
            result.writeResponse(response, "rmp.gsuite.license.failed_to_unmanage_users");
        }
        return null;
    }
}
