/*
 * Serves dashboard data for one domain. doGet, also reached through doPost, reads the domain id
 * from key "d" of the URL-decoded "req" JSON. If an AD backup has been initiated for that domain,
 * it prints the backup info. Otherwise it prints a three-element array: the domain id,
 * per-object-type counts, and whether the domain needs authentication. Before the counts are
 * printed, checkForObjectCountStatus rebuilds them while the initial-object-count flag is
 * non-zero.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Servlet for fetching dashboard details
 * Covers generic details along with the run
 * info depending on the situation
 */
public class DashboardGet extends HttpServlet 
{
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		String request ;
		// Stays 1 when "req" is missing or malformed, because the parse exception is only logged.
		long domainId = 1L;
		try {
			JSONObject data;
			request = req.getParameter("req");
			data = new JSONObject(URLDecoder.decode(request, "utf-8"));
			domainId = data.getLong("d");
		}
		catch(Exception e) {
			LogWriter.general.log(Level.SEVERE,"dashboard.Dashboardget {0}" , e);
		}
		
		
		
		boolean isBackupInitiated = DashboardUtil.isADBackupInitiated(domainId);
		if(isBackupInitiated) 
			resp.getWriter().print(DashboardUtil.getBackupInfo(domainId));
		else 
		{
			JSONArray objectInfo = (JSONArray)ADObjectsUtil.getObjectsCount(domainId);
			objectInfo = checkForObjectCountStatus(objectInfo, domainId);
			Properties domainProp = RMPDomainHandler.getDomainDetailsById(domainId);
	    	boolean isAuthRequired = Boolean.parseBoolean(domainProp.getProperty("IS_AUTHENTICATION_REQUIRED"));
			// Example output: [{"d":3},{"objectInfo":[...]},{"isAuthRequired":false}]. A missing
			// IS_AUTHENTICATION_REQUIRED property parses as false.
			resp.getWriter().print("[{\"d\":"+domainId+"},{\"objectInfo\":"+objectInfo+"},{\"isAuthRequired\":" + isAuthRequired + "}]");
		}
	}
	
	/*
	 * To check whether the initial syncing operation is done
	 */
	public static JSONArray checkForObjectCountStatus(JSONArray objectInfo, Long domainId)
	{
		try
		{
			// A flag of 0 returns the counts untouched. Any other value rebuilds them from
			// COUNT_INITIAL.
			int initialObjectDBCountFlag = RMPCommonUtil.getCommonOperationsStatus(domainId, RMPCommonFlags.InitialObjectCount.value);
			if(initialObjectDBCountFlag == 0)
				return objectInfo;
			
			List<String> columns = new ArrayList<String>(Arrays.asList("DOMAIN_ID","OBJECT_TYPE","COUNT_INITIAL","COUNT_TRACKED","COUNT_DELETED"));
			// Holds one slot per object type from 0 to highValue, each prefilled with
			// NoObjectCountinDB. Each input row then overwrites its type's slot with its
			// COUNT_INITIAL. If the loop throws, the catch returns the original array.
			ArrayList objects = new ArrayList(ObjectType.highValue+1);//indexed by objectType, value is countinDB
			for(int i=0;i<=ObjectType.highValue;i++)
				objects.add(i, RMPCommonFlags.NoObjectCountinDB.value);//initial value is NoObjectCountinDB
			for(int i=0;i<objectInfo.length();i++)
			{
				JSONObject objectDetail = objectInfo.getJSONObject(i);
				int objectType = objectDetail.getInt(columns.get(1));
				int countInDB = objectDetail.getInt(columns.get(2));
				objects.set(objectType, countInDB);
			}
			objectInfo = new JSONArray();
			// Emits one entry per type from 1 to highValue at index type-1, so type 0 is left out,
			// and the tracked and deleted counts are zero. Example: highValue 3 and a single input
			// row {type 2, initial 10} give types 1, 2 and 3 with initial counts
			// NoObjectCountinDB, 10 and NoObjectCountinDB.
			for(int i=1;i<=ObjectType.highValue;i++)
			{
				JSONObject objectDetail = new JSONObject();
				objectDetail.put(columns.get(0),domainId);
				objectDetail.put(columns.get(1),i);
				objectDetail.put(columns.get(2),objects.get(i));
				objectDetail.put(columns.get(3),0);
				objectDetail.put(columns.get(4),0);
				objectInfo.put(i-1, objectDetail);
			}
			objects.clear();
			columns.clear();
		}
		catch(Exception e) {LogWriter.general.log(Level.SEVERE,"dashboard.checkForIntialObjectSyncStatus {0}" , e);}
		return objectInfo;
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

}
