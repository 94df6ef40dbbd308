/*
 * Holds the shared values for managing Elasticsearch nodes: numeric node status codes and index
 * ids, an ErrorCodes enum whose getErrorMessage turns each code into a resource key, resource keys
 * for progress, alert and mail text, shell commands, text fragments to look for in command output,
 * and paths built from RmpPaths. Nearly every field is a public static final literal, so the class
 * mainly serves lookups. Only four fields can change after loading: esWatermarkLow with its text
 * form esWatermarkLowString, LOCALHOST_NODE_NAME and jvmconfigfilepath. The static block at the
 * end runs once at class load; it sets the node name and then calls applyCustomizations, which may
 * replace the two watermark fields from the ES_STORAGE_THRESHOLD system parameter.
 */
package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

/**
 * Members are static and the class is never instantiated here; all shared state is the small set
 * of non-final static fields.
 */
public class ESConstants {

    /**
     * Starts at 2 and is replaced only by applyCustomizations when ES_STORAGE_THRESHOLD holds a
     * different integer; it is public and non-final, so any writer can change it.
     */
    public static int esWatermarkLow = 2;
    /**
     * Holds the number from esWatermarkLow followed by " GB", and applyCustomizations writes both
     * together, e.g. a parameter value of "5" gives 5 and "5 GB".
     */
    public static String esWatermarkLowString = "2 GB";

    /**
     * Node status codes are distinct integers from -1 to 7, and NODE_FAILED is 0, so any code
     * comparing them must use these exact numbers.
     */
    public static final int NODE_RUNNING = -1;
    public static final int NODE_FAILED = 0;
    public static final int NODE_SUCCESSFUL = 1;
    public static final int NODE_WARNING = 2;
    public static final int NODE_RETRY = 3;
    public static final int NODE_START = 4;
    public static final int NODE_STOP = 5;
    public static final int NODE_RESTART = 6;
    public static final int NODE_UPGRADE_ES_RETRY = 7;

    /**
     * Index ids run 0 to 6 with no gaps; ADMP_TCP_PORT sits in the same block but is a port
     * number, not an index id.
     */
    public static final int O365_TREE_INDEX = 0;
    public static final int O365_CONTENT_INDEX = 1;
    public static final int SPDATA_1_INDEX = 2;
    public static final int SPDATA_3_INDEX = 3;
    public static final int GSUITE_TREE_INDEX = 4;
    public static final int GSUITE_CONTENT_INDEX = 5;
    public static final int WD_RESOURCE_INDEX = 6;
    public static final int ADMP_TCP_PORT = 9390;

    /**
     * Each constant is turned into a message resource key by getErrorMessage; adding a constant
     * also needs a matching case there.
     */
    public enum ErrorCodes {
        ERROR_REPOSITORY_NAME_EXISTS, ERROR_BUILDING_CONGIGFILE, ERROR_BUILDING_JVMCONGIGFILE,
        ERROR_COPYINGFILES, ERROR_DISPLAY_INVALID_DIR, ERROR_COPYINGFILES_INVALID_DIR, ERROR_COPYING_CONFIGFILES,
        ERROR_COPYING_ESENVFILES, ERROR_COPYING_JVMCONFIGFILES, ERROR_STARTING_SERVICE_INSUFFICIENTHEAP,
        ERROR_COPYING_JREFILES, ERROR_INSTALLING_SERVICE, ERROR_INVALID_JAVAHOME, MINIMUM_DISK_FREESPACE,
        HEAP_SIZE_GREATER_THAN_HALF, ERROR_STARTING_SERVICE, ERROR_STARTING_SERVICE_RESTART,
        ERROR_STOPING_SERVICE, ERROR_DELETING_NODE, ERROR_DELETE_DATABASE, ERROR_ADDING_TODATABASE,
        ERROR_INSTALLATION_ALREADY_EXISTS, ERROR_INSTALLATION_DIRECTORY_HAS_DATA, ERROR_CANNOT_EDIT_INSTALLATION,
        ERROR_CANNOT_DELETE_INSTALLATION, ERROR_UNINSTALL_OLD_ES_SERVICE, ERROR_MODIFYING_CONFIG_FILES,
        ERROR_DELETING_OLD_ES_FILES,
        ERROR_CHANGING_DIR, AUTHENTICATION_FAILED, FAILED_INSTALLING_NEWLOCATION,
        FAILED_STARTING_NEWLOCATION, SOURCE_HOST_NOT_REACHABLE, DESTINATION_HOST_NOT_REACHABLE,
        LOCALHOST_NOT_ALLOWED, PORT_NOT_AVAILABLE, UNKNOWN_NODE, JRE_NOTCOMPATIBLE, ACCESSDENIEDFORDIR,
        FAILED_APPLY_SETTINGS, ERROR_REMOVING_DATA, INSUFFICIENT_STORAGE_IN_TARGET,
        OSARCH_NOT_SUPPORTED, ALERTNOTSET, BACKUP_REPOSITORY_CONNECTION_FAILED, ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE,
        ERROR_DELETING_NODE_IN_USE;

        /**
         * Switches on the given constant and returns its key under "rmp.admin.dm."; the switch
         * runs on the argument, not on this, and a null argument throws NullPointerException when
         * the switch evaluates it.
         */
        public static String getErrorMessage(ErrorCodes errorCode){

            switch(errorCode){
                case ERROR_REPOSITORY_NAME_EXISTS:
                    return "rmp.admin.dm.failed_error_repository_name_exists";
                case ERROR_BUILDING_CONGIGFILE:
                    return "rmp.admin.dm.failed_error_building_configfile";
                case ERROR_BUILDING_JVMCONGIGFILE:
                    return "rmp.admin.dm.failed_error_building_jvmconfigfile";
                case ERROR_COPYINGFILES:
                    return "rmp.admin.dm.failed_error_copying_esfolder";
                case ERROR_DISPLAY_INVALID_DIR:
                    return "rmp.admin.dm.failed_invalid_dir_specified";
                case ERROR_COPYINGFILES_INVALID_DIR:
                    return "rmp.admin.dm.failed_error_copying_invalid_dir";
                case ERROR_COPYING_CONFIGFILES:
                    return "rmp.admin.dm.failed_error_copying_configfile";
                case ERROR_COPYING_ESENVFILES:
                    return "rmp.admin.dm.failed_error_copying_esenvfile";
                case ERROR_COPYING_JVMCONFIGFILES:
                    return "rmp.admin.dm.failed_error_copying_jvmconfigfile";
                case MINIMUM_DISK_FREESPACE:
                    return "rmp.admin.dm.failed_error_minimum_free_space";
                case ERROR_STARTING_SERVICE_INSUFFICIENTHEAP:
                    return "rmp.admin.dm.failed_error_startingservice_insufficientheap";
                case ERROR_COPYING_JREFILES:
                    return "rmp.admin.dm.failed_error_copying_jrefolder";
                case ERROR_INSTALLING_SERVICE:
                    return "rmp.admin.dm.failed_error_installingESservice";
                case ERROR_INVALID_JAVAHOME:
                    return "rmp.admin.dm.failed_error_startingservice_invalid_javahome";
                case HEAP_SIZE_GREATER_THAN_HALF:
                    return "rmp.admin.dm.failed_error_heap_size_greater_than_half";
                case ERROR_STARTING_SERVICE:
                    return "rmp.admin.dm.failed_error_startingservice";
                case ERROR_STARTING_SERVICE_RESTART:
                    return "rmp.admin.dm.failed_error_startingservice_restart";
                case ERROR_STOPING_SERVICE:
                    return "rmp.admin.dm.failed_error_stopingservice";
                case ERROR_DELETING_NODE:
                    return "rmp.admin.dm.failed_error_deleteingnode";
                case ERROR_DELETE_DATABASE:
                    return "rmp.admin.dm.failed_error_deleteingnode_from_database";
                case ERROR_ADDING_TODATABASE:
                    return "rmp.admin.dm.failed_error_addingtoDatabase";
                case ERROR_INSTALLATION_ALREADY_EXISTS:
                    return "rmp.admin.dm.failed_error_installation_already_exists";
                case ERROR_INSTALLATION_DIRECTORY_HAS_DATA:
                    return "rmp.admin.dm.failed_error_installation_directory_has_data";
                case ERROR_CANNOT_EDIT_INSTALLATION:
                    return "rmp.admin.dm.failed_error_cannot_edit_default_es";
                case ERROR_CANNOT_DELETE_INSTALLATION:
                    return "rmp.admin.dm.failed_error_cannot_delete_default_es";
                case ERROR_CHANGING_DIR:
                    return "rmp.admin.dm.failed_error_changing_dir";
                case AUTHENTICATION_FAILED:
                    return "rmp.admin.dm.authentication_failed";
                case FAILED_INSTALLING_NEWLOCATION:
                    return "rmp.admin.dm.error_failed_toinstall_esinnewlocation";
                case FAILED_STARTING_NEWLOCATION:
                    return "rmp.admin.dm.error_failed_tostart_esinnewlocation";
                case SOURCE_HOST_NOT_REACHABLE:
                    return "rmp.admin.dm.source_host_not_reachable";
                case DESTINATION_HOST_NOT_REACHABLE:
                    return "rmp.admin.dm.destination_host_not_reachable";
                case LOCALHOST_NOT_ALLOWED:
                    return "rmp.admin.dm.enterhost_not_localhost";
                case PORT_NOT_AVAILABLE:
                    return "rmp.admin.dm.failed_port_notavailable";
                case UNKNOWN_NODE:
                    return "rmp.admin.dm.unknownnode";
                case JRE_NOTCOMPATIBLE:
                    return "rmp.admin.dm.failed_java_notcompatible";
                case ACCESSDENIEDFORDIR:
                    return "rmp.admin.dm.access_denied_fordir";
                case FAILED_APPLY_SETTINGS:
                    return "rmp.admin.dm.failed_apply_dynamic_settings";
                case ERROR_REMOVING_DATA:
                    return "rmp.admin.dm.error_removing_data";
                case INSUFFICIENT_STORAGE_IN_TARGET:
                    return "rmp.admin.dm.error_insufficient_storage_in_target";
                case OSARCH_NOT_SUPPORTED:
                    return "rmp.admin.dm.error_32_bit_not_supported";
                case ALERTNOTSET:
                    return "rmp.admin.dm.alert_not_set_for_nodestatus";
                case ERROR_UNINSTALL_OLD_ES_SERVICE:
                    return "rmp.admin.dm.error_uninstall_old_es_service";
                case ERROR_MODIFYING_CONFIG_FILES:
                    return "rmp.admin.dm.error_modify_config_files";
                case ERROR_DELETING_OLD_ES_FILES:
                    return "rmp.admin.dm.error_delete_old_files";
                case BACKUP_REPOSITORY_CONNECTION_FAILED:
                    return "rmp.admin.dm.backup_repository_connection_failed";
                case ERROR_STARTING_SERVICE_REPO_NOT_REACHABLE:
                    return "rmp.admin.dm.backup_repository_not_reachable";
                case ERROR_DELETING_NODE_IN_USE:
                    return "rmp.admin.dm.error_deleting_node_in_use";
                // Every constant declared above has its own case, so null comes back only for a
                // constant added without a case.
                default:
                    return null;
            }
        }

    }

    /**
     * Set exactly once by the static block below: "RMP-NODE1" when not integrated, otherwise the
     * lower-cased cluster node name.
     */
    public static String LOCALHOST_NODE_NAME;

    /**
     * Fixed folder-name text, with its spaces, used as a directory suffix.
     */
    public static final String DIRECTORY_PATH_SUFFIX = "RecoveryManager Plus Elasticsearch";
    public static final String ROUTING_ALLOCATION_TEMPLATE = "routing_allocation";

    // Node status messages
    public static final String NODE_SUCCESSFUL_MSG = "rmp.admin.dm.node_successful";
    /**
     * Resource keys, not display text; the words come from the resource bundle.
     */
    public static final String NODE_STOPPED_MSG = "rmp.admin.dm.node_stopped";

    /**
     * TEMPJVMOPTIONFILE, CONFIGFILEPATH and ESENVFILEPATH all resolve to the same path,
     * RmpPaths.ES_PATH plus separator plus "temp", fixed when this class loads; if ES_PATH is X on
     * Windows, each is "X\temp".
     */
    public static final String TEMPJVMOPTIONFILE = (RmpPaths.ES_PATH) + (File.separator) + "temp";

    /**
     * The jre folder directly under the product root, built the same way at class load.
     */
    public static final String JRESOURCE = (RmpPaths.RMP_ROOT_DIR) + (File.separator) + "jre";
    public static final String CONFIGFILEPATH = (RmpPaths.ES_PATH) + (File.separator) + "temp";
    /**
     * Batch file in RmpPaths.ES_BIN; the .bat extension ties it to Windows.
     */
    public static final String LOCAL_ES_SERVICE = (RmpPaths.ES_BIN) + (File.separator) + "localESService.bat";
    public static final String ESENVFILEPATH = (RmpPaths.ES_PATH) + (File.separator) + "temp";
    /**
     * Lives under RmpPaths.ES_CONF_PATH, not under the temp folder used above.
     */
    public static final String NODE_SETTINGS_FILE_PATH = (RmpPaths.ES_CONF_PATH) + (File.separator) + "nodeSettings.conf";
    public static final String ES_DATA_FOLDER_NAME = "esdata";
    public static final String ES_NODE_FOLDER_NAME = "nodes";

    /**
     * Substrings searched for in command output; the leading space in " Lost = 0" and the leading
     * comma in ", 0% packet loss" are part of the match text, so trimming them changes what
     * matches.
     */
    public static final String ALL_PACKETS_RECEIVED = " Lost = 0";
    public static final String ALL_PACKETS_RECEIVED_LINUX = ", 0% packet loss";
    public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";
    public static final String DEVICE_NOT_READY = "The device is not ready";
    /**
     * Exact output text that marks a zero return code from a remote command.
     */
    public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";

    /**
     * Plain marker strings, not resource keys, unlike the "rmp.admin.dm." values around them.
     */
    public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";
    public static final String ES_IPCHANGED = "ES_IP_CHANGED";
    public static final String CONNECTION_REFUSED = "rmp.admin.dm.failed_connection_refused";
    /**
     * Runs java with -XshowSettings:properties plus -version, so the output lists JVM properties
     * and the version; JAVA_CHECK_WINDOWS_SERVER_VM is the text that marks a server JVM in that
     * output.
     */
    public static final String JAVA_CHECK_WINDOWS = "java -XshowSettings:properties -version";
    public static final String JAVA_CHECK_WINDOWS_SERVER_VM = "Server VM";
    /**
     * DELETE_NOW, DATA_MIGRATION and FAILED are plain tags compared as exact text.
     */
    public static final String DELETE_NOW = "DELETENOW";
    public static final String DATA_MIGRATION = "DATA_MIGRATION";
    public static final String FAILED = "Failed";

    /**
     * Unlike its neighbours this path is not final, so code can point it at another jvm.options
     * file after load; it starts under RmpPaths.ES_CONF_PATH.
     */
    public static String  jvmconfigfilepath = (RmpPaths.ES_CONF_PATH) + (File.separator) + "jvm.options";

    /**
     * Resource key for a destination host that is not looking for the correct IP.
     */
    public static final String NOT_LOOKING_FOR_CORRECT_IP = "rmp.admin.dm.failed_destination_not_looking_for_correct_ip";


    // Progress messages
    public static final String WAITING_FOR_NODE = "rmp.admin.dm.waiting_fornode_tobelive";
    /**
     * More progress resource keys; each names a step of node install, start, stop, move or delete
     * and is looked up for display text.
     */
    public static final String STARTING_SERVICE = "rmp.admin.dm.starting_esservice";
    public static final String WAITING_TO_STOP = "rmp.admin.dm.waiting_fornode_tostop";
    public static final String STOPING_SERVICE = "rmp.admin.dm.stoping_esservice";
    public static final String RETRYING_INSTALLATION = "rmp.admin.dm.retrying_installation";
    public static final String COPYING_FOLDER = "rmp.admin.dm.copying_esfolder";
    public static final String COPYING_JRE_FOLDER = "rmp.admin.dm.copying_javafolder";
    public static final String COPYING_CONFIG_FILE = "rmp.admin.dm.copying_configfile";
    public static final String COPYING_ESENV_FILE = "rmp.admin.dm.copying_esenvfile";
    public static final String COPYING_JVMCONFIG_FILE = "rmp.admin.dm.copying_jvmconfigfile";
    public static final String INSTALLING_SERVICE = "rmp.admin.dm.installing_esservice";
    public static final String CHECKING_JRE = "rmp.admin.dm.checking_java";
    public static final String CHANGING_PORT = "rmp.admin.dm.changing_port";
    public static final String REMOVING_DATAFROM_NODE = "rmp.admin.dm.removingdata_from_selectednode";
    public static final String MOVING_DATAFROM_NODE = "rmp.admin.dm.movingdata_to_selectednode";
    public static final String INACTIVE = "rmp.admin.dm.inactive";
    public static final String ACTIVE = "rmp.admin.dm.active";
    public static final String INITIATED = "rmp.admin.dm.initiated";
    public static final String DELETE_INITIATED = "rmp.admin.dm.delete_initiated";
    public static final String MOVE_INITIATED = "rmp.admin.dm.move_initiated";
    public static final String REPOSITORY_IN_USE = "rmp.admin.dm.repository_in_use";
    public static final String TARGET_REPOSITORY_IN_USE = "rmp.admin.dm.target_repository_in_use";

    /**
     * Keys shown while a node's Elasticsearch upgrade runs or has failed.
     */
    public static final String NODE_UPGRADING_ES = "rmp.admin.dm.node_es_upgrading";
    public static final String NODE_UPGRADING_ES_FAILED = "rmp.admin.dm.node_es_upgrading_failed";

    /**
     * setx -m writes JAVA_HOME at machine level on Windows; SET_JAVA_HOME_SUCCESS below is the
     * text setx prints on success.
     */
    public static final String JAVA_CHECK = "java -version";
    public static final String SET_JAVA_HOME = "setx -m JAVA_HOME";

    /**
     * Both commands name the service elasticsearch-service-x64; the registry path doubles each
     * backslash for Java escaping and quotes ImagePath, so /v reads that one value.
     */
    public static final String SERVICE_STATUS = "SC query elasticsearch-service-x64";
    public static final String SERVICE_IMAGE_PATH = "reg query HKLM\\System\\CurrentControlSet\\Services\\elasticsearch-service-x64 /v \"ImagePath\"";

    /**
     * HOSTNAME is the command text whose output is the machine name.
     */
    public static final String SET_JAVA_HOME_SUCCESS = "SUCCESS: Specified value was saved.";
    public static final String HOSTNAME = "hostname";

    /**
     * Resource keys for credential updates and configuration edits, shown as status text.
     */
    public static final String UPDATING_CREDENTIALS = "rmp.admin.dm.updating_credentials";
    public static final String LOADING_INITIATED = "rmp.admin.dm.loading_initiated";
    public static final String NOTHING_CHANGED = "rmp.admin.dm.nothing_tochange";
    public static final String EDIT_CONFIGURATION_SUCCESS = "rmp.admin.dm.edit_configuration_success";
    public static final String CREDENTIALSVERIFIED = "rmp.admin.dm.credentials_verified";

    /**
     * Windows commands for OS bit width, total memory and free disk space; DRIVEFREESPACE ends at
     * findstr, which needs a search string, so one must be appended before it is run.
     */
    public static final String WINDOWSARCHCOMMAND = "wmic os get osarchitecture";
    public static final String TOTALPHYSICALMEMORY = "systeminfo | findstr /C:\"Total Physical Memory\"";
    public static final String DRIVEFREESPACE = "wmic logicaldisk get freespace,caption | findstr";

    /**
     * Mail subject and body keys under "rmp.admin.repo."; the INTEG versions below use
     * "rmp.admin.dm." keys instead.
     */
    public static final String MAILNODEDOWNSUBJECT = "rmp.admin.repo.MAILESNODEDOWNSUBJECT";
    public static final String MAILNODEDOWNMESSAGE = "rmp.admin.repo.MAILNODEDOWNMESSAGE";
    public static final String MAILSTORAGESUBJECT = "rmp.admin.repo.MAILNODESTORAGESUBJECT";
    public static final String MAILSTORAGEMESSAGE = "rmp.admin.repo.MAILNODESTORAGEMESSAGE";

    /**
     * Integrated-mode versions of the node-down and storage mail keys.
     */
    public static final String INTEGMAILNODEDOWNSUBJECT = "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT";
    public static final String INTEGMAILNODEDOWNMESSAGE = "rmp.admin.dm.MAILNODEDOWNMESSAGE";
    public static final String INTEGMAILSTORAGESUBJECT = "rmp.admin.dm.INTEGMAILSTORAGESUBJECT";
    public static final String INTEGMAILSTORAGEMESSAGE = "rmp.admin.dm.MAILSTORAGEMESSAGE";

    /**
     * Setting names for the node status and storage alerts, compared as exact text.
     */
    public static final String ALERT_FOR_NODESTATUS = "alertForNodeStatus";
    public static final String ALERT_FOR_NODESTORAGE = "alertForNodeStorage";
    public static final String STORAGE_VALUE_ALERT = "storageValueForAlert";

    /**
     * Elasticsearch's "_all" name, which targets every index.
     */
    public static final String ALL_INDEX = "_all";

    /**
     * Action tags; values differ from field names, e.g. DELETE is "DELETE_NODE" and START is
     * "START_SERVER", and UPDATE_STATIC_SETTING alone is camel case.
     */
    public static final String ADD_NODE = "ADD_NODE";
    public static final String DELETE = "DELETE_NODE";
    public static final String START = "START_SERVER";
    public static final String STOP = "STOP_SERVER";
    public static final String UPDATE_STATIC_SETTING = "updateStaticSetting";
    public static final String EDIT_CONFIGRATION = "EDIT_CONFIGURATION";
    public static final String EDIT_CONFIGRATION_LOCAL = "EDIT_CONFIGURATION_LOCAL";
    public static final String RETRY = "RETRY";
    public static final String MOVE = "MOVE";

    /**
     * Output text of Windows error 53, matched in command output.
     */
    public static final String SYSTEM53ERROR = "System error 53 has occurred";

    /**
     * RETRY_UPGRADE carries the text "UPGRADE_ES", pairing with NODE_UPGRADE_ES_RETRY above.
     */
    public static final String RESTART = "RESTART";
    public static final String RETRY_UPGRADE = "UPGRADE_ES";


    /**
     * SUCCESS and SUCCESS_IN_CAPS differ only in case, so exact comparisons must pick the right
     * one.
     */
    public static final String SUCCESS = "Success";
    public static final String SUCCESS_IN_CAPS = "SUCCESS";
    /**
     * Fragments of OS and Java error output; each is matched as a substring, so punctuation such
     * as the trailing period in FOLDER_ALREADY_EXISTS matters.
     */
    public static final String WRONGCREDENTIALS = "The user name or password is incorrect";
    public static final String INSUFFICIENTHEAP = "Could not reserve enough space for object heap";
    public static final String INVALIDJAVAHOME = "Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";
    public static final String JAVA_NOT_FOUND = "'java' is not recognized as an internal or external command,operable program or batch file.";
    public static final String ACCESSDENIED = "Access is denied";
    public static final String INVALID_DIR = "The directory name is invalid";
    public static final String PATH_NOT_FOUND = "The system cannot find the path specified";
    public static final String FILE_NOT_FOUND = "The system cannot find the file specified";
    public static final String FOLDER_ALREADY_EXISTS = "already exists.";
    public static final String DRIVE_NOT_FOUND = "The system cannot find the drive specified";

    /**
     * Service states as printed by "SC query"; SERVICE_NOT_INSTALLED and SERVICE_UNKNOWN_STATUS
     * hold identical text, so output matching one also matches the other.
     */
    public static final String SERVICE_STOPPED = "STOPPED";
    public static final String SERVICE_RUNNING = "RUNNING";
    public static final String SERVICE_START_PENDING = "START_PENDING";
    public static final String SERVICE_NOT_INSTALLED = "The specified service does not exist as an installed service";
    public static final String SERVICE_UNKNOWN_STATUS = "The specified service does not exist as an installed service";
    /**
     * getconf LONG_BIT prints the word size, 32 or 64; the command string keeps a leading space.
     */
    public static final String ACCESSDENIED_LINUX = "Permission denied";
    public static final String LINUXARCHITECTURE = " getconf LONG_BIT";

    /**
     * Plain tags for the platform name and cluster-wide start, restart and stop actions.
     */
    public static final String WINDOWS = "WINDOWS";
    public static final String START_CLUSTER = "START_CLUSTER";
    public static final String RESTART_ES = "RESTARTES";
    public static final String STOP_CLUSTER = "STOP_CLUSTER";

    /**
     * Key names for a setting name, its value and the credential check, matched as exact text.
     */
    public static final String SETTINGNAME = "SETTING_NAME";
    public static final String VALUE = "VALUE";
    public static final String VERIFY_CREDENTIALS = "VERIFY_CREDENTIALS";

    // Index related constants

    public static final String GP_LINK_ATTR_PREFIX = "gplinkattr_";
    /**
     * Prefixes end with an underscore, so the appended part follows directly, e.g. "versioninfo_"
     * plus a suffix.
     */
    public static final String RANGED_LINK_ATTR_PREFIX = "rangedattr_";
    public static final String VERSION_INFO_PREFIX = "versioninfo_";
    public static final String BITLOCKER_INFO_PREFIX = "bitlockerkey_";
    public static final String AZURE_OBJ_BACKUP_DATA_PREFIX = "azureobjbackupdata_";
    public static final String AZURE_RELATION_BACKUP_DATA_PREFIX = "azurerelationsbackupdata_";

    /**
     * Synchronized on the class, so two callers never interleave the compare and update; reads of
     * the fields elsewhere take no lock. Tracing "10" with the default 2: 10 differs, so
     * esWatermarkLow becomes 10 and esWatermarkLowString "10 GB". "2" changes nothing, and "abc"
     * throws during parsing, is logged, and leaves both fields as they were.
     */
    public static synchronized void applyCustomizations() {
        LogWriter.elasticsearch.info("API called: ESConstants.applyCustomizations()");
        try {
            // A missing parameter yields null here, which the next check turns into no change.
            String value = GeneralUtil.getSystemParamsValue("ES_STORAGE_THRESHOLD");
            // The null check comes first so parseInt never sees null; a value equal to the current
            // one skips the writes.
            if (null != value && Integer.parseInt(value) != esWatermarkLow) {
                esWatermarkLow = Integer.parseInt(value);
                // Parses the same string again, which cannot fail once the first parse succeeded,
                // so both fields are always written as a pair.
                esWatermarkLowString = Integer.parseInt(value) + " GB";
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so class loading through the static block
            // does not fail on a bad parameter.
            LogWriter.elasticsearch.severe(LogWriter.getStackTrace(e));
        } finally {
            // Runs on both paths, so every call logs completion.
            LogWriter.elasticsearch.info("ESConstants.applyCustomizations() completed");
        }
    }

    static {
        // Static blocks and field initializers run in textual order, so by now esWatermarkLow is 2
        // and the paths above are built; this branch then fixes the node name for the life of the
        // class.
        if(!GeneralUtil.isRMPIntegratedToADMP()){
            LOCALHOST_NODE_NAME = "RMP-NODE1";
        } else {
            // Lower-cased so later comparisons see one case; a null name from getLocalhostNodeName
            // would throw here while the class loads.
            LOCALHOST_NODE_NAME = ESClusterUtil.getLocalhostNodeName().toLowerCase();
        }
        // Called last so the first use of any field already sees the configured threshold rather
        // than the 2 GB default.
        applyCustomizations();
    }

}
