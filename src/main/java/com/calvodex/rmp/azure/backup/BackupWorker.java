/*
 * Runs one Azure AD backup for a single tenant. run() takes the tenant's operation locks and
 * starts ten worker threads for object types and policies, waits on a shared completion counter,
 * then starts one thread per forward relation and waits again. Those workers call back into
 * processObjectsBackupData, processRelationsData and processRelationsDataFullBackup, which compare
 * each object with the GUID-keyed current-info cache, update the per-tenant current tables and
 * queue version documents on the search indexer. Full backups then fetch deferred large-group
 * memberships in batches, objects never seen in a listing are marked deleted, and the finally
 * block flushes totals, releases locks and notifies. The caches, counters, status and error
 * message are shared by every thread of the run.
 */
package com.calvodex.rmp.azure.backup;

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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.ForwardRelation;
import com.calvodex.rmp.azure.AzureTenant;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.aznative.AzureNativeExecutor;
import com.calvodex.rmp.azure.aznative.GraphClientManager;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.esarchive.AzureBackupArchive;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_CURRENT_DATA;
import com.calvodex.rmp.tenants.O365UriBuilder;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.BitSetUtil;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupWorker implements Runnable
{
	private long tenantId;
	private long repositoryId;
	private String initiator;
	/**
	 * RUNNING while run() works; any thread's updateError sets FAILED, run() later settles
	 * COMPLETED or FAILED, and the finally block's flush writes the value to the operation row.
	 */
	private AzureConstants.AzureOperationStatus operationStatus;
	/**
	 * Count of finished worker threads; run() resets it once before the first wait and never
	 * between the two waits, so the second wait targets the cumulative total.
	 */
	private int completionCount;
		
	/**
	 * Start of the run, passed to populateOperation when the operation row is created and reused
	 * for the duration computed in run()'s failure path.
	 */
	public Date backupStartDate;
	/**
	 * Id of the operation row created in the constructor; stamped on every current-table row and
	 * index document this run writes.
	 */
	private long backupId;
	/**
	 * Latest full backup id, read after this operation is registered; it selects the backup index
	 * names built in the constructor.
	 */
	private long fullBackupId;
	private AzureConstants.AzureOperationType operationType;
	/**
	 * GUIDs loaded from the current-info cache with the true flag. processObjectBackupData removes
	 * each GUID it receives with deltaUnsupported set, and markDeletedObjects treats whatever
	 * remains at the end as deleted.
	 */
	private Map<String, ObjCurrentInfoRecord> deletedObjectsData;
	/**
	 * GUID to current-info record for every known object of the tenant; the relation methods look
	 * up parents and children here, and each processed object or relation endpoint overwrites its
	 * entry.
	 */
	private Map<String, ObjCurrentInfoRecord> objectGUIDVsCurrentInfoRecord;
	/**
	 * Keys of the form "objectId#relationId" so a parent gets one version document per relation
	 * per run; the child set below uses the backward relation id instead.
	 */
	private Set<String> processedParentObjectsInRelations;
	private Set<String> processedChildObjectsInRelations;
	/**
	 * GUIDs already written in this run; processObjectBackupData returns early for a GUID found
	 * here, and the relation methods use it to keep an object's own change type instead of
	 * UPDATED.
	 */
	private List<String> currentBackupObject;
	private FileToDBImporter sqlDataDumper;
	/**
	 * Created per run in run(); every version and relation document goes through it, and
	 * flushBackupData waits on it before writing totals.
	 */
	private ESIndexer esIndexer;

	private long transferredObjectsCount;
	/**
	 * Outer index is the object type ordinal, inner index the change type id, each holding a
	 * running count serialized into the operation row on every flush.
	 */
	private List<List<AtomicInteger>> transferredCountByObjectTypeAggr;
	/**
	 * Per object type TRACKED_COUNT and ENABLED_COUNT accumulated since the last flush;
	 * flushBackupData sends them and then zeroes them.
	 */
	private Map<AzureConstants.AzureObjectType, Map<String, Integer>> transferredCountByObjectType;
	/**
	 * Per-tenant table names and per-full-backup index names, fixed in the constructor so every
	 * thread writes to the same targets.
	 */
	private final String OBJ_CURRENT_DATA_TABLE_NAME;
	private final String RELATIONS_CURRENT_DATA_TABLE_NAME;
	private final String OBJ_BACKUP_DATA_INDEX_NAME;
	private final String RELATIONS_BACKUP_DATA_INDEX;

	/**
	 * Last error seen by any thread; overwritten rather than accumulated, so only the latest
	 * failure reaches the notification.
	 */
	private String errorMsg;
	private AzureTenant azureTenant;
	/**
	 * Set by terminate() from another caller; checkForTermination turns it into an exception at
	 * the next check point in any worker.
	 */
	private boolean forceTerminate;
	private String terminationReason;
	/**
	 * When true, a backup that fails on the expired delta link does not schedule a replacement
	 * full backup.
	 */
	private boolean fromRecovery;
	/**
	 * Built at the start of run() and completed in the finally block with status, duration, error
	 * and object count before the notification is sent.
	 */
	OperationInfo operationInfo = null;
	
	// Pending batch requests for groups whose members are fetched after the main relations pass
	private Stack<String> groupGuidHttpPatch;
	/**
	 * Next-page URLs for groups whose member listing returned a next link; pushed in step with
	 * groupDeltaGuidHttpPatch so equal positions belong to the same group, and both are popped
	 * together in formRequestsBody.
	 */
	private Stack<String> groupDeltaHttpPatch;
	private Stack<String> groupDeltaGuidHttpPatch;
	
	/**
	 * Obtained once in the constructor from the client manager for this tenant; isObjectPresent
	 * and the object workers use it through getGraphServiceClient.
	 */
	private IGraphServiceClient graphServiceClient;
	/**
	 * Registers the backup before any work: populateOperation creates the operation row and
	 * returns backupId, the latest full backup id then fixes the index names, the GUID caches are
	 * loaded, and the worker registers itself with the tenant so run() can unregister it in its
	 * finally block. The count structures must be built before updateObjectWiseCounts sends the
	 * initial zeroed counts. Any exception here propagates to the caller before a thread is
	 * started.
	 */
	public BackupWorker(long tenantId, String initiator, AzureConstants.AzureOperationType operationType, boolean fromRecovery) throws Exception
	{
		LogWriter.azure.info("BackupWorker::BackupWorker() - tenantId: " + tenantId + ", isFullBackupScheduler: " + operationType.toString());
		this.tenantId = tenantId;
		this.initiator = initiator;
		this.repositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("BACKUP_REPOSITORY_ID");
		this.operationType = operationType;
        this.fromRecovery = fromRecovery;			
		this.backupStartDate = Calendar.getInstance().getTime();
		this.backupId = AzureBackupUtil.populateOperation(tenantId, backupStartDate, operationType, initiator);
		this.fullBackupId = AzureBackupUtil.getLatestFullBackupId(tenantId);
		AzureBackupUtil.populateFullBackupInfo(tenantId, backupId, fullBackupId, operationType);
		this.sqlDataDumper = new FileToDBImporter(tenantId);		
		this.deletedObjectsData = AzureBackupUtil.getCurrentInfoDataCache(tenantId, true);
		this.objectGUIDVsCurrentInfoRecord = AzureBackupUtil.getCurrentInfoDataCache(tenantId, false);
		this.processedParentObjectsInRelations = new HashSet<String>();
		this.processedChildObjectsInRelations = new HashSet<String>();
		this.currentBackupObject = new ArrayList<String>();
		this.OBJ_CURRENT_DATA_TABLE_NAME = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
		this.OBJ_BACKUP_DATA_INDEX_NAME = AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, fullBackupId);
		this.RELATIONS_CURRENT_DATA_TABLE_NAME = AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId);
		this.RELATIONS_BACKUP_DATA_INDEX = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, fullBackupId);
		this.transferredObjectsCount = 0;
		this.transferredCountByObjectTypeAggr = new ArrayList<List<AtomicInteger>>();
		this.transferredCountByObjectType = new TreeMap<AzureConstants.AzureObjectType, Map<String, Integer>>();
		this.azureTenant = AzureAccountManager.getCollectionManager().getAzureTenant(tenantId);
		this.azureTenant.registerBackupWorker(this);
		
		initObjectWiseCountList();
		AzureBackupUtil.updateObjectWiseCounts(tenantId, transferredCountByObjectType, operationType, true);
		this.graphServiceClient = GraphClientManager.getInstance().getClient(tenantId);
		this.completionCount = 0;
		
		groupGuidHttpPatch = new Stack<>();
		groupDeltaHttpPatch = new Stack<>();
		groupDeltaGuidHttpPatch = new Stack<>();
	}
	/**
	 * Builds both count structures. List.add(index, element) throws unless the index is at most
	 * the current size, so change type ids and object type ordinals must come in ascending order
	 * from 0; with three change types, ids 0, 1 and 2 fill positions 0, 1 and 2 of each inner
	 * list.
	 */
	private void initObjectWiseCountList()
	{
		for(AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues())
		{
			List<AtomicInteger> changeTypes = new ArrayList<AtomicInteger>();
			for(AzureConstants.ChangeType changeType : AzureConstants.ChangeType.values())
			{
				changeTypes.add(changeType.getId(), new AtomicInteger(0));
			}
			transferredCountByObjectTypeAggr.add(azureObjectType.ordinal(), changeTypes);
		}

		for(AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues())
		{
			Map<String, Integer> counts = new TreeMap<String, Integer>();
			counts.put("TRACKED_COUNT", 0);
			counts.put("ENABLED_COUNT", 0);
			transferredCountByObjectType.put(azureObjectType, counts);
		}
	}
	/**
	 * Zeroes the tracked and enabled counts after each flush, so each flush reports only the
	 * objects counted since the previous one; the per-change-type aggregates are left to keep
	 * growing.
	 */
	private void resetObjectWiseCountList()
	{
		for(Map<String, Integer> countsMap : transferredCountByObjectType.values())
		{
			countsMap.put("TRACKED_COUNT", 0);
			countsMap.put("ENABLED_COUNT", 0);
		}
		
	}
	/**
	 * True only for a non-incremental run asked about GROUP_MEMBERS_USER; every other relation,
	 * and every relation in an incremental run, gets false.
	 */
	public boolean isGroupMemberUserFullBackup(ForwardRelation forwardRelation)
	{
		if(operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)
		{
			if(forwardRelation == AzureConstants.ForwardRelation.GROUP_MEMBERS_USER)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Any operation type other than INCREMENTAL_BACKUP counts as full here, so the later
	 * group-batch phase runs for them all.
	 */
	public boolean isFullBackup()
	{
		if(operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)
		return true;
		
		return false;
	}
	/**
	 * Runs the whole backup in phases: object and policy threads, relation threads, deferred group
	 * memberships for full backups, then deleted-object marking. Each phase waits by polling
	 * completionCount, so a thread that fails still increments the counter and the wait ends.
	 * Status and error are decided from the shared fields after the phases, and the finally block
	 * always flushes, releases the locks and sends a notification, with a second path for when
	 * that cleanup itself throws.
	 */
	@Override
	public void run()
	{
		LogWriter.azure.info("Started backing up tenant : " + tenantId);
		operationStatus = AzureConstants.AzureOperationStatus.RUNNING;
		
		try 
		{
			operationInfo = new OperationInfo(tenantId, operationType, backupId, initiator);
			// The backup lock is only tried when the all-operations lock was taken; if either
			// fails the body is skipped, though the finally block still runs.
			if(azureTenant.acquireAllOperationLock() && azureTenant.acquireBackupOperationLock())
			{
				checkForTermination();
				AzureBackupUtil.updateOperationStatus(backupId, AzureConstants.AzureOperationStatus.RUNNING);
				
				// The per-tenant tables are copies of the template tables suffixed with "_" and
				// the tenant id; they must exist before any worker inserts or updates rows in
				// them.
				if(!DBUtil.isTableExists(AZURE_OBJ_CURRENT_DATA.getTableName(tenantId)))
				{
					LogWriter.azure.info("Creating new Azure Tables for tenant: " + tenantId);
					DBUtil.createTableCopy("AzureObjCurrentData", "_" + tenantId);
					DBUtil.createTableCopy("AzureRelationsCurrentData", "_" + tenantId);
					LogWriter.azure.info("Successfully created new Azure Tables for tenant: " + tenantId);
				}
				
				// The indexer must exist before the threads start, since every processed object
				// queues a document on it.
				esIndexer = new ESIndexer("RMP-AzureAD-BackupWorker-" + backupId);
					
				completionCount = 0;
				// Matches the ten threads started below: nine object-type workers plus the policy
				// thread; changing the thread count without this value leaves the wait short or
				// endless.
				int obectTypesCount = 10;
				LogWriter.azure.severe("Azure backup starts"+tenantId);
				BackupWorker backupWorker = this;
				
				// Each thread reports its exception through updateError and always increments the
				// counter, so a failed worker marks the run FAILED without stalling
				// waitForCompletion.
				new Thread()
				{
					public void run()
					{
						try 
						{
							new UserBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e) 
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up UserBackupWorker " + tenantId);
						incrementCompletionCount();
					}
				}.start();
					
				
				new Thread()
				{
					public void run()
					{
						try 
						{
							new GroupBackupWorker(backupWorker, operationType).doWork();
						} 
						catch (Exception e) 
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up GroupBackupWorker " + tenantId);
						incrementCompletionCount();
					}
				}.start();
					
				new Thread()
				{
					public void run()
					{
						try 
						{
							new ApplicationBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e) 
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up ApplicationBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				
				new Thread()
				{
					public void run()
					{
						try {
							new ServicePrincipalBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up ServicePrincipalBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				new Thread()
				{
					public void run()
					{
						try {
							new DeviceBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up DeviceBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				new Thread()
				{
					public void run()
					{
						try {
							new DirectoryRoleBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up DirectoryRoleBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				new Thread()
				{
					public void run()
					{
						try {
							new DomainBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up DomainBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				new Thread()
				{
					public void run()
					{
						try {
							new SubscribedSKUBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up SubscribedSKUBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				new Thread()
				{
					public void run()
					{
						try {
							new AdministrativeUnitBackupWorker(backupWorker,operationType).doWork();
						} 
						catch (Exception e)
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up AdministrativeUnitBackupWorker " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				
				// The six policy workers run one after another on this single thread, so they
				// count as one completion.
				new Thread()
				{
					public void run()
					{
						try {
							startPolicyBackup(backupWorker);
						} catch (Exception e) 
						{
							updateError(e);
						}
						LogWriter.azure.info("Completed backing up startPolicyBackup " +tenantId);
						incrementCompletionCount();
					}
				}.start();
				// Blocks until all ten object threads finish; relations need every object's GUID
				// in the cache before they can resolve parents and children.
				waitForCompletion(obectTypesCount);
				
				LogWriter.azure.severe("Azure backup relations starts"+tenantId);
				// One thread per forward relation, all in parallel; each relation worker reads the
				// object cache filled in the previous phase.
				for(ForwardRelation forwardRelation : AzureConstants.ForwardRelation.values())
				{
					LogWriter.azure.info("Started backing up relations - " + forwardRelation.toString()+tenantId);
					new Thread()
					{
						public void run()
						{
							try
							{
								new RelationsBackupWorker(forwardRelation, backupWorker, operationType).doWork();	
							}
							catch(Exception e)
							{
								updateError(e);
							}
							LogWriter.azure.info("Completed backing up relations - " + forwardRelation.toString() + tenantId);
							incrementCompletionCount();
						}
					}.start();
				}
				// Target is cumulative because the counter keeps the ten object completions; with,
				// say, 12 relations the wait ends when the counter reaches 22.
				waitForCompletion(obectTypesCount + AzureConstants.ForwardRelation.values().length);
				
				LogWriter.azure.severe("Starting big groups backup"+tenantId);
				// Only full backups run this phase, which drains the group stacks filled by
				// processRelationsDataFullBackup and processLaterRelationsData.
				if(isFullBackup())
				backupLaterGroupRelations();

				LogWriter.azure.severe("Finally Completed backing up relations"+tenantId);
				// Deleted-object marking runs only when no thread reported a failure, since a
				// partial listing would leave live objects in deletedObjectsData and mark them
				// deleted.
				if(operationStatus != AzureConstants.AzureOperationStatus.FAILED)
				{
					LogWriter.azure.severe("markDeletedObjects starts"+tenantId);
					markDeletedObjects();
					operationStatus = AzureConstants.AzureOperationStatus.COMPLETED;
				}
				else
				{
					LogWriter.azure.severe("backup operation failed"+tenantId);
					// Keeps the last thread's error in parentheses after the generic failure text.
					errorMsg = AzureConstants.getErrorMessage("Backup failed "+tenantId) + " (" + errorMsg + ")";
					operationStatus = AzureConstants.AzureOperationStatus.FAILED;
				}
			}
		} 
		catch (Exception e) 
		{
			// Reached for exceptions on this thread, including a termination raised by
			// checkForTermination; the cause message wins, then a Graph service error message,
			// then the exception's own message.
			LogWriter.azure.severe("backup operation asdas failed"+tenantId);
			LogWriter.azure.severe("Exception starts asdas"+tenantId);
			if(e.getCause() != null)
			{
				errorMsg = e.getCause().getMessage();
			}
			else
			{
				errorMsg = e instanceof GraphServiceException ? ((GraphServiceException) e).getServiceError().message : e.getMessage();
			}
			errorMsg = AzureConstants.getErrorMessage(errorMsg);
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			operationStatus = AzureConstants.AzureOperationStatus.FAILED;			
		}
		finally
		{
			// Records whether the locks were released so the fallback catch below releases them
			// only once.
			boolean isLockReleased = false;
			try
			{
				LogWriter.azure.severe("finally starts"+tenantId);
				LogWriter.azure.severe("flushBackupData starts"+tenantId);
				// Final flush writes the run's status and totals; fromFinally skips waiting on the
				// indexer, and a termination still throws from here, sending control to the catch
				// below.
				flushBackupData(operationStatus, true);
				// Locks are released before a replacement full backup is started below, so that
				// new worker can acquire them when it runs.
				azureTenant.releaseAllOperationLock();
				azureTenant.releaseBackupOperationLock();
				azureTenant.unRegisterBackupWorker();
				isLockReleased = true;
				

				// When the error text says the delta link is too old, a new full backup is created
				// and started on its own thread; recovery runs never do this.
				if(!fromRecovery)
				{
					if(errorMsg != null && errorMsg.contains("DeltaLink older than 30 days is not supported"))
					{
						BackupWorker backupWorker = new BackupWorker(tenantId, "Scheduler", AzureConstants.AzureOperationType.FULL_BACKUP, false);
						new Thread(backupWorker).start();
						
					}
				}
				
				LogWriter.azure.info("AzureAD Backup Mail Notification starts...");
				operationInfo.setOperationStatus(operationStatus);
				// Duration is read back from the operation row after the final flush has updated
				// it.
				operationInfo.setOperationDuration(AzureBackupUtil.getOperationRow(backupId).getLong("duration"));
				if(errorMsg != null)
				{
					operationInfo.setErrorMessage(errorMsg);
				}
				operationInfo.setOperationStartTime(backupStartDate);
				operationInfo.setTotalObjectsCountFromOperation(transferredObjectsCount);
				NotificationAPI.notifyAzureAD(NotificationType.AzureADBackup, operationInfo);
				
				// Only a full backup that ended in a completed, completed-with-warnings or
				// rollback-completed state starts the archive thread.
				if(operationType.equals(AzureConstants.AzureOperationType.FULL_BACKUP) &&
						(operationStatus.equals(AzureConstants.AzureOperationStatus.COMPLETED)
						|| operationStatus.equals(AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK)
						|| operationStatus.equals(AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS)))
				{
					LogWriter.azure.info("this is full backup .. go for Archive");
					AzureBackupArchive backupArchive = new AzureBackupArchive(tenantId);
					LogWriter.azure.info("archiveThread.start()");
					new Thread(backupArchive).start();
				}
				else
				{
					LogWriter.azure.info("backup type : "+operationType+" & backup status : "+operationStatus+"  ...so not going for archive and retention handling");
				}
				
				LogWriter.azure.severe("finally ends"+tenantId);
			}
			catch(Exception e)
			{
				LogWriter.azure.severe(LogWriter.getStackTrace(e));
				// Releases the locks here only if the normal path threw before releasing them.
				if(!isLockReleased)
				{
					azureTenant.releaseAllOperationLock();
					azureTenant.releaseBackupOperationLock();
					azureTenant.unRegisterBackupWorker();
				}
				LogWriter.azure.info("AzureAD Backup Failed Mail Notification starts...");
				operationInfo.setOperationStatus(AzureConstants.AzureOperationStatus.FAILED);
				// Both times stay 0 if parsing fails, giving a duration of 0.
				long startTime=0,currentTime=0; 
				try 
				{
					// Both dates go through the same formatted timestamp and are parsed back, so
					// they share second precision; a start of 10:00:00 and a current time of
					// 10:02:30 give 150000 ms apart.
					currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
					startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(backupStartDate)).getTime();
				} 
				catch (ParseException e1) 
				{
					e1.printStackTrace();
				}
				// Milliseconds to seconds; the 150000 ms example gives 150.
				operationInfo.setOperationDuration((currentTime-startTime)/1000);
				if(errorMsg != null)
				{
					operationInfo.setErrorMessage(errorMsg);
				}
				operationInfo.setOperationStartTime(backupStartDate);
				operationInfo.setTotalObjectsCountFromOperation(transferredObjectsCount);
				NotificationAPI.notifyAzureAD(NotificationType.AzureADBackup, operationInfo);
			}
		}
		LogWriter.azure.info("Completed backing up tenant : " + tenantId);
	}
	/**
	 * Polls every two seconds until the shared counter reaches count. An interrupt or other
	 * exception ends the wait early and run() goes on to the next phase.
	 */
	private void waitForCompletion(int count)
	{
		try 
		{
			while(completionCount < count)
			{
				Thread.sleep(2000);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while waitForCompletion()");
		}
	}

	/**
	 * Runs the policy workers in a fixed order on the caller's thread. The first one that throws
	 * stops the rest, and the exception ends here, so the caller's updateError is not reached for
	 * it.
	 */
	private void startPolicyBackup(BackupWorker backupWorker) throws Exception 
	{
		try 
		{
			new GroupLifecyclePolicyBackupWorker(backupWorker, operationType).doWork();
			new ConditionalAccessPolicyBackupWorker(backupWorker,operationType).doWork();
			new ClaimsMappingPolicyBackupWorker(backupWorker,operationType).doWork();
			new HomeRealmDiscoveryPolicyBackupWorker(backupWorker,operationType).doWork();
			new ActivityBasedTimeoutPolicyBackupWorker(backupWorker,operationType).doWork();
			new TokenLifetimePolicyBackupWorker(backupWorker,operationType).doWork();
		} 
		catch (Exception e) 
		{
		}
	}
	/**
	 * Synchronized because every worker thread calls it; the plain int increment alone would not
	 * be atomic.
	 */
	private synchronized void incrementCompletionCount()
	{
		try{
			completionCount++;
		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while increment operation");
		}
		
	}
	/**
	 * Drains the deferred group requests through Graph batch calls. A group delta link is fetched
	 * first; without one the phase is skipped. Each round sends up to 20 requests built by
	 * formRequestsBody, processes the responses, which may push next-page links back onto the
	 * stacks, and builds the next body. The loop ends when both input stacks are empty and the
	 * newly built body is empty, and only then is the delta link stored. Any exception that
	 * escapes the retries is logged and the run continues.
	 */
	private void backupLaterGroupRelations()
	{
		try 
		{
			checkForTermination();
			int innerRetryCount = 0,innerLoopCount=0;
			// The first body is built before the loop; later bodies are built only after a
			// successful round.
			JSONObject responseData=null,postData = formRequestsBody();
			String deltaLink;
			deltaLink = getDeltaLink(); 
			if(deltaLink != null)
			{
				do{
				try {
					// A failing call leaves postData unchanged, so the retry resends the same
					// requests that were already popped from the stacks.
					responseData = AzureNativeExecutor.getPatchGroupData(tenantId,postData);
					JSONArray responses = responseData.getJSONArray("responses");
					processLaterRelationsData(responses, ForwardRelation.GROUP_MEMBERS_USER);
					postData = formRequestsBody();
					LogWriter.azure.info("relations - backupLaterGroupRelations"+innerLoopCount++);

				} catch (Exception e) 
				{
					LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: backupLaterGroupRelations " + " Retry Count = " + innerRetryCount + ", Description = ");
					// checkInnerRetry sleeps 100 ms and allows up to 1000 retries across the whole
					// loop, since the counter is never reset after a success.
					if(!checkInnerRetry(innerRetryCount++))
					{
						throw e;
					}
				}
				}while(groupGuidHttpPatch.size() != 0 || groupDeltaHttpPatch.size() != 0 || postData.getJSONArray("requests").length() >0);
				// Stored only after every batch has been processed.
				updateDeltaLink(deltaLink);
			}
			LogWriter.azure.info("loopings ends for relations - ");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while backupLaterGroupRelations()");
		}
	}
	private String getDeltaLink() 
	{
		try {
			TenantConfigUtil.fillExistingTenantDetails();
			JSONObject responseDelta = AzureNativeExecutor.updateLatestGroupDelta(tenantId);
			if(responseDelta.has("@odata.deltaLink"))
			{
				LogWriter.azure.info("Success updating delta in  backupLaterGroupRelations()");
				return responseDelta.getString("@odata.deltaLink");
			}
			else{
				LogWriter.azure.info("Exception Failed updating delta in  backupLaterGroupRelations()");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while backupLaterGroupRelations() getDeltaLink");
		}
		return null;
	}

	/**
	 * Saves the link under the GROUP_MEMBERS_USER backup entity; a failure is only logged.
	 */
	private void updateDeltaLink(String deltaLink) 
	{
		try {
			AzureBackupUtil.updateDeltaLink(AzureConstants.BackupEntity.GROUP_MEMBERS_USER, tenantId, deltaLink);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while backupLaterGroupRelations() updateDeltaLink");
		}
	}

	/**
	 * Builds one batch body of at most 20 GET requests, each with the group GUID as its id so
	 * processLaterRelationsData can map the response back to the group. Continuation pages are
	 * taken first, then fresh member listings fill the remaining slots; both stacks are LIFO. For
	 * example, 5 pending continuations and 30 deferred groups give 5 continuation requests plus 15
	 * member requests, leaving 15 groups for later rounds. On an exception the body carries an
	 * empty request list.
	 */
	private JSONObject formRequestsBody() 
	{
		JSONObject requestsBody = new JSONObject(); 
		 
		try {
			JSONArray requests=new JSONArray();
			String groupGuid;
			// The two continuation stacks are popped together so each URL keeps its group GUID.
			for(int i=0;i<20 && !groupDeltaGuidHttpPatch.isEmpty(); i++)
			{
				JSONObject tempJson = new JSONObject();
				groupGuid= groupDeltaGuidHttpPatch.pop();
				String nextUrl = groupDeltaHttpPatch.pop();
				tempJson.put("id", groupGuid);
				tempJson.put("method", "GET");
				tempJson.put("url", nextUrl);
				requests.put(tempJson);
			}
			// The length check stops at 20 requests in total, counting those already added from
			// continuations.
			for(int i=0;i<20 && requests.length()<20 && !groupGuidHttpPatch.isEmpty(); i++)
			{
				JSONObject tempJson = new JSONObject();
				groupGuid= groupGuidHttpPatch.pop();
				tempJson.put("id", groupGuid);
				tempJson.put("method", "GET");
				// Asks only for member ids; children are matched against the GUID cache by id.
				tempJson.put("url", "/groups/"+groupGuid+"/members?$select=id");
				requests.put(tempJson);
			}
			requestsBody.put("requests", requests);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception while formRequestsBody()");
			requestsBody.put("requests", new JSONArray());
		}
		return requestsBody;
	}

	/**
	 * Records a worker thread's failure in the shared fields. The message precedence is the
	 * literal HTTP error text, then the cause's message, then a Graph service error message, then
	 * the exception's own message, and the result is passed through getErrorMessage before the
	 * status becomes FAILED. Any exception raised while doing this is ignored.
	 */
	private void updateError(Exception e)
	{
		try 
		{
			
			if(e.getMessage() != null && e.getMessage().equals("Error during http request"))
			{
				errorMsg = e.getMessage();
			}
			else if(e.getCause() != null)
			{
				errorMsg = e.getCause().getMessage();
			}
			else{
				errorMsg = e instanceof GraphServiceException ? ((GraphServiceException) e).getServiceError().message : e.getMessage();
			}
			errorMsg = AzureConstants.getErrorMessage(errorMsg);
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			operationStatus = AzureConstants.AzureOperationStatus.FAILED;	
		} 
		catch (Exception e1) 
		{
			
		}
		LogWriter.azure.severe("updateError :::backup operation failed");
	}
	
	private void markDeletedObjects() throws Exception
	{
		LogWriter.azure.info("Marking " + deletedObjectsData.size() + " deleted objects...");
		for (Map.Entry<String, ObjCurrentInfoRecord> deletedObject : deletedObjectsData.entrySet())
		{
			ObjCurrentInfoRecord objCurrentInfoRecord = deletedObject.getValue();
			LogWriter.azure.info("Marking object: " + objCurrentInfoRecord.getObjectGuid() + " as deleted..");
			JSONObject objectDataJson = new JSONObject()
				.put("@removed", true)
				.put("id", objCurrentInfoRecord.getObjectGuid())
				.put("displayName", objCurrentInfoRecord.getObjectDisplayName());
			// deltaUnsupported is false so the removal takes the delta path, reusing the last
			// backed-up aggregated data for the deletion.
			processObjectBackupData(objectDataJson, objCurrentInfoRecord.getObjectType(), false);
			
			AzureAttribute[] attributes = AttributeManager.getAttributesByObjectType(objCurrentInfoRecord.getObjectType());
			for(AzureAttribute azureAttribute : attributes)
			{
				if(azureAttribute.isRelational())
				{
					// Looked up again from the restore utilities for this backup id rather than
					// taken from the fullBackupId field.
					Long fullBackupId = AzureRestoreUtil.getFullBackupId(tenantId, backupId);
					JSONArray objectRelationalDataJSON = getRelationsData(fullBackupId, objCurrentInfoRecord.getObjectId(), azureAttribute);
					// deleteRelation true marks parent version documents DELETED instead of
					// UPDATED.
					processRelationsData(objectRelationalDataJSON, ForwardRelation.parse(azureAttribute), true);
				}
				
			}
		}
		deletedObjectsData.clear();
		LogWriter.azure.info("Completed marking deleted objects...!!");
	}
	
	public void processObjectsBackupData(JSONArray objectsDataJson, AzureConstants.AzureObjectType azureObjectType, boolean deltaUnsupported, boolean isDeletedContainer) throws Exception
	{
		if(objectsDataJson.length() > 0)
		{
			for(int objectIndex = 0; objectIndex < objectsDataJson.length(); objectIndex++)
			{
				checkForTermination();
				JSONObject objectDataJson = objectsDataJson.getJSONObject(objectIndex);
				if(isDeletedContainer)
				{
					objectDataJson.put("@removed", true);
				}
				processObjectBackupData(objectDataJson, azureObjectType, deltaUnsupported);
			}
			flushBackupData();
		}
	}
	public void processObjectBackupData(JSONObject objectDataJson, AzureConstants.AzureObjectType azureObjectType, boolean deltaUnsupported) throws Exception
	{
		JSONObject deletedTimeJson = new JSONObject();
		ObjCurrentInfoRecord objectData = new ObjCurrentInfoRecord(objectDataJson, azureObjectType);
		if(currentBackupObject.contains(objectData.getObjectGuid()))
		{
			return;
		}
		ObjCurrentInfoRecord cacheRecord = objectGUIDVsCurrentInfoRecord.getOrDefault(objectData.getObjectGuid(), null);
		// The full earlier record is read from the database by object id only when the GUID is in
		// the cache; with no cache entry the object is treated as new.
		ObjCurrentInfoRecord lastBackedUpDataFull = cacheRecord != null ? AzureBackupUtil.getBackedUpObjectCurrentInfo(tenantId, cacheRecord.getObjectId()) : null;

		LogWriter.azure.info("Processing object: " + objectData.getObjectDisplayName() + " (" + objectData.getObjectGuid() + ")");
		// Without a delta, an incremental run starts by assuming no change and relies on the
		// comparisons below; delta input and full backups start with a change.
		boolean hasChange = deltaUnsupported == false || operationType == AzureConstants.AzureOperationType.FULL_BACKUP;
		if(deltaUnsupported == true)
		{
			// Seeing the object in a full listing proves it still exists, so it is taken off the
			// list that markDeletedObjects later deletes.
			deletedObjectsData.remove(objectData.getObjectGuid());
		}
		if(objectDataJson.has("@removed"))
		{
			if(deltaUnsupported == true)
			{
				if(lastBackedUpDataFull != null)
				{
					// Without delta data the removal payload carries little, so the earlier record
					// is copied to keep its name, id and data.
					objectData = new ObjCurrentInfoRecord(lastBackedUpDataFull);
				}
			}
			objectData.setChangeType(AzureConstants.ChangeType.DELETED);
		}
		else
		{
			// A full backup always records CREATED, and so does an object whose earlier record was
			// DELETED, making a restored object count as created again.
			if(lastBackedUpDataFull != null && lastBackedUpDataFull.getChangeType() != AzureConstants.ChangeType.DELETED && operationType != AzureConstants.AzureOperationType.FULL_BACKUP)
			{
				objectData.setChangeType(AzureConstants.ChangeType.UPDATED);
			}
			else
			{
				objectData.setChangeType(AzureConstants.ChangeType.CREATED);
			}
		}

		if(lastBackedUpDataFull != null)
		{
			AzureConstants.ChangeType oldChangeType = lastBackedUpDataFull.getChangeType();
			AzureConstants.ChangeType newChangeType = objectData.getChangeType();

			// With an earlier record, only a move into or out of DELETED counts at this point:
			// earlier UPDATED and now UPDATED gives false, earlier DELETED and now CREATED gives
			// true. The attribute loop below can still set it to true.
			hasChange = (oldChangeType != newChangeType && (oldChangeType == AzureConstants.ChangeType.DELETED || newChangeType == AzureConstants.ChangeType.DELETED)) ? true : false;
		}

		// Delta deletions keep the last data as it was; the other branch also handles deletions
		// built from an earlier record when no delta was available.
		if(deltaUnsupported == false && objectData.getChangeType() == AzureConstants.ChangeType.DELETED)
		{
			if(lastBackedUpDataFull != null)
			{
				boolean isAlreadyDeleted = true;
				Iterator lastBackupChangeDataIterator = lastBackedUpDataFull.getAggregatedChangeData().keys();
				while(lastBackupChangeDataIterator.hasNext())
				{
					String changeDataKey = lastBackupChangeDataIterator.next().toString();
					// Clears every non-null value under a key beginning with "b"; if none was
					// non-null, the object was already recorded as deleted and the deletion is
					// skipped.
					if(changeDataKey.startsWith("b") && lastBackedUpDataFull.getAggregatedChangeData().get(changeDataKey).equals(JSONObject.NULL) == false)
					{
						isAlreadyDeleted = false;
						lastBackedUpDataFull.getAggregatedChangeData().put(changeDataKey, JSONObject.NULL);
					}
				}
				if(isAlreadyDeleted)
				{
					hasChange = false;
				}
				// The cleared data becomes both the aggregated state and this run's change data,
				// so the version document holds the object's last values.
				objectData.setAggregatedChangeData(lastBackedUpDataFull.getAggregatedChangeData());
				objectData.setChangeData(lastBackedUpDataFull.getAggregatedChangeData());
			}
			else
			{
				// With no earlier record, each known non-relational attribute is stored under its
				// old-value key only.
				Iterator objectAttributesIterator = objectDataJson.keys();
				while(objectAttributesIterator.hasNext())
				{
					String attributeInternalName = (String) objectAttributesIterator.next();
					Object attributeValue = objectDataJson.get(attributeInternalName);
					AzureAttribute azureAttribute = AttributeManager.getByName(azureObjectType, attributeInternalName);
					if(azureAttribute != null && azureAttribute.isRelational() == false)
					{
						objectData.addChangedAttribute(azureAttribute.getOldValueKey(), attributeValue);
					}
				}
			}
		}
		else
		{
			if(lastBackedUpDataFull != null)
			{
				// Starts from the earlier aggregated data and mask so unchanged attributes keep
				// their earlier values.
				objectData.setAggregatedChangeData(lastBackedUpDataFull.getAggregatedChangeData());
				objectData.setAggregatedChangeMask(lastBackedUpDataFull.getAggregatedChangeMask());
			}

			Iterator objectAttributesIterator = objectDataJson.keys();
			while(objectAttributesIterator.hasNext())
			{
				String attributeInternalName = (String) objectAttributesIterator.next();

				Object attributeValue = objectDataJson.get(attributeInternalName);
				AzureAttribute azureAttribute = AttributeManager.getByName(azureObjectType, attributeInternalName);
				if(azureAttribute != null && azureAttribute.isRelational() == false)
				{
					Object oldAttributeValue = null;
					// An old value is read only when the earlier mask has the attribute's bit set;
					// otherwise it stays null and the attribute counts as changed.
					if(lastBackedUpDataFull != null && lastBackedUpDataFull.getAggregatedChangeMask().get(azureAttribute.getAttributeId().intValue()) == true)
					{
						oldAttributeValue = lastBackedUpDataFull.getAggregatedChangeData().get(azureAttribute.getBackupValueKey());
					}
					// Records the attribute when there is no old value, in a full backup, for a
					// created object, or when the text forms differ. In an incremental update
					// "Sales" to "Sales" is skipped, while "Sales" to "HR" stores old "Sales", new
					// "HR" and sets the attribute's bit.
					if(oldAttributeValue == null || operationType == AzureConstants.AzureOperationType.FULL_BACKUP || !oldAttributeValue.toString().equals(attributeValue.toString()) || objectData.getChangeType() == AzureConstants.ChangeType.CREATED)
					{
						objectData.addChangedAttribute(azureAttribute.getOldValueKey(), oldAttributeValue);
						objectData.addChangedAttribute(azureAttribute.getBackupValueKey(), attributeValue);
						objectData.addToChangeMask(azureAttribute.getAttributeId());
						hasChange = true;
					}
				}
			}
		}

		if(hasChange)
		{
			checkForTermination();
			boolean isNewObject = false;
			// Marks the GUID before writing, so a repeat of the object later in this run returns
			// early and the relation methods keep its own change type.
			currentBackupObject.add(objectData.getObjectGuid());

			int azureObjectTypeInt = azureObjectType.ordinal();
			// Sync-enabled users are stored as hybrid users, otherwise guests as guest users; this
			// refined type goes into the current table only, while the version document below
			// keeps the plain type ordinal.
			if(azureObjectType == AzureConstants.AzureObjectType.USER && getBooleanValue(objectDataJson, "onPremisesSyncEnabled"))
			{
				azureObjectTypeInt = AzureConstants.AzureObjectType.HYBRID_USER.ordinal();
			}
			else if(azureObjectType == AzureConstants.AzureObjectType.USER && isGuestUser(objectDataJson))
			{
				azureObjectTypeInt = AzureConstants.AzureObjectType.GUEST_USER.ordinal();
			}

			try
			{
				if(lastBackedUpDataFull != null)
				{
					//Update the object current data table
					UpdateQuery updateObject = new UpdateQueryImpl(OBJ_CURRENT_DATA_TABLE_NAME);
					updateObject.setUpdateColumn("CHANGE_TYPE", objectData.getChangeType().getId());
					updateObject.setUpdateColumn("OBJECT_TYPE", azureObjectTypeInt);
					updateObject.setUpdateColumn("OBJECT_NAME", objectData.getObjectDisplayName());
					updateObject.setUpdateColumn("CHANGE_MASK", bitSetToByteStream(objectData.getAggregatedChangeMask()));
					updateObject.setUpdateColumn("CHANGE_DATA", objectData.getAggregatedChangeData().toString());
					updateObject.setUpdateColumn("BACKUP_ID", backupId);
					updateObject.setUpdateColumn("IS_ENABLED", getBooleanValue(objectDataJson, "accountEnabled"));

					String requestURL = null;
					// For deletions the deleted time is read from the Graph deleted-items
					// container; a failed call is ignored and DELETED_TIME is left as it was.
					if(objectData.getChangeType() == AzureConstants.ChangeType.DELETED )
					{
						requestURL = O365UriBuilder.buildGraphDeletedContainerURL(TenantConfigUtil.getAzureRegion(tenantId), objectData.getObjectGuid());						
						try 
						{
							 deletedTimeJson = RESTAPIHandler.invokeRESTCall(tenantId, requestURL+"?$select=deletedDateTime");
						} 
						catch (Exception e) 
						{
							
						}
						
						if(deletedTimeJson.has("deletedDateTime"))
						{
							updateObject.setUpdateColumn("DELETED_TIME", deletedTimeJson.getString("deletedDateTime"));
						}
						
					}
					// The row is matched by the database object id of the earlier record, not by
					// GUID.
					Criteria objectGuidCriteria = new Criteria(Column.getColumn(OBJ_CURRENT_DATA_TABLE_NAME, "OBJECT_ID"), lastBackedUpDataFull.getObjectId(), QueryConstants.EQUAL);
					updateObject.setCriteria(objectGuidCriteria);
					CommonUtil.getPersistence().update(updateObject);
					objectData.setObjectId(cacheRecord.getObjectId());
				}
				else
				{
					isNewObject = true;
					DataObject dataObject = new WritableDataObject();
					Row addRow = new Row(OBJ_CURRENT_DATA_TABLE_NAME);
					// OBJECT_ID is read back from the row after the add, so new objects get their
					// id from the persistence layer.
					DataAccess.generateValues(addRow);
					addRow.set("OBJECT_TYPE", azureObjectTypeInt);
					addRow.set("CHANGE_TYPE", objectData.getChangeType().getId());
					addRow.set("OBJECT_GUID", objectData.getObjectGuid());
					addRow.set("OBJECT_NAME", objectData.getObjectDisplayName());
					addRow.set("CHANGE_MASK", bitSetToByteStream(objectData.getAggregatedChangeMask()));
					addRow.set("CHANGE_DATA", objectData.getAggregatedChangeData().toString());
					addRow.set("BACKUP_ID", backupId);
					addRow.set("IS_ENABLED", getBooleanValue(objectDataJson, "accountEnabled"));
					// A dash marks a row that has no deleted time yet.
					addRow.set("DELETED_TIME", "-");
					dataObject.addRow(addRow);
					CommonUtil.getPersistence().add(dataObject);
					objectData.setObjectId((Long) addRow.get("OBJECT_ID"));
				}

				checkForTermination();
				HashMap<String, Object> objectVersionData = new HashMap<>();
				objectVersionData.put("OBJECT_ID", objectData.getObjectId());
				objectVersionData.put("OBJECT_GUID", objectData.getObjectGuid());
				objectVersionData.put("OBJECT_NAME", objectData.getObjectDisplayName());
				objectVersionData.put("OBJECT_TYPE", azureObjectType.ordinal());
				objectVersionData.put("CHANGE_TYPE", objectData.getChangeType().getId());
				objectVersionData.put("BACKUP_ID", backupId);
				// The version document holds only this run's change data and the attribute ids
				// from this run's change mask, not the aggregated state.
				objectVersionData.put("BACKUP_DATA", objectData.getChangeData().toString());
				objectVersionData.put("ATTR_LIST", changeMaskToAttrList(objectData.getChangeMask()));
				objectVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
				// The cache entry is rebuilt from scratch so relation processing later in the run
				// sees this run's change type and object id.
				ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord().objectGuid(objectData.getObjectGuid()).objectType(azureObjectType).objectName(objectData.getObjectDisplayName()).objectId(objectData.getObjectId()).changeType(objectData.getChangeType());
				objectGUIDVsCurrentInfoRecord.put(objectData.getObjectGuid(), newCacheObj);
				esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(objectVersionData));
				ObjCurrentDataCache.updateObjectGUID(tenantId, objectData.getObjectId(), objectData.getObjectGuid(), false);

				updateObjectStats(azureObjectType, objectData.getChangeType(), getBooleanValue(objectDataJson, "accountEnabled"), isNewObject);
			}
			catch(Exception e)
			{
				LogWriter.azure.info("Exception while processing object: " + objectData.getObjectDisplayName() + " (" + objectData.getObjectGuid() + ")" + e.toString());
				throw e;
			}
		}
		else
		{
			LogWriter.azure.info("Skipped backing up: " + objectData.getObjectGuid() + ", Object Type: " + azureObjectType.toString());
		}
	}
	/**
	 * Counts one backed-up object. The total skips subscribed SKUs; the per-type, per-change
	 * aggregate always increments. Tracked and enabled counts change only for new objects, full
	 * backups or deletions: a deleted object adds 0 to tracked but still adds 1 to enabled when
	 * its JSON says accountEnabled is true, and a new enabled user adds 1 to both.
	 */
	private void updateObjectStats(AzureConstants.AzureObjectType azureObjectType, AzureConstants.ChangeType changeType, boolean enabledObject, boolean isNewObject)
	{
		if(azureObjectType != AzureConstants.AzureObjectType.SUBSCRIBED_SKU)
		{
			transferredObjectsCount++;
		}
		transferredCountByObjectTypeAggr.get(azureObjectType.ordinal()).get(changeType.getId()).incrementAndGet();

		// TRACKED_COUNT AND ENABLED_COUNT
		if(isNewObject || operationType == AzureConstants.AzureOperationType.FULL_BACKUP || changeType == AzureConstants.ChangeType.DELETED)
		{
			Map<String, Integer> countsMap = transferredCountByObjectType.get(azureObjectType);
			int trackCount = (changeType == AzureConstants.ChangeType.DELETED) ? 0 : 1;
			int newTrackedCount = countsMap.get("TRACKED_COUNT") + trackCount;
			int newEnabledCount = countsMap.get("ENABLED_COUNT") + (enabledObject ? 1 : 0);
			countsMap.put("TRACKED_COUNT", newTrackedCount);
			countsMap.put("ENABLED_COUNT", newEnabledCount);
		}
	}
	/**
	 * Mid-run flush with status RUNNING; it waits for queued index documents, unlike the final
	 * flush in run().
	 */
	private void flushBackupData() throws Exception
	{
		flushBackupData(AzureConstants.AzureOperationStatus.RUNNING, false);
	}
	
	/**
	 * Returns true only when the key exists and holds a boolean true; a missing key, null or
	 * non-boolean value gives false.
	 */
	private boolean getBooleanValue(JSONObject objectDataJson, String attribName)
	{
		boolean returnValue = false;
		try
		{
			if(objectDataJson.has(attribName) && objectDataJson.getBoolean(attribName))
			{
				returnValue = true;
			}
		}
		catch(Exception e)
		{
			/* do nothing */
		}
		
		return returnValue;
	}
	
	/**
	 * True only for a userType of exactly "Guest"; a missing or non-string value gives false.
	 */
	private boolean isGuestUser(JSONObject objectDataJson)
	{
		boolean returnValue = false;
		try
		{
			if(objectDataJson.has("userType") && objectDataJson.getString("userType").equals("Guest"))
			{
				returnValue = true;
			}
		}
		catch(Exception e)
		{
			/* do nothing */
		}
		
		return returnValue;
	}	
	/**
	 * Returns true after a 100 ms sleep while the count is below 1000; at 1000 or when the sleep
	 * is interrupted it returns false and the caller rethrows.
	 */
	public boolean checkInnerRetry(int innerRetry)
	{
		try
		{
			if(innerRetry >= 1000)
			{
				return false;
			}
			Thread.sleep(100);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Writes the run's progress: checks for termination, waits for the indexer unless called from
	 * run()'s finally block and fails with a localized message if indexing reported a failure,
	 * then writes totals, the serialized per-type aggregates, status and error to the operation
	 * row. The tracked and enabled counts are then sent and zeroed. A termination throws before
	 * anything is written.
	 */
	private void flushBackupData(AzureConstants.AzureOperationStatus operationStatus, boolean fromFinally) throws Exception
	{
		checkForTermination();

		if(esIndexer != null && !fromFinally)
		{
			esIndexer.waitForCompletion();
			if(esIndexer.getFailureMessage() != null)
			{
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				throw new Exception(resBundle.getString("rmp.exchange.backup_failed_to_dump"));
			}
		}		

		checkForTermination();
		AzureBackupUtil.updateOperationInfo(backupId, backupStartDate, transferredObjectsCount, JSONObjectUtil.toJsonString(transferredCountByObjectTypeAggr), operationStatus, errorMsg);
		AzureBackupUtil.updateObjectWiseCounts(tenantId, transferredCountByObjectType, operationType, false);
		resetObjectWiseCountList();
	}
	/**
	 * Applies one page of relation data in which each entry has a parent id and an array of
	 * children under the relation's attribute name. Each known parent gets one version document
	 * per relation per run and each known child one per backward relation; added children insert
	 * current relation rows, removed children delete them, and every child gets a relations index
	 * document. Parents and children not written earlier in the run and not already UPDATED are
	 * bulk-set to UPDATED at the end, and the page is flushed. Unknown parents and children are
	 * logged and skipped.
	 */
	public void processRelationsData(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation, boolean deleteRelation) throws Exception
	{
		AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();
		// License relations identify children by skuId; all others use id.
		String objectIdentifier = ((forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES) || (forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES)) ? "skuId" : "id";

		List<Long> objectCTsToUpdate = new ArrayList<Long>();
		
		for(int objectIndex = 0; objectIndex < objectsData.length(); objectIndex++)
		{
			checkForTermination();
			JSONObject objectDataJson = objectsData.getJSONObject(objectIndex);
			String parentGUID = objectDataJson.getString("id");
			// With the exclusion setting on, group member relations of groups whose
			// membershipRuleProcessingState is present and not null are skipped entirely.
			if(BackupSettingsServer.getIsExcludeDynamicGroupMembersBackup(tenantId) && forwardRelation == ForwardRelation.GROUP_MEMBERS_USER){
				if(objectDataJson.has("membershipRuleProcessingState") && objectDataJson.optString("membershipRuleProcessingState",null) != null)
				{
					LogWriter.azure.info("Skipping backup of dynamicgroup members");
					continue;
				}
			}
			if(objectGUIDVsCurrentInfoRecord.containsKey(parentGUID))
			{
				ObjCurrentInfoRecord parentObjRecord = objectGUIDVsCurrentInfoRecord.get(parentGUID);
				long parentObjectId = parentObjRecord.getObjectId();

				if(objectDataJson.has(forwardRelation.getRelationAttributeName()))
				{
					if(processedParentObjectsInRelations.contains(parentObjectId + "#" + forwardRelation.getId()) == false)
					{
						// updating change type of parent object
						if(currentBackupObject.contains(parentGUID) == false && parentObjRecord.getChangeType() != AzureConstants.ChangeType.UPDATED)
						{
							objectCTsToUpdate.add(parentObjectId);
						}

						// DELETED when replaying relations of a deleted object; otherwise the
						// parent's own change type if it was written this run, else UPDATED.
						int changeType = deleteRelation ? AzureConstants.ChangeType.DELETED.ordinal() : (currentBackupObject.contains(parentGUID) ? parentObjRecord.getChangeType().ordinal() : AzureConstants.ChangeType.UPDATED.ordinal());
						HashMap<String, Object> parentObjVersionData = new HashMap<>();
						parentObjVersionData.put("OBJECT_ID", parentObjectId);
						parentObjVersionData.put("OBJECT_GUID", parentGUID);
						parentObjVersionData.put("OBJECT_NAME", parentObjRecord.getObjectDisplayName());
						parentObjVersionData.put("OBJECT_TYPE", parentObjRecord.getObjectType().ordinal());
						parentObjVersionData.put("CHANGE_TYPE", changeType);
						parentObjVersionData.put("BACKUP_ID", backupId);
						List<Integer> list = new ArrayList<Integer>();
						// For member relations the attribute id list is built from which of
						// "user", "group" or "device" appears anywhere in the serialized member
						// array, so one parent document can list several member relations.
						if(forwardRelation == ForwardRelation.GROUP_MEMBERS_USER)
						{
							String str=objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
							if(str.contains("user"))
							list.add(ForwardRelation.GROUP_MEMBERS_USER.getId());
							if(str.contains("group"))
							list.add(ForwardRelation.GROUP_MEMBERS_GROUP.getId());
							if(str.contains("device"))
							list.add(ForwardRelation.GROUP_MEMBERS_DEVICE.getId());
						}
						else if(forwardRelation == ForwardRelation.ADMINUNIT_MEMBERS_GROUP)
						{
							String str=objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
							if(str.contains("user"))
							list.add(ForwardRelation.ADMINUNIT_MEMBERS_USER.getId());
							if(str.contains("group"))
							list.add(ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId());
							if(str.contains("device"))
							list.add(ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId());
						}
						else if(forwardRelation == ForwardRelation.USER_LICENSES)
						{
							list.add(ForwardRelation.USER_LICENSES.getId());
						}
						else if(forwardRelation == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER)
						{ 
							String str=objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
							if(str.contains("user"))
							list.add(ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId());
							if(str.contains("group"))
							list.add(ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId());
						}
						else
						{
							list.add(forwardRelation.getId());
						}
						
						parentObjVersionData.put("ATTR_LIST", list);
						parentObjVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
						esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(parentObjVersionData));
						processedParentObjectsInRelations.add(parentObjectId + "#" + forwardRelation.getId());
						// Only incremental runs count a parent here, and only once per run,
						// because it is added to currentBackupObject right after.
						if(!(currentBackupObject.contains(parentGUID)) && operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)
						{
							if(parentObjRecord.getObjectType() != AzureConstants.AzureObjectType.SUBSCRIBED_SKU)
							{
								transferredObjectsCount++;
							}
							// Indexed by the change type ordinal here, while updateObjectStats
							// indexes by change type id.
							transferredCountByObjectTypeAggr.get(parentObjRecord.getObjectType().ordinal()).get(changeType).incrementAndGet();
						}
						if(!(currentBackupObject.contains(parentGUID)))
							currentBackupObject.add(parentGUID);
						ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord().objectGuid(parentGUID).objectType(parentObjRecord.getObjectType()).objectName(parentObjRecord.getObjectDisplayName()).objectId(parentObjectId).changeType(AzureConstants.ChangeType.parse(changeType));
						objectGUIDVsCurrentInfoRecord.put(parentGUID, newCacheObj);
					}

					JSONArray children = objectDataJson.getJSONArray(forwardRelation.getRelationAttributeName());
					for(int childIndex = 0; childIndex < children.length(); childIndex++)
					{
						checkForTermination();
						JSONObject childData = children.getJSONObject(childIndex);
						
						String childGUID = childData.getString(objectIdentifier);
						if(objectGUIDVsCurrentInfoRecord.containsKey(childGUID))
						{
							ObjCurrentInfoRecord childObjectRecord = objectGUIDVsCurrentInfoRecord.get(childGUID);
							long childObjectId = childObjectRecord.getObjectId();
							// A child flagged @removed deletes the relation; any other child adds
							// it.
							AzureConstants.RelationChangeType relationChangeType = childData.has("@removed") ? AzureConstants.RelationChangeType.REMOVED : AzureConstants.RelationChangeType.ADDED;
							// Switch the relation to match the child's object type
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
							{
								backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE )
							{
								backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.USER )
							{
								backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT;
								forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_USER;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE )
							{
								backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT;
								forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_DEVICE;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
							{
								backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
								forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
							}
							
							// index the child object once per backward relation
							if(backwardRelation != null && processedChildObjectsInRelations.contains(childObjectId + "#" + backwardRelation.getId()) == false)
							{
								// updating change type of child object
								if(currentBackupObject.contains(childGUID) == false && childObjectRecord.getChangeType() != AzureConstants.ChangeType.UPDATED)
								{
									objectCTsToUpdate.add(childObjectId);
								}

								// Unlike the parent, a child document never takes DELETED.
								int changeType = (currentBackupObject.contains(childGUID) ? childObjectRecord.getChangeType().ordinal() : AzureConstants.ChangeType.UPDATED.ordinal());
								HashMap<String, Object> childObjVersionData = new HashMap<>();
								childObjVersionData.put("OBJECT_ID", childObjectId);
								childObjVersionData.put("OBJECT_GUID", childGUID);
								childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
								childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
								childObjVersionData.put("CHANGE_TYPE", changeType);
								childObjVersionData.put("BACKUP_ID", backupId);
								childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId()));
								childObjVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
								esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));
								processedChildObjectsInRelations.add(childObjectId + "#" + backwardRelation.getId());
								if(!(currentBackupObject.contains(childGUID)) && operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)
								{
									if(childObjectRecord.getObjectType() != AzureConstants.AzureObjectType.SUBSCRIBED_SKU)
									{
										transferredObjectsCount++;
									}
									transferredCountByObjectTypeAggr.get(childObjectRecord.getObjectType().ordinal()).get(changeType).incrementAndGet();
								}
								if(!(currentBackupObject.contains(childGUID)))
									currentBackupObject.add(childGUID);
								ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord().objectGuid(childGUID).objectType(childObjectRecord.getObjectType()).objectName(childObjectRecord.getObjectDisplayName()).objectId(childObjectId).changeType(AzureConstants.ChangeType.parse(changeType));
								objectGUIDVsCurrentInfoRecord.put(childGUID, newCacheObj);
							}

							// updating relations current info table
							if(relationChangeType == AzureConstants.RelationChangeType.ADDED)
							{
								DataObject dataObject = new WritableDataObject();
								Row addRow = new Row(RELATIONS_CURRENT_DATA_TABLE_NAME);
								DataAccess.generateValues(addRow);
								addRow.set("RELATION_TYPE", forwardRelation.getId());
								addRow.set("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
								addRow.set("BACKUP_ID", backupId);
								addRow.set("FORWARD_OBJECT_ID", parentObjectId);
								addRow.set("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
								addRow.set("BACKWARD_OBJECT_ID", childObjectId);
								addRow.set("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
								dataObject.addRow(addRow);
								CommonUtil.getPersistence().add(dataObject);
							}
							else
							{
								try
								{
									// The row is matched by child, parent and the possibly
									// switched relation type; a missing row or failed delete is
									// ignored.
									Criteria criteria = new Criteria(Column.getColumn(RELATIONS_CURRENT_DATA_TABLE_NAME, "BACKWARD_OBJECT_ID"), childObjectId, QueryConstants.EQUAL);
									criteria = criteria.and(new Criteria(Column.getColumn(RELATIONS_CURRENT_DATA_TABLE_NAME, "FORWARD_OBJECT_ID"), parentObjectId, QueryConstants.EQUAL));
									criteria = criteria.and(new Criteria(Column.getColumn(RELATIONS_CURRENT_DATA_TABLE_NAME, "RELATION_TYPE"), forwardRelation.getId(), QueryConstants.EQUAL));
									DataAccess.delete(RELATIONS_CURRENT_DATA_TABLE_NAME, criteria);
								}
								catch(Exception e)
								{
									/* Do Nothing or parent or child not found */
								}
							}

							//Add entry in relations backup index
							HashMap verData = new HashMap<>();
							verData.put("RELATION_TYPE", forwardRelation.getId());
							verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
							verData.put("BACKUP_ID", backupId);
							verData.put("FORWARD_OBJECT_ID", parentObjectId);
							verData.put("FORWARD_OBJECT_GUID", parentGUID);
							verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
							verData.put("BACKWARD_OBJECT_ID", childObjectId);
							verData.put("BACKWARD_OBJECT_GUID", childGUID);
							verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
							verData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
							esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
							// Resets the member, admin unit member and directory role families to
							// their user-based relation so the next child starts from the same
							// relation.
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF)
							{
								backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT)
							{
								backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT;
								forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_GROUP;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP)
							{
								backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
								forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
							}
						}
						else
						{
							LogWriter.azure.info("CurrentInfo entry Not found for child : "+childGUID);
						}
					}
				}
			}
			else
			{
				LogWriter.azure.info("CurrentInfo entry Not found for parent : "+parentGUID);
			}
		}

		// updating bulk change type to updated in objects current info table
		if(objectCTsToUpdate.size() > 0)
		{
			UpdateQuery updateObject = new UpdateQueryImpl(OBJ_CURRENT_DATA_TABLE_NAME);
			// Stores the ordinal while processObjectBackupData stores the change type id in the
			// same column.
			updateObject.setUpdateColumn("CHANGE_TYPE", AzureConstants.ChangeType.UPDATED.ordinal());
			Criteria objectIdCriteria = new Criteria(Column.getColumn(OBJ_CURRENT_DATA_TABLE_NAME, "OBJECT_ID"), objectCTsToUpdate.toArray(new Long[0]), QueryConstants.IN);
			updateObject.setCriteria(objectIdCriteria);
			CommonUtil.getPersistence().update(updateObject);
		}
		flushBackupData();
	}
	/**
	 * Full-backup variant for group member data read from the "members" array: every parent and
	 * child document is CREATED, no per-child de-duplication is done, and only added relations are
	 * written. Groups with 20 or more listed members are deferred to the batch phase instead of
	 * being processed here. Relation rows are collected into one data object and added once at the
	 * end; a failed add is logged and the page is still flushed.
	 */
	public void processRelationsDataFullBackup(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation) throws Exception
	{
		AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();
		String objectIdentifier = ((forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES) || (forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES)) ? "skuId" : "id";

		int changeType = AzureConstants.ChangeType.CREATED.ordinal();
		DataObject dataObject = new WritableDataObject();
		for(int objectIndex = 0;objectIndex < objectsData.length(); objectIndex++)
		{
			checkForTermination();
			JSONObject objectDataJson = objectsData.getJSONObject(objectIndex);
			String parentGUID = objectDataJson.getString("id");
			if(objectGUIDVsCurrentInfoRecord.containsKey(parentGUID))
			{
				ObjCurrentInfoRecord parentObjRecord = objectGUIDVsCurrentInfoRecord.get(parentGUID);
				long parentObjectId = parentObjRecord.getObjectId();
				
				// Here the dynamic-group exclusion applies whatever the relation, since only
				// member data comes through this method.
				if(BackupSettingsServer.getIsExcludeDynamicGroupMembersBackup(tenantId))
				{
					if(objectDataJson.has("membershipRuleProcessingState") && objectDataJson.optString("membershipRuleProcessingState",null) != null)
					{
						LogWriter.azure.info("Skipping backup of dynamicgroup members");
						continue;
					}
				}
				if(objectDataJson.has("members"))
				{
					JSONArray children = objectDataJson.getJSONArray("members");
					HashMap<String, Object> parentObjVersionData = new HashMap<>();
					parentObjVersionData.put("OBJECT_ID", parentObjectId);
					parentObjVersionData.put("OBJECT_GUID", parentGUID);
					parentObjVersionData.put("OBJECT_NAME", parentObjRecord.getObjectDisplayName());
					parentObjVersionData.put("OBJECT_TYPE", parentObjRecord.getObjectType().ordinal());
					parentObjVersionData.put("CHANGE_TYPE", changeType);
					parentObjVersionData.put("BACKUP_ID", backupId);
					List<Integer> list = new ArrayList<Integer>();
					// All three group member relation ids are listed for every parent, whatever
					// member types it actually has.
					list.add(ForwardRelation.GROUP_MEMBERS_USER.getId());
					list.add(ForwardRelation.GROUP_MEMBERS_GROUP.getId());
					list.add(ForwardRelation.GROUP_MEMBERS_DEVICE.getId());
					
					
					parentObjVersionData.put("ATTR_LIST", list);
					parentObjVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
						
					esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(parentObjVersionData));
						
					processedParentObjectsInRelations.add(parentObjectId + "#" + forwardRelation.getId());
					ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord().objectGuid(parentGUID).objectType(parentObjRecord.getObjectType()).objectName(parentObjRecord.getObjectDisplayName()).objectId(parentObjectId).changeType(AzureConstants.ChangeType.parse(changeType));
					
					objectGUIDVsCurrentInfoRecord.put(parentGUID, newCacheObj);
					// large groups are fetched later in batches
					if(children.length() >= 20)
					{
						groupGuidHttpPatch.push(parentGUID);
						
					}
					else
					{
					for(int childIndex = 0; childIndex < children.length(); childIndex++)
					{
						checkForTermination();
						JSONObject childData = children.getJSONObject(childIndex);
						
						String childGUID = childData.getString(objectIdentifier);
						if(objectGUIDVsCurrentInfoRecord.containsKey(childGUID))
						{
							ObjCurrentInfoRecord childObjectRecord = objectGUIDVsCurrentInfoRecord.get(childGUID);
							long childObjectId = childObjectRecord.getObjectId();
							AzureConstants.RelationChangeType relationChangeType = AzureConstants.RelationChangeType.ADDED;
							// Switch the relation to match the child's object type
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
							{
								backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE )
							{
								backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
							{
								backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
								forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
							}
							
								
							// Kept CREATED for each child because full backup treats every
							// membership as new.
							changeType = AzureConstants.ChangeType.CREATED.ordinal();
							HashMap<String, Object> childObjVersionData = new HashMap<>();
							childObjVersionData.put("OBJECT_ID", childObjectId);
							childObjVersionData.put("OBJECT_GUID", childGUID);
							childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
							childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
							childObjVersionData.put("CHANGE_TYPE", changeType);
							childObjVersionData.put("BACKUP_ID", backupId);
							childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId()));
							childObjVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
							esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));
							
							Row addRow = new Row(RELATIONS_CURRENT_DATA_TABLE_NAME);
							DataAccess.generateValues(addRow);
							addRow.set("RELATION_TYPE", forwardRelation.getId());
							addRow.set("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
							addRow.set("BACKUP_ID", backupId);
							addRow.set("FORWARD_OBJECT_ID", parentObjectId);
							addRow.set("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
							addRow.set("BACKWARD_OBJECT_ID", childObjectId);
							addRow.set("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
							dataObject.addRow(addRow);

							//Add entry in relations backup index
							HashMap verData = new HashMap<>();
							verData.put("RELATION_TYPE", forwardRelation.getId());
							verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
							verData.put("BACKUP_ID", backupId);
							verData.put("FORWARD_OBJECT_ID", parentObjectId);
							verData.put("FORWARD_OBJECT_GUID", parentGUID);
							verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
							verData.put("BACKWARD_OBJECT_ID", childObjectId);
							verData.put("BACKWARD_OBJECT_GUID", childGUID);
							verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
							verData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
							esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
							// Resets the relation after each child so the next child starts from
							// the user-based relation.
							if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF)
							{
								backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
								forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
							}
							if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP)
							{
								backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
								forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
							}
						}
						else
						{
							LogWriter.azure.info("CurrentInfo entry Not found for child : "+childGUID);
						}
					
					}
					
					}
				}	
			}
			else
			{
				LogWriter.azure.info("CurrentInfo entry Not found for parent : "+parentGUID);
			}
		}
		// All relation rows of the page are inserted in one add; on failure none of them is
		// stored, but the index documents are already queued.
		try{
		CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.azure.info("Exception in CommonUtil.getPersistence().add(dataObject); ");
		}
		flushBackupData();
	}
	
	/**
	 * Processes one batch response array from the group member requests. Each response's id is the
	 * group GUID used as the request id in formRequestsBody, and its body holds members under
	 * value and possibly a next link. A next link is trimmed to the part after the first "/v1.0/"
	 * segment so it can be sent as a relative batch URL, and it is pushed with the group GUID for
	 * the next round. Known members get CREATED documents, relation rows and relations index
	 * entries; relation rows are inserted once at the end and a failed add is only logged.
	 */
	public void processLaterRelationsData(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation) throws Exception
	{
		AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();
		String objectIdentifier = ((forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES) || (forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES)) ? "skuId" : "id";

		int changeType = AzureConstants.ChangeType.CREATED.ordinal();
		DataObject dataObject = new WritableDataObject();
		for(int objectIndex = 0;objectIndex < objectsData.length(); objectIndex++)
		{
			JSONObject responseJson = objectsData.getJSONObject(objectIndex);
			String parentGUID = responseJson.getString("id");
			if(objectGUIDVsCurrentInfoRecord.containsKey(parentGUID))
			{
				ObjCurrentInfoRecord parentObjRecord = objectGUIDVsCurrentInfoRecord.get(parentGUID);
				long parentObjectId = parentObjRecord.getObjectId();
				if(responseJson.has("body"))
				{
					JSONObject objectDataJson = responseJson.getJSONObject("body");
					if(objectDataJson.has("@odata.nextLink"))
					{
						String nextLink = objectDataJson.getString("@odata.nextLink");
						// The text before the first "/v1.0/" is dropped, leaving a path relative
						// to the batch endpoint.
						nextLink = nextLink.split("/v1.0/")[1];
						groupDeltaHttpPatch.push(nextLink);
						groupDeltaGuidHttpPatch.push(parentGUID);
					}
					if(objectDataJson.has("value"))
					{							
						JSONArray children = objectDataJson.getJSONArray("value");
						for(int childIndex = 0; childIndex < children.length(); childIndex++)
						{
							JSONObject childData = children.getJSONObject(childIndex);
							String childGUID = childData.getString(objectIdentifier);
							if(objectGUIDVsCurrentInfoRecord.containsKey(childGUID))
							{
								ObjCurrentInfoRecord childObjectRecord = objectGUIDVsCurrentInfoRecord.get(childGUID);
								long childObjectId = childObjectRecord.getObjectId();
								AzureConstants.RelationChangeType relationChangeType = AzureConstants.RelationChangeType.ADDED;
								// Switch the relation to match the child's object type
								if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
								{
									backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
									forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
								}
								if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE )
								{
									backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
									forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
								}
								if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP )
								{
									backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
									forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
								}
									
								changeType = AzureConstants.ChangeType.CREATED.ordinal();
								HashMap<String, Object> childObjVersionData = new HashMap<>();
								childObjVersionData.put("OBJECT_ID", childObjectId);
								childObjVersionData.put("OBJECT_GUID", childGUID);
								childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
								childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
								childObjVersionData.put("CHANGE_TYPE", changeType);
								childObjVersionData.put("BACKUP_ID", backupId);
								childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId()));
								childObjVersionData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
								esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));
								
								Row addRow = new Row(RELATIONS_CURRENT_DATA_TABLE_NAME);
								DataAccess.generateValues(addRow);
								addRow.set("RELATION_TYPE", forwardRelation.getId());
								addRow.set("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
								addRow.set("BACKUP_ID", backupId);
								addRow.set("FORWARD_OBJECT_ID", parentObjectId);
								addRow.set("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
								addRow.set("BACKWARD_OBJECT_ID", childObjectId);
								addRow.set("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
								dataObject.addRow(addRow);

								//Add entry in relations backup index
								HashMap verData = new HashMap<>();
								verData.put("RELATION_TYPE", forwardRelation.getId());
								verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
								verData.put("BACKUP_ID", backupId);
								verData.put("FORWARD_OBJECT_ID", parentObjectId);
								verData.put("FORWARD_OBJECT_GUID", parentGUID);
								verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
								verData.put("BACKWARD_OBJECT_ID", childObjectId);
								verData.put("BACKWARD_OBJECT_GUID", childGUID);
								verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
								verData.put("IS_FULL_BACKUP", operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP);
								esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
								if(backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF)
								{
									backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
									forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
								}
								if(backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP)
								{
									backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
									forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
								}
							}
							else
							{
								LogWriter.azure.info("CurrentInfo entry Not found for child : "+childGUID);
							}
						
						}
					}
				}	
			}
			else
			{
				LogWriter.azure.info("CurrentInfo entry Not found for parent : "+parentGUID);
			}
			
		}
		try{
			CommonUtil.getPersistence().add(dataObject);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogWriter.azure.info("Exception in CommonUtil.getPersistence().add(dataObject); ");
			}
		flushBackupData();
	}
	
	/**
	 * Wraps the mask's byte form from BitSetUtil in a stream for the CHANGE_MASK column.
	 */
	public static ByteArrayInputStream bitSetToByteStream(BitSet bitSet)
	{
		return new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(bitSet));
	}
	/**
	 * Lists the positions of set bits in ascending order: a mask with bits 2, 5 and 9 gives [2, 5,
	 * 9], and an empty mask gives an empty list.
	 */
	public static ArrayList<Integer> changeMaskToAttrList(BitSet changeMask)
	{
		ArrayList<Integer> attrList = new ArrayList<>();
		for (int i = changeMask.nextSetBit(0); i != -1; i = changeMask.nextSetBit(i + 1))
		{
			attrList.add(i);
		}
		return attrList;
	}
	
	public long getTenantId()
	{
		return tenantId;
	}
	
	public long getBackupId()
	{
		return backupId;
	}
	
	public long getFullBackupId()
	{
		return fullBackupId;
	}
	
	public AzureConstants.AzureOperationType getOperationType()
	{
		return this.operationType;
	}
	
	public String getErrorMessage()
	{
		return errorMsg;
	}
	
	public IGraphServiceClient getGraphServiceClient()
	{
		return this.graphServiceClient;
	}
	
	public AzureConstants.AzureOperationStatus getOperationStatus()
	{
		return operationStatus;
	}
	
	/**
	 * Only sets the flag and reason; the running threads stop at their next checkForTermination
	 * call.
	 */
	public void terminate(String errorMessage)
	{
		forceTerminate = true;
		terminationReason = errorMessage;
	}
	
	/**
	 * Throws with the stored reason once terminate() has been called; in a worker thread this
	 * reaches updateError, and on run()'s own thread it reaches the catch in run().
	 */
	public void checkForTermination() throws Exception
	{
		if(forceTerminate)
		{
			throw new Exception(terminationReason);
		}
	}
	public JSONArray getRelationsData(Long fullBackupId, Long objectId, AzureAttribute azureAttribute) throws Exception
	{
		JSONArray retVal = new JSONArray();

		String tableName = AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId);
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));

		String filterColumn, childObjectIdColumn, parentObjectIdColumn;
		// The parent and child columns are the same for both directions; only the filter column
		// changes, so for a backward attribute the object appears as a child and its parents are
		// listed.
		if(azureAttribute.isForwardRelational())
		{
			filterColumn = "FORWARD_OBJECT_ID";
			childObjectIdColumn = "BACKWARD_OBJECT_ID";
			parentObjectIdColumn = "FORWARD_OBJECT_ID";
		}
		else
		{
			filterColumn = "BACKWARD_OBJECT_ID";
			childObjectIdColumn = "BACKWARD_OBJECT_ID";
			parentObjectIdColumn = "FORWARD_OBJECT_ID";
		}

		AzureConstants.ForwardRelation forwardRelation = AzureConstants.ForwardRelation.parse(azureAttribute);
		// Only USER_LICENSES switches the child key to skuId here.
		String objectIdentifier = (forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES) ? "skuId" : "id";
		Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), fullBackupId, QueryConstants.GREATER_EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, filterColumn), objectId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RELATION_TYPE"), forwardRelation.getId(), QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(tableName, "BACKUP_ID", true));
		query.setRange(new Range(1, -1));

		DataObject obj = CommonUtil.getPersistence().get(query);
		Iterator iterator = obj.getRows(tableName);
		Map<Long, JSONObject> parentVsChildrenIds = new HashMap<>();

		while(iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			long parentObjectId = Long.parseLong(row.get(parentObjectIdColumn).toString());
			List<Long> addedChildren;

			if(!parentVsChildrenIds.containsKey(parentObjectId))
			{
				addedChildren = new ArrayList<>();
				JSONObject childrenIds = new JSONObject();
				// stored as a raw object so the same list instance can be read back
				childrenIds.put("ADDED_CHILDREN", (Object) addedChildren);
				parentVsChildrenIds.put(parentObjectId, childrenIds);
			}
			else
			{
				JSONObject childrenIds = parentVsChildrenIds.get(parentObjectId);
				addedChildren = (List<Long>) childrenIds.get("ADDED_CHILDREN");
			}

			long childObjectId = Long.parseLong(row.get(childObjectIdColumn).toString());

			// Removed rows are read but add nothing, so only children with an ADDED row appear.
			if(Integer.parseInt(row.get("RELATION_CHANGE_TYPE").toString()) == AzureConstants.RelationChangeType.ADDED.ordinal())
			{
				if(!addedChildren.contains(childObjectId))
				{
					addedChildren.add(childObjectId);
				}
			}
		}

		for(Map.Entry<Long, JSONObject> parentVsChildrenId : parentVsChildrenIds.entrySet())
		{
			JSONObject objectRelData = new JSONObject();


			// GUIDs come from the current-data cache by object id, since the relation rows store
			// only ids and names.
			String parentGUID = ObjCurrentDataCache.getObjectCurrentGUID(tenantId, parentVsChildrenId.getKey());
			objectRelData.put("id", parentGUID);

			JSONArray children = new JSONArray();
			for(Long childId : (List<Long>) parentVsChildrenId.getValue().get("ADDED_CHILDREN"))
			{
					JSONObject child = new JSONObject();
					String childGUID = ObjCurrentDataCache.getObjectCurrentGUID(tenantId, childId);
					child.put(objectIdentifier, childGUID);
					child.put("@removed", new JSONObject().put("reason", "deleted"));
					children.put(child);

			}
			objectRelData.put(forwardRelation.getRelationAttributeName(), children);
			retVal.put(objectRelData);
		}
		return retVal;
	}
	/**
	 * Checks by a Graph GET whether a group, directory role or service principal still exists; any
	 * other type makes no call and returns true. Errors whose cause message mentions a socket
	 * write error, timeout, connection reset, read timeout or an unexpected end of stream are
	 * retried up to 9 times with a wait of 60 plus 60 times the retry count seconds: 120 s before
	 * the first retry, up to 600 s before the ninth, 3240 s in all. Any other error returns false.
	 */
	public boolean isObjectPresent(String objectGUID, AzureConstants.AzureObjectType azureObjectType)
	{
		int retryCount = 0;
		int timeoutSecs = 60;
		while(true)
		{
			try 
			{
				if(azureObjectType == AzureConstants.AzureObjectType.GROUP)
				{
					this.graphServiceClient.groups(objectGUID).buildRequest().select("*").get();
				}
				if(azureObjectType == AzureConstants.AzureObjectType.DIRECTORY_ROLE)
				{
					this.graphServiceClient.directoryRoles(objectGUID).buildRequest().select("*").get();
				}
				if(azureObjectType == AzureConstants.AzureObjectType.SERVICE_PRINCIPAL)
				{
					this.graphServiceClient.servicePrincipals(objectGUID).buildRequest().select("*").get();
				}
				return true;
			} 
			catch (Exception e) 
			{		
				if(e.getCause() != null && ( e.getCause().getMessage().contains("socket write error") || e.getCause().getMessage().contains("timeout") || 
											 e.getCause().getMessage().contains("Connection reset") || e.getCause().getMessage().contains("Read timed out") ||
											 e.getCause().getMessage().contains("unexpected end of stream on Connection")) && retryCount < 9)
				{
					LogWriter.azure.info("Exception in RestoreWorker.isObjectPresent(), Retry Count = " + retryCount + ", Description = " + e.getCause().getMessage()); 
					retryCount++;			
					try 
					{
						// retryCount is incremented before the sleep, so the first wait is (60 +
						// 60) * 1000 ms.
						Thread.sleep((timeoutSecs + (timeoutSecs * retryCount)) * 1000);
					} 
					catch (InterruptedException e1) 
					{
						/* do nothing */
					}			
				}
				else
				{
					String errorMsg;
					if(e.getCause() != null)
					{
						errorMsg = e.getCause().getMessage();
					}
					else
					{
						errorMsg = e instanceof GraphServiceException ? ((GraphServiceException) e).getServiceError().message : e.getMessage();
					}
					LogWriter.azure.severe("Exception in RestoreWorker.isObjectPresent(), Description = " + errorMsg);
					return false;
				}
			}
		}	
	}
}
