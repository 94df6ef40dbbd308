/*
 * Pool type that initializeChildrenThreadPool creates for GWorkerThread; its class alone makes
 * WorkerThreadPool log through Logger.GSUITE_LOGGER.
 */
package com.calvodex.rmp.util.workerthreadutil;

public class GWorkerThreadPool extends WorkerThreadPool
{
    public GWorkerThreadPool(int threadCount)
    {
        super(threadCount);
    }

    public GWorkerThreadPool(WorkerThread parent, int threadCount)
    {
        super(parent, threadCount);
    }
}
