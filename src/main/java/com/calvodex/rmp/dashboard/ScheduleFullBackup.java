/*
 * Scheduled task that parses the same domainId and isPaused inputs as ScheduleBackup. When not
 * paused, it starts a thread that checks license state and then calls BackupInitiator.doBackup
 * with true as the last argument. The check depends on whether GeneralUtil reports integration to
 * ADMP. Standalone, it needs a non-Free subscription within its object limit; integrated, it needs
 * a trial, or a Standard edition with the ADMP backup addon that is within its limit and
 * unexpired. A failed check logs a message and returns without backing up.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationExecutor;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;

public class ScheduleFullBackup implements Task
{
    long domainId = -1;
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            Iterator<Row> iter = taskContext.getDefaultTaskInputs();
            taskContext.getTaskRow();
            // As in ScheduleBackup, a missing "isPaused" row keeps the task paused and nothing
            // runs.
            boolean isPaused = true;
            while(iter.hasNext()) {
                Row row = iter.next();
                String varName = (String) row.get("VARIABLE_NAME");
                switch (varName) {
                    case "domainId":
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
                            LogWriter.backup.info("from schedulefullbackup");
                            if(!GeneralUtil.isRMPIntegratedToADMP()) {
                                // Proceeds only when the edition is not Free and the tracked count
                                // fits the subscribed count, where -1 means no limit. With 500
                                // subscribed, 600 tracked blocks the backup, while -1 subscribed
                                // lets any count through.
                                if (!( (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal())
                                        && (ProductSubscriptionInfo.trackedObjectCt <= ProductSubscriptionInfo.subscribedObjectCt || ProductSubscriptionInfo.subscribedObjectCt == -1) ) ) {
                                    LogWriter.backup.info("Scheduled fullbackup could not start due to license restrictions");
                                    return;
                                }
                            }
                            else {
                                Boolean isTrialVersion = ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal() || ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal();
                                Boolean isStdVersion = ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal();                                Boolean isAddon = ProductSubscriptionInfo.isADMPBackupAddon;
                                // -1 subscribed never counts as exceeded: with 200 subscribed and
                                // 250 tracked this is true, with -1 it is false.
                                Boolean isObjLimitExceeded = ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt && ProductSubscriptionInfo.subscribedObjectCt != -1;
                                Boolean isLicenseExpired = LicenseUtil.getDaysToExpire() <= 0;
                                // && binds tighter than ||, so a trial or extended trial passes on
                                // its own, skipping the addon, limit and expiry checks. Any other
                                // edition needs all four Standard conditions; for example,
                                // Standard with the addon, 100 of 200 objects and 0 days left
                                // still fails. The empty branch falls through to the backup.
                                if((isTrialVersion) || isStdVersion && isAddon && !isObjLimitExceeded && !isLicenseExpired ) {
                                }
                                else  {
                                    LogWriter.backup.info("Scheduled fullbackup could not start due to license restrictions");
                                    return;
                                }
                            }
                            // Reached only when the license checks for the current integration
                            // mode have passed.
                            BackupInitiator.doBackup(domainId, OperationExecutor.getExecutor(OperationExecutor.Scheduler), true);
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
