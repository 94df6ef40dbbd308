/*
 * Tracks one backup or management operation through its life. init stamps the start time, sets the
 * status to Initiated, resets the counters and gets an id. update(count, statusId) records
 * progress. finish records the elapsed milliseconds and the final status. The finish overload that
 * takes a BackupImpl picks PartiallyCompleted or Completed from that backup's GPO error state.
 */
package com.calvodex.rmp.dataobjects;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;

import java.util.Calendar;
import java.util.Date;

public class OperationInfo implements Cloneable {

    public OperationInfo() {
    }

    public OperationInfo(Long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
        init(domainId, operationType, initiator, statusId, operationId);
    }

    /**
     * super.clone is a shallow copy, so the clone shares startTime, data and the other object
     * references with the original.
     */
    @Override
    public Object clone(){
        try
        {
            return (OperationInfo)super.clone();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void init(Long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
        this.domainId = domainId;
        this.operationType = operationType;
        this.initiator = initiator;
        this.startTime = Calendar.getInstance().getTime();
        this.timeTaken = 0l;
        this.status = OperationStatus.Initiated;
        // data is typed as Object but starts as the JSON text "{}".
        this.data = "{}";
        this.count = 0;
        this.prevCount = 0;
        this.skipCounter = 0;
        this.statusId = statusId;
        // An operationId of -1 asks for a new id from the persistence layer. Any other value is
        // kept as given.
        if (operationId == -1) {
            this.operationId = getNewOperationId();
        }
        else {
            this.operationId = operationId;
        }
    }

    public void update() {
    }

    /**
     * startTime must already be set by init, otherwise the subtraction throws. timeTaken is in
     * milliseconds, for example a start 1500 ms ago gives 1500.
     */
    public void finish(Integer count, long statusId, OperationStatus status) {
        this.statusId = statusId;
        this.timeTaken = Calendar.getInstance().getTime().getTime() - this.startTime.getTime();
        this.status = status;
        this.count = count;
    }

    /**
     * Either a nonzero GPO error code or at least one failed async GPO backup marks the run
     * PartiallyCompleted. A missing gpoBackup or asyncGpoBackup counts as no failure.
     */
    public void finish(BackupImpl backupImpl, Integer count) {
        if ((backupImpl.gpoBackup != null && backupImpl.gpoBackup.gpoErrorCode != 0l) ||
                (backupImpl.asyncGpoBackup != null && backupImpl.asyncGpoBackup.gpoFailedCount > 0)) {
            finish(count, StatusId.BackedUpObjects.value, OperationStatus.PartiallyCompleted);
        }
        else {
            finish(count, StatusId.BackedUpObjects.value, OperationStatus.Completed);
        }

    }

    public void update(Integer count, long statusId) {
        this.statusId = statusId;
        this.count = count;
    }

    public String startTimeToTimestamp() {
        return DateUtil.DateToTimestamp(startTime);
    }

    /**
     * The id is generated by filling a new RMPOperationInfo row and reading its OPERATION_ID. Any
     * failure returns 0 rather than throwing.
     */
    public static long getNewOperationId() {
        try {
            Row row = new Row("RMPOperationInfo");
            DataAccess.generateValues(row);
            return (Long) row.get("OPERATION_ID");
        }
        catch (Exception e) {
            return 0l;
        }
    }

    public Long domainId;
    public Long operationId;
    public Long stepId;
    public Integer skipCounter;
    public Integer prevCount;
    public OperationType operationType;
    public Date startTime;
    public Date tempDate;
    public Long timeTaken;
    public OperationStatus status;
    public long statusId;
    public Integer count;
    public String initiator;
    public String stepsTitle;
    public Integer stepsTitleCount;
    public Object data;

    public String backupType;
    public String clientIp;
    public String loggedInUserDomainName;
    public String sessionLoginName;
    public Long loginId;

}
