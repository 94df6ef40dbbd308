/*
 * Lists the operations that raise notifications, each with an identifier and a resource-bundle
 * key. Operations of the same kind share a key across modules, so every *_BACKUP constant resolves
 * to the same text. getOperationName turns an identifier into that localized text.
 */
package com.calvodex.rmp.constants;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public enum NotificationType {
	
	AD_BACKUP(0, "rmp.notification.operations.Backup"),
	AD_RESTORE(1, "rmp.notification.operations.Restore"),
	AD_RECYCLE(2, "rmp.notification.operations.Recycle"),
	AD_ROLLBACK(3, "rmp.notification.operations.Rollback"),
	
	BMR_BACKUP(4, "rmp.notification.operations.Backup"),
	BMR_RESTORE(5, "rmp.notification.operations.Restore"),
	BMR_ISO_CREATION(6, "rmp.notification.operations.New_ISO_creation"),
	
	HYPERV_BACKUP(7, "rmp.notification.operations.Backup"),
	HYPERV_RESTORE(8, "rmp.notification.operations.Restore"),
	
	VMWARE_BACKUP(9, "rmp.notification.operations.Backup"),
	VMWARE_RESTORE(10, "rmp.notification.operations.Restore"),
	
	EXCHANGE_BACKUP(11, "rmp.notification.operations.Backup"),
	EXCHANGE_RESTORE(12, "rmp.notification.operations.Restore"),
	
	SHAREPOINT_BACKUP(13, "rmp.notification.operations.Backup"),
	SHAREPOINT_RESTORE(14, "rmp.notification.operations.Restore"),
	
	AZURE_BACKUP(15, "rmp.notification.operations.Backup"),
	AZURE_RESTORE(16, "rmp.notification.operations.Restore"),
	AZURE_ROLLBACK(17, "rmp.notification.operations.Rollback"),
	
	WORKDRIVE_BACKUP(18, "rmp.notification.operations.Backup"),
	WORKDRIVE_RESTORE(19, "rmp.notification.operations.Restore");
	
	public int identifier;
	/**
	 * Holds the bundle key; getName returns this key, not the constant name that Enum.name()
	 * gives.
	 */
	public String name;
	
	NotificationType(int identifier, String name){
		this.identifier = identifier;
		this.name = name;
	}
	
	public int getId() {
		return identifier;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Indexes values() by identifier, which works only because the identifiers run 0 to 19 in
	 * declaration order and so equal the ordinals; reordering constants or skipping ids would map
	 * to the wrong constant. An out-of-range identifier throws inside the try, is printed, and the
	 * initial empty name is returned.
	 */
	public static String getOperationName(int identifier) {
		String name = "";
		try {
			RmpResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			name = resourceBundle.getString(NotificationType.values()[identifier].getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
}
