/*
 * Scheduled task that runs a database backup when its schedule is enabled. It reads the schedule
 * id stored under DB_BACKUP_SCHEDULE_ID in SystemParams. Then, holding the archive lock that the
 * on-demand backup action also uses, it skips the run if a backup is already in progress or the
 * schedule's status is not 3. Failures are logged and swallowed, so the task engine never sees an
 * exception from this method.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.virtual.backup.VMBackupScheduler;

import java.util.Date;

public class DBBackUpTask implements Task{
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LogWriter.virtual.info("API called: DBBackUpTask.executeTask() on " + new Date().toString());
		try {
			// -1 stands for no schedule row found; it prevents the status lookup and leads to the
			// not-enabled log line.
			Long scheduleId = -1L;
			DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "DB_BACKUP_SCHEDULE_ID", QueryConstants.EQUAL);

				Row row = dataObject.getRow("SystemParams", criteria);
				if (row != null) {
					scheduleId = Long.valueOf(row.get("PARAM_VALUE").toString());
				}
			}
			// The isBackupRunning check and doBackup happen under the same lock, so this task and
			// backupNow cannot both start a backup.
			synchronized (BackupArchive.ARCHIVE_LOCK) {
				if(DBBackupManager.isBackupRunning()){
					LogWriter.virtual.info("Already a backup is running");
				}else {
					if(scheduleId!=-1 && VMBackupScheduler.getEnableDisableScheduleStatus(scheduleId)==3){
						DBBackupManager.doBackup();
					}else{
						LogWriter.virtual.info("DBBackUpTask.executeTask() schedule: "+scheduleId+" is not enabled");
					}
				}
				LogWriter.virtual.info("DBBackUpTask.executeTask() completed");
			}
		}catch (Exception e){
			LogWriter.virtual.info("Exception in DBBackUpTask.executeTask() : "+e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
