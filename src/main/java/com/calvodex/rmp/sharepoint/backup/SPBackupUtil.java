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

public class SPBackupUtil extends AbstractAutomationSettingsServer {


    @Override
    public void insertBackupVsAutoPolicy(long policyId, long spAccountId, long backupId) {
        try {
            Row sharepointBackupVsAutoPolicy = new Row("RMPSharePointBackupVsAutoPolicy");
            sharepointBackupVsAutoPolicy.set("POLICY_ID", policyId);
            sharepointBackupVsAutoPolicy.set("SP_ACCOUNT_ID", spAccountId);
            sharepointBackupVsAutoPolicy.set("BACKUP_ID", backupId);

            DataObject spBackupVsPolicyDobj = new WritableDataObject();
            spBackupVsPolicyDobj.addRow(sharepointBackupVsAutoPolicy);

            // Failures are logged and not rethrown, so the caller cannot tell whether the mapping
            // row was stored.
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
            // This runs before the query so that the default delete policy row for this account is
            // part of the result and the count.
            checkForDefaultDeletePolicy("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID", "rmp.automation.default_delete_policy", "rmp.automation.sharepoint.default_delete_policy.description", spAccountId);

            Persistence persistence = CommonUtil.getPersistence();
            int pageLimit = (automationParams.has("limit") == true) ? automationParams.getInt("limit") : -1;

            //Select Query to get BackupVsAutoPolicyDetails
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSharePointBackupVsAutoPolicy"));
            selectQuery.addSelectColumn(new Column("RMPSharePointBackupVsAutoPolicy", "*"));
            selectQuery.addSortColumn(new SortColumn("RMPSharePointBackupVsAutoPolicy", "POLICY_ID", true));

            Criteria selectCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), spAccountId, 0);

            if (automationParams.has("policy_name")) {
                Criteria policySearchCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "POLICY_ID"), AutomationSettingsUtil.getFilteredPolicyIds(automationParams.getString("policy_name")), 8);
                selectCriteria = selectCriteria.and(policySearchCriteria);

                // backup_job_name is read only when policy_name is present, and it must then
                // exist; if it is missing, getString throws and the method returns null. An empty
                // value means no filtering by backup job.
                if (!automationParams.getString("backup_job_name").equals("")) {
                    Criteria backupSearchCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), getFilteredSharePointBackupIds(automationParams.getString("backup_job_name")), 8);

                    selectCriteria = selectCriteria.and(backupSearchCriteria);
                }
            }
            selectQuery.setCriteria(selectCriteria);
            // Range 1 to -1 fetches every matching row, so recordCount below is the total across
            // all pages, taken before the page range is applied.
            selectQuery.setRange(new Range(1, -1));

            CustomViewRequest cvrequest = new CustomViewRequest(selectQuery);
            CustomViewManager viewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData vData = viewManager.getData(cvrequest);
            CVTableModel model = (CVTableModel) vData.getModel();
            int recordCount = model.getRowCount();

            if (automationParams.has("pageNo")) {
                // pageNo counts from zero and the range start counts from one: pageNo 2 with limit
                // 10 starts at row 21.
                int startIndx = (automationParams.getInt("pageNo") * pageLimit) + 1;
                selectQuery.setRange(new Range(startIndx, pageLimit));
            }

            DataObject spBackupVsPolicyDobj = persistence.get(selectQuery);
            Iterator backupVsPolicyItr = spBackupVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
            JSONArray backupVsAutoPolicyJsonArray = new JSONArray();

            while (backupVsPolicyItr.hasNext()) {
                Row row = (Row) backupVsPolicyItr.next();
                long policyId = (long) row.get("POLICY_ID");
                // A row with no BACKUP_ID is the default delete policy, reported with its own
                // details and without a site list.
                if (row.get("BACKUP_ID") == null) {
                    backupVsAutoPolicyJsonArray.put(getDefaultDeletePolicyDetails(policyId));
                    continue;
                }
                long backupId = (long) row.get("BACKUP_ID");
                JSONObject siteAutomationDetails = getAutomationPolicyDetails(policyId, backupId, getSharePointBackupScheduleName(backupId));
                siteAutomationDetails.put("SITES", getAssociatedSites(policyId));

                backupVsAutoPolicyJsonArray.put(siteAutomationDetails);

            }
            response = new JSONObject();
            response.put("SETTINGS", backupVsAutoPolicyJsonArray);
            response.put("POLICY_COUNT", recordCount);

        } catch (Exception ex) {
            response = null;
            LogWriter.sharepoint.severe("Unable to get SharePointBackupAutomationSettings " + ex);
        }
        return response;
    }

    @Override
    public void runAutomationPolicy(long policyId, long backupId, long spAccountId) {

        try {
            JSONObject automationSettingsJSON = getAutomationPolicyDetails(policyId, backupId, "");
            // A disabled policy returns before any audit or automation-audit row is written.
            if (automationSettingsJSON.getBoolean("IS_ENABLED") == false) {
                return;
            }
            String spName = SPConfigurationServer.getSPAccountDetails(spAccountId, false).getString("TENANT_NAME");
            // The audit entry starts as Failed and is set to Success only at the end. Any
            // exception in between leaves it as Failed.
            long auditId = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId) + " (" + spName + ")", 103, "Failed");
            long backupAutomationAuditId = AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 2L);
            JSONObject filterParameters = new JSONObject();
            filterParameters.put("SP_ACCOUNT_ID", spAccountId);
            filterParameters.put("CRITERIAS", automationSettingsJSON.getJSONArray("CRITERIAS"));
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
            // Backup objects and policy-site links are created only when both the SharePoint and
            // the OneDrive checks pass. If either fails, nothing is added and only the status text
            // records how many more licenses are needed.
            if (spLicense.getBoolean("SUCCESS") && onedriveLicense.getBoolean("SUCCESS")) {
                AutomationSettingsUtil.updateLastRunStatus(policyId, true);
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
            // This merges the two lists only after the loops so the status lists every matched
            // site. It changes sharePointSites itself, so the list must not be reused as
            // SharePoint-only after this line.
            sharePointSites.addAll(oneDriveSites);
            AutomationSettingsUtil.updateAutomationPolicyStatus(backupAutomationAuditId, status, sharePointSites.toString(), "-");
            // The settings audit is marked Success even when the license check failed. That
            // outcome is kept in the last-run status and the policy status text.
            RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception Occurred while running Automation Policy for Enumerated Sites: " + ex);
        }
    }

    @Override
    public long insertAuditDetails(long spAccountId, long policyId, int actionType, String status) {
        try {
            String spName = SPConfigurationServer.getSPAccountDetails(spAccountId, false).getString("TENANT_NAME");
            return SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId) + " (" + spName + ")", actionType, "Failed");
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception While inserting AuditDetails +[" + actionType + "]: " + ex);
            // -1 tells the caller that no audit entry was created.
            return -1;
        }
    }

    @Override
    public void deleteItemsAssociatedWithPolicy(long policyId) {
        deleteSitesFromPolicyVsSites(policyId);
    }

    /**
     * Returns null when any lookup fails, including a policy with no row. Callers that dereference
     * the result end up in their own catch block.
     */
    public static JSONObject getAutomationPolicyDetails(long policyId, long backupId, String jobName) {
        try {
            Criteria selectCriteria;

            Persistence persistence = CommonUtil.getPersistence();

            JSONObject policyObj = new JSONObject();

            selectCriteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), policyId, 0);
            DataObject dataObject = persistence.get("RMPBackupAutomationPolicy", selectCriteria);

            Row policyRow = dataObject.getFirstRow("RMPBackupAutomationPolicy");
            policyObj.put("POLICY_NAME", policyRow.get("POLICY_NAME").toString());
            policyObj.put("DESCRIPTION", policyRow.get("DESCRIPTION").toString());
            policyObj.put("POLICY_ID", policyId);
            policyObj.put("BACKUP_ID", backupId);
            policyObj.put("BACKUP_JOB_NAME", jobName);
            policyObj.put("LAST_RUN_STATUS", policyRow.get("LAST_RUN_STATUS").toString());
            policyObj.put("IS_ENABLED", (boolean) policyRow.get("IS_ENABLED"));
            policyObj.put("IS_RUN_POLICY", (boolean) policyRow.get("IS_RUN_POLICY"));
            JSONArray criteriasObj = new JSONArray();
            selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionDetails", "POLICY_ID"), policyId, 0);
            dataObject = persistence.get("RMPBackupAutomationConditionDetails", selectCriteria);

            Iterator conitr = dataObject.getRows("RMPBackupAutomationConditionDetails");
            while (conitr.hasNext()) {
                JSONObject condition = new JSONObject();

                Row conRow = (Row) conitr.next();
                long conditionId = (long) conRow.get("CONDITION_ID");
                long fieldId = (long) conRow.get("FIELD_ID");

                selectCriteria = new Criteria(new Column("RMPBackupAutomationFields", "FIELD_ID"), fieldId, 0);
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
                if (isMultiValued) {
                    selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionMultiValues", "CONDITION_ID"), conditionId, 0);
                    dataObject = persistence.get("RMPBackupAutomationConditionMultiValues", selectCriteria);
                    // Only the first multi-value row is read, so the whole value must be stored in
                    // that single row.
                    Row row2 = dataObject.getFirstRow("RMPBackupAutomationConditionMultiValues");
                    value = row2.get("VALUE").toString();
                } else {
                    selectCriteria = new Criteria(new Column("RMPBackupAutomationConditionSingleValues", "CONDITION_ID"), conditionId, 0);
                    dataObject = persistence.get("RMPBackupAutomationConditionSingleValues", selectCriteria);
                    Row row3 = dataObject.getFirstRow("RMPBackupAutomationConditionSingleValues");
                    value = row3.get("VALUE").toString();
                }
                condition.put("FIELD_KEY", row1.get("FIELD_NAME").toString());
                condition.put("CONDITION_MATCHING_CRITERIA", conditionMatchingCriteria);
                condition.put("FIELD", key);
                condition.put("FIELD_MATCHING_CRITERIA", fieldMatchingCriteria);
                condition.put("PROCESSING_ORDER", processingOrder);
                // For site fields, the stored value is a JSON array of site ids. The ids are kept
                // in SELECTED_SITES_ID, and FIELD_VALUE becomes the titles joined by commas, e.g.
                // ids [5,9] with titles A and B give "A,B".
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

            JSONObject params = new JSONObject();
            params.put("accountId", spAccountId);
            params.put("moduleId", 2l);

            JSONObject backupPolicySettings = getBackupAutomationSettings(params);
            JSONArray policyJsonArray = backupPolicySettings.getJSONArray("SETTINGS");

            for (int i = 0; i < policyJsonArray.length(); i++) {

                JSONObject policyJSON = policyJsonArray.getJSONObject(i);
                long policyId = policyJSON.getLong("POLICY_ID");
                long backupId = policyJSON.getLong("BACKUP_ID");
                // Disabled policies and entries whose BACKUP_ID is -1 are skipped.
                if (((boolean) policyJSON.get("IS_ENABLED") && (policyJSON.getLong("BACKUP_ID")) != -1)) {
                    JSONObject filterParameters = new JSONObject();
                    filterParameters.put("SP_ACCOUNT_ID", spAccountId);

                    filterParameters.put("CRITERIAS", policyJSON.getJSONArray("CRITERIAS"));
                    //Filter - under criteria Building
                    Criteria filterCriteria = getFilterCriteria(filterParameters, false);
                    Criteria sitesCriteria = new Criteria(new Column("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, 0);
                    // All sites of the account are loaded once, and the policy filter is then
                    // applied in memory to those rows.
                    DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites", sitesCriteria);
                    List<Long> sitesId = new ArrayList<>();
                    Iterator rowItr = siteDobj.getRows("RMPSPSites", filterCriteria);
                    while (rowItr.hasNext()) {
                        Row row = (Row) rowItr.next();
                        long siteId = (long) row.get("SITE_ID");
                        sitesId.add(siteId);
                    }

                    // policyVsAudit must hold an audit id for every enabled policy that has a
                    // backup, since the same lookup is used for the status, the additions and the
                    // removals.
                    AutomationSettingsUtil.updateAutomationPolicyStatus(policyVsAudit.get(policyId), "-", sitesId.toString(), "-");

                    //Add sites
                    addSitesToBackupObjects(spAccountId, backupId, policyVsAudit.get(policyId), policyId);
                    //Remove sites
                    if ((boolean) policyJSON.get("IS_RUN_POLICY")) {
                        // The second criteria, built with true, selects the automated objects to
                        // remove. Removal happens only for policies with IS_RUN_POLICY set, after
                        // the additions above.
                        Criteria removeCriteria = getFilterCriteria(filterParameters, true);
                        removeAutomatedBackupObjects(backupId, removeCriteria, policyVsAudit.get(policyId));
                    }
                }
            }

        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception Occurred While runAutomationPolicyFilter: " + ex);
        }

    }

}
