/*
 * Struts dispatch actions for Microsoft 365 tenant accounts. Each method writes a JSON reply
 * straight to the response and returns null, so Struts forwards nowhere. Most read a JSON object
 * from the "req" parameter and delegate to TenantConfigUtil or to the Exchange, SharePoint and
 * Azure configuration servers. The SharePoint and Azure accounts are looked up from the same
 * O365_ACCOUNT_ID. Every method catches any exception and only logs it, so a failed request gets
 * no body.
 */
package com.calvodex.rmp.tenants;

import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.esarchive.AzureBackupArchive;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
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

public class TenantConfigClient extends DispatchAction {

    public ActionForward getAccountDetails(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {

            // License checks for three environments run on a separate thread, so the tenant list
            // below may be built before they finish.
            new Thread( () -> {
                LicenseUtil.checkAndUpdateLicense(Environment.office365);
                LicenseUtil.checkAndUpdateLicense(Environment.sharepoint);
                LicenseUtil.checkAndUpdateLicense(Environment.onedrive);
            }).start();  

            // Set before getWriter is called, so the charset applies to the writer.
            resp.setContentType("application/json;charset=utf-8");

            JSONObject tenantList = TenantConfigUtil.getTenantsDetails();

            resp.getWriter().print(tenantList.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.getAccountDetails() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward addAccount(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // A missing or malformed "req" parameter throws here, and the reply stays empty.
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));

            // Only these three fields are passed to decodeJsonValues, which receives the object
            // itself, before the tenant is added.
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList("USERNAME", "PASSWORD", "CLIENT_SECRET"));

            resp.getWriter().print(TenantConfigUtil.addTenant(tenantParams).toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.addAccount() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward updateAccount(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));

            // Same three fields as addAccount, handled before the update.
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList("USERNAME", "PASSWORD", "CLIENT_SECRET"));

            resp.getWriter().print(TenantConfigUtil.updateTenant(tenantParams).toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.updateAccount() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward refreshAccount(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));

            // getLong throws when O365_ACCOUNT_ID is absent or not numeric, so nothing is
            // refreshed.
            long tenantId = tenantParams.getLong("O365_ACCOUNT_ID");

            resp.getWriter().print(TenantConfigUtil.refreshTenant(tenantId).toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.refreshAccount() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public ActionForward configureAccount(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));

            // Unlike add and update, configuring passes the admin center URL and client secret to
            // decodeJsonValues, not the username or password.
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList("ADMIN_CENTER_URL", "CLIENT_SECRET"));

            resp.getWriter().print(TenantConfigUtil.configureTenant(tenantParams).toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.configureAccount() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getRunningOperationStatus(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));
            
            /* For O365 exchange account */
            boolean o365Status = TenantConfigurationServer.getRunningOperationStatus(tenantParams.getLong("O365_ACCOUNT_ID"));

            /* For O365 Sharepoint umbrella account */
            Long spAccountId = TenantConfigUtil.getSPAccountId(tenantParams.getLong("O365_ACCOUNT_ID"));
            // The SharePoint account is found from the same O365_ACCOUNT_ID before its status is
            // asked; the Azure account below is found the same way.
            boolean spStatus = SPConfigurationServer.getRunningOperationStatus(spAccountId);

            /* For O365 Azure umbrella account */
            Long azAccountId = TenantConfigUtil.getAzureAccountId(tenantParams.getLong("O365_ACCOUNT_ID"));
            boolean azStatus = AzureConfigurationServer.getRunningOperationStatus(azAccountId);

            // True when any of the three reports a running operation; for example false, true,
            // false gives true.
            retVal.put("status", o365Status || spStatus || azStatus);
            resp.getWriter().print(retVal.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.getRunningOperationStatus() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward deleteAccount(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(request.getParameter("req"));

            /* For O365 Sharepoint umbrella account */
            Long spAccountId = TenantConfigUtil.getSPAccountId(tenantParams.getLong("O365_ACCOUNT_ID"));
            // Deletion runs SharePoint first, then Azure, then the Exchange-side account; an
            // exception stops the remaining steps, leaves earlier deletions in place and writes no
            // reply.
            SPConfigurationServer.deleteAccount(spAccountId);
            
            /* For O365 Azure umbrella account */
            Long azAccountId = TenantConfigUtil.getAzureAccountId(tenantParams.getLong("O365_ACCOUNT_ID"));
            // Azure archives are removed before the Azure account itself.
            AzureBackupArchive.deleteArchives(azAccountId);
            AzureConfigurationServer.deleteAccount(azAccountId);

            /* For O365 exchange account */
            JSONObject status = TenantConfigurationServer.deleteAccount(tenantParams.getLong("O365_ACCOUNT_ID"));
            TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
            TenantConfigUtil.removeExistingTenant(tenantParams.getLong("O365_ACCOUNT_ID"));
            
            // This cache entry is keyed by the Azure account ID, not by O365_ACCOUNT_ID.
            ObjCurrentDataCache.removeTenant(azAccountId);

            /*
             * <Audit starts>
             */
            int activityTypeId;
            // The status returned by TenantConfigurationServer.deleteAccount supplies
            // EXCHANGE_TYPE and O365_ACCOUNT; an EXCHANGE_TYPE equal to EXCHANGE_ONLINE's id, 1,
            // selects activity type 19, and any other value selects 20.
            if (status.getInt("EXCHANGE_TYPE") == TenantConstants.Module.EXCHANGE_ONLINE.getId()) {
                activityTypeId = 19;
            }
            else {
                activityTypeId = 20;
            }
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, status.getString("O365_ACCOUNT"), activityTypeId, "Success", RMPAuditHandler.MICROSOFT_365);
            /*
             * <Audit ends>
             */
            retVal.put("status", true);
            // A true status is written only after every delete step and the audit call have
            // finished without throwing.
            resp.getWriter().print(retVal.toString());
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigClient.deleteAccount() : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

}
