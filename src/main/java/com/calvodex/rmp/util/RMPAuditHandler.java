/*
 * Builds audit records as JSON objects whose keys are audit table column names, then either stores
 * them as rows in a local audit table or, when the product is integrated with ADMP, hands selected
 * activities to an external handler found by reflection. The prepare and fill helpers set the
 * module, category, activity, status and parameter keys, and several of them pass the result to
 * fillAuditDetails. That method adds the logged-in credential's domain, host and login name,
 * stamps the time and inserts the row under a shared lock. The returned unique id lets callers
 * later rewrite the row's status or parameters through the update methods. The read helpers turn
 * stored parameter rows back into JSON, resolving role ids to role names.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.domaincontroller.DCBackupInfo;
import com.calvodex.rmp.gsuite.util.GConstants;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members; the numeric constants are code values, and the ones used here are written
 * into the MODULE_ID, CATEGORY_ID, ACTIVITY_TYPE_ID and SUB_CATEGORY_ID keys of audit objects.
 */
public class RMPAuditHandler
{
	//Audit table details.
	public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
	/**
	 * TECHNICIAN_ACTIVITY receives the rows fillAuditDetails writes when isADAudit is false, with
	 * UNIQUE_ID as key. The update methods look rows up here by UNIQUE_ID, or by ACTIVITY_OBJECT
	 * plus STATUS. TECHNICIAN_AUDIT above receives the isADAudit rows, with AUDIT_ID as key.
	 */
	public static final String TECHNICIAN_ACTIVITY = "RMPHDTActivityDetails";

	//sub-Category constants.
	public static final Long RMP_TECHNICIAN = 1L;
	/**
	 * Sub-category ids restart at 1 in each group, so RMP_TECHNICIAN_GROUP and DOMAIN_VS_ROLES
	 * overlap values in other groups. DOMAIN_VS_ROLES is the SUB_CATEGORY_ID that
	 * mapRolesWithDomains writes, and getAdminAuditParams joins on that column to get its display
	 * name.
	 */
	public static final Long RMP_TECHNICIAN_GROUP = 2L;
	public static final Long DOMAIN_VS_ROLES = 1L;
	
	/**
	 * Technician lifecycle codes run from 1 to 5 and reuse values from the module, category and AD
	 * action groups, so compare them only with fields of the same kind.
	 */
	public static final Long TECHNICIAN_CREATED = 1L;
	public static final Long TECHNICIAN_MODIFIED = 2L;
	public static final Long TECHNICIAN_DELETED = 3L;
	public static final Long TECHNICIAN_ENABLED = 4L;
	public static final Long TECHNICIAN_DISABLED = 5L;

	//Module ID
	public static final Long ACTIVE_DIRECTORY = 1L;
	/**
	 * Module ids for MODULE_ID: fillADBackupAuditObject fixes ACTIVE_DIRECTORY,
	 * prepareSettingsAuditObject fixes ADMIN and fillAzureAuditObject fixes AZURE_AD. The two
	 * prepareAuditObject variants take the module id from their caller.
	 */
	public static final Long OFFICE_365 = 2L;
	public static final Long ADMIN = 3L;
	public static final Long SHAREPOINT = 4L;
	public static final Long DELEGATION = 5L;
    public static final Long GSUITE = 6L;
    public static final Long MICROSOFT_365 = 7L;
    public static final Long AZURE_AD = 8L;
    public static final Long WORKDRIVE = 9L;
    
	//Category ID
	public static final Long RMP_SETTINGS = 1L;
	/**
	 * Category ids for CATEGORY_ID. prepareAuditObject compares against RMP_RECOVERY to decide
	 * whether HIDDEN params are added. prepareSettingsAuditObject fixes RMP_SETTINGS and
	 * fillADBackupAuditObject fixes RMP_BACKUP.
	 */
	public static final Long RMP_BACKUP = 2L;
	public static final Long RMP_RECOVERY = 3L;
	public static final Long RMP_LICENSE = 4L;
	public static final Long RMP_EXPORT = 5L;

	//Actions
	public static final Long RMP_AD_SETTINGS_DOMAIN_ADDED = 1L;
	/**
	 * Long Active Directory action codes, 1 to 12, stored as ACTIVITY_TYPE_ID and sent to ADMP as
	 * ACTION_ID. Five of them, domain enabled, domain disabled, backup modified, recovery modified
	 * and restore, are in integratedActivityIds, so these are the ones fillAuditDetails forwards
	 * to the external handler.
	 */
	public static final Long RMP_AD_SETTINGS_DOMAIN_EDITED = 2L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_ENABLED = 3L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_DISABLED = 4L;
	public static final Long RMP_AD_SETTINGS_BACKUP_MODIFIED = 5L;
	public static final Long RMP_AD_SETTING_RECOVERY_MODIFIED = 6L;
	public static final Long RMP_AD_BACKUP_FULLBACKUP = 7L;
	public static final Long RMP_AD_BACKUP_INCREMENTALBACKUP = 8L;
	public static final Long RMP_AD_RECOVERY_RESTORE = 9L;
	public static final Long RMP_AD_RECOVERY_REVERT = 10L;
	public static final Long RMP_AD_RECOVERY_ROLLBACK = 11L;
	public static final Long RMP_AD_RECOVERY_RECYCLE = 12L;
	
	//Static Integer values for audit activities			(CATEGORY)	
	public static final int BACKUP_MODIFIED = 5;         // ONPremise - RMP
	/**
	 * These int activity codes and the Long 74 below share one numbering (5, then 13 to 134) with
	 * no value repeated. The highest in use is 134, so the next free number is 135.
	 * fillAzureAuditObject and prepareSettingsAuditObject store an int code of this kind as
	 * ACTIVITY_TYPE_ID.
	 */
	public static final int ADD_TENANT = 13;             // ONCloud -  O365, SharePoint, OneDrive
	public static final int ADD_ORGANIZATION = 14;       // ONCloud - Exchange
	public static final int UPDATE_TENANT = 15;          // ONCloud - O365, SharePoint, OneDrive
	public static final int UPDATE_ORGANIZATION = 16;    // ONCloud - Exchange
	public static final int REFRESH_TENANT = 17;         // ONCloud - O365, SharePoint, OneDrive
	public static final int REFRESH_ORGANIZATION = 18;   // ONCloud - Exchange 
	public static final int DELETE_TENANT = 19;          // ONCloud - O365, SharePoint, OneDrive
	public static final int DELETE_ORGANIZATION = 20;    // ONCloud - Exchange
	public static final int CREATE_BACKUP_JOB = 21;      // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int UPDATE_BACKUP_JOB = 22;      // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int DELETE_BACKUP_JOB = 23;      // ONCloud 
	public static final int ENABLE_BACKUP_JOB = 24;      // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int DISABLE_BACKUP_JOB = 25;     // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int TRIGGER_BACKUP = 26;         // ONCloud
	public static final int CHANGE_REPOSITORY = 27;      // ONCloud - Exchange
	public static final int MANAGE_MBXS = 28;            // ONCloud - Exchange
	public static final int MANAGE_CSV_MBXS = 29;        // ONCloud - Exchange
	public static final int REVIEW_AND_RESTORE = 30;     // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int RESTORE = 31;                // ONCloud - O365, SharePoint, OneDrive, Exchange
	public static final int REFRESH_MBXS = 32;           // ONCloud - Exchange
	public static final int EXPORT = 55;                 // ONCloud - O365, SharePoint, OneDrive, Exchange
	
	// Category Settings
	
	public static final int ADMIN_SETTINGS_MAILSERVER = 33;
	/**
	 * Settings codes 33 to 38. prepareSettingsAuditObject records such activities under module
	 * ADMIN and category RMP_SETTINGS.
	 */
	public static final int ADMIN_SETTINGS_CONNECTION = 34;
	public static final int ADMIN_SETTINGS_PROXY = 35;
	public static final int ADMIN_SETTINGS_NOTIFICATION_CREATE_OR_EDIT = 36;
	public static final int ADMIN_SETTINGS_NOTIFICATION_DELETE = 37;
	public static final int ADMIN_SETTINGS_INSTALL_AS_SERVICE = 38;
	
	/**
	 * Node codes run from 39 to 47. ES_RETRY_UPGRADE is 56, outside that run, because 48 to 55 are
	 * taken by other codes.
	 */
	public static final int ES_NODE_ADD = 39;
	public static final int ES_NODE_VERIFY_CREDENTIALS = 40;
	public static final int ES_NODE_DELETE = 41;
	public static final int ES_NODE_EDIT = 42;
	public static final int ES_NODE_MOVE = 43;
	public static final int ES_NODE_START_SERVICE = 44;
	public static final int ES_NODE_STOP_SERVICE = 45;
	public static final int ES_NODE_RETRY_INSTALL = 46;
	public static final int ES_NODE_DEFAULT = 47;
	public static final int ES_RETRY_UPGRADE = 56;

	public static final int ADMIN_DB_BACKUP = 48;
	public static final int ADMIN_CHANGE_PASSWORD = 49;
	
	/**
	 * Repository codes run from 50 to 54. The SharePoint codes that follow, 57 to 73, repeat the
	 * tenant and backup-job actions of 13 to 31 with their own numbers, so ACTIVITY_TYPE_ID alone
	 * tells a SharePoint entry apart.
	 */
	public static final int ADMIN_REPOSITORY_ADD = 50;
	public static final int ADMIN_REPOSITORY_EDIT = 51;
	public static final int ADMIN_REPOSITORY_ENABLE = 52;
	public static final int ADMIN_REPOSITORY_DISABLE = 53;
	public static final int ADMIN_REPOSITORY_DELETE = 54;
	public static final int SP_ADD_TENANT = 57;             // SharePoint
	public static final int SP_UPDATE_TENANT = 58;          // SharePoint
	public static final int SP_REFRESH_TENANT = 59;         // SharePoint
	public static final int SP_DELETE_TENANT = 60;          // SharePoint
	public static final int SP_CREATE_BACKUP_JOB = 61;      // SharePoint 
	public static final int SP_UPDATE_BACKUP_JOB = 62;      // SharePoint 
	public static final int SP_DELETE_BACKUP_JOB = 63;      // SharePoint 
	public static final int SP_ENABLE_BACKUP_JOB = 64;      // SharePoint 
	public static final int SP_DISABLE_BACKUP_JOB = 65;     // SharePoint 
	public static final int SP_TRIGGER_BACKUP = 66;         // SharePoint 
	public static final int SP_CHANGE_REPOSITORY = 67;      // SharePoint 
	public static final int SP_MANAGE_SITES = 68;           // SharePoint 
	public static final int SP_REVIEW_AND_RESTORE = 69;     // SharePoint 
	public static final int SP_RESTORE = 70;                // SharePoint 
	public static final int SP_REFRESH_SITES = 71;          // SharePoint 
	public static final int OD_MANAGE_SITES = 72;           // OneDrive
	public static final int SP_DOWNLOAD = 73;               // SharePoint 
	//Integration with ADMP.
	public static final Long RMP_AD_SETTINGS_DELETE = 74L;

	/**
	 * Role and account codes 75 to 81 continue right after the Long code 74 above, so new int
	 * codes must also avoid the Long values from 13 upward.
	 */
	public static final int ROLE_CREATE = 75;
	public static final int ROLE_EDIT = 76;
	public static final int ROLE_DELETE = 77;
	public static final int ENABLE_ONLINE_ACCOUNT = 78;
	public static final int DISABLE_ONLINE_ACCOUNT = 79;
	public static final int ENABLE_ONPREMISE_ACCOUNT = 80;
	public static final int DISABLE_ONPREMISE_ACCOUNT = 81;
	
	/**
	 * Google Workspace codes run from 82 to 98. The numbering then continues with 99 for the
	 * default domain and 100 to 105 for automation policies.
	 */
	public static final int GSUITE_ADD_USER = 82;              // AddUser
	public static final int GSUITE_UPDATE_USER = 83;           // UpdateUser
	public static final int GSUITE_REFRESH_USER = 84;          // RefreshUser
	public static final int GSUITE_DELETE_USER = 85;           // DeleteUser
	public static final int GSUITE_CREATE_BACKUP_JOB = 86;     // CreateBackup 
	public static final int GSUITE_UPDATE_BACKUP_JOB = 87;     // UpdateBackup 
	public static final int GSUITE_DELETE_BACKUP_JOB = 88;     // DeleteBackup 
	public static final int GSUITE_ENABLE_BACKUP_JOB = 89;     // EnableBackup 
	public static final int GSUITE_DISABLE_BACKUP_JOB = 90;    // DisableBackup 
	public static final int GSUITE_TRIGGER_BACKUP = 91;        // TriggerBackup 
	public static final int GSUITE_STOP_BACKUP = 92;           // StopBackup 
	public static final int GSUITE_BACKUP_CHANGE_REPOSITORY = 93;   // ChangeRepository 
	public static final int GSUITE_BACKUP_UPDATE_AUTOMATION_SETTINGS = 94;   // UpdateAutomationSettings 
	public static final int GSUITE_UNMANAGE_USER = 95;       // Unmanage Google User
	public static final int GSUITE_REVIEW_AND_RESTORE = 96;  // Review And Restore
	public static final int GSUITE_RESTORE = 97;             // Google Restore
	public static final int GSUITE_STOP_RESTORE = 98;        // Stop Restore
	public static final int RMP_COMMON_SET_DEFAULT_DOMAIN = 99; // set default domain
	public static final int AUTOMATION_POLICY_ADDED = 100;                // RMP - Added
    public static final int AUTOMATION_POLICY_UPDATED = 101;              // RMP - Updated
    public static final int AUTOMATION_POLICY_DELETED = 102;              // RMP - Deleted
    public static final int AUTOMATION_POLICY_TRIGGERED = 103;            // RMP - Triggered
    public static final int AUTOMATION_POLICY_ENABLED = 104;              // RMP - Enabled
    public static final int AUTOMATION_POLICY_DISABLED = 105;             // RMP - Disabled
    
    public static final int RMP_INDEX_ARCHIVE = 106;                   // Index Archive
    public static final int RMP_DEINDEX_ARCHIVE = 107;                 // Deindex Archive
    public static final int RMP_MODIFY_ARCHIVE_SETTINGS = 108;         // Modify Archive Settings
    
    /**
     * WorkDrive codes run from 109 to 126, and bare-metal domain controller codes run from 127 to
     * 134, which is the last value in use.
     */
    public static final int WORKDRIVE_ADD_TEAM = 109;            // RMP - Add Team
    public static final int WORKDRIVE_ENABLE_TEAM = 110;             // RMP - Enable Team
    public static final int WORKDRIVE_DISABLE_TEAM = 111;            // RMP - Disable Team
    public static final int WORKDRIVE_REFRESH_USER = 112;                 // RMP - Refresh User
    public static final int WORKDRIVE_DELETE_TEAM = 113;           // RMP - Delete Team
    public static final int WORKDRIVE_CREATE_BACKUP_JOB = 114;       // RMP - Create Backup 
    public static final int WORKDRIVE_UPDATE_BACKUP_JOB = 115;       // RMP - Update Backup 
    public static final int WORKDRIVE_DELETE_BACKUP_JOB = 116;               // RMP - Delete Backup 
    public static final int WORKDRIVE_ENABLE_BACKUP_JOB = 117;               // RMP - Enable Backup 
    public static final int WORKDRIVE_DISABLE_BACKUP_JOB = 118;              // RMP - Disable Backup 
    public static final int WORKDRIVE_TRIGGER_BACKUP = 119;         // RMP - Trigger Backup 
    public static final int WORKDRIVE_BACKUP_CHANGE_REPOSITORY = 120;      // RMP - Change Repository
    public static final int WORKDRIVE_REVIEW_AND_RESTORE = 121;     // RMP - Review And Restore
    public static final int WORKDRIVE_RESTORE = 122;               // RMP - Restore
    public static final int WORKDRIVE_STOP_RESTORE = 123;          // RMP - Stop Restore
    public static final int WORKDRIVE_STOP_BACKUP = 124;           // RMP - Stop Backup
    public static final int WORKDRIVE_UNMANAGE_USER = 125;         // RMP - Unmanage User
    public static final int WORKDRIVE_UNMANAGE_TEAM = 126;         // RMP - Unmanage Team
    public static final int BMR_ADD_DC = 127;                    // RMP - BMR Add DC
	public static final int BMR_EDIT_DC = 128;                   // RMP - BMR Edit DC
	public static final int BMR_ENABLE_DC = 129;                 // RMP - BMR Enable DC
	public static final int BMR_DISABLE_DC = 130;               // RMP - BMR Disable DC
	public static final int BMR_DELETE_DC = 131;                // RMP - BMR Delete DC
	public static final int BMR_FULL_BACKUP = 132;  // RMP - BMR Full Backup
	public static final int BMR_CREATE_ISO = 133;              // RMP - BMR Create ISO
	public static final int BMR_REFRESH_DC = 134;                 // RMP - BMR Refresh DC
	
	//Audit handling
	private static final Object HDT_AUDIT_LOCK = new Object();
	
	/**
	 * Holds a public method named updateHDDAudit taking one JSONObject. The static block sets it
	 * once, and only when the product is integrated and the HDT_AUDIT_HANDLER integration
	 * parameter names a class; otherwise it stays null. fillAuditDetails invokes it with a null
	 * target and casts the result to Long, so the method must be static and return a Long.
	 */
	public static Method extHDTAuditHandlerMethod = null;
	/**
	 * Activity ids that fillAuditDetails forwards to the external handler. List.contains uses
	 * Long.equals, so a match needs a Long argument: getLong boxes 3 to Long 3, which matches
	 * RMP_AD_SETTINGS_DOMAIN_ENABLED, while an Integer 3 would not.
	 */
	public static ArrayList<Long> integratedActivityIds = null; //These are the activity Id's used by ADMP

	/**
	 * Runs once when the class loads. integratedActivityIds is assigned before the handler lookup,
	 * so it is set even if that lookup throws. Any exception, such as a class that cannot be found
	 * or a missing method, is logged and swallowed, which leaves extHDTAuditHandlerMethod null so
	 * no activity is forwarded.
	 */
	static
	{
		try
		{
			LogWriter.general.info("static called //");
			
			//If Integrated with ADMP, we are enabling the Domain audit.
			integratedActivityIds = new ArrayList<Long>(Arrays.asList(RMP_AD_SETTINGS_DOMAIN_ENABLED,RMP_AD_SETTINGS_DOMAIN_DISABLED,RMP_AD_RECOVERY_RESTORE,RMP_AD_SETTINGS_BACKUP_MODIFIED,RMP_AD_SETTING_RECOVERY_MODIFIED));

			// The default is null, and a null or blank value skips the reflection below, just as a
			// non-integrated product does.
			String extHDTAuditHandlerClassname = GeneralUtil.getIntegrationParam("HDT_AUDIT_HANDLER", null);
			if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(extHDTAuditHandlerClassname))
			{
				Class extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
				Class[] argTypes = new Class[] { JSONObject.class };
				// getMethod finds only public methods, inherited ones included, whose single
				// parameter type is exactly JSONObject.
				extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit",argTypes );
			}
		}
		catch(Exception e)
		{
			LogWriter.general.info(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Used to send values to ADMP for Audit.
	 */
	public static JSONObject prepareAuditObjectForDCBackup(DCBackupInfo operationInfo, Long moduleId, Long categoryId, Long activityId)
	{
		// Builds the audit object for a domain controller backup and returns it without storing
		// it. ACTIVITY_OBJECT is the domain name looked up by domainId, and DOMAIN_NAME comes from
		// the initiator's logged-in domain, so fillAuditDetails keeps it instead of reading the
		// credential. Any exception is printed and the object built so far is returned, so later
		// keys may be missing.
		JSONObject auditObject = new JSONObject();
		try
		{
			auditObject.put("TECHNICIAN_NAME", operationInfo.initiator);
			auditObject.put("MODULE_ID", moduleId);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS", operationInfo.status);
			auditObject.put("CLIENT_IP", operationInfo.clientIp);
			auditObject.put("DOMAIN_NAME", operationInfo.loggedInUserDomainName);
			
			JSONObject auditParamsObject = new JSONObject();
			JSONObject normalParamsObject = new JSONObject();
			// The NORMAL params hold display labels as keys; getAuditObjectForADMP later turns
			// each label into a KEY/VALUE extended property.
			normalParamsObject.put("Start Time", operationInfo.startTime);
			normalParamsObject.put("Time Taken", DateUtil.millisecondsToTime(operationInfo.timeTaken));
			normalParamsObject.put("Status", operationInfo.statusMessage);
			normalParamsObject.put("DC", operationInfo.dcName);

			auditParamsObject.put("NORMAL", normalParamsObject);
			auditObject.put("AUDIT_PARAMS", auditParamsObject);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return auditObject;
	}
	
	/**
	 * Used to send values to ADMP for Audit.
	 */
	public static JSONObject prepareAuditObject(OperationInfo operationInfo, Long moduleId, Long categoryId, Long activityId)
	{
		// Builds the same top-level layout as prepareAuditObjectForDCBackup, without storing it.
		// The NORMAL params hold start time, formatted time taken and object count instead of a
		// status message and DC name.
		JSONObject auditObject = new JSONObject();
		try
		{
			auditObject.put("TECHNICIAN_NAME", operationInfo.initiator);
			auditObject.put("MODULE_ID", moduleId);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS", operationInfo.status);
			auditObject.put("CLIENT_IP", operationInfo.clientIp);
			auditObject.put("DOMAIN_NAME", operationInfo.loggedInUserDomainName);

			JSONObject auditParamsObject = new JSONObject();
			JSONObject normalParamsObject = new JSONObject();
			normalParamsObject.put("Start Time", operationInfo.startTime);
			normalParamsObject.put("Time Taken", DateUtil.millisecondsToTime(operationInfo.timeTaken));
			normalParamsObject.put("Count", operationInfo.count);

			//For a recovery that is past the initiated state with an object count above zero, creating the hidden params to be used while viewing objects.
			if(categoryId.compareTo(RMP_RECOVERY) == 0 && operationInfo.status != OperationStatus.Initiated && operationInfo.count > 0)
			{
				JSONObject hiddenParams = new JSONObject();
				hiddenParams.put("id", operationInfo.operationId);
				hiddenParams.put("type", activityId);
				hiddenParams.put("domainId", operationInfo.domainId);

				auditParamsObject.put("HIDDEN", hiddenParams);
			}

			auditParamsObject.put("NORMAL", normalParamsObject);
			auditObject.put("AUDIT_PARAMS", auditParamsObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return auditObject;
	}
	
	/**
	 * Passes null params and a null domain, so no AUDIT_PARAMS key is set and fillAuditDetails
	 * fills DOMAIN_NAME from the credential when one exists.
	 */
	public static Long fillAzureAuditObject(Long categoryId,String techName, String objName, int actVal,int status)
	{
		return fillAzureAuditObject(categoryId, techName, objName, actVal, status, null, null);
	}
	
	/**
	 * Records an Azure AD activity through fillAuditDetails and returns its result. That result is
	 * the stored or forwarded id, or -1 if nothing was stored. The method returns null if building
	 * the object throws here first.
	 */
	public static Long fillAzureAuditObject(Long categoryId,String technicianName, String objName, int actVal,int status,JSONObject paramObject, String domainName)
	{
		try
		{
			final JSONObject auditObject = new JSONObject();
			auditObject.put("TECHNICIAN_NAME",technicianName);
			auditObject.put("MODULE_ID", AZURE_AD);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_OBJECT",objName);
			if(domainName!=null)
			{
				auditObject.put("DOMAIN_NAME", domainName);
			}
			auditObject.put("ACTIVITY_TYPE_ID", actVal);
			// The int status code is turned into its display string, because the STATUS column and
			// the update methods work with strings such as "Running".
			auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));
			if (paramObject != null)
			{
				// paramObject is wrapped as {"NORMAL": paramObject}, which is the shape
				// getAuditObjectForADMP and updateAuditEntryForRepository read.
				auditObject.put("AUDIT_PARAMS",  new JSONObject().put("NORMAL", paramObject));
			}
			return fillAuditDetails(auditObject, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param params		Normal params
	 */
	public static void prepareSettingsAuditObject(String techName, int activity, String activityObject, String status, JSONObject params)
	{
		// Records a settings change under module ADMIN and category RMP_SETTINGS, and discards the
		// returned id. A non-null but empty params still yields {"NORMAL": {}}, which counts as
		// non-empty below.
		try
		{
			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();
			auditObject.put("TECHNICIAN_NAME", techName);
			auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			auditObject.put("ACTIVITY_TYPE_ID", activity);
			auditObject.put("ACTIVITY_OBJECT", activityObject);
			auditObject.put("STATUS", status);
			if(params != null)
			{
				auditParams.put("NORMAL", params);
			}
			// In org.json, putting a null value removes the key. So with no params, AUDIT_PARAMS
			// is absent and fillAuditDetails leaves that column unset.
			auditObject.put("AUDIT_PARAMS", auditParams.length() == 0 ? null : auditParams);
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the Repository entry in the NORMAL params of an existing activity row. AUDIT_ID in
	 * newRepoObj holds that row's UNIQUE_ID. Example: OLD_REPO_NAME "RepoA", NEW_REPO_NAME "RepoB"
	 * and isStatusUpdate true give "RepoA to RepoB[Success]", while false gives "[Failed]". The
	 * stored AUDIT_PARAMS must already hold a NORMAL object; otherwise getJSONObject throws, the
	 * error is printed and nothing is written.
	 */
	public static void updateAuditEntryForRepository(JSONObject newRepoObj, boolean isStatusUpdate){
		try{
				Long uniqueId = newRepoObj.getLong("AUDIT_ID");
				Criteria criteria = new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY, criteria);
	    		Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
	    		
	    		// The column value is read back as text and parsed again, so keys other than
	    		// Repository, and any HIDDEN block, are kept when the row is saved.
	    		JSONObject auditParams = new JSONObject(updateRow.get("AUDIT_PARAMS").toString());
	    		JSONObject normalParams = auditParams.getJSONObject("NORMAL");
	    		
	    		String updatedString = "";
	    		if(isStatusUpdate)
	    		{
	    			updatedString = newRepoObj.get("OLD_REPO_NAME").toString()  + " to " + newRepoObj.get("NEW_REPO_NAME").toString() + "[Success]";
	    		}else{
	    			updatedString = newRepoObj.get("OLD_REPO_NAME").toString()  + " to " + newRepoObj.get("NEW_REPO_NAME").toString() + "[Failed]";
	    		}
	    		
	    		normalParams.put("Repository", updatedString);
	    		
	    		auditParams.put("NORMAL", normalParams);
	    		
	    		updateRow.set("AUDIT_PARAMS", auditParams);
	    		dataObject.updateRow(updateRow);

	    		CommonUtil.getPersistence().update(dataObject);
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * 
	 * @param normalParams		Normal params
	 */
	public static void fillADBackupAuditObject(String techName, Long actionId, Long domainId, JSONObject normalParams)
	{
		// Records an Active Directory backup entry with a fixed STATUS of "Failed", under module
		// ACTIVE_DIRECTORY and category RMP_BACKUP. ACTIVITY_OBJECT is the domain name for
		// domainId. actionId is a Long, so an id in integratedActivityIds, such as 5, is forwarded
		// to ADMP by fillAuditDetails.
		try
		{
			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();
			auditObject.put("TECHNICIAN_NAME", techName);
			auditObject.put("MODULE_ID", ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID", RMP_BACKUP);
			auditObject.put("ACTIVITY_TYPE_ID", actionId);
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS", "Failed");
			if(normalParams != null)
			{
				auditParams.put("NORMAL", normalParams);
			}
			auditObject.put("AUDIT_PARAMS", auditParams.length() == 0 ? null : auditParams);
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * To update audit details.
	 * @param rowId		The primaryKey of the row to be updated.
	 * @param status	Status to be updated
	 * @param params	Additional info to be updated.
	 */
	public static void updateAuditDetails(long rowId, String status, JSONObject params)
	{
		// Updates the activity row whose UNIQUE_ID is rowId, the id fillAuditDetails returned, and
		// does nothing when integrated with ADMP. STATUS is always overwritten. A non-null params
		// replaces the whole AUDIT_PARAMS value without merging, so callers must pass every key
		// they want kept.
		try
		{
			if(!GeneralUtil.isRMPIntegratedToADMP())
			{
				Criteria criteria = new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY, "UNIQUE_ID"), rowId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY, criteria);
				Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
				updateRow.set("STATUS", status);
				if(params != null)
				{
					updateRow.set("AUDIT_PARAMS", params);
				}
				dataObject.updateRow(updateRow);

				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * To update the first 'running' audit entry of the given activity object to 'interrupted'.
	 * @param activityObject	Activity object of the audit entry
	 */
	public static void updateRunningAuditDetails(String activityObject)
	{
		// Matches ACTIVITY_OBJECT and the status text "Running" exactly. Only the first row in the
		// fetched data object is set to "Interrupted", so other running rows for the same object
		// keep their status. The integration flag is not checked here.
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY, "ACTIVITY_OBJECT"), activityObject, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY, "STATUS"), "Running",QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY, criteria);

			//updating the status as interrupted.
			Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
			updateRow.set("STATUS", "Interrupted");

			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * To filling the audit details.
	 * @param auditObject		Audit values to be added
	 * @return					uniqueId of the inserted audit entry
	 */
	public static Long fillAuditDetails(JSONObject auditObject, boolean isADAudit)
	{
		// Starts at -1, so callers get -1 when no id is produced. That happens when the product is
		// integrated and the activity is not forwarded, when forwarding fails, or when an
		// exception is caught before the insert.
		Long uniqueId = -1L;
		try
		{
			// The credential of the current user supplies the missing DOMAIN_NAME, CLIENT_IP and
			// TECHNICIAN_NAME. When it is null, those values come only from the audit object.
			Credential cred = com.adventnet.authentication.util.AuthUtil.getUserCredential();

			//If the domain name is not already set, we get it from the Authentication API.
			//Also for Admin Audit part we dont configure the domain as for RMP Audit.
			if(!isADAudit && !auditObject.has("DOMAIN_NAME") && cred != null)
			{
				try
				{
					auditObject.put("DOMAIN_NAME", cred.getDomainName());
				}
				catch(Exception e)
				{
					LogWriter.general.info("Exception in filling domain name from AuthUtil");	
				}
			}
			
			// TECHNICIAN_NAME is filled only inside this check. If a caller sets CLIENT_IP but not
			// TECHNICIAN_NAME, the technician name stays unset.
			if(cred != null && !auditObject.has("CLIENT_IP") )
			{
				auditObject.put("CLIENT_IP", cred.getHostName());
				if (!auditObject.has("TECHNICIAN_NAME"))
				{
					auditObject.put("TECHNICIAN_NAME", cred.getLoginName());					
				}
			}

			String tblName ;
			String pkCol;
			
			// AD audits go to TECHNICIAN_AUDIT, stamped AUDIT_TIME and keyed by AUDIT_ID. Every
			// other audit goes to TECHNICIAN_ACTIVITY, stamped ACTIVITY_TIME and keyed by
			// UNIQUE_ID. Both timestamps are taken here, not supplied by the caller.
			if(isADAudit)
			{
				auditObject.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
				tblName = RMPAuditHandler.TECHNICIAN_AUDIT;
				pkCol = "AUDIT_ID";
			}
			else
			{
				tblName = RMPAuditHandler.TECHNICIAN_ACTIVITY;
				pkCol = "UNIQUE_ID";
				
				auditObject.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));

				// Only activity audits are forwarded. Failures here, such as a missing
				// ACTIVITY_TYPE_ID or a non-Long return value, are caught locally, so uniqueId
				// stays -1 and the local insert below still runs when the product is not
				// integrated.
				try
				{
					//We use the audit Id returned by ADMP.
					if(extHDTAuditHandlerMethod != null && integratedActivityIds.contains(auditObject.getLong("ACTIVITY_TYPE_ID")))
					{
						LogWriter.general.info("entered");
						uniqueId = (Long) extHDTAuditHandlerMethod.invoke(null, getAuditObjectForADMP(auditObject));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// The lock is one static object, so inserts are serialised within this JVM only. The
			// integration check is repeated inside it, and when integrated the method returns the
			// forwarded id or -1 without writing.
			synchronized(HDT_AUDIT_LOCK)	//To avoid concurrent writes, synchronizing the code.
			{
				//If Integrated with ADMP we dont add audit here. So making sure only if !isRMPIntegratedToADMP, we add audit.
				if(!GeneralUtil.isRMPIntegratedToADMP())
				{
					DataObject dataObj = DBHandler.getPersistenceObject().constructDataObject();
					
					Row newRow = new Row(tblName);
					List<String> columns = newRow.getColumns();
					// Copies only the keys that match a column name of the target table,
					// converting each value to that column's type. Keys with no column are ignored
					// and columns with no key stay unset.
					for (Iterator columnIterator = columns.iterator(); columnIterator.hasNext();)
					{
						String column = (String) columnIterator.next();
						
						if(auditObject.has(column))
						{
							Object value = MetaDataUtil.convert(auditObject.get(column), newRow.getColumnType(column));
							newRow.set(column, value);
						}
					}
					dataObj.addRow(newRow);
					
					DBHandler.getPersistenceObject().add(dataObj);

					// The generated primary key is read back from newRow after add. It becomes the
					// return value used by the update methods.
					uniqueId = Long.parseLong(newRow.get(pkCol).toString());
					
					// The key is stored in the object so updateAuditParams can attach it as
					// AUDIT_ID to every parameter row.
					auditObject.put(pkCol, uniqueId);
					
					//Further sub tables updating. Like parameters or scheduler.
					if(auditObject.has("AUDIT_PARAMS") && isADAudit)
					{
						updateAuditParams(auditObject);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return uniqueId;
	}
	
    /**
     * Turns each element of the AUDIT_PARAMS array into one ADSHDDAuditParameters row, copying
     * keys that match columns and then the parent AUDIT_ID, which the caller must already have
     * set. Example: [{SUB_CATEGORY_ID:1, PARAMETER_NAME:"dom", PARAMETER_VALUE:"7"}] gives one
     * row. Rows are saved in a single update after the loop, so a failure on any element writes
     * none of them.
     */
    public static void updateAuditParams(JSONObject auditParamsObj)
	{
		try
		{
			JSONArray auditParams = auditParamsObj.getJSONArray("AUDIT_PARAMS");
			
			WritableDataObject writableDo = new WritableDataObject();
			String tableName = "ADSHDDAuditParameters";
			String primaryKey = "AUDIT_ID";
			
			//row
			for(int i=0;i<auditParams.length();i++)
			{
				JSONObject auditObj = auditParams.getJSONObject(i);
				
				Row row = new Row(tableName);
				List<String> columns = row.getColumns();
				for(String col : columns)
				{
					if (auditObj.has(col))
					{
						Object value = MetaDataUtil.convert(auditObj.get(col), row.getColumnType(col));
						row.set(col, value);
					}
				}
				row.set(primaryKey, auditParamsObj.get(primaryKey));
				writableDo.addRow(row);
			}
			
			CommonUtil.getPersistence().update(writableDo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	/**
	 * Maps a local audit object to the form the external handler takes. ACTIVITY_TYPE_ID becomes
	 * ACTION_ID, and STATUS, ACTIVITY_OBJECT and CATEGORY_ID are required. If one is missing, the
	 * exception is printed and the partly filled object is returned. MODULE_ID, CLIENT_IP,
	 * DOMAIN_NAME, the timestamp and any HIDDEN params are not sent.
	 */
	public static JSONObject getAuditObjectForADMP(JSONObject auditObject)
	{
		JSONObject sendingObject = new JSONObject();

		try
		{
			sendingObject.put("ACTION_ID", auditObject.getLong("ACTIVITY_TYPE_ID"));

			if(auditObject.has("TECHNICIAN_NAME"))
			{
				sendingObject.put("TECHNICIAN_NAME", auditObject.get("TECHNICIAN_NAME").toString());
			}
			if(auditObject.has("OBJECT_NAME"))
			{
				sendingObject.put("OBJECT_NAME", auditObject.get("OBJECT_NAME").toString());
			}
			sendingObject.put("STATUS", auditObject.get("STATUS").toString());
			sendingObject.put("ACTIVITY_OBJECT", auditObject.get("ACTIVITY_OBJECT").toString());
			sendingObject.put("CATEGORY_ID", auditObject.getLong("CATEGORY_ID"));

			if(auditObject.has("AUDIT_PARAMS"))
			{
				// Flattens NORMAL into KEY/VALUE pairs with string values. Example: {"Count": 12}
				// becomes [{KEY:"Count", VALUE:"12"}], in whatever order keys() yields. An
				// AUDIT_PARAMS without NORMAL throws, so EXTENDED_PROPERTIES is left out.
				JSONArray extendedProperties = new JSONArray();
				JSONObject normalParams = auditObject.getJSONObject("AUDIT_PARAMS").getJSONObject("NORMAL");

				Iterator<String> keys = normalParams.keys();
				while(keys.hasNext())
				{
					String key = keys.next();

					JSONObject eachProperty = new JSONObject();
					eachProperty.put("KEY", key);
					eachProperty.put("VALUE", normalParams.get(key).toString());
					extendedProperties.put(eachProperty);
				}

				sendingObject.put("EXTENDED_PROPERTIES", extendedProperties);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		return sendingObject;
	}

	/**
	 * Replaces STATUS and AUDIT_PARAMS of the activity row with this UNIQUE_ID, and does nothing
	 * when integrated. Both keys must be present in object; a missing key throws before anything
	 * is written. AUDIT_PARAMS is stored as its JSON text.
	 */
	public static void updateAuditDetails(Long uniqueId, JSONObject object)
	{
		try
		{
			if(!GeneralUtil.isRMPIntegratedToADMP())
			{
				Criteria criteria = new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY, criteria);

				Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
				updateRow.set("STATUS", object.get("STATUS").toString());
				updateRow.set("AUDIT_PARAMS", object.get("AUDIT_PARAMS").toString());
				dataObject.updateRow(updateRow);

				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the parameter rows of one AD audit entry, left-joined to their sub-category display
	 * name and sorted by PARAM_ID ascending. The model columns follow the order of
	 * addSelectColumn: 0 sub-category id, 1 name, 2 value, 3 display name. Reordering those calls
	 * shifts the indexes used below.
	 */
	public static JSONArray getAdminAuditParams(Long uniqueId)
	{
		JSONArray returnParams = new JSONArray();
		try
		{
			String auditParamsTable = "ADSHDDAuditParameters";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(auditParamsTable));
			selectQuery.addJoin(new Join(auditParamsTable,"ADSHDDSubCategory",new String[] { "SUB_CATEGORY_ID" },new String[] { "SUB_CATEGORY_ID" },Join.LEFT_JOIN));  

			selectQuery.addSelectColumn(Column.getColumn(auditParamsTable, "SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn(auditParamsTable, "PARAMETER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(auditParamsTable, "PARAMETER_VALUE"));			

			selectQuery.addSelectColumn(Column.getColumn("ADSHDDSubCategory","DISPLAY_NAME"));

			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSHDDAuditParameters","PARAM_ID"), true));

			selectQuery.setRange(new Range(1,-1));
			Criteria criteria = new Criteria(Column.getColumn(auditParamsTable, "AUDIT_ID"), uniqueId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData  = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for(int eachParamRow = 0 ; eachParamRow < rowcount ; eachParamRow++)
			{
				String subCategoryName = model.getValueAt(eachParamRow, 3).toString();
				String parameterName = model.getValueAt(eachParamRow,1).toString();
				// PARAMETER_VALUE must be a numeric role id, like the ones mapRolesWithDomains
				// writes, because it is parsed and then resolved to a role name. A non-numeric
				// value throws, ends the loop, and the entries gathered so far are returned.
				int parameterValue = Integer.parseInt(model.getValueAt(eachParamRow,2).toString());
				JSONObject eachParam = new JSONObject();
				eachParam.put("SUB_CATEGORY_NAME", subCategoryName);
				eachParam.put("PARAMETER_NAME", parameterName);
				eachParam.put("PARAMETER_VALUE", HDTRoleHandler.getRoleName(new Long(parameterValue)));
				returnParams.put(eachParam);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnParams;
	}
	
	/**
	 * Builds one parameter entry per domain, each linking the domain name to the role under
	 * DOMAIN_VS_ROLES. Example: roleId 7 with domains "a.local" and "b.local" gives two entries,
	 * both with PARAMETER_VALUE "7". The keys match the ADSHDDAuditParameters columns that
	 * updateAuditParams copies and that getAdminAuditParams reads back. An empty domain list gives
	 * an empty array.
	 */
	public static JSONArray mapRolesWithDomains(Long roleId, ArrayList<Properties> domainDetails)
	{
		JSONArray returnResult = new JSONArray();
		try
		{
			for(int eachDomain = 0 ; eachDomain < domainDetails.size() ; eachDomain++)
			{
				JSONObject auditParam = new JSONObject();
				auditParam.put("SUB_CATEGORY_ID", DOMAIN_VS_ROLES);
				auditParam.put("PARAMETER_NAME", domainDetails.get(eachDomain).getProperty("DOMAIN_NAME"));
				auditParam.put("PARAMETER_VALUE", Long.toString(roleId));
				returnResult.put(auditParam);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnResult;
	}
}
