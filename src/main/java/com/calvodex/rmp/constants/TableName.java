package com.calvodex.rmp.constants;

/**
 * Holds the physical table names used across the product, so a rename here must match the table's
 * real name or every lookup through this constant fails. Most lines carry a NO I18N marker so the
 * string-externalisation check skips these literals; keep it on new entries.
 */
public class TableName {//NO I18N

    // Generic Table
    public static final String RMP_ES_DATA_MIGRATION_INFO 			= "RMPESDataMigrationInfo";
	/**
	 * Several constants below share a table name with another constant, so changing one value does
	 * not split the two apart; check every constant holding the same string before renaming a
	 * table.
	 */
	public final static String RMP_OBJ_CURRENT_INFO 				= "RMPObjCurrentInfo";
	public final static String RMP_OBJ_META_VER_INFO 				= "RMPObjMetaVerInfo";
	public final static String RMP_OBJ_VER_INFO 					= "RMPObjVerInfo";
	public final static String RMP_BACKUP_SETTINGS 					= "RMPBackupSettings";
	public final static String RMP_CUSTOM_ATTRIBUTES 				= "RMPCustomAttributes";
	public final static String RMP_ATTRIBUTE_DETAILS 				= "RMPAttributeDetails";
	public final static String RMP_BACKUP_DATA 						= "RMPBackupData";
	public final static String RMP_BACKUP_INFO_DASHBOARD 			= "RMPBackupInfoDashboard";
	public final static String RMP_RECOVERY_SETTINGS 				= "RMPRecoverySettings";
	public final static String RMP_OU_INFO 							= "RMPOUInfo";
	public final static String RMP_ATTRIBUTES_BACKUP_INFO 			= "RMPAttributesBackupInfo";
	public final static String RMP_BACKUP_STAT 						= "RMPBackupStat";
	public final static String RMP_PRODUCT_CONFIG                   = "RMPProductConfig";
	public final static String RMP_OBJ_RECOVERY_INFO                = "RMPObjRecoveryInfo";//NO I18N
	/**
	 * Holds the same table name as ADS_AD_ATTRIBUTES further down, so both constants always
	 * resolve to one table.
	 */
	public final static String ADS_IAM_AD_Attributes				= "ADSIAMADAttributes";//NO I18N
	public final static String ADS_AD_SYNC_OBJECTS = "ADSADSyncObjects";//NO I18N
	public final static String ADS_AD_SYNC_OBJ_ATTRIBUTES = "ADSADSyncObjAttributes";//NO I18N
	public final static String ADS_AD_SYNC_RESULTS = "ADSADSyncResults"; //NO I18N
	public final static String ADS_AD_SYNCHRONIZATION = "ADSADSynchronization";//NO I18N
	public final static String ADS_DOMAIN_CONFIGURATION                 = "ADSDomainConfiguration";//NO I18N
	public final static String ADS_DC_CONFIGURATION                 = "ADSDCConfiguration";//NO I18N
	public final static String ADS_FOREST_CONFIGURATION                 = "ADSForestConfiguration";//NO I18N
	public final static String ADS_CREDENTIALS                 = "ADSCredentials";//NO I18N
	public final static String RMP_AD_OBJECTS_INFO                  = "RMPADObjectsInfo";
	public final static String RMP_WORKFLOW_CONFIG                  = "RMPWorkflowConfiguration";
	public final static String RMP_TASK_DETAILS                     = "RMPTaskDetails";
	public final static String RMP_WORKFLOW_DETAILS                 = "RMPWorkflowDetails";
	/**
	 * Unlike most entries this name has no RMP prefix, so it cannot be found by searching for the
	 * prefix.
	 */
	public final static String RMP_SYSTEM_PARAMS                    = "SystemParams";
	public final static String RMP_OPERATION_INFO                   = "RMPOperationInfo";//NO I18N
	public final static String RMP_FULLBACKUP_INFO 					= "RMPFullBackupInfo";//NO I18N
	public final static String RMP_BACKUP_ARCHIVE_INFO               = "RMPBackupArchiveInfo";//NO I18N
	public final static String RMP_BACKUP_LIVE_STATUS               = "RMPBackupLiveStatus";//NO I18N	
	/**
	 * The value spells "Fullbackup" with a lower-case b, unlike RMP_FULLBACKUP_INFO; if the
	 * database matches names by exact case, writing it any other way names a different table.
	 */
	public final static String AZURE_FULLBACKUP_INFO 	             = "AzureFullbackupInfo";
	public final static String RMP_BACKUP_RETENTION_SETTINGS        = "RMPBackupRetentionSettings";
	/**
	 * Same value as ADS_IAM_AD_Attributes, so code using either constant reads and writes one
	 * table.
	 */
	public final static String ADS_AD_ATTRIBUTES = "ADSIAMADAttributes"; //NO I18N 
	/**
	 * The current constant points at the "New" table while the _OLD constant keeps the earlier
	 * name, so code can still reach the older table when data has to be read from it.
	 */
	public final static String RMP_RANGED_ATTRIBUTES       			= "RMPRangedAttributesNew";
    public final static String RMP_RANGED_ATTRIBUTES_OLD       		= "RMPRangedAttributes";
    /**
     * The constant has an ADS prefix but the value has none; use the value as written.
     */
    public final static String ADS_GPO_SETTING_DETAILS               = "GPOSettingDetails";
    public final static String RMP_GPO_SETTING_DETAILS              = "RMPGPOSettingDetails";
    public final static String RMP_WORKFLOW_OPERATION_INFO   = "RMPWorkflowOperationInfo";
    public final static String RMP_DOMAIN_CONFIGURATION             = "RMPDomainConfiguration";
    public final static String RMP_DOMAIN_CONTROLLERS               = "RMPDomainControllers";//NO I18N
    public final static String RMP_DC_BACKUP_INFO               		= "RMPDCBackupInfo";//NO I18N
	public final static String RMP_DC_BACKUP_SETTINGS 				= "RMPDCBackupSettings";
	public final static String RMP_DC_BACKUP_SCHEDULER 				= "RMPDCBackupScheduler";//NO I18N
	public final static String RMP_AD_SYNC_OBJECTS 					= "RMPADSyncObjects";
	public final static String RMP_AD_SYNC_OBJ_ATTRIBUTES 			= "RMPADSyncObjAttributes";
	public static final String RMP_AD_SEARCH_FILTERS 				= "RMPADSearchFilters";
	public static final String RMP_GPO_DETAILS                       = "RMPGpoDetails";
	/**
	 * Same pairing as the ranged attributes: this constant names the "New" table and
	 * RMP_GPO_LINK_ATTRIBUTES_OLD keeps the earlier one.
	 */
	public static final String RMP_GPO_LINK_ATTRIBUTES               = "RMPGPOLinkAttributesNew";
	public static final String RMP_GPO_LINK_ATTRIBUTES_OLD           = "RMPGPOLinkAttributes";
	/**
	 * The constant name is spelled NOTIFICAITON while the table is RMPNotificationSettings; the
	 * constant name is what other code refers to.
	 */
	public static final String RMP_NOTIFICAITON_SETTINGS             = "RMPNotificationSettings";
	public static final String RMP_AD_TASK_STEPS					= "RMPADTaskSteps";
	public static final String RMP_COMMON_INFO									= "RMPCommonOperationInfo";
	
	/**
	 * Starts with a lower-case letter and has no RMP prefix, so exact-case lookups must use it as
	 * written.
	 */
	public static final String EVENT_NAME_MAP										= "eventNameMap";
	
	public static final String RMP_NOTIFICATION_DATA				= "RMPNotificationData";//NO I18N
	public static final String RMP_ROLE_NOTIFICATION_MAP		= "RMPRoleNotificationMap";//NO I18N
	public static final String RMP_ACCOUNT_NOTIFICATION_MAP 	= "RMPAccountNotificationMap";//NO I18N
	
	/**
	 * The aaa and Aaa names have no RMP prefix and mix upper and lower case; keep each value
	 * exactly as written.
	 */
	public static final String AAAAUTHORIZEDROLE 					= "aaaAuthorizedRole";//NO I18N
	public static final String ADS_MAIL_SETTINGS 					= "ADSMailSettings";//NO I18N
	public static final String AAAPASSWORD							= "AaaPassword";//NO I18N
	public static final String AAAACCOUNT							= "AaaAccount";//NO I18N
	public static final String AAAUSERSTATUS             			= "AaaUserStatus";//NO I18N
	public static final String AAAACCOUNTSTATUS          			= "AaaAccountStatus";//NO I18N
	public static final String AAALOGIN                  			= "AaaLogin";//NO I18N
	public static final String AAAUSER                   			= "AaaUser";//NO I18N
	public static final String AAAACCSESSION             			= "AaaAccSession";//NO I18N
	public static final String AAAACCHTTPSESSION             		= "AaaAccHttpSession";//NO I18N
	
	public static final String RMP_RECOVERY_TRACK_INFO              = "RMPRecoveryTrackInfo";//NO I18N
	public static final String RMP_LOGIN_TRACK_INFO           		= "RMPLoginTrackInfo";//NO I18N
	public static final String RMP_PRODUCT_CONFIGURATIONS 			= "RMPProductConfigurations";//NO I18N
	public static final String RMP_DATA_MIGRATION_INFO	 			= 	"RMPDataMigrationInfo";//NO I18N
	public static final String ADS_AGENT_CONFIGURATION = "ADSAgentConfiguration";//NO I18N
	
	/** Tables relating to BMR Backup */
	public static final String BMR_BACKUP_STORAGE = "BMRBackupStorage";//NO I18N
	public static final String BMR_BACKUP_SCHEDULE = "BMRBackupSchedule";//NO I18N
	public static final String BMR_TOTAL_BACKUP_DETAILS = "BMRTotalBackupDetails";//NO I18N
	public static final String BMR_INDIVIDUAL_BACKUP_DETAILS = "BMRIndividualBackupDetails";//NO I18N
	public static final String BMR_INDIVIDUAL_RESTORE_DETAILS = "BMRIndividualRestoreDetails";//NO I18N
	public static final String BMR_INCREMENTAL_BACKUP_DETAILS = "BMRIncrementalBackupDetails";//NO I18N
	public static final String BMR_DOMAIN_DETAILS = "BMRDomainDetails";//NO I18N
	public static final String BMR_DOMAIN_CONTROLLERS ="BMRDomainControllers";//NO I18N
	
	//GPO Error Details
	public static final String GPO_ERROR_DETAILS = "GPOErrorDetails"; //NO I18N
	
	//GPO Settings Data
	public static final String RMP_GPO_SETTINGS_DATA = "RMPGPOSettingsData"; //NO I18N
	
	/** Tables relating to Virtualization */
	public static final String RMP_VIRTUAL_SERVER_DETAILS = "RMPVirtualServerDetails"; //NO I18N
	public static final String RMP_VSPHERE_DETAILS = "RMPVSPHEREDetails"; //NO I18N
	public static final String RMP_VM_DETAILS = "RMPVMDetails"; //NO I18N
	public static final String RMP_VIRTUAL_BACKUP_SCHEDULE = "RMPVirtualBackupSchedule"; //NO I18N
	public static final String RMP_VIRTUAL_BACKUP_OBJECTS = "RMPVirtualBackupObjects"; //NO I18N
	public static final String RMP_VIRTUAL_BACKUP_OPERATION = "RMPVirtualBackupOperation"; //NO I18N
	public static final String RMP_VIRTUAL_BACKUP_STEPS = "RMPVirtualBackupSteps"; //NO I18N
	public static final String RMP_VM_BACKEDUP_DETAILS = "RMPVMBackedupDetails"; //NO I18N
	public static final String RMP_STORAGE_REPOSITORY="RMPStorageRepository";//NO I18N
	public static final String RMP_OBJECT_CHANGE_DETAILS = "RMPObjectChangeDetails";//NO I18N
	public static final String RMP_VM_RESTORE = "RMPVMRestore"; //NO I18N
	/**
	 * Entirely lower case, unlike most names here, so exact-case matching must use it as written.
	 */
	public static final String RMP_LIVE_MIGRATE_VMS_LIST = "rmplivemigratevmslist"; //NO I18N
	public static final String RMP_VMS_RESTORED_LIST = "RMPVMsRestoredList"; //NO I18N	
	public static final String RMP_VIRTUAL_RESTORE_STEPS = "RMPVirtualRestoreSteps"; //NO I18N
	public static final String RMP_VMWARE_HOST_EVC_LEVELS = "RMPVMwareHostEVCLevels"; //NO I18N
	public static final String RMP_FILE_LEVEL_RESTORE_LIST = "RMPFileLevelRestoreList"; //NO I18N
	public static final String RMP_VIRTUAL_ENVIRONMENT_DETAILS="RMPVirtualEnvironmentDetails";//NO I18N
	public static final String RMP_DATABASEBACKEDUPDETAILS="RMPDatabaseBackedupDetails";//NO I18N
	/**
	 * Entirely lower case, like the two VM list tables.
	 */
	public static final String ADS_ACTIONS="adsactions";//NO I18N
	public static final String RMP_NFS_SERVERS = "RMPNFSServers"; //NO I18N
	/**
	 * Entirely lower case, like rmplivemigratevmslist.
	 */
	public static final String RMP_INSTANT_RECOVERY_VM_LIST = "rmpinstantrecoveryvmlist"; //NO I18N
	/**
	 * The value ends in upper-case MAP, not Map as other mapping tables do.
	 */
	public static final String RMP_NFS_DS_MAP = "RMPNFSDSMAP"; //NO I18N
	public static final String RMP_VM_MIGRATION_DETAILS = "RMPVMMigrationDetails"; //NO I18N
	public static final String RMP_VIRTUAL_MIGRATION_STEPS = "RMPVirtualMigrationSteps"; //NO I18N
	
	/* Technician Tables */
	public static final String RMP_GROUP_BASED_DELEGATION = "RMPGroupBasedDelegation";//NO I18N 
	public static final String RMP_TECHNICIAN_DELEGATED_ROLES = "RMPTechnicianDelegatedRoles";//NO I18N 
	public static final String RMP_O365_TECH_DELEGATED_ROLES = "RMPO365TechDelegatedRoles";//NO I18N 
	public static final String LOGIN_ID_VS_RMP_GROUP_MAPPING = "LoginIdVsRMPgroupMapping";//NO I18N 
	
	//O365 Tables
	public static final String RMP_O365_ACCOUNT_CONFIGURATION	= "RMPO365AccountConfiguration";//NO I18N
	public static final String RMP_O365_END_POINT_URI_DETAILS	= "RMPO365EndPointUriDetails";//NO I18N
	public static final String RMP_O365_MAILBOXES				= "RMPO365Mailboxes";//NO I18N
	public static final String RMP_O365_GROUP_LINKS				= "RMPO365GroupLinks";//NO I18N
	public static final String RMP_O365_MAILBOX_FOLDERS			= "RMPO365MailboxFolders";//NO I18N
	public static final String RMP_O365_BACKUP_SCHEDULE	 		= "RMPO365BackupSchedule";//NO I18N
	public static final String RMP_O365_BACKUP_AUTOMATION_SETTINGS	= "RMPO365BackupAutomationSettings";//NO I18N
	public static final String RMP_O365_BACKUP_OBJECTS			= "RMPO365BackupObjects";//NO I18N
	public static final String RMP_O365_BACKUP_OPERATION		= "RMPO365BackupOperation";//NO I18N
	public static final String RMP_O365_BACKUP_STEPS			= "RMPO365BackupSteps";//NO I18N
	public static final String RMP_O365_RESTORE_OPERATION		= "RMPO365RestoreOperation";//NO I18N
	public static final String RMP_O365_EXPORT_OPERATION		= "RMPO365ExportOperation";//NO I18N
	public static final String RMP_O365_EXPORT_STEPS			= "RMPO365ExportSteps";//NO I18N
	public static final String RMP_O365_EXPORT_OBJECTS			= "RMPO365ExportObjects";//NO I18N
	public static final String RMP_O365_EXPORT_MAILBOX_FOLDERS	= "RMPO365ExportMailboxFolders";//NO I18N
	public static final String RMP_O365_RESTORE_STEPS			= "RMPO365RestoreSteps";//NO I18N
    public static final String RMP_O365_MAILBOXES_TO_BE_DELETED = "RMPO365MailboxesToBeDeleted";//NO I18N
    public static final String RMP_O365_RESTAPI_DETAILS				= "RMPO365RestAPIDetails";//NO I18N
    
    // Exchange table
    public static final String RMP_EXCHANGE_SERVERS = "RMPExchangeServers";			//No I18N
    public static final String RMP_EXCHANGE_CONFIGURATION = "RMPExchangeConfiguration";	//No I18N
    
    // Elasticsearch tables
    public static final String RMP_ES_CLUSTER_SETTINGS = "RMPESClusterSettings";		//No I18N
    public static final String RMP_ES_NODES_DETAILS = "RMPESNodesDetails";				//No I18N
    public static final String RMP_ES_DATA_PATHS = "RMPESDataPaths";					//No I18N
    public static final String RMP_ES_REPOSITORY_MIGRATION = "RMPESRepositoryMigration";//No I18N
    public static final String RMP_ES_INDEX_VERSIONS = "RMPESIndexVersions";			//No I18N
    public static final String RMP_ES_OLD_DATA_DETAILS = "RMPESOldDataDetails";			//No I18N
    
    // HDD Audit Tables
    public static final String ADS_HDD_AUDIT_DETAILS 	 = "ADSHDDAuditDetails";		//NO I18N
    public static final String ADS_HDD_AUDIT_PARAMETERS  = "ADSHDDAuditParameters";		//NO I18N
    public static final String RMP_HDT_ACTIVITY_DETAILS	= "RMPHDTActivityDetails";//NO I18N
    public static final String RMP_MODULES				= "RMPModules";//NO I18N
    public static final String RMP_HDT_ACTIVITY_CATEGORIES   	= "RMPHDTActivityCategories";//NO I18N
    public static final String RMP_HDT_ACTIVITY_TYPES	= "RMPHDTActivityTypes";//NO I18N
    public static final String RMP_INTEGRATION_PARAMS="RMPIntegrationParams";			//No I18N

    /**
     * The constant says AD_PREFERENCE but the value names a GPO table; search by the value when
     * tracing where this table is used.
     */
    public final static String RMP_AD_PREFERENCE_DETAILS ="RMPGPOPreferenceDetails"; //NO I18N
    public final static String RMP_AD_PREFERENCE_DATA ="RMPGPOPreferenceData"; //NO I18N
    
    // Cross product tables
	public static final String ADMP_USERS_ROLE_MAPPING	= "ADMPUsersRoleMapping";
	
	//SP Tables
	public static final String RMP_SP_BACKUP_STEPS 			= "RMPSPBackupSteps";//NO I18N
	public static final String RMP_SP_RESTORE_STEPS 			= "RMPSPRestoreSteps";//NO I18N
	/**
	 * Backup and restore sub-steps share the single table RMPSPOperationSubSteps, so rows for both
	 * kinds of operation end up in it together.
	 */
	public static final String RMP_SP_BACKUP_SUB_STEPS 			= "RMPSPOperationSubSteps";//NO I18N
	/**
	 * Same value as RMP_SP_BACKUP_SUB_STEPS; both constants point at one table.
	 */
	public static final String RMP_SP_RESTORE_SUB_STEPS 			= "RMPSPOperationSubSteps";//NO I18N
	public static final String RMP_SP_CHANGE_TOKENS 			= "RMPSPChangeTokens";//NO I18N
	public static final String RMP_SP_BACKUP_OPERATIONS 		= "RMPSPBackupOperations";//NO I18N
	public static final String RMP_SP_CONFIGURATION	 			= "RMPSPConfiguration";//NO I18N
	public static final String RMP_SP_SITES 					= "RMPSPSites";//NO I18N
	public static final String RMP_SP_SITE_COLLECTIONS 			= "RMPSPSiteCollections";//NO I18N
	public static final String RMP_SP_BACKUP_JOBS 				= "RMPSPBackupJobs";//NO I18N
	public static final String RMP_SP_BACKUP_OBJECTS 			= "RMPSPBackupObjects";//NO I18N
	public static final String RMP_SP_RESTORE_OPERATION 		= "RMPSPRestoreOperation";//NO I18N
	public static final String RMP_SP_CONFIGURATION_SETTINGS	= "RMPSPConfigurationSettings";//NO I18N
	
	// MEtracker Tables
	public static final String RMP_METRACK_DATA = "RMPMETrackData";//NO I18N
	public static final String AZURE_TENANT_CONFIGURATION = "AzureTenantConfiguration";//NO I18N
	
	// Internationalisation
	public static final String ADS_USER_VS_LOCALE = "ADSUserVsLocale";//NO I18N
	public static final String ADS_LOCALE_DETAILS = "ADSLocaleDetails";//NO I18N
	public static final String RMP_PERSONALIZE_DETAILS = "RMPPersonalizeDetails";//NO I18N
	public static final String RMP_AZURE_STORAGE = "RMPAzureStorage";//NO I18N
	/**
	 * The constant says USER_TYPE but the value is RMPUserVsType.
	 */
	public static final String RMP_USER_TYPE = "RMPUserVsType";
	
	// AD Plugin
	public static final String RMP_AD_TECHNICIAN_INFO = "RMPADTechnicianInfo";//NO I18N (To Store Delegated User Info)
    
	//G Suite Tables
	public static final String RMP_GSUITE_ACCOUNT_CONFIGURATION		= "RMPGSuiteAccountConfiguration";//NO I18N
	public static final String RMP_GSUITE_USERS						= "RMPGSuiteUsers";//NO I18N
	public static final String RMP_GSUITE_BACKUP_SCHEDULE	 		= "RMPGSuiteBackupSchedule";//NO I18N
	public static final String RMP_GSUITE_BACKUP_AUTOMATION_SETTINGS= "RMPGSuiteBackupAutomationSettings";//NO I18N
	public static final String RMP_GSUITE_BACKUP_OBJECTS			= "RMPGSuiteBackupObjects";//NO I18N
	public static final String RMP_GSUITE_BACKUP_OPERATION			= "RMPGSuiteBackupOperation";//NO I18N
	public static final String RMP_GSUITE_BACKUP_STEPS				= "RMPGSuiteBackupSteps";//NO I18N
	public static final String RMP_GSUITE_BACKUP_WARNINGS			= "RMPGSuiteBackupWarnings";//NO I18N
	public static final String RMP_GSUITE_BACKED_UP_OBJECTS			= "RMPGSuiteBackedUpObjects";//NO I18N
	public static final String RMP_GSUITE_TEMP_BACKUP_OBJ			= "RMPGSuiteTempBackupObj";//NO I18N
	
	public static final String RMP_GSUITE_RESTORE_OPERATION			= "RMPGSuiteRestoreOperation";//NO I18N
	public static final String RMP_GSUITE_RESTORE_STEPS				= "RMPGSuiteRestoreSteps";//NO I18N
	public static final String RMP_GSUITE_TEMP_RESTORE_OBJ			= "RMPGSuiteTempRestoreObj";//NO I18N
	
	//OneDrive
	public static final String RMP_WD_ACCOUNT_CONFIGURATION		= "RMPWDAccountConfiguration";//NO I18N
	public static final String RMP_WD_USERS						= "RMPWDUsers";//NO I18N
	public static final String RMP_WD_BACKUP_SCHEDULES	 		= "RMPWDBackupSchedules";//NO I18N
	public static final String RMP_WD_BACKUP_OBJECTS= "RMPWDBackupObjects";//NO I18N
	public static final String RMP_WD_BACKUP_OPERATIONS			= "RMPWDBackupOperations";//NO I18N
	public static final String RMP_WD_BACKUP_STEPS			= "RMPWDBackupSteps";//NO I18N
	
	public static final String RMP_WD_RESTORE_OPERATIONS			= "RMPWDRestoreOperations";//NO I18N
	public static final String RMP_WD_RESTORE_STEPS				= "RMPWDRestoreSteps";//NO I18N
	public static final String RMP_WD_BACKED_UP_OBJECTS			= "RMPWDBackedUpObjects";//NO I18N
	public static final String RMP_WD_CHANGE_TOKENS			= "RMPWDChangeTokens";//NO I18N
	public static final String RMP_WD_TEMP_RESTORE_OBJ			= "RMPWDTempRestoreObj";//NO I18N
	public static final String RMP_WD_BACKUP_WARNINGS			= "RMPWDBackupWarnings";//NO I18N
	
	public static final String RMP_BACKUP_AUTOMATION_POLICY		= "RMPBackupAutomationPolicy";//NO I18N
	public static final String RMP_EXCHANGE_BACKUP_VS_AUTO_POLICY	= "RMPExchangeBackupVsAutoPolicy";//NO I18N
	public static final String RMP_EXCHANGE_POLICY_VS_MAILBOX		= "RMPExchangePolicyVsMailbox";//NO I18N
	public static final String RMP_SHAREPOINT_BACKUP_VS_AUTO_POLICY= "RMPSharePointBackupVsAutoPolicy";//NO I18N
	public static final String RMP_SHAREPOINT_POLICY_VS_SITE= "RMPSharePointPolicyVsSite";//NO I18N
	public static final String RMP_BACKUP_AUTOMATION_CONDITION_DETAILS= "RMPBackupAutomationConditionDetails";//NO I18N
	public static final String RMP_BACKUP_AUTOMATION_FIELDS= "RMPBackupAutomationFields";//NO I18N
	/**
	 * The value spells AUtomation with a capital U, unlike the rest of this group; copy it
	 * exactly.
	 */
	public static final String RMP_BACKUP_AUTOMATION_MODULES= "RMPBackupAUtomationModules";//NO I18N
	public static final String RMP_BACKUP_AUTOMATION_CONDITION_SINGLE_VALUES= "RMPBackupAutomationConditionSingleValues";//NO I18N
	public static final String RMP_BACKUP_AUTOMATION_CONDITION_MULTI_VALUES= "RMPBackupAutomationConditionMultiValues";//NO I18N
	/**
	 * The constant leaves out BACKUP but the value includes it.
	 */
	public static final String RMP_AUTOMATION_POLICY_AUDIT	= "RMPBackupAutomationPolicyAudit";//NO I18N
	public static final String RMP_BACKUP_AUTOMATION_MODULE_VS_FIELD= "RMPBackupAutomationModuleVsField";//NO I18N
	
	//Bitlocker
	public static final String RMP_BITLOCKER_ATTRIBUTES= "RMPBitLockerAttribute";//NO I18N 
}
