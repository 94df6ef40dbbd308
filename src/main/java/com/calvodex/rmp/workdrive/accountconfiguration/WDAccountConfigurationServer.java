/*
 * Handles configuration of WorkDrive team accounts: it inserts, lists, refreshes, enables or
 * disables, and deletes rows of RMPWDAccountConfiguration, and pages through the synced users in
 * RMPWDUsers. All methods are static and share no fields; they coordinate only through the
 * database, the account objects held by WDAccountManager, and the remote API reached through
 * WDRestAPIHandler. Each WDResponse-returning method catches and logs its own exceptions, while
 * enableDisableBackupSchedules and uninstallApp throw to their callers. A new account is
 * enumerated on a background thread after a connection test, whereas a refresh enumerates on the
 * calling thread. Deletion removes local schedules and the account row only after the remote
 * uninstall reports success.
 */
package com.calvodex.rmp.workdrive.accountconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.account.WDAccount;
import com.calvodex.rmp.workdrive.account.WDAccountManager;
import com.calvodex.rmp.workdrive.account.WDAccountProperties;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.backupconfiguration.WDBackupConfigurationServer;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDAccountConfigurationServer
{
	public WDAccountConfigurationServer()
	{
		
	}

	/**
	 * Persists a new account row from the request JSON and returns at once, leaving validation and
	 * enumeration to a separate thread.
	 */
	public static WDResponse addNewAccount(JSONObject data)
	{
		WDResponse response = new WDResponse();
		try 
		{

			DataObject dataObject = new WritableDataObject();
			Row row = new Row("RMPWDAccountConfiguration");
			// The key is generated before the add so ACCOUNT_ID is already known here; it is
			// copied into the caller's data object and captured by the thread below.
			DataAccess.generateValues(row);
			long accountId = (long) row.get("ACCOUNT_ID");
			data.put("ACCOUNT_ID",accountId);
			row.set("TEAM_NAME", data.getString("teamName"));
			row.set("TEAM_ID", data.getString("teamId"));
			row.set("TEAM_ZSOID",data.getString("zsoid"));
			row.set("DATA_CENTER",data.getInt("dataCenter"));
			row.set("REFRESH_TOKEN",data.getString("refreshToken"));
			row.set("INSTALLATION_KEY",data.getString("installation_key"));
			row.set("USER_NAME",data.getString("user_name"));
			row.set("USER_EMAIL",data.getString("user_email"));
			row.set("USER_ZUID",data.getString("zuid"));
			// A new account starts with status -1 and the validating-account message rather than a
			// checked state.
			row.set("STATUS", -1);
			row.set("STATUS_MESSAGE", ResourceBundleUtil.formI18NJSONArray("rmp.gsuite.configuration.status.validating_account"));
			row.set("LAST_ENUMERATION_STATUS", -3);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			response.success("rmp.gsuite.configuration.account_configured_successfully");
			// The thread runs after the success message is set, so a failed connection test or
			// enumeration is only logged and never reaches this response.
			new Thread(() -> {
				try {

					WDAccount account = WDAccountManager.getAccount(accountId);
					// Enumeration runs only when the connection test on the stored properties
					// returns true; it needs SESSION_ID in the request data.
					if(WDAccountUtil.testConnection(WDAccountProperties.getProperties(accountId)))
					{
						account.enumerate(data.getString("SESSION_ID"));
					}
				}
				catch(Exception e)
				{
					WDUtil.getLogger().logExceptionStackTrace(e);
				}

			}).start();
					
		}
		catch(Exception ex)
		{
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		finally {
			// The audit entry with code 109 is written in finally, so it is recorded whether or
			// not the insert succeeded.
			WDUtil.fillAuditDetails(data.getString("teamName"), 109, response);
		}
		return response;
	}

	/**
	 * Lists configured accounts newest first by ACCOUNT_ID, optionally narrowed to one account
	 * and/or by enabled flag, and adds a user count for each.
	 */
	public static WDResponse getConfiguredAccounts(JSONObject data) {
		WDResponse response = new WDResponse();
		try
		{
			response.put("ACCOUNTS",new JSONArray());
			response.put("HAS_RUNNING_ENUMERATIONS",false);
			// The enumeration flag is computed across all accounts, passing -1L rather than any
			// one account id.
			response.put("HAS_RUNNING_ENUMERATIONS", WDAccountUtil.hasRunningEnumerations(-1L));
			SelectQuery sqry = new SelectQueryImpl(Table.getTable("RMPWDAccountConfiguration"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","ACCOUNT_ID"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","TEAM_NAME"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","TEAM_ID"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","USER_NAME"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","USER_EMAIL"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","DATA_CENTER"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","STATUS_MESSAGE"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","STATUS"));
			sqry.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration","IS_ENABLED"));
			sqry.addSortColumn(new SortColumn("RMPWDAccountConfiguration", "ACCOUNT_ID", false));
			// Each filter is optional: ACCOUNT_ID alone, ENABLED_ACCOUNTS alone, both joined with
			// AND, or neither, in which case the criteria stay null and every row is selected.
			Criteria criteria = null;
			if(data.has("ACCOUNT_ID"))
			{
				criteria = new Criteria(Column.getColumn("RMPWDAccountConfiguration","ACCOUNT_ID"),data.getLong("ACCOUNT_ID"),QueryConstants.EQUAL);
			}
			
			if(data.has("ENABLED_ACCOUNTS"))
			{
				if (criteria != null)
				{
					criteria = criteria.and(new Criteria(
							Column.getColumn("RMPWDAccountConfiguration", "IS_ENABLED"),
							data.getBoolean("ENABLED_ACCOUNTS"), QueryConstants.EQUAL));
				}
				else
				{
					criteria = new Criteria(
							Column.getColumn("RMPWDAccountConfiguration", "IS_ENABLED"),
							data.getBoolean("ENABLED_ACCOUNTS"), QueryConstants.EQUAL);
				}
			}
			sqry.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sqry);
			
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPWDAccountConfiguration");
				while(rows.hasNext())
				{
					Row row = rows.next();
					JSONObject account = new JSONObject()
							.put("ACCOUNT_ID",row.get("ACCOUNT_ID"))
							.put("TEAM_NAME",row.get("TEAM_NAME"))
							.put("TEAM_ID",row.get("TEAM_ID"))
							.put("DATA_CENTER",row.get("DATA_CENTER"))
							.put("STATUS",row.get("STATUS"))
							.put("USER_NAME",row.get("USER_NAME"))
							.put("USER_EMAIL",row.get("USER_EMAIL"))
							.put("STATUS_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row.get("STATUS_MESSAGE")))
							.put("IS_ENABLED",row.get("IS_ENABLED"))
							.put("USERS_COUNT",WDUserUtil.getUsersCount((long)row.get("ACCOUNT_ID")));
					response.getJSONArray("ACCOUNTS").put(account);

				}
			}
			response.success();
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	/**
	 * Returns one page of users plus the total match count; with no column names given, every
	 * column is selected.
	 */
	public static WDResponse getUsers(JSONObject data, String... columns) {
		WDResponse response = new WDResponse();
		try {
			response.put("USERS",new JSONArray());
			response.put("COUNT",0);
			SelectQuery sqry = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
			if(columns.length > 0)
			{
				for(String column : columns) {
					sqry.addSelectColumn(Column.getColumn("RMPWDUsers",column));
				}
			}
			else {
				sqry.addSelectColumn(Column.getColumn("RMPWDUsers","*"));
			}
			sqry.addSortColumn(new SortColumn("RMPWDUsers", "USER_NAME", true));
			// All filters, including the full range, apply only when a non-null ACCOUNT_ID is
			// supplied; without it, the query has no criteria across all accounts.
			if(data.has("ACCOUNT_ID") && !data.isNull("ACCOUNT_ID"))
			{
				Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers","ACCOUNT_ID"), data.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);

				if(data.has("SELECTED_USERS"))
				{
					// INVERT_SELECTION turns the UNIQUE_ID list from an include list (IN) into an
					// exclude list (NOT_IN); it defaults to false.
					boolean invertSelection = data.optBoolean("INVERT_SELECTION",false);
					if(invertSelection)
					{
						criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "UNIQUE_ID"), JSONArrayUtil.toLongArray(data.getJSONArray("SELECTED_USERS")),QueryConstants.NOT_IN));
					}
					else {
						criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "UNIQUE_ID"), JSONArrayUtil.toLongArray(data.getJSONArray("SELECTED_USERS")),QueryConstants.IN));
					}
				}
				if(data.has("userName"))
				{
					// The trailing false makes the name match case-insensitive, so a search for
					// "ann" also finds "Ann".
					criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "USER_NAME"), QueryUtil.mickeyCriteriaEscape(data.getString("userName")),QueryConstants.CONTAINS,false));
				}
				// A role of -1 means no role filter.
				if(data.has("role") && data.getInt("role") != -1)
				{
					criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "ROLE"), data.getInt("role") ,QueryConstants.EQUAL));
				}
				// Status 3 users are excluded only when DELETED_USERS is present and false; when
				// the key is absent, they are returned.
				if(data.has("DELETED_USERS") && !data.getBoolean("DELETED_USERS"))
				{
					criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"), 3 ,QueryConstants.NOT_EQUAL));
				}
				sqry.setRange(DBUtil.FULL_RANGE);
				sqry.setCriteria(criteria);
			}
			// The count is taken before the page range is set, so COUNT is the total number of
			// matches, not the page size.
			response.put("COUNT",DBUtil.getCVTableModel(sqry).getRowCount());

			if(data.has("pageNo") && data.has("tableLimit"))
			{
				// pageNo counts from zero, so pageNo 2 with tableLimit 25 gives a start of 2*25+1
				// = 51 and 25 rows.
				int pageStart = (data.getInt("pageNo")) * data.getInt("tableLimit") + 1;
				int noOfObjects = data.getInt("tableLimit");
				sqry.setRange(new Range(pageStart, noOfObjects));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(sqry);
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPWDUsers");
				while(rows.hasNext())
				{
					Row row = rows.next();
					JSONObject user = DBUtil.getAsJSON(row);
					// STATUS 3 is the same deleted state filtered above; IS_DELETED is always set,
					// true or false, on every user.
					if(row.get("STATUS").equals(3))
					{
						user.put("IS_DELETED",true);
					}
					else
					{
						user.put("IS_DELETED",false);
					}
					response.getJSONArray("USERS").put(user);
				}
			}
			response.success();
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	/**
	 * Re-reads the team from the remote API, syncs a changed team name, and then enumerates the
	 * account synchronously.
	 */
	public static WDResponse refreshAccount(long accountId,String sessionID)
	{
		WDResponse returnValue = new WDResponse();
		try
		{
			WDUtil.getLogger().logAPICall(String.valueOf(accountId));
			Row accountRow = WDAccountUtil.getDataObject(accountId).getFirstRow("RMPWDAccountConfiguration");
			WDDataCenter dataCenter=WDDataCenter.getDCFromId((int)accountRow.get("DATA_CENTER"));
			// The team URL joins the data center's base URL with the stored TEAM_ID.
			String url = dataCenter.getBaseUrl() + "api/v1/teams/"+accountRow.get("TEAM_ID").toString();
			JSONObject responseData = WDRestAPIHandler.processRequest(accountId,dataCenter,url, "GET", null, null, null, null);
			// On an API error, only the first error's title is logged, and the method returns
			// before any name update or enumeration.
			if(responseData.has("errors"))
			{
				LogWriter.workdrive.severe("WDAccountConfigurationServer.refreshAccount(): "+responseData.getJSONArray("errors").getJSONObject(0).getString("title"));
				returnValue.failed("rmp.workdrive.configuration.status.unauthorized_access");
				return returnValue;
			}
			JSONObject teamDetails = responseData.getJSONObject("data").getJSONObject("attributes");
			String existingTeamName=accountRow.get("TEAM_NAME").toString();
			// The update is issued only when the remote name differs from the stored TEAM_NAME.
			if(!existingTeamName.equals(teamDetails.getString("name")))
			{
				LogWriter.workdrive.info("Updating team name while refreshing Account: ");
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDAccountConfiguration");
				updateQuery.setUpdateColumn("TEAM_NAME", teamDetails.getString("name"));
				updateQuery.setCriteria(new Criteria(
						new Column("RMPWDAccountConfiguration", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().update(updateQuery);
			}

			WDAccount account = WDAccountManager.getAccount(accountId);
			account.enumerate(sessionID);
			returnValue.success();
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return returnValue;
	}
	/**
	 * The IS_ENABLED flag is written before the schedules are changed, so an exception while
	 * updating a schedule leaves the new flag stored and the response not marked successful.
	 */
	public static WDResponse enableDisableAccount(long accountId,boolean enable)
	{
		WDResponse returnValue = new WDResponse();
		try
		{
			WDUtil.getLogger().logAPICall(String.valueOf(accountId));

				Criteria criteria = new Criteria(new Column("RMPWDAccountConfiguration", "ACCOUNT_ID"), accountId,
						QueryConstants.EQUAL);
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPWDAccountConfiguration");
				updateQuery.setUpdateColumn("IS_ENABLED", enable);
				updateQuery.setCriteria(criteria);
				CommonUtil.getPersistence().update(updateQuery);

			enableDisableBackupSchedules(accountId,enable);
			returnValue.success();
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return returnValue;
	}

	/**
	 * Applies the same enabled state to every backup schedule of the account; an account with no
	 * schedules does nothing, and exceptions propagate.
	 */
	public static void enableDisableBackupSchedules(long accountId,boolean enable) throws Exception
	{
		WDUtil.getLogger().logAPICall(String.valueOf(accountId));
		Criteria criteria = new Criteria(new Column("RMPWDBackupSchedules", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		DataObject schedulesDobj = CommonUtil.getPersistence().get("RMPWDBackupSchedules", criteria);
		Iterator iterator = schedulesDobj.getRows("RMPWDBackupSchedules");
		while(iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			long backupId = (long)row.get("BACKUP_ID");
			WDBackupConfigurationServer.enableDisableSchedule(backupId, enable);
		}
	}

	/**
	 * Deletes an account in order: remote uninstall, then all backup schedules, then the
	 * configuration row, then the in-memory account.
	 */
	public static WDResponse deleteAccount(long accountId)
	{
		WDResponse returnValue = new WDResponse();
		try
		{
			WDUtil.getLogger().logAPICall(String.valueOf(accountId));
				// The account object is fetched first because its id is used in the delete
				// criteria and it is passed to WDAccountManager for removal.
				WDAccount account = WDAccountManager.getAccount(accountId);

				Row accountRow = WDAccountUtil.getDataObject(accountId).getFirstRow("RMPWDAccountConfiguration");
				uninstallApp(returnValue, accountId, accountRow.get("INSTALLATION_KEY").toString(),(int)accountRow.get("DATA_CENTER"));

				// If the uninstall fails, nothing local is removed and the response keeps the
				// failure that uninstallApp set.
				if (returnValue.isSuccessful())
				{
					// The response is replaced by the schedule-deletion result, so ACCOUNT_NAME is
					// added afterwards for the audit entry in finally.
					returnValue = WDBackupUtil.deleteAllBackupSchedules(accountId, true, true, false);
					returnValue.put("ACCOUNT_NAME", accountRow.get("TEAM_NAME").toString());

					DeleteQuery query = new DeleteQueryImpl("RMPWDAccountConfiguration");
					query.setCriteria(new Criteria(Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"),
							account.getAccountId(), QueryConstants.EQUAL));
					DataAccess.delete(query);
					WDAccountManager.deleteAccount(account);
					returnValue.success("rmp.gsuite.configuration.deleted_account_successfully");
				}
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			// Any exception, including one from the remote call, is reported with the
			// connection-timed-out message key.
			returnValue.failed("rmp.workdrive.cofiguration.delete_account.connection_timed_out_error");
		}
		finally {
			// ACCOUNT_NAME is set only when deletion got past the uninstall step, so other audit
			// entries with code 113 carry no team name.
			WDUtil.fillAuditDetails(returnValue.optString("ACCOUNT_NAME"),
					113, returnValue);
			WDUtil.getLogger()
					.logInfo("Status: " + (returnValue.isSuccessful() ? "Success" : "Failed " + returnValue.getStatusMessage()));
		}
		return returnValue;
	}

	/**
	 * Marks the installation as uninstalled on the remote side by PATCHing a JSON:API-style body
	 * and writes the outcome into the given response.
	 */
	public static void uninstallApp(WDResponse response,long accountId,String appId,int dataCenterId) throws Exception
	{
		WDDataCenter dataCenter=WDDataCenter.getDCFromId(dataCenterId);
		String url= dataCenter.getBaseUrl() + "api/v1/installation"+ "/"+appId;

		// Status 2 marks the installation as uninstalled
		JSONObject body= new JSONObject();
		JSONObject data= new JSONObject();
		data.put("type","installation");
		JSONObject attributes = new JSONObject();
		attributes.put("status",2);
		data.put("attributes",attributes);
		body.put("data",data);
		// The request body is sent as a serialized string with the installation id in the URL
		// path.
		JSONObject returnValue = WDRestAPIHandler.processRequest(accountId,dataCenter,url,"PATCH",body.toString(), null, null);
		if(returnValue.has("errors"))
		{
			// The failure message is the first error's title from the API response.
			response.failed(returnValue.getJSONArray("errors").getJSONObject(0).getString("title"));
		}
		else if(returnValue.has("data") && returnValue.getJSONObject("data").getJSONObject("attributes").getInt("status") == 2)
		{
			response.success("uninstallation_successfull");
		}
		else {
			response.failed("Unknown Exception");
		}

	}
}
