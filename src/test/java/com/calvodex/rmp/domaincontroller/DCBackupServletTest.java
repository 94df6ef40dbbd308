/*
 * Exercises the DC backup servlet for domains that cannot be reached: DC rows are inserted
 * directly, then configured, backed up, summarised and asked for recovery media over HTTP. The dc
 * helper, also used by DCFullBackupTaskImplTest, stores a DC and applies default settings;
 * settings builds one DC's backup schedule; post sends a request to a servlet path and parses the
 * answer. Without a licence the servlet configures one DC per domain and refuses a manual backup,
 * and it refuses a DC it does not know.
 */
package com.calvodex.rmp.domaincontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.settings.ADTestDomains;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DCBackupServletTest {

    /**
     * A DC as the DC sync stores it (the row by SQL: the sync finds none in an unreachable domain; its default backup
     * settings through the program, as the sync gives them).
     */
    static long dc(long domainId, String name) throws Exception {
        // For dc1.dcsettings.example.test the row gets dc_name dc1, distinguished name
        // CN=dc1,OU=Domain Controllers and object_guid guid-dc1.dcsettings.example.test, with
        // backup_configuration_status -1 until settings are saved.
        ADTestDomains.sql("INSERT INTO rmpdomaincontrollers (domain_id, dc_name, dns_host_name, distinguished_name, object_guid, server_type,"
                + " ip_address, license_type, backup_configuration_status, is_deleted) VALUES (?, ?, ?, ?, ?, 'DC', '-', 0, -1, false)",
                domainId, name.split("\\.")[0], name, "CN=" + name.split("\\.")[0] + ",OU=Domain Controllers", "guid-" + name);
        // The new DC is taken as the domain's highest dc_id, which holds while ids grow with each
        // insert and nothing else adds DCs to the domain at the same time.
        long id = (Long) ADTestDomains.value("SELECT max(dc_id) FROM rmpdomaincontrollers WHERE domain_id = ?", domainId);
        // new ArrayList gives a modifiable list, which List.of alone would not.
        DCBackupConfiguration.setDefaultBackupSettingsForDCs(new ArrayList<>(List.of(id)));
        return id;
    }

    static JSONObject settings(long dcId) {
        // Repository 1, retention 3 and encryption off; the retention is the value the test reads
        // back from rmpdcbackupsettings.
        return new JSONObject().put("dcId", dcId).put("repoId", 1).put("fbFreq", 1).put("fbFreqMask", "127").put("fbTimeSlots", "[[\"02\",\"00\"]]")
                .put("retention", 3).put("isEncryptionEnabled", false);
    }

    /**
     * key becomes the last path segment, as in /DCBackupServlet/saveBackupSettings.
     */
    static JSONObject post(String key, JSONObject req) throws Exception {
        return new JSONObject(ADTestDomains.post("/DCBackupServlet/" + key, req));
    }

    /** Without a licence one DC of a domain can be configured for backup, and no second one. */
    @Test
    void oneDCPerDomainIsConfiguredWithoutALicence() throws Exception {
        long id = ADTestDomains.add("dcsettings.example.test");
        long first = dc(id, "dc1.dcsettings.example.test");
        long second = dc(id, "dc2.dcsettings.example.test");
        JSONObject unconfigured = new JSONObject(ADTestDomains.get("/DCBackupServlet/getUnconfiguredDCs", new JSONObject().put("domainId", id)));
        // Both new DCs count as unconfigured before any settings are saved.
        assertEquals(2, unconfigured.getJSONArray("dcList").length());

        assertEquals(0, post("saveBackupSettings", new JSONObject().put("dcSettings", new JSONArray().put(settings(first)))).getInt("status"));
        // Saving moves the first DC from -1 to 1.
        assertEquals(1, ADTestDomains.value("SELECT backup_configuration_status FROM rmpdomaincontrollers WHERE dc_id = ?", first));
        assertEquals(3L, ADTestDomains.value("SELECT retention FROM rmpdcbackupsettings WHERE dc_id = ?", first));

        JSONObject refused = post("saveBackupSettings", new JSONObject().put("dcSettings", new JSONArray().put(settings(second))));
        assertEquals(-1, refused.getInt("status"));
        assertEquals("rmp.bmr.licensing.cannot_configure_more_than_1dc_per_domain", refused.getString("errorMsg"));
        // The refused DC keeps its -1 status.
        assertEquals(-1, ADTestDomains.value("SELECT backup_configuration_status FROM rmpdomaincontrollers WHERE dc_id = ?", second));
    }

    /** A DC backup now needs a licence: without one it is refused and no backup is recorded. */
    @Test
    void backupNowIsRefusedWithoutALicence() throws Exception {
        long id = ADTestDomains.add("dcbackup.example.test");
        JSONObject answer = post("initiateBackup", new JSONObject().put("dcId", dc(id, "dc1.dcbackup.example.test")));
        assertEquals(-1, answer.getInt("status"));
        assertEquals("rmp.common.cannot_manually_trigger_backup", answer.getString("statusMessage"));
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", id));
    }

    @Test
    void aDCOfNoKnownDomainIsNotAuthorised() throws Exception {
        ADTestDomains.add("dcnone.example.test");
        // 999999 is used as a DC id for which the servlet finds no domain, and the answer is
        // noAuthorization instead of a status.
        assertEquals("rmp.common.noAuthorization", post("initiateBackup", new JSONObject().put("dcId", 999999)).getString("errorMsg"));
    }

    @Test
    void summaryOfADomainWithoutDCBackups() throws Exception {
        long id = ADTestDomains.add("dcsummary.example.test");
        JSONObject tiles = new JSONObject(ADTestDomains.get("/DCBackupServlet/backupSummary/tiles", new JSONObject().put("domainId", id)));
        assertEquals(0, tiles.getInt("dcCount"));
        assertEquals(0, tiles.getInt("failedBackupsCount"));
    }

    /** The recovery media needs the Windows PE image of the ADK: a folder without it makes no ISO. */
    @Test
    void noRecoveryMediaWithoutTheADKImage() throws Exception {
        ADTestDomains.add("dcmedia.example.test");
        // A new, empty temporary folder, so the image cannot be in it.
        String folder = Files.createTempDirectory("adk").toString();
        JSONObject answer = post("createRecoveryMedia", new JSONObject().put("path", folder));
        assertFalse(answer.getBoolean("isExists"));
        assertEquals(-1, answer.getInt("errorCode"));
    }
}
