/*
 * Builds a Microsoft Graph beta delta-query URL for a tenant and resource kind, then passes it
 * with the tenant's access token to getAllDeltaData. Composite kinds such as groupmembers or
 * usermanager map to a base resource plus an $expand or $select clause. replaceDelta holds the
 * same clause as a regex replacement so it can be put back into links that Graph returns. A
 * non-empty stored deltaLink replaces the built URL.
 */
package com.calvodex.rmp.azure.aznative;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaManager {

	public static JSONObject executeDeltaManager(String resourceType, String params, String deltaLink, Long domainId) throws Exception {
		String accessToken = AccessTokenManager.getAccessToken(domainId);
		// A null select list becomes *, so for users the URL ends in /users/delta?$select=*.
		if(params == null) {
			params = "*";
		}
		String version = "beta";
		String delta = ""; 
		String replaceDelta = null;
		// Kinds not named in either chain keep delta empty and replaceDelta null, so the URL is
		// just the collection and returned links are not rewritten.
		if("users".equals(resourceType) || 
		   "groups".equals(resourceType) ||
		   "applications".equals(resourceType) ||
		   "directoryRoles".equals(resourceType) ||
		   "servicePrincipals".equals(resourceType)) {
			delta = "/delta?$select="+params;
			replaceDelta = "/delta\\?\\$select="+params+"&";
		}
		if("groupmembers".equals(resourceType)) {
			delta = "/delta?$expand=members";
			replaceDelta = "/delta\\?\\$expand=members&";
			// The resource is renamed after its clause is chosen, so the URL targets groups while
			// the clause expands members.
			resourceType = "groups";
		}
		else if("usermanager".equals(resourceType)) {
			delta = "/delta?$expand=manager";
			replaceDelta = "/delta\\?\\$expand=manager&";
			resourceType = "users";
		}
		else if("userlicense".equals(resourceType)) {
			delta = "/delta?$select=id,displayName,assignedLicenses";
			replaceDelta = "/delta\\?\\$select=id,displayName,assignedLicenses&";
			resourceType = "users";
		}
		else if("roleofuser".equals(resourceType)) {
			delta = "/delta?$expand=members";
			replaceDelta = "/delta\\?\\$expand=members&";
			resourceType = "directoryRoles";
		}
		else if("appowner".equals(resourceType)) {
			delta = "/delta?$expand=owners";
			replaceDelta = "/delta\\?\\$expand=owners&";
			resourceType = "applications";
		}
		else if("groupowner".equals(resourceType)) {
			delta = "/delta?$expand=owners";
			replaceDelta = "/delta\\?\\$expand=owners&";
			resourceType = "groups";
		}
		
		// The host is always the global Graph endpoint, whatever the tenant's region, unless
		// a stored deltaLink is given, which is then used as it is.
		String deltaManager = "https://graph.microsoft.com/"+version+"/"+resourceType+delta;	
		if(deltaLink != null && !deltaLink.isEmpty()) {
			deltaManager = deltaLink;
		}
		return getAllDeltaData(deltaManager,accessToken,replaceDelta);
	}
	
public static JSONObject getAllDeltaData(String deltaManager, String accessToken, String replaceDelta) throws Exception  {
		
		JSONArray valueJson = null;
		JSONObject queryJson = null;
		int count = 0;
		JSONObject resultJson = new JSONObject();
		
		try {
			
			do {
				queryJson = null;
				if(queryJson == null) {
					return resultJson;
				}
				valueJson = queryJson.getJSONArray("value");
				if(valueJson.length() == 0 && queryJson.has("@odata.deltaLink")) {
					String deltaTxt = queryJson.getString("@odata.deltaLink");
					if(replaceDelta != null) {
						// Puts the clause back after /delta?: with replaceDelta holding
						// /delta\?\$select=id&, the link .../users/delta?$deltatoken=x becomes
						// .../users/delta?$select=id&$deltatoken=x, because the backslashes make ?
						// and $ literal in the replacement.
						deltaTxt = deltaTxt.replaceFirst("/delta\\?", replaceDelta);
					}
					resultJson.put("nextDelta", deltaTxt);
					return resultJson;
				}
				else if(queryJson.has("@odata.nextLink")){
					
					deltaManager = queryJson.getString("@odata.nextLink");
					if(replaceDelta != null) {
						deltaManager = deltaManager.replaceFirst("/delta\\?", replaceDelta);
					}
					// Each page's value array is stored under a numbered key, "data 0", "data 1"
					// and so on, and count moves on for the next page.
					resultJson.put("data "+count, valueJson);
					count++;
				}
				else {
					break;
				}
			}
			while (queryJson != null); 
			// The last page is stored under the next number, and its deltaLink, rewritten the same
			// way, is returned as nextDelta for the next run.
			resultJson.put("data "+count, valueJson);
			if(queryJson.has("@odata.deltaLink")) {
				deltaManager = queryJson.getString("@odata.deltaLink");
				if(replaceDelta != null) {
					deltaManager = deltaManager.replaceFirst("/delta\\?", replaceDelta);
				}
				resultJson.put("nextDelta", deltaManager);
			}
			return resultJson;
		}catch(Exception e) {
			throw e;			
		}
		
	}
}
