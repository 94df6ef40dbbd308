/*
 * Holds the form names that callers pass to METrack.updateRecord to choose which tracker form a
 * record goes to, mostly through the helpers in MeTrackerUtil.
 */
package com.calvodex.rmp.metracker;

public class MeTrackFormName {

    /**
     * Used by InfoTracker for its domain environment record.
     */
    public static String environmentInfo = "EnvironmentInfo";
    public static String licenseDetails = "LicenseDetails";
    /**
     * The form used by updateDataMigrationToMeTracker.
     */
    public static String input_configurations = "input_configurations";
    public static String recovery = "recovery";
    public static String backupArchive = "BackupArchiveInfo";
    public static String azureRecoveryDetails = "AzureRecoveryDetails";
    public static String azureBackupDetails = "AzureBackupDetails";
    public static String inputGoogleDetails = "input_GoogleDetails";
    /**
     * Backup records from updateBackupDataToMetracker go to this form, not to backupArchive.
     */
    public static String inputload = "inputload";
    public static String login = "login";
    /**
     * virtualEnvironment, exchange and sharepoint map to input_ form names and are sent by their
     * matching update helpers.
     */
    public static String virtualEnvironment = "input_vm_configurations";
    public static String exchange = "input_ExchangeDetails";
    public static String sharepoint = "input_SharePointDetails";
    /**
     * Used by updateFailedExchangeDataToMetracker; the field name is referenced as spelled.
     */
    public static String failedEexchangeConfiguration = "Failed_Exchange_Configurations";
    public static String activeDirectoryOperationsInfo = "ActiveDirectoryOperationsInfo";
    public static String azureOperationsInfo = "AzureOperationsInfo";
    public static String exchangeOperationsInfo = "ExchangeOperationsInfo";
    public static String sharePointOperationsInfo = "SharePointOperationsInfo";
    public static String gSuiteOperationsInfo = "GSuiteOperationsInfo";
    public static String workdriveOperationInfo = "WorkDriveOperationInfo";

}
