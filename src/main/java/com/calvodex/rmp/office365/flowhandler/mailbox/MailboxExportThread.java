/*
 * Exports one mailbox into one or more PST files, taking either of two routes chosen in run(). For
 * export jobs, export() lists folders from a stored backup, and exportFolders() and exportItems()
 * copy items page by page into matching PST folders. For backup jobs, backupToPst() syncs the live
 * folder list, saves a row per folder, queues one FolderExportThread per folder in parent-first
 * order, and waitForFoldersCompletion() runs them through a bounded pool. Both routes share the
 * lazily opened PST handle, currentPstName, the success and total counters (mirrored into the
 * job-wide ExportCollector), the terminate flag and errorMessage. When split PST is on,
 * checkPSTSize() polls the file size and createNewPSTFile() closes the current step and continues
 * in a fresh file; run()'s finally block then writes the final step status, unregisters the thread
 * and disconnects repositories.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.aspose.email.FolderInfo;
import com.aspose.email.PersonalStorage;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.export.pst.PSTExportUtil;
import com.calvodex.rmp.office365.flowhandler.export.ExportCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.DataMaskUtil.MaskObjectTypes;
import com.calvodex.rmp.util.ratelimiter.OperationsRateLimiter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles a single mailbox of a single export; run() is the entry point, and the
 * public methods near the end are the callbacks that folder tasks and the job use.
 */
public class MailboxExportThread implements Runnable,MailboxOperationThread{
	/**
	 * Stays null until run() looks up or registers the mailbox in MailboxManager.
	 */
	private Mailbox mailbox = null;
	private final Long exportId;
	private final Long backupId;
	/**
	 * Null when the constructor received no backup identifier; otherwise resolved to the
	 * identifier specific to this mailbox.
	 */
	private final Long backupIdentifier;
	private final Long repositoryId;
	private final JSONObject selectionInfo;
	/**
	 * Job-wide collector that supplies settings (split size, advanced search items, account
	 * details) and receives counts, errors and termination.
	 */
	public ExportCollector exportCollector;
	private final Long mailboxId;
	private final String mailboxUpn;
	private final String mailboxGuid;
	/**
	 * Base PST file name fixed at construction; initNextPst() derives the names of later split
	 * files from it.
	 */
	private final String pstName;
	/**
	 * Full path of the PST being written; getPst() and initNextPst() replace it with the file name
	 * that PSTExportUtil.getPST returns.
	 */
	public String currentPstName;
	/**
	 * Opened on first use by getPst() under the rateLimiter monitor, and disposed in initNextPst()
	 * and in run()'s finally block.
	 */
	private PersonalStorage pst;
	/**
	 * Id of the export step row currently being updated; createNewPSTFile() and the split branch
	 * of run() replace it with a new step.
	 */
	private Long uniqueId;
	/**
	 * Null means no failure has been recorded; setErrorMessage() is the only writer and also marks
	 * the thread as failed.
	 */
	private JSONArray errorMessage = null;
	/**
	 * Atomic so that additions through setTotalItemsCount add without lost updates when several
	 * threads call it.
	 */
	private final AtomicLong totalItems;
	private AtomicLong successfulItemsCount = new AtomicLong(0L);
	/**
	 * Set by terminate(); isForceTerminated() combines it with the collector's flag, and every
	 * loop here checks that before continuing.
	 */
	private boolean forceTerminate = false;
	private boolean terminateDueToUnlicensingFlag = false;
	private boolean terminateDueToBackupScheduleDeletionFlag = false;
	/**
	 * Set only by terminateDueToBackupScheduleDeletion(); doNotUpdate() passes it to every step
	 * and object update.
	 */
	private final AtomicBoolean doNotUpdateStepAndOperationInfo = new AtomicBoolean(false);
	private final String password;
	private final String exportDirectory;

	private boolean failed = false;
	/**
	 * Number of PST files used: backupToPst() counts the first file once, and each
	 * createNewPSTFile() adds one. The value appears in the final log line.
	 */
	private int splitPSTFileCount =0;
	Properties accountDetails;

	/**
	 * Built from itemsPerSecond when the instance is created, so changing the static later does
	 * not affect existing threads; getPst() also uses it as the lock object.
	 */
	public final OperationsRateLimiter rateLimiter = new OperationsRateLimiter(itemsPerSecond);
	public static int itemsPerSecond = 10;
	/**
	 * Sizes the folder thread pool and caps how many FolderExportThreads
	 * waitForFoldersCompletion() keeps running at once.
	 */
	public static int folderThreadsCount = 5;
	
	
	/**
	 * Per-mailbox data directory: the collector's backup data path, then a separator, then the
	 * mailbox GUID. exportItems() appends the folder unique id to it.
	 */
	public String getBackupDataPath(){
		return exportCollector.getBackupDataPath() + File.separator + mailboxGuid;
	}
	
	/**
	 * Caches secret keys per backup identifier, so O365BackupUtil is asked at most once for each
	 * identifier that has a key.
	 */
	private final Map<Long, String> bidVsSecretKey = new ConcurrentHashMap<Long, String>();
	
	/**
	 * Null keys are skipped because ConcurrentHashMap rejects null values; a missing key is
	 * therefore looked up again on the next call.
	 */
	private synchronized void putSecretKey(Long backupIdentifier, String secretKey){
		try {
			
			if(secretKey != null)
				bidVsSecretKey.put(backupIdentifier, secretKey);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in MailboxExportThread.putSecretKey() for backupIdentifier : "+backupIdentifier+" ex: "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Returns null when nothing is cached; the public getSecretKey(Object) then falls back to
	 * loading the key.
	 */
	private String getSecretKey(Long backupIdentifier){
		String secretKey = null;
		
		try {
			
			if(bidVsSecretKey.containsKey(backupIdentifier))
				secretKey =  bidVsSecretKey.get(backupIdentifier);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in MailboxExportThread.getSecretKey() for backupIdentifier : "+backupIdentifier+" ex: "+LogWriter.getStackTrace(ex));
		}

		return secretKey;
	}
	
	
	/**
	 * Evaluated on every call, so this thread always follows the collector's current split
	 * setting.
	 */
	public boolean isSplitPSTEnabled() {
		return exportCollector.splitPSTCheck();
	}
	
	//Variables for cache
	private final Map<Long,RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<Long,RepositoryManager>();
	/**
	 * Resolves ids and names from mailboxInfo, which may use either camelCase or upper-case keys,
	 * chooses the PST name, and prepares the output directory. On a retry it restores the success
	 * count, and it registers with the backup object when one exists.
	 */
	public MailboxExportThread(final Long exportId,final Long backupId,
			final Long backupIdentifier,final JSONObject mailboxInfo,
			final Date initiatedTime,final String exportDirectory,final String password,
			final ExportCollector exportCollector) throws Exception {
		this.exportId = exportId;
		this.backupId = backupId;
		this.repositoryId = O365BackupServer.getRepositoryId(backupId);
		this.selectionInfo = mailboxInfo;
		this.mailboxId = mailboxInfo.has("mailboxId") ? mailboxInfo.getLong("mailboxId") : mailboxInfo.getLong("MAILBOX_ID");
		// The identifier in mailboxInfo takes precedence over the one passed in; the explorer
		// server then maps it to the one for this mailbox and backup.
		this.backupIdentifier = backupIdentifier == null ? null : O365ExplorerServer.getMailboxSpecificBackupIdentifier(mailboxId, mailboxInfo.optLong("backupIdentifier", backupIdentifier), backupId);
		this.mailboxUpn = mailboxInfo.has("mailboxUpn") ? mailboxInfo.getString("mailboxUpn") : mailboxInfo.getString("UPN");
		this.mailboxGuid = MailboxManagerServer.getMailboxInfoFromId(this.mailboxId).getString("GUID");
		this.exportCollector = exportCollector;
		this.exportDirectory = exportDirectory;

		// An explicit non-empty PST_NAME wins. Otherwise the name is UPN, then an
		// "in_place_archive_" marker for archive mailboxes, then the backup id for archive tasks
		// or the initiated time in MMM_dd_yyyy_HH_mm_ss format. For example, UPN "user", archive
		// mailbox, archive task, backup 42 gives "user_in_place_archive_42.pst".
		if(mailboxInfo.has("PST_NAME") && !mailboxInfo.getString("PST_NAME").equals(""))
			this.pstName = mailboxInfo.getString("PST_NAME");
		else
			this.pstName = mailboxUpn+"_"+((mailboxInfo.getInt("MAILBOX_TYPE")==O365Constants.RecipientType.ArchiveMailbox.ordinal())?"in_place_archive_":"")+(exportCollector.isArchiveTask() ? backupId : new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.US).format(initiatedTime))+".pst";
		this.totalItems = mailboxInfo.has("totalItems") ? new AtomicLong(mailboxInfo.getLong("totalItems")) : new AtomicLong(0L);
		// A fresh run creates ExportJob-<job name>/<UPN> under the export directory; mkdirs
		// returns false when it already exists, which only skips the log. A retry reuses the
		// directory and resumes the success count instead of starting at zero.
		if(!exportCollector.isRetryBackup()) {
			boolean newExportDirectoryCreated = new File(this.exportDirectory+File.separator+"ExportJob-" + exportCollector.exportJobName + File.separator + mailboxUpn).mkdirs();
			if(newExportDirectoryCreated) {
				LogWriter.office365.info("Mailbox Export Folder structure created for the new export job.");
			}
		}
		else {
			successfulItemsCount = mailboxInfo.has("successfulItems") ? new AtomicLong(mailboxInfo.getLong("successfulItems")) : new AtomicLong(0L);
		}
		currentPstName = this.exportDirectory+File.separator + "ExportJob-" + exportCollector.exportJobName + File.separator +mailboxUpn+File.separator+ pstName;
		this.password = password;
		// Registration lets the backup object reach this thread, for example to terminate it on
		// schedule deletion. run()'s finally block removes it unless that deletion triggered the
		// termination.
		if(backupId != null && BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null)
			BackupCollectionManager.getCollectionManager().getBackupObject(backupId).registerRestoreOrExport(this);
		
		
		
		LogWriter.office365.info("MailboxExportThread created for exportId "+exportId+", mailbox "+mailboxId);
	}

	/**
	 * Opens the PST on first call and returns the cached handle afterwards. The second argument to
	 * getPST is true for archive tasks and retries, and the password is applied only when the file
	 * is opened. Holding the rateLimiter monitor keeps concurrent callers from opening two files.
	 */
	public PersonalStorage getPst(){
		LogWriter.office365.info("Inside MailboxExportThread->getPst()");
		PersonalStorage pst;
		synchronized(rateLimiter){
			if(this.pst == null){
				JSONObject result = PSTExportUtil.getPST(currentPstName,exportCollector.isArchiveTask() || exportCollector.isRetryBackup());
				this.pst = (PersonalStorage) result.get("pst");
				currentPstName = result.getString("fileName");
				if(password != null)
					PSTExportUtil.setPassword(this.pst,password);	
			}
			LogWriter.office365.info("MailboxExportThread->getPst() completed");
			pst = this.pst;
		}
		return pst;
		
	}

	/**
	 * Time of the last real size check; calls made sooner than checkFrequency after it return
	 * false without touching the file.
	 */
	private long lastCheckedTime = System.currentTimeMillis();
	/**
	 * Defaults to 3 minutes (180000 ms); checkPSTSize() lowers it to 40 seconds when the file is
	 * close to the limit and restores it once the limit is reached.
	 */
	private long checkFrequency = 3*60*1000;

	/**
	 * Returns true only when split is enabled, the polling interval has elapsed, the file has
	 * reached the split size, and the file exists. Free space is measured as a percentage of the
	 * limit. With a 1000 MB limit, an 850 MB file gives 15, so the interval drops to 40 s and the
	 * method returns false; 950 MB gives 5 and returns false; 1000 MB gives 0 and returns true.
	 * Any exception is logged and yields false.
	 */
	public boolean checkPSTSize(){
		try{
			if(!isSplitPSTEnabled() || System.currentTimeMillis()-lastCheckedTime <= checkFrequency)
				return false;
			
			LogWriter.office365.info("PST Export Stats: "+getSuccessfulItemsCount()+" / "+getTotalItemsCount());
			lastCheckedTime = System.currentTimeMillis();
			
			File pstFile = new File(currentPstName);
			double pstFileSizeChangePercentage = ((exportCollector.getSplitPSTSize() - pstFile.length()) / (double)(exportCollector.getSplitPSTSize()))*100.0;
			
			if(pstFileSizeChangePercentage > 10.0 && pstFileSizeChangePercentage <= 20.0){
				checkFrequency = 40*1000;
				return false;
			}

			// A percentage of zero or below means the file is at or over the limit; anything above
			// zero outside the 10–20 band just waits for the next interval.
			if(!(pstFileSizeChangePercentage <= 0.0))
				return false;
			
			checkFrequency = 3*60*1000;

			return pstFile.exists();
		}
		catch(Exception e){
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Closes the step for the current file (success unless an error was recorded) before
	 * initNextPst() swaps the file. This order matters because currentPstName and pstSize() must
	 * still describe the old file at that point. It then opens a new running step for the new file
	 * and points the export object at it.
	 */
	public void createNewPSTFile(){
		O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, (errorMessage==null ? 1 : 0), getSuccessfulItemsCount(),getTotalItemsCount(), errorMessage, false, new JSONArray().put("rmp.exchange.export.step_success").put(mailboxUpn).put(currentPstName.substring(currentPstName.lastIndexOf("\\")+1)).put(String.valueOf(pstSize())));
		LogWriter.office365.info("["+exportId+"] Export of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+currentPstName.substring(currentPstName.lastIndexOf("\\")+1)+" has finished Running.");
		initNextPst();
		uniqueId = O365ExportUtil.populateExportStep(doNotUpdate(),exportId,mailboxId, currentPstName.substring(currentPstName.lastIndexOf("\\")+1),getTotalItemsCount(), new JSONArray().put("rmp.exchange.export.step_exporting_mailbox").put(mailboxUpn).put(currentPstName.substring(currentPstName.lastIndexOf("\\")+1)).put(String.valueOf(pstSize())), -1, ExportCollector.StepConstents.EXPORT_MAILBOX.getvalue());
		O365ExportUtil.updateRMPO365ExportObjects(this.exportId,mailboxId,currentPstName.substring(currentPstName.lastIndexOf("\\")+1), -1,getTotalItemsCount(),getSuccessfulItemsCount());
		LogWriter.office365.info("["+exportId+"] Export of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to new PST file "+currentPstName.substring(currentPstName.lastIndexOf("\\")+1)+" has started Running");
		splitPSTFileCount++;
	}
	/**
	 * File.length() returns 0 for a file that does not exist, so this never throws for a missing
	 * PST.
	 */
	private long pstSize() {
		File currentPstFile = new File(currentPstName);
		return currentPstFile.length();
	}

	/**
	 * Disposes the current PST and asks getPST for a new file built from the base name. A base
	 * name with a "(" suffix is cut one character before it; for example, "user (1).pst" becomes
	 * "user.pst". The returned file name becomes currentPstName, and failures are only logged.
	 */
	private void initNextPst(){
		try{
			// With pst non-null, getPst() simply returns the cached handle, so this disposes the
			// file being replaced.
			if(pst != null)
				getPst().dispose();

			String pstFileName = pstName.contains("(") ? (pstName.substring(0,pstName.indexOf("(") - 1) + ".pst") : pstName; 

			JSONObject result = PSTExportUtil.getPST(exportDirectory + File.separator +"ExportJob-" + exportCollector.exportJobName + File.separator +mailboxUpn + File.separator + pstFileName,false);
			pst = (PersonalStorage) result.get("pst");
			currentPstName = result.getString("fileName");
			if(password != null)
				PSTExportUtil.setPassword(pst, password);
			
			LogWriter.office365.info("Created new PST");
		}
		catch(Exception e){
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The "e_" prefix is part of the identifier string returned to MailboxOperationThread callers.
	 */
	@Override
	public String getModifiedMailboxId() {
		return "e_"+mailboxId;
	}
	
	@Override
	public String getModifiedIdentifier() {
		return "e_"+exportId;
	}
	
	public Long getExportId() {
		return exportId;
	}
	
	public Long getMailboxId() {
		return mailboxId;
	}
	
	/**
	 * Records the step as queued (status 6), then running (-1), and updates the export object
	 * before any work starts. It then registers with the mailbox and takes the backup or export
	 * route. Whatever happens, the finally block closes the PST, settles the final status and
	 * unregisters.
	 */
	@Override
	public void run(){
		//populate_export_step() called
		uniqueId = O365ExportUtil.populateExportStep(doNotUpdate(),exportId,mailboxId, pstName,getTotalItemsCount(), new JSONArray().put("rmp.exchange.export.step_queued").put(mailboxUpn).put(pstName), 6, ExportCollector.StepConstents.EXPORT_MAILBOX.getvalue());
		//update_export_step() called
		O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, -1,getSuccessfulItemsCount(), null, errorMessage,true, new JSONArray().put("rmp.exchange.export.step_running").put(mailboxUpn).put(pstName));
		//RMPO365ExportObjects's stepId,status and message gets updated
		O365ExportUtil.updateRMPO365ExportObjects(this.exportId, mailboxId, pstName, -1, getTotalItemsCount(),getSuccessfulItemsCount());

		// The mailbox is registered on demand when the collection manager does not know it yet;
		// registerOperation is undone in finally unless unlicensing caused termination.
		mailbox = MailboxManager.getCollectionManager().getMailbox(mailboxId);
		try {
			if(mailbox == null){
				MailboxManager.getCollectionManager().registerMailbox(mailboxId);
				mailbox = MailboxManager.getCollectionManager().getMailbox(mailboxId);
			}
			mailbox.registerOperation(this);
			// For backup jobs a mailbox marked deleted fails immediately: the error is set first,
			// and the blank exception only jumps to finally.
			if(exportCollector.isBackupJob()){

				JSONObject mailboxInfo = MailboxManagerServer.getMailboxInfoFromId(mailboxId);
				if(mailboxInfo.getBoolean("IS_DELETED")){
					setErrorMessage(new JSONArray().put("rmp.exchange.common.mailbox_not_found"));
					throw new Exception();
				}
				backupToPst();
			}
			else 
				export();
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception in MailboxExportThread.run: "+LogWriter.getStackTrace(e));
		}
		finally{
			// Disposes only when a PST was actually opened, so a thread that failed before writing
			// creates no file here.
			if(pst != null)
				getPst().dispose();
			// Marks partial results as failures. For example, 90 successful of 100 total with no
			// earlier message yields "failed_some_export". It also catches terminations that set
			// failed without a message, such as schedule deletion.
			if(errorMessage==null && (isFailed() || getSuccessfulItemsCount() < getTotalItemsCount()))
				setErrorMessage(new JSONArray().put("rmp.exchange.export.failed_some_export"));
			
			
			// With split on, a success closes the last file's step, adds a summary step with
			// status 1, and marks the object successful; a failure closes the last step with
			// status 0.
			if (exportCollector.splitPSTCheck()){
				if (errorMessage == null) {
					O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, 1, getSuccessfulItemsCount(), getTotalItemsCount(), errorMessage, false, new JSONArray().put("rmp.exchange.export.step_success").put(mailboxUpn).put(currentPstName.substring(currentPstName.lastIndexOf("\\")+1)).put(String.valueOf(pstSize())));
					uniqueId = O365ExportUtil.populateExportStep(doNotUpdate(), exportId, mailboxId, currentPstName.substring(currentPstName.lastIndexOf("\\")+1), null, new JSONArray().put("rmp.exchange.export.split_pst_success").put(mailboxUpn), 1, ExportCollector.StepConstents.EXPORT_MAILBOX.getvalue());
					O365ExportUtil.updateExportStep(doNotUpdate(), uniqueId, 1, getSuccessfulItemsCount(), getTotalItemsCount(), errorMessage, false,null);
					O365ExportUtil.updateRMPO365ExportObjects( this.exportId,mailboxId,null,1,getTotalItemsCount(),getSuccessfulItemsCount());
				}else{
					O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, 0, getSuccessfulItemsCount(), getTotalItemsCount(), errorMessage, false, new JSONArray().put("rmp.exchange.export.step_failed").put(mailboxUpn).put(currentPstName.substring(currentPstName.lastIndexOf("\\")+1)).put(String.valueOf(pstSize())));
					O365ExportUtil.updateRMPO365ExportObjects( this.exportId,mailboxId,null,0,getTotalItemsCount(),getSuccessfulItemsCount());
				}
			}else{
				// Without split, one step covers the whole mailbox, so a single update sets status
				// 1 or 0 with the matching message.
				O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, (errorMessage==null ? 1 : 0), getSuccessfulItemsCount(), getTotalItemsCount(), errorMessage, false, (errorMessage==null) ? new JSONArray().put("rmp.exchange.export.step_success").put(mailboxUpn).put(pstName) : new JSONArray().put("rmp.exchange.export.step_failed").put(mailboxUpn).put(pstName));
				O365ExportUtil.updateRMPO365ExportObjects( this.exportId,mailboxId,null,(errorMessage==null ? 1 : 0),getTotalItemsCount(),getSuccessfulItemsCount());
			}
			
			// Saved folder details for this export and mailbox are removed only on a clean finish;
			// they are kept whenever an error was recorded.
			if(errorMessage==null){
				O365ExportUtil.removeSuccessfullFolderDetails(this.exportId, mailboxId);
			}
			// Skipped when schedule deletion terminated the thread.
			if(!terminateDueToBackupScheduleDeletionFlag && backupId != null && BackupCollectionManager.getCollectionManager().getBackupObject(backupId) != null)
				BackupCollectionManager.getCollectionManager().getBackupObject(backupId).deleteRestoreOrExport(this);
			// Skipped when unlicensing terminated the thread, and when the mailbox was never
			// obtained.
			if(!terminateDueToUnlicensingFlag && mailbox != null)
				mailbox.deleteOperation(this);
			
			// Only mailboxes without the failed flag count toward the collector's successful
			// mailboxes.
			if(!isFailed())
				exportCollector.setSuccessfulMailboxes();
			
			exportCollector.updateRunningOperationInfo();
			disconnectAllStorages();
		}
	}

	/**
	 * Exports the folders chosen in selectionInfo unless the selection is advanced-search only,
	 * then any folders held for this mailbox in the collector's advanced search items. Both passes
	 * feed exportFolders() with a null parent, so top-level folders go under the PST root.
	 */
	private void export() throws JSONException{
		if(isSplitPSTEnabled()) {
			LogWriter.office365.info("Export job["+exportId+"] of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] is SPLIT PST enabled.");
			LogWriter.office365.info("["+exportId+"] Exporting mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+currentPstName.substring(currentPstName.lastIndexOf("\\")+1)+" has started Running");
		}else {
			LogWriter.office365.info("["+exportId+"] Exporting mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+pstName+" has started Running");
		}
		if(isForceTerminated()) {
			LogWriter.office365.info("MailboxExportThread->export() isForceTerminated called!!!");
			return;
		}
		
		if(!selectionInfo.has("isAdvSearch")) {
			ArrayList<HashMap> backupFolders;
			// A "children" entry means a partial tree was selected, so the selection is passed as
			// a map to filter the folder list; otherwise every backed-up folder is listed.
			if(selectionInfo.has("children"))
				backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId,mailboxUpn,backupId,backupIdentifier,null,JSONObjectUtil.toHashMap(selectionInfo),null,null);
			else
				backupFolders = O365ExplorerServer.getMailBoxFolders(mailboxId,mailboxUpn,backupId,backupIdentifier,null,null,null,null);
			
			// An empty folder list is logged together with the selection to help diagnosis;
			// toString(1) can throw JSONException, hence the local try.
			if(backupFolders.size() == 0) {
				try {
					LogWriter.office365.info("mailboxId: "+mailboxId+", mailboxUpn: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+", backupId: "+backupId+", backupIdentifier: "+backupIdentifier+", selectionInfo:\n"+selectionInfo.toString(1));
				}
				catch(Exception e) {
					LogWriter.office365.severe(LogWriter.getStackTrace(e));
				}
			}
			
			//Pass the folders && backup details for export
			exportFolders(backupFolders,null);
		}
		
		// Advanced search items are keyed by the mailbox id as a string; exportItems() removes
		// each folder it handles from this set.
		if(exportCollector.getAdvancedSearchItems().has(mailboxId.toString())) {
			ArrayList<HashMap> backupFolders_advSearch = O365ExplorerServer.formFolderStructureForAdvancedSearch(mailboxId,mailboxUpn,backupId,backupIdentifier,null,exportCollector.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders"),null);
			if(backupFolders_advSearch.size() == 0) {
				try {
					LogWriter.office365.info("mailboxId: "+mailboxId+", mailboxUpn: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+", backupId: "+backupId+", backupIdentifier: "+backupIdentifier+", selectionInfoAdv:\n"+exportCollector.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").toString(1));
				}
				catch(Exception e) {
					LogWriter.office365.severe(LogWriter.getStackTrace(e));
				}
			}
			exportFolders(backupFolders_advSearch,null);
		}
		
		if(isSplitPSTEnabled()) {
			LogWriter.office365.info("["+exportId+"] Exporting mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+currentPstName.substring(currentPstName.lastIndexOf("\\")+1)+" has finished Running");
		}else {
			LogWriter.office365.info("["+exportId+"] Exporting mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+pstName+" has finished Running");
		}
	}

	/**
	 * Path stack of folder maps from the top-level folder down to the folder being exported, used
	 * in split mode to recreate the same path in a new PST file.
	 */
	public LinkedList<HashMap> mbxFolderSubFolderList = new LinkedList<HashMap>();
	public FolderInfo currentPSTFolder;
	public FolderInfo currentParentPSTFolder;
	public FolderInfo tempParentPSTFolder;
	/**
	 * Recursively mirrors the folder tree into the PST and exports items of non-empty folders. In
	 * split mode it keeps mbxFolderSubFolderList and currentParentPSTFolder in step with the
	 * recursion, so that a file switch inside exportItems() can rebuild the path. Any exception
	 * terminates this mailbox, and the whole export only for archive tasks.
	 */
	private void exportFolders(ArrayList<HashMap> folders,FolderInfo parentPSTFolder) {
		try {
			LogWriter.office365.info("MailboxExportThread->exportFolders() started!!!");
			if(isForceTerminated()) {
				LogWriter.office365.info("MailboxExportThread->exportFolders() isForceTerminated called!!!");
				return;
			}
			
			if(isSplitPSTEnabled()) {
				LogWriter.office365.info("MailboxExportThread->exportFolders() inside if folder size: "+folders.size());
				currentParentPSTFolder = parentPSTFolder;
				for(HashMap folder : folders) {
						// An empty path stack means a top-level folder, so it is created directly
						// under the PST root.
						if(mbxFolderSubFolderList.size() == 0) {
							currentParentPSTFolder = null;
						}
						currentPSTFolder = PSTExportUtil.getSubFolder(getPst(), currentParentPSTFolder, folder.get("name").toString(), folder.get("folderClass").toString());
				
					    
						// Folders with items are pushed before exportItems() runs, so a split
						// during the export recreates the path including this folder.
						if(Integer.parseInt(folder.get("totalItems").toString()) > 0) {
							LogWriter.office365.info("totalItems in folder > 0 ...");
							mbxFolderSubFolderList.add(folder);
							exportItems(folder,currentPSTFolder);		
						}
						
						if(folder.containsKey("children")) {
							LogWriter.office365.info("Current folder "+folder.get("name").toString() + " Path : "+currentPSTFolder.retrieveFullPath()+" has sub folders.");
							// When items were exported, the pushed entry is taken off and put
							// back, leaving the stack as it was; otherwise the folder is pushed
							// now so its children see it as parent. It is popped after the
							// recursion.
							if(Integer.parseInt(folder.get("totalItems").toString()) > 0)
								mbxFolderSubFolderList.add(mbxFolderSubFolderList.removeLast());
							else
								mbxFolderSubFolderList.add(folder);
							exportFolders((ArrayList)folder.get("children"),currentPSTFolder);
							mbxFolderSubFolderList.removeLast();
							FolderInfo tempFolder = null;
							FolderInfo parentFolder = null;
							

							// A split may have happened inside the children, so the parent is
							// looked up again in the current PST by walking the stack. The first
							// entry is found under the root folder by name, and each later entry
							// under the previous one.
							for (int index = 0; index <mbxFolderSubFolderList.size(); index++) {
							        if (index == 0) {
							        	tempFolder = getPst().getRootFolder().getSubFolder(mbxFolderSubFolderList.get(index).get("name").toString());
							        }
							        else {
							        	tempFolder = PSTExportUtil.getSubFolder(getPst(), parentFolder, mbxFolderSubFolderList.get(index).get("name").toString(), mbxFolderSubFolderList.get(index).get("folderClass").toString());
							        }
							        parentFolder = tempFolder;
							        currentParentPSTFolder = parentFolder;
							}
							
							

						}
						// Pops the folder if it is still the top entry, compared by identity; this
						// covers folders that had items but no children.
						if((mbxFolderSubFolderList.size() > 0) &&mbxFolderSubFolderList.get(mbxFolderSubFolderList.size() - 1) == folder)
							mbxFolderSubFolderList.removeLast();
				}
			}else {
				// Without split, the parent FolderInfo is passed straight down the recursion and
				// no path stack is needed.
				LogWriter.office365.info("MailboxExportThread->exportFolders() inside else folder size: "+folders.size());
				for(HashMap folder : folders) {
								LogWriter.office365.info("MailboxExportThread->exportFolders() inside get folder details");
								LogWriter.office365.info("Folder Details -> folder name: "+folder.get("name").toString()+" , folder class: "+folder.get("folderClass").toString()+" and folder item count: "+folder.get("totalItems").toString());
				                FolderInfo pstFolder = PSTExportUtil.getSubFolder(getPst(), parentPSTFolder, folder.get("name").toString(), folder.get("folderClass").toString());		
				                LogWriter.office365.info("After getting PSTExportUtil.getSubFolders");
				                if(Integer.parseInt(folder.get("totalItems").toString()) > 0)
									exportItems(folder,pstFolder);
								if(folder.containsKey("children"))
									exportFolders((ArrayList)folder.get("children"),pstFolder);	
				}	
			}
			
				LogWriter.office365.info("MailboxExportThread->exportFolders() completed!!!");
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception in MailboxExportThread.exportFolders: "+LogWriter.getStackTrace(e));
			terminate(exportCollector.isArchiveTask(),new JSONArray().put(ExportCollector.getErrorMessageFromException(e)), false);
		}
	}

	/**
	 * Builds the query for one folder, merges any advanced search selection, then reads the folder
	 * in pages of 100 and adds each page to the PST. The success count grows by how much the PST
	 * folder's content count increased. Failures terminate the mailbox, or the whole export when
	 * the repository cannot be read or addMessages reports an error.
	 */
	private void exportItems(HashMap folderDetails,FolderInfo pstFolder){
		try{
			JSONObject params = new JSONObject();
			params.put("mailboxUpn",mailboxUpn);
			params.put("mailboxId",mailboxId);
			params.put("backupId",backupId);
			params.put("backupIdentifier",backupIdentifier);
			params.put("parentId",folderDetails.get("folderId").toString());
			params.put("folderType",folderDetails.get("folderType"));
			params.put("forRestore",true);
			params.put("advancedSearch",false);//FOR ADVANCED SEARCH

			// The advanced search selection for this folder overrides the folder's own flags. For
			// example, selected [a,b,c] and unselected [b] gives selectedItems [a,c] with
			// isSelected false. The entry is then removed from the collector so export() does not
			// process this folder a second time.
			if(exportCollector.getAdvancedSearchFilter() != null && exportCollector.getAdvancedSearchItems().has(mailboxId.toString()) && 
					exportCollector.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").has(folderDetails.get("id").toString())) {
				JSONObject advancedSearchItems = exportCollector.getAdvancedSearchItems().getJSONObject(mailboxId.toString()).getJSONObject("folders").getJSONObject(folderDetails.get("id").toString());
				if(advancedSearchItems.has("selectedItems") && advancedSearchItems.has("unselectedItems")) {
					ArrayList<String> unselectedItems = JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems"));
					ArrayList<String> finalSelectedItems = new ArrayList<>();
					for(int i=0;i<advancedSearchItems.getJSONArray("selectedItems").length();i++) {
						String itemId = advancedSearchItems.getJSONArray("selectedItems").getString(i);
						if(!unselectedItems.contains(itemId))
							finalSelectedItems.add(itemId);
					}
					folderDetails.put("selectedItems", finalSelectedItems);
					folderDetails.put("isSelected", false);
				}
				else if(advancedSearchItems.has("selectedItems")) {
					folderDetails.put("selectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("selectedItems")));
					folderDetails.put("isSelected", false);
				}
				else if(advancedSearchItems.has("unselectedItems")) {
					folderDetails.put("unselectedItems", JSONArrayUtil.toArrayList(advancedSearchItems.getJSONArray("unselectedItems")));
					folderDetails.put("isSelected", true);
				}
				folderDetails.remove("isFullySelected");
				exportCollector.removeFromAdvancedSearchItems(mailboxId,folderDetails.get("id").toString());
			}
			
			// Folders that are not fully selected send exclusions when selected, or inclusions
			// when unselected. An unselected folder with no item list has nothing to export and
			// returns; a selected folder without exclusions exports everything.
			if(!folderDetails.containsKey("isFullySelected")){
				boolean isSelected = (Boolean)folderDetails.get("isSelected");

				if(isSelected && folderDetails.containsKey("unselectedItems"))
					params.put("unselectedItems",folderDetails.get("unselectedItems"));
				else if(!isSelected && folderDetails.containsKey("selectedItems"))
					params.put("selectedItems",folderDetails.get("selectedItems"));
				else if(!isSelected)
					return;
			}

		int pageNo=0;
		long remainingItems = 0;
		boolean remainingItemsSet = false;
		int retryDoWhile = 0;
		LogWriter.office365.info("MailboxExportThread.exportItems "+folderDetails.get("folderName")+" before do while");
		// A failed page increments the retry count and, through continue, goes straight to the
		// loop test without advancing pageNo, so the same page is tried again. The count is never
		// reset, so five failures in total end the loop.
		do{
				if(isForceTerminated())
					return;

				params.put("pageNo",pageNo);
				params.put("size",100);
				HashMap<String, Object> mailboxItems = (HashMap)O365ExplorerServer.getMailboxItems(params);
				int searchHitsSize = (Integer)mailboxItems.get("searchHitsSize");
				if((Boolean)mailboxItems.get("failed")){
					retryDoWhile++;
					continue;
				}
				// The folder total comes from the first successful page. For example, a total of
				// 250 gives pages of 100, 100 and 50, leaving 150, 50 and 0 remaining, and the
				// loop stops after page 2.
				if(remainingItems == 0){
					remainingItems = (Long)mailboxItems.get("total");
					remainingItemsSet = true;
					LogWriter.office365.info("Export Initiated: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+", "+folderDetails.get("folderName")+"["+folderDetails.get("folderUniqueId").toString()+"], "+remainingItems+" items.");
				}

				String backupDataPath = getBackupDataPath() + File.separator + folderDetails.get("folderUniqueId") + File.separator;
				ArrayList<HashMap> searchHits = (ArrayList)mailboxItems.get("searchHits");
				// Rewrites older items in place so that addMessages can find their files under
				// backupDataPath.
				checkAndUpdatePathForItems(searchHits, backupDataPath);
				// The content count before adding is the baseline for counting successes, since
				// addMessages returns only an error text.
				int prevCount = (int)pstFolder.getContentCount();

				LogWriter.office365.info("Full path of the current folder : "+pstFolder.retrieveFullPath());
				LogWriter.office365.info("Exporting "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+", "+folderDetails.get("folderName")+"["+folderDetails.get("folderUniqueId").toString()+"], "+searchHits.size());
				// This local errorMessage hides the field; a non-null value stops the whole export
				// below.
				String errorMessage = PSTExportUtil.addMessages(pstFolder, searchHits, backupDataPath, this);
				
				int oldPSTFolderCount = 0;
				// Splitting at page level happens only for the collector's esBackupToPST mode. The
				// old folder's count is saved before the switch, and the path stack is then
				// replayed in the new PST so that currentPSTFolder points to the same folder
				// there.
				if (exportCollector.esBackupToPST && isSplitPSTEnabled() && checkPSTSize()) {
					LogWriter.office365.info("Export from mailbox ES backup...");
					LogWriter.office365.info("Folder Level Name excluding root : "+ pstFolder.retrieveFullPath().substring(pstFolder.retrieveFullPath().indexOf("\\") + 1));
					LogWriter.office365.info("Current PST file size limit reached. Creating new PST file....");
					oldPSTFolderCount = (int) pstFolder.getContentCount();
					createNewPSTFile();
					LogWriter.office365.info("Creating the sub folder inside the newly created PST file....");
					FolderInfo tempFolder = null;
					FolderInfo parentFolder = null;
					
					for (int index = 0; index < mbxFolderSubFolderList.size(); index++) {
                        tempFolder = PSTExportUtil.getSubFolder(getPst(), parentFolder,
                                mbxFolderSubFolderList.get(index).get("name").toString(),
                                mbxFolderSubFolderList.get(index).get("folderClass").toString());

                        // Every entry except the last becomes currentParentPSTFolder; for the
                        // stack [Inbox, Sub], Inbox becomes the parent and Sub the current folder.
                        if (mbxFolderSubFolderList.size() > 1 && index < mbxFolderSubFolderList.size() - 1) {
                            currentParentPSTFolder = tempFolder;
                        }
                        parentFolder = tempFolder;
                    }
					currentPSTFolder = parentFolder;
				}

				if(errorMessage != null)
					terminate(true, new JSONArray().put(errorMessage),false);

				LogWriter.office365.info("Exporting "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+", "+folderDetails.get("folderName")+"["+folderDetails.get("folderUniqueId").toString()+"], "+searchHits.size()+" completed");

				// After a split, the count combines the old folder's final count with the new
				// folder's count. For example, prev 200, old 300 and new 0 give 100; without a
				// split, old is 0 and the same folder grows from 200 to 300, also giving 100.
				if (isSplitPSTEnabled()) {
					pstFolder = currentPSTFolder;
					setSuccessfulItemsCount((long) oldPSTFolderCount + (int) pstFolder.getContentCount() - prevCount);
				}
				else
					setSuccessfulItemsCount(pstFolder.getContentCount() - prevCount);
                updateRunningStatus();
				exportCollector.updateRunningOperationInfo();

				remainingItems-=searchHitsSize;
					pageNo++;
				}while(remainingItemsSet ? (remainingItems > 0 && retryDoWhile < 5) : retryDoWhile < 5);
			LogWriter.office365.info("MailboxExportThread.exportItems "+folderDetails.get("folderName")+" after do while");
			// A total that was never read, or items still unaccounted for, counts as a repository
			// failure and stops the entire export.
			if(!remainingItemsSet || remainingItems > 0)
				terminate(true, new JSONArray().put("rmp.exchange.es.failed_to_connect_to_repository"), false);
			}
		catch(Exception e){
			LogWriter.office365.severe("Exception in MailboxExportThread.exportItems: "+LogWriter.getStackTrace(e));
			terminate(exportCollector.isArchiveTask(),new JSONArray().put(ExportCollector.getErrorMessageFromException(e)), false);
		}
	}

	/**
	 * Items that lack PATH_ID are given the service path id, an OLD_FORMAT marker, and a file name
	 * prefixed with backupDataPath; for example, "x.eml" becomes backupDataPath + "x.eml". Items
	 * that already carry PATH_ID are left unchanged.
	 */
	private void checkAndUpdatePathForItems(ArrayList<HashMap> searchHits,String backupDataPath) {
		for(int i=0; i< searchHits.size();i++){
			HashMap mailboxItem = searchHits.get(i);

			if(!mailboxItem.containsKey("PATH_ID")){
				mailboxItem.put("PATH_ID",exportCollector.getServicePathId());
				mailboxItem.put("OLD_FORMAT",true);
				String fileName = mailboxItem.get("FILE_NAME").toString();
				mailboxItem.put("FILE_NAME", backupDataPath + fileName);
			}
		}
	}

	/**
	 * Backup-job route: reports queued while the mailbox is locked and proceeds when lockCheck()
	 * succeeds. It syncs the live folder roots, saves or reloads a folder row with its sync state,
	 * then queues and runs folder tasks. The mailbox lock is released in finally only if this
	 * thread holds it.
	 */
	private void backupToPst(){
		try{
			boolean wasLocked = false;
			if(mailbox.isLocked()){
				wasLocked = true;
				O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, 6, getSuccessfulItemsCount(), null, errorMessage, false, new JSONArray().put("rmp.exchange.export.step_queued").put(mailboxUpn).put(pstName));
				O365ExportUtil.updateRMPO365ExportObjects(this.exportId,mailboxId,null,6,null,getSuccessfulItemsCount());
			}
			// If the mailbox had been locked, the step goes back to running (-1) with a resumed
			// message once the lock check passes.
			if(mailbox.lockCheck()){
				if(wasLocked){
					O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, -1, getSuccessfulItemsCount(), null, errorMessage, false, new JSONArray().put("rmp.exchange.export.step_resumed").put(mailboxUpn).put(pstName));
					O365ExportUtil.updateRMPO365ExportObjects(this.exportId,mailboxId,null,-1,null,getSuccessfulItemsCount());
				}
				
				if (exportCollector.splitPSTCheck()) {
					LogWriter.office365.info("Export job["+exportId+"] of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] is SPLIT PST enabled.");
					splitPSTFileCount++;
				}
				LogWriter.office365.info("["+exportId+"] Backup of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+pstName+" has started Running");
				// Cloned so the per-mailbox keys added below do not change the collector's shared
				// account details.
				accountDetails =  (Properties) exportCollector.accountDetails.clone();
				long selectedMailboxId = (long)selectionInfo.get("MAILBOX_ID");
				accountDetails.put("MAILBOX_ID", selectedMailboxId);
				accountDetails.put("IS_DELETED", selectionInfo.get("IS_DELETED"));
				accountDetails.put("DISPLAY_NAME", selectionInfo.get("DISPLAY_NAME"));
				accountDetails.put("MAILBOX_TYPE", selectionInfo.get("MAILBOX_TYPE"));
				int mailboxType = Integer.parseInt(selectionInfo.get("MAILBOX_TYPE").toString());
				// Group mailboxes are accessed as their owner; any other mailbox uses its own UPN.
				String impersonationUsername = (mailboxType == O365Constants.RecipientType.GroupMailbox.ordinal())? MailboxManagerServer.getGroupMailboxOwner(mailboxId) : selectionInfo.get("UPN").toString();
				accountDetails.put("IMPERSONATION_USERNAME", impersonationUsername);
				accountDetails.put("BACKUP_MAILBOX_SMTP", selectionInfo.get("UPN").toString());
		
				HashMap folderRoots = ExchangeManagedNative.syncFolders(accountDetails, exportCollector.ewsUrl, exportCollector.o365AccountId, exportCollector.exchangeType, true,(Integer)accountDetails.get("MAILBOX_TYPE"));
				HashMap msgFolderRoot = (HashMap)folderRoots.get("MsgFolderRoot");
				HashMap recoverableItemsRoot = (HashMap)folderRoots.get("RecoverableItemsRoot");

				// Nothing is exported when the message root sync failed, and its error becomes
				// this mailbox's error. Recoverable items are added only when their sync
				// succeeded, after both lists are filtered by excludedFolderIds.
				if(!msgFolderRoot.containsKey("ERROR_MSG"))
				{
					ArrayList foldersList = (ArrayList) msgFolderRoot.get("FOLDERS_LIST");
					O365BackupUtil.removeFoldersFromList(foldersList,exportCollector.excludedFolderIds,false,0);
					if(!recoverableItemsRoot.containsKey("ERROR_MSG"))
					{
						ArrayList recoverableItemsRootFoldersList = (ArrayList) recoverableItemsRoot.get("FOLDERS_LIST");
						O365BackupUtil.removeFoldersFromList(recoverableItemsRootFoldersList,exportCollector.excludedFolderIds,false,1);
						foldersList.addAll(recoverableItemsRootFoldersList);
					}

					for(int i=0;i<foldersList.size();i++)
					{
						HashMap folderInfo = (HashMap) foldersList.get(i);

						// Folders marked toRemove by the filter are skipped, as are folders of
						// class IPF.SkypeTeams.Message.
						if(!folderInfo.containsKey("toRemove"))
						{
							String syncState = null;
							String folderId = folderInfo.get("FOLDER_ID").toString();
							String parentFolderId = folderInfo.get("PARENT_FOLDER_ID").toString();
							String folderName = folderInfo.get("DISPLAY_NAME").toString();

							DataObject folderDobj = O365ExportUtil.getFolderDetails(folderId,exportId,mailboxId);
							Row row = null;

							if(!(folderInfo != null && (folderInfo.get("FOLDER_CLASS").toString()).equalsIgnoreCase("IPF.SkypeTeams.Message")))
							{
								// An existing row supplies the saved SYNC_STATE; otherwise a new
								// row is persisted and the folder starts with a null sync state.
								if(folderDobj != null && !folderDobj.isEmpty()){
									row = folderDobj.getFirstRow("RMPO365ExportMailboxFolders");
									syncState = row.get("SYNC_STATE") == null ? null : row.get("SYNC_STATE").toString();
								}
								else{
									row = new Row("RMPO365ExportMailboxFolders");
									row.set("EXPORT_IDENTIFIER", exportId);
									row.set("MAILBOX_ID", mailboxId);
									row.set("FOLDER_ID", folderId);
									row.set("PARENT_FOLDER_ID", parentFolderId);
									row.set("FOLDER_CLASS", folderInfo.get("FOLDER_CLASS").toString());
									row.set("DISPLAY_NAME", folderName);
									folderDobj.addRow(row);
									CommonUtil.getPersistence().add(folderDobj);
								}
								folderInfo.put("SYNC_STATE", syncState);
								// These two maps are the input for addToFoldersToBeBackedUp(),
								// which drains them.
								idParentIdMap.put(folderId, parentFolderId);
								idFolderInfoMap.put(folderId, folderInfo);				
							}
						}
					}
	
					// A null parent makes the method find the root ids and queue the whole tree
					// parent-first.
					addToFoldersToBeBackedUp(null,null);

							waitForFoldersCompletion();
				}
				else{
					setErrorMessage(new JSONArray().put(msgFolderRoot.get("ERROR_MSG").toString()));
				}
			}
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception in MailboxExportThread.backupToPst: "+LogWriter.getStackTrace(e));
		}
		finally{
			// The lock is released only when held by this thread, since the lock check may not
			// have acquired it.
			if(mailbox.lock.isHeldByCurrentThread())
				mailbox.lockRelease();
			if (exportCollector.splitPSTCheck()) {
				LogWriter.office365.info("["+exportId+"] Export of mailbox backup: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to multiple PST files ("+splitPSTFileCount+" file[s]) has finished Running.");
            }else {
          	  LogWriter.office365.info("["+exportId+"] Export of mailbox: "+DataMaskUtil.maskData(mailboxUpn,MaskObjectTypes.MAIL.ordinal())+" ["+mailboxId+"] to "+pstName+" has finished Running");
            }
		}
	}

	/**
	 * Folder id to folder info for folders not yet queued; addToFoldersToBeBackedUp() removes each
	 * entry as it queues it.
	 */
	private final HashMap<String,HashMap> idFolderInfoMap = new HashMap<String,HashMap>();
	private final HashMap<String,String> idParentIdMap = new HashMap<String, String>();
	private final LinkedList<FolderExportThread> foldersToBeBackedUp = new LinkedList<FolderExportThread>();
	/**
	 * Tasks already handed to the pool; waitForFoldersCompletion() removes them once their
	 * completed flag is set.
	 */
	private final ArrayList<FolderExportThread> runningFolders = new ArrayList<FolderExportThread>();
	
	// Folder Threads configured
	private final FolderThreadPool folderThreadPool = new FolderThreadPool(folderThreadsCount);

	/**
	 * With a null parentId, the roots are parent ids that are not themselves children. For {A→R,
	 * B→A}, only R qualifies, because A's own parent is R. From R, A is queued with PARENTS [A],
	 * then B with [A,B]. R has no folder info, so it creates no task. Children are queued after
	 * their parent.
	 */
	private void addToFoldersToBeBackedUp(String parentId,ArrayList<HashMap> parents){
		try{
			if(isForceTerminated())
			{
				LogWriter.office365.info("MailboxFolderExportThread.addFoldersToBeBackedUp force terminate called");
				return;
			}

			if(parentId == null){
				ArrayList<String> rootFolder = new ArrayList<String>();
				for(String parent : idParentIdMap.values()){
					if(idParentIdMap.get(parent) == null && !rootFolder.contains(parent))
						rootFolder.add(parent);
				}
				for(String rootFolderId : rootFolder){
					addToFoldersToBeBackedUp(rootFolderId,new ArrayList<HashMap>());
				}
				idParentIdMap.clear();
				return;
			}

			// Removing the entry ensures each folder is queued at most once.
			HashMap parentFolder = idFolderInfoMap.remove(parentId);
			if(parentFolder != null){
				if(isForceTerminated())
					return;
				// The list is copied so sibling folders do not share and extend the same parents
				// list.
				parents = new ArrayList<HashMap>(parents);
				parents.add(parentFolder);
				parentFolder.put("PARENTS",parents);

				FolderExportThread folderExportThread = new FolderExportThread(this,parentFolder);
				foldersToBeBackedUp.add(folderExportThread);
			}
			ArrayList<String> childrenFolders = new ArrayList<String>();
			for(HashMap folderInfo : idFolderInfoMap.values()){
				if(folderInfo.get("PARENT_FOLDER_ID").toString().equals(parentId)){
					childrenFolders.add(folderInfo.get("FOLDER_ID").toString());
				}
			}
			for(String childFolderId : childrenFolders){
				addToFoldersToBeBackedUp(childFolderId,parents);
			}
		}
		catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxExportThread.exportFolders1: "+LogWriter.getStackTrace(e));
			terminate(false,new JSONArray().put(ExportCollector.getErrorMessageFromException(e)), false);
		}
	}

	/**
	 * Polls every 3 seconds: it drops completed tasks, switches files when the PST is full, starts
	 * queued tasks up to folderThreadsCount, and updates the step. It returns once nothing is
	 * running. Queued tasks are started before that check, so work is left unstarted only after a
	 * force terminate.
	 */
	private void waitForFoldersCompletion(){
		try{
			while(true){
				if(runningFolders.size() > 0){
					ArrayList<FolderExportThread> completedFolders = new ArrayList<FolderExportThread>();
					for(FolderExportThread runningFolder : runningFolders){
						if(runningFolder.completed)
							completedFolders.add(runningFolder);
					}
					runningFolders.removeAll(completedFolders);
				}
				// On a split, all running tasks are told to stop, then polled every 5 seconds
				// until each reports completed. Each one is requeued at the front as a new
				// FolderExportThread built from the old one, and only then is the new file opened.
				if(isSplitPSTEnabled() && checkPSTSize()) {
					LogWriter.office365.info("PST file size exceeded. New PST file will be created.");
					for(FolderExportThread runningFolder : runningFolders) {
						runningFolder.forceTerminate = true;
					}
					while(runningFolders.size() > 0) {
						try{Thread.sleep(5*1000);}catch(Exception e){}
						ArrayList<FolderExportThread> partiallyCompletedFolders = new ArrayList<FolderExportThread>();
						for(FolderExportThread runningFolder : runningFolders){
							if(runningFolder.completed) {
								partiallyCompletedFolders.add(runningFolder);
							}
						}
						for(FolderExportThread partiallyCompletedFolder : partiallyCompletedFolders) {
							runningFolders.remove(partiallyCompletedFolder);
							foldersToBeBackedUp.add(0, new FolderExportThread(partiallyCompletedFolder));
						}
					}
					createNewPSTFile();
				}
				if(!isForceTerminated() && foldersToBeBackedUp.size() > 0){
					ArrayList<FolderExportThread> foldersStarted = new ArrayList<FolderExportThread>();
					// Starts tasks in queue order until the running list reaches the cap.
					for(FolderExportThread folderToBeBackedUp : foldersToBeBackedUp){
						if(runningFolders.size() == folderThreadsCount)
							break;

						folderThreadPool.runTask(folderToBeBackedUp);
						runningFolders.add(folderToBeBackedUp);
						foldersStarted.add(folderToBeBackedUp);
					}
					foldersToBeBackedUp.removeAll(foldersStarted);
				}

				updateRunningStatus();

				if(runningFolders.size() == 0)
					break;
				
				try{Thread.sleep(3*1000);}catch(Exception e){}
			}
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception in MailboxExportThread.waitForFoldersCompletion: "+LogWriter.getStackTrace(e));
		}
		finally{
			// The pool is shut down on every exit, including after exceptions.
			updateRunningStatus();
			folderThreadPool.shutDown();
			LogWriter.office365.info("MailboxExportThread->waitForFoldersCompletion() finally block!!!");
        }
	}
	
	/**
	 * Writes a running (-1) step. The total is included only for backup jobs, and in split mode
	 * the message names the current file and its size.
	 */
	public void updateRunningStatus() {
		O365ExportUtil.updateExportStep(doNotUpdate(),uniqueId, -1, getSuccessfulItemsCount(), (exportCollector.isBackupJob() ? getTotalItemsCount() : null), errorMessage, false, (exportCollector.splitPSTCheck()) ? (new JSONArray().put("rmp.exchange.export.step_exporting_mailbox").put(mailboxUpn).put(currentPstName.substring(currentPstName.lastIndexOf("\\")+1)).put(String.valueOf(pstSize())))  : (new JSONArray().put("rmp.exchange.export.step_exporting_mailbox").put(mailboxUpn).put(pstName)));
		if(exportCollector.isBackupJob())
			O365ExportUtil.updateRMPO365ExportObjects( this.exportId,mailboxId,null,-1,getTotalItemsCount(),getSuccessfulItemsCount());

	}

	/**
	 * Adds the delta rather than setting it; for example, a page that grew a folder from 200 to
	 * 300 items adds 100 both here and in the collector.
	 */
	public void setSuccessfulItemsCount(Long count) {
		successfulItemsCount.addAndGet(count);
		exportCollector.setSuccessfulItemsCount(count);
	}
	public Long getSuccessfulItemsCount() {
		return successfulItemsCount.get();
	}
	/**
	 * Also adds rather than sets, both here and in the collector.
	 */
	public void setTotalItemsCount(int count){
		totalItems.addAndGet(count);
		exportCollector.setTotalItemsCount(new Long(count));
	}
	public Long getTotalItemsCount(){
		return totalItems.get();
	}
	/**
	 * Always stops this mailbox and marks it failed, even when failureMessage is null. With
	 * stopEntireExport, the message and the termination are also passed to the collector.
	 */
	public void terminate(boolean stopEntireExport,JSONArray failureMessage, boolean doNotUpdateStepAndOperationInfo) {
		forceTerminate = true;
		setErrorMessage(failureMessage);
		if(stopEntireExport){
			exportCollector.setErrorMessage(failureMessage);
			exportCollector.terminate(doNotUpdateStepAndOperationInfo);
		}
	}
	/**
	 * True as well when the collector itself was terminated, so job-wide stops reach every
	 * mailbox.
	 */
	boolean isForceTerminated(){
		return forceTerminate || exportCollector.isForceTerminated();
	}
	/**
	 * Stops only this mailbox; the flag makes run() skip mailbox.deleteOperation.
	 */
	@Override
	public void terminateDueToUnlicensing() {
		terminateDueToUnlicensingFlag = true;
		terminate(false,new JSONArray().put("rmp.exchange.common.mailbox_unlicense"), false);
	}
	/**
	 * Suppresses further step updates, stops the whole export without a message, and makes run()
	 * skip deregistering from the backup object.
	 */
	@Override
	public void terminateDueToBackupScheduleDeletion() {
		terminateDueToBackupScheduleDeletionFlag = true;
		doNotUpdateStepAndOperationInfo.set(true);
		terminate(true,null, true);
	}
	
	private boolean doNotUpdate(){
		return doNotUpdateStepAndOperationInfo.get() || exportCollector.doNotUpdate();
	}
	
	private void setFailed(){
		failed = true;
	}
	private boolean isFailed(){
		return failed;
	}
	
	/**
	 * Marks the thread failed even when message is null; run() then turns such a null into a
	 * "failed_some_export" message.
	 */
	private void setErrorMessage(JSONArray message){
		errorMessage = message;
		setFailed();
	}
	
/**
 * Expects an Integer identifier and widens it to Long. On a cache miss it loads the key from
 * O365BackupUtil and caches it when non-null.
 */
public String getSecretKey(Object backupIdentifier){
	
	Long bid = new Long(((Integer) backupIdentifier).intValue());
	
	String secretKey = getSecretKey(bid);
	
	if(secretKey == null){
		secretKey = O365BackupUtil.getSecretKey(bid);
		putSecretKey(bid,secretKey);
	}
	return secretKey;
}

public Long getRepositoryId() {
	
	return repositoryId;
}



/**
 * Accepts an Integer or Long path id and connects at most once per id. A failed connection throws
 * with the storage message and caches nothing, so the next call tries again.
 */
public void connectToPath(Object pathIdObject) throws Exception {
	
	Long pathId = pathIdObject instanceof Integer ? new Long(((Integer) pathIdObject).intValue()) : (Long)pathIdObject;
	if(!pathIdVsRepositoryObj.containsKey(pathId)){
		JSONObject repositoryDetails = O365BackupServer.getRepositoryDetails(backupId);
		RepositoryManager repositoryManager = new RepositoryManager(repositoryDetails.getLong("REPOSITORY_ID"), repositoryDetails.getInt("REPOSITORY_TYPE"), pathId);
		JSONObject storageStatus = repositoryManager.connectToStorage();
		if(!storageStatus.getBoolean("status"))
			throw new Exception(storageStatus.getString("message"));
		pathIdVsRepositoryObj.put(pathId, repositoryManager);
	}
}

/**
 * Disconnects every storage connected through connectToPath(); the map itself is left as it is.
 */
private void disconnectAllStorages(){
	
	Iterator pathIds = pathIdVsRepositoryObj.keySet().iterator();
	
	RepositoryManager repositoryObj = null;
	while(pathIds.hasNext()){
		repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
		repositoryObj.disconnectStorage();
	}
}

}
