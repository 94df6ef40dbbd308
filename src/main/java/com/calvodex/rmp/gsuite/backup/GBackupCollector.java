/*
 * Runs one scheduled Google Workspace backup job as a worker thread that fans out into one child
 * thread per configured user. The constructor loads the schedule, creates a new backup operation,
 * computes the retention cutoff, builds a child pool and resolves the account and repository.
 * runTask walks numbered steps: license check, account validation, an optional user refresh,
 * waiting for the storage node, index and storage connection, free space checks, then queueing
 * per-user threads and waiting for them. Child threads read shared state through the getters and
 * add to atomic counters through the set methods, while the nested callback tallies each user's
 * outcome. The finally block runs on every path, counting unaccounted users as failed and
 * releasing the repository, dumpers and temporary entries.
 */
package com.calvodex.rmp.gsuite.backup;

import com.google.api.client.auth.oauth2.Credential;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GAccountProperties;
import com.calvodex.rmp.gsuite.account.GAccountValidator;
import com.calvodex.rmp.gsuite.backupconfiguration.GBackupConfigurationServer;
import com.calvodex.rmp.gsuite.licensemanager.GLicenseManagerServer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GStep;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.tuple.Triple;
import com.calvodex.rmp.util.tuple.Tuple;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.GBackupWorkerThread;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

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

public class GBackupCollector extends GBackupWorkerThread
{
	/**
	 * Taken from the account validation result in step 5; stays null if the job stops before then.
	 */
	private Credential credential = null;
	/**
	 * Decoded from the schedule's SERVICES_CONFIGURED integer in step 5; null until then.
	 */
	private HashSet<Integer> servicesConfigured;
	
	/**
	 * Created only after both indices are ready; the finally block closes them only when non-null.
	 */
	private GESDumper mailboxContentDumper = null;
	private GESDumper mailboxTreeDumper =  null;
	private GBackupTempTableDumper tempTableDumper = null;
	
	private final long backupId;
	/**
	 * Identifier of the operation created in the constructor, while backupId names the schedule;
	 * both appear in toString and getBackupPath.
	 */
	private final long backupIdentifier;
	/**
	 * Epoch milliseconds of the same operation date that retention is measured from.
	 */
	private final long backupTime;
	private HashMap<String, Object> backupScheduleDetails;
	private final GAccountProperties accountProperties;
	private final String initiator;
	/**
	 * Holds retention type, count and cutoff date; the date is null when the type is -1.
	 */
	private Triple<Integer,Integer,Date> retention;
	/**
	 * Refreshed by updateRunningStatus and by the catch block; it is nulled before users are
	 * queued, so neither touches the finished step 5.
	 */
	private GStep currentStep = null;
	/**
	 * Atomic because concurrent child threads add to these totals.
	 */
	private final AtomicLong mailItemsCount = new AtomicLong(0);
	private final AtomicLong mailItemsSize = new AtomicLong(0);
	private final AtomicLong contactsItemsCount = new AtomicLong(0);
	private final AtomicLong contactsItemsSize = new AtomicLong(0);
	private final AtomicLong calendarItemsCount = new AtomicLong(0);
	private final AtomicLong calendarItemsSize = new AtomicLong(0);
	private final AtomicLong driveItemsCount = new AtomicLong(0);
	private final AtomicLong driveItemsSize = new AtomicLong(0);
	private final AtomicInteger successfulUsers = new AtomicInteger(0);
	private final AtomicInteger warningUsers = new AtomicInteger(0);
	private final AtomicInteger failedUsers = new AtomicInteger(0);
	/**
	 * Not final because runTask re-reads the repository after waiting for a busy node.
	 */
	private JSONObject repoDetails;
	private long repositoryId;
	private RepositoryMapper repositoryMapper;
	private RepositoryManager repoObj;
	private JSONObject nodeDetails;
	private long metaRepositoryId;
	/**
	 * Resolved once from the original repository id and not refreshed in runTask's re-read after
	 * waiting.
	 */
	private final RepositoryMapper metaRepositoryMapper;

	public GBackupCollector(long backupId, String initiator, String sessionId) throws Exception
	{
		this.backupId = backupId;
		this.initiator = initiator;
		backupScheduleDetails = GBackupUtil.getBackupScheduleDetails(backupId);

		// A disabled schedule throws before addNewBackupOperation, so no operation is created.
		if(!(boolean)backupScheduleDetails.get("ENABLED"))
		{
			throw new Exception();
		}
		
		this.setSessionId(sessionId);
		Tuple<Long,Date> newOperationDetails = GBackupUtil.addNewBackupOperation(this);
		this.backupIdentifier = newOperationDetails.getFirst();
		this.backupTime = newOperationDetails.getSecond().getTime();
		// Retention is measured from the operation's own date rather than a fresh clock reading.
		initializeRetention(newOperationDetails.getSecond());
		this.initializeChildrenThreadPool(10);
		// The callback is attached before any child is queued, so every finished user thread is
		// tallied.
		this.getChildrenPool().setCallback(new GUserBackupCallBack(this));
		this.setAccount(GAccountManager.getAccount((Long) backupScheduleDetails.get("ACCOUNT_ID")));
		accountProperties = GAccountProperties.getProperties(this.getAccount().getAccountId());
		repoDetails = GBackupUtil.getRepositoryDetails(this.backupId);
		repositoryId = repoDetails.getLong("REPOSITORY_ID");
		this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(this.repositoryId);
		this.repoObj = new RepositoryManager(repositoryId, repoDetails.getInt("REPOSITORY_TYPE"));
		nodeDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
		metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
		metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(this.repositoryId);
		// May reload backupScheduleDetails, so the USERS list read later can differ from the one
		// loaded above.
		checkAndUpdateLicense();
		GUtil.getLogger().logMessage("info", this+"["+this.getBackupScheduleName()+"] job created by "+initiator);
	}
	
	@Override
	public void lockResource() 
	{
		// When registration is refused, the job ends with the user-interrupted message.
		if(!GOperationsManager.registerRunningBackup(this))
		{
			this.terminate("rmp.gsuite.common.operation_interrupted_by_user");
		}
	}
	
	@Override
	public void releaseResource() 
	{
		GOperationsManager.unregisterRunningBackup(this);		
	}
	
	@Override
	public void runTask()
	{
		try
		{
			// A force-terminated job skips all steps, but the finally block still records step 7
			// and counts every configured user as failed.
			if(!isForceTerminated())
			{
				GBackupUtil.updateLatestBackupIdentifier(this);
				this.startPeriodicUpdates();
				repositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.GSUITE_BACKUP);
				GUtil.getLogger().logMessage("info", this+" started");
				//Step 0 // Informing back job started
				currentStep = new GBackupStep(backupIdentifier, 0, -1).setStep("rmp.exchange.backup.step_backup_job_started").update();
				// Status codes as used here: 1 success, 2 partial (failed refresh), 0 failure.
				currentStep.setStepStatus(1).update();
				//Step 0 ended
				
				if(LicenseUtil.getDaysToExpire() < 0)//license expired
				{
					//Step 1 // Checking License
					currentStep = new GBackupStep(backupIdentifier, 1, -1).setStep("rmp.exchange.common.step_license_verification").update();
					currentStep.setStepStatus(0).setStepMessage("rmp.exchange.license_expired").update();
					//Step 1 ended
					this.terminate("rmp.exchange.license_expired");					
				}
				else
				{
					//Step 2 // Connecting to account
					currentStep = new GBackupStep(backupIdentifier, 2, -1).setStep("rmp.gsuite.backup.connecting_to_account", accountProperties.getUserMail()).update();
					GResponse validationObject = GAccountValidator.validateAccount(accountProperties, false);
					if(validationObject.isSuccessful())
					{
						currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.connecting_to_account_success", accountProperties.getUserMail()).update();
						
						if(!accountProperties.isLastEnumerationSuccessful()) //users are refreshed whenever the last enumeration did not succeed
						{
							//Step 3 // Refreshing Users
							currentStep = new GBackupStep(backupIdentifier, 3, -1).setStep("rmp.gsuite.backup.performing_users_refresh").update();
							boolean isEnumerationSuccessful = this.getAccount().enumerate(this.getSessionId(),true);
							// A failed refresh only marks this step with status 2; the backup
							// continues with existing users.
							currentStep.setStepStatus(isEnumerationSuccessful ? 1 : 2 ).setStep(isEnumerationSuccessful ? "rmp.gsuite.backup.performing_users_refresh_success":"rmp.gsuite.backup.performing_users_refresh_failed").update();
							//Step 3 end
						}
						
						//Step 4 // Connecting to Repository
						currentStep = new GBackupStep(backupIdentifier, 4, -1).setStep("rmp.exchange.es.connect_repository", repoDetails.getString("REPOSITORY_NAME")).update();
						
						// ADMP integration without data paths: migrate the backup storage
						if(GeneralUtil.isRMPIntegratedToADMP() && RMPCommonUtil.isTableEmpty("RMPESDataPaths", null, new String[] {"PATH_ID"}))
						{
							DataMigration.backupStorageChanges();
						}
						
						//checking node-repository been in use before backup
						boolean repositoryQueued = false;
						// Polls every 10 seconds with no upper limit while the meta node is busy,
						// a repository change for this backup is running, or the node is still
						// starting.
						while(ESClusterUtil.isNodeInUse(metaRepositoryMapper) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.GSUITE_REPOSITORY_CHANGE, backupId) || ESUtil.isNodeStartingDuringProductStartup(metaRepositoryId))
						{
							repositoryQueued = true;
							currentStep.setStepMessage("rmp.exchange.es.repository_in_use", nodeDetails.getString("REPOSITORY_NAME")).update();
							Thread.sleep(10000);
						}
						//repository-node available for backup operation
						if(repositoryQueued)
						{
							// Repository details are re-read because they may have changed during
							// the wait; the operation is moved from the old mapper to the new one.
							repoDetails = GBackupUtil.getRepositoryDetails(this.backupId);
							repositoryId = repoDetails.getLong("REPOSITORY_ID");	
							this.repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.GSUITE_BACKUP);
							repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
							repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.GSUITE_BACKUP);
							repoObj =  new RepositoryManager(repositoryId, repoDetails.getInt("REPOSITORY_TYPE"));
							nodeDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
							metaRepositoryId = nodeDetails.getLong("REPOSITORY_ID");
						}
						//checking node status
						boolean repositoryConnectionStatus = false;
						boolean nodeConnectionStatus = false;
						// Only the first node entry is inspected for status and, later, free
						// space.
						JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
						GUtil.getLogger().logMessage("info", this+" ES Node status: "+DataMaskUtil.maskData(nodeStatus));
						String contentIndexName = null, treeIndexName = null;
						if(nodeStatus.length() > 0 && nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))
						{
							contentIndexName = GUtil.checkAndGetIndexName(repoObj, 5, backupId);
							treeIndexName = GUtil.checkAndGetIndexName(repoObj, 4, backupId);
							// Both index names must resolve before the storage connection is even
							// attempted.
							if(contentIndexName != null && treeIndexName != null)//template created
							{
								nodeConnectionStatus = true;
								//connecting to repo
								JSONObject repoStatus = repoObj.connectToStorage();
								// The connection result is held and acted on only after the
								// indices prove healthy.
								repositoryConnectionStatus = repoStatus.optBoolean("status", false);
							}
							else //template not created
							{
								nodeConnectionStatus = false;
							}
						}
						else //node status not success
						{
							nodeConnectionStatus = false;
						}
						
						if(nodeConnectionStatus) 
						{
							// Waits for template indexing, then for green health on both indices;
							// any false result leads to the connect_node_failed branch.
							nodeConnectionStatus = GConstants.waitForTemplatesIndexing();
							if(nodeConnectionStatus)
							{
								GUtil.getLogger().logMessage("info", this+" - using ES indices: "+treeIndexName+", "+contentIndexName);
								mailboxContentDumper = new GESDumper(contentIndexName);
								mailboxTreeDumper = new GESDumper(treeIndexName);
								nodeConnectionStatus = ESIndexer.waitForHealthToBecomeGreen(new String[] {treeIndexName, contentIndexName}, 5);
							}
						}
						if(nodeConnectionStatus) //successfully indices created
						{
							//repository connection result
							if(repositoryConnectionStatus)
							{
								currentStep.setStepStatus(1)
										.setStepMessage("")
										.setStep("rmp.exchange.es.connect_repository_success", repoDetails.getString("REPOSITORY_NAME"))
										.update();
							}
							else
							{
								currentStep.setStepStatus(0)
												.setStepMessage("")
												.setStep("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME"))
												.update();
								// Returning here still runs the finally block, which disconnects
								// storage and closes the dumpers just created.
								this.terminate("rmp.exchange.es.connect_repository_failed", repoDetails.getString("REPOSITORY_NAME"));
								return;
							}
							//Step 4 ended
							//Node free space verification
							boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
							if(!isFreeSpaceAvailable)
							{
								int storageThreshold = ESConstants.esWatermarkLow;
								currentStep.setStepStatus(0)
												.setStepMessage("")
												.setStep("rmp.exchange.backup.es_disc_free_space", String.valueOf(storageThreshold),nodeDetails.getString("REPOSITORY_NAME"))
												.update();
								this.terminate("rmp.exchange.backup.es_disc_free_space",String.valueOf(storageThreshold), nodeDetails.getString("REPOSITORY_NAME"));
							}
							//Free space in repository
							JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
							GUtil.getLogger().logMessage("Repository status : " + repositoryStatus.toString());
							
							boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
							if(!isSpaceAvailable)
							{
								int storageThreshold = ESConstants.esWatermarkLow;
								currentStep.setStepStatus(0)
												.setStepMessage("")
												.setStep("rmp.exchange.backup.repo_disc_free_space", String.valueOf(storageThreshold),repoDetails.getString("REPOSITORY_NAME"))
												.update();
								this.terminate("rmp.exchange.backup.repo_disc_free_space",String.valueOf(storageThreshold), repoDetails.getString("REPOSITORY_NAME"));
							}
							
							//Step 5 // Enumerating users to backup
							currentStep = new GBackupStep(backupIdentifier, 5, -1).setStep("rmp.gsuite.backup.enumerating_users").update();
							tempTableDumper = new GBackupTempTableDumper(backupId, backupIdentifier);
							credential = (Credential) validationObject.get("Credential");
							// Each per-user thread reads this set through getServicesConfigured.
							servicesConfigured = GBackupConfigurationServer.getServicesConfigured((Integer) backupScheduleDetails.get("SERVICES_CONFIGURED"));
							@SuppressWarnings("unchecked")
							ArrayList<Long> configuredUsers = (ArrayList<Long>) backupScheduleDetails.get("USERS");
							currentStep.setStepStatus(1).setStep("rmp.gsuite.backup.enumerated_users", String.valueOf(configuredUsers.size())).update();
							// An empty list fails the job; for account type 0 the message reports
							// a license limit instead of no configured users.
							if(configuredUsers.size() == 0)
							{
								String[] failureMessage;
								if(accountProperties.getAccountType() == 0)// license exceeded for this account type
								{
									failureMessage = new String[]{"rmp.gsuite.backup.step_message.license_exceeded", String.valueOf(1), String.valueOf(1)};
								}
								else
								{
									failureMessage = new String[]{"rmp.gsuite.backup.step_message.no_user_configured_for_backup"};
								}
								currentStep.setStepStatus(0).setStep(failureMessage).update();
								this.terminate(failureMessage);
							}
							else
							{
								// Cleared so periodic updates and the catch block leave step 5 as
								// already reported.
								currentStep = null;
								GUtil.getLogger().logMessage("info", this+" Users / Team Drives enumerated: "+configuredUsers.size());
								ArrayList<Long> lockedUsers = new ArrayList<>();
								// A user whose lookup throws is logged and never queued, so the
								// finally block counts it as failed.
								for(Long userUniqueId : configuredUsers)
								{
									try
									{
										if(!this.getAccount().getUser(userUniqueId).isLocked())
										{
											this.addToChildrenThreadPool(new GUserBackupThread(this, userUniqueId));
										}
										else
										{
											lockedUsers.add(userUniqueId);
										}
									}
									catch(Exception e)
									{
										GUtil.getLogger().logExceptionStackTrace(this,e);
									}
								}
								// Locked users are queued only after every unlocked user.
								for(Long userUniqueId : lockedUsers)
								{
									try
									{
										this.addToChildrenThreadPool(new GUserBackupThread(this, userUniqueId));
									}
									catch(Exception e)
									{
										GUtil.getLogger().logExceptionStackTrace(this,e);
									}
								}
								// Shutdown stops new submissions and awaitTermination blocks until
								// all queued user threads finish, so the counters are complete
								// before finally.
								this.getChildrenPool().shutdown();
								this.getChildrenPool().awaitTermination();
								//Step 5 ended
							}
						}
						else
						{
							currentStep.setStepStatus(0)
							.setStepMessage("")
							.setStep("rmp.admin.repo.connect_node_failed", nodeDetails.getString("REPOSITORY_NAME"))
							.update();
							this.terminate("rmp.admin.repo.connect_node_failed", nodeDetails.getString("REPOSITORY_NAME"));
						}	
						//Step 4 ended
					}
					else
					{
						currentStep.setStepStatus(0).setStep("rmp.gsuite.backup.connecting_to_account_failed", accountProperties.getUserMail()).update();
						this.terminate("rmp.gsuite.backup.connecting_to_account_failed", accountProperties.getUserMail());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Marks the step in progress as failed with the exception text before terminating.
			if(currentStep != null)
			{
				currentStep.setStepStatus(0).setStepMessage(e.getMessage()).update();
			}
			this.terminate(e);
		}
		finally
		{
			//Step 7 // Generating Report
			currentStep = new GBackupStep(backupIdentifier, 7, -1).setStep("rmp.exchange.common.last_step").update();
			// Tops up the failed count with users no callback reported; for example 10 configured,
			// 6 successful, 1 warning and 1 failed adds 2, giving 3 failed.
			setFailedUsers(((ArrayList<Long>) backupScheduleDetails.get("USERS")).size() - (this.getSuccessfulUsers() + this.getWarningUsers() + this.getFailedUsers()));
			// Each cleanup is null-guarded because the job can stop before any of these are
			// created.
			if(repoObj != null)
				repoObj.disconnectStorage();
			if(repositoryMapper != null)
				repositoryMapper.removeOperation(this.backupId, RepositoryMapper.Modules.GSUITE_BACKUP);
			if(mailboxTreeDumper != null)
				mailboxTreeDumper.close();
			if(mailboxContentDumper != null)
				mailboxContentDumper.close();
			if(tempTableDumper != null)
				tempTableDumper.deleteEntries();
			currentStep.setStepStatus(1).update();		
			//Step 7 ended
			
			GUtil.getLogger().logMessage("info", this+" completed. Status: "+this.getStatusString()+
					"\nMail - "+this.getMailItemsCount()+" items ("+GeneralUtil.formatSize("0.#", this.getMailItemsSize())+")"+
					"; Contacts - "+this.getContactsItemsCount()+" items ("+GeneralUtil.formatSize("0.#", this.getContactsItemsSize())+")"+
					"; Calendar - "+this.getCalendarItemsCount()+" items ("+GeneralUtil.formatSize("0.#", this.getCalendarItemsSize())+")"+
					"; Drive - "+this.getDriveItemsCount()+" items ("+GeneralUtil.formatSize("0.#", this.getDriveItemsSize())+")");			
		}
	}
	
	@Override
	public void updateRunningStatus()
	{
		// Skipped while no step is current, so only the operation record is refreshed.
		if(currentStep != null)
		{
			currentStep.update();
		}
		GBackupUtil.updateRunningBackupOperation(this);
	}
	
	@Override
	public void finishDBUpdate()
	{
		// Completes the operation record created in the constructor.
		GBackupUtil.finishBackupOperation(this);
	}
	
	/**
	 * Returns the admin credential from step 5, or null if step 5 was not reached.
	 */
	public Credential getCredential()
	{
		return credential;
	}
	
	/**
	 * Synchronized because it rewrites the service-account user on the shared accountProperties
	 * before validating; type 0 reuses the job credential, other types validate per user and may
	 * return null.
	 */
	public synchronized Credential getCredential(String userId)
	{
		if(accountProperties.getAccountType() == 0)
		{
			return credential;
		}
		else
		{
			accountProperties.setServiceAccountUser(userId);
			JSONObject validationObject = GAccountValidator.validateAccount(accountProperties, false);
			return (Credential) validationObject.opt("Credential");
		}
	}
	
	public HashSet<Integer> getServicesConfigured()
	{
		return this.servicesConfigured;
	}
	
	public long getBackupId()
	{
		return this.backupId;
	}
	
	public long getBackupIdentifier()
	{
		return this.backupIdentifier;
	}
	
	public long getBackupTime()
	{
		return this.backupTime;
	}
	
	public GESDumper getMailboxContentDumper()
	{
		return this.mailboxContentDumper;
	}
	
	public GESDumper getMailboxTreeDumper()
	{
		return this.mailboxTreeDumper;
	}
	
	public GBackupTempTableDumper getTempTableDumper()
	{
		return tempTableDumper;
	}
	
	public String getInitiator()
	{
		return initiator;
	}
	
	/**
	 * Read straight from the schedule map; the value is never cached or inspected here.
	 */
	public String getSecretKey()
	{
		return (String) backupScheduleDetails.get("SECRET_KEY");
	}
	
	/**
	 * Comes from the schedule details loaded at construction, before runTask calls
	 * updateLatestBackupIdentifier.
	 */
	public Long getLastBackupIdentifier()
	{
		return (Long) backupScheduleDetails.get("LATEST_BACKUP_IDENTIFIER");
	}
	
	public String getBackupScheduleName()
	{
		return (String) backupScheduleDetails.get("BACKUP_SCHEDULE_NAME");
	}
	
	public String getAccountName()
	{
		return (String) backupScheduleDetails.get("ACCOUNT_NAME");
	}
	
	/**
	 * Every set method adds to the running total instead of replacing it; calls with 3 and then 5
	 * leave 8.
	 */
	public void setMailItemsCount(long mailItemsCount)
	{
		this.mailItemsCount.addAndGet(mailItemsCount);
	}
	
	public long getMailItemsCount()
	{
		return mailItemsCount.get();
	}
	
	public void setMailItemsSize(long mailItemsSize)
	{
		this.mailItemsSize.addAndGet(mailItemsSize);
	}
	
	public long getMailItemsSize()
	{
		return mailItemsSize.get();
	}
	
	public void setContactsItemsCount(long contactsItemsCount)
	{
		this.contactsItemsCount.addAndGet(contactsItemsCount);
	}
	
	public long getContactsItemsCount()
	{
		return contactsItemsCount.get();
	}
	
	public void setContactsItemsSize(long contactsItemsSize)
	{
		this.contactsItemsSize.addAndGet(contactsItemsSize);
	}
	
	public long getContactsItemsSize()
	{
		return contactsItemsSize.get();
	}
	
	public void setCalendarItemsCount(long calendarItemsCount)
	{
		this.calendarItemsCount.addAndGet(calendarItemsCount);
	}
	
	public long getCalendarItemsCount()
	{
		return calendarItemsCount.get();
	}
	
	public void setCalendarItemsSize(long calendarItemsSize)
	{
		this.calendarItemsSize.addAndGet(calendarItemsSize);
	}
	
	public long getCalendarItemsSize()
	{
		return calendarItemsSize.get();
	}
	
	public void setDriveItemsCount(long driveItemsCount)
	{
		this.driveItemsCount.addAndGet(driveItemsCount);
	}
	
	public long getDriveItemsCount()
	{
		return driveItemsCount.get();
	}
	
	public void setDriveItemsSize(long driveItemsSize)
	{
		this.driveItemsSize.addAndGet(driveItemsSize);
	}
	
	public long getDriveItemsSize()
	{
		return driveItemsSize.get();
	}
	
	/**
	 * The callback passes 1 per finished user; the finally block passes the remainder computed
	 * from the configured list.
	 */
	public void setSuccessfulUsers(int successfulUsers)
	{
		this.successfulUsers.addAndGet(successfulUsers);
	}
	
	public int getSuccessfulUsers()
	{
		return successfulUsers.get();
	}
	
	public void setWarningUsers(int warningUsers)
	{
		this.warningUsers.addAndGet(warningUsers);
	}
	
	public int getWarningUsers()
	{
		return warningUsers.get();
	}
	
	public void setFailedUsers(int failedUsers)
	{
		this.failedUsers.addAndGet(failedUsers);
	}
	
	public int getFailedUsers()
	{
		return failedUsers.get();
	}
	
	public long getRepositoryId()
	{
		return repositoryId;
	}
	
	public long getMetaRepositoryId()
	{
		return metaRepositoryId;
	}
	
	/**
	 * For backupId 12 and identifier 34 this gives gsuite/12/34 on a system whose separator is a
	 * slash.
	 */
	public static String getBackupPath(long backupId, long backupIdentifier)
	{
		return "gsuite"+File.separator+backupId+File.separator+backupIdentifier;
	}
	
	/**
	 * The casts fail with a NullPointerException if either retention field is missing from the
	 * schedule map.
	 */
	private void initializeRetention(Date startTime)
	{
		int retentionType = (int) backupScheduleDetails.get("RETENTION_TYPE");
		int retentionCount = (int) backupScheduleDetails.get("RETENTION_COUNT");
		Calendar calendar = getTimeToStartFromRetentionDetails(startTime, retentionType, retentionCount);
		retention = new Triple<>(retentionType, retentionCount, calendar == null ? null:calendar.getTime());
		GUtil.getLogger().logMessage("info", this+" Retention: "+retention);
	}
	
	/**
	 * Works on a fresh Calendar in the default time zone, so startTime itself is never changed.
	 */
	public static Calendar getTimeToStartFromRetentionDetails(Date startTime, int retentionType, int retentionCount) 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		
		// -1: no retention limit, 0: days, 1: months, otherwise years
		if(retentionType == -1)
		{
			return null;
		}
		else
		{
			if(retentionType == 0)
			{
				calendar.add(Calendar.DATE, -1 * retentionCount);
			}
			else if(retentionType == 1)
			{
				calendar.add(Calendar.MONTH, -1 * retentionCount);
			}
			else
			{
				calendar.add(Calendar.YEAR, -1 * retentionCount);
			}		
			return calendar;
		}
	}
	
	public Triple<Integer,Integer,Date> getRetention()
	{
		return retention;
	}
	
	/**
	 * True when an item predates the cutoff; an item dated exactly at the cutoff returns false
	 * because before is strict, and type -1 never expires anything.
	 */
	public boolean retentionCheck(Date lastModifiedDate)
	{
		if(retention.getFirst() == -1)
		{
			return false;
		}
		else
		{
			return lastModifiedDate.before(retention.getThird());
		}
	}
	
	private void checkAndUpdateLicense()
	{
		try
		{
			@SuppressWarnings("unchecked")
			ArrayList<Long> configuredUsers = (ArrayList<Long>) backupScheduleDetails.get("USERS");
			// For account type 0 with no users, backup objects are updated with an empty list and
			// the schedule is reloaded so later steps see the result.
			if(accountProperties.getAccountType() == 0 && configuredUsers.size() == 0)
			{
				GBackupUtil.updateBackupObjects(getAccount().getAccountId(), backupId, new ArrayList<>(), true);
				backupScheduleDetails = GBackupUtil.getBackupScheduleDetails(backupId);
			}
			GLicenseManagerServer.checkAndUpdateLicense();
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(this, e);
		}
	}
	
	@Override
	public String toString()
	{
		// Used as the prefix of every log line this job writes.
		return "Backup_"+backupId+" "+backupIdentifier;
	}
	
	/**
	 * Runs once for each finished child thread and files it under exactly one of the three user
	 * counters.
	 */
	private static class GUserBackupCallBack implements Callback {

		private final GBackupCollector backupCollector;

		GUserBackupCallBack(GBackupCollector backupCollector) {
			this.backupCollector = backupCollector;
		}

		@Override
		public void call(WorkerThread workerThread) {
			GUserBackupThread userBackupThread = (GUserBackupThread) workerThread;
			if (userBackupThread.isSuccessful()) {
				this.backupCollector.setSuccessfulUsers(1);
			} else if (userBackupThread.getStatus() == 2) {
				this.backupCollector.setWarningUsers(1);
			} else {
				this.backupCollector.setFailedUsers(1);
			}
		}
	}
}
