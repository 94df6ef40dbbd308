/*
 * Enumerates the recipients of one Office 365 or on-premises Exchange account and reconciles them
 * with the account's RMPO365Mailboxes rows. run and startUserEnumeration first load the existing
 * rows into lookup maps through getMailboxesList, then start a native enumeration that is handed
 * this object and reports each recipient through updateUser. updateUser queues unseen recipients
 * as new rows in a batch, rewrites changed rows at once, and removes every reported key from
 * mailboxesInDb or archiveMailboxesInDb, so whatever is left afterwards is treated as deleted. The
 * maps must be filled before any callback arrives, and rows are keyed by primary SMTP address in
 * isPpm mode and by GUID otherwise. After a successful run that reported at least one recipient,
 * the batch is persisted, backup jobs are added and doPostEnumerationWork marks the leftovers
 * deleted.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.jni.ExchangeUnmanagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable so it can run on its own thread; the same instance is passed to the native enumeration
 * calls, which report recipients back through the public updateUser overloads.
 */
public class RecipientEnumerator implements Runnable
{
	O365Account o365Account = null;
	Long o365AccountId = null;
	JSONObject tenantParams = null;
	/**
	 * New RMPO365Mailboxes rows not yet persisted; it is flushed and replaced after every 5000
	 * additions, and the remainder is persisted at the end of a successful enumeration.
	 */
	DataObject newDobj = null;
	/**
	 * Holds only the row fetched for the most recent update; each update replaces it.
	 */
	DataObject updateDobj = null;
	/**
	 * Stored DISPLAY_NAME, PRIMARY_SMTP_ADDRESS, MAILBOX_TYPE and IS_DELETED as strings, keyed by
	 * GUID, used to decide whether a reported recipient changed.
	 */
	HashMap<String, HashMap<String, String>> guidVsPropsMap = null;
	HashMap<String, HashMap<String, String>> archiveGuidVsPropsMap = null;
	/**
	 * newlyDiscoveredMailboxes collects the MAILBOX_ID of each added row whose type is not in
	 * UNSHOWABLE_MAILBOX_TYPES.
	 */
	JSONArray liveMailboxes = null, newlyDiscoveredMailboxes = null;
	JSONObject connectionStatus = null;
	boolean isInitialEnumeration;
	/**
	 * Set to true only when run or startUserEnumeration catches an exception.
	 */
	boolean isCompleted;
	boolean usersOnly = false;

	/**
	 * mailboxesCount counts rows added in this run and drives the 5000-row batch flush.
	 */
	int exchangeType, mailboxesCount = 0;
	/**
	 * When true, existing rows are matched by primary SMTP address against the reported UPN rather
	 * than by GUID.
	 */
	boolean isPpm;

	/**
	 * In isPpm mode, the primary SMTP addresses of existing non-archive and archive rows, checked
	 * to decide between update and add.
	 */
	List<String> upnsList = null, archiveUpnsList = null;
	/**
	 * Key to MAILBOX_ID of existing rows not yet reported in this run; the entries left at the end
	 * are marked deleted.
	 */
	Map<String, Long> mailboxesInDb, archiveMailboxesInDb;
	long allMailboxesCount = 0; // Counts only mailboxes whose type is not in UNSHOWABLE_MAILBOX_TYPES.
	/**
	 * Incremented once for every recipient accepted by the public updateUser, whether or not it
	 * led to a database write; a value of zero blocks all persistence.
	 */
	long totalUsersRetrieved = 0;
	/**
	 * Policy id to audit id, passed to the backup utilities when new rows are persisted and when
	 * policies are re-run.
	 */
	HashMap<Long, Long> policyVsAudit = null;

	/**
	 * isPpm is true only for exchangeType 1 while no successful mailbox refresh is recorded for
	 * the account. intializePolicyVsAudit reads usersOnly and o365AccountId, so it must stay after
	 * those assignments.
	 */
	public RecipientEnumerator(O365Account o365Account, Long o365AccountId, JSONObject tenantParams, boolean isInitialEnumeration, int exchangeType, boolean usersOnly)
	{
		LogWriter.office365.info("API called: RecipientEnumerator.RecipientEnumerator(O365Account o365Account,," + o365AccountId + ", JSONObject tenantParams, isPPM :" + isPpm + ")");

		this.o365Account = o365Account;
		this.usersOnly = usersOnly;
		this.o365AccountId = o365AccountId;
		this.tenantParams = tenantParams;
		this.newDobj = new WritableDataObject();
		this.updateDobj = null;
		this.liveMailboxes = new JSONArray();
		this.newlyDiscoveredMailboxes = new JSONArray();
		this.isInitialEnumeration = isInitialEnumeration;
		this.exchangeType = exchangeType;
		this.isPpm = (exchangeType == 1 && !MailboxManagerServer.isMailboxRefreshSuccessful(o365AccountId)); 

		this.mailboxesInDb = new HashMap<>();
		this.archiveMailboxesInDb = new HashMap<>();
		this.upnsList = new ArrayList<>();
		this.archiveUpnsList = new ArrayList<>();
		this.guidVsPropsMap = new HashMap<>();
		this.archiveGuidVsPropsMap = new HashMap<>();
		policyVsAudit = intializePolicyVsAudit();

		LogWriter.office365.info("RecipientEnumerator Object Created for accountId [" + o365AccountId + "]");
	}

	/**
	 * Steps in order: register with the account, load non-archive and then archive rows, wait on
	 * an initial enumeration, then dispatch on exchangeType (1 runs startEnumeration, 2 runs
	 * startExchangeEnumeration, any other value enumerates nothing). The finally block unregisters
	 * even when loading rows throws, and that case skips enumeration entirely.
	 */
	public void run()
	{
		LogWriter.office365.info("API called: RecipientEnumerator.run() for accountId [" + o365AccountId + "]");

		try
		{
			LogWriter.office365.severe("RecipientEnumerator with accountId id : [" + o365AccountId + "] started Running");
			o365Account.registerRecipientEnumerator(this);
			getMailboxesList(false);
			getMailboxesList(true);
			if(isInitialEnumeration)
			{
				try
				{
					// On an initial enumeration the thread waits 60 seconds before enumerating; an
					// interrupt is only logged and enumeration goes on.
					Thread.sleep(60000);
				}
				catch(InterruptedException e)
				{
					LogWriter.office365.info(LogWriter.getStackTrace(e));
				}
			}
			if(exchangeType == 1)
			{
				startEnumeration();
			} else if(exchangeType == 2)
			{
				// startExchangeEnumeration reads SERVER_NAME, USERNAME, SERVER_TYPE and USE_SSL
				// from tenantParams, so the full account details are reloaded when SERVER_NAME is
				// missing.
				if(!tenantParams.has("SERVER_NAME"))
				{
					tenantParams = TenantConfigurationServer.getAccountDetails(o365AccountId, 2, true); //No I18N
				}
				startExchangeEnumeration();
			}
			LogWriter.office365.info("Total number of users retrieved: " + totalUsersRetrieved);
		}
		catch(Exception e)
		{
			isCompleted = true;
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		finally
		{
			o365Account.unRegisterRecipientEnumerator();
			LogWriter.office365.info("Mailbox Enumeration of " + o365AccountId + " has finished running and unlocked");
		}
	}

	/**
	 * Unlike run, loads only non-archive rows with the usersOnly filter forced on, so only types
	 * in USERS_AND_GROUPS_ONLY can be marked deleted. It lists security groups before registering,
	 * and does not wait. Group recipients also raise totalUsersRetrieved, so they alone can pass
	 * the persistence gate after a successful native call.
	 */
	public void startUserEnumeration()
	{
		LogWriter.office365.info("API called: RecipientEnumerator.run() for accountId [" + o365AccountId + "]");
		try
		{
			getMailboxesList(false, true);
			getSecurityGroups();
			LogWriter.office365.severe("RecipientEnumerator with accountId id : [" + o365AccountId + "] started Running");
			o365Account.registerRecipientEnumerator(this);
			if(exchangeType == 1)
			{
				startEnumeration();
			} else if(exchangeType == 2)
			{
				if(!tenantParams.has("SERVER_NAME"))
				{
					tenantParams = TenantConfigurationServer.getAccountDetails(o365AccountId, 2, true); //No I18N
				}
				startExchangeEnumeration();
			}
			LogWriter.office365.info("Total number of users retrieved: " + totalUsersRetrieved);
		}
		catch(Exception e)
		{
			isCompleted = true;
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		finally
		{
			o365Account.unRegisterRecipientEnumerator();
			LogWriter.office365.info("Mailbox Enumeration of " + o365AccountId + " has finished running and unlocked");
		}
	}

	/**
	 * Credentials come from tenantParams when it carries O365_ACCOUNT, otherwise from the stored
	 * RMPO365AccountConfiguration row. Without an internet connection only connectionStatus is set
	 * and nothing is read or written.
	 */
	public void startEnumeration()
	{
		String o365AccountName = null;
		String userName = null;
		String password = null;
		int azureEnvironment = 0;
		try
		{
			if(tenantParams.has("O365_ACCOUNT"))
			{
				userName = tenantParams.getString("ACCOUNT_NAME");
				password = tenantParams.get("PASSWORD").toString();
				azureEnvironment = tenantParams.getInt("AZURE_ENVIRONMENT"); //No i18N
			}
			else
			{
				DataObject dObj = TenantConfigurationServer.getO365AccountDo(o365AccountId);
				Row row = dObj.getFirstRow("RMPO365AccountConfiguration"); //No i18N
				userName = row.get("ACCOUNT_NAME").toString(); //No i18N
				password = row.get("PASSWORD").toString(); //No i18N
				azureEnvironment = (Integer)row.get("AZURE_ENVIRONMENT"); //No i18N
			}

			boolean isSuccessful;
			if(!ServerManager.isInternetConnected())
			{
				connectionStatus = new JSONObject().put("envErrorMsg", "rmp.o365.configuration.no_internet"); //No I18N
			}
			else
			{
				isSuccessful = ExchangeManagedNative.getUsersAndGroups(O365Util.getPSEndPoint(this.o365AccountId, azureEnvironment),
																	   userName, password,
																	   O365Constants.AuthenticationMechanism.Basic.ordinal(),
																	   this,
																	   azureEnvironment,
																	   this.o365AccountId, this.usersOnly);

				// Requiring at least one recipient keeps a run that reported nothing from leaving
				// every existing row in mailboxesInDb, which doPostEnumerationWork would then mark
				// deleted. newDobj holds only rows added since the last 5000-row flush.
				if(isSuccessful && totalUsersRetrieved > 0)
				{
					CommonUtil.getPersistence().add(newDobj);
					O365BackupUtil.addAutomatedBackupJobs(newDobj, o365AccountId, policyVsAudit, !usersOnly);
					if(isPpm)
					{
						// Recording a successful refresh makes later runs for this account take
						// the GUID path.
						MailboxManagerServer.setMailboxRefreshSuccessful(o365AccountId);
					}
					doPostEnumerationWork();
				}
			}
		}
		catch(NativeException ex)
		{
			LogWriter.office365.severe("Exception in refreshing mailbox details Ok  : " + LogWriter.getStackTrace(ex));
			try
			{
				connectionStatus = new JSONObject();
				connectionStatus.put("envErrorMsg", ex.getUserFriendlyErrorCode()); //No I18N
				connectionStatus.put("statusMsg", O365Constants.getI18NString(ex.getUserFriendlyErrorMsg())); //No I18N
			}
			catch(JSONException e)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in refreshing mailbox details Ok not native: " + LogWriter.getStackTrace(ex));
		}
	}

	public void startExchangeEnumeration()
	{
		try
		{
			String serverName = tenantParams.getString("SERVER_NAME");
			String username = tenantParams.getString("USERNAME");
			String password = tenantParams.has("PASSWORD") ? tenantParams.getString("PASSWORD") : "";

			boolean updateInDB = false;
			// Server type 2 uses the unmanaged native path with LDAP SSL settings. Its result is
			// written whenever recipients were retrieved.
			if(tenantParams.getInt("SERVER_TYPE") == 2)
			{
				Properties serverProps = new Properties();
				serverProps.put("SERVER_NAME", serverName);
				serverProps.put("USERNAME", username);
				serverProps.put("PASSWORD", password);
				serverProps.put("USE_SSL", Boolean.toString(GeneralUtil.isLdapSSLEnabled()));
				ExchangeUnmanagedNative.getMailEnabledUsers(serverProps, this);
				updateInDB = true;
			}
			else
			{
				String protocol;
				int authenticationMechanism;
				if(tenantParams.getBoolean("USE_SSL"))
				{
					protocol = "https://";
					authenticationMechanism = O365Constants.AuthenticationMechanism.Basic.ordinal();
				}
				else
				{
					protocol = "http://";
					authenticationMechanism = O365Constants.AuthenticationMechanism.Kerberos.ordinal();
				}

				String connectionUri = protocol + serverName + "/PowerShell/";
				updateInDB = ExchangeManagedNative.getUsersAndGroups(connectionUri, username, password, authenticationMechanism, this, -1, -1, usersOnly);
			}

			// This path is gated on totalUsersRetrieved, not on the count of new rows. A run that
			// only updates or loses rows still calls doPostEnumerationWork.
			if(updateInDB && totalUsersRetrieved > 0)
			{
				CommonUtil.getPersistence().add(newDobj);
				O365BackupUtil.addAutomatedBackupJobs(newDobj, o365AccountId, policyVsAudit, !usersOnly);
				doPostEnumerationWork();
			}
		}
		catch(NativeException ex)
		{
			LogWriter.office365.severe("Exception in refreshing mailbox details ok native excpetion : " + LogWriter.getStackTrace(ex));
			try
			{
				connectionStatus = new JSONObject().put("statusMsg", ex.getUserFriendlyErrorMsg()); // NO i18N
			}
			catch(JSONException e)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Only non-initial runs re-run automation policies and mark as deleted every MAILBOX_ID still
	 * left in either map, so an initial enumeration never marks anything deleted.
	 */
	private void doPostEnumerationWork()
	{
		try
		{
			if(!isInitialEnumeration)
			{
				if(O365Constants.ENABLE_MAILBOX_ENUMERATION_DEBUGGING.get())
				{
					try
					{
						if(mailboxesInDb.size() > 0)
						{
							LogWriter.office365.info("DEBUG-> DeletedMailboxes:\n" + mailboxesInDb.keySet().toString());
						}
						if(archiveMailboxesInDb.size() > 0)
						{
							LogWriter.office365.info("DEBUG-> DeletedArchiveMailboxes:\n" + archiveMailboxesInDb.keySet().toString());
						}
					}
					catch(Exception e)
					{
						LogWriter.office365.info(LogWriter.getStackTrace(e));
					}
				}

				O365BackupUtil.runPolicyThroughFilter(o365AccountId, policyVsAudit, !usersOnly);

				MailboxManagerServer.updateDeletedMailboxStatus(o365AccountId, mailboxesInDb.values());
				MailboxManagerServer.updateDeletedMailboxStatus(o365AccountId, archiveMailboxesInDb.values());
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in doPostWork - " + ex.toString());
		}
	}

	private boolean validateProxyAddressesList(ArrayList proxyAddressesList, StringBuilder primarySMTPAddress)
	{
		try
		{
			int count = 0;
			for(Object proxyAddress : proxyAddressesList)
			{
				if(proxyAddress.toString().startsWith("SMTP:")) //No I18N
				{
					count++;
					if(count > 1)
					{
						LogWriter.office365.info("User has more than one Primary SMTP addresses. Invalidating the user mailbox !!"); //No I18N
						return false;
					}
					primarySMTPAddress.append(proxyAddress.toString().substring(5));
				}
			}

			if(count == 0)
			{
				LogWriter.office365.info("No Primary SMTP address configured. Invalidating the mailbox !!"); //No I18N
				return false;
			}

			return true;
		}
		catch(Exception ex)
		{
			LogWriter.office365.info("Exception in validateProxyAddressesList : " + LogWriter.getStackTrace(ex));
		}
		return true;
	}

	/**
	 * Recipients that fail the proxy-address check are not counted and stay in mailboxesInDb, so
	 * an existing row for them remains a deletion candidate.
	 */
	public void updateUser(String guid, String displayName, ArrayList proxyAddressesList, int recipientType)
	{
		try
		{
			StringBuilder primarySmtpAddress = new StringBuilder();
			if(validateProxyAddressesList(proxyAddressesList, primarySmtpAddress))
			{
				// strip the enclosing braces of the GUID
				guid = guid.substring(1, guid.length() - 1).toLowerCase();
				updateUser(guid, displayName, primarySmtpAddress.toString(), recipientType, null, null);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in updating mailbox details : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * In isPpm mode with a UPN, every reported recipient is written: it updates when the UPN is
	 * already known and adds otherwise. In GUID mode the row is updated only when its stored
	 * properties differ from the reported ones, added when the GUID is unknown, and left alone
	 * when they are equal. The key is then removed from the deletion candidates.
	 */
	public void updateUser(String guid, String displayName, String primarySMTPAddress, int recipientType, String upn, String spOrODSiteUrl)
	{
		try
		{
			if(O365Constants.ENABLE_MAILBOX_ENUMERATION_DEBUGGING.get())
			{
				LogWriter.office365.info("DEBUG-> in live " + recipientType + ": " + displayName + ", " + guid + ", " + primarySMTPAddress + ", " + upn + ", " + spOrODSiteUrl);
			}

			String keyToBeUsed;
			if(isPpm && upn != null)
			{
				List<String> listToCheck = recipientType != O365Constants.RecipientType.ArchiveMailbox.ordinal() ? upnsList : archiveUpnsList;
				updateUser(guid, primarySMTPAddress, displayName, recipientType, listToCheck.contains(upn), upn, spOrODSiteUrl);
				keyToBeUsed = upn;
			}
			else
			{
				HashMap<String, HashMap<String, String>> mapToCheck = recipientType != O365Constants.RecipientType.ArchiveMailbox.ordinal() ? guidVsPropsMap : archiveGuidVsPropsMap;

				// IS_DELETED is fixed at false, so a row stored as deleted compares unequal and is
				// rewritten with IS_DELETED false.
				HashMap<String, String> hashMap = getMailboxPropertyHolder(displayName, primarySMTPAddress, Integer.toString(recipientType), Boolean.toString(false));
				boolean exists = mapToCheck.containsKey(guid);
				if(exists && !mapToCheck.get(guid).equals(hashMap))
				{
					updateUser(guid, primarySMTPAddress, displayName, recipientType, true, upn, spOrODSiteUrl);
				}
				else if(!exists)
				{
					updateUser(guid, primarySMTPAddress, displayName, recipientType, false, upn, spOrODSiteUrl);
				}
				keyToBeUsed = guid;
			}
			totalUsersRetrieved++;
			// The archive map is chosen by recipient type, matching how getMailboxesList
			// partitioned the rows.
			Map<String, Long> mailboxesInDbToUpdate = recipientType != O365Constants.RecipientType.ArchiveMailbox.ordinal() ? mailboxesInDb : archiveMailboxesInDb;
			mailboxesInDbToUpdate.remove(keyToBeUsed); // remove from list, since the mailbox still exists
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in updating mailbox details : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The update path looks up the row by primary SMTP address or GUID within the account and the
	 * archive or non-archive partition, then saves it at once. The add path only queues the row in
	 * newDobj. allMailboxesCount grows for both paths when the type is showable, but never for
	 * unchanged GUID-mode recipients, which do not reach this method.
	 */
	private void updateUser(String guid, String primarySMTPAddress, String displayName, int recipientType, boolean isUpdate, String upn, String spOrODSiteUrl)
	{
		try
		{
			String criteriaField;
			String criteriaVal;
			if(isPpm && upn != null)
			{
				criteriaField = "PRIMARY_SMTP_ADDRESS";
				criteriaVal = upn;
			}
			else
			{
				criteriaField = "GUID";
				criteriaVal = guid;
			}

			if(isUpdate)
			{
				updateDobj = getMailboxDO(criteriaField, criteriaVal, recipientType == O365Constants.RecipientType.ArchiveMailbox.ordinal());
				Row updateRow = updateDobj.getFirstRow("RMPO365Mailboxes");
				updateRow.set("DISPLAY_NAME", displayName);
				// The fallback order is the reported address, then the UPN, then an empty string.
				updateRow.set("PRIMARY_SMTP_ADDRESS", primarySMTPAddress != null ? primarySMTPAddress : upn != null ? upn : "");
				if(isPpm)
				{
					// Writing the GUID during an isPpm update lets later GUID-mode runs match this
					// row.
					updateRow.set("GUID", guid);
				}
				updateRow.set("IS_DELETED", false);
				updateRow.set("ASSOCIATED_SITE_URL", spOrODSiteUrl);
				updateRow.set("MAILBOX_TYPE", recipientType);
				updateDobj.updateRow(updateRow);
				CommonUtil.getPersistence().update(updateDobj);
			}
			else
			{
				Row addRow = new Row("RMPO365Mailboxes");
				// Fills generated columns so that MAILBOX_ID can be read back below, before the
				// row is persisted.
				DataAccess.generateValues(addRow);
				addRow.set("O365_ACCOUNT_ID", o365AccountId);
				addRow.set("DISPLAY_NAME", displayName);
				addRow.set("PRIMARY_SMTP_ADDRESS", primarySMTPAddress != null ? primarySMTPAddress : upn != null ? upn : "");
				addRow.set("IS_DELETED", false);
				addRow.set("MAILBOX_TYPE", recipientType);
				addRow.set("GUID", guid);
				addRow.set("ASSOCIATED_SITE_URL", spOrODSiteUrl);

				newDobj.addRow(addRow);
				mailboxesCount++;
				// For example, 12,000 new rows are flushed at 5000 and 10000 together with their
				// backup jobs; the last 2000 wait for the caller. Rows that were already flushed
				// stay persisted even if the run fails later.
				if(mailboxesCount % 5000 == 0)
				{
					CommonUtil.getPersistence().add(newDobj);
					O365BackupUtil.addAutomatedBackupJobs(newDobj, o365AccountId, policyVsAudit, !usersOnly);
					newDobj = new WritableDataObject();
				}

				if(Arrays.stream(O365Constants.UNSHOWABLE_MAILBOX_TYPES).noneMatch(mailboxType -> mailboxType == recipientType))
				{
					newlyDiscoveredMailboxes.put((long) addRow.get("MAILBOX_ID"));
				}
			}

			boolean flag = false;
			for(int i = 0; i < O365Constants.UNSHOWABLE_MAILBOX_TYPES.length; i++)
			{
				if(recipientType == O365Constants.UNSHOWABLE_MAILBOX_TYPES[i])
				{
					flag = true;
					break;
				}
			}

			if(!flag)
			{
				allMailboxesCount++;
			}

		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in updating mailbox details : " + LogWriter.getStackTrace(ex));
		}
	}

	private void getMailboxesList(boolean isArchiveMailboxes) throws Exception
	{
		getMailboxesList(isArchiveMailboxes, false);
	}

	/**
	 * Reads the tenant id from AzureTenantConfiguration (the last matching row wins), then pages
	 * the groups endpoint 500 at a time. Each group is reported through updateUser with recipient
	 * type 16, no SMTP address and its id as given, so it is matched by GUID.
	 */
	public void getSecurityGroups()
	{
		try
		{
			LogWriter.office365.info("Security Group Enumeration Started...");

			String tenantId = null;
			DataObject obj = null;
			final String TENANTID = "TENANT_ID";
			final String AZURETENANTCONFIGURATION = "AzureTenantConfiguration";
			final String O365ACCOUNTID = "O365_ACCOUNT_ID";

			SelectQuery query = new SelectQueryImpl(Table.getTable(AZURETENANTCONFIGURATION));
			query.addSelectColumn(new Column(AZURETENANTCONFIGURATION, "*"));
			Criteria criteria = new Criteria(Column.getColumn(AZURETENANTCONFIGURATION, O365ACCOUNTID), o365AccountId, QueryConstants.EQUAL);
			query.setCriteria(criteria);

			obj = CommonUtil.getPersistence().get(query);
			Iterator iterator = obj.getRows(AZURETENANTCONFIGURATION);
			while(iterator.hasNext())
			{
				Row customAttrRow = (Row) iterator.next();
				tenantId = customAttrRow.get(TENANTID).toString();
			}

			String skipToken = "";
			String deltalink = "";
			HttpResponse httpResponse;
			JSONObject groupDetails;
			JSONArray groups;

			while(true)
			{
				HashMap query1 = new HashMap<>();
				query1.put("$filter", "securityEnabled eq true");
				query1.put("$filter", "mailEnabled eq false");
				query1.put("$top", "500");
				if(skipToken != "")
				{
					query1.put("$skiptoken", skipToken);
				}
				httpResponse = RequestHandler.makeRequest(AccessTokenManager.getServiceRoot(Long.parseLong(tenantId)) + "/groups", AccessTokenManager.getAccessToken(Long.parseLong(tenantId)), "GET", null, query1, null);

				String str = EntityUtils.toString(httpResponse.getEntity());
				groupDetails = new JSONObject(str);
				if(httpResponse.getStatusLine().getStatusCode() == 200)
				{
					groups = groupDetails.getJSONArray("value"); // No Internationalization
					for(int i = 0; i < groups.length(); i++)
					{
						JSONObject group = groups.getJSONObject(i);
						updateUser(group.get("id").toString(), group.get("displayName").toString(), null, 16, null, null);
					}

				}
				else
				{
					// Groups that were not listed cannot be told apart from removed ones, so no
					// candidate is marked deleted in this run.
					LogWriter.office365.info("Security Group Enumeration failed with status " + httpResponse.getStatusLine().getStatusCode());
					// mailboxesInDb holds every non-archive candidate, so clearing it stops rows
					// of any type from being marked deleted in this run; archive candidates are
					// untouched.
					mailboxesInDb.clear();
					return;
				}
				// Paging continues as long as a nextLink is returned. A non-200 response ends the
				// listing.
				if(groupDetails.has("@odata.nextLink"))
				{
					deltalink = groupDetails.get("@odata.nextLink").toString();
					// The token is the text after skiptoken= (ten characters); for example, a
					// nextLink ending in skiptoken=X1 gives X1.
					skipToken = deltalink.substring(deltalink.indexOf("skiptoken=") + 10);
					continue;
				}
				else
				{
					LogWriter.office365.info("Security Group Enumeration Completed.");
					return;
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.info("Exception while getting Security Groups:" + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Loads the account's rows of archive type only, or of every other type, into the chosen set
	 * of maps. In isPpm mode, rows other than security groups are keyed by primary SMTP address;
	 * all other rows are keyed by GUID, and rows without a GUID are skipped, so they can never be
	 * marked deleted. With usersOnly, only types in USERS_AND_GROUPS_ONLY become deletion
	 * candidates, while upnsList and guidVsPropsMap still hold every row so that existing rows are
	 * updated rather than added again. Failures are rethrown so that the caller does not
	 * enumerate.
	 */
	public void getMailboxesList(boolean isArchiveMailboxes, boolean usersOnly) throws Exception
	{
		List<String> upnsList;
		HashMap<String, HashMap<String, String>> guidVsPropsMap;
		Map<String, Long> mailboxesInDb;

		if(!isArchiveMailboxes)
		{
			upnsList = this.upnsList;
			guidVsPropsMap = this.guidVsPropsMap;
			mailboxesInDb = this.mailboxesInDb;
		}
		else
		{
			upnsList = this.archiveUpnsList;
			guidVsPropsMap = this.archiveGuidVsPropsMap;
			mailboxesInDb = this.archiveMailboxesInDb;
		}

		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes")); // No I18N
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*")); // No I18N

			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL); // No I18N
			accountNameCriteria = accountNameCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), isArchiveMailboxes ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL)); // No I18N
			o365AccountQuery.setCriteria(accountNameCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows("RMPO365Mailboxes"); // No I18N

				while(itr.hasNext())
				{
					Row mbxRow = (Row) itr.next();

					// Security groups come without a UPN, so updateUser matches them by GUID even in
					// UPN mode; they are loaded by GUID here too.
					if(isPpm && (int) mbxRow.get("MAILBOX_TYPE") != O365Constants.RecipientType.SecurityGroup.ordinal())
					{
						String primarySMTPAddress = mbxRow.get("PRIMARY_SMTP_ADDRESS").toString();
						upnsList.add(primarySMTPAddress);
						if(usersOnly)
						{
							if(Arrays.stream(O365Constants.USERS_AND_GROUPS_ONLY).anyMatch(type -> type == (int) mbxRow.get("MAILBOX_TYPE")))
							{
								mailboxesInDb.put(primarySMTPAddress, (Long) mbxRow.get("MAILBOX_ID"));
							}
						}
						else
						{
							mailboxesInDb.put(primarySMTPAddress, (Long) mbxRow.get("MAILBOX_ID"));
						}
					}
					else
					{
						Object guid = mbxRow.get("GUID");
						if(guid != null)
						{
							HashMap<String, String> propsMap = getMailboxPropertyHolder(mbxRow.get("DISPLAY_NAME").toString(),
																						mbxRow.get("PRIMARY_SMTP_ADDRESS").toString(),
																						mbxRow.get("MAILBOX_TYPE").toString(),
																						mbxRow.get("IS_DELETED").toString());
							guidVsPropsMap.put(guid.toString(), propsMap);
							if(usersOnly)
							{
								if(Arrays.stream(O365Constants.USERS_AND_GROUPS_ONLY).anyMatch(type -> type == (int) mbxRow.get("MAILBOX_TYPE")))
								{
									mailboxesInDb.put(guid.toString(),
													  (Long) mbxRow.get("MAILBOX_ID"));
								}
							}
							else
							{
								mailboxesInDb.put(guid.toString(), (Long) mbxRow.get("MAILBOX_ID"));
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getMailboxesList : " + LogWriter.getStackTrace(ex));
			throw ex;
		}
	}

	/**
	 * Matches on account, the given column value and the archive partition together; when several
	 * rows match, callers use the first.
	 */
	public DataObject getMailboxDO(String criteriaField, String criteriaVal, boolean isArchiveMbxs) throws Exception
	{
		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes")); // No I18N
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*")); // No I18N

			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), this.o365AccountId, QueryConstants.EQUAL); // No I18N
			Criteria upnCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", criteriaField), criteriaVal, QueryConstants.EQUAL);
			Criteria recipientTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), isArchiveMbxs ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL); // No I18N

			o365AccountQuery.setCriteria(accountNameCriteria.and(upnCriteria.and(recipientTypeCriteria)));

			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			return dObj;
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
			// Only the message of the original exception is carried forward.
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Every value is a string, so map equality compares the stored, stringified column values with
	 * the reported values; for example, recipient type values go through Integer.toString on the
	 * reported side.
	 */
	private HashMap<String, String> getMailboxPropertyHolder(String displayName, String primarySmtp, String recipientType, String isDeleted)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("DISPLAY_NAME", displayName);
		map.put("PRIMARY_SMTP_ADDRESS", primarySmtp);
		map.put("MAILBOX_TYPE", recipientType);
		map.put("IS_DELETED", isDeleted);
		return map;
	}

	/**
	 * Returns an empty map when usersOnly is set. Otherwise it takes the account's policy rows
	 * that have a BACKUP_ID and records a new audit entry for each policy whose criteria do not
	 * use the groups field. An exception leaves the map with the entries added so far.
	 */
	private HashMap<Long, Long> intializePolicyVsAudit()
	{
		// NO I18N
		String tableName = "RMPExchangeBackupVsAutoPolicy";
		HashMap<Long, Long> map = new HashMap<>();
		try
		{
			if(!usersOnly)
			{
				Criteria o365AccountVsPolicyCriteria = new Criteria(new Column(tableName, "ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);

				o365AccountVsPolicyCriteria = o365AccountVsPolicyCriteria.and(new Criteria(new Column(tableName, "BACKUP_ID"), null, QueryConstants.NOT_EQUAL));
				DataObject o365AccountVsPolicyDobj = CommonUtil.getPersistence().get(tableName, o365AccountVsPolicyCriteria);
				Iterator iterator = o365AccountVsPolicyDobj.getRows(tableName);
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					long policyId = (long) row.get("POLICY_ID");
					if(!O365BackupUtil.isGroupsFieldInCriteria(policyId))
					{
						map.put(policyId, AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 1L));
					}
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Occurred while intializing PolicyVsAuditId Info: " + e);
		}
		return map;
	}

	/**
	 * Counts showable recipients that were added or changed in this run, not every mailbox of the
	 * account.
	 */
	public long getMbxCount()
	{
		return allMailboxesCount;
	}
}
