/*
 * Writes one backed-up user version straight into Elasticsearch, together with the database rows
 * that make it a finished backup. Restore tests then have version data without reading a domain.
 */
package com.calvodex.rmp.restore;

import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.settings.ADTestDomains;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Versions of backed-up objects in Elasticsearch, in the documents BackupImpl writes. */
final class BackedUpVersions {

    private BackedUpVersions() {
    }

    /**
     * A new backup holding one version of a user (attributes 3 and 7 changed) whose kept id is currentInfoId, indexed as a
     * backup indexes it (by the program's indexer: no backup can read an unreachable domain). Returns the backup's id.
     */
    static long index(long domainId, long currentInfoId, String name, JSONObject backupData) throws Exception {
        // The operation row is inserted first so its generated id can serve as the backup id;
        // max(operation_id) for the domain picks that row as long as no other row is inserted for
        // the domain in the meantime.
        ADTestDomains.sql("INSERT INTO rmpoperationinfo (domain_id, operation_type, status, start_time) VALUES (?, 0, 3, now())", domainId);
        long backup = (Long) ADTestDomains.value("SELECT max(operation_id) FROM rmpoperationinfo WHERE domain_id = ?", domainId);
        // The backup is its own full backup: the same id goes into operation_id and fullbackup_id,
        // with the initial-backup type.
        ADTestDomains.sql("INSERT INTO rmpfullbackupinfo (domain_id, operation_id, fullbackup_id, backup_type, status) VALUES (?, ?, ?, ?, 1)",
                domainId, backup, backup, BackupType.InitBackup.ordinal());
        // There is one index per domain and backup, so domain 5 and backup 12 give
        // versioninfo_5_12. The index is deleted first so that a leftover index of that name adds
        // no documents, and it is created only once the versioninfo template is in place.
        String index = "versioninfo_" + domainId + "_" + backup;
        ESIndexer.deleteIndex(index);
        ESIndexer.waitForTemplateIndexing("versioninfo");
        ESIndexer.createIndexWithRetry(index, null);
        Map<String, Object> source = new HashMap<>();
        source.put("BACKUP_ID", backup);
        source.put("FULLBACKUP_ID", backup);
        source.put("BACKUP_TYPE", BackupType.InitBackup.ordinal());
        source.put("CURRENTINFO_ID", currentInfoId);
        source.put("OBJECT_GUID", currentInfoId);
        // The GUID string ends with currentInfoId, so an id of 4 gives
        // 5d2c1d8e-0000-4000-8000-000000000004.
        source.put("OBJECT_GUID_STRING", "5d2c1d8e-0000-4000-8000-00000000000" + currentInfoId);
        source.put("OBJECT_NAME", name);
        source.put("OBJECT_LOCATION", "OU=Staff");
        source.put("OBJECT_TYPE", ObjectType.User.maskValue);
        source.put("PARENT_GUID", "00000000-0000-0000-0000-000000000000");
        source.put("CHANGE_TYPE", 1);
        source.put("CHANGE_MASK", List.of(3, 7));
        source.put("ATTR_LIST", List.of(3, 7));
        source.put("BACKUP_DATA", backupData.toString());
        source.put("ORG_OBJ_TYPE_PRIORITY", ObjectType.User.id);
        source.put("PREFERENCE_DATA", "{}");
        // The document is flushed from the indexer and the index is refreshed, so searches see the
        // document as soon as this method returns.
        ESIndexer indexer = new ESIndexer(index);
        indexer.indexDocument(new ESIndexer.Document(index, "_doc", true).setSource(source));
        indexer.flush();
        ESIndexer.refreshIndex(index);
        return backup;
    }

}
