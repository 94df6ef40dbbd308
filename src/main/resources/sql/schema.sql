-- The program's database schema (PostgreSQL), applied by the persistence layer when it starts on an empty
-- database. Every table and column the code names, with types from what the code stores and reads. Names are
-- unquoted, as the code spells them (PostgreSQL folds them to lower case). A bigserial column is the id that
-- the persistence layer fills for a new row.
--
-- Per-domain and per-job tables (RMPObjCurrentInfo_<domain>, AzureObjCurrentData_<tenant>,
-- RMPGSuiteTempBackupObj_<backup>...) are made at run time by DBUtil.createTableCopy from the table of the
-- same name without the suffix; those templates are below. The AD ones are the Domain_wise_Split rows of
-- RMPProductConfigurations (seeded at the end), in the order DomainTablesUtil creates them.

CREATE TABLE AaaAccount (
    ACCOUNT_ID bigserial,
    LOGIN_ID bigint,
    SERVICE_ID bigint,
    PRIMARY KEY (ACCOUNT_ID)
);

CREATE TABLE AaaAccountStatus (
    ACCOUNT_ID bigint,
    STATUS text
);

CREATE TABLE AaaLogin (
    LOGIN_ID bigserial,
    DOMAINNAME text,
    NAME text,
    USER_ID bigint,
    PRIMARY KEY (LOGIN_ID)
);

CREATE TABLE AaaPamConf (
    EXECORDER integer,
    PAMMODULE_ID bigint,
    SERVICE_ID bigint
);

CREATE TABLE AaaPamModule (
    NAME text,
    PAMMODULE_ID bigint
);

CREATE TABLE AaaPamModuleOption (
    PAMMODULE_ID bigint
);

CREATE TABLE AaaPassword (
    ACCOUNT_ID bigint,
    ALGORITHM text,
    PASSWORD text
);

CREATE TABLE AaaPasswordStatus (
    ACCOUNT_ID bigint,
    STATUS text
);

CREATE TABLE AaaService (
    NAME text,
    SERVICE_ID bigint
);

CREATE TABLE AaaUser (
    USER_ID bigserial,
    FIRST_NAME text,
    FULL_NAME text,
    PRIMARY KEY (USER_ID)
);

CREATE TABLE AaaUserStatus (
    STATUS text,
    USER_ID bigint
);

CREATE TABLE ADMPActionDetails (
    ACTION_ID bigint,
    ACTION_NAME text
);

CREATE TABLE ADMPUsersPersonal (
    ADMP_SESSION_LOGIN_PWD text,
    DATE_FORMAT text,
    LOGIN_ID bigint,
    TIME_FORMAT text,
    TIME_ZONE text
);

CREATE TABLE ADMPUsersRoleMapping (
    ADMP_DOMAIN_NAME text,
    LOGIN_ID bigint,
    USER_CREDENTIAL text
);

CREATE TABLE ADMPUsersWAADAccDetailsMapping (
    LOGIN_ID bigint,
    WAAD_TENANT_ID text
);

CREATE TABLE ADSActions (
    ACTION_ID bigint,
    ACTION_NAME text,
    ACTION_TYPE_ID integer,
    DISPLAY_NAME text,
    PARENT_ACTION_ID bigint,
    PRIORITY integer
);

CREATE TABLE ADSActionTypes (
    TYPE_ID bigint,
    TYPE_NAME text
);

CREATE TABLE ADSADSyncObjAttributes (
    ATTRIBUTE_NAME text,
    OBJECT_ID bigint
);

CREATE TABLE ADSADSyncObjects (
    BASE_DN text,
    DOMAIN_ID bigint,
    IS_RANGED boolean,
    LDAP_FILTER text,
    OBJECT_ID bigint,
    OBJECT_TYPE text,
    PARENT_OBJECT_ID bigint,
    SEARCH_FLAGS bigint
);

CREATE TABLE ADSADSyncResults (
    BASE_DN text,
    COOKIE_DC_NAME text,
    OBJECT_TYPE text
);

CREATE TABLE ADSAgentConfiguration (
    AGENT_DISPLAY_NAME text,
    AGENT_GUID text,
    AGENT_LOCATION text,
    AGENT_NAME text,
    AGENT_VERSION integer,
    REMCOM_WAIT_TIME integer,
    RESTART_WAIT_TIME integer
);

CREATE TABLE ADSAgentWorkstationAudit (
    COMPLETED_TIME bigint,
    IS_SUCCESS boolean,
    MACHINE_NAME text,
    STATUS_MESSAGE text
);

CREATE TABLE ADSBlockUserConfig (
    BLOCKING_DURATION bigint,
    IS_ENABLED boolean,
    MAX_ATTEMPTS bigint,
    RESET_TIME bigint
);

CREATE TABLE ADSContainerVsComponent (
    COMPONENT_ID bigint,
    CONTAINER_ID bigint
);

CREATE TABLE ADSCredentials (
    CREDENTIAL_ID bigserial,
    PASSWORD text,
    USER_NAME text,
    PRIMARY KEY (CREDENTIAL_ID)
);

CREATE TABLE ADSDCConfiguration (
    DOMAIN_CONTROLLER_NAME text,
    DOMAIN_ID bigint,
    MESSAGE text,
    PRIORITY_ID bigint
);

CREATE TABLE ADSDomainConfiguration (
    DOMAIN_ID bigserial,
    ADMIN_STATUS integer,
    CONFIGURATION_NAMING_CONTEXT text,
    CREDENTIAL_ID bigint,
    DEFAULT_NAMING_CONTEXT text,
    DOMAIN_DNS_NAME text,
    DOMAIN_DNS_ZONES text,
    DOMAIN_FLAT_NAME text,
    DOMAIN_FUNCTIONAL_LEVEL text,
    DOMAIN_NAME text,
    FOREST_ID bigint,
    IS_AUTHENTICATION_REQUIRED text,
    IS_AUTO_DC_SWITCHING boolean,
    IS_DEFAULT_DOMAIN text,
    IS_LDAP_SSL_ENABLED boolean,
    STATUS_MESSAGE text,
    PRIMARY KEY (DOMAIN_ID)
);

CREATE TABLE ADSForestConfiguration (
    FOREST_ID bigserial,
    FOREST_DNS_ZONES text,
    FOREST_NAME text,
    SCHEMA_NAMING_CONTEXT text,
    PRIMARY KEY (FOREST_ID)
);

CREATE TABLE ADSHDDAuditActions (
    AUDIT_ACTION_ID bigint,
    AUDIT_ACTION_NAME text
);

CREATE TABLE ADSHDDAuditDetails (
    AUDIT_ID bigserial,
    AUDIT_ACTION_ID bigint,
    AUDIT_TIME timestamp,
    CATEGORY_ID bigint,
    MANAGED_ON text,
    TECHNICIAN_NAME text,
    UNIQUE_ID bigint,
    PRIMARY KEY (AUDIT_ID)
);

CREATE TABLE ADSHDDAuditParameters (
    AUDIT_ID bigint,
    PARAMETER_NAME text,
    PARAMETER_VALUE text,
    PARAM_ID bigint,
    SUB_CATEGORY_ID bigint
);

CREATE TABLE ADSHDDCategory (
    CATEGORY_ID bigint,
    CATEGORY_NAME text
);

CREATE TABLE ADSHDDSubCategory (
    DISPLAY_NAME text,
    SUB_CATEGORY_ID bigint
);

CREATE TABLE ADSIAMADAttributes (
    ATTRIB_ID bigserial,
    ATTRIB_NAME text,
    DATA_HANDLER_TYPE text,
    DATA_TYPE text,
    DISPLAY_NAME text,
    IS_CUSTOM boolean,
    IS_MULTI_VALUED boolean,
    OBJECT_TYPE integer,
    PRIMARY KEY (ATTRIB_ID)
);

CREATE TABLE ADSLayout (
    LAYOUT_GROUP_ID bigint,
    LAYOUT_ID bigserial,
    LAYOUT_NAME text,
    USER_ID bigint,
    PRIMARY KEY (LAYOUT_ID)
);

CREATE TABLE ADSLayoutContainers (
    CONTAINER_ID bigint,
    CONTAINER_NAME text,
    WIDTH bigint
);

CREATE TABLE ADSLayoutLHS (
    LAYOUT_ID bigint,
    PRIORITY_ID bigint,
    TAB_ID bigint
);

CREATE TABLE ADSLayoutModules (
    DATA_PROVIDER_CLASS text,
    GENERATOR_CLASS text,
    MODULE_ID bigint
);

CREATE TABLE ADSLayoutTabs (
    LAYOUT_ID bigint,
    TAB_ID bigserial,
    TAB_NAME text,
    PRIMARY KEY (TAB_ID)
);

CREATE TABLE ADSLocaleDetails (
    COUNTRY text,
    DISPLAY_NAME text,
    LANGUAGE text,
    LOCALE_ID bigint
);

CREATE TABLE ADSMailSettings (
    CONNECTION_SECURITY_ID integer,
    FROM_ADDRESS text,
    PASSWORD text,
    PORT integer,
    SERVER_NAME text,
    TO_ADDRESS text,
    USER_NAME text
);

CREATE TABLE ADSMAuditAttribs (
    ATTRIB_ID bigint,
    AUDIT_ID bigint
);

CREATE TABLE ADSMAuditDetails (
    AUDIT_ID bigserial,
    ACTION_CATEGORY text,
    ACTION_NAME text,
    AUDIT_TIME bigint,
    CLIENT_ID text,
    LOGIN_ID bigint,
    MODULE_NAME text,
    REPORT_ID integer,
    REQUEST_ID bigint,
    TECHNICIAN_NAME text,
    PRIMARY KEY (AUDIT_ID)
);

CREATE TABLE ADSMAuditObjProps (
    OBJECT_ID bigint,
    PROP_DISP_NAME text,
    PROP_LDAP_NAME text,
    PROP_VALUE text
);

CREATE TABLE ADSMAuditObjs (
    OBJECT_ID bigserial,
    AUDIT_ID bigint,
    AUDIT_TIME bigint,
    AUDIT_TYPE text,
    FOLDER_INDEX bigint,
    IS_WORKFLOW_MODE boolean,
    OBJECT_DOMAIN text,
    OBJECT_NAME text,
    STATUS integer,
    TEMPLATE_CATEGORY_ID bigint,
    USER_INDEX bigint,
    PRIMARY KEY (OBJECT_ID)
);

CREATE TABLE ADSModuleVsComponent (
    COMPONENT_DISPLAY_NAME text,
    COMPONENT_ID bigint,
    COMPONENT_NAME text,
    CRITERIA_COLUMN text,
    MODULE_ID bigint,
    MODULE_TABLE_NAME text,
    REQUIRED_COLUMN text
);

CREATE TABLE ADSMWAADDomainConfiguration (
    O365_ACCOUNT_ID bigint,
    O365_TENANT text
);

CREATE TABLE ADSProductParams (
    PARAM_NAME text,
    PARAM_VALUE text,
    PRODUCT_ID bigint
);

CREATE TABLE ADSProductSettings (
    IS_INTEGRATED boolean,
    PORT_NUMBER text,
    PROTOCOL text,
    SERVER_NAME text
);

CREATE TABLE ADSProxySettings (
    PASSWORD text,
    PORT text,
    SERVER_NAME text,
    USER_NAME text
);

CREATE TABLE ADSPUMAudit (
    BUILD_NO text,
    PATCH_NO text,
    PRODUCT_ID bigint,
    STATUS boolean,
    UPDATED_TIME bigint
);

CREATE TABLE ADSRoboUpdateManager (
    RUM_ID bigint
);

CREATE TABLE ADSRoles (
    ROLE_ID bigserial,
    ROLE_DESCRIPTION text,
    ROLE_NAME text,
    PRIMARY KEY (ROLE_ID)
);

CREATE TABLE ADSRoleVsActions (
    ACTION_ID bigint,
    ROLE_ID bigint
);

CREATE TABLE ADSSecretKeys (
    SECRET_VALUE text
);

CREATE TABLE ADSTabVsContainer (
    CONTAINER_ID bigint,
    IS_HEADER boolean,
    PRIORITY_ID bigint,
    TAB_ID bigint,
    X_COORDINATE text,
    Y_COORDINATE text
);

CREATE TABLE ADSTechnicianDelegatedRoles (
    DOMAIN_NAME text,
    ROLE_ID bigint,
    USER_ID bigint
);

CREATE TABLE ADSTFAModeParams (
    PARAM_NAME text,
    PARAM_VALUE text
);

CREATE TABLE ADSTFAProviderModes (
    ENABLED boolean,
    IS_PRIMARY boolean,
    MODE_NAME text
);

CREATE TABLE ADSUsersBadLoginStatus (
    BAD_LOGIN_COUNT integer,
    BLOCKING_STATUS integer DEFAULT 0,
    DOMAIN_NAME text,
    FIRST_BAD_LOGIN_TIME timestamp,
    LAST_BAD_LOGIN_TIME timestamp,
    LOGIN_NAME text
);

CREATE TABLE ADSUserVsLocale (
    LOCALE_ID bigint,
    USER_ID bigint
);

CREATE TABLE AzureAttributes (
    ATTRIBUTE_ID integer,
    DISPLAY_NAME text,
    INTERNAL_NAME text,
    OBJECT_TYPE integer,
    READ_ONLY boolean,
    TYPE integer
);

CREATE TABLE AzureBackupSchedules (
    BACKUP_TYPE integer,
    SCHEDULER_ID bigint,
    TENANT_ID bigint
);

CREATE TABLE AzureBackupSettings (
    ARCHIVE_REPOSITORY_ID bigint,
    EXCLUDE_DYNAMIC_GROUP_MEMBER boolean,
    FULL_BACKUP_FREQUENCY integer,
    FULL_BACKUP_MASK text,
    FULL_TIMINGS text,
    INCREMENTAL_BACKUP_FREQUENCY integer,
    INCREMENTAL_BACKUP_MASK text,
    INCREMENTAL_TIMINGS text,
    IS_ENABLED boolean,
    NEXT_SYNC_TIME text,
    REPOSITORY_ID bigint,
    TENANT_ID bigint,
    WEEKLY_FULL_MASK text,
    WEEKLY_INCREMENTAL_MASK text
);

CREATE TABLE AzureDeltaLinks (
    BACKUP_ENTITY text,
    DELTA_LINK text,
    TENANT_ID bigint
);

CREATE TABLE AzureFullbackupInfo (
    BACKUP_TYPE integer,
    DOMAIN_ID bigint,
    FULLBACKUP_ID bigint,
    OPERATION_ID bigint,
    STATUS integer DEFAULT 1
);

CREATE TABLE AzureObjCurrentData (
    OBJECT_ID bigserial,
    BACKUP_ID bigint,
    CHANGE_DATA text,
    CHANGE_MASK bytea,
    CHANGE_TYPE integer,
    DELETED_TIME text,
    IS_ENABLED boolean,
    OBJECT_GUID text,
    OBJECT_NAME text,
    OBJECT_TYPE integer,
    PRIMARY KEY (OBJECT_ID)
);

CREATE TABLE AzureObjectWiseCounts (
    ENABLED_COUNT integer,
    OBJECT_TYPE integer,
    TENANT_ID bigint,
    TRACKED_COUNT integer
);

CREATE TABLE AzureOperations (
    OPERATION_ID bigserial,
    DURATION bigint,
    INITIATOR text,
    OBJECT_COUNT bigint,
    OPERATION_DETAILS text,
    OPERATION_TYPE integer,
    START_TIME timestamp,
    STATUS integer,
    STATUS_MSG text,
    TENANT_ID bigint,
    PRIMARY KEY (OPERATION_ID)
);

CREATE TABLE AzureRelationsCurrentData (
    BACKUP_ID bigint,
    BACKWARD_OBJECT_ID bigint,
    BACKWARD_OBJECT_NAME text,
    FORWARD_OBJECT_ID bigint,
    FORWARD_OBJECT_NAME text,
    RELATION_CHANGE_TYPE text,
    RELATION_TYPE text
);

CREATE TABLE AzureTenantConfiguration (
    TENANT_ID bigserial,
    IS_BACKUP_CONFIGURED boolean,
    O365_ACCOUNT_ID bigint,
    PRIMARY KEY (TENANT_ID)
);

CREATE TABLE BMRDomainControllers (
    DC_ID bigint,
    DOMAIN_ID bigint,
    IS_LICENSED integer,
    OBJECT_TYPE text
);

CREATE TABLE BMRIndividualRestoreDetails (
    DC_ID bigint,
    RESTORE_TYPE integer,
    STATUS integer
);

CREATE TABLE BMRTotalBackupDetails (
    DC_ID bigint,
    DOMAIN_ID bigint,
    FB_COUNT integer,
    IB_COUNT integer
);

CREATE TABLE Calendar (
    DATE_OF_MONTH integer,
    DAY_OF_WEEK integer,
    REPEAT_FREQUENCY text,
    SCHEDULE_ID bigint,
    TIME_OF_DAY bigint,
    UNIT_OF_TIME text
);

CREATE TABLE Default_Task_Input (
    INSTANCE_ID bigint,
    VARIABLE_NAME text,
    VARIABLE_VALUE text
);

CREATE TABLE GoogleAppsAuthConfig (
    USER_ID text
);

CREATE TABLE GPOSettingDetails (
    DISPLAY_NAME text,
    IS_MULTIVALUE boolean,
    POLICY_NAME text,
    SETTING_ID integer
);

CREATE TABLE LoginIdVsRMPgroupMapping (
    GROUP_ID bigint,
    LOGIN_ID bigint,
    OBJECT_GUID text
);

CREATE TABLE O365AccountConfiguration (
    ACCOUNT_NAME text,
    AZURE_ENVIRONMENT integer,
    O365_ACCOUNT text,
    O365_ACCOUNT_ID bigint,
    PASSWORD text
);

CREATE TABLE O365RestAPIDetails (
    APPLICATION_ID text,
    APPLICATION_SECRET text,
    O365_ACCOUNT_ID bigint
);

CREATE TABLE Periodic (
    SCHEDULE_ID bigint,
    TIME_PERIOD bigint,
    UNIT_OF_TIME text
);

CREATE TABLE RMPActionsMappingTable (
    ADMP_ACTION_ID bigint,
    RMP_ACTIVITY_ID bigint
);

CREATE TABLE RMPADObjectsInfo (
    COUNT_DELETED integer,
    COUNT_DISABLED text,
    COUNT_INITIAL integer,
    COUNT_TRACKED integer,
    DOMAIN_ID bigint,
    OBJECT_TYPE integer
);

CREATE TABLE RMPADSearchFilters (
    ATTR_ID bigint,
    ATTR_NAME text,
    IS_SCHEMA_ATTR boolean
);

CREATE TABLE RMPADTaskSteps (
    UNIQUE_ID bigserial,
    TASK_IDENTIFIER bigint,
    TASK_STEP text,
    TASK_STEP_DURATION bigint,
    TASK_STEP_MESSAGE text,
    TASK_STEP_MESSAGE_TYPE bigint,
    TASK_STEP_STATUS integer,
    TIME_STAMP bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPADTechnicianInfo (
    OBJECT_DN text,
    OBJECT_GUID text,
    OBJECT_NAME text,
    OBJECT_TYPE bigint
);

CREATE TABLE RMPAttributeDetails (
    ATTRIB_MASK_INDEX integer,
    ATTR_ID bigint,
    BACKUP_DATATYPE integer,
    TAB_NAME text
);

-- The built-in attribute catalogue of the AD backup: each directory attribute an object type keeps, with the tab of
-- the attribute view and its data type (AttributeDataType). An attribute has one index in every type, "b" + index in
-- the kept data: the ids that dataobjects/LdapAttribute names and, for the other user attributes, the order of
-- constants/RmpConstants.U (its repeated otherTelephone once), which meets those ids; all below 225, where custom
-- attributes start. ATTRIB_MASK_INDEX, and ATTRIB_ID, add 2048 for each object type before (ObjectType.getAttrMask);
-- custom attributes take the ids after them.
WITH catalogue (MASK, NAME, DATA_TYPE, HANDLER, MULTI, TAB, TYPES) AS (VALUES
        (0, 'givenName', 'String', 3, false, 'General', '{1,3}'),
        (1, 'initials', 'String', 3, false, 'General', '{1,3}'),
        (2, 'sn', 'String', 3, false, 'General', '{1,3}'),
        (3, 'displayName', 'String', 3, false, 'General', '{1,3,4,8,10}'),
        (4, 'description', 'String', 3, false, 'General', '{1,2,3,4,5,9,10}'),
        (5, 'physicalDeliveryOfficeName', 'String', 3, false, 'General', '{1,3}'),
        (6, 'telephoneNumber', 'String', 3, false, 'General', '{1,3}'),
        (7, 'otherTelephone', 'String', 3, true, 'General', '{1,3}'),
        (8, 'mail', 'String', 3, false, 'General', '{1,3,4,10}'),
        (9, 'wWWHomePage', 'String', 3, false, 'General', '{1,3}'),
        (10, 'url', 'String', 3, true, 'General', '{1,3}'),
        (11, 'name', 'String', 3, false, 'Object', '{1,2,3,4,5,6,7,8,9,10}'),
        (12, 'memberOf', 'String', 3, true, 'MemberOf', '{1,2,3,4}'),
        (13, 'managedObjects', 'String', 3, true, 'Organization', '{1,3}'),
        (14, 'directReports', 'String', 3, true, 'Organization', '{1,3}'),
        (16, 'streetAddress', 'String', 3, false, 'Address', '{1,3,5}'),
        (17, 'postOfficeBox', 'String', 3, true, 'Address', '{1,3}'),
        (18, 'l', 'String', 3, false, 'Address', '{1,3,5}'),
        (19, 'st', 'String', 3, false, 'Address', '{1,3,5}'),
        (20, 'postalCode', 'String', 3, false, 'Address', '{1,3,5}'),
        (21, 'co', 'String', 3, false, 'Address', '{1,3,5}'),
        (22, 'userPrincipalName', 'String', 3, false, 'Account', '{1}'),
        (23, 'sAMAccountName', 'String', 3, false, 'Account', '{1,2,4}'),
        (24, 'userAccountControl', 'Integer', 7, false, 'Account', '{1,2}'),
        (25, 'accountExpires', 'Long', 10, false, 'Account', '{1}'),
        (26, 'logonHours', 'OctetString', 8, false, 'Account', '{1}'),
        (27, 'userWorkstations', 'String', 3, false, 'Account', '{1}'),
        (28, 'profilePath', 'String', 3, false, 'Profile', '{1}'),
        (29, 'scriptPath', 'String', 3, false, 'Profile', '{1}'),
        (30, 'homeDrive', 'String', 3, false, 'Profile', '{1}'),
        (31, 'homeDirectory', 'String', 3, false, 'Profile', '{1}'),
        (32, 'homePhone', 'String', 3, false, 'Telephones', '{1,3}'),
        (33, 'pager', 'String', 3, false, 'Telephones', '{1,3}'),
        (34, 'mobile', 'String', 3, false, 'Telephones', '{1,3}'),
        (35, 'dNSHostName', 'String', 3, false, 'General', '{2}'),
        (36, 'operatingSystem', 'String', 3, false, 'General', '{2}'),
        (37, 'gPCFileSysPath', 'String', 3, false, 'General', '{8}'),
        (44, 'manager', 'String', 3, false, 'Organization', '{1,3}'),
        (49, 'primaryGroupID', 'Integer', 7, false, 'MemberOf', '{1,2}'),
        (52, 'distinguishedName', 'String', 3, false, 'Object', '{1,2,3,4,5,6,7,8,9,10}'),
        (61, 'managedBy', 'String', 3, false, 'ManagedBy', '{2,4,5}'),
        (74, 'member', 'String', 3, true, 'Members', '{4}'),
        (77, 'gPLink', 'String', 3, false, 'GroupPolicy', '{5,9}'),
        (84, 'dnsRecord', 'OctetString', 8, true, 'General', '{6}'),
        (91, 'servicePrincipalName', 'String', 3, true, 'Account', '{1,2}'),
        (93, 'pwdLastSet', 'Long', 10, false, 'Account', '{1}'),
        (94, 'countryCode', 'Integer', 7, false, 'Address', '{1,3}'),
        (100, 'gpBackLinks', 'String', 3, true, 'GroupPolicy', '{8}'),
        (127, 'msExchPoliciesExcluded', 'String', 3, true, 'Exchange', '{1}'),
        (130, 'proxyAddresses', 'String', 3, true, 'Exchange', '{1,3,4}'),
        (140, 'homeMDB', 'String', 3, false, 'Exchange', '{1}'),
        (141, 'homeMTA', 'String', 3, false, 'Exchange', '{1}'),
        (162, 'msExchModeratedByLink', 'String', 3, true, 'Exchange', '{4}'),
        (163, 'msExchModeratedObjectsBL', 'String', 3, true, 'Exchange', '{1}'),
        (164, 'msExchPoliciesIncluded', 'String', 3, true, 'Exchange', '{1}'),
        (192, 'reportToOriginator', 'boolean', 6, false, 'Exchange', '{4}'),
        (193, 'reportToOwner', 'boolean', 6, false, 'Exchange', '{4}')
), attributes AS (
    SELECT (t - 1) * 2048 + MASK AS ID, NAME, t AS OBJECT_TYPE, DATA_TYPE, HANDLER, MULTI, TAB
    FROM catalogue, unnest(TYPES::int[]) AS t
), added AS (
    INSERT INTO ADSIAMADAttributes (ATTRIB_ID, ATTRIB_NAME, DISPLAY_NAME, OBJECT_TYPE, DATA_TYPE, DATA_HANDLER_TYPE, IS_CUSTOM, IS_MULTI_VALUED)
    SELECT ID, NAME, NAME, OBJECT_TYPE, DATA_TYPE, HANDLER, false, MULTI FROM attributes
)
INSERT INTO RMPAttributeDetails (ATTR_ID, ATTRIB_MASK_INDEX, TAB_NAME, BACKUP_DATATYPE)
    SELECT ID, ID, TAB, HANDLER FROM attributes;
SELECT setval(pg_get_serial_sequence('adsiamadattributes', 'attrib_id'), (SELECT max(ATTRIB_ID) FROM ADSIAMADAttributes));

CREATE TABLE RMPAttributesBackupInfo (
    ATTRIB_ID integer,
    BACKUP_ID bigint,
    CHANGE_ID bigint,
    OBJECT_GUID text
);

CREATE TABLE RMPAzureStorage (
    ACCOUNT_KEY text,
    ACCOUNT_NAME text,
    AZURE_STORAGE_ID bigint,
    META_REPOSITORY_ID bigint,
    REPOSITORY_ID bigint,
    ROOT_FOLDER_NAME text
);

CREATE TABLE RMPBackupArchiveInfo (
    ARCHIVE_ID bigserial,
    ARCHIVED_SIZE bigint,
    ARCHIVE_NAME text,
    DOMAIN_ID bigint,
    FULLBACKUP_ID bigint,
    LIVE_SIZE bigint,
    MODULE_ID bigint,
    STATUS integer,
    PRIMARY KEY (ARCHIVE_ID)
);

CREATE TABLE RMPBackupAutomationConditionDetails (
    CONDITION_ID bigserial,
    CONDITION_MATCHING_CRITERIA integer,
    FIELD_ID bigint,
    FIELD_MATCHING_CRITERIA integer,
    IS_MULTIVALUED boolean,
    MODULE_ID bigint,
    POLICY_ID bigint,
    PROCESSING_ORDER integer,
    PRIMARY KEY (CONDITION_ID)
);

CREATE TABLE RMPBackupAutomationConditionMultiValues (
    CONDITION_ID bigint,
    UNIQUE_ID bigint,
    VALUE text
);

CREATE TABLE RMPBackupAutomationConditionSingleValues (
    CONDITION_ID bigint,
    VALUE text
);

CREATE TABLE RMPBackupAutomationFields (
    FIELD_ID bigint,
    FIELD_NAME text
);

CREATE TABLE RMPBackupAutomationModuleVsField (
    ACTION_CLASS text,
    ACTION_METHOD text,
    FIELD_ID bigint,
    MODULE_ID bigint
);

CREATE TABLE RMPBackupAutomationPolicy (
    POLICY_ID bigserial,
    CREATION_TIME timestamp,
    DESCRIPTION text,
    IS_ENABLED boolean DEFAULT true,
    IS_RUN_POLICY boolean DEFAULT false,
    LAST_RUN_STATUS integer DEFAULT 1,
    POLICY_NAME text,
    PRIMARY KEY (POLICY_ID)
);

CREATE TABLE RMPBackupAutomationPolicyAudit (
    UNIQUE_ID bigserial,
    DURATION bigint,
    ITEMS_ADDED text,
    ITEMS_REMOVED text,
    MODULE_ID bigint,
    POLICY_ID bigint,
    RUN_TIME bigint,
    STATUS text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPBackupRetentionSettings (
    ARCHIVE_RETENTION integer,
    LIVE_RETENTION integer,
    MODULE_ID integer
);

CREATE TABLE RMPBackupScheduler (
    BACKUP_TYPE integer,
    DOMAIN_ID bigint,
    SCHEDULER_ID bigint
);

CREATE TABLE RMPBackupSettings (
    ARCHIVE_REPOSITORY_ID bigint,
    ATTRIBUTES text,
    BACKUP_FREQUENCY integer,
    CHANGE_IN_OU_SELECTION boolean,
    DELETED_OBJECT_RETENTION integer DEFAULT -1,
    DOMAIN_ID bigint,
    ENABLE_PAEXEC boolean,
    EXCLUDE_CHILD boolean,
    FULL_BACKUP_FREQUENCY integer,
    FULL_MASK text,
    FULL_TIMES text,
    IS_PAUSED boolean,
    OBJECT_TYPES bigint,
    PREVIOUS_OBJECT_TYPES integer,
    REPLICATE boolean,
    REPOSITORY_ID bigint,
    SELECTED_OU_COUNT integer,
    TIMES text,
    TRACK_DISABLED boolean,
    WEEKLY_MASK text
);

CREATE TABLE RMPBackupStat (
    DOMAIN_ID bigint,
    LATEST_BACKUP_ID bigint,
    NEXT_SYNC_TIME text,
    OLDEST_BACKUP_ID bigint,
    TOTAL_BACKUP integer
);

CREATE TABLE RMPBitLockerAttribute (
    OBJECT_DN text,
    OBJECT_GUID text
);

CREATE TABLE RMPCommonOperationInfo (
    DOMAIN_ID bigint,
    OPERATION_STATUS integer,
    OPERATION_TYPE integer
);

CREATE TABLE RMPDatabaseBackedupDetails (
    BACKUP_ID bigserial,
    BACKUP_FILENAME text,
    REPOSITORY_ID bigint,
    STATUS text,
    PRIMARY KEY (BACKUP_ID)
);

CREATE TABLE RMPDataMigrationInfo (
    CURRENT_VERSION bigint,
    OPERATION_STATUS integer,
    OPERATION_TYPE bigint,
    PREVIOUS_VERSION bigint
);

CREATE TABLE RMPDCBackupInfo (
    BACKUP_FOLDER text,
    BACKUP_MODE text,
    BACKUP_TYPE text,
    DC_ID bigint,
    FULLBACKUP_ID bigint,
    IS_ENCRYPTED boolean,
    OBJECT_GUID text,
    OPERATION_ID bigint,
    PARTITIONS_INFO text,
    REPOSITORY_ID bigint,
    SECRET_KEY text,
    SIZE double precision,
    STATUS_MESSAGE text
);

CREATE TABLE RMPDCBackupScheduler (
    BACKUP_TYPE integer,
    DC_ID bigint,
    SCHEDULER_ID bigint
);

CREATE TABLE RMPDCBackupSettings (
    BACKUP_MODE text,
    DC_ID bigint,
    FB_FREQUENCY integer,
    FB_FREQUENCY_MASK text,
    FB_TIME_SLOTS text,
    IS_ENCRYPTION_ENABLED boolean,
    REPOSITORY_ID bigint,
    RETENTION bigint,
    SECRET_KEY text
);

CREATE TABLE RMPDomainConfiguration (
    DOMAIN_ID bigint,
    DOMAIN_NAME text,
    IS_AUTO_DC_SWITCHING boolean,
    IS_BACKUP_CONFIGURED boolean DEFAULT false,
    TIME_ZONE_OFFSET text
);

CREATE TABLE RMPDomainControllers (
    DC_ID bigserial,
    BACKUP_CONFIGURATION_STATUS integer,
    DC_NAME text,
    DISTINGUISHED_NAME text,
    DNS_HOST_NAME text,
    DOMAIN_ID bigint,
    IP_ADDRESS text,
    IS_DELETED boolean,
    LICENSE_TYPE integer,
    OBJECT_GUID text,
    SERVER_TYPE text,
    PRIMARY KEY (DC_ID)
);

CREATE TABLE RMPESClusterSettings (
    SETTING_NAME text,
    VALUE text
);

CREATE TABLE RMPESDataPaths (
    PATH_ID bigserial,
    ACTIVE boolean,
    CAPACITY text,
    DATA_PATH text,
    FREE_SPACE text,
    IS_SERVICE_PATH boolean,
    NODE_ID bigint,
    REPOSITORY_ID bigint,
    STATUS text,
    USAGE bigint,
    PRIMARY KEY (PATH_ID)
);

CREATE TABLE RMPESIndexVersions (
    INDEX_TYPE integer,
    OPERATION_ID bigint,
    VERSION_ID integer
);

CREATE TABLE RMPESNodesDetails (
    UNIQUE_ID bigserial,
    DIRECTORY text,
    DOMAIN_NAME text,
    HOST_NAME text,
    IP text,
    ISMASTER boolean,
    JVM_HEAP_SIZE real,
    NODE_NAME text,
    NOTIFIED_FOR_STATUS boolean,
    NOTIFIED_FOR_STORAGE boolean,
    OS text,
    REPOSITORY_ID bigint,
    STATUS integer,
    STATUS_MSG text,
    TCP_PORT text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPESOldDataDetails (
    PATH_ID bigint,
    REPOSITORY_ID bigint
);

CREATE TABLE RMPESRepositoryMigration (
    MIGRATION_ID bigserial,
    END_TIME bigint,
    MODULE_ID integer,
    NEW_REPOSITORY_ID bigint,
    OBJECT_ID bigint,
    OLD_REPOSITORY_ID bigint,
    START_TIME bigint,
    STATUS integer,
    PRIMARY KEY (MIGRATION_ID)
);

CREATE TABLE RMPExchangeBackupVsAutoPolicy (
    ACCOUNT_ID bigint,
    BACKUP_ID bigint,
    POLICY_ID bigint
);
ALTER TABLE RMPExchangeBackupVsAutoPolicy ADD FOREIGN KEY (POLICY_ID) REFERENCES RMPBackupAutomationPolicy (POLICY_ID) ON DELETE CASCADE;

CREATE TABLE RMPExchangeConfiguration (
    ORGANIZATION_ID bigserial,
    O365_ACCOUNT_ID bigint,
    ORGANIZATION_GUID text,
    SERVER_NAME text,
    SERVER_TYPE integer,
    USE_SSL boolean,
    PRIMARY KEY (ORGANIZATION_ID)
);

CREATE TABLE RMPExchangePolicyVsMailbox (
    MAILBOX_ID bigint,
    POLICY_ID bigint
);

CREATE TABLE RMPExchangeServers (
    CONNECTION_URI text,
    EWS_URL text,
    IS_SELECTED boolean,
    ORGANIZATION_ID bigint,
    SERVER_GUID text,
    SERVER_NAME text
);

CREATE TABLE RMPFullBackupInfo (
    BACKUP_TYPE integer,
    DOMAIN_ID bigint,
    FULLBACKUP_ID bigint,
    OPERATION_ID bigint,
    STATUS integer
);

CREATE TABLE RMPGPOLinkAttributesNew (
    BACKLINK_OBJECT_GUID bigint,
    FORWARD_LINK_ID integer,
    FRONTLINK_OBJECT_GUID bigint
);

CREATE TABLE RMPGPOPreferenceData (
    SETTING_TYPE text,
    STATUS_ID text,
    STATUS_VALUE text,
    XML_ATTRIBUTE text
);

CREATE TABLE RMPGPOPreferenceDetails (
    DISPLAY_NAME text,
    SETTING_TYPE text,
    XML_ATTRIBUTE text
);

CREATE TABLE RMPGPOSettingsData (
    SETTING_ID integer,
    STATUS_ID bigint,
    STATUS_VALUE text
);

CREATE TABLE RMPGroupBasedDelegation (
    GROUP_ID bigserial,
    DOMAIN_ID bigint,
    IS_ENABLED boolean,
    OBJECT_GUID text,
    OBJECT_NAME text,
    PRIMARY KEY (GROUP_ID)
);

CREATE TABLE RMPGSuiteAccountConfiguration (
    ACCOUNT_ID bigserial,
    CREDENTIALS_FILE bytea,
    DIRECTORY_PATH text,
    LAST_ENUMERATION_STATUS integer,
    SERVICE_ACCOUNT_USER_ID text,
    STATUS integer,
    STATUS_MESSAGE text,
    TYPE integer,
    USER_ID text,
    PRIMARY KEY (ACCOUNT_ID)
);

CREATE TABLE RMPGSuiteBackedUpObjects (
    GSUITE_BACKED_UP_OBJ_ID bigserial,
    BACKUP_ID bigint,
    BACKUP_IDENTIFIER bigint,
    CALENDAR_ITEMS_COUNT bigint,
    CALENDAR_ITEMS_SIZE bigint,
    CONTACT_ITEMS_COUNT bigint,
    CONTACT_ITEMS_SIZE bigint,
    DRIVE_ITEMS_COUNT bigint,
    DRIVE_ITEMS_SIZE bigint,
    MAIL_ITEMS_COUNT bigint,
    MAIL_ITEMS_SIZE bigint,
    STEP_ID bigint,
    SYNC_DETAILS text,
    UPDATED_FLAG integer,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (GSUITE_BACKED_UP_OBJ_ID)
);

CREATE TABLE RMPGSuiteBackupAutomationSettings (
    SETTING_ID bigserial,
    ACCOUNT_ID bigint,
    BACKUP_ID bigint,
    REMOVE_DELETED_USERS boolean,
    PRIMARY KEY (SETTING_ID)
);

CREATE TABLE RMPGSuiteBackupObjects (
    GSUITE_OBJ_ID bigserial,
    BACKUP_ID bigint,
    LAST_RUN_TIME bigint,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (GSUITE_OBJ_ID)
);

CREATE TABLE RMPGSuiteBackupOperation (
    BACKUP_IDENTIFIER bigserial,
    BACKUP_DURATION bigint,
    BACKUP_FAILURE_MESSAGE text,
    BACKUP_ID bigint,
    BACKUP_STATUS integer,
    BACKUP_TIME bigint,
    CALENDAR_ITEMS_COUNT bigint,
    CALENDAR_ITEMS_SIZE bigint,
    CONTACT_ITEMS_COUNT bigint,
    CONTACT_ITEMS_SIZE bigint,
    DRIVE_ITEMS_COUNT bigint,
    DRIVE_ITEMS_SIZE bigint,
    FAILURE_COUNT bigint,
    INITIATOR text,
    MAIL_ITEMS_COUNT bigint,
    MAIL_ITEMS_SIZE bigint,
    SECRET_KEY text,
    SUCCESS_COUNT integer,
    WARNING_COUNT integer,
    PRIMARY KEY (BACKUP_IDENTIFIER)
);

CREATE TABLE RMPGSuiteBackupSchedule (
    BACKUP_ID bigserial,
    ACCOUNT_ID bigint,
    ARCHIVE_PASSWORD text,
    BACKUP_SCHEDULE_NAME text,
    IS_ARCHIVING_ENABLED boolean,
    IS_DELETED boolean DEFAULT false,
    LATEST_BACKUP_IDENTIFIER bigint,
    REPOSITORY_ID bigint,
    RETENTION_COUNT integer,
    RETENTION_TYPE integer,
    SCHEDULE_ID bigint,
    SECRET_KEY text,
    SERVICES_CONFIGURED integer,
    PRIMARY KEY (BACKUP_ID)
);

CREATE TABLE RMPGSuiteBackupSteps (
    STEP_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    BACKUP_STEP text,
    BACKUP_STEP_DURATION bigint,
    BACKUP_STEP_MESSAGE text,
    BACKUP_STEP_STATUS integer,
    BACKUP_STEP_TYPE integer,
    TIME_STAMP bigint,
    PRIMARY KEY (STEP_ID)
);

CREATE TABLE RMPGSuiteBackupWarnings (
    GSUITE_BACKUP_WARNING_UNIQUE_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    ERROR_MESSAGE text,
    FILE_ID text,
    FILE_NAME text,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (GSUITE_BACKUP_WARNING_UNIQUE_ID)
);

CREATE TABLE RMPGSuiteRestoreOperation (
    RESTORE_IDENTIFIER bigserial,
    ACCOUNT_ID bigint,
    BACKUP_IDENTIFIER bigint,
    FAILURE_COUNT bigint,
    INITIATOR text,
    RESTORE_DURATION bigint,
    RESTORE_ITEMS_COUNT bigint,
    RESTORE_JOB_NAME text,
    RESTORE_TIME bigint,
    SKIPPED_COUNT bigint,
    STATUS integer,
    SUCCESS_COUNT bigint,
    PRIMARY KEY (RESTORE_IDENTIFIER)
);

CREATE TABLE RMPGSuiteRestoreSteps (
    STEP_ID bigserial,
    COUNT_INFO text,
    RESTORE_IDENTIFIER bigint,
    RESTORE_STEP text,
    RESTORE_STEP_DURATION bigint,
    RESTORE_STEP_MESSAGE text,
    RESTORE_STEP_STATUS integer,
    RESTORE_STEP_TYPE integer,
    TIME_STAMP bigint,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (STEP_ID)
);

CREATE TABLE RMPGSuiteTempBackupObj (
    UNIQUE_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    HISTORY_ID text,
    META_DATA text,
    OBJ_ID text,
    SERVICE integer,
    TYPE integer,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPGSuiteTempRestoreObj (
    UNIQUE_ID bigserial,
    LEVEL integer,
    NEW_PARENT_ID text,
    OBJ_ID text,
    PARENT_ID text,
    PARENT_RESTORE_STATUS integer,
    SERVICE integer,
    TYPE text,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPGSuiteUsers (
    USER_UNIQUE_ID bigserial,
    ACCOUNT_ID bigint,
    DISPLAY_NAME text,
    IS_DELETED boolean,
    PRIMARY_EMAIL text,
    TYPE integer,
    USER_ID text,
    PRIMARY KEY (USER_UNIQUE_ID)
);

CREATE TABLE RMPHDTActivityCategories (
    CATEGORY_ID bigint,
    CATEGORY_NAME text
);

CREATE TABLE RMPHDTActivityDetails (
    UNIQUE_ID bigserial,
    ACTIVITY_OBJECT text,
    ACTIVITY_TIME timestamp,
    ACTIVITY_TYPE_ID integer,
    AUDIT_ID bigint,
    AUDIT_PARAMS text,
    CATEGORY_ID bigint,
    DOMAIN_NAME text,
    MODULE_ID bigint,
    STATUS text,
    TECHNICIAN_NAME text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPHDTActivityTypes (
    ACTIVITY_NAME text,
    ACTIVITY_TYPE_ID integer
);

CREATE TABLE RMPIntegrationParams (
    PARAM_NAME text,
    PARAM_VALUE text
);

CREATE TABLE RMPLHSMenus (
    LINK_TO text,
    MENU_ID bigint,
    MENU_NAME text,
    PARENT_MENU_ID bigint,
    PRIORITY integer,
    TAB_ID bigint
);

CREATE TABLE RMPLoginTrackInfo (
    ACCOUNT_ID bigint,
    IS_DEFAULT_ADMIN boolean,
    LOGIN_DATE text
);

CREATE TABLE RMPMETrackData (
    ACCOUNT_ID bigint,
    BACKUP_SIZE text,
    FAILURE_COUNT integer,
    INITIATOR text,
    ITEMS_COUNT bigint,
    MODULE_ID integer,
    MORE_INFO text,
    OBJECTS_ARRAY text,
    OBJECTS_COUNT text,
    OPERATION_DURATION text,
    OPERATION_ID bigint,
    OPERATION_TYPE integer,
    REPOSITORY_ID bigint,
    START_TIME timestamp,
    STATUS integer,
    STATUS_ID bigint,
    STATUS_MESSAGE text,
    SUCCESS_COUNT integer,
    WARNING_COUNT integer
);

CREATE TABLE RMPModules (
    MODULE_ID bigint,
    MODULE_NAME text
);

CREATE TABLE RMPMultiValueGpoData (
    GPO_MULTI_KEY text,
    GPO_MULTI_VALUE text,
    SETTING_ID integer
);

CREATE TABLE RMPNotificationData (
    MESSAGE text,
    NOTIFICATION_TYPE integer,
    OPERATION_STATUS integer,
    SUBJECT text
);

CREATE TABLE RMPNotificationSettings (
    DATA text,
    EMAIL_ADDRESS text
);

CREATE TABLE RMPO365AccountConfiguration (
    O365_ACCOUNT_ID bigserial,
    ACCOUNT_NAME text,
    AZURE_AD_APP_STATUS text,
    AZURE_ENVIRONMENT integer,
    CERT_THUMBPRINT text,
    CLIENT_ID text,
    CLIENT_SECRET text,
    ERROR_MESSAGE text,
    EXCHANGE_TYPE integer,
    IS_DELETED boolean,
    IS_ENABLED boolean,
    MODULES_CONFIGURED integer,
    O365_ACCOUNT text,
    PASSWORD text,
    PFX_PASSWORD text,
    SHAREPOINT_ADMIN_CENTER_URL text,
    STATUS integer,
    PRIMARY KEY (O365_ACCOUNT_ID)
);

CREATE TABLE RMPO365BackupAutomationSettings (
    BACKUP_SCHEDULE_TO_ADD_MAILBOX bigint,
    O365_ACCOUNT_ID bigint,
    REMOVE_DELETED_MAILBOXES boolean
);

CREATE TABLE RMPO365BackupObjects (
    BACKUP_ID bigint,
    BACKUP_SIZE bigint,
    IS_DELETED boolean,
    ITEMS_COUNT bigint,
    LAST_RUN_TIME bigint,
    MAILBOX_ID bigint,
    O365_OBJ_ID bigint
);

CREATE TABLE RMPO365BackupOperation (
    BACKUP_IDENTIFIER bigserial,
    BACKUP_DURATION bigint,
    BACKUP_ID bigint,
    BACKUP_ITEMS_COUNT bigint,
    BACKUP_MESSAGE text,
    BACKUP_SIZE bigint,
    BACKUP_STATUS integer,
    BACKUP_TIME timestamp,
    EXPORT_IDENTIFIER bigint,
    FAILURE_COUNT bigint,
    INITIATOR text,
    RESTORE_IDENTIFIER bigint,
    SECRETKEY text,
    SUCCESS_COUNT bigint,
    WARNING_COUNT bigint,
    PRIMARY KEY (BACKUP_IDENTIFIER)
);

CREATE TABLE RMPO365BackupSchedule (
    BACKUP_ID bigserial,
    ARCHIVE_PASSWORD text,
    ARCHIVE_REPOSITORY_ID bigint,
    BACKUP_SCHEDULE_NAME text,
    EXCLUDED_FOLDER_IDS text,
    IS_DELETED boolean DEFAULT false,
    LAST_RUN_TIME bigint,
    O365_ACCOUNT_ID bigint,
    REPOSITORY_ID bigint,
    RETENTION_COUNT integer,
    RETENTION_TYPE integer,
    SCHEDULE_ID bigint,
    SECRETKEY text,
    STATUS integer,
    PRIMARY KEY (BACKUP_ID)
);

CREATE TABLE RMPO365BackupSteps (
    UNIQUE_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    BACKUP_STEP text,
    BACKUP_STEP_DURATION bigint,
    BACKUP_STEP_MESSAGE text,
    BACKUP_STEP_STATUS integer,
    MAILBOX_ID bigint,
    TIME_STAMP bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPO365EndPointUriDetails (
    EWS_END_POINT text,
    O365_ACCOUNT_ID bigint,
    PS_END_POINT text
);

CREATE TABLE RMPO365ExportMailboxFolders (
    DISPLAY_NAME text,
    EXPORT_IDENTIFIER bigint,
    FOLDER_CLASS text,
    FOLDER_ID text,
    MAILBOX_ID bigint,
    PARENT_FOLDER_ID text,
    SYNC_STATE text
);

CREATE TABLE RMPO365ExportObjects (
    EXPORT_IDENTIFIER bigint,
    GUID text,
    MAILBOX_ID bigint,
    MAILBOX_TYPE integer,
    O365_OBJ_ID bigint,
    PST_NAME text,
    STATUS integer,
    SUCCESS_COUNT bigint,
    TOTAL_COUNT bigint
);

CREATE TABLE RMPO365ExportOperation (
    EXPORT_IDENTIFIER bigserial,
    BACKUP_IDENTIFIER bigint,
    ERROR_MESSAGE text,
    EXCLUDED_FOLDERS text,
    EXPORT_DURATION bigint,
    EXPORT_ITEMS_COUNT bigint,
    EXPORT_JOB_NAME text,
    EXPORT_REPOSITORY_ID bigint,
    EXPORT_TIME timestamp,
    FROM_DATE timestamp,
    INITIATOR text,
    MAILBOXES_COUNT integer,
    O365_ACCOUNT_ID bigint,
    PASSWORD text,
    SPLIT_PST_SIZE bigint,
    STATUS integer,
    SUCCESSFUL_MAILBOXES_COUNT integer,
    SUCCESS_COUNT bigint,
    TO_DATE timestamp,
    PRIMARY KEY (EXPORT_IDENTIFIER)
);

CREATE TABLE RMPO365ExportSteps (
    UNIQUE_ID bigserial,
    DURATION bigint,
    ERROR_MESSAGE text,
    EXPORT_IDENTIFIER bigint,
    FILE_NAME text,
    MAILBOX_ID bigint,
    STATUS integer,
    STEP_ID integer,
    STEP_MESSAGE text,
    SUCCESS_COUNT bigint,
    TIME_STAMP timestamp,
    TOTAL_COUNT bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPO365GroupLinks (
    UNIQUE_ID bigserial,
    LINK_ID bigint,
    LINK_TYPE integer,
    MAILBOX_ID bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPO365GroupLinkstemporary (
    LINK_ID bigint,
    LINK_TYPE integer,
    MAILBOX_ID bigint
);

CREATE TABLE RMPO365Mailboxes (
    MAILBOX_ID bigserial,
    ASSOCIATED_SITE_URL text,
    DISPLAY_NAME text,
    GUID text,
    IS_DELETED boolean,
    MAILBOX_TYPE integer,
    O365_ACCOUNT_ID bigint,
    PRIMARY_SMTP_ADDRESS text,
    PRIMARY KEY (MAILBOX_ID)
);

CREATE TABLE RMPO365MailboxesToBeDeleted (
    BACKUP_ID bigint,
    DATE text,
    MAILBOX_ID bigint,
    UNIQUE_ID bigint
);

CREATE TABLE RMPO365MailboxFolders (
    BACKUP_ID bigint,
    DISPLAY_NAME text,
    FILE_COUNTER integer,
    FOLDER_CLASS text,
    FOLDER_ID text,
    MAILBOX_ID bigint,
    PARENT_FOLDER_ID text,
    SYNC_STATE text,
    UNIQUE_ID bigint
);

CREATE TABLE RMPO365RestAPIDetails (
    APPLICATION_ID text,
    APPLICATION_NAME text,
    APPLICATION_OBJECT_ID text,
    APPLICATION_PROPERTIES text,
    APPLICATION_REPLY_URLS text,
    APPLICATION_SECRET text,
    APPLICATION_STATUS text,
    APPLICATION_URI text,
    EXTENDED_PROPERTIES text,
    O365_ACCOUNT_ID bigint
);

CREATE TABLE RMPO365RestoreOperation (
    RESTORE_IDENTIFIER bigserial,
    BACKUP_ID bigint,
    BACKUP_IDENTIFIER bigint,
    EXPORT_IDENTIFIER bigint,
    FAILURE_COUNT bigint,
    INITIATOR text,
    O365_ACCOUNT_ID bigint,
    RESTORE_DURATION bigint,
    RESTORE_ITEMS_COUNT bigint,
    RESTORE_JOB_NAME text,
    RESTORE_TIME timestamp,
    SKIPPED_COUNT bigint,
    STATUS integer,
    SUCCESS_COUNT bigint,
    PRIMARY KEY (RESTORE_IDENTIFIER)
);

CREATE TABLE RMPO365RestoreSteps (
    UNIQUE_ID bigserial,
    ES_FAILURE_MESSAGE text,
    FAILURE_COUNT bigint,
    MAILBOX_ID bigint,
    RESTORE_IDENTIFIER bigint,
    RESTORE_ITEMS_COUNT bigint,
    RESTORE_STEP text,
    RESTORE_STEP_DURATION bigint,
    RESTORE_STEP_MESSAGE text,
    RESTORE_STEP_STATUS integer,
    SKIPPED_COUNT bigint,
    SUCCESS_COUNT bigint,
    TIME_STAMP text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPO365TechDelegatedRoles (
    ROLE_ID bigint,
    TENANT_NAME text,
    USER_ID bigint
);

CREATE TABLE RMPObjCurrentInfo (
    CURRENTINFO_ID bigserial,
    BACKUP_ID bigint,
    CHANGE_DATA text,
    CHANGE_MASK bytea,
    CHANGE_TYPE integer,
    IS_BACKUP_SET integer,
    LINKS_DATA text,
    OBJECT_DN text,
    OBJECT_GUID text,
    OBJECT_NAME text,
    OBJECT_SID text,
    OBJECT_TYPE bigint,
    PARENT_GUID text,
    PREFERENCE_DATA text,
    SYNC_STATUS integer,
    PRIMARY KEY (CURRENTINFO_ID)
);

CREATE TABLE RMPObjMetaVerInfo (
    CHANGE_TYPE integer,
    LINK_ID bigint,
    OBJECT_GUID text,
    OBJECT_LOCATION text,
    OBJECT_NAME text,
    OBJECT_TYPE bigint
);

CREATE TABLE RMPObjRecoveryInfo (
    DOMAIN_ID bigint,
    OBJECT_GUID text,
    OBJECT_LOCATION text,
    OBJECT_NAME text,
    OBJECT_TYPE text,
    OPERATION_ID bigint,
    RESTORE_DATA text,
    SUCCEEDED_ATTRIBUTES_COUNT integer,
    SUCCESS boolean
);

CREATE TABLE RMPObjVerInfo (
    BACKUP_ID bigint,
    CHANGE_DATA text,
    CHANGE_ID integer,
    CHANGE_MASK bytea,
    LINKS_DATA text,
    LINK_ID bigint,
    OBJECT_GUID text,
    UNIQUE_ID bigint
);

CREATE TABLE RMPOperationInfo (
    OPERATION_ID bigserial,
    COUNTS integer,
    DATA text,
    DOMAIN_ID bigint,
    INITIATOR text,
    OPERATION_TYPE integer,
    START_TIME timestamp,
    STATUS integer,
    STATUS_ID bigint,
    TIME_TAKEN bigint,
    PRIMARY KEY (OPERATION_ID)
);

CREATE TABLE RMPOUInfo (
    CANONICAL_NAME text,
    DISTINGUISHED_NAME text,
    DOMAIN_ID bigint,
    HAS_CHILDREN boolean,
    IS_DELETED boolean,
    OBJECT_GUID text,
    OBJECT_NAME text,
    PARENT_GUID text,
    SELECTION_TYPE text,
    TO_BACKUP boolean
);

CREATE TABLE RMPPersonalizeDetails (
    DATE_FORMAT text DEFAULT 'yyyy/MM/dd',
    TIME_FORMAT text DEFAULT 'HH:mm',
    TIME_ZONE text,
    USER_ID bigint
);

CREATE TABLE RMPProductAPIs (
    API_ID bigint,
    API_URL text,
    METHOD_TO_CALL text,
    REQUIRES_ACCOUNT_AUTHORIZATION text
);

CREATE TABLE RMPProductAPIvActions (
    ACTION_ID bigint,
    API_ID bigint
);

CREATE TABLE RMPProductConfig (
    COUNTER integer,
    DOMAIN_DISCOVERY_STARTED boolean,
    DOMAIN_DISCOVERY_STATUS integer
);

CREATE TABLE RMPProductConfigurations (
    PRIORITY integer,
    SETTING_NAME text,
    SETTING_VALUE text
);

CREATE TABLE RMPRangedAttributesNew (
    BACKLINK_OBJECT_GUID bigint,
    FORWARD_LINK_ID integer,
    FRONTLINK_OBJECT_GUID bigint,
    LINKS_TYPE text
);

CREATE TABLE RMPRecoverySettings (
    DEFAULT_PASSWORD text,
    DOMAIN_ID bigint
);

CREATE TABLE RMPRecoveryTrackInfo (
    COUNTS integer,
    OPERATION_DATE text,
    OPERATION_TYPE text
);

CREATE TABLE RMPRoleVsLHSMenu (
    MENU_ID bigint,
    ROLE_ID bigint
);

CREATE TABLE RMPRoleVsTab (
    ROLE_ID bigint,
    TAB_ID bigint
);

CREATE TABLE RMPSharePointBackupVsAutoPolicy (
    BACKUP_ID bigint,
    POLICY_ID bigint,
    SP_ACCOUNT_ID bigint
);

CREATE TABLE RMPSharePointPolicyVsSite (
    POLICY_ID bigint,
    SITE_ID bigint
);

CREATE TABLE RMPSPBackupJobs (
    BACKUP_JOB_ID bigserial,
    BACKUP_SCHEDULE_NAME text,
    IS_DELETED boolean DEFAULT false,
    LAST_RUN_TIME bigint,
    REPOSITORY_ID bigint,
    RETENTION_COUNT integer,
    RETENTION_TYPE integer,
    SCHEDULE_ID bigint,
    SECRET_KEY text,
    SP_ACCOUNT_ID bigint,
    STATUS integer,
    PRIMARY KEY (BACKUP_JOB_ID)
);

CREATE TABLE RMPSPBackupObjects (
    BACKUP_JOB_ID bigint,
    IS_DELETED boolean,
    LAST_RUN_TIME bigint,
    SITE_ID bigint,
    SP_OBJ_ID bigserial
);

CREATE TABLE RMPSPBackupOperations (
    BACKUP_OPERATION_ID bigserial,
    BACKUP_DURATION bigint,
    BACKUP_ITEMS_COUNT bigint,
    BACKUP_JOB_ID bigint,
    BACKUP_MESSAGE text,
    BACKUP_SIZE bigint,
    BACKUP_STATUS integer,
    BACKUP_TIME timestamp,
    FAILURE_COUNT integer DEFAULT 0,
    INITIATOR text,
    SECRET_KEY text,
    SUCCESS_COUNT integer DEFAULT 0,
    WARNING_COUNT integer DEFAULT 0,
    PRIMARY KEY (BACKUP_OPERATION_ID)
);

CREATE TABLE RMPSPBackupSteps (
    UNIQUE_ID bigserial,
    BACKUP_OPERATION_ID bigint,
    DURATION bigint,
    MESSAGE text,
    RESTORE_IDENTIFIER bigint,
    SITE_ID bigint,
    STATUS integer,
    TIME_STAMP bigint,
    TITLE text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPSPChangeTokens (
    BACKUP_JOB_ID bigint,
    CHANGE_TOKEN text,
    OBJECT_GUID text,
    OBJECT_TYPE integer,
    SITE_COLLECTION_ID bigint,
    SITE_ID bigint
);

CREATE TABLE RMPSPConfiguration (
    SP_ACCOUNT_ID bigserial,
    O365_ACCOUNT_ID bigint,
    PRIMARY KEY (SP_ACCOUNT_ID)
);

CREATE TABLE RMPSPOperationSubSteps (
    UNIQUE_ID bigserial,
    ERROR_MSG text,
    LIST_GUID text,
    OPERATION_TYPE text,
    SITE_ID bigint,
    STEP_ID bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPSPRestoreOperation (
    RESTORE_IDENTIFIER bigserial,
    BACKUP_JOB_ID bigint,
    BACKUP_OPERATION_ID bigint,
    FAILURE_COUNT bigint DEFAULT 0,
    INITIATOR text,
    OPERATION_ID bigint,
    RESTORE_DURATION bigint,
    RESTORE_ITEMS_COUNT bigint,
    RESTORE_JOB_NAME text,
    RESTORE_TIME timestamp,
    SKIPPED_COUNT bigint DEFAULT 0,
    SP_ACCOUNT_ID bigint,
    STATUS integer,
    SUCCESS_COUNT bigint DEFAULT 0,
    PRIMARY KEY (RESTORE_IDENTIFIER)
);

CREATE TABLE RMPSPRestoreSteps (
    UNIQUE_ID bigserial,
    BACKUP_OPERATION_ID bigint,
    DURATION bigint,
    FAILURE_COUNT bigint DEFAULT 0,
    MESSAGE text,
    RESTORE_IDENTIFIER bigint,
    RESTORE_ITEMS_COUNT bigint DEFAULT 0,
    SITE_ID bigint,
    SKIPPED_COUNT bigint DEFAULT 0,
    STATUS integer,
    SUCCESS_COUNT bigint DEFAULT 0,
    TIME_STAMP bigint,
    TITLE text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPSPSiteCollections (
    SITE_COLLECTION_ID bigserial,
    GUID text,
    IS_DELETED boolean,
    SP_ACCOUNT_ID bigint,
    PRIMARY KEY (SITE_COLLECTION_ID)
);

CREATE TABLE RMPSPSites (
    SITE_ID bigserial,
    GUID text,
    IS_DELETED boolean,
    IS_PERMISSION_APPLIED boolean,
    LANGUAGE integer,
    PARENT_GUID text,
    SITE_COLLECTION_ID bigint,
    SITE_TYPE integer,
    SITE_URL text,
    SP_ACCOUNT_ID bigint,
    TEMPLATE text,
    TEMPLATE_NAME text,
    TITLE text,
    PRIMARY KEY (SITE_ID)
);

CREATE TABLE RMPStorageRepository (
    REPOSITORY_ID bigserial,
    AGENT_PUSHED text,
    BACKUP_SIZE bigint,
    IS_DELETED boolean,
    IS_ENABLED boolean,
    IS_ES_STORAGE boolean,
    REPOSITORY_CAPACITY text,
    REPOSITORY_FREE_SPACE text,
    REPOSITORY_NAME text,
    REPOSITORY_PASSWORD text,
    REPOSITORY_PATH text,
    REPOSITORY_STATUS text,
    REPOSITORY_TYPE integer,
    REPOSITORY_USERNAME text,
    PRIMARY KEY (REPOSITORY_ID)
);

CREATE TABLE RMPTabs (
    PRIORITY integer,
    TAB_ID bigint,
    TAB_NAME text
);

CREATE TABLE RMPTechnicianDelegatedRoles (
    DOMAIN_NAME text,
    GROUP_ID bigint,
    ROLE_ID bigint,
    TENANT_NAME text
);

CREATE TABLE RMPTFABackupCodes (
    CODE text,
    DOMAIN_NAME text,
    IS_USED boolean,
    LOGIN_NAME text
);

CREATE TABLE RMPTFATrustedBrowsers (
    BROWSER_DETAILS text,
    BROWSER_ID bigserial,
    COOKIE_VALUE text,
    CREATED_TIME bigint,
    DOMAIN_NAME text,
    EXPIRY_TIME bigint,
    IP_ADDRESS text,
    LOGIN_NAME text,
    MODE_NAME text
);

CREATE TABLE RMPTFAUserEnrollment (
    ATTRIBUTE_VALUE text,
    DOMAIN_NAME text,
    ENROLLED_TIME bigint,
    LOGIN_NAME text,
    MODE_NAME text,
    USER_ID bigint
);

CREATE TABLE RMPUserVsType (
    AUTHENTICATION_TYPE text,
    USER_ID bigint
);

CREATE TABLE RMPVirtualBackupObjects (
    BACKUP_ID bigint,
    VM_ID bigint
);

CREATE TABLE RMPVirtualBackupOperation (
    OPERATION_ID bigserial,
    BACKUP_ID bigint,
    END_TIME timestamp,
    INITIATOR text,
    MESSAGE text,
    SCHEDULE_ID bigint,
    START_TIME timestamp,
    STATUS integer,
    PRIMARY KEY (OPERATION_ID)
);

CREATE TABLE RMPVirtualBackupSchedule (
    BACKUP_ID bigserial,
    BACKUP_NAME text,
    IS_DELETED boolean,
    LAST_RUN_TIME bigint,
    REPOSITORY_ID bigint,
    SCHEDULE_ID bigint,
    STATUS integer,
    VIRTUAL_ENVIRONMENT integer,
    PRIMARY KEY (BACKUP_ID)
);

CREATE TABLE RMPVirtualBackupSteps (
    STEP_ID bigserial,
    MESSAGE text,
    OPERATION_ID bigint,
    STATUS integer,
    STEP text,
    VM_ID bigint,
    PRIMARY KEY (STEP_ID)
);

CREATE TABLE RMPVirtualServerDetails (
    IS_DELETED boolean,
    IS_VCENTER boolean,
    VIRTUAL_ENVIRONMENT integer
);

CREATE TABLE RMPVMDetails (
    IS_DELETED boolean,
    VM_ID bigint,
    VSPHERE_HOST_ID bigint
);

CREATE TABLE RMPVMRestore (
    RESTORE_TYPE integer,
    SAME_HOST boolean,
    STATUS integer,
    VIRTUAL_ENVIRONMENT integer,
    VM_ID bigint
);

CREATE TABLE RMPVSPHEREDetails (
    HOST_NAME text,
    IS_CONFIGURED boolean,
    IS_DELETED boolean,
    IS_LICENSED boolean,
    VIRTUAL_ENVIRONMENT integer,
    VSPHERE_HOST_ID bigint
);

CREATE TABLE RMPWDAccountConfiguration (
    ACCOUNT_ID bigserial,
    DATA_CENTER integer,
    INSTALLATION_KEY text,
    IS_ENABLED boolean,
    LAST_ENUMERATION_STATUS integer,
    REFRESH_TOKEN text,
    STATUS integer,
    STATUS_MESSAGE text,
    TEAM_ID text,
    TEAM_NAME text,
    TEAM_ZSOID text,
    USER_EMAIL text,
    USER_NAME text,
    USER_ZUID text,
    PRIMARY KEY (ACCOUNT_ID)
);

CREATE TABLE RMPWDBackedUpObjects (
    WD_BACKED_UP_OBJ_ID bigserial,
    BACKUP_ID bigint,
    BACKUP_IDENTIFIER bigint,
    FILES_COUNT bigint,
    FILES_SIZE bigint,
    FOLDERS_COUNT bigint,
    STEP_ID bigint,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (WD_BACKED_UP_OBJ_ID)
);

CREATE TABLE RMPWDBackupObjects (
    WD_OBJ_ID bigserial,
    BACKUP_ID bigint,
    LAST_RUN_TIME bigint,
    USER_ID bigint,
    PRIMARY KEY (WD_OBJ_ID)
);

CREATE TABLE RMPWDBackupOperations (
    BACKUP_IDENTIFIER bigserial,
    BACKUP_DURATION bigint,
    BACKUP_ID bigint,
    BACKUP_ITEMS_COUNT bigint,
    BACKUP_SIZE bigint,
    BACKUP_STATUS integer,
    BACKUP_TIME bigint,
    FAILURE_COUNT bigint,
    INITIATOR text,
    SECRET_KEY text,
    SUCCESS_COUNT bigint,
    WARNING_COUNT bigint,
    PRIMARY KEY (BACKUP_IDENTIFIER)
);

CREATE TABLE RMPWDBackupSchedules (
    BACKUP_ID bigserial,
    ACCOUNT_ID bigint,
    BACKUP_SCHEDULE_NAME text,
    FOLDERS_CONFIGURED integer,
    IS_DELETED boolean DEFAULT false,
    LATEST_BACKUP_IDENTIFIER bigint,
    REPOSITORY_ID bigint,
    RETENTION_COUNT integer,
    RETENTION_TYPE integer,
    SCHEDULE_ID bigint,
    SECRET_KEY text,
    PRIMARY KEY (BACKUP_ID)
);

CREATE TABLE RMPWDBackupSteps (
    STEP_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    DURATION bigint,
    STEP text,
    STEP_MESSAGE text,
    STEP_STATUS integer,
    STEP_TYPE text,
    TIME_STAMP bigint,
    PRIMARY KEY (STEP_ID)
);

CREATE TABLE RMPWDBackupWarnings (
    WD_BACKUP_WARNING_UNIQUE_ID bigserial,
    BACKUP_IDENTIFIER bigint,
    ERROR_MESSAGE text,
    FILE_ID text,
    FILE_NAME text,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (WD_BACKUP_WARNING_UNIQUE_ID)
);

CREATE TABLE RMPWDChangeTokens (
    BACKED_UP_OBJ_ID bigint,
    CHANGE_TOKEN text,
    FOLDER_ID text
);

CREATE TABLE RMPWDRestoreOperations (
    RESTORE_IDENTIFIER bigserial,
    ACCOUNT_ID bigint,
    BACKUP_IDENTIFIER bigint,
    BACKUP_STATUS integer,
    FAILURE_COUNT bigint,
    INITIATOR text,
    OPERATION_ID bigint,
    RESTORE_DURATION bigint,
    RESTORE_ITEMS_COUNT bigint,
    RESTORE_JOB_NAME text,
    RESTORE_TIME bigint,
    SKIPPED_COUNT bigint,
    STATUS integer,
    SUCCESS_COUNT bigint,
    PRIMARY KEY (RESTORE_IDENTIFIER)
);

CREATE TABLE RMPWDRestoreSteps (
    STEP_ID bigserial,
    DURATION bigint,
    RESTORE_IDENTIFIER bigint,
    RESTORE_ITEMS_COUNT bigint,
    STEP text,
    STEP_MESSAGE text,
    STEP_STATUS integer,
    STEP_TYPE text,
    TIME_STAMP bigint,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (STEP_ID)
);

CREATE TABLE RMPWDTempRestoreObj (
    UNIQUE_ID bigserial,
    LEVEL integer,
    NEW_PARENT_ID text,
    OBJ_ID text,
    PARENT_ID text,
    PARENT_RESTORE_STATUS integer,
    TYPE text,
    USER_UNIQUE_ID bigint,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPWDUsers (
    UNIQUE_ID bigserial,
    ACCOUNT_ID bigint,
    MY_FOLDER_ID text,
    RMP_WD_USERS text,
    ROLE integer,
    STATUS integer,
    TEAM_MEMBER_ID text,
    USER_NAME text,
    USER_ZUID text,
    PRIMARY KEY (UNIQUE_ID)
);

CREATE TABLE RMPWorkflowDetails (
    DATA text,
    OPERATION_ID bigint
);

CREATE TABLE Schedule (
    SCHEDULE_ID bigserial,
    SCHEDULE_NAME text,
    PRIMARY KEY (SCHEDULE_ID)
);

CREATE TABLE Scheduled_Task (
    ADMIN_STATUS integer,
    SCHEDULE_ID bigint,
    TASK_ID bigint,
    TRANSACTION_TIME integer
);

CREATE TABLE ServerStatus (
    SERVERID bigint
);

CREATE TABLE SystemParams (
    PARAM_NAME text,
    PARAM_VALUE text,
    SYSTEM_PARAM_ID bigint
);

CREATE TABLE TableDetails (
    TABLE_NAME text
);

CREATE TABLE Task (
    TASK_ID bigserial,
    CLASS_NAME text,
    TASK_NAME text,
    PRIMARY KEY (TASK_ID)
);

CREATE TABLE Task_Input (
    INSTANCE_ID bigserial,
    SCHEDULE_ID bigint,
    SCHEDULE_TIME timestamp,
    PRIMARY KEY (INSTANCE_ID)
);

-- Seed rows: what the code reads and never writes itself.

-- The default admin: login id 1 named "admin" of the product's own authentication, service "System",
-- password "admin" (as util/ResetRMPPassword sets it), stored as an MD5 digest.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'admin');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', 'RecoveryManager Plus Authentication');
INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (1, 'ACTIVE');
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (1, 1, 1);
INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS) VALUES (1, 'ACTIVE');
INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, ALGORITHM) VALUES (1, md5('admin'), 'MD5');
INSERT INTO AaaPasswordStatus (ACCOUNT_ID, STATUS) VALUES (1, 'ACTIVE');
-- Its language and personal settings rows (the server's time zone) are made at start, as
-- PersonalizeSettingsConfiguration.addUserInPersonalizeDetails makes them for other technicians (Starter).
-- The language of the message bundles the product ships (product.build_language en_US), which the settings page lists.
INSERT INTO ADSLocaleDetails (LOCALE_ID, LANGUAGE, COUNTRY, DISPLAY_NAME) VALUES (2, 'en', 'US', 'rmp.common.language.english_us');

-- The multi-factor login (RMPAuthenticatorUtil): service MULTI_FACTOR_AUTH, its second factor (EXECORDER 2) made of
-- the two-factor modes (RMPTwoFactorHandler), and the product's class that the login modules ask about users.
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (2, 'MULTI_FACTOR_AUTH');
INSERT INTO AaaPamModule (PAMMODULE_ID, NAME) VALUES (1, 'TFA_MAIL_AUTHENTICATOR'), (2, 'TFA_GOOGLE_AUTHENTICATOR'),
    (3, 'TFA_MS_AUTHENTICATOR'), (4, 'TFA_DUO_AUTHENTICATOR'), (5, 'TFA_RADIUS_AUTHENTICATOR'), (6, 'TFA_RSA_AUTHENTICATOR');
INSERT INTO AaaPamModuleOption (PAMMODULE_ID) VALUES (1), (2), (3), (4), (5), (6);
INSERT INTO AaaPamConf (EXECORDER, PAMMODULE_ID, SERVICE_ID) VALUES (2, 1, 2), (2, 2, 2), (2, 3, 2), (2, 4, 2), (2, 5, 2), (2, 6, 2);
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES
    (2, 'MULTI_FACTOR_AUTH_IMPL_CLASS', 'com.calvodex.rmp.admin.authentication.RMPMultiFactorAuthImpl');

-- The built-in roles (constants/RoleIds); the admin holds Admin in all domains.
INSERT INTO ADSRoles (ROLE_ID, ROLE_NAME) VALUES (1, 'Admin'), (2, 'Auditor');
INSERT INTO ADSTechnicianDelegatedRoles (USER_ID, ROLE_ID, DOMAIN_NAME) VALUES (1, 1, 'ads.fw.delegation.all_domains');

-- Tabs and their menus (RMPTabHandler), named as the code names them; a Tabs action of a role names its tab.
INSERT INTO ADSActionTypes (TYPE_ID, TYPE_NAME) VALUES (1, 'Tabs'), (2, 'SubTabs');
INSERT INTO ADSActions (ACTION_ID, ACTION_NAME, ACTION_TYPE_ID, PARENT_ACTION_ID, PRIORITY) VALUES
    (1, 'ADMIN', 1, NULL, 1), (2, 'VIRTUAL_ENVIRONMENT', 1, NULL, 2),
    (3, 'BACKUP_REPOSITORY', 2, 1, 1), (4, 'VMWARE', 2, 2, 1), (5, 'HYPERV', 2, 2, 2);
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5);
INSERT INTO RMPTabs (TAB_ID, TAB_NAME, PRIORITY) VALUES (1, 'ADMIN', 1), (2, 'VIRTUAL_ENVIRONMENT', 2);
INSERT INTO RMPLHSMenus (MENU_ID, MENU_NAME, TAB_ID, PARENT_MENU_ID, PRIORITY) VALUES
    (1, 'BACKUP_REPOSITORY', 1, NULL, 1), (2, 'VMWARE', 2, NULL, 1), (3, 'HYPERV', 2, NULL, 2);
INSERT INTO RMPRoleVsTab (ROLE_ID, TAB_ID) VALUES (1, 1), (1, 2);
INSERT INTO RMPRoleVsLHSMenu (ROLE_ID, MENU_ID) VALUES (1, 1), (1, 2), (1, 3);
-- A role's actions, tabs and menus go with it (HDTRoleHandler.deleteRole deletes only the role row).
ALTER TABLE ADSRoleVsActions ADD FOREIGN KEY (ROLE_ID) REFERENCES ADSRoles ON DELETE CASCADE;
ALTER TABLE RMPRoleVsTab ADD FOREIGN KEY (ROLE_ID) REFERENCES ADSRoles ON DELETE CASCADE;
ALTER TABLE RMPRoleVsLHSMenu ADD FOREIGN KEY (ROLE_ID) REFERENCES ADSRoles ON DELETE CASCADE;

-- The admin's dashboard layout (Init names it; DashboardUtil.cloneRmpDefaultLayout copies it for each technician): one tab
-- for each module, named as the data providers know them, with its containers in order; a container is drawn by the data
-- provider of its component's module (the framework's LayoutAPI), which picks its part by the container's name and tab.
INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID) VALUES (1, 'rmp_default_layout', 1);
INSERT INTO ADSLayoutTabs (TAB_ID, LAYOUT_ID, TAB_NAME) VALUES
    (1, 1, 'rmp.dashboard.active_directory'), (2, 1, 'rmp.dashboard.azure_ad'), (3, 1, 'rmp.dashboard.exchange');
INSERT INTO ADSLayoutLHS (LAYOUT_ID, TAB_ID, PRIORITY_ID) VALUES (1, 1, 1), (1, 2, 2), (1, 3, 3);
SELECT setval(pg_get_serial_sequence('adslayout', 'layout_id'), 1);
SELECT setval(pg_get_serial_sequence('adslayouttabs', 'tab_id'), 3);
INSERT INTO ADSLayoutModules (MODULE_ID, DATA_PROVIDER_CLASS) VALUES
    (1, 'com.calvodex.rmp.dashboard.dataproviders.TileChartDataProvider'),
    (2, 'com.calvodex.rmp.dashboard.dataproviders.ProgressBarChartDataProvider'),
    (3, 'com.calvodex.rmp.dashboard.dataproviders.SummaryChartDataProvider'),
    (4, 'com.calvodex.rmp.dashboard.dataproviders.TableChartDataProvider'),
    (5, 'com.calvodex.rmp.dashboard.dataproviders.ListChartDataProvider');
INSERT INTO ADSModuleVsComponent (COMPONENT_ID, MODULE_ID, COMPONENT_NAME) VALUES (1, 1, 'dashboard/tile-chart'),
    (2, 2, 'dashboard/progress-bar-chart'), (3, 3, 'dashboard/summary-chart'), (4, 4, 'dashboard/table-chart'), (5, 5, 'dashboard/list-chart');
INSERT INTO ADSLayoutContainers (CONTAINER_ID, CONTAINER_NAME, WIDTH) VALUES
    (1, 'rmp.dashboard.objects_tracked', 25), (2, 'rmp.dashboard.users', 25), (3, 'rmp.dashboard.enabled_users', 25),
    (4, 'rmp.dashboard.other_objects', 25), (5, 'rmp.dashboard.ad_repo_usage', 50), (6, 'rmp.dashboard.azure_repo_usage', 50),
    (7, 'rmp.dashboard.exch_repo_usage', 50), (8, 'rmp.dashboard.backup_summary', 50), (9, 'rmp.dashboard.restore_summary', 50),
    (10, 'rmp.dashboard.exports_summary', 50), (11, 'rmp.dashboard.operation_summary', 100), (12, 'rmp.dashboard.recent_actions', 50),
    (13, 'rmp.common.text.total_mailboxes', 25), (14, 'rmp.dashboard.licensed_mailboxes', 25),
    (15, 'rmp.dashboard.mailboxes_not_backed_up', 25), (16, 'rmp.dashboard.total_backup_size', 25);
INSERT INTO ADSContainerVsComponent (CONTAINER_ID, COMPONENT_ID) VALUES (1, 1), (2, 1), (3, 1), (4, 1), (5, 2), (6, 2), (7, 2),
    (8, 3), (9, 3), (10, 3), (11, 4), (12, 5), (13, 1), (14, 1), (15, 1), (16, 1);
INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID) VALUES
    (1, 1, 1), (1, 2, 2), (1, 3, 3), (1, 4, 4), (1, 5, 5), (1, 8, 6), (1, 9, 7), (1, 11, 8), (1, 12, 9),
    (2, 1, 1), (2, 2, 2), (2, 3, 3), (2, 4, 4), (2, 6, 5), (2, 8, 6), (2, 9, 7), (2, 11, 8), (2, 12, 9),
    (3, 13, 1), (3, 14, 2), (3, 15, 3), (3, 16, 4), (3, 7, 5), (3, 8, 6), (3, 9, 7), (3, 10, 8), (3, 11, 9), (3, 12, 10);

-- The names of the audit report (RMPAuditActionServer): the modules, categories and activities by the ids that
-- RMPAuditHandler gives them.
INSERT INTO RMPModules (MODULE_ID, MODULE_NAME) VALUES (1, 'Active Directory'), (2, 'Office 365'), (3, 'Admin'), (4, 'SharePoint'),
    (5, 'Delegation'), (6, 'Google Workspace'), (7, 'Microsoft 365'), (8, 'Azure AD'), (9, 'WorkDrive');
INSERT INTO RMPHDTActivityCategories (CATEGORY_ID, CATEGORY_NAME) VALUES (1, 'Settings'), (2, 'Backup'), (3, 'Recovery'), (4, 'License'),
    (5, 'Export');
INSERT INTO RMPHDTActivityTypes (ACTIVITY_TYPE_ID, ACTIVITY_NAME) VALUES
    (1, 'Domain added'), (2, 'Domain edited'), (3, 'Domain enabled'), (4, 'Domain disabled'),
    (5, 'Backup settings modified'), (6, 'Recovery settings modified'), (7, 'Full backup'), (8, 'Incremental backup'),
    (9, 'Restore'), (10, 'Revert'), (11, 'Rollback'), (12, 'Recycle'),
    (13, 'Add tenant'), (14, 'Add organization'), (15, 'Update tenant'), (16, 'Update organization'),
    (17, 'Refresh tenant'), (18, 'Refresh organization'), (19, 'Delete tenant'), (20, 'Delete organization'),
    (21, 'Create backup job'), (22, 'Update backup job'), (23, 'Delete backup job'), (24, 'Enable backup job'),
    (25, 'Disable backup job'), (26, 'Trigger backup'), (27, 'Change repository'), (28, 'Manage mailboxes'),
    (29, 'Manage mailboxes by CSV'), (30, 'Review and restore'), (31, 'Restore'), (32, 'Refresh mailboxes'),
    (33, 'Mail server settings'), (34, 'Connection settings'), (35, 'Proxy settings'),
    (36, 'Notification created or edited'), (37, 'Notification deleted'), (38, 'Install as service'),
    (39, 'Elasticsearch node added'), (40, 'Elasticsearch node credentials verified'),
    (41, 'Elasticsearch node deleted'), (42, 'Elasticsearch node edited'), (43, 'Elasticsearch node moved'),
    (44, 'Elasticsearch node service started'), (45, 'Elasticsearch node service stopped'),
    (46, 'Elasticsearch node installation retried'), (47, 'Elasticsearch default node'),
    (48, 'Database backup'), (49, 'Change password'), (50, 'Repository added'), (51, 'Repository edited'),
    (52, 'Repository enabled'), (53, 'Repository disabled'), (54, 'Repository deleted'), (55, 'Export'),
    (56, 'Elasticsearch upgrade retried'),
    (57, 'Add tenant'), (58, 'Update tenant'), (59, 'Refresh tenant'), (60, 'Delete tenant'),
    (61, 'Create backup job'), (62, 'Update backup job'), (63, 'Delete backup job'), (64, 'Enable backup job'),
    (65, 'Disable backup job'), (66, 'Trigger backup'), (67, 'Change repository'), (68, 'Manage sites'),
    (69, 'Review and restore'), (70, 'Restore'), (71, 'Refresh sites'), (72, 'Manage sites'), (73, 'Download'),
    (74, 'Domain deleted'), (75, 'Role created'), (76, 'Role edited'), (77, 'Role deleted'),
    (78, 'Online account enabled'), (79, 'Online account disabled'), (80, 'On-premises account enabled'),
    (81, 'On-premises account disabled'),
    (82, 'Add user'), (83, 'Update user'), (84, 'Refresh user'), (85, 'Delete user'), (86, 'Create backup job'),
    (87, 'Update backup job'), (88, 'Delete backup job'), (89, 'Enable backup job'), (90, 'Disable backup job'),
    (91, 'Trigger backup'), (92, 'Stop backup'), (93, 'Change repository'), (94, 'Update automation settings'),
    (95, 'Unmanage user'), (96, 'Review and restore'), (97, 'Restore'), (98, 'Stop restore'),
    (99, 'Set default domain'), (100, 'Automation policy added'), (101, 'Automation policy updated'),
    (102, 'Automation policy deleted'), (103, 'Automation policy triggered'), (104, 'Automation policy enabled'),
    (105, 'Automation policy disabled'), (106, 'Index archive'), (107, 'Deindex archive'),
    (108, 'Modify archive settings'),
    (109, 'Add team'), (110, 'Enable team'), (111, 'Disable team'), (112, 'Refresh user'), (113, 'Delete team'),
    (114, 'Create backup job'), (115, 'Update backup job'), (116, 'Delete backup job'), (117, 'Enable backup job'),
    (118, 'Disable backup job'), (119, 'Trigger backup'), (120, 'Change repository'), (121, 'Review and restore'),
    (122, 'Restore'), (123, 'Stop restore'), (124, 'Stop backup'), (125, 'Unmanage user'), (126, 'Unmanage team'),
    (127, 'BMR add DC'), (128, 'BMR edit DC'), (129, 'BMR enable DC'), (130, 'BMR disable DC'),
    (131, 'BMR delete DC'), (132, 'BMR full backup'), (133, 'BMR create ISO'), (134, 'BMR refresh DC');
-- The names of the technicians' audit (RMPAuditActionServer.getAdminAuditReportsData): its actions, categories and the
-- sub-category of its parameters, by the ids that RMPAuditHandler gives them.
INSERT INTO ADSHDDAuditActions (AUDIT_ACTION_ID, AUDIT_ACTION_NAME) VALUES (1, 'Technician created'), (2, 'Technician modified'),
    (3, 'Technician deleted'), (4, 'Technician enabled'), (5, 'Technician disabled');
INSERT INTO ADSHDDCategory (CATEGORY_ID, CATEGORY_NAME) VALUES (1, 'Technician'), (2, 'Technician group');
INSERT INTO ADSHDDSubCategory (SUB_CATEGORY_ID, DISPLAY_NAME) VALUES (1, 'Roles');

-- The tables copied for each domain (DomainTablesUtil), first the one isInitBackup looks for.
INSERT INTO RMPProductConfigurations (SETTING_NAME, SETTING_VALUE, PRIORITY) VALUES
    ('Domain_wise_Split', 'RMPObjCurrentInfo', 1),
    ('Domain_wise_Split', 'RMPObjVerInfo', 2),
    ('Domain_wise_Split', 'RMPObjMetaVerInfo', 3),
    ('Domain_wise_Split', 'RMPAttributesBackupInfo', 4),
    ('Domain_wise_Split', 'RMPRangedAttributesNew', 5),
    ('Domain_wise_Split', 'RMPGPOLinkAttributesNew', 6),
    ('Domain_wise_Split', 'RMPBitLockerAttribute', 7);

-- The product's local Elasticsearch node RMP-NODE1 (home/conf/elasticsearch.yml) and its data folder, as the installer
-- records them: new tenants and domains take it as their default backup repository (ESClusterDetails, OnPremStorageUtil).
INSERT INTO RMPStorageRepository (REPOSITORY_NAME, REPOSITORY_PATH, REPOSITORY_CAPACITY, REPOSITORY_FREE_SPACE, BACKUP_SIZE,
    IS_DELETED, IS_ENABLED, IS_ES_STORAGE, REPOSITORY_TYPE, REPOSITORY_USERNAME, REPOSITORY_PASSWORD)
    VALUES ('RMP-NODE1', '../esdata', '0', '0', 0, false, true, true, 1, '', '');
INSERT INTO RMPESNodesDetails (NODE_NAME, HOST_NAME, DIRECTORY, DOMAIN_NAME, OS, TCP_PORT, JVM_HEAP_SIZE, STATUS, STATUS_MSG,
    ISMASTER, NOTIFIED_FOR_STATUS, NOTIFIED_FOR_STORAGE, REPOSITORY_ID)
    SELECT 'RMP-NODE1', 'localhost', '../ES', '', 'Linux', '9390', 1, 5, 'rmp.admin.dm.node_successful', true, false, false, REPOSITORY_ID
    FROM RMPStorageRepository WHERE REPOSITORY_NAME = 'RMP-NODE1';
INSERT INTO RMPESDataPaths (NODE_ID, REPOSITORY_ID, DATA_PATH, ACTIVE, IS_SERVICE_PATH)
    SELECT UNIQUE_ID, REPOSITORY_ID, '../esdata', true, true FROM RMPESNodesDetails WHERE NODE_NAME = 'RMP-NODE1';
-- The node alerts (ESClusterHealthCheck): a node down, and a node's storage used above storageValueForAlert percent.
INSERT INTO RMPESClusterSettings (SETTING_NAME, VALUE) VALUES ('alertForNodeStatus', 'true'), ('alertForNodeStorage', 'true'),
    ('storageValueForAlert', '90');
-- The settings a fresh install holds, with the defaults of DataMigration.removeDuplicateSystemParams: failed starts of
-- Elasticsearch, the usage tracker's last run, the free disk space (GB) backups need, and the worker pools' sizes.
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('ES_STARTUP_FAILURE_COUNT', '0'), ('METRACK_LAST_RUN_TIME', '0'),
    ('ES_STORAGE_THRESHOLD', '2'), ('SP_COMMON_WORKER_THREAD_POOL_COUNT', '4'), ('SP_WEB_BACKUP_THREAD_POOL_COUNT', '3'),
    ('SP_LIST_BACKUP_THREAD_POOL_COUNT', '2'), ('SP_DOWNLOAD_THREAD_POOL_COUNT', '2'), ('O365_O365THREADPOOLSIZE', '3'),
    ('O365_MAILBOXTHREADPOOLSIZE', '5'), ('GPO_BACKUP_THREAD_POOL_SIZE', '2');
-- Their check, run by the task engine every 5 minutes.
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('ESClusterHealthCheck');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 5, 'Minutes' FROM Schedule WHERE SCHEDULE_NAME = 'ESClusterHealthCheck';
INSERT INTO Task (TASK_NAME, CLASS_NAME) VALUES ('ESClusterHealthCheck', 'com.calvodex.rmp.es.cluster.ESClusterHealthCheck');
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 3 FROM Schedule s, Task t
    WHERE s.SCHEDULE_NAME = 'ESClusterHealthCheck' AND t.TASK_NAME = 'ESClusterHealthCheck';
INSERT INTO Task_Input (SCHEDULE_ID) SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ESClusterHealthCheck';

-- AD domain discovery not yet started (DomainSettings.checkForDomainDiscovery, RMPCommonFlags).
INSERT INTO RMPProductConfig (COUNTER, DOMAIN_DISCOVERY_STARTED, DOMAIN_DISCOVERY_STATUS) VALUES (0, false, 0);
-- An AD domain's rows go with it (DomainSettings.deleteDomain deletes only its domain rows).
ALTER TABLE ADSDCConfiguration ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE ADSADSyncObjects ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPDomainConfiguration ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPDomainControllers ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPBackupSettings ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPBackupScheduler ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPRecoverySettings ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPCommonOperationInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPADObjectsInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPOUInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPBackupStat ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPOperationInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPFullBackupInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE RMPObjRecoveryInfo ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE BMRDomainControllers ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;
ALTER TABLE BMRTotalBackupDetails ADD FOREIGN KEY (DOMAIN_ID) REFERENCES ADSDomainConfiguration ON DELETE CASCADE;

-- Live and archive retention of the backups, in months, of Active Directory (MODULE_ID 0) and Azure AD (1)
-- (ArchiveConstants.ArchiveModule); the archive settings page changes them.
INSERT INTO RMPBackupRetentionSettings (MODULE_ID, LIVE_RETENTION, ARCHIVE_RETENTION) VALUES (0, 12, 24), (1, 12, 24);

-- The automatic patch update's schedule and task (AutoPatchUpdateHandler), as the install makes them; the task's
-- class is the maker's updater (its stand-in in stubs/).
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('PatchUpdateSchedule');
INSERT INTO Task (TASK_NAME, CLASS_NAME) VALUES ('PatchUpdateTask', 'com.calvodex.ads.fw.roboupdate.PatchUpdateTask');
-- The daily discoveries, in the form ScheduleManager writes (the task engine gives each its first time): Exchange
-- mailboxes, SharePoint sites, and the Google Workspace accounts with their temporary attachments.
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('MailboxDiscovery'), ('SiteDiscoveryTask'), ('GDailyTask');
INSERT INTO Task (TASK_NAME, CLASS_NAME) VALUES ('MailboxDiscovery', 'com.calvodex.rmp.office365.MailboxDiscovery'),
    ('SiteDiscoveryTask', 'com.calvodex.rmp.sharepoint.sites.SiteDiscoveryTask'), ('GDailyTask', 'com.calvodex.rmp.gsuite.util.GDailyTask');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, UNIT_OF_TIME, TIME_OF_DAY, DAY_OF_WEEK, DATE_OF_MONTH)
    SELECT SCHEDULE_ID, 'Daily', 'Hours', 1, -1, -1 FROM Schedule WHERE SCHEDULE_NAME IN ('MailboxDiscovery', 'SiteDiscoveryTask', 'GDailyTask');
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT SCHEDULE_ID, TASK_ID, 3 FROM Schedule JOIN Task ON TASK_NAME = SCHEDULE_NAME
    WHERE SCHEDULE_NAME IN ('MailboxDiscovery', 'SiteDiscoveryTask', 'GDailyTask');
INSERT INTO Task_Input (SCHEDULE_ID) SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME IN ('MailboxDiscovery', 'SiteDiscoveryTask', 'GDailyTask');

-- Ids given above: the generated ones continue after them.
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), 1);
SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), 1);
SELECT setval(pg_get_serial_sequence('aaaaccount', 'account_id'), 1);
SELECT setval(pg_get_serial_sequence('adsroles', 'role_id'), 2);

-- The SharePoint backup automation fields (module 2): the name is the field's message key; the options of a field
-- come from the static no-argument method ACTION_CLASS.ACTION_METHOD, or are none when ACTION_METHOD is empty.
INSERT INTO RMPBackupAutomationFields (FIELD_ID, FIELD_NAME) VALUES
    (11, 'rmp.automation.field.site_title'),
    (12, 'rmp.automation.field.site_url'),
    (13, 'rmp.sharepoint.site_type'),
    (14, 'rmp.automation.field.parent_site'),
    (15, 'rmp.sharepoint.backup_settings.sites');
INSERT INTO RMPBackupAutomationModuleVsField (MODULE_ID, FIELD_ID, ACTION_CLASS, ACTION_METHOD) VALUES
    (2, 11, '', ''),
    (2, 12, '', ''),
    (2, 13, 'com.calvodex.rmp.sharepoint.SPConstants', 'getSiteTypes'),
    (2, 14, '', ''),
    (2, 15, '', '');

-- A policy's links, sites and conditions go with it (AbstractAutomationSettingsServer deletes only the policy row).
ALTER TABLE RMPSharePointBackupVsAutoPolicy ADD FOREIGN KEY (POLICY_ID) REFERENCES RMPBackupAutomationPolicy ON DELETE CASCADE;
ALTER TABLE RMPSharePointPolicyVsSite ADD FOREIGN KEY (POLICY_ID) REFERENCES RMPBackupAutomationPolicy ON DELETE CASCADE;
ALTER TABLE RMPBackupAutomationConditionDetails ADD FOREIGN KEY (POLICY_ID) REFERENCES RMPBackupAutomationPolicy ON DELETE CASCADE;
ALTER TABLE RMPBackupAutomationConditionSingleValues ADD FOREIGN KEY (CONDITION_ID) REFERENCES RMPBackupAutomationConditionDetails ON DELETE CASCADE;
ALTER TABLE RMPBackupAutomationConditionMultiValues ADD FOREIGN KEY (CONDITION_ID) REFERENCES RMPBackupAutomationConditionDetails ON DELETE CASCADE;

-- The Exchange backup automation fields (module 1), in the same form; the names are those AutomationSettingsUtil.getColumnName maps.
INSERT INTO RMPBackupAutomationFields (FIELD_ID, FIELD_NAME) VALUES
    (1, 'rmp.adAttr.DisplayName'),
    (2, 'rmp.adAttr.Email'),
    (3, 'rmp.o365.mailbox.recipient_type'),
    (4, 'rmp.recovery.Group');
INSERT INTO RMPBackupAutomationModuleVsField (MODULE_ID, FIELD_ID, ACTION_CLASS, ACTION_METHOD) VALUES
    (1, 1, '', ''),
    (1, 2, '', ''),
    (1, 3, 'com.calvodex.rmp.office365.O365Constants', 'getRecipientTypes'),
    (1, 4, '', '');
ALTER TABLE RMPExchangePolicyVsMailbox ADD FOREIGN KEY (POLICY_ID) REFERENCES RMPBackupAutomationPolicy ON DELETE CASCADE;
