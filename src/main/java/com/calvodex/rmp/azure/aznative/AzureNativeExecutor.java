/*
 * Wraps single Microsoft Graph calls for a tenant: delete, existence checks, restore from deleted
 * items, create, update, group queries and manager links. Each builds its URL from the tenant's
 * Azure region and sends it through RESTAPIHandler. Seven of the methods sit in a retry loop
 * chosen by the exception message, and failures that are not retried are rethrown or turned into a
 * false or empty result. The methods share no state.
 */
package com.calvodex.rmp.azure.aznative;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.O365UriBuilder;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import org.json.JSONObject;

public class AzureNativeExecutor {
	/**
	 * Retries only on the exact encoding message, up to 9 times with 30 second pauses (10
	 * attempts, about 4.5 minutes of waiting); any other exception, or that message on the tenth
	 * attempt, is rethrown.
	 */
	public static void deleteObject(long tenantId, String objectGuid, AzureConstants.AzureObjectType azureObjectType) throws Exception {
		String requestURL = O365UriBuilder
				.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), azureObjectType, objectGuid);
		int retryCount = 0;
		while (true) {
			try {
				RESTAPIHandler.invokeRESTCallDelete(tenantId, requestURL);
				break;
			}
			catch(Exception e) {
				if (e.getMessage().equals("The provided encoding is not supported.") && retryCount < 9) {
					LogWriter.azure.info("Exception in deleteObject, Retry Count = " + retryCount +", Description = " + e.getMessage());
					retryCount++;
    				Thread.sleep(30000);
				}
				else {
					throw e;
				}
			}
		}
	}
	
    /**
     * Returns true when the GET succeeds; any other failure, and the encoding message after the
     * ninth retry, is logged and reported as false, so a missing object and a failed call give the
     * same result.
     */
    public static boolean objectExists(long tenantId, String objectGuid, AzureConstants.AzureObjectType azureObjectType) {
		String requestURL = O365UriBuilder
				.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), azureObjectType, objectGuid);
    	int retryCount = 0;
    	while (true) {
    		try {
        		RESTAPIHandler.invokeRESTCall(tenantId, requestURL);
        		return true;
        	} catch (Exception e) {
        		if (e.getMessage().equals("The provided encoding is not supported.") && retryCount < 9) {
    				LogWriter.azure.info("Exception in objectExists, Retry Count = " + retryCount +", Description = " + e.getMessage());
        			retryCount++;
    				// An interrupted sleep is swallowed and the loop simply tries again.
    				try {
        				Thread.sleep(30000);
					} catch (Exception e1) {

					}

        		}
        		else {
        			LogWriter.azure.severe("Exception in objectExists - " + LogWriter.getStackTrace(e));
            		return false;
        		}
        	}
    	}
    }
    
    /**
     * Same retry rule as objectExists, but looks the object up in the tenant's deleted-items
     * container, rebuilding the URL on each attempt.
     */
    public static boolean objectExistsInDeletedContainer(long tenantId, String objectGuid) {
    	int retryCount = 0;
    	while(true) {
    		try {
        		String requestURL = O365UriBuilder.buildGraphDeletedContainerURL(TenantConfigUtil.getAzureRegion(tenantId), objectGuid);
        		RESTAPIHandler.invokeRESTCall(tenantId, requestURL);
        		return true;
        	} catch (Exception e) {
        			if(e.getMessage().equals("The provided encoding is not supported.") && retryCount < 9) {
        				LogWriter.azure.info("Exception in objectExistsInDeletedContainer, Retry Count = " + retryCount +", Description = " + e.getMessage());
            			retryCount++;
        				try {
            				Thread.sleep(30000);
    					} catch (Exception e1) {

    					}
            		}
        			else {
        				LogWriter.azure.severe("Exception in objectExistsInDeletedContainer - " + LogWriter.getStackTrace(e));
                		return false;
        			}
        	}
    	}
    }
    
    /**
     * Posts to the deleted item's /restore path; it returns false rather than throwing when Graph
     * reports the 30-day restore window has passed, and rethrows anything else once the encoding
     * retries are spent.
     */
    public static boolean restoreDeletedObject(long tenantId, String objectGuid) throws Exception {
    	int retryCount = 0;
    	while(true) {
    		try {
    			String requestURL = O365UriBuilder.buildGraphDeletedContainerURL(TenantConfigUtil.getAzureRegion(tenantId), objectGuid);
    			RESTAPIHandler.invokeRESTCallPost(tenantId,requestURL+"/restore");
    			return true;
    		} catch(Exception e) {
    			if (e.getMessage().equals("The provided encoding is not supported.") && retryCount < 9) {
    				LogWriter.azure.info("Exception in restoreDeletedObject, Retry Count = " + retryCount +", Description = " + e.getMessage());
        			retryCount++;
    				Thread.sleep(30000);
    			}
    			else if (e.getMessage().equals("Restore not allowed 30 days after soft deletion.")) {
        			return false;
    			}
    			else {
    				throw e;
    			}
    		}
    	}
    }
    
    public static String createNewObject(long tenantId, AzureConstants.AzureObjectType azureObjectType, JSONObject createData) throws Exception {
    	int retryCount = 0;
    	while(true) {
    		try {
    			String requestURL = O365UriBuilder.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), azureObjectType);
    			// The new object's id is taken from the POST response; a response without an id
    			// throws a JSONException, whose message is not the encoding one, so it is
    			// rethrown.
    			String retVal = RESTAPIHandler.invokeRESTCallPost(tenantId, requestURL, createData.toString()).getString("id");
    			return retVal;
    		} catch(Exception e) {
    			if (e.getMessage().equals("The provided encoding is not supported.") && retryCount < 9) {
    				LogWriter.azure.info("Exception in createNewObject, Retry Count = " + retryCount +", Description = " + e.getMessage());
        			retryCount++;
    				Thread.sleep(30000);
    			}
    			else {
    				throw e;
    			}
    		}
    	}
    }
    
    /**
     * Posts the body to the URL from buildLaterGroupsURL and returns the response; any exception
     * is retried at once with no pause, up to 10 retries (11 attempts), before the last one is
     * thrown.
     */
    public static JSONObject getPatchGroupData(long tenantId, JSONObject patchBody) throws Exception {
    	int retryCount = 0;
    	while (true) {
    		try {
        		String requestURL = O365UriBuilder.buildLaterGroupsURL(TenantConfigUtil.getAzureRegion(tenantId));
        		JSONObject retVal = RESTAPIHandler.invokeRESTCallPost(tenantId, requestURL, patchBody.toString());
        		return retVal;
        	} catch (Exception e) {
    			if (retryCount < 10) {
    				LogWriter.azure.info("Exception in getPatchGroupData " + retryCount+", Description = " + e.getMessage());
        			retryCount++;
        		}
    			else {
    				throw e;
        		}
        	}
    	}
    }
    
    /**
     * Retries any failure immediately up to 1000 times; after that the error is logged and the
     * empty JSONObject made above is returned instead of throwing, so callers must cope with an
     * empty result.
     */
    public static JSONObject updateLatestGroupDelta(long tenantId) {
    	JSONObject responseJson = new JSONObject();
    	int retryCount = 0;
    	while (true) {
    		try {
        		String requestURL = O365UriBuilder.buildLastestDeltaGroupsURL(TenantConfigUtil.getAzureRegion(tenantId));
        		responseJson = RESTAPIHandler.invokeRESTCall(tenantId, requestURL);
        		break;
        	} catch (Exception e) {
    			if (retryCount < 1000) {
    				LogWriter.azure.info("Exception in updateLatestGroupDelta, Retry Count = " + retryCount +", Description = " + e.getMessage());
        			retryCount++;
        		}
    			else {
    				LogWriter.azure.severe("Exception in updateLatestGroupDelta - " + LogWriter.getStackTrace(e));
	        		break;
        		}
        	}
    	}
    	return responseJson;
    }

	public static void updateObject(long tenantId, AzureConstants.AzureObjectType azureObjectType, JSONObject updateData, String objectGuid) throws Exception {
		int retryCount = 0;
		while (true) {
			try {
				String requestURL = O365UriBuilder
						.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), azureObjectType, objectGuid);

				RESTAPIHandler.invokeRESTCallPatch(tenantId, requestURL, updateData.toString());
				break;
			} catch (Exception e) {
				// Graph rejects a PATCH that changes redirectUris and redirectUriSettings
				// together, so redirectUriSettings is dropped from the caller's web object and the
				// request is sent again. This does not count as a retry, and once the key is gone
				// this branch cannot match again.
				if(e.getMessage().equals("Can't modify redirectUris and redirectUriSettings within the same request.")
						&& updateData.optJSONObject("web") != null && updateData.getJSONObject("web").has("redirectUriSettings")) {
					JSONObject tempData = updateData.getJSONObject("web");
					tempData.remove("redirectUriSettings");
				}
				else if(e.getMessage().equals("KeyValue cannot be null or empty") && updateData.has("keyCredentials")) {
					updateData.remove("keyCredentials");
				}
				else if (retryCount < 9) {
					LogWriter.azure.info("Exception in updateObject, Retry Count = " + retryCount +", Description = " + e.getMessage());
					retryCount++;
					Thread.sleep(1000);
				}
				else
					throw e;
			}
		}
	}

	public static void updateManager(long tenantId, String parentObjectGuid, String childObjectGuid)
			throws Exception {
		// The body points at the child user's Graph URL, and the PUT to the parent's manager/$ref
		// makes that child user the parent user's manager.
		JSONObject data = new JSONObject().put("@odata.id",
				O365UriBuilder.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), AzureConstants.AzureObjectType.USER, childObjectGuid));
		String requestURL = O365UriBuilder.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), AzureConstants.AzureObjectType.USER, parentObjectGuid)
				+ "/manager/$ref";

		RESTAPIHandler.invokeRESTCallPut(tenantId, requestURL, data.toString());
	}

	/**
	 * Removes the manager reference of the user given by parentObjectGuid, with no retry, so
	 * failures reach the caller directly.
	 */
	public static void deleteManager(long tenantId, String parentObjectGuid)
			throws Exception {
		String requestURL = O365UriBuilder.buildGraphWebRequestURL(TenantConfigUtil.getAzureRegion(tenantId), AzureConstants.AzureObjectType.USER, parentObjectGuid)
				+ "/manager/$ref";
		
		RESTAPIHandler.invokeRESTCallDelete(tenantId, requestURL);
	}
}
