/*
 * Scheduled task that reads a domain id and a paused flag from its default input rows. When the
 * task is not paused, it starts a new thread that runs a backup of that domain through
 * BackupInitiator with the scheduler executor. executeTask returns as soon as the thread starts,
 * so failures inside the backup are only logged.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationExecutor;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;

public class ScheduleBackup implements Task
{
    /**
     * Set from the "domainId" input and read later by the backup thread. It stays -1 when the
     * inputs carry no such row.
     */
    long domainId = -1;
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            Iterator<Row> iter = taskContext.getDefaultTaskInputs();
            taskContext.getTaskRow();
            // Defaults to paused, so inputs without an "isPaused" row start no backup.
            // Boolean.valueOf turns any value other than "true" in any case, such as "no", into
            // false, and so into a run.
            boolean isPaused = true;
            while(iter.hasNext()) {
                Row row = iter.next();
                String varName = (String) row.get("VARIABLE_NAME");
                switch (varName) {
                    case "domainId":
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // logs, and no backup starts.
                        domainId = Long.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                    case "isPaused":
                        isPaused = Boolean.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                }
            }
            if (!isPaused)
            {
                Thread thread = new Thread(){
                    @Override
                    public void run(){
                        try
                        {
                            GeneralUtil.checkForDataMigration();
                            LogWriter.backup.info("from schedulebackup");
                            // The last argument is false here, while ScheduleFullBackup passes
                            // true to the same call.
                            BackupInitiator.doBackup(domainId, OperationExecutor.getExecutor(OperationExecutor.Scheduler), false);
                        }
                        catch (Exception e)
                        {
                            LogWriter.backup.severe(e + LogWriter.getStackTrace(e));
                        }

                    }
                };
                thread.start();
            }
        }
        catch(Exception e){
            LogWriter.backup.severe(e + LogWriter.getStackTrace(e));
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException
    {

    }
}
