/*
 * Runs a scheduled backup for the task engine: it reads the backup id from its task inputs and
 * starts the backup once interrupted updates have finished.
 */
package com.calvodex.rmp.gsuite.backup;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;

public class GBackupTask implements Task {
	private Long backupId = null;
	
	public GBackupTask() {
	}
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// Exceptions are logged rather than passed back to the task engine.
		try {
			GUtil.getLogger().logAPICall();
			GeneralUtil.checkForDataMigration();
			Iterator<Row> iterator = taskContext.getDefaultTaskInputs();
			// Each input row's VARIABLE_VALUE is parsed as a Long, and with several rows the last
			// one wins. A non-numeric value ends the run in the catch block.
			while (iterator.hasNext()) {
				Row row = iterator.next();
				backupId = Long.valueOf((String) row.get("VARIABLE_VALUE"));	
			}
			if (backupId != null) {
				GUtil.waitForInterruptedUpdatesCompletion();
				GBackupUtil.initiateBackup(backupId, "Scheduler", null);
			}
		}
		catch(Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
}
