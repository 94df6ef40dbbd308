package com.calvodex.rmp.azure.settings;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Client Layer for all Incremental Backup configuration related actions.
 */
public class BackupSettingsClient extends DispatchAction{
	
	/*
	 * Gets all Backup Settings for a Tenant Account.
	 * Request Parameter : tenantId
	 * Return
	 * 		All the saved backup settings as JSONObject
	 */
	public ActionForward getBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			// Every handler reads one URL-encoded JSON string from the "req" parameter; if it is
			// absent or malformed the exception is only logged and nothing is written to the
			// response body.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// A missing tenantId is passed on as -1 rather than rejected, so the server call
			// decides what an unknown tenant returns.
			resp.getWriter().print(BackupSettingsServer.getBackupSettings(Long.valueOf(params.has("tenantId") ? params.getLong("tenantId") : -1L)).toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getBackupSettings() : " + LogWriter.getStackTrace(ex));
		}
		// Returning null tells Struts no forward follows, because the JSON has already been
		// written to the response.
		return null;
	}
	
	/*
	 * Creates/ Updates backup settings for a Tenant Account.
	 * Request Parameter :
	 * 		schedule					: BackupSchedule object for the account, containing domainId.
	 * 		noBackups					: If set, an initial backup is started after saving the settings.
	 * Return
	 * 		Result of saving the settings as JSONObject.
	 */
	public ActionForward saveBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		JSONObject retVal = new JSONObject();
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject schedule = new JSONObject(params.get("schedule").toString());
			Long domainId = schedule.getLong("domainId");
			// "admin" is only a starting value; both branches below replace it, one from the
			// session's LOGIN_NAME and one from the integrated login handler.
			String initiator = "admin";
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				// A session without LOGIN_NAME throws here, before any settings are saved, so the
				// request ends with no response body.
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			}else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
			// A disabled tenant blocks the save only when an initial backup is requested; without
			// "noBackups" the settings are saved whatever the tenant state, and the reply carries
			// "d" set to 0 with the localized error.
			if(params.has("noBackups") && params.getBoolean("noBackups") && !BackupSettingsUtil.isTenantEnabled(domainId)) {
				LogWriter.azure.info("Backup Settings cannot be saved as tenant is disabled.");
				retVal.put("ERROR_MSG", resourceBundle.getString("rmp.rollback.selected_domain_disabled_enable_domain_in_domain_settings"));
				retVal.put("d", 0); // Failure
			}else {
				retVal = new JSONObject(BackupSettingsServer.saveBackupSettings(params));
				// The initial backup runs after the settings are saved, so a failed backup still
				// leaves the new settings in place; only its ERROR_MSG is copied into the reply,
				// overwriting none of the save result's other keys.
				if(params.has("noBackups") && params.getBoolean("noBackups")) {
					JSONObject jsonObject=BackupSettingsServer.backupNow(domainId, initiator, AzureConstants.AzureOperationType.INIT_BACKUP);
					if(jsonObject.has("ERROR_MSG")){
						retVal.put("ERROR_MSG", jsonObject.get("ERROR_MSG"));
					}
				}
			}
			resp.getWriter().print(retVal.toString());
			// The audit is written only after the response has been printed, so a failure while
			// auditing is logged but never changes what the client already received; "d" equal to
			// 2 is the only value recorded as a success.
			if(GeneralUtil.isRMPIntegratedToADMP()) {
				ADMPAuditHandler.updateADMPAzureAudit(Long.valueOf(100051L),
						initiator,
						TenantConfigUtil.getAllO365TenantName(domainId),
						5,
						retVal.getInt("d") == 2 ? 1 : 0);
			}
		}catch(Exception ex){
			LogWriter.azure.severe("Exception in BackupSettingsClient.saveBackupSettings() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			String initiator = "admin";
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			}else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
			// tenantId is required here, unlike in getBackupSettings, and a missing value aborts
			// before any backup starts.
			long accountId = params.getLong("tenantId");
			AzureConstants.AzureOperationType backupType = AzureConstants.AzureOperationType.INCREMENTAL_BACKUP;
			// backupType 2 requests an incremental backup, any other value a full backup
			if (params.has("backupType")) {
				// Any backupType other than 2, including 0 or 1, yields a full backup, while a
				// request with no backupType at all stays incremental.
				backupType = (params.getLong("backupType")) == 2 ? AzureConstants.AzureOperationType.INCREMENTAL_BACKUP
						: AzureConstants.AzureOperationType.FULL_BACKUP;
			}
			JSONObject jsonObject = BackupSettingsServer.backupNow(accountId, initiator, backupType);
			if(GeneralUtil.isRMPIntegratedToADMP()) {
				ADMPAuditHandler.updateADMPAzureAudit(Long.valueOf(100052L), initiator,
						TenantConfigUtil.getAllO365TenantName(accountId), 26,
						jsonObject.length() == 0 ? 1 : 0);
			} else {
				// Outside the integrated mode the audit needs the tenant name from the stored
				// Azure AD secret, so a tenant without one makes the audit throw after the backup
				// has already been started and before the response is printed.
				String organizationName = TenantConfigurationServer.getAzureAdSecret(accountId).getString("TENANT_NAME");
				RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_BACKUP, initiator, organizationName,
						91,
						jsonObject.length() == 0 ? 1 : 0);
			}
			resp.getWriter().print(jsonObject.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.backupNow() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/*
	 * Gets Active Backup and Rollback Operations.
	 * Request Parameter : ACCOUNT_ID
	 * Return
	 * 		Count of Active Operations.
	 */
	public ActionForward getActiveOperationsCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("ACCOUNT_ID");
			JSONObject activeBackups = BackupSettingsUtil.getActiveOperationsCount(accountId);
			resp.getWriter().print(activeBackups.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getActiveOperationsCount() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/*
	 * Gets Next Backup Sync time of a Tenant Account.
	 * Request Parameters :
	 * 		TENANT : The id of the Tenant Account for which this operation is being requested.
	 * Return
	 * 		Next Sync time as String, or an error message if no backup is scheduled.
	 */
	public ActionForward getNextScheduledBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("TENANT");
			JSONObject activeBackups = new JSONObject();
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			long nextSchedule = BackupSettingsUtil.nextBackupSchedule(accountId);
			// -1 is the marker for no scheduled backup; any other value is formatted as the next
			// sync time.
			if(nextSchedule != -1L) {
				activeBackups.put("NEXT_SYNC_TIME", DateTimeUtil.formatDate(nextSchedule));
			}else {
				activeBackups.put("ERROR_MSG", resourceBundle.getString("rmp.dashboard.ad.no_backup_scheduled"));
			}
			resp.getWriter().print(activeBackups.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getNextScheduledBackup() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/*
	 * Gets Active Operations list based on count requested.
	 * Request Parameters are passed on to BackupSettingsUtil.prepareOperationList.
	 * Return
	 * 		JSONObject containing Active operations and the status.
	 */
	public ActionForward getOperationListByCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject activeOps = BackupSettingsUtil.prepareOperationList(params);
			resp.getWriter().print(activeOps.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationListByCount() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/*
	 * Gets the Active Operations data to support the graphical representation of the Active Operations.
	 * Request Parameters are passed on to BackupSettingsUtil.prepareOperationChartData.
	 * Return
	 * 		Active Operations data as JSONObject.
	 */
	public ActionForward getOperationsChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject activeOps = BackupSettingsUtil.prepareOperationChartData(params);
			resp.getWriter().print(activeOps.toString());
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationsChartData() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/*
	 * Modifies the Status of a Tenant Account.
	 * Request Parameters :
	 * 		TENANT_ID : Id of the Tenant Account.
	 * 		TO_SET : Status to modify to. boolean true/false.
	 * Return
	 * 		JSONObject containing the status of the operation.
	 */
	public ActionForward modifyTenantSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		JSONObject retVal = new JSONObject();
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// TO_SET and TENANT_ID are both required; a missing one throws before any change is
			// made or anything is printed.
			retVal = BackupSettingsUtil.modifyTenantSettings(params.getBoolean("TO_SET"), params.getLong("TENANT_ID"));
			// The result is printed before auditing, so the client sees the outcome even if the
			// audit below throws.
			resp.getWriter().print(retVal.toString());
			String initiator = "admin";
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
			}else {
				initiator = ADMPAuditHandler.getLoginName(request);
			}
			if(GeneralUtil.isRMPIntegratedToADMP()) {
				// TO_SET true is audited as code 24 and false as 25; success is taken from
				// IS_SUCCESS, which the result must contain or the audit throws.
				ADMPAuditHandler.updateADMPAzureAudit(Long.valueOf(100051L), initiator,
						TenantConfigUtil.getAllO365TenantName(params.getLong("TENANT_ID")),
						params.getBoolean("TO_SET") ? 24 : 25,
						retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
			}else {
				String organizationName = TenantConfigurationServer.getAzureAdSecret(params.getLong("TENANT_ID")).getString("TENANT_NAME");
				RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_SETTINGS, initiator, organizationName, 
						params.getBoolean("TO_SET") ? 24 : 25,
						retVal.getBoolean("IS_SUCCESS") ? 1 : 0);
			}
		} catch (Exception ex) {
			LogWriter.azure.severe("Exception in BackupSettingsClient.getOperationsChartData() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
}
