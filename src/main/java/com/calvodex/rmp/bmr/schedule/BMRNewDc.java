/*
 * Scheduled task whose run only writes one info line to the bmr logger and prints the stack trace
 * of any exception it hits; stopping the task does nothing.
 */
package com.calvodex.rmp.bmr.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;

public class BMRNewDc implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            LogWriter.bmr.info("BMRNewDc: interrupted...notifyBMRInterrupt()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
