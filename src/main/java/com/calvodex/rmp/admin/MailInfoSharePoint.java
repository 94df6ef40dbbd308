/*
 * Builds the mail content for SharePoint backup and restore notifications, plus per-tenant summary
 * data for scheduled report mails. setSharePointMailInfo reads a finished worker's state into
 * placeholder maps keyed by %NAME% tokens: commonData always, and backupData for success mails. It
 * passes them to the success or failure content builder, which loads a stored template by
 * notification type and mapped status and fills in its subject and message.
 * setSharePointScheduledMailInfo instead queries the backup and restore tables for each tenant
 * over a time window and tallies status counts and operation ids. The builders and queries log
 * exceptions and return null or their partly built result instead of throwing.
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.sharepoint.SPConstants.BackupJobStatus;
import com.calvodex.rmp.sharepoint.SPConstants.OperationStatus;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.BackupWorker;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.restore.RestoreWorker;
import com.calvodex.rmp.sharepoint.restore.SPRestoreUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no state, so the instance made by the empty constructor
 * carries nothing.
 */
public class MailInfoSharePoint {
	
	public MailInfoSharePoint(){

	}

	/**
	 * Returns null when the account lookup reports "NoTenants" or when any step throws, for
	 * example a missing JSON key or a data object that is neither a BackupWorker nor a
	 * RestoreWorker and so fails the cast.
	 */
	public static JSONObject setSharePointMailInfo(NotificationType notificationType, WorkerThread data, boolean isSuccess) {
		LogWriter.general.info("MailInfoSharePoint.setSharePointMailInfo()");
		JSONObject mailerContent;
		try {
			JSONObject tenantDetails = SPConfigurationServer.getSPAccountDetails(data.spAccountId, false);
			if (tenantDetails.has("NoTenants")) {
				return null;
			}
			// Mail text is always taken from the default locale's bundle, whatever the initiator's
			// locale is.
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			JSONObject notificationData = new JSONObject();
			
			JSONObject commonData = new JSONObject();
			commonData.put("%ORG_TYPE%", "Tenant");
			commonData.put("%TOTAL_COUNT%", data.transferredItemsCount.get());
			commonData.put("%JOB_NAME%", data.jobName);
			commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(data.startTime));
			commonData.put("%INITIATED_BY%", data.initiator);
			commonData.put("%TENANT_NAME%", tenantDetails.get("TENANT_NAME"));
			// Elapsed milliseconds are divided as longs and then one is added, so the value is
			// never zero. For example, 2500 ms gives 2 + 1 = 3.
			commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit((new Date().getTime() - data.startTime.getTime()) / 1000 + 1));
			
			String message = "";
			// The message line is the operation name followed by a localized completed,
			// interrupted or failed phrase, chosen below by the worker's status.
			String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);
			if (data instanceof BackupWorker) {
				BackupWorker backupWorker =  (BackupWorker) data;
				// The numeric status id is what getSharePointOperationstatusMailnotification later
				// maps to the template variant. The enum name is used only as display text.
				notificationData.put("operation_status", backupWorker.backupJobStatus.getId());
				commonData.put("%STATUS%", backupWorker.backupJobStatus.toString());
				
				if (backupWorker.backupJobStatus == BackupJobStatus.COMPLETED) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
				} else if(backupWorker.backupJobStatus == BackupJobStatus.INTERRUPTED) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
				} else if(backupWorker.backupJobStatus == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
					commonData.put("%FAILURE_MESSAGE%", SPBackupUtil.parseJSONToString(new JSONArray(data.getStepTitleFromEnum(OperationStatus.FAILED))));
					commonData.put("%ADDITIONAL_INFO%", (data.errorMsg != null) ? data.errorMsg : "");
				} else {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
					commonData.put("%FAILURE_MESSAGE%", resBundle.getString("rmp.sharepoint.step.backup_failed"));
					commonData.put("%ADDITIONAL_INFO%", (data.errorMsg != null) ? data.errorMsg : "");
				}

				if (isSuccess) {
					JSONObject backupData = new JSONObject();
					JSONObject completedInfo = backupWorker.completedInfo;
					// Produces text such as "12 out of 15 Sites Completed". It throws, and the
					// method then returns null, if completedInfo lacks SUCCESSFUL_SITES_COUNT.
					String backupStatusStr = completedInfo.get("SUCCESSFUL_SITES_COUNT").toString() + " out of " + data.totalSitesCount + " Sites Completed";
					String backupSizeStr = data.transferredItemsCount.longValue() + " Items (" + GeneralUtil.formatSize(backupWorker.transferredSize.longValue()) + ")";
					
					backupData.put("%BACKUP_STATUS_STR%", backupStatusStr);
					backupData.put("%BACKUP_DETAILS_STR%", backupSizeStr);
					
					notificationData.put("backupData", backupData);
				}
			} else {
				// Anything that is not a BackupWorker is taken to be a RestoreWorker. Other
				// WorkerThread types throw here and end in the catch below.
				RestoreWorker restoreWorker =  (RestoreWorker) data;
				notificationData.put("operation_status", restoreWorker.operationStatus.getId());
				
				commonData.put("%STATUS%", restoreWorker.operationStatus.toString());
				if (restoreWorker.operationStatus == OperationStatus.SUCCESS) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
				} else if(restoreWorker.operationStatus == OperationStatus.INTERRUPTED) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
				} else if(!restoreWorker.failedAfterSiteEnumeration) {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
					commonData.put("%FAILURE_MESSAGE%", SPRestoreUtil.parseJSONToString(new JSONArray(data.getStepTitleFromEnum(OperationStatus.FAILED))));
					commonData.put("%ADDITIONAL_INFO%", (data.errorMsg != null) ? data.errorMsg : "");
				} else {
					message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
					commonData.put("%FAILURE_MESSAGE%", resBundle.getString("rmp.sharepoint.step.restore_failed"));
					commonData.put("%ADDITIONAL_INFO%", (data.errorMsg != null) ? data.errorMsg : "");
				}

				if (isSuccess) {
					// The restore counts are stored under the same "backupData" key, so the
					// success builder fills its object-wise section the same way for both job
					// kinds.
					JSONObject backupData = new JSONObject();
					
					backupData.put("%SITE_COUNT%", restoreWorker.totalSitesCount);
					backupData.put("%SUCCESS_COUNT%", restoreWorker.successfulItemsCount);
					backupData.put("%FAILED_COUNT%", restoreWorker.failedItemsCount);
					backupData.put("%SKIPPED_COUNT%", restoreWorker.skippedItemsCount);					
					
					notificationData.put("backupData", backupData);
				}
			}
			// These two keys are added last because the message depends on which status branch
			// ran.
			commonData.put("%MESSAGE%", message);
			commonData.put("%OPERATION%", operation);
			
			notificationData.put("commonData", commonData);
			
			// The enum ordinal is passed as the notification type id, so reordering
			// NotificationType constants changes which template is loaded.
			if (isSuccess) {
				mailerContent =  getSharePointSuccessMailerContent(notificationType.ordinal(), notificationData);
			} else {
				mailerContent =  getSharePointFailureMailerContent(notificationType.ordinal(), notificationData);
			}
			
			return mailerContent;
			
		} catch (Exception e) {
			LogWriter.general.severe("MailInfoSharePoint.setSharePointMailInfo : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Expects data to hold "operation_status" and "commonData", and optionally "backupData".
	 * Returns the fetched template with MESSAGE and SUBJECT overwritten, or null on error.
	 */
	public static JSONObject getSharePointSuccessMailerContent(int notificationType, JSONObject data) {
		LogWriter.general.info("API called: MailInfoSharePoint.getSharePointSuccessMailerContent()");
		try {
			JSONObject mailTemplate = NotificationAPI.getNotificationTemplate(notificationType, getSharePointOperationstatusMailnotification(data.getInt("operation_status")));
			// The template's MESSAGE field is itself JSON that holds the message skeleton and its
			// reusable sections.
			JSONObject messageTemplate = JSONObjectUtil.parse(String.valueOf(mailTemplate.get("MESSAGE")));
			JSONObject commonData = data.getJSONObject("commonData");
			
			// Only these three tokens are replaced in the subject. Other tokens in a subject
			// template stay as literal text.
			String subject = String.valueOf(mailTemplate.get("SUBJECT"))
					.replace("%JOB_NAME%", commonData.get("%JOB_NAME%").toString())
					.replace("%TENANT_NAME%", commonData.get("%TENANT_NAME%").toString())
					.replace("%TOTAL_COUNT%", commonData.get("%TOTAL_COUNT%").toString());
			
			String generalInfo = String.valueOf(messageTemplate.get("%GENERAL_INFO%"));
			String objectwiseChangeInfo = "";
			
			if (data.has("backupData")) {
				objectwiseChangeInfo = MailTemplate.keyReplacer(String.valueOf(messageTemplate.get("%OBJECTWISE_CHANGETYPEWISE%")), data.getJSONObject("backupData"));
			}
				
			// The sections are spliced into the skeleton before keyReplacer runs, so tokens inside
			// the header, footer or general info are also filled from commonData. %doublequote%
			// becomes a literal double quote.
			String message = String.valueOf(messageTemplate.get("message")).replace("%HEADER%", String.valueOf(messageTemplate.get("%HEADER%")))
					.replace("%FOOTER_MESSAGE%", String.valueOf(messageTemplate.get("%FOOTER_MESSAGE%")))
					.replace("%GENERAL_INFO%", generalInfo)
					.replace("%OBJECTWISE_CHANGETYPEWISE%", objectwiseChangeInfo).replace("%doublequote%", "\"");
			message = MailTemplate.keyReplacer(message, commonData);
			
			mailTemplate.put("MESSAGE", message);
			mailTemplate.put("SUBJECT", subject);
			
			return mailTemplate;
		} catch (Exception e) {
			LogWriter.general.severe("MailInfoSharePoint.getOffice365SuccessMailerContent "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Follows the same steps as the success builder but never reads "backupData" and does not
	 * insert an object-wise section into the message.
	 */
	public static JSONObject getSharePointFailureMailerContent(int notificationType, JSONObject data) {
		LogWriter.general.info("API called: MailInfoSharePoint.getSharePointFailureMailerContent()");
		try {
			JSONObject mailTemplate = NotificationAPI.getNotificationTemplate(notificationType, getSharePointOperationstatusMailnotification(data.getInt("operation_status")));
			JSONObject messageTemplate = JSONObjectUtil.parse(String.valueOf(mailTemplate.get("MESSAGE")));
			JSONObject commonData = data.getJSONObject("commonData");
			
			String subject = String.valueOf(mailTemplate.get("SUBJECT"))
					.replace("%JOB_NAME%", commonData.get("%JOB_NAME%").toString())
					.replace("%TENANT_NAME%", commonData.get("%TENANT_NAME%").toString())
					.replace("%TOTAL_COUNT%", commonData.get("%TOTAL_COUNT%").toString());
			
			String generalInfo = String.valueOf(messageTemplate.get("%GENERAL_INFO%"));
		
			String message = String.valueOf(messageTemplate.get("message")).replace("%HEADER%", String.valueOf(messageTemplate.get("%HEADER%")))
					.replace("%FOOTER_MESSAGE%", String.valueOf(messageTemplate.get("%FOOTER_MESSAGE%")))
					.replace("%GENERAL_INFO%", generalInfo)
					.replace("%doublequote%", "\"");
			message = MailTemplate.keyReplacer(message, commonData);
			
			mailTemplate.put("MESSAGE", message);
			mailTemplate.put("SUBJECT", subject);
			
			return mailTemplate;
		} catch (Exception e) {
			LogWriter.general.severe("MailInfoSharePoint.getSharePointFailureMailerContent "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Maps a stored status id to a template variant. Ids 0, 4 and 5 share the Failure template, 1
	 * maps to Success and 3 to Interrupted. Any other id, including 2, returns null.
	 */
	public static OperationstatusMailnotification getSharePointOperationstatusMailnotification(int operationStatus) {
		switch (operationStatus) {
		case 0: 
			return OperationstatusMailnotification.Failure;
		case 1: 
			return OperationstatusMailnotification.Success;
		case 3: 
			return OperationstatusMailnotification.Interrupted;
		case 4: 
			return OperationstatusMailnotification.Failure;
		case 5: 
			return OperationstatusMailnotification.Failure;
		default :
			return null;
	}
	}
	
	/**
	 * Collects every SP_ACCOUNT_ID from the configuration table. With no rows it returns an empty
	 * array. On an error it returns whatever ids were added before the failure.
	 */
	public static JSONArray getAllTenantIDs() {
		JSONArray returnValue = new JSONArray();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("RMPSPConfiguration", "SP_ACCOUNT_ID"));
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			
			if(!dataObject.isEmpty())
			{
				Iterator rows = dataObject.getRows("RMPSPConfiguration");
				while (rows.hasNext())
				{
					Row exch = (Row) rows.next();
					returnValue.put((Long) exch.get("SP_ACCOUNT_ID"));
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("MailInfoSharePoint.getAllTenantIDs: "+LogWriter.getStackTrace(e));
		}
		return returnValue;
	}
	
	/**
	 * Returns one entry per tenant, each holding domainName and an operationDetails array with one
	 * entry per configured operation type. An exception stops the whole loop, and only the tenants
	 * finished before it are returned.
	 */
	public static JSONArray setSharePointScheduledMailInfo(boolean isAllTenantsSelectedExchange, 
														JSONArray exchangeDomains,
														JSONArray exchangeOperationsConfigured,
														Date fromDate, Date toDate) {
		LogWriter.general.info("API Called: MailInfoSharePoint.setSharePointScheduledMailInfo()");
		JSONArray exchangeMailData = new JSONArray();
		try {	
		JSONObject domainData;
		
		// Only the reassignment depends on this flag. The loop below runs in both cases, over
		// either all configured tenants or the ids passed in.
		if (isAllTenantsSelectedExchange)
			exchangeDomains = MailInfoSharePoint.getAllTenantIDs();		
			for(int i = 0; i<exchangeDomains.length(); i++) {
				long domainID = exchangeDomains.getLong(i);
				domainData = new JSONObject();
				domainData.put("domainName", SPConfigurationServer.getSPAccountDetails(domainID, false).getString("TENANT_NAME") );
				JSONArray operationDetails = new JSONArray();
				Iterator rows = null;
				DataObject data = null;
				for (int j = 0; j < exchangeOperationsConfigured.length(); j++) { 
					JSONObject operationData = new JSONObject();
					ArrayList<Long> operationId = new ArrayList<>();
					 
					int notificationType = exchangeOperationsConfigured.getInt(j);
					int totalCount = 0, successCount = 0, failureCount = 0; 
					 
					// Only the SharePointBackup ordinal selects the backup query. Every other
					// configured value is handled as a restore.
					if (notificationType == NotificationType.SharePointBackup.ordinal()) {
						//Backup 
						Criteria tenantIdCriteria =new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), domainID, QueryConstants.EQUAL); 
						Criteria joinCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL); 
						// Both bounds are strict, so operations timed exactly at fromDate or
						// toDate are excluded.
						Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_THAN); 
						Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_THAN);   
						Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria); 

						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupJobs"));

						// The inner join keeps only jobs with at least one operation in the
						// window. Rows are read from the jobs table, so counts are per job, not
						// per backup operation.
						selectQuery.addJoin(new Join("RMPSPBackupJobs", "RMPSPBackupOperations", joinCriteria, Join.INNER_JOIN));

						selectQuery.setCriteria(finalCriterion);
						selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID")); 
						selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "STATUS"));
						
						data = DataAccess.get(selectQuery);
						rows = data.getRows("RMPSPBackupJobs");	
					} else {
						//Restore
						Criteria tenantIdCriteria =new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), domainID, QueryConstants.EQUAL); 
						Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_THAN); 
						Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_THAN);   
						Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria); 
						
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
						selectQuery.setCriteria(finalCriterion);
						selectQuery.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
						selectQuery.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));
						data = DataAccess.get(selectQuery);
						rows = data.getRows("RMPSPRestoreOperation");
					}
					
					// Logs whether the query found any rows for this tenant and operation.
					LogWriter.general.info(String.valueOf(data.isEmpty()));
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						boolean successCondition;
						boolean failureCondition; 
						int status = (int) row.get("STATUS");
						// Backup rows carry BACKUP_JOB_ID, and each one expands into the job's
						// backup identifiers inside the same window. Restore rows add their single
						// identifier.
						if (row.getColumns().contains("BACKUP_JOB_ID")) { 
							Long temp = (Long) row.get("BACKUP_JOB_ID");  
							ArrayList<Long> temparr = SPBackupUtil.getBackupIdentifier(temp, fromDate, toDate); 
							operationId.addAll(temparr); 
						} else {
							operationId.add((Long) row.get("RESTORE_IDENTIFIER"));
						}	
						 
						if (notificationType == NotificationType.SharePointBackup.ordinal()) { 
							// A backup status outside both lists is counted in neither tally, so
							// totalCount can be lower than the number of rows.
							successCondition = (status == BackupJobStatus.COMPLETED.getId() || status == BackupJobStatus.WARNING.getId());
							failureCondition = (status == BackupJobStatus.FAILED.getId() || status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION.getId() || status == BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId() || status == BackupJobStatus.INTERRUPTED.getId() || status == BackupJobStatus.INTERRUPTED_IN_QUEUE.getId());	 
						} else {  
							successCondition = (status == OperationStatus.SUCCESS.getId() || status == OperationStatus.WARNING.getId());
							// For restores, every status other than RUNNING that is not SUCCESS or
							// WARNING is counted as a failure. RUNNING rows are counted nowhere.
							failureCondition = (status != OperationStatus.RUNNING.getId() || status == OperationStatus.FAILED.getId());	
						}
						 
						// Success is checked first, so a status matching both conditions counts
						// once as a success. For example, rows COMPLETED, WARNING and FAILED give
						// success 2, failure 1 and total 3.
						if (successCondition) { 
							successCount+=1;
							totalCount+=1;
						}  else if (failureCondition) { 
							failureCount+=1;
							totalCount+=1;
						} 
					} 
					operationData.put("operation", notificationType);
					operationData.put("totalCount", totalCount);
					operationData.put("successCount", successCount);
					operationData.put("failureCount", failureCount);
					// The cast makes Java choose the put overload that takes an Object rather than
					// any overload typed for collections.
					operationData.put("operationId", (Object) operationId);
					
					
					operationDetails.put(operationData);  
				}
				
				domainData.put("operationDetails", operationDetails);
				exchangeMailData.put(domainData);
				
			}
		} catch (Exception e) {
			LogWriter.general.severe("MailInfoSharePoint.setSharePointScheduledMailInfo " +LogWriter.getStackTrace(e));
		}
			
		return exchangeMailData;
	}

}
