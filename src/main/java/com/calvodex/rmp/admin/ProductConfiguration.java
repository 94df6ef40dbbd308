/*
 * Serves the admin product settings screen over HTTP. GET paths return the connection or proxy
 * settings as JSON, and POST paths save connection settings or test, update or reset the proxy.
 * Connection settings are read from and written to server.xml and web.xml through the XML
 * handlers. The session timeout, ports, SSL, ciphers, keystore encryption, per-domain LDAP SSL and
 * usage flags are merged into one JSON object. Proxy changes go in turn to the stored proxy
 * settings, the current user's Internet Settings registry values via a PowerShell command, and the
 * JVM default Authenticator and HTTP client handlers.
 */
package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPXMLHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches on the request path info only, and the HTTP method decides whether a read path or a
 * write path is used.
 */
public class ProductConfiguration extends HttpServlet{

	/**
	 * Only the two /GET paths produce output, and any other path leaves the response empty. Any
	 * exception, including one from a request with no path info, is logged and swallowed, so the
	 * client gets no body.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {
			if (request.getPathInfo().equals("/GET/ConnectionSettings")) {
				getProductSettings(request, response);
			} else if(request.getPathInfo().equals("/GET/ProxySettings")) {
				getProxySettings(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("ProductConfiguration.doGet "+e);
		}
	}

	/**
	 * Handles the write operations, and unmatched paths do nothing. Each handler writes its own
	 * JSON reply, and exceptions that escape them are only printed.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {

			if (request.getPathInfo().equals("/SAVE/ConnectionSettings")) {
				saveProductSettings(request, response);
			}else if(request.getPathInfo().equals("/SAVE/TestProxySettings")) {
				testProxySettings(request, response);
			}else if(request.getPathInfo().equals("/SAVE/UpdateProxySettings")) {
				updateProxySettings(request, response);
			}else if(request.getPathInfo().equals("/SAVE/ResetProxySettings")) {
				resetProxySettings(request, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one JSON object for the connection form from several sources: the tracker and GDPR
	 * flags, the timeout choices, the ports and SSL flag from server.xml, the cipher settings from
	 * ConnectionHandler, the per-domain LDAP SSL flags, and the encryption and two-factor flags.
	 * Any failure stops the build, and nothing is written to the response.
	 */
	private void getProductSettings(HttpServletRequest request, HttpServletResponse response){
		JSONObject productSettings=new JSONObject();

		try {
			Boolean isMeTrackerEnabled = MeTrackerUtil.getMeTrackerStatus();
			boolean isGDPREnabled = GeneralUtil.isGDPREnabled();
			// A null status leaves the key out, so the client receives no value for it.
			if(isMeTrackerEnabled != null){
				productSettings.put("isMeTrackerEnabled",isMeTrackerEnabled);
			}
			ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);

			productSettings.put("isSmartCardEnabled", SmartCardHandler.isSmartCardEnabled());
			String[] times={rbundle.getString("rmp.admin.connection.text.session_expiry_ten_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_fifteen_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_thirty_mins"),
					rbundle.getString("rmp.admin.connection.text.session_expiry_fortyfive_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_one_hr"),rbundle.getString("rmp.admin.connection.text.session_expiry_two_hours"),
					rbundle.getString("rmp.admin.connection.text.session_expiry_three_hours"),rbundle.getString("rmp.admin.connection.text.session_expiry_never")};
			// Holds the minutes for each label in times, in the same order, with -1 paired with
			// the never-expires label. For example, index 2 pairs the thirty-minute label with 30.
			String[] timesMin={"10","15","30","45","60","120","180","-1"};
			JSONArray timesList=new JSONArray();

			// Server and client values are paired by index.
			for (int i=0;i<times.length;i++){
				JSONObject time=new JSONObject();
				time.put("SERVER_VALUE",timesMin[i]);
				time.put("CLIENT_VALUE",times[i]);
				timesList.put(time);
			}
			productSettings.put("times",timesList);
			// getSessionTimeout returns null on failure, and org.json removes a key that is put
			// with null, so the field is then absent.
			productSettings.put("SESSION_EXPIRY_TIME", getSessionTimeout());

			JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
			// The HTTP port in server.xml must be a numeric string; otherwise parseInt throws and
			// the whole reply is skipped.
			productSettings.put("PORT_NUMBER", Integer.parseInt(productSettingsServerXml.get("HTTP").toString()));
			// When no HTTPS port is configured, the form is offered 8558 as its default.
			if(productSettingsServerXml.get("HTTPS").equals("NOT_SET")){
				productSettings.put("SSLPortNo", 8558);
			}else{
				productSettings.put("SSLPortNo", productSettingsServerXml.get("HTTPS"));
			}
			productSettings.put("enableSSL", Boolean.parseBoolean(productSettingsServerXml.get("SSL").toString()));

			HttpSession session = request.getSession();
			//Ciphers Configuration Details
			JSONObject advSettings = ConnectionHandler.getSettings(session);
			// This fixed list is used only to pick out which available ciphers are listed as
			// defaults.
			String defaultCiphers[]=new String[]{"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
					"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
					"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
					"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
					"TLS_RSA_WITH_AES_128_CBC_SHA256",
					"TLS_RSA_WITH_AES_128_CBC_SHA",
					"TLS_RSA_WITH_AES_256_CBC_SHA256",
					"TLS_RSA_WITH_AES_256_CBC_SHA"};

			productSettings.put("SSL_ENABLED_PROTOCOLS_LIST", advSettings.get("SSL_ENABLED_PROTOCOLS_LIST"));
			productSettings.put("IS_CIPHERS_ENABLED", advSettings.get("IS_CIPHERS_ENABLED"));
			productSettings.put("CIPHERS_LIST", advSettings.get("CIPHERS_LIST"));
			productSettings.put("AVAILABLE_CIPHERS", advSettings.get("AVAILABLE_CIPHERS"));

			// Keeps the available cipher entries whose CIPHER_NAME is in defaultCiphers, in their
			// original order. For example, if 20 ciphers are available and 5 match, the list holds
			// those 5 entry objects unchanged.
			JSONArray ciphersList = (JSONArray)advSettings.get("AVAILABLE_CIPHERS");
			JSONArray defaultCiphersList = new JSONArray();
			for(int k=0; k<ciphersList.length(); k++ ) {
				JSONObject cipherJson = (JSONObject)ciphersList.get(k);
				String cipherName = cipherJson.getString("CIPHER_NAME");
				if(Arrays.asList(defaultCiphers).contains(cipherName)) {
					defaultCiphersList.put(cipherJson);
				}
			}
			productSettings.put("DEFAULT_CIPHERS_LIST",defaultCiphersList);

			List configuredDomainList = RMPDomainHandler.getDomainNames();
			ArrayList ldapSSLEnabledDomainList = RMPDomainHandler.getLDAPSSLEnabledDomainList();

			JSONArray domainList = new JSONArray();

			// Each configured domain name serves as both display name and ID, and IS_ENABLED is
			// true only when the name appears in the LDAP SSL list.
			for (int k = 0; k < configuredDomainList.size(); k++) {
				String domainName = (String) configuredDomainList.get(k);
				JSONObject domainDetails = new JSONObject();
				domainDetails.put("DISPLAY_NAME", domainName);
				domainDetails.put("ID", domainName);
				if (ldapSSLEnabledDomainList.contains(domainName)) {
					domainDetails.put("IS_ENABLED", Boolean.parseBoolean("true"));
				} else {
					domainDetails.put("IS_ENABLED", Boolean.parseBoolean("false"));
				}

				domainList.put(domainDetails);
			}
			productSettings.put("DOMAIN_LIST", domainList);
			// Boolean.valueOf yields false for a missing value or for any value other than "true",
			// ignoring case.
			boolean isEncryptionEnabled = Boolean.valueOf(GeneralUtil.getSystemParamsValue("IS_ENCRYPTION_ENABLED"));
			productSettings.put("isEncryptionEnabled", isEncryptionEnabled);
			productSettings.put("isGDPREnabled", isGDPREnabled);
			productSettings.put("IsDUOV4Enabled",  isDUOv4Enabled( request));
			response.setContentType("application/json");
			response.getWriter().print(productSettings.toString());

		} catch(Exception e) {
			e.printStackTrace();
            LogWriter.general.severe("ProductConfiguration.getProductSettings "+e.getStackTrace());
		}

	}
	/**
	 * Returns true only if that two-factor mode is enabled, has a PARAMS object, and its
	 * WEB_SDK_VERSION is the string "4". Any exception while fetching the config gives false.
	 */
	private boolean isDUOv4Enabled(HttpServletRequest request) {
		JSONObject modeParams = new JSONObject();
		try {
			modeParams = RMPTwoFactorHandler.getTwoFactorModeConfig("TFA_DUO_AUTHENTICATOR", request);
			if(modeParams.optBoolean("IS_ENABLED") && !(modeParams.optJSONObject("PARAMS") == null)  && modeParams.getJSONObject("PARAMS").optString("WEB_SDK_VERSION").equals("4")){
				return true;
			}

		}	catch (Exception excep) {
				excep.printStackTrace();
			}
		return false;
	}

	/**
	 * Reads the timeout from web.xml through a path relative to the working directory, and returns
	 * null when reading fails.
	 */
	public String getSessionTimeout() {

		try {
					RMPXMLHandler xMLHandler = new RMPXMLHandler("..\\conf\\web.xml");
			return xMLHandler.getSessionTimeOut();
		} catch (Exception exp) {
			exp.printStackTrace();
			LogWriter.general.severe("Error in getSessionTimeout " + exp);
		}
		return null;

	}

	/**
	 * Applies the submitted form in a fixed order: session timeout, HTTP port, SSL on/off or SSL
	 * port, advanced SSL settings, keystore encryption, per-domain LDAP SSL, then the tracker and
	 * GDPR flags. Steps that fail softly set statusMessage, and the later steps still run. A
	 * thrown exception goes to the catch, which audits the save as Failed.
	 */
	public static void saveProductSettings(HttpServletRequest request,HttpServletResponse response) throws IOException, JSONException{
		
		JSONObject result=new JSONObject();
		String technicianName=null;
		JSONObject auditParams=new JSONObject();
		JSONObject responseObj=new JSONObject();
		try{
		// The session must hold LOGIN_NAME; otherwise this throws and the save is reported as
		// failed with a null technician.
		technicianName=request.getSession().getAttribute("LOGIN_NAME").toString();
		// Labels and messages here come from the default locale rather than from the request.
		RmpResourceBundle rbundle=new RmpResourceBundle(I18NUtil.getDefaultLocale());
		String statusMessage="";
			JSONObject paramValue = new JSONObject(request.getParameter("req"));
			JSONObject personaliseForm = paramValue.getJSONObject("params");
			String[] times={rbundle.getString("rmp.admin.connection.text.session_expiry_ten_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_fifteen_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_thirty_mins"),
					rbundle.getString("rmp.admin.connection.text.session_expiry_fortyfive_mins"),rbundle.getString("rmp.admin.connection.text.session_expiry_one_hr"),rbundle.getString("rmp.admin.connection.text.session_expiry_two_hours"),
					rbundle.getString("rmp.admin.connection.text.session_expiry_three_hours"),rbundle.getString("rmp.admin.connection.text.session_expiry_never")};
			String[] timesMin={"10","15","30","45","60","120","180","-1"};
			String expiryTime = personaliseForm.get ("SESSION_EXPIRY_TIME") .toString ();
			
			// Converts a matching label back to its minutes value by index. A value that matches
			// no label, such as "30", passes through unchanged.
			for (int i=0;i<times.length;i++){
				if (expiryTime.equalsIgnoreCase (times[i])){
					expiryTime = timesMin[i];
				}
				
			}
			// This is the timeout in seconds for the current session; for example, "30" gives
			// 1800. The value "-1" gives -60, and a negative interval tells the servlet container
			// never to expire the session.
			int timeout = 0;
			if(expiryTime.equals("never")){
				timeout = -60;
			}
			else {
				// A value that is not an integer throws NumberFormatException here and sends the
				// whole save to the outer catch.
				timeout = new Integer (expiryTime).intValue() * 60;
			}
			try{
				// For the audit text, -1 becomes Never and any other minutes are converted to
				// milliseconds for DateUtil; for example, 45 becomes 2700000.
				auditParams.put("Session Expiry Time",expiryTime.equalsIgnoreCase("-1") ? "Never" : DateUtil.millisecondsToTime(Long.parseLong(expiryTime) * 60 * 1000L) );

				// web.xml keeps the minutes value for future sessions, while the next line changes
				// only the session making this request. A failure in either step is reported
				// through statusMessage without stopping the save.
				new RMPXMLHandler("..\\conf\\web.xml").setSessionTimeOut (expiryTime);
				request.getSession().setMaxInactiveInterval (timeout);
			}catch(Exception ex){
				String message = ex.getMessage();
				statusMessage= rbundle.getString("rmp.admin.connection.problem_in_adding_session_limit")+ ". " + message + " ";
				LogWriter.general.warning("Exception while setting the session expiry time "+ex);
			}
			JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
			int currentPort = Integer.parseInt((String)productSettingsServerXml.get("HTTP"));
			// The casts require PORT_NUMBER to be a JSON number and enableSSL a JSON boolean; a
			// string value throws ClassCastException.
			int newPort = (int)personaliseForm.get("PORT_NUMBER");
			// The current SSL state comes from SSLHandler rather than server.xml, and it is
			// compared with the form value below.
			boolean dbSSL = SSLHandler.isSSLEnabled();
			boolean formSSL = (boolean)personaliseForm.get("enableSSL");
			LogWriter.general.info("New port value: "+newPort+"  currPort: "+currentPort);
			// A changed HTTP port is audited and written together with the form's SSL flag and
			// both ports. An unavailable port only sets portError to 2 in result.
			if(currentPort != newPort){
				auditParams.put("http Port",currentPort+" to "+newPort);
				if(!GeneralUtil.checkPortAvailability(newPort)){
					result.put("portError", 2);
				}
				XMLHandler serverHandler = new XMLHandler("server.xml");
				serverHandler.updateConnectionSettings(formSSL, personaliseForm.get("PORT_NUMBER").toString(), personaliseForm.get("SSLPortNo").toString());
			}
			// Toggling SSL rewrites the connectors and the web.xml confidential setting, then
			// updates the LDAP SSL flag. When SSL is turned on, the SSL connector also gets larger
			// header and post size limits, saved by writeToFile.
			if(dbSSL != formSSL){
				XMLHandler serverHandler = new XMLHandler("server.xml");
				serverHandler.updateConnectionSettings(formSSL, personaliseForm.get("PORT_NUMBER").toString(), personaliseForm.get("SSLPortNo").toString());
				new XMLHandler("..\\conf\\web.xml").updateConfidential(formSSL);
				
					if(formSSL){
						serverHandler.updateConnectionSettings("name","SSL","maxHttpHeaderSize","65535");
			    		serverHandler.updateConnectionSettings("name","SSL","maxPostSize","10485760");
						serverHandler.writeToFile();
						auditParams.put("SSL Port", formSSL ? "Enabled" : "Disabled");
					}
				GeneralUtil.setLdapSSL(formSSL);
			}else if(dbSSL && formSSL){
				int currentSSLPort = Integer.parseInt((String)productSettingsServerXml.get("HTTPS"));
				int newSSLPort = (int)personaliseForm.get("SSLPortNo");
				LogWriter.general.info("Changing SSL port to: "+newSSLPort+"from:"+currentSSLPort);
				if(currentSSLPort != newSSLPort){
					if(!GeneralUtil.checkPortAvailability(newSSLPort)){
						result.put("portError", 2);
					}
					XMLHandler serverHandler = new XMLHandler("server.xml");
					serverHandler.updateConnectionSettings(formSSL, personaliseForm.get("PORT_NUMBER").toString(), personaliseForm.get("SSLPortNo").toString());
					auditParams.put("http Port",currentSSLPort+" to "+newSSLPort);
				}
			}
			// Advanced settings are written only while SSL is on, and a false return appends to
			// statusMessage rather than replacing it.
			if(formSSL){
				boolean updated = false;
				updated = new XMLHandler("server.xml").updateAdvancedConnectionSettings(personaliseForm);
				if(!updated){
					statusMessage += rbundle.getString("rmp.admin.connection.problem_in_adding_advanced_settings");
				}
			}

			// keystorePass must be a string. isEncryptionEnabled is compared as text, so both a
			// boolean true and the string "true" turn encryption on.
			String keystorePassword = (String) personaliseForm.get("keystorePass");
			String isEncryptionEnabled = personaliseForm.get("isEncryptionEnabled").toString();
			if( isEncryptionEnabled.equalsIgnoreCase("true")) {
				// An empty password leaves the encryption settings untouched. Otherwise the
				// password is verified first, and only then is the flag stored, the encrypted
				// password saved, and server.xml pointed at the ${RMP.keystorePass} placeholder.
				if(!keystorePassword.equalsIgnoreCase("")){
					SSLImpl sslImpl = new SSLImpl();
					sslImpl.initalize(null,keystorePassword,null,null);
					if (sslImpl.verifyKeystorePass()) {
						LogWriter.general.info("Updating keystore password");
						GeneralUtil.setSystemParamsValue("IS_ENCRYPTION_ENABLED", "true");
						sslImpl.setEncryptedKeystorePass();

						XMLHandler serverHandler = new XMLHandler("server.xml");
						serverHandler.updateConnectionSettings("name","SSL","keystorePass","${RMP.keystorePass}");
					}else{
						statusMessage= rbundle.getString("ads.admin.product_settings.connection.incorrect_keystore_password");
						LogWriter.general.info("Error occurred while encrypting Keystore password");
					}
				}
			}else {
				// Turning encryption off writes the value from getEncryptedKeystorePass back into
				// server.xml, but only when server.xml still holds the placeholder.
				GeneralUtil.setSystemParamsValue("IS_ENCRYPTION_ENABLED", "false");
				SSLImpl sslImpl = new SSLImpl();
				keystorePassword=sslImpl.getEncryptedKeystorePass();
				String keystorePassInXML = sslImpl.getKeystorePass();
				if(keystorePassInXML != null && keystorePassInXML.equals("${RMP.keystorePass}")){
					XMLHandler serverHandler = new XMLHandler("server.xml");
					serverHandler.updateConnectionSettings("name","SSL","keystorePass",keystorePassword);
				}
			}

			//LDAP SSL enablement
			if(personaliseForm.get("DOMAIN_LIST") != null ){
				LogWriter.general.info("Updating LDAPs "+personaliseForm.get("DOMAIN_LIST"));
				// Re-parses the list from its string form, so the value must be valid JSON array
				// text; RMPDomainHandler then applies each entry's setting.
				JSONArray domains = new JSONArray(personaliseForm.get("DOMAIN_LIST").toString());
				RMPDomainHandler.updateLDAPSSL(domains);
			}else{
				LogWriter.general.info("Updating LDAPs failed");
				statusMessage= rbundle.getString("rmp.admin.connection.ldap_ssl_update_failed");
			}
			
			// The tracker and GDPR flags are optional, and each one is saved and audited only when
			// present.
			if(personaliseForm.has("isMeTrackerEnabled")){
				MeTrackerUtil.enableMeTracker(personaliseForm.getBoolean("isMeTrackerEnabled"));
				auditParams.put("Usage Statistics",personaliseForm.getBoolean("isMeTrackerEnabled") ? "Enabled" : "Disabled");
			}
			if(personaliseForm.has("isGDPREnabled")){
				GeneralUtil.setGDPRStats(personaliseForm.getBoolean("isGDPREnabled"));
				auditParams.put("GDPR Status",personaliseForm.getBoolean("isGDPREnabled") ? "Enabled" : "Disabled");
			}
			// Most failing steps assign statusMessage, so only the last such message is shown,
			// except the advanced settings text, which is appended.
			if(statusMessage.equalsIgnoreCase("")) {
				responseObj.put("status", "success");
				responseObj.put("message", rbundle.getString("rmp.admin.connection.Saved_product_settings_successfully"));
			} else {
				responseObj.put("status", "error");
				responseObj.put("message", statusMessage);
			}
			// An audit entry is written when something was audited or when the save reported an
			// error. An empty auditParams is passed as null.
			if(auditParams.length()!=0 || !responseObj.get("status").equals("success"))
				RMPAuditHandler.prepareSettingsAuditObject(technicianName,34,"RecoveryManager Plus",responseObj.get("status").toString(),auditParams.length()==0 ? null : auditParams);
			response.setContentType("application/json");
			response.getWriter().print(responseObj.toString());
		}
		catch (Exception e) {
			// The failure reply carries success false instead of the status and message keys used
			// above.
			responseObj.put("success", false);
			RMPAuditHandler.prepareSettingsAuditObject(technicianName,34,"RecoveryManager Plus","Failed",auditParams.length()==0 ? null : auditParams);
			response.getWriter().print(responseObj.toString());
			e.printStackTrace();
			LogWriter.general.severe("ProductConfiguration.saveProductSettings "+e);	
		}

	}

	/**
	 * Returns the stored proxy settings with any PASSWORD replaced by an empty string, so the
	 * stored value is not sent back.
	 */
	public static void getProxySettings(HttpServletResponse response) throws Exception{
		response.setContentType("application/json;charset=utf-8");
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		if(proxySettings.has("PASSWORD")) {
			proxySettings.put("PASSWORD", "");
		}
		response.getWriter().print(proxySettings.toString());
	}
	
	/**
	 * Sets IS_ENABLED to true only when both SERVER_NAME and PORT are stored.
	 */
	public static JSONObject getProxySettingConfiguration() throws Exception{
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		if(proxySettings.has("SERVER_NAME") && proxySettings.has("PORT")) {
			proxySettings.put("IS_ENABLED", true);
		}else {
			proxySettings.put("IS_ENABLED", false);
		}
		return proxySettings;
	}
	
	/**
	 * Any exception from testConnection, including bad JSON in req, yields status false. The msg
	 * field holds a resource key, not display text.
	 */
	public static void testProxySettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(request.getParameter("req"));
			ProxyHandler.testConnection(params);
			status.put("status", true);
			status.put("msg", "rmp.admin.proxy.test_success");
		} catch (Exception ex) {
			status.put("status", false);
			status.put("msg", "rmp.admin.proxy.test_failed");
			LogWriter.general.severe("ProductConfiguration.testProxySettings " + ex);
		}
		response.getWriter().print(status.toString());
	}
	
	/**
	 * The connection is tested before anything is saved, so a failing proxy throws and nothing is
	 * stored or changed. Then the settings are stored, the registry is updated, the clients and
	 * the default Authenticator are switched, and a Success audit is written. Server name and port
	 * go into auditParams first, so a failure audit still includes them.
	 */
	public static void updateProxySettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		String technicianName=null;
		JSONObject auditParams=new JSONObject();
		try {
			technicianName=request.getSession().getAttribute("LOGIN_NAME").toString();
			response.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(request.getParameter("req"));
			auditParams.put("Server Name",params.getString("SERVER_NAME"));
			auditParams.put("Port",params.getString("PORT"));
			ProxyHandler.testConnection(params);
			ProxyHandler.setProxySettings(params);
			// Turns off auto-detect, enables the proxy, and sets ProxyServer to host:port as one
			// quoted literal. For example, SERVER_NAME proxy.local and PORT 8080 give /d
			// 'proxy.local:8080'.
			String proxyCommand = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /v AutoDetect /t REG_DWORD /d 0 /f;"
					+"reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 1;"
					+"reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyServer /t REG_SZ /d "+quotePowershellLiteral(params.getString("SERVER_NAME")+":"+params.getString("PORT"))+";";
			// Credentials are written only when both the user name and the password are present
			// and non-empty. They are passed through PowerShell variables set from quoted
			// literals.
			if(params.has("USER_NAME") && !params.getString("USER_NAME").isEmpty() && params.has("PASSWORD") && !params.getString("PASSWORD").isEmpty()) {
				String username = quotePowershellLiteral(params.getString("USER_NAME"));
				String password = quotePowershellLiteral(params.getString("PASSWORD"));
				proxyCommand += "$username="+username+"; $password="+password+"; reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyUser /t REG_SZ /d $username; reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyPass /t REG_SZ /d $password"; 
			}
			PowershellHandler.updateProxySettings(proxyCommand);
			status.put("status", true);
			status.put("msg", "rmp.admin.proxy.update_success");
			// The clients are given the settings as just stored, not the raw request params.
			RequestHandler.setProxy(ProxyHandler.getProxySettings());
			WDRestAPIHandler.setProxy(ProxyHandler.getProxySettings());
			setProxySystemProperties(params);
			RMPAuditHandler.prepareSettingsAuditObject(technicianName,35,"RecoveryManager Plus","Success",auditParams);
		} catch (Exception ex) {
			status.put("status", false);
			status.put("msg", "rmp.admin.proxy.update_failed");
			RMPAuditHandler.prepareSettingsAuditObject(technicianName,35,"RecoveryManager Plus","Failed",auditParams.length()==0 ? null : auditParams);
			LogWriter.general.severe("ProductConfiguration.updateProxySettings " + ex);
		}
		response.getWriter().print(status.toString());
	}
	
	/**
	 * Wraps the value in single quotes and doubles each straight or typographic single quote,
	 * since PowerShell treats all of these as quote characters. For example, ab'c becomes 'ab''c'.
	 */
	private static String quotePowershellLiteral(String value) {
		return "'" + value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	/**
	 * Disables the proxy, then removes ProxyServer, ProxyUser and ProxyPass only where each
	 * exists, so no removal targets a missing value. The stored settings become an empty object,
	 * and the Authenticator and client handlers are reset.
	 */
	public static void resetProxySettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try {
			response.setContentType("application/json;charset=utf-8");
			String disableProxy = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 0;";
			String deleteConfigurations = "$settings=Get-ItemProperty 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings'; "
					+ "if($settings.ProxyServer -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyServer -force } "
					+ "if($settings.ProxyUser -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyUser -force } "
					+ "if($settings.ProxyPass -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyPass -force }";
			String proxyCommand = disableProxy + deleteConfigurations;
			PowershellHandler.updateProxySettings(proxyCommand);
			ProxyHandler.setProxySettings(new JSONObject());
			status.put("status", true);
			status.put("msg", "rmp.admin.proxy.reset_success");
			resetProxySystemProperties();
			RequestHandler.resetProxy();
			WDRestAPIHandler.resetProxy();
		}catch (Exception ex) {
			status.put("status", false);
			status.put("msg", "rmp.admin.proxy.reset_failed");
			LogWriter.general.severe("ProductConfiguration.resetProxySettings " + ex);
		}
		response.getWriter().print(status.toString());
	}

	/**
	 * With null it falls back to the stored settings. The JVM-wide default Authenticator is
	 * replaced only when both USER_NAME and PASSWORD exist, and it then answers every
	 * authentication request with those credentials. Errors are logged, not thrown.
	 */
	public static void setProxySystemProperties(JSONObject proxySettings) {
		try {
			LogWriter.general.info("ProductConfiguration.setProxySystemProperties() called...");

			if (proxySettings == null) {
				proxySettings = ProxyHandler.getProxySettings();
			}
			// optString with a null default returns null for a missing key, which is what the
			// check below tests.
			final String username = proxySettings.optString("USER_NAME", null);
			final String password = proxySettings.optString("PASSWORD", null);

			if(username != null && password != null) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password.toCharArray());
					}

				});
			}

			RequestHandler.setProxy(proxySettings);
			WDRestAPIHandler.setProxy(proxySettings);
		} catch (Exception e) {
			LogWriter.general.severe("Exception in ProductConfiguration.setProxySystemProperties() : " + e);
		}
	}

	/**
	 * Replaces the JVM-wide default Authenticator, so the earlier proxy credentials are no longer
	 * supplied.
	 */
	public static void resetProxySystemProperties() {
		try {
			LogWriter.general.info("ProductConfiguration.setProxySystemProperties() called...");
			Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(null, null);
                }
            });
		} catch (Exception e) {
			LogWriter.general.severe("Exception in ProductConfiguration.resetProxySystemProperties() : " + e);
		}
	}

	/**
	 * Loads the native library only when GeneralUtil.isRMPIntegratedToADMP() is false.
	 * UnsatisfiedLinkError is an Error rather than an Exception, so it is caught explicitly and
	 * only logged.
	 */
	public static void loadMsvcrDll() {
        try {
            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                LogWriter.general.info("Loading msvcr100.dll....");
                System.loadLibrary("msvcr100");
                LogWriter.general.info("Loading msvcr100.dll successful....");
            }
        } catch(Exception | UnsatisfiedLinkError e) {
            LogWriter.general.severe("Error while loading msvcr100.dll");
        }
	}

}
