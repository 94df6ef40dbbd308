/*
 * Holds the figures of one finished backup or restore. Team, operation type, operation id and
 * initiator are fixed at construction; status, duration, start time, error messages and object
 * counts are set afterwards through setters. Numeric fields that were never set read as zero and
 * object fields as null.
 */
package com.calvodex.rmp.workdrive.util;

import java.util.Date;

import org.json.JSONArray;

/**
 * The details of one finished WorkDrive backup or restore that the notification mail is built
 * from. The operation id is the backup or restore identifier.
 */
public class WDOperationInfo {

    private final long teamId;
    private final WDConstants.WDOperationType operationType;
    private final long operationId;
    private final String initiator;
    /**
     * Defaults to 0, which is FAILED in WDConstants.OperationStatus, until setOperationStatus is
     * called.
     */
    private int operationStatus;
    private long operationDuration;
    private Date operationStartTime;
    /**
     * Null until set; a JSON array so that several messages can be kept together.
     */
    private JSONArray errorMessage;
    private long successObjectsCount;
    private long failedObjectsCount;
    /**
     * Set separately from the success and failed counts; nothing in this class ties it to their
     * sum.
     */
    private long totalObjectsCountFromOperation;

    public WDOperationInfo(long teamId, WDConstants.WDOperationType operationType, long operationId, String initiator) {
        this.teamId = teamId;
        this.operationType = operationType;
        this.operationId = operationId;
        this.initiator = initiator;
    }

    public long getTeamId() {
        return teamId;
    }

    public long getOperationId() {
        return operationId;
    }

    public String getInitiator() {
        return initiator;
    }

    public int getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(int operationStatus) {
        this.operationStatus = operationStatus;
    }

    /**
     * In seconds.
     */
    public long getOperationDuration() {
        return operationDuration;
    }

    /**
     * Expected in seconds, to match getOperationDuration.
     */
    public void setOperationDuration(long operationDuration) {
        this.operationDuration = operationDuration;
    }

    public Date getOperationStartTime() {
        return operationStartTime;
    }

    public void setOperationStartTime(Date operationStartTime) {
        this.operationStartTime = operationStartTime;
    }

    public JSONArray getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(JSONArray errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSuccessObjectsCount(long successObjectsCount) {
        this.successObjectsCount = successObjectsCount;
    }

    public void setFailedObjectsCount(long failedObjectsCount) {
        this.failedObjectsCount = failedObjectsCount;
    }

    public long getTotalObjectsCountFromOperation() {
        return totalObjectsCountFromOperation;
    }

    public void setTotalObjectsCountFromOperation(long totalObjectsCountFromOperation) {
        this.totalObjectsCountFromOperation = totalObjectsCountFromOperation;
    }
}
