/*
 * Reads and writes each tenant's backup schedule in AzureBackupSettings and starts backups on
 * demand. getBackupSettings joins every settings row to its tenant configuration and account row
 * and returns a DOMAIN_DETAILS array. The other two readers ask for one tenant and take the first
 * element of that array. saveBackupSettings checks client ID, license and tenant state, then
 * reschedules the incremental and full backup tasks, updates the settings row and writes an audit
 * entry. backupNow is called both directly and by the scheduled tasks; it runs a chain of checks,
 * may change the requested operation type, and hands the work to a BackupWorker on a new thread.
 */
package com.calvodex.rmp.azure.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTenant;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.azure.backup.BackupWorker;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupSettingsServer {

    /**
     * Builds one JSON entry per settings row. Passing -1 returns every tenant; any other value
     * restricts the query to that TENANT_ID. On any exception the error is logged and the partly
     * built result is returned, possibly without DOMAIN_DETAILS, so callers that index into it end
     * up in their own catch blocks.
     */
    public static JSONObject getBackupSettings(Long filterDomainId) {
        JSONObject result = new JSONObject();
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
            squery.addSelectColumn(Column.getColumn(null, "*"));

            //AzureBackupSettings -> AzureTenantConfiguration -> RMPO365AccountConfiguration
            Join join = new Join("AzureBackupSettings", "AzureTenantConfiguration", new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), Column.getColumn("AzureBackupSettings", "TENANT_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN);
            squery.addJoin(join);

            // An inner join from the tenant configuration to the account table leaves out settings
            // whose configuration has no matching account row.
            Join join1 = new Join("AzureTenantConfiguration", "RMPO365AccountConfiguration", new Criteria(Column.getColumn("AzureTenantConfiguration", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            squery.addJoin(join1);

            // filterDomainId is a Long compared with the int -1, so it is unboxed for the test; -1
            // is the sentinel for no filter.
            if (filterDomainId != -1) {
                squery.setCriteria(new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), filterDomainId, QueryConstants.EQUAL));
            }

            // Reads through the cached persistence layer, whereas saveBackupSettings writes
            // through CommonUtil.getPersistence().
            DataObject dataObj = CommonUtil.getCachedPersistence().get(squery);

            Iterator backupSettingsIterator = dataObj.getRows("AzureBackupSettings");
            JSONArray domainDetails = new JSONArray();
            while (backupSettingsIterator.hasNext()) {
                JSONObject domainDetail = new JSONObject();
                Row backupSettingsInfo = (Row) backupSettingsIterator.next();
                // The account row is looked up through this tenant's configuration row, so each
                // settings row is paired with its own account.
                Row tenantConfig = dataObj.getRow("AzureTenantConfiguration", new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), backupSettingsInfo.get("TENANT_ID"), QueryConstants.EQUAL));
                // The account row supplies the display name and the account-level enabled flag
                // used further down.
                Row domainConfig = dataObj.getRow("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), tenantConfig.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                // TENANT_ID is parsed from its string form so the same Long serves as DOMAIN_ID in
                // the output and as the key for the token and last-run lookups.
                Long domainId = Long.parseLong(backupSettingsInfo.get("TENANT_ID").toString());
                boolean isClientSecretIsMissing = false;
                // A token is requested only when integrated with ADMP, and only to detect a
                // rejected client secret. Any other failure, or a message without that text,
                // leaves the flag false and the row is still reported.
                if(GeneralUtil.isRMPIntegratedToADMP()) {
                    try {
                        AccessTokenManager.getAccessToken(domainId);
                    } catch (Exception e) {
                        if(e.getMessage() != null && e.getMessage().contains("Invalid client secret provided.")) {
                            isClientSecretIsMissing = true;
                        }
                    }
                }
                String domainName = domainConfig.get("O365_ACCOUNT").toString();
                Boolean enabled_or_not = Boolean.valueOf(domainConfig.get("IS_ENABLED").toString());
                String times = backupSettingsInfo.get("INCREMENTAL_TIMINGS").toString();
                String fullTimes = backupSettingsInfo.get("FULL_TIMINGS").toString();
                int backupFrequency = Integer.parseInt(backupSettingsInfo.get("INCREMENTAL_BACKUP_FREQUENCY").toString());
                int fullBackupFrequency = Integer.parseInt(backupSettingsInfo.get("FULL_BACKUP_FREQUENCY").toString());
                String weekyMask = backupSettingsInfo.get("WEEKLY_INCREMENTAL_MASK").toString();
                String fullMask = backupSettingsInfo.get("WEEKLY_FULL_MASK").toString();
                Long repositoryId = (Long) backupSettingsInfo.get("REPOSITORY_ID");
                Long archiveRepositoryId = (Long) backupSettingsInfo.get("ARCHIVE_REPOSITORY_ID");
                String dynamicGroupMember=backupSettingsInfo.get("EXCLUDE_DYNAMIC_GROUP_MEMBER").toString();
                Boolean dynamicGroupMembervalue=Boolean.valueOf(dynamicGroupMember);
                // Status of the last repository-change run for this tenant, taken from the
                // repository migration module and passed through unchanged.
                JSONObject lastRunStatus = ESRepositoryMigration.getLastRunStatus(RepositoryMapper.Modules.AZURE_REPOSITORY_CHANGE.moduleId, domainId);

                domainDetail.put("DOMAIN_ID", domainId);
                domainDetail.put("DOMAIN_NAME", domainName);
                domainDetail.put("INCREMENTAL_BACKUP_FREQUENCY", backupFrequency);
                domainDetail.put("INCREMENTAL_TIMINGS", times);
                domainDetail.put("WEEKLY_INCREMENTAL_MASK", weekyMask);


                domainDetail.put("FULL_BACKUP_FREQUENCY", fullBackupFrequency);
                domainDetail.put("FULL_TIMINGS", fullTimes);
                domainDetail.put("WEEKLY_FULL_MASK", fullMask);


                domainDetail.put("REPOSITORY_ID", repositoryId);
                domainDetail.put("ARCHIVE_REPOSITORY_ID", archiveRepositoryId);

                domainDetail.put("LAST_RUN_STATUS", lastRunStatus);
                domainDetail.put("IS_CLIENT_SECRET_MISSING", isClientSecretIsMissing);
                // The account flag gates the settings flag: a disabled account reports IS_ENABLED
                // false whatever the settings row holds, and an enabled account reports the
                // settings value as stored.
                if (enabled_or_not) {
                    domainDetail.put("IS_ENABLED", backupSettingsInfo.get("IS_ENABLED"));
                } else {
                    domainDetail.put("IS_ENABLED", false);
                }
                domainDetail.put("EXCLUDE_DYNAMIC_GROUP_MEMBER",dynamicGroupMembervalue);
                domainDetails.put(domainDetail);
            }
            result.put("DOMAIN_DETAILS", domainDetails);
            // Archive repositories are added once at the top level, not per tenant.
            result.put("ARCHIVE_REPOSITORIES", RepositoryUtil.getArchiveRepositories());

        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsServer.getBackupSettings() " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Reads EXCLUDE_DYNAMIC_GROUP_MEMBER from the first DOMAIN_DETAILS entry for this tenant. It
     * returns false when the tenant has no settings row or the lookup throws.
     */
    public static boolean getIsExcludeDynamicGroupMembersBackup(Long domainId) {
        boolean result = false;
        try {
            final JSONObject backupSetings = getBackupSettings(domainId).getJSONArray("DOMAIN_DETAILS").getJSONObject(0);
            result = backupSetings.getBoolean("EXCLUDE_DYNAMIC_GROUP_MEMBER");
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsServer.getBackupSettings() " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Returns a JSON string whose d field is 1 on success, -7 when no client ID is configured, -4
     * when no license is available and -8 when the tenant is disabled. The license and tenant
     * checks are skipped when noBackups is true. Returns null if any later step throws, for
     * example a missing schedule field.
     */
    public static String saveBackupSettings(JSONObject params) {
        try {
            // The schedule is re-parsed from its string form, so it may arrive either as a nested
            // object or as JSON text.
            final JSONObject schedule = new JSONObject(params.get("schedule").toString());
            Long domainId = schedule.getLong("domainId");

            if(!TenantConfigurationServer.isClientIdConfigured(domainId)) {
                final JSONObject retval = new JSONObject();
                retval.put("d", "-7");
                return retval.toString();
            }

            if (!params.getBoolean("noBackups") && !BackupSettingsUtil.isLicenseAvailable()) {
                final JSONObject retval = new JSONObject();
                retval.put("d", "-4");
                return retval.toString();
            }

            if ((!params.getBoolean("noBackups")) && !BackupSettingsUtil.isTenantEnabled(domainId)) {
                final JSONObject retval = new JSONObject();
                retval.put("d", "-8");
                return retval.toString();
            }
            JSONObject normalParams = new JSONObject();
            String auditStatus = "Modified";
            final String backupFreq = schedule.get("backupFrequency").toString();

            JSONObject repoObject = new JSONObject();

            // Frequency codes only choose the audit label: 0 Hourly, 1 Daily, 2 Weekly. Any other
            // code adds no label, but the raw string is still stored and passed to the scheduler.
            switch (Integer.parseInt(backupFreq)) {
                case 0:
                    normalParams.put("Backup Frequency", "Hourly");
                    break;
                case 1:
                    normalParams.put("Backup Frequency", "Daily");
                    break;
                case 2:
                    normalParams.put("Backup Frequency", "Weekly");
                    break;
            }
            final Boolean dynamicGroupMemberValue= schedule.getBoolean("dynamicGroupMember");
            final String fullbackupFrequency = schedule.get("fullbackupFrequency").toString();

            // Full backup codes map to audit labels the same way: 0 Weekly, 1 Monthly.
            switch (Integer.parseInt(fullbackupFrequency)) {
                case 0:
                    normalParams.put("Full Backup Frequency", "Weekly");
                    break;
                case 1:
                    normalParams.put("Full Backup Frequency", "Monthly");
                    break;
            }


            final String times = (String) schedule.get("times");
            final String fullbackuptime = (String) schedule.get("fullbackuptime");
            // Previous settings are read before the update so the repository comparison at the end
            // sees the stored REPOSITORY_ID rather than the new value.
            JSONObject oldBackupSetings = getBackupSettings(domainId).getJSONArray("DOMAIN_DETAILS").getJSONObject(0);
            final Long repositoryId = schedule.getLong("repositoryId");
            String mask = null;
            String fullbackupMask = null;

            // Masks are optional. When one is absent its column is left unchanged, but the
            // matching scheduler still receives null for it.
            if (schedule.has("weeklyMask")) {
                mask = schedule.get("weeklyMask").toString();
                
            }
            if (schedule.has("fullbackupMask")) {
                fullbackupMask = schedule.get("fullbackupMask").toString();                
            }
            LogWriter.azure.info("Updating AZURE_BACKUP_SETTINGS");
            Criteria domainCri = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId, QueryConstants.EQUAL);

            Persistence per = CommonUtil.getPersistence();

            UpdateQuery uqery = new UpdateQueryImpl("AzureBackupSettings");
            uqery.setCriteria(domainCri);
            uqery.setUpdateColumn("INCREMENTAL_BACKUP_FREQUENCY", backupFreq);
            uqery.setUpdateColumn("INCREMENTAL_TIMINGS", times);
            uqery.setUpdateColumn("FULL_BACKUP_FREQUENCY", fullbackupFrequency);
            uqery.setUpdateColumn("FULL_TIMINGS", fullbackuptime);
            if (schedule.has("weeklyMask")) {
                uqery.setUpdateColumn("WEEKLY_INCREMENTAL_MASK", mask);
            }
            if (schedule.has("fullbackupMask")) {
                uqery.setUpdateColumn("WEEKLY_FULL_MASK", fullbackupMask);
            }

            // Saving re-enables backups for the tenant every time, whatever the row held before.
            uqery.setUpdateColumn("IS_ENABLED", true);

            uqery.setUpdateColumn("EXCLUDE_DYNAMIC_GROUP_MEMBER",dynamicGroupMemberValue);
            uqery.setUpdateColumn("ARCHIVE_REPOSITORY_ID",repositoryId);
            LogWriter.azure.info("Updating scheduler");
            // Both schedulers are updated before the next backup time is read, and the settings
            // row is written only after that. The single update therefore carries the schedule
            // fields and NEXT_SYNC_TIME together.
            BackupScheduler backupScheduler = new BackupScheduler(domainId, backupFreq, times, mask, "AZBackup", "com.calvodex.rmp.azure.settings.IncrementalBackupTask", true);
            backupScheduler.updateSchedule();

            BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, fullbackupFrequency, fullbackuptime, fullbackupMask, "AZFullbackup", "com.calvodex.rmp.azure.settings.FullBackupTask", true);
            fullbackupScheduler.updateSchedule();

            // Read before setBackUpConfigured runs, so a tenant's first save is audited as
            // Configured and later saves as Modified.
            boolean isBackupConfigured = BackupSettingsUtil.isBackupConfigured(domainId);

            // nextBackupSchedule returns epoch milliseconds, which are wrapped in a Date and
            // converted to a timestamp for the column.
            Date nextScheduleDate = new Date(BackupSettingsUtil.nextBackupSchedule(domainId));
            uqery.setUpdateColumn("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(nextScheduleDate));

            per.update(uqery);

            if (!isBackupConfigured) {
                auditStatus = "Configured";
                BackupSettingsUtil.setBackUpConfigured(domainId);
            }

            Long auditId = -1L;
            JSONObject auditObject = new JSONObject();
            auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
            auditObject.put("MODULE_ID", RMPAuditHandler.AZURE_AD);
            auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
            auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_BACKUP_MODIFIED);
            auditObject.put("ACTIVITY_OBJECT", schedule.getString("domainName"));
            auditObject.put("STATUS", auditStatus);

            // Audit parameters are attached only when at least one frequency label was produced.
            // For example, codes 5 and 7 give an audit entry with no AUDIT_PARAMS.
            if (normalParams.length() != 0) {
                JSONObject auditParams = new JSONObject();
                auditParams.put("NORMAL", normalParams);
                auditObject.put("AUDIT_PARAMS", auditParams);
            }
            auditId = RMPAuditHandler.fillAuditDetails(auditObject, false);
            // repoObject receives the audit ID only when the submitted repository differs from the
            // previously stored REPOSITORY_ID.
            if (repositoryId.compareTo(oldBackupSetings.getLong("REPOSITORY_ID")) != 0) {
                repoObject.put("AUDIT_ID", auditId);
            }
            JSONObject retval = new JSONObject();
            retval.put("d", 1);
            LogWriter.azure.info("Save schedule finished");
            return retval.toString();
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsServer.saveBackupSettings() " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns an empty object when the worker was started, or an object with ERROR_MSG or
     * ALERT_MSG explaining why it was not. The backup runs asynchronously, so an empty result only
     * means the worker was launched.
     */
    public static JSONObject backupNow(Long accountId, String initator, AzureConstants.AzureOperationType azureOperationType) {
        JSONObject result = new JSONObject();
        try {
            AzureTenant azureTenant = AzureAccountManager.getCollectionManager().getAzureTenant(accountId);
            // Messages are resolved in the default locale, not the caller's.
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            if(GeneralUtil.isRMPIntegratedToADMP()) {
                try {
                    AccessTokenManager.getAccessToken(accountId);
                } catch (Exception e) {
                    if(e.getMessage() != null && e.getMessage().contains("Invalid client secret provided.")) {
                        result.put("ERROR_MSG", resourceBundle.getString("rmp.azure.backup.client_secret_missing"));
                        LogWriter.azure.info("Client secret is invalid, so cannot trigger manual backup");
                        return result;
                    }
                }
            }
            // Stops here if the tenant already has a backup operation in progress, so two backups
            // of one tenant are not started from this method.
            if (azureTenant.isBackupOperationInProgress()) {
                result.put("ERROR_MSG", resourceBundle.getString("rmp.virtual.common.backup_already_running"));
                LogWriter.azure.info("Another instance of this backup is already running");
                return result;
            }

            // An unconfigured schedule yields ALERT_MSG rather than ERROR_MSG.
            if(!BackupSettingsUtil.isScheduleConfigured(accountId)) {
                result.put("ALERT_MSG", resourceBundle.getString("rmp.azure.backup.schedule_not_configured"));
                LogWriter.azure.info("Schedule not configured");
                return result;
            }

            // The order of these two lines matters. A failed last full or initial backup first
            // turns the request into FULL_BACKUP; then a tenant whose initial backup was never
            // triggered gets INIT_BACKUP regardless. For example, an incremental request for a
            // tenant whose last full backup failed, with the initial backup already triggered,
            // runs as FULL_BACKUP.
            azureOperationType = BackupSettingsUtil.isLastFullBackupFailed(accountId) || BackupSettingsUtil.isInitBackupFailed(accountId) ? AzureConstants.AzureOperationType.FULL_BACKUP : azureOperationType;
            azureOperationType = BackupSettingsUtil.isInitBackupTriggerd(accountId) ? azureOperationType : AzureConstants.AzureOperationType.INIT_BACKUP;

            // License and tenant checks apply to full backups and to incremental backups whose
            // initiator is admin. Scheduled incrementals with initiator Scheduler, and initial
            // backups, skip them.
            if (azureOperationType == AzureConstants.AzureOperationType.FULL_BACKUP || (azureOperationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP && initator.equals("admin"))) {
                if (!BackupSettingsUtil.isLicenseAvailable()) {
                    result.put("ERROR_MSG", resourceBundle.getString("rmp.azure.backup.skipping_backup_operation"));
                    LogWriter.azure.info("Skipping full backup subscribed license is not sufficient");
                    return result;
                }

                if (!BackupSettingsUtil.isTenantEnabled(accountId)) {
                    result.put("ERROR_MSG", resourceBundle.getString("rmp.rollback.selected_domain_disabled_enable_domain_in_domain_settings"));
                    LogWriter.azure.info("Skipping because Account is disabled");
                    return result;
                }
            }

            // Initial backups skip the free-space check. For the other two types, only the first
            // node entry in the repository stats decides.
            if (azureOperationType == AzureConstants.AzureOperationType.FULL_BACKUP || azureOperationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP) {
                JSONObject tenantRepositories = AzureBackupUtil.getTenantRepositories(accountId);
                long repositoryId = tenantRepositories.getLong("BACKUP_REPOSITORY_ID");
                JSONObject repoDetails = BackupInitiator.getRepoDetails(repositoryId);
                JSONArray repoStats = ESClusterDetails.updateRepositoryUsage(repoDetails, false).getJSONArray("nodeDetails");
                boolean isFreeSpaceAvailable = repoStats.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
                if (!isFreeSpaceAvailable) {
                    result.put("ERROR_MSG", resourceBundle.getString("ads.notification_center.disk_space_low_alert"));
                    LogWriter.azure.info("Backup Repository storage is full");
                    Date backupStartDate = Calendar.getInstance().getTime();
                    // The skipped run is still recorded as an operation, marked FAILED with the
                    // low-space message, so it appears alongside real runs.
                    long backupId = AzureBackupUtil.populateOperation(accountId, backupStartDate, azureOperationType, initator);
                    AzureBackupUtil.updateOperationInfo(backupId, backupStartDate, 0L, "[]", AzureConstants.AzureOperationStatus.FAILED, resourceBundle.getString("ads.notification_center.disk_space_low_alert"));
                    return result;
                }
            }
            
            // The worker runs on a new thread and this method returns without waiting for it.
            BackupWorker backupWorker = new BackupWorker(accountId, initator, azureOperationType, false);
            (new Thread(backupWorker)).start();

        } catch (Exception e) {
            // Any unexpected failure is returned as ERROR_MSG holding the exception message, or
            // the text null when the message is null.
            LogWriter.azure.severe("Exception in BackupSettingsServer.backupNow() " + LogWriter.getStackTrace(e));
            try {
                result.put("ERROR_MSG", String.valueOf(e.getMessage()));
            } catch (Exception ex) {
                LogWriter.azure.severe("Exception in BackupSettingsServer.backupNow() " + LogWriter.getStackTrace(ex));
            }
        }
        return result;
    }
}
