/*
 * Scheduler entry point for a virtual machine backup. It reads the backup id from the task inputs
 * and checks the combined count of running backups and restores. It then hands a BackupCollector,
 * built on the shared Backup object, to the virtual thread pool, so executeTask returns before the
 * backup finishes. Failures are logged rather than raised to the scheduler.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.Iterator;

/**
 * Scheduler task of VMBackupScheduler's schedules: starts one run of the backup named in its task
 * inputs (backupIdFB, backupIdIB or backupIdHC) when fewer than five backups and restores run.
 */
public class BackupTask implements Task {

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			Long backupId = null;
			Iterator<Row> inputs = taskContext.getDefaultTaskInputs();
			while (inputs.hasNext()) {
				Row row = inputs.next();
				// Any input whose name starts with backupId is taken; if several match, the last
				// one read wins.
				if (String.valueOf(row.get("VARIABLE_NAME")).startsWith("backupId")) {
					backupId = Long.valueOf(row.get("VARIABLE_VALUE").toString());
				}
			}
			if (backupId == null) {
				LogWriter.virtual.severe("BackupTask: no backup id in the task inputs");
				return;
			}
			// Backups and restores share a limit of five. For example, 3 running backups and 2
			// restores give 5, so this run is skipped, not queued.
			if (VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active") >= 5) {
				LogWriter.virtual.info("BackupTask: process limit reached, backup " + backupId + " skipped");
				return;
			}
			// One Backup per id, so its lock serialises overlapping runs of the same backup.
			Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			VirtualThreadPool.getInstance().runTask(new BackupCollector(backup, taskContext.getScheduleID()));
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception in BackupTask.executeTask() : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Only logs; a run already handed to the pool is not interrupted.
	 */
	public void stopTask() throws TaskExecutionException {
		LogWriter.virtual.info("API called: BackupTask.stopTask()");
	}
}
