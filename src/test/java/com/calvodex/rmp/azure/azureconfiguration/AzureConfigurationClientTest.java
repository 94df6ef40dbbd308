/*
 * Checks the Azure account listing the admin gets from the configuration client. A tenant added
 * through the program's import shows with its name, account name and environment but no password.
 * It drops out once its account row is disabled.
 */
package com.calvodex.rmp.azure.azureconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AzureConfigurationClientTest {

    /**
     * Finds the listed account whose AZ_ACCOUNT_ID equals the given tenant id, or returns null; on
     * the way it checks that ACCOUNTS_EXIST is true exactly when the list is not empty.
     */
    static JSONObject account(long tenantId) throws Exception {
        String body = ProgramUnderTest.admin().post("/AzureConfigurationClient.do?methodToCall=getAccountDetails").body();
        JSONObject details = new JSONObject(body);
        assertEquals(details.getJSONArray("O365_ACCOUNTS").length() > 0, details.getBoolean("ACCOUNTS_EXIST"));
        JSONArray accounts = details.getJSONArray("O365_ACCOUNTS");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("AZ_ACCOUNT_ID") == tenantId) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void theAzureTenantsAreListedWithoutSecretsAndADisabledAccountIsLeftOut() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("azlist.onmicrosoft.com");
        JSONObject account = account(tenant.getLong("TENANT_ID"));
        assertEquals(tenant.getString("TENANT_NAME"), account.getString("O365_ACCOUNT"));
        assertEquals("admin@" + tenant.getString("TENANT_NAME"), account.getString("ACCOUNT_NAME"));
        assertEquals(0, account.getInt("AZURE_ENVIRONMENT"));
        assertFalse(account.has("PASSWORD"));

        // the account switched off (by SQL: its enable/disable job belongs to the Exchange account settings)
        AzureTestData.update("update rmpo365accountconfiguration set is_enabled = false where o365_account_id = ?", tenant.getLong("O365_ACCOUNT_ID"));
        // Null here means the account is no longer in the list at all.
        assertEquals(null, account(tenant.getLong("TENANT_ID")));
    }
}
