/*
 * Guards work on one folder with a fair lock and caps how many folders are worked on at once
 * through the shared bounded queue from WDUtil.getRunningFoldersQueue. lockCheck retries every
 * five seconds until this folder is unlocked and the queue has room, then takes the lock and adds
 * one token. lockRelease, called on the same thread, unlocks and removes a token. register and
 * unRegister track the worker threads using the folder, in a set guarded by its own monitor.
 */
package com.calvodex.rmp.workdrive.account;

import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class WDFolder {

    private static final Object LOCK = new Object();

    private final String folderId;
    private final ReentrantLock folderLock = new ReentrantLock(true);
    private final HashSet<WDWorkerThread> runningOperations = new HashSet<>();

    WDFolder(String folderId){
        this.folderId = folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void register(WDWorkerThread workerThread){
        synchronized (runningOperations) {
            runningOperations.add(workerThread);
        }
    }

    public void unRegister(WDWorkerThread workerThread){
        synchronized (runningOperations){
            runningOperations.remove(workerThread);
        }
    }

    public boolean lockCheck() throws InterruptedException {
        WDUtil.getLogger().logInfo(folderId + " Before");

        boolean canLock;
        do {
            synchronized (LOCK){
                // The static LOCK makes check-then-take atomic across all folders, so two threads
                // cannot both claim the last free queue slot. put then does not wait, as long as
                // every producer goes through this block.
                canLock = (!isLocked() && WDUtil.getRunningFoldersQueue().remainingCapacity() > 0);
                if (canLock) {
                    WDUtil.getLogger().logInfo(folderId + " Before 1");
                    folderLock.lock();
                    WDUtil.getLogger().logInfo(folderId + " Before 2");
                    WDUtil.getRunningFoldersQueue().put(true);
                }
            }
            if(!canLock){
                Thread.sleep(5000);
            }
        }while (!canLock);

        WDUtil.getLogger().logInfo(folderId + " After");
        return true;
    }

    public void lockRelease(){

        WDUtil.getLogger().logInfo(folderId + " Before");
        // A call from a thread that does not hold the lock does nothing, so a queue token is
        // removed only when a held lock is released.
        if(folderLock.isHeldByCurrentThread()) {
            folderLock.unlock();
            WDUtil.getLogger().logInfo(folderId + " Before 1");
            WDUtil.getRunningFoldersQueue().poll();
        }

        WDUtil.getLogger().logInfo(folderId + " After");
    }

    public boolean isLocked(){
        return folderLock.isLocked();
    }

}
