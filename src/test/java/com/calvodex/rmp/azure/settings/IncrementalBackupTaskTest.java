package com.calvodex.rmp.azure.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTestData;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;

import java.util.Date;

import org.junit.jupiter.api.Test;

class IncrementalBackupTaskTest {

    /**
     * Counts the tenant's incremental-backup operations. The type is stored by its enum ordinal,
     * so reordering AzureOperationType changes what this query matches.
     */
    static Object incrementals(long tenantId) throws Exception {
        return AzureTestData.value("select count(*) from azureoperations where tenant_id = ? and operation_type = ?",
                tenantId, AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal());
    }

    @Test
    void theScheduledIncrementalBackupRunsUnlessPausedAndIsNotHeldByTheLicence() throws Exception {
        long tenantId = AzureTestData.addTenant("incrtask.onmicrosoft.com").getLong("TENANT_ID");
        Date start = new Date();
        // The tenant gets a completed initial backup before its schedule is written, so the runs
        // below are incremental ones.
        long init = AzureBackupUtil.populateOperation(tenantId, start, AzureConstants.AzureOperationType.INIT_BACKUP, "admin");
        AzureBackupUtil.updateOperationInfo(init, start, 5L, "[]", AzureConstants.AzureOperationStatus.COMPLETED, "");
        // the daily schedule as the settings save writes it (the save itself would also start a backup); its frequency by SQL
        new BackupScheduler(tenantId, "1", "[[\"2\",\"30\"]]", "0", "AZBackup", IncrementalBackupTask.class.getName(), true).updateSchedule();
        AzureTestData.update("update azurebackupsettings set incremental_backup_frequency = 1 where tenant_id = ?", tenantId);

        // The paused run and the resumed run use the same context. The zero below therefore comes
        // only from the pause.
        BackupScheduler.pauseOrResumeSchedulersAzure(tenantId, true);
        new IncrementalBackupTask().executeTask(FullBackupTaskTest.context(tenantId, IncrementalBackupTask.class.getName()));
        assertEquals(0L, incrementals(tenantId));

        // resumed: the scheduler's incremental backup is not held by the missing licence; it is recorded once it has
        // passed to the repository's free-space check
        BackupScheduler.pauseOrResumeSchedulersAzure(tenantId, false);
        new IncrementalBackupTask().executeTask(FullBackupTaskTest.context(tenantId, IncrementalBackupTask.class.getName()));
        // Exactly one: the paused run recorded nothing, and only the resumed run adds a row.
        assertEquals(1L, incrementals(tenantId));
    }
}
