/*
 * Caches OAuth access tokens per Office 365 account id in two concurrent maps. One map holds
 * tokens from the password grant and the other holds app tokens from the client-credentials grant.
 * A new token is fetched through TokenVendor only when the cached entry is missing or near expiry.
 * Entries are never removed, only replaced by a later fetch.
 */
package com.calvodex.rmp.office365.configuration.modernauth.token;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

	private static Map<Long, AccessToken> tenantVsEWSAccessTokenMap = new ConcurrentHashMap<Long, AccessToken>();
	private static Map<Long, AccessToken> tenantVsExoAuthTokenMap   = new ConcurrentHashMap<Long, AccessToken>();
	
	static class AccessToken {
		private String token;
		private long expiresInSeconds;
		private Date generationDate ;
		
		public AccessToken(JSONObject responseJson) throws JSONException {
			generationDate = new Date();
			token = responseJson.optString("access_token", null);
			// expires_in may arrive as a number or a string; toString followed by parseLong
			// handles both. A missing expires_in gives 0, which expired treats as already stale.
			expiresInSeconds = responseJson.has("expires_in")?Long.parseLong(responseJson.get("expires_in").toString()):0L;
		}

		AccessToken(String token, long expiresInSeconds) {
			this.token = token;
			this.expiresInSeconds = expiresInSeconds;
		}

		public String getToken() {
			return token;
		}

		/**
		 * Compares whole seconds since creation with the lifetime minus a 10-second margin. With
		 * expires_in 3600, the token counts as expired once 3591 seconds have passed. With 0 it is
		 * expired at once, because 0 > -10.
		 */
		public boolean expired() {
			return (((new Date().getTime() - generationDate.getTime())/ 1000) > (expiresInSeconds - 10));
		}
	}

	/**
	 * The flag selects the map. An account with no cached token gives null, and the call throws
	 * NullPointerException, so a token must have been fetched first.
	 */
	public static boolean checkTokenExpiry(long o365AccId, boolean isExoAuthToken){
		AccessToken token;
		if(isExoAuthToken){
			token = tenantVsExoAuthTokenMap.getOrDefault(o365AccId, null);
		} else {
			token = tenantVsEWSAccessTokenMap.getOrDefault(o365AccId, null);
		}
		return token.expired();
	}

	/**
	 * On an error reply or an exception the cached entry is left as it was. The return is then the
	 * previous token string, possibly expired, or null if none was cached. The errors
	 * interaction_required and invalid_grant are logged with their own messages; any other error
	 * logs the whole reply.
	 */
	public static String getExoAuthToken(String username, String pwd, int azureEnvironment, long o365AccId) {

		AccessToken token = tenantVsExoAuthTokenMap.getOrDefault(o365AccId, null);
		try
		{
			if (token == null || token.expired()) {

				String env = Environment.getEnvNamefromId(azureEnvironment);
				JSONObject exoAuthToken = TokenVendor.getExoAuthToken(username, pwd, env);

				if(exoAuthToken.has("error")){
					String error = exoAuthToken.optString("error",null);
					if(error.equalsIgnoreCase("interaction_required")){
						LogWriter.office365.info("MFA_ERROR:MFA Enabled Account. Needs to bypass MFA.");
					} else if(error.equalsIgnoreCase("invalid_grant")){
						LogWriter.office365.info("PASSWORD_ERROR:MFA Enabled Account. Trying APP Password.");
					} else{
						LogWriter.office365.info(exoAuthToken.toString());
					}
				} else {
					token = new AccessToken(exoAuthToken);
					tenantVsExoAuthTokenMap.put(o365AccId, token);
				}
			}
		}
		catch(Exception ex){
			LogWriter.office365.info("TokenManager.getExoAuthToken "+ex);
			ex.printStackTrace();
		}

		return token != null ? token.getToken() : null;
	}
	
	public static String getEWSAccessToken(String accountID) throws Exception{
		return getEWSAccessToken(Long.parseLong(accountID));
	}

	/**
	 * The reply is not checked for an error. An error body yields an entry with a null token and
	 * lifetime 0, so null is returned and the next call fetches again. The tenant details must
	 * contain TENANT_NAME, CLIENT_ID, CLIENT_SECRET and AZURE_ENVIRONMENT, or getString or getInt
	 * throws.
	 */
	public static String getEWSAccessToken(Long o365AccId) throws Exception {
		AccessToken accessToken = tenantVsEWSAccessTokenMap.getOrDefault(o365AccId, null);

		if (accessToken == null || accessToken.expired()) {

			JSONObject tenantDetails 	= TenantConfigUtil.getAppSecret(o365AccId);

			String tenant 				= tenantDetails.getString("TENANT_NAME");
			String clientId 			= tenantDetails.getString("CLIENT_ID");
			String clientSecret 		= tenantDetails.getString("CLIENT_SECRET");
			int azureRegion      		= tenantDetails.getInt("AZURE_ENVIRONMENT");

			String env = Environment.getEnvNamefromId(azureRegion);
			JSONObject ewsAccessToken = TokenVendor.getEWSAccessToken(tenant, clientId, clientSecret, env);
			accessToken = new AccessToken(ewsAccessToken);
			tenantVsEWSAccessTokenMap.put(o365AccId, accessToken);
		}
		return accessToken.getToken();
	}
}
