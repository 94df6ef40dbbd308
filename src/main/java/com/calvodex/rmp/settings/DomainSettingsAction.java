/*
 * Handles the domain-settings requests of a JSON servlet. Each request names its action in the
 * path info and most send a JSON object in the "req" parameter, which processRequest parses before
 * calling the domain, credential, discovery and audit helpers. Every branch answers with a single
 * JSON object; enable, default and delete actions also write an audit record once they succeed.
 * The static helpers can be called without a request: getErrorCode maps helper error text to
 * numeric ids, and enableDomain is the one path that changes a domain's enabled state, both for
 * the servlet and for the bulk disableAllExcept1 and disableAllExceptN routines.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.domaincontroller.DCBackupScheduler;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.metracker.InfoTracker;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainSettingsAction extends HttpServlet{
	/**
	 * Chooses a branch by exact, case-sensitive match on the path info. A path that matches no
	 * branch writes an empty body. A missing path info makes the first equals call throw, and the
	 * outer catch only logs, so the client again gets no body.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try
		{
			// The content type is set before any branch runs, so every body written below is sent
			// as UTF-8 JSON.
			response.setContentType("application/json;charset=utf-8");
			JSONObject json=new JSONObject();
			JSONObject jsonSub=new JSONObject();
			JSONArray list = new JSONArray();

			if(request.getPathInfo().equals("/EnableDomain"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				String setStatus = obj.get("toSet").toString();
				// Only enabling is gated by the subscription check; disabling is always attempted.
				// When enabling is refused, isSuccess is -1 and neither the license refresh nor
				// the session notification runs.
				if(setStatus.equals("true") && !SubscriptionModel.checkSubscription(FunctionalityModel.EnableDomain)) {
					json.put("isSuccess", -1);
				} else {
					json.put("isSuccess", DomainSettingsAction.enableDomain(obj));
					// License data is reloaded after the status change, so the notification
					// returned to the client and stored in the session reflects the new count of
					// enabled domains.
					LicenseUtil.setLicenseData();
					json.put("notification", LicenseUtil.getNotification());
					request.getSession().setAttribute("notification", LicenseUtil.getNotification().toString());
				}
				// An audit entry is written only on 1, so refused (-1) and failed (0) attempts
				// leave no trace. Which activity type is recorded depends on the requested state,
				// not on the domain's previous one.
				if(json.getInt("isSuccess") == 1) {
					JSONObject auditObject = new JSONObject();
					auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
					auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
					auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
					auditObject.put("ACTIVITY_OBJECT",obj.getString("domain"));
					if(setStatus.equals("true")) {
						auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_ENABLED);
					} else {
						auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_DISABLED);
					}
					auditObject.put("STATUS", "Success");					
					RMPAuditHandler.fillAuditDetails(auditObject, false);
				}
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/DefaultDomain"))
			{
				// An exception from any step, the audit included, is caught here and answered with
				// d 0. Because of this, the client always gets a body for this path, unlike the
				// paths that rely on the outer catch.
				try {
					JSONObject obj = new JSONObject(request.getParameter("req"));
					String domainName = obj.get("domain").toString();
					DomainSettings.changeDefaultDomain(domainName);
					json.put("d", 1);
					JSONObject auditObject = new JSONObject();
					auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
					auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
					auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
					auditObject.put("ACTIVITY_OBJECT",obj.getString("domain"));
					auditObject.put("ACTIVITY_TYPE_ID", 99);
					auditObject.put("STATUS", "Success");
					RMPAuditHandler.fillAuditDetails(auditObject, false);
					response.getWriter().print(json);
				} catch (Exception e) {
					Logger.getLogger(ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
					json.put("d", 0);
					response.getWriter().print(json);
				}
			}
			else if(request.getPathInfo().equals("/NonDefaultDomain"))
			{
				// Unlike the default and delete branches, this branch writes no audit entry.
				try {
					JSONObject obj = new JSONObject(request.getParameter("req"));
					String domainName = obj.get("domain").toString();
					DomainSettings.nonDefaultDomain(domainName);
					json.put("d", 1);
					response.getWriter().print(json);
				} catch (Exception e) {
					Logger.getLogger(ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
					json.put("d", 0);
					response.getWriter().print(json);
				}
			}
			else if(request.getPathInfo().equals("/DeleteDomain"))
			{
				try {
					JSONObject obj = new JSONObject(request.getParameter("req"));
					String domainName = obj.get("domain").toString();
					DomainSettings.deleteDomain(domainName);
					json.put("d", 1);
					JSONObject auditObject = new JSONObject();
					auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
					auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
					auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
					auditObject.put("ACTIVITY_OBJECT",obj.getString("domain"));
					auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DELETE);
					auditObject.put("STATUS", "Success");
					RMPAuditHandler.fillAuditDetails(auditObject, false);
					response.getWriter().print(json);
				} catch (Exception e) {
					Logger.getLogger(ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
					json.put("d", 0);
					response.getWriter().print(json);
				}
			}
			else if(request.getPathInfo().equals("/DiscoverDCs"))
			{
				// The domain controllers are sought in up to three tiers, and each later tier runs
				// only while the list is still empty. The first uses no credentials. The second
				// uses the credentials stored for the domain. The last uses directory discovery by
				// name.
				JSONObject obj = new JSONObject(request.getParameter("req"));
				String domainName = obj.get("domain").toString();
				list = AddDomainServ.getAllDcsUsingCred(domainName, null, null, null, null);
				if(list.length() == 0) {
					// The name is first treated as the stored domain name and, failing that, as a
					// flat name to be resolved. So both "corp.example.com" and "CORP" can find the
					// same record.
					Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
					if(prop==null){
						String domainName2 =RMPDomainHandler.getDomainNameFromFlatName(domainName);
						prop = RMPDomainHandler.getDomainDetailsByName(domainName2);
					}
					if(prop != null) {
						List <String> tempdc = (List <String>) prop.get("DOMAIN_CONTROLLER_LIST");
						String password     = prop.getProperty("PASSWORD");
						String userName     = prop.getProperty("USER_NAME");
						String userDomain   = prop.getProperty("USER_DOMAIN_NAME");
						// The stored credentials are tried against the first controller kept for
						// the domain.
						list = AddDomainServ.getAllDcsUsingCred(domainName, userDomain, userName, password, tempdc.get(0));
					}
					if(list.length() == 0) {
						JSONArray dcsList = ADDiscoveryHandler.getDCNames(domainName);
						for (int i = 0; i < dcsList.length(); i++) {
							Properties prop1 = (Properties)dcsList.get(i);
							// Each discovered entry adds at most one name, with NAME preferred
							// over DNSNAME. The name is lowercased so it matches the form returned
							// by the other tiers. An entry with neither key is skipped.
							if(prop1.containsKey("NAME")) {
								list.put(prop1.getProperty("NAME").toLowerCase());
							} else if (prop1.containsKey("DNSNAME")) {
								list.put(prop1.getProperty("DNSNAME").toLowerCase());
							}
						}
					}
				}
				jsonSub.put("dcs", list);
				json.put("d", jsonSub);
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/FetchDclist"))
			{
				// Only this branch URL-decodes "req" before parsing, because the admin name and
				// password come inside the nested "param" object. The domain being queried also
				// serves as the user's domain, and the first controller the client supplied is
				// used.
				JSONObject obj = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
				JSONObject param = obj.getJSONObject("param");
				String domain = param.get("domain").toString();
				JSONArray dclist = param.getJSONArray("dc");
				String admin = param.get("admin").toString();
				String pwd = param.get("pwd").toString();
				list = AddDomainServ.getAllDcsUsingCred(domain, domain, admin, pwd, (String)dclist.get(0));
				if(list.length() == 0) {
					JSONArray dcsList = ADDiscoveryHandler.getDCNames(domain);
					for (int i = 0; i < dcsList.length(); i++) {
						Properties prop1 = (Properties)dcsList.get(i);
						if (prop1.containsKey("NAME")) {
							list.put(prop1.getProperty("NAME").toLowerCase());
						} else if(prop1.containsKey("DNSNAME")) {
							list.put(prop1.getProperty("DNSNAME").toLowerCase());
						}
					}
				}
				jsonSub.put("dcs", list);
				json.put("d", jsonSub);
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/getDCList"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				String domainName = obj.get("domain").toString();
				// This branch returns the controllers the helper already holds for the domain and
				// runs no discovery. Their order is kept by putting each at its own index.
				List dcList = RMPDomainHandler.getDCList(domainName);
				for(int i=0;i<dcList.size(); i++)
				{
					list.put(i, dcList.get(i));
				}
				jsonSub.put("dcs", list);
				json.put("d", jsonSub);
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/CheckCredentialUpdate"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				String error = obj.get("errorMsg").toString();
				boolean isVerified = false;
				// The client passes in the text of an earlier check, and only the exact text
				// "success" counts as verified. Any other text is turned into an errorId through
				// the credential-update mapping.
				if(error.equals("success"))
				{
					isVerified = true;
					jsonSub.put("isVerified", isVerified);
					json.put("d", jsonSub);
					response.getWriter().print(json);
				}
				else
				{
					int errorCode = getErrorCode(error, "credentialUpdate");
					jsonSub.put("isVerified", isVerified);
					jsonSub.put("errorId", errorCode);
					json.put("d", jsonSub);
					response.getWriter().print(json);
				}
			}
			else if(request.getPathInfo().equals("/IsDomainAdded"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				String error = obj.get("errorMsg").toString();
				String domainName = obj.get("domain").toString();
				boolean isVerified = false;
				if(error.equals("success"))
				{
					isVerified = true;
					// A flat name is resolved to the stored domain name here, and that resolved
					// name is then used for the role grant and the InfoTracker below.
					Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
					if(prop == null){
						domainName =RMPDomainHandler.getDomainNameFromFlatName(domainName);
						prop = RMPDomainHandler.getDomainDetailsByName(domainName);
					}
					list = DomainSettings.getDomainDetailsFromProperties(prop);
					HttpSession session = request.getSession();
					// This reads the session state that the role grant updates. When the caller is
					// an admin who holds no role in this domain yet, the cached domainVsRoles map
					// gets the Admin role at once. The role is also saved for the technician, but
					// only when the session says all domains are not already delegated.
					Long loginId = (Long)session.getAttribute("LOGIN_ID");
					JSONObject domainVsRoles = (JSONObject)session.getAttribute("domainVsRoles");
					// The Admin role in the domain goes only to an admin, who may add domains, for a
					// domain that is stored and in which the admin holds no role yet.
					boolean grantAdminRole = prop != null && Boolean.TRUE.equals(session.getAttribute("isAdmin")) && !domainVsRoles.has(domainName);
					if(grantAdminRole) {
						domainVsRoles.put(domainName, RoleIds.Admin.id);
						session.setAttribute("domainVsRoles", domainVsRoles);
					}
					if(grantAdminRole && !(Boolean)session.getAttribute("allDomainsDelegated")) {
						JSONObject delegatedDomainRole = new JSONObject();
						JSONArray delegatedRoles = new JSONArray();
						delegatedDomainRole.put("DOMAIN_NAME", domainName);
						delegatedDomainRole.put("ROLE_ID", RoleIds.Admin.id);
						delegatedRoles.put(delegatedDomainRole);
						JSONObject delegatedDomainRoles = new JSONObject();
						delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
						TechnicianHandler.delegateDomainRoles(loginId, delegatedDomainRoles);
					}
					jsonSub.put("isVerified", isVerified);
					jsonSub.put("domainInfo", list);
					// The credentialError check is optional, so a domain can be reported as added
					// while its credentials still carry a mapped error id.
					if(obj.has("credentialError")) {
						String credentialError = obj.get("credentialError").toString();
						jsonSub.put("credentialError", getErrorCode(credentialError, "credentialUpdate"));
					}
					json.put("d", jsonSub);
					// The InfoTracker runs on its own thread and the response does not wait for
					// it. The reply is written right after the thread starts.
					InfoTracker adInfoTracker = new InfoTracker(domainName);
					Thread infoTrackerThread = new Thread(adInfoTracker);
					infoTrackerThread.start();
					response.getWriter().print(json);
				}
				else
				{
					int errorCode = getErrorCode(error, "add/edit");
					jsonSub.put("isVerified", isVerified);
					jsonSub.put("errorId", errorCode);
					json.put("d", jsonSub);
					response.getWriter().print(json);
				}
			}
			else if(request.getPathInfo().equals("/domainDiscoveryStatus"))
			{
				// The status is sent without any "req" parameter, so a bare GET to this path is
				// enough.
				json.put("status", DomainSettings.isDomainDiscovered());
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/CredentialStatus"))
			{
				String credentialError = "success";
				JSONObject obj = new JSONObject(request.getParameter("req"));
				long domainId = obj.getLong("domainId");
				// By default the check targets the built-in administrator. Restore, rollback,
				// recycle and revert operations switch it to a domain-administrator check instead.
				boolean checkForDomainAdmin = false;
				boolean checkForBuiltInAdmin = true;
				if(obj.has("operationType")) {
					int opType = obj.getInt("operationType");
					if(opType == OperationType.Restore.ordinal() || opType == OperationType.Rollback.ordinal() || opType == OperationType.Recycle.ordinal() || opType == OperationType.Revert.ordinal()) {
						checkForDomainAdmin = true;
						checkForBuiltInAdmin = false;
					}
				} 
				// When the request carries both admin and password, those credentials are checked
				// directly. Otherwise the domain's stored credentials are checked, unless
				// useDefaultCreds is true. In that case no check runs and the result stays
				// "success".
				if (obj.has("admin") && obj.has("password")) {
					credentialError = DomainSettings.checkForCredentialError(obj);
				} else if (!obj.has("useDefaultCreds") || !obj.getBoolean("useDefaultCreds")) {
					credentialError = DomainSettings.checkForCredentialError(domainId, checkForBuiltInAdmin, checkForDomainAdmin);
				}
				// A status of -1 means no error. Any failure replaces it with the mapped id, which
				// is 0 when the text matches no known pattern.
				json.put("status", -1);
				if(!credentialError.equals("success")) {
					json.put("status", getErrorCode(credentialError, "credentialUpdate"));
				}
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/SyncInitialObjectCount"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				long domainId = obj.getLong("domainId");
				// The refreshed count comes from ADObjectsUtil, and whatever it returns is sent
				// unchanged as the status.
				json.put("status", ADObjectsUtil.refreshObjectsCount(domainId));
				response.getWriter().print(json);
			}
			else if(request.getPathInfo().equals("/IsBackupConfigured"))
			{
				JSONObject obj = new JSONObject(request.getParameter("req"));
				long domainId = obj.getLong("domainId");
				json.put("status", BackupSettings.isBackupConfigured(domainId));
				response.getWriter().print(json);
			}
		}
		catch(Exception ex){
			// Errors that reach this point are only logged. If the failure happened before a
			// branch wrote its output, the client gets an empty body.
			Logger.getLogger(DomainSettingsAction.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * The checks run in a fixed order and the first match wins. For example, text that holds both
	 * "server_not_opertional" and "user/system.no_adminprivilege" yields 10003, not 10002. For
	 * "credentialUpdate", the domain/controller mismatch and the duplicate-domain cases are
	 * skipped. Text that matches nothing returns 0.
	 */
	public static int getErrorCode(String error,String actionType) {
		if(error.contains("given_servers_not_opertional") || error.contains("server_not_opertional")) {
			return 10003;
		}else if(error.contains("user/system.no_adminprivilege")) {
			return 10002;
		}else if(error.contains("username/password.wrong") || error.contains("some_authentication_missing") || error.contains("unable_to_get_domain_dns/flat_name") || error.contains("check_domaincontrollers_authentication")) {
			return 10001;
		}else if(!actionType.equals("credentialUpdate") && error.contains("domain_domaincontroller_mismatch")) {
			return 10004;
		}else if (!actionType.equals("credentialUpdate") && error.equals("Given Domain is already exists")) {
			return 10006;
		}else if (error.contains("domaincontroller_os_version_not_supported")) {
			return 7424;
		}
		return 0;
	}
	
	/**
	 * Returns "success" when the stored domain details can be loaded with admin credentials
	 * enforced. On any exception it returns that exception's message instead.
	 */
	public static String checkCredentials (String domainName){
		String errormsg = "success";
		try{
			Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
			// Setting IGNORE_ADMIN_CRED to false makes the load go through the stored admin
			// credentials, so a bad stored credential surfaces as an exception.
			prop.put("IGNORE_ADMIN_CRED", false);
			RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
			domainImpl.getDomainDetails(prop);
		}
		catch(Exception e){
			errormsg = e.getMessage();
		}
		return errormsg;
	}
	
	/**
	 * Returns 1 when the status change completes and 0 when any step throws. The exception is
	 * logged and printed rather than passed on.
	 */
	public static int enableDomain(JSONObject obj) {
		try {
			String setStatus = obj.get("toSet").toString();
			String status="";
			// "true" maps to ADMIN_STATUS "1" and "false" to "0". Any other text leaves the status
			// empty, and Boolean.valueOf then treats it as false for the backup schedules.
			if(setStatus.equals("true")){
				status="1";
			}
			else if(setStatus.equals("false")){
				status="0";
			}
			Properties prop=new Properties();
			prop.put("DOMAIN_NAME", obj.get("domain").toString());
			prop.put("ADMIN_STATUS", status);
			// The domain's backup schedules are switched to match the new state only when the
			// product is not integrated with ADMP. They are switched before the domain status
			// changes, so a failure there leaves the status unchanged and returns 0.
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				DCBackupScheduler.enableDisableAllSchedulesByDomain(RMPDomainHandler.getDomainId(prop.getProperty("DOMAIN_NAME")),Boolean.valueOf(setStatus));
			}
			ADSDomainHandler.changeDomainStatus(prop);
			return 1;
		}
		catch (Exception e) {
			Logger.getLogger("Enable Disable domain" + ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Acts only when more than one domain is enabled. The first record in the returned order stays
	 * enabled, but only if it already was; every other record is disabled. For example, statuses
	 * 1,1,0 end as 1,0,0, while 0,1,1 end as all disabled. Returns false only if an exception
	 * escapes.
	 */
	public static boolean disableAllExcept1() {
		try {
			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
			if(domainDetails.size() != 0) {
				if(DomainSettings.getEnabledDomainsCount() > 1) {
					for(int i=0; i<domainDetails.size(); i++) {
						Properties prop = domainDetails.get(i);
						JSONObject obj = new JSONObject();
						obj.put("domain", prop.get("DOMAIN_NAME"));
						// ADMIN_STATUS is read as a boxed int here, while enableDomain writes it
						// as a string, so this cast depends on the form that getRMPDomainDetails
						// returns.
						if(i==0 && (int)prop.get("ADMIN_STATUS") == 1) {
							obj.put("toSet", "true");
						} else {
							obj.put("toSet", "false");
						}
						obj.put("domain", prop.get("DOMAIN_NAME"));
						DomainSettingsAction.enableDomain(obj);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Logger.getLogger("Disable All Except 1" + ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs only while fewer than noOfDomains domains are enabled. It walks the records in order
	 * and enables each one while the count is still below the limit, and disables the rest.
	 * Returns false only if an exception escapes.
	 */
	public static boolean disableAllExceptN(long noOfDomains) {
		try {
			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
			if(domainDetails.size() != 0) {
				if(DomainSettings.getEnabledDomainsCount() < noOfDomains) {
					for(int i=0; i<domainDetails.size(); i++) {
						Properties prop = domainDetails.get(i);
						JSONObject obj = new JSONObject();
						obj.put("domain", prop.get("DOMAIN_NAME"));
						// The enabled count is read again for each record. For example, with
						// noOfDomains 2 and records A (enabled), B and C, A and B are set true. C
						// is then set false, provided the count reads 2 once B's change has been
						// stored.
						if(DomainSettings.getEnabledDomainsCount() < noOfDomains) {
							obj.put("toSet", "true");
						} else {
							obj.put("toSet", "false");
						}
						obj.put("domain", prop.get("DOMAIN_NAME"));
						DomainSettingsAction.enableDomain(obj);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Logger.getLogger("Disable All Except 1" + ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * GET and POST share the same dispatch, so every action is reachable by either method.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
}
