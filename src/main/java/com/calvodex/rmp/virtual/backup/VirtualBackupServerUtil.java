/*
 * Read-only queries that build JSON for the virtual backup screens. A private count helper gives
 * row counts for runs and VM lists. getBackupDetails runs its query twice, once without a range
 * for the total and once with it for the page. getRepository lists live, non-ES repositories, and
 * getRepositoryForProxy narrows them by type. getLast24HoursStats sorts recent runs by status,
 * while updataMEtrackerData joins runs and VM lists to their schedules for one environment.
 * Failures are logged; the list readers return null and the rest return their defaults.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryConstants.RepositoryTypes;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of virtual machine backups: schedules, their runs in RMPVirtualBackupOperation (STATUS -1
 * running, 0 failed, 1 success) and the storage repositories they can use.
 */
public class VirtualBackupServerUtil {

	/**
	 * The success value of STATUS; the running value comes from BackupCollector.RUNNING.
	 */
	private static final int SUCCESS = 1;

	private static int count(String table, Criteria criteria) throws Exception {
		// Loads the matching rows and clamps any negative size to 0.
		return Math.max(0, CommonUtil.getPersistence().get(table, criteria).size(table));
	}

	public static JSONObject getActiveBackups() {
		// Preset to 0 so a failed read still reports a number.
		JSONObject result = new JSONObject().put("active", 0);
		try {
			// Counts running operations across all backups and environments.
			result.put("active", count("RMPVirtualBackupOperation", new Criteria(Column.getColumn("RMPVirtualBackupOperation", "STATUS"), BackupCollector.RUNNING, QueryConstants.EQUAL)));
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * A page of the backup schedules (only those in scheduleIds when it is not empty) that match
	 * criteria; null when they cannot be read.
	 */
	public static JSONObject getBackupDetails(JSONArray scheduleIds, int limit, int rangeStart, Criteria criteria) {
		try {
			// Deleted schedules are always excluded; caller criteria and the id list are ANDed on
			// top.
			Criteria selection = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			if (criteria != null) {
				selection = selection.and(criteria);
			}
			if (scheduleIds != null && scheduleIds.length() > 0) {
				selection = selection.and(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), JSONArrayUtil.toLongArray(scheduleIds), QueryConstants.IN));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
			query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "*"));
			query.setCriteria(selection);
			query.addSortColumn(new SortColumn("RMPVirtualBackupSchedule", "BACKUP_ID", true));
			// The total is taken before the range is set, so count covers every match, not the
			// page; for example, 25 matches with limit 10 give at most 10 schedules and a count of
			// 25.
			int total = Math.max(0, CommonUtil.getPersistence().get(query).size("RMPVirtualBackupSchedule"));
			// A limit of 0 or less returns every match.
			if (limit > 0) {
				query.setRange(new Range(rangeStart, limit));
			}
			JSONArray schedules = new JSONArray();
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPVirtualBackupSchedule");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				long backupId = (Long) row.get("BACKUP_ID");
				schedules.put(new JSONObject().put("backupid", backupId)
						.put("schedulename", row.get("BACKUP_NAME"))
						.put("scheduleid", row.get("SCHEDULE_ID"))
						.put("repositoryid", row.get("REPOSITORY_ID"))
						.put("status", row.get("STATUS"))
						.put("lastruntime", row.get("LAST_RUN_TIME"))
						.put("vmcount", count("RMPVirtualBackupObjects", new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL))));
			}
			return new JSONObject().put("schedules", schedules).put("count", total);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * The live storage repositories (only those in repositoryIds when it is not empty) that match
	 * criteria; null when they cannot be read.
	 */
	public static JSONArray getRepository(JSONArray repositoryIds, Criteria criteria) {
		try {
			// Deleted repositories and those flagged IS_ES_STORAGE are always excluded.
			Criteria selection = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), false, QueryConstants.EQUAL));
			if (criteria != null) {
				selection = selection.and(criteria);
			}
			if (repositoryIds != null && repositoryIds.length() > 0) {
				selection = selection.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), JSONArrayUtil.toLongArray(repositoryIds), QueryConstants.IN));
			}
			JSONArray repositories = new JSONArray();
			Iterator rows = CommonUtil.getPersistence().get("RMPStorageRepository", selection).getRows("RMPStorageRepository");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				repositories.put(new JSONObject().put("repositoryid", row.get("REPOSITORY_ID"))
						.put("repositoryname", row.get("REPOSITORY_NAME"))
						.put("repositorypath", row.get("REPOSITORY_PATH"))
						.put("repositorytype", row.get("REPOSITORY_TYPE"))
						.put("freespace", row.get("REPOSITORY_FREE_SPACE"))
						.put("capacity", row.get("REPOSITORY_CAPACITY")));
			}
			return repositories;
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * The repositories a backup proxy can write to: shared and on-premises folders.
	 */
	public static JSONArray getRepositoryForProxy(JSONArray repositoryIds, Criteria criteria) {
		Criteria proxyTypes = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"),
				new Integer[]{RepositoryTypes.SHARED.repositoryType, RepositoryTypes.ONPREMISES.repositoryType}, QueryConstants.IN);
		// The type filter is ANDed with any caller criteria before getRepository adds its own
		// conditions.
		return getRepository(repositoryIds, criteria == null ? proxyTypes : criteria.and(proxyTypes));
	}

	/**
	 * The task-engine calendar row of a schedule.
	 */
	public static Row getScheduleDetailsFromCalendar(Long scheduleId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// Null when the schedule has no calendar row or the read fails.
			return dataObject.isEmpty() ? null : dataObject.getFirstRow("Calendar");
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	public static JSONObject getScheduleId(long backupId) {
		JSONObject result = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			// scheduleid is left out when the backup does not exist, so the result is then empty.
			if (!dataObject.isEmpty()) {
				result.put("scheduleid", dataObject.getFirstRow("RMPVirtualBackupSchedule").get("SCHEDULE_ID"));
			}
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The runs started in the last 24 hours, as finished, failed and running.
	 */
	public static JSONObject getLast24HoursStats() {
		JSONObject result = new JSONObject().put("finished", new JSONArray()).put("failed", new JSONArray()).put("running", new JSONArray());
		try {
			// The window starts 86,400,000 ms before now and includes runs that started exactly at
			// its edge.
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "START_TIME"), new Timestamp(System.currentTimeMillis() - 24L * 60 * 60 * 1000), QueryConstants.GREATER_EQUAL);
			Iterator rows = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria).getRows("RMPVirtualBackupOperation");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				int status = ((Number) row.get("STATUS")).intValue();
				// Any status other than success or running, such as 0, counts as failed.
				String key = status == SUCCESS ? "finished" : (status == BackupCollector.RUNNING ? "running" : "failed");
				result.getJSONArray(key).put(new JSONObject().put("operationid", row.get("OPERATION_ID")).put("backupid", row.get("BACKUP_ID")));
			}
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Usage figures of one environment's backups: runs, scheduled full backups, protected and
	 * unprotected virtual machines and the share of successful runs. No table records starred
	 * backups, so no_of_star_fb stays 0.
	 */
	public static JSONObject updataMEtrackerData(int virtualEnvironment) {
		// These defaults are returned unchanged when a query fails.
		JSONObject result = new JSONObject().put("backupoperation", 0).put("periodic_fb", 0).put("no_of_star_fb", 0)
				.put("safeVMs", 0).put("unsafeVMs", 0).put("backup_success_percentage", 0);
		try {
			// Live schedules of one environment; the same criteria filter the joined runs, the
			// schedule count and the joined VM lists.
			Criteria environment = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "*"));
			// The inner join keeps only runs whose schedule row matches the criteria, so runs of
			// deleted schedules or of other environments are left out.
			query.addJoin(new Join("RMPVirtualBackupOperation", "RMPVirtualBackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN));
			query.setCriteria(environment);
			int operations = 0;
			int successful = 0;
			Set<Long> safeBackups = new HashSet<>();
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPVirtualBackupOperation");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				operations++;
				if (((Number) row.get("STATUS")).intValue() == SUCCESS) {
					successful++;
					// A backup is safe once any of its runs has ever succeeded; no time window
					// applies.
					safeBackups.add((Long) row.get("BACKUP_ID"));
				}
			}
			int schedules = count("RMPVirtualBackupSchedule", environment);
			Set<Long> safeVMs = new HashSet<>();
			Set<Long> allVMs = new HashSet<>();
			SelectQuery objectsQuery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupObjects"));
			objectsQuery.addSelectColumn(Column.getColumn("RMPVirtualBackupObjects", "*"));
			objectsQuery.addJoin(new Join("RMPVirtualBackupObjects", "RMPVirtualBackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN));
			objectsQuery.setCriteria(environment);
			Iterator objects = CommonUtil.getPersistence().get(objectsQuery).getRows("RMPVirtualBackupObjects");
			while (objects.hasNext()) {
				Row row = (Row) objects.next();
				Long vmId = (Long) row.get("VM_ID");
				allVMs.add(vmId);
				// A VM is safe if any backup listing it is safe, and the sets count each VM once.
				// For example, VMs 7 and 8 in a backup with a successful run and VM 8 also in a
				// failed one give 2 safe and 0 unsafe.
				if (safeBackups.contains((Long) row.get("BACKUP_ID"))) {
					safeVMs.add(vmId);
				}
			}
			result.put("backupoperation", operations).put("periodic_fb", schedules)
					.put("safeVMs", safeVMs.size()).put("unsafeVMs", allVMs.size() - safeVMs.size())
					.put("backup_success_percentage", operations == 0 ? 0 : successful * 100 / operations);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}
}
