/*
 * Provisions and checks an Azure AD application and service account for Office 365 use, talking to
 * the Azure AD Graph and Microsoft Graph REST endpoints through RequestHandler. A static JSON
 * configuration is loaded once from AADConfiguration.json and shared by the methods. It supplies
 * stage names, the app display name, permission sets per environment, role template lists,
 * redirect URIs and a post-update wait. registerApp drives the main path: createNewApp posts the
 * app and patches its permissions, linkServicePrincipal creates its principal, a secret and
 * certificate are patched on, and updateRolesByTemplates assigns directory roles. Other methods
 * read tenant domains, test admin rights, validate an existing app's reply URLs, merge new scopes
 * and check admin consent.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.DateTimeUtil;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureADTenantConfiguration {

    /**
     * Cached configuration shared by every method. It stays null until initConfigProps first
     * succeeds; after that, any path argument is ignored.
     */
    public static JSONObject configProps = null;

    /**
     * The first successful call reads the given JSON file, or
     * server.home/conf/AADConfiguration.json when the path is null. Every later call returns the
     * cached object whatever path it is given.
     */
    public static JSONObject initConfigProps(String propertiesPath) throws Exception {

        if (configProps == null) {

            if (propertiesPath == null) {
                propertiesPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "AADConfiguration.json";
            }
            // If the load throws, configProps is left null, so the next call tries again.
            configProps = JSONObjectUtil.loadJSONObjectFromFile(propertiesPath);
        }

        return configProps;
    }

    /**
     * Shortcut used throughout the class; on first use it loads from the default path.
     */
    public static JSONObject getConfigProps() throws Exception {
        return initConfigProps(null);
    }

    /**
     * Picks the client id key by environment name, ignoring case. AzureChinaCloud reads
     * china_client_id, AzureGermanyCloud reads germany_client_id, and any other name reads
     * client_id. A missing key yields null. A null env throws inside the try, so it falls back to
     * client_id and logs the exception.
     */
    public static String getEnvClientId(String env, JSONObject appProps) throws JSONException {

        String clientId;

        try {
            if (env.equalsIgnoreCase("AzureChinaCloud")) {
                clientId = appProps.optString("china_client_id", null);
            } else if (env.equalsIgnoreCase("AzureGermanyCloud")) {
                clientId = appProps.optString("germany_client_id", null);
            } else {
                clientId = appProps.optString("client_id", null);
            }
        } catch (Exception ex) {
            clientId = appProps.optString("client_id", null);
            LogWriter.office365.info("AzureADTenantConfiguration.getEnvClientId: " + ex);
        }

        return clientId;
    }

    /**
     * Reads the tenant's domains from the Azure AD Graph base of the environment resolved from
     * endPoint. TENANT is the name of the domain flagged isInitial, or null if none is. DOMAINS is
     * the same array after each entry gains an id copied from name and, when it has
     * passwordValidityPeriodInDays, a passwordPolicy object.
     */
    public static JSONObject getTenantInfo(String token, String endPoint)
            throws IOException, JSONException, URISyntaxException {

        HashMap<String, String> query = new HashMap<>();
        // Each Azure AD Graph call in this class passes api-version 1.6 as a query parameter; the
        // Microsoft Graph calls put the version in the path instead.
        query.put("api-version", "1.6");

        HttpResponse httpMethod = RequestHandler.makeRequest(Environment.getEnvironmentName(endPoint).azureAD() +
                        "myorganization/domains", token, "GET", null, query,
                null);

        String str = EntityUtils.toString(httpMethod.getEntity());
        JSONObject orgDetails = new JSONObject(str);

        JSONArray domains = orgDetails.getJSONArray("value");
        String tenantName = null;

        for (int i = 0; i < domains.length(); i++) {

            JSONObject domain = domains.getJSONObject(i);

            // If several domains are flagged isInitial, the last one in the array wins.
            if (domain.getBoolean("isInitial")) {
                tenantName = domain.optString("name", null);
            }

            // Overwrites any id with the domain name, so every entry ends up with an id equal to
            // its name.
            domain.put("id", domain.optString("name", null));

            if (domain.has("passwordValidityPeriodInDays")) {

                JSONObject pwdPolicy = new JSONObject();
                pwdPolicy.put("validityPeriod", domain.get("passwordValidityPeriodInDays"));
                // opt returns null for a missing window field, and org.json put with a null value
                // leaves the key out, so notificationDays is simply absent.
                pwdPolicy.put("notificationDays", domain.opt("passwordNotificationWindowInDays"));

                domain.put("passwordPolicy", pwdPolicy);
            }
        }
        // The response wrapper is discarded; the result holds only TENANT and DOMAINS.
        orgDetails = new JSONObject();
        orgDetails.put("TENANT", tenantName);
        orgDetails.put("DOMAINS", domains);

        return orgDetails;
    }

    /**
     * Returns the index of the first stage whose STAGE value matches action ignoring case, or -1
     * if none does. For example, stages [A, B] with action b give 1.
     */
    public static int getConfigurationActionIndex(String action) throws Exception {

        JSONArray stages = getConfigProps().getJSONArray("stages");
        int idx = -1;

        for (int i = 0; i < stages.length(); i++) {

            JSONObject stage = stages.getJSONObject(i);

            if (action.equalsIgnoreCase(stage.optString("STAGE", null))) {
                return i;
            }
        }
        return idx;
    }

    /**
     * Lists the signed-in user's memberships through Azure AD Graph. Returns true if any entry is
     * a directory role named Company Administrator, has the display name Global Administrator, or
     * carries a fixed role template id. The loop does not stop at a match; the result depends only
     * on whether at least one entry qualifies.
     */
    public static boolean isGlobalAdmin(String token, Environment environment) throws Exception {

        boolean isGlobalAdmin = false;
        String url = environment.azureAD() + "/myorganization/me/memberOf";

        HashMap query = new HashMap();
        query.put("api-version", "1.6");

        HttpResponse httpResponse = RequestHandler.makeRequest(url, token, "GET", null, query, null);
        String str = EntityUtils.toString(httpResponse.getEntity());

        JSONObject obj = new JSONObject(str);

        JSONArray logs = obj.optJSONArray("value");

        for (int i = 0; i < logs.length(); i++) {

            JSONObject value = logs.getJSONObject(i);

            // Because of operator precedence, the odata.type check applies only to the Company
            // Administrator test; the other two conditions match entries of any type.
            if ((value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") &&
                    value.optString("displayName").equalsIgnoreCase("Company Administrator"))
                    || value.optString("displayName").equalsIgnoreCase("Global Administrator")
                    || value.optString("roleTemplateId").equalsIgnoreCase("62e90394-69f5-4237-9190-012177145e10")) {

                isGlobalAdmin = true;
            }
        }
        return isGlobalAdmin;
    }

    /**
     * Register New Azure App and Add account to service Principal
     */
    public static JSONObject registerApp(JSONObject instDetails, String environment, String endPoint, String tenant)
            throws Exception {

        // instDetails must hold AZUREAD and MSGRAPH objects. The first token drives the app,
        // principal and credential calls; the second is used only for role assignment.
        String token = instDetails.getJSONObject("AZUREAD").optString("access_token", null);
        String graphToken = instDetails.getJSONObject("MSGRAPH").optString("access_token", null);

        // When the app cannot be created, napp is null and the method returns null without further
        // calls.
        JSONObject napp = AzureADTenantConfiguration.createNewApp(token, endPoint, tenant, environment);

        if (napp != null) {

            // The principal has to exist before roles can be assigned; its objectId builds the
            // odataId used further down.
            JSONObject servicePrincipal = linkServicePrincipal(napp, token, endPoint, tenant);

            // Builds a password credential with a fixed far-future end date, a random keyId and
            // the current UTC time as its start date.
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
            key.put("keyId", UUID.randomUUID().toString());
            key.remove("customKeyIdentifier");

            key.put("startDate", DateTimeUtil.getCurrentTimeUTC());

            // A random UUID serves as the secret value. It is also copied onto napp as
            // APPLICATION_SECRET, so the caller receives it with the app.
            String keyValue = UUID.randomUUID().toString();
            napp.put("APPLICATION_SECRET", keyValue);
            key.put("value", keyValue);

            JSONObject appDetails = new JSONObject();
            appDetails.put("objectId", napp.get("objectId"));

            // If the app already has password credentials, the new one is appended to that array;
            // otherwise a one-element array is used. appDetails carries only objectId and the
            // credential arrays for the later PATCH.
            if (napp.get("passwordCredentials") != null && napp.getJSONArray("passwordCredentials").length() != 0) {
                appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
                napp.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));

            } else {
                appDetails.put("passwordCredentials", new JSONArray().put(key));
                napp.put("passwordCredentials", new JSONArray().put(key));
            }

            // A random password is generated for the certificate, passed to the certificate
            // generator along with appId, and returned to the caller as PFX_PASSWORD.
            String pfxPassword = UUID.randomUUID().toString();
            napp.put("PFX_PASSWORD", pfxPassword);

            JSONObject certData = CertificateGenerator.generateAzureAppCertificate(napp.optString("appId"), pfxPassword);

            // The generator's output is tagged as an asymmetric X.509 verify key with its own
            // random keyId before it is attached as a key credential.
            certData.put("keyId", UUID.randomUUID().toString());
            certData.put("usage", "Verify");
            certData.put("type", "AsymmetricX509Cert");

            if (napp.get("keyCredentials") != null && napp.getJSONArray("keyCredentials").length() != 0) {
                appDetails.put("keyCredentials", napp.getJSONArray("keyCredentials").put(certData));
                napp.put("keyCredentials", napp.getJSONArray("keyCredentials").put(certData));

            } else {
                appDetails.put("keyCredentials", new JSONArray().put(certData));
                napp.put("keyCredentials", new JSONArray().put(certData));
            }

            // A single PATCH uploads both the password credentials and the key credentials.
            updateAppPasswordCreds(appDetails, token, endPoint, tenant);

            //MSGraph
            String msGraph = Environment.getEnvironmentName(environment).msGraph();
            // Roles are assigned to the service principal, addressed by a beta Microsoft Graph URL
            // built from the principal's objectId.
            String odataId = msGraph + "beta/servicePrincipals/" + servicePrincipal.optString("objectId", null);

            LogWriter.office365.info("Adding roles to application");
            // Stores the names of the assigned roles on napp as directoryRoles. The value is null
            // if no template matched, none was assigned, or the call failed.
            napp.put("directoryRoles", AzureADTenantConfiguration.updateRolesByTemplates(graphToken, msGraph, odataId,
                    getConfigProps().optJSONArray("app_role_templates")));
        }
        return napp;
    }

    /**
     * REST request
     */
    public static JSONObject createNewApp(String authToken, String endpoint, String tenant, String environment) throws Exception {

        // Stays null unless the POST returns 201, and in that case the method returns null.
        JSONObject app = null;

        // The display name is the configured app_display_name, or the product name if that is
        // absent, followed by a hyphen and a random int. The int can be negative, so names like
        // App-123456 or App--42 both occur.
        String appName = getConfigProps().optString("app_display_name",
                CommonUtil.getProductDetails().getProperty("product.name")) + "-" + new Random().nextInt();

        String urlString = endpoint + tenant + "/applications/";

        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject newApp = new JSONObject();
        newApp.put("displayName", appName);
        // The app is marked as available to other tenants and given every reply URL that
        // getReplyURLs derives for this server.
        newApp.put("availableToOtherTenants", true);

        //Note: Reply URL should perfectly match with original URL of current setup.
        JSONArray replyUrls = getReplyURLs();
        newApp.put("replyUrls", replyUrls);

        HttpResponse httpResponse = RequestHandler.makeRequest(urlString, authToken, "POST",
                newApp.toString(), query, headers);

        // Only 201 Created counts as success. Any other status logs the body and skips both the
        // permission patch and the re-read.
        if (httpResponse.getStatusLine().getStatusCode() == 201) {

            String str = EntityUtils.toString(httpResponse.getEntity());
            app = new JSONObject(str);

            String objectid = app.optString("objectId", null);

            // urlString now points at the created app, and the PATCH and GET below reuse it.
            urlString = urlString + objectid + "/";

            // Set Scopes for new Apps
            JSONObject tObject = new JSONObject();
            JSONArray appScopeAndRoles;

            JSONObject allAppScopeAndRoles = getConfigProps().getJSONObject("app_scope_and_roles");

            // Uses the permission set keyed by the environment name, or the default set otherwise.
            // getJSONArray throws if default is also absent.
            if (allAppScopeAndRoles.has(environment)) {
                appScopeAndRoles = allAppScopeAndRoles.getJSONArray(environment);
            } else {
                appScopeAndRoles = allAppScopeAndRoles.getJSONArray("default");
            }

            tObject.put("requiredResourceAccess", appScopeAndRoles);
            tObject.put("objectId", objectid);

            // The PATCH response is not inspected. The thread then sleeps for
            // wait_time_after_scope_update milliseconds, or 0 if unset, before the app is re-read.
            RequestHandler.makeRequest(urlString, authToken, "PATCH", tObject.toString(), query, headers);
            Thread.sleep(getConfigProps().optLong("wait_time_after_scope_update", 0L));
        } else {
            String responseStr = EntityUtils.toString(httpResponse.getEntity());
            LogWriter.office365.info(responseStr);
        }

        // Only a created app is re-read. registerApp takes objectId, appId and any existing
        // credential arrays from this refreshed copy.
        if (app != null) {

            // Re-fetch the updated application.
            HttpResponse get = RequestHandler.makeRequest(urlString, authToken, "GET", null, query, headers);
            String str = EntityUtils.toString(get.getEntity());
            app = new JSONObject(str);
        }
        return app;
    }

    /**
     * Builds a set of base URLs: localhost on both schemes without a port, and the local host's
     * IPv4 addresses, host names and canonical names with the configured port. When HA is on it
     * also adds HA host entries. Each base is joined with three fixed paths, and the configured
     * redirect_uri entries are appended. Any failure is logged, and whatever replyUrls already
     * holds is returned, possibly empty.
     */
    public static JSONArray getReplyURLs() {

        JSONArray replyUrls = new JSONArray();
        try {
            HashSet<String> uniqueUrls = new HashSet<>();

            XMLHandler xml = new XMLHandler("server.xml");
            JSONObject serverDetails = xml.getConnectionSettings();
            String port = serverDetails.optBoolean("SSL") ? serverDetails.optString("HTTPS", null) : serverDetails.optString("HTTP", null);
            String http = serverDetails.optBoolean("SSL") ? "https" : "http";

            // These port-less localhost bases produce the URLs containing ://localhost/ that
            // validateAzureApp ignores when matching.
            uniqueUrls.add("http://localhost");
            uniqueUrls.add("https://localhost");

            // Resolves every address of the local host name and uses only the IPv4 ones. A failure
            // on one address is logged without stopping the others.
            InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

            for (InetAddress host : myHost) {

                try {
                    InetAddress address = InetAddress.getByName(host.getHostAddress());

                    if (address instanceof Inet4Address) {

                        uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);
                    }
                } catch (Exception excep) {
                    LogWriter.office365.info(excep.getMessage() + excep);
                }
            }
            // The local host name is added even when the loop found no IPv4 address; the HashSet
            // drops duplicates.
            uniqueUrls.add(http + "://" + InetAddress.getLocalHost().getHostName() + ":" + port);

            // In an HA setup, the master and slave server names and the public IP are added, plus
            // the virtual host name when it is not blank.
            if (HAHandler.isHAEnabled()) {

                JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());

                uniqueUrls.add(http + "://" + haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("PUBLIC_IP") + ":" + port);

                if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
                    uniqueUrls.add(http + "://" + haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
                }
            }

            // The outer loop runs over paths, so results are grouped by path. Within each group,
            // the order of bases follows HashSet iteration and is not fixed.
            String[] redirectUris = { "/webclient/GrantAccess", "/AADAppGrantSuccess.do", "/AADAuthCode.do" };

            for (String redirectUri : redirectUris) {
                for (String uniqueUrl : uniqueUrls) {
                    replyUrls.put(uniqueUrl + redirectUri);
                }
            }

            // Configured extra URIs are appended unchanged. If redirect_uri is missing,
            // getJSONArray throws, and the catch leaves only the generated URLs.
            JSONArray redirectURLs = getConfigProps().getJSONArray("redirect_uri");

            for (int i = 0; i < redirectURLs.length(); i++) {
                replyUrls.put(redirectURLs.optString(i, null));
            }

        } catch (Exception ex) {
            LogWriter.office365.info(ex.getMessage() + ex);
        }
        LogWriter.office365.info("GetReplyURLs() : Reply Urls  : " + replyUrls);
        return replyUrls;
    }

    /**
     * REST request
     */
    public static JSONObject linkServicePrincipal(JSONObject appDetails, String authToken, String graphEndpoint,
                                                  String tenant) throws Exception {

        // Creates the service principal for the app's appId under the tenant and returns the
        // parsed POST body. On 201 it also PATCHes the principal with its own objectId and adds a
        // random KEY_VALUE to the returned object.
        String baseUrl = graphEndpoint + tenant + "/";
        String urlString = baseUrl + "servicePrincipals/";

        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject tObject = new JSONObject();
        tObject.put("appId", appDetails.optString("appId", null));

        HttpResponse post = RequestHandler.makeRequest(urlString, authToken, "POST",
                tObject.toString(), query, headers);

        JSONObject principal = null;
        String str = EntityUtils.toString(post.getEntity());

        if (str != null) {
            principal = new JSONObject(str);
        }
        String keyValue = UUID.randomUUID().toString();

        // For any status other than 201, the parsed body is returned as it came, without
        // KEY_VALUE.
        if (post.getStatusLine().getStatusCode() == 201) {

            String objectid = principal.optString("objectId", null);
            urlString = baseUrl + "servicePrincipals/" + objectid + "/";

            tObject = new JSONObject();
            tObject.put("objectId", objectid);

            RequestHandler.makeRequest(urlString, authToken, "PATCH", tObject.toString(), query, headers);

            tObject.put("objectId", appDetails.optString("objectId", null));
            principal.put("KEY_VALUE", keyValue);
        }
        return principal;
    }

    /**
     * PATCHes appDetails onto the application addressed by its objectId. Returns null on 204, and
     * the parsed response body for any other status.
     */
    public static JSONObject updateAppPasswordCreds(JSONObject appDetails, String authToken, String endPoint, String tenant) throws Exception {

        JSONObject res = null;

        String objectid = appDetails.optString("objectId", null);
        String urlString = endPoint + tenant + "/applications/";

        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        // appDetails is sent whole, so objectId appears in the request body as well as in the URL.
        urlString = urlString + objectid + "/";

        HttpResponse patch = RequestHandler.makeRequest(urlString, authToken, "PATCH", appDetails.toString(),
                query, headers);

        if (patch.getStatusLine().getStatusCode() != 204) {
            String str = EntityUtils.toString(patch.getEntity());
            res = new JSONObject(str);
        }
        return res;
    }

    /**
     * Assigns the directory roles listed by template id to the object at odataId and returns the
     * display names assigned. Returns null when templates are null, the role list cannot be read,
     * no role matches, no assignment succeeds, or anything throws.
     */
    public static JSONArray updateRolesByTemplates(String token, String endpoint, String odataId, JSONArray roleTemplates) {

        try {
            if (roleTemplates == null) {
                return null;
            }

            // Each template is posted to beta/directoryRoles before the role listing is fetched;
            // failures there are only logged.
            warmUpRoles(token, endpoint, roleTemplates);
            JSONArray roles = getDirectoryRoles(token, endpoint);

            if (roles == null) {
                return null;
            }

            // Wanted template ids go into a set for lookup; duplicate ids collapse into one.
            HashSet<String> accRoleTemplates = new HashSet<>();

            for (int i = 0; i < roleTemplates.length(); i++) {
                accRoleTemplates.add(roleTemplates.optString(i, null));
            }
            ArrayList<JSONObject> appRoles = new ArrayList<>();

            for (int i = 0; i < roles.length(); i++) {

                JSONObject role = roles.getJSONObject(i);
                String templateId = role.optString("roleTemplateId", null);

                // Only tenant roles whose template is wanted are kept. For example, templates {A,
                // B} against roles with templates A and C keep only the A role.
                if (accRoleTemplates.contains(templateId)) {
                    appRoles.add(role);
                }
            }

            if (appRoles.size() > 0) {
                return addObjectToDirectoryRoles(token, endpoint, appRoles, odataId);
            } else {
                return null;
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("updateRolesByTemplates: " + ex);
        }
        return null;
    }

    /**
     * Posts each template in turn. warmUpRole catches its own errors, so one failing template does
     * not stop the rest.
     */
    private static void warmUpRoles(String token, String endpoint, JSONArray roleTemplates) {

        try {

            for (int i = 0; i < roleTemplates.length(); i++) {
                warmUpRole(token, endpoint, roleTemplates.optString(i, null));
            }

        } catch (Exception ex) {
            LogWriter.office365.info("warmUpRoles()" + ex);
        }
    }

    /**
     * Posts the role template to the beta directoryRoles endpoint. The response and status are not
     * examined, so any failure on the service side passes silently.
     */
    public static void warmUpRole(String token, String endpoint, String roleTemplate) {

        try {
            JSONObject reqContent = new JSONObject();
            reqContent.put("roleTemplateId", roleTemplate);

            RequestHandler.makeRequest(endpoint + "beta/directoryRoles", token, "POST",
                    reqContent.toString(), null, null);
        } catch (Exception ex) {
            LogWriter.office365.info("warmUpRole()" + ex);
        }
    }

    /**
     * Returns the value array of the tenant's directory roles when the status is 200, and null
     * otherwise.
     */
    public static JSONArray getDirectoryRoles(String token, String endpoint) throws IOException, JSONException, URISyntaxException {

        HttpResponse get = RequestHandler.makeRequest(endpoint + "/v1.0/directoryRoles", token, "GET", null, null, null);

        if (get.getStatusLine().getStatusCode() == 200) {

            String str = EntityUtils.toString(get.getEntity());
            JSONObject roles = new JSONObject(str);

            JSONArray ids = roles.getJSONArray("value");

            return ids;
        }
        return null;
    }

    public static JSONArray addObjectToDirectoryRoles(String token, String endpoint, ArrayList<JSONObject> roles,
                                                      String odataId) throws IOException, JSONException, URISyntaxException {

        JSONArray assignedRoles = null;

        JSONObject load = new JSONObject();
        load.put("@odata.id", odataId);
        String payLoad = load.toString();

        for (JSONObject role : roles) {

            String rId = role.optString("id", null);

            HttpResponse getRoles = RequestHandler.makeRequest(
                    endpoint + "/beta/directoryRoles/" + rId + "/members/$ref", token, "POST", payLoad, null,
                    null);

            if (getRoles.getStatusLine().getStatusCode() == 204) {

                if (assignedRoles == null) {
                    assignedRoles = new JSONArray();
                }
                assignedRoles.put(role.optString("displayName", null));
                LogWriter.office365.info("Role Id " + role.optString("displayName", null) + " added");
            } else {
                LogWriter.office365.info("Role Id " + role.optString("displayName", null) + "not added");
                LogWriter.office365.info(EntityUtils.toString(getRoles.getEntity()));
            }
        }
        return assignedRoles;
    }

    /**
     * Creates an enabled user under tenantDomain with a random UUID password that does not expire
     * and need not be changed at first sign-in. On 201 the returned user gets the password as
     * PASSWORD and is given the account_role_templates roles. On any other status the parsed error
     * body is returned as the result.
     */
    public static JSONObject createServiceAccount(String token, String endpoint, String tenantDomain) throws Exception {

        String password = UUID.randomUUID().toString();

        JSONObject pwdProfile = new JSONObject();
        pwdProfile.put("forceChangePasswordNextSignIn", false);
        pwdProfile.put("password", password);

        JSONObject account = new JSONObject();
        account.put("accountEnabled", true);

        String accountName = getConfigProps().optString("service_account_display_name", null);
        // Without a configured name, the name is a fixed prefix followed by a random int, which
        // can be negative.
        accountName = accountName != null ? accountName : "calvodex_service" + new Random().nextInt();
        account.put("displayName", accountName);
        account.put("mailNickname", accountName);
        account.put("userPrincipalName", accountName + "@" + tenantDomain);
        account.put("passwordProfile", pwdProfile);
        account.put("passwordPolicies", "DisablePasswordExpiration");

        HttpResponse postMethod = RequestHandler.makeRequest(endpoint + "/v1.0/users", token, "POST",
                account.toString(), null, null);

        JSONObject serviceAccount = null;

        if (postMethod.getStatusLine().getStatusCode() == 201) {

            serviceAccount = new JSONObject(EntityUtils.toString(postMethod.getEntity()));
            serviceAccount.put("PASSWORD", password);

            String aId = endpoint + "/v1.0/directoryObjects/" + serviceAccount.optString("id", null);
            // The role names returned here are not kept on the result.
            updateRolesByTemplates(token, endpoint, aId,
                    getConfigProps().optJSONArray("account_role_templates"));

        } else {
            String respString = EntityUtils.toString(postMethod.getEntity());
            LogWriter.office365.info(respString);
            serviceAccount = new JSONObject(respString);
        }
        return serviceAccount;
    }

    /**
     * Gets an app-only Graph token with the given secret and reads the app by object id. Then
     * checks that one of its web redirect URIs equals a non-localhost reply URL generated by this
     * server. Returns the token response if no token was issued, or ERROR_CODE and ERROR_MSG on
     * failure. Otherwise returns GRAPH_TOKEN plus APP_DETAILS. Exceptions are rethrown as a plain
     * Exception carrying a message key.
     */
    public static JSONObject validateAzureApp(String tenant, String appId, String appObjectId, String appSecret,
                                              String environment) throws Exception {

        JSONObject restAppDetails = new JSONObject();

        try {
            String msGraph = Environment.getEnvironmentName(environment).msGraph();
            JSONObject authInfo = TokenVendor.getAppToken(tenant, appId, appSecret, msGraph, environment);

            // Without an access_token, the token response itself, including whatever error it
            // carries, is the result.
            if (!authInfo.has("access_token")) {
                return authInfo;
            }
            restAppDetails.put("GRAPH_TOKEN", authInfo);

            String authToken = authInfo.optString("access_token", null);
            String urlString = msGraph + "v1.0/applications/" + appObjectId.trim();

            HttpResponse getApp = RequestHandler.makeRequest(urlString, authToken, "GET", null, null, null);

            JSONObject appResp;

            if (getApp.getStatusLine().getStatusCode() == 200) {

                String str = EntityUtils.toString(getApp.getEntity());
                appResp = new JSONObject(str);

            } else {
                String str = EntityUtils.toString(getApp.getEntity());
                appResp = new JSONObject(str);

                if (appResp.has("error")) {

                    JSONObject error = appResp.getJSONObject("error");

                    // The two known not-found messages map to a message key. Any other error keeps
                    // the service's own message under the same INVALID_OBJECT_ID code. A non-200
                    // body with no error object falls through to the appId check.
                    if (error.optString("message", null).contains("Invalid object identifier") ||
                            error.optString("message", null).contains("does not exist")) {

                        restAppDetails.put("ERROR_CODE", "INVALID_OBJECT_ID");
                        restAppDetails.put("ERROR_MSG", "aad.config.error.invalid_object_id");
                        return restAppDetails;
                    }
                    restAppDetails.put("ERROR_CODE", "INVALID_OBJECT_ID");
                    restAppDetails.put("ERROR_MSG", error.optString("message", "aad.config.error.invalid_object_id"));
                    return restAppDetails;
                }
            }

            // A response without appId returns only GRAPH_TOKEN and no error code.
            if (appResp.has("appId")) {

                restAppDetails.put("APP_DETAILS", appResp);
                //TODO check this
                JSONArray replyURLS = getReplyURLs();

                // Expects the v1.0 web.redirectUris layout. If web is missing, getJSONArray throws
                // and the outer catch reports the update error key.
                JSONArray appReplyUrls = appResp.getJSONObject("web").getJSONArray("redirectUris");

                boolean urlMatched = false;

                for (int i = 0; i < replyURLS.length(); i++) {

                    for (int j = 0; j < appReplyUrls.length(); j++) {

                        if (appReplyUrls.optString(j, null).equalsIgnoreCase(replyURLS.optString(i, null))) {

                            if (!urlMatched && !replyURLS.optString(i, null).toLowerCase().contains("://localhost/")) {
                                urlMatched = true;
                                break;
                            }
                        }
                    }

                    if (urlMatched) {
                        break;
                    }
                }

                if (!urlMatched) {
                    restAppDetails.put("ERROR_CODE", "REPLY_URL_NOT_MATCH");
                    restAppDetails.put("ERROR_MSG", "aad.config.error.reply_url_must_match");
                }
                return restAppDetails;
            }
            return restAppDetails;

        } catch (IOException io) {
            LogWriter.office365.info(io.getMessage() + io);
            // IOException is caught first, so IO failures get the credential error key rather than
            // the general update error key.
            throw new Exception("o365.admin.office_365_stgs.restapi_details_credential_error");
        } catch (Exception e) {
            LogWriter.office365.info(e.getMessage() + e);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
        }
    }

    /**
     * Reads domains from Microsoft Graph v1.0. On 200 it returns only TENANT, the name of the
     * domain flagged isInitial. On any other status the parsed body is returned unchanged.
     */
    public static JSONObject getTenantInfoFromGraph(String token, String endPoint) throws Exception {

        HttpResponse httpResponse = RequestHandler.makeRequest(Environment.getEnvironmentName(endPoint).msGraph() + "v1.0/domains", token,
                "GET", null, null, null);

        String str = EntityUtils.toString(httpResponse.getEntity());
        JSONObject orgDetails = new JSONObject(str);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {

            JSONArray domains = orgDetails.getJSONArray("value");
            String tenantName = null;

            for (int i = 0; i < domains.length(); i++) {

                JSONObject domain = domains.getJSONObject(i);

                // Entries without a name take it from id, so the isInitial lookup below always has
                // a name to report.
                if (!domain.has("name")) {
                    domain.put("name", domain.optString("id", null));
                }

                if (domain.getBoolean("isInitial")) {
                    tenantName = domain.optString("name", null);
                }
            }
            orgDetails = new JSONObject();
            orgDetails.put("TENANT", tenantName);
        }
        return orgDetails;
    }

    /**
     * Gets a token for the service account through TokenVendor and passes it through
     * parseTokenResponse. The object is returned as is; failures are only logged, so callers must
     * check for ERROR_CODE or error themselves.
     */
    public static JSONObject authenticateUser(String serviceAccount, String serviceAccountPwd, String environment, String tenant) throws Exception {

        JSONObject authInfo = TokenVendor.getExoAuthToken(serviceAccount, serviceAccountPwd, environment);

        TokenVendor.parseTokenResponse(authInfo);

        if (authInfo.has("ERROR_CODE") || authInfo.has("error")) {
            LogWriter.office365.info("Modern auth failed.");
        }
        return authInfo;
    }


    /**
     * 1. Get application's existing requiredResourceAccess
     * 2. Add new scopes to existing requiredResourceAccess
     * 3. Update applications requiredResourceAccess
     *
     * @param app                   Office365Account
     * @param accessToken           MSGraph token
     * @param environmentVsScopeIds scopeIds to update
     * @return true if the scopes are already present or were updated
     */
    public static boolean updateApplicationScope(JSONObject app, String accessToken, JSONObject environmentVsScopeIds) throws Exception {

        // No new permissions to update.
        if (environmentVsScopeIds == null) {
            return true;
        }
        // APP_OBJECT_ID and ENVIRONMENT are read from the app object. The environment name selects
        // the scope list, and getJSONArray throws if environmentVsScopeIds has none for it.
        String objectid = app.optString("APP_OBJECT_ID", null);
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));

        JSONArray appScopeAndRoles;

        JSONArray newResourceAccess = environmentVsScopeIds.getJSONArray(environment.getEnvironmentName());
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(environment.msGraph()).append("v1.0").append("/applications/").append(objectid);

        HttpResponse getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET", null, null, null);

        JSONObject appResp;
        if (getApp.getStatusLine().getStatusCode() == 200) {
            String str = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(str);
            LogWriter.general.info("Existing permission set fetched successfully.");

            JSONObject tObject = new JSONObject();

            appScopeAndRoles = appResp.getJSONArray("requiredResourceAccess");

            // combineResourceAccess changes appScopeAndRoles in place and reports whether anything
            // was added, so the PATCH sends the merged full list. If nothing was added, no request
            // is made and the method returns true.
            if (combineResourceAccess(appScopeAndRoles, newResourceAccess)) {
                tObject.put("requiredResourceAccess", appScopeAndRoles);

                HttpResponse patch = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "PATCH", tObject.toString(), null, null);

                // Only a 204 counts as success; it triggers the configured wait and returns true.
                // Every failing path falls through to return false.
                if (patch.getStatusLine().getStatusCode() == 204) {
                    Thread.sleep(getConfigProps().optLong("wait_time_after_scope_update", 0L));
                    LogWriter.general.info("New Scopes added to application successfully.");
                    return true;
                } else {
                    LogWriter.general.info(
                            "AzureADTenantConfiguration::applicationScopesToUpdate : Updating requiredResourceAccess failed.");

                    String str1 = EntityUtils.toString(patch.getEntity());
                    appResp = new JSONObject(str1);

                    if (appResp.has("error")) {
                        JSONObject error = appResp.getJSONObject("error");
                        LogWriter.general.info(error.toString());
                    }
                }
            } else {
                LogWriter.general.info("New scopes already available in existing permission set.");
                return true;
            }
        } else {
            LogWriter.general.info(
                    "AzureADTenantConfiguration::applicationScopesToUpdate : Getting existing requiredResourceAccess failed.");

            String str = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(str);

            if (appResp.has("error")) {
                JSONObject error = appResp.getJSONObject("error");
                LogWriter.general.info(error.toString());
            }
        }
        return false;
    }

    /**
     * Merges source into target in place, by resourceAppId. An unknown resource is appended whole;
     * a known one gains only the resourceAccess entries whose id it lacks. For example, target
     * {R:[x]} and source {R:[x,y], S:[z]} become {R:[x,y], S:[z]} and the result is true.
     */
    public static boolean combineResourceAccess(JSONArray target, JSONArray source) throws JSONException {

        boolean added = false;

        for (int i = 0; i < source.length(); i++) {

            JSONObject sourceResourceObject = source.getJSONObject(i);

            String resourceAppId = sourceResourceObject.getString("resourceAppId");
            JSONArray sourceResource = sourceResourceObject.getJSONArray("resourceAccess");

            JSONObject targetResourceObject = JSONUtil.getJSONObject(target, "resourceAppId", resourceAppId);

            if (targetResourceObject == null) {
                target.put(sourceResourceObject);
                added = true;
            } else {
                JSONArray targetResource = targetResourceObject.getJSONArray("resourceAccess");

                // The |= keeps the flag true once any resource has gained an entry.
                added |= appendArrayOfObjects(sourceResource, targetResource, "id");
            }
        }

        return added;
    }

    /**
     * Append objects from source to target array with unique key.
     *
     * @param source JSONArray
     * @param target JSONArray
     * @param key String
     * @throws JSONException
     */
    public static boolean appendArrayOfObjects(JSONArray source, JSONArray target, String key) throws JSONException {

        // Returns true if at least one object was appended. Each source element must have the key,
        // or get throws.
        boolean added = false;

        for (int i = 0; i < source.length(); i++) {

            // target grows during the loop, so a key repeated in source is appended only once.
            JSONObject obj = JSONUtil.getJSONObject(target, key, source.getJSONObject(i).get(key));

            if (obj == null) {
                added = true;
                target.put(source.get(i));
            }
        }

        return added;
    }

    /**
     * Check the admin consent is granted for newly added permissions
     *
     * @param app Azure Application
     * @param accessToken Graph/Exo token
     * @param environmentVsScopeIds List of new permissions
     * @return boolean flag
     * @throws Exception Exception
     */
    public static boolean checkAdminConsentGrantedForNewlyAddedPermissions(JSONObject app, String accessToken, JSONObject environmentVsScopeIds) throws Exception {

        // No new permissions to update.
        if (environmentVsScopeIds == null) {
            return true;
        }

        // The environment picks the new scope list. The service principal's app role assignments
        // are then fetched, and if they cannot be read the result is false.
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));

        JSONArray newResourceAccess = environmentVsScopeIds.getJSONArray(environment.getEnvironmentName());

        JSONArray appRoleAssignments = getAdminConsentStatus(app, accessToken);

        return appRoleAssignments != null ? checkAppRoleAssignments(appRoleAssignments, newResourceAccess) : false;
    }

    /**
     * Iterate and check the newly assigned permissions consent status
     *
     * @param appRoleAssignments admin consent status
     * @param newResourceAccess new permissions
     * @throws JSONException JSONException
     */
    public static boolean checkAppRoleAssignments(JSONArray appRoleAssignments, JSONArray newResourceAccess) throws JSONException {

        // Consent counts as granted only if every id in every new resourceAccess list equals the
        // appRoleId of some assignment. Resource app ids are not compared. The first missing id
        // returns false, and empty input returns true.
        for (int i = 0; i < newResourceAccess.length(); i++) {

            JSONObject object = newResourceAccess.getJSONObject(i);
            JSONArray newResources = object.getJSONArray("resourceAccess");

            for (int j = 0; j < newResources.length(); j++) {

                JSONObject obj = newResources.getJSONObject(j);
                String resAccessid = obj.getString("id");

                JSONObject currRes = JSONUtil.getJSONObject(appRoleAssignments, "appRoleId", resAccessid);

                if (currRes == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Get admin consent status for all the permissions.
     *
     * @param app Azure Application
     * @param accessToken Graph/Exo token
     * @return JSONArray
     * @throws Exception Exception
     */
    public static JSONArray getAdminConsentStatus(JSONObject app, String accessToken) throws Exception {

        // Finds the service principal with an appId filter and uses the first match, then lists
        // its appRoleAssignments. Returns that value array on 200; if either step fails, it logs
        // the body and returns null.
        StringBuilder urlBuilder = new StringBuilder();
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));

        urlBuilder.append(environment.msGraph()).append("v1.0").append("/serviceprincipals/");

        Map<String, String> query = new HashMap<>();
        query.put("$filter", "appId eq '" + app.getString("APP_ID") + "'");

        HttpResponse getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET", null, query, null);

        String str;
        JSONObject appResp;
        if (getApp.getStatusLine().getStatusCode() == 200) {

            str = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(str);

            // An empty value array makes getJSONObject(0) throw, and the exception propagates to
            // the caller.
            String servicePrincipalId = appResp.getJSONArray("value").getJSONObject(0).getString("id");
            // urlBuilder still holds the serviceprincipals/ prefix, so appending gives
            // .../serviceprincipals/{id}/appRoleAssignments.
            urlBuilder.append(servicePrincipalId).append("/appRoleAssignments");

            getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET", null, null, null);

            if (getApp.getStatusLine().getStatusCode() == 200) {

                str = EntityUtils.toString(getApp.getEntity());
                appResp = new JSONObject(str);

                return appResp.getJSONArray("value");
            } else {

                str = EntityUtils.toString(getApp.getEntity());
                appResp = new JSONObject(str);
                LogWriter.general.info(appResp.toString());
            }

        } else {

            str = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(str);
            LogWriter.general.info(appResp.toString());
        }
        return null;
    }

    /**
     * Treats a successful native Exchange Online configuration with these credentials as proof of
     * admin rights. Failures never propagate. An initializer error maps to a message key, a
     * NativeException to its user-friendly message, and any other Throwable to its raw message,
     * each with IS_EXCHANGE_ADMIN false. The specific catches must stay ahead of the Throwable
     * catch.
     */
    public static JSONObject isExchangeAdmin(String username, String password, int azureEnvironment, Long o365AccId) throws Exception {

        JSONObject result = new JSONObject();

        try {
            TenantConfigUtil.configureExchangeOnlineNative(username, password, azureEnvironment, o365AccId);
            result.put("IS_EXCHANGE_ADMIN", true);
        } catch(ExceptionInInitializerError ex) {
            result.put("ERROR_MESSAGE", "rmp.sharepoint.configuration.cannot_install_vc_redist");
            result.put("IS_EXCHANGE_ADMIN", false);
        } catch (NativeException ex) {
            result.put("ERROR_MESSAGE", ex.getUserFriendlyErrorMsg());
            result.put("IS_EXCHANGE_ADMIN", false);
        } catch (Throwable ex) {
            result.put("ERROR_MESSAGE", ex.getMessage());
            result.put("IS_EXCHANGE_ADMIN", false);
        }

        return result;
    }

    /**
     * Makes sure the app's service principal holds every template in roleTemplates. It looks up
     * the principal by appId, reads the roleTemplateId of each memberOf entry, drops templates
     * already held, and assigns the rest. Returns true when nothing was missing or every missing
     * role was assigned. A non-200 lookup or any exception gives false.
     */
    public static boolean updateRoleToApplication(JSONObject app, String token, JSONArray roleTemplates) {
        LogWriter.general.info("In updating roles to Application...");

        try {
            Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));
            String baseUrl = environment.msGraph();

            //1. Get Service Principal
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("$filter", "appId eq '" + app.getString("APP_ID") + "'");
            queryMap.put("select", "id");

            HttpResponse getApp = RequestHandler.makeRequest(baseUrl + "beta/servicePrincipals", token, "GET", (String) null, queryMap, null);

            String servicePrincipalId = null;
            if (getApp.getStatusLine().getStatusCode() != 200) {
                LogWriter.general.info("Unable to get Service Principal while updating Role to Application");
                return false;
            } else {
                String resp = EntityUtils.toString(getApp.getEntity());
                JSONObject appResp = new JSONObject(resp);
                // The first principal in the filtered result is used; an empty result throws and
                // ends in false through the catch.
                servicePrincipalId = appResp.getJSONArray("value").getJSONObject(0).getString("id");
                LogWriter.general.info("Service principal -> " + servicePrincipalId);
            }

            //2. Get the current App roles assigned
            queryMap.clear();
            queryMap.put("select", "roleTemplateId");
            HttpResponse getAppRole = RequestHandler.makeRequest(
                    baseUrl + "beta/servicePrincipals/" + servicePrincipalId + "/memberOf",
                    token, "GET", (String) null, queryMap, null);

            if (getAppRole.getStatusLine().getStatusCode() != 200) {
                LogWriter.general.info("Unable to get existing App Roles while updating new Roles to Application");
                return false;
            } else {
                String resp = EntityUtils.toString(getAppRole.getEntity());
                JSONObject appResp = new JSONObject(resp);

                JSONArray existingRoles = appResp.getJSONArray("value");
                // Removing each template already held leaves only the missing ones. For example,
                // wanted [A, B, C] with held [B] leaves [A, C].
                List roleTemplateList = JSONArrayUtil.jsonArrayToArrayList(roleTemplates);

                for (int itr = 0; itr < existingRoles.length(); itr++) {
                    String roleTemplateId = existingRoles.getJSONObject(itr).getString("roleTemplateId");

                    if (roleTemplateList.contains(roleTemplateId)) {
                        roleTemplateList.remove(roleTemplateId);
                    }
                }

                //Already we have the App roles, directly return response
                if (roleTemplateList.size() == 0) {
                    return true;
                }
                String odataId = environment.msGraph() + "beta/servicePrincipals/" + servicePrincipalId;
                JSONArray updatedRoles = AzureADTenantConfiguration.updateRolesByTemplates(token,
                        baseUrl, odataId, JSONArrayUtil.listToJsonArray(roleTemplateList));

                // Success requires the number of names assigned to equal the number of missing
                // templates. For example, two missing templates with only one 204 give false.
                return updatedRoles != null && updatedRoles.length() == roleTemplateList.size();
            }
        } catch (Exception e) {
            LogWriter.general.info("Exception while updating roles to Application");
        }
        return false;
    }

}
