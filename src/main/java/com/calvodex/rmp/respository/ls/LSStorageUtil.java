/*
 * Manages backup storage repositories kept as rows of the RMPStorageRepository table: it lists,
 * adds, edits, refreshes, deletes and connects to them. Add, update and refresh first validate the
 * path through VMRepositoryServer, then hand that status object to createStorage or editStorage,
 * which write the row and build a response with "status" and, on failure, a translated "msg".
 * Public entry points return JSON responses and log any exception instead of throwing, so a caller
 * may get an empty or partial object. The connect and disconnect pair walk the same list of data
 * paths, so a caller that connects should later disconnect the same repository ID.
 */
package com.calvodex.rmp.respository.ls;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.backupdb.ESBackupUtil;
import com.calvodex.rmp.util.winutil.DirectoryUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LSStorageUtil {
	
	/**
	 * Shared logger; every catch block in this class writes its stack trace here at SEVERE level.
	 */
	private static Logger logger = LogWriter.general;
	 /**
	  * Returns one page of storages of the given type, skipping deleted rows, ES storages and any
	  * whose name contains "HV_LIVE_MIGR_", under "storages", with the total match count under
	  * "count". On error the object may have neither key.
	  */
	 public static JSONObject getAllStorages(int pageNo, int tableLimit, int repositoryType) {
		JSONObject response = new JSONObject();
		JSONArray storages = new JSONArray();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_STATUS"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_CAPACITY"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			// The range start is one-based: pageNo 0 with tableLimit 10 starts at row 1, and
			// pageNo 2 starts at row 21, each fetching up to 10 rows sorted by REPOSITORY_ID.
			query.setRange(new Range(pageNo * tableLimit + 1, tableLimit));
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			crit= crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
			crit= crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), false, QueryConstants.EQUAL));
			crit =crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"),"HV_LIVE_MIGR_",QueryConstants.NOT_CONTAINS));
			query.setCriteria(crit);
			CVTableModel model = DBUtil.getCVTableModel(query);
			int rowcount = model.getRowCount();
			for(int i=0; i<rowcount; i++){
				JSONObject storageDetails = new JSONObject();
				// The column indexes 0 to 8 follow the order of the addSelectColumn calls above,
				// so adding or reordering a select column means shifting these indexes too.
				storageDetails.put("REPOSITORY_ID", model.getValueAt(i, 0));
				storageDetails.put("REPOSITORY_NAME", model.getValueAt(i, 1));
				storageDetails.put("REPOSITORY_TYPE", model.getValueAt(i, 2));
				storageDetails.put("REPOSITORY_USERNAME", model.getValueAt(i, 3));
				storageDetails.put("REPOSITORY_PATH", model.getValueAt(i, 4));
				// The status column holds an i18n key such as "rmp.admin.repo.connected", so it is
				// translated here before it reaches the caller.
				storageDetails.put("REPOSITORY_STATUS", ResourceBundleUtil.parseI18NKey(model.getValueAt(i, 5).toString()));
				storageDetails.put("REPOSITORY_CAPACITY", model.getValueAt(i, 6));
				storageDetails.put("REPOSITORY_FREE_SPACE", model.getValueAt(i, 7));
				storageDetails.put("BACKUP_SIZE", model.getValueAt(i, 8));
				storages.put(storageDetails);
			}
			response.put("storages", storages);
			// Total count is all matching rows, not just this page, so the caller can work out how
			// many pages there are.
			response.put("count", model.getTotalRecordsCount());
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.getAllStorages : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Returns an i18n key naming the first clash among live, non-ES repositories, checking the
	 * name before the path, or null when neither is taken. Because a caught exception also yields
	 * null, a failed lookup reads as "no duplicate".
	 */
	private static String checkDuplicate(String name, String path) {
		String response = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			Criteria mainCrit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			Criteria crit= mainCrit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), name, QueryConstants.EQUAL));
			crit= crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), false, QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(dObj.isEmpty()){
				// The path criteria is built afresh from mainCrit so the name condition from the
				// first query is not carried over.
				crit= mainCrit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"), path, QueryConstants.EQUAL));
				crit= crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), false, QueryConstants.EQUAL));
				query.setCriteria(crit);
				dObj = CommonUtil.getPersistence().get(query);
				if(!dObj.isEmpty()){
					response= "rmp.common.repository_path_exists";
				}
			}else{
				response= "rmp.common.repository_name_exists";
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.checkDuplicate : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	 /**
	  * Looks up a live, non-ES repository by exact path and returns the REPOSITORY_ID of the first
	  * row found, or 0 when none matches or the query fails. createDefaultStorage uses it to find
	  * the ID of the default storage.
	  */
	 public static Long checkDuplicate(String path) {
	    	Long repositoryId = 0l;
	    	try {
	    		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
	    		query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_ID"));
	    		Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository","IS_DELETED" ),false,QueryConstants.EQUAL);
		    	criteria =criteria.and(new Criteria(Column.getColumn("RMPStorageRepository","IS_ES_STORAGE" ),false,QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository","REPOSITORY_PATH" ),path,QueryConstants.EQUAL));
				query.setCriteria(criteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(dataObject.isEmpty()){
					return repositoryId;
				}
				Iterator rows = dataObject.getRows("RMPStorageRepository");
	    	if(!rows.hasNext()){
	    			return repositoryId;
	    		}
	    	Row row =(Row) rows.next();
	    	return (Long) row.get("REPOSITORY_ID");
	    	} catch(Exception ex){
				logger.severe("Exception in LSStorageUtil.checkDuplicate : " + LogWriter.getStackTrace(ex));
			}
			return repositoryId;
		}
	/**
	 * Shortcut that leaves REPOSITORY_PASSWORD out of the result.
	 */
	public static JSONObject getStorageDetails(Long repositoryId) {
		return getStorageDetails(repositoryId,false);
	}
	/**
	 * Reads one repository row by ID and copies its columns into a JSON object, adding IS_LOCAL
	 * computed from the type. When no row, or more than one row, matches, or the query fails, the
	 * object comes back empty, so callers that call getString on it then throw.
	 */
	public static JSONObject getStorageDetails(Long repositoryId, boolean needPassword) {
		JSONObject storage = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_USERNAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"));
			
			// The password is selected last so it sits at column index 7, after the seven fixed
			// columns, only when it is asked for.
			if(needPassword){
				query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PASSWORD"));
			}
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			CVTableModel model = DBUtil.getCVTableModel(query);
			if(model.getRowCount() == 1){
				int repositoryType = (Integer)model.getValueAt(0, 2);
				storage.put("REPOSITORY_ID", model.getValueAt(0, 0));
				storage.put("IS_DELETED", model.getValueAt(0, 3));
				storage.put("REPOSITORY_NAME", model.getValueAt(0, 1));
				storage.put("REPOSITORY_TYPE", repositoryType);
				storage.put("REPOSITORY_USERNAME", model.getValueAt(0, 4));
				storage.put("REPOSITORY_PATH", model.getValueAt(0, 5));
				storage.put("IS_ES_STORAGE", model.getValueAt(0, 6));
				storage.put("IS_LOCAL", repositoryType== RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
				if(needPassword){
					storage.put("REPOSITORY_PASSWORD", model.getValueAt(0, 7));
				}
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.getStorageDetails : " + LogWriter.getStackTrace(ex));
		}
		return storage;
	}
	/**
	 * Checks that the path can be reached with the given credentials. The result carries "retVal"
	 * and, as the methods below read it, "retCode" and the size fields.
	 */
	private static JSONObject validateStorage(String path, String userName, String password, boolean isLocal) {
		return VMRepositoryServer.validateBackupRepository(path, userName, password, isLocal);
	}
	/**
	 * Same check, but needSize tells the server whether to measure the backup size; refreshStorage
	 * and connectToStorage use this form.
	 */
	private static JSONObject validateStorage(String path, String userName, String password, boolean isLocal, boolean needSize) {
		return VMRepositoryServer.validateBackupRepositoryWithSize(path, userName, password, isLocal,needSize);
	}

	/**
	 * Validates and stores a new repository from request parameters, then adds "normalParams" for
	 * auditing with the type, path and, on failure, the reason. The returned "xmlAttributes" are
	 * not written to the repository XML here, unlike in createDefaultStorage.
	 */
	public static JSONObject addStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try{
			int repositoryType = params.getInt("repositoryType");
			String name = params.get("name").toString();
			String path = params.get("path").toString();
			boolean authEnabled = params.getBoolean("authEnabled");
			// forceAdd lets a repository be saved even when the path check fails; see
			// createStorage.
			boolean forceAdd = params.optBoolean("forceAdd",false);
			
			String username = "";
			String password = "";
			if(authEnabled){
				username = params.get("username").toString();
				password = params.get("password").toString();
			}
			
			// optLong gives 0 when the key is absent, and 0 selects the ES repository of the local
			// node as the meta repository.
			Long metaRepositoryId = params.optLong("metaRepositoryId");
			if(metaRepositoryId.compareTo(0l) == 0){
				metaRepositoryId = (Long)ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
			}
			// Forward slashes become backslashes before validation and storage, so
			// "//host/share/x" is kept as "\\host\share\x" and the duplicate check compares paths
			// in that form.
			path = path.replace('/', '\\');
			JSONObject storageStatus = validateStorage(path, username, password, repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
			response = createStorage(storageStatus, repositoryType, name, path, username, password, metaRepositoryId, forceAdd);
			
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type",RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put("Repository Path",path);
			if(!response.getBoolean("status")) {
				auditParams.put("Reason",response.getString("msg"));
			}
			response.put("normalParams", auditParams);
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.addStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Re-validates a repository and rewrites its name, credentials, status and sizes, then records
	 * in the audit parameters any changed name or username as "old to new".
	 */
	public static JSONObject updateStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try{
			Long repositoryId = params.getLong("repositoryId");
			String name = params.get("name").toString();
			String path = params.get("path").toString();
			boolean authEnabled = params.getBoolean("authEnabled");
			String username = "";
			String password = "";
			if(authEnabled){
				username = params.get("username").toString();
				password = params.get("password").toString();
			}
			
			int repositoryType = params.getInt("repositoryType");
			
			// The current row is read before editStorage runs so the audit entry can show the old
			// name and username.
			JSONObject currentStorageDetails = getStorageDetails(repositoryId);
			
			JSONObject storageStatus = validateStorage(path, username, password, repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
				// updateFailure is false, so a failed check during an edit leaves the stored
				// status as it was; needSize is true, so BACKUP_SIZE is also updated on success.
				// The stored path is not changed by this method.
				response = editStorage(storageStatus, repositoryId, name, username, password, false, true);
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type",RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put("Repository Path",path);
			if(!currentStorageDetails.getString("REPOSITORY_NAME").equals(name))
			auditParams.put("Repository Name",currentStorageDetails.getString("REPOSITORY_NAME")+" to "+name);
			if(!currentStorageDetails.getString("REPOSITORY_USERNAME").equals(username))
			auditParams.put("REPOSITORY USERNAME",currentStorageDetails.getString("REPOSITORY_USERNAME")+" to "+username);
			if(!response.getBoolean("status")) {
				auditParams.put("Reason",response.getString("msg"));
			}
			response.put("normalParams", auditParams);
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.updateStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * True when the repository is referenced by RMPESDataPaths or, failing that, by
	 * RMPESOldDataDetails; a query error gives false.
	 */
	private static boolean isESDataPath(Long repositoryId) {
		boolean isESDataPath = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			isESDataPath = (dataObj.size("RMPESDataPaths") > 0);
			if(!isESDataPath){
				query = new SelectQueryImpl(Table.getTable("RMPESOldDataDetails"));
				query.addSelectColumn(Column.getColumn("RMPESOldDataDetails", "PATH_ID"));
				criteria = new Criteria(Column.getColumn("RMPESOldDataDetails", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
				query.setCriteria(criteria);
				dataObj = CommonUtil.getPersistence().get(query);
				isESDataPath = (dataObj.size("RMPESOldDataDetails") > 0);
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.isESDataPath : " + LogWriter.getStackTrace(ex));
		}
		return isESDataPath;
	}
	
	/**
	 * Deletes a repository only after two guards: it must not hold ES data, and no module may be
	 * using it. Each guard returns status false with an i18n key in "errorMessage" and nothing
	 * else.
	 */
	public static JSONObject deleteStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			String path = params.get("path").toString();
			int repositoryType = params.getInt("repositoryType");
			if (isESDataPath(repositoryId)) {
				response.put("status", false);
				response.put("errorMessage", "rmp.admin.repo.es_datapath_cannot_delete");
				return response;
			}
			RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager()
					.getRepositoryObject(repositoryId);
			if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.ALL)) {
				response.put("status", false);
				response.put("errorMessage", "rmp.admin.dm.repository_in_use");
				return response;
			}
			// The private overload removes the backup repository and may rewrite the ES file; the
			// archive settings that point at this repository are updated afterwards.
			response = deleteStorage(repositoryId);
			BackupArchiveUtil.updateArchiveRepository(repositoryId);
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put("Repository Path", path);
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in LSStorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Re-checks a stored repository with its saved credentials and writes the outcome back.
	 * needSize defaults to true when the request does not carry it.
	 */
	public static JSONObject refreshStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try{
			Long repositoryId = params.getLong("repositoryId");
			
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			String name = storageDetails.getString("REPOSITORY_NAME");
			String path = storageDetails.getString("REPOSITORY_PATH");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			JSONObject storageStatus = validateStorage(path, username, password, isLocal, params.has("needSize")?params.getBoolean("needSize"):true);
			// updateFailure is true here, so a failed check stores its retCode as
			// REPOSITORY_STATUS and the listing then shows that status.
			response = editStorage(storageStatus, repositoryId, name, username, password, true,params.has("needSize")?params.getBoolean("needSize"):true);
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.refreshStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Creates the local "RMP-Local" repository in a "default_storage" folder under the product
	 * root and registers it in the repository XML.
	 */
	public static JSONObject createDefaultStorage() {
		JSONObject response = new JSONObject();
		try{
			String userName = "";
			String password = "";
			String defaultStorage = RmpPaths.RMP_ROOT_DIR + File.separator + "default_storage";

			File directory = new File(defaultStorage);
			if (! directory.exists()){
				// mkdir creates only the last folder, so the product root must already exist for
				// the folder to be made.
				directory.mkdir();
	        }
			JSONObject storageStatus = validateStorage(defaultStorage, userName, password, true);
			// The default storage always uses the local node's ES repository as its meta
			// repository.
			Long metaRepositoryId = (Long) ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
			response = createStorage(storageStatus, RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, "RMP-Local", defaultStorage, userName, password, metaRepositoryId, false);
			//Adding Default storage details in ADMP if RMP is integrated with ADMP. 
			if(response.optJSONObject("xmlAttributes") == null && GeneralUtil.isRMPIntegratedToADMP())
			{//Check storage added properly in database
				// No "xmlAttributes" means createStorage did not add a row, for example because
				// the name or path already exists, so the existing row is looked up by path and
				// its ID used for the integrated configuration instead.
				Long defaultStorageId = checkDuplicate(defaultStorage);
				if(!defaultStorageId.equals(0l))
				{
					JSONObject xmlAttributes = new JSONObject();
					// The ID is passed as a string here, while createStorage puts it as a Long.
					xmlAttributes.put("ID", String.valueOf(defaultStorageId));	
					xmlAttributes.put("META_ID", metaRepositoryId);
					xmlAttributes.put("TYPE", RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
					xmlAttributes.put("ACTIVE",true);
					xmlAttributes.put("PATH_ID",RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId);
					xmlAttributes.put("LOCATION",defaultStorage);	
					boolean result = RepositoryUtil.addConfigXMLForRMPIntegADMP(xmlAttributes);
					response.put("updatedDefaultStorage",result );
				}

			}// Add to repository xml.
			else{
				// When creation succeeded, the new row's attributes go to the repository XML
				// whether or not integration is on.
				RepositoryUtil.addConfigXML(response.optJSONObject("xmlAttributes"));
			}	
		}catch(Exception e){
			logger.severe("Exception in LSStorageUtil.createDefaultStorage : " + LogWriter.getStackTrace(e));
		}
		return response;
}
	/**
	 * Inserts a new repository row after the validation and duplicate checks and returns its new
	 * ID together with the attributes the repository XML needs. The response starts as status
	 * false and becomes true only after the insert succeeds.
	 */
	private static JSONObject createStorage(JSONObject storageStatus, int repositoryType, String name, String path, String userName, String password, Long metaRepositoryId, boolean forceAdd) {
		JSONObject response = new JSONObject();
		String freeSpace = "0 GB";
		String capacity = "0 GB";
		Long backupSize = 0l;
		try{
			response.put("status", false);
			// Without forceAdd a failed validation stops here, and its retCode, translated,
			// becomes the message.
			if(!forceAdd && !storageStatus.get("retVal").toString().equalsIgnoreCase("success")){
				response.put("status", false);
				response.put("msg", ResourceBundleUtil.parseI18NKey(storageStatus.get("retCode").toString()));
			}else{
				String isDuplicate = checkDuplicate(name, path);
				if(isDuplicate == null){
					if(storageStatus.has("freespaceBytes")){
						// Sizes are stored as formatted text from GeneralUtil.formatSize; a
						// missing byte count keeps the "0 GB" default, and a missing backup size
						// keeps 0.
						freeSpace= GeneralUtil.formatSize(Long.parseLong(storageStatus.get("freespaceBytes").toString()));
					}
					if(storageStatus.has("capacityBytes")){
						capacity= GeneralUtil.formatSize(Long.parseLong(storageStatus.get("capacityBytes").toString()));
					}
					if(storageStatus.has("backupSize")){
						backupSize= Long.parseLong(storageStatus.get("backupSize").toString());
					}
					Row row = new Row("RMPStorageRepository");
					row.set("REPOSITORY_NAME", name);
					row.set("REPOSITORY_PATH", path);
					row.set("REPOSITORY_USERNAME", userName);
					row.set("REPOSITORY_PASSWORD", password);
					// With forceAdd and a failed check, the row is still saved, but it takes the
					// retCode as its status and the raw retVal as the message.
					if(forceAdd && !storageStatus.get("retVal").toString().equalsIgnoreCase("success")){
						row.set("REPOSITORY_STATUS", storageStatus.get("retCode").toString());
						response.put("msg",storageStatus.get("retVal").toString());
					}else{
					  row.set("REPOSITORY_STATUS", "rmp.admin.repo.connected");
					}
					row.set("REPOSITORY_CAPACITY", capacity);
					row.set("REPOSITORY_FREE_SPACE", freeSpace);
					row.set("BACKUP_SIZE", backupSize);
					row.set("IS_ENABLED", true);
					row.set("IS_DELETED", false);
					row.set("REPOSITORY_TYPE", repositoryType);
					row.set("AGENT_PUSHED", "");
					row.set("IS_ES_STORAGE", false);
					DataObject dObj = new WritableDataObject();
					dObj.addRow(row);
					CommonUtil.getPersistence().add(dObj);

					// The ID is read back from the row after add, relying on the persistence layer
					// to fill the generated key into it.
					Long repositoryId = Long.parseLong(row.get("REPOSITORY_ID").toString());

					response.put("metaRepositoryId", metaRepositoryId);
					response.put("repositoryId", repositoryId);

					JSONObject xmlAttributes = new JSONObject();
					xmlAttributes.put("ID", repositoryId);
					xmlAttributes.put("META_ID", metaRepositoryId);
					xmlAttributes.put("TYPE", repositoryType);
					xmlAttributes.put("ACTIVE",true);
					// Every new repository is marked with the NEWFORMAT path ID.
					xmlAttributes.put("PATH_ID",RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId);
					xmlAttributes.put("LOCATION",path);	
					response.put("xmlAttributes", xmlAttributes);
					response.put("status", true);
				}else{
					response.put("status", false);
					response.put("msg", isDuplicate);
				}
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.createStorage : " + LogWriter.getStackTrace(ex));
		}

		return response;
	}
	/**
	 * Updates an existing row by ID from a validation result. On success it writes the name,
	 * credentials, "connected" status and sizes; on failure it writes only the status, and only
	 * when updateFailure is true. It returns the status and translated message.
	 */
	private static JSONObject editStorage(JSONObject storageStatus, Long repositoryId, String name, String userName, String password, boolean updateFailure, Boolean needSize) {
		JSONObject response = new JSONObject();
		try{
			response.put("status", false);
			UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			if(storageStatus.get("retVal").toString().equalsIgnoreCase("success")){
				// A successful status object must carry freespaceBytes, capacityBytes and
				// backupSize; a missing key throws, and the catch then returns status false with
				// no update made.
				String freeSpace= GeneralUtil.formatSize(Long.parseLong(storageStatus.get("freespaceBytes").toString()));
				String capacity = GeneralUtil.formatSize(Long.parseLong(storageStatus.get("capacityBytes").toString()));
				Long backupSize = Long.parseLong(storageStatus.get("backupSize").toString());
				query.setCriteria(crit);
				query.setUpdateColumn("REPOSITORY_NAME", name);
				query.setUpdateColumn("REPOSITORY_USERNAME", userName);
				query.setUpdateColumn("REPOSITORY_PASSWORD", password);
				query.setUpdateColumn("REPOSITORY_STATUS", "rmp.admin.repo.connected");
				query.setUpdateColumn("REPOSITORY_CAPACITY", capacity);
				query.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
				//Backup size is stored only when it was requested.
				if(needSize){
					query.setUpdateColumn("BACKUP_SIZE", backupSize);
				}
				CommonUtil.getPersistence().update(query);
				response.put("status", true);
			}else{
				if(updateFailure){
					query.setUpdateColumn("REPOSITORY_STATUS", storageStatus.get("retCode").toString());
					CommonUtil.getPersistence().update(query);
				}
				response.put("status", false);
				response.put("msg", ResourceBundleUtil.parseI18NKey(storageStatus.get("retCode").toString()));
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.editStorage : " + LogWriter.getStackTrace(ex));
		}

		return response;
	}
	/**
	 * Removes a repository through VMRepositoryServer using the ID read back from its row, so an
	 * unknown ID fails at getLong and status stays false.
	 */
	private static JSONObject deleteStorage(Long storageId){
		JSONObject response = new JSONObject();
		try{
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(storageId);
			VMRepositoryServer.deleteBackupRepository(storageDetails.getLong("REPOSITORY_ID"));
			// SystemParams holds which repository is registered for database backups; when it is
			// the one being deleted, the ES file is rewritten with the repository ID, true and an
			// empty string.
			DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_REPOSITORY_IDENTIFIER", QueryConstants.EQUAL));
			// -1 is kept when no such parameter exists, so the comparison below matches only a
			// storageId of -1.
			Long registeredRepoId = -1l;
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SystemParams");
				registeredRepoId = Long.valueOf(row.get("PARAM_VALUE").toString());
			}
			if(registeredRepoId.compareTo(storageId) == 0) {
				ESBackupUtil.writeESfile(storageId, true, "");
			}
			response.put("status", true);
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Deletes the pathSuffix folder from a repository. Repositories with data paths are delegated
	 * to OnPremStorageUtil; otherwise the share is connected, the folder is removed and the share
	 * disconnected. On this second path the response is always empty.
	 */
	public static JSONObject deleteStorageData(Long repositoryId, String pathSuffix) {
		JSONObject response = new JSONObject();
		try{
			ArrayList<Long> dataPathIds =  OnPremStorageUtil.getDataPathIds(repositoryId);
			if (dataPathIds.size() > 0) {
				return OnPremStorageUtil.deleteStorageData(repositoryId, pathSuffix);
			}
			JSONObject connectionStatus  = connectToStorage(repositoryId);
			if(connectionStatus.getBoolean("status")){
				String targetFolderPath = connectionStatus.getString("dataPath");

				// One trailing backslash is dropped so the joined path has no doubled separator:
				// "\\host\share\" with suffix "x" becomes "\\host\share" + separator + "x".
				targetFolderPath = (targetFolderPath.substring(targetFolderPath.length() - 1)).equalsIgnoreCase("\\")?targetFolderPath.substring(0, targetFolderPath.length()-1):targetFolderPath;

				// The native removal runs before the directory delete, and disconnectStorage runs
				// only when the connection succeeded.
				StorageManagedNative.removePathData(targetFolderPath + File.separator + pathSuffix);
				DirectoryUtil.deleteDirectory(targetFolderPath + File.separator + pathSuffix);
				disconnectStorage(repositoryId);
			}
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.deleteStorageData : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Opens a connection to each path of a repository and reports "status", "message" and
	 * "dataPath" for the last path tried. Paths are tried in order and the loop stops at the first
	 * failure, so status true means every path connected.
	 */
	public static JSONObject connectToStorage(Long repositoryId) {
		JSONObject response = new JSONObject();
		String hostName = null;
		String domainName = null;
		try{
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String path = storageDetails.getString("REPOSITORY_PATH");			
			ArrayList<String> pathsToConnect = new ArrayList<String>();
			// These two lists are read by the same index in the loop, so they must list the same
			// data paths in the same order.
			pathsToConnect = OnPremStorageUtil.getDataPaths(repositoryId);
			ArrayList<Long> pathsIds = new ArrayList<Long>();
			pathsIds = OnPremStorageUtil.getDataPathIds(repositoryId);
			if(pathsToConnect.size() == 0)
			{
			    // With no data paths, the repository's own path is the only one to connect.
			    pathsToConnect.add(path);	
			}
			else
			{
				JSONObject esRepoInfo = ESClusterDetails.getESRepository(repositoryId);
				if(esRepoInfo != null)
				{
					hostName = esRepoInfo.getString("HOST_NAME");
					domainName = esRepoInfo.getString("DOMAIN_NAME");
					username = domainName + "\\" + username;
				}
			}
			boolean repositoryIsLocal = isLocal;
			String repositoryUsername = username, repositoryPassword = password, repositoryHostName = hostName;
			for(int i=0;i<pathsToConnect.size();i++)
			{
				// A linked path's credentials, local flag and host apply to that path only.
				isLocal = repositoryIsLocal; username = repositoryUsername; password = repositoryPassword; hostName = repositoryHostName;
				if(pathsIds.size()>0)
				{
					JSONObject pathInfo = OnPremStorageUtil.getDataPathDetails(pathsIds.get(i));
					if(!pathInfo.optString("REPOSITORY_ID","").isEmpty())
					{
						// A data path that points to another repository uses that repository's
						// path and credentials; for a remote one the host is cleared, as its path
						// names its own host.
						storageDetails = getStorageDetails((Long)pathInfo.get("REPOSITORY_ID"), true);
						isLocal = storageDetails.getBoolean("IS_LOCAL");
						username = storageDetails.getString("REPOSITORY_USERNAME");
						password = storageDetails.getString("REPOSITORY_PASSWORD");
						path = storageDetails.getString("REPOSITORY_PATH");	
						if(!isLocal)
						{
							hostName = null;
						}
					}
					else
					{
                      path = pathInfo.getString("DATA_PATH");
					}
				}
				String message = null;		
				// The native credential check is used for remote paths and for local paths that
				// have both a username and a password; other local paths are checked directly on
				// disk.
				boolean isNativeCheckRequired = (!isLocal || (isLocal && !username.isEmpty() && !password.isEmpty()));
				if(isNativeCheckRequired)
				{
					if(isLocal && ((hostName == null) || (hostName.equals(""))))
				    {
					  // A local path with no host is shared through "localhost".
					  hostName = "localhost";
				    }
					String pathToConnect = RepositoryUtil.formatCanonicalToShared(path, hostName);
					Properties connectionStatus = RMPNativeManager.checkCredentials(pathToConnect,username, password, "connect");
					message = RepositoryUtil.getConnectionMessage(connectionStatus);
					response.put("dataPath", pathToConnect);
				}
				else
				{
					File filePath = new File(path);
					path = filePath.getCanonicalPath();
					JSONObject storageStatus = validateStorage(path, username, password, isLocal, false);
					message = storageStatus.getString("retVal");
					response.put("dataPath", path);
				}
				// Only "Success", in any case, counts as connected; any other message ends the
				// loop with status false.
				boolean status = message.equalsIgnoreCase("Success")?true:false;
				response.put("status", status);
				response.put("message", message);
				if(!status)
				{
				 break;
				}
		   }
		}catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.connectToStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}
	/**
	 * Reverses connectToStorage by walking the same paths with the same credential rules and
	 * sending "disconnect" to the native layer. Results are ignored, and local paths checked
	 * directly on disk need no disconnect.
	 */
	public static void disconnectStorage(Long repositoryId) {
		String hostName = null;
		String domainName = null;
		try{
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			boolean isLocal = storageDetails.getBoolean("IS_LOCAL");
			String username = storageDetails.getString("REPOSITORY_USERNAME");
			String password = storageDetails.getString("REPOSITORY_PASSWORD");
			String path = storageDetails.getString("REPOSITORY_PATH");			
			ArrayList<String> pathsToConnect = new ArrayList<String>();
			pathsToConnect= OnPremStorageUtil.getDataPaths(repositoryId);
			ArrayList<Long> pathsIds = new ArrayList<Long>();
			pathsIds = OnPremStorageUtil.getDataPathIds(repositoryId);
			if(pathsToConnect.size() == 0)
			{
			    pathsToConnect.add(path);	
			}
			else
			{
				JSONObject esRepoInfo = ESClusterDetails.getESRepository(repositoryId);
				if(esRepoInfo != null)
				{
					hostName = esRepoInfo.getString("HOST_NAME");
					domainName = esRepoInfo.getString("DOMAIN_NAME");
					username = domainName +"\\"+username;
				}
			}
			boolean repositoryIsLocal = isLocal;
			String repositoryUsername = username, repositoryPassword = password, repositoryHostName = hostName;
			for(int i=0;i<pathsToConnect.size();i++)
			{
				// A linked path's credentials, local flag and host apply to that path only.
				isLocal = repositoryIsLocal; username = repositoryUsername; password = repositoryPassword; hostName = repositoryHostName;
				if(pathsIds.size()>0)
				{
					JSONObject pathInfo = OnPremStorageUtil.getDataPathDetails(pathsIds.get(i));
					if(!pathInfo.optString("REPOSITORY_ID","").isEmpty())
					{
						storageDetails = getStorageDetails((Long)pathInfo.get("REPOSITORY_ID"), true);
						isLocal = storageDetails.getBoolean("IS_LOCAL");
						username = storageDetails.getString("REPOSITORY_USERNAME");
						password = storageDetails.getString("REPOSITORY_PASSWORD");
						path = storageDetails.getString("REPOSITORY_PATH");	
						if(!isLocal)
						{
							hostName = null;
						}
					}
					else
					{
                      path = pathInfo.getString("DATA_PATH");
					}
				}
				// The same rule as connectToStorage decides which paths were connected natively
				// and therefore need a disconnect.
				boolean isNativeCheckRequired = (!isLocal || (isLocal && !username.isEmpty() && !password.isEmpty()));
				if(isNativeCheckRequired)
				{
					if(isLocal && ((hostName == null) || (hostName.equals(""))))
					{
					  hostName = "localhost";
				    }
					String pathToConnect = RepositoryUtil.formatCanonicalToShared(path, hostName);
					RMPNativeManager.checkCredentials(pathToConnect,username, password, "disconnect");
				}		
			}
		   }
		catch(Exception ex){
			logger.severe("Exception in LSStorageUtil.disconnectToStorage : " + LogWriter.getStackTrace(ex));
		}
	}
}
