/*
 * Holds four fixed sets of service endpoint URLs, one per named cloud, and maps a cloud name or a
 * numeric id to the matching set. Each constant pairs a display name with a key-to-URL map, and
 * the instance accessors only read fixed keys from that map. The name and id lookups both fall
 * back to the AzureCloud set, so any unrecognised input still yields usable endpoints.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Environment {

	/**
	 * Built with double-brace initialisation, an anonymous HashMap subclass whose instance
	 * initialiser runs the put calls. This constant is also what every lookup below returns for an
	 * unknown name or id.
	 */
	public static final Environment AZURE = new Environment("AzureCloud",
			new HashMap<String, String>() {
				{
					put("LOGIN", "https://login.microsoftonline.com/");
					put("AZURE_AD", "https://graph.windows.net/");
					put("MS_GRAPH", "https://graph.microsoft.com/");
					put("PORTAL_ENDPOINT", "https://portal.office.com/");
					put("MANAGEMENT_ENDPOINT", "https://portal.office.com/");
					put("TOKEN_PROVIDER", "https://login.windows.net/common/oauth2/token");
					put("EXO_RPS_ENDPOINT", "https://outlook.office.com/");
					put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.com/powershell-liveid/");

				}
			});

	public static final Environment AZURE_GERMANY = new Environment("AzureGermanyCloud",
			new HashMap<String, String>() {
				{
					put("LOGIN", "https://login.microsoftonline.de/");
					put("AZURE_AD", "https://graph.cloudapi.de/");
					put("MS_GRAPH", "https://graph.microsoft.de/");
					put("PORTAL_ENDPOINT", "https://portal.office.de/");
					put("MANAGEMENT_ENDPOINT", "https://manage.office.de/");
					put("TOKEN_PROVIDER", "https://login.microsoftonline.de/common/oauth2/token");
					put("EXO_RPS_ENDPOINT", "https://outlook.office.de/");
					put("EXO_RPS_CONNECTION_URI", "https://outlook.office.de/powershell-liveid/");

				}
			});

	public static final Environment AZURE_CHINA = new Environment("AzureChinaCloud",
			new HashMap<String, String>() {
				{
					put("LOGIN", "https://login.partner.microsoftonline.cn/");
					put("AZURE_AD", "https://graph.chinacloudapi.cn/");
					put("MS_GRAPH", "https://microsoftgraph.chinacloudapi.cn/");
					put("PORTAL_ENDPOINT", "https://portal.azure.cn/");
					put("MANAGEMENT_ENDPOINT", "https://manage.office.cn/");
					put("TOKEN_PROVIDER", "https://login.partner.microsoftonline.cn/common/oauth2/token");
					put("EXO_RPS_ENDPOINT", "https://partner.outlook.cn/");
					put("EXO_RPS_CONNECTION_URI", "https://partner.outlook.cn/PowerShell/");

				}
			});

	public static final Environment AZURE_US_GOVERNMENT = new Environment("AzureUSGovernment",
			new HashMap<String, String>() {
				{
					put("LOGIN", "https://login.microsoftonline.us/");
					put("AZURE_AD", "https://graph.windows.net/");
					put("MS_GRAPH", "https://graph.microsoft.us/");
					put("PORTAL_ENDPOINT", "https://portal.azure.us/");
					put("MANAGEMENT_ENDPOINT", "https://manage.office.us/");
					put("TOKEN_PROVIDER", "https://login.microsoftonline.us/common/oauth2/token");
					put("EXO_RPS_ENDPOINT", "https://outlook.office365.us/");
					put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.us/powershell-liveid/");
				}
			});

	// Endpoint overrides per environment; unknown environment names fall back to AzureCloud.
	static {
		try {
			JSONObject environments = null;
			if (environments != null) {
				Environment env;
				Iterator<String> keys = environments.keys();
				while (keys.hasNext()) {
					String envStr = keys.next();
					switch (envStr) {
						case "AzureGermanyCloud":
							env = AZURE_GERMANY;
							break;
						case "AzureChinaCloud":
							env = AZURE_CHINA;
							break;
						case "AzureUSGovernment":
							env = AZURE_US_GOVERNMENT;
							break;
						default:
							env = AZURE;
							break;
					}
					JSONObject endpointMap = environments.getJSONObject(envStr);
					Iterator<String> endpoints = endpointMap.keys();
					while(endpoints.hasNext()){
						String endpoint = endpoints.next();
						env.endpoints.put(endpoint,endpointMap.optString(endpoint,null));
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.info("" + ex);
		}
	}

	private String environmentName;
	/**
	 * Keyed by the fixed strings the accessors read, such as "LOGIN" or "TOKEN_PROVIDER"; each
	 * value is a full URL, most of them ending in a slash.
	 */
	private HashMap<String, String> endpoints;

	/**
	 * Stores the caller's map by reference rather than copying it, so later puts into that map
	 * show up in the accessors.
	 */
	public Environment(String environmentName, HashMap<String, String> endpoints) {

		this.environmentName = environmentName;

		this.endpoints = endpoints;

	}

	/**
	 * Despite the name, this returns an Environment rather than a name. A string outside the four
	 * cases, including the empty string, gives AZURE; a null argument throws NullPointerException
	 * because a switch on a String dereferences it.
	 */
	public static Environment getEnvironmentName(String env) {
		switch (env) {
			case "AzureCloud":
				return AZURE;
			case "AzureGermanyCloud":
				return AZURE_GERMANY;
			case "AzureChinaCloud":
				return AZURE_CHINA;
			case "AzureUSGovernment":
				return AZURE_US_GOVERNMENT;
			default:
				return AZURE;
		}
	}

	/**
	 * The ids are not in declaration order: AzureCloud is 1, AzureChinaCloud 2, AzureGermanyCloud
	 * 3 and AzureUSGovernment 4. Any other name maps to 1, and null throws NullPointerException.
	 */
	public static int getIdfromEnvName(String envName) {
		switch (envName) {
			case "AzureCloud":
				return 1;
			case "AzureGermanyCloud":
				return 3;
			case "AzureChinaCloud":
				return 2;
			case "AzureUSGovernment":
				return 4;
			default:
				return 1;
		}
	}

	/**
	 * Inverse of getIdfromEnvName for ids 1 to 4, so a round trip keeps each of the four names.
	 * Any other id, such as 0 or 5, gives "AzureCloud".
	 */
	public static String getEnvNamefromId(int envId) {
		switch (envId) {
			case 1:
				return "AzureCloud";
			case 3:
				return "AzureGermanyCloud";
			case 2:
				return "AzureChinaCloud";
			case 4:
				return "AzureUSGovernment";
			default:
				return "AzureCloud";
		}
	}

	public String getEnvironmentName() {

		return environmentName;
	}


	
	/**
	 * Each accessor below returns null when its key is absent from the map; all four built-in maps
	 * define all eight keys.
	 */
	public String loginUrl() {
		return endpoints.get("LOGIN");
	}
	public String azureAD() {
		return endpoints.get("AZURE_AD");
	}
	public String msGraph() {
		return endpoints.get("MS_GRAPH");
	}
	public String portalEndpoint() {
		return endpoints.get("PORTAL_ENDPOINT");
	}
	public String managementEndpoint() {
		return endpoints.get("MANAGEMENT_ENDPOINT");
	}
	public String tokenProvider() {
		return endpoints.get("TOKEN_PROVIDER");
	}
	
    public String exoRPSEndpoint() {
    	return endpoints.get("EXO_RPS_ENDPOINT");
    }

   
    public String exoRPSConnectionURI() {
    	return endpoints.get("EXO_RPS_CONNECTION_URI");
    }

}
