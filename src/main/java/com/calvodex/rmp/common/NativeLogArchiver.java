/*
 * Scheduled task that registers log handler settings from a native logging properties file with
 * NativeLogsArchiver and then runs its archiving. configureNativeHandlersInfo must run first so
 * that the archiver knows each handler. Any exception in either step is swallowed without logging,
 * so a bad file silently skips archiving for that run.
 */
package com.calvodex.rmp.common;

import com.adventnet.mfw.logging.HandlerInfo;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class NativeLogArchiver implements Task
{

    public void executeTask(TaskContext ctx) throws TaskExecutionException
    {
        try
        {
            // If configuration throws, archiveLogs is not reached in this run.
            configureNativeHandlersInfo();
            NativeLogsArchiver.archiveLogs();
        }
        catch (Exception e)
        {
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }

    public void configureNativeHandlersInfo() throws IOException, FileNotFoundException
    {
        String handlerName, handlerPrefix, handlerSuffix, logDir, archiveDir;
        int noDaysArchive = 5, maxFilesToArchive = 3;
        FileReader reader = null;
        Properties properties = null;
        archiveDir = "../logs/archive/";
        logDir = "../logs";
        // The path is relative to the working directory; a missing file throws
        // FileNotFoundException up to executeTask.
        reader = new FileReader("..//conf//native_logging.properties");
        properties = new Properties();
        properties.load(reader);

        // The handlers key lists names separated by commas; if the key is absent, split is called
        // on null and the method throws.
        String[] handlerNames = ((properties.getProperty("handlers")).split(","));
        for (int i = 0; i < handlerNames.length; i++)
        {
            handlerName = handlerNames[i];

            archiveDir = properties.getProperty(handlerName + ".archive.dir");
            archiveDir = (archiveDir == null) ? "../logs/archive/" : archiveDir;
            archiveDir.replace("/", "//");

            logDir = properties.getProperty(handlerName + ".dir");
            logDir = (logDir == null) ? "../logs" : logDir;
            logDir.replace("/", "//");

            handlerPrefix = properties.getProperty(handlerName + ".prefix");
            handlerSuffix = properties.getProperty(handlerName + ".suffix");
            // A handler lacking either a prefix or a suffix is skipped and not registered.
            if (handlerPrefix == null || handlerSuffix == null)
            {
                continue;
            }

            String noOfDayss = properties.getProperty(handlerName + ".archive.interval");
            // The interval defaults to 5 days and the per-day limit to 3 files when their keys are
            // absent. A non-numeric value throws and stops the remaining handlers, though earlier
            // ones stay registered.
            noDaysArchive = noOfDayss == null ? 5 : Integer.parseInt(noOfDayss);

            String maxFilesPerDays = properties.getProperty(handlerName + ".perday");
            maxFilesToArchive = maxFilesPerDays == null ? 3 : Integer.parseInt(maxFilesPerDays);

            // A value that is absent or anything other than true, ignoring case, leaves archiving
            // disabled.
            boolean isEnabled = Boolean.parseBoolean(properties.getProperty(handlerName + ".archive.enable"));

            addNativeHandlersInfo(archiveDir, handlerName, handlerPrefix, handlerSuffix, logDir, noDaysArchive, maxFilesToArchive, isEnabled);
        }
    }

    /**
     * The HandlerInfo constructor takes its arguments in a different order from this method: the
     * log directory comes before the archive directory, and the enable flag before the file limit.
     */
    public void addNativeHandlersInfo(String archiveDir, String handlerName, String handlerPrefix, String handlerSuffix, String logDir, int noofDaysToArchive, int maxFilesToArchive, boolean isArchiveEnabled)
    {
        HandlerInfo nativelogs = new HandlerInfo(handlerName, handlerPrefix, handlerSuffix, logDir, archiveDir, noofDaysToArchive, isArchiveEnabled, maxFilesToArchive);
        NativeLogsArchiver.addHandlerInfo(nativelogs);
    }

}
