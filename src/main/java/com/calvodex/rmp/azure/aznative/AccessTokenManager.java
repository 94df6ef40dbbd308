/*
 * Caches one Graph access token per tenant in a static map and requests a new one from the
 * tenant's stored Azure AD settings when none is cached or the cached one is near expiry.
 * getServiceRoot reads the same settings to build the regional Graph v1.0 base URL.
 * reInitializeTenantVsTokenMap swaps in an empty map, so the next getAccessToken call for each
 * tenant fetches a fresh token.
 */
package com.calvodex.rmp.azure.aznative;

import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConstants;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenManager {

	private static Map<Long, AccessToken> tenantVsAccessTokenMap = new ConcurrentHashMap<>();

	public static String getAccessToken(long tenantId) throws Exception {
		AccessToken accessToken = tenantVsAccessTokenMap.getOrDefault(tenantId, null);
		// Refreshes when nothing is cached or the token is within 10 seconds of expiry; two
		// threads that miss at the same moment each request a token, and the later put is the one
		// kept.
		if (accessToken == null || accessToken.expired()) {
			JSONObject tenantDetails = TenantConfigurationServer.getAzureAdSecret(tenantId);
			String cdsName = tenantDetails.getString("TENANT_NAME");
			String clientId = tenantDetails.getString("CLIENT_ID");
			String clientSecret = tenantDetails.getString("CLIENT_SECRET");
			String username = tenantDetails.getString("USERNAME");
			String password = tenantDetails.getString("PASSWORD");
			int azureRegion = tenantDetails.getInt("AZURE_ENVIRONMENT");
			JSONObject responseJson = RESTAPIHandler.requestAccessToken(cdsName, clientId, clientSecret, username,
					password, azureRegion);
			accessToken = new AccessToken(responseJson);
			tenantVsAccessTokenMap.put(tenantId, accessToken);
		}
		return accessToken.getToken();
	}
	
	public static String getServiceRoot(long tenantId) {
		try {
			JSONObject tenantDetails = TenantConfigurationServer.getAzureAdSecret(tenantId);
			int azureRegionInt = tenantDetails.getInt("AZURE_ENVIRONMENT");
			TenantConstants.AzureRegion azureRegion = TenantConstants.AzureRegion.parse(azureRegionInt);
			// The stored region code picks the Graph host; any failure in the lookup or in parsing
			// the region falls back to the global endpoint below.
			return "https://"+azureRegion.getMicrosoftGraphEndPoint()+"/v1.0";
		}catch(Exception e) {
			e.printStackTrace();
			return "https://graph.microsoft.com/v1.0";
		}
	}

	static class AccessToken {
		private long tenantId;
		private long expiresInSeconds;
		private String token;
		private Date generationDate;

		public AccessToken(JSONObject responseJson) throws JSONException {

			generationDate = new Date();
			token = responseJson.getString("access_token");
			// expires_in is read through toString, so it parses whether the response holds it as a
			// number or as a string.
			expiresInSeconds = Long.parseLong(responseJson.get("expires_in").toString());

		}

		AccessToken(String token, long expiresInSeconds) {
			this.token = token;
			this.expiresInSeconds = expiresInSeconds;
		}

		public String getToken() {
			return token;
		}

		/**
		 * Elapsed time is truncated to whole seconds, so with expires_in 3600 the token counts as
		 * expired once 3591 seconds have passed.
		 */
		public boolean expired() {
			// 10 seconds margin
			return (new Date().getTime() - generationDate.getTime()) / 1000 > expiresInSeconds - 10;
		}
	}

	// Discards all cached tokens so they are requested again
	public static void reInitializeTenantVsTokenMap() {
		try {
		tenantVsAccessTokenMap = new ConcurrentHashMap<>();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
