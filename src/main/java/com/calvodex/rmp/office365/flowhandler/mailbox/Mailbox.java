/*
 * Per-mailbox coordination: a fair ReentrantLock that callers use to serialize work on one
 * mailbox, and a map of ongoing MailboxOperationThreads keyed by their modified identifier, all of
 * which can be stopped together.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Mailbox {

    private Long mailboxId = null;
    /**
     * Fair, so waiting threads acquire it in arrival order. lockCheck and lockRelease must be
     * paired on the same thread, because ReentrantLock throws when a non-owner unlocks.
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    private HashMap<String, MailboxOperationThread> ongoingOperations = new HashMap<String, MailboxOperationThread>();
    private final Object ongoingOperationsLock = new Object();

    public Mailbox(Long mailboxId) throws Exception {
        LogWriter.office365.info("API called: Mailbox.Mailbox(" + mailboxId + ")");
        this.mailboxId = mailboxId;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    /**
     * Pauses one second before reading the lock state, and the answer can change as soon as it is
     * returned.
     */
    public synchronized boolean isLocked() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            LogWriter.office365.info("Interrupted Exception inside isLocked()");
        }
        return lock.isLocked();
    }

    /**
     * Blocks until the lock is free and always returns true.
     */
    public boolean lockCheck() {
        LogWriter.office365.info("API called: Mailbox.lockCheck()");
        LogWriter.office365.severe("Inside LockCheck " + Thread.currentThread().getId());
        lock.lock();
        LogWriter.office365.severe("Outside LockCheck " + Thread.currentThread().getId());
        return true;
    }

    public void lockRelease() {
        LogWriter.office365.info("API called: Mailbox.lockRelease()");
        lock.unlock();
    }

    /**
     * An operation with the same identifier replaces the earlier entry.
     */
    public void registerOperation(MailboxOperationThread thread) {
        synchronized (ongoingOperationsLock) {
            ongoingOperations.put(thread.getModifiedIdentifier(), thread);
        }
    }

    public void deleteOperation(MailboxOperationThread thread) {
        synchronized (ongoingOperationsLock) {
            ongoingOperations.remove(thread.getModifiedIdentifier());
        }
    }

    /**
     * Each registered operation is told to terminate for unlicensing while the map lock is held,
     * and then the map is emptied.
     */
    public void deleteOngoingOperations() {
        synchronized (ongoingOperationsLock) {
            for(MailboxOperationThread thread : ongoingOperations.values()) {
                thread.terminateDueToUnlicensing();
            }
            ongoingOperations.clear();
        }
    }
}
