package com.calvodex.rmp.sharepoint.backup;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

public class SPBackupUtil extends AbstractAutomationSettingsServer {

    public static ArrayList<Long> getBackupIdentifier(Long backupId, Date fromDate,
            Date toDate) {
        ArrayList<Long> backupIdentifiers = new ArrayList<Long>();
        LogWriter.office365.info("API called: SPBackupUtil.getBackupIdentifier()");
        try {
            // Comparator codes follow the query library's constants: 0 is equal, 9 is not in, 5 is
            // at least and 7 is at most. The window therefore includes both fromDate and toDate.
            Criteria crit = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupId, 0);
            // Operations whose status is in NON_BACKUP_STATUS_IDS are left out, so only real
            // backup points are returned.
            crit = crit.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"), SPConstants.NON_BACKUP_STATUS_IDS, 9));
            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(fromDate.getTime()), 5);
            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(toDate.getTime()), 7);
            crit = crit.and(fromDateCriteria).and(toDateCriteria);
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            squery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
            squery.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(squery);
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("RMPSPBackupOperations");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    backupIdentifiers.add(Long.parseLong(row.get("BACKUP_OPERATION_ID").toString()));
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        // Errors are logged and give an empty or partial list, never null.
        return backupIdentifiers;
    }

    public static void updateRepositoryId(Long backupId, Long repositoryId) {
        try {
            // Every job row with this BACKUP_JOB_ID gets the new repository id. Failures are only
            // logged.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPBackupJobs");
            updateQuery.setUpdateColumn("REPOSITORY_ID", repositoryId);
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
            LogWriter.sharepoint.info("Successfully updated respoitoryId for backupId - " + backupId + " with repositoryId - " + repositoryId);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe("Exception in updating respoitoryId for backupId - " + backupId + " with repositoryId - " + repositoryId + ": " + LogWriter.getStackTrace(ex));
        }
    }

    public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId) {
        JSONObject status = new JSONObject();
        try {
            status.put("status", false);
            RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
            RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
            // The move is refused while this backup is being restored or backed up from the
            // source, while node operations run on the source, or while the target node is being
            // managed.
            if (srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_RESTORE, backupId) || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_BACKUP, backupId) || srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) || targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)) {
                status.put("repositoryInUse", true);
                status.put("status", false);
                return status;
            }
            // The template name is per backup, so routing changes apply only to this backup's
            // indexes.
            String templateName = "routing_allocation_sp_backup_"
                    + backupId;
            JSONArray indexes = new JSONArray();
            // The wildcards cover every index created for this backup under these name patterns.
            indexes.put("spdata_1_" + backupId + "_*");
            indexes.put("spdata_3_" + backupId + "_*");
            indexes.put("sp_restored_data*_" + backupId);
            String changeNode = null;
            changeNode = RepositoryUtil.getMetaRepositoryDetails(changeRepositoryId).getString("NODE_NAME");

            JSONObject routingSetting = new JSONObject();
            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);

            // Local indexes and change tokens are dropped only after routing accepts the new node.
            // Without the tokens, the next backup cannot continue incrementally from the old data.
            if (UpdateDynamicSettings.updateSettings(templateName, routingSetting, indexes).getString("Status").equalsIgnoreCase("Success")) {
                ESIndexer.deleteIndexWithRetry("spdata_1_" + backupId + "_*");
                ESIndexer.deleteIndexWithRetry("spdata_3_" + backupId + "_*");
                ESIndexer.deleteIndexWithRetry("sp_restored_data*_" + backupId);
                Criteria deleteCriteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupId, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                // Backup and restore operations, and the job's last run, are all marked
                // REPOSITORY_CHANGED so earlier points are not offered against the new repository.
                SPBackupServer.updateAllBackupOperationStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                SPBackupServer.updateAllRestoreOperationStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                updateLastRunStatus(backupId, SPConstants.BackupJobStatus.REPOSITORY_CHANGED.getId());
                // Old repository data is removed in the background
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Deleting the old folder can take long, so it runs off the caller's
                        // thread. Its result never reaches the returned status.
                        RepositoryUtil.deleteBackupData(oldRepositoryId, "spdata" + File.separator + backupId);
                    }
                };
                thread.start();
                // "status" becomes true only when routing succeeded. Any exception leaves it
                // false.
                status.put("status", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId, String backupName, String organizationName, String initiator) throws Exception {
        JSONObject status = new JSONObject();
        // Equal ids skip all work and return an empty object with no "status" key, so callers must
        // not treat a missing key as failure.
        if (oldRepositoryId.compareTo(changeRepositoryId) != 0) {
            RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
            RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(changeRepositoryId);
            if (
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_RESTORE, backupId) || 
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_BACKUP, backupId) || 
                srcRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS) || 
                targetRepositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_MANAGER)
                ) {
                status.put("repositoryInUse", true);
                status.put("status", false);
                return status;
            }
            JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
            JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
            JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString());
            JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
            JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);
            // Both repositories must answer a refresh with a successful first entry. An empty
            // result counts as a connection failure.
            if (
                oldRepoStats.length() == 0 || (oldRepoStats.length() > 0 && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) ||
                changeRepoStats.length() == 0 || (changeRepoStats.length() > 0 && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))
            ) {
                status.put("repositoryConnectionFailed", true);
                status.put("status", false);
                return status;
            }
            // A repository marked deleted can no longer serve its shards, so data is neither
            // waited on nor copied from it. Routing alone decides the outcome, and a failure is
            // not reverted to the old node.
            boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
            // The audit entry opens as "Running" and the background run later closes it with
            // Success or Failed.
            long auditPk = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 67, "Running");
            String oldNode = oldRepositoryDetails.getString("NODE_NAME");
            String changeNode = changeRepositoryDetails.getString("NODE_NAME");

            String oldRepositoryName = oldRepositoryDetails.getString("REPOSITORY_NAME");
            String changeRepositoryName = changeRepositoryDetails.getString("REPOSITORY_NAME");
            // The operation row is created in the queued state before the thread starts, so the
            // change is visible to callers right away.
            Long backupIdentifier = SPBackupUtil.populateBackupOperation(
                backupId.longValue(), 
                initiator, 
                Calendar.getInstance().getTime(), 
                SPConstants.BackupJobStatus.CHANGE_REPOSITORY_IN_QUEUE.getId(), 
                "Changing repository from " + oldRepositoryName + " to "+ changeRepositoryName, 
                false);

            BackupJob backup = BackupJobManager.getCollectionManager().getBackupObject(backupId);
            if (backup == null) {
                LogWriter.sharepoint.severe("SPBackupUtil.updateRepository : No Such Backup Object for backupId=" + backupId);
                status.put("status", false);
                return status; 
            }
            status.put("status", true);
            // The move runs on its own thread and "status" is already true here. That value means
            // the change was queued, not finished; the real outcome lands in the backup operation
            // row, the audit entry and the migration record.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Another job holds this backup's lock, so nothing is registered or
                        // recorded. The operation row created above stays in its queued state.
                        if (!backup.acquireBackupJobLock()) {
                            return;
                        }
                        // Both repositories carry the change as a registered operation until the
                        // end of the run. Other work that checks node usage can then see it in
                        // progress.
                        srcRepositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        targetRepositoryMapper.registerOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        Long migrationId = ESRepositoryMigration.addRepositoryMigration(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE.moduleId, backupId, oldRepositoryId, changeRepositoryId);
                        
                        JSONObject routingSetting = new JSONObject();
                        routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, changeNode);
                        JSONObject auditParams = new JSONObject().put("NORMAL", 
                            new JSONObject()
                                .put("Old Repository", oldRepositoryName)
                                .put("New Repository", changeRepositoryName));
                        // Routing must succeed before data is copied. When shards are not waited
                        // on, the routing result alone is the outcome of the change.
                        boolean routingResponse = updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus);
                        // During shutdown the run stops before any success or failure is written,
                        // and the finally block still releases the lock.
                        if (ESUtil.isShutdownHookCalled()) {
                            return;
                        }
                        if (waitForShardStatus && routingResponse) {
                            LogWriter.elasticsearch.log(Level.INFO, "move exchange data");
                            routingResponse = moveSPData(oldRepositoryDetails, changeRepositoryDetails, backupId);
                        }
                        String auditStatus = null;
                        // Routing is pointed back at the old node before the failure is recorded,
                        // so the indexes stay allocated where the data still lives.
                        if(!routingResponse && !oldRepositoryDetails.getBoolean("IS_DELETED")){
                            routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude, oldNode);
                            LogWriter.elasticsearch.info("Reverting repository change status : " + updateRoutingAllocationSetting(backupId, routingSetting, waitForShardStatus));
                            auditStatus = "Failed";
                            SPBackupUtil.finishPopulatingBackupOperation(
                                backupIdentifier, 
                                SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), 
                                "Repository change from " + oldRepositoryName + " to " + changeRepositoryName + " failed", 
                                Long.valueOf(0), Long.valueOf(0), true);
                            SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId());
                            ESRepositoryMigration.updateFailedStatus(migrationId);
                        } else {
                            if(routingResponse) {
                                SPBackupUtil.finishPopulatingBackupOperation(
                                    backupIdentifier, 
                                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId(), 
                                    "Repository successfully changed from " + oldRepositoryName + " to " + changeRepositoryName, 
                                    Long.valueOf(0), Long.valueOf(0), true);
                                // The job's repository id changes only after a successful move, so
                                // a failure leaves the job pointing at the old repository.
                                SPBackupUtil.updateRepositoryId(backupId, changeRepositoryId);
                                SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_SUCCESS.getId());
                                auditStatus = "Success";
                                ESRepositoryMigration.updateSuccessStatus(migrationId);
                            } else {
                                SPBackupUtil.finishPopulatingBackupOperation(
                                    backupIdentifier, 
                                    SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId(), 
                                    "Repository change from " + oldNode + " to " + changeNode + " failed", 
                                    Long.valueOf(0), Long.valueOf(0), true);
                                SPBackupUtil.updateLastRunStatus(backupId, SPConstants.BackupJobStatus.CHANGE_REPOSITORY_FAILED.getId());
                                auditStatus = "Failed";
                                ESRepositoryMigration.updateFailedStatus(migrationId);
                            }
                        }
                        // The audit row opened as "Running" is closed here. On an exception it is
                        // skipped and keeps that state.
                        RMPAuditHandler.updateAuditDetails(auditPk, auditStatus, auditParams);
                        srcRepositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                        targetRepositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.SP_REPOSITORY_CHANGE);
                    } catch(Exception ex) {
                        LogWriter.sharepoint.severe("Exception in change repository inside updateSchedule : " + LogWriter.getStackTrace(ex));
                    } finally {
                        // The lock is released on every exit path, including the early return when
                        // the lock was not acquired.
                        backup.releaseBackupJobLock();
                    }
                }
            };
            thread.start();

        }
        return status;
    }

    public static void finishPopulatingBackupOperation(long backupIdentifier, int status, String message, Long backupItemsCount, Long backupSize, boolean updateDuration) {
        finishPopulatingBackupOperation(backupIdentifier, status, message, backupItemsCount, backupSize, updateDuration, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0));
    }
    
    /**
     * The success, skipped and failed counts are accepted but not written to the row.
     */
    public static void finishPopulatingBackupOperation(long backupIdentifier, int status, String message, Long backupItemsCount, Long backupSize, boolean updateDuration, Long successItems, Long skippedItems, Long failedItems) {
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), Long.valueOf(backupIdentifier), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupOperations", criteria1);
            Long duration = Long.valueOf(0);
            // The operation row must already exist, as created by populateBackupOperation, for
            // these updates to apply.
            Row updateRow = dataObject.getFirstRow("RMPSPBackupOperations");
            Timestamp backupStartTime = (Timestamp) updateRow.get("BACKUP_TIME");
            // The current time is formatted and parsed back, so it is in whole seconds like the
            // stored start time.
            Long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();

            // Duration is in seconds. For example, a start of 10:00:00 and a finish of 10:02:30
            // give 150.
            duration = (currentTime - backupStartTime.getTime()) / 1000;
            // When updateDuration is false, the stored duration is kept, but size, count, status
            // and message are always overwritten.
            if (updateDuration) {
                updateRow.set("BACKUP_DURATION", duration);
            }
            updateRow.set("BACKUP_SIZE", backupSize);
            updateRow.set("BACKUP_ITEMS_COUNT", backupItemsCount);
            updateRow.set("BACKUP_STATUS", Integer.valueOf(status));
            updateRow.set("BACKUP_MESSAGE", message);
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);

        } catch (DataAccessException ex) {
            LogWriter.sharepoint.severe("Exception in finishPopulatingBackupOperation: " + LogWriter.getStackTrace(ex));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The repository details are looked up fresh by id. A missing id or any other error gives
     * false instead of an exception.
     */
    public static boolean moveSPData(Long oldRepositoryId, Long changeRepositoryId, Long backupId) {
        try {
            JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
            JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
            JSONObject changeRepositoryDetails = esRepositories.getJSONObject(changeRepositoryId.toString());
            return moveSPData(oldRepositoryDetails, changeRepositoryDetails, backupId);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in SPBackupUtil.moveSPData() : " + LogWriter.getStackTrace(ex));
            return false;
        }
    }
}
