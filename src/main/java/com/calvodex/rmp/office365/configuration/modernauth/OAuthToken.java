/*
 * Requests OAuth tokens from a token endpoint, either by exchanging an authorization code or by
 * redeeming a refresh token. Every public entry point funnels into the four-argument
 * getAccessToken. That method takes client_id, scope and the first redirect_uri from the
 * application properties supplied by AzureADTenantConfiguration.getConfigProps(). It POSTs them as
 * a form and returns the provider's JSON reply unchanged. The two token fields set by the
 * constructor are only exposed through getters; none of the request methods reads them.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthToken {
    private String accessToken;
    private String refreshToken;

    public OAuthToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Auth-code variants pass false so the body carries grant_type=authorization_code and code=.
     * This one targets the v2.0 endpoint, while the next targets the v1 login.windows.net
     * endpoint.
     */
    public JSONObject getGraphTokenByAuthCode(String authCode)throws Exception{
      return getAccessToken(authCode,"https://login.microsoftonline.com/common/oauth2/v2.0/token", AzureADTenantConfiguration.getConfigProps(), false);
    }

    public JSONObject getAzureADTokenByAuthCode(String authCode)throws Exception{
      return getAccessToken(authCode,"https://login.windows.net/common/oauth2/token", AzureADTenantConfiguration.getConfigProps(), false);
    }

    public JSONObject getAccessToken(String authCode,String providerURL)throws Exception{
        return getAccessToken(authCode,providerURL, AzureADTenantConfiguration.getConfigProps(), false);
      }

    /**
     * Refresh variants pass true so the same token argument is sent as refresh_token with
     * grant_type=refresh_token.
     */
    public JSONObject getGraphTokenByRefreshToken(String refreshToken)throws Exception{
      return getAccessToken(refreshToken,"https://login.microsoftonline.com/common/oauth2/v2.0/token",AzureADTenantConfiguration.getConfigProps(), true);
    }

    public JSONObject getAzureADTokenByRefreshToken(String refreshToken)throws Exception{
      return getAccessToken(refreshToken,"https://login.windows.net/common/oauth2/token", AzureADTenantConfiguration.getConfigProps(), true);
    }

    public JSONObject getAccessTokenByRefreshToken(String refreshToken,String providerURL)throws Exception{
        return getAccessToken(refreshToken,providerURL, AzureADTenantConfiguration.getConfigProps(), true);
      }




    /**
     * Throws JSONException before any network call if appProps has no "redirect_uri" array. Only
     * element 0 of that array is sent.
     */
    public JSONObject getAccessToken(String authToken,String providerURL, JSONObject appProps,boolean isRefreshToken) throws IOException, JSONException {
        // For example, isRefreshToken true and a token "a b" yield
        // "...&grant_type=refresh_token&refresh_token=a+b&redirect_uri=...". The grant_type
        // literal carries the second parameter name, so only the values pass through formEncode.
        String urlParameters = "client_id=" + formEncode(appProps.optString("client_id",null)) + "&" +
                "scope=" + formEncode(appProps.optString("scope",null)) + "&"+
                "grant_type=" + (isRefreshToken?"refresh_token&refresh_token=":"authorization_code&code=")+ formEncode(authToken) + "&" +
                "redirect_uri=" + formEncode(appProps.getJSONArray("redirect_uri").optString(0, null));
                byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;
                URL url = new URL( providerURL);
                HttpURLConnection conn= (HttpURLConnection) url.openConnection();
                conn.setDoOutput( true );
                // Redirects are not followed, so the response read below is the provider's first
                // reply.
                conn.setInstanceFollowRedirects( false );
                conn.setRequestMethod( "POST" );
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty( "charset", "utf-8");
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                conn.setUseCaches( false );
                DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
                // A failed write is only printed. The finally block still closes the stream and
                // the response is read anyway.
                try {
                    writer.write(postData);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    writer.close();
                }

                // For an HTTP status of 400 or higher, HttpURLConnection.getInputStream throws
                // IOException, so provider error bodies propagate as an exception rather than as
                // returned JSON.
                BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer content = new StringBuffer();
                String inputLine;
                // readLine drops line breaks, so multi-line JSON is concatenated into one string
                // before parsing, which JSON tolerates.
                while ((inputLine = input.readLine()) != null) {
                    content.append(inputLine);
                }
                input.close();
                JSONObject tokens = new JSONObject(content.toString());
               return tokens;
    }

    private static String formEncode(String value) throws IOException {
        // String.valueOf turns a null value into the four-character text "null", so a missing
        // property is sent as that text. URLEncoder.encode then encodes spaces as plus signs.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

}
