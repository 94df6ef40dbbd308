/*
 * Builds the JSON data model for a dashboard summary-chart widget, for three product tabs: Active
 * Directory, Azure AD and Exchange. The caller's params give the layout, container, tab and an
 * optional domain or tenant name. The method first chooses the tab branch, then the container
 * (license usage, backup summary, restore summary, exports summary), and fills donut and column
 * series data or a noDataErrorInfo object. Each call builds fresh objects and keeps no state
 * between calls. Any exception is logged and turned into a generic error message, and a fixed
 * wrapper is returned every time.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.backupexplorer.GetBackupListByCount;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so one instance can serve many requests. All work happens inside getDataModel.
 */
public class SummaryChartDataProvider implements ComponentDataProvider{
  /**
   * Returns false on every call. Nothing in this class reads it.
   */
  public boolean isDataAvailable(){
    return false;
  }
  @Override
  public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
    JSONObject dataModel = new JSONObject();
    JSONObject data = new JSONObject();
    // Used only to look up the container's record, whose CONTAINER_NAME chooses which chart to
    // build.
    Container container = new Container();
    try{
      Long layoutId = params.getLong("LAYOUT_ID");
      // Maps dashboard tab keys to their ids for this layout. The request's tabId is compared with
      // these ids to choose the product branch.
      HashMap<String,Integer> tabIds = DashboardUtil.getTabIdsMap(layoutId);
      Long contId = params.getLong("containerId");
      int tabId = params.getInt("tabId"); 
      String domainName = null;
      // An empty domainName is treated as absent, so the request takes the "nothing selected" path
      // and gets a placeholder message instead of a lookup by empty name.
      if(params.has("domainName") && !params.getString("domainName").equalsIgnoreCase(""))
      {
        domainName =params.getString("domainName");
      }
      JSONObject containerDetails = container.getDataModel(contId);
      String containerName = containerDetails.getString("CONTAINER_NAME");
      // Stays -1 when no container branch matches and on every no-domain path. License charts set
      // 2, AD and Azure backup or restore summaries set 0, and Exchange column-only summaries set
      // 1.
      long chartType = -1;
      JSONArray colSeriesData = new JSONArray();
      
      // The containsKey check must come first. Map.get returns Integer, and comparing a null with
      // the int tabId would throw NullPointerException while unboxing. A layout without this tab
      // simply skips the branch.
      if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId==tabIds.get("rmp.dashboard.active_directory"))
      {
      
        // No domain selected. This path only builds a placeholder notice and sets no series data.
        if(domainName==null)
        {
          String message = "No data available";
          String linkDesc ="";
          String action = "";
          String actionParam ="";
          JSONObject noDataErrorInfo = new JSONObject();
          // Only the backup summary container gets a specific message and a navigation link. Every
          // other container keeps "No data available" with empty link, action and action parameter
          // strings. If domains exist and at least one is enabled, the backup summary still gets
          // action navigateTo but the generic message and an empty link text.
          if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary")){
              if(RMPDomainHandler.getDomainNames().isEmpty()){
                message = "No domains are added.";
                linkDesc = "Click here to add.";
              }
              else if(DomainSettings.getEnabledDomainsCount() == 0){
                message = "rmp.dashboard.all_domains_disabled";
                linkDesc = "ads.common.text.click_to_enable";
              }
              action = "navigateTo";
              actionParam = "accountconfiguration.domainsettings";
          }            
            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            noDataErrorInfo.put("message", message);
            noDataErrorInfo.put("linkDesc", linkDesc);
            noDataErrorInfo.put("action", action);
            noDataErrorInfo.put("actionParams", actionParam);
            data.put("noDataErrorInfo", noDataErrorInfo);
         }
        else 
        {
          // IS_BACKUP_CONFIGURED and USER_DISTINGUISHED_NAME must both be present.
          // Properties.getProperty returns null for a missing key, and the following
          // equalsIgnoreCase/equals call would then throw into the catch block.
          Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
          Boolean isBackupConfigured = domainDetails.getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true");
          // Credentials count as updated unless the stored distinguished name is exactly the
          // literal "****".
          Boolean isCredsUpdated = !domainDetails.getProperty("USER_DISTINGUISHED_NAME").equals("****");
          // Matched with a lower-cased contains, not equals, so any container name holding this
          // text takes the license branch. This test runs before the exact backup_summary and
          // restore_summary checks.
          if(containerName.toLowerCase().contains("ad_backup_license_usage")){
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // The purchased count sits inside a JSON string stored under
            // COMPONENT_DETAILS.Objects, so it is parsed a second time. The cast requires
            // NumberOfObjects to be a JSON string; a numeric value would throw ClassCastException
            // into the catch block.
            String purchased = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("Objects")).get("NumberOfObjects");
            long licenseUsedByDomain =0;
            long remainingLicense=-1;
            // Total enabled-user usage across all domains. The selected domain's share is
            // subtracted from it below.
            long licenseUsed = LicenseUtil.getEnableUserCount();
            // The domain's own usage is counted only when backup is configured for it. Otherwise
            // it stays 0 and the whole usage is shown as used by other domains.
            if(isBackupConfigured){
                licenseUsedByDomain = LicenseUtil.getEnabledUsersCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                
            }
            // Example: total usage 120 and this domain 30 give 90 for other domains.
            long licenseUsedByOthers = licenseUsed - licenseUsedByDomain;
            // "unlimited" skips the calculation and leaves remainingLicense at -1, so the
            // remaining slice is left out. Example: purchased "100" with 120 used gives -20, which
            // is clamped to 0, so the slice is still shown, with zero.
            if(!(purchased.equalsIgnoreCase("unlimited"))){
                remainingLicense = Long.parseLong(purchased) - licenseUsed;
                remainingLicense = remainingLicense < 0 ? 0 : remainingLicense;
              }
              chartType=2;
              JSONArray donutSeriesData = new JSONArray();
              JSONObject dComp1 = new JSONObject();
              // The name fields hold resource keys. The first slice's domain field carries the
              // real domain name, while the second carries a resource key for other domains.
              dComp1.put("name", "rmp.dashboard.license_used_by");
              dComp1.put("domain", domainName);
              dComp1.put("color", "#0091CC");
              dComp1.put("y", licenseUsedByDomain);
              donutSeriesData.put(dComp1);
              JSONObject dComp2 = new JSONObject();
              dComp2.put("name", "rmp.dashboard.license_used_by");
              dComp2.put("domain", "rmp.dashboard.other_domains");
              dComp2.put("color", "#00D0A1");
              dComp2.put("y", licenseUsedByOthers);
              donutSeriesData.put(dComp2);
              // Only the unlimited case, where the value is still -1, fails this test. Any
              // purchased count yields a value of 0 or more after the clamp.
              if(remainingLicense >= 0)
              {
                  JSONObject dComp3 = new JSONObject();
                  dComp3.put("name", "rmp.dashboard.remaining_licenses");
                  dComp3.put("color", "#D4DBE0");
                  dComp3.put("y", remainingLicense);
                  donutSeriesData.put(dComp3);   
              }
              
              data.put("donutSeriesData", donutSeriesData);
              data.put("hideMaximize", true);
          }
        
          else if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary"))
          {   
             // Backup and restore summaries for AD send both a donut (counts per type) and a
             // column series (one bar per operation).
             chartType=0;
             // The restore summary makes the same call with the final flag false. That flag is the
             // only argument that differs between the two calls.
             JSONArray backupListData = GetBackupListByCount.prepareBackupList(domainDetails.getProperty("DOMAIN_ID"), -1, 0 , true, true);
             // Message precedence: missing credentials are reported first, then unconfigured
             // backup. When both are fine, the message is just "No data available. " and the link
             // text is empty, but action navigateTo is still sent.
             if(backupListData.isEmpty())
             {
                String message="";
                String linkDesc="";
                String actionParam ="";
                if(!isCredsUpdated){
                    message = "Credentials not yet updated.";
                    linkDesc = "[Update now]";
                    actionParam = "accountconfiguration.domainsettings";
                    }
                else if(!isBackupConfigured){
                    message = "Backup not yet configured.";
                    linkDesc = "[Configure now]";
                    actionParam = "activedirectory.backupsettings";
                    }
                JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "No data available. "+message);
                noDataErrorInfo.put("linkDesc", linkDesc);
                noDataErrorInfo.put("action", "navigateTo");
                noDataErrorInfo.put("actionParams", actionParam);
                data.put("noDataErrorInfo", noDataErrorInfo);
             }
            else 
            {
                // Each row is a JSONArray read by position: index 0 is the operation date string,
                // index 1 the bar height, and index 7 a type code compared with enum ordinals.
                JSONArray seriesData= new JSONArray();
                int fbCount=0;
                int ibCount=0;
              for(int i=0; i<backupListData.length();i++)
                {
                  JSONObject obj = new JSONObject();
                  obj.put("y",((JSONArray)backupListData.get(i)).getInt(1));
                  // Only the BackupType.Sync ordinal counts as incremental; every other code
                  // counts as full. Example: rows typed Sync, other, Sync give ibCount 2 and
                  // fbCount 1.
                  if(((JSONArray)backupListData.get(i)).getLong(7) == Long.valueOf(BackupType.Sync.ordinal()))
                  {
                      ibCount++;
                      obj.put("color", "#229FE0");
                  }
                  else
                  {
                      fbCount++;
                      obj.put("color", "#1D648B");
                  }
                  obj.put("dateOfOperation",((JSONArray)backupListData.get(i)).getString(0));
                  seriesData.put(obj);
                }
                // Donut values count operations (rows), not the sum of the column heights. Each
                // slice's colour matches the colour given to that type's bars above.
                JSONObject donut1 = new JSONObject();
                donut1.put("name", "rmp.common.Full_backup");
                donut1.put("color","#1D648B");
                donut1.put("y", fbCount);
                
                JSONObject donut2 = new JSONObject();
                donut2.put("name", "rmp.common.Incremental_backup");
                donut2.put("color" , "#229FE0");
                donut2.put("y", ibCount);
   
                JSONArray dSeriesData = new JSONArray();
                dSeriesData.put(donut1);
                dSeriesData.put(donut2);
    
                data.put("donutSeriesData",dSeriesData);
                data.put("colSeriesData", seriesData);
                data.put("chart", new JSONObject().put("height",190));
            }
          }
          else if(containerName.equalsIgnoreCase("rmp.dashboard.restore_summary"))
          {   chartType =0;
              // Same listing call as the backup summary with the final flag false. Rows use the
              // same positions: date, count, type code at index 7.
              JSONArray recoveryListData = GetBackupListByCount.prepareBackupList(domainDetails.getProperty("DOMAIN_ID"), -1, 0 ,true,false);
              if(recoveryListData.isEmpty())
              {
                JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                data.put("noDataErrorInfo", noDataErrorInfo);
              }
             else 
             {
                JSONArray seriesData= new JSONArray();
                int rollCount=0;
                int resCount=0;
                for(int i=0; i<recoveryListData.length();i++)
                {
                  JSONObject obj = new JSONObject();
                  obj.put("y",((JSONArray)recoveryListData.get(i)).getInt(1));
                  // Rows whose type equals the OperationType.Rollback ordinal count as rollbacks;
                  // any other code counts as a restore.
                  if(((JSONArray)recoveryListData.get(i)).getLong(7) == Long.valueOf(OperationType.Rollback.ordinal()))
                  {
                      obj.put("color", "#008664");
                      rollCount++;
                  }
                  else
                  {
                      obj.put("color", "#00BB8B");
                      resCount++;
                  }
                  obj.put("dateOfOperation",((JSONArray)recoveryListData.get(i)).getString(0));
                  seriesData.put(obj);
                }
                JSONObject donut1 = new JSONObject();
                donut1.put("name", "rmp.common.Rollback");
                donut1.put("color","#008664");
                donut1.put("y", rollCount);
                JSONObject donut2 = new JSONObject();
                donut2.put("name", "rmp.common.Restore");
                donut2.put("color" , "#00BB8B");
                donut2.put("y", resCount);
                JSONArray dSeriesData = new JSONArray();
                dSeriesData.put(donut1);
                dSeriesData.put(donut2);
                data.put("donutSeriesData",dSeriesData);
                data.put("colSeriesData", seriesData);
                data.put("chart", new JSONObject().put("height",190));
             }
          }
        }
      }
      else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId == tabIds.get("rmp.dashboard.azure_ad"))
      {
          if(domainName == null)
          {          
             String message = "No data available";
             String linkDesc ="";
             String action = "";
             String actionParam ="";
             JSONObject noDataErrorInfo = new JSONObject();
             // The 32-bit build check comes before any container test. On a 32-bit build, every
             // container gets the localized unsupported message in the default locale, not the
             // request's locale.
             if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32"))
             {
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                message = resBundle.getString("rmp.azure.32bit_not_supported");
             }
             else if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary") && AzureConfigurationServer.getAllO365AccountIds().length==0){
                message = "No tenants are added.";
                linkDesc = "Click here to add.";
                action = "navigateTo";
                actionParam = "accountconfiguration.exchangeonline";
                noDataErrorInfo.put("linkDesc", linkDesc);
                noDataErrorInfo.put("action", action);
                noDataErrorInfo.put("actionParams", actionParam);
             }
             noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
             noDataErrorInfo.put("message", message);
            data.put("noDataErrorInfo", noDataErrorInfo);
          }
          else
          {
            // The architecture check is repeated here so that a selected tenant on a 32-bit build
            // also gets the unsupported notice instead of a lookup.
            if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32"))
            {
                JSONObject noDataErrorInfo = new JSONObject();
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                String message = resBundle.getString("rmp.azure.32bit_not_supported");
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", message);
                data.put("noDataErrorInfo",noDataErrorInfo);
            }
            else
            {
                // On this tab the domainName parameter holds a tenant name. Only the first
                // matching account is used; an empty result makes getJSONObject(0) throw into the
                // catch block.
                JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
                boolean isAzureBackupConfigured = azureO365AccountInfo.getJSONObject(0).getBoolean("IS_BACKUP_CONFIGURED");
                if(containerName.toLowerCase().contains("azure_ad_backup_license_usage")){
                    JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                    // Defaults to "0" when the license has no AZURE component. Example: 40 objects
                    // used then gives 0 - 40, clamped to 0 remaining.
                    String purchased = "0";
                    if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("AZURE")) {
                         purchased = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("AZURE")).get("NumberOfObjects");
                    }
                    long licenseUsedByTenant = 0;
                    long remainingLicense = -1;
                    // Total Azure object usage across all tenants. The tenant's share is taken
                    // from TENANT_ID only when its backup is configured; otherwise the share is 0.
                    long licenseUsed = LicenseUtil.getAzureObjectsUsage();
                    if(isAzureBackupConfigured){
                        licenseUsedByTenant = AzureBackupUtil.getTenantObjectsUsage(azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"));
                    }
                    long licenseUsedByOthers = licenseUsed - licenseUsedByTenant;
                    if (!(purchased.equalsIgnoreCase("unlimited"))) {
                        remainingLicense = Long.parseLong(purchased) - licenseUsed;
                        remainingLicense = remainingLicense < 0 ? 0 : remainingLicense;
                    }
                    chartType = 2;
                    JSONArray donutSeriesData = new JSONArray();
                    JSONObject dComp1 = new JSONObject();
                    dComp1.put("name", "rmp.dashboard.license_used_by");
                    dComp1.put("domain", domainName);
                    dComp1.put("color", "#0091CC");
                    dComp1.put("y",licenseUsedByTenant );
                    donutSeriesData.put(dComp1);
                    JSONObject dComp2 = new JSONObject();
                    dComp2.put("name", "rmp.dashboard.license_used_by");
                    dComp2.put("domain", "rmp.dashboard.other_tenants");
                    dComp2.put("color", "#00D0A1");
                    dComp2.put("y", licenseUsedByOthers);
                    donutSeriesData.put(dComp2);
                    if(remainingLicense >= 0)
                    {
                        JSONObject dComp3 = new JSONObject();
                        dComp3.put("name", "rmp.dashboard.remaining_licenses");
                        dComp3.put("color", "#D4DBE0");
                        dComp3.put("y", remainingLicense);
                        donutSeriesData.put(dComp3);   
                    }
                    data.put("donutSeriesData", donutSeriesData);
                    data.put("hideMaximize", true);
                }
                else if(containerName.equalsIgnoreCase("rmp.dashboard.backup_summary"))
                {
                    chartType=0;
                    // OPERATION_TYPE 0 requests backup operations. The restore summary sends the
                    // same request with OPERATION_TYPE 1.
                    JSONObject azureADChartDataRequest = new JSONObject().put("ACCOUNT_ID",azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID")).put("OPERATION_TYPE", 0).put("IS_DATE_RANGE", false).put("STARTING_ROW_NUMBER", 1).put("ENDING_ROW_NUMBER", -1);
                    JSONArray azureADOperationListData = BackupSettingsUtil.prepareOperationChartData(azureADChartDataRequest).getJSONArray("BACKUP_LIST");
                    if(azureADOperationListData.isEmpty())
                    {
                        String message="";
                        String linkDesc="";
                        String actionParam ="";
                        // Only unconfigured backup gets a specific message and link. Otherwise the
                        // message is "No data available. " with an empty link and action
                        // parameter.
                        if(!isAzureBackupConfigured)
                        {
                            message = "Backup not yet configured.";
                            linkDesc = "[Configure now]";
                            actionParam = "azure.backupsettings";
                        }
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "No data available. "+message);
                        noDataErrorInfo.put("linkDesc", linkDesc);
                        noDataErrorInfo.put("action", "navigateTo");
                        noDataErrorInfo.put("actionParams", actionParam);
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                    else
                    {
                        JSONArray seriesData= new JSONArray();
                        int fbCount=0;
                        int ibCount=0;
                        // Unlike the AD rows, these rows are JSONObjects matched by exact
                        // OPERATION_TYPE text. A row with any other text is left out of both the
                        // column series and the donut counts. Bar height comes from OBJECT_COUNT
                        // and the date from BACKUP_TIME.
                        for(int i=0; i<azureADOperationListData.length(); i++)
                        {
                            JSONObject obj = new JSONObject();
                            if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Incremental backup")){
                                        ibCount++;
                                        obj.put("color", "#229FE0");  
                                        obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
                                        obj.put("dateOfOperation",azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));    
                                        seriesData.put(obj);
                            }
                            else if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Full backup")){
                                        fbCount++;
                                        obj.put("color", "#1D648B");
                                        obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
                                        obj.put("dateOfOperation",azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));                                        
                                        seriesData.put(obj);
                            }
                        }
                        
                        JSONObject donut1 = new JSONObject();
                        donut1.put("name", "rmp.common.Full_backup");
                        donut1.put("color","#1D648B");
                        donut1.put("y", fbCount);
                        
                        JSONObject donut2 = new JSONObject();
                        donut2.put("name", "rmp.common.Incremental_backup");
                        donut2.put("color" , "#229FE0");
                        donut2.put("y", ibCount);
           
                        JSONArray dSeriesData = new JSONArray();
                        dSeriesData.put(donut1);
                        dSeriesData.put(donut2);
            
                        data.put("donutSeriesData",dSeriesData);
                        
                        data.put("colSeriesData", seriesData);
                        data.put("chart", new JSONObject().put("height",190));
                    }
                }
                else if(containerName.equalsIgnoreCase("rmp.dashboard.restore_summary"))
                {
                    chartType =0;
                    // Same request as the backup summary except OPERATION_TYPE 1.
                    JSONObject azureADChartDataRequest = new JSONObject().put("ACCOUNT_ID",azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID")).put("OPERATION_TYPE", 1).put("IS_DATE_RANGE", false).put("STARTING_ROW_NUMBER", 1).put("ENDING_ROW_NUMBER", -1);
                    JSONArray azureADOperationListData = BackupSettingsUtil.prepareOperationChartData(azureADChartDataRequest).getJSONArray("BACKUP_LIST");
                    if(azureADOperationListData.isEmpty())
                    {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                    else
                    {
                        JSONArray seriesData= new JSONArray();
                        int rollBackCount=0;
                        int restoreCount=0;
                        
                        for(int i=0; i<azureADOperationListData.length(); i++)
                        {
                            JSONObject obj = new JSONObject();
                            // Restore rows get the dark green colour and are counted in
                            // rollBackCount, which feeds the slice labelled rmp.common.Restore.
                            // Rollback rows are counted in restoreCount, which feeds the
                            // rmp.common.Rollback slice, so each slice's colour matches its bars.
                            if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Restore")){
                                                      
                                obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
                                obj.put("color", "#008664");
                                obj.put("dateOfOperation",azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));
                                seriesData.put(obj);
                                rollBackCount++;
                            }
                            else if(azureADOperationListData.getJSONObject(i).getString("OPERATION_TYPE").equals("Rollback")){
                                                         
                                obj.put("y", azureADOperationListData.getJSONObject(i).getLong("OBJECT_COUNT"));
                                obj.put("color", "#00BB8B");
                                obj.put("dateOfOperation",azureADOperationListData.getJSONObject(i).getString("BACKUP_TIME"));                                                       
                                seriesData.put(obj);
                                restoreCount++;
                            }
                        }   
                        JSONObject donut1 = new JSONObject();
                        donut1.put("name", "rmp.common.Restore");
                        donut1.put("color","#008664");
                        donut1.put("y", rollBackCount);
                        JSONObject donut2 = new JSONObject();
                        donut2.put("name", "rmp.common.Rollback");
                        donut2.put("color" , "#00BB8B");
                        donut2.put("y", restoreCount);
                        JSONArray dSeriesData = new JSONArray();
                        dSeriesData.put(donut1);
                        dSeriesData.put(donut2);
                        data.put("donutSeriesData",dSeriesData);
                        data.put("colSeriesData", seriesData);
                        data.put("chart", new JSONObject().put("height",190));
                    }
                
                }
            }
          }       
      }
      else if(tabIds.containsKey("rmp.dashboard.exchange") && tabId==tabIds.get("rmp.dashboard.exchange"))
      {
          
          // No tenant or organization selected on the Exchange tab. Only a notice is built, and
          // chartType stays -1.
          if(domainName==null){
             JSONObject noDataErrorInfo = new JSONObject();
             noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
             String message = "No data available";
             // A 32-bit build takes precedence over the container check. Its message uses the
             // Office 365 resource key, not the Azure one.
             if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32")){
                 RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                 message = resBundle.getString("rmp.office365.32bit_not_supported");
             }
             else if(containerName.equals("rmp.dashboard.backup_summary")){
                 noDataErrorInfo.put("linkDesc", "Click here to configure");
                 noDataErrorInfo.put("action", "navigateTo");
                 noDataErrorInfo.put("actionParams", "accountconfiguration.exchangeonline");
                 message = "No Tenants or Organizations were configured.";
             }
             noDataErrorInfo.put("message",message);
             data.put("noDataErrorInfo", noDataErrorInfo);
          }
          else
          {
            // Repeats the architecture check for a selected organization. This notice is built
            // with a message but no icon key.
            if(GeneralUtil.getBuildProperty("product.processor_architecture").equalsIgnoreCase("32"))
            {
                JSONObject noDataErrorInfo = new JSONObject();
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                String message = resBundle.getString("rmp.office365.32bit_not_supported");
                noDataErrorInfo.put("message", message);
                data.put("noDataErrorInfo",noDataErrorInfo);
            }
            else
            {
                // Set from the server's SHOW_NO_DATA_AVAILABLE flag in the three summary branches.
                // It stays false for the license chart and for container names that match no
                // branch.
                boolean showNoDataAvailable = false;
                if(containerName.toLowerCase().contains("exch_license_usage"))
                {
                    chartType = 2;
                    JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                    // Defaults to "0" when the license has no MAILBOXES component. The cast below
                    // requires NumberOfMailboxes to be a JSON string.
                    String totValue ="0";
                    if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("MAILBOXES"))
                    {
                        totValue = (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("MAILBOXES")).get("NumberOfMailboxes");
                    }
                    int remValue = -1;
                    // Both counts come from the server for this organization. Others is added to
                    // used when computing what remains.
                    JSONObject usedLicenseDetails = ExchangeDashboardServer.getUsedLicenseCount(domainName);
                    int usedValue = usedLicenseDetails.getInt("used");
                    int others = usedLicenseDetails.getInt("others");
                    if(!totValue.equalsIgnoreCase("unlimited"))
                    {
                        // Example: 50 purchased, 20 used and 10 others give 50 - 30 = 20
                        // remaining. Any overuse is clamped to 0, and "unlimited" keeps -1 so the
                        // slice is dropped. Integer.parseInt throws on any other non-numeric text.
                        remValue = Integer.parseInt(totValue)-(usedValue+others);
                        remValue = remValue < 0 ? 0 : remValue;
                    }
                    
                    JSONArray donutSeriesData = new JSONArray();
                    // Slice order is user mailboxes, others, then the optional remaining slice.
                    // This order matches the AD and Azure license charts.
                    donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.user_mailboxes").put("y", usedValue).put("color", "#0091CC"));
                    donutSeriesData.put(new JSONObject().put("name", "rmp.common.others").put("y", others).put("color", "#00D0A1"));
                    if(remValue >= 0)
                    {
                        donutSeriesData.put(new JSONObject().put("name", "rmp.dashboard.remaining_licenses").put("y", remValue).put("color", "#D4DBE0"));
                    }
                    data.put("donutSeriesData",donutSeriesData);
                    data.put("hideMaximize", true);
                }
                else if(containerName.equals("rmp.dashboard.backup_summary"))
                {
                    // Exchange summaries are column-only, so chartType is 1. The server's
                    // SERIES_DATA is passed through unchanged, with axis titles added here.
                    chartType = 1;
                    // The restore and export summaries call their server methods with the same
                    // second argument, 1.
                    JSONObject backupSummaryDetails = ExchangeDashboardServer.getBackupSummaryChartData(domainName, 1);
                    JSONArray columnSeriesData = backupSummaryDetails.getJSONArray("SERIES_DATA");
                    showNoDataAvailable = backupSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
                    data.put("colSeriesData", columnSeriesData);
                    data.put("xTitle","Backups");
                    data.put("yTitle","Mailboxes Count");
                    data.put("chart", new JSONObject().put("height",190));
                }
                else if(containerName.equals("rmp.dashboard.restore_summary"))
                {
                    chartType = 1;
                    JSONObject restoreSummaryDetails = ExchangeDashboardServer.getRestoreSummaryChartData(domainName,  1);
                    JSONArray columnSeriesData = restoreSummaryDetails.getJSONArray("SERIES_DATA");
                    data.put("colSeriesData", columnSeriesData);
                    data.put("xTitle","Restore");
                    data.put("yTitle","Mailboxes Count");
                    data.put("chart", new JSONObject().put("height",190));
                    showNoDataAvailable = restoreSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
                }
                else if(containerName.equals("rmp.dashboard.exports_summary"))
                {
                    chartType = 1;
                    JSONObject exportSummaryDetails = ExchangeDashboardServer.getExportSummaryChartData(domainName, 1);
                    JSONArray columnSeriesData = exportSummaryDetails.getJSONArray("SERIES_DATA");
                    data.put("colSeriesData", columnSeriesData);
                    data.put("xTitle","Export");
                    data.put("yTitle","Mailboxes Count");
                    data.put("chart", new JSONObject().put("height",190));
                    showNoDataAvailable = exportSummaryDetails.getBoolean("SHOW_NO_DATA_AVAILABLE");
                }
                // The notice is added alongside the series and axis data already put, not in place
                // of them.
                if(showNoDataAvailable)
                {
                    JSONObject noDataErrorInfo = new JSONObject();
                    noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                    noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                    data.put("noDataErrorInfo", noDataErrorInfo);
                }
            }
          }
      }
        
      // These keys are put on every path that reaches this point without an exception, including
      // the no-domain notices.
      data.put("chartType",chartType);
      // Chart element ids come from the container id, e.g. containerId 42 gives "donut_42" and
      // "column_42". Two containers on one page therefore get distinct ids.
      data.put("chartId1","donut_"+contId);
      data.put("chartId2","column_"+contId);
      // The same constant 60 is sent in every response that reaches this point.
      data.put("refreshInterval", 60);
    }
    catch(Exception ex){
      LogWriter.dashboard.severe("Exception at SummaryChartDataProvider: "+LogWriter.getStackTrace(ex));
      JSONObject noDataErrorInfo = new JSONObject();
      noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
      noDataErrorInfo.put("message", "No data available [INT. ERROR]");
      data.put("noDataErrorInfo", noDataErrorInfo);
    }
    // The wrapper is built outside the try block, so DATA, NAME and responseType are present on
    // every return, whether it succeeded or failed.
    dataModel.put("DATA",data);
    dataModel.put("NAME", "dashboard/summary-chart");
    dataModel.put("responseType", "JSON");
    return dataModel;
  }

}
