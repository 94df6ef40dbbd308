/*
 * Struts dispatch actions behind the WorkDrive account configuration screen. Each handler reads a
 * JSON request from the "req" parameter, adds session data where needed, delegates to
 * WDAccountConfigurationServer and writes the returned WDResponse as the HTTP body. The write
 * happens in a finally block with a failure message key, so a body still goes out when work inside
 * the try fails, using the WDResponse the handler created first. Handlers that change accounts
 * call demoCheck first and silently absorb its DisabledInDemoException. Refresh and enable/disable
 * also record audit details from the parsed ACCOUNT_ID.
 */
package com.calvodex.rmp.workdrive.accountconfiguration;

import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;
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

public class WDAccountConfigurationClient extends DispatchAction {

    /**
     * Reports whether the server has internet access as a JSON object with a boolean
     * HAS_CONNECTION; unlike the other handlers it returns a forward looked up with a null name.
     */
    public ActionForward getConnectionStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resp = new JSONObject();
        boolean hasConnection = ServerManager.isInternetConnected();
        resp.put("HAS_CONNECTION", hasConnection);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(resp.toString());
        return mapping.findForward(null);
    }

    /**
     * The server result is written to the response; a parse or server failure is logged and the
     * client gets an error body.
     */
    public ActionForward addNewAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Kept as the fallback: if parsing or the server call throws, this default object is what
        // the finally block writes.
        WDResponse result = new WDResponse();
        JSONObject params = new JSONObject();
        try {
            params = new JSONObject(request.getParameter("req"));
            // The caller's session id travels inside params to the server call, alongside the
            // fields the client sent.
            params.put("SESSION_ID", GeneralUtil.getSessionId(request));
            result = WDAccountConfigurationServer.addNewAccount(params);
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            result.writeResponse(response, "rmp.workdrive.configuration.failed_to_add_account");
        }
        return null;
    }

    public ActionForward getConfiguredAccounts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            // This handler and getUsers URL-decode req before parsing it; the account-changing
            // handlers parse it as received.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            // loginId comes from the session rather than the request body and is put into params
            // for the server call.
            long loginId = GeneralUtil.getLoginIdFromSession(request.getSession());
            params.put("loginId", loginId);
            result = WDAccountConfigurationServer.getConfiguredAccounts(params);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_account_details");
        }
        return null;
    }

    public ActionForward refreshAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        // Initialised empty so the finally block can call optLong even when parsing fails; optLong
        // then gives 0 for the missing ACCOUNT_ID.
        JSONObject params = new JSONObject();
        try {
            // Runs before anything is parsed; if it throws DisabledInDemoException, the server is
            // never called, the catch below ignores it, and the default result is written.
            result.demoCheck();
            params = new JSONObject(request.getParameter("req"));
            result = WDAccountConfigurationServer.refreshAccount(params.getLong("ACCOUNT_ID"), GeneralUtil.getSessionId(request));
        } catch (WDResponse.DisabledInDemoException ignored) {
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // Audit details are filled on every path, including demo mode and failures, from the
            // account name, event code 112 and whatever result holds at that point.
            WDUtil.fillAuditDetails(WDAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")), 112, result);
            result.writeResponse(response, "rmp.workdrive.configuration.failed_to_refresh_account");
        }
        return null;
    }

    public ActionForward enableDisableAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        JSONObject params = new JSONObject();
        try {
            result.demoCheck();
            params = new JSONObject(request.getParameter("req"));
            result = WDAccountConfigurationServer.enableDisableAccount(params.getLong("ACCOUNT_ID"), params.getBoolean("ENABLE"));
        } catch (WDResponse.DisabledInDemoException ignored) {
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            // The event code follows ENABLE: 110 when true, and 111 when false or absent, since
            // optBoolean defaults to false.
            WDUtil.fillAuditDetails(WDAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")), params.optBoolean("ENABLE")? 110 : 111, result);
            result.writeResponse(response, "rmp.workdrive.configuration.failed_to_enabledisable_account");
        }
        return null;
    }

    public ActionForward deleteAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        // Unlike the other handlers here, req is parsed before the try, so a parse failure leaves
        // this method as an exception instead of reaching the finally block.
        JSONObject params = new JSONObject(request.getParameter("req"));
        try {
            // No audit details are recorded for deletion; only the server result or the default is
            // written.
            result.demoCheck();
            result = WDAccountConfigurationServer.deleteAccount(params.getLong("ACCOUNT_ID"));
        } catch (WDResponse.DisabledInDemoException ignored) {
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_delete_account");
        }
        return null;
    }

    public ActionForward getUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        WDResponse result = new WDResponse();
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            // The listed column names are passed to the server call after params.
            result = WDAccountConfigurationServer.getUsers(params, "UNIQUE_ID", "USER_NAME", "USER_ZUID", "MY_FOLDER_ID", "ROLE","STATUS");
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
        return null;
    }
}
