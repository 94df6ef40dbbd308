/*
 * Handles HTTP requests that create, delete, enable or disable, and modify technician accounts in
 * bulk, and writes one JSON reply per request. Create and modify first turn the "delegations"
 * parameter into domain and tenant role lists by looking up each role name in ADSRoles, then apply
 * those lists to each named user through RMPTechnicianHandler. Delete, enable/disable and modify
 * find their target AaaLogin rows with getUsersDataObject, which also fills the static
 * domainNameMap that setResponseErrorMessage reads to report failures under the domain name the
 * caller sent. Per-user failures are gathered into a MESSAGE array grouped by domain while the
 * loop goes on, and STATUS becomes SUCCESS only when no failure was recorded.
 */
package com.calvodex.rmp.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.SessionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance; its only state outside a single request is the static
 * domainNameMap.
 */
public class CentralisedTechnicianAPI {

	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile CentralisedTechnicianAPI instance = null;
	public static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());
	/**
	 * Maps a resolved domain name to the domain name as written in the request. getUsersDataObject
	 * writes it and setResponseErrorMessage reads it; being static, entries stay from one request
	 * to the next.
	 */
	private static HashMap domainNameMap = new HashMap();

	/**
	 * Creates the instance lazily. The second null check inside the lock stops two threads that
	 * both saw null from each creating an instance.
	 */
	public static CentralisedTechnicianAPI getInstance() {
		if (instance == null) {
			synchronized (CentralisedTechnicianAPI.class) {
				if (instance == null) {
					instance = new CentralisedTechnicianAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reads PASSWORD, delegations (a JSON object keyed by delegation type, each value an array of
	 * {name, delegatedRoleNames}) and userDetails (an array of {domainName, userList}). Every
	 * listed user is created with the same password and role set, and its delegations are then
	 * written with modifyTechnician once its user ID exists.
	 */
	public void createTechnician(HttpServletRequest request,  HttpServletResponse response) throws JSONException, IOException {
		
		JSONObject responseJSON = new  JSONObject();
		try {

			int editionId = LicenseUtil.getSubscriptionType();
			// The Free edition is rejected with HDT006 before any request parameter is parsed.
			if( editionId == EditionType.Free.ordinal()) {
				
				responseJSON.put("ERROR_CODE", "HDT006");
				responseJSON.put("STATUS", "FAILURE");
			}
			else {
			
			boolean isCSVAction = false;
			String password = request.getParameter("PASSWORD");
			JSONObject delegationList = new JSONObject(request.getParameter("delegations"));
			Iterator delegationIterator = delegationList.keys();
			JSONObject delegatedDomainRoles = new JSONObject();
			JSONArray delegatedRoles = new JSONArray();
			JSONArray tenantDelegatedRoles = new JSONArray();
			HashSet<Long> allRoles = new HashSet<Long>();
			List<String> delegatedDomains = new ArrayList<>();
			
			// Any key other than "Domain" is treated as a tenant delegation. Only "Domain" entries
			// go into delegatedDomains, which later decides whether a domain user may be created;
			// a domain with two roles is added twice.
			while(delegationIterator.hasNext()){
				String delegationType = (String) delegationIterator.next();
				JSONArray delegations = delegationList.getJSONArray(delegationType);
				
				for(int i=0; i <delegations.length(); i++) {

						JSONObject delegDetail = delegations.getJSONObject(i);
						String domainName = delegDetail.getString("name");
						JSONArray delegRoles = delegDetail.getJSONArray("delegatedRoleNames");
						for(int j=0; j< delegRoles.length(); j++){

								String roleName = String.valueOf(delegRoles.get(j));
								// Each role name is resolved to its ROLE_ID with one query per
								// name. allRoles keeps distinct IDs across both types, so a role
								// given for several domains counts once.
								Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"),roleName, QueryConstants.EQUAL);
								DataObject dObj = CommonUtil.getPersistence().get("ADSRoles", crit);
								Row row = dObj.getFirstRow("ADSRoles");
								Long roleId = (Long) row.get("ROLE_ID");
								
								JSONObject delegatedRole = new JSONObject();
								if("Domain".equals(delegationType)){
									delegatedDomains.add(domainName);
									delegatedRole.put("DOMAIN_NAME", domainName);
									delegatedRole.put("ROLE_ID", roleId);
									delegatedRoles.put(delegatedRole);
								}else{
									delegatedRole.put("TENANT_NAME", domainName);
									delegatedRole.put("ROLE_ID", roleId);
									tenantDelegatedRoles.put(delegatedRole);
								}
								
								allRoles.add(roleId);
						}
				}
             }         
            delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
            delegatedDomainRoles.put("DELEGATED_TENANT_ROLES", tenantDelegatedRoles);
			
            JSONArray statusData=new JSONArray();
			JSONArray userDataArray =new JSONArray(request.getParameter("userDetails"));
			for(int i=0; i<userDataArray.length();i++){
				JSONObject userData=userDataArray.getJSONObject(i);
					
				// The sent domain name is replaced by its stored DOMAIN_NAME when the lookup finds
				// one. The entry is accepted only if that lookup succeeded or the name is the
				// PRODUCT_AUTHENTICATION keyword.
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(userData.optString("domainName"));
				String domainName = domainDetails.optString("DOMAIN_NAME", userData.optString("domainName"));
				if(domainDetails.has("DOMAIN_NAME") || domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
					
				JSONArray userList=userData.getJSONArray("userList");
				String[] userArray=com.calvodex.ads.fw.common.util.JSONUtil.getStringArray(userList);
				for(String userName : userArray)
				{
						Properties domainData=new Properties();
						// authType stays "Product" for product-authenticated users. A domain user
						// switches to "Domain" only when its domain is among the delegated
						// domains.
						String authType="Product";
						if(domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION"))
						{
							domainData.put("DOMAIN_NAME", "RecoveryManager Plus Authentication");
						}
						else
						{
							if(delegatedDomains.contains(domainName)){
								domainData.put("DOMAIN_NAME", domainName);
								authType="Domain";
                            }else{
                            	// A domain user whose own domain is not delegated is reported with
                            	// the HDT007 message and skipped. The other users of the same
                            	// entry are still processed.
                            	JSONObject statusJSON  = new JSONObject();
                            	statusJSON.put("message", "rmp.admin.technicians.you_cannot_deselect_the_domain_tenant_in_which_the_technician_is_a_member_of");
                                responseJSON.put("STATUS", "FAILURE");
                                setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
                                continue;
                            }
							
							try
							{
								// If an AaaLogin for this user already exists, its delegated roles
								// and group mapping are cleared first. Failures here are only
								// logged, so creation still goes ahead.
								JSONObject isTechnicianExistingByGroupLogin= RMPTechnicianHandler.isTechnicianExistingByGroupLogin(domainName,userName,"AaaLogin");
								if(isTechnicianExistingByGroupLogin.optBoolean("isExisting"))
								{
									Long  userIdinRMP = isTechnicianExistingByGroupLogin.optLong("USER_ID");
									TechnicianHandler.removeDelegatedRoles(userIdinRMP);
									RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(isTechnicianExistingByGroupLogin.optLong("LOGIN_ID") );
								}
							
							}
							catch (Exception e)
							{
								LOGGER.log(Level.INFO," ", e);
							}
						}
						try
						{
						JSONObject technicianDetails=new JSONObject();
						// The delegated lists start empty here. The real roles are applied after
						// creation by the modifyTechnician call below.
						technicianDetails.put("DELEGATED_DOMAINS", new JSONArray());
						technicianDetails.put("DELEGATED_TENANTS", new JSONArray());
						technicianDetails.put("LOGIN_NAME", userName);
						technicianDetails.put("PASSWORD", password);
						technicianDetails.put("AUTHENTICATION_TYPE", authType);
						// The first element of the allRoles HashSet is passed as the initial role,
						// so the ID chosen follows hash order, not request order. If no role names
						// were sent, get() throws NoSuchElementException, which the catch below
						// reports as this user's failure.
						JSONObject status = RMPTechnicianHandler.createTechnician(domainData,isCSVAction, technicianDetails,allRoles.stream().findFirst().get(),0);
						if(status.optBoolean("isSuccess") )
						{
							Long userId=status.optLong("userId");
							Long roleId=RMPTechnicianHandler.getDefaultRoleId(userId,allRoles);
							// A placeholder entry carries the default role when no domain or no
							// tenant was delegated. These arrays are shared by all users of the
							// request, so a placeholder added for the first created user stays,
							// with that user's role ID, for later users.
							if(delegatedRoles.isEmpty()){
								JSONObject delegatedRole = new JSONObject();
								delegatedRole.put("DOMAIN_NAME", "rmp.delegation.no_domains");
								delegatedRole.put("ROLE_ID", roleId);
								delegatedRoles.put(delegatedRole);
							}
							if(tenantDelegatedRoles.isEmpty()){
								JSONObject delegatedRole = new JSONObject();
								delegatedRole.put("TENANT_NAME", "rmp.delegation.no_tenants");
								delegatedRole.put("ROLE_ID", roleId);
								tenantDelegatedRoles.put(delegatedRole);
							}
							RMPTechnicianHandler.updateUnselectedRoles(delegatedRoles,tenantDelegatedRoles,roleId);
				            delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
				            delegatedDomainRoles.put("DELEGATED_TENANT_ROLES", tenantDelegatedRoles);
				            // status is replaced by the modify result, so the check below reports
				            // a failure from either the create step or the delegation step.
				            status = RMPTechnicianHandler.modifyTechnician(userId, delegatedDomainRoles);

				            
						}
						if(!status.optBoolean("isSuccess")) {
							JSONObject statusJSON  = new JSONObject();
							statusJSON.put("message", status.optString("errMsg"));
							responseJSON.put("STATUS", "FAILURE");
							// Failures in this block are reported under the domain name as sent,
							// not the resolved one.
							setResponseErrorMessage(userName, userData.optString("domainName"), statusData, statusJSON, responseJSON);
						}
						}
						catch (Exception e) {
							JSONObject statusJSON = new JSONObject();
							statusJSON.put("message", e.getMessage());
							responseJSON.put("STATUS", "FAILURE");
							setResponseErrorMessage(userName, userData.optString("domainName"), statusData, statusJSON, responseJSON);
							
						}
							}
				}else {
					// An unresolvable domain fails the whole entry with an empty user name. The
					// top-level ERROR_CODE HDT005 stays unless an outer exception overwrites it
					// later.
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Domain not available");
					responseJSON.put("STATUS", "FAILURE");
					responseJSON.put("ERROR_CODE", "HDT005");
					setResponseErrorMessage("", userData.optString("domainName"), statusData, statusJSON, responseJSON);
				}
				}
				
				
			}	
		// Every failure path has already set STATUS, so SUCCESS is written only when every user
		// succeeded.
		if(!responseJSON.has("STATUS")) {
			responseJSON.put("STATUS", "SUCCESS");
		}
		
		} catch (Exception ex) {
			responseJSON.put("STATUS", "FAILURE");
			// An exception whose message is exactly "HDTOO2" passes that code through, and any
			// other exception maps to HDT003. Per-user messages gathered before the exception are
			// kept in responseJSON.
			responseJSON.put("ERROR_CODE",  "HDTOO2".equals(ex.getMessage())?"HDTOO2":"HDT003");
			LOGGER.log(Level.INFO, "Exception in create Technician", ex);
		}
		
		com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseJSON.toString());
	}
	
	
	/**
	 * Deletes each AaaLogin row matched by userDetails, one user at a time, so one failure does
	 * not stop the rest. After a successful delete, the user's sessions are invalidated and the
	 * login's group mapping is removed.
	 */
	public void deleteTechnician(HttpServletRequest request,  HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new  JSONObject();
		try {
			
			JSONArray statusData=new JSONArray();
			DataObject userDO = getUsersDataObject(request);
		
			Iterator iterator = userDO.getRows("AaaLogin");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long userId = (Long) row.get("USER_ID");
				Long loginId=(Long)row.get("LOGIN_ID");
				String userName = (String) row.get("NAME");
				String domainName = (String) row.get("DOMAINNAME");
				
				// The built-in admin of the product authentication domain is never deleted. It is
				// reported as a per-user failure and the loop continues.
				if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) {
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Cannot delete default admin");
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
				} else {
					boolean isSuccess = RMPTechnicianHandler.deleteTechnician(userId);
					if (isSuccess) {
						SessionListener.invalidateUserSessions(userId);
						RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(loginId);
					} else {
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", "Unable to delete user");
						responseJSON.put("STATUS", "FAILURE");
						setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					}
				}
			}
			
			if(!responseJSON.has("STATUS")) {
				responseJSON.put("STATUS", "SUCCESS");
			}
		} catch (Exception e) {
			// responseJSON is replaced, so the reply holds only the failure status and code and
			// drops any per-user messages.
			responseJSON = new  JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE","HDTOO2".equals(e.getMessage())?"HDTOO2": "HDT003");
			LOGGER.log(Level.INFO, "Exception in delete Technician", e);
		}
		
		com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response,responseJSON.toString());
	}
	
	  /**
	   * An action of "disable", in any case, disables the user; any other non-null value enables
	   * it. Each user is sent alone in a one-element list, so one failure does not stop the
	   * others.
	   */
	  public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException { 
		  
		JSONObject responseJSON = new JSONObject();
	    try {
	          JSONArray statusData = new JSONArray();
	          String action = request.getParameter("action");
	          DataObject userDO = getUsersDataObject(request);
	          Iterator iterator = userDO.getRows("AaaLogin");
	          while (iterator.hasNext()) {
	    		   Row row = (Row)iterator.next();
	    		   Long userId = (Long)row.get("USER_ID");
	    		   ArrayList<Long> userIds = new ArrayList<Long>();
	    		   userIds.add(userId);
					String userName = (String) row.get("NAME");
					String domainName = (String) row.get("DOMAINNAME");
					if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) {
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", "Cannot modify default admin");
						responseJSON.put("STATUS", "FAILURE");
						setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					} 
					else {
						boolean isToBeEnabled = true;
						// action is read only here, outside the inner try. A missing parameter
						// throws NullPointerException at the first non-admin row, and the outer
						// catch turns it into an HDT003 reply.
						if (action.equalsIgnoreCase("disable")) {
							isToBeEnabled = false;
						}
						try {
							JSONObject result = RMPTechnicianHandler.enableDisableUser(userIds, isToBeEnabled);
							if (!result.optBoolean("isSuccess")) {
								JSONObject statusJSON = new JSONObject();
								String message = "Problem while enabling/disabling the Technician.";
								statusJSON.put("message", message);
								responseJSON.put("STATUS", "FAILURE");
								setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
							}
							else {
								// Sessions are invalidated after any successful change, whether
								// the user was enabled or disabled.
								SessionListener.invalidateUserSessions(userId);
							}
						} 
						catch (Exception ex) {
							JSONObject statusJSON = new JSONObject();
							String message = "Problem while enabling/disabling the Technician. Error is "+ ex.getMessage();
							statusJSON.put("message", message);
							responseJSON.put("STATUS", "FAILURE");
							setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
							// Only the message is logged here, with no stack trace.
							LOGGER.log(Level.INFO, message);
						}
					 }
				}
	          
	          if (!responseJSON.has("STATUS")) {
	    		   responseJSON.put("STATUS", "SUCCESS");
	    	  }
	      } 
	      catch (Exception e) {
	    	  responseJSON = new JSONObject();
	    	  responseJSON.put("STATUS", "FAILURE");
	    	  responseJSON.put("ERROR_CODE", "HDTOO2".equals(e.getMessage()) ? "HDTOO2" : "HDT003");
	    	  LOGGER.log(Level.INFO, "Exception in delete Technician", e);
	      }
		  com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseJSON.toString());
	  }
		
	/**
	 * Rebuilds the delegation lists in the same way as createTechnician and applies them to every
	 * matched AaaLogin row. A non-empty PASSWORD also resets each modified user's password
	 * afterwards.
	 */
	public void modifyTechnician(HttpServletRequest request,  HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new  JSONObject();
		JSONArray statusData=new JSONArray();
		try {

			int editionId = LicenseUtil.getSubscriptionType();
			if( editionId == EditionType.Free.ordinal()) {
				
				responseJSON.put("ERROR_CODE", "HDT006");
				responseJSON.put("STATUS", "FAILURE");
			}
			else {	
			String password = request.getParameter("PASSWORD");
			JSONObject delegationList = new JSONObject(request.getParameter("delegations"));
			Iterator delegationIterator = delegationList.keys();
			JSONObject delegatedDomainRoles = new JSONObject();
			JSONArray delegatedRoles = new JSONArray();
			JSONArray tenantDelegatedRoles = new JSONArray();
			HashSet<Long> allRoles = new HashSet<Long>();
			List<String> delegatedDomains = new ArrayList<>();
			
			while(delegationIterator.hasNext()){
				String delegationType = (String) delegationIterator.next();
				JSONArray delegations = delegationList.getJSONArray(delegationType);
				
				for(int i=0; i <delegations.length(); i++) {
					JSONObject delegationDetail = delegations.getJSONObject(i);
					String domainName = delegationDetail.getString("name");
					JSONArray delegatedRoleArray = delegationDetail.getJSONArray("delegatedRoleNames");
					for(int j=0; j<delegatedRoleArray.length(); j++){
						String roleName = String.valueOf(delegatedRoleArray.get(j));
						Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"),roleName, QueryConstants.EQUAL);
						DataObject dObj = CommonUtil.getPersistence().get("ADSRoles", crit);
						Row row = dObj.getFirstRow("ADSRoles");
						Long roleId = (Long) row.get("ROLE_ID");
						
						JSONObject delegatedRole = new JSONObject();
						if("Domain".equals(delegationType)){
							delegatedDomains.add(domainName);
							delegatedRole.put("DOMAIN_NAME", domainName);
							delegatedRole.put("ROLE_ID", roleId);
							delegatedRoles.put(delegatedRole);
						}else{
							delegatedRole.put("TENANT_NAME", domainName);
							delegatedRole.put("ROLE_ID", roleId);
							tenantDelegatedRoles.put(delegatedRole);
						}
						allRoles.add(roleId);
				}
             }} 
			
			
			
			DataObject userDO = getUsersDataObject(request);
			JSONObject result;
			Iterator iterator = userDO.getRows("AaaLogin");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long userId = (Long) row.get("USER_ID");
				Long loginId=(Long)row.get("LOGIN_ID");
				String userName = (String) row.get("NAME");
				String domainName = (String) row.get("DOMAINNAME");
				String errorMessage = null;
				if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) {
					JSONObject statusJSON = new JSONObject();
					statusJSON.put("message", "Cannot modify default admin");
					responseJSON.put("STATUS", "FAILURE");
					setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
				} else {
					// Product-authenticated users may take any delegation. A domain user must keep
					// its own domain delegated; otherwise it is reported with HDT007 and skipped.
					if(!domainName.equals("RecoveryManager Plus Authentication") && !delegatedDomains.contains(domainName)) {
						 JSONObject statusJSON  = new JSONObject();
                         statusJSON.put("message", "rmp.admin.technicians.you_cannot_deselect_the_domain_tenant_in_which_the_technician_is_a_member_of");
                         responseJSON.put("STATUS", "FAILURE");
                         setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
                         continue;
					 }
					
					
					// Here the default role, the modify call and the session ending are all
					// keyed by USER_ID.
					Long roleId=RMPTechnicianHandler.getDefaultRoleId(userId,allRoles);
					// As in createTechnician, these arrays are shared by all rows, so a
					// placeholder added for one user stays for the following ones.
					if(delegatedRoles.isEmpty()){
						JSONObject delegatedRole = new JSONObject();
						delegatedRole.put("DOMAIN_NAME", "rmp.delegation.no_domains");
						delegatedRole.put("ROLE_ID", roleId);
						delegatedRoles.put(delegatedRole);
					}if(tenantDelegatedRoles.isEmpty()){
						JSONObject delegatedRole = new JSONObject();
						delegatedRole.put("TENANT_NAME", "rmp.delegation.no_tenants");
						delegatedRole.put("ROLE_ID", roleId);
						tenantDelegatedRoles.put(delegatedRole);
					}
					RMPTechnicianHandler.updateUnselectedRoles(delegatedRoles,tenantDelegatedRoles,roleId);
		            delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
		            delegatedDomainRoles.put("DELEGATED_TENANT_ROLES", tenantDelegatedRoles);	
					result = RMPTechnicianHandler.modifyTechnician(userId, delegatedDomainRoles);
					if (!result.optBoolean("isSuccess")) {
						errorMessage = result.optString("errMsg");
					} else {
						SessionListener.invalidateUserSessions(userId);
					}
					// The password change runs even when the modify call failed. Its error
					// replaces the modify error, because both write to errorMessage.
					if (password != null && !password.isEmpty()) {
						try {
							AuthUtil.changePasswordForUser(userName, "System", null, password, domainName);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception while resetting password", e);
							errorMessage = e.getMessage();
						}
					} 
					if (errorMessage != null) { 
						responseJSON.put("STATUS", "FAILURE");
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("message", errorMessage);
						statusData.put(statusJSON);
						setResponseErrorMessage(userName, domainName, statusData, statusJSON, responseJSON);
					} else if (!responseJSON.has("STATUS")) {
						responseJSON.put("STATUS", "SUCCESS");
					}
					
				}
			}
			}
		} catch (Exception e) {
			// responseJSON is not reset here, so per-user messages from rows handled before the
			// exception remain in the reply.
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDTOO2".equals(e.getMessage())?"HDTOO2": "HDT003");
			LOGGER.log(Level.INFO, "Exception in create Technician", e);
		}
		
		com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseJSON.toString());
	}
	/**
	 * Records one failure for userName under its domain group in statusData and marks the whole
	 * reply FAILURE. For example, failures for u1 and then u2 in domain X give statusData
	 * [{domainName: X, MESSAGE: [{MESSAGE, userName: u1}, {MESSAGE, userName: u2}]}].
	 */
	private void setResponseErrorMessage(String userName, String domainName, JSONArray statusData,JSONObject status, JSONObject responseJSON)
			throws JSONException {
		JSONArray statusArray=new JSONArray();
		// The resolved name is mapped back to the name the caller sent, and the product
		// authentication domain is reported as the PRODUCT_AUTHENTICATION keyword used in
		// requests.
		domainName=(domainNameMap.containsKey(domainName)?(String)domainNameMap.get(domainName):domainName);
		if(domainName.equalsIgnoreCase("RecoveryManager Plus Authentication"))
		{
			domainName="PRODUCT_AUTHENTICATION";
		}
		
		// An existing group for this domain is reused, so its messages gather in one MESSAGE
		// array; a new group is appended the first time a domain appears.
		JSONObject domainJSON=com.calvodex.ads.fw.common.util.JSONUtil.getJSONObject(statusData,"domainName", domainName);
		if(domainJSON==null)
		{
			domainJSON=new JSONObject();
			domainJSON.put("domainName", domainName);
			domainJSON.put("MESSAGE", statusArray);
			statusData.put(domainJSON);
		}
		else
		{
			statusArray=domainJSON.optJSONArray("MESSAGE");
		}
		JSONObject statusJSON = new JSONObject();
		responseJSON.put("STATUS", "FAILURE");
		String message = status.optString("message", "");
		statusJSON.put("MESSAGE", message);
		// The error code is chosen by which message key the text contains: HDTOO2, HDT001 or
		// HDT007. For HDT007 the key is also replaced by its text in the default locale. Other
		// messages get no code.
		if(message.contains("rmp.admin.technicians.you_dont_have_privilege_to_delete_this_technician_account")){
			statusJSON.put("ERROR_CODE", "HDTOO2");
		}else if(message.contains("rmp.admin.technicians.technician_already_exists")) {
			statusJSON.put("ERROR_CODE", "HDT001");
		}else if(message.contains("rmp.admin.technicians.you_cannot_deselect_the_domain_tenant_in_which_the_technician_is_a_member_of")){
			JsMessage resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
			statusJSON.put("ERROR_CODE", "HDT007");
			statusJSON.put("MESSAGE", resourceBundle.getString("rmp.admin.technicians.you_cannot_deselect_the_domain_tenant_in_which_the_technician_is_a_member_of"));
		}
		

			statusJSON.put("userName", userName);
			statusArray.put(statusJSON);

			// MESSAGE is set to statusData on every call, so the reply always shows all groups
			// recorded so far.
			responseJSON.put("MESSAGE", statusData);
	}

	/**
	 * Builds one criteria that matches every listed user within its domain and returns the
	 * matching AaaLogin rows. For example, {domainName: A, userList: [u1, u2]} and {domainName:
	 * PRODUCT_AUTHENTICATION, userList: [admin]} give (NAME IN (u1, u2) AND DOMAINNAME = resolved
	 * A) OR (NAME IN (admin) AND DOMAINNAME = "RecoveryManager Plus Authentication").
	 */
	private DataObject getUsersDataObject(HttpServletRequest request) throws Exception {
		JSONArray userDetails=new JSONArray(request.getParameter("userDetails"));
		Criteria criteria = null;
		for(int i=0;i<userDetails.length();i++)
		{
			JSONObject domainJSON=userDetails.getJSONObject(i);
			String domainName = domainJSON.optString("domainName");
			if(domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION"))
            {
				domainName = "RecoveryManager Plus Authentication";
            }
			else
			{
			JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
			domainName=domainDetails.optString("DOMAIN_NAME", domainName);
			}
		// Stores the resolved name against the name as sent, so that later error reports use the
		// caller's form.
		domainNameMap.put(domainName, domainJSON.optString("domainName"));
		JSONArray userList=domainJSON.optJSONArray("userList");
		String[] userArray=new String[userList.length()];
		for(int j=0;j<userArray.length;j++) userArray[j]=userList.optString(j);
		// Names with no matching login return no row, so the calling loops neither process nor
		// report them.
		Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userArray ,QueryConstants.IN);
		userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,QueryConstants.EQUAL));
		
		if(criteria==null){
			criteria=userCriteria;
		}
		else
		{
			criteria = criteria.or(userCriteria);
		}
		}
		DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get("AaaLogin", criteria);
		return dataObject;	
	}	
}
