/*
 * Pairs each error with a numeric id and a message reference; getMsg resolves that reference
 * through the resource bundle of the default locale. Ids are grouped loosely by area: 0 to 39 for
 * common errors, 100 to 110 for the block after the hyperv marker, 501 to 504 for failed server
 * and disk detail fetches, and 510 to 512 for NFS proxy management. Ids are not unique, so code
 * that must tell errors apart should compare constants rather than ids.
 */
package com.calvodex.rmp.constants;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public enum ErrorCode 
{
	/**
	 * ALL_OK and DB_WRITE_FAILED both carry 0, and EXCEPTION has the only negative id.
	 */
	ALL_OK(0,"rmp.virtual.common.all_ok"),
	EXCEPTION(-1, "rmp.virtual.common.unknown_error"),
	DB_WRITE_FAILED(0, "rmp.virtual.common.db_write_failed"),
	DB_READ_FAILED(1, "rmp.virtual.common.db_read_failed"),
	DB_UPDATE_FAILED(2, "rmp.virtual.common.db_update_failed"),
	AUTHENTICATION_FAILED(3,"rmp.virtual.common.authentication_failed"),
	IB_SCHEDULE_CREATION_FAILED(4,"rmp.virtual.common.ib_schedule_creation_failed"),
	FB_SCHEDULE_CREATION_FAILED(5,"rmp.virtual.common.fb_schedule_creation_failed"),
	IB_SCHEDULE_UPDATION_FAILED(6,"rmp.virtual.common.ib_schedule_updation_failed"),
	FB_SCHEDULE_UPDATION_FAILED(7,"rmp.virtual.common.fb_schedule_updation_failed"),
	/**
	 * IB_ENABLE_FAILED and FB_ENABLE_FAILED share 8, and the two DISABLE codes share 9.
	 */
	IB_ENABLE_FAILED(8,"rmp.virtual.common.ib_enable_failed"),
	IB_DISABLE_FAILED(9,"rmp.virtual.common.ib_disable_failed"),
	FB_ENABLE_FAILED(8,"rmp.virtual.common.fb_enable_failed"),
	FB_DISABLE_FAILED(9,"rmp.virtual.common.fb_disable_failed"),
	CONNECTION_FAILED(10,"rmp.virtual.common.server_connection_failed"),
	SERVER_ENABLE_FAILED(11,"rmp.virtual.common.server_enable_failed"),
	SERVER_DISABLE_FAILED(12,"rmp.virtual.common.server_disable_failed"),
	SERVER_REFRESH_FAILED(13,"rmp.virtual.common.server_refresh_failed"),
	BACKUP_ALREADY_RUNNING(14,"rmp.virtual.common.backup_already_running"),
	REPOSITORY_CREATION_FAILED(15,"rmp.virtual.common.repository_creation_failed"),
	VCENTER_ALREADY_PRESENT(16,"rmp.virtual.common.vcenter_already_present"),
	SERVER_ALREADY_PRESENT(17,"rmp.virtual.common.server_already_present"),
	NO_VSPHERES_FOUND(18,"rmp.virtual.common.no_vspheres_found"),
	UNSUPPORTED_HOST(19,"rmp.virtual.common.unsupported_host"),
    LOCKDOWN_MODE(20,"rmp.virtual.common.lockdown_mode"),
    SERVER_NOTCONFIGURED(21,"rmp.virtual.common.server_notconfigured"),
    UNSUPPORTED_HOST_VCENTER_32(22,"rmp.virtual.common.unsupported_host_vcenter_32"),
    FREE_ESXI_NOT_SUPPORTED(23,"rmp.virtual.common.free_esxi_not_supported"),
    DISCONNECTED_HOST(24,"rmp.virtual.common.disconnected_host"),
    PROCESS_LIMIT_REACHED(25,"rmp.virtual.common.process_limit_reached"),
    MIGRATION_BACKUP_FAILED(26, "rmp.virtual.hyperv.migration_backup_failed"),
	NFS_SERVER_NOT_FOUND(27,"rmp.virtual.common.nfs_server_not_found"),
	NFS_SERVER_COULD_NOT_BE_MOUNTED(28,"rmp.virtual.common.nfs_could_not_be_mounted"),
	NFS_SERVER_ALREADY_EXISTS(29,"rmp.virtual.common.nfs_already_exists"),
	/**
	 * This entry and the next two hold English sentences rather than bundle keys. getMsg still
	 * passes them to getString, so their output depends on how the bundle treats a string it has
	 * no key for.
	 */
	NFS_SERVER_COULD_NOT_BE_ADDED(30,"NFS proxy could not be added"),
	NFS_SERVER_OS_VERSION_UNSUPPORTED(31,"OS version of NFS proxy is unsupported. NFS proxy requires a windows server with OS version 2008R2 or above."),
    NFS_SERVER_COULD_NOT_BE_CONTACTED(32,"NFS proxy could not be contacted"),
	SYNTHETIC_MIGRATION_FAILED(33, "rmp.virtual.common.synthetic_migration_failed"),
	INSTANT_RECOVERY_ALREADY_RUNNING(34,"rmp.virtual.common.instant_recovery_already_runnning"),
	NAME_CONFLICT(35,"rmp.virtual.common.vm_name_conflict"),
	VERSION_CONFLICT(36,"rmp.virtual.common.hardware_version_conflict"),
	HC_SCHEDULE_CREATION_FAILED(37,"rmp.virtual.common.hc_schedule_creation_failed"),
	/**
	 * The message reference is the two literals joined with no separator, so getMsg looks up that
	 * single combined string.
	 */
	MIGRATION_FAILED(38,"rmp.virtual.hyperv.migration_failed" + "rmp.virtual.hyperv.live_migration_failed"),
	/**
	 * All three special-character codes share 39, and only their message keys tell them apart.
	 */
	BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS(39,"rmp.virtual.common.backup_name_contains_special_characters"),
	RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS(39,"rmp.virtual.common.restore_name_contains_special_characters"),
	REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS(39,"rmp.virtual.common.repository_name_contains_special_characters"),
	
	// ***** ---- hyperv error codes ---- ***** 
	RESTORE_FAILED(106,"rmp.virtual.common.restore_failed"),
	BACKUP_FILES_DELETE_ERROR(105,"rmp.virtual.common.fewbackup_files_not_deleted"),
	ZERO_HOSTS_AVAILABLE(104,"rmp.virtual.hyperv.no_hyperv_hosts_available"),
	CREDENTIAL_UPDATE_FAILED(107,"rmp.virtual.common.credential_update_failed"),
	
	FETCH_HOSTS_FAILED(102,"rmp.virtual.hyperv.fetch_scvmm_hosts_failed"),
    BACKUP_AGENT_INSTALLATION_FAILED(101,"rmp.virtual.hyperv.backup_agent_installation_failed"),
    CBT_OPERATION_FAILED(103,"rmp.virtual.hyperv.cbt_operation_failed"),
    CBT_SETUP_FAILED(100,"rmp.virtual.hyperv.cbt_setup_failed"),
    
    NETWORK_OR_CREDENTIALS_FAIL(108,"rmp.virtual.network_or_credentials_fail"),
    
    DOT_NET_FRAMEWORK_FAIL(109,"rmp.virtual.hyperv.dot_net_framework_fail"),
    /**
     * Like the NFS proxy entries at the end of the list, this holds literal text that getMsg
     * passes to the bundle as a key.
     */
    HOST_NOT_FOUND(110, "Resource pools and datastores could not be fetched. This might be due to a server configuration mismatch. Please refresh the server information from the configuration page."),
    
    COULD_NOT_FETCH_SERVER_DETAILS(501,"rmp.virtual.common.could_not_fetch_server_details"),
    COULD_NOT_CONNECT_TO_SERVER_LOCK_DOWN(502,"rmp.virtual.common.could_not_connect_server_lock_down"),
    COULD_NOT_CONNECT_TO_SERVER(503,"rmp.virtual.common.could_not_connect_server"),
    COULD_NOT_FETCH_DISK_DETAILS(504,"rmp.virtual.common.could_not_fetch_disk_details"),
	
    NFS_ALREADY_PROMOTED(510,"An NFS proxy already exists in this machine."),
    NFS_IS_BEING_USED(511,"The NFS proxy is in use"),
    NFS_SERVER_COULD_NOT_BE_DELETED(512,"NFS proxy could not be deleted. This could be a permission related issue. Try adding the NFS proxy to the trusted hosts list of the RMP server and try again"),
    
    ;
    
    private final int id;
    private final String msg;
    ErrorCode(int id, String msg) 
    {
    	this.id = id;
    	this.msg = msg;
    }
    
    public int getId() 
    {
    	return this.id;
    }

    /**
     * Fetches the bundle on every call instead of caching it. Any exception, including a failed
     * lookup, is printed and logged at severe level with the error id, and an empty string is
     * returned.
     */
    public String getMsg()
    {
		try {
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			return resBundle.getString(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogWriter.virtual.severe("I18N conversion failed for errorcode : " + this.id);
		}
		return "";
    }
}
