/*
 * Builds the JSON data model for one dashboard tile, picking the count to show from the tile's
 * container name and the dashboard tab it sits on. The request parameters give the layout,
 * container, tab and an optional domain name. The layout's tab-id map decides which of three
 * sources is used: Active Directory domain summaries, the first Azure/Office 365 account for the
 * name, or Exchange tenant and organization totals. Each branch fills an "object" entry with a
 * value and an icon class. Some tiles also get an "otherObjects" breakdown. A missing domain, an
 * unconfigured Azure backup or any exception produces a "noDataErrorInfo" entry instead, and the
 * model is always returned wrapped with a fixed template name.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.client.SummaryHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>TileChartDataProvider</code> provides all the counts of the Dashboard
 * Tiles.
 */
public class TileChartDataProvider implements ComponentDataProvider {

    /**
     * Returns false unconditionally; no state is kept, so every tile's data is built afresh in
     * getDataModel.
     */
    @Override
    public boolean isDataAvailable() {
        return false;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        // dataModel is the outer envelope returned to the caller, and data collects the tile
        // payload placed under its "DATA" key.
        JSONObject dataModel = new JSONObject();
        JSONObject data = new JSONObject();
        Container container = new Container();

        try {
            // Any missing or non-numeric parameter makes org.json throw here, which lands in the
            // catch block and yields the internal-error tile.
            Long layoutId = params.getLong("LAYOUT_ID");
            HashMap<String, Integer> tabIds = DashboardUtil.getTabIdsMap(layoutId);
            Long contId = params.getLong("containerId");
            int tabId = params.getInt("tabId");
            String domainName = null;
            // An absent or blank domainName stays null, which selects the no-data tile below
            // instead of any source lookup.
            if (params.has("domainName") && !params.getString("domainName").equalsIgnoreCase("")) {
                domainName = params.getString("domainName");
            }

            // The container's CONTAINER_NAME is the key every branch matches against to decide
            // which tile it is building.
            JSONObject containerDetails = container.getDataModel(contId);
            String containerName = containerDetails.getString("CONTAINER_NAME");
            if (domainName == null) {
                JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                data.put("noDataErrorInfo", noDataErrorInfo);
            } else if (tabIds.containsKey("rmp.dashboard.active_directory")
                    && tabId == tabIds.get("rmp.dashboard.active_directory")) {
                Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
                // Properties.getProperty returns null for a missing key, so a domain without
                // IS_BACKUP_CONFIGURED throws here and falls to the catch block.
                Boolean isBackupConfigured = domainDetails.getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true");
                Boolean isInitBackupTriggered = DashboardUtil.isADBackupInitiated(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                // Tracked counts are used only when the backup is both configured and initiated;
                // otherwise the initial counts from the "objectInfo" array are read.
                Boolean isDataTracked = isInitBackupTriggered && isBackupConfigured;
                JSONObject objectDetails = SummaryHandler.getADObjectInfo(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                // getJSONObject throws when "objInfo" is absent, so it must be present even when
                // the initial counts are the ones shown.
                JSONObject objInfoTracked = objectDetails.getJSONObject("objInfo");
                // Left null when data is tracked; every later use of objInfoInitial sits in a
                // branch that runs only when isDataTracked is false.
                JSONArray objInfoInitial = !isDataTracked ? objectDetails.getJSONArray("objectInfo") : null;
                JSONObject object = new JSONObject();
                // Objects Tracked Tile
                if (containerName.equalsIgnoreCase("rmp.dashboard.objects_tracked")) {
                    long totObjCount = 0;
                    if (isDataTracked) {
                        totObjCount = objInfoTracked.getInt("trackingCount");
                    } else {
                        // Sums the first eight entries, so the array must hold at least eight
                        // objects, each with COUNT_INITIAL, or getJSONObject throws.
                        for (int i = 1; i < 9; i++) {
                            totObjCount += objInfoInitial.getJSONObject(i - 1).getInt("COUNT_INITIAL");
                        }
                    }
                    object.put("value", totObjCount);
                    object.put("icon", "fw-icn-total-obj");
                } // Total Users Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.users")) {
                    object.put("value", isDataTracked ?
                            objInfoTracked.getInt("User") :
                            objInfoInitial.getJSONObject((int) (ObjectType.User.id - 1)).getInt("COUNT_INITIAL"));
                    object.put("icon", "fw-icn-total-user");
                } // Total Active Users Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.enabled_users")) {
                    // The -1 starting value is overwritten in both branches; it only survives if
                    // neither assignment runs.
                    long activeUsers = -1;
                    if (isDataTracked) {
                        activeUsers = LicenseUtil.getEnabledUsersCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));
                    } else {
                        // Counts matching entries live from the directory under the domain's
                        // default naming context, using the query string passed as the last
                        // argument.
                        activeUsers = ADSNativeHandler.getObjectCount(
                                domainDetails,
                                domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),
                                domainName,
                                "(&(objectClass=user)(!(isDeleted=true))(!(objectClass=computer))(!(sAMAccountType=805306370))(!(userAccountControl:1.2.840.113556.1.4.803:=2)))");
                    }
                    object.put("value", activeUsers);
                    object.put("icon", "fw-icn-total-act-user");
                } // Other Objects Tile (Count + Other Objects List)
                else if (containerName.equalsIgnoreCase("rmp.dashboard.other_objects")) {
                    int remaining = 0;
                    JSONObject otherObjects = new JSONObject();
                    otherObjects.put("title", "All Objects");
                    JSONArray otherObjectsDetails = new JSONArray();
                    if (isDataTracked) {
                        for (String key : objInfoTracked.keySet()) {
                            // Lower-casing before contains makes the filter case-insensitive, so
                            // "trackingCount" and any key containing "backup" are dropped, along
                            // with "User", leaving only per-type counts.
                            if (!key.toLowerCase().contains("backup") && !key.toLowerCase().contains("count")
                                    && !key.equalsIgnoreCase("user")) {
                                JSONObject obj = new JSONObject();
                                obj.put("name", key);
                                obj.put("value", objInfoTracked.getInt(key));
                                otherObjectsDetails.put(obj);
                            }
                        }
                        // The tile value is derived rather than summed from the list, e.g.
                        // trackingCount 500 and User 120 give 380.
                        remaining = objInfoTracked.getInt("trackingCount") - objInfoTracked.getInt("User");
                    } else {
                        for (int i = 1; i < 9; i++) {
                            // Skipping the User type makes remaining the sum of exactly the values
                            // listed in the details array.
                            if (i != ObjectType.User.id) {
                                JSONObject obj = new JSONObject();
                                int val = objInfoInitial.getJSONObject(i - 1).getInt("COUNT_INITIAL");
                                obj.put("name", ObjectType.getObjectName(i));
                                obj.put("value", val);
                                otherObjectsDetails.put(obj);
                                remaining += val;
                            }
                        }
                    }
                    otherObjects.put("details", otherObjectsDetails);
                    object.put("value", remaining);
                    object.put("icon", "fw-icn-total-other-objects");
                    data.put("otherObjects", otherObjects);
                }
                data.put("object", object);
            } else if (tabIds.containsKey("rmp.dashboard.azure_ad")
                    && tabId == tabIds.get("rmp.dashboard.azure_ad")) {
                JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);
                // Only the first account returned for the name is used; an empty array makes
                // getJSONObject(0) throw, giving the internal-error tile.
                boolean isAzureBackupConfigured = azureO365AccountInfo.getJSONObject(0).getBoolean("IS_BACKUP_CONFIGURED");
                // The total object details are fetched for the tenant before the container name is
                // checked, so every Azure tile pays for this lookup.
                JSONObject azureADObjInfo = new JSONObject(AzureRestoreUtil.getTotalObjectDetails(azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID")));
                JSONObject object = new JSONObject();
                // Objects Tracked Tile
                if (containerName.equalsIgnoreCase("rmp.dashboard.objects_tracked")) {
                    // Each Azure tile shows the no-data message when backup is not configured;
                    // "object" is still added below, but empty.
                    if(!isAzureBackupConfigured) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        object.put("value", azureADObjInfo.getInt("TOTAL_OBJECTS_COUNT"));
                        object.put("icon", "fw-icn-total-obj");
                    }
                } // Total Users Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.users")) {
                    if(!isAzureBackupConfigured) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        object.put("value", azureADObjInfo.getJSONObject("USER_OBJECT_DETAILS").getInt("TOTAL_USERS"));
                        object.put("icon", "fw-icn-total-user");
                    }
                } // Total Active Users Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.enabled_users")) {
                    if(!isAzureBackupConfigured) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        object.put("value", azureADObjInfo.getJSONObject("USER_OBJECT_DETAILS").getInt("ACTIVE_USERS"));
                        object.put("icon", "fw-icn-total-act-user");
                    }
                } // Other Objects Tile (Count + Other Objects List)
                else if (containerName.equalsIgnoreCase("rmp.dashboard.other_objects")) {
                    if(!isAzureBackupConfigured) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        // Unlike the Active Directory tile, this count is read directly from the
                        // stored total instead of being recomputed from the listed details.
                        object.put("value", azureADObjInfo.getLong("TOTAL_OTHER_OBJECTS_COUNT"));
                        object.put("icon", "fw-icn-total-other-objects");
                        JSONObject otherObjects = new JSONObject();
                        otherObjects.put("title", "Other Objects");
                        JSONArray otherObjectsDetails = new JSONArray();
                        JSONArray azureADOtherObjectsDetails = azureADObjInfo.getJSONArray("OTHER_OBJECT_DETAILS");
                        // Copies each OBJECT_NAME and TOTAL_OBJECTS pair into the name/value shape
                        // the Active Directory branch also produces.
                        for (int index = 0; index < azureADOtherObjectsDetails.length(); index++) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", azureADOtherObjectsDetails.getJSONObject(index).getString("OBJECT_NAME"));
                            obj.put("value", azureADOtherObjectsDetails.getJSONObject(index).getLong("TOTAL_OBJECTS"));
                            otherObjectsDetails.put(obj);
                        }
                        otherObjects.put("details", otherObjectsDetails);
                        data.put("otherObjects", otherObjects);
                    }
                }
                data.put("object", object);
            } else if (tabIds.containsKey("rmp.dashboard.exchange")
                    && tabId == tabIds.get("rmp.dashboard.exchange")) {
                // Totals come in two groups, "TENANTS" and "ORGANIZATIONS", and every Exchange
                // tile adds the matching field from both.
                JSONObject exchangeDetails = ExchangeDashboardServer.getOrganizationsData(domainName);
                JSONObject tenantDetails = exchangeDetails.getJSONObject("TENANTS");
                JSONObject organizationDetails = exchangeDetails.getJSONObject("ORGANIZATIONS");
                JSONObject object = new JSONObject();

                // Total Mailboxes Tile
                if (containerName.equalsIgnoreCase("rmp.common.text.total_mailboxes")) {
                    object.put("value", tenantDetails.getInt("MAILBOXES_COUNT") + organizationDetails.getInt("MAILBOXES_COUNT"));
                    object.put("icon", "fw-icn-total-mailbox");
                } // Licensed Mailboxes Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.licensed_mailboxes")) {
                    object.put("value", tenantDetails.getInt("LICENSED_MAILBOXES_COUNT")
                            + organizationDetails.getInt("LICENSED_MAILBOXES_COUNT"));
                    object.put("icon", "fw-icn-license-mailbox");
                } // Mailboxes not Backed Up Tile
                else if (containerName.equalsIgnoreCase("rmp.dashboard.mailboxes_not_backed_up")) {
                    // Mailboxes not backed up are all mailboxes minus successfully backed-up ones
                    // across both groups, e.g. (40 + 10) - (30 + 15) = 5.
                    object.put("value", tenantDetails.getInt("MAILBOXES_COUNT") + organizationDetails.getInt("MAILBOXES_COUNT")
                            - tenantDetails.getInt("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT")
                            - organizationDetails.getInt("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT"));
                    object.put("icon", "fw-icn-not-backup");
                } // Total backup size
                else if (containerName.equalsIgnoreCase("rmp.dashboard.total_backup_size")) {
                    // The summed byte count is passed through GeneralUtil.formatSize, so this
                    // tile's value is whatever that formatter returns rather than a raw number.
                    object.put("value", GeneralUtil.formatSize(tenantDetails.getLong("BACKUP_SIZE")
                            + organizationDetails.getLong("BACKUP_SIZE")));
                    object.put("icon", "fw-icn-total-backup");
                }
                // A container name that matches none of the Exchange tiles still gets an empty
                // "object" entry.
                data.put("object", object);
            }
            // Added on every path that completes without an exception, including the no-domain
            // case and a tab that matches no branch.
            data.put("refreshInterval", 30);
        } catch (Exception ex) {
            // Catching Exception turns any lookup or parse failure in the branches above into a
            // logged error and a tile-level message, so the method itself does not throw.
            LogWriter.dashboard.severe("Exception at TileChartDataProvider: " + LogWriter.getStackTrace(ex));
            JSONObject noDataErrorInfo = new JSONObject();
            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            // Unlike the other no-data messages this one is literal text rather than a message
            // key.
            noDataErrorInfo.put("message", "No data available [INT. ERROR]");
            data.put("noDataErrorInfo", noDataErrorInfo);
        }

        // The envelope keys are set outside the try block so they are present on success and after
        // an error alike.
        dataModel.put("DATA", data);
        dataModel.put("NAME", "dashboard/tile-chart");
        dataModel.put("responseType", "JSON");
        return dataModel;
    }
}
