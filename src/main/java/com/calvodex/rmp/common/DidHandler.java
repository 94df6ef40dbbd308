/*
 * Keeps a deployment identifier in SystemParams and caches it in the static rmpDid. insertDidToDb
 * is the entry point. When neither the cache nor the table holds a value, it reads one from a
 * customer info properties file, inserts it and caches it. An empty string is how the code marks
 * the value as not yet known.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DidHandler
{
    /**
     * Shared cache; both getDid and insertDidToDb write it.
     */
    public static String rmpDid = "";

    static String paramName = "RMP_DID";


    /**
     * Resolved relative to the process's working directory.
     */
    public static String customerInfoFileName = "..\\blog\\customerInfo.txt";



    /**
     * Returns the stored value and, as a side effect, copies it into the cache. When no row exists
     * or the query fails, the cache keeps its previous content.
     */
    private static String getDid()
    {
        try
        {
            LogWriter.general.info("Reading Did from DB");
            Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),paramName,QueryConstants.EQUAL,false);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams",criteria);
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("SystemParams");
                rmpDid = row.get("PARAM_VALUE").toString();
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Exception in getDid "+LogWriter.getStackTrace(e));
        }
        return rmpDid;
    }

    /**
     * Returns an empty string when GeneralUtil.isRMPIntegratedToADMP is true, because the file is
     * not read then, and also when reading fails. A missing or empty did key falls back to a fixed
     * default.
     */
    private static String getDidFromFile()
    {
        // This local variable shadows the static field, so the method never changes the cache.
        String rmpDid = "";
        try
        {
            if(!GeneralUtil.isRMPIntegratedToADMP())
            {
                Properties prop = new Properties();
                InputStream input = new FileInputStream(customerInfoFileName);
                prop.load(input);
                rmpDid = prop.getProperty("did");
                rmpDid = (rmpDid!=null && !rmpDid.isEmpty() )? rmpDid:"113-1435";
                input.close();
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Exception in getDidFromFile "+LogWriter.getStackTrace(e));
        }
        return rmpDid;
    }

    public static void insertDidToDb()
    {
        try
        {
            LogWriter.general.info("rmpDid "+rmpDid);
            // The check short-circuits, so the table is queried only when the cache is empty. A
            // found row fills the cache, which makes a second call do nothing.
            if(rmpDid.equals("") && getDid().equals(""))
            {
                String rmpDidFromFile = getDidFromFile();
                // Nothing is inserted when the file gave no value; the cache stays empty, so a
                // later call tries again.
                if(!rmpDidFromFile.equals(""))
                {
                    LogWriter.general.info("Inserting DID into system params " + rmpDid);
                    Row row = new Row("SystemParams");
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", rmpDidFromFile);
                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(row);
                    CommonUtil.getPersistence().add(dataObject);
                    rmpDid = rmpDidFromFile;
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Exception in insertDid "+ LogWriter.getStackTrace(e));
        }
    }

}
