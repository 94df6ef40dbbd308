/*
 * Restores the backed-up items of one mailbox into either the same mailbox or a chosen target
 * mailbox, and records progress in restore steps and in Elasticsearch. The constructor resolves
 * the target and impersonation settings, opens two indexers and registers with the backup object.
 * run then takes the mailbox lock and calls performRestore, which connects to the organization and
 * builds the folder tree from the selection. checkAndUpdateFolderAvailability gets per-folder
 * statuses from the native layer and walks them, and initiateItemRestore pages the items and hands
 * size-bounded batches, with this object, to the native restoreItems. Item outcomes go through the
 * update methods, which add to this object's counters and the RestoreCollector's and copy item
 * documents into the restore index, while termination only raises flags that the loops poll.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.action.get.GetResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailboxRestoreThread implements Runnable, MailboxOperationThread {

	/**
	 * Cache entry whose lock and operations belong to the target mailbox, which is the source
	 * mailbox itself for an original-location restore.
	 */
	Mailbox mailbox = null;
	/**
	 * Source mailbox id, which is also the key for RPE selections, advanced-search items and
	 * operation registration, even when restoring to another mailbox.
	 */
	Long mailboxId = null;
	/**
	 * GUID of the source mailbox, read from the stored mailbox record and used as the last
	 * directory of getBackupDataPath.
	 */
	String mailboxGuid = null;
	Long restoreId = null;
	Long backupId = null;
	/**
	 * Backup identifier for this mailbox, from the selection's own value when present or else the
	 * restore-wide one, passed through O365ExplorerServer in the constructor.
	 */
	Long backupIdentifier = null;
	/**
	 * Selection JSON for this mailbox; performRestore declares a local HashMap with the same name,
	 * so inside it this field is reached as this.mailboxInfo.
	 */
	JSONObject mailboxInfo = null;
	String mailboxUpn = null;
	Long targetMailboxId = null;
	String targetMailboxUpn = null;
	HashMap targetFolderStatus = null;
	JSONObject targetOptions = null;
	HashMap restoreOptions = null;
	/**
	 * The caller's Properties object, changed in place with impersonation and target keys in the
	 * constructor and with accountID in performRestore.
	 */
	Properties accountDetails = null;
	String ewsEndPoint = null;
	/**
	 * Entries are removed under retryItemsLock when dumpDataIntoElasticsearch handles an item with
	 * the same id.
	 */
	HashMap retryFailedItems = null;
	/**
	 * Step row of the running restore step, set by performRestore and used by each later progress
	 * update and by updateInterruptedStatus.
	 */
	Long stepId = null;
	Date restoreStartTime = null;
	RestoreCollector restoreObj = null;
	
	/**
	 * Running per-mailbox totals; the setters add rather than assign, and callers in this class
	 * apply the same increment to the RestoreCollector.
	 */
	Long successItems = 0l;
	Long skippedItems = 0l;
	Long failedItems = 0l;

	/**
	 * Expected item count; on forced termination the gap between it and the three counters is
	 * booked as failures.
	 */
	long totalItems = 0;
	boolean isRetryInitiated;
	boolean isCompleted;
	/**
	 * Per-folder RPE overrides for this mailbox, keyed by folder id, plus an optional
	 * totalItemsSelected; it stays empty when the collector has none.
	 */
	JSONObject rpeSelectionDetails = new JSONObject();
	
	final Object retryItemsLock = new Object();
	/**
	 * Upper bound in bytes on the summed ITEM_SIZE of one restoreItems batch: 47 * 1024 * 1024 =
	 * 49,283,072.
	 */
	private static final int RESTORE_BATCH_SIZE = 47 * 1024 * 1024;
	
	/**
	 * indexer writes the mailbox and folder documents and indexer1 the item documents; both write
	 * into the o365restoremailbox index and are closed in run's finally.
	 */
	ESIndexer indexer;
	ESIndexer indexer1;
	/**
	 * Count of item documents that could not be copied into the restore index; it selects and
	 * fills the ES failure message.
	 */
	AtomicLong failedToDump = new AtomicLong(0L);
	/**
	 * Lets updateAndGetESFailureMessage produce its message once; later calls return null.
	 */
	boolean updateESFailureMessageFlag = false;
	/**
	 * Set by terminate and polled through isForceTerminated, so work stops at the next check
	 * rather than immediately.
	 */
	private boolean forceTerminate = false;
	/**
	 * Keeps the step status untouched in updateInterruptedStatus and keeps the restore index in
	 * checkAndUpdateFolderAvailability.
	 */
	private boolean forceTerminatedDueToAccountDeletion = false;
	private String failureMessage = null;
	/**
	 * When set, run's finally skips removing this thread from the backup object.
	 */
	private boolean terminateDueToBackupScheduleDeletionFlag = false;
	/**
	 * Read through doNotUpdate before every step update; once set, every later updateSteps call
	 * receives true.
	 */
	private AtomicBoolean doNotUpdateStepAndOperationInfo = new AtomicBoolean(false);

	@Override
	public String getModifiedMailboxId(){
		// For mailbox 42 this returns r_42.
		return "r_" + mailboxId;
	}

	@Override
	public String getModifiedIdentifier(){
		return "r_" + restoreId;
	}

	/**
	 * Throws if mailboxInfo lacks mailboxId or mailboxUpn or targetOptions lacks
	 * ORIGINAL_LOCATION, and throws Backup deleted when the backup object is no longer registered,
	 * so no thread exists for a removed backup.
	 */
	public MailboxRestoreThread(Long restoreId, Long backupId, Long backupIdentifier, JSONObject mailboxInfo, JSONObject targetOptions, HashMap restoreOptions, HashMap targetFolderStatus, RestoreCollector restoreObj, Properties accountDetails) throws JSONException,Exception
	{
		LogWriter.office365.info("API called: MailboxRestoreThread.MailboxRestoreThread(Long " + restoreId + ", Long backupId, Long backupIdentifier, Properties accountDetails, JSONObject mailboxInfo)");
		this.restoreObj = restoreObj;
		mailboxId = mailboxInfo.getLong("mailboxId");

		mailboxUpn = mailboxInfo.getString("mailboxUpn");
		mailboxGuid = MailboxManagerServer.getMailboxInfoFromId(mailboxId).getString("GUID");
		this.restoreId = restoreId;
		this.backupId = backupId;
		// The selection's own backupIdentifier wins over the restore-wide one before
		// O365ExplorerServer turns it into the value used for this mailbox.
		this.backupIdentifier = O365ExplorerServer.getMailboxSpecificBackupIdentifier(mailboxId, mailboxInfo.optLong("backupIdentifier", backupIdentifier), backupId);
		this.targetOptions = targetOptions;
		this.restoreOptions = restoreOptions;
		this.retryFailedItems = new HashMap();
		isRetryInitiated = false;
		if(this.targetOptions.getBoolean("ORIGINAL_LOCATION"))
		{
			// Group mailboxes are impersonated through their owner; other mailboxes through their
			// own UPN.
			String impersonationUsername = MailboxManagerServer.isOffice365GroupMailbox(mailboxId) ? MailboxManagerServer.getGroupMailboxOwner(mailboxId) : mailboxUpn;
			accountDetails.put("IMPERSONATION_USERNAME", impersonationUsername);
			accountDetails.put("BACKUP_MAILBOX_SMTP", mailboxUpn);
			// Registering an unknown mailbox first makes the second getMailbox call return an
			// entry.
			mailbox = MailboxManager.getCollectionManager().getMailbox(mailboxId);
			if(mailbox == null)
			{
				MailboxManager.getCollectionManager().registerMailbox(mailboxId);
				mailbox = MailboxManager.getCollectionManager().getMailbox(mailboxId);
			}
			targetMailboxId = mailboxId;
			targetMailboxUpn = mailboxUpn;
		}
		else
		{
			try {
				// The target UPN arrives URL-encoded in targetOptions; a decoding failure is only
				// logged and targetMailboxUpn stays null.
				targetMailboxUpn = URLDecoder.decode(GeneralUtil.replaceChar(this.targetOptions, "MAILBOX_UPN"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
			targetMailboxId = this.targetOptions.getLong("MAILBOX_ID");
			String impersonationUsername = MailboxManagerServer.isOffice365GroupMailbox(targetMailboxId) ? MailboxManagerServer.getGroupMailboxOwner(targetMailboxId) : targetMailboxUpn;
			accountDetails.put("IMPERSONATION_USERNAME", impersonationUsername);
			accountDetails.put("BACKUP_MAILBOX_SMTP", targetMailboxUpn);
			mailbox = MailboxManager.getCollectionManager().getMailbox(targetMailboxId);
			
			// Register the target mailbox in the cache if it is not available yet
			if(mailbox == null)
			{
				MailboxManager.getCollectionManager().registerMailbox(targetMailboxId);
				mailbox = MailboxManager.getCollectionManager().getMailbox(targetMailboxId);
			}	
		}
		// Impersonation is not granted here, and this same Properties object is kept for every
		// native call the thread makes.
		accountDetails.put("GRANT_IMPERSONATION", false);
		this.accountDetails = accountDetails;
		this.targetFolderStatus = targetFolderStatus;
		// RPE selections are looked up by the source mailbox id, not the target's.
		if(restoreObj.getFolderSelectionDetailsRpe().has(mailboxId.toString())){
			this.rpeSelectionDetails = restoreObj.getFolderSelectionDetailsRpe().getJSONObject(mailboxId.toString());
		}
		this.mailboxInfo = mailboxInfo;
		restoreStartTime = new Date();
		indexer = new ESIndexer("restore_" + restoreId, false);
		indexer1 = new ESIndexer("restore_" + restoreId + "_items", false);
		// registerRestoreOrExport receives this object, and run's finally removes it again with
		// deleteRestoreOrExport.
		if (BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null) {
			BackupCollectionManager.getCollectionManager().getBackupObject(backupId).registerRestoreOrExport(this);
			LogWriter.office365.info("MailboxRestoreThread Object Created for mailboxId [" + mailboxId + "], restoreId " + restoreId);
		} else {
			throw new Exception("Backup deleted");
		}
	}

	public void setTotalItemsCount(long count)
	{
		totalItems = count;
	}

	public void setSuccessItemsCount(Long count)
	{
		// Adds rather than assigns: passing 10 and then 5 leaves 15.
		successItems += count;
	}

	public Long getSuccessItemsCount()
	{
		return successItems;
	}

	public void setSkippedItemsCount(Long count)
	{
		skippedItems += count;
	}

	public Long getSkippedItemsCount()
	{
		return skippedItems;
	}

	public void setFailedItemsCount(Long count)
	{
		failedItems += count;
	}

	public Long getFailedItemsCount()
	{
		return failedItems;
	}
	
	public String getBackupDataPath() {
		// Resolves to the collector's backup path plus the mailbox GUID; initiateItemRestore
		// appends the folder's unique id and a trailing separator.
		return restoreObj.getBackupDataPath() + File.separator + mailboxGuid;
	}
	
	/**
	 * Set by terminateDueToUnlicensing; it selects the unlicensing wording for ES failures and
	 * makes performRestore's finally keep the operation registered.
	 */
	boolean terminateDueToUnlicensingFlag = false;

	@Override
	public void run() 
	{
		LogWriter.office365.info("API called: MailboxRestoreThread.run() for mailboxId [" + mailboxId+"]");
		try
		{
			// A local step id, separate from the stepId field, that only tracks the queued and
			// resumed messages.
			Long stepId = null;
			Boolean wasLocked = false; // flag for checking if mailbox was locked already
			Date tempDate = new Date();
			// A mailbox already locked by another operation gets a queued step first, so the wait
			// is visible in the restore steps.
			if(mailbox.isLocked()) {
				wasLocked = true;
				stepId = O365RestoreUtil.updateSteps(doNotUpdate(),restoreId, new JSONArray().put("rmp.exchange.restore.step_restore_queued").put(mailboxUpn), 0L, -1, new JSONArray().put("rmp.exchange.es.repository_in_use").put(mailboxUpn), 0L, 0L,null); // Initiate new Step as in use
			}
			// performRestore runs only when lockCheck returns true; otherwise run returns and the
			// finally still cleans up.
			if(mailbox.lockCheck())
			{
				if(wasLocked) {
					// Queue time in milliseconds, written as whole seconds: 125,400 ms becomes
					// 125.
					long queueTime = (new Date().getTime() - tempDate.getTime());
					O365RestoreUtil.updateSteps(doNotUpdate(),restoreId, new JSONArray().put("rmp.exchange.restore.step_restore_resumed").put(mailboxUpn), queueTime/1000, 1, null, 0L, stepId, null); // Update same step as restore resumed
				}  
				performRestore();
			}
			return;
		}catch(Exception e){
			isCompleted = false;
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}finally {
			// The lock is released only when this thread holds it, which also covers a failed or
			// throwing lockCheck.
			if(mailbox.lock.isHeldByCurrentThread())
				mailbox.lockRelease();
			// Skipped after a backup schedule deletion; otherwise this thread is removed from the
			// backup object if that object still exists.
			if(!terminateDueToBackupScheduleDeletionFlag && BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null) {
				BackupCollectionManager.getCollectionManager().getBackupObject(backupId).deleteRestoreOrExport(this);
			}
			// Counts as a successful mailbox only when performRestore completed and this thread
			// was not itself terminated; a restore-wide termination alone does not block it.
			if(isCompleted && !forceTerminate) {
				restoreObj.addSuccessfulMailboxes();
			}
			indexer.close();
			indexer1.close();
			LogWriter.office365.info("Restore of " + mailboxId + " has finished running and unlocked");
			// Covers this thread's and the whole restore's termination. Items never reached become
			// failures: total 100 with 60 success, 5 failed and 5 skipped adds 30 to failed here
			// and in the collector.
			if(isForceTerminated()) {
				long finalFailedItemsCount = totalItems - getSuccessItemsCount() - getFailedItemsCount() - getSkippedItemsCount();
				setFailedItemsCount(finalFailedItemsCount);	// to display number of items that were never processed as failedcount
				restoreObj.setFailedItemsCount(finalFailedItemsCount);
				// A null message, as from terminateDueToBackupScheduleDeletion, falls back to the
				// collector's; if that is null too, the step row is not rewritten.
				if(failureMessage == null) {
					this.failureMessage = restoreObj.getFailureMessage();
				}
				if(failureMessage != null)
					updateInterruptedStatus();
			}
		}	
	}

	/**
	 * Rewrites the step row named by stepId as interrupted, with failureMessage and the current
	 * counts. The status is set to 0 except after account deletion, where the existing status is
	 * kept; errors are logged and not thrown.
	 */
	public void updateInterruptedStatus(){
		try{
			Criteria crit = new Criteria(new Column("RMPO365RestoreSteps", "UNIQUE_ID"),stepId, QueryConstants.EQUAL);
			DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365RestoreSteps", crit);
			if(!stepsDobj.isEmpty()){
				Row row = stepsDobj.getFirstRow("RMPO365RestoreSteps");
				if(!this.forceTerminatedDueToAccountDeletion)
					row.set("RESTORE_STEP_STATUS",Integer.valueOf(0));
				row.set("RESTORE_STEP_MESSAGE", new JSONArray().put("rmp.exchange.restore.step_interrupted_with_reason").put(this.failureMessage).toString());
				row.set("FAILURE_COUNT",getFailedItemsCount());
				row.set("SUCCESS_COUNT",getSuccessItemsCount());
				row.set("SKIPPED_COUNT",getSkippedItemsCount());
				// Because updateAndGetESFailureMessage answers only once, the ES message lands
				// here only if checkAndUpdateFolderAvailability has not already taken it.
				JSONArray failureMessage = updateAndGetESFailureMessage();
				if(failureMessage != null){
					row.set("ES_FAILURE_MESSAGE", failureMessage.toString());
				}
				stepsDobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(stepsDobj);
		}catch(Exception e){
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Builds the message key for item documents missing from the restore index. A failure in
	 * either indexer adds both indexers' failed counts to failedToDump, and the count-free key is
	 * used when the main indexer failed. Synchronized together with the flag, so at most one
	 * caller ever receives a non-null result.
	 */
	private synchronized JSONArray updateAndGetESFailureMessage()
	{
		if(updateESFailureMessageFlag)
			return null;
		updateESFailureMessageFlag = true;
		JSONArray failureMessage = null;
		if(indexer.isFailed() || indexer1.isFailed())
		{
			LogWriter.office365.severe("MailboxRestoreThread.checkAndUpdateFolderAvailability[" + restoreId + "] ESIndexing failed for " + indexer.getFailedItemsCount() + "/" + indexer1.getFailedItemsCount() + " items");
			failedToDump.addAndGet(indexer.getFailedItemsCount());
			failedToDump.addAndGet(indexer1.getFailedItemsCount());
			failureMessage = indexer.isFailed() ? new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data") : new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data_with_count").put(failedToDump.get());
		}
		// At this point neither indexer reported failure, so the with-count keys are chosen: 3
		// failed dumps without unlicensing give the unknown-error key with 3.
		if(failedToDump.get() > 0 && failureMessage == null) {
			if(terminateDueToUnlicensingFlag)
				failureMessage = indexer.isFailed() ? new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data_due_to_unlicensing") : new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data_due_to_unlicensing_with_count").put(failedToDump.get());
			else
				failureMessage = indexer.isFailed() ? new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data_due_to_unknown_error") : new JSONArray().put("rmp.exchange.restore.failed_to_dump_restored_data_due_to_unknown_error_with_count").put(failedToDump.get());
		}
		return failureMessage;
	}

	/**
	 * Runs the restore of this mailbox: registers as an operation on the source mailbox, opens a
	 * running step, rejects a deleted target, connects, then restores the normal selection and any
	 * advanced-search selection. Any exception marks the step failed with an unknown-error
	 * message; the finally deregisters the operation unless the mailbox was unlicensed.
	 */
	private void performRestore()
	{
		LogWriter.office365.info("API called: MailboxRestoreThread.performRestore()");
		try
		{
			// register this restore as an operation on the mailbox
			if(MailboxManager.getCollectionManager().getMailbox(mailboxId) == null) {
				MailboxManager.getCollectionManager().registerMailbox(mailboxId);
			}
			MailboxManager.getCollectionManager().getMailbox(mailboxId).registerOperation(this);
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			MailboxManagerServer.getMailboxInfoFromId(mailboxId);

			// The RPE total takes precedence: totalItemsSelected 40 with totalItems 500 gives 40.
			long totalCount = rpeSelectionDetails.has("totalItemsSelected") ? rpeSelectionDetails.getLong("totalItemsSelected") : mailboxInfo.getLong("totalItems");
			setTotalItemsCount(totalCount);
			JSONObject countInfo = new JSONObject();
			countInfo.put("RESTORE_ITEMS_COUNT", totalCount);
			// The returned stepId is reused by each later update of this mailbox's step.
			stepId = O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), 0L, -1, null, 0L, 0l, countInfo);
			JSONObject mbxInfo = MailboxManagerServer.getMailboxInfoFromId(targetMailboxId);
			// The target's IS_DELETED flag is checked after the step exists so the failure is
			// recorded on it, with every item counted as failed in the collector.
			if(mbxInfo.getBoolean("IS_DELETED")){
				// Fail the entire mailbox of restore if target mailbox is not present
				O365RestoreUtil.updateSteps(doNotUpdate(),restoreId, new JSONArray().put("rmp.exchange.restore.step_failed").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, 0, new JSONArray().put("rmp.exchange.restore.step_target_mailbox_not_present_in_organization"), 0L, stepId, null);
				restoreObj.setFailedItemsCount(totalCount);
				isCompleted = false;
				return;
			}
			// The index name depends only on restoreId and backupId, so all mailboxes of this
			// restore share it and only the first creates it.
			if(!ESIndexer.indexExitsWithRetry("o365restoremailbox_" + restoreId + "_"+ backupId)) // Creating new index
				ESIndexer.createIndexWithRetry("o365restoremailbox_" + restoreId + "_"+ backupId,null);
			accountDetails.put("accountID", String.valueOf(restoreObj.o365AccountId));
			// On failure the result's errorMsg key is translated for the mailbox document and
			// stored untranslated in the step, and all items count as failed.
			HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType);
			// A local map, separate from the mailboxInfo field, that forms the mailbox-level
			// document in the restore index.
			HashMap mailboxInfo = new HashMap();
			mailboxInfo.put("TYPE", "mailbox");
			mailboxInfo.put("DISPLAY_NAME", mbxInfo.get("DISPLAY_NAME"));
			mailboxInfo.put("MAILBOX_UPN", mbxInfo.get("UPN"));
			mailboxInfo.put("MAILBOX_ID", mbxInfo.get("MAILBOX_ID"));
			mailboxInfo.put("TOTAL_COUNT", totalCount);	
			if(!Boolean.parseBoolean(connectionStatus.get("status").toString()))
			{
				String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
				O365RestoreUtil.updateSteps(doNotUpdate(),restoreId, new JSONArray().put("rmp.exchange.restore.step_failed").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, 0, new JSONArray().put(connectionStatus.get("errorMsg")), 0L, stepId,null);
				mailboxInfo.put("ERROR_MSG", errorMsg);
				indexer.indexDocument(new ESIndexer.Document("o365restoremailbox_" + restoreId + "_"+ backupId, "_doc").setSource(mailboxInfo));
				indexer.flush();
				restoreObj.setFailedItemsCount(totalCount);
			}
			else
			{
				indexer.indexDocument(new ESIndexer.Document("o365restoremailbox_" +  restoreId + "_"+ backupId, "_doc").setSource(mailboxInfo));
				indexer.flush();
				// The step is updated again with mailboxId once the mailbox document is indexed; a
				// termination during connection ends the restore here, before any folder work.
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), 0L, -1, null, mailboxId, stepId, countInfo);
				if(isForceTerminated()) {
					return;
				}
				// Selections flagged isAdvSearch skip this pass; with children the selection is
				// passed to getMailBoxFolders as a map, otherwise null is passed.
				if(!this.mailboxInfo.has("isAdvSearch")){
					ArrayList backupFolders;
					if(this.mailboxInfo.has("children"))
						backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, null, JSONObjectUtil.toHashMap(this.mailboxInfo), targetFolderStatus, null);
					else
						backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId, mailboxUpn, backupId, backupIdentifier, null, null, targetFolderStatus, null);
					// An empty tree stops only this mailbox when Elasticsearch is up and the whole
					// restore otherwise; checkAndUpdateFolderAvailability then returns at its
					// first check because terminate has set the flag.
					if(backupFolders.size() == 0)
					{
						try {
							LogWriter.office365.info("mailboxId: "+mailboxId+", mailboxUpn: "+DataMaskUtil.maskData(mailboxUpn, DataMaskUtil.MaskObjectTypes.MAIL.ordinal())+", backupId: "+backupId+", backupIdentifier: "+backupIdentifier+", selectionInfo:\n"+this.mailboxInfo.toString(1));
						}
						catch(Exception e) {
							LogWriter.office365.severe(LogWriter.getStackTrace(e));
						}
						if(ESUtil.isElasticsearchStarted())
							terminate(false,	"No folders to restore",false);
						else
							terminate(true,	"Failed to connect to repository",false);
					}
					checkAndUpdateFolderAvailability(backupFolders);
				}
				// During the first pass initiateItemRestore removes each folder it consumes from
				// these advanced-search items, so this pass sees the rest; an empty result stops
				// the whole restore.
				if(restoreObj.getAdvancedSearchItems().has(mailboxId.toString())){
						ArrayList backupFoldersAdvSearch = O365ExplorerServer.formFolderStructureForAdvancedSearch(mailboxId, mailboxUpn, backupId, backupIdentifier, null, restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders"), targetFolderStatus);
						if(backupFoldersAdvSearch.size() == 0)
						{
							try {
								LogWriter.office365.info("mailboxId: "+mailboxId+", mailboxUpn: "+DataMaskUtil.maskData(mailboxUpn, DataMaskUtil.MaskObjectTypes.MAIL.ordinal())+", backupId: "+backupId+", backupIdentifier: "+backupIdentifier+", selectionInfoAdv:\n"+restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").toString(1));
							}
							catch(Exception e) {
								LogWriter.office365.severe(LogWriter.getStackTrace(e));
							}
							terminate(true,	"Failed to connect to repository",false);
						}
						checkAndUpdateFolderAvailability(backupFoldersAdvSearch);
				}
			}
			isCompleted = true;
		}catch(Exception e){
			isCompleted = false;
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			O365RestoreUtil.updateSteps(doNotUpdate(),restoreId, new JSONArray().put("rmp.exchange.restore.step_failed").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, 0, new JSONArray().put("rmp.exchange.unknown_error_occurred"), mailboxId, stepId,null);
		}finally {
			if(!terminateDueToUnlicensingFlag && MailboxManager.getCollectionManager().getMailbox(mailboxId) != null)
				MailboxManager.getCollectionManager().getMailbox(mailboxId).deleteOperation(this);
		}
	}

	/**
	 * Gets per-folder statuses for the tree from the native layer and restores items folder by
	 * folder. Both indexers are awaited before the index and the final step are decided, so the
	 * counts and ES failures are settled by then.
	 */
	private void checkAndUpdateFolderAvailability(ArrayList<HashMap> backupFolders)
	{
		try
		{
			if(isForceTerminated()){
				return;
			}

			ArrayList foldersStatus = ExchangeManagedNative.checkAndUpdateFolderStatus(accountDetails, restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, backupFolders);
			updateChildrenItemsStatus(foldersStatus);

			indexer.waitForCompletion();
			indexer1.waitForCompletion();

			if(isForceTerminated() && !forceTerminatedDueToAccountDeletion && failureMessage == null) { // Deleting Index if user aborted restore
				ESIndexer.deleteIndex("o365restoremailbox_" +  restoreId + "_"+ backupId);
			}
			// A run that was not terminated closes the step with this mailbox's totals, and this
			// call takes the one-time ES failure message.
			if(!isForceTerminated())
			{
				JSONObject countInfo = new JSONObject();
				countInfo.put("SUCCESS_COUNT", successItems);
				countInfo.put("FAILURE_COUNT", failedItems);
				countInfo.put("SKIPPED_COUNT", skippedItems);
				JSONArray failureMessage = updateAndGetESFailureMessage();
				if(failureMessage != null){
					countInfo.put("ES_FAILURE_MESSAGE", failureMessage.toString());
				}
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.step_success").put(mailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, 1, null, mailboxId, stepId, countInfo);
			}
		}catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Walks the status tree depth-first, writing a folder document keyed by its id. A folder with
	 * a true folderStatus has its items restored and its children visited; a false one counts all
	 * its totalItems as failed and skips its children. The deltas written back cover only the
	 * folder's own items, because the after-snapshot is taken before recursing.
	 */
	private void updateChildrenItemsStatus(ArrayList foldersStatus) throws Exception
	{
		HashMap<String,Object> source;
		String indexName = "o365restoremailbox_" + this.restoreId + "_" + backupId;
		for(int i=0; i < foldersStatus.size(); i++)
		{
			long successCountBefore = 0, skippedCountBefore = 0, failedCountBefore = 0, successCountAfter = 0, skippedCountAfter = 0, failedCountAfter = 0;

			// Checked for each folder, nested calls included, so a termination stops the walk at
			// the next folder.
			if(isForceTerminated())
				return;

			HashMap folderStatus = (HashMap)foldersStatus.get(i);

			source = new HashMap<>();
			source.put("TOTAL_COUNT", folderStatus.get("totalItems"));
			source.put("PARENT_FOLDER_ID", folderStatus.get("originalParentFolderId"));
			source.put("FOLDER_CLASS", folderStatus.get("folderClass"));
			source.put("FOLDER_UNIQUE_ID", folderStatus.get("folderUniqueId"));
			source.put("FOLDER_TYPE", folderStatus.get("folderType"));
			source.put("FOLDER_ID", folderStatus.get("folderId"));
			source.put("DISPLAY_NAME", folderStatus.get("name"));
			source.put("FOLDER_NAME", folderStatus.get("folderName"));
			source.put("MAILBOX_ID", mailboxId);
			source.put("RESTORE_ID", restoreId);
			source.put("TYPE", "folder");


			if(Boolean.parseBoolean(folderStatus.get("folderStatus").toString()))
			{
				indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
				indexer.flush();
				// Empty folders skip item restore and keep all deltas at 0.
				if(Integer.parseInt(folderStatus.get("totalItems").toString()) > 0)
				{
					successCountBefore = getSuccessItemsCount();
					skippedCountBefore = getSkippedItemsCount();
					failedCountBefore = getFailedItemsCount();	

					initiateItemRestore(folderStatus);

					successCountAfter = getSuccessItemsCount();
					skippedCountAfter = getSkippedItemsCount();
					failedCountAfter = getFailedItemsCount();
				}
				if(folderStatus.containsKey("children"))
					updateChildrenItemsStatus((ArrayList)folderStatus.get("children"));
			}
			else
			{
				successCountBefore = getSuccessItemsCount();
				skippedCountBefore = getSkippedItemsCount();
				failedCountBefore = getFailedItemsCount();

				// A folder of 25 items with a false status adds 25 to failed here and in the
				// collector, and the step is refreshed.
				Long failedItemsCount = Long.valueOf(folderStatus.get("totalItems").toString());
				setFailedItemsCount(failedItemsCount);
				restoreObj.setFailedItemsCount(failedItemsCount);

				successCountAfter = getSuccessItemsCount();
				skippedCountAfter = getSkippedItemsCount();
				failedCountAfter = getFailedItemsCount();

				JSONObject countInfo = new JSONObject();
				countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
				countInfo.put("FAILURE_COUNT", getFailedItemsCount());
				countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
				O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, -1, null, mailboxId, stepId, countInfo);

				source.put("ERROR_MSG", "Failed to create folder");
				indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
				indexer.flush();
			}

			// A fresh map, so only the three delta fields go out as a partial update of the folder
			// document.
			source = new HashMap<>();
			source.put("SUCCESS_COUNT", successCountAfter - successCountBefore);
			source.put("FAILURE_COUNT", failedCountAfter - failedCountBefore);
			source.put("SKIPPED_COUNT", skippedCountAfter - skippedCountBefore);
			indexer.updateDocument(new ESIndexer.Document(indexName, "_doc", folderStatus.get("id").toString()).setSource(source));
			indexer.flush();
		}
	}

	/**
	 * Restores one folder's items: builds the query for getMailboxItems, narrows it by the
	 * advanced-search and RPE selections, then pages 100 items at a time and sends size-bounded
	 * batches to the native restoreItems. Exceptions are logged, not rethrown, so the folder walk
	 * goes on.
	 */
	private void initiateItemRestore(HashMap folderDetails)
	{
		try
		{
			JSONObject params = new JSONObject();
			params.put("mailboxUpn", mailboxUpn);
			params.put("mailboxId", mailboxId);
			params.put("backupId", backupId);
			params.put("backupIdentifier", backupIdentifier);
			params.put("parentId", folderDetails.get("folderId").toString());
			params.put("folderType",folderDetails.get("folderType"));
			params.put("forRestore", true);
			params.put("advancedSearch", false);
			// An advanced-search entry for this folder replaces the folder's own selection:
			// selected a, b, c with unselected b becomes selectedItems a, c with isSelected false,
			// and unselected items alone mean everything but those. The entry is then removed from
			// the collector.
			if(restoreObj.getAdvancedSearchFilter() != null && restoreObj.getAdvancedSearchItems().has(mailboxId.toString()) && restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").has(folderDetails.get("id").toString())){
				JSONObject advancedSearchItems =  restoreObj.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderDetails.get("id").toString());
				if(advancedSearchItems.has("selectedItems") && advancedSearchItems.has("unselectedItems")){
					ArrayList<String> unselectedItems = JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems"));
					ArrayList<String> finalSelectedItems = new ArrayList<>();
					for(int i=0;i<advancedSearchItems.getJSONArray("selectedItems").length();i++){
						String itemId = advancedSearchItems.getJSONArray("selectedItems").getString(i);
						if(!unselectedItems.contains(itemId)){
							finalSelectedItems.add(itemId);
						}
					}
					folderDetails.put("selectedItems", finalSelectedItems);
					folderDetails.put("isSelected", false);
				}else if(advancedSearchItems.has("selectedItems")){
					folderDetails.put("selectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("selectedItems")));
					folderDetails.put("isSelected", false);
				}else if(advancedSearchItems.has("unselectedItems")){
					folderDetails.put("unselectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems")));
					folderDetails.put("isSelected", true);
				}
				// Removing isFullySelected makes the next block apply the selection just set.
				folderDetails.remove("isFullySelected");
				restoreObj.removeFromAdvancedSearchItems(mailboxId,folderDetails.get("id").toString());
			}
			// Without isFullySelected the isSelected flag must be present; selected folders pass
			// their exclusions, unselected folders their chosen items, and an unselected folder
			// with no chosen items restores nothing.
			if(!folderDetails.containsKey("isFullySelected"))
			{
				boolean isSelected = (Boolean)folderDetails.get("isSelected");
				if(isSelected && folderDetails.containsKey("unselectedItems"))
					params.put("unselectedItems", folderDetails.get("unselectedItems"));
				else if(!isSelected && folderDetails.containsKey("selectedItems"))
					params.put("selectedItems", folderDetails.get("selectedItems"));
				else if(!isSelected)
					return;
			}
			// A selected RPE folder takes its unselectedItems out of an explicit list, so a and c
			// minus c leaves a, or else appends them to the exclusions; an unselected RPE folder
			// replaces the list with its selectedItems.
			if(rpeSelectionDetails.has(folderDetails.get("id").toString())){
				JSONObject folder = rpeSelectionDetails.getJSONObject(folderDetails.get("id").toString());
				if(folder.getBoolean("isSelected")){
					if(params.has("selectedItems")) {
						ArrayList originalItems = (ArrayList) params.get("selectedItems");
						JSONArray itemsFromRPESelection = folder.getJSONArray("unselectedItems");
						for(int i=0;i<itemsFromRPESelection.length();i++){
							originalItems.remove(itemsFromRPESelection.get(i));
						}
						params.put("selectedItems",(Object) originalItems);
					}else{
						ArrayList originalItems = params.has("unselectedItems")?(ArrayList) params.get("unselectedItems"):new ArrayList<String>();
						JSONArray itemsFromRPESelection = folder.getJSONArray("unselectedItems");
						for(int i=0;i<itemsFromRPESelection.length();i++){
							originalItems.add(itemsFromRPESelection.get(i));
						}
						params.put("unselectedItems",(Object) originalItems);
					}
				}else{
					params.put("selectedItems", folder.getJSONArray("selectedItems"));
				}
			}
			String backupDataPath = getBackupDataPath() + File.separator + folderDetails.get("folderUniqueId") + File.separator;
			
			// remainingItems holds how much of the folder total is still unread; retryDoWhile
			// counts consecutive failed page reads and is reset by a success.
			int pageNo = 0;
			long remainingItems = 0l;
			long size = 0l;
			ArrayList<HashMap> searchHits = new ArrayList<>();
			boolean remainingItemsSet = false;
			int retryDoWhile = 0;
			LogWriter.office365.info("MailboxRestoreThread.initiateItemRestore " + folderDetails.get("folderName") + " before do while");
			do {
				if(isForceTerminated()){
					return;
				}
				params.put("pageNo", pageNo);
				params.put("size",100);
				HashMap<String, Object> mailboxItems = (HashMap<String, Object>) O365ExplorerServer.getMailboxItems(params);
				int searchHitsSize = (int) mailboxItems.get("searchHitsSize");
				// A failed read leaves pageNo unchanged, so the same page is asked for again.
				if(!((boolean) mailboxItems.get("failed"))) {
					retryDoWhile = 0;
					// New hits are appended after leftovers from the previous page, so a batch can
					// span pages.
					searchHits.addAll((ArrayList<HashMap>) mailboxItems.get("searchHits"));
					checkAndUpdatePathForItems(searchHits,backupDataPath);
					// The total comes from the first successful page: 250 items at 100 per page
					// reach 0 after the third page.
					if(remainingItems == 0l) {
						remainingItems = (long) mailboxItems.get("total");
						remainingItemsSet = true;
						LogWriter.office365.info("Restore Initiated: " + DataMaskUtil.maskData(mailboxUpn, DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + ", " + folderDetails.get("folderName") + ", " + remainingItems + " items.");
					}
					// Restore the collected items in batches limited by size; leftovers carry over to the next page
					do {
						int index = 0;
						size = 0l;
						// Sums sizes until the bound is crossed. With items of 20, 20 and 10 MB
						// the third pushes the sum to 50 MB, so it is taken back out and a
						// two-item 40 MB batch is sent; an oversized first item is still taken
						// alone.
						while(index < searchHits.size()) {
							size += Long.parseLong(searchHits.get(index).get("ITEM_SIZE").toString());
							if(size > RESTORE_BATCH_SIZE) {
								if(index == 0)	// to handle atleast one item
									index++;
								else
									size -= Long.parseLong(searchHits.get(index).get("ITEM_SIZE").toString());	// deducting the current item size which should be a part of the next batch
								break;
							}
							index++;
						}
						// When all that is left fits, nothing is sent yet: the page counts as
						// consumed and the leftovers wait for the next page or the call after the
						// loop. Each batch removes at least one item, so this branch is always
						// reached.
						if(index == searchHits.size()) {
							remainingItems -= searchHitsSize;
							pageNo++;
							break;
						}
						ArrayList<HashMap> searchHitsBatch = new ArrayList<>();
						searchHitsBatch.addAll(searchHits.subList(0, index));
						LogWriter.office365.info("Restoring " + DataMaskUtil.maskData(mailboxUpn, DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + ", " + folderDetails.get("folderName") + ", " + searchHitsBatch.size() + " items. Size: " + GeneralUtil.formatSize(size));
						ExchangeManagedNative.restoreItems(accountDetails,restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, searchHitsBatch, folderDetails, backupDataPath, restoreOptions, this,restoreObj.restoreId);
						// subList is a view, so the leftovers are copied into a new list before
						// the next round.
						List<HashMap> newSearchHits = searchHits.subList(index, searchHits.size());
						searchHits = new ArrayList<>();
						searchHits.addAll(newSearchHits);
					} while(true);
				} else {
					retryDoWhile++;
				}
			} while (remainingItemsSet ? (remainingItems > 0l && retryDoWhile<5) : retryDoWhile < 5);
			LogWriter.office365.info("MailboxRestoreThread.initiateItemRestore " + folderDetails.get("folderName") + " after do while");
			// Sends whatever was carried over, even below the size bound or, as a single item,
			// above it.
			if(searchHits.size() > 0) {
				LogWriter.office365.info("Restoring " + DataMaskUtil.maskData(mailboxUpn, DataMaskUtil.MaskObjectTypes.MAIL.ordinal()) + ", " + folderDetails.get("folderName") + ", " + searchHits.size() + " items. Size: " + GeneralUtil.formatSize(size));
				ExchangeManagedNative.restoreItems(accountDetails,restoreObj.ewsUrl, restoreObj.o365AccountId, restoreObj.exchangeType, searchHits, folderDetails, backupDataPath, restoreOptions, this,restoreObj.restoreId);
			}
			// Leaving with items unread, or without ever reading the total, stops the whole
			// restore.
			if(!remainingItemsSet || remainingItems>0l) {
				terminate(true, "Failed to connect to repository",false);
			}
			isRetryInitiated = false;
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Items lacking PATH_ID are treated as old format: they get the collector's service path id,
	 * and a FILE_NAME such as x.eml becomes the folder directory followed by x.eml.
	 */
	private void checkAndUpdatePathForItems(ArrayList<HashMap> searchHits, String backupDataPath){
		for(int i=0; i < searchHits.size(); i++) {
			HashMap mailboxItem = searchHits.get(i);
			if(!mailboxItem.containsKey("PATH_ID")){
				mailboxItem.put("PATH_ID", restoreObj.getServicePathId());
				mailboxItem.put("OLD_FORMAT",true);
				String fileName = mailboxItem.get("FILE_NAME").toString();
				mailboxItem.put("FILE_NAME",backupDataPath+fileName);
			}
		}
	}
	
	/**
	 * Records restored items: copies their documents into the restore index, adds the batch size
	 * to this thread's and the collector's success counts, and refreshes the running step unless
	 * terminated.
	 */
	private void updateRestoreSuccessItems(ArrayList successItems) throws JSONException
	{
		dumpDataIntoElasticsearch(successItems, false);
		Long successItemCount = (long) successItems.size();
		setSuccessItemsCount(successItemCount);
		restoreObj.setSuccessItemsCount(successItemCount);
		if(isForceTerminated()) {
			return;
		}
		JSONObject countInfo = new JSONObject();
		countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
		countInfo.put("FAILURE_COUNT", getFailedItemsCount());
		countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
		
		O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, -1, null, mailboxId, stepId, countInfo);
	}

	/**
	 * Stamps each item with errorMsg so the copied document carries it, then records the batch as
	 * failed.
	 */
	private void updateRestoreFailedItems(ArrayList<HashMap> failedItems, String errorMsg) throws Exception
	{
		for(HashMap hashMap : failedItems) {
			hashMap.put("ERROR_MSG", errorMsg);
		}
		updateRestoreFailedItems(failedItems);
	}

	/**
	 * On termination it also books every still-unprocessed item as failed and skips the step
	 * update: total 100 with 30 success and 10 failed after this batch adds 60.
	 */
	private void updateRestoreFailedItems(ArrayList failedItems) throws JSONException
	{
		dumpDataIntoElasticsearch(failedItems, false);
		Long failedItemCount = (long) failedItems.size();
		setFailedItemsCount(failedItemCount);
		restoreObj.setFailedItemsCount(failedItemCount);
		if(isForceTerminated()) {
			long finalFailedItemsCount = totalItems - getSuccessItemsCount() - getFailedItemsCount() - getSkippedItemsCount();
			setFailedItemsCount(finalFailedItemsCount);	// to display number of items that were never processed as failedcount
			restoreObj.setFailedItemsCount(finalFailedItemsCount);
			return;
		}
		JSONObject countInfo = new JSONObject();
		countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
		countInfo.put("FAILURE_COUNT", getFailedItemsCount());
		countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
		
		O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, -1, null, mailboxId, stepId, countInfo);
	}

	/**
	 * Skipped items are copied with ERROR_MSG set to Skipped, whatever message they carried.
	 */
	private void updateSkippedItems(ArrayList skippedItems) throws JSONException
	{
		dumpDataIntoElasticsearch(skippedItems, true);
		Long skippedItemCount = (long) skippedItems.size();
		setSkippedItemsCount(skippedItemCount);
		restoreObj.setSkippedItemsCount(skippedItemCount);
		if(isForceTerminated()) {
			return;
		}
		JSONObject countInfo = new JSONObject();
		countInfo.put("SUCCESS_COUNT", getSuccessItemsCount());
		countInfo.put("FAILURE_COUNT", getFailedItemsCount());
		countInfo.put("SKIPPED_COUNT", getSkippedItemsCount());
		
		O365RestoreUtil.updateSteps(doNotUpdate(), restoreId, new JSONArray().put("rmp.exchange.restore.full_step_running").put(mailboxUpn).put(targetMailboxUpn), (new Date().getTime() - restoreStartTime.getTime()) / 1000, -1, null, mailboxId, stepId, countInfo);
	}

	/**
	 * Copies each handled item's parsed document from its backup index into the restore index
	 * through indexer1. Requested fields are the type's UIFields, the common fields, Importance
	 * and PARENT_FOLDER_ID, and types outside knownFolderTypes use the Unknown entry. A missing
	 * document or per-item exception adds 1 to failedToDump and moves on; one flush follows the
	 * batch.
	 */
	private void dumpDataIntoElasticsearch(ArrayList<HashMap> items, boolean skipped)
	{
		try
		{
			String indexName = "o365mailboxcontent_" + backupId + "_*";
			for(HashMap item : items) {
				String documentId = (String) item.get("id");
				try {
					synchronized (retryItemsLock) {
						// A handled item leaves the retry map under the lock that guards it.
						if(retryFailedItems.containsKey(documentId)) {
							retryFailedItems.remove(documentId);
						}
					}
					String type = (String) item.get("ITEM_TYPE");
					if(!MailboxExplorerConstants.knownFolderTypes.contains(type)) {
						type = "Unknown";
					}
					JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(type);
					JSONArray includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"), MailboxExplorerConstants.commonUIFields).put("Importance").put("PARENT_FOLDER_ID");

					// Each item names its own index; the wildcard name set above shows only in the
					// log of an item that fails before this line.
					indexName = (String) item.get("index");
					GetResponse response = ESIndexer.getResponseWithRetry(indexName, "_doc", documentId, JSONArrayUtil.toStringArray(includeFields), null);
					if (response == null) {
						//this should never happen. hence for debugging purpose, please note the following variables
						LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch[" + restoreId + "]: Unable to retrieve parsed item document. Hence giving up on dumping data to ES. documentID: " + documentId + " index name: " + indexName + " backupIdentifier: " + backupIdentifier + " " + ((item.containsKey("ERROR_MSG")) ? item.get("ERROR_MSG").toString() : skipped? "skipped" : "success"));
						failedToDump.addAndGet(1L);
						continue;
					}
					// MAILBOX_ID is the source mailbox, and the Skipped marker wins over any
					// ERROR_MSG on the item.
					Map<String,Object> source = response.getSourceAsMap();
					source.put("MAILBOX_ID", mailboxId);
					source.put("TYPE", "item");
					if(skipped)
						source.put("ERROR_MSG","Skipped");
					else if(item.containsKey("ERROR_MSG"))
						source.put("ERROR_MSG", item.get("ERROR_MSG"));
					
					indexer1.indexDocument(new ESIndexer.Document("o365restoremailbox_" +  restoreId + "_"+ backupId, "_doc").setSource((HashMap<String, Object>) source));	
				} catch (Exception e) {
					LogWriter.office365.severe("MailboxRestoreThread.dumpDataIntoElasticsearch[" + restoreId + "]: Unable to dump item document - " + e + " - MAY BE due to unlicensing mailbox. documentID: " + documentId + " dataDocumentItemId: " + (item.containsKey("ITEM_ID") ? item.get("ITEM_ID") : "-") + " index name: " + indexName + " backupIdentifier: " + backupIdentifier + " " + ((item.containsKey("ERROR_MSG")) ? item.get("ERROR_MSG").toString() : skipped ? "skipped" : "success"));
					failedToDump.addAndGet(1L);
				}
			}
			indexer1.flush();
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Raises this thread's flag and keeps the message; with stopEntireRestore both go to the
	 * collector, along with doNotUpdateStepAndOperationInfo. Running loops stop at their next
	 * isForceTerminated check.
	 */
	public void terminate(boolean stopEntireRestore, String failureMessage, boolean doNotUpdateStepAndOperationInfo)
	{
		this.forceTerminate = true;
		this.failureMessage = failureMessage;
		if(stopEntireRestore) {
			restoreObj.setFailureMessage(failureMessage);
			restoreObj.terminate(doNotUpdateStepAndOperationInfo);
		}
	}

	/**
	 * The flag is set before terminating so updateInterruptedStatus keeps the step status and the
	 * restore index is kept.
	 */
	public void terminateFromAccountDeletion()
	{
		this.forceTerminatedDueToAccountDeletion = true;
		this.terminate(true, "Target account has been deleted from RecoveryManager Plus.", false);
	}

	public boolean isForceTerminated()
	{
		return forceTerminate || restoreObj.isForceTerminated();
	}
	
	/**
	 * Stops only this mailbox; the flag, set after terminate, switches the ES failure wording and
	 * keeps the operation registered in performRestore's finally.
	 */
	@Override
	public void terminateDueToUnlicensing() {
		terminate(false, "Mailbox has been unlicensed", false);
		terminateDueToUnlicensingFlag = true;
	}

	/**
	 * Stops the whole restore with no message and with step and operation updates suppressed here
	 * and in the collector; run's finally then leaves the backup object alone.
	 */
	@Override
	public void terminateDueToBackupScheduleDeletion() {
		this.terminateDueToBackupScheduleDeletionFlag = true;
		this.doNotUpdateStepAndOperationInfo.set(true);
		this.terminate(true, null, true);
	}

	/**
	 * The identifier must be an Integer; a non-null key cached in the collector for it spares the
	 * O365BackupUtil lookup across all mailboxes of the restore.
	 */
	public String getSecretKey(Object backupIdentifier) { 
		Long bid = new Long(((Integer) backupIdentifier).intValue());
		String secretKey = restoreObj.getSecretKey(bid);
		if(secretKey == null) {
			secretKey = O365BackupUtil.getSecretKey(bid);
			restoreObj.putSecretKey(bid, secretKey);
		}
		return secretKey;
	}

	public Long getRepositoryId() {
		return restoreObj.getRepositoryId();
	}

	/**
	 * Accepts an Integer or a Long path id, widening an Integer before delegating to the
	 * collector.
	 */
	public void connectToPath(Object opathId) throws Exception {
		Long pathId = (opathId instanceof Integer)? new Long(((Integer) opathId).intValue()) : (Long) opathId;
		restoreObj.connectToPath(pathId);
	}

	/**
	 * True when this thread or the collector suppresses updates; passed as the first argument of
	 * every updateSteps call.
	 */
	private boolean doNotUpdate(){
		return this.doNotUpdateStepAndOperationInfo.get() || restoreObj.doNotUpdate();
	}
}
