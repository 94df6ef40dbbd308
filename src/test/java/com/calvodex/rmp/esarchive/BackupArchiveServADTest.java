package com.calvodex.rmp.esarchive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The Active Directory branches of the archive servlet (BackupArchiveServAzureTest holds the Azure AD ones). */
class BackupArchiveServADTest {

    /**
     * A domain backed up from its directory twice, an initial and a full backup, whose end starts the archive
     * (ADBackupArchive). Returns the domain and its initial backup once the archive has recorded its run.
     */
    static long[] archivedBackup(String name) throws Exception {
        // The directory is filled with both users and groups, their masks ORed together.
        long id = ADTestDomains.withDirectory(name, ObjectType.User.maskValue | ObjectType.Group.maskValue);
        long initial = ADTestDomains.backup(id, false);
        ADTestDomains.backup(id, true);
        // Waits up to 600 × 100 ms (60 s) for the archive's record. It returns either way, so a
        // timeout shows as a failed assertion in the caller.
        for (int i = 0; i < 600 && ADTestDomains.value("SELECT status FROM rmpbackuparchiveinfo WHERE domain_id = ?", id) == null; i++) {
            Thread.sleep(100);
        }
        return new long[] {id, initial};
    }

    /**
     * The full backup's end archives the backup before it (its snapshot needs the archive repository that an install
     * registers in Elasticsearch); the live full backups of the admin's enabled domains are counted, a disabled domain's
     * are not.
     */
    @Test
    void archiveStatsOfTheEnabledDomains() throws Exception {
        long[] enabled = archivedBackup("archive.example.test");
        long[] disabled = archivedBackup("archiveoff.example.test");
        assertEquals(enabled[1], ADTestDomains.value("SELECT fullbackup_id FROM rmpbackuparchiveinfo WHERE domain_id = ?", enabled[0]));
        // The second domain is disabled only after its archive ran, so both domains have the same
        // backups.
        ADTestDomains.sql("UPDATE adsdomainconfiguration SET admin_status = 0 WHERE domain_id = ?", disabled[0]);
        JSONObject req = new JSONObject().put("delegatedDomains", new JSONArray().put(enabled[0]).put(disabled[0]));
        JSONObject stats = new JSONObject(ADTestDomains.get("/BackupArchiveServ/getADArchiveStats", req));
        // 2 is the enabled domain's two backups; the disabled domain's two are left out.
        assertEquals(2, stats.getInt("noOfIndexedArchives"));
    }
}
