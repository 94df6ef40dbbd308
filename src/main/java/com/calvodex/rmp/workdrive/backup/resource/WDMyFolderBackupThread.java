/*
 * Backs up one user's private folder as a worker task. runTask retries earlier failed files, then
 * chooses a full or an incremental pass from the change token stored on the parent thread for this
 * folder; a missing or empty token means full. The full pass lists the folder tree page by page
 * through the REST API and feeds a WDFirstFullBackup; the incremental pass pages through the
 * changes endpoint from the stored token and feeds a WDIncrementalBackup. A fresh token is kept
 * only if not force-terminated, and runTask's finally block saves it on the parent, reports
 * failures and deletes temporary files.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDBackupWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDMyFolderBackupThread extends WDBackupWorkerThread{

	final WDBackupCollector backupCollector;
	final WDFolderBackupThread folderBackupThread;
	private final Long userId;
	private final String myFolderId;
	private final HashMap<String, Object> userDetails;
	/**
	 * Set only when a pass finishes without force-termination; while it is null or empty nothing
	 * is saved, so the next run starts again from the previously stored token.
	 */
	private JSONObject myFolderChangeToken;
	final WDFailedFilesHandler failedFilesHandler;
	/**
	 * Per-folder temporary directory built from the repository id, backup ids and folder id;
	 * runTask deletes it in its finally block, also after failure.
	 */
	final String filesDataBackupPathTemp;
	private final FileNameGenerator fileNameGenerator;

	public WDMyFolderBackupThread(WDFolderBackupThread a_folderBackupThread){
		this.backupCollector = a_folderBackupThread.getBackupCollector();
		this.folderBackupThread = a_folderBackupThread;
		this.userId = a_folderBackupThread.getFolderProperties().getLong("USER_ID");
		this.userDetails = WDUserUtil.getUserDetails(this.userId);
		// If the user details lack MY_FOLDER_ID, the map returns null and toString throws, so
		// construction fails.
		this.myFolderId = this.userDetails.get("MY_FOLDER_ID").toString();
		this.failedFilesHandler = new WDFailedFilesHandler(this);
		this.filesDataBackupPathTemp = WDFolderBackupThread.getFilesDataBackupPathTemp(this.backupCollector.getRepositoryId(), this.backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), this.myFolderId);
		this.fileNameGenerator = new FileNameGenerator(this.filesDataBackupPathTemp);
		doNotSetUserInterruptionErrorMessage();
	}

	@Override
	public void runTask() {
		try{
			WDUtil.getLogger().logMessage("info", this+" started");
			failedFilesHandler.retryPreviousFailedFiles();

			// Three cases: no token for this folder means first full backup; an empty token object
			// means only a full backup was recorded, so it is repeated; otherwise an incremental
			// pass starts from the stored token.
			if(this.folderBackupThread.getPrevChangeTokens().has(myFolderId)){
				//incremental backup
				if(this.folderBackupThread.getPrevChangeTokens().getJSONObject(myFolderId).isEmpty()){
					//only first full backup done
					doFirstFullBackup();
				} else {
					doIncrementalBackup(this.folderBackupThread.getPrevChangeTokens().getJSONObject(myFolderId));
				}
			} else {
				//First Full Backup
				doFirstFullBackup();
			}
			failedFilesHandler.finish();
		} catch(Exception ex){
			terminate(ex);
		} finally {
			// Runs even after terminate: any failed download marks the status with code 2 and a
			// partial-failure message key.
			if (failedFilesHandler.failedFilesCount > 0) {
				WDUtil.getLogger().logMessage("info", this+" - failed to download "+failedFilesHandler.failedFilesCount+" files");
				updateStatus(2, "rmp.gsuite.backup.failed_to_download_some_files");
			}
			if (myFolderChangeToken != null && !myFolderChangeToken.isEmpty()) {
				this.folderBackupThread.setChangeTokens(myFolderId, myFolderChangeToken);
			}
			FileUtil.deleteDir(new File(filesDataBackupPathTemp));
		}
	}

	private void doFirstFullBackup(){
		try {
			//stop any further actions
			if(isForceTerminated()){
				return;
			}
			//Get change token for this batch
			WDUtil.getLogger().logAPICall(this.toString());
			// The token is read before the listing begins and is saved only after finish returns,
			// so a run that stops midway keeps the earlier token.
			JSONObject changeToken = getChangeToken(myFolderId);

			WDFirstFullBackup backupObject = new WDFirstFullBackup(this);
			WDUtil.getLogger().logMessage("info", "Getting folders list for my folder:"+myFolderId);
			addFoldersAndFiles(backupObject, true, myFolderId);
			// Blocks until downloads for the whole tree have finished, since all pages were fed
			// into this one object.
			backupObject.finish();

			if (!isForceTerminated()) {
				// Copied through its string form so the stored token is a separate object from the
				// one returned by getChangeToken.
				this.myFolderChangeToken = new JSONObject(changeToken.toString());
			}

		} catch(Exception ex){
			terminate(ex);
		}
	}

	private void doIncrementalBackup(JSONObject changeToken){

		try{
			//stop any further actions
			if(isForceTerminated()){
				return;
			}
			//Get change token for this batch
			WDUtil.getLogger().logAPICall(this.toString());
			JSONObject newChangeToken = getChangeToken(myFolderId);
			String url = folderBackupThread.getDataCenter().getBaseUrl()+ "api/v1/"+"changes";

			WDIncrementalBackup backupObject = new WDIncrementalBackup(this);
			// Takes the text between the first and second "="; for "x=abc" this gives "abc". A
			// token with no "=" throws, which the catch below turns into terminate.
			String startPageToken = changeToken.getString("token").split("=")[1];
			Map<String, String> query = new HashMap<>();
			boolean hasNextPage = false;
			// Runs at least one request; it stops when the cursor reports has_next false, or after
			// terminate when "data" or "links" is missing.
			do {
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);

				if(response.has("data")){
					JSONArray data = response.getJSONArray("data");
					backupObject.addFilesToBeBackedUp(data);
				} else {
					WDUtil.getLogger().logSevere("Error :"+response);
					terminate("Error in getting changes");
					break;
				}
				if(response.has("links")){
					JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
					hasNextPage = cursor.getBoolean("has_next");
					if (hasNextPage) {
						startPageToken = cursor.getString("next").split("=")[1];
					}
				} else {
					WDUtil.getLogger().logSevere("Error in getting links");
					terminate("Error in getting links");
					break;
				}
			} while(hasNextPage);

			backupObject.finish();
			if (!isForceTerminated()) {
				this.myFolderChangeToken = new JSONObject(newChangeToken.toString());
			}
		} catch(Exception ex){
			WDUtil.getLogger().logExceptionStackTrace(ex);
			terminate(ex);
		}
	}

	/**
	 * Walks the tree depth first: the root uses the privatespace endpoint, and every entry with a
	 * non-zero folders_count or files_count is recursed into through the files endpoint before its
	 * own page is submitted, so deeper pages reach the backup object first. Recursion depth equals
	 * folder depth.
	 */
	private void addFoldersAndFiles(WDFirstFullBackup backupObject, boolean isMyFolder, String parentFolderId){

		try{
			//stop any further actions
			if(isForceTerminated()){
				return;
			}

			WDUtil.getLogger().logAPICall(this.toString() + " for resourceId : " + parentFolderId);
			String url;
			if (isMyFolder) {
				url = folderBackupThread.getDataCenter().getBaseUrl()+ "api/v1/"+"privatespace/"+parentFolderId+"/files";
			} else {
				url = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/"+"files/"+parentFolderId+"/files";
			}

			Map<String, String> query = new HashMap<>();
			boolean hasNextPage = false;
			// "0" asks for the first page; later values come from the cursor's next link.
			String startPageToken = "0";
			do {
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null);

				if(response.has("data")){
					JSONArray data = response.getJSONArray("data");
					ArrayList<WDResourceProperties> files = new ArrayList<>();
					for (int i=0;i<data.length();i++) {
						JSONObject resourceDetails = data.getJSONObject(i);
						JSONObject attributes = resourceDetails.getJSONObject("attributes");
						String resourceId = resourceDetails.getString("id");
						int childFolderCount = attributes.getJSONObject("storage_info").getInt("folders_count");
						int childFileCount = attributes.getJSONObject("storage_info").getInt("files_count");
						// The type is compared case-insensitively with the folder enum constant's
						// name.
						boolean isFolder = attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name());
						WDResourceProperties properties = new WDResourceProperties(resourceDetails);
						if (childFolderCount > 0 || childFileCount > 0) {
							addFoldersAndFiles(backupObject, false, resourceId);
						}
						if (isFolder) {
							properties.setResourceType(true);
							files.add(properties);
						} else {
							// Files for which retentionCheck returns true are left out. For the
							// rest the version defaults to 1.0 and is replaced by the
							// version_number of the first entry when the versions response has a
							// non-empty "data" array.
							if (!retentionCheck(attributes.getLong("modified_time_in_millisecond"))) {
								double versionNumber = 1d;
								String versionUrl = folderBackupThread.getDataCenter().getBaseUrl()+"api/v1/"+"files/"+resourceId+"/versions";
								JSONObject versionResponse = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), versionUrl, "GET", null, null, null, null);
								if(versionResponse.has("data")) {
									JSONArray versionData = versionResponse.getJSONArray("data");
									if (!versionData.isEmpty()) {
										versionNumber = versionData.getJSONObject(0).getJSONObject("attributes").getDouble("version_number");
									}
								}
								properties.setResourceType(false);
								properties.setVersion(versionNumber);
								files.add(properties);
							}
						}
					}
					// The whole page goes in as one batch, after the recursive calls for its
					// children have returned.
					backupObject.addFilesToBeBackedUp(files);
				} else {
					WDUtil.getLogger().logSevere("Error :"+response);
					terminate("Error in getting folder contents");
					break;
				}

				if(response.has("links")){
					JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
					hasNextPage = cursor.getBoolean("has_next");
					if (hasNextPage) {
						startPageToken = cursor.getString("next").split("=")[1];
					}
				} else {
					WDUtil.getLogger().logSevere("Error in getting links");
					terminate("Error in getting links");
					break;
				}
			} while(hasNextPage);

		} catch(Exception e){
			WDUtil.getLogger().logExceptionStackTrace(e);
			terminate(e);
		}
	}

	/**
	 * Returns the "attributes" of "data" on success. An error response terminates the task only
	 * when the first error id matches the one checked code; any other error, or an exception after
	 * terminate, yields an empty object, which the callers never save as a change token.
	 */
	private JSONObject getChangeToken(String folderId){
		try {
			String url = new StringBuilder().append(folderBackupThread.getDataCenter().getBaseUrl()).append("api/v1/").append("changes").append("/").append(folderId).toString();
			Map<String, String> query = new HashMap<>();
			query.put("page[token]", "latest");
			JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
			if (response.has("data")) {
				JSONObject data = response.getJSONObject("data");
				return data.getJSONObject("attributes");
			} else if(response.has("errors")) {
				JSONArray errors = response.getJSONArray("errors");
				if(errors.getJSONObject(0).getString("id").equalsIgnoreCase("R008")) {
					terminate(errors.getJSONObject(0).getString("title"));
				}
			}
		} catch(Exception e) {
			terminate(e);
		}
		return new JSONObject();
	}

	private JSONObject getResourceData(String resourceId){
		//Get the metadata details
		try {
			// Yields the "data" object, or null when the response lacks it or the call throws
			// after terminate.
			JSONObject response = WDRestAPIUtil.getResourceData(resourceId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter());
			if (!response.has("data")) {
				return null;
			}
			return response.getJSONObject("data");
		} catch(Exception e) {
			terminate(e);
			return null;
		}
	}

	public long getUserId() {
		return this.userId;
	}

	public String getMyFolderId() {
		return this.myFolderId;
	}

	public String getUserName() {
		return this.userDetails.get("USER_NAME").toString();
	}

	/**
	 * The same count is passed to the parent folder thread and to the backup collector, as in the
	 * two setters below.
	 */
	public void setSuccessfulFoldersCount(long a_count) {
		folderBackupThread.setFolderCount(a_count);
		backupCollector.setFolderCount(a_count);
	}

	public void setSuccessfulFilesCount(long a_count) {
		folderBackupThread.setFilesCount(a_count);
		backupCollector.setFilesCount(a_count);
	}

	public void setSuccessfulFilesSize(long a_size) {
		folderBackupThread.setFilesSize(a_size);
		backupCollector.setFilesSize(a_size);
	}

	public FileNameGenerator getFileNameGenerator() {
		return fileNameGenerator;
	}

	/**
	 * Converts epoch milliseconds to a Date and leaves the decision to the collector; a true
	 * result excludes the file from the full backup.
	 */
	boolean retentionCheck(Long modifiedTime){
		return backupCollector.retentionCheck(new Date(modifiedTime));
	}

}
