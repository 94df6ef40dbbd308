/*
 * Builds the JSON data that fills the placeholders of WorkDrive notification mails.
 * setWorkDriveMailInfo creates the top-level object, holding "operation_status" and a "commonData"
 * map of placeholder keys such as %STATUS% and %MESSAGE%. That object is then passed as dataObject
 * to setWorkDriveBackupMailInfo or setWorkDriveRestoreMailInfo, which write into its "commonData"
 * and add a "backupData" map read from the operation's database row, so it must be built first.
 * setWorkDriveScheduledMailInfo separately builds per-team success and failure counts for
 * operations in a time window. getWorkDriveOperationStatusMailNotification maps a numeric status
 * to a mail notification enum value.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.accountconfiguration.WDAccountConfigurationServer;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDOperationInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailInfoWorkDrive {
    /**
     * Builds the placeholders shared by backup and restore mails for one finished operation. Any
     * exception, from a lookup or a null field of operationInfo, is logged and the method returns
     * null, so callers must check for null before passing the result on.
     */
    public static JSONObject setWorkDriveMailInfo(NotificationType notificationType, WDOperationInfo operationInfo) {
        LogWriter.general.info("MailInfoWorkDrive.setWorkDriveMailInfo() called...");

        try {
            // Every text is taken from the bundle of the default locale, so the mail's language
            // does not depend on the recipient.
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());

            JSONObject notificationData = new JSONObject(); // Top level
            JSONObject commonData = new JSONObject();

            int operationStatus = operationInfo.getOperationStatus();

            notificationData.put("operation_status", operationStatus);

            // SUCCESS and INTERRUPTED both take this branch, so an interrupted run reports a total
            // count instead of a failure message. Any other status, 0 included, is handled as a
            // failure.
            boolean isSuccess = operationStatus == WDConstants.OperationStatus.SUCCESS || operationStatus == WDConstants.OperationStatus.INTERRUPTED;

            if (isSuccess) {
                // Only the success branch sets %TOTAL_COUNT%, and it then sets no
                // %FAILURE_MESSAGE%, so a template must not expect both keys.
                commonData.put("%TOTAL_COUNT%", operationInfo.getTotalObjectsCountFromOperation());
            } else {
                JSONArray operationErrorMessage = operationInfo.getErrorMessage();

                if(operationStatus == WDConstants.OperationStatus.INTERRUPTED) {
                    commonData.put("%FAILURE_MESSAGE%", resBundle.getString("rmp.mail.AD.failure_reason.Interrupted"));
                } else {
                    // With no stored error array, a generic "some items failed" text is used.
                    // Otherwise the array goes through formI18NJSONArray and then
                    // parseI18NJSONArray, which turns it into one localized string.
                    commonData.put("%FAILURE_MESSAGE%", operationErrorMessage == null ? resBundle.getString("rmp.exchange.restore.step_some_items_failed") : ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray(operationErrorMessage)));
                }
            }

            Date operationStartTime = operationInfo.getOperationStartTime();

            commonData.put("%ORG_TYPE%", resBundle.getString("rmp.workdrive.teams"));
            commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(operationStartTime));
            commonData.put("%STATUS%", WDConstants.OperationStatus.getStatusString(operationStatus));
            commonData.put("%INITIATED_BY%", operationInfo.getInitiator());
            // Only the team id is stored on the operation, so the display name is looked up here.
            commonData.put("%TEAM_NAME%", WDAccountUtil.getTeamName(operationInfo.getTeamId()));

            if(operationStatus == WDConstants.OperationStatus.INTERRUPTED) {
                // An interrupted run shows "-" in place of a duration.
                commonData.put("%TIME_TAKEN%", "-");
            } else {
                commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit(operationInfo.getOperationDuration()));
            }

            String message = "";
            // The same operation name is the first word of %MESSAGE% and also fills %OPERATION%.
            String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);

            // INTERRUPTED builds the "interrupted" message and SUCCESS the "completed" one. Each is
            // followed by the shared "please find info below" sentence.
            if (isSuccess) {
                if (operationStatus == WDConstants.OperationStatus.SUCCESS) {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
                } else if (operationStatus == WDConstants.OperationStatus.INTERRUPTED) {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
                }
            } else {
                message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
            }

            // For a failed operation the result is the operation name, a space, the "operation
            // failed" text, a space and the "please find info below" text.
            message = message + " " + resBundle.getString("rmp.mail.common.please_find_info_below");

            commonData.put("%MESSAGE%", message);
            commonData.put("%OPERATION%", operation);

            // Only "operation_status" and "commonData" are set here; the backup and restore
            // methods add "backupData" to this same object.
            notificationData.put("commonData", commonData);

            return notificationData;
        } catch (Exception e) {
            LogWriter.general.severe("In catch block of MailInfoWorkDrive.setWorkDriveMailInfo : " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * dataObject must already hold "commonData", or getJSONObject throws. Exceptions are logged
     * and the input object is returned, possibly with %JOB_NAME% and %NAME% already set but no
     * "backupData".
     */
    public static JSONObject setWorkDriveBackupMailInfo(WDOperationInfo operationInfo, JSONObject dataObject) {
        LogWriter.general.info("MailInfoWorkDrive.setWorkDriveBackupMailInfo()");

        try {
            JSONObject backupData = new JSONObject();
            DataObject backupObject = WDBackupUtil.getBackupOperationDataObject(operationInfo.getOperationId());
            // Only the first row of the operation's backup DataObject is read.
            Row row = backupObject.getFirstRow("RMPWDBackupOperations");
            long backupId = (long) row.get("BACKUP_ID");
            // The schedule name is read through the schedule's BACKUP_ID, because the operation
            // row holds that id and not the name.
            String scheduleName = (String) WDBackupUtil.getBackupScheduleDetails(backupId).get("BACKUP_SCHEDULE_NAME");
            // %JOB_NAME% receives the HTML-encoded name while %NAME% keeps the raw string, so each
            // is meant for a different kind of output.
            dataObject.getJSONObject("commonData").put("%JOB_NAME%", IAMEncoder.encodeHTML(scheduleName));
            dataObject.getJSONObject("commonData").put("%NAME%",scheduleName);
            // The total passed to the text is SUCCESS_COUNT plus WARNING_COUNT plus FAILURE_COUNT.
            // For example 8, 1 and 1 give 8 completed out of 10, and warnings count only toward
            // the total.
            String backupStatusStr = ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray("rmp.admin.general_settings.notifications.folders_completed", row.get("SUCCESS_COUNT"), Long.parseLong(row.get("SUCCESS_COUNT").toString())+Long.parseLong(row.get("WARNING_COUNT").toString())+Long.parseLong(row.get("FAILURE_COUNT").toString())));
            // The item count comes from operationInfo, while the size comes from BACKUP_SIZE
            // formatted with the "0.#" pattern and appended in parentheses.
            String backupSizeStr = ResourceBundleUtil.parseI18NJSONArray(ResourceBundleUtil.formI18NJSONArray("rmp.admin.general_settings.notifications.items",operationInfo.getTotalObjectsCountFromOperation())) + " (" + GeneralUtil.formatSize("0.#", Long.parseLong(row.get("BACKUP_SIZE").toString())) + ")";
            backupData.put("%BACKUP_STATUS_STR%",backupStatusStr); //No I18N
            backupData.put("%BACKUP_DETAILS_STR%", backupSizeStr); //No I18N
            dataObject.put("backupData", backupData);
            return dataObject;
        } catch(Exception e) {
            LogWriter.general.severe("MailTemplate.setWorkDriveBackupMailInfo "+ LogWriter.getStackTrace(e));
            return dataObject;
        }
    }

    /**
     * Mirrors the backup method, reading the first row of the restore operation. It writes its
     * counts under the same "backupData" key, so a template reads one key for both kinds of job.
     * On exception the input object is returned.
     */
    public static JSONObject setWorkDriveRestoreMailInfo(WDOperationInfo operationInfo, JSONObject dataObject)
    {
        LogWriter.general.info("MailInfoWorkDrive.setWorkDriveRestoreMailInfo()");
        try {
            JSONObject restoreData = new JSONObject();
            DataObject backupObject=WDRestoreUtil.getRestoreOperationDataObject(operationInfo.getOperationId());
            Row row=backupObject.getFirstRow("RMPWDRestoreOperations");
            String restoreJobName = (String) row.get("RESTORE_JOB_NAME");
            dataObject.getJSONObject("commonData").put("%JOB_NAME%", IAMEncoder.encodeHTML(restoreJobName));
            dataObject.getJSONObject("commonData").put("%NAME%",restoreJobName);
            // Total is success plus skipped plus failure, for example 5 + 2 + 1 = 8. It is stored
            // as a number, while the three separate counts below are stored as strings.
            long totalItems = Long.parseLong(row.get("SUCCESS_COUNT").toString()) + Long.parseLong(row.get("SKIPPED_COUNT").toString())
                    + Long.parseLong(row.get("FAILURE_COUNT").toString());
            restoreData.put("%TOTAL_COUNT%", totalItems);
            restoreData.put("%SUCCESS_COUNT%",row.get("SUCCESS_COUNT").toString());
            restoreData.put("%SKIPPED_COUNT%",row.get("SKIPPED_COUNT").toString());
            restoreData.put("%FAILED_COUNT%",row.get("FAILURE_COUNT").toString());
            dataObject.put("backupData", restoreData);
            return dataObject;
        } catch(Exception e){
            LogWriter.general.severe("MailInfoWorkDrive.setWorkDriveRestoreMailInfo "+ LogWriter.getStackTrace(e));
            return dataObject;
        }
    }

    /**
     * Returns one entry per team, each holding "teamName" and an "operationDetails" array with one
     * entry per configured operation type. Every element of workDriveTeams must have a numeric
     * ACCOUNT_ID.
     */
    public static JSONArray setWorkDriveScheduledMailInfo(boolean isAllTeamsSelectedWorkDrive, JSONArray workDriveTeams, JSONArray workDriveOperationsConfigured, Date fromDate, Date toDate) {
        LogWriter.general.info("API Called: MailInfoWorkDrive.setWorkDriveScheduledMailData()");

        JSONArray workDriveMailData = new JSONArray();

        try {
            // When all teams are selected, the passed workDriveTeams array is ignored and replaced
            // by the ACCOUNTS array of the configured accounts.
            if (isAllTeamsSelectedWorkDrive) {
                workDriveTeams = WDAccountConfigurationServer.getConfiguredAccounts
                        (new JSONObject()).getJSONArray("ACCOUNTS");
            }


            for(int i = 0; i < workDriveTeams.length(); i++){

                long teamID = workDriveTeams.getJSONObject(i).getLong("ACCOUNT_ID");

                JSONObject domainData = new JSONObject();

                domainData.put("teamName", WDAccountUtil.getTeamName(teamID));

                JSONArray operationDetails = new JSONArray();

                Iterator rows = null;
                DataObject data = null;

                for(int j = 0; j < workDriveOperationsConfigured.length(); j++){
                    JSONObject operationData = new JSONObject();

                    ArrayList<Long> operationId = new ArrayList<>();

                    int notificationType = workDriveOperationsConfigured.getInt(j);
                    int totalCount = 0;
                    int successCount = 0;
                    int failureCount = 0;

                    // Any notification type other than the WorkDriveBackup ordinal is queried as a
                    // restore.
                    if(notificationType==NotificationType.WorkDriveBackup.ordinal()){
                        //Get backup details from the backup operations table
                        Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"), teamID, QueryConstants.EQUAL);
                        // The team id is stored on the schedule table, so operations are
                        // inner-joined to schedules on BACKUP_ID and then filtered by the
                        // schedule's ACCOUNT_ID.
                        Criteria joinCriteria = new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), Column.getColumn("RMPWDBackupSchedules", "BACKUP_ID"), QueryConstants.EQUAL);
                        // Both bounds are strict comparisons against epoch milliseconds, so an
                        // operation timed exactly at fromDate or toDate is left out.
                        Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPWDBackupOperations","BACKUP_TIME"),fromDate.getTime(),QueryConstants.GREATER_THAN);
                        Criteria toDateCriteria = new Criteria(Column.getColumn("RMPWDBackupOperations","BACKUP_TIME"),toDate.getTime(),QueryConstants.LESS_THAN);
                        Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupSchedules"));
                        selectQuery.addJoin(new Join("RMPWDBackupSchedules", "RMPWDBackupOperations", joinCriteria, Join.INNER_JOIN));
                        selectQuery.setCriteria(finalCriterion);
                        selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations","BACKUP_IDENTIFIER"));
                        selectQuery.addSelectColumn(Column.getColumn("RMPWDBackupOperations","BACKUP_STATUS"));
                        data = DataAccess.get(selectQuery);
                        rows = data.getRows("RMPWDBackupOperations");
                    } else {
                        //Get restore details from the restore operations table
                        Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "ACCOUNT_ID"), teamID, QueryConstants.EQUAL);
                        Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations","RESTORE_TIME"),fromDate.getTime(),QueryConstants.GREATER_THAN);
                        Criteria toDateCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations","RESTORE_TIME"),toDate.getTime(),QueryConstants.LESS_THAN);
                        // Restores are also filtered to rows whose OPERATION_ID equals the RESTORE
                        // ordinal.
                        Criteria operationIdCriteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"), (WDConstants.WDOperationType.RESTORE.ordinal()), QueryConstants.EQUAL);
                        Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria).and(operationIdCriteria);
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
                        selectQuery.setCriteria(finalCriterion);
                        selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations","RESTORE_IDENTIFIER"));
                        selectQuery.addSelectColumn(Column.getColumn("RMPWDRestoreOperations", "STATUS"));
                        data = DataAccess.get(selectQuery);
                        rows = data.getRows("RMPWDRestoreOperations");
                    }
                    LogWriter.general.info(String.valueOf(data.isEmpty()));

                    while(rows.hasNext()) {
                        Row row = (Row) rows.next();
                        int status;
                        // The same loop handles both tables, so the kind of row is told apart by
                        // whether a RESTORE_IDENTIFIER column is present.
                        if(row.getColumns().contains("RESTORE_IDENTIFIER")) {
                            operationId.add(((Long) row.get("RESTORE_IDENTIFIER")));
                            status = (int) row.get("STATUS");
                        } else{
                            operationId.add(((Long) row.get("BACKUP_IDENTIFIER")));
                            status = (int) row.get("BACKUP_STATUS");
                        }

                        // Every row's identifier is recorded, but only the statuses listed here
                        // are counted. For example, statuses 1, 2, 0 and 5 give success 2, failure
                        // 1 and total 3, while operationId holds four ids.
                        boolean successCondition = status == 1 || status == 2;
                        boolean failureCondition = status==-2 || status==0 || status==6;

                        if(successCondition){
                            successCount++;
                            totalCount++;
                        } else if(failureCondition){
                            failureCount++;
                            totalCount++;
                        }
                    }
                    operationData.put("operation", notificationType);
                    operationData.put("totalCount", totalCount);
                    operationData.put("successCount", successCount);
                    operationData.put("failureCount", failureCount);
                    // The cast makes Java choose the put(String, Object) overload for the list.
                    operationData.put("operationId", (Object) operationId);
                    operationDetails.put(operationData);
                }
                domainData.put("operationDetails", operationDetails);
                workDriveMailData.put(domainData);
            }
        } catch (Exception e) {
            // An exception stops the loops, and the teams completed before it are still returned.
            LogWriter.general.severe("MailInfoWorkDrive.setWorkDriveScheduledMailData: " + LogWriter.getStackTrace(e));
        }

        return workDriveMailData;
    }


    /**
     * Only statuses 1, 0 and 6 map to an enum value. Any other status returns null, so callers
     * must handle null. notificationType does not affect the result.
     */
    public static OperationstatusMailnotification getWorkDriveOperationStatusMailNotification(int notificationType, int operationStatus) {
        switch (operationStatus) {
            case 1:
                return OperationstatusMailnotification.Success;

            case 0:
                return OperationstatusMailnotification.Failure;

            case 6:
                return OperationstatusMailnotification.Interrupted;

            default:
                return null;
        }
    }

}
