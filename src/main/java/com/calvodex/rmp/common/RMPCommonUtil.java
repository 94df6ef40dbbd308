/*
 * Static helpers shared by the product's server code. They wrap JSON responses, batch writes
 * through the persistence layer, and track the status of long operations per domain in
 * RMPCommonOperationInfo. They also build cscript command lines for GPO backup, restore and delete
 * on a remote computer, escape strings for regex, check tables, parse dates and look for Elastic
 * Search batch files. The three operation-info methods work together: addCommonOperationsInfo
 * inserts a started record, updateCommonOperationsInfo changes its status, and
 * getCommonOperationsStatus reads it back. Most methods catch their own exceptions and return a
 * fallback, except formatDateString, which rethrows.
 */
package com.calvodex.rmp.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.winutil.UNCAccess;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPCommonUtil 
{
	/**
	 * Row count at which batchCommit flushes a pending DataObject even before the caller marks the
	 * work complete.
	 */
	public static final int MAX_BATCH_COMMIT_COUNT = 500;
	public static final int MAX_BATCH_DUMP_COUNT = 5000;

	public static String getResponseStream(JSONObject jsonObj)
	{
		// Puts the object under a "d" key, so {"a":1} becomes {"d": {"a":1}}.
		String response = "{\"d\": " + jsonObj.toString() + "}";
		return response;
	}

	/**
	 * The caller keeps a running row count and passes it in each time, then stores the returned
	 * value. The return is 0 after a flush and unchanged otherwise. For example, 499 with
	 * isComplete false returns 499, 500 flushes and returns 0, and 0 with isComplete true writes
	 * nothing.
	 */
	public static int batchCommit(int batchCount, int operationType, DataObject obj, Boolean isComplete)
	{
		try
		{
			// isComplete is unboxed here, so a null value throws, the exception is printed, and
			// the count comes back unchanged.
			if((isComplete && batchCount != 0) || batchCount >= MAX_BATCH_COMMIT_COUNT)
			{
				if(operationType == RMPCommonFlags.AddDataObject.value)
				{
					CommonUtil.getPersistence().add(obj);
				}
				else if(operationType == RMPCommonFlags.UpdateDataObject.value)
				{
					CommonUtil.getPersistence().update(obj);
				}
				// The count is reset for any operation type. A type other than add or update
				// clears the count without writing anything.
				batchCount = 0;
			}
		}
		catch(Exception e)
		{
			// When the add or update fails, the count is not reset, so the caller keeps its
			// pending total.
			e.printStackTrace();
		}
		return batchCount;
	}

	/**
	 * Reads OPERATION_STATUS from the first row matching both domain and operation type.
	 */
	public static int getCommonOperationsStatus(Long domainId, int operationType)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPCommonOperationInfo", criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("RMPCommonOperationInfo");
				return (int)row.get("OPERATION_STATUS");
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe(String.format("RMPCommonUtil.getCommonOperationsStatus \n excep:%s ", e));
		}
		// When no row matches or the lookup fails, the operation is reported as completed.
		return RMPCommonFlags.OperationCompleted.value;
	}

	/** This Method add the operation info in RMPCommonOperationInfo Table */
	public static void addCommonOperationsInfo(Long domainId, int operationType)
	{
		// A new row is inserted on every call without checking for an existing one. Readers use
		// getFirstRow, so with duplicates they see only one of them.
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPCommonOperationInfo");
			row.set("DOMAIN_ID", domainId);
			row.set("OPERATION_TYPE", operationType);
			row.set("OPERATION_STATUS", RMPCommonFlags.OperationStarted.value);
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
		}
		catch(Exception e)
		{
			LogWriter.general.severe(String.format("RMPCommonUtil.addCommonOperationsInfo \n excep:%s ", e));
		}
	}

	public static void updateCommonOperationsInfo(Long domainId, int operationType, int status)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPCommonOperationInfo", criteria);
			// When no row matches, the failure is caught and logged, and nothing is written.
			Row row = dataObject.getFirstRow("RMPCommonOperationInfo");
			row.set("OPERATION_STATUS", status);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			LogWriter.general.severe(String.format("RMPCommonUtil.updateCommonOperationsInfo \n excep:%s ", e));
		}
	}

	/**
	 * Builds a list in this order: computer name, user domain, admin, password, a single-space
	 * entry, and the full cscript command. The command has the same form as the one from
	 * remoteCmdArgsGPO.
	 */
	public static ArrayList<String> remoteCmdArgs(String domainName, String computerName, String admin, String password, String userDomainName, String gpoId, PsOperations gpoOperation, String dcGpoMainDirPath)
	{
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(computerName);
		arguments.add(userDomainName);
		arguments.add(admin);
		arguments.add(password);
		arguments.add(" ");
		String remoteCmd = "";
		if(null != gpoOperation) 
		{
			switch(gpoOperation) 
			{
			// Backup and delete wrap the GPO id in braces, while restore passes it bare. Any
			// PsOperations value other than backup or restore is treated as delete.
			case GpoBackup:
				remoteCmd = "cscript %s%s backup {%s} %s %s";
				break;
			case GpoRestore:
				remoteCmd = "cscript %s%s restore %s %s %s";
				break;
			default:
				remoteCmd = "cscript %s%s delete {%s} %s %s";
				break;
			}
		}
		String dcAdminPath = UNCAccess.formUNCPath("RecoveryManagerPlus\\GpoUtil", computerName);
		// A null operation leaves the format string empty, and String.format ignores extra
		// arguments, so the command entry is "".
		String remoteCmdFull = String.format(remoteCmd, dcAdminPath, "\\RMPGpo.wsf", gpoId, dcGpoMainDirPath, domainName);
		arguments.add(remoteCmdFull);
		return arguments;
	}
	
	/**
	 * Builds the cscript command line for a GPO operation on the given computer.
	 */
	public static String remoteCmdArgsGPO(String domainName, String computerName, String gpoId, PsOperations gpoOperation, String dcGpoMainDirPath)
	{
		String remoteCmd = "";
		if(null != gpoOperation) 
		{
			switch(gpoOperation) 
			{
			case GpoBackup:
				remoteCmd = "cscript %s%s backup {%s} %s %s";
				break;
			case GpoRestore:
				remoteCmd = "cscript %s%s restore %s %s %s";
				break;
			default:
				remoteCmd = "cscript %s%s delete {%s} %s %s";
				break;
			}
		}
		// The script path is the UNC path returned for GpoUtil on the target computer, with
		// "\RMPGpo.wsf" appended.
		String dcAdminPath = UNCAccess.formUNCPath("RecoveryManagerPlus\\GpoUtil", computerName);
		String remoteCmdFull = String.format(remoteCmd, dcAdminPath, "\\RMPGpo.wsf", gpoId, dcGpoMainDirPath, domainName);
		return remoteCmdFull;
	}


	public static List<String> getAttributeList(JSONArray attrList)
	{
		try 
		{
			// join quotes string elements, so ["cn","mail"] becomes "cn","mail". Removing the
			// quotes gives cn,mail, which splits into [cn, mail]. An empty array yields a list
			// holding one empty string. A value that itself contains a comma is split into several
			// entries.
			String attribList = attrList.join(",");
			attribList = attribList.replaceAll("\\\"", "");
			String[] attrsList = attribList.split(",");
			// Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
			return Arrays.asList(attrsList);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each listed character gets a backslash before it. Regex metacharacters in "|*?+[(){}.$^" are
	 * escaped first so replaceAll treats them as literals.
	 */
	public static String escapeString(String string,String[] escapeChars)
	{
		String escapedString = string;
		String toBeEscapedChars = "|*?+[(){}.$^";
		for(String s: escapeChars)
		{
			if(escapedString.contains(s))
			{
				if(s.equalsIgnoreCase("\\"))
				{
					// The regex \\ matches one backslash, and the replacement \\\\ writes two, so
					// each backslash is doubled. The chars are processed in the caller's order, so
					// backslashes added for earlier entries are doubled too if "\" comes later in
					// the array.
					escapedString = escapedString.replaceAll("\\\\","\\\\\\\\");
				}
				else
				{
					if(toBeEscapedChars.contains(s)) { s = "\\" + s;}
					// For ".", s becomes \. and the replacement \\\. writes a literal backslash
					// and dot, so "a.b" turns into a\.b.
					escapedString = escapedString.replaceAll(s, "\\\\" + s);
				}
			}	
		}
		return escapedString;
	}
	
	
	public static boolean checkIsTableExist(String tableName)
	{
		Connection connection = null;
        DataSet dataSet = null;
        try
        {
        		// Looks the name up in the TableDetails metadata table rather than querying the
        		// table itself, matching the name exactly.
        		SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
        		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
        		Criteria  criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            String test = RelationalAPI.getInstance().getSelectSQL(query);
            LogWriter.general.severe(test);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            // True when at least one metadata row matches. A failed query falls through to false,
            // and the finally block closes the data set and connection on every path.
            if(!dataSet.next())
            {
            	 return false;
            }
            else
            	return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return false;
	}
	
	/**
	 * Fetches only the primary-key columns, optionally filtered by criteria. With null criteria,
	 * the whole table is checked.
	 */
	public static boolean isTableEmpty(String tableName,Criteria criteria,String[] primaryKeys)
	{
		boolean isTableEmpty=false;
		try 
		{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
	        for(int i =0;i<primaryKeys.length;i++)
	            query.addSelectColumn(Column.getColumn(tableName, primaryKeys[i]));
	        if(criteria!=null)
	            query.setCriteria(criteria);
			DataObject dobj=CommonUtil.getPersistence().get(query);
			if(dobj.isEmpty())
			{
				// Empty is reported only when the query succeeds and returns no rows. A failure
				// leaves the result false, so the table is treated as not empty.
				isTableEmpty=true;
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isTableEmpty;
	}
	
	public static Date formatDateString(String format, String dateStr) throws Exception
	{
		try {
			// A new formatter is built for each call from the caller's pattern. A parse failure is
			// logged to the office365 log and rethrown to the caller.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			Date d = dateFormat.parse(dateStr);
			return d;
		}
		catch(Exception ex) {
			LogWriter.office365.info(ex.toString());
			throw ex;
		}
	}
	
	/**
     * TO check Elastic Search installed or not
     * @return boolean
     */
    public static boolean isElasticSearchAvailable() {
    	try 
    	{
	    	// listFiles returns null when ES_BIN is missing or is not a directory. The length
	    	// check then throws, and the catch reports false.
	    	File[] esBatchFile = finder(RmpPaths.ES_BIN,"bat");
	    	if(esBatchFile.length > 0){
	    		return true;
			}
	    	else
	    	{
	    		return false;
	    	}
    	}catch (Exception e){
    		LogWriter.general.log(Level.INFO, "Elastic search folder is missing");
    		return false;
    	}
    }
    
    public static File[] finder( String dirName, final String type )
    {
        // Matching is by suffix and is case-sensitive, so type "bat" finds "x.bat" but not
        // "x.BAT". The result is null when dirName cannot be listed.
        File dir = new File(dirName);

        return dir.listFiles( new FilenameFilter() {
            public boolean accept( File dir, String filename)
                 { return filename.endsWith( "." + type ); }
        } );
    }
}
