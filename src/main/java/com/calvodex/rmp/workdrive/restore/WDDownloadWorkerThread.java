/*
 * Base for download workers that holds the job's identity (initiator, account id, job name), its
 * start time and a cooperative stop flag. terminate(String) only records the request, and the
 * running work stops when it next calls checkForTermination, which throws an Exception carrying
 * the stored reason.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;

import java.util.Date;

public abstract class WDDownloadWorkerThread extends WDWorkerThread
{
    public Date startTime;
    private String initiator;
    public String errorMsg;
    private long accountId;
    private String jobName;
    public boolean forceTerminate;
    public boolean isTerminated;
    public String terminationReason;

    public void setInitiator(String initiator)
    {
        this.initiator = initiator;
    }

    public String getInitiator()
    {
        return initiator;
    }

    public void setAccountId(long accountId)
    {
        this.accountId = accountId;
    }

    public long getAccountId()
    {
        return accountId;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public String getJobName()
    {
        return jobName;
    }

    /**
     * Sets the flag and reason without interrupting anything; the stop takes effect only at the
     * next checkForTermination.
     */
    public void terminate(String errorMessage)
    {
        forceTerminate = true;
        terminationReason = errorMessage;
    }

    public void checkForTermination() throws Exception
    {
        if (forceTerminate)
        {
            throw new Exception(terminationReason);
        }
    }
}
