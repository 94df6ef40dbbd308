/*
 * Archives older Active Directory and Azure AD full or initial backups whose archive status is
 * still Live, Live_And_ReadOnly or ReadOnly. executeTask first checks a system parameter, then
 * runs the AD check and then the Azure check. Each check builds one joined query sorted newest
 * first and points its criteria at each domain or tenant in turn. It skips the newest matching
 * backup and hands each remaining unarchived one to an archiver for that domain. Each check
 * catches its own exceptions, so a failure in the AD pass still lets the Azure pass run.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This task is for checking the previous backups are archived properly
 */
public class BackupArchiveRetryTask implements Task {

	/**
	 * Shared by the task entry point and both static checks, so every line of one run goes to the
	 * esArchive logger.
	 */
	protected static Logger logger = LogWriter.esArchive;

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		logger.info("BackupArchiveRetryTask.executeTask() called");
		String paramValue = GeneralUtil.getSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION");
		// The checks run only when the parameter is absent or equals "3", ignoring case; for
		// example "3" or null proceeds and "2" returns at once.
		if (paramValue != null && !paramValue.equalsIgnoreCase("3")) {
			return;
		}
		// The order is fixed: AD first, then Azure AD. The two checks share nothing but the
		// logger.
		checkADArchives();
		checkAzureADArchives();

	}

	public static void checkADArchives() {

		logger.info("Checking Active Directory backups are archived properly");

		try {

			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			// The ascending flag is false, so rows come back by OPERATION_ID descending and the
			// first row for a domain is the one with the highest operation id.
			sQuery.addSortColumn(new SortColumn("RMPFullBackupInfo", "OPERATION_ID", false));
			// The inner join drops full-backup rows that have no RMPOperationInfo row, and it
			// brings in the operation STATUS that the status filter tests.
			Join join = new Join("RMPFullBackupInfo", "RMPOperationInfo",
					new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);

			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
			Criteria criteria;
			DataObject dObj = null;
			// The one query object is reused, and setCriteria replaces the previous domain's
			// filter each time, so filters never pile up across domains.
			for (Properties props : domainDetails) {
				// parseBoolean gives false for a missing or non-"true" value, so such domains are
				// skipped.
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));

				if (isBackupConfigured) {
					Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
					criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"), domainId,
							QueryConstants.EQUALS).and(new Criteria(
									Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"),
									BackupType.Fullbackup.ordinal(),
									QueryConstants.EQUALS).or(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"),
											BackupType.InitBackup.ordinal(), QueryConstants.EQUALS));

					// Accepts operations that Completed or PartiallyCompleted, and Interrupted
					// ones only when they are InitBackup; an interrupted Fullbackup is left out.
					Criteria statusCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"),
							OperationStatus.Completed.ordinal(), QueryConstants.EQUALS)
									.or(Column.getColumn("RMPOperationInfo", "STATUS"),
											OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUALS)

									.or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"),
											OperationStatus.Interrupted.ordinal(), QueryConstants.EQUALS)
													.and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"),
															BackupType.InitBackup.ordinal(), QueryConstants.EQUALS));

					sQuery.setCriteria(criteria.and(statusCriteria));
					dObj = CommonUtil.getPersistence().get(sQuery);
					if (dObj.isEmpty()) {
						logger.info("No Backups available");
						continue;
					}
					Iterator it = dObj.getRows("RMPFullBackupInfo");
					// Skip the latest backup
					if (it.hasNext()) {
						// The newest qualifying backup is left alone whatever its status; for
						// example, rows 40, 35 and 30 leave 40 and consider 35 and 30.
						it.next();
					}
					ADBackupArchive backupArchive = new ADBackupArchive(domainId);
					while (it.hasNext()) {
						Row row = (Row) it.next();
						// This STATUS is the RMPFullBackupInfo row's own value, not the joined
						// operation status. A null value fails the unboxing and ends the whole AD
						// pass through the catch below.
						int archiveStatus = (Integer) row.get("STATUS");

						if (archiveStatus == ArchiveConstants.FullbackupStatus.Live.getId()
								|| archiveStatus == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()
								|| archiveStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) {
							Long fullBackupId = (Long) row.get("FULLBACKUP_ID");
							logger.info("This backup is not archived FULLBACKUP_ID : " + fullBackupId);
							// Each archive is followed by clearArchiveFileSize, before the next
							// row reuses the same archiver for this domain.
							backupArchive.doArchive(fullBackupId, false);
							backupArchive.clearArchiveFileSize();
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception stops the AD pass for all remaining domains. It is only logged, so
			// executeTask still goes on to the Azure check.
			logger.severe("Exception in BackupArchiveRetryTask.checkADArchives(), Exception : "
					+ LogWriter.getStackTrace(e));
		}
	}

	public static void checkAzureADArchives() {

		logger.info("Checking Azure AD backups are archived properly");

		try {

			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AzureFullbackupInfo"));
			sQuery.addSelectColumn(Column.getColumn("AzureFullbackupInfo", "*"));
			sQuery.addSortColumn(new SortColumn("AzureFullbackupInfo", "OPERATION_ID", false));
			Join join = new Join("AzureFullbackupInfo", "AzureOperations",
					new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);

			// Every entry under DOMAIN_DETAILS is checked; unlike the AD pass, nothing filters on
			// whether backup is configured.
			JSONArray azureTenantDetails = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
			Criteria criteria;
			DataObject dObj = null;
			for (int i = 0; i < azureTenantDetails.length(); i++) {
				JSONObject tenantDetail = azureTenantDetails.getJSONObject(i);
				Long tenantId = tenantDetail.getLong("DOMAIN_ID");
				criteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "DOMAIN_ID"), tenantId,
						QueryConstants.EQUALS)
						.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "BACKUP_TYPE"),
								AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUALS)
										.or(
												Column.getColumn("AzureFullbackupInfo", "BACKUP_TYPE"),
												AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),
												QueryConstants.EQUALS));

				// The Azure status filter accepts COMPLETED, COMPLETED_WITH_WARNINGS or
				// BACKUP_COMPLETED_FOR_ROLLBACK, and it has no interrupted-backup case.
				criteria = criteria
						.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"),
								AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUALS)
										.or(Column.getColumn("AzureOperations", "STATUS"),
												AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(),
												QueryConstants.EQUALS)
							.or(Column.getColumn("AzureOperations", "STATUS"),
									AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(),
									QueryConstants.EQUALS));

				sQuery.setCriteria(criteria);
				dObj = CommonUtil.getPersistence().get(sQuery);
				if (dObj.isEmpty()) {
					logger.info("No Backups available");
					continue;
				}
				Iterator it = dObj.getRows("AzureFullbackupInfo");
				// Skip the latest backup
				if (it.hasNext()) {
					it.next();
				}
				AzureBackupArchive backupArchive = new AzureBackupArchive(tenantId);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// For Azure, the row's OPERATION_ID is the id that is logged and passed to
					// doArchive.
					long fullBackupId = (Long) row.get("OPERATION_ID");
					int archiveStatus = (Integer) row.get("STATUS");

					if (archiveStatus == ArchiveConstants.FullbackupStatus.Live.getId()
							|| archiveStatus == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()
							|| archiveStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) {
						logger.info("This backup is not archived FULLBACKUP_ID : " + fullBackupId);
						backupArchive.doArchive(fullBackupId, false);
						backupArchive.clearArchiveFileSize();
					}
				}
			}

		} catch (Exception e) {
			// As in the AD pass, one failure ends the loop for all remaining tenants.
			logger.severe("Exception in BackupArchiveRetryTask.checkAzureADArchives(), Exception : "
					+ LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Empty: neither check polls for a stop request, so a run goes on until both checks finish or
	 * throw.
	 */
	public void stopTask() throws TaskExecutionException {

	}

}
