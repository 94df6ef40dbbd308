/*
 * Spreads a batch of resources across two paths: folders go to a resource parser, and files become
 * download tasks submitted to a shared thread pool. Each submitted downloader is tracked in a set
 * until its callback removes it, so finish can block until every download ends. The constructor
 * binds the object to either a team-folder or a my-folder backup thread, and isTeamFolder picks
 * which one is terminated on failure and whose downloaders are stopped. Callers add batches with
 * addFilesToBeBackedUp and then call finish once.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONException;

public class WDFirstFullBackup{

	private final WDTeamFolderBackupThread teamFolderBackupThread;
	private final WDMyFolderBackupThread myFolderBackupThread;
    private final FileDownloadCallBack callBack;
    private boolean isTeamFolder;
    private final WDResourceParser parser;

	/**
	 * Holds downloaders that were submitted but have not yet reported completion; the callback
	 * removes entries from pool threads, so each change synchronizes on the set itself.
	 */
	final HashSet<WDFilesDownloader> runningDownloaderThreads = new HashSet<>();

	WDFirstFullBackup(WDTeamFolderBackupThread a_folderBackupThread){
		this.teamFolderBackupThread = a_folderBackupThread;
		this.myFolderBackupThread = null;
		this.isTeamFolder = true;
		this.parser = new WDResourceParser(teamFolderBackupThread);
		callBack = new FileDownloadCallBack(this);
	}

	WDFirstFullBackup(WDMyFolderBackupThread a_myFolderBackupThread){
		this.myFolderBackupThread = a_myFolderBackupThread;
		this.teamFolderBackupThread = null;
		this.isTeamFolder = false;
		this.parser = new WDResourceParser(myFolderBackupThread);
		callBack = new FileDownloadCallBack(this);
	}

	/**
	 * The parser batch is opened before the loop and checked after it, so a folder parse failure
	 * terminates the owning thread only after every entry of this collection has been handled.
	 */
	void addFilesToBeBackedUp(Collection<WDResourceProperties> a_resourceProperties){
		this.parser.initializeBatch();
		for (WDResourceProperties resourceProp : a_resourceProperties) {
			if(resourceProp.isFolder()){
				//parse folder
				try {
					this.parser.parseResource(resourceProp);
				} catch (Exception e) {
					// failures are reported through the parser's batch status below
				}
			} else {
				//create file backup tasks
				try {
					WDUtil.getLogger().logInfo("Adding to download queue for resourceId - "+resourceProp.getResourceId()+", fileName - "+resourceProp.getAttributes().getString("name"));
					// Blocks the caller, polling every five seconds, while the pool reports 20 or
					// more active tasks, before another download is submitted.
					while (WDUtil.getFileDownloadThreadPool().getActiveCount() >= 20) {
                        //wait
                        Thread.sleep(5000);
                    }
					WDFilesDownloader filesDownloader;
					if(this.isTeamFolder){
						filesDownloader = new WDFilesDownloader(teamFolderBackupThread, resourceProp);
					} else {
						filesDownloader = new WDFilesDownloader(myFolderBackupThread, resourceProp);
					}
					filesDownloader.setCallback(callBack);
					// The task is added before runTask, so its callback always finds it in the set.
					synchronized (runningDownloaderThreads) {
						runningDownloaderThreads.add(filesDownloader);
					}
					try {
						WDUtil.getFileDownloadThreadPool().runTask(filesDownloader);
					} catch (Exception re) {
						synchronized (runningDownloaderThreads) {
							runningDownloaderThreads.remove(filesDownloader);
						}
						throw re;
					}
				} catch(Exception e){
					if (this.isTeamFolder) {
						this.teamFolderBackupThread.terminate(e);
					} else {
						this.myFolderBackupThread.terminate(e);
					}
				}
			}
		}

		if(!this.parser.isBatchSuccessful()){
			if (this.isTeamFolder) {
				this.teamFolderBackupThread.terminate(parser.getFailureMessage());
			} else {
				this.myFolderBackupThread.terminate(parser.getFailureMessage());
			}
		}
	}

	/**
	 * Call after the last addFilesToBeBackedUp; the dump-failure check runs only once every
	 * download has ended.
	 */
	public void finish() throws JSONException {
		//wait for all backup tasks to complete
		waitForCompletion();
		if(this.isTeamFolder){
			this.teamFolderBackupThread.folderBackupThread.checkESDumpFailure();
		}
		else {
			this.myFolderBackupThread.folderBackupThread.checkESDumpFailure();
		}
	}

	/**
	 * Polls once per second until the set is empty. While the owner is force-terminated, every
	 * remaining downloader of the matching kind is told to terminate on each pass, and the loop
	 * still waits for their callbacks to empty the set. Interrupts are ignored, so waiting
	 * continues.
	 */
	void waitForCompletion(){
		//wait for all backup tasks to complete
		while(runningDownloaderThreads.size() > 0){
			if(isTeamFolder){
				if(teamFolderBackupThread.isForceTerminated()){
					synchronized (runningDownloaderThreads) {
						for (WDFilesDownloader downloader : runningDownloaderThreads) {
							if(downloader.checkTeamFolder()){ // to terminate Team Files Downloader Threads only
								downloader.terminate();
							}
						}
					}
				}
			} else {
				if(myFolderBackupThread.isForceTerminated()){
					synchronized (runningDownloaderThreads) {
						for (WDFilesDownloader downloader : runningDownloaderThreads) {
							if(!downloader.checkTeamFolder()){ // to terminate My Folder Downloader Threads only
								downloader.terminate();
							}
						}
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	}

	private static class FileDownloadCallBack implements Callback {

		private final WDFirstFullBackup backupObject;

		FileDownloadCallBack(WDFirstFullBackup a_backupObject){
			this.backupObject = a_backupObject;
		}

		@Override
		public void call(WorkerThread workerThread) {
			// The cast expects that only WDFilesDownloader tasks are given this callback.
			WDFilesDownloader filesDownloader = (WDFilesDownloader)workerThread;
			synchronized (backupObject.runningDownloaderThreads) {
				backupObject.runningDownloaderThreads.remove(filesDownloader);
			}
		}
	}

}
