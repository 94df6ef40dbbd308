package com.calvodex.rmp.tenants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Drives the Microsoft 365 tenant configuration endpoints against tenants added through
 * AzureTestData. The tests cover account listing, add and update without the Windows runtime,
 * configure and refresh against an unreachable service, running-operation status, and deletion
 * with the linked Azure tenant's cleanup. Every request goes through the call helper as the admin
 * user, and results are checked both in the answer and in the database. Tests that depend on
 * background cleanup poll the database up to 50 times at 100 ms.
 */
class TenantConfigClientTest {

    private static JSONObject call(String method, JSONObject req) throws Exception {
        // The method name goes in the query string and the request as the "req" form value. The
        // body must be a JSON object, or parsing throws.
        String body = ProgramUnderTest.admin().post("/TenantConfigClient.do?methodToCall=" + method, "req", req.toString()).body();
        return new JSONObject(body);
    }

    /**
     * A linear search by Microsoft 365 account id that returns null when the account is absent, so
     * absence can be asserted directly.
     */
    private static JSONObject find(JSONArray accounts, long o365Id) {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID") == o365Id) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void accountDetailsListTheTenantWithItsAzureModuleAndApp() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("list.onmicrosoft.com");
        long o365Id = tenant.getLong("O365_ACCOUNT_ID");
        // Stores a module error under key "2" with SUCCESS status, which the listing must pass
        // back as an object.
        TenantConfigUtil.updateDBEntry(o365Id, 5, "{\"2\":\"no SharePoint\"}", TenantConstants.ConfigurationStatus.SUCCESS);

        JSONObject details = call("getAccountDetails", new JSONObject());
        JSONObject account = find(details.getJSONArray("O365_ACCOUNTS"), o365Id);
        assertEquals(tenant.getString("TENANT_NAME"), account.getString("TENANT_NAME"));
        assertEquals(tenant.getLong("TENANT_ID"), account.getLong("AZ_ACCOUNT_ID"));
        // -1 stands for no SharePoint account linked to the tenant.
        assertEquals(-1, account.getLong("SP_ACCOUNT_ID"));
        assertEquals("no SharePoint", account.getJSONObject("ERROR_MESSAGE").getString("2"));
        assertTrue(account.getBoolean("AAD_APP_ENABLED"));
        assertEquals("SUCCESS", account.getJSONObject("APP_DETAILS").getString("APPLICATION_STATUS"));
        assertFalse(account.has("PASSWORD"), "secrets are not listed");
        // The same tenant also appears among the Azure accounts, while no SharePoint account entry
        // exists for it.
        assertTrue(find(details.getJSONArray("AZ_ACCOUNTS"), o365Id) != null);
        assertNull(find(details.getJSONArray("SP_ACCOUNTS"), o365Id));
    }

    /** The Exchange account refresh stores its status text where a Microsoft 365 account keeps its modules' errors. */
    @Test
    void afterOneOfThreeTenantsIsRefreshedAllThreeAreListedWithTheirStatus() throws Exception {
        long[] ids = new long[3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = AzureTestData.addTenant("listed" + i + ".onmicrosoft.com").getLong("O365_ACCOUNT_ID");
        }
        // The refresh goes through a different endpoint, TenantConfigurationClient, posted
        // directly rather than through call.
        ProgramUnderTest.admin().post("/TenantConfigurationClient.do?methodToCall=refreshAccount", "req", new JSONObject().put("O365_ACCOUNT_ID", ids[0]).toString());
        // After that refresh, the stored error message is plain text rather than a JSON object.
        assertFalse(AzureTestData.value("select error_message from rmpo365accountconfiguration where o365_account_id = ?", ids[0]).toString().startsWith("{"));

        JSONArray accounts = call("getAccountDetails", new JSONObject()).getJSONArray("O365_ACCOUNTS");
        for (long id : ids) {
            // Every one of the three tenants is still listed with SUCCESS, including the refreshed
            // one.
            assertEquals(TenantConstants.ConfigurationStatus.SUCCESS.getId(), find(accounts, id).getInt("ACCOUNT_STATUS"), accounts.toString());
        }
        // The plain-text status is listed as an empty error object rather than breaking the
        // listing.
        assertTrue(find(accounts, ids[0]).getJSONObject("ERROR_MESSAGE").isEmpty());
    }

    @Test
    void addingAndUpdatingFailWithoutTheWindowsRuntimeAndStoreNothing() throws Exception {
        JSONObject req = new JSONObject().put("USERNAME", "admin@new.onmicrosoft.com").put("PASSWORD", "pw")
                .put("AZURE_ENVIRONMENT", 0).put("MODERN_AUTH_ENABLED", false).put("PFX_PASSWORD", "")
                .put("CERT_THUMBPRINT", "").put("O365_ACCOUNT_ID", -1).put("TENANT_NAME", "new.onmicrosoft.com");
        // the PowerShell/.NET probe reads the Windows registry through RMPNativeManager.dll before anything is contacted
        JSONObject added = call("addAccount", req);
        assertFalse(added.getBoolean("IS_SUCCESSFUL"));
        assertTrue(added.getString("ERROR_MSG").length() > 0);
        // With "having count(*) > 0", the query yields no row, and so null, when no configuration
        // for that account name exists.
        assertNull(AzureTestData.value("select count(*) from rmpo365accountconfiguration where o365_account = ? having count(*) > 0", "new.onmicrosoft.com"));

        JSONObject tenant = AzureTestData.addTenant("update.onmicrosoft.com");
        // put changes req in place, so the update reuses every earlier field with the new id and
        // user name.
        JSONObject updated = call("updateAccount", req.put("O365_ACCOUNT_ID", tenant.getLong("O365_ACCOUNT_ID")).put("USERNAME", "other@update.onmicrosoft.com"));
        assertFalse(updated.getBoolean("IS_SUCCESSFUL"));
        // The stored account name is still the one addTenant wrote, so the failed update changed
        // nothing.
        assertEquals("admin@" + tenant.getString("TENANT_NAME"), AzureTestData.value("select account_name from rmpo365accountconfiguration where o365_account_id = ?", tenant.getLong("O365_ACCOUNT_ID")));
    }

    @Test
    void refreshAndConfigureAnswerTheFailureOfTheUnreachableService() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("refresh.onmicrosoft.com");
        long o365Id = tenant.getLong("O365_ACCOUNT_ID");

        JSONObject configured = call("configureAccount", new JSONObject().put("O365_ACCOUNT_ID", o365Id)
                .put("MODULE_TO_CONFIGURE", TenantConstants.Module.AZURE_AD.getId()).put("CLIENT_ID", "id").put("CLIENT_SECRET", "s"));
        assertFalse(configured.getBoolean("IS_SUCCESSFUL"));
        // The failed configure leaves modules_configured at the value it had before the call.
        assertEquals(5, AzureTestData.value("select modules_configured from rmpo365accountconfiguration where o365_account_id = ?", o365Id));

        // the app check reaches the fixed login.microsoftonline.com address, which fails at once here; the refresh
        // then marks the account failed with no modules
        JSONObject refreshed = call("refreshAccount", new JSONObject().put("O365_ACCOUNT_ID", o365Id));
        assertFalse(refreshed.getBoolean("IS_SUCCESSFUL"));
        assertEquals("o365.admin.office_365_stgs.restapi_details_credential_error", refreshed.getString("ERROR_MSG"));
        // The failed refresh clears the configured modules to 0 and marks the account FAILED.
        assertEquals(0, AzureTestData.value("select modules_configured from rmpo365accountconfiguration where o365_account_id = ?", o365Id));
        assertEquals(TenantConstants.ConfigurationStatus.FAILED.getId(), AzureTestData.value("select status from rmpo365accountconfiguration where o365_account_id = ?", o365Id));
    }

    @Test
    void runningOperationStatusFollowsTheAzureOperations() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("running.onmicrosoft.com");
        JSONObject req = new JSONObject().put("O365_ACCOUNT_ID", tenant.getLong("O365_ACCOUNT_ID"));
        // With no Azure operation yet, nothing is running.
        assertFalse(call("getRunningOperationStatus", req).getBoolean("status"));

        long operationId = AzureBackupUtil.populateOperation(tenant.getLong("TENANT_ID"), new Date(), AzureConstants.AzureOperationType.FULL_BACKUP, "admin");
        // The status is set to RUNNING by SQL through the enum's ordinal, since that ordinal is
        // the stored value.
        AzureTestData.update("update azureoperations set status = ? where operation_id = ?", AzureConstants.AzureOperationStatus.RUNNING.ordinal(), operationId);
        assertTrue(call("getRunningOperationStatus", req).getBoolean("status"));
    }

    @Test
    void deletingMarksTheAccountDeletedAndRemovesItsAzureTenant() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("delete.onmicrosoft.com");
        long o365Id = tenant.getLong("O365_ACCOUNT_ID");
        assertTrue(call("deleteAccount", new JSONObject().put("O365_ACCOUNT_ID", o365Id)).getBoolean("status"));
        assertEquals(true, AzureTestData.value("select is_deleted from rmpo365accountconfiguration where o365_account_id = ?", o365Id));
        // The Azure tenant row is removed after deleteAccount returns, so the test polls for up to
        // 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && AzureTestData.value("select tenant_id from azuretenantconfiguration where tenant_id = ?", tenant.getLong("TENANT_ID")) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(AzureTestData.value("select tenant_id from azuretenantconfiguration where tenant_id = ?", tenant.getLong("TENANT_ID")));
        // With "having count(*) > 0", null means the tenant has no backup schedules left.
        assertNull(AzureTestData.value("select count(*) from azurebackupschedules where tenant_id = ? having count(*) > 0", tenant.getLong("TENANT_ID")));
    }

    /** An Azure tenant that start-up failed to register is removed all the same. */
    @Test
    void deletingRemovesAnAzureTenantThatIsNotRegistered() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("unregistered.onmicrosoft.com");
        // Unregistering first means deleteAccount finds no registration for the tenant, yet still
        // removes its row.
        AzureAccountManager.getCollectionManager().unRegisterAzureTenant(tenant.getLong("TENANT_ID"));
        assertTrue(call("deleteAccount", new JSONObject().put("O365_ACCOUNT_ID", tenant.getLong("O365_ACCOUNT_ID"))).getBoolean("status"));
        for (int i = 0; i < 50 && AzureTestData.value("select tenant_id from azuretenantconfiguration where tenant_id = ?", tenant.getLong("TENANT_ID")) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(AzureTestData.value("select tenant_id from azuretenantconfiguration where tenant_id = ?", tenant.getLong("TENANT_ID")));
    }
}
