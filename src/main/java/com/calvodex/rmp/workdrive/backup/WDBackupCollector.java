/*
 * Runs one scheduled WorkDrive backup job. The constructor loads the schedule, records a new
 * backup operation and works out the retention cutoff. runTask then goes through numbered steps:
 * job start, license check, team connection, an optional user refresh, and repository and
 * search-node connection. After free-space checks it queues folder backup threads into a
 * five-thread child pool and waits for them to finish. A callback counts each finished child as
 * successful, warning or failed, and the children add to the shared atomic file and folder totals
 * through the additive setters.
 */
package com.calvodex.rmp.workdrive.backup;

import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.tuple.Triple;
import com.calvodex.rmp.util.tuple.Tuple;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;
import com.calvodex.rmp.workdrive.account.WDAccountManager;
import com.calvodex.rmp.workdrive.account.WDAccountProperties;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.backupconfiguration.WDBackupConfigurationServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDConstants.FolderTypes;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDOperationsManager;
import com.calvodex.rmp.workdrive.util.WDStep;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDBackupCollector extends WDBackupWorkerThread {
	/**
	 * backupId identifies the schedule. backupIdentifier and backupTime come from the operation
	 * row that the constructor creates, so each run gets its own identifier.
	 */
	private final long backupId, backupIdentifier, backupTime;
	private final String initiator;
	private HashMap<String, Object> backupScheduleDetails;
	private final WDAccountProperties accountProp;
	/**
	 * Holds retention type, retention count and the cutoff date. The date is null when the type is
	 * -1, which retentionCheck treats as no retention.
	 */
	private Triple<Integer, Integer, Date> retention;
	private JSONObject repoDetails;
	private long repositoryId;
	private RepositoryMapper repositoryMapper;
	private RepositoryManager repoObj;
	private JSONObject nodeDetails;
	private long metaRepositoryId;
	private final RepositoryMapper metaRepositoryMapper;
	private WDStep currentStep;
	/**
	 * Ordinals of the FolderTypes values enabled in the schedule; runTask and the finally-block
	 * arithmetic test membership here.
	 */
	private HashSet<Integer> foldersConfigured;
	/**
	 * Set only after the search node connects in runTask, so getResourceContentDumper returns null
	 * before that point or when the connection fails.
	 */
	private WDESDumper resourceContentDumper = null;
	/**
	 * Child threads and the callback update these concurrently. The set methods add their argument
	 * instead of assigning it, so each call is an increment.
	 */
	private final AtomicInteger successfulUsers = new AtomicInteger(0), warningUsers = new AtomicInteger(0), failedUsers = new AtomicInteger(0);
	private final AtomicLong filesCount = new AtomicLong(0), filesSize = new AtomicLong(0), folderCount = new AtomicLong(0);

	public WDBackupCollector(long backupId, String initiator, String sessionId) throws Exception {
		this.backupId = backupId;
		this.initiator = initiator;
		backupScheduleDetails = WDBackupUtil.getBackupScheduleDetails(backupId);
		// A disabled schedule makes the constructor throw before addNewBackupOperation runs, so no
		// operation row is created for it.
		if (!(Boolean) backupScheduleDetails.get("ENABLED")) {
			throw new Exception();
		}
		foldersConfigured = WDBackupConfigurationServer.getFoldersConfigured((Integer) backupScheduleDetails.get("FOLDERS_CONFIGURED"));
		setSessionId(sessionId);
		setAccount(WDAccountManager.getAccount((Long) backupScheduleDetails.get("ACCOUNT_ID")));
		accountProp = WDAccountProperties.getProperties(getAccount().getAccountId());
		repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
		repositoryId = repoDetails.getLong("REPOSITORY_ID");
		// Creates the operation record. The returned start time is also the base for the retention
		// cutoff, which makes the cutoff relative to this run.
		Tuple<Long,Date> operationDetails = WDBackupUtil.addNewBackupOperation(this);
		backupIdentifier = operationDetails.getFirst();
		backupTime = operationDetails.getSecond().getTime();
		initializeRetention(operationDetails.getSecond());
		// The callback is attached right after the pool is created, before any child is added, so
		// every finished child gets counted.
		initializeChildrenThreadPool(5);
		getChildrenPool().setCallback(new WDUserBackupCallBack(this));
		repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
		repoObj = new RepositoryManager(repositoryId, repoDetails.getInt("REPOSITORY_TYPE"));

		nodeDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
		metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
		// Unlike the data repository fields, this mapper is final and is looked up with the data
		// repository id.
		metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repositoryId);
		WDUtil.getLogger().logMessage("info", this + "[" + getBackupScheduleName() + "] job created by " + this.initiator);
	}

	@Override
	public void lockResource() {
		// If the operations manager refuses the registration, the job is terminated with the
		// interrupted-by-user message instead of running.
		if (!WDOperationsManager.registerRunningBackup(this)) {
			terminate("rmp.gsuite.common.operation_interrupted_by_user");
		}
	}

	@Override
	public void releaseResource() {
		WDOperationsManager.unregisterRunningBackup(this);
	}

	@Override
	public void runTask() {
		try {
			// A job already force-terminated skips every step and goes straight to the finally
			// block, which still writes the last step and counts the failures.
			if (!isForceTerminated()) {
				WDBackupUtil.updateLatestBackupIdentifier(this);
				startPeriodicUpdates();
				// Marks the repository as used by this backup. The finally block removes the
				// registration on every exit path.
				repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.WD_BACKUP);
				WDUtil.getLogger().logMessage("info", this + " started");

				// backup job started
				currentStep = new WDBackupStep(backupIdentifier, 0, -1).setStep("rmp.exchange.backup.step_backup_job_started").update();
				// Step statuses here are 1 for success, 2 for a failed user refresh that does not
				// stop the job, and 0 for failures that end it.
				currentStep.setStepStatus(1).update();

				// A negative days-to-expire value means the license has lapsed. The job stops
				// after recording step 1 as failed.
				if (LicenseUtil.getDaysToExpire() < 0) {
					currentStep = new WDBackupStep(backupIdentifier, 1, -1).setStep("rmp.exchange.common.step_license_verification").update();
					currentStep.setStepStatus(0).setStepMessage("rmp.exchange.license_expired").update();
					terminate("rmp.exchange.license_expired");
				} else {

					// Step: Connecting to team
					currentStep = new WDBackupStep(backupIdentifier, 2, -1).setStep("rmp.workdrive.backup.connecting_to_team", accountProp.getTeamName()).update();
					if (WDAccountUtil.testConnection(accountProp)) {
						currentStep.setStepStatus(1).setStep("rmp.workdrive.backup.connecting_to_team_success", accountProp.getTeamName()).update();

						// perform user refresh
						if (!accountProp.isLastEnumerationSuccessful()) {
							currentStep = new WDBackupStep(backupIdentifier, 3, -1).setStep("rmp.workdrive.backup.performing_users_refresh", accountProp.getTeamName()).update();
							boolean isEnumerationSuccess = getAccount().enumerate(getSessionId(), true);
							currentStep.setStepStatus(isEnumerationSuccess ? 1 : 2).setStep(isEnumerationSuccess ? "rmp.gsuite.backup.performing_users_refresh_success" : "rmp.gsuite.backup.performing_users_refresh_failed").update();
						}

						// Step: Connecting to Repository
						currentStep = new WDBackupStep(backupIdentifier, 4, -1).setStep("rmp.exchange.es.connect_repository", repoDetails.getString("REPOSITORY_NAME")).update();
						boolean repositoryQueued = false;
						// Polls every 10 seconds until three conditions hold: the meta node is not
						// in use, the repository is not being changed for this backup, and the
						// node is not still starting. Only then does it break out after the
						// children finish.
						while (true) {
							if (!ESClusterUtil.isNodeInUse(metaRepositoryMapper) && !repositoryMapper.isNodeInUse(RepositoryMapper.Modules.WD_REPOSITORY_CHANGE, backupId) && !ESUtil.isNodeStartingDuringProductStartup(repositoryId)) {
								// After waiting, the repository assigned to the schedule may have
								// changed. The details, mapper and RepositoryManager are reloaded,
								// and the WD_BACKUP registration moves from the old mapper to the
								// new one.
								if (repositoryQueued) {
									repoDetails = WDBackupUtil.getRepositoryDetails(backupId);
									repositoryId = repoDetails.getLong("REPOSITORY_ID");
									repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.WD_BACKUP);
									repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
									repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.WD_BACKUP);
									repoObj = new RepositoryManager(repositoryId, repoDetails.getInt("REPOSITORY_TYPE"));
									nodeDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
									metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
								}
								boolean repositoryConnectionStatus = false, nodeConnectionStatus = false;
								String repositoryConnectionStatusMsg = "";
								JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
								WDUtil.getLogger().logMessage("info", this + " ES Node status: " + nodeStatus);
								String resourceIndexName = null;
								// Only the first node's status is inspected. The node counts as
								// usable only when its status key matches the success key,
								// ignoring case.
								if (nodeStatus.length() > 0 && nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) {
									// A null index name is treated as a node failure, so storage
									// connection is never attempted in that case.
									resourceIndexName = WDUtil.checkAndGetIndexName(repoObj, 6, backupId);
									if (resourceIndexName == null) {
										nodeConnectionStatus = false;
									} else {
										nodeConnectionStatus = true;
										JSONObject repoStatus = repoObj.connectToStorage();
										repositoryConnectionStatus = repoStatus.optBoolean("status", false);
										repositoryConnectionStatusMsg = repoStatus.optString("message", "");
									}
								} else {
									nodeConnectionStatus = false;
								}
								// Template indexing and index health are checked only while the
								// node still looks usable. Any of the three checks failing ends up
								// in the node-failure branch below.
								if (nodeConnectionStatus) {
									nodeConnectionStatus = WDConstants.waitForTemplatesIndexing();
								}
								if (nodeConnectionStatus) {
									WDUtil.getLogger().logMessage("info", this + " - using ES indices: " + resourceIndexName);
									resourceContentDumper = new WDESDumper(resourceIndexName);
									if (!ESIndexer.waitForHealthToBecomeGreen(new String[] { resourceIndexName }, 5)) {
										nodeConnectionStatus = false;
									}
								}
								// The return exits the loop and the method, but the finally block
								// still runs and releases storage, registration and the dumper.
								if (!nodeConnectionStatus) {
									currentStep.setStepStatus(0).setStepMessage("").setStep("rmp.admin.repo.connect_node_failed", nodeDetails.getString("REPOSITORY_NAME")).update();
									terminate("rmp.admin.repo.connect_node_failed", nodeDetails.getString("REPOSITORY_NAME"));
									return;
								}
								// The node failure is checked first, so a node problem is reported
								// even though repositoryConnectionStatus is also false in that
								// case.
								if (!repositoryConnectionStatus) {
									currentStep.setStepStatus(0).setStepMessage(repositoryConnectionStatusMsg).setStep("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME")).update();
									terminate("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME"));
									return;
								}

								currentStep.setStepStatus(1).setStepMessage("").setStep("rmp.exchange.es.connect_repository_success", repoDetails.getString("REPOSITORY_NAME")).update();

								// Step: Checking Node Free Space

								boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
								if (!isFreeSpaceAvailable) {
									int storageThreshold = ESConstants.esWatermarkLow;
									currentStep.setStepStatus(0).setStepMessage("").setStep("rmp.exchange.backup.es_disc_free_space", String.valueOf(storageThreshold), nodeDetails.getString("REPOSITORY_NAME")).update();
									terminate("rmp.exchange.backup.es_disc_free_space", String.valueOf(storageThreshold), nodeDetails.getString("REPOSITORY_NAME"));
								}

								// Step: Checking Repository free Space
								JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
								WDUtil.getLogger().logInfo("Repository status : " + repositoryStatus.toString());
								boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
								if (!isSpaceAvailable) {
									int storageThreshold = ESConstants.esWatermarkLow;
									currentStep.setStepStatus(0).setStepMessage("").setStep("rmp.exchange.backup.repo_disc_free_space", String.valueOf(storageThreshold), repoDetails.getString("REPOSITORY_NAME")).update();
									terminate("rmp.exchange.backup.repo_disc_free_space", String.valueOf(storageThreshold), repoDetails.getString("REPOSITORY_NAME"));
								}

								// Thread for the Configured Team Folder
								if (foldersConfigured.contains(FolderTypes.teamfolders.ordinal())) {
									currentStep = null;
									try {
										JSONObject properties = new JSONObject();
										properties.put("FOLDER_TYPE", FolderTypes.teamfolders.ordinal());
										properties.put("TEAM_ID", accountProp.getTeamId());
										// A team folder backup is one child thread. The finally
										// block counts it as one expected item beside the users.
										addToChildrenThreadPool(new WDFolderBackupThread(this, properties));
									} catch (Exception ex) {
										WDUtil.getLogger().logExceptionStackTrace(ex);
									}
								}

								// Step: Enumerating Users
								if (foldersConfigured.contains(FolderTypes.privatespace.ordinal())) {
									currentStep = new WDBackupStep(backupIdentifier, 6, -1).setStep("rmp.gsuite.backup.enumerating_users").update();
									// USERS is the list of user ids configured in the schedule;
									// its size is reported in the enumerated-users step.
									ArrayList<Long> configuredUsers = (ArrayList<Long>) backupScheduleDetails.get("USERS");
									currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.enumerated_users", String.valueOf(configuredUsers.size())).update();
									currentStep = null;

									// Threads for the Users Folder
									for (Long userId : configuredUsers) {
										try {
											JSONObject properties = new JSONObject();
											properties.put("FOLDER_TYPE", FolderTypes.privatespace.ordinal());
											properties.put("USER_ID", userId);
											addToChildrenThreadPool(new WDFolderBackupThread(this, properties));
										} catch (Exception ex) {
											WDUtil.getLogger().logExceptionStackTrace(ex);
										}
									}

								}
								// shutdown stops new submissions, and awaitTermination blocks
								// until every queued folder thread has finished and reported
								// through the callback.
								getChildrenPool().shutdown();
								getChildrenPool().awaitTermination();
								break;
							} else {
								repositoryQueued = true;
								// Refreshes the step message on each 10-second wait so the UI
								// shows that the repository is busy.
								currentStep.setStepMessage("rmp.exchange.es.repository_in_use", repoDetails.getString("REPOSITORY_NAME")).update();
								Thread.sleep(10 * 1000l);
							}
						}

					} else {
						currentStep.setStepStatus(0).setStep("rmp.workdrive.backup.connecting_to_team_failed", accountProp.getTeamName()).update();
						terminate("rmp.workdrive.backup.connecting_to_team_failed", accountProp.getTeamName());
					}
				}
			}
		} catch (Exception ex) {
			// currentStep is null once children have been queued. An exception in that phase is
			// then only passed to terminate.
			if (currentStep != null) {
				currentStep.setStepStatus(0).setStepMessage(ex.getMessage()).update();
			}
			terminate(ex);
		} finally {
			// Step 8 is written on every exit path, including early returns, terminations and
			// exceptions.
			currentStep = new WDBackupStep(backupIdentifier, 8, -1).setStep("rmp.exchange.common.last_step").update();
			// Expected items are the USERS count plus one when team folders are configured.
			// Whatever the callback did not report is added as failed. Example: 4 users and team
			// folders give 5 expected; 3 successes and 1 warning leave 1 added to failed.
			setFailedUsers(((ArrayList<Long>) backupScheduleDetails.get("USERS")).size() + (foldersConfigured.contains(FolderTypes.teamfolders.ordinal()) ? 1 : 0) - (getSuccessfulUsers() + getWarningUsers() + getFailedUsers()));
			// Each resource is released only if it was created, because the constructor or runTask
			// may have stopped before creating it.
			if (repoObj != null) {
				repoObj.disconnectStorage();
			}
			if (repositoryMapper != null) {
				repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.WD_BACKUP);
			}
			if (resourceContentDumper != null) {
				resourceContentDumper.close();
			}
			currentStep.setStepStatus(1).update();
			WDUtil.getLogger().logMessage("info", this + " completed. Status: " + getStatusString() + "\nFolders - " + getFolderCount() + " items; Files - " + getFilesCount() + " items (" + GeneralUtil.formatSize("0.#", getFilesSize()) + ")");
		}

	}

	/**
	 * Reads the type and count from the schedule and stores them with the cutoff computed from the
	 * run's start time.
	 */
	private void initializeRetention(Date startTime) {
		int retentionType = (int) backupScheduleDetails.get("RETENTION_TYPE");
		int retentionCount = (int) backupScheduleDetails.get("RETENTION_COUNT");
		Calendar calendar = getTimeToStartFromRetentionDetails(startTime, retentionType, retentionCount);
		retention = new Triple<Integer, Integer, Date>(retentionType, retentionCount, calendar == null ? null : calendar.getTime());
	}

	/**
	 * Subtracts retentionCount units from startTime: type -1 returns null, 0 uses days, 1 uses
	 * months, and any other value uses years. Example: start 10 March, type 1, count 2 gives 10
	 * January.
	 */
	public static Calendar getTimeToStartFromRetentionDetails(Date startTime, int retentionType, int retentionCount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		if (retentionType == -1) {
			return null;
		} else if (retentionType == 0) {
			calendar.add(Calendar.DATE, (-1 * retentionCount));
		} else if (retentionType == 1) {
			calendar.add(Calendar.MONTH, (-1 * retentionCount));
		} else {
			calendar.add(Calendar.YEAR, (-1 * retentionCount));
		}
		return calendar;
	}

	@Override
	public void updateRunningStatus() {
		// Called periodically after startPeriodicUpdates. The null check covers the child phase,
		// where no step is active.
		if (currentStep != null) {
			currentStep.update();
		}
		WDBackupUtil.updateRunningBackupOperation(this);
	}

	@Override
	public void finishDBUpdate() {
		WDBackupUtil.finishBackupOperation(this);
	}

	public long getBackupId() {
		return backupId;
	}

	public long getBackupIdentifier() {
		return backupIdentifier;
	}

	/**
	 * Read from the schedule map loaded when the collector was built.
	 */
	public Long getLastBackupIdentifier() {
		return (Long) backupScheduleDetails.get("LATEST_BACKUP_IDENTIFIER");
	}

	public String getInitiator() {
		return initiator;
	}

	public String getBackupScheduleName() {
		return (String) backupScheduleDetails.get("BACKUP_SCHEDULE_NAME");
	}


	public String getAccountName() {
		return (String)backupScheduleDetails.get("ACCOUNT_NAME");
	}

	/**
	 * Returned as stored in the schedule details; this class only passes it through.
	 */
	public String getSecretKey() {
		return (String) backupScheduleDetails.get("SECRET_KEY");
	}

	public long getBackupTime() {
		return backupTime;
	}

	public Triple<Integer, Integer, Date> getRetention() {
		return retention;
	}

	public WDDataCenter getDataCenter() {
		return accountProp.getDataCenter();
	}

	public long getRepositoryId() {
		return repositoryId;
	}

	/**
	 * Builds the relative storage folder for one run. Example: backupId 12 and identifier 34 give
	 * workdrive/12/34 with a slash separator.
	 */
	public static String getBackupPath(long backupId, long backupIdentifier) {
		return "workdrive" + File.separator + backupId + File.separator + backupIdentifier;
	}

	/**
	 * Called by the child pool for each finished WDFolderBackupThread, and sorts the result into
	 * exactly one of the three counters.
	 */
	private static class WDUserBackupCallBack implements Callback {

		private final WDBackupCollector backupCollector;

		WDUserBackupCallBack(WDBackupCollector backupCollector) {
			this.backupCollector = backupCollector;
		}

		@Override
		public void call(WorkerThread workerThread) {
			WDFolderBackupThread folderBackupThread = (WDFolderBackupThread) workerThread;
			if (folderBackupThread.isSuccessful()) {
				backupCollector.setSuccessfulUsers(1);
			} else if (folderBackupThread.getStatus() == 2) {
				backupCollector.setWarningUsers(1);
			} else {
				backupCollector.setFailedUsers(1);
			}
		}

	}

	public HashSet<Integer> getFoldersConfigured() {
		return foldersConfigured;
	}

	/**
	 * Adds to the running total instead of replacing it. Two calls with 3 and 4 leave 7.
	 */
	public void setFolderCount(long folderCount) {
		this.folderCount.addAndGet(folderCount);
	}

	public long getFolderCount() {
		return folderCount.get();
	}

	public void setFilesCount(long filesCount) {
		this.filesCount.addAndGet(filesCount);
	}

	public long getFilesCount() {
		return filesCount.get();
	}

	public void setFilesSize(long filesSize) {
		this.filesSize.addAndGet(filesSize);
	}

	public long getFilesSize() {
		return filesSize.get();
	}

	/**
	 * Adds one outcome count. The callback passes 1, and the finally block passes the number of
	 * unreported items.
	 */
	public void setSuccessfulUsers(int successfulUsers) {
		this.successfulUsers.addAndGet(successfulUsers);
	}

	public int getSuccessfulUsers() {
		return successfulUsers.get();
	}

	public void setWarningUsers(int warningUsers) {
		this.warningUsers.addAndGet(warningUsers);
	}

	public int getWarningUsers() {
		return warningUsers.get();
	}

	public void setFailedUsers(int failedUsers) {
		this.failedUsers.addAndGet(failedUsers);
	}

	public int getFailedUsers() {
		return failedUsers.get();
	}

	/**
	 * Counts every configured user whether or not private space is enabled in foldersConfigured.
	 */
	public int getMyFoldersCount() {
		ArrayList<Long> configuredUsers = (ArrayList<Long>) backupScheduleDetails.get("USERS");
		return configuredUsers.size();
	}
	
	public WDESDumper getResourceContentDumper() {
		return resourceContentDumper;
	}
	
	/**
	 * With type -1 nothing is ever past retention. Otherwise a date strictly before the cutoff
	 * returns true. Example: cutoff 10 January and modified 9 January gives true, while exactly 10
	 * January gives false.
	 */
	public boolean retentionCheck(Date lastModifiedDate) {
		if (retention.getFirst() == -1) {
			return false;
		}
		return lastModifiedDate.before(this.retention.getThird());
	}
	
	@Override
	public String toString() {
		// Used as the prefix of every log line for this job, combining schedule id and run
		// identifier.
		return "Backup_" + backupId + " " + backupIdentifier;
	}

}
