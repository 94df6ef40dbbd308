/*
 * Servlet that answers client bootstrap requests, chosen by exact request URI. GET fills one JSON
 * object with one of: user info, tabs and actions, the JS message bundle, domain details, or the
 * deprecated-tabs flag. An unmatched URI still gets an empty JSON object. POST on
 * setESNotifications resets NOTIFIED_FOR_STORAGE for every node returned by ESClusterDetails and
 * then calls setNotifications. getUserInfo reads login values from session attributes whose names
 * depend on isRMPIntegratedToADMP, then merges them with license, dashboard, attribute,
 * date-format, CSRF and two-factor data. Exceptions are printed and not rethrown, so a GET that
 * fails before printing writes no body.
 */
package com.calvodex.rmp.init;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.admin.authentication.RMPADAuthentication;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.common.RMPTabHandler;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

//Serves the basic details of the logged-in user, tabs, JS bundle and domain details

public class Init extends HttpServlet
{
	/**
	 * The content type and body are written after the branch chain, so every URI that reaches that
	 * point gets a JSON reply, even if it is empty.
	 */
	@Override
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();
			// getRequestURI includes the context path and omits the query string, so the
			// comparison is against the full literal path.
			if(request.getRequestURI().equals("/application/getUserInfo"))
			{
				// In integrated mode this reflective call runs before getUserInfo builds the
				// reply.
				if (GeneralUtil.isRMPIntegratedToADMP()) {
					//If RMP is integrated with ADMP.
					Reflector.licenseMgr.invoke(Reflector.getInstance);
				}
				json.put("userInfo", getUserInfo(session,request));
			}
			else if(request.getRequestURI().equals("/application/GetTabs"))
			{				
				JSONObject actions =  RMPTechnicianHandler.getActions(session, request, response);
				json.put("actions", actions);
				JSONObject tabs = RMPTabHandler.getMainTabs(session);
				JSONArray mainTabs= tabs.getJSONArray("mainTabs");
				JSONObject subTabs= tabs.getJSONObject("subTabs");				
				
				// Removes only the first tab whose TAB_NAME equals VIRTUAL_ENVIRONMENT, ignoring
				// case. The break stops the loop right after the removal, so the shifted indexes
				// are never read.
				if(GeneralUtil.displayDeprecatedTabs()) {
					
					for (int i = 0; i < mainTabs.length(); i++) {
						if(mainTabs.getJSONObject(i).getString("TAB_NAME").equalsIgnoreCase("VIRTUAL_ENVIRONMENT")) {
							mainTabs.remove(i);
							break;
						};
					}
				}
			
				// Both values are put as JSON text strings inside the reply, so the client must
				// parse them a second time.
				json.put("mainTabs",mainTabs.toString());	
				json.put("subTabs", subTabs.toString());	
			}
			else if(request.getRequestURI().equals("/application/getJSBundle"))
			{
				// The bundle always uses the default locale, not the request's locale.
				JsMessage  jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
				json.put("jsRb",  jsResourceBundle.getJsonObject().toString());
			}
			else if(request.getRequestURI().equals("/application/getDomainDetails"))
			{
				json.put("domainDetails", DomainSettings.get(request));
			}
			else if(request.getRequestURI().equals("/application/getIsTabsDeprecated")) {
				// The same flag drives the tab removal above and IS_PPM_BUILD in getUserInfo.
				boolean isTabsDisplayed= GeneralUtil.displayDeprecatedTabs();
				
				json.put("isTabsDisplayed",isTabsDisplayed);
			}
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(json);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		// Only this URI is handled. Any other POST returns with nothing written.
		if(request.getRequestURI().equals("/application/setESNotifications"))
		{
			try {
				JSONObject allNodes = ESClusterDetails.getESRepositories(false, false);
				Iterator  nodeKeys = allNodes.keys();
				int storageLowNodes = 0;
				int nodesToBeNotified = 0;
				while(nodeKeys.hasNext())
				{
					// Each value in the repositories object is expected to be a node object
					// carrying NODE_NAME.
					JSONObject nodeObj = allNodes.getJSONObject(nodeKeys.next().toString());
					String nodeName = nodeObj.getString("NODE_NAME");
					NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
				}
				// Runs once, after every node's flag has been reset to the string "false".
				ESClusterHealthCheck.setNotifications();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	//Collects the details of the logged-in user needed by the client
	private JSONObject getUserInfo(HttpSession session,HttpServletRequest request) throws Exception
	{
		JSONObject userInfo = new JSONObject();
		String loginName;
		Long loginId;
		// In integrated mode, license data is set first, and the login name falls back to the
		// request principal when the session has no username.
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			LicenseUtil.setLicenseData();
			loginName = (String) session.getAttribute("username");
			if(loginName == null){
				loginName = request.getUserPrincipal().getName();
			}
			loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
		}
		else
		{
			loginName = (String) session.getAttribute("LOGIN_NAME");
			loginId = (Long) session.getAttribute("LOGIN_ID");
		}
		// Default admin means login id 1 and the name "admin" in any case. For example, id 1 with
		// "Admin" gives true, and id 2 with "admin" gives false. The isDefaultAdmin key is added
		// only when this is true.
		boolean isDefaultAdmin = loginId.compareTo(Long.valueOf(1l)) == 0 && loginName.equalsIgnoreCase("admin");
		if (isDefaultAdmin) {
			//Login using Default Admin Account
			userInfo.put("isDefaultAdmin", true);
		}
		// Uses the session value if present, otherwise the license value as text; for example, 2
		// becomes "2".
		String subscriptionType = (String) session.getAttribute("subscriptionType");
		if(subscriptionType == null){
			subscriptionType = Integer.toString(LicenseUtil.getSubscriptionType());
		}
		String links = (String) session.getAttribute("links");
		// The links fallback applies only in integrated mode. Otherwise links may stay null, and
		// org.json's put with a null value leaves LINKS out.
		if(GeneralUtil.isRMPIntegratedToADMP() && (links == null)){
			links = LicenseUtil.getLicensingLinks().toString();
		}
		userInfo.put("IS_INTERNET_CONNECTED", false);
		boolean isMailServerConfigured = false;
		// Outside integrated mode, the mail server counts as configured when the mailer settings
		// contain ADMIN_MAIL_ID.
		if(!GeneralUtil.isRMPIntegratedToADMP()){
			isMailServerConfigured = ServerSettings.getMailerSettings(null).has("ADMIN_MAIL_ID");
		}

		ArrayList<Long> loginIds = new ArrayList<Long>();
		loginIds.add(loginId);
		// Maps the single login id to a user id by taking the first element of the result.
		Long userId = RMPTechnicianHandler.getUserIdsWithLoginIds(loginIds).get(0);

		// The default admin always gets rmp_default_layout; other users get their customized
		// layout name.
		String layoutName = isDefaultAdmin ? "rmp_default_layout" : CustomizationHandler.getLayoutName(userId);
		// Tab ids come from the user's layout whose name starts with "rmp_".
		HashMap<String, Integer> tabIdsMap = DashboardUtil.getTabIdsMap(DashboardUtil.getLayoutId(userId, "rmp_", QueryConstants.STARTS_WITH));
		JSONObject tabsVsTabIds = JSONObjectMapConversionUtil.convertMapToJSONObject(tabIdsMap);

		userInfo.put("USER_ID", userId);
		userInfo.put("DASHBOARD_LAYOUT_NAME",layoutName);
		userInfo.put("DASHBOARD_TABS", tabsVsTabIds);
		userInfo.put("AD_AZURE_ATTRIBUTE_DATA", GetAttributeData.getADAzureAttributeDetails());
		userInfo.put("IS_MAILSERVER_CONFIGURED", isMailServerConfigured);
		userInfo.put("IS_DEMO", LicenseUtil.isDemo());
		userInfo.put("IS_PPM_BUILD", GeneralUtil.displayDeprecatedTabs());
		userInfo.put("FIRST_INSTALLED_VERSION", GeneralUtil.firstInstalledVersion());
		userInfo.put("SUBSCRIPTION_TYPE",subscriptionType);
		userInfo.put("IS_ADMP_BACKUP_ADDON", ProductSubscriptionInfo.isADMPBackupAddon);
		userInfo.put("DOMAIN_VS_ROLES", (JSONObject)session.getAttribute("domainVsRoles"));
		userInfo.put("LOGON_USER", loginName);
		userInfo.put("IS_DOMAIN_USER", (Boolean) session.getAttribute("isDomainUser"));
		userInfo.put("IS_O365_USER", (Boolean) session.getAttribute("isO365User"));
		userInfo.put("ALL_DOMAINS_DELEGATED",(Boolean) session.getAttribute("allDomainsDelegated"));
		if(session.getAttribute("notification") != null){
			userInfo.put("NOTIFICATION",(String)session.getAttribute("notification"));
		}
		userInfo.put("LINKS",links);
		userInfo.put("RMP_DID",DidHandler.rmpDid);
		JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
		// HTTP_PORT is sent only when server.xml has an HTTP connection entry.
		if(productSettingsServerXml.has("HTTP")){
			userInfo.put("HTTP_PORT",(String) productSettingsServerXml.get("HTTP"));
		}
		userInfo.put("CURRENTLY_TRACKING", LicenseUtil.getEnableUserCount());
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		// -1 stands in the reply when the license details carry no DAYS_TO_EXPIRE.
		userInfo.put("DAYS_TO_EXPIRE", licenseDetails.has("DAYS_TO_EXPIRE")?licenseDetails.getInt("DAYS_TO_EXPIRE"):-1);
		userInfo.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
		userInfo.put("GPO_DETAILS", GetAttributeData.getGpoData());
		userInfo.put("CUSTOM_GPO", GetAttributeData.getCustomGpo());
		userInfo.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
		userInfo.put("VERSION_NUMBER", GeneralUtil.getBuildProperty("product.version"));
		userInfo.put("BUILD_NUMBER", GeneralUtil.getBuildProperty("product.build_number"));
		userInfo.put("PROCESSOR_ARCHITECTURE", GeneralUtil.getBuildProperty("product.processor_architecture"));
		userInfo.put("PRODUCT_HOME", System.getProperty("server.dir"));
		userInfo.put("IS_GDPR_ENABLED", GeneralUtil.isGDPREnabled()); 
		userInfo.put("AD_AZURE_ATTRIBUTE_DATA", GetAttributeData.getADAzureAttributeDetails());
		userInfo.put("IS_REMOTE", GeneralUtil.isRemoteRequest(request)); 		
		userInfo.put("IS_RMP_INTEGRATED_TO_ADMP", GeneralUtil.isRMPIntegratedToADMP());
		userInfo.put("IS_DAILY_FULLBACKUP_ENABLED", Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_DAILY_FULLBACKUP_ENABLED")));
		userInfo.put("IS_OMP_LICENSE_USED", LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus"));
		String timeZone= DateTimeUtil.getTimeZone();
		userInfo.put("TIME_ZONE",timeZone);
		userInfo.put("TIME_ZONE_OFFSET",DateTimeUtil.getTimeZoneOffset(timeZone));
		// The replacements run in order: d to D, y to Y, then E to d. For example, "dd/MM/yyyy
		// EEE" becomes "DD/MM/YYYY ddd". E is replaced last so the new lowercase d letters are not
		// turned into D.
		userInfo.put("DATE_TIME_FORMAT", DateTimeUtil.getDateTimeFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		userInfo.put("DATE_FORMAT", DateTimeUtil.getDateFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		userInfo.put("TIME_FORMAT", DateTimeUtil.getTimeFormat());
		userInfo.put("LOCALHOST_NODE_NAME", ESConstants.LOCALHOST_NODE_NAME);
		
		// Sets ZSEC_CONTEXT_PATH to the web application's real root path before the CSRF lookups
		// below, unless it is already set.
		if(request.getAttribute("ZSEC_CONTEXT_PATH")==null) {
			request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
		}
		
		userInfo.put("csrfParam", SecurityUtil.getCSRFParamName(request));
		userInfo.put("csrfCookieName", SecurityUtil.getCSRFCookieName(request));
		
		// Stays false unless two-factor auth is enabled and the user's details report IS_ENROLLED.
		// optBoolean gives false when the key is absent.
		boolean isTwoFactorConfigured = false;
		if(RMPTwoFactorHandler.isTwoFactorAuthEnabled())
		{
			String domainName= (String) session.getAttribute("DOMAIN_NAME");
			JSONObject enrollmentDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if(enrollmentDetails.optBoolean("IS_ENROLLED"))
			{
				isTwoFactorConfigured = true;
			}
			else
			{
				isTwoFactorConfigured = false;
			}
		}
		userInfo.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);
		int subscriptionTypeInt = -1;
		// The subscription type is read from LicenseUtil in integrated mode and from
		// ProductSubscriptionInfo otherwise. Only the value 2 enables HTTPS_PORT below.
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			//If RMP is integrated with ADMP.
			subscriptionTypeInt = LicenseUtil.getSubscriptionType();
		} else {
			//If RMP is not integrated with ADMP.
			subscriptionTypeInt = ProductSubscriptionInfo.subscriptionType;
		}
		// Only the default admin outside integrated mode gets ifLogin, HTTPS_PORT and a real
		// default-password check. ifLogin is read before setIfLogin, so the reply shows the state
		// from before this call.
		if(!GeneralUtil.isRMPIntegratedToADMP() && isDefaultAdmin)
		{
			RMPADAuthentication rmpadAuthentication = new RMPADAuthentication();
			userInfo.put("ifLogin",rmpadAuthentication.isIfLogin());
			rmpadAuthentication.setIfLogin();
			// Null if server.xml has no HTTPS entry.
			String httpsport = productSettingsServerXml.optString("HTTPS", null);
			if(subscriptionTypeInt == 2)
			{
				userInfo.put("HTTPS_PORT",httpsport);
			}
			userInfo.put("isDefaultCredentials", LoginAction.checkIsDefaultPassword());
		}
		else
		{
			userInfo.put("isDefaultCredentials", "false");
		}
		userInfo.put("SHOW_PUSH_NOTIFICATION", showPushNotification(session));
		return userInfo;
	}
	
	/**
	 * Returns false in integrated mode or on any exception. Otherwise it returns true when all
	 * domains are delegated or when the roles' authorized actions include PUSH_NOTIFICATION. If
	 * allDomainsDelegated is absent, unboxing null throws, the exception is caught, and the result
	 * stays false.
	 */
	private static boolean showPushNotification(HttpSession session) {
		boolean showPushNotification = false;
		ArrayList<Long> userRoles = (ArrayList<Long>) session.getAttribute("userRoles");
		if (!GeneralUtil.isRMPIntegratedToADMP()) {
			try {
				DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
				Row row = dataObject.getRow("adsactions", new Criteria(Column.getColumn("adsactions", "ACTION_NAME"), "PUSH_NOTIFICATION", QueryConstants.EQUAL));
				showPushNotification = ((Boolean) session.getAttribute("allDomainsDelegated") || (row != null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return showPushNotification;
	}
	
	/**
	 * Whether the user of this USER_ID is the default admin account.
	 */
	public static boolean isDefaultAdminAccount(Long userId) throws Exception {
		// Delegates the check to HDTRoleHandler.isDefaultAdmin for the given user id.
		return HDTRoleHandler.isDefaultAdmin(userId);
	}

}
