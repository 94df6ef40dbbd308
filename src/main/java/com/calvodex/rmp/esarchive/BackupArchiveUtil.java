/*
 * Moves backup archive zip files between local folders, network shares and Azure storage, deletes
 * them again, keeps each Elasticsearch node's path.repo setting in step with the archive
 * repository, and reads or repoints archive data in the database. The two move entry points pick a
 * transfer helper from the repository type. Each helper opens a credentialed connection to the
 * share, copies the file, closes the connection and returns the archived file's length, or 0 on
 * restore. Share deletions instead keep their connection open in a static map shared by every
 * call, until disconnectAllRepositories closes them all.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants.RepositoryTypes;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.cloud.azure.AzStorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.winutil.DirectoryUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupArchiveUtil {

    private static final Logger LOGGER = LogWriter.esArchive;
    /**
     * Open share connections made by deleteRemoteArchive, keyed by repository id, each holding the
     * connectionPath, userName and password needed to disconnect later. An entry stays until
     * disconnectAllRepositories clears the whole map.
     */
    private static final Map<Long, JSONObject> CONNECTEDREPOS = new HashMap<>();

    /**
     * Rewrites path.repo in elasticsearch.yml for every node joined to a non-deleted storage
     * repository. When adding, it keeps any existing DB backup repo entry and replaces the rest
     * with the archive path. When removing, it resets the list to a default.
     */
    public static void updateArchiveRepoInESConf(String archiveRepoPath, boolean removeRepoPath) {
        LOGGER.info("updateArchiveRepoInESConf() called with repoPath : " + archiveRepoPath);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            // The inner join keeps only nodes whose repository row exists with IS_DELETED false,
            // so nodes of deleted repositories are left alone.
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPESNodesDetails","*"));
            query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(query);
            Iterator iter = dObj.getRows("RMPESNodesDetails");
            // Each backslash is doubled because the path is written inside a double-quoted yml
            // string, where a backslash escapes. For example, E:\Arch becomes E:\\Arch.
            archiveRepoPath = archiveRepoPath.replace("\\", "\\\\");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Only a node whose IP column is exactly "localhost" uses the local config folder.
                // Every other node is reached through a network path built from its HOST_NAME.
                boolean isLocal = row.get("IP").equals("localhost");
                String esConfigFilePath, existRepoPath;
                if (isLocal) {
                    esConfigFilePath = RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
                } else {
                    // Turns the node's data path into an administrative-share path. For example,
                    // DATA_PATH D:\RMP\esdata on host node2 gives root "D:\" and rest
                    // "RMP\esdata", so the root becomes "D$\" and the path becomes
                    // \\node2\D$\RMP\esdata.
                    String connectionPath = OnPremStorageUtil.getServicePathDetails((long) row.get("UNIQUE_ID")).getString("DATA_PATH");
                    String root = Paths.get(connectionPath).getRoot().toString();
                    String filePath = connectionPath.substring(root.length());
                    root = root.replace(":\\", "$\\");
                    connectionPath = "\\\\" + row.get("HOST_NAME") + "\\" + root + filePath;
                    // Cuts the path at \esdata and appends the ES config file. The example gives
                    // \\node2\D$\RMP\ES\config\elasticsearch.yml. If the data path has no \esdata,
                    // indexOf returns -1 and substring throws, which ends the whole loop through
                    // the outer catch.
                    esConfigFilePath = connectionPath.substring(0, connectionPath.indexOf("\\esdata")) + File.separator + "ES"
                            + File.separator + "config" + File.separator + "elasticsearch.yml";
                }
                HashMap<String, String> propertiesToBeUpdated = new HashMap<>();
                existRepoPath = ESFileUtil.readConfFile(esConfigFilePath, "path.repo");
                if (!removeRepoPath) {
                    String dbBackupPath = "";
                    if (existRepoPath != null) {
                        // This node already lists the archive path, so its file is not rewritten.
                        if (existRepoPath.contains(archiveRepoPath)) {
                            continue;
                        }
                        // keep an existing DB backup repo path next to the archive path
                        JSONArray pathArray = new JSONArray(existRepoPath);
                        for (Object object : pathArray) {
                            String path = object.toString();
                            if (!path.contains("\\RMPESBackup")) {
                                continue;
                            }
                            // The carried entry is re-escaped and given a trailing comma so it can
                            // precede the archive path. For example, existing
                            // ["C:\RMPESBackup","E:\old"] with new path E:\new yields path.repo:
                            // ["C:\\RMPESBackup","E:\\new"].
                            dbBackupPath = "\"" + path.replace("\\", "\\\\") + "\",";
                            break;
                        }
                    }
                    // The value stored is the whole yml line, key included, not just the list.
                    propertiesToBeUpdated.put("path.repo", "path.repo: [" + dbBackupPath + "\"" + archiveRepoPath + "\"]");
                } else {
                    // Removal does not read the existing list. With a remote node configured, the
                    // list becomes a single empty string. Otherwise it becomes the default local
                    // archive folder.
                    if (Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
                        propertiesToBeUpdated.put("path.repo", "path.repo: [\"\"]");
                    } else {
                        propertiesToBeUpdated.put("path.repo", "path.repo: [\"" + RmpPaths.ES_ARCHIVE_DIR + "\"]");
                    }
                }
                ESFileUtil.editFile(esConfigFilePath, propertiesToBeUpdated);
            }
        } catch (Exception e) {
            // One failing node aborts the remaining nodes, because the catch is outside the loop.
            LOGGER.severe("Exception in BackupArchiveUtil.updateArchiveRepoInESConf() : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies an archive between this machine and a repository described by archiveRepoDetails. The
     * REPOSITORY_TYPE value indexes RepositoryTypes.repositoryTypes and must be an Integer for the
     * cast to succeed. Only archiving, not restoring, returns a size: a SHARED or cloud restore
     * leaves the result at 0, and a local restore returns 0 from the helper.
     */
    public static long moveFileToArchiveRepository(String fileName, String source, String destination, Hashtable archiveRepoDetails, boolean isRestore)  throws Exception{
        long archiveFileSize = 0L;
        LOGGER.info("Archive file source :" + source + File.separator + fileName);
        LOGGER.info("Archive file destination :" + destination);
        int repositoryType = (int) archiveRepoDetails.get("REPOSITORY_TYPE");
        Long repositoryId = (Long) archiveRepoDetails.get("REPOSITORY_ID");
        switch (RepositoryTypes.repositoryTypes[repositoryType]) {
            case ONPREMISES:
            case LOCAL:
                archiveFileSize = moveFileLocalToLocal(fileName, source, destination, isRestore);
                break;
            case SHARED:
                if(isRestore)
                    moveFileSharedToLocal(fileName,source,destination,archiveRepoDetails);
                else
                    archiveFileSize = moveFileLocalToShared(fileName, source, destination, archiveRepoDetails, false);
                break;
            case AZURE_FILES:
            case AZURE_BLOB:
                if(isRestore)
                    moveFileCloudToWindows(repositoryId, fileName, source, destination);
                else
                    archiveFileSize = moveFileWindowsToCloud(repositoryId, fileName, source, destination);
                break;
        }
        return archiveFileSize;
    }
    
    /**
     * Handles archives whose other end is a remote repository. The type is read from the source
     * repository on restore and from the destination on archive, so the remote side's type is the
     * one that picks the case. Both repository detail tables are loaded up front, because the
     * shared and cloud branches need credentials from either side.
     */
    public static Long moveFileToArchiveRepoForRemote(String fileName, String source, String destination, Long sourceRepoId, Long destinationRepoId,boolean isRestore) throws Exception {
        long archiveFileSize = 0L;
        LOGGER.info("Archive file source :" + source + File.separator + fileName);
        LOGGER.info("Archive file destination :" + destination);
        Hashtable sourceRepoDetails=RevertUtil.getRepositoryDetails(sourceRepoId);
        Hashtable desRepoDetails=RevertUtil.getRepositoryDetails(destinationRepoId);
        int repositoryType= isRestore ? (Integer) sourceRepoDetails.get("REPOSITORY_TYPE") : (Integer) desRepoDetails.get("REPOSITORY_TYPE");
        switch (RepositoryTypes.repositoryTypes[repositoryType]) {
            case ONPREMISES:
            case LOCAL:
                // Restoring copies the local file back up to the destination share with isRestore
                // true. That skips directory creation and size measurement, so nothing is returned
                // from that call.
                if(isRestore){
                    moveFileLocalToShared(fileName,source, destination, desRepoDetails, true);
                }
                else{
                    moveFileSharedToLocal(fileName,source,destination,sourceRepoDetails);
                    // The share-to-local helper returns nothing, so the archived size is read from
                    // the copied file's length.
                    File file = new File(destination + File.separator + fileName);
                    archiveFileSize = file.length();
                }
                break;
            case SHARED:
                archiveFileSize = moveFileMachineToMachine(fileName, source, destination, sourceRepoDetails,desRepoDetails,isRestore);
                break;
            case AZURE_FILES:
            case AZURE_BLOB:
                // Around the cloud transfer, the non-cloud repository's REPOSITORY_PATH is
                // connected with its stored credentials and then disconnected. On restore that is
                // the destination; on archive it is the source.
                if(isRestore){
                    RMPNativeManager.checkCredentials(desRepoDetails.get("REPOSITORY_PATH").toString(), desRepoDetails.get("USERNAME").toString(),
                            desRepoDetails.get("PASSWORD").toString(), "connect");
                    moveFileCloudToWindows(sourceRepoId, fileName, source, destination);
                    RMPNativeManager.checkCredentials(desRepoDetails.get("REPOSITORY_PATH").toString(), desRepoDetails.get("USERNAME").toString(),
                            desRepoDetails.get("PASSWORD").toString(), "disconnect");
                }
                else {
                    RMPNativeManager.checkCredentials(sourceRepoDetails.get("REPOSITORY_PATH").toString(), sourceRepoDetails.get("USERNAME").toString(),
                            sourceRepoDetails.get("PASSWORD").toString(), "connect");
                    archiveFileSize = moveFileWindowsToCloud(destinationRepoId, fileName, source, destination);
                    RMPNativeManager.checkCredentials(sourceRepoDetails.get("REPOSITORY_PATH").toString(), sourceRepoDetails.get("USERNAME").toString(),
                            sourceRepoDetails.get("PASSWORD").toString(), "disconnect");
                }
                break;
        }
        return archiveFileSize;
    }

    /**
     * Deletes the named archive files under REPOSITORY_PATH plus pathSuffix, using the
     * repository's own type to choose how. Any exception is logged and stops the files not yet
     * handled.
     */
    public static void deleteArchiveFiles(String[] fileNames, String pathSuffix, Long repositoryId) {
        try {
            JSONObject repositoryDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
            String filePath;
            int repositoryType = repositoryDetails.getInt("REPOSITORY_TYPE");
            switch (RepositoryTypes.repositoryTypes[repositoryType]) {
                case ONPREMISES:
                case LOCAL:
                    // No credentials needed
                    filePath = repositoryDetails.get("REPOSITORY_PATH") + File.separator + pathSuffix;
                    for (String fileName : fileNames) {
                        FileUtil.deleteFile(filePath + File.separator + fileName);
                    }
                    break;
                case SHARED:
                    // SMB share with credentials
                    filePath = repositoryDetails.get("REPOSITORY_PATH") + File.separator + pathSuffix;
                    // For Elasticsearch storage, credentials and host name come from the node
                    // configuration found by the repository's HOST_NAME. Other shares use the
                    // stored USERNAME and PASSWORD with a null host, which deleteRemoteArchive
                    // needs only when the path is not already in \\ form.
                    if (repositoryDetails.getBoolean("IS_ES_STORAGE")) {
                        JSONObject remoteRepoDetails = BackupInitiator.getRepoDetails(repositoryId);
                        NodeConfiguration nodeProperties = NodeConfiguration.getNodeProperties(remoteRepoDetails.getString("HOST_NAME"));
                        for (String fileName : fileNames) {
                            // These deletions go through the connection cache, so callers should
                            // call disconnectAllRepositories once the batch is done.
                            deleteRemoteArchive(filePath, fileName, nodeProperties.getDomainUserName(), nodeProperties.getPassword(), nodeProperties.gethostName(), repositoryId);
                        }
                    } else {
                        Hashtable repoDetails = RevertUtil.getRepositoryDetails(repositoryId);
                        for (String fileName : fileNames) {
                            deleteRemoteArchive(filePath, fileName, repoDetails.get("USERNAME").toString(), repoDetails.get("PASSWORD").toString(), null, repositoryId);
                        }
                    }
                    break;
                case AZURE_FILES:
                case AZURE_BLOB:
                    for (String fileName : fileNames) {
                        // Cloud archives are stored as a folder named after the zip without its
                        // extension, matching moveFileWindowsToCloud. Every ".zip" in the name is
                        // removed, so b1.zip becomes b1.
                        fileName = fileName.replace(".zip", "");
                        AzStorageUtil.deleteStorageData(repositoryId, pathSuffix + File.separator + fileName);
                    }
                    break;
            }
        } catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.deleteArchiveFiles(), Exception :" + ex);
        }
    }

    /**
     * Deletes one file on another machine. The connection is opened only the first time a
     * repository id is seen and is recorded in CONNECTEDREPOS, so it stays open for later calls.
     * Failures are logged, not thrown.
     */
    public static void deleteRemoteArchive(String filePath, String fileName, String userName, String password, String hostName, Long repositoryId) {
        try {
            String root, sConnectionPath;
            // The Java literal is two backslashes, so a path that already contains a network
            // prefix is used whole as the connection path.
            if (filePath.contains("\\\\")) {
                sConnectionPath = filePath;
            } else {
                // Maps a drive path to the host's administrative share. For example, E:\Arch\AD on
                // host srv gives root "E:\" → "E$", connection path \\srv\E$, and file folder
                // \\srv\E$\Arch\AD.
                root = Paths.get(filePath).getRoot().toString();
                filePath = filePath.substring(root.length());
                root = root.replace(":\\", "$");
                sConnectionPath = "\\\\" + hostName + File.separator + root;
                filePath = sConnectionPath + File.separator + filePath;
            }
            filePath = filePath + File.separator + fileName;
            // The cache is keyed only by repository id. A later call for the same repository
            // reuses the first connection even if its computed connection path differs.
            if (!CONNECTEDREPOS.containsKey(repositoryId)) {
                RMPNativeManager.checkCredentials(sConnectionPath, userName, password, "connect");
                LOGGER.info("Connected to repository, connectionPath : " + sConnectionPath);
                JSONObject jObj = new JSONObject();
                jObj.put("connectionPath", sConnectionPath);
                jObj.put("userName", userName);
                jObj.put("password", password);
                CONNECTEDREPOS.put(repositoryId, jObj);
            }
            boolean status = FileUtil.deleteFile(filePath);
            LOGGER.info("Deleting archive file in another machine , " + fileName + " , status : " + status);
        } catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.deleteRemoteArchive() : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Closes every connection recorded in CONNECTEDREPOS and then empties the map. If one
     * disconnect throws, the loop stops and the clear is skipped, so the remaining entries stay
     * cached and later deletions will not reconnect for those ids.
     */
    public static void disconnectAllRepositories() {
        try {
            for (Map.Entry<Long, JSONObject> me : CONNECTEDREPOS.entrySet()) {
                JSONObject repoDetails = me.getValue();
                RMPNativeManager.checkCredentials(repoDetails.getString("connectionPath"), repoDetails.getString("userName"), repoDetails.getString("password"), "disconnect");
                LOGGER.info("DisConnected from repository, connectionPath : " + repoDetails.getString("connectionPath"));
            }
            CONNECTEDREPOS.clear();
        } catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.disconnectAllRepositories(), Exception :" + ex);
        }
    }


    /**
     * Copies the file from source into destination, creating the destination folder first, and
     * leaves the source file in place. Files.copy is called without options, so an existing file
     * at the destination makes it throw. The return value is the copied file's length when
     * archiving and 0 on restore. A null isRestore fails on unboxing.
     */
    public static long moveFileLocalToLocal(String fileName, String source, String destination,Boolean isRestore) throws Exception{
        LOGGER.info("Archive zip File moving started... filename : " + fileName);
        DirectoryUtil.createDirectoryIfNotExists(destination);
        source = source + File.separator + fileName;
        destination = destination + File.separator + fileName;
        Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));
        if (movedStatus != null) {
            LOGGER.info("Archive zip File moved successfully to local repo");
        } else {
            LOGGER.info("Archive zip File moving failed !!!");
        }
        if(!isRestore){
            File file = new File(destination);
            return file.length();
        }
        return 0L;
    }

    /**
     * Connects to the destination share with the destination repository's credentials, copies the
     * file in, then disconnects. The destination folder is created only when archiving, so on
     * restore it must already exist. The size is measured only when archiving and is 0 otherwise.
     */
    public static Long moveFileLocalToShared(String fileName, String source, String destination, Hashtable desRepoDetails,boolean isRestore)throws Exception {
        LOGGER.info("Archive zip File moving to shared repo started... filename : " + fileName);
        long archiveFileSize = 0L;
        RMPNativeManager.checkCredentials(destination, desRepoDetails.get("USERNAME").toString(),
                desRepoDetails.get("PASSWORD").toString(), "connect");
        if (!isRestore) {
            DirectoryUtil.createDirectoryIfNotExists(destination);
        }
        source = source + File.separator + fileName;
        destination = destination + File.separator + fileName;
        Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));
        if (!isRestore) {
            File file = new File(destination);
            archiveFileSize = file.length();
        }
        RMPNativeManager.checkCredentials(destination, desRepoDetails.get("USERNAME").toString(), desRepoDetails.get("PASSWORD").toString(), "disconnect");
        if (movedStatus != null) {
            LOGGER.info("Archive zip File moved successfully to shared repo");
        } else {
            LOGGER.info("Archive zip File moving failed !!!");
        }
        return archiveFileSize;
    }
    
    /**
     * Uploads one zip to Azure storage under pathSuffix. The first character of pathSuffix is
     * dropped, so an empty suffix throws. For example, pathSuffix \Arch with b1.zip gives a remote
     * path of Arch\b1.
     */
    public static long moveFileWindowsToCloud(Long repositoryId, String fileName, String source, String pathSuffix) throws Exception {
        LOGGER.info("Archive zip File moving from windows to cloud started... filename : " + fileName);
        pathSuffix = pathSuffix.substring(1);
        pathSuffix = pathSuffix + File.separator + fileName.replace(".zip", "");
        JSONObject repoDetails = AzStorageUtil.getStorageDetails(repositoryId,true);
        String subFolderPath = source + File.separator + fileName.replace(".zip", "");
        File file = new File(source + File.separator + fileName);
        // The length is read before the move, while the zip is still at its original place.
        long archiveFileSize = file.length();
        // The native upload sends a folder, so the zip is moved into a sibling folder of the same
        // base name. For example, C:\tmp\b1.zip moves to C:\tmp\b1\b1.zip, and the folder
        // C:\tmp\b1 is what gets uploaded.
        DirectoryUtil.createDirectoryIfNotExists(subFolderPath);
        Path sourcePath = Paths.get(source + File.separator + fileName);
        Path desPath = Paths.get(subFolderPath + File.separator + fileName);
        Files.move(sourcePath, desPath);
        // The native response is only logged. The returned size does not depend on whether the
        // upload succeeded.
        JSONObject response = StorageManagedNative.moveDataFromWindows(repoDetails.getString("ACCOUNT_NAME"),
                repoDetails.getString("ACCOUNT_KEY"), repoDetails.getInt("REPOSITORY_TYPE"),
                repoDetails.getString("ROOT_FOLDER_NAME"), subFolderPath, pathSuffix);
        LOGGER.info("Archive zip File moved status : " + response);
        return archiveFileSize;
    }

    /**
     * Downloads the folder stored under the trimmed pathSuffix plus the zip's base name into
     * destination, deriving the remote path the same way as the upload. The native response is
     * only logged.
     */
    public static void moveFileCloudToWindows(Long repositoryId, String fileName, String pathSuffix,String destination) throws Exception {
        LOGGER.info("Archive zip File moving from cloud to windows started... filename : " + fileName);
        pathSuffix = pathSuffix.substring(1);
        pathSuffix = pathSuffix + File.separator + fileName.replace(".zip", "");
        JSONObject repoDetails = AzStorageUtil.getStorageDetails(repositoryId,true);
        JSONObject response = StorageManagedNative.moveDataToWindows(repoDetails.getString("ACCOUNT_NAME"),
                repoDetails.getString("ACCOUNT_KEY"), repoDetails.getInt("REPOSITORY_TYPE"),
                repoDetails.getString("ROOT_FOLDER_NAME"), destination, pathSuffix);
        LOGGER.info("Archive zip File moved status : " + response);
    }

    /**
     * Copies an archive from one share to another. It connects to the source share, and to the
     * destination share only when the two repositories' USERNAME values differ. After the copy it
     * disconnects in the same pattern. Any exception is logged and rethrown wrapped in a
     * RuntimeException.
     */
    private static long moveFileMachineToMachine(String fileName, String source, String destination, Hashtable sourceRepo, Hashtable destinationRepo,boolean isRestore) {
        LOGGER.info("Moving archive zip File from one machine to another machine started... file : " + fileName);
        long archiveFileSize = 0;
        try {
            String sConnectionPath = source;
            String dConnectionPath = destination;
            RMPNativeManager.checkCredentials(sConnectionPath, sourceRepo.get("USERNAME").toString(),
                    sourceRepo.get("PASSWORD").toString(), "connect");
            // the destination needs its own connection only when its user differs from the source's
            if (!sourceRepo.get("USERNAME").equals(destinationRepo.get("USERNAME"))) {
                // The destination connection is made at the share level, so the
                // RMPArchiveFiles\Active_Directory or RMPArchiveFiles\Azure_AD subfolder is
                // stripped from the path first. The copy itself still targets the full
                // destination.
                dConnectionPath = dConnectionPath.replace(File.separator + "RMPArchiveFiles" +
                        File.separator + "Active_Directory", "");

                dConnectionPath = dConnectionPath.replace(File.separator + "RMPArchiveFiles" +
                        File.separator + "Azure_AD", "");
                RMPNativeManager.checkCredentials(dConnectionPath, destinationRepo.get("USERNAME").toString(),
                        destinationRepo.get("PASSWORD").toString(), "connect");
            }
            if (!isRestore) {
                DirectoryUtil.createDirectoryIfNotExists(destination);
            }
            source = source + File.separator + fileName;
            destination = destination + File.separator + fileName;
            Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));
            if (!isRestore) {
                File file = new File(destination);
                archiveFileSize += file.length();
            }

            RMPNativeManager.checkCredentials(sConnectionPath, sourceRepo.get("USERNAME").toString(), sourceRepo.get("PASSWORD").toString(), "disconnect");
            if (!sourceRepo.get("USERNAME").equals(destinationRepo.get("USERNAME"))) {
                RMPNativeManager.checkCredentials(dConnectionPath, destinationRepo.get("USERNAME").toString(),
                        destinationRepo.get("PASSWORD").toString(), "disconnect");
            }
            if (movedStatus != null) {
                LOGGER.info("Archive zip File successfully moved to " + destination);
            } else {
                LOGGER.info("Archive zip File not moved !!! ");
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in moveFileMachineToMachine() : , Exception :" + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return archiveFileSize;
    }
    
    /**
     * Creates the local destination folder, connects to the source share with the source
     * repository's credentials, copies the file down and disconnects. No size is returned, so
     * callers measure the copied file themselves.
     */
    private static void moveFileSharedToLocal(String fileName,String source,String destination,Hashtable sourceRepoDetails)throws Exception {
        LOGGER.info("Moving archive zip File from shared repo to local, started... filename : " + fileName);
        DirectoryUtil.createDirectoryIfNotExists(destination);
        RMPNativeManager.checkCredentials(source, sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "connect");
        Path movedStatus = Files.copy(Paths.get(source + File.separator + fileName), Paths.get(destination + File.separator + fileName));
        RMPNativeManager.checkCredentials(source, sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "disconnect");
        if (movedStatus != null) {
            LOGGER.info("successfully moved zip File from shared to local");
        } else {
            LOGGER.info("Archive zip File moving failed !!!");
        }
    }

    /**
     * Moves every backup setting that points at repositoryId onto the repository whose
     * REPOSITORY_NAME equals the fixed literal. Both the RMPBackupSettings and AzureBackupSettings
     * tables are updated. Errors are logged and not rethrown.
     */
    public static void updateArchiveRepository(Long repositoryId) {
        try {
            Criteria repoCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), "RMP-NODE1-1", QueryConstants.EQUAL);
            Row repoRow = CommonUtil.getPersistence().get("RMPStorageRepository", repoCriteria).getFirstRow("RMPStorageRepository");
            long newArchiveRepoId = (long) repoRow.get("REPOSITORY_ID");
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "ARCHIVE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", newArchiveRepoId);
            CommonUtil.getPersistence().update(updateQuery);

            // The second table is updated separately, so a failure here leaves the first update
            // already applied.
            updateQuery = new UpdateQueryImpl("AzureBackupSettings");
            updateQuery.setCriteria(new Criteria(Column.getColumn("AzureBackupSettings", "ARCHIVE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", newArchiveRepoId);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            LOGGER.severe("Exception in updateArchiveRepository() : , Exception :" + e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes each named file from archiveFolder. Files that are already gone are ignored, but the
     * first I/O error ends the loop and is only logged.
     */
    public static void deleteArchivedFiles(String archiveFolder, ArrayList<String> archiveFileName) {
        try {
            for (String fileName : archiveFileName) {
                Files.deleteIfExists(Paths.get(archiveFolder + File.separator + fileName));
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in deleteArchivedFiles() : , Exception : " + e);
        }
    }

    /**
     * Sums ARCHIVED_SIZE over the archive records with Success status for the given domain and
     * module. The status is matched by the enum's ordinal, so reordering that enum changes which
     * rows count. With the domain fixed, the group-by yields at most one row. No matching rows, or
     * any error, gives 0.
     */
    public static long getTotalArchivedBackupSize(long domainId,Long moduleId) throws SQLException {
        DataSet dataSet = null;
        Connection conn = null;
        try {
            Column statusCol = Column.getColumn("RMPBackupArchiveInfo", "STATUS");
            Column domainIdCol = Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID");
            Column totalArchSizeCol = Column.getColumn("RMPBackupArchiveInfo", "ARCHIVED_SIZE","ARCHIVED_SIZE_SUM").summation();
            totalArchSizeCol.setColumnAlias("ARCHIVED_SIZE_SUM");

            Criteria statusCrit = new Criteria(statusCol, ArchiveConstants.Status.Success.ordinal(), QueryConstants.EQUAL);
            Criteria domainIdCrit = new Criteria(Column.getColumn("RMPBackupArchiveInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            Criteria moduleIdCrit = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), moduleId, QueryConstants.EQUAL);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
            query.addSelectColumn(domainIdCol);
            query.addSelectColumn(totalArchSizeCol);
            query.setCriteria(statusCrit.and(domainIdCrit).and(moduleIdCrit));

            List groupByList = new ArrayList();
            groupByList.add(domainIdCol);
            GroupByClause groupByClause = new GroupByClause(groupByList);
            query.setGroupByClause(groupByClause);

            // A raw connection is taken here, so the finally block must close both it and the data
            // set on every path, including the early return.
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (!dataSet.next()) {
                return 0;
            }
            return Long.parseLong(dataSet.getAsString("ARCHIVED_SIZE_SUM"));
        } catch (Exception ex) {
            LOGGER.severe("Exception at getTotalArchivedBackupSizeByDomain: " + LogWriter.getStackTrace(ex));
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }
        return 0;
    }
}
