/*
 * A process-wide registry of restore operations keyed by restore id, created lazily on first use.
 * registerRestore adds a Restore and registers each of its mailboxes with the mailbox manager, but
 * only the first time an id is seen. Later calls with the same id only log. No method here removes
 * an entry.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class RestoreCollectionManager {

    private static RestoreCollectionManager instance = null;
    private ConcurrentHashMap<Long, Restore> restoreHash = null;

    public static RestoreCollectionManager getCollectionManager() {
        // Double-checked creation, so the class lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (RestoreCollectionManager.class) {
                if (instance == null) {
                    instance = new RestoreCollectionManager();
                }
            }
        }
        return instance;
    }

    private RestoreCollectionManager() {
        LogWriter.office365.info("API called: RestoreCollectionManager.RestoreCollectionManager()");
        restoreHash = new ConcurrentHashMap<>();
    }

    public void registerRestore(long restoreId, JSONArray mailboxIds) throws Exception {

        LogWriter.office365.info("API called: RestoreCollectionManager.registerRestore(" + restoreId + ")");
        // A repeated id leaves the existing Restore and its mailbox registrations untouched.
        if (!restoreHash.containsKey(restoreId)) {
            restoreHash.put(restoreId, new Restore(restoreId));
            MailboxManager mbxManager = MailboxManager.getCollectionManager();
            // getLong throws on an entry that is not a number. The Restore then stays in the map
            // with only the mailboxes registered before that entry.
            for (int i = 0; i < mailboxIds.length(); i++) {
                mbxManager.registerMailbox(mailboxIds.getLong(i));
            }
            LogWriter.office365.info("Restore with RestoreId:" + restoreId + " is registered successfully!");
        } else {
            LogWriter.office365.info("This restore operation with restoreId:" + restoreId + " is already in progress!");
        }
    }
    
    public Restore getRestoreObject(Long restoreId) {
        LogWriter.office365.info("API called: RestoreCollectionManager.getRestoreObject(" + restoreId + ")");
        // Returns null for an id that was never registered.
        return restoreHash.get(restoreId);
    }
}
