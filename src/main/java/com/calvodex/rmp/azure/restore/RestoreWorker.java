/*
 * Restores a tenant's directory objects and their relationships from backed-up data and records
 * each outcome. Most changes go through Microsoft Graph, and mail-enabled groups go through
 * PowerShell commands. The constructor reads the selection and restore type from a JSON parameter
 * object and registers the worker with its tenant. run() takes the tenant's two operation locks
 * and calls doWork twice, first to restore object attributes and then relations, so relations can
 * point at objects recreated in the first pass through the GUIDs updated in ObjCurrentDataCache.
 * Shared fields carry the failure flag, the last error, the processed and failed object sets and a
 * termination flag that every loop checks, and run's finally block stores counts and status,
 * releases the locks and sends a notification.
 */
package com.calvodex.rmp.azure.restore;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.BackwardRelation;
import com.calvodex.rmp.azure.AzureConstants.ForwardRelation;
import com.calvodex.rmp.azure.AzureConstants.PowerShellItem;
import com.calvodex.rmp.azure.AzureTenant;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.aznative.AzureNativeExecutor;
import com.calvodex.rmp.azure.aznative.GraphClientManager;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tables.AZURE_RESTORE_HISTORY;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.AssignedLicense;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionRequestBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable so it can be handed to a thread. One instance serves one restore or rollback operation,
 * because run never resets its counters, sets or error fields.
 */
public class RestoreWorker implements Runnable {
	// Common Attributes
	private long tenantId;
	/**
	 * Also the default version every selected object is restored from, unless a recycle-bin row,
	 * the rollback data or a per-object selection supplies another.
	 */
	private long backupId; // backup point Id.
	/**
	 * Starts empty in the constructor and is appended to every object's excluded attribute list in
	 * both passes, so any id added here is skipped for all objects.
	 */
	private ArrayList<Integer> globallyExcludedAttributeIds;
	/**
	 * Object ids picked explicitly. In the selection test an included id passes even when it is
	 * also in the excluded list, because && binds before ||.
	 */
	private ArrayList<Long> includedObjectIds;
	/**
	 * Ids left out of an all-objects selection. They are ignored when isAllObjsSelected is false,
	 * and checkSelection subtracts them from totalObjectsCount.
	 */
	private ArrayList<Long> excludedObjectIds;
	private boolean isAllObjsSelected;
	/**
	 * Used only by checkSelection to size an all-objects selection as total minus excluded.
	 */
	private int totalObjectsCount;
	/**
	 * Keyed by the object id as a decimal string. Each entry carries INCLUDED_ATTR_INFO,
	 * EXCLUDED_ATTR_INFO and a version override through IS_VERSION_INFO_CHANGED and
	 * SELECTED_VERSION. Objects without an entry restore every attribute from the default version.
	 */
	private JSONObject objectsAttributeSelectionInfo;
	private AzureConstants.RestoreType restoreType;
	/**
	 * Client for the tenant, fetched once in the constructor and used for every Graph call,
	 * including presence checks and live relation reads.
	 */
	private IGraphServiceClient graphServiceClient;

	// Operation Attributes
	private long restoreOperationId;
	/**
	 * Start time reused for the operation record, the fallback duration computed in run and the
	 * notification.
	 */
	private Date restoreStartDate;
	/**
	 * Set by any failed object or relation, by a failure caught in run, or by an indexer failure.
	 * It alone decides FAILED versus COMPLETED in the final status and notification.
	 */
	private boolean hasFailures;
	private ESIndexer indexer;
	private AzureTenant azureTenant;
	/**
	 * Holds only the most recent error, mapped through AzureConstants.getErrorMessage; later
	 * failures overwrite earlier ones.
	 */
	private String errorMsg;
	/**
	 * Set by terminate and read by checkForTermination, which turns it into an exception at the
	 * next check point.
	 */
	private boolean forceTerminate;
	private String terminationReason;
	private String initiatorName;
	/**
	 * Every selected object seen in either pass. Because it is a set, an object handled in both
	 * the object and the relation pass counts once; its size is the total reported.
	 */
	private Set<Long> allObjectIdSet;
	/**
	 * Objects with at least one failed step. The success count is allObjectIdSet's size minus this
	 * size.
	 */
	private Set<Long> failedObjectIdSet;
	/**
	 * Stored operation row, loaded only for rollback and passed to the rollback queries so they
	 * read that operation's data.
	 */
	private JSONObject operationRow;
	/**
	 * Details saved with the operation. For rollback they are parsed from the stored row, so
	 * existing keys are kept, and run adds the counts and selected ids before saving.
	 */
	private JSONObject operationDetails;
	/**
	 * Mail address used as the identity in PowerShell group commands. updatePowerShellmailAddress
	 * sets it before any command is built, and constructUpdateCmd replaces it when the backup
	 * holds a new primary address.
	 */
	private String powerShellmailAddress;
	/**
	 * Display name put into the last recreate command; getNewGuid matches new groups against it.
	 */
	private String powerShellDisplayName;
	/**
	 * Dedicated map for the tenant, created during construction
	 */
	private Map<String, ObjCurrentInfoRecord> objectGUIDVsCurrentInfoRecord;
	/**
	 * Created at the start of run and filled there with status, counts and duration before it is
	 * passed to the notification.
	 */
	OperationInfo operationInfo = null;

	/**
	 * Fields are assigned in a fixed order. checkSelection reads the selection flag, the id lists,
	 * the total count and tenantId, so it must follow their assignment, and it runs before any
	 * lock or database work, so an over-limit selection fails construction. A missing key in
	 * restoreWorkerParams makes the matching getter throw JSONException.
	 */
	public RestoreWorker(JSONObject restoreWorkerParams, String initiatorName) throws Exception {
		// Common Initialization
		this.isAllObjsSelected = restoreWorkerParams.getBoolean("IS_ALL_OBJ_SELECTED");
		this.includedObjectIds = JSONArrayUtil.toLongArrayList(restoreWorkerParams.getJSONArray("INCLUDED_OBJ_INFO"));
		this.excludedObjectIds = JSONArrayUtil.toLongArrayList(restoreWorkerParams.getJSONArray("EXCLUDED_OBJ_INFO"));
		this.totalObjectsCount = restoreWorkerParams.getInt("TOTAL_OBJ_COUNT");
		// TENANT_ID is read through toString, so a numeric or a numeric-string value both parse;
		// any other text throws NumberFormatException.
		this.tenantId = Long.parseLong(restoreWorkerParams.get("TENANT_ID").toString());
		checkSelection();
		this.backupId = restoreWorkerParams.getLong("BACKUP_ID");
		this.objectsAttributeSelectionInfo = restoreWorkerParams.getJSONObject("OBJECTS_ATTR_INFO");
		this.globallyExcludedAttributeIds = new ArrayList<Integer>();
		// The Graph client is bound to this tenant here; every later Graph request in the worker
		// uses it.
		this.graphServiceClient = GraphClientManager.getInstance().getClient(tenantId);
		this.restoreStartDate = new Date();
		this.azureTenant = AzureAccountManager.getCollectionManager().getAzureTenant(this.tenantId);
		// Registration happens during construction, before run starts; run's finally block undoes
		// it with unRegisterRestoreWorker.
		this.azureTenant.registerRestoreWorker(this);
		this.restoreType = AzureConstants.RestoreType.parse(restoreWorkerParams.getInt("RESTORE_TYPE"));
		this.allObjectIdSet = new HashSet<Long>();
		this.failedObjectIdSet = new HashSet<Long>();
		// Map from GUID to the current record, used in the snapshot relation diff to turn live
		// Graph ids back into object ids.
		this.objectGUIDVsCurrentInfoRecord = AzureBackupUtil.getCurrentInfoDataCache(this.tenantId, false);
		// Default initiator. Rollback keeps it, while every other restore type replaces it with
		// the caller's name below.
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			this.initiatorName = "ADManager Plus Admin";
		} else {
			this.initiatorName = "admin";
		}
		
		// Restore Specific Initializations
		if (this.restoreType != AzureConstants.RestoreType.ROLLBACK) {
			this.initiatorName = initiatorName;
			if ((this.restoreType == AzureConstants.RestoreType.CHANGES_RESTORE) || (this.restoreType == AzureConstants.RestoreType.SNAPSHOT_RESTORE) || (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN)) {
				this.operationDetails = new JSONObject();
			}
			// Creates a new operation record for this restore and keeps its id, under which
			// history documents and the final status are stored.
			this.restoreOperationId = AzureBackupUtil.populateOperation(this.tenantId, this.restoreStartDate, AzureConstants.AzureOperationType.RESTORE, initiatorName);
		}
		// Rollback Specific Initializations
		else {
			// Rollback reuses the operation created earlier and reads its stored row and details
			// instead of creating a record.
			this.restoreOperationId = restoreWorkerParams.getLong("OPERATION_ID");
			this.operationRow = AzureBackupUtil.getOperationRow(this.restoreOperationId);
			this.operationDetails = new JSONObject(operationRow.getString("OPERATION_DETAILS".toLowerCase()));
		}
	}

	/**
	 * Without a license, or with the tenant not enabled, a selection may hold at most one object.
	 * For an all-objects selection the count is totalObjectsCount minus the excluded ids: total 5
	 * with 4 excluded leaves 1 and passes, while 3 excluded leaves 2 and throws. A subscription
	 * count of -1 picks the free-edition message and any other value the expired-license message.
	 */
	public void checkSelection() throws Exception {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
		int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.azure);

		if (((!BackupSettingsUtil.isLicenseAvailable()) || (!BackupSettingsUtil.isTenantEnabled(this.tenantId)))) {
			if (this.isAllObjsSelected) {
				if (this.totalObjectsCount - this.excludedObjectIds.size() > 1) {
					LogWriter.azure.info("You cannot restore more than 1 object at a time");
					throw new Exception((subscriptionCount == -1) ? rb.getString("rmp.azure.restore.free_edition") : rb.getString("rmp.azure.restore.license_expired"));
				}
			} else {
				if (this.includedObjectIds.size() > 1) {
					LogWriter.azure.info("You cannot restore more than 1 object at a time");
					throw new Exception((subscriptionCount == -1) ? rb.getString("rmp.azure.restore.free_edition") : rb.getString("rmp.azure.restore.license_expired"));
				}
			}

		}
	}

	@Override
	public void run() {
		try {
			// The notification type is ROLLBACK for a rollback and RESTORE for every other restore
			// type.
			operationInfo = new OperationInfo(this.tenantId, this.restoreType == AzureConstants.RestoreType.ROLLBACK ? AzureConstants.AzureOperationType.ROLLBACK : AzureConstants.AzureOperationType.RESTORE, this.restoreOperationId, this.initiatorName);

			// The restore lock is requested only after the all-operations lock succeeds, because
			// && short-circuits. If either returns false the work is skipped without an error. The
			// finally block still runs, writes the final status and calls both release methods.
			if (this.azureTenant.acquireAllOperationLock() && this.azureTenant.acquireRestoreOperationLock()) {
				// A termination requested before this point stops the run here, before the status
				// changes to RUNNING.
				checkForTermination();

				AzureBackupUtil.updateOperationStatus(this.restoreOperationId, AzureConstants.AzureOperationStatus.RUNNING);
				// The indexer writes to the tenant's restore history index and must exist before
				// doWork, because every history write goes through it.
				this.indexer = new ESIndexer(AZURE_RESTORE_HISTORY.getIndexName(this.tenantId));

				// Objects are restored before relations, so the relation pass reads the GUIDs of
				// objects recreated or recovered in the first pass.
				doWork(false);
				doWork(true);
			}
		} catch (Exception ex) {
			// A failure here ends both passes. The cause's message is preferred, then the Graph
			// service error message, then the exception's own message, and the result is mapped
			// through AzureConstants.getErrorMessage. A termination also lands here, carrying the
			// termination reason as its message.
			this.hasFailures = true;
			if (ex.getCause() != null) {
				this.errorMsg = ex.getCause().getMessage();
			} else {
				this.errorMsg = (ex instanceof GraphServiceException) ? ((GraphServiceException) ex).getServiceError().message : ex.getMessage();
			}
			this.errorMsg = AzureConstants.getErrorMessage(this.errorMsg);
			LogWriter.azure.severe("Exception in RestoreWorker run(): " + LogWriter.getStackTrace(ex));
		} finally {
			// The indexer is created only after both locks are taken and the RUNNING status is
			// written, so it is null when an earlier step failed.
			if (this.indexer != null) {
				// Pending history writes are flushed before the counts are saved. A write failure
				// overrides errorMsg with the dump-failure text and marks the run failed.
				this.indexer.waitForCompletion();
				if (this.indexer.getFailureMessage() != null) {
					ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
					this.errorMsg = rb.getString("rmp.exchange.backup_failed_to_dump");
					this.hasFailures = true;
				}
				this.indexer.close();
			}
			boolean isLockReleased = false;
			try {
				// Counts come from the two sets: 10 selected objects with 3 failures store
				// FAILED_COUNT 3 and SUCCESS_COUNT 7.
				this.operationDetails.put("FAILED_COUNT", this.failedObjectIdSet.size());
				this.operationDetails.put("SUCCESS_COUNT", this.allObjectIdSet.size() - this.failedObjectIdSet.size());
				this.operationDetails.put("SELECTED_OBJECTS", new JSONArray(this.allObjectIdSet));
				// The status is FAILED whenever the failure flag is set, even if most objects
				// succeeded, and the stored error is whichever one was recorded last.
				AzureBackupUtil.updateOperationInfo(this.restoreOperationId, this.restoreStartDate, this.allObjectIdSet.size(), this.hasFailures ? AzureConstants.AzureOperationStatus.FAILED : AzureConstants.AzureOperationStatus.COMPLETED, this.errorMsg, this.restoreType, this.operationDetails);
				// Audit action value: the rollback constant for a rollback, otherwise a fixed 97.
				int value  = -1;
				if(this.restoreType == AzureConstants.RestoreType.ROLLBACK) {
					Long actionConstant = RMPAuditHandler.RMP_AD_RECOVERY_ROLLBACK;
					 value = actionConstant.intValue();
				}else {
					value = 97;	
				}
				// The tenant-level audit entry is written only when not integrated. In integrated
				// mode addItemToRestoreHistory writes an audit entry for each history item
				// instead.
				if (!GeneralUtil.isRMPIntegratedToADMP()) {
					String o365tenantName = TenantConfigurationServer.getAzureAdSecret(this.tenantId).getString("TENANT_NAME");
					RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_RECOVERY, this.initiatorName, o365tenantName, value, (this.hasFailures ? 0 : 1), null, "RecoveryManager Plus Authentication");
				}
				// The locks are released and the worker is unregistered before the notification is
				// sent. A failure in any earlier step of this block leaves the release to the catch
				// below.
				this.azureTenant.releaseAllOperationLock();
				this.azureTenant.releaseRestoreOperationLock();
				this.azureTenant.unRegisterRestoreWorker();
				isLockReleased = true;
				LogWriter.azure.info("AzureAD Restore/Rollback Mail Notification starts... Restore Type: " + this.restoreType.toString());
				// The duration is read back from the stored operation row, so it matches what
				// updateOperationInfo recorded.
				operationInfo.setOperationStatus(this.hasFailures ? AzureConstants.AzureOperationStatus.FAILED : AzureConstants.AzureOperationStatus.COMPLETED);
				operationInfo.setOperationDuration(AzureBackupUtil.getOperationRow(this.restoreOperationId).getLong("duration"));
				operationInfo.setSuccessObjectsCount(this.allObjectIdSet.size() - this.failedObjectIdSet.size());
				operationInfo.setFailedObjectsCount(this.failedObjectIdSet.size());
				operationInfo.setOperationStartTime(this.restoreStartDate);
				operationInfo.setTotalObjectsCountFromOperation(this.allObjectIdSet.size());
				if (this.errorMsg != null) {
					operationInfo.setErrorMessage(this.errorMsg);
				}
				// Only rollback and the three restore types listed get a notification; any other
				// restore type sends none.
				if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) {
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRollback, operationInfo);
				} else if ((this.restoreType == AzureConstants.RestoreType.SNAPSHOT_RESTORE) || (this.restoreType == AzureConstants.RestoreType.CHANGES_RESTORE) || (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN)) {
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRestore, operationInfo);
				}
			} catch (Exception ex) {
				// Reached when saving the status, auditing or notifying fails. The locks are
				// released here only if the normal path did not reach its release.
				LogWriter.azure.severe("Exception in RestoreWorker(): " + LogWriter.getStackTrace(ex));
				if (!isLockReleased) {
					this.azureTenant.releaseAllOperationLock();
					this.azureTenant.releaseRestoreOperationLock();
					this.azureTenant.unRegisterRestoreWorker();
				}
				LogWriter.azure.info("AzureAD Restore Failed Mail Notification starts... Restore Type: " + this.restoreType.toString());
				operationInfo.setOperationStatus(AzureConstants.AzureOperationStatus.FAILED);
				// The duration is computed locally: both times are formatted and parsed with a
				// seconds-only pattern, so a start at 10:00:00.900 and a failure at 10:01:05.100
				// give 65 seconds. A parse failure leaves both times at 0 and the duration 0.
				long currentTime = 0;
				long startTime = 0;
				try {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					currentTime = fmt.parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
					startTime = fmt.parse(DateUtil.DateToTimestamp(this.restoreStartDate)).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				operationInfo.setSuccessObjectsCount(this.allObjectIdSet.size() - this.failedObjectIdSet.size());
				operationInfo.setFailedObjectsCount(this.failedObjectIdSet.size());
				operationInfo.setOperationDuration((currentTime - startTime)/1000);
				if (this.errorMsg != null) {
					operationInfo.setErrorMessage(this.errorMsg);
				}
				operationInfo.setOperationStartTime(this.restoreStartDate);
				operationInfo.setTotalObjectsCountFromOperation(this.allObjectIdSet.size());

				if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) {
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRollback, operationInfo);
				} else if ((this.restoreType == AzureConstants.RestoreType.SNAPSHOT_RESTORE) || (this.restoreType == AzureConstants.RestoreType.CHANGES_RESTORE) || (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN)) {
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRestore, operationInfo);
				}
			}
		}
	}

	/**
	 * Runs one pass over the selected objects. restoreRelations chooses between restoring
	 * attributes and restoring relations, and the paging source depends on the restore type. Each
	 * page is handed to the pass handler before the next one is fetched.
	 */
	private void doWork(boolean restoreRelations) throws Exception {
		LogWriter.azure.info("Started restoring objects data for tenant : " + this.tenantId);
		if (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN) // RESTORE FROM RECYCLE BIN
		{
			checkForTermination();
			int totalSelectedObjectsCount = AzureRestoreUtil.getTotalObjectsCountRecycleBin(this.tenantId);
			int pageNo = 0;
			int recordsPerPage = 100;
			// Pages are numbered from 0 and assumed to hold 100 records each. With 250 objects
			// pages 0, 1 and 2 run, since 3*100+1 exceeds 250; with 0 objects no page runs.
			while (((pageNo * recordsPerPage) + 1) <= totalSelectedObjectsCount) {
				checkForTermination();
				// Retrieving of Objects
				JSONObject objectsData = AzureRestoreUtil.getRecycleBinObjects(this.tenantId, pageNo);
				JSONArray selectedObjectsData = objectsData.getJSONArray("OBJECTS");
				// Populating Objects Data
				if (restoreRelations) {
					restoreRelationsData(selectedObjectsData);
				} else {
					restoreObjectsDataInternal(selectedObjectsData);
				}
				pageNo++;
			}
		} else if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) // ROLLBACK RESTORE
		{
			// The rollback after key starts null for the first page and is rebuilt from each
			// response.
			Map<String, Object> attributeAfterKey = null;
			boolean isNextPage = false;
			do {
				checkForTermination();
				// Retrieving of Objects
				JSONObject objectsData = RollbackServer.getRollbackChanges(this.restoreOperationId, attributeAfterKey, this.operationRow);

				// The loop continues while the response reports more changes. The next after key
				// is taken from BY_OBJECT_ID under AFTER_KEY2, and when that key is missing the
				// previous after key is reused.
				isNextPage = objectsData.getBoolean("CHANGES_AVAILABLE");
				JSONObject afterKey = objectsData.optJSONObject("AFTER_KEY2");
				if (afterKey != null && afterKey.has("BY_OBJECT_ID")) {
					attributeAfterKey = new HashMap<String, Object>();
					attributeAfterKey.put("BY_OBJECT_ID", afterKey.get("BY_OBJECT_ID"));
				}
				JSONArray selectedObjectsData = objectsData.getJSONArray("OBJECTS");
				if (restoreRelations) {
					restoreRelationsData(selectedObjectsData);
				} else {
					restoreObjectsDataInternal(selectedObjectsData);
				}
			} while (isNextPage);
		}
		// RESTORE FROM BACKUP POINT
		else {
			Map<String, Object> objectAfterKey = null;
			boolean isNextPage = false;
			// The entity ids are computed once per pass and sent with every page request, so all
			// pages of a pass query the same set of entities.
			ArrayList<String> listEntityIds = AzureDataRetriever.getItemsIdsUsingAggregation(
			        tenantId, backupId, restoreType, isAllObjsSelected, includedObjectIds,
			        excludedObjectIds);
			do {
				checkForTermination();
				// Retrieving of Objects
				JSONObject objectsData = AzureDataRetriever.getObjectsForRestore(this.tenantId, this.backupId, this.restoreType, objectAfterKey, listEntityIds);
				isNextPage = objectsData.getBoolean("CHANGES_AVAILABLE");
				// AFTER_KEY is read only when another page exists; on the last page it becomes
				// null and CHANGES_AVAILABLE ends the loop.
				objectAfterKey = isNextPage ? (Map<String, Object>) objectsData.get("AFTER_KEY") : null;
				// Populating Objects Data
				JSONArray selectedObjectsData = objectsData.getJSONArray("OBJECTS");
				if (restoreRelations) {
					restoreRelationsData(selectedObjectsData);
				} else {
					restoreObjectsDataInternal(selectedObjectsData);
				}
			} while (isNextPage);
		}
		LogWriter.azure.info("Completed restoring objects data for tenant : " + this.tenantId);
	}

	/**
	 * For each selected object on a page, picks the version to read and filters the object's
	 * relational attributes through the selection lists. For each attribute left, it gathers
	 * parent-to-children changes by restore type and applies them through
	 * restoreRelationsDataInternal. A failed attribute is recorded, and the loop goes on with the
	 * next attribute and object.
	 */
	private void restoreRelationsData(JSONArray selectedObjectsData) throws Exception {
		// Iterating through the records of Objects
		for (int i = 0; i < selectedObjectsData.length(); i++) {
			checkForTermination();
			JSONObject objectData = selectedObjectsData.getJSONObject(i);
			long objectId = objectData.getLong("OBJECT_ID");
			// Handling Selected Object
			if (this.isAllObjsSelected && !this.excludedObjectIds.contains(objectId) || this.includedObjectIds.contains(objectId)) {
				this.allObjectIdSet.add(objectId);
				AzureConstants.AzureObjectType azureObjectType = AzureConstants.AzureObjectType.parse(objectData.getInt("OBJECT_TYPE"));
				long selectedVersion = this.backupId; // By default taking backup
				// Point as selected Version
				// If version is available then use selected version
				if (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN) {
					// Recycle-bin rows carry their own backup id. Rollback reads ROLLBACK_POINT_ID
					// from the stored operation row, fetched again for each selected object.
					selectedVersion = objectData.getLong("BACKUP_ID");
				} else if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) {
					JSONObject operationRow = AzureBackupUtil.getOperationRow(this.restoreOperationId);
					JSONObject operationDetails = new JSONObject(operationRow.getString("OPERATION_DETAILS".toLowerCase()));
					selectedVersion = operationDetails.getLong("ROLLBACK_POINT_ID");
				}
				// Populating Attribute Versions
				ArrayList<Integer> selectedAttributeIdsList = null;
				ArrayList<Integer> excludedAttributeIdsList = null;
				// Handling Attribute Selection
				if (this.objectsAttributeSelectionInfo.has(Long.toString(objectId))) {
					JSONObject objAttrSelectionInfo = this.objectsAttributeSelectionInfo.getJSONObject(Long.toString(objectId));
					selectedAttributeIdsList = JSONArrayUtil.toIntArrayListModified(objAttrSelectionInfo.getJSONArray("INCLUDED_ATTR_INFO"));
					excludedAttributeIdsList = JSONArrayUtil.toIntArrayListModified(objAttrSelectionInfo.getJSONArray("EXCLUDED_ATTR_INFO"));
					// Version Update
					if (objAttrSelectionInfo.getBoolean("IS_VERSION_INFO_CHANGED")) {
						selectedVersion = objAttrSelectionInfo.getLong("SELECTED_VERSION");
					}
				} else {
					selectedAttributeIdsList = new ArrayList<Integer>();
					excludedAttributeIdsList = new ArrayList<Integer>();
				}
				// Global exclusions are merged in, so an attribute excluded globally is skipped
				// even when it is on the object's included list.
				excludedAttributeIdsList.addAll(this.globallyExcludedAttributeIds);

				// Populating Relational Attributes
				AzureAttribute[] relationalAttributes = AttributeManager.getAttributesByObjectType(azureObjectType);
				LogWriter.azure.info("Restoring relational attributes for object: " + objectId + ", type: " + azureObjectType.toString());
				for (AzureAttribute attr : relationalAttributes) {
					checkForTermination();
					// The claims mapping policy of a service principal is never restored as a relation
					if (attr.getAttributeId() != ForwardRelation.SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY.getId()) {
						// An empty selected list means every relational attribute, a non-empty one
						// restricts to its ids, and the excluded list overrides both.
						if (attr.isRelational() && ((selectedAttributeIdsList.size() == 0) || selectedAttributeIdsList.contains(attr.getAttributeId())) && !excludedAttributeIdsList.contains(attr.getAttributeId())) {
							// Per-attribute status and counters. afterRestoreValue stays null
							// unless gathering and applying both finish.
							AzureConstants.AzureOperationStatus operationStatus = AzureConstants.AzureOperationStatus.COMPLETED;
							String afterRestoreValue = null;
							long totalAddedCount = 0;
							long totalRemovedCount = 0;
							boolean isFailed = false;
							try {
								Map<Long, JSONObject> parentsVsChildrenIds = null;
								// RECYCLE BIN Childs (USE CURRENT DATA)
								if (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN) {
									// Recycle-bin relations come from current data paged in
									// hundreds against the full backup. Each page's map replaces
									// the previous one and is applied at once, and the counts are
									// summed across pages.
									Long fullBackupId = AzureRestoreUtil.getFullBackupId(tenantId, backupId);
									int rPageNo = 0;
									int totalCount = AzureRestoreUtil.getTotalRelationsCountForRestore(tenantId, selectedVersion, fullBackupId, objectId, attr);
									while (((rPageNo * 100) + 1) <= totalCount) {
										checkForTermination();
										JSONObject relationsData = AzureRestoreUtil.getRelationsCurrentDataForRestore(tenantId, selectedVersion, fullBackupId, objectId, attr, rPageNo);
										parentsVsChildrenIds = (Map<Long, JSONObject>) relationsData.get("PARENT_VS_CHILDREN_IDS");
										// Each page returns {added, removed}; the running totals
										// feed the history text.
										long[] effectiveCountsTemp = restoreRelationsDataInternal(attr, parentsVsChildrenIds);
										totalAddedCount += effectiveCountsTemp[0];
										totalRemovedCount += effectiveCountsTemp[1];
										rPageNo++;
									}
								} else if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) // ROLLBACK
								{
									Map<String, Object> relationsAfterKey = null;
									parentsVsChildrenIds = new HashMap<Long, JSONObject>();
									boolean isNextPage = false;
									do {
										checkForTermination();
										// When the object has at least two versions for this
										// rollback point, relation data is read from the second
										// entry: versions [A, B, C] read B. With fewer than two,
										// the rollback point itself is used. The versions are
										// fetched again for every page.
										long newSelectedVersion = selectedVersion;
										JSONObject versionsJson = AzureDataRetriever.getVersionsData(new JSONObject().put("TENANT_ID", tenantId).put("OBJECT_ID", objectId).put("OPERATION_ID", selectedVersion));
										if (!versionsJson.isEmpty()) {
											JSONArray versionsAttributeList = versionsJson.getJSONArray("VERSIONS");
											if (versionsAttributeList.length() >= 2) {
												newSelectedVersion = versionsAttributeList.getJSONObject(1).getLong("BACKUP_ID");
											}
										}
										JSONObject relationsData = AzureDataRetriever.getRelationsBackupDataForRestore(tenantId, newSelectedVersion, objectId, attr, relationsAfterKey, this.restoreType);
										isNextPage = relationsData.getBoolean("CHANGES_AVAILABLE");
										relationsAfterKey = isNextPage ? (Map<String, Object>) relationsData.get("AFTER_KEY") : null;
										// All pages are merged into one map before anything is
										// applied; a parent on a later page replaces an earlier
										// entry for the same parent.
										parentsVsChildrenIds.putAll((Map<Long, JSONObject>) relationsData.get("PARENT_VS_CHILDREN_IDS"));
									} while (isNextPage);
									
									boolean isAttributeSelected = parentsVsChildrenIds.size() > 0;
									if ((this.restoreType != AzureConstants.RestoreType.ROLLBACK) && isAttributeSelected) {
										Map<String, Object> relationsAfterKeyForDeletion = null;
										boolean isNextPageForDeletion = false;
										do {
											checkForTermination();
											JSONObject relationsData = AzureDataRetriever.getRelationsBackupDataForRestore(tenantId, selectedVersion, objectId, attr, relationsAfterKeyForDeletion, AzureConstants.RestoreType.ROLLBACK);
											isNextPageForDeletion = relationsData.getBoolean("CHANGES_AVAILABLE");
											relationsAfterKeyForDeletion = isNextPageForDeletion ? (Map<String, Object>) relationsData.get("AFTER_KEY") : null;

											for (Entry<Long, JSONObject> parentVsChildIdsForDeletion : ((Map<Long, JSONObject>) relationsData.get("PARENT_VS_CHILDREN_IDS")).entrySet()) {
												if (parentsVsChildrenIds.containsKey(parentVsChildIdsForDeletion.getKey())) {
													JSONObject parentVsChildIds = parentsVsChildrenIds.get(parentVsChildIdsForDeletion.getKey());
													List<Long> addedChildren = (List<Long>) parentVsChildIds.get("ADDED_CHILDREN");
													List<Long> removedChildren = (List<Long>) parentVsChildIds.get("REMOVED_CHILDREN");

													List<Long> toBeRemovedChildren = (List<Long>)parentVsChildIdsForDeletion.getValue().get("ADDED_CHILDREN");
													for (Long childId : toBeRemovedChildren) {
														if (!addedChildren.contains(childId) && !removedChildren.contains(childId)) {
															removedChildren.add(childId);
														}
													}
												} else {
													JSONObject childrenIds = new JSONObject();
													childrenIds.put("ADDED_CHILDREN", (Object) new ArrayList<Long>());
													childrenIds.put("REMOVED_CHILDREN", parentVsChildIdsForDeletion.getValue().get("ADDED_CHILDREN"));
													parentsVsChildrenIds.put(parentVsChildIdsForDeletion.getKey(), childrenIds);
												}
											}

										} while (isNextPageForDeletion);
									}
									// Applied once after all pages. For ROLLBACK,
									// restoreRelationsDataInternal swaps the added and removed
									// lists, which undoes the recorded change.
									long[] effectiveCountsTemp = restoreRelationsDataInternal(attr, parentsVsChildrenIds);
									totalAddedCount += effectiveCountsTemp[0];
									totalRemovedCount += effectiveCountsTemp[1];
								}
								// SNAPSHOT / CHANGES RESTORE
								else {
									// Snapshot and changes restore compare the backup state with
									// the live state read from Graph, rather than replaying
									// recorded changes.
									Map<String, Object> relationsAfterKey = null;
									parentsVsChildrenIds = new HashMap<Long, JSONObject>();
									List<Long> backupAddedChildren = new ArrayList<Long>();
									List<Long> backupRemovedChildren = new ArrayList<Long>();
									
									int relationId = attr.getAttributeId();
									boolean isNextPage = false;
									do {
										checkForTermination();
										JSONObject relationsData = new JSONObject();
										relationsData = AzureDataRetriever.getNewRelationsBackupDataForRestore(tenantId, selectedVersion, objectId, attr, relationsAfterKey, this.restoreType);
										// Backup children are accumulated across all pages; parent
										// maps from the pages are kept only for forward relations.
										backupAddedChildren.addAll((List<Long>) relationsData.get("ADDED_CHILDREN"));
										backupRemovedChildren.addAll((List<Long>) relationsData.get("REMOVED_CHILDREN"));
										isNextPage = relationsData.getBoolean("CHANGES_AVAILABLE");
										relationsAfterKey = isNextPage ? (Map<String, Object>) relationsData.get("AFTER_KEY") : null;
										if (attr.isForwardRelational()) {
											parentsVsChildrenIds.putAll((Map<Long, JSONObject>) relationsData.get("PARENT_VS_CHILDREN_IDS"));
										}
									} while (isNextPage);
									
									boolean isAttributeSelected = parentsVsChildrenIds.size() > 0;
									// The object's current GUID, which may be new after the object
									// pass recreated it, addresses the live read.
									String currentObjectGuid = ObjCurrentDataCache.getObjectCurrentGUID(this.tenantId, objectId);
									
									// The live value is read directly from Graph. If that read
									// fails, the relation is recorded as failed; a user without a
									// manager comes back with an empty value.
									JSONObject currentValue = getCurrentValue(currentObjectGuid, attr);
									JSONArray currentValueJsonArray = currentValue.getJSONArray("value");
									
									JSONObject currentChildIds = new JSONObject();
									List<Long> currentAddedChildrenIds = new ArrayList<Long>();
									// Live ids are mapped back to internal object ids through the
									// GUID cache, licenses by skuId and other relations by id. An
									// id missing from the cache is ignored, so it is neither kept
									// nor removed.
									for (int index = 0; index < currentValueJsonArray.length(); index++) {
										JSONObject currentJsonData = currentValueJsonArray.getJSONObject(index);
										String objectGUID;
										if (relationId == AzureConstants.ForwardRelation.USER_LICENSES.getId() || relationId == AzureConstants.ForwardRelation.GROUP_LICENSES.getId()) {
											objectGUID = currentJsonData.getString("skuId");
										} else {
											objectGUID = currentJsonData.getString("id");
										}
										if (this.objectGUIDVsCurrentInfoRecord.containsKey(objectGUID)) {
											ObjCurrentInfoRecord childObjectRecord = this.objectGUIDVsCurrentInfoRecord.get(objectGUID);
											long currentObjectId = childObjectRecord.getObjectId();
											currentAddedChildrenIds.add(currentObjectId);
										}
									}
									currentChildIds.put("ADDED_CHILDREN", (Object) currentAddedChildrenIds);
									currentChildIds.put("REMOVED_CHILDREN", (Object) new ArrayList<Long>());
									List<Long> currentAddedChildren = (List<Long>) currentChildIds.get("ADDED_CHILDREN");
									
									// The diff drops what both sides share: backup [1, 2, 3] and
									// current [2, 4] give common [2], so 1 and 3 are added and 4
									// is removed.
									List<Long> commonChildren = new ArrayList<Long>(currentAddedChildren);
									commonChildren.retainAll(backupAddedChildren);
									
									backupAddedChildren.removeAll(commonChildren);
									currentAddedChildren.removeAll(commonChildren);

									JSONObject restoring = new JSONObject();
									restoring.put("ADDED_CHILDREN", (Object) backupAddedChildren);
									restoring.put("REMOVED_CHILDREN", (Object) currentAddedChildren);

									// A forward relation is stored under the object itself,
									// replacing any entry for it from the pages. For a backward
									// relation the ids are parents, so each gets the object as its
									// only child to add or to remove.
									if (attr.isForwardRelational()) {
										parentsVsChildrenIds.put(objectId, restoring);
									} else {
										for (Long parentId : backupAddedChildren) {
											JSONObject childrenJson = new JSONObject();
											List<Long> addedChildrenList = new ArrayList<Long>();
											addedChildrenList.add(objectId);
											List<Long> removedChildrenList = new ArrayList<Long>();
											
											childrenJson.put("ADDED_CHILDREN", (Object) addedChildrenList);
											childrenJson.put("REMOVED_CHILDREN", (Object) removedChildrenList);
											
											parentsVsChildrenIds.put(parentId, childrenJson);
										}
										for (Long parentId : currentAddedChildren) {
											JSONObject childrenJson = new JSONObject();
											List<Long> addedChildrenList = new ArrayList<Long>();
											List<Long> removedChildrenList = new ArrayList<Long>();
											removedChildrenList.add(objectId);
											
											childrenJson.put("ADDED_CHILDREN", (Object) addedChildrenList);
											childrenJson.put("REMOVED_CHILDREN", (Object) removedChildrenList);

											parentsVsChildrenIds.put(parentId, childrenJson);
										}
									}
									
									long[] effectiveCountsTemp = restoreRelationsDataInternal(attr, parentsVsChildrenIds);
									
									totalAddedCount += effectiveCountsTemp[0];
									totalRemovedCount += effectiveCountsTemp[1];
								}
								// History text for the relation, such as Added: 2, Removed: 1. The
								// counts include conflicts that the native method counted as
								// already done.
								afterRestoreValue = "Added: " + totalAddedCount + ", Removed: " + totalRemovedCount;
							} catch (Exception ex) {
								isFailed = true;
								// A termination caught here is raised again at once, so it aborts
								// the run instead of being recorded as a failed relation.
								checkForTermination();
								this.hasFailures = true;
								
								if (ex.getCause() != null) {
									this.errorMsg = ex.getCause().getMessage();
								} else {
									this.errorMsg = (ex instanceof GraphServiceException) ? ((GraphServiceException) ex).getServiceError().message : ex.getMessage();
								}
								this.errorMsg = AzureConstants.getErrorMessage(this.errorMsg);
								operationStatus = AzureConstants.AzureOperationStatus.FAILED;
								this.failedObjectIdSet.add(objectId);
								LogWriter.azure.severe("Failed retrieving relations - " + LogWriter.getStackTrace(ex));
								// The failure is written while afterRestoreValue is still null, so
								// the history entry has no attribute details, only the error.
								addItemToRestoreHistory(objectId, objectData.getString("OBJECT_NAME"), azureObjectType, operationStatus, this.errorMsg, attr, afterRestoreValue);
							}
							// Successful attributes with no change write no history entry.
							if ((totalAddedCount != 0 || totalRemovedCount != 0) && !isFailed) {
								addItemToRestoreHistory(objectId, objectData.getString("OBJECT_NAME"), azureObjectType, operationStatus, this.errorMsg, attr, afterRestoreValue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the live relation value of one object from Graph. It picks the request path by
	 * attribute id, follows every next-link page and returns the collected items under value. A
	 * user without a manager yields an empty value; any other failure is logged by both handlers
	 * and rethrown.
	 */
	public JSONObject getCurrentValue(String objectGuid, AzureAttribute attr) throws Exception {
		int attributeId = attr.getAttributeId();
		List<Long> finalResponseJson = new ArrayList<Long>();
		try {

			String customRequest = "";
			if (attributeId == ForwardRelation.USER_MANAGERS.getId()) {
				customRequest = "/users/" + objectGuid + "/manager/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == AzureConstants.ForwardRelation.USER_LICENSES.getId()) {
				customRequest = "/users/" + objectGuid + "/assignedLicenses";
			} else if (attributeId == AzureConstants.ForwardRelation.GROUP_LICENSES.getId()) {
				customRequest = "/groups/" + objectGuid + "/assignedLicenses";
			} else if (attributeId == ForwardRelation.GROUP_MEMBERS_USER.getId()) {
				customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == ForwardRelation.GROUP_MEMBERS_GROUP.getId()) {
				customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) {
				customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.device?$select=displayName,id";
			} else if (attributeId == ForwardRelation.GROUP_OWNERS.getId()) {
				customRequest = "/groups/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) {
				customRequest = "/directoryRoles/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId()) {
				customRequest = "/directoryRoles/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) {
				customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId()) {
				customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) {
				customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.device?$select=displayName,id";
			} else if (attributeId == ForwardRelation.APP_OWNERS.getId()) {
				customRequest = "/applications/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL.getId()) {
				customRequest = "/servicePrincipals/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == BackwardRelation.DIRECT_REPORTS.getId()) {
				customRequest = "/users/" + objectGuid + "/directReports/microsoft.graph.user?$select=displayName,id";
			} else if (attributeId == BackwardRelation.USER_MEMBER_OF.getId()) {
				customRequest = "/users/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == BackwardRelation.GROUP_MEMBER_OF.getId()) {
				customRequest = "/groups/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == BackwardRelation.DEVICE_MEMBER_OF.getId()) {
				customRequest = "/devices/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == BackwardRelation.GROUP_OWNER_OF.getId()) {
				customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.group?$select=displayName,id";
			} else if (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId()) {
				customRequest = "/users/" + objectGuid + "/transitiveMemberOf/microsoft.graph.directoryRole?$select=displayName,id";
			} else if (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId()) {
				customRequest = "/groups/" + objectGuid + "/transitiveMemberOf/microsoft.graph.directoryRole?$select=displayName,id";
			} else if (attributeId == BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId()) {
				customRequest = "/users/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
			} else if (attributeId == BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId()) {
				customRequest = "/groups/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
			} else if (attributeId == BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId()) {
				customRequest = "/devices/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
			} else if (attributeId == BackwardRelation.APP_OWNER_OF.getId()) {
				customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.application?$select=displayName,id";
			} else if (attributeId == BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL.getId()) {
				customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.servicePrincipal?$select=displayName,id";
			}
			try {
				// The manager endpoint returns a single object rather than a list, so its id is
				// wrapped into a one-element array below.
				JsonObject responseJson = graphServiceClient.customRequest(customRequest).buildRequest().get();
				JSONObject modifiedResponseJSON = new JSONObject(responseJson.toString());

				if (attributeId == ForwardRelation.USER_MANAGERS.getId()) {
					JSONObject tempJsonObject = new JSONObject();
					tempJsonObject.put("id", modifiedResponseJSON.getString("id"));
					JSONArray tempJsonArray = new JSONArray();
					tempJsonArray.put(tempJsonObject);
					finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(tempJsonArray));
				} else {
					finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(modifiedResponseJSON.getJSONArray("value")));
				}
				// Paging continues until a response lacks @odata.nextLink; a page without value
				// adds nothing but still advances the loop.
				while (responseJson.has("@odata.nextLink")) {
					String nextLink = responseJson.get("@odata.nextLink").toString();
					nextLink = nextLink.substring(33, nextLink.length() - 1);
					responseJson = graphServiceClient.customRequest(nextLink).buildRequest().get();
					JSONObject tempModifiedResponseJSON = new JSONObject(responseJson.toString());
					if (tempModifiedResponseJSON.has("value")) {
						finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(tempModifiedResponseJSON.getJSONArray("value")));
					}
				}

			} catch (Exception ee) {
				String errorMsg;
				if (ee.getCause() != null) {
					errorMsg = ee.getCause().getMessage();
				} else {
					errorMsg = ee.toString();
				}
				LogWriter.azure.severe("Exception in getCurrentValue, Description = " + errorMsg);
				// Only a user without a manager, answered as not found, has an empty current
				// value. Any other failure leaves the current value unknown.
				if (!(attributeId == ForwardRelation.USER_MANAGERS.getId() && ee instanceof GraphServiceException && "Request_ResourceNotFound".equals(((GraphServiceException) ee).getServiceError().code))) {
					throw ee;
				}
			}

		} catch (Exception e) {
			String errorMsg;
			if (e.getCause() != null) {
				errorMsg = e.getCause().getMessage();
			} else {
				errorMsg = e.toString();
			}
			LogWriter.azure.severe("Exception in getCurrentValue, Description = " + errorMsg);
			throw e;
		}
		JSONObject finalJSONObject = new JSONObject();
		finalJSONObject.put("value", finalResponseJson);

		return finalJSONObject;
	}

	/**
	 * Applies each parent's child lists through restoreRelationsDataNative, additions before
	 * removals, and returns {added, removed} summed over all parents. For ROLLBACK the keys are
	 * swapped, so children recorded as removed are added back and children recorded as added are
	 * removed.
	 */
	private long[] restoreRelationsDataInternal(AzureAttribute attr, Map<Long, JSONObject> parentsVsChildrenIds) throws Exception {
		long[] effectiveCounts = new long[2]; // 0-> Added, 1-> Removed

		for (Entry<Long, JSONObject> parentVsChildIds : parentsVsChildrenIds.entrySet()) {
			checkForTermination();

			long parentObjectId = parentVsChildIds.getKey();
			List<Long> addedChildren = (List<Long>) parentVsChildIds.getValue().get(this.restoreType == AzureConstants.RestoreType.ROLLBACK ? "REMOVED_CHILDREN" : "ADDED_CHILDREN");
			List<Long> removedChildren = (List<Long>) parentVsChildIds.getValue().get(this.restoreType == AzureConstants.RestoreType.ROLLBACK ? "ADDED_CHILDREN" : "REMOVED_CHILDREN");
			
			LogWriter.azure.info("\tRestoring relational attribute: " + attr.getAttributeDisplayName() + ", Added: " + addedChildren.size() + ", Removed: " + removedChildren.size());
			
			long[] addedRel = restoreRelationsDataNative(attr, parentObjectId, addedChildren, AzureConstants.RelationChangeType.ADDED);
			checkForTermination();
			long[] removedRel = restoreRelationsDataNative(attr, parentObjectId, removedChildren, AzureConstants.RelationChangeType.REMOVED);
			// Both result arrays are summed index by index because either call can raise either
			// counter. A conflict during a removal still counts as added, and a not-found reply
			// during an addition counts as removed.
			effectiveCounts[0] += addedRel[0] + removedRel[0];
			effectiveCounts[1] += addedRel[1] + removedRel[1];
			
			// The logged counts are running totals over the parents handled so far, not this
			// parent's own counts.
			LogWriter.azure.info("\tSuccessfully restored attribute: " + attr.getAttributeDisplayName() + ", Added: " + effectiveCounts[0] + ", Removed: " + effectiveCounts[1]);
		}
		return effectiveCounts;
	}

	/**
	 * Applies one change type for one parent and a list of children, returning {added, removed}.
	 * It first confirms the parent exists for the attribute's family and returns {0, 0} when it
	 * does not. For group attributes it also skips dynamic groups and picks PowerShell for
	 * mail-enabled groups. Each child has its own retry loop for encoding errors, and known Graph
	 * conflict or not-found replies count as done instead of failing.
	 */
	private long[] restoreRelationsDataNative(AzureAttribute attr, long parentObjectId, List<Long> childObjectsIDs, AzureConstants.RelationChangeType relChangeType) throws Exception {
		int attributeId = attr.getAttributeId();
		long totalRelationsCount[] = new long[] {0, 0};
		AzureConstants.AzureObjectType azureObjectType = null;
		
		// The parent GUID is the current one, so a parent recreated in the object pass is
		// addressed by its new GUID.
		String parentObjectGuid = ObjCurrentDataCache.getObjectCurrentGUID(tenantId, parentObjectId);
		
		if ((attributeId == ForwardRelation.USER_MANAGERS.getId()) || (attributeId == BackwardRelation.DIRECT_REPORTS.getId()) || (attributeId == AzureConstants.ForwardRelation.USER_LICENSES.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.USER)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
		} else if ((attributeId == ForwardRelation.GROUP_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF.getId()) || (attributeId == ForwardRelation.GROUP_OWNERS.getId()) || (attributeId == BackwardRelation.GROUP_OWNER_OF.getId())
		        || (attributeId == BackwardRelation.GROUP_MEMBER_OF.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF.getId()) || (attributeId == ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) || (attributeId == ForwardRelation.GROUP_MEMBERS_GROUP.getId()) || (attributeId == ForwardRelation.GROUP_LICENSES.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.GROUP)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
			// Only the group family sets azureObjectType, so the dynamic-group and PowerShell
			// checks below apply to group attributes alone.
			azureObjectType = AzureConstants.AzureObjectType.GROUP;
		} else if ((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId()) || (attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.DIRECTORY_ROLE)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
		} else if ((attributeId == ForwardRelation.APP_OWNERS.getId()) || (attributeId == BackwardRelation.APP_OWNER_OF.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.APPLICATION)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
		} else if ((attributeId == ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL.getId()) || (attributeId == BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.SERVICE_PRINCIPAL)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
		} else if ((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId()) || (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId())
		        || (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId())) {
			if (!isObjectPresent(parentObjectGuid, AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT)) {
				LogWriter.azure.info("skipped restoring the relation as parent object is not present id:" + parentObjectGuid);
				return totalRelationsCount;
			}
		}

		// dynamic-group check
		// powershell check
		PowerShellItem powerShellItem = PowerShellItem.NON_POWERSHELL_ITEM;
		int azureEnvironment = 0;
		String userName = "";
		String password = "";
		String rmvMemCmd = "";
		String addMemCmd = "";
		// These initial command strings are rebuilt for each child before use.
		addMemCmd = "Add-DistributionGroupMember -Identity \"" + parentObjectGuid + "\" -Member \"";
		rmvMemCmd = "Remove-DistributionGroupMember -Identity \"" + parentObjectGuid + "\" -Confirm:$false -Member \"";
		Long o365AccountId = TenantConfigurationServer.getO365AccountId(this.tenantId);
		
		if (azureObjectType == AzureConstants.AzureObjectType.GROUP) {
			ObjCurrentInfoRecord currentDataFull = AzureBackupUtil.getBackedUpObjectCurrentInfo(this.tenantId, parentObjectId);
			JSONObject currentDataObj = currentDataFull.getAggregatedChangeData();
			// Group flags come from the parent's current record, and the membership of a dynamic
			// group is left alone entirely.
			boolean isDynamicGroup = isDynamicGroup(currentDataObj, azureObjectType);
			if (isDynamicGroup) {
				LogWriter.azure.info("Skipped restoring the relation in dynamic group" + parentObjectGuid);
				return totalRelationsCount;
			}

			// Mail-enabled distribution and security groups are changed through PowerShell
			// commands, other groups through Graph. Account credentials are loaded once per call,
			// and only when PowerShell is needed.
			powerShellItem = checkPowerShellRequired(currentDataObj, azureObjectType);

			if (powerShellItem != AzureConstants.PowerShellItem.NON_POWERSHELL_ITEM) {
				DataObject dObj = TenantConfigurationServer.getO365AccountDo(o365AccountId);
				Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
				userName = row.get("ACCOUNT_NAME").toString();
				password = row.get("PASSWORD").toString();
				azureEnvironment = (Integer) row.get("AZURE_ENVIRONMENT");
			}

		}

		// Iterating through Children of each Relation
		for (long childObjectId : childObjectsIDs) {
			int retryCount = 0;
			// Each child is resolved to its current GUID. retryCount is reset for each child, so
			// every child gets its own retry budget.
			String childObjectGUID = ObjCurrentDataCache.getObjectCurrentGUID(this.tenantId, childObjectId);
			while (true) {
				try {
					if (attributeId == ForwardRelation.USER_MANAGERS.getId() || attributeId == BackwardRelation.DIRECT_REPORTS.getId()) // User's Managers / Direct Reports Relation
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							// A user has at most one manager, so the existing manager is removed
							// before the new one is set, and kept when the new one no longer
							// exists. Removals of this relation do nothing, because setting a
							// manager replaces the old one.
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								AzureNativeExecutor.deleteManager(this.tenantId, parentObjectGuid);
								AzureNativeExecutor.updateManager(this.tenantId, parentObjectGuid, childObjectGUID);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					} else if (attributeId == ForwardRelation.USER_LICENSES.getId()) {
						LinkedList<UUID> removeLicensesList = new LinkedList<UUID>();
						LinkedList<AssignedLicense> addLicensesList = new LinkedList<AssignedLicense>();
						boolean isAdded = true;

						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							AssignedLicense addLicenses = new AssignedLicense();
							// The child id of a license relation is a SKU id and must parse as a
							// UUID.
							addLicenses.skuId = UUID.fromString(childObjectGUID);
							addLicensesList.add(addLicenses);
						} else // Removed
						{
							removeLicensesList.add(UUID.fromString(childObjectGUID));
							isAdded = false;
						}
						// Each call sends one list empty and the other with one SKU, so a single
						// license changes per call.
						graphServiceClient.users(parentObjectGuid).assignLicense(addLicensesList, removeLicensesList).buildRequest().post();
						if (isAdded) {
							totalRelationsCount[0]++;
						} else {
							totalRelationsCount[1]++;
						}
						break;
					} else if (attributeId == ForwardRelation.GROUP_LICENSES.getId()) {
						LinkedList<UUID> removeLicensesList = new LinkedList<UUID>();
						LinkedList<AssignedLicense> addLicensesList = new LinkedList<AssignedLicense>();
						boolean isAdded = true;
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							AssignedLicense addLicenses = new AssignedLicense();
							addLicenses.skuId = UUID.fromString(childObjectGUID);
							addLicensesList.add(addLicenses);
						} else {
							removeLicensesList.add(UUID.fromString(childObjectGUID));
							isAdded = false;
						}
						graphServiceClient.groups(parentObjectGuid).assignLicense(addLicensesList, removeLicensesList).buildRequest().post();
						if (isAdded) {
							totalRelationsCount[0]++;
						} else {
							totalRelationsCount[1]++;
						}
						break;
					} else if ((attributeId == ForwardRelation.GROUP_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF.getId())
					        || (attributeId == ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) || (attributeId == ForwardRelation.GROUP_MEMBERS_GROUP.getId())) // Group's
					// Members
					// various
					// Group's/Member's/Users
					// members
					// of Various Object Types
					// Relation
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;
							if (((attributeId == ForwardRelation.GROUP_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)
							        || ((attributeId == ForwardRelation.GROUP_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)
							        || ((attributeId == ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.DEVICE)) {
								// Graph adds the member by reference. A mail-enabled group instead
								// gets an Add-DistributionGroupMember command addressed by GUIDs.
								if (powerShellItem == AzureConstants.PowerShellItem.NON_POWERSHELL_ITEM) {
									graphServiceClient.groups(parentObjectGuid).members().references().buildRequest().post(directoryObject);
								} else {
									addMemCmd = "Add-DistributionGroupMember -Identity \"" + parentObjectGuid + "\" -Member \"";
									addMemCmd += (childObjectGUID + "\"");
									ExchangeManagedNative.executePowerShellCmd(O365Util.getPSEndPoint(o365AccountId, azureEnvironment), userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), addMemCmd);
								}
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							if (((attributeId == ForwardRelation.GROUP_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)
							        || ((attributeId == ForwardRelation.GROUP_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)
							        || ((attributeId == ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.DEVICE)) {
								if (powerShellItem == AzureConstants.PowerShellItem.NON_POWERSHELL_ITEM) {
									graphServiceClient.groups(parentObjectGuid).members(childObjectGUID).reference().buildRequest().delete();
								} else {
									rmvMemCmd = "Remove-DistributionGroupMember -Identity \"" + parentObjectGuid + "\" -Confirm:$false -Member \"";
									rmvMemCmd += (childObjectGUID + "\"");
									ExchangeManagedNative.executePowerShellCmd(O365Util.getPSEndPoint(o365AccountId, azureEnvironment), userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), rmvMemCmd);
								}
								totalRelationsCount[1]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					} else if (attributeId == ForwardRelation.GROUP_OWNERS.getId() || attributeId == BackwardRelation.GROUP_OWNER_OF.getId()) // Group's
					// Owners
					// relation
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.groups(parentObjectGuid).owners().references().buildRequest().post(directoryObject);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.groups(parentObjectGuid).owners(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					} else if (attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId() || attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId() || attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId() || attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId()) // Directory
					// Role
					// Members's
					// various
					// Role's
					// Members
					// /Member's/Users
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;

							if (((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)
							        || ((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)) {
								graphServiceClient.directoryRoles(parentObjectGuid).members().references().buildRequest().post(directoryObject);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							// Removal from a directory role is split by member type only so the
							// skip message can name user or group.
							if (((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) || attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId()) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.directoryRoles(parentObjectGuid).members(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else if (((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId()) || attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId()) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)) {
								graphServiceClient.directoryRoles(parentObjectGuid).members(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else {
								if (((attributeId == ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId()))) {
									LogWriter.azure.info("skipped restoring the relation as child object(user) is not present id:" + childObjectGUID);
								} else {
									LogWriter.azure.info("skipped restoring the relation as child object(group) is not present id:" + childObjectGUID);
								}
							}
						}
						break;
					} else if (attributeId == ForwardRelation.APP_OWNERS.getId() || attributeId == BackwardRelation.APP_OWNER_OF.getId()) // Application
					// Owners
					//
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.applications(parentObjectGuid).owners().references().buildRequest().post(directoryObject);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.applications(parentObjectGuid).owners(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					} else if (attributeId == ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL.getId() || attributeId == BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL.getId()) // Service
					// Principal
					// Owners
					//
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;

							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.servicePrincipals(parentObjectGuid).owners().references().buildRequest().post(directoryObject);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							if (isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)) {
								graphServiceClient.servicePrincipals(parentObjectGuid).owners(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					} else if ((attributeId == AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) || (attributeId == AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId()) || (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId())
					        || (attributeId == BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId()) || (attributeId == ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId())) // Administrative
					// Unit
					// Members's
					// various
					// Administrative
					// Unit's
					// Members
					// Member's/Users's
					{
						if (relChangeType == AzureConstants.RelationChangeType.ADDED) // Added
						{
							DirectoryObject directoryObject = new DirectoryObject();
							directoryObject.id = childObjectGUID;
							if (((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)
							        || ((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)
							        || ((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.DEVICE)) {
								graphServiceClient.directory().administrativeUnits(parentObjectGuid).members().references().buildRequest().post(directoryObject);
								totalRelationsCount[0]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						} else // Removed
						{
							if (((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) || (attributeId == BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.USER)
							        || ((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId()) || (attributeId == BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.GROUP)
							        || ((attributeId == ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) || (attributeId == BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId())) && isObjectPresent(childObjectGUID, AzureConstants.AzureObjectType.DEVICE)) {
								graphServiceClient.directory().administrativeUnits(parentObjectGuid).members(childObjectGUID).reference().buildRequest().delete();
								totalRelationsCount[1]++;
							} else {
								LogWriter.azure.info("skipped restoring the relation as child object is not present id:" + childObjectGUID);
							}
						}
						break;
					}
					// Attributes outside every family fall through to this break and leave the
					// counters unchanged.
					break;
				}
				catch (GraphServiceException graphServiceException) {
					GraphError graphError = graphServiceException.getServiceError();
					// A license update that changes nothing ends this child without counting it.
					if (graphError.message.contains("No update in the group licenses.")) {
						break;
					} else if (graphError.message.contains("One or more added object references already exist") || graphError.message.contains("A conflicting object with one or more of the specified property values is present") || graphError.code.equals("Request_ResourceNotFound")) {
						String message = "";
						if (graphError.message.contains("One or more added object references already exist") || graphError.message.contains("A conflicting object with one or more of the specified property values is present")) {
							message = "already added member";
							totalRelationsCount[0]++;
						} else {
							message = "member already removed";
							totalRelationsCount[1]++;
						}
						LogWriter.azure.severe("Skipping restore because = " + message + " parentObjectGuid " + parentObjectGuid + "  " + childObjectGUID);
						break;
					} else if (graphError.message.contains("The provided encoding is not supported.")) {
						// Encoding errors are retried up to 9 times, 30 seconds apart. A child
						// therefore gets at most 10 attempts and 270 seconds of waiting before the
						// exception is rethrown.
						if (retryCount < 9) {
							LogWriter.azure.info("Exception in restoreRelationsDataNative, Retry Count = " + retryCount + ", Description = " + graphServiceException.getMessage());
							retryCount++;
							Thread.sleep(30 * 1000);
							continue;
						}

					}
					throw graphServiceException;
				} catch (Exception ex) {
					// A non-Graph exception is retried the same way only when its message matches
					// exactly. Any other exception propagates and marks the relation failed in the
					// caller.
					if (ex.getMessage().equals("The provided encoding is not supported.")) {
						if (retryCount < 9) {
							LogWriter.azure.info("Exception in restoreRelationsDataNative, Retry Count = " + retryCount + ", Description = " + ex.getMessage());
							retryCount++;
							Thread.sleep(30 * 1000);
							continue;
						}

					}
					throw ex;
				}
			}
		}
		return totalRelationsCount;
	}

	/**
	 * For each selected object on a page, fetches the backed-up attributes for the chosen version.
	 * It then decides between deleting, recovering, recreating and updating the object, and writes
	 * one history document with each attribute's before and after values. Graph is used for most
	 * objects; mail-enabled groups are recreated and updated through PowerShell commands. A
	 * failure marks the object failed and the loop moves on.
	 */
	private void restoreObjectsDataInternal(JSONArray selectedObjectsData) throws Exception {
		// Iterating through the objects
		for (int i = 0; i < selectedObjectsData.length(); i++) {
			JSONObject objectData = selectedObjectsData.getJSONObject(i);
			long objectId = objectData.getLong("OBJECT_ID");
			// Handling Selected Object
			if (this.isAllObjsSelected && !this.excludedObjectIds.contains(objectId) || this.includedObjectIds.contains(objectId)) {
				this.allObjectIdSet.add(objectId);
				AzureConstants.AzureObjectType azureObjectType = AzureConstants.AzureObjectType.parse(objectData.getInt("OBJECT_TYPE"));
				long selectedVersion = this.backupId; // By default taking backup
				// Point as selected Version
				// If version is available then use selected version
				if (this.restoreType == AzureConstants.RestoreType.ROLLBACK || this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN) {
					// Rollback and recycle-bin rows carry the version to read. Other restore types
					// use backupId unless the object's selection overrides it.
					selectedVersion = objectData.getLong("BACKUP_ID");
				}
				// Populating Attribute Versions
				ArrayList<Integer> selectedAttributeIdsList = null;
				ArrayList<Integer> excludedAttributeIdsList = null;
				// Handling Attribute Selection
				if (this.objectsAttributeSelectionInfo.has(Long.toString(objectId))) {
					JSONObject objAttrSelectionInfo = this.objectsAttributeSelectionInfo.getJSONObject(Long.toString(objectId));
					selectedAttributeIdsList = JSONArrayUtil.toIntArrayListModified(objAttrSelectionInfo.getJSONArray("INCLUDED_ATTR_INFO"));
					excludedAttributeIdsList = JSONArrayUtil.toIntArrayListModified(objAttrSelectionInfo.getJSONArray("EXCLUDED_ATTR_INFO"));
					// Version Update
					if ((objAttrSelectionInfo.has("IS_VERSION_INFO_CHANGED") && objAttrSelectionInfo.getBoolean("IS_VERSION_INFO_CHANGED"))) {
						selectedVersion = objAttrSelectionInfo.getLong("SELECTED_VERSION");
					}
				} else {
					selectedAttributeIdsList = new ArrayList<Integer>();
					excludedAttributeIdsList = new ArrayList<Integer>();
				}
				excludedAttributeIdsList.addAll(this.globallyExcludedAttributeIds);

				checkForTermination();
				// Getting RMP Backup DATA
				JSONObject backedUpObjectData = getBackedUpObjectData(this.tenantId, objectId, selectedVersion, selectedAttributeIdsList, excludedAttributeIdsList);
				// Getting the Current GUID Using Object Id
				String objectGuid = ObjCurrentDataCache.getObjectCurrentGUID(this.tenantId, objectId);
				String objectName = backedUpObjectData.getString("OBJECT_NAME");
				AzureConstants.ChangeType changeType = AzureConstants.ChangeType.parse(backedUpObjectData.getInt("CHANGE_TYPE"));
				// isObjectPresent is true only when the object is missing live but found in the
				// deleted container, so the two flags are never both true.
				boolean objectExists = AzureNativeExecutor.objectExists(this.tenantId, objectGuid, azureObjectType);
				boolean isObjectPresent = !objectExists && AzureNativeExecutor.objectExistsInDeletedContainer(this.tenantId, objectGuid);
				
				checkForTermination();
				ObjCurrentInfoRecord currentDataFull = AzureBackupUtil.getBackedUpObjectCurrentInfo(this.tenantId, objectId);
				List<Map<String, Object>> restoredAttributes = new ArrayList<Map<String, Object>>();
				AzureConstants.AzureOperationStatus azureOperationStatus = AzureConstants.AzureOperationStatus.COMPLETED;
				
				JSONObject currentDataObj = currentDataFull.getAggregatedChangeData();
				// The PowerShell route is decided from the current data before any change is made.
				PowerShellItem powerShellItem = checkPowerShellRequired(currentDataObj, azureObjectType);
				LogWriter.azure.info("Restoring object: " + objectName + " (" + objectGuid + ")" + ", ChangeType - " + changeType.toString());
				try {
					checkForTermination();
					Map<String, Object> restoreAttributeMap;
					// Deletion takes priority over restore: an existing object is deleted, and a
					// missing one is only recorded as already deleted.
					if (shouldDeleteTheObject(changeType, objectId, selectedVersion)) {
						if (!objectExists) // IF NOT EXISTS
						{
							LogWriter.azure.info(objectName + " already deleted..");
							restoreAttributeMap = createRestoredAttributeMap(objectGuid, "Object already deleted", "Object already deleted", false);
						} else // IF EXISTS
						{
							// A deletion is recorded as one history entry named by the object GUID
							// instead of per-attribute entries.
							AzureNativeExecutor.deleteObject(this.tenantId, objectGuid, azureObjectType);
							LogWriter.azure.info("Deleted the object: " + objectName);
							restoreAttributeMap = createRestoredAttributeMap(objectGuid, "Object deleted", "Object deleted", false);
						}
						restoredAttributes.add(restoreAttributeMap);
					} else {
						// Without PowerShell, a missing object is recovered or created first, then
						// updated through Graph.
						if (powerShellItem.equals(PowerShellItem.NON_POWERSHELL_ITEM)) {
							boolean isRecycled = false;
							// Graph API Object Restore
							if (!objectExists) {
								// IF CREATION REQUIRED
								if (azureObjectType == AzureConstants.AzureObjectType.SERVICE_PRINCIPAL) {
									// A service principal's application is recreated or recovered
									// first; failures there are logged and do not stop this
									// object.
									recreateApplication(this.tenantId, currentDataObj);
								}
								if (isObjectPresent) {
									// If recovery from the deleted container does not succeed, a
									// new object is created from the backup below.
									isRecycled = AzureNativeExecutor.restoreDeletedObject(this.tenantId, objectGuid);
								}
								if (!isRecycled) {
									JSONObject processedBackupData = processBackupDataForRecreation(azureObjectType, backedUpObjectData.getJSONObject("BACKUP_DATA"), currentDataFull, restoredAttributes);
									if (!processedBackupData.getBoolean("SKIP_RESTORE")) {
										processedBackupData.remove("SKIP_RESTORE");
										// New users get a random initial password of their own and
										// must change it at first sign-in, because a password is not
										// part of the backed-up data.
										if (azureObjectType == AzureConstants.AzureObjectType.USER) {
											processedBackupData.put("passwordProfile", new JSONObject().put("forceChangePasswordNextSignIn", true).put("password", UUID.randomUUID().toString()));
										}
										objectGuid = AzureNativeExecutor.createNewObject(this.tenantId, azureObjectType, processedBackupData);
										// The new GUID is written to the cache so that the update
										// below and the relation pass address the new object.
										ObjCurrentDataCache.updateObjectGUID(this.tenantId, objectId, objectGuid, true);
									}
								}
							}
							checkForTermination();
							// When the object was newly created, the creation attributes already
							// sent are left out of the update. A recovered or existing object gets
							// them in the update too.
							JSONObject backUpDataForUpdation = processBackupDataForUpdation(!objectExists && !isObjectPresent, backedUpObjectData.getJSONObject("BACKUP_DATA"), azureObjectType, excludedAttributeIdsList, currentDataFull, restoredAttributes);
							try {
								AzureNativeExecutor.updateObject(this.tenantId, azureObjectType, backUpDataForUpdation, objectGuid);
							} catch (Exception ex) {
								// This error is ignored, so the object still counts as restored
								// when only an unverified-domain update was rejected.
								if (ex.getMessage().equals("Updates to unverified domains are not allowed.")) {
								} else {
									throw ex;
								}
							}
						} else {
							///// Powershell commands here for recreation and updatation

							checkForTermination();
							// The mail address must be set first, because both the recreate and
							// the update command use it.
							updatePowerShellmailAddress(currentDataObj);
							Long o365AccountId = TenantConfigurationServer.getO365AccountId(this.tenantId);
							DataObject dObj = TenantConfigurationServer.getO365AccountDo(o365AccountId);
							Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
							String userName = row.get("ACCOUNT_NAME").toString();
							String password = row.get("PASSWORD").toString();
							int azureEnvironment = (int) row.get("AZURE_ENVIRONMENT");

							// Recreation by command runs only when the group is not live.
							if (!objectExists) // IF CREATION REQUIRED
							{
								// Called only to record the creation attributes in history; the
								// command itself is built from current data.
								processBackupDataForRecreation(azureObjectType, backedUpObjectData.getJSONObject("BACKUP_DATA"), currentDataFull, restoredAttributes);
								String recreateCmd = constructRecreateCmd(powerShellItem, currentDataObj);
								ExchangeManagedNative.executePowerShellCmd(O365Util.getPSEndPoint(o365AccountId, azureEnvironment), userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), recreateCmd);
								// The new group id is looked up by display name; when it cannot be
								// found, the cache keeps the old GUID.
								String newGuid = getNewGuid();
								if (newGuid != null) {
									ObjCurrentDataCache.updateObjectGUID(this.tenantId, objectId, newGuid, true);
								}
							}
							// The result is discarded: the call only records attribute values for
							// history, and the update command reads the backup data directly.
							processBackupDataForUpdation(!objectExists && !isObjectPresent, backedUpObjectData.getJSONObject("BACKUP_DATA"), azureObjectType, excludedAttributeIdsList, currentDataFull, restoredAttributes);

							String updateCmd = constructUpdateCmd(backedUpObjectData.getJSONObject("BACKUP_DATA"));
							// The update command runs for every PowerShell group, whether
							// recreated or not.
							ExchangeManagedNative.executePowerShellCmd(O365Util.getPSEndPoint(o365AccountId, azureEnvironment), userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), updateCmd);
							checkForTermination();
						}
					}
					LogWriter.azure.info("Successfully restored object: " + objectName + " (" + objectGuid + ")...");
				} catch (Exception ex) {
					// A termination is raised again here, so it stops the run instead of being
					// recorded against this object.
					checkForTermination();
					this.hasFailures = true;
					if (ex.getCause() != null) {
						this.errorMsg = ex.getCause().getMessage();
					} else {
						this.errorMsg = (ex instanceof GraphServiceException) ? ((GraphServiceException) ex).getServiceError().message : ex.getMessage();
					}
					this.errorMsg = AzureConstants.getErrorMessage(this.errorMsg);
					LogWriter.azure.severe("Failed restoring the object - " + objectName + " (" + objectGuid + ") - " + LogWriter.getStackTrace(ex));

					azureOperationStatus = AzureConstants.AzureOperationStatus.FAILED;
					this.failedObjectIdSet.add(objectId);
				}
				// Written for success and failure alike, with the worker's latest errorMsg.
				addItemToRestoreHistory(objectId, objectName, azureObjectType, azureOperationStatus, this.errorMsg, restoredAttributes);
			}
		}

	}

	/**
	 * Finds the backed-up application by the display name in the service principal's current data
	 * and makes sure it exists. It recovers the application from the deleted container when found
	 * there, otherwise creates one with only the display name and records the new GUID. Any
	 * exception is logged and swallowed.
	 */
	public static void recreateApplication(long tenantId, JSONObject currentDataObj) {
		try {
			String appdisplayname = getAppDisplayName(currentDataObj);
			ObjCurrentInfoRecord objBackedUpDataFull = AzureBackupUtil.getBackedUpObjectCurrentInfo(tenantId, appdisplayname, AzureConstants.AzureObjectType.APPLICATION);
			long appObjectid = objBackedUpDataFull.getObjectId();
			String appObjectGuid = objBackedUpDataFull.getObjectGuid();
			boolean appObjectExists = AzureNativeExecutor.objectExists(tenantId, appObjectGuid, AzureConstants.AzureObjectType.APPLICATION);
			boolean isAppObjectRecycled = AzureNativeExecutor.objectExistsInDeletedContainer(tenantId, appObjectGuid);
			if (!appObjectExists) {
				if (isAppObjectRecycled) {
					AzureNativeExecutor.restoreDeletedObject(tenantId, appObjectGuid);
				} else {
					JSONObject processedBackupData = new JSONObject();
					processedBackupData.put("displayName", appdisplayname);
					String objectGuid = AzureNativeExecutor.createNewObject(tenantId, AzureConstants.AzureObjectType.APPLICATION, processedBackupData);
					ObjCurrentDataCache.updateObjectGUID(tenantId, appObjectid, objectGuid, true);
				}
			}
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in recreateApplication - " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the b402 value of the current data, or null when the key is missing or reading it
	 * fails.
	 */
	public static String getAppDisplayName(JSONObject currentDataObj) {
		String appDisplayName = null;
		try {
			if (currentDataObj.has("b402")) {
				appDisplayName = currentDataObj.getString("b402");
			}
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in getAppDisplayName - " + LogWriter.getStackTrace(e));
		}
		return appDisplayName;
	}

	/**
	 * Builds one history attribute entry. Null before or after values become "-", and other values
	 * are stored as strings.
	 */
	private Map<String, Object> createRestoredAttributeMap(String attributeDisplayName, Object beforeRestoreValue, Object afterRestoreValue, boolean isReadOnly) {
		Map<String, Object> source = new HashMap<String, Object>();
		source.put("DISPLAY_NAME", attributeDisplayName);
		source.put("BEFORE_RESTORE_VALUE", beforeRestoreValue != null ? beforeRestoreValue.toString() : "-");
		source.put("AFTER_RESTORE_VALUE", afterRestoreValue != null ? afterRestoreValue.toString() : "-");
		source.put("IS_READ_ONLY", isReadOnly);
		return source;
	}

	/**
	 * Relation variant: it adds one attribute entry, with before value "-", only when
	 * afterRestoreValue is present, then delegates.
	 */
	private void addItemToRestoreHistory(long objectId, String objectName, AzureConstants.AzureObjectType azureObjectType, AzureConstants.AzureOperationStatus status, String errorMessage, AzureAttribute attribute, Object afterRestoreValue) {
		List<Map<String, Object>> restoreAttributes = new LinkedList<Map<String, Object>>();
		if (afterRestoreValue != null) {
			restoreAttributes.add(createRestoredAttributeMap(attribute.getAttributeDisplayName(), "-", afterRestoreValue, attribute.isReadOnly()));
		}
		addItemToRestoreHistory(objectId, objectName, azureObjectType, status, errorMessage, restoreAttributes);
	}

	/**
	 * Writes one history document under the operation id. Type and status are stored as enum
	 * ordinals, so reordering those enum constants changes what stored documents mean. The indexer
	 * must already exist, which holds while doWork runs inside run.
	 */
	private void addItemToRestoreHistory(long objectId, String objectName, AzureConstants.AzureObjectType azureObjectType, AzureConstants.AzureOperationStatus status, String errorMessage, List<Map<String, Object>> restoreAttributes) {
		String indexName = AZURE_RESTORE_HISTORY.getIndexName(this.tenantId);
		Map<String, Object> source = new HashMap<String, Object>();
		source.put("OPERATION_ID", this.restoreOperationId);
		source.put("OBJECT_ID", objectId);
		source.put("OBJECT_NAME", objectName);
		source.put("OBJECT_TYPE", azureObjectType.ordinal());
		source.put("RESTORE_STATUS", status.ordinal());
		source.put("RESTORED_ATTRIBUTES", restoreAttributes);
		if (errorMessage != null) {
			source.put("ERROR_MSG", errorMessage);
		}
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			// In integrated mode each history item also writes an audit entry, whose result
			// reflects hasFailures so far rather than this item's own status.
			ADMPAuditHandler.updateADMPAzureAudit(Long.valueOf(100053L), this.initiatorName, TenantConfigUtil.getAllO365TenantName(Long.valueOf(tenantId)), 31, (this.hasFailures ? 0 : 1), objectName);  //31 - Activity_TYPE common for Restore/Rollback.
		}
		this.indexer.indexDocument(new ESIndexer.Document(indexName, "_doc").setSource((HashMap) source));
	}

	/**
	 * Returns the list unchanged when it is empty. Otherwise it removes each recreate attribute id
	 * by value, because getAttributeId yields an Integer and List.remove(Object) is chosen. The
	 * same list is modified and returned.
	 */
	private List<Integer> removeMandatoryAttributes(List<Integer> finalAttributeIds, AzureConstants.AzureObjectType azureObjectType) {
		if (finalAttributeIds.size() != 0) {
			AzureAttribute[] creationMandatoryAttributes = AzureConstants.OBJECT_TYPE_VS_RECREATE_ATTRS.get(azureObjectType);
			for (AzureAttribute azureAttribute : creationMandatoryAttributes) {
				finalAttributeIds.remove(azureAttribute.getAttributeId());
			}
		}
		return finalAttributeIds;
	}

	/**
	 * Turns backed-up attributes keyed by numeric id into an update body keyed by attribute name,
	 * and records each restored value for history. An attribute is kept only when it is not
	 * relational, not excluded, not a creation attribute already sent at recreation, and present
	 * in the current data under its b-prefixed id. Null backup values are skipped except in
	 * rollback, and read-only attributes are recorded but not sent.
	 */
	private JSONObject processBackupDataForUpdation(boolean objectRecreationRequired, JSONObject backedUpObjectData, AzureConstants.AzureObjectType azureObjectType, List<Integer> excludedAttributeIdsList, ObjCurrentInfoRecord objBackedUpDataFull, List<Map<String, Object>> restoredAttributes) throws Exception {
		List<Integer> creationMandatoryAttributeIds = null;
		if (objectRecreationRequired) {
			// Creation attributes are collected only for a newly created object; null means
			// nothing is excluded for that reason.
			creationMandatoryAttributeIds = Arrays.stream(AzureConstants.OBJECT_TYPE_VS_RECREATE_ATTRS.get(azureObjectType)).map(AzureAttribute::getAttributeId).collect(Collectors.toList());
		}

		JSONObject processedBackupData = new JSONObject();
		Iterator attributesIter = backedUpObjectData.keys();

		while (attributesIter.hasNext()) {
			// Keys must be numeric attribute ids; any other key throws NumberFormatException.
			int attributeIdInt = Integer.parseInt((String) attributesIter.next());
			AzureAttribute azureAttribute = AttributeManager.getById(attributeIdInt);
			if (!azureAttribute.isRelational()) {
				if (!excludedAttributeIdsList.contains(attributeIdInt)) {
					if ((creationMandatoryAttributeIds == null || !creationMandatoryAttributeIds.contains(attributeIdInt))) {
						String attributeId = Long.toString(attributeIdInt);
						// An attribute missing from the current data is skipped, so values the
						// current record never held are not restored.
						if (backedUpObjectData.has(attributeId) && objBackedUpDataFull.getAggregatedChangeData().has("b" + attributeId)) {
							Object backupValue = backedUpObjectData.get(attributeId);
							// Example: backup {"5": "x", "6": null} in a snapshot restore keeps
							// only 5, while a rollback keeps both, so an attribute can be set back
							// to null.
							if (this.restoreType == AzureConstants.RestoreType.ROLLBACK || (!(backupValue == null || backupValue.toString().equals("null")))) {
								Object currentValue = objBackedUpDataFull.getAggregatedChangeData().get("b" + attributeId);
								if (!azureAttribute.isReadOnly()) {
									// The body is keyed by the attribute's API name, while the
									// history entry uses its display name.
									processedBackupData.put(azureAttribute.getAttributeName(), backupValue);
								}
								Map<String, Object> restoreAttributeMap = createRestoredAttributeMap(azureAttribute.getAttributeDisplayName(), currentValue, backupValue, azureAttribute.isReadOnly());
								restoredAttributes.add(restoreAttributeMap);
							}
						}
					}
				}
			}
		}
		return processedBackupData;
	}

	/**
	 * check if powershell required for this group
	 * 
	 * @param currentValObj
	 * @param azureObjectType
	 * @return
	 */
	public static PowerShellItem checkPowerShellRequired(JSONObject currentValObj, AzureConstants.AzureObjectType azureObjectType) {
		PowerShellItem powerShellItem = PowerShellItem.NON_POWERSHELL_ITEM;

		try {
			if (azureObjectType == AzureConstants.AzureObjectType.GROUP) {
				boolean isO365group = false;
				boolean isMailEnabled = false;
				boolean isSecurityGroup = false;
				if ((currentValObj.has("b110")) && (!(currentValObj.getJSONArray("b110").isEmpty()))) {
					isO365group = true;
				} else if ((currentValObj.has("o110")) && (!(currentValObj.getJSONArray("o110").isEmpty()))) {
					isO365group = true;
				}
				if ((currentValObj.has("b116")) && (currentValObj.getBoolean("b116"))) {
					isMailEnabled = true;
				} else if ((currentValObj.has("o116")) && (currentValObj.getBoolean("o116"))) {
					isMailEnabled = true;
				}
				if ((currentValObj.has("b125")) && (currentValObj.getBoolean("b125"))) {
					isSecurityGroup = true;
				} else if ((currentValObj.has("o125")) && (currentValObj.getBoolean("o125"))) {
					isSecurityGroup = true;
				}
				if (isO365group) {
					powerShellItem = AzureConstants.PowerShellItem.NON_POWERSHELL_ITEM;
				} else if (isMailEnabled && isSecurityGroup) {

					powerShellItem = AzureConstants.PowerShellItem.MAIL_ENABLED_SECURITY_GROUP;
				} else if (isMailEnabled) {

					powerShellItem = AzureConstants.PowerShellItem.DISTRIBUTION_GROUP;
				}

			}
		} catch (Exception ex) {
			LogWriter.azure.severe(LogWriter.getStackTrace(ex));
		}

		return powerShellItem;
	}

	/**
	 * check if a dynamic group
	 * 
	 * @param currentValObj
	 * @param azureObjectType
	 * @return
	 */
	public static boolean isDynamicGroup(JSONObject currentValObj, AzureConstants.AzureObjectType azureObjectType) {
		// Only b110 is scanned when it is non-empty, and o110 is read only otherwise. Any element
		// equal to DynamicMembership, ignoring case, marks the group dynamic; errors leave the
		// result false.
		boolean isDynamicGroup = false;

		try {
			if (azureObjectType == AzureConstants.AzureObjectType.GROUP) {

				JSONArray currentArr;

				if ((currentValObj.has("b110")) && (!(currentValObj.getJSONArray("b110").isEmpty()))) {
					currentArr = currentValObj.getJSONArray("b110");

					for (int i = 0; i < currentArr.length(); i++) {
						if (currentArr.getString(i).equalsIgnoreCase("DynamicMembership")) {
							isDynamicGroup = true;
						}
					}
				} else if ((currentValObj.has("o110")) && (!(currentValObj.getJSONArray("o110").isEmpty()))) {
					currentArr = currentValObj.getJSONArray("o110");

					for (int i = 0; i < currentArr.length(); i++) {
						if (currentArr.getString(i).equalsIgnoreCase("DynamicMembership")) {
							isDynamicGroup = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.azure.severe(LogWriter.getStackTrace(ex));
		}

		return isDynamicGroup;
	}

	/**
	 * construct recreate powershell cmd for distribution,mail-enabled-security
	 * group restore
	 * 
	 * @param powerShellItem
	 * @return
	 */
	public String constructRecreateCmd(PowerShellItem powerShellItem, JSONObject currentValObj) {

		String recreateCmd = "New-DistributionGroup";
		String displayName = "";

		try {
			if (powerShellItem == AzureConstants.PowerShellItem.MAIL_ENABLED_SECURITY_GROUP) {
				recreateCmd += " -Type \"Security\"";
			}

			if (currentValObj.has("b108")) {
				displayName = currentValObj.getString("b108");
			} else if (currentValObj.has("o108")) {
				displayName = currentValObj.getString("o108");
			}
			powerShellDisplayName = displayName;
			recreateCmd += (" -Name \"" + powerShellEncoding(displayName) + "\" -primarysmtpaddress \"" + this.powerShellmailAddress + "\"");
		} catch (Exception ex) {
			LogWriter.azure.severe(LogWriter.getStackTrace(ex));
		}

		return recreateCmd;
	}

	/**
	 * construct update powershell cmd for distribution,mail-enabled-security group
	 * restore
	 * 
	 * @param restoreValObj
	 * @return
	 */
	public String constructUpdateCmd(JSONObject restoreValObj) {
		// Identifies the group by the current powerShellmailAddress, then adds description,
		// display name and primary address from backup keys 107, 108 and 162 when present. The
		// field is replaced only after the command text is built, so this command still targets
		// the old address while later commands use the new one.
		String updateCmd = "Set-DistributionGroup";
		try {

			updateCmd += (" -Identity \"" + this.powerShellmailAddress + "\"");

			if (restoreValObj.has("107")) {
				updateCmd += (" -Description \"" + powerShellEncoding(restoreValObj.getString("107")) + "\"");
			}
			if (restoreValObj.has("108")) {
				updateCmd += (" -DisplayName \"" + powerShellEncoding(restoreValObj.getString("108")) + "\"");
			}
			if (restoreValObj.has("162")) {
				updateCmd += (" -PrimarySmtpAddress \"" + powerShellEncoding(restoreValObj.getString("162")) + "\"");
				this.powerShellmailAddress = powerShellEncoding(restoreValObj.getString("162"));
			}
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}

		return updateCmd;
	}

	/**
	 * 
	 * query azure and get guid of newly created group with displayName=current
	 * getDisplayName chr
	 * 
	 * @return
	 */
	public String getNewGuid() {
		// Waits 10 seconds, then reads the first page of a group delta query from the stored delta
		// link. It returns the id of the first group whose display name equals
		// powerShellDisplayName, ignoring case. A miss or a failed call is retried after 100 ms
		// through checkInnerRetry, for at most 101 reads. When the budget runs out it returns
		// null, and a final failure is logged rather than thrown.
		String newGuid = null;

		try {

			Thread.sleep(10 * 1000);
			int innerRetryCount = 0;
			do {
				try {
					IGroupDeltaCollectionRequestBuilder deltaCollectionRequestBuilder = null;
					IGroupDeltaCollectionPage deltaCollectionPage = null;
					List<Group> currentPageRelation = new LinkedList<Group>();

					// get delta link

					deltaCollectionRequestBuilder = graphServiceClient.groups().delta(AzureBackupUtil.getDeltaLink(AzureConstants.BackupEntity.GROUP, this.tenantId));
					AttributeManager.getRequestAttributesString(AzureConstants.AzureObjectType.GROUP);
					deltaCollectionPage = deltaCollectionRequestBuilder.buildRequest().get();
					currentPageRelation = deltaCollectionPage.getCurrentPage();
					LogWriter.azure.severe(currentPageRelation.toString());
					LogWriter.azure.severe("powerShellDisplayName" + powerShellDisplayName);
					for (int i = 0; i < currentPageRelation.size(); i++) {
						String displayName = currentPageRelation.get(i).displayName;
						if (!(displayName == null || displayName.isEmpty())) {
							if (displayName.equalsIgnoreCase(powerShellDisplayName)) {
								newGuid = currentPageRelation.get(i).id;
								LogWriter.azure.info(" newGuid" + newGuid);
								break;
							}
						}
					}
					// A name not yet on the page is polled again on the same retry budget as a
					// failed call; once it is spent the group is left unresolved.
					if (newGuid == null && !checkInnerRetry(innerRetryCount++)) {
						break;
					}

				} catch (Exception ex) {
					LogWriter.azure.info("Exception in getNewGuid, Relation: ");
					// Failed reads share the retry budget with misses. Once it is spent, the
					// exception is rethrown to the outer handler, which logs it and returns null.
					boolean shouldContinue = checkInnerRetry(innerRetryCount++);

					if (!shouldContinue) {
						throw ex;
					}
				}
			} while (newGuid == null);

		} catch (Exception ex) {
			LogWriter.azure.severe(LogWriter.getStackTrace(ex));
		}

		return newGuid;
	}

	/**
	 * timer for inner retry
	 * 
	 * @param innerRetry
	 * @return
	 */
	public boolean checkInnerRetry(int innerRetry) {
		// Returns false once 100 retries were used, counts 0 through 99 being allowed, or when the
		// 100 ms sleep is interrupted; otherwise it sleeps and returns true.
		try {

			if (innerRetry >= 100) {
				return false;
			}

			Thread.sleep(100);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * returns distribution/mail-enabled-security group email_address
	 * 
	 * @param currentValObj
	 */
	public void updatePowerShellmailAddress(JSONObject currentValObj) {

		// Prefers b162, then o162. Without either, it builds nickname@tenant name from b117 or
		// o117 and the tenant's stored name. The address is escaped with powerShellEncoding, and
		// on an error the field keeps its previous value.
		try {
			String mailAddress = null;
			String mailNickName = null;

			if (currentValObj.has("b162")) {
				mailAddress = currentValObj.getString("b162");
			} else if (currentValObj.has("o162")) {
				mailAddress = currentValObj.getString("o162");
			}
			if (currentValObj.has("b117")) {
				mailNickName = currentValObj.getString("b117");
			} else if (currentValObj.has("o117")) {
				mailNickName = currentValObj.getString("o117");
			}

			if (mailAddress == null) {
				JSONObject tenantDetails = TenantConfigurationServer.getAzureAdSecret(tenantId);
				String cdsName = tenantDetails.getString("TENANT_NAME");

				this.powerShellmailAddress = powerShellEncoding(mailNickName + "@" + cdsName);
			} else {
				this.powerShellmailAddress = powerShellEncoding(mailAddress);
			}
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * create double quoted string for powershell var chr
	 * 
	 * @param pwrCmd
	 * @return
	 */
	public static String powerShellEncoding(String pwrCmd) {

		// Escapes characters that PowerShell treats specially inside double quotes by putting a
		// backtick before each. The backtick itself is doubled first, so backticks added by later
		// steps are not doubled again: a"b$c becomes a`"b`$c. Typographic quote characters are
		// escaped too. A null input makes replace throw, and the method then returns an empty
		// string.
		try {
			pwrCmd = pwrCmd.replace("`", "``");
			pwrCmd = pwrCmd.replace("\"", "`\"");
			pwrCmd = pwrCmd.replace("$", "`$");
			pwrCmd = pwrCmd.replace("&", "`&");
			pwrCmd = pwrCmd.replace("'", "`'");
			pwrCmd = pwrCmd.replace(";", "`;");
			pwrCmd = pwrCmd.replace("#", "`#");
			pwrCmd = pwrCmd.replace("|", "`|");
			pwrCmd = pwrCmd.replace("{", "`{");
			pwrCmd = pwrCmd.replace("}", "`}");
			pwrCmd = pwrCmd.replace("\u201c", "`\u201c");
			pwrCmd = pwrCmd.replace("\u201d", "`\u201d");
			pwrCmd = pwrCmd.replace("\u201e", "`\u201e");
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			return "";
		}

		return pwrCmd;
	}

	/**
	 * Builds the creation body from the type's recreate attributes. Each uses the backed-up value,
	 * else the current b-prefixed value, else null, and is recorded for history. SKIP_RESTORE is
	 * set to false inside the loop, so it exists only when the type has at least one recreate
	 * attribute.
	 */
	private JSONObject processBackupDataForRecreation(AzureConstants.AzureObjectType azureObjectType, JSONObject backedUpObjectData, ObjCurrentInfoRecord objBackedUpDataFull, List<Map<String, Object>> restoredAttributes) throws JSONException {
		JSONObject reCreationJSON = new JSONObject();
		AzureAttribute[] restoreAttributeList = AzureConstants.OBJECT_TYPE_VS_RECREATE_ATTRS.get(azureObjectType);

		for (AzureAttribute attribute : restoreAttributeList) {
			Object currentValue = objBackedUpDataFull.getAggregatedChangeData().has("b" + attribute.getAttributeId().toString()) ? objBackedUpDataFull.getAggregatedChangeData().get("b" + attribute.getAttributeId().toString()) : null;
			Object backupValue = backedUpObjectData.has(attribute.getAttributeId().toString()) ? backedUpObjectData.get(attribute.getAttributeId().toString()) : currentValue;
			reCreationJSON.put(attribute.getAttributeName(), backupValue);

			Map<String, Object> restoreAttributeMap = createRestoredAttributeMap(attribute.getAttributeDisplayName(), currentValue, backupValue, attribute.isReadOnly());
			restoredAttributes.add(restoreAttributeMap);

			reCreationJSON.put("SKIP_RESTORE", false);
		}

		return reCreationJSON;
	}

	/**
	 * Picks the source of backed-up data by restore type: recycle-bin data, the rollback changes
	 * of the stored operation, or the backup entity at the selected version.
	 */
	private JSONObject getBackedUpObjectData(Long tenantId, Long objectId, Long selectedVersion, List<Integer> includedAttrIds, List<Integer> excludedAttributeIdsList) throws Exception {
		if (this.restoreType == AzureConstants.RestoreType.RECYCLE_BIN) // RECYCLE BIN
		{
			return AzureRestoreUtil.getBackedUpObjectData(tenantId, objectId, selectedVersion, includedAttrIds, excludedAttributeIdsList);
		} else if (this.restoreType == AzureConstants.RestoreType.ROLLBACK) // ROLLBACK
		{
			return RollbackServer.getRollbackChangesByObject(this.restoreOperationId, objectId, includedAttrIds, excludedAttributeIdsList, false, this.operationRow);
		}
		// CHANGES / SNAPSHOT RESTORE
		return AzureDataRetriever.getBackupEntity(tenantId, selectedVersion, objectId, this.restoreType, includedAttrIds, excludedAttributeIdsList, false);
	}

	/**
	 * Outside rollback it first looks up the object's versions for backupId, and a version
	 * matching selectedVersion with a DELETED change returns true unless restoring from the
	 * recycle bin. Otherwise a DELETED change type deletes in a snapshot or changes restore, and a
	 * CREATED change type deletes in a rollback, undoing the creation. A recycle-bin restore never
	 * returns true.
	 */
	private boolean shouldDeleteTheObject(AzureConstants.ChangeType changeType, long objectId, long selectedVersion) {

		if (this.restoreType != AzureConstants.RestoreType.ROLLBACK) {
			int change = -1;
			JSONObject versionsJson = new JSONObject();
			versionsJson = AzureDataRetriever.getVersionsData(new JSONObject().put("TENANT_ID", this.tenantId).put("OBJECT_ID", objectId).put("OPERATION_ID", this.backupId));
			JSONArray versionsAttributeList = versionsJson.getJSONArray("VERSIONS");

			for (int i = 0; i < versionsAttributeList.length(); i++) {

				if (versionsAttributeList.getJSONObject(i).getLong("BACKUP_ID") == selectedVersion) {
					change = versionsAttributeList.getJSONObject(i).getInt("CHANGE_TYPE");

					if (change == AzureConstants.ChangeType.DELETED.getId() && this.restoreType != AzureConstants.RestoreType.RECYCLE_BIN) {
						return true;
					}
				}
			}
		}

		return ((changeType == AzureConstants.ChangeType.DELETED) && (this.restoreType != AzureConstants.RestoreType.RECYCLE_BIN) && (this.restoreType != AzureConstants.RestoreType.ROLLBACK)) || ((this.restoreType == AzureConstants.RestoreType.ROLLBACK) && (changeType == AzureConstants.ChangeType.CREATED));
	}

	/**
	 * Only sets the flag and the reason. Work stops at the next checkForTermination, whose
	 * exception message becomes the recorded error.
	 */
	public void terminate(String reason) {
		this.forceTerminate = true;
		this.terminationReason = reason;
	}

	/**
	 * Called between pages, objects, attributes and relation batches; the thrown exception carries
	 * the termination reason.
	 */
	public void checkForTermination() throws Exception {
		if (this.forceTerminate) {
			throw new Exception(this.terminationReason);
		}
	}

	/**
	 * Confirms an object exists by fetching it by GUID with the request for its type; a type not
	 * handled here returns true without any call. Network errors named in the exception's cause
	 * (socket write, timeout, connection reset, read timeout, unexpected end of stream) are
	 * retried up to 9 times with growing waits. Any other failure, including not found, returns
	 * false.
	 */
	public boolean isObjectPresent(String objectGUID, AzureConstants.AzureObjectType azureObjectType) {
		int retryCount = 0;
		int timeoutSecs = 60;
		while (true) {
			try {
				// Only the request matching the given type runs. Its result is ignored, because
				// success alone means the object is present.
				if (azureObjectType == AzureConstants.AzureObjectType.USER) {
					graphServiceClient.users(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.GROUP) {
					graphServiceClient.groups(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.DIRECTORY_ROLE) {
					graphServiceClient.directoryRoles(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.APPLICATION) {
					graphServiceClient.applications(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.SERVICE_PRINCIPAL) {
					graphServiceClient.servicePrincipals(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.DEVICE) {
					graphServiceClient.devices(objectGUID).buildRequest().select("*").get();
				}
				if (azureObjectType == AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT) {
					graphServiceClient.directory().administrativeUnits(objectGUID).buildRequest().select("*").get();
				}
				return true;
			} catch (Exception ex) {
				if (ex.getCause() != null && (ex.getCause().getMessage().contains("socket write error") || ex.getCause().getMessage().contains("timeout") || ex.getCause().getMessage().contains("Connection reset") || ex.getCause().getMessage().contains("Read timed out") || ex.getCause().getMessage().contains("unexpected end of stream on Connection"))) {
					if (retryCount < 9) {
						LogWriter.azure.info("Exception in RestoreWorker.isUserPresent(), Retry Count = " + retryCount + ", Description = " + ex.getCause().getMessage());
						retryCount++;
						try {
							// Waits grow by 60 seconds. retryCount is raised before the sleep, so
							// the first retry waits 120 seconds and the ninth 600 seconds.
							Thread.sleep((timeoutSecs + (timeoutSecs * retryCount)) * 1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}

				String errorMsg;
				if (ex.getCause() != null) {
					errorMsg = ex.getCause().getMessage();
				} else {
					errorMsg = (ex instanceof GraphServiceException) ? ((GraphServiceException) ex).getServiceError().message : ex.getMessage();
				}
				LogWriter.azure.severe("Exception in RestoreWorker.isUserPresent(), Description = " + errorMsg);
				return false;
			}
		}
	}
}
