package com.calvodex.rmp.util.workerthreadutil;

/**
 * Pool type that initializeChildrenThreadPool creates for WDWorkerThread; its class makes
 * WorkerThreadPool log through Logger.WORKDRIVE_LOGGER.
 */
public class WDWorkerThreadPool extends WorkerThreadPool
{
    public WDWorkerThreadPool(int threadCount)
    {
        super(threadCount);
    }

    public WDWorkerThreadPool(WorkerThread parent, int threadCount)
    {
        super(parent, threadCount);
    }

}
