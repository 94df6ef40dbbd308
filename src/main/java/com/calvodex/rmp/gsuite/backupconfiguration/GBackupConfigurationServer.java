/*
 * Handles backup schedules for G Suite accounts: it creates, updates, deletes, reads, lists,
 * enables or disables, triggers and stops them. Each schedule is a row in RMPGSuiteBackupSchedule.
 * The chosen services are packed into an int bitmask on the way in and unpacked into per-service
 * booleans on the way out. Create and update work through the scheduler, the index routing
 * settings, account enumeration and the backup object selection, and they save the row only after
 * these steps succeed. Every GResponse-returning method except stopBackup catches and logs
 * exceptions, so on error the response is left unsuccessful.
 */
package com.calvodex.rmp.gsuite.backupconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GBackupScheduler;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GOperationsManager;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no mutable fields; any shared state lives in the database, the
 * scheduler and GOperationsManager.
 */
public class GBackupConfigurationServer
{
	/**
	 * Each flag is a distinct power of two, so each service owns one bit and the bits can be OR-ed
	 * together; ALL_CONFIGURED is 1|2|4|8 = 15.
	 */
	public static final int MAIL_CONFIGURED=1, CONTACT_CONFIGURED = 2, CALENDAR_CONFIGURED = 4, DRIVE_CONFIGURED = 8;
	public static final int ALL_CONFIGURED = MAIL_CONFIGURED | CONTACT_CONFIGURED | CALENDAR_CONFIGURED | DRIVE_CONFIGURED;
	public static final int NOTHING_CONFIGURED = 0;

	/**
	 * Builds the bitmask from the four request booleans, treating a missing key as false. For
	 * example, MAIL_CONFIGURED and DRIVE_CONFIGURED set to true give 1|8 = 9. The request key
	 * CONTACTS_CONFIGURED maps to the CONTACT_CONFIGURED bit. A null params lands in the catch and
	 * yields NOTHING_CONFIGURED.
	 */
	private static int getServicesConfigured(JSONObject params)
	{
		try
		{
			int servicesConfigured = NOTHING_CONFIGURED ;
			if(params.optBoolean("MAIL_CONFIGURED", false))
			{
				servicesConfigured |= MAIL_CONFIGURED;
			}
			if(params.optBoolean("CONTACTS_CONFIGURED", false))
			{
				servicesConfigured |= CONTACT_CONFIGURED;
			}
			if(params.optBoolean("CALENDAR_CONFIGURED", false))
			{
				servicesConfigured |= CALENDAR_CONFIGURED;
			}
			if(params.optBoolean("DRIVE_CONFIGURED", false))
			{
				servicesConfigured |= DRIVE_CONFIGURED;
			}
			return servicesConfigured;
		}
		catch (Exception e)
		{
			return NOTHING_CONFIGURED;
		}
	}

	// Maps the configured bit flags to backup source ids (0 mail, 1 contacts, 2 calendar, 3 drive)
	public static HashSet<Integer> getServicesConfigured(int servicesConfigured)
	{
		HashSet<Integer> returnValue = new HashSet<>();
		// For example, 9 has bits 1 and 8 set, so this yields {0, 3}; 0 yields an empty set.
		if((servicesConfigured&MAIL_CONFIGURED)>0)
		{
			returnValue.add(0);
		}
		if((servicesConfigured&CONTACT_CONFIGURED)>0)
		{
			returnValue.add(1);
		}
		if((servicesConfigured&CALENDAR_CONFIGURED)>0)
		{
			returnValue.add(2);
		}
		if((servicesConfigured&DRIVE_CONFIGURED)>0)
		{
			returnValue.add(3);
		}
		return returnValue;
	}

	/**
	 * Reverses the request parsing and uses the same four keys, so the UI can send back what it
	 * receives. For example, 9 becomes MAIL_CONFIGURED and DRIVE_CONFIGURED true, with
	 * CONTACTS_CONFIGURED and CALENDAR_CONFIGURED false.
	 */
	private static JSONObject getServicesConfiguredForUI(int servicesConfiguredInt)
	{
		JSONObject returnValue = new JSONObject();
		try
		{
			HashSet<Integer> servicesConfigured = getServicesConfigured(servicesConfiguredInt);
			returnValue.put("MAIL_CONFIGURED", servicesConfigured.contains(0));
			returnValue.put("CONTACTS_CONFIGURED", servicesConfigured.contains(1));
			returnValue.put("CALENDAR_CONFIGURED", servicesConfigured.contains(2));
			returnValue.put("DRIVE_CONFIGURED", servicesConfigured.contains(3));
		}
		catch (Exception e)
		{

		}
		return returnValue;
	}

	/**
	 * Creates a schedule in a fixed order: generate the id, create the scheduler entry, set index
	 * routing, make sure enumeration succeeded, then persist the row and the selected users. Any
	 * step that fails leaves the response unsuccessful, and the finally block then removes
	 * whatever was created under the new backup id.
	 */
	public static GResponse createBackupSchedule(JSONObject params)
	{
		GResponse response = new GResponse();
		Long scheduleId = null;
		Long backupId = null;
		try
		{
			int servicesConfigured = getServicesConfigured(params);
			GUtil.getLogger().logAPICall(String.valueOf(params.getLong("ACCOUNT_ID")), params.getString("BACKUP_SCHEDULE_NAME"), String.valueOf(params.optLong("BACKUP_ID",-1L)), String.valueOf(servicesConfigured));

			// Creating row for RMPGSuiteBackupSchedule with values.
			DataObject dataObject = new WritableDataObject();
		    Row row = new Row("RMPGSuiteBackupSchedule");
			// Fills in the generated BACKUP_ID before the row is stored, so the id can already
			// name the scheduler task, the routing template and the index patterns.
			DataAccess.generateValues(row);
			long accountId = params.getLong("ACCOUNT_ID");
			backupId = (Long) row.get("BACKUP_ID");
			// A null schedule id skips every later step; the finally block then rolls back using
			// the already generated backupId.
			scheduleId = GBackupScheduler.createSchedule(backupId, params.getJSONObject("FREQUENCY"));
			if(scheduleId != null)
			{
				row.set("SCHEDULE_ID", scheduleId);
				row.set("ACCOUNT_ID", accountId);
				row.set("BACKUP_SCHEDULE_NAME", params.getString("BACKUP_SCHEDULE_NAME"));
				row.set("SERVICES_CONFIGURED", servicesConfigured);
				row.set("REPOSITORY_ID", params.getLong("REPOSITORY_ID"));
				row.set("RETENTION_COUNT", params.optInt("RETENTION_COUNT"));
				row.set("RETENTION_TYPE", params.getInt("RETENTION_TYPE"));
				row.set("SECRET_KEY", params.optString("SECRET_KEY", null));
				row.set("IS_ARCHIVING_ENABLED", params.optBoolean("IS_ARCHIVING_ENABLED"));
				// The archive password is stored only when archiving is enabled on creation;
				// otherwise the column is left unset.
				if(params.optBoolean("IS_ARCHIVING_ENABLED"))
				{
					row.set("ARCHIVE_PASSWORD", params.optString("ARCHIVE_PASSWORD", null));
				}
				// Pins this backup's indexes to the node of the chosen repository through a
				// routing template named after the backup id. That requires the repository
				// metadata to carry NODE_NAME, or getString throws and creation fails.
				String nodeName = RepositoryUtil.getMetaRepositoryDetails(params.getLong("REPOSITORY_ID")).getString("NODE_NAME");
				String templateName = "routing_allocation_gsuite_backup_" + backupId;
				JSONArray indexes = new JSONArray()
						.put(GUtil.getBackupIndexNamePattern(backupId, 4))
						.put(GUtil.getBackupIndexNamePattern(backupId, 5))
						.put(GUtil.getRestoreTreeIndexNamePattern(backupId))
						.put(GUtil.getRestoreMailboxContentIndexNamePattern(backupId));
				JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
				// Only a Status of "Success", in any letter case, continues. Any other status
				// leaves the response unsuccessful, so the finally block deletes the new schedule.
				if(status.getString("Status").equalsIgnoreCase("Success"))
				{
					// If the account's last enumeration did not succeed, it runs a fresh one with
					// the caller's session before any users are stored. If that also fails, the
					// row is never added.
					boolean enumerationSuccessFul = GAccountUtil.isLastEnumerationSuccessful(accountId);
					if(!enumerationSuccessFul)
					{
						enumerationSuccessFul = GAccountManager.getAccount(accountId).enumerate(params.getString("SESSION_ID"), true);
					}
					if(enumerationSuccessFul)
					{
						// The schedule row is persisted only here, after scheduling, routing and
						// enumeration have all succeeded.
						dataObject.addRow(row);
						CommonUtil.getPersistence().add(dataObject);
						ArrayList<Long> users = JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
						// The USERS ids and the INVERT_SELECTION flag are passed through
						// unchanged; GBackupUtil decides how they become backup objects.
						GBackupUtil.updateBackupObjects(accountId, backupId, users, params.optBoolean("INVERT_SELECTION"));
						response.put("BACKUP_ID", backupId);
						response.success("rmp.gsuite.backup.backup_schedule_configured_successfully");
					}
				}
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// Runs on every failed path once backupId exists, including exceptions after id
			// generation. It deletes the schedule data and then the scheduler entry, and ignores
			// any error from the second delete.
			if(!response.isSuccessful() & backupId != null)
			{
				GBackupUtil.deleteBackupSchedule(backupId, false, true, true);
				if(scheduleId != null)
				{ try { GBackupScheduler.deleteSchedule(scheduleId); } catch(Exception e){} }
			}
			GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
		}
		return response;
	}

	/**
	 * BACKUP_ID is read outside the try, so a request without it throws to the caller instead of
	 * returning a failed response.
	 */
	public static GResponse updateBackupSchedule(JSONObject params)
	{
		GResponse response = new GResponse();
		long backupId = params.getLong("BACKUP_ID");
		try
		{
			// Returns early with a locked message when another operation holds this backup.
			if(GOperationsManager.isBackupLocked(backupId))
			{
				response.failed("rmp.gsuite.configuration.backup_locked");
				return response;
			}
			int servicesConfigured = getServicesConfigured(params);
			GUtil.getLogger().logAPICall(String.valueOf(params.getLong("ACCOUNT_ID")), params.getString("BACKUP_SCHEDULE_NAME"), "Backup_" + backupId, String.valueOf(servicesConfigured));
			// The lock is taken only after the locked check and logging; the finally block
			// releases it on every exit after this point.
			GOperationsManager.lockBackup(backupId);

			DataObject dataObject = GBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
			long accountId = (Long)row.get("ACCOUNT_ID");
			long oldRepositoryId = (Long)row.get("REPOSITORY_ID");
			long changeRepositoryId = params.getLong("REPOSITORY_ID");
			// Only a change of repository triggers migration through updateRepository, and that
			// result is audited with the schedule and account names. On failure it returns before
			// any scheduler or row changes.
			if(oldRepositoryId!=changeRepositoryId)
			{
				response = GBackupUtil.updateRepository(backupId, oldRepositoryId, changeRepositoryId);
				GUtil.fillAuditDetails(params.optString("BACKUP_SCHEDULE_NAME")+" ("+ GAccountUtil.getAccountNameForUI(accountId)+")", 93,response);
				if(!response.isSuccessful())
				{ return response; }
			}
			// Calendar and task input are updated in the scheduler before the row is saved at the
			// end.
			GBackupScheduler.updateCalendarTable((Long) row.get("SCHEDULE_ID"), params.getJSONObject("FREQUENCY"));
			GBackupScheduler.updateTaskInputTable((Long) row.get("SCHEDULE_ID"));
			row.set("REPOSITORY_ID", changeRepositoryId);
			row.set("BACKUP_SCHEDULE_NAME", params.getString("BACKUP_SCHEDULE_NAME"));
			row.set("SERVICES_CONFIGURED", servicesConfigured);

			/*check for reset sync info*/
			int prevRetentionCount = (int) row.get("RETENTION_COUNT");
			int newRetentionCount = params.optInt("RETENTION_COUNT");
			int prevRetentionType = (int) row.get("RETENTION_TYPE");
			int newRetentionType = params.getInt("RETENTION_TYPE");
			Date now = new Date();
			Calendar prevTimeToStart = GBackupCollector.getTimeToStartFromRetentionDetails(now,prevRetentionType,prevRetentionCount);
			Calendar newTimeToStart = GBackupCollector.getTimeToStartFromRetentionDetails(now,newRetentionType,newRetentionCount);
			boolean retentionPeriodIncreased;
			if(prevTimeToStart == null)
			{ retentionPeriodIncreased = false; }
			else
			{
				retentionPeriodIncreased = newTimeToStart == null || prevTimeToStart.after(newTimeToStart);
			}
			if(retentionPeriodIncreased)
			{
				GBackupUtil.resetLatestSyncDetails(backupId);
			}

			row.set("RETENTION_COUNT", newRetentionCount);
			row.set("RETENTION_TYPE", newRetentionType);
			// The stored key is replaced only when SECRET_KEY_CHANGED is true; otherwise the
			// existing key is kept, even if the request also carries SECRET_KEY.
			if(params.optBoolean("SECRET_KEY_CHANGED"))
			{
				row.set("SECRET_KEY", params.optString("SECRET_KEY", null));
			}
			row.set("IS_ARCHIVING_ENABLED", params.optBoolean("IS_ARCHIVING_ENABLED"));
			// A new archive password is stored only when archiving is enabled and the password is
			// flagged as changed; turning archiving off leaves the stored password as it was.
			if(params.optBoolean("IS_ARCHIVING_ENABLED", false) && params.optBoolean("ARCHIVE_PASSWORD_CHANGED"))
			{
				row.set("ARCHIVE_PASSWORD", params.optString("ARCHIVE_PASSWORD", null));
			}
			// The user selection is rebuilt only when USERS_CHANGED is set. Enumeration must
			// succeed first, or the method fails without saving the row.
			if(params.optBoolean("USERS_CHANGED"))
			{
			boolean enumerationSuccessFul = GAccountUtil.isLastEnumerationSuccessful(accountId);
			if(!enumerationSuccessFul)
			{
				enumerationSuccessFul = GAccountManager.getAccount(accountId).enumerate(params.getString("SESSION_ID"), true);
			}
			if(!enumerationSuccessFul)
			{
				response.failed();
				return response;
			}
			ArrayList<Long> users = JSONArrayUtil.toLongArrayList(params.getJSONArray("USERS"));
			GBackupUtil.updateBackupObjects(accountId, backupId, users, params.optBoolean("INVERT_SELECTION"));
			}
			// The row is written last, so a failure in any earlier step leaves the stored schedule
			// row unchanged.
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			response.put("BACKUP_ID", backupId);
			response.success("rmp.gsuite.backup.backup_schedule_updated_successfully");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			GOperationsManager.releaseBackup(backupId);
			GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
		}
		return response;
	}

	/**
	 * Delegates entirely to GBackupUtil.deleteBackupSchedule; deleteBackup is passed straight
	 * through as its third argument.
	 */
	public static GResponse deleteBackupSchedule(long backupId, boolean deleteBackup)
	{
		GResponse response = new GResponse();
		try
		{
			GUtil.getLogger().logAPICall(String.valueOf(backupId));
			response = GBackupUtil.deleteBackupSchedule(backupId, true, deleteBackup, false);
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			GUtil.getLogger().logInfo("Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
		}
		return response;
	}

	/**
	 * Reads one schedule for display. ENABLED is true only when the scheduler status is 3, the
	 * value enableDisableSchedule sets for enabling. SERVICES_CONFIGURED is unpacked into the four
	 * booleans. ENCRYPTION_ENABLED is true exactly when a secret key is stored.
	 */
	public static GResponse getBackupScheduleDetails(long backupId)
	{
		GResponse response = new GResponse();
		try
		{
			DataObject dataObject = GBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
			response.put("BACKUP_ID", row.get("BACKUP_ID"));
			response.put("ENABLED", GBackupScheduler.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 3);
			response.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			response.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
			response.put("SERVICES_CONFIGURED", getServicesConfiguredForUI((Integer) row.get("SERVICES_CONFIGURED")));
			response.put("BACKUP_FREQUENCY", GBackupScheduler.getScheduleDetailsFromCalendar((Long) row.get("SCHEDULE_ID")));
			response.put("RETENTION_COUNT", row.get("RETENTION_COUNT"));
			response.put("RETENTION_TYPE", row.get("RETENTION_TYPE"));
			response.put("ENCRYPTION_ENABLED", row.get("SECRET_KEY") != null);
			if(row.get("SECRET_KEY") != null)
			{ response.put("SECRET_KEY", row.get("SECRET_KEY")); }
			response.put("CONFIGURED_USERS_COUNT", GBackupUtil.getConfiguredUsersCount(backupId));
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * With no includeColumns, every column is selected. Otherwise BACKUP_ID is always added first
	 * and any repeat of it in the list is skipped; for example, ("BACKUP_SCHEDULE_NAME",
	 * "BACKUP_ID") selects BACKUP_ID and BACKUP_SCHEDULE_NAME. Deleted schedules appear only when
	 * includeDeleted is true.
	 */
	public static GResponse getAllBackupSchedules(long accountId, boolean includeDeleted, String... includeColumns)
	{
		GResponse response = new GResponse();
		try
		{
			response.put("SCHEDULES", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			if(includeColumns.length>0)
			{
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule","BACKUP_ID"));
				for(String column : includeColumns)
				{
					if(!column.equals("BACKUP_ID"))
					{
						selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule",column));
					}
				}
			}
			else
			{
				selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule","*"));
			}
			// Sorted on BACKUP_ID with the ascending flag off; getBackupSchedules uses the same
			// ordering.
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupSchedule", "BACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if(!includeDeleted)
			{
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			}
			selectQuery.setCriteria(criteria);
			selectQuery.setRange(DBUtil.FULL_RANGE);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSchedule");
				while(rows.hasNext())
				{
					response.getJSONArray("SCHEDULES").put(DBUtil.getAsJSON(rows.next()));
				}
			}
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Returns one page of an account's schedules, optionally with TOTAL and a case-insensitive
	 * search on the name. If SIZE is missing or 0, no schedules are fetched, so a caller can ask
	 * for only TOTAL and HAS_RUNNING_BACKUPS.
	 */
	public static GResponse getBackupSchedules(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			long accountId = params.getLong("ACCOUNT_ID");
			int from = params.optInt("FROM");
			int size = params.optInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			boolean includeDeleted = params.optBoolean("INCLUDE_DELETED");
			// SEARCH_CRITERIA arrives URL-encoded. It is decoded as UTF-8 here and escaped through
			// QueryUtil before it is used in a CONTAINS criterion.
			String searchCritera =  params.has("SEARCH_CRITERIA") ? URLDecoder.decode(GeneralUtil.replaceChar(params, "SEARCH_CRITERIA"), "UTF-8") : "";
			if(needTotal)
			{
				response.put("TOTAL", 0);
			}
			response.put("SCHEDULES", new JSONArray());
			response.put("HAS_RUNNING_BACKUPS", false);
			response.put("HAS_RUNNING_BACKUPS", GBackupUtil.hasRunningBackups(accountId));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "*"));
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteBackupSchedule", "BACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if(!includeDeleted)
			{
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			}
			if(searchCritera != null && !searchCritera.isEmpty())
			{
				criteria = criteria.and(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"), QueryUtil.mickeyCriteriaEscape(searchCritera), QueryConstants.CONTAINS, false);
			}
			selectQuery.setCriteria(criteria);
			// TOTAL is counted over the full range before the page range replaces it, so it counts
			// all matching schedules, not just this page.
			if(needTotal)
			{
				selectQuery.setRange(DBUtil.FULL_RANGE);
				response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount());
			}
			if(size != 0)
			{
				// FROM is the offset and SIZE the row count; for example, FROM 20 and SIZE 10
				// fetch the 21st to 30th schedules in BACKUP_ID order.
				selectQuery.setRange(new Range(from, size));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty())
				{
					Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupSchedule");
					while(rows.hasNext())
					{
						JSONObject scheduleDetails = new JSONObject();
						Row row = rows.next();
						scheduleDetails.put("BACKUP_ID", row.get("BACKUP_ID"));
						scheduleDetails.put("ENABLED", GBackupScheduler.getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 3);
						scheduleDetails.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
						scheduleDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
						scheduleDetails.put("CONFIGURED_USERS_COUNT", GBackupUtil.getConfiguredUsersCount((Long) row.get("BACKUP_ID")));
						scheduleDetails.put("SERVICES_CONFIGURED", getServicesConfiguredForUI((Integer) row.get("SERVICES_CONFIGURED")));
						scheduleDetails.put("RETENTION_COUNT", row.get("RETENTION_COUNT"));
						scheduleDetails.put("RETENTION_TYPE", row.get("RETENTION_TYPE"));
						// Only schedules that have run at least once carry
						// LATEST_BACKUP_IDENTIFIER. For those, one extra lookup reads that
						// operation's time, status, failure message and counts.
						Long latestBackupIdentifier = (Long) row.get("LATEST_BACKUP_IDENTIFIER");
						if(latestBackupIdentifier != null)
						{
							DataObject dataObject1 = GBackupUtil.getBackupOperationDataObject(latestBackupIdentifier);
 							Row row1 = dataObject1.getFirstRow("RMPGSuiteBackupOperation");
							scheduleDetails.put("BACKUP_IDENTIFIER", row.get("LATEST_BACKUP_IDENTIFIER"));
							scheduleDetails.put("BACKUP_TIME", row1.get("BACKUP_TIME"));
							scheduleDetails.put("BACKUP_TIME_FORMATTED", DateTimeUtil.formatDate((Long) row1.get("BACKUP_TIME")));
							scheduleDetails.put("BACKUP_STATUS", row1.get("BACKUP_STATUS"));
							scheduleDetails.put("BACKUP_FAILURE_MESSAGE", ResourceBundleUtil.parseI18NJSONArray(row1.get("BACKUP_FAILURE_MESSAGE")));
							scheduleDetails.put("SUCCESS_COUNT", row1.get("SUCCESS_COUNT"));
							scheduleDetails.put("WARNING_COUNT", row1.get("WARNING_COUNT"));
							scheduleDetails.put("FAILURE_COUNT", row1.get("FAILURE_COUNT"));
						}
						response.getJSONArray("SCHEDULES").put(scheduleDetails);
					}
				}
			}
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * FROM and SIZE are required here through getInt; a missing key throws inside the try, and the
	 * response stays unsuccessful.
	 */
	public static GResponse getConfiguredUsers(JSONObject params)
	{
		GResponse response = new GResponse();
		try
		{
			long backupId = params.getLong("BACKUP_ID");
			int from = params.getInt("FROM");
			int size = params.getInt("SIZE");
			boolean needTotal = params.optBoolean("NEED_TOTAL");
			if(needTotal)
			{
				response.put("TOTAL", 0);
			}
			response.put("CONFIGURED_USERS", new JSONArray());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
			// The left join keeps backup objects that have no matching user row; their user fields
			// come back null. JSONObject.put then drops those keys instead of storing nulls.
			Join join = new Join("RMPGSuiteBackupObjects", "RMPGSuiteUsers", new String[]{"USER_UNIQUE_ID"}, new String[]{"USER_UNIQUE_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupObjects", "GSUITE_OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "TYPE"));
			selectQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "DISPLAY_NAME", true));
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			if(needTotal)
			{ selectQuery.setRange(DBUtil.FULL_RANGE); response.put("TOTAL", DBUtil.getCVTableModel(selectQuery).getRowCount()); }
			if(size != 0)
			{
				selectQuery.setRange(new Range(from, size));
				CVTableModel model = DBUtil.getCVTableModel(selectQuery);
				int rowCount = model.getRowCount();
				// Model columns follow the select order, so index 0 is GSUITE_OBJ_ID, which is not
				// returned, and indexes 1 to 4 are the user fields.
				for (int i = 0; i < rowCount; i++)
				{
					response.getJSONArray("CONFIGURED_USERS").put(new JSONObject()
							.put("USER_UNIQUE_ID",model.getValueAt(i,1))
							.put("DISPLAY_NAME",model.getValueAt(i,2))
							.put("PRIMARY_EMAIL",model.getValueAt(i,3))
							.put("TYPE", model.getValueAt(i, 4)));
				}
			}
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}

	/**
	 * Counts operations whose status marks them as running. The queue counts as full only when
	 * more than four are running, so four running returns false and five returns true. Any query
	 * error also returns false.
	 */
	public static boolean isRunningQueueFull()
	{
		boolean result = false;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "*"));
			// -1 marks a backup operation that is still running
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"), -1, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPGSuiteBackupOperation");
				int count = 0;
				while(rows.hasNext())
				{
					count++;
					rows.next();
				}
				if(count > 4)
				{ result = true; }
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return result;
	}

	/**
	 * Unlike the other entry points, this one lets exceptions from initiateBackup reach the
	 * caller.
	 */
	public static void triggerBackup(long backupId,String initiator,String sessionId) throws Exception
	{
		GBackupUtil.initiateBackup(backupId,initiator,sessionId);
	}

	/**
	 * Reports success as soon as the stop request is passed to GOperationsManager; it does not
	 * wait for the backup to end.
	 */
	public static GResponse stopBackup(long backupId)
	{
		GOperationsManager.stopBackup(backupId, false);
		return new GResponse().success("rmp.common.stopping_backup");
	}

	/**
	 * The name stays empty if the schedule row cannot be read, and then shows blank in the log and
	 * messages.
	 */
	public static GResponse enableDisableSchedule(long backupId,boolean enable){
		String backupScheduleName = "";
		GResponse response = new GResponse();
		try{
			GUtil.getLogger().logAPICall(String.valueOf(backupId),String.valueOf(enable));
			DataObject dataObject = GBackupUtil.getBackupScheduleObject(backupId);
			Row row = dataObject.getFirstRow("RMPGSuiteBackupSchedule");
			backupScheduleName = (String) row.get("BACKUP_SCHEDULE_NAME");
			// schedule status 3 is enabled, 4 is disabled
			if(GBackupScheduler.setStatus((Long) row.get("SCHEDULE_ID"), enable ? 3 : 4)){
				response.success(enable ? "rmp.o365.backup.enable_success" : "rmp.o365.backup.disable_success", backupScheduleName);
			}
		}catch(Exception e){
			GUtil.getLogger().logExceptionStackTrace(e);
		}finally{
			GUtil.getLogger().logInfo(backupScheduleName + "(Backup_" + backupId + ")" + " Status: " + (response.isSuccessful() ? "Success" : "Failed " + response.getStatusMessage()));
		}
		// Any failure, whether setStatus returns false or an exception occurs, ends here with the
		// enable- or disable-specific failure message that includes the name.
		if (!response.isSuccessful())
		{ response.failed(enable ? "rmp.o365.backup.enable_failed" : "rmp.o365.backup.disable_failed", backupScheduleName); }
		return response;
	}

	/**
	 * Copies the account's automation settings into the response and marks it successful only if
	 * reading them did not throw.
	 */
	public static GResponse getAutomationSettings(long accountId)
	{
		GResponse response = new GResponse();
		try
		{
			response.putAll(GAccountUtil.getBackupAutomationSettings(accountId)).success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
}
