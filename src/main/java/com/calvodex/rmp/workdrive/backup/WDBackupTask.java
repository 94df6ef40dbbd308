/*
 * Runs a scheduled backup: it reads the backup id stored as task input by
 * WDBackupScheduler.createSchedule, waits for interrupted updates to finish, then calls
 * WDBackupUtil.initiateBackup with "Scheduler". Errors are logged, not thrown to the task engine.
 */
package com.calvodex.rmp.workdrive.backup;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.Iterator;

public class WDBackupTask implements Task
{
    /**
     * The field outlives a run, so an instance that sees no inputs reuses the id from its previous
     * run.
     */
    private Long backupId = null;
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            WDUtil.getLogger().logAPICall();
            GeneralUtil.checkForDataMigration();
            Iterator<Row> iterator = taskContext.getDefaultTaskInputs();
            // Every input's VARIABLE_VALUE is parsed as a Long and the last one wins. A
            // non-numeric value throws and is only logged.
            while (iterator.hasNext())
            {
                Row row = iterator.next();
                this.backupId = Long.valueOf((String) row.get("VARIABLE_VALUE"));
            }
            if (this.backupId != null)
            {
                WDUtil.waitForInterruptedUpdatesCompletion();
                WDBackupUtil.initiateBackup(backupId,"Scheduler",null);
            }
        }
        catch (Exception e)
        {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
    }
    @Override
    public void stopTask() throws TaskExecutionException
    {}
}
