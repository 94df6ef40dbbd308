/*
 * Serves the HTTP endpoints for two-factor authentication: admin settings, enrollment during
 * login, self-enrollment by a signed-in user, trusted browsers and backup verification codes. Most
 * endpoints resolve the caller's name and domain from the session login id, call
 * RMPTwoFactorHandler or a per-mode ADSTwoFactorAuthenticator, build a JSON result, record an
 * audit entry through AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit, and write the
 * JSON to the response. Almost every endpoint returns null, and the client reads the response
 * body. Login-time endpoints instead read the pending TFA_LOGIN_NAME and TFA_DOMAIN_NAME session
 * attributes and refuse to run once a full login id exists. Status keys follow the convention
 * sSTATUS for success, eSTATUS for error and wSTATUS for warning, and their values are resource
 * keys.
 */
package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMPTwoFactorAPI {
	/**
	 * Shared by every instance and every request; all methods log failures at INFO level and do
	 * not rethrow them.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile RMPTwoFactorAPI instance = null;
	/**
	 * Framework two-factor API, fetched once when the singleton is built; only
	 * getTechniciansCongif delegates to it.
	 */
	private ADSTwoFactorAPI adsInstance = ADSTwoFactorAPI.getInstance();

	/**
	 * Lazy singleton. The first null check avoids locking on the common path; the second, inside
	 * the class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static RMPTwoFactorAPI getInstance(){
		if(instance == null) {
			synchronized (RMPTwoFactorAPI.class) {
				if(instance == null) {
					instance = new RMPTwoFactorAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private so instances can only come from getInstance.
	 */
	private RMPTwoFactorAPI() {
	}

	/**
	 * Looks up the message as a resource key, using the generic verification error text when the
	 * key is null or unknown.
	 */
	private static String getVerifyErrorText(ADSResourceBundle rbundle, String key) {
		try {
			return rbundle.getString(key);
		} catch (Exception e) {
			return rbundle.getString("ads.login.twofactor.alert_unable_to_verify_secret_code");
		}
	}
	
	/**
	 * Chooses a view name: a request that already carries an authenticated principal goes to the
	 * home page, and any other request goes to the two-factor login page.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response){
		Principal principal = request.getUserPrincipal();
		if(principal != null) {
			return "homePage";
		}
		return "tfaLoginPage";
	}
	
	/**
	 * Also used internally: saveTwoFactorModeConfig sets PRE_AUDIT_REQUEST to true and calls this
	 * only to take a snapshot of the settings before the update, so in that case this method
	 * writes neither an audit entry nor the response, and only returns the JSON text.
	 */
	public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response){
		HttpSession session=request.getSession();
		// The session login id is read outside the try, so a missing session login makes
		// getUserDetails or getProperty fail before any JSON is built, and the exception leaves
		// the method.
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		JSONObject tfaConfig = new JSONObject();
		try{
			auditDetails.put("AUDIT_NAME", "GetTwoFactorAuthConfig");
			tfaConfig.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
			tfaConfig.put("IS_ENABLED", RMPTwoFactorHandler.isTwoFactorAuthEnabled());
			tfaConfig.put("TFA_INTEGRATED_PRODUCTS", RMPTwoFactorHandler.getTwoFactorIntegratedProductStatus());
			tfaConfig.put("TFA_CONFIG_LIST", RMPTwoFactorHandler.getTwoFactorAuthConfig(request));
			// Passed a fresh empty object as navigation input, so the handler receives no paging
			// or filter values from this request.
			tfaConfig.put("USER_ENROLLMENT_NAVIGATION", RMPTwoFactorHandler.getUserEnrollmentNavigation(new JSONObject()));
			tfaConfig.put("MODE_OPTIONS", RMPTwoFactorHandler.getUserEnrolledModeOptions(request));
			auditDetails.put("RESPONSE", tfaConfig);
			// A missing attribute, or one set to false, means a normal client call. Only an
			// explicit true suppresses the audit and the response write.
			if(request.getAttribute("PRE_AUDIT_REQUEST") == null || !(Boolean) request.getAttribute("PRE_AUDIT_REQUEST")) {
				AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
				CommonUtil.setResponseText(response, tfaConfig.toString());
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}
		// Returns the text even on failure; after an exception it holds whichever keys were added
		// before the throw, down to "{}".
		return tfaConfig.toString();
	}
	
	/**
	 * Reads one mode's configuration. The caller must hold READ rights for two-factor modes,
	 * checked by the module auth provider.
	 */
	public String getTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response){
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		try{
			auditDetails.put("AUDIT_NAME", "GetTwoFactorModeConfig");
			JSONObject tfaConfig = new JSONObject();
			String modeName = request.getParameter("TFA_MODE_NAME");
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			if(authProvider.isTFAModeAllowed(request, "READ")){
				tfaConfig.put("TFA_MODE_CONFIG", RMPTwoFactorHandler.getTwoFactorModeConfig(modeName, request));
			} else {
				tfaConfig.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.auth.failed");
				response.sendError(401);
			}
			auditDetails.put("RESPONSE", tfaConfig);
			AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}
		return null;
	}

	/**
	 * Delegates the whole request to the framework API and returns its view result unchanged.
	 */
	public String getTechniciansCongif(HttpServletRequest request, HttpServletResponse response){
		return adsInstance.getTechniciansConfig(request, response);
	}

	public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response){
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		try{
			auditDetails.put("AUDIT_NAME", "GetUserEnrollmentConfig");
			// Request parameters are converted once and passed to both the list and the count, so
			// both use the same filter and paging values.
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject tfaConfig = new JSONObject();
			tfaConfig.put("TFA_ENROLLED_USERS", RMPTwoFactorHandler.getUserEnrollmentDetails(requestDetails));
			tfaConfig.put("TFA_ENROLLED_USERS_COUNT", RMPTwoFactorHandler.getNumberOfEnrolledUsers(requestDetails));
			auditDetails.put("RESPONSE", tfaConfig);
			AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in getUserEnrollmentDetails :",e);
		}
		return null;
	}

	/**
	 * Audit and response are written after the try, so they run on success and on failure alike.
	 * On failure the audit keeps DELETE_USER_IDS if parsing got that far.
	 */
	public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "DeleteEnrolledUsers");
		JSONObject result = new JSONObject();
		try{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONArray userIds = new JSONArray(requestDetails.optString("DELETE_USER_IDS",new JSONArray().toString()));	//To avoid parsing error for empty JSONarray.
			auditDetails.put("DELETE_USER_IDS", userIds);
			RMPTwoFactorHandler.deleteUserEnrollment(userIds);
			auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
			// Read again after the deletion, so it reports whether the calling user is still
			// enrolled once the listed ids have been removed.
			boolean isUserEnrolled = false;
			
			JSONObject enrollmentDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if (enrollmentDetails.optBoolean("IS_ENROLLED")) {
				isUserEnrolled = true;
			}
			result.put("IS_USER_ENROLLED", isUserEnrolled);
		} catch(Exception e) {
			auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
			logger.log(Level.INFO, "Exception in deleteTFAEnrolledUsers :", e);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * Multipart entry point. It parses the form, pulls the uploaded RSA configuration file, and
	 * hands the REQUEST_PARAMS object and the file JSON to the four-argument overload.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response){
		JSONObject requestParams = null,fileJson = null;
		try {
			List requestItem = null;
			requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			// When the multipart parser returned the raw items under REQUEST_ITEMS, the file is
			// taken from that list; otherwise it is read from the request itself under the same
			// field name.
			fileJson = requestParams.has("REQUEST_ITEMS")
					? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "RSA_SD_CONF_PATH")
					: FileUtil.getFileFromRequest(request, "RSA_SD_CONF_PATH");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return saveTwoFactorModeConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Validates and saves one mode's settings. The four steps are: take a pre-update snapshot,
	 * check WRITE rights, apply the mode-specific additions to the config, and save through the
	 * handler. Exactly one audit entry and one response write happen after the try.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject recFileJson) throws JSONException {
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SaveTwoFactorConfig");
		// Must be set before the call below so that getTwoFactorAuthConfig returns the snapshot
		// without auditing or writing the response. The attribute stays on the request afterwards.
		request.setAttribute("PRE_AUDIT_REQUEST", true);
		auditDetails.put("PRE_UPDATE_TFA_AUTH_CONFIG", getTwoFactorAuthConfig(request, response));	
		try {
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			if (authProvider.isTFAModeAllowed(request, "WRITE")) {
				ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
				String modeName = requestParams.optString("TFA_MODE_NAME", null);
				// A missing TFA_MODE_CONFIG becomes "{}", which parses to an empty object.
				JSONObject config = new JSONObject(requestParams.optString("TFA_MODE_CONFIG", new JSONObject().toString())); // To avoid parsing JSONError for a missing value
				auditDetails.put("MODE_NAME", modeName);
				// getBoolean throws when IS_ENABLED is absent or not a boolean. The catch then
				// puts that exception's message into both STATUS and eSTATUS.
				auditDetails.put("IS_ENABLED", config.getBoolean("IS_ENABLED"));
				if ("TFA_RSA_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
					JSONObject params = config.has("PARAMS") ? config.getJSONObject("PARAMS") : new JSONObject();
					// The integration type defaults to SDK when PARAMS or its INTEGRATION_TYPE is
					// absent. The uploaded configuration file is attached only in that case, so a
					// non-SDK RSA setup is saved without it.
					String integType = params.has("INTEGRATION_TYPE")? params.optString("INTEGRATION_TYPE"): "SDK";	
					if ("SDK".equals(integType)) {
						config.put("RSA_SD_CONF_PATH",recFileJson);
					}
				}
				if(modeName.equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR")) {
					// The logo is read from the request itself, not from the parsed multipart
					// items. It is stored only when the returned JSON is non-empty, so saving
					// without a new upload keeps whatever the handler already has for
					// CUSTOM_TOTP_LOGO_PATH.
					JSONObject imageFile = FileUtil.getFileFromRequest(request,"CUSTOM_TOTP_LOGO_PATH");
					if(!imageFile.isEmpty()) {
						config.put("CUSTOM_TOTP_LOGO_PATH", imageFile); 
					}
				}
				if(modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR")) {
					Integer duoWebSDKVersion = config.optJSONObject("PARAMS").optInt("WEB_SDK_VERSION", 2);
					String productAccessUrl = "";			
					if (duoWebSDKVersion == 4) {
						productAccessUrl = ProxyUtil.getRequestURL(request).toString();
						if(!productAccessUrl.startsWith("https")) {
							throw new Exception("ads.admin.logon_settings.tfa_settings.duo.https_not_enabled_api_config_error_text");
						}
					}
				}
				// The resource bundle is passed so the handler can produce localized text. Any
				// exception it throws reaches the client only through its message.
				RMPTwoFactorHandler.saveTwoFactorModeConfig(modeName, config, resourceBundle);
				// Read back after the save. If no mode remains enabled, the save still stands, but
				// the client gets DISABLE_TFA with an alert key instead of sSTATUS.
				if(RMPTwoFactorHandler.isTwoFactorAuthEnabled()) {
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
					result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
				} else {
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
					result.put("DISABLE_TFA","ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
				}
			} else {
				result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.auth.failed");
				response.sendError(401);
			}
		} catch (Exception e) {
			// The exception message serves as both the audit status and the client's eSTATUS, so
			// mode-specific checks signal errors by throwing with a resource key as message.
			auditDetails.put("STATUS", e.getMessage());
			result.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, "Exception in saveTwoFactorModeConfig :" + e.getMessage());
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;																													
	}
	
	/**
	 * Replaces the set of products that use two-factor authentication with the submitted list.
	 */
	public String setTwoFactorIntegratedProducts(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SetTwoFactorIntegrateProducts");
		JSONObject result = new JSONObject();
		try{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			String productsList = requestDetails.optString("ENABLED_PRODUCTS_LIST", null);
			// An absent ENABLED_PRODUCTS_LIST becomes an empty array, and that empty array is
			// passed to the handler. Malformed JSON throws and produces the failed status.
			JSONArray enabledProductList = (productsList != null) ? new JSONArray(productsList) : new JSONArray();
			auditDetails.put("ENABLE_PRODUCT_LIST", enabledProductList);
			RMPTwoFactorHandler.setTwoFactorIntegratedProductStatus(enabledProductList);
			auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
		} catch (Exception e) {
			auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
			logger.log(Level.INFO, "Exception in setTwoFactorIntegratedProducts :", e);
			result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Turns two-factor authentication on or off globally. The secondary-mode handling receives the
	 * same flag right after the status is stored.
	 */
	public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject(); 
		auditDetails.put("AUDIT_NAME", "EnableDisableTwoFactorConfig");
		try{
			JSONObject data = JSONUtil.convertRequestToJSON(request);
			// getBoolean throws on a missing or non-boolean IS_ENABLED. Every failure, whichever
			// direction was requested, reports the disable_failed key.
			Boolean isEnabled = data.getBoolean("IS_ENABLED");
			boolean isUserEnrolled = false;
			RMPTwoFactorHandler.setTwoFactorConfigStatus(isEnabled);
			RMPTwoFactorHandler.disableTwoFactorSecondaryMode(isEnabled);
			auditDetails.put("IS_ENABLE", isEnabled);
			if(isEnabled){
				// Checked after the status is stored. Enabling while this still reads false gives
				// the wSTATUS warning asking for at least one config, and IS_USER_ENROLLED stays
				// false.
				if(RMPTwoFactorHandler.isTwoFactorAuthEnabled()) {	
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.enable_success");
					result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.enable_success");
					// Only on a successful enable does the response report whether the calling
					// user is already enrolled; in the other branches IS_USER_ENROLLED is false.
					JSONObject enrollmentDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
					if (enrollmentDetails.optBoolean("IS_ENROLLED")) {
						isUserEnrolled = true;
					}
				} else {
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
					result.put("wSTATUS", "ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
				}
			} else{
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.disable_success");
					result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.disable_success");
			}
			result.put("IS_USER_ENROLLED", isUserEnrolled);
		} catch(Exception e){
			auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.disable_failed");
			result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.disable_failed");
			logger.log(Level.INFO, "Exception in enableDisableTwoFactorAuthConfig :", e);
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Login-time enrollment step. It works on the pending user kept in the session between the
	 * first and second factor, not on a signed-in user.
	 */
	public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		auditDetails.put("AUDIT_NAME", "GetEnrollmentDetails");
		try{
			HttpSession session = request.getSession();
			// Proceeds only while the session has no full login id and holds both pending names.
			// Any other combination asks the client to return to the login page.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null || session.getAttribute("TFA_DOMAIN_NAME") == null){
				auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
				result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
			}
			else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				// AUTH_RULE names the mode. It must be enabled, and two-factor must be on
				// globally, before its authenticator class is created.
				String providerName = request.getParameter("AUTH_RULE");
				JSONObject userDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				boolean isEnrolled = false;
				if (userDetails.optBoolean("IS_ENROLLED")) {
					isEnrolled = true;
				}
				// Already enrolled users cannot enroll again. This branch writes the response and
				// returns at once, so no audit entry is recorded for it.
				if(isEnrolled){
					result.put("eSTATUS", "User has already been enrolled");
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
				if(RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)){
					String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					// The authenticator is created by class name from the handler's mapping for
					// that mode, so each call gets its own instance.
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
					JSONObject enrollmentDetails = authenticator.getEnrollmentDetails(request); 
					result.put("MODE_DETAILS", enrollmentDetails);
					auditDetails.put("ENROLLMENT_DETAILS", enrollmentDetails);
					result.put("sSTATUS", "success");
					auditDetails.put("STATUS","success");
				} else{
					auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
					result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");	
				}
			}
		} catch(Exception e) {
			auditDetails.put("STATUS", "failed");
			logger.log(Level.INFO, "Exception in getTwoFactorEnrollmentDetails :", e);
			result.put("eSTATUS", "failed");
		}
		// loginName and domainName stay null when the session check failed, so the audit entry
		// then carries no user.
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * Login-time request to send a code through the chosen mode. ENROLLMENT_KEY is passed through
	 * untouched to the authenticator.
	 */
	public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		// Loaded before the try because the catch also needs localized text.
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		auditDetails.put("AUDIT_NAME", "SendSecretCode");
		try{
			HttpSession session = request.getSession();
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null || session.getAttribute("TFA_DOMAIN_NAME") == null){
				auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
				result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
			}
			else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				String providerName = request.getParameter("AUTH_RULE");
				String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
				if(RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)){
					String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
					// Replaces the result object with the authenticator's own JSON, so every key
					// it returns is passed through to the client.
					result = authenticator.sendSecretCode(request, response, enrollmentKey);
					// Only an explicit IS_SUCCESS of false adds ERROR_MESSAGE: the authenticator's
					// MESSAGE if present, otherwise the localized send-failure text. A result
					// without IS_SUCCESS is passed on as it is.
					if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS")){
						result.put("ERROR_MESSAGE", result.optString("MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code")));
					}
				} else{
					auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
					result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
				}
			}
		} catch(Exception e){
			// The audit records the resource key, while the client receives the localized text for
			// the same key.
			auditDetails.put("STATUS", "ads.login.twofactor.alert_unable_to_send_secret_code");
			logger.log(Level.INFO, "Exception in sendTwoFactorSecretCode : ",e);
			result.put("ERROR_MESSAGE",  rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		// The whole result, including any authenticator output, is stored in the audit entry.
		auditDetails.put("RESULT",result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Login-time verification of a submitted code. Unlike sendSecretCode, this path adds no STATUS
	 * to the audit and records only the result.
	 */
	public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		JSONObject result = new JSONObject();
		auditDetails.put("AUDIT_NAME", "VerifySecretCode");
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		try{
			HttpSession session = request.getSession();
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null || session.getAttribute("TFA_DOMAIN_NAME") == null){
				result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
			}
			else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				// VERIFY_AUTH must be a JSON object string carrying AUTH_RULE and the mode's own
				// fields; text that does not parse throws and ends in the catch.
				JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
				String providerName = data.optString("AUTH_RULE", null);
				if(RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)){
					String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
					// The authenticator decides both the outcome and the response shape. Whatever
					// it returns, success or failure, is written to the client unchanged.
					result = authenticator.validate(request, response, data);
				} else{
					result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
				}
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in verifyTwoFactorSecretCode : ",e);
			// Treats the exception message as a resource key. A null or unknown key falls back
			// to the generic verification error text.
			result.put("ERROR_MESSAGE",getVerifyErrorText(rbundle, e.getMessage()));
		}
		auditDetails.put("RESULT", result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Logs out by removing the SSO ticket and then invalidating the HTTP session. If ticket
	 * removal throws, the session is left valid and the error is only logged.
	 */
	public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response){
		try{
		TicketHandler ticketHandler = TicketHandler.init();
		ticketHandler.removeTicket(request, response);
		request.getSession().invalidate();
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in sessionInvalidate : ",e);
		}
		return null;
	}
	
	/**
	 * Builds everything the self-enrollment page needs for the signed-in user. All lookups are
	 * inside the try, so a failure still leads to an audit entry and a response with whatever was
	 * built so far.
	 */
	public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response) {
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		JSONObject auditDetails = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			auditDetails.put("AUDIT_NAME", "GetSelfEnrollmentConfiguration");
			loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			JSONArray tfaArray = RMPTwoFactorHandler.getEnabledTwoFactorAuthConfig();
			JSONObject tfaUserDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			// The stored mode name gets a "_SELF" suffix, for example TFA_DUO_AUTHENTICATOR
			// becomes TFA_DUO_AUTHENTICATOR_SELF. The self-enrollment endpoints below strip it
			// again with replace before looking up the mode.
			if (tfaUserDetails.has("MODE_NAME")) {
				tfaUserDetails.put("MODE_NAME", (tfaUserDetails.get("MODE_NAME") + "_SELF"));
			}		
			result.put("IS_ENABLED", RMPTwoFactorHandler.isTwoFactorAuthEnabled()); 
			result.put("TFA_USER_DETAILS", tfaUserDetails); 
			result.put("CONFIGURED_TFA_ARRAY", tfaArray);
			result.put("TRUSTED_BROWSERS_NAVIGATION", RMPTwoFactorHandler.getTrustedBrowsersNavigation(loginName, domainName,new JSONObject()));
			result.put("TFA_COOKIE_VALIDITY", RMPTwoFactorAuthenticatorUtil.getCookieValidity());
			result.put("IS_TFA_TRUST_ENABLED", RMPTwoFactorHandler.getDefaultTrustState());
			result.put("IS_BACKUP_VERIFICATION_CODE_ENABLED", RMPTwoFactorHandler.isBackupVerificationCodeConfigured());
			result.put("BVC_NO_OF_CODES", RMPTwoFactorAuthenticatorUtil.getBVCNoOfCodes());
			// True when the user's domain differs from the application's own domain name.
			// domainName must be non-null here, or the exception leaves IS_DOMAIN_AUTHENTICATION
			// and the later keys out of the response.
			result.put("IS_DOMAIN_AUTHENTICATION", !domainName.equals(CommonUtil.getApplicationDomainName()));
			// Static fields on RMPBackupVerificationCode, shared by all users and overwritten on
			// each call with the current configured count and length.
			RMPBackupVerificationCode.maxBVCCodes = RMPTwoFactorAuthenticatorUtil.getBVCNoOfCodes();
			RMPBackupVerificationCode.maxBVCLength = RMPTwoFactorAuthenticatorUtil.getBVCCodeLength();
			auditDetails.put("RESPONSE", result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getSelfEnrollmentConfiguration :", e);
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Self-enrollment counterpart of getEnrollmentDetails. It uses the signed-in session user and
	 * has no already-enrolled check.
	 */
	public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		JSONObject result = new JSONObject();
		auditDetails.put("AUDIT_NAME", "GetSelfEnrollmentDetails");
		try {
			String providerName = request.getParameter("AUTH_RULE");
			// Removes every "_SELF" occurrence to map the page's mode name back to the stored one.
			// A missing AUTH_RULE makes this throw, and the response then reports failed.
			providerName = providerName.replace("_SELF", ""); 
			if (RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)) {
				String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
				JSONObject enrollmentDetails = authenticator.getEnrollmentDetails(request);
				auditDetails.put("ENROLLMENT_DETAILS", enrollmentDetails);
				result.put("MODE_DETAILS", enrollmentDetails);
				auditDetails.put("STATUS", "success");
				result.put("sSTATUS", "success");
			} else {
				auditDetails.put("STATUS", "failed");
				result.put("eSTATUS", "failed");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getEnrollmentDetails :", e);
			auditDetails.put("STATUS", "failed");
			result.put("eSTATUS", "failed");
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Verifies a code during self-enrollment. A disabled mode or disabled two-factor yields the
	 * generic localized verification error rather than a redirect.
	 */
	public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "verifySelfEnrollmentSecretCode");
		JSONObject result = new JSONObject();
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		try {
			JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
			String providerName = data.optString("AUTH_RULE", null);
			// A VERIFY_AUTH without AUTH_RULE leaves providerName null, so replace throws, and
			// getVerifyErrorText falls back to the generic text.
			providerName = providerName.replace("_SELF", ""); 
			if (RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)) {
				String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
				result = authenticator.validate(request, response, data);
			} else {
				result.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in verifySecretCode : ", e);
			result.put("ERROR_MESSAGE", getVerifyErrorText(rbundle, e.getMessage()));
		}
		auditDetails.put("RESULT", result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Verifies a DUO result for the signed-in user. The mode is fixed to TFA_DUO_AUTHENTICATOR, no
	 * enabled checks run, and validate gets an empty data object, so the DUO authenticator works
	 * from the request alone.
	 */
	public String verifySelfEnrollmentDUOAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "VerifySelfEnrollmentDUOAuth");
		JSONObject result = new JSONObject();
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		try {
			String className = RMPTwoFactorHandler.getTwoFactorAuthClassName("TFA_DUO_AUTHENTICATOR");
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
			result = authenticator.validate(request, response, new JSONObject());
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in verifyDUOWebAuthenticator : ",e);
			// The exception message is looked up as a resource key only when present. A null
			// message leaves the result empty apart from anything set earlier.
			if(e.getMessage()!=null) {
				result.put("ERROR_MESSAGE", rbundle.getString(e.getMessage()));
			}
		}
		auditDetails.put("RESULT", result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());	
		return null;
	}

	/**
	 * Self-enrollment counterpart of sendSecretCode. Failures here return localized ERROR_MESSAGE
	 * text instead of a redirect status.
	 */
	public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SendSelfEnrollmentSecretCode");
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		try{
			String providerName = request.getParameter("AUTH_RULE");
			// Strips the "_SELF" suffix added by getSelfEnrollmentConfiguration so the stored mode
			// name is used for the enabled check and class lookup.
			providerName = providerName.replace("_SELF", "");
			String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
			if(RMPTwoFactorHandler.isTwoFactorAuthEnabled() && RMPTwoFactorHandler.isTFAModeEnabled(providerName)){
				String className = RMPTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
				result = authenticator.sendSecretCode(request, response, enrollmentKey);
				if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS")){
					result.put("ERROR_MESSAGE", result.optString("MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code")));
				}
			} else{
				result.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in sendSecretCode : ",e);
			result.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		auditDetails.put("RESULT",result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Lists the signed-in user's trusted browsers, with a separate total count computed from the
	 * same request values. The audit and the response write are both inside the try, so on failure
	 * neither happens and only a log line remains.
	 */
	public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "GetUserTrustedBrowsers");
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject tfaConfig = new JSONObject();
			Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			tfaConfig.put("TRUSTED_BROWSERS", RMPTwoFactorHandler.getUserTrustedBrowsers(request, loginName, domainName, requestDetails));
			tfaConfig.put("TRUSTED_BROWSERS_COUNT", RMPTwoFactorHandler.getNumberOfTrustedBrowsers(loginName, domainName, requestDetails));
			auditDetails.put("RESPONSE", tfaConfig);
			AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in getUserTrustedBrowsers :",e);
		}
		return null;
	}
	
	/**
	 * Deletes the given trusted browsers for the signed-in user only; the handler receives the
	 * caller's name and domain with the ids.
	 */
	public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		JSONObject result = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "DeleteUserTrustedBrowser");
		try{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			// A missing DELETE_BROWSER_IDS becomes "[]", which parses to an empty array.
			JSONArray browserIds = new JSONArray(requestDetails.optString("DELETE_BROWSER_IDS",new JSONArray().toString()));
			auditDetails.put("DELETE_BROWSER_IDS",browserIds);
			RMPTwoFactorHandler.deleteTrustedBrowsers(browserIds, loginName, domainName);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleteUserTrustedBrowser :",e);
			// Failure is also reported under sSTATUS, with the failed_to_save key as its value, so
			// the client must read the key value and not only which status field exists.
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_save");
		}
		auditDetails.put("RESULT", result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Returns the signed-in user's backup verification code details. When backup codes are not
	 * configured, the response is "{}" and the audit entry has no user.
	 */
	public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tfaConfig = new JSONObject();
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		JSONObject auditDetails = new JSONObject();
		try {
			auditDetails.put("AUDIT_NAME", "GetBackupVerificationCode");

			if (RMPTwoFactorHandler.isBackupVerificationCodeConfigured()) {
				loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",
						RMPBackupVerificationCode.getEnrollmentDetails(request, loginName, domainName));
				// Tells the client whether mail is set up, so it can decide whether to offer
				// sending the codes by email.
				tfaConfig.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			}
			auditDetails.put("RESPONSE", tfaConfig);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBackupVerificationCode :", e);
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, tfaConfig.toString());
		return null;
	}

	/**
	 * Generates new backup codes for the signed-in user only when the feature is configured;
	 * otherwise it responds with "{}".
	 */
	public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tfaConfig = new JSONObject();
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		JSONObject auditDetails = new JSONObject();
		try {
			auditDetails.put("AUDIT_NAME", "GenerateBackupVerificationCode");

			if (RMPTwoFactorHandler.isBackupVerificationCodeConfigured()) {
				loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",
						RMPBackupVerificationCode.generateBackupVerificationCodeDetails(request, loginName, domainName));
			}
			auditDetails.put("RESPONSE", tfaConfig);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in generateBackupVerificationCode:", e);
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, tfaConfig.toString());
		return null;
	}

	/**
	 * Exports the codes straight into the response. The audit entry is recorded before the export,
	 * so it exists even if the export then throws.
	 */
	public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "ExportBackupVerificationCode");
			if (RMPTwoFactorHandler.isBackupVerificationCodeConfigured()) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
				RMPTwoFactorHandler.exportBackupVerificationCode(request, response, loginName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in exportBackupVerificationCode:", e);
		}
		return null;
	}

	/**
	 * Emails the signed-in user's backup codes. The handler's JSON replaces the result; when the
	 * feature is off the response is "{}".
	 */
	public String emailBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		I18N.getInstance().getBundle(request);
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "EmailBackupVerificationCode");
		try {
			if (RMPTwoFactorHandler.isBackupVerificationCodeConfigured()) {
				JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
				loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				result = RMPTwoFactorHandler.emailBackupVerificationCode(request, loginName, domainName, requestDetails);
			}
		} catch (Exception e) {
			// Stores the resource key itself, not localized text as the verification endpoints do.
			result.put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail");
			logger.log(Level.INFO, "Exception in emailBackupVerificationCode :", e);
		}
		auditDetails.put("RESPONSE", result);
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Prints the codes straight into the response. Unlike export, the audit entry is recorded only
	 * after a print that did not throw.
	 */
	public String printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "PrintBackupVerificationCode");
			if (RMPTwoFactorHandler.isBackupVerificationCodeConfigured()) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				RMPTwoFactorHandler.printBackupVerificationCode(request, response, loginName, domainName);
				AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in printBackupVerificationCode:", e);
		}
		return null;
	}
	
	/**
	 * On failure the response is the empty object created above, and the audit entry has no
	 * RESPONSE.
	 */
	public String getTwoFactorAdvancedConfig(HttpServletRequest request, HttpServletResponse response){
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject auditDetails = new JSONObject();
		JSONObject advancedConfig = new JSONObject();
		try{
			auditDetails.put("AUDIT_NAME", "getTwoFactorAdvancedConfig");
			advancedConfig = RMPTwoFactorHandler.getTwoFactorAdvancedConfig();
			auditDetails.put("RESPONSE", advancedConfig);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseJSON(response, advancedConfig.toString());
		return null;
	}	

	/**
	 * Saves how long browsers are trusted, then optionally the skip-TFA settings.
	 */
	public String saveTwoFactorAdvancedConfig(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session=request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject(); 
		auditDetails.put("AUDIT_NAME", "SaveTwoFactorAdvancedConfig");
		try{
			JSONObject data = JSONUtil.convertRequestToJSON(request);
			Boolean isTrustBrowser = data.getBoolean("IS_TRUST_BROWSER_ENABLED");
			// Trust disabled stores "0". Trust enabled uses TRUST_DAYS, and a missing value gives
			// null, which parseInt rejects, ending in save_failed.
			String trustDays = "0";
			if(isTrustBrowser){
				trustDays = data.optString("TRUST_DAYS",null);
			}
			Integer trustValue = Integer.parseInt(trustDays);
			// Accepts 0 up to the configured maximum, both included. For example, with a maximum
			// of 180, "30" is stored as TFA_COOKIE_VALIDITY and "200" or "-1" returns save_failed
			// without storing.
			if((trustValue >= 0) && (trustValue <= RMPTwoFactorAuthenticatorUtil.getMaxAllowedCookieValidity())){
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "TFA_COOKIE_VALIDITY", trustValue.toString());
				auditDetails.put("IS_ENABLE", isTrustBrowser);
				auditDetails.put("TRUST_DAYS", trustDays);
				auditDetails.put("STATUS", "ads.admin.logon_settings.saved_succesfully");
				result.put("sSTATUS", "ads.admin.logon_settings.saved_succesfully");
			}else{
				auditDetails.put("STATUS", "ads.admin.logon_settings.save_failed");
				result.put("eSTATUS", "ads.admin.logon_settings.save_failed");
			}
			// Runs even when the trust-days value was rejected, so skip-TFA settings can be saved
			// in the same request that reports save_failed. It needs both the IS_SKIP_TFA_ENABLED
			// key and an available implementation.
			ADSSkipTwoFactorConfigInterface adsSkipTwoFactorConfigInterface = ADSObjectBuilder.getInstance().getSkipTFAImpl();
			if (data.has("IS_SKIP_TFA_ENABLED") && adsSkipTwoFactorConfigInterface != null) {
				adsSkipTwoFactorConfigInterface.saveSkipTFAConfig(data);
			}
		} catch(Exception e) {
			auditDetails.put("STATUS", "ads.admin.logon_settings.save_failed");
			result.put("eSTATUS", "ads.admin.logon_settings.save_failed");
			logger.log(Level.INFO, "Exception in saveTwoFactorAdvancedConfig :", e);
		} 
		AbstractRMPTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseJSON(response, result.toString());
		return null;
	}

	/**
	 * A new DUO authenticator fills the passed JSON object with the version 4 status, which is
	 * then written as the response.
	 */
	public String checkDuoV4Status(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject duoV4Status = new JSONObject();
		RMPDuoWebAuthenticator duoWebAuthenticator = new RMPDuoWebAuthenticator();
		duoWebAuthenticator.checkDuoV4Status(request, duoV4Status);
		CommonUtil.setResponseJSON(response, duoV4Status.toString());
		return null;
	}

	/**
	 * Responds with STATUS "Success" only when clearing the DUO version 4 state reports true,
	 * otherwise with "{}". The response body carries the outcome, and the method returns null.
	 */
	public JSONObject clearDuoV4State(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		RMPDuoWebAuthenticator duoWebAuthenticator = new RMPDuoWebAuthenticator();
		if(duoWebAuthenticator.clearDuoV4State(request)) {
			result.put("STATUS", "Success");
		}
		CommonUtil.setResponseJSON(response, result.toString());
		return null;
	}
}
