/*
 * Keeps the records for Azure blob and file share storage repositories, which span two tables,
 * RMPStorageRepository and RMPAzureStorage, joined on REPOSITORY_ID. It also drives the native
 * layer that reaches the account. Public add, update, refresh and delete entry points take JSON
 * parameters, check for name or location clashes in the database, and validate the account
 * natively. They then hand the native status to private helpers that write rows and return a
 * status object, often with an xmlAttributes block carrying the encrypted key. Add, update and the
 * JSON delete also attach a normalParams audit map. Every method logs exceptions and returns
 * whatever response it had built so far, so callers see partial or empty JSON rather than a thrown
 * error.
 */
package com.calvodex.rmp.respository.cloud.azure;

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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.esarchive.BackupArchiveUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; the only shared state is the logger, and all data lives in
 * the two repository tables.
 */
public class AzStorageUtil {

	/**
	 * Every catch block in this class reports through this logger at severe level with the full
	 * stack trace.
	 */
	private static Logger logger = LogWriter.general;

	/**
	 * Collects all non-deleted Azure storage repositories
	 * 
	 * @param pageNo
	 *            Current page no
	 * @param tableLimit
	 *            Records per page
	 * @return Details of all storage repositories with count
	 */
	public static JSONObject getAllStorages(int pageNo, int tableLimit) {
		JSONObject response = new JSONObject();
		JSONArray storages = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPAzureStorage", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "AZURE_STORAGE_ID"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "META_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "ROOT_FOLDER_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_STATUS"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			// Range start is one-based while pageNo is zero-based; for example pageNo 2 with
			// tableLimit 10 starts at record 21 and returns up to 10 rows.
			query.setRange(new Range(pageNo * tableLimit + 1, tableLimit));
			// Soft-deleted repositories are hidden here, although getStorageDetails still finds
			// them.
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			query.setCriteria(crit);
			CVTableModel model = DBUtil.getCVTableModel(query);
			int rowcount = model.getRowCount();
			for (int i = 0; i < rowcount; i++) {
				JSONObject storageDetails = new JSONObject();
				// Values are read by position, so the indexes must follow the order of the
				// addSelectColumn calls above; inserting a select column means shifting every
				// later index.
				storageDetails.put("REPOSITORY_ID", model.getValueAt(i, 0));
				storageDetails.put("REPOSITORY_NAME", model.getValueAt(i, 1));
				storageDetails.put("REPOSITORY_TYPE", model.getValueAt(i, 2));
				storageDetails.put("AZURE_STORAGE_ID", model.getValueAt(i, 3));
				storageDetails.put("META_REPOSITORY_ID", model.getValueAt(i, 4));
				storageDetails.put("ACCOUNT_NAME", model.getValueAt(i, 5));
				storageDetails.put("ROOT_FOLDER_NAME", model.getValueAt(i, 6));
				// BACKUP_SIZE is exposed to callers under the key USAGE.
				storageDetails.put("USAGE", model.getValueAt(i, 7));
				// REPOSITORY_STATUS holds an i18n key or an error message, which is resolved to
				// display text here. Any exception in this loop skips the puts below, so the
				// response then has neither storages nor count.
				storageDetails.put("STATUS", ResourceBundleUtil.parseI18NKey(model.getValueAt(i, 8).toString()));
				// Makes one extra lookup per row to show the name of the meta repository this
				// storage points at.
				storageDetails.put("META_REPO_NAME", ESNodeDetails.getRepositoryDetails((Long) model.getValueAt(i, 4)).getString("REPOSITORY_NAME"));
				storages.put(storageDetails);
			}
			response.put("storages", storages);
			// The count comes from the model's total record count, not from this page's row count,
			// so the client can size its pager.
			response.put("count", model.getTotalRecordsCount());
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.getAllStorages : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Checks for duplicate storage repositories
	 * 
	 * @param name
	 *            Storage repository name
	 * @param account
	 *            Account name
	 * @param repositoryType
	 *            Repository type
	 * @param rootfolder
	 *            Root folder
	 * @param updateStorage
	 *            <code>true</code> skips the account/root folder duplication
	 *            error
	 * @return Returns error message if any duplication found,otherwise returns
	 *         <code>null</code>
	 */
	private static String checkDuplicate(String name, String account, int repositoryType, String rootfolder, boolean updateStorage) {
		// Null means no clash; callers treat any non-null value as the message to return.
		String response = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			Criteria mainCrit = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
			// The first query tests only the name among non-deleted repositories of any type.
			Criteria crit = mainCrit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), name, QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// The location check runs only when the name is free, so a name clash always wins and
			// returns code 7.
			if (dObj.isEmpty()) {
				Join join = new Join("RMPStorageRepository", "RMPAzureStorage", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
				// The same query object is reused: the join and column are added, and the criteria
				// replaced below are rebuilt from mainCrit, so the name condition is dropped.
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("RMPAzureStorage", "AZURE_STORAGE_ID"));
				crit = mainCrit.and(new Criteria(Column.getColumn("RMPAzureStorage", "ACCOUNT_NAME"), account, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("RMPAzureStorage", "ROOT_FOLDER_NAME"), rootfolder, QueryConstants.EQUAL));
				query.setCriteria(crit);
				dObj = CommonUtil.getPersistence().get(query);
				// With updateStorage true the location query still runs, but its result is
				// ignored, so only a name clash can be reported during an update.
				if (!updateStorage && !dObj.isEmpty()) {
					response = AzStorageConstants.getErrorMessage(6);
				}
			}
			else {
				response = AzStorageConstants.getErrorMessage(7);
			}
		} catch (Exception ex) {
			// On an exception the response stays null, and callers proceed as if there were no
			// duplicate.
			logger.severe("Exception in AzStorageUtil.checkDuplicate : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Retrieves storage repository details based on given ID
	 * 
	 * @param repositoryId
	 *            Storage repository ID
	 * @return Storage repository details
	 */
	public static JSONObject getStorageDetails(Long repositoryId) {
		// Delegates with needPassword false, so the returned object never contains ACCOUNT_KEY.
		return getStorageDetails(repositoryId, false);
	}

	/**
	 * Retrieves storage repository details based on given ID
	 * 
	 * @param repositoryId
	 *            Storage repository ID
	 * @param needPassword
	 *            Fetch account password
	 * @return Storage repository details
	 */
	public static JSONObject getStorageDetails(Long repositoryId, boolean needPassword) {
		// Stays an empty object unless exactly one row matches, so callers that use getString or
		// getInt on it throw a JSONException for an unknown ID.
		JSONObject storage = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPAzureStorage", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "AZURE_STORAGE_ID"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "META_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "ROOT_FOLDER_NAME"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "BACKUP_SIZE"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_STATUS"));
			// ACCOUNT_KEY is appended last, so it sits at index 10 and the other positions do not
			// move.
			if (needPassword) {
				query.addSelectColumn(Column.getColumn("RMPAzureStorage", "ACCOUNT_KEY"));
			}
			query.addSortColumn(new SortColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), true));
			// There is no IS_DELETED filter, so soft-deleted repositories are still returned, with
			// their flag under IS_DELETED.
			query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			CVTableModel model = DBUtil.getCVTableModel(query);
			if (model.getRowCount() == 1) {
				storage.put("REPOSITORY_ID", model.getValueAt(0, 0));
				storage.put("REPOSITORY_TYPE", model.getValueAt(0, 1));
				storage.put("IS_DELETED", model.getValueAt(0, 3));
				storage.put("AZURE_STORAGE_ID", model.getValueAt(0, 4));
				storage.put("META_REPOSITORY_ID", model.getValueAt(0, 5));
				// REPOSITORY_NAME is index 2 even though it is put after the later columns; the
				// mapping follows select order, not put order.
				storage.put("REPOSITORY_NAME", model.getValueAt(0, 2));
				storage.put("ACCOUNT_NAME", model.getValueAt(0, 6));
				storage.put("ROOT_FOLDER_NAME", model.getValueAt(0, 7));
				storage.put("USAGE", model.getValueAt(0, 8));
				storage.put("STATUS", ResourceBundleUtil.parseI18NKey(model.getValueAt(0, 9).toString()));
				if (needPassword) {
					storage.put("ACCOUNT_KEY", model.getValueAt(0, 10));
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.getStorageDetails : " + LogWriter.getStackTrace(ex));
		}
		return storage;
	}

	/**
	 * Validates storage repository parameters
	 * 
	 * @param account
	 *            Account name
	 * @param key
	 *            Account key/password
	 * @param storageType
	 *            Storage type
	 * @param rootfolder
	 *            Root folder
	 * @return Returns success/failure message
	 */
	private static JSONObject validateStorage(String account, String key, int storageType, String rootfolder) {
		// The returned object is read for errorCode, where 0 means the account, key and root
		// folder were accepted; it may also carry a native errorMessage.
		return StorageManagedNative.validateAzureStorage(account, key, storageType, rootfolder);
	}

	/**
	 * Calculates used space for the storage
	 * 
	 * @param account
	 *            Account name
	 * @param key
	 *            Account key/password
	 * @param storageType
	 *            Storage type
	 * @param rootfolder
	 *            Root folder
	 * @return Returns the used space details
	 */
	private static JSONObject calculateUsage(String account, String key, int storageType, String rootfolder) {
		// refreshStorage reads the result's usage field as a long and stores it as BACKUP_SIZE.
		return StorageManagedNative.calculateAzureUsage(account, key, storageType, rootfolder);
	}

	/**
	 * Adds a new Azure storage repository
	 * 
	 * @param params
	 *            Contains Azure storage repository details
	 * @return Returns success/failure message with repository ID
	 */
	public static JSONObject addStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			int repositoryType = params.getInt("repositoryType");
			// optLong yields 0 when the field is missing or not numeric, and 0 selects the
			// fallback below.
			Long metaRepositoryId = params.optLong("metaRepositoryId");
			if (metaRepositoryId.compareTo(0L) == 0) {
				// The fallback uses the REPOSITORY_ID of the local node's ES repository as the
				// meta repository.
				metaRepositoryId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
			}
			String name = params.get("name").toString();
			String account = params.get("account").toString();
			String key = params.get("key").toString();
			String rootfolder = params.get("rootfolder").toString();
			// The audit label depends on the type: blob storage is described by its root
			// container, anything else by its file share.
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AZURE_BLOB.repositoryType) ? "Account Name\\Root Container Name" : "Account Name\\File Share Name";
			// Passing false makes an account, type and root folder clash an error as well as a
			// name clash.
			String isDuplicate = checkDuplicate(name, account, repositoryType, rootfolder, false);
			if (isDuplicate == null) {
				// Native validation runs only after the database check passes, so a duplicate
				// never reaches the account.
				JSONObject storageStatus = validateStorage(account, key, repositoryType, rootfolder);
				response = createStorage(storageStatus, name, account, key, repositoryType, rootfolder, metaRepositoryId);
			}
			else {
				response.put("status", false);
				response.put("message", isDuplicate);
			}
			// The audit map is built for both success and failure; the caller receives it under
			// normalParams.
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put("Repository Name", name);
			// The audit value joins account and root folder with a backslash, for example
			// myaccount\backups.
			auditParams.put(auditKey, account + "\\" + rootfolder);
			if (!response.getBoolean("status")) {
				// A native errorMessage is preferred; the duplicate path sets only message, which
				// then becomes the reason.
				auditParams.put("Reason", AzStorageConstants.getI18NString(response.optString("errorMessage", response.getString("message"))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.addStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Updates Azure storage repository parameters
	 * 
	 * @param params
	 *            Contains Azure storage repository details
	 * @return Returns success/failure message
	 */
	public static JSONObject updateStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			int repositoryType = params.getInt("repositoryType");
			String name = params.get("name").toString();
			String account = params.get("account").toString();
			String key = params.get("key").toString();
			String rootfolder = params.get("rootfolder").toString();
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AZURE_BLOB.repositoryType) ? "Account Name\\Root Container Name" : "Account Name\\File Share Name";
			// Reads the stored row without the key, only to compare the old name and report it in
			// the audit.
			JSONObject currentStorageDetails = getStorageDetails(repositoryId);
			// The duplicate check is skipped when the name is unchanged. When it does run, true
			// limits it to a name clash, so a repository can keep its own account and folder.
			String isDuplicate = currentStorageDetails.getString("REPOSITORY_NAME").equals(name) ? null : checkDuplicate(name, account, repositoryType, rootfolder, true);
			if (isDuplicate == null) {
				JSONObject storageStatus = validateStorage(account, key, repositoryType, rootfolder);
				// Only the name and key are written by editStorage; account and root folder from
				// params are validated but not stored. A null usage leaves BACKUP_SIZE alone, and
				// false keeps a failed validation from changing the stored status.
				response = editStorage(storageStatus, repositoryId, name, key, null, false);
			}
			else {
				response.put("status", false);
				response.put("message", isDuplicate);
			}
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			if (!currentStorageDetails.getString("REPOSITORY_NAME").equals(name)) {
				// A rename is audited as old and new names, for example "Backup1 to Backup2"; an
				// unchanged name adds no entry.
				auditParams.put("Repository Name", currentStorageDetails.getString("REPOSITORY_NAME") + " to " + name);
			}
			// Unlike addStorage, the audit value here is the root folder alone.
			auditParams.put(auditKey, rootfolder);
			if (!response.getBoolean("status")) {
				auditParams.put("Reason", AzStorageConstants.getI18NString(response.optString("errorMessage", response.getString("message"))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.updateStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Deletes Azure storage repository
	 * 
	 * @param params
	 *            Contains Azure storage repository details
	 * @return Returns success/failure message
	 */
	public static JSONObject deleteStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			String rootfolder = params.get("rootfolder").toString();
			int repositoryType = params.getInt("repositoryType");
			// The label test is the reverse of add and update: file share type gets "File Share
			// Name", and every other type gets "Root Container Name".
			String auditKey = (repositoryType == RepositoryConstants.RepositoryTypes.AZURE_FILES.repositoryType) ? "File Share Name" : "Root Container Name";
			RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
			// Deletion is refused while the repository mapper reports this repository in use by
			// any module.
			if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.ALL)) {
				response.put("status", false);
				// The refusal uses errorMessage rather than message, which the audit reason below
				// reads first.
				response.put("errorMessage", AzStorageConstants.getErrorMessage(8));
			}
			else {
				response = deleteStorage(repositoryId);
			}
			// The archive repository update runs whether or not the deletion went ahead.
			BackupArchiveUtil.updateArchiveRepository(repositoryId);
			JSONObject auditParams = new JSONObject();
			auditParams.put("Repository Type", RepositoryConstants.RepositoryTypes.getRepositoryType(repositoryType));
			auditParams.put(auditKey, rootfolder);
			if (!response.getBoolean("status")) {
				// If neither branch left an errorMessage, the generic code -1 message is used as
				// the reason.
				auditParams.put("Reason", AzStorageConstants.getI18NString(response.optString("errorMessage", AzStorageConstants.getErrorMessage(-1))));
			}
			response.put("normalParams", auditParams);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Refreshes status and usage of Azure storage repository using stored
	 * credentials
	 * 
	 * @param params
	 *            Contains Azure storage repository details
	 * @return Returns success/failure message
	 */
	public static JSONObject refreshStorage(JSONObject params) {
		JSONObject response = new JSONObject();
		try {
			Long repositoryId = params.getLong("repositoryId");
			// Needs the stored key, so the details are fetched with needPassword true.
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
			String name = storageDetails.getString("REPOSITORY_NAME");
			String account = storageDetails.getString("ACCOUNT_NAME");
			String key = storageDetails.getString("ACCOUNT_KEY");
			String rootfolder = storageDetails.getString("ROOT_FOLDER_NAME");
			JSONObject storageStatus = validateStorage(account, key, repositoryType, rootfolder);
			// Usage is computed even when validation fails. If the result lacks usage, getLong
			// throws and the response stays empty.
			JSONObject usage = calculateUsage(account, key, repositoryType, rootfolder);
			// true makes a failed validation write its error message into REPOSITORY_STATUS, which
			// list and detail views then show as the status.
			response = editStorage(storageStatus, repositoryId, name, key, usage.getLong("usage"), true);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.refreshStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Checks if given repository is being used as meta repository by any other
	 * repository
	 * 
	 * @param repositoryId
	 *            Storage repository ID
	 * @return Returns <code>true</code> if used as meta repository otherwise
	 *         <code>false</code>
	 */
	public static boolean isMetaRepository(Long repositoryId) {
		boolean isMetaRepository = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPAzureStorage", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "AZURE_STORAGE_ID"));
			query.addSelectColumn(Column.getColumn("RMPAzureStorage", "META_REPOSITORY_ID"));
			// Matches any non-deleted Azure repository whose META_REPOSITORY_ID points at the
			// given ID.
			Criteria crit = new Criteria(Column.getColumn("RMPAzureStorage", "META_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// True when at least one such row comes back; an exception leaves it false.
			isMetaRepository = dataObj.size("RMPStorageRepository") > 0;
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.isMetaRepository : " + LogWriter.getStackTrace(ex));
		}
		return isMetaRepository;
	}

	/**
	 * Deletes data from given storage repository
	 * 
	 * @param repositoryId
	 *            Storage repository ID
	 * @param pathSuffix
	 *            Path under the root folder to delete
	 * @return Returns success/failure message
	 */
	public static JSONObject deleteStorageData(Long repositoryId, String pathSuffix) {
		JSONObject response = new JSONObject();
		try {
			// Reads the stored credentials; since getStorageDetails ignores IS_DELETED, this still
			// works after deleteStorage has flagged the row.
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
			String account = storageDetails.getString("ACCOUNT_NAME");
			String key = storageDetails.getString("ACCOUNT_KEY");
			String rootfolder = storageDetails.getString("ROOT_FOLDER_NAME");
			// The path suffix is passed to the native call as is; deleteStorage passes an empty
			// suffix once the indexes are removed.
			response = StorageManagedNative.deleteAzureDirectory(account, key, repositoryType, rootfolder, pathSuffix);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.deleteStorageData : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Adds a new Azure storage repository to database
	 * 
	 * @param storageStatus
	 *            Storage status
	 * @param name
	 *            Storage repository name
	 * @param account
	 *            Account name
	 * @param key
	 *            Account key/password
	 * @param repositoryType
	 *            Repository type
	 * @param rootfolder
	 *            Root folder
	 * @param metaRepositoryId
	 *            Meta repository ID
	 * @return Returns success/failure message with repository ID
	 */
	private static JSONObject createStorage(JSONObject storageStatus, String name, String account, String key, int repositoryType, String rootfolder, Long metaRepositoryId) {
		JSONObject response = new JSONObject();
		try {
			// Preset to false so that an exception below still returns a status the callers can
			// read with getBoolean.
			response.put("status", false);
			int errorCode = storageStatus.getInt("errorCode");
			// Rows are written only when native validation returned error code 0.
			if (errorCode == 0) {
				DataObject storageDObj = new WritableDataObject();
				Row storageRow = new Row("RMPStorageRepository");
				// Fills the generated REPOSITORY_ID before the add, so the same ID can serve as
				// the key of the RMPAzureStorage row.
				DataAccess.generateValues(storageRow);
				Long repositoryId = (Long) storageRow.get("REPOSITORY_ID");
				storageRow.set("REPOSITORY_NAME", name);
				storageRow.set("REPOSITORY_TYPE", repositoryType);
				storageRow.set("REPOSITORY_PATH", "");
				// New repositories start with the connected i18n key as their status; editStorage
				// and refresh may later replace it.
				storageRow.set("REPOSITORY_STATUS", "rmp.admin.repo.connected");
				storageRow.set("REPOSITORY_TYPE", repositoryType);
				storageRow.set("IS_ES_STORAGE", false);
				storageRow.set("BACKUP_SIZE", 0);
				storageDObj.addRow(storageRow);
				// The two tables are written by separate add calls; if the second one throws, the
				// RMPStorageRepository row remains.
				CommonUtil.getPersistence().add(storageDObj);
				Row row = new Row("RMPAzureStorage");
				row.set("REPOSITORY_ID", repositoryId);
				row.set("META_REPOSITORY_ID", metaRepositoryId);
				row.set("ACCOUNT_NAME", account);
				// The database row gets the key as passed in, while xmlAttributes below carries it
				// through the native encryptString.
				row.set("ACCOUNT_KEY", key);
				row.set("ROOT_FOLDER_NAME", rootfolder);
				DataObject dObj = new WritableDataObject();
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				response.put("status", true);
				response.put("repositoryId", repositoryId);
				response.put("metaRepositoryId", metaRepositoryId);
				// xmlAttributes bundles everything needed to describe the new repository, with
				// ACTIVE set to true.
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("META_ID", metaRepositoryId);
				xmlAttributes.put("TYPE", repositoryType);
				xmlAttributes.put("ACCOUNT_NAME", account);
				xmlAttributes.put("ACCOUNT_KEY", StorageManagedNative.encryptString(key));
				xmlAttributes.put("ROOT_FOLDER", rootfolder);
				xmlAttributes.put("ACTIVE", true);
				response.put("xmlAttributes", xmlAttributes);
			}
			else {
				response.put("status", false);
				response.put("message", AzStorageConstants.getErrorMessage(errorCode));
				// With a null default, org.json's put removes the key instead of storing null, so
				// errorMessage is absent when validation gave none and addStorage falls back to
				// message.
				response.put("errorMessage", storageStatus.optString("errorMessage", null));
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.createStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Edit Azure storage repository parameters
	 * 
	 * @param storageStatus
	 *            Storage status
	 * @param repositoryId
	 *            Repository ID
	 * @param name
	 *            Storage repository name
	 * @param key
	 *            Account key/password
	 * @param usage
	 *            Used space
	 * @param updateFailure
	 *            <code>true</code> stores the error status in the repository
	 *            when validation fails.
	 * @return Returns success/failure message
	 */
	private static JSONObject editStorage(JSONObject storageStatus, Long repositoryId, String name, String key, Long usage, boolean updateFailure) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			// Error code 0 from native validation selects the update path; any other code selects
			// the failure path.
			int errorCode = storageStatus.getInt("errorCode");
			UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
			// One criterion on RMPStorageRepository.REPOSITORY_ID serves both updates; the join
			// below makes it usable for the RMPAzureStorage update.
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			if (errorCode == 0) {
				query.setUpdateColumn("REPOSITORY_NAME", name);
				query.setUpdateColumn("REPOSITORY_STATUS", "rmp.admin.repo.connected");
				// updateStorage passes null, leaving the size untouched; refreshStorage passes the
				// freshly calculated usage.
				if (usage != null) {
					query.setUpdateColumn("BACKUP_SIZE", usage);
				}
				CommonUtil.getPersistence().update(query);
				query = new UpdateQueryImpl("RMPAzureStorage");
				Join join = new Join("RMPAzureStorage", "RMPStorageRepository", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, Join.INNER_JOIN);
				query.addJoin(join);
				query.setCriteria(crit);
				// Only the key is changed in RMPAzureStorage; account name and root folder keep
				// their stored values.
				query.setUpdateColumn("ACCOUNT_KEY", key);
				CommonUtil.getPersistence().update(query);
				response.put("status", true);
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				// Returns just the ID and the encrypted key, as those are the only attributes this
				// path can change.
				xmlAttributes.put("ACCOUNT_KEY", StorageManagedNative.encryptString(key));
				response.put("xmlAttributes", xmlAttributes);
			}
			else {
				// Only refreshStorage sets updateFailure, so a failed edit from updateStorage
				// leaves the stored status as it was.
				if (updateFailure) {
					query = new UpdateQueryImpl("RMPStorageRepository");
					query.setCriteria(crit);
					// The status column receives the error message text, which getStorageDetails
					// later passes through parseI18NKey.
					query.setUpdateColumn("REPOSITORY_STATUS", AzStorageConstants.getErrorMessage(errorCode));
					CommonUtil.getPersistence().update(query);
				}
				response.put("status", false);
				response.put("message", AzStorageConstants.getErrorMessage(errorCode));
				response.put("errorMessage", storageStatus.optString("errorMessage", null));
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.editStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Marks Azure storage repository as deleted and removes its indexes and
	 * data in the background
	 * 
	 * @param repositoryId
	 *            Repository ID
	 * @return Returns success/failure message
	 */
	private static JSONObject deleteStorage(Long repositoryId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject settingsJson = new JSONObject();
			// Routing allocation is restricted to the local node name before the repository's
			// indexes are handled.
			settingsJson.put(UpdateDynamicSettings.indexRoutingAllocationInclude, ESConstants.LOCALHOST_NODE_NAME);
			// The response is replaced by the routing result. It must contain an indexes array,
			// otherwise getJSONArray throws and the repository is never flagged as deleted.
			response = ESClusterUtil.updateRoutingAllocation(repositoryId, settingsJson, "DELETENOW");
			final JSONArray indexes = response.getJSONArray("indexes");
			// Index removal and data deletion run on a separate thread started before the database
			// update; the caller does not wait, and success is reported before that work finishes.
			new Thread() {
				@Override
				public void run() {
					if (indexes != null) {
						for (int i = 0; i < indexes.length(); i++) {
							try {
								// A failure to read one index name is printed and the loop moves
								// on to the next index.
								ESIndexer.deleteIndexWithRetry(indexes.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// Runs after every index has been tried; it reads the credentials from the
					// row, which soft deletion keeps.
					deleteStorageData(repositoryId, "");
				}
			}.start();
			UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
			Criteria crit = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			// Deletion is soft: the rows stay so that the background thread and getStorageDetails
			// can still read them.
			query.setUpdateColumn("IS_DELETED", true);
			CommonUtil.getPersistence().update(query);
			// status is added to the routing result, so the returned object still holds its
			// indexes and other keys.
			response.put("status", true);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.deleteStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Checks if connection can be established with stored account details of
	 * Azure storage repository
	 * 
	 * @param repositoryId
	 *            Azure storage repository ID
	 * @return Returns success/failure message
	 */
	public static JSONObject connectToStorage(Long repositoryId) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(repositoryId, true);
			int repositoryType = storageDetails.getInt("REPOSITORY_TYPE");
			String account = storageDetails.getString("ACCOUNT_NAME");
			String key = storageDetails.getString("ACCOUNT_KEY");
			String rootfolder = storageDetails.getString("ROOT_FOLDER_NAME");
			JSONObject storageStatus = validateStorage(account, key, repositoryType, rootfolder);
			int errorCode = storageStatus.getInt("errorCode");
			if (errorCode == 0) {
				response.put("status", true);
			}
			else {
				response.put("status", false);
				// Here the native message is preferred and the code's text is only a fallback,
				// whereas create and edit always set message from the code.
				response.put("message", storageStatus.optString("errorMessage", AzStorageConstants.getErrorMessage(errorCode)));
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.connectToStorage : " + LogWriter.getStackTrace(ex));
		}
		return response;
	}

	/**
	 * Creates a directory in file share
	 * 
	 * @param storageId
	 *            Azure storage repository ID
	 * @param path
	 *            Directory path
	 */
	public static void createDirectory(Long storageId, String path) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", false);
			JSONObject storageDetails = getStorageDetails(storageId, true);
			String account = storageDetails.getString("ACCOUNT_NAME");
			String key = storageDetails.getString("ACCOUNT_KEY");
			String filesharename = storageDetails.getString("ROOT_FOLDER_NAME");
			// The file share type is always passed, whatever type is stored, and the outcome of
			// the native call is neither checked nor returned.
			StorageManagedNative.createAzureFileDirectory(account, key, RepositoryConstants.RepositoryTypes.AZURE_FILES.repositoryType, filesharename, path);
		} catch (Exception ex) {
			logger.severe("Exception in AzStorageUtil.createDirectory : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Appends a path separator to a given path string if necessary
	 * 
	 * @param path
	 *            Path string
	 * @return Returns refined path string
	 */
	private static String refinePath(String path) {
		// Appends File.separator only when the path does not already end with it; on Unix "a/b"
		// becomes "a/b/", and "a/b/" is returned unchanged.
		if (path.lastIndexOf(File.separator) != path.length() - 1) {
			path = path + File.separator;
		}
		return path;
	}

}
