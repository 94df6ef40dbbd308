/*
 * Holds the names of tables that are split into one copy per domain. They are read once at class
 * load from RMPProductConfigurations rows whose SETTING_NAME is Domain_wise_Split, in ascending
 * PRIORITY order. Callers use the list to map a base table name to its per-domain name, to create
 * all per-domain copies for a domain id, and to tell whether a domain's copies already exist.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class DomainTablesUtil
{
    /**
     * Only the static block fills this list. If that load fails, the list stays empty or partly
     * filled, and tables it lacks are not treated as split.
     */
    public static ArrayList<String> tableToSplit ;
    
    static 
    {
        try
        {
            tableToSplit = new ArrayList<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPProductConfigurations"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Ascending PRIORITY order matters because isInitBackup checks only the first entry.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPProductConfigurations","PRIORITY"), true));
            query.setCriteria(new Criteria(Column.getColumn("RMPProductConfigurations","SETTING_NAME"), "Domain_wise_Split", QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(query);
            if(!obj.isEmpty())
            {
                Iterator iter = obj.getRows("RMPProductConfigurations");
                while(iter.hasNext()){
                Row row = (Row)iter.next();
                tableToSplit.add(row.get("SETTING_VALUE").toString()); 
                }
            }
        }catch(Exception e)
        {
            LogWriter.backup.severe("DomainTablesUtil,init");
            e.printStackTrace();
        }
    }
    
    /**
     * Example: with "Foo" in the list and domainId 5, the result is "Foo_5"; a name not in the
     * list is returned unchanged.
     */
    public static String GetTableName(String tablename,long domainId)
    {
        if(tableToSplit.contains(tablename))
        {
            return tablename + "_" + domainId;
        }
        else
        {
            return tablename;
        }
    }
    public static boolean isTableSplit(String tablename)
    {
        return tableToSplit.contains(tablename);
    }
    
    /**
     * Copies are created in list order with the suffix "_" + domainId. The first exception ends
     * the loop and is logged, so later tables are not created, and true is returned either way.
     */
    public static boolean createDomainTables(long domainId)
    {
        try
        {
            for (String tablename : tableToSplit)
            {
                DBUtil.createTableCopy(tablename,"_" + domainId);
            }
        }
        catch (Exception e)
        {
            LogWriter.backup.severe("CreateDomainTables:" + e.getMessage());
        }
        return true;
    }
    
    /**
     * Creates only the RMPADTechnicianInfo copy for the domain. A failure is logged and true is
     * still returned.
     */
    public static boolean createDomainTechnicianTable(long domainId)
    {
        try
        {
            DBUtil.createTableCopy("RMPADTechnicianInfo","_" + domainId);
        }
        catch (Exception e)
        {
            LogWriter.backup.severe("createDomainTechnicianTable:" + e.getMessage());
        }
        return true;
    }
    
    /**
     * Returns true when the first split table has no copy for this domain. An empty list makes
     * get(0) throw, which, like any other failure, gives false.
     */
    public static boolean isInitBackup(long domainId)
    {
        try
        {
        return !DBUtil.isTableExists( tableToSplit.get(0) + "_" + domainId);
        }
        catch(Exception e)
        {
            LogWriter.backup.severe("isInitBackup:" + e.getMessage());
            return false;
        }
    }
    
    
    
}
