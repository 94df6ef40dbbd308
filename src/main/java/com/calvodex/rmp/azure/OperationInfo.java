/*
 * Carries the details of one Azure operation (tenant, type, ID, initiator, status, object counts,
 * error text, duration and start time) through getters and setters that have no logic of their
 * own. The four-argument constructor sets the identifying fields, and everything else is filled in
 * later through setters.
 */
package com.calvodex.rmp.azure;

import com.calvodex.rmp.azure.AzureConstants.AzureOperationStatus;
import com.calvodex.rmp.azure.AzureConstants.AzureOperationType;

import java.util.Date;

public class OperationInfo {

	private AzureOperationStatus operationStatus;
	private AzureOperationType operationType;
	private long operationId;
	private long tenantId;
	private String initiator;
	private long totalObjectsCount;
	/**
	 * Starts as an empty string, so a caller that reads it before any set gets "" rather than
	 * null.
	 */
	private String errorMessage = "";
	/**
	 * Boxed, unlike the getter: getOperationDuration unboxes it, so that getter throws
	 * NullPointerException unless setOperationDuration was first given a non-null value.
	 */
	private Long operationDuration;
	private long successObjectsCount;
	private long failedObjectsCount;
	private Date operationStartTime;

	public OperationInfo(long tenantId, AzureOperationType operationType, long operationId, String initiator) {
		this.tenantId = tenantId;
		this.operationType = operationType;
		this.operationId = operationId;
		this.initiator = initiator;
	}

	/**
	 * Leaves every field at its default: counts and IDs are 0, and the type, status and start time
	 * are null.
	 */
	public OperationInfo() {
	}

	public Date getOperationStartTime() {
		return this.operationStartTime;
	}

	public void setOperationStartTime(Date operationStartTime) {
		this.operationStartTime = operationStartTime;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setSuccessObjectsCount(long successObjectsCount) {
		this.successObjectsCount = successObjectsCount;
	}

	public long getSuccessObjectsCount() {
		return this.successObjectsCount;
	}

	public void setFailedObjectsCount(long failedObjectsCount) {
		this.failedObjectsCount = failedObjectsCount;
	}

	public long getFailedObjectsCount() {
		return this.failedObjectsCount;
	}

	/**
	 * Returns the primitive field boxed into a Long, so the result is never null.
	 */
	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public AzureOperationStatus getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(AzureOperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public AzureOperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(AzureOperationType operationType) {
		this.operationType = operationType;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public long getOperationDuration() {
		return operationDuration;
	}
	
	public void setOperationDuration(Long duration) {
		this.operationDuration = duration;
	}

	public long getOperationId() {
		return operationId;
	}

	public void setOperationId(long operationId) {
		this.operationId = operationId;
	}

	/**
	 * These accessor names differ from the field name totalObjectsCount, so search by the accessor
	 * names when tracing uses of this field.
	 */
	public long getTotalObjectsCountFromOperation() {
		return totalObjectsCount;
	}

	public void setTotalObjectsCountFromOperation(long totalObjectsCount) {
		this.totalObjectsCount = totalObjectsCount;
	}
}
