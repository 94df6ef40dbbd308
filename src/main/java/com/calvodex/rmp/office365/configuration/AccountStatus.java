/*
 * Lists the outcomes of configuring an Office 365 account, each pairing a numeric id with a
 * resource-bundle key. Callers turn an id or a constant into display text through the current
 * resource bundle, falling back to the key when the bundle has no entry for it.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public enum AccountStatus {
	FAILED(-1,"rmp.o365.configuration.failed"),
	SUCCESS(0,"rmp.o365.configuration.success"),
	AUTHENTICATION_FAILED(1,"rmp.o365.configuration.authentication_failed"),
	NO_ADMIN_PRIVILEGE(2,"rmp.o365.configuration.no_admin_privilege"),
	NO_APPLICATION_IMPERSONATION(3,"rmp.o365.configuration.no_application_impersonation"),
	ENABLE_ORGANIZATION_CUSTOMIZATION(4, "rmp.o365.configuration.enable_organization_customization"),
	POWERSHELL_NETWORK_ERROR_1(5, "rmp.o365.configuration.powershell_network_error_step_1"),
	POWERSHELL_NETWORK_ERROR_2(6, "rmp.o365.configuration.powershell_network_error_step_2"),
	POWERSHELL_NETWORK_ERROR_3(7, "rmp.o365.configuration.powershell_network_error_step_3"),
	POWERSHELL_NETWORK_ERROR_4(8, "rmp.o365.configuration.powershell_network_error_step_4"),
	ORGANIZATION_DETAILS_DIDNOT_MATCH(9, "rmp.o365.configuration.organization_details_mismatch"),
	DUPLICATE_TENANT(10,"rmp.o365.configuration.account_exists"),
	DUPLICATE_ORGANIZATION(11,"rmp.o365.configuration.organization_exists"),
	MFA_ENABLED_ACCOUNT(12,"aad.token.error.account_bypass_mfa");
	
	/**
	 * Numeric code returned by getId and matched in getMessageFromId; each constant has a distinct
	 * value from -1 to 12.
	 */
	private final int statusId;
	/**
	 * Resource-bundle key, returned unchanged by getKey and used as the fallback text in getMsg.
	 */
	private final String msg;

	AccountStatus(int statusId, String msg) {
		this.statusId = statusId;
		this.msg = msg;
	}
	
	public int getId() {
		return this.statusId;
	}
	
	/**
	 * @return the localized message for this status, or its key if no translation exists
	 */
	public String getMsg() {
		// An exception while reading the bundle is logged with the status id and yields an empty
		// string, not the key.
		try {
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			if(resBundle.containsKey(this.msg))
				return resBundle.getString(this.msg);
			else
				return this.msg;
		} catch (Exception ex) {
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
			LogWriter.office365.severe("I18N conversion failed for errorcode: "+this.statusId);
		}
		return "";
	}
	
	public String getKey() {
		return this.msg;
	}
	
	/**
	 * Covers ids -1 to 12. Unknown ids give an empty string.
	 */
	public static String getMessageFromId(int statusId) {
		// The ids are spelled out case by case rather than looked up from the constants, so a new
		// constant needs its own case here before its id yields a message.
		switch(statusId) {
		case -1: return AccountStatus.FAILED.getMsg();
		case 0: return AccountStatus.SUCCESS.getMsg();
		case 1: return AccountStatus.AUTHENTICATION_FAILED.getMsg();
		case 2: return AccountStatus.NO_ADMIN_PRIVILEGE.getMsg();
		case 3: return AccountStatus.NO_APPLICATION_IMPERSONATION.getMsg();
		case 4: return AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg();
		case 5: return AccountStatus.POWERSHELL_NETWORK_ERROR_1.getMsg();
		case 6: return AccountStatus.POWERSHELL_NETWORK_ERROR_2.getMsg();
		case 7: return AccountStatus.POWERSHELL_NETWORK_ERROR_3.getMsg();
		case 8: return AccountStatus.POWERSHELL_NETWORK_ERROR_4.getMsg();
		case 9: return AccountStatus.ORGANIZATION_DETAILS_DIDNOT_MATCH.getMsg();
		case 10: return AccountStatus.DUPLICATE_TENANT.getMsg();
		case 11: return AccountStatus.DUPLICATE_ORGANIZATION.getMsg();
		case 12: return AccountStatus.MFA_ENABLED_ACCOUNT.getMsg();
		default: return "";
		}
	}
}
