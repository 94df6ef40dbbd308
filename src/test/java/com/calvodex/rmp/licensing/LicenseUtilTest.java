/*
 * Checks the licence pages of an install with no licence: the details page, registration, and an
 * upgrade sent without a file. The middle test adds an AD domain and an Azure tenant with a
 * tracked user before it registers. It then checks that a backup-now request and a save of Azure
 * AD backup settings are both refused, and that neither leaves a trace in the database.
 */
package com.calvodex.rmp.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.settings.ADTestDomains;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Without a licence the install is the free edition, long expired; registering it lifts no check, and no licence file is accepted. */
class LicenseUtilTest {

    @Test
    void theLicencePageShowsTheProductItsExpiredFreeEditionAndItsUsage() throws Exception {
        // The details page wraps its fields in a "d" object.
        JSONObject details = new JSONObject(ProgramUnderTest.admin().get("/License.do?methodToCall=getDetails").body()).getJSONObject("d");
        assertEquals("CalvoDex RecoveryManager Plus", details.getString("PRODUCT_NAME"));
        assertEquals("0", details.getString("LICENSE_TYPE_CODE"), details.toString());
        // A negative DAYS_TO_EXPIRE means the free edition has already expired.
        assertEquals(-16, details.getInt("DAYS_TO_EXPIRE"));
        // COMPONENT_DETAILS holds Objects as a JSON string, so it is parsed a second time.
        assertEquals("0", new JSONObject(details.getJSONObject("COMPONENT_DETAILS").getString("Objects")).getString("NumberOfObjects"));
        assertTrue(details.getInt("CURRENT_OBJECTS") >= 0 && details.getInt("CURRENT_MAILBOXES") >= 0 && details.has("CURRENT_ZOHO_USERS"), details.toString());
    }

    @Test
    void afterRegisteringABackupNowAndAnAzureADBackupSettingsSaveAreStillRefused() throws Exception {
        long domainId = ADTestDomains.add("registered.example.test");
        long tenantId = AzureTestData.addTenant("registered.onmicrosoft.com").getLong("TENANT_ID");
        AzureTestData.addTrackedUser(tenantId, "Alice");
        try {
            HttpResponse<String> registered = ProgramUnderTest.admin().get("/License.do?methodToCall=register");
            // Registering answers with a 302 redirect and stores IS_REGISTERED as the string
            // "true".
            assertEquals(302, registered.statusCode());
            assertEquals("true", ProgramUnderTest.value("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'IS_REGISTERED'"));

            // the extended trial that registering grants ended long before the licence did
            assertEquals(-1, new JSONObject(ADTestDomains.post("/BackupNowServ", new JSONObject().put("domainId", domainId))).getInt("status"));
            // The refused backup must leave no operation row for the domain.
            assertEquals(0L, ProgramUnderTest.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", domainId));
            // the free edition licenses no Azure AD object, and the tenant's user is tracked
            JSONObject schedule = new JSONObject().put("domainId", tenantId).put("backupFrequency", "1").put("times", "[[\"2\",\"30\"]]")
                    .put("fullbackupFrequency", "0").put("fullbackuptime", "[[\"3\",\"0\"]]").put("dynamicGroupMember", true);
            JSONObject saved = new JSONObject(ProgramUnderTest.admin().post("/BackupSettingsClient.do?methodToCall=saveBackupSettings",
                    "req", new JSONObject().put("schedule", schedule).put("noBackups", false).toString()).body());
            // Taking toString of "d" compares -4 whatever JSON type the answer uses.
            assertEquals("-4", saved.get("d").toString());
            // The stored incremental frequency stays 3 rather than the "1" the refused request
            // sent.
            assertEquals(3, AzureTestData.value("select incremental_backup_frequency from azurebackupsettings where tenant_id = ?", tenantId));
        } finally {
            // a registered free edition reads as an extended trial: the other tests see the unregistered install
            ProductSubscriptionInfo.isRegistered = false;
            // The static flag and the stored row are reset together, so neither keeps the install
            // registered.
            ProgramUnderTest.update("UPDATE SystemParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'IS_REGISTERED'");
        }
    }

    @Test
    void anUpgradeWithoutALicenceFileFails() throws Exception {
        // The body is trimmed before it is compared with the message key.
        assertEquals("rmp.license.upload_failure", ProgramUnderTest.admin().post("/License.do?methodToCall=upgradeLicense").body().trim());
    }
}
