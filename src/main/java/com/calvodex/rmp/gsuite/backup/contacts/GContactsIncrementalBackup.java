/*
 * Backs up a batch of People API contacts through GContactsParser, then rewrites already indexed
 * contact documents whose resource name has changed. backupContacts parses each person and then
 * flushes pending renames. If any contact in the batch failed, it stops the owning thread. finish
 * flushes whatever renames remain, whatever their number. The parser's contactsToBeUpdated map is
 * the shared state: parsing fills it, and each flush empties it.
 */
package com.calvodex.rmp.gsuite.backup.contacts;

import com.google.api.services.people.v1.model.Person;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GContactsIncrementalBackup {

    private final GContactsBackupThread contactsBackupThread;
    private final GContactsParser parser;

    GContactsIncrementalBackup(GContactsBackupThread contactsBackupThread) {
        this.contactsBackupThread = contactsBackupThread;
        this.parser = new GContactsParser(this.contactsBackupThread);
    }

    void backupContacts(List<Person> personList) {
        parser.initializeBatch();
        for(Person person : personList) {
            parser.parseContact(person, true);
        }
        handleContactsModified(false);
        if(!parser.isBatchSuccessful()) {
            contactsBackupThread.terminate(parser.getFailureMessage());
        }
    }

    void finish() {
        handleContactsModified(true);
    }

    private void handleContactsModified(boolean forceBackup) {
        // A flush runs at 500 or more pending renames, or at any non-zero count when forced by
        // finish. For example, 499 pending entries wait during backupContacts, but finish writes
        // them.
        if((forceBackup && parser.getContactsToBeUpdated().size() > 0) || parser.getContactsToBeUpdated().size() >= 500) {
            // If the thread was force-terminated, the pending renames are thrown away rather than
            // written.
            if(this.contactsBackupThread.isForceTerminated()){
                this.parser.getContactsToBeUpdated().clear();
                return;
            }
            ArrayList<String> contactsIds = new ArrayList<>(parser.getContactsToBeUpdated().keySet());

            // Only the "id" field is requested, for the contacts indexed at the last backup point
            // whose id is one of the previous resource names.
            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint = GItemsExplorerServer.getContactItems(contactsBackupThread.userBackupThread.getUserUniqueId(), contactsBackupThread.backupCollector.getBackupId(),
                    contactsBackupThread.backupCollector.getLastBackupIdentifier(), new IterableWithSize<>(contactsIds), new ArrayList<>(Collections.singletonList("id")));
            GESDumper mailboxContentDumper = contactsBackupThread.backupCollector.getMailboxContentDumper();
            for(Map<String, Object> source : itemsAtPrevBackupPoint) {
                // The stored id is a previous resource name, so it looks up and replaces itself
                // with the current name. The document is then updated in place under its removed
                // docId.
                source.put("id", parser.getContactsToBeUpdated().get((String) source.get("id")));
                mailboxContentDumper.updateDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", source.remove("docId").toString()).setSource(source));
            }
            parser.getContactsToBeUpdated().clear();
        }
    }
}
