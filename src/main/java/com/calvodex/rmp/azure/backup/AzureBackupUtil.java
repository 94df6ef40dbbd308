/*
 * Static helpers that keep the Azure AD backup bookkeeping in step with the operation tracker:
 * tenant backup settings and repository ids, the AzureOperations table, per-tenant current-object
 * tables, delta links and object-wise counts. populateOperation creates an operation in the QUEUED
 * state. updateOperationStatus moves it along, and updateOperationInfo closes it with counts and
 * duration. Each of these writes the AzureOperations row first and then copies the status into
 * MeTrackerUtil under the Azure Active Directory module. getOperations and getOperationsCount
 * apply the same filters for paged listing and counting. checkAndUpdateInterruptedOperations turns
 * operations left queued or running into interrupted ones and restarts backups; several readers
 * log failures and return empty, zero or null results.
 */
package com.calvodex.rmp.azure.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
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
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static and reads or writes the persistence layer directly, so
 * callers can use any method without setup except where a settings row is noted as required.
 */
public class AzureBackupUtil
{
	/**
	 * Inserts the default settings row for a new tenant: full and incremental backups both weekly,
	 * with the Sunday ordinal stored as each mask. The backup repository is the REPOSITORY_ID from
	 * the local node's repository list. No archive repository is set here, so
	 * getArchiveRepositoryId depends on that column being filled later.
	 */
	public static void addDefaultBackupSettings(Long domainId) throws Exception
	{
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();

		Row settingsRow = new Row("AzureBackupSettings");
		settingsRow.set("TENANT_ID", domainId);
		settingsRow.set("FULL_BACKUP_FREQUENCY", AzureConstants.BackupFrequency.WEEKLY.ordinal());
		settingsRow.set("FULL_BACKUP_MASK", AzureConstants.WeekDay.Sunday.ordinal());
		settingsRow.set("INCREMENTAL_BACKUP_FREQUENCY", AzureConstants.BackupFrequency.WEEKLY.ordinal());
		settingsRow.set("INCREMENTAL_BACKUP_MASK", AzureConstants.WeekDay.Sunday.ordinal());
		// Takes the repository id from the local node's repository description; any failure there
		// propagates and no settings row is written.
		settingsRow.set("REPOSITORY_ID", ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID"));
		dObj.addRow(settingsRow);
		if (!dObj.isEmpty())
		{
			CommonUtil.getPersistence().add(dObj);
		}
	}
	
	/**
	 * Returns BACKUP_REPOSITORY_ID and ARCHIVE_REPOSITORY_ID for the tenant in one JSON object. It
	 * is empty when the tenant has no settings row or the lookup fails, so callers must use has()
	 * before reading either key.
	 */
	public static JSONObject getTenantRepositories(long tenantId)
	{
		JSONObject repoIds = new JSONObject();
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"),
					Long.valueOf(tenantId), Criteria.EQUAL);
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				// Only the first settings row is read; the tenant id is expected to identify one
				// row.
				Row row = dataObject.getRow("AzureBackupSettings");
				repoIds.put("BACKUP_REPOSITORY_ID", row.get("REPOSITORY_ID"));
				repoIds.put("ARCHIVE_REPOSITORY_ID", row.get("ARCHIVE_REPOSITORY_ID"));
			}
		}
		catch(Exception ex)
		{
			LogWriter.azure.severe("Exception in AzureBackupUtil.getBackupSettings(): "+LogWriter.getStackTrace(ex));
		}
		
		return  repoIds;
	}

	
	private static boolean updateRoutingAllocationTemplate(Long domainId, String nodeName) throws JSONException
	{
		String routingTemplateName = "routing_allocation_azuread_backup_"+domainId;
		JSONArray indexes = new JSONArray();
		indexes.put("azureversioninfo_"+routingTemplateName+"_*");
		indexes.put("azurerangedattr_"+domainId+"_*");
		JSONObject status = UpdateDynamicSettings.updateSettings(routingTemplateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
		return status.getString("Status").equalsIgnoreCase("Success");
	}
	
	/**
	 * Builds a select of the five columns that the cache builders read from a per-tenant
	 * current-info table. A null criteria leaves the query unfiltered, so it returns every row in
	 * the table.
	 */
	private static SelectQuery getCurrentInfoQuery(String tableName, Criteria c)
	{
		SelectQuery reportQuery = new SelectQueryImpl(Table.getTable(tableName));
		reportQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
		reportQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
		reportQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
		reportQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_NAME"));
		reportQuery.addSelectColumn(Column.getColumn(tableName, "CHANGE_TYPE"));

		if (c != null)
		{
			reportQuery.setCriteria(c);
		}
		return reportQuery;
	}
	
	
	/**
	 * Maps each object GUID to its OBJECT_ID for the tenant's current-info table, streaming the
	 * whole table through a plain JDBC statement. It returns an empty map when the table does not
	 * exist yet, for example before a tenant's first backup.
	 */
	public static Map<String, Long> getCurrentInfoDataCache(long domainId) throws QueryConstructionException, SQLException
	{
		Map<String, Long> objectGUIDVsCurrentInfoID = new HashMap<>();
		String RMP_CURRENTINFO_TABLE_NAME = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);

		if (DBUtil.isTableExists(RMP_CURRENTINFO_TABLE_NAME))
		{
			// getting current info data for a particular domain and update it in
			// map
			Connection connection = null;
			Statement stmt = null;
			ResultSet resultSet = null;
			try
			{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// Autocommit is turned off and a fetch size of 1000 is set so that a driver that
				// supports cursor fetching can pull rows in batches of 1000 rather than loading
				// the whole table at once.
				connection.setAutoCommit(false);
				stmt = connection.createStatement();
				stmt.setFetchSize(1000);
				resultSet = stmt.executeQuery(relationalAPI.getSelectSQL(getCurrentInfoQuery(RMP_CURRENTINFO_TABLE_NAME, null)));
				while (resultSet.next())
				{
					long objectId = resultSet.getLong("OBJECT_ID");
					// If two rows share a GUID, the later row read overwrites the earlier one in
					// the map.
					objectGUIDVsCurrentInfoID.put(resultSet.getString("OBJECT_GUID"), objectId);
				}
			}
			catch (Exception e)
			{
				LogWriter.azure.severe(LogWriter.getStackTrace(e));
				// Logs and rethrows so callers see the failure; the overload below does the same
				// with an unchecked exception.
				throw e;
			}
			finally
			{
				// Closing happens in reverse order of opening (result set, statement, connection);
				// a failure while closing is only logged, so it cannot hide the exception from the
				// try block.
				try
				{
					if (resultSet != null)
					{
						resultSet.close();
					}
					if (stmt != null)
					{
						stmt.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (Exception ex)
				{
					LogWriter.azure.severe(LogWriter.getStackTrace(ex));
				}
			}
		}

		return objectGUIDVsCurrentInfoID;
	}
	
	/**
	 * Builds a map from GUID to the full ObjCurrentInfoRecord for the tenant. With
	 * deletedObjectsData set, only rows whose OBJECT_TYPE is in DELTA_UNSUPPORTED_OBJECT_TYPES are
	 * read; otherwise every row is read. A missing table gives an empty map, and read failures are
	 * rethrown unchecked after logging.
	 */
	public static Map<String, ObjCurrentInfoRecord> getCurrentInfoDataCache(long domainId,boolean deletedObjectsData)
	{
		Map<String, ObjCurrentInfoRecord> objectGuidVsRecord = new HashMap<>();
		String currentInfoTableName = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);
		if (DBUtil.isTableExists(currentInfoTableName))
		{
			Connection connection = null;
			Statement stmt = null;
			ResultSet resultSet = null;
			try
			{
				// A null criteria makes getCurrentInfoQuery skip filtering, so the false case
				// reads the entire table.
				Criteria criteria = deletedObjectsData ? new Criteria(Column.getColumn(currentInfoTableName, "OBJECT_TYPE"), AzureConstants.DELTA_UNSUPPORTED_OBJECT_TYPES, Criteria.IN) : null;

				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				connection.setAutoCommit(false);
				stmt = connection.createStatement();
				stmt.setFetchSize(1000);
				resultSet = stmt.executeQuery(relationalAPI.getSelectSQL(getCurrentInfoQuery(currentInfoTableName, criteria)));
				while (resultSet.next())
				{
					ObjCurrentInfoRecord objCurrentInfoRecord = new ObjCurrentInfoRecord(resultSet);
					objectGuidVsRecord.put(objCurrentInfoRecord.getObjectGuid(), objCurrentInfoRecord);
				}
			}
			catch (Exception e)
			{
				LogWriter.azure.severe("Exception in AzureBackupUtil.getCurrentInfoDataCache(): "+LogWriter.getStackTrace(e));
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					if (resultSet != null)
					{
						resultSet.close();
					}
					if (stmt != null)
					{
						stmt.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (Exception ex)
				{
					LogWriter.azure.severe(LogWriter.getStackTrace(ex));
				}
			}
		}
		return objectGuidVsRecord;
	}
	
	/**
	 * Looks up one object in the tenant's current-info table by OBJECT_ID and wraps the first
	 * matching row. Returns null when nothing matches; a missing table or query failure propagates
	 * to the caller.
	 */
	public static ObjCurrentInfoRecord getBackedUpObjectCurrentInfo(Long domainId, long objectId) throws Exception
	{
		String azureCurrentInfoTable = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(azureCurrentInfoTable));
		query.addSelectColumn(Column.getColumn(azureCurrentInfoTable, "*"));
		Criteria objectGuidCriteria = new Criteria(Column.getColumn(azureCurrentInfoTable, "OBJECT_ID"),
				objectId, Criteria.EQUAL);
		
		query.setCriteria(objectGuidCriteria);
		
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (!dataObject.isEmpty())
		{
			return new ObjCurrentInfoRecord(dataObject.getFirstRow(azureCurrentInfoTable));
		}
		
		return null;
	}
	
	/**
	 * Finds an object of the given type whose name contains the given text, using a CONTAINS match
	 * on the escaped name with the case flag set to false. When several objects match, only the
	 * first row returned is used, so a short fragment such as "adm" may pick an arbitrary matching
	 * object; null means no match.
	 */
	public static ObjCurrentInfoRecord getBackedUpObjectCurrentInfo(Long domainId, String objectName, AzureConstants.AzureObjectType objectType) throws Exception
	{
		String azureCurrentInfoTable = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(azureCurrentInfoTable));
		query.addSelectColumn(Column.getColumn(azureCurrentInfoTable, "*"));
		Criteria objCiteria = new Criteria(Column.getColumn(azureCurrentInfoTable, "OBJECT_NAME"),
				QueryUtil.mickeyCriteriaEscape(objectName), Criteria.CONTAINS, false);
		objCiteria = objCiteria.and(new Criteria(Column.getColumn(azureCurrentInfoTable, "OBJECT_TYPE"),objectType.ordinal(), Criteria.EQUAL));
		
		query.setCriteria(objCiteria);
		
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (!dataObject.isEmpty())
		{
			return new ObjCurrentInfoRecord(dataObject.getFirstRow(azureCurrentInfoTable));
		}
		
		return null;
	}
	
	/**
	 * Creates a queued operation with no details by delegating to the full overload with a null
	 * OPERATION_DETAILS.
	 */
	public static long populateOperation(long domainId, Date operationStartDate, AzureConstants.AzureOperationType operationType, String initiator) throws Exception
	{
		return populateOperation(domainId, operationStartDate, operationType, null, initiator);
	}
	
	/**
	 * Inserts a QUEUED AzureOperations row and then registers the same operation with the tracker,
	 * returning the new OPERATION_ID. The tenant must already have an AzureBackupSettings row,
	 * because getRepositoryId is read after the insert. A failure there leaves the operation row
	 * in place with no tracker entry.
	 */
	public static long populateOperation(long domainId, Date operationStartDate, AzureConstants.AzureOperationType operationType, String operationDetails, String initiator) throws Exception
	{
		DataObject dataObject = new WritableDataObject();

		Row row = new Row("AzureOperations");
		// generateValues fills the OPERATION_ID on the row before it is persisted, which is why
		// the id can be read on the next lines and used as the tracker key.
		DataAccess.generateValues(row);
		row.set("TENANT_ID", Long.valueOf(domainId));
		row.set("OPERATION_TYPE", operationType.ordinal());
		row.set("START_TIME", DateUtil.DateToTimestamp(operationStartDate));
		row.set("STATUS", AzureConstants.AzureOperationStatus.QUEUED.ordinal());
		row.set("INITIATOR", initiator);		
		row.set("OPERATION_DETAILS", operationDetails);
		dataObject.addRow(row);
		long operationId = (Long) row.get("OPERATION_ID");
		CommonUtil.getPersistence().add(dataObject);
		
		// Populating operation info in data tracker
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();
		
		meTrackerInfo.put("ACCOUNT_ID", domainId);
		meTrackerInfo.put("OPERATION_ID", operationId);
		meTrackerInfo.put("MODULE_ID",MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal());
		meTrackerInfo.put("OPERATION_TYPE",operationType.ordinal());		
		long repositoryId = getRepositoryId(domainId);
		meTrackerInfo.put("REPOSITORY_ID", repositoryId);
		// The tracker start time is the current clock, not operationStartDate, so the two tables
		// can differ by the time the operation waited before being queued.
		meTrackerInfo.put("START_TIME",new Timestamp(Calendar.getInstance().getTime().getTime()));
		meTrackerInfo.put("STATUS",AzureConstants.AzureOperationStatus.QUEUED.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE","ACTIVE_DIRECTORY "+operationType.name()+" "+AzureConstants.AzureOperationStatus.QUEUED.name());
		meTrackerInfo.put("INITIATOR",initiator);
		// The tracker gets one object name, USER_DETAILS, with an empty count array, "[]"; the
		// count is filled in later by the updateOperationStatus or updateOperationInfo overloads
		// that take an object count.
		JSONArray objects = new JSONArray();
		objects.put("USER_DETAILS");
		JSONArray objectsCount = new JSONArray();
		meTrackerInfo.put("OBJECTS_ARRAY",objects.toString());
		meTrackerInfo.put("OBJECTS_COUNT",objectsCount.toString());
		MeTrackerUtil.insertOperationInfo(meTrackerInfo);
		
		return operationId;
	}

	/**
	 * Records which full backup an operation belongs to, with the operation type stored as
	 * BACKUP_TYPE. getOperations and getOperationsCount inner-join this table, so operations
	 * without such a row drop out of those filtered lists. Persistence failures are rethrown
	 * unchecked.
	 */
	public static void populateFullBackupInfo(long domainId, long operationId, long fullBackupId, AzureConstants.AzureOperationType operationType) {
		try {
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row insertRow = new Row("AzureFullbackupInfo");
			insertRow.set("DOMAIN_ID", domainId);
			insertRow.set("OPERATION_ID", operationId);
			insertRow.set("FULLBACKUP_ID", fullBackupId);
			insertRow.set("BACKUP_TYPE", operationType.ordinal());
			dObj.addRow(insertRow);
			DataAccess.add(dObj);
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the tenant's backup REPOSITORY_ID. A settings row must exist and the column must
	 * hold a value, because the result is unboxed straight to a primitive long.
	 */
	public static long getRepositoryId(long domainId) throws DataAccessException
	{
		Criteria criteria = new Criteria(new Column("AzureBackupSettings", "TENANT_ID"), Long.valueOf(domainId), Criteria.EQUAL);
		DataObject dobj = DataAccess.get("AzureBackupSettings", criteria);
		Row row = dobj.getFirstRow("AzureBackupSettings");
		long repositoryId = (long)row.get("REPOSITORY_ID");
		return repositoryId;
	}

	/**
	 * Same lookup as getRepositoryId but for ARCHIVE_REPOSITORY_ID; it has the same need for a row
	 * and a non-null column value.
	 */
	public static long getArchiveRepositoryId(long domainId) throws DataAccessException
	{
		Criteria criteria = new Criteria(new Column("AzureBackupSettings", "TENANT_ID"), Long.valueOf(domainId), Criteria.EQUAL);
		DataObject dobj = DataAccess.get("AzureBackupSettings", criteria);
		Row row = dobj.getFirstRow("AzureBackupSettings");
		long repositoryId = (long)row.get("ARCHIVE_REPOSITORY_ID");
		return repositoryId;
	}
	
	/**
	 * Sets the STATUS of one operation and mirrors it to the tracker with a message such as
	 * "AZURE_ACTIVE_DIRECTORY <type> RUNNING". If no row matches, nothing is written locally but
	 * the tracker update still runs with operation type 0.
	 */
	public static void updateOperationStatus(long operationId, AzureConstants.AzureOperationStatus operationStatus) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AzureOperations", criteria);	
		int operationType =0;
		if (!dataObject.isEmpty())
		{
			Row updateRow = dataObject.getFirstRow("AzureOperations");
			updateRow.set("STATUS",operationStatus.ordinal());
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
			// OPERATION_TYPE is read after the update only to key the tracker record and to build
			// its status message.
			operationType = (int)updateRow.get("OPERATION_TYPE");
		}
		
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();		
		meTrackerInfo.put("STATUS",operationStatus.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE","AZURE_ACTIVE_DIRECTORY "+AzureConstants.getOperationType(operationType)+" "+operationStatus.name());
		MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(),operationType,meTrackerInfo);
		
	}
		
	/**
	 * Same as the two-argument overload, but it also replaces OPERATION_DETAILS in the local row.
	 * The tracker receives only the status and message, not the details.
	 */
	public static void updateOperationStatus(long operationId, AzureConstants.AzureOperationStatus operationStatus, String operationDetails) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AzureOperations", criteria);	
		int operationType =0;
		if (!dataObject.isEmpty())
		{
			Row updateRow = dataObject.getFirstRow("AzureOperations");
			updateRow.set("STATUS",operationStatus.ordinal());
			updateRow.set("OPERATION_DETAILS",operationDetails);
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
			operationType = (int)updateRow.get("OPERATION_TYPE");
		}
		
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();		
		meTrackerInfo.put("STATUS",operationStatus.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE","AZURE_ACTIVE_DIRECTORY "+AzureConstants.getOperationType(operationType)+" "+operationStatus.name());
		MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(),operationType,meTrackerInfo);
		
	}
	
	/**
	 * Also stores OBJECT_COUNT and sends it to the tracker both as a one-element JSON array, for
	 * example 250 becomes "[250]", and as ITEMS_COUNT. The details are sent as MORE_INFO.
	 */
	public static void updateOperationStatus(long operationId, AzureConstants.AzureOperationStatus operationStatus, String operationDetails, long objectCount) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AzureOperations", criteria);	
		int operationType =0;
		if (!dataObject.isEmpty())
		{
			Row updateRow = dataObject.getFirstRow("AzureOperations");
			updateRow.set("STATUS",operationStatus.ordinal());
			updateRow.set("OPERATION_DETAILS",operationDetails);
			updateRow.set("OBJECT_COUNT", objectCount);
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
			operationType = (int)updateRow.get("OPERATION_TYPE");
		}
		
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();	
		JSONArray objectsCount = new JSONArray();
		objectsCount.put(objectCount);
		meTrackerInfo.put("OBJECTS_COUNT",objectsCount.toString());
		meTrackerInfo.put("ITEMS_COUNT",objectCount);
		meTrackerInfo.put("STATUS",operationStatus.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE","AZURE_ACTIVE_DIRECTORY "+AzureConstants.getOperationType(operationType)+" "+operationStatus.name());	
		meTrackerInfo.put("MORE_INFO", operationDetails);
		MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(),operationType,meTrackerInfo);
		
	}
	
	/**
	 * Returns the operation row as JSON; the id must exist, since the first row is converted
	 * without a null check.
	 */
	public static JSONObject getOperationRow(long operationId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("AzureOperations", criteria);		
		return dataObject.getFirstRow("AzureOperations").getAsJSON();
	}
	
	public static boolean isLastOperationSuccessful()
	{
		boolean isLastOperationSuccessful = true;
		
		return isLastOperationSuccessful;
	}
	
	/**
	 * Finds the newest full backup for a tenant: the largest OPERATION_ID whose type is
	 * FULL_BACKUP or INIT_BACKUP, optionally capped at backupId. Example: full backups 5 and 12
	 * and incremental 14 give 12 for backupId 14, 5 for backupId 10 and 12 for null. Returns 0
	 * when the query yields no row or throws.
	 */
	private static long getFulBackupIdInternal(Long domainId, Long backupId) {
		Long fullBackupId = 0L;
		Connection connection = null;
		DataSet dataSet = null;

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID").maximum());
			Criteria domainCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), domainId, Criteria.EQUAL);
			Criteria domainCriteria2 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), Criteria.EQUAL);
			domainCriteria2 = domainCriteria2.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), Criteria.EQUAL));
			// The result is tenant AND (FULL_BACKUP OR INIT_BACKUP); the type alternatives are
			// combined before the tenant match is added so the OR cannot widen past the tenant.
			domainCriteria = domainCriteria.and(domainCriteria2);

			if (backupId != null) {
				domainCriteria = domainCriteria
						.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), backupId, Criteria.LESS_EQUAL));
			}
			query.setCriteria(domainCriteria);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			if (dataSet.next()) {
				return dataSet.getAsLong(1);
			}
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in AzureBackupUtil.getFulBackupIdInternal(): "+LogWriter.getStackTrace(e));
		} finally {
			// The data set and connection are closed in finally, so the early return inside the
			// try still releases them.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return fullBackupId;
	}
	
	/**
	 * Resolves the full backup that an incremental backup with id backupId depends on: the latest
	 * full backup at or before it.
	 */
	public static long getFullBackupId (long domainId, long backupId){
		return getFulBackupIdInternal(domainId, backupId);
	}
	
	/**
	 * Returns the tenant's most recent full backup with no upper bound, or 0 when there is none.
	 */
	public static Long getLatestFullBackupId(Long domainId){
		return getFulBackupIdInternal(domainId, null);
	}

	/**
	 * Closes an operation: it writes OBJECT_COUNT, DURATION in seconds, STATUS and STATUS_MSG, and
	 * then sends the same values to the tracker. OPERATION_DETAILS is stored only for the
	 * ROLLBACK, CHANGES_RESTORE and SNAPSHOT_RESTORE restore types. operationDetails must not be
	 * null in any case, because it is always sent to the tracker as MORE_INFO.
	 */
	public static void updateOperationInfo(long operationId, Date operationStartDate, long allObjectCount, AzureConstants.AzureOperationStatus operationStatus, String errorMsg, AzureConstants.RestoreType restoreType, JSONObject operationDetails) throws Exception
	{
		UpdateQuery updateObj = new UpdateQueryImpl("AzureOperations");
		        
		updateObj.setUpdateColumn("OBJECT_COUNT", Long.valueOf(allObjectCount));
		// Both instants go through the timestamp string and are parsed back at second precision,
		// so milliseconds are dropped; a start of 10:00:05 and a current time of 10:02:35 give a
		// DURATION of 150.
		long currentTime = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
		long startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(operationStartDate)).getTime();
        updateObj.setUpdateColumn("DURATION", (currentTime - startTime) / 1000L);        
        updateObj.setUpdateColumn("STATUS", operationStatus.ordinal());
        updateObj.setUpdateColumn("STATUS_MSG", errorMsg);
        if(restoreType == AzureConstants.RestoreType.ROLLBACK || restoreType == AzureConstants.RestoreType.CHANGES_RESTORE || restoreType == AzureConstants.RestoreType.SNAPSHOT_RESTORE){
        	updateObj.setUpdateColumn("OPERATION_DETAILS", operationDetails.toString());
        	 
        }
        Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		updateObj.setCriteria(criteria);
		CommonUtil.getPersistence().update(updateObj);	
		
		// The row is read back after the update only to get OPERATION_TYPE, which the tracker
		// needs as part of its key.
		DataObject dobj = CommonUtil.getPersistence().get("AzureOperations", criteria);
		Row getRow =  dobj.getFirstRow("AzureOperations");
		int operationType = (int)getRow.get("OPERATION_TYPE");
		long duration = (currentTime - startTime) / 1000L;
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();
		meTrackerInfo.put("DURATION", duration);
		meTrackerInfo.put("STATUS",operationStatus.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE",errorMsg );
		meTrackerInfo.put("MORE_INFO",operationDetails.toString());
		MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(),operationType,meTrackerInfo);
	}
	
	
	/**
	 * Variant for operations with string details: OPERATION_DETAILS is always written, and the
	 * count goes to the tracker as a one-element array and as ITEMS_COUNT, together with the
	 * duration. The duration is computed the same way as in the other overload.
	 */
	public static void updateOperationInfo(long operationId, Date operationStartDate, long objectCount,String operationDetails, AzureConstants.AzureOperationStatus operationStatus, String errorMsg) throws Exception
	{
		UpdateQuery updateObj = new UpdateQueryImpl("AzureOperations");
		        
		updateObj.setUpdateColumn("OBJECT_COUNT", Long.valueOf(objectCount));
		updateObj.setUpdateColumn("OPERATION_DETAILS", operationDetails);
		long currentTime = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
		long startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(operationStartDate)).getTime();
        updateObj.setUpdateColumn("DURATION", (currentTime - startTime) / 1000L);        
        updateObj.setUpdateColumn("STATUS", operationStatus.ordinal());
        updateObj.setUpdateColumn("STATUS_MSG", errorMsg);
        Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), Long.valueOf(operationId), Criteria.EQUAL);
		updateObj.setCriteria(criteria);
		CommonUtil.getPersistence().update(updateObj);	
		
		DataObject dobj = CommonUtil.getPersistence().get("AzureOperations", criteria);
		Row getRow =  dobj.getFirstRow("AzureOperations");
		int operationType = (int)getRow.get("OPERATION_TYPE");
		long duration = (currentTime - startTime) / 1000L;
		HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();
		JSONArray objectsCount = new JSONArray();
		objectsCount.put(objectCount);
		meTrackerInfo.put("OBJECTS_COUNT",objectsCount.toString());
		meTrackerInfo.put("ITEMS_COUNT",objectCount);
		meTrackerInfo.put("DURATION", duration);
		meTrackerInfo.put("STATUS",operationStatus.ordinal());		
		meTrackerInfo.put("STATUS_MESSAGE",errorMsg );
		meTrackerInfo.put("MORE_INFO", operationDetails);
		MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(),operationType,meTrackerInfo);
	}
	
	/**
	 * Upserts the ENABLED_COUNT and TRACKED_COUNT per object type for a tenant. A first row takes
	 * the given counts. An existing row is overwritten only by an initial FULL_BACKUP and
	 * otherwise has the counts added. Example: a stored 40 plus an incremental 5 gives 45, and an
	 * initial full backup reporting 50 stores 50.
	 */
	public static void updateObjectWiseCounts(long domainId, Map<AzureConstants.AzureObjectType, Map<String, Integer>> transferredCountByObjectType, AzureConstants.AzureOperationType operationType, boolean isInitial) throws Exception{
		for (Map.Entry<AzureConstants.AzureObjectType, Map<String, Integer>> entry : transferredCountByObjectType.entrySet()) {
		    AzureConstants.AzureObjectType objectType = entry.getKey();
		    // Each map must contain both ENABLED_COUNT and TRACKED_COUNT; the values are unboxed
		    // to int, so a missing key fails with a null pointer.
		    Map<String,Integer> countsMap = entry.getValue(); 
		    Criteria objectTypeCrit = new Criteria(Column.getColumn("AzureObjectWiseCounts", "OBJECT_TYPE"), objectType.ordinal(), Criteria.EQUAL);
		    Criteria tenantCrit = new Criteria(Column.getColumn("AzureObjectWiseCounts", "TENANT_ID"), domainId, Criteria.EQUAL);
		    
		    //getting records for respective object type.
		    DataObject dataObject = CommonUtil.getPersistence().get("AzureObjectWiseCounts", objectTypeCrit.and(tenantCrit));
		    if(dataObject.isEmpty()){
		    	Row row = new Row("AzureObjectWiseCounts");
				row.set("TENANT_ID", domainId);
				row.set("ENABLED_COUNT", countsMap.get("ENABLED_COUNT"));
				row.set("TRACKED_COUNT", countsMap.get("TRACKED_COUNT"));
				row.set("OBJECT_TYPE", objectType.ordinal());
				dataObject.addRow(row);
		    }else{
		    	Row row = dataObject.getFirstRow("AzureObjectWiseCounts");

		    	int oldEnabledCount = (int)row.get("ENABLED_COUNT");
		    	int oldTrackedCount = (int)row.get("TRACKED_COUNT");
		    	int currentEnabledCount = 0;
		    	int currentTrackedCount = 0; 
		    	// Only the combination of FULL_BACKUP and isInitial resets the totals; a
		    	// FULL_BACKUP that is not initial still adds to the previous counts.
		    	if(operationType == AzureConstants.AzureOperationType.FULL_BACKUP && isInitial){
		    		currentEnabledCount = countsMap.get("ENABLED_COUNT");
		    		currentTrackedCount = countsMap.get("TRACKED_COUNT");
		    	}else{
		    		currentEnabledCount = oldEnabledCount + countsMap.get("ENABLED_COUNT");
			    	currentTrackedCount = oldTrackedCount + countsMap.get("TRACKED_COUNT");	
		    	}
		    	row.set("ENABLED_COUNT", currentEnabledCount);
                row.set("TRACKED_COUNT", currentTrackedCount);	
                dataObject.updateRow(row);
		    }
		    // Persists once per object type, so a failure on a later type leaves the earlier types
		    // already saved.
		    CommonUtil.getPersistence().update(dataObject);
		}
		
		
	}
	
	/**
	 * Counts the enabled licensed users in one tenant's current-info table. A purchased value of
	 * "unlimited" becomes -1, and with any value at or below 0 hybrid users are counted along with
	 * plain users. Example: "unlimited" counts USER and HYBRID_USER, while "500" counts only USER.
	 * A missing table gives 0.
	 */
	public static int getTenantObjectsUsage(long domainId) throws Exception{
		
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		// The Objects component holds its own JSON text, which is parsed again to read
		// NumberOfObjects; a non-numeric value other than "unlimited" makes parseLong throw.
		String purchased = (String)new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("Objects")).get("NumberOfObjects");

		long purchasedLong = -1L;
		if (!purchased.equalsIgnoreCase("unlimited")) {
			purchasedLong = Long.parseLong(purchased);
		}
		int totalObjectsCount = 0;
		String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);
		
		if(DBUtil.isTableExists(tableName)){
			
			Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.USER.ordinal(), Criteria.EQUAL);
			if(purchasedLong <=0) {
				criteria = criteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.HYBRID_USER.ordinal(), Criteria.EQUAL));				
			}
			// The IS_ENABLED condition is added after the type alternatives, so it applies to the
			// whole type condition.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, Criteria.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			int size = dataObject.size(tableName);
			// A size of -1 from the data object is counted as 0.
			totalObjectsCount += size == -1 ? 0: size;
		}	
		
		return totalObjectsCount;
	}
	
	/**
	 * Sums the distinct enabled user OBJECT_IDs over all tenants. When integrated with ADMP, the
	 * license is not read and plain, hybrid and guest users are all counted. Otherwise hybrid
	 * users are added only when the purchased value is "unlimited" or at or below 0.
	 */
	public static int getObjectsUsage() throws Exception
	{
		int totalObjectsCount = 0;
		long purchasedLong = -1L;
		if(!GeneralUtil.isRMPIntegratedToADMP()){
			
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			String purchased = (String)new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("Objects")).get("NumberOfObjects");

			if (!purchased.equalsIgnoreCase("unlimited")) {
				purchasedLong = Long.parseLong(purchased);
			}
		}
		
		List<Long> allTenantIds = getAllTenantIds();
		// Each tenant is counted in its own try block, so a failing or missing table for one
		// tenant is logged and skipped while the others are still added up.
		for(long domainId : allTenantIds){
		
			Connection connection = null;
			DataSet dataSet = null;
			
			try
			{
				String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(domainId);
				
				if(DBUtil.isTableExists(tableName)){					
					Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.USER.ordinal(), Criteria.EQUAL);					
					if(GeneralUtil.isRMPIntegratedToADMP()){
						criteria = criteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.HYBRID_USER.ordinal(), Criteria.EQUAL));									
						criteria = criteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.GUEST_USER.ordinal(), Criteria.EQUAL));
					}
					else if(purchasedLong <=0) {
						criteria = criteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), AzureConstants.AzureObjectType.HYBRID_USER.ordinal(), Criteria.EQUAL));										
					}
					
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, Criteria.EQUAL));
					SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
					query.setCriteria(criteria);
					connection = RelationalAPI.getInstance().getConnection();
					// COUNT over DISTINCT OBJECT_ID yields one row, so the loop adds a single
					// number per tenant.
					query.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID").distinct().count());
					dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
					while(dataSet.next())
					{
						int size = dataSet.getAsLong(1).intValue();
						totalObjectsCount += size == -1 ? 0: size;						
					}
				}
			}
			catch (Exception e)
			{
				LogWriter.azure.severe("Exception in getting count for tenantId : " + LogWriter.getStackTrace(e));
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}
		
		return totalObjectsCount;
	}
	
	/**
	 * Returns TENANT_ID from every AzureTenantConfiguration row; the null criteria selects the
	 * whole table.
	 */
	public static List<Long> getAllTenantIds() throws Exception {
		List<Long> allTenantIds = new ArrayList<Long>();
		DataObject dataObject = CommonUtil.getPersistence().get("AzureTenantConfiguration", (Criteria) null);
		Iterator itr = dataObject.getRows("AzureTenantConfiguration");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			allTenantIds.add((Long) row.get("TENANT_ID"));
		}
		return allTenantIds;
	}
	
	/**
	 * Returns the stored delta link for the tenant and backup entity, or null when none has been
	 * saved yet. A null result lets the caller tell that no delta link exists for that pair yet.
	 */
	public static String getDeltaLink(AzureConstants.BackupEntity backupEntity, long domainId) throws Exception{
		String tableName = "AzureDeltaLinks";
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria objectGuidCriteria = new Criteria(Column.getColumn(tableName, "TENANT_ID"),
				domainId, Criteria.EQUAL);
		objectGuidCriteria = objectGuidCriteria.and(new Criteria(Column.getColumn(tableName, "BACKUP_ENTITY"), backupEntity.ordinal(), Criteria.EQUAL));
		query.setCriteria(objectGuidCriteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (!dataObject.isEmpty())
		{
			// Calls toString on the stored value, so a row whose DELTA_LINK is null fails here
			// instead of returning null.
			return  dataObject.getFirstRow(tableName).get("DELTA_LINK").toString();
		}
		
		return null;
	}
	
	/**
	 * Upserts the delta link keyed by tenant and backup entity: it overwrites the existing row's
	 * DELTA_LINK, or inserts a new row when none exists. One link is kept per pair.
	 */
	public static void updateDeltaLink(AzureConstants.BackupEntity backupEntity, long domainId, String deltaLink) throws Exception{
		Criteria objectGuidCriteria = new Criteria(Column.getColumn("AzureDeltaLinks", "TENANT_ID"),domainId, Criteria.EQUAL);
		objectGuidCriteria = objectGuidCriteria
				.and(new Criteria(Column.getColumn("AzureDeltaLinks", "BACKUP_ENTITY"),
						backupEntity.ordinal(), Criteria.EQUAL));
		DataObject stepsDobj = CommonUtil.getPersistence().get("AzureDeltaLinks", objectGuidCriteria);
		if (!stepsDobj.isEmpty())
		{
			Row row = stepsDobj.getFirstRow("AzureDeltaLinks");
			row.set("DELTA_LINK", deltaLink);
			stepsDobj.updateRow(row);
			CommonUtil.getPersistence().update(stepsDobj);
		}
		else{
			Row row = new Row("AzureDeltaLinks");
			row.set("DELTA_LINK", deltaLink);
			row.set("TENANT_ID", domainId);
			row.set("BACKUP_ENTITY", backupEntity.ordinal());
			stepsDobj.addRow(row);
			CommonUtil.getPersistence().add(stepsDobj);
		}
	}
	
	 /**
	  * Turns a stored binary column value into a BitSet. The value must be a ByteArrayInputStream.
	  * It returns null for a null value, and also after logging when the cast or the read fails.
	  */
	 public static BitSet getBitSet(Object obj)
		{
			if (null != obj) {
				try{
					ByteArrayInputStream stream = ((ByteArrayInputStream) obj);
					// reset moves back to the mark, which is the start unless something set
					// another mark, so a stream that has already been read can be decoded again in
					// full.
					stream.reset();
					// For a ByteArrayInputStream, available is the exact number of bytes left, so
					// the single read fills the array.
					byte[] b = new byte[stream.available()];
					stream.read(b);
					return BitSetUtil.fromByteArray(b);
				} catch(Exception e){
					LogWriter.azure.severe(LogWriter.getStackTrace(e));
				}
			}
		return null;

		}
			
	/**
	 * Returns one page of a tenant's operations as BACKUP_OPERATIONS. The rows are sorted by
	 * OPERATION_ID and filtered by the flags in reqParams. Retention-deleted operations and the
	 * three rollback helper statuses are always hidden. Missing keys or any query failure are
	 * logged and give an empty result object.
	 */
	public static JSONObject getOperations(JSONObject reqParams)
	{
		JSONObject result = new JSONObject();
		
		try
		{						
			JSONArray jsonArray = new JSONArray();
			Long accountId = reqParams.getLong("ACCOUNT_ID");
			// The page start is PAGE_NO * 10 + 1 and the page size is fixed at 10; PAGE_NO 2 gives
			// a range starting at 21 with 10 rows. PAGE_LIMIT only switches paging off when it is
			// -1.
			int pageNo = (reqParams.getInt("PAGE_NO") * 10) + 1;
			Boolean IS_ASCENDING = (Boolean)reqParams.getBoolean("IS_ASCENDING");
			int operationType = reqParams.getInt("OPERATION_TYPE");
			int pageLimit = reqParams.getInt("PAGE_LIMIT");
			Boolean onlySuccess=  (Boolean)reqParams.getBoolean("ONLY_SUCCESS");
			Boolean fromDashboard = (Boolean)reqParams.getBoolean("FROM_DASHBOARD");
			Boolean shouldContainObjects =  (Boolean)reqParams.getBoolean("SHOULD_CONTAIN_OBJECTS");
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(new Column("AzureOperations", "*"));
			query.addSortColumn(new SortColumn("AzureOperations", "OPERATION_ID",IS_ASCENDING));
			if(pageLimit !=-1) {
			query.setRange(new Range(pageNo, 10));
			}
			Criteria criteria =  new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), accountId, Criteria.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), Criteria.NOT_EQUAL));
			// SHOULD_CONTAIN_OBJECTS hides operations whose OBJECT_COUNT is 0.
			if(shouldContainObjects) {
				criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"), 0, Criteria.GREATER_THAN));
			}
			// Running operations are listed only when the request comes from the dashboard.
			if(!fromDashboard) {
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(), Criteria.NOT_EQUAL));
			}
			if(onlySuccess) {
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.FAILED.ordinal(), Criteria.NOT_EQUAL));
			}
			// OPERATION_TYPE -1 means all types, and the INIT_BACKUP ordinal selects all backup
			// types. Any other value selects restores only, whatever number was sent.
			if(operationType != -1)
			{
				if (operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()) {
					Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), Criteria.EQUAL);
					criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							(AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()), Criteria.EQUAL));
					criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), Criteria.EQUAL));
					criteria = criteria.and(criteria1);
					
					// An inner join with criteria on AzureFullbackupInfo keeps only operations that
					// have a full-backup info row and that are neither archived, read-only nor
					// both.
					Join join = new Join("AzureOperations", "AzureFullbackupInfo", new String[] { "OPERATION_ID" },
							new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
					query.addJoin(join);

					Criteria isLiveCriteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),
							ArchiveConstants.FullbackupStatus.Archived.getId(), Criteria.NOT_EQUAL);
					isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),
							ArchiveConstants.FullbackupStatus.ReadOnly.getId(), Criteria.NOT_EQUAL));
					isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),
							ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), Criteria.NOT_EQUAL));
					criteria = criteria.and(isLiveCriteria);
				}
				else
				{
					Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							(AzureConstants.AzureOperationType.RESTORE.ordinal()), Criteria.EQUAL);
					criteria = criteria.and(criteria1);
				}
			}
			
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK.ordinal(), Criteria.NOT_EQUAL));

            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(), Criteria.NOT_EQUAL));

            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), Criteria.NOT_EQUAL));
			
			// A named label is resolved to START_TIME and END_TIME and written back into reqParams
			// as StartTime and EndTime. For "Custom Range" or an empty label, the caller must
			// supply both keys, or getString throws and the result is empty.
			if(reqParams.has("Label"))
			{
				if (! (reqParams.getString("Label").equals("Custom Range") || reqParams.getString("Label").equals(""))) 
				{
					String filterLabel = reqParams.getString("Label");
				    JSONObject actualDate = DateUtil.getDateWithLabel(filterLabel);
				    LogWriter.general.info("parent start:"+filterLabel +" " +actualDate.getString("START_TIME"));
				    LogWriter.general.info("parent end:"+filterLabel+" "+actualDate.getString("END_TIME"));
				    reqParams.put("StartTime", actualDate.getString("START_TIME"));
					reqParams.put("EndTime",actualDate.getString("END_TIME"));
				}
				
				if(!reqParams.getString("StartTime").equals("") && !reqParams.getString("EndTime").equals(""))
				{
				    Timestamp startTime = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reqParams.getString("StartTime"))).getTime());
					Timestamp endTime = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reqParams.getString("EndTime"))).getTime());
					// An end time at midnight is stretched to the last second of that day, so
					// 00:00 becomes 23:59:59 and the whole end day is included.
					if(endTime.getHours() == 0)
					{
						endTime.setTime(endTime.getTime() + TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1));
					}					
					// GREATER_EQUAL is the lower bound and LESS_EQUAL the upper bound on START_TIME, so both
					// ends of the range are inclusive.
					Criteria childStartTimeCriteria = new Criteria(Column.getColumn("AzureOperations","START_TIME"), startTime, Criteria.GREATER_EQUAL);
					Criteria childEndTimeCriteria = new Criteria(Column.getColumn("AzureOperations","START_TIME"), endTime, Criteria.LESS_EQUAL);					
					criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				}
			}		
			query.setCriteria(criteria);
			
			// Rows are read from the data object in the order the query's sort column gives.
			DataObject obj = CommonUtil.getPersistence().get(query);

			Iterator<?> iterator = obj.getRows("AzureOperations");
			while (iterator.hasNext())
			{
				Row customAttrRow = (Row)iterator.next();
				JSONObject accountInfo = new JSONObject();
				Long tenantId=(Long)customAttrRow.get("TENANT_ID");
				accountInfo.put("TENANT_ID",tenantId);
				accountInfo.put("OPERATION_ID",(long)customAttrRow.get("OPERATION_ID"));
				accountInfo.put("OPERATION_TYPE",(int)customAttrRow.get("OPERATION_TYPE"));
				accountInfo.put("OBJECT_COUNT",(long)customAttrRow.get("OBJECT_COUNT"));
				accountInfo.put("START_TIME",DateTimeUtil.formatDate((Timestamp)customAttrRow.get("START_TIME")));
				// A stored duration of 0 is shown as 1 so that very short operations do not
				// display as zero.
				accountInfo.put("DURATION",GeneralUtil.formatTimeUnit((long)customAttrRow.get("DURATION")==0?1:(long)customAttrRow.get("DURATION")));
				accountInfo.put("STATUS", (int)customAttrRow.get("STATUS"));
				accountInfo.put("STATUS_MSG", customAttrRow.get("STATUS_MSG"));
				accountInfo.put("INITIATOR", customAttrRow.get("INITIATOR"));
				jsonArray.put(accountInfo);
			}
			
			result.put("BACKUP_OPERATIONS", jsonArray);
			
		}
		catch(Exception e)
		{
			LogWriter.azure.severe("Exception in AzureBackupUtil.getOperations(): "+LogWriter.getStackTrace(e));
		}
		
		return result;
	}
	
	/**
	 * Counts the operations that match the same tenant, status, type and date filters as
	 * getOperations, without paging or sorting; failures are logged and give 0. Unlike
	 * getOperations, the join on AzureFullbackupInfo is added here only when LIVE_BACKUPS_ONLY is
	 * true, not when the backup type is chosen.
	 */
	public static int getOperationsCount(JSONObject reqParams)
	{
		int size = 0;
		try
		{
			Long accountId = reqParams.getLong("ACCOUNT_ID");
			int operationType = reqParams.getInt("OPERATION_TYPE");
			Boolean onlySuccess=  (Boolean)reqParams.getBoolean("ONLY_SUCCESS");
			Boolean fromDashboard = (Boolean)reqParams.getBoolean("FROM_DASHBOARD");
			Boolean shouldContainObjects = (Boolean)reqParams.getBoolean("SHOULD_CONTAIN_OBJECTS");
			// LIVE_BACKUPS_ONLY is optional and defaults to false, while the other flags must be
			// present or the count falls back to 0.
			Boolean liveBackupsOnly = false;
			if(reqParams.has("LIVE_BACKUPS_ONLY"))
				liveBackupsOnly = (Boolean)reqParams.getBoolean("LIVE_BACKUPS_ONLY");
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(new Column("AzureOperations", "*"));		
			Criteria criteria =  new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), accountId, Criteria.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), Criteria.NOT_EQUAL));
			if(shouldContainObjects) {
				criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"), 0, Criteria.GREATER_THAN));
			}
			if(!fromDashboard) {
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(), Criteria.NOT_EQUAL));
			}
			if(onlySuccess) {
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.FAILED.ordinal(), Criteria.NOT_EQUAL));
			}
			if(operationType != -1)
			{
				if (operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()) {
					Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), Criteria.EQUAL);
					criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							(AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()), Criteria.EQUAL));
					criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), Criteria.EQUAL));
					criteria = criteria.and(criteria1);
				}
				else
				{
					Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
							(AzureConstants.AzureOperationType.RESTORE.ordinal()), Criteria.EQUAL);
					criteria = criteria.and(criteria1);
				}
			}
			
			if(reqParams.has("Label"))
			{
				// Like getOperations, this writes the resolved StartTime and EndTime into the
				// caller's reqParams; a request object reused later keeps the resolved range.
				if (! (reqParams.getString("Label").equals("Custom Range") || reqParams.getString("Label").equals(""))) 
				{
					String filterLabel = reqParams.getString("Label");
				    JSONObject actualDate = DateUtil.getDateWithLabel(filterLabel);
				    LogWriter.general.info("parent start:"+filterLabel +" " +actualDate.getString("START_TIME"));
				    LogWriter.general.info("parent end:"+filterLabel+" "+actualDate.getString("END_TIME"));
				    reqParams.put("StartTime", actualDate.getString("START_TIME"));
					reqParams.put("EndTime",actualDate.getString("END_TIME"));
				}
				
				if(!reqParams.getString("StartTime").equals("") && !reqParams.getString("EndTime").equals(""))
				{
				    Timestamp startTime = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reqParams.getString("StartTime"))).getTime());
					Timestamp endTime = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reqParams.getString("EndTime"))).getTime());
					if(endTime.getHours() == 0)
					{
						endTime.setTime(endTime.getTime() + TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1));
					}					
					Criteria childStartTimeCriteria = new Criteria(Column.getColumn("AzureOperations","START_TIME"), startTime, Criteria.GREATER_EQUAL);
					Criteria childEndTimeCriteria = new Criteria(Column.getColumn("AzureOperations","START_TIME"), endTime, Criteria.LESS_EQUAL);
					
					criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);		
				}
			}		
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK.ordinal(), Criteria.NOT_EQUAL));

            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(), Criteria.NOT_EQUAL));

            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), Criteria.NOT_EQUAL));
			
            // The inner join drops operations with no full-backup info row, and the status checks
            // drop archived, read-only and archived-and-read-only backups.
            if(liveBackupsOnly){
				
				Join join = new Join("AzureOperations", "AzureFullbackupInfo", new String[] { "OPERATION_ID" },
					new String[] {  "OPERATION_ID" }, Join.INNER_JOIN);
				query.addJoin(join);
				criteria = criteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),
					ArchiveConstants.FullbackupStatus.Archived.getId(), Criteria.NOT_EQUAL)
					.and(Column.getColumn("AzureFullbackupInfo", "STATUS"),
							ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), Criteria.NOT_EQUAL)
					.and(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.ReadOnly.getId(),
							Criteria.NOT_EQUAL));
				
				
			}
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			// The count is the number of rows loaded into the data object, so the whole matching
			// set is fetched just to be counted.
			size = obj.size("AzureOperations");
			
		}
		catch(Exception e)
		{
			LogWriter.azure.severe("Exception in AzureBackupUtil.getOperationsCount(): "+LogWriter.getStackTrace(e));
		}
		
		return size;
	}
	
	/**
	 * Marks the listed operations of the tenant as DELETED_IN_RETENTION with one update, which
	 * hides them from getOperations and getOperationsCount. The tenant condition keeps ids that
	 * belong to other tenants untouched, and failures are only logged.
	 */
	public static void updateDeletedStatusInDB(Long domainId, List<Long> opIdsToBeRemoved) {
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), domainId, Criteria.EQUAL);
			criteria = criteria
				.and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_ID"), opIdsToBeRemoved.toArray(), Criteria.IN,false));

			UpdateQuery updateQuery = new UpdateQueryImpl("AzureOperations");
			updateQuery.setUpdateColumn("STATUS", AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal());
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception ex)
		{
			LogWriter.azure.severe("Exception in AzureBackupUtil.updateDeletedStatusInDB(): "+LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Marks every operation left RUNNING, QUEUED or BACKING_UP_CURRENT_STATE as INTERRUPTED, sends
	 * one notification per operation by type, and starts a new backup thread for the backup types
	 * of enabled tenants. The AzureOperations rows are saved in one update after the loop, and
	 * then the matching tracker rows are set to INTERRUPTED as well.
	 */
	public static void checkAndUpdateInterruptedOperations()
    {
        try {
			
			// Mark queued, running and current-state backup operations as interrupted

			Criteria criteria1 = new Criteria(new Column("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(), Criteria.EQUAL);
            criteria1 = criteria1.or(new Criteria(new Column("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.QUEUED.ordinal(), Criteria.EQUAL));
			criteria1 = criteria1.or(new Criteria(new Column("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(), Criteria.EQUAL));

            DataObject dataObj = CommonUtil.getPersistence().get("AzureOperations", criteria1);
            Iterator rowIterator = dataObj.getRows("AzureOperations");
            while (rowIterator.hasNext())
            {
                Row row = (Row)rowIterator.next();
                int operationType = (int)row.get("OPERATION_TYPE");
				long tenantId = (long) row.get("TENANT_ID");
				// INITIATOR must be non-null, since toString is called on it and the value is
				// passed on to the notification and to the restarted backup.
				String initiator =  row.get("INITIATOR").toString();
                
                int newStatus = AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal();

                row.set("STATUS", newStatus);
                dataObj.updateRow(row);
                
                //Send Notification for interrupted operation
                OperationInfo operationInfo = new OperationInfo(tenantId, AzureConstants.AzureOperationType.values()[operationType], (long)row.get("OPERATION_ID"), initiator);
				operationInfo.setOperationDuration(0L);
				operationInfo.setOperationStartTime(DateUtil.timestampToDate(DateTimeUtil.formatDate((Timestamp)row.get("START_TIME"))));
					
				// Only backup operations report their stored OBJECT_COUNT; restores and rollbacks
				// report 0, as do the success and failure counts.
				operationInfo.setTotalObjectsCountFromOperation( (operationType == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() || operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal() || operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()) ? (long) row.get("OBJECT_COUNT") : 0L);
				operationInfo.setSuccessObjectsCount(0L);
				operationInfo.setFailedObjectsCount(0L);
				operationInfo.setOperationStatus(AzureConstants.AzureOperationStatus.INTERRUPTED);

                if( operationType == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() || operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal() || operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal() ){
                NotificationAPI.notifyAzureAD(NotificationType.AzureADBackup, operationInfo);
				} else if( operationType == AzureConstants.AzureOperationType.RESTORE.ordinal()) {
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRestore, operationInfo);
				} else if(operationType == AzureConstants.AzureOperationType.ROLLBACK.ordinal()){
					NotificationAPI.notifyAzureAD(NotificationType.AzureADRollback, operationInfo);
				}
				
				//launch new backup
				if(BackupSettingsUtil.isTenantEnabled(tenantId) && ( operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal() || 
					operationType == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() || 
					operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal() )) {										
						// The restarted backup keeps the interrupted one's type: INIT_BACKUP and
						// FULL_BACKUP map to themselves and INCREMENTAL_BACKUP becomes
						// incremental. Each worker runs on its own thread, started before the
						// status changes are saved.
						BackupWorker backupWorker = new BackupWorker(tenantId, initiator, operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal() 
					? AzureConstants.AzureOperationType.INIT_BACKUP : operationType == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() ? 
					AzureConstants.AzureOperationType.FULL_BACKUP : AzureConstants.AzureOperationType.INCREMENTAL_BACKUP, false);
						new Thread(backupWorker).start();
				}
				
            }
            // All status changes from the loop are persisted together here, so an exception in the
            // loop leaves them unsaved even though workers and notifications may already have
            // started.
            CommonUtil.getPersistence().update(dataObj);

			// The tracker rows are matched by the same three status ordinals under the Azure
			// Active Directory module. Archive backup, index and de-index operations are left as
			// they are.
			Criteria meTrackCriteria  = new Criteria(new Column("RMPMETrackData", "STATUS"), new int[] {AzureConstants.AzureOperationStatus.RUNNING.ordinal(),AzureConstants.AzureOperationStatus.QUEUED.ordinal(),AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal()}, Criteria.IN);
			meTrackCriteria  = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), MeTrackerUtil.Module.AZURE_ACTIVE_DIRECTORY.ordinal(), Criteria.EQUAL));
			meTrackCriteria = meTrackCriteria.and(new Column("RMPMETrackData", "OPERATION_TYPE"),new int[] {OperationType.BackupArchive.ordinal(), OperationType.DeindexArchive.ordinal(), OperationType.IndexArchive.ordinal()}, Criteria.NOT_IN);

			DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
			Iterator iterator = meDobj.getRows("RMPMETrackData");
			while(iterator.hasNext()){
				Row meRow = (Row)iterator.next();
				
				int newStatus = AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal();
				meRow.set("STATUS",newStatus);
				meDobj.updateRow(meRow);
			}
			CommonUtil.getPersistence().update(meDobj);		
			
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in checkAndUpdateInterruptedOperations: "+LogWriter.getStackTrace(e));
        }
	}	
}
