/*
 * Names the AzureTenantCredentials table and its columns for a tenant's id, name, OAuth URL,
 * client id and client secret.
 */
package com.calvodex.rmp.tables;

public class AZURE_TENANT_CREDENTIALS
{
    public static final String TABLE_NAME = "AzureTenantCredentials";
    public static final String TENANT_ID = "TENANT_ID";
    public static final String TENANT_NAME = "TENANT_NAME";
    public static final String OAUTHURL = "OAUTHURL";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String CLIENT_SECRET = "CLIENT_SECRET";
}
