/*
 * Requests OAuth tokens from the Azure AD token endpoints of a chosen cloud and turns the replies
 * into JSON. Each fetch builds a form-encoded body for one grant type: authorization code, refresh
 * token, password or client credentials. It sends the body as a POST through RequestHandler with
 * Content-Type overridden to form encoding, then parses the reply. Error replies are handled
 * differently per method: getAccessTokenByAuthGrant returns null, the password and EWS fetches
 * return the raw error JSON, and the app-token fetches pass it through parseTokenResponse, which
 * adds ERROR_CODE and ERROR_MSG. getAppToken can also probe the clouds in turn to find one that
 * accepts the tenant.
 */
package com.calvodex.rmp.office365.configuration.modernauth.token;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.modernauth.AzureADTenantConfiguration;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenVendor {

    /**
     * Uses the configured properties and sends an authorization-code grant in the scope form.
     */
    public static JSONObject getAccessTokenByAuthGrant(String authCode, String providerURL, String replyUrl, Environment environment) throws Exception {

        return getAccessTokenByAuthGrant(authCode, providerURL,
                replyUrl, environment, AzureADTenantConfiguration.getConfigProps(), false, null);
    }

    public static JSONObject getAccessTokenByAuthGrant(String authToken, String providerURL,
                                                          String replyURL, Environment environment,
                                                          JSONObject configProps,
                                                          boolean isRefreshToken,
                                                          String resource) throws IOException, JSONException, URISyntaxException {
        // The scope, the auth code or refresh token and the reply URL are URL-encoded, so a value
        // containing '&', '=' or a space stays one parameter. A non-null resource switches to
        // v1-style resource; otherwise the configured scope is sent.
        String urlParameters = "client_id="+AzureADTenantConfiguration.getEnvClientId(environment.getEnvironmentName(), configProps)+
                ((resource!=null)?("&resource="+resource) : ("&scope="+URLEncoder.encode(String.valueOf(configProps.optString("scope", null)), "UTF-8")))+
                "&grant_type="+(isRefreshToken?"refresh_token&refresh_token=":"authorization_code&code=")+URLEncoder.encode(String.valueOf(authToken), "UTF-8")+
                "&redirect_uri="+URLEncoder.encode(String.valueOf(replyURL), "UTF-8");

        // A fresh map on each call; these two entries override the JSON defaults that
        // RequestHandler sets.
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("charset", "utf-8");
        // No bearer token is sent, since the client id travels in the body.
        HttpResponse tokenResp = RequestHandler.makeRequest(providerURL, null, "POST", urlParameters, null, headers);
        LogWriter.office365.info("TokenVendor.getAccessTokenByAuthGrant() -> providerURL : "+providerURL);
        // The body is read before the status check so it can be logged on failure. Any non-200
        // reply returns null to the caller rather than an error object.
        String str = EntityUtils.toString(tokenResp.getEntity());
        JSONObject token = null;
        if(tokenResp.getStatusLine().getStatusCode() != 200) {
            LogWriter.office365.info(tokenResp.getStatusLine().getReasonPhrase());
            LogWriter.office365.info(String.valueOf(tokenResp.getStatusLine().getStatusCode()));
            LogWriter.office365.info(str);
        } else {
            token = new JSONObject(str);
        }

        return token;
    }

    /**
     * Azure Germany goes to the v1 endpoint with the msGraph resource, so scope is left out; every
     * other cloud uses the v2 endpoint with the configured scope. In both cases the token is sent
     * as refresh_token with grant_type refresh_token.
     */
    public static JSONObject getGraphTokenByRefreshToken(String refreshToken, Environment environment, String replyURL) throws Exception {
        if (Environment.AZURE_GERMANY.equals(environment)) {
            return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/token", replyURL, environment,
                    AzureADTenantConfiguration.getConfigProps(), true, environment.msGraph());
        } else{
            return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/v2.0/token", replyURL, environment,
                    AzureADTenantConfiguration.getConfigProps(), true, null);
        }
    }

    /**
     * A null env selects AZURE. The password is URL-encoded. The reply is parsed as JSON whatever
     * its status, so an error body comes back as an object with an error key, which TokenManager
     * checks.
     */
    public static JSONObject getExoAuthToken(String userName, String password, String env) throws Exception {
        Environment environment;
        if(env!=null){
            environment = Environment.getEnvironmentName(env);
        } else {
            environment = Environment.AZURE;
        }

        String urlParameters = "client_id=00000000-0000-0000-0000-000000000000"+
                "&grant_type=password"+
                "&password="+URLEncoder.encode(password, "UTF-8")+
                "&username="+userName+
                "&resource="+environment.exoRPSEndpoint();

        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("charset", "utf-8");
        HttpResponse tokenResp = RequestHandler.makeRequest(environment.tokenProvider(), null, "POST", urlParameters, null, headers);
        String str = EntityUtils.toString(tokenResp.getEntity());
        JSONObject tokens = new JSONObject(str);

        return tokens;
    }

    public static JSONObject getEWSAccessToken(String tenant, String clientId, String clientSecret, String env) throws Exception{
        Environment environment;
        if(env!=null){
            environment = Environment.getEnvironmentName(env);
        } else {
            environment = Environment.AZURE;
        }

        // Builds a tenant-specific v2 endpoint; for example, a tenant named t1 gives loginUrl
        // followed by "t1/oauth2/v2.0/token".
        String authURL = environment.loginUrl()+tenant+"/oauth2/v2.0/token";
        // The scope is the cloud's exoRPSEndpoint with .default appended. Only the secret is
        // URL-encoded.
        String urlParams = "client_id="+clientId+
                "&scope="+environment.exoRPSEndpoint()+".default"+
                "&client_secret="+URLEncoder.encode(clientSecret, "UTF-8")+
                "&grant_type=client_credentials";

        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("charset", "utf-8");
        HttpResponse tokenResp = RequestHandler.makeRequest(authURL, null, "POST", urlParams, null, headers);
        String str = EntityUtils.toString(tokenResp.getEntity());
        JSONObject tokens = new JSONObject(str);

        return tokens;
    }

    /**
     * Consumes the response entity. A body that is not JSON throws JSONException to the caller.
     */
    public static JSONObject parseTokenResponse(HttpResponse response) throws IOException, JSONException {
        String str = EntityUtils.toString(response.getEntity());
        JSONObject tokens = new JSONObject(str);
        return parseTokenResponse(tokens);
    }

    /**
     * Changes and returns the same object, and a reply with access_token comes back untouched.
     * Otherwise the first entry of error_codes becomes ERROR_CODE; for example, [50126] gives
     * ERROR_CODE 50126 and ERROR_MSG aad.token.error.account_invalid_password. Without
     * error_codes, the fields become -99 and the unexpected-error key. An empty error_codes array
     * throws inside, which is logged, and the object is returned without the two fields.
     */
    public static JSONObject parseTokenResponse(JSONObject token) {
        try {
            if (token.has("access_token")) {
                return token;
            }
            if (token.has("error_codes")) {
                JSONArray errorCodes = token.getJSONArray("error_codes");
                int errorCode = errorCodes.getInt(0);
                token.put("ERROR_CODE", errorCode);
                token.put("ERROR_MSG", getCustomErrorMsg(errorCode));
            }
            else {
                token.put("ERROR_CODE", -99);
                token.put("ERROR_MSG", getCustomErrorMsg(-99));
            }
        } catch (Exception excep) {
            LogWriter.office365.severe("Exception in TokenVendor.parseTokenResponse");
            excep.printStackTrace();
        }

        return token;
    }

    /**
     * Maps a known error code to a message key, and some codes share a key, such as 50076 and
     * 50079. Any other code, including -99, reaches default. The exception thrown there is caught
     * and logged, so such codes return aad.token.error.unexpected_error rather than failing.
     */
    public static String getCustomErrorMsg(int errorCode)
    {
        String errorMsg=null;
        try
        {
            switch(errorCode)
            {
                case 700016:
                    errorMsg =  "aad.token.error.app_not_found";
                    break;
                case 50034:
                    errorMsg =  "aad.token.error.account_not_found";
                    break;
                case 90002:
                case 900023:
                    errorMsg =  "aad.token.error.invalid_tenant";
                    break;
                case 7000222:
                    errorMsg =  "aad.token.error.app_secret_expired";
                    break;
                case 7000215:
                    errorMsg =  "aad.token.error.app_invalid_secret";
                    break;
                case 50055:
                    errorMsg =  "aad.token.error.account_password_expired";
                    break;
                case 50057:
                    errorMsg =  "aad.token.error.account_disabled";
                    break;
                case 50076:
                case 50079:
                    errorMsg =  "aad.token.error.account_bypass_mfa";
                    break;
                case 50126:
                    errorMsg =  "aad.token.error.account_invalid_password";
                    break;
                case -90001:
                    errorMsg =  "aad.config.error.app_not_configured";
                    break;
                case 50059:
                    errorMsg =  "aad.token.error.domain_not_found";
                    break;
                default:
                    throw new Exception("Unexpected Error:{0}"+errorCode);
            }
        }
        catch(Exception exception)
        {
            LogWriter.office365.severe("TokenVendor::getCustomErrorMsg() -> "+exception);
            errorMsg =  "aad.token.error.unexpected_error";
        }

        return errorMsg;
    }

    /**
     * With a cloud name given, one request is made and its parsed reply is returned even if it is
     * an error. With null, the four clouds are tried in the listed order, and the first reply
     * without an error key is returned with ENDPOINT set to that cloud's name. For example, a
     * tenant accepted only by AzureChinaCloud costs three requests and returns ENDPOINT
     * AzureChinaCloud. If all four fail, null is returned.
     */
    public static JSONObject getAppToken(String tenant, String appId, String appSecret, String resource, String environment) throws Exception {

        if(environment != null) {
            return getAzureADAppToken(tenant, appId, appSecret, environment, resource);
        }

        ArrayList<String> endpointOrder = new ArrayList<String>();
        endpointOrder.add("AzureCloud");
        endpointOrder.add("AzureGermanyCloud");
        endpointOrder.add("AzureChinaCloud");
        endpointOrder.add("AzureUSGovernment");

        for(String endpoint:endpointOrder)
        {
            JSONObject response = getAzureADAppToken(tenant,appId, appSecret, endpoint, resource);

            if(!response.has("error"))
            {
                return response.put("ENDPOINT", endpoint);
            }
            // Each failed cloud's full reply is logged before the next one is tried.
            LogWriter.office365.info(response.toString());
        }

        return null;
    }

    public static JSONObject getAzureADAppToken(String tenant, String appId, String appSecret, String cloudEnv, String resource) throws Exception {

        // Resolves a cloud name such as AzureCloud to its Environment before delegating.
        Environment endpoint = Environment.getEnvironmentName(cloudEnv);

        return getAzureADAppToken(tenant, appId, appSecret, endpoint, resource);
    }

    /**
     * Uses the v1 tenant endpoint with a resource rather than a scope. Only the secret is
     * URL-encoded; appId and resource go in as given.
     */
    public static JSONObject getAzureADAppToken(String tenant, String appId, String appSecret, Environment endpoint, String resource) throws Exception {
        String authURL = endpoint.loginUrl()+tenant+"/oauth2/token";

        String urlParameters = "client_id="+appId+
                "&client_secret="+URLEncoder.encode(appSecret, "UTF-8")+
                "&grant_type=client_credentials"+
                "&resource="+resource;

        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("charset", "utf-8");
        HttpResponse tokenResp = RequestHandler.makeRequest(authURL, null, "POST", urlParameters, null, headers);
        return parseTokenResponse(tokenResp);
    }
}
