/*
 * Turns Office 365 backup and restore results into placeholder maps for notification mails, and
 * builds per-tenant success and failure summaries for scheduled mails. setOffice365MailInfo builds
 * the status-independent "commonData" block. setOffice365BackupMailInfo or
 * setOffice365RestoreMailInfo then adds a "backupData" block to that same object.
 * setOffice365ScheduledMailInfo queries the backup and restore tables for each tenant over a date
 * window and counts outcomes per configured notification type. The two static mapping methods turn
 * a notification type or operation status into the mail-notification enum or the matching
 * operation-type ordinals.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds mail notification data for Office 365 backup and restore operations
 * and for scheduled notification mails.
 */
public class MailInfoOffice365 {

    /**
     * Returns an object holding the status ordinal and a "commonData" map of %KEY% placeholders to
     * mail text, or null if any step throws, so callers must handle null.
     */
    public static JSONObject setOffice365MailInfo(NotificationType notificationType, OperationInfo data)
    {
        LogWriter.general.info("MailInfoOffice365.setOffice365MailInfo()");
        try
        {

            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            JSONObject notificationData = new JSONObject();
            JSONObject commonData = new JSONObject();
            OperationStatus status = data.getOperationStatus();
            // The status is stored as its enum ordinal, so readers must decode it against the
            // OperationStatus order.
            notificationData.put("operation_status", data.getOperationStatus().ordinal());

            // Exchange type 1 yields "Tenant" and every other value yields "Organization".
            commonData.put("%ORG_TYPE%", data.getExchangeType() == 1 ? "Tenant" : "Organization");
            commonData.put("%TOTAL_COUNT%", data.getTotalCount());
            commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(data.startTime));
            commonData.put("%STATUS%", data.operationStatus.toString());
            commonData.put("%INITIATED_BY%", data.getInitiator());
            commonData.put("%TENANT_NAME%", data.getTenantName());

            // An interrupted run gets "-" instead of a formatted duration.
            if (status == OperationStatus.Interrupted)
            {
                commonData.put("%TIME_TAKEN%", "-");
            }
            else
            {
                commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit(data.getTimeTaken()));
            }

            String message = "";
            String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);

            // Completed, interrupted and the fallback branch prefix the operation name to the
            // bundle text; the partially completed branch uses one backup-specific string with no
            // prefix.
            if (status == OperationStatus.Completed)
            {
                message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
            }
            else if (status == OperationStatus.PartiallyCompleted)
            {
                message = resBundle.getString("rmp.mail.common.backup_operation_completed_partially");
            }
            else if (status == OperationStatus.Interrupted)
            {
                message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
            }
            else
            {
                // The fallback covers Failed and any other status, and only here are
                // %FAILURE_MESSAGE% and %ADDITIONAL_INFO% filled in.
                message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
                commonData.put("%FAILURE_MESSAGE%", data.getFailureMessage());
                commonData.put("%ADDITIONAL_INFO%", data.getAdditionalInfo());
            }
            commonData.put("%MESSAGE%", message);
            commonData.put("%OPERATION%", operation);
            commonData.put("%JOB_NAME%", data.getJobName());

            notificationData.put("commonData", commonData);
            return notificationData;
        }
        catch(Exception E)
        {
            LogWriter.general.severe("MailInfoOffice365.setOffice365MailInfo : "+LogWriter.getStackTrace(E));
        }
        return null;
    }

    /**
     * Adds a "backupData" map to the given object and returns that same object, so it is meant to
     * follow setOffice365MailInfo. The map is put only after every count is read, so an exception
     * leaves dataObject without "backupData" rather than half filled.
     */
    public static JSONObject setOffice365BackupMailInfo(OperationInfo data, JSONObject dataObject)
    {
        LogWriter.general.info("MailInfoOffice365.setOffice365BackupMailInfo()");
        try
        {
            JSONObject backupData = new JSONObject();
            backupData.put("%MAILBOX_COUNT%", data.getMailboxCount());
            // getInt throws if "success", "warning" or "failed" is absent, which sends control to
            // the catch block.
            backupData.put("%SUCCESS_COUNT%", data.getCompletedInfo().getInt("success"));
            backupData.put("%WARNING_COUNT%", data.getCompletedInfo().getInt("warning"));
            backupData.put("%BACKUP_SIZE%", GeneralUtil.formatSize(data.getBackupSize()));
            // Runs still in progress are counted as failures, and "running" is optional and
            // defaults to 0; for example failed 2 and running 1 give %FAILURE_COUNT% 3.
            backupData.put("%FAILURE_COUNT%",data.getCompletedInfo().getInt("failed") + data.getCompletedInfo().optInt("running"));

            dataObject.put("backupData", backupData);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MailTemplate.setOffice365BackupMailInfo " + LogWriter.getStackTrace(e));
        }
        return dataObject;
    }

    /**
     * Uses the same "backupData" key as the backup variant, so one template lookup serves both. It
     * reports failed and skipped counts but no warning or size.
     */
    public static JSONObject setOffice365RestoreMailInfo(OperationInfo data, JSONObject dataObject)
    {
        LogWriter.general.info("MailInfoOffice365.setOffice365RestoreMailInfo()");
        try
        {
            JSONObject backupData = new JSONObject();
            backupData.put("%MAILBOX_COUNT%", data.getMailboxCount());
            backupData.put("%SUCCESS_COUNT%", data.getCompletedInfo().getLong("success"));
            backupData.put("%FAILED_COUNT%", data.getCompletedInfo().getLong("failed"));
            backupData.put("%SKIPPED_COUNT%", data.getCompletedInfo().getLong("skipped"));

            dataObject.put("backupData", backupData);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MailTemplate.setOffice365RestoreMailInfo " + LogWriter.getStackTrace(e));
        }
        return dataObject;
    }

    /**
     * PartiallyCompleted maps to PartiallyCompleted only when notificationType equals the
     * ExchangeBackup ordinal, and to Failure otherwise. The type is ignored for the other
     * statuses, and any status without a case returns null.
     */
    public static OperationstatusMailnotification getOffice365OperationstatusMailnotification(int notificationType, OperationStatus operationStatus)
    {
        switch(operationStatus)
        {
            case Completed:
                return OperationstatusMailnotification.Success;
            case Interrupted:
                return OperationstatusMailnotification.Interrupted;
            case Failed:
                return OperationstatusMailnotification.Failure;
            case PartiallyCompleted:
                if(notificationType == NotificationType.ExchangeBackup.ordinal()) {
                    return OperationstatusMailnotification.PartiallyCompleted;
                }
                else {
                    return OperationstatusMailnotification.Failure;
                }
            default:
                break;
        }
        return null;
    }

        /**
         * Returns one entry per tenant ID, each with "domainName" and an "operationDetails" array
         * holding one count record per configured notification type. An exception stops the loops,
         * and the array built so far is returned.
         */
        public static org.json.JSONArray setOffice365ScheduledMailInfo(boolean isAllTenantsSelectedExchange, org.json.JSONArray exchangeDomains, org.json.JSONArray exchangeOperationsConfigured, Date fromDate, Date toDate)
        {
            LogWriter.general.info("API Called: MailInfoOffice365.setExchangeScheduledMailData()");
            org.json.JSONArray exchangeMailData = new org.json.JSONArray();
            try
            {
                // When all tenants are selected, the passed exchangeDomains array is discarded and
                // replaced with every tenant ID.
                if (isAllTenantsSelectedExchange)
                {
                    exchangeDomains = MailTemplate.getAllTenantIDs();
                }
                for (int i = 0; i < exchangeDomains.length(); i++)
                {
                    long domainID = exchangeDomains.getLong(i);
                    JSONObject domainData = new JSONObject();
                    // The display name is the tenant account's "O365_ACCOUNT" property.
                    domainData.put("domainName", TenantConfigurationServer.getO365AccountProps(domainID).getProperty("O365_ACCOUNT"));

                    JSONArray operationDetails = new JSONArray();

                    // Both branches below reassign these on each inner iteration, so no rows carry
                    // over between operation types.
                    Iterator rows = null;
                    DataObject data = null;

                    for (int j = 0; j < exchangeOperationsConfigured.length(); j++)
                    {
                        JSONObject operationData = new JSONObject();
                        ArrayList<Long> operationId = new ArrayList<>();

                        int notificationType = exchangeOperationsConfigured.getInt(j);
                        int totalCount = 0;
                        int successCount = 0;
                        int failureCount = 0;

                        // Backup runs are found by joining schedules to their operations on
                        // BACKUP_ID and filtering on the operation's BACKUP_TIME. The schedule's
                        // BACKUP_ID and STATUS are then read.
                        if(notificationType == NotificationType.ExchangeBackup.ordinal())
                        {
                            Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), domainID, QueryConstants.EQUAL);
                            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), QueryConstants.EQUAL);
                            // Both bounds are strict, so an operation stamped exactly at fromDate
                            // or toDate is left out.
                            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_THAN);
                            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_THAN);
                            Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                            selectQuery.addJoin(new Join("RMPO365BackupSchedule", "RMPO365BackupOperation", joinCriteria, Join.INNER_JOIN));
                            selectQuery.setCriteria(finalCriterion);
                            selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "STATUS"));
                            data = DataAccess.get(selectQuery);
                            rows = data.getRows("RMPO365BackupSchedule");
                        }
                        else
                        {
                            // Any configured type other than ExchangeBackup is queried against the
                            // restore operation table by its RESTORE_TIME.
                            Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), domainID, QueryConstants.EQUAL);
                            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_THAN);
                            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_THAN);
                            Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
                            selectQuery.setCriteria(finalCriterion);
                            selectQuery.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
                            selectQuery.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
                            data = DataAccess.get(selectQuery);
                            rows = data.getRows("RMPO365RestoreOperation");
                        }
                        LogWriter.general.info(String.valueOf(data.isEmpty()));
                        while(rows.hasNext())
                        {
                            Row row = (Row)rows.next();
                            // STATUS is unboxed from Integer, so a null value throws and ends the
                            // whole method through the catch block.
                            int status = (Integer)row.get("STATUS");

                            // The row kind is told apart by the BACKUP_ID column. A backup
                            // schedule expands into the backup identifiers O365BackupUtil finds
                            // within the same window, while a restore row gives one identifier.
                            if(row.getColumns().contains("BACKUP_ID")) {
                                Long temp = (Long) row.get("BACKUP_ID");
                                ArrayList<Long> temparr = O365BackupUtil.getBackupIdentifier(temp,fromDate,toDate);
                                operationId.addAll(temparr);
                            }
                            else {
                                operationId.add((Long) row.get("RESTORE_IDENTIFIER"));
                            }
                            boolean successCondition;
                            boolean failureCondition;

                            // Status codes -2 and -1 are never counted as failures
                            if(notificationType == NotificationType.ExchangeBackup.ordinal()) {
                                // Statuses 1 and 2 count as success for backups, the same as for
                                // restores.
                                successCondition = status == 1 || status == 2;
                                // True for 0, 3, 4, 5 and 7. A status outside these values and
                                // outside 1 and 2, a queued one included, counts toward neither total.
                                failureCondition = status == 0 || status == 4
                                        || status == 5 || status == 3 || status == 7;
                            }
                            else {
                                successCondition = status == 1 || status == 2;
                                failureCondition = status != -2 && status != -1 || status == 0 || status == 4 || status == 5
                                        || status == 3;
                            }

                            // Success is tested first, so a status counted as success is never
                            // also counted as failure. totalCount equals successCount plus
                            // failureCount, and rows matching neither are left out of all three.
                            // For example, backup statuses 1, 0 and -1 give success 1, failure 1
                            // and total 2.
                            if(successCondition)
                            {
                                successCount++;
                                totalCount++;
                            }
                            else if (failureCondition)
                            {
                                failureCount++;
                                totalCount++;
                            }
                        }
                        operationData.put("operation", notificationType);
                        operationData.put("totalCount", totalCount);
                        operationData.put("successCount", successCount);
                        operationData.put("failureCount", failureCount);
                        // The cast selects the put(String, Object) overload instead of the
                        // Collection one.
                        operationData.put("operationId", (Object) operationId);
                        operationDetails.put(operationData);
                    }
                    domainData.put("operationDetails", operationDetails);
                    exchangeMailData.put(domainData);
                }
            }
            catch (Exception e)
            {
                LogWriter.general.severe("MailInfoOffice365.setExchangeScheduledMailData " + LogWriter.getStackTrace(e));
            }
            return exchangeMailData;
        }

        /**
         * ExchangeBackup maps to the Backup and FullBackup ordinals, ExchangeRestore maps to
         * Restore only, and any other type gives an empty list. A null argument makes the switch
         * throw, which is caught, and the empty list is returned.
         */
        public static ArrayList<Integer> getExchangeOperationTypeFromNotificationType(NotificationType notificationType)
        {
            ArrayList<Integer> operationTypeArray = new ArrayList<>();
            try
            {
                switch (notificationType)
                {
                    case ExchangeBackup:
                        operationTypeArray.add(OperationType.Backup.ordinal());
                        operationTypeArray.add(OperationType.FullBackup.ordinal());
                        break;
                    case ExchangeRestore:
                        operationTypeArray.add(OperationType.Restore.ordinal());
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                LogWriter.general.severe("NotificationAPI.getExchangeOperationTypeFromNotificationType " + LogWriter.getStackTrace(e));
            }
            return operationTypeArray;
        }
    }
