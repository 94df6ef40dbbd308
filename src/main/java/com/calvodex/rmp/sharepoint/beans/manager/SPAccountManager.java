/*
 * Maintains one process-wide map from account id to SPTenant, created lazily through
 * getCollectionManager. registerAllSPTenants loads the account rows whose linked account
 * configuration is not marked deleted and registers a tenant for each. registerSPTenant adds only
 * an id not already present, so an existing tenant keeps its locks, enumerator and workers, and
 * unRegisterSPTenant removes the entry without touching that tenant's running workers.
 */
package com.calvodex.rmp.sharepoint.beans.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.beans.SPTenant;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPAccountManager
{
    private static SPAccountManager instance=null;
    private Map<Long, SPTenant> spAccountHash=null;

    public static SPAccountManager getCollectionManager()
    {
        if(instance==null)
        {
            synchronized(SPAccountManager.class)
            {
                if(instance==null)
                {
                    instance=new SPAccountManager();
                }
            }
        }
        return instance;
    }

    private SPAccountManager()
    {
        LogWriter.sharepoint.info("API called: SPAccountManager.SPAccountManager()");
        spAccountHash=new ConcurrentHashMap<>();
    }


    public SPTenant getSPTenant(Long accountId)
    {
        return spAccountHash.get(accountId);
    }

    public void registerSPTenant(long accountId)
    {
        LogWriter.sharepoint.info("API called: SPAccountManager.registerSPTenant("+accountId+")");
        if(!spAccountHash.containsKey(accountId))
        {
            spAccountHash.put(accountId, new SPTenant(accountId));
        }

    }

    public void unRegisterSPTenant(long accountId)
    {
        LogWriter.sharepoint.info("API called: SPAccountManager.unRegisterSPTenant("+accountId+")");
        if(spAccountHash.containsKey(accountId))
        {
            spAccountHash.remove(accountId);
        }
    }


    public static void registerAllSPTenants()
    {
        try
        {
            // The inner join on O365_ACCOUNT_ID keeps only configuration rows that have a matching
            // account row, the criteria then drops those whose account has IS_DELETED set, and
            // only the columns of the first table are selected.
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPConfiguration"));
            Join join1=new Join("RMPSPConfiguration","RMPO365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(join1);
            query.addSelectColumn(new Column("RMPSPConfiguration", "*"));
            Criteria criteria= new Criteria(Column.getColumn("RMPO365AccountConfiguration","IS_DELETED"),false,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObject= CommonUtil.getPersistenceLite().get(query);
            // Rows are read from the first table only; a row whose SP_ACCOUNT_ID is null fails to
            // unbox to long, and that exception ends the loop and is logged with its stack trace.
            Iterator rowIterator = dataObject.getRows("RMPSPConfiguration");


            if(rowIterator != null)
            {
                while(rowIterator.hasNext())
                {
                    Row row = (Row)rowIterator.next();
                    getCollectionManager().registerSPTenant((Long) row.get("SP_ACCOUNT_ID"));
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.severe("Exception in SPAccountManager.registerAllSPTenants(): "+ LogWriter.getStackTrace(e));
        }
    }


}
