/*
 * Runs one SharePoint download operation on its own thread. The constructor records the operation
 * and its audit row, reads the request parameters, resolves the repository and Elasticsearch node
 * for the backup job, and registers itself with the repository mapper, the backup job and the
 * tenant. run calls doDownload, which lists the backed-up sites matching sitesFilter and waits for
 * the repository node to be free. It then queues one WebDownloadThread per site, and at the end
 * disconnects storages and writes the final status and audit counts. Success and failure counters,
 * a per-operation secret key cache and a per-path storage connection cache are shared with the
 * code that calls the public helpers.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPConstants.OperationStatus;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWorker extends WorkerThread implements Runnable {
	
	public String nodePath = null;
	public long backupJobId;
	public long backupOperationId;
	public long webId;
	public String sourceListGuid;
	public long downloadOperationId;
	public String counter;
	public String spData3IndexName;
	public JSONObject selectedItems;
	public JSONObject unselectedItems;
	public BackupJob backupJob;
	public SPTenant spTenant;
	public String directory;
	public String fileName;
	public Long pathId;
	public long successfulItemsCount;
	public long failedItemsCount;
	public WorkerThreadPool downloadWorkerThreadPool;
	public WorkerThreadPool fileDeleteWorkerThreadPool;
	/**
	 * normalAuditParams is nested under the NORMAL key of auditParams, so the puts in doDownload's
	 * finally block change what auditParams sends to the audit handler.
	 */
	public JSONObject normalAuditParams = new JSONObject().put("Success", 0).put("Failed", 0).put("Skipped", 0);
	public JSONObject auditParams = new JSONObject().put("NORMAL", normalAuditParams);
	public Long auditPK = null;
	private Map<Long,String> backupOperationIdVsSecretKeyMap;
	Map<Long, RepositoryManager> pathIdVsRepositoryObj;
	public boolean isMultiItemDownload;
	public JSONObject sitesFilter;
	
	public Boolean isSingleItemDownload;
	JSONObject repoDetails;
	Long repositoryId;
	Long servicePathId;
	JSONObject nodeDetails;
	RepositoryMapper repositoryMapper;
	NodeConfiguration node;
	public Boolean isEncrypt;
	public String pwdToEncrypt;
	
	
	/**
	 * Creates the operation and audit records before anything else, so downloadOperationId and
	 * auditPK exist for every later status update. The two pools are built only after the thread
	 * count has been set.
	 */
	public DownloadWorker(JSONObject params, String initiator) throws Exception {
		this.startTime = Calendar.getInstance().getTime();
		JSONObject retObj = SPRestoreUtil.populateRestoreOperation(params, initiator, startTime, SPConstants.SPOperationType.DOWNLOAD);
        this.transferredItemsCount = new AtomicLong(0L);
        this.downloadOperationId = retObj.getLong("restoreId");
        this.auditPK = retObj.getLong("auditPK");
        
        SPConstants.setSharePointThreadsCount(SPConstants.ThreadType.DOWNLOAD_THREAD);
        
        downloadWorkerThreadPool = new WorkerThreadPool(SPConstants.WEB_DOWNLOAD_THREAD_POOL_COUNT);
        fileDeleteWorkerThreadPool = new WorkerThreadPool(SPConstants.COMMON_WORKER_THREAD_POOL_COUNT);
            
        this.jobName = params.getString("JOB_NAME");
        this.spAccountId = params.getLong("SP_ACCOUNT_ID");
        this.totalSitesCount = 1L;
        this.backupJobId = params.getLong("BACKUP_JOB_ID");
        this.backupOperationId = params.getLong("BACKUP_OPERATION_ID");
        this.initiator = initiator;
        this.successfulItemsCount = 0;
        this.failedItemsCount = 0;
        // The wildcard pattern covers every index for this backup job; for backupJobId 42 it is
        // spdata_3_42_*.
        this.spData3IndexName = "spdata_3_" + this.backupJobId + "_*";
        this.isEncrypt = params.getBoolean("IS_ENCRYPT") ;
        if(isEncrypt){
        	this.pwdToEncrypt = params.getString("ENCRYPT_PASSWORD");
        }
        
        repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
        this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
        nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
        this.servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
        repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
        node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
        // This registration as SP_RESTORE is removed in doDownload, either when the mapper is
        // swapped after waiting or in the finally block.
        repositoryMapper.registerOperation(this.backupJobId, RepositoryMapper.Modules.SP_RESTORE);
        
        if(!params.getBoolean("FromOperationCont")){
        	this.selectedItems = new JSONObject(params.getString("SELECTED_ITEMS"));
        	this.unselectedItems = new JSONObject(params.getString("UNSELECTED_ITEMS"));
        	// The download counts as multi-item when either the selected or the unselected object
        	// holds at least one key.
        	this.isMultiItemDownload = selectedItems.length() != 0 || unselectedItems.length() != 0;
        	this.isSingleItemDownload = params.getBoolean("isSingleItemDownload");
        	if(isSingleItemDownload) {
        		this.counter = params.getString("COUNTER");
        		this.fileName = params.getString("FILE_NAME");
        		// A missing PATH_ID falls back to the OLDFORMAT path id. doDownload uses that
        		// value to detect an old-format counter and rebuild it.
        		this.pathId = params.optLong("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId.longValue());
        	}
        	this.webId = params.getLong("WEB_ID");
        	this.sourceListGuid = params.getString("LIST_ID");
        	// Limits the site lookup to the one web of this backup job and leaves nothing
        	// unselected.
        	this.sitesFilter = new JSONObject()
					.put("selectedSites",new JSONArray().put(new JSONObject().put("siteId", this.webId).put("backupId", this.backupJobId)))
					.put("unselected", new JSONArray());
        }
        else{
        	// On a continued operation the site filter comes from the request, and counter,
        	// fileName, pathId, webId and sourceListGuid stay unset, because the single-item paths
        	// are disabled.
        	this.isSingleItemDownload = false;
        	this.isMultiItemDownload = false;
        	this.sitesFilter = params.getJSONObject("sitesFilter");
        }
        this.backupOperationIdVsSecretKeyMap = new ConcurrentHashMap<>();
        pathIdVsRepositoryObj = new ConcurrentHashMap<>();
        this.directory = params.getString("DIRECTORY");
        this.backupJob = BackupJobManager.getCollectionManager().getBackupObject(backupJobId);
		this.spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		this.backupJob.registerOperation(this);
		this.spTenant.registerOperation(this);
		LogWriter.sharepoint.info("DownloadWorker::DownloadWorker() - spAccountId: "+spAccountId+", backupJobId: "+backupJobId );
	}
	
	@Override
	public void run() {
		LogWriter.sharepoint.info("DownloadWorker started...");
		doDownload();
		this.isTerminated = true;
		this.backupJob.unRegisterOperation(this);
		this.spTenant.unRegisterOperation(this);
		LogWriter.sharepoint.info("DownloadWorker completed...");
	}
	
	/**
	 * Any exception, including termination or a failed node check, sets the status to FAILED. The
	 * finally block still releases the repository registration and storages and reports the
	 * counts.
	 */
	private void doDownload() {
		LogWriter.sharepoint.info("DownloadWorker::doDownload() called..");
		OperationStatus operationStatus = OperationStatus.SUCCESS;
		try {
			this.checkForTermination();
			LogWriter.sharepoint.info("DownloadWorker::doDownload() started...");
			JSONArray sitesToDownload;
			JSONObject inputParams = new JSONObject()
					.put("backupJobId", this.backupJobId)
					.put("backupOperationId", this.backupOperationId)
					.put("doNotApplyRange", true).put("sitesFilter", this.sitesFilter)
					.put("type", -1);
			JSONObject payloadObj = SPBackupUtil.getBackedUpSitesByBackupJob(inputParams, null, true);
			sitesToDownload = payloadObj.getJSONArray("SITES");	
			// At this point transferredItemsCount counts sites. updateTotalItemsCount publishes
			// that number as a RUNNING status.
			this.transferredItemsCount.addAndGet(sitesToDownload.length());
		    updateTotalItemsCount();
			
			String repositoryName=repoDetails.getString("REPOSITORY_NAME");
			LogWriter.sharepoint.info("Connecting to repository: " + repositoryName);
			
			boolean isQueue = false;
			JSONArray nodeStatus;
			// Wait until the repository node is free, reloading its details if we had to wait
			while (true) {
				this.checkForTermination();
				// Goes ahead only when the node is not in use by the cluster, not held by a
				// repository change for this job, and not starting during product startup.
				// Otherwise it sleeps 10 seconds and tries again.
				if (!(ESClusterUtil.isNodeInUse(repositoryMapper) || (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, this.backupJobId)) || (ESUtil.isNodeStartingDuringProductStartup(repositoryId)))) {
					// isQueue is true only after at least one sleep, and repository and node
					// details may have changed while waiting. So they are reloaded, and the
					// SP_RESTORE registration moves from the old mapper to the new one. nodePath
					// is assigned only on this path.
					if (isQueue) {
						repoDetails = SPBackupServer.getRepositoryDetails(this.backupJobId);
						nodeDetails = SPBackupServer.getESRepositoryDetails(this.backupJobId);
						this.servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
						node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
						this.nodePath=nodeDetails.getString("REPOSITORY_PATH");
						repositoryId=repoDetails.getLong("REPOSITORY_ID");
						repositoryMapper.removeOperation(this.backupJobId, RepositoryMapper.Modules.SP_RESTORE);
						repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
	                    repositoryMapper.registerOperation(this.backupJobId, RepositoryMapper.Modules.SP_RESTORE);
					}
					nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
					LogWriter.sharepoint.info("Repository status : " + DataMaskUtil.maskData(nodeStatus).toString());
					
					// Leaves the loop only when the first node entry reports the success message
					// key. An empty array or any other message throws and fails the whole
					// operation.
					if (nodeStatus.length() != 0 && (nodeStatus.length() <= 0 || nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
						break;
					} else {
						throw new Exception(StepMessage.CONNECTING_REPOSITORY_FAILED.message);
					}
				} else {
					Thread.sleep(10000);
				}
				isQueue = true;
			}
			List<Long> webIdsQueue = new ArrayList<>();
			if(sitesToDownload.length()>0){
				LogWriter.sharepoint.info("Sites to download: " + sitesToDownload.length());
				for(int index=0; index < sitesToDownload.length(); index++)
				{
					JSONObject siteInfo=sitesToDownload.getJSONObject(index);
					long siteId = siteInfo.getLong("SITE_ID");
					long siteCollId = siteInfo.getLong("SITE_COLLECTION_ID");
					String siteTitle = siteInfo.getString("TITLE");
					String siteUrl = siteInfo.getString("SITE_URL");
					// For a single old-format item, the first site turns the stored counter into a
					// full file path and switches pathId to the service path id. Later sites no
					// longer match unless servicePathId equals the old-format id.
					if(this.isSingleItemDownload && this.pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId) == 0) {
						this.counter = SPBackupUtil.buildSPFilePath(backupJobId, siteCollId, siteId, this.counter);
						this.pathId = this.servicePathId;
					} 
					WebDownloadThread webDownloadThread = new WebDownloadThread(this, this.backupOperationId, siteCollId, siteId, siteTitle, siteUrl);
					this.downloadWorkerThreadPool.runTask(webDownloadThread);
				}
			}
			// Shuts down the site pool, waiting on the queued WebDownloadThread tasks, before the
			// finally block reads the counters.
			downloadWorkerThreadPool.terminateAndAwaitTermination();
		} catch (Exception ex) {
			operationStatus = OperationStatus.FAILED;
		} finally {
			try {
				if (repositoryMapper != null) {
					repositoryMapper.removeOperation(this.backupJobId, RepositoryMapper.Modules.SP_RESTORE);
					disconnectAllStorages();
				}
				
				// The reported failure count is derived, not taken from failedItemsCount: with 5
				// transferred and 3 successful, 2 are reported failed and 0 skipped.
				SPRestoreUtil.updateRestoreStatus(downloadOperationId, operationStatus, this.transferredItemsCount.get(),
						this.successfulItemsCount, this.transferredItemsCount.get() - this.successfulItemsCount, 0);
				normalAuditParams.put("Success", this.successfulItemsCount).put("Failed", this.transferredItemsCount.get() - this.successfulItemsCount).put("Skipped", 0);
				// The audit is marked Failed only for a FAILED status; otherwise it is marked
				// Completed.
				RMPAuditHandler.updateAuditDetails(this.auditPK, operationStatus == SPConstants.OperationStatus.FAILED? "Failed" : "Completed",
						this.auditParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LogWriter.sharepoint.info("DownloadWorker::doDownload() completed..");
	}
	/**
	 * Publishes the running total with zero success and failure counts. It is used once the site
	 * count is known.
	 */
	public void updateTotalItemsCount() {
		SPRestoreUtil.updateRestoreStatus(this.downloadOperationId, OperationStatus.RUNNING, this.transferredItemsCount.get(), 0, 0, 0);
	}
	/**
	 * The increment is not synchronized or atomic. The full counts are written as RUNNING after
	 * each item.
	 */
	public void updateSuccessfullItemsCount() {
		this.successfulItemsCount = this.successfulItemsCount + 1;
		SPRestoreUtil.updateRestoreStatus(this.downloadOperationId, OperationStatus.RUNNING, this.transferredItemsCount.get(), this.successfulItemsCount, this.failedItemsCount, 0);
	}
	
	public void updateFailedItemsCount() {
		this.failedItemsCount = this.failedItemsCount + 1;
		SPRestoreUtil.updateRestoreStatus(this.downloadOperationId, OperationStatus.RUNNING, this.transferredItemsCount.get(), this.successfulItemsCount, this.failedItemsCount, 0);
	}
	
	/**
	 * Caches the key per backup operation id, so each id reaches SPBackupServer once. A null key
	 * is stored and returned as an empty string, which also stops later lookups for that id from
	 * querying again.
	 */
	public String getSecretKey(long backupOperationId)
	{
		if(backupOperationIdVsSecretKeyMap.containsKey(backupOperationId))
		{
			return backupOperationIdVsSecretKeyMap.get(backupOperationId);
		}
		else
		{
			String secretKey = SPBackupServer.getSecretKeyByBackupOperation(backupOperationId);
			secretKey = secretKey==null?"":secretKey;
			backupOperationIdVsSecretKeyMap.put(backupOperationId, secretKey);
			return secretKey;
		}
	}

	/**
	 * Synchronized so that one RepositoryManager is created and connected per path id. If
	 * connectToStorage reports a false status, it throws with that message and caches nothing, so
	 * a later call for the same path tries again.
	 */
	public synchronized void connectToPath(Long pathId) throws Exception {
	    if (!pathIdVsRepositoryObj.containsKey(pathId)) {
	        RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"),
	                repoDetails.getInt("REPOSITORY_TYPE"), pathId);
	        JSONObject storageStatus = repositoryManager.connectToStorage();
	        if (!storageStatus.getBoolean("status")) {
	            throw new Exception(storageStatus.getString("message"));
	        }
	        pathIdVsRepositoryObj.put(pathId, repositoryManager);
	    }
	}

	 /**
	  * Disconnects every cached storage but leaves the map entries in place.
	  */
	 private void disconnectAllStorages() {
	        Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
	        RepositoryManager repositoryObj = null;
	        while (pathIds.hasNext()) {
	            repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
	            repositoryObj.disconnectStorage();
	        }
	 }
	
	@Override
	public void terminate(String errorMessage) {
		LogWriter.sharepoint.info("Terminate of DownloadWorker called...");
		super.terminate(errorMessage);
		if(this.downloadWorkerThreadPool!=null && !this.downloadWorkerThreadPool.isTerminated())
		{
			this.downloadWorkerThreadPool.terminate(true, true, true, this.terminationReason);	
		}
		try{
			while(!this.isTerminated)
			{
				Thread.sleep(2000);
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe(
					"Exception in DownloadWorker terminate: " + LogWriter.getStackTrace(ex));
		}
		LogWriter.sharepoint.info("Terminate of DownloadWorker finished execution...");
	}

}
