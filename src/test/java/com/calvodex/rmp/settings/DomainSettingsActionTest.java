/*
 * Drives the /DomainSettingsAction/<key> endpoints against domains that ADTestDomains adds and
 * that no directory server answers. Reads go through call(), which sends the request object with
 * ADTestDomains.get and parses the answer as a JSON object, and most results are nested under "d".
 * Changes go through ADTestDomains.post. Besides the JSON answered, the tests check the rows left
 * in tables such as adsdomainconfiguration, rmpdomainconfiguration, adsdcconfiguration and
 * rmpbackupsettings, read back with ADTestDomains.value. Every test adds its own domains, and most
 * of the tables are checked per domain, except where a count spans the whole table.
 */
package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DomainSettingsActionTest {

    /**
     * The key becomes the last path segment. An answer that is not a JSON object makes the
     * JSONObject constructor throw JSONException.
     */
    private static JSONObject call(String key, JSONObject req) throws Exception {
        return new JSONObject(ADTestDomains.get("/DomainSettingsAction/" + key, req));
    }

    @Test
    void dcListOfAStoredDomain() throws Exception {
        // add returns the domain id, and name maps it back to the stored name that these endpoints
        // take as "domain".
        String name = ADTestDomains.name(ADTestDomains.add("dcs.example.test"));
        JSONObject answer = call("getDCList", new JSONObject().put("domain", name));
        // The domain is added with a single DC named "dc1." plus its name, and it is the first one
        // listed.
        assertEquals("dc1." + name, answer.getJSONObject("d").getJSONArray("dcs").getString(0));
    }

    /**
     * No domain is reachable here: credentials entered are refused as "servers not operational"; the stored ones only
     * count as wrong for a wrong password or missing privilege, so they pass (-1).
     */
    @Test
    void credentialsOfAnUnreachableDomain() throws Exception {
        long id = ADTestDomains.add("creds.example.test");
        JSONObject entered = new JSONObject().put("domainId", id).put("admin", "CREDS\\admin").put("password", "pw");
        // Entered credentials are checked against the domain and refused with status 10003.
        assertEquals(10003, call("CredentialStatus", entered).getInt("status"));
        // With no credentials given, only the stored ones are checked.
        assertEquals(-1, call("CredentialStatus", new JSONObject().put("domainId", id)).getInt("status"));
        // CheckCredentialUpdate maps the message text alone to an answer: this wrong-password
        // message gives isVerified false and error id 10001.
        JSONObject check = call("CheckCredentialUpdate", new JSONObject().put("errorMsg", "ads.native.username/password.wrong")).getJSONObject("d");
        assertFalse(check.getBoolean("isVerified"));
        assertEquals(10001, check.getInt("errorId"));
        // No initial object count can be synced from a domain that is not reachable.
        assertFalse(call("SyncInitialObjectCount", new JSONObject().put("domainId", id)).getBoolean("status"));
    }

    @Test
    void discoverDCsOfAnUnreachableDomainFindsNone() throws Exception {
        String name = ADTestDomains.name(ADTestDomains.add("discover.example.test"));
        // Discovery reaches no server, so it answers an empty DC list rather than the stored one.
        JSONObject answer = call("DiscoverDCs", new JSONObject().put("domain", name));
        assertEquals(0, answer.getJSONObject("d").getJSONArray("dcs").length());
        // FetchDclist takes its arguments nested under "param", including the DC names to try;
        // naming the stored DC still yields none.
        JSONObject param = new JSONObject().put("domain", name).put("dc", new JSONArray().put("dc1." + name))
                .put("admin", "administrator").put("pwd", "pw");
        assertEquals(0, call("FetchDclist", new JSONObject().put("param", param)).getJSONObject("d").getJSONArray("dcs").length());
    }

    /** The answer to adding a domain: its row once added, or the code of the error met. */
    @Test
    void answerToAddingADomain() throws Exception {
        long id = ADTestDomains.add("added.example.test");
        // The "success" message makes IsDomainAdded look the domain up and answer its row, which
        // starts with the domain id.
        JSONObject added = call("IsDomainAdded", new JSONObject().put("domain", ADTestDomains.name(id)).put("errorMsg", "success")).getJSONObject("d");
        assertTrue(added.getBoolean("isVerified"));
        assertEquals(id, added.getJSONArray("domainInfo").getLong(0));
        // A known error message is answered with its error id instead, here 10006, and isVerified
        // false.
        JSONObject exists = call("IsDomainAdded", new JSONObject().put("domain", ADTestDomains.name(id)).put("errorMsg", "Given Domain is already exists")).getJSONObject("d");
        assertFalse(exists.getBoolean("isVerified"));
        assertEquals(10006, exists.getInt("errorId"));
        // a credential update knows no such error
        assertEquals(0, call("CheckCredentialUpdate", new JSONObject().put("errorMsg", "Given Domain is already exists")).getJSONObject("d").getInt("errorId"));
    }

    /** A technician who is no admin is given no role in a domain by answering that it added it. */
    @Test
    void aTechnicianIsGivenNoAdminRoleByAnsweringThatItAddedADomain() throws Exception {
        // Counting the existing claimuser logins gives each run a login name that is not yet
        // taken.
        String user = "claimuser" + ADTestDomains.value("SELECT count(*) FROM aaalogin WHERE name LIKE 'claimuser%'");
        LocalLogins.create(user, "Right-8");
        String name = ADTestDomains.name(ADTestDomains.add("claimed.example.test"));
        // The request is URL-encoded by hand because Session.get takes the raw path and query.
        String req = URLEncoder.encode(new JSONObject().put("domain", name).put("errorMsg", "success").toString(), StandardCharsets.UTF_8);
        // The answer is ignored, and only the delegated-roles table is checked afterwards.
        ProgramUnderTest.login(user, "Right-8").get("/DomainSettingsAction/IsDomainAdded?req=" + req);
        // No row may hold role 1 in this domain for any technician.
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM adstechniciandelegatedroles WHERE domain_name = ? AND role_id = 1", name));
    }

    @Test
    void backupAndDiscoveryStatus() throws Exception {
        long id = ADTestDomains.add("status.example.test");
        // A freshly added domain has no backup configured.
        assertFalse(call("IsBackupConfigured", new JSONObject().put("domainId", id)).getBoolean("status"));
        // true while discovery is yet to start (DomainSettings.isDomainDiscovered)
        assertTrue(call("domainDiscoveryStatus", new JSONObject()).getBoolean("status"));
    }

    /** Without a licence a second enabled domain is refused; disabling is not gated. */
    @Test
    void enablingASecondDomainIsRefusedWithoutALicence() throws Exception {
        // The first domain counts against the licence, so the second one cannot also be enabled.
        ADTestDomains.add("first.example.test");
        String second = ADTestDomains.name(ADTestDomains.add("second.example.test"));
        // Disabling goes through without a licence check and sets admin_status to 0.
        ADTestDomains.post("/DomainSettingsAction/EnableDomain", new JSONObject().put("domain", second).put("toSet", "false"));
        assertEquals(0, ADTestDomains.value("SELECT admin_status FROM adsdomainconfiguration WHERE domain_name = ?", second));
        JSONObject answer = new JSONObject(ADTestDomains.post("/DomainSettingsAction/EnableDomain",
                new JSONObject().put("domain", second).put("toSet", "true")));
        // The enable request is answered with isSuccess -1, and admin_status stays 0.
        assertEquals(-1, answer.getInt("isSuccess"));
        assertEquals(0, ADTestDomains.value("SELECT admin_status FROM adsdomainconfiguration WHERE domain_name = ?", second));
    }

    /** A deleted domain takes its rows with it: its DCs are no longer listed and the backup settings of the rest are answered. */
    @Test
    void aDeletedDomainLeavesNoRowsAndTheOthersKeepTheirBackupSettings() throws Exception {
        long kept = ADTestDomains.add("kept.example.test");
        long gone = ADTestDomains.add("removed.example.test");
        String name = ADTestDomains.name(gone);
        // A successful delete is answered with d equal to 1.
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/DeleteDomain", new JSONObject().put("domain", name))).getInt("d"));
        for (String table : new String[] {"adsdcconfiguration", "rmpbackupsettings", "rmpcommonoperationinfo"}) {
            // The table name is passed as the assertion's message, so a failure names the table
            // that kept rows.
            assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM " + table + " WHERE domain_id = ?", gone), table);
        }
        assertEquals(0, call("getDCList", new JSONObject().put("domain", name)).getJSONObject("d").getJSONArray("dcs").length());
        // The dashboard parameter is an empty JSON object, URL-encoded. Position 1 of the answer
        // holds the domains' rows.
        JSONArray domains = new JSONArray(ProgramUnderTest.admin().get("/BackupSettings?dashboard=%7B%7D").body()).getJSONArray(1);
        // The kept domain's row must start with its id followed by its quoted name.
        assertTrue(domains.toString().contains("[" + kept + ",\"" + ADTestDomains.name(kept) + "\""), domains.toString());
    }

    @Test
    void defaultDomainAndDelete() throws Exception {
        String name = ADTestDomains.name(ADTestDomains.add("default.example.test"));
        long gone = ADTestDomains.add("gone.example.test");
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/DefaultDomain", new JSONObject().put("domain", name))).getInt("d"));
        // The default flag is stored as the text 'true' or 'false', not as a boolean.
        assertEquals("true", ADTestDomains.value("SELECT is_default_domain FROM adsdomainconfiguration WHERE domain_name = ?", name));
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/NonDefaultDomain", new JSONObject().put("domain", name))).getInt("d"));
        assertEquals("false", ADTestDomains.value("SELECT is_default_domain FROM adsdomainconfiguration WHERE domain_name = ?", name));
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/DeleteDomain", new JSONObject().put("domain", ADTestDomains.name(gone)))).getInt("d"));
        // The deleted domain's row is gone from rmpdomainconfiguration too.
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpdomainconfiguration WHERE domain_id = ?", gone));
    }

    /** Deleting the default domain makes one of the remaining domains the default. */
    @Test
    void deletingTheDefaultDomainLeavesAnotherOneDefault() throws Exception {
        ADTestDomains.add("stays.example.test");
        String name = ADTestDomains.name(ADTestDomains.add("defaultgone.example.test"));
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/DefaultDomain", new JSONObject().put("domain", name))).getInt("d"));
        assertEquals(1, new JSONObject(ADTestDomains.post("/DomainSettingsAction/DeleteDomain", new JSONObject().put("domain", name))).getInt("d"));
        // The count spans every domain in the table, not only this test's two, so exactly one
        // default may remain among all of them.
        assertEquals(1L, ADTestDomains.value("SELECT count(*) FROM adsdomainconfiguration WHERE is_default_domain = 'true'"));
    }
}
