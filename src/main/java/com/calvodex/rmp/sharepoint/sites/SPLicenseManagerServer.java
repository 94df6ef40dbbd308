/*
 * Works out SharePoint and OneDrive license usage and releases sites from backup. Subscription
 * counts come from LicenseUtil. Usage is the number of distinct, non-deleted sites that have
 * backup objects, found by joining RMPSPBackupObjects to RMPSPSites, RMPSPBackupJobs and
 * SCHEDULED_TASK and filtering with getSiteInactiveCriteria. Unmanaging goes through manageSites.
 * It removes the sites' backup-object and policy rows on the calling thread. A background thread
 * then cancels running operations, deletes repository data through deleteBackupData, clears index
 * documents and marks backup steps failed. getSitesLM lists the same counted sites one page at a
 * time.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method builds its own queries and opens its own
 * connections, so calls can be made in any order.
 */
public class SPLicenseManagerServer
{
    /**
     * Combines the licensed-site count over all tenants with the summed subscription count. On any
     * exception the failure is logged and the object is returned with only the keys put before the
     * failure.
     */
    public static JSONObject getLicenseDetails()
    {
        JSONObject licenseDetails = new JSONObject();
        try
        {
            int totalLicensedSites = 0;
            totalLicensedSites = getLicensedSitesCountByTenant((Criteria) null);
            int subscriptionCount = getSubscriptionCount();
            // A subscription count of -1 is passed through unchanged; otherwise, for example, 50
            // subscriptions and 12 licensed sites give 38 remaining.
            int remainingLicenseCount = (subscriptionCount == -1) ? subscriptionCount : subscriptionCount - totalLicensedSites;

            licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
            licenseDetails.put("TOTAL_LICENSED_SITES", totalLicensedSites);
            licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
            licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
        } catch (Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in getting license details : " + LogWriter.getStackTrace(ex));
        }
        return licenseDetails;
    }

    /**
     * Adds the SharePoint and OneDrive subscription counts, e.g. 20 + 30 = 50, but returns -1 as
     * soon as either of them is -1.
     */
    public static int getSubscriptionCount()
    {
        int sp = LicenseUtil.licenseSubscriptionCount(Environment.sharepoint);
        int od = LicenseUtil.licenseSubscriptionCount(Environment.onedrive);
        if (sp != -1 && od != -1)
        {
            return sp + od;
        }
        return -1;
    }

    private static Criteria getSitesCriteria(String columnName, Object columnValue)
    {
        return new Criteria(Column.getColumn("RMPSPSites", columnName), columnValue, 0); //directly proving columName as for All site queries in return another criteria is not required.
    }

    /**
     * Filters by the enum ordinal, so the SITE_TYPE values stored in RMPSPSites must follow the
     * declaration order of SPConstants.SiteType.
     */
    public static int getLicensedSitesCount(SPConstants.SiteType siteType)
    {
        Criteria criteria = getSitesCriteria("SITE_TYPE", siteType.ordinal());
        return getLicensedSitesCountByTenant(criteria);
    }

    /*    total sites count    */
    public static int getSitesCountByTenant(long accountId) throws Exception
    {
        // Counts every non-deleted site of the account from RMPSPSites alone, whether or not it
        // has backup objects, unlike getLicensedSitesCountByTenant.
        return (getSitesCountInternal(getSitesCriteria("SP_ACCOUNT_ID", accountId).and(getSitesCriteria("IS_DELETED", false))));
    }

    /*    total sites count    */
    public static int getSitesCountByTenant(long accountId, SPConstants.SiteType siteType) throws Exception
    {
        Criteria criteria = getSitesCriteria("SP_ACCOUNT_ID", accountId).and(getSitesCriteria("SITE_TYPE", siteType.ordinal()).and(getSitesCriteria("IS_DELETED", false)));
        return (getSitesCountInternal(criteria));
    }

    /**
     * Loads all matching rows into a DataObject and counts them there, so the cost grows with the
     * number of sites; a null criteria counts the whole table.
     */
    public static int getSitesCountInternal(Criteria criteria) throws Exception
    {
        SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
        if (criteria != null)
        {
            siteQuery.setCriteria(criteria);
        }
        DataObject dObj = CommonUtil.getPersistence().get(siteQuery);
        int count = dObj.size("RMPSPSites");
        // A size of -1 from the DataObject is reported as 0, so callers never see a negative
        // count.
        count = (count == -1) ? 0 : count;
        return count;
    }

    /*
    *Used to get sites whose backup is active and are listed in LM
    * */
    public static int getLicensedSitesCountByTenant(Criteria criteria)
    {
        // Any passed criteria must refer only to tables in this join, such as RMPSPSites; the
        // SITE_TYPE filter from getLicensedSitesCount is one example.
        Connection connection = null;
        DataSet dataSet = null;
        Integer count = 0;
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));

            Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), 0);
            Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, 2);
            query.addJoin(join);


            // The non-deleted-site condition is always added, so a null argument counts the
            // non-deleted sites of every tenant and type.
            if (criteria != null)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, 0));
            else
                criteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, 0);

            cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
            join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, 2);
            query.addJoin(join);

            // SCHEDULED_TASK is joined with a different join type from the other two tables
            // because getSiteInactiveCriteria reads its ADMIN_STATUS column.
            cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), 0);
            join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, 1);
            query.addJoin(join);

            criteria = criteria.and(getSiteInactiveCriteria());
            query.setCriteria(criteria);

            // Counts distinct SITE_IDs, so a site that appears in several backup jobs adds only
            // one license.
            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID").distinct().count());
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            // The aggregate yields one row, and the loop keeps its value; if the query throws, the
            // method logs the error and returns 0.
            while (dataSet.next())
            {
                count = dataSet.getAsLong(1).intValue();
            }
        } catch (Exception e)
        {
            LogWriter.sharepoint.severe("Exception in getting sites count for tenantId : " + LogWriter.getStackTrace(e));
        } finally
        {
            // The data set is closed before its connection, and a failure while closing is only
            // logged, so the count is still returned.
            try
            {
                if (dataSet != null && !dataSet.isClosed())
                {
                    dataSet.close();
                }
                if (connection != null && !connection.isClosed())
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LogWriter.sharepoint.severe("Exception in closing Dataset and Connection : " + LogWriter.getStackTrace(e));
            }
        }
        return count;
    }

    /**
     * The order of steps matters. Site ids and their configured schedules are read before the
     * RMPSPBackupObjects rows are deleted. The backup-object and policy rows are removed on the
     * calling thread. The slower cleanup runs on the spawned thread. Exceptions from the
     * synchronous part reach the caller; exceptions from the thread are only logged.
     */
    private static void manageSites(Criteria siteCriteria, boolean isUpdateByUser) throws Exception
    {
        LogWriter.sharepoint.info("manageSites() called...");
        try
        {
            HashMap<Long, ArrayList<Long>> backupIdsMap = new HashMap<Long, ArrayList<Long>>();
            // The date is formatted once, at call time, and later stored in the step message, so
            // every site gets the same date even if the thread runs later.
            String dateString = new SimpleDateFormat("MMM-dd-yyyy").format(new Date());

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
            query.setCriteria(siteCriteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            ArrayList<Long> siteIds = new ArrayList<Long>();
            ArrayList<Long> siteCollIds = new ArrayList<Long>();

            if (!dataObject.isEmpty())
            {
                Iterator rows = dataObject.getRows("RMPSPSites");
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    long siteId = (long) row.get("SITE_ID");
                    long siteCollId = (long) row.get("SITE_COLLECTION_ID");

                    siteIds.add(siteId);
                    siteCollIds.add(siteCollId);
                    // Schedules are looked up now and kept per site in backupIdsMap, because the
                    // thread reads them only after this method has deleted the backup-object rows.
                    ArrayList<Long> backupIds = SPBackupUtil.getSiteConfiguredSchedules(siteId);
                    backupIdsMap.put(siteId, backupIds);
                }
            }

            // Removes every backup-object row of the selected sites, which takes them out of the
            // licensed counts as soon as this call returns.
            Criteria deleteCriteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), siteIds.toArray(), 8);
            CommonUtil.getPersistence().delete(deleteCriteria);

            // The thread works on the lists and map built above, which nothing else changes after
            // start(). One exception ends processing of all remaining sites.
            Thread th = new Thread()
            {
                public void run()
                {
                    LogWriter.sharepoint.info("manageSites run() called...");
                    try
                    {
                        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
                        //for deleting ongoing operations
                        for (int i = 0; i < siteIds.size(); i++)
                        {
                            // Per-site cleanup happens only for user-initiated calls; with
                            // isUpdateByUser false, as in the free-edition path, the loop does
                            // nothing for each site.
                            if (isUpdateByUser)
                            {
                                if (SiteManager.getSiteManager().getSite(siteIds.get(i)) != null)
                                {
                                    LogWriter.sharepoint.info("deleteOngoingOperations() called for siteId: " + siteIds.get(i));
                                    SiteManager.getSiteManager().getSite(siteIds.get(i)).deleteOngoingOperations(resourceBundle.getString("rmp.sharepoint.backup.site_unlicensed_msg"));
                                    LogWriter.sharepoint.info("deleteOngoingOperations() completed for siteId: " + siteIds.get(i));
                                }
                                boolean isBackupDataDeleted = true;
                                //deleting backup data
                                ArrayList<Long> backupIds = backupIdsMap.get(siteIds.get(i));
                                // A null schedule list for a site throws here, and the outer catch
                                // then ends the thread for the remaining sites as well.
                                for (Long backupId : backupIds)
                                {
                                    // A false result for any backup leaves isBackupDataDeleted
                                    // false, so the change token, index documents and step status
                                    // of that site are left untouched.
                                    if (!deleteBackupData(backupId, siteIds.get(i), siteCollIds.get(i)))
                                    {
                                        isBackupDataDeleted = false;
                                        LogWriter.sharepoint.info("Backup data deletion failed, BackupId = " + backupId + ", SiteId = " + siteIds.get(i) + ", SiteCollectionId = " + siteCollIds.get(i));
                                    }
                                }
                                if (isBackupDataDeleted)
                                {
                                    SPBackupUtil.deleteChangeToken(siteIds.get(i), siteCollIds.get(i));
                                    // Removes index documents whose WEB_ID equals the site id from
                                    // the indices matching the two spdata patterns, retrying
                                    // inside ESIndexer.
                                    ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermQueryBuilder("WEB_ID", siteIds.get(i)), "spdata_1*", "spdata_3*");

                                    // Marks every backup step of the site as FAILED and stores a
                                    // message carrying the date captured at call time.
                                    UpdateQuery upquery = new UpdateQueryImpl("RMPSPBackupSteps");
                                    upquery.setUpdateColumn("STATUS", SPConstants.BackupJobStatus.FAILED.getId());
                                    upquery.setUpdateColumn("MESSAGE", StepMessage.BACKUP_DATA_DELETED.getJSONArray(dateString).toString());

                                    Criteria stepsCriteria = new Criteria(new Column("RMPSPBackupSteps", "SITE_ID"), siteIds.get(i), 0);
                                    upquery.setCriteria(stepsCriteria);
                                    CommonUtil.getPersistence().update(upquery);
                                }
                            }
                        }
                        LogWriter.sharepoint.info("manageSites run() completed...");
                    } catch (Exception ex)
                    {
                        LogWriter.sharepoint.severe("Exception in manageSites() : " + ex.getMessage());
                    }
                }
            };
            th.start();

            // Runs on the calling thread, possibly while the background thread is still working on
            // the same sites.
            SPBackupUtil.deleteSitesFromPolicyVsSites(siteIds);
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Returns false when the repository node is busy with node operations or its refreshed status
     * is not successful, and also on any exception. True only means that the deletion thread was
     * started, not that the data is gone.
     */
    public static boolean deleteBackupData(Long backupId, long siteId, long siteCollId)
    {
        try
        {
            JSONObject repoDetails = SPBackupServer.getRepositoryDetails(backupId);
            final Long repositoryId = repoDetails.getLong("REPOSITORY_ID");
            JSONObject esRepoDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
            RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
            if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
            {
                return false;
            }
            JSONArray repoStats = ESClusterDetails.refreshNode(esRepoDetails, false);

            // An empty stats array counts as a failure, and only the first entry's STATUS_MSG is
            // checked, ignoring case.
            if (repoStats.length() == 0 || (repoStats.length() > 0 && !repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")))
            {
                return false;
            }

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    // The deleted folder is spdata/backupId/siteCollId/siteId; for example backup
                    // 7, collection 3 and site 12 give spdata/7/3/12 with a Unix separator.
                    RepositoryUtil.deleteBackupData(repositoryId, "spdata" + File.separator + backupId + File.separator + siteCollId + File.separator + siteId);
                    LogWriter.sharepoint.info("RepositoryUtil.deleteBackupData path  : " + "spdata" + File.separator + backupId + File.separator + siteCollId + File.separator + siteId);
                }
            };
            thread.start();
            return true;
        } catch (Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in deleting backupData for siteId = " + siteId + " ,siteCollectionId = " + siteCollId + " ,backupId = " + backupId + " ex: " + LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /*
     * Unmanages the sites of the given type beyond the first sites kept for the free edition licenses
     * */
    public static void unmanageSitesForFreeEdition(int numberOfLicensesForFreeEdition, SPConstants.SiteType siteType)
    {
        // Only the ordinal of the given site type filters the sites; isUpdateByUser is false, so
        // only the synchronous deletions in manageSites take effect.
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Long> sitesToBeLicensed = new ArrayList<Long>();

        Criteria siteCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), 0);
        LogWriter.sharepoint.info("unmanageSitesForFreeEdition() called site type: " + siteType.ordinal() + " Number Of Licenses For Free Edition " + numberOfLicensesForFreeEdition);
        try
        {
            // With zero free licenses no query is made, and manageSites receives a filter on the
            // site type alone.
            if (numberOfLicensesForFreeEdition != 0)
            {
                connection = RelationalAPI.getInstance().getConnection();
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
                Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), 0);
                Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, 2);
                query.addJoin(join);
                Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), 0);
                query.setCriteria(criteria);
                // The selection ignores IS_DELETED and the inactivity rule, unlike the licensed
                // count. With ascending SITE_ID and a range starting at row 1, n = 5 picks the
                // five lowest distinct site ids of that type.
                query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID").distinct()); //for excluding duplicate entries
                query.setRange(new Range(1, numberOfLicensesForFreeEdition));
                query.addSortColumn(new SortColumn("RMPSPBackupObjects", "SITE_ID", true));
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

                while (dataSet.next())
                {
                    sitesToBeLicensed.add(dataSet.getAsLong(1).longValue());
                }

                // The chosen ids narrow the type filter. If no site had backup objects, the filter
                // stays type-only.
                if (sitesToBeLicensed.size() > 0)
                    siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), sitesToBeLicensed.toArray(new Long[0]), 9));
            }
            manageSites(siteCriteria, false);
        } catch (Exception e)
        {
            LogWriter.sharepoint.severe("Exception in unmanageSitesForFreeEdition() : " + e.getMessage());
        } finally
        {
            try
            {
                if (dataSet != null && !dataSet.isClosed())
                {
                    dataSet.close();
                }
                if (connection != null && !connection.isClosed())
                {
                    connection.close();
                }
            } catch (Exception e)
            {
                // Errors while closing are ignored, and errors from the main work are only logged,
                // so callers get no signal of failure.
                ;
            }
        }
    }

    /*
     * Used to unmanage selected site and selected tenant sites
     * */
    public static JSONObject unmanageSpecificSite(JSONObject params)
    {
        // Expects SP_ACCOUNT_ID and a SELECT_ALL object holding isSelectedAll plus an "unselected"
        // or "selectedSites" id array. A missing key throws, and the method returns SUCCESS false.
        JSONObject jsonObject = new JSONObject();
        Criteria siteCriteria;
        LogWriter.sharepoint.info("unmanageSpecificSite() called..." + params.toString());
        try
        {
            JSONObject selectAll = params.getJSONObject("SELECT_ALL");
            // Read with getInt, so ids outside the int range cannot be passed. A value of -1 means
            // no account filter.
            long spAccountId = params.getInt("SP_ACCOUNT_ID");
            boolean isSelectedAll = selectAll.getBoolean("isSelectedAll");

            siteCriteria = null;
            if (spAccountId != -1)
                siteCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, 0);

            // The flag picks both the array and the comparison: with isSelectedAll the
            // "unselected" ids are used with comparator 9, otherwise the "selectedSites" ids with
            // comparator 8.
            if (siteCriteria == null)
                siteCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray(isSelectedAll ? "unselected" : "selectedSites")), isSelectedAll ? 9 : 8);
            else
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(selectAll.getJSONArray(isSelectedAll ? "unselected" : "selectedSites")), isSelectedAll ? 9 : 8));

            // SUCCESS is true once the synchronous deletions finish; data deletion may still be
            // running on the background thread.
            manageSites(siteCriteria, true);
            jsonObject.put("SUCCESS", true);
        } catch (Exception e)
        {
            LogWriter.sharepoint.severe("Exception in unmanageSpecificSite() : " + e.getMessage());
            try
            {
                jsonObject.put("SUCCESS", false);
            } catch (Exception e1)
            {
                ;
            }
        }
        return jsonObject;
    }

    /**
     * Uses the same joins and filters as getLicensedSitesCountByTenant, so the rows listed match
     * what that method counts. Passing -1 for accountId or siteType drops that filter. A null
     * accountId throws when it is unboxed for the comparison.
     */
    public static JSONArray getSitesLM(Long accountId, int pageNo, String sortColumn, boolean isAscending, String title, String siteURL, int siteType) throws Exception
    {
        JSONArray sites = new JSONArray();
        try
        {
            SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));

            Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), 0);
            Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, 2);
            siteQuery.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, 0);

            if (accountId != -1L)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, 0));
            }

            // Title and URL values are escaped by QueryUtil before they reach the criteria.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(title), 12, false));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(siteURL), 12, false));

            if (siteType != -1)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType, 0));
            }

            cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
            join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, 2);
            siteQuery.addJoin(join);

            cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), 0);
            join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, 1);
            siteQuery.addJoin(join);

            criteria = criteria.and(getSiteInactiveCriteria());
            siteQuery.setCriteria(criteria);

            // Grouping on the site columns collapses the several backup objects of a site into one
            // row per site.
            List groupByList = new ArrayList();
            groupByList.add(Column.getColumn("RMPSPBackupObjects", "SITE_ID"));
            groupByList.add(Column.getColumn("RMPSPSites", "SITE_ID"));
            groupByList.add(Column.getColumn("RMPSPSites", "TITLE"));
            groupByList.add(Column.getColumn("RMPSPSites", "SITE_URL"));
            groupByList.add(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            groupByList.add(Column.getColumn("RMPSPSites", "IS_DELETED"));

            GroupByClause gc = new GroupByClause(groupByList);
            siteQuery.setGroupByClause(gc);

            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "IS_DELETED"));

            // Pages hold 25 rows and pageNo starts at 0. For example, pageNo 2 starts at row 51
            // and takes up to 75.
            siteQuery.setRange(new Range(pageNo * 25 + 1, 25));
            SortColumn sortCol = new SortColumn("RMPSPSites", sortColumn, isAscending);
            siteQuery.addSortColumn(sortCol);
            // SITE_ID breaks ties in the chosen sort column, so rows with equal values keep a
            // stable order across pages.
            siteQuery.addSortColumn(new SortColumn("RMPSPSites", "SITE_ID", isAscending));

            DataObject dObj = CommonUtil.getPersistence().get(siteQuery);
            Iterator iterator = dObj.getRows("RMPSPSites");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                JSONObject sitesInfo = new JSONObject();
                sitesInfo.put("SITE_ID", row.get("SITE_ID"));
                sitesInfo.put("TITLE", row.get("TITLE"));
                sitesInfo.put("SITE_URL", row.get("SITE_URL"));
                // A SITE_TYPE of 0 is labelled SharePoint, and every other value OneDrive.
                sitesInfo.put("SITE_TYPE", ((int) row.get("SITE_TYPE") == 0) ? "SharePoint" : "OneDrive");
                sitesInfo.put("IS_DELETED", row.get("IS_DELETED"));

                sites.put(sitesInfo);
            }
            return sites;
        } catch (Exception ex)
        {
            // The exception is rethrown with only its message, so callers lose the original type
            // and stack trace.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Callers combine this condition with AND to their own filters; the OR inside groups its two
     * alternatives into one condition.
     */
    public static Criteria getSiteInactiveCriteria()
    {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is 31 days before now in local time and is compared with LAST_RUN_TIME in
        // epoch milliseconds using comparator 5.
        calendar.add(Calendar.DAY_OF_MONTH, -31);
        Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "LAST_RUN_TIME"), calendar.getTimeInMillis(), 5);
        // A row also matches if its scheduled task has ADMIN_STATUS 3 and the backup object is not
        // deleted, whatever its LAST_RUN_TIME.
        criteria = criteria.or((new Criteria(Column.getColumn("SCHEDULED_TASK", "ADMIN_STATUS"), 3, 0)).and(new Criteria(Column.getColumn("RMPSPBackupObjects", "IS_DELETED"), false, 0)));
        return criteria;
    }
}
