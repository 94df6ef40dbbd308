/*
 * Sends REST calls for a tenant and turns their responses into JSON objects. The token request
 * posts a form-encoded client-credentials grant and returns the parsed reply. Every other call
 * first gets a bearer token and an Azure region for the tenant id, then sets the Authorization and
 * Host headers from them. GET, PUT and POST go through HttpURLConnection and readWebResponse,
 * which adds the HTTP status to the body as RESPONSE_CODE. PATCH and DELETE use a new Apache
 * HttpClient and return nothing. A status outside a call's success set throws an Exception; for
 * calls other than the token request, its message is the body's error.message.
 */
package com.calvodex.rmp.azure.aznative;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.O365UriBuilder;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.tenants.TenantConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class RESTAPIHandler {
    /**
     * Converts the numeric region code with AzureRegion.parse and delegates, so results and
     * failures are those of the overload below.
     */
    public static JSONObject requestAccessToken(String tenantName, String clientId, String clientSecret,
                                                String userName, String password, int azureRegion) throws Exception{

        TenantConstants.AzureRegion azureRegionObj = TenantConstants.AzureRegion.parse(azureRegion);
        return requestAccessToken(tenantName, clientId, clientSecret, userName, password, azureRegionObj);
    }

    public static JSONObject requestAccessToken(String tenantName, String clientId, String clientSecret,
                                                String userName, String password,
                                                TenantConstants.AzureRegion azureRegion) throws Exception{
        // The LinkedHashMap keeps insertion order, so the form body always lists client_id, scope,
        // client_secret and grant_type in that order.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("client_id",clientId);
        params.put("scope","https://"+azureRegion.getMicrosoftGraphEndPoint()+"/.default");
        params.put("client_secret",clientSecret);
        params.put("grant_type","client_credentials");
        byte[] postDataBytes = paramsToPostData(params);

        URL url = new URL(O365UriBuilder.buildGraphAccessTokenEndPoint(azureRegion, tenantName ));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(AzureConstants.WebRequestType.POST.toString());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        // This Host is the region's Azure AD endpoint, unlike the other calls here, which use the
        // Graph endpoint.
        conn.setRequestProperty("Host", azureRegion.getAzureADEndPoint());
        // doOutput must be true before getOutputStream, or HttpURLConnection throws
        // ProtocolException instead of writing the body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(postDataBytes);

        JSONObject responseJson = readWebResponse(conn);
        // Only 200 is success, and the returned object still carries RESPONSE_CODE. On any other
        // code the whole JSON, including the server's error fields, becomes the exception message.
        if(responseJson.getLong("RESPONSE_CODE") == 200){
            return responseJson;
        }
        else {
            throw new Exception(responseJson.toString());
        }
    }
    
    /**
     * Performs a GET and returns the parsed body only on status 200. Otherwise it throws the
     * body's error.message; if the body has no "error" object, org.json throws JSONException
     * instead. Every exception is logged and rethrown unchanged.
     */
    public static JSONObject invokeRESTCall(long tenantId, String webRequestURL) throws Exception{
        try{
            String accessToken = AccessTokenManager.getAccessToken(tenantId);
            TenantConstants.AzureRegion azureRegion = TenantConfigUtil.getAzureRegion(tenantId);
            HttpURLConnection connection = (HttpURLConnection)new URL(webRequestURL).openConnection();
            connection.setRequestMethod(AzureConstants.WebRequestType.GET.toString());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Host", azureRegion.getMicrosoftGraphEndPoint());
            JSONObject responseJson = readWebResponse(connection);
            
            if(responseJson.getLong("RESPONSE_CODE") == 200){
                return responseJson;
            }
            else {
                throw new Exception(responseJson.getJSONObject("error").getString("message"));
            }
        }
        catch (Exception e){
            LogWriter.azure.severe("Exception in RESTAPIHandler.invokeRESTCall - " + e.toString());
            throw e;
        }
    }
    
    public static JSONObject invokeRESTCallPut(long tenantId, String webRequestURL, String data) throws Exception{
        try{
            String accessToken = AccessTokenManager.getAccessToken(tenantId);
            TenantConstants.AzureRegion azureRegion = TenantConfigUtil.getAzureRegion(tenantId);
            // Content-Length counts UTF-8 bytes, not characters, so a body holding "é" adds 2 to
            // the length.
            byte[] postDataBytes = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection)new URL(webRequestURL).openConnection();
            connection.setRequestMethod(AzureConstants.WebRequestType.PUT.toString());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Host", azureRegion.getMicrosoftGraphEndPoint());
            connection.setDoOutput(true);
            connection.getOutputStream().write(postDataBytes);

            JSONObject responseJson = readWebResponse(connection);
            // A 204 reply has an empty body, so the returned object then holds only RESPONSE_CODE.
            long responseCode = responseJson.getLong("RESPONSE_CODE");
            // This PUT succeeds on 200, 201 or 204. Any other code throws with the body's
            // error.message.
            if(responseCode != 200 && responseCode != 201 && responseCode != 204){
                throw new Exception(responseJson.getJSONObject("error").getString("message"));
            }
            else {
                return responseJson;
            }
        }
        catch (Exception e){
            LogWriter.azure.severe("Exception in RESTAPIHandler.invokeRESTCall - " + e.toString());
            throw e;
        }
    }

    /**
     * Sends a POST with an empty body, which encodes to zero bytes, so Content-Length is 0.
     */
    public static JSONObject invokeRESTCallPost(long tenantId, String webRequestURL) throws Exception{
        return invokeRESTCallPost(tenantId,webRequestURL,"");
    }

    /**
     * Shared POST path used by invokeRESTCallPost. The HTTP verb sent is always POST; for type
     * PATCH the X-HTTP-Method-Override header asks the server to treat it as PATCH. Codes 200, 201
     * and 204 return the parsed body, and any other code throws error.message.
     */
    private static JSONObject invokeRESTCallInternal(long tenantId, String webRequestURL, byte[] postDataBytes, AzureConstants.WebRequestType webRequestType) throws Exception{
        String accessToken = AccessTokenManager.getAccessToken(tenantId);
        TenantConstants.AzureRegion azureRegion = TenantConfigUtil.getAzureRegion(tenantId);


        HttpURLConnection connection = (HttpURLConnection)new URL(webRequestURL).openConnection();
        if(webRequestType == AzureConstants.WebRequestType.PATCH){
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        connection.setRequestMethod(AzureConstants.WebRequestType.POST.toString());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Host", azureRegion.getMicrosoftGraphEndPoint());
        connection.setDoOutput(true);
        // All request properties must be set before this write, because getOutputStream connects
        // and the headers are then fixed.
        connection.getOutputStream().write(postDataBytes);

        JSONObject responseJson = readWebResponse(connection);
        long responseCode = responseJson.getLong("RESPONSE_CODE");
        if( responseCode == 200
                || responseCode == 201
                || responseCode == 204){
            return responseJson;

        }
        else{
            throw new Exception(responseJson.getJSONObject("error").getString("message"));
        }
    }

    /**
     * Uses Apache HttpClient because HttpURLConnection.setRequestMethod rejects PATCH. Only 200
     * and 204 count as success, so even 201 throws. On failure the body is parsed and its
     * error.message is thrown.
     */
    public static void invokeRESTCallPatch(long tenantId, String webRequestURL, String paramsData) throws Exception{
        String accessToken = AccessTokenManager.getAccessToken(tenantId);
        TenantConstants.AzureRegion azureRegion = TenantConfigUtil.getAzureRegion(tenantId);

        HttpPatch httpPatch = new HttpPatch(webRequestURL);

        StringEntity params =new StringEntity(paramsData);
        params.setContentType(new BasicHeader("Content-Type", "application/json"));
        httpPatch.setEntity(params);
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);
        httpPatch.setHeader("Host", azureRegion.getMicrosoftGraphEndPoint());

        // A new client is created on every call and is closed when the call ends.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpResponse response = httpClient.execute(httpPatch);
            // The success branch is empty on purpose: a successful PATCH needs no body read, and
            // only the error path parses the response.
            if ((response.getStatusLine().getStatusCode() == 204) || (response.getStatusLine().getStatusCode() == 200)) {
            } else {
                JSONObject responseJson =  readHttpResponse(response);
                throw new Exception(responseJson.getJSONObject("error").getString("message"));
            }
        }
    }

    public static JSONObject invokeRESTCallPost(long tenantId, String webRequestURL, String paramsData) throws Exception{
        return invokeRESTCallInternal(tenantId,webRequestURL,paramsData.getBytes(java.nio.charset.StandardCharsets.UTF_8), AzureConstants.WebRequestType.POST);
    }

    /**
     * Only 204 counts as success for DELETE. A 200 reply also goes to the error path and throws
     * that body's error.message, or a JSONException if the body is empty or not JSON.
     */
    public static void invokeRESTCallDelete(long tenantId, String webRequestURL) throws Exception{
        String accessToken = AccessTokenManager.getAccessToken(tenantId);
        TenantConstants.AzureRegion azureRegion = TenantConfigUtil.getAzureRegion(tenantId);
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpDelete httpDelete = new HttpDelete(webRequestURL);
            httpDelete.setHeader("Host",azureRegion.getMicrosoftGraphEndPoint());
            httpDelete.setHeader("Authorization", "Bearer "+accessToken);
            HttpResponse response = httpclient.execute(httpDelete);
            int statusId = response.getStatusLine().getStatusCode();
            if(statusId != 204){

                StringBuilder responseString = new StringBuilder();
                // Lines are joined without their line breaks; JSON parsing does not depend on
                // them.
                try (BufferedReader responseReader = new BufferedReader(new InputStreamReader((response.getEntity().getContent())))) {
                    String line;
                    while ((line = responseReader.readLine()) != null) {
                        responseString.append(line);
                    }
                }

                throw new Exception(new JSONObject(responseString.toString()).getJSONObject("error").getString("message"));
            }
        }
    }

    /**
     * Joins the entity's lines and parses them as one JSON object, echoing each line to standard
     * output. Unlike readWebResponse it adds no RESPONSE_CODE. An empty body makes the JSONObject
     * constructor throw JSONException.
     */
    private static JSONObject readHttpResponse(HttpResponse httpResponse) throws Exception{
        StringBuilder result = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

        String line = "";
        while ((line = rd.readLine()) != null) {
            System.out.println(line);
            result.append(line);
        }

        return new JSONObject(result.toString());
    }

    private static JSONObject readWebResponse(HttpURLConnection connection) throws Exception{
        // getResponseCode sends the request if it has not been sent yet, so a GET connects here.
        int responseCode = connection.getResponseCode();

        // Codes 200, 201 and 204 read the input stream and every other code reads the error
        // stream. getErrorStream can return null when there is no error body, and then an empty
        // body is read.
        java.io.InputStream responseStream = responseCode == 200
                        || responseCode == 201
                        || responseCode == 204 ?
                        connection.getInputStream() : connection.getErrorStream();
        BufferedReader inReader = new BufferedReader(
                new InputStreamReader(responseStream != null ? responseStream : new java.io.ByteArrayInputStream(new byte[0])));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = inReader.readLine()) != null) {
            response.append(inputLine);
        }
        inReader.close();

        // An empty body becomes {}, so a 204 yields {"RESPONSE_CODE":204}. A non-empty body that
        // is not JSON throws JSONException.
        JSONObject responseJson = response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
        responseJson.put("RESPONSE_CODE", responseCode);
        return responseJson;
    }

    /**
     * Builds an application/x-www-form-urlencoded body. A null map gives an empty array. Example:
     * {a:"x y", b:1} gives "a=x+y&b=1", because URLEncoder turns a space into +. Values pass
     * through String.valueOf, so a null value becomes the text "null".
     */
    private static byte[] paramsToPostData(Map<String, Object> params) throws UnsupportedEncodingException {
        if (params == null) {
            return new byte[0];
        }
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // '&' goes only between pairs, never before the first one.
            if (postData.length() != 0) {
                postData.append('&');
            }
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return postData.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
