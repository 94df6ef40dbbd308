/*
 * Names the AzureTenantConfiguration table, whose columns link a tenant to an O365 account id and
 * hold the backup-configured flag.
 */
package com.calvodex.rmp.tables;

public class AZURE_TENANT_CONFIGURATION
{
    public static final String TABLE_NAME = "AzureTenantConfiguration";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public static final String IS_BACKUP_CONFIGURED = "IS_BACKUP_CONFIGURED";
}
