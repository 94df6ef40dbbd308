/*
 * Moves Active Directory full backups between live search indices and zipped snapshot archives in
 * a configured archive repository, and reports on those archives. startArchive picks a domain's
 * second-newest qualifying backup, doArchive snapshots, zips and moves each of its indices, and
 * then the two retention handlers delete expired live copies and expired archives. archiveRestore
 * reverses this path and removes its own restored indices again if any index fails. Work is
 * serialized on the inherited ARCHIVE_LOCK, and the instance fields domainId and archivePath must
 * be set before the remote-repository helpers run, since those helpers only read them.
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
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.ArchiveConstants.ArchiveModule;
import com.calvodex.rmp.constants.ArchiveConstants.DataMigrationStatus;
import com.calvodex.rmp.constants.ArchiveConstants.FullbackupStatus;
import com.calvodex.rmp.constants.ArchiveConstants.Status;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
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
 * Runs as a task whose run method starts the archive cycle for the domain given to the
 * constructor. The no-argument constructor leaves domainId at 0, and moveBackupTolive is the only
 * method here that assigns the field afterwards.
 */
public class ADBackupArchive extends BackupArchive implements Runnable {
    /**
     * Domain whose backups are archived or restored. It is read by doArchive, archiveRestore and
     * both remote helpers, and moveBackupTolive overwrites it for each row.
     */
    private long domainId;
    /**
     * Local folder where snapshots are written, zipped and unzipped. It is static, so every
     * instance shares it, and each archive or restore path reassigns it first: to the local
     * archive folder, or to the shared path when a remote node is used.
     */
    private static String esRepoPath;
    /**
     * Zip folder inside the archive repository, built as <repository
     * path>/RMPArchiveFiles/Active_Directory by doArchive and archiveRestore. The remote helpers
     * read it without computing it, so they depend on one of those two methods running first.
     */
    private String archivePath;
    /**
     * Running total of the sizes returned when zips are moved into the archive repository during
     * one archive run. It is static, so it is shared across instances. It is reset when doArchive
     * starts and when a local snapshot fails, and it is saved as the archived size in the archive
     * record.
     */
    private static long archiveFileSize;

    public ADBackupArchive() {
    }

    public ADBackupArchive(Long domainId) {
        this.domainId = domainId;
    }

    @Override
    public void run() {
        startArchive();
    }

    /**
     * Because the field is static, this reset affects every instance, not only this one.
     */
    public void clearArchiveFileSize() {
        archiveFileSize = 0;
    }

    /**
     * Archives at most one backup per call. The query lists the domain's qualifying backups newest
     * first. The first row is skipped so the latest backup stays live, and only the second row is
     * archived, followed by both retention handlers. With fewer than two qualifying rows nothing
     * is archived and retention does not run.
     */
    public void startArchive() {
        logger.info("AD startArchive() called for domain : " + domainId);
        if(DataMigration.archiveMigrationStatus == DataMigrationStatus.Running.ordinal()){ //skip archiving while archive data migration is running
            return;
        }
        String backupTable = "RMPFullBackupInfo";
        String operationsTable = "RMPOperationInfo";
        SelectQuery query = new SelectQueryImpl(Table.getTable(backupTable));
        Join join = new Join(backupTable,operationsTable,new String[]{"OPERATION_ID"},new String[]{"OPERATION_ID"},Join.INNER_JOIN);
        query.addJoin(join);

        Criteria domainCriteria = new Criteria(Column.getColumn(backupTable,"DOMAIN_ID"),new Long(domainId), QueryConstants.EQUAL);
        Criteria backupTypeCriteria = new Criteria(Column.getColumn(backupTable,"BACKUP_TYPE"), BackupType.Fullbackup.ordinal(),QueryConstants.EQUAL).
                or(Column.getColumn(backupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL);
        // A backup qualifies when it is a full or initial backup whose operation ended Completed
        // or PartiallyCompleted. An Interrupted operation counts only for an initial backup.
        Criteria statusCriteria =new Criteria(Column.getColumn(operationsTable,"STATUS"), OperationStatus.Completed.ordinal() , QueryConstants.EQUAL).
                or(Column.getColumn(operationsTable,"STATUS"), OperationStatus.PartiallyCompleted.ordinal() , QueryConstants.EQUAL).
                or(new Criteria(Column.getColumn(operationsTable, "STATUS"), OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL).
                        and(Column.getColumn(backupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));

        // Descending FULLBACKUP_ID order makes the first row the newest backup, which the skip
        // below relies on.
        query.addSortColumn(new SortColumn(backupTable,"FULLBACKUP_ID",false));
        query.addSelectColumn(Column.getColumn(backupTable,"*"));
        query.addSelectColumn(Column.getColumn(operationsTable,"*"));

        query.setCriteria((domainCriteria.and(backupTypeCriteria)).and(statusCriteria));
        try {
            // All matching rows are loaded, but at most the first two are read.
            DataObject dataObject = DataAccess.get(query);
            Iterator backupIter  = dataObject.getRows(backupTable);
            // skip the latest backup, the one before it gets archived
            if(backupIter.hasNext()) {
                backupIter.next();
            }
            if(backupIter.hasNext()) {
                Row backupRow = (Row)backupIter.next();
                Long fullBackupId = (Long) backupRow.get("FULLBACKUP_ID");
                // Passing true allows failure notifications. Retention runs after doArchive
                // whether or not archiving succeeded, because doArchive catches its own
                // exceptions.
                doArchive(fullBackupId, true);
                LogWriter.backup.info("this is full backup... going for retention handling");
                liveRetentionHandler(domainId);
                archiveRetentionHandler(domainId);
            }else{
                logger.info("Less then 2 successfull backups only available, so archive not gonna happen");
            }

        } catch (Exception ex) {
            logger.severe("Exception in ADBackupArchive.startArchive() , Exception : "+ LogWriter.getStackTrace(ex));
        }

    }

    /**
     * Builds two parallel lists, index names and zip names, where position i in each refers to the
     * same index. It then resolves the archive folder and either snapshots locally or hands off to
     * doArchiveForRemoteRepo. The outcome is stored through updateArchiveInfo together with the
     * live size taken from index statistics. Holding ARCHIVE_LOCK keeps archive and restore runs
     * from using the shared snapshot folder at the same time.
     */
    public void doArchive(Long fullBackupId, boolean toSendMail) {
        synchronized (ARCHIVE_LOCK) {

            try {
                boolean snapshotStatus = true;
                int backupStatus = 0;
                logger.info("Archiving started for fullBackupId : " + fullBackupId);
                // Zeroing the static total here keeps sizes from an earlier run out of this
                // archive's record.
                archiveFileSize = 0;
                ArrayList<String> indexName = new ArrayList<>();
                indexName.add("rangedattr_" + domainId + "_" + fullBackupId);
                indexName.add("versioninfo_" + domainId + "_" + fullBackupId);
                indexName.add("gplinkattr_" + domainId + "_" + fullBackupId);

                ArrayList<String> archiveFileName = new ArrayList<>();
                archiveFileName.add("ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip");
                archiveFileName.add("ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip");
                archiveFileName.add("ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip");
                // The bitlocker index is optional, so it and its zip are appended only when the
                // index exists. Appending both keeps the two lists the same length.
                if(ESIndexer.indexExitsWithRetry("bitlockerkey_" + domainId + "_" + fullBackupId)){
                    indexName.add("bitlockerkey_" + domainId + "_" + fullBackupId);
                    archiveFileName.add("ad_archive_bitlockerkey_" + domainId + "_" + fullBackupId + ".zip");
                }


                // The repository id comes from the domain's current backup settings, so
                // archiveRestore, which reads the same setting, looks in whichever repository is
                // configured when it runs.
                Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
                String archiveName = "ad_archive_" + domainId + "_" + fullBackupId;
                Hashtable archiveRepoDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
                String archiveRepoPath;
                // A repository backed by search storage keeps its location in the first entry of
                // its data path details; any other repository keeps it in REPOSITORY_PATH.
                if ((boolean) archiveRepoDetails.get("IS_ES_STORAGE")) {
                    JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
                    archiveRepoPath = repoDetails.getString("DATA_PATH");

                } else {
                    archiveRepoPath = archiveRepoDetails.get("REPOSITORY_PATH").toString();
                }

                // Removing one trailing separator avoids doubling it when subfolders are appended.
                // For example, /data/repo/ becomes /data/repo, which then becomes
                // /data/repo/RMPArchiveFiles/Active_Directory.
                if (archiveRepoPath.endsWith(File.separator)) {
                    archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
                }
                archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Active_Directory";

                // The local snapshot folder is used when the product is integrated, or when the
                // IS_REMOTE_NODE_CONFIGURED parameter does not parse as true. Otherwise the
                // shared-path variant does the snapshots.
                if (GeneralUtil.isRMPIntegratedToADMP() || (! Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED")))) {
                    esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
                    File repoPathFolder = new File(esRepoPath);

                    // One client is created and reused for every snapshot in this run.
                    RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
                    int i = 0;
                    // Each pass snapshots one index into the RMPArchiveRepository snapshot
                    // repository, zips the snapshot folder, moves the zip to archivePath while
                    // adding its size to the total, and then clears the snapshot folder. If that
                    // cleanup returns false, the loop also stops, and the run is recorded as a
                    // failed archive.
                    while (indexName.size() > i && snapshotStatus) {
                        logger.info("Taking snapshot of index : " + indexName.get(i));
                        snapshotStatus = createSnapshot(restHighLevelClient, indexName.get(i), "RMPArchiveRepository", 0);
                        if (snapshotStatus) {
                            zipSnapshot(archiveFileName.get(i), esRepoPath, esRepoPath);
                            archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName.get(i), esRepoPath, archivePath, archiveRepoDetails, false);
                            snapshotStatus = deleteSnapshotFiles(repoPathFolder, false, domainId);
                            i += 1;
                        } else {
                            logger.info("Es Archive Snapshot failed for index : " + indexName.get(i));
                            deleteSnapshotFiles(repoPathFolder, false, domainId);
                            BackupArchiveUtil.deleteArchivedFiles(archivePath, archiveFileName);
                            archiveFileSize = 0;
                            break;

                        }
                    }

                } else {
                    logger.info("Remote Repository configured !!");
                    snapshotStatus = doArchiveForRemoteRepo(indexName, archiveFileName, archiveRepositoryId);
                }


                // Comma-separated names of all four possible indices of this backup, including
                // bitlocker, followed by the index stats path. getEsIndexSize uses it to fill the
                // live size column.
                String endPoint = "rangedattr_" + domainId + "_" + fullBackupId + "," + "versioninfo_" + domainId + "_" + fullBackupId + ","
                        + "gplinkattr_" + domainId + "_" + fullBackupId
                        + "," + "bitlockerkey_" + domainId + "_" + fullBackupId + "/_stats";
                int archiveStatus;
                if (snapshotStatus) {
                    archiveStatus = Status.Success.ordinal();
                    // Status codes are combined with bitwise OR here. Adding the Archived flag
                    // keeps the flags the backup already has. The live indices are not deleted in
                    // this method; liveRetentionHandler or moveBackupToArchive remove them later.
                    backupStatus = getBackupLiveStatus(fullBackupId, false) | FullbackupStatus.Archived.getId();
                    logger.info("Archiving Success for FullBackup Id : " +fullBackupId);

                } else {
                    archiveStatus = Status.ESSnapshotFailed.ordinal();
                    // The notification depends on toSendMail, but the failure is recorded in
                    // either case, with a backup status of 0.
                    if(toSendMail){
                        NotificationAPI.notifyArchive(domainId, false, Status.ESSnapshotFailed, null);
                    }
                    logger.info("Archiving Failed !!!  for for FullBackup Id : " +fullBackupId);
                }
                updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, archiveName, OperationType.BackupArchive.ordinal(), backupStatus, archiveStatus, archiveFileSize, getEsIndexSize(endPoint));

            } catch (Exception ex) {
                if(toSendMail){
                    NotificationAPI.notifyArchive(domainId, false, Status.ExceptionCaught, null);
                }
                logger.severe("Exception while Archiving in ADBackupArchive.doArchive() , Exception : " + LogWriter.getStackTrace(ex));
            }
        }
    }



    /**
     * Returns 0 when every index is restored, 1 when any restore fails, 2 when the exception text
     * names a missing file, and 3 for any other exception. Zips are copied back from archivePath,
     * unzipped and restored one index at a time, and the snapshot folder is cleared after each.
     * The method is synchronized on the instance and also takes ARCHIVE_LOCK, so it never runs
     * alongside doArchive.
     */
    public synchronized int archiveRestore(String initiator, Long fullBackupId) {
        synchronized (ARCHIVE_LOCK) {
            boolean restoreStatus = true;
            logger.info("AD Archive Restore started for FullBackup Id: " + fullBackupId);
            Long fullBackupIdBeforeBitlockerIndex=null;

            // The repository path is resolved exactly as in doArchive, so zips are read from the
            // same folder that archiving wrote them to.
            Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
            Hashtable repositoryDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
            String archiveRepoPath;

            if ((boolean) repositoryDetails.get("IS_ES_STORAGE")) {
                JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
                archiveRepoPath = repoDetails.getString("DATA_PATH");
            } else {
                archiveRepoPath = repositoryDetails.get("REPOSITORY_PATH").toString();
            }

            if (archiveRepoPath.endsWith(File.separator)) {
                archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
            }
            archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Active_Directory";

            // Index and zip names must match the ones doArchive produced for this domain and
            // backup id. The bitlocker pair is decided below by backup id, because the index
            // cannot be checked for existence before it is restored.
            ArrayList<String> indexName = new ArrayList<>();
            indexName.add("rangedattr_" + domainId + "_" + fullBackupId);
            indexName.add("versioninfo_" + domainId + "_" + fullBackupId);
            indexName.add("gplinkattr_" + domainId + "_" + fullBackupId);

            ArrayList<String> archiveFileName = new ArrayList<>();
            archiveFileName.add("ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip");
            archiveFileName.add("ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip");
            archiveFileName.add("ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip");

           if(GeneralUtil.systemParamHasKey("FULLBACKUP_ID_BITLOCKER_ENHANCEMENT"))
                fullBackupIdBeforeBitlockerIndex = Long.parseLong(GeneralUtil.getSystemParamsValue("FULLBACKUP_ID_BITLOCKER_ENHANCEMENT")); // After this backup id only all backup will have bitlocker index
            // For example, if the parameter holds 500, backups up to 500 restore three indices and
            // backup 501 also restores the bitlocker index. When the parameter is absent, all four
            // are attempted.
            if(fullBackupIdBeforeBitlockerIndex==null || fullBackupIdBeforeBitlockerIndex<fullBackupId){
                indexName.add("bitlockerkey_" + domainId + "_" + fullBackupId);
                        archiveFileName.add("ad_archive_bitlockerkey_" + domainId + "_" + fullBackupId + ".zip");
            }

            JSONArray successFullRestores = new JSONArray();
            File repoPathFolder = null;

            int errorCode;
            try {
                if (GeneralUtil.isRMPIntegratedToADMP() || (!Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED")))) {
                    esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
                    repoPathFolder = new File(esRepoPath);
                    // Leftover files are cleared first, so each unzipped snapshot is the only
                    // content of the folder when it is restored.
                    if (repoPathFolder.list().length > 0) {
                        deleteSnapshotFiles(repoPathFolder, false, domainId);
                    }

                    RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
                    int i = 0;
                    while (indexName.size() > i && restoreStatus) {

                        // Source and destination are swapped compared with doArchive, and the
                        // final flag is true, so the zip is copied from archivePath into the
                        // snapshot folder. The returned size is ignored.
                        BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName.get(i), archivePath, esRepoPath, repositoryDetails, true);
                        logger.info("Unzipping the file : " + archiveFileName.get(i));
                        ZipUtils.unZip(esRepoPath + File.separator + archiveFileName.get(i), esRepoPath);
                        long fileSize = (new File(esRepoPath + File.separator + archiveFileName.get(i))).length();
                        // Integer division gives whole megabytes for the log. For example,
                        // 5,500,000 bytes logs as 5.
                        fileSize /= (1024 * 1024);
                        logger.info("unzipping completed, Unzipped File size  : " + fileSize + " mb)");

                        logger.info("Restoring snapshot of index : " + indexName.get(i));

                        restoreStatus = restoreEsSnapshot(restHighLevelClient, "RMPArchiveRepository", indexName.get(i));

                        // A restored index name is added to the list before cleanup. If the
                        // cleanup then returns false, the loop ends with the list shorter than
                        // requested, and the restore is handled as a failure.
                        if (restoreStatus) {
                            successFullRestores.put(indexName.get(i));
                            restoreStatus = deleteSnapshotFiles(repoPathFolder, false, domainId);
                            i += 1;
                        } else {

                            logger.info("AD Es Archive snapshot Restore failed while restoring index : " + indexName.get(i));
                            deleteSnapshotFiles(repoPathFolder, false, domainId);
                            break;
                        }

                    }

                } else {
                    logger.info("Remote Repository configured !!");
                    // A null result means no shared repository id was configured. Replacing it
                    // with an empty array makes the count check below treat it as a failure.
                    successFullRestores = archiveRestoreForRemoteRepo(indexName, archiveFileName, archiveRepositoryId);
                    if (successFullRestores == null) {
                        successFullRestores = new JSONArray();
                    }

                }


                // Fewer restored names than requested means at least one index failed. Every index
                // this call did restore is deleted again, so only a complete set is kept live, and
                // the failure is recorded with backup status 0 and return code 1.
                if (successFullRestores.length() < indexName.size()) {
                    for (Object index : successFullRestores) {
                        logger.info("Deleting unsuccessfully restored index : " + index);
                        ESIndexer.deleteIndex(index.toString());
                    }
                    updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0, Status.ESSnapshotFailed.ordinal(), 0, 0);

                        return 1;

                } else {
                    logger.info("AD Archived snapshots restored successfully.");
                    // On success the Live flag is OR-ed into the backup's current status, and an
                    // audit entry with code 106 records the archive name.
                    int backupStatus = getBackupLiveStatus(fullBackupId, false) | FullbackupStatus.Live.getId();
                    updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), backupStatus, Status.Success.ordinal(), 0, 0);
                    JSONObject auditParams=new JSONObject();
                    auditParams.put("rmp.archive.Archive_Name", "ad_archive_"+domainId+"_"+fullBackupId);
                    addArchiveAuditDetails(initiator,false,106,domainId,"Success",auditParams);

                }

                errorCode =0;
            } catch (Exception e) {
                logger.severe("Exception in ADBackupArchive.archiveRestore(), Exception : " + LogWriter.getStackTrace(e));

                // Any exception clears the whole local snapshot folder if it was set. The local
                // path sets it; the remote path leaves it null, so nothing is cleared there.
                try {
                    if (repoPathFolder != null) {
                        FileUtils.cleanDirectory((repoPathFolder));
                    }
                } catch (IOException ex) {
                    logger.severe(ex.getMessage());
                }

                updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0, Status.ExceptionCaught.ordinal(), 0, 0);
                JSONObject auditParams=new JSONObject();
                auditParams.put("rmp.archive.Archive_Name", "ad_archive_"+domainId+"_"+fullBackupId);
                // The error code is chosen by matching exception class names in the exception's
                // text. For example, a zip missing from the repository usually surfaces as
                // NoSuchFileException or FileNotFoundException, which gives code 2 and the
                // missing-file reason in the audit.
                if(e.toString().contains("NoSuchFileException") || e.toString().contains("FileNotFoundException"))
                {
                    errorCode =2;
                    auditParams.put("Reason", "Archive file cannot be found in selected archive repository");
                }
                else {
                    errorCode =3;
                    auditParams.put("Reason", "Archive Restore Failed");
                }
                addArchiveAuditDetails(initiator,false,106,domainId,"Failed",auditParams);




            }
            return errorCode;
        }
    }



    /**
     * Runs the same snapshot, zip, move and cleanup loop as doArchive's local path, but uses a
     * snapshot repository named RMPArchiveRepository followed by the shared repository id, and the
     * shared snapshot path as its folder. It reads archivePath and domainId from the instance. It
     * returns false on the first failed snapshot, when no shared repository id is set, or on any
     * exception. It re-enters ARCHIVE_LOCK while doArchive already holds it, which Java allows
     * because monitors are reentrant.
     */
    public boolean doArchiveForRemoteRepo(ArrayList<String> backupIndexes, ArrayList<String> archiveFileName, Long archiveRepositoryId) {
        synchronized (ARCHIVE_LOCK) {
            boolean snapshotStatus = true;

            try {
                String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
                // SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT holds the shared repository id as text.
                // It is used both as a name suffix and, parsed as a long, as a repository id.
                if (snapshotRepoId != null) {
                    esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
                    String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
                    File repoPathFolder = new File(esRepoPath);
                    RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
                    int i = 0;
                    while ((backupIndexes.size() > i) && snapshotStatus) {

                        logger.info("Taking snapshot of index : " + backupIndexes.get(i));

                        snapshotStatus = createSnapshot(restHighLevelClient, backupIndexes.get(i), snapshotRepo, 0);
                        if (snapshotStatus) {
                            zipSnapshot(archiveFileName.get(i), esRepoPath, esRepoPath);
                            // Sizes moved through the remote helper are added to the same static
                            // total that doArchive records afterwards.
                            archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName.get(i), esRepoPath, archivePath, Long.parseLong(snapshotRepoId), archiveRepositoryId, false);
                            snapshotStatus = deleteSnapshotFiles(repoPathFolder, false, domainId);
                            i += 1;
                        } else {
                            logger.info("Es Archive Snapshot failed for index : " + backupIndexes.get(i));
                            deleteSnapshotFiles(repoPathFolder, false, domainId);
                            return false;
                        }
                    }

                } else {
                    // This NoSharedRepo notification is sent regardless of toSendMail. doArchive
                    // then records a snapshot failure from the false result.
                    NotificationAPI.notifyArchive(domainId, false, Status.NoSharedRepo, null);
                    logger.info("No Shared repository found for doing backup archive");
                    return false;
                }
            } catch (Exception ex) {
                logger.severe("Exception while Archiving for remote repo, ADBackupArchive.doArchiveForRemoteRepo() , Exception : " + LogWriter.getStackTrace(ex));
                return false;
            }
            return snapshotStatus;
        }
    }

    /**
     * Returns the names restored so far, in order: the full list on success, a shorter list when a
     * restore fails or an exception stops the loop, and null when no shared repository id is set.
     * archiveRestore compares this list with the requested names to decide the outcome. It relies
     * on archivePath having been set by archiveRestore.
     */
    public JSONArray archiveRestoreForRemoteRepo(ArrayList<String> backupIndexes, ArrayList<String> archiveFileName, Long archiveRepositoryId) {
        synchronized (ARCHIVE_LOCK) {
            JSONArray successFullRestores = new JSONArray();
            boolean restoreStatus = true;
            try {
                String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
                if (snapshotRepoId != null) {
                    esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
                    String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
                    File repoPathFolder = new File(esRepoPath);
                    // As in the local path, leftover snapshot files are removed before the first
                    // unzip.
                    if (repoPathFolder.list().length > 0) {
                        deleteSnapshotFiles(repoPathFolder, false, domainId);
                    }

                    RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
                    int i = 0;
                    while (backupIndexes.size() > i && restoreStatus) {
                        // The two repository ids are passed in the opposite order from
                        // doArchiveForRemoteRepo, and the flag is true, so the zip is copied from
                        // the archive repository into the shared path.
                        BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName.get(i), archivePath, esRepoPath, archiveRepositoryId, Long.parseLong(snapshotRepoId), true);

                        logger.info("Unzipping the file : " + archiveFileName.get(i));
                        // Timing is used only for the log. timeElapsed / 1000 gives whole seconds,
                        // so 2,400 ms logs as 2.
                        long start = System.currentTimeMillis();
                        ZipUtils.unZip(esRepoPath + File.separator + archiveFileName.get(i), esRepoPath);
                        long finish = System.currentTimeMillis();
                        long timeElapsed = finish - start;
                        long fileSize = (new File(esRepoPath + File.separator + archiveFileName.get(i))).length();
                        fileSize /= (1024 * 1024);
                        logger.info("unzipping completed, Unzipping time : " + (timeElapsed / 1000) + " seconds, for File name  : " + archiveFileName.get(i) + "(" + fileSize + " mb)");

                        logger.info("Restoring snapshot of index : " + backupIndexes.get(i));
                        restoreStatus = restoreEsSnapshot(restHighLevelClient, snapshotRepo, backupIndexes.get(i));
                        if (restoreStatus) {
                            successFullRestores.put(backupIndexes.get(i));
                            restoreStatus = deleteSnapshotFiles(repoPathFolder, false, domainId);
                            i += 1;
                        } else {

                            logger.info("AD Es Archive snapshot Restore failed while restoring index : " + backupIndexes.get(i));
                            deleteSnapshotFiles(repoPathFolder, false, domainId);
                            return successFullRestores;
                        }
                    }
                } else {
                    NotificationAPI.notifyArchive(domainId, false, Status.NoSharedRepo, null);
                    logger.info("No Shared repository found for doing backup restore");
                    return null;
                }

            } catch (Exception e) {
                // The exception is logged and the names restored so far are returned. The caller
                // then sees a short list and deletes those indices.
                logger.info("Exception in ADBackupArchive.archiveRestoreForRemoteRepo() , E : " + LogWriter.getStackTrace(e));
            }
            return successFullRestores;
        }
    }

    /**
     * @param domainId - delete live backups older than the configured live retention
     */
    public void liveRetentionHandler(Long domainId) {
        // The cutoff is the current time minus liveRetention months. For example, a retention of 6
        // selects full and initial backups whose operation started at least 6 months ago. A
        // completed or partially completed backup keeps its live indices while getBackupLiveStatus
        // reports Live or Live_And_ReadOnly, because deleting them would leave no archive to
        // restore from. A backup whose operation ended any other way has its live copy deleted
        // without that check.
        logger.info("Checking AD Live Backup Retention for domain id : " + domainId);
        boolean backupDeleted = false;
        Calendar calendar = Calendar.getInstance();
        String opInfoTable = "RMPOperationInfo";
        String fullBackupTable = "RMPFullBackupInfo";
        try {
            JSONObject jObj = getArchiveRetention(ArchiveModule.ActiveDirectory.ordinal());
            int retention = jObj.getInt("liveRetention");
            calendar.add(Calendar.MONTH, -retention);
            String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
            sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
            sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
            Join join = new Join(opInfoTable, fullBackupTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", false));
            sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", false));

            Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
                    .and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);

            criteria = criteria.and((new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL)));
            // Only rows whose stored status still includes a live form are candidates: Live,
            // Live_And_Archived, or Live_And_Archived_And_ReadOnly.
            criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL).or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL).or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
            sQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            if (!dObj.isEmpty()) {
                Iterator fullBackupIterator = dObj.getRows(fullBackupTable);
                Iterator opInfoIterator = dObj.getRows(opInfoTable);
                // The two row iterators are advanced together, pairing each backup row with an
                // operation row by position.
                while (fullBackupIterator.hasNext()) {
                    Row fullBackupInfoRow = (Row) fullBackupIterator.next();
                    Row opInfoRow = (Row) opInfoIterator.next();
                    long fullBackupId = (long) fullBackupInfoRow.get("FULLBACKUP_ID");
                    int backupStatus = (int) opInfoRow.get("STATUS");
                    int liveStatus = getBackupLiveStatus(fullBackupId, false);
                    // The flag is set for each row and cleared when that row is kept, so the
                    // closing log reflects the last row handled.
                    backupDeleted = true;

                    logger.info("Backup found under Live Backup Retention, fullbackup id : " + fullBackupId);

                    if (backupStatus == OperationStatus.Completed.ordinal() || backupStatus == OperationStatus.PartiallyCompleted.ordinal()) {
                        if (liveStatus == FullbackupStatus.Live.getId() || liveStatus == FullbackupStatus.Live_And_ReadOnly.getId()) {
                            logger.info("This backup is not archived, so not deleting this backup.");
                            backupDeleted = false;

                        } else {
                            deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
                        }


                    } else {
                        deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
                        logger.info("Failed Backup deleted in Retention, fullbackup id : " + fullBackupId);
                    }

                }
            }
            if (!backupDeleted) {
                logger.info("No backups deleted in AD Live Backup Retention");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception in ADBackupArchive.liveRetentionHandler(): " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * @param domainId - delete archives older than the configured archive retention
     */
    public static void archiveRetentionHandler(Long domainId) {
        // The cutoff is the current time minus archiveRetention months. For example, a retention
        // of 12 selects AD archives whose backup operation started at least 12 months ago, oldest
        // first. For each archive, the possible zips are deleted from the repository, the live
        // copy is deleted if the status is still plain Live, and the archive rows are removed.
        // Counts from getBackupStat are summed, oldestFullBackupId keeps the value from the last
        // archive processed, and both go to BackupInitiator.updateBackupStatInDB after the loop.
        logger.info("Checking AD Archive Retention... for domain : " + domainId);

        Calendar calendar = Calendar.getInstance();
        try {
            JSONObject jObj = getArchiveRetention(ArchiveModule.ActiveDirectory.ordinal());
            int retention = jObj.getInt("archiveRetention");
            calendar.add(Calendar.MONTH, -retention);
            String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());
            String opInfoTable = "RMPOperationInfo";
            String archiveTable = "RMPBackupArchiveInfo";
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
            // The join pairs an archive's FULLBACKUP_ID with the operation whose OPERATION_ID has
            // the same value. This is how the backup's START_TIME is found for the age check.
            Join join = new Join(archiveTable, opInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
            sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
            sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", true));
            sQuery.addSortColumn(new SortColumn(archiveTable, "FULLBACKUP_ID", true));
            Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
                    .and((Column.getColumn(archiveTable, "MODULE_ID")), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL)
                    .and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);


            sQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);

            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows(archiveTable);
                int backupRowsCountTobeDeleted = 0;
                long oldestFullBackupId = 0;
                long archiveId, fullBackupId;
                String pathSuffix, archiveFileName[];
                Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();

                    archiveId = (long) row.get("ARCHIVE_ID");
                    fullBackupId = (long) row.get("FULLBACKUP_ID");

                    // delete file
                    archiveFileName = new String[]{"ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_bitlockerkey_" + domainId + "_" + fullBackupId + ".zip"};
                    pathSuffix = "RMPArchiveFiles" + File.separator + "Active_Directory";

                    BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
                    // Repository connections opened for the delete are released on every pass of
                    // the loop.
                    BackupArchiveUtil.disconnectAllRepositories();

                    // Adds the backups chained to this one up to the next full backup. For
                    // example, a result of totBackups 3 and oldFullBackupId 120 adds 3 to the
                    // running count and sets 120 as the id reported after the loop.
                    JSONObject backupStat = getBackupStat(fullBackupId, domainId);
                    oldestFullBackupId = backupStat.getLong("oldFullBackupId");
                    backupRowsCountTobeDeleted += backupStat.getInt("totBackups");


                    //delete backup
                    if (getBackupLiveStatus(fullBackupId, false) == FullbackupStatus.Live.getId()) {
                        deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
                    }
                    //delete in db
                    deleteDBRows(domainId, archiveId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
                    logger.info("Archive : ad_archive_" + domainId + "_" + fullBackupId + " deleted in retention");

                }
                // If getBackupStat failed, it returns an object without its keys, getLong then
                // throws, and the outer catch ends the handler before this update runs.
                BackupInitiator.updateBackupStatInDB(domainId, oldestFullBackupId, backupRowsCountTobeDeleted);

            } else {
                logger.info("No archive's deleted in Archive Retention");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception in ADBackupArchive.archiveRetentionHandler() ex : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * @param fullBackupId , counts the backups taken after this backup id up to the next full backup
     * @param domainId
     * @return the backup count ("totBackups") and the next full backup id ("oldFullBackupId")
     */
    private static JSONObject getBackupStat(Long fullBackupId, Long domainId) {
        // Scans the domain's backup operations with ids above fullBackupId, in ascending order.
        // totBackups starts at 1 for the given backup and gains 1 for each later row with COUNTS
        // above 0. The scan stops at the first later Fullbackup, whose id becomes oldFullBackupId.
        // For example, after backup 100, rows 101 (COUNTS 4), 102 (COUNTS 0) and 103 (Fullbackup)
        // give totBackups 2 and oldFullBackupId 103. Without a later full backup, oldFullBackupId
        // stays 0.
        JSONObject backupStat = new JSONObject();
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            sQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            sQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
            sQuery.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", true));
            Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), fullBackupId, QueryConstants.GREATER_THAN)
                    .and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            sQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            int totBackups = 1;
            Long oldFullBackupId = 0L;
            if (!dObj.isEmpty()) {
                Iterator opInfoIterator = dObj.getRows("RMPOperationInfo");
                Iterator fullBackupIterator = dObj.getRows("RMPFullBackupInfo");
                while (opInfoIterator.hasNext() && fullBackupIterator.hasNext()) {
                    Row opInfoRow = (Row) opInfoIterator.next();
                    Row fullBackupRow = (Row) fullBackupIterator.next();


                    // The full-backup check comes before the count check, so the next full backup
                    // itself is never counted.
                    if (((int) fullBackupRow.get("BACKUP_TYPE")) == BackupType.Fullbackup.ordinal()) {
                        oldFullBackupId = (long) fullBackupRow.get("FULLBACKUP_ID");
                        break;
                    }
                    if (((int) opInfoRow.get("COUNTS")) > 0) {
                        totBackups++;
                    }


                }
            }
            backupStat.put("totBackups", totBackups);
            backupStat.put("oldFullBackupId", oldFullBackupId);
        } catch (Exception e) {
            logger.severe("Exception in ADBackupArchive.getBackupStat() ex : " + e);
            e.printStackTrace();
        }
        // If an exception occurs, both keys are missing from the returned object, because they are
        // only added at the end of the try block.
        return backupStat;
    }

    /**
     * @param newLiveDuration - restore archived backups to live, which are within the specified live duration
     */
    public void moveBackupTolive(int newLiveDuration) {
        // Brings back successfully archived AD full and initial backups from every domain whose
        // operation started within the last newLiveDuration months and whose status has none of
        // the four live forms. For example, a duration of 3 restores archives of backups from the
        // past 3 months. Each restore goes through archiveRestore with the initiator Scheduler.
        // Its return code is not checked, so a failed restore does not stop the loop.
        logger.info("ADBackupArchive.moveBackupTolive() called...");

        Calendar calender = Calendar.getInstance();
        calender.add(Calendar.MONTH, -(newLiveDuration));
        Date lastArchiveDate = calender.getTime();
        try {
            String opInfoTable = "RMPOperationInfo";
            String fullBackupTable = "RMPFullBackupInfo";
            String archiveTable = "RMPBackupArchiveInfo";

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
            Criteria fullBackupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).
                    or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL);
            Join join = new Join(archiveTable, opInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(archiveTable, fullBackupTable, new String[]{"FULLBACKUP_ID"}, new String[]{"FULLBACKUP_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            sQuery.addJoin(join2);
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
            sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
            sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
            sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
            sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", true));

            Criteria mainCriteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastArchiveDate, QueryConstants.GREATER_EQUAL).
                    and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL).
                    and(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.NOT_EQUAL)
                            .and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.NOT_EQUAL)
                            .and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL)
                            .and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL));
            mainCriteria = mainCriteria.and(fullBackupCriteria);

            sQuery.setCriteria(mainCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);

            if (!dObj.isEmpty()) {
                logger.info("Moving backups Archive To Live");
                Iterator iterator = dObj.getRows(archiveTable);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    logger.info("Moving backup from Archive to live Fullbackup id : " + row.get("FULLBACKUP_ID"));

                    // archiveRestore reads the instance domainId, so the field is set from each
                    // row first. After the loop it keeps the last row's domain.
                    domainId = (long) row.get("DOMAIN_ID");
                    archiveRestore("Scheduler",(long) row.get("FULLBACKUP_ID"));

                }

            }
        } catch (Exception e) {
            logger.severe("Exception ADBackupArchive.moveBackupTolive() : " + LogWriter.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * @param newLiveDuration - move live backups to archive, which are older than specified live duration
     */
    public void moveBackupToArchive(int newLiveDuration) {
        // Works across all domains. It finds completed or partially completed full and initial
        // backups started at or before now minus newLiveDuration months whose status is not
        // Archived, Archived_And_ReadOnly or ReadOnly. Rows that are plain Live or
        // Live_And_ReadOnly have no archive and are left alone. For the others, the live indices
        // are deleted and the stored status loses its Live flag. No snapshot is taken here.
        logger.info("ADBackupArchive.moveBackupToArchive() called....");
        Calendar calender = Calendar.getInstance();
        calender.add(Calendar.MONTH, -(newLiveDuration));
        Date lastLiveBackupDate = calender.getTime();
        try {
            String opInfoTable = "RMPOperationInfo";
            String fullBackupTable = "RMPFullBackupInfo";
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));

            Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastLiveBackupDate, QueryConstants.LESS_EQUAL)
                    .and(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL).or(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL));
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
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long fullBackupId = (long) row.get("FULLBACKUP_ID");
                    logger.info("Moving live backup To Archive fullbackup id : " + fullBackupId);
                    int status = (int) row.get("STATUS");
                    Long domainId = (long) row.get("DOMAIN_ID");
                    if (status == FullbackupStatus.Live.getId() || status == FullbackupStatus.Live_And_ReadOnly.getId()) {
                        logger.info("This backup is not archived, so not moving this backup to archive.");
                    } else {
                        ESIndexer.deleteIndex("rangedattr_" + domainId + "_" + fullBackupId);
                        ESIndexer.deleteIndex("versioninfo_" + domainId + "_" + fullBackupId);
                        ESIndexer.deleteIndex("gplinkattr_" + domainId + "_" + fullBackupId);
                        // The bitlocker index is optional, so it is deleted only when it exists.
                        // The other three are deleted unconditionally.
                        if(ESIndexer.indexExitsWithRetry("bitlockerkey_" + domainId + "_" + fullBackupId)) {
                            ESIndexer.deleteIndex("bitlockerkey_" + domainId + "_" + fullBackupId);
                        }
                        logger.info("Backup indices are deleted, fullbackup id : " + fullBackupId);
                        // XOR flips the Live bit of the stored status. For a live-and-archived
                        // code, where that bit is set, the update below writes back the matching
                        // code without the live flag.
                        status = status ^ FullbackupStatus.Live.getId();
                        UpdateQuery updateQuery = new UpdateQueryImpl(fullBackupTable);
                        updateQuery.setUpdateColumn("STATUS", status);
                        Criteria crit = new Criteria(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL);
                        updateQuery.setCriteria(crit);
                        CommonUtil.getPersistence().update(updateQuery);

                    }
                }

            } else {
                logger.info("Nothing Moved in AD live To Archive");
            }

        } catch (Exception e) {
            logger.severe("Exception ADBackupArchive.moveBackupToArchive() : " + LogWriter.getStackTrace(e));
            e.printStackTrace();
        }
    }


    /**
     * @param params contains the list of delegated domains of an admin for whom archiveStats is to be fetched
     * @return total archive size and number of archives
     */
    public static JSONObject getArchiveStats(JSONObject params) {
        // Returns four values for the delegated domains whose ADMIN_STATUS is 1. noOfArchives and
        // totArchiveSize are the count and ARCHIVED_SIZE sum of successful AD archives.
        // noOfIndexedArchives counts full and initial backups that still have a live status.
        // indexedArchiveSize comes from index statistics. On an exception, the keys filled so far
        // are returned.
        JSONObject jObj = new JSONObject();
        JSONArray domainIds = params.getJSONArray("delegatedDomains");
        Long[] delegatedDomains = JSONArrayUtil.toLongArray(domainIds);
        Long archiveSize=0L;

        try {
            String archiveTable = "RMPBackupArchiveInfo";
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(archiveTable));
            query.addSelectColumn(Column.getColumn(archiveTable, "*"));

            Join domainJoin = new Join(archiveTable, "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
            query.addJoin(domainJoin);

            Criteria archiveCriteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
                    .and(Column.getColumn(archiveTable, "DOMAIN_ID"), delegatedDomains, QueryConstants.IN)
                    .and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);

            Criteria domainDisabledCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            query.setCriteria(archiveCriteria.and(domainDisabledCriteria));

            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator archiveInfoIter = dObj.getRows(archiveTable);
            while (archiveInfoIter.hasNext()) {
                Row archiveInfoRow = (Row)archiveInfoIter.next();
                archiveSize += (Long)archiveInfoRow.get("ARCHIVED_SIZE");
            }

            // The count is taken from the archive table rows already loaded by the query above, so
            // no second query is needed.
            jObj.put("noOfArchives", dObj.size(""+archiveTable) );
            jObj.put("totArchiveSize", archiveSize );

            String fullBackupTable = "RMPFullBackupInfo";
            String opInfoTable = "RMPOperationInfo";

            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
            sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));

            Join operationInfoJoin = new Join(fullBackupTable, opInfoTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            Join domainJoin2 = new Join(fullBackupTable, "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);

            sQuery.addJoin(operationInfoJoin);
            sQuery.addJoin(domainJoin2);

            Criteria backupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL)
                    .or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL);

            // Criteria chaining groups this as (full or initial AND Completed or
            // PartiallyCompleted) OR (Interrupted AND initial), the same backups startArchive
            // accepts. The live-status and domain filters below apply to the whole group.
            backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL)
                    .or(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUAL))
                    .or(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL)
                            .and(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));

            backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL)
                    .or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
                    .or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL)
                    .or(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));

            backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(fullBackupTable, "DOMAIN_ID"), delegatedDomains, QueryConstants.IN));
            sQuery.setCriteria(backupCriteria.and(domainDisabledCriteria));

            jObj.put("noOfIndexedArchives", CommonUtil.getPersistence().get(sQuery).size(fullBackupTable));
            // The wildcard patterns request statistics for every index with these prefixes, across
            // all domains, not only the delegated ones.
            String endPoint = "rangedattr_*,versioninfo_*,gplinkattr_*,bitlockerkey_*/_stats";
            jObj.put("indexedArchiveSize", getEsIndexSize(endPoint));

        } catch (Exception ex) {
            logger.severe("Exception in ADBackupArchive.getArchiveStats() , Exception : " + LogWriter.getStackTrace(ex));
            return jObj;
        }
        return jObj;
    }

    /**
     * @param params contains the list of delegated domains of an admin for whom archive table data (available archives) will be fetched
     * @return archive table rows and total count
     */
    public static JSONObject getArchiveTableData(JSONObject params) {

        // Reads one page of successful AD archive rows for full and initial backups of enabled
        // domains in the given list, sorted by backup start time. It adds the domain name, backup
        // date range and retention flag to each row. count comes from getTotRecords rather than
        // from the page size. On an exception the result is empty, because data and count are only
        // added after the loop.
        int pageNo = params.getInt("pageNo");
        int tableLimit = params.getInt("tableLimit");
        boolean isAscending = params.getBoolean("isAscending");
        JSONArray domainIds = params.getJSONArray("domainIds");
        Long[] domainIdArray = JSONArrayUtil.toLongArray(domainIds);

        JSONArray tableDataList = new JSONArray();
        JSONObject archiveData = new JSONObject();
        try {
            String archiveTable = "RMPBackupArchiveInfo";
            String backupStatusTable = "RMPFullBackupInfo";
            String operationInfoTable = "RMPOperationInfo";

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
            Join join = new Join(archiveTable, backupStatusTable, new String[]{"FULLBACKUP_ID"}, new String[]{"FULLBACKUP_ID"}, Join. INNER_JOIN);
            Join join2 = new Join(archiveTable, operationInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join. INNER_JOIN);
            Join join3 = new Join(archiveTable, "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join. INNER_JOIN);

            sQuery.addJoin(join);
            sQuery.addJoin(join2);
            sQuery.addJoin(join3);

            // The loop reads cells by these positions: 0 DOMAIN_ID, 1 FULLBACKUP_ID, 2
            // ARCHIVE_NAME, 3 ARCHIVE_ID, 4 ARCHIVED_SIZE, 5 LIVE_SIZE, 6 STATUS. Adding or
            // reordering a select column shifts every index used there.
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "DOMAIN_ID"));
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "FULLBACKUP_ID"));
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_NAME"));
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVED_SIZE"));
            sQuery.addSelectColumn(Column.getColumn(archiveTable, "LIVE_SIZE"));

            sQuery.addSelectColumn(Column.getColumn(backupStatusTable, "STATUS"));

            sQuery.addSortColumn(new SortColumn(operationInfoTable, "START_TIME", isAscending));

            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(archiveTable, "DOMAIN_ID"), domainIdArray, QueryConstants.IN))
                    .and(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
                    .and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL)
                            .or(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL)
                            );

            sQuery.setCriteria(criteria);

            // The range start is 1-based. With pageNo 2 and tableLimit 10, the start is 2 * 10 + 1
            // = 21, and up to 10 rows are returned. pageNo 0 starts at row 1.
            sQuery.setRange(new Range(pageNo * tableLimit + 1, tableLimit));
            CustomViewRequest cvRequest = new CustomViewRequest(sQuery);
            // The page is fetched through the TableViewManager bean, which applies the range and
            // returns the rows as a table model.
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();

            for (int eachRow = 0; eachRow < rowcount; eachRow++) {

                // Every cell is converted with toString and then parsed, so a null cell throws and
                // the method returns the empty result.
                long domainId = Long.parseLong(model.getValueAt(eachRow, 0).toString());
                long fullBackupId = Long.parseLong(model.getValueAt(eachRow, 1).toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("ARCHIVE_NAME", model.getValueAt(eachRow, 2).toString());
                jsonObj.put("ARCHIVE_ID", Long.parseLong(model.getValueAt(eachRow, 3).toString()));
                jsonObj.put("DOMAIN_ID", domainId);
                jsonObj.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
                jsonObj.put("FULLBACKUP_ID", fullBackupId);
                jsonObj.put("ARCHIVED_SIZE", Long.parseLong(model.getValueAt(eachRow, 4).toString()));
                jsonObj.put("LIVE_SIZE", Long.parseLong(model.getValueAt(eachRow, 5).toString()));

                JSONObject backupDate = getBackupDate(fullBackupId, false);

                jsonObj.put("FROM_BACKUP_DATE", backupDate.get("FROM_BACKUP_DATE"));
                jsonObj.put("TO_BACKUP_DATE", backupDate.get("TO_BACKUP_DATE"));
                jsonObj.put("BACKUP_STATUS", Integer.parseInt(model.getValueAt(eachRow, 6).toString()));
                jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId, false));
                tableDataList.put(jsonObj);
            }
            archiveData.put("data", tableDataList);
            archiveData.put("count", getTotRecords(false));

            return archiveData;
        } catch (Exception ex) {

            logger.severe("Exception in  ADBackupArchive.getArchiveTableData(),  Exception : " + LogWriter.getStackTrace(ex));
            return archiveData;
        }

    }

    /**
     * @param params contains static filter data that will be used to filter the records in table(available archives)
     * @return filtered archive rows and their count
     */
    public static JSONObject getArchiveFilteredData(JSONObject params) {

        // Loads every matching row instead of a page, and count is the number of rows built.
        // Filters are added only for keys present in params. An exception adds STATUS ERROR to the
        // result. Both domain name and backup dates are looked up per row, as in the paged view.
        JSONArray tableDataList = new JSONArray();
        JSONObject archiveData = new JSONObject();
        boolean isAscending = params.getBoolean("isAscending");
        try {

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
            Join join = new Join("RMPBackupArchiveInfo", "RMPOperationInfo", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("RMPBackupArchiveInfo", "RMPFullBackupInfo", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
            Join join3 = new Join("RMPBackupArchiveInfo", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
            sQuery.addJoin(join);
            sQuery.addJoin(join2);
            sQuery.addJoin(join3);

            // Passing null as the table selects all columns of every joined table, so archive and
            // backup rows are both available below.
            sQuery.addSelectColumn(Column.getColumn(null,"*"));

            sQuery.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", isAscending));

            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPBackupArchiveInfo", "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL)
                    .and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);

            if (params.has("backupDate")) {
                //backupDate is "yyyy-MM-dd HH:mm - yyyy-MM-dd HH:mm"; both ends are converted to timestamps
                String backupDate = params.getString("backupDate");
                // substring(0, 16) takes the 16-character start, and substring(19) skips the
                // 3-character " - " separator to take the end. Every dash in each half then
                // becomes a slash, giving the yyyy/MM/dd HH:mm form the parser expects.
                String fromDate = backupDate.substring(0, 16);
                String toDate = backupDate.substring(19);
                fromDate = fromDate.replace("-", "/");
                toDate = toDate.replace("-", "/");
                Date fDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(fromDate);
                Date tDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(toDate);
                fromDate = DateUtil.DateToTimestamp(fDate);
                toDate = DateUtil.DateToTimestamp(tDate);

                // Both bounds are inclusive, so backups started exactly at either end are
                // included.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "START_TIME"), fromDate, QueryConstants.GREATER_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "START_TIME"), toDate, QueryConstants.LESS_EQUAL));
            }
            if (params.has("domainIds")) {
                JSONArray domainIds = params.getJSONArray("domainIds");
                Long[] domainIdArray = JSONArrayUtil.toLongArray(domainIds);
                criteria = criteria.and(new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainIdArray, QueryConstants.IN));
            }
            if (params.has("status")) {
                // Status 0 keeps archived-only codes, and status 1 keeps every code with a live
                // flag. Any other value adds no status filter.
                if (params.getInt("status") == 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Archived.getId(), QueryConstants.EQUAL).
                            or(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.EQUAL).
                            or(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.ReadOnly.getId(), QueryConstants.EQUAL));

                } else if (params.getInt("status") == 1) {
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.EQUAL).
                            or(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL).
                            or(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL).
                            or(Column.getColumn("RMPFullBackupInfo", "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
                }
            }
            sQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            if (!dObj.isEmpty()) {
                Iterator archiveIter = dObj.getRows("RMPBackupArchiveInfo");
                Iterator backupInfoIter = dObj.getRows("RMPFullBackupInfo");
                // Archive and backup rows are taken by position from two iterators, and the loop
                // stops when either runs out.
                while (archiveIter.hasNext() && backupInfoIter.hasNext()) {

                    JSONObject jsonObj = new JSONObject();
                    Row archiveRow = (Row) archiveIter.next();
                    Row backupInfoRow = (Row) backupInfoIter.next();
                    long domainId = (long) archiveRow.get("DOMAIN_ID");
                    long fullBackupId = (long) archiveRow.get("FULLBACKUP_ID");
                    jsonObj.put("ARCHIVE_NAME", archiveRow.get("ARCHIVE_NAME"));
                    jsonObj.put("ARCHIVE_ID", archiveRow.get("ARCHIVE_ID"));
                    jsonObj.put("DOMAIN_ID", domainId);
                    jsonObj.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
                    jsonObj.put("FULLBACKUP_ID", fullBackupId);
                    jsonObj.put("ARCHIVED_SIZE", archiveRow.get("ARCHIVED_SIZE"));
                    jsonObj.put("LIVE_SIZE", archiveRow.get("LIVE_SIZE"));
                    JSONObject backupDate = getBackupDate(fullBackupId, false);
                    jsonObj.put("FROM_BACKUP_DATE", backupDate.get("FROM_BACKUP_DATE"));
                    jsonObj.put("TO_BACKUP_DATE", backupDate.get("TO_BACKUP_DATE"));
                    jsonObj.put("BACKUP_STATUS", backupInfoRow.get("STATUS"));
                    jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId, false));
                    tableDataList.put(jsonObj);
                }
            }

            archiveData.put("data", tableDataList);
            // This is the size of this result, not a total across pages.
            archiveData.put("count", tableDataList.length());
            return archiveData;
        } catch (Exception ex) {
            logger.severe("Exception in ADBackupArchive.getArchiveFilteredData() ,  Exception : " + LogWriter.getStackTrace(ex));
            archiveData.put("STATUS", "ERROR");
            ex.printStackTrace();
            return archiveData;
        }

    }

    /**
     * @param domainId - deletes all AD archive files and archive rows of this domain
     */
    public static void deleteArchives(Long domainId) {
        // Removes every AD archive of a domain, whatever its age or status. For each archive row,
        // the four possible zip names are deleted from the domain's archive repository, and then
        // the row itself is deleted. Live indices and backup statistics are not touched, unlike in
        // archiveRetentionHandler. Repository connections are released once, after the loop.
        logger.info("Starting deleting Archives for domain id : " + domainId);

        try {

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
            sQuery.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));

            Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
                    .and((Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID")), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);

            sQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(sQuery);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("RMPBackupArchiveInfo");
                String pathSuffix, archiveFileName[];

                // The repository id is read once, so every zip is deleted from the repository
                // currently configured for the domain.
                Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String fullBackupId = row.get("FULLBACKUP_ID").toString();

                    // delete file
                    archiveFileName = new String[]{"ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip" ,"ad_archive_bitlockerkey_" + domainId + "_" + fullBackupId + ".zip"};
                    pathSuffix = "RMPArchiveFiles" + File.separator + "Active_Directory";
                    BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
                    // delete in db
                    CommonUtil.getPersistence().delete(row);
                    logger.info("Archive deleted : ad_archive_" + domainId + "_" + fullBackupId + ".zip");
                }
                BackupArchiveUtil.disconnectAllRepositories();
                logger.info("Archive's in this domain are deleted");
            } else {
                logger.info("No Archive's found in this domain");
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception ADBackupArchive.deleteArchives() , Archive Deleting Failed ! , ex : " + e);
        }
    }
}
