/*
 * Struts dispatch handlers that manage connected mail accounts and return JSON. Each handler does
 * the same steps: it parses the JSON in the "req" request parameter, passes the values to
 * TenantConfigurationServer, and prints the resulting JSON straight to the response. The handlers
 * that add, update, refresh, enable or disable, configure or delete an account also record an
 * audit entry through O365AccountManager.fillAuditDetails. Every handler returns null, so Struts
 * forwards nowhere and the printed body is the whole reply. The class keeps no fields, so handlers
 * share no state between requests.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * As a DispatchAction, the request picks which public handler runs, using the parameter named in
 * the action mapping; every handler must keep this four-argument signature.
 */
public class TenantConfigurationClient extends DispatchAction {

    /**
     * The two false arguments are fixed here. Only checkForError comes from the request, and it
     * defaults to false when absent. A missing or malformed "req" throws into the catch block, so
     * nothing is printed.
     */
    public ActionForward getAccountDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params=new JSONObject(request.getParameter("req"));
            JSONObject tenantList=TenantConfigurationServer.getAccountsDetails(false,false,params.optBoolean("checkForError",false));
            resp.getWriter().print(tenantList.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting Account details : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward getAllAccountDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            // The license check runs on a new thread that is started and never joined. The
            // response does not wait for it, and its exceptions never reach the catch block below.
            new Thread(() -> LicenseUtil.checkAndUpdateLicense(Environment.office365)).start();

            resp.setContentType("application/json;charset=utf-8");
            // Uses the no-argument overload, unlike getAccountDetails, which passes explicit
            // flags.
            JSONObject tenantList=TenantConfigurationServer.getAccountsDetails();
            resp.getWriter().print(tenantList.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in getting Account details : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward addAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));
            // Only these three fields are decoded before the parameters reach the server layer.
            // Any other field is passed on exactly as received.
            GeneralUtil.decodeJsonValues(tenantParams,Arrays.asList("USERNAME","ACCOUNT_NAME","PASSWORD"));
            JSONObject retVal = TenantConfigurationServer.addAccountDetails(tenantParams, 1);
            // A response without an "isSuccessful" key counts as a failure.
            boolean isSuccessful = retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
            // When the server sets LOAD_SERVERS_POPUP to true, no audit entry is written here.
            // configureExchangeAccount, which confirms the selected servers, writes one instead.
            if (!retVal.has("LOAD_SERVERS_POPUP") || !retVal.getBoolean("LOAD_SERVERS_POPUP")){
                String status = isSuccessful ? "Success" : "Failed";
                // An EXCHANGE_TYPE of 1 gives activity 13, and any other value gives 14. If
                // EXCHANGE_TYPE is missing, getInt throws into the catch block after
                // addAccountDetails has already run, so no response is printed.
                int activityTypeId = tenantParams.getInt("EXCHANGE_TYPE")==1 ? 13 : 14;  //No I18N
                JSONObject parameters = new JSONObject();
                // A failed add has no account name to record, so the audit target becomes "-".
                String tenantName = isSuccessful ? retVal.getString("o365Account") : "-"; //No I18N
                if(tenantParams.has("SERVER_NAME")){
                    parameters.put("Server Name", tenantParams.getString("SERVER_NAME")); //No I18N
                }
                if(!isSuccessful){
                    String errorMsg;
                    // The error message is chosen in order: a translated envErrorMsg first, then
                    // statusMsg when the result is flagged as a duplicate, then errorMsg. If the
                    // chosen key is absent, getString throws and skips the audit.
                    if (retVal.has("envErrorMsg")){
                        errorMsg=O365Constants.getI18NString(retVal.getString("envErrorMsg"));
                    }else if(retVal.has("isDuplicate")){
                        errorMsg=retVal.getString("statusMsg"); //No I18N
                    }else{
                        errorMsg=retVal.getString("errorMsg"); //No I18N
                    }
                    parameters.put("Reason", errorMsg); //No I18N
                }
                if(tenantParams.has("SERVER_NAME")){
                    parameters.put("Server Name",tenantParams.getString("SERVER_NAME")); //No I18N
                }
                // ACCOUNT_NAME is preferred for the audited username. USERNAME is used only when
                // ACCOUNT_NAME is absent.
                parameters.put("Username",tenantParams.has("ACCOUNT_NAME") ? tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME")); //No I18N
                // The entry is filed under the RMP_SETTINGS category, and status is "Success" or
                // "Failed" from the isSuccessful flag above.
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),tenantName,activityTypeId,status,parameters);
            }
            // The server result is printed whether or not an audit entry was written.
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in adding Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward updateAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams =new JSONObject(request.getParameter("req"));
            GeneralUtil.decodeJsonValues(tenantParams,Arrays.asList("USERNAME","ACCOUNT_NAME","PASSWORD"));
            JSONObject retVal = TenantConfigurationServer.updateAccountDetails(tenantParams);
            // Same gate as in addAccount: a result asking for server selection skips the audit.
            if (!retVal.has("LOAD_SERVERS_POPUP") || !retVal.getBoolean("LOAD_SERVERS_POPUP")){
                boolean isSuccessful = retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
                String status = isSuccessful ? "Success" : "Failed";
                // An EXCHANGE_TYPE of 1 gives activity 15, and any other value gives 16.
                int activityTypeId = tenantParams.getInt("EXCHANGE_TYPE")==1 ? 15 : 16;  //No I18N
                JSONObject parameters = new JSONObject();
                parameters.put("Username",tenantParams.has("ACCOUNT_NAME") ? tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME")); //No I18N
                if(tenantParams.has("SERVER_NAME")){
                    parameters.put("Server Name", tenantParams.getString("SERVER_NAME")); //No I18N
                }
                // Uses the same message order as addAccount: translated envErrorMsg, then
                // statusMsg for duplicates, then errorMsg.
                if(!isSuccessful){
                    String errorMsg;
                    if (retVal.has("envErrorMsg")){
                        errorMsg=O365Constants.getI18NString(retVal.getString("envErrorMsg"));
                    }else if(retVal.has("isDuplicate")){
                        errorMsg=retVal.getString("statusMsg"); //No I18N
                    }else{
                        errorMsg=retVal.getString("errorMsg"); //No I18N
                    }
                    parameters.put("Reason", errorMsg); //No I18N
                }
                // The audit target is O365_ACCOUNT taken from the request itself. In addAccount it
                // comes from the server's reply instead, so the request must carry this key.
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),tenantParams.getString("O365_ACCOUNT"),activityTypeId,status,parameters);
            }
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in updating Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward refreshAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams=new JSONObject(request.getParameter("req"));
            long o365AccountId=tenantParams.getLong("O365_ACCOUNT_ID");
            JSONObject retVal=TenantConfigurationServer.refreshAccount(o365AccountId);
            // Success here depends only on whether envErrorMsg is absent; errorMsg or isSuccessful
            // are not checked.
            boolean isSuccessful=!retVal.has("envErrorMsg");
            String status = isSuccessful ? "Success" : "Failed";
            // The exchange type is read from the refresh result, not the request. A value of 1
            // gives activity 17, and any other value gives 18.
            int exchangeType=retVal.getInt("EXCHANGE_TYPE");
            int activityTypeId = exchangeType==1 ? 17 : 18;
            // Account details are read again after the refresh, so the audit records the
            // ACCOUNT_STATUS stored afterwards. String.valueOf accepts whatever type that value
            // has.
            JSONObject accountDetails=TenantConfigurationServer.getAccountDetails(o365AccountId, exchangeType, false);
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),accountDetails.getString("O365_ACCOUNT"),activityTypeId,status,
                    new JSONObject().put("Updated Status",String.valueOf(accountDetails.get("ACCOUNT_STATUS"))));
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in refreshing Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward enableDisableAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams=new JSONObject(request.getParameter("req"));
            long o365AccountId=tenantParams.getLong("O365_ACCOUNT_ID");
            boolean isEnable=tenantParams.getBoolean("isEnable");
            JSONObject retVal=TenantConfigurationServer.enableDisableAccount(o365AccountId, isEnable, false);
            // Success means the result has no errorMsg key.
            boolean isSuccessful=!retVal.has("errorMsg");
            String status = isSuccessful ? "Success" : "Failed";
            // The exchange type is looked up separately because the request carries only the id
            // and the enable flag.
            int exchangeType=TenantConfigurationServer.getExchangeType(o365AccountId);
            int activityTypeId;
            // Four activity ids cover the combinations. Enable gives 78 for type 1 or 80
            // otherwise, and disable gives 79 for type 1 or 81 otherwise. For example, disabling
            // an account of type 2 records 81.
            if (isEnable){
                activityTypeId = exchangeType==1 ? 78 : 80;
            }else{
                activityTypeId = exchangeType==1 ? 79 : 81;
            }
            // IS_ENABLED is read after the change, so "Updated Status" shows the stored state.
            // After a failed call this may still be the old state.
            JSONObject accountDetails=TenantConfigurationServer.getAccountDetails(o365AccountId, exchangeType, false);
            // This overload takes an extra MICROSOFT_365 argument, which the other handlers do not
            // pass.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),accountDetails.getString("O365_ACCOUNT"),activityTypeId,status,
                    new JSONObject().put("Updated Status",accountDetails.getBoolean("IS_ENABLED") ? "Enabled" : "Disabled"),RMPAuditHandler.MICROSOFT_365.longValue());
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in refreshing Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward getRunningOperationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            // The boolean from the server is wrapped as {"status": true|false}, because the
            // response must be a JSON object.
            JSONObject retVal =new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams=new JSONObject(request.getParameter("req"));
            boolean status=TenantConfigurationServer.getRunningOperationStatus(tenantParams.getLong("O365_ACCOUNT_ID"));
            retVal.put("status",status);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in deleting Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward deleteAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            JSONObject retVal =new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams=new JSONObject(request.getParameter("req"));
            // deleteAccount returns the account's EXCHANGE_TYPE and O365_ACCOUNT. These values are
            // used for the audit after deleteTenantData has removed the tenant's data.
            JSONObject status=TenantConfigurationServer.deleteAccount(tenantParams.getLong("O365_ACCOUNT_ID"));
            TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
            int activityTypeId = status.getInt("EXCHANGE_TYPE") == 1 ? 19 : 20;
            // The status is recorded as "Success" without any check. The only failure path visible
            // here is an exception, which skips both this audit and the response.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),status.getString("O365_ACCOUNT"),activityTypeId,"Success");
            retVal.put("status",true);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in deleting Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward deleteTenantData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams=new JSONObject(request.getParameter("req"));
            TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
            // The only reply is an empty JSON object. Failures are only logged.
            resp.getWriter().print("{}");
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in deleting Account : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward configureExchangeAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params=new JSONObject(request.getParameter("req"));
            // OBJECT_IDENTIFIER arrives as a string and must parse as an int. A non-numeric value
            // throws NumberFormatException into the catch block.
            int hashCodeOfInstance=Integer.parseInt(params.getString("OBJECT_IDENTIFIER"));
            // The ExchangeUtil instance found by that integer supplies the username, server name,
            // organization and configuration type used in the audit below.
            ExchangeUtil exchangeUtil=ExchangeUtil.getInstance(hashCodeOfInstance);
            JSONObject retVal=TenantConfigurationServer.confirmExchangeConfiguration(hashCodeOfInstance,params.getJSONArray("SELECTED_SERVERS"));
            boolean isSuccessful = !retVal.has("errorMsg");
            String status = isSuccessful ? "Success" : "Failed";
            // A configurationType of 1 gives activity 14, and any other value gives 16. These are
            // the same ids that addAccount and updateAccount use when EXCHANGE_TYPE is not 1.
            int activityTypeId = exchangeUtil.configurationType==1 ? 14 : 16;  //No I18N
            JSONObject parameters = new JSONObject();
            parameters.put("Username",exchangeUtil.username);
            parameters.put("Server Name",exchangeUtil.serverName);
            if(!isSuccessful){
                parameters.put("Reason", retVal.getString("errorMsg")); //No I18N
            }
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(),exchangeUtil.organization.getCommonName(),activityTypeId,status,parameters);
            // print(Object) writes retVal's toString, the same JSON text the other handlers print
            // explicitly.
            resp.getWriter().print(retVal);
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in configure exchange Account : "+ LogWriter.getStackTrace(ex));
        }
        return null;
    }

    public ActionForward refreshServersList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params=new JSONObject(request.getParameter("req"));
            // The whole parsed request object is passed through unchanged. This handler writes no
            // audit entry.
            JSONObject retVal=TenantConfigurationServer.refreshServersList(params);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception in refresh servers list : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
