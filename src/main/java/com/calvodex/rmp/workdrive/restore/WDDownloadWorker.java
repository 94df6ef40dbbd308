/*
 * Runs a backup-download (restore) job built from a JSON parameter object. The constructor records
 * a new restore operation, loads repository and node details for the backup, and registers the job
 * on the repository mapper as a WD_RESTORE operation. When run, it resolves the selected users'
 * backed-up folders and waits until the repository node is free and reports success. It then hands
 * one WDFolderDownloadThread per folder to a five-thread child pool and waits for all of them. The
 * counters, storage cache and key cache use atomic and concurrent types, and the folder threads
 * are given this worker. Cleanup in the finally block always disconnects storages, unregisters the
 * operation and writes the audit result.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.workerthreadutil.WDWorkerThreadPool;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.backupexplorer.WDBackupExplorerServer;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDDownloadWorker extends WDDownloadWorkerThread implements Runnable
{
	/**
	 * Stays null until doDownload reloads the node details after having to wait for the
	 * repository.
	 */
	public String nodePath = null;
	public long backupId;
	/**
	 * Read from BACKUP_IDENTIFIER, separate from backupId; it is passed to every folder thread and
	 * used by getSecretKey for its lookup.
	 */
	private long backupIdentifier;
	public long downloadOperationId;
	public String counter;
	public String directory;
	public String fileName;
	public Long pathId;
	/**
	 * The three counters only ever grow, because their setters add to the value instead of
	 * replacing it.
	 */
	private final AtomicLong totalItems = new AtomicLong(0);
	private final AtomicLong successfulItems = new AtomicLong(0);
	private final AtomicLong failedItems = new AtomicLong(0);
	public WDWorkerThreadPool fileDeleteWorkerThreadPool;
	/**
	 * Per-outcome counts nested under the "NORMAL" key of auditParams, which is what gets written
	 * by updateAuditDetails at the end of doDownload.
	 */
	public JSONObject normalAuditParams = new JSONObject().put("Success", 0).put("Failed", 0).put("Skipped", 0);
	public JSONObject auditParams = new JSONObject().put("NORMAL", normalAuditParams);
	/**
	 * Cache of secret keys keyed by backup identifier, filled lazily by getSecretKey.
	 */
	private Map<Long, String> backupIdentifierVsSecretKeyMap;
	/**
	 * Open storage connections keyed by repository id, added by connectToPath and emptied by
	 * disconnectAllStorages.
	 */
	Map<Long, RepositoryManager> repositoryObjects;
	public JSONObject foldersFilter;
	public JSONObject selectionInfo;
	public Boolean isSingleItemDownload;
	public Boolean fromOperationCont;
	JSONObject repoDetails;
	Long repositoryId;
	Long servicePathId;
	JSONObject nodeDetails;
	RepositoryMapper repositoryMapper;
	NodeConfiguration node;
	public Boolean isEncrypt;
	public String pwdToEncrypt;

	/**
	 * getString, getLong and getBoolean throw JSONException when a key is missing, so JOB_NAME,
	 * ACCOUNT_ID, BACKUP_ID, BACKUP_IDENTIFIER, IS_ENCRYPT, SESSION_ID, FromOperationCont and
	 * DIRECTORY are all required. ENCRYPT_PASSWORD is needed only when encrypting, and COUNTER and
	 * FILE_NAME only for a single-item download.
	 */
	public WDDownloadWorker(JSONObject params) throws Exception
	{
		this.startTime = Calendar.getInstance().getTime();
		
		setInitiator(params.optString("INITIATOR", ""));
		setJobName(params.getString("JOB_NAME"));
		setAccountId(params.getLong("ACCOUNT_ID"));
		
		backupId = params.getLong("BACKUP_ID");
		backupIdentifier = params.getLong("BACKUP_IDENTIFIER");
		isEncrypt = params.getBoolean("IS_ENCRYPT");
		if(isEncrypt){
		 pwdToEncrypt = params.getString("ENCRYPT_PASSWORD");
		}
		setSessionId(params.getString("SESSION_ID"));
		// Identity fields are set before this call because it receives this worker; the id it
		// returns becomes downloadOperationId and getRestoreIdentifier.
		downloadOperationId = WDRestoreUtil.addNewRestoreOperation(this);
		initializeChildrenThreadPool(5);

		fileDeleteWorkerThreadPool = new WDWorkerThreadPool(5);
		repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
		repositoryId = repoDetails.getLong("REPOSITORY_ID");
		nodeDetails = WDBackupUtil.getESRepositoryDetails(backupId);
		servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
		repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
		// Paired with removeOperation, both in doDownload's finally block and when the mapper is
		// swapped after a wait.
		repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.WD_RESTORE);
		this.fromOperationCont = params.getBoolean("FromOperationCont");
		// A continued operation reads its selection from foldersFilter, a new one from
		// SELECTION_INFO. Exactly one of the two is set, and doDownload picks which to read by the
		// same flag.
		if (!fromOperationCont)
		{
			this.isSingleItemDownload = params.optBoolean("isSingleItemDownload");
			if (isSingleItemDownload)
			{
				this.counter = params.getString("COUNTER");
				this.fileName = params.getString("FILE_NAME");
				// When PATH_ID is absent, the OLDFORMAT default path id is used.
				this.pathId = params.optLong("PATH_ID",RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId.longValue());
			}
			this.selectionInfo = params.getJSONObject("SELECTION_INFO");
		}
		else
		{
			this.isSingleItemDownload = false;
			this.foldersFilter = params.getJSONObject("foldersFilter");
		}
		backupIdentifierVsSecretKeyMap = new ConcurrentHashMap<Long, String>();
		this.repositoryObjects = new ConcurrentHashMap<Long, RepositoryManager>();
		this.directory = params.getString("DIRECTORY");
		WDUtil.getLogger().logInfo("WDDownloadWorker::WDDownloadWorker() - accountId: " + getAccountId() + ", backupId: " + backupId);
	}

	/**
	 * isTerminated is set whether the download succeeded or not, since doDownload catches its own
	 * exceptions.
	 */
	@Override
	public void runTask()
	{
		WDUtil.getLogger().logInfo("WDDownloadWorker started...");
		doDownload();
		isTerminated = true;
		WDUtil.getLogger().logInfo("WDDownloadWorker completed...");
	}

	private void doDownload()
	{
		WDUtil.getLogger().logInfo("WDDownloadWorker::doDownload() called..");
		try
		{
			// A terminate call made before the run started makes this throw, so the job goes
			// straight to the catch and the cleanup.
			checkForTermination();
			WDUtil.getLogger().logInfo("WDDownloadWorker::doDownload() started...");
			startPeriodicUpdates();
			JSONArray users;
			// A continuation takes the SELECTED_ITEMS array as is. A new download uses the key
			// names of the USERS object; org.json's names() returns null for an empty object,
			// which fails on length() and ends in terminate.
			if (fromOperationCont)
			{
				users = foldersFilter.getJSONArray("SELECTED_ITEMS");
			}
			else
			{
				users = selectionInfo.getJSONObject("USERS").names();
			}

			JSONObject inputParams = new JSONObject();
			inputParams.put("BACKUP_ID", backupId);
			inputParams.put("BACKUP_IDENTIFIER", backupIdentifier);
			// Starting FROM 1 with SIZE equal to the user count asks for all selected users in one
			// page. INVERT_SELECTION false keeps only the listed users.
			inputParams.put("FROM", 1);
			inputParams.put("SIZE", users.length());
			inputParams.put("FOLDERS_CONFIGURED", WDBackupUtil.getFoldersConfigured(backupId));
			inputParams.put("USERS", users);
			inputParams.put("INVERT_SELECTION", false);
			JSONArray foldersToDownload = WDBackupExplorerServer.getBackedUpFolders(inputParams).getJSONArray("USERS");

			// Since setTotalItems adds, the total gains one per folder returned; for example, 4
			// folders gives a total of 4.
			setTotalItems(foldersToDownload.length());
			String repositoryName = repoDetails.getString("REPOSITORY_NAME");
			WDUtil.getLogger().logInfo("Connecting to repository: " + repositoryName);

			// Wait until the repository node is free, reloading its details if we had to wait
			boolean repositoryQueued = false;
			// Polls every 10000 ms, with no limit, until three things hold: the cluster node is
			// not in use, no SP_REPOSITORY_CHANGE operation runs for this backup, and the node is
			// not starting during product startup.
			while (true)
			{
				if (!ESClusterUtil.isNodeInUse(repositoryMapper) && !repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupId) && !ESUtil.isNodeStartingDuringProductStartup(repositoryId))
				{
					// After a wait the repository may have moved, so all details are reloaded. The
					// WD_RESTORE registration is removed from the old mapper before the new mapper
					// is fetched and registered, so only one mapper holds it.
					if (repositoryQueued)
					{
						repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
						nodeDetails = WDBackupUtil.getESRepositoryDetails(backupId);
						servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
						node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
						nodePath = nodeDetails.getString("REPOSITORY_PATH");
						repositoryId = repoDetails.getLong("REPOSITORY_ID");
						repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.WD_RESTORE);
						repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
						repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.WD_RESTORE);
					}
					JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
					WDUtil.getLogger().logInfo("Repository status : " + DataMaskUtil.maskData(nodeStatus).toString());
					// Only the first status entry is checked; the job continues only if its
					// STATUS_MSG matches the success key, ignoring case. An empty array or any
					// other message throws, which leads to terminate.
					if (nodeStatus.length() == 0 || (nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")))
					{
						throw (new Exception("rmp.exchange.es.connect_repository_failed"));
					}
					break;
				}
				else
				{
					// An interrupt during the sleep throws InterruptedException, which the catch
					// below turns into a termination.
					Thread.sleep(10000);
					repositoryQueued = true;
				}
			}

			if (foldersToDownload.length() > 0)
			{
				WDUtil.getLogger().logInfo("Folders to download: " + foldersToDownload.length());
				for (int i = 0; i < foldersToDownload.length(); i++)
				{
					// Each folder entry must carry USER_UNIQUE_ID, USER_NAME and FOLDER_ID, or the
					// JSON getters throw and end the job.
					JSONObject userInfo = foldersToDownload.getJSONObject(i);
					long userUniqueId = userInfo.getLong("USER_UNIQUE_ID");
					String userName = userInfo.getString("USER_NAME");
					String folderId = userInfo.getString("FOLDER_ID");
					WDFolderDownloadThread WDFolderDownloadThread = new WDFolderDownloadThread(this, backupIdentifier, userUniqueId, userName, folderId);
					addToChildrenThreadPool(WDFolderDownloadThread);
				}
			}
			// Shutdown comes before awaitTermination, so no more tasks are accepted and doDownload
			// returns only after every queued folder thread has ended.
			getChildrenPool().shutdown();
			getChildrenPool().awaitTermination();
		}
		catch (Exception ex)
		{
			// Every failure in the try, including JSON errors and a failed repository status, is
			// recorded through terminate rather than rethrown.
			terminate(ex);
		}
		finally
		{
			try
			{
				// Storages are disconnected and the operation is unregistered on both success and
				// failure. The audit flag is 1 only when no item failed; for example, 3 successes
				// and 1 failure give 0.
				disconnectAllStorages();
				if (repositoryMapper != null)
				{
					repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.WD_RESTORE);
				}
				WDUtil.updateAuditDetails(getAuditPK(), getFailedItems() > 0 ? 0 : 1, auditParams);
			}
			catch (JSONException e)
			{
				terminate(e);
			}
		}
		WDUtil.getLogger().logInfo("WDDownloadWorker::doDownload() completed..");
	}

	@Override
	public void updateRunningStatus()
	{
		// Progress and final-state writes are delegated to WDRestoreUtil, which receives this
		// worker.
		WDRestoreUtil.updateRunningRestoreOperation(this);
	}

	@Override
	public void finishDBUpdate()
	{
		WDRestoreUtil.finishRestoreOperation(this);
	}

	/**
	 * Returns the cached key when present. On a miss it reads SECRET_KEY from the backup details
	 * of this worker's backupIdentifier field and caches it under the requested key. A null key is
	 * stored as an empty string, so later calls hit the cache instead of querying again.
	 */
	public String getSecretKey(long backupIdentifier)
	{
		if (backupIdentifierVsSecretKeyMap.containsKey(backupIdentifier))
		{
			return backupIdentifierVsSecretKeyMap.get(backupIdentifier);
		}
		String secretKey = (String) WDBackupUtil.getBackupDetails(this.backupIdentifier, "SECRET_KEY");
		secretKey = secretKey == null ? "" : secretKey;
		backupIdentifierVsSecretKeyMap.put(backupIdentifier, secretKey);
		return secretKey;

	}

	/**
	 * Synchronized, so callers sharing this worker open at most one connection for the current
	 * repositoryId. A connection is cached only when its status is true; otherwise the storage
	 * message is thrown and nothing is cached, so the next call tries again.
	 */
	public synchronized void connectToPath() throws Exception
	{
		if (!repositoryObjects.containsKey(repositoryId))
		{
			RepositoryManager repositoryObject = new RepositoryManager(repositoryId, RepositoryUtil.getRepositoryType(repositoryId));
			JSONObject storageStatus = repositoryObject.connectToStorage();
			if (storageStatus.getBoolean("status"))
			{
				repositoryObjects.put(repositoryId, repositoryObject);
			}
			else
			{
				throw new Exception(storageStatus.getString("message"));
			}
		}
	}

	private void disconnectAllStorages()
	{
		// Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
		// weakly consistent and do not throw ConcurrentModificationException.
		Iterator<Long> iterator = repositoryObjects.keySet().iterator();
		RepositoryManager tempRepositoryObject = null;
		while (iterator.hasNext())
		{
			Long repositoryId = iterator.next();
			tempRepositoryObject = repositoryObjects.get(repositoryId);
			tempRepositoryObject.disconnectStorage();
			repositoryObjects.remove(repositoryId);
		}
	}

	public long getRestoreIdentifier()
	{
		return downloadOperationId;
	}

	public long getBackupIdentifier()
	{
		return backupIdentifier;
	}

	public long getTotalItems()
	{
		return totalItems.get();
	}

	/**
	 * Despite the name this adds: calling setTotalItems(5) twice gives 10.
	 */
	public void setTotalItems(long items)
	{
		totalItems.addAndGet(items);
	}

	public long getSuccessfulItems()
	{
		return this.successfulItems.get();
	}

	/**
	 * Adds to the running success count; for example, 2 then 3 gives 5.
	 */
	public void setSuccessfulItems(long successfulItems)
	{
		this.successfulItems.addAndGet(successfulItems);
	}

	public long getFailedItems()
	{
		return this.failedItems.get();
	}

	/**
	 * Adds to the running failure count; any value above zero makes the audit record a failure.
	 */
	public void setFailedItems(long failedItems)
	{
		this.failedItems.addAndGet(failedItems);
	}
}
