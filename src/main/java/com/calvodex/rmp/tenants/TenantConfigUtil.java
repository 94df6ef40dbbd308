/*
 * Manages the Microsoft 365 tenant records kept in RMPO365AccountConfiguration: adding, updating,
 * refreshing, importing and listing tenants, and recording which of the Exchange Online,
 * SharePoint/OneDrive and Azure AD modules work for each one. Each module is checked with a live
 * connection test, and the results are folded into a sum of module ids (MODULES_CONFIGURED) and a
 * JSON map of error text keyed by module id. The updateDBEntry overloads save that outcome and
 * then create the SharePoint and Azure module entries for the bits that are set. Three static maps
 * are filled from the database when the class loads and updated on each insert; they cache tenant
 * names, Azure regions and the link from Azure tenant to account. A second path copies tenants
 * from O365AccountConfiguration and O365RestAPIDetails into this product's tables, and helpers
 * store and remove the app certificate files under the Azure app certificate folder.
 */
package com.calvodex.rmp.tenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.azure.restore.AzureRestoreServer;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.AccountStatus;
import com.calvodex.rmp.office365.configuration.modernauth.AzureADTenantConfiguration;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantConfigUtil {

    /**
     * Maps an O365 account id to its tenant name. It is loaded by fillExistingTenantDetails and
     * added to on every insert path. addTenant rejects a tenant whose name is already a value
     * here, and the match is on the exact whole string. removeExistingTenant removes entries from
     * this map and from no other.
     */
    private static final Map<Long, String> EXISTING_TENANTS = new TreeMap();
    /**
     * Maps an O365 account id to the AzureRegion parsed from its stored AZURE_ENVIRONMENT id.
     * getAzureRegion reads this map in the second step of its lookup.
     */
    private static final Map<Long, TenantConstants.AzureRegion> EXISTING_TENANT_VS_AZURE_REGION = new TreeMap();
    /**
     * Maps an Azure tenant id (TENANT_ID in AzureTenantConfiguration) to the O365 account id it
     * belongs to. Every path in this class that creates an Azure module entry adds to this map
     * only when the returned id is not -1, so a failed entry leaves no mapping.
     */
    private static final Map<Long, Long> EXISTING_AZURE_TENANT_VS_O365_TENANT = new HashMap();

    static {
        // Runs once, when the class is first used, so the caches reflect the database before any
        // method here reads them. A query failure is logged inside the method and leaves the maps
        // empty or partly filled; class loading does not fail.
        fillExistingTenantDetails();
    }

    /**
     * Tests the modules with the new credentials and, if the tenant name is not cached yet,
     * inserts the account row. Any failure, a duplicate name included, comes back as IS_SUCCESSFUL
     * false with the exception text in ERROR_MSG. Nothing is thrown to the caller.
     */
    public static JSONObject addTenant(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            // Success is set first, and only the catch below replaces it.
            result.put("IS_SUCCESSFUL", true);
            // configureTenantInternal also reads O365_ACCOUNT_ID, TENANT_NAME, PFX_PASSWORD and
            // CERT_THUMBPRINT, so params must carry these keys even for a tenant that is not
            // stored yet. A missing key throws, and the catch reports it.
            JSONObject tenantDetails = configureTenantInternal(params);
            if (tenantDetails.getBoolean("IS_SUCCESSFUL")) {
                String tenantName = tenantDetails.getString("TENANT_NAME");
                int modulesConfigured = tenantDetails.getInt("MODULES_CONFIGURED");
                JSONObject configErrorMessages = tenantDetails.getJSONObject("CONFIG_ERROR_MESSAGES");
                // The duplicate check runs after the live module tests, so those network calls
                // happen even when the name already exists. The name checked is TENANT_NAME as
                // echoed back from params.
                if (EXISTING_TENANTS.containsValue(tenantName)) {
                    throw new Exception(AccountStatus.DUPLICATE_TENANT.getMsg());
                }
                String username = params.getString("USERNAME");
                String password = params.getString("PASSWORD");
                int azureEnvironment = params.getInt("AZURE_ENVIRONMENT");
                // The client id and secret are stored only when modern auth is on; otherwise both
                // columns are set to null.
                String clientId = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_ID") : null;
                String clientSecret = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_SECRET") : null;
                // addDBEntry saves the row, fills the caches, registers the account for
                // collection, refreshes its mailboxes and creates SharePoint and Azure module
                // entries for the modules that passed.
                addDBEntry(tenantName, username, password, clientId, clientSecret, azureEnvironment, modulesConfigured, configErrorMessages);
            }
        } catch (Throwable e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.addTenant() : " + LogWriter.getStackTrace(e));
            try {
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs every module test again with the submitted credentials and overwrites the stored row
     * for O365_ACCOUNT_ID. That covers the name, credentials, environment, module sum and errors,
     * and the status is set to success. Failures come back as IS_SUCCESSFUL false with the
     * message, as in addTenant. No duplicate-name check runs here, and the name and region caches
     * are not changed.
     */
    public static JSONObject updateTenant(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            result.put("IS_SUCCESSFUL", true);
            JSONObject tenantDetails = configureTenantInternal(params);
            if (tenantDetails.getBoolean("IS_SUCCESSFUL")) {
                long o365AccountId = params.getLong("O365_ACCOUNT_ID");
                String liveTenantName = tenantDetails.getString("TENANT_NAME");
                int modulesConfigured = tenantDetails.getInt("MODULES_CONFIGURED");
                JSONObject configErrorMessages = tenantDetails.getJSONObject("CONFIG_ERROR_MESSAGES");
                String username = params.getString("USERNAME");
                String password = params.getString("PASSWORD");
                int azureEnvironment = params.getInt("AZURE_ENVIRONMENT");
                String clientId = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_ID") : null;
                String clientSecret = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_SECRET") : null;
                // The error map is stored as JSON text. getTenantsDetails parses it back only when
                // the text starts with a brace.
                updateDBEntry(o365AccountId, liveTenantName, username, password, clientId, clientSecret, azureEnvironment, modulesConfigured, configErrorMessages.toString());
            }
        } catch (Throwable ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.updateTenant() : " + LogWriter.getStackTrace(ex));
            try {
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Checks a stored tenant again using its own saved credentials. The Azure app is validated
     * first and the service account sign-in second. If either fails, the method returns the
     * translated message and leaves the row unchanged. Only when both pass are the modules tested
     * again and the result saved with success status.
     */
    public static JSONObject refreshTenant(long o365AccountId) {
        JSONObject result = new JSONObject();
        try {
            result.put("IS_SUCCESSFUL", true);
            // Sensitive fields are requested because PASSWORD, CLIENT_SECRET, PFX_PASSWORD and
            // CERT_THUMBPRINT are needed by the tests below. getTenantDetails returns null for an
            // unknown or deleted id, and that null then fails here and goes to the catch.
            JSONObject tenantDetails = getTenantDetails(o365AccountId, true);
            String serviceAccount = tenantDetails.getString("USERNAME");
            String serviceAccountPwd = tenantDetails.getString("PASSWORD");
            int env = tenantDetails.getInt("AZURE_ENVIRONMENT");
            String environment = Environment.getEnvNamefromId(env);
            String tenant = tenantDetails.getString("TENANT_NAME");
            String appId = tenantDetails.getString("CLIENT_ID");
            // APP_DETAILS is present only when the account has a RMPO365RestAPIDetails row with
            // columns. Without it, getJSONObject throws and the catch marks the tenant failed.
            String appObjectId = tenantDetails.getJSONObject("APP_DETAILS").getString("APPLICATION_OBJECT_ID");
            String appSecret = tenantDetails.getString("CLIENT_SECRET");
            JSONObject appDetails = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment);
            // The presence of ERROR_CODE signals failure. ERROR_MSG holds an i18n key that
            // parseI18NKey turns into text; an absent message becomes an empty key.
            if (appDetails.has("ERROR_CODE")) {
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", ResourceBundleUtil.parseI18NKey(appDetails.optString("ERROR_MSG", "")));
                return result;
            }
            JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount, serviceAccountPwd, environment, tenant);
            if (authInfo.has("ERROR_CODE")) {
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", ResourceBundleUtil.parseI18NKey(authInfo.optString("ERROR_MSG", "")));
                return result;
            }
            // The stored details are passed back in as params. This works because
            // getTenantsDetails emits the same USERNAME, PASSWORD, TENANT_NAME,
            // MODERN_AUTH_ENABLED, PFX_PASSWORD and CERT_THUMBPRINT keys that
            // configureTenantInternal reads.
            tenantDetails = configureTenantInternal(tenantDetails);
            if (tenantDetails.getBoolean("IS_SUCCESSFUL")) {
                int modulesConfigured = tenantDetails.getInt("MODULES_CONFIGURED");
                JSONObject configErrorMessages = tenantDetails.getJSONObject("CONFIG_ERROR_MESSAGES");
                // This overload writes the status, the sum and the errors. When the SharePoint bit
                // is set, it also rebuilds the admin center URL from the environment and tenant
                // name.
                updateDBEntry(o365AccountId, modulesConfigured, configErrorMessages.toString(), tenantDetails.getInt("AZURE_ENVIRONMENT"), tenantDetails.getString("TENANT_NAME"), TenantConstants.ConfigurationStatus.SUCCESS);
            }
        } catch (Throwable ex) {
            // Any exception after the early returns lands here, whether it comes from a check, a
            // module test or the save. The tenant is then marked FAILED with a sum of 0, and the
            // message is stored under the UNSPECIFIED module id, so every module bit is cleared in
            // the row.
            try {
                LogWriter.general.severe("Exception in TenantConfigUtil.refreshTenant() : " + LogWriter.getStackTrace(ex));
                JSONObject configErrorMessage = new JSONObject();
                configErrorMessage.put(String.valueOf(TenantConstants.Module.UNSPECIFIED.getId()), ex.getMessage());
                updateDBEntry(o365AccountId, 0, configErrorMessage.toString(), TenantConstants.ConfigurationStatus.FAILED);
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Configures a single module on an existing tenant. If MODULE_TO_CONFIGURE equals the
     * SharePoint id, the SharePoint step runs with the given admin center URL. Any other value
     * stores the new client id and secret and runs the Azure AD step, which runs SharePoint again
     * afterwards. Errors come back as IS_SUCCESSFUL false with the message.
     */
    public static JSONObject configureTenant(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            result.put("IS_SUCCESSFUL", true);
            long o365AccountId = params.getLong("O365_ACCOUNT_ID");
            // The stored details supply the credentials, MODULES_CONFIGURED and the ERROR_MESSAGE
            // object that the module steps update. Only the fields taken from params override
            // them.
            JSONObject params1 = getTenantDetails(o365AccountId, true);
            if (params.getInt("MODULE_TO_CONFIGURE") == TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()) {
                String adminCenterUrl = params.getString("ADMIN_CENTER_URL");
                params1.put("ADMIN_CENTER_URL", adminCenterUrl);
                // Passing true marks a new configuration, so the SharePoint id is added to the
                // stored sum when the test succeeds.
                configureSharePointModule(params1, true);
            } else {
                String clientId = params.getString("CLIENT_ID");
                String clientSecret = params.getString("CLIENT_SECRET");
                params1.put("CLIENT_ID", clientId);
                params1.put("CLIENT_SECRET", clientSecret);
                configureAzureModule(params1);
            }
        } catch (Throwable ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.configureTenant() : " + LogWriter.getStackTrace(ex));
            try {
                result.put("IS_SUCCESSFUL", false);
                result.put("ERROR_MSG", ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Tests the SharePoint connection for one stored tenant and saves the outcome either way. On
     * success, the SharePoint entry is removed from the error map. On failure, the SharePoint bit
     * is cleared, its error is recorded, the row is saved and the exception is thrown again.
     * params must hold the keys getTenantsDetails emits with sensitive fields, including
     * O365_ACCOUNT, PFX_PASSWORD and CERT_THUMBPRINT.
     */
    public static void configureSharePointModule(JSONObject params, Boolean isNewConfiguration) throws Throwable {
        long o365AccountId = params.getLong("O365_ACCOUNT_ID");
        String userName = params.getString("USERNAME");
        String password = params.getString("PASSWORD");
        // This is the parsed error map. It is changed in place and written back as JSON text by
        // updateDBEntry.
        JSONObject configErrorMessages = params.getJSONObject("ERROR_MESSAGE");
        int modulesConfigured = params.getInt("MODULES_CONFIGURED");
        String clientId = params.getString("CLIENT_ID");
        String clientSecret = params.getString("CLIENT_SECRET");
        String pfxPassword = params.getString("PFX_PASSWORD");
        String tenantName = params.getString("O365_ACCOUNT");
        int azureEnvironment = params.getInt("AZURE_ENVIRONMENT");
        // The empty default means no explicit URL was given; the save then builds the URL from the
        // environment and tenant name.
        String adminCenterUrl = params.optString("ADMIN_CENTER_URL", "");
        String certThumbPrint = params.getString("CERT_THUMBPRINT");
        // The internet check runs before the try, so if it fails the exception is thrown without
        // the stored row changing.
        if (!ServerManager.isInternetConnected()) {
            throw new Exception(getI18NString("rmp.o365.configuration.no_internet"));
        }
        JSONObject envDetails = ServerManager.getEnvironmentDetails(1);
        try {
            if (!envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                throw new Exception(getI18NString("rmp.sharepoint.configuration.requires_dotnet_version_4"));
            }
            // An explicit admin center URL takes precedence; otherwise the overload that derives
            // the URL from the Azure environment is used. In both cases the certificate is read
            // from azureapp.pfx in the client id's folder under the certificate path, joined with
            // backslashes.
            if (params.has("ADMIN_CENTER_URL")) {
                adminCenterUrl = params.getString("ADMIN_CENTER_URL");
                configureSharePointOnlineNative(tenantName, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword, certThumbPrint, userName, password, adminCenterUrl, clientId, clientSecret);
            } else {
                configureSharePointOnlineNative(tenantName, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword, certThumbPrint, userName, password, azureEnvironment, clientId, clientSecret);
            }
            // Only a new configuration adds the id. When the flag is false, the sum is kept as it
            // was passed in.
            if (isNewConfiguration) {
                modulesConfigured += TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId();
            }
            configErrorMessages.remove(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()));
            updateDBEntry(o365AccountId, adminCenterUrl, modulesConfigured, configErrorMessages.toString(), tenantName, azureEnvironment, clientId, clientSecret);
        } catch (ExceptionInInitializerError ex) {
            throw new Exception(SPConstants.getI18NString("rmp.sharepoint.configuration.cannot_install_vc_redist"));
        } catch (Throwable e) {
            // Any message that contains "(503) Server Unavailable" is replaced with one fixed
            // sentence, so the stored text is the same however the native layer wrapped it.
            String errorMsg = e.getMessage();
            if (e.getMessage() != null && e.getMessage().contains("(503) Server Unavailable")) {
                errorMsg = "The remote server returned an error: (503) Server Unavailable.";
            }
            // The bit test guards the subtraction, because subtracting an id that is not set would
            // borrow from the other bits. For example, with a module id of 2 and a sum of 3, 3 − 2
            // = 1 clears that bit; a sum of 1 is left alone instead of becoming −1.
            if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
                modulesConfigured -= TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId();
            }
            configErrorMessages.put(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()), errorMsg);
            updateDBEntry(o365AccountId, adminCenterUrl, modulesConfigured, configErrorMessages.toString(), tenantName, azureEnvironment, clientId, clientSecret);
            // The row is saved before the exception is thrown again, so callers see both the
            // stored error and the exception.
            throw e;
        }
    }

    /**
     * Checks Azure AD by requesting an access token, then runs the SharePoint step with
     * isNewConfiguration false on both outcomes. This method writes its result only into params.
     * The database write happens inside configureSharePointModule, which saves the Azure bit and
     * error together with its own. If the token request fails, the exception is thrown again after
     * that save, unless the SharePoint step throws first.
     */
    public static void configureAzureModule(JSONObject params) throws Throwable {
        String userName = params.getString("USERNAME");
        String password = params.getString("PASSWORD");
        JSONObject configErrorMessages = params.getJSONObject("ERROR_MESSAGE");
        int modulesConfigured = params.getInt("MODULES_CONFIGURED");
        String clientId = params.getString("CLIENT_ID");
        String clientSecret = params.getString("CLIENT_SECRET");
        // This reads TENANT_NAME, while the SharePoint step reads O365_ACCOUNT; getTenantsDetails
        // fills both keys from the same column.
        String accountName = params.getString("TENANT_NAME");
        int azureEnvironment = params.getInt("AZURE_ENVIRONMENT");
        if (!ServerManager.isInternetConnected()) {
            throw new Exception(getI18NString("rmp.o365.configuration.no_internet"));
        }
        try {
            // AzureRegion.parse turns the integer environment id into the region value that the
            // token request takes.
            RESTAPIHandler.requestAccessToken(accountName, clientId, clientSecret, userName, password, TenantConstants.AzureRegion.parse(azureEnvironment));
            // The Azure AD id is added only when it is not already set, so the sum never carries
            // into the next flag.
            if (!isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
                modulesConfigured += TenantConstants.Module.AZURE_AD.getId();
            }
            // A passing run removes any earlier Azure AD error for this tenant.
            configErrorMessages.remove(String.valueOf(TenantConstants.Module.AZURE_AD.getId()));
            // The updated sum and error map are put back into params because
            // configureSharePointModule reads them from there.
            params.put("MODULES_CONFIGURED", modulesConfigured);
            params.put("ERROR_MESSAGE", configErrorMessages);
        } catch (Throwable e) {
            // The sum is passed on unchanged; only the error map gains the Azure AD entry.
            configErrorMessages.put(String.valueOf(TenantConstants.Module.AZURE_AD.getId()), e.getMessage());
            params.put("MODULES_CONFIGURED", modulesConfigured);
            params.put("ERROR_MESSAGE", configErrorMessages);
            // The SharePoint step still runs, so its status is refreshed and the Azure error
            // reaches the database through its save.
            configureSharePointModule(params, false);
            throw e;
        }
        configureSharePointModule(params, false);
    }

    /**
     * Tests the three modules in turn, each in its own try, so one failure does not stop the
     * others. It returns the echoed TENANT_NAME, the sum of the passing module ids, the error map
     * keyed by module id as a string, and the environment. Nothing is written to the database. For
     * example, if Exchange and Azure AD pass and SharePoint fails, the sum is the EXCHANGE_ONLINE
     * id plus the AZURE_AD id, and the map holds one entry under the SharePoint id.
     */
    public static JSONObject configureTenantInternal(JSONObject params) throws Throwable {
        JSONObject result = new JSONObject().put("IS_SUCCESSFUL", true);
        int modulesConfigured = 0;
        JSONObject configErrorMessages = new JSONObject();
        // The internet check and a missing params key are what can throw out of this method;
        // module failures are caught and recorded.
        if (!ServerManager.isInternetConnected()) {
            throw new Exception(getI18NString("rmp.o365.configuration.no_internet"));
        }
        // The environment details are read once and used for both the PowerShell/.NET checks and
        // the SharePoint .NET check.
        JSONObject envDetails = ServerManager.getEnvironmentDetails(1);
        String tenantName = null;
        String username = params.getString("USERNAME");
        String password = params.getString("PASSWORD");
        int azureEnvironment = params.getInt("AZURE_ENVIRONMENT");
        String clientId = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_ID") : null;
        String clientSecret = params.getBoolean("MODERN_AUTH_ENABLED") ? params.getString("CLIENT_SECRET") : null;
        String pfxPassword = params.getString("PFX_PASSWORD");
        String certThumbPrint = params.getString("CERT_THUMBPRINT");
        long o365AccId = params.getLong("O365_ACCOUNT_ID");
        String tenant = params.getString("TENANT_NAME");

        try {
            // Each of the three combinations of the two version flags has its own message; when
            // both flags are true, nothing is thrown. These exceptions land in the Exchange catch
            // below, so they mark only Exchange as failed.
            if(envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")){
                throw new Exception(getI18NString("rmp.o365.configuration.requires_dotnet_version_4_8"));
            }
            else if(!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")){
                throw new Exception(getI18NString("rmp.o365.configuration.requires_ps_version_2"));
            }
            else if(!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")){
                throw new Exception(getI18NString("rmp.o365.configuration.requires_ps_and_dotnet"));
            }
            // While an enumeration is running and a non-empty O365_ACCOUNT is supplied, the stored
            // name is used and the native connection test is skipped, yet Exchange still counts as
            // configured. Otherwise the native test runs and returns the organization name.
            if (O365AccountManager.getCollectionManager().isEnumerationRunning() && params.has("O365_ACCOUNT") && !params.get("O365_ACCOUNT").toString().isEmpty()){
                tenantName = params.get("O365_ACCOUNT").toString();
            } else {
                tenantName = configureExchangeOnlineNative(username, password, azureEnvironment, o365AccId);
            }
            modulesConfigured += TenantConstants.Module.EXCHANGE_ONLINE.getId();
        } catch (ExceptionInInitializerError ex) {
            configErrorMessages.put(String.valueOf(TenantConstants.Module.EXCHANGE_ONLINE.getId()), getI18NString("rmp.sharepoint.configuration.cannot_install_vc_redist"));
        } catch (NativeException ex) {
            // NativeException carries an i18n key for a user-facing message, which is resolved
            // here instead of storing the raw exception text.
            configErrorMessages.put(String.valueOf(TenantConstants.Module.EXCHANGE_ONLINE.getId()), getI18NString(ex.getUserFriendlyErrorMsg()));
        } catch (Throwable ex) {
            configErrorMessages.put(String.valueOf(TenantConstants.Module.EXCHANGE_ONLINE.getId()), ex.getMessage());
        }
        try {
            // SharePoint needs only the .NET check, so a missing PowerShell version still leaves
            // SharePoint testable.
            if (!envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                throw new Exception(getI18NString("rmp.sharepoint.configuration.requires_dotnet_version_4"));
            }
            if (params.has("ADMIN_CENTER_URL")) {
                configureSharePointOnlineNative(tenant, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword, certThumbPrint, username, password, params.getString("ADMIN_CENTER_URL"), clientId, clientSecret);
            } else {
                configureSharePointOnlineNative(tenant, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword, certThumbPrint, username, password, azureEnvironment, clientId, clientSecret);
            }
            modulesConfigured += TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId();
        } catch (ExceptionInInitializerError ex) {
            configErrorMessages.put(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()), SPConstants.getI18NString("rmp.sharepoint.configuration.cannot_install_vc_redist"));
        } catch (Throwable ex) {
            String errorMsg = ex.getMessage();
            if (ex.getMessage() != null && ex.getMessage().contains("(503) Server Unavailable")) {
                errorMsg = "The remote server returned an error: (503) Server Unavailable.";
            }
            configErrorMessages.put(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()), errorMsg);
        }
        try {
            // This block catches Exception, not Throwable as the other two do, so an Error thrown
            // here leaves the method.
            RESTAPIHandler.requestAccessToken(tenant, clientId, clientSecret, username, password, TenantConstants.AzureRegion.parse(azureEnvironment));
            modulesConfigured += TenantConstants.Module.AZURE_AD.getId();
        } catch (Exception ex) {
            configErrorMessages.put(String.valueOf(TenantConstants.Module.AZURE_AD.getId()), ex.getMessage());
        }
        result.put("TENANT_NAME", tenant);
        result.put("MODULES_CONFIGURED", modulesConfigured);
        result.put("CONFIG_ERROR_MESSAGES", configErrorMessages);
        result.put("AZURE_ENVIRONMENT", azureEnvironment);
        return result;
    }

    /**
     * Runs the native Exchange connection test against the PowerShell endpoint for the
     * environment, passing the ordinal of the Basic authentication mechanism. Returns the
     * organization name from the result; any failure reaches the caller as an exception.
     */
    public static String configureExchangeOnlineNative(String userName, String password, int azureEnvironment, long o365AccId) throws Exception {
        String psEndPoint = O365Constants.getPSEndPoint(azureEnvironment);
        JSONObject tenantDetails = ExchangeManagedNative.testConnection(psEndPoint, userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), azureEnvironment, o365AccId);
        return tenantDetails.getString("ORGANIZATION_NAME");
    }

    /**
     * Builds the SharePoint admin center URL from the environment and tenant name, then calls the
     * URL overload.
     */
    public static void configureSharePointOnlineNative(String tenantName, String pfxPath, String certPassword, String certThumbPrint, String username, String password, int azureEnvironment, String clientId, String clientSecret) throws Throwable {
        configureSharePointOnlineNative(tenantName, pfxPath, certPassword, certThumbPrint, username, password, O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName), clientId, clientSecret);
    }

    /**
     * Packs the arguments into the key set that SPManagedNative.testConnection reads, and passes
     * the URL both inside that object and as its own argument. Success returns nothing; any error
     * from the test reaches the caller.
     */
    public static void configureSharePointOnlineNative(String tenantName, String pfxPath, String certPassword, String certThumbPrint, String username, String password, String adminCenterURL, String clientId, String clientSecret) throws Throwable {
        JSONObject tenantParams = new JSONObject();
        tenantParams.put("TENANT_NAME", tenantName);
        tenantParams.put("PFX_PATH", pfxPath);
        tenantParams.put("CERT_PASSWORD", certPassword);
        tenantParams.put("CERT_THUMBPRINT", certThumbPrint);
        tenantParams.put("USERNAME", username);
        tenantParams.put("PASSWORD", password);
        tenantParams.put("ADMIN_CENTER_URL", adminCenterURL);
        tenantParams.put("CLIENT_ID", clientId);
        tenantParams.put("CLIENT_SECRET", clientSecret);
        SPManagedNative.testConnection(tenantParams, tenantParams.getString("ADMIN_CENTER_URL"), false);
    }

    /**
     * A module counts as configured only when every bit of its id is set in the sum. For example,
     * with an id of 4 and a sum of 6, 6 & 4 = 4, so the module is configured; with a sum of 3, 3 &
     * 4 = 0, so it is not.
     */
    private static boolean isModuleConfigured(int modulesConfigured, TenantConstants.Module module) {
        return (modulesConfigured & module.getId()) == module.getId();
    }

    /**
     * Sets only the status, the sum and the error text on the account's existing row, then creates
     * the SharePoint and Azure module entries for whatever bits the sum carries. refreshTenant's
     * failure path calls this with a sum of 0, in which case no module entry is created.
     */
    public static void updateDBEntry(long o365AccountId, int modulesConfigured, String errorMsg, TenantConstants.ConfigurationStatus configurationStatus) throws DataAccessException {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", accountIdCriteria);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        row.set("STATUS", configurationStatus.getId());
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", errorMsg);
        dObj.updateRow(row);
        CommonUtil.getPersistence().update(dObj);

        // Module entries are created only for bits set in the saved sum; a cleared bit does not
        // remove an existing entry here.
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            // addAzureModuleEntry returns the Azure tenant id, or -1, which is not cached.
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
    }

    /**
     * Works like the status overload, and also rebuilds the SharePoint admin center URL from the
     * environment and tenant name when the SharePoint bit is set. When the bit is clear, the
     * stored URL is left as it was.
     */
    public static void updateDBEntry(long o365AccountId, int modulesConfigured, String errorMsg, int azureEnvironment, String tenantName, TenantConstants.ConfigurationStatus configurationStatus) throws DataAccessException {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", accountIdCriteria);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        row.set("STATUS", configurationStatus.getId());
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", errorMsg);
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            row.set("SHAREPOINT_ADMIN_CENTER_URL", O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName));
        }
        dObj.updateRow(row);
        CommonUtil.getPersistence().update(dObj);

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
    }

    /**
     * Full overwrite used by updateTenant. It writes the credentials, tenant name, client id and
     * secret, environment, sum and errors, and always sets status to success. Module entries then
     * follow as in the other overloads.
     */
    private static void updateDBEntry(long o365AccountId, String tenantName, String username, String password, String clientId, String clientSecret, int azureEnvironment, int modulesConfigured, String errorMsg) throws DataAccessException {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", accountIdCriteria);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        row.set("ACCOUNT_NAME", username);
        row.set("PASSWORD", password);
        row.set("O365_ACCOUNT", tenantName);
        row.set("CLIENT_ID", clientId);
        row.set("CLIENT_SECRET", clientSecret);
        row.set("STATUS", TenantConstants.ConfigurationStatus.SUCCESS.getId());
        row.set("AZURE_ENVIRONMENT", azureEnvironment);
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", errorMsg);
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            row.set("SHAREPOINT_ADMIN_CENTER_URL", O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName));
        }
        dObj.updateRow(row);
        CommonUtil.getPersistence().update(dObj);

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
    }

    /**
     * Used by configureSharePointModule for both outcomes. It writes the client id and secret, the
     * sum and the errors, and keeps status at success even when SharePoint failed. The admin URL
     * is set only when the SharePoint bit is set.
     */
    private static void updateDBEntry(long o365AccountId, String adminCenterUrl, int modulesConfigured, String errorMsg, String tenantName, int azureEnvironment, String clientId, String clientSecret) throws DataAccessException {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", accountIdCriteria);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        row.set("CLIENT_ID", clientId);
        row.set("CLIENT_SECRET", clientSecret);
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            // The given URL is used when it is non-empty; otherwise one is built from the
            // environment and tenant name. configureSharePointModule, the only caller shown,
            // defaults this argument to an empty string, so it is not null.
            row.set("SHAREPOINT_ADMIN_CENTER_URL", adminCenterUrl.isEmpty() ? O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName) : adminCenterUrl);
        }
        row.set("STATUS", TenantConstants.ConfigurationStatus.SUCCESS.getId());
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", errorMsg);
        dObj.updateRow(row);
        CommonUtil.getPersistence().update(dObj);

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
    }

    /**
     * Writes the sum, errors and tenant name to the existing row and updates the name and region
     * caches. When isExchangeConfigured is false, it also registers the account for collection and
     * refreshes its mailboxes with the given credentials. The status and credential columns are
     * not touched here. Module entries follow as in updateDBEntry.
     */
    public static void updateDBEntryFromDataMigration(long o365AccountId, int modulesConfigured, String errorMsg, String tenantName, int azureEnvironment, boolean isExchangeConfigured, String username, String password) throws Exception {
        Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", accountIdCriteria);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", errorMsg);
        row.set("O365_ACCOUNT", tenantName);
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            row.set("SHAREPOINT_ADMIN_CENTER_URL", O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName));
        }
        dObj.updateRow(row);
        CommonUtil.getPersistence().update(dObj);
        // The caches are updated only after the save, so a failed update leaves them as they were.
        EXISTING_TENANTS.put(o365AccountId, tenantName);
        EXISTING_TENANT_VS_AZURE_REGION.put(o365AccountId, TenantConstants.AzureRegion.parse(azureEnvironment));
        if(!isExchangeConfigured){
            O365AccountManager.getCollectionManager().registerO365Account(o365AccountId);
            JSONObject tenantParams = new JSONObject();
            tenantParams.put("O365_ACCOUNT", tenantName);
            tenantParams.put("ACCOUNT_NAME", username);
            // The same username is put under both ACCOUNT_NAME and USER_NAME.
            tenantParams.put("USER_NAME", username);
            tenantParams.put("PASSWORD", password);
            tenantParams.put("AZURE_ENVIRONMENT",azureEnvironment);
            tenantParams.put("O365_ACCOUNT_ID", o365AccountId);
            MailboxManagerServer.refreshMailboxes(o365AccountId, tenantParams, true, 1, false);
        }

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
    }

    /**
     * Inserts a new account row, reads back its O365_ACCOUNT_ID, caches the name and region,
     * registers the account, refreshes its mailboxes and creates module entries for the bits that
     * are set. Returns the new id. A failure in any later step is thrown after the row is already
     * stored.
     */
    private static long addDBEntry(String tenantName, String username, String password, String clientId, String clientSecret, int azureEnvironment, int modulesConfigured, JSONObject moduleWiseErrorMsgs) throws Exception {
        DataObject dObj = new WritableDataObject();
        Row row = new Row("RMPO365AccountConfiguration");
        row.set("O365_ACCOUNT", tenantName);
        row.set("ACCOUNT_NAME", username);
        row.set("PASSWORD", password);
        row.set("CLIENT_ID", clientId);
        row.set("CLIENT_SECRET", clientSecret);
        row.set("STATUS", TenantConstants.ConfigurationStatus.SUCCESS.getId());
        // EXCHANGE_TYPE 1 is the value that every read in this class filters on, so a row written
        // with another value would not be listed or cached.
        row.set("EXCHANGE_TYPE", 1);
        row.set("AZURE_ENVIRONMENT", azureEnvironment);
        row.set("MODULES_CONFIGURED", modulesConfigured);
        row.set("ERROR_MESSAGE", moduleWiseErrorMsgs.toString());
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            row.set("SHAREPOINT_ADMIN_CENTER_URL", O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName));
        }
        dObj.addRow(row);
        CommonUtil.getPersistence().add(dObj);
        // The id is read from the row after add, where the persistence layer has set the generated
        // key.
        long o365AccountId = (Long) row.get("O365_ACCOUNT_ID");
        EXISTING_TENANTS.put(o365AccountId, tenantName);
        EXISTING_TENANT_VS_AZURE_REGION.put(o365AccountId, TenantConstants.AzureRegion.parse(azureEnvironment));
        O365AccountManager.getCollectionManager().registerO365Account(o365AccountId);
        JSONObject tenantParams = new JSONObject();
        tenantParams.put("O365_ACCOUNT", tenantName);
        tenantParams.put("ACCOUNT_NAME", username);
        tenantParams.put("USER_NAME", username);
        tenantParams.put("PASSWORD", password);
        tenantParams.put("AZURE_ENVIRONMENT",azureEnvironment);
        tenantParams.put("O365_ACCOUNT_ID", o365AccountId);

        MailboxManagerServer.refreshMailboxes(o365AccountId, tenantParams, true, 1, false);

        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
            SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        }
        if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
        }
        return o365AccountId;
    }

    /**
     * Same as the boolean overload, with sensitive fields left out.
     */
    public static JSONObject getTenantsDetails() {
        return getTenantsDetails(false);
    }

    /**
     * Builds the listing: O365_ACCOUNTS holds every active tenant, SP_ACCOUNTS and AZ_ACCOUNTS
     * hold the tenants whose SharePoint or Azure account id is not -1, and ACCOUNTS_EXIST is set.
     * A tenant can appear in both subsets. On an exception the error is only logged, and the
     * returned object may be empty or partial.
     */
    public static JSONObject getTenantsDetails(boolean retrieveSensitiveInfo) {

        JSONObject allTenantsDetails = new JSONObject();
        try {
            // An id of -1 means no id filter, and false keeps the stored error text parsed.
            JSONArray tenantsList = getTenantsDetails(-1, retrieveSensitiveInfo, false);
            List<JSONObject> spList = new ArrayList();
            List<JSONObject> azList = new ArrayList();
            for (int i = 0; i < tenantsList.length(); i++) {
                JSONObject tenatDetails = tenantsList.getJSONObject(i);
                if (tenatDetails.getLong("SP_ACCOUNT_ID") != -1) {
                    spList.add(tenatDetails);
                }
                if (tenatDetails.getLong("AZ_ACCOUNT_ID") != -1) {
                    azList.add(tenatDetails);
                }
            }
            allTenantsDetails.put("O365_ACCOUNTS", tenantsList);
            allTenantsDetails.put("SP_ACCOUNTS", JSONArrayUtil.arrayToJsonArray(spList.toArray(new JSONObject[0])));
            allTenantsDetails.put("AZ_ACCOUNTS", JSONArrayUtil.arrayToJsonArray(azList.toArray(new JSONObject[0])));
            allTenantsDetails.put("ACCOUNTS_EXIST", tenantsList.length() > 0);

        } catch (Exception ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getTenantsDetails() : " + LogWriter.getStackTrace(ex));
        }
        return allTenantsDetails;
    }

    /**
     * Returns the first match for the id, or null when no active tenant has it.
     */
    public static JSONObject getTenantDetails(long accountId, boolean retrieveSensitiveInfo) throws Exception {
        JSONArray jsonArray = getTenantsDetails(accountId, retrieveSensitiveInfo, false);
        return jsonArray.length() > 0 ? jsonArray.getJSONObject(0) : null;
    }

    /**
     * Queries rows that are not deleted and have EXCHANGE_TYPE 1, sorted by account id ascending
     * and optionally limited to one id. Each row is mapped into the JSON shape that other methods
     * here read. Each row costs three more queries: the SharePoint id, the Azure id and the REST
     * API details. An exception is logged, and the rows built so far are returned.
     */
    public static JSONArray getTenantsDetails(long o365AccountId, boolean retrieveSensitiveInfo, boolean fromDataMigration) {
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, QueryConstants.EQUAL));
            if (o365AccountId != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
                criteria = criteria.and(accountIDCrit);
            }
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                long accountId = (long) customAttrRow.get("O365_ACCOUNT_ID");
                long SP_ACCOUNT_ID = getSPAccountId(accountId);
                // Both ids are -1 when the tenant has no SharePoint or Azure module row;
                // getTenantsDetails(boolean) relies on that value to split the lists.
                long AZ_ACCOUNT_ID = getAzureAccountId(accountId);

                accountInfo.put("O365_ACCOUNT_ID", accountId);
                accountInfo.put("SP_ACCOUNT_ID", SP_ACCOUNT_ID);
                accountInfo.put("AZ_ACCOUNT_ID", AZ_ACCOUNT_ID);
                // Null credential columns become empty strings. O365_ACCOUNT is copied under both
                // O365_ACCOUNT and TENANT_NAME because configureSharePointModule reads the first
                // key and configureTenantInternal the second.
                accountInfo.put("USERNAME", customAttrRow.get("ACCOUNT_NAME") != null ? customAttrRow.get("ACCOUNT_NAME").toString() : "");
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("TENANT_NAME", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("STATUS"));
                accountInfo.put("CLIENT_ID", customAttrRow.get("CLIENT_ID") != null ? customAttrRow.get("CLIENT_ID").toString() : "");
                accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED"));
                accountInfo.put("IS_ENABLED", (boolean) customAttrRow.get("IS_ENABLED"));
                accountInfo.put("MODULES_CONFIGURED", customAttrRow.get("MODULES_CONFIGURED"));
                // The stored errors are the modules' errors as JSON. A plain text (the status that the
                // Exchange account refresh stores, the ADMP import's "emptyForADMP") holds none, and
                // during data migration the stored text is not read.
                String errorMessage = String.valueOf(customAttrRow.get("ERROR_MESSAGE"));
                if (!fromDataMigration && errorMessage.startsWith("{")) {
                    accountInfo.put("ERROR_MESSAGE", new JSONObject(errorMessage));
                } else {
                    accountInfo.put("ERROR_MESSAGE", new JSONObject());
                }
                accountInfo.put("AZURE_ENVIRONMENT", customAttrRow.get("AZURE_ENVIRONMENT"));
                accountInfo.put("ADMIN_CENTER_URL", customAttrRow.get("SHAREPOINT_ADMIN_CENTER_URL"));
                // Modern auth is inferred from a stored CLIENT_ID. Only null is tested, so an
                // empty string still counts as enabled.
                accountInfo.put("MODERN_AUTH_ENABLED", customAttrRow.get("CLIENT_ID") != null);
                // Exactly one of four app flags is set per tenant. REQUIRE_CONSENT, UPDATE_CONSENT
                // and SUCCESS, matched in any case, map to their own flag, and any other stored
                // status maps to NO_AAD_APP. With no stored status, a client id leads to
                // AAD_APP_UPDATE_CONSENT; otherwise NO_AAD_APP is set.
                if (customAttrRow.get("AZURE_AD_APP_STATUS") != null) {
                    String appStatus = customAttrRow.get("AZURE_AD_APP_STATUS").toString();
                    if (appStatus.equalsIgnoreCase("REQUIRE_CONSENT")) {
                        accountInfo.put("AAD_APP_GRANT_CONSENT", true);
                    } else if (appStatus.equalsIgnoreCase("UPDATE_CONSENT")) {
                        accountInfo.put("AAD_APP_UPDATE_CONSENT", true);
                    } else if (appStatus.equalsIgnoreCase("SUCCESS")) {
                        accountInfo.put("AAD_APP_ENABLED", true);
                    } else {
                        accountInfo.put("NO_AAD_APP", true);
                    }
                } else {
                    if (customAttrRow.get("CLIENT_ID") != null) {
                        accountInfo.put("AAD_APP_UPDATE_CONSENT", true);
                    } else {
                        accountInfo.put("NO_AAD_APP", true);
                    }
                }
                JSONObject restDetail = getRestAPIDetails(accountId);
                // APP_DETAILS is added only when the REST API lookup returned at least one column.
                if (restDetail.keys().hasNext()) {
                    accountInfo.put("APP_DETAILS", restDetail);
                }
                // Secrets are copied only on request. PASSWORD is read with toString directly, so
                // a null PASSWORD column throws and ends the listing at that row.
                if (retrieveSensitiveInfo) {
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                    accountInfo.put("PFX_PASSWORD", customAttrRow.get("PFX_PASSWORD") != null ? customAttrRow.get("PFX_PASSWORD").toString() : "");
                    accountInfo.put("CLIENT_SECRET", customAttrRow.get("CLIENT_SECRET") != null ? customAttrRow.get("CLIENT_SECRET").toString() : "");
                    accountInfo.put("CERT_THUMBPRINT", customAttrRow.get("CERT_THUMBPRINT") != null ? customAttrRow.get("CERT_THUMBPRINT").toString() : "");
                }
                retArr.put(accountInfo);
            }
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getTenantsDetails() : " + LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * Copies every column of the account's first RMPO365RestAPIDetails row, except
     * APPLICATION_SECRET and APPLICATION_PROPERTIES, and parses EXTENDED_PROPERTIES into a JSON
     * object. Returns an empty object when there is no row. On an error, the columns copied so far
     * are returned.
     */
    public static JSONObject getRestAPIDetails(Long o365AccId) {
        JSONObject restDetail = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestAPIDetails"));
            query.addSelectColumn(new Column("RMPO365RestAPIDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("RMPO365RestAPIDetails", "O365_ACCOUNT_ID"), o365AccId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Row restRow = dObj.getFirstRow("RMPO365RestAPIDetails");
            if (restRow != null) {
                List<String> cols = restRow.getColumns();
                for (String column : cols) {
                    if (column.equalsIgnoreCase("EXTENDED_PROPERTIES")) {
                        // Stored text that is not JSON makes the constructor throw and ends the
                        // copy. The log message for that failure names getTenantsDetails.
                        restDetail.put(column, new JSONObject(((String) restRow.get(column))));
                    } else {
                        // APPLICATION_PROPERTIES is excluded as well; addTenantAndApp writes the
                        // full app JSON there.
                        if (!(column.equalsIgnoreCase("APPLICATION_SECRET") || column.equalsIgnoreCase("APPLICATION_PROPERTIES"))) {
                            restDetail.put(column, restRow.get(column));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getTenantsDetails() : " + LogWriter.getStackTrace(ex));
        }
        return restDetail;
    }

    /**
     * Loads the three caches from rows that are not deleted and have EXCHANGE_TYPE 1. The left
     * join keeps tenants that have no Azure entry, while the Azure rows come back under their own
     * table and fill the Azure map only where a match exists. Existing map entries are
     * overwritten, not cleared first, so calling this again adds to what is already there.
     */
    public static void fillExistingTenantDetails() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            Join join = new Join("RMPO365AccountConfiguration", "AzureTenantConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.LEFT_JOIN);
            query.addJoin(join);
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "TENANT_ID"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "O365_ACCOUNT_ID"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "AZURE_ENVIRONMENT"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            Iterator azIterator = obj.getRows("AzureTenantConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                EXISTING_TENANTS.put((long) customAttrRow.get("O365_ACCOUNT_ID"), customAttrRow.get("O365_ACCOUNT").toString());
                EXISTING_TENANT_VS_AZURE_REGION.put((long) customAttrRow.get("O365_ACCOUNT_ID"), TenantConstants.AzureRegion.parse((Integer) customAttrRow.get("AZURE_ENVIRONMENT")));
            }
            while (azIterator.hasNext()) {
                Row customAttrRow = (Row) azIterator.next();
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put((long) customAttrRow.get("TENANT_ID"), (long) customAttrRow.get("O365_ACCOUNT_ID"));
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.fillExistingTenantDetails() : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Looks up the key in the bundle for the default locale from I18NUtil, so the messages stored
     * in the error maps are in that locale.
     */
    private static String getI18NString(String key) {
        return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
    }

    /**
     * Two-step lookup: Azure tenant id to O365 account id, then account id to region. Returns null
     * when either step has no entry. Only the caches are read, never the database.
     */
    public static TenantConstants.AzureRegion getAzureRegion(long tenantId) {
        Long o365AccountId = EXISTING_AZURE_TENANT_VS_O365_TENANT.get(tenantId);
        return o365AccountId == null ? null : EXISTING_TENANT_VS_AZURE_REGION.get(o365AccountId);
    }

    /**
     * Returns SP_ACCOUNT_ID from the first RMPSPConfiguration row for the account, or -1 when none
     * exists or the query fails.
     */
    public static Long getSPAccountId(Long o365AccountId) {
        Long spAccId = -1L;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPConfiguration"));
            query.addSelectColumn(new Column("RMPSPConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("RMPSPConfiguration");
                spAccId = Long.parseLong(row.get("SP_ACCOUNT_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getSPAccountId() : " + LogWriter.getStackTrace(e));
        }
        return spAccId;
    }

    /**
     * Same pattern for AzureTenantConfiguration: returns its TENANT_ID, or -1 when there is no row
     * or the query fails.
     */
    public static Long getAzureAccountId(Long o365AccountId) {
        Long spAccId = -1L;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("AzureTenantConfiguration");
                spAccId = Long.parseLong(row.get("TENANT_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getAzureAccountId() : " + LogWriter.getStackTrace(e));
        }
        return spAccId;
    }

    /**
     * Removes only the name, so addTenant can add the same name again; the region and Azure-tenant
     * maps keep their entries.
     */
    public static void removeExistingTenant(Long o365AccountId) {
        EXISTING_TENANTS.remove(o365AccountId);
    }

    /**
     * Imports every row of O365AccountConfiguration by tenant name. addTenantFromADMP catches its
     * own exceptions, so one failing tenant does not stop the loop. This method reads through
     * DataAccess directly rather than through CommonUtil's persistence.
     */
    public static void addTenantToRMP() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator1 = dataObject.getRows("O365AccountConfiguration");
                while (iterator1.hasNext()) {
                    Row row1 = (Row) iterator1.next();
                    String tenantName = row1.get("O365_ACCOUNT").toString();
                    addTenantFromADMP(tenantName);
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in addTenantToRMP() : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Lists the O365_ACCOUNT names from every row of O365AccountConfiguration with no filter.
     * Returns an empty list on error.
     */
    public static java.util.ArrayList<String> getAllO365Tenants() {
        ArrayList<String> o365Tenants = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator1 = dataObject.getRows("O365AccountConfiguration");
                while (iterator1.hasNext()) {
                    Row row1 = (Row) iterator1.next();
                    String tenantName = row1.get("O365_ACCOUNT").toString();
                    o365Tenants.add(tenantName);
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in getAllO365Tenants() : " + LogWriter.getStackTrace(e));
        }
        return o365Tenants;
    }

    /**
     * Returns the name for one O365AccountConfiguration id, or an empty string when no row matches
     * or the query fails. The log text for a failure says getAllO365Tenants.
     */
    public static String getAllO365TenantName(Long o365Id) {
        String tenantName = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365Id, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator1 = dataObject.getRows("O365AccountConfiguration");
                if (iterator1.hasNext()) {
                    Row row1 = (Row) iterator1.next();
                    tenantName = row1.get("O365_ACCOUNT").toString();
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in getAllO365Tenants() : " + LogWriter.getStackTrace(e));
        }
        return tenantName;
    }

    /**
     * Imports the single tenant named in TENANT_INFO.TENANT. A missing key is logged, and nothing
     * else happens.
     */
    public static void addTenantToRMP(JSONObject processDetails) {
        try {
            JSONObject tenant = processDetails.getJSONObject("TENANT_INFO");
            String tenantName = tenant.getString("TENANT");
            addTenantFromADMP(tenantName);
        } catch (Exception e) {
            LogWriter.general.severe("Exception in addTenantToRMP() : " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Copies a tenant from O365AccountConfiguration, with the app from O365RestAPIDetails, into
     * RMPO365AccountConfiguration. It inserts when no row there has that name and updates
     * otherwise. The id returned is the one from O365AccountConfiguration, not the id of the row
     * written here. With no source row, it logs and returns -1. With a source row but no app row,
     * it logs and returns the source id, though nothing was written.
     */
    public static Long addTenantFromADMP(String tenantName) {
        Long o365id = -1L;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(new Column("O365AccountConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenantName, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);

            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("O365AccountConfiguration");
                o365id = Long.parseLong(row.get("O365_ACCOUNT_ID").toString());
                String accountName = row.get("ACCOUNT_NAME").toString();
                String password = row.get("PASSWORD").toString();
                String azureEnvStr = row.get("AZURE_ENVIRONMENT").toString();
                // The source table stores the environment as a cloud name, and getAzureEnv turns
                // that name into this product's numeric id.
                int azureEnv = getAzureEnv(azureEnvStr);
                query = new SelectQueryImpl(Table.getTable("O365RestAPIDetails"));
                query.addSelectColumn(new Column("O365RestAPIDetails", "*"));
                criteria = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), o365id, QueryConstants.EQUAL);
                query.setCriteria(criteria);
                obj = CommonUtil.getPersistence().get(query);

                if (!obj.isEmpty()) {
                    row = obj.getFirstRow("O365RestAPIDetails");
                    String appId = row.get("APPLICATION_ID").toString();
                    String appSecret = row.get("APPLICATION_SECRET").toString();
                    query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
                    query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
                    criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), tenantName, QueryConstants.EQUAL);
                    query.setCriteria(criteria);
                    obj = CommonUtil.getPersistence().get(query);
                    if (obj.isEmpty()) {
                        // The insert path also creates the REST API and Azure module entries
                        // through addAzureFromADMP.
                        addO365FromADMP(tenantName, accountName, password, appId, appSecret, azureEnv);
                        return o365id;
                    } else {
                        // The row fetched just above is passed on, so the update overwrites it in
                        // place.
                        updateO365FromADMP(tenantName, accountName, password, appId, appSecret, azureEnv, obj);
                        return o365id;
                    }
                }
            }
            LogWriter.general.severe("Exception in TenantConfigUtil.addTenantFromADMP() : Did not add the account" + tenantName);
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.addTenantFromADMP() : " + LogWriter.getStackTrace(e));
        }
        return o365id;
    }

    /**
     * Maps the cloud names AzureCloud, AzureGermanyCloud, AzureChinaCloud and AzureUSGovernment to
     * region ids. Any other name falls through to WORLDWIDE. A null name makes the switch throw
     * NullPointerException, which the catch logs before the same WORLDWIDE return. The match is
     * case-sensitive.
     */
    public static int getAzureEnv(String azureEnvStr) {
        try {
            switch (azureEnvStr) {
                case "AzureCloud":
                    return TenantConstants.AzureRegion.WORLDWIDE.getId();
                case "AzureGermanyCloud":
                    return TenantConstants.AzureRegion.GERMANY.getId();
                case "AzureChinaCloud":
                    return TenantConstants.AzureRegion.CHINA.getId();
                case "AzureUSGovernment": {
                    int id = TenantConstants.AzureRegion.US_GOVT.getId();
                    return id;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            LogWriter.general.severe("Exception in TenantConfigUtil.getAzureAccountId() : " + LogWriter.getStackTrace(e));
        }
        return TenantConstants.AzureRegion.WORLDWIDE.getId();
    }

    /**
     * Adds a tenant together with its registered Azure app, taken from processDetails. SharePoint
     * and Azure AD are tested live. Exchange is counted as configured up front and removed only if
     * the service account is not an Exchange admin. Both rows are stored in one add, the caches
     * and registration follow, and the mailbox refresh runs last. Returns "SUCCESS", "FAILED" for
     * any error, or an i18n key for a duplicate name.
     */
    public static String addTenantAndApp(JSONObject processDetails) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList();
        int modulesConfigured = 0;
        JSONObject configErrorMessages = new JSONObject();
        try {
            JSONObject tenant = processDetails.getJSONObject("TENANT_INFO");

            // Exchange is assumed configured until the admin check near the end, which is the only
            // place it is removed.
            modulesConfigured += TenantConstants.Module.EXCHANGE_ONLINE.getId();

            JSONObject app = processDetails.getJSONObject("APP");
            String tenantName = tenant.optString("TENANT", null);
            String clientId = app.optString("appId", null);
            String clientSecret = app.optString("APPLICATION_SECRET", null);
            String pfxPassword = app.optString("PFX_PASSWORD", null);
            String environment = processDetails.optString("ENVIRONMENT", null);
            String certThumbPrint = processDetails.optString("CERT_THUMBPRINT", null);
            // ENVIRONMENT arrives as a name and is converted to the numeric id used everywhere
            // else.
            int azureEnvironment = Environment.getIdfromEnvName(environment);

            // A missing thumbprint is read from the stored PFX, so storePFXFile must already have
            // saved azureapp.pfx in the client id's folder.
            if (certThumbPrint == null || certThumbPrint.isEmpty()) {
                certThumbPrint = SPManagedNative.loadPFXFile(ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword);
            }
            try {
                configureSharePointOnlineNative(tenantName, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", pfxPassword, certThumbPrint, tenant.optString("SERVICE_ACCOUNT"), tenant.optString("SERVICE_ACCOUNT_PWD"), azureEnvironment, clientId, clientSecret);
                modulesConfigured += TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId();
            } catch (ExceptionInInitializerError ex) {
                configErrorMessages.put(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()), SPConstants.getI18NString("rmp.sharepoint.configuration.cannot_install_vc_redist"));
            } catch (Throwable ex) {
                configErrorMessages.put(String.valueOf(TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB.getId()), ex.getMessage());
            }

            try {
                RESTAPIHandler.requestAccessToken(tenantName, clientId, clientSecret, tenant.optString("SERVICE_ACCOUNT"), tenant.optString("SERVICE_ACCOUNT_PWD"), azureEnvironment);
                modulesConfigured += TenantConstants.Module.AZURE_AD.getId();
            } catch (Exception ex) {
                configErrorMessages.put(String.valueOf(TenantConstants.Module.AZURE_AD.getId()), ex.getMessage());
            }

            tables.add("RMPO365AccountConfiguration");
            tables.add("RMPO365RestAPIDetails");

            // The duplicate check runs after both live tests and before anything is stored; on a
            // match the key is returned and nothing is written. Both tables are fetched, but only
            // the account row is checked.
            Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), tenant.optString("TENANT", null), QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, crit);
            Row oldRow = dataObject.getRow("RMPO365AccountConfiguration");
            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            if (oldRow != null) {
                return "aad.tenant.config.status.duplicate_error";
            }
            Row accRow = new Row("RMPO365AccountConfiguration");
            accRow.set("O365_ACCOUNT", tenantName);
            accRow.set("ACCOUNT_NAME", tenant.opt("SERVICE_ACCOUNT"));
            accRow.set("PASSWORD", tenant.opt("SERVICE_ACCOUNT_PWD"));
            // The consent status defaults to REQUIRE_CONSENT when the app JSON has none;
            // getTenantsDetails maps that status to AAD_APP_GRANT_CONSENT.
            accRow.set("AZURE_AD_APP_STATUS", app.optString("CONSENT_STATUS", "REQUIRE_CONSENT"));
            accRow.set("AZURE_ENVIRONMENT", azureEnvironment);
            accRow.set("CLIENT_ID", clientId);
            accRow.set("CLIENT_SECRET", clientSecret);
            accRow.set("PFX_PASSWORD", pfxPassword);
            accRow.set("CERT_THUMBPRINT", certThumbPrint);
            accRow.set("STATUS", TenantConstants.ConfigurationStatus.SUCCESS.getId());
            accRow.set("EXCHANGE_TYPE", 1);
            accRow.set("MODULES_CONFIGURED", modulesConfigured);
            accRow.set("ERROR_MESSAGE", configErrorMessages);
            if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
                accRow.set("SHAREPOINT_ADMIN_CENTER_URL", O365UriBuilder.buildSPAdminCenterURL(azureEnvironment, tenantName));
            }
            dO.addRow(accRow);
            Row appRow = new Row("RMPO365RestAPIDetails");
            // Both rows go into the same data object and are stored by one add call; the account
            // id is read from accRow only after that call.
            appRow.set("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
            appRow.set("APPLICATION_NAME", app.opt("displayName"));
            // The object id falls back to id when objectId is absent, and the reply URLs fall back
            // to web.redirectUris when replyUrls is absent. If neither replyUrls nor web exists,
            // getJSONObject throws and the method returns FAILED before anything is stored.
            appRow.set("APPLICATION_OBJECT_ID", app.optString("objectId", app.optString("id")));
            appRow.set("APPLICATION_ID", app.optString("appId", null));
            appRow.set("APPLICATION_SECRET", app.optString("APPLICATION_SECRET", null));
            appRow.set("APPLICATION_URI", app.optString("identifierUris", null));
            if (app.has("replyUrls")) {
                appRow.set("APPLICATION_REPLY_URLS", app.optString("replyUrls", null));
            } else {
                appRow.set("APPLICATION_REPLY_URLS", app.getJSONObject("web").getJSONArray("redirectUris"));
            }
            // The secret is removed from the app JSON before serialization, so
            // APPLICATION_PROPERTIES holds the app without it, and the secret remains in
            // APPLICATION_SECRET and CLIENT_SECRET. This also changes the caller's app object.
            app.remove("APPLICATION_SECRET");
            appRow.set("APPLICATION_PROPERTIES", app.toString());
            appRow.set("APPLICATION_STATUS", app.optString("CONSENT_STATUS", "REQUIRE_CONSENT"));
            JSONObject extProps = new JSONObject();
            extProps.put("VERSION", 1);
            appRow.set("EXTENDED_PROPERTIES", extProps.toString());
            dO.addRow(appRow);
            CommonUtil.getPersistenceLite().add(dO);
            // The new id is written back into processDetails for the caller.
            processDetails.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
            long o365AccountId = (long) accRow.get("O365_ACCOUNT_ID");
            EXISTING_TENANTS.put(o365AccountId, tenantName);
            EXISTING_TENANT_VS_AZURE_REGION.put(o365AccountId, TenantConstants.AzureRegion.parse(azureEnvironment));
            O365AccountManager.getCollectionManager().registerO365Account(o365AccountId);
            JSONObject tenantParams = new JSONObject();
            tenantParams.put("O365_ACCOUNT", tenantName);
            tenantParams.put("ACCOUNT_NAME", tenant.opt("SERVICE_ACCOUNT"));
            tenantParams.put("USER_NAME", tenant.opt("SERVICE_ACCOUNT"));
            tenantParams.put("PASSWORD", tenant.opt("SERVICE_ACCOUNT_PWD"));
            tenantParams.put("AZURE_ENVIRONMENT", azureEnvironment);
            tenantParams.put("O365_ACCOUNT_ID", o365AccountId);
            /* Deleting the cert file once the pfx is loaded into the system */
            deleteCertFile(clientId);
            if (isModuleConfigured(modulesConfigured, TenantConstants.Module.SHAREPOINT_ONLINE_AND_ODFB)) {
                SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
            }
            if (isModuleConfigured(modulesConfigured, TenantConstants.Module.AZURE_AD)) {
                long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
                if (azureTenantId != -1) {
                    EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
                }
            }
            if (isModuleConfigured(modulesConfigured, TenantConstants.Module.EXCHANGE_ONLINE)) {
                // When the admin check fails, the row is rewritten with the Exchange id
                // subtracted, the reason is stored under the Exchange id and the status stays
                // success. The mailbox refresh below runs in both cases.
                JSONObject isExchangeAdmin = AzureADTenantConfiguration.isExchangeAdmin(tenant.optString("SERVICE_ACCOUNT", ""), tenant.optString("SERVICE_ACCOUNT_PWD", ""), azureEnvironment, o365AccountId);
                if (!isExchangeAdmin.getBoolean("IS_EXCHANGE_ADMIN")) {
                    /*Updating the DB entry as Exchange is not Configured, so Modules Configured value is reduced by EXCHANGE_ONLINE Id*/
                    configErrorMessages.put(String.valueOf(TenantConstants.Module.EXCHANGE_ONLINE.getId()), isExchangeAdmin.getString("ERROR_MESSAGE"));
                    updateDBEntry(o365AccountId, modulesConfigured - (TenantConstants.Module.EXCHANGE_ONLINE.getId()), configErrorMessages.toString(), azureEnvironment, tenantName, TenantConstants.ConfigurationStatus.SUCCESS);
                }
            }
            // The audit entry and the stored rows come before the mailbox refresh, so if the
            // refresh fails the method returns FAILED after success was already audited and saved.
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, tenantName, 13, "Success",RMPAuditHandler.MICROSOFT_365);
            MailboxManagerServer.refreshMailboxes(o365AccountId, tenantParams, true, 1, false);
            return "SUCCESS";
        } catch (Throwable ex) {
            LogWriter.general.severe("Exception in TenantConfigUtil.addTenantAndApp() : " + LogWriter.getStackTrace(ex));
            return "FAILED";
        }
    }

    /**
     * Returns the client id and secret, tenant name, service account credentials and environment
     * for one account, with null columns as empty strings. Unlike getTenantsDetails, it does not
     * filter out deleted rows. On any error, including no matching row, the object returned is
     * empty or partial.
     */
    public static JSONObject getAppSecret(Long o365AccId) {
        JSONObject retObj = new JSONObject();
        try {
            SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccId, QueryConstants.EQUAL);
            selectquery.setCriteria(crit);
            selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
            Row accRow = dataObject.getFirstRow("RMPO365AccountConfiguration");
            String tenantName = accRow.get("O365_ACCOUNT").toString();
            retObj.put("CLIENT_ID", accRow.get("CLIENT_ID") != null ? accRow.get("CLIENT_ID").toString() : "");
            retObj.put("CLIENT_SECRET", accRow.get("CLIENT_SECRET") != null ? accRow.get("CLIENT_SECRET").toString() : "");
            retObj.put("TENANT_NAME", tenantName);
            retObj.put("USERNAME", accRow.get("ACCOUNT_NAME") != null ? accRow.get("ACCOUNT_NAME").toString() : "");
            retObj.put("PASSWORD", accRow.get("PASSWORD") != null ? accRow.get("PASSWORD").toString() : "");
            retObj.put("AZURE_ENVIRONMENT", (int) accRow.get("AZURE_ENVIRONMENT"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retObj;
    }

    /**
     * Replaces the service account name and password and sets the status to success, without any
     * connection test. Returns "ERROR" when no row matches or on failure, and "SUCCESS" otherwise.
     */
    public static String updateServiceAccount(Long o365AccId, String serviceAccount, String serviceAccountPwd) {
        try {
            Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccId, QueryConstants.EQUAL);
            List<String> tables = new ArrayList();
            tables.add("RMPO365AccountConfiguration");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, crit);
            if (dObj.isEmpty()) {
                return "ERROR";
            }
            Row firstRow = dObj.getFirstRow("RMPO365AccountConfiguration");
            firstRow.set("ACCOUNT_NAME", serviceAccount);
            firstRow.set("PASSWORD", serviceAccountPwd);
            firstRow.set("STATUS", TenantConstants.ConfigurationStatus.SUCCESS.getId());
            dObj.updateRow(firstRow);
            CommonUtil.getPersistenceLite().update(dObj);
            return "SUCCESS";
        } catch (Exception exception) {
            exception.printStackTrace();
            return "ERROR";
        }
    }

    /**
     * Update AppStatus in DB if the Azure Application is granted access
     *
     * @param restDetails Details of the Azure REST API
     * @param status      status of the access granted
     */
    public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365AccountConfiguration");
        // A missing O365_ACCOUNT_ID key throws JSONException to the caller. The update sets the
        // status on every row that matches the id, without reading any row first.
        updateQuery.setCriteria(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), restDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Deletes azureapp.cer from the client id's certificate folder and leaves the PFX in place. A
     * client id that does not resolve to a direct child of the certificate base fails in
     * resolveCertDirectory, and that exception is only printed. The boolean result of delete is
     * not checked, so a missing file goes unreported.
     */
    public static void deleteCertFile(String clientId) {
        File certFile = null;
        try {
            certFile = new File(resolveCertDirectory(clientId), "azureapp.cer");
            certFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a tenant row from imported credentials, with fixed values for the columns the source
     * does not supply, then adds the REST API and Azure entries by tenant name. Errors are logged
     * to the Azure log only, and the name and region caches are not updated here.
     */
    public static void addO365FromADMP(String o365Account, String accountName, String password, String clientId, String clientSecret, int azureEnv) {
        try {
            String tableName = "RMPO365AccountConfiguration";
            DataObject dObj = new WritableDataObject();
            Row row = new Row(tableName);
            row.set("O365_ACCOUNT", o365Account);
            row.set("ACCOUNT_NAME", accountName);
            row.set("PASSWORD", password);
            row.set("CLIENT_ID", clientId);
            row.set("CLIENT_SECRET", clientSecret);
            row.set("AZURE_ENVIRONMENT", azureEnv);
            //placeholder values for columns that ADMP does not supply
            row.set("SHAREPOINT_ADMIN_CENTER_URL", "null");
            row.set("PFX_PASSWORD", "emptyForADMP");
            row.set("STATUS", 1);
            row.set("ERROR_MESSAGE", "emptyForADMP");
            row.set("EXCHANGE_TYPE", 1);
            row.set("IS_DELETED", false);
            row.set("MODULES_CONFIGURED", 5);
            row.set("IS_ENABLED", true);
            row.set("AZURE_AD_APP_STATUS", "SUCCESS");
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);

            // addAzureFromADMP looks up the new row again by tenant name, because the id generated
            // by this add is not read here.
            addAzureFromADMP(o365Account, azureEnv);
        } catch (Exception ex) {
            LogWriter.azure.severe(("addO365FromADMP() : " + LogWriter.getStackTrace(ex)));
        }
    }

    /**
     * Looks up the account id by name, inserts a RMPO365RestAPIDetails row with status SUCCESS,
     * creates the Azure module entry and caches its id, then stores the connection URI for the
     * environment. If the name lookup finds nothing, getO365id returns 0 and the rows are written
     * for id 0.
     */
    public static void addAzureFromADMP(String tenantName, int azureEnvironment) {
        try {
            long o365AccountId = getO365id(tenantName);
            String tableName = "RMPO365RestAPIDetails";
            DataObject dObj2 = new WritableDataObject();
            Row row2 = new Row(tableName);
            row2.set("APPLICATION_STATUS", "SUCCESS");
            row2.set("O365_ACCOUNT_ID", o365AccountId);
            //placeholder values for columns that ADMP does not supply
            row2.set("APPLICATION_NAME", "emptyForADMP");
            row2.set("APPLICATION_OBJECT_ID", "emptyForADMP");
            row2.set("APPLICATION_SECRET", "emptyForADMP");
            row2.set("APPLICATION_URI", "emptyForADMP");
            row2.set("APPLICATION_ID", "emptyForADMP");
            row2.set("APPLICATION_REPLY_URLS", "emptyForADMP");
            dObj2.addRow(row2);
            CommonUtil.getPersistence().add(dObj2);

            long azureTenantId = AzureRestoreServer.addAzureModuleEntry(o365AccountId);
            if (azureTenantId != -1) {
                EXISTING_AZURE_TENANT_VS_O365_TENANT.put(azureTenantId, o365AccountId);
            }
            O365Util.addConnectionUriToTable(o365AccountId, azureEnvironment);
        } catch (Exception ex) {
            LogWriter.azure.severe(("addAzureFromADMP() : " + LogWriter.getStackTrace(ex)));
        }
    }

    /**
     * Overwrites the existing row with the imported credentials and the same fixed values as the
     * insert path. It then makes sure an Azure tenant entry and its backup settings exist, through
     * addAzureModuleEntries. This path writes no REST API row and does not update the Azure-tenant
     * cache.
     */
    public static void updateO365FromADMP(String o365Account, String accountName, String password, String clientId, String clientSecret, int azureEnv, DataObject dObj) {
        try {
            Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
            row.set("O365_ACCOUNT", o365Account);
            row.set("ACCOUNT_NAME", accountName);
            row.set("PASSWORD", password);
            row.set("CLIENT_ID", clientId);
            row.set("CLIENT_SECRET", clientSecret);
            row.set("AZURE_ENVIRONMENT", azureEnv);
            //placeholder values for columns that ADMP does not supply
            row.set("SHAREPOINT_ADMIN_CENTER_URL", "null");
            row.set("PFX_PASSWORD", "emptyForADMP");
            row.set("STATUS", 1);
            row.set("ERROR_MESSAGE", "emptyForADMP");
            row.set("EXCHANGE_TYPE", 1);
            row.set("IS_DELETED", false);
            row.set("MODULES_CONFIGURED", 5);
            row.set("IS_ENABLED", true);
            row.set("AZURE_AD_APP_STATUS", "SUCCESS");

            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);

            long o365AccountId = getO365id(o365Account);
            addAzureModuleEntries(o365AccountId);
        } catch (Exception ex) {
            LogWriter.azure.severe(("updateO365FromADMP() : " + LogWriter.getStackTrace(ex)));
        }
    }


    /**
     * Returns the account id for a tenant name in RMPO365AccountConfiguration, deleted rows
     * included. Returns 0 when no row matches or the query fails. The log text for a failure names
     * getCurrentOMPAddonUsage.
     */
    public static Long getO365id(String tenantName) {
        Long o365id = 00L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));

            selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"));

            Criteria isEnabledCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), tenantName, QueryConstants.EQUAL);

            selectQuery.setCriteria(isEnabledCriteria);
            DataObject obj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            if (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                o365id = (long) customAttrRow.get("O365_ACCOUNT_ID");
            }
        } catch (DataAccessException e) {
            LogWriter.general.severe("Exception in getCurrentOMPAddonUsage -> " + LogWriter.getStackTrace(e));
        }
        return o365id;
    }

    /**
     * When the account has no AzureTenantConfiguration row, inserts one, reads the generated
     * TENANT_ID, registers it for collection, saves default backup settings and adds the tenant to
     * the data cache. When a row exists, it only saves default backup settings if that tenant id
     * has none. Returns the tenant id, or -1 when the insert path fails before the id is read. The
     * log text names AzureRestoreServer.addAzureModuleEntry.
     */
    public static long addAzureModuleEntries(long o365AccountId) {
        Long azureTenantId = -1L;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            query.addSelectColumn(new Column("AzureTenantConfiguration", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (obj.isEmpty()) {
                DataObject dObj = new WritableDataObject();
                Row row = new Row("AzureTenantConfiguration");
                row.set("O365_ACCOUNT_ID", o365AccountId);
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
                azureTenantId = Long.parseLong(row.get("TENANT_ID").toString());
                AzureAccountManager.getCollectionManager().registerAzureTenant(azureTenantId);
                BackupSettingsUtil.saveDefaultBackupSettings(azureTenantId);
                ObjCurrentDataCache.addTenant(azureTenantId);
            } else {
                azureTenantId = getTenantId(o365AccountId);
                boolean rowExists = checkAzureBackupSettingsRowEntry(azureTenantId);
                if (!rowExists) {
                    BackupSettingsUtil.saveDefaultBackupSettings(azureTenantId);
                }
            }
        } catch (DataAccessException e) {
            LogWriter.azure.severe("AzureRestoreServer.addAzureModuleEntry() " + LogWriter.getStackTrace(e));
        }
        return azureTenantId;
    }

    /**
     * Returns TENANT_ID from the account's first Azure tenant row, or 0 when there is none or the
     * query fails, unlike the -1 that getAzureAccountId returns.
     */
    public static Long getTenantId(Long o365AccountId) {
        Long tenantId = 0L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"));
            Criteria criteria1 = new Criteria(Column.getColumn("AzureTenantConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria1);
            DataObject obj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = obj.getRows("AzureTenantConfiguration");
            if (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                tenantId = (Long) customAttrRow.get("TENANT_ID");
            }
        } catch (DataAccessException e) {
            LogWriter.general.severe("Exception in getTenantId -> " + LogWriter.getStackTrace(e));
        }
        return tenantId;
    }

    /**
     * True only when the tenant has at least one AzureBackupSettings row. A query failure also
     * gives false, so addAzureModuleEntries then saves the defaults.
     */
    public static boolean checkAzureBackupSettingsRowEntry(Long tenantId) {
        boolean rowExists = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
            selectQuery.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), tenantId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria1);
            DataObject obj = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = obj.getRows("AzureBackupSettings");
            if (iterator.hasNext()) {
                rowExists = true;
            }
        } catch (DataAccessException e) {
            LogWriter.general.severe("Exception in checkAzureBackupSettingsRowEntry -> " + LogWriter.getStackTrace(e));
        }
        return rowExists;
    }

    /**
     * Resolves the certificate folder for a client id and accepts it only when its canonical
     * parent equals the canonical base folder. For example, "abc" gives base/abc and is accepted.
     * "../abc" resolves outside the base, "a/b" has parent base/a, and an empty id resolves to the
     * base itself; all three throw IOException.
     */
    private static File resolveCertDirectory(String clientId) throws IOException {
        File baseDir = new File(ESSecurityUtil.AZUREAPP_CERT_PATH + File.separator).getCanonicalFile();
        File certDir = new File(ESSecurityUtil.AZUREAPP_CERT_PATH + File.separator + clientId).getCanonicalFile();
        if (!baseDir.equals(certDir.getParentFile())) {
            throw new IOException("Invalid client id for certificate directory: " + clientId);
        }
        return certDir;
    }

    /**
     * Copies the uploaded file to azureapp.pfx in the client id's folder, creating the folder when
     * needed and replacing any existing file. The bytes are read with a single call sized by
     * available(). The client id check runs after the read, so an invalid id fails before anything
     * is written. FileNotFoundException and IOException are logged and thrown again.
     */
    public static void storePFXFile(File UploadedFile, String clientId) throws Exception {
        FileOutputStream fout = null;
        File saveFile = null;
        InputStream fileInput = null;
        String fileName = "azureapp.pfx";
        try {
            fileInput = new FileInputStream(UploadedFile);
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);

            File saveDir = resolveCertDirectory(clientId);
            String directory = saveDir.getPath();
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            saveFile = new File(directory + File.separator + fileName);
            fout = new FileOutputStream(saveFile);

            fout.write(file);
            fout.close();
            LogWriter.office365.log(Level.INFO, "The PFX File " + fileName + " stored successfully...");
        } catch (FileNotFoundException ex) {
            LogWriter.office365.log(Level.WARNING, "Exception while storing the PFX file under azureapp directory ", ex);
            throw ex;
        } catch (IOException ex) {
            LogWriter.office365.log(Level.WARNING, "Exception while storing the PFX file under azureapp directory ", ex);
            throw ex;
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
