/*
 * Tracks running WorkDrive backups, restores and per-user count updates in static maps, so that
 * jobs on one backup exclude each other and can be stopped. Each backup id gets two fair locks:
 * one for the backup itself and one for jobs that depend on it, such as restores. A job registers
 * by taking its lock and unregisters by releasing it, and lockBackup takes both so nothing else
 * runs on that backup. A stop sets a per-lock signal that makes registrations fail until the lock
 * is free again. Register and unregister must run on the same thread, because only the holding
 * thread can release a lock.
 */
package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.restore.WDRestoreCollector;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class WDOperationsManager {
    private static class WDOperation<T extends WDWorkerThread> {
        /**
         * A fair lock, so waiting jobs acquire it in the order they arrived.
         */
        private final ReentrantLock lock = new ReentrantLock(true);
        /**
         * The worker currently holding the lock, kept so that stop can terminate it; null when
         * idle.
         */
        private T object;
        private final AtomicBoolean stopSignal = new AtomicBoolean(false);

        private boolean lockCheck(T object) {
            WDUtil.getLogger().logInfo(String.valueOf(object), "Before");
            // Blocks until the previous holder releases the lock. If a stop arrived in the
            // meantime, the lock is given back and false is returned, so the job does not start.
            // Otherwise the caller becomes the holder and must later call lockRelease on the same
            // thread.
            lock.lock();
            synchronized (stopSignal) {
                if (stopSignal.get()) {
                    if (lock.isHeldByCurrentThread())
                        lock.unlock();
                } else
                    this.object = object;
                WDUtil.getLogger().logInfo(String.valueOf(object), "After", String.valueOf(!stopSignal.get()));
                // Read inside the monitor, so the result matches the branch taken above.
                return !stopSignal.get();
            }
        }

        private void lockRelease() {
            WDUtil.getLogger().logInfo(String.valueOf(object), "Before");
            // From a thread that does not hold the lock, nothing is unlocked, but object is still
            // cleared.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
                WDUtil.getLogger().logInfo(String.valueOf(object), "After");
            }
            object = null;
        }

        private void stop(boolean stopDBUpdates, Object... failureMessage) {
            synchronized (stopSignal) {
                // A second stop while the signal is still set does nothing.
                if (stopSignal.get())
                    return;
                WDUtil.getLogger().logInfo(String.valueOf(object), "Before");
                stopSignal.set(true);
                try {
                    // An exception from terminating the holder is ignored, so the signal still
                    // gets its clearing thread.
                    if (object != null)
                        object.terminateThread(stopDBUpdates, false, true, true, failureMessage);
                } catch (Exception ignore) {
                }
                // Clear the stop signal once the current holder has released the lock
                new Thread(() -> {
                    // Polls once a second until no thread holds the lock, then clears the signal
                    // so that later registrations can succeed again.
                    try {
                        while (lock.isLocked()) Thread.sleep(1000);
                        stopSignal.set(false);
                    } catch (Exception ignore) {
                    }
                }).start();
                WDUtil.getLogger().logInfo(String.valueOf(object), "After");
            }
        }
    }

    private static class WDOperations<T extends WDWorkerThread> {
        private final HashMap<Long, WDOperation<T>> operations = new HashMap<>();

        /**
         * Creates the entry on first use, so get never returns null and callers always share one
         * WDOperation per identifier.
         */
        public WDOperation<T> get(long identifier) {
            synchronized (operations) {
                if (!operations.containsKey(identifier))
                    operations.put(identifier, new WDOperation<>());
                return operations.get(identifier);
            }
        }

        /**
         * If an entry is removed while a job still holds its lock, a later get creates a fresh,
         * unlocked WDOperation for the same id.
         */
        public void delete(long identifier) {
            synchronized (operations) {
                operations.remove(identifier);
            }
        }
    }

    private static final WDOperations<WDBackupCollector> BACKUPS = new WDOperations<>();
    /**
     * Pairs of backup id and user id with a count update in progress; each pair appears at most
     * once.
     */
    private static final TupleList<Long, Long> RUNNING_COUNT_UPDATE_JOBS = new TupleList<>();

    /**
     * Restores by restore identifier, used to reject a second run of the same restore and to reach
     * a running one for stopping.
     */
    private static final HashMap<Long, WDRestoreCollector> RUNNING_RESTORES = new HashMap<>();
    private static final WDOperations<WDWorkerThread> BACKUP_DEPENDENT_JOBS = new WDOperations<>();

    public static boolean registerRunningBackup(WDBackupCollector backupCollector) {
        return BACKUPS.get(backupCollector.getBackupId()).lockCheck(backupCollector);
    }

    public static void unregisterRunningBackup(WDBackupCollector backupCollector) {
        BACKUPS.get(backupCollector.getBackupId()).lockRelease();
    }

    public static void stopBackup(long backupId, boolean stopDBUpdates) {
        BACKUPS.get(backupId).stop(stopDBUpdates, "rmp.gsuite.common.operation_interrupted_by_user");
    }

    public static void deleteBackup(long backupId) {
        BACKUPS.delete(backupId);
    }

    public static void registerRunningCountUpdateJobs(long backupIdentifier, long userUniqueId) throws Exception {
        synchronized (RUNNING_COUNT_UPDATE_JOBS) {
            // A duplicate pair throws instead of waiting, so the caller must not start the update.
            if (RUNNING_COUNT_UPDATE_JOBS.indexOf(backupIdentifier, userUniqueId) != -1)
                throw new Exception("Count Update for [" + backupIdentifier + "," + userUniqueId + "] already running");
            RUNNING_COUNT_UPDATE_JOBS.add(backupIdentifier, userUniqueId);
        }
    }

    public static void unregisterRunningCountUpdateJobs(long backupIdentifier, long userUniqueId) {
        synchronized (RUNNING_COUNT_UPDATE_JOBS) {
            int index = RUNNING_COUNT_UPDATE_JOBS.indexOf(backupIdentifier, userUniqueId);
            if (index != -1)
                RUNNING_COUNT_UPDATE_JOBS.remove(index);
        }
    }

    public static boolean registerRunningRestore(WDRestoreCollector restoreCollector) {
        synchronized (RUNNING_RESTORES) {
            // A restore already registered is refused before the backup lock is touched.
            if (RUNNING_RESTORES.containsKey(restoreCollector.getRestoreIdentifier()))
                return false;
            RUNNING_RESTORES.put(restoreCollector.getRestoreIdentifier(), restoreCollector);
        }
        // Taken outside the RUNNING_RESTORES monitor, so a restore waiting here does not block
        // other restores from registering or being stopped. Restores of one backup therefore run
        // one after another.
        return BACKUP_DEPENDENT_JOBS.get(restoreCollector.getBackupId()).lockCheck(restoreCollector);
    }

    public static void unregisterRunningRestore(WDRestoreCollector restoreCollector) {
        synchronized (RUNNING_RESTORES) {
            RUNNING_RESTORES.remove(restoreCollector.getRestoreIdentifier());
        }
        BACKUP_DEPENDENT_JOBS.get(restoreCollector.getBackupId()).lockRelease();
    }

    public static void stopRestore(long restoreIdentifier, boolean stopDBUpdates) {
        WDRestoreCollector restoreCollector = null;
        synchronized (RUNNING_RESTORES) {
            if (RUNNING_RESTORES.containsKey(restoreIdentifier))
                restoreCollector = RUNNING_RESTORES.get(restoreIdentifier);
        }
        // An unknown restore id is ignored. Unlike stopBackupDependentJobs, this sets no stop
        // signal, so restores queued on the same backup still run.
        if (restoreCollector != null)
            restoreCollector.terminateThread(stopDBUpdates,
                    false,
                    true,
                    true,
                    "rmp.gsuite.common.operation_interrupted_by_user");
    }

    public static void stopBackupDependentJobs(long backupId, boolean stopDBUpdates) {
        BACKUP_DEPENDENT_JOBS.get(backupId).stop(stopDBUpdates, "rmp.gsuite.common.operation_interrupted_by_user");
    }

    public static void deleteBackupDependentJobs(long backupId) {
        BACKUP_DEPENDENT_JOBS.delete(backupId);
    }

    public static boolean isBackupLocked(long backupId) {
        // True while any thread holds either lock, including a thread that called lockBackup.
        return BACKUPS.get(backupId).lock.isLocked() || BACKUP_DEPENDENT_JOBS.get(backupId).lock.isLocked();
    }

    public static void lockBackup(long backupId) {
        WDUtil.getLogger().logAPICall("Backup_"+backupId);
        WDUtil.getLogger().logInfo("Backup_"+backupId,"Before");
        // The backup lock is taken before the dependent-jobs lock; every caller that takes both
        // must use this order to avoid a lock-order deadlock. Each call blocks until the running
        // jobs finish.
        BACKUPS.get(backupId).lock.lock();
        WDUtil.getLogger().logInfo("Backup_"+backupId,"After");
        WDUtil.getLogger().logInfo("Backup_"+backupId,"Before");
        BACKUP_DEPENDENT_JOBS.get(backupId).lock.lock();
        WDUtil.getLogger().logInfo("Backup_"+backupId,"After");
    }

    public static void releaseBackup(long backupId) {
        WDUtil.getLogger().logInfo("Backup_"+backupId,"Before");
        // Each lock is released only if this thread holds it, so a call without a matching
        // lockBackup does nothing.
        if (BACKUPS.get(backupId).lock.isHeldByCurrentThread()) {
            BACKUPS.get(backupId).lock.unlock();
            WDUtil.getLogger().logInfo("Backup_"+backupId,"After");
        }
        WDUtil.getLogger().logInfo("Backup_"+backupId,"Before");
        if (BACKUP_DEPENDENT_JOBS.get(backupId).lock.isHeldByCurrentThread()) {
            BACKUP_DEPENDENT_JOBS.get(backupId).lock.unlock();
            WDUtil.getLogger().logInfo("Backup_"+backupId,"After");
        }
    }

}
