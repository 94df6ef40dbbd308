/*
 * Authenticates a smart card login by validating the client certificate through SmartCardHandler,
 * after checking that the feature is enabled and that no restart is pending. When the group check
 * finds no existing entry for the user, it reads the user's AD groups. If the user belongs to any
 * delegated group, it creates a technician whose roles come from those groups across all domains
 * and tenants. It then reloads the account, rejects a missing or disabled login, fills the session
 * and roles, and registers the session with SessionListener. Every failure leaves as a
 * LoginException whose message is looked up in the resource bundle.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.SessionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited state: request, serviceName, logger and accountDO are read, and loginName,
 * domainName and accountDO are set here for later use.
 */
public class SmartCardAuthenticator extends ADSAuthenticator{

	/**
	 * Returns true only when every check passes and the domain still exists; the session is filled
	 * before that last check, so a false result still leaves it populated.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		// Declared outside the try so both catch blocks can use it to translate messages.
		ADSResourceBundle resourceBundle = null;
		boolean result = false;
		try {
			resourceBundle = I18N.getInstance().getBundle(request);
			if(!SmartCardHandler.isSmartCardEnabled()) {
				throw new LoginException(resourceBundle.getString("ads.login.smartcard_authentication_error.smart_card_login_is_disabled"));
			}
			if(SmartCardHandler.getIsRestartRequired()) {
				throw new LoginException(resourceBundle.getString("ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect"));
			}
			// The returned table carries IS_AUTHORIZED, ErrorMessage, LOGIN_NAME and DOMAIN_NAME,
			// which are read below.
			Hashtable hash=SmartCardHandler.authorizeUsingCertificates(request);
			Boolean isAuthorized= (Boolean) hash.get("IS_AUTHORIZED");
			
			if(!isAuthorized) {
				String errorMsg = (String)hash.get("ErrorMessage");
				if(errorMsg == null || errorMsg.isEmpty()) {
					// The bundle key itself is thrown here; the LoginException catch below
					// resolves it to text.
					throw new LoginException("ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
				}
				throw new LoginException(errorMsg);
			}
			loginName = (String)hash.get("LOGIN_NAME");
			domainName = (String)hash.get("DOMAIN_NAME");
			// Resource Bundle
			RmpResourceBundle resourceBoundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			//In case a group-only user is logging into the admin server for the first time.
			HashMap groupIDandGUIDmapping = new HashMap();
			ArrayList delegatedGroupRoleIds = new ArrayList();
			// Starts as the certificate's login name and is replaced by the sAMAccountName when a
			// technician is created from group membership, so the reload below finds the right
			// account.
			String accountLoginName = loginName;
			accountDO = RMPAuthHandler.getAccountDO(loginName,serviceName,domainName);
			JSONObject groupLogin= RMPTechnicianHandler.doesUserBelongToGroup(accountDO,domainName);
		    if(!groupLogin.getBoolean("isExisting")){
		    	    // The domain is resolved by name to get its ID, then by ID to get the full
		    	    // details passed to the AD and group lookups.
		    	    Long domainId=Long.parseLong(RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
					Properties domainDetails=RMPDomainHandler.getDomainDetailsById(domainId);
					ArrayList groupPropertiesFromAD = RMPADAuthentication.getGroupPropertiesFromAD(domainDetails, loginName);
					ArrayList delegatedGroupList = RMPTechnicianHandler.getDelegatedGroupList(domainId);
					if(delegatedGroupList != null && delegatedGroupList.size()>0){
						ArrayList<String> delegatedGroupGUIDList = new ArrayList<String>();
						for (int individualGroupInfo = 0; individualGroupInfo < delegatedGroupList.size(); individualGroupInfo++) {
						    Properties prop = (Properties) delegatedGroupList.get(individualGroupInfo);
						    // Upper-cased so the GUIDs compare with the user's group list
						    // regardless of case.
						    delegatedGroupGUIDList.add(prop.getProperty("OBJECT_GUID").toUpperCase());
						}
						ArrayList userGroupList = RMPTechnicianHandler.getAllGroupsForUser(delegatedGroupGUIDList,groupPropertiesFromAD,domainDetails);
						LogWriter.general.info("groupList:"+userGroupList);
						if(userGroupList != null && userGroupList.size()>0)
						{
							JSONObject status = new JSONObject();
							JSONObject technicianDetails = new JSONObject();
							// Takes the first value of sAMAccountName from the first AD property
							// set.
							String sAMAccountName = ((ArrayList)((Hashtable)groupPropertiesFromAD.get(0)).get("sAMAccountName")).get(0).toString();
							accountLoginName = sAMAccountName;
							technicianDetails.put("LOGIN_NAME",sAMAccountName);
							JSONArray delegatedDomains = new JSONArray();
							delegatedDomains.put("ads.fw.delegation.all_domains");
							technicianDetails.put("DELEGATED_DOMAINS",delegatedDomains);
							JSONArray delegatedTenants = new JSONArray();
							delegatedTenants.put("rmp.delegation.all_tenants");
							technicianDetails.put("DELEGATED_TENANTS",delegatedTenants);
							technicianDetails.put("AUTHENTICATION_TYPE","Domain");
							for (int index = 0; index < delegatedGroupList.size(); index++) {
							    Properties grpData = (Properties) delegatedGroupList.get(index);
							    String grpGUID = grpData.get("OBJECT_GUID").toString();
							    Long groupId = (Long) grpData.get("GROUP_ID");
							    // The user's group list holds GUIDs upper-cased and in braces, so
							    // a delegated GUID "ab-12" matches only "{AB-12}".
							    if (userGroupList.contains("{"+grpGUID.toUpperCase()+"}")) {
							        Long roleId = RMPTechnicianHandler.getGroupRoleId(groupId, domainName);
							        delegatedGroupRoleIds.add(roleId);
							    }
							}
							// The first matched group's role becomes the technician's ROLE_ID;
							// every matched role is delegated further down.
							Long roleId = (Long)delegatedGroupRoleIds.get(0);
							technicianDetails.put("ROLE_ID",roleId);
							technicianDetails.put("DOMAIN_NAME",domainName);
							technicianDetails.put("IS_DOMAIN_USER",true);
							JSONObject isTechnicianExistingByGroupLogin = RMPTechnicianHandler.isTechnicianExistingByGroupLogin(domainDetails.getProperty("DOMAIN_NAME"), technicianDetails.getString("LOGIN_NAME"), "AaaLogin");
							// A technician is created only when no AaaLogin exists for that name;
							// otherwise the existing account is used as is.
							if(!isTechnicianExistingByGroupLogin.getBoolean("isExisting")){
								Long userId = TechnicianHandler.createTechnician(technicianDetails);
								RMPTechnicianHandler.addTenantDelegatedRole(userId,roleId,technicianDetails.getJSONArray("DELEGATED_TENANTS"));
								RMPTechnicianHandler.addTechnicianType(userId, technicianDetails.getString("AUTHENTICATION_TYPE"));
								PersonalizeSettingsConfiguration.addUserInPersonalizeDetails(userId);
								status.put("id",0);
								status.put("userId",userId);
								status.put("isSuccess",true);
								status.put("loginName",technicianDetails.get("LOGIN_NAME"));
								// Reloaded so the AaaLogin row of the newly created technician is
								// available for the group mapping.
								accountDO = RMPAuthHandler.getAccountDO(sAMAccountName,serviceName,domainName);
								for (int individualGroupInfo = 0; individualGroupInfo < delegatedGroupList.size(); individualGroupInfo++) {
								    Properties prop = (Properties) delegatedGroupList.get(individualGroupInfo);
								    String comparingGUIDString = ("{"+prop.getProperty("OBJECT_GUID")+"}").toUpperCase();
								    if (userGroupList.contains(comparingGUIDString)) {
								        // Maps each matched group ID to its GUID as stored,
								        // without braces.
								        groupIDandGUIDmapping.put(Long.parseLong(prop.get("GROUP_ID").toString()), prop.getProperty("OBJECT_GUID"));
								    }
								}
						        Row loginRow = accountDO.getRow("AaaLogin");
						        RMPTechnicianHandler.updateRMPuserAndGroupMapping((Long) loginRow.get("LOGIN_ID"), groupIDandGUIDmapping);
						        
						        JSONObject delegatedRoles = new JSONObject();
						        JSONArray domainRoles = new JSONArray();
						        JSONArray tenantRoles = new JSONArray();
						        // Adds one domain entry and one tenant entry per matched group
						        // role, each covering all domains or all tenants.
						        for(int i = 0; i<delegatedGroupRoleIds.size();i++) {
						        	JSONObject domains = new JSONObject();
						        	JSONObject tenants = new JSONObject();
						        	Long groupRoleId = (Long)delegatedGroupRoleIds.get(i);
							        domains.put("ROLE_ID", groupRoleId);
	                                domains.put("DOMAIN_NAME", "ads.fw.delegation.all_domains");
	                                domainRoles.put(domains);
	                                tenants.put("ROLE_ID", groupRoleId);
	                                tenants.put("TENANT_NAME", "rmp.delegation.all_tenants");
	                                tenantRoles.put(tenants);
						        }
						        delegatedRoles.put("DELEGATED_DOMAIN_ROLES", domainRoles);
				                delegatedRoles.put("DELEGATED_TENANT_ROLES", tenantRoles);
				                // Existing roles are removed before delegating so the group roles
				                // replace them rather than being added to them.
				                TechnicianHandler.removeDelegatedRoles(userId); 
								TechnicianHandler.delegateDomainRoles(userId, delegatedRoles);
				                RMPTechnicianHandler.removeTenantRoles(userId);
								RMPTechnicianHandler.delegateTenantRoles(userId, delegatedRoles);
							}
						}
					}
		    }
		     // Reloaded on every path so it reflects a technician created above or the account of
		     // the certificate name.
		     accountDO = RMPAuthHandler.getAccountDO(accountLoginName,serviceName,domainName);
			Row loginRow = accountDO.getRow("AaaLogin");
			// No AaaLogin row means no technician account exists, so the session is discarded
			// before the login is refused.
			if(loginRow == null) {
				request.getSession().invalidate();
				throw new Exception (resourceBoundle.getString("rmp.login.status_msq_not_helpdesk_technician"));
			}
			String aaaLoginName = (String)loginRow.get("NAME");
			
			// To Check , if user is disabled or not
			String status = (String)accountDO.getRow("AaaUserStatus").get("STATUS");
			// The comparison ignores case, so "disabled" or "Disabled" also blocks the login.
			if ("DISABLED".equalsIgnoreCase(status)) {
				throw new Exception(resourceBoundle.getString("rmp.login.statmsg_user_disabled_in_rmp"));
			}
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			HttpSession session = request.getSession();
			session.setAttribute("LOGIN_ID",loginId);
			// LOGIN_NAME comes from the certificate, while DOMAIN_NAME comes from the stored login
			// row.
			session.setAttribute("LOGIN_NAME", loginName);
			session.setAttribute("DOMAIN_NAME", (String)loginRow.get("DOMAINNAME"));
			session.setAttribute("isDomainUser", true);
			session.setAttribute("allDomainsDelegated", true);
			session.setAttribute("isO365User", false);

			RMPADAuthentication authRoles = new RMPADAuthentication();
			authRoles.setRoles(session, (String)loginRow.get("DOMAINNAME"),loginId);
			session.setAttribute("LOGIN_ID",loginId);

			// Links the login ID to this session and records the session's metadata under the
			// stored AaaLogin name.
			SessionListener.updateLoginIdMapping(loginId, request.getSession());
			SessionListener.updateSessionMetadata(request.getSession().getId(), request, aaaLoginName);

			if (ADSDomainHandler.checkDomainExists(domainName)) {
				result = true;
			}
		}
		catch(LoginException le) {
			// The caught message is logged and then used as a bundle key for the rethrown
			// exception.
			logger.log(Level.INFO, "LoginException with loginName " + loginName + " error Message" + le.getMessage());
			logger.log(Level.INFO, "", le);
			throw new LoginException(resourceBundle.getString(le.getMessage()));
		}
		catch(Exception e) {
			// Any other exception also leaves as a LoginException, with its message looked up as a
			// bundle key.
			throw new LoginException(resourceBundle.getString(e.getMessage()));
		}
		return result;
	}

}
