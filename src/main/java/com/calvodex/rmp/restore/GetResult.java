/*
 * Answers polling for a restore operation's results. `getRestoreResults` turns each
 * `RMPObjRecoveryInfo` row into an object summary plus its restored attributes. `getRunningStatus`
 * reads the operation's `STATUS`. `doGet` sends `{domainId, data}` only when at least one result
 * row exists and the status is not 2; otherwise it prints null.
 */
package com.calvodex.rmp.restore;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.rollback.RollbackUtil;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetResult extends HttpServlet {
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		try {
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			Long operationId = reqParams.getLong("requestId");
			Long domainId = reqParams.getLong("d");
			JSONArray data = GetResult.getRestoreResults(domainId, operationId);
			JSONObject result = null;
			int isRunning=GetResult.getRunningStatus(domainId, operationId);
			// When there are no rows or the status is 2, `result` stays null and `print` writes
			// the text `null`.
			if(data.length()!=0&&isRunning!=2)
			{
				result=new JSONObject();
				result.put("domainId", domainId);
				result.put("data", data);
			}
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(result);
		} catch (Exception e) {
			LogWriter.recovery.severe("GetResult.doGet "+e+LogWriter.getStackTrace(e));
		}
	}
	
	public static int getRunningStatus(long domainId, long operationId){
		// 2 is kept when no row is found or the query fails, so those cases behave like status 2
		// in `doGet`.
		int status = 2;	
		try{
			SelectQuery query = RollbackUtil.getIsRunningQuery(domainId, operationId);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows_Iterator=dataObject.getRows("RMPOperationInfo");
			while(rows_Iterator.hasNext()){	
				Row  row=(Row) rows_Iterator.next();
				// If several rows are returned, the last row's `STATUS` wins.
				status = (int) row.get("STATUS");
			}	
		}catch(Exception e){
			LogWriter.recovery.severe("GetResult.getRunningStatus: "+e+LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	public static JSONArray getRestoreResults(long domainId, long operationId){
		// Starts empty and is returned even after an error, so callers get an array, not null.
		JSONArray result = new JSONArray();
		try{
			SelectQuery query = RollbackUtil.getRecoveryResultQuery(domainId, operationId);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows_Iterator=dataObject.getRows("RMPObjRecoveryInfo");
			while(rows_Iterator.hasNext()){
				Row  row=(Row) rows_Iterator.next();
				JSONObject obj = new JSONObject();
				JSONObject data = new JSONObject();
				obj.put("id", row.get("OBJECT_GUID"));
				obj.put("type", row.get("OBJECT_TYPE"));
				obj.put("name", row.get("OBJECT_NAME"));
				obj.put("loc", row.get("OBJECT_LOCATION"));
				obj.put("success", row.get("SUCCESS"));
				obj.put("succeedAttrCount", row.get("SUCCEEDED_ATTRIBUTES_COUNT"));
				data.put("obj", obj);
				// `RESTORE_DATA` is stored as JSON array text and parsed per row. A parse failure
				// ends the loop, and the rows gathered so far are returned.
				data.put("attrs", new JSONArray(row.get("RESTORE_DATA").toString()));
				result.put(data);
			}			
		}catch(Exception e){
			LogWriter.recovery.severe("GetResult.getRestoreResults: "+e+LogWriter.getStackTrace(e));
		}
		return result;
	}
	
}
