/*
 * Backs up Elasticsearch data as a snapshot in a filesystem repository under the backup
 * repository's path, zips the snapshot directory, and writes `path.repo` entries into
 * `elasticsearch.yml` on every configured node so that directory is allowed.
 * `findRepositoryToRegister` registers the fs repository `RMPESBackupRepository<id>` at
 * `<REPOSITORY_PATH>\RMPESBackup<id>`. `executeESBackupOperation` later snapshots into that same
 * repository and directory, so registration has to come first. `writeESfile` checks every node
 * before it edits any config file. The Elasticsearch calls share one retry scheme: up to three
 * recursive retries, each with a client from `ESUtil`, after which the failure is thrown or turned
 * into false.
 */
package com.calvodex.rmp.util.backupdb;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.verify.VerifyRepositoryRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.repositories.fs.FsRepository;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESBackupUtil {
	/**
	 * Snapshots all indices into `RMPESBackupRepository<id>`, then zips the snapshot directory
	 * into `<snapshot name>.zip` inside `REPOSITORY_PATH`. Errors are not thrown; they are stored
	 * through `DBBackupManager.updateErrorMsg`.
	 */
	public static void executeESBackupOperation() {
		LogWriter.general.info("ESBackupUtil.executeESBackupOperation started...");
		Hashtable repoDetails = DBBackupManager.getRepositoryDetails();
		try {
			String backupPath = repoDetails.get("REPOSITORY_PATH") + File.separator + "RMPESBackup" + DBBackupManager.getRepositoryId();
			LogWriter.virtual.info("ES Backup Directory :" + backupPath);
			File location = new File(backupPath);
			if (!location.exists() && !location.isDirectory()) {
				location.mkdirs();
			}
			// `startSnapshot` blocks and retries, so when it returns the snapshot files are in
			// `location`; otherwise it has thrown. The returned name is also used as the zip file
			// name.
			String elasticSearchSnapshotName = startSnapshot("RMPESBackupRepository" + DBBackupManager.getRepositoryId(), ESUtil.getRestHighLevelClient(), 0, location);
			DBBackupManager.setESBackupFileName(elasticSearchSnapshotName);
			DBBackupManager.updateBackupFileName();
			// Every entry of the snapshot directory, files and subfolders alike, is zipped under
			// one folder named `RMPESBackup<id>`.
			List<File> fileToZip = new ArrayList();
			for (File snapshotFiles : location.listFiles()) {
				fileToZip.add(snapshotFiles);
			}
			Map<String, List<File>> map = new HashMap<String, List<File>>();
			map.put("RMPESBackup" + DBBackupManager.getRepositoryId(), fileToZip);
			ZipUtils.zip(new File(repoDetails.get("REPOSITORY_PATH").toString()), elasticSearchSnapshotName + ".zip", map);
			location.mkdirs();
		}   catch (Exception ex) {
			LogWriter.general.severe(LogWriter.getStackTrace(ex));			
			// A message containing `repository_missing_exception` is replaced by an i18n key
			// asking for a product restart; any other message is stored verbatim.
			if (ex.getMessage().contains("repository_missing_exception")) {
				DBBackupManager.updateErrorMsg("rmp.admin.db_backup.es_product_restart");
			}
			else {
				DBBackupManager.updateErrorMsg(ex.getMessage());
			}
		}
		LogWriter.general.info("ESBackupUtil.executeESBackupOperation completed...");
	}
	/**
	 * Deletes depth first so each directory is emptied before its own delete, because
	 * `File.delete` does not remove a non-empty directory. A missing file is a no-op, and the
	 * results of the deletes are ignored.
	 */
	public static void recursiveDelete(File file) {
        if (!file.exists()) {
			return;
		}

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                recursiveDelete(f);
            }
        }
        file.delete();
        System.out.println("Deleted file/folder: " + file.getAbsolutePath());
    }
	/**
	 * Registers only when `WindowsESHandler` reports a repository, its schedule status is 3, and
	 * Elasticsearch cannot yet verify a repository with that name, so repeated calls do not
	 * register it twice. All failures are logged, not thrown.
	 */
	public static void findRepositoryToRegister() {
		LogWriter.general.info("ESBackupUtil.findRepositoryToRegister started...");
		try {
			ESUtil.waitForElasticsearchToGetStarted();
			Hashtable repoDetails = WindowsESHandler.getRepoDetails();
			if (!repoDetails.isEmpty()) {
				Long repoId = Long.parseLong(repoDetails.get("REPOSITORY_ID").toString());
				Long schId = Long.parseLong(repoDetails.get("SCHEDULE_ID").toString());
				String path = repoDetails.get("REPOSITORY_PATH").toString();
				if (VMBackupScheduler.getEnableDisableScheduleStatus(schId) == 3 && !hasRepositoryRegistered("RMPESBackupRepository" + repoId)) {
					PutRepositoryRequest request=new PutRepositoryRequest();
					String locationKey = FsRepository.LOCATION_SETTING.getKey();
					String locationValue = path + File.separator + "RMPESBackup" + repoId;
					String compressKey = FsRepository.COMPRESS_SETTING.getKey();
					// Backslashes in the location are doubled, e.g. `E:\bk\RMPESBackup7` becomes
					// `E:\\bk\\RMPESBackup7`, and the repository's compress setting is set to
					// true.
					Settings settings = Settings.builder().put(locationKey, locationValue.replace("\\", "\\\\")).put(compressKey, true).build();
					request.settings(settings);
					request.name("RMPESBackupRepository" + repoId);
					request.type("fs");
					registerRepository(ESUtil.getRestHighLevelClient(), request, 0);

					// With remote nodes configured, an archive repository under
					// `<path>\es_backup_archive` is also registered, and its id and path are saved
					// as system params. `updateYMLFile` and `updateLocalYMLFile` read
					// `SHARED_PATH_FOR_ARCHIVE_SNAPSHOT` back when they build `path.repo`.
					if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
						BackupArchive.registerSnapshotRepository("RMPArchiveRepository" + repoId, path + File.separator + "es_backup_archive");
                        GeneralUtil.setSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT", repoId);
                        GeneralUtil.setSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT", path + File.separator + "es_backup_archive");
                    }
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in registerRepository : " + LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Up to three retries follow the first attempt, whether or not `ESUtil` classifies the error
	 * as retryable; after the third failed retry the error is wrapped and thrown. An
	 * unacknowledged response is only logged.
	 */
	public static void registerRepository(RestHighLevelClient restHighLevelClient, PutRepositoryRequest request, int retriedCount) throws Exception {
		try {
			AcknowledgedResponse response = restHighLevelClient.snapshot().createRepository(request, RequestOptions.DEFAULT);
			boolean acknowledged = response.isAcknowledged();
			if (acknowledged) {
				LogWriter.general.info("successfully registered the repository");
			} else {
				LogWriter.general.info("failed in repository registration");
			}
		} catch (Exception e) {
			boolean isRetryableException = ESUtil.isRetryableException(e);
			if (retriedCount < 3) {
				LogWriter.general.severe("Retryable Exception in ESBackupUtil.registerRepository: repositoryName: " + request.name() + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				restHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LogWriter.general.severe("Retrying registerRepository " + request.name());
				registerRepository(restHighLevelClient, request, retriedCount);
				ESUtil.closeClient(restHighLevelClient);
			} else {
				LogWriter.general.severe("Exception in ESIndexer.registerRepository: repositoryName: " + request.name() + " Stacktrace:\n" + LogWriter.getStackTrace(e));
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * A verify call that succeeds within the one-minute timeout counts as proof that the
	 * repository is registered.
	 */
	public static boolean hasRepositoryRegistered(String repositoryName) {
		boolean flag = false;
        VerifyRepositoryRequest request=new VerifyRepositoryRequest(repositoryName);
        request.timeout("1m");
        flag = checkRepoRegisteredWithRetry(ESUtil.getRestHighLevelClient(), request, 0);
		return flag;
	}
	/**
	 * Unlike `registerRepository`, this retries only retryable errors, at most three times. A
	 * non-retryable error, or a failure after the third retry, returns false instead of throwing.
	 */
	public static boolean checkRepoRegisteredWithRetry(RestHighLevelClient client, VerifyRepositoryRequest request, int retriedCount) {
        try {
            client.snapshot().verifyRepository(request, RequestOptions.DEFAULT);
            return true;
        } catch (Exception e) {
            boolean isRetryableException = ESUtil.isRetryableException(e);
            if(isRetryableException && retriedCount < 3) {
                LogWriter.general.severe("Retryable Exception in ESBackupUtil.checkRepoRegisteredWithRetry: repoName: "+request.name()+" Exception: "+e+" isRetryableException: " + isRetryableException);
                retriedCount++;
                client = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
                LogWriter.general.severe("Retrying checkRepoRegisteredWithRetry "+request.name() );
                Boolean result = checkRepoRegisteredWithRetry(client, request, retriedCount);
                ESUtil.closeClient(client);
                return result;
            } else {
                LogWriter.general.severe("Exception in ESBackupUtil.checkRepoRegisteredWithRetry: repoName: "+request.name()+" Stacktrace:\n"+ LogWriter.getStackTrace(e));
            }
        }
        return false;
    }
	public static String startSnapshot(String repoName, RestHighLevelClient restHighLevelClient, int retriedCount, File file) throws Exception {
		// The name is rebuilt on every attempt, so each retry gets a fresh
		// `snapshot_<id>_<mon>_<dd>_<yyyy>_<HH>_<mm>_<ss>_<SSS>` name with the month in lowercase.
		// The caller receives the name of the attempt that succeeded.
		String dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss_SSS").format(new Date()).toLowerCase();
		String snapshotName = "snapshot_" + DBBackupManager.getRepositoryId() + "_" + dateFormat;
		try {
			CreateSnapshotRequest request = new CreateSnapshotRequest();
			request.repository(repoName);
			request.indices("*");
			// Waiting for completion means a returned name refers to a finished snapshot whose
			// files can be zipped at once.
			request.waitForCompletion(true);
			request.snapshot(snapshotName);
			restHighLevelClient.snapshot().create(request, RequestOptions.DEFAULT);
			LogWriter.general.info("successfully backed up elastic search data of " + repoName + " in this location " + DBBackupManager.getRepositoryDetails().get("REPOSITORY_NAME"));
			return snapshotName;
		} catch (Exception e) {
			try {
				// On a listener timeout the snapshot is deleted from `RMPESBackupRepository<id>`,
				// and the directory is wiped and recreated before the retry. Failures in this
				// cleanup are only logged.
				if (e.getMessage().contains("listener timeout")) {
					DeleteSnapshotRequest delRequest = new DeleteSnapshotRequest("RMPESBackupRepository" + DBBackupManager.getRepositoryId());
					delRequest.snapshot(snapshotName);
					restHighLevelClient.snapshot().delete(delRequest, RequestOptions.DEFAULT);
					
					LogWriter.general.info("Snapshot deleted successfully snapshot name:" + snapshotName);
					recursiveDelete(file);
					file.mkdirs();
				}
			} catch (Exception ex) {
				LogWriter.general.severe("Snapshot deletion failed snapshot name:" + snapshotName + " ex: " + ex.getMessage());
			}
			boolean isRetryableException = ESUtil.isRetryableException(e);
			// Any error is retried up to three times, with a 50-second pause (1000*50 ms) before
			// each retry. A fourth failure is wrapped and thrown.
			if (retriedCount < 3) {
				LogWriter.general.severe("Retryable Exception in ESBackupUtil.startSnapshot: snapshotName: " + repoName + " Exception: " + e + " isRetryableException: " + isRetryableException);
				retriedCount++;
				try {
					Thread.sleep(1000*50);
				} catch (Exception ex) {
					
				}
				restHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				LogWriter.general.severe("Retrying registerRepository " + repoName);
				String retriedSnapshotName = startSnapshot(repoName, restHighLevelClient, retriedCount, file);
				ESUtil.closeClient(restHighLevelClient);
				return retriedSnapshotName;
				
			} else {
				LogWriter.general.severe("Exception in ESIndexer.startSnapshot: snapshotName: " + repoName + " Stacktrace:\n" + LogWriter.getStackTrace(e));
				throw new Exception(e);
			}
		}
	}
	/**
	 * Works in two passes. The first checks every configured node and throws on the first problem,
	 * so no `elasticsearch.yml` is touched unless all nodes pass. The second writes `path.repo` on
	 * each node. Returns an empty JSON object on success, or one holding `ERROR_MSG`.
	 */
	public static JSONObject writeESfile(long selectedRepoID, boolean usePasswordFromConstant, String path) {
		LogWriter.general.severe("ESBackupUtil.writeESfile() called");
		JSONObject json = new JSONObject();
		try {
			ResourceBundle resourceBundleMap = ResourceBundleMgr.getInstance().getBundle();
			JSONArray array = ESClusterDetails.getConfiguredNodes();
			Hashtable selectedRepoDetails = RevertUtil.getRepositoryDetails(selectedRepoID);
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				// A node whose `STATUS` is not 5 fails the whole call. If
				// `usePasswordFromConstant` is false, the node must reach the selected repository;
				// if it is true, each remote node's own directory is connected as a share instead.
				if(data.getInt("STATUS") != 5) {
					throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundleMap.getString("rmp.admin.db_backup.connection_failed"),URLEncoder.encode(data.getString("REPOSITORY_NAME"), "UTF-8")));
				}
				else if(!usePasswordFromConstant) {
					if (!checkRepoNodeConnection(data.getBoolean("IS_LOCAL"), data.getLong("REPOSITORY_ID"), selectedRepoDetails)) {
						throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundleMap.getString("rmp.admin.db_backup.connection_failed_from"), URLEncoder.encode(selectedRepoDetails.get("REPOSITORY_NAME").toString(), "UTF-8"), URLEncoder.encode(data.getString("REPOSITORY_NAME"), "UTF-8")));
					}
				} else if (!data.getBoolean("IS_LOCAL")) {
					String canonicalPath = data.getString("DIRECTORY");
					String sharedPath = RepositoryUtil.formatCanonicalToShared(canonicalPath, data.getString("HOST_NAME"));
					if (!OnPremStorageUtil.connectToStorage(data.getLong("REPOSITORY_ID"), sharedPath).getBoolean("status")) {
						throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundleMap.getString("rmp.admin.db_backup.connection_failed"), URLEncoder.encode(data.getString("REPOSITORY_NAME"), "UTF-8")));
					}
				}
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				String canonicalPath;
				if (!data.getBoolean("IS_LOCAL")) {
					canonicalPath = OnPremStorageUtil.getServicePathDetails(data.getLong("NODE_ID")).getString("DATA_PATH");
					// turn the remote node's local data path into its admin-share UNC path
					String root = Paths.get(canonicalPath).getRoot().toString();
					String  path1 = canonicalPath.substring(root.length());
                    root = root.replace(":\\", "$\\");
                    canonicalPath = "\\\\" + data.getString("HOST_NAME") + "\\" + root + path1;
                    // Example: `D:\RMP\esdata` on host `H` has root `D:\` rewritten to `D$\`,
                    // giving `\\H\D$\RMP\esdata` and the config file
                    // `\\H\D$\RMP\ES\config\elasticsearch.yml`. A data path without `\esdata`
                    // makes `substring` throw, which ends up in `ERROR_MSG`.
                    String fileName = canonicalPath.substring(0, canonicalPath.indexOf("\\esdata")) + File.separator + "ES" + File.separator + "config" + File.separator + "elasticsearch.yml";
                    updateYMLFile(fileName, selectedRepoDetails, usePasswordFromConstant);
				} else {
					String fileName = RmpPaths.ES_PATH + File.separator + "config" + File.separator + "elasticsearch.yml";
					// A non-empty `path` replaces the selected repository's `REPOSITORY_PATH` for
					// the local node only; remote nodes always use the repository details.
					if (!path.isEmpty()) {
						updateLocalYMLFile(fileName, selectedRepoID, path, usePasswordFromConstant);
					}
                    else {
						updateYMLFile(fileName, selectedRepoDetails, usePasswordFromConstant);
					}
				}
			}
		} catch (Exception e) {
			try {
				LogWriter.general.severe("Exception writeESfile() Stack Trace : " + LogWriter.getStackTrace(e));
				json.put("ERROR_MSG", e.getMessage());
			} catch (Exception ex) {

			}
		}
		return json;
	}

	/**
	 * A local repository needs no check. For a remote node, `net use` runs there through
	 * `PSExecHandler` with the node's stored credentials. The check passes only if "The command
	 * completed successfully." appears in stdout on exit code 0, or in stderr otherwise. Any
	 * exception gives false.
	 */
	public static Boolean checkRepoNodeConnection(Boolean isRepositoryInLocalNode, Long nodeId, Hashtable selectedRepositoryDetails) {
		try {
			if (isRepositoryInLocalNode) {
				return true;
			} else {
				JSONObject storageDetails = OnPremStorageUtil.getStorageDetails(nodeId, true);
				String commandToExec = getCommandtoExecForResgister(selectedRepositoryDetails);
				PSExecResponse response = PSExecHandler.executeRemoteCommand(storageDetails.getString("HOST_NAME"), storageDetails.getString("DOMAIN_NAME"), storageDetails.getString("REPOSITORY_USERNAME"), storageDetails.getString("REPOSITORY_PASSWORD"), commandToExec);
				LogWriter.general.info(response.toString());
				int status = response.getExitCode();
				String result = "";
				if (status == 0) {
					result = response.getOutputstream();
				} else {
					result = response.getErrorstream();
				}
				if (result.contains("The command completed successfully.")) {
					return true;
				}
				else {
					LogWriter.general.info(response.toString());
				}
			}
		} catch (Exception ex) {
			LogWriter.general.info("Exception in ESBackupUtil.checkRepoNodeConnection: " + ex.getLocalizedMessage());
		}
		return false;
	}
	/**
	 * Drops one trailing separator, e.g. `\\host\share\` becomes `\\host\share`. The path is
	 * quoted if it contains a space, and the password and user name pass through `quoteArg`.
	 */
	private static String getCommandtoExecForResgister(Hashtable rowForRepo) {
		String selectedRepoPath = rowForRepo.get("REPOSITORY_PATH").toString();
		selectedRepoPath = ((selectedRepoPath.lastIndexOf(File.separator) == selectedRepoPath.length() - 1) ? selectedRepoPath.substring(0, selectedRepoPath.length() - 1) : selectedRepoPath);
		if (selectedRepoPath.contains(" ")) {
			selectedRepoPath = "\"" + selectedRepoPath + "\"";
		}
		String commandToExec = "-s net use " + selectedRepoPath + " " + quoteArg(String.valueOf(rowForRepo.get("PASSWORD"))) + " /user:" + quoteArg(String.valueOf(rowForRepo.get("USERNAME")));
		return commandToExec;
    }
	/**
	 * Wraps the value in double quotes. A quote gets one more backslash than the run of
	 * backslashes before it, so `a"b` becomes `"a\"b"` and `a\"b` becomes `"a\\\"b"`. Trailing
	 * backslashes are doubled so they do not escape the closing quote, so `a\` becomes `"a\\"`.
	 */
	public static String quoteArg(String value) {
		StringBuilder sb = new StringBuilder("\"");
		int slashes = 0;
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				slashes++;
			} else {
				if (c == '"') {
					for (int j = 0; j <= slashes; j++) {
						sb.append('\\');
					}
				}
				slashes = 0;
			}
			sb.append(c);
		}
		for (int j = 0; j < slashes; j++) {
			sb.append('\\');
		}
		return sb.append('"').toString();
	}
	/**
	 * Builds the `path.repo` line and passes it to `ESFileUtil.editFile` under the key
	 * `path.repo`. The archive location is `SHARED_PATH_FOR_ARCHIVE_SNAPSHOT` when remote nodes
	 * are configured, else `RmpPaths.ES_ARCHIVE_DIR`.
	 */
	public static void updateLocalYMLFile(String fileName, long selectedRepoID, String selectedRepoPath, Boolean usePasswordFromConstant) throws Exception {
		LogWriter.general.info("ESBackupUtil.updateLocalYMLFile() called with path " + selectedRepoPath);
		HashMap<String, String> ymlFileData = new HashMap<String, String>();
        String  repositoryLocation;
		if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))){
			repositoryLocation = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
		   	repositoryLocation = repositoryLocation == null ? "" : repositoryLocation;
            // With `usePasswordFromConstant` set, the shared archive path is dropped, which leads
            // to `path.repo: [""]`.
            repositoryLocation = usePasswordFromConstant ? "": repositoryLocation;
		}
		else {
			repositoryLocation = RmpPaths.ES_ARCHIVE_DIR;
		}
        // Example: path `E:\bk`, id 7 and archive `C:\arch` give `path.repo:
        // ["E:\\bk\\RMPESBackup7","C:\\arch"]`.
        repositoryLocation = repositoryLocation.replace("\\", "\\\\");
        String key;
		if(!usePasswordFromConstant) {
			selectedRepoPath = selectedRepoPath.replace("\\", "\\\\");
			key = "path.repo: [\"" + selectedRepoPath + File.separator.replace("\\", "\\\\") + "RMPESBackup" + selectedRepoID + "\",\"" + repositoryLocation + "\"]";
        }
        else {
			key = "path.repo: [\"" + repositoryLocation + "\"]";
		}
		ymlFileData.put("path.repo", key);
		ESFileUtil.editFile(fileName , ymlFileData);
	} 
	/**
	 * Builds the same `path.repo` line as `updateLocalYMLFile`, but takes the repository path and
	 * id from `selectedRepositoryDetails`.
	 */
	public static void updateYMLFile(String fileName, Hashtable selectedRepositoryDetails, boolean usePasswordFromConstant) throws Exception {
		String selectedRepoPath = (String)selectedRepositoryDetails.get("REPOSITORY_PATH");
		LogWriter.general.info("ESBackupUtil.updateYMLFile() called with path " + selectedRepoPath);
		HashMap<String, String> ymlFileData = new HashMap<String, String>();
        String  repositoryLocation;
		if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))){
			repositoryLocation = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
		   	repositoryLocation = repositoryLocation == null ? "" : repositoryLocation;
            repositoryLocation = usePasswordFromConstant ? "": repositoryLocation;
		}
		else {
			repositoryLocation = RmpPaths.ES_ARCHIVE_DIR;
		}
        repositoryLocation = repositoryLocation.replace("\\", "\\\\");
        String key;
		if(!usePasswordFromConstant) {
			selectedRepoPath = selectedRepoPath.replace("\\", "\\\\");
			key = "path.repo: [\"" + selectedRepoPath + File.separator.replace("\\", "\\\\") + "RMPESBackup" + selectedRepositoryDetails.get("REPOSITORY_ID") + "\",\"" + repositoryLocation + "\"]";
        }
        else {
			key = "path.repo: [\"" + repositoryLocation + "\"]";
		}
		ymlFileData.put("path.repo", key);
		ESFileUtil.editFile(fileName, ymlFileData);
	} 	
}
