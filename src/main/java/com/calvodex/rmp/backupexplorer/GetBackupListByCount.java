package com.calvodex.rmp.backupexplorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Lists a domain's backups (or its recoveries) for the dashboard charts.
 */
public class GetBackupListByCount {

	/**
	 * The domain's backup operations (Backup, FullBackup), or with isBackup false its recovery
	 * operations (Restore, Rollback, Recycle, Revert), oldest first. Of the newest first, start
	 * rows are skipped (none when start &lt;= 0) and count rows are kept (all when count &lt;= 0).
	 * startedOnly leaves out the operations not started. Each row is
	 * [startTime, counts, operationId, operationType, status, statusId, initiator, backupType],
	 * backupType being the BackupType ordinal of a backup (Sync for an incremental one) and -1 for
	 * a recovery. None on error.
	 */
	public static JSONArray prepareBackupList(String domainId, int start, int count, boolean startedOnly, boolean isBackup) {
		JSONArray backups = new JSONArray();
		try {
			ArrayList<Integer> types = new ArrayList<>();
			if (isBackup) {
				types.add(OperationType.Backup.ordinal());
				types.add(OperationType.FullBackup.ordinal());
			} else {
				types.add(OperationType.Restore.ordinal());
				types.add(OperationType.Rollback.ordinal());
				types.add(OperationType.Recycle.ordinal());
				types.add(OperationType.Revert.ordinal());
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
			// These are OperationType ordinals, so the filter follows that enum's order.
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), types.toArray(), QueryConstants.IN));
			if (startedOnly) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.UnStarted.ordinal(), QueryConstants.NOT_EQUAL));
			}
			query.setCriteria(criteria);
			// A left join keeps operations without a RMPFullBackupInfo row, and getBackupType then
			// derives their type from the operation type.
			query.addJoin(new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[] {"OPERATION_ID"}, new String[] {"OPERATION_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			// Newest first so that start and count page from the newest end; the list is reversed
			// before returning.
			query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject.isEmpty()) {
				return backups;
			}

			ArrayList<JSONArray> newestFirst = new ArrayList<>();
			// The skip and limit below assume these rows come in the query's START_TIME order.
			Iterator rows = dataObject.getRows("RMPOperationInfo");
			int index = 0;
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// index counts skipped rows too: with start 2 and count 3 over 10 rows, the 3rd to
				// 5th newest are kept.
				if (index++ < start) {
					continue;
				}
				// A count of zero or less never stops the loop, so every remaining row is kept.
				if (count > 0 && newestFirst.size() >= count) {
					break;
				}
				int operationType = ((Number) row.get("OPERATION_TYPE")).intValue();
				JSONArray backup = new JSONArray();
				// Callers read these fields by position, so their order must stay as the method
				// comment lists it.
				backup.put(DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
				backup.put(row.get("COUNTS"));
				backup.put(row.get("OPERATION_ID"));
				backup.put(operationType);
				backup.put(row.get("STATUS"));
				backup.put(row.get("STATUS_ID"));
				backup.put(row.get("INITIATOR"));
				// Recoveries get -1 so every row keeps eight fields.
				backup.put(isBackup ? getBackupType(dataObject, row.get("OPERATION_ID"), operationType) : -1);
				newestFirst.add(backup);
			}
			// Reversing turns the newest-first page into the oldest-first result.
			for (int i = newestFirst.size() - 1; i >= 0; i--) {
				backups.put(newestFirst.get(i));
			}
		} catch (Exception e) {
			// backups is filled only after the reading loop, so an error while reading rows
			// returns an empty array.
			LogWriter.dashboard.severe(String.format("GetBackupListByCount.prepareBackupList %s %s", domainId, e));
		}
		return backups;
	}

	private static int getBackupType(DataObject dataObject, Object operationId, int operationType) throws Exception {
		// Looks up the joined row in the fetched DataObject; no further query is made.
		Row fullBackupInfo = dataObject.getRow("RMPFullBackupInfo", new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
		// A stored BACKUP_TYPE takes precedence over the type derived from the operation.
		if (fullBackupInfo != null && fullBackupInfo.get("BACKUP_TYPE") != null) {
			return ((Number) fullBackupInfo.get("BACKUP_TYPE")).intValue();
		}
		// Without a stored type, a FullBackup counts as Fullbackup and a plain Backup as Sync.
		return operationType == OperationType.FullBackup.ordinal() ? BackupType.Fullbackup.ordinal() : BackupType.Sync.ordinal();
	}
}
