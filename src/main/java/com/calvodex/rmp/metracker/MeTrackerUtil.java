/*
 * Wraps METrack in three ways: it reads and toggles the tracker's enabled state, sends Properties
 * records to forms named in MeTrackFormName, and writes local tracking rows through the
 * persistence layer from CommonUtil. The send helpers catch every exception and log it to
 * LogWriter.general, returning null, "failure" or nothing, so a tracking failure never reaches
 * their callers. insertOperationInfo and updateOperationInfo instead let DataAccessException
 * propagate. A row in RMPMETrackData is created by insertOperationInfo and later changed by
 * updateOperationInfo, which finds it by operation id, module id and operation type.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.me.tools.zcutil.METrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class MeTrackerUtil {

    /**
     * Returns null rather than false when METrack.isEnable throws, so a caller that unboxes the
     * result gets a NullPointerException.
     */
    public static Boolean getMeTrackerStatus(){
        try{
            return METrack.isEnable();
        }catch (Exception e){
            LogWriter.general.severe("MeTrackerUtil.getMeTrackerStatus : " +e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * METrack is called only when the current state differs from the request. For example, enabled
     * with a request of false disables it, while enabled with a request of true changes nothing.
     * The result is true even when nothing changed. A null request, or a null status from
     * getMeTrackerStatus, fails when unboxed; that is caught, and false is returned.
     */
    public static Boolean enableMeTracker(Boolean isMeTrackerEnable){
        try{
            if (MeTrackerUtil.getMeTrackerStatus() && !isMeTrackerEnable) {
                METrack.disable();
            } else if (!MeTrackerUtil.getMeTrackerStatus() && isMeTrackerEnable) {
                METrack.enable();
             }
            return true;
        }catch (Exception e){
            LogWriter.general.severe("MeTrackerUtil.enableMeTracker: " +e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the string from METrack.updateRecord, or null if the call threw; no proxy settings
     * are passed.
     */
    public static String updateRecoveryDataToMetracker(Properties data) {
        String result = null;
        try {
            result = METrack.updateRecord(data, MeTrackFormName.recovery, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateRecoveryDataToMetracker: " + e);
            e.printStackTrace();
        }
        return result;
    }

    public static String updateAzureRecoveryDataToMetracker(Properties data) {
        String result = null;
        try {
            result = METrack.updateRecord(data, MeTrackFormName.azureRecoveryDetails, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateAzureRecoveryDataToMetracker: " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Backup records go to the inputload form, and no result is returned to the caller.
     */
    public static void updateBackupDataToMetracker(Properties data) {
        try {
            METrack.updateRecord(data, MeTrackFormName.inputload, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateBackupDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static void updateAzureBackupDataToMetracker(Properties data) {
        try {
            METrack.updateRecord(data, MeTrackFormName.azureBackupDetails, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateAzureBackupDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static void updateLicenseDataToMeTracker(Properties data) {
        try {
            METrack.updateRecord(data, MeTrackFormName.licenseDetails, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateLicenseDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static void updateDataMigrationToMeTracker(Properties data) {
        try {
            METrack.updateRecord(data, MeTrackFormName.input_configurations, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sends to the login form and returns the update result, or null on failure.
     */
    public static String updateAccountDetailsToMeTracker(Properties data) {
        String result = null;
        try {
            result = METrack.updateRecord(data, MeTrackFormName.login, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a new RMPRecoveryTrackInfo row on every call, stamped with the current day, and never
     * updates an existing one. A failure is only logged, without a stack trace.
     */
    public static void insertRecoveryInfo(OperationType operationType,int count) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPRecoveryTrackInfo");
            row.set("OPERATION_TYPE",operationType);
            row.set("OPERATION_DATE",getCurrentDateToString());
            row.set("COUNTS",count);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("MeTrackerUtil InsertRecoveryInfo %s",e));
        }
    }

    /**
     * Adds one RMPLoginTrackInfo row per call; the admin flag is stored as the string "true" or
     * "false", not as a boolean.
     */
    public static void updateLoginTrackInfo(Long accountId,boolean isDefaultAdmin) {
        try {
            final String dateToStr = getCurrentDateToString();
            final DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            final Row row = new Row("RMPLoginTrackInfo");
            row.set("LOGIN_DATE",dateToStr);
            row.set("ACCOUNT_ID",accountId);
            row.set("IS_DEFAULT_ADMIN",isDefaultAdmin ? "true" : "false");
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("MeTrackerUtil updateLoginTrackInfo %s",e));
        }
    }

    /**
     * Builds a fresh SimpleDateFormat on each call because that class is not safe to share across
     * threads. The result has a two-digit day, an abbreviated month name and a four-digit year,
     * separated by dashes. The month text follows the default locale, and the day follows the
     * default time zone.
     */
    private static String getCurrentDateToString() {
        Date curDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        return format.format(curDate);
    }

    public static void updateVirtualEnvironmentDataToMetracker(Properties data){
        try{
        METrack.updateRecord(data,MeTrackFormName.virtualEnvironment,null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateVirtualEnvironmentDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Records of Exchange configurations that failed go to their own form, separate from
     * updateExchangeDataToMetracker.
     */
    public static void updateFailedExchangeDataToMetracker(Properties data){
        try{
            METrack.updateRecord(data, MeTrackFormName.failedEexchangeConfiguration, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
            e.printStackTrace();
        }
    }
    public static void updateExchangeDataToMetracker(Properties data){
        try{
            METrack.updateRecord(data,MeTrackFormName.exchange,null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static void updateGoogleDataToMetracker(Properties data){
        try{
            METrack.updateRecord(data,MeTrackFormName.inputGoogleDetails,null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateGoogleDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static void updateSharePointDataToMetracker(Properties data){
        try{
            METrack.updateRecord(data,MeTrackFormName.sharepoint,null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateSharePointDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public enum Module{
        ACTIVE_DIRECTORY,
        AZURE_ACTIVE_DIRECTORY,
        EXCHANGE,
        SHAREPOINT_ONLINE,
        GSUITE,
        WORKDRIVE
    }

    /**
     * Unlike the fixed-form helpers, the form name and proxy Properties come from the caller. On
     * an exception this returns the string "failure" instead of null and prints no stack trace.
     */
    public static String updateOperationsInfoToMeTracker(Properties data, String formName,Properties proxyProps){
        try{
            return METrack.updateRecord(data, formName, proxyProps);
        }
        catch (Exception e){
            LogWriter.general.severe("Error in MeTrackerUtil.updateOperationsInfoToMeTracker(): "+e);
            return "failure";
        }
    }

    /**
     * Builds one RMPMETrackData row from the map and inserts it. Keys that are absent fall back to
     * defaults: OPERATION_DURATION becomes 0, OBJECTS_ARRAY and OBJECTS_COUNT become "[]", and
     * STATUS_ID and ITEMS_COUNT become 0L. Every other absent key leaves its column null. A key
     * that is present with a null value stays null, because the test is containsKey.
     */
    public static void insertOperationInfo(HashMap<String, Object> meTrackerInfo) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();
        Row insertRow = new Row("RMPMETrackData");

        insertRow.set("ACCOUNT_ID", meTrackerInfo.get("ACCOUNT_ID"));
        insertRow.set("OPERATION_ID", meTrackerInfo.get("OPERATION_ID"));
        insertRow.set("MODULE_ID", meTrackerInfo.get("MODULE_ID"));
        insertRow.set("OPERATION_TYPE", meTrackerInfo.get("OPERATION_TYPE"));
        insertRow.set("REPOSITORY_ID", meTrackerInfo.get("REPOSITORY_ID"));
        insertRow.set("START_TIME", meTrackerInfo.get("START_TIME"));
        // The map key is DURATION while the column is OPERATION_DURATION. A map without DURATION
        // stores the Integer 0 here.
        insertRow.set("OPERATION_DURATION", meTrackerInfo.containsKey("DURATION") ? meTrackerInfo.get("DURATION") : 0);
        insertRow.set("OBJECTS_ARRAY", (meTrackerInfo.containsKey("OBJECTS_ARRAY")) ? meTrackerInfo.get("OBJECTS_ARRAY") : "[]");
        insertRow.set("OBJECTS_COUNT", (meTrackerInfo.containsKey("OBJECTS_COUNT")) ? meTrackerInfo.get("OBJECTS_COUNT") : "[]");
        insertRow.set("INITIATOR", meTrackerInfo.get("INITIATOR"));
        insertRow.set("STATUS_ID", meTrackerInfo.containsKey("STATUS_ID") ? meTrackerInfo.get("STATUS_ID") : 0L);
        insertRow.set("STATUS", meTrackerInfo.get("STATUS"));
        insertRow.set("STATUS_MESSAGE", meTrackerInfo.get("STATUS_MESSAGE"));
        insertRow.set("ITEMS_COUNT", meTrackerInfo.containsKey("ITEMS_COUNT") ? meTrackerInfo.get("ITEMS_COUNT") : 0L);

        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(insertRow);
        // A DataAccessException from the insert reaches the caller unlogged.
        persistence.add(dataObject);
    }

    /**
     * The three criteria are ANDed. For example, operationId 42, moduleId 3 and operationType 1
     * match only rows with all three values, and every such row gets the same new values.
     */
    public static void updateOperationInfo(long operationId, long moduleId, int operationType, HashMap<String, Object> meTrackerInfo) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("RMPMETrackData", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPMETrackData");
        updateQuery.setCriteria(criteria);

        // Only keys present in the map become update columns, so absent keys leave their columns
        // unchanged. A key present with a null value sets its column to null. DURATION again maps
        // to OPERATION_DURATION.
        if (meTrackerInfo.containsKey("STATUS")) {
            updateQuery.setUpdateColumn("STATUS", meTrackerInfo.get("STATUS"));
        }
        if (meTrackerInfo.containsKey("DURATION")) {
            updateQuery.setUpdateColumn("OPERATION_DURATION", meTrackerInfo.get("DURATION"));
        }
        if (meTrackerInfo.containsKey("OBJECTS_ARRAY")) {
            updateQuery.setUpdateColumn("OBJECTS_ARRAY", meTrackerInfo.get("OBJECTS_ARRAY"));
        }
        if (meTrackerInfo.containsKey("OBJECTS_COUNT")) {
            updateQuery.setUpdateColumn("OBJECTS_COUNT", meTrackerInfo.get("OBJECTS_COUNT"));
        }
        if (meTrackerInfo.containsKey("ITEMS_COUNT")){
            updateQuery.setUpdateColumn("ITEMS_COUNT", meTrackerInfo.get("ITEMS_COUNT"));
        }
        // BACKUP_SIZE, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT and MORE_INFO are set only
        // through this method, never by insertOperationInfo.
        if(meTrackerInfo.containsKey("BACKUP_SIZE")){
            updateQuery.setUpdateColumn("BACKUP_SIZE", meTrackerInfo.get("BACKUP_SIZE"));
        }
        if(meTrackerInfo.containsKey("SUCCESS_COUNT")){
            updateQuery.setUpdateColumn("SUCCESS_COUNT", meTrackerInfo.get("SUCCESS_COUNT"));
        }
        if(meTrackerInfo.containsKey("WARNING_COUNT")){
            updateQuery.setUpdateColumn("WARNING_COUNT", meTrackerInfo.get("WARNING_COUNT"));
        }
        if(meTrackerInfo.containsKey("FAILURE_COUNT")){
            updateQuery.setUpdateColumn("FAILURE_COUNT", meTrackerInfo.get("FAILURE_COUNT"));
        }
        if (meTrackerInfo.containsKey("STATUS_ID")) {
            updateQuery.setUpdateColumn("STATUS_ID", meTrackerInfo.get("STATUS_ID"));
        }
        if (meTrackerInfo.containsKey("STATUS_MESSAGE")) {
            updateQuery.setUpdateColumn("STATUS_MESSAGE", meTrackerInfo.get("STATUS_MESSAGE"));
        }
        if(meTrackerInfo.containsKey("MORE_INFO")){
            updateQuery.setUpdateColumn("MORE_INFO",meTrackerInfo.get("MORE_INFO"));
        }
        // An update changes only existing rows and never inserts one, so insertOperationInfo must
        // run first for the same three keys.
        persistence.update(updateQuery);
    }
}
