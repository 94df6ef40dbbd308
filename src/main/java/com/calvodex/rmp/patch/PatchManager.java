/*
 * Runs the one-time data migration after an upgrade and tracks its progress in
 * RMPDataMigrationInfo rows. getDataMigrationStatus asks hasDataMigration whether the current
 * build's summary row is still at Start; that call also loads oldVersion and currVersion, and if
 * the row is at Start, startMigration is launched on a background thread. startMigration compares
 * oldVersion against build thresholds and passes each chosen batch of operation ids to
 * performDataMigration. performDataMigration keeps a Start or Finish row per operation, so a rerun
 * skips operations that already finished. After all batches, the flag is removed from
 * product.conf, the summary row is set to Finish and the versions are reported through METrack.
 */
package com.calvodex.rmp.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.metracker.MeTrackFormName;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchManager {    
    
    /**
     * Set to true when the migration thread is launched. startMigration sets it back to false when
     * it ends, whether it succeeds or fails. getDataMigrationStatus returns this value.
     */
    private static Boolean dataMigrationInProgress = false;
    private static final Logger logger = Logger.getLogger(PatchManager.class.getName());
    /**
     * Cached result of getDataMigrationInfo. startMigration edits the first row of this same
     * object and writes it back, so hasDataMigration must load it before the thread starts.
     */
    private static DataObject dataMigrationDobj = null;
	/**
	 * Build the upgrade came from, read from the summary row by hasDataMigration or
	 * updateMeTrackerDataMigration. It is null until one of them runs. Every threshold in
	 * startMigration and every per-operation row key uses it.
	 */
	public  static  Long oldVersion;
    /**
     * Build being migrated to. Together with oldVersion and an operation id, it identifies each
     * per-operation status row.
     */
    protected  static  Long currVersion;

    //Runs the migration operations needed for the previous build version, then marks the data migration as finished.
    private static void startMigration(){
        try{
            logger.log(Level.INFO, "Starting data migration");
            // Fetched before any work so that this same summary row can be set to Finish at the
            // end.
            Row row = dataMigrationDobj.getFirstRow("RMPDataMigrationInfo");
            logger.log(Level.INFO,"waiting for elastic search to start");
            ESUtil.waitForElasticsearchToGetStarted();
            logger.log(Level.INFO,"Started migrating data");
            // One object is reused; each block overwrites its OPERATIONS key, so
            // performDataMigration only sees the current batch.
            JSONObject migrationInfo = new JSONObject();
            // The blocks are cumulative and run top to bottom. An upgrade enters every block whose
            // threshold is above oldVersion. For example, oldVersion 6056 skips the 6053 and 6055
            // blocks and runs from the 6057 block onward.
            if(oldVersion < 6053L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.reduceESShardCount.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6055L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.setDefaultDomain.id);
				// reduceESShardCount is also in the 6053 batch. When oldVersion is below 6053 it
				// is reached twice, but the second time checkIfToDoOperation finds its Finish row
				// for the same versions and skips it.
				operations.put(1, MigrationConstants.reduceESShardCount.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6057L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.updateDeletedObjRetention.id);
				operations.put(1, MigrationConstants.updateAutomationPolicy.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6060L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.updateStorageConfig.id);
                operations.put(1, MigrationConstants.updateCloudESStatus.id);
                operations.put(2, MigrationConstants.createRepoForDataPaths.id);
                operations.put(3, MigrationConstants.updateRMPESOldDataDetails.id);
				operations.put(4, MigrationConstants.enableAutoSwitchDC.id);
                operations.put(5, MigrationConstants.updateAdsRoleVsActions.id);
                operations.put(6, MigrationConstants.updateESIndexTemplate.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            // Range test: only starting builds 6057 to 6060 run this batch, so 6056 and 6061 both
            // skip it.
            if(oldVersion < 6061L && oldVersion >= 6057L){
                JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.removeSecurityGroupDuplicates.id);
                operations.put(1, MigrationConstants.removeDuplicatesFromGroupLinksTable.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6070L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.createSnapshotRepository.id);
                operations.put(1, MigrationConstants.doArchiveDBChanges.id);
                operations.put(2, MigrationConstants.migrateDataForBackupArchive.id);
				operations.put(3, MigrationConstants.updateRmpRoleVsTabs.id);
                operations.put(4,MigrationConstants.removeUnwantedPropertiesFromIndex.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6071L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.updatePSTExportLicenseCount.id);
                operations.put(1, MigrationConstants.updateAADApplicationStatus.id);
                operations.put(2, MigrationConstants.includeAzureADMailNotification.id);
                operations.put(3,MigrationConstants.deleteRoboUpdateManagerEntryInDB.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
			// Equality test: runs only when the upgrade starts exactly at 6070.
			if(oldVersion == 6070L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.updateArchiveSnapshotPath.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            // Runs for starting builds 6053 to 6073.
            if((oldVersion > 6052L) && (oldVersion < 6074L)){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.deleteListObjectTypeEntryInSPChangeTokens.id);
                operations.put(1, MigrationConstants.addSPBackupIdsInSystemParams.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            // Runs for starting builds 6071 to 6073.
            if(oldVersion > 6070L && oldVersion < 6074L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.modifyAzureADMailNotificationDataJSON.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
            if(oldVersion < 6080L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.updateADSLayoutForAllUsers.id);
                operations.put(1, MigrationConstants.disableUpdateLatestDN.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
			if(oldVersion < 6100L){
                JSONArray operations = new JSONArray();
                operations.put(0, MigrationConstants.includeWorkDriveMailNotification.id);
				migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
			if(oldVersion < 6102L){
                JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.createBitlockerInfoTable.id);
                operations.put(1, MigrationConstants.deleteCurrentInfoBitlocker.id);
                operations.put(2, MigrationConstants.removeTotalCountFieldFromTreeIndex.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
			if(oldVersion < 6200L){
                JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.updateAADApplicationPermissions.id);
                operations.put(1, MigrationConstants.updateAADApplicationRoles.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }

			if(oldVersion < 6203L){
                JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.removeDuplicateSystemParams.id);
                operations.put(1, MigrationConstants.addO365BackupIdsInSystemParams.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }

			if(oldVersion < 6204L){
                JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.resetFreeEditionADBackupScheduler.id);
                migrationInfo.put("OPERATIONS", operations);
                performDataMigration(migrationInfo);
            }
			// Reached only if no exception escaped; performDataMigration rethrows an operation's
			// error, so the overall row is marked Finish only when every batch completed.
			updateProductConf();
            dataMigrationInProgress = false;
			// Empties the shared DataMigration.allObjectsInfo once every batch has run.
			DataMigration.allObjectsInfo.clear();
            // updateRow changes the cached row in memory as well. Later hasDataMigration calls in
            // this process therefore read Finish and return false without querying again.
            row.set("OPERATION_STATUS",MigrationConstants.Finish.id);
            dataMigrationDobj.updateRow(row);
            CommonUtil.getPersistence().update(dataMigrationDobj);
            // getBaseBuildNumber may insert the BASE_BUILD_NUMBER row on its first call. The false
            // flag is reported as "Finished".
            updateMeTracker(getBaseBuildNumber(), dataMigrationInProgress);
            logger.log(Level.INFO,"completed migrating data");
        } catch(Exception e){
            logger.log(Level.INFO,"exception while migrating data");
            e.printStackTrace();
            // Cleared so that a later getDataMigrationStatus call can start a new thread. The
            // summary row stays at Start, so that attempt resumes and skips operations already
            // marked Finish.
            dataMigrationInProgress = false;
        }
    }

    /**
     * Guards the check-and-start below so that two concurrent callers cannot both launch a
     * migration thread.
     */
    private static final Object LOCK = new Object();
    //To fetch the data migration status. Starts the migration in a background thread if one is pending.
    public static boolean getDataMigrationStatus(){
        try {
            // When integrated to ADMP, no migration runs here. objectNameInitialized is set and
            // the status is reported as not in progress.
            if(GeneralUtil.isRMPIntegratedToADMP()){
                dataMigrationInProgress = false;
                DataMigration.objectNameInitialized = true;
                return false;
            }
            // Called outside the lock. Besides deciding, it fills oldVersion and currVersion,
            // which the thread relies on.
            if(PatchManager.hasDataMigration()){
                synchronized (LOCK) {
                    if (dataMigrationInProgress == false) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                PatchManager.startMigration();
                            }
                        };
                        thread.start();
                        // Set while still holding the lock, so the next caller to enter sees true
                        // and does not start a second thread.
                        dataMigrationInProgress = true;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // True while a migration is running, including on the call that just started it.
        return dataMigrationInProgress;
    }
    
    //To check if a data migration for the current build is still pending.
    public static boolean hasDataMigration(){
        try {
            // Returns the cached object, so after the first lookup the status comes from memory,
            // including the Finish status written by startMigration.
            DataObject dobj = getDataMigrationInfo();
            if(!dobj.isEmpty()){
                Row row = dobj.getFirstRow("RMPDataMigrationInfo");
				oldVersion = (Long)row.get("PREVIOUS_VERSION");
                currVersion = (Long)row.get("CURRENT_VERSION");
                // Pending only when the summary row's status equals Start. Any other status means
                // nothing is left to run.
                boolean status = (Integer) row.get("OPERATION_STATUS") == MigrationConstants.Start.id;
				// objectNameInitialized is the inverse of the pending status. A missing row or any
				// exception sets it to true.
				DataMigration.objectNameInitialized = !status;
                return status;
            }
			DataMigration.objectNameInitialized = true;
        } catch(Exception e) {
			DataMigration.objectNameInitialized = true;
			e.printStackTrace();
		}
        return false;
    }

    //Reports the current data migration versions and status to the ME tracker.
    public static void updateMeTrackerDataMigration(){
        try {
            DataObject dobj = getDataMigrationInfo();
            if(!dobj.isEmpty()){
                Row row = dobj.getFirstRow("RMPDataMigrationInfo");
                oldVersion = (Long)row.get("PREVIOUS_VERSION");
                currVersion = (Long)row.get("CURRENT_VERSION");
                boolean status = (Integer) row.get("OPERATION_STATUS") == MigrationConstants.Start.id;
                // Reports the status from the cached row without starting anything, so a pending
                // migration is reported as "Started".
                updateMeTracker(getBaseBuildNumber(), status);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns BASE_BUILD_NUMBER from SYSTEMPARAMS. When that parameter is absent, it takes the
     * smallest PREVIOUS_VERSION among rows whose OPERATION_TYPE is the DataMigration value, stores
     * it and returns it. For example, summary rows with previous versions 6055 and 6070 give 6055.
     * On any exception the result is 0.
     */
    private static Long getBaseBuildNumber(){
        Long baseBuildNumber = 0L;
        DataSet data = null;
        Connection connection = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS","PARAM_NAME"),"BASE_BUILD_NUMBER",QueryConstants.EQUAL, false);
            DataObject dobj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
            if(dobj.isEmpty()){
                Row row = new Row("SYSTEMPARAMS");
                row.set("PARAM_NAME","BASE_BUILD_NUMBER");
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
                // The minimum() aggregate collapses the matching rows into one result row. The
                // alias keeps the column name readable.
                Column previousVersionColumn = Column.getColumn("RMPDataMigrationInfo","PREVIOUS_VERSION").minimum();
                previousVersionColumn.setColumnAlias("PREVIOUS_VERSION");
                query.addSelectColumn(previousVersionColumn);
                Criteria operationTypeCriteria = new Criteria(Column.getColumn("RMPDataMigrationInfo","OPERATION_TYPE"),MigrationConstants.DataMigration.value,QueryConstants.EQUAL);
                query.setCriteria(operationTypeCriteria);
                RelationalAPI relApi = RelationalAPI.getInstance();
				connection = relApi.getConnection();
                data = relApi.executeQuery(query, connection);
                // Moves onto the single aggregate row before getLong(1) reads its first column.
                data.next();
                baseBuildNumber = data.getLong(1);
                // Stored as text; the else branch parses it back with Long.parseLong.
                row.set("PARAM_VALUE",baseBuildNumber.toString());
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj);
            } else {
                Row row = dobj.getFirstRow("SYSTEMPARAMS");
                baseBuildNumber = Long.parseLong((String)row.get("PARAM_VALUE"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path. Both data and connection stay null when the parameter already
            // existed.
            DBUtil.closeDataSetAndConnection(data,connection);
        }
        return baseBuildNumber;
    }

    /**
     * Sends the base, previous and current build numbers plus a "Started"/"Finished" status to
     * METrack under the input_configurations form. oldVersion and currVersion must already be
     * loaded for the toString calls. Any exception is only printed.
     */
    private static void updateMeTracker(Long baseBuildNumber, boolean inProgress){
        try {
            Properties meTrackerData = new Properties();
            meTrackerData.put("Base_Build_Version", baseBuildNumber.toString());
            meTrackerData.put("Previous_Build_Version", oldVersion.toString());
            meTrackerData.put("Current_Build_Version", currVersion.toString());
            meTrackerData.put("Migration_Status" , inProgress ? "Started" : "Finished");
            METrack.updateRecord(meTrackerData, MeTrackFormName.input_configurations, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Walks the batch in order. For each operation mask it checks the status row, skips it if it
	 * is Finish, inserts a Start row if none exists, runs the matching DataMigration step and then
	 * marks it Finish. The first exception stops the rest of the batch and is rethrown as a
	 * RuntimeException, so startMigration also skips every later batch.
	 */
	private static void performDataMigration(JSONObject migrationInfo){
        try {
            JSONArray operations = migrationInfo.getJSONArray("OPERATIONS");
            for(int i=0;i<operations.length();i++){
                Long operationMaskValue = operations.getLong(i);
                // The switch uses the int id that MigrationConstants.getIntValue derives from the
                // mask. The status rows are keyed by the Long mask value itself.
                int operationId = MigrationConstants.getIntValue(operationMaskValue);
                int toDo = checkIfToDoOperation(operationMaskValue);
                if(toDo == MigrationConstants.Finish.id){
                    continue;
                }
                // A Start status means an earlier run began this operation without finishing it.
                // The operation runs again, and the existing row is reused rather than duplicated.
                if(toDo != MigrationConstants.Start.id){
                    insertStartOperation(operationMaskValue);
                }
                // An id with no case falls to default. No step runs, but the operation is still
                // marked Finish below.
                switch (operationId) {
                    case 100:
                        DataMigration.reduceESShardCount();
                        break;
					case 101:
                        DataMigration.loadCustAttrForAllDomain();
                        break;
					case 102:
                        DataMigration.setDefaultDomain();
                        break;
					case 103:
                        DataMigration.updateDeletedObjRetention();
                        break;
					case 104:
                        DataMigration.updateESIndexTemplate();
                        break;
					case 105:
                        DataMigration.updateAutomationPolicy();
                        break;
					case 106:
                        DataMigration.updateStorageConfig();
                        break;
					case 107:
                        DataMigration.updateCloudESStatus();
                        break;
					case 108:
                        DataMigration.createRepoForDataPaths();
                        break;
                    case 109:
                        DataMigration.removeSecurityGroupsDuplicate();
                        break;
					case 110:
                        DataMigration.updateRMPESOldDataDetails();
						break;
					case 111:
                        DataMigration.enableAutoSwitchDC();
                        break;
					case 112:
                        DataMigration.updateAdsRoleVsActions();
                        break;
					case 113:
                        DataMigration.removeDuplicatesFromGroupLinksTable();
                        break;
                    case 114:
                        DataMigration.createSnapshotRepository();
                        break;
                    case 115:
                        DataMigration.doArchiveDBChanges();
                        break;
					case 116:
                        DataMigration.migrateDataForBackupArchive();
                        break;
                    case 117:
                        DataMigration.removeUnwantedPropertiesFromIndex();
                        break;
					case 118:
						DataMigration.updateRmpRoleVsTabs();
						break;
                    case 119:
						DataMigration.updatePSTExportLicenseCount();
						break;
                    case 120:
                    {
                        // Builds a map from an environment name to an array of resourceAppId and
                        // resourceAccess entries, each of type Role. Case 120 then makes two calls
                        // in order.
                        JSONObject newEnvVsScopes = new JSONObject("{\"AzureCloud\":[{\"resourceAppId\":\"00000003-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":"
                                                    +"\"246dd0d5-5bd0-4def-940b-0421030a5b68\",\"type\":\"Role\"},{\"id\":\"5eb59dd3-1da2-4329-8733-9dabdc435916\",\"type\":\"Role\"},{\"id\":\"be74164b-cff1-491c-8741-e671cb536e13\",\"type\":\"Role\"},{\"id\":\"fb221be6-99f2-473f-bd32-01c6a0e9ca3b\",\"type\":\"Role\"},{\"id\":"
                                                    +"\"01c0a623-fc9b-48e9-b794-0756f8e8f067\",\"type\":\"Role\"},{\"id\":\"7e05723c-0bb0-42da-be95-ae9f08a6e53c\",\"type\":\"Role\"}]}]}");
                        DataMigration.updateM365TenantStatus(newEnvVsScopes);
						DataMigration.addDeletedTimeColumnInAzureObjCurrentInfoTable();
                        break;
                    }
                    case 121:
                        // Runs the same method as case 114. Each id has its own status row, so
                        // each one runs once per upgrade.
                        DataMigration.createSnapshotRepository();
						break;
					case 122:
						DataMigration.includeAzureADMailNotification();
						break;
                    case 123:
                        DataMigration.deleteRoboUpdateManagerEntryInDB();
                        break;
					case 124:
						DataMigration.deleteListObjectTypeEntryInSPChangeTokens();
						break;
					case 125:
						DataMigration.addSPBackupIdsInSystemParams();
						break;
					case 126:
						DataMigration.modifyAzureADMailNotificationDataJSON();
						break;
					case 127:
                        DataMigration.updateADSLayoutForAllUsers();
                        break;
					case 128:
                        DataMigration.disableUpdateLatestDN();
                        break;
					case 129:
                        DataMigration.includeWorkDriveMailNotification();
						break;
					case 130:
                        DataMigration.createBitlockerEntry();
						break;
					case 131:
						DataMigration.deleteBitlockerFromCurrentInfo();
						break;

                    case 132:
                        DataMigration.removeTotalCountFieldFromTreeIndex();
                        break;

                    case 133:
                    {
                        // Same shape as the case 120 object but with three environment keys, each
                        // holding one resourceAccess entry.
                        JSONObject newEnvVsScopesForEXOConfig = new JSONObject("{\"AzureCloud\":[{\"resourceAppId\":\"00000002-0000-0ff1-ce00-000000000000\",\"resourceAccess\":[{\"id\":\"dc50a0fb-09a3-484d-be87-e023b12c6440\",\"type\":\"Role\"}]}],\"AzureChinaCloud\""
                                                    +":[{\"resourceAppId\":\"00000002-0000-0ff1-ce00-000000000000\",\"resourceAccess\":[{\"id\":\"dc50a0fb-09a3-484d-be87-e023b12c6440\",\"type\":\"Role\"}]}],\"AzureGermanyCloud\":[{\"resourceAppId\":\"00000002-0000-0ff1-ce00-000000000000\",\"resourceAccess\":[{\"id\":"
                                                    +"\"dc50a0fb-09a3-484d-be87-e023b12c6440\",\"type\":\"Role\"}]}]}");
                        DataMigration.updateM365TenantStatus(newEnvVsScopesForEXOConfig);
                    }
                        break;
                    case 134:
                        // A one-element array holding a single role id is passed to updateAppRole.
                        DataMigration.updateAppRole(new JSONArray().put("29232cdf-9323-42fd-ade2-1d097af3e4de"));
                        break;
                    case 135:
                        DataMigration.addO365BackupIdsInSystemParams();
                        break;
                    case 136:
                        DataMigration.removeDuplicateSystemParams();
                        break;
                    case 137:
                        DataMigration.resetFreeEditionADBackupScheduler();
						break;
					default:
                        break;
                }
                // Reached only when the step returned without throwing. A failure leaves the row
                // at Start, so the next run repeats this operation.
                updateFinishOperation(operationMaskValue);
            }
		} catch(Exception e) {
		    e.printStackTrace();
		    // Wrapping lets the error escape this method. startMigration then stops before marking
		    // the summary row Finish, while performMigration catches it.
		    throw new RuntimeException(e);
        }
	}

    //Remove the entry of data migration in product.conf file.
    private static void updateProductConf(){
        try{
            // The conf directory is taken from the server.home system property.
            String fileHome = System.getProperty("server.home")+File.separator+"conf";
            File installFile = new File(fileHome + File.separator + "product.conf");
            Properties installProp = new Properties();
            // A missing file or a missing key leaves the file untouched. Properties.store rewrites
            // the whole file from the loaded keys, so the file's own comments and key order are
            // not kept.
            if(installFile.exists()){
                installProp.load(new FileInputStream(installFile));
                if(installProp.containsKey("product.has_data_migration")) {
                    installProp.remove("product.has_data_migration");
                    installProp.store(new FileOutputStream(installFile),null);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //Fetch the data migration entry of the current build; cached after the first lookup.
    private static DataObject getDataMigrationInfo() throws Exception {
        // The first result is cached even when it is empty, so a summary row added later in the
        // same process is not seen.
        if (dataMigrationDobj == null) {
            // A build number that cannot be parsed throws NumberFormatException, which every
            // caller catches.
            Long currentVersion = Long.parseLong(GeneralUtil.getBuildProperty("product.build_number"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDataMigrationInfo", "CURRENT_VERSION"),currentVersion,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),MigrationConstants.DataMigration.value,QueryConstants.EQUAL));
            dataMigrationDobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
        }
        return dataMigrationDobj;
    }

    /**
     * Each per-operation row is identified by previous version, current version and operation
     * type. The summary row uses the DataMigration value as its type.
     */
    private static Criteria getOperationCriteria(Long operationId){
        Criteria criteria = new Criteria(Column.getColumn("RMPDataMigrationInfo", "PREVIOUS_VERSION"),oldVersion,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "CURRENT_VERSION"),currVersion,QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),operationId,QueryConstants.EQUAL));
		return criteria;
    }

    /**
     * Always adds a new row. performDataMigration calls this only when checkIfToDoOperation found
     * no row, which keeps one row per key.
     */
    protected  static void insertStartOperation(Long operationId) throws Exception{
        Row row = new Row("RMPDataMigrationInfo");
        row.set("PREVIOUS_VERSION",oldVersion);
        row.set("CURRENT_VERSION",currVersion);
        row.set("OPERATION_TYPE",operationId);
        row.set("OPERATION_STATUS",MigrationConstants.Start.id);
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        dObj.addRow(row);
        CommonUtil.getPersistence().add(dObj);
    }

    protected static void updateFinishOperation(Long operationId) throws Exception{
        Criteria criteria = getOperationCriteria(operationId);
        DataObject dobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
        // Relies on a row for this key existing already, created by insertStartOperation in this
        // run or an earlier one.
        Row row = dobj.getFirstRow("RMPDataMigrationInfo");
        row.set("OPERATION_STATUS",MigrationConstants.Finish.id);
        dobj.updateRow(row);
        CommonUtil.getPersistence().update(dobj);
        logger.log(Level.INFO , "PatchManager.updateFinishOperation() Finished operation id : "+operationId);
    }

    /**
     * Returns the OPERATION_STATUS of the matching row, or NotInserted when no row exists for this
     * operation and version pair.
     */
    public static int checkIfToDoOperation(Long operationId) throws Exception{
        Criteria criteria = getOperationCriteria(operationId);
        DataObject dobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
        int toDo = MigrationConstants.NotInserted.id;
		if(!dobj.isEmpty()) {
			Row row = dobj.getFirstRow("RMPDataMigrationInfo");
            toDo = (Integer) row.get("OPERATION_STATUS");
        }
        return toDo;
    }
    
    /**
     * Lets other package or subclass code run an ad hoc batch through the same skip, Start and
     * Finish bookkeeping. Unlike startMigration, it catches the wrapped failure, so its caller
     * continues normally.
     */
    protected static void performMigration(JSONArray operations) {
        try {
            JSONObject migOperation = new JSONObject();
            migOperation.put("OPERATIONS", operations);
            performDataMigration(migOperation);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
