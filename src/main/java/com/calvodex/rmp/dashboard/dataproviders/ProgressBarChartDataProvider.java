/*
 * Builds the JSON model for a dashboard progress-bar chart of backup repository usage.
 * getDataModel reads the layout, container, tab and domain from params, then compares the tab id
 * with the layout's tab-id map to choose the Active Directory, Azure AD or Exchange branch. The
 * chosen branch fills a shared "data" object with a repoList of percentage bars and legend
 * entries, or with a noDataErrorInfo block. An exception is logged and turned into an error block,
 * so the caller still gets a model with DATA, NAME and responseType.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressBarChartDataProvider implements ComponentDataProvider
{
    /**
     * Returns false unconditionally. getDataModel does not consult it.
     */
    public boolean isDataAvailable()
    {
        return false;
    }
    
    public JSONObject getDataModel(final HttpServletRequest request, final JSONObject params)
    {
        final JSONObject dataModel = new JSONObject();
        final JSONObject data = new JSONObject();
        final Container container = new Container();
        try
        {
            // getLong and getInt throw if a key is missing or not numeric. The catch below turns
            // that into the error block.
            final Long layoutId = params.getLong("LAYOUT_ID");
            // Maps tab resource keys to tab ids for this layout. The branches below look up the
            // current tab by key rather than by a fixed number.
            final HashMap<String, Integer> tabIds = DashboardUtil.getTabIdsMap(layoutId);
            final Long contId = params.getLong("containerId");
            final int tabId = params.getInt("tabId");
            String domainName = null;
            // A missing domainName and an empty one are treated alike. Both leave domainName null,
            // which leads to the no-data branch.
            if(params.has("domainName") && !params.getString("domainName").equalsIgnoreCase(""))
            {
                 domainName = params.getString("domainName");
            }
            // The container name picks which chart within a tab gets data. In the AD and Exchange
            // tabs, only one container name produces a repoList.
            final JSONObject containerDetails = container.getDataModel(contId);
            final String containerName = containerDetails.getString("CONTAINER_NAME");
            // The no-data path still falls through to set refreshInterval.
            if(domainName == null)
            {
                final JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                data.put("noDataErrorInfo", noDataErrorInfo);
            }
            else if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId == tabIds.get("rmp.dashboard.active_directory").intValue())
            {
                // A domain whose DOMAIN_ID property is absent makes Long.parseLong fail. The catch
                // block handles this.
                final Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
                // Other containers on the AD tab get no repoList, only refreshInterval.
                if(containerName.equalsIgnoreCase("rmp.dashboard.ad_repo_usage"))
                {
                    final BackupSettingsObject bkpSettings = BackupSettings.getBackupSettings(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                    final JSONObject archiveRepoDetails = RepositoryUtil.getStorageRepositoryDetails(bkpSettings.archiveRepositoryId);
                    final String repoType = RepositoryConstants.RepositoryTypes.getRepositoryType(RepositoryUtil.getRepositoryType(bkpSettings.archiveRepositoryId));
                    // BACKUP_SIZE is read as a long and widened to float. Very large sizes lose
                    // low-order precision before the percentages are computed.
                    final float backupSize = archiveRepoDetails.getLong("BACKUP_SIZE");
                    // The second argument is 0L here. The Azure branch passes 1L with a tenant id
                    // instead.
                    final float domainBackupSize = BackupArchiveUtil.getTotalArchivedBackupSize(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")), 0L);
                    float freeSpace = 0.0f;
                    // Free space counts only for Local and Shared repositories. For other types it
                    // stays 0, so the bars are drawn against used space alone.
                    if(repoType.equalsIgnoreCase("Local") || repoType.equalsIgnoreCase("Shared"))
                    {
                        freeSpace = GeneralUtil.formatSize(archiveRepoDetails.getString("REPOSITORY_FREE_SPACE"));
                    }
                    // Whatever is in the repository but not archived for this domain is shown as
                    // other backup data.
                    final float otherBackupSize = backupSize - domainBackupSize;
                    float totalSize = freeSpace + otherBackupSize + domainBackupSize;
                    // All sizes zero would give 0/0 = NaN. Forcing the divisor to 1 makes every
                    // percentage 0 instead.
                    if(totalSize == 0.0f)
                    {
                        totalSize = 1.0f;
                    }
                    final JSONObject repoInfo1 = new JSONObject();
                    repoInfo1.put("name", archiveRepoDetails.getString("REPOSITORY_NAME"));
                    // Example: free 60, backup 40, domain 10 gives other 30 and total 100, so
                    // totalUsed 40 and segments 10 and 30. Because each value is rounded up
                    // separately, the parts can exceed the whole. With domain 1, other 2 and free
                    // 0, the segments are 34 and 67 but totalUsed is 100.
                    repoInfo1.put("totalUsed", (int)Math.ceil(backupSize * 100.0f / totalSize));
                    final JSONArray usageElements = new JSONArray();
                    usageElements.put(new JSONObject().put("used", (int)Math.ceil(domainBackupSize * 100.0f / totalSize)).put("class", "progress-backup"));
                    usageElements.put(new JSONObject().put("used", (int)Math.ceil(otherBackupSize * 100.0f / totalSize)).put("class", "progress-other-data"));
                    repoInfo1.put("usageElements", usageElements);
                    final JSONArray repoList = new JSONArray();
                    repoList.put(repoInfo1);
                    final JSONArray dataUsageElements = new JSONArray();
                    // The first legend label is the literal domain name. The other two labels are
                    // resource keys.
                    dataUsageElements.put(new JSONObject().put("class", "backup-square").put("label", domainName));
                    dataUsageElements.put(new JSONObject().put("class", "other-square").put("label", "rmp.dashboard.other_backup_data"));
                    dataUsageElements.put(new JSONObject().put("class", "space-square").put("label", "rmp.dashboard.free_space"));
                    data.put("usageElements", dataUsageElements);
                    data.put("repoList", repoList);
                }
            }
            else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId == tabIds.get("rmp.dashboard.azure_ad").intValue())
            {
                // Only the first account returned for the name is used. An empty array makes
                // getJSONObject(0) throw, which the catch block handles.
                final JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
                final long tenantId = azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID");
                // The repository comes from the tenant's Azure backup configuration, not from
                // per-domain BackupSettings. Unlike the AD branch, this branch runs for any
                // container name on the tab.
                final long archiveRepositoryId = AzureBackupUtil.getArchiveRepositoryId(tenantId);
                final JSONObject archiveRepoDetails2 = RepositoryUtil.getStorageRepositoryDetails(archiveRepositoryId);
                final String repoType2 = RepositoryConstants.RepositoryTypes.getRepositoryType(RepositoryUtil.getRepositoryType(archiveRepositoryId));
                final float backupSize2 = archiveRepoDetails2.getLong("BACKUP_SIZE");
                // From here on, the arithmetic, the zero guard and the JSON shape match the Active
                // Directory branch.
                final float domainBackupSize2 = BackupArchiveUtil.getTotalArchivedBackupSize(tenantId, 1L);
                float freeSpace2 = 0.0f;
                if(repoType2.equalsIgnoreCase("Local") || repoType2.equalsIgnoreCase("Shared"))
                {
                    freeSpace2 = GeneralUtil.formatSize(archiveRepoDetails2.getString("REPOSITORY_FREE_SPACE"));
                }
                final float otherBackupSize2 = backupSize2 - domainBackupSize2;
                float totalSize2 = freeSpace2 + otherBackupSize2 + domainBackupSize2;
                if(totalSize2 == 0.0f)
                {
                    totalSize2 = 1.0f;
                }
                final JSONObject repoInfo2 = new JSONObject();
                repoInfo2.put("name", archiveRepoDetails2.getString("REPOSITORY_NAME"));
                repoInfo2.put("totalUsed", (int)Math.ceil(backupSize2 * 100.0f / totalSize2));
                final JSONArray usageElements2 = new JSONArray();
                usageElements2.put(new JSONObject().put("used", (int)Math.ceil(domainBackupSize2 * 100.0f / totalSize2)).put("class", "progress-backup"));
                usageElements2.put(new JSONObject().put("used", (int)Math.ceil(otherBackupSize2 * 100.0f / totalSize2)).put("class", "progress-other-data"));
                repoInfo2.put("usageElements", usageElements2);
                final JSONArray repoList2 = new JSONArray();
                repoList2.put(repoInfo2);
                final JSONArray dataUsageElements2 = new JSONArray();
                dataUsageElements2.put(new JSONObject().put("class", "backup-square").put("label", domainName));
                dataUsageElements2.put(new JSONObject().put("class", "other-square").put("label", "rmp.dashboard.other_backup_data"));
                dataUsageElements2.put(new JSONObject().put("class", "space-square").put("label", "rmp.dashboard.free_space"));
                data.put("usageElements", dataUsageElements2);
                data.put("repoList", repoList2);
            }
            else if(tabIds.containsKey("rmp.dashboard.exchange") && tabId == tabIds.get("rmp.dashboard.exchange").intValue())
            {
                // Only the repository-usage container on the Exchange tab gets data. It can show
                // several repositories, one bar each.
                if(containerName.equalsIgnoreCase("rmp.dashboard.exch_repo_usage"))
                {
                    final JSONObject repositoryDetails = ExchangeDashboardServer.getRepositoryInfo(domainName);
                    final JSONArray repositories = repositoryDetails.getJSONArray("REPOSITORIES");
                    // An empty list yields the no-data block. A list whose entries are all marked
                    // deleted instead yields an empty repoList with legends.
                    if(repositories.length() != 0)
                    {
                        final JSONArray repoList3 = new JSONArray();
                        for(int repoIndex = 0; repoIndex < repositories.length(); ++repoIndex)
                        {
                            final JSONObject repositoryInfo = repositories.getJSONObject(repoIndex);
                            // Deleted repositories are skipped, so repoList may be shorter than
                            // REPOSITORIES.
                            if(!repositoryInfo.getBoolean("IS_DELETED"))
                            {
                                final JSONObject repoInfo3 = new JSONObject();
                                repoInfo3.put("name", repositoryInfo.getString("REPOSITORY_NAME"));
                                final int repositoryType = repositoryInfo.getInt("REPOSITORY_TYPE");
                                // Repository types 3 and 4 report no capacity, so usage is shown as zero
                                if(repositoryType == 3 || repositoryType == 4)
                                {
                                    final JSONArray usageElements3 = new JSONArray();
                                    usageElements3.put(new JSONObject().put("used", 0).put("class", "progress-backup"));
                                    repoInfo3.put("usageElements", usageElements3);
                                }
                                else
                                {
                                    // The capacity and free-space strings go through
                                    // GeneralUtil.formatSize, so both are compared in the same
                                    // numeric form.
                                    final float capacity = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_CAPACITY"));
                                    final float freeSpace3 = GeneralUtil.formatSize(repositoryInfo.getString("REPOSITORY_FREE_SPACE"));
                                    final float used = capacity - freeSpace3;
                                    final JSONArray usageElements4 = new JSONArray();
                                    // Unlike the other branches, this percentage is neither
                                    // rounded nor cast to int. Capacity 200 with 50 free gives
                                    // used 150 and 75.0.
                                    usageElements4.put(new JSONObject().put("used", used / capacity * 100.0f).put("class", "progress-backup"));
                                    repoInfo3.put("usageElements", usageElements4);
                                }
                                repoList3.put(repoInfo3);
                            }
                        }
                        final JSONArray dataUsageElements3 = new JSONArray();
                        dataUsageElements3.put(new JSONObject().put("class", "backup-square").put("label", "rmp.dashboard.usage"));
                        dataUsageElements3.put(new JSONObject().put("class", "space-square").put("label", "rmp.dashboard.free_space"));
                        data.put("usageElements", dataUsageElements3);
                        // Exchange bars have a single segment, so the legend has two entries
                        // instead of three.
                        data.put("exchange", true);
                        data.put("repoList", repoList3);
                    }
                    else
                    {
                        final JSONObject noDataErrorInfo2 = new JSONObject();
                        noDataErrorInfo2.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo2.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo2);
                    }
                }
            }
            // Every path that finishes without an exception sets refreshInterval, including the
            // no-data ones. The catch path does not set it.
            data.put("refreshInterval", 30);
        }
        catch(final Exception ex)
        {
            // The stack trace is logged to the dashboard log. The response only carries a generic
            // message.
            LogWriter.dashboard.severe("Exception at ProgressBarChartDataProvider: " + LogWriter.getStackTrace(ex));
            final JSONObject noDataErrorInfo3 = new JSONObject();
            noDataErrorInfo3.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            // This message is a literal string. The other no-data blocks use the resource key
            // rmp.dashboard.no_data_available.
            noDataErrorInfo3.put("message", "No data available [INT. ERROR]");
            data.put("noDataErrorInfo", noDataErrorInfo3);
        }
        // DATA is attached even when it holds only an error block, so the chart component always
        // receives its expected envelope.
        dataModel.put("DATA", data);
        // NAME identifies the client-side component that renders this model.
        dataModel.put("NAME", "dashboard/progress-bar-chart");
        dataModel.put("responseType", "JSON");
        return dataModel;
    }
}
