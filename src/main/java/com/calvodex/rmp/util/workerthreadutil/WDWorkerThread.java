/*
 * Worker for the WD account side that shares an account, a session id and an audit key across
 * nested workers. Only a root worker (no parent) stores these values, and children read them by
 * walking up their parent links. Each worker keeps an integer status in which 0 is a final
 * failure. Every failure report sets the status to 0 before the base class appends the message.
 * Child pools are WDWorkerThreadPool instances and accept only WDWorkerThread tasks.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.calvodex.rmp.workdrive.account.WDAccount;
import com.calvodex.rmp.workdrive.util.WDConstants;

public abstract class WDWorkerThread extends WorkerThread
{
    private WDAccount account = null;
    private String sessionId = null;
    /**
     * Starts at 1 and can only be changed by updateStatus; once it is 0 it never changes again.
     */
    private int status = 1;
    private Long auditPK = null;
    private boolean doNotSetUserInterruptionErrorMessageFlag = false;

    /**
     * Recurses up the parent chain until a non-null account or the root is found. The cast holds
     * because child pools run only WDWorkerThread tasks.
     */
    public WDAccount getAccount()
    {
        if (account == null && parent != null)
        {
            return ((WDWorkerThread)parent).getAccount();
        }
        return account;
    }

    /**
     * Ignored once a parent is assigned, so the root stays the single holder of the value.
     */
    protected void setAccount(WDAccount account)
    {
        if(parent == null)
        {
            this.account = account;
        }
    }

    public String getSessionId()
    {
        if (sessionId == null && parent != null)
        {
            return ((WDWorkerThread)parent).getSessionId();
        }
        return sessionId;
    }

    protected void setSessionId(String sessionId)
    {
        if (parent == null)
        {
            this.sessionId = sessionId;
        }
    }

    public void setAuditPK(Long auditPK)
    {
        if (parent == null)
        {
            this.auditPK = auditPK;
        }
    }

    public Long getAuditPK()
    {
        if (auditPK == null && parent != null)
        {
            return ((WDWorkerThread)parent).getAuditPK();
        }
        return auditPK;
    }

    @Override
    public void initializeChildrenThreadPool(int threadCount)
    {
        childrenPool = new WDWorkerThreadPool(this, threadCount);
    }

    @Override
    public void addToChildrenThreadPool(WorkerThread task)
    {
        // Dropped without notice when the pool has not been initialized or the task is not a
        // WDWorkerThread.
        if(childrenPool != null && task instanceof WDWorkerThread)
        {
            childrenPool.runTask(task);
        }
    }

    @Override
    public void lockResource()
    {
        // Use this method if any prerequisite lock is needed for this worker thread
    }

    @Override
    public void updateRunningStatus()
    {
        // Update any running status in this method
    }

    @Override
    public void finishDBUpdate()
    {
        // Any DB update after the completion of the task can be written here.
    }

    @Override
    public void releaseResource()
    {
        // All resource locked and shared in lockResource and runTask methods
        // can be released here
    }

    /**
     * Any messages are recorded before the status check, so a worker already at 0 still gathers
     * messages. Example: status 0 followed by updateStatus(1) stays 0.
     */
    public synchronized void updateStatus(int status, Object... failureMessage)
    {
        if (failureMessage.length > 0)
        {
            super.setFailureMessage(failureMessage);
        }

        // A failed status (0) is final
        if (this.status == 0)
        {
            return;
        }

        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Turns the integer status into text through WDConstants.OperationStatus.
     */
    public String getStatusString()
    {
        return WDConstants.OperationStatus.getStatusString(status);
    }


    public void doNotSetUserInterruptionErrorMessage()
    {
        doNotSetUserInterruptionErrorMessageFlag = true;
    }


    /**
     * Every call sets the status to 0, whatever it is given. A lone Throwable is also logged, but
     * it stays in the array unchanged when passed to the base class.
     */
    @Override
    public synchronized void setFailureMessage(Object... failureMessage)
    {
        if (failureMessage.length == 1 && failureMessage[0] instanceof Throwable)
        {
            Throwable exception = (Throwable) failureMessage[0];
            logException(exception);
            updateStatus(0);
        }
        else
        {
            updateStatus(0);
        }

        // Once doNotSetUserInterruptionErrorMessage has been called, this exact interruption key
        // is left out, but the status is still 0.
        if(doNotSetUserInterruptionErrorMessageFlag && failureMessage.length == 1 && failureMessage[0] == "rmp.gsuite.common.operation_interrupted_by_user")
        {
            return;
        }

        super.setFailureMessage(failureMessage);
    }

}
