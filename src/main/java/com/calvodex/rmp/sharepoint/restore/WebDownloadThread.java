/*
 * Restores one site's backed-up files to a local folder, either as a single decrypted file or as a
 * zip of the site's document libraries. For a whole site, a producer thread decrypts each selected
 * file into a staging folder and queues its path. A consumer thread then adds each path to a zip
 * and hands the staged file to the worker's delete pool. The two threads share the filesProduced
 * queue, which ends with a "-1" marker, and the hasAnyExceptions and erroMsg fields. The run
 * method records success or failure and frees the site's operation lock when done.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.explorer.SPDataRetriever;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.sharepoint.explorer.SearchFilter;
import com.calvodex.rmp.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles one site of a restore and takes its download settings, directory, key
 * lookup and counters from the shared DownloadWorker.
 */
public class WebDownloadThread extends WorkerThread implements Runnable {

	DownloadWorker worker;
	long backupJobId;	
	long backupOperationId;
	long siteCollId;
	long siteId;
	String siteTitle;
	String siteUrl;
	private Site site;
	Map<String, String> failedListTitlesVsMessages;
	boolean hasAnyExceptions;
	/**
	 * Unbounded queue of staged file paths, filled by writeFilesToDisk and drained by
	 * readFilesAndAddToZip; the string "-1" marks the end.
	 */
	BlockingQueue<String> filesProduced;
	String zipFolderName;
	String erroMsg;
	ZipFile zipFile;
	ZipParameters zipParameters;
	/**
	 * Full path of the staging folder; the zip is written next to it as this path plus ".zip".
	 */
	String zipDirName;

	WebDownloadThread(DownloadWorker worker, long backupOperationId, long siteCollId, long siteId, String siteTitle, String siteUrl) {
		this.worker = worker;
		this.backupJobId = worker.backupJobId;
		this.backupOperationId = backupOperationId;
		this.siteCollId = siteCollId;
		this.siteId = siteId;
		this.siteTitle = siteTitle;
		this.siteUrl = siteUrl;
		this.hasAnyExceptions = false;	
		this.failedListTitlesVsMessages = new HashMap<>();
		this.site = SiteManager.getSiteManager().getSite(siteId);
		// The operation stays registered on the site until run() releases the lock and deletes it
		// in its finally block.
		this.site.registerOperation(this);	
		this.filesProduced = new LinkedBlockingQueue<String>();
		String time = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss_SSS").format(new Date());
		// Characters not allowed in Windows file names are stripped before the timestamp is added,
		// so a title "HR: Docs" gives "HR Docs_" followed by the time. The millisecond part keeps
		// runs of the same site apart.
		this.zipFolderName = siteTitle.replaceAll("[\\\\/:*?\"<>|]", "") + "_" + time;
		this.zipDirName = worker.directory + File.separator + this.zipFolderName;
		super.initialize(SPConstants.SPOperationType.RESTORE, worker.downloadOperationId, siteId);
		LogWriter.sharepoint.info("WebDownloadThread::WebDownloadThread() - restoreId: " + worker.downloadOperationId + ", sourceWebId=" + siteId);
	}

	@Override
	public void run() {
		LogWriter.sharepoint.info("WebDownloadThread::run() - restoreId: " + worker.downloadOperationId + ", sourceWebId=" + siteId);
		try {
			doDownload();	
		} finally {
			// Success is counted only when no step set hasAnyExceptions; failures were already
			// counted where they were flagged.
			if(!hasAnyExceptions) {
				worker.updateSuccessfullItemsCount();
				addSuccessStep(null, new JSONArray().put(""));
			}
			// Setting this ends the polling loop in terminate(), so it must run on every exit
			// path.
			this.isTerminated = true;
			if (this.site != null) {
				this.site.releaseOperationsLock();
				this.site.deleteOperation(this);
			}
		}
		LogWriter.sharepoint.info("WebDownloadThread completed...");
	}

	private void doDownload(){
		LogWriter.sharepoint.info("Started downloading items of site: " + this.siteTitle);
		try {
			checkForTermination();	
			if (this.worker.isSingleItemDownload != null && this.worker.isSingleItemDownload) {
				checkForTermination();
				// In single-item mode the worker's counter field is the backup-side source path
				// passed to the native download.
				String sourceFilePath = this.worker.counter;
				String fileName = this.worker.fileName;
				File directoryFile = new File(this.worker.directory);
				if (!directoryFile.exists())
					throw new FileNotFoundException("Source " + directoryFile.getName() + "' does not exist");
				if (!directoryFile.isDirectory())
					throw new FileNotFoundException("Source " + directoryFile.getName() + "' is not a directory");
				
				// The listing is taken once, so the renaming loop checks each new name only
				// against files that existed before this download.
				File[] files = directoryFile.listFiles();
				
				// The name is renamed with " - Copy" until no file in the listing matches it. The
				// suffix goes before the last dot, so "a.b.txt" becomes "a.b - Copy.txt".
				boolean find;
				do {
					find = false;
					for (File file : files) {
						if (file.getName().equals(fileName)) {
							LogWriter.sharepoint.info(fileName);
							String[] titleAndExt = fileName.split("\\.");
							int extIndex = fileName.lastIndexOf('.');
							if (titleAndExt.length > 1)
								fileName = fileName.substring(0, extIndex) + " - Copy" + fileName.substring(extIndex);
							else
								fileName = titleAndExt[0] + " - Copy";
							find = true;
						}
					}
				} while (find);
				checkForTermination();	
				String destinationPath = this.worker.directory + File.separator + fileName;
				// Canonical paths settle any ".." or separators in the file name, so the target
				// cannot fall outside the chosen directory.
				if (!isInsideDirectory(directoryFile, new File(destinationPath)))
					throw new IllegalArgumentException("Invalid file name: " + fileName);
				SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, SPBackupServer.getSecretKeyByBackupOperation(this.backupOperationId), this.worker.repositoryId, this.worker.pathId, -1L);	
			} else {
				//get the lists of the site for the selected backup operation
				JSONObject listsQueryInputParams = new JSONObject();
				listsQueryInputParams.put("WEB_ID", this.siteId);
				listsQueryInputParams.put("BACKUP_JOB_ID", this.backupJobId);
				listsQueryInputParams.put("BACKUP_OPERATION_ID", this.backupOperationId);
				
				JSONArray allListsData = SPExplorerServer.getLists(listsQueryInputParams, false, false).getJSONArray("LISTS");
				checkForTermination();			
				// The producer and consumer run at the same time, so files can be zipped while
				// later ones are still downloading; both joins must finish before the result is
				// checked.
				Thread producerThread = new Thread(() -> writeFilesToDisk(allListsData));	
				Thread consumerThread = new Thread(this::readFilesAndAddToZip);
				producerThread.start();
				consumerThread.start();
				producerThread.join();
				consumerThread.join();
				
				// Errors inside the two threads only set the flag and message, so the failed count
				// and step are recorded here once per site, using the last message.
				if(hasAnyExceptions) {
					worker.updateFailedItemsCount();
					addFailedStep(null, new JSONArray().put(erroMsg));
				}
				
				// Deletes the staging folder in the background after waiting at most one second
				// for the delete pool, so this method returns without waiting for disk cleanup.
				Thread zipThread = new Thread(() -> {
					if(!this.worker.fileDeleteWorkerThreadPool.isTerminated()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					FileUtil.deleteDirectory(new File(this.worker.directory + File.separator + this.zipFolderName).getAbsolutePath());
				});
				zipThread.start();
			}

		} catch (Exception e) {
			this.hasAnyExceptions = true;
			worker.updateFailedItemsCount();
			addFailedStep(null, new JSONArray().put(e.getMessage()));
			LogWriter.sharepoint.severe("Exception in WebDownloadThread::run() - " + LogWriter.getStackTrace(e));
		}
		LogWriter.sharepoint.info("Completed downloading items of site: " + this.siteTitle);
	}

	public void writeFilesToDisk(JSONArray allListsData) {
		try {
			Set<String> filesListInsideDummyFolder = new HashSet<String>();
			for (int index = 0; index < allListsData.length(); index++) {
				checkForTermination();
				JSONObject listData = allListsData.getJSONObject(index);
				String currListGuid = listData.getString("Id");
				SPConstants.BaseType sourceListBaseType = SPConstants.BaseType.fromInt(Integer.parseInt(listData.get("BaseType").toString()));
				// to download the only files inside the select site
				if (((!worker.isMultiItemDownload && 
						(!SPConstants.unsupportedListTemplatesForRestore.contains(Integer.parseInt(listData.get("BaseTemplate").toString())) &&
								sourceListBaseType == SPConstants.BaseType.DocumentLibrary) && 
								!(SPConstants.unsupportedListForDownload.contains(listData.getString("Title")))))
						|| (worker.sourceListGuid != null && worker.sourceListGuid.equalsIgnoreCase(currListGuid))) {

					String sourceListGuid = listData.getString("Id");
					SearchFilter itemSearchFilter = new SearchFilter(this.worker.spData3IndexName, this.siteId, sourceListGuid, this.backupOperationId, null, SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.LIST_ITEM);
					// A size of -1 is passed so the search is not limited to a default page of
					// hits.
					itemSearchFilter.size = -1;
					checkForTermination();
					JSONObject listItemsBaseData = SPDataRetriever.getListItems(itemSearchFilter, false);
					ArrayList<Object> searchHits = SPDataRetriever.processSearchHitsForRestore((List) (listItemsBaseData.has("SEARCH_HITS") ? listItemsBaseData.get("SEARCH_HITS") : new ArrayList<JSONObject>()));					
					if(this.worker.isMultiItemDownload) {
						// For a multi-item download, the hits are narrowed to the user's selected
						// and unselected items.
						searchHits = SPDataRetriever.processSearchHitsBasedOnSelection(searchHits, this.worker.selectedItems, this.worker.unselectedItems, true, false);
					}

					if (searchHits.size() > 0) {
						JSONObject separateData = SPDataRetriever.getOnlyFiles(searchHits);
						ArrayList<HashMap> filesData = (ArrayList<HashMap>) separateData.get("FILES");
						if(filesData.size() > 0) {
						for (Map<String, Object> fileData : filesData) {
							String sourceFilePath = fileData.get("COUNTER").toString();
							// FileRef is resolved against the site URL and the site part is cut
							// off; for a site ending "/sites/a" and FileRef
							// "/sites/a/Lib/x/f.txt", fileDir is "/Lib/x/f.txt".
							String url =  new URL(new URL(siteUrl), fileData.get("FileRef").toString()).toString();
							String fileDir = url.substring(siteUrl.length());
							Long pathId = null;
							// Items with their own PATH_ID use it with the counter as stored;
							// others use the worker's service path and a source path built from
							// the job, collection, site and counter.
							if(fileData.containsKey("PATH_ID")) {
								pathId = Long.parseLong(fileData.get("PATH_ID").toString());
							} else {
								pathId = this.worker.servicePathId;
								sourceFilePath = SPBackupUtil.buildSPFilePath(this.backupJobId, this.siteCollId, this.siteId, sourceFilePath);
							}
							this.worker.connectToPath(pathId);							
							String[] fileDirArr = fileDir.split("/");
							// The library segment of the URL is replaced by the cleaned list
							// title, so "/Lib/x/f.txt" in list "Docs" is staged as
							// "...\Docs\x\f.txt", with all slashes turned into backslashes.
							String destinationPath = (this.worker.directory + File.separator + this.zipFolderName + File.separator + listData.getString("Title").replaceAll("[\\\\/:*?\"<>|]", "") +fileDir.substring(fileDirArr[1].length() + 1)).replace("/", "\\");
							// The parent folders must exist before the native download writes the
							// file.
							new File(new File(destinationPath).getParent()).mkdirs();
							try {
								SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, this.worker.getSecretKey(this.backupOperationId), this.worker.repositoryId, pathId, -1L);
							} catch (Exception e) {
								LogWriter.sharepoint.severe("Exception in WebDownloadThread::writeFilesToDisk() downloadFileDecrypted- " + LogWriter.getStackTrace(e));
								// When the Windows path is too long, the file is retried flat
								// under a "Folder length exceeded" folder. Names already used
								// there get " - Copy" added until unique, and
								// filesListInsideDummyFolder tracks those names for the whole
								// site. Any other failure marks the site failed and skips the file.
								if(e.getMessage().contains("The specified path, file name, or both are too long.")) {
									String directoryPath = this.worker.directory + File.separator + this.zipFolderName + File.separator + "Folder length exceeded";
									String fileName = fileDirArr[fileDirArr.length - 1].replace("/", "\\");	
									boolean find;
									do {
										find = false;
										if(filesListInsideDummyFolder.contains(fileName)) {
											LogWriter.sharepoint.info(fileName);
											String[] titleAndExt = fileName.split("\\.");
											if(titleAndExt.length == 2)
												fileName = titleAndExt[0]+" - Copy."+titleAndExt[1];
											else
												fileName = titleAndExt[0]+" - Copy";
											find = true;
										}
									} while(find);
									filesListInsideDummyFolder.add(fileName);
									new File(directoryPath).mkdirs();
									destinationPath = directoryPath + File.separator + fileName;
									SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, this.worker.getSecretKey(this.backupOperationId), this.worker.repositoryId, pathId, -1L);
								} else {
									this.hasAnyExceptions = true;
									erroMsg = e.getMessage();
									continue;
								}
							}
							// A path is queued only after its file has been written, either at the
							// first path or in the fallback folder.
							this.filesProduced.put(destinationPath);
							LogWriter.sharepoint.info("Produce resource - Queue size now = " + this.filesProduced.size());
						}
					}
					}
				}
			}
		} catch (Exception e) {
			this.hasAnyExceptions = true;
			erroMsg = e.getMessage();
			LogWriter.sharepoint.severe("Exception in WebDownloadThread::writeFilesToDisk() - " + LogWriter.getStackTrace(e));
			// The interrupt makes the first put of the end marker throw; the loop below retries
			// it, and the exception clears the flag.
			Thread.currentThread().interrupt();
		} finally {
			// The end marker is always queued, even after an error, so the consumer's blocking
			// take can return and its join can finish.
			while(true) {
				try {
					this.filesProduced.put("-1");
					break;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void readFilesAndAddToZip() {
		try {
			while (true) {
				// Blocks until the producer queues a path or the end marker.
				Object obj = this.filesProduced.take();
				// The staged file's folder relative to the staging root becomes its folder inside
				// the zip, e.g. "Docs\x" for "...\Docs\x\f.txt".
				String rootFolder = new File(obj.toString()).getParent().substring(this.zipDirName.length() + 1);
				String path = obj.toString();
				if (path.equals("-1")) {
					break;
				}
				LogWriter.sharepoint.info("Consumed resource - Queue size now = " + this.filesProduced.size());
				// The zip is created on the first file only, so a site with no files produces no
				// zip.
				if(this.zipFile == null) {
					initializeZipping();
				}
				this.zipParameters.setRootFolderNameInZip(rootFolder);
				this.zipFile.addFile(new File(obj.toString()), this.zipParameters);

				// Each staged file is removed through the worker's delete pool once it is in the
				// zip, keeping the staging folder small during long runs.
				Runnable runnable = () -> {
					FileUtil.deleteFile(obj.toString());
				};
				this.worker.fileDeleteWorkerThreadPool.runTask(runnable);
			}
		} catch (Exception e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator makes a sibling such as "C:\dl2" fail the prefix test for the base
		// "C:\dl".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(basePrefix);
	}

	private void initializeZipping() {
		this.zipParameters = new ZipParameters();
		this.zipFile = new ZipFile(this.zipDirName + ".zip");
		// When encryption is requested, every entry is AES-256 encrypted with the worker's
		// password; otherwise entries are stored without a password.
		if(this.worker.isEncrypt) {
			this.zipParameters.setEncryptFiles(true);
			this.zipParameters.setEncryptionMethod(EncryptionMethod.AES);
			this.zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			this.zipFile.setPassword(this.worker.pwdToEncrypt.toCharArray());
		}
	}

	/**
	 * Marks this site as failed and records the message, then blocks the caller, checking every
	 * two seconds, until run() has set isTerminated in its finally block.
	 */
	@Override
	public void terminate(String errorMessage) {
		LogWriter.sharepoint.info("Terminate of WebDownloadThread called...");
		super.terminate(errorMessage);
		this.hasAnyExceptions = true;
		addFailedStep(null, new JSONArray().put(errorMessage));
		try {
			while(!this.isTerminated) {
				Thread.sleep(2000);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in WebDownloadThread terminate: " + LogWriter.getStackTrace(ex));
		}
		LogWriter.sharepoint.info("Terminate of WebDownloadThread finished execution...");
	}
}
