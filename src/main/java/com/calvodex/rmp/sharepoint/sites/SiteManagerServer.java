/*
 * Serves site listings for an account's SharePoint and OneDrive sites, both as flat paged lists
 * and as tree-node JSON for a tree view, and checks site selections against license subscription
 * counts. Most methods start from getSelectQuery, add account and filter criteria, group by the
 * matching getGroupByList columns, and read rows into JSON or into maps through getHashMap. A site
 * counts as licensed when it has backup-object rows, so every listing carries an IS_LICENSED flag
 * from that count. Tree builders add ancestors before descendants and attach OneDrive sites under
 * a synthetic OneDrive root node; duplicate nodes are skipped by scanning the result array.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no state; each query method either opens its own connection or
 * works on one passed in by the caller.
 */
public class SiteManagerServer
{
	/**
	 * Returns one row per site with SP_OBJ_ID holding the number of that site's backup objects.
	 * Because the counted column is an aggregate, callers must set a GroupByClause from
	 * getGroupByList with the same getAll flag, or the grouped and selected columns will not
	 * match.
	 */
	public static SelectQuery getSelectQuery(boolean getAll)
	{
		SelectQuery spObject = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
		Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), 
				Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL);
		// An inner join here and a left join below differ; the site-to-backup join further down is a
		// left join, so sites with no backup objects still come back.
		Join join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, Join.INNER_JOIN);
		spObject.addJoin(join);
		
		cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), 
				Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), QueryConstants.EQUAL);
		// The criteria from SPLicenseManagerServer sits in the join condition, not the WHERE
		// clause, so with this left join it only limits which schedule rows match and does not
		// drop backup objects that have no matching schedule.
		cri = cri.and(SPLicenseManagerServer.getSiteInactiveCriteria());
		join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, Join.LEFT_JOIN);
		spObject.addJoin(join);
		
		spObject.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID"));
		spObject.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));
		
		// Wrapping the object query as a derived table lets the site query join and count it per
		// site without multiplying the site columns.
		DerivedTable objectBackupTable = new DerivedTable("OBJECT_BACKUPTABLE", spObject);
		
		SelectQuery objectBackupQuery = new SelectQueryImpl(objectBackupTable);
		objectBackupQuery.addSelectColumn(Column.getColumn(objectBackupTable.getTableAlias(), "SITE_ID"));
		objectBackupQuery.addSelectColumn(Column.getColumn(objectBackupTable.getTableAlias(), "SP_OBJ_ID"));
		
		SelectQuery objectSiteSelect = new SelectQueryImpl(Table.getTable("RMPSPSites"));
		
		cri = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), 
				Column.getColumn(objectBackupTable.getTableAlias(), "SITE_ID"), QueryConstants.EQUAL);
		
		join = new Join(Table.getTable("RMPSPSites"), objectBackupTable, cri, Join.LEFT_JOIN);
		
		objectSiteSelect.addJoin(join);
		objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
		objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
		objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
		objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
		objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "IS_DELETED"));
		// COUNT skips nulls, so a site that the left join pairs with no backup object gets 0
		// rather than 1; a site with three backup objects gets 3.
		Column col = (Column.getColumn(objectBackupTable.getTableAlias(), "SP_OBJ_ID", "SP_OBJ_ID")).count();
		col.setColumnAlias("SP_OBJ_ID");
		objectSiteSelect.addSelectColumn(col);
		
		// The extra hierarchy columns are needed by getHashMap and by the tree builders to find
		// parents by GUID and site collection.
		if(getAll) {
			objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));
			objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "PARENT_GUID"));
		}
		
		return objectSiteSelect;
	}
	
	/**
	 * Lists the same non-aggregated site columns that getSelectQuery selects for the same getAll
	 * flag, so the two must be changed together.
	 */
	public static List getGroupByList(boolean getAll)
	{
		List groupByList = new ArrayList();
		groupByList.add( Column.getColumn("RMPSPSites", "SITE_ID"));
		groupByList.add( Column.getColumn("RMPSPSites", "TITLE"));
		groupByList.add( Column.getColumn("RMPSPSites", "SITE_URL"));
		groupByList.add( Column.getColumn("RMPSPSites", "SITE_TYPE"));
		groupByList.add( Column.getColumn("RMPSPSites", "IS_DELETED"));
		
		if(getAll) {
			groupByList.add( Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
			groupByList.add( Column.getColumn("RMPSPSites", "GUID"));
			groupByList.add( Column.getColumn("RMPSPSites", "PARENT_GUID"));
		}
		
		return groupByList;
	}
	
	/**
	 * Returns one page of up to 100 sites for an account, filtered by title and URL substrings,
	 * optional site type, optional selected IDs and live or deleted state. siteType -1 means any
	 * type; onlyLiveSites wins over onlyDeletedSites when both are true, and neither gives all
	 * sites. SITE_TYPE 0 is reported as "SharePoint" and any other value as "OneDrive".
	 */
	public static JSONArray getSites(Long accountId, int pageNo, String sortColumn, boolean isAscending,
		String title, int siteType, String siteURL, JSONArray selectedSites, boolean onlyLiveSites, boolean onlyDeletedSites, boolean isSummaryView)throws Exception
	{
		JSONArray sites = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			
			SelectQuery siteQuery = getSelectQuery(false);

			Criteria accountNameCriteria = new Criteria( Column.getColumn( "RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			// Title and URL use case-insensitive contains matching on the escaped input, so both
			// filters are always applied together.
			Criteria titleCriteria = new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(title),
					QueryConstants.CONTAINS, false);
			Criteria siteURLCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(siteURL),
					QueryConstants.CONTAINS, false);
			
			if(siteType != -1)
			{
				// The type filter is chained onto the URL criteria so it joins the final AND
				// whichever deletion branch is taken.
				siteURLCriteria = siteURLCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType, QueryConstants.EQUAL));
			}
			
			if(isSummaryView)
			{
				// In summary view only the IDs in selectedSites are listed; the array is converted
				// to longs for the IN match.
				Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(selectedSites), QueryConstants.IN);
				accountNameCriteria = accountNameCriteria.and(selectedMbxsCriteria);					
			}
			
			if(onlyLiveSites) {
				Criteria liveSitesCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"),false, QueryConstants.EQUAL);
				siteQuery.setCriteria(accountNameCriteria.and(titleCriteria.and(siteURLCriteria.and(liveSitesCriteria))));
			}
			else if(onlyDeletedSites) {
				Criteria deletedSitesCriteria = new Criteria( Column.getColumn( "RMPSPSites", "IS_DELETED"), true, QueryConstants.EQUAL);
				siteQuery.setCriteria(accountNameCriteria.and(titleCriteria.and(siteURLCriteria.and(deletedSitesCriteria))));
			}
			else { //All Sites criteria
				siteQuery.setCriteria(accountNameCriteria.and(titleCriteria.and(siteURLCriteria)));
			}
			
			// pageNo is zero-based: page 0 gives Range(1, 100) and page 2 gives Range(201, 100).
			siteQuery.setRange(new Range((pageNo * 100) + 1, 100) );
			
			SortColumn sortCol = new SortColumn("RMPSPSites", sortColumn, isAscending);
			siteQuery.addSortColumn(sortCol);
			// SITE_ID is a second sort key so rows that tie on the chosen column keep a fixed
			// order from page to page.
			sortCol = new SortColumn("RMPSPSites", "SITE_ID", isAscending);
			siteQuery.addSortColumn(sortCol);
			GroupByClause gc = new GroupByClause(getGroupByList(false));
			siteQuery.setGroupByClause(gc);
			
			dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
			
			while(dataSet.next()) {
				JSONObject sitesInfo = new JSONObject();
				sitesInfo.put("SITE_ID", dataSet.getValue("SITE_ID"));
				sitesInfo.put("TITLE", dataSet.getAsString("TITLE"));
				sitesInfo.put("SITE_URL", dataSet.getAsString("SITE_URL"));
				sitesInfo.put("SITE_TYPE", dataSet.getAsLong("SITE_TYPE") == 0 ? "SharePoint" : "OneDrive");
				sitesInfo.put("IS_DELETED",  dataSet.getAsBoolean("IS_DELETED"));
				// SP_OBJ_ID here is the per-site backup-object count aliased in getSelectQuery, so
				// any value above zero marks the site as licensed.
				long licenseCount = dataSet.getAsLong("SP_OBJ_ID");
				sitesInfo.put("IS_LICENSED", licenseCount > 0);
				sites.put(sitesInfo);
			}
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
		finally
		{
			if(connection != null && !connection.isClosed())
			{
				connection.close();
			}
			if(dataSet != null && !dataSet.isClosed())
			{
				DBUtil.closeDataSetAndConnection(dataSet,connection);
			}
		}
		return sites;
	}
	
	/**
	 * Returns tree nodes for one tree request. With DEL_SITES set it returns the whole tree of
	 * deleted sites plus their ancestors; with guid "-1" it returns top-level nodes; with
	 * getChildData it returns a flat list of every descendant of guid; otherwise it returns the
	 * direct children of guid. Live-only filtering applies unless ALL_SITES is true. Failures are
	 * printed and whatever retVal holds so far is returned.
	 */
	public static JSONArray getSitesForTreeView(Long accountId, JSONObject params) throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;
		Long siteCollId = 0L;
		Boolean getChildDataForCheckbox = false;
		JSONArray retVal = new JSONArray();
		
		String parentGuid = params.getString("guid");
		boolean isRootFetch = (parentGuid.compareTo("-1") == 0);
		
		if(params.has("getChildData"))
			getChildDataForCheckbox = params.getBoolean("getChildData");
		
		if(params.has("site_coll_id"))
			siteCollId = params.getLong("site_coll_id");
		
		// onlyLiveSites is true when ALL_SITES is absent or false, so the default view hides
		// deleted sites.
		boolean onlyLiveSites = (!params.has("ALL_SITES") || !params.getBoolean("ALL_SITES"));
		boolean onlyDeletedSites = params.has("DEL_SITES") && params.getBoolean("DEL_SITES");
		
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			
			if(onlyDeletedSites)
			{
				boolean oneDriveRootNodeCreated = false;
				SelectQuery siteQuery = getSelectQuery(true);
				siteQuery.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
				
				Criteria accountNameCriteria = new Criteria( Column.getColumn( "RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL );
				// All sites of the account, deleted or not, are loaded so each deleted site's live
				// ancestors can be found and shown above it.
				List<Map> sites =  getAllSitesDetails(accountId,connection );
				Criteria deletedSitesCriteria = new Criteria( Column.getColumn( "RMPSPSites", "IS_DELETED"), true, QueryConstants.EQUAL );
				siteQuery.setCriteria(accountNameCriteria.and(deletedSitesCriteria));
				GroupByClause groupClause = new GroupByClause( getGroupByList(true) );
				siteQuery.setGroupByClause( groupClause);				
				dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);	
				for(Map map : getHashMap(dataSet))					
				{
					// The OneDrive root node is added once, before the first OneDrive site,
					// because getParentSitesRecursively attaches OneDrive sites to
					// ONE_DRIVE_ROOT_ID.
					if((Integer)map.get("SITE_TYPE") == SPConstants.SiteType.OneDrive.ordinal() && ! oneDriveRootNodeCreated)
					{
						retVal.put(constructOneDriveRootNodeObject(true));
						oneDriveRootNodeCreated = true;
					}				
					getParentSitesRecursively(map, retVal,sites,false);					
				}
				return retVal;
			}
			
			if(isRootFetch)
			{
				// The OneDrive root is offered when no siteType is given or siteType is OneDrive.
				if(!params.has("siteType") ||	(params.has("siteType") && params.getInt("siteType") == SPConstants.SiteType.OneDrive.ordinal()))
				{
					retVal.put(constructOneDriveRootNodeObject(false));
				}

				// Returns early when siteType is given and is not SharePoint, so a OneDrive-only
				// request gets just the OneDrive root node.
				if(params.has("siteType") && (!params.has("siteType") || params.getInt("siteType") != SPConstants.SiteType.SharePoint.ordinal()))
					return retVal;

				SelectQuery sel = getSelectQuery(true);
		    	sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
		    
	            Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);	            
	            
	            if(onlyLiveSites)
	            {
	            	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
	            }
	    
	            crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
	            // A null PARENT_GUID marks a top-level SharePoint site; each one is sent with
	            // children set so the tree loads its descendants on demand.
	            crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));
	            sel.setCriteria(crit);
	            GroupByClause gc = new GroupByClause( getGroupByList(true) );
				sel.setGroupByClause( gc);
	            
				dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
				
				for(Map map : getHashMap(dataSet)) {
	        		retVal.put(constructNodeObject(map, false, false, true, null));
	           	}
			}
			else if(getChildDataForCheckbox)
			{
				getChildSiteIdsAndTitles(accountId, parentGuid, siteCollId, retVal, onlyLiveSites, onlyDeletedSites, connection);
			}
			else
			{
				retVal = getChildSites(accountId, parentGuid, siteCollId, onlyLiveSites, onlyDeletedSites, connection);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(connection != null && !connection.isClosed())
			{
				connection.close();
			}
			if(dataSet != null && !dataSet.isClosed())
			{
				DBUtil.closeDataSetAndConnection(dataSet,connection);
			}
			
		}
		
		return retVal;

	}
	
/**
 * Appends each matching site and then, by recursion on its GUID and site collection, all of its
 * descendants, giving a depth-first list of plain site entries rather than tree nodes. The
 * ONE_DRIVE_ROOT_GUID value selects every OneDrive site of the account regardless of parent. Each
 * level opens a new data set on the shared connection while the parent level is still reading;
 * failures are printed and the entries added so far stay in retVal.
 */
public static void getChildSiteIdsAndTitles(Long accountId, String guid, Long siteCollId,  JSONArray retVal, boolean onlyLiveSites, boolean onlyDeletedSites, Connection connection) throws Exception
    {
     
        DataSet dataSet = null;
       
        try
        {
	        SelectQuery sel = getSelectQuery(true);
	        sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
	    	
	        Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
	        
	        if(onlyLiveSites)
            {
            	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
            }
	
	        // For SharePoint, children are matched by both PARENT_GUID and site collection, since
	        // a GUID is only looked up within one collection elsewhere in this class too.
	        if(guid.compareTo("ONE_DRIVE_ROOT_GUID") == 0)
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.OneDrive.ordinal(), QueryConstants.EQUAL));
	        else
	        {
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), guid, QueryConstants.EQUAL));
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollId, QueryConstants.EQUAL));
	        }
	
	        sel.setCriteria(crit);
	        GroupByClause gc = new GroupByClause( getGroupByList(true) );
			sel.setGroupByClause( gc);
	        
	        dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
	        
	        while(dataSet.next())
	        {
	        	long licenseCount = dataSet.getAsLong("SP_OBJ_ID");
	        	JSONObject jsonObject = new JSONObject()
	        	.put("site_id", dataSet.getAsLong("SITE_ID"))
	    		.put("TITLE", dataSet.getAsString("TITLE"))
	            .put("TYPE", dataSet.getAsString("SITE_TYPE"))
	            .put("IS_LICENSED", licenseCount > 0)
	            .put("IS_DELETED", dataSet.getAsBoolean("IS_DELETED"));
	            retVal.put(jsonObject);
	            getChildSiteIdsAndTitles(accountId, dataSet.getAsString("GUID"), dataSet.getAsLong("SITE_COLLECTION_ID"), retVal, onlyLiveSites, onlyDeletedSites, connection);
	        }        
        }
        catch (Exception e)
        {
	        e.printStackTrace();
        }
        finally
        {
        	if(dataSet != null && !dataSet.isClosed())
			{
				DBUtil.closeDataSet(dataSet);
			}
        }
    }	
	
	/**
	 * Returns one level of child nodes under guid, each marked as having children for on-demand
	 * loading. Under the OneDrive root GUID it returns OneDrive sites whose PARENT_GUID is null;
	 * otherwise SharePoint sites in the given collection whose parent is guid.
	 */
	public static JSONArray getChildSites(Long accountId, String guid, Long siteCollId, boolean onlyLiveSites, boolean onlyDeletedSites, Connection connection) throws Exception
	{
		DataSet dataSet = null;
		JSONArray retVal = new JSONArray();
		
		try
		{
			SelectQuery sel = getSelectQuery(true);
	    	sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
	    
	        Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
	        
	        if(onlyLiveSites)
            {
            	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
            }
	
	        if(guid.compareTo("ONE_DRIVE_ROOT_GUID") != 0)
	        {
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollId, QueryConstants.EQUAL));
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
	            crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), guid, QueryConstants.EQUAL));
	        }
	        else
	        {
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.OneDrive.ordinal(), QueryConstants.EQUAL));
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));
	        }
	        sel.setCriteria(crit);
	        GroupByClause gc = new GroupByClause( getGroupByList(true) );
			sel.setGroupByClause( gc);
	            
			dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
			
			for(Map map : getHashMap(dataSet)) {
        		retVal.put(constructNodeObject(map, false, false, true, null));
           	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(dataSet != null && !dataSet.isClosed())
			{
				DBUtil.closeDataSet(dataSet);
			}
		}
		
        return retVal;
	}
	
	/**
	 * Returns the IDs and titles of sites matching the filter from SPBackupUtil (or explicitly
	 * listed in SELECTED_SITES_ID), plus how many SharePoint and OneDrive sites among them are not
	 * yet licensed. The result starts with empty arrays and zero counts, and these defaults are
	 * returned as they stand if anything fails before the final puts.
	 */
	public static JSONObject getFilteredSites(JSONObject siteParams)
	{
		JSONObject filteredSitesDetails = new JSONObject();
		filteredSitesDetails.put("FILTERED_SITES_ID", new JSONArray());
		filteredSitesDetails.put("FILTERED_SITES_TITLE", new JSONArray());
		filteredSitesDetails.put("SP_LICENSE_COUNT", 0);
		filteredSitesDetails.put("OD_LICENSE_COUNT", 0);
		try
		{
			JSONArray filteredSitesId = new JSONArray();
			JSONArray filteredSitesTitle = new JSONArray();
			Criteria criteria = SPBackupUtil.getFilterCriteria(siteParams, false);
			if(siteParams.has("SELECTED_SITES_ID") && siteParams.getJSONArray("SELECTED_SITES_ID").length() > 0)
			{
				// Selected IDs are ORed in, so an explicitly chosen site is included even when it
				// does not match the filter.
				criteria = criteria.or(new Criteria(new Column("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(siteParams.getJSONArray("SELECTED_SITES_ID")), QueryConstants.IN));
			}
			DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites",criteria );
			Iterator iterator = siteDobj.getRows("RMPSPSites");
			long spLicenseCount = 0;
			long odLicenseCount = 0;
			Row siteRow;
			while(iterator.hasNext())
			{
				siteRow = (Row) iterator.next();
				filteredSitesId.put((long) siteRow.get("SITE_ID"));
				filteredSitesTitle.put(siteRow.get("TITLE").toString());
				// SITE_TYPE 0 is counted as SharePoint and every other value as OneDrive.
				if((int) siteRow.get("SITE_TYPE") == 0)
				{
					spLicenseCount = spLicenseCount + 1;
				}
				else
				{
					odLicenseCount = odLicenseCount + 1;
				}
			}
			
			// This second query finds which of the collected sites have backup-object rows; each
			// row it returns removes one from the matching count. Example: 3 SharePoint and 2
			// OneDrive sites with one SharePoint site already backed up gives SP_LICENSE_COUNT 2
			// and OD_LICENSE_COUNT 2.
			Criteria sitesLicenseCriteria = new Criteria(new Column("RMPSPBackupObjects", "SITE_ID"), JSONArrayUtil.toLongArray(filteredSitesId), 8);
			
			SelectQuery sitesLicenseQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));										
			sitesLicenseQuery.addSelectColumn(new Column("RMPSPSites", "*"));
			Join join = new Join("RMPSPSites", "RMPSPBackupObjects", new String[] { "SITE_ID" },
					new String[] { "SITE_ID" }, 2);			
			sitesLicenseQuery.addJoin(join);
			sitesLicenseQuery.setCriteria(sitesLicenseCriteria);
			DataObject sitesDobj = CommonUtil.getPersistence().get(sitesLicenseQuery);
			
			Iterator licenseCounter = sitesDobj.getRows("RMPSPSites");
			while(licenseCounter.hasNext())
			{
				siteRow = (Row) licenseCounter.next();
				if((int) siteRow.get("SITE_TYPE") == 0)
				{
					spLicenseCount = spLicenseCount - 1;
				}
				else
				{
					odLicenseCount = odLicenseCount - 1;
				}
			}
			
			filteredSitesDetails.put("FILTERED_SITES_ID", filteredSitesId);
			filteredSitesDetails.put("FILTERED_SITES_TITLE", filteredSitesTitle);
			filteredSitesDetails.put("SP_LICENSE_COUNT", spLicenseCount);
			filteredSitesDetails.put("OD_LICENSE_COUNT", odLicenseCount);
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception while filtering sites using ConditionFilter " + e);
		}
		return filteredSitesDetails;
	}
	
	/**
	 * Builds a site criteria from the same filters as getSites without running a query. siteType
	 * -1 and accountId -1 skip those filters and an empty selectedSites adds no ID restriction.
	 * Unlike getSites, both deletion flags are applied independently, so passing both true ANDs
	 * IS_DELETED false with IS_DELETED true.
	 */
	public static Criteria getConfigureBackupStsCriteria(long accountId, String title, int siteType, String siteURL, JSONArray selectedSites, Boolean onlyLiveSites, Boolean onlyDeletedSites){
		Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(title),
				QueryConstants.CONTAINS, false);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(siteURL),
				QueryConstants.CONTAINS, false));
		if(siteType != -1)
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType, QueryConstants.EQUAL));
		
		if(accountId != -1)
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		
		if(selectedSites.length() > 0)
		{
			Criteria selectedStsCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), JSONArrayUtil.toLongArray(selectedSites), QueryConstants.IN);
			criteria = criteria.and(selectedStsCriteria);
		}
		if(onlyLiveSites)
		{
			Criteria deletionCriteria = new Criteria( Column.getColumn( "RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL );
			criteria = criteria.and(deletionCriteria);
		}
		if(onlyDeletedSites)
		{
			Criteria deletionCriteria = new Criteria( Column.getColumn( "RMPSPSites", "IS_DELETED"), true, QueryConstants.EQUAL );
			criteria = criteria.and(deletionCriteria);
		}
		return criteria;
	}

	/**
	 * Searches the account's sites by title or URL and returns the hits as a tree, each hit
	 * highlighted and shown under its ancestor chain. Live-only filtering applies unless ALL_SITES
	 * is true, and DEL_SITES then narrows to deleted sites. Failures, including on close, are
	 * swallowed and the nodes built so far are returned.
	 */
	public static JSONArray getFilteredSitesForTreeView(Long spAccountId, JSONObject params)
	{
		JSONArray result = new JSONArray();
		int flag = 0;
		Connection connection = null;
		DataSet dataSet = null;
		boolean onlyLiveSites = (!params.has("ALL_SITES") || !params.getBoolean("ALL_SITES"));
		boolean onlyDeletedSites = params.has("DEL_SITES") && params.getBoolean("DEL_SITES");
		
		try
		{
			connection =  RelationalAPI.getInstance().getConnection();
			List sites = getAllSitesDetails(spAccountId,connection );
			// The searchByTitleURL value "Title" searches titles; any other value searches URLs.
			Boolean isSearchForTitle = params.getString("searchByTitleURL").equals("Title");
			String queryToSearch = params.getString("query");
			
	        SelectQuery sel = getSelectQuery(true);	        
	    	sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
	    
	        Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
	        
	        if(isSearchForTitle)
	        {
	            crit =  crit.and(new Criteria(  Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.mickeyCriteriaEscape(queryToSearch), QueryConstants.CONTAINS, false ));
	        }
	        else
	        {
	        	crit =  crit.and(new Criteria(  Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.mickeyCriteriaEscape(queryToSearch), QueryConstants.CONTAINS, false ));			            
	        }
	        
	        if(params.has("siteType"))
	        {
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), params.getInt("siteType"), QueryConstants.EQUAL));
	        }
	    
	        if(onlyLiveSites)
	        {	
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
	        }	        
	        else if(onlyDeletedSites)
	        {
	        	crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), true, QueryConstants.EQUAL));
	        }
	        sel.setCriteria(crit);
	        GroupByClause gc = new GroupByClause( getGroupByList(true) );
			sel.setGroupByClause( gc);
			
			dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
			for(Map map : getHashMap(dataSet))
			{
				if((Integer)map.get("SITE_TYPE") == SPConstants.SiteType.OneDrive.ordinal()  && flag == 0)
				{	
					result.put(constructOneDriveRootNodeObject(true));
					flag = 1;
				}
				
				// A hit may already be in the result as an ancestor added for an earlier hit; it
				// is then only re-coloured instead of being added twice.
				if(!updateColorIfExist(result, (Long)map.get("SITE_ID")))
				{
					getParentSitesRecursively(map, result,sites, true);
				}				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(connection != null && !connection.isClosed())
				{
					connection.close();
				}
				if(dataSet != null && !dataSet.isClosed())
				{
					DBUtil.closeDataSetAndConnection(dataSet,connection);
				}
			}
			catch (Exception exception)
			{
				//Do nothing
			}
		}
		return result;
	}
	
	/**
	 * Returns every site of the account, deleted or not, as maps in getHashMap form, for parent
	 * lookups by GUID. Returns null if the query fails.
	 */
	public static List<Map> getAllSitesDetails(long accountId, Connection connection) throws Exception{
		
		DataSet dataSet = null;
				
		try
		{
			SelectQuery siteQuery = getSelectQuery(true);
			Criteria accountNameCriteria = new Criteria( Column.getColumn( "RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL );
			siteQuery.setCriteria(accountNameCriteria);
			GroupByClause gc = new GroupByClause( getGroupByList(true) );
			siteQuery.setGroupByClause( gc);
			dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
			
			return getHashMap(dataSet);
		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Exception in getAllSitesDetails()");
			return null;
		}
		finally {
			if(dataSet != null && !dataSet.isClosed()) {
				DBUtil.closeDataSet(dataSet);
			}
		}	
	}
	
	/**
	 * Copies the nine site columns of each row into a map keyed by column name, so the data set
	 * must come from getSelectQuery(true). An exception stops the loop and the rows read before it
	 * are returned.
	 */
	private static List<Map> getHashMap(DataSet dataSet) {
		
		List<Map> list = new ArrayList<>();
		
		try {
			Map<Object, Object> map;
			while(dataSet.next()) {
				map = new HashMap<>();
				map.put("SITE_ID", dataSet.getValue("SITE_ID"));
				map.put("TITLE", dataSet.getValue("TITLE"));
				map.put("SITE_URL", dataSet.getValue("SITE_URL"));
				map.put("SITE_TYPE", dataSet.getValue("SITE_TYPE"));
				map.put("IS_DELETED", dataSet.getValue("IS_DELETED"));
				map.put("SP_OBJ_ID", dataSet.getValue("SP_OBJ_ID"));
				map.put("SITE_COLLECTION_ID", dataSet.getValue("SITE_COLLECTION_ID"));
				map.put("GUID", dataSet.getValue("GUID"));
				map.put("PARENT_GUID", dataSet.getValue("PARENT_GUID"));
				list.add(map);
			}
		}catch(Exception e) {
		}
		return list;
	}
	
	/**
	 * Adds a site node to result, first adding its ancestors recursively so each parent appears
	 * before its children. A site with no parent GUID, or one equal to its own GUID, is top-level
	 * and attaches to "#" or, for OneDrive, to ONE_DRIVE_ROOT_ID. Only the starting site takes
	 * setColor; ancestors are added unhighlighted. If the parent is not in dbSitesInfo, nothing is
	 * added for this site.
	 */
	private static void getParentSitesRecursively(Map map, JSONArray result, List<Map> dbSitesInfo, boolean setColor)
	{
        try
        {
            String parentGuid = (map.get("PARENT_GUID") != null) ? map.get("PARENT_GUID").toString() : "";
            String topLevelParentGuid = map.get("GUID") != null ? map.get("GUID").toString() : "";
            
            if( ( parentGuid == null ) || parentGuid.isEmpty() ||  parentGuid.equalsIgnoreCase(topLevelParentGuid) )
            {
            	String parentId = "#";
            	if((Integer)map.get("SITE_TYPE") == SPConstants.SiteType.OneDrive.ordinal())
            		parentId = "ONE_DRIVE_ROOT_ID";
            	
            	if(!entryExist(result, (Long)map.get("SITE_ID")))
            	{
            		result.put(constructNodeObject(map,setColor, true, false, parentId));
            	}
                return;
            }
            // The parent is searched only within this site's own site collection, since the lookup
            // matches GUID and collection together.
            long parentSiteCollectionId = (long) map.get("SITE_COLLECTION_ID");
            Map map1 = getEntryByGuidAndSiteCollectionId(dbSitesInfo, parentGuid, parentSiteCollectionId);
            if(map1 != null)
            {
            	if(!entryExist(result, (Long)map1.get("SITE_ID")))
            	{
            		getParentSitesRecursively(map1, result,dbSitesInfo, false);
            	}
            	if(!entryExist(result, (Long)map.get("SITE_ID")))
            	{
            		// The child's parent field is the parent's SITE_ID, which matches the id the
            		// parent node was given by constructNodeObject.
            		result.put(constructNodeObject(map, setColor, true, false, (map1.get("SITE_ID") != null) ? map1.get("SITE_ID").toString() : ""));
            	}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
	 /**
	  * Scans the result linearly for a node whose id equals siteID, skipping the OneDrive root
	  * because its id is text and getLong would fail on it.
	  */
	 private static Boolean entryExist(JSONArray result, Long siteID)
	 {
	        try
	        {
	            for (int i = 0; i < result.length(); i++)
	            {
	               if(result.getJSONObject(i).get("id").toString().equals("ONE_DRIVE_ROOT_ID"))
	            	continue;
	              
	            	
	            	if(result.getJSONObject(i).getLong("id") == siteID )
	            		return true;
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        return false;
	     }
	 
	 /**
	  * Same scan as entryExist, but on a match replaces the node's a_attr with one holding only
	  * the highlighted class, so the earlier title attribute is replaced too.
	  */
	 private static Boolean updateColorIfExist(JSONArray result, Long siteID)
	 {
	        try
	        {
	            for (int i = 0; i < result.length(); i++)
	            {
	            	if(result.getJSONObject(i).get("id").toString().equals("ONE_DRIVE_ROOT_ID"))
	  	            	continue;
	                if(result.getJSONObject(i).getLong("id") == siteID )
	                {
	                	result.getJSONObject(i).put("a_attr",(new JSONObject()).put("class","hovertip jstree-search-hit jstree-highlighter"));
	                	return true;
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        return false;
	     }
	 
	 /**
	  * Returns the first site in the same site collection whose GUID equals guid ignoring case, or
	  * null when none matches or the lookup throws.
	  */
	 public static Map getEntryByGuidAndSiteCollectionId(List<Map> dbSitesInfo, String guid, long siteCollectionId)
	 {
	    	try
	        {
	    		for(Map map : dbSitesInfo) {
	    			if( (long)map.get("SITE_COLLECTION_ID") == siteCollectionId && map.get("GUID") != null && 
	    					map.get("GUID").toString().equalsIgnoreCase(guid)) {
	    				return map;
	    			}
	    		}
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        return null;
	    }
	 
	 /**
	  * Builds the synthetic OneDrive root node with fixed id and GUID values that other methods
	  * match on. When showChild is true it is opened and placed at the top level because children
	  * are supplied in the same response; otherwise it is marked as having children to load on
	  * expand.
	  */
	 private static JSONObject constructOneDriveRootNodeObject(boolean showChild)
	 {
		 JSONObject node = new JSONObject();
		 try
		 {
			 node.put("text", "OneDrive Sites")
			 .put("id", "ONE_DRIVE_ROOT_ID")
			 .put("icon", "tree-icn-cloud")
			 .put("site_coll_id", -1)
			 .put("guid", "ONE_DRIVE_ROOT_GUID")
			 .put("TITLE", "")
			 .put("URL", "")
			 .put("li_attr", new JSONObject().put("first_load", true).put("title", "OneDrive Sites"))
			 .put("a_attr", new JSONObject().put("title", "OneDrive Sites").put("class", "hovertip"))
			 .put("state", new JSONObject().put("opened", showChild));
			 if(!showChild)
			 {
				 node.put("children",true);
			 }
			 else
			 {
				 node.put("parent","#");
			 }
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
		 return node;
	 }
	 
	 /**
	  * Turns a getHashMap site map into a tree node. Deleted sites get the jstree-delete class and
	  * others jstree-search-hit, with jstree-highlighter added when setColor is true. The display
	  * text is the HTML-escaped title while TITLE keeps the raw value, and parent and children are
	  * set only when parentId is non-null or hasChildren is true.
	  */
	 private static JSONObject constructNodeObject(Map map,Boolean setColor, Boolean isOpened, Boolean hasChildren, String parentId) {
			JSONObject node = new JSONObject();
			try
			{
				String str = ClientUtil.htmlEscape(map.get("TITLE") != null ? map.get("TITLE").toString() : "");
				String classAttr = "";
				if((Boolean)map.get("IS_DELETED"))
				{
					classAttr = setColor ? "hovertip jstree-delete jstree-highlighter" : "hovertip jstree-delete";
				}
				else
				{
					classAttr = setColor ? "hovertip jstree-search-hit jstree-highlighter" : "hovertip jstree-search-hit";
				}
				
				long licenseCount = Long.parseLong((map.get("SP_OBJ_ID") != null) ? map.get("SP_OBJ_ID").toString() : "");
				
				node.put("id", map.get("SITE_ID"))
				.put("icon",
					((int)map.get("SITE_TYPE")) == SPConstants.SiteType.OneDrive.ordinal() ? "tree-icn-cloud" : "tree-icn-site-blue")
				.put("site_coll_id", map.get("SITE_COLLECTION_ID"))
				.put("guid", map.get("GUID"))
	            .put("PARENT_GUID", ((int)map.get("SITE_TYPE")) == SPConstants.SiteType.SharePoint.ordinal() ? map.get("PARENT_GUID") : "ONE_DRIVE_ROOT_GUID")
	            .put("URL", map.get("SITE_URL"))
	            .put("TITLE", map.get("TITLE"))
	            .put("TYPE", map.get("SITE_TYPE"))
	            .put("IS_LICENSED", licenseCount > 0)
	            .put("IS_DELETED", (boolean)map.get("IS_DELETED"))
				.put("li_attr", new JSONObject().put("title",map.get("SITE_URL")).put("first_load", true))
				.put("a_attr", new JSONObject().put("title",map.get("SITE_URL")).put("class", classAttr))
				.put("state", new JSONObject().put("opened", isOpened))
				.put("text", str);
				
				if(parentId != null)
				{
					node.put("parent",parentId);
				}
				
				if(hasChildren)
				{
					node.put("children",hasChildren);
				}
				
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return node;
	}
	 
	 /**
	  * Checks whether newlyLicensedCount more sites of one type fit within the subscription. It
	  * counts non-deleted sites of that type already tied to backup objects through jobs and
	  * schedules, and a subscription count of -1 skips the limit. Example: subscription 50,
	  * licensed 45, request 8 leaves room for 5, so SUCCESS is false with Count 3; within the
	  * limit SUCCESS is true and Count is the request. On an exception the returned object has
	  * neither key.
	  */
	 public static JSONObject validateSiteSelection(Long newlyLicensedCount, SPConstants.SiteType siteType)
	 {
		 
		 LogWriter.sharepoint.info("validateSiteSelection() called Site Type: " + siteType.ordinal() + "newlyLicensedCount: " + newlyLicensedCount);
		 
		 JSONObject statusMsg = new JSONObject();
		 try
		 {
			 SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			 
			 Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), 
			 			Column.getColumn("RMPSPSites", "SITE_ID"), 0);
			 Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, 2);
			 siteQuery.addJoin(join);
			 
			 Criteria criteria = new Criteria( Column.getColumn("RMPSPSites", "IS_DELETED"), false, 0);
			 criteria = criteria.and(new Criteria( Column.getColumn("RMPSPSites", "SITE_TYPE"),
			 		siteType.ordinal(), 0));
			 
			 cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), 
				 			Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
			 join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, 2);
			 siteQuery.addJoin(join);
			 
			 cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), 
			 		Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), 0);
			 join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, 1);
			 siteQuery.addJoin(join);
			 
			 criteria = criteria.and(SPLicenseManagerServer.getSiteInactiveCriteria());
			 siteQuery.setCriteria(criteria);
			 siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
			 
			 int licensedCount = CommonUtil.getPersistence().get(siteQuery).size("RMPSPSites");
			 // A size of -1 from the data object is treated as no licensed sites.
			 licensedCount = (licensedCount == -1) ? 0 : licensedCount;
			 
			 int subCount = LicenseUtil.licenseSubscriptionCount((siteType.ordinal() == 0) ? 
							Environment.sharepoint: 
							Environment.onedrive);
			 
			 if(subCount != -1 && newlyLicensedCount > (subCount - licensedCount))
			 {
				 long count = newlyLicensedCount - (subCount - licensedCount);
				 statusMsg.put("SUCCESS", false);
				 statusMsg.put("Count", count);
				 return statusMsg;
			 } 
			 
			 statusMsg.put("SUCCESS", true);
			 statusMsg.put("Count", newlyLicensedCount);
			 
		 }
		 catch(Exception e)
		 {
		 }
		 return statusMsg;
	 }
	 
	 /**
	  * Lists the distinct IDs of non-deleted sites of one type that are tied to backup objects,
	  * using the same joins and criteria as the counting overload above. Returns an empty or
	  * partial list on failure.
	  */
	 private static List<Long> getLicensedSites(SPConstants.SiteType siteType)
	 {
		 List<Long> licensedSites = new ArrayList<>();
		 Connection connection = null;
		 DataSet dataSet = null;
		 try
		 {
			 connection = RelationalAPI.getInstance().getConnection();
			 SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
			 
			 Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), 
			 			Column.getColumn("RMPSPSites", "SITE_ID"), 0);
			 Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, 2);
			 siteQuery.addJoin(join);
			 
			 Criteria criteria = new Criteria( Column.getColumn("RMPSPSites", "IS_DELETED"), false, 0);
			 criteria = criteria.and(new Criteria( Column.getColumn("RMPSPSites", "SITE_TYPE"),
			 siteType.ordinal(), 0));
			 
			 cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), 
				 			Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
			 join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, 2);
			 siteQuery.addJoin(join);
			 
			 cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), 
			 		Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), 0);
			 join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, 1);
			 siteQuery.addJoin(join);
			 
			 criteria = criteria.and(SPLicenseManagerServer.getSiteInactiveCriteria());
			 siteQuery.setCriteria(criteria);
			 siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID").distinct());
			 
			 dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
			 
			 while(dataSet.next())
			 {
				 licensedSites.add(dataSet.getAsLong("SITE_ID"));
			 }
			 
		 }
		 catch(Exception e)
		 {
			 LogWriter.sharepoint.severe("Exception in getLicensedSites : " + LogWriter.getStackTrace(e));
		 }
		 finally
		 {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
		 return licensedSites;
	 }
	 			
	 /**
	  * Validates the sites configured for a backup against both subscriptions and returns a result
	  * with SUCCESS, Count and ERROR_MSG. Sites already licensed are removed first, so only sites
	  * that would take a new license are counted. When both types exceed, the SharePoint result
	  * carries a combined message; when only OneDrive exceeds, the OneDrive result is returned.
	  */
	 public static JSONObject validateSiteSelection(Long backupId)
	 {
		 JSONObject result = new JSONObject();
		 try
		 {
			 JSONArray selectedSites = SPBackupServer.getConfiguredSites(backupId);
			 ArrayList<Long> spSiteIds = new ArrayList<>();
			 ArrayList<Long> odSiteIds = new ArrayList<>();
			 for (int i = 0; i < selectedSites.length(); i++)
			 {
				 // Sites are split by the SITE_TYPE text returned from SPBackupServer; an entry
				 // with any other value is left out of both lists.
				 if(selectedSites.getJSONObject(i).get("SITE_TYPE").equals("SharePoint"))
				 {
					 spSiteIds.add((long) selectedSites.getJSONObject(i).get("SITE_ID"));
				 } 
				 else if(selectedSites.getJSONObject(i).get("SITE_TYPE").equals("OneDrive")) 
				 {
					 odSiteIds.add((long) selectedSites.getJSONObject(i).get("SITE_ID"));
				 }
			 }
			 
			 /** To get the unlicensed sites used in configure backup */
			 List<Long> spLicensedSites = SiteManagerServer.getLicensedSites(SPConstants.SiteType.SharePoint);
			 List<Long> odLicensedSites = SiteManagerServer.getLicensedSites(SPConstants.SiteType.OneDrive);
			 spSiteIds.removeAll(spLicensedSites);
			 odSiteIds.removeAll(odLicensedSites);
			 Long spLicenseCount = Long.valueOf(spSiteIds.size());
			 Long odLicenseCount = Long.valueOf(odSiteIds.size());
			 result = SiteManagerServer.validateSiteSelection(spLicenseCount, SPConstants.SiteType.SharePoint);
			 JSONObject result1 = SiteManagerServer.validateSiteSelection(odLicenseCount, SPConstants.SiteType.OneDrive);
			 ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			 if(!(boolean) result.get("SUCCESS") && !(boolean) result1.get("SUCCESS"))
			 {
				result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.sp_od.failure_message"), result.get("Count").toString(), result1.get("Count").toString()));
			 } 
			 else if(!(boolean) result.get("SUCCESS"))
			 {
				result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.sp.failure_message"), result.get("Count").toString(), result.get("Count").toString()));
			 } 
			 else if(!(boolean) result1.get("SUCCESS"))
			 {
				 result1.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.od.failure_message"), result1.get("Count").toString(), result1.get("Count").toString()));
				 return result1;
			 } 
			 else 
			 {
				// Both checks passed, so each Count equals its requested count; for example 3 new
				// SharePoint and 2 new OneDrive sites give 5 consumed licenses.
				int totalConsumedLicense = Integer.parseInt(result.get("Count").toString()) + Integer.parseInt(result1.get("Count").toString());		
				// ERROR_MSG here is an informational message about consumed licenses, and it is
				// empty when no new site needs a license.
				result.put("ERROR_MSG", (spLicenseCount + odLicenseCount) > 0 ? GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.sharepoint.license_management.license_consumed"), String.valueOf(totalConsumedLicense)) : "");
			 }
		 }
		 catch(Exception ex)
		 {
			 LogWriter.sharepoint.severe("Exception in validateSiteSelection : "+ LogWriter.getStackTrace(ex));
		 }
		 return result;
	 }	
}
