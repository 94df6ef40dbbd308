/*
 * Lists the configured ES storage nodes by joining RMPStorageRepository with RMPESNodesDetails,
 * merges each row with live node stats from ESNodeDetails, and returns the result as JSON.
 * getConfiguredNodes also reconciles each node's stored STATUS and STATUS_MSG with whether the
 * node appears live, and writes changes back through NodeConfiguration.updateDB. getESRepositories
 * builds a map keyed by a chosen column instead of an array, and attaches live stats only on
 * request. Both hand the collected node names and live details to ESNodeDetails.removeUnknownNodes
 * after their row loop. The remaining methods count nodes with STATUS -1 and read the cluster
 * settings table as name/value pairs; failures are logged and give an empty, partial or null
 * result.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and read or write the database on every call, so no instance state is
 * kept between calls.
 */
public class ESClusterDetails {
	
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * An empty parameter object applies no repository or node filter, and updateDB true lets every
	 * row's reconciled status be written back; live details are fetched without retry.
	 */
	public static JSONArray getConfiguredNodes() {
		return getConfiguredNodes(new JSONObject(), true);
	}
	
	/**
	 * Same as the two-argument form, except live node details are fetched through the retrying
	 * ESNodeDetails calls.
	 */
	public static JSONArray getConfiguredNodesWithRetry(JSONObject reqParams, boolean updateDB) {
		return getConfiguredNodes(reqParams, updateDB, true);
	}
	
	public static JSONArray getConfiguredNodes(JSONObject reqParams, boolean updateDB) {
		return getConfiguredNodes(reqParams, updateDB, false);
	}

	/**
	 * Builds one JSON object per configured, non-deleted node. It returns an empty array when the
	 * live details report the local server as down, and whatever was built so far when an
	 * exception is thrown mid-loop.
	 */
	private static JSONArray getConfiguredNodes(JSONObject reqParams, boolean updateDB, boolean retry) {
		
		JSONArray nodes = new JSONArray();
		JSONObject liveNodeDetails = new JSONObject();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",new String[]{"REPOSITORY_ID"},new String[]{"REPOSITORY_ID"},Join.INNER_JOIN);

	        query.addJoin(join);

			// The loop reads the model by these index positions, so reordering or inserting a
			// column here shifts every getValueAt index below.
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));		//0
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));		//1
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));	//2
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_CAPACITY"));	//3
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));	//4
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));			//5
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));		//6
			
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "OS"));						//7
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));					//8
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS_MSG"));				//9
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));				//10
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));			//11
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NODE_NAME"));				//12
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "HOST_NAME"));				//13
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));			//14
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));				//15
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NOTIFIED_FOR_STATUS"));	//16
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));				//17
			
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			
			// REPOSITORY_ID wins when both keys are present; NODE_NAME is used only without it.
			if(reqParams.has("REPOSITORY_ID")){
				crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), reqParams.getLong("REPOSITORY_ID"), QueryConstants.EQUAL));
			}else if(reqParams.has("NODE_NAME")){
				crit = crit.and(new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), reqParams.get("NODE_NAME"), QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			query.setRange(new Range(1, -1));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			// The data is read through the TableViewManager bean rather than plain persistence, so
			// the result comes back as a CVTableModel indexed by row and column.
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			
			// With a repository filter, the node name comes from the first result row; when there
			// are no rows or the name is null or empty, liveNodeDetails stays empty, so every row
			// falls to the not-live branch below.
			if(reqParams.has("REPOSITORY_ID") ){
				if(rowcount > 0){
					String nodeName = (String) model.getValueAt(0, 12);
					if(nodeName != null && !"".equals(nodeName)){
						liveNodeDetails = retry ? ESNodeDetails.getLiveNodeDetailsWithRetry(nodeName) : ESNodeDetails.getLiveNodeDetails(nodeName);
					}
				}
			}else if(reqParams.has("NODE_NAME"))
				liveNodeDetails = retry ? ESNodeDetails.getLiveNodeDetailsWithRetry(reqParams.getString("NODE_NAME")) : ESNodeDetails.getLiveNodeDetails(reqParams.getString("NODE_NAME"));
			else
				liveNodeDetails = retry ? ESNodeDetails.getLiveNodeDetailsWithRetry() : ESNodeDetails.getLiveNodeDetails();
			
			
			// Returning early here skips every status write-back and the removeUnknownNodes call,
			// not just the node list.
			if(liveNodeDetails.has("localServerStatus") && !liveNodeDetails.getBoolean("localServerStatus") ){
				return new JSONArray();
			}
			
			ArrayList nodeList = new ArrayList();
			
			for(int i = 0; i < rowcount; i++) {
				JSONObject nodeDetails = new JSONObject();
				String nodeName = model.getValueAt(i, 12).toString();
				
				// The cast unboxes the stored value, so a null STATUS throws and ends the loop
				// through the catch below.
				int status = (int) model.getValueAt(i, 8);
				
				int updateStatus = status;
				String statusMsg = model.getValueAt(i, 9).toString();
				String updateStatusMsg = statusMsg;
				
				// Decides whether the reconciled status is both stored and returned. Example: with
				// updateDB false, stored status -1 and message rmp.admin.dm.node_successful, flag
				// is false, so the row is reported with -1 and its old message even if the node is
				// live.
				boolean flag = updateDB ||
						status != -1 || 
						statusMsg.equalsIgnoreCase("rmp.admin.dm.stoping_esservice") || 
						statusMsg.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tostop") ||
						statusMsg.equalsIgnoreCase("rmp.admin.dm.starting_esservice") || 
						statusMsg.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tobelive") ||
						statusMsg.equalsIgnoreCase("rmp.admin.dm.node_stopped");
								


				// A live node becomes status 5 unless a data move is in progress; these two move
				// messages are compared case-sensitively, while the other message checks ignore
				// case.
				if(liveNodeDetails.has(nodeName) && 
						!statusMsg.equals("rmp.admin.dm.movingdata_to_selectednode") && 
						!statusMsg.equals("rmp.admin.dm.move_initiated")){
					updateStatus = 5;
					updateStatusMsg = "rmp.admin.dm.node_successful";
					nodeDetails.put("nodeStats", liveNodeDetails.getJSONObject(nodeName));
				}else if(statusMsg.equalsIgnoreCase("rmp.admin.dm.node_successful") || 
						statusMsg.equalsIgnoreCase("rmp.admin.dm.waiting_fornode_tostop")){
					updateStatus = 4;
					updateStatusMsg = "rmp.admin.dm.node_stopped";
				}
				
				// STATUS and STATUS_MSG are written by two separate updates, and the local
				// variables are replaced, so the JSON below carries the reconciled values.
				if(flag){
					status = updateStatus;
					statusMsg = updateStatusMsg;
					NodeConfiguration.updateDB(nodeName, "STATUS", status);
					NodeConfiguration.updateDB(nodeName, "STATUS_MSG", statusMsg);
				}
				
				nodeDetails.put("REPOSITORY_ID", (Long) model.getValueAt(i, 0));
				nodeDetails.put("REPOSITORY_NAME", model.getValueAt(i, 1).toString());
				nodeDetails.put("REPOSITORY_USERNAME", model.getValueAt(i, 2).toString());
				nodeDetails.put("REPOSITORY_CAPACITY", model.getValueAt(i, 3).toString());
				nodeDetails.put("REPOSITORY_FREE_SPACE", model.getValueAt(i, 4).toString());
				nodeDetails.put("BACKUP_SIZE", (Long) model.getValueAt(i, 5));
				nodeDetails.put("BACKUP_SIZE_STRING", GeneralUtil.formatSize((Long) model.getValueAt(i, 5)));
				
				// Only the LOCAL repository type counts as local; this controls path
				// canonicalisation below.
				boolean isLocal = (int) model.getValueAt(i, 6) == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType;
				
				nodeDetails.put("IS_LOCAL", isLocal);
				nodeDetails.put("OS", model.getValueAt(i, 7).toString());
				nodeDetails.put("STATUS", status);
				nodeDetails.put("STATUS_MSG", statusMsg);
				nodeDetails.put("TCP_PORT", model.getValueAt(i, 10).toString());
				nodeDetails.put("JVM_HEAP_SIZE", model.getValueAt(i, 11).toString());
				nodeDetails.put("NODE_NAME", nodeName);
				nodeDetails.put("HOST_NAME", model.getValueAt(i, 13).toString());
				nodeDetails.put("DOMAIN_NAME", model.getValueAt(i, 14).toString());
				
				// Local directories are resolved to their canonical form; others are kept as
				// stored. A trailing separator is then added when missing: on Windows "D:\data"
				// becomes "D:\data\" while "D:\data\" stays as is. An empty string stays empty,
				// since lastIndexOf gives -1 and length minus one is also -1.
				String repositoryPath = isLocal ? new File(model.getValueAt(i, 15).toString()).getCanonicalPath() : model.getValueAt(i, 15).toString();
				repositoryPath = (repositoryPath.lastIndexOf(File.separator) == (repositoryPath.length()-1)) ? repositoryPath : repositoryPath + File.separator;
				
				nodeDetails.put("DIRECTORY", repositoryPath);
				nodeDetails.put("NODE_ID", model.getValueAt(i, 17).toString());
				// Free space is checked per repository id, which means one lookup per row.
				nodeDetails.put("FREE_SPACE_AVAILABLE", OnPremStorageUtil.isFreeSpaceAvailable((Long) model.getValueAt(i, 0)));
				
				
				nodeList.add(nodeName);
				nodes.put(nodeDetails);
			}
			
			// Called with every configured node name collected in the loop, after all rows have
			// been processed.
			ESNodeDetails.removeUnknownNodes(liveNodeDetails, nodeList);
		} catch (Exception ex) {
			logger.severe("Exception in getting configured nodes ex : "+LogWriter.getStackTrace(ex));
		}
		return nodes;
	}
	
	/**
	 * With includeDeleted true the criteria stay null, and the shared method then filters on
	 * IS_ES_STORAGE alone; results are keyed by repository id.
	 */
	public static JSONObject getESRepositories(boolean includeDeleted,boolean getLiveStats){
		Criteria crit = null;
		if(!includeDeleted){
			crit =  new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);	
		}
		
		return getESRepositories(crit,"REPOSITORY_ID",getLiveStats);
	}
	
	/**
	 * Results are keyed by node name and the matching entry is returned; getJSONObject throws when
	 * the name has no non-deleted row, and that path ends in null.
	 */
	public static JSONObject getESRepositories(String nodeName,boolean getLiveStats){
		try{
			Criteria crit =  new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), nodeName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
			return getESRepositories(crit,"NODE_NAME",getLiveStats).getJSONObject(nodeName);
		}catch (Exception ex) {
			logger.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}		
		return null;
	}
	
	/**
	 * No IS_DELETED filter is applied, so a deleted repository is still returned; optJSONObject
	 * gives null when the id has no row, and live stats are not fetched.
	 */
	public static JSONObject getESRepository(Long repositoryId) {
		try{
			Criteria crit =  new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			return getESRepositories(crit, "REPOSITORY_ID", false).optJSONObject(repositoryId.toString());
		}catch (Exception ex) {
			logger.severe("Exception in getting getESRepositories : "+LogWriter.getStackTrace(ex));
		}		
		return null;
	}
	
	/**
	 * Returns a map from each node's keyToUpdate value (as a string) to that node's JSON. Rows are
	 * sorted by ascending repository id, so when two rows share a key the later, higher id
	 * overwrites the earlier one.
	 */
	public static JSONObject getESRepositories(Criteria crit,String keyToUpdate,boolean getLiveStats) {
		
		JSONObject nodes = new JSONObject();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",new String[]{"REPOSITORY_ID"},new String[]{"REPOSITORY_ID"},Join.INNER_JOIN);

	        query.addJoin(join);

			query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_ID"));			//0
			query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_NAME"));		//1
			query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_PATH"));		//2
			query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));	//3
			query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));	//4
			query.addSelectColumn(new Column("RMPStorageRepository", "BACKUP_SIZE"));			//5
			query.addSelectColumn(new Column("RMPStorageRepository", "IS_DELETED"));			//6
			
			query.addSelectColumn(new Column("RMPESNodesDetails", "HOST_NAME"));				//7
			query.addSelectColumn(new Column("RMPESNodesDetails", "NODE_NAME"));				//8
			query.addSelectColumn(new Column("RMPESNodesDetails", "STATUS_MSG"));				//9
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME")); //10
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));		//11
			
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));					//12
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));				//13
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));			//14
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));				//15
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));			//16
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NOTIFIED_FOR_STATUS"));	//17
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));				//18
			
			query.addSortColumn(new SortColumn("RMPStorageRepository", "REPOSITORY_ID", true));
			
			// The IS_ES_STORAGE condition is always added, whether or not the caller gave
			// criteria.
			if(crit == null){
				crit =  new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, QueryConstants.EQUAL);
			}else{
				crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			query.setRange(new Range(1, -1));
			
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			JSONObject liveNodeDetails = new JSONObject();
			// Without live stats the object stays empty, so no node gets nodeStats, no
			// NOTIFIED_FOR_STATUS reset happens, and removeUnknownNodes still receives an empty
			// object.
			if(getLiveStats) {
				liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
			}
			
			ArrayList nodeList = new ArrayList();
			for(int i = 0; i < rowcount; i++) {
				JSONObject node = new JSONObject();
				String nodeName = model.getValueAt(i, 8).toString();
				Long repositoryId = (Long) model.getValueAt(i, 0);
				node.put("REPOSITORY_ID", repositoryId);
				node.put("REPOSITORY_NAME", model.getValueAt(i, 1).toString());
				// The raw type value is stored here, unlike most fields, which are converted to
				// strings.
				node.put("REPOSITORY_TYPE", model.getValueAt(i, 11));
				
				boolean isLocal = (int) model.getValueAt(i, 11) == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType;
				if(isLocal){
					node.put("REPOSITORY_PATH", new File((model.getValueAt(i, 2).toString())).getCanonicalPath());
				}else{
					node.put("REPOSITORY_PATH", model.getValueAt(i, 2).toString());
				}
				node.put("REPOSITORY_CAPACITY", model.getValueAt(i, 3).toString());
				node.put("REPOSITORY_FREE_SPACE", model.getValueAt(i, 4).toString());
				node.put("BACKUP_SIZE", (Long) model.getValueAt(i, 5));
				node.put("BACKUP_SIZE_STRING", GeneralUtil.formatSize((Long) model.getValueAt(i, 5)));
				node.put("IS_DELETED", (boolean) model.getValueAt(i, 6));
				node.put("HOST_NAME", model.getValueAt(i, 7).toString());
				node.put("NODE_NAME", model.getValueAt(i, 8).toString());
				node.put("STATUS_MSG", model.getValueAt(i, 9).toString());				
				node.put("REPOSITORY_USERNAME", model.getValueAt(i, 10).toString());
				node.put("IS_LOCAL", isLocal);
				
				node.put("STATUS", (int) model.getValueAt(i, 12));
				node.put("TCP_PORT", model.getValueAt(i, 13).toString());
				node.put("JVM_HEAP_SIZE", model.getValueAt(i, 14).toString());
				
				// Same canonicalise-then-add-trailing-separator rule as in getConfiguredNodes.
				String repositoryPath = isLocal ? new File(model.getValueAt(i, 15).toString()).getCanonicalPath() : model.getValueAt(i, 15).toString();
				repositoryPath = (repositoryPath.lastIndexOf(File.separator) == (repositoryPath.length()-1)) ? repositoryPath : repositoryPath + File.separator;
				
				node.put("DIRECTORY", repositoryPath);
				node.put("DOMAIN_NAME", model.getValueAt(i, 16).toString());
				node.put("DATA_PATHS", OnPremStorageUtil.getDataPathsDetails(repositoryId));
				// NODE_ID keeps the column's own object type here, while getConfiguredNodes stores
				// its string form.
				node.put("NODE_ID", model.getValueAt(i, 18));
				
				// The primitive cast unboxes the value, so a null NOTIFIED_FOR_STATUS throws and
				// ends the loop through the catch.
				boolean notifiedForStatus = (boolean) model.getValueAt(i, 17);
				
				// When a node is seen live, a set NOTIFIED_FOR_STATUS flag is cleared in the
				// database, passed as the string "false".
				if(liveNodeDetails.has(nodeName)){
					node.put("nodeStats", liveNodeDetails.getJSONObject(model.getValueAt(i, 8).toString()));
					if(notifiedForStatus){
						NodeConfiguration.updateDB(nodeName, "NOTIFIED_FOR_STATUS", "false");
					}
				}
				
				// keyToUpdate must name a key already put into node; for "REPOSITORY_ID" and id 12
				// the entry key is "12". An unknown key makes get throw, leaving only the nodes
				// added before it.
				nodes.put(node.get(keyToUpdate).toString(), node);
				nodeList.add(nodeName);
			}
			
			ESNodeDetails.removeUnknownNodes(liveNodeDetails, nodeList);
		} catch (Exception ex) {
			logger.severe("Exception in getESRepositories ex : "+LogWriter.getStackTrace(ex));
		}
		return nodes;
	}
	
	/**
	 * reqParams must hold NODE_NAME, HOST_NAME and REPOSITORY_ID, since getString and getLong
	 * throw on a missing key and the method then returns an empty object. errMsg defaults to
	 * "Success" when the usage result has no msg. The refreshed details use the same parameters,
	 * so they are filtered by REPOSITORY_ID.
	 */
	public static JSONObject updateRepositoryUsage(JSONObject reqParams, boolean updateDB) {
		JSONObject status = new JSONObject();
		try{
			NodeConfiguration prop = new NodeConfiguration(reqParams.getString("NODE_NAME"), reqParams.getString("HOST_NAME"), reqParams.getLong("REPOSITORY_ID"));
			
			JSONObject repositoryUsage = prop.updateRepositoryUsage(updateDB);
			
			status.put("success", repositoryUsage.getBoolean("status"));
			status.put("errMsg", repositoryUsage.optString("msg","Success"));
			
			status.put("nodeDetails", refreshNodeWithRetry(reqParams, updateDB));
			
		}catch (Exception ex) {
			logger.severe("Exception in updateRepositoryUsage ex : "+LogWriter.getStackTrace(ex));
		}
		return status;
	}
	
	public static JSONArray refreshNodeWithRetry(JSONObject reqParams, boolean updateDB) {
		return refreshNode(reqParams, updateDB, true);
	}
	
	public static JSONArray refreshNode(JSONObject reqParams, boolean updateDB) {
		return refreshNode(reqParams, updateDB, false);
	}
	
	/**
	 * getConfiguredNodes already catches its own exceptions, so this catch handles only anything
	 * thrown outside that method's try block.
	 */
	private static JSONArray refreshNode(JSONObject reqParams, boolean updateDB, boolean retry) {
		
		JSONArray nodeDetails = new JSONArray();
		try {
			nodeDetails = getConfiguredNodes(reqParams, updateDB, retry);
		} catch (Exception ex) {
			logger.severe("Exception in refreshNode ex : "+LogWriter.getStackTrace(ex));
		}
		return nodeDetails;
	}
	
	/**
	 * Returns a count of 1 when ESUtil has no rest client, otherwise the number of non-deleted
	 * repositories whose node STATUS is -1, and null on any exception.
	 */
	public static JSONObject getRunningNodesCount() {
		try{
			JSONObject returnObject = new JSONObject();
			if(ESUtil.getRestClientWithNoLock() == null){
				returnObject.put("count", 1);
				return returnObject;
			}
			int runningNodesCount = 0;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository","RMPESNodesDetails",new String[]{"REPOSITORY_ID"},new String[]{"REPOSITORY_ID"},Join.INNER_JOIN);

	        query.addJoin(join);
			
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
			
			Criteria criteria = new Criteria(Column.getColumn("RMPESNodesDetails", "STATUS"), -1, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// Rows are counted from the RMPStorageRepository table of the fetched DataObject, once
			// per matching repository row.
			Iterator rowCounter = dObj.getRows("RMPStorageRepository");
			while(rowCounter.hasNext()) {
				Row row = (Row) rowCounter.next();
				runningNodesCount ++;
			}
			returnObject.put("count", runningNodesCount);
			return returnObject;
		}catch(Exception e) {
			logger.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		
		return null;
	}
	
	/**
	 * Each row maps SETTING_NAME to VALUE, both as strings; a repeated name keeps the last row
	 * read. An exception, including a null name or value, is printed and the settings read so far
	 * are returned.
	 */
	public static JSONObject getClusterSettings() {
		JSONObject settings = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESClusterSettings"));
			query.addSelectColumn(Column.getColumn("RMPESClusterSettings", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("RMPESClusterSettings");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				settings.put(row.get("SETTING_NAME").toString(), row.get("VALUE").toString());
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return settings;
	}
}
