package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail Info Class to be used for AzureAD.
 */
public class MailInfoAzure {

    /**
     * This method fills the operation information.
     *
     * @param notificationType the notification type
     * @param operationInfo    the operation info of type OperationInfo
     * @return the json object which has the common data in the key "commonData"
     */
    public static JSONObject setAzureADMailInfo(NotificationType notificationType, OperationInfo operationInfo) {
        LogWriter.general.info("MailInfoAzure.setAzureADMailInfo() called...");
        try {
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            JSONObject notificationData = new JSONObject();

            JSONObject commonData = new JSONObject();

            AzureConstants.AzureOperationStatus operationStatus = operationInfo.getOperationStatus();
            notificationData.put("operation_status", operationStatus.ordinal());
            boolean isSuccess;

            // For backups an interrupted run is treated as a success, so it gets a total count and
            // an "interrupted" message instead of a failure reason. For every other type,
            // interrupted falls into the failure branch.
            if (notificationType == NotificationType.AzureADBackup) {
                isSuccess = operationStatus == AzureConstants.AzureOperationStatus.COMPLETED || operationStatus == AzureConstants.AzureOperationStatus.INTERRUPTED;
            } else {
                isSuccess = operationStatus == AzureConstants.AzureOperationStatus.COMPLETED;
            }
            // The template gets only one of %TOTAL_COUNT% or %REASON_FOR_FAILURE%, never both,
            // depending on isSuccess.
            if (isSuccess) {
                commonData.put("%TOTAL_COUNT%", operationInfo.getTotalObjectsCountFromOperation());
            } else {
                String operationErrorMessage = operationInfo.getErrorMessage();
                //set reason for failure as "-" if not given an reason
                if (operationStatus == AzureConstants.AzureOperationStatus.INTERRUPTED) {
                    commonData.put("%REASON_FOR_FAILURE%", resBundle.getString("rmp.mail.AD.failure_reason.Interrupted"));
                } else {
                    commonData.put("%REASON_FOR_FAILURE%", operationErrorMessage == null ? "-" : operationErrorMessage);
                }

            }
            // This needs a non-null start time. An exception here makes the whole method return
            // null.
            commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(operationInfo.getOperationStartTime()));
            // This relies on the enum name being non-empty, since charAt(0) would throw on an
            // empty string. For example, COMPLETED becomes "Completed".
            String operationStatusName = operationStatus.toString();
            // capitalizes the first letter and lower-cases the rest
            commonData.put("%STATUS%", new StringBuilder(operationStatusName.length())
                    .append(Character.toUpperCase(operationStatusName.charAt(0)))
                    .append(operationStatusName.substring(1).toLowerCase())
                    .toString());
            commonData.put("%INITIATED_BY%", operationInfo.getInitiator());
            // A tenant without a stored secret or TENANT_NAME throws, and the method then returns
            // null.
            commonData.put("%TENANT_NAME%", TenantConfigurationServer.getAzureAdSecret(operationInfo.getTenantId()).getString("TENANT_NAME"));
            // An interrupted run has no meaningful duration, so "-" is shown instead of a
            // formatted time.
            if (operationStatus == AzureConstants.AzureOperationStatus.INTERRUPTED) {
                commonData.put("%TIME_TAKEN%", "-");
            } else {
                commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit(operationInfo.getOperationDuration()));
            }
            String message = "";
            String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);

            // Only backups are renamed by their operation type. INIT_BACKUP and FULL_BACKUP both
            // show as "Full Backup", and any other type keeps the generic name.
            if (operation.equalsIgnoreCase("Backup") && operationInfo.getOperationType() != null) {
                if (AzureConstants.getOperationType(operationInfo.getOperationType().ordinal()).equalsIgnoreCase("INCREMENTAL_BACKUP")) {
                    operation = "Incremental Backup";
                } else if (AzureConstants.getOperationType(operationInfo.getOperationType().ordinal()).equalsIgnoreCase("FULL_BACKUP")
                           || AzureConstants.getOperationType(operationInfo.getOperationType().ordinal()).equalsIgnoreCase("INIT_BACKUP")) {
                    operation = "Full Backup";
                }
            }
            // COMPLETED and INTERRUPTED are the only statuses that can set isSuccess, so message
            // is always assigned before the suffix is appended.
            if (isSuccess) {
                if (operationStatus == AzureConstants.AzureOperationStatus.COMPLETED) {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
                } else if (operationStatus == AzureConstants.AzureOperationStatus.INTERRUPTED) {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
                }
            } else {
                message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
            }
            message = message + " " + resBundle.getString("rmp.mail.common.please_find_info_below");
            commonData.put("%MESSAGE%", message);
            commonData.put("%OPERATION%", operation);
            notificationData.put("commonData", commonData);
            return notificationData;
        } catch (Exception e) {
            LogWriter.general.severe("In catch block of MailInfoAzure.setAzureADMailInfo : " + LogWriter.getStackTrace(e));
        }
        // Reached only after an exception. Callers must handle a null result.
        return null;
    }

    /**
     * This method fills the backup information
     *
     * @param operationInfo the operation info of type OperationInfo
     * @param dataObject    the json object which has the common data
     * @return the json object which has the backup data in the key "backupData"
     */
    public static JSONObject setAzureADBackupMailInfo(OperationInfo operationInfo, JSONObject dataObject) {
        LogWriter.general.info("MailInfoAzure.setAzureADBackupMailInfo()");
        try {

            // OPERATION_DETAILS is read with a lower-cased key because that is the form
            // getOperationRow returns. A missing key throws and falls to the catch.
            JSONObject data = AzureBackupUtil.getOperationRow(operationInfo.getOperationId());
            JSONArray backedupObjectsOperationData = new JSONArray(
                    data.getString("OPERATION_DETAILS".toLowerCase()));
            JSONObject backupData = new JSONObject();
            if (backedupObjectsOperationData.length() > 0) {
                //collects information, fills 2d array with int values to be used for displaying in the mail
                int backedupObjectsOperationDataArrayLength = backedupObjectsOperationData.length();
                // Each row holds at most three change-type counts. A stored row with more than
                // three entries overflows the inner array, and the catch returns dataObject
                // without "backupData".
                int[][] changeTypeArray = new int[backedupObjectsOperationDataArrayLength][3];
                for (int arrayRow = 0; arrayRow < backedupObjectsOperationData.length(); arrayRow++) {
                    // Each element may be a nested JSONArray or its string form; String.valueOf
                    // handles both. Non-numeric entries become 0 via optInt.
                    JSONArray array = new JSONArray(String.valueOf(backedupObjectsOperationData.get(arrayRow)));
                    for (int arrayColumn = 0; arrayColumn < array.length(); arrayColumn++) {
                        changeTypeArray[arrayRow][arrayColumn] = array.optInt(arrayColumn);
                    }
                }

                int arrayColumn = 0;
                // The ct counter starts at 1, so the keys run %CHANGETYPEWISE_INFO_1_*% to
                // %CHANGETYPEWISE_INFO_3_*%, one per column, without gaps.
                int ct = 1; //ct so that contents of changetype condition at main template are continous

                //sums up each change type over the rows, skipping rows 0 and 7
                while (arrayColumn < changeTypeArray[0].length) {
                    int eachChangeTypeSum = 0;
                    for (int arrayRow = 1; arrayRow < changeTypeArray.length; arrayRow++) {
                        if (arrayRow != 7) {
                            eachChangeTypeSum += changeTypeArray[arrayRow][arrayColumn];
                            // The key is rewritten on every counted row, so the last write holds
                            // the running total. For example, column values 2, 3 and 4 in rows 1,
                            // 2 and 3 leave 9.
                            backupData.put("%CHANGETYPEWISE_INFO_" + ct + "_1%", eachChangeTypeSum);
                            // The column index doubles as the ChangeType ordinal, so column order
                            // must match the enum. UPDATED is shown as "MODIFIED".
                            backupData.put("%CHANGETYPEWISE_INFO_" + ct + "_2%", AzureConstants.ChangeType.values()[arrayColumn].toString().equals("UPDATED") ? "MODIFIED" : AzureConstants.ChangeType.values()[arrayColumn].toString());
                        }
                    }
                    arrayColumn++;
                    ct++;
                }
            }
            // With no operation details, backupData is still attached but empty.
            dataObject.put("backupData", backupData);
            return dataObject;
        } catch (Exception e) {
            LogWriter.general.severe("MailTemplate.setAzureADBackupMailInfo " + LogWriter.getStackTrace(e));
            // On failure the caller still receives its common data, only without "backupData".
            return dataObject;
        }
    }

    /**
     * This method fills the restore information
     *
     * @param operationInfo the operation info of type OperationInfo
     * @param dataObject    the json object which has the common data
     * @return the json object which has the restore data in the key "restoreData" or the rollback data in the key "rollbackData"
     */
    public static JSONObject setAzureADRestoreMailInfo(OperationInfo operationInfo, JSONObject dataObject) {
        LogWriter.general.info("MailInfoAzure.setAzureADRestoreMailInfo()");
        try {
            JSONObject restoreMailData = new JSONObject();
            JSONObject restoreOperationDetails = null;
            String data = AzureBackupUtil.getOperationRow(operationInfo.getOperationId()).getString("OPERATION_DETAILS".toLowerCase());
            // The restoreOperationDetails object stays null when the stored details are null. Only
            // the interrupted-rollback path below reads it, so a null there throws into the catch.
            if (data != null) {
                restoreOperationDetails = new JSONObject(data);
            }
            if (operationInfo.getOperationType() == AzureConstants.AzureOperationType.RESTORE) {
                // An interrupted restore reports zero successes and failures regardless of the
                // counts held in operationInfo.
                if (operationInfo.getOperationStatus() == AzureConstants.AzureOperationStatus.INTERRUPTED) {
                    restoreMailData.put("%SUCCESS%", 0);
                    restoreMailData.put("%FAILURE%", 0);
                } else {
                    restoreMailData.put("%SUCCESS%", operationInfo.getSuccessObjectsCount());
                    restoreMailData.put("%FAILURE%", operationInfo.getFailedObjectsCount());
                }

                dataObject.put("restoreData", restoreMailData);
            } else if (operationInfo.getOperationType() == AzureConstants.AzureOperationType.ROLLBACK) {
                if (operationInfo.getOperationStatus() == AzureConstants.AzureOperationStatus.INTERRUPTED) {
                    // An interrupted rollback takes its partial counts from the stored details,
                    // defaulting each to 0 when absent.
                    restoreMailData.put("%SUCCESS%", (restoreOperationDetails.has("SUCCESS_COUNT")) ? restoreOperationDetails.getInt("SUCCESS_COUNT") : 0);
                    restoreMailData.put("%FAILURE%", (restoreOperationDetails.has("FAILED_COUNT")) ? restoreOperationDetails.getInt("FAILED_COUNT") : 0);
                } else {
                    restoreMailData.put("%SUCCESS%", operationInfo.getSuccessObjectsCount());
                    restoreMailData.put("%FAILURE%", operationInfo.getFailedObjectsCount());
                }
                dataObject.put("rollbackData", restoreMailData);
            }

            return dataObject;
        } catch (Exception e) {
            LogWriter.general.severe("MailInfoAzure.setAzureADRestoreMailInfo " + LogWriter.getStackTrace(e));
            return dataObject;
        }
    }

    /**
     * This method fetches all operation information based on operation type , operation config  to build Periodic Mail
     */
    public static JSONArray setAzureADScheduledMailInfo(boolean isAllTenantsSelectedAzureAD, JSONArray azureADTenants, JSONArray azureADOperationsConfigured, Date fromDate, Date toDate) {
        LogWriter.general.info("API Called: MailInfoAzure.setAzureADScheduledMailData()");
        JSONArray azureADMailData = new JSONArray(); //contains information of all tenants

        try {
            // When all tenants are selected, the passed tenant list is ignored and replaced.
            if (isAllTenantsSelectedAzureAD) {
                azureADTenants = JSONArrayUtil.arrayToJsonArray(AzureConfigurationServer.getAllO365AccountIds());
            }
            // Each tenant yields one entry holding one operationDetails element per configured
            // notification type, in the configured order.
            for (int i = 0; i < azureADTenants.length(); i++) { //loops through every selected tenant
                long tenantID = azureADTenants.getLong(i);
                JSONObject domainData = new JSONObject(); //contains information of one particular tenant
                domainData.put("domainName", TenantConfigurationServer.getAzureAdSecret(tenantID).getString("TENANT_NAME"));
                JSONArray operationDetails = new JSONArray(); //contains information of all operations executed in a particular tenant
                Iterator rows = null;
                for (int j = 0; j < azureADOperationsConfigured.length(); j++) { //loops through every schedules operations configured
                    JSONObject operationData = new JSONObject(); //Will contain information of a particular operation executed for a particular tenant
                    int notificationType = azureADOperationsConfigured.getInt(j);
                    int totalCount = 0;
                    int successCount = 0;
                    int failureCount = 0;
                    ArrayList<Long> operationId = new ArrayList<>();

                    // The configured value is a NotificationType ordinal. An out-of-range value
                    // throws, and the tenants already processed are returned as they stand.
                    ArrayList<Integer> operations = getAzureADOperationTypeFromNotificationType(NotificationType.values()[notificationType]);
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AzureOperations"));
                    //Criteria for tenant id
                    Criteria tenantIDCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantID, QueryConstants.EQUAL);
                    //Criteria for operation type
                    Criteria operationTypeCriteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), operations.toArray(), QueryConstants.IN);
                    //Criteria for Time Span
                    Criteria fromDateCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), DateUtil.DateToTimestamp(fromDate), QueryConstants.GREATER_THAN);
                    Criteria toDateCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), DateUtil.DateToTimestamp(toDate), QueryConstants.LESS_THAN);
                    selectQuery.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("AzureOperations", "STATUS"));
                    // All four conditions must hold, so only this tenant's operations of the
                    // mapped types, with START_TIME inside the from/to range, are fetched.
                    selectQuery.setCriteria(tenantIDCriteria.and(operationTypeCriteria).and(fromDateCriteria).and(toDateCriteria));
                    DataObject dataObj = CommonUtil.getPersistenceLite().get(selectQuery);
                    LogWriter.general.info(String.valueOf(dataObj.isEmpty()));
                    rows = dataObj.getRows("AzureOperations");

                    while (rows.hasNext()) { //iterate through different operations for a particular notification type
                        Row row = (Row) rows.next();
                        // This assumes the persistence layer returns STATUS as an Integer and
                        // OPERATION_ID as a Long. Any other boxed type fails the cast.
                        int status = (int) row.get("STATUS");
                        // Every fetched operation id is recorded, including those counted in
                        // neither success nor failure, so the id list can be longer than
                        // totalCount.
                        operationId.add((long) row.get("OPERATION_ID"));
                        boolean successCondition;
                        boolean failureCondition;

                        if (notificationType == NotificationType.AzureADBackup.ordinal()) {
                            successCondition = status == AzureConstants.AzureOperationStatus.COMPLETED.ordinal() || status == AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal();

                            failureCondition = status == AzureConstants.AzureOperationStatus.FAILED.ordinal() || status == AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal();
                        } else {
                            successCondition = status == AzureConstants.AzureOperationStatus.COMPLETED.ordinal() || status == AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal();

                            failureCondition = status == AzureConstants.AzureOperationStatus.FAILED.ordinal() || status == AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal();
                        }

                        // A row meeting neither condition is not added to totalCount.
                        if (successCondition) { //if successcondition is met increase success cound and totalcount
                            successCount++;
                            totalCount++;
                        } else if (failureCondition) { //if failure contion is met increase failure count and total count
                            failureCount++;
                            totalCount++;
                        }
                    }
                    operationData.put("operation", notificationType);
                    operationData.put("totalCount", totalCount);
                    operationData.put("successCount", successCount);
                    operationData.put("failureCount", failureCount);
                    // This is cast to Object so the list is stored as a single value under
                    // "operationId".
                    operationData.put("operationId", (Object) operationId); //'OperationID' list of operations for a particular notification type scheduled

                    operationDetails.put(operationData); //fill the jsonarray contain all the operations into it for a particular tenant
                }
                domainData.put("operationDetails", operationDetails); //fill the jsonarray contain all the operations into it
                azureADMailData.put(domainData);
            }
        } catch (Exception e) {
            // Any exception leaves azureADMailData holding only the tenants completed before it.
            // That partial array is still returned.
            LogWriter.general.severe("MailInfoAzure.setAzureADScheduledMailData: " + LogWriter.getStackTrace(e));
        }
        return azureADMailData;
    }

    /**
     * This method returns ArrayList containing operation type numbers according to notification type
     *
     * @param notificationType notification type
     * @return an ArrayList containing Azure operation type.
     */
    public static ArrayList<Integer> getAzureADOperationTypeFromNotificationType(NotificationType notificationType) {

        ArrayList<Integer> operationTypeArray = new ArrayList<>();
        try {
            // Any notification type not listed yields an empty list, and the operation-type filter
            // built from it then matches nothing.
            switch (notificationType) {
                case AzureADRollback:
                    operationTypeArray.add(AzureConstants.AzureOperationType.ROLLBACK.ordinal());
                    break;
                case AzureADBackup:
                    // INIT_BACKUP is not included here, so periodic counts cover only incremental
                    // and full backups.
                    operationTypeArray.add(AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal());
                    operationTypeArray.add(AzureConstants.AzureOperationType.FULL_BACKUP.ordinal());
                    break;
                case AzureADRestore:
                    operationTypeArray.add(AzureConstants.AzureOperationType.RESTORE.ordinal());
                    break;
            }
        } catch (Exception e) {
            LogWriter.general.severe("NotificationAPI.getAzureADOperationTypeFromNotificationType " + LogWriter.getStackTrace(e));
        }
        return operationTypeArray;
    }

    /**
     * This method takes the notification type and the operation status and returns the Operation Status Notification Type.
     *
     * @param notificationType the ordinal of the notification type
     * @param operationStatus the operation status of type AzureOperationStatus
     * @return the OperationstatusMailnotification
     */
    public static OperationstatusMailnotification getAzureADOperationstatusMailnotification(int notificationType, AzureConstants.AzureOperationStatus operationStatus) {
        // Statuses not listed, such as COMPLETED_WITH_WARNINGS, RUNNING or QUEUED, fall through
        // and return null.
        switch (operationStatus) {
            case COMPLETED: {
                return OperationstatusMailnotification.Success;
            }
            case FAILED:
                return OperationstatusMailnotification.Failure;
            // An interruption is reported as its own status only for backups. For every other
            // notification type it counts as a failure.
            case INTERRUPTED: {
                if (notificationType == NotificationType.AzureADBackup.ordinal()) {
                    return OperationstatusMailnotification.Interrupted;
                } else {
                    return OperationstatusMailnotification.Failure;
                }
            }
        }
        return null;
    }
}
