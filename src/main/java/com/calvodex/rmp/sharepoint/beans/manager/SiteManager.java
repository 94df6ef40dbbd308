/*
 * Keeps one process-wide pair of concurrent maps, from site collection id to SiteCollection and
 * from site id to Site, created lazily by getSiteManager. registerAllSiteCollections and
 * registerAllSites read every row of the matching table and register an entry per id. registerSite
 * and registerSiteCollection create an object only for an id not yet present, so existing entries
 * keep their locks. Entries here are built from the id alone, so the descriptive fields of Site
 * and SiteCollection stay at their defaults.
 */
package com.calvodex.rmp.sharepoint.beans.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteManager
{
    private static SiteManager instance;

    /**
     * Concurrent maps let lookups and registrations run from several threads without further
     * locking.
     */
    private Map<Long, SiteCollection> siteCollectionsHash = new ConcurrentHashMap<>();
    private Map<Long, Site> sitesHash=new ConcurrentHashMap<>();

    private SiteManager()
    {

    }

    public static SiteManager getSiteManager()
    {
        if(instance==null)
        {
            synchronized(SiteManager.class)
            {
                if(instance==null)
                {
                    instance = new SiteManager();
                }
            }
        }
        return instance;
    }

    public SiteCollection getSiteCollection(Long siteCollectionUvh)
    {
        return siteCollectionsHash.get(siteCollectionUvh);
    }

    public Site getSite(Long siteUvh)
    {
        return sitesHash.get(siteUvh);
    }

    /**
     * Uses the one-argument Site constructor, which is the one that creates the site's operations
     * lock.
     */
    public void registerSite(long siteUvh)
    {
        if(!sitesHash.containsKey(siteUvh))
        {
            sitesHash.put(siteUvh,new Site(siteUvh));
        }
    }

    public void registerSiteCollection(long siteCollectionUvh)
    {
        if(!siteCollectionsHash.containsKey(siteCollectionUvh))
        {
            siteCollectionsHash.put(siteCollectionUvh,new SiteCollection(siteCollectionUvh));
        }
    }


    public static void registerAllSiteCollections()
    {
        try
        {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSiteCollections"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSiteCollections", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            // An empty result skips the loop; any exception, such as a null SITE_COLLECTION_ID
            // failing to unbox to long, is printed to standard error and ends loading, leaving
            // earlier rows registered.
            if (!dObj.isEmpty())
            {
                Iterator itr = dObj.getRows("RMPSPSiteCollections");
                while (itr.hasNext())
                {
                    Row stsRow = (Row) itr.next();
                    SiteManager.getSiteManager().registerSiteCollection((Long)stsRow.get("SITE_COLLECTION_ID"));
                }
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    public static void registerAllSites()
    {
        try
        {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
            // Same flow as registerAllSiteCollections, keyed by SITE_ID, and it reads through
            // getPersistence rather than the getPersistenceLite call the other managers use.
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            if (!dObj.isEmpty())
            {
                Iterator itr = dObj.getRows("RMPSPSites");
                while (itr.hasNext())
                {
                    Row stsRow = (Row) itr.next();
                    SiteManager.getSiteManager().registerSite((Long)stsRow.get("SITE_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }




}
