package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer {

    /**
     * Returns two arrays. ALL_BACKED_UP_SITES holds only the backed-up descendants of siteGuid.
     * BACKED_UP_SITES_IN_TREE_STRUCTURE is rooted at siteGuid and also holds any not-backed-up
     * sites in between that are needed to link the tree.
     */
    public static JSONObject getBackedUpSubSitesRecursively(long spAccountId, long backupJobId, long siteCollectionId, String siteGuid, String siteUrl) throws JSONException, DataAccessException {
        JSONObject retVal = new JSONObject();
        List<JSONObject> allSitesDetails = getAllSitesDetails(spAccountId);
        List<Long> allSubSitesIds = new ArrayList<>();
        SPBackupUtil.getSubSitesRecursively(allSitesDetails, siteCollectionId, siteGuid, allSubSitesIds);
        JSONObject params = new JSONObject();
        params.put("spAccountId", spAccountId);
        params.put("backupJobId", backupJobId);
        params.put("doNotApplyRange", true);
        params.put("type", -1);
        // Operator 8 builds a list match on SITE_ID against every descendant id. If siteGuid has
        // no subsites, this list is empty.
        Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), allSubSitesIds.toArray(new Long[0]), 8);
        JSONArray backedUpSites = SPBackupUtil.getBackedUpSitesByBackupJob(params, criteria, false).getJSONArray("SITES");

        // Copied through a string so that ALL_BACKED_UP_SITES does not change when filler sites
        // are appended to backedUpSites below, or when buildSitesTree adds CHILDREN to its
        // entries.
        retVal.put("ALL_BACKED_UP_SITES", new JSONArray(backedUpSites.toString()));
        JSONArray sitesToBeRetrieved = new JSONArray();
        for (int index = 0; index < backedUpSites.length(); index++) {
            JSONObject existingSiteInfo = backedUpSites.getJSONObject(index);
            if (existingSiteInfo.has("PARENT_GUID")) {
                String parentGuid = existingSiteInfo.getString("PARENT_GUID");
                // siteGuid is passed as the stopping point, so no ancestor above the requested
                // site is added.
                SPBackupUtil.getParentSitesRecursively(parentGuid, siteCollectionId, sitesToBeRetrieved, allSitesDetails, backedUpSites, siteGuid);
            }
        }
        // Builds (GUID = g1 AND collection = c1) OR (GUID = g2 AND collection = c2) ... The pairs
        // are needed because the same GUID can appear in more than one site collection.
        Criteria guidAndSiteCollectionIdsCriteria = null;
        for (int index = 0; index < sitesToBeRetrieved.length(); index++) {
            JSONObject siteInfo = sitesToBeRetrieved.getJSONObject(index);
            Criteria guidCriteria = new Criteria(Column.getColumn("RMPSPSites", "GUID"), siteInfo.getString("GUID"), 0);
            Criteria siteCollectionIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteInfo.getLong("SITE_COLLECTION_ID"), 0);
            if (guidAndSiteCollectionIdsCriteria == null) {
                guidAndSiteCollectionIdsCriteria = guidCriteria.and(siteCollectionIdCriteria);
            } else {
                guidAndSiteCollectionIdsCriteria = guidAndSiteCollectionIdsCriteria.or(guidCriteria.and(siteCollectionIdCriteria));
            }
        }
        // The query only runs when there is at least one pair. Passing a null criteria would load
        // every site of the account.
        if (sitesToBeRetrieved.length() > 0) {
            getSitesDetailsByCriteria(backedUpSites, guidAndSiteCollectionIdsCriteria, spAccountId);
        }
        retVal.put("BACKED_UP_SITES_IN_TREE_STRUCTURE", buildSitesTree(backedUpSites, siteCollectionId, siteGuid, false));
        return retVal;
    }

    /**
     * Builds the nested list of every site whose PARENT_GUID matches parentGUID ignoring case,
     * then recurses on each one's GUID. A null parentGUID selects only sites that have no
     * PARENT_GUID, which are the roots. A siteCollectionID of -1 matches every collection on the
     * first level only; deeper levels use the child's own collection. Entries are changed in
     * place, so CHILDREN is added to the objects held in backedUpSites. Each level rescans the
     * whole array, so the cost grows as sites times tree depth.
     */
    private static JSONArray buildSitesTree(JSONArray backedUpSites, long siteCollectionID, String parentGUID, boolean forUITreeView) throws JSONException {
        JSONArray sitesList = new JSONArray();
        for (int index = 0; index < backedUpSites.length(); index++) {
            JSONObject siteInfo = backedUpSites.getJSONObject(index);
            if (siteCollectionID == -1 || siteInfo.getLong("SITE_COLLECTION_ID") == siteCollectionID) {
                if ((parentGUID == null && !siteInfo.has("PARENT_GUID"))
                        || (siteInfo.has("PARENT_GUID") && siteInfo.getString("PARENT_GUID").equalsIgnoreCase(parentGUID))) {
                    sitesList.put(siteInfo);
                    // The subsites are built first, because in UI mode their count decides
                    // HAS_CHILDREN on the "Subsites" node.
                    JSONArray subsites = buildSitesTree(backedUpSites, siteInfo.getLong("SITE_COLLECTION_ID"), siteInfo.getString("GUID"), forUITreeView);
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
                        // Filler sites added by getSitesDetailsByCriteria carry 0 for both ids, so
                        // their "Contents" node shows no children and is never expanded.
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

    /**
     * Same gap-filling as getBackedUpSubSitesRecursively, but across all site collections with no
     * upper stop, then built into the UI node shape starting from the root sites.
     */
    private static JSONArray processSitesForTreeView(long spAccountId, JSONArray backedUpSites) throws JSONException, DataAccessException {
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
                Criteria guidCriteria = new Criteria(Column.getColumn("RMPSPSites", "GUID"), siteInfo.getString("GUID"), 0);
                Criteria siteCollectionIdCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteInfo.getLong("SITE_COLLECTION_ID"), 0);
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
        for (int index = 0; index < siteGuidVsSiteCollectionIds.length(); index++) {
            JSONObject jsonObject = siteGuidVsSiteCollectionIds.getJSONObject(index);
            if (jsonObject.getString("GUID").equalsIgnoreCase(siteGuid) && jsonObject.getLong("SITE_COLLECTION_ID") == siteCollectionId) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject getEntryByGuidAndSiteCollectionId(List<JSONObject> dbSitesInfo, String guid, long siteCollectionId) throws JSONException {
        for (JSONObject dbSiteInfo : dbSitesInfo) {
            if (dbSiteInfo.getLong("SITE_COLLECTION_ID") == siteCollectionId && dbSiteInfo.getString("GUID").equalsIgnoreCase(guid)) {
                return dbSiteInfo;
            }
        }
        return null;
    }

    private static void addEntry(JSONArray sitesToBeRetrieved, String parentGuid, long parentSiteCollectionId) throws JSONException {
        sitesToBeRetrieved.put(new JSONObject().put("GUID", parentGuid).put("SITE_COLLECTION_ID", parentSiteCollectionId));
    }

    /**
     * Depth-first walk over the in-memory site list that collects the SITE_ID of every descendant
     * of parentSiteGuid in one site collection. The starting site itself is not added. An
     * exception stops the walk but is only logged, so the caller gets whatever ids were collected
     * up to that point.
     */
    private static void getSubSitesRecursively(List<JSONObject> allSitesDetails, long siteCollectionId, String parentSiteGuid, List<Long> subSitesIds) {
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

    /**
     * Adds every ancestor of a site, from its parent upward, that is neither among the backed-up
     * sites nor already queued, so the tree can show a path down to it. Each ancestor is queued at
     * most once. Climbing stops at topLevelParentGuid, or at the first GUID that is not in
     * dbSitesInfo. A null topLevelParentGuid never matches, so the climb goes on to the root.
     */
    private static void getParentSitesRecursively(String parentGuid, long parentSiteCollectionId, JSONArray sitesToBeRetrieved, List<JSONObject> dbSitesInfo, JSONArray backedUpSiteJSONs, String topLevelParentGuid) throws JSONException {
        // This check comes before the lookup so that the requested root site and anything above it
        // are never added as fillers.
        if(parentGuid.equalsIgnoreCase(topLevelParentGuid)) {
            return;
        }
        JSONObject parentSiteInfo = getEntryByGuidAndSiteCollectionId(dbSitesInfo, parentGuid, parentSiteCollectionId);
        if (parentSiteInfo != null) {
            // Sites that are already backed up keep their own backup data. Checking both arrays
            // stops the same parent from being queued twice when several children share it.
            if (!entryAlreadyExists(backedUpSiteJSONs, parentGuid, parentSiteCollectionId) && !entryAlreadyExists(sitesToBeRetrieved, parentGuid, parentSiteCollectionId)) {
                SPBackupUtil.addEntry(sitesToBeRetrieved, parentGuid, parentSiteCollectionId);
            }
            // The climb stays inside parentSiteCollectionId. A parent GUID is only ever looked up
            // in the same site collection as its child.
            if (parentSiteInfo.has("PARENT_GUID")) {
                SPBackupUtil.getParentSitesRecursively(parentSiteInfo.getString("PARENT_GUID"), parentSiteCollectionId, sitesToBeRetrieved, dbSitesInfo, backedUpSiteJSONs, topLevelParentGuid);
            }
        }
    }

    /**
     * Appends the matching sites to existingSites as filler entries. Their BACKUP_OPERATION_ID and
     * BACKUP_ID are set to 0 to mark that they have no backup. The rows are always limited to
     * accountId.
     */
    private static void getSitesDetailsByCriteria(JSONArray existingSites, Criteria criteria, long accountId) throws DataAccessException, JSONException {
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
        Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, 0);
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
            // buildSitesTree reads these two values with getLong, so they must be present even
            // though there is no backup.
            sitesInfo.put("BACKUP_OPERATION_ID", 0L);
            sitesInfo.put("BACKUP_ID", 0L);
            sitesInfo.put("LANGUAGE", row.get("LANGUAGE"));
            sitesInfo.put("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
            sitesInfo.put("URL", row.get("SITE_URL"));
            sitesInfo.put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"));
            existingSites.put(sitesInfo);
        }
    }

    /**
     * Loads only the id and parent links of every site in the account. Both tree walks run in
     * memory against this list instead of querying once per level.
     */
    private static List<JSONObject> getAllSitesDetails(long accountId) throws DataAccessException, JSONException {
        List<JSONObject> guidVsParentSiteInfo = new ArrayList<>();
        SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
        Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, 0);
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

    /**
     * Builds "spdata/<jobId>/<siteCollectionId>/" using the platform separator. For example, job 5
     * and collection 12 give spdata/5/12/ on Unix.
     */
    public static String buildSPDataPath(long backupJobId, long siteCollectionId) {
        return "spdata" + File.separator + backupJobId + File.separator + siteCollectionId + File.separator;
    }

    public static String buildSPDataPath(long backupJobId, long siteCollectionId, long webId) {
        return buildSPDataPath(backupJobId, siteCollectionId) + webId + File.separator;
    }

    /**
     * The counter name gets ".dat" added, so a name of "c" gives spdata/5/12/c.dat.
     */
    public static String buildSPFilePath(long backupJobId, long siteCollectionId, String counterFilePath) {
        return buildSPDataPath(backupJobId, siteCollectionId) + counterFilePath + ".dat";
    }

    public static String buildSPFilePath(long backupJobId, long siteCollectionId, long webId, String counterFilePath) {
        return buildSPDataPath(backupJobId, siteCollectionId, webId) + counterFilePath + ".dat";
    }

    /**
     * Counts jobs that are running, in queue, or waiting for a repository change, and not deleted.
     * The result is {"count": n}, or null on any error, so callers must handle a null return.
     */
    public static JSONObject getActiveBackupsCount(Long accountId) {
        try {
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
                    SPConstants.BackupJobStatus.RUNNING.getId(), 0);

            Criteria inQueueCrit = new Criteria(
                    Column.getColumn("RMPSPBackupJobs", "STATUS"),
                    SPConstants.BackupJobStatus.IN_QUEUE.getId(), 0);

            Criteria changeRepoQueueCrit = new Criteria(
                    Column.getColumn("RMPSPBackupJobs", "STATUS"),
                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), 0);

            // The three status checks are ORed together before IS_DELETED is ANDed on, so the
            // deleted filter applies to all three states.
            runningCrit = runningCrit.or(inQueueCrit.or(changeRepoQueueCrit));

            runningCrit = runningCrit
                    .and(new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"),
                            false, 0));

            // an account id of -1 means no account filter
            if (accountId.longValue() != -1L) {
                runningCrit = runningCrit.and(new Criteria(
                        Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"),
                        accountId, 0));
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

}
