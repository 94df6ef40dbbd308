/*
 * Records the progress steps of one backup or restore operation as rows of a steps table and keeps
 * the latest step open for updates. initialize must run first: the operation type it stores
 * decides both the table and the column that links a row to the operation. Each add call inserts a
 * row and remembers its UNIQUE_ID, start time, title and arguments. Each update call reloads that
 * remembered row and rewrites its title, status, duration and message. Parse and persistence
 * errors are printed and otherwise ignored.
 */
package com.calvodex.rmp.sharepoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class StepUtil {

	private String tableName;
	private SPConstants.SPOperationType spOperationType;
	private long operationId;
	private Long siteId;
	private long currentStepId;
	private StepTitle stepTitle;
	private long stepStartTime;
	private Object args;

	public void initialize(SPConstants.SPOperationType spOperationType, long operationId, Long siteId) {
		this.spOperationType=spOperationType;
		this.operationId=operationId;
		this.siteId=siteId;
		this.tableName=spOperationType== SPConstants.SPOperationType.BACKUP?"RMPSPBackupSteps":"RMPSPRestoreSteps";
	}

	public void initialize(SPConstants.SPOperationType spOperationType, long operationId) {
		initialize(spOperationType,operationId,null);
	}

	public StepTitle getStepTitle() {
		return stepTitle;
	}

	public long getCurrentStepId() {
		return currentStepId;
	}

	/**
	 * Builds TITLE as a JSON array string: the stepTitle key matching the status, then each
	 * argument's toString, then the argument array's own toString. It needs stepTitle and args set
	 * by an earlier add or update call. Example: ENUMERATING_SITES with SUCCESS and args (12)
	 * gives the success key, then "12", then the array text.
	 */
	public String getStepTitleFromEnum(SPConstants.OperationStatus operationStatus) {
		JSONArray retArray = new JSONArray();
		String message;
		if (operationStatus.equals(SPConstants.OperationStatus.RUNNING)) {
			message = this.stepTitle.runningTitle;
		} else if (operationStatus.equals(SPConstants.OperationStatus.SUCCESS)) {
			message = this.stepTitle.successTitle;
		} else {
			message = this.stepTitle.failedTitle;
		}
		retArray.put(message);
		for (Object obj:(Object[])args) {
			retArray.put(obj.toString());
		}
		retArray.put(args.toString());
		return retArray.toString();
	}

	private void addStep(StepTitle stepTitle, SPConstants.OperationStatus operationStatus,JSONArray stepMessage, boolean addSiteId, Object... args) {
		try {
			this.args=(Object) args;
			this.stepTitle=stepTitle;
			// Formats the current time through DateUtil and parses it back with a pattern that has
			// no millisecond field, so the stored time is in whole seconds. A string that does not
			// fit the pattern throws ParseException, and then no row is added.
			stepStartTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row=new Row(tableName);
			// Fills generated columns before the insert. The UNIQUE_ID read after the add becomes
			// currentStepId, the row that later updates target.
			DataAccess.generateValues(row);
			row.set(spOperationType== SPConstants.SPOperationType.BACKUP?"BACKUP_OPERATION_ID":"RESTORE_IDENTIFIER",operationId);
			row.set("TITLE", stepTitle!=null?getStepTitleFromEnum(operationStatus):"-");
			row.set("DURATION", 0L);
			row.set("STATUS",operationStatus.getId());
			// SITE_ID is written only when the caller asks for it and initialize received a site
			// id. For backups, the site's last run time also moves to this step's start.
			if (addSiteId && siteId !=null) {
				row.set("SITE_ID", siteId);
				if(spOperationType== SPConstants.SPOperationType.BACKUP) {
					SPBackupUtil.updateLastRunTimeForSite(siteId, operationId, stepStartTime);
				}
			}
			row.set("TIME_STAMP", stepStartTime);
			if(stepMessage!=null) {
				row.set("MESSAGE", stepMessage.toString());
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// If anything above throws, currentStepId keeps the previous step, so later updates
			// rewrite that row even though stepTitle and args already hold the new values.
			currentStepId = (Long) row.get("UNIQUE_ID");
		} catch (ParseException | DataAccessException e) {
			e.printStackTrace();
		}
	}

	public void addSuccessStep(StepTitle stepTitle,Object... args) {
		addStep(stepTitle, SPConstants.OperationStatus.SUCCESS,null, true,args);
	}

	public void addFailedStep(StepTitle stepTitle,JSONArray stepMessage,Object... args){
		addStep(stepTitle, SPConstants.OperationStatus.FAILED,stepMessage, true,args);
	}

	public void addWarningStep(StepTitle stepTitle,JSONArray stepMessage,Object... args){
		addStep(stepTitle, SPConstants.OperationStatus.WARNING,stepMessage, true,args);
	}

	public void addRunningStep(StepTitle stepTitle,Object... args) {
		addStep(stepTitle, SPConstants.OperationStatus.RUNNING, null,true,args);
	}

	/**
	 * Leaves SITE_ID empty and skips the backup last-run update even when a site id was set.
	 */
	public void addRunningStepWithoutSiteId(StepTitle stepTitle,Object... args) {
		addStep(stepTitle, SPConstants.OperationStatus.RUNNING, null,false,args);
	}

	private void updateStep(StepTitle stepTitle, SPConstants.OperationStatus operationStatus,JSONArray stepMessage, Object... args) {
		try {
			if (stepTitle != null) {
				this.stepTitle = stepTitle;
			}
			// Title and arguments are replaced only when given. A bare status update therefore
			// reuses those of the added step and switches only the key by status.
			if(args!=null && args.length!=0) {
				this.args=(Object) args;
			}
			// No step has been added yet, so there is nothing to update
			if(currentStepId==0L){
				return;
			}
			Criteria crit=new Criteria(new Column(tableName,"UNIQUE_ID"),currentStepId,QueryConstants.EQUAL);
			DataObject dataObject= CommonUtil.getPersistence().get(tableName,crit);
			Row row=dataObject.getFirstRow(tableName);
			row.set("TITLE",getStepTitleFromEnum(operationStatus));
			long currentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
			// Duration is in seconds from the add, not from the previous update. For example, a
			// start of 10:00:00 and a current time of 10:02:05 give 125. A negative value is
			// stored as 1.
			long duration=(currentTime-this.stepStartTime)/1000L;
			if(duration<0L) {
				duration=1L;
			}
			row.set("DURATION",duration);
			row.set("STATUS",operationStatus.getId());
			if (stepMessage != null) {
				row.set("MESSAGE", stepMessage.toString());
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (DataAccessException | ParseException e) {
			e.printStackTrace();
		}
	}

	private void updateStep(SPConstants.OperationStatus operationStatus, JSONArray stepMessage) {
		updateStep(null,operationStatus,stepMessage);
	}

	public void updateRunningStep(StepTitle stepTitle, JSONArray stepMessage, Object... args) {
		updateStep(stepTitle, SPConstants.OperationStatus.RUNNING, stepMessage, args);
	}

	public void updateRunningStep(JSONArray stepMessage) {
		updateStep(SPConstants.OperationStatus.RUNNING, stepMessage);
	}

	public void updateStepToFailed(JSONArray stepMessage) {
		updateStep(SPConstants.OperationStatus.FAILED, stepMessage);
	}

	public void updateStepToFailed(String stepMessage) {
		// A null message stays null, so MESSAGE is left as it was; any other message becomes a
		// one-element array.
		updateStep(SPConstants.OperationStatus.FAILED, stepMessage == null ? null : new JSONArray().put(stepMessage));
	}

	public void updateStepToSuccess() {
		updateStep(SPConstants.OperationStatus.SUCCESS, null);
	}

	public void updateStepToSuccess(JSONArray stepMessage) {
		updateStep(SPConstants.OperationStatus.SUCCESS, stepMessage);
	}

	/**
	 * New arguments change the title text while the step stays the same. If none are passed, the
	 * earlier arguments remain.
	 */
	public void updateStepToSuccessWithArgs(Object... args) {
		updateStep(null,SPConstants.OperationStatus.SUCCESS,null,args);
	}
}
