/*
 * Serves the children of one OU in a domain as a flat JSON object that maps each child's
 * OBJECT_GUID to its OBJECT_NAME. doGet reads a JSON "req" parameter and falls back to the root
 * node's GUID when no parentId is given. It fills the map through formJSONData only after the
 * domain's initial OU sync reports completion. On any failure it logs the error and writes
 * nothing.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetChildOus extends HttpServlet{
	
	 protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		 try {
			JSONObject request = new JSONObject(req.getParameter("req"));
			long domainId = request.getLong("domainId"); 
			// parentId is optional. Without it the listing starts at the domain's root GUID, so
			// the first call for a domain needs only domainId.
			String ouGuid = request.has("parentId") ? request.get("parentId").toString() : OUManager.getRootNodeGuid(domainId);
			OUManager ouManager= new OUManager();		
			int ouBackupStatus = RMPCommonUtil.getCommonOperationsStatus(domainId,RMPCommonFlags.InitialOUSync.value);
			JSONObject data = new JSONObject();
			data.put("domainId", domainId);
			// Until the sync status equals OperationCompleted, the reply is still sent, with
			// "data" as {}. For example, {"domainId":5,"data":{}}.
			data.put("data", (ouBackupStatus==RMPCommonFlags.OperationCompleted.value)?formJSONData(ouManager.getOUs(domainId,ouGuid)):new JSONObject());
			resp.getWriter().print(data);
		} catch (Exception e) {
			LogWriter.general.severe(String.format("GetChildOUs.doGet%s",e));
		}
	}

	public static JSONObject formJSONData(DataObject dataObject){
		JSONObject jsonObject= new JSONObject();
		try {
			Iterator<Row> iterator= dataObject.getRows("RMPOUInfo");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				// Keys are GUID strings, so a repeated GUID keeps only the last name put.
				jsonObject.put(row.get("OBJECT_GUID").toString(), row.get("OBJECT_NAME"));
			}
		} catch (Exception e) {
			LogWriter.general.severe(String.format("GetChildOUs.formJSONData%s",e));
		}
		return jsonObject;
	}

}
