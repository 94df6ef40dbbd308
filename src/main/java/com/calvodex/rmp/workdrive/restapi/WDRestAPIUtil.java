/*
 * Builds URLs and {"data":{"attributes":…,"type":"files"}} request bodies for three file
 * operations and sends them through WDRestAPIHandler.processRequest, which adds the token and the
 * 429 retries.
 */
package com.calvodex.rmp.workdrive.restapi;

import com.calvodex.rmp.workdrive.util.WDDataCenter;

import org.json.JSONObject;

public class WDRestAPIUtil {

	/**
	 * Returns the whole parsed response, wrapper included, unlike createNewFolder.
	 */
	public static JSONObject getResourceData(String resourceId, long accountId, WDDataCenter dc) throws Exception {
		// The path is appended to getBaseUrl with no separator added.
		String url = dc.getBaseUrl()+"api/v1/files/"+resourceId;
		
		JSONObject resourceJSON = WDRestAPIHandler.processRequest(accountId, dc, url, "GET", null, null, null);
		
		return resourceJSON;
	}
	
	/**
	 * Sends a PATCH that sets the resource's status attribute to 1 and returns the parsed
	 * response.
	 */
	public static JSONObject restoreResource(String resourceId, long accountId, WDDataCenter dc) throws Exception {
		String url = dc.getBaseUrl()+"api/v1/files/"+resourceId;
		
		JSONObject requestBody = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject attributes = new JSONObject();
		attributes.put("status", 1);
		data.put("attributes", attributes);
		data.put("type", "files");
		requestBody.put("data", data);
		
		
		JSONObject resourceJSON = WDRestAPIHandler.processRequest(accountId, dc, url, "PATCH", requestBody.toString(), null, null);
		return resourceJSON;
	}
	
	/**
	 * Posts the folder name and parent_id to the files endpoint and returns only the response's
	 * data object.
	 */
	public static JSONObject createNewFolder(String resourceName, String parentId,long accountId, WDDataCenter dc) throws Exception
	{
		String url = dc.getBaseUrl()+"api/v1"+"/files";
		JSONObject newFolderJSON = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject folderAttributes = new JSONObject();
		folderAttributes.put("name", resourceName);
		folderAttributes.put("parent_id", parentId);
		data.put("attributes", folderAttributes);
		data.put("type", "files");
		newFolderJSON.put("data", data);
		
		JSONObject responseJSON = WDRestAPIHandler.processRequest(accountId, dc, url, "POST", newFolderJSON.toString(), null, null);
		// processRequest does not throw on error statuses, so a response without data yields an
		// empty object instead.
		if(responseJSON.has("data")) {
		return responseJSON.getJSONObject("data");}
		return new JSONObject();
	}
}
