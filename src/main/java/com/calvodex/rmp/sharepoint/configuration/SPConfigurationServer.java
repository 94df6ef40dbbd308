/*
 * Reads, creates and removes the SharePoint accounts of Microsoft 365 tenants and serves their
 * details as JSON. getAccountQuery joins each RMPSPConfiguration row to its
 * RMPO365AccountConfiguration row, and both the single-account and all-accounts readers flatten
 * that pair through toAccountDetails, so they share one JSON shape. Creating and deleting an
 * account keeps the SPAccountManager registry in step with the table: an account is registered
 * after its row is stored, and unregistered after its jobs, sites and row are gone. Apart from
 * getSPAccountDo and getRunningOperationStatus, the public methods catch and log their errors and
 * answer with empty or default values.
 */
package com.calvodex.rmp.sharepoint.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SharePoint side of a Microsoft 365 tenant. A tenant with the SharePoint module has a row
 * in RMPSPConfiguration (SP_ACCOUNT_ID) pointing at its RMPO365AccountConfiguration row, which
 * holds the credentials, the admin centre address and the app certificate.
 */
public class SPConfigurationServer {

	/**
	 * The inner join drops any configuration row whose O365_ACCOUNT_ID has no account row;
	 * selecting both tables' columns puts both rows in the returned DataObject, which callers read
	 * by table name.
	 */
	private static SelectQuery getAccountQuery(Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPConfiguration"));
		query.addJoin(new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(new Column("RMPSPConfiguration", "*"));
		query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * The configuration and account rows of a SharePoint account.
	 */
	public static DataObject getSPAccountDo(Long spAccountId) throws Exception {
		// No match gives an empty DataObject, which every caller here checks with isEmpty.
		return CommonUtil.getPersistence().get(getAccountQuery(new Criteria(Column.getColumn("RMPSPConfiguration", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL)));
	}

	private static JSONObject toAccountDetails(Row spRow, Row accountRow, boolean retrieveSensitiveInfo) {
		// String.valueOf turns a null tenant name, user name or admin URL into the text "null",
		// while a null CLIENT_ID becomes an empty string.
		JSONObject details = new JSONObject()
				.put("SP_ACCOUNT_ID", spRow.get("SP_ACCOUNT_ID"))
				.put("O365_ACCOUNT_ID", spRow.get("O365_ACCOUNT_ID"))
				.put("TENANT_NAME", String.valueOf(accountRow.get("O365_ACCOUNT")))
				.put("USERNAME", String.valueOf(accountRow.get("ACCOUNT_NAME")))
				.put("ADMIN_CENTER_URL", String.valueOf(accountRow.get("SHAREPOINT_ADMIN_CENTER_URL")))
				.put("CLIENT_ID", accountRow.get("CLIENT_ID") == null ? "" : accountRow.get("CLIENT_ID").toString())
				.put("AZURE_ENVIRONMENT", accountRow.get("AZURE_ENVIRONMENT"))
				.put("IS_ENABLED", accountRow.get("IS_ENABLED"));
		// PASSWORD and CLIENT_SECRET are added only on request, so callers passing false get JSON
		// without those keys at all.
		if (retrieveSensitiveInfo) {
			details.put("PASSWORD", String.valueOf(accountRow.get("PASSWORD")))
					.put("CLIENT_SECRET", accountRow.get("CLIENT_SECRET") == null ? "" : accountRow.get("CLIENT_SECRET").toString());
		}
		return details;
	}

	/**
	 * The account's details; credentials only with retrieveSensitiveInfo. An unknown account
	 * gives {"NoTenants": true}.
	 */
	public static JSONObject getSPAccountDetails(long spAccountId, boolean retrieveSensitiveInfo) {
		try {
			DataObject dataObject = getSPAccountDo(spAccountId);
			if (!dataObject.isEmpty()) {
				return toAccountDetails(dataObject.getFirstRow("RMPSPConfiguration"), dataObject.getFirstRow("RMPO365AccountConfiguration"), retrieveSensitiveInfo);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in SPConfigurationServer.getSPAccountDetails: " + LogWriter.getStackTrace(ex));
		}
		// An empty result and an exception both fall through to {"NoTenants": true}.
		return new JSONObject().put("NoTenants", true);
	}

	/**
	 * Every SharePoint account of a tenant that is not deleted (and, unless
	 * getDisabledAccounts, enabled), as SHAREPOINT with ACCOUNTS_EXIST.
	 */
	public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo, boolean getDisabledAccounts) {
		JSONArray accounts = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
			if (!getDisabledAccounts) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), true, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(getAccountQuery(criteria));
			Iterator rows = dataObject.getRows("RMPSPConfiguration");
			while (rows.hasNext()) {
				Row spRow = (Row) rows.next();
				// The DataObject holds each table's rows separately, so each configuration row
				// finds its account row again by O365_ACCOUNT_ID; a row with no match is skipped.
				Row accountRow = dataObject.getRow("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), spRow.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
				if (accountRow != null) {
					accounts.put(toAccountDetails(spRow, accountRow, retrieveSensitiveInfo));
				}
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in SPConfigurationServer.getAccountsDetails: " + LogWriter.getStackTrace(ex));
		}
		// This is also reached after an exception, so it then returns the accounts gathered so
		// far, and ACCOUNTS_EXIST is false when there are none.
		return new JSONObject().put("SHAREPOINT", accounts).put("ACCOUNTS_EXIST", accounts.length() > 0);
	}

	/**
	 * Gives a tenant its SharePoint account, once, and registers it.
	 */
	public static void addSharePointModuleEntry(long o365AccountId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPSPConfiguration", new Criteria(Column.getColumn("RMPSPConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			// A tenant that already has a configuration row is left alone, which makes repeated
			// calls harmless.
			if (!dataObject.isEmpty()) {
				return;
			}
			Row row = new Row("RMPSPConfiguration");
			// SP_ACCOUNT_ID is never set by hand here; the registration below reads whatever value
			// the row holds after generateValues and add.
			DataAccess.generateValues(row);
			row.set("O365_ACCOUNT_ID", o365AccountId);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			// Registration follows the insert, so a failed insert registers no tenant.
			SPAccountManager.getCollectionManager().registerSPTenant((Long) row.get("SP_ACCOUNT_ID"));
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in SPConfigurationServer.addSharePointModuleEntry: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Whether a site enumeration, backup or restore of the account is running.
	 */
	public static boolean getRunningOperationStatus(Long spAccountId) {
		// A null id and -1 are both treated as no account and answer false without asking the
		// registry.
		if (spAccountId == null || spAccountId == -1L) {
			return false;
		}
		SPTenant tenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		// An account with no registered tenant counts as idle.
		return tenant != null && (tenant.isSiteEnumerationInProgress() || tenant.isAnyOperationRunning());
	}

	/**
	 * Removes the account: its running operations are stopped, its backup jobs deleted with their
	 * data, then its sites and its configuration row.
	 */
	public static void deleteAccount(Long spAccountId) {
		if (spAccountId == null || spAccountId == -1L) {
			return;
		}
		try {
			SPTenant tenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
			if (tenant != null) {
				// Stopping first means no running operation is left working on the jobs that the
				// loop below deletes.
				tenant.stopAllOperations();
			}
			Iterator jobs = CommonUtil.getPersistence().get("RMPSPBackupJobs", new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL)).getRows("RMPSPBackupJobs");
			while (jobs.hasNext()) {
				Row job = (Row) jobs.next();
				// A job without a schedule passes -1 as scheduleId; deleteBackupFiles asks
				// deleteSchedule to remove the job's backup data as well.
				JSONObject params = new JSONObject().put("backupId", job.get("BACKUP_JOB_ID")).put("scheduleId", job.get("SCHEDULE_ID") == null ? -1L : job.get("SCHEDULE_ID")).put("deleteBackupFiles", true);
				SPBackupServer.deleteSchedule(params, true, true);
			}
			// Sites go before the configuration row, and the tenant is unregistered last; an
			// exception at any step skips the steps after it.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPSPConfiguration", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL));
			SPAccountManager.getCollectionManager().unRegisterSPTenant(spAccountId);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in SPConfigurationServer.deleteAccount: " + LogWriter.getStackTrace(ex));
		}
	}

	private static Row getAccountRow(long spAccountId) throws Exception {
		DataObject dataObject = getSPAccountDo(spAccountId);
		// null when the account has no joined configuration and account pair.
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("RMPO365AccountConfiguration");
	}

	public static String getPfxPasswordUsingSPAccountId(long spAccountId) {
		try {
			Row row = getAccountRow(spAccountId);
			// A missing account, a null column and an error all give an empty string, as
			// getCertThumbPrintUsingSPAccountId does.
			return row == null || row.get("PFX_PASSWORD") == null ? "" : row.get("PFX_PASSWORD").toString();
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getPfxPasswordUsingSPAccountId: " + LogWriter.getStackTrace(ex));
			return "";
		}
	}

	public static String getCertThumbPrintUsingSPAccountId(Long spAccountId) {
		try {
			Row row = getAccountRow(spAccountId);
			return row == null || row.get("CERT_THUMBPRINT") == null ? "" : row.get("CERT_THUMBPRINT").toString();
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getCertThumbPrintUsingSPAccountId: " + LogWriter.getStackTrace(ex));
			return "";
		}
	}

	/**
	 * The thumbprint of the app certificate; when none is known the PFX file is loaded into the
	 * certificate store and the thumbprint it gets is stored with the account.
	 */
	public static String isPFXFileLoaded(Long spAccountId, String clientId, String pfxFilePath, String pfxPassword, String certThumbPrint) {
		// A known thumbprint is returned as it is, without touching the file or the certificate
		// store.
		if (certThumbPrint != null && !certThumbPrint.isEmpty()) {
			return certThumbPrint;
		}
		try {
			// Without a client id or an existing PFX file, the given thumbprint (null or empty)
			// comes back unchanged; a null path makes new File throw, and the catch turns that
			// into the same answer.
			if (clientId == null || clientId.isEmpty() || !new File(pfxFilePath).exists()) {
				return certThumbPrint;
			}
			String loadedThumbPrint = SPManagedNative.loadPFXFile(pfxFilePath, pfxPassword);
			DataObject dataObject = getSPAccountDo(spAccountId);
			// The thumbprint is stored only when loading gave one and the account row exists, but
			// it is returned either way, so a caller may get a thumbprint that was not saved.
			if (loadedThumbPrint != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365AccountConfiguration");
				row.set("CERT_THUMBPRINT", loadedThumbPrint);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			return loadedThumbPrint;
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in SPConfigurationServer.isPFXFileLoaded: " + LogWriter.getStackTrace(ex));
			return certThumbPrint;
		}
	}

	/**
	 * Removes what an earlier run of the job left in its repository's spdata\TempData folder.
	 */
	public static void deleteAllTemporaryFilesForSharepoint(long backupJobId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPSPBackupJobs", new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Long repositoryId = (Long) dataObject.getFirstRow("RMPSPBackupJobs").get("REPOSITORY_ID");
				// The folder is resolved against the job's repository; an unknown job id deletes
				// nothing.
				RepositoryUtil.deleteBackupData(repositoryId, "spdata" + File.separator + "TempData");
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in deleteAllTemporaryFilesForSharepoint: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Usage figures of each SharePoint account: sites and OneDrive sites known and backed up, and
	 * backup jobs.
	 */
	public static List<Properties> getMETrackData() {
		List<Properties> data = new ArrayList<>();
		// Disabled accounts are included, and credentials are not read.
		JSONArray accounts = getAccountsDetails(false, true).getJSONArray("SHAREPOINT");
		for (int i = 0; i < accounts.length(); i++) {
			// The try sits inside the loop, so an account whose counts fail is left out while the
			// others are still reported.
			try {
				long spAccountId = accounts.getJSONObject(i).getLong("SP_ACCOUNT_ID");
				Criteria accountCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
				DataObject sites = CommonUtil.getPersistence().get("RMPSPSites", accountCriteria);
				int sharePointSites = 0;
				int oneDriveSites = 0;
				Iterator rows = sites.getRows("RMPSPSites");
				while (rows.hasNext()) {
					// Sites are split by comparing SITE_TYPE with the OneDrive ordinal of
					// SPConstants.SiteType; any other type counts as a SharePoint site.
					if (((Number) ((Row) rows.next()).get("SITE_TYPE")).intValue() == SPConstants.SiteType.OneDrive.ordinal()) {
						oneDriveSites++;
					} else {
						sharePointSites++;
					}
				}
				// Math.max keeps the job count at zero or above, whatever size returns; deleted
				// jobs are not counted.
				int backupJobs = Math.max(0, CommonUtil.getPersistence().get("RMPSPBackupJobs", new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPSPBackupJobs", "IS_DELETED"), false, QueryConstants.EQUAL))).size("RMPSPBackupJobs"));
				Properties properties = new Properties();
				properties.setProperty("SP_ACCOUNT_ID", String.valueOf(spAccountId));
				properties.setProperty("SHAREPOINT_SITES_COUNT", String.valueOf(sharePointSites));
				properties.setProperty("ONEDRIVE_SITES_COUNT", String.valueOf(oneDriveSites));
				properties.setProperty("BACKUP_JOBS_COUNT", String.valueOf(backupJobs));
				data.add(properties);
			} catch (Exception ex) {
				LogWriter.sharepoint.severe("Exception in SPConfigurationServer.getMETrackData: " + LogWriter.getStackTrace(ex));
			}
		}
		return data;
	}
}
