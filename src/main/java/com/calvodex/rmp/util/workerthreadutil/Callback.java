/*
 * Hook that WorkerThread.run invokes with the finished worker, after its task and final DB update.
 */
package com.calvodex.rmp.util.workerthreadutil;

public interface Callback
{
    public void call(WorkerThread workerThread);
}
