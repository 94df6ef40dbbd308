package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.clientSync.RunningOperationSync;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants.FullbackupStatus;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.esarchive.ADBackupArchive;
import com.calvodex.rmp.scheduler.BackupScheduler;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Starts AD backups: records the operation (RMPOperationInfo, RMPFullBackupInfo), runs BackupImpl
 * on its own thread and keeps RMPBackupStat up to date; a completed initial or full backup starts
 * the archive (ADBackupArchive). One backup runs per domain at a time; backupStatus holds the
 * running ones.
 */
public class BackupInitiator {

	/**
	 * Keyed by domain id. An entry lives from the check in doBackup until runBackup's finally, or
	 * until doBackup fails, so a domain never has two backups running.
	 */
	public static final ConcurrentHashMap<Long, OperationInfo> backupStatus = new ConcurrentHashMap<>();

	/**
	 * Starts a backup and returns its operation, or null when one is already running for the domain
	 * or it could not be recorded. The first backup of a domain, and any without a full backup to
	 * build on, is a full one.
	 */
	public static OperationInfo doBackup(Long domainId, String initiator, boolean isFullBackup) {
		OperationInfo operationInfo = new OperationInfo();
		// The check and the put sit under one lock so two callers cannot both pass containsKey for
		// the same domain before either puts.
		synchronized (backupStatus) {
			if (backupStatus.containsKey(domainId)) {
				LogWriter.backup.info(String.format("BackupInitiator.doBackup %s already running", domainId));
				return null;
			}
			// The entry goes in before any row is written, so a second call during setup is
			// already refused.
			backupStatus.put(domainId, operationInfo);
		}
		try {
			// backups of both kinds are Backup operations; the kind is kept in RMPFullBackupInfo
			operationInfo.init(domainId, OperationType.Backup, initiator, StatusId.InitiatingBackup.value, -1L);
			Row stat = BackupUtil.getBackupStat(domainId);
			// A missing stat row or a null LATEST_BACKUP_ID reads as 0, meaning no backup yet.
			long latestBackupId = stat == null || stat.get("LATEST_BACKUP_ID") == null ? 0L : ((Number) stat.get("LATEST_BACKUP_ID")).longValue();
			// A latest backup without an RMPFullBackupInfo row also gives 0, which forces an
			// initial backup below.
			long fullBackupId = latestBackupId == 0 ? 0L : BackupUtil.getFullBackupId(domainId, latestBackupId);
			BackupType backupType;
			// isFullBackup only matters once there is a full backup to build on.
			if (latestBackupId == 0 || fullBackupId == 0) {
				backupType = BackupType.InitBackup;
			} else if (isFullBackup) {
				backupType = BackupType.Fullbackup;
			} else {
				backupType = BackupType.Sync;
			}
			// Initial and full backups are their own base. Example: latest backup 40 has
			// FULLBACKUP_ID 35, so a sync 41 records 35 and a full backup 41 records 41.
			if (backupType != BackupType.Sync) {
				fullBackupId = operationInfo.operationId;
			}
			operationInfo.backupType = backupType.name();
			addOperationRow(operationInfo);
			addFullBackupRow(domainId, operationInfo.operationId, backupType, fullBackupId);
			RunningOperationSync.add(operationInfo);
			// The lambda needs effectively final copies of the chosen type and base.
			final long fullId = fullBackupId;
			final BackupType type = backupType;
			Thread thread = new Thread(() -> runBackup(operationInfo, type, fullId), "ADBackup_" + domainId);
			thread.start();
			return operationInfo;
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupInitiator.doBackup %s %s", domainId, LogWriter.getStackTrace(e)));
			// Frees the domain so a later call can try again; rows already added are left as they
			// are.
			backupStatus.remove(domainId);
			return null;
		}
	}

	/**
	 * Runs on the backup thread. Whatever happens, the finally writes the last state, drops the
	 * running operation and frees the domain.
	 */
	private static void runBackup(OperationInfo operationInfo, BackupType backupType, long fullBackupId) {
		Long domainId = operationInfo.domainId;
		try {
			operationInfo.status = OperationStatus.Processing;
			operationInfo.statusId = StatusId.ConnectingDC.value;
			updateOperationRow(operationInfo);
			BackupImpl backupImpl = new BackupImpl(domainId, operationInfo, backupType, fullBackupId);
			int count = backupImpl.run();
			operationInfo.finish(backupImpl, count);
			// Only a completed run is counted and made latest; a failed one leaves RMPBackupStat
			// as it was.
			updateBackupStat(domainId, operationInfo.operationId);
			if (backupType != BackupType.Sync) {
				// a completed initial or full backup: the archive takes the one before it (from the operation rows)
				updateOperationRow(operationInfo);
				LogWriter.backup.info(String.format("BackupInitiator.runBackup %s %s ended, going for archive", domainId, backupType));
				new Thread(new ADBackupArchive(domainId)).start();
			}
		} catch (Throwable e) {
			// String.valueOf turns a null message into "null", so startsWith cannot throw.
			String message = String.valueOf(e.getMessage());
			// A status id of 0 means the message matched nothing; it then falls back to
			// ServerNotOperational.
			long statusId = message.startsWith("es_data_dump_failed") ? StatusId.ESDataDumpFailed.value : StatusId.getStatusIdFromErrorMessage(message);
			operationInfo.finish(operationInfo.count == null ? 0 : operationInfo.count,
					statusId != 0 ? statusId : StatusId.ServerNotOperational.value, OperationStatus.Failed);
			LogWriter.backup.severe(String.format("BackupInitiator.runBackup %s %s", domainId, e));
		} finally {
			updateOperationRow(operationInfo);
			RunningOperationSync.remove(operationInfo);
			backupStatus.remove(domainId);
		}
	}

	/** Inserts the RMPOperationInfo row of a new operation. */
	public static void addOperationRow(OperationInfo operationInfo) throws Exception {
		DataObject dobj = new WritableDataObject();
		Row row = new Row("RMPOperationInfo");
		row.set("DOMAIN_ID", operationInfo.domainId);
		row.set("OPERATION_ID", operationInfo.operationId);
		row.set("OPERATION_TYPE", operationInfo.operationType.ordinal());
		row.set("COUNTS", operationInfo.count);
		row.set("START_TIME", operationInfo.startTimeToTimestamp());
		row.set("TIME_TAKEN", operationInfo.timeTaken);
		row.set("STATUS", operationInfo.status.ordinal());
		row.set("STATUS_ID", operationInfo.statusId);
		row.set("INITIATOR", operationInfo.initiator);
		row.set("DATA", operationInfo.data.toString());
		dobj.addRow(row);
		CommonUtil.getPersistence().add(dobj);
	}

	/** Writes counts, status and time taken of the operation to its row. */
	public static void updateOperationRow(OperationInfo operationInfo) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			if (dobj.isEmpty()) {
				return;
			}
			Row row = dobj.getFirstRow("RMPOperationInfo");
			row.set("COUNTS", operationInfo.count);
			row.set("STATUS", operationInfo.status.ordinal());
			row.set("STATUS_ID", operationInfo.statusId);
			row.set("TIME_TAKEN", operationInfo.timeTaken);
			row.set("DATA", operationInfo.data.toString());
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);
			RunningOperationSync.update(operationInfo);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupInitiator.updateOperationRow %s %s", operationInfo.operationId, e));
		}
	}

	/**
	 * BACKUP_TYPE is stored by ordinal. Every new row starts Live.
	 */
	private static void addFullBackupRow(Long domainId, long operationId, BackupType backupType, long fullBackupId) throws Exception {
		DataObject dobj = new WritableDataObject();
		Row row = new Row("RMPFullBackupInfo");
		row.set("OPERATION_ID", operationId);
		row.set("DOMAIN_ID", domainId);
		row.set("BACKUP_TYPE", backupType.ordinal());
		row.set("FULLBACKUP_ID", fullBackupId);
		row.set("STATUS", FullbackupStatus.Live.getId());
		dobj.addRow(row);
		CommonUtil.getPersistence().add(dobj);
	}

	/** A finished backup: counted, latest, and the oldest when it is the first. */
	private static void updateBackupStat(Long domainId, long backupId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get("RMPBackupStat", criteria);
		String nextSync = DateUtil.DateToTimestamp(new Date(BackupScheduler.nextBackupSchedule(domainId)));
		if (dobj.isEmpty()) {
			DataObject add = new WritableDataObject();
			Row row = new Row("RMPBackupStat");
			row.set("DOMAIN_ID", domainId);
			row.set("TOTAL_BACKUP", 1);
			row.set("OLDEST_BACKUP_ID", backupId);
			row.set("LATEST_BACKUP_ID", backupId);
			row.set("NEXT_SYNC_TIME", nextSync);
			add.addRow(row);
			CommonUtil.getPersistence().add(add);
			return;
		}
		Row row = dobj.getFirstRow("RMPBackupStat");
		int total = row.get("TOTAL_BACKUP") == null ? 0 : ((Number) row.get("TOTAL_BACKUP")).intValue();
		row.set("TOTAL_BACKUP", total + 1);
		row.set("LATEST_BACKUP_ID", backupId);
		if (row.get("OLDEST_BACKUP_ID") == null || ((Number) row.get("OLDEST_BACKUP_ID")).longValue() == 0) {
			row.set("OLDEST_BACKUP_ID", backupId);
		}
		row.set("NEXT_SYNC_TIME", nextSync);
		dobj.updateRow(row);
		CommonUtil.getPersistence().update(dobj);
	}

	/**
	 * After retention dropped the backups up to a full backup: the oldest kept backup becomes that
	 * full backup and the count goes down by the deleted backups.
	 */
	public static void updateBackupStatInDB(Long domainId, Long oldestFullBackupId, int deletedBackups) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPBackupStat", criteria);
			if (dobj.isEmpty()) {
				return;
			}
			Row row = dobj.getFirstRow("RMPBackupStat");
			if (oldestFullBackupId != null && oldestFullBackupId > 0) {
				row.set("OLDEST_BACKUP_ID", oldestFullBackupId);
			}
			int total = row.get("TOTAL_BACKUP") == null ? 0 : ((Number) row.get("TOTAL_BACKUP")).intValue();
			row.set("TOTAL_BACKUP", Math.max(0, total - deletedBackups));
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			LogWriter.backup.severe(String.format("BackupInitiator.updateBackupStatInDB %s %s", domainId, e));
		}
	}

	/** REPOSITORY_ID, REPOSITORY_NAME, HOST_NAME and NODE_NAME of a storage repository's node. */
	public static JSONObject getRepoDetails(Long repositoryId) {
		return ESNodeDetails.getRepositoryDetails(repositoryId);
	}
}
