/*
 * Runs one scheduled SharePoint backup job by reading its id from the task's input rows, loading
 * the job and its account and name details, and submitting a BackupWorker to the shared worker
 * pool. Demo licences skip all work, and any exception is logged rather than thrown to the task
 * engine.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;

import java.util.Iterator;

import org.json.JSONObject;

public class BackupTask implements Task
{
    public void executeTask(TaskContext context)
    {
        LogWriter.sharepoint.info("API called: BackupTask.executeTask()");

        /**
         * Restricting Demo Licensing
         */
        if (LicenseUtil.isDemo())
        {
            // This return comes before the migration wait and any job lookup.
            return;
        }

        SPBackupUtil.waitForDataMigration();

        try
        {
            long backupJobId = -1;
            // If there are several input rows, the last one's value wins. With no rows the id
            // stays -1.
            Iterator<Row> iter = context.getDefaultTaskInputs();
            while (iter.hasNext())
            {
                Row row = iter.next();
                // A non-numeric value throws here and ends up in the catch below.
                backupJobId = Long.parseLong((String) row.get("VARIABLE_VALUE"));
            }
            BackupJob backupJob = BackupJobManager.getCollectionManager().getBackupObject(backupJobId);

            if (backupJob == null)
            {
                LogWriter.sharepoint.severe("BackupTask : No Such BackupJob Object");
                return;
            }
            JSONObject backupDetails = SPBackupUtil.getBackupJobDetails(backupJobId);
            long accountId = backupDetails.getLong("SP_ACCOUNT_ID");
            String backupJobName = backupDetails.getString("BACKUP_SCHEDULE_NAME");
            // The worker goes to the shared pool instead of running on this thread.
            SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new BackupWorker(accountId, "Scheduler", backupJob, 0L, backupJobName, 0));

        }
        catch (Exception ex)
        {
            LogWriter.sharepoint.info("Exception in BackupTask.executeTask() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void stopTask()
    {
        LogWriter.sharepoint.info("API called: BackupTask.stopTask()");
    }
}
