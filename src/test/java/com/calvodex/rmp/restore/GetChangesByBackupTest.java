/*
 * Checks the endpoints that give an object's changes per backup. Each test adds a domain through
 * ADTestDomains. It keeps one object and a backed-up version of it, stored by SQL or by a real
 * backup of the test directory file. It then sends a req with the domain as d, the object's
 * CURRENTINFO_ID as uid and cid, the backup as bid, and a versions list. Each entry of that list
 * is [backup id, CURRENTINFO_ID, change mask]. The JSON answer is read by position.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.settings.ADTestDomains;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetChangesByBackupTest {

    /** The old and the new values of the attributes a backup changed, in the order of the version's change mask. */
    @Test
    void oldAndNewValuesOfAVersion() throws Exception {
        long id = ADTestDomains.add("changes.example.test");
        long kept = ADTestDomains.keptObject(id, "v-1", "jdoe", "CN=jdoe,OU=Staff,DC=changes,DC=example,DC=test", 1, 0, null);
        // In the version's values, b-prefixed keys carry new values and o-prefixed keys carry old
        // ones. Attribute 7 gets no o7 here, so it has no old value.
        long backup = BackedUpVersions.index(id, kept, "jdoe", new JSONObject().put("b3", "Staff").put("o3", "Sales").put("b7", "555"));
        // The change mask is [7, 3], and it fixes the order of the values in the answer.
        JSONArray versions = new JSONArray().put(new JSONArray().put(backup).put(kept).put(new JSONArray().put(7).put(3)));
        // needOldValue true makes the answer carry the o-prefixed values as well as the b-prefixed
        // ones.
        JSONObject req = new JSONObject().put("d", id).put("uid", kept).put("bid", backup).put("cid", kept).put("recentFetch", false)
                .put("objectType", 1).put("changeType", 1).put("needOldValue", true).put("versions", versions);
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetChangesByBackup", req));
        // Element 0 holds the old values in mask order: there is no o7, so null, then o3 gives
        // "Sales". Element 1 holds the new ones: b7 gives "555", then b3 gives "Staff".
        assertEquals("[null,\"Sales\"]", answer.getJSONArray(0).toString());
        assertEquals("[\"555\",\"Staff\"]", answer.getJSONArray(1).toString());
    }

    /** The current values of an object are those its last backup kept. */
    @Test
    void currentValuesOfABackedUpObject() throws Exception {
        long id = ADTestDomains.withDirectory("current.example.test", ObjectType.User.maskValue);
        long backup = ADTestDomains.backup(id, false);
        long kept = ADTestDomains.kept(id, "Mary Major");
        // An empty change mask with recentFetch true asks for the object's current values rather
        // than a version's changes.
        JSONArray versions = new JSONArray().put(new JSONArray().put(backup).put(kept).put(new JSONArray()));
        JSONObject req = new JSONObject().put("d", id).put("uid", kept).put("bid", backup).put("cid", kept).put("recentFetch", true)
                .put("objectType", 1).put("changeType", 1).put("needOldValue", false).put("versions", versions);
        // Element 1 of the answer maps attribute numbers, as strings, to the values that the last
        // backup of the directory file kept.
        JSONObject current = new JSONArray(ADTestDomains.get("/GetChangesByBackup", req)).getJSONObject(1);
        assertEquals("Mary", current.getString("0"));
        assertEquals("MMajor", current.getString("23"));
    }

    /** The BitLocker view of a computer gives the recovery passwords that the backup kept below it. */
    @Test
    void recoveryPasswordOfAComputer() throws Exception {
        long id = ADTestDomains.add("bitlocker.example.test");
        String dn = "CN=PC1,OU=Laptops,DC=bitlocker,DC=example,DC=test";
        long kept = ADTestDomains.keptObject(id, "pc-1", "PC1", dn, 2, 0, null);
        // Attribute 70 holds a JSON string with a BACKUP_ID, which marks the computer as having
        // BitLocker data in the backup.
        long backup = BackedUpVersions.index(id, kept, "PC1", new JSONObject().put("b70", new JSONObject().put("BACKUP_ID", 1).toString()));
        // Recovery keys live in a per-domain, per-backup index named bitlockerkey_<domain
        // id>_<backup id>.
        String index = "bitlockerkey_" + id + "_" + backup;
        // Any index left under this name by an earlier run on a shared Elasticsearch is dropped
        // first, so only this test's document is found.
        ESIndexer.deleteIndex(index);
        ESIndexer.waitForTemplateIndexing("bitlockerkey");
        ESIndexer.createIndexWithRetry(index, null);
        ESIndexer indexer = new ESIndexer(index);
        // The document's DN is a child of the computer's DN, which is how the key is tied to PC1.
        indexer.indexDocument(new ESIndexer.Document(index, "_doc", "rk-1_" + backup).setSource(Map.of("BACKUP_ID", backup, "OBJECT_GUID", "rk-1",
                "OBJECT_DN", "CN=2024-01-01T00:00:00-00:00{A1},"  + dn, "RECOVERY_PASSWORD", "111111-222222")));
        // Flushing sends the buffered document, and the refresh makes it searchable before the
        // request reads it.
        indexer.flush();
        ESIndexer.refreshIndex(index);
        JSONArray versions = new JSONArray().put(new JSONArray().put(backup).put(kept).put(new JSONArray().put(70)));
        JSONObject req = new JSONObject().put("d", id).put("uid", kept).put("bid", backup).put("cid", kept).put("recentFetch", false)
                .put("objectType", 2).put("changeType", 1).put("needOldValue", false).put("versions", versions);
        JSONArray answer = new JSONArray(ADTestDomains.get("/restore/getbitLocker/simple", req));
        assertEquals("[\"111111-222222\"]", answer.getJSONArray(0).toString());
    }
}
