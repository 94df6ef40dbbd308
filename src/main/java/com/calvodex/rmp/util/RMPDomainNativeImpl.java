/*
 * Fills a Properties map with domain details: it splits the configured account name into user and
 * domain, asks ADSNativeHandler for the domain data, turns a native domain error into a status
 * message or an exception, and rebuilds the domain controller list with priorities, reachable
 * controllers first.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class RMPDomainNativeImpl extends DomainNativeImpl {
	private static java.util.logging.Logger logger =  java.util.logging.Logger.getLogger("ADSLogger");
	
	public Properties getDomainDetails(Properties domainDetails) throws Exception{
		String domainName = "";
		String userDomainName = "";
		// Properties is a Hashtable and rejects null values, so DOMAIN_NAME must be set unless
		// USER_DISTINGUISHED_NAME has a domain part, or the put of USER_DOMAIN_NAME below throws.
		String userDNName = (String)domainDetails.get("USER_DISTINGUISHED_NAME");
		userDomainName = (String)domainDetails.get("DOMAIN_NAME");
		if(userDNName != null){
			if(userDNName.contains("@")){
				int pos = userDNName.indexOf('@');
				domainName = userDNName.substring(0, pos); 
				userDomainName = userDNName.substring(pos+1, userDNName.length());
				domainDetails.put("USER_NAME", domainName);
			}
			else if(userDNName.contains("\\")){
				int pos = userDNName.indexOf('\\');
				userDomainName = userDNName.substring(0, pos); 
				domainName = userDNName.substring(pos+1, userDNName.length());
				userDNName = userDomainName+"\\"+domainName;
				domainDetails.put("USER_NAME", domainName);
			}else{
                domainDetails.put("USER_NAME", userDNName);
            }
		}
		domainDetails.put("USER_DOMAIN_NAME", userDomainName);
		// Native results overwrite matching keys, and DOMAIN_NAME is read again afterwards so
		// errors and controllers use the domain name as it stands after the merge.
		Properties details = ADSNativeHandler.getDomainDetails(domainDetails);
		domainDetails.putAll(details);
		domainName = (String)domainDetails.get("DOMAIN_NAME");
		ArrayList dcs = new ArrayList();
		// ERROR must hold an ADSADErrorHandler after the merge; it is looked up by domain name
		// here and by controller name below.
		ADSADErrorHandler nativeError = (ADSADErrorHandler)domainDetails.get("ERROR"); 
		Hashtable domainError = nativeError.getError(domainName);
		if(domainError !=null){
			logger.log(Level.INFO , "Error : "+domainError.get("ERROR_MESSAGE"));
			domainDetails.put("STATUS_MESSAGE",domainError.get("ERROR_MESSAGE"));
			// A domain error always sets STATUS_MESSAGE, but only SEVERE severity aborts with that
			// message.
			if(nativeError.getSeverityLevel(domainDetails.get("DOMAIN_NAME")).equalsIgnoreCase("SEVERE")){
				throw new Exception ((String)domainError.get("ERROR_MESSAGE"));
			}
		}else{
			domainDetails.put("STATUS_MESSAGE","admp.domain_settings.common.statmsg.success");
		}
		
		// Also aborts when IS_AUTHENTICATION_REQUIRED is the String "true", the status lacks
		// "success" and IGNORE_ADMIN_CRED is present and false; the success key set above contains
		// "success", so only a non-severe domain error can trigger this.
		if(domainDetails.containsKey("IS_AUTHENTICATION_REQUIRED") && domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true") && domainDetails.containsKey("STATUS_MESSAGE") && !domainDetails.getProperty("STATUS_MESSAGE").contains("success") && domainDetails.containsKey("IGNORE_ADMIN_CRED") && !(Boolean)domainDetails.get("IGNORE_ADMIN_CRED")){
			throw new Exception(domainDetails.getProperty("STATUS_MESSAGE"));
		}
		
		// The native list of controller names is taken out and replaced at the end by a list of
		// Properties, one per controller.
		ArrayList dcDetails = (ArrayList)domainDetails.remove("DOMAIN_CONTROLLER_LIST");
		// Both passes share this counter: controllers without errors are numbered first, then
		// failing ones continue the sequence, e.g. controllers A, B, C with an error on B give A
		// 1, C 2 and B 3 with its error message.
		int priorityId= 1;
		for(int i = 0; i < dcDetails.size(); i++) {
			String domainControllerName = (String)(dcDetails.get(i));
			Properties props = new Properties();
			props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
			props.put("DOMAIN_NAME", domainName);
			Hashtable error = nativeError.getError(domainControllerName);
			if(error==null){
				props.put("PRIORITY_ID", new Long(priorityId));
				props.put("MESSAGE", "success");
				priorityId = priorityId +1;
				dcs.add(props);					
			}
		}
		
		for(int i = 0; i < dcDetails.size(); i++) {	
			String domainControllerName = (String)(dcDetails.get(i));
			Properties props = new Properties();
			props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
			props.put("DOMAIN_NAME", domainName);
			Hashtable error = nativeError.getError(domainControllerName);
			if(error!=null){
				props.put("MESSAGE", (String)(error.get("ERROR_MESSAGE")));
				props.put("PRIORITY_ID", new Long(priorityId));
				priorityId= priorityId +1;
				dcs.add(props);					
			}
		}
		domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
		return domainDetails;
	}
}
