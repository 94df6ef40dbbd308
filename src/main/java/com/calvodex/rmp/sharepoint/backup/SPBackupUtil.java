package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.sites.SiteManagerServer;
import com.calvodex.rmp.util.RMPAuditHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.sharepoint.StepTitle;
import java.util.Map;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import java.text.MessageFormat;
import com.adventnet.ds.query.DerivedTable;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import java.net.URLDecoder;
import java.io.File;
import org.json.JSONException;
import com.calvodex.rmp.sharepoint.SPConstants.BackupJobStatus;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import java.util.logging.Level;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import java.io.IOException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;


public class SPBackupUtil extends AbstractAutomationSettingsServer {


    /**
     * Links a policy, an account and a backup job through one new RMPSharePointBackupVsAutoPolicy
     * row. Any failure is logged and swallowed, so the caller cannot tell whether the link was
     * stored.
     */
    @Override
    public void insertBackupVsAutoPolicy(long policyId, long spAccountId, long backupId) {
        try {
            Row sharepointBackupVsAutoPolicy = new Row("RMPSharePointBackupVsAutoPolicy");
            sharepointBackupVsAutoPolicy.set("POLICY_ID", policyId);
            sharepointBackupVsAutoPolicy.set("SP_ACCOUNT_ID", spAccountId);
            sharepointBackupVsAutoPolicy.set("BACKUP_ID", backupId);

            DataObject spBackupVsPolicyDobj = new WritableDataObject();
            spBackupVsPolicyDobj.addRow(sharepointBackupVsAutoPolicy);

            CommonUtil.getPersistence().add(spBackupVsPolicyDobj);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception occured while inserting SharePointBackupVsAutoPolicy " + ex);
        }
    }

    /**
     *
     * @param automationParams
     * accountId, limit (optional), pageNo (optional), policy_name (optional), backup_job_name
     * @return the policy settings and the policy count, or null on failure
     */
    @Override
    public JSONObject getModuleSpecificBackupAutomationSettings(JSONObject automationParams) {

        JSONObject response;
        try {
            long spAccountId = automationParams.getLong("accountId");
            // The base-class default delete policy check runs for this account before any rows are
            // read, so whatever that check adds is included in both the count and the listing
            // below.
            checkForDefaultDeletePolicy("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID", "rmp.automation.default_delete_policy", "rmp.automation.sharepoint.default_delete_policy.description", spAccountId);

            Persistence persistence = CommonUtil.getPersistence();
            // With no limit, pageLimit is -1, and a pageNo of 0 then gives Range(1, -1), which
            // reads every row. Callers that page therefore need to send both limit and pageNo.
            int pageLimit = (automationParams.has("limit") == true) ? automationParams.getInt("limit") : -1;

            //Select Query to get BackupVsAutoPolicyDetails
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSharePointBackupVsAutoPolicy"));
            selectQuery.addSelectColumn(new Column("RMPSharePointBackupVsAutoPolicy", "*"));
            selectQuery.addSortColumn(new SortColumn("RMPSharePointBackupVsAutoPolicy", "POLICY_ID", true));

            Criteria selectCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);

            // The name filters apply only when policy_name is present. backup_job_name is then
            // read without a has check, so it must be sent together with policy_name, and an empty
            // string means no job filter.
            if (automationParams.has("policy_name")) {
                Criteria policySearchCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "POLICY_ID"), AutomationSettingsUtil.getFilteredPolicyIds(automationParams.getString("policy_name")), QueryConstants.IN);
                selectCriteria = selectCriteria.and(policySearchCriteria);

                if (!automationParams.getString("backup_job_name").equals("")) {
                    Criteria backupSearchCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), getFilteredSharePointBackupIds(automationParams.getString("backup_job_name")), QueryConstants.IN);

                    selectCriteria = selectCriteria.and(backupSearchCriteria);
                }
            }
            selectQuery.setCriteria(selectCriteria);
            // Range(1, -1) covers every matching row, so the view model below yields the unpaged
            // total. The paged range is set only after that count has been taken.
            selectQuery.setRange(new Range(1, -1));

            CustomViewRequest cvrequest = new CustomViewRequest(selectQuery);
            CustomViewManager viewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData vData = viewManager.getData(cvrequest);
            CVTableModel model = (CVTableModel) vData.getModel();
            int recordCount = model.getRowCount();

            if (automationParams.has("pageNo")) {
                // Pages are zero-based and the range start is one-based. For example, pageNo 2
                // with limit 10 starts at row 21 and reads 10 rows.
                int startIndx = (automationParams.getInt("pageNo") * pageLimit) + 1;
                selectQuery.setRange(new Range(startIndx, pageLimit));
            }

            DataObject spBackupVsPolicyDobj = persistence.get(selectQuery);
            Iterator backupVsPolicyItr = spBackupVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
            JSONArray backupVsAutoPolicyJsonArray = new JSONArray();

            while (backupVsPolicyItr.hasNext()) {
                Row row = (Row) backupVsPolicyItr.next();
                long policyId = (long) row.get("POLICY_ID");
                // A null BACKUP_ID marks the default delete policy. It is reported through its own
                // details and gets no SITES list or job name.
                if (row.get("BACKUP_ID") == null) {
                    backupVsAutoPolicyJsonArray.put(getDefaultDeletePolicyDetails(policyId));
                    continue;
                }
                long backupId = (long) row.get("BACKUP_ID");
                // The job's schedule name is looked up separately for each row and shown as
                // BACKUP_JOB_NAME. SITES lists the sites already linked to the policy through
                // RMPSharePointPolicyVsSite.
                JSONObject siteAutomationDetails = getAutomationPolicyDetails(policyId, backupId, getSharePointBackupScheduleName(backupId));
                siteAutomationDetails.put("SITES", getAssociatedSites(policyId));

                backupVsAutoPolicyJsonArray.put(siteAutomationDetails);

            }
            response = new JSONObject();
            response.put("SETTINGS", backupVsAutoPolicyJsonArray);
            // POLICY_COUNT is the total taken before paging, so it can be larger than the number
            // of entries in SETTINGS.
            response.put("POLICY_COUNT", recordCount);

        } catch (Exception ex) {
            response = null;
            LogWriter.sharepoint.severe("Unable to get SharePointBackupAutomationSettings " + ex);
        }
        return response;
    }

    /**
     * Applies one policy once to the account's sites. It counts the matching sites that no job
     * holds yet, checks both license pools, and only when both checks pass adds every matching
     * site to the given job and links it to the policy. Otherwise no site is touched and the
     * shortfall is recorded as the run status.
     */
    @Override
    public void runAutomationPolicy(long policyId, long backupId, long spAccountId) {

        try {
            JSONObject automationSettingsJSON = getAutomationPolicyDetails(policyId, backupId, "");
            // A disabled policy returns before any audit entry is written, so nothing shows up for
            // it in the audit.
            if (automationSettingsJSON.getBoolean("IS_ENABLED") == false) {
                return;
            }
            String spName = SPConfigurationServer.getSPAccountDetails(spAccountId, false).getString("TENANT_NAME");
            // The audit entry is opened as Failed and switched to Success only on the last line.
            // An exception part way through therefore leaves it marked Failed.
            long auditId = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId) + " (" + spName + ")", 103, "Failed");
            long backupAutomationAuditId = AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 2L);
            JSONObject filterParameters = new JSONObject();
            filterParameters.put("SP_ACCOUNT_ID", spAccountId);
            filterParameters.put("CRITERIAS", automationSettingsJSON.getJSONArray("CRITERIAS"));
            // false means the criteria is not inverted. getFilterCriteria also adds the account
            // and IS_DELETED conditions, so the query returns only live sites of this account.
            Criteria selectCriteria = getFilterCriteria(filterParameters, false);
            Persistence persistence = CommonUtil.getPersistence();
            DataObject siteDobj = persistence.get("RMPSPSites", selectCriteria);
            List<Long> sharePointSites = new ArrayList<Long>();
            List<Long> oneDriveSites = new ArrayList<Long>();
            long sharepointCount = 0;
            long oneDriveCount = 0;
            Iterator rowItr = siteDobj.getRows("RMPSPSites");
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                long siteId = (long) row.get("SITE_ID");
                // site type 0 is SharePoint, anything else is OneDrive
                if ((int) row.get("SITE_TYPE") == 0) {
                    sharePointSites.add(siteId);
                    // Only sites with no object in any job count against the license, because
                    // isSiteInBackupObjects checks SITE_ID without a job filter. Sites already
                    // held elsewhere are still added below but are not counted.
                    if (!isSiteInBackupObjects(siteId)) {
                        sharepointCount += 1;
                    }
                } else {
                    oneDriveSites.add(siteId);
                    if (!isSiteInBackupObjects(siteId)) {
                        oneDriveCount += 1;
                    }
                }
            }

            //validate for license sites count and sites
            JSONObject spLicense = SiteManagerServer.validateSiteSelection(sharepointCount, SPConstants.SiteType.SharePoint);
            JSONObject onedriveLicense = SiteManagerServer.validateSiteSelection(oneDriveCount, SPConstants.SiteType.OneDrive);
            String status;
            // Example: 5 new SharePoint sites fail their check with a Count of 2, while the
            // OneDrive check passes. The second branch runs, the last run is marked failed, no
            // site is added, and the status asks for 2 more SharePoint licenses.
            if (spLicense.getBoolean("SUCCESS") && onedriveLicense.getBoolean("SUCCESS")) {
                AutomationSettingsUtil.updateLastRunStatus(policyId, true);
                // createSPBackupObjects reactivates an existing object instead of adding a second
                // one, and insertSharePointPolicyVsSite skips links that already exist. Running
                // the policy again therefore adds nothing twice.
                for (int i = 0; i < sharePointSites.size(); i++) {
                    long siteId = sharePointSites.get(i);
                    createSPBackupObjects(siteId, false, backupId);
                    insertSharePointPolicyVsSite(siteId, policyId);
                }

                for (int i = 0; i < oneDriveSites.size(); i++) {
                    long siteId = oneDriveSites.get(i);
                    createSPBackupObjects(siteId, false, backupId);
                    insertSharePointPolicyVsSite(siteId, policyId);
                }
                status = "Success";

            } else if (!spLicense.getBoolean("SUCCESS") && onedriveLicense.getBoolean("SUCCESS")) {
                AutomationSettingsUtil.updateLastRunStatus(policyId, false);
                status = "License Limit Exceeded, Need Additional " + spLicense.getLong("Count") + " SharePoint License";
            } else if (spLicense.getBoolean("SUCCESS") && !onedriveLicense.getBoolean("SUCCESS")) {
                AutomationSettingsUtil.updateLastRunStatus(policyId, false);
                status = "License Limit Exceeded, Need Additional " + onedriveLicense.getLong("Count") + " oneDrive License";
            } else {
                AutomationSettingsUtil.updateLastRunStatus(policyId, false);
                status = "License Limit Exceeded, Need Additional " + spLicense.getLong("Count") + " SharePoint License And " + onedriveLicense.getLong("Count") + " OneDrive license";
            }
            // The OneDrive ids are appended only so that the audit row records every matched site
            // in one string. This happens whether or not the sites were actually added.
            sharePointSites.addAll(oneDriveSites);
            AutomationSettingsUtil.updateAutomationPolicyStatus(backupAutomationAuditId, status, sharePointSites.toString(), "-");
            RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception Occurred while running Automation Policy for Enumerated Sites: " + ex);
        }
    }

    /**
     * Opens a settings audit entry named after the policy and the tenant and returns its key. The
     * entry always starts as Failed. If the tenant or policy lookup throws, -1 is returned.
     */
    @Override
    public long insertAuditDetails(long spAccountId, long policyId, int actionType, String status) {
        try {
            String spName = SPConfigurationServer.getSPAccountDetails(spAccountId, false).getString("TENANT_NAME");
            return SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId) + " (" + spName + ")", actionType, "Failed");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception While inserting AuditDetails +[" + actionType + "]: " + ex);
            return -1;
        }
    }

    /**
     * Removing a policy's items only drops its RMPSharePointPolicyVsSite links. Backup objects
     * that were created for those sites stay in their jobs.
     */
    @Override
    public void deleteItemsAssociatedWithPolicy(long policyId) {
        deleteSitesFromPolicyVsSites(policyId);
    }

    /**
     * Builds a policy's JSON from the policy row, its condition rows, each condition's field row
     * and one value row per condition. Any missing row or null column throws inside the method,
     * which then returns null, so callers that read fields from the result must handle null.
     */
    public static JSONObject getAutomationPolicyDetails(long policyId, long backupId, String jobName) {
        try {
            Criteria selectCriteria;

            Persistence persistence = CommonUtil.getPersistence();

            JSONObject policyObj = new JSONObject();

            selectCriteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("RMPBackupAutomationPolicy", selectCriteria);

            Row policyRow = dataObject.getFirstRow("RMPBackupAutomationPolicy");
            policyObj.put("POLICY_NAME", policyRow.get("POLICY_NAME").toString());
            policyObj.put("DESCRIPTION", policyRow.get("DESCRIPTION").toString());
            policyObj.put("POLICY_ID", policyId);
            policyObj.put("BACKUP_ID", backupId);
            // jobName is passed through for display only. runAutomationPolicy passes an empty
            // string because it needs only the conditions and flags.
            policyObj.put("BACKUP_JOB_NAME", jobName);
            policyObj.put("LAST_RUN_STATUS", policyRow.get("LAST_RUN_STATUS").toString());
            policyObj.put("IS_ENABLED", (boolean) policyRow.get("IS_ENABLED"));
            policyObj.put("IS_RUN_POLICY", (boolean) policyRow.get("IS_RUN_POLICY"));
            JSONArray criteriasObj = new JSONArray();
            selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionDetails", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            dataObject = persistence.get("RMPBackupAutomationConditionDetails", selectCriteria);

            Iterator conitr = dataObject.getRows("RMPBackupAutomationConditionDetails");
            while (conitr.hasNext()) {
                JSONObject condition = new JSONObject();

                Row conRow = (Row) conitr.next();
                long conditionId = (long) conRow.get("CONDITION_ID");
                long fieldId = (long) conRow.get("FIELD_ID");

                // Each condition costs at least two extra reads, one for its field row and one for
                // its value row, plus whatever getFieldOptions needs for the options list.
                selectCriteria = new Criteria(new Column("RMPBackupAutomationFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                dataObject = persistence.get("RMPBackupAutomationFields", selectCriteria);

                Row row1 = dataObject.getFirstRow("RMPBackupAutomationFields");
                String key = AutomationSettingsUtil.getI18NString(row1.get("FIELD_NAME").toString());
                JSONObject fieldOptionsParams = new JSONObject();
                fieldOptionsParams.put("moduleId", 2l);
                fieldOptionsParams.put("fieldId", fieldId);
                JSONObject optionsJSON = getFieldOptions(fieldOptionsParams);
                condition.put("OPTIONS", new JSONArray(optionsJSON.getString("OPTIONS")));
                int processingOrder = (int) conRow.get("PROCESSING_ORDER");
                int fieldMatchingCriteria = (int) conRow.get("FIELD_MATCHING_CRITERIA");
                int conditionMatchingCriteria = (int) conRow.get("CONDITION_MATCHING_CRITERIA");
                boolean isMultiValued = (boolean) conRow.get("IS_MULTIVALUED");
                String value;
                // Whether the condition is multi-valued decides which value table is read. In both
                // cases only the first matching row is used, and its VALUE is taken as the
                // condition's whole value.
                if (isMultiValued) {
                    selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionMultiValues", "CONDITION_ID"), conditionId, QueryConstants.EQUAL);
                    dataObject = persistence.get("RMPBackupAutomationConditionMultiValues", selectCriteria);
                    Row row2 = dataObject.getFirstRow("RMPBackupAutomationConditionMultiValues");
                    value = row2.get("VALUE").toString();
                } else {
                    selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionSingleValues", "CONDITION_ID"), conditionId, QueryConstants.EQUAL);
                    dataObject = persistence.get("RMPBackupAutomationConditionSingleValues", selectCriteria);
                    Row row3 = dataObject.getFirstRow("RMPBackupAutomationConditionSingleValues");
                    value = row3.get("VALUE").toString();
                }
                condition.put("FIELD_KEY", row1.get("FIELD_NAME").toString());
                condition.put("CONDITION_MATCHING_CRITERIA", conditionMatchingCriteria);
                condition.put("FIELD", key);
                condition.put("FIELD_MATCHING_CRITERIA", fieldMatchingCriteria);
                condition.put("PROCESSING_ORDER", processingOrder);
                // Site-picker conditions are recognised by comparing localized field names, so
                // FIELD carries the localized text while FIELD_KEY keeps the raw key. Their value
                // is a JSON array of site ids, and FIELD_VALUE is replaced by the titles joined
                // with commas. For example, [11,12] with titles A and B becomes A,B. Ids that have
                // no site row are left out of the titles.
                if (key.equals(AutomationSettingsUtil.getI18NString("rmp.automation.field.parent_site")) || key.equals(AutomationSettingsUtil.getI18NString("rmp.sharepoint.backup_settings.sites"))) {
                    condition.put("SELECTED_SITES_ID", new JSONArray(value));
                    JSONArray siteTitle = getSitesTitle(new JSONArray(value));
                    condition.put("SELECTED_SITES_TITLE", siteTitle);
                    value = "";
                    for (int i = 0; i < siteTitle.length(); i++) {
                        if (i != 0) {
                            value += ",";
                        }
                        value += siteTitle.getString(i);
                    }
                }
                condition.put("FIELD_VALUE", value);

                criteriasObj.put(condition);
            }
            policyObj.put("CRITERIAS", criteriasObj);
            return policyObj;
        } catch (Exception ex) {
            LogWriter.general.severe("Exception occurred while getting AutomationPolicy Details " + ex);
            return null;
        }
    }

    /**
     * @param spAccountId
     * @param policyVsAudit - policyAndAuditId
     */
    public static void runPolicyThroughFilter(long spAccountId, HashMap<Long, Long> policyVsAudit) {
        try {

            // For each enabled policy bound to a job, records the matching site ids on the
            // policy's audit row, adds the sites listed in that row's ITEMS_ADDED to the job, and,
            // when IS_RUN_POLICY is set, soft-deletes the job's objects for sites outside the
            // criteria. The catch sits outside the loop, so a failure on one policy, such as a
            // missing policyVsAudit entry, stops the remaining policies.
            JSONObject params = new JSONObject();
            params.put("accountId", spAccountId);
            params.put("moduleId", 2l);

            JSONObject backupPolicySettings = getBackupAutomationSettings(params);
            JSONArray policyJsonArray = backupPolicySettings.getJSONArray("SETTINGS");

            for (int i = 0; i < policyJsonArray.length(); i++) {

                JSONObject policyJSON = policyJsonArray.getJSONObject(i);
                long policyId = policyJSON.getLong("POLICY_ID");
                long backupId = policyJSON.getLong("BACKUP_ID");
                // A BACKUP_ID of -1 marks a policy with no job, and such a policy is skipped.
                // IS_ENABLED is cast straight to boolean, so it must be stored as a JSON boolean.
                if (((boolean) policyJSON.get("IS_ENABLED") && (policyJSON.getLong("BACKUP_ID")) != -1)) {
                    JSONObject filterParameters = new JSONObject();
                    filterParameters.put("SP_ACCOUNT_ID", spAccountId);

                    filterParameters.put("CRITERIAS", policyJSON.getJSONArray("CRITERIAS"));
                    //Filter - under criteria Building
                    Criteria filterCriteria = getFilterCriteria(filterParameters, false);
                    Criteria sitesCriteria = new Criteria(new Column("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
                    // All account sites are loaded once, and getRows applies the policy criteria
                    // in memory. This works because getFilterCriteria references only RMPSPSites
                    // columns.
                    DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites", sitesCriteria);
                    List<Long> sitesId = new ArrayList<>();
                    Iterator rowItr = siteDobj.getRows("RMPSPSites", filterCriteria);
                    while (rowItr.hasNext()) {
                        Row row = (Row) rowItr.next();
                        long siteId = (long) row.get("SITE_ID");
                        sitesId.add(siteId);
                    }

                    // addSitesToBackupObjects, called next, takes its site ids from this same
                    // audit row's ITEMS_ADDED column and does not use sitesId.
                    AutomationSettingsUtil.updateAutomationPolicyStatus(policyVsAudit.get(policyId), "-", sitesId.toString(), "-");

                    //Add sites
                    addSitesToBackupObjects(spAccountId, backupId, policyVsAudit.get(policyId), policyId);
                    //Remove sites
                    if ((boolean) policyJSON.get("IS_RUN_POLICY")) {
                        // true inverts the policy conditions before the account and IS_DELETED
                        // conditions are added. The removal therefore targets live account sites
                        // that no longer match the policy.
                        Criteria removeCriteria = getFilterCriteria(filterParameters, true);
                        removeAutomatedBackupObjects(backupId, removeCriteria, policyVsAudit.get(policyId));
                    }
                }
            }

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception Occurred While runAutomationPolicyFilter: " + ex);
        }

    }

    /**
     * Static helpers that manage SharePoint backup jobs, their sites, operations
     * and status updates in the database and in the MeTracker records.
     */
    public static void removeAutomatedBackupObjects(long backupId, Criteria siteCriteria, long auditId) throws Exception
    {
        // Soft-deletes the job's active objects whose joined site row matches siteCriteria. The
        // ids are first listed and written to the audit row, and then the same join and criteria
        // drive an update that sets IS_DELETED. siteCriteria may reference only RMPSPSites or
        // RMPSPBackupObjects columns, since those are the only tables in the join.
        Criteria backupObjectsCriteria = new Criteria(new Column("RMPSPBackupObjects","BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
        backupObjectsCriteria =  backupObjectsCriteria.and(new Criteria(new Column("RMPSPBackupObjects","IS_DELETED"), false, QueryConstants.EQUAL));
                
        Join join = new Join("RMPSPBackupObjects", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
        SelectQuery selectQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPSPBackupObjects"));
        selectQuery.addSelectColumn(new Column("RMPSPBackupObjects","*"));
        selectQuery.addJoin(join);
        Criteria criteria = siteCriteria.and(backupObjectsCriteria);
        selectQuery.setCriteria(criteria);
        
        DataObject backupObjectsDobj = CommonUtil.getPersistence().get(selectQuery);
        List<Long> removedSites = new ArrayList();
        Iterator iterator = backupObjectsDobj.getRows("RMPSPBackupObjects");
        while(iterator.hasNext())
        {
            Row backupObjectsRow = (Row) iterator.next();
            removedSites.add(((Long) backupObjectsRow.get("SITE_ID")).longValue()); 
        }
        // The audit row receives the removed ids before the update runs, so it lists them even if
        // the update then fails.
        AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, "-", "-", removedSites.toString());
        
        //update is_deleted as true for the selected siteids
        UpdateQuery update = new UpdateQueryImpl("RMPSPBackupObjects");
        update.addJoin(join);
        update.setCriteria(criteria);
        update.setUpdateColumn("IS_DELETED", true);
        CommonUtil.getPersistence().update(update);
    }
    
    /**
     * Adds or reactivates the job's objects for every site in the audit row's ITEMS_ADDED. That
     * column is a JSON array whose elements are themselves JSON array strings; for example, ["[1,
     * 2]", "[3]"] gives sites 1, 2 and 3. All changes are collected in one DataObject and saved
     * only if both license checks pass. Otherwise nothing is written, and the audit row and the
     * policy record the shortfall.
     */
    public static void addSitesToBackupObjects(long spAccountId, long backupId, long auditId, long policyId) throws Exception
    {
        Criteria criteria = new Criteria(new Column("RMPBackupAutomationPolicyAudit","UNIQUE_ID"), auditId, QueryConstants.EQUAL);
        DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicyAudit", criteria);
        Row row = dobj.getFirstRow("RMPBackupAutomationPolicyAudit");
        JSONArray itemsAddedBatch = new JSONArray(row.get("ITEMS_ADDED").toString());
        // Every object of the job is loaded once, soft-deleted ones included, so the lookup below
        // can reactivate a site instead of inserting a second row for it.
        DataObject spBackupObject = CommonUtil.getPersistence().get("RMPSPBackupObjects", new Criteria(new Column("RMPSPBackupObjects","BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL));
        
        long filteredSharePointSitesCount = 0;
        long filteredOneDriveSitesCount = 0;
        JSONObject sharePointStatus;
        JSONObject oneDriveStatus;
        String statusMsg;
        
        DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites", new Criteria(new Column("RMPSPSites","SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL));
        for(int batch = 0; batch < itemsAddedBatch.length(); batch++) //iterating over the batches
        {
            JSONArray itemsAdded = new JSONArray(itemsAddedBatch.getString(batch)); //JSON Array of site ids present in each batch ("ITEMS_ADDED")
            for(int item = 0; item < itemsAdded.length(); item++) //iterating over elements in each batch
            {
                long siteId = itemsAdded.getLong(item);
                Row backupObjectsRow = spBackupObject.getRow("RMPSPBackupObjects", new Criteria(new Column("RMPSPBackupObjects", "SITE_ID"), siteId, QueryConstants.EQUAL));
                if(backupObjectsRow == null) 
                {   
                    backupObjectsRow = new Row("RMPSPBackupObjects");
                    backupObjectsRow.set("SITE_ID", siteId);
                    backupObjectsRow.set("BACKUP_JOB_ID", backupId);
                    backupObjectsRow.set("IS_DELETED", false);
                    spBackupObject.addRow(backupObjectsRow);
                    
                    // Only new objects count toward the license. Every added id must belong to
                    // this account's RMPSPSites rows; otherwise siteRow is missing and the method
                    // ends with an exception.
                    Row siteRow =siteDobj.getRow("RMPSPSites", new Criteria(new Column("RMPSPSites","SITE_ID"), siteId, QueryConstants.EQUAL));
                    int siteType = (int) siteRow.get("SITE_TYPE");
                    if(siteType == 0)
                    {
                        filteredSharePointSitesCount++;
                    }
                    else
                    {
                        filteredOneDriveSitesCount++;
                    }
                }
                else
                {
                    // A reactivated object does not count against the license, because it was
                    // already part of the job.
                    backupObjectsRow.set("IS_DELETED", false); //update is_deleted as false for the selected siteids
                    spBackupObject.updateRow(backupObjectsRow);
                }
            }
        }
        sharePointStatus = SiteManagerServer.validateSiteSelection(filteredSharePointSitesCount, SPConstants.SiteType.SharePoint); //to check if license is sufficient for the newly added sites
        oneDriveStatus = SiteManagerServer.validateSiteSelection(filteredOneDriveSitesCount, SPConstants.SiteType.OneDrive);
        if(sharePointStatus.getBoolean("SUCCESS") && oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg= "Success";
            // This is the only place the collected DataObject is saved, and the save covers both
            // the new rows and the reactivated ones.
            CommonUtil.getPersistence().update(spBackupObject);
        }
        else if(!sharePointStatus.getBoolean("SUCCESS")&& oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg="License Limit Exceeded, Need Additional "+ sharePointStatus.getLong("Count")+" SharePoint License";
        }
        else if(sharePointStatus.getBoolean("SUCCESS")&& !oneDriveStatus.getBoolean("SUCCESS"))
        {
            statusMsg="License Limit Exceeded, Need Additional "+ oneDriveStatus.getLong("Count") +" oneDrive License";
        }        
        else
        {
            statusMsg="License Limit Exceeded, Need Additional "+ sharePointStatus.getLong("Count")+" SharePoint License And "+ oneDriveStatus.getLong("Count") +" OneDrive license";
        }
        AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, statusMsg, "-","-");//update sites status as success if it is sufficient for all if not license limit exceeded                                                          
        // The last run counts as successful only if both license checks passed, which is also the
        // only case in which the objects were saved.
        AutomationSettingsUtil.updateLastRunStatus(policyId, sharePointStatus.getBoolean("SUCCESS")&& oneDriveStatus.getBoolean("SUCCESS"));//If all added, last run success
    }
    
    /**
     * Returns the titles in input order, using one query per id. Ids with no site row are skipped,
     * so the result can be shorter than the input and its positions may not line up with the ids.
     */
    public static JSONArray getSitesTitle(JSONArray sitesId) throws DataAccessException
    {
        JSONArray sitesTitle= new JSONArray();
        
        for(int index=0; index <sitesId.length(); index++){
            Criteria criteria = new Criteria(new Column("RMPSPSites","SITE_ID"),sitesId.getLong(index), QueryConstants.EQUAL);
            DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites",criteria);
            if(!siteDobj.isEmpty()){
                Row row = siteDobj.getFirstRow("RMPSPSites");
                sitesTitle.put(row.get("TITLE"));
            }   
        }
        return sitesTitle;
    }
    
    /**
     * Returns the job's schedule name. If the job row is missing or the read fails, the error is
     * logged and null is returned.
     */
    public static String getSharePointBackupScheduleName(long backupId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria backupCriteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            DataObject backupScheduleObject = persistence.get("RMPSPBackupJobs", backupCriteria);
            Row backupJob = backupScheduleObject.getFirstRow("RMPSPBackupJobs");
            return backupJob.get("BACKUP_SCHEDULE_NAME").toString();
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Unable able to get SharePointBackupScheduleName "+e);
            return null;
        }
    }
    
    /**
     * Opens a run as QUEUED with the default start message and stores the job's secret key on it.
     */
    public static long populateBackupOperation (long backupId, String initiator, Date date) throws DataAccessException {
        return populateBackupOperation (backupId, initiator, date, SPConstants.OperationStatus.QUEUED.getId(), "Backup has started", true);
    }
    
    /**
     * Inserts a new RMPSPBackupOperations row with zero duration and size, reads back the
     * generated BACKUP_OPERATION_ID and mirrors the run into the tracker table. The returned id is
     * the key that every later status, figures and step update in this class uses.
     */
    public static long populateBackupOperation (long backupId, String initiator, Date date, int backupStatus, String message, boolean updateSecretKey) throws DataAccessException
    {
        LogWriter.sharepoint.info("API called: SPBackupUtil.populateBackupOperation()");
        
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Row insertRow = new Row("RMPSPBackupOperations");
        // generateValues fills in the generated primary key before the add, which is why insertRow
        // can hand back BACKUP_OPERATION_ID afterwards.
        DataAccess.generateValues(insertRow);
        insertRow.set("BACKUP_JOB_ID", backupId);
        insertRow.set("BACKUP_STATUS", backupStatus);
        insertRow.set("BACKUP_MESSAGE", message);
        insertRow.set("BACKUP_DURATION",0l);
        insertRow.set("BACKUP_SIZE",0l);
        insertRow.set("INITIATOR", initiator);
        insertRow.set("BACKUP_TIME", DateUtil.DateToTimestamp(date));
        // The key is fetched even when updateSecretKey is false and then simply not stored. A null
        // key leaves the column unset.
        String secretKey = SPBackupServer.getSecretKeyByBackupJob(backupId);
        if(updateSecretKey && secretKey!=null)
        {
            insertRow.set("SECRET_KEY", secretKey);
        }
        dataObject.addRow(insertRow);
        CommonUtil.getPersistence().add(dataObject);
        long operationId = (long) insertRow.get("BACKUP_OPERATION_ID");
        
        // insert data to metracker schema
        HashMap<String,Object> meTrackerInfo = new HashMap<>();
        // The tracker record needs the job's account and repository, and each is read with its own
        // query on RMPSPBackupJobs. A missing job therefore throws after the operation row has
        // already been added.
        long tenantId = getTenantId(backupId);
        meTrackerInfo.put("ACCOUNT_ID", tenantId);
        meTrackerInfo.put("OPERATION_ID", operationId);
        meTrackerInfo.put("MODULE_ID", MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal());
        meTrackerInfo.put("OPERATION_TYPE", OperationType.Backup.ordinal());
        long repositoryId = getRepositoryId(backupId);
        meTrackerInfo.put("REPOSITORY_ID", repositoryId);
        // The tracker START_TIME is the current time, while BACKUP_TIME above comes from the date
        // argument, so the two differ when a caller passes a different date.
        meTrackerInfo.put("START_TIME", new java.sql.Timestamp(Calendar.getInstance().getTime().getTime()));
        meTrackerInfo.put("STATUS", backupStatus);
        meTrackerInfo.put("STATUS_MESSAGE", message);
        meTrackerInfo.put("INITIATOR", initiator);
        JSONArray objects = new JSONArray();
        objects.put("SHAREPOINT_SITES");
        // OBJECTS_COUNT starts as an empty JSON array. updateBackupOperation later writes a
        // one-element array holding the site total.
        JSONArray objectsCount = new JSONArray();
        meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
        meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
        MeTrackerUtil.insertOperationInfo(meTrackerInfo);
        
        return operationId;
    }
    
    /**
     * Reads the job's SP_ACCOUNT_ID through DataAccess. The cast to long unboxes the value, so a
     * null column throws NullPointerException.
     */
    public static long getTenantId(long backupId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("RMPSPBackupJobs", criteria);
        Row row = dobj.getFirstRow("RMPSPBackupJobs");
        long tenantId = (long) row.get("SP_ACCOUNT_ID");
        return tenantId;
    }
    
    /**
     * Reads the job's REPOSITORY_ID the same way as getTenantId, with the same unboxing rule for a
     * null column.
     */
    public static long getRepositoryId(long backupId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("RMPSPBackupJobs", criteria);
        Row row = dobj.getFirstRow("RMPSPBackupJobs");
        long repositoryId = (long) row.get("REPOSITORY_ID");
        return repositoryId;
    }
    
    /**
     * Sets the status on the operation row when that row exists, and always on the tracker record.
     * The tracker update runs even if no operation row was found. Errors are logged at info level
     * and swallowed.
     */
    public static void updateBackupOperationStatus(long backupOperationId, int status)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations",criteria);
            if(!dataObject.isEmpty())
            {
                Row updateRow = dataObject.getFirstRow("RMPSPBackupOperations");
                updateRow.set("BACKUP_STATUS", status);
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
            }
            HashMap<String,Object> meTrackerInfo = new HashMap<>();
            meTrackerInfo.put("STATUS", status);
            MeTrackerUtil.updateOperationInfo(backupOperationId, MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
        }
        catch (Exception ex)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * One bulk update sets STATUS on every restore that references this backup operation. Zero
     * matching rows is not an error.
     */
    public static void updateAllRestoreOperationStatus(Long backupOperationId, int status)
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPRestoreOperation");
            updateQuery.setUpdateColumn("STATUS", status);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in updateAllRestoreOperationStatus: " +LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Finds the site's object in the job that owns the given operation and stores lastRunTime on
     * it. The three-table join is there only to reach that job from the operation id. If the site
     * has no object in that job, the update fails and the error is only logged.
     */
    public static void updateLastRunTimeForSite(Long siteId, Long operationId, Long lastRunTime)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
            Join join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, Join.INNER_JOIN);
            Join join1 = new Join("RMPSPBackupJobs", "RMPSPBackupOperations", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join1);
            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), operationId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row updateRow = dataObject.getFirstRow("RMPSPBackupObjects");
            updateRow.set("LAST_RUN_TIME", lastRunTime);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }
    
    public static void updateLastRunStatus(long backupId, int status) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
        
        if (status == SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId()) // for REPOSITORY_CHANGED, update only jobs whose status is not NOBACKUPS
        {
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupJobs", "STATUS"), SPConstants.BackupJobStatus.NOBACKUPS.getId(), QueryConstants.NOT_EQUAL));
        }
        
        // When the NOBACKUPS filter excludes the row, the empty result makes the call a no-op, the
        // same as when the job is missing.
        DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupJobs", criteria);
        if(!dataObject.isEmpty())
        {
            Row updateRow = dataObject.getFirstRow("RMPSPBackupJobs");
            updateRow.set("STATUS", status);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
        }        
    }
    
    /**
     * Overload that records zero successful, warning and failed site counts.
     */
    public static void updateBackupOperation(long backupOperationId,long backupItemsCount,long backupSize)
    {
        updateBackupOperation(backupOperationId, backupItemsCount, backupSize, 0, 0, 0);
    }
     
    /**
     * Closes out a run's figures. Duration is recomputed from BACKUP_TIME to now, and size, item
     * count and the three site counts replace the stored values. The tracker gets the same values,
     * with OBJECTS_COUNT as a one-element array of the site total; for example, 3 successful, 1
     * warning and 0 failed give [4].
     */
    public static void updateBackupOperation(long backupOperationId,long backupItemsCount,long backupSize, int successfulSitesCount, int warningSitesCount, int failedSitesCount)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations",criteria);
            Row updateRow = dataObject.getFirstRow("RMPSPBackupOperations");
            
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            // The current time goes through the same DateUtil.DateToTimestamp conversion that
            // populateBackupOperation used for BACKUP_TIME and is parsed back with a
            // seconds-precision pattern. Duration is in whole seconds, so a start at 10:00:00 and
            // a now of 10:02:05 give 125.
            long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
            Long duration = (currentTime - backupStartTime.getTime()) / 1000;
            
            updateRow.set("BACKUP_DURATION", duration);
            updateRow.set("BACKUP_SIZE", backupSize);
            updateRow.set("BACKUP_ITEMS_COUNT", backupItemsCount);
            updateRow.set("SUCCESS_COUNT", successfulSitesCount);
            updateRow.set("WARNING_COUNT", warningSitesCount);
            updateRow.set("FAILURE_COUNT", failedSitesCount);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);
            HashMap<String,Object> meTrackerInfo = new HashMap<>();
      
            JSONArray objectsCount= new JSONArray();
            objectsCount.put(successfulSitesCount + warningSitesCount + failedSitesCount);
            
            meTrackerInfo.put("DURATION", duration);
            meTrackerInfo.put("SUCCESS_COUNT", successfulSitesCount);
            meTrackerInfo.put("BACKUP_SIZE", backupSize);
            meTrackerInfo.put("WARNING_COUNT", warningSitesCount);
            meTrackerInfo.put("FAILURE_COUNT", failedSitesCount);
            meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
            meTrackerInfo.put("ITEMS_COUNT", backupItemsCount);
            MeTrackerUtil.updateOperationInfo(backupOperationId, MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), OperationType.Backup.ordinal(), meTrackerInfo);
        }
        catch (DataAccessException | ParseException e)
        {
            // Only data and parse errors are caught here. A runtime exception, such as the one
            // caused by a missing operation row, reaches the caller.
            e.printStackTrace();
        }
    }
    


	
	/**
	 * Stores backupStartDate as the job's LAST_RUN_TIME. There is no empty check, so the job row
	 * must exist.
	 */
	public static void updateLastRunTime(long backupJobId,Date backupStartDate) throws DataAccessException{
		Criteria backupJobCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs","BACKUP_JOB_ID"),backupJobId,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupJobs",backupJobCriteria);		
		Row updateRow = dataObject.getFirstRow("RMPSPBackupJobs");
		updateRow.set("LAST_RUN_TIME",DateUtil.DateToTimestamp(backupStartDate));
		dataObject.updateRow(updateRow);
		CommonUtil.getPersistence().update(dataObject);
	}
	
	public static void updateAuditOperationStatus(final long auditPK, long backupOperationId, JSONObject completedInfo) {
		if(auditPK == 0) {
			return; //no audit key sent
		}
		
		try {
			// getBackupOperationDetails returns an empty object for a missing row. The getString
			// calls below then throw, and that failure is only logged.
			JSONObject backupOperationDetails = getBackupOperationDetails(backupOperationId);
			
			// form audit params
			JSONObject backupParams = new JSONObject()
			.put("Duration", backupOperationDetails.getString("BACKUP_DURATION"))
			.put("Backup Details", backupOperationDetails.getString("BACKUP_DETAILS"));
			
			// completedInfo is optional, but when it is given it must carry all three site counts.
			if(completedInfo != null) {
				backupParams.put("Successful Sites", completedInfo.getInt("SUCCESSFUL_SITES_COUNT"));
				backupParams.put("Warning Sites", completedInfo.getInt("WARNING_SITES_COUNT"));
				backupParams.put("Failed Sites", completedInfo.getInt("FAILED_SITES_COUNT"));
			}
			
			JSONObject hiddenParams = new JSONObject();
			hiddenParams.put("BACKUP_IDENTIFIER", backupOperationDetails.getLong("BACKUP_IDENTIFIER"));
			hiddenParams.put("BACKUP_SCHEDULE_NAME", backupOperationDetails.getString("BACKUP_SCHEDULE_NAME"));
			hiddenParams.put("type", 66);
			
			JSONObject auditParams = new JSONObject().put("NORMAL", backupParams).put("HIDDEN", hiddenParams);
			
			
			int backupStatus = backupOperationDetails.getInt("BACKUP_STATUS");
			// While the run is still RUNNING only the status text is updated and the parameters
			// are left out. getBackupStatusString turns the code into that text; for example, 1
			// gives Success and an unlisted code gives '-'.
			RMPAuditHandler.updateAuditDetails(auditPK,getBackupStatusString(backupStatus), backupStatus != SPConstants.BackupJobStatus.RUNNING.getId() ? auditParams : null );
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in updateAuditOperationStatus: "+LogWriter.getStackTrace(ex));
		}
	}
	
	
	
	public static void getChangeTokens(long backupJobId,long siteCollectionId,String objectGuid,Map<Integer, Object> objectTypeVsChangeToken,long siteId) throws Exception
	{
		// Fills the caller's map with OBJECT_TYPE to CHANGE_TOKEN for one object, site and job.
		// The map is an out-parameter and is not cleared first, and if two rows share an object
		// type, the row read later overwrites the earlier one.
		SelectQuery changeTokenQuery = new SelectQueryImpl(Table.getTable("RMPSPChangeTokens"));
		changeTokenQuery.addSelectColumn(Column.getColumn("RMPSPChangeTokens", "*"));
		Criteria listIdCriteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL));
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_COLLECTION_ID"), siteCollectionId, QueryConstants.EQUAL));
		listIdCriteria = listIdCriteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"), siteId, QueryConstants.EQUAL));
		changeTokenQuery.setCriteria(listIdCriteria);
		DataObject dObj = CommonUtil.getPersistence().get(changeTokenQuery);
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPChangeTokens");
			while (itr.hasNext())
			{
				Row row = (Row) itr.next();
				int objectType = (Integer) row.get("OBJECT_TYPE");
				objectTypeVsChangeToken.put(objectType,row.get("CHANGE_TOKEN").toString());
			}
		}
	}
	
	public static void updateChangeToken(int objectType,long siteCollectionId,long backupJobId,String objectGuid,String changeToken,long siteId) throws Exception{
		// Rewrites the token on the row matched by all five key columns. That row must already
		// exist, and addChangeToken is the method that creates it.
		DataObject dObj = getChangeTokenRowDO(objectType, siteCollectionId, objectGuid, backupJobId,siteId);
		Row row = dObj.getFirstRow("RMPSPChangeTokens");
		row.set("CHANGE_TOKEN", changeToken);
		dObj.updateRow(row);
		CommonUtil.getPersistence().update(dObj);
	}
	
	public static void deleteChangeToken(long siteId,long siteCollectionId) throws Exception{
		try{
			// Removes every token of the site in that collection, across all jobs and object
			// types. Data errors are printed and not rethrown.
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPSPChangeTokens");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"),siteId,QueryConstants.EQUAL);
			criteria= criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}catch(DataAccessException e){
			e.printStackTrace();
		}
	}
	
	public static void addChangeToken(long backupJobId,long siteCollectionId,String objectGuid,String changeToken,int objectType,long siteId) throws Exception
	{
		// Inserts a new token row with a generated key. Later changes to the token go through
		// updateChangeToken, which finds this row by the same five columns.
		DataObject newDObj = new WritableDataObject();
		Row addRow = new Row("RMPSPChangeTokens");
		DataAccess.generateValues(addRow);
		addRow.set("BACKUP_JOB_ID", backupJobId);
		addRow.set("SITE_ID", siteId);
		addRow.set("OBJECT_TYPE", objectType);
		addRow.set("OBJECT_GUID", objectGuid);
		addRow.set("SITE_COLLECTION_ID", siteCollectionId);
		addRow.set("CHANGE_TOKEN", changeToken);
		newDObj.addRow(addRow);
		CommonUtil.getPersistence().add(newDObj);
	}
	
	public static DataObject getChangeTokenRowDO(int objectType, long siteCollectionId, String objectGuid, long backupJobId,Long siteId) throws Exception
	{
		// Returns the DataObject, possibly empty, for the token row keyed by object type, job,
		// object GUID, site collection and site.
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPChangeTokens"));

		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPChangeTokens", "*"));
		Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"),objectType,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","BACKUP_JOB_ID"),backupJobId,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_GUID"),objectGuid,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_ID"),siteId,QueryConstants.EQUAL));
		o365AccountQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(o365AccountQuery);
	}
	
	public static void deleteChangeTokensByBackupJob(long backupJobId){
		try{
			// Removes all tokens of the job, so getChangeTokens finds nothing for that job
			// afterwards.
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPSPChangeTokens");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"),backupJobId,QueryConstants.EQUAL);
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}catch(DataAccessException e){
			e.printStackTrace();
		}
	}
	
	public static long getTotalSitesCount(Long backupIdentifier){
		long totalSitesCount = 0;
		try{
			// Reads the site total from the enumeration step's TITLE. That column is stored as a
			// JSON array whose first element is the success title key and whose second is the
			// count. The STARTS_WITH pattern matches that serialized prefix, and element 1 is
			// returned; for example, a TITLE of ["key",42] gives 42. If the step is missing or
			// parsing fails, 0 is returned.
			SelectQuery totalSiteBoxQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			Criteria stepCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "TITLE"), "[\""+StepTitle.ENUMERATING_SITES.successTitle+"\"",QueryConstants.STARTS_WITH);
			Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, QueryConstants.EQUAL);
			totalSiteBoxQuery.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			totalSiteBoxQuery.setCriteria(stepCriteria.and(backupIdCriteria));
			DataObject dObj = CommonUtil.getPersistence().get(totalSiteBoxQuery);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("RMPSPBackupSteps");
				JSONArray jsonArray = new JSONArray(row.get("TITLE").toString());
				totalSitesCount = jsonArray.getLong(1);
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getTotalSitesCount: "+LogWriter.getStackTrace(ex));
		}
		return totalSitesCount;
	}

	public static void deleteAssociatedAutomationPolicy(long backupId) {
		try{
			// Deletes each policy linked to the job through deleteAutomationPolicySettings, one
			// call per link row. A failure stops the remaining links and is logged.
			Criteria criteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy","BACKUP_ID"),backupId ,QueryConstants.EQUAL);
			DataObject backupVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", criteria);
			Iterator iterator = backupVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
			while(iterator.hasNext()){
				Row backupVsPolicyRow = (Row)iterator.next();
				long policyId = (Long)backupVsPolicyRow.get("POLICY_ID");
				long accountId = (Long)backupVsPolicyRow.get("SP_ACCOUNT_ID");
				JSONObject params = new JSONObject();
				params.put("policyId", policyId);
				params.put("accountId", accountId);
				params.put("moduleId",2); //2 is Module Id for Sharepoint
				deleteAutomationPolicySettings(params);
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred While deleting Associated Automation Policy [BackupId: "+backupId+"] :"+e);
		}
	}
	
	public static List<Integer> getSiteTypesList (String value) {
		// Maps a comma-separated list of localized site type names to codes: the localized
		// SharePoint name gives 0 and any other text gives 1. With S as that name, "S,X" gives [0,
		// 1]. Entries are compared exactly, without trimming.
		List<Integer> siteTypesList = new ArrayList<>();
		try{
			String[] valueArray = value.split(",");
			for(int index = 0;index<valueArray.length;index++){
				if(valueArray[index].equals(AutomationSettingsUtil.getI18NString("rmp.sharepoint.site_type.sharepoint"))){
					siteTypesList.add(Integer.valueOf(0));
				}else{
					siteTypesList.add(Integer.valueOf(1));
				}
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting SiteTypesList :"+e);			
		}
		return siteTypesList;
	}
	
	public static List<Long> getChildSitesGuid(JSONArray parentSites){
		List<Long> childSiteIds = new ArrayList<>();
		try{
			// Works in two queries. The first loads the given parent sites; the second selects
			// SITE_ID for rows whose PARENT_GUID equals a parent's GUID within the same
			// SITE_COLLECTION_ID. Only direct children are returned, and matching the collection
			// id keeps an equal GUID in another collection from matching.
			Criteria criteria = new Criteria(new Column("RMPSPSites","SITE_ID"),JSONArrayUtil.toLongArray(parentSites),QueryConstants.IN);
			DataObject sitesDobj = CommonUtil.getPersistence().get("RMPSPSites", criteria);
			Iterator iterator = sitesDobj.getRows("RMPSPSites");
			Criteria filterCriterias = null;
			while (iterator.hasNext()) {
				Row siteRow = (Row) iterator.next();
				Criteria filterCriteria = (new Criteria(new Column(
						"RMPSPSites", "PARENT_GUID"),
						siteRow.get("GUID"), QueryConstants.EQUAL))
						.and(new Criteria(new Column(
								"RMPSPSites",
								"SITE_COLLECTION_ID"),
								siteRow.get("SITE_COLLECTION_ID"),
								QueryConstants.EQUAL));

				if (filterCriterias == null) {
					filterCriterias = filterCriteria;
				} else {
					filterCriterias = filterCriterias.or(filterCriteria);
				}
			}
			// When no parent rows were found, for example because the input was empty, the empty
			// list is returned before the second query runs.
			if (filterCriterias == null) {
				return childSiteIds;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.setCriteria(filterCriterias);
			DataObject filteredSitesDobj = CommonUtil.getPersistence().get(query);
			Iterator filteredSitesIter = filteredSitesDobj.getRows("RMPSPSites");
			while(filteredSitesIter.hasNext()){
				Row row = (Row)filteredSitesIter.next();
				// The list holds the children's SITE_ID values. It is
				// empty after any failure.
				childSiteIds.add((Long) row.get("SITE_ID"));
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting Parent Sites GUID: "+e);			
		}
		return childSiteIds;
	}
	
	public static List<Long> getAssociatedBackupIds(){
		// Lists BACKUP_ID from every policy link row across all accounts and skips null ids. A job
		// linked to two policies appears twice.
		List<Long> associatedBackupIds = new ArrayList<>();
		try{
			DataObject sharepointVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", (Criteria)null);
			if(!sharepointVsPolicyDobj.isEmpty()){
				Iterator backupIdIterator = sharepointVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
				while(backupIdIterator.hasNext()){
					Row sharepointVsPolicyRow = (Row)backupIdIterator.next();
					if(sharepointVsPolicyRow.get("BACKUP_ID")!=null)
						associatedBackupIds.add((Long)sharepointVsPolicyRow.get("BACKUP_ID"));
				}
			}
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred while getting Sharepoint BackupIds associated With Policy: "+e);			
		}
		return associatedBackupIds;
	}
	
	@Override
	public boolean isBackupAssociatedWithPolicy(long backupId){
		// True when any policy link row names this job. A failed lookup is logged and also returns
		// true.
		try{
			Criteria criteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy","BACKUP_ID"),backupId ,QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy",criteria);
			if(!dobj.isEmpty()){
				return true;
			}
			return false;
		}catch(Exception e){
			LogWriter.sharepoint.severe("Exception Occurred While checking whether sharepoint BackupJob is Associated With Policy :"+e);
		}
		return true;
	}
	
	public static int getSuccessSiteCount(Long backupIdentifier){
		int successSiteCount = 0;
		try{
			// Counts the run's finished per-site steps: status COMPLETED, a non-zero SITE_ID, and
			// a MESSAGE other than the resume text. size returns -1 for a table with no rows, and
			// the next lines turn that into 0.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "MESSAGE"), "Backup has resumed", QueryConstants.NOT_EQUAL);
			Criteria statusCriteria = new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"), SPConstants.BackupJobStatus.COMPLETED.getId(), QueryConstants.EQUAL);
			statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "SITE_ID"), 0L, QueryConstants.NOT_EQUAL));
			statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, QueryConstants.EQUAL));
			statusCriteria = statusCriteria.and(criteria);
			query.setCriteria(statusCriteria);
			successSiteCount = DataAccess.get(query).size("RMPSPBackupSteps");
			successSiteCount = successSiteCount == -1 ? 0 : successSiteCount;
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getSuccessSiteCount: "+LogWriter.getStackTrace(ex));
		}
		return successSiteCount;
	}
	
	public static Long getLatestBackupIdentifier(Long backupId){
		Long backupIdentifier = null;
		try{
			// Sorting by BACKUP_OPERATION_ID in descending order makes the first row the highest
			// id that is not IN_QUEUE. If there is none, or on error, the result stays null.
			Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_JOB_ID"),backupId,QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("RMPSPBackupOperations","BACKUP_STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(),QueryConstants.NOT_EQUAL);
			SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations","*"));
			squery.setCriteria(crit);
			squery.addSortColumn(new SortColumn(Column.getColumn("RMPSPBackupOperations","BACKUP_OPERATION_ID"),false));
			DataObject dObj = CommonUtil.getPersistence().get(squery);
			if(!dObj.isEmpty()){
				Row row =dObj.getFirstRow("RMPSPBackupOperations");
				backupIdentifier = Long.parseLong(row.get("BACKUP_OPERATION_ID").toString());
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getLatestBackupIdentifier: "+LogWriter.getStackTrace(ex));
		}
		return backupIdentifier;
	}
	
	public static JSONObject formStepsWithFilter(JSONObject params,Long backupIdentifier){
		JSONObject retval = new JSONObject();
		try{
			JSONObject steps = null;
			// Uses formBackupStepsData with isRunning false, so the showing filter and paging in
			// params apply. On error an empty object without either key is returned.
			steps = SPBackupUtil.formBackupStepsData(backupIdentifier, false, params);
			JSONArray stepList = steps.getJSONArray("backupsteps");
			retval.put("backupsteps",stepList);
			retval.put("count",steps.getInt("count"));
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in formStepsWithFilter: "+LogWriter.getStackTrace(ex));
		}	
		return retval;
	}


	public static JSONObject formBackupSummary(Long backupIdentifier) {
		JSONObject summary = new JSONObject();
		try {
			// Builds the summary of one run joined with its job and skips jobs marked deleted.
			// Values are read from the view model by position, so each getValueAt index must
			// follow the addSelectColumn order: 0 time, 1 job id, 2 run id, 3 duration, 4 size, 5
			// status, 6 items, 7 success, 8 failure, 9 warning, 10 schedule name.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			Join join = new Join("RMPSPBackupOperations", "RMPSPBackupJobs",
					new String[] { "BACKUP_JOB_ID" }, new String[] { "BACKUP_JOB_ID" },
					Join.INNER_JOIN);

			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "WARNING_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
			
			Criteria backupIdentifierCrit = new Criteria(
					Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), backupIdentifier,
					QueryConstants.EQUAL);
			backupIdentifierCrit = backupIdentifierCrit.and(new Criteria(Column.getColumn("RMPSPBackupJobs","IS_DELETED"),false,QueryConstants.EQUAL));
			query.setCriteria(backupIdentifierCrit);
			
			SortColumn sortclmn = new SortColumn("RMPSPBackupOperations", "BACKUP_JOB_ID", false);
			query.addSortColumn(sortclmn);
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			// The query also runs through persistence, but only to test for an empty result. Every
			// value below comes from the model.
			DataObject dObj = CommonUtil.getPersistence().get(query);
			int index=0;
			if(!dObj.isEmpty()) {
				dObj.getFirstRow("RMPSPBackupOperations");
				Long backupId = (Long) model.getValueAt(index, 1);
				summary.put("BACKUP_ID",backupId);
				summary.put("BACKUP_IDENTIFIER",(Long) model.getValueAt(index, 2));
				summary.put("TOTAL_TIME",GeneralUtil.formatTimeUnit((Long) model.getValueAt(index, 3)));
				summary.put("START_TIME",DateTimeUtil.formatDate((Timestamp) model.getValueAt(index, 0)));
				summary.put("BACKUP_TIME",(Timestamp) model.getValueAt(index, 0));
				summary.put("STATUS", (int) model.getValueAt(index,5));
				summary.put("BACKUP_SIZE",GeneralUtil.formatSize((Long) model.getValueAt(index, 4)));
				summary.put("BACKUP_ITEMS_COUNT",(Long) model.getValueAt(index, 6));
				// TOTAL_SITES and SUCCESS_SITES are derived from the step rows, while
				// SUCCESS_COUNT, FAILURE_COUNT and WARNING_COUNT are the figures stored on the run
				// row.
				summary.put("TOTAL_SITES",getTotalSitesCount(backupIdentifier));
				summary.put("SUCCESS_SITES",getSuccessSiteCount(backupIdentifier));
				summary.put("SUCCESS_COUNT",model.getValueAt(index, 7));
				summary.put("FAILURE_COUNT",model.getValueAt(index, 8));
				summary.put("WARNING_COUNT",model.getValueAt(index, 9));
				summary.put("SCHEDULE_NAME",model.getValueAt(index, 10).toString());
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in formBackupSummary: "+LogWriter.getStackTrace(ex));
		}
		return summary;
	}
	
	public static JSONObject formBackupStepsData(Long backupIdentifier,boolean isRunning,JSONObject params) {
		JSONObject retval = new JSONObject();
		try {
			// Turns raw step entries into display objects, each with a title, the timestamp as
			// subtitle, the status, and one reportdata entry carrying the message. closed is false
			// for every step, and hasWarnings is copied when present.
			JSONObject steps = getBackupScheduleSteps(backupIdentifier,isRunning,params);
			JSONArray backupSteps = steps.getJSONArray("backupSteps");
			JSONArray newStepsArray = new JSONArray();
			
			for(int i=0; i< backupSteps.length(); i++) {
				JSONObject temp = backupSteps.getJSONObject(i);
				JSONObject real = new JSONObject();
				real.put("title", temp.getString("backupstep"));
				real.put("subtitle", temp.get("timestamp"));
				real.put("status", temp.get("status"));
				real.put("hasExpansion", false);
				JSONArray reportArray = new JSONArray();
				boolean closed = false;
				// RUNNING steps get an empty progresstext and COMPLETED steps get their formatted
				// duration. Every other status has no progresstext and labels its message Reason.
				// The duration is read only for COMPLETED steps, and a missing one there makes the
				// whole result an empty object.
				if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId() || temp.getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId()) {
					if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId()) {
						real.put("progresstext", "");
					} else {
						real.put("progresstext", GeneralUtil.formatTimeUnit(Long.valueOf(temp.getLong("backupstepduration"))));
					}
					JSONObject tempObject = new JSONObject();
					tempObject.put("data", temp.get("message").toString());
					reportArray.put(tempObject);
					closed = false;
				}
				else {
					JSONObject tempObject = new JSONObject();
					tempObject.put("title", "Reason");
					tempObject.put("data", temp.get("message").toString());
					reportArray.put(tempObject);
					closed = false;
				}
				real.put("closed", closed);
				real.put("reportdata", reportArray);
				real.put("stepId", temp.getLong("stepId"));
				if (temp.has("hasWarnings")) {
					real.put("hasWarnings", temp.getBoolean("hasWarnings"));
				}
				newStepsArray.put(real);
			}
			retval.put("backupsteps", newStepsArray);
			retval.put("count", steps.getInt("count"));
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in formBackupStepsData: "+LogWriter.getStackTrace(e));
		}
		
		return retval;
	}
	
	private static String getBackupStatusString(int backupStatus) {
		// Maps a stored run status to audit text. Several codes share a text: -1 and 6 both give
		// Running, 0 and 4 give Failed, and 3, 5 and 7 give Interrupted. Codes that are not
		// listed, such as 2 or 8, give '-'.
		switch(backupStatus) {
		case -1:
			return "Running";
		case 1:
			return "Success";
		case 0:
			return "Failed";
		case 3:
			return "Interrupted";
		case 4:
			return "Failed";
		case 5:
			return "Interrupted";	
		case 6:
			return "Running";
		case 7:
			return "Interrupted";	
		case 9:
			return "Repository deleted";
		case 10:
			return "Change repository success";	
		case 11:
			return "Change repository failed";	
		case 12:
			return "Change repository interrupted";	
		default:
			return "-";
		}
	}
	
	public static JSONObject getBackupOperationDetails(long backupOperationId)
    {
        JSONObject returnValue = new JSONObject();
        // Returns getBackupInfo for the run row, or an empty object when the row is missing or the
        // query fails.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
            
            query.setCriteria(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"),backupOperationId, QueryConstants.EQUAL));
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPSPBackupOperations");
                returnValue = getBackupInfo(row);
                
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getBackupOperationDetails: "+LogWriter.getStackTrace(e));
        }
        return returnValue;
    }

	public static JSONArray getBackupScheduleSteps(Long backupOperationId) {
		JSONArray backupSteps=new JSONArray();
		try {
			// Lighter variant that returns only status and siteId for each step of the run, in
			// UNIQUE_ID order. A null SITE_ID becomes 0, which getBackupOperationStats treats as a
			// step that is not tied to a site.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
			Criteria criteria=new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			SortColumn sortclmn =new SortColumn("RMPSPBackupSteps","UNIQUE_ID",true);
			query.addSortColumn(sortclmn);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rowIterator = dataObject.getRows("RMPSPBackupSteps");
			while(rowIterator.hasNext()){
				JSONObject jSONObject=new JSONObject();
		    	Row row = (Row) rowIterator.next();
		    	int backupStatus =Integer.parseInt(row.get("STATUS").toString());
		    	long siteId=(long) ((row.get("SITE_ID")!=null)?row.get("SITE_ID"):0L);
		    	jSONObject.put("status", backupStatus);
		    	jSONObject.put("siteId", siteId);
				backupSteps.put(jSONObject);
		    }
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupScheduleSteps : "+LogWriter.getStackTrace(ex));
		}
		return backupSteps;
	}
	
	public static JSONObject getBackupScheduleSteps(Long backupIdentifier,boolean isRunning,JSONObject params) {
		JSONArray backupSteps=new JSONArray();
		JSONObject retVal = new JSONObject();
		
		try {
			// With params null, showing stays -1 and pageNo and stepsLimit stay 0. When params is
			// given, all four keys are required, and a missing one makes the method return an
			// empty object.
			int showing=-1;
			int pageNo=0,stepsLimit=0;
			String searchQuery=null;
			if(params!=null) {
				showing=params.getInt("showing");
				pageNo=params.getInt("pageNo");
				stepsLimit=params.getInt("stepsLimit");
				searchQuery=params.getString("searchQuery");
				searchQuery=(!searchQuery.equals(""))?searchQuery:"";
			}
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupSteps", "*"));
				Criteria criteria=new Criteria(Column.getColumn("RMPSPBackupSteps", "BACKUP_OPERATION_ID"), backupIdentifier, QueryConstants.EQUAL);	
				// showing selects steps by status: 3 failed or interrupted, 1 completed, 2
				// warning, and 0 anything except running or queued. With -1 there is no status
				// filter unless the run is active, in which case only running and queued steps are
				// listed.
				if(isRunning && showing==-1) {
					Criteria runningCrit = new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
					runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
					criteria=criteria.and(runningCrit);
				}
				if(showing==3) {
					Criteria statusCriteria=new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.FAILED.getId(),QueryConstants.EQUAL);
					statusCriteria=statusCriteria.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.INTERRUPTED.getId(), QueryConstants.EQUAL));
					statusCriteria=statusCriteria.or(new Criteria(Column.getColumn("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), QueryConstants.EQUAL));
					criteria=criteria.and(statusCriteria);
				}
				else if(showing==1) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.COMPLETED.getId(),QueryConstants.EQUAL));
				}
				else if(showing==2) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.WARNING.getId(),QueryConstants.EQUAL));
				}else if(showing==0) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(),QueryConstants.NOT_EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(),QueryConstants.NOT_EQUAL));
		        }
				// A title search also drops steps with SITE_ID 0, so only per-site steps can match
				// the search text.
				if (searchQuery!=null && !searchQuery.equals("")) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps", "TITLE"), searchQuery, QueryConstants.CONTAINS,false));
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","SITE_ID"),0,QueryConstants.NOT_EQUAL));
				}
				query.setCriteria(criteria);
				query.setRange(new Range(1, -1));
				SortColumn sortclmn =new SortColumn("RMPSPBackupSteps","UNIQUE_ID",true);
				query.addSortColumn(sortclmn);
				// total number of matching steps, counted before the page range is applied
				CustomViewRequest cvRequest = new CustomViewRequest(query);
				CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel) viewData.getModel();
				// count is the total number of matching steps before paging.
				int stepCount=model.getRowCount();
				
				// An active run is always returned unpaged. Otherwise page pageNo of size
				// stepsLimit is read; for example, pageNo 1 with stepsLimit 20 reads rows 21 to
				// 40.
				if(!isRunning) {
					query.setRange(new Range((pageNo*stepsLimit)+1, stepsLimit));
				}
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator rowIterator = dataObject.getRows("RMPSPBackupSteps");
				
				while(rowIterator.hasNext()){
					JSONObject jSONObject=new JSONObject();
			    	Row row = (Row) rowIterator.next();
			    	Long stepId=(Long) row.get("UNIQUE_ID");
			    	// TITLE and MESSAGE hold JSON arrays made of a resource key followed by
			    	// arguments, and parseJSONToString renders them into text.
			    	String backupStep=parseJSONToString(new JSONArray(row.get("TITLE").toString()));
			    	Long backupStepDuration=(Long) row.get("DURATION");
			    	int backupStatus =Integer.parseInt(row.get("STATUS").toString());
			    	String backupMessage=(row.get("MESSAGE")!=null)?parseJSONToString(new JSONArray(row.get("MESSAGE").toString())):"";
			    	long siteId=(long) ((row.get("SITE_ID")!=null)?row.get("SITE_ID"):0L);
			    	jSONObject.put("stepId", stepId);
			    	jSONObject.put("backupstep", backupStep);
			    	jSONObject.put("backupstepduration", backupStepDuration);
			    	jSONObject.put("status", backupStatus);
			    	jSONObject.put("message", backupMessage);
			    	jSONObject.put("siteId", siteId);
			    	// One extra query per step counts its backup sub-step rows, and any row sets
			    	// hasWarnings. A page of n steps therefore costs n more queries.
			    	SelectQuery subStepsQuery = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
					subStepsQuery.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
					Criteria subStepscriteria=new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, QueryConstants.EQUAL);	
					subStepscriteria=subStepscriteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.BACKUP.ordinal(), QueryConstants.EQUAL));
					subStepsQuery.setCriteria(subStepscriteria);
					int warningsCount = CommonUtil.getPersistence().get(subStepsQuery).size("RMPSPOperationSubSteps");
					if(warningsCount > 0) {
						jSONObject.put("hasWarnings", true);
					} else {
						jSONObject.put("hasWarnings", false);
					}
			    	// TIME_STAMP holds epoch milliseconds, which are turned into a Timestamp and
			    	// formatted for display.
			    	Timestamp timestamp=new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
			    	jSONObject.put("timestamp", DateTimeUtil.formatDate(timestamp));
			    	backupSteps.put(jSONObject);	
			    }
				retVal.put("backupSteps", backupSteps);
				retVal.put("count", stepCount);
		}
		catch(Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupScheduleSteps: "+LogWriter.getStackTrace(ex));
		}
		return retVal;
	}
	
	public static String parseJSONToString(JSONArray array){
		try {
			// Renders a stored message array. Element 0 is a resource-bundle key whose text is a
			// MessageFormat pattern, and the remaining elements fill {0}, {1} and so on, with
			// nested arrays rendered recursively first. For example, ["k", 5, ["j", "x"]] formats
			// k's pattern with "5" and the rendered j message. An empty array, or any failure,
			// gives an empty string.
			int arrayLength = array.length();
            if(arrayLength <=0){
                return "";
            }
            array.getString(0);
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            String message = resBundle.getString(array.getString(0));
            String[] values = new String[arrayLength-1];
            // A one-element array still goes through MessageFormat with no arguments, so quoting
            // rules apply and any placeholders in the pattern are left as written.
            if(arrayLength == 1){
                return (new MessageFormat(message)).format(values);
            }
            for(int i=1; i< arrayLength; i++){
                if(array.get(i) instanceof JSONArray){
                    values[i-1] = SPBackupUtil.parseJSONToString(array.getJSONArray(i));
                } else{
                    values[i-1] = array.get(i).toString();
                }
            }
            return (new MessageFormat(message)).format(values);
		}
		catch(Exception e){
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.parseJSONToString(): "+LogWriter.getStackTrace(e));
		}
		return "";
	}


	public static JSONArray getWarnings(Long iStepId) {
		JSONArray itemWarnings = new JSONArray();
		try {
			// Groups the step's backup sub-step errors by LIST_GUID. Each output object has TITLE
			// set to the GUID and DESCRIPTION holding that list's messages in UNIQUE_ID order.
			// Groups come out in HashMap iteration order, so their order is not fixed.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
			query.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), iStepId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.BACKUP.ordinal(), QueryConstants.EQUAL));
			query.setCriteria(criteria);
			SortColumn sortclmn = new SortColumn("RMPSPOperationSubSteps", "UNIQUE_ID", true);
			query.addSortColumn(sortclmn);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rowIterator = dataObject.getRows("RMPSPOperationSubSteps");
			Map<String, List<String>> guidVsDesc = new HashMap<>();
			Map<String, String> guidVsTitle = new HashMap<>();
			while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				String listId = row.get("LIST_GUID").toString();
				if(guidVsDesc.containsKey(listId)){
					List<String> desc = guidVsDesc.get(listId);
					desc.add(row.get("ERROR_MSG").toString());
				}
				else{
					List<String> desc = new ArrayList<>();
					desc.add(row.get("ERROR_MSG").toString());
					guidVsDesc.put(listId, desc);
					guidVsTitle.put(listId, "myList");
				}
				
			}
			for(Map.Entry<String, List<String>> map : guidVsDesc.entrySet()){
				JSONObject jsonObject = new JSONObject();
				String listGuid = map.getKey();
				jsonObject.put("TITLE", listGuid);
				jsonObject.put("DESCRIPTION", new JSONArray(map.getValue()));
				itemWarnings.put(jsonObject);
			}	
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getWarnings: " + LogWriter.getStackTrace(ex));
		}
		return itemWarnings;
	}

	public static JSONObject getBackedUpSitesByBackupJob(JSONObject params, Criteria additionalCriteria, Boolean selectOnlySiteCollID) {
		JSONObject backedUpSites = new JSONObject();
		try {
			// title and url are passed through replaceChar, decoded as UTF-8, and escaped before
			// they are used in the CONTAINS conditions below.
			String searchTitle = params.has("title") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "title"), "UTF-8") : "";
			String searchUrl = params.has("url") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "url"), "UTF-8") : "";

			int type = params.getInt("type");
			// Paging is on unless doNotApplyRange is true, and when it is on, pageNo and
			// tableLimit are required. forTreeView also requires spAccountId.
			boolean applyRange = !(params.has("doNotApplyRange") && params.getBoolean("doNotApplyRange"));
			boolean forTreeView = params.has("forTreeView") && params.getBoolean("forTreeView");

			String tableAlias = "base_table";
			Table baseTable = Table.getTable("RMPSPBackupSteps", tableAlias);
			// Lists the sites a job has backed up, each with the result of its newest qualifying
			// step. The inner query joins steps to sites, runs and jobs, numbers the rows and
			// applies every filter. It is then wrapped as a derived table, and the outer query
			// keeps row_number 1, sorts, counts and pages.
			SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria joinCrit = new Criteria(Column.getColumn(tableAlias, "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), QueryConstants.EQUAL);
			query.addJoin(new Join(baseTable, Table.getTable("RMPSPSites"), joinCrit, Join.INNER_JOIN));

			joinCrit = new Criteria(Column.getColumn(tableAlias, "BACKUP_OPERATION_ID"), Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), QueryConstants.EQUAL);
			query.addJoin(new Join(baseTable, Table.getTable("RMPSPBackupOperations"), joinCrit, Join.INNER_JOIN));

			joinCrit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL);
			query.addJoin(new Join(Table.getTable("RMPSPBackupOperations"), Table.getTable("RMPSPBackupJobs"), joinCrit, Join.INNER_JOIN));

			// Numbers the rows per site and backup job; only row 1 is read from the derived table below
			Column distinctCol = Column.createFunction("ROW_NUMBER_MULTI_DESC", new Object[]{Column.getColumn(tableAlias, "SITE_ID"), Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn(tableAlias, "BACKUP_OPERATION_ID")});
			distinctCol.setColumnAlias("row_number");
			// -5 is the JDBC code for BIGINT (java.sql.Types.BIGINT), so row_number can be
			// compared with 1L in the outer query.
			distinctCol.setType(-5);
			query.addSelectColumn(distinctCol);

			// selectOnlySiteCollID is a Boolean and is unboxed here, so null throws. The two
			// branches select different columns, and the getValueAt indexes further down depend on
			// each branch's order.
			if(!selectOnlySiteCollID) {
				query.addSelectColumn(Column.getColumn(tableAlias, "SITE_ID"));
				query.addSelectColumn(Column.getColumn(tableAlias, "DURATION"));
				query.addSelectColumn(Column.getColumn(tableAlias, "STATUS"));
				query.addSelectColumn(Column.getColumn(tableAlias, "MESSAGE"));
				query.addSelectColumn(Column.getColumn(tableAlias, "BACKUP_OPERATION_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "PARENT_GUID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "LANGUAGE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TEMPLATE_NAME"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
			}else{
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
				query.addSelectColumn(Column.getColumn(tableAlias, "SITE_ID"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
				query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
			}

			// Only finished per-site steps count: SITE_ID must be set, the step must not be
			// RUNNING, and the run must be neither REPOSITORY_DELETED nor REPOSITORY_CHANGED.
			Criteria crit = new Criteria(Column.getColumn(tableAlias, "SITE_ID"), null, QueryConstants.NOT_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableAlias, "STATUS"), SPConstants.OperationStatus.RUNNING.getId(), QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.BackupJobStatus.REPOSITORY_DELETED.getId(), QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId(), QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), params.getLong("backupJobId"), QueryConstants.EQUAL));

			// backupOperationId gives a point-in-time view. Only runs up to and including that id
			// are considered, so each site shows its state as of that run.
			if (params.has("backupOperationId")) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), params.getLong("backupOperationId"), QueryConstants.LESS_EQUAL));
			}

			// sitesFilter narrows the rows by (siteId, backupId) pairs. Selected pairs are ORed
			// and added as one group, and each unselected pair is negated and ANDed. For example,
			// selected (5,1) and (6,1) with unselected (6,1) leaves only site 5. Both arrays must
			// be present, though either may be empty.
			if (params.has("sitesFilter")) {
				JSONObject sitesFilter = params.getJSONObject("sitesFilter");

				JSONArray selectedSiteIds = sitesFilter.getJSONArray("selectedSites");
				JSONArray unSelectedSiteIds = sitesFilter.getJSONArray("unselected");

				Criteria selectedSitesTemp = null;
				for (int index = 0; index < selectedSiteIds.length(); index++) {
					JSONObject selectedSiteData = selectedSiteIds.getJSONObject(index);
					Criteria criteria1 = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), selectedSiteData.getLong("siteId"), QueryConstants.EQUAL);
					Criteria criteria2 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), selectedSiteData.getLong("backupId"), QueryConstants.EQUAL);
					if (selectedSitesTemp != null)
						selectedSitesTemp = selectedSitesTemp.or(criteria1.and(criteria2));
					else
						selectedSitesTemp = criteria1.and(criteria2);
				}
				Criteria unSelectedSitesTemp = null;
				for (int index = 0; index < unSelectedSiteIds.length(); index++) {
					JSONObject unSelectedSiteData = unSelectedSiteIds.getJSONObject(index);
					Criteria criteria1 = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), unSelectedSiteData.getLong("siteId"), QueryConstants.EQUAL);
					Criteria criteria2 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), unSelectedSiteData.getLong("backupId"), QueryConstants.EQUAL);
					if (unSelectedSitesTemp != null)
						unSelectedSitesTemp = unSelectedSitesTemp.and(criteria1.and(criteria2).negate());
					else
						unSelectedSitesTemp = criteria1.and(criteria2).negate();
				}
				if (selectedSitesTemp != null)
					crit = crit.and(selectedSitesTemp);
				if (unSelectedSitesTemp != null)
					crit = crit.and(unSelectedSitesTemp);
			}

			if (!searchTitle.isEmpty()) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(searchTitle), QueryConstants.CONTAINS, false));
			}
			if (!searchUrl.isEmpty()) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(searchUrl), QueryConstants.CONTAINS, false));
			}
			// A type of -1 means any site type.
			if (type != -1) {
				crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), type, QueryConstants.EQUAL));
			}

			if (additionalCriteria != null) {
				crit = crit.and(additionalCriteria);
			}

			query.setCriteria(crit);
			// The derived table reuses the name RMPSPBackupSteps, so the outer columns are
			// addressed through derTable.getTableName().
			DerivedTable derTable = new DerivedTable("RMPSPBackupSteps", query);
			SelectQuery query1 =  new SelectQueryImpl(derTable);
			crit = new Criteria(Column.getColumn(derTable.getTableName(), "row_number"), 1L, QueryConstants.EQUAL);
			query1.setCriteria(crit);

			if(!selectOnlySiteCollID) {
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "DURATION"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "STATUS"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "MESSAGE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_OPERATION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TITLE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_URL"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_STATUS"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_JOB_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "BACKUP_SCHEDULE_NAME"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "GUID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "PARENT_GUID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_COLLECTION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "LANGUAGE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TEMPLATE_NAME"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_TYPE"));
			}else{
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_COLLECTION_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_ID"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "TITLE"));
				query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "SITE_URL"));
			}

			// sortColumn defaults to TITLE and must name a column of the derived select. In the
			// collection-only branch only four columns exist to sort on.
			query1.addSortColumn(new SortColumn(Column.getColumn(derTable.getTableName(), params.optString("sortColumn", "TITLE")), params.optBoolean("isAscending", true)));
			query1.setRange(new Range(1, -1));


			// The count comes from the unpaged outer query, so it counts sites after the
			// row_number filter, not steps.
			if ((params.has("isCountNeeded")) && (params.getBoolean("isCountNeeded"))) {
				backedUpSites.put("COUNT", DBUtil.getCVTableModel(query1).getRowCount());
			}

			if (applyRange) {
				query1.setRange(new Range(params.getInt("pageNo") * params.getInt("tableLimit") + 1, params.getInt("tableLimit")));
			}

			CVTableModel model = DBUtil.getCVTableModel(query1);
			int rowCount = model.getRowCount();
			JSONArray sites = new JSONArray();
			for (int i = 0; i < rowCount; i++) {
				JSONObject siteInfo = new JSONObject();
				if(!selectOnlySiteCollID) {
					siteInfo.put("SITE_ID", model.getValueAt(i, 0));
					siteInfo.put("BACKUP_OPERATION_ID", model.getValueAt(i, 4));
					siteInfo.put("BACKUP_ID", model.getValueAt(i, 8));
					siteInfo.put("TITLE", model.getValueAt(i, 5).toString());
					siteInfo.put("GUID", model.getValueAt(i, 10));
					siteInfo.put("PARENT_GUID", model.getValueAt(i, 11));
					siteInfo.put("SITE_COLLECTION_ID", model.getValueAt(i, 12));
					siteInfo.put("LANGUAGE", model.getValueAt(i, 13));
					siteInfo.put("TEMPLATE_NAME", model.getValueAt(i, 14));
					siteInfo.put("SITE_TYPE", model.getValueAt(i, 15));
					siteInfo.put("URL", model.getValueAt(i, 6));
					// MESSAGE is rendered through parseJSONToString. DURATION is formatted from
					// its raw value, and a null duration would end the method with whatever it had
					// filled so far.
					siteInfo.put("MESSAGE", model.getValueAt(i, 3) == null ? "" : parseJSONToString(new JSONArray(model.getValueAt(i, 3).toString())));
					siteInfo.put("STATUS", model.getValueAt(i, 2));
					siteInfo.put("BACKUP_SCHEDULE_NAME", model.getValueAt(i, 9));
					siteInfo.put("DURATION", GeneralUtil.formatTimeUnit(Long.valueOf(Long.parseLong(model.getValueAt(i, 1).toString()))));
					siteInfo.put("LAST_OPERATION_STATUS", model.getValueAt(i, 7));
				}else{
					siteInfo.put("SITE_COLLECTION_ID", model.getValueAt(i, 0));
					siteInfo.put("SITE_ID", model.getValueAt(i, 1));
					siteInfo.put("TITLE", model.getValueAt(i,2));
					siteInfo.put("SITE_URL", model.getValueAt(i, 3));
				}

				sites.put(siteInfo);
			}

			// The tree view adds ancestor sites that were not backed up, so that every backed-up
			// site can sit under its parents.
			if (forTreeView) {
				sites = processSitesForTreeView(params.getLong("spAccountId"), sites);
			}

			backedUpSites.put("SITES", sites);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackedUpSitesByBackupJob: " + LogWriter.getStackTrace(ex));
		}
		return backedUpSites;
	}


    public static JSONObject getBackedUpSubSitesRecursively(long spAccountId, long backupJobId, long siteCollectionId, String siteGuid, String siteUrl) throws JSONException, DataAccessException {
        // Builds the backed-up subtree below one site. All account sites are walked in memory to
        // find every descendant id, and their backed-up rows are fetched unpaged. Missing
        // intermediate ancestors are then added, up to but not including siteGuid, and finally
        // everything is nested under siteGuid.
        JSONObject retVal = new JSONObject();
        List<JSONObject> allSitesDetails = getAllSitesDetails(spAccountId);
        List<Long> allSubSitesIds = new ArrayList<>();
        SPBackupUtil.getSubSitesRecursively(allSitesDetails, siteCollectionId, siteGuid, allSubSitesIds);
        JSONObject params = new JSONObject();
        params.put("spAccountId", spAccountId);
        params.put("backupJobId", backupJobId);
        params.put("doNotApplyRange", true);
        params.put("type", -1);
        // IN builds a list match on SITE_ID against every descendant id. If siteGuid has
        // no subsites, this list is empty.
        Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), allSubSitesIds.toArray(new Long[0]), QueryConstants.IN);
        JSONArray backedUpSites = SPBackupUtil.getBackedUpSitesByBackupJob(params, criteria, false).getJSONArray("SITES");

        // ALL_BACKED_UP_SITES is a copy made through toString, so the ancestor rows and CHILDREN
        // added to backedUpSites later do not appear in it.
        retVal.put("ALL_BACKED_UP_SITES", new JSONArray(backedUpSites.toString()));
        JSONArray sitesToBeRetrieved = new JSONArray();
        for (int index = 0; index < backedUpSites.length(); index++) {
            JSONObject existingSiteInfo = backedUpSites.getJSONObject(index);
            // Root sites have a null PARENT_GUID, which JSONObject.put drops, so has() is what
            // tells children apart from roots.
            if (existingSiteInfo.has("PARENT_GUID")) {
                String parentGuid = existingSiteInfo.getString("PARENT_GUID");
                SPBackupUtil.getParentSitesRecursively(parentGuid, siteCollectionId, sitesToBeRetrieved, allSitesDetails, backedUpSites, siteGuid);
            }
        }
        Criteria guidAndSiteCollectionIdsCriteria = null;
        for (int index = 0; index < sitesToBeRetrieved.length(); index++) {
            JSONObject siteInfo = sitesToBeRetrieved.getJSONObject(index);
            Criteria guidCriteria = new Criteria(Column.getColumn("RMPSPSites", "GUID"), siteInfo.getString("GUID"), QueryConstants.EQUAL);
            Criteria siteCollectionIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteInfo.getLong("SITE_COLLECTION_ID"), QueryConstants.EQUAL);
            if (guidAndSiteCollectionIdsCriteria == null) {
                guidAndSiteCollectionIdsCriteria = guidCriteria.and(siteCollectionIdCriteria);
            } else {
                guidAndSiteCollectionIdsCriteria = guidAndSiteCollectionIdsCriteria.or(guidCriteria.and(siteCollectionIdCriteria));
            }
        }
        // Ancestor details come from one OR query over the (GUID, SITE_COLLECTION_ID) pairs and
        // are appended to backedUpSites with zero run and job ids.
        if (sitesToBeRetrieved.length() > 0) {
            getSitesDetailsByCriteria(backedUpSites, guidAndSiteCollectionIdsCriteria, spAccountId);
        }
        retVal.put("BACKED_UP_SITES_IN_TREE_STRUCTURE", buildSitesTree(backedUpSites, siteCollectionId, siteGuid, false));
        return retVal;
    }

    private static JSONArray buildSitesTree(JSONArray backedUpSites, long siteCollectionID, String parentGUID, boolean forUITreeView) throws JSONException {
        // Picks the sites whose parent is parentGUID within siteCollectionID, where -1 means any
        // collection and a null parentGUID selects roots, and attaches their children recursively.
        // Every call scans the whole array, so n sites cost about n squared checks. The site
        // objects are changed in place.
        JSONArray sitesList = new JSONArray();
        for (int index = 0; index < backedUpSites.length(); index++) {
            JSONObject siteInfo = backedUpSites.getJSONObject(index);
            if (siteCollectionID == -1 || siteInfo.getLong("SITE_COLLECTION_ID") == siteCollectionID) {
                if ((parentGUID == null && !siteInfo.has("PARENT_GUID"))
                        || (siteInfo.has("PARENT_GUID") && siteInfo.getString("PARENT_GUID").equalsIgnoreCase(parentGUID))) {
                    sitesList.put(siteInfo);
                    // The children are looked up by this site's own collection id, so the
                    // recursion stays inside one collection even when the top call used -1.
                    JSONArray subsites = buildSitesTree(backedUpSites, siteInfo.getLong("SITE_COLLECTION_ID"), siteInfo.getString("GUID"), forUITreeView);
                    // For the UI, each site gets two fixed children: Subsites, which holds the
                    // recursive result, and Contents, which carries the ids used to load the
                    // site's own objects. Contents has children only when both ids are non-zero,
                    // which leaves out the ancestor rows added with zero ids.
                    if (forUITreeView) {
                        siteInfo.put("DISPLAY_NAME", siteInfo.getString("TITLE"));
                        siteInfo.put("OBJECT_TYPE", SPConstants.SPObjectType.WEB.ordinal());
                        siteInfo.put("HAS_CHILDREN", true);
                        JSONObject childCallArgs = new JSONObject();
                        childCallArgs.put("WEB_ID", siteInfo.getLong("SITE_ID"));
                        childCallArgs.put("BACKUP_OPERATION_ID", siteInfo.getLong("BACKUP_OPERATION_ID"));
                        childCallArgs.put("BACKUP_JOB_ID", siteInfo.getLong("BACKUP_ID"));
                        JSONArray children = new JSONArray();
                        children.put(new JSONObject().put("DISPLAY_NAME", "Subsites").put("HAS_CHILDREN", subsites.length() > 0).put("CHILDREN", subsites).put("OBJECT_TYPE", SPConstants.SPObjectType.NONE.ordinal()));
                        children.put(new JSONObject().put("DISPLAY_NAME", "Contents").put("HAS_CHILDREN", siteInfo.getLong("BACKUP_OPERATION_ID") != 0 && siteInfo.getLong("BACKUP_ID") != 0).put("CHILD_CALL_ARGS", childCallArgs).put("OBJECT_TYPE", SPConstants.SPObjectType.NONE.ordinal()));
                        siteInfo.put("CHILDREN", children);
                    } else {
                        siteInfo.put("CHILDREN", subsites);
                    }
                }
            }
        }
        return sitesList;
    }

    private static JSONArray processSitesForTreeView(long spAccountId, JSONArray backedUpSites) throws JSONException, DataAccessException {
        // Does the same ancestor completion as getBackedUpSubSitesRecursively, but across every
        // collection and with no stop GUID, and then builds the UI tree from all roots.
        List<JSONObject> allSitesDetails = getAllSitesDetails(spAccountId);
        JSONArray sitesToBeRetrieved = new JSONArray();
        for (int index = 0; index < backedUpSites.length(); index++) {
            JSONObject backedUpSiteInfo = backedUpSites.getJSONObject(index);
            if (backedUpSiteInfo.has("PARENT_GUID")) {
                String parentGuid = backedUpSiteInfo.getString("PARENT_GUID");
                long siteCollectionId = backedUpSiteInfo.getLong("SITE_COLLECTION_ID");
                getParentSitesRecursively(parentGuid, siteCollectionId, sitesToBeRetrieved, allSitesDetails, backedUpSites, null);
            }
        }
        if (sitesToBeRetrieved.length() > 0) {
            Criteria guidAndSiteCollectionIdsCriteria = null;
            for (int index = 0; index < sitesToBeRetrieved.length(); index++) {
                JSONObject siteInfo = sitesToBeRetrieved.getJSONObject(index);
                Criteria guidCriteria = new Criteria(Column.getColumn("RMPSPSites", "GUID"), siteInfo.getString("GUID"), QueryConstants.EQUAL);
                Criteria siteCollectionIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteInfo.getLong("SITE_COLLECTION_ID"), QueryConstants.EQUAL);
                if (guidAndSiteCollectionIdsCriteria == null) {
                    guidAndSiteCollectionIdsCriteria = guidCriteria.and(siteCollectionIdCriteria);
                } else {
                    guidAndSiteCollectionIdsCriteria = guidAndSiteCollectionIdsCriteria.or(guidCriteria.and(siteCollectionIdCriteria));
                }
            }
            getSitesDetailsByCriteria(backedUpSites, guidAndSiteCollectionIdsCriteria, spAccountId);
        }
        return buildSitesTree(backedUpSites, -1, null, true);
    }

    private static boolean entryAlreadyExists(JSONArray siteGuidVsSiteCollectionIds, String siteGuid, long siteCollectionId) throws JSONException {
        // Linear scan that matches GUID ignoring case and the collection id exactly.
        for (int index = 0; index < siteGuidVsSiteCollectionIds.length(); index++) {
            JSONObject jsonObject = siteGuidVsSiteCollectionIds.getJSONObject(index);
            if (jsonObject.getString("GUID").equalsIgnoreCase(siteGuid) && jsonObject.getLong("SITE_COLLECTION_ID") == siteCollectionId) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject getEntryByGuidAndSiteCollectionId(List<JSONObject> dbSitesInfo, String guid, long siteCollectionId) throws JSONException {
        // Returns the first site with that collection id and GUID, compared ignoring case, or null
        // when there is none.
        for (JSONObject dbSiteInfo : dbSitesInfo) {
            if (dbSiteInfo.getLong("SITE_COLLECTION_ID") == siteCollectionId && dbSiteInfo.getString("GUID").equalsIgnoreCase(guid)) {
                return dbSiteInfo;
            }
        }
        return null;
    }

    private static void addEntry(JSONArray sitesToBeRetrieved, String parentGuid, long parentSiteCollectionId) throws JSONException {
        // Queues a (GUID, SITE_COLLECTION_ID) pair for the later detail query.
        sitesToBeRetrieved.put(new JSONObject().put("GUID", parentGuid).put("SITE_COLLECTION_ID", parentSiteCollectionId));
    }

    private static void getSubSitesRecursively(List<JSONObject> allSitesDetails, long siteCollectionId, String parentSiteGuid, List<Long> subSitesIds) {
        // Collects every descendant's SITE_ID depth-first, in visit order, and each level rescans
        // the full list. An error is logged, and the ids found up to that point are kept.
        try {
            for (JSONObject siteDetails : allSitesDetails) {
                if (siteDetails.getLong("SITE_COLLECTION_ID") == siteCollectionId && siteDetails.has("PARENT_GUID") && siteDetails.getString("PARENT_GUID").equalsIgnoreCase(parentSiteGuid)) {
                    subSitesIds.add(siteDetails.getLong("SITE_ID"));
                    getSubSitesRecursively(allSitesDetails, siteCollectionId, siteDetails.getString("GUID"), subSitesIds);
                }
            }
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in getSubSitesRecursively - " + LogWriter.getStackTrace(ex));
        }
    }

    private static void getParentSitesRecursively(String parentGuid, long parentSiteCollectionId, JSONArray sitesToBeRetrieved, List<JSONObject> dbSitesInfo, JSONArray backedUpSiteJSONs, String topLevelParentGuid) throws JSONException {
        // Walks upward from parentGuid through the in-memory site list and queues each ancestor
        // that is neither backed up nor already queued. It stops at topLevelParentGuid, at a root,
        // or at a GUID missing from the list. A null topLevelParentGuid never stops the walk,
        // because equalsIgnoreCase(null) is false.
        if(parentGuid.equalsIgnoreCase(topLevelParentGuid)) {
            return;
        }
        JSONObject parentSiteInfo = getEntryByGuidAndSiteCollectionId(dbSitesInfo, parentGuid, parentSiteCollectionId);
        if (parentSiteInfo != null) {
            if (!entryAlreadyExists(backedUpSiteJSONs, parentGuid, parentSiteCollectionId) && !entryAlreadyExists(sitesToBeRetrieved, parentGuid, parentSiteCollectionId)) {
                SPBackupUtil.addEntry(sitesToBeRetrieved, parentGuid, parentSiteCollectionId);
            }
            if (parentSiteInfo.has("PARENT_GUID")) {
                SPBackupUtil.getParentSitesRecursively(parentSiteInfo.getString("PARENT_GUID"), parentSiteCollectionId, sitesToBeRetrieved, dbSitesInfo, backedUpSiteJSONs, topLevelParentGuid);
            }
        }
    }

    private static void getSitesDetailsByCriteria(JSONArray existingSites, Criteria criteria, long accountId) throws DataAccessException, JSONException {
        // Appends the matching account sites to existingSites in the same shape as the backed-up
        // rows, but with BACKUP_OPERATION_ID and BACKUP_ID set to 0, which buildSitesTree uses to
        // tell them apart. A null criteria would append every site of the account.
        SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "PARENT_GUID"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "TEMPLATE_NAME"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "LANGUAGE"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
        Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        if (criteria != null)
            accountNameCriteria = accountNameCriteria.and(criteria);
        siteQuery.setCriteria(accountNameCriteria);
        DataObject dObj = CommonUtil.getPersistence().get(siteQuery);
        Iterator iterator = dObj.getRows("RMPSPSites");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONObject sitesInfo = new JSONObject();
            sitesInfo.put("GUID", row.get("GUID"));
            sitesInfo.put("PARENT_GUID", row.get("PARENT_GUID"));
            sitesInfo.put("SITE_ID", row.get("SITE_ID"));
            sitesInfo.put("SITE_TYPE", row.get("SITE_TYPE"));
            sitesInfo.put("TITLE", row.get("TITLE"));
            sitesInfo.put("BACKUP_OPERATION_ID", 0L);
            sitesInfo.put("BACKUP_ID", 0L);
            sitesInfo.put("LANGUAGE", row.get("LANGUAGE"));
            sitesInfo.put("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
            sitesInfo.put("URL", row.get("SITE_URL"));
            sitesInfo.put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"));
            existingSites.put(sitesInfo);
        }
    }

    private static List<JSONObject> getAllSitesDetails(long accountId) throws DataAccessException, JSONException {
        // Loads every site of the account, deleted ones included, keeping only the site id,
        // collection id, GUID and parent GUID for in-memory tree walks.
        List<JSONObject> guidVsParentSiteInfo = new ArrayList<>();
        SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
        Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        siteQuery.setCriteria(accountNameCriteria);
        DataObject dObj = CommonUtil.getPersistence().get(siteQuery);
        Iterator iterator = dObj.getRows("RMPSPSites");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONObject siteData = new JSONObject()
                    .put("SITE_ID", row.get("SITE_ID"))
                    .put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"))
                    .put("GUID", row.get("GUID"))
                    .put("PARENT_GUID", row.get("PARENT_GUID"));
            guidVsParentSiteInfo.add(siteData);
        }
        return guidVsParentSiteInfo;
    }

    public static String buildSPDataPath(long backupJobId, long siteCollectionId) {
        // Relative folder of a site collection's data under a job, with the platform separator and
        // a trailing one. For example, job 7 and collection 3 give spdata/7/3/ where the separator
        // is '/'.
        return "spdata" + File.separator + backupJobId + File.separator + siteCollectionId + File.separator;
    }

    public static String buildSPDataPath(long backupJobId, long siteCollectionId, long webId) {
        // Adds the web id as one more folder level, for example spdata/7/3/12/.
        return buildSPDataPath(backupJobId, siteCollectionId) + webId + File.separator;
    }

    public static String buildSPFilePath(long backupJobId, long siteCollectionId, String counterFilePath) {
        // Appends the counter file name and .dat; for example, name c under job 7 and collection 3
        // gives spdata/7/3/c.dat.
        return buildSPDataPath(backupJobId, siteCollectionId) + counterFilePath + ".dat";
    }

    public static String buildSPFilePath(long backupJobId, long siteCollectionId, long webId, String counterFilePath) {
        // Same as the three-id folder, with the counter file name and .dat appended.
        return buildSPDataPath(backupJobId, siteCollectionId, webId) + counterFilePath + ".dat";
    }

    public static JSONObject getActiveBackupsCount(Long accountId) {
        try {
            // Counts non-deleted jobs whose status is RUNNING, IN_QUEUE or
            // CHANGE_REPOSITORY_IN_QUEUE, for one account or, with -1, for all accounts. The
            // result has the form {count: n}. On failure, including a null accountId, the method
            // returns null.
            JSONObject returnObject = new JSONObject();

            int activeBackupsCount = 0;

            // querying backup's table
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));

            query.addSelectColumn(
                    Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"));
            query.addSelectColumn(
                    Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "STATUS"));
            query.addSelectColumn(
                    Column.getColumn("RMPSPBackupJobs", "IS_DELETED"));

            // Criteria for getting active backups
            Criteria runningCrit = new Criteria(
                    Column.getColumn("RMPSPBackupJobs", "STATUS"),
                    SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);

            Criteria inQueueCrit = new Criteria(
                    Column.getColumn("RMPSPBackupJobs", "STATUS"),
                    SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL);

            Criteria changeRepoQueueCrit = new Criteria(
                    Column.getColumn("RMPSPBackupJobs", "STATUS"),
                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), QueryConstants.EQUAL);

            // The three status tests are ORed first, and IS_DELETED is ANDed afterwards, so the
            // delete filter applies to all three.
            runningCrit = runningCrit.or(inQueueCrit.or(changeRepoQueueCrit));

            runningCrit = runningCrit
                    .and(new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"),
                            false, QueryConstants.EQUAL));

            // an account id of -1 means no account filter
            if (accountId.longValue() != -1L) {
                runningCrit = runningCrit.and(new Criteria(
                        Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"),
                        accountId, QueryConstants.EQUAL));
            }

            query.setCriteria(runningCrit);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator rowCounter = dObj.getRows("RMPSPBackupJobs");

            while (rowCounter.hasNext()) {

                Row row = (Row) rowCounter.next();
                activeBackupsCount++;
            }
            returnObject.put("count", activeBackupsCount);
            return returnObject;
        } catch (Exception e) {
            LogWriter.sharepoint.severe(
                    "Exception in getActiveBackupsCount: " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    // Helpers that look up site collection and site details, list backup operations
    // with their filters and paging, and build the summary data for individual backup operations.
	public static JSONObject getSiteCollectionInfo(long siteCollectionId) throws DataAccessException, JSONException
	{
		// Reads the collection's root site (the one with a null PARENT_GUID) joined with the
		// collection row. TITLE, SITE_URL and IS_DELETED come from the site, and GUID comes from
		// the collection. There is no empty check, so the root site row must exist.
		JSONObject sitesInfo = new JSONObject();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));

		Join join =new Join("RMPSPSites","RMPSPSiteCollections",new String[]{"SITE_COLLECTION_ID"},new String[]{"SITE_COLLECTION_ID"}, Join.INNER_JOIN);
		
		selectQuery.addJoin(join);

		selectQuery.addSelectColumn(Column.getColumn("RMPSPSites","*"));
		selectQuery.addSelectColumn(Column.getColumn("RMPSPSiteCollections", "*"));
		
		Criteria siteCollectionIdCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"),siteCollectionId, QueryConstants.EQUAL);
		siteCollectionIdCriteria=siteCollectionIdCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));
		selectQuery.setCriteria(siteCollectionIdCriteria);
		DataObject dObj =  CommonUtil.getPersistence().get(selectQuery);
		
		Row row = dObj.getFirstRow("RMPSPSites");
		Row siteCollectionRow = dObj.getFirstRow("RMPSPSiteCollections");
		
		sitesInfo.put("TITLE", row.get("TITLE"));
		sitesInfo.put("GUID", siteCollectionRow.get("GUID"));
		sitesInfo.put("SITE_URL", row.get("SITE_URL"));
		sitesInfo.put("IS_DELETED", row.get("IS_DELETED"));
		sitesInfo.put("SITE_COLLECTION_ID", siteCollectionId);
		
		return sitesInfo;
		
	}
	
	public static JSONObject getWebInfo(Criteria criteria) throws DataAccessException, JSONException
	{
		   // Returns the first matching site's fields, or an empty object when nothing matches.
		   // Null columns, such as a root site's PARENT_GUID, are left out because JSONObject.put
		   // drops null values.
		   JSONObject siteInfo = new JSONObject();

		  SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
		  
		  siteQuery.addSelectColumn(Column.getColumn("RMPSPSites","*"));
		  
		  siteQuery.setCriteria(criteria);

		  DataObject dObj =  CommonUtil.getPersistence().get(siteQuery);
		  
		  if(!dObj.isEmpty())
				{

					Row row = dObj.getFirstRow("RMPSPSites");
					siteInfo.put("SITE_ID", row.get("SITE_ID"));
					siteInfo.put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"));
					siteInfo.put("TITLE", row.get("TITLE"));
					siteInfo.put("SITE_URL", row.get("SITE_URL"));
					siteInfo.put("SITE_TYPE", row.get("SITE_TYPE"));
					siteInfo.put("IS_DELETED", row.get("IS_DELETED"));
					siteInfo.put("GUID", row.get("GUID"));
					siteInfo.put("PARENT_GUID", row.get("PARENT_GUID"));

				}


				return siteInfo;
	}
	
	public static JSONObject getWebInfo(String siteUrl) throws DataAccessException, JSONException
	{
		// Looks a site up by exact URL.
		Criteria siteUrlCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"),siteUrl, QueryConstants.EQUAL);
		return getWebInfo(siteUrlCriteria);
	}
	
	public static JSONObject getWebInfo(long siteId) throws DataAccessException, JSONException
	{
		// Looks a site up by SITE_ID.
		Criteria siteIdCriteria=new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),siteId, QueryConstants.EQUAL);
		return getWebInfo(siteIdCriteria);
	}
	
	public static JSONObject getBackupOperations(JSONObject params) {
		// Lists a job's finished runs, leaving out RUNNING, IN_QUEUE and
		// CHANGE_REPOSITORY_IN_QUEUE, sorted as requested, with a fixed page size of 10 and the
		// unpaged total in OPERATIONS_COUNT. sortColumn, isAscending, backupId and pageNo are
		// required. Two optional date filters exist, one keyed Search_ and one keyed Label.
		JSONObject operationsInfo = new JSONObject();
		JSONArray backupOperations = new JSONArray();
		try {
			int totalOperationsCount;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_MESSAGE"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "INITIATOR"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations","WARNING_COUNT"));
			
			SortColumn sortclmn = new SortColumn("RMPSPBackupOperations",params.getString("sortColumn"),params.getBoolean("isAscending"));
			query.addSortColumn(sortclmn);
			
			Criteria criteria = new Criteria(
					Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"),
					params.getLong("backupId"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"RMPSPBackupOperations", "BACKUP_STATUS"),
					BackupJobStatus.RUNNING.getId(), QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"RMPSPBackupOperations", "BACKUP_STATUS"),
					BackupJobStatus.IN_QUEUE.getId(), QueryConstants.NOT_EQUAL));
			criteria = criteria
					.and(new Criteria(
							Column.getColumn("RMPSPBackupOperations",
									"BACKUP_STATUS"),
							BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE
									.getId(), QueryConstants.NOT_EQUAL));
			
			// A preset label other than Custom Range resolves to START_TIME and END_TIME, which
			// are written back into params. This block then also requires Search_StartTime and
			// Search_EndTime.
			if(params.has("Search_Label")) {
				if (!(params.getString("Search_Label")
						.equals("Custom Range"))
						&& !(params.getString("Search_Label").equals(""))) {
					String filterLabel = params.getString("Search_Label");
					JSONObject actualDate = DateUtil
							.getDateWithLabel(filterLabel);
					LogWriter.general.info("parent start:"
							+ filterLabel + " "
							+ actualDate.getString("START_TIME"));
					LogWriter.general.info("parent end:"
							+ filterLabel + " "
							+ actualDate.getString("END_TIME"));
					params.put("StartTime",
							actualDate.getString("START_TIME"));
					params.put("EndTime", actualDate.getString("END_TIME"));
				}

				if (!params.getString("Search_StartTime").equals("") && !params.getString("Search_EndTime").equals("")) {
				 SimpleDateFormat sdf = DateTimeUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm");
				 Timestamp startTime = new Timestamp(sdf.parse(params.getString("Search_StartTime")).getTime());
				 Timestamp endTime =  new Timestamp(sdf.parse(params.getString("Search_EndTime")).getTime());
				// An end time at hour 0 is stretched to the last second of that day; for example,
				// day D at 00:00 becomes D 23:59:59, so a whole-day range includes the end day.
				if (endTime.getHours() == 0) {
					endTime.setTime(endTime.getTime()
							+ TimeUnit.DAYS.toMillis(1)
							- TimeUnit.SECONDS.toMillis(1));
				}
					Criteria childStartTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),startTime ,QueryConstants.GREATER_EQUAL);
					Criteria childEndTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),endTime ,QueryConstants.LESS_EQUAL);
					criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				}
			}
			
			if (params.has("Label")) {
				if (!(params.getString("Label")
						.equals("Custom Range"))
						&& !(params.getString("Label").equals(""))) {
					String filterLabel = params.getString("Label");
					JSONObject actualDate = DateUtil
							.getDateWithLabel(filterLabel);
					LogWriter.general.info("parent start:"
							+ filterLabel + " "
							+ actualDate.getString("START_TIME"));
					LogWriter.general.info("parent end:"
							+ filterLabel + " "
							+ actualDate.getString("END_TIME"));
					params.put("StartTime",
							actualDate.getString("START_TIME"));
					params.put("EndTime", actualDate.getString("END_TIME"));
				}

				if (!params.getString("StartTime").equals("") && !params.getString("EndTime").equals("")) {
				 // In the Label branch the times are parsed with a plain SimpleDateFormat in the
				 // JVM default zone, while the Search_ branch uses DateTimeUtil's formatter.
				 Timestamp startTime = new Timestamp( new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("StartTime")).getTime());
				 Timestamp endTime =  new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("EndTime")).getTime());
				 if (endTime.getHours() == 0) {
					endTime.setTime(endTime.getTime()
							+ TimeUnit.DAYS.toMillis(1)
							- TimeUnit.SECONDS.toMillis(1));
				}
				Criteria childStartTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),startTime ,QueryConstants.GREATER_EQUAL);
				Criteria childEndTimeCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations","BACKUP_TIME"),endTime ,QueryConstants.LESS_EQUAL);
				criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				
				}
			}
			
			query.setCriteria(criteria);
			query.setRange(new Range(1, -1));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil
					.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			totalOperationsCount = model.getRowCount();

			operationsInfo.put("OPERATIONS_COUNT", totalOperationsCount);
			// Page size is fixed at 10, so pageNo 2 reads rows 21 to 30.
			query.setRange(new Range(params.getInt("pageNo") * 10 + 1, 10));
			
			DataObject dObj = DataAccess.get(query);

			if (!dObj.isEmpty()) {
				Iterator operationsitr = dObj.getRows("RMPSPBackupOperations");

				while (operationsitr.hasNext()) {
					Row operationRow = (Row) operationsitr.next();
					JSONObject backupInfo = getBackupInfo(operationRow);
					// When Label is set, each row on the page is checked again in the configured
					// display zone. A page can therefore hold fewer than 10 entries while
					// OPERATIONS_COUNT still counts them all.
					if(params.has("Label")) {
					if(isBackupTimeWithinRange(params.getString("StartTime"),params.getString("EndTime"),(Timestamp)operationRow.get("BACKUP_TIME")))
					backupOperations.put(backupInfo);
					}
					else
					backupOperations.put(backupInfo);
				}
			}
			
			operationsInfo.put("BACKUP_OPERATIONS", backupOperations);

		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getBackupOperations: "+LogWriter.getStackTrace(ex));
		}

		return operationsInfo;
	}
	
	public static boolean isBackupTimeWithinRange(String startTime,String endTime,Timestamp backupTime) {
		
		// Compares a stored time with the bounds, inclusive at both ends. The bounds must be in
		// Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss). The stored wall time, formatted in the JVM
		// zone, is read as UTC and then shown in the configured zone; for example, a wall time of
		// 10:00 with a zone of UTC+05:30 is compared as 15:30.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.US);
		String date = sdf.format(backupTime) + " UTC";	
		Hashtable props = DateTimeUtil.getDateTimeFormats();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String)props.get("timeZone")));    
		String formattedBackupTime = simpleDateFormat.format(new Date(date));
		if (((Timestamp.valueOf(startTime).compareTo(Timestamp.valueOf(formattedBackupTime)) == 0)|| (Timestamp.valueOf(startTime).compareTo(Timestamp.valueOf(formattedBackupTime)) < 0))&& ((Timestamp.valueOf(endTime).compareTo(Timestamp.valueOf(formattedBackupTime)) == 0)|| (Timestamp.valueOf(endTime).compareTo(Timestamp.valueOf(formattedBackupTime)) > 0))) 
			return true;
		else
			return false;
	}
	
	public static JSONObject getBackupInfo(Row operationRow) {
		// Turns a run row into display JSON and adds the job's schedule name with one more query.
		// Any error is logged, and the fields filled up to that point are returned.
		JSONObject operationDetails = new JSONObject();

		try {
			operationDetails.put("SUCCESS_COUNT", operationRow.get("SUCCESS_COUNT"));
			operationDetails.put("FAILURE_COUNT", operationRow.get("FAILURE_COUNT"));
			operationDetails.put("WARNING_COUNT", operationRow.get("WARNING_COUNT"));
			operationDetails.put("BACKUP_IDENTIFIER",
					operationRow.get("BACKUP_OPERATION_ID"));
			operationDetails.put("BACKUP_TIME",
					DateTimeUtil.formatDate((Timestamp) operationRow.get("BACKUP_TIME")));
			operationDetails.put("BACKUP_START_TIME",operationRow.get("BACKUP_TIME"));
			operationDetails.put("BACKUP_DURATION", GeneralUtil
					.formatTimeUnit(((Long) operationRow.get("BACKUP_DURATION")))
					);
			operationDetails.put("INITIATOR", operationRow.get("INITIATOR"));
			operationDetails.put("BACKUP_DURATION_LONG", operationRow.get("BACKUP_DURATION"));

			String backedupDataText = "No changes found";
			Long backupItemsCount = ((Long) operationRow
					.get("BACKUP_ITEMS_COUNT"));
			Long backupItemsSizeLong =((Long) operationRow.get("BACKUP_SIZE"));
			// BACKUP_MESSAGE must not be null; otherwise the method stops here with the earlier
			// fields only.
			String backupMessage =  operationRow.get("BACKUP_MESSAGE").toString();

			String backupItemsSize = GeneralUtil
					.formatSize(backupItemsSizeLong);
			int status = (Integer) operationRow.get("BACKUP_STATUS");
			// BACKUP_DETAILS reads "n items(size)" when items were backed up, '-' for interrupted
			// runs or failures before site enumeration, the stored message for repository-change
			// outcomes, and otherwise "No changes found". For example, 120 items give 120 items(
			// followed by the formatted size and a closing parenthesis.
			if (backupItemsCount > 0)
				backedupDataText = backupItemsCount + " items(" + backupItemsSize + ")";
			else if (status == BackupJobStatus.INTERRUPTED.getId()
					|| status == BackupJobStatus.INTERRUPTED_IN_QUEUE
							.getId()
					|| status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED
							.getId()
					|| status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION
							.getId())
				backedupDataText = "-";
			else if (status == BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId()
					|| status == BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId()
					|| status == BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId())
				backedupDataText = backupMessage;

			operationDetails.put("BACKUP_STATUS",status);
			operationDetails.put("BACKUP_DETAILS", backedupDataText);
			operationDetails.put("backupItemsSize", backupItemsSizeLong);
			operationDetails.put("backupItemsCount", backupItemsCount);
			
			// BACKUP_ID is sent as a string here, while the other ids in this object stay numeric.
			operationDetails.put("BACKUP_ID",
					operationRow.get("BACKUP_JOB_ID").toString());
			
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("RMPSPBackupJobs"));
			
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "*"));
			
			selectQuery.setCriteria(new Criteria(Column.getColumn("RMPSPBackupJobs", 
					"BACKUP_JOB_ID"), (Long)operationRow.get("BACKUP_JOB_ID"),
					QueryConstants.EQUAL));
			
			DataObject dataObject = CommonUtil.getPersistence().get(
					selectQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPSPBackupJobs");
				operationDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			}

		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupInfo: "+LogWriter.getStackTrace(e));
		}

		return operationDetails;
	}
	
	public static ArrayList<Long> getAllBackupIdentifiers(Long backupId){
		// No sort column is set, so the ids come in the order the store returns them. On error the
		// ids read so far are returned.
		ArrayList<Long> backupIdentifiers=new ArrayList<Long>();
		try{
			// The filter is on BACKUP_JOB_ID, so the list holds every operation id of the given
			// backup job.
			Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupId , QueryConstants.EQUAL);
			SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
			squery.setCriteria(crit);

			DataObject dObj = CommonUtil.getPersistence().get(squery);
			
			if(!dObj.isEmpty()){
				Iterator rows=dObj.getRows("RMPSPBackupOperations");
				while(rows.hasNext()){
					Row row=(Row) rows.next();
					backupIdentifiers.add(Long.parseLong(row.get("BACKUP_OPERATION_ID").toString()));
				}
			}	
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in getAllBackupIdentifiers: "+LogWriter.getStackTrace(ex));
		}
		
		return backupIdentifiers;
	}

	


    public static ArrayList<Long> getBackupIdentifier(Long backupId, Date fromDate,
            Date toDate) {
        // Returns the ids of the job's runs whose status is not in NON_BACKUP_STATUS_IDS and whose
        // BACKUP_TIME lies strictly between fromDate and toDate, with both bounds excluded.
        ArrayList<Long> backupIdentifiers = new ArrayList<Long>();
        LogWriter.office365.info("API called: SPBackupUtil.getBackupIdentifier()");
        try {
            Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.NON_BACKUP_STATUS_IDS, QueryConstants.NOT_IN));
            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_THAN);
            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_THAN);
            crit = crit.and(fromDateCriteria).and(toDateCriteria);
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
            squery.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(squery);
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("RMPSPBackupOperations");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    backupIdentifiers.add(Long.parseLong(row.get("BACKUP_OPERATION_ID").toString()));
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return backupIdentifiers;
    }

    public static void updateRepositoryId(Long backupId, Long repositoryId) {
        try {
            // Changes only the job's REPOSITORY_ID column; data and index routing are left as they
            // are.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupJobs");
            updateQuery.setUpdateColumn("REPOSITORY_ID", repositoryId);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.sharepoint.info("Successfully updated respoitoryId for backupId - " + backupId + " with repositoryId - " + repositoryId);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in updating respoitoryId for backupId - " + backupId + " with repositoryId - " + repositoryId + ": " + LogWriter.getStackTrace(ex));
        }
    }

    public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId) {
        // Points a job at another repository without copying data. Once neither repository is
        // busy, it routes the job's indices and template to the new node, deletes those indices
        // and the job's change tokens, marks all its runs and restores REPOSITORY_CHANGED, and
        // removes the old files on a background thread. status stays false unless the routing
        // update reports Success.
        JSONObject status = new JSONObject();
        try {
            status.put("status", false);
            RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
            RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
            // A repository counts as busy when a restore or backup of this job, or node
            // operations, run on the source, or when the target is under node management.
            // repositoryInUse tells the caller which check failed.
            if (srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_RESTORE, backupId) || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_BACKUP, backupId) || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) || targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)) {
                status.put("repositoryInUse", true);
                status.put("status", false);
                return status;
            }
            String templateName = "routing_allocation_sp_backup_"
                    + backupId;
            JSONArray indexes = new JSONArray();
            indexes.put("spdata_1_" + backupId + "_*");
            indexes.put("spdata_3_" + backupId + "_*");
            indexes.put("sp_restored_data*_" + backupId);
            String changeNode = null;
            changeNode = RepositoryUtil.getMetaRepositoryDetails(changeRepositoryId).getString("NODE_NAME");

            JSONObject routingSetting = new JSONObject();
            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);

            if (UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status").equalsIgnoreCase("Success")) {
                ESIndexer.deleteIndexWithRetry("spdata_1_" + backupId + "_*");
                ESIndexer.deleteIndexWithRetry("spdata_3_" + backupId + "_*");
                ESIndexer.deleteIndexWithRetry("sp_restored_data*_" + backupId);
                // Removing the job's change tokens together with its indices means getChangeTokens
                // returns nothing for this job afterwards.
                Criteria deleteCriteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(deleteCriteria);
                SPBackupServer.updateAllBackupOperationStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                SPBackupServer.updateAllRestoreOperationStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                updateLastRunStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                // Old repository data is removed in the background
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The thread captures oldRepositoryId and backupId. Its outcome is not
                        // reported back, and status has already been set to true by the time it
                        // runs.
                        RepositoryUtil.deleteBackupData(oldRepositoryId, "spdata" + File.separator + backupId);
                    }
                };
                thread.start();
                status.put("status", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId, String backupName, String organizationName, String initiator) throws Exception {
        // Moves a job and its data to another repository asynchronously. The checks run on the
        // caller's thread and return early on failure. If they pass, an audit entry and a
        // CHANGE_REPOSITORY_IN_QUEUE run are created, status true is returned immediately, and a
        // background thread does the move under the job lock.
        JSONObject status = new JSONObject();
        // Equal ids skip everything and return an object with no status key.
        if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
            RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
            RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
            if (
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_RESTORE, backupId) || 
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_BACKUP, backupId) || 
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) || 
                targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)
                ) {
                status.put("repositoryInUse", true);
                status.put("status", false);
                return status;
            }
            JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
            JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
            JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString());
            JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
            JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);
            // A repository passes only if refreshing its node returns at least one entry and the
            // first entry's STATUS_MSG is the successful-node key. Any other result sets
            // repositoryConnectionFailed.
            if (
                oldRepoStats.length() == 0 || (oldRepoStats.length() > 0 && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) ||
                changeRepoStats.length() == 0 || (changeRepoStats.length() > 0 && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))
            ) {
                status.put("repositoryConnectionFailed", true);
                status.put("status", false);
                return status;
            }
            // When the old repository is marked deleted there is nothing to move: shards are not
            // awaited, the file copy is skipped, and the change succeeds as soon as routing is
            // updated.
            boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
            long auditPk = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 67, "Running");
            String oldNode = oldRepositoryDetails.getString("NODE_NAME");
            String changeNode = changeRepositoryDetails.getString("NODE_NAME");

            String oldRepositoryName = oldRepositoryDetails.getString("REPOSITORY_NAME");
            String changeRepositoryName = changeRepositoryDetails.getString("REPOSITORY_NAME");
            // false keeps the secret key off this bookkeeping run. Its id is closed later by
            // finishPopulatingBackupOperation inside the thread.
            Long backupIdentifier = SPBackupUtil.populateBackupOperation(
                backupId.longValue(), 
                initiator, 
                Calendar.getInstance().getTime(), 
                SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), 
                "Changing repository from " + oldRepositoryName + " to "+ changeRepositoryName, 
                false);

            BackupJob backup = BackupJobManager.getCollectionManager().getBackupObject(backupId);
            if (backup == null) {
                LogWriter.sharepoint.severe("SPBackupUtil.updateRepository : No Such Backup Object for backupId=" + backupId);
                status.put("status", false);
                return status; 
            }
            status.put("status", true);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // If the job lock is held elsewhere, the thread returns without changing
                        // anything.
                        if (!backup.acquireBackupJobLock()) {
                            return;
                        }
                        // Both repositories register the change, so that isNodeInUse checks by
                        // other callers see it until removeOperation below.
                        srcRepositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        targetRepositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        Long migrationId = ESRepositoryMigration.addRepositoryMigration(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE.moduleId, backupId, oldRepositoryId, changeRepositoryId);
                        
                        JSONObject routingSetting = new JSONObject();
                        routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
                        JSONObject auditParams = new JSONObject().put("NORMAL", 
                            new JSONObject()
                                .put("Old Repository", oldRepositoryName)
                                .put("New Repository", changeRepositoryName));
                        // Routing moves the shards to the new node. When waitForShardStatus is
                        // true the call waits for them, and only after that are the files copied
                        // by moveSPData.
                        boolean routingResponse = updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus);
                        // The thread stops here if the search service's shutdown hook has run.
                        if (ESUtil.isShutdownHookCalled()) {
                            return;
                        }
                        if (waitForShardStatus && routingResponse) {
                            LogWriter.elasticsearch.log(Level.INFO, "move exchange data");
                            routingResponse = moveSPData(oldRepositoryDetails, changeRepositoryDetails, backupId);
                        }
                        String auditStatus = null;
                        // A failure with a live old repository puts routing back on the old node.
                        // A failure with a deleted old repository goes to the else branch and is
                        // recorded as failed there, without that revert.
                        if(!routingResponse && !oldRepositoryDetails.getBoolean("IS_DELETED")){
                            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, oldNode);
                            LogWriter.elasticsearch.info("Reverting repository change status : " + updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus));
                            auditStatus = "Failed";
                            SPBackupUtil.finishPopulatingBackupOperation(
                                backupIdentifier, 
                                SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), 
                                "Repository change from " + oldRepositoryName + " to " + changeRepositoryName + " failed", 
                                Long.valueOf(0), Long.valueOf(0), true);
                            SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId());
                            ESRepositoryMigration.updateFailedStatus(migrationId);
                        } else {
                            if(routingResponse) {
                                SPBackupUtil.finishPopulatingBackupOperation(
                                    backupIdentifier, 
                                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId(), 
                                    "Repository successfully changed from " + oldRepositoryName + " to " + changeRepositoryName, 
                                    Long.valueOf(0), Long.valueOf(0), true);
                                // The job's REPOSITORY_ID changes only on success, after the run
                                // has been closed.
                                SPBackupUtil.updateRepositoryId(backupId, changeRepositoryId);
                                SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId());
                                auditStatus = "Success";
                                ESRepositoryMigration.updateSuccessStatus(migrationId);
                            } else {
                                SPBackupUtil.finishPopulatingBackupOperation(
                                    backupIdentifier, 
                                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), 
                                    "Repository change from " + oldNode + " to " + changeNode + " failed", 
                                    Long.valueOf(0), Long.valueOf(0), true);
                                SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId());
                                auditStatus = "Failed";
                                ESRepositoryMigration.updateFailedStatus(migrationId);
                            }
                        }
                        RMPAuditHandler.updateAuditDetails(auditPk, auditStatus, auditParams);
                        srcRepositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        targetRepositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                    } catch(Exception ex) {
                        LogWriter.sharepoint.severe("Exception in change repository inside updateSchedule : " + LogWriter.getStackTrace(ex));
                    } finally {
                        backup.releaseBackupJobLock();
                    }
                }
            };
            thread.start();

        }
        return status;
    }

    public static void finishPopulatingBackupOperation(long backupIdentifier, int status, String message, Long backupItemsCount, Long backupSize, boolean updateDuration) {
        // Overload that passes zero for the three per-item counts.
        finishPopulatingBackupOperation(backupIdentifier, status, message, backupItemsCount, backupSize, updateDuration, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0));
    }
    
    public static void finishPopulatingBackupOperation(long backupIdentifier, int status, String message, Long backupItemsCount, Long backupSize, boolean updateDuration, Long successItems, Long skippedItems, Long failedItems) {
        // Writes a run's final status, message, size and item count, and, when updateDuration is
        // true, its duration in seconds from BACKUP_TIME to now. Unlike updateBackupOperation, it
        // does not update the tracker record.
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), Long.valueOf(backupIdentifier), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations", criteria1);
            Long duration = Long.valueOf(0);
            Row updateRow = dataObject.getFirstRow("RMPSPBackupOperations");
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            Long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();

            duration = (currentTime - backupStartTime.getTime()) / 1000;
            if (updateDuration) {
                updateRow.set("BACKUP_DURATION", duration);
            }
            updateRow.set("BACKUP_SIZE", backupSize);
            updateRow.set("BACKUP_ITEMS_COUNT", backupItemsCount);
            updateRow.set("BACKUP_STATUS", Integer.valueOf(status));
            updateRow.set("BACKUP_MESSAGE", message);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);

        } catch (DataAccessException ex) {
            LogWriter.sharepoint.severe("Exception in finishPopulatingBackupOperation: " + LogWriter.getStackTrace(ex));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static boolean moveSPData(Long oldRepositoryId, Long changeRepositoryId, Long backupId) {
        // Resolves both repositories' details from the cluster list and then delegates. It returns
        // false if either id is unknown or anything else throws.
        try {
            JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
            JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
            JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString());
            return moveSPData(oldRepositoryDetails, changeRepositoryDetails, backupId);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in SPBackupUtil.moveSPData() : " + LogWriter.getStackTrace(ex));
            return false;
        }
    }


	
	/**
	 * @param oldRepositoryDetails
	 * @param changeRepositoryDetails
	 * @param backupIdentifier  -1 for no clause in path
	 * @return copy status
	 */
	public static boolean moveSPData(JSONObject oldRepositoryDetails,JSONObject changeRepositoryDetails,Long backupIdentifier)
	{
		try
		{
			// Copies the spdata folder, or the spdata subfolder of one job, from the old
			// repository path to the new one. The helper depends on locality: remote to remote, or
			// remote to local; every other case, a local source included, copies to the
			// destination host with its credentials.
			boolean srcLocal = oldRepositoryDetails.getBoolean("IS_LOCAL");
			boolean destLocal = changeRepositoryDetails.getBoolean("IS_LOCAL");
			NodeConfiguration snode = NodeConfiguration.getNodeProperties(oldRepositoryDetails.getString("HOST_NAME"));
			NodeConfiguration dnode = NodeConfiguration.getNodeProperties(changeRepositoryDetails.getString("HOST_NAME"));
			
			String sconnectionPath = oldRepositoryDetails.getString("REPOSITORY_PATH") + File.separator + "spdata";
			String dconnectionPath = changeRepositoryDetails.getString("REPOSITORY_PATH") + File.separator + "spdata";
			
			// -1 copies the whole spdata tree. updateRepository passes the job id, which gives for
			// example REPOSITORY_PATH/spdata/7.
			if(backupIdentifier.compareTo(-1L)!=0){
				sconnectionPath += File.separator + backupIdentifier;
				dconnectionPath += File.separator + backupIdentifier;
			}
			
			boolean copyStatus = false;
			if(!srcLocal && !destLocal){
				copyStatus = PSExecHandler.copyDirectoryRemoteToRemote(sconnectionPath, dconnectionPath, 
						snode.gethostName(), snode.getUserName(), snode.getPassword(),  
						dnode.gethostName(), dnode.getUserName(), dnode.getPassword(), true);
			}else if(!srcLocal && destLocal){
				copyStatus = PSExecHandler.copyDirectoryRemoteToLocal(sconnectionPath, dconnectionPath, 
						snode.gethostName(), snode.getUserName(), snode.getPassword(), true);
			}else{
				copyStatus = PSExecHandler.copyDirectoryToRemoteHost(sconnectionPath, dconnectionPath, 
						dnode.gethostName(), dnode.getUserName(), dnode.getPassword(), true);
			}
			return copyStatus;
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.moveSPData() : "+LogWriter.getStackTrace(ex));
			return false;
		}
	}
	/**
	 * @param backupId
	 * @param routingSetting
	 * @param waitForShardStatus
	 * @return status
	 */
	public static boolean updateRoutingAllocationSetting(Long backupId, JSONObject routingSetting, boolean waitForShardStatus)
	{
		try
		{
			// Routes the job's spdata_1 indices to the node named in routingSetting. The spdata_3
			// and restored-data indices are routed too, but only when the job has at least one
			// run. Then the routing template is updated so that new indices follow. With
			// waitForShardStatus, the method waits until the counted shards sit on that node.
			JSONArray indexes = new JSONArray();
			JSONObject routingResponse = new JSONObject();
			String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
			ArrayList<Long> backupIdentifiers = SPBackupUtil.getAllBackupIdentifiers(backupId);
			int shardsToVerify = 0;
			int backupPointsCount = backupIdentifiers.size();
			String patternsToVerify = "";

			routingResponse = UpdateDynamicSettings.updateSettings("spdata_1_"+backupId+"_*", routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			// Only a Message of Success adds the pattern and its shard count to the wait list. A
			// Status of Success with any other Message still lets the method continue.
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_1_"+backupId+"_*").intValue();
				patternsToVerify += "spdata_1_"+backupId+"_*,";
			}
			
			if(backupPointsCount > 0)
			{
				routingResponse = UpdateDynamicSettings.updateSettings("spdata_3_"+backupId+"_*", routingSetting);
				if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
					return false;
				}
				if(routingResponse.getString("Message").equals("Success")){
					shardsToVerify += ESNodeDetails.getShardCountFromPattern("spdata_3_"+backupId+"_*").intValue();
					patternsToVerify += "spdata_3_"+backupId+"_*,";
				}
			}
			
			if(backupPointsCount > 0)
			{
				routingResponse = UpdateDynamicSettings.updateSettings("sp_restored_data*_"+backupId, routingSetting);
				if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
					return false;
				}
				if(routingResponse.getString("Message").equals("Success")){
					shardsToVerify += ESNodeDetails.getShardCountFromPattern("sp_restored_data*_"+backupId).intValue();
					patternsToVerify += "sp_restored_data*_"+backupId+",";
				}
			}
			
			String templateName = "routing_allocation_sp_backup_"+backupId;
			indexes.put("spdata_1_"+backupId+"_*");
			indexes.put("spdata_3_"+backupId+"_*");
			indexes.put("sp_restored_data*_"+backupId);
			routingResponse = UpdateDynamicSettings.updateSettings(templateName,routingSetting,indexes);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			if(!waitForShardStatus){
				return true;
			}
			
			LogWriter.elasticsearch.log(Level.INFO, "Shards to verify :" + nodeToVerify + " = " + shardsToVerify);
			// With nothing counted there is nothing to wait for, so the call succeeds at once.
			if(patternsToVerify.isEmpty()){
				return true;
			}
			// The trailing comma is removed; for example, "spdata_1_7_*,spdata_3_7_*," becomes
			// "spdata_1_7_*,spdata_3_7_*".
			patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
			return ESClusterUtil.waitforShardStatus(shardsToVerify,patternsToVerify,nodeToVerify);
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in SPBackupUtil.updateRoutingAllocationSetting() : "+LogWriter.getStackTrace(ex));
			return false;
		}
	}
	
	/**
	 * @param backupJobId
	 * @return backupJobSettings
	 */
	public static JSONObject getBackupJobDetails(Long backupJobId){
		JSONObject backupDetails = new JSONObject();
		try{
			// Returns the account, retention count, retention type and schedule name of the job
			// through the lite persistence handle, or an empty object when the job is missing or
			// the read fails.
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPSPBackupJobs", criteria);
			if(!dataObject.isEmpty()){
				Row backupScheduleRow = dataObject.getFirstRow("RMPSPBackupJobs");
				backupDetails.put("SP_ACCOUNT_ID",backupScheduleRow.get("SP_ACCOUNT_ID"));
				backupDetails.put("RETENTION_COUNT",backupScheduleRow.get("RETENTION_COUNT"));
				backupDetails.put("RETENTION_TYPE",backupScheduleRow.get("RETENTION_TYPE"));
				backupDetails.put("BACKUP_SCHEDULE_NAME",backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
			}
		}catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupJobDetails: "+LogWriter.getStackTrace(e));
		}
		return backupDetails;
		
	}
	/**
	 * @param backupJobId
	 * @param currentTime
	 * @return retentionDate
	 */
	public static Date getRetentionDate(Long backupJobId, Date currentTime){
		Calendar dateToCheck = Calendar.getInstance();
		try{
			JSONObject backupDetails = getBackupJobDetails(backupJobId);
			int retentionCount = backupDetails.getInt("RETENTION_COUNT");
			int retentionType = backupDetails.getInt("RETENTION_TYPE");
			dateToCheck.setTime(currentTime);

			// Subtracts the job's retention from currentTime: type 1 counts days, 2 months and 3
			// years. For example, count 30 with type 1 gives 30 days earlier. Any other type
			// returns null.
			switch(retentionType){
			case 1 :
				dateToCheck.add(Calendar.DATE, -retentionCount);
				break;
			case 2 :
				dateToCheck.add(Calendar.MONTH, -retentionCount);
				break;	
			case 3 :
				dateToCheck.add(Calendar.YEAR, -retentionCount);
				break;					
			default :
				return null;
			}
		}
		catch(Exception e){
			LogWriter.sharepoint.severe("Error in SPBackupUtil.getRetentionDate()");
			LogWriter.sharepoint.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return DateUtil.convertToUTC(dateToCheck.getTime());

	}
	/**
	 * @param repositoryIds
	 * @return backupJobIds
	 */
	public static JSONArray getBackupJobsByRepositoryId(List<Long> repositoryIds)
	{
		// Returns the jobs on the given repositories, whatever their IS_DELETED value.
		return getBackupJobsByRepository(repositoryIds, null);
	}
	
	/**
	 * @param repositoryIds
	 * @param deleted
	 * @return backupJobIds
	 */
	public static JSONArray getBackupJobsByRepositoryId(List<Long> repositoryIds, Boolean deleted)
	{
		// Returns the jobs on the given repositories with the given IS_DELETED value.
		Criteria criteria 	= new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"),deleted,QueryConstants.EQUAL);
		return getBackupJobsByRepository(repositoryIds, criteria);
	}
	/**
	 * @param repositoryIds
	 * @param criteria
	 * @return backupJobIds
	 */
	private static JSONArray getBackupJobsByRepository(List<Long> repositoryIds, Criteria criteria)
	{
		JSONArray backupJobIds = new JSONArray();
		// Returns the raw BACKUP_JOB_ID values of the jobs on any of the repositories, optionally
		// narrowed by criteria. Errors are logged, leaving the array empty or partly filled.
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));
		query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"));
		Criteria repoCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "REPOSITORY_ID"), repositoryIds.toArray(), QueryConstants.IN);
		if(criteria != null)
		{
			criteria = criteria.and(repoCriteria);
		}
		else
		{
			criteria = repoCriteria;
		}
		query.setCriteria(criteria);
		
		try
		{
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator iter = dObj.getRows("RMPSPBackupJobs");
				while(iter.hasNext())
				{
					Row row = (Row) iter.next();
					backupJobIds.put(row.get("BACKUP_JOB_ID"));
				}
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in getting SchedulesFromRepositoryId - "+repositoryIds+" : " + LogWriter.getStackTrace(ex));
		}
		return backupJobIds;
	}
	
	public static void updateAllRepositoryIds(Long oldRepositoryId,Long changeRepositoryId){
		try{
			// Moves every job, deleted ones included, from one repository id to another in a
			// single update; no data is moved.
			UpdateQuery updateQuery = new 	UpdateQueryImpl("RMPSPBackupJobs");
			updateQuery.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "REPOSITORY_ID"), oldRepositoryId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.sharepoint.info("Successfully updated respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId);
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in updating respoitoryId for oldRepositoryId - "+oldRepositoryId+" with repositoryId - "+changeRepositoryId+": " + LogWriter.getStackTrace(ex));

		}
	}
	public static List<Long> checkAndUpdateInterruptedBackups()
	{
		// Resets state left behind by runs that stopped mid-way. Running steps become FAILED with
		// the interrupted message. Running, queued and repository-change-queued runs get the
		// matching interrupted status, both on the run and on its job, and a notification is sent
		// for each. SharePoint backup tracker rows get the same mapping. Returns the ids of the
		// runs it changed.
		List<Long> backupOperationIds = new ArrayList<Long>();
		try
		{
			Criteria criteria	= new Criteria(new Column("RMPSPBackupSteps", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			DataObject stepsDobj = CommonUtil.getPersistence().get("RMPSPBackupSteps", criteria);
			Iterator stepsIterator = stepsDobj.getRows("RMPSPBackupSteps");
			while(stepsIterator.hasNext())
			{
				Row row = (Row) stepsIterator.next();
				// Every running step is failed, whichever run it belongs to.
				String updateMessage = StepMessage.BACKUP_WAS_INTERRUPTED.getJSONArray().toString();
				row.set("STATUS",SPConstants.BackupJobStatus.FAILED.getId());
				row.set("MESSAGE",updateMessage);
				stepsDobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(stepsDobj);
			
			
			Criteria criteria1	= new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
			criteria1 = criteria1.or(new Criteria(new Column("RMPSPBackupOperations", "BACKUP_STATUS"),SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("RMPSPBackupOperations", criteria1);
			Iterator rowIterator = dataObj.getRows("RMPSPBackupOperations");
			while(rowIterator.hasNext())
			{
				Row row = (Row) rowIterator.next();
				long backupOperationId = (Long) row.get("BACKUP_OPERATION_ID");
				backupOperationIds.add(backupOperationId);
				long backupJobId = Long.parseLong(row.get("BACKUP_JOB_ID").toString());
				int prevBackupStatus =  (Integer) row.get("BACKUP_STATUS");
				int newStatus;
				
				// RUNNING becomes INTERRUPTED and IN_QUEUE becomes INTERRUPTED_IN_QUEUE. The only
				// other status the query selects, CHANGE_REPOSITORY_IN_QUEUE, becomes
				// CHANGE_REPOSITORY_INTERRUPTED.
				if(prevBackupStatus == SPConstants.BackupJobStatus.RUNNING.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED.getId();
				}else if(prevBackupStatus == SPConstants.BackupJobStatus.IN_QUEUE.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId();
				}else{
					newStatus = SPConstants.BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId();
				}
	
					
				// The job status is written straight away through its own update, while the run
				// rows are saved together after the loop.
				updateLastRunStatus(backupJobId, newStatus);
				row.set("BACKUP_STATUS",newStatus);
				dataObj.updateRow(row);
				
				SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "*"));
				Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
				o365AccountQuery.setCriteria(isDeletedCriteria);
				DataObject dObj	= CommonUtil.getPersistence().get(o365AccountQuery);
				Row jobRow = dObj.getFirstRow("RMPSPBackupJobs");
				long spAccountId = (Long) jobRow.get("SP_ACCOUNT_ID");
				
				String backupJobName = jobRow.get("BACKUP_SCHEDULE_NAME").toString();
				
				// The BackupWorker carries the job, the run and its stored figures into the
				// SharePoint backup notification.
				BackupWorker backupWorker = new BackupWorker(backupJobId,backupOperationId,DateTimeUtil.formatDate((Timestamp) row.get("BACKUP_TIME")),
						row.get("INITIATOR").toString(), (Long) row.get("BACKUP_ITEMS_COUNT"),(Long) row.get("BACKUP_SIZE"), spAccountId,backupJobName);
				NotificationAPI.notifySharePoint(NotificationType.SharePointBackup, backupWorker);
			}
			CommonUtil.getPersistence().update(dataObj);
			
			// SharePoint backup entries
			Criteria meTrackCriteria	= new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
			meTrackCriteria = meTrackCriteria.or(new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.IN_QUEUE.getId(), QueryConstants.EQUAL));
			meTrackCriteria = meTrackCriteria.or(new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), QueryConstants.EQUAL));
			// The status ORs are grouped first and then ANDed with the module and operation-type
			// filters, so only SharePoint backup rows are affected.
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"),MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), QueryConstants.EQUAL));
			meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"),OperationType.Backup.ordinal(), QueryConstants.EQUAL));
			
			DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
			Iterator iterator = meDobj.getRows("RMPMETrackData");
			while(iterator.hasNext())
			{
				Row meRow = (Row) iterator.next();
				int prevBackupStatus =  (Integer) meRow.get("STATUS");
				int newStatus;
				
				// Uses the same status mapping as for the run rows above.
				if(prevBackupStatus == SPConstants.BackupJobStatus.RUNNING.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED.getId();
				}else if(prevBackupStatus == SPConstants.BackupJobStatus.IN_QUEUE.getId()){
					newStatus = SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId();
				}else{
					newStatus = SPConstants.BackupJobStatus.CHANGE_REPOSITORY_INTERRUPTED.getId();
				}

				
				meRow.set("STATUS", newStatus);
				meDobj.updateRow(meRow);
			}
			CommonUtil.getPersistence().update(meDobj);

		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Exception in checkAndUpdateInterruptedBackups: "+LogWriter.getStackTrace(e));
		}
		
		return backupOperationIds;
	}
	
	public static ArrayList<Long> getSiteConfiguredSchedules(Long siteId){
		ArrayList<Long> backupIds = new ArrayList<Long>();
		try{
			// Returns the ids of every job that holds an object for the site, soft-deleted objects
			// included.
			DataObject dObj = CommonUtil.getPersistence()
					.get("RMPSPBackupObjects", new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"),siteId , QueryConstants.EQUAL));
			if(!dObj.isEmpty()){
				Iterator iter = dObj.getRows("RMPSPBackupObjects");
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					backupIds.add((Long) row.get("BACKUP_JOB_ID"));
				}
			}
		}catch(Exception ex){
			LogWriter.sharepoint.severe("Exception in getSiteConfiguredSchedules: "+LogWriter.getStackTrace(ex));
		}
		return backupIds;
	}
	
	public static void waitForDataMigration(){
		LogWriter.office365.info("API called : O365BackupUtil.waitForDataMigration");
		try{
			// Blocks the caller, polling once a second, until PatchManager reports that data
			// migration is no longer running. An interrupt is logged and polling goes on.
			while(PatchManager.getDataMigrationStatus()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LogWriter.office365.severe("Thread interrupted: Waiting for data migration to complete"+e.toString());
				}
			}
		}catch(Exception e){
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}

	

	public static void fillBackupOperationSummaryPPM() {
		LogWriter.sharepoint.info("fillBackupOperationSummaryPPM called...");
		try {
			// Fills in SUCCESS_COUNT, WARNING_COUNT and FAILURE_COUNT on every run row from its
			// steps, with one step query per run, and saves all the rows in one update.
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			if (!dObj.isEmpty()) {
				Iterator backupOpsIterator = dObj.getRows("RMPSPBackupOperations");
				while(backupOpsIterator.hasNext()) {
					Row backupOperationRow = (Row) backupOpsIterator.next();
					JSONObject backupOperationStats = getBackupOperationStats((Long) backupOperationRow.get("BACKUP_OPERATION_ID"));
					backupOperationRow.set("SUCCESS_COUNT", backupOperationStats.get("SUCCESSFUL_SITES_COUNT"));
					backupOperationRow.set("WARNING_COUNT", backupOperationStats.get("WARNING_SITES_COUNT"));
					backupOperationRow.set("FAILURE_COUNT", backupOperationStats.get("FAILED_SITES_COUNT"));
					dObj.updateRow(backupOperationRow);
				}
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in fillBackupOperationSummaryPPM - "+ex.toString());
		}
	}

	public static JSONObject getBackupOperationStats( long backupOperationId) {
		// Counts an operation's per-site steps (siteId not 0) by status. FAILED, WARNING and
		// SUCCESS each have their own count, and any other status counts as running. For example,
		// siteIds 0, 4, 5 and 6 with statuses success, success, failed and running give 1 success,
		// 1 failed and 1 running, since the step with siteId 0 is ignored.
		JSONObject backupStatus = new JSONObject();
		int failedSitesCount = 0;
		int successfulSitesCount = 0;
		int warningSitesCount = 0;
		int runningSitesCount = 0;
		try {

			JSONArray backupSteps = getBackupScheduleSteps(Long.valueOf(backupOperationId));
			for (int i = 0; i < backupSteps.length(); i++) {
				JSONObject backupStep = backupSteps.getJSONObject(i);
				if (backupStep.getLong("siteId")!=0l) {
					int backupStepStatus = backupStep.getInt("status");
					if (backupStepStatus == SPConstants.OperationStatus.FAILED.getId()) {
						failedSitesCount++;
					} else if (backupStepStatus == SPConstants.OperationStatus.WARNING
							.getId()) {
						warningSitesCount++;
					} else if (backupStepStatus == SPConstants.OperationStatus.SUCCESS
							.getId()) {
						successfulSitesCount++;
					} else {
						runningSitesCount++;
					}
				}
			}

			backupStatus.put("FAILED_SITES_COUNT", failedSitesCount);
			backupStatus.put("SUCCESSFUL_SITES_COUNT", successfulSitesCount);
			backupStatus.put("WARNING_SITES_COUNT", warningSitesCount);
			backupStatus.put("RUNNING_SITES_COUNT", runningSitesCount);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}

		return backupStatus;

	}
	public static ArrayList<JSONObject> isSiteAdminPermissionApplied() {
		ArrayList<JSONObject> sitePermissions = new ArrayList<>();
		try {
			// Reads every document of the sp_permission_state index and returns one single-key
			// object per hit, mapping the document id to IS_PERMISSION_APPLIED as a boolean, with
			// a missing field counting as false. A hit without a source makes the method return
			// null.
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.indices("sp_permission_state");

			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
			searchSourceBuilder.query(QueryBuilders.matchAllQuery());
			searchRequest.source(searchSourceBuilder);

			SearchResponse searchResponse = null;
			searchResponse = ESUtil.getRestHighLevelClient().search(searchRequest, RequestOptions.DEFAULT);

			Long total = searchResponse.getHits().getTotalHits();
			// The first search uses the default page size of 10 hits. For example, a total of 25
			// triggers a second search sized to 25.
			if (total > searchResponse.getHits().getHits().length) {
				searchSourceBuilder.size(total.intValue());
				searchResponse = ESUtil.getRestHighLevelClient().search(searchRequest, RequestOptions.DEFAULT);
			}
			if (total > 0) {
				// The hits are read from a single response sized to the total hit count.
				SearchHit[] searchHits = searchResponse.getHits().getHits();
				for (SearchHit hit : searchHits) {
					JSONObject siteIdWithPermission = new JSONObject();

					Map<String, Object> result = hit.getSourceAsMap();

					if (result == null) {
						return null;
					} else {
						siteIdWithPermission.put(hit.getId(), Boolean.parseBoolean(result.getOrDefault("IS_PERMISSION_APPLIED", false).toString()));

						sitePermissions.add(siteIdWithPermission);
					}

				}
			} else {
				return sitePermissions;
			}
		} catch (IOException e) {
			LogWriter.sharepoint.severe("Exception in isSiteAdminPermissionApplied : " + LogWriter.getStackTrace(e));
		}
		return sitePermissions;
	}

	public static boolean isSiteAdminPermissionAppliedInDB(Long siteId) {
		// Reads the site's IS_PERMISSION_APPLIED flag and returns false on data errors. Only
		// DataAccessException is caught, so a missing row or a null flag throws to the caller.
		boolean permissionApplied = false;
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "IS_PERMISSION_APPLIED"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			permissionApplied = (Boolean) row.get("IS_PERMISSION_APPLIED");
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("\"Exception in isSiteAdminPermissionApplied - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}
		return permissionApplied;
	}

	// Checks whether the site collection is still referenced by a non-deleted object of another backup.
	private static boolean isSitePresentInOtherBackups(Long siteCollectionId, Long backupId){
		// The conditions span both joined tables, which getBackupObjectsDO joins on SITE_ID. A
		// size of -1 means no matching row.
		Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupObjects","BACKUP_JOB_ID"),backupId,QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupObjects","IS_DELETED"),false,QueryConstants.EQUAL));
		DataObject dataObject = getBackupObjectsDO(criteria);
		int size = dataObject.size("RMPSPBackupObjects");
		if(size == -1) {
			return false;
		} return true;
	}

	public static Long getSiteCollectionIdBySiteId(Long siteId) {
		// Returns the site's SITE_COLLECTION_ID, or null when the data read fails.
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_COLLECTION_ID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (Long) row.get("SITE_COLLECTION_ID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getSiteCollectionIdBySiteId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static String getParentGuidBySiteId(Long siteId) {
		// Returns the site's PARENT_GUID, which is null for a root site; null is also returned
		// when the read fails.
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "PARENT_GUID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (String) row.get("PARENT_GUID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getParentGuidBySiteId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static Long getParentSiteIdByParentGuid(String parentGuid, Long siteCollectionId) {
		// Resolves a parent GUID within one collection to its SITE_ID, or returns null when the
		// read fails.
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPSites"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_ID"));
			query.addSelectColumn(new Column("RMPSPSites", "GUID"));
			query.addSelectColumn(new Column("RMPSPSites", "SITE_COLLECTION_ID"));

			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","GUID"),parentGuid,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites","SITE_COLLECTION_ID"),siteCollectionId,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject permissionStatusObj=CommonUtil.getPersistence().get(query);
			Row row= permissionStatusObj.getFirstRow("RMPSPSites");

			return (Long) row.get("SITE_ID");
		} catch (DataAccessException e) {
			LogWriter.sharepoint.severe("Exception in getParentSiteIdByParentGuid : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static Long getParentSiteIdBySiteId(Long siteId) {
		// Climbs from siteId to the root of its collection by alternating parent-GUID and
		// GUID-to-id lookups, two queries per level. A root site returns itself. For example, site
		// 9 with parent 5, whose parent is root 2, returns 2 after two steps. If a lookup fails,
		// the last id reached is returned.
		Long parentSiteId = siteId;
		try {
			Long siteCollectionId = getSiteCollectionIdBySiteId(siteId);
			// Walk up the parent chain until the root site of the collection is reached.
			String parentGuid = getParentGuidBySiteId(siteId);
			while (parentGuid != null) {
				parentSiteId = getParentSiteIdByParentGuid(parentGuid, siteCollectionId);
				parentGuid = getParentGuidBySiteId(parentSiteId);
			}
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getParentSiteIdBySiteId : " + LogWriter.getStackTrace(e));
		}
		return parentSiteId;
	}

	public static void removeSiteAdminPermission(HashMap<Long, String> siteIdVsParentSiteUrl, JSONObject accountCredentials, Long backupId, boolean deleteTenant) throws Exception{
		// Removes site-collection admin rights through the native helper, using the root site URL
		// in each map value. When the whole tenant is deleted, every entry is removed and no flags
		// change. Otherwise removal happens only if the root site's flag is set and no other job
		// still holds a live object in that collection, and the flag is cleared afterwards. A
		// failing native call stops the rest.
		if (deleteTenant){
			for (Map.Entry<Long, String> site: siteIdVsParentSiteUrl.entrySet()){
				SPManagedNative.removeSiteCollectionAdminPermissions(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), site.getValue());
			}
		}else{
			for (Map.Entry<Long, String> site: siteIdVsParentSiteUrl.entrySet()){
				Long siteId = site.getKey();
				Long siteCollectionId = getSiteCollectionIdBySiteId(siteId);
				Long parentSiteId = getParentSiteIdBySiteId(siteId);
				if (isSiteAdminPermissionAppliedInDB(parentSiteId) && !isSitePresentInOtherBackups(siteCollectionId, backupId)) {
					SPManagedNative.removeSiteCollectionAdminPermissions(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), site.getValue());
					try {
						updateSiteAdminPermissionState(parentSiteId, false);
					} catch (Exception e) {
						LogWriter.sharepoint.severe("Exception in addOrRemoveSiteAdminPermission : " + LogWriter.getStackTrace(e));
					}
				}
			}
		}
	}

	public static HashMap<Long, String> getSiteDetailsForPermissionRemoval(JSONArray siteIds){
		// Builds the input for removeSiteAdminPermission: each site id maps to the URL of its
		// collection's root site, or to null when that lookup fails. Several subsites of one
		// collection map to the same URL.
		HashMap<Long, String> siteIdsVsParentSiteUrl = new HashMap<>();
		for (int i=0; i < siteIds.length(); i++) {
			Long siteId = siteIds.getLong(i);
			Long parentSiteId = getParentSiteIdBySiteId(siteId);
			siteIdsVsParentSiteUrl.put(siteId, getSiteURLBySiteId(parentSiteId));
		}
		return siteIdsVsParentSiteUrl;
	}

	public static String getSiteURLBySiteId(Long siteId) {
		// Returns the site's URL, or null when the site is missing or the read fails.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));

			Criteria siteIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),
					siteId, QueryConstants.EQUAL);

			selectQuery.setCriteria(siteIdCriteria);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			if (dataObject.isEmpty()) {
				return null;
			}
			return dataObject.getFirstRow("RMPSPSites").get("SITE_URL").toString();
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getSiteURLBySiteCollectionId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static Long getSiteIdBySiteCollectionId(Long siteCollectionId, Long spAccountId) {
		// Returns the SITE_ID of a site in the collection for that account. With subsites present,
		// which row comes first is not fixed by the query.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));

			Criteria siteIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"),
					siteCollectionId, QueryConstants.EQUAL);
			Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"),spAccountId,QueryConstants.EQUAL);

			selectQuery.setCriteria(siteIdCriteria.and(accountIdCriteria));

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			if (dataObject.isEmpty()) {
				return null;
			}
			return Long.parseLong(dataObject.getFirstRow("RMPSPSites").get("SITE_ID").toString());
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getSiteURLBySiteCollectionId : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static DataObject getBackupObjectsDO(Criteria criteria) {
		// Builds the objects-to-sites join with four columns; a null criteria returns every
		// object. Returns null on failure.
		try {
			Join join = new Join("RMPSPBackupObjects", "RMPSPSites", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));

			if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			selectQuery.addJoin(join);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			return dataObject;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupObjects : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static JSONArray getBackupObjects(Long backupId) {

		// Returns the SITE_ID of every object of the job, soft-deleted ones included, as longs.
		// The result is an empty array when there are none and null on failure.
		Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupId,
				QueryConstants.EQUAL);
		DataObject dataObject = getBackupObjectsDO(criteria);

		JSONArray result = new JSONArray();
		try {
			if (dataObject.isEmpty()) {
				return new JSONArray();
			}
			Iterator<Row> rows = dataObject.getRows("RMPSPBackupObjects");
			while (rows.hasNext()) {
				Row row = rows.next();
				result.put(Long.parseLong(row.get("SITE_ID").toString()));
			}
			return result;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getBackupObjects : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static void updateSiteAdminPermissionState(Long siteId, Boolean permissionApplied){
		// Sets IS_PERMISSION_APPLIED for one site; data errors are logged.
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSites");
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites","SITE_ID"),siteId,QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_PERMISSION_APPLIED",permissionApplied);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("Exception in updating SiteId Permission Applied status in DB - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}

	}

	public static boolean isSitePresentInBackupsObjects(Long siteId) {
		// True when any job holds the site, whether soft-deleted or not. size returns -1 for no
		// rows, and the > 0 test treats that as false.
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			query.addSelectColumn(new Column("RMPSPBackupObjects", "SITE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects","SITE_ID"),siteId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			return obj.size("RMPSPBackupObjects") > 0;
		} catch (DataAccessException ex) {
			LogWriter.sharepoint.severe("\"Exception in isSitePresentInBackupsObjects - " + siteId + " : " + LogWriter.getStackTrace(ex));
		}
		return false;
	}


    public static String getBackupStepsMessages(Long backupOperationId, Long siteId) {
        String backupMessage = null;
        // Renders the MESSAGE of the first step row for that site in that run. Returns an empty
        // string when MESSAGE is null and null when the read fails.
        try {
            SelectQuery query= new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
            query.addSelectColumn(new Column("RMPSPBackupSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupSteps","SITE_ID"), siteId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Row row = obj.getFirstRow("RMPSPBackupSteps");
            backupMessage = row.get("MESSAGE") != null ? parseJSONToString(new JSONArray(row.get("MESSAGE").toString())) : "";
        } catch (DataAccessException ex) {
            LogWriter.sharepoint.severe("\"Exception in getBackupStepsMessages - " + siteId + " : " + LogWriter.getStackTrace(ex));
        }
        return backupMessage;
    }

    public static void addAutomatedBackupJobs(DataObject siteDobj, long spAccountId, HashMap<Long, Long> policyVsAudit) throws Exception {
        // For each enabled policy with a job, filters the given site rows in memory and writes the
        // matching ids to the policy's audit row. Unlike runPolicyThroughFilter, it changes no
        // backup objects. siteDobj must hold RMPSPSites rows, and policyVsAudit needs an entry for
        // each such policy.
        JSONObject params = new JSONObject();
        params.put("accountId", spAccountId);
        params.put("moduleId", 2L);
        JSONArray policies = getBackupAutomationSettings(params).getJSONArray("SETTINGS");
        for(int policyIndex = 0; policyIndex < policies.length(); policyIndex++) {
            JSONObject policy = policies.getJSONObject(policyIndex);
            if((boolean) policy.get("IS_ENABLED") && policy.getLong("BACKUP_ID") != -1L) {
                List<Long> filteredSites = new ArrayList<>();
                JSONObject filterParams = new JSONObject();
                filterParams.put("SP_ACCOUNT_ID", spAccountId);
                filterParams.put("CRITERIAS", policy.getJSONArray("CRITERIAS"));
                Criteria filterCriteria = getFilterCriteria(filterParams,false);
                Iterator siteRows = siteDobj.getRows("RMPSPSites", filterCriteria);
                long policyId = policy.getLong("POLICY_ID");
                while (siteRows.hasNext()) {
                    Row row = (Row) siteRows.next();
                    long siteId = (long) row.get("SITE_ID");
                    filteredSites.add(siteId);
                }
                AutomationSettingsUtil.updateAutomationPolicyStatus(policyVsAudit.get(policyId), "-", filteredSites.toString(), "-");
            }

        }
    }

    public static boolean isSiteInBackupObjects(long siteId){
        // True when any job has an object for the site, soft-deleted or not. A failed lookup is
        // logged and also reported as true.
        try {
            Criteria criteria =  new Criteria(new Column("RMPSPBackupObjects","SITE_ID"),siteId,QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("RMPSPBackupObjects", criteria);
            if(!dobj.isEmpty()){
                return true;
            }
            return false;
        }catch (Exception e){
            LogWriter.sharepoint.severe("Exception Occurred While Checking site in BackupObjects: " +e);
        }
        return true;
    }

    /**
     * Builds an RMPSPSites criteria from the ordered CRITERIAS list. If any step throws, the error
     * is logged and a criteria that matches no site is returned. An empty list ends up the same
     * way, because there is no criteria to combine with the account filter.
     */
    public static Criteria getFilterCriteria(JSONObject criteriaParams, boolean invertCriteria) {
        Criteria criteria = null;
        try {
            long spAccountId = criteriaParams.getLong("SP_ACCOUNT_ID");
            JSONArray conditions = criteriaParams.getJSONArray("CRITERIAS");
            Criteria filterCriteria;
            for(int order = 0; order < conditions.length(); order++) {
                JSONObject condition = conditions.getJSONObject(order);
                int conditionMatchingCriteria = condition.getInt("CONDITION_MATCHING_CRITERIA");
                // FIELD holds the localized field name, which is mapped back to a column of
                // RMPSPSites.
                String columnName = AutomationSettingsUtil.getColumnName(condition.getString("FIELD"));
                int fieldMatchingCriteria = condition.getInt("FIELD_MATCHING_CRITERIA");
                // FIELD_VALUE goes through replaceChar, is decoded from URL encoding, and for the
                // text matches is passed through QueryUtil.mickeyCriteriaEscape.
                String fieldValue = URLDecoder.decode(GeneralUtil.replaceChar(condition,"FIELD_VALUE"), "UTF-8");
                // Matching codes: 0 starts with, 1 ends with, 2 contains, 3 does not contain, 4
                // in, 5 not in, 7 the selected sites, 8 all but the selected sites, and 9 any
                // SITE_ID other than -1. Any other code matches SITE_ID -1 only.
                switch(fieldMatchingCriteria) {
                    case 0:
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), QueryUtil.mickeyCriteriaEscape(fieldValue), QueryConstants.STARTS_WITH,false);
                        break;
                    case 1:
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), QueryUtil.mickeyCriteriaEscape(fieldValue), QueryConstants.ENDS_WITH,false);
                        break;
                    case 2:
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), QueryUtil.mickeyCriteriaEscape(fieldValue), QueryConstants.CONTAINS,false);
                        break;
                    case 3:
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), QueryUtil.mickeyCriteriaEscape(fieldValue), QueryConstants.NOT_CONTAINS,false);
                        break;
                    case 4:
                        // Parent site conditions match the child sites of the selected parents
                        if(columnName.equals("PARENT_GUID")){
                            // Only direct children of the selected parents are matched, because
                            // getChildSitesGuid does not go deeper.
                            List<Long> sitesList = getChildSitesGuid(condition.getJSONArray("SELECTED_SITES_ID"));
                            filterCriteria = new Criteria(new Column("RMPSPSites","SITE_ID"), sitesList.toArray(new Long[sitesList.size()]), QueryConstants.IN);
                            break;
                        }
                        // For the site type column, the value is a comma-separated list of
                        // localized names, which is turned into the codes 0 and 1.
                        List<Integer> siteTypesList = getSiteTypesList(fieldValue);
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), siteTypesList.toArray(new Integer[siteTypesList.size()]), QueryConstants.IN);
                        break;
                    case 5:
                        if(columnName.equals("PARENT_GUID")){
                            List<Long> sitesList = getChildSitesGuid(condition.getJSONArray("SELECTED_SITES_ID"));
                            filterCriteria = new Criteria(new Column("RMPSPSites","SITE_ID"), sitesList.toArray(new Long[sitesList.size()]), QueryConstants.NOT_IN);
                            break;
                        }
                        siteTypesList = getSiteTypesList(fieldValue);
                        filterCriteria = new Criteria(new Column("RMPSPSites", columnName), siteTypesList.toArray(new Integer[siteTypesList.size()]), QueryConstants.NOT_IN);
                        break;
                    case 9:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
                        break;
                    case 7:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(condition.getJSONArray("SELECTED_SITES_ID")), QueryConstants.IN);
                        break;
                    case 8:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(condition.getJSONArray("SELECTED_SITES_ID")), QueryConstants.NOT_IN);
                        break;
                    default:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"),Integer.valueOf(-1), QueryConstants.EQUAL);
                }
                // 0 joins with AND, 1 with OR, anything else with AND NOT
                if (criteria == null) {
                    // The first condition's own CONDITION_MATCHING_CRITERIA is ignored. Conditions
                    // combine left to right without grouping; for example, A, then B with 1, then
                    // C with 0 gives (A or B) and C.
                    criteria = filterCriteria;
                } else if (conditionMatchingCriteria == 0) {
                    criteria = criteria.and(filterCriteria);
                } else if (conditionMatchingCriteria == 1) {
                    criteria = criteria.or(filterCriteria);
                } else {
                    filterCriteria = filterCriteria.negate();
                    criteria = criteria.and(filterCriteria);
                }
            }
            // Inversion happens before the account and IS_DELETED conditions are added, so the
            // inverted set still contains only live sites of the account.
            if (invertCriteria) {
                criteria = criteria.negate();
            }
            criteria = criteria.and(new Criteria(new Column("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
        } catch(Exception e) {
            LogWriter.sharepoint.severe("Exception Occurred while getting sharepoint Sites Filter Criteria :"+e);
            criteria = new Criteria(new Column("RMPSPSites", "SITE_ID"),Integer.valueOf(-1), QueryConstants.EQUAL);
        }
        return criteria;
    }

    public static void insertSharePointPolicyVsSite(long siteId, long policyId){
        // Adds the site-policy link only when it does not exist yet. Failures are logged.
        try {
            if(!isSiteAssociatedWithSharePointPolicy(siteId,policyId)){
                Row row = new Row("RMPSharePointPolicyVsSite");
                row.set("SITE_ID",siteId);
                row.set("POLICY_ID",policyId);
                DataObject dobj = new WritableDataObject();
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj);
            }
        }catch (Exception e){
            LogWriter.sharepoint.severe("Exception Occurred While Checking site in BackupObjects: " +e);
        }
    }

    public static void createSPBackupObjects(long siteId, boolean isDeleted, long backupId){
        // Makes sure the job has an object for this site. An existing object, even a soft-deleted
        // one, is set back to IS_DELETED false whatever isDeleted says; only a new row takes the
        // isDeleted value.
        try {
            Criteria criteria = new Criteria(new Column("RMPSPBackupObjects","SITE_ID"),siteId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("RMPSPBackupObjects","BACKUP_JOB_ID"),backupId, QueryConstants.EQUAL));
            DataObject dobj = CommonUtil.getPersistence().get("RMPSPBackupObjects", criteria);
            if(!dobj.isEmpty()){
                UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupObjects");
                updateQuery.setUpdateColumn("IS_DELETED", false);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
                return;
            }
            Row row = new Row("RMPSPBackupObjects");
            row.set("SITE_ID",siteId);
            row.set("IS_DELETED",isDeleted);
            row.set("BACKUP_JOB_ID",backupId);
            DataObject backupObjectsDobj = new WritableDataObject();
            backupObjectsDobj.addRow(row);
            CommonUtil.getPersistence().add(backupObjectsDobj);
        }catch (Exception e){
            LogWriter.general.severe("Unable to add the Site to the SPBackupObjects "+e);
        }
    }

    public static boolean isSiteAssociatedWithSharePointPolicy(long siteId, long policyId){
        // Returns false on error, so a failed check leads insertSharePointPolicyVsSite to attempt
        // the insert.
        try {
            Criteria criteria = new Criteria(new Column("RMPSharePointPolicyVsSite","SITE_ID"),siteId,QueryConstants.EQUAL);
            criteria = criteria.and(new Column("RMPSharePointPolicyVsSite","POLICY_ID"),policyId,QueryConstants.EQUAL);
            DataObject policyVsSiteDobj = CommonUtil.getPersistence().get("RMPSharePointPolicyVsSite", criteria);
            if(policyVsSiteDobj.isEmpty()) {
                return false;
            }
            return true;
        }catch (Exception e){
            LogWriter.sharepoint.severe("Exception Occurred While checking isSiteAssociatedWithSharePointPolicy: " +e);
        }
        return false;
    }

    public static void deleteSitesFromSPBackupObjects(List<Long> siteIds) throws DataAccessException {
        // Soft-deletes the sites' objects in every job, then deletes their policy links. Data
        // errors reach the caller.
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupObjects");
        updateQuery.setUpdateColumn("IS_DELETED", true);
        Criteria criteria =  new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteIds.toArray(), QueryConstants.IN);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
        deleteSitesFromPolicyVsSites(siteIds);
    }

    public static void deleteSitesFromPolicyVsSites(List<Long> siteIds) throws DataAccessException {
        // delete receives only the criteria, whose column names the RMPSharePointPolicyVsSite
        // table.
        Criteria criteria =  new Criteria(new Column("RMPSharePointPolicyVsSite", "SITE_ID"), siteIds.toArray(), QueryConstants.IN);
        CommonUtil.getPersistence().delete(criteria);
    }

    public static void deleteSitesFromPolicyVsSites(long policyId){
        // Deletes all site links of one policy; errors are logged.
        try {
            Criteria criteria =  new Criteria(new Column("RMPSharePointPolicyVsSite", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e){
            LogWriter.sharepoint.severe("Exception Occurred while deleting sites associated with policy: " +e);
        }
    }

    public static Long[] getFilteredSharePointBackupIds(String backupName){
        // Returns the ids of jobs in any account, deleted ones included, whose schedule name
        // contains backupName. An empty array is returned on failure.
        try {
            ArrayList<Long> list = new ArrayList<>();
            Criteria criteria  =  new Criteria(new Column("RMPSPBackupJobs","BACKUP_SCHEDULE_NAME"), backupName, QueryConstants.CONTAINS,false);
            DataObject dobj = CommonUtil.getPersistence().get("RMPSPBackupJobs", criteria);
            Iterator iterator = dobj.getRows("RMPSPBackupJobs");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                list.add((long) row.get("BACKUP_JOB_ID"));

            }
            return list.toArray(new Long[list.size()]);
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Unable to get Filtered SharePoint Backup Ids: " +e);
            return new Long[0];
        }
    }

    public static JSONArray getAssociatedSites(long policyId) {
        // Lists the policy's linked sites, deleted sites included, with SITE_TYPE written as
        // SharePoint for 0 and OneDrive for anything else.
        JSONArray associatedSiteDetails = new JSONArray();
        try {
            SelectQuery query= new SelectQueryImpl(Table.getTable("RMPSPSites"));
            query.addSelectColumn(new Column("RMPSPSites", "*"));
            Join join= new Join("RMPSPSites", "RMPSharePointPolicyVsSite",
                    new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria criteria = new Criteria(new Column("RMPSharePointPolicyVsSite", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            Iterator sitesRow = CommonUtil.getPersistence().get(query).getRows("RMPSPSites");
            while (sitesRow.hasNext()) {
                JSONObject siteObject = new JSONObject();
                Row row = (Row) sitesRow.next();
                siteObject.put("SITE_ID", row.get("SITE_ID"));
                siteObject.put("TITLE", row.get("TITLE").toString());
                siteObject.put("SITE_URL", row.get("SITE_URL").toString());
                siteObject.put("SITE_TYPE", (Integer) row.get("SITE_TYPE") == 0 ? "SharePoint" : "OneDrive");
                siteObject.put("IS_DELETED",(boolean) row.get("IS_DELETED"));
                associatedSiteDetails.put(siteObject);
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Unable to get Associated Sites :" +e);
        }
        return associatedSiteDetails;
    }

    public static boolean isBackupIdInSystemParams(Long backupId) {
        // Checks whether backupId is in SP_BACKUP_JOB_IDS_FORCE_VD, a system parameter holding a
        // JSON array of job ids. Returns false when the id is absent or the parameter cannot be
        // read.
        boolean isBackupIdPresent = false;
        try {
            JSONArray backupJobIds = new  JSONArray(GeneralUtil.getSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD").toString());
            if (!backupJobIds.isEmpty()) {
                for (int i = 0; i < backupJobIds.length(); i++) {
                    if (backupId.compareTo(backupJobIds.getLong(i)) == 0) {
                        isBackupIdPresent = true;
                        return isBackupIdPresent;
                    }
                }
            }
            LogWriter.sharepoint.severe("isBackupIdInSystemParams  isBackupIdPresent : " + isBackupIdPresent);
        }catch(Exception e){
            LogWriter.sharepoint.severe("Exception occured in SPBackupUtil.isBackupIdInSystemParams() : "+e);
        }
        return isBackupIdPresent;
    }

    public static synchronized void removeBackupIdInSystemParams(Long backupId) {
        // Removes the first occurrence of backupId from that array and saves it back. Being static
        // synchronized, two removals in this JVM cannot read the same array and overwrite each
        // other's result. Nothing is written when the id is absent.
        int index = -1;
        try {
            JSONArray backupJobIds = new  JSONArray(GeneralUtil.getSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD").toString());

            if (!backupJobIds.isEmpty()) {
                for (int i = 0; i < backupJobIds.length(); i++) {
                    if(backupId.compareTo(backupJobIds.getLong(i)) == 0) {
                        index = i;
                        break;
                    }
                }
                LogWriter.sharepoint.severe("removeBackupIdInSystemParams  index : "+index);
                if (index >= 0) {
                    backupJobIds.remove(index);
                    GeneralUtil.setSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD",backupJobIds.toString());
                }
            }
        }catch(Exception e) {
            LogWriter.sharepoint.severe("Exception occured in SPBackupUtil.removeBackupIdInSystemParams() : " + e);
        }

    }
    public static synchronized void deleteListObjectTypeEntryInSPChangeTokens(Long backupId,boolean removeAll ,List<Long> siteIds,List<Long> siteCollectionIds)
    {
        // Deletes change tokens of the list-properties and list-items types. With removeAll true,
        // or with either list null, the delete covers those types in every job. Otherwise it is
        // limited to backupId and to rows whose site id is in siteIds or whose collection id is in
        // siteCollectionIds. Both lists must be ArrayList instances, since they are cast before
        // conversion.
        LogWriter.sharepoint.info("Deleteing LIST_PROPERTIES(4) AND LIST_ITEMS(8) change tokens from RMPSPCHANGETOKENS table for backupId = "+backupId + "  removeAll = "+removeAll);
        try{
            DeleteQuery deleteQuery=new DeleteQueryImpl("RMPSPChangeTokens");
            // The two types are ORed first, so the job and site filters added below apply to both.
            Criteria criteria =  new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"), SPConstants.SPFileType.LIST_PROPERTIES_CT.ordinal(), QueryConstants.EQUAL) .or(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"), SPConstants.SPFileType.LIST_ITEMS.ordinal(), QueryConstants.EQUAL);
            if(!removeAll && siteIds != null && siteCollectionIds != null){
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens","BACKUP_JOB_ID"), backupId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RMPSPChangeTokens","SITE_ID"), JSONArrayUtil.toLongArray((ArrayList) siteIds), QueryConstants.IN).or(Column.getColumn("RMPSPChangeTokens","SITE_COLLECTION_ID"), JSONArrayUtil.toLongArray((ArrayList) siteCollectionIds), QueryConstants.IN));
            }
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            LogWriter.sharepoint.info("Deleteion of LIST_PROPERTIES(4) AND LIST_ITEMS(8) change tokens from RMPSPCHANGETOKENS table completed for backupId = "+backupId + "  removeAll = "+removeAll);
        }
        catch(Exception e){
            LogWriter.sharepoint.severe("Exception in DataMigration.deleteListObjectTypeEntryInSPChangeTokens(): "+LogWriter.getStackTrace(e));
        }
    }
}
