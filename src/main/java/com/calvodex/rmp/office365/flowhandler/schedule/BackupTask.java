/*
 * Scheduler task that starts one scheduled backup run. It skips demo mode and an unfinished
 * backup-format migration, reads the backup id from the task inputs, and looks up the registered
 * Backup. It then builds a BackupCollector. If the collector initialized, it records a queued
 * operation and submits the collector to the shared pool. Otherwise it records a failure before
 * mailbox enumeration. Exceptions are logged and not rethrown, so the scheduler never sees a
 * TaskExecutionException from here.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.patch.MigrationConstants;
import com.calvodex.rmp.patch.PatchManager;

import java.util.Iterator;

public class BackupTask implements Task {

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LogWriter.office365.info("API called: BackupTask.executeTask()");
		if(LicenseUtil.isDemo()){
			return;
		}
		O365BackupUtil.waitForDataMigration();
		long backupId = -1;
		Backup backup = null;
		try {
			// Returns without running while data migration is active and the exchange backup
			// format step has not reached Finish.
			if(PatchManager.getDataMigrationStatus()&&PatchManager.checkIfToDoOperation(Long.valueOf(MigrationConstants.exchangeBackupFormatChanges.id))!=MigrationConstants.Finish.id){
				LogWriter.office365.info("Returning the backup task since full backup after design change is not yet triggered!");
				return;
			}
			Iterator<Row> iter = taskContext.getDefaultTaskInputs();
			long scheduleId = taskContext.getScheduleID();
			// the backup id is taken from the task inputs
			while(iter.hasNext()){
				Row row = iter.next();
				String varName = (String)row.get("VARIABLE_NAME");
				// Each row overwrites backupId, so the last row wins. A non-numeric value throws
				// NumberFormatException, which is caught below. With no rows the id stays -1 and
				// is looked up like any other.
				backupId = Long.valueOf((String)row.get("VARIABLE_VALUE"));
			}
			backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			if(backup == null) {
				LogWriter.office365.severe("BackupTask : No Such Backup Object");
				return;
			}
			O365ThreadPool threadPool = O365ThreadPool.getInstance();
			LogWriter.office365.severe("Thread Pool Queue Size " + threadPool.getQueueSize()); 

			BackupCollector backupCollector = new BackupCollector(backup, scheduleId, "Scheduler",0L);
			if(backupCollector.isCollectorInitialized()) {
				// Last-run status IN_QUEUE is written only when no thread holds this backup's lock.
				if(!backup.lock.isLocked()) {
					O365BackupUtil.updateLastRunStatus(backupId, O365Constants.IN_QUEUE);
				}
				//populate the backup table with backupIdentifier
				Long backupIdentifier = O365BackupUtil.populateBackupOperation(backupId, "Scheduler", O365Constants.IN_QUEUE);
				// Set before runTask so the collector already carries the identifier when a pool
				// thread picks it up.
				backupCollector.setBackupIdentifier(backupIdentifier);
				threadPool.runTask(backupCollector);
			} else {
				//Update the status as failure
				O365BackupUtil.updateLastRunStatus(backupId, O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION);
				// The failure path writes both the last-run status and an operation row, the same
				// two records as the queued path.
				O365BackupUtil.populateBackupOperation(backupId, "Scheduler", O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION);
			}
		} catch(Exception ex) {
			LogWriter.office365.info("Exception in BackupTask.executeTask() : "+LogWriter.getStackTrace(ex));
		}
	}

	public void stopTask() throws TaskExecutionException {
		// Only logs, so a collector already submitted to the pool keeps running.
		LogWriter.office365.info("API called: BackupTask.stopTask()");
	}
}
