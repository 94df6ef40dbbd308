/*
 * Worker for the G account side that shares an account, a session id and an audit key across a
 * tree of nested workers. Only a root worker (no parent) stores these values, and child workers
 * read them by walking up their parent links. A root with an account registers itself with that
 * account for the whole of run. Each worker keeps an integer status in which 0 is a final failure.
 * When setFailureMessage gets a single Throwable, getErrorsList turns it into a status and a
 * message before the base class appends it. Child pools are GWorkerThreadPool instances and accept
 * only GWorkerThread tasks.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.calvodex.rmp.gsuite.account.GAccount;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;

public abstract class GWorkerThread extends WorkerThread
{
    private GAccount account = null;
    private String sessionId = null;
    private Long auditPK = null;
    private boolean doNotSetUserInterruptionErrorMessageFlag = false;
    /**
     * Starts at 1, changes only through updateStatus, and stays fixed once it reaches 0.
     */
    private int status = 1;

    /**
     * A child holds no account of its own, so the getter recurses through parent links until it
     * finds a non-null value or reaches the root. The cast holds because addToChildrenThreadPool
     * submits only GWorkerThread tasks, whose parent is this worker.
     */
    public GAccount getAccount()
    {
        if (account == null && parent != null)
        {
            return ((GWorkerThread)parent).getAccount();
        }
        return account;
    }

    public String getSessionId()
    {
        if (sessionId == null && parent != null)
        {
            return ((GWorkerThread)parent).getSessionId();
        }
        return sessionId;
    }

    public Long getAuditPK()
    {
        if (auditPK == null && parent != null)
        {
            return ((GWorkerThread)parent).getAuditPK();
        }
        return auditPK;
    }

    /**
     * Only a root keeps the value. After a pool has assigned a parent, the call is ignored, so
     * children always read the root's value.
     */
    protected void setAccount(GAccount account)
    {
        if(parent == null)
        {
            this.account = account;
        }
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

    @Override
    public void initializeChildrenThreadPool(int threadCount)
    {
        childrenPool = new GWorkerThreadPool(this, threadCount);
    }

    @Override
    public void addToChildrenThreadPool(WorkerThread task)
    {
        // A task that is not a GWorkerThread, or a call made before initializeChildrenThreadPool,
        // is dropped without notice.
        if(childrenPool != null && task instanceof GWorkerThread)
        {
            childrenPool.runTask(task);
        }
    }

    @Override
    public void run()
    {
        // Registration and unregistration wrap the whole base lifecycle, but only for a root that
        // has an account. Children rely on the root's registration.
        if (parent == null && account != null)
        {
            account.register(this);
        }
        super.run();
        if (parent == null && account != null)
        {
            account.unRegister(this);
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
     * Extra arguments are recorded as a failure message before the status check, so a message is
     * kept even when the status is already 0. Example: updateStatus(0) followed by updateStatus(2)
     * leaves the status at 0.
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

    public String getStatusString()
    {
        return GConstants.OperationStatus.getStatusString(status);
    }
    
    public void doNotSetUserInterruptionErrorMessage()
    {
        doNotSetUserInterruptionErrorMessageFlag = true;
    }

    @Override
    public synchronized void setFailureMessage(Object... failureMessage)
    {
        // A lone Throwable is logged and mapped by getErrorsList. Its status is applied, and its
        // message replaces the exception in the array, so the base class stores that message text
        // instead of the exception. Any other input forces status 0.
        if (failureMessage.length == 1 && failureMessage[0] instanceof Throwable)
        {
            Throwable exception = (Throwable) failureMessage[0];
            logException(exception);
            GErrorHandlerAPI.ErrorsList error = getErrorsList(exception);
            updateStatus(error.getStatus());
            failureMessage[0] = error.getErrorMessage();
        }
        else
        {
            updateStatus(0);
        }

        // After doNotSetUserInterruptionErrorMessage has been called, this exact interruption key
        // is not appended, although the status has already been set to 0.
        if(doNotSetUserInterruptionErrorMessageFlag && failureMessage.length == 1 && failureMessage[0] == "rmp.gsuite.common.operation_interrupted_by_user")
        {
            return;
        }

        super.setFailureMessage(failureMessage);
    }

    /**
     * Default mapping. GBackupWorkerThread and GRestoreWorkerThread override it to return their
     * own error-list types.
     */
    public GErrorHandlerAPI.ErrorsList getErrorsList(Throwable exception)
    {
        return new GErrorHandlerAPI.ErrorsList(exception);
    }
}
