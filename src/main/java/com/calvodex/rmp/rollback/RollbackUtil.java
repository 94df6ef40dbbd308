/*
 * Manages rollback operations for one directory domain. It creates a rollback record in
 * RMPOperationInfo and mirrors it to the tracker, then reads and updates that record's status,
 * counts and JSON DATA. It also builds the criteria and nested queries that find backed-up object
 * versions inside the chosen backups. getDataCount moves a new operation to ReadyToRollback or
 * NoObjectsFound, and getRollbackInfo later marks ready operations whose first backup is older
 * than the oldest kept backup. prepareRollbackData and getObjectsToRollback group consecutive
 * result rows by object GUID, so rows for one object must arrive together. Most methods catch
 * exceptions, log them to the recovery log, and return null, a partial result or the operation id.
 */
package com.calvodex.rmp.rollback;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUpdater;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.clientSync.RunningOperationSync;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.restore.Search;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.workflow.WorkflowManager;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class RollbackUtil
{
	/**
	 * Bit 30 of an int: 1 << 30 = 1073741824, the highest single bit that still gives a positive
	 * int value.
	 */
	public static final int WORKFLOW_FLAG = 1 << 30;

	/**
	 * Builds the OperationInfo before the try, so the operation id is returned even when
	 * persisting or tracking fails. The steps run in order: insert the RMPOperationInfo row,
	 * register with RunningOperationSync, then insert the tracker entry. A failure at any step
	 * skips the steps after it.
	 */
	public static long createOperationInfoEntity(long domainId, Date rollbackTo, String initiator)
	{
		OperationInfo rollbackInfo = new OperationInfo(domainId, OperationType.Rollback, initiator, StatusId.InitiatingBackup.value, -1L);
		try
		{
			DataObject dobj = new WritableDataObject();
			JSONObject jsonObject = new JSONObject();
			// successCount starts at -1. updateOperationInfo treats -2 as "leave unchanged", so -1
			// stays until a real count is written. With org.json, putting a null value removes the
			// key, so changesCount is absent from the stored DATA until an update supplies it.
			jsonObject.put("rollbackTo", DateUtil.DateToTimestamp(rollbackTo));
			jsonObject.put("successCount", -1);
			jsonObject.put("changesCount", (Object) null);

			rollbackInfo.data = jsonObject;
			rollbackInfo.status = OperationStatus.UnStarted;

			// Enum fields are stored as ordinals, so reordering the OperationType or
			// OperationStatus constants would change the meaning of rows already stored.
			Row newRow = new Row("RMPOperationInfo");
			newRow.set("DOMAIN_ID", rollbackInfo.domainId);
			newRow.set("OPERATION_ID", rollbackInfo.operationId);
			newRow.set("OPERATION_TYPE", rollbackInfo.operationType.ordinal());
			newRow.set("COUNTS", rollbackInfo.count);
			newRow.set("START_TIME", rollbackInfo.startTimeToTimestamp());
			newRow.set("TIME_TAKEN", rollbackInfo.timeTaken);
			newRow.set("STATUS", rollbackInfo.status.ordinal());
			newRow.set("STATUS_ID", Long.valueOf(rollbackInfo.statusId));
			newRow.set("INITIATOR", rollbackInfo.initiator);
			newRow.set("DATA", rollbackInfo.data.toString());

			dobj.addRow(newRow);
			CommonUtil.getPersistence().add(dobj);
			RunningOperationSync.add(rollbackInfo);
			
			HashMap<String, Object> operInfo = new HashMap<>();
			operInfo.put("ACCOUNT_ID", rollbackInfo.domainId);
			operInfo.put("OPERATION_ID", rollbackInfo.operationId);
			operInfo.put("MODULE_ID", MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal());
			operInfo.put("OPERATION_TYPE", rollbackInfo.operationType.ordinal());
			// The tracker entry needs the repository id of this domain's backup repository, which
			// is looked up here rather than taken from OperationInfo.
			long repositoryId = BackupUpdater.getRepositoryId(rollbackInfo.domainId);
			operInfo.put("REPOSITORY_ID", repositoryId);
			// The tracker's START_TIME is a fresh "now" timestamp, taken separately from the
			// START_TIME written to the operation row above.
			operInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
			operInfo.put("STATUS", rollbackInfo.status.ordinal());
			operInfo.put("STATUS_ID", rollbackInfo.statusId);
			operInfo.put("STATUS_MESSAGE", "ACTIVE_DIRECTORY " + rollbackInfo.operationType.name() + " " + rollbackInfo.status.name());
			operInfo.put("INITIATOR", rollbackInfo.initiator);
			
			// OBJECTS_ARRAY is stored as the string ["USER_DETAILS"] and OBJECTS_COUNT as the
			// empty array string [].
			JSONArray obj1 = new JSONArray();
			obj1.put("USER_DETAILS");
			
			JSONArray obj2 = new JSONArray();
			
			operInfo.put("OBJECTS_ARRAY", obj1.toString());
			operInfo.put("OBJECTS_COUNT", obj2.toString());
			MeTrackerUtil.insertOperationInfo(operInfo);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.CreateOperationInfoEntity %s %s", Long.valueOf(domainId), e));
		}
		return rollbackInfo.operationId;
	}

	/**
	 * Narrows the default rollback criteria to a single operation: OPERATION_TYPE is Rollback,
	 * DOMAIN_ID matches and OPERATION_ID matches, all combined with AND.
	 */
	public static Criteria getRollbackInfoCriteria(long domain, long operation)
	{
		Criteria criteria = getDefaultRollbackInfoCriteria();
		criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domain, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operation, QueryConstants.EQUAL));
		return criteria;
	}

	/**
	 * Matches every RMPOperationInfo row whose OPERATION_TYPE equals the ordinal of Rollback. It
	 * is the base that getRollbackInfoCriteria extends.
	 */
	public static Criteria getDefaultRollbackInfoCriteria()
	{
		Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Rollback.ordinal(), QueryConstants.EQUAL);
		return criteria;
	}

	/**
	 * Returns a list with one inner list per rollback, newest START_TIME first. Inner positions
	 * are: 0 domain, 1 operation id, 2 start time, 3 rollbackTo, 4 STATUS, 5 COUNTS, 6
	 * successCount, 7 changesCount or null, 8 initiator and 9 status id. On an exception it
	 * returns whatever rows were added before the failure.
	 */
	public static Object getRollbackInfo(Criteria criteria, int page, int pageSize)
	{
		ArrayList rollbackInfo = new ArrayList();
		ArrayList InvalidInfos = new ArrayList();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			selectQuery.setCriteria(criteria);
			// This is an inner join, so a rollback without a RMPWorkflowDetails row is not listed
			// at all. The workflow row is needed below to read the backup list.
			Join workFlowJoin = new Join("RMPOperationInfo", "RMPWorkflowDetails", new String[] {"OPERATION_ID"}, new String[] {"OPERATION_ID"}, Join.INNER_JOIN);

			
			selectQuery.addJoin(workFlowJoin);
			Column column = Column.getColumn("RMPOperationInfo", "*");
			selectQuery.addSelectColumn(column);
			selectQuery.addSelectColumn(Column.getColumn("RMPWorkflowDetails", "*"));
			selectQuery.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));

			
			DataObject result = CommonUtil.getPersistence().get(selectQuery);
			Iterator opInfoRows = result.getRows("RMPOperationInfo");
			while (opInfoRows.hasNext())
			{
				ArrayList info = new ArrayList();
				Row row = (Row)opInfoRows.next();
				JSONObject jsonObject = new JSONObject(row.get("DATA").toString());
				
				info.add(row.get("DOMAIN_ID"));
				info.add(row.get("OPERATION_ID"));
				info.add(DateUtil.getUtcDate((Timestamp)row.get("START_TIME")));
				// Timestamp.valueOf needs the stored rollbackTo string in the JDBC escape form
				// yyyy-mm-dd hh:mm:ss[.f...]. Any other form throws and ends the whole listing.
				info.add(DateUtil.getUtcDate(Timestamp.valueOf(jsonObject.get("rollbackTo").toString())));
				long statusID = Long.parseLong(row.get("STATUS_ID").toString());

				info.add(row.get("STATUS"));
				info.add(row.get("COUNTS"));
				info.add(jsonObject.get("successCount"));
				// The key is missing while no changes have been stored, for example right after
				// createOperationInfoEntity. In that case position 7 holds null.
				if (jsonObject.has("changesCount"))
				{
					info.add(jsonObject.getJSONArray("changesCount"));
				}
				else
				{
					info.add(null);
				}
				info.add(row.get("INITIATOR")); 
				
				
				// Only operations waiting in ReadyToRollback are checked against backup retention.
				// Rows in any other status report their stored STATUS_ID unchanged.
				if (statusID == StatusId.ReadyToRollback.value)
				{
					long domainID = Long.parseLong(row.get("DOMAIN_ID").toString());

					long oldestBackUpID = Long.parseLong(BackupUtil.getBackupStat(Long.valueOf(domainID)).get("OLDEST_BACKUP_ID").toString());

					Row workFlowRow = result.getRow("RMPWorkflowDetails", new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), row.get("OPERATION_ID"), QueryConstants.EQUAL));

					// The workflow DATA holds a "backups" array, and only its element 0 is
					// compared. For example, with element 0 = 40 and an oldest kept backup of 45,
					// the row is reported as RollBackBackupDeleted, its count at position 5 is set
					// to 0, and its id is queued for the database update below.
					JSONArray dataArray = new JSONObject(workFlowRow.get("DATA").toString()).getJSONArray("backups");

					if (dataArray.getLong(0) < oldestBackUpID)
					{
						// This branch adds the status id as a String, while the other branches add
						// the raw column value.
						info.add(Long.toString(StatusId.RollBackBackupDeleted.value));
						InvalidInfos.add(row.get("OPERATION_ID"));
						info.set(5, Integer.valueOf(0));
					}
					else
					{
						info.add(row.get("STATUS_ID"));
					}
				}
				else
				{
					info.add(row.get("STATUS_ID"));
				}
				rollbackInfo.add(info);
			}
			// A single UPDATE with an IN list persists the new status and a zero COUNTS for every
			// stale operation found. Later calls then skip the retention check for these rows
			// because their status is no longer ReadyToRollback.
			if (InvalidInfos.size() > 0)
			{
				UpdateQuery upd = new UpdateQueryImpl("RMPOperationInfo");
				Criteria opeId = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), InvalidInfos.toArray(), QueryConstants.IN);
				upd.setUpdateColumn("STATUS_ID", StatusId.RollBackBackupDeleted.value);
				upd.setUpdateColumn("COUNTS", 0);
				upd.setCriteria(opeId);
				CommonUtil.getPersistence().update(upd);
			}
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.GetRollbackInfo %s %s", e, LogWriter.getStackTrace(e)));
		}
		return rollbackInfo;
	}

	/**
	 * Writes a success count while keeping the stored changesCount, because null changes leave
	 * that key untouched in the full overload.
	 */
	public static void updateOperationInfo(OperationInfo operationInfo, int successCount)
	{
		updateOperationInfo(operationInfo.domainId.longValue(), operationInfo.operationId.longValue(), operationInfo.count.intValue(), null, operationInfo.status.ordinal(), operationInfo.statusId, successCount, operationInfo.startTimeToTimestamp(), operationInfo.timeTaken.longValue());
	}

	/**
	 * Writes changes while keeping the stored successCount, because -2 is the "leave unchanged"
	 * value in the full overload.
	 */
	public static void updateOperationInfo(OperationInfo operationInfo, Object changes)
	{
		updateOperationInfo(operationInfo.domainId.longValue(), operationInfo.operationId.longValue(), operationInfo.count.intValue(), changes, operationInfo.status.ordinal(), operationInfo.statusId, -2, operationInfo.startTimeToTimestamp(), operationInfo.timeTaken.longValue());
	}

	/**
	 * Passes -2 for successCount and 0 for timeTaken. The full overload writes TIME_TAKEN from
	 * timeTaken every time, so this call stores 0 there.
	 */
	public static void updateOperationInfo(long domainId, long operationId, int counts, Object changes, int status, int statusID, String startTime)
	{
		updateOperationInfo(domainId, operationId, counts, changes, status, statusID, -2, startTime, 0L);
	}

	/**
	 * Changes only the status id: first in RunningOperationSync, then in the STATUS_ID column,
	 * then in the tracker. It does this with a read-modify-write of the operation row. Counts,
	 * DATA and times are not touched.
	 */
	public static void updateOperationInfoStatus(OperationInfo operationInfo)
	{
		RunningOperationSync.update(operationInfo);
		
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), operationInfo.domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			Row operationRow = dobj.getFirstRow("RMPOperationInfo");
			operationRow.set("STATUS_ID", Long.valueOf(operationInfo.statusId));
			dobj.updateRow(operationRow);
			CommonUtil.getPersistence().update(dobj);
			HashMap<String, Object> operInfo = new HashMap <> ();
			operInfo.put("STATUS_ID", operationInfo.statusId);
			
			MeTrackerUtil.updateOperationInfo(operationInfo.operationId, MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal(), operationInfo.operationType.ordinal(), operInfo);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.updateOperationInfoStatus %s", e));
		}
	}

	/**
	 * Reads the operation row, sets COUNTS, STATUS, STATUS_ID and TIME_TAKEN, and merges the DATA
	 * JSON so that keys not mentioned keep their values. It then writes the row back and pushes
	 * status, duration and success count to the tracker.
	 */
	public static void updateOperationInfo(long domainId, long operationId, int counts, Object changes, int status, long statusID, int successCount, String startTime, long timeTaken)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Long.valueOf(operationId), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

			Row operationRow = dobj.getFirstRow("RMPOperationInfo");
			// DATA must be stored as a string, because the value is cast to String before it is
			// parsed.
			JSONObject data = new JSONObject((String)operationRow.get("DATA"));
			operationRow.set("COUNTS", Integer.valueOf(counts));
			operationRow.set("STATUS", Integer.valueOf(status));
			operationRow.set("STATUS_ID", Long.valueOf(statusID));
			operationRow.set("TIME_TAKEN", Long.valueOf(timeTaken));
			if (changes != null)
			{
				data.put("changesCount", changes);
			}
			// -2 marks "no new success count". For example, updateOperationInfo(info, changes)
			// passes -2, so a successCount of -1 written at creation stays -1.
			if (successCount != -2)
			{
				data.put("successCount", successCount);
			}
			// START_TIME is rewritten only once the operation has left UnStarted, so the creation
			// time stays in place while it is still pending.
			if (status != OperationStatus.UnStarted.ordinal())
			{
				operationRow.set("START_TIME", startTime);
			}
			if ((status == OperationStatus.Completed.ordinal()) && (timeTaken != 0L))
			{
				operationRow.set("TIME_TAKEN", Long.valueOf(timeTaken));
			}

			operationRow.set("DATA", data.toString());
			dobj.updateRow(operationRow);
			CommonUtil.getPersistence().update(dobj);
			
			HashMap<String, Object> operInfo = new HashMap <> ();
			operInfo.put("STATUS", status);
			operInfo.put("STATUS_ID", statusID);
			operInfo.put("DURATION", timeTaken);
			operInfo.put("SUCCESS_COUNT", successCount);
			
			MeTrackerUtil.updateOperationInfo(operationId, MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal(), OperationType.Rollback.ordinal(), operInfo);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.UpdateOperationInfo %s", e));
		}
	}

	/**
	 * Builds the condition (bitVal AND changetyp) = 0, which keeps rows whose change type shares
	 * no bit with the filter mask. For example, with a mask of 3, a change type of 4 gives 4 AND 3
	 * = 0 and matches, while a change type of 5 gives 1 and is excluded. Returns null if building
	 * fails.
	 */
	public static Criteria getNotAllowedChangeTypeCriteria(SearchFilter sFilter, Column bitVal)
	{
		try
		{
			Column allowed = Column.createFunction("AND_OPERATOR", new Object[] { bitVal, sFilter.changetyp });
			allowed.setType(4);
			Criteria criteria = new Criteria(allowed, Integer.valueOf(0), QueryConstants.EQUAL);
	
			return criteria;
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.getChangeTypeCriteria %s", e));
		}
		return null;
	}

	/**
	 * Counts the objects that the rollback filter in obj would change, records the counts in the
	 * operation's DATA, and sets the status. The status becomes NoObjectsFound for zero objects
	 * and ReadyToRollback otherwise. The operation is then removed from RunningOperationSync and
	 * persisted.
	 */
	public static void getDataCount(long domainId, OperationInfo operationInfo, JSONObject obj)
	{
		Connection conn = null;
		DataSet ds = null;
		try
		{
			JSONObject data = new JSONObject();
			RelationalAPI.getInstance();
			SearchFilter sFilter = SearchFilter.parseRollbackFilter(obj);
			// Takes the latest backup id from the same request JSON that the filter was parsed
			// from. This must happen before the criteria below are built from the filter.
			sFilter.updateLatestBackupId(obj);
			long time = System.currentTimeMillis();
			Criteria backupOpIdCriteria = getOperationIdCriteria(sFilter);
			Criteria criteria = getRollbackSearchCriteria(sFilter);

			Column metaObjVal = Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID");
			Column objVal = Column.getColumn("RMPObjVerInfo_" + domainId, "OBJECT_GUID");

			
			Join OPER_JOIN = new Join(Table.getTable("RMPObjVerInfo_" + domainId), Table.getTable("RMPOperationInfo"), new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);

			
			Join LINK_JOIN = new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN);
			
			
			SelectQuery bUidQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			bUidQuery.addSelectColumn(metaObjVal);
			bUidQuery.addJoin(LINK_JOIN);
			bUidQuery.addJoin(OPER_JOIN);
			bUidQuery.setCriteria(backupOpIdCriteria.and(getNotAllowedChangeTypeCriteria(sFilter, Column.getColumn("RMPObjMetaVerInfo_" + sFilter.domain, "CHANGE_TYPE"))));

			
			SelectQuery filterQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			Column bIdMax = Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID", "MIN_BACKUPID").minimum();
			bIdMax.setType(4);
			bIdMax.setColumnAlias("min_backupid");
			ArrayList columnList = new ArrayList();
			columnList.add(bIdMax);
			columnList.add(objVal);
			filterQuery.addJoin(LINK_JOIN);
			filterQuery.addJoin(OPER_JOIN);
			if (sFilter.isAttrFilterEnabled)
			{
				Join ATTR_BACKUP_JOIN = new Join("RMPObjVerInfo_" + domainId, "RMPAttributesBackupInfo_" + domainId, new String[] {"OBJECT_GUID", "BACKUP_ID"}, new String[] {"OBJECT_GUID", "BACKUP_ID"}, Join.INNER_JOIN);

				
				filterQuery.addJoin(ATTR_BACKUP_JOIN);
			}
			filterQuery.addSelectColumns(columnList);
			Criteria guidCriteria = new Criteria(objVal, new DerivedColumn("OBJECT_GUID", bUidQuery), QueryConstants.NOT_IN);
			filterQuery.setCriteria(criteria.and(backupOpIdCriteria.and(guidCriteria)));
			filterQuery.addGroupByColumn(objVal);

			
			DerivedTable derivedTable = new DerivedTable("BACKUPIDFILTER", filterQuery);

			
			ArrayList derivedColumns = new ArrayList();
			derivedColumns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
			Column dColumn = Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE", "CHANGE_TYPE_COUNT").count();

			dColumn.setType(4);
			derivedColumns.add(dColumn);

			
			SelectQuery countQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			countQuery.addSelectColumns(derivedColumns);
			countQuery.addJoin(LINK_JOIN);
			countQuery.addJoin(new Join(Table.getTable("RMPObjVerInfo_" + domainId), derivedTable, new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "min_backupid" }, Join.INNER_JOIN));

			
			countQuery.addGroupByColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
			countQuery.setCriteria(criteria);
			
			
			// The per-change-type counts come from Search.getRollbackObjCount, and element 10 of
			// that array is read as the total number of objects.
			JSONArray changesCount = Search.getRollbackObjCount(sFilter);
			int objectsCount = 0;
			// A null at element 10 leaves the total at 0, which leads to NoObjectsFound.
			if (!changesCount.isNull(10))
			{
				objectsCount = changesCount.getInt(10);
			}

			LogWriter.recovery.info(String.format("RollbackDataManager.getDataCount time taken %d", Long.valueOf(System.currentTimeMillis() - time)));

			data.put("changesCount", changesCount);
			operationInfo.data = data;
			operationInfo.update(Integer.valueOf(objectsCount), objectsCount == 0 ? StatusId.NoObjectsFound.value : StatusId.ReadyToRollback.value);
			// The operation leaves the running list before its final state is written. If the
			// write below fails, the failure is only logged.
			RunningOperationSync.remove(operationInfo);
			// With zero objects it passes null, so the stored changesCount is left as it was. This
			// overload also passes -2, so successCount keeps its creation value of -1.
			updateOperationInfo(operationInfo, (objectsCount == 0) ? null : changesCount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.recovery.severe(String.format("RollbackDataManager.GetRollbackDataCount %s", e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
	}

	/**
	 * Selects the backup operations of the filter's domain. With no backups array it filters by
	 * the START_TIME range; with one id it uses equality; with several ids it passes the array. An
	 * empty array adds no further condition, so every backup of the domain matches.
	 */
	public static Criteria getOperationIdCriteria(SearchFilter sFilter)
	{
		Criteria criteria = null;
		try
		{
			criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), sFilter.domain, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Backup.ordinal()), QueryConstants.EQUAL);
			if (sFilter.backups == null)
			{
				// The range is given as (from, to), that is, the earlier bound first.
				criteria = criteria.and(Column.getColumn("RMPOperationInfo", "START_TIME"), new Object[] {DateUtil.DateToTimestamp(sFilter.from), DateUtil.DateToTimestamp(sFilter.to)}, 14);
			}
			else if (sFilter.backups.length > 1)
			{
				criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), sFilter.backups, 14);

			}
			else if (sFilter.backups.length == 1)
			{
				criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), sFilter.backups[0], QueryConstants.EQUAL);

			}
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getOperationIdCriteria %s", e));
		}
		return criteria;
	}

	/**
	 * Combines the search conditions on object versions. An object matches when (OBJECT_TYPE AND
	 * objectMask) > 0; for example, type 4 with mask 6 gives 4 and matches, while type 1 gives 0
	 * and does not. The attribute filter is applied next. An exact GUID takes precedence over a
	 * name. OU criteria are added only when isSelectedOuList is true, and null counts as false.
	 */
	public static Criteria getRollbackSearchCriteria(SearchFilter sFilter)
	{
		try
		{
			Column vObjType = Column.createFunction("AND_OPERATOR", new Object[] {Column.getColumn("RMPObjMetaVerInfo_" + sFilter.domain, "OBJECT_TYPE"),sFilter.objectMask});
			vObjType.setType(-5);
			Criteria criteria = new Criteria(vObjType, Integer.valueOf(0), QueryConstants.GREATER_THAN);
			criteria = SearchFilter.applyAttributeFilter(sFilter, criteria);
			if (sFilter.objId != null)
			{
				criteria = criteria.and(Column.getColumn("RMPObjVerInfo_" + sFilter.domain, "OBJECT_GUID"), sFilter.objId, QueryConstants.EQUAL);
			}
			else if ((sFilter.name != null) && (!sFilter.name.equals("")))
			{
				criteria = sFilter.GetNameCriteria(criteria);
			}
			if ((sFilter.isSelectedOuList != null) && sFilter.isSelectedOuList.booleanValue())
			{
				criteria = sFilter.getOUCriteria(criteria);
			}
			return criteria;
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getRollbackSearchCriteria %s", e));
		}
		return null;
	}

	/**
	 * Collects the backup ids from element 0 of each request entry. The result shown to the caller
	 * comes from formObjectData, fed with the object's current data from BackupRetriever.
	 */
	public static Object getRollbackChanges(Long domain, String objId, int objectType, JSONArray req, JSONArray attribs, boolean isDeleted)
	{
		try
		{
			ArrayList selectColumns = new ArrayList();
			String backupIds[] = new String[req.length()];
			for(int i=0; i < req.length(); i++)
			{
				JSONArray changes= req.getJSONArray(i);
				backupIds[i] = changes.get(0).toString();
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPObjVerInfo_" + domain));
			selectColumns.add(Column.getColumn("RMPObjVerInfo_" + domain, "CHANGE_DATA"));
			selectColumns.add(Column.getColumn("RMPObjVerInfo_" + domain, "LINKS_DATA"));
			selectColumns.add(Column.getColumn("RMPObjVerInfo_" + domain, "UNIQUE_ID"));
			selectQuery.addSelectColumns(selectColumns);
			selectQuery.addSortColumn(new SortColumn("RMPObjVerInfo_" + domain, "BACKUP_ID", true));

			
			Criteria backupIdList = new Criteria(Column.getColumn("RMPObjVerInfo_" + domain, "BACKUP_ID"), backupIds, QueryConstants.IN);
		    Criteria criteria = backupIdList.and(Column.getColumn("RMPObjVerInfo_" + domain, "OBJECT_GUID"), objId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			JSONObject currentData = BackupRetriever.getCurrentData(domain, objId);
			return formObjectData(domain, objId, currentData, req, isDeleted);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.GetRollbackChanges %s", e));
		}
		return null;
	}

	/**
	 * Returns [oldValues, newValues]. Each old entry is [changeId, value from that backup or "",
	 * req[0], req[1]], and each new entry is [changeId, current value or ""]. For changeId 17 the
	 * keys read are "o17" in the backup entity and "b17" in currentData. finalData is filled only
	 * after the loop, so an exception returns an empty array.
	 */
	public static Object formObjectData(long domainId, String objectGuid, JSONObject currentData, JSONArray requestData, boolean isDeleted)
	{
		JSONArray oldDataArray = new JSONArray();
		JSONArray newDataArray = new JSONArray();
		JSONArray finalData = new JSONArray();
		try
		{
			for (int i=0; i< requestData.length(); i++)
			{
				JSONArray req = requestData.getJSONArray(i);
				// One backup entity is fetched per request entry, using the backup id in element
				// 0. Element 2 of the entry lists the change ids whose values are reported.
				JSONObject res = Search.getBackupEntity(domainId, req.get(0).toString(), objectGuid, false);
				JSONObject row = res.getJSONObject("backupData");
				JSONArray modSubChange = req.getJSONArray(2);
				for(int j=0; j < modSubChange.length(); j++)
				{
					int changeId = modSubChange.getInt(j);
					String oValue = "o"+changeId;
					JSONArray oldData = new JSONArray();
					oldData.put(modSubChange.get(j));
				
					if (row.has(oValue))
					{
						if (changeId >= 4208 && changeId <= 4401)
						{
							GpoUtil.updateSIDPrivelegeRights(row, oValue, domainId);
						}
						else if (changeId == LdapAttribute.primaryGroup.ldapAttributeId)
						{
							// The stored value is looked up by RID. When a matching object with an
							// OBJECT_DN is found, it is replaced by the common name of that DN;
							// otherwise the raw value is kept.
							JSONObject grp = PrimaryGroupManager.getObjectDetailByRid(Long.toString(domainId), row.get(oValue).toString());
							if (grp != null && grp.has("OBJECT_DN"))
							{
								row.put(oValue, LdapUtil.getCommonName(grp.get("OBJECT_DN").toString()));
							}
						}
						else if (changeId == LdapAttribute.BitLocker.ldapAttributeId)
						{
							// The value is parsed as a json-simple object. When it carries
							// BACKUP_ID, it is replaced by BitLockerManager's result for that
							// backup and object, unless that result is null.
							org.json.simple.JSONObject json_obj = (org.json.simple.JSONObject) JSONValue.parse(row.get(oValue).toString());
							
							if (json_obj.containsKey("BACKUP_ID"))
							{
								String secretKey = BitLockerManager.getBitlockerKey(json_obj.get("BACKUP_ID").toString(), objectGuid, domainId);
								
								if (secretKey != null)
								{
									row.put(oValue, secretKey);
								}
							}
						}
						oldData.put(row.get(oValue));
					}
					else
					{
						oldData.put("");
					}
					// Every old entry carries the first two elements of its request entry, so each
					// value can be traced back to its backup.
					oldData.put(req.get(0));
					oldData.put(req.get(1));
					oldDataArray.put(oldData);
					
					// A deleted object has no current state, so newValues stays empty and only the
					// backup side is returned.
					if (!isDeleted)
					{
						JSONArray newData = new JSONArray();
						newData.put(modSubChange.get(j));
						String bValue = "b"+changeId;
						
						// currentData is changed in place. Later entries in this call, and the
						// caller's object, see the converted value and not the original.
						if (currentData.has(bValue))
						{
							if (changeId >= 4208 && changeId <= 4401)
							{
								GpoUtil.updateSIDPrivelegeRights(currentData, bValue, domainId);
							}
							else if (changeId == LdapAttribute.primaryGroup.ldapAttributeId)
							{
								JSONObject grp = PrimaryGroupManager.getObjectDetailByRid(Long.toString(domainId), currentData.get(bValue).toString());
								if (grp != null && grp.has("OBJECT_DN"))
								{
									currentData.put(bValue, LdapUtil.getCommonName(grp.get("OBJECT_DN").toString()));
								}
							}
							else if (changeId == LdapAttribute.BitLocker.ldapAttributeId)
							{
								org.json.simple.JSONObject json_obj = (org.json.simple.JSONObject) JSONValue.parse(currentData.get(bValue).toString());
								
								if (json_obj.containsKey("BACKUP_ID"))
								{
									String secretKey = BitLockerManager.getBitlockerKey(json_obj.get("BACKUP_ID").toString(), objectGuid, domainId);
									
									if (secretKey != null)
									{
										currentData.put(bValue, secretKey);
									}
								}
							}
							newData.put(currentData.get(bValue));
						}
						else
						{
							newData.put("");
						}
						newDataArray.put(newData);
					}
				}
				
			}
			finalData.put(oldDataArray);
			finalData.put(newDataArray);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.FormObjectData %s", e));
		}

		return finalData;
	}

	/**
	 * Rebuilds the SearchFilter from the workflow data stored for the operation, overrides page,
	 * pageSize and domain, and delegates to Search.getRollbackReview. The finally block logs the
	 * elapsed time and closes the connection on both success and failure. Returns null after an
	 * exception.
	 */
	public static JSONArray getReviewData(long domainId, long operationId, int pageNo, int pageSize)
	{
		Connection conn = null;
		DataSet ds = null;
		long time = System.currentTimeMillis();

		try
		{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			JSONObject data = new JSONObject(WorkflowManager.getData(operationId).toString());
			SearchFilter sFilter = SearchFilter.parseRollbackFilter(data);
			sFilter.page= pageNo;
			sFilter.pageSize = pageSize;
			sFilter.domain = domainId;
			
			return Search.getRollbackReview(sFilter);
			
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getReviewData %s", e));
		}
		finally
		{
			LogWriter.recovery.info(String.format("RollbackDataManager.getReviewData time taken %d", Long.valueOf(System.currentTimeMillis() - time)));
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return null;
	}

	/**
	 * Rebuilds the filter from the workflow data in the same way, sets the paging cursor lastObj,
	 * and passes the deselected objects and the partial selections to Search.rollbackRestoreData.
	 * The connection is closed and the timing logged in finally. Returns null after an exception.
	 */
	public static JSONArray getRollbackData(long domain,long operationId, int page, int pageSize, ArrayList deselectedObjects, JSONObject partialObj, String lastObj)
	{
		Connection conn = null;
		DataSet ds = null;
		long time = System.currentTimeMillis();

		try
		{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			JSONObject data = new JSONObject(WorkflowManager.getData(operationId).toString());
			SearchFilter sFilter = SearchFilter.parseRollbackFilter(data);
			sFilter.page= page;
			sFilter.pageSize = pageSize;
			sFilter.lastObj = lastObj;
			
			return Search.rollbackRestoreData(sFilter, deselectedObjects, partialObj);
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getRollbackData %s", e));
		}
		finally
		{
			LogWriter.recovery.info(String.format("RollbackDataManager.getRollbackData time taken %d", Long.valueOf(System.currentTimeMillis() - time)));
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return null;
	}

	/**
	 * Builds a query with three levels. operationIdQuery selects the backup ids; the paged query
	 * picks distinct object GUIDs, excluding any object with a disallowed change type; searchQuery
	 * returns one row per attribute backup for those GUIDs. Select positions are 1 row number, 2
	 * GUID, 3 name, 4 location, 5 type, 6 backup id, 7 change id, 8 attribute id and 9 change
	 * type. These are the DataSet indexes that the two grouping methods read.
	 */
	public static SelectQuery getSearchQuery(long domainId, int page, int pageSize, SearchFilter filter)
	{
		try
		{
			
			ArrayList columns = new ArrayList();
			SelectQuery operationIdQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			operationIdQuery.setCriteria(getOperationIdCriteria(filter));
			operationIdQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));
			
			SelectQuery objGuidQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			objGuidQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
			
			objGuidQuery.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN));

			if (filter.isAttrFilterEnabled)
			{
				Join ATTR_BACKUP_JOIN = new Join("RMPObjVerInfo_" + filter.domain, "RMPAttributesBackupInfo_" + filter.domain, new String[] {"OBJECT_GUID", "BACKUP_ID"}, new String[] {"OBJECT_GUID", "BACKUP_ID"}, Join.INNER_JOIN);

				
				objGuidQuery.addJoin(ATTR_BACKUP_JOIN);
			}

			
			// A null from getRollbackSearchCriteria throws here, and the catch then returns null
			// for the whole query.
			Criteria rcc = getRollbackSearchCriteria(filter);
			Criteria backupOpIdCriteria = rcc.and(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), new DerivedColumn("OPERATION_ID", operationIdQuery), QueryConstants.IN);

			Criteria changeTypecriteria = getNotAllowedChangeTypeCriteria(filter, Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
			
			
			// objGuidQuery at this point lists every GUID that has at least one change type
			// matching the not-allowed mask within the selected backups.
			objGuidQuery.setCriteria(backupOpIdCriteria.and(changeTypecriteria));
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));

			query.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
			query.setDistinct(true);
		
			// Paging counts distinct GUIDs, not attribute rows, so a page always holds whole
			// objects. Page 0 of size 50 starts at row 1, and page 2 starts at row 2*50+1 = 101.
			query.setRange(new Range((pageSize * page) + 1, pageSize));
			// NOT IN drops an object entirely as soon as any one of its versions in the range has
			// an excluded change type.
			query.setCriteria(backupOpIdCriteria.and(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", objGuidQuery), QueryConstants.NOT_IN));
			query.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN));

			if (filter.isAttrFilterEnabled)
			{
				Join ATTR_BACKUP_JOIN = new Join("RMPObjVerInfo_" + filter.domain, "RMPAttributesBackupInfo_" + filter.domain, new String[] {"OBJECT_GUID", "BACKUP_ID"}, new String[] {"OBJECT_GUID", "BACKUP_ID"}, Join.INNER_JOIN);

				
				query.addJoin(ATTR_BACKUP_JOIN);
			}

			query.addSortColumn(new SortColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), true));

			
			DerivedTable dt = new DerivedTable("PAGEDGUIDTABLE", query);
			// The variable is reused for a new query over the paged derived table. The exclusion
			// query built earlier is already embedded in the criteria of query, so nothing is
			// lost.
			objGuidQuery = new SelectQueryImpl(dt);

			objGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));
			Column rowcolume = Column.createFunction("ROW_NUMBER", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID") });

			rowcolume.setType(-5);
			columns.add(rowcolume);

			
			columns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
			columns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_NAME"));
			columns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_LOCATION"));
			columns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_TYPE"));
			columns.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID"));
			columns.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "CHANGE_ID"));
			columns.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "ATTRIB_ID"));
			columns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));

			
			SelectQuery searchQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			searchQuery.addSelectColumns(columns);
			searchQuery.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, Join.INNER_JOIN));

			
			searchQuery.addJoin(new Join(Table.getTable("RMPObjVerInfo_" + domainId), Table.getTable("RMPAttributesBackupInfo_" + domainId), new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "BACKUP_ID" }, Join.INNER_JOIN));

			
			// The outer rows are limited to the selected backups and to the GUIDs of the current
			// page. The type, name and OU criteria were already applied when the page of GUIDs was
			// chosen.
			Criteria Cri = new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID"), new DerivedColumn("OPERATION_ID", operationIdQuery), QueryConstants.IN);

			Cri = Cri.and(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", objGuidQuery), QueryConstants.IN);
			searchQuery.setCriteria(Cri);
			return searchQuery;
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.getSearchQuery %s %s", Long.valueOf(domainId), e));
		}
		return null;
	}

	/**
	 * Walks the rows in order and emits one entry per object: [name, location, type, GUID,
	 * changes, changeTypes, distinct attribute count]. Each change is [backupId, changeId,
	 * attributeIds, backupId]. Rows (g1,b10,a5), (g1,b10,a7), (g1,b12,a5) give [[10,c,[5,7],10]]
	 * with a count of 2, because a5 is already taken by b10. changeTypes holds one entry per
	 * backup, two here.
	 */
	public static JSONArray prepareRollbackData(DataSet ds, ArrayList<BitSet> attrFilter)
	{
		String objId = "";
		ArrayList privateAttr = null;
		ArrayList list = new ArrayList();
		JSONArray changeData = new JSONArray();
		JSONArray EntityData = new JSONArray();
		JSONArray RollbackData = new JSONArray();
		JSONArray changesData = new JSONArray();
		JSONArray tempList = new JSONArray();
		JSONArray uChangesType = new JSONArray();
		long id = 0L;
		long changeId = 0L;
		try
		{
			while (ds.next())
			{
				// the object type is a single bit; its bit position selects the attribute filter
				int index = (new Long(Math.round(Math.log(ds.getAsDecimal(5).intValue()) / Math.log(2.0)))).intValue();
				// For example, a type of 8 gives log(8)/log(2) = 3.0, so the method reads
				// attrFilter.get(3). A null entry means no attribute restriction for that type.
				privateAttr = null;
				if ((attrFilter != null) && (attrFilter.get(index) != null))
				{
					privateAttr = BitSetUtil.getSetBits(attrFilter.get(index));
				}
				if (objId.equalsIgnoreCase(ds.getAsString(2)))
				{
					// A new backup id closes the previous group, but only when that group kept at
					// least one attribute. The change type is recorded for each new backup whether
					// or not a group is emitted.
					if ((id != ds.getAsLong(6).longValue()) && (tempList.length() != 0))
					{
						changeData = new JSONArray();
						changeData.put(id);
						changeData.put(changeId);
						changeData.put(tempList);
						changeData.put(id);
						EntityData.put(changeData);
						tempList = new JSONArray();
						uChangesType.put(ChangeType.getMaxChangeTypeMaskValue((Integer) ds.getValue(9)));
					}
					else if (id != ds.getAsLong(6))
					{
						uChangesType.put(ChangeType.getMaxChangeTypeMaskValue((Integer) ds.getValue(9)));
					}
					id = ds.getAsLong(6);
					changeId = ds.getAsLong(7);
					// The list of attributes already taken spans all backups of the object. Each
					// attribute therefore appears only under the earliest backup in row order that
					// contains it.
					if (((privateAttr == null) || (privateAttr.contains(ds.getAsLong(8).intValue()))) && (!list.contains(ds.getAsLong(8).intValue())))
					{
						tempList.put(ds.getAsLong(8));
						list.add(Integer.valueOf(ds.getAsLong(8).intValue()));
					}
				}
				else
				{
					// A new GUID closes the previous object. The empty objId before the first row
					// is used to tell that nothing has been opened yet.
					if (!objId.equalsIgnoreCase(""))
					{
						if (tempList.length() != 0)
						{
							changeData = new JSONArray();
							changeData.put(id);
							changeData.put(changeId);
							changeData.put(tempList);
							changeData.put(id);
							EntityData.put(changeData);
						}
						changesData.put(EntityData);
						changesData.put(uChangesType);
						changesData.put(list.size());
						RollbackData.put(changesData);
					}
					EntityData = new JSONArray();
					changeData = new JSONArray();
					changesData = new JSONArray();
					tempList = new JSONArray();
					list = new ArrayList();
					uChangesType = new JSONArray();
					changesData.put(ds.getValue(3));
					changesData.put(ds.getValue(4));
					changesData.put(ds.getValue(5));
					changesData.put(ds.getValue(2));
					objId = ds.getAsString(2);
					id = ds.getAsLong(6);
					changeId = ds.getAsLong(7);
					// An object's first row also admits an attribute id above 199 when the type is
					// 128 and the filter includes 93. Later rows of the object are checked on the
					// branch above without this rule.
					if ((privateAttr == null) || (privateAttr.contains(ds.getAsLong(8).intValue())) || ((ds.getAsLong(5).intValue() == 128) && (privateAttr.contains(Integer.valueOf(93))) && (ds.getAsLong(8).intValue() > 199)))
					{
						tempList.put(ds.getAsLong(8));
						list.add(Integer.valueOf(ds.getAsLong(8).intValue()));
					}
					uChangesType.put(ChangeType.getMaxChangeTypeMaskValue((Integer) ds.getValue(9)));
				}
			}
			// The loop emits an object only when the next one starts, so the last object is closed
			// here. An empty DataSet leaves objId empty and returns [].
			if (!objId.equalsIgnoreCase(""))
			{
				if (tempList.length() != 0)
				{
					changeData = new JSONArray();
					changeData.put(id);
					changeData.put(changeId);
					changeData.put(tempList);
					changeData.put(id);
					EntityData.put(changeData);
				}
				changesData.put(EntityData);
				changesData.put(uChangesType);
				changesData.put(list.size());
				RollbackData.put(changesData);
			}
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.PrepareRollbackData %s", e));
		}
		return RollbackData;
	}

	/**
	 * Emits [GUID, type, {"backupId:changeId": [attributeIds]}] for each selected object, for
	 * example {"10:1":[5,7]}. A partialObj entry for a GUID replaces the type-based attrFilter.
	 * Both deselectedObjects and partialObj must be non-null, while a null DataSet returns an
	 * empty array.
	 */
	public static JSONArray getObjectsToRollback(DataSet ds, ArrayList deselectedObjects, JSONObject partialObj, ArrayList<BitSet> attrFilter)
	{
		String objId = "";
		ArrayList privateAttr = null;
		ArrayList list = new ArrayList();
		JSONArray backupDeatils = new JSONArray();
		JSONArray backup = new JSONArray();
		JSONObject b = new JSONObject();
		JSONArray blist = new JSONArray();
		long id = 0L;
		long changeId = 0L;
		try
		{
			if (ds == null)
			{
				return backupDeatils;
			}
			while (ds.next())
			{
				String id1 = ds.getAsString(2);
				Object objType = ds.getValue(5);
				long bid = ds.getAsLong(6);
				long chngId = ds.getAsLong(7);
				Integer attribId = ds.getAsLong(8).intValue();
				if (objId.equalsIgnoreCase(id1))
				{
					if ((id != bid) && (blist.length() != 0))
					{
						// The key uses the last change id seen for the previous backup. Backups
						// that kept no attribute produce no key.
						b.put(id + ":" + changeId, blist);
						blist = new JSONArray();
					}
					id = bid;
					changeId = chngId;

					if (!list.contains(attribId) && ((privateAttr == null) || (privateAttr.contains(attribId))))
					{
						blist.put(attribId);
						list.add(attribId);
					}
				}
				else
				{
					// objId is not updated when an object is skipped. Every later row of a
					// deselected object therefore lands here again and is skipped too, and the
					// previous object is closed when the next selected object starts.
					if (deselectedObjects.contains(id1))
					{
						continue;
					}
					if (!objId.equalsIgnoreCase(""))
					{
						if (blist.length() != 0)
						{
							b.put(id + ":" + changeId, blist);
						}
						backup.put(b);
						backupDeatils.put(backup);
					}
					b = new JSONObject();
					backup = new JSONArray();
					blist = new JSONArray();
					list = new ArrayList();
					objId = id1;
					if (partialObj.has(objId))
					{
						privateAttr = JSONArrayUtil.jsonArrayToArrayList(partialObj.getJSONArray(objId));
					}
					else
					{
						privateAttr = null;
						int index = (new Long(Math.round(Math.log(ds.getAsDecimal(5).intValue()) / Math.log(2.0)))).intValue();
						if ((attrFilter != null) && (attrFilter.get(index) != null))
						{
							privateAttr = BitSetUtil.getSetBits(attrFilter.get(index));
						}
					}
					backup.put(objId);
					backup.put(objType);
					id = bid;
					changeId = chngId;
					if ((privateAttr == null) || (privateAttr.contains(attribId)))
					{
						blist.put(attribId);
						list.add(attribId);
					}
				}
			}
			if (!objId.equalsIgnoreCase(""))
			{
				if (blist.length() != 0)
				{
					b.put(id + ":" + changeId, blist);
				}
				backup.put(b);
				backupDeatils.put(backup);
			}
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getObjectsToRollback %s", e));
		}
		return backupDeatils;
	}

	/**
	 * Selects every recovery result column for one operation in the domain, sorted by GUID so that
	 * paging over the results is stable.
	 */
	public static SelectQuery getRecoveryResultQuery(long domainId, long operationId)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPObjRecoveryInfo"));
		Criteria criteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "DOMAIN_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), Long.valueOf(operationId), QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "*"));
		selectQuery.addSortColumn(new SortColumn("RMPObjRecoveryInfo", "OBJECT_GUID", true));
		return selectQuery;
	}

	/**
	 * Selects the operation's own row by domain and id.
	 */
	public static SelectQuery getIsRunningQuery(long domainId, long operationId)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
		Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Long.valueOf(operationId), QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
		return selectQuery;
	}

	/**
	 * Returns one page of recovery results, each row as JSON. Page 1 of size 25 starts at row 26.
	 * After an exception it returns the rows read so far.
	 */
	public static JSONArray getResultData(long domainId, long operationId, int page, int pageSize)
	{

		JSONArray data = new JSONArray();
		try
		{
			SelectQuery selectQuery = getRecoveryResultQuery(domainId, operationId);
			selectQuery.setRange(new Range((page * pageSize) + 1, pageSize));
			DataObject result = CommonUtil.getPersistence().get(selectQuery);
			Iterator rows = result.getRows("RMPObjRecoveryInfo");
			while (rows.hasNext())
			{
				Row row = (Row)rows.next();
				data.put(row.getAsJSON());
			}
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackDataManager.getResultData %s", e));
		}
		return data;
	}

	/**
	 * Reads rollbackTo from the operation's DATA JSON. Returns null when the row is missing or
	 * reading fails.
	 */
	public static Date getRollBackToDate(OperationInfo operationInfo)
	{
		try
		{
			Date date = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), operationInfo.domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			if (!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("RMPOperationInfo");
				JSONObject jsonObject = new JSONObject(row.get("DATA").toString());
				date = DateUtil.timestampToDate(jsonObject.get("rollbackTo").toString());
			}
			return date;
		}
		catch (Exception e)
		{
			LogWriter.recovery.severe(String.format("RollbackUtil.getRollBackTo %s", LogWriter.getStackTrace(e)));
		}
		return null;
	}
}
