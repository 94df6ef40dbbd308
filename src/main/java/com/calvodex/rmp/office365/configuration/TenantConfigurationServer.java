package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.RecipientEnumerator;
import com.calvodex.rmp.office365.backup.O365BackupScheduler;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.ExchangeServerManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class contains methods that are required to perform modify tenant configuration data.
 */

public class TenantConfigurationServer {

	/**
	 * Method to get accounts details.
	 * 
	 * @return JSONObject containing O365 accounts and onprem Organizations as array of JSONObjects
	 */


	public static JSONObject getAccountsDetails()
	{
		// Defaults to no sensitive fields and includes disabled accounts.
		return getAccountsDetails(false,true);
	}
	
	public static JSONObject getAccountsDetails(boolean getDisabledAccounts)
	{
		return getAccountsDetails(false,getDisabledAccounts);
	}
	
	public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo,boolean getDisabledAccounts)
	{
		return getAccountsDetails(retrieveSensitiveInfo,getDisabledAccounts,false);
	}
	
	/**
	 * Returns O365_ACCOUNTS, ONPREM_ACCOUNTS, ACCOUNTS_EXIST and IS_MBX_DISCOVERY_RUNNING. When
	 * checkForError is set, errored O365 tenants with no backups or exports are left out.
	 */
	public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo,boolean getDisabledAccounts, boolean checkForError)
	{
		JSONObject retObj = new JSONObject();
		try
		{
			JSONArray o365TenantList = getO365AccountsDetails(-1,retrieveSensitiveInfo,getDisabledAccounts);
			JSONArray onpremOrgList = getExchangeAccountsDetails(-1,retrieveSensitiveInfo,getDisabledAccounts);
			retObj.put("O365_ACCOUNTS",o365TenantList);
			retObj.put("ONPREM_ACCOUNTS",onpremOrgList);

			// Drop tenants in error state that have neither backups nor exports
			if(checkForError){
				for(int index=0;index<o365TenantList.length() ;index++){
					JSONObject tenantJson = o365TenantList.getJSONObject(index);
					String errorMessage = tenantJson.getString("ERROR_MESSAGE");
					if(!errorMessage.equals("") && errorMessage.contains("\"1\"")){
						SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
						query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
						query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),tenantJson.getLong("O365_ACCOUNT_ID"),QueryConstants.EQUAL));
						DataObject dObj = CommonUtil.getPersistence().get(query);
						boolean hasBackup = !dObj.isEmpty();
						query = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
						query.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
						query.setCriteria(new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"),tenantJson.getLong("O365_ACCOUNT_ID"),QueryConstants.EQUAL));
						 dObj = CommonUtil.getPersistence().get(query);
						boolean hasExport = !dObj.isEmpty();
						if(!hasBackup && !hasExport){
							// JSONArray.remove shifts later entries left, so the index is stepped
							// back to revisit the element that moved into this slot; without it
							// the next tenant would be skipped.
							o365TenantList.remove(index);
							index=index-1;
						}
					}
				}
			}
			// ACCOUNTS_EXIST is computed after the error filter, so tenants removed above do not
			// count as existing.
			retObj.put("ACCOUNTS_EXIST", o365TenantList.length() > 0 || onpremOrgList.length() > 0);
			// The flag is true if any O365 or on-prem account reports IS_MBX_DISCOVERY_RUNNING;
			// each loop stops at the first hit.
			boolean isMbxDiscoveryRunningForTenant = false;
			for (int index = 0; index < o365TenantList.length(); index++) {
				JSONObject tenantJson = o365TenantList.getJSONObject(index);
				if (tenantJson.has("IS_MBX_DISCOVERY_RUNNING") && tenantJson.getBoolean("IS_MBX_DISCOVERY_RUNNING")) { //NO I18N
					isMbxDiscoveryRunningForTenant = true;
					break;
				}
			}
			for (int index = 0; index < onpremOrgList.length(); index++) {
				JSONObject tenantJson = onpremOrgList.getJSONObject(index);
				if (tenantJson.has("IS_MBX_DISCOVERY_RUNNING") && tenantJson.getBoolean("IS_MBX_DISCOVERY_RUNNING")) { //NO I18N
					isMbxDiscoveryRunningForTenant = true;
					break;
				}
			}
			retObj.put("IS_MBX_DISCOVERY_RUNNING", isMbxDiscoveryRunningForTenant);
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting Account details : " + LogWriter.getStackTrace(ex));
		}
		return retObj;
	}
	
	/**
	 * Method to get account details for a account.
	 * @param accountID account identifier (value in O365_ACCOUNT_ID)
	 * @return JSONObject JSON object containing the account details
	 */
	
	public static JSONObject getAccountDetails(long accountID,boolean retrieveSensitiveInfo)
	{
		try
		{
			// Looks up EXCHANGE_TYPE first so the right table set is queried; a missing account
			// makes getExchangeType fail and null is returned.
			return getAccountDetails(accountID, getExchangeType(accountID), retrieveSensitiveInfo);
		}
		catch(Exception e)
		{
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}

	
	
	/**
	 * Method to get account details for a account.
	 * @param accountID account identifier (value in O365_ACCOUNT_ID)
	 * @param exchangeType Type of exchange. Possible values: 1 - Azure ; 2 - On-prem
	 * @return JSONObject JSON object containing the organization/tenant details
	 */
	
	public static JSONObject getAccountDetails(long accountID,int exchangeType,boolean retrieveSensitiveInfo)
	{
		// Any value other than 1 is treated as on-prem.
		if(exchangeType == 1)
			return getO365AccountDetails(accountID, retrieveSensitiveInfo);
		else
			return getExchangeAccountDetails(accountID,retrieveSensitiveInfo);
	}
	
	
	
	/**
	 * Method to get O365 account details for a account.
	 * @param o365AccountId account identifier (value in O365_ACCOUNT_ID)
	 */
	
	private static JSONObject getO365AccountDetails(long o365AccountId,boolean retrieveSensitiveInfo)
	{
		try	
		{
			// Passes true for getDisabledAccounts so a disabled account is still found by id; if
			// no row matches, getJSONObject(0) throws and null is returned.
			return getO365AccountsDetails(o365AccountId, retrieveSensitiveInfo,true).getJSONObject(0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	
	/**
	 * Method to get array of O365 accounts available
	 * @return JSONArray containing O365 accounts. Each entry in the array will be JSONObject which 
	 * contains keys such as the ones given below:
	 * O365_ACCOUNT_ID: unique account id of the account
	 * O365_ACCOUNT: account name in Azure
	 * ACCOUNT_NAME: account name for performing impersonation
	 * PASSWORD : password of the account (only when sensitive info is requested)
	 * IS_DELETED: true if the account is deleted, else false
	 */
	
	
	private static JSONArray getO365AccountsDetails(long o365AccountId,boolean retrieveSensitiveInfo,boolean getDisabledAccounts)
	{
		JSONArray retArr = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*")); //NO I18N
			query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true)); //NO I18N
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"),false,QueryConstants.EQUAL); //NO I18N
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),1,QueryConstants.EQUAL)); //NO I18N
			if(!getDisabledAccounts)
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"),true,QueryConstants.EQUAL)); //NO I18N
			if(o365AccountId != -1)
			{
				Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL); //NO I18N
				criteria = criteria.and(accountIDCrit);
			}
			
			query.setCriteria(criteria);
			
			DataObject obj = CommonUtil.getPersistence().get(query);
		
			Iterator iterator = obj.getRows("RMPO365AccountConfiguration"); //NO I18N
			
		
			while (iterator.hasNext()) 
			{
				Row customAttrRow = (Row) iterator.next();
				JSONObject accountInfo = new JSONObject();
				accountInfo.put("O365_ACCOUNT_ID", (long) customAttrRow.get("O365_ACCOUNT_ID")); //NO I18N
				accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString()); //NO I18N
				accountInfo.put("ACCOUNT_NAME", (customAttrRow.get("ACCOUNT_NAME") != null ? customAttrRow.get("ACCOUNT_NAME").toString() : "")); //NO I18N
				accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("STATUS")); //NO I18N
				accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT")); //NO I18N
				accountInfo.put("IS_ENABLED", (boolean) customAttrRow.get("IS_ENABLED")); //NO I18N
				if(retrieveSensitiveInfo)
				{
					accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString()); //NO I18N
					accountInfo.put("CLIENT_SECRET", customAttrRow.get("CLIENT_SECRET")); //NO I18N
				}
				accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED")); //NO I18N
				// GRANT_IMPERSONATION is always reported false for O365 accounts.
				accountInfo.put("GRANT_IMPERSONATION", false); //NO I18N
				accountInfo.put("EXCHANGE_TYPE", 1); //NO I18N
				accountInfo.put("CLIENT_ID", customAttrRow.get("CLIENT_ID")); //NO I18N
				accountInfo.put("ERROR_MESSAGE", customAttrRow.get("ERROR_MESSAGE").toString()); //NO I18N
				// When the stored mailbox count is zero or negative, the count from the live
				// recipient enumerator is used instead, or 0 when there is none.
				int mbxCount = MailboxManagerServer.getMailboxCount((Long)customAttrRow.get("O365_ACCOUNT_ID"),null, -1);
				accountInfo.put("MAILBOX_COUNT", mbxCount);
				O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject((long)customAttrRow.get("O365_ACCOUNT_ID"));
				// A held lock on the account object is read as mailbox discovery being in
				// progress.
				boolean isEnumerationInProgress = o365Account.lock.isLocked();
				accountInfo.put("IS_MBX_DISCOVERY_RUNNING", isEnumerationInProgress);
				if (mbxCount <= 0) {
					long count = 0l;
					RecipientEnumerator siteEnumerator = O365AccountManager.getCollectionManager().getO365tAccountObject((long)customAttrRow.get("O365_ACCOUNT_ID")).getRecipientEnumerator();
					if (siteEnumerator != null) {
						count = siteEnumerator.getMbxCount();
					}
					accountInfo.put("MAILBOX_COUNT", count);
				}
				retArr.put(accountInfo);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		return retArr;
	}
	
	
	/**
	 * Looks up the account through AzureTenantConfiguration.TENANT_ID. When no row matches or any
	 * read fails, an empty object is returned with no log entry.
	 */
	public static JSONObject getAzureAdSecret(Long tenantId){
		JSONObject retObj = new JSONObject();
		try
		{
			SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			Join join1 = new Join("RMPO365AccountConfiguration","AzureTenantConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},Join.INNER_JOIN);
			selectquery.addJoin(join1);
			selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*")); //NO I18N
			Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"),tenantId,QueryConstants.EQUAL); //NO I18N
			selectquery.setCriteria(criteria);	
	     
			DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
			Row accRow = dataObject.getFirstRow("RMPO365AccountConfiguration");  //NO I18N
			String tenantName = accRow.get("O365_ACCOUNT").toString(); //NO I18N
			retObj.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID")); //NO I18N
			retObj.put("CLIENT_ID",  accRow.get("CLIENT_ID") != null ? accRow.get("CLIENT_ID").toString() : ""); //NO I18N
			retObj.put("CLIENT_SECRET", accRow.get("CLIENT_SECRET") != null ? accRow.get("CLIENT_SECRET").toString() : ""); //NO I18N
			retObj.put("TENANT_NAME", tenantName); //NO I18N
			// The ${CDS_NAME} placeholder is left in the URL as is; this method does not
			// substitute it.
			retObj.put("OAUTHURL","https://login.microsoftonline.com/${CDS_NAME}/oauth2/v2.0/token"); //NO I18N
			retObj.put("USERNAME", accRow.get("ACCOUNT_NAME").toString()); //NO I18N
			retObj.put("PASSWORD", accRow.get("PASSWORD").toString()); //NO I18N
			retObj.put("AZURE_ENVIRONMENT", (int) accRow.get("AZURE_ENVIRONMENT")); //NO I18N
			retObj.put("IS_ENABLED", (boolean) accRow.get("IS_ENABLED")); //NO I18N

			}
			catch(Exception e)
			{
				
			}
		return retObj;
		
	}
	
	/**
	 * Returns true only when the linked account row exists and has a non-null CLIENT_ID; a missing
	 * row or any error gives false.
	 */
	public static boolean isClientIdConfigured(Long domainId){
		try
		{
			SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			Join join1 = new Join("RMPO365AccountConfiguration","AzureTenantConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},Join.INNER_JOIN);
			selectquery.addJoin(join1);
			selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*")); //NO I18N
			Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"),domainId,QueryConstants.EQUAL); //NO I18N
			selectquery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
			Row accRow = dataObject.getFirstRow("RMPO365AccountConfiguration");  //NO I18N

			if(accRow.get("CLIENT_ID")==null){
				return false;
			}
			else{
				return true;
			}
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Method to get On-prem account details for a account.
	 * 
	 * @param accountID O365_ACCOUNT_ID of an account with exchangetype 2
	 * @return JSONObject containing account details
	 */
	
	private static JSONObject getExchangeAccountDetails(long accountID,boolean retrieveSensitiveInfo)
	{
		try	
		{
			// Passes true for getDisabledAccounts so disabled organizations are still returned by
			// id.
			return getExchangeAccountsDetails(accountID,retrieveSensitiveInfo,true).getJSONObject(0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Method to get array of all On-prem accounts available
	 * @param accountID to be fetched
	 * @return JSONArray containg On-prem accounts
	 */
	
	private static JSONArray getExchangeAccountsDetails(long accountID,boolean retrieveSensitiveInfo,boolean getDisabledAccounts)
	{
		JSONArray retArr = new JSONArray();
		try
		{
			SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration")); //NO I18N
			selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*")); //NO I18N
			selectquery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*")); //NO I18N
			Criteria crit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"),Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),QueryConstants.EQUAL); //NO I18N
			Join join = new Join("RMPExchangeConfiguration", "RMPO365AccountConfiguration",crit,Join.INNER_JOIN); //NO I18N
			selectquery.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"),false,QueryConstants.EQUAL); //NO I18N
			if(accountID != -1)
			{
				Criteria accountIDCrit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"),accountID,QueryConstants.EQUAL); //NO I18N
				criteria = criteria.and(accountIDCrit);
			}
			if(!getDisabledAccounts)
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"),true,QueryConstants.EQUAL)); //NO I18N
		    selectquery.setCriteria(criteria);	
		     
			DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
			Iterator exchangeConfigRowIterator = dataObject.getRows("RMPExchangeConfiguration"); //NO I18N
			// The two row iterators are advanced together, which assumes the joined result holds
			// one account row per exchange row in matching order.
			Iterator o365AccountConfigIterator = dataObject.getRows("RMPO365AccountConfiguration"); //NO I18N
			while (exchangeConfigRowIterator.hasNext()) 
			{
				JSONObject retObj = new JSONObject();
			    Row exchangeConfigRow = (Row) exchangeConfigRowIterator.next();
			    // The account row is taken in step with the exchange row, so both iterators must
			    // stay aligned.
			    Row o365AccountConfigRow = (Row) o365AccountConfigIterator.next();
			    long organizationID = (long)exchangeConfigRow.get("ORGANIZATION_ID"); //NO I18N
			    retObj.put("ORGANIZATION_ID", organizationID); //NO I18N
			    retObj.put("ORGANIZATION_GUID", exchangeConfigRow.get("ORGANIZATION_GUID").toString()); //NO I18N
			    retObj.put("O365_ACCOUNT", o365AccountConfigRow.get("O365_ACCOUNT").toString()); //NO I18N
			    String serverName = exchangeConfigRow.get("SERVER_NAME").toString(); //NO I18N
			    retObj.put("SERVER_NAME", serverName); //NO I18N
			    retObj.put("USERNAME", o365AccountConfigRow.get("ACCOUNT_NAME").toString()); //NO I18N
			    if(retrieveSensitiveInfo)
			    {
			    	retObj.put("PASSWORD", o365AccountConfigRow.get("PASSWORD").toString()); //NO I18N
			    }
			    // On-prem ACCOUNT_STATUS is taken from ERROR_MESSAGE, whereas the O365 listing
			    // uses the STATUS column.
			    retObj.put("ACCOUNT_STATUS", o365AccountConfigRow.get("ERROR_MESSAGE").toString()); //NO I18N
			    retObj.put("IS_ENABLED", (boolean) o365AccountConfigRow.get("IS_ENABLED")); //NO I18N
			    retObj.put("USE_SSL", (boolean) exchangeConfigRow.get("USE_SSL")); //NO I18N
			    int serverType = (Integer)exchangeConfigRow.get("SERVER_TYPE"); //NO I18N
			    retObj.put("SERVER_TYPE",serverType); //NO I18N
			    JSONArray exchangeServers;
			    // SERVER_TYPE 2 (all servers) reads the stored server list. Any other type reports
			    // a single checked entry built from SERVER_NAME.
			    if(serverType == 2)
			    	exchangeServers =  ExchangeServerManager.getExchangeServers(organizationID);
			    else
			    {
			    	exchangeServers = (new JSONArray()).put((new JSONObject()).put("SERVER_NAME",serverName).put("CHECKED", true)); //NO I18N
			    }
			    retObj.put("IS_DELETED", (boolean) o365AccountConfigRow.get("IS_DELETED")); //NO I18N
			    retObj.put("EXCHANGE_TYPE", 2); //NO I18N
			    retObj.put("O365_ACCOUNT_ID", (long)exchangeConfigRow.get("O365_ACCOUNT_ID")); //NO I18N
			    retObj.put("NO_OF_EXCH_SERVERS", ExchangeServerManager.getNumberOfExchangeServers((long)exchangeConfigRow.get("O365_ACCOUNT_ID"))); //NO I18N
			    retObj.put("EXCH_SERVERS", exchangeServers); //NO I18N
			    int mbxCount = MailboxManagerServer.getMailboxCount((Long)exchangeConfigRow.get("O365_ACCOUNT_ID"), null, -1);
				retObj.put("MAILBOX_COUNT", mbxCount);
				O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject((long)exchangeConfigRow.get("O365_ACCOUNT_ID"));
				boolean isEnumerationInProgress = o365Account.lock.isLocked();
				retObj.put("IS_MBX_DISCOVERY_RUNNING", isEnumerationInProgress);
				if (mbxCount <= 0) {
					long count = 0l;
					RecipientEnumerator recipientEnumerator = O365AccountManager.getCollectionManager().getO365tAccountObject((long)exchangeConfigRow.get("O365_ACCOUNT_ID")).getRecipientEnumerator();
					if (recipientEnumerator != null) {
						count = recipientEnumerator.getMbxCount();
					}
					retObj.put("MAILBOX_COUNT", count);
				}
			    retArr.put(retObj);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		return retArr;
	}
	
	/**
	 * Method to get all o365 accounts based on account name.
	 * @param accountName name for which we need to get the accounts.
	 * @param retrieveSensitiveInfo whether sensitive info need to retrieved or not.
	 * @return JSONArray contains o365 account details.
	 */

	public static JSONArray getO365AccountsDetailsbyName(String accountName,boolean retrieveSensitiveInfo)
	{
		JSONArray retArr = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*")); //NO I18N
			query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true)); //NO I18N
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"),false,QueryConstants.EQUAL); //NO I18N
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),1,QueryConstants.EQUAL)); //NO I18N
			
			if(accountName != null)
			{
				Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "ACCOUNT_NAME"),accountName,QueryConstants.EQUAL); //NO I18N
				criteria = criteria.and(accountIDCrit);
			}
			
			query.setCriteria(criteria);
			
			DataObject obj = CommonUtil.getPersistence().get(query);
		
			Iterator iterator = obj.getRows("RMPO365AccountConfiguration"); //NO I18N
			
		
			while (iterator.hasNext()) 
			{
				Row customAttrRow = (Row) iterator.next();
				JSONObject accountInfo = new JSONObject();
				accountInfo.put("O365_ACCOUNT_ID", (long) customAttrRow.get("O365_ACCOUNT_ID")); //NO I18N
				accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString()); //NO I18N
				accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString()); //NO I18N
				accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("ERROR_MESSAGE").toString()); //NO I18N
				accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT")); //NO I18N
				if(retrieveSensitiveInfo)
				{
					accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString()); //NO I18N
					accountInfo.put("PFX_PASSWORD", (customAttrRow.get("PFX_PASSWORD") != null) ? customAttrRow.get("PFX_PASSWORD").toString() : ""); //NO I18N
					accountInfo.put("CERT_THUMBPRINT", (customAttrRow.get("CERT_THUMBPRINT") != null) ? customAttrRow.get("CERT_THUMBPRINT").toString() : ""); //NO I18N			
				}
				accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED")); //NO I18N
				accountInfo.put("GRANT_IMPERSONATION", false); //NO I18N
				accountInfo.put("EXCHANGE_TYPE", 1); //NO I18N
				retArr.put(accountInfo);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		return retArr;
	}
	
	/**
	 * Method to O365 accounts based on o365 account name.
	 * @param o365Account name for which we need to get the accounts.
	 * @param retrieveSensitiveInfo whether sensitive info need to retrieved or not.
	 * @return JSONArray contains o365 account details.
	 */

	public static JSONArray getO365AccountsDetailsbyO365Account(String o365Account,boolean retrieveSensitiveInfo)
	{
		JSONArray retArr = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*")); //NO I18N
			query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true)); //NO I18N
			
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"),false,QueryConstants.EQUAL); //NO I18N
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"),1,QueryConstants.EQUAL)); //NO I18N
			
			if(o365Account != null)
			{
				Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"),o365Account,QueryConstants.EQUAL); //NO I18N
				criteria = criteria.and(accountIDCrit);
			}
			
			query.setCriteria(criteria);
			
			DataObject obj = CommonUtil.getPersistence().get(query);
		
			Iterator iterator = obj.getRows("RMPO365AccountConfiguration"); //NO I18N
			
		
			while (iterator.hasNext()) 
			{
				Row customAttrRow = (Row) iterator.next();
				JSONObject accountInfo = new JSONObject();
				accountInfo.put("O365_ACCOUNT_ID", (long) customAttrRow.get("O365_ACCOUNT_ID")); //NO I18N
				accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString()); //NO I18N
				accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString()); //NO I18N
				accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("ERROR_MESSAGE").toString()); //NO I18N
				accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT")); //NO I18N
				if(retrieveSensitiveInfo)
				{
					accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString()); //NO I18N
				}
				accountInfo.put("IS_DELETED", (boolean) customAttrRow.get("IS_DELETED")); //NO I18N
				accountInfo.put("GRANT_IMPERSONATION", false); //NO I18N
				accountInfo.put("EXCHANGE_TYPE", 1); //NO I18N
				retArr.put(accountInfo);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		return retArr;
	}
	
	
	
	
	/**
	 * Method to get O365 account properties for a account.
	 * @param o365AccountId account identifier
	 * @return Properties containing account properties. If account is not available, a Properties object with no values will be returned.
	 */
	
	
	public static Properties getO365AccountProps(long o365AccountId)
	{
		Properties retObj = new Properties();
		try
		{
			DataObject dObj = getO365AccountDo(o365AccountId);
			Row accRow = dObj.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
			retObj.put("O365_ACCOUNT", accRow.get("O365_ACCOUNT").toString()); //NO I18N
			retObj.put("ACCOUNT_NAME", accRow.get("ACCOUNT_NAME").toString()); //NO I18N
			retObj.put("PASSWORD", accRow.get("PASSWORD").toString()); //NO I18N
			retObj.put("AZURE_ENVIRONMENT", accRow.get("AZURE_ENVIRONMENT").toString()); //NO I18N
			int exchangeType = (int)accRow.get("EXCHANGE_TYPE"); //NO I18N
			retObj.put("EXCHANGE_TYPE", Integer.toString(exchangeType)); //NO I18N
			// Only O365 accounts carry a real impersonation user and backup mailbox. On-prem gets
			// "-" for both.
			if(exchangeType == 1)
			{
				retObj.put("IMPERSONATION_USERNAME", accRow.get("ACCOUNT_NAME").toString()); //NO I18N
				retObj.put("BACKUP_MAILBOX_SMTP", accRow.get("ACCOUNT_NAME").toString()); //NO I18N
			}
			else
			{
				retObj.put("IMPERSONATION_USERNAME", "-"); //NO I18N
				retObj.put("BACKUP_MAILBOX_SMTP", "-"); //NO I18N
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		return retObj;
	}
	
	/**
	 * Method to update on-prem account details for a Organization.
	 * @param o365AccountId of the organization.
	 * @param serverName On-prem server name
	 * @param serverType 1 for single server and 2 for all servers.
	 * @param useSSL whether to use SSL or not.
	 */
	
	public static void updateExchangeAccountEntry(long o365AccountId,String serverName,int serverType,boolean useSSL)
	{
		try
		{
			Criteria idCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL); //NO I18N
			UpdateQuery query = new UpdateQueryImpl("RMPExchangeConfiguration"); //NO I18N
			query.setUpdateColumn("SERVER_TYPE", serverType); //NO I18N
			query.setUpdateColumn("SERVER_NAME",serverName.toLowerCase()); //NO I18N
			query.setUpdateColumn("USE_SSL", useSSL); //NO I18N
			query.setCriteria(idCriteria);
			CommonUtil.getPersistence().update(query);	
		}
		catch(Exception ex)
		{
			LogWriter.office365.info("Exception in updateExchangeAccountEntry : " + ex.getMessage());
		}
	}
	
	/**
	 * Method to update O365 account details.
	 * @param o365AccountId account identifier
	 * @param accountName account name for performing impersonation. If null, it won't be updated.
	 * @param password password of the account. If null, it won't be updated.
	 * @param accountStatus Status message on the account. If null, it won't be updated.
	 * @param azureEnvironment Azure environment of the account. If -1, it won't be updated.
	 */
	
	public static void updateO365AccountEntry(long o365AccountId,String accountName,String password,String accountStatus,int azureEnvironment)
	{
		try
		{
			DataObject dObj = getO365AccountDo(o365AccountId);
			Row row = dObj.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
			if(accountName != null)
				row.set("ACCOUNT_NAME", accountName); //NO I18N
			if(password != null)
				row.set("PASSWORD", password); //NO I18N
			if(accountStatus != null)
				row.set("ERROR_MESSAGE", accountStatus); //NO I18N
			if(azureEnvironment != -1)
				row.set("AZURE_ENVIRONMENT", azureEnvironment); //NO I18N
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
		}
		catch(Exception e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}
	
	
	
	
	/**
	 * Method to get O365 account details in DataObject form.
	 * @param o365AccountId account identifier
	 * @return DataObject containing account details
	 * @throws Exception when error occurs in accessing DB
	 */

	public static DataObject getO365AccountDo(Long o365AccountId) throws Exception
	{
		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*")); //NO I18N
			Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL); //NO I18N
			o365AccountQuery.setCriteria(accountIdCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			return dObj;
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
			// Only the message is rethrown, so callers lose the original exception type and stack.
			throw new Exception(ex.getMessage());
		}
	}
	
	
	/**
	 * Method to get O365 account ID for a tenant.
	 * @param tenantId tenant id
	 * @return o365AccountID corresponding to Tenant Id 
	 * @throws Exception when error occurs in accessing DB
	 */

	public static Long getO365AccountId(Long tenantId) throws Exception
	{
		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration")); //NO I18N
			o365AccountQuery.addSelectColumn(Column.getColumn("AzureTenantConfiguration", "*")); //NO I18N
			Criteria accountIdCriteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"),tenantId,QueryConstants.EQUAL); //NO I18N
			o365AccountQuery.setCriteria(accountIdCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			Row row = dObj.getFirstRow("AzureTenantConfiguration");
			// Throws, after logging, when no AzureTenantConfiguration row matches the tenant id.
			return (Long)row.get("O365_ACCOUNT_ID");
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting  getO365AccountId : " + LogWriter.getStackTrace(ex));
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Method to add O365 account entry in DB.
	 * @param o365Account account name for retrieving mail items from Azure
	 * @param accountName account name for performing impersonation
	 * @param password password of the account
	 * @param accountStatus Status message on the account
	 * @param exchangeType Type of exchange. Possible values: 1 - Azure ; 2 - On-prem
	 * @param azureEnvironment Azure environment of the account
	 * @return O365_ACCOUNT_ID identifier of account entry added in DB
	 */

	public static long addO365AccountEntry(String o365Account,String accountName,String password,String accountStatus,int exchangeType,int azureEnvironment)
	{
		long o365AccountID = -1;
		try
		{
			DataObject dObj = new WritableDataObject();
			Row row = new Row("RMPO365AccountConfiguration"); //NO I18N
			row.set("O365_ACCOUNT", o365Account); //NO I18N
			row.set("ACCOUNT_NAME", accountName); //NO I18N
			row.set("PASSWORD", password); //NO I18N
			row.set("ERROR_MESSAGE", accountStatus); //NO I18N
			row.set("EXCHANGE_TYPE", exchangeType); //NO I18N
			row.set("AZURE_ENVIRONMENT", azureEnvironment); //NO I18N
			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
			o365AccountID = (long)row.get("O365_ACCOUNT_ID"); //NO I18N
			// Called for its side effect on the new account's automation settings before any
			// connection URI is written.
			O365BackupServer.getAutomationSettings(o365AccountID);
			if(exchangeType == 1)
					O365Util.addConnectionUriToTable(o365AccountID,azureEnvironment);
		}
		catch(DataAccessException e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
		return o365AccountID;
	}
	
	
	/**
	 * Method to add On-prem account entry in DB.
	 * @param organizationGuid guid for the organization.
	 * @param serverType 1 for single server and 2 for all servers.
	 * @param serverName On-prem server name
	 * @param useSSL whether to use SSL or not.
	 * @param o365AccountID O365_ACCOUNT_ID associated with the organization.
	 * @return ORGANIZATION_ID identifier of account entry added in DB
	 */

	public static long addExchangeAccountEntry(String organizationGuid, int serverType,String serverName,boolean useSSL,long o365AccountID)
	{
		long organizationId = -1;
		try
		{
			DataObject dObj = new WritableDataObject();
			Row row = new Row("RMPExchangeConfiguration"); //NO I18N
			row.set("ORGANIZATION_GUID", organizationGuid); //NO I18N
			row.set("SERVER_TYPE", serverType); //NO I18N
			row.set("SERVER_NAME", serverName.toLowerCase()); //NO I18N
			row.set("USE_SSL", useSSL); //NO I18N
			row.set("O365_ACCOUNT_ID", o365AccountID); //NO I18N
			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
			organizationId = (long)row.get("ORGANIZATION_ID"); //NO I18N
		}
		catch(DataAccessException e)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
		return organizationId;
	}
	
	/**
	 * Method to add a tenant details.
	 * @param tenantParams JSONObject containing tenant parameters
	 * @param backupConfigurationType 1 - initial addition ; 2 - edit ; 3 - refresh
	 * @return ERRORMSG JSONObject containing error messgage, if any.
	 */

	public static JSONObject addAccountDetails(JSONObject tenantParams,int backupConfigurationType)
	{
		JSONObject connectionStatus = new JSONObject();
		try {
			int exchangeType = tenantParams.getInt("EXCHANGE_TYPE"); //NO I18N
			if(backupConfigurationType == 1 ) //Initial account addition
			{
				// The licence limit is checked before the environment, and only for initial
				// addition.
				if (LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus") && LicenseUtil.getCurrentOMPAddonUsage() >= LicenseUtil.getTotalOMPAddonLicenseCount()) 
				{
					connectionStatus.put("envErrorMsg","rmp.o365.configuration.addon_license_exceeded");
					return connectionStatus;
		    	}
			JSONObject envDetails = ServerManager.getEnvironmentDetails(exchangeType);
			// The checks run in order: .NET version, PowerShell version, both, then internet.
			// Internet is required only for exchangeType 1.
			if ((envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION"))) { // No I18N
				connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_dotnet_version_4");
				return connectionStatus;
			} else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && (envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION"))) { // No I18N
				connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_version_2");
				return connectionStatus;
			} else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !(envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION"))) { // No I18N
				connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_and_dotnet"); // No I18N
				return connectionStatus;
			} else if ((!envDetails.optBoolean("HAS_INTERNET_CONNECTION", false)) && (exchangeType == 1))
			{
				connectionStatus.put("envErrorMsg", "rmp.o365.configuration.no_internet");
				return connectionStatus;
			}
		}
			int serverType = tenantParams.getInt("SERVER_TYPE"); //NO I18N
			String serverName = tenantParams.getString("SERVER_NAME"); //NO I18N
			String password = tenantParams.getString("PASSWORD"); //NO I18N
			String username = tenantParams.getString("USERNAME"); //NO I18N
			boolean grantImpersonation = tenantParams.has("GRANT_IMPERSONATION") && tenantParams.getBoolean("GRANT_IMPERSONATION"); //NO I18N
			boolean useSSL = tenantParams.getBoolean("USE_SSL"); //NO I18N
			
			ExchangeUtil exchangeUtil;
			
			// SERVER_TYPE 2 uses the constructor without useSSL; the single-server path passes it.
			if(serverType == 2) //All Servers
				exchangeUtil = new ExchangeUtil(serverName,username,password,grantImpersonation,tenantParams,backupConfigurationType);
			else
				exchangeUtil = new ExchangeUtil(serverName,username,password,grantImpersonation,useSSL,tenantParams,backupConfigurationType);
			
			exchangeUtil.getOrganizationDetails(false);
			

			if(backupConfigurationType == 1) //Initial account addition
			{
					// checkIfOrganizationExists returns true when the GUID is not yet registered,
					// so false here means a duplicate.
					if(!checkIfOrganizationExists(exchangeUtil.organization.getObjectGUID()))
					{
						throw new Exception(AccountStatus.DUPLICATE_ORGANIZATION.getMsg());		
					}
					else
					{
						// For all servers, nothing is saved yet. The instance's hashCode is sent
						// as OBJECT_IDENTIFIER so confirmExchangeConfiguration can finish the
						// addition after the user picks servers.
						if(serverType == 2) //Load servers Popup
						{
							exchangeUtil.getServersList();
							connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
							connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
							connectionStatus.put("LOAD_SERVERS_POPUP", true);	
						}
						else
						{
							exchangeUtil.grantImpersonationToUser();
							connectionStatus.put("o365Account", exchangeUtil.organization.getCommonName());
							// On-prem accounts are stored with EXCHANGE_TYPE 2 and
							// AZURE_ENVIRONMENT -1.
							long o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(),exchangeUtil.username,exchangeUtil.password,AccountStatus.SUCCESS.getMsg(),2,-1);
							addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(),exchangeUtil.serverType,exchangeUtil.serverName,exchangeUtil.useSSL,o365AccountID);
							// Rows are written before registering servers and the account, so the
							// registrations see the new entries.
							ExchangeServerManager.registerExchangeServers();
							O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
							MailboxManagerServer.refreshMailboxes(o365AccountID, exchangeUtil.tenantParams, true, 2,false);
						}
					}
			}
			else if(backupConfigurationType == 2) //Edit scenario
			{
				Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID"); //NO I18N
				JSONObject accountDetails = getAccountDetails(o365AccountId, 2,false);
				long organizationID = accountDetails.getLong("ORGANIZATION_ID"); //NO I18N
				int currentServerType = accountDetails.getInt("SERVER_TYPE"); //NO I18N
				String existingOrganizationGuid = accountDetails.getString("ORGANIZATION_GUID"); //NO I18N
				exchangeUtil.organization.setOrganizationID(organizationID);
				exchangeUtil.organization.setO365AccountId(o365AccountId);
				// An edit must still point to the same organization GUID; any other GUID is
				// refused.
				if(!exchangeUtil.organization.getObjectGUID().equalsIgnoreCase(existingOrganizationGuid))
				{
					throw new Exception(AccountStatus.ORGANIZATION_DETAILS_DIDNOT_MATCH.getMsg());		
				}
				else
				{
					boolean updateDBEntries = true;
					boolean updateServerSelection = false;
					if(serverType == 2) //User selecting "All Servers"
					{
						// Switching to all servers defers saving until the server popup is
						// confirmed.
						if(currentServerType != serverType) //sub case 1 - If selection is changed from "Only this Server" to "All Servers"
						{
							exchangeUtil.getServersList();
							connectionStatus.put("LOAD_SERVERS_POPUP", true);
							connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
							connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
							updateDBEntries = false;
						}
						else //No sub cases
						{
							updateServerSelection = true;	
							tenantParams.put("EXCH_SERVERS", accountDetails.getJSONArray("EXCH_SERVERS")); //NO I18N
							exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(tenantParams.getJSONArray("SELECTED_SERVERS")));
						}
					}
					else //If selection is changed from "All Servers" to "Only this Server" or No change or modify server name/bind domain scenario
					{
						// Any change away from all servers, or a plain edit, clears the stored
						// server list once the connection checks below succeed.
					}
					if(updateDBEntries)
					{
						// The EWS connection is checked and impersonation granted before any DB
						// row changes, so a failure here leaves the stored settings as they were.
						exchangeUtil.verifyEwsConnection();
						exchangeUtil.grantImpersonationToUser();
						if(updateServerSelection)
							ExchangeUtil.updateServerSelection(organizationID,tenantParams.getJSONArray("SELECTED_SERVERS"));
						if(serverType != 2)
							ExchangeUtil.deleteServers(organizationID);
						updateO365AccountEntry(o365AccountId, username, password, AccountStatus.SUCCESS.getMsg(),-1);
						updateExchangeAccountEntry(o365AccountId,serverName,serverType,useSSL);
						ExchangeServerManager.registerExchangeServers();
						// Mailboxes are re-enumerated only when the server-selection mode changed.
						if(currentServerType != serverType) //Server Selection Logic changed scenario has occured
							MailboxManagerServer.refreshMailboxes(o365AccountId, exchangeUtil.tenantParams, false, 2, false);	
					}
				}
			}else if(backupConfigurationType == 3){ //Refresh scenario
				exchangeUtil.grantImpersonationToUser();
			}
			connectionStatus.put("isSuccessful", true);
		}
		catch(NativeException ex)
		{
			LogWriter.office365.severe("Exception in adding organization details : " + ex.getMessage());
			try
			{
				connectionStatus.put("errorMsg", ex.getUserFriendlyErrorMsg());
			}
			catch(JSONException ex1)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(ex1));
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in adding tenant details : " + ex.getMessage());
			try
			{
				connectionStatus.put("errorMsg", ex.getMessage());
			}
			catch(JSONException ex1)
			{
				LogWriter.office365.severe("Exception in adding Account details : " + ex.getMessage());
			}
		}
		return connectionStatus;
	}
	
	
	
	/**
	 * Method to update a tenant details.
	 * @param tenantParams JSONObject containing tenant parameters
	 */

	public static JSONObject updateAccountDetails(JSONObject tenantParams)
	{
		JSONObject connectionStatus = new JSONObject();
		try
		{
			// Edits reuse addAccountDetails with type 2. That method catches its own exceptions,
			// so this catch is rarely reached.
			connectionStatus = addAccountDetails(tenantParams,2);
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in updating tenant details : " + LogWriter.getStackTrace(ex));
			try
			{
				connectionStatus.put("accountStatus", ex.getMessage());
			}
			catch(JSONException ex1)
			{
				LogWriter.office365.severe("Exception in updating Account details : " + LogWriter.getStackTrace(ex));
			}
		}
		return connectionStatus;
	}

	/**
	 * Method to delete the o365 account integrated with ADMP.
	 * @param o365AccountId O365_ACCOUNT_ID in the ADMP domain configuration.
	 */
	public static void deleteAccountIntegratedToADMP(Long o365AccountId)
	{

		try
		{
			String o365TenantName="";
			DataObject o365DataObj = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration",new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL)); //NO I18N

			// checking ADMP has  same o365AccountId
			if(o365DataObj.isEmpty()){
				LogWriter.general.severe("o365AccountId not exist"); //NO I18N
			return;
			}

			Row customRow = o365DataObj.getRow("ADSMWAADDomainConfiguration");
			o365TenantName = (String) customRow.get("O365_TENANT"); //NO I18N
			long rmpO365AccountId = TenantConfigUtil.getO365id(o365TenantName);
			long azureTenantId = TenantConfigUtil.getTenantId(rmpO365AccountId);
			if(azureTenantId == 0){
				LogWriter.general.severe("azureTenantId not exist"); //NO I18N
			return;
			}
			// The Azure tenant is deleted before the account and REST API rows; only the first
			// matching row of each table is removed.
			AzureConfigurationServer.deleteAccount(azureTenantId);
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), rmpO365AccountId, QueryConstants.EQUAL); //NO I18N
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration",criteria); //NO I18N
			if(!dObj.isEmpty()){
				Row row= dObj.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
			    dObj.deleteRow(row);	
				CommonUtil.getPersistence().update(dObj);
			}

			Criteria criteria1 = new Criteria(Column.getColumn("RMPO365RestAPIDetails", "O365_ACCOUNT_ID"), rmpO365AccountId, QueryConstants.EQUAL); //NO I18N
			DataObject dObj1 = CommonUtil.getPersistence().get("RMPO365RestAPIDetails",criteria1); //NO I18N
			if(!dObj1.isEmpty()){
				Row row1= dObj1.getFirstRow("RMPO365RestAPIDetails"); //NO I18N
			    dObj1.deleteRow(row1);	
				CommonUtil.getPersistence().update(dObj1);
			}
       		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Exception in deleting o365 acccount integrated to ADMP: " + LogWriter.getStackTrace(ex));
		}
		
	}
	
	/**
	 * Method to delete  o365 accounts based on o365 account id.
	 * @param o365AccountId whcih we need to delete.
	 * @return JSONObject contains status of deleted entry.
	 */

	public static JSONObject deleteAccount(Long o365AccountId)
	{
		JSONObject status = new JSONObject();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL); //NO I18N
			DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration",criteria); //NO I18N
			if(!dObj.isEmpty()){
				Row row= dObj.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
				row.set("IS_DELETED",true); //NO I18N
				status.put("O365_ACCOUNT",row.get("O365_ACCOUNT").toString()); //NO I18N
				status.put("EXCHANGE_TYPE",(int)row.get("EXCHANGE_TYPE")); //NO I18N
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in deleting o365 acccount : " + LogWriter.getStackTrace(ex));
		}
		return status;
	}	
	
	/**
	 * Method to delete data related to an account: queued backup tasks, backup schedules, restores, exports and the account entry.
	 */

	public static void deleteTenantData(long o365AccountId)
	{
		try
		{
			//Remove All Backup Daemons
			ExecutorService o365ThreadPoolExecutorService = O365ThreadPool.getInstance().getExecutorService();
			BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)o365ThreadPoolExecutorService).getQueue();
			Iterator<Runnable> iterator = queue.iterator();
			
			ArrayList<BackupCollector> toRemove = new ArrayList<BackupCollector>();
			
			while(iterator.hasNext()){
				// Every queued task is cast to BackupCollector, so the pool queue is expected to
				// hold only that type.
				BackupCollector task = (BackupCollector) iterator.next();
				if(task != null && (task.accountID == o365AccountId)){
					toRemove.add(task);
				}
			}
			
			// Matches are collected first and removed afterwards, so the queue is not changed
			// while its iterator is in use.
			for(Runnable task:toRemove){
				((ThreadPoolExecutor)o365ThreadPoolExecutorService).remove(task);
			}
			O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopRunningBackups(); 
			
			//Remove all Backups and schedule made by above deleted account.
			JSONArray backupSchedules = new JSONArray();
			SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","BACKUP_ID")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","O365_ACCOUNT_ID")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","SCHEDULE_ID")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","BACKUP_ID")); //NO I18N
			Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL); //NO I18N
			backupQuery.setCriteria(backupAccCriteria);
			DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);
			Iterator rowIterator = backupDobj.getRows("RMPO365BackupSchedule"); //NO I18N
			if(rowIterator != null) {
					while(rowIterator.hasNext()) {
						Row row = (Row)rowIterator.next();
						Long scheduleId = (Long)row.get("SCHEDULE_ID"); //NO I18N
						Long backupId = (Long)row.get("BACKUP_ID"); //NO I18N
						// Backup files are deleted along with each schedule.
						JSONObject backupSchedule = new JSONObject().put("deleteBackupFiles", true).put("scheduleId", scheduleId).put("backupId", backupId); //NO I18N
						backupSchedules.put(backupSchedule);
					}
				}
				for(int index=0;index<backupSchedules.length();index++) {
					O365BackupServer.deleteSchedule(backupSchedules.getJSONObject(index));
				}
				
				//flush restores related to account id
				O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopAllRestores(-1,"Target account has been deleted from RecoveryManager Plus.",true);

				SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration")); //NO I18N
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID")); //NO I18N
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED")); //NO I18N
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "CLIENT_ID")); //NO I18N
				Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL); //NO I18N
				o365AccountQuery.setCriteria(accountIdCriteria);
				DataObject dObj1 = CommonUtil.getPersistence().get(o365AccountQuery);
				// The export status update and row deletion happen only if the account row still
				// exists.
				if(!dObj1.isEmpty()){	
				//Update status of the account's export objects
				UpdateQuery uquery = new UpdateQueryImpl("RMPO365ExportObjects");
				// The update criteria use the account id column from RMPO365AccountConfiguration,
				// which is reachable through the two joins below.
				uquery.setCriteria(accountIdCriteria);

				/* Set join for tables ExportObjects,ExportOperation */
				Criteria crit = new Criteria(Column.getColumn("RMPO365ExportObjects", "EXPORT_IDENTIFIER"), Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), QueryConstants.EQUAL); //NO I18N
				Join join = new Join("RMPO365ExportObjects", "RMPO365ExportOperation", crit,Join.INNER_JOIN); //NO I18N
				uquery.addJoin(join);

				/* Set join for talbes ExportOperation and account */
				crit = new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL); //NO I18N
				join = new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration", crit,Join.INNER_JOIN); //NO I18N
				uquery.addJoin(join);
				// Sets the export objects of this account's exports to STATUS 0.
				uquery.setUpdateColumn("STATUS", 0); //NO I18N
				CommonUtil.getPersistence().update(uquery);
				Row row= dObj1.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
				// The certificate directory is named after CLIENT_ID, so it is removed only when a
				// client id is set.
				if(row.get("CLIENT_ID")!=null){
				deleteCertificatePath(row.get("CLIENT_ID").toString());
				}
				dObj1.deleteRow(row);
				CommonUtil.getPersistence().update(dObj1);
				
				
			}
		  }
		catch(Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		
	}
	
	public static void deleteCertificatePath(String clientId)
	{
		try {
			// Removes the whole per-client-id folder under the Azure app certificate path; errors
			// are only logged.
			String certPath = ESSecurityUtil.AZUREAPP_CERT_PATH + File.separator + clientId;
			File dir = new File(certPath);
			FileUtils.deleteDirectory(dir);
		} catch (Exception exception) {
			LogWriter.office365.info("Exception in TenantConfigurationServer.deleteCertificatePath: " + LogWriter.getStackTrace(exception)); //No I18N
		}
	}
	
	/**
	 * Method to refresh a o365 tenant details.
	 * @param o365AccountId AccountId to be refreshed.
	 */

	public static JSONObject refreshAccount(Long o365AccountId) throws Exception
	{
        JSONObject connectionStatus = new JSONObject();
		try
		{
			int exchangeType = getExchangeType(o365AccountId);
			JSONObject tenantParams = getAccountDetails(o365AccountId,exchangeType,true);
			connectionStatus = addAccountDetails(tenantParams, 3);
			String accountStatus = connectionStatus.has("isSuccessful") ? AccountStatus.SUCCESS.getMsg() : connectionStatus.getString("errorMsg");
			updateO365AccountEntry(o365AccountId, null, null, accountStatus, -1);
			connectionStatus.put("EXCHANGE_TYPE",exchangeType);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		return connectionStatus;
	}
	
	/**
	 * Method to register an O365Account object for every account that is not deleted.
	 */

	public static HashMap registerAllO365AccountObjects() {
		LogWriter.office365.info("API called: O365BackupServer.registerAllBackupObjects()"); //NO I18N
		HashMap<Long,O365Account> o365AccountHash = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL); //NO I18N
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365AccountConfiguration", criteria); //NO I18N
			Iterator rowIterator = dataObject.getRows("RMPO365AccountConfiguration"); //NO I18N
			if(rowIterator != null) {
				o365AccountHash = new HashMap<Long,O365Account>();
				while(rowIterator.hasNext()) {
					Row row = (Row)rowIterator.next();
					Long o365ACcountId = ((Long)row.get("O365_ACCOUNT_ID")); //NO I18N
					o365AccountHash.put(o365ACcountId,new O365Account(o365ACcountId));	
				}
			}
			if(o365AccountHash != null) {
				O365AccountManager.getCollectionManager().registerAll(o365AccountHash);
			}
			else {
				LogWriter.office365.severe("No office 365 accounts Registered"); //NO I18N
			}
		}	
		catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e)); //NO I18N
			return null;
		}
		return o365AccountHash;
	}
	
	/**
	 * True when the account has a backup schedule or restore operation with STATUS -1. Any error
	 * returns false.
	 */
	public static boolean getRunningOperationStatus(Long o365AccountId){
		try
		{
			SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","BACKUP_ID")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","O365_ACCOUNT_ID")); //NO I18N
			backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule","STATUS")); //NO I18N
			Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL); //NO I18N
			Criteria backupCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), -1, QueryConstants.EQUAL); //NO I18N
			backupQuery.setCriteria(backupAccCriteria.and(backupCriteria));
			DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);

			SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation")); //NO I18N
			restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation","RESTORE_IDENTIFIER")); //NO I18N
			restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation","O365_ACCOUNT_ID")); //NO I18N
			restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation","STATUS")); //NO I18N
			Criteria restoreAccCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL); //NO I18N
			Criteria restoreCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL); //NO I18N
			restoreQuery.setCriteria(restoreAccCriteria.and(restoreCriteria));
			DataObject restoreDobj = CommonUtil.getPersistence().get(restoreQuery);
		
			return !backupDobj.isEmpty() || !restoreDobj.isEmpty();
		}
		catch(Exception ex)
		{	LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			return false;
		}
	}

	/**
	 * Method to check whether the organization is already registered for not.
	 * @param  organizationGUID GUID of the organization
	 * @return true if no match found, false if the organization is already registered.
	 */

	public static boolean checkIfOrganizationExists(String organizationGUID) throws Exception
	{
		
		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration")); //NO I18N
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*")); //NO I18N
			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "ORGANIZATION_GUID"),organizationGUID,QueryConstants.EQUAL); //NO I18N
			o365AccountQuery.setCriteria(accountNameCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			return dObj.isEmpty();
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Method to refresh servers list.
	 * @param params JSONObject containing the selected servers and the exchange instance identifier.
	 */

	public static JSONObject refreshServersList(JSONObject params)
	{
		
		JSONObject retObj = new JSONObject();
		try
		{
			JSONArray selectedServerIDsArray = params.getJSONArray("SELECTED_SERVERS"); //NO I18N
			// OBJECT_IDENTIFIER -1 means no pending instance, so a new ExchangeUtil is built from
			// the stored account.
			int hashCodeOfInstance = Integer.parseInt(params.getString("OBJECT_IDENTIFIER")); //NO I18N
			ExchangeUtil exchangeUtil;
			if(hashCodeOfInstance != -1) //Get instance corresponding to above DB entry
				exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
			else
				exchangeUtil = new ExchangeUtil(params.getLong("O365_ACCOUNT_ID")); //NO I18N
			exchangeUtil.getOrganizationDetails(true);
			// IS_UPDATE writes the refreshed server list to the DB before it is returned.
			if(params.getBoolean("IS_UPDATE")) //dump the refreshed DB with servers list.
				exchangeUtil.dumpServers();
			retObj.put("SERVERS_LIST",exchangeUtil.organization.getServersJSON(JSONArrayUtil.toArrayList(selectedServerIDsArray)));
			retObj.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
		}
		catch(NativeException ex)
		{
			LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
			try
			{
				retObj.put("errorMsg", ex.getUserFriendlyErrorMsg());
			}
			catch(JSONException ex1)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(ex1));
			}
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
			try
			{
				retObj.put("errorMsg", ex.getMessage());
			}
			catch(JSONException ex1)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(ex1));
			}
		}
		return retObj;
	}
	
	/**
	 * Method to confirm details related to exchange configuration.
	 * @param hashCodeOfInstance hashcode of exchange instance
	 * @param selectedServerIDsArray JSON Array containiong servers.
	 */

	public static JSONObject confirmExchangeConfiguration(int hashCodeOfInstance,JSONArray selectedServerIDsArray) throws JSONException
	{
		JSONObject retObj=new JSONObject();
		try
		{
			ExchangeUtil exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
			exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(selectedServerIDsArray));
			exchangeUtil.verifyEwsConnection();
			exchangeUtil.grantImpersonationToUser();
			long o365AccountID;
			boolean isInitialEnumeration;
			if(exchangeUtil.configurationType == 1) //First time Addition of account
			{
				o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(),exchangeUtil.username,exchangeUtil.password,AccountStatus.SUCCESS.getMsg(),2,-1);
				long organizationID = addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(),exchangeUtil.serverType,exchangeUtil.serverName,exchangeUtil.useSSL,o365AccountID);
				exchangeUtil.organization.setO365AccountId(o365AccountID);
				exchangeUtil.organization.setOrganizationID(organizationID);
				O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
				isInitialEnumeration = true;
			}
			else
			{
				o365AccountID = exchangeUtil.organization.getO365AccountId();
				updateO365AccountEntry(exchangeUtil.organization.getO365AccountId(), exchangeUtil.username, exchangeUtil.password,AccountStatus.SUCCESS.getMsg(),-1);
				updateExchangeAccountEntry(exchangeUtil.organization.getO365AccountId(),exchangeUtil.serverName,exchangeUtil.serverType,exchangeUtil.useSSL);
				isInitialEnumeration = false;
			}
			exchangeUtil.dumpServers();
			ExchangeServerManager.registerExchangeServers();
			MailboxManagerServer.refreshMailboxes(o365AccountID, exchangeUtil.tenantParams, isInitialEnumeration, 2,false);
			// The cached instance is dropped only on success; on error it stays cached for a
			// retry.
			ExchangeUtil.removeInstance(hashCodeOfInstance);
		}
		catch(Exception ex)
		{
			LogWriter.office365.info(ex.getMessage());
			retObj.put("errorMsg",ex.getMessage());
		}
		return retObj;
	}
	
	/**
	 * Method to get exchange type by a given account id
	 * @param accountID account id
	 * @return exchangetype as int
	 */

	public static int getExchangeType(long accountID) throws Exception {
		DataObject dObj = getO365AccountDo(accountID);
		Row row = dObj.getFirstRow("RMPO365AccountConfiguration"); //NO I18N
		return Integer.parseInt(row.get("EXCHANGE_TYPE").toString()); //NO I18N		
	}
	
		/**
		 * Method to get data for failed exchange configurations.
		 */

		public static List<Properties> getFailedExchangeConfigData(){
			List<Properties> meTrackData = new ArrayList<Properties>();
			try
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails")); //No I18N
				
				query.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "*"));//No I18N
			
				Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "MODULE_ID"), RMPAuditHandler.OFFICE_365, QueryConstants.EQUAL);//No I18N
				Criteria criteria1 = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TYPE_ID"), 13, QueryConstants.EQUAL);//No I18N
				criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TYPE_ID"), 14, QueryConstants.EQUAL));//No I18N
				criteria = criteria.and(new Criteria(Column.getColumn("RMPHDTActivityDetails", "STATUS"), "Failed", QueryConstants.EQUAL));//No I18N
		
				SelectQuery query1 = new SelectQueryImpl(Table.getTable("SystemParams")); //No I18N
				query1.addSelectColumn(Column.getColumn("SystemParams", "*"));//No I18N
			    Criteria timeCriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),"METRACK_LAST_RUN_TIME",QueryConstants.EQUAL);//No I18N
			    query1.setCriteria(timeCriteria);

				DataObject dataObject = DataAccess.get(query1);
				String object = dataObject.getFirstRow("SystemParams").get("PARAM_VALUE").toString();//No I18N
				if(!(object.equals("0"))){
					criteria = criteria.and(new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), DateUtil.timestampToDate(object), QueryConstants.GREATER_THAN));//No I18N
				}
				criteria = criteria.and(criteria1);
				query.setCriteria(criteria);
				DataObject backupOperationsDobj = DataAccess.get(query);
				if(!backupOperationsDobj.isEmpty())
				{
					Iterator operationsitr = backupOperationsDobj.getRows("RMPHDTActivityDetails");//No I18N
					while(operationsitr.hasNext()){
						Properties data = new Properties();
						Row row = (Row) operationsitr.next();
						JSONObject jsonObject = new JSONObject(row.get("AUDIT_PARAMS").toString());//No I18N
						JSONObject jsonObject1 = new JSONObject(jsonObject.get("NORMAL").toString());//No I18N
						// The activity type id is reported under the EXCHANGE_TYPE key.
						data.put("EXCHANGE_TYPE", row.get("ACTIVITY_TYPE_ID").toString());//No I18N
						data.put("ERR_MSG", jsonObject1.get("Reason"));//No I18N
						meTrackData.add(data);
					}
				}
			}catch(Exception ex)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(ex));
			}
			return meTrackData;
		}
		/**
		 * Builds per-account usage totals for backups, restores and exports from the license
		 * details of all accounts, including disabled ones.
		 */
		public static List<Properties> getMETrackData()
		{
			List<Properties> meTrackData = new ArrayList<Properties>();
			try
			{
				JSONObject allAccounts = getAccountsDetails();
				JSONArray licenseDetails = MailboxManagerServer.getLicenseDetails(allAccounts).getJSONArray("TENANT_VS_LICENSEDETAILS");
				for(int index=0;index<licenseDetails.length();index++)
				{
					JSONObject tenantObj = licenseDetails.getJSONObject(index);
					Properties tenantData = new Properties();
					tenantData.put("EXCHANGE_TYPE",Integer.toString(tenantObj.getInt("EXCHANGE_TYPE"))); //NO I18N
					tenantData.put("TENANT_NAME","");  //NO I18N
					tenantData.put("TOTAL_MAILBOXES_COUNT",Integer.toString(tenantObj.getInt("TOTAL_MAILBOXES"))); //NO I18N
					long o365AccountID = tenantObj.getLong("O365_ACCOUNT_ID"); //NO I18N
					SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule")); 
					query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
					query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
					Criteria cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),
					Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"),QueryConstants.EQUAL);
					Join join = new Join("RMPO365BackupSchedule","RMPO365BackupOperation", cri, Join.INNER_JOIN);//NO I18N
					query.addJoin(join);
					Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),o365AccountID,QueryConstants.EQUAL);
					query.setCriteria(criteria);
					DataObject backupOperationsDobj = DataAccess.get(query);
					Integer totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
					// A size of -1 is treated as zero rows.
					totalBackupOperationsCount = totalBackupOperationsCount == -1 ? 0 : totalBackupOperationsCount;
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"),
							1, QueryConstants.EQUAL));
					query.setCriteria(criteria);
					
					Integer totalSuccessfulBackupOperationsCount = DataAccess.get(query).size("RMPO365BackupOperation");
					totalSuccessfulBackupOperationsCount = totalSuccessfulBackupOperationsCount == -1 ? 0 : totalSuccessfulBackupOperationsCount;

					tenantData.put("BACKUP_OPERATIONS_COUNT",totalBackupOperationsCount.toString()); //NO I18N			
					tenantData.put("SUCCESSFUL_BACKUP_OPERATIONS_COUNT", totalSuccessfulBackupOperationsCount.toString()); //NO I18N

					Long totalBackupsSize = 0l,totalBackupsDuration= 0l,totalBackedupItemsCount = 0l;
					
					if(!backupOperationsDobj.isEmpty())
					{
						Iterator operationsitr = backupOperationsDobj.getRows("RMPO365BackupOperation");
						while(operationsitr.hasNext()){
							Row operationRow = (Row) operationsitr.next();
							JSONObject backupInfo = O365BackupUtil.getBackupInfo(operationRow, false);
							totalBackupsSize = totalBackupsSize + backupInfo.getLong("backupItemsSize"); //NO I18N
							totalBackupsDuration = totalBackupsDuration + backupInfo.getLong("BACKUP_DURATION_LONG");
							totalBackedupItemsCount = totalBackedupItemsCount + backupInfo.getLong("backupItemsCount"); //NO I18N
						}
					}
					
					tenantData.put("TOTAL_BACKUP_SIZE",GeneralUtil.formatSize(totalBackupsSize)); //NO I18N
					tenantData.put("TOTAL_BACKUP_DURATION",totalBackupsDuration == 0 ? "0" : GeneralUtil.formatTimeUnit(totalBackupsDuration)); //NO I18N
					tenantData.put("TOTAL_BACKEDUP_ITEMS_COUNT",totalBackedupItemsCount.toString()); //NO I18N
					
					//Successful mailboxes
					SelectQuery query1 = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule")); 
					query1.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
					query1.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
					query1.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
					Criteria cri1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),
					Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"),QueryConstants.EQUAL);
					Join join1 = new Join("RMPO365BackupSchedule","RMPO365BackupOperation", cri1, Join.INNER_JOIN);//NO I18N
					Criteria backupIdentifierCrit = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"),Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"),QueryConstants.EQUAL);
					Join backupIdentifierJoin = new Join("RMPO365BackupOperation","RMPO365BackupSteps", backupIdentifierCrit, Join.INNER_JOIN);//NO I18N
					query1.addJoin(join1);
					query1.addJoin(backupIdentifierJoin);
					Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),o365AccountID,QueryConstants.EQUAL);
					criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"),0l,QueryConstants.NOT_EQUAL));
					criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP_STATUS"),O365Constants.BACKUP_SUCCESS_STEPS.toArray(),QueryConstants.IN));
					query1.setCriteria(criteria1);
					Integer totalSuccessfullyBackedupMailboxes = DataAccess.get(query1).size("RMPO365BackupSteps");
					totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes == -1 ? 0 : totalSuccessfullyBackedupMailboxes;
					tenantData.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT",totalSuccessfullyBackedupMailboxes.toString()); //NO I18N

					SelectQuery query2 = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule")); 
					query2.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
					query2.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "*"));

					Criteria cri2 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),
						Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"),QueryConstants.EQUAL);
					
					Join join2 = new Join("RMPO365BackupSchedule","RMPO365BackupObjects", cri2, Join.INNER_JOIN);//NO I18N
					query2.addJoin(join2);
					Criteria criteria2 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"),o365AccountID,QueryConstants.EQUAL);
					query2.setCriteria(criteria2);
					Integer totalMailboxesConfiguredForBackup = DataAccess.get(query2).size("RMPO365BackupObjects");
					totalMailboxesConfiguredForBackup = totalMailboxesConfiguredForBackup == -1 ? 0 : totalMailboxesConfiguredForBackup;
					tenantData.put("BACKUP_CONFIGURED_MAILBOXES_COUNT",totalMailboxesConfiguredForBackup.toString()); //NO I18N

					Long totalRestoredItemsCount = 0l,totalSuccessfullyRestoredItemsCount = 0l,totalRestoreDuration= 0l,totalRestoreOperationsCount=0l;
					
					SelectQuery query3 = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation")); 
					query3.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
					Criteria criteria3 = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"),o365AccountID,QueryConstants.EQUAL);
					query3.setCriteria(criteria3);
					DataObject backupOperationsDobj1 = DataAccess.get(query3);
					if(!backupOperationsDobj1.isEmpty())
					{
						Iterator operationsitr = backupOperationsDobj1.getRows("RMPO365RestoreOperation");
						while(operationsitr.hasNext()){
							Row operationRow = (Row) operationsitr.next();
						
							totalRestoredItemsCount = totalRestoredItemsCount + (Long)operationRow.get("RESTORE_ITEMS_COUNT");
							// Skipped items are counted as successfully restored.
							totalSuccessfullyRestoredItemsCount = totalSuccessfullyRestoredItemsCount + ((Long)operationRow.get("SUCCESS_COUNT") + (Long)operationRow.get("SKIPPED_COUNT"));
							totalRestoreDuration = totalRestoreDuration + (Long)operationRow.get("RESTORE_DURATION");
							totalRestoreOperationsCount++;
						}
					}
					tenantData.put("TOTAL_RESTORED_ITEMS_COUNT",totalRestoredItemsCount.toString()); //NO I18N
					tenantData.put("TOTAL_SUCCESSFULLY_RESTORED_ITEMS_COUNT",totalSuccessfullyRestoredItemsCount.toString()); //NO I18N
					tenantData.put("TOTAL_RESTORE_DURATION",totalRestoreDuration == 0 ? "0" : GeneralUtil.formatTimeUnit(totalRestoreDuration)); //NO I18N
					tenantData.put("RESTORE_OPERATIONS_COUNT",totalRestoreOperationsCount.toString()); //NO I18N

					Long totalMailboxesCount = 0l,successfulMailboxesCount = 0l,exportedItemsCount=0l;
					
					SelectQuery query4 = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation")); 
					query4.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
					Criteria criteria4 = new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"),o365AccountID,QueryConstants.EQUAL);
					query4.setCriteria(criteria4);
					DataObject exportOperationsDobj = DataAccess.get(query4);
					if(!exportOperationsDobj.isEmpty())
					{
						Iterator operationsitr = exportOperationsDobj.getRows("RMPO365ExportOperation");
						while(operationsitr.hasNext()){
							Row operationRow = (Row) operationsitr.next();
						
							totalMailboxesCount = totalMailboxesCount + Long.parseLong(operationRow.get("MAILBOXES_COUNT").toString()); //NO I18N
							successfulMailboxesCount = successfulMailboxesCount + Long.parseLong(operationRow.get("SUCCESSFUL_MAILBOXES_COUNT").toString()); //NO I18N
							exportedItemsCount = exportedItemsCount + Long.parseLong(operationRow.get("SUCCESS_COUNT").toString()); //NO I18N
						}
					}
					
					tenantData.put("EXPORT_CONFIGURED_MAILBOXES_COUNT",totalMailboxesCount.toString()); //NO I18N
					tenantData.put("SUCCESSFULLY_EXPORTED_MAILBOXES_COUNT",successfulMailboxesCount.toString()); //NO I18N
					tenantData.put("EXPORTED_ITEMS_COUNT",exportedItemsCount.toString()); //NO I18N
					meTrackData.add(tenantData);

				}
			}
			catch(Exception ex)
			{
				LogWriter.office365.info(LogWriter.getStackTrace(ex));
			}
			return meTrackData;
		}
		
		/**
		 * Method to enable disable account
		 * @param o365AccountId tenant id
		 * @param isEnable action to be performed on accounts
		 * @param manageLicense action to be performed internally for licensing in addons
		 * @return result if any error occurs
		 */

		public static JSONObject enableDisableAccount(long o365AccountId, boolean isEnable, boolean manageLicense) {
			JSONObject result = new JSONObject();
			try {
				if (isEnable && LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus") && !manageLicense && LicenseUtil.getCurrentOMPAddonUsage() >= LicenseUtil.getTotalOMPAddonLicenseCount()) {
					result.put("errorMsg", ResourceBundleMgr.getInstance().getBundle().getString("rmp.o365.configuration.addon_license_exceeded"));
					return result;
				}
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365AccountConfiguration");
				Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
				updateQuery.setCriteria(accountIdCriteria);
				updateQuery.setUpdateColumn("IS_ENABLED", isEnable);
		
				CommonUtil.getPersistenceLite().update(updateQuery);
		
				Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
				selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
				accountIdCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
				selectQuery.setCriteria(accountIdCriteria.and(isDeletedCriteria));
		
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				Iterator rows = dataObject.getRows("RMPO365BackupSchedule");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					O365BackupScheduler.setStatus((Long) row.get("SCHEDULE_ID"), isEnable ? 3 : 4);
			}
		
				BackupSettingsUtil.modifyTenantSettings(isEnable, o365AccountId);
			} catch (JSONException | DataAccessException e) {
				LogWriter.office365.severe("Exception in enableDisableAccount ->" + LogWriter.getStackTrace(e));
			}
			return result;
		}
}
