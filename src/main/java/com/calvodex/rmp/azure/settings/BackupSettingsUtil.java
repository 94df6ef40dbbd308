/*
 * Static helpers that keep a tenant's Azure backup configuration in the AzureBackupSettings and
 * AzureTenantConfiguration tables and read its operation history from AzureOperations. Creating
 * default settings also pins the tenant's three Elasticsearch indexes to the localhost node's
 * repository through a routing-allocation template. A repository change repeats that routing on a
 * background thread, first for the live indexes and then for the template, and stores the new
 * REPOSITORY_ID only after shards settle or the move is accepted. Enable and disable paths pair
 * scheduler pause or resume with the IS_ENABLED flag. Most methods catch exceptions, log them and
 * return a fallback such as false, -1, null or an empty array.
 */
package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryMapper.Modules;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RESTORE_HISTORY;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Everything shared between calls lives in the persistence tables, the
 * Elasticsearch cluster and the repository mappers' registered operations.
 */
public class BackupSettingsUtil {
	
	/**
	 * Builds one AzureBackupSettings row for the tenant and adds it only after the routing
	 * template has been updated. Both frequencies are 3, timings are empty, masks are 0, the
	 * tenant is enabled and the first sync is due now. Any exception along the way is logged and
	 * no row is stored. The method always returns null, so callers can't tell success from
	 * failure.
	 */
	public static String saveDefaultBackupSettings(Long domainId) { 
		try {
			// Blocks until Elasticsearch has started, because the repository lookup and the
			// template update both talk to the cluster.
			ESUtil.waitForElasticsearchToGetStarted();
			DataObject object = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("AzureBackupSettings");
			row.set("TENANT_ID",domainId);
			// isScheduleConfigured reads an INCREMENTAL_BACKUP_FREQUENCY of 3 as not yet
			// configured, so a fresh row counts as unscheduled.
			row.set("INCREMENTAL_BACKUP_FREQUENCY", 3);
			row.set("FULL_BACKUP_FREQUENCY", 3);
			row.set("INCREMENTAL_TIMINGS", "");
			row.set("WEEKLY_INCREMENTAL_MASK", 0);
			row.set("FULL_TIMINGS", "");
			row.set("WEEKLY_FULL_MASK", 0);
			row.set("NEXT_SYNC_TIME", DateUtil.DateToTimestamp(Calendar.getInstance().getTime()));
			row.set("EXCLUDE_DYNAMIC_GROUP_MEMBER", false);
			row.set("IS_ENABLED", true);
			// The backup repository is the one on the localhost node. getLong throws if
			// REPOSITORY_ID is absent, and the catch below then skips saving.
			long backupRepoId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");	
			row.set("REPOSITORY_ID",backupRepoId);
			// Only the first data-path entry of that repository is used. An empty array makes
			// getJSONObject(0) throw, and nothing is saved.
			JSONObject dataPaths = OnPremStorageUtil.getDataPathsDetails(backupRepoId).getJSONObject(0);
			// ARCHIVE_REPOSITORY_ID is the REPOSITORY_ID taken from that data-path entry, which
			// can differ from the backup repository above.
			row.set("ARCHIVE_REPOSITORY_ID",dataPaths.get("REPOSITORY_ID"));
			// Runs before the row is added. A thrown JSONException stops the save, but a false
			// result is not checked, so the row is still stored when the template status is not
			// Success.
			BackupSettingsUtil.updateRoutingAllocationTemplate(domainId, backupRepoId);
			object.addRow(row);
	        if (!object.isEmpty()) {
	        	CommonUtil.getPersistence().add(object);
	        }
		}
		catch(Exception e) {
			LogWriter.azure.severe("Exception in BackupSettingsUtil.saveDefaultBackupSettings()  ex :" + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Sets IS_BACKUP_CONFIGURED to true on the tenant's AzureTenantConfiguration row. Unlike most
	 * methods here, it lets persistence exceptions reach the caller. If no row matches the tenant,
	 * the update changes nothing.
	 */
	public static void setBackUpConfigured(Long domainId) throws Exception{
		UpdateQuery query = new UpdateQueryImpl("AzureTenantConfiguration");
		Criteria criteria = new Criteria(
				Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), domainId,
				QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.setUpdateColumn("IS_BACKUP_CONFIGURED", true);
		
		CommonUtil.getPersistence().update(query);
	}
	
	/**
	 * Reads through the cached persistence. A missing tenant row, a null column or any query
	 * failure is logged and yields false, so false can mean either "not configured" or "could not
	 * read".
	 */
	public static boolean isBackupConfigured(Long domainId){
		boolean isConfigured = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			Criteria criteria = new Criteria(
					Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), domainId,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			Row row = dataObj.getFirstRow("AzureTenantConfiguration");
			
			// Unboxing a null IS_BACKUP_CONFIGURED throws, and the catch leaves the result false.
			isConfigured = (Boolean)row.get("IS_BACKUP_CONFIGURED");
			
		}catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.isBackupConfigured() " + LogWriter.getStackTrace(e));
		}
		return isConfigured;
	}
	
	/**
	 * Validates a repository switch synchronously and then moves the tenant's indexes on a new
	 * thread. The response is returned before the move finishes. errorCode is 2 when the move has
	 * started or when both ids are equal, -5 when either repository is busy, -6 when either node
	 * fails to refresh, and absent (empty object) when an exception escapes. The audit entry is
	 * updated only when repoObject is non-null and its AUDIT_ID is not -1.
	 */
	public static JSONObject updateRepository(final Long domainId,final Long oldRepositoryId,final Long newRepositoryId,final boolean isInterrupted,final JSONObject repoObject) {
		JSONObject response = new JSONObject();
		try{
			// Equal ids skip every step and fall through to errorCode 2. A null id makes compareTo
			// throw, which the outer catch turns into an empty response.
			if (oldRepositoryId.compareTo(newRepositoryId) != 0) {
				final RepositoryMapper srcRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(oldRepositoryId);
				final RepositoryMapper targetRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(newRepositoryId);
				
				// For safety, disabling changing of node in case of ongoing activity with that domain
				if (srcRepositoryMapper.isNodeInUse(Modules.AZURE_BACKUP, domainId) || srcRepositoryMapper.isNodeInUse(Modules.AZURE_RESTORE, domainId)
						|| srcRepositoryMapper.isNodeInUse(Modules.NODE_OPERATIONS) || targetRepositoryMapper.isNodeInUse(Modules.NODE_MANAGER)) {
					// The source must be free of this tenant's backup and restore and of node
					// operations, and the target must not be busy with NODE_MANAGER. Otherwise the
					// request is refused before any shard moves.
					LogWriter.general.log(Level.INFO, "Already backup or restore operation running in the domain");
					// getLong throws if AUDIT_ID is missing, which lands in the outer catch and
					// returns an empty response instead of -5.
					if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1L)) != 0){
						RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
					}
					response.put("errorCode",-5);
					return response;
				}
				// The repository map is keyed by the repository id as a string. getJSONObject
				// throws if either id is not present.
				JSONObject esRepositories = ESClusterDetails.getESRepositories(true, false);
				final JSONObject oldRepositoryDetails = esRepositories.getJSONObject(oldRepositoryId.toString());
				final JSONObject changeRepositoryDetails = esRepositories.getJSONObject(newRepositoryId.toString());
		
				// Each repository's node is refreshed. Only the first status entry is checked, and
				// its STATUS_MSG must equal rmp.admin.dm.node_successful, ignoring case.
				JSONArray oldRepoStats = ESClusterDetails.refreshNode(oldRepositoryDetails, false);
				JSONArray changeRepoStats = ESClusterDetails.refreshNode(changeRepositoryDetails, false);
		
				// An empty stats array counts as a failed connection, the same as a non-successful
				// first status, for either repository.
				if (oldRepoStats.length() == 0 || 
						((oldRepoStats.length() > 0) && !oldRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) || 
						changeRepoStats.length() == 0 || 
							((changeRepoStats.length() > 0) && !changeRepoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
					LogWriter.general.log(Level.INFO, "Connecting to repository failed");
					if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1L)) != 0){
						RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
					}
					response.put("errorCode",-6);
					return response;
				}
		
				// Shard placement is waited on only when the old repository is not marked deleted.
				// The same flag governs both the move and any revert.
				final boolean waitForShardStatus = !oldRepositoryDetails.getBoolean("IS_DELETED");
				final String oldNode = oldRepositoryDetails.getString("NODE_NAME");
				final String changeNode = changeRepositoryDetails.getString("NODE_NAME");
				// Runs detached and is never joined, so callers must poll the migration record or
				// the audit entry to learn the outcome. Every value it captures is final.
				Thread thread = new Thread() {
					public void run() {
						try {
							// The migration record is created first so that its id can later be
							// marked as succeeded or failed.
							Long migrationId = ESRepositoryMigration.addRepositoryMigration(Modules.AZURE_REPOSITORY_CHANGE.moduleId, domainId, oldRepositoryId, newRepositoryId);
							// Registers both repositories as busy with AZURE_REPOSITORY_CHANGE.
							// The finally block below removes both registrations on every path out
							// of run().
							srcRepositoryMapper.registerOperation(domainId, Modules.AZURE_REPOSITORY_CHANGE);
							targetRepositoryMapper.registerOperation(domainId, Modules.AZURE_REPOSITORY_CHANGE);
							JSONObject routingSetting = new JSONObject();
							// Routing include is set to the target node's name.
							// updateRoutingAllocationSetting reads the node to verify from this
							// same key.
							routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude,changeNode);
							boolean allocationStatus = BackupSettingsUtil.updateRoutingAllocationSetting(domainId,routingSetting,waitForShardStatus);
							// A shutdown during the move ends the thread early: the audit entry is
							// marked failed, but the migration status is not cleared.
							if (ESUtil.isShutdownHookCalled()) {
								if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1L)) != 0){
									RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
								}
								return;
							}
							// Only a failed move on a call that is not interrupted is reverted. A
							// failed move with isInterrupted set takes the else branch, so the new
							// repository id is stored and the migration is marked successful.
							if(!allocationStatus && !isInterrupted) {
								// The same JSON object is reused, pointing back at the old node.
								// The revert's outcome is only logged, and the audit and migration
								// are marked failed whether or not it succeeded.
								routingSetting.put(UpdateDynamicSettings.indexRoutingAllocationInclude,oldNode);
								LogWriter.elasticsearch.info("Reverting repository change status : " +BackupSettingsUtil.updateRoutingAllocationSetting(domainId, routingSetting, waitForShardStatus));
								if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1L)) != 0){
									RMPAuditHandler.updateAuditEntryForRepository(repoObject, false);
								}
								ESRepositoryMigration.updateFailedStatus(migrationId);
							}
							else {
								// Only REPOSITORY_ID is rewritten. ARCHIVE_REPOSITORY_ID keeps its
								// earlier value.
								Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings","TENANT_ID"), domainId, QueryConstants.EQUAL);
								Persistence per = CommonUtil.getPersistence();
								UpdateQuery query = new UpdateQueryImpl("AzureBackupSettings");
								query.setCriteria(criteria);
								query.setUpdateColumn("REPOSITORY_ID", newRepositoryId);
								per.update(query);
								if (repoObject != null && Long.valueOf(repoObject.getLong("AUDIT_ID")).compareTo(Long.valueOf(-1L)) != 0){
									RMPAuditHandler.updateAuditEntryForRepository(repoObject, true);
								}
								ESRepositoryMigration.updateSuccessStatus(migrationId);
							}
							
						}
						catch(Exception e) {
							// Exceptions inside the thread are only printed, so the caller, which
							// already has errorCode 2, is not told about them.
							e.printStackTrace();
						}
						finally {
							// Both repositories stay registered as busy with
							// AZURE_REPOSITORY_CHANGE until here.
							try {
								srcRepositoryMapper.removeOperation(domainId, Modules.AZURE_REPOSITORY_CHANGE);
								targetRepositoryMapper.removeOperation(domainId, Modules.AZURE_REPOSITORY_CHANGE);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				thread.start();
				
			}
			// Reached both after the thread starts and when the ids are equal, so 2 means
			// "accepted", not "completed".
			response.put("errorCode", 2);
		}catch(Exception e){
			e.printStackTrace();
			LogWriter.general.severe("Error updateRepository " + LogWriter.getStackTrace(e));
		}
		return response;
	}

	/**
	 * Routes future indexes for the tenant to the node that hosts the given repository, by writing
	 * the routing include to a template covering the tenant's three index names. For tenant 42 the
	 * template is named routing_allocation_azure_42. Returns true only when the response Status
	 * equals Success, ignoring case. A repository without NODE_NAME throws JSONException to the
	 * caller.
	 */
	public static boolean updateRoutingAllocationTemplate(Long tenantId, Long repositoryId) throws JSONException {
		String templateName = "routing_allocation_azure_"+tenantId;
		JSONObject node = ESNodeDetails.getRepositoryDetails(repositoryId);
		String nodeName = node.getString("NODE_NAME");
		JSONArray indexes = new JSONArray();
		indexes.put(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
		indexes.put(AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId));
		indexes.put(AZURE_RESTORE_HISTORY.getIndexName(tenantId));
		JSONObject status = UpdateDynamicSettings.updateSettings(templateName,UpdateDynamicSettings.indexRoutingAllocationInclude,nodeName,indexes);
		return status.getString("Status").equalsIgnoreCase("Success") ? true : false;
	}
	
	/**
	 * Applies the routing setting to each of the tenant's three live indexes in a fixed order, and
	 * then to the tenant template so that indexes created later follow the same node. Returns
	 * false at the first step whose Status is not Success, or on any exception, which makes
	 * updateRepository revert. When waitForShardStatus is set, the result comes from waiting until
	 * the counted shards sit on the target node. Otherwise it is true as soon as all four updates
	 * succeed.
	 */
	public static boolean updateRoutingAllocationSetting(Long tenantId,JSONObject routingSetting,boolean waitForShardStatus) {
		try {		
			JSONArray indexes = new JSONArray();
			JSONObject routingResponse = new JSONObject();
			// The node to verify comes from the same include key the caller set, and getString
			// throws here if that key is missing, giving false.
			String nodeToVerify = routingSetting.getString(UpdateDynamicSettings.indexRoutingAllocationInclude);
			int shardsToVerify=0;
			String patternsToVerify="";
			
			routingResponse = UpdateDynamicSettings.updateSettings(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId),routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			// Status is compared ignoring case but Message must be exactly Success. An index whose
			// update succeeds with another Message is neither counted nor waited on. Example: if
			// only the object and restore-history indexes report Message Success, with 5 and 1
			// shards, shardsToVerify is 6 and patternsToVerify is "objIndex,restoreIndex,".
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify += ESNodeDetails.getShardCountFromPattern(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId)).intValue();
				patternsToVerify += AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId)+",";
			}
			
			routingResponse = UpdateDynamicSettings.updateSettings(AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId),routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify += ESNodeDetails.getShardCountFromPattern(AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId)).intValue();
				patternsToVerify += AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId)+",";
			}
			
			routingResponse = UpdateDynamicSettings.updateSettings(AZURE_RESTORE_HISTORY.getIndexName(tenantId),routingSetting);
			if(!routingResponse.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			if(routingResponse.getString("Message").equals("Success")){
				shardsToVerify += ESNodeDetails.getShardCountFromPattern(AZURE_RESTORE_HISTORY.getIndexName(tenantId)).intValue();
				patternsToVerify += AZURE_RESTORE_HISTORY.getIndexName(tenantId)+",";
			}
			
			// Must match the template name built by updateRoutingAllocationTemplate, so that both
			// methods write the same template.
			String templateName = "routing_allocation_azure_"+tenantId;
			indexes.put(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
			indexes.put(AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId));
			indexes.put(AZURE_RESTORE_HISTORY.getIndexName(tenantId));
			
			// Runs after the live indexes are updated. If it fails, indexes already rerouted keep
			// pointing at the new node even though false is returned.
			JSONObject status = UpdateDynamicSettings.updateSettings(templateName,routingSetting,indexes);
			if(!status.getString("Status").equalsIgnoreCase("Success")){
				return false;
			}
			if (waitForShardStatus) {
				LogWriter.elasticsearch.log(Level.INFO, "Shards to verify :"+nodeToVerify+" = " + shardsToVerify);
				// Empty when no index reported Message Success, so there is nothing to wait for.
				if (patternsToVerify.isEmpty()) {
					// No shards were moved, nothing to wait for
					return true;
				}
				// Drops the trailing comma left by the appends above, turning "a,b," into "a,b"
				// for the wait call.
				patternsToVerify = patternsToVerify.substring(0, patternsToVerify.length() - 1);
				return ESClusterUtil.waitforShardStatus(shardsToVerify,patternsToVerify,nodeToVerify);
			}
			else {
				return true;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Polls PatchManager's data-migration flag once a second and returns only when it reads false
	 * or throws. There is no timeout, so a flag that stays true keeps the caller blocked
	 * indefinitely.
	 */
	public static void waitForDataMigration() {
		LogWriter.azure.info("API called : O365BackupUtil.waitForDataMigration");
		try{
			while (PatchManager.getDataMigrationStatus()) {
		        try {
		            // An interrupt during sleep is logged and polling continues. The thread's
		            // interrupt status is not restored.
		            Thread.sleep(1000);
		        } catch (InterruptedException e) {
		            LogWriter.azure.severe("Thread interrupted: Waiting for data migration to complete" + LogWriter.getStackTrace(e));
		        }
		    }
		} catch (Exception e) {
			LogWriter.azure.severe("Exception in BackupSettingsUtil.waitForDataMigration() " +LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Counts RUNNING rows in AzureOperations, either for one tenant or for all tenants when
	 * accountId is -1. RESTORE and ROLLBACK rows count as restores and every other type counts as
	 * a backup. Example: running FULL_BACKUP, RESTORE and INCREMENTAL_BACKUP rows give
	 * BACKUP_COUNT 2 and RESTORE_COUNT 1. Returns null on any failure.
	 */
	public static JSONObject getActiveOperationsCount(Long accountId){
		try{
			JSONObject returnObject = new JSONObject();
			int activeBackupsCount = 0;
			int activeRestoresCount = 0;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "TENANT_ID"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "STATUS"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_TYPE"));
			
			Criteria runningCrit = new Criteria(
					Column.getColumn("AzureOperations", "STATUS"),
					AzureConstants.AzureOperationStatus.RUNNING.ordinal(),QueryConstants.EQUAL);
			
			// accountId is unboxed for this comparison, so a null id throws and the method returns
			// null.
			if(accountId != -1){
				runningCrit = runningCrit.and(new Criteria(
						Column.getColumn("AzureOperations", "TENANT_ID"),
						accountId,QueryConstants.EQUAL));
			}
			
			query.setCriteria(runningCrit);
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			Iterator rowCounter = dObj.getRows("AzureOperations");
			while(rowCounter.hasNext()){
				Row row = (Row) rowCounter.next();
				// The cast unboxes the column value as an Integer and throws if it is null or of
				// another type.
				int opType = (int) row.get("OPERATION_TYPE");
				if(opType == AzureConstants.AzureOperationType.RESTORE.ordinal() || opType == AzureConstants.AzureOperationType.ROLLBACK.ordinal()){
					activeRestoresCount++;
				}
				else {
					activeBackupsCount++;
				}
			}
			
			returnObject.put("BACKUP_COUNT", activeBackupsCount);
			returnObject.put("RESTORE_COUNT", activeRestoresCount);
			
			return returnObject;
			
		}
		catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.getActiveOperationsCount() " + LogWriter.getStackTrace(e));
		}
		return null;
	}


	/**
	 * Returns the earliest next run time across all of the tenant's backup schedules, for example
	 * 1500 from next times of 1700 and 1500. Returns -1 when the tenant has no schedules or when
	 * anything fails, including a null next time, which makes the sort throw.
	 */
	public static long nextBackupSchedule(long domainId) {
		try {
			ArrayList<Long> nextBackupSchedules = new ArrayList();
			for (Long scheduleId : getScheduleIdsForDomain(domainId)) {
				Long nextBackupSchedule = ScheduleManager.nextScheduledTime(scheduleId);
				nextBackupSchedules.add(nextBackupSchedule);
			}
			// Ascending sort, so index 0 holds the soonest run.
			Collections.sort(nextBackupSchedules);
			if (nextBackupSchedules.size() > 0) {
				return nextBackupSchedules.get(0).longValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.azure.severe("Exception in BackupSettingsUtil.nextBackupSchedule(): " + LogWriter.getStackTrace(e));
		}
		return -1L;
	}

	/**
	 * Collects SCHEDULER_ID from every AzureBackupSchedules row of the tenant, reading through
	 * DataAccess directly rather than the cached persistence. On an exception it returns the ids
	 * gathered so far, which may be an empty list.
	 */
	public static ArrayList<Long> getScheduleIdsForDomain(long domainId) {
		ArrayList<Long> scheduleIds = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureBackupSchedules"));
			Criteria criteria = new Criteria(Column.getColumn("AzureBackupSchedules", "TENANT_ID"),
					Long.valueOf(domainId), QueryConstants.EQUAL);

			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AzureBackupSchedules", "*"));
			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {

				Iterator iterator = dataObject.getRows("AzureBackupSchedules");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// Assumes a non-null Long column. A null value throws and ends the collection
					// early.
					long scheduleId = ((Long) row.get("SCHEDULER_ID")).longValue();
					scheduleIds.add(Long.valueOf(scheduleId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.azure.severe("Exception in BackupSettingsUtil.getScheduleIdsForDomain() : " +  LogWriter.getStackTrace(e));
		}
		return scheduleIds;
	}
	
	/**
	 * Looks only at the tenant's FULL_BACKUP row with the highest OPERATION_ID, treating it as the
	 * latest, and returns true when its STATUS is FAILED. Returns false when there are no full
	 * backups or when the read fails.
	 */
	public static boolean isLastFullBackupFailed(Long tenantId){
		boolean res = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
			
			Criteria criteria = new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), tenantId,QueryConstants.EQUAL);

			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),QueryConstants.EQUAL ));
			query.setCriteria(criteria);
			// Descending order puts the highest OPERATION_ID first, and only that first row is
			// inspected.
			query.addSortColumn(new SortColumn("AzureOperations","OPERATION_ID",false));
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			
			Iterator azureOperationsIterator = dataObj.getRows("AzureOperations");
            if(azureOperationsIterator.hasNext()){
                Row customRow = (Row) azureOperationsIterator.next();
                int lastFullBackupOperationStatus =  (int) customRow.get("STATUS");
                if(lastFullBackupOperationStatus == AzureConstants.AzureOperationStatus.FAILED.ordinal()){
                	res = true;
                }
            }

		}catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.isLastFullBackupFailed() " + LogWriter.getStackTrace(e));
		}
		return res;
	}
	
	/**
	 * Same check as isLastFullBackupFailed, but for INIT_BACKUP rows: true only when the
	 * highest-numbered initial backup has STATUS FAILED.
	 */
	public static boolean isInitBackupFailed(Long tenantId){
		boolean res = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
			
			Criteria criteria = new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), tenantId,QueryConstants.EQUAL);

			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),QueryConstants.EQUAL ));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn("AzureOperations","OPERATION_ID",false));
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			
			Iterator azureOperationsIterator = dataObj.getRows("AzureOperations");
            if(azureOperationsIterator.hasNext()){
                Row customRow = (Row) azureOperationsIterator.next();
                int initBackupOperationStatus =  (int) customRow.get("STATUS");
                if(initBackupOperationStatus == AzureConstants.AzureOperationStatus.FAILED.ordinal()){
                	res = true;
                }
            }

		}catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.isInitBackupFailed() " + LogWriter.getStackTrace(e));
		}
		return res;
	}
	
	/**
	 * Returns true when the tenant has at least one INIT, FULL or INCREMENTAL backup row whose
	 * status is not DELETED_IN_RETENTION. A failed or running backup also counts. The sort has no
	 * effect on the result, and read failures give false.
	 */
	public static boolean isInitBackupTriggerd(Long tenantId){
		boolean res = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
			
			Criteria criteria = new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), tenantId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(),QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),
					new int[] { 	
						AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),
						AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),
						AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()},QueryConstants.IN));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn("AzureOperations","OPERATION_ID",false));
			
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			
			if(!dataObj.isEmpty() && dataObj.size("AzureOperations")>0) {
                res = true;
            }

		}catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.isInitBackupTriggerd() " + LogWriter.getStackTrace(e));
		}
		return res;
	}
	
	/**
	 * Builds chart points from the tenant's finished operations with OBJECT_COUNT above zero, read
	 * from params ACCOUNT_ID, OPERATION_TYPE, IS_DATE_RANGE and either FROM and TO or the paging
	 * row numbers. Missing keys, a bad date or a query failure are thrown to the caller. Rows come
	 * back in ascending OPERATION_ID order under BACKUP_LIST.
	 */
	public static JSONObject prepareOperationChartData(JSONObject params) throws Exception {

		Long tenantId = params.getLong("ACCOUNT_ID");
		int operationType = params.getInt("OPERATION_TYPE");
		boolean isDateRange = params.getBoolean("IS_DATE_RANGE");


		JSONObject result = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
		query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), tenantId,QueryConstants.EQUAL);
		// Drops retention-deleted rows, in-flight rows and the rollback pre-backup states, so only
		// settled restores, rollbacks and backups are charted.
		criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),
			new int[]{
			AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(),
			AzureConstants.AzureOperationStatus.RUNNING.ordinal(),
			AzureConstants.AzureOperationStatus.QUEUED.ordinal(),
			AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(),
			AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(),
			AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK.ordinal()
			},QueryConstants.NOT_IN));
			criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OBJECT_COUNT"), 0, QueryConstants.GREATER_THAN));
			if(isDateRange){
				String fromDateString = params.get("FROM").toString();
				String toDateString = params.get("TO").toString();
				String timeZone = DateTimeUtil.getTimeZone();
				TimeZone timeZoneInfo = TimeZone.getTimeZone(timeZone);
				// The date strings are parsed as midnight in the JVM's zone and then shifted back
				// by the product zone's raw offset. Example: with the JVM on UTC and a zone of raw
				// offset +5:30, FROM moves to 18:30 UTC of the previous day, which is midnight in
				// that zone. The raw offset ignores daylight saving. Both bounds are midnights, so
				// with LESS_EQUAL an operation started later on the TO day falls outside the
				// range.
				int offset = timeZoneInfo.getRawOffset();
				offset = -offset;
			    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			    Date fromDate = dateFormat.parse(fromDateString);
			    Date toDate = dateFormat.parse(toDateString);
			    fromDate = new Date(fromDate.getTime()+offset);
			    toDate = new Date(toDate.getTime()+offset);
			    criteria = criteria.and(new Criteria(
								Column.getColumn("AzureOperations", "START_TIME"),
								 fromDate,QueryConstants.GREATER_EQUAL));
			    criteria = criteria.and(new Criteria(
								Column.getColumn("AzureOperations", "START_TIME"),
								 toDate,QueryConstants.LESS_EQUAL));
			}
			
			// Type 0 selects all three backup kinds, type 1 selects restores and rollbacks, and
			// any other value adds no type filter.
			if (operationType == 0) {
				Criteria typeCriteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
						AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),
						QueryConstants.EQUAL);
				typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
						AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(),
						QueryConstants.EQUAL));
				typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
						AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),
						QueryConstants.EQUAL));
				criteria = criteria.and(typeCriteria);
			}
			else if(operationType == 1){
				Criteria typeCriteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
						AzureConstants.AzureOperationType.RESTORE.ordinal(),
						QueryConstants.EQUAL);
				typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
						AzureConstants.AzureOperationType.ROLLBACK.ordinal(),
						QueryConstants.EQUAL));
				criteria = criteria.and(typeCriteria);
			}
			query.setCriteria(criteria);

			if (!isDateRange) {
			// Paging bounds from the request apply only without a date range. A date-range request
			// uses Range(1,-1) in their place.
			query.setRange(new Range(params.getInt("STARTING_ROW_NUMBER"),params.getInt("ENDING_ROW_NUMBER")));
			}
			else {
			query.setRange(new Range(1,-1));
			}
			query.addSortColumn(new SortColumn(Column.getColumn("AzureOperations",
			"OPERATION_ID"), true));
	
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("AzureOperations");
			List<JSONObject> backupList = new LinkedList();
			while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject backupDetails = new JSONObject();
			backupDetails.put("BACKUP_TIME", DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
			// With type 0 only INCREMENTAL_BACKUP is labelled Incremental, so INIT_BACKUP and
			// FULL_BACKUP rows are both labelled Full backup. With any other type value, every row
			// that is not RESTORE is labelled Rollback.
			if (operationType == 0) {
			if (((int) row.get("OPERATION_TYPE")) == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()) {
			backupDetails.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
			backupDetails.put("OPERATION_TYPE", "Incremental backup");
			} else {
			backupDetails.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
			backupDetails.put("OPERATION_TYPE", "Full backup");
			}
			}
			else {
			if(((int) row.get("OPERATION_TYPE")) == AzureConstants.AzureOperationType.RESTORE.ordinal()){
				backupDetails.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
				backupDetails.put("OPERATION_TYPE", "Restore");
			}
			else{
				backupDetails.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
				backupDetails.put("OPERATION_TYPE", "Rollback");
			}
			
			}
			backupList.add(backupDetails);
		
		}
		result.put("BACKUP_LIST", JSONArrayUtil.arrayToJsonArray(backupList.toArray(new JSONObject[0])));
		
		return result;
	}

	/**
	 * Lists the tenant's operations for a table view, using the same params and date handling as
	 * prepareOperationChartData. It excludes only DELETED_IN_RETENTION and RUNNING rows and rows
	 * with zero objects, so queued and rollback-state rows can appear. Each row's fields are
	 * copied as stored, except START_TIME, which is formatted by DateTimeUtil. Exceptions
	 * propagate.
	 */
	public static JSONObject prepareOperationList(JSONObject params) throws Exception {
		JSONObject result = new JSONObject();
		Long tenantId = params.getLong("ACCOUNT_ID");
		int operationType = params.getInt("OPERATION_TYPE");
		boolean isDateRange = params.getBoolean("IS_DATE_RANGE");
 		SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
		query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AzureOperations",
				"OPERATION_ID"), true));
		Criteria criteria = new Criteria(Column.getColumn("AzureOperations",
				"TENANT_ID"), tenantId,
				QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations",
				"STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(),
				QueryConstants.NOT_EQUAL));

		criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations",
				"STATUS"), AzureConstants.AzureOperationStatus.RUNNING.ordinal(),
				QueryConstants.NOT_EQUAL));

		criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"), 0, QueryConstants.GREATER_THAN));
		if(isDateRange){
			String fromDateString = params.get("FROM").toString();
			String toDateString = params.get("TO").toString();
			String timeZone = DateTimeUtil.getTimeZone();
			TimeZone timeZoneInfo = TimeZone.getTimeZone(timeZone);
			// Same offset shift as the chart query: the raw offset is negated and added to the
			// parsed midnight.
			int offset = timeZoneInfo.getRawOffset();
			offset = -offset;
		    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		    Date fromDate = dateFormat.parse(fromDateString);
		    Date toDate = dateFormat.parse(toDateString);
		    fromDate = new Date(fromDate.getTime()+offset);
		    toDate = new Date(toDate.getTime()+offset);
		    criteria = criteria.and(new Criteria(
							Column.getColumn("AzureOperations", "START_TIME"),
							 fromDate,QueryConstants.GREATER_EQUAL));
		    criteria = criteria.and(new Criteria(
							Column.getColumn("AzureOperations", "START_TIME"),
							 toDate,QueryConstants.LESS_EQUAL));
		}

		if (operationType == 0) {
			Criteria typeCriteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),
					QueryConstants.EQUAL);

			typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(),
					QueryConstants.EQUAL));

			typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(),
					QueryConstants.EQUAL));

			criteria = criteria.and(typeCriteria);
		}
		else if (operationType == 1) {
			// Type 1 here matches RESTORE only, whereas the chart includes ROLLBACK as well.
			Criteria typeCriteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),
					AzureConstants.AzureOperationType.RESTORE.ordinal(),
					QueryConstants.EQUAL);

			criteria = criteria.and(typeCriteria);
		}
		query.setCriteria(criteria);
		if (!isDateRange) {
		query.setRange(new Range(params.getInt("STARTING_ROW_NUMBER"),
			params.getInt("ENDING_ROW_NUMBER")));
		}
		else {
		query.setRange(new Range(1,-1));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator iterator = dataObject.getRows("AzureOperations");

		JSONArray jsonArray = new JSONArray();
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("START_TIME", DateTimeUtil.formatDate((Timestamp)row.get("START_TIME")));
			// BACKUP_ID carries OPERATION_ID for every row, including restores.
			jsonObject.put("BACKUP_ID", row.get("OPERATION_ID"));
			jsonObject.put("OPERATION_TYPE", row.get("OPERATION_TYPE"));
			jsonObject.put("STATUS", row.get("STATUS"));
			jsonObject.put("STATUS_MSG", row.get("STATUS_MSG"));
			jsonObject.put("INITIATOR", row.get("INITIATOR"));
			jsonObject.put("DURATION", row.get("DURATION"));
			jsonObject.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
			jsonObject.put("OPERATION_DETAILS", row.get("OPERATION_DETAILS"));

			jsonArray.put(jsonObject);
		}
		result.put("BACKUP_LIST", jsonArray);

		return result;
	}
	/**
	 * Returns false only when the Azure subscription count is not -1 and is below the number of
	 * objects in use. Example: 100 subscribed and 120 used gives false, while 100 against 100
	 * gives true. A count of -1 skips the comparison. Exceptions from either lookup propagate.
	 */
	public static Boolean isLicenseAvailable() throws Exception {
                int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.azure);
                int azureObjectsUsageCount = AzureBackupUtil.getObjectsUsage();

                if (subscriptionCount != -1 && subscriptionCount < azureObjectsUsageCount) {
                        return false;
                }
                return true;
        }

	/**
	 * Reports whether the incremental frequency has moved away from the default 3 written by
	 * saveDefaultBackupSettings. A missing row, a null value or a read failure gives false.
	 */
	public static boolean isScheduleConfigured(Long domainId){
		boolean isConfigured = false;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
			query.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));

			Criteria criteria = new Criteria(
					Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			Row row = dataObj.getFirstRow("AzureBackupSettings");
			isConfigured = (Integer)row.get("INCREMENTAL_BACKUP_FREQUENCY") != 3 ? true : false;
		}catch(Exception e){
			LogWriter.azure.severe("Exception in BackupSettingsUtil.isScheduleConfigured() " + LogWriter.getStackTrace(e));
		}
		return isConfigured;
	}

	/**
	 * Keeps backups running for only the lowest-numbered enabled tenant. Every tenant in the list
	 * has its schedulers paused or resumed and its IS_ENABLED flag rewritten, including a write of
	 * true for the first. Returns true when there was nothing to do or the loop finished, and
	 * false if any step threw, which can leave earlier tenants already changed.
	 */
	public static boolean disableAllExcept1() {
        try {
            JSONArray domainDetails = getAllTenantsDetails();
            // getEnabledTenantsCount returns -1 on failure, and that also passes this check, so a
            // failed count returns true without pausing anything.
            if(domainDetails.length()==0 || getEnabledTenantsCount()<=1){
            	return true;
            }
            for (int i = 0; i < domainDetails.length(); ++i) {
                JSONObject domainDetail = domainDetails.getJSONObject(i);
                Long domainId = domainDetail.getLong("TENANT_ID");
                boolean toPause;
                // getAllTenantsDetails returns only enabled rows in ascending TENANT_ID order, so
                // index 0 is the lowest enabled tenant id.
                if (i == 0 && domainDetail.getBoolean("IS_ENABLED")) {
                    toPause = false;
                } else {
                    toPause = true;
                }
                BackupScheduler.pauseOrResumeSchedulersAzure(domainId, toPause);
                changeTenantStatus(!toPause,domainId);
            }
            return true;
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.disableAllExceptN() " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * For every tenant that BackupSettings reports as configured, rewrites the incremental columns
     * and rebuilds both the incremental and the full-backup schedulers with fixed values. The try
     * block wraps the whole loop, so an exception for one tenant skips every tenant after it.
     */
    public static void configureSettingsforFreeEdition() {
        try {
            List<Long> domainIds = AzureBackupUtil.getAllTenantIds();
            for (final long domainId : domainIds) {
            	// Uses BackupSettings.isBackupConfigured, which is not this class's
            	// isBackupConfigured.
            	boolean isConfigured = BackupSettings.isBackupConfigured(domainId);
                if (isConfigured == true) {
                	Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId, 0);
					UpdateQuery query = (UpdateQuery) new UpdateQueryImpl("AzureBackupSettings");
					query.setCriteria(criteria);
					query.setUpdateColumn("INCREMENTAL_BACKUP_FREQUENCY", 2);
					query.setUpdateColumn("INCREMENTAL_TIMINGS", "[[\"02\",\"00\"]]");
					query.setUpdateColumn("WEEKLY_INCREMENTAL_MASK", "1");
					CommonUtil.getPersistence().update(query);
					BackupScheduler backupScheduler=new BackupScheduler(domainId,"2","[[\"02\",\"00\"]]","1","AZBackup","com.calvodex.rmp.azure.settings.IncrementalBackupTask",true);
					backupScheduler.updateSchedule();

					// The full-backup schedule changes only in the scheduler. The FULL_* columns
					// in AzureBackupSettings are not updated.
					BackupScheduler fullbackupScheduler=new BackupScheduler(domainId,"0","[[\"12\",\"00\"]]","2","AZFullbackup","com.calvodex.rmp.azure.settings.FullBackupTask",true);
					fullbackupScheduler.updateSchedule();

                }
            }
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.configureSettingsforFreeEdition() " + LogWriter.getStackTrace(e));
        }
    }
        /**
         * Counts AzureBackupSettings rows with IS_ENABLED true, read through the cached
         * persistence. Returns -1 on failure, which callers comparing with <=1 cannot tell apart
         * from "one or none".
         */
        public static int getEnabledTenantsCount() {
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
            squery.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "IS_ENABLED"), true,QueryConstants.EQUAL);
            squery.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(squery);
            return dataObj.size("AzureBackupSettings");
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.getEnabledTenantsCount() " + LogWriter.getStackTrace(e));
        }
        return -1;
    }
    /**
     * Returns TENANT_ID and IS_ENABLED only for enabled rows, sorted ascending by TENANT_ID and
     * read without the cache. On failure the array holds whatever was added before the exception.
     */
    public static JSONArray getAllTenantsDetails() {
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
            squery.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "IS_ENABLED"), true,QueryConstants.EQUAL);
            squery.setCriteria(criteria);
            squery.addSortColumn(new SortColumn("AzureBackupSettings", "TENANT_ID", true));
            DataObject dataObject = CommonUtil.getPersistence().get(squery);
            Iterator iterator = dataObject.getRows("AzureBackupSettings");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TENANT_ID", row.get("TENANT_ID"));
                jsonObject.put("IS_ENABLED", row.get("IS_ENABLED"));

                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.getEnabledTenantsCount() " + LogWriter.getStackTrace(e));
        }
        return jsonArray;
    }
    /**
     * Writes only the IS_ENABLED flag. Schedulers are left as they are, so callers that want them
     * to match must pause or resume them separately, as disableAllExcept1 does.
     */
    public static void changeTenantStatus(boolean isEnabled,long domainId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("AzureBackupSettings");
            updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
            Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.changeTenantStatus() " + LogWriter.getStackTrace(e));
        }
    }
    /**
     * True only when an enabled AzureBackupSettings row exists for the tenant. A missing row and a
     * read failure both give false.
     */
    public static boolean isTenantEnabled(long domainId) {
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
            squery.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "IS_ENABLED"), true,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(("AzureBackupSettings"), "TENANT_ID"), domainId,QueryConstants.EQUAL));
            
            squery.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(squery);
            return dataObj.size("AzureBackupSettings") > 0 ? true : false;
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.changeTenantStatus() " + LogWriter.getStackTrace(e));
        }
        return false;
    }
    /**
     * On the Free edition, returns IS_SUCCESS false and changes nothing. Otherwise it pauses the
     * schedulers when disabling, or resumes them when enabling, before writing IS_ENABLED. If
     * either step throws, the returned object has no IS_SUCCESS key at all, and a scheduler
     * failure leaves the flag unchanged.
     */
    public static JSONObject modifyTenantSettings(boolean toSet, long domainId) {
        JSONObject retVal = new JSONObject();
        try {
            if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal()) {
                retVal.put("IS_SUCCESS", false);
            } else {
            	BackupScheduler.pauseOrResumeSchedulersAzure(domainId, !toSet);

                UpdateQuery updateQuery = new UpdateQueryImpl("AzureBackupSettings");
                updateQuery.setUpdateColumn("IS_ENABLED", toSet);
                Criteria criteria = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
                retVal.put("IS_SUCCESS", true);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in BackupSettingsUtil.changeTenantStatus() " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }

}
