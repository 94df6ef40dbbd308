/*
 * Exercises the tenant settings actions by posting form parameters as the administrator and
 * reading each answer as JSON or as raw text. One test checks that configuring an app fails on the
 * login check and writes no tenant row. Another checks that a service account update that cannot
 * sign in leaves the stored account name as it was. A third checks that the environment checks
 * give no status.
 */
package com.calvodex.rmp.office365.configuration.modernauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureTestData;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TenantSettingsTest {

    /**
     * The methodToCall value picks the action, and params alternate name and value. The body comes
     * back as a plain string because some answers here are not JSON and can only be searched as
     * text.
     */
    static String post(String method, String... params) throws Exception {
        return ProgramUnderTest.admin().post("/TenantSettings.do?methodToCall=" + method, params).body();
    }

    @Test
    void configuringAnAppFailsOnTheUnreachableLoginServiceAndAddsNoTenant() throws Exception {
        // the app is checked at the fixed login.microsoftonline.com address, which fails at once here
        JSONObject answer = new JSONObject(post("configureApp", "TENANT_NAME", "manual.onmicrosoft.com", "APPLICATION_ID", "app-1",
                "OBJECT_ID", "object-1", "APPLICATION_SECRET", "s", "PFX_PASSWORD", "p", "SERVICE_ACCOUNT", "admin@manual.onmicrosoft.com",
                "SERVICE_ACCOUNT_PWD", "pw", "ENVIRONMENT", "AzureCloud"));
        // The failure shows up as an eSTATUS key with no sSTATUS key beside it, and the database
        // lookup that follows returns null, so a failed check leaves no account row for the
        // tenant.
        assertTrue(answer.has("eSTATUS"), answer.toString());
        assertFalse(answer.has("sSTATUS"));
        assertNull(AzureTestData.value("select o365_account_id from rmpo365accountconfiguration where o365_account = ?", "manual.onmicrosoft.com"));
    }

    @Test
    void theServiceAccountIsKeptWhenItCannotBeSignedIn() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("service.onmicrosoft.com");
        // The new account name has spaces around it. The check below expects the stored name still
        // to be admin@<tenant>, so neither the padded nor the trimmed value was saved.
        JSONObject answer = new JSONObject(post("updateServiceAccount", "SERVICE_ACCOUNT", " other@service.onmicrosoft.com ",
                "SERVICE_ACCOUNT_PWD", "pw", "TENANT_NAME", tenant.getString("TENANT_NAME"),
                "O365_ACCOUNT_ID", String.valueOf(tenant.getLong("O365_ACCOUNT_ID")), "ENVIRONMENT", "AzureCloud"));
        assertTrue(answer.getBoolean("ERROR"));
        assertEquals("admin@" + tenant.getString("TENANT_NAME"), AzureTestData.value("select account_name from rmpo365accountconfiguration where o365_account_id = ?", tenant.getLong("O365_ACCOUNT_ID")));
    }

    @Test
    void theEnvironmentChecksNeedTheWindowsRegistry() throws Exception {
        // PowerShell and .NET versions are read through RMPNativeManager.dll, which this machine cannot load
        // (an UnsatisfiedLinkError that the action does not catch): no answer is given
        assertFalse(post("checkRequirements").contains("STATUS"));
        // The body is searched as text because, with no answer given, there is no JSON to parse.
        assertFalse(post("getConnectionStatus").contains("HAS_CONNECTION"));
    }
}
