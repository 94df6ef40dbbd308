package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.GeneralUtil;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer  {

    /**
     * Returns null if the query fails, "" when the step row has no MESSAGE, and otherwise the
     * stored JSON array flattened by parseJSONToString.
     */
    public static String getBackupStepsMessages(Long backupOperationId, Long siteId) {
        String backupMessage = null;
        try {
            SelectQuery query= new SelectQueryImpl(Table.getTable("RMPSPBackupSteps"));
            query.addSelectColumn(new Column("RMPSPBackupSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupSteps","SITE_ID"), siteId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupSteps","BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            // Only the first matching row is read, so one step row is expected per site and backup
            // operation.
            Row row = obj.getFirstRow("RMPSPBackupSteps");
            backupMessage = row.get("MESSAGE") != null ? parseJSONToString(new JSONArray(row.get("MESSAGE").toString())) : "";
        } catch (DataAccessException ex) {
            LogWriter.sharepoint.severe("\"Exception in getBackupStepsMessages - " + siteId + " : " + LogWriter.getStackTrace(ex));
        }
        return backupMessage;
    }

    /**
     * Records, for each enabled policy tied to a backup, which sites in siteDobj match its
     * criteria, for example "[101, 102]" under that policy's audit entry from policyVsAudit.
     */
    public static void addAutomatedBackupJobs(DataObject siteDobj, long spAccountId, HashMap<Long, Long> policyVsAudit) throws Exception {
        JSONObject params = new JSONObject();
        params.put("accountId", spAccountId);
        // Module 2 selects the backup automation settings for this account.
        params.put("moduleId", 2L);
        JSONArray policies = getBackupAutomationSettings(params).getJSONArray("SETTINGS");
        for(int policyIndex = 0; policyIndex < policies.length(); policyIndex++) {
            JSONObject policy = policies.getJSONObject(policyIndex);
            // Disabled policies and policies with BACKUP_ID -1 (no backup job) are skipped
            // entirely and get no status update.
            if((boolean) policy.get("IS_ENABLED") && policy.getLong("BACKUP_ID") != -1L) {
                List<Long> filteredSites = new ArrayList<>();
                JSONObject filterParams = new JSONObject();
                filterParams.put("SP_ACCOUNT_ID", spAccountId);
                filterParams.put("CRITERIAS", policy.getJSONArray("CRITERIAS"));
                // The criteria are applied to the rows already in siteDobj, not to a fresh
                // database query.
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

    /**
     * Returns true when a failure occurs, so callers treat the site as already present rather than
     * as absent.
     */
    public static boolean isSiteInBackupObjects(long siteId){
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
     * is logged and null is returned. An empty list also ends up returning null, because there is
     * no criteria to combine with the account filter.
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
                String columnName = AutomationSettingsUtil.getColumnName(condition.getString("FIELD"));
                int fieldMatchingCriteria = condition.getInt("FIELD_MATCHING_CRITERIA");
                // FIELD_VALUE is URL-decoded as UTF-8 before it is escaped for the pattern cases.
                String fieldValue = URLDecoder.decode(GeneralUtil.replaceChar(condition,"FIELD_VALUE"), "UTF-8");
                // FIELD_MATCHING_CRITERIA values: 0 starts with, 1 ends with, 2 contains, 3 does
                // not contain, 4 in, 5 not in, 7 and 8 are an explicit site list in or not in, and
                // 9 matches every site.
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
                            // SELECTED_SITES_ID holds the parent sites. The filter then runs on
                            // their child SITE_IDs, not on the PARENT_GUID column.
                            List<Long> sitesList = getChildSitesGuid(condition.getJSONArray("SELECTED_SITES_ID"));
                            filterCriteria = new Criteria(new Column("RMPSPSites","SITE_ID"), sitesList.toArray(new Long[sitesList.size()]), QueryConstants.IN);
                            break;
                        }
                        // For other columns, the in and not-in cases take FIELD_VALUE as a list of
                        // site type codes.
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
                        // No site has SITE_ID -1, so this matches every site.
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
                        break;
                    case 7:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(condition.getJSONArray("SELECTED_SITES_ID")), QueryConstants.IN);
                        break;
                    case 8:
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(condition.getJSONArray("SELECTED_SITES_ID")), QueryConstants.NOT_IN);
                        break;
                    default:
                        // An unknown matching code matches no site at all, because it requires
                        // SITE_ID to equal -1.
                        filterCriteria = new Criteria(new Column("RMPSPSites", "SITE_ID"),Integer.valueOf(-1), QueryConstants.EQUAL);
                }
                // 0 joins with AND, 1 with OR, anything else with AND NOT
                if (criteria == null) {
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
            // Inversion happens before the account and deleted-site filters are added. Inverted
            // results therefore still exclude other accounts and deleted sites.
            if (invertCriteria) {
                criteria = criteria.negate();
            }
            criteria = criteria.and(new Criteria(new Column("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(new Column("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
        } catch(Exception e) {
            LogWriter.sharepoint.severe("Exception Occurred while getting sharepoint Sites Filter Criteria :"+e);
        }
        return criteria;
    }

    /**
     * Checks for an existing link first, so repeated calls do not insert duplicate policy and site
     * pairs.
     */
    public static void insertSharePointPolicyVsSite(long siteId, long policyId){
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

    /**
     * When a row for this site and backup job already exists, it is only marked as not deleted and
     * the isDeleted argument is ignored. isDeleted applies only to newly inserted rows.
     */
    public static void createSPBackupObjects(long siteId, boolean isDeleted, long backupId){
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

    /**
     * Returns false both when no link exists and when the lookup fails.
     */
    public static boolean isSiteAssociatedWithSharePointPolicy(long siteId, long policyId){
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

    /**
     * Backup objects are only flagged as deleted, but their policy links are removed outright. The
     * two updates are separate calls, so the first may succeed even if the second fails.
     */
    public static void deleteSitesFromSPBackupObjects(List<Long> siteIds) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupObjects");
        updateQuery.setUpdateColumn("IS_DELETED", true);
        Criteria criteria =  new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteIds.toArray(), QueryConstants.IN);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
        deleteSitesFromPolicyVsSites(siteIds);
    }

    public static void deleteSitesFromPolicyVsSites(List<Long> siteIds) throws DataAccessException {
        Criteria criteria =  new Criteria(new Column("RMPSharePointPolicyVsSite", "SITE_ID"), siteIds.toArray(), QueryConstants.IN);
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Removes every site link for the given policy. Failures are logged, not thrown.
     */
    public static void deleteSitesFromPolicyVsSites(long policyId){
        try {
            Criteria criteria =  new Criteria(new Column("RMPSharePointPolicyVsSite", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e){
            LogWriter.sharepoint.severe("Exception Occurred while deleting sites associated with policy: " +e);
        }
    }

    /**
     * Matches job names that contain backupName. Returns an empty array when nothing matches or
     * the query fails.
     */
    public static Long[] getFilteredSharePointBackupIds(String backupName){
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

    /**
     * Lists the sites linked to the policy, including sites flagged as deleted. IS_DELETED is
     * reported so callers can tell them apart. Returns whatever was collected before any failure.
     */
    public static JSONArray getAssociatedSites(long policyId) {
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
                // Site type 0 is reported as SharePoint, and every other value as OneDrive.
                siteObject.put("SITE_TYPE", (Integer) row.get("SITE_TYPE") == 0 ? "SharePoint" : "OneDrive");
                siteObject.put("IS_DELETED",(boolean) row.get("IS_DELETED"));
                associatedSiteDetails.put(siteObject);
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Unable to get Associated Sites :" +e);
        }
        return associatedSiteDetails;
    }

    /**
     * SP_BACKUP_JOB_IDS_FORCE_VD is stored as a JSON array string of backup job ids. Returns false
     * on any read or parse failure.
     */
    public static boolean isBackupIdInSystemParams(Long backupId) {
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
            // Reached only when the id is absent, because a match returns earlier.
            LogWriter.sharepoint.severe("isBackupIdInSystemParams  isBackupIdPresent : " + isBackupIdPresent);
        }catch(Exception e){
            LogWriter.sharepoint.severe("Exception occured in SPBackupUtil.isBackupIdInSystemParams() : "+e);
        }
        return isBackupIdPresent;
    }

    /**
     * Synchronized because this is a read, modify and write of one system parameter. Concurrent
     * removals could otherwise overwrite each other's result.
     */
    public static synchronized void removeBackupIdInSystemParams(Long backupId) {
        int index = -1;
        try {
            JSONArray backupJobIds = new  JSONArray(GeneralUtil.getSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD").toString());

            if (!backupJobIds.isEmpty()) {
                for (int i = 0; i < backupJobIds.length(); i++) {
                    // Only the first matching entry is removed. A duplicate id would remain in the
                    // list.
                    if(backupId.compareTo(backupJobIds.getLong(i)) == 0) {
                        index = i;
                        break;
                    }
                }
                LogWriter.sharepoint.severe("removeBackupIdInSystemParams  index : "+index);
                // The parameter is written back only when something was actually removed.
                if (index >= 0) {
                    backupJobIds.remove(index);
                    GeneralUtil.setSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD",backupJobIds.toString());
                }
            }
        }catch(Exception e) {
            LogWriter.sharepoint.severe("Exception occured in SPBackupUtil.removeBackupIdInSystemParams() : " + e);
        }

    }
    /**
     * Synchronized on the class, like removeBackupIdInSystemParams, so the two never run at the
     * same time.
     */
    public static synchronized void deleteListObjectTypeEntryInSPChangeTokens(Long backupId,boolean removeAll ,List<Long> siteIds,List<Long> siteCollectionIds)
    {
        LogWriter.sharepoint.info("Deleteing LIST_PROPERTIES(4) AND LIST_ITEMS(8) change tokens from RMPSPCHANGETOKENS table for backupId = "+backupId + "  removeAll = "+removeAll);
        try{
            DeleteQuery deleteQuery=new DeleteQueryImpl("RMPSPChangeTokens");
            // Selects change tokens whose OBJECT_TYPE is the LIST_PROPERTIES_CT or LIST_ITEMS
            // ordinal, so reordering SPFileType changes which rows are deleted.
            Criteria criteria =  new Criteria(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"), SPConstants.SPFileType.LIST_PROPERTIES_CT.ordinal(), QueryConstants.EQUAL) .or(Column.getColumn("RMPSPChangeTokens","OBJECT_TYPE"), SPConstants.SPFileType.LIST_ITEMS.ordinal(), QueryConstants.EQUAL);
            // With removeAll set, or with either id list null, the narrowing step is skipped and
            // these token types are deleted for every backup job and site.
            if(!removeAll && siteIds != null && siteCollectionIds != null){
                // Narrows the delete to this backup job and to rows whose SITE_ID is in siteIds or
                // whose SITE_COLLECTION_ID is in siteCollectionIds.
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
