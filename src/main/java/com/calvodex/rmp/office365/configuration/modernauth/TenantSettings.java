/*
 * Handles the web requests that set up and maintain an Office 365 tenant's Azure AD application
 * and service account, and answers each one with a JSON body instead of forwarding to a page.
 * Before any certificate is stored or read, the application id is checked against the certificate
 * folder, because it is used as a directory name under that folder. Tenant setup validates the
 * app, reads tenant data from Graph, authenticates the service account and then verifies the
 * uploaded PFX, in that order. Updates go through updateAzureADApplication, which writes the
 * account and app rows together in one persistence update.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantSettings extends DispatchAction {
	
	/**
	 * Accepts an id only if it resolves to a subfolder strictly inside the certificate base. For a
	 * base of /certs, "abc" gives /certs/abc and passes. "../x" gives /x and fails. "" and "."
	 * give /certs itself and fail on the equals check. An absolute id replaces the base on
	 * resolve, so it fails unless it already lies under /certs.
	 */
	private static boolean isWithinCertPath(String appId) {
		Path base = Paths.get(ESSecurityUtil.AZUREAPP_CERT_PATH).toAbsolutePath().normalize();
		Path target = base.resolve(appId).normalize();
		return !target.equals(base) && target.startsWith(base);
	}
	
	/**
	 * Writes validated app details into the tenant's account row and its app row, then saves both
	 * in a single update. If no account row matches the tenant, the method returns without doing
	 * anything.
	 */
	public static void updateAzureADApplication(String tenant, String appId, String objectId, String appSecret,String certPwd, JSONObject app) throws DataAccessException, JSONException {
		List<String> tables = new ArrayList < String > ();
		tables.add("RMPO365AccountConfiguration");
		tables.add("RMPO365RestAPIDetails");
		// Listing the app table as optional lets the query return an account that has no app row
		// yet, so appRow can be null below.
		List<String> optionalTables = new ArrayList < String > ();
		optionalTables.add("RMPO365RestAPIDetails");
		Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
		
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionalTables, crit);
		if (!dataObject.isEmpty()) {
			Row appRow = dataObject.getRow("RMPO365RestAPIDetails");
			Row accntRow = dataObject.getFirstRow("RMPO365AccountConfiguration");
			boolean isAdd = false;
			if(appRow == null) {
				appRow = new Row("RMPO365RestAPIDetails");
				isAdd = true;
			}
			appRow.set("APPLICATION_NAME", app.opt("displayName"));
			appRow.set("APPLICATION_OBJECT_ID", objectId);
			appRow.set("APPLICATION_SECRET", appSecret);
			appRow.set("APPLICATION_URI", app.optString("identifierUris"));
			appRow.set("APPLICATION_REPLY_URLS", app.optString("replyUrls"));
			appRow.set("APPLICATION_PROPERTIES", app.toString());
			appRow.set("O365_ACCOUNT_ID", accntRow.get("O365_ACCOUNT_ID"));
			// The app id, its SUCCESS status, CLIENT_ID and the account's app status are written
			// only when the stored id differs, compared ignoring case. A new row has no id, so it
			// always takes this branch.
			String applicationId = (String) appRow.get("APPLICATION_ID");
			if(!appId.equalsIgnoreCase(applicationId)){
				appRow.set("APPLICATION_ID", appId);
				appRow.set("APPLICATION_STATUS", "SUCCESS");
				accntRow.set("CLIENT_ID", appId);
				accntRow.set("AZURE_AD_APP_STATUS", "SUCCESS");
			}
			
			accntRow.set("CLIENT_SECRET", appSecret);
			accntRow.set("PFX_PASSWORD", certPwd);
			// The path check comes after the rows were edited but before anything is saved, so a
			// rejected id leaves the stored data unchanged.
			if (!isWithinCertPath(appId)) {
				throw new IllegalArgumentException("Invalid application id");
			}
			// The thumbprint comes from the PFX at the same folder path that configureApp and
			// updateAzureApp write through TenantConfigUtil.storePFXFile.
			accntRow.set("CERT_THUMBPRINT", SPManagedNative.loadPFXFile(ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + appId + "\\" + "azureapp.pfx", certPwd));
			if(isAdd) {
				dataObject.addRow(appRow);
			} else {
			
				dataObject.updateRow(appRow);
			}
			// EXTENDED_PROPERTIES defaults to {"VERSION":1} only when it is empty, so an existing
			// value is kept.
			if(StringUtils.isEmpty((String) appRow.get("EXTENDED_PROPERTIES"))) {
				JSONObject extProps = new JSONObject();
				extProps.put("VERSION", 1);
				appRow.set("EXTENDED_PROPERTIES", extProps.toString());
			}
			dataObject.updateRow(accntRow);
			CommonUtil.getPersistenceLite().update(dataObject);
			
		}
	}
	/**
	 * Checks new service account credentials, first by signing in and then by the Exchange admin
	 * check, and stores them only if both pass. The reply is JSON holding an ERROR flag and a
	 * localized STATUS.
	 */
	public ActionForward updateServiceAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject details = new JSONObject();
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
		// env stays 1 unless ENVIRONMENT is numeric, and that value is what the Exchange admin
		// check receives.
		int env = 1;
		try {
			String serviceAccount = request.getParameter("SERVICE_ACCOUNT").trim();
			String serviceAccountPwd = request.getParameter("SERVICE_ACCOUNT_PWD");
			String tenant = request.getParameter("TENANT_NAME");
			Long o365AccId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			String environment = request.getParameter("ENVIRONMENT");
			// ENVIRONMENT may be a name or an id. "AzureCloud" is used as is, with env left at 1.
			// "2" is parsed to env 2 and turned into a name through Environment.getEnvNamefromId.
			if (!environment.contains("Azure")) {
				env = request.getParameter("ENVIRONMENT") != null ? Integer.parseInt(request.getParameter("ENVIRONMENT")) : 1;
				environment = Environment.getEnvNamefromId(env);
			}
			JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount, serviceAccountPwd, environment, tenant);
			if (!authInfo.has("ERROR_CODE")) {
				JSONObject isExchangeAdmin = AzureADTenantConfiguration.isExchangeAdmin(serviceAccount, serviceAccountPwd, env, o365AccId);
				 if (!isExchangeAdmin.getBoolean("IS_EXCHANGE_ADMIN")) {
					details.put("ERROR", true);
					details.put("STATUS", resourceBundle.getString(isExchangeAdmin.getString("ERROR_MESSAGE")));
				 }
			} else {
				details.put("ERROR", true);
				details.put("STATUS", resourceBundle.getString(authInfo.optString("ERROR_MSG", null)));
				LogWriter.office365.info("Error Info: {0}" + authInfo);
			}
			// ERROR is set here only by a failed check, so its absence means both checks passed.
			if (!details.has("ERROR")) {
				String status = TenantConfigUtil.updateServiceAccount(o365AccId, serviceAccount, serviceAccountPwd);
				if ("SUCCESS".equalsIgnoreCase(status)) {
					details.put("ERROR", false);
					details.put("STATUS", resourceBundle.getString("aad.config.service_account.updated")); //NO I18N
				} else {
					details.put("ERROR", true);
					details.put("STATUS", resourceBundle.getString(status));
				}
			}
		} catch (Exception exception) {
			details.put("ERROR", true);
			details.put("STATUS", resourceBundle.getString("aad.config.service_account.error"));
			LogWriter.office365.info("Update Service Account" + exception);
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(details.toString());
		return mapping.findForward(null);
	}
	/**
	 * Reports whether the server has internet access as {"HAS_CONNECTION": true|false}.
	 */
	public ActionForward getConnectionStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resp = new JSONObject();
		boolean hasConnection = ServerManager.isInternetConnected();
		resp.put("HAS_CONNECTION", hasConnection);
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(resp.toString());
		return mapping.findForward(null);
	}
	/**
	 * Maps the PowerShell and .NET version flags to a status. Each of the three missing
	 * combinations gives its own resource key, left untranslated, and only the case with both
	 * present gives "Success".
	 */
	public ActionForward checkRequirements(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resp = new JSONObject();
		JSONObject envDetails = ServerManager.getEnvironmentDetails(1);
		if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
			resp.put("STATUS", "rmp.o365.configuration.requires_dotnet_version_4_8");
		} else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
			resp.put("STATUS", "rmp.o365.configuration.requires_ps_version_5_1");
		} else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
			resp.put("STATUS", "rmp.o365.configuration.requires_ps_and_dotnet");
		} else {
			resp.put("STATUS", "Success");
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(resp.toString());
		return mapping.findForward(null);
	}
	/**
	 * Sets up a new tenant and its app from manual input and an uploaded PFX. Errors are reported
	 * as eSTATUS and success as sSTATUS, each holding localized text. The first failing step ends
	 * the chain.
	 */
	public ActionForward configureApp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject details = new JSONObject();
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
		try {
			String tenant = request.getParameter("TENANT_NAME").trim();
			String appId = request.getParameter("APPLICATION_ID").trim();
			// The id is checked before any work that uses it as a certificate folder name.
			if (!isWithinCertPath(appId)) {
				throw new IllegalArgumentException("Invalid application id");
			}
			String appObjectId = request.getParameter("OBJECT_ID").trim();
			String appSecret = request.getParameter("APPLICATION_SECRET");
			String pfxPassword = request.getParameter("PFX_PASSWORD");
			String serAccount = request.getParameter("SERVICE_ACCOUNT");
			String serAccountPwd = request.getParameter("SERVICE_ACCOUNT_PWD");
			String environment = request.getParameter("ENVIRONMENT");
			// A missing ENVIRONMENT defaults to the AzureCloud name. This action takes a name,
			// while updateAzureApp takes a numeric id.
			environment = (environment == null) ? "AzureCloud" : environment;
			File pfxFile = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
			JSONObject appDetails = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment);
			if (!appDetails.has("ERROR_CODE")) {
				JSONObject graphToken = appDetails.getJSONObject("GRAPH_TOKEN");
				// The Graph token returned by app validation is what reads the tenant details, so
				// the app must be valid before this call.
				JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfoFromGraph(graphToken.optString("access_token", null), environment);
				if (tenantInfo.has("error")) {
					details.put("eSTATUS", resourceBundle.getString("aad.config.manual.get_tenant_info_failed")); //NO OUTPUTSTRING
				} else {
					JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(serAccount, serAccountPwd, environment, tenant);
					if (authInfo.has("ERROR_CODE")) {
						details.put("eSTATUS", resourceBundle.getString(authInfo.optString("ERROR_MSG", "aad.config.service_account.error")));
					} else {
						// The PFX is written to the certificate folder first, because the verifier
						// reads it back from that path.
						TenantConfigUtil.storePFXFile(pfxFile, appId);
						try {
							CertificateGenerator.verifyCertificatePfx(ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + appId + "\\" + "azureapp.pfx", pfxPassword);
						} catch (Throwable ex) {
							// Only messages pointing to a wrong password become an error. Any
							// other failure is caught and ignored, and setup goes on.
							if (ex.getMessage() != null && (ex.getMessage().contains("javax.crypto.BadPaddingException") || ex.getMessage().contains("password was incorrect"))) {
								details.put("eSTATUS", resourceBundle.getString("aad.config.manual.certificate_pwd_error"));
							}
						}
						if (!details.has("eSTATUS")) {
							JSONObject configDetails = new JSONObject();
							// The service account credentials travel inside TENANT_INFO, and the
							// app secret, PFX password and consent status travel inside APP, in a
							// single object passed to addTenantAndApp.
							tenantInfo.put("SERVICE_ACCOUNT", serAccount);
							tenantInfo.put("SERVICE_ACCOUNT_PWD", serAccountPwd);
							configDetails.put("TENANT_INFO", tenantInfo);
							JSONObject app = appDetails.getJSONObject("APP_DETAILS").put("APPLICATION_SECRET", appSecret);
							app.put("PFX_PASSWORD", pfxPassword);
							app.put("CONSENT_STATUS", "SUCCESS");
							configDetails.put("APP", app);
							configDetails.put("ENVIRONMENT", environment);
							String status = TenantConfigUtil.addTenantAndApp(configDetails);
							if("SUCCESS".equalsIgnoreCase(status)) {
								details.put("sSTATUS", resourceBundle.getString("aad.config.manual.configure_success"));
								// Access is marked as granted only after the tenant and app were
								// added successfully.
								TenantConfigUtil.azureAppAccessGranted(configDetails, "SUCCESS");
							} else {
								details.put("eSTATUS", resourceBundle.getString(status));
							}
						}
					}
				}
			} else {
				details.put("eSTATUS", resourceBundle.getString(appDetails.optString("ERROR_MSG", null)));
			}
		} catch (Exception e) {
			details.put("eSTATUS", resourceBundle.getString("aad.config.manual.configure_failed"));
			LogWriter.office365.info("TenantSettings.configureApp"+e);
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(details.toString());
		return mapping.findForward(null);
	}
	/**
	 * Replaces the credentials and certificate of a configured app and replies with ERROR, STATUS
	 * and, on success, the validated APP_DETAILS. The reply is written straight to the response,
	 * and the method returns null.
	 */
	public String updateAzureApp(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject details = new JSONObject();
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
		try {
			String tenant = request.getParameter("TENANT_NAME").trim();
			String appId = request.getParameter("APPLICATION_ID").trim();
			if (!isWithinCertPath(appId)) {
				throw new IllegalArgumentException("Invalid application id");
			}
			String appObjectId = request.getParameter("APPLICATION_OBJECT_ID").trim();
			String appSecret = request.getParameter("APPLICATION_SECRET");
			String appCertPwd = request.getParameter("APPLICATION_CERT_PASSWORD");
			// ENVIRONMENT is a numeric id here, defaulting to 1, and it is turned into the name
			// that validation expects.
			int env = request.getParameter("ENVIRONMENT") != null ? Integer.parseInt(request.getParameter("ENVIRONMENT")) : 1;
			String environment = Environment.getEnvNamefromId(env);
			File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
			// Rejects the request early when the account id is missing or not numeric
			Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			JSONObject appDetails = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment);
			if (!appDetails.has("ERROR_CODE")) {
				// The new PFX is stored before verification, because verification reads it from
				// the certificate folder.
				TenantConfigUtil.storePFXFile(file, appId);
				try {
					CertificateGenerator.verifyCertificatePfx(ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + appId + "\\" + "azureapp.pfx", appCertPwd);
				} catch (Throwable ex) {
					// Unlike configureApp, any certificate failure stops the update. A wrong
					// password maps to a fixed key, and any other message is used directly as a
					// resource key.
					String errorMsg = ex.getMessage();
					if (ex.getMessage() != null && (ex.getMessage().contains("javax.crypto.BadPaddingException") || ex.getMessage().contains("password was incorrect"))) {
						errorMsg = "aad.config.manual.certificate_pwd_error";
					}
					details.put("ERROR", true);
					details.put("STATUS", resourceBundle.getString(errorMsg));
				}
				if (!details.has("ERROR")) {
					// The app details saved are the ones returned by validation, not the raw
					// request fields, and the same object is echoed back to the client.
					updateAzureADApplication(tenant, appId, appObjectId, appSecret, appCertPwd, appDetails.getJSONObject("APP_DETAILS"));
					details.put("APP_DETAILS", appDetails.getJSONObject("APP_DETAILS"));
					details.put("ERROR", false);
					details.put("STATUS",resourceBundle.getString("aad.config.app.updated_success"));
				}
			} else {
				details.put("ERROR", true);
				details.put("STATUS", resourceBundle.getString(appDetails.optString("ERROR_MSG", "aad.config.app.update_failed")));
			}
		} catch (Exception e) {
			details.put("ERROR", true);
			details.put("STATUS",resourceBundle.getString("aad.config.app.update_failed"));
			LogWriter.office365.info(""+e);
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(details);
		return null;
		
	}
}
