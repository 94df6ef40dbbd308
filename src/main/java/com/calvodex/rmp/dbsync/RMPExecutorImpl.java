/*
 * Applies a row received through database sync to this installation and returns "success" or an
 * error text. DomainConfiguration rows are flattened into properties by getDomainDetails, then
 * become a local domain module configuration without calling the base executor. ADSMailSettings
 * rows have numeric connection security IDs translated through the MailHandler mapping before the
 * base executor stores them. Every other module goes straight to the base executor.
 */
package com.calvodex.rmp.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPExecutorImpl extends ExecutorImpl {

		@Override
		public String execute(JSONObject jsonRow) {
		
			// Stays "success" for DomainConfiguration rows, because that branch never assigns it;
			// only the base executor or the catch block changes it.
			String result= "success";
			try{
			    String moduleName = jsonRow.get("MODULE_NAME").toString();
	            if(moduleName.equals("DomainConfiguration")){
	            	
	            	Properties domainProperties = getDomainDetails(jsonRow);
	            	String domainName = domainProperties.getProperty("DomainName");
	            	String userName = domainProperties.getProperty("UserName");
	            	String password = domainProperties.getProperty("Password");
	            	
	    			// ads-fw
	    			JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
	    			// ads-fw
	    			
	            	   int operation = jsonRow.getInt("OPERATION");
	           
				   // only domains not yet configured locally are added
				   if(operation == 1 || operation == 2)
				   {
					   // An empty details object means the domain is unknown here; an existing
					   // domain is left as it is, and operation codes other than 1 and 2 do
					   // nothing.
					   if(domainDetails.length() == 0)
					   {
						// ads-fw
						String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
			        	String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
			        	// A missing DCList property throws here, and the row then fails through
			        	// the catch block with that exception as its result.
			        	String[] dcs = domainProperties.getProperty("DCList").split(",");
					   ArrayList<String> dcList = new ArrayList<String>(Arrays.asList(dcs));
			        	Properties prop = new Properties();
			        	prop.put("DOMAIN_NAME",domainName);
			        	// Credentials are copied only when the synced row carries IsAuthRequired;
			        	// otherwise the configuration has no user, password or authentication
			        	// flag.
			        	if(authenticationRequired != null)
			        	{
			        		prop.put("USER_DISTINGUISHED_NAME", userName);
			        		prop.put("PASSWORD", password);
			        		prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
			        	}
			        	prop.put("DOMAIN_CONTROLLER_LIST",dcList);
			        	
			        	// Examples: IsDefaultDomain "TRUE" gives true; "false" gives true when the
			        	// local default name is empty or equals this domain, and false otherwise.
			        	if(isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true"))
			        	{
			        		prop.put("IS_DEFAULT_DOMAIN", "true");
			        	}
			        	else
						{
			        		String defaultDomain = ADSDomainHandler.getDefaultDomainName();
			        		if(defaultDomain.equalsIgnoreCase("") || defaultDomain.equalsIgnoreCase(domainName))
			        		{
			        			prop.put("IS_DEFAULT_DOMAIN", "true");
							}
			        		
			        		else
							{
							prop.put("IS_DEFAULT_DOMAIN", "false");
							}
						}
			        	// ads-fw
			        	ADDiscoveryModuleHandler.updateDomainModules(prop);	
			        	GeneralUtil.setAllDomainsSSL();
					   }
				   }
				 
			    }
	            
	            
	            else if(moduleName.equals("ADSMailSettings")){
	        
	            	JSONArray resultColums = new JSONArray();
        			JSONArray columns = jsonRow.getJSONArray("COLUMNS");
        			for (int i = 0; i < columns.length(); i++) {
        				JSONObject column = columns.getJSONObject(i);
        				if(column.getString("NAME").equalsIgnoreCase("CONNECTION_SECURITY_ID") && StringUtils.isNumeric(column.optString("VALUE"))) {
							JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
							// Value and original value use the same mapping, and a key missing
							// from it yields an empty string.
							column.put("VALUE", jSecurityIDs.optString(column.optString("VALUE")));
							column.put("ORIGINAL_VALUE", jSecurityIDs.optString(column.optString("ORIGINAL_VALUE")));
						}
        				resultColums.put(column);
        			}
        			jsonRow.put("COLUMNS", resultColums);
			   // The base result is reported for this branch as well.
			   result = super.execute(jsonRow);
			   if("success".equals(result)) {
				   // Runs only after a successful store, so a failed mail settings row does not
				   // trigger the first-time check.
				   ServerSettings.checkIfMailServerIsConfiguredForFirstTime(false);
			   }
	            }
			   else{
					   result = super.execute(jsonRow);
			   }
		 		}
			catch(Exception e)
			{
				// Any exception becomes the returned result instead of "success"; toString is used
				// when the exception has no message.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				LogWriter.adsDBSyncLogger.severe("Unable to Execute Row - Reason : "+result);
			}
			return result;
		}
		
		
		/**
		 * Maps each column NAME to its VALUE as strings; a repeated name overwrites the earlier
		 * one, and a JSON null value becomes the text "null".
		 */
		private Properties getDomainDetails(JSONObject row) throws Exception
	    {
	    	Properties properties = new Properties();
			JSONArray columns = row.getJSONArray("COLUMNS");
			for (int i = 0; i < columns.length(); i++) {
			    JSONObject column = columns.getJSONObject(i);
			    properties.put(column.get("NAME").toString(), column.get("VALUE").toString());
			}
	    	return properties;
	    }

	

}
