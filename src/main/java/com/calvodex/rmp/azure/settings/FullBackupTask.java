/*
 * Scheduled task that starts a full backup for one tenant. It waits for data migration, reads the
 * tenantId and isPaused task inputs, and calls backupNow with initiator Scheduler unless the
 * schedule is paused.
 */
package com.calvodex.rmp.azure.settings;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

public class FullBackupTask implements Task{

    @Override
    public void executeTask(TaskContext taskContext) {
        LogWriter.azure.info("API called: FullBackupTask.executeTask()");
        BackupSettingsUtil.waitForDataMigration();
        long tenatnId = -1;
        // Defaults to paused, so a run without an isPaused input starts nothing.
        boolean isPaused = true;
        try {

            Iterator<Row> iter = taskContext.getDefaultTaskInputs();
            while (iter.hasNext()) {
                final Row row = iter.next();
                String varName = (String) row.get("VARIABLE_NAME");
                switch(varName){
                    case "tenantId":
                        // Input values are strings; a non-numeric tenantId throws, and the run is
                        // only logged.
                        tenatnId = Long.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                    case "isPaused":
                        isPaused = Boolean.valueOf((String) row.get("VARIABLE_VALUE"));
                        break;
                }
            }
            
            if (!isPaused) {
                // backupNow's result, including any error message, is ignored here.
                BackupSettingsServer.backupNow(tenatnId, "Scheduler", AzureConstants.AzureOperationType.FULL_BACKUP );
            }
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in FullBackupTask.executeTask() : " +LogWriter.getStackTrace(ex));
        }

    }

    @Override
    public void stopTask() {
        LogWriter.azure.info("API called: FullBackupTask.stopTask()");
    }    
    
}
