/*
 * Moves Azure AD full backups between live Elasticsearch indices and zipped snapshot archives, and
 * applies the live and archive retention periods per tenant. startArchive picks the completed full
 * or initial backup with the second-highest FULLBACKUP_ID; doArchive snapshots its object and
 * relations indices, zips each snapshot and moves it into the tenant's archive repository; then
 * the two retention handlers remove what has aged out. archiveRestore reverses this by copying the
 * zips back, unzipping them and restoring the snapshots, and moveBackupToLive and
 * moveBackupToArchive re-sort backups after the live period changes. The archive and restore paths
 * lock ARCHIVE_LOCK and share the static esRepoPath and archiveFileSize plus the archivePath
 * field, which the remote-repository variants read only after doArchive or archiveRestore has set
 * it. The static query methods build totals and table rows for the archive view.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationStatus;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.ArchiveConstants.ArchiveModule;
import com.calvodex.rmp.constants.ArchiveConstants.FullbackupStatus;
import com.calvodex.rmp.constants.ArchiveConstants.Status;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a Runnable so one tenant's archive pass can go on its own thread; run simply delegates
 * to startArchive. Most instance methods use the tenantId field, so an instance made with the
 * no-argument constructor keeps tenantId at 0 until moveBackupToLive assigns it.
 */
public class AzureBackupArchive extends BackupArchive implements Runnable {

	/**
	 * Tenant whose backups are archived or restored; it goes into every index name, zip file name
	 * and repository lookup, and moveBackupToLive overwrites it per row before calling
	 * archiveRestore.
	 */
	private long tenantId;
	/**
	 * Static, so every instance shares the snapshot working folder last chosen: the local archive
	 * directory or the shared snapshot path from system params, set again at the start of each
	 * archive or restore branch.
	 */
	private static String esRepoPath;
	/**
	 * Tenant archive folder, the archive repository root followed by RMPArchiveFiles and Azure_AD;
	 * doArchive and archiveRestore set it, and the remote-repository variants rely on that value
	 * being set first.
	 */
	private String archivePath;
	/**
	 * Running total in bytes of the zips moved for the current archive. Being static, it is shared
	 * across all instances and reset by doArchive and clearArchiveFileSize.
	 */
	private static long archiveFileSize;

	public AzureBackupArchive() {

	}

	/**
	 * Unboxes the argument into the primitive field, so passing null throws NullPointerException.
	 */
	public AzureBackupArchive(Long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public void run() {
		startArchive();
	}

	/**
	 * Resets the static total, so the reset affects every instance and any archive pass in
	 * progress.
	 */
	public void clearArchiveFileSize(){
		archiveFileSize = 0;
	}

	/**
	 * Archives one backup per call and keeps the newest completed full or initial backup live by
	 * skipping it, then runs live and archive retention for the tenant.
	 */
	public void startArchive() {
		logger.info("Azure startArchive() called for tenant : " + tenantId);
		// While data migration of archives is running, nothing is archived and retention is not
		// applied on this call.
		if (DataMigration.archiveMigrationStatus == ArchiveConstants.DataMigrationStatus.Running.ordinal()) {
			return;
		}
		String backupTable = "AzureFullbackupInfo";
		String operationsTable = "AzureOperations";
		SelectQuery query = new SelectQueryImpl(Table.getTable(backupTable));
		Join join = new Join(backupTable, operationsTable, new String[] { "OPERATION_ID" },
				new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
		query.addJoin(join);
		// Restricts to this tenant's full or initial backups whose operation finished as
		// completed, completed with warnings or completed for rollback.
		Criteria tenantCriteria = new Criteria(Column.getColumn(backupTable, "DOMAIN_ID"), tenantId, QueryConstants.EQUAL);
		Criteria backupTypeCriteria = new Criteria(Column.getColumn(backupTable, "BACKUP_TYPE"), AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(backupTable, "BACKUP_TYPE"), AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
		Criteria statusCriteria = new Criteria(Column.getColumn(operationsTable, "STATUS"), AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(operationsTable, "STATUS"), AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), QueryConstants.EQUAL))
				.or(new Criteria(Column.getColumn(operationsTable, "STATUS"), AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), QueryConstants.EQUAL));
		// Sorting FULLBACKUP_ID descending puts the highest id first, so the row skipped below is
		// the one with the highest id and the next row is the archive candidate.
		query.addSortColumn(new SortColumn(backupTable, "FULLBACKUP_ID", false));
		query.addSelectColumn(Column.getColumn(backupTable, "*"));
		query.setCriteria(tenantCriteria.and(backupTypeCriteria).and(statusCriteria));
		DataObject dataObject;
		try {
			dataObject = DataAccess.get(query);
			Iterator backupIter = dataObject.getRows(backupTable);
			// Discards the first row. With no matching rows this next() throws
			// NoSuchElementException, which the catch below logs; with exactly one row the else
			// branch logs that too few backups exist.
			backupIter.next();
			if (backupIter.hasNext()) {
				Row backupRow = (Row) backupIter.next();
				Long fullBackupId = (Long) backupRow.get("FULLBACKUP_ID");
				// The true flag makes doArchive send a failure notification; retention runs after
				// the archive attempt whether or not it succeeded.
				doArchive(fullBackupId, true);
				LogWriter.azure.info("this is full backup... going for retention handling");
				liveRetentionHandler(tenantId);
				archiveRetentionHandler(tenantId);
			} else
				logger.info("Less then 2 successfull backups only available, so archive not gonna happen");
		} catch (Exception e) {
			logger.severe("Exception in AzureBackupArchive.startArchive(), Exception : " + e);
		}
	}

	/**
	 * Snapshots the two indices of one full backup, zips and moves each snapshot into the archive
	 * repository, and records the outcome with updateArchiveInfo. With toSendMail set, a snapshot
	 * failure or exception triggers an archive notification for the tenant.
	 */
	public void doArchive(Long fullBackupId, boolean toSendMail) {

		// Serialises every archive and restore on the shared lock, because all of them use the
		// same snapshot folder and static fields. The nested lock in doArchiveForRemoteRepo is
		// taken by the same thread, and Java monitors are reentrant, so it does not block.
		synchronized(ARCHIVE_LOCK){
			try {
				boolean snapshotStatus = true;
				int backupStatus = 0;
				logger.info("Archiving started with fullBackupId : " + fullBackupId);
				// Cleared here because the total is static and would otherwise carry over bytes
				// from an earlier archive.
				archiveFileSize = 0;
				// The two index names pair by position with the two zip names below: element 0 is
				// the object data and element 1 the relations data, and the loop reads both lists
				// with the same i.
				ArrayList<String> indexName = new ArrayList<>();
				indexName.add("azureobjbackupdata_" + tenantId +"_"+ fullBackupId);
				indexName.add("azurerelationsbackupdata_" + tenantId +"_"+ fullBackupId);
				ArrayList<String> archiveFileName = new ArrayList<>();
				archiveFileName.add("azure_archive_obj_" + tenantId + "_" + fullBackupId + ".zip");
				archiveFileName.add("azure_archive_rtn_" + tenantId + "_" + fullBackupId + ".zip");
				// Archive repository configured for the tenant; its details decide whether the
				// path comes from the Elasticsearch storage data path or from REPOSITORY_PATH.
				Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				String archiveName = "azure_archive_" + tenantId + "_" + fullBackupId;
				Hashtable archiveRepoDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
				String archiveRepoPath = null;
				// Repositories flagged as Elasticsearch storage keep their folder in the first
				// entry of their data paths, others in REPOSITORY_PATH.
				if ((boolean) archiveRepoDetails.get("IS_ES_STORAGE")) {
					JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
					archiveRepoPath = repoDetails.getString("DATA_PATH");
				} else {
					archiveRepoPath = archiveRepoDetails.get("REPOSITORY_PATH").toString();
				}
				// Strips one trailing separator so the join below does not double it, for example
				// /data/repo/ becomes /data/repo and archivePath becomes
				// /data/repo/RMPArchiveFiles/Azure_AD.
				if (archiveRepoPath.endsWith(File.separator))
					archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
				archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Azure_AD";

				// Uses the local archive directory when integrated with ADMP or when no remote
				// node is configured; otherwise the snapshot must go through a shared repository
				// that the remote node can also reach.
				if (GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {

					esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
					File repoPathFolder = new File(esRepoPath);
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300,false);

					int i = 0;
					// Stops at the first failure, including a failed cleanup, because
					// snapshotStatus is reassigned from deleteSnapshotFiles after each index.
					while (indexName.size() > i && snapshotStatus) {
						logger.info("Taking snapshot of index : " + indexName.get(i));
						snapshotStatus = createSnapshot(restHighLevelClient, indexName.get(i), "RMPArchiveRepository", 0);
						if (snapshotStatus) {
							zipSnapshot(archiveFileName.get(i), esRepoPath, esRepoPath);
							// Adds the byte count returned by the move to the running total, so
							// after both indices it holds the combined zip size recorded as the
							// archived size.
							archiveFileSize = archiveFileSize + BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName.get(i), esRepoPath, archivePath, archiveRepoDetails, false);
							// The snapshot folder is emptied before the next index is snapshotted,
							// so each zip holds only one index's snapshot; a false return ends the
							// loop and marks the archive as failed.
							snapshotStatus = deleteSnapshotFiles(repoPathFolder, true,tenantId);
							i++;
						} else {
							logger.info("Es Archive Snapshot failed for index : " + indexName.get(i));
							// On failure the partial snapshot is cleared and any zip already moved
							// for the first index is removed, so a failed archive leaves no half
							// set of files, and the size is reset to 0.
							deleteSnapshotFiles(repoPathFolder, true,tenantId);
							BackupArchiveUtil.deleteArchivedFiles(archivePath, archiveFileName);
							archiveFileSize = 0;
							break;
						}
					}
				}
				else {
					logger.info("Remote Repository configured !!");
					snapshotStatus = doArchiveForRemoteRepo(tenantId, indexName, archiveFileName, archiveRepositoryId);
				}
				// Stats endpoint over both live indices; getEsIndexSize uses it to record the live
				// size of the backup alongside the archived size.
				String endPoint = "azureobjbackupdata_" + tenantId +"_"+ fullBackupId+","+"azurerelationsbackupdata_" + tenantId +"_"+ fullBackupId + "/_stats";
				int archiveStatus;
				if (snapshotStatus) {
					archiveStatus = Status.Success.ordinal();
					// ORs the Archived flag into the current live status of the backup, keeping
					// the other flags; on failure backupStatus stays 0.
					backupStatus = getBackupLiveStatus(fullBackupId, true) | FullbackupStatus.Archived.getId();
					logger.info("Archiving Success for FullBackup Id : " + fullBackupId);
				} else {
					// A failed snapshot still writes an archive record, with status
					// ESSnapshotFailed and the reset size, so the attempt is visible in the
					// archive table.
					archiveStatus = Status.ESSnapshotFailed.ordinal();
					if (toSendMail)
						NotificationAPI.notifyArchive(tenantId, true, Status.ESSnapshotFailed, null);
					logger.info("Archiving Failed !!!  for for FullBackup Id : " + fullBackupId);
				}
				// The name written here has no extension; the zip files on disk add _obj or _rtn
				// and .zip to the same tenant and backup ids.
				updateArchiveInfo(ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, archiveName, OperationType.BackupArchive.ordinal(), backupStatus, archiveStatus, archiveFileSize, getEsIndexSize(endPoint));
			} catch (Exception ex) {
				if (toSendMail) {
					NotificationAPI.notifyArchive(tenantId, true, Status.ExceptionCaught, null);
				}

				logger.severe("Exception while Archiving in AzureBackupArchive.doArchive() , Exception : " + LogWriter.getStackTrace(ex));
			}


		}
	}

	/**
	 * Restores an archived backup back into live indices. Returns 0 on success, 1 when not every
	 * index was restored, 2 when the archive file is missing and 3 on any other exception; each
	 * return except 1 also writes an audit entry, and every outcome updates the archive record.
	 */
	public synchronized int archiveRestore(String initiator,Long fullBackupId) {
		// Held inside the method's own lock on this, so restores on one instance and all archive
		// work across instances are serialised.
		synchronized(ARCHIVE_LOCK) {
			boolean restoreStatus = true;
			logger.info("Azure Archive Restore started for FullBackup Id : " + fullBackupId);
			Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
			Hashtable repositoryDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
			String archiveRepoPath;
			if ((boolean) repositoryDetails.get("IS_ES_STORAGE")) {
				JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
				archiveRepoPath = repoDetails.getString("DATA_PATH");
			} else {
				archiveRepoPath = repositoryDetails.get("REPOSITORY_PATH").toString();
			}
			if (archiveRepoPath.endsWith(File.separator))
				archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
			archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Azure_AD";
			ArrayList<String> backupIndexes = new ArrayList<>();
			backupIndexes.add("azureobjbackupdata_" + tenantId +"_"+ fullBackupId);
			backupIndexes.add("azurerelationsbackupdata_" + tenantId +"_"+ fullBackupId);
			ArrayList<String> archiveFileName = new ArrayList<>();
			archiveFileName.add("azure_archive_obj_" + tenantId + "_" + fullBackupId + ".zip");
			archiveFileName.add("azure_archive_rtn_" + tenantId + "_" + fullBackupId + ".zip");
			JSONArray successFullRestores = new JSONArray();
			File repoPathFolder = null;
			try {
				// Same local-or-remote choice as in doArchive, so a restore reads from the same
				// kind of repository the archive was written to.
				if (GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {

					esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
					repoPathFolder = new File(esRepoPath);
					// Leftover snapshot files from an earlier run are removed first so they cannot
					// be restored by mistake. list() returns null when the folder does not exist,
					// and the resulting exception is handled by the catch below.
					if (repoPathFolder.list().length > 0) {
						deleteSnapshotFiles(repoPathFolder, true, tenantId);
					}
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300,false);


					int i = 0;
					// Each pass copies one zip back from archivePath, unzips it in place and
					// restores the snapshot; the restore flag of the move is true here against
					// false in doArchive.
					while (backupIndexes.size() > i && restoreStatus) {
						BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName.get(i), archivePath, esRepoPath, repositoryDetails, true);
						logger.info("Unzipping the file : " + archiveFileName.get(i));
						ZipUtils.unZip(esRepoPath + File.separator + archiveFileName.get(i), esRepoPath);
						// Measures the zip file, which is still present after unzipping, in whole
						// megabytes; integer division turns 5,500,000 bytes into 5.
						long fileSize = new File(esRepoPath + File.separator + archiveFileName.get(i)).length();
						fileSize = fileSize / (1024 * 1024);
						logger.info("unzipping completed, Unzipped File size  : " + fileSize + " mb)");

						logger.info("Restoring snapshot of index : " + backupIndexes.get(i));
						// Restores into the index name the snapshot was taken from, so the index
						// must not already exist for the restore to succeed.
						restoreStatus = restoreEsSnapshot(restHighLevelClient, "RMPArchiveRepository", backupIndexes.get(i));
						if (restoreStatus) {
							i++;
						} else {
							logger.info("Azure Es Archive snapshot Restore failed while restoring index : " + backupIndexes.get(i));
							deleteSnapshotFiles(repoPathFolder, false, tenantId);
							break;
						}
						// Runs only after a successful restore has already incremented i, so i - 1
						// names the index that has just come back.
						successFullRestores.put(backupIndexes.get(i - 1));
						// A failed cleanup stops the loop, leaving that index recorded as restored
						// but the second one not attempted, which the count check below then
						// treats as a failure.
						restoreStatus = deleteSnapshotFiles(repoPathFolder, false, tenantId);
					}
				} else {
					logger.info("Remote Repository configured !!");
					// A null result means no shared repository was configured; turning it into an
					// empty array makes the count check below treat it as a failure with nothing
					// to roll back.
					successFullRestores = archiveRestoreForRemoteRepo(tenantId, backupIndexes, archiveFileName, archiveRepositoryId);
					if (successFullRestores == null) {
						successFullRestores = new JSONArray();
					}
				}
				// Fewer restored indices than expected means a partial restore; the indices that
				// did come back are deleted so the backup is never left live with only part of its
				// data, and the method returns 1.
				if (successFullRestores.length() < backupIndexes.size()) {
					for (Object index : successFullRestores) {
						logger.info("Deleting unsuccessfully restored index : " + index);
						ESIndexer.deleteIndex(index.toString());
					}
					// A partial restore writes ESSnapshotFailed with zero sizes and leaves the
					// backup status 0.
					updateArchiveInfo(ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0, Status.ESSnapshotFailed.ordinal(), 0, 0);

					return 1;
				}
				logger.info("Azure Archived snapshots restored successfully.");
				// ORs the Live flag into the backup's current status, so an archived backup
				// becomes both live and archived rather than losing its archive flag.
				int backupStatus = getBackupLiveStatus(fullBackupId, true) | FullbackupStatus.Live.getId();
				updateArchiveInfo(ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null, OperationType.IndexArchive.ordinal(), backupStatus, Status.Success.ordinal(), 0, 0);
				JSONObject auditParams = new JSONObject();
				auditParams.put("rmp.archive.Archive_Name", "azure_archive_" + tenantId + "_" + fullBackupId);
				// Audit code 106 is written with the initiator passed in, which is Scheduler when
				// called from moveBackupToLive.
				addArchiveAuditDetails(initiator, true, 106, tenantId, "Success", auditParams);
				return 0;
			} catch (Exception e) {
				logger.severe("Exception in AzureBackupArchive.archiveRestore(), Exception : " + LogWriter.getStackTrace(e));
				// After an exception the whole snapshot folder is emptied so no partial restore
				// data stays for the next run; this is skipped when the exception came before the
				// local folder was chosen.
				try {
					if (repoPathFolder != null) {
						FileUtils.cleanDirectory(repoPathFolder);
					}
				} catch (IOException ex) {
					logger.severe(ex.getMessage());
				}
				updateArchiveInfo(ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0, Status.ExceptionCaught.ordinal(), 0, 0);
				JSONObject auditParams = new JSONObject();
				auditParams.put("rmp.archive.Archive_Name", "azure_archive_" + tenantId + "_" + fullBackupId);
				// The exception text is matched for a missing file so the audit entry and return
				// code 2 can tell a deleted archive zip apart from other failures.
				if (e.toString().contains("NoSuchFileException") || e.toString().contains("FileNotFoundException")) {
					auditParams.put("Reason", "Archive file cannot be found in selected archive repository");
					addArchiveAuditDetails(initiator, true, 106, tenantId, "Failed", auditParams);
					return 2;
				}
				// Every other exception is reported as a generic restore failure and returns 3.
				auditParams.put("Reason", "Archive Restore Failed");
				addArchiveAuditDetails(initiator, true, 106, tenantId, "Failed", auditParams);
				return 3;
			}
		}
	}

	/**
	 * Remote-node version of the snapshot loop in doArchive: snapshots each index into a shared
	 * repository, zips it and moves it to archivePath through the shared repository. Returns false
	 * when no shared repository is configured, on the first failed snapshot or on any exception,
	 * after notifying the tenant in the first case.
	 */
	public boolean doArchiveForRemoteRepo(Long domainId, ArrayList<String> backupIndexes, ArrayList<String> archiveFileName, Long archiveRepositoryId) {

		synchronized(ARCHIVE_LOCK) {

			boolean snapshotStatus = true;
			try {
				// The id of the shared repository is read from system params; when present, its
				// path replaces esRepoPath and its id is appended to the snapshot repository name.
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				if (snapshotRepoId != null) {
					esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
					String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
					File repoPathFolder = new File(esRepoPath);

					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300,false);

					int i = 0;
					// Like the local loop, a failed cleanup after any index ends the loop and is
					// returned as failure.
					while (backupIndexes.size() > i && snapshotStatus) {
						logger.info("Taking snapshot of index : " + backupIndexes.get(i));
						snapshotStatus = createSnapshot(restHighLevelClient, backupIndexes.get(i), snapshotRepo, 0);
						if (snapshotStatus) {
							zipSnapshot(archiveFileName.get(i), esRepoPath, esRepoPath);
							// archivePath must already be set by doArchive, since this method does
							// not compute it; the returned size is added to the shared total.
							archiveFileSize = archiveFileSize + BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName.get(i), esRepoPath, archivePath, Long.parseLong(snapshotRepoId), archiveRepositoryId, false);
							snapshotStatus = deleteSnapshotFiles(repoPathFolder, true, domainId);
							i++;
						} else {
							logger.info("Es Archive Snapshot failed for index : " + backupIndexes.get(i));
							// Returns at once on a failed snapshot; unlike the local branch, zips
							// already moved for earlier indices are not deleted here.
							deleteSnapshotFiles(repoPathFolder, true, domainId);
							return false;
						}
					}
				} else {
					// Without a shared repository the remote node cannot reach the snapshot, so
					// the tenant is notified with NoSharedRepo and nothing is archived.
					NotificationAPI.notifyArchive(domainId, true, Status.NoSharedRepo, null);
					logger.info("No Shared repository found for doing backup archive");
					return false;
				}
			} catch (Exception ex) {
				logger.severe("Exception while Archiving for remote repo, AzureBackupArchive.doArchiveForRemoteRepo() , Exception : " + LogWriter.getStackTrace(ex));
				return false;
			}
			return snapshotStatus;
		}
	}

	/**
	 * Remote-node version of the restore loop. Returns the indices restored so far, an empty or
	 * partial array on failure or exception, and null only when no shared repository is
	 * configured; archiveRestore compares the array length with the expected count.
	 */
	public JSONArray archiveRestoreForRemoteRepo(Long domainId, ArrayList<String> backupIndexes, ArrayList<String> archiveFileName, Long archiveRepositoryId) {

		synchronized(ARCHIVE_LOCK){
			JSONArray successFullRestores = new JSONArray();
			boolean restoreStatus = true;
			try {
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				if (snapshotRepoId != null) {
					esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
					String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
					File repoPathFolder = new File(esRepoPath);
					// Leftover snapshot files are cleared before the first restore, as in the
					// local branch.
					if (repoPathFolder.list().length > 0) {
						deleteSnapshotFiles(repoPathFolder, true, domainId);
					}
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300,false);

					int i = 0;
					while (backupIndexes.size() > i && restoreStatus) {
						// Source and destination are swapped compared with doArchiveForRemoteRepo,
						// and so are the two repository ids, because the zip moves from the
						// archive repository back to the shared snapshot path.
						BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName.get(i), archivePath, esRepoPath, archiveRepositoryId, Long.parseLong(snapshotRepoId), true);
						logger.info("Unzipping the file : " + archiveFileName.get(i));
						long start = System.currentTimeMillis();
						ZipUtils.unZip(esRepoPath + File.separator + archiveFileName.get(i), esRepoPath);
						long finish = System.currentTimeMillis();
						long timeElapsed = finish - start;
						long fileSize = new File(esRepoPath + File.separator + archiveFileName.get(i)).length();
						fileSize = fileSize / (1024 * 1024);
						// Elapsed time is logged in whole seconds, for example 2,499 ms is logged
						// as 2.
						logger.info("unzipping completed, Unzipping time : " + timeElapsed / 1000 + " seconds, for File name  : " + archiveFileName.get(i) + "(" + fileSize + " mb)");
						logger.info("Restoring snapshot of index : " + backupIndexes.get(i));
						restoreStatus = restoreEsSnapshot(restHighLevelClient, snapshotRepo, backupIndexes.get(i));
						if (restoreStatus) {
							i++;
						} else {
							logger.info("AD Es Archive snapshot Restore failed while restoring index : " + backupIndexes.get(i));
							// Returns the partial list so the caller deletes the indices already
							// restored.
							deleteSnapshotFiles(repoPathFolder, true, domainId);
							return successFullRestores;
						}
						// As in the local loop, i has already been incremented, so i - 1 is the
						// index just restored.
						successFullRestores.put(backupIndexes.get(i - 1));
						restoreStatus = deleteSnapshotFiles(repoPathFolder, true, domainId);
					}
				} else {
					NotificationAPI.notifyArchive(domainId, true, Status.NoSharedRepo, null);
					logger.info("No Shared repository found for doing backup restore");
					return null;
				}
			} catch (Exception e) {
				// An exception is only logged here; the partial list below is then returned and
				// handled as a partial restore by the caller.
				logger.info("Exception in AzureBackupArchive.archiveRestoreForRemoteRepo() , E : " + LogWriter.getStackTrace(e));
			}
			return successFullRestores;
		}
	}

	/**
	 * Deletes live copies of backups older than the live retention period, keeping completed
	 * backups that have no archived copy yet. Failed backups in the window are deleted regardless
	 * of archive state.
	 */
	public void liveRetentionHandler(Long tenantId) {
		logger.info("Checking Azure Live Backup Retention for tenant Id : " + tenantId);
		Calendar calendar = Calendar.getInstance();
		String opInfoTable = "AzureOperations";
		String fullBackupTable = "AzureFullbackupInfo";
		boolean backupDeleted = false;
		try {
			JSONObject jObj = getArchiveRetention(ArchiveModule.AzureAD.ordinal());
			int retention = jObj.getInt("liveRetention");
			// Moves the cutoff back by the configured number of months; with a retention of 3,
			// backups whose operation started at or before three months ago are candidates.
			calendar.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());

			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			Join join = new Join(opInfoTable, fullBackupTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			sQuery.addJoin(join);
			// Both tables are sorted descending on their key, and the loop below pairs the nth
			// full backup row with the nth operation row, so it relies on the two iterators
			// yielding rows in matching order.
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", false));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "TENANT_ID"), tenantId, QueryConstants.EQUAL)
					.and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(opInfoTable, "OPERATION_TYPE"), AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(opInfoTable, "OPERATION_TYPE"), AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
			// Only backups whose stored status still includes a live copy are selected.
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator fullBackupIterator = dObj.getRows(fullBackupTable);
				Iterator opInfoIterator = dObj.getRows(opInfoTable);
				while (fullBackupIterator.hasNext()) {
					Row fullBackupInfoRow = (Row) fullBackupIterator.next();
					Row opInfoRow = (Row) opInfoIterator.next();
					Long fullBackupId = (Long) fullBackupInfoRow.get("FULLBACKUP_ID");
					// Operation STATUS is the outcome of the backup run, distinct from the live or
					// archived flags read through getBackupLiveStatus.
					int backupStatus = (int) opInfoRow.get("STATUS");
					int liveStatus = getBackupLiveStatus(fullBackupId, true);
					// Set on each row and reset when a row is skipped, so the closing log line
					// reads the value from the last row handled.
					backupDeleted = true;
					logger.info("Backup found under Live Backup Retention, fullbackup id : " + fullBackupId);
					// A completed backup is deleted only when its live status shows it is also
					// archived, so the data still exists in the archive repository.
					if (backupStatus == AzureOperationStatus.COMPLETED.ordinal()
							|| backupStatus == AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal()
							|| backupStatus == AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal()) {
						// Live or Live_And_ReadOnly means no archive copy exists; deleting would
						// lose the backup, so the row is skipped.
						if (liveStatus == FullbackupStatus.Live.getId() || liveStatus == FullbackupStatus.Live_And_ReadOnly.getId()) {
							logger.info("This backup is not archived, so not deleting this backup.");
							backupDeleted = false;
							continue;
						}
						deleteLiveBackup(tenantId, fullBackupId, ArchiveModule.AzureAD.ordinal());
					} else {
						deleteLiveBackup(tenantId, fullBackupId, ArchiveModule.AzureAD.ordinal());
						logger.info("Failed Backup deleted in Retention, fullbackup id : " + fullBackupId);
					}
				}
			}
			if (!backupDeleted)
				logger.info("No backups deleted in Azure Live Backup Retention");
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception in AzureBackupArchive.liveRetentionHandler(): " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Removes archives older than the archive retention period: deletes both zip files,
	 * disconnects repositories, removes any remaining live copy whose status is exactly Live, and
	 * finally deletes the database rows.
	 */
	public static void archiveRetentionHandler(Long tenantId) {
		logger.info("Checking Azure Archive Retention... for tenant " + tenantId);
		Calendar calendar = Calendar.getInstance();
		try {
			JSONObject jObj = getArchiveRetention(ArchiveModule.AzureAD.ordinal());
			int retention = jObj.getInt("archiveRetention");
			calendar.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());
			String opInfoTable = "AzureOperations";
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			// The join matches an archive's FULLBACKUP_ID with an OPERATION_ID, so the cutoff is
			// applied to the start time of the operation sharing that id.
			Join join = new Join(archiveTable, opInfoTable, new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(archiveTable, "FULLBACKUP_ID", true));
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "TENANT_ID"), tenantId, QueryConstants.EQUAL)
					.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL)
					.and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows(archiveTable);
				Long archiveId;
				Long fullBackupId;
				// Looked up once before the loop, so every archive of the tenant is deleted from
				// the repository currently assigned to it.
				Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					archiveId = (Long) row.get("ARCHIVE_ID");
					fullBackupId = (Long) row.get("FULLBACKUP_ID");
					String[] archiveFileName = { "azure_archive_obj_" + tenantId + "_" + fullBackupId + ".zip",
							"azure_archive_rtn_" + tenantId + "_" + fullBackupId + ".zip" };
					String pathSuffix = "RMPArchiveFiles" + File.separator + "Azure_AD" + File.separator;

					// The file names are rebuilt from tenant and backup ids in the same form
					// doArchive used, so both the obj and rtn zips are removed.
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					// Repository connections opened for the deletion are closed for each archive
					// before the database is touched.
					BackupArchiveUtil.disconnectAllRepositories();
					// Only status exactly Live triggers deletion of the indices; combined statuses
					// such as Live_And_Archived are left to deleteDBRows.
					if (getBackupLiveStatus(fullBackupId, true) == FullbackupStatus.Live.getId()) {
						deleteLiveBackup(tenantId, fullBackupId, ArchiveModule.AzureAD.ordinal());
					}
					// Database rows are deleted last so a failure earlier in the loop leaves the
					// record in place for the next run.
					deleteDBRows(tenantId,archiveId, fullBackupId, ArchiveModule.AzureAD.ordinal());
					logger.info("Archive : azure_archive_" + tenantId + "_" + fullBackupId + " deleted in retention ");
				}
			} else {
				logger.info("No archive's deleted in Archive Retention");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception in AzureBackupArchive.archiveRetentionHandler() ex : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * After the live period is lengthened, restores archived backups that now fall inside it.
	 * Because archiveRestore reads the tenantId field, this method assigns it from each row before
	 * restoring, which changes the instance's tenant.
	 */
	public void moveBackupToLive(int newLiveDuration) {
		logger.info("AzureBackupArchive.moveBackupToLive() called...");
		Calendar calender = Calendar.getInstance();
		// Cutoff is newLiveDuration months back; archives whose operation started at or after it
		// belong in live storage again.
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastArchiveDate = calender.getTime();
		try {
			String opInfoTable = "AzureOperations";
			String fullBackupTable = "AzureFullbackupInfo";
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			Criteria fullBackupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
			// Joins archive rows to both operation and full backup rows so the operation start
			// time and the backup's live flags can be filtered together.
			Join join = new Join(archiveTable, opInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			Join join2 = new Join(archiveTable, fullBackupTable, new String[]{"FULLBACKUP_ID"}, new String[]{"FULLBACKUP_ID"}, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
			// Selects successful AzureAD archives inside the new live window whose backup status
			// carries none of the four live values, so backups already live are not restored
			// twice.
			Criteria mainCriteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastArchiveDate, QueryConstants.GREATER_EQUAL)
					.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL)
					.and(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.NOT_EQUAL)
							.and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.NOT_EQUAL)
							.and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL)
							.and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL));
			mainCriteria = mainCriteria.and(fullBackupCriteria);
			sQuery.setCriteria(mainCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				logger.info("Moving backups Archive To Live");
				Iterator iterator = dObj.getRows(archiveTable);
				Row row;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					logger.info("Moving backup from Archive to live Fullbackup id : " + row.get("FULLBACKUP_ID"));
					// Must be set before archiveRestore, which builds index names, file names and
					// repository lookups from the field.
					tenantId = (Long) row.get("DOMAIN_ID");
					// The return code of each restore is not checked, so one failed restore does
					// not stop the others.
					archiveRestore("Scheduler",(Long) row.get("FULLBACKUP_ID"));
				}
			}
		} catch (Exception e) {
			logger.severe("Exception AzureBackupArchive.moveBackupToLive() : " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * After the live period is shortened, deletes the live indices of completed backups that are
	 * now older than it, provided they have already been archived, and clears the Live flag in the
	 * stored status.
	 */
	public void moveBackupToArchive(int newLiveDuration) {
		logger.info("AzureBackupArchive.moveBackupToArchive() called....");
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastLiveBackupDate = calender.getTime();
		try {
			String opInfoTable = "AzureOperations";
			String fullBackupTable = "AzureFullbackupInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
			// Backups whose operation started at or before newLiveDuration months ago fall outside
			// the new live window.
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastLiveBackupDate, QueryConstants.LESS_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(opInfoTable, "STATUS"), AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(opInfoTable, "STATUS"), AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(opInfoTable, "STATUS"), AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
			// Excludes backups already without a live copy, so rows reaching the loop still have
			// live indices to remove.
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL)
					.and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Archived.getId(), QueryConstants.NOT_EQUAL)
					.and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.ReadOnly.getId(), QueryConstants.NOT_EQUAL));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			Join join = new Join(opInfoTable, fullBackupTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows(fullBackupTable);
				Row row;
				Long fullBackupId;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					fullBackupId = (Long) row.get("FULLBACKUP_ID");
					logger.info("Moving live backup To Archive fullbackup id : " + fullBackupId);
					// Read from the full backup row, so it holds the live and archive flags of the
					// backup rather than the operation outcome.
					int status = (int) row.get("STATUS");
					Long tenantId = (Long) row.get("DOMAIN_ID");
					// A backup that is only Live or Live_And_ReadOnly has no archive copy, so its
					// indices are kept.
					if (!(status == FullbackupStatus.Live.getId() || status == FullbackupStatus.Live_And_ReadOnly.getId())) {
						ESIndexer.deleteIndex("azureobjbackupdata_" + tenantId +"_"+ fullBackupId);
						ESIndexer.deleteIndex("azurerelationsbackupdata_" + tenantId +"_"+ fullBackupId);
						logger.info("Backup indices are deleted, fullbackup id : " + fullBackupId);
						// XOR toggles the Live flag; rows reaching this branch still have a live
						// copy by the filters above, so the flag is cleared and the archive flags
						// remain.
						status = status ^ FullbackupStatus.Live.getId();
						UpdateQuery updateQuery = new UpdateQueryImpl(fullBackupTable);
						updateQuery.setUpdateColumn("STATUS", status);
						Criteria crit = new Criteria(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL);
						updateQuery.setCriteria(crit);
						CommonUtil.getPersistence().update(updateQuery);
					} else {
						logger.info("This backup is not archived, so not moving this backup to archive.");
					}
				}
			} else {
				logger.info("Nothing Moved in Azure live To Archive");
			}
		} catch (Exception e) {
			logger.severe("Exception AzureBackupArchive.moveBackupToArchive()) : " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Builds totals for the archive dashboard across all tenants: number and total size of
	 * successful AzureAD archives, number of completed full or initial backups that still have a
	 * live copy, and the size of all Azure backup indices. On exception it returns whatever keys
	 * were set before it.
	 */
	public static JSONObject getArchiveStats() {
		JSONObject jObj = new JSONObject();
		Long archiveSize = 0L;
		try {
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(archiveTable));
			query.addSelectColumn(Column.getColumn(archiveTable, "*"));
			Criteria archiveCriteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
					.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL);
			query.setCriteria(archiveCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(query);
			// Sums ARCHIVED_SIZE of every successful archive row; with archives of 100 and 250
			// bytes, totArchiveSize is 350.
			Iterator archiveInfoIter = dObj.getRows(archiveTable);
			while (archiveInfoIter.hasNext()) {
				Row archiveInfoRow = (Row) archiveInfoIter.next();
				archiveSize += (Long) archiveInfoRow.get("ARCHIVED_SIZE");
			}
			jObj.put("noOfArchives", dObj.size(archiveTable));
			jObj.put("totArchiveSize", archiveSize);
			String fullBackupTable = "AzureFullbackupInfo";
			String opInfoTable = "AzureOperations";
			SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			Join join = new Join(fullBackupTable, opInfoTable, new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			Criteria backupCriteria = (new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL))
					.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL);
			backupCriteria = backupCriteria.and((new Criteria(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL))
					.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), QueryConstants.EQUAL));
			// Counts backups with any of the four live statuses, whether or not they are also
			// archived.
			backupCriteria = backupCriteria.and((new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL))
					.or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
			sQuery.setCriteria(backupCriteria);
			jObj.put("noOfIndexedArchives", CommonUtil.getPersistence().get(sQuery).size(fullBackupTable));
			// Wildcards in the stats endpoint cover the object and relations indices of every
			// tenant and backup.
			String endPoint = "azureobjbackupdata_" + "*,"+ "azurerelationsbackupdata_" + "*/_stats";
			jObj.put("indexedArchiveSize", getEsIndexSize(endPoint));
		} catch (Exception ex) {
			logger.severe("Exception in AzureBackupArchive.getArchiveStats() , Exception : " + LogWriter.getStackTrace(ex));
		}
		return jObj;
	}

	/**
	 * Returns one page of successful AzureAD archives for the given tenants, sorted by operation
	 * start time, with tenant name, backup dates, live status and retention flag per row. Missing
	 * pageNo, tableLimit, isAscending or tenantIds throws before the try, so the caller receives
	 * the exception.
	 */
	public static JSONObject getArchiveTableData(JSONObject params) {
		int pageNo = params.getInt("pageNo");
		int tableLimit = params.getInt("tableLimit");
		boolean isAscending = params.getBoolean("isAscending");
		JSONArray tenantIds = params.getJSONArray("tenantIds");
		Long[] tenantIdArray = JSONArrayUtil.toLongArray(tenantIds);
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();
		try {
			String archiveTable = "RMPBackupArchiveInfo";
			String backupStatusTable = "AzureFullbackupInfo";
			String operationInfoTable = "AzureOperations";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			Join join = new Join(archiveTable, backupStatusTable, new String[] { "FULLBACKUP_ID" }, new String[] { "FULLBACKUP_ID" }, Join.INNER_JOIN);
			Join join2 = new Join(archiveTable, operationInfoTable, new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "DOMAIN_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "FULLBACKUP_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_NAME"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVED_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "LIVE_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(backupStatusTable, "STATUS"));
			sQuery.addSortColumn(new SortColumn(operationInfoTable, "START_TIME", isAscending));
			Criteria criteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(archiveTable, "DOMAIN_ID"), tenantIdArray, QueryConstants.IN))
					.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
							.or(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
			sQuery.setCriteria(criteria);
			// pageNo is zero-based and the range start one-based; with pageNo 2 and tableLimit 10
			// the page starts at row 21 and holds rows 21 to 30.
			sQuery.setRange(new Range(pageNo * tableLimit + 1, tableLimit));
			CustomViewRequest cvRequest = new CustomViewRequest(sQuery);
			// The table view manager returns the rows as a model whose columns follow the order of
			// the select columns added above.
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			// Column indices 0 to 6 match the select order: DOMAIN_ID, FULLBACKUP_ID,
			// ARCHIVE_NAME, ARCHIVE_ID, ARCHIVED_SIZE, LIVE_SIZE and the full backup STATUS;
			// reordering the select columns would break these reads.
			for (int eachRow = 0; eachRow < rowcount; eachRow++) {
				long tenantId = Long.parseLong(model.getValueAt(eachRow, 0).toString());
				long fullBackupId = Long.parseLong(model.getValueAt(eachRow, 1).toString());
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("ARCHIVE_NAME", model.getValueAt(eachRow, 2).toString());
				jsonObj.put("ARCHIVE_ID", Long.parseLong(model.getValueAt(eachRow, 3).toString()));
				jsonObj.put("DOMAIN_ID", tenantId);
				// The tenant name is looked up per row from the stored Azure AD tenant
				// configuration.
				jsonObj.put("DOMAIN_NAME", TenantConfigurationServer.getAzureAdSecret(tenantId).getString("TENANT_NAME"));
				jsonObj.put("FULLBACKUP_ID", fullBackupId);
				jsonObj.put("ARCHIVED_SIZE", Long.parseLong(model.getValueAt(eachRow, 4).toString()));
				jsonObj.put("LIVE_SIZE", Long.parseLong(model.getValueAt(eachRow, 5).toString()));
				JSONObject backupDate = getBackupDate(fullBackupId, true);
				jsonObj.put("FROM_BACKUP_DATE", backupDate.get("FROM_BACKUP_DATE"));
				jsonObj.put("TO_BACKUP_DATE", backupDate.get("TO_BACKUP_DATE"));
				jsonObj.put("BACKUP_STATUS", Integer.parseInt(model.getValueAt(eachRow, 6).toString()));
				// The retention flag comes from checkBackupDateForDeIndex for this backup id.
				jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId,true));
				tableDataList.put(jsonObj);
			}
			archiveData.put("data", tableDataList);
			// count comes from getTotRecords, not from the page, so the view can show the total
			// number of pages.
			archiveData.put("count", getTotRecords(true));
		} catch (Exception ex) {
			logger.severe("Exception in  AzureBackupArchive.getArchiveTableData(),  Exception : " + LogWriter.getStackTrace(ex));
		}
		return archiveData;
	}

	/**
	 * Returns every successful AzureAD archive matching the optional backupDate range, tenantIds
	 * list and status filter, skipping disabled tenants; count is the number of rows returned
	 * after that skip. On exception the result carries STATUS ERROR.
	 */
	public static JSONObject getArchiveFilteredData(JSONObject params) {
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();
		boolean isAscending = params.getBoolean("isAscending");
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			Join join = new Join("RMPBackupArchiveInfo", "AzureOperations", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			// The second join matches the archive's FULLBACKUP_ID with OPERATION_ID of the full
			// backup table, unlike getArchiveTableData, which joins on FULLBACKUP_ID.
			Join join2 = new Join("RMPBackupArchiveInfo", "AzureFullbackupInfo", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addSelectColumn(Column.getColumn(null, "*"));
			sQuery.addSortColumn(new SortColumn("AzureOperations", "START_TIME", isAscending));
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
					.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL);
			if (params.has("backupDate")) {
				String backupDate = params.getString("backupDate");
				// Expects two yyyy-MM-dd HH:mm stamps: the first 16 characters are the start, a
				// three-character separator follows, and everything from index 19 on is the end.
				// Dashes are turned into slashes to match the parse pattern.
				String fromDate = backupDate.substring(0, 16);
				String toDate = backupDate.substring(19);
				fromDate = fromDate.replace("-", "/");
				toDate = toDate.replace("-", "/");
				Date fDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(fromDate);
				Date tDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(toDate);
				fromDate = DateUtil.DateToTimestamp(fDate);
				toDate = DateUtil.DateToTimestamp(tDate);
				criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "START_TIME"), fromDate, QueryConstants.GREATER_EQUAL))
						.and(Column.getColumn("AzureOperations", "START_TIME"), toDate, QueryConstants.LESS_EQUAL);
			}
			if (params.has("tenantIds")) {
				JSONArray tenantIds = params.getJSONArray("tenantIds");
				Long[] tenantIdArray = JSONArrayUtil.toLongArray(tenantIds);
				criteria = criteria.and(new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), tenantIdArray, QueryConstants.IN));
			}
			// status 0 keeps archived or read-only backups without a live copy, status 1 keeps any
			// status with a live copy; any other value applies no status filter.
			if (params.has("status")) {
				if (params.getInt("status") == 0) {
					criteria = criteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Archived.getId(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.ReadOnly.getId(), QueryConstants.EQUAL));
				} else if (params.getInt("status") == 1) {
					criteria = criteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
				}
			}
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator archiveIter = dObj.getRows("RMPBackupArchiveInfo");
				Iterator backupInfoIter = dObj.getRows("AzureFullbackupInfo");
				// Rows of the two tables are paired by position, so the loop relies on both
				// iterators returning rows in the same order, and stops when either runs out.
				while (archiveIter.hasNext() && backupInfoIter.hasNext()) {
					JSONObject jsonObj = new JSONObject();
					Row archiveRow = (Row) archiveIter.next();
					Row backupInfoRow = (Row) backupInfoIter.next();
					long tenantId = (Long) archiveRow.get("DOMAIN_ID");
					long fullBackupId = (Long) archiveRow.get("FULLBACKUP_ID");
					// Archives of tenants whose Azure AD configuration is disabled are left out of
					// the result and of the count.
					if( !TenantConfigurationServer.getAzureAdSecret(tenantId).getBoolean("IS_ENABLED")){
						continue;
					}
					jsonObj.put("ARCHIVE_NAME", archiveRow.get("ARCHIVE_NAME"));
					jsonObj.put("ARCHIVE_ID", archiveRow.get("ARCHIVE_ID"));
					jsonObj.put("DOMAIN_ID", tenantId);
					jsonObj.put("DOMAIN_NAME", TenantConfigurationServer.getAzureAdSecret(tenantId).getString("TENANT_NAME"));
					jsonObj.put("FULLBACKUP_ID", fullBackupId);
					jsonObj.put("ARCHIVED_SIZE", archiveRow.get("ARCHIVED_SIZE"));
					jsonObj.put("LIVE_SIZE", archiveRow.get("LIVE_SIZE"));
					JSONObject backupDate = getBackupDate(fullBackupId, true);
					jsonObj.put("FROM_BACKUP_DATE", backupDate.get("FROM_BACKUP_DATE"));
					jsonObj.put("TO_BACKUP_DATE", backupDate.get("TO_BACKUP_DATE"));
					jsonObj.put("BACKUP_STATUS", backupInfoRow.get("STATUS"));
					jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId,true));
					tableDataList.put(jsonObj);
				}
			}
			archiveData.put("data", tableDataList);
			// The count is the filtered list length, as this query is not paged.
			archiveData.put("count", tableDataList.length());
		} catch (Exception ex) {
			logger.severe("Exception in AzureBackupArchive.getArchiveFilteredData() ,  Exception : " + LogWriter.getStackTrace(ex));
			// Marks the response as failed while still returning any rows gathered before the
			// exception.
			archiveData.put("STATUS", "ERROR");
			ex.printStackTrace();
		}
		return archiveData;
	}

	/**
	 * Deletes every AzureAD archive of a tenant: both zip files of each archive and then its
	 * database row, disconnecting repositories once at the end. A failure stops the loop, leaving
	 * later archives and rows in place.
	 */
	public static void deleteArchives(Long tenantId) {
		logger.info("Starting deleting Archives for tenant id : " + tenantId);
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), tenantId, QueryConstants.EQUAL)
					.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveModule.AzureAD.ordinal(), QueryConstants.EQUAL);
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Long archiveRepositoryId;
				String fullBackupId;
				String[] archiveFileName;
				String pathSuffix;
				Row row;
				Iterator iterator = dObj.getRows("RMPBackupArchiveInfo");
				archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					//get Fullbackup id
					fullBackupId = row.get("FULLBACKUP_ID").toString();
					archiveFileName = new String[]{"azure_archive_obj_"+tenantId+"_"+fullBackupId+".zip","azure_archive_rtn_"+tenantId+"_"+fullBackupId+".zip"};
					pathSuffix = "RMPArchiveFiles" + File.separator + "Azure_AD" + File.separator;
					// Files are removed before the row, so a failed file deletion leaves the
					// record in place rather than an orphaned record-less file being reported as
					// deleted.
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					// Deletes this archive row through the persistence layer as soon as its files
					// are gone.
					CommonUtil.getPersistence().delete(row);
					logger.info("Archive deleted : azure_archive_" + tenantId + "_" + fullBackupId + ".zip");
				}
				// Connections to the archive repository are closed once after all deletions, not
				// per archive as in archiveRetentionHandler.
				BackupArchiveUtil.disconnectAllRepositories();
				logger.info("Archive's in this tenant are deleted");
			} else {
				logger.info("No Archive's found in this tenant");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception AzureBackupArchive.deleteArchives() , Archive Deleting Failed ! , ex : " + e);
		}
	}
}
