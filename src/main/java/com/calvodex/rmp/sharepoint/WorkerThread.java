/*
 * Base for pool tasks that log steps through StepUtil and carry job counters and metadata.
 * terminate only sets a flag and a reason; the task stops where it next calls checkForTermination,
 * which throws the reason as an Exception.
 */
package com.calvodex.rmp.sharepoint;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WorkerThread extends StepUtil {

    public AtomicLong transferredItemsCount;
    public Date startTime;
    public String initiator;
    public String errorMsg;
    public long spAccountId;
    public Long totalSitesCount;
    public String jobName;
    public boolean forceTerminate;
    public boolean isTerminated;
    public String terminationReason;

    public void terminate(String errorMessage) {
        forceTerminate=true;
        terminationReason=errorMessage;
    }

    public void checkForTermination() throws Exception{
        if(forceTerminate){
            throw new Exception(terminationReason);
        }
    }
}
