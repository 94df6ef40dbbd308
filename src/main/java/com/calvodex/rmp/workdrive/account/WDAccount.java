package com.calvodex.rmp.workdrive.account;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles all operations related to a TEAM and its members
 *
 */
public class WDAccount {

    /**
     * The account ID is fixed at construction; WDAccountManager caches one instance per ID.
     */
    private final long accountId;
    private final ReentrantLock enumerationLock = new ReentrantLock(true);

    /**
     * The folder cache is static, so every account shares it and folder IDs must be unique across
     * accounts.
     */
    private static final ConcurrentHashMap<String, WDFolder> FOLDERS = new ConcurrentHashMap<>();

    WDAccount(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * Taken by WDTeamEnumerator.lockResource, so isEnumerationRunning is true while one runs.
     */
    public void enumerationLockCheck() {
        enumerationLock.lock();
    }

    public void enumerationLockRelease() {
        // Only the owning thread may unlock; a call from any other thread is a no-op.
        if (enumerationLock.isHeldByCurrentThread()) {
            enumerationLock.unlock();
        }
    }

    public boolean isEnumerationRunning() {
        // This reports whether any thread holds the lock, not whether the current thread holds it.
        return enumerationLock.isLocked();
    }

    /**
     * Enumerate the TEAM and its users
     *
     * @param sessionId        Session ID of the operation
     * @param awaitCompletion true if method has to wait till the operation is completed
     *
     * @return the enumeration result when waited for, otherwise true
     */
    public boolean enumerate(String sessionId, boolean... awaitCompletion) {
        // When an enumeration is already running, no new one starts and the method returns true.
        if (!isEnumerationRunning()) {
            WDTeamEnumerator enumerator = new WDTeamEnumerator(accountId, sessionId);
            new Thread(enumerator).start();
            // Only the first awaitCompletion flag is read; with no flag the call returns at once.
            if (awaitCompletion.length > 0 && awaitCompletion[0]) {
                enumerator.awaitCompletion();
                return enumerator.isSuccessful();
            }
        }
        return true;
    }

    /**
     * The method is synchronized so the check and the put happen as one step and one WDFolder is
     * created per ID.
     */
    public synchronized WDFolder getFolder(String folderId) {
        if(!FOLDERS.containsKey(folderId)) {
            FOLDERS.put(folderId, new WDFolder(folderId));
        }
        return FOLDERS.get(folderId);
    }
}
