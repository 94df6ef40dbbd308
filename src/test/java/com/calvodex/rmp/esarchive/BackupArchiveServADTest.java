package com.calvodex.rmp.esarchive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The Active Directory branches of the archive servlet (BackupArchiveServTest holds the Azure AD ones). */
class BackupArchiveServADTest {

    /**
     * A finished initial backup that is still live, and its archive as the archiving step records it (by SQL: no
     * backup can read an unreachable domain, and archiving needs the Windows storage library).
     */
    static void archivedBackup(long domainId, long archivedSize) throws Exception {
        ADTestDomains.sql("INSERT INTO rmpoperationinfo (domain_id, operation_type, status, start_time) VALUES (?, 0, ?, now())",
                domainId, OperationStatus.Completed.ordinal());
        long backup = (Long) ADTestDomains.value("SELECT max(operation_id) FROM rmpoperationinfo WHERE domain_id = ?", domainId);
        ADTestDomains.sql("INSERT INTO rmpfullbackupinfo (domain_id, operation_id, fullbackup_id, backup_type, status) VALUES (?, ?, ?, ?, ?)",
                domainId, backup, backup, BackupType.InitBackup.ordinal(), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId());
        ADTestDomains.sql("INSERT INTO rmpbackuparchiveinfo (domain_id, fullbackup_id, archive_name, archived_size, live_size, module_id, status)"
                + " VALUES (?, ?, ?, ?, 0, ?, ?)", domainId, backup, "ad_archive_" + domainId + "_" + backup, archivedSize,
                (long) ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal(), ArchiveConstants.Status.Success.ordinal());
    }

    /** Archives and live full backups of the admin's enabled domains are counted; a disabled domain's are not. */
    @Test
    void archiveStatsOfTheEnabledDomains() throws Exception {
        long enabled = ADTestDomains.add("archive.example.test");
        long disabled = ADTestDomains.add("archiveoff.example.test");
        archivedBackup(enabled, 2048);
        archivedBackup(disabled, 4096);
        ADTestDomains.sql("UPDATE adsdomainconfiguration SET admin_status = 0 WHERE domain_id = ?", disabled);
        JSONObject req = new JSONObject().put("delegatedDomains", new JSONArray().put(enabled).put(disabled));
        JSONObject stats = new JSONObject(ADTestDomains.get("/BackupArchiveServ/getADArchiveStats", req));
        assertEquals(1, stats.getInt("noOfArchives"));
        assertEquals(2048, stats.getLong("totArchiveSize"));
        assertEquals(1, stats.getInt("noOfIndexedArchives"));
    }
}
