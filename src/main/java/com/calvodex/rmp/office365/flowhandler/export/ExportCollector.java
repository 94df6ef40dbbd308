/*
 * Runs one export of mailbox content into a storage repository. It either reads from an existing
 * backup (first constructor) or works as a backup job that connects to the tenant's organization
 * (second constructor). The constructor checks that the export repository can be reached and
 * records a queued first step. run() then records progress, and export() works through refresh,
 * connection, license, repository and enumeration steps. export() gives one MailboxExportThread
 * per selected mailbox to a thread pool and polls until the pool ends. Mailbox threads get this
 * collector and report back through its atomic counters, setFailed, setSuccessfulMailboxes and
 * removeFromAdvancedSearchItems.
 */
package com.calvodex.rmp.office365.flowhandler.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.explorer.SearchFilter;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxExportThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportCollector implements Runnable {

	/**
	 * Tenant account id, used for the account properties, the mailbox refresh checks and the
	 * organization connection.
	 */
	public Long o365AccountId;
	private Long exportId;
	private Long backupId;
	private Long backupIdentifier;
	/**
	 * Selection keyed by mailbox. Each value is the info object handed to a MailboxExportThread,
	 * and an empty object ends enumeration with an error unless this is a retried backup.
	 */
	private JSONObject selectionInfo;
	private String advancedSearchFolderType;

	/**
	 * Step ids that are passed as the last argument of O365ExportUtil.populateExportStep to order
	 * the steps of an export.
	 */
	public enum StepConstents {
		/**
		 * CONNECT_LOCAL reuses id 2, the same id as ENUMERATION, so the repository-connection step
		 * and the enumeration step are recorded with the same value.
		 */
		JOB_INITIATE(0), CONNECTION(1), ENUMERATION(2), EXPORT_MAILBOX(3), POST_PROCESSING(4), LICENSE_VERIFY(6),CONNECT_LOCAL(2),MAilBOX_REFRESH(
				5);

		private final int stepId;

		StepConstents(int stepId) {
			this.stepId = stepId;
		}

		/**
		 * Returns the id given to the constant, for example 4 for POST_PROCESSING.
		 */
		public int getvalue() {
			return this.stepId;
		}
	}

	/**
	 * Set from the advanced search "selectAll" flag. When true, export() runs a search and merges
	 * every hit into advancedSearchItems.
	 */
	private boolean advancedSearchSelectAll = false;
	private JSONArray advancedSearchFilter;
	/**
	 * Maps each mailbox id to an object with "mailboxUpn" and "folders". Each folder key maps to
	 * "selectedItems" and sometimes "unselectedItems" arrays. Starts empty so the lookups in
	 * export() work even without advanced search input.
	 */
	private JSONObject advancedSearchItems = new JSONObject();
	/**
	 * Mailbox ids passed to the search as "advmbxIds" when selectAll is set.
	 */
	JSONArray mailboxIds = null;
	private String initiator;
	private Date initiatedTime;
	private RepositoryManager exportRepositoryObj;
	/**
	 * Export target path, taken from the repository's REPOSITORY_PATH, and the password handed
	 * unchanged to every MailboxExportThread.
	 */
	private String exportDirectory, password;

	// Operation stats
	private JSONArray errorMessage = null;
	/**
	 * The counters are atomics because each MailboxExportThread holds this collector and may
	 * update them while run() is still polling.
	 */
	private AtomicLong successfulItemsCount = new AtomicLong(0l);
	private AtomicInteger successfulMailboxes = new AtomicInteger(0);
	private AtomicInteger totalMailboxes = new AtomicInteger(0);
	private AtomicLong totalItems = new AtomicLong(0l);
	/**
	 * Id of the JOB_INITIATE step created in the constructor. run() and export() update it later.
	 */
	private Long firstStepID = null;

	// Thread pool to manage the mailboxes
	private MailboxThreadPool mbxThreadPool = new MailboxThreadPool(5);

	/**
	 * Never assigned in the shown code; getBackupDataPath builds its value fresh on each call
	 * instead.
	 */
	String backupDataPath= null;

	// Repository details
	private JSONObject repoDetails = null;
	private JSONObject nodeDetails = null;

	/**
	 * Service path of the backup's storage node, read in the first constructor and refreshed in
	 * export() after queuing. It stays null for backup jobs.
	 */
	private Long servicePathId = null;
	/**
	 * Mappers for the backup repository, set only by the first constructor. A non-null
	 * repositoryMapper is what makes run() register the operation and export() run the
	 * repository-connection step.
	 */
	private RepositoryMapper repositoryMapper = null;
	private RepositoryMapper metaRepositoryMapper = null;

	/**
	 * Checked between mailboxes in export(), so terminate() stops new mailbox threads from being
	 * queued.
	 */
	private boolean forceTerminate = false;
	/**
	 * Passed as the first argument of every O365ExportUtil step or operation call. It starts true
	 * for archive tasks.
	 */
	private AtomicBoolean doNotUpdateStepAndOperationInfo = new AtomicBoolean(
			false);
	/**
	 * completed is also set true when a constructor fails, so isCompleted() reports true for both
	 * finished and failed collectors.
	 */
	private boolean archiveTask = false;
	private boolean completed = false, failed = false;

	// Audit details
	private Long auditPK = null;
	private JSONObject normalAuditParams = new JSONObject();
	private JSONObject hiddenAuditParams = new JSONObject();
	/**
	 * Wraps the normal and hidden parameter objects by reference, so later puts into them still
	 * reach RMPAuditHandler through this object.
	 */
	private JSONObject auditParams = new JSONObject()
			.put("NORMAL", normalAuditParams).put("HIDDEN", hiddenAuditParams);
	
	/**
	 * backupJob is set only by the second constructor. retryBackup comes from its "retryBackup"
	 * parameter and restores earlier counters.
	 */
	private boolean backupJob = false;
	private boolean retryBackup = false;
	
	/**
	 * Tenant properties, exchange type and EWS endpoint, filled only by the backup-job
	 * constructor. ewsUrl stays empty unless EXCHANGE_TYPE is 1.
	 */
	public Properties accountDetails = null;
	public Integer exchangeType = null;
	public String ewsUrl = ""; 
	
	/**
	 * Default excluded folder ids. The backup-job constructor appends the caller's list without
	 * removing duplicates.
	 */
	public  List<Integer> excludedFolderIds = new ArrayList<Integer>(Arrays.asList(1,3,5,6,7,8,10,11,12));
	
	/**
	 * Date range stored as "dd-MM-yyyy HH:mm:ss" strings. Both stay empty unless the backup-job
	 * constructor receives a fromDate.
	 */
	public String fromDate = "";
	public String toDate ="";
	/**
	 * isSplitPST is true only when params contains SPLIT_PST_SIZE. In that case splitPSTSize holds
	 * that value, and otherwise it is null.
	 */
	public boolean isSplitPST; 
	public String exportJobName ;
	/**
	 * Set to true by the first constructor and left false by the backup-job constructor.
	 */
	public boolean esBackupToPST = false; 
	public Long splitPSTSize; 
	
	/**
	 * Reports whether params carried SPLIT_PST_SIZE when the collector was built.
	 */
	public boolean splitPSTCheck(){
		return this.isSplitPST;
	}
	public Long getSplitPSTSize() {
		return this.splitPSTSize;
	}
	/**
	 * Builds an export from an existing backup. It sets up fields, optional advanced search input,
	 * the export repository check, backup repository mappers and the first step. On any failure it
	 * marks the collector completed and failed, stores the message and rethrows.
	 */
	public ExportCollector(Long o365AccountId, Long exportId, Long backupId,
			Long backupIdentifier, JSONObject selectionInfo, JSONObject advancedSearchInfo,
			String initiator, Date initiatedTime,  Long exportRepositoryId,
			String password, long totalItems, Long auditPK, JSONObject params) throws Exception 
	{

		try {
			
			
			LogWriter.office365.info("API called: ExportCollector. ExportCollector(Long o365AccountId(" + o365AccountId
					+ "), Long exportId,(" + exportId  + ") Long backupId(" + backupId
					+ "), Long backupIdentifier(" + backupIdentifier
					+ "), JSONObject selectionInfo, JSONObject advancedSearchInfo, String initiator, Date initiatedTime, String exportDirectory, String password, long totalItems("+totalItems 
					+"), Long auditPK)");

			// An initiator of "Archive task", in any letter case, turns on archive mode and stops
			// step and operation updates from the start.
			if (initiator.equalsIgnoreCase("Archive task")) {
				this.archiveTask = true;
				this.doNotUpdateStepAndOperationInfo.set(true);
			}

			this.o365AccountId = o365AccountId;
			this.exportId = exportId;
			this.backupId = backupId;
			this.backupIdentifier = backupIdentifier;
			this.selectionInfo = selectionInfo;

			try {
				// Any error while reading advanced search input is only logged. Fields set before
				// the failing key keep their values, and the rest keep their defaults.
				if(advancedSearchInfo.has("advancedSearchItems")) {	
					advancedSearchItems = advancedSearchInfo.getJSONObject("advancedSearchItems");
					Iterator mailboxes = advancedSearchItems.keys();

					while(mailboxes.hasNext()) {
						String key = mailboxes.next().toString();

						// The mailbox UPNs of archive tasks are kept as given. For other exports
						// they are URL-decoded as UTF-8 after GeneralUtil.replaceChar.
						if (!isArchiveTask()) {
							advancedSearchItems.put(key, advancedSearchItems.getJSONObject(key).put("mailboxUpn",URLDecoder.decode(GeneralUtil.replaceChar(advancedSearchItems.getJSONObject(key),"mailboxUpn"), "UTF-8")));
						}
					}
	
					// Read only when "advancedSearchItems" exists, so all four keys must be
					// present for a full advanced search setup.
					advancedSearchFilter = advancedSearchInfo.getJSONArray("advancedSearchFilter");
					advancedSearchFolderType = advancedSearchInfo.getString("folderType");
					advancedSearchSelectAll=advancedSearchInfo.getBoolean("selectAll");
					mailboxIds=advancedSearchInfo.getJSONArray("advmbxIds");
				}
			} catch (Exception e) {
				LogWriter.office365.severe("Exception Stacktrace: "+LogWriter.getStackTrace(e));
			}
			this.initiator = initiator;
			this.initiatedTime = initiatedTime;
			// Hidden audit parameters that finishUpdatingAuditDetails sends along with the counts.
			hiddenAuditParams.put("type", 55)
			.put("EXPORT_IDENTIFIER", exportId).put("BACKUP_ID", backupId);
			this.auditPK = auditPK;
			
			this.isSplitPST = params.has("SPLIT_PST_SIZE");
			this.splitPSTSize = params.has("SPLIT_PST_SIZE") ? params.getLong("SPLIT_PST_SIZE") : null;
			this.esBackupToPST = true;
			// Archive names are built from the schedule and backup id: SCHEDULE_NAME "Weekly" and
			// backupId 42 give "Archive-Weekly(42)". Other exports use EXPORT_JOB_NAME.
			this.exportJobName = isArchiveTask() ? "Archive-"+params.getString("SCHEDULE_NAME")+"("+backupId+")" : params.getString("EXPORT_JOB_NAME");
			// Replaces the initial zero counter with the caller's total. Later setTotalItemsCount
			// calls add on top of this value.
			this.totalItems=new AtomicLong(totalItems);
			// Validating repository
			JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(exportRepositoryId);
			// The connection is opened only to prove the export repository is reachable. The
			// finally block disconnects it whether construction succeeds or not.
			exportRepositoryObj = new RepositoryManager(exportRepoDetails.getLong("REPOSITORY_ID"), exportRepoDetails.getInt("REPOSITORY_TYPE"));
			JSONObject repoStatus= exportRepositoryObj.connectToStorage();
			// A false "status" stops construction with a localized message naming the repository.
			if(!repoStatus.getBoolean("status")) {
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"),exportRepoDetails.getString("REPOSITORY_NAME")));
			}

			this.exportDirectory = exportRepoDetails.getString("REPOSITORY_PATH");
			this.password = password;

			// Getting O365 Backup Repository details
			repoDetails = O365BackupServer.getRepositoryDetails(this.backupId);
			// Node details of the backup repository supply the NODE_ID used to look up the service
			// path.
			nodeDetails = O365BackupServer.getESRepositoryDetails(this.backupId);
			
			// Getting service path details
			servicePathId = OnPremStorageUtil.getServicePathDetails(
					nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");

			// Mappers are fetched by the backup's REPOSITORY_ID. run() registers the export on
			// repositoryMapper, and export() waits on both mappers while the node is busy.
			repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
			metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));

			// The queued first step is recorded last, only after every lookup above has succeeded.
			firstStepID = O365ExportUtil.populateExportStep(
					doNotUpdate(), this.exportId, null, null, null,
				    new JSONArray().put("rmp.exchange.export.step_export_job_queued"),
					6,
					StepConstents.JOB_INITIATE.getvalue());
		} catch (Exception e) {
			// Marking the collector completed lets callers see a collector whose construction
			// failed as finished.
			this.completed = true;
			setErrorMessage(new JSONArray().put(e.getMessage()));
			
			// Only exceptions whose message contains both "Connecting to repository" and "failed"
			// also get a failed JOB_INITIATE step recorded. Other failures only keep the message
			// and rethrow.
			if (e.getMessage().contains("Connecting to repository") && e.getMessage().contains("failed")){
				firstStepID = O365ExportUtil.populateExportStep(
						doNotUpdate(), this.exportId, null, null, null,				
						new JSONArray().put("rmp.o365.exchange.export.failed"),
						0,
						StepConstents.JOB_INITIATE.getvalue());
				
				O365ExportUtil.updateExportStep(doNotUpdate(), firstStepID , 0,
						null, null, new JSONArray().put(e.getMessage()), false,null);
			}

			LogWriter.office365.severe("Exception in ExportCollector.constructir: " + LogWriter.getStackTrace(e));

			// The failed flag makes a later run() report status 0.
			setFailed();


			// Rethrown so the caller does not start a collector that is only partly set up.
			throw e;
		}
		finally{
			// Releases the storage connection opened for the reachability check.
			exportRepositoryObj.disconnectStorage();
		}
	}
	
	/**
	 * Builds a backup-job export. It loads the account properties and EWS endpoint, adds excluded
	 * folders, can restore counters from a retry and formats the optional date range. Failure is
	 * handled the same way as in the first constructor.
	 */
	public ExportCollector(Long o365AccountId, Long exportId, 
			JSONObject selectionInfo, 
			String initiator, Date initiatedTime, Long exportRepositoryId,
			String password, Long auditPK, JSONArray excludedFolders, Date fromDate, Date toDate, JSONObject params) 
			throws Exception {

		try {
			LogWriter.office365.info("API called: ExportCollector. ExportCollector(Long o365AccountId(" + o365AccountId
					+ "), Long exportId,(" + exportId
					+ "), JSONObject selectionInfo, String initiator, Date initiatedTime, String exportDirectory, String password, Long auditPK)");
			// Marks the collector as a backup job, so export() refreshes mailboxes and connects to
			// the organization, and run() reports total item counts.
			this.backupJob = true;
			this.retryBackup=params.optBoolean("retryBackup", false);
			this.o365AccountId = o365AccountId;
			this.exportId = exportId;
			this.selectionInfo = selectionInfo;
			this.initiator = initiator;
			this.initiatedTime = initiatedTime;
			// backupId is never set in this constructor, so BACKUP_ID is recorded with a null
			// value.
			hiddenAuditParams.put("type", 55)
			.put("EXPORT_IDENTIFIER", exportId).put("BACKUP_ID", backupId);
			this.auditPK = auditPK;
			this.exportJobName=params.getString("EXPORT_JOB_NAME");
			this.isSplitPST = params.has("SPLIT_PST_SIZE");
			this.splitPSTSize = params.has("SPLIT_PST_SIZE") ? params.getLong("SPLIT_PST_SIZE") : null;
			// Validating repository
			JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(exportRepositoryId);
			// This check works the same as in the first constructor: connect, test "status", then
			// disconnect in finally.
			exportRepositoryObj = new RepositoryManager(exportRepoDetails.getLong("REPOSITORY_ID"), exportRepoDetails.getInt("REPOSITORY_TYPE"));
			JSONObject repoStatus= exportRepositoryObj.connectToStorage();
			
			if(!repoStatus.getBoolean("status")) {
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"),exportRepoDetails.getString("REPOSITORY_NAME")));
			}

			this.exportDirectory = exportRepoDetails.getString("REPOSITORY_PATH");
			this.password = password;

			// The account id is added as a string because the properties object holds string
			// values.
			accountDetails = TenantConfigurationServer.getO365AccountProps(this.o365AccountId);
			accountDetails.put("accountID", String.valueOf(o365AccountId));
			this.exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
			// Only EXCHANGE_TYPE 1 needs AZURE_ENVIRONMENT and an EWS endpoint. Other types keep
			// the empty ewsUrl.
			if(this.exchangeType == 1) {
				int azureEnvironment=Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
				this.ewsUrl = O365Util.getEWSEndPoint(o365AccountId, azureEnvironment);  
			}
			
			// The caller's excluded folders are appended after the default ids.
			ArrayList<Integer> list = JSONArrayUtil.toArrayList(excludedFolders);
			this.excludedFolderIds.addAll(list);
			
			
			// A retry carries on from the saved counts, each defaulting to 0, so the progress
			// reported later includes the earlier attempt.
			if(this.retryBackup) {
				this.totalMailboxes.set(params.optInt("MAILBOXES_COUNT", 0));
				this.successfulItemsCount.set(params.optLong("SUCCESS_COUNT",0));
				this.totalItems.set(params.optLong("EXPORT_ITEMS_COUNT",0));
				this.successfulMailboxes.set(params.optInt("SUCCESSFUL_MAILBOXES_COUNT",0));
			}

			firstStepID = O365ExportUtil.populateExportStep(
					doNotUpdate(), this.exportId, null, null, null,
					 new JSONArray().put("rmp.exchange.export.step_export_job_queued"),
					6,
					StepConstents.JOB_INITIATE.getvalue());
			
			// Only fromDate is checked for null. When it is set, toDate is formatted with the same
			// pattern.
			if(fromDate!=null)
			{
				String dateFormat = "dd-MM-yyyy HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				this.fromDate=sdf.format(fromDate);
				this.toDate=sdf.format(toDate);
			}
		} catch (Exception e) {
			// Same failure handling as the first constructor: mark completed, keep the message,
			// record a failed step for repository connection errors, set failed and rethrow.
			this.completed = true;
			setErrorMessage(new JSONArray().put(e.getMessage()));
			
			if (e.getMessage().contains("Connecting to repository") && e.getMessage().contains("failed")){
				firstStepID = O365ExportUtil.populateExportStep(
						doNotUpdate(), this.exportId, null, null, null,				
						new JSONArray().put("rmp.o365.exchange.export.failed"),
						0,
						StepConstents.JOB_INITIATE.getvalue());
				
				O365ExportUtil.updateExportStep(doNotUpdate(), firstStepID , 0,
						null, null, new JSONArray().put(e.getMessage()), false,null);
			}

			LogWriter.office365.severe("Exception in ExportCollector.constructir: " + LogWriter.getStackTrace(e));

			setFailed();


			throw e;
		}
		finally{
			// Releases the export repository connection opened for the check.
			exportRepositoryObj.disconnectStorage();
		}
	}
	
	
	/**
	 * Runs the whole export on the calling thread. It sets the starting status, runs export(),
	 * sets the final status and audit, updates the license count and marks the collector completed
	 * last.
	 */
	public void run() {
		LogWriter.office365.info( "ExportCollector with exportId["+ exportId + "] started running");
		// Status -1 is sent at the start. The total is included only for backup jobs, whose total
		// is known ahead of time.
		O365ExportUtil.updateOperationInfo( doNotUpdate(), exportId,
				-1, getSuccessfulItemsCount(), isBackupJob() ? getTotalItemsCount(): null, errorMessage,successfulMailboxes.get());
		// Moves the queued first step to the "started" message before any work begins.
		O365ExportUtil.updateExportStep(doNotUpdate(), firstStepID , -1,
				null, null, null, true, new JSONArray().put("rmp.exchange.export.step_export_job_started"));

		// Registering the EXCHANGE_EXPORT operation on the backup repository node lets other
		// modules see it is in use. This happens only for exports read from a backup.
		if(repositoryMapper != null){
			repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_EXPORT);
		}

		// export() catches its own exceptions and reports them through failed and errorMessage, so
		// the steps below always run.
		export();

		// export() may have swapped repositoryMapper after queuing, so the operation is removed
		// from the mapper it was last registered on.
		if(repositoryMapper != null){
			repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_EXPORT);
		}
		
		// The final status is 0 if export() or any mailbox thread called setFailed, and 1
		// otherwise.
		O365ExportUtil.updateOperationInfo( doNotUpdate(), exportId,
				isFailed() ? 0 : 1, getSuccessfulItemsCount(),
				isBackupJob() ? getTotalItemsCount() : null, errorMessage, successfulMailboxes.get());
		finishUpdatingAuditDetails();
		O365ExportServer.updateExportLicenseCount();

		LogWriter.office365.info( "ExportCollector with exportId[" + exportId
				+ "] finished running. Success: "
				+ getSuccessfulItemsCount() + "/" + getTotalItemsCount()
				+ " (errorMessage: " + errorMessage + ")");
		// Set only after all reporting, so isCompleted() becomes true once nothing else is left to
		// update.
		completed = true;
	}

	/**
	 * Counts this export's RMPO365ExportObjects rows with STATUS 1 whose joined mailbox type
	 * matches O365Constants.LICENSING_MAILBOXES. It returns 0 on any error.
	 */
	private int getLicenseConsumed(Long exportId) {
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("RMPO365ExportObjects"));
			query.addSelectColumn(Column.getColumn("RMPO365ExportObjects",
					"O365_OBJ_ID"));
			// Joins the export objects to RMPO365Mailboxes on MAILBOX_ID so that the mailbox type
			// can be filtered.
			Criteria cri = new Criteria(Column.getColumn(
					"RMPO365ExportObjects", "MAILBOX_ID"), Column.getColumn(
							"RMPO365Mailboxes", "MAILBOX_ID"),
							0);
			Join join = new Join("RMPO365ExportObjects", "RMPO365Mailboxes",
					cri, 2);
			query.addJoin(join);
			// The row filters are combined with AND: STATUS equal to 1, then this
			// EXPORT_IDENTIFIER, then the mailbox type condition.
			Criteria statusCrit = new Criteria(Column.getColumn(
					"RMPO365ExportObjects", "STATUS"),
					Integer.valueOf(1), 0);
			statusCrit = statusCrit.and(new Criteria(Column.getColumn(
					"RMPO365ExportObjects", "EXPORT_IDENTIFIER"),
					exportId, 0));
			statusCrit = statusCrit
					.and(new Criteria(Column.getColumn("RMPO365Mailboxes",
							"MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES
							.toArray(), 9));
			query.setCriteria(statusCrit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			int size = dObj.size("RMPO365ExportObjects");
			// A size of -1 means the data object has no rows for the table, so it is reported as
			// 0.
			size = size == -1 ? 0 : size;
			return size;

		} catch (Exception e) {
			LogWriter.office365.severe( e.toString());
			return 0;
		}
	}

	/*
	 * Method where the export operation starts
	 */
	private void export() {
		// export() records each stage as a step and throws on the first failing one. It then
		// enumerates and queues mailbox threads and waits for them. Its finally block always adds
		// a last post-processing step, even after the catch block returns.
		O365ExportUtil.updateExportStep(doNotUpdate(), firstStepID , 1,
				null, null, null, true, null);

		// stepID always points to the newest step, so the catch block marks whichever step was
		// running as failed.
		Long stepID = null;
		// A message key or text is set just before a planned throw. It stays null for unexpected
		// exceptions, and then the failed step gets no message.
		String stepErrorMessage = null;

		try {

			// Trying to connect to 0365 organization
			// for organization level APIs
			if(isBackupJob()){
				
			
			// Backup jobs read the account properties again here instead of reusing the fields set
			// by the constructor.
			Properties accountDetails = TenantConfigurationServer.getO365AccountProps(this.o365AccountId);
			int exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
			String organizationName = accountDetails.getProperty("O365_ACCOUNT");
			accountDetails.put("accountID", String.valueOf(o365AccountId));
			
			// A mailbox refresh step is added only when the last refresh did not succeed. It waits
			// for a refresh already in progress or starts a new one.
			if (!MailboxManagerServer.isMailboxRefreshSuccessful(o365AccountId)){
				stepID = O365ExportUtil.populateExportStep(
						doNotUpdate(), this.exportId, null, null, null,				
						new JSONArray().put("rmp.exchange.perform_maibox_refresh"),
						-1,
						StepConstents.MAilBOX_REFRESH.getvalue());
				
				if (MailboxManagerServer.isMailboxRefreshRunning(o365AccountId))
					MailboxManagerServer.waitUntilMbxRefreshCompletion(o365AccountId);
				else{
					MailboxManagerServer.refreshMailboxes(o365AccountId, new JSONObject(), false,exchangeType,true);
				}
				// Success is checked again after the wait or refresh. A second failure aborts the
				// export with the refresh-failed key.
				if (!MailboxManagerServer.isMailboxRefreshSuccessful(o365AccountId)) {
					stepErrorMessage = "rmp.exchange.common.mailbox_refresh_failed";
					throw new Exception(stepErrorMessage);
				}else
					O365ExportUtil.updateExportStep(
							doNotUpdate(), stepID,
							1, null, null, null,
							false, new JSONArray().put("rmp.exchange.common_mailbox_refresh_success"));
						
			}	
				
					
			// This ewsUrl shadows the field. It is filled only for EXCHANGE_TYPE 1, the same rule
			// the constructor uses.
			String ewsUrl = "";
			stepID = O365ExportUtil.populateExportStep(
					doNotUpdate(), this.exportId, null, null, null,				
					new JSONArray().put("rmp.exchange.common.connect_organization")
							.put(organizationName),
					-1,
					StepConstents.CONNECTION.getvalue());
			
			if(exchangeType == 1){
					int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
					ewsUrl = O365Util.getEWSEndPoint(o365AccountId,azureEnvironment);
				
				}
			
			
				
			
				// The native connection returns a map whose "status" value is read as a boolean.
				// When it is false, "errorMsg" becomes both the step message and the exception
				// text.
				HashMap connectionStatus= ExchangeManagedNative
						.connectToOrganization(accountDetails, ewsUrl, this.o365AccountId, exchangeType);
				
				if (Boolean.parseBoolean(connectionStatus.get("status")
						.toString())) {
					O365ExportUtil.updateExportStep(doNotUpdate(), stepID,
							1, null, null, null,
							false, new JSONArray().put(
									"rmp.exchange.common.connect_organization_success")
									.put(organizationName));
				} else {
					stepErrorMessage = connectionStatus.get("errorMsg").toString();
					throw new Exception(stepErrorMessage);
				}
			}

			// A negative number of days to expiry aborts every export, backup job or not, with the
			// license-expired key.
			if (LicenseUtil.getDaysToExpire() < 0) {
				stepID = O365ExportUtil.populateExportStep(
						doNotUpdate(), this.exportId, null, null, null,				
						new JSONArray().put(
								"rmp.exchange.common.step_license_verification"),
						-1,
						StepConstents.LICENSE_VERIFY.getvalue());

				stepErrorMessage = "rmp.exchange.license_expired";
				throw new Exception(stepErrorMessage);

			}
			
			// Wait until the repository node is no longer in use by other operations
			
			if(repositoryMapper != null){
			// This step exists only for exports from a backup, because only they have a
			// repositoryMapper.
			stepID = O365ExportUtil.populateExportStep(
					doNotUpdate(), exportId, null, null, null,
					new JSONArray().put("rmp.exchange.es.connect_repository")
							.put(repoDetails.getString("REPOSITORY_NAME")),
					-1,
					StepConstents.CONNECT_LOCAL.getvalue());
			 // Tracks whether the loop waited at least once, which is the only case where the
			 // repository details are reloaded.
			 boolean repositoryQueued = false;
            // Polls every 10 seconds while the meta repository node or a repository-change
            // operation on this backup holds the node. The step stays open until the node is free.
            while(  ESClusterUtil.isNodeInUse(metaRepositoryMapper)||      
            		repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, this.backupId)) {
                repositoryQueued = true;
                O365ExportUtil.updateExportStep(
                                 doNotUpdate(), stepID,
                                 -1, null, null,
                                 null, false, null);
                // If this sleep is interrupted, the exception leaves the loop and fails the export
                // through the outer catch.
                Thread.sleep(10000);
            }
            // While queued, the backup's repository or node may have been changed. The details,
            // service path and mappers are re-read, and the export operation is moved from the old
            // mapper to the new one.
            if(repositoryQueued) {
                     // The details might have changed while in queue, so refresh them
                    
                     repoDetails = O365BackupServer.getRepositoryDetails(this.backupId);
                     // nodeDetails must be fresh, because the node health check below uses it.
                     nodeDetails = O365BackupServer.getESRepositoryDetails(this.backupId);
                     servicePathId = OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
                     
                     // De-registering with the old MapperObj
                     repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_EXPORT);
                                    
                     // run() later removes the operation from this new mapper, matching the
                     // registration made here.
                     repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
                     metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
                         
                     // Registering with the new mapper object
                     repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.EXCHANGE_EXPORT);
                     
                     O365ExportUtil.updateExportStep(doNotUpdate(), stepID,
 							-1, null, null, null,
 							false, new JSONArray().put("rmp.exchange.es.connect_repository")
 							.put(repoDetails.getString("REPOSITORY_NAME")));
             }
			
			// Checking if the backupDataNodeStatus is UP or DOWN.
			JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
			// The node status is masked before logging.
			LogWriter.office365.info("ExportCollector.export() "
					+ "Repository status : "
					+ DataMaskUtil.maskData(repoStats).toString());

			// The node counts as up only if the first entry's STATUS_MSG equals
			// "rmp.admin.dm.node_successful". An empty result also fails.
			if (repoStats.length() == 0 || (repoStats.length() > 0 && !repoStats
					.getJSONObject(0).getString("STATUS_MSG")
					.equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
				// Failed

				O365ExportUtil.updateExportStep(
						doNotUpdate(), stepID,
						0, null, null,
						null, false, new JSONArray().put(
								"rmp.exchange.es.connect_repository_failed")
								.put(repoDetails.getString("REPOSITORY_NAME")));

				// The step has already been marked failed with the repository name, so this
				// exception only moves control to the catch block.
				throw new Exception(
						"rmp.exchange.es.connect_to_repository_failed");
			} else {
				// Success
				O365ExportUtil.updateExportStep(
						doNotUpdate(), stepID,
						1, null, null,
						null,false, new JSONArray().put("rmp.exchange.es.connect_repository")
						.put(repoDetails.getString("REPOSITORY_NAME")));
			}
			
			}



		
			
			
			// Enumerating the selected contents of mailboxes
			stepID = O365ExportUtil.populateExportStep(
					doNotUpdate(), exportId, null, null, null,
					new JSONArray().put("rmp.exchange.export.enumerating_mailbox"),
					-1,
					StepConstents.ENUMERATION.getvalue());
			
			// With selectAll, the items in advancedSearchItems are expanded to every search hit,
			// minus the items the user unselected. Only FOLDER_UNIQUE_ID and originalId are
			// requested for each hit.
			if (advancedSearchSelectAll) {
				JSONObject reqParams = new JSONObject().put("backupId", backupId)
						.put("backupIdentifier", backupIdentifier).put("advmbxIds", mailboxIds)
						.put("mustQuery", true).put("folderType", advancedSearchFolderType)
						.put("advancedSearch", true).put("filter", advancedSearchFilter)
						.put("includeFields", new JSONArray().put("FOLDER_UNIQUE_ID").put("originalId"));

				// Each result entry holds a "mailboxId" and its "items" list of hits.
				SearchFilter searchFilter = new SearchFilter(reqParams);
				SearchObject searchObject = new SearchObject(searchFilter);
				ArrayList<HashMap<String, Object>> searchResults = searchObject.getSearchHitsByIdsQuery();
				// UPN and "bid" for each mailbox id string, used to create missing entries and
				// build folder keys.
				HashMap<String, HashMap<String, Object>> mailboxes = O365ExplorerServer.getMailboxesUpnAndBid(backupId, backupIdentifier);

				// Mailboxes without hits are skipped entirely, leaving their existing entries
				// unchanged.
				for (HashMap mailboxResult: searchResults) {
					Long mailboxId = (Long)mailboxResult.get("mailboxId");
					ArrayList<SearchHit> searchHits = (ArrayList<SearchHit>)mailboxResult.get("items");

					if (searchHits.size() > 0) {
						// A mailbox first seen here gets an entry with its UPN and no folders, so
						// every hit in it counts as selected.
						if (!advancedSearchItems.has(mailboxId.toString())) {
							advancedSearchItems.put(mailboxId.toString(), 
							new JSONObject().put("mailboxUpn", mailboxes.get(mailboxId.toString()).get("upn"))
										.put("folders", new JSONObject()));
						} else {
							// For a known mailbox, each folder's unselectedItems JSONArray is
							// turned into a list so the hit loop can test membership with
							// contains().
							JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();

							for (int i=0; i<folderKeys.length(); ++i) {
								if (advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").
									getJSONObject(folderKeys.getString(i)).has("unselectedItems")) {
									// Stored as a plain list so that contains() can be used below
									advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").
											getJSONObject(folderKeys.getString(i)).put("unselectedItems", 
													(Object) JSONArrayUtil.toArrayList(advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").
															getJSONObject(folderKeys.getString(i)).getJSONArray("unselectedItems")));
								}
							}
						}
		
						for (SearchHit hit: searchHits) {
							String itemId = hit.getId();
							// Hits are grouped by folder key FOLDER_UNIQUE_ID + "_" + bid. For
							// example, folder "F1" in a mailbox with bid "7" goes under "F1_7".
							String parentId = hit.getSourceAsMap().get("FOLDER_UNIQUE_ID").toString() + "_" + mailboxes.get(mailboxId.toString()).get("bid");
							
							// A hit is added unless its folder exists, has unselectedItems and
							// that list holds the hit id. A hit "a" listed under F1_7's
							// unselectedItems is skipped, and any other hit in F1_7 is added.
							if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId) ||
									!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("unselectedItems") ||
									!((ArrayList)advancedSearchItems.getJSONObject(mailboxId.toString()).
											getJSONObject("folders").getJSONObject(parentId).get("unselectedItems")).contains(itemId)) {
								// A missing folder or a missing selectedItems array is created
								// before the append.
								if (!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").has(parentId)) {
									advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").put(parentId, 
											new JSONObject().put("selectedItems", new JSONArray()));
								} else if(!advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).has("selectedItems")) {
									advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).put("selectedItems", new JSONArray());
								}
								
								advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(parentId).getJSONArray("selectedItems").put(itemId);
							}
						}
						
						// unselectedItems is dropped from every folder after merging, since it has
						// been applied and is now an ArrayList instead of a JSONArray.
						JSONArray folderKeys = advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").names();

						for (int i=0; i<folderKeys.length(); ++i) {
							advancedSearchItems.getJSONObject(mailboxId.toString()).getJSONObject("folders").
									getJSONObject(folderKeys.getString(i)).remove("unselectedItems");
						}
					}
				}	
			}
						

			// A retried backup may go on with an empty selection. Any other empty selection fails
			// enumeration.
			if (selectionInfo.length() == 0 && !this.retryBackup) {
				stepErrorMessage = "rmp.exchange.export.no_mailboxes_available";
				throw new Exception(stepErrorMessage);
			}

			// The enumeration step records how many mailboxes were selected.
			O365ExportUtil.updateExportStep(
					doNotUpdate(), stepID,
					1, null, null,
					null, false, new JSONArray()
					.put("rmp.exchange.common.mailbox_enumerated_count")
							.put(selectionInfo.length()));

			Iterator mailboxes = selectionInfo.keys();

			// Termination is checked before each mailbox, so mailboxes already queued keep running
			// while later ones are never started.
			while (mailboxes.hasNext() && !isForceTerminated()) {
				JSONObject mailboxInfo = selectionInfo.getJSONObject(mailboxes
						.next().toString());
				
				// The UPN in the selection is URL-decoded only for plain exports, not for backup
				// jobs or archive tasks.
				if(!isBackupJob() && !isArchiveTask()) {
					mailboxInfo.put("mailboxUpn", URLDecoder.decode(GeneralUtil.replaceChar(mailboxInfo,"mailboxUpn"), "UTF-8"));
				}

				MailboxExportThread mailboxExportThread = null;

				try {
					
					// Each thread gets this collector, so it can report counts and failures back.
					mailboxExportThread = new MailboxExportThread(exportId,
							backupId, backupIdentifier, mailboxInfo,
							initiatedTime, exportDirectory, password,
							this);
				} catch (Exception e) {
					LogWriter.office365.severe( "Exception in ExportCollector.export2: "+ LogWriter.getStackTrace(e));

					// If a mailbox thread cannot be built, only the first such error is kept as
					// the message. The loop moves on to the next mailbox without marking the
					// export failed.
					if (errorMessage == null) {
						setErrorMessage(new JSONArray().put(getErrorMessageFromException(e)));
					}

					continue;
				}

				// Queued tasks start in the pool while this loop continues.
				mbxThreadPool.runTask(mailboxExportThread);
			}

			// Shutting down after the last submission lets isTerminated() turn true once all
			// queued mailbox threads end.
			mbxThreadPool.shutDown();

			// Progress is sent to the operation record about every 3 seconds until the pool ends.
			// Interrupts are logged and polling continues.
			while (!mbxThreadPool.isTerminated()) {
				// Update operation info
				try {
					updateRunningOperationInfo();
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					LogWriter.office365.severe( "Exception in ExportCollector.export1: "+ LogWriter.getStackTrace(e));
				}
			}

		} catch (Exception e) {
			// Any error overwrites the earlier message with this exception's message and marks the
			// export failed.
			setErrorMessage(new JSONArray().put(e.getMessage()));
			setFailed();
			LogWriter.office365.severe("Exception in ExportCollector.export: "+ LogWriter.getStackTrace(e));
			// Updates this export's RMPO365ExportObjects through O365ExportUtil with the given
			// zero values.
			O365ExportUtil.updateRMPO365ExportObjects(exportId, null, null, 0, 0L, 0L);
			// Marks the step that was in progress as failed, using stepErrorMessage when one was
			// set.
			O365ExportUtil.updateExportStep(
					doNotUpdate(), stepID,
					0, null, null,
					stepErrorMessage == null ? null : new JSONArray()
							.put(stepErrorMessage),false, null);
			// The finally block still runs after this return and adds the post-processing step.
			return;

		} finally {
			// Post-processing is recorded on every path, including exceptions.
			Long stepId = O365ExportUtil.populateExportStep(
					doNotUpdate(), this.exportId, null, null, null,
					new JSONArray().put("rmp.exchange.common.last_step"),
					-1,
					StepConstents.POST_PROCESSING.getvalue());
			// The catch block always sets a message, so this branch runs only when no exception
			// happened. It covers a failed flag set by a mailbox thread, or fewer successes than
			// total items, for example 93 of 100.
			if (errorMessage == null
					&& (isFailed() || getSuccessfulItemsCount() < getTotalItemsCount())) {
				// An archive task that was not marked failed gets "failed_export", and every other
				// case gets "failed_some_export".
				setErrorMessage(!isFailed() && isArchiveTask() ? new JSONArray()
						.put("rmp.exchange.export.failed_export")
						: new JSONArray()
								.put("rmp.exchange.export.failed_some_export"));
			}
			
			// The post-processing step is always marked with 1, whatever the outcome.
			O365ExportUtil.updateExportStep(doNotUpdate(), stepId,
					1, null, null, null, false,
					null);

		
		}
	}
	/**
	 * True only for a backup job built with retryBackup in its params.
	 */
	public boolean isRetryBackup() {
		return this.retryBackup;
	}
	/**
	 * Synchronized so that several mailbox threads can drop finished folders from the shared map
	 * without clashing. Removing the last folder also removes the mailbox. Missing keys are logged
	 * and ignored.
	 */
	public synchronized void removeFromAdvancedSearchItems(long mailboxId, String folderId) {
		try {
			advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").remove(folderId);
			
			if (advancedSearchItems.getJSONObject(String.valueOf(mailboxId)).getJSONObject("folders").length() == 0) {
				advancedSearchItems.remove(String.valueOf(mailboxId));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace: "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns the live map that export() and the mailbox threads change, not a copy.
	 */
	public JSONObject getAdvancedSearchItems()
	{
		return this.advancedSearchItems;
	}
	
	public JSONArray getAdvancedSearchFilter()
	{
		return this.advancedSearchFilter;
	}

	/*
	 * Getter and setter methods for operation details
	 */
	public void setSuccessfulItemsCount(Long count){
		// Adds to the count instead of replacing it: calls with 10 and then 5 leave 15.
		successfulItemsCount.addAndGet(count);
	}
	private Long getSuccessfulItemsCount() {
		return successfulItemsCount.get();
	}
	
	/**
	 * Also adds: a total of 100 from the constructor plus a call with 20 gives 120.
	 */
	public void setTotalItemsCount(Long count){
		totalItems.addAndGet(count);
	}
	private Long getTotalItemsCount(){		
		return totalItems.get();
	}

	/*
	 * Methods to update operation info and step info
	 */
	public void updateRunningOperationInfo() {
		// Sends status -1, the same value used while running, with the current counts. The total
		// is included only for backup jobs.
		O365ExportUtil.updateOperationInfo(
				doNotUpdate(), exportId, -1,
				getSuccessfulItemsCount(), isBackupJob() ? getTotalItemsCount() : null, errorMessage,successfulMailboxes.get());
	}
	/**
	 * Sets forceTerminate, which stops export() queuing more mailboxes, then terminates the pool.
	 */
	public void terminate(boolean doNotUpdateStepAndOperationInfo) {
		this.forceTerminate = true;

		// The flag can only change from false to true. Once true, as for archive tasks, a later
		// call with false cannot turn updates back on.
		if(!doNotUpdate()) // i.e doNotUpdateStepAndOperationInfo is false
			this.doNotUpdateStepAndOperationInfo.set(doNotUpdateStepAndOperationInfo);
		mbxThreadPool.terminate();
	}

	/*
	 * Methods to get various details
	 */
	public boolean isForceTerminated() {
		return forceTerminate;
	}
	/**
	 * Every O365ExportUtil step and operation call in this collector passes this value first.
	 */
	public boolean doNotUpdate() {
		return doNotUpdateStepAndOperationInfo.get();
	}
	public boolean isCompleted() {
		return completed;
	}
	/**
	 * True only when the first constructor received the initiator "Archive task".
	 */
	public boolean isArchiveTask(){
		return this.archiveTask;
	}
	public JSONArray getErrorMessage() {
		return errorMessage;
	}
	/**
	 * Replaces any earlier message instead of appending to it.
	 */
	public void setErrorMessage(JSONArray errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Built fresh on each call, for example "exchangedata/42" with a "/" separator and backupId
	 * 42.
	 */
	public  String getBackupDataPath() {
		return new StringBuilder(
				"exchangedata").append(File.separator).append(this.backupId).toString();
	}
	
	/**
	 * Writes the final audit record once the export ends. It does nothing without an audit key,
	 * and errors are logged without being rethrown.
	 */
	private void finishUpdatingAuditDetails() {
		try {
			if (auditPK == null) {
				return;
			}
			
			// Failed is total minus successes: 100 items with 93 successes records Failed 7.
			normalAuditParams.put("Success", getSuccessfulItemsCount()).put("Failed", getTotalItemsCount() - getSuccessfulItemsCount());
			// Any error message, including one set only for a partial export, makes the audit
			// status 0 and the result "Failed".
			hiddenAuditParams.put("STATUS", errorMessage == null ? 1 : 0);
			RMPAuditHandler.updateAuditDetails(auditPK, errorMessage == null ? "Completed" : "Failed", auditParams);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in ExportCollector.updateAuditDetails: " + LogWriter.getStackTrace(e));
		}
	}

	public boolean isBackupJob() {
		return this.backupJob;
	}
	
	/**
	 * Turns a mailbox thread exception into a message key. It falls back to the unknown-error key
	 * when the library-specific mapping returns null.
	 */
	public static String getErrorMessageFromException(Exception exception) {
		String asposeException = getErrorMessageFromAsposeException(exception);
		
		if (asposeException != null) {
			return asposeException;
		}
		return "rmp.exchange.unknown_error_occurred";
	}
	/**
	 * Works on the exception's toString() text, which holds the class name and message. It returns
	 * null unless that text contains "aspose" in any letter case.
	 */
	public static String getErrorMessageFromAsposeException(Exception exception) {
		if (!StringUtils.containsIgnoreCase(exception.toString(), "aspose")) {
			return null;
		} 
		
		// Disk space and file access texts map to their own keys. Any other matching exception is
		// logged in full and gives null.
		if (StringUtils.containsIgnoreCase(exception.toString(), "There is not enough space on the disk")) {
			return "rmp.exchange.export_unsufficient_disk_space";
		} 
		
		if (StringUtils.containsIgnoreCase(exception.toString(), "File not found") ||
				StringUtils.containsIgnoreCase(exception.toString(), "Access is denied")) {
			return "rmp.exchange.export.check_file_permissions";
		} 
		
		LogWriter.office365.severe("Unknown aspose exception: (" + exception.toString() + ")\nStackTrace:\n" + LogWriter.getStackTrace(exception)); 
		return null;
	}
	/**
	 * Public so that mailbox threads can mark the whole export failed, which changes the final
	 * status, error message and audit.
	 */
	public void setFailed() {
		this.failed = true;
	}
	private boolean isFailed() {
		return failed;
	}
	/**
	 * Each call adds one successful mailbox, and the count is sent with every operation update.
	 */
	public void setSuccessfulMailboxes() {
		successfulMailboxes.addAndGet(1);
	}
	/**
	 * Null for backup jobs, which never look up a service path.
	 */
	public Long getServicePathId() {
		return servicePathId;
	}
}
