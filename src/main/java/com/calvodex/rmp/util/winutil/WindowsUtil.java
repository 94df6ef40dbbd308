/*
 * Fetches a domain controller's time zone Bias through the native handler and seeds the agent
 * configuration table. getDCTimeZoneOffset tries the domain's controllers through
 * queryDCTimeZoneOffset. When that throws error code 80010002 and a forest name is known,
 * findDomainInSameForest looks up the other domains of that forest in the database and tries their
 * controllers. Every path that finds nothing returns the string "0". getOSArchitecture runs a
 * caller-supplied query against one controller, and agentDetails inserts two fixed rows into an
 * empty ADSAgentConfiguration table.
 */
package com.calvodex.rmp.util.winutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class WindowsUtil
{

    /**
     * An ADSADException is logged with its code, message and key. Only code 80010002 with
     * FOREST_NAME present leads to the forest fallback; every other failure yields "0".
     */
    public static String getDCTimeZoneOffset(Properties domainDetails)
    {
	try
	{
	    return queryDCTimeZoneOffset(domainDetails);
	}
	catch (ADSADException ex)
	{
	    LogWriter.backup.severe("Error Code: "+ex.getExceptionCode()+" Error Messagee: "+ex.getExceptionMsg()+" Key: "+ex.getExceptionKey());;
	    if(ex.getExceptionCode().equals("80010002") && domainDetails.containsKey("FOREST_NAME"))
	    {
		return findDomainInSameForest(domainDetails);
	    }
	}
	catch (Exception e) {
            e.printStackTrace();
        }
	return "0";
    }
	
    /**
     * Needs DOMAIN_CONTROLLER_LIST as an ArrayList of host names, plus DOMAIN_NAME, USER_NAME and
     * PASSWORD. Controllers are tried in list order, and the first result row holding Bias wins.
     * An empty list returns "0" without any query.
     */
    public static String queryDCTimeZoneOffset(Properties domainDetails) throws ADSADException
    {
	ArrayList<String> dcList = (ArrayList<String>)domainDetails.get("DOMAIN_CONTROLLER_LIST");
	String domainName = (String)domainDetails.get("DOMAIN_NAME");
	String userName = (String)domainDetails.get("USER_NAME");
	String password = (String)domainDetails.get("PASSWORD");
	String prop[] = {"Bias"};
	for(int i = 0; i< dcList.size(); i++)
	{
	    try {
		ArrayList list = null;
		list = ADSNativeHandler.getWindowsDirectory(dcList.get(i), domainName, userName, password, prop, "Select * from Win32_TimeZone",null,0,0);

		if (list != null && list.size() > 0) {
		    Properties properties = (Properties)list.get(0);
                    if(properties.containsKey("Bias"))
                    {
                        return properties.get("Bias").toString();
                    }
                }
	    }
	    catch (ADSADException e)
	    {
                    e.printStackTrace();
                    // rethrow only once the last domain controller has failed
                    if( i == dcList.size() - 1)
                    {
			throw e;
                    }
	    }
	    catch (Exception e) {
            // Non-ADSADException failures are swallowed even on the last controller, so the loop
            // then ends with "0".
            e.printStackTrace();
        }
	}
	return "0";
    }
	
    /**
     * Selects ADSDomainConfiguration rows joined to ADSForestConfiguration whose DOMAIN_ID differs
     * from the current domain but whose FOREST_NAME matches. It then queries each such domain's
     * controllers in row order. The first domain whose query returns, even with "0", decides the
     * result; only an exception moves on to the next domain.
     */
    public static String findDomainInSameForest(Properties domainDetails)
    {
	try
	{
	    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
	    query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
	    Join forestJoin =new Join("ADSDomainConfiguration", "ADSForestConfiguration",new String[]{"FOREST_ID"},new String[]{"FOREST_ID"},Join.LEFT_JOIN);
	    query.addJoin(forestJoin);
	    // other domains in the same forest
	    Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"),domainDetails.getProperty("DOMAIN_ID"),QueryConstants.NOT_EQUAL);
	    criteria=criteria.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_NAME"),domainDetails.getProperty("FOREST_NAME"),QueryConstants.EQUAL));
	    query.setCriteria(criteria);
	    DataObject dobj = CommonUtil.getPersistence().get(query);
	    if(!dobj.isEmpty())
	    {
		Iterator domains = dobj.getRows("ADSDomainConfiguration");
		while(domains.hasNext())
		{
		    Row row = (Row)domains.next();
		    // Reloads the details by domain name so the other domain's controller list and
		    // credentials replace the current ones.
		    domainDetails = RMPDomainHandler.getDomainDetailsByName((String)row.get("DOMAIN_NAME"));
		    try
		    {
			return queryDCTimeZoneOffset(domainDetails);
		    }
		    catch (Exception e) {
            e.printStackTrace();
        }
		}
		return "0";
	    }
	    return "0";
	}
	catch (Exception e) {
            e.printStackTrace();
        }
	return "0";
    }
    
    /**
     * Returns the first row of the caller's query against dcName as Properties. It returns null
     * when there are no rows or when a non-ADSADException occurs, while ADSADException propagates.
     * The domain comes from USER_DOMAIN_NAME rather than DOMAIN_NAME.
     */
    public static Properties getOSArchitecture(Properties domainDetails, String dcName, String param[],String query) throws ADSADException
    {
	Properties properties=null;
	try {
	    String domainName = (String)domainDetails.get("USER_DOMAIN_NAME");
	    String userName = (String)domainDetails.get("USER_NAME");
	    String password = (String)domainDetails.get("PASSWORD");
	    ArrayList list = null;
	    list = ADSNativeHandler.getWindowsDirectory(dcName, domainName, userName, password, param, query,null,0,0);

	    if (list != null && list.size() > 0) {
		properties = (Properties)list.get(0);
                return properties;
	    }
	}
	catch (ADSADException e)
	{
	    e.printStackTrace();
            throw e;
	}
	catch (Exception e) {
            e.printStackTrace();
        }
	return null;
    }
    
    /**
     * Builds two agent rows, RMPAgent64 and BMR32, each with both wait times set to 120000. Both
     * rows are added through a single persistence add call; failures are only printed.
     */
    public static void agentDetails()
    {
        try {
            DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
            SelectQuery agentQuery = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
            agentQuery.addSelectColumn(Column.getColumn("ADSAgentConfiguration", "*"));
            // Both agent rows are inserted only when the agent table has no rows, so repeated calls
            // do not duplicate them.
            if(CommonUtil.getPersistence().get(agentQuery).isEmpty())
            {
                LogWriter.bmr.info("inserting agent details...");
                Row agentrow = new Row("ADSAgentConfiguration");
                agentrow.set("AGENT_GUID", "{CFDE979F-E065-4B88-A77B-C24627FE09D2}");
                agentrow.set("AGENT_NAME", "RMPAgent64");
                agentrow.set("AGENT_DISPLAY_NAME", "RMP");
                agentrow.set("AGENT_LOCATION", "RMPAgent64.msi");
                agentrow.set("AGENT_VERSION", 4);
                agentrow.set("REMCOM_WAIT_TIME",120000);
                agentrow.set("RESTART_WAIT_TIME",120000);
                dataobj.addRow(agentrow);
                
                Row agentrow1 = new Row("ADSAgentConfiguration");
                agentrow1.set("AGENT_GUID", "{262D8F15-C2E3-4B7E-AA5E-F17FF549CAF9}");
                agentrow1.set("AGENT_NAME", "BMR32");
                agentrow1.set("AGENT_DISPLAY_NAME", "RMP");
                agentrow1.set("AGENT_LOCATION", "BMR32.msi");
                agentrow1.set("AGENT_VERSION", 7);
                agentrow1.set("REMCOM_WAIT_TIME",120000);
                agentrow1.set("RESTART_WAIT_TIME",120000);
                dataobj.addRow(agentrow1);
                CommonUtil.getPersistence().add(dataobj);
            }
              
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
