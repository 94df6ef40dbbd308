/*
 * Reads and maintains on-premises storage repositories flagged as ES storage, together with the
 * node row joined to each repository and that node's rows in RMPESDataPaths. Listing and detail
 * lookups share one select over RMPStorageRepository joined to RMPESNodesDetails, and getModelData
 * turns each row into JSON by column position, attaching the node's data paths. Connect,
 * disconnect, refresh and delete resolve credentials for each path, taken either from the node's
 * domain user or, when a data path is linked to another repository, from LSStorageUtil. They then
 * convert the path to shared form and call the native layer. Refresh writes measured capacity,
 * free space and active state back to each data path row. Apart from getDataPaths and
 * getDataPathIds, which throw DataAccessException, every method that runs a database query catches
 * and logs exceptions and returns whatever JSON it has built so far.
 */
package com.calvodex.rmp.respository.onpremises;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.winutil.DirectoryUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremStorageUtil {
	
	/**
	 * Shared general logger; the catch blocks that log write a severe entry with the full stack
	 * trace here.
	 */
	private static Logger logger = LogWriter.general;

	/**
	 * Convenience overload that leaves passwords out of every returned record.
	 */
	public static JSONObject getAllStorages(int pageNo, int tableLimit) {
		return getAllStorages(pageNo, tableLimit, false);
	}	
	
	/**
	 * Returns one page of repositories that are not deleted and are flagged as ES storage, each
	 * converted by getModelData, plus the total matching count for paging. When needPassword is
	 * false the shared query omits the password column, and getModelData reads index 19 only under
	 * the same flag, so the two must stay in step.
	 */
	public static JSONObject getAllStorages(int pageNo, int tableLimit, boolean needPassword) {	
		JSONObject response = new JSONObject();
		JSONArray storages = new JSONArray();
		try {						
			SelectQuery query = getSelectQuery(needPassword);
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), true, QueryConstants.EQUAL));
			query.setCriteria(crit);
			// The range start is one-based. With tableLimit 10, pageNo 0 starts at record 1 and
			// pageNo 2 starts at record 21, and at most tableLimit rows come back.
			query.setRange(new Range(((pageNo * tableLimit) + 1), tableLimit));
			CVTableModel model = DBUtil.getCVTableModel(query);
			int rowcount = model.getRowCount();
			for (int i = 0; i < rowcount; i++) {
				JSONObject storageDetails = getModelData(model, i, needPassword);				
				storages.put(storageDetails);
			}
			response.put("storages", storages);
			// count is the model's total record count, not rowcount, so it covers all matching
			// repositories rather than only this page.
			response.put("count", model.getTotalRecordsCount());
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getAllStorages : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	public static JSONObject getStorageDetails(Long repositoryId){
		return getStorageDetails(repositoryId, false);
	}
	
	/**
	 * Looks up one repository by id. The query always selects the password column, so index 19
	 * exists for getModelData; whether the password reaches the result depends only on
	 * needPassword.
	 */
	public static JSONObject getStorageDetails(Long repositoryId, boolean needPassword){
		JSONObject storage = new JSONObject();
		try {
			SelectQuery query = getSelectQuery(true);
			query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			CVTableModel model = DBUtil.getCVTableModel(query);	
			// The inner join yields one row per node. Any count other than exactly one leaves the
			// result empty, and callers that then call getString or getBoolean on it throw into
			// their own catch blocks.
			if(model.getRowCount() == 1) {
				storage = getModelData(model, 0, needPassword);
			}										
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getStorageDetails : " + LogWriter.getStackTrace(ex));
		}
		return storage;
	}
		
	/**
	 * Lists every data path of the repository's nodes, ordered by ascending PATH_ID. A row
	 * carrying a REPOSITORY_ID is backed by another storage repository, so its location and sizes
	 * come from that repository's details; otherwise they come from the path row itself.
	 */
	public static JSONArray getDataPathsDetails(Long repositoryId) {
		JSONArray dataPaths = new JSONArray();
		try {						
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			// Data paths point at their node through NODE_ID matching UNIQUE_ID, and the node
			// carries the REPOSITORY_ID filter, so paths of every node of the repository are
			// included.
			Join join = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "*"));
			query.addSortColumn(new SortColumn("RMPESDataPaths", "PATH_ID", true));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("RMPESDataPaths");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();					
					JSONObject pathInfo = new JSONObject();
					pathInfo.put("PATH_ID", row.get("PATH_ID"));
					pathInfo.put("NODE_ID", row.get("NODE_ID"));
					pathInfo.put("ACTIVE", row.get("ACTIVE"));
					pathInfo.put("IS_SERVICE_PATH", row.get("IS_SERVICE_PATH"));
					if(row.get("REPOSITORY_ID") != null) {
						pathInfo.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
						JSONObject repoDetails = RepositoryUtil.getStorageRepositoryDetails((Long)row.get("REPOSITORY_ID"));						
						// toString on REPOSITORY_PATH throws if the backing repository's details
						// lack that key. That ends the listing through the outer catch, and only
						// the paths added so far are returned.
						pathInfo.put("DATA_PATH",repoDetails.get("REPOSITORY_PATH").toString());
						pathInfo.put("CAPACITY", repoDetails.get("REPOSITORY_CAPACITY"));
						pathInfo.put("FREE_SPACE", repoDetails.get("REPOSITORY_FREE_SPACE"));
						pathInfo.put("USAGE", repoDetails.get("BACKUP_SIZE"));						
					}
					else {
						// An empty string rather than an absent key marks an unlinked path, the
						// same marker the private getDataPathDetails writes and the connect and
						// refresh code tests with optString.
						pathInfo.put("REPOSITORY_ID", "");						
						// Canonicalization resolves relative segments in the stored path. On
						// IOException the raw stored value is reported instead of dropping the
						// entry.
						try {
							pathInfo.put("DATA_PATH",new File(row.get("DATA_PATH").toString()).getCanonicalPath());
						}catch(IOException ex) {
							pathInfo.put("DATA_PATH",row.get("DATA_PATH"));
						}						
						pathInfo.put("CAPACITY", row.get("CAPACITY"));
						pathInfo.put("FREE_SPACE", row.get("FREE_SPACE"));
						pathInfo.put("USAGE", row.get("USAGE"));
					}
					dataPaths.put(pathInfo);
				}
			}
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getDataPathsDetails : " + LogWriter.getStackTrace(ex));
		}
		return dataPaths;
	}
	
	/**
	 * Returns the raw stored DATA_PATH text of each of the repository's data paths, with no
	 * canonicalization and no declared order. Database failures propagate to the caller as
	 * DataAccessException.
	 */
	public static ArrayList<String> getDataPaths(Long repositoryId) throws DataAccessException {
		ArrayList<String> pathsToConnect = new ArrayList<String>();

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			Join join = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "DATA_PATH"));

			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("RMPESDataPaths");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					pathsToConnect.add(row.get("DATA_PATH").toString());
				}
			}

		return pathsToConnect;
	}
	
	/**
	 * Returns each PATH_ID under the repository's nodes in no declared order. refreshStorage and
	 * deleteStorageData iterate these ids, and an empty list makes both do nothing; database
	 * failures propagate as DataAccessException.
	 */
	public static ArrayList<Long> getDataPathIds(Long repositoryId) throws DataAccessException {
		ArrayList<Long> pathIds = new ArrayList<Long>();

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			Join join = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));

			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("RMPESDataPaths");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					pathIds.add((Long) row.get("PATH_ID"));
				}
			}

		return pathIds;
	}
	
	/**
	 * Fetches a single data path by its id through the shared criteria-based lookup.
	 */
	public static JSONObject getDataPathDetails(Long pathId) {		
		Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths", "PATH_ID"), pathId, QueryConstants.EQUAL);
		return getDataPathDetails(criteria);
	}
	
	/**
	 * Finds the node's service path. connectToStorage and disconnectStorage use it when given the
	 * old-format default path id instead of a real one.
	 */
	public static JSONObject getServicePathDetails(Long nodeId) {		
		Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths", "NODE_ID"), nodeId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("RMPESDataPaths", "IS_SERVICE_PATH"), true, QueryConstants.EQUAL);
		return getDataPathDetails(criteria);
	}	
	
	/**
	 * Returns the matching RMPESDataPaths row as JSON, or an empty object when nothing matches.
	 * Callers reading DATA_PATH or PATH_ID from an empty result with getString or getLong throw
	 * and land in their own catch.
	 */
	private static JSONObject getDataPathDetails(Criteria criteria) {		
		JSONObject pathInfo = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				// Only the first row is used, so criteria that match several paths yield just one
				// of them.
				Row row = dObj.getFirstRow("RMPESDataPaths");				
				pathInfo.put("PATH_ID", row.get("PATH_ID"));
				pathInfo.put("NODE_ID", row.get("NODE_ID"));
				try {
					pathInfo.put("DATA_PATH",new File(row.get("DATA_PATH").toString()).getCanonicalPath());
				}catch(IOException ex) {
					pathInfo.put("DATA_PATH",row.get("DATA_PATH"));
				}						
				pathInfo.put("CAPACITY", row.get("CAPACITY"));
				pathInfo.put("FREE_SPACE", row.get("FREE_SPACE"));
				pathInfo.put("USAGE", row.get("USAGE"));
				pathInfo.put("ACTIVE", row.get("ACTIVE"));
				pathInfo.put("IS_SERVICE_PATH", row.get("IS_SERVICE_PATH"));
				if(row.get("REPOSITORY_ID") != null) {
					pathInfo.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
				}
				else {
					pathInfo.put("REPOSITORY_ID", "");
				}
			}
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getDataPathDetails : " + LogWriter.getStackTrace(ex));
		}
		return pathInfo;
	}
		
	/**
	 * Reports whether any of the repository's data paths has more free space than the low
	 * watermark. It returns false when there are no data paths or when an exception occurs before
	 * a match.
	 */
	public static boolean isFreeSpaceAvailable(Long repositoryId) {
		boolean isFreeSpaceAvailable = false;
		try {			
			JSONArray dataPaths = getDataPathsDetails(repositoryId);
			for(int i=0 ; i<dataPaths.length() ; i++) {
				String freeSpace = dataPaths.getJSONObject(i).getString("FREE_SPACE");
				// FREE_SPACE holds a formatted size string, which updateDataPathUsage writes
				// through GeneralUtil.formatSize. Both it and the watermark string therefore go
				// through GeneralUtil.formatSize before the numeric comparison, and the first path
				// above the watermark ends the scan.
				if(GeneralUtil.formatSize(freeSpace) > GeneralUtil.formatSize(ESConstants.esWatermarkLowString)) {
					isFreeSpaceAvailable = true;
					break;
				}				
			}						
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.isFreeSpaceAvailable : " + LogWriter.getStackTrace(ex));
		}
		return isFreeSpaceAvailable;
	}
	
	/**
	 * Chooses between two VMRepositoryServer checks according to needSize. updateDataPathUsage
	 * reads retVal, freespaceBytes, capacityBytes and backupSize from whichever result comes back.
	 */
	private static JSONObject validateStorage(String path, String userName, String password, boolean isLocal, boolean needSize) {
		if(!needSize) {
			return VMRepositoryServer.validateBackupRepositoryWithSize(path, userName, password, isLocal, needSize);
		}
		return VMRepositoryServer.validateBackupRepository(path, userName, password, isLocal);
	}
	
	public static JSONObject refreshStorage(JSONObject params) {				
		JSONObject response = new JSONObject();
		try {
			// repositoryId is required; a missing or non-numeric value throws and the empty
			// response is returned.
			Long repositoryId = params.getLong("repositoryId");		
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			String servername = storageDetails.getString("HOST_NAME");
			String domainname = storageDetails.getString("DOMAIN_NAME");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String dataPath = "";
			ArrayList<Long> pathsIds = new ArrayList<Long>();
			pathsIds = getDataPathIds(repositoryId);
			username = domainname+"\\"+username;
			// response is reassigned on each pass, so the caller receives the outcome of the last
			// data path only; with no data paths the empty object is returned.
			for(int i=0 ; i<pathsIds.size() ; i++) {
				JSONObject pathInfo = getDataPathDetails(pathsIds.get(i));
				boolean pathIsLocal = isLocal;
				String pathUsername = username;
				String pathPassword = password;
				String pathServername = servername;
				// For a linked path the backing repository's user name is used as stored, without
				// the domain prefix, and a remote backing repository is given a null server name.
				if(!pathInfo.optString("REPOSITORY_ID","").isEmpty()) {
					storageDetails = LSStorageUtil.getStorageDetails((Long)pathInfo.get("REPOSITORY_ID"), true);
					pathIsLocal = storageDetails.getBoolean("IS_LOCAL");
					pathUsername = storageDetails.getString("REPOSITORY_USERNAME");
					pathPassword = storageDetails.getString("REPOSITORY_PASSWORD");
					dataPath = storageDetails.getString("REPOSITORY_PATH");
					if(!pathIsLocal) pathServername = null;
				}
				else {
					dataPath = pathInfo.getString("DATA_PATH");
				}
				// Only remote paths are converted to shared form; local paths are validated as
				// stored.
				if (!pathIsLocal) {
					dataPath = RepositoryUtil.formatCanonicalToShared(dataPath, pathServername);
				}
				JSONObject storageStatus = validateStorage(dataPath, pathUsername, pathPassword, pathIsLocal, params.has("needSize")?params.getBoolean("needSize"):true);			
				// Each path's row is updated from its own validation result before cluster
				// notifications are set, once per path.
				response = updateDataPathUsage(storageStatus, pathsIds.get(i), params.has("needSize")?params.getBoolean("needSize"):true);
				ESClusterHealthCheck.setNotifications();
			}									
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.validateStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Writes a validation result into the data path row. On success CAPACITY and FREE_SPACE are
	 * stored as formatted size strings, USAGE as raw bytes only when needSize is true, STATUS as
	 * Connected, and ACTIVE as whether free space exceeds the low watermark. On failure STATUS
	 * takes the failure text and ACTIVE becomes false. The returned status and freeSpaceAvailable
	 * mirror what was written.
	 */
	private static JSONObject updateDataPathUsage(JSONObject storageStatus, Long pathId, Boolean needSize) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			UpdateQuery query = new UpdateQueryImpl("RMPESDataPaths");
			Criteria crit = new Criteria(Column.getColumn("RMPESDataPaths", "PATH_ID"), pathId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			if (storageStatus.get("retVal").toString().equalsIgnoreCase("success")) {
				// A non-numeric value in the result throws here, before any update runs, so the
				// row is left untouched and status stays false.
				Long freeSpace = Long.parseLong(storageStatus.get("freespaceBytes").toString());				
				Long capacity = Long.parseLong(storageStatus.get("capacityBytes").toString());
				Long backupSize = Long.parseLong(storageStatus.get("backupSize").toString());	
				// The watermark is multiplied by 1024 three times, so it is treated as a count of
				// gibibytes. A watermark of 10 keeps the path active only above 10,737,418,240
				// free bytes.
				boolean freeSpaceAvailable = freeSpace > (ESConstants.esWatermarkLow * 1024L * 1024L * 1024L);				
				query.setCriteria(crit);
				query.setUpdateColumn("CAPACITY", GeneralUtil.formatSize(capacity));
				query.setUpdateColumn("FREE_SPACE", GeneralUtil.formatSize(freeSpace));
				if(needSize) {
					query.setUpdateColumn("USAGE", backupSize);
				}				
				query.setUpdateColumn("STATUS", "Connected");
				query.setUpdateColumn("ACTIVE", freeSpaceAvailable);
				CommonUtil.getPersistence().update(query);
				response.put("status", true);
				response.put("freeSpaceAvailable", freeSpaceAvailable);
			}
			else {
				query.setUpdateColumn("STATUS", storageStatus.get("retVal").toString());
				query.setUpdateColumn("ACTIVE", false);
				CommonUtil.getPersistence().update(query);
				response.put("status", false);
				response.put("freeSpaceAvailable", false);
				response.put("msg", storageStatus.get("retVal").toString());
			}			
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.updateDataPathUsage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Builds the shared repository-and-node query. getModelData reads the result by column
	 * position, so the order of the addSelectColumn calls is a contract: index 11 must stay
	 * REPOSITORY_TYPE, index 18 UNIQUE_ID, and the optional password must remain last at index 19.
	 */
	private static SelectQuery getSelectQuery(boolean needPassword) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));		
		// Because of the inner join, a repository without a node row is excluded from every
		// listing and lookup built on this query.
		Join join = new Join("RMPStorageRepository","RMPESNodesDetails",new String[]{"REPOSITORY_ID"},new String[]{"REPOSITORY_ID"},Join.INNER_JOIN);
		query.addJoin(join);
		query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_ID"));
		query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
		query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
		query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
		query.addSelectColumn(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
		query.addSelectColumn(new Column("RMPStorageRepository", "BACKUP_SIZE"));
		query.addSelectColumn(new Column("RMPStorageRepository", "IS_DELETED"));
		query.addSelectColumn(new Column("RMPESNodesDetails", "HOST_NAME"));
		query.addSelectColumn(new Column("RMPESNodesDetails", "NODE_NAME"));
		query.addSelectColumn(new Column("RMPESNodesDetails", "STATUS_MSG"));				
		query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
		query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "STATUS"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "TCP_PORT"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "JVM_HEAP_SIZE"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DIRECTORY"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "DOMAIN_NAME"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "NOTIFIED_FOR_STATUS"));
		query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
		if(needPassword) query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PASSWORD"));
		query.addSortColumn(new SortColumn("RMPStorageRepository", "REPOSITORY_ID", true));
		return query;
	}
	
	/**
	 * Converts one model row to JSON by fixed column index. NOTIFIED_FOR_STATUS at index 17 is
	 * selected but not copied. Any cast or canonicalization failure is logged, and the fields
	 * filled so far are returned. Each row also runs getDataPathsDetails, adding one query per
	 * repository plus one repository lookup per linked path.
	 */
	private static JSONObject getModelData(CVTableModel model, int rowindex, boolean needPassword) {
		JSONObject data = new JSONObject();
		try {
			String nodeName = model.getValueAt(rowindex, 8).toString();
			Long repositoryId = (Long)model.getValueAt(rowindex, 0);
			data.put("REPOSITORY_ID", repositoryId);
			data.put("REPOSITORY_NAME", model.getValueAt(rowindex, 1).toString());
			// A repository counts as local when REPOSITORY_TYPE equals the LOCAL type. Only local
			// paths are canonicalized, while RELATIVE_REPOSITORY_PATH always keeps the stored
			// text.
			boolean isLocal = ((int)model.getValueAt(rowindex, 11) == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
			if(isLocal) {
				data.put("REPOSITORY_PATH", new File(model.getValueAt(rowindex, 2).toString()).getCanonicalPath());
			}
			else {
				data.put("REPOSITORY_PATH", model.getValueAt(rowindex, 2).toString());
			}
			data.put("RELATIVE_REPOSITORY_PATH", model.getValueAt(rowindex, 2).toString());
			data.put("REPOSITORY_CAPACITY", model.getValueAt(rowindex, 3).toString());
			data.put("REPOSITORY_FREE_SPACE", model.getValueAt(rowindex, 4).toString());
			data.put("BACKUP_SIZE", (Long)model.getValueAt(rowindex, 5));
			data.put("BACKUP_SIZE_STRING", GeneralUtil.formatSize((Long)model.getValueAt(rowindex, 5)));
			data.put("IS_DELETED", (boolean)model.getValueAt(rowindex, 6));
			data.put("HOST_NAME", model.getValueAt(rowindex, 7).toString());
			data.put("NODE_NAME", nodeName);
			data.put("STATUS_MSG", model.getValueAt(rowindex, 9).toString());
			data.put("REPOSITORY_USERNAME", model.getValueAt(rowindex, 10).toString());
			data.put("REPOSITORY_TYPE", (int)model.getValueAt(rowindex, 11));
			data.put("IS_LOCAL", isLocal);		
			data.put("STATUS", (int)model.getValueAt(rowindex, 12));
			data.put("TCP_PORT",model.getValueAt(rowindex, 13).toString());
			data.put("JVM_HEAP_SIZE", model.getValueAt(rowindex, 14).toString());
			String repositoryPath = isLocal ? (new File(model.getValueAt(rowindex, 15).toString())).getCanonicalPath() : model.getValueAt(rowindex, 15).toString();
			// Adds a trailing separator only when the last character is not already one. With a
			// backslash separator, D:\es becomes D:\es\ while D:\es\ is left as it is.
			repositoryPath = repositoryPath.lastIndexOf(File.separator)==(repositoryPath.length()-1) ? repositoryPath : repositoryPath + File.separator; 
			data.put("DIRECTORY", repositoryPath);
			data.put("DOMAIN_NAME", model.getValueAt(rowindex, 16).toString());			
			// NODE_ID is the node's UNIQUE_ID, the key that RMPESDataPaths.NODE_ID joins to, so
			// connect and disconnect pass it to getServicePathDetails.
			data.put("NODE_ID", model.getValueAt(rowindex, 18));
			data.put("DATA_PATHS", getDataPathsDetails(repositoryId)); 
			if(needPassword) data.put("REPOSITORY_PASSWORD", model.getValueAt(rowindex, 19));			  
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getModelData : " + LogWriter.getStackTrace(ex));
		}
		return data;
	}
	
	/**
	 * Opens a connection to one data path and returns status, the resolved pathId and the shared
	 * dataPath that was used, plus the native message when a credential check ran. An old-format
	 * path id is first replaced by the node's service path id, and that real id is what the caller
	 * gets back.
	 */
	public static JSONObject connectToStorage(Long repositoryId, Long pathId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String domainName = storageDetails.getString("DOMAIN_NAME");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String serverName = storageDetails.getString("HOST_NAME");
			Long nodeId = storageDetails.getLong("NODE_ID");
			String dataPath = "";
			// compareTo compares the Long ids by value, so an equal but distinct Long instance
			// still matches the old-format id.
			if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
				JSONObject servicePathDetails = getServicePathDetails(nodeId);
				dataPath = servicePathDetails.getString("DATA_PATH");
				pathId = servicePathDetails.getLong("PATH_ID");
			}
			else {
				JSONObject dataPathDetails = getDataPathDetails(pathId);
				dataPath = dataPathDetails.getString("DATA_PATH");
			}
			response.put("pathId", pathId);
			
			// The path row is read again to see whether it is linked to a backing repository; if
			// so, that repository's credentials and path take precedence over the node's.
			JSONObject pathInfo = getDataPathDetails(pathId);
			if(!pathInfo.optString("REPOSITORY_ID","").isEmpty()) {
				storageDetails = LSStorageUtil.getStorageDetails((Long)pathInfo.get("REPOSITORY_ID"), true);
				isLocal = storageDetails.getBoolean("IS_LOCAL");
				username = storageDetails.getString("REPOSITORY_USERNAME");
				password = storageDetails.getString("REPOSITORY_PASSWORD");
				dataPath = storageDetails.getString("REPOSITORY_PATH");
				if(!isLocal) serverName = null;
			}
			else {
				username = domainName+"\\"+username;
			}
			
			// A local path missing either credential is reported as connected without calling the
			// native layer. For unlinked paths the user name already carries the domain prefix and
			// is never empty, so only an empty password takes this branch.
			if(isLocal && (username.isEmpty() || password.isEmpty())) {
				response.put("status", true);
			}
			else {
				// A local path with no host name is addressed through localhost before conversion
				// to shared form.
				if (isLocal && (serverName == null || serverName.equals(""))) {
					serverName = "localhost";					
				}
				dataPath = RepositoryUtil.formatCanonicalToShared(dataPath, serverName);				
				Properties connectionStatus = RMPNativeManager.checkCredentials(dataPath, username, password, "connect");								
				String message = RepositoryUtil.getConnectionMessage(connectionStatus);
				// status is true only when the connection message equals Success, ignoring case;
				// the message is returned either way.
				response.put("status", message.equalsIgnoreCase("Success"));
				response.put("message", message);
			}
			response.put("dataPath", dataPath);
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.connectToStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Variant for an explicit path that does not consult the data path table. It always uses the
	 * node's credentials, adds the domain prefix only at the native call, and passes a null server
	 * name for remote repositories.
	 */
	public static JSONObject connectToStorage(Long repositoryId, String dataPath) {		
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String serverName = storageDetails.getString("HOST_NAME");	
			String domainName = storageDetails.getString("DOMAIN_NAME");
			// Here the user name is checked before the domain prefix is added, so an empty stored
			// user name alone also skips the native call for a local repository.
			if(isLocal && (username.isEmpty() || password.isEmpty())) {
				response.put("status", true);
			}
			else {										
				if (isLocal && (serverName == null || serverName.equals(""))) {
					serverName = "localhost";					
				}
				else if(!isLocal) {
					serverName = null;
				}
				dataPath = RepositoryUtil.formatCanonicalToShared(dataPath, serverName);
				Properties connectionStatus = RMPNativeManager.checkCredentials(dataPath, domainName+"\\"+username, password, "connect");
				String message = RepositoryUtil.getConnectionMessage(connectionStatus);
				response.put("status", message.equalsIgnoreCase("Success"));
				response.put("message", message);
			}	
			response.put("dataPath", dataPath);				
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.connectToStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	
	/**
	 * Ends the session that connectToStorage opened for the same path, resolving credentials the
	 * same way. The native result is not inspected, and failures are only logged.
	 */
	public static void disconnectStorage(Long repositoryId, Long pathId) {
		try {			
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String serverName = storageDetails.getString("HOST_NAME");	
			Long nodeId = storageDetails.getLong("NODE_ID");
			String domainName = storageDetails.getString("DOMAIN_NAME");
			String dataPath = "";
			if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
				JSONObject servicePathDetails = getServicePathDetails(nodeId);				
				dataPath = servicePathDetails.getString("DATA_PATH");				
			}
			else {
				JSONObject dataPathDetails = getDataPathDetails(pathId);			
				dataPath = dataPathDetails.getString("DATA_PATH");
			}
			JSONObject pathInfo = getDataPathDetails(pathId);
			if(!pathInfo.optString("REPOSITORY_ID","").isEmpty()) {
				storageDetails = LSStorageUtil.getStorageDetails((Long)pathInfo.get("REPOSITORY_ID"), true);
				isLocal = storageDetails.getBoolean("IS_LOCAL");
				username = storageDetails.getString("REPOSITORY_USERNAME");
				password = storageDetails.getString("REPOSITORY_PASSWORD");
				dataPath = storageDetails.getString("REPOSITORY_PATH");
				if(!isLocal) serverName = null;
			}
			else {
				username = domainName+"\\"+username;
			}
			// The native call runs for every remote path, and for a local path only when both
			// credentials are present. These are exactly the cases in which connectToStorage made
			// a native call.
			if(!isLocal || (isLocal && (!username.isEmpty() && !password.isEmpty()))) {
				if (isLocal && (serverName == null || serverName.equals(""))) {
					serverName = "localhost";
				}
				
				dataPath = RepositoryUtil.formatCanonicalToShared(dataPath, serverName);
				RMPNativeManager.checkCredentials(dataPath, username, password, "disconnect");
			}						
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.disconnectToStorage : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Explicit-path counterpart of the second connectToStorage, with the same credential rules and
	 * the domain prefix applied inside the native call.
	 */
	public static void disconnectStorage(Long repositoryId, String dataPath) {
		try {			
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String serverName = storageDetails.getString("HOST_NAME");
			String domainName = storageDetails.getString("DOMAIN_NAME");
			if(!isLocal || (isLocal && (!username.isEmpty() && !password.isEmpty()))) {
				if (isLocal && (serverName == null || serverName.equals(""))) {
					serverName = "localhost";
				}
				else if(!isLocal) {
					serverName = null;
				}
				dataPath = RepositoryUtil.formatCanonicalToShared(dataPath, serverName);
				RMPNativeManager.checkCredentials(dataPath, domainName+"\\"+username, password, "disconnect");
			}						
		}
		catch(Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.disconnectToStorage : " + LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Removes pathSuffix from every data path of the repository. Each path is connected, its
	 * suffix data is removed through the native layer and then as a directory, and the path is
	 * disconnected. Paths whose connection fails are skipped without a disconnect. An exception on
	 * one path ends the loop through the outer catch, leaving later paths untouched.
	 */
	public static JSONObject deleteStorageData(Long repositoryId, String pathSuffix) {

		JSONObject response = new JSONObject();
		
		try {
			
			ArrayList<Long> dataPathIds = getDataPathIds(repositoryId);
			
			for(int i=0; i<dataPathIds.size(); i++) {
			
				Long pathId = dataPathIds.get(i);
				
				JSONObject connectionStatus = connectToStorage(repositoryId, pathId);
				
				if(connectionStatus.getBoolean("status")) {
					
					String targetFolderPath = connectionStatus.getString("dataPath");					
					// A single trailing backslash is trimmed so that appending File.separator does
					// not double it. For example, C:\data\ becomes C:\data, and with suffix old
					// the target is C:\data\old.
					targetFolderPath = targetFolderPath.substring((targetFolderPath.length() - 1)).equalsIgnoreCase("\\") ? targetFolderPath.substring(0, (targetFolderPath.length() - 1)) : targetFolderPath;
					
					// The native removal and the directory deletion both target the same joined
					// path, native first.
					StorageManagedNative.removePathData(targetFolderPath + File.separator + pathSuffix);		// Calling JNI to remove the path data.
	
					DirectoryUtil.deleteDirectory(targetFolderPath + File.separator + pathSuffix);
					
					disconnectStorage(repositoryId,pathId);
					
				}
				
			}
			
			
		} catch (Exception ex) {
			
			logger.severe("Exception in OnPremStorageUtil.deleteStorageData : "+LogWriter.getStackTrace(ex));
			
		}
		
		return response;
		
	}
	
	/**
	 * Lists the repository's data paths whose ACTIVE flag is false. Each is canonicalized where
	 * possible, and every returned path ends in a separator.
	 */
	public static ArrayList<String> getInactiveDataPaths(Long repositoryId) {
		ArrayList<String> dataPaths = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			Join join = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);	
			criteria = criteria.and(new Criteria(Column.getColumn("RMPESDataPaths", "ACTIVE"), false, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "DATA_PATH"));
			DataObject dObj = CommonUtil.getPersistence().get(query);						
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("RMPESDataPaths");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();					
					String dataPath = row.get("DATA_PATH").toString();
					try {
						dataPath = new File(dataPath).getCanonicalPath();
					}catch (IOException e) {
						// keep the stored path as it is
					}
					// Appends File.separator only when it is not already the last character, so
					// C:\es\data gains a trailing backslash while C:\es\data\ is kept as it is.
					dataPath = (dataPath.lastIndexOf(File.separator)!=(dataPath.length() -1)) ? dataPath + File.separator : dataPath;
					dataPaths.add(dataPath);
				}
			}
		}catch (Exception ex) {
			logger.severe("Exception in OnPremStorageUtil.getInactiveDataPaths : "+LogWriter.getStackTrace(ex));
		}
		return dataPaths;
		
	}
	
	/**
	 * Returns two keys for a path. DATA_PATH is the path of the storage repository that
	 * RMPESOldDataDetails records for the path. REPOSITORY_ID is that of the node owning the path.
	 * Each key is absent when its query finds nothing.
	 */
	public static JSONObject getPathDetails(Long pathId) {		
		JSONObject pathInfo = new JSONObject();
		Long nodeId = 0L;
		try {
			if (pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
				JSONObject servicePathDetails = getServicePathDetails(nodeId);				
				pathId = servicePathDetails.getLong("PATH_ID");				
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESOldDataDetails"));
			Join join = new Join("RMPESOldDataDetails", "RMPStorageRepository", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("RMPESOldDataDetails", "PATH_ID"), pathId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// When the path has several old-data records, only the first joined row is used.
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPStorageRepository");
				pathInfo.put("DATA_PATH", row.get("REPOSITORY_PATH").toString());
			}
			query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
			join = new Join("RMPESDataPaths", "RMPESNodesDetails", new String[] { "NODE_ID" }, new String[] { "UNIQUE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("RMPESDataPaths", "PATH_ID"), pathId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "REPOSITORY_ID"));
			dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("RMPESNodesDetails");
				// REPOSITORY_ID is stored as text here, unlike the Long ids the other lookups
				// return, so callers need to parse it.
				pathInfo.put("REPOSITORY_ID", row.get("REPOSITORY_ID").toString());
			} else {
				logger.info("Path id is not present");
			}
		}catch(Exception e) {
			logger.severe("Exception in OnPremStorageUtil.getPathDetails: "+ LogWriter.getStackTrace(e));
		}
		return pathInfo;
	}

}
