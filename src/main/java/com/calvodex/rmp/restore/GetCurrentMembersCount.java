/*
 * Adds a current member count to each attribute entry sent by the client, then returns the same
 * array. Only link ids in a fixed list are counted, by querying a ranged-attribute or GPO-link
 * table for the number of distinct objects on the other end of the link. Other entries get 0.
 */
package com.calvodex.rmp.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCurrentMembersCount extends HttpServlet {
	
	@Override
	protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException{
		try{
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			Long domain = reqParams.getLong("d");
			JSONArray currentValueAsyncData=reqParams.getJSONArray("currentValueAsyncData");
			// Membership is tested on strings, so "12" matches but "012" or " 12" does not and
			// gets a count of 0.
			ArrayList<String> rangedAttr=new ArrayList<String>(Arrays.asList(("12,13,14,44,61,74,77,87,100").split(",")));//link ids of ranged attributes whose members are counted
            for(int i=0;i<currentValueAsyncData.length();i++){
                JSONObject attrObj=currentValueAsyncData.getJSONObject(i);
                String linkId=attrObj.get("attr").toString();
                String currentInfoId=attrObj.get("cid").toString();
                Long currentTotalMembers=0L;
                if(rangedAttr.contains(linkId)){
                    // `parseInt` runs only after the list check, so a non-numeric `attr` value
                    // never reaches it.
                    currentTotalMembers=getCurrentTotalMembers(domain,currentInfoId,Integer.parseInt(linkId)); 
                }
                attrObj.put("currentTotalMembers", currentTotalMembers);
            }
			resp.setContentType("application/json;charset=utf-8");
			// The request's own array is written back, since each element was modified in place
			// with `currentTotalMembers`.
			resp.getWriter().println(currentValueAsyncData);
		}catch(Exception e){
			LogWriter.recovery.severe("Restore.doGet "+e);
		}
	}
	
	/**
	 * Returns 0 when the query finds nothing or any step throws.
	 */
	public static Long getCurrentTotalMembers(Long domain,String objectId,int linkId ) {
		  Long count=0l;
		  
		  Connection connection = null;
		  DataSet dataSet = null;
		  try{
		    connection = RelationalAPI.getInstance().getConnection();
		    String tableName;			
			// Links of the `gPLink` kind or its backlink are stored in the GPO link table; all
			// others are stored in the ranged-attribute table.
			boolean isGPOLinks = linkId == ForwardLink.gPLink.linkId || linkId == BackwardLink.gpBackLinks.linkId;
			if(isGPOLinks){
				tableName = "RMPGPOLinkAttributesNew";
			}
			else{
				tableName = "RMPRangedAttributesNew";
			}
			// A domain of 5 gives `RMPRangedAttributesNew_5`, for example.
			tableName += "_"+domain;
			String displayGuid;
			String queryGuid;
			// For a forward link, the object is matched on the front end and the back ends are
			// counted. For a backlink, the id is swapped for its forward link, because rows carry
			// `FORWARD_LINK_ID`; the object is then matched on the back end and the front ends are
			// counted.
			if(ForwardLink.isForwardLink(linkId)){
				displayGuid = "BACKLINK_OBJECT_GUID";
				queryGuid = "FRONTLINK_OBJECT_GUID";
			}
			else{
				linkId = ForwardLink.getForwardLink(linkId).linkId;
				displayGuid = "FRONTLINK_OBJECT_GUID";
				queryGuid = "BACKLINK_OBJECT_GUID";
			}
			SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, queryGuid), objectId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "FORWARD_LINK_ID"),linkId,QueryConstants.EQUAL));
			squery.setCriteria(criteria);
			// `COUNT(DISTINCT ...)` counts each linked object once even if several rows name it.
			squery.addSelectColumn(Column.getColumn(tableName, displayGuid).distinct().count());
			dataSet = RelationalAPI.getInstance().executeQuery(squery, connection);
			 // The aggregate yields one row, and the last value read is the one returned.
			 while(dataSet.next()){
				 count = dataSet.getAsLong(1);
			 }		  
		  }catch(Exception e){
			  LogWriter.general.severe("restore.getCurrentTotalMembers  "+e);
			   // The `finally` block still runs after this return, so the data set and connection
			   // are closed on failure too.
			   return count;
		  }finally{
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		  }
		  return count;
	}
}
