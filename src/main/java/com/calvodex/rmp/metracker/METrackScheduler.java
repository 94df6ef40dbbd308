/*
 * Gathers usage figures from local tables and other modules, packs each set into a Properties map
 * and hands it to MeTrackerUtil for upload. uploadData is the entry point. It runs the steps in a
 * fixed order, and each step builds its own maps. When the steps finish, it records the run time
 * in SystemParams whatever happened. RMPRecoveryTrackInfo, RMPLoginTrackInfo and RMPMETrackData
 * work as outboxes: a row is deleted only after its upload is accepted, so a rejected row is
 * retried on the next run. The other steps recompute a snapshot on every run and keep no local
 * state.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureDataRetriever;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the upload callback interface; uploadData does all the work and uploadODData only
 * logs.
 */
public class METrackScheduler implements ZCDataHandler {

	@Override
	public void uploadData() {
		
		// Most steps catch their own exceptions, so one failing step does not stop the ones after
		// it. updateOperationsInfo declares DataAccessException, though, and if it throws, the two
		// Azure calls and updateGoogleData are skipped and control jumps to the catch below.
		try {
			LogWriter.general.info("MeTrackUpdateScheduler started uploading data...");
			updateRecoveryData();
			updateAccountDetails();
			updateBackupData();
			updateVirtualEnvironmentData();
			
			updateExchangeData();
			updateSharePointData();
			updateFailedExchangeConfigData();
			updateESConfigData();
			updateOperationsInfo();
			AzureDataRetriever.updateAzureBackupData();
			AzureDataRetriever.updateAzureRecoveryData();
			updateGoogleData();
			LogWriter.general.info("MeTrackUpdateScheduler completed uploading data...");

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Runs in the finally block, so METRACK_LAST_RUN_TIME is stamped with the current
				// time even when earlier steps failed; a failure while stamping is only printed.
				UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
				updateQuery.setUpdateColumn("PARAM_VALUE", DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "METRACK_LAST_RUN_TIME", QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				CommonUtil.getPersistence().update(updateQuery);
			} catch (Exception exe){
				exe.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void uploadODData(long customerId) {
		// Only writes a log entry; nothing is gathered or sent for the given customerId.
		LogWriter.general.severe("MeTrackUpdateScheduler func 2");
	}

	/**
	 * Sends one map per queued recovery row, and deletes the row once the response is accepted. A
	 * null response or "failure" leaves the row for the next run. An exception ends the loop: rows
	 * already deleted stay deleted, and the remaining rows stay queued.
	 */
	private void updateRecoveryData(){
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPRecoveryTrackInfo"));
			query.addSelectColumn(Column.getColumn("RMPRecoveryTrackInfo", "*"));
			
			DataObject dataObject =  CommonUtil.getPersistence().get(query);
			Iterator i = dataObject.getRows("RMPRecoveryTrackInfo");
			while (i.hasNext()) {
				Row row = (Row) i.next();
				Properties data= new Properties();
				// Calling toString on a null column value throws NullPointerException, which lands
				// in the catch and stops the loop for all later rows.
				data.put("operationtype",row.get("OPERATION_TYPE").toString());
				data.put("operation_date",row.get("OPERATION_DATE").toString() ) ;
				data.put("count_field", row.get("COUNTS").toString());
				String result = MeTrackerUtil.updateRecoveryDataToMetracker(data);
				// Any non-null response other than "failure" (ignoring case) counts as accepted;
				// updateOperationsInfo is stricter and requires "Success".
				if (result != null && !result.equalsIgnoreCase("failure")) {
					CommonUtil.getPersistence().delete(row);
				}
			}
		} catch(Exception e) {
			LogWriter.general.severe("Error in updateRecoveryData: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one snapshot map per domain from settings, object counts, machine backup counts and
	 * restore counts, then sends it. The response is ignored and nothing is deleted, because the
	 * figures are recomputed on every run.
	 */
	private void updateBackupData() {
		try{
			// Labels for OBJECT_TYPE values 0 to 8. Any other value gives keys such as
			// "Total_null", because HashMap.get returns null and string concatenation writes
			// "null".
			HashMap<Integer, String> objType = new HashMap();
			objType.put(0,"Others");
			objType.put(1,"Users");
			objType.put(2,"Computers");
			objType.put(3,"Contacts");
			objType.put(4,"Groups");
			objType.put(5,"OUs");
			objType.put(6,"DNSNodes");
			objType.put(7,"DNSZones");
			objType.put(8,"GroupPolicies");
			
			// These four tables are loaded whole, once, before the domain loop, and each domain
			// filters them in memory with a Criteria. Only the restore query inside the loop goes
			// to the database again for every domain.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
			query.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
			DataObject dataObject =  CommonUtil.getPersistence().get(query);

			SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
			backupQuery.addSelectColumn(Column.getColumn("RMPBackupSettings", "*"));
			DataObject backupdataObject =  CommonUtil.getPersistence().get(backupQuery);

			SelectQueryImpl bmrQuery = new SelectQueryImpl(Table.getTable("BMRTotalBackupDetails"));
			bmrQuery.addSelectColumn(Column.getColumn("BMRTotalBackupDetails", "*"));
			DataObject bmrdataObject =  CommonUtil.getPersistence().get(bmrQuery);

			SelectQueryImpl dcQuery = new SelectQueryImpl(Table.getTable("BMRDomainControllers"));
			dcQuery.addSelectColumn(Column.getColumn("BMRDomainControllers", "*"));
			DataObject dcdataObject =  CommonUtil.getPersistence().get(dcQuery);

			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();

			for(Properties props : domainDetails) {
				Long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
				Properties data= new Properties();
				data.put("domain_id",domainId.toString());

				Criteria settingsCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				// A domain with no settings row is skipped by the continue below, so no map at all
				// is sent for it.
				Row settingsRow = backupdataObject.getRow("RMPBackupSettings", settingsCriteria);
				if(settingsRow != null) {
					int backupFrequency = (int) settingsRow.get("BACKUP_FREQUENCY");
					String weeklyMask = (String) settingsRow.get("WEEKLY_MASK");

					// Trace: frequency 0 gives Hourly, and 1 gives Daily. Frequency 2 gives Daily
					// when the mask is the string "127", and Weekly for any other mask. Any other
					// frequency, such as 3, gives Weekly. The mask is compared only when the
					// frequency is 2, so a null mask matters only in that case.
					if(backupFrequency == 0) {
						data.put("Backup_Scheduler", "Hourly");
					} else if(backupFrequency == 1 || (backupFrequency == 2 && weeklyMask.equalsIgnoreCase("127"))) {
						data.put("Backup_Scheduler", "Daily");
					} else {
						data.put("Backup_Scheduler", "Weekly");
					}
				} else {
					continue;
				}

				// DOMAIN_CONTROLLER_LIST must hold a List; its size becomes DC_Count.
				data.put("DC_Count",Integer.toString(((List)props.get("DOMAIN_CONTROLLER_LIST")).size()));
				Criteria criteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				Iterator i = dataObject.getRows("RMPADObjectsInfo", criteria);


				// Each row carries the four counts for one object type; a later row with the same
				// type overwrites the keys of an earlier one.
				while (i.hasNext()) {
					Row row = (Row) i.next();
					int objectId = (int) row.get("OBJECT_TYPE");

					data.put("Total_" + objType.get(objectId), row.get("COUNT_INITIAL").toString());
					data.put("Tracked_" + objType.get(objectId), row.get("COUNT_TRACKED").toString());
					data.put("Disabled_" + objType.get(objectId), row.get("COUNT_DISABLED").toString());
					data.put("Deleted_" + objType.get(objectId), row.get("COUNT_DELETED").toString());
				}

				// The key is added only when the recycle bin is enabled; otherwise it is absent
				// rather than set to "false".
				if(LdapUtil.isRecycleBinEnabled(props.getProperty("DOMAIN_NAME"))) {
					data.put("IsRecycleBinEnabled","true");
				}

				int totalDCs = 0;
				int totalServers = 0;
				// With an empty table, both counts stay 0 and are still sent.
				if(!dcdataObject.isEmpty()) {
					Criteria dcCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
					Iterator dcIterator = dcdataObject.getRows("BMRDomainControllers", dcCriteria);
					while (dcIterator.hasNext()) {
						Row row = (Row) dcIterator.next();

						// An OBJECT_TYPE of "DC" (any case) counts as a domain controller; every
						// other value counts as a server.
						if(row.get("OBJECT_TYPE").toString().equalsIgnoreCase("DC")) {
							totalDCs++;
						} else {
							totalServers++;
						}
					}
				}
				data.put("BMR_DC_Count",Integer.toString(totalDCs));
				data.put("BMR_Server_Count", Integer.toString(totalServers));

				int configuredDCs = 0;
				int bmrBackedupDCs = 0;
				int bmrBackupCnt = 0;
				int configuredServers = 0;
				int bmrBackedupServers = 0;
				if(!bmrdataObject.isEmpty()) {
					Criteria bmrCriteria = new Criteria(Column.getColumn("BMRTotalBackupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
					Iterator bmrIterator = bmrdataObject.getRows("BMRTotalBackupDetails", bmrCriteria);
					while (bmrIterator.hasNext()) {
						Row row = (Row) bmrIterator.next();
						// Here the machine type comes from BMRDatabase by DC_ID, not from the
						// BMRDomainControllers rows counted above.
						boolean isDC = (BMRDatabase.getObjectTypeFromId(Long.parseLong(row.get("DC_ID").toString()))).equalsIgnoreCase("DC");
						if(isDC) {
							configuredDCs++;
						} else {
							configuredServers++;
						}
						// Example: FB_COUNT 2 and IB_COUNT 3 give 5. That adds 5 to
						// BMR_Backup_Count and marks the machine as backed up. A row with 0 and 0
						// counts as configured but not backed up.
						int rowBackupCnt = (int) row.get("FB_COUNT") + (int) row.get("IB_COUNT");
						bmrBackupCnt += rowBackupCnt;
						if(rowBackupCnt > 0 ) {
							if(isDC) {
								bmrBackedupDCs++;
							} else {
								bmrBackedupServers++;
							}
						}

					}
				}
				data.put("BMR_Configured_DC_Count",Integer.toString(configuredDCs));
				data.put("BMR_Backedup_DC_Count", Integer.toString(bmrBackedupDCs));
				data.put("BMR_Configured_Server_Count", Integer.toString(configuredServers));
				data.put("BMR_Backedup_Server_Count", Integer.toString(bmrBackedupServers));
				data.put("BMR_Backup_Count",Integer.toString(bmrBackupCnt));

				int succVlrCount = 0;
				int succFlrCount = 0;
				int failVlrCount= 0;
				int failFlrCount = 0;

				SelectQueryImpl restoreQuery = new SelectQueryImpl(Table.getTable("BMRIndividualRestoreDetails"));
				restoreQuery.addSelectColumn(Column.getColumn("BMRIndividualRestoreDetails", "*"));
				// The inner join keeps only restores whose DC_ID matches a BMRDomainControllers
				// row of the current domain.
				Criteria jcriteria = new Criteria(Column.getColumn("BMRIndividualRestoreDetails", "DC_ID"), Column.getColumn("BMRDomainControllers", "DC_ID"), QueryConstants.EQUAL);
				Join join = new Join("BMRIndividualRestoreDetails", "BMRDomainControllers", jcriteria, Join.INNER_JOIN);

				Criteria restoreCriteria = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				restoreQuery.addJoin(join);
				restoreQuery.setCriteria(restoreCriteria);
				DataObject restoredataObject =  CommonUtil.getPersistence().get(restoreQuery);

				if(!restoredataObject.isEmpty()) {
					Iterator rterator = restoredataObject.getRows("BMRIndividualRestoreDetails");
					while(rterator.hasNext()) {
						Row row = (Row) rterator.next();
						// Any RESTORE_TYPE other than "VLR" (ignoring case) is counted as FLR.
						boolean isVlr = row.get("RESTORE_TYPE").toString().equalsIgnoreCase("VLR");
						// contains is case-sensitive. Any STATUS text holding "Completed", such as
						// "PartiallyCompleted", counts as success, while lowercase "completed"
						// counts as failure.
						boolean isSuccess = row.get("STATUS").toString().contains("Completed");

						if(isVlr) {
							if(isSuccess) {
								succVlrCount++;
							} else {
								failVlrCount++;
							}
						} else {
							if(isSuccess) {
								succFlrCount++;
							} else {
								failFlrCount++;
							}
						}
					}
				}
				data.put("Successful_VLR_Count",Integer.toString(succVlrCount));
				data.put("Failed_VLR_Count",Integer.toString(failVlrCount));
				data.put("Successful_FLR_Count",Integer.toString(succFlrCount));
				data.put("Failed_FLR_Count",Integer.toString(failFlrCount));

				MeTrackerUtil.updateBackupDataToMetracker(data);
			}
		}
		catch (Exception e) {
			// An exception in one domain ends the loop, so no map is sent for the domains after
			// it.
			LogWriter.general.severe("Error in updateBackupData: " + e);
			e.printStackTrace();
		}		
	}

	/**
	 * Works like updateRecoveryData, but on RMPLoginTrackInfo, read with a null Criteria. A login
	 * row is deleted once its response is not null and not "failure".
	 */
	private void updateAccountDetails(){
		try {
			DataObject dobj = CommonUtil.getPersistence().get("RMPLoginTrackInfo", (Criteria) null);
			Iterator iter = dobj.getRows("RMPLoginTrackInfo");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Properties data= new Properties();
				data.put("login_date",row.get("LOGIN_DATE").toString() ) ;
				data.put("account_id",row.get("ACCOUNT_ID").toString() );
				data.put("is_default_admin", row.get("IS_DEFAULT_ADMIN").toString());
				String result = MeTrackerUtil.updateAccountDetailsToMeTracker(data);
				if (result != null && !result.equalsIgnoreCase("failure")) {
					CommonUtil.getPersistence().delete(row);
				}   
			}
		} catch(Exception e) {
			LogWriter.general.severe("Error in updateAccountDetails :" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the install identity map: a fixed Deployment value "2", the DID, the country from
	 * the customer info file and the build number. Properties rejects null values like Hashtable
	 * does, so a missing "Country" key or file throws into the catch. The map then holds only the
	 * keys set before the failure, for example just Deployment and DID.
	 */
	public Properties getInstallationDetails(){
		Properties customProp = new Properties();

		try{

			customProp.setProperty("Deployment","2");
			customProp.setProperty("DID",DidHandler.rmpDid);

			Properties prop = new Properties();
			// try-with-resources closes the stream even when load fails.
			try (InputStream input = new FileInputStream(DidHandler.customerInfoFileName)) {
				prop.load(input);
			}

			customProp.setProperty("country",prop.getProperty("Country"));
			customProp.setProperty("Installed_Version", (String) LicenseManager.getLicenseDetails().get("BUILD_NO"));

		}catch(Exception e){
			e.printStackTrace();
		}
		return customProp;
	}
	
	/**
	 * Sends environment constant 1 first, then 2, each as a separate upload. An exception while
	 * handling the first also skips the second.
	 */
	public static void updateVirtualEnvironmentData(){
		try {
			Properties data = new Properties();
			data = collectVirtualEnvironmentData(1);
			LogWriter.virtual.severe("ME Tracker data for VMWARE : "+data.toString());
			MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);
			data = collectVirtualEnvironmentData(2);
			LogWriter.virtual.severe("ME Tracker data for HYPERV : "+data.toString());
			MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);
		} catch (Exception e) {
			LogWriter.general.severe("Error in updateVirtualEnvironmentData: " + e);
			e.printStackTrace();
		} 
	
	}
	
	/**
	 * Merges fields from three JSON results (configuration, backup and restore) for one
	 * environment, plus the environment name. JSONObject.get throws when a key is missing, so any
	 * absent field makes this method return null.
	 */
	public static Properties collectVirtualEnvironmentData(int virtualEnvironment) {
		try {
			Properties data = new Properties();
			JSONObject configData = VirtualConfigurationServerUtil.updateMETracker(virtualEnvironment);
			data.put("no_of_servers", configData.get("no_of_servers").toString());
			data.put("vcenters", configData.get("vcenters").toString());
			data.put("hosts",configData.get("hosts").toString());
			data.put("unconfigured_hosts",configData.get("unconfigured_hosts").toString());
			data.put("datacenter", configData.get("datacenter").toString());
			data.put("cluster", configData.get("cluster").toString());
			data.put("vApp", configData.get("vApp").toString());
			data.put("vms", configData.get("vms").toString());
			data.put("license_subscribed", configData.get("license_subscribed").toString());
			data.put("licensed_hosts", configData.get("licensed_hosts").toString());
			data.put("star_vms", configData.get("star_vms").toString());
			JSONObject backupData = VirtualBackupServerUtil.updataMEtrackerData(virtualEnvironment);
			data.put("backupoperation",backupData.get("backupoperation").toString());
			data.put("periodic_fb", backupData.get("periodic_fb").toString());
			data.put("no_of_star_fb", backupData.get("no_of_star_fb").toString());
			data.put("safeVMs", backupData.get("safeVMs").toString());
			data.put("unsafeVMs", backupData.get("unsafeVMs").toString());
			data.put("backup_success_percentage", backupData.get("backup_success_percentage").toString());
			JSONObject restoreData = VirtualRestoreServerUtil.updataMEtrackerData(virtualEnvironment);
			data.put("restore_success_percentage", restoreData.get("restore_success_percentage").toString());
			data.put("full_restore", restoreData.get("full_restore").toString());
			data.put("disk_restore", restoreData.get("disk_restore").toString());
			data.put("vms_restored", restoreData.get("vms_restored").toString());
			data.put("same_host_restoration", restoreData.get("same_host_restoration").toString());
			data.put("virtual_environment", VirtualMachineUtil.convertVirtualConstantToName(virtualEnvironment));
			return data;
		} catch(Exception ex) {
			LogWriter.general.severe("Error in collectVirtualEnvironmentData: " + ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends each tenant's map exactly as TenantConfigurationServer returns it. Responses are
	 * ignored, and an exception on one tenant stops the rest of the list.
	 */
	public static void updateExchangeData(){
		try {				
			List<Properties> tenantsData = TenantConfigurationServer.getMETrackData();
			for(Properties tenantData : tenantsData) {
				MeTrackerUtil.updateExchangeDataToMetracker(tenantData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Same pattern as updateExchangeData, with tenant maps from GUtil; nothing is deleted or
	 * retried.
	 */
	public static void updateGoogleData(){
		try {				
			List<Properties> tenantsData = GUtil.getMETrackData();
			for(Properties tenantData : tenantsData) {
				MeTrackerUtil.updateGoogleDataToMetracker(tenantData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same pattern, for the failed configuration data of each tenant; one failing tenant ends the
	 * loop.
	 */
	public static void updateFailedExchangeConfigData(){
		try {				
			List<Properties> tenantsData = TenantConfigurationServer.getFailedExchangeConfigData();
			for(Properties tenantData : tenantsData) {
				MeTrackerUtil.updateFailedExchangeDataToMetracker(tenantData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same pattern, with tenant maps from SPConfigurationServer.
	 */
	public static void updateSharePointData(){
		try {				
			List<Properties> tenantsData = SPConfigurationServer.getMETrackData();
			for(Properties tenantData : tenantsData) {
				MeTrackerUtil.updateSharePointDataToMetracker(tenantData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends one map with two string values: a JSON text holding the node count and the startup
	 * failure count, and the repository count info. Any failure, including a missing SystemParams
	 * row, ends in the catch with nothing sent.
	 */
	public static void updateESConfigData() {
		try {
			Properties properties = new Properties();
			JSONObject jsonObject = new JSONObject();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
			query.addSelectColumn(Column.getColumn("RMPESNodesDetails","*"));

			DataObject dataObject=  DataAccess.get(query);
			// size counts the rows loaded from RMPESNodesDetails, which is the whole table because
			// no criteria is set.
			jsonObject.put("TOTAL_RUNNING_NODES_COUNT",dataObject.size("RMPESNodesDetails"));

			SelectQuery query1 = new SelectQueryImpl(Table.getTable("SystemParams"));
			query1.addSelectColumn(Column.getColumn("SystemParams","*"));
	
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_STARTUP_FAILURE_COUNT", QueryConstants.EQUAL);
			query1.setCriteria(criteria);

			DataObject dataObject2 =  DataAccess.get(query1);
			// Reads the ES_STARTUP_FAILURE_COUNT entry. If no such row exists, row.get fails and
			// the step ends in the catch.
			Row row = dataObject2.getFirstRow("SystemParams");
			jsonObject.put("ES_STARTUP_FAILURE_COUNT",row.get("PARAM_VALUE").toString());
			properties.put("ES_CONFIG_DETAILS",jsonObject.toString());
			properties.put("REPOSITORY_CONFIG_DETAILS", RepositoryUtil.getRepositoryCountInfo().toString());
			MeTrackerUtil.updateDataMigrationToMeTracker(properties);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks a builder and a form name for each queued operation row by MODULE_ID and STATUS,
	 * uploads the map, and deletes the row only on "Success". Rows that no branch selects, or
	 * whose builder returns null, are kept and looked at again on every run. Exceptions are not
	 * caught here; they propagate to uploadData.
	 */
	public static void updateOperationsInfo() throws DataAccessException {

		Persistence persistence = CommonUtil.getPersistence();
		DataObject dobj = persistence.get("RMPMETrackData", (Criteria) null);

		Iterator rows = dobj.getRows("RMPMETrackData");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Properties props = null;

			// The int casts unbox, so STATUS and MODULE_ID must be stored as Integer.
			int status = (int) row.get("STATUS");
			int moduleId = (int) row.get("MODULE_ID");
			// formName stays empty only when props stays null, so a map is never sent with an
			// empty form name.
			String formName = "";
			switch(moduleId) {
				case 0:
					// equals compares the stored value with a boxed Integer ordinal, so it matches
					// only when the column holds an Integer of that value. Archive operations are
					// sent whatever their status, because this test comes before the status
					// filter.
					if(row.get("OPERATION_TYPE").equals(OperationType.BackupArchive.ordinal()) || row.get("OPERATION_TYPE").equals(OperationType.DeindexArchive.ordinal()) || row.get("OPERATION_TYPE").equals(OperationType.IndexArchive.ordinal())) {
						props = getMETrackDataForArchive(row);
						formName = MeTrackFormName.backupArchive;
					} else if(status == 3 || status == 5 || status == 6 || status == 7) {
						props = getMETrackDataForAD(row);
						formName = MeTrackFormName.activeDirectoryOperationsInfo;
					}
					break;
				case 1:
					if (row.get("OPERATION_TYPE").equals(OperationType.BackupArchive.ordinal()) || row.get("OPERATION_TYPE").equals(OperationType.DeindexArchive.ordinal()) || row.get("OPERATION_TYPE").equals(OperationType.IndexArchive.ordinal())) {
						props = getMETrackDataForArchive(row);
						formName = MeTrackFormName.backupArchive;
					} else if(status != 0 && status != 5 && status != 8) {
						props = getMETrackDataForAzure(row);
						formName = MeTrackFormName.activeDirectoryOperationsInfo;
					}
					break;
				case 2:
					// Module 2 skips statuses -1, 6, 13, 14 and 15.
					if(status != -1 && status != 6 && status != 13 && status != 14 && status != 15) {
						props = getMETrackDataForExchange(row);
						formName = MeTrackFormName.exchangeOperationsInfo;
					}
					break;
				case 3:
					// Module 3 skips statuses -1 and 6.
					if(status != -1 && status != 6) {
						props = getMETrackDataForSharePoint(row);
						formName = MeTrackFormName.sharePointOperationsInfo;
					}
					break;
				case 4:
					// Modules 4 and 5 accept only statuses 0 to 6, so status 7 stays queued. A
					// MODULE_ID outside 0 to 5 matches no case and also stays queued.
					if(status >= 0 && status < 7) {
						props = getMETrackDataForGSuite(row);
						formName = MeTrackFormName.gSuiteOperationsInfo;
					}
					break;
				case 5:
					if(status >= 0 && status < 7) {
						props = getMETrackDataForWorkDrive(row);
						formName = MeTrackFormName.workdriveOperationInfo;
					}
					break;
			}

			if (props != null) {
				String responseStatus = MeTrackerUtil.updateOperationsInfoToMeTracker(props,formName,null);
				// Only "Success" (ignoring case) deletes the row. Any other response, or null,
				// leaves it for the next run.
				if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
					CommonUtil.getPersistence().delete(row);
				}
			}
		}
	}

	/**
	 * Any exception, such as a null column, a wrong type or a failed lookup, returns null, so the
	 * caller keeps the row. ACCOUNT_ID is sent under the key DOMAIN_ID, and STATUS_ID is sent only
	 * by this builder.
	 */
	public static Properties getMETrackDataForAD(Row row) {
		Properties data= new Properties();
		try{
			data.put("DOMAIN_ID",row.get("ACCOUNT_ID").toString() );
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("OBJECTS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS_ID", row.get("STATUS_ID").toString());
			data.put("STATUS", getStatusforAD((int) row.get("STATUS")));
		}catch(Exception e){
			return null;
		}
		return data;
	}
	
	/**
	 * The operation type is named by AzureConstants, not by getOperationType, and the status by
	 * the Azure table in getStatusforAzure.
	 */
	public static Properties getMETrackDataForAzure(Row row) {
		Properties data= new Properties();
		try{
			data.put("TENANT_ID",row.get("ACCOUNT_ID").toString() );
			data.put("OPERATION_TYPE", AzureConstants.getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			data.put("OBJECTS_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS", getStatusforAzure((int) row.get("STATUS")));
		}catch(Exception e){
			return null;
		}
		return data;
	}

	/**
	 * Besides the row fields, this builder queries the account configuration for every row through
	 * getExchangeType. A failed lookup returns null, and the row stays queued.
	 */
	public static Properties getMETrackDataForExchange(Row row) {
		Properties data= new Properties();
		try{
			data.put("TENANT_ID",row.get("ACCOUNT_ID").toString());

			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
            data.put("START_TIME", row.get("START_TIME").toString());
            data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
			// ACCOUNT_ID is cast to Long and unboxed into getExchangeType's long parameter, so it
			// must be stored as a Long.
			data.put("EXCHANGE_TYPE",getExchangeType((Long)row.get("ACCOUNT_ID")));
            data.put("ITEMS_COUNT", row.get("ITEMS_COUNT").toString());
            data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
            data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
            data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
            data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
            data.put("INITIATOR", row.get("INITIATOR").toString());
            data.put("STATUS", getStatusforExchange((int) row.get("STATUS")));

		}catch(Exception e){
			return null;
		}

		return data;
	}

	/**
	 * Sends the same fields as the Exchange builder except EXCHANGE_TYPE, and maps the status
	 * through SPConstants.
	 */
	public static Properties getMETrackDataForSharePoint(Row row) {
		Properties data= new Properties();
		try{
			data.put("TENANT_ID",row.get("ACCOUNT_ID").toString());

			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
            data.put("START_TIME", row.get("START_TIME").toString());
            data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());
            data.put("ITEMS_COUNT", row.get("ITEMS_COUNT").toString());
            data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
            data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
            data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
            data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
            data.put("INITIATOR", row.get("INITIATOR").toString());
            data.put("STATUS", getStatusforSharePoint((int) row.get("STATUS")));

		}catch(Exception e){
			return null;
		}

		return data;
	}
	
	
	/**
	 * Splits the counts JSON into separate keys; any failure in parsing or reading returns null.
	 */
	public static Properties getMETrackDataForGSuite(Row row) {
		Properties data= new Properties();
		try{
			data.put("ACCOUNT_ID",row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
			data.put("START_TIME", row.get("START_TIME").toString());
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());

			// OBJECTS_COUNT must be a JSON array of at least four entries, read by position.
			// Example: "[10,2,5,1]" gives MAIL_COUNT 10, CALENDAR_COUNT 2, CONTACTS_COUNT 5 and
			// DRIVES_COUNT 1. With fewer than four entries, JSONArray.get throws and the method
			// returns null.
			JSONArray count = new JSONArray(row.get("OBJECTS_COUNT").toString());
			String mailCount = count.get(0).toString();
			String calendarCount = count.get(1).toString();
			String contactsCount = count.get(2).toString();
			String drivesCount = count.get(3).toString();

			data.put("MAIL_COUNT", mailCount);
			data.put("CONTACTS_COUNT", contactsCount);
			data.put("CALENDAR_COUNT", calendarCount);
			data.put("DRIVES_COUNT", drivesCount);

			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			data.put("STATUS", getStatusforGSuite((int) row.get("STATUS")));

		}catch(Exception e){
			return null;
		}

		return data;
	}
	
	
	
	

	/**
	 * The row supplies its own key names for the two object counts; errors are logged and return
	 * null.
	 */
	public static Properties getMETrackDataForWorkDrive(Row row) {
		Properties data = new Properties();
		try {
			data.put("ACCOUNT_ID", row.get("ACCOUNT_ID").toString());
			data.put("OPERATION_TYPE", getOperationType((int) row.get("OPERATION_TYPE")));
			data.put("REPOSITORY_TYPE", getRepositoryType((Long) row.get("REPOSITORY_ID")));
			SimpleDateFormat currentDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			// START_TIME must be a Timestamp; any other type throws ClassCastException and the
			// method returns null.
			Timestamp startTime = (Timestamp) row.get("START_TIME");
			data.put("START_TIME", currentDate.format(startTime.getTime()));
			data.put("TIME_TAKEN", row.get("OPERATION_DURATION").toString());

			// The first two names in OBJECTS_ARRAY become keys paired by position with the first
			// two counts. Example: ["x","y"] with [3,40] puts x=3 and y=40.
			JSONArray objects = new JSONArray(row.get("OBJECTS_ARRAY").toString());
			JSONArray objectsCount = new JSONArray(row.get("OBJECTS_COUNT").toString());

			String object1 = objects.getString(0);
			String object2 = objects.getString(1);
			int object1Count = objectsCount.getInt(0);
			int object2Count = objectsCount.getInt(1);
			data.put(object1, object1Count);
			data.put(object2, object2Count);
			data.put("FILES_COUNT", row.get("ITEMS_COUNT").toString());
			data.put("BACKUP_SIZE", row.get("BACKUP_SIZE").toString());
			data.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT").toString());
			data.put("WARNING_COUNT", row.get("WARNING_COUNT").toString());
			data.put("FAILURE_COUNT", row.get("FAILURE_COUNT").toString());
			data.put("INITIATOR", row.get("INITIATOR").toString());
			// Unlike the other builders, STATUS is sent as its raw number text, without mapping it
			// to a name.
			data.put("STATUS", row.get("STATUS").toString());

		} catch (Exception e) {
			LogWriter.general.severe("Error in METrack getMETrackDataForWorkDrive :" + e);
			return null;
		}

		return data;
	}


	/**
	 * Builds the archive map. Both the operation type and the status are sent as raw numbers, and
	 * the sizes and backup id come from a JSON object stored in the row.
	 */
	public static Properties getMETrackDataForArchive(Row archiveRow) {
		Properties data = new Properties();
		try {
			// For archive rows, OBJECTS_ARRAY must hold a JSON object (not an array) with
			// FULLBACKUP_ID, ARCHIVE_SIZE and LIVE_SIZE.
			JSONObject jObj = new JSONObject(archiveRow.get("OBJECTS_ARRAY").toString());
			data.put("MODULE_ID", archiveRow.get("MODULE_ID").toString());
			data.put("ARCHIVE_ID", archiveRow.get("OPERATION_ID").toString());
			data.put("FULLBACKUP_ID", jObj.get("FULLBACKUP_ID").toString());
			data.put("OPERATION_TYPE", archiveRow.get("OPERATION_TYPE").toString());
			data.put("STATUS", archiveRow.get("STATUS").toString());

			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The output uses HH, a 24-hour field. For example, 14:05:00 is written as 14:05:00.
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

			// DateFormat.parse(String) reads from the start and ignores trailing text, so the
			// fractional seconds printed by Timestamp.toString are dropped. Text that does not
			// begin in this pattern throws ParseException, and the method returns null.
			Date date = inputFormat.parse(archiveRow.get("START_TIME").toString());
			String backupDate = outputFormat.format(date);

			data.put("BACKUP_DATE", backupDate);
			data.put("ARCHIVE_SIZE", jObj.get("ARCHIVE_SIZE").toString());
			data.put("LIVE_SIZE", jObj.get("LIVE_SIZE").toString());

		} catch (Exception e) {
			LogWriter.general.severe("Error in METrack getMETrackDataForArchive :" + e);
			e.printStackTrace();
			return null;
		}
		return data;
	}
		
	/**
	 * Delegates status naming to O365Constants.
	 */
	public static String getStatusforExchange(int status) {
	 	return O365Constants.getStatus(status);
	}
	
	/**
	 * Delegates status naming to GConstants.OperationStatus.
	 */
	public static String getStatusforGSuite(int status) {
		return GConstants.OperationStatus.getStatusString(status);
	}

	/**
	 * Maps statuses 0 to 6 to names. Every other value, such as 7 or -1, falls to the default and
	 * is reported as PartiallyCompleted.
	 */
	public static String  getStatusforAD(int status){
		switch (status) {
			case 0:
				return "Queued";
			case 1:
				return "Initiated";
			case 2:
				return "Processing";
			case 3:
				return "Completed";
			case 4:
				return "UnStarted";
			case 5:
				return "Failed";
			case 6:
				return "Interrupted";
			default:
				return "PartiallyCompleted";
		}
	}

	/**
	 * Maps statuses 0 to 7 to names; any other value, such as 8 or a negative number, is reported
	 * as INTERRUPTED.
	 */
	public static String getStatusforAzure(int status) {
		switch(status) {
			case 0:
				return "RUNNING";
			case 1:
				return "COMPLETED";
			case 2:
				return "COMPLETED_WITH_WARNING";
			case 3:
				return "DELETED_IN_RETENTION";
			case 4:
				return "BACKING_UP_CURRENT_STATE";
			case 5:
				return "BACKUP_COMPLETED_FOR_ROLLBACK";
			case 6:
				return "BACKUP_FAILED_FOR_ROLLBACK";
			case 7:
				return "QUEUED";
			default:
				return "INTERRUPTED";
		}
	}

	/**
	 * Converts the status with SPConstants.OperationStatus.fromInt and sends the enum constant's
	 * name.
	 */
	public static String getStatusforSharePoint(int status) {
		return SPConstants.OperationStatus.fromInt(status).name();
	}
	
	/**
	 * Shared by the AD, Exchange, SharePoint, GSuite and WorkDrive builders. Types outside 0 to 7
	 * return the fallback text instead of throwing.
	 */
	public static String getOperationType(int type){
		switch (type){
		case 0:
			return "Backup";
		case 1:
			return "Restore";
		case 2:
			return "Rollback";
		case 3:
			return "Recycle";
		case 4:
			return "Revert";
		case 5:
			return "FullBackup";
		case 6:
			return "Retention";
		case 7:
			return "Export";
		default:
			return "Not a specified Operation Type";
		 }// end switch 
	}// end of getOperationType
	
	 /**
	  * Looks up the first configuration row for the account. Type 1 gives EXCHANGE_ONLINE, type 2
	  * gives EXCHANGE_ONPREMISE, and any other type, such as 0 or 3, gives OFFICE_365.
	  */
	 public static String getExchangeType(long accountId) throws DataAccessException
	 {    Criteria criteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), Long.valueOf(accountId),QueryConstants.EQUAL);
	      DataObject dobj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
	      Row row = dobj.getFirstRow("RMPO365AccountConfiguration");
		  int type=(int)row.get("EXCHANGE_TYPE");
			switch(type){
				case 1: 
					return "EXCHANGE_ONLINE";
				case 2: 
					return "EXCHANGE_ONPREMISE";
				
				} 
			return "OFFICE_365";
		
	 }
	 /**
	  * Returns NOT_APPLICABLE for -1 without any query. Any other id reads the first matching
	  * repository row and names its REPOSITORY_TYPE through RepositoryConstants.
	  */
	 public static String getRepositoryType(long repositoryId) throws DataAccessException
    {
        if (repositoryId == -1)
        {
            return "NOT_APPLICABLE";
        }

        Criteria criteria = new Criteria(new Column("RMPStorageRepository", "REPOSITORY_ID"), Long.valueOf(repositoryId), QueryConstants.EQUAL);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dobj = persistence.get("RMPStorageRepository", criteria);

        Row row = dobj.getFirstRow("RMPStorageRepository");
        int type = (int)row.get("REPOSITORY_TYPE");
		return RepositoryConstants.RepositoryTypes.getRepositoryType(type);
    }
}
