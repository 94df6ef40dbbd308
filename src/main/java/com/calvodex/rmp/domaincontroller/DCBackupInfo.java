/*
 * Records one domain controller full backup as an operation and reports on stored backups. The
 * constructor takes DC details and backup settings and fixes the repository folder path and
 * initial state. updateBackupStartInfo must run first: it creates or overwrites the
 * RMPOperationInfo and RMPDCBackupInfo rows keyed by operationId, and it opens an audit entry when
 * the scheduler did not start the run. The update methods then change both the instance fields and
 * the stored rows, and updateBackupFinishInfo writes the collected fields once more at the end.
 * The static methods read the two tables back as per-DC pages, per-domain totals and per-DC
 * summaries; database failures are logged and swallowed, not thrown.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one backup run's state; its operation fields such as operationId, status, count and data
 * come from OperationInfo.
 */
public class DCBackupInfo extends OperationInfo {


    /**
     * -1 means no audit entry exists; updateBackupStartInfo sets it for runs not started by the
     * scheduler, and updateBackupFinishInfo updates the audit only when it is no longer -1.
     */
    public long auditId = -1;
    /**
     * Set equal to operationId at start, so a full backup's FULLBACKUP_ID column points to its own
     * operation.
     */
    public Long fullBackupId;
    public Long dcId;
    public String dcName;
    public String dcDnsName;
    public String objectGuid;
    public JSONObject dcDetails;
    public int backupType;
    public String backupMode;
    /**
     * Starts as a message key and is copied into STATUS_MESSAGE by updateBackupFinishInfo, so the
     * last value set through updateBackupStatusMessage is what the row keeps.
     */
    public String statusMessage;
    public Long repositoryId;
    /**
     * Timestamp-named subfolder made in constructBackupPath and stored as BACKUP_FOLDER, so the
     * full path can be rebuilt later with getBackupPath.
     */
    String backupFolder;
    String backupPath;
    /**
     * Starts at 0 and changes through updateBackupSize; updateBackupFinishInfo writes whatever
     * value it holds then.
     */
    Double totalSize;
    /**
     * Starts as an empty array, so the start row stores "[]" until updatePartitionsInfo replaces
     * it.
     */
    JSONArray partitionsInfo;
    Boolean isEncrypted;
    /**
     * Loaded per DC from DCBackupConfiguration and written to the SECRET_KEY column with the
     * backup row.
     */
    String secretKey;

    private DCBackupInfo(){}

    /**
     * Reads dcId, dcName, dcDnsName, objectGuid and domainId from dcDetails, and
     * isEncryptionEnabled and repoId from backupSettings; missing keys or wrong value types make
     * the JSON lookups or casts throw here, because this constructor does not catch.
     */
    public DCBackupInfo(JSONObject dcDetails, JSONObject backupSettings, int backupType, String initiator){
        this.dcId = (Long) dcDetails.get("dcId");
        this.backupType = backupType;
        this.dcDetails = dcDetails;
        this.dcName = dcDetails.get("dcName").toString();
        this.dcDnsName = dcDetails.get("dcDnsName").toString();
        this.objectGuid = dcDetails.getString("objectGuid");
        this.isEncrypted = (Boolean) backupSettings.get("isEncryptionEnabled");
        this.secretKey = DCBackupConfiguration.getSecretKey(this.dcId);
        this.statusMessage = "rmp.common.backup_initiated";
        this.repositoryId = backupSettings.getLong("repoId");
        this.totalSize = 0D;
        this.partitionsInfo = new JSONArray();
        // Must follow the assignments of repositoryId, dcDetails and dcName, because the path is
        // built from them.
        constructBackupPath();
        // Hands the inherited init the domain, the DCFullBackup type, the initiator and the
        // Initiated status ordinal; the operation fields written by updateOperationStartInfo come
        // from this call.
        this.init(dcDetails.getLong("domainId"), OperationType.DCFullBackup, initiator, OperationStatus.Initiated.ordinal(), -1L);
    }

    /**
     * Names the backup folder after the current local time and joins it under the repository's
     * REPOSITORY_PATH and the DC name.
     */
    private void constructBackupPath(){
        Date now = new Date();
        // Month.day.year 'at' hour.minute in 24-hour form, so two runs for one DC in the same
        // minute get the same folder name.
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy 'at' HH.mm");
        this.backupFolder = sdf.format(now);
        this.backupPath = getBackupPath(this.repositoryId, this.dcName, this.backupFolder);
        // The final backupPath uses backslash separators, repository path, then dcName, then the
        // folder, the same layout getBackupPath returns.
        this.backupPath = RepositoryUtil.getRepositoryDetails(this.repositoryId).get("REPOSITORY_PATH").toString() + "\\" +  this.dcDetails.getString("dcName") + "\\" +this.backupFolder;
    }

    /**
     * Rebuilds a backup's location from stored values; for repository path R, DC name DC1 and
     * folder F the result is R\DC1\F.
     */
    public static String getBackupPath(long repositoryId, String dcName, String backupFolder){
        return RepositoryUtil.getRepositoryDetails(repositoryId).get("REPOSITORY_PATH").toString() + "\\" + dcName + "\\" + backupFolder;
    }

    /**
     * Writes the start state in a fixed order: the operation row first, then the backup row that
     * shares its OPERATION_ID, then the audit entry.
     */
    public void updateBackupStartInfo(){
        try{
            // Runs before fullBackupId is copied, and its own failure is caught inside, so the
            // backup row is still attempted.
            updateOperationStartInfo();
            this.fullBackupId = this.operationId;
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPDCBackupInfo", selectCriteria);
            // Upsert by OPERATION_ID: inserts a new row when none exists, otherwise overwrites
            // every start column of the first match with the same values.
            if(SDO.isEmpty()) {
                Row row = new Row("RMPDCBackupInfo");
                row.set("OPERATION_ID", this.operationId);
                row.set("FULLBACKUP_ID", this.fullBackupId);
                row.set("DC_ID", this.dcId);
                row.set("OBJECT_GUID", this.objectGuid);
                row.set("BACKUP_TYPE", this.backupType);
                row.set("REPOSITORY_ID", this.repositoryId);
                row.set("BACKUP_FOLDER", this.backupFolder);
                row.set("SIZE", this.totalSize);
                // The stored message is "Started" even though the statusMessage field still holds
                // its initial key; updateBackupFinishInfo later writes the field's value.
                row.set("STATUS_MESSAGE", "Started");
                row.set("PARTITIONS_INFO", this.partitionsInfo.toString());
                row.set("IS_ENCRYPTED", this.isEncrypted);
                row.set("SECRET_KEY", this.secretKey);
                SDO.addRow(row);
                CommonUtil.getPersistence().add(SDO);
            }
            else {
                Row row = SDO.getFirstRow("RMPDCBackupInfo");
                row.set("OPERATION_ID", this.operationId);
                row.set("FULLBACKUP_ID", this.fullBackupId);
                row.set("DC_ID", this.dcId);
                row.set("OBJECT_GUID", this.objectGuid);
                row.set("BACKUP_TYPE", this.backupType);
                row.set("REPOSITORY_ID", this.repositoryId);
                row.set("BACKUP_FOLDER", this.backupFolder);
                row.set("SIZE", this.totalSize);
                row.set("STATUS_MESSAGE", "Started");
                row.set("PARTITIONS_INFO", this.partitionsInfo.toString());
                row.set("IS_ENCRYPTED", this.isEncrypted);
                row.set("SECRET_KEY", this.secretKey);
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }

            // Scheduler runs, matched without regard to case, get no audit entry, so auditId stays
            // -1 and the finish step skips the audit update.
            if(!initiator.equalsIgnoreCase("scheduler")){
                Credential credential = AuthUtil.getUserCredential();
                // With a logged-in credential the audit records its host and domain; without one
                // the domain comes from the technician lookup for this initiator.
                if(credential != null) {
                    this.clientIp = credential.getHostName();
                    this.loggedInUserDomainName = credential.getDomainName();
                }
                else{
                    this.loggedInUserDomainName = RMPTechnicianHandler.getTechnicianDomainName(0L, initiator);
                }
                // The audit object is built from this instance's current fields; the finish step
                // rebuilds it the same way, with the same arguments, to update the entry.
                JSONObject auditObj = RMPAuditHandler.prepareAuditObjectForDCBackup(this, RMPAuditHandler.ACTIVE_DIRECTORY, RMPAuditHandler.RMP_BACKUP, 132L);
                this.auditId = RMPAuditHandler.fillAuditDetails(auditObj, false);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupInfo: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Upserts the RMPOperationInfo row from the inherited fields set by init; on either path DATA
     * is reset to "{}", so data from an earlier run with the same id is not kept.
     */
    private void updateOperationStartInfo(){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPOperationInfo", selectCriteria);
            if(SDO.isEmpty()) {
                Row row = new Row("RMPOperationInfo");
                row.set("DOMAIN_ID", this.domainId);
                row.set("OPERATION_ID", this.operationId);
                row.set("OPERATION_TYPE", this.operationType.ordinal());
                row.set("COUNTS", this.count);
                row.set("START_TIME", this.startTimeToTimestamp());
                row.set("TIME_TAKEN", this.timeTaken);
                row.set("STATUS", this.status.ordinal());
                row.set("STATUS_ID", this.statusId);
                row.set("INITIATOR", this.initiator);
                row.set("DATA", "{}");
                SDO.addRow(row);
                CommonUtil.getPersistence().add(SDO);
            }
            else {
                Row row = SDO.getFirstRow("RMPOperationInfo");
                row.set("DOMAIN_ID", this.domainId);
                row.set("OPERATION_ID", this.operationId);
                row.set("OPERATION_TYPE", this.operationType.ordinal());
                row.set("COUNTS", this.count);
                row.set("START_TIME", this.startTimeToTimestamp());
                row.set("TIME_TAKEN", this.timeTaken);
                row.set("STATUS", this.status.ordinal());
                row.set("STATUS_ID", this.statusId);
                row.set("INITIATOR", this.initiator);
                row.set("DATA", "{}");
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateOperationInfo: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null count and statusId become 0 before finish, so the inherited state and the stored COUNTS
     * and STATUS_ID never receive null from here.
     */
    public void updateBackupFinishInfo(Integer count, Long statusId, OperationStatus status){
        try{
            count = count == null ? 0 : count;
            statusId = statusId == null ? 0 : statusId;
            this.finish(count, statusId, status);
            // Must follow finish, because updateOperationFinishInfo writes the count, time taken,
            // status and statusId that finish just set.
            updateOperationFinishInfo();
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPDCBackupInfo", selectCriteria);
            // Only updates an existing backup row; if updateBackupStartInfo never stored one,
            // nothing is inserted here.
            if(!SDO.isEmpty()){
                Row row = SDO.getFirstRow("RMPDCBackupInfo");
                // These three columns come from the fields, so values earlier given to
                // updateBackupSize, updatePartitionsInfo and updateBackupStatusMessage are written
                // again at finish.
                row.set("SIZE", this.totalSize);
                row.set("STATUS_MESSAGE", this.statusMessage);
                row.set("PARTITIONS_INFO", this.partitionsInfo.toString());
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
            // Both checks are needed: scheduler runs never opened an entry, and auditId stays -1
            // if opening it was skipped or failed before the assignment.
            if(!this.initiator.equalsIgnoreCase("scheduler") && auditId != -1){
                JSONObject auditObj = RMPAuditHandler.prepareAuditObjectForDCBackup(this, RMPAuditHandler.ACTIVE_DIRECTORY, RMPAuditHandler.RMP_BACKUP, 132L);
                RMPAuditHandler.updateAuditDetails(this.auditId, auditObj.get("STATUS").toString(), auditObj.getJSONObject("AUDIT_PARAMS"));
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupInfo: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlike the start version this never inserts; it overwrites only the end-of-run columns of an
     * existing operation row.
     */
    private void updateOperationFinishInfo(){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPOperationInfo", selectCriteria);
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPOperationInfo");
                row.set("COUNTS", this.count);
                row.set("TIME_TAKEN", this.timeTaken);
                row.set("STATUS", this.status.ordinal());
                row.set("STATUS_ID", this.statusId);
                // Writes the data field as it stands, including the value last set through
                // updateBackupOperationData.
                row.set("DATA", this.data);
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateOperationFinishInfo: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The fields always change, but each column is written only when its argument is non-null; for
     * a null statusId the field becomes 0 while STATUS_ID keeps its stored value.
     */
    public void updateBackupOperationStatus(OperationStatus status, Integer statusId){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPOperationInfo", selectCriteria);
            this.status = status;
            this.statusId = statusId != null ? statusId : 0;
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPOperationInfo");
                if(status != null) {
                    row.set("STATUS", status.ordinal());
                }
                if(statusId != null) {
                    row.set("STATUS_ID", statusId);
                }
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupOperationStatus: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The field takes the argument even when it is null, but the column keeps its old text then;
     * updateOperationFinishInfo later writes the field itself.
     */
    public void updateBackupOperationData(JSONObject data){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPOperationInfo", selectCriteria);
            this.data = data;
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPOperationInfo");
                if(data != null) {
                    row.set("DATA", data.toString());
                }
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupOperationData: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The field takes the size even when it is null, while the SIZE column changes only for a
     * non-null size; updateBackupFinishInfo later writes the field.
     */
    public void updateBackupSize(Double size){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPDCBackupInfo", selectCriteria);
            this.totalSize = size;
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPDCBackupInfo");
                if(size != null) {
                    row.set("SIZE", size);
                }
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupSize: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The field takes the array as given, and the column changes only for a non-null array;
     * updateBackupFinishInfo writes the field's text at the end.
     */
    public void updatePartitionsInfo(JSONArray details){
        try{
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPDCBackupInfo", selectCriteria);
            this.partitionsInfo = details;
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPDCBackupInfo");
                if(details != null) {
                    row.set("PARTITIONS_INFO", details.toString());
                }
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updatePartitionsInfo: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The statusMessage field and the stored row both take a non-null message, so a later
     * updateBackupFinishInfo call writes this same message.
     */
    public void updateBackupStatusMessage(String message){
        try{
            // A null message keeps the previous field value, so the finish step does not clear the
            // message.
            this.statusMessage = message != null ? message : this.statusMessage;
            Criteria selectCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), this.operationId, QueryConstants.EQUAL);
            DataObject SDO = CommonUtil.getPersistence().get("RMPDCBackupInfo", selectCriteria);
            if(!SDO.isEmpty()) {
                Row row = SDO.getFirstRow("RMPDCBackupInfo");
                if(message != null) {
                    row.set("STATUS_MESSAGE", message);
                }
                SDO.updateRow(row);
                CommonUtil.getPersistence().update(SDO);
            }
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at updateBackupStatusMessage: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of a DC's backups as backupDetails, plus totalBackupSize and backupCount
     * computed from that page only.
     */
    public static JSONObject getBackupDetailsByDC(long dcId, int pageNo, int pageSize){
        JSONObject backupDetailsResult = new JSONObject();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "DC_ID"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "FULLBACKUP_ID"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_MODE"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "REPOSITORY_ID"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_FOLDER"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "SIZE"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "STATUS_MESSAGE"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "PARTITIONS_INFO"));
            query.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "IS_ENCRYPTED"));

            // The row model is read by position, so positions follow this select order: 5
            // REPOSITORY_ID, 6 BACKUP_FOLDER, 7 SIZE, 8 STATUS_MESSAGE, 12 OPERATION_ID, 15
            // START_TIME, 16 TIME_TAKEN, 17 STATUS, 18 STATUS_ID, 19 INITIATOR; adding or
            // reordering columns shifts them.
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "COUNTS"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "START_TIME"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "TIME_TAKEN"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "INITIATOR"));

            Criteria dcIdsCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "DC_ID"), dcId, QueryConstants.EQUAL);

            query.setCriteria(dcIdsCriteria);

            Criteria joinCriteria1 = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("RMPDCBackupInfo", "RMPOperationInfo", joinCriteria1 , Join.LEFT_JOIN);
            query.addJoin(join1);

            // The false flag asks for descending start time, so element 0 is the newest backup,
            // which getBackupDetailsByDomain relies on.
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));

            // Converts a page number starting at 1 into a start row starting at 1: page 3 of size
            // 10 starts at row 21 and takes 10 rows.
            query.setRange(new Range((pageNo-1)*pageSize+1, pageSize));
            CustomViewRequest request = new CustomViewRequest(query);
            CustomViewManager objCVManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = objCVManager.getData(request);
            CVTableModel buildModel = (CVTableModel)viewData.getModel();
            double totalBackupsSize = 0;
            int failedBackupsCount = 0;
            JSONArray backupDetails = new JSONArray();
            for(int i=0; i<buildModel.getRowCount(); i++){
                Long operationId = (Long) buildModel.getValueAt(i,12);
                Long repoId = (Long) buildModel.getValueAt(i,5);
                String backupFolder = buildModel.getValueAt(i,6).toString();
                String startTime  = DateUtil.getUtcDate((Timestamp)buildModel.getValueAt(i,15));
                String initiator = buildModel.getValueAt(i,19).toString();
                // Millisecond durations are cut to whole seconds; a nonzero time under one second
                // is shown as 1 second, so 500 ms gives 1 and 2500 ms gives 2.
                long timeTakenInSeconds = TimeUnit.MILLISECONDS.toSeconds((long)buildModel.getValueAt(i,16));
                if((long)buildModel.getValueAt(i,16) > 0 && timeTakenInSeconds==0){
                    timeTakenInSeconds = 1;
                }
                String timeTaken = GeneralUtil.formatTimeUnit(timeTakenInSeconds);
                Double backupSize = (Double)buildModel.getValueAt(i,7);
                // The total covers only the rows on this page.
                totalBackupsSize += backupSize;
                // Status and statusId go through their text forms so they parse the same way
                // whatever numeric type the model returns.
                Integer status = Integer.parseInt(buildModel.getValueAt(i, 17).toString());
                Integer statusId = Integer.parseInt(buildModel.getValueAt(i, 18).toString());
                String statusMsg = buildModel.getValueAt(i, 8).toString();

                JSONObject backupDetailsObj = new JSONObject();
                backupDetailsObj.put("operationId", operationId);
                backupDetailsObj.put("repoId", repoId);
                backupDetailsObj.put("backupFolder", backupFolder);
                backupDetailsObj.put("startTime", startTime);
                backupDetailsObj.put("initiator", initiator);
                backupDetailsObj.put("timeTaken", timeTaken);
                backupDetailsObj.put("backupSize", backupSize);
                backupDetailsObj.put("status", status);
                backupDetailsObj.put("statusId", statusId);
                backupDetailsObj.put("statusMsg", statusMsg);

                backupDetails.put(backupDetailsObj);
            }
            backupDetailsResult.put("backupDetails", backupDetails);
            // The summed size is cut to a whole number before formatting, so 1536.7 is formatted
            // as 1536.
            backupDetailsResult.put("totalBackupSize", GeneralUtil.formatSize((long)totalBackupsSize));
            // The count of rows on this page, not of all stored backups for the DC.
            backupDetailsResult.put("backupCount", backupDetails.length());
        }
        catch (Exception e){
            LogWriter.bmr.severe("Exception at getBackupDetailsByDC: "+e.getMessage());
            e.printStackTrace();
        }
        return backupDetailsResult;
    }

    /**
     * Sums SIZE and counts backup rows for one domain, then adds the DC count from DCUtil.
     */
    public static JSONObject getTotalBackupDetailsByDomain(long domainId){
        JSONObject domainTotalBackupDetails = new JSONObject();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            Column sizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE", "TOTAL_SIZE").summation();
            sizeColumn.setColumnAlias("TOTAL_SIZE");
            Column countColumn = Column.getColumn("RMPDCBackupInfo", "DC_ID", "BACKUP_COUNT").count();
            countColumn.setColumnAlias("BACKUP_COUNT");

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));

            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
            query.addSelectColumn(sizeColumn);
            query.addSelectColumn(countColumn);

            Criteria joinCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), QueryConstants.EQUAL);

            Join join = new Join("RMPDCBackupInfo", "RMPOperationInfo", joinCriteria, Join.LEFT_JOIN);
            query.addJoin(join);

            // Filtering on the joined DOMAIN_ID drops backup rows that have no matching operation
            // row, even though the join is a left join.
            Criteria domainIdC = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(domainIdC);

            List<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
            // Grouping by the one filtered domain yields at most one row; with none, the size and
            // count stay 0.
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            query.setGroupByClause(groupByClause);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,conn);

            Long totalSumBackupsSize = Long.valueOf(0), totalBackupCount = Long.valueOf(0), failedBackupCount=Long.valueOf(0);
            if(dataSet.next()){
                totalSumBackupsSize = dataSet.getAsLong("TOTAL_SIZE");
                totalBackupCount = dataSet.getAsLong("BACKUP_COUNT");
            }

            // dcCount is the length of the list DCUtil returns for these arguments; the
            // failed-backup variant passes false as the third argument.
            int dcCount = DCUtil.getDCsList(domainId, true, true, 1, -1).length();

            domainTotalBackupDetails.put("dcCount", dcCount);
            domainTotalBackupDetails.put("totalSize", totalSumBackupsSize);
            domainTotalBackupDetails.put("backupCount", totalBackupCount);
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
            e.printStackTrace();
        }
        finally{
            // Runs on success and failure alike, so the connection taken for the query is handed
            // back either way.
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }

        return domainTotalBackupDetails;
    }

    /**
     * Same aggregate as getTotalBackupDetailsByDomain, limited to failed operations, with the
     * count returned under failedBackupCount.
     */
    public static JSONObject getTotalFailedBackupDetailsByDomain(long domainId){
        JSONObject domainTotalBackupDetails = new JSONObject();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            Column sizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE", "TOTAL_SIZE").summation();
            sizeColumn.setColumnAlias("TOTAL_SIZE");
            Column countColumn = Column.getColumn("RMPDCBackupInfo", "DC_ID", "BACKUP_COUNT").count();
            countColumn.setColumnAlias("BACKUP_COUNT");

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));

            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
            query.addSelectColumn(sizeColumn);
            query.addSelectColumn(countColumn);

            Criteria joinCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), QueryConstants.EQUAL);

            Join join = new Join("RMPDCBackupInfo", "RMPOperationInfo", joinCriteria, Join.LEFT_JOIN);
            query.addJoin(join);

            Criteria domainIdC = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);

            // STATUS holds enum ordinals, so this match depends on the declaration order of
            // OperationStatus; reordering its constants changes which stored rows count as failed.
            Criteria backupFailedCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Failed.ordinal(), QueryConstants.EQUAL);

            query.setCriteria(domainIdC.and(backupFailedCriteria));

            List<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            query.setGroupByClause(groupByClause);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,conn);

            Long totalSumBackupsSize = Long.valueOf(0), totalBackupCount = Long.valueOf(0), failedBackupCount=Long.valueOf(0);
            if(dataSet.next()){
                totalSumBackupsSize = dataSet.getAsLong("TOTAL_SIZE");
                totalBackupCount = dataSet.getAsLong("BACKUP_COUNT");
            }

            int totalDCCount = DCUtil.getDCsList(domainId, true, false, 1, -1).length();

            domainTotalBackupDetails.put("dcCount", totalDCCount);
            domainTotalBackupDetails.put("totalSize", totalSumBackupsSize);
            domainTotalBackupDetails.put("failedBackupCount", totalBackupCount);
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }

        return domainTotalBackupDetails;
    }

    /**
     * Pages through a domain's DCs that have backups, one entry per DC with its summed size and
     * backup count.
     */
    public static JSONObject getBackupDetailsByDomain(long domainId, int pageNo, int pageSize){
        JSONObject domainTotalBackupDetails = new JSONObject();
        DataSet dataSet = null;
        Connection conn = null;
        try {
            Column dcIdColumn = Column.getColumn("RMPDCBackupInfo", "DC_ID");

            Column sizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE", "TOTAL_SIZE").summation();
            sizeColumn.setColumnAlias("TOTAL_SIZE");
            Column countColumn = Column.getColumn("RMPDCBackupInfo", "DC_ID", "BACKUP_COUNT").count();
            countColumn.setColumnAlias("BACKUP_COUNT");

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));

            query.addSelectColumn(dcIdColumn);
            query.addSelectColumn(sizeColumn);
            query.addSelectColumn(countColumn);
            query.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_NAME"));

            // Joins each backup row to its controller so the domain filter and the DC name come
            // from RMPDomainControllers.
            Criteria DCTableCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcIdColumn, QueryConstants.EQUAL);
            Join join = new Join("RMPDCBackupInfo", "RMPDomainControllers", DCTableCriteria, Join.LEFT_JOIN);
            query.addJoin(join);

            Criteria domainIdC = new Criteria(Column.getColumn("RMPDomainControllers", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            // NOT_EQUAL excludes DCs whose BACKUP_CONFIGURATION_STATUS is -1.
            Criteria dcConfigurationC = new Criteria(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"), -1, QueryConstants.NOT_EQUAL);

            query.setCriteria(domainIdC.and(dcConfigurationC));

            List<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(Column.getColumn("RMPDCBackupInfo", "DC_ID"));
            // DC_NAME is grouped too so it can be selected beside the aggregates; each DC_ID still
            // gives one row.
            groupByColumns.add(Column.getColumn("RMPDomainControllers", "DC_NAME"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            query.setGroupByClause(groupByClause);

            // Ascending DC_ID keeps page boundaries stable between calls; the range follows the
            // same page arithmetic as getBackupDetailsByDC.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPDCBackupInfo", "DC_ID"),true));

            query.setRange(new Range((pageNo-1)*pageSize+1, pageSize));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,conn);

            JSONArray dcDetails = new JSONArray();
            Long totalSumBackupsSize = Long.valueOf(0), totalBackupCount = Long.valueOf(0), failedBackupCount=Long.valueOf(0);
            while(dataSet.next()){
                Long dcId = dataSet.getAsLong("DC_ID");
                Long backupSize = dataSet.getAsLong("TOTAL_SIZE");
                Long backupCount = dataSet.getAsLong("BACKUP_COUNT");
                String dcName = dataSet.getAsString("DC_NAME");

                JSONObject dcDetailsObj = new JSONObject();
                dcDetailsObj.put("dcId", dcId);
                dcDetailsObj.put("dcName", dcName);
                dcDetailsObj.put("totalSize", backupSize);
                dcDetailsObj.put("backupCount", backupCount);

                // Issues one extra query per DC on the page, passing page 1 and size -1 into the
                // per-DC range.
                JSONObject dcBackupDetails = DCBackupInfo.getBackupDetailsByDC(dcId, 1, -1);
                JSONArray dcBackupsList = dcBackupDetails.getJSONArray("backupDetails");
                // Element 0 is the newest backup because that query sorts by descending start
                // time; -1 marks a DC with no backups returned.
                int recentStatus = dcBackupsList.length() > 0 ? dcBackupsList.getJSONObject(0).getInt("status") : -1;
                String nextBackupSchedule = DateTimeUtil.formatDate(DCBackupScheduler.getNextBackupSchedule(dcId));

                dcDetailsObj.put("recentBackupStatus", recentStatus);
                dcDetailsObj.put("nextBackupSchedule", nextBackupSchedule);

                dcDetails.put(dcDetailsObj);
                // The domain totals add up only the DCs on this page; for two DCs with sizes 100
                // and 250, totalSize is 350.
                totalSumBackupsSize += backupSize;
                totalBackupCount += backupCount;

            }

            domainTotalBackupDetails.put("dcDetails", dcDetails);
            domainTotalBackupDetails.put("totalSize", totalSumBackupsSize);
            domainTotalBackupDetails.put("backupCount", totalBackupCount);
        }
        catch(Exception e){
            LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }

        return domainTotalBackupDetails;
    }
}
