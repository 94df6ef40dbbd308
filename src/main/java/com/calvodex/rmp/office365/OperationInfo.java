/*
 * Holds the details of one operation on a tenant, including its type, start time, initiator, job
 * name, counts, size, time taken, status and any failure or extra information. It is a mutable
 * holder with public fields, each of which also has a plain getter and setter, so values may be
 * set directly or through accessors. The full constructor sets totalCount to 0, while the no-arg
 * constructor leaves every field null except the two text fields that default to a single space.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.util.Date;

import org.json.JSONObject;

public class OperationInfo {

	public Long tenantId;
	public String tenantName;
	public OperationType operationType;
	public Long timeTaken;
	public String initiator;
	public Integer mailboxCount;
	public Date startTime;
	public Long backupSize;
	/**
	 * Defaults to a single space rather than null or empty, and additionalInfo follows the same
	 * rule.
	 */
	public String failureMessage = " ";
	public Integer exchangeType;
	public String additionalInfo = " ";
	public Long uniqueId;
	public OperationStatus operationStatus;
	public String jobName;
	public Long totalCount;
	public JSONObject completedInfo;
	

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public void setFailureMessage(String textMessage) {
		this.failureMessage = textMessage;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * Fills in the identifying fields and starts totalCount at 0, leaving status, size, counts and
	 * timing to be set as the operation proceeds.
	 */
	public OperationInfo(Long tenantId, OperationType operationtype, Date startTime, Integer exchangeType, String initiator, Long uniqueId, String jobName) {
		this.tenantId = tenantId;
		this.operationType = operationtype;
		this.startTime = startTime;
		this.exchangeType = exchangeType;
		this.initiator = initiator;
		this.totalCount = 0L;
		this.uniqueId = uniqueId;
		this.jobName = jobName;

	}
	
	/**
	 * Unboxes the Integer field, so calling this on an instance built by the no-arg constructor,
	 * before setExchangeType is called, throws NullPointerException.
	 */
	public int getExchangeType() {
		return this.exchangeType;
	}

	public void setExchangeType(int exchangeType) {
		this.exchangeType = exchangeType;
	}

	public Long getBackupSize() {
		return backupSize;
	}

	public void setBackupSize(Long backupSize) {
		this.backupSize = backupSize;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public OperationStatus getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(OperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getMailboxCount() {
		return mailboxCount;
	}

	public void setMailboxCount(Integer mailboxCount) {
		this.mailboxCount = mailboxCount;
	}

	/**
	 * Leaves totalCount and exchangeType null, unlike the full constructor.
	 */
	public OperationInfo() {
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}


	public Long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(Long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public JSONObject getCompletedInfo() {
		return completedInfo;
	}
	
	public void setCompletedInfo(JSONObject completedInfo) {
		this.completedInfo = completedInfo;
	}
	
}
