/*
 * Runs the BackupSettingsClient request handler end to end through the admin session of
 * ProgramUnderTest. Each test adds its own tenant with AzureTestData, posts a JSON request and
 * checks two things: the JSON answer, and the rows left in the Azure tables. post and call carry
 * the requests, and schedule builds the body of a save. operations counts a tenant's rows in
 * azureoperations, which is how the tests tell whether a backup was really started. Two tests go
 * past the handler: one drives the tenant registry and the startup directly, and one drives a
 * BackupWorker directly.
 */
package com.calvodex.rmp.azure.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.backup.BackupWorker;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupSettingsClientTest {

    /**
     * The handler method travels in the query string as methodToCall. The whole request object is
     * serialized into the single form field "req". The raw body is returned so that a caller can
     * read an answer that is not JSON.
     */
    static String post(String method, JSONObject req) throws Exception {
        return ProgramUnderTest.admin().post("/BackupSettingsClient.do?methodToCall=" + method, "req", req.toString()).body();
    }

    /**
     * The answer is parsed as a JSON object. A body that is not an object fails the test with a
     * parse exception, not with an assertion.
     */
    static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(post(method, req));
    }

    static JSONObject schedule(long tenantId, boolean noBackups) throws Exception {
        // times and fullbackuptime are JSON arrays sent as strings of [hour, minute] pairs, so
        // "[[\"2\",\"30\"]]" asks for one run at 2:30. backupFrequency "1" is the value the tests
        // later find in incremental_backup_frequency in place of the default 3.
        JSONObject schedule = new JSONObject().put("domainId", tenantId).put("domainName", "tenant").put("backupFrequency", "1")
                .put("times", "[[\"2\",\"30\"]]").put("fullbackupFrequency", "0").put("fullbackuptime", "[[\"3\",\"0\"]]")
                .put("fullbackupMask", "1").put("weeklyMask", "0").put("dynamicGroupMember", true)
                .put("repositoryId", AzureTestData.localRepositoryId());
        // noBackups chooses between the two kinds of save the tests use. With false it is a plain
        // save; with true it is the save that also starts the initial backup.
        return new JSONObject().put("schedule", schedule).put("noBackups", noBackups);
    }

    static long operations(long tenantId) throws Exception {
        // The count comes back as a Long, hence the cast. Callers compare the result with int
        // literals, which widen to long.
        return (Long) AzureTestData.value("select count(*) from azureoperations where tenant_id = ?", tenantId);
    }

    @Test
    void aNewTenantHasTheDefaultSettingsOnTheLocalNodeAndNoSchedule() throws Exception {
        JSONObject tenant = AzureTestData.addTenant("settings.onmicrosoft.com");
        long tenantId = tenant.getLong("TENANT_ID");
        // A fresh tenant has exactly one settings row, and it comes back under DOMAIN_DETAILS.
        JSONArray details = call("getBackupSettings", new JSONObject().put("tenantId", tenantId)).getJSONArray("DOMAIN_DETAILS");
        assertEquals(1, details.length());
        JSONObject settings = details.getJSONObject(0);
        assertEquals(tenant.getString("TENANT_NAME"), settings.getString("DOMAIN_NAME"));
        assertEquals(3, settings.getInt("INCREMENTAL_BACKUP_FREQUENCY"));
        assertEquals(AzureTestData.localRepositoryId(), settings.getLong("REPOSITORY_ID"));
        assertTrue(settings.getBoolean("IS_ENABLED"));

        // This method takes the tenant under the key TENANT rather than tenantId. It answers with
        // ERROR_MSG because no schedule has been saved yet.
        assertTrue(call("getNextScheduledBackup", new JSONObject().put("TENANT", tenantId)).has("ERROR_MSG"));
        JSONObject backup = call("backupNow", new JSONObject().put("tenantId", tenantId).put("backupType", 1));
        assertTrue(backup.has("ALERT_MSG"), backup.toString());
        // No operation row is written, so the ALERT_MSG answer did not start a backup.
        assertEquals(0, operations(tenantId));
    }

    @Test
    void savingTheScheduleChecksTheLicenceUnlessItStartsTheInitialBackup() throws Exception {
        long tenantId = AzureTestData.addTenant("schedule.onmicrosoft.com").getLong("TENANT_ID");
        AzureTestData.addTrackedUser(tenantId, "Alice");

        // a plain save checks the licence, whose free edition counts no Azure AD object: the tracked user is one too many
        assertEquals("-4", call("saveBackupSettings", schedule(tenantId, false)).get("d").toString());
        // The default frequency of 3 is still stored, so the refused save changed nothing.
        assertEquals(3, AzureTestData.value("select incremental_backup_frequency from azurebackupsettings where tenant_id = ?", tenantId));

        // the save that starts the initial backup is not held by the licence
        assertEquals("1", call("saveBackupSettings", schedule(tenantId, true)).get("d").toString());
        assertEquals(1, AzureTestData.value("select incremental_backup_frequency from azurebackupsettings where tenant_id = ?", tenantId));
        assertEquals(true, AzureTestData.value("select exclude_dynamic_group_member from azurebackupsettings where tenant_id = ?", tenantId));
        // The request carries one incremental time and one full-backup time, and two schedule rows
        // are expected for the tenant.
        assertEquals(2L, AzureTestData.value("select count(*) from azurebackupschedules where tenant_id = ?", tenantId));
        assertEquals(true, AzureTestData.value("select is_backup_configured from azuretenantconfiguration where tenant_id = ?", tenantId));
        assertTrue(call("getNextScheduledBackup", new JSONObject().put("TENANT", tenantId)).has("NEXT_SYNC_TIME"));

        // the initial backup is under way (it retries Microsoft Graph, whose fixed address fails at once here)
        assertEquals(1L, AzureTestData.value("select count(*) from azureoperations where tenant_id = ? and operation_type = ?", tenantId, AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()));
        // backupType 2 is asked for while the initial backup is recorded for the tenant. The
        // answer is ERROR_MSG and the operation count stays at 1.
        JSONObject again = call("backupNow", new JSONObject().put("tenantId", tenantId).put("backupType", 2));
        assertTrue(again.has("ERROR_MSG"), again.toString());
        assertEquals(1, operations(tenantId));
    }

    /** A tenant stored before a restart is known only once the start registers the stored tenants; then its backup starts. */
    @Test
    void aTenantStoredBeforeARestartIsRegisteredByTheStartAndItsInitialBackupStarts() throws Exception {
        long tenantId = AzureTestData.addTenant("restart.onmicrosoft.com").getLong("TENANT_ID");
        // Dropping the tenant from the in-memory registry leaves only its stored row, the state
        // after a restart. handleAzureStartup must register the tenant again before the save can
        // start its initial backup.
        AzureAccountManager.getCollectionManager().unRegisterAzureTenant(tenantId);
        AzureConfigurationServer.handleAzureStartup();
        assertEquals("1", call("saveBackupSettings", schedule(tenantId, true)).get("d").toString());
        assertEquals(1L, AzureTestData.value("select count(*) from azureoperations where tenant_id = ? and operation_type = ?",
                tenantId, AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()));
    }

    /** A backup now that fails before it starts, here for a tenant the start has not registered yet, says so instead of answering as a started one. */
    @Test
    void aBackupNowThatCannotStartIsNotAnsweredAsStarted() throws Exception {
        long tenantId = AzureTestData.addTenant("unregistered.onmicrosoft.com").getLong("TENANT_ID");
        // The tenant is stored but not registered. backupNow must answer with ERROR_MSG and write
        // no operation row.
        AzureAccountManager.getCollectionManager().unRegisterAzureTenant(tenantId);
        JSONObject backup = call("backupNow", new JSONObject().put("tenantId", tenantId).put("backupType", 2));
        assertTrue(backup.has("ERROR_MSG"), backup.toString());
        assertEquals(0, operations(tenantId));
    }

    /** A backup stopped by the tenant's deletion before its thread gets to run still frees the tenant. */
    @Test
    void aBackupStoppedBeforeItStartsFreesTheTenant() throws Exception {
        long tenantId = AzureTestData.addTenant("stopped.onmicrosoft.com").getLong("TENANT_ID");
        // terminate is called before run, and run is called on the test thread instead of a new
        // one. The worker therefore meets the stop at once and the check after it runs
        // synchronously. The assertion is that the tenant's in-progress flag is cleared even on
        // this path.
        BackupWorker worker = new BackupWorker(tenantId, "admin", AzureConstants.AzureOperationType.INIT_BACKUP, false);
        worker.terminate("Tenant has been deleted");
        worker.run();
        assertFalse(AzureAccountManager.getCollectionManager().getAzureTenant(tenantId).isAllOperationInProgress());
    }

    @Test
    void afterAFailedInitialBackupTheFullBackupIsRefusedWithoutALicence() throws Exception {
        long tenantId = AzureTestData.addTenant("refused.onmicrosoft.com").getLong("TENANT_ID");
        AzureTestData.addTrackedUser(tenantId, "Alice");
        Date start = new Date();
        long init = AzureBackupUtil.populateOperation(tenantId, start, AzureConstants.AzureOperationType.INIT_BACKUP, "admin");
        // The initial backup is recorded as FAILED with zero objects, so the next initial backup
        // the tenant asks for is treated as the full one.
        AzureBackupUtil.updateOperationInfo(init, start, 0L, "[]", AzureConstants.AzureOperationStatus.FAILED, "failed");

        // the initial backup the save asks for becomes a full backup, which needs the licence
        assertEquals("1", call("saveBackupSettings", schedule(tenantId, true)).get("d").toString());
        call("backupNow", new JSONObject().put("tenantId", tenantId).put("backupType", 2));
        // The one row is the failed initial backup, so neither the save nor backupNow added an
        // operation.
        assertEquals(1, operations(tenantId));
    }

    @Test
    void operationCountsListsAndChartsComeFromTheTenantsOperations() throws Exception {
        long tenantId = AzureTestData.addTenant("operations.onmicrosoft.com").getLong("TENANT_ID");
        // Three operations are made: a completed full backup with 40 objects, a completed restore
        // with 2 objects, and an incremental backup left RUNNING.
        Date start = new Date(System.currentTimeMillis() - 60_000);
        long full = AzureBackupUtil.populateOperation(tenantId, start, AzureConstants.AzureOperationType.FULL_BACKUP, "admin");
        AzureBackupUtil.updateOperationInfo(full, start, 40L, "[]", AzureConstants.AzureOperationStatus.COMPLETED, "");
        long restore = AzureBackupUtil.populateOperation(tenantId, start, AzureConstants.AzureOperationType.RESTORE, "admin");
        AzureBackupUtil.updateOperationInfo(restore, start, 2L, "[]", AzureConstants.AzureOperationStatus.COMPLETED, "");
        long running = AzureBackupUtil.populateOperation(tenantId, new Date(), AzureConstants.AzureOperationType.INCREMENTAL_BACKUP, "admin");
        AzureBackupUtil.updateOperationStatus(running, AzureConstants.AzureOperationStatus.RUNNING);

        JSONObject active = call("getActiveOperationsCount", new JSONObject().put("ACCOUNT_ID", tenantId));
        // Only the running incremental counts as active. The restore is completed, so
        // RESTORE_COUNT is 0.
        assertEquals(1, active.getInt("BACKUP_COUNT"));
        assertEquals(0, active.getInt("RESTORE_COUNT"));

        // OPERATION_TYPE 0 selects backups and 1 selects restores, as the assertions below show.
        // Rows 1 to 10 form the first page.
        JSONObject page = new JSONObject().put("ACCOUNT_ID", tenantId).put("OPERATION_TYPE", 0).put("IS_DATE_RANGE", false)
                .put("STARTING_ROW_NUMBER", 1).put("ENDING_ROW_NUMBER", 10);
        JSONArray backups = call("getOperationListByCount", page).getJSONArray("BACKUP_LIST");
        assertEquals(1, backups.length(), "the running backup and the restore are not listed");
        assertEquals(full, backups.getJSONObject(0).getLong("BACKUP_ID"));
        assertEquals(40, backups.getJSONObject(0).getInt("OBJECT_COUNT"));

        // put changes the same page object and returns it, so the chart request reuses the paging
        // with OPERATION_TYPE now 1. Restores still come back under BACKUP_LIST.
        JSONArray restores = call("getOperationsChartData", page.put("OPERATION_TYPE", 1)).getJSONArray("BACKUP_LIST");
        assertEquals(1, restores.length());
        assertEquals("Restore", restores.getJSONObject(0).getString("OPERATION_TYPE"));
        assertEquals(2, restores.getJSONObject(0).getInt("OBJECT_COUNT"));
    }

    @Test
    void theFreeEditionCannotSwitchATenantOffAndADisabledTenantStartsNoInitialBackup() throws Exception {
        long tenantId = AzureTestData.addTenant("disable.onmicrosoft.com").getLong("TENANT_ID");
        // switching a tenant on or off is not for the free edition, which an install without a licence is
        assertFalse(call("modifyTenantSettings", new JSONObject().put("TO_SET", false).put("TENANT_ID", tenantId)).getBoolean("IS_SUCCESS"));
        assertEquals(true, AzureTestData.value("select is_enabled from azurebackupsettings where tenant_id = ?", tenantId));

        // a tenant switched off (by SQL, as a licensed edition does) saves no schedule and starts no initial backup
        AzureTestData.update("update azurebackupsettings set is_enabled = false where tenant_id = ?", tenantId);
        JSONObject saved = call("saveBackupSettings", schedule(tenantId, true));
        // A disabled tenant answers with d of 0 plus an ERROR_MSG.
        assertEquals(0, saved.getInt("d"));
        assertTrue(saved.has("ERROR_MSG"));
        assertEquals(3, AzureTestData.value("select incremental_backup_frequency from azurebackupsettings where tenant_id = ?", tenantId));
        // The frequency is unchanged and no operation row exists, so the save neither stored the
        // schedule nor started a backup.
        assertEquals(0, operations(tenantId));
    }
}
