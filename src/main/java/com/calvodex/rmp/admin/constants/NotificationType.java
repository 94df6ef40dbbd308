/*
 * Lists twenty backup, restore, recycle, rollback and ISO-creation kinds as plain enum constants
 * without fields.
 */
package com.calvodex.rmp.admin.constants;

public enum NotificationType {
	ADBackup,ADRestore,ADRecycle,ADRollback,BMRBackup,BMRRestore,BMRNewISOCreation,HyperVBackup,HyperVRestore,VMWareBackup,VMWareRestore,ExchangeBackup,ExchangeRestore,SharePointBackup,SharePointRestore,AzureADBackup,AzureADRestore,AzureADRollback,WorkDriveBackup,WorkDriveRestore
}
