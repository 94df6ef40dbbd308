/*
 * Runs one SharePoint restore operation on its own thread. The first constructor reads the request
 * parameters, records the restore operation and its audit entry, resolves the backup job's
 * repository and storage node, and registers the worker with its backup job and tenant. run calls
 * doRestore, which waits for the repository node to be free, tests the tenant connection, and
 * restores site collection metadata while holding the site collection lock. It then runs one
 * WebRestoreThread per web, joining each before starting the next. Those threads call back into
 * the worker to share backed-up-to-restored ID mappings, cached secret keys, storage connections
 * and the atomic item counters.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryMapper.Modules;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPConstants.OperationStatus;
import com.calvodex.rmp.sharepoint.SPConstants.SPOperationType;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreWorker extends WorkerThread implements Runnable {

    /**
     * Both mappers are resolved from the backup job's repository in the constructor. doRestore
     * replaces them if it had to wait for the node, so code must not hold on to an earlier
     * reference across that wait.
     */
    public RepositoryMapper repositoryMapper, metaRepositoryMapper;
    public NodeConfiguration node = null;
    public JSONObject repoDetails, nodeDetails;
    public Long servicePathId;
    /**
     * restoreAllLists is true exactly when the request's LIST_ID was empty, because sourceListGuid
     * is then left null.
     */
    public boolean restoreToOriginalLocation, restoreAllLists;
    public int restoreOptions;
    public Long repositoryId;
    /**
     * targetSpAccountId equals spAccountId for an original-location restore; otherwise it comes
     * from TARGET_SP_ACCOUNT_ID. Its credentials are used for every call made against the target
     * tenant.
     */
    public long backupJobId, backupOperationId, sourceWebId, targetSpAccountId;
    public long targetWebId;
    public String sourceListGuid, targetListGuid;
	public long restoreOperationId;
	/**
	 * Keyed by backed-up web ID, case-insensitively. Each value map can hold RESTORED_WEB_ID,
	 * LIST_IDS_MAPPING, FIELD_IDS_MAPPING and CT_IDS_MAPPING, all filled lazily by the add methods
	 * below.
	 */
	public Map<String, Map<String, Object>> backedUpWebIdVsMappings;
	public JSONObject accountCredentials;
	public String restoredDataIndexName;
	public String spData3IndexName;
    public OperationStatus operationStatus;
	
	/**
	 * These are atomics because web restore threads add to them through updateItemsCount while
	 * this worker reads them to write the status.
	 */
	public AtomicLong successfulItemsCount, failedItemsCount, skippedItemsCount;

	/**
	 * itemVersionSelectedForRestore is set only when itemVersionRestore is true.
	 */
	public JSONObject selectedItems, unselectedItems, itemVersionSelectedForRestore;
	public String itemVersionDocId;
	public boolean itemVersionRestore;
	
	public BackupJob backupJob;
	public SPTenant spTenant;
	
	/**
	 * Holds the web thread currently being joined, so that terminate can forward the stop request
	 * to it.
	 */
	WebRestoreThread currentWebRestoreThread;
	
	/**
	 * Becomes true just before the web threads start, marking that any later failure happened
	 * after the sites were enumerated.
	 */
	public boolean failedAfterSiteEnumeration;
	public Long auditPK = null;

    String targetListTitle; // apply to only one list
	/**
	 * The counter values that reach the audit record are the ones put here again in doRestore's
	 * finally block.
	 */
	public JSONObject normalAuditParams = new JSONObject()
			.put("Success", successfulItemsCount)
			.put("Failed", failedItemsCount)
			.put("Skipped", skippedItemsCount);
	public JSONObject hiddenAuditParams = new JSONObject();
	/**
	 * NORMAL and HIDDEN reference the two objects above, so later puts into those objects appear
	 * in auditParams without rebuilding it.
	 */
	public JSONObject auditParams = new JSONObject()
			.put("NORMAL", normalAuditParams)
			.put("HIDDEN", hiddenAuditParams);
    
	private Map<Long, String> backupOperationIdVsSecretKeyMap; // secret key per backup operation
    /**
     * Holds one connected RepositoryManager per storage path ID. Entries are added by
     * connectToPath and disconnected in disconnectAllStorages.
     */
    Map<Long, RepositoryManager> pathIdVsRepositoryObj;


    /**
     * The order matters here. populateRestoreOperation creates the restore record and returns
     * restoreId and auditPK, and the index name and hidden audit params depend on them. A missing
     * required key makes a JSONObject getter throw. Registration with the backup job and tenant
     * happens near the end, so a failure before that leaves nothing registered.
     */
    public RestoreWorker(JSONObject params, String initiator) throws Exception {
		startTime = Calendar.getInstance().getTime();
		
		jobName = params.getString("JOB_NAME");
		
		restoreToOriginalLocation = params.getBoolean("RESTORE_TO_ORIGINAL_LOCATION");
		spAccountId =  params.getLong("SP_ACCOUNT_ID");
		totalSitesCount=1l; // assigning the value as 1 for one web.. updated later when the subsites are enumerated
		targetSpAccountId = restoreToOriginalLocation ? spAccountId : params.getLong("TARGET_SP_ACCOUNT_ID");
		// get the azure app details
		accountCredentials = SPConfigurationServer.getSPAccountDetails(targetSpAccountId, true);
		
		JSONObject retObj = SPRestoreUtil.populateRestoreOperation(params, initiator, startTime, SPOperationType.RESTORE);
		
    	sourceWebId = params.getLong("WEB_ID");
    	// An empty LIST_ID means the whole web is restored; it is stored as null.
    	sourceListGuid = params.getString("LIST_ID").isEmpty() ? null : params.getString("LIST_ID");
    	restoreAllLists = (sourceListGuid == null);
    	targetWebId = restoreToOriginalLocation ? sourceWebId : params.getLong("TARGET_WEB_ID");
		// targetListGuid is null for an original-location restore, or when TARGET_LIST_ID is
		// absent or empty.
		targetListGuid = restoreToOriginalLocation ? null : (params.has("TARGET_LIST_ID") && !params.getString("TARGET_LIST_ID").isEmpty() ? params.getString("TARGET_LIST_ID") : null );
		targetListTitle = restoreToOriginalLocation ? null : (params.has("TARGET_LIST_TITLE") ? params.getString("TARGET_LIST_TITLE") : null );
    	
		backupJobId = params.getLong("BACKUP_JOB_ID");
		backupOperationId = params.getLong("BACKUP_OPERATION_ID");
		restoreOptions = params.getInt("RESTORE_OPTIONS");
		
		restoreOperationId = retObj.getLong("restoreId");
		this.initiator = initiator;

		// The map is case-insensitive, so GUID strings that differ only in letter case resolve to
		// the same mapping entry.
		this.backedUpWebIdVsMappings = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
		
		// set repository details, node details, repository mapper object and node configuration object
		repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
		nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
		
		// This is the storage path of the job's node. It becomes the default PATH_ID for site data
		// that carries none, and getServicePathId returns it.
		servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
		
		repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
		repositoryId = repoDetails.getLong("REPOSITORY_ID");
		
		// For example, restore 12 of backup job 5 gives sp_restored_data_12_5. The spdata name is
		// a wildcard pattern over that job's indexes.
		restoredDataIndexName = "sp_restored_data_"+restoreOperationId+"_"+backupJobId;
		spData3IndexName = "spdata_3_"+backupJobId+"_*";
		
		
		transferredItemsCount = new AtomicLong(0l);
		successfulItemsCount = new AtomicLong(0l);
		skippedItemsCount = new AtomicLong(0l);
		failedItemsCount = new AtomicLong(0l);
		
		// The selection arrives as a JSON string and is parsed here; if it is absent, an empty
		// object is used.
		selectedItems = params.has("SELECTED_ITEMS")?new JSONObject(params.getString("SELECTED_ITEMS")):new JSONObject();
		unselectedItems = params.has("UNSELECTED_ITEMS")?new JSONObject(params.getString("UNSELECTED_ITEMS")):new JSONObject();
		itemVersionRestore = params.getBoolean("ITEM_VERSION_RESTORE");
		
		auditPK = retObj.getLong("auditPK");
		// Define Hidden Params
		hiddenAuditParams 
			.put("type", 70)
			.put("RESTORE_IDENTIFIER", restoreOperationId)
			.put("BACKUP_ID", backupJobId)
			.put("RESTORE_JOB_NAME", retObj.get("jobName"));
		
		// Only the first key of ITEM_VERSION_SELECTED is taken as the document ID, and
		// keys().next() throws if that object is empty. Its entry is merged into selectedItems
		// alongside any other selection.
		if(itemVersionRestore) {
			this.itemVersionSelectedForRestore = params.getJSONObject("ITEM_VERSION_SELECTED");
			itemVersionDocId = this.itemVersionSelectedForRestore.keys().next().toString();
			selectedItems.put(itemVersionDocId, this.itemVersionSelectedForRestore.getJSONObject(itemVersionDocId));
		}
		
		// These are concurrent maps because web restore threads can reach getSecretKey and
		// connectToPath while this worker is running.
		this.backupOperationIdVsSecretKeyMap = new ConcurrentHashMap<Long, String>();
		this.pathIdVsRepositoryObj = new ConcurrentHashMap<Long, RepositoryManager>();
		
		// register this operation with the backup job and the tenant
		backupJob = BackupJobManager.getCollectionManager().getBackupObject(backupJobId);
		spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		backupJob.registerOperation(this);
		spTenant.registerOperation(this);
		
		super.initialize(SPOperationType.RESTORE, restoreOperationId);
		
		LogWriter.sharepoint.info("RestoreWorker::RestoreWorker() - restoreToOriginalLocation: "+restoreToOriginalLocation+", spAccountId: "+spAccountId+", targetSpAccountId: "+targetSpAccountId+", sourceWebId: "+sourceWebId+", sourceListGuid: "+sourceListGuid+", restoreAllLists: "+restoreAllLists+", targetWebId: "+targetWebId+", targetListGuid: "+targetListGuid+", backupJobId: "+backupJobId+", restoreOptions: "+restoreOptions+", restoreOperationId: "+restoreOperationId);
    }

	// builds a worker from the counts of an earlier restore; its status is INTERRUPTED
    public RestoreWorker(Long totalItemsCount, Long failedItemsCount, Long successfulItemsCount, Long skippedItemsCount, String startTime, String initiator, Long spAccountId, String jobName) throws Exception {
    	
    	this.jobName = jobName;
    	transferredItemsCount = new AtomicLong(totalItemsCount);
    	this.failedItemsCount = new AtomicLong(failedItemsCount);
    	this.successfulItemsCount = new AtomicLong(successfulItemsCount);
    	this.skippedItemsCount = new AtomicLong(skippedItemsCount);
    	
    	// startTime is parsed with the legacy Date(String) constructor, so the text must be in a
    	// form that parser accepts.
    	this.startTime = new Date(startTime);
    	this.initiator = initiator;
    	this.spAccountId = spAccountId;
    	totalSitesCount = SPRestoreUtil.getTotalSitesCount(restoreOperationId);
    	this.operationStatus = OperationStatus.INTERRUPTED;
    }
	
	@Override
	public void run() {
		LogWriter.sharepoint.info("RestoreWorker::run() - RestoreOperationId: "+restoreOperationId);
		doRestore();
		this.isTerminated = true;
		backupJob.unRegisterOperation(this);
		this.spTenant.unRegisterOperation(this);
	}

	/**
	 * The status starts as SUCCESS and afterwards only ever moves to FAILED. Any exception in the
	 * try block turns into a failed step, and the finally block always runs the cleanup and
	 * reporting sequence.
	 */
	private void doRestore() {
		LogWriter.sharepoint.info("RestoreWorker::doRestore() called..");
		updateTotalItemsCount(0l); // records the initial running status
		this.operationStatus = OperationStatus.SUCCESS;

		// register the restore on the repository
		repositoryMapper.registerOperation(this.backupJobId, Modules.SP_RESTORE);
		
		try {
			checkForTermination();
	    	LogWriter.sharepoint.info("RestoreWorker::doRestore() started...");
	    	addSuccessStep(StepTitle.RESTORE_JOB_STARTED);
	    	String repositoryName = repoDetails.getString("REPOSITORY_NAME");
			LogWriter.sharepoint.info("Connecting to repository: "+repositoryName);
	    	addRunningStep(StepTitle.CONNECTING_REPOSITORY, repositoryName);
	    	boolean repositoryQueued = false;
	    	// The loop polls every 10 seconds while the node is busy with the cluster, with a
	    	// repository change of this backup job, or with startup. Once the node is free it
	    	// either breaks because the checks pass or throws; the health check is not retried.
	    	while(true){
		    	if(ESClusterUtil.isNodeInUse(repositoryMapper) || repositoryMapper.isNodeInUse(Modules.SP_REPOSITORY_CHANGE, backupJobId) || ESUtil.isNodeStartingDuringProductStartup(repositoryId)) {
		    		repositoryQueued = true;
		    		updateRunningStep(StepTitle.CONNECTING_REPOSITORY_QUEUED, StepMessage.REPOSITORY_IN_USE.getJSONArray(repositoryName), repositoryName);
		    		Thread.sleep(10000l);
		    		
		    	} else{
					// After a wait, the repository details are reread in case they changed
					// meanwhile. The SP_RESTORE registration is moved from the old mapper to the
					// new one, so finally removes it from the right object.
					if(repositoryQueued){
						repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
						nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
						
						servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
						repositoryName = repoDetails.getString("REPOSITORY_NAME");
						repositoryId = repoDetails.getLong("REPOSITORY_ID");
						repositoryMapper.removeOperation(backupJobId, Modules.SP_RESTORE);
						repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
				        metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repositoryId);
						repositoryMapper.registerOperation(backupJobId, Modules.SP_RESTORE);
						
						updateRunningStep(StepTitle.CONNECTING_REPOSITORY, new JSONArray(), repositoryName);
						// repository is updated..
					}
					
					// check for rules again
					JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
					LogWriter.sharepoint.info("Repository status : "+ DataMaskUtil.maskData(nodeStatus).toString());
					
					// break from loop if rules are ok
					if(nodeStatus.length() != 0 && nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful") && updateRoutingAllocation(this.nodeDetails)){
						boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE"); // nodeStatus.length() > 0 , so there should be atleast 1 value
						if(isFreeSpaceAvailable) ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));
						break;
					}
			    	// This is reached when the node is free but a check failed. The catch block
			    	// turns this message into the failed step.
			    	throw new Exception(StepMessage.CONNECTING_REPOSITORY_FAILED.message);
		    	}
	    	}
			updateStepToSuccess(); // repository connection is success...
			
	    	LogWriter.sharepoint.info("Connecting to organization..");
			addRunningStep(StepTitle.CONNECTING_ORGANIZATION, accountCredentials.getString("TENANT_NAME"));
			
			//get the certthumbprint
			String certThumbPrint = SPConfigurationServer.getCertThumbPrintUsingSPAccountId(targetSpAccountId);
			// The PFX path is built as the certificate folder, then the CLIENT_ID folder, then the
			// file name. The returned thumbprint replaces the earlier one and is stored in
			// accountCredentials before testConnection uses those credentials.
			certThumbPrint = SPConfigurationServer.isPFXFileLoaded(targetSpAccountId,accountCredentials.getString("CLIENT_ID"),ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + accountCredentials.getString("CLIENT_ID") + "\\" + "azureapp.pfx",SPConfigurationServer.getPfxPasswordUsingSPAccountId(targetSpAccountId),certThumbPrint);			
			accountCredentials.put("CERT_THUMBPRINT", certThumbPrint);
			
			// test the connection to the organization
			SPManagedNative.testConnection(accountCredentials, accountCredentials.getString("ADMIN_CENTER_URL"), true);
			updateStepToSuccess(); // organization connection is success..
			LogWriter.sharepoint.info("Connecting to organization successful..");	
			
			// details of the source and target webs
			JSONObject sourceWebDetails = SPBackupUtil.getWebInfo(sourceWebId);
			long sourceSiteId = sourceWebDetails.getLong("SITE_COLLECTION_ID");
			String sourceWebGuid = sourceWebDetails.getString("GUID");
			String sourceWebUrl = sourceWebDetails.getString("SITE_URL");
			String sourceWebTitle = sourceWebDetails.getString("TITLE");
			
			// For an original-location restore, the source details object is reused as the target.
			JSONObject targetWebDetails = restoreToOriginalLocation ? sourceWebDetails : SPBackupUtil.getWebInfo(this.targetWebId);
			long targetSiteCollectionId = targetWebDetails.getLong("SITE_COLLECTION_ID");
			String targetWebUrl = targetWebDetails.getString("SITE_URL");
			String targetWebTitle = targetWebDetails.getString("TITLE");
			// This local shadows the field targetWebId and holds the target's SITE_ID.
			long targetWebId = targetWebDetails.getLong("SITE_ID");
			
			// getting and locking site collection locks..
			SiteCollection targetSiteCollection = SiteManager.getSiteManager().getSiteCollection(targetSiteCollectionId);
    		
			// wasLocked only controls whether a queued step is shown and later closed.
			// acquireOperationsLock blocks in either case.
			boolean wasLocked=false;
    		if(targetSiteCollection.isAnyOperationRunning()){
    			wasLocked = true;
				LogWriter.sharepoint.info("Restore of Site Collection: " + targetWebUrl + " has been queued...");
				addRunningStep(StepTitle.RESTORING_SITE_COLLECTION_DATA_QUEUED, targetWebUrl);
    		}
			LogWriter.sharepoint.info("Waiting for lock of Site collection: " + targetWebUrl);
			// acquire lock for site collection and restore the site collection data..
			targetSiteCollection.acquireOperationsLock();
			if(wasLocked) {
				updateStepToSuccess(); // queued step is over
			}
			LogWriter.sharepoint.info("Acquired lock of Site Collection: " + targetWebUrl);
			
			long actualOperationId;
			// The lock covers only the site metadata restore. finally releases it even when that
			// restore fails, and the web threads later run without it.
			try{
				// now restore the site meta data
				addRunningStep(StepTitle.RESTORING_SITE_COLLECTION_DATA, targetWebUrl);
				LogWriter.sharepoint.info("Started restoring Site Meta, targetWebUrl="+targetWebUrl);
				JSONObject siteData = SPExplorerServer.getSiteProperties(sourceSiteId, backupJobId, this.backupOperationId);
				// The secret key is looked up for the operation ID that the site data reports, not
				// for the one in the request.
				actualOperationId = siteData.getLong("BACKUP_OPERATION_ID");
				String secretKey = getSecretKey(actualOperationId);
				siteData.put("SECRET_KEY", secretKey);
				siteData.put("REPOSITORY_ID", repositoryId);
				String filePath = siteData.getString("COUNTER");
				// When site data has no PATH_ID, the default service path is used and COUNTER is
				// expanded into the hierarchical file path; otherwise COUNTER is used as it is.
				if(!siteData.has("PATH_ID")){
					siteData.put("PATH_ID", servicePathId);
					filePath = SPBackupUtil.buildSPFilePath(backupJobId, sourceSiteId, filePath); // now change the file path by including the hierarchical structure.
				}
				
				// The storage path must be connected before the native restore reads the file from
				// it.
				connectToPath(siteData.getLong("PATH_ID"));
				SPManagedNative.restoreSiteMeta(accountCredentials, targetWebUrl, filePath, siteData);
				LogWriter.sharepoint.info("Completed restoring Site Meta, targetWebUrl="+targetWebUrl);
					
				updateStepToSuccess();
			}finally {
				// release the lock of site collection
				targetSiteCollection.releaseOperationsLock();
			}
					
			// The first entry is always the selected web itself, using the request's backup
			// operation ID. Subsites are appended after it, so they run after it.
			List<WebRestoreThread> webRestoreThreadList = new ArrayList<WebRestoreThread>();
			webRestoreThreadList.add(new WebRestoreThread(this, this.backupOperationId, sourceSiteId, sourceWebId, sourceWebGuid, sourceWebUrl, sourceWebTitle, targetWebUrl, targetWebTitle, targetWebId));
			
			// Subsites are included only when the SUBSITES option flag is set and this is not an
			// item version restore.
			if(SPConstants.restoreOptionsHasFlag(restoreOptions, SPConstants.RestoreOption.SUBSITES) && !itemVersionRestore ) {
				JSONObject backedUpSitesData = SPBackupUtil.getBackedUpSubSitesRecursively(spAccountId, backupJobId, sourceSiteId, sourceWebGuid, sourceWebUrl);
				JSONArray subsitesInTreeStructure = backedUpSitesData.getJSONArray("BACKED_UP_SITES_IN_TREE_STRUCTURE");
				JSONArray subsites = backedUpSitesData.getJSONArray("ALL_BACKED_UP_SITES");
				totalSitesCount = (long) subsites.length(); // later more + 1
				
				LogWriter.sharepoint.info("Subsites enumerated: "+subsites.length());
				// The step count includes the selected web, so 3 backed-up subsites are shown as 4
				// sites.
				addSuccessStep(StepTitle.ENUMERATING_SITES, Integer.toString(subsites.length()+1));
				if(subsites.length()>0){
					// now create the subsites
					addRunningStep(StepTitle.CREATING_SUBSITES, targetWebUrl);
					LogWriter.sharepoint.info("Started creating Subsites, Target Web: "+targetWebUrl);
					// createSubsites is called once with the whole tree. It returns a map from
					// source URL to properties holding the restored URL and TITLE.
					HashMap sourceSiteUrlVsRestoredUrl = SPManagedNative.createSubsites(accountCredentials, targetWebUrl, subsitesInTreeStructure);
					LogWriter.sharepoint.info("Completed creating Subsites, Target Web: "+targetWebUrl);
					LogWriter.sharepoint.info("Subsites Enumerated: "+subsites.length());
					updateStepToSuccessWithArgs(subsites.length());
							
					// add a restore thread for each created subsite
					for(int index=0;index<subsites.length();index++){
						JSONObject subsiteInfo = subsites.getJSONObject(index);
						String subsiteSourceWebUrl = subsiteInfo.getString("URL");
						String subsiteSourceWebGuid = subsiteInfo.getString("GUID");
						String subsiteSourceWebTitle = subsiteInfo.getString("TITLE");
						long subsiteSourceWebId = subsiteInfo.getLong("SITE_ID");
						long backupOperationId = subsiteInfo.getLong("BACKUP_OPERATION_ID");
				
						// A subsite whose URL is missing from the returned map gets no web restore
						// thread.
						if(sourceSiteUrlVsRestoredUrl.containsKey(subsiteSourceWebUrl)){
							HashMap subsiteTargetProps = (HashMap)sourceSiteUrlVsRestoredUrl.get(subsiteSourceWebUrl);
							String subsiteTargetWebUrl = subsiteTargetProps.get("URL").toString();
							String subsiteTargetWebTitle = subsiteTargetProps.get("TITLE").toString();
							// now get the webId of targetWebUrl
							JSONObject subsiteWebInfo = SPBackupUtil.getWebInfo(subsiteTargetWebUrl);
							// The target web ID falls back to 0 when the restored URL has no
							// SITE_ID in the web info.
							long subsiteWebId = subsiteWebInfo.has("SITE_ID") ? subsiteWebInfo.getLong("SITE_ID") : 0l;
							WebRestoreThread webRestoreThread  = new WebRestoreThread(this,  backupOperationId, sourceSiteId, subsiteSourceWebId, subsiteSourceWebGuid, subsiteSourceWebUrl, subsiteSourceWebTitle, subsiteTargetWebUrl, subsiteTargetWebTitle, subsiteWebId);
							webRestoreThreadList.add(webRestoreThread);
						}
					}
				}
			} else{
				addSuccessStep(StepTitle.ENUMERATING_SITES, Integer.toString(1));// make the first entry default success
			}
					
			LogWriter.sharepoint.info("WebRestoreThreads enumerated: "+webRestoreThreadList.size());
			// This is set before the termination check, so a termination at this point is also
			// counted as a failure after enumeration.
			failedAfterSiteEnumeration = true;
			checkForTermination();
					
			// run the web restore threads one after another
			for(WebRestoreThread webRestoreThread : webRestoreThreadList) {
				currentWebRestoreThread = webRestoreThread;
		    	Thread thread = new Thread(webRestoreThread);
				thread.start();
				thread.join();
				if(webRestoreThread.hasAnyExceptions){
					this.operationStatus = OperationStatus.FAILED;
					if(!webRestoreThread.continuableException)
						throw new Exception();
				}
			}
			checkForTermination();
			
		} catch (Exception ex) {
			this.operationStatus = OperationStatus.FAILED;
			if(ex.getMessage()!=null) updateStepToFailed(ex.getMessage());
			errorMsg = ex.getMessage();
		} finally {
			
	    	// remove operation lock
			repositoryMapper.removeOperation(backupJobId, Modules.SP_RESTORE);
			disconnectAllStorages();
			SPRestoreUtil.updateRestoreStatus(restoreOperationId, operationStatus, transferredItemsCount.get(), successfulItemsCount.get(), failedItemsCount.get(), skippedItemsCount.get());
			
			// Update Hidden and Normal counts
			try {
				normalAuditParams
					.put("Success", successfulItemsCount)
					.put("Failed", failedItemsCount)
					.put("Skipped", skippedItemsCount);
				hiddenAuditParams.put("STATUS", operationStatus);
				} catch(Exception e) {
					// ignored
			}
			
			// Only FAILED is reported as "Failed"; any other final status is reported as
			// "Completed".
			RMPAuditHandler.updateAuditDetails(auditPK, operationStatus==OperationStatus.FAILED?"Failed":"Completed", auditParams);
			
			NotificationAPI.notifySharePoint(NotificationType.SharePointRestore, this);
		}
    	LogWriter.sharepoint.info("RestoreWorker::doRestore() completed..");
	}
	
	/**
	 * Returns the web's mapping map. When the web is absent, it returns null if addNewIfNotFound
	 * is false, or stores and returns a new case-insensitive map if it is true.
	 */
	Map<String, Object> checkMapping(String webId, boolean addNewIfNotFound) {
		Map<String, Object> mappings = null;
		if(this.backedUpWebIdVsMappings.containsKey(webId)) mappings = this.backedUpWebIdVsMappings.get(webId);
		else if(addNewIfNotFound) {
			mappings = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			this.backedUpWebIdVsMappings.put(webId, mappings);
		}
		return mappings;
	}
	
	/**
	 * A later call for the same backed-up web overwrites the restored web ID stored earlier.
	 */
	void addWebIdMapping(String backedUpWebId, String restoredWebId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		mappings.put("RESTORED_WEB_ID", restoredWebId);
	}
	
	/**
	 * Returns null when the web has no entry or no restored web ID has been recorded for it.
	 */
	String getWebIdMapping(String backedUpWebId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("RESTORED_WEB_ID")) {
			return (String)mappings.get("RESTORED_WEB_ID");
		}
		return null;
	}
	
	/**
	 * LIST_IDS_MAPPING and the per-list sub-map are created on first use. The per-list sub-map
	 * also receives the content type and discussion board mappings added later.
	 */
	void addListIdMapping(String backedUpWebId, String backedUpListId, String restoredListId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		Map<String, Map<String,Object>> listIdMappings;
		if(mappings.containsKey("LIST_IDS_MAPPING")) {
			listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
		} else {
			listIdMappings = new TreeMap<String,Map<String,Object>>(String.CASE_INSENSITIVE_ORDER);
			mappings.put("LIST_IDS_MAPPING", listIdMappings);
		}
		Map<String, Object> listIdSubMappings;
		if(listIdMappings.containsKey(backedUpListId)) {
			listIdSubMappings = listIdMappings.get(backedUpListId);
		} else {
			listIdSubMappings = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			listIdMappings.put(backedUpListId, listIdSubMappings);
		}
		listIdSubMappings.put("RESTORED_LIST_ID", restoredListId);
	}
	
	/**
	 * Returns null if the web, LIST_IDS_MAPPING, the list, or RESTORED_LIST_ID is missing at any
	 * level.
	 */
	String getListIdMapping(String backedUpWebId, String backedUpListId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("LIST_IDS_MAPPING")) {
			Map<String,Map<String,Object>> listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
			if(listIdMappings.containsKey(backedUpListId)) {
				Map<String, Object> listIdSubMappings = listIdMappings.get(backedUpListId);
				if(listIdSubMappings.containsKey("RESTORED_LIST_ID")) {
					return (String)listIdSubMappings.get("RESTORED_LIST_ID");
				}
			}
		}
		return null;
	}
	
	/**
	 * Field IDs are kept per web in a case-insensitive map; repeating a backed-up field ID
	 * replaces its restored ID.
	 */
	void addWebFieldIdMapping(String backedUpWebId, String backedUpFieldId, String restoredFieldId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		Map<String, String> fieldIdsMapping;
		if(mappings.containsKey("FIELD_IDS_MAPPING")) {
			fieldIdsMapping = (Map<String,String>)mappings.get("FIELD_IDS_MAPPING");
		} else {
			fieldIdsMapping = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
			mappings.put("FIELD_IDS_MAPPING", fieldIdsMapping);
		}
		fieldIdsMapping.put(backedUpFieldId, restoredFieldId);
	}
	
	/**
	 * Returns null when the web or the field ID has no recorded mapping.
	 */
	String getWebFieldIdMapping(String backedUpWebId, String backedUpFieldId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("FIELD_IDS_MAPPING")) {
			Map<String,String> fieldIdMappings = (Map<String,String>)mappings.get("FIELD_IDS_MAPPING");
			if(fieldIdMappings.containsKey(backedUpFieldId)) {
				return fieldIdMappings.get(backedUpFieldId);
			}
		}
		return null;
	}
	
	/**
	 * Content type IDs are kept per web in a case-insensitive map, created on first use.
	 */
	void addWebContentTypeIdMapping(String backedUpWebId, String backedUpContentTypeId, String restoredContentTypeId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		Map<String, String> contentTypeIdsMapping;
		if(mappings.containsKey("CT_IDS_MAPPING")) {
			contentTypeIdsMapping = (Map<String,String>)mappings.get("CT_IDS_MAPPING");
		} else {
			contentTypeIdsMapping = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
			mappings.put("CT_IDS_MAPPING", contentTypeIdsMapping);
		}
		contentTypeIdsMapping.put(backedUpContentTypeId, restoredContentTypeId);
	}
	
	/**
	 * Returns null when the web or the content type ID has no recorded mapping.
	 */
	String getWebContentTypeIdMapping(String backedUpWebId, String backedUpContentTypeId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("CT_IDS_MAPPING")) {
			Map<String,String> contentTypeIdMappings = (Map<String,String>)mappings.get("CT_IDS_MAPPING");
			if(contentTypeIdMappings.containsKey(backedUpContentTypeId)) {
				return contentTypeIdMappings.get(backedUpContentTypeId);
			}
		}
		return null;
	}
	
	/**
	 * Does nothing when the web has no list mappings yet. The per-list sub-map is fetched without
	 * a check, so addListIdMapping must already have been called for this list.
	 */
	void addListContentTypeIdMapping(String backedUpWebId, String backedUpListId, String backedUpContentTypeId, String restoredContentTypeId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		if(mappings.containsKey("LIST_IDS_MAPPING")) {
			Map<String,Map<String,Object>> listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
			Map<String, Object> listIdSubMappings = listIdMappings.get(backedUpListId);
			Map<String, String> listBackedUpCTIdVsRestoreCTId;
			if(listIdSubMappings.containsKey("RESTORED_CT_IDS_MAPPING")) {
				listBackedUpCTIdVsRestoreCTId = (Map<String,String>)listIdSubMappings.get("RESTORED_CT_IDS_MAPPING");
			} else {
				listBackedUpCTIdVsRestoreCTId = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
				listIdSubMappings.put("RESTORED_CT_IDS_MAPPING", listBackedUpCTIdVsRestoreCTId);
			}
			listBackedUpCTIdVsRestoreCTId.put(backedUpContentTypeId, restoredContentTypeId);
		}
	}
	
	/**
	 * Maps a topic item's unique ID to its best answer ID under the list's DB_IDS_MAPPING. It has
	 * the same precondition as addListContentTypeIdMapping: the list must already be mapped.
	 */
	void addDiscussionBoardItemMapping(String backedUpWebId, String backedUpListId, String topicItemUniqueId, int bestAnswerId) {
		Map<String, Object> mappings = checkMapping(backedUpWebId, true);
		if(mappings.containsKey("LIST_IDS_MAPPING")) {
			Map<String,Map<String,Object>> listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
			Map<String, Object> listIdSubMappings = listIdMappings.get(backedUpListId);
			Map<String, Integer> topicItemUniqueIdVsBestAnswerIdMapping;
			if(listIdSubMappings.containsKey("DB_IDS_MAPPING")) {
				topicItemUniqueIdVsBestAnswerIdMapping = (Map<String,Integer>)listIdSubMappings.get("DB_IDS_MAPPING");
			} else {
				topicItemUniqueIdVsBestAnswerIdMapping = new TreeMap<String,Integer>(String.CASE_INSENSITIVE_ORDER);
				listIdSubMappings.put("DB_IDS_MAPPING", topicItemUniqueIdVsBestAnswerIdMapping);
			}
			topicItemUniqueIdVsBestAnswerIdMapping.put(topicItemUniqueId, bestAnswerId);
		}
	}
	
	/**
	 * Walks web, list, DB_IDS_MAPPING, then topic, and returns null if any level is missing.
	 */
	Integer getBestAnswerId(String backedUpWebId, String backedUpListId, String topicItemUniqueId) {
		Integer bestAnswerId = null;
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("LIST_IDS_MAPPING")) {
			Map<String,Map<String,Object>> listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
			if(listIdMappings.containsKey(backedUpListId)) {
				Map<String, Object> listIdSubMappings = listIdMappings.get(backedUpListId);
				if(listIdSubMappings.containsKey("DB_IDS_MAPPING")) {
					Map<String, Integer> listBackedUpCTIdVsRestoreCTId = (Map<String,Integer>)listIdSubMappings.get("DB_IDS_MAPPING");
					if(listBackedUpCTIdVsRestoreCTId.containsKey(topicItemUniqueId)) {
						bestAnswerId = listBackedUpCTIdVsRestoreCTId.get(topicItemUniqueId);
					}
				}
			}
		}
		return bestAnswerId;
	}
	
	/**
	 * Returns the restored content type ID for a list, or null if any level of the lookup is
	 * missing.
	 */
	String getListContentTypeIdMapping(String backedUpWebId, String backedUpListId, String contentTypeId) {
		String restoredContentTypeId = null;
		Map<String, Object> mappings = checkMapping(backedUpWebId, false);
		if(mappings != null && mappings.containsKey("LIST_IDS_MAPPING")) {
			Map<String,Map<String,Object>> listIdMappings = (Map<String,Map<String,Object>>)mappings.get("LIST_IDS_MAPPING");
			if(listIdMappings.containsKey(backedUpListId)) {
				Map<String, Object> listIdSubMappings = listIdMappings.get(backedUpListId);
				if(listIdSubMappings.containsKey("RESTORED_CT_IDS_MAPPING")) {
					Map<String, String> listBackedUpCTIdVsRestoreCTId = (Map<String,String>)listIdSubMappings.get("RESTORED_CT_IDS_MAPPING");
					if(listBackedUpCTIdVsRestoreCTId.containsKey(contentTypeId)) {
						restoredContentTypeId = listBackedUpCTIdVsRestoreCTId.get(contentTypeId);
					}
				}
			}
		}
		return restoredContentTypeId;
	}
	
	/**
	 * The caller passes nodeDetails. For restore 12 the template is
	 * routing_allocation_sp_restore_12, which pins the restored-data index to the node named
	 * NODE_NAME through the index routing allocation include setting. It returns false when
	 * NODE_NAME is absent, which makes doRestore fail the repository step.
	 */
	private boolean updateRoutingAllocation(JSONObject repoDetails) throws JSONException {
		if(repoDetails != null && repoDetails.has("NODE_NAME")) {
			String templateName = "routing_allocation_sp_restore_"+restoreOperationId;
			String nodeName = repoDetails.getString("NODE_NAME");
			
			JSONArray indexes = new JSONArray();
			indexes.put(restoredDataIndexName);
	
			JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
			return status.getString("Status").equalsIgnoreCase("Success");
		}
		return false;
	}
	
	/**
	 * Adds to the transferred count and then persists all four counts with RUNNING. doRestore
	 * calls it with 0 only to write the initial status.
	 */
	public void updateTotalItemsCount(long itemsCount) {
		transferredItemsCount.addAndGet(itemsCount);
		SPRestoreUtil.updateRestoreStatus(restoreOperationId, OperationStatus.RUNNING, transferredItemsCount.get(), successfulItemsCount.get(), failedItemsCount.get(), skippedItemsCount.get());
	}
	
	/**
	 * Any status other than SUCCESS or FAILED is counted as skipped. The status is then persisted
	 * as RUNNING.
	 */
	public void updateItemsCount(OperationStatus operationStatus, long itemsCount) {
		if(operationStatus == OperationStatus.SUCCESS) {
			successfulItemsCount.addAndGet(itemsCount);
		} else if(operationStatus == OperationStatus.FAILED) {
			failedItemsCount.addAndGet(itemsCount);
		} else {
			skippedItemsCount.addAndGet(itemsCount);
		}
		SPRestoreUtil.updateRestoreStatus(restoreOperationId, OperationStatus.RUNNING, transferredItemsCount.get(), successfulItemsCount.get(), failedItemsCount.get(), skippedItemsCount.get());
	}
	
	public Long getServicePathId() {
		return this.servicePathId;
	}
	
	/**
	 * A null key from the server is cached as an empty string, so later calls for that operation
	 * return from the map instead of querying again.
	 */
	public String getSecretKey(long backupOperationId) {
		// first check if exists in the map..
		if(this.backupOperationIdVsSecretKeyMap.containsKey(backupOperationId)) {
			return this.backupOperationIdVsSecretKeyMap.get(backupOperationId);
		}
		String secretKey = SPBackupServer.getSecretKeyByBackupOperation(backupOperationId);
		secretKey = secretKey == null ? "" : secretKey;
		this.backupOperationIdVsSecretKeyMap.put(backupOperationId, secretKey);
		return secretKey;
	}
	
	// you can use like this - restoreWorker.connectToPath(restoreWorker.getServicePathId());
	public synchronized void connectToPath(Long pathId) throws Exception {
		if(!pathIdVsRepositoryObj.containsKey(pathId)) {
			RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), pathId);
			JSONObject storageStatus = repositoryManager.connectToStorage();
			if(!storageStatus.getBoolean("status")) {
				throw new Exception(storageStatus.getString("message"));
			}
			pathIdVsRepositoryObj.put(pathId, repositoryManager);
		}
		
	}
	
	/**
	 * Each cached connection is disconnected, but the map is not cleared.
	 */
	private void disconnectAllStorages() {
		Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		RepositoryManager repositoryObj = null;
		while(pathIds.hasNext()){
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
		}
	}

	@Override
	public void terminate(String errorMessage) {
        LogWriter.sharepoint.info("Terminate of RestoreWorker called...");
        super.terminate(errorMessage); // terminate the restore worker
        try {
    		// trigger terminate in opened objects
    		if(currentWebRestoreThread != null) {
    			currentWebRestoreThread.terminate(errorMessage);
    		}
    		// wait till our restore worker exits..
    		while(!isTerminated) {
				Thread.sleep(2000);
    		}
        } catch (Exception ex) {
        	LogWriter.sharepoint.severe("Exception in restore worker terminate: "+LogWriter.getStackTrace(ex));
        }
        LogWriter.sharepoint.info("Terminate of RestoreWorker finished execution...");
	}
	
}
