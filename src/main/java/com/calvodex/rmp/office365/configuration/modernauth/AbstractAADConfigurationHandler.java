/*
 * Runs a multi-step Azure AD tenant onboarding flow over servlet requests and callbacks from the
 * identity provider. processRequest picks a branch from the query parameters present: start login,
 * code callback, error callback, admin-consent callback, consent-link request, final summary, or
 * run one configured stage. Per-flow state is a JSONObject kept in the HTTP session under a UUID.
 * That UUID goes to the provider as the OAuth state, either plain or RSA-encrypted together with
 * the reply URI, and later callbacks use it to find the state again. Stages from the "stages"
 * configuration array run one per request and record results in STATUS; a final action=-1 request
 * checks them and calls addTenant. Subclasses supply storage and custom stages through the
 * abstract hooks.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.ProductSettings;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractAADConfigurationHandler extends HttpServlet
{
	/**
	 * This method is used to check if the tenant with this details already exists. 
	 * If exists, return true. Else false.
	 * @param tenantInfo - Tenant-specific information.
	 * @return - true if the tenant already exists.
	 */
	protected abstract boolean checkForDuplicateTenant(JSONObject tenantInfo);
	
	/**
	 * This method is used to add the tenant to the product database.
	 * This should be implemented by the product.
	 * @param instDetails - Configuration details of current tenant.
	 * @return - String denoting the status.
	 */
	protected abstract String addTenant(JSONObject instDetails);
	
	/** 
	 * This method is used to add the AAD app to the product database.
	 * This should be implemented by the product.
	 * @param tenant - Name of the tenant.
	 * @param app - App registered to AAD.
	 * @return - String denoting the status.
	 */
	protected abstract String addAADApp(String tenant, JSONObject app);
	
	/**
	 * This method is used to add the Office365 service account to the 
	 * product database. This should be implemented by the product.
	 * @param tenant - Name of the tenant.
	 * @param account - Details of the account.
	 * @return - String denoting the status.
	 */
	protected abstract String addServiceAccount(String tenant, JSONObject account);
	
	/**
	 * This method updates the admin consent status of the application for the given tenant.
	 * @param tenantName - Name of the tenant.
	 * @param clientId - Application client id of the app.
	 * @param status - Status as string.
	 */
	public abstract void updateAppAdminConsentStatus(String tenantName,
			String clientId, String status);
	
	/**
	 * This method updates the status of the application for the given tenant name, clientId,
	 * status
	 * @param tenant - Name of the Tenant for which the status should be updated.
	 * @param clientId - Application client id of the app.
	 * @param status - Status as string.
	 * @param updateMode - Mode of the update.
	 */
	public abstract void updateAppAdminConsentStatus(String tenant, String clientId,
			String status, String updateMode);

	/**
	 * This method is used to process the stages for product-specific actions like fetching O365 subscription-specific data, etc
	 * @param stage - Stage name.
	 * @param instDetails - Configuration details of the current tenant.
	 * @param request - Request object.
	 */
	protected abstract void processCustomStage(String stage, JSONObject instDetails, HttpServletRequest request);
	
	/**
	 * This method can be overridden by UI to make necessary changes to redirect the request
	 * The default implementation will redirect to the location specified in instDetails props.
	 * @param request
	 * @param response
	 * @param instDetails
	 * @param processTag
	 * @throws Exception
	 */
	public void sendRedirect(HttpServletRequest request, HttpServletResponse response, JSONObject instDetails, String processTag) throws Exception
	{
		// Callers pass "CONSENT_URL" or "LOGIN_URL" as processTag, so the key must already be
		// stored in instDetails; getString throws if it is absent.
		response.sendRedirect(instDetails.getString(processTag));
	}
	
	public JSONObject applicationScopesToUpdate(JSONObject app) throws Exception
	{
		// Finds the REST API row whose APPLICATION_OBJECT_ID matches APP_OBJECT_ID in the flow
		// state; in the consent-only flow that value came from the getConsentURL request
		// parameter.
		Row restRow = CommonUtil.getPersistenceLite().get("RMPO365RestAPIDetails", new Criteria(Column.getColumn("RMPO365RestAPIDetails", "APPLICATION_OBJECT_ID"), app.optString("APP_OBJECT_ID", null), QueryConstants.EQUAL)).getRow("RMPO365RestAPIDetails");
		// EXTENDED_PROPERTIES holds JSON text, which is parsed again on each call.
		JSONObject extProperties = new JSONObject((String)restRow.get("EXTENDED_PROPERTIES"));
		// A null result is passed unchanged to updateApplicationScope and
		// checkAdminConsentGrantedForNewlyAddedPermissions.
		if(!extProperties.has("ENV_VS_SCOPE_IDS"))
		{
			return null;
		}
		return extProperties.getJSONObject("ENV_VS_SCOPE_IDS");
	}
	
	public JSONArray applicationRolesToUpdate(JSONObject app) throws Exception
	{
		// Same row lookup as the scope method, but it returns the directory role list that
		// updateRoleToApplication receives in the consent-only code callback.
		Row restRow = CommonUtil.getPersistenceLite().get("RMPO365RestApiDetails", new Criteria(Column.getColumn("RMPO365RestApiDetails", "APPLICATION_OBJECT_ID"), app.optString("APP_OBJECT_ID", null), QueryConstants.EQUAL)).getRow("RMPO365RestApiDetails");
		JSONObject extProperties = new JSONObject((String)restRow.get("EXTENDED_PROPERTIES"));
		if(!extProperties.has("DIRECTORY_ROLES_TO_UPDATE"))
		{
			return null;
		}
		return extProperties.getJSONArray("DIRECTORY_ROLES_TO_UPDATE");
	}
	
	/**
	 * This is the entry point for this class.
	 * This class contains all methods to do the following operations like generating 
	 * login url, getting authorization token by authorization code, changing pages.
	 * @param request - Request object from AAD
	 * @param response - Response object from the app.
	 * @return - Json object with necessary details.
	 */
	public JSONObject processRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Branches that redirect or forward mostly return this object empty; only the summary,
		// stage and consent-link branches fill it for the caller.
		JSONObject responseDetails = new JSONObject();
		try
		{
			// Branches are tested in order and the first match wins; for example, a callback
			// carrying both code and error takes the code branch.
			if(request.getParameter("environment") != null)
			{
				// First step - Admin enters the details
				String env = request.getParameter("environment");
				
				// Construct the Login Endpoint URL
				// Append other necessary details.
				StringBuilder loginUrl = new StringBuilder();
				// offline_access is requested so that the token response includes a refresh token,
				// which the code callback exchanges for a Microsoft Graph token.
				loginUrl.append(Environment.getEnvironmentName(env).loginUrl())
						.append("common/oauth2/authorize?response_type=code&scope=offline_access Directory.AccessAsUser.All&prompt=admin_consent&client_id=");
				
				// Determine the client id.
				JSONObject appProps = AzureADTenantConfiguration.getConfigProps();
				// The product's own client id for the chosen environment signs the admin in,
				// before any tenant app exists.
				String clientId = AzureADTenantConfiguration.getEnvClientId(env, appProps);
				
				loginUrl.append(clientId);
				
				// UUID for current processing
				String uuid = request.getParameter("uuid");

				// Create Json Object to map with UUID
				JSONObject tokenMap = new JSONObject();
				// Initial flow state: no errors, an empty STATUS map, and stage index 0, so an
				// error callback during the first login is charged to the first configured stage.
				tokenMap.put("ENVIRONMENT", env);
				tokenMap.put("ERRORS", new JSONArray());
				tokenMap.put("STATUS", new JSONObject());
				tokenMap.put("CURRENT_STAGE_IDX", 0);

				String setRedirectMode = request.getParameter("setRedirectMode");
				// Boolean.valueOf is true only for "true" in any letter case; any other value
				// leaves redirect mode off.
				if(setRedirectMode != null && Boolean.valueOf(setRedirectMode))
				{
					tokenMap.put("REDIRECT_MODE", true);
					// INITIATOR_URL is where redirect-mode outcomes are sent, and it is null when
					// the referer is not a page of this server.
					tokenMap.put("INITIATOR_URL", getSameSiteReferer(request));
				}
				
				// Set to Session as Codes and state and other details that will fetched from redirected request parameter.
				request.getSession().setAttribute(uuid, tokenMap);

				// Construct redirect URI
				String serverName = request.getServerName();
				String currentUri = request.getScheme() + "://" + serverName + ":" + request.getServerPort() +   "/AADAuthCode.do";
				String state;
				// Construct login url with request parameters.
				if(!serverName.equalsIgnoreCase("localhost")) {
					// Off localhost, the state is "<callback URI> <uuid>" encrypted, and the
					// configured reply URL is used; on localhost, the state is just the uuid.
					state = currentUri + " " + uuid;
					loginUrl.append("&redirect_uri=").append(getPreferredReplyURL(request));
					state = getEncryptedState(state);
				} else {
					state = uuid;
					loginUrl.append("&redirect_uri=").append(currentUri);
				}

				// No escaping is needed because getEncryptedState emits URL-safe Base64 and a uuid
				// contains only hex digits and dashes.
				loginUrl.append("&state=").append(state);
				
				// Redirect to the login URL.
				response.sendRedirect(loginUrl.toString());
			}
			else if(request.getParameter("code") != null)
			{
				// Get the parameters
				String code = request.getParameter("code");
				String state = request.getParameter("state");

				// The returned state is used directly as the session key, which matches the uuid
				// stored at login in the localhost case.
				JSONObject instDetails = (JSONObject) request.getSession().getAttribute(state);
				
				String serverName = request.getServerName();
				String replyUrl;
				// The reply URL is chosen the same way as when the authorize URL was built,
				// because OAuth token endpoints require the same redirect_uri that the
				// authorization request used.
				if(!serverName.equalsIgnoreCase("localhost")) {
					replyUrl = getPreferredReplyURL(request);
				} else {
					replyUrl = request.getScheme() + "://" + serverName  + ":" + request.getServerPort() +  "/AADAuthCode.do";
				}

				Environment environment = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null));
				LogWriter.office365.info("Environment.getEnvironmentName() : " + environment.getEnvironmentName());
				LogWriter.office365.info("Environment.tokenProvider() : " + environment.tokenProvider());
				// Exchanges the one-time code for Azure AD tokens; their refresh token feeds the
				// Graph token request on the next line.
				JSONObject tokens = TokenVendor.getAccessTokenByAuthGrant(code, environment.tokenProvider(), replyUrl, environment);
				
				JSONObject graphTokens = TokenVendor.getGraphTokenByRefreshToken(tokens.optString("refresh_token", null), environment, replyUrl);
				
				// Get Azure AD access token and msgraph token and put it in instDetails json object
				instDetails.put("AZUREAD", tokens);
				instDetails.put("MSGRAPH", graphTokens);
				
				// CONSENT_ONLY is set only by the getConsentURL branch, so the setup flow always
				// goes through tenant lookup and the duplicate check.
				if(!instDetails.optBoolean("CONSENT_ONLY", false))
				{
					// Get Tenant-specific information using the obtained token
					JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfo(tokens.optString("access_token", null), instDetails.optString("ENVIRONMENT", null));
					instDetails.put("TENANT_INFO", tenantInfo);
					
					// Check for duplicate tenant
					boolean isDuplicate = checkForDuplicateTenant(tenantInfo);
					
					// If duplicate detected
					if(isDuplicate)
					{
						// Check if re-direction is necessary.
						if(instDetails.optBoolean("REDIRECT_MODE")) {
							String redirectUrl = instDetails.optString("INITIATOR_URL", null);
							
							// Add suffix to redirect url
							redirectUrl += AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
							// Joins the status query with "&" if the URL already has a query,
							// otherwise with "?".
							redirectUrl = redirectUrl.indexOf("?") != -1 ? redirectUrl + "&" : redirectUrl + "?";
							String statusMsg = "configError=aad.config.error.duplicate_tenant";

							// Redirect to given page.
							response.sendRedirect(redirectUrl + statusMsg);
						} else {
							instDetails.getJSONObject("STATUS").put("USER_LOGIN", "aad.config.error.duplicate_tenant"); // No I18N
							// stage=-1 sends the UI to its end view, with the duplicate error
							// stored under USER_LOGIN.
							request.getRequestDispatcher("/AADConfigSuccess.do?state=" + state + "&stage=-1").forward(request, response);
						}
						return responseDetails;
					}
					// The USER_LOGIN entry makes STATUS non-empty, which the final summary
					// requires.
					instDetails.getJSONObject("STATUS").put("USER_LOGIN", "SUCCESS"); // No I18N
					// After logging in user, go back to the webpage and 
					// show next UI.
					// Forward the request to UI page.
					request.getRequestDispatcher("/AADConfigSuccess.do?state="+ state).forward(request, response);
						
				}
				else
				{
					// Consent-only path: the app roles are updated first; if that fails, the
					// scopes are not touched.
					String redirectUrl =  instDetails.optString("INITIATOR_URL");
					
					if(!AzureADTenantConfiguration.updateRoleToApplication(instDetails, graphTokens.getString("access_token"), applicationRolesToUpdate(instDetails)))
					{
						response.sendRedirect(redirectUrl+"configStatus=aad.config.status.app_consent.failure");
						return responseDetails;
					}
					
					// The Graph token from this login is used to change the existing app's
					// permission scopes.
					boolean updateAppScopeAndRoles = AzureADTenantConfiguration.updateApplicationScope(instDetails, graphTokens.getString("access_token"), applicationScopesToUpdate(instDetails));
					
					String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");	
					redirectUrl += afterConfigRedirectValue;
					redirectUrl = afterConfigRedirectValue.indexOf("?") != -1 ? redirectUrl + "&" : redirectUrl + "?";

					if(updateAppScopeAndRoles){
						
						// Cached tenant tokens are rebuilt because the app's permissions just
						// changed.
						AccessTokenManager.reInitializeTenantVsTokenMap();
						JSONObject map = (JSONObject) request.getSession().getAttribute(state);
						// The app is marked as needing consent, then the admin is sent to the
						// CONSENT_URL built by getConsentURL; that callback returns with
						// admin_consent.
						updateAppAdminConsentStatus(map.optString("TENANT_NAME", null), map.optString("APP_ID", null),"REQUIRE_CONSENT", "AFFECT_ONLY_UPDATE_STATUS");
						sendRedirect(request, response, instDetails, "CONSENT_URL");
					}else{
						response.sendRedirect(redirectUrl+"configStatus=aad.config.status.app_consent.failure");	
					}
				}
			}
			else if(request.getParameter("state") != null && request.getParameter("error") != null)
			{
				// Error
				String error = request.getParameter("error");
				// Error callback: the provider's error is mapped to a message key, charged to the
				// current stage, and the user is routed on.
				JSONObject instDetails =  (JSONObject) request.getSession().getAttribute(request.getParameter("state"));
				
				String errorSubcode = request.getParameter("error_subcode");
				String errorDesc = request.getParameter("error_description");
				String errorStatus;
				// Description substrings refine the error; for example, access_denied with
				// error_subcode "cancel" becomes aad.config.error.user_cancelled.
				if(error.equalsIgnoreCase("access_denied"))
				{
					if(errorSubcode != null && errorSubcode.equalsIgnoreCase("cancel")) {
						errorStatus = "aad.config.error.user_cancelled";
					} else if (errorDesc != null && errorDesc.contains("AADSTS65004:")) {
						errorStatus = "aad.config.error.user_cancelled_consent_to_app";
					} else if (errorDesc != null && errorDesc.contains("AADSTS65007")) {
						errorStatus = "aad.config.status.app_consent.config_change";
					}else {
						LogWriter.office365.info("Error Desc: " + errorDesc);
						errorStatus = "aad.config.error.unexpected_error";
					}
					
				}
				else if(error.equalsIgnoreCase("consent_required") && (errorDesc != null && errorDesc.contains("AADSTS65004:")))
				{
					errorStatus = "aad.config.error.user_cancelled_consent_to_new_app";
				}
				else if(errorDesc != null && errorDesc.contains("AADSTS650051"))
				{
					errorStatus = "aad.config.error.app_consent.resource_not_available";
				}
				else
				{
					LogWriter.office365.info("Error Desc: " + errorDesc);
					errorStatus = "aad.config.error.unexpected_error";
				}
				JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
				JSONObject stage = null;
				
				// E.g. index 1 of 3 stages without BREAK_ON_FAILURE: NEXT_STAGE becomes stage 2's
				// name and the index becomes 2; at the last index no next stage exists and
				// NEXT_STAGE is left unset.
				if(instDetails.has("CURRENT_STAGE_IDX")) {
					int idx = instDetails.optInt("CURRENT_STAGE_IDX");
					stage = stages.getJSONObject(idx);
					if(stage.optBoolean("BREAK_ON_FAILURE")) {
						responseDetails.put("NEXT_STAGE", "END");
					} else {
						JSONObject nextStage = stages.optJSONObject(idx + 1);
						if(nextStage != null) {
							responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
							instDetails.put("CURRENT_STAGE_IDX", idx + 1);
						}
					}
					
					// Recording the error under the failed stage's name makes the final summary
					// report it.
					instDetails.getJSONObject("STATUS").put(stage.optString("STAGE", null), errorStatus);
				} else {
					// Consent-only state, created by getConsentURL, has no stage index, so the
					// flow ends.
					responseDetails.put("NEXT_STAGE", "END");
				}

				String redirectTo = null;
				
				String currentUri = request.getScheme() + "://" + request.getServerName() +  ":" + request.getServerPort();
				
				// Consent-only flows return to the initiator page, redirect mode continues or
				// finalizes, and otherwise the UI end view shows the raw error.
				if(instDetails.optBoolean("CONSENT_ONLY")) {
					String redirectUrl = instDetails.optString("INITIATOR_URL", null);
					

					// Add suffix to redirect url
					redirectUrl += AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
					redirectUrl = redirectUrl.indexOf("?") != -1 ? redirectUrl + "&" : redirectUrl + "?";
					redirectTo = redirectUrl + "configError=" + errorStatus;
				} else if(instDetails.optBoolean("REDIRECT_MODE")) {
					int actionIndex = -1;
					// After a failed GRANT_ACCESS the flow skips to the following stage; if
					// GRANT_ACCESS is the last stage, the index stays -1 and the flow finalizes.
					if(stage != null && "GRANT_ACCESS".equalsIgnoreCase(stage.optString("STAGE"))) {
						// Jump to stage after grant access
						actionIndex = AzureADTenantConfiguration.getConfigurationActionIndex("GRANT_ACCESS");
						if(actionIndex == stages.length() - 1) {
							actionIndex = -1;
						} else {
							actionIndex++;
						}
					}
					
					if(actionIndex == -1) {
						// action=-1 sends the browser to the summary branch for this uuid.
						redirectTo = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() 
								+ "/AADAuthCode.do?action=-1&uuid=" + request.getParameter("state");
					} else {
						redirectTo = currentUri + "/AADConfigSuccess.do?stage=" + actionIndex + "&state="+ request.getParameter("state");
					}
				} else {
					redirectTo = currentUri + "/AADConfigSuccess.do?stage=-1&state="+ request.getParameter("state") + "&error=" + error;
				}
				
				response.sendRedirect(redirectTo);
			} else if(request.getParameter("admin_consent") != null) {
				String state = request.getParameter("state");

				// Only a state containing a space is split, keeping the part after the first space
				// (the uuid); a plain uuid is used as is.
				if(state.indexOf(" ") != -1) {
					state = state.split(" ")[1];
				}
				
				JSONObject instDetails =  (JSONObject) request.getSession().getAttribute(state);
				
				JSONObject map = (JSONObject) request.getSession().getAttribute(state);
				if(map.optBoolean("CONSENT_ONLY")) {
					String successMsg = "aad.config.status.app_consent.success";
					String errorMsg = "aad.config.status.app_consent.permissions_not_updated";
					
					// Waits the configured number of milliseconds (default 0) before checking that
					// the newly added permissions carry consent.
					Thread.sleep(AzureADTenantConfiguration.getConfigProps().optLong("wait_time_after_admin_consent", 0));
					
					// Check if permissions were properly added
					boolean adminConsentGrantedForNewlyAddedPermissions = false;
					
					
					// With no Graph token in the state there is nothing to check with, so consent
					// is taken as granted.
					if(!instDetails.has("MSGRAPH")) {
						adminConsentGrantedForNewlyAddedPermissions = true;
					} else {
						adminConsentGrantedForNewlyAddedPermissions = AzureADTenantConfiguration.checkAdminConsentGrantedForNewlyAddedPermissions(instDetails, instDetails.getJSONObject("MSGRAPH").getString("access_token"), applicationScopesToUpdate(instDetails));
					}
					
					LogWriter.general.info("adminConsentGrantedForNewlyAddedPermissions : " + adminConsentGrantedForNewlyAddedPermissions);
					
					if(adminConsentGrantedForNewlyAddedPermissions) {
						// The consent status is stored only when the check passes; otherwise only
						// the message differs.
						updateAppAdminConsentStatus(map.optString("TENANT_NAME", null), map.optString("APP_ID",null), "SUCCESS");
					}
					if(map.optBoolean("REDIRECT_MODE")) {
						String redirectUrl =  map.optString("INITIATOR_URL");
						String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
						redirectUrl += afterConfigRedirectValue;
						redirectUrl = afterConfigRedirectValue.indexOf("?") != -1 ? redirectUrl + "&" : redirectUrl + "?";
						response.sendRedirect(redirectUrl + (adminConsentGrantedForNewlyAddedPermissions ? "configStatus=" + successMsg : "configError=" + errorMsg));
					} else {
						// Without redirect mode, the outcome is kept in the session state for the
						// end view to read.
						instDetails.put("CONSENT_ERROR", !adminConsentGrantedForNewlyAddedPermissions);
						instDetails.put("CONSENT_STATUS", adminConsentGrantedForNewlyAddedPermissions ? successMsg : errorMsg);
						request.getRequestDispatcher("/AADConfigSuccess.do?stage=-1&state=" + state).forward(request, response);
					}
				} else {
					// Setup flow: consent for the newly registered app marks it SUCCESS and moves
					// to the stage after GRANT_ACCESS.
					int actionIndex = AzureADTenantConfiguration.getConfigurationActionIndex("GRANT_ACCESS");
					map.getJSONObject("APP").put("CONSENT_STATUS", "SUCCESS");
					JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
					// E.g. with 4 stages, GRANT_ACCESS at index 2 gives 3; at index 3 it gives -1,
					// meaning no stage remains.
					if(actionIndex == stages.length() - 1) {
						actionIndex  = -1;
					} else {
						actionIndex++;
					}
					// In redirect mode with no stage left, the browser goes straight to the
					// summary; otherwise the UI is forwarded the next stage index.
					if(map.optBoolean("REDIRECT_MODE") && actionIndex == -1) {
						response.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() 
								+ "/AADAuthCode.do?action=-1&uuid=" + state);
					} else {
						request.getRequestDispatcher("/AADConfigSuccess.do?stage=" + actionIndex + "&state="+ state).forward(request, response);
					}
				}
			} else if(request.getParameter("getConsentURL") != null) {
				// Get Tenant Admin consent url, login url
				String uuid = UUID.randomUUID().toString();
				// A fresh state for a consent-only run that is not linked to any setup flow.
				JSONObject details = new JSONObject();
				details.put("INITIATOR_URL" ,getSameSiteReferer(request));
				details.put("CONSENT_ONLY", true);
				String appObjectId = request.getParameter("APP_OBJECT_ID");
				request.getSession().setAttribute(uuid, details);
				String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort(); 
				String environmentName = request.getParameter("ENVIRONMENT");
				String tenantName = request.getParameter("TENANT_NAME");
				String clientID = request.getParameter("APP_ID");
				
				details.put("TENANT_NAME", tenantName);
				details.put("APP_ID", clientID);
				details.put("ENVIRONMENT", environmentName);
				details.put("APP_OBJECT_ID", appObjectId);
				
				Environment environment = Environment.getEnvironmentName(environmentName);
				String endpoint = environment.loginUrl();
				
				currentUri += "/AADAuthCode.do";
				String state;
				String redirectUrl;
				if(!request.getServerName().equalsIgnoreCase("localhost")) {
					state = currentUri + " " + uuid;
					redirectUrl = getPreferredReplyURL(request);
					state = getEncryptedState(state);
				} else {
					state = uuid;
					redirectUrl = currentUri;
				}
				
				String processTag = "CONSENT_URL";
				
				// Tenant-scoped v2 admin-consent URL for the given app; scope=.default asks for
				// all permissions configured on the app.
				String redirectTo = endpoint + tenantName + "/v2.0/adminconsent?client_id="+clientID+"&state="+state+"&redirect_uri="+redirectUrl;
				redirectTo = redirectTo + "&scope=.default";
				details.put(processTag, redirectTo);

				JSONObject appProps = AzureADTenantConfiguration.getConfigProps();
				String clientId = AzureADTenantConfiguration.getEnvClientId(environmentName, appProps);

				processTag = "LOGIN_URL";
				// LOGIN_URL uses the product's client id and the same state, so the code callback
				// finds this session entry.
				details.put(processTag, getAdminLoginURL(environment, clientId,  state, redirectUrl));
				// With a uuid parameter the browser goes to the login URL; otherwise that same
				// login URL is returned under the CONSENT_URL key.
				if(request.getParameter("uuid") != null) {
					sendRedirect(request, response, details, processTag);
				} else {
					responseDetails.put("CONSENT_URL", details.getString(processTag));
				}
			} else if(request.getParameter("state") == null) {
				if(request.getParameter("uuid") != null && request.getParameter("action") != null) {
					String uuid = request.getParameter("uuid");
					String action = request.getParameter("action");
					if(action.equalsIgnoreCase("-1")) {
						// All stages are passed.
						JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
						// A missing state or an empty STATUS means no stage or login step was
						// recorded.
						if(instDetails == null || !instDetails.has("STATUS") || instDetails.getJSONObject("STATUS").length() < 1) {
							responseDetails.put("ERROR", true);
							responseDetails.put("STATUS", "aad.config.error.no_actions_performed");
							return responseDetails;
						}
						 
						JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
						
						JSONArray errorStages = new JSONArray();
						
						JSONObject status = instDetails.getJSONObject("STATUS");
						
						for(int i = 0; i < stages.length(); i++) {
							JSONObject stageDetails = stages.getJSONObject(i);
							String stage = stageDetails.optString("STAGE", null);
							// Every stage without IGNORE_ERROR must hold SUCCESS; e.g. STATUS
							// {VALIDATE_USER: SUCCESS} with REGISTER_APP absent reports
							// REGISTER_APP as false with aad.config.error.stage_not_completed.
							if(!stageDetails.optBoolean("IGNORE_ERROR") && (!status.has(stage) || !status.optString(stage).equalsIgnoreCase("SUCCESS"))) {
								JSONObject stageStatus = new JSONObject();
								stageStatus.put("STAGE",stage);
								stageStatus.put("STATUS", status.optString(stage, "aad.config.error.stage_not_completed"));
								errorStages.put(stageStatus);
								responseDetails.put(stage, false);
							} else {
								responseDetails.put(stage, true);
							}
						}
						
						if(errorStages.length() > 0) {
							responseDetails.put("ERROR", true);
							// Only the first failing stage's message becomes the overall STATUS;
							// all of them remain in ERROR_STAGES.
							responseDetails.put("STATUS", errorStages.getJSONObject(0).optString("STATUS", null));
						} else {
							// The tenant is stored only when every required stage succeeded; any
							// status other than SUCCESS from addTenant becomes the error message.
							String addTenantstatus = addTenant(instDetails);
							if("SUCCESS".equalsIgnoreCase(addTenantstatus)) {
								responseDetails.put("ERROR", false);
								responseDetails.put("STATUS", "aad.config.success_status");
							} else {
								responseDetails.put("ERROR", true);
								responseDetails.put("STATUS", addTenantstatus);
							}
						}
						
						responseDetails.put("ERROR_STAGES", errorStages);
						
						if(instDetails.optBoolean("REDIRECT_MODE")) {
							String redirectUrl = instDetails.optString("INITIATOR_URL");
							String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
							redirectUrl += afterConfigRedirectValue;
							redirectUrl = afterConfigRedirectValue.indexOf("?") != -1 ? redirectUrl + "&" : redirectUrl + "?";
							String statusMsg;
							if(responseDetails.optBoolean("ERROR")) {
								statusMsg = "configError=" + responseDetails.optString("STATUS", null);
							} else {
								statusMsg = "configStatus=" + responseDetails.optString("STATUS", null);
							}
							response.sendRedirect(redirectUrl + statusMsg);
						}
						return responseDetails;
					}
				}
				
				// Requests with no state that are not a finished action=-1 summary get an empty
				// result.
				return responseDetails;
			} else {			
				// Re-directed redirect uri from the one acting as a UI
				String uuid = request.getParameter("state");
				// Runs the stage whose index is in the stage parameter, for the flow keyed by
				// state.
				JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
			
				String environmentName = instDetails.optString("ENVIRONMENT", null);
				// A missing or non-numeric stage parameter throws, and the catch block forwards to
				// the end view.
				int stageIdx = Integer.parseInt(request.getParameter("stage"));
				// Get Stage to perform actions
				JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
				
				// NEXT_STAGE and the index are advanced before the stage runs, so a stage that
				// fails can still replace NEXT_STAGE with END.
				JSONObject nextStage = stages.optJSONObject(stageIdx + 1);
				if(nextStage != null) {
					responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
					instDetails.put("CURRENT_STAGE_IDX", stageIdx + 1);
				} else {
					responseDetails.put("NEXT_STAGE", "END");
				}
		
				JSONObject stageDetails = stages.optJSONObject(stageIdx);
				
				if(stageDetails != null) {
					String stage = stageDetails.optString("STAGE", null);
					LogWriter.office365.info(stage);
					responseDetails.put("STAGE_COMPLETED", stage);
					String status = "SUCCESS";
					String endpoint = Environment.getEnvironmentName(environmentName).azureAD();
					// TENANT_INFO is set only by the code callback, so stages assume the user has
					// already logged in.
					String tenantName = instDetails.getJSONObject("TENANT_INFO").optString("TENANT", null);
					switch(stage) {
						case "VALIDATE_USER":
							// Global Admin Validation
							boolean isGA = AzureADTenantConfiguration.isGlobalAdmin(instDetails.getJSONObject("AZUREAD").optString("access_token", null), Environment.getEnvironmentName(environmentName));
							if(!isGA) {
								responseDetails.put("NEXT_STAGE", "END");
								instDetails.getJSONArray("ERRORS").put("aad.config.login_user_not_ga");
								status = "aad.config.login_user_not_ga";
								// The final STATUS put after the switch replaces this entry with
								// aad.config.login_user_not_ga.
								instDetails.getJSONObject("STATUS").put(stage, "NON_GA_USER_LOGIN");
							}
							break;
						
						case "REGISTER_APP":
							// Register Application on Azure AD
							JSONObject app = AzureADTenantConfiguration.registerApp(instDetails, environmentName, endpoint, tenantName);
							
							if(app != null) {
								instDetails.put("CLIENT_ID", app.get("appId"));
								instDetails.put("OBJECT_ID", app.get("objectId"));
								instDetails.put("APP", app);
								// addAADApp's return value becomes the stage status, so the
								// summary passes this stage only if it returns SUCCESS.
								status = addAADApp(tenantName, app);
							} else {
								status = "aad.tenant.config.status.app_create_error";
							}
							break;
						
						case "CREATE_SERVICE_ACCOUNT":
							
							// Create Service Account
							JSONObject tenantInfo = instDetails.getJSONObject("TENANT_INFO");
							String tenant = tenantInfo.optString("TENANT", null);
							// The account is created through Microsoft Graph with the Graph token
							// from login; its generated password is kept in TENANT_INFO.
							JSONObject accountDetails = AzureADTenantConfiguration.createServiceAccount(instDetails.getJSONObject("MSGRAPH").optString("access_token", null /* Graph Token */), Environment.getEnvironmentName(environmentName).msGraph(), tenant);
							if(accountDetails != null && accountDetails.has("userPrincipalName")) {
								tenantInfo.put("SERVICE_ACCOUNT", accountDetails.optString("userPrincipalName", null));
								tenantInfo.put("SERVICE_ACCOUNT_PWD", accountDetails.optString("PASSWORD", null));
								status = addServiceAccount(tenant, accountDetails);
							} else {
								status = "aad.tenant.config.status.account_create_error";
							}
							
							break;
							
						case "GRANT_ACCESS":
							// Redirect User
							JSONObject msgraph = instDetails.getJSONObject("MSGRAPH");
							
							Environment environment = Environment.getEnvironmentName(environmentName);
							endpoint = environment.loginUrl();
							String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/AADAuthCode.do";
							String state;
							String redirectUrl;
							
							if(!request.getServerName().equalsIgnoreCase("localhost")) {
								// Off localhost, the state is the callback URI plus the current
								// uuid, encrypted as at login, so the admin_consent callback can
								// recover the uuid.
								state = currentUri + " " + request.getParameter("state");
								redirectUrl = getPreferredReplyURL(request);
								state = getEncryptedState(state);
							} else {
								state = request.getParameter("state");
								redirectUrl = currentUri;
							}
							
							String grantUrl = endpoint + tenantName + "/v2.0/adminconsent?scope=.default&client_id="+instDetails.optString("CLIENT_ID", null)+"&state=" + state + "&redirect_uri="+redirectUrl;
							responseDetails.put("STAGE", "GRANT_ACCESS");
							responseDetails.put("GRANT_ACCESS", true);
							responseDetails.put("GRANT_REDIRECT_URL", grantUrl);
							
							LogWriter.office365.info(grantUrl);
							
							String graphToken = msgraph.optString("access_token", null);
							
							// Wait for the registered app to become available.
							boolean appFound = false;
							// Polls for the new app registration up to 10 times; each non-200
							// reply sleeps 3 s, so up to about 30 s elapse before the consent URL
							// is used.
							int retryCount = 10;
							
							// Wait and then redirect. 
							do
							{
							try {
								HttpResponse appReg = RequestHandler.makeRequest(environment.msGraph()+"/beta/applications/"+instDetails.get("OBJECT_ID"), graphToken, "GET", null, null, null);
								
								if(appReg.getStatusLine().getStatusCode() == 200) {
									appFound = true;
									break;
								} else {
									Thread.sleep(3000);
								}
							} catch(Exception ex) {
								// An exception skips the sleep, so failed requests retry at once
								// and still use up an attempt.
								LogWriter.office365.info("GRANT_ACCESS" + ex);
							}
							retryCount--;
							}
							while(!appFound && retryCount != 0);
							responseDetails.put(stage, true);
							break;
							
						default:
							processCustomStage(stage, instDetails, request);
					}
					// Stores the status string under the stage name, replacing the boolean put
					// earlier in the GRANT_ACCESS case.
					responseDetails.put(stage, status);
					// A stage marked BREAK_ON_FAILURE that did not succeed ends the flow, even
					// though the next stage was already selected.
					if(stageDetails.optBoolean("BREAK_ON_FAILURE") && !"SUCCESS".equalsIgnoreCase(status)) {
						responseDetails.put("NEXT_STAGE", "END");
					}
					
					// The summary reads this STATUS entry to decide whether the stage passed.
					instDetails.getJSONObject("STATUS").put(stage, status);
				}
			}
		}catch (Exception ex) {
			LogWriter.office365.info("Exception while processing request " + ex);
			try {
				
				// Callback requests carry state and the start and summary requests carry uuid, so
				// either one finds the session entry for the end view.
				String state = request.getParameter("state");
				
				if(state == null) {
					state = request.getParameter("uuid");
				}
				
				request.getRequestDispatcher("/AADConfigSuccess.do?state=" + state + "&stage=-1").forward(request, response);
			}catch(IOException | ServletException excep) {
				LogWriter.office365.info("Exception while processing request " + excep);
			}
		} 
		return responseDetails;
	}
	
	/**
	 * Encrypts the state with the embedded RSA public key and encodes it as URL-safe Base64
	 * without padding, so it fits in a query string unescaped.
	 */
	public static String getEncryptedState(String state) throws Exception {
		// State encryption
				String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIGqgdYXU/XmgYgTNEP/kW7yl9v/ZkdaKlunXWWmzhIL7MdAN0S25a2nBtHunZMuv/BkoWaUYulvQobOMPSloKnvLSlW6rug/7NDzEtpOrh9F+WCMb5rlU8a07hpeCqNCRh2rzCjQJXyawYsE0AWjSWm/ARSiexh92+4tu7iOYuQIDAQAB";
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(keySpec));
				// getBytes uses the platform default charset.
				final byte[] cipherTextArray = cipher.doFinal(state.getBytes());
				String cipherText = Base64.encodeBase64URLSafeString(cipherTextArray);
				return cipherText;
	}

	/**
	 * The referer parameter when it is a page of this server, else null, so the flow never
	 * redirects to another site.
	 */
	private static String getSameSiteReferer(HttpServletRequest request) {
		String referer = request.getParameter("referer");
		// A referer from another site is dropped so that the flow never redirects to it.
		return ProductSettings.isSameSiteUrl(request, referer) ? referer : null;
	}

	public static String getPreferredReplyURL(HttpServletRequest request) throws Exception {
		JSONObject configProps = AzureADTenantConfiguration.getConfigProps();

		// The first entry of the configured redirect_uri array, or null if the array is empty.
		return configProps.getJSONArray("redirect_uri").optString(0, null);
	}
	
	/**
	 * Builds a user-consent login URL whose scope names Directory.AccessAsUser.All prefixed by the
	 * environment's Graph base URL; prompt=consent asks for the signed-in user's consent, unlike
	 * the admin_consent prompt used when setup starts.
	 */
	public static String getAdminLoginURL(Environment environment, String clientId, String state, String redirectURI) {
		
		StringBuilder loginUrl = new StringBuilder();
		loginUrl.append(environment.loginUrl());
		loginUrl.append("common/oauth2/authorize?response_type=code&scope=");
		loginUrl.append(environment.msGraph()).append("Directory.AccessAsUser.All&prompt=consent&client_id=");
		loginUrl.append(clientId);
		loginUrl.append("&redirect_uri=").append(redirectURI);
		loginUrl.append("&state=").append(state);
		
		return loginUrl.toString();
	}
}
