/*
 * Runs one backup operation for a configured job. The first constructor records a new operation
 * and loads the account credentials and the repository and ES node details. run() takes the job
 * lock and calls doBackup(), which waits for the repository, checks the ES node, the index
 * document counts and free space, and connects to the organization. It then backs up each distinct
 * site collection in a thread pool, followed by each web whose collection did not fail. Pool
 * threads report back through addFailedEvent, the transfer counters and connectToPath, which share
 * the failure lists, atomic totals and path connection map. Finished runs persist their status,
 * and throttled runs are queued again.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DataMaskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as spAccountId, jobName, startTime, initiator, totalSitesCount,
 * transferredItemsCount, isTerminated and errorMsg are assigned but not declared here, so they
 * come from WorkerThread.
 */
public class BackupWorker extends WorkerThread implements Runnable {

	public BackupJob backupJob;
	/**
	 * backupJobId identifies the configured job, while backupOperationId identifies the single run
	 * created in the constructor.
	 */
	public long backupOperationId, backupJobId;
	public JSONObject accountCredentials;
	public WorkerThreadPool webBackupThreadPool;
	/**
	 * Filled by addFailedEvent from pool threads; the site collection list also decides which webs
	 * are skipped in the second pass.
	 */
	public List<Long> backupFailedSiteCollectionIds, backupFailedWebIds;
	public NodeConfiguration node;

	public RepositoryMapper repositoryMapper;
	public RepositoryMapper metaRepositoryMapper = null;
	public JSONObject repoDetails;
	public RepositoryManager repoObj = null;
	public JSONObject nodeDetails;
	public long repositoryId;
	/**
	 * Computed from the job and startTime at the start of doBackup; the string form is empty when
	 * no retention date applies.
	 */
	public Date retentionDateToCheck;
	public String retentionDateToCheckStr;
	public SPConstants.BackupJobStatus backupJobStatus;
	/**
	 * Atomic because pool threads add to it concurrently through updateTransferredSize and
	 * updateTransferredCountAndSize.
	 */
	public AtomicLong transferredSize;
	/**
	 * Holds the stored operation stats, read for SUCCESSFUL_SITES_COUNT, WARNING_SITES_COUNT and
	 * FAILED_SITES_COUNT in doBackup's finally block.
	 */
	public JSONObject completedInfo;
	public String secretKey;
	public Long auditPK;

	/**
	 * Built with a wildcard pattern for the job, so each dumper covers every version of its index,
	 * including one created by a rollover in doBackup.
	 */
	public SPESDumper data1Dumper, data3Dumper;
	public String data1IndexName;
	public String data3IndexName;
	
	private SPTenant spTenant;
	/**
	 * Caches secret keys per backup operation; a ConcurrentHashMap because pool threads call
	 * getSecretKeyByBackupOperationId.
	 */
	private Map<Long, String> backupOperationIdVsSecretKeyMap;
	/**
	 * Read in run()'s finally block to decide whether the job is queued again.
	 */
	public boolean isFailedByThrottling;
	public int retryCount;
	/**
	 * One connected RepositoryManager per storage path id, added by connectToPath and disconnected
	 * by disconnectAllPaths at the end of doBackup.
	 */
	Map<Long, RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<Long, RepositoryManager>();

	/**
	 * Builds a worker that can run: it creates the operation record right away, so an operation id
	 * exists before the job lock is taken, and it registers with the tenant, which run() undoes in
	 * its finally block.
	 */
	public BackupWorker(long spAccountId, String initiator, BackupJob backupJob, Long auditPK, String backupJobName, int retryCount) throws Exception {

		this.spAccountId = spAccountId;
		this.jobName = backupJobName;
		this.backupJob = backupJob;
		this.backupJobId = backupJob.backupJobId;
		this.startTime = Calendar.getInstance().getTime();
		this.initiator = initiator;
		this.totalSitesCount = 0L;
		this.accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);

		this.backupOperationId = SPBackupUtil.populateBackupOperation(backupJobId, initiator, startTime);

		// Runs before the pool is created from WEB_BACKUP_THREAD_POOL_COUNT.
		SPConstants.setSharePointThreadsCount(SPConstants.ThreadType.WEB_THREAD);
		this.webBackupThreadPool = new WorkerThreadPool(SPConstants.WEB_BACKUP_THREAD_POOL_COUNT);
		this.backupFailedSiteCollectionIds = new ArrayList<Long>();
		this.backupFailedWebIds = new ArrayList<Long>();
		this.transferredSize = new AtomicLong(0);
		this.transferredItemsCount = new AtomicLong(0);

		// Repository details are read once here and read again in doBackup if the run had to wait
		// in the queue.
		this.repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
		this.repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
		this.nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
		this.secretKey = SPBackupServer.getSecretKeyByBackupJob(backupJobId);
		this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));

		this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
		this.node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
		this.auditPK = auditPK;
		this.isFailedByThrottling = false;
		this.retryCount = retryCount;
		
		// The data3 index takes its version from type 3, and the data1 index takes its version
		// from type 2; doBackup updates the same types when it rolls an index over.
		this.data3IndexName = "spdata_3_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
		this.data1IndexName = "spdata_1_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 2);
		
		spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		spTenant.registerOperation(this);
		// Registers this worker under the BACKUP operation type, keyed by the new operation id.
		super.initialize(SPConstants.SPOperationType.BACKUP, backupOperationId);
		backupOperationIdVsSecretKeyMap = new ConcurrentHashMap<Long, String>();
		LogWriter.sharepoint.info("BackupWorker::BackupWorker() - BackupJobId = " + backupJobId + ", BackupOperationId=" + backupOperationId + ", BackupStartTime = " + startTime);
	}

	/**
	 * Rebuilds a record of an operation already stored and marks it INTERRUPTED, loading its site
	 * total and stats. It leaves backupJob, spTenant and the thread pool unset, and run()
	 * dereferences backupJob and spTenant, so this form only describes a past operation.
	 */
	public BackupWorker(long backupJobId, Long bOId, String startTime, String intiator, Long backupItemsCount, Long transferredSize, Long spAccountId, String backupJobName) {

		this.jobName = backupJobName;
		this.backupJobId = backupJobId;
		this.backupOperationId = bOId;
		// Uses the legacy Date(String) parser, so startTime must be in a format that parser
		// accepts.
		this.startTime = new Date(startTime);
		this.initiator = intiator;
		this.transferredSize = new AtomicLong(transferredSize);
		this.transferredItemsCount = new AtomicLong(backupItemsCount);
		this.totalSitesCount = SPBackupUtil.getTotalSitesCount(backupOperationId);
		this.spAccountId = spAccountId;
		this.backupJobStatus = SPConstants.BackupJobStatus.INTERRUPTED;
		this.completedInfo = SPBackupUtil.getBackupOperationStats(backupOperationId);
	}

	/**
	 * Runs doBackup only when acquireBackupJobLock succeeds, and clears the job's temporary files
	 * first. Exceptions are logged instead of thrown, so the finally block always gets to mark
	 * termination, release the lock and unregister.
	 */
	@Override
	public void run() {
		LogWriter.sharepoint.info("BackupJob (" + backupJobId + "-" + backupOperationId + "): BackupWorker::run()");
		try {
			LogWriter.sharepoint.info("Waiting for Job Lock");
			if (backupJob.acquireBackupJobLock()) {
				SPConfigurationServer.deleteAllTemporaryFilesForSharepoint(backupJobId);
				LogWriter.sharepoint.info("Acquired Job Lock");
				this.doBackup();
				LogWriter.sharepoint.info("BackupJob (" + backupJobId + "-" + backupOperationId + "): Backup has been completed");
			}
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in BackupWorker::run() - " + LogWriter.getStackTrace(e));
		} finally {
			// Set first, so a terminate() call that is polling this flag can return.
			isTerminated = true;
			backupJob.releaseBackupJobLock();
			spTenant.unRegisterOperation(this);
			// Throttled runs are retried up to two times after a 15 minute pause
			if(retryCount < 2 && isFailedByThrottling) {
				try {
	        		Thread.sleep(900000L);
					// The sleep blocks this pool thread. The new worker goes through the full
					// constructor, so each retry creates a new operation record, and retryCount +
					// 1 limits the chain.
					SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new BackupWorker(spAccountId, initiator, backupJob, auditPK, jobName, retryCount + 1));
	        	} catch (Exception e) {
	        		LogWriter.sharepoint.severe("Exception in BackupWorker::run() - " + LogWriter.getStackTrace(e));
	        	}
			}
		}
	}

	/**
	 * Moves the run through its steps (start, repository, organization, sites) and records each
	 * one. Every failure becomes an exception handled by the catch block, which sets the final
	 * status. The finally block then attempts to persist stats, release the repository and paths,
	 * update the audit record and send the notification.
	 */
	public void doBackup() {

		LogWriter.sharepoint.info("BackupJob (" + backupJobId + "-" + backupOperationId + "): BackupWorker::doBackup()");
		// Counts webs that were never queued because their site collection failed; they are added
		// to the failed count saved for the operation.
		int skippedWebsCount = 0;
		// Stays true until every web task has been queued, and selects
		// FAILED_BEFORE_SITE_ENUMERATION rather than FAILED in the catch block.
		boolean failedBeforeSiteEnumeration = true;
		// Guards repoObj.disconnectStorage in the finally block, so a storage that never connected
		// is not disconnected.
		boolean isRepositoryConnectionEstablished = false;
		backupJobStatus = SPConstants.BackupJobStatus.RUNNING;
		
		// Paired with removeOperation in the finally block; if the repository changes while
		// queued, the registration moves to the new mapper.
		repositoryMapper.registerOperation(backupJobId, RepositoryMapper.Modules.SP_BACKUP);
		try {

			this.checkForTermination();
			this.retentionDateToCheck = SPBackupUtil.getRetentionDate(backupJobId, startTime);

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			this.retentionDateToCheckStr = (retentionDateToCheck == null) ? "" : dateFormat.format(retentionDateToCheck);

			SPBackupUtil.updateLastRunTime(backupJobId, startTime);
			SPBackupUtil.updateLastRunStatus(backupJobId, backupJobStatus.getId());
			SPBackupUtil.updateBackupOperationStatus(backupOperationId, backupJobStatus.getId());
			SPBackupUtil.updateAuditOperationStatus(auditPK, backupOperationId, null);

			addSuccessStep(StepTitle.BACKUP_JOB_STARTED);

			String repositoryName = repoDetails.getString("REPOSITORY_NAME");

			LogWriter.sharepoint.info("Connecting to repository: " + repositoryName);
			addRunningStep(StepTitle.CONNECTING_REPOSITORY, repositoryName);

			boolean repositoryQueued = false;
			// Polls every 10 seconds while the ES node is busy, a repository change holds the node
			// for this job, or the node is still starting. Each pass checks for termination and
			// shows the queued step.
			while(ESClusterUtil.isNodeInUse(repositoryMapper) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupJobId)
					|| ESUtil.isNodeStartingDuringProductStartup(nodeDetails.getLong("REPOSITORY_ID"))) {
				this.checkForTermination();
				repositoryQueued = true;
				updateRunningStep(StepTitle.CONNECTING_REPOSITORY_QUEUED, StepMessage.REPOSITORY_IN_USE.getJSONArray(repositoryName), repositoryName);
				Thread.sleep(10000L);
			}
			
			// The repository may have changed while the run waited, so details are read again. The
			// registration is removed from the old mapper and added to the new one, so the
			// removeOperation call in the finally block hits the mapper actually in use.
			if (repositoryQueued) {
				// Refresh repository details after waiting in the queue
				this.repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
				this.nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
				
				repositoryName = repoDetails.getString("REPOSITORY_NAME"); // Updating repository Name and id.
				this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
				
				repositoryMapper.removeOperation(backupJobId, RepositoryMapper.Modules.SP_BACKUP);
				this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
				this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				this.repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
				
				this.repositoryMapper.registerOperation(backupJobId, RepositoryMapper.Modules.SP_BACKUP);
				
				updateRunningStep(StepTitle.CONNECTING_REPOSITORY, new JSONArray(), repositoryName);
			}

			JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");

			// A null count means the index could not be queried, and the check below treats that
			// as a failed metadata repository connection.
			Long data1IndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(data1IndexName);
			Long data3IndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(data3IndexName);

			// Verify the ES node is reachable and both indices respond
	        LogWriter.sharepoint.info("ES Repository status : " + DataMaskUtil.maskData(nodeStatus).toString());
	        // Fails when there is no node entry, when the first node's STATUS_MSG is not the
	        // success key, or when either index count is null.
	        if(nodeStatus.length() == 0 || (nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) 
	        		|| data1IndexDocsCount == null || data3IndexDocsCount == null) {
	        	throw new Exception(StepMessage.CONNECTING_METAREPOSITORY_FAILED.message);
	        }
			
			JSONObject repoStatus = this.repoObj.connectToStorage();
			// When metastatus is missing it defaults to true, so only an explicit false fails the
			// metadata repository.
			if (repoStatus.getBoolean("status")) {
				// successfully connected to repo			
				if(!repoStatus.optBoolean("metastatus", true)) {

					LogWriter.sharepoint.severe("Connecting to metadata repository " + this.nodeDetails.getString("REPOSITORY_NAME") + " failed - " + repoStatus.toString());
					isRepositoryConnectionEstablished = false;
					throw new Exception(StepMessage.CONNECTING_METAREPOSITORY_FAILED.message);
				}
				isRepositoryConnectionEstablished = true;
			} else {

				LogWriter.sharepoint.severe("Connecting to repository " + repositoryName + " failed - " + repoStatus.toString());
				isRepositoryConnectionEstablished = false;
				throw new Exception(StepMessage.CONNECTING_REPOSITORY_FAILED.message);
			}
			updateStepToSuccess(); // connecting repository step
			
			// These exceptions have no message, so the catch block does not call
			// updateStepToFailed and the failed step added here stays as the visible cause.
			boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
			if (!isFreeSpaceAvailable) {
				this.addFailedStep(StepTitle.INSUFFICIENT_STORAGE_SPACE, StepMessage.DISK_FREE_SPACE.getJSONArray().put(ESConstants.esWatermarkLow).put(nodeDetails.getString("REPOSITORY_NAME")));
				throw new Exception();
			}

			JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
			LogWriter.sharepoint.info("Repository status : " + repositoryStatus.toString());

			boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
			if (!isSpaceAvailable) {
				this.addFailedStep(StepTitle.INSUFFICIENT_STORAGE_SPACE, StepMessage.REPO_DISK_FREE_SPACE.getJSONArray().put(ESConstants.esWatermarkLow).put(repoDetails.getString("REPOSITORY_NAME")));
				throw new Exception();
			}
			
			// Called before any writing to the ES node's indices.
			ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));
			ArrayList<String> inactiveDataPaths = repoObj.getInactiveDataPaths();
			
			// Move to a new index version when the current one lies on an inactive path or holds too many documents
			ArrayList<String> data1IndexDataPath = ESIndexer.getShardsDataPaths(data1IndexName);
			// Rolls over to a new data1 version when the first shard path is inactive or the count
			// exceeds 5,000,000. For example, 5,000,001 documents bump the version and rebuild the
			// name, while exactly 5,000,000 keeps the current index.
			if((data1IndexDataPath.size() > 0 && inactiveDataPaths.contains(data1IndexDataPath.get(0))) || data1IndexDocsCount > 5000000L) {
				ESIndexUtil.updateIndexVersionId(backupJobId, 2);
				data1IndexName = "spdata_1_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 2);
			}

			ArrayList<String> data3IndexDataPath = ESIndexer.getShardsDataPaths(data3IndexName);
			if((data3IndexDataPath.size() > 0 && inactiveDataPaths.contains(data3IndexDataPath.get(0))) || data3IndexDocsCount > 5000000L) {
				ESIndexUtil.updateIndexVersionId(backupJobId, 3);
				data3IndexName = "spdata_3_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
			}
			
			LogWriter.sharepoint.info("Index1 chosen: " + data1IndexName + ", Index3 chosen: " + data3IndexName + ", Retention date = " + retentionDateToCheckStr);
			data1Dumper = new SPESDumper("spdata_1_" + backupJobId + "_*");
			data3Dumper = new SPESDumper("spdata_3_" + backupJobId + "_*");

			LogWriter.sharepoint.info("Connecting to organization..");
			addRunningStep(StepTitle.CONNECTING_ORGANIZATION, accountCredentials.getString("TENANT_NAME"));

			String clientId = accountCredentials.getString("CLIENT_ID");
			// The certificate path is built with backslash separators under a folder named after
			// the client id.
			accountCredentials.put("PFX_PATH", ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx");

			accountCredentials.put("CERT_PASSWORD", SPConfigurationServer.getPfxPasswordUsingSPAccountId(spAccountId));
			String certThumbPrint = SPConfigurationServer.getCertThumbPrintUsingSPAccountId(spAccountId);
			// The thumbprint returned by isPFXFileLoaded replaces the stored one before it goes
			// into the credentials used by testConnection.
			certThumbPrint = SPConfigurationServer.isPFXFileLoaded(spAccountId, clientId, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + clientId + "\\" + "azureapp.pfx", SPConfigurationServer.getPfxPasswordUsingSPAccountId(spAccountId), certThumbPrint);

			accountCredentials.put("CERT_THUMBPRINT", certThumbPrint);
			// An exception here leaves CONNECTING_ORGANIZATION running, and the catch block marks
			// it failed with the exception's message.
			SPManagedNative.testConnection(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), true);

			updateStepToSuccess();
			LogWriter.sharepoint.info("Connecting to organization successful..");

			// Enumerating sites (site collections)
			addRunningStep(StepTitle.ENUMERATING_SITES);

			JSONArray websConfiguredForBackup = SPBackupServer.getConfiguredSites(backupJobId);
			// totalSitesCount counts configured webs, not distinct site collections.
			this.totalSitesCount = (long) websConfiguredForBackup.length();
			LogWriter.sharepoint.info("Webs configured for backup: " + websConfiguredForBackup.length());

			if (websConfiguredForBackup.length() != 0) {
				
				updateStepToSuccessWithArgs(Integer.toString(websConfiguredForBackup.length()));
				
				// Site collections are backed up first, and that pool is awaited before any web is
				// queued, so backupFailedSiteCollectionIds is complete before the web filter below
				// reads it.
				JSONArray distinctSiteCollectionsDetails = getDistinctSiteCollectionsDetails(websConfiguredForBackup);
				LogWriter.sharepoint.info("Site Collections enumerated for backup: " + distinctSiteCollectionsDetails.length());

				for (int index = 0; index < distinctSiteCollectionsDetails.length(); index++) {
					
					JSONObject distinctSiteCollectionDetails = distinctSiteCollectionsDetails.getJSONObject(index);
					SiteBackupThread siteBackupThread = new SiteBackupThread(this, distinctSiteCollectionDetails);
					webBackupThreadPool.runTask(siteBackupThread);
				}
				webBackupThreadPool.terminateAndAwaitTermination();

				this.checkForTermination();
				// A new pool is needed because terminateAndAwaitTermination has already ended the
				// previous one.
				this.webBackupThreadPool = new WorkerThreadPool(SPConstants.WEB_BACKUP_THREAD_POOL_COUNT);
				for (int index = 0; index < websConfiguredForBackup.length(); index++) {
					
					JSONObject webDetails = websConfiguredForBackup.getJSONObject(index);
					// For example, if site collection 7 failed and two configured webs belong to
					// it, both are skipped and skippedWebsCount ends at 2.
					if (!backupFailedSiteCollectionIds.contains(webDetails.getLong("SITE_COLLECTION_ID"))) {
						
						WebBackupThread webBackupThread = new WebBackupThread(this, webDetails);
						webBackupThreadPool.runTask(webBackupThread);
					} else {
						++skippedWebsCount;
						LogWriter.sharepoint.warning("Backup skipped for Web: " + webDetails.getString("SITE_URL") + " as its Site Collection's backup is failed");
					}
				}
				failedBeforeSiteEnumeration = false;

				webBackupThreadPool.terminateAndAwaitTermination();

				// Any failed web or collection removes its change-token entries and throws without
				// a message, so the status becomes FAILED and no step is overwritten.
				if (backupFailedWebIds.size() > 0 || backupFailedSiteCollectionIds.size() > 0) {

					SPBackupUtil.deleteListObjectTypeEntryInSPChangeTokens(backupJobId, false, backupFailedWebIds, backupFailedSiteCollectionIds);
					LogWriter.sharepoint.severe("Backup Job has some failures, WebIds: " + backupFailedWebIds.toString() + ", SiteCollectionIds: " 
							+ backupFailedSiteCollectionIds.toString());
					throw new Exception();
				}
				// COMPLETED is set before the last termination check, and the catch block replaces
				// it if that check throws.
				backupJobStatus = SPConstants.BackupJobStatus.COMPLETED;
				this.checkForTermination();

			} else {
				throw new Exception("No sites available for backup");
			}
		} catch (Throwable t) {

			LogWriter.sharepoint.severe("Exception in BackupWorker::doBackup() - " + LogWriter.getStackTrace(t));

			// The raw message is kept in errorMsg even when it is null.
			errorMsg = t.getMessage();
			if (t.getMessage() != null) {
				updateStepToFailed(t.getMessage());
			}
			backupJobStatus = failedBeforeSiteEnumeration ? SPConstants.BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION : SPConstants.BackupJobStatus.FAILED;
		} finally {
			
			try {
				// Stats are reloaded here, so the counts saved below reflect what the site and web
				// threads wrote.
				this.completedInfo = SPBackupUtil.getBackupOperationStats(backupOperationId);
				repositoryMapper.removeOperation(backupJobId, RepositoryMapper.Modules.SP_BACKUP);

				if (isRepositoryConnectionEstablished) {

					repoObj.disconnectStorage();
				}
				
				disconnectAllPaths();
				SPBackupUtil.updateLastRunStatus(backupJobId, backupJobStatus.getId());
				SPBackupUtil.updateBackupOperationStatus(backupOperationId, backupJobStatus.getId());
				// Counts, totals and site outcomes are written in one call; the failed figure adds
				// skippedWebsCount to the stored FAILED_SITES_COUNT.
				SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get(), completedInfo.getInt("SUCCESSFUL_SITES_COUNT"),
						completedInfo.getInt("WARNING_SITES_COUNT"), completedInfo.getInt("FAILED_SITES_COUNT") + skippedWebsCount);
				// Compares only the stored FAILED_SITES_COUNT, not the skipped webs, when deciding
				// whether to drop the job id from the system params.
				if (((Integer) completedInfo.get("FAILED_SITES_COUNT")).compareTo(0) == 0 && SPBackupUtil.isBackupIdInSystemParams(backupJobId)) {
					SPBackupUtil.removeBackupIdInSystemParams(backupJobId);
				}
				SPBackupUtil.updateAuditOperationStatus(this.auditPK, this.backupOperationId, this.completedInfo);
				NotificationAPI.notifySharePoint(NotificationType.SharePointBackup, this);
				data1Dumper.close();
				data3Dumper.close();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects each SITE_COLLECTION_ID into a HashSet and looks up each id once. Webs with
	 * collection ids 4, 4 and 9 give two lookups, and the result order follows the set, not the
	 * input.
	 */
	private JSONArray getDistinctSiteCollectionsDetails(JSONArray sitesConfiguredForBackup) throws JSONException, DataAccessException {

		JSONArray siteCollectionsDetails = new JSONArray();
		JSONObject siteDetails = null;
		JSONObject distinctSiteCollectionDetails = null;
		int sitesConfiguredForBackupLength = sitesConfiguredForBackup.length();
		Set<Long> distinctSiteCollectionIds = new HashSet<Long>();
		for (int index = 0; index < sitesConfiguredForBackupLength; index++) {
			
			siteDetails = sitesConfiguredForBackup.getJSONObject(index);
			distinctSiteCollectionIds.add(siteDetails.getLong("SITE_COLLECTION_ID"));
		}
		for (Long distinctSiteCollectionId : distinctSiteCollectionIds) {
			
			distinctSiteCollectionDetails = SPBackupUtil.getSiteCollectionInfo(distinctSiteCollectionId);
			siteCollectionsDetails.put(distinctSiteCollectionDetails);
		}
		return siteCollectionsDetails;
	}

	/**
	 * Worker threads report failures here; the method is synchronized, so concurrent calls from
	 * pool threads do not modify the ArrayLists at the same time.
	 */
	public synchronized void addFailedEvent(Runnable runnable) {

		// Runnables that are neither SiteBackupThread nor WebBackupThread are ignored.
		if (runnable instanceof SiteBackupThread) {
			
			this.backupFailedSiteCollectionIds.add(((SiteBackupThread) runnable).siteId);
		} else if (runnable instanceof WebBackupThread) {
			
			this.backupFailedWebIds.add(((WebBackupThread) runnable).webId);
		}
	}

	/**
	 * Adds to the running size and then stores both current totals on the operation record, so
	 * progress is saved on every call.
	 */
	public void updateTransferredSize(long size) {

		transferredSize.addAndGet(size);
		SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get());
	}

	/**
	 * Same as updateTransferredSize, but also advances the item count before both totals are
	 * stored.
	 */
	public void updateTransferredCountAndSize(long size, long itemsCount) {

		transferredSize.addAndGet(size);
		transferredItemsCount.addAndGet(itemsCount);
		SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get());
	}

	public Long getRepositoryId() {

		return repositoryId;
	}

	public String getSecretKey() {
		return secretKey;
	}

	/**
	 * A null key from the server is cached as an empty string, so later calls for that operation
	 * do not query again.
	 */
	public String getSecretKeyByBackupOperationId(long operationId) {

		if (backupOperationIdVsSecretKeyMap.containsKey(operationId)) {
			
			return backupOperationIdVsSecretKeyMap.get(operationId);
		}

		String secretKey = SPBackupServer.getSecretKeyByBackupOperation(operationId);
		secretKey = (secretKey == null) ? "" : secretKey;

		backupOperationIdVsSecretKeyMap.put(operationId, secretKey);
		return secretKey;
	}

	/**
	 * Stops the web pool after the base terminate, then blocks in 2-second polls until run()'s
	 * finally block sets isTerminated.
	 */
	@Override
	public void terminate(String errorMessage) {
		
		LogWriter.sharepoint.info("Terminate of BackupWorker called...");
		super.terminate(errorMessage);
		if (webBackupThreadPool != null && !webBackupThreadPool.isTerminated()) {
			webBackupThreadPool.terminate(true, true, true, terminationReason);
		}
		
		try {
			while (!isTerminated) {
				Thread.sleep(2000L);
			}
		} catch(Exception e) {
			LogWriter.sharepoint.severe("Exception in backupworker terminate: " + LogWriter.getStackTrace(e));
		}
		
		LogWriter.sharepoint.info("Terminate of BackupWorker finished execution...");
	}
	
	/**
	 * Synchronized, so concurrent threads asking for the same path open only one connection. Path
	 * ids arrive as strings and are parsed with Long.parseLong. A failed connection throws the
	 * storage message, and paths already connected stay in the map.
	 */
	public synchronized void connectToPath(ArrayList<String> pathIds) throws Exception {
		for (int i = 0; i < pathIds.size(); i++) {
			Long pathId = Long.parseLong(pathIds.get(i));
			if (!pathIdVsRepositoryObj.containsKey(pathId)) {
				RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), pathId);
				JSONObject storageStatus = repositoryManager.connectToStorage();
				if(!storageStatus.getBoolean("status")) {
					throw new Exception(storageStatus.getString("message"));
				}
				pathIdVsRepositoryObj.put(pathId, repositoryManager);
			}
		}
	}
	
	/**
	 * Disconnects every connected path; the map itself is not cleared.
	 */
	public void disconnectAllPaths(){
		Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		RepositoryManager repositoryObj = null;
		while(pathIds.hasNext()){
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
		}		
	}
	
}
