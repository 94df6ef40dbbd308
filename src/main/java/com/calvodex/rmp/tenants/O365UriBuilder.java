/*
 * Builds HTTPS URLs for Microsoft sign-in and Graph services by joining a host from
 * TenantConstants.AzureRegion with a fixed path. Overloads that take an int region go through
 * AzureRegion.parse, so an unknown id falls back to WORLDWIDE.
 */
package com.calvodex.rmp.tenants;

import com.calvodex.rmp.azure.AzureConstants;

public class O365UriBuilder {

    public static String buildGraphAccessTokenEndPoint(TenantConstants.AzureRegion azureRegion, String azureTenantId) {
        return "https://" + azureRegion.getAzureADEndPoint() + "/" + azureTenantId + "/oauth2/v2.0/token";
    }

    public static String buildGraphWebRequestURL(int azureRegion, AzureConstants.AzureObjectType azureObjectType){
        return buildGraphWebRequestURL(TenantConstants.AzureRegion.parse(azureRegion), azureObjectType);
    }

    public static String buildGraphWebRequestURL(TenantConstants.AzureRegion azureRegion, AzureConstants.AzureObjectType azureObjectType, String guid) {
        return buildGraphWebRequestURL(azureRegion, azureObjectType)+"/"+guid;

    }
    
    public static String buildGraphWebRequestURL(TenantConstants.AzureRegion azureRegion, AzureConstants.AzureObjectType azureObjectType) {
        return "https://" + azureRegion.getMicrosoftGraphEndPoint() + "/v1.0/" + azureObjectType.getGraphResourceName();
    }

    public static String buildGraphDeletedContainerURL(TenantConstants.AzureRegion azureRegion,String guid){
        return "https://" + azureRegion.getMicrosoftGraphEndPoint() + "/v1.0/directory/deleteditems/"+guid;
    }

    public static String buildLaterGroupsURL(TenantConstants.AzureRegion azureRegion){
        return "https://" + azureRegion.getMicrosoftGraphEndPoint() + "/v1.0/$batch";
    }

    public static String buildLastestDeltaGroupsURL(TenantConstants.AzureRegion azureRegion){
        return "https://" + azureRegion.getMicrosoftGraphEndPoint() + "/v1.0/groups/delta?$deltaToken=latest";
    }

    public static String buildSPAdminCenterURL(int azureEnvironment, String tenantName){
        String subDomain = tenantName.substring(0, tenantName.indexOf('.'));
        return "https://"+subDomain+"-admin."+TenantConstants.AzureRegion.parse(azureEnvironment).getAdminCenterURLSuffix();
    }
}
