/*
 * Runs one Exchange mailbox restore job on its own thread: the constructor resolves the target
 * account, the repository and the storage node from the backup, and run() takes the restore lock
 * and calls restoreItems(). restoreItems() works through ordered steps (mailbox refresh,
 * repository connection, organization connection, target folder check, mailbox enumeration),
 * records each step through O365RestoreUtil.updateSteps, then queues one MailboxRestoreThread per
 * selected mailbox. Those threads get this object and can report back through the count setters,
 * connectToPath, the secret key map and the advanced search accessors. terminate() sets flags that
 * stop the queuing loop and can silence later status updates.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.explorer.SearchFilter;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.office365.restore.O365RestoreServer;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for running an Exchange restore job: connects to the repository
 * and to the specified organization, collects the selected mailboxes and hands each
 * of them to a mailbox restore thread.
 */
public class RestoreCollector implements Runnable
{	
	/**
	 * organization account id - o365 account id
	 */

	public Long o365AccountId								= null;
	
	/**
	 * Restore lock holder; run() calls lockCheck() before any work and lockRelease() in its
	 * finally block.
	 */
	Restore restoreObject   						= null;  

	/**
	 * restore id of the restore job
	 */
	
	public Long restoreId									= null;

	/**
	 * backupId of the MS Organization
	 */
	
	Long backupId									= null;
	
	/**
	 * backup identifier of the backup being restored
	 */
	Long backupIdentifier							= null;
	
	/**
	 * repository id to which the MS Organization is backedup to
	 */
	
	Long repositoryId								= null;

	
	/**
	 * created by info
	 */
	
	String  initiator								= null;
	
	
	/**
	 * restore parameters like folders, mails, options
	 */
	
	JSONObject restoreParams						= null;
	
	/**
	 * Per-mailbox folder selection details keyed like restoreParams; any entry that has
	 * "isFullyUnselected" has its mailbox dropped from restoreParams before threads are queued.
	 */
	JSONObject folderSelectionDetailsRpe 			= new JSONObject();
	
	/**
	 * Advanced search selection, keyed by mailbox id, each value holding "mailboxUpn" and a
	 * "folders" object whose entries can carry "selectedItems" and "unselectedItems". The
	 * select-all step in restoreItems() fills it, and removeFromAdvancedSearchItems() trims it.
	 */
	JSONObject advancedSearchItems					= new JSONObject();
	
	/**
	 * Search filter array copied into the select-all query; it stays null when the constructor
	 * finds no "advancedSearchItems".
	 */
	JSONArray advancedSearchFilter					= null;
	
	/**
	 * Mailbox ids passed as "advmbxIds" to the select-all search query.
	 */
	JSONArray mailboxIds							= null;
	
	/**
	 * Folder type passed as "folderType" to the select-all search query.
	 */
	String advancedSearchFolderType					= null;
	
	/**
	 * When true, restoreItems() runs the search and adds every hit not listed as unselected into
	 * advancedSearchItems.
	 */
	boolean advancedSearchSelectAll					= false;
	
	/**
	 * Target settings; "ORIGINAL_LOCATION" decides whether O365_ACCOUNT_ID, MAILBOX_UPN,
	 * MAILBOX_ID and FOLDER_INFO are read.
	 */
	JSONObject targetOptions						= null;
	/**
	 * Restore options turned into a HashMap in the constructor and handed unchanged to each
	 * MailboxRestoreThread.
	 */
	HashMap restoreOptions							= null;
	
	/**
	 * #of items restored in the Restore collection
	 */
	
	public Long successItems						= 0L;
	
	/**
	 * #of items skipped in the Restore collection
	 */
	
	public Long skippedItems						= 0L;
	
	/**
	 * #of items failed in the Restore collection
	 */
	
	public Long failedItems							= 0L;
	
	/**
	 * #of mailboxes restored successfully
	 */
	public Long successfulMailboxes					= 0L;
	
	/**
	 * normal audit params
	 */
	public JSONObject normalAuditParams				= new JSONObject()
													.put("Success", successItems)
													.put("Failed", failedItems)
													.put("Skipped", skippedItems);
	
	/**
	 * hidden audit params
	 */
	public JSONObject hiddenAuditParams				= new JSONObject();
	
	/**
	 * Audit payload passed to RMPAuditHandler; it nests the same normalAuditParams and
	 * hiddenAuditParams objects, so later puts into those two show up here without rebuilding it.
	 */
	public JSONObject auditParams					= new JSONObject()
													.put("NORMAL", normalAuditParams)
													.put("HIDDEN", hiddenAuditParams);

	/**
	 * boolean value to denote restore completion status
	 */
	
	boolean isComplete								= false;
	
	/**
	 * Set only by terminate(); the mailbox queuing loop checks it before each mailbox, so
	 * mailboxes not yet queued are skipped.
	 */
	boolean forceTerminate							= false;
	
	/**
	 * Starts at 0 and is set from the account's EXCHANGE_TYPE property at the start of
	 * restoreItems().
	 */
	public Integer exchangeType = 0;

	/**
	 * EWS endpoint passed to every ExchangeManagedNative call; restoreItems() resolves it only
	 * when exchangeType is 1.
	 */
	public String ewsUrl = null;
	
	/**
	 * Operation Info for posting notifications about the completed operation
	 */
	OperationInfo operationInfo						= null;
	
	/**
	 * Operation Start Time
	 */
	
	Date restoreStartTime	     					= new Date();
	
	/**
	 * Every MailboxRestoreThread created by restoreItems(), added while holding the list's own
	 * monitor.
	 */
	public List<MailboxRestoreThread> mailboxRestoreThreads	= new ArrayList<MailboxRestoreThread>();
	
	/**
	 * Target mailbox UPN, URL-decoded in the constructor; it is set only when the restore does not
	 * go to the "ORIGINAL_LOCATION".
	 */
	String mailboxUpn = null;
	
	/**
	 * Constructor for the RestoreCollector Class with needed information
	 * @throws JSONException
	 */

	public RestoreCollector(Long o365AccountId, Restore restoreObject,Long restoreId, Long backupId, Long backupIdentifier, 
							JSONObject restoreParams, JSONObject targetOptions, JSONObject restoreOptions, 
							JSONObject advancedSearchInfo, final String initiator, JSONObject folderSelectionDetailsRpe,
							final Long auditPK, final String restoreJobName) throws JSONException
	{
		// Logs only the scalar ids; the JSON arguments appear as fixed text.
		LogWriter.office365.info("API called: RestoreCollector.RestoreCollector("+o365AccountId+", Restore restoreObject,"+restoreId+", "+backupId+", "+backupIdentifier+", JSONArray restoreParams, String initiator)");
		
		// Becomes true only when the target account differs from the source account, and is then
		// passed to registerRestore.
		boolean otherRestore = false;
		
		this.auditPK = auditPK;

		// For a restore in place the source account is kept; otherwise the target account and
		// mailbox are read from targetOptions.
		if(targetOptions.getBoolean("ORIGINAL_LOCATION")) {
			this.o365AccountId = o365AccountId;
		} else {
			this.o365AccountId = targetOptions.getLong("O365_ACCOUNT_ID");
			
			try {
				// GeneralUtil.replaceChar's result is URL-decoded as UTF-8; if decoding throws,
				// the error is only logged and mailboxUpn stays null.
				this.mailboxUpn = URLDecoder.decode(GeneralUtil.replaceChar(targetOptions,"MAILBOX_UPN"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
			
			if(!o365AccountId.equals(this.o365AccountId)) {
				otherRestore = true;
			}
		}
		
		// Registers this collector on the target account, not the source one; for a cross-account
		// restore that is targetOptions' O365_ACCOUNT_ID.
		O365AccountManager.getCollectionManager().getO365tAccountObject(this.o365AccountId).registerRestore(restoreId, this, otherRestore);
		
		this.restoreObject 	= restoreObject;
		
		this.restoreId			= restoreId;
		
		this.backupId				= backupId;
		
		this.backupIdentifier	= backupIdentifier;

		this.restoreParams = restoreParams;
		
		this.targetOptions = targetOptions;

		this.restoreOptions = JSONObjectUtil.toHashMap(restoreOptions);
		
		this.folderSelectionDetailsRpe = folderSelectionDetailsRpe;
		
		try {
			// Every mailboxUpn in the advanced search items is URL-decoded in place. An exception
			// anywhere in this block is logged and the fields after the failing line keep their
			// defaults.
			if(advancedSearchInfo.has("advancedSearchItems")) {
				this.advancedSearchItems = advancedSearchInfo.getJSONObject("advancedSearchItems");
				Iterator mailboxes = advancedSearchItems.keys();
				while(mailboxes.hasNext()) {
					String key = mailboxes.next().toString();
					advancedSearchItems.put(key, advancedSearchItems.getJSONObject(key).put("mailboxUpn",URLDecoder.decode(GeneralUtil.replaceChar(advancedSearchItems.getJSONObject(key),"mailboxUpn"), "UTF-8")));
				}
				
				this.advancedSearchFilter = advancedSearchInfo.getJSONArray("advancedSearchFilter");
				this.advancedSearchFolderType = advancedSearchInfo.getString("folderType");
				this.advancedSearchSelectAll = advancedSearchInfo.getBoolean("selectAll");
				this.mailboxIds = advancedSearchInfo.getJSONArray("advmbxIds");
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stacktrace: " +LogWriter.getStackTrace(e));
		}

		this.isComplete			= false;
		
		this.initiator			= initiator;
		
		// Built with the source account id argument, and with exchangeType still at its initial 0;
		// restoreItems() later sets the exchange type and tenant name.
		this.operationInfo = new OperationInfo(o365AccountId, OperationType.Restore, restoreStartTime, exchangeType, this.initiator, this.restoreId, restoreJobName);
		
		// The repository and ES node are looked up from the backup id. restoreItems() repeats this
		// lookup if it had to wait for the repository.
		repoDetails = O365BackupServer.getRepositoryDetails(this.backupId);
		
		this.repositoryId =	repoDetails.getLong("REPOSITORY_ID");
		
		nodeDetails = O365BackupServer.getESRepositoryDetails(this.backupId);

		node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
	
		// Service path of the node's storage; getServicePathId() exposes it and restoreItems() may
		// refresh it.
		this.servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
			
		this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		
		// hiddenAuditParams gets its ids here; the STATUS key is added later by restoreItems() or
		// terminate().
		hiddenAuditParams.put("type",31).put("RESTORE_IDENTIFIER", restoreId).put("BACKUP_ID",backupId).put("RESTORE_JOB_NAME", restoreJobName);
		
		// These maps are created last in the constructor, so connectToPath and the secret key
		// methods depend on construction having finished.
		pathIdVsRepositoryObj = new ConcurrentHashMap<Long, RepositoryManager>();
		bidVsSecretKey = new HashMap<Long, String>();
		LogWriter.office365.severe("RestoreCollector Object Created");
		
	}

	/**
	 * Node Configuration Object for the connected node
	 */
	
	NodeConfiguration node = null;
	
	/**
	 * JSONObject holding the repository details
	 */
	
	JSONObject repoDetails = null;
	
	/**
	 * Node details from getESRepositoryDetails; they give HOST_NAME, NODE_ID, REPOSITORY_ID and
	 * NODE_NAME to later steps.
	 */
	JSONObject nodeDetails = null;
	
	String backupDataPath = null;
	
	/**
	 * Mapper used to register and remove the EXCHANGE_RESTORE operation; restoreItems() may swap
	 * it for the mapper of a different repository.
	 */
	RepositoryMapper repositoryMapper = null;
	/**
	 * Checked by ESClusterUtil.isNodeInUse while restoreItems() waits for the repository.
	 */
	RepositoryMapper metaRepositoryMapper = null;
	
	/**
	 * Key of the audit record updated on completion, failure or interruption.
	 */
	Long auditPK = null;
	
	/**
	 * Cache of connected storage managers per path id; connectToPath fills it and
	 * disconnectAllStorages empties nothing but disconnects each entry.
	 */
	Map<Long, RepositoryManager> pathIdVsRepositoryObj = null;
	/**
	 * Secret keys per backup identifier, written by putSecretKey and read by getSecretKey.
	 */
	Map<Long, String> bidVsSecretKey = null;
	Long servicePathId = null;

	/**
	 * Method to add to the number of Items restored successfully in the Restore Collection
	 * @param Long
	 */
	
	public void setSuccessItemsCount(final Long successItems)
	{
		// Adds to the running total instead of replacing it: calls with 5 and then 3 leave 8.
		this.successItems += successItems;
	}

	/**
	 * Method to get the Total number of Items restored successfully in the Restore Collection
	 * @return Long
	 */
	
	public Long getSuccessItemsCount()
	{
		return successItems;
	}
	
	/**
	 * Method to add to the number of Items skipped in the Restore Collection
	 * @param Long
	 */
	
	public void setSkippedItemsCount(final Long skippedItems)
	{
		// Accumulates like setSuccessItemsCount, so each call passes only the new skipped count.
		this.skippedItems += skippedItems;
	}

	/**
	 * Method to get the Total number of Items skipped in the Restore Collection
	 * @return Long
	 */
	
	public Long getSkippedItemsCount()
	{
		return skippedItems;
	}

	/**
	 * Method to add to the number of Items failed in the Restore Collection
	 * @param Long
	 */
	
	public void setFailedItemsCount(final Long failedItems)
	{
		// Accumulates like the other count setters; the totals feed the status polls and the audit
		// payload.
		this.failedItems += failedItems;
	}

	/**
	 * Method to get the Total number of Items failed in the Restore Collection
	 * @return Long
	 */
	
	public Long getFailedItemsCount()
	{
		return failedItems;
	}

	/**
	 * public method to return the restore completion status of the MS Organization
	 * @return boolean
	 */

	public boolean isCompleted()
	{
		return this.isComplete;
	}

	/**
	 * Method to get the current backup Data Path for the present backup
	 * @return String
	 */

	public String getBackupDataPath()
	{
		// Built from backupId alone: backup 42 gives "exchangedata/42" where the separator is "/".
		return  "exchangedata" + File.separator + backupId;
	}

	/**
	 * Method to get the repository id to which the MS Organization is restored from
	 * @return Long
	 */

	public Long getRepositoryId()
	{
		return repositoryId;
	}
	
	
	/**
	 * Connects at most once per path id. A failed connection throws with the storage message and
	 * is not cached, so a later call for the same path tries again.
	 */
	public synchronized void connectToPath(final Long pathId) throws Exception {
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
	 * Called from the finally block of restoreItems(), so every storage opened through
	 * connectToPath is disconnected however the job ends.
	 */
	private void disconnectAllStorages() {
		final Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		
		RepositoryManager repositoryObj = null;
		
		while(pathIds.hasNext()) {
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
		}
	}
	
	public Long getServicePathId()
	{
		return this.servicePathId;
	}
	
	/**
	 * A null key is not stored. The argument is returned unchanged, so a caller can store and use
	 * the key in one expression.
	 */
	public synchronized String putSecretKey(final Long backupIdentifier, final String secretKey) {
		try {
			if(secretKey!=null) {
				bidVsSecretKey.put(backupIdentifier, secretKey);
			}
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in RestoreCollector.putSecretKey() for backupIdentifier : "+backupIdentifier+" ex: "+LogWriter.getStackTrace(ex));
		}
		
		return secretKey;
	}
	
	/**
	 * Returns null when no key was stored for the backup identifier.
	 */
	public String getSecretKey(final Long backupIdentifier) {
		String secretKey = null;
		
		try {
			if(bidVsSecretKey.containsKey(backupIdentifier)) {
				secretKey = bidVsSecretKey.get(backupIdentifier);
			}
		} catch(Exception ex) {
			LogWriter.office365.severe("Exception in RestoreCollector.getSecretKey() for backupIdentifier : "+backupIdentifier+" ex: "+LogWriter.getStackTrace(ex));
		}
		
		return secretKey;
	}
	
	/**
	 * Entry point of the job thread. isComplete is set and the lock released in the finally block,
	 * whether or not the lock check passed.
	 */
	public void run()
	{
		LogWriter.office365.info("API called: RestoreCollector.run()");
		
		try
		{
			if(restoreObject.lockCheck())
			{
				LogWriter.office365.severe("RestoreCollector with restore id : [" + this.restoreId + "] started Running");
				
				//Register Operation to repository
				repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_RESTORE);
				// Publishes the job as running with zero counts before any step begins.
				O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,-1,0L,0L, 0L);
				restoreItems();
				
				//Remove Operation from repository
				repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_RESTORE);
			} 
			else 
			{
				LogWriter.office365.severe("Will automatically be queued");
			}
		} 
		catch (final Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		} 
		finally
		{
			this.isComplete		= true;
			restoreObject.lockRelease();
			LogWriter.office365.info("Unlocked Restore thread");
		}
	}

	/**
	 * Once true it stays true (terminate() only writes it while it is false); every status and
	 * step update receives its value.
	 */
	private AtomicBoolean doNotUpdateStepAndOperationInfo = new AtomicBoolean(false);
	private String failureMessage;
	
	/**
	 * Method to execute the restore job
	 * @throws JSONException
	 */

	public void restoreItems() throws JSONException
	{
		// Start of the current step; failure paths and the final step use it to report elapsed
		// seconds.
		Date tempDate = new Date();
		
		Long stepId = null;
		
		Long connectionTime = null;
		
		// Each failure below ends with throw new Exception(), which jumps to the catch block that
		// writes the failed status, audit and notification.
		operationInfo.setStartTime(restoreStartTime);
		
		try {
			
			//Get Account Details
			Properties accountDetails = TenantConfigurationServer.getO365AccountProps(o365AccountId);
			accountDetails.put("accountID", String.valueOf(o365AccountId));
			
			// Throws if EXCHANGE_TYPE is missing or not an integer; that lands in the catch block
			// like any other failure.
			exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
			String organizationName = accountDetails.getProperty("O365_ACCOUNT");
			
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle ();
			
			// The first call opens the "job started" step and returns its id. The second passes
			// that id back to update the same step right away.
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.step_restore_job_started"),
																0L, -1, new JSONArray()
																.put("rmp.exchange.export.job_started"), 0L, 0L,null);
			
			O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.step_restore_job_started"),
																0L, 1, new JSONArray()
																.put("rmp.exchange.export.job_started"), 0L, stepId, null);
			
			//Mailbox Refresh
			tempDate = new Date();
			
			// A refresh runs only when the last one was not successful; an ongoing refresh is
			// awaited instead of starting a second one.
			if(!MailboxManagerServer.isMailboxRefreshSuccessful(o365AccountId)) {
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.perform_maibox_refresh"), 
										0L, -1, null, 0L, 0L, null);
				
				if(MailboxManagerServer.isMailboxRefreshRunning(o365AccountId)) {
					MailboxManagerServer.waitUntilMbxRefreshCompletion(o365AccountId);
				} else {
					MailboxManagerServer.refreshMailboxes(o365AccountId, new JSONObject(), false, exchangeType, true);
				}
				
				// The result is checked again after waiting or refreshing; if it is still
				// unsuccessful the step is closed with 0 and the job fails.
				if(!MailboxManagerServer.isMailboxRefreshSuccessful(o365AccountId)) {
					O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, 
							new JSONArray().put("rmp.exchange.common.mailbox_refresh_failed"), 
							0L, 0, new JSONArray().put(""), 0L, stepId, null);
					
					throw new Exception();
				}
				
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, 
						new JSONArray().put("rmp.exchange.common_mailbox_refresh_success"), 
									0L, 1, null, 
									0L, stepId, null);
			}
			
			//Connect to Repository
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 
													0L, -1, null, 0L, 0L, null);
			
			tempDate = new Date();
			
			boolean repositoryQueued = false;
			
			// Polls every 10 seconds until neither the meta repository node nor a repository
			// change for this backup is in use. Each pass rewrites the queued step with the
			// seconds waited so far.
			while(true) {
				if(!ESClusterUtil.isNodeInUse(metaRepositoryMapper) && !repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId)) {
					break;
				}
				
				repositoryQueued = true;
				
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId,
						new JSONArray().put("rmp.exchange.es.connect_repository_queued"),
						(new Date().getTime()-tempDate.getTime())/1000, -1,
						new JSONArray().put("rmp.exchange.es.repository_in_use").put(repoDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
				
				Thread.sleep(10000);
			}
			
			// After a wait the repository may be different, so the details, service path and both
			// mappers are fetched again, and the restore operation moves from the old mapper to
			// the new one.
			if(repositoryQueued) {
				repoDetails = O365BackupServer.getRepositoryDetails(backupId);
				nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);

				servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
				
				repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_RESTORE);
				
				repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_RESTORE);
				
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 
						(new Date().getTime()-tempDate.getTime())/1000, -1, null, 0L, stepId, null);
			}
			
			JSONObject nodePropertiesCons = ESClusterDetails.updateRepositoryUsage(nodeDetails, false);
			JSONArray nodeStatus = nodePropertiesCons.getJSONArray("nodeDetails");
			LogWriter.office365.info("Repository status : "+DataMaskUtil.maskData(nodeStatus).toString());
			
			// Fails when no node status is returned or the first node's STATUS_MSG is not the
			// success key. Because of short-circuit evaluation, updateRoutingAllocation runs only
			// when both of those checks pass.
			if(nodeStatus.length() == 0 || (nodeStatus.length()>0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) || !updateRoutingAllocation(nodeDetails)) {
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 
						(new Date().getTime()-tempDate.getTime())/1000, 0, new JSONArray().put("rmp.exchange.es.connect_repository_failed").put(repoDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
				
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 0L, -1, null, 0L, 0L, null);
				
				operationInfo.setFailureMessage("Connecting to repository "+repoDetails.getString("REPOSITORY_NAME")+" failed.");
				operationInfo.setOperationStatus(OperationStatus.Failed);
				// Whole seconds plus one: a job that failed after 2500 ms records 2500/1000 + 1 =
				// 3.
				operationInfo.setTimeTaken((new Date().getTime() - restoreStartTime.getTime())/1000 + 1);
				
				throw new Exception();
			}
			
			// Only the first node's entry is read; ESUtil.revertReadOnlyDelete is called only when
			// it reports free space.
			boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
			
			if(isFreeSpaceAvailable) {
				ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));
			}
			
			// Waits for the "o365mailboxcontent" template indexing before the organization and
			// search steps.
			ESIndexer.waitForTemplateIndexing("o365mailboxcontent");
			
			O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connect_repository_success").put(repoDetails.getString("REPOSITORY_NAME")), 
					(new Date().getTime()-tempDate.getTime())/1000, 1, null, 0L, stepId, null);
			
			//Connect to organization
			Date connectDate = new Date();
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.connect_organization").put(organizationName), 
									0L, -1, null, 0L, 0L,null);

			// For exchange type 1 the EWS endpoint comes from the account's AZURE_ENVIRONMENT; for
			// other types ewsUrl keeps its current value.
			if (exchangeType == 1) {
				int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
				this.ewsUrl = O365Util.getEWSEndPoint(this.o365AccountId, azureEnvironment);
			}
			if(!targetOptions.getBoolean("ORIGINAL_LOCATION")) {
				// For a group mailbox the group owner is impersonated; otherwise the target
				// mailbox UPN is. BACKUP_MAILBOX_SMTP always gets the target UPN.
				final String impersonationUsername = MailboxManagerServer.isOffice365GroupMailbox(targetOptions.getLong("MAILBOX_ID"))?MailboxManagerServer.getGroupMailboxOwner(targetOptions.getLong("MAILBOX_ID")):mailboxUpn;
				accountDetails.put("IMPERSONATION_USERNAME", impersonationUsername);
				accountDetails.put("BACKUP_MAILBOX_SMTP", mailboxUpn);
			}
			
			connectionTime = ((new Date().getTime()-connectDate.getTime()));

            // The app permission check comes before the native connect, so an account that needs a
            // permission update fails without a connection attempt.
            if (!O365Util.isAppPermissionUpdated(o365AccountId)) {
                O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connecting_organization_failed").put(organizationName),
                        connectionTime / 1000L, 0, new JSONArray().put("rmp.o365.app_permission_need_update"), 0L, stepId, null);
                stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray()
                                .put("rmp.exchange.common.last_step"),
                        0L, -1, null, 0L, 0L, null);
                this.operationInfo.setFailureMessage("Connection to organization Failed");
                this.operationInfo.setAdditionalInfo("rmp.o365.app_permission_need_update");
                operationInfo.setOperationStatus(OperationStatus.Failed);
                operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);
                throw new Exception();
            }

			HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails, this.ewsUrl, o365AccountId, exchangeType);
			operationInfo.setTenantName(organizationName);
			operationInfo.setOperationStatus(OperationStatus.Initiated);
			operationInfo.setExchangeType(exchangeType);
			connectionTime = ((new Date().getTime()-connectDate.getTime()));
			
			// The native result map must hold "status"; on failure its "errorMsg" is a resource
			// key, shown translated in the operation info and as the raw key in the step.
			if(Boolean.parseBoolean(connectionStatus.get("status").toString())) {
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.connect_organization_success").put(organizationName), 
						connectionTime/1000, 1, null, 0L, stepId, null);
			} else {
				String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
				
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.es.connecting_organization_failed").put(organizationName), 
											connectionTime/1000, 0, new JSONArray().put(connectionStatus.get("errorMsg").toString()), 0L, stepId, null);
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
										0L, -1, null, 0L, 0L, null);
				this.operationInfo.setFailureMessage("Connection to organization Failed");
				this.operationInfo.setAdditionalInfo(errorMsg);
				operationInfo.setOperationStatus(OperationStatus.Failed);
				operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);
				
				throw new Exception();
			} 
			
			//If restore target is not the original location, check or create the target folder in the mailbox
			
			HashMap targetFolderStatus = null;
			
			// A target folder is resolved only when not restoring in place. targetFolderStatus
			// stays null for a restore in place and is passed that way to every mailbox thread.
			if(!targetOptions.getBoolean("ORIGINAL_LOCATION")) {
				tempDate = new Date();
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.step_processing_target_mailbox").put(mailboxUpn),
																	0L, -1, null, 0L, 0L, null);
				
				ArrayList targetFolder = new ArrayList();
				
				JSONObject targetFolderInfo = targetOptions.getJSONObject("FOLDER_INFO");
				
				// An empty parentFolderId means the folder already exists, so its folderId is used
				// without a native call.
				if(targetFolderInfo.getString("parentFolderId").isEmpty()) {
					targetFolderStatus = new HashMap();
					targetFolderStatus.put("folderId", targetFolderInfo.getString("folderId"));
					
					connectionTime = ((new Date().getTime()-tempDate.getTime()));
					
					O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.connected_to_target_mailbox").put(mailboxUpn),
		   									connectionTime/1000, 1, null, 0L, stepId, null);
				} else {
					HashMap folderInfo = JSONObjectUtil.toHashMap(targetFolderInfo);
					
					targetFolder.add(folderInfo);
					
					// The native check takes a list with just this folder, so only the first
					// status entry is read; its "folderStatus" decides success.
					ArrayList foldersStatus = ExchangeManagedNative.checkAndUpdateFolderStatus(accountDetails, this.ewsUrl, this.o365AccountId, exchangeType, targetFolder);
					connectionTime = ((new Date().getTime()-tempDate.getTime()));
					
					targetFolderStatus = (HashMap)foldersStatus.get(0);
					
					if(!Boolean.parseBoolean(targetFolderStatus.get("folderStatus").toString())) {
						O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.step_connecting_to_target_mailbox_failed").put(mailboxUpn),
								connectionTime/1000, 0, new JSONArray().put("rmp.exchange.common.creating_target_failed"), 0L, stepId, null);
						
						stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
								0L, -1, null, 0L, 0L, null);
						
						operationInfo.setOperationStatus(OperationStatus.Failed);
						operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);

						throw new Exception();
					}
					
					O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.connected_to_target_mailbox").put(targetFolderInfo.getString("folderStructure")),
							   							connectionTime/1000, 1, null, 0L, stepId, null);
				}
			}
			
			tempDate = new Date();
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.enumerating_mailbox"), 0L, -1, null, 0L, 0L, null);
			
			connectionTime = ((new Date().getTime()-tempDate.getTime()));
			
			// Select-all turns a search into explicit selections: for each mailbox with hits,
			// every hit is added to its folder's selectedItems unless that folder's
			// unselectedItems holds the hit's id.
			if(advancedSearchSelectAll) {
				JSONObject reqParams = new JSONObject()
						.put("backupId", backupId)
						.put("advmbxIds", mailboxIds)
						.put("mustQuery", true)
						.put("backupIdentifier", backupIdentifier)
						.put("folderType", advancedSearchFolderType)
						.put("advancedSearch", true)
						.put("filter", advancedSearchFilter)
						.put("includeFields", new JSONArray().put("FOLDER_UNIQUE_ID").put("originalId"));
				
				SearchFilter searchFilter = new SearchFilter(reqParams);
				SearchObject searchObject = new SearchObject(searchFilter);

				ArrayList<HashMap<String, Object>> searchResults = searchObject.getSearchHitsByIdsQuery();
				
				HashMap<String, HashMap<String, Object>> mailboxes = O365ExplorerServer.getMailboxesUpnAndBid(backupId, backupIdentifier);
				
				for (HashMap mailboxResult : searchResults) {
					
					Long mailboxId = (Long)mailboxResult.get("mailboxId");

					ArrayList<SearchHit> searchHits = (ArrayList<SearchHit>)mailboxResult.get("items");
					
					if(searchHits.size()>0) {
						
						// A mailbox with no selection yet gets an empty folders object. An
						// existing one has its unselectedItems arrays turned into ArrayLists so
						// the membership test below can call contains().
						if(!advancedSearchItems.has(mailboxId.toString())) {
							advancedSearchItems.put(mailboxId.toString(), new JSONObject()
									.put("mailboxUpn", mailboxes.get(mailboxId.toString()).get("upn"))
									.put("folders", new JSONObject()));
						} else {
							JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
							for(int i=0;i<folderKeys.length();i++) {
								if(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).has("unselectedItems")) {
									// stored as a plain ArrayList so the contains() lookup below works
									advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).put("unselectedItems", (Object)JSONArrayUtil.toArrayList(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).getJSONArray("unselectedItems")));
								}
							}
						}
						
						for(SearchHit hit : searchHits) {
							
							String itemId = hit.getId();
							// Folder keys join the hit's FOLDER_UNIQUE_ID and the mailbox's bid:
							// folder "F1" in a mailbox with bid 7 gives "F1_7".
							String parentId = hit.getSourceAsMap().get("FOLDER_UNIQUE_ID").toString()+"_"+mailboxes.get(mailboxId.toString()).get("bid");
							
							if(!(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId) &&
								 advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("unselectedItems") &&
								 ((ArrayList)advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).get("unselectedItems")).contains(itemId))) {
									// A missing folder entry or missing selectedItems array is
									// created before the hit id is appended.
									if(!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId)) {
										advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").put(parentId, new JSONObject().put("selectedItems", new JSONArray()));
									} else if(!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("selectedItems")) {
										advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).put("selectedItems", new JSONArray());
									}
									
									advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).getJSONArray("selectedItems").put(itemId);
								}
						}
					
						// Once a mailbox's hits are applied, unselectedItems is removed from each
						// of its folders, so the mailbox threads see only selectedItems.
						JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();
						for(int i=0;i<folderKeys.length();i++) {
							advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderKeys.getString(i)).remove("unselectedItems");
						}
					}
				}
			}
			
			// A mailbox whose RPE details carry "isFullyUnselected" is removed from restoreParams
			// and so gets no restore thread.
			Iterator rpeMailboxes = folderSelectionDetailsRpe.keys();
			while(rpeMailboxes.hasNext()) {
				String key = (String)rpeMailboxes.next();
				if(((JSONObject)folderSelectionDetailsRpe.get(key)).has("isFullyUnselected")) {
					restoreParams.remove(key);
				}
			}
			
			// When no mailbox is left the enumeration step fails and the job ends with "No
			// mailboxes available for restore".
			if(restoreParams.length() == 0) {
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), 
						connectionTime/1000, 0, new JSONArray().put("rmp.exchange.restore.step_no_mailboxes_for_restore"), 0L, stepId, null);
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
						0L, -1, null, 0L, 0L, null);
				
				operationInfo.setFailureMessage("No mailboxes available for restore");
				operationInfo.setOperationStatus(OperationStatus.Failed);
				operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);
				
				throw new Exception();
			}
			
			operationInfo.setMailboxCount(restoreParams.length());
			
			O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.mailbox_enumerated_count").put(restoreParams.length()), connectionTime/1000, 14, null, 0L, stepId, null);
			
			Iterator mailboxes = restoreParams.keys();

			MailboxThreadPool mbxThreadPool = new MailboxThreadPool(1);

			JSONObject mailboxInfo = null;

			// A force-terminate stops the queuing of further mailboxes; threads already queued
			// keep running.
			while(mailboxes.hasNext() && !isForceTerminated())
			{
				mailboxInfo = restoreParams.getJSONObject(mailboxes.next().toString());

				try {
					// The UPN is decoded before the thread is built. A failure here or in creating
					// the thread is logged and skips only that mailbox.
					mailboxInfo.put("mailboxUpn",URLDecoder.decode(GeneralUtil.replaceChar(mailboxInfo, "mailboxUpn"),"UTF-8"));
					
					// Each thread gets its own clone of accountDetails (a shallow copy of the
					// Properties table), so changes a thread makes to its table do not reach the
					// others.
					final MailboxRestoreThread mailboxRestoreThread = new MailboxRestoreThread(this.restoreId, this.backupId, this.backupIdentifier, mailboxInfo, targetOptions, restoreOptions, targetFolderStatus, this, (Properties)accountDetails.clone());
					
					synchronized (mailboxRestoreThreads) {
						mailboxRestoreThreads.add(mailboxRestoreThread);
					}
					
					mbxThreadPool.runTask(mailboxRestoreThread);
				} catch (final Exception e) {
					LogWriter.office365.info("Mailbox restore not initiated for "+mailboxInfo.optString("mailboxUpn")+" exception:\n"+LogWriter.getStackTrace(e));
				}
			}

			// After shutDown, the loop pushes the running counts every 3 seconds until every
			// queued task has finished.
			mbxThreadPool.shutDown();
			
			while(!mbxThreadPool.isTerminated())
			{
				try {
					O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,-1,successItems,failedItems,skippedItems);
					Thread.sleep(3000);
				} catch (final InterruptedException e) {
					LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				}
			}

			// A final status push, so the last counts are stored even if the pool ended between
			// two polls.
			O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,-1,successItems,failedItems,skippedItems);
			
			JSONObject completedInfo = new JSONObject();
			
			completedInfo.put("success", successItems);
			completedInfo.put("skipped", skippedItems);
			completedInfo.put("failed", failedItems);
			
			operationInfo.setCompletedInfo(completedInfo);
			operationInfo.setTotalCount(skippedItems+successItems+failedItems);
			
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
					0L, -1, null, 0L, 0L, null);
			
			tempDate = new Date();
			
			normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
			this.hiddenAuditParams.put("STATUS", 1);
			
			// The job counts as failed unless every enumerated mailbox was reported successful: 5
			// mailboxes with 4 successful gives Failed.
			if(operationInfo.getMailboxCount() > getSuccessfulMailboxes()) {
				RMPAuditHandler.updateAuditDetails(auditPK, "Failed", auditParams);
				O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,0,successItems,failedItems,skippedItems);
				operationInfo.setOperationStatus(OperationStatus.Failed);
			} else {
				RMPAuditHandler.updateAuditDetails(auditPK, "Completed", auditParams);
				O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,1,successItems,failedItems,skippedItems);
				operationInfo.setOperationStatus(OperationStatus.Completed);
			}
			
			O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
					((new Date().getTime()-tempDate.getTime())/1000)+1, 1, null, 0L, stepId, null);
			operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);
			
			LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from RestoreCollector.doRestore()");
			NotificationAPI.notifyOffice365(NotificationType.ExchangeRestore, operationInfo);
			
		} catch (Exception ex) {
			// Any failure above ends here. The audit gets STATUS 0 with the counts gathered so
			// far, while the restore status is written with zero counts, and the notification
			// still goes out.
			O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.common.last_step"), 
					((new Date().getTime()-tempDate.getTime())/1000)+1, 1, null, 0L, stepId, null);
			
			normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
			this.hiddenAuditParams.put("STATUS", 0);

			RMPAuditHandler.updateAuditDetails(auditPK, "Failed", auditParams);
			
			O365RestoreServer.updateRestoreStatus(doNotUpdate(), restoreId,0,0L,0L,0L);
			operationInfo.setTimeTaken(((new Date().getTime()-restoreStartTime.getTime())/1000)+1);
			
			LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from RestoreCollector.doRestore()");
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			NotificationAPI.notifyOffice365(NotificationType.ExchangeRestore, operationInfo);
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			
			return;
		} finally {
			// Runs after both the success and the failure path, so connected storages are always
			// released.
			disconnectAllStorages();
		}
	}
	
	/**
	 * Receives the node details, not the repository details. It sets index routing for
	 * "o365restoremailbox_<restoreId>_<backupId>" to the node's NODE_NAME, for example
	 * "o365restoremailbox_12_3". It returns false when there is no NODE_NAME or the update status
	 * is not "Success".
	 */
	private boolean updateRoutingAllocation(final JSONObject repoDetails) throws JSONException {
		if(repoDetails!=null && repoDetails.has("NODE_NAME")) {
			final String templateName = "routing_allocation_exchange_restore_"+restoreId;
			final String nodeName = repoDetails.getString("NODE_NAME");
			JSONArray indexes = new JSONArray();
			indexes.put("o365restoremailbox_"+restoreId+"_"+backupId);
			JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
			return status.getString("Status").equalsIgnoreCase("Success");
		}
		
		return false;
	}

	/**
	 * Drops one folder from a mailbox's selection and drops the mailbox once its folders are
	 * empty. A missing mailbox key throws a JSONException in org.json, which is logged and
	 * ignored.
	 */
	public synchronized void removeFromAdvancedSearchItems(final long mailboxId, final String folderId) {
		try {
			advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").remove(folderId);
			if(advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").length()==0) {
				advancedSearchItems.remove(String.valueOf(mailboxId));
			}
		} catch(Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
	
	public JSONObject getAdvancedSearchItems() {
		return this.advancedSearchItems;
	}
	
	public JSONObject getFolderSelectionDetailsRpe() {
		return this.folderSelectionDetailsRpe;
	}
	
	public JSONArray getAdvancedSearchFilter() {
		return this.advancedSearchFilter;
	}
	
	public boolean isAdvancedSearchSelectAll() {
		return advancedSearchSelectAll;
	}
	
	/**
	 * The doNotUpdate flag is written only while it is still false, so once set it cannot be
	 * cleared. The audit record is marked "Interrupted" with STATUS 3 and the counts gathered so
	 * far.
	 */
	public void terminate(boolean doNotUpdateStepAndOperationInfo) {
	    try {
	        if (!doNotUpdate()) {
				this.doNotUpdateStepAndOperationInfo.set(doNotUpdateStepAndOperationInfo);
	        }
			this.forceTerminate = true;

			normalAuditParams.put("Success", successItems).put("Failed", failedItems).put("Skipped", skippedItems);
			this.hiddenAuditParams.put("STATUS", 3);
			
			RMPAuditHandler.updateAuditDetails(auditPK, "Interrupted", auditParams);
		} catch (JSONException e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public boolean isForceTerminated() {
		return this.forceTerminate;
	}

	/**
	 * Passed as the first argument to every step and status update in restoreItems().
	 */
	public boolean doNotUpdate() {
		return doNotUpdateStepAndOperationInfo.get();
	}
	
	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
	
	public String getFailureMessage() {
		return failureMessage;
	}

	/**
	 * Compared with the operation's mailbox count once the pool ends, to choose between Completed
	 * and Failed.
	 */
	public void addSuccessfulMailboxes() {
		this.successfulMailboxes++;
	}

	public Long getSuccessfulMailboxes() {
		return successfulMailboxes;
	}
}
