/*
 * Process-wide registry of Mailbox objects keyed by mailbox id, created lazily as a single
 * instance through getCollectionManager, so every caller shares the same Mailbox and lock for an
 * id.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.backup.O365BackupServer;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class MailboxManager {

    private static MailboxManager instance = null;
    private ConcurrentHashMap<Long, Mailbox> mailboxHash = null;

    public static MailboxManager getCollectionManager() {
        if (instance == null) {
            synchronized (MailboxManager.class) {
                if (instance == null) {
                    instance = new MailboxManager();
                }
            }
        }
        return instance;
    }

    private MailboxManager() {
        LogWriter.office365.info("API called: MailboxManager.MailboxManager()");
        mailboxHash = new ConcurrentHashMap<Long, Mailbox>();
    }

    /**
     * Only the backup case registers anything; otherwise the call does nothing. Each MAILBOX_ID in
     * the configured list is parsed as a long, so a non-numeric id throws and stops the loop,
     * leaving earlier ids registered.
     */
    public void registerAllMailboxes(Long operationId, boolean isBackup) throws Exception{
        LogWriter.office365.info("API called: MailboxManager.registerAllMailboxes(" + operationId + "," + isBackup +")");
        if(isBackup){
            JSONArray mbxs = O365BackupServer.getConfiguredMailboxes(operationId);
            for(int i = 0; i < mbxs.length(); i++){
                registerMailbox(Long.parseLong(mbxs.getJSONObject(i).get("MAILBOX_ID").toString()));
            }
        }        
    }

    /**
     * An id that is already present keeps its existing Mailbox and lock.
     */
    public void registerMailbox(long mailboxId) throws Exception {
        LogWriter.office365.info("API called: MailboxManager.registerMailbox(" + mailboxId + ")");
        if (!mailboxHash.containsKey(mailboxId)) {
            mailboxHash.put(mailboxId, new Mailbox(mailboxId));
        }
    }

    /**
     * Returns null for an id that was never registered.
     */
    public Mailbox getMailbox(Long mailboxId) {
        LogWriter.office365.info("API called: MailboxManager.getMailbox(" + mailboxId + ")");
        return mailboxHash.get(mailboxId);
    }
}
