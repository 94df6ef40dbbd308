/*
 * One-time upgrade routines that rewrite stored settings, role mappings, repository records and
 * search indexes into the layout the rest of the code now reads. Most routines load rows through
 * the persistence layer, change them in a DataObject or with bulk update and delete queries, write
 * them back, and log any exception instead of rethrowing it, so one failed step does not stop its
 * caller. The routines that touch Elasticsearch indexes first block until the search service is
 * up. The archive migration runs on background threads and records its progress twice: in the
 * static archiveMigrationStatus and in the RMP_ARCHIVE_DATA_MIGRATION system parameter.
 * checkArchiveDataMigration reads both to decide whether to start, retry or skip. Domain-wide
 * loops iterate DOMAINDETAILS, which is captured once when the class loads.
 */
package com.calvodex.rmp.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.backup.BackedupObjectsCache;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.datamigration.MigrationRetreiver;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESDiagnostics;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.esarchive.ADBackupArchive;
import com.calvodex.rmp.esarchive.AzureBackupArchive;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.modernauth.AzureADTenantConfiguration;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryServer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.settings.AttributeHandler;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field and method is static, so all state here is shared across the whole process. No
 * routine keeps per-call state between invocations apart from archiveMigrationStatus.
 */
public class DataMigration
{
	public static final int INDEX_ABSENT = 0;
    public static final int INDEX_PRESENT_OPERATION_SUCCESSFULL = 1;
    public static final int INDEX_PRESENT_OPERATION_FAILED = 2;
    /**
     * Process-wide progress of the archive migration, held as an ordinal of DataMigrationStatus.
     * It starts at NoSharedRepo, and the migration threads set it to Running and then Finished.
     * checkArchiveDataMigration returns at once while it reads Running, so a second run cannot be
     * started in the same process. After a restart, only the persisted RMP_ARCHIVE_DATA_MIGRATION
     * value carries over.
     */
    public static int archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.NoSharedRepo.ordinal();
    public static HashMap<Long, HashMap<String, JSONObject>> allObjectsInfo = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(PatchManager.class.getName());
    /**
     * Domain properties fetched once, during class initialization. Loops over this list do not see
     * domains that are added or reconfigured later in the same process.
     * resetDefaultADBackupSchedules fetches a fresh list for exactly this reason.
     */
    public static final ArrayList<Properties> DOMAINDETAILS = RMPDomainHandler.getRMPDomainDetails();
    public static boolean objectNameInitialized = false;
    /**
     * Batch threshold used by deleteBitlockers. A delete is issued as soon as the matched count
     * goes above this value, so a full batch holds 1001 ids.
     */
    public static final Integer MAX_LOAD_COUNT = 1000;

	/**
	 * Turns each on-premises ES storage into an RMPESDataPaths row and a matching config XML
	 * entry. The path rows are collected in one DataObject and added in a single call after the
	 * loop. addConfigXML, however, is called inside the loop, so an exception part way through
	 * leaves XML entries for the earlier storages with no path rows persisted.
	 */
	public static void backupStorageChanges()
	{
		LogWriter.general.info("Starting backupStorageChanges...");
		try
		{
			JSONArray esRepositories = OnPremStorageUtil.getAllStorages(0, -1).getJSONArray("storages");
			if(esRepositories.length() > 0)
			{
				DataObject pathDObj = new WritableDataObject();
				for(int i = 0; i < esRepositories.length(); i++)
				{
					JSONObject repository = esRepositories.getJSONObject(i);
					Row pathRow = new Row("RMPESDataPaths");
					pathRow.set("NODE_ID", repository.getLong("NODE_ID"));
					pathRow.set("CAPACITY", repository.getString("REPOSITORY_CAPACITY"));
					pathRow.set("FREE_SPACE", repository.getString("REPOSITORY_FREE_SPACE"));
					pathRow.set("USAGE", repository.getLong("BACKUP_SIZE"));
					pathRow.set("IS_SERVICE_PATH", true);
					pathRow.set("DATA_PATH", repository.getString("RELATIVE_REPOSITORY_PATH"));
					pathRow.set("STATUS", "Connected");
					// generateValues fills the generated key on the unsaved row. This lets PATH_ID
					// be read below and placed in the XML entry before the row is persisted.
					DataAccess.generateValues(pathRow);
					pathDObj.addRow(pathRow);

					JSONObject xmlAttributes = new JSONObject();
					xmlAttributes.put("ID", repository.getLong("REPOSITORY_ID"));
					// ID and META_ID both take the storage's own REPOSITORY_ID here.
					// updateStorageConfig differs: it points META_ID at the local node's
					// repository instead.
					xmlAttributes.put("META_ID", repository.getLong("REPOSITORY_ID"));
					xmlAttributes.put("PATH_ID", pathRow.get("PATH_ID"));
					xmlAttributes.put("TYPE", repository.getInt("REPOSITORY_TYPE"));
					// Only SHARED repositories pass their HOST_NAME to formatCanonicalToShared;
					// every other type passes null as the host.
					xmlAttributes.put("LOCATION", RepositoryUtil.formatCanonicalToShared(repository.getString("RELATIVE_REPOSITORY_PATH"),
							repository.getInt("REPOSITORY_TYPE") == RepositoryConstants.RepositoryTypes.SHARED.repositoryType ? repository.getString("HOST_NAME") : null));
					xmlAttributes.put("ACTIVE", true);
					RepositoryUtil.addConfigXML(xmlAttributes);
				}
				// A single add for all path rows. It is only reached when the whole loop completes
				// without an exception.
				CommonUtil.getPersistence().add(pathDObj);
			}
			else
			{
				LogWriter.general.info("No ES repository entries found...");
			}
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Exception in NodeConfiguration.addDataPath()" + LogWriter.getStackTrace(ex));
		}
		LogWriter.general.info("Completed backupStorageChanges...");
	}

/**
 * Migrates role-to-action mappings for roles that hold the ADMIN action, then refreshes the tabs
 * of every role. All three tables are loaded whole, matching is done with criteria on the
 * in-memory DataObjects, and only ADSRoleVsActions is written back, in one update after the loop.
 * Every role id is collected whether or not its mappings changed, so
 * HDTRoleHandler.updateRoleVsTabs runs once for each role in ADSRoles.
 */
public static void updateRmpRoleVsTabs()
	{
		try
	   	{
			List<Long> roleIds=new ArrayList<>();
			
			DataObject adsDataObj = CommonUtil.getPersistence().get("adsactions", (Criteria) null);
			DataObject adsRoleVsActionsDobj=CommonUtil.getPersistence().get("ADSRoleVsActions", (Criteria) null);
			DataObject adsRoleDataObj = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
			Criteria toFindBackupRepositoryCriteria=new Criteria(new Column("adsactions","ACTION_NAME"), "BACKUP_REPOSITORY", QueryConstants.EQUAL);
			Criteria toFindAdministrationCriteria=new Criteria(new Column("adsactions","ACTION_NAME"), "ADMINISTRATION", QueryConstants.EQUAL);
			Criteria toFindAdminCriteria=new Criteria(new Column("adsactions","ACTION_NAME"), "ADMIN", QueryConstants.EQUAL);
			Criteria toFindVirtualProxyCriteria=new Criteria(new Column("adsactions","ACTION_NAME"), "VIRTUAL_PROXY", QueryConstants.EQUAL);
			Criteria toFindOthersCriteria=new Criteria(new Column("adsactions","ACTION_NAME"), "OTHERS", QueryConstants.EQUAL);
			
			// These four lookups expect the named actions to exist. If one is missing, getRow
			// yields null, the get call throws, and the catch logs the error and skips the whole
			// migration, tab refresh included.
			long backupRepositoryActionId=(long) adsDataObj.getRow("adsactions", toFindBackupRepositoryCriteria).get("ACTION_ID");
			long administrationActionId=(long) adsDataObj.getRow("adsactions", toFindAdministrationCriteria).get("ACTION_ID");
			long adminActionId=(long) adsDataObj.getRow("adsactions", toFindAdminCriteria).get("ACTION_ID");
			long otherActionId=(long) adsDataObj.getRow("adsactions", toFindOthersCriteria).get("ACTION_ID");

			
			Iterator adsRoleIterator = adsRoleDataObj.getRows("ADSRoles", (Criteria) null);
			while (adsRoleIterator.hasNext()) 
			{
				Row adsRoleVsActions = (Row) adsRoleIterator.next();
				long roleId = (long) adsRoleVsActions.get("ROLE_ID");
				
				Criteria toFindAdminRoleCriteria=new Criteria(new Column("ADSRoleVsActions","ROLE_ID"), roleId, QueryConstants.EQUAL);
				toFindAdminRoleCriteria = toFindAdminRoleCriteria.and(new Criteria(new Column("ADSRoleVsActions","ACTION_ID"), adminActionId, QueryConstants.EQUAL));
				// Only roles mapped to ADMIN are changed. All other roles just have their id
				// collected for the tab refresh.
				if(adsRoleVsActionsDobj.getRow("ADSRoleVsActions", toFindAdminRoleCriteria)!=null)
				{
					Row roleVsActionsWithoutAdminAction;
					// Roles that already hold a sub action of ADMIN are left unchanged
					if(!updateAdsRoleVsActions(roleId,adminActionId,adsDataObj,adsRoleVsActionsDobj))
					{
						
						long virtualproxyActionId;
						// VIRTUAL_PROXY may be absent from adsactions. In that case -1 is used as
						// its id in the lookup below.
						if(adsDataObj.getRow("adsactions", toFindVirtualProxyCriteria)!=null)
						{
							virtualproxyActionId=(long) adsDataObj.getRow("adsactions", toFindVirtualProxyCriteria).get("ACTION_ID");
						}
						else
						{
							virtualproxyActionId=-1L;
						}
					
						Criteria toFindVirtualProxyActionCriteria=new Criteria(new Column("ADSRoleVsActions","ROLE_ID"), roleId, QueryConstants.EQUAL);
						toFindVirtualProxyActionCriteria = toFindVirtualProxyActionCriteria.and(new Criteria(new Column("ADSRoleVsActions","ACTION_ID"), virtualproxyActionId, QueryConstants.EQUAL));
						// Role lacks VIRTUAL_PROXY: it gains BACKUP_REPOSITORY and ADMINISTRATION
						// mappings alongside its existing ADMIN mapping.
						if(adsRoleVsActionsDobj.getRow("ADSRoleVsActions", toFindVirtualProxyActionCriteria)==null)
						{
							
							roleVsActionsWithoutAdminAction=new Row("ADSRoleVsActions");
							roleVsActionsWithoutAdminAction.set("ROLE_ID",roleId);
							roleVsActionsWithoutAdminAction.set("ACTION_ID",backupRepositoryActionId);
							adsRoleVsActionsDobj.addRow(roleVsActionsWithoutAdminAction);
	
							
							roleVsActionsWithoutAdminAction=new Row("ADSRoleVsActions");
							roleVsActionsWithoutAdminAction.set("ROLE_ID",roleId);
							roleVsActionsWithoutAdminAction.set("ACTION_ID",administrationActionId);
							adsRoleVsActionsDobj.addRow(roleVsActionsWithoutAdminAction);
						}
						else
						{
							
							// Role holds VIRTUAL_PROXY: rows carrying this role and the ADMIN and
							// OTHERS action ids are passed to deleteRow on the loaded DataObject.
							roleVsActionsWithoutAdminAction=new Row("ADSRoleVsActions");
							roleVsActionsWithoutAdminAction.set("ROLE_ID",roleId);
							roleVsActionsWithoutAdminAction.set("ACTION_ID",adminActionId);
							adsRoleVsActionsDobj.deleteRow(roleVsActionsWithoutAdminAction);
							
							roleVsActionsWithoutAdminAction=new Row("ADSRoleVsActions");
							roleVsActionsWithoutAdminAction.set("ROLE_ID",roleId);
							roleVsActionsWithoutAdminAction.set("ACTION_ID",otherActionId);
							adsRoleVsActionsDobj.deleteRow(roleVsActionsWithoutAdminAction);
						}
					}
				}
				roleIds.add(roleId);
			}	
			// One write covers every row added and deleted above. The tab refresh runs only after
			// this call returns without an exception.
			CommonUtil.getPersistence().update(adsRoleVsActionsDobj);
	   		for(int roleIndex =0;roleIndex<roleIds.size();roleIndex++)
	   		{
	   			HDTRoleHandler.updateRoleVsTabs(roleIds.get(roleIndex));
	   		}
			
		}
	   	catch(Exception e)
	   	{
	   		LogWriter.general.severe("Exception in updateAdsRoleVsActions()"+LogWriter.getStackTrace(e));
	   	}
	}
	
	
	/**
	 * Walks each of the two display names' actions up through PARENT_ACTION_ID to a root action.
	 * Every role that holds the starting action then gains mappings to that action and to each
	 * ancestor it is missing. New rows for each display name go into a fresh DataObject with its
	 * own update, and a display name with no action row is skipped. Example: if id 30 has parent
	 * 20, whose parent 10 has none, the list is [30, 20, 10]; a role holding 30 but not 10 gains a
	 * row for 10.
	 */
	public static void updateAdsRoleVsActions()
	{
		try
	   	{
			List<String> adsActionDisplayNames = new ArrayList<>();
			adsActionDisplayNames.add("rmp.common.backup_repository");
			adsActionDisplayNames.add("rmp.common.Vproxy");
			
			DataObject adsDataObj = CommonUtil.getPersistence().get("adsactions", (Criteria) null);
			DataObject adsRoleVsActionsDobj=CommonUtil.getPersistence().get("ADSRoleVsActions", (Criteria) null);
			
			for(int actionnameindex =0;actionnameindex<adsActionDisplayNames.size();actionnameindex++){
				Criteria actionnameCriteria=new Criteria(new Column("adsactions","DISPLAY_NAME"), adsActionDisplayNames.get(actionnameindex), QueryConstants.EQUAL);
				
				Row backuprepoActionRow=adsDataObj.getRow("adsactions", actionnameCriteria);
				if(backuprepoActionRow!=null)
				{
					long LocActionID=(long)adsDataObj.getRow("adsactions", actionnameCriteria).get("ACTION_ID");
					
					// The starting id is kept here because LocActionID is overwritten as the walk
					// climbs. Roles are later selected by this original id, not by any ancestor.
					long parentBackupRepositoryActionId=LocActionID;
					List<Long> childBackupRepoActionIds=new ArrayList<>();
					// Collect the action and all its ancestors up to the top level action
					while(true)
					{
						childBackupRepoActionIds.add(LocActionID);
						
						Criteria toFindActionCriteria=new Criteria(new Column("adsactions","ACTION_ID"), LocActionID, QueryConstants.EQUAL);
						Row LocbackuprepoActionRow=adsDataObj.getRow("adsactions", toFindActionCriteria);
						if(LocbackuprepoActionRow.get("PARENT_ACTION_ID") == null)
						{
							
								Criteria toFindRoleVsAction=new Criteria(new Column("ADSRoleVsActions","ACTION_ID"), parentBackupRepositoryActionId, QueryConstants.EQUAL);
								Iterator roleIterator = adsRoleVsActionsDobj.getRows("ADSRoleVsActions", toFindRoleVsAction);
								DataObject localadsRoleVsActionsDobj =new WritableDataObject();
								while (roleIterator.hasNext()) 
								{
									Row rmpRoleVsActions = (Row) roleIterator.next();
									long roleId = (long) rmpRoleVsActions.get("ROLE_ID");
									
									Criteria toFindAdminRoleCondition=new Criteria(new Column("ADSRoleVsActions","ROLE_ID"), roleId, QueryConstants.EQUAL);
									for(int childactionidIndex=0;childactionidIndex<childBackupRepoActionIds.size();childactionidIndex++)
							   		{
										long temchildBackupRepoActionIds=childBackupRepoActionIds.get(childactionidIndex);
										
										Criteria necessaryCon=new Criteria(new Column("ADSRoleVsActions","ACTION_ID"), temchildBackupRepoActionIds, QueryConstants.EQUAL);
										necessaryCon=necessaryCon.and(toFindAdminRoleCondition);
										Row necessaryrow=adsRoleVsActionsDobj.getRow("ADSRoleVsActions", necessaryCon); 
					            		// The existence check reads the table as loaded before the
					            		// loop. Rows queued in localadsRoleVsActionsDobj,
					            		// including those queued for the first display name, are
					            		// not part of it.
					            		if(necessaryrow==null)
					            		{
					            			rmpRoleVsActions=new Row("ADSRoleVsActions");
											rmpRoleVsActions.set("ROLE_ID",roleId);
											rmpRoleVsActions.set("ACTION_ID",temchildBackupRepoActionIds);
											localadsRoleVsActionsDobj.addRow(rmpRoleVsActions);
					            		}
							   		}
									
								}	
								// Writes this action's new mappings. The DataObject is empty when
								// every role already had all of them.
								CommonUtil.getPersistence().update(localadsRoleVsActionsDobj);
								break;
						}
						else
						{
							LocActionID=(long)LocbackuprepoActionRow.get("PARENT_ACTION_ID");
						}
					}
				}
			}
			
			
	   	}
	   	catch(Exception e)
	   	{
	   		LogWriter.general.severe("Exception in updateAdsRoleVsActions()"+LogWriter.getStackTrace(e));
	   	}
	}
	
	/**
	 * Returns true as soon as the role is mapped to any action whose PARENT_ACTION_ID is
	 * adminActionId. Only direct children of the admin action are checked, not deeper descendants.
	 * Both lookups use the DataObjects passed in, so no database read happens here. An admin
	 * action with no children always yields false.
	 */
	public static boolean updateAdsRoleVsActions(long roleId,long adminActionId,DataObject adsDataObj,DataObject adsRoleVsActionsDobj) throws Exception
	{
		Criteria toFindGroupCriteria=new Criteria(new Column("adsactions","PARENT_ACTION_ID"), adminActionId, QueryConstants.EQUAL);
		Iterator groupIterator = adsDataObj.getRows("adsactions",toFindGroupCriteria);
		while (groupIterator.hasNext()) 
		{
			Row actionsRow = (Row) groupIterator.next();
			long actionId = (long) actionsRow.get("ACTION_ID");
			
			Criteria toFindUserCriteria=new Criteria(new Column("ADSRoleVsActions","ROLE_ID"), roleId, QueryConstants.EQUAL);
			toFindUserCriteria = toFindUserCriteria.and(new Criteria(new Column("ADSRoleVsActions","ACTION_ID"), actionId, QueryConstants.EQUAL));
			
			if(adsRoleVsActionsDobj.getRow("ADSRoleVsActions", toFindUserCriteria)!=null)
			{
				return true;
			}
		}	
	
		
		return false;
	}
	
	/**
	 * Rebuilds Office 365 mailbox indexes without one property each: SYNC_STATE for INDEX_TYPE 0
	 * (tree indexes) and Body for INDEX_TYPE 1 (content indexes). Any other type is skipped. The
	 * inner join of schedule BACKUP_ID to OPERATION_ID limits the work to index versions that
	 * belong to an existing backup schedule.
	 */
	public static void removeUnwantedPropertiesFromIndex()
	{
		try
		{
			LogWriter.general.info("removeUnwantedPropertiesFromIndex called...");
			// Blocks until Elasticsearch answers, since every index call below depends on it.
			ESUtil.waitForElasticsearchToGetStarted();
			
			Join backupIdMappedToOperationIdJoin = new Join("RMPO365BackupSchedule", "RMPESIndexVersions", new String[]{"BACKUP_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN);
			SelectQuery getAllRowsOfESIndexVersionsTableQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			getAllRowsOfESIndexVersionsTableQuery.addJoin(backupIdMappedToOperationIdJoin);
			getAllRowsOfESIndexVersionsTableQuery.addSelectColumn(Column.getColumn("RMPESIndexVersions","*"));
			
			DataObject getIndexVersionsDobj = CommonUtil.getPersistence().get(getAllRowsOfESIndexVersionsTableQuery);
			Iterator indexVersions = getIndexVersionsDobj.getRows("RMPESIndexVersions");
			while(indexVersions.hasNext())
			{
				Row row = (Row) indexVersions.next();
				long operationId = (long)row.get("OPERATION_ID");
				int indexType = (int)row.get("INDEX_TYPE");
				int versionId = (int)row.get("VERSION_ID");
				// New version numbers continue after VERSION_ID and advance on every pass, even
				// when the old index is absent. With VERSION_ID 2, the loop visits _0, _1 and _2
				// and pairs them with _3, _4 and _5.
				int newVersionId = versionId;

				String indexPrefix = "";
				String propertyName = "";
				if(indexType == 0)
				{
					indexPrefix = "o365mailboxtree_" + operationId;
					propertyName = "SYNC_STATE";
				}
				else if(indexType == 1)
				{
					indexPrefix = "o365mailboxcontent_" + operationId;
					propertyName = "Body";
				}
				else continue;
				
				// Reindex each version without the property and drop the old index
				for(int i=0;i<=versionId;i++)
				{
					newVersionId = newVersionId + 1;
					String newIndexName = indexPrefix + "_" + newVersionId;
					
					String oldIndexName = indexPrefix + "_" + i;
					if(ESIndexer.indexExitsWithRetry(oldIndexName))
					{
						ESIndexer.createIndexWithRetry(newIndexName, null);
						ESIndexer.refreshIndex(newIndexName);
						JSONObject reindexParams = ESDiagnostics.createJObjectForReindex(oldIndexName, newIndexName, new String[]{propertyName});
						// The old index is deleted and the stored version updated only when
						// reindexing reports success. On failure the old index stays and the new
						// index remains as created.
						if(ESDiagnostics.reindexES(reindexParams))
						{
							ESIndexer.deleteIndex(oldIndexName);
							ESIndexUtil.updateIndexVersionId(operationId, indexType);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception at removingUnwantedProperties(): " + e);
		}
	}
	
	
	public static void updateTenantName()
   	{
   		LogWriter.general.info("API Called updateTenantName()");
   		try	
   		{
   			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"));
			query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "ACCOUNT_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPO365AccountConfiguration");	
	    		while(rows.hasNext())
				{
					Row tenantRow = rows.next();
					long accId = Long.parseLong(tenantRow.get("O365_ACCOUNT_ID").toString());
					String tenantName = tenantRow.get("O365_ACCOUNT").toString();
					String accName = tenantRow.get("ACCOUNT_NAME").toString();
					
					
						// With no '@' in the name, indexOf gives -1 and substring(0) returns the
						// whole account name. That full name is then compared and, if it differs,
						// stored.
						if(!tenantName.equals(accName.substring(accName.indexOf("@")+1))) 
						{
							UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365AccountConfiguration");
						    updateQuery.setUpdateColumn("O365_ACCOUNT",accName.substring(accName.indexOf("@")+1));
						    Criteria ucriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),accId, QueryConstants.EQUAL);
							updateQuery.setCriteria(ucriteria);
							CommonUtil.getPersistence().update(updateQuery);
						}
				}
			}
   		}
   		catch(Exception e) 
   		{
   			e.printStackTrace();
   		}
   	}
	
	/**
	 * Sends number_of_shards 1 under the _all pattern, so the settings call covers every index.
	 * The template check then runs with true, the same way updateESIndexTemplate runs it.
	 */
	public static void reduceESShardCount()
	{
		try
		{
			LogWriter.general.info("reduceESShardCount called");
			ESUtil.waitForElasticsearchToGetStarted();
			UpdateDynamicSettings.updateSettings("_all", new JSONObject().put("index", new JSONObject().put("number_of_shards", 1)));
			ESTemplateIndexer.checkForUnindexedTemplates(true);
			LogWriter.elasticsearch.info("updating ES shard count to 1 completed");
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception at reduceESShardCount(): " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits for Elasticsearch, then runs the unindexed-template check with true. Exceptions are
	 * only logged and printed.
	 */
	public static void updateESIndexTemplate() {
		try {
			LogWriter.general.info("updateESIndexTemplate called...");
			ESUtil.waitForElasticsearchToGetStarted();
			ESTemplateIndexer.checkForUnindexedTemplates(true);
			LogWriter.elasticsearch.info("Templates have been updated");
		} catch (Exception e) {
			LogWriter.general.severe("Exception at updateESIndexTemplate(): " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Deduplicates RMPO365GroupLinks by copying each distinct (MAILBOX_ID, LINK_ID, LINK_TYPE)
	 * group into a copy table whose name carries the suffix temporary. It then drops the original
	 * table and renames the copy into its place. Grouping on all three columns makes each triple
	 * appear once in the query result, and pages of 1000 keep each add call bounded.
	 */
	public static void removeDuplicatesFromGroupLinksTable()
    {
		try 
		{
			// Ranges here start at 1, and each page advances by the number of rows it returned, so
			// pages start at 1, 1001, 2001 and so on.
			int startIndex = 1;
			int rowcount = 0;
			
			DBUtil.createTableCopy("RMPO365GroupLinks","temporary");
			
			// Copy the distinct rows page by page into the temporary table
			while(rowcount%1000==0)
			{
				SelectQuery getUniqueRowsOfGroupLinksTableQuery = new SelectQueryImpl(Table.getTable("RMPO365GroupLinks"));
				getUniqueRowsOfGroupLinksTableQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "MAILBOX_ID"));
				getUniqueRowsOfGroupLinksTableQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "LINK_ID"));
				getUniqueRowsOfGroupLinksTableQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "LINK_TYPE"));
				
				GroupByColumn groupByColumn1 = new GroupByColumn(Column.getColumn("RMPO365GroupLinks","MAILBOX_ID"),false);
				GroupByColumn groupByColumn2 = new GroupByColumn(Column.getColumn("RMPO365GroupLinks","LINK_ID"),false);
				GroupByColumn groupByColumn3 = new GroupByColumn(Column.getColumn("RMPO365GroupLinks","LINK_TYPE"),false);
				List<GroupByColumn> groupByColumns = new ArrayList<>();
				groupByColumns.add(groupByColumn1);
				groupByColumns.add(groupByColumn2);
				groupByColumns.add(groupByColumn3);
				getUniqueRowsOfGroupLinksTableQuery.setGroupByClause(new GroupByClause(groupByColumns));
				getUniqueRowsOfGroupLinksTableQuery.setRange(new Range(startIndex,1000));
				// Sorting on all three grouped columns gives the pages a fixed order across the
				// separate queries.
				getUniqueRowsOfGroupLinksTableQuery.addSortColumn(new SortColumn(new Column("RMPO365GroupLinks","LINK_ID"),true));
				getUniqueRowsOfGroupLinksTableQuery.addSortColumn(new SortColumn(new Column("RMPO365GroupLinks","MAILBOX_ID"),true));
				getUniqueRowsOfGroupLinksTableQuery.addSortColumn(new SortColumn(new Column("RMPO365GroupLinks","LINK_TYPE"),true));
				CVTableModel model = DBUtil.getCVTableModel(getUniqueRowsOfGroupLinksTableQuery);
			
				// The loop ends on an empty page, when startIndex passes the total group count, or
				// when a short page makes rowcount % 1000 non-zero. Example: 2500 groups give
				// pages of 1000, 1000 and 500; after the third page startIndex is 2501, which
				// exceeds 2500.
				rowcount = model.getRowCount();
				if(rowcount==0)
					break;
				DataObject newDobj = new WritableDataObject();
				for (int i=0;i<rowcount;i++) 
				{
					Row rowToBeInserted = new Row("RMPO365GroupLinkstemporary");
					rowToBeInserted.set("MAILBOX_ID",model.getValueAt(i, 0));
					rowToBeInserted.set("LINK_ID",model.getValueAt(i, 1));
					rowToBeInserted.set("LINK_TYPE",model.getValueAt(i, 2));
					newDobj.addRow(rowToBeInserted);
				}
				CommonUtil.getPersistence().add(newDobj);
				startIndex = startIndex + rowcount;
				if(startIndex > model.getTotalRecordsCount()) 
					break;
			}
			
			// The original table is dropped only after every page has been copied. An exception
			// before this point leaves both the original and the copy table in place.
			CommonUtil.getPersistence().dropTable("RMPO365GroupLinks");
			// The copy takes the original name, so later reads of RMPO365GroupLinks see only the
			// deduplicated rows.
			AlterTableQuery newATQ = new AlterTableQueryImpl("RMPO365GroupLinkstemporary");
			newATQ.renameTable("RMPO365GroupLinks");
			CommonUtil.getPersistence().alterTable(newATQ);
		} 
		catch (Exception e) 
		{
			LogWriter.office365.severe("Exception while removing duplicates from GroupLinks Table:"+LogWriter.getStackTrace(e));	
		}
    }
	
	/**
	 * Removes security-group mailbox rows that share a GUID. It first gathers the mailbox ids
	 * named by group conditions in backup automation settings and keeps one id per GUID. It then
	 * rewrites automation values so duplicates point to the kept id. Finally it deletes every
	 * security-group row whose id is not in the kept list, which includes groups that no
	 * automation condition names.
	 */
	public static void removeSecurityGroupsDuplicate()
	{
		try
		{
			JSONArray conditionIds=new JSONArray();
			JSONArray mailboxIds=new JSONArray();
			JSONArray uniqueSecurityGroupIds=new JSONArray();
			Set<String> securityGroupsInAutomation = new HashSet<>();
			HashMap<Long,Long> forUpdateMailbox = new HashMap<>();
			HashMap<String,Long> guids = new HashMap<>();
			HashMap<Long,JSONObject> mailboxIdsvsProperties=new HashMap<>();
			
			Join fieldAndConditionTableJoin=new Join("RMPBackupAutomationConditionDetails","RMPBackupAutomationFields",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},Join.LEFT_JOIN);
			SelectQuery getConditionIdQuery=new SelectQueryImpl(Table.getTable("RMPBackupAutomationConditionDetails"));
			getConditionIdQuery.addJoin(fieldAndConditionTableJoin);
			getConditionIdQuery.addSelectColumn(Column.getColumn("RMPBackupAutomationConditionDetails","CONDITION_ID"));
			// Only conditions on the rmp.recovery.Group field are collected. The LEFT_JOIN
			// provides FIELD_NAME for this filter.
			getConditionIdQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupAutomationFields","FIELD_NAME"),"rmp.recovery.Group",QueryConstants.EQUAL));
			DataObject dataObject=CommonUtil.getPersistence().get(getConditionIdQuery);
			Iterator iterator=dataObject.getRows("RMPBackupAutomationConditionDetails");
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				conditionIds.put(row.get("CONDITION_ID"));
			}
			
			SelectQuery getSecurityGroupIdsInAutomationQuery=new SelectQueryImpl(Table.getTable("RMPBackupAutomationConditionMultiValues"));
			getSecurityGroupIdsInAutomationQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupAutomationConditionMultiValues","CONDITION_ID"),JSONArrayUtil.toLongArray(conditionIds),QueryConstants.IN));
			getSecurityGroupIdsInAutomationQuery.addSelectColumn(Column.getColumn("RMPBackupAutomationConditionMultiValues","VALUE"));
			getSecurityGroupIdsInAutomationQuery.addSelectColumn(Column.getColumn("RMPBackupAutomationConditionMultiValues","UNIQUE_ID"));

			dataObject=CommonUtil.getPersistence().get(getSecurityGroupIdsInAutomationQuery);
			iterator=dataObject.getRows("RMPBackupAutomationConditionMultiValues");
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				// VALUE holds a bracketed, comma-separated id list. The brackets are stripped and
				// the set drops identical strings, so "[12,15]" becomes "12,15".
				securityGroupsInAutomation.add(row.get("VALUE").toString().replace("[", "").replace("]", ""));
			}
			
			for(String mailboxIdArray : securityGroupsInAutomation)
			{
				String[] temp = mailboxIdArray.split(",");
				for(String mailboxId : temp){
					mailboxIds.put(mailboxId);
				}
			}					
			LogWriter.office365.info("MailboxIds of Mailboxes in AUTOMATION SETTINGS"+mailboxIds);
			
			mailboxIdsvsProperties = MailboxManagerServer.getMailboxProperties(mailboxIds);
			
			// Keep the first mailbox per GUID and map the duplicates onto it
			for(Long mailboxId : mailboxIdsvsProperties.keySet()){
				// HashMap iteration order is unspecified, so which id of a duplicate set becomes
				// the kept one is not fixed between runs.
				if(!guids.containsKey(mailboxIdsvsProperties.get(mailboxId).get("GUID"))){
					LogWriter.office365.info("GUID OF MAILBOX:"+mailboxId+";MAILBOX_ID:"+mailboxIdsvsProperties.get(mailboxId).get("GUID").toString());
					guids.put(mailboxIdsvsProperties.get(mailboxId).get("GUID").toString(),mailboxId);
					uniqueSecurityGroupIds.put(mailboxId);
				}else{
					LogWriter.office365.info("GUID OF DUPLICATE MAILBOX:"+mailboxIdsvsProperties.get(mailboxId).get("GUID").toString()+";MAILBOX_ID:"+mailboxId);
					forUpdateMailbox.put(mailboxId, guids.get(mailboxIdsvsProperties.get(mailboxId).get("GUID").toString()));
				}
			}

			// Automation values are rewritten before the delete below, so conditions are switched
			// to kept ids before the duplicate rows disappear.
			updateMBIdInAutomationSettings(forUpdateMailbox,securityGroupsInAutomation);

			DeleteQuery deleteSecurityGroupQuery = new DeleteQueryImpl("RMPO365Mailboxes");
			deleteSecurityGroupQuery.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.SecurityGroup.ordinal(), QueryConstants.EQUAL).and(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(uniqueSecurityGroupIds), QueryConstants.NOT_IN));
			CommonUtil.getPersistence().delete(deleteSecurityGroupQuery);
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Occurred While Removing Duplicate :"+e);
		}
	}
	
	/**
	 * Rewrites automation condition values whose id lists contain a duplicate mailbox id. For each
	 * stripped list it builds a new list in which each duplicate is replaced by its kept id and
	 * repeated ids collapse. It records an old-to-new entry only when at least one id was
	 * replaced. Example: with 15 mapped to 12, "12,15,20" becomes [12, 20] and is stored as
	 * "[12,20]". A non-numeric entry makes parseLong throw, and the catch abandons the whole
	 * rewrite.
	 */
	public static void updateMBIdInAutomationSettings(HashMap<Long,Long> mailboxIds, Set<String> securityGroupsInAutomation)
	{
		try
		{
			HashMap<String,String> updationValues= new HashMap<>();
			for(String mailboxIdArray : securityGroupsInAutomation)
			{
				String[] temp = mailboxIdArray.split(",");
				ArrayList<Long> forUpdation=new ArrayList<>();
				Boolean needUpdate=false;
				for(String mailboxId : temp)
				{
					// An id already in the new list is skipped, so repeats in the old list are
					// dropped. The check is made on the raw id before any mapping is applied.
					if(forUpdation.size()==0 || !forUpdation.contains(Long.parseLong(mailboxId)))
					{
						if(mailboxIds.containsKey(Long.parseLong(mailboxId)))
						{
							needUpdate=true;
							if(forUpdation.size()==0 || !forUpdation.contains(mailboxIds.get(Long.parseLong(mailboxId))))
							{
								forUpdation.add(mailboxIds.get(Long.parseLong(mailboxId)));
							}
						}
						else
						{
							forUpdation.add(Long.parseLong(mailboxId));	
						}
					}
				}
				LogWriter.office365.severe("For Updation:"+forUpdation);
				if(needUpdate)
				{
					// The key is the stripped list text, which matches how VALUE is compared
					// below. Spaces from List.toString are removed so the stored value keeps the
					// bracketed, comma-only form.
					updationValues.put(mailboxIdArray, forUpdation.toString().replace(" ", ""));
				}
			}
			LogWriter.office365.severe("UpdationValues:"+ updationValues);
			
			// Every multi-value row is loaded, not only group conditions, so any row whose
			// stripped VALUE equals a recorded key is rewritten.
			DataObject valuesInAutomationSettingsDObj = DataAccess.get("RMPBackupAutomationConditionMultiValues", (Criteria) null);
			Iterator<Row> valuesInAutomationSettingsIterator;
			valuesInAutomationSettingsIterator = valuesInAutomationSettingsDObj.getRows("RMPBackupAutomationConditionMultiValues");
			while(valuesInAutomationSettingsIterator.hasNext())
        	{
				Row row = valuesInAutomationSettingsIterator.next();
        		String mailboxId = row.get("VALUE").toString().replace("[", "").replace("]","");
        		
        		if(updationValues.containsKey(mailboxId))
				{
        			row.set("VALUE", updationValues.get(mailboxId));
        			LogWriter.office365.info("Updating---"+mailboxId+":to mailbox Id--"+updationValues.get(mailboxId));
        			valuesInAutomationSettingsDObj.updateRow(row);
				}
        	}
			// One write covers every row marked with updateRow above.
			CommonUtil.getPersistence().update(valuesInAutomationSettingsDObj);
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Occurred While Updating Mailbox Ids For Automation Settings :"+e);
		}
	}
	
	/**
	 * Multiplies DELETED_OBJECT_RETENTION by 12 in one update for every row whose value is greater
	 * than -1. Values of -1 or lower are left as they are. Example: 3 becomes 36 and 0 stays 0.
	 * Each call multiplies again, so the routine must run only once per installation.
	 */
	public static void updateDeletedObjRetention() 
    {
    	try 
    	{
    		LogWriter.general.info("updateDeletedObjRetention()");
    		
	    	String rmpBackupSettings = "RMPBackupSettings";
	    	String delObjRetCol = "DELETED_OBJECT_RETENTION";
	    	
	    	UpdateQuery uQuery = new UpdateQueryImpl(rmpBackupSettings);
	    	Criteria crit = new Criteria(new Column(rmpBackupSettings,delObjRetCol), -1, QueryConstants.GREATER_THAN);
	    	uQuery.setCriteria(crit);
	    	
	    	Column delObjRetOpt = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(rmpBackupSettings,delObjRetCol) , 12);
	    	delObjRetOpt.setType(Types.INTEGER);
	    	uQuery.setUpdateColumn(delObjRetCol, delObjRetOpt);
	    	
	    	DataAccess.update(uQuery);
	    	
	    	LogWriter.general.info("updateDeletedObjRetention() completed");
	    	    	
    	}catch(Exception e) 
    	{
    		LogWriter.general.severe("Exception at updateDeletedObjRetention(): " + e);
    	}
	}
	/**
	 * Loads optional attributes for each domain that has backup configured, ADMIN_STATUS equal to
	 * 1 and a non-null backup stat. The && chain calls getBackupStat only when the first two
	 * checks hold. An exception for one domain ends the loop, so later domains are skipped.
	 */
	public static void loadCustAttrForAllDomain() 
	{
		try 
		{
			LogWriter.general.info("loadCustAttrForAllDomain() invoked.");
			LogWriter.general.info("From DataMigration: ");
			JSONArray domainDetails = ADSDomainHandler.getAllDomainDetails();
			for(int i = 0; i < domainDetails.length(); i++) 
			{				
				Boolean isDomainActive = ((RMPDomainHandler.getDomainDetailsById(domainDetails.getJSONObject(i).getLong("DOMAIN_ID")).getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true") && 
						(domainDetails.getJSONObject(i).getLong("ADMIN_STATUS") == 1)) && (BackupUtil.getBackupStat(domainDetails.getJSONObject(i).getLong("DOMAIN_ID"))!=null));
			    LogWriter.general.info("Is backup configured for " + domainDetails.getJSONObject(i).getString("DOMAIN_NAME")+ ": " + isDomainActive);
				if(isDomainActive) 
				{
					AttributeHandler.loadOptionalAttributes(domainDetails.getJSONObject(i));
				}				
			}
			
			LogWriter.general.info("loadCustAttrForAllDomain completed");
			
		} catch (Exception e) 
		{
			LogWriter.general.severe("Exception at loadCustAttrForAllDomain: " + e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Clears IS_DEFAULT_DOMAIN on every domain marked true, then makes the first DOMAINDETAILS
	 * entry with backup configured and a non-zero ADMIN_STATUS the default. If no domain
	 * qualifies, no domain is left marked default.
	 */
	public static void setDefaultDomain() 
    {
    	try 
    	{
    		LogWriter.general.info("setDefaultDomainFromDomains() invoked.");
			LogWriter.general.info("From DataMigration: ");		

    		UpdateQuery updateQuery = new UpdateQueryImpl("ADSDomainConfiguration");
		    updateQuery.setUpdateColumn("IS_DEFAULT_DOMAIN", "false");   
		    Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);	
	    	// The reset is written before the loop. An exception inside the loop leaves the
	    	// domains cleared with no new default chosen.
	    	CommonUtil.getPersistence().update(updateQuery);
	    	
	
			for(Properties props : DOMAINDETAILS)
			{
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
				Object isEnabledTemp= props.get("ADMIN_STATUS");
				// ADMIN_STATUS is read as a raw object and cast to int, so it must be stored as an
				// Integer in these properties. Any other type throws, and the catch ends the
				// method.
				int isEnabledTemp1=(int)isEnabledTemp;
	    		boolean isDomainEnabled = (isEnabledTemp1!=0);
				if(isBackupConfigured && isDomainEnabled )		
				{
					String domainName = props.getProperty("DOMAIN_NAME");
					DomainSettings.changeDefaultDomain(domainName);
					LogWriter.general.info("changeDefaultDomain() Finished.");					
					break;
				}
			}		
			
			LogWriter.general.info("setDefaultDomainFromDomains completed");
			
			
    	}catch(Exception e) 
    	{
    		LogWriter.general.severe("Exception at setDefaultDomainFromDomains(): " + e);
			e.printStackTrace();
    	}
	}
	
/**
 * For each Office 365 automation settings row, fetches the account's default delete policy through
 * checkForDefaultDeletePolicy and enables that policy when REMOVE_DELETED_MAILBOXES is true. When
 * BACKUP_SCHEDULE_TO_ADD_MAILBOX is not -1, it also saves a Default Add Policy tied to that
 * schedule. That policy has one criterion on the display-name field, with matching mode 0, OR
 * joining and an empty value, and isRunPolicy false.
 */
public static void updateAutomationPolicy() 
{
	try 
	{
		DataObject automationSettingsDobj = DataAccess.get("RMPO365BackupAutomationSettings", (Criteria) null);
        Iterator<Row> automationSettings = automationSettingsDobj.getRows("RMPO365BackupAutomationSettings");
        while(automationSettings.hasNext())
        {
        	Row row = automationSettings.next();
        	// These unboxing casts expect non-null O365_ACCOUNT_ID and
        	// BACKUP_SCHEDULE_TO_ADD_MAILBOX. A null throws, and the outer catch then ends the
        	// loop for all remaining rows.
        	long o365AccountId = (Long)row.get("O365_ACCOUNT_ID");
        	long backupId = (Long)row.get("BACKUP_SCHEDULE_TO_ADD_MAILBOX");
        	// The policy lookup runs for every row, before REMOVE_DELETED_MAILBOXES is read, so it
        	// happens even when enabling is not needed.
        	long policyId = AbstractAutomationSettingsServer.checkForDefaultDeletePolicy("RMPExchangeBackupVsAutoPolicy", "ACCOUNT_ID", 
        			"rmp.automation.default_delete_policy", "rmp.automation.exchange.default_delete_policy.description", o365AccountId);
        	
        	if((Boolean)row.get("REMOVE_DELETED_MAILBOXES"))
			{
	            Criteria deletePolicyEnableCriteria = new Criteria(new Column("RMPBackupAutomationPolicy","POLICY_ID"), policyId, QueryConstants.EQUAL);
	            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupAutomationPolicy");
			    updateQuery.setUpdateColumn("IS_ENABLED",true);    
			    updateQuery.setCriteria(deletePolicyEnableCriteria);  	 			    
			    CommonUtil.getPersistence().update(updateQuery);
			}
        	
        	// -1 marks an account with no target schedule; no add policy is saved for it.
        	if(backupId!=-1) 
			{
	 			JSONObject policyParams = new JSONObject();
	            policyParams.put("policyName", "Default Add Policy");            
	            policyParams.put("description", "Policy to Include Newly Added Mailboxes to Backup Schedule");
				policyParams.put("associatedBackupId", backupId);
	            policyParams.put("moduleId", 1);
	            policyParams.put("accountId", o365AccountId);
	                JSONArray criterias = new JSONArray();
	            	JSONObject criteria = new JSONObject();
	            	criteria.put("fieldId", AutomationSettingsUtil.getFieldId("rmp.automation.field.display_name"));            
	            	criteria.put("fieldMatchingCriteria", 0);
	            	criteria.put("conditionMatchingCriteria", "OR");
	            	criteria.put("value","");
	            	criterias.put(criteria);            	
	            policyParams.put("criterias",criterias);
	            policyParams.put("isRunPolicy", false);             
	            O365BackupUtil.saveBackupAutomationSettings(policyParams);
	           
			}       	
    	}
        
        LogWriter.general.info("updateAutomationPolicy() completed");
		
		
	}catch(Exception e) {
		LogWriter.general.severe("Exception at updateAutomationPolicy(): " + e);		
	}
}

/**
 * Adds a config XML entry for each repository returned by the type 0 query with otherRepositories
 * set. Each entry points META_ID at the local node's ES repository and PATH_ID at the NEWFORMAT
 * default path. The paging values are passed as strings, with tableLimit "-1".
 */
public static void updateStorageConfig() 
{
	try 
	{
		LogWriter.general.info("updateStorageConfig() invoked.");
		LogWriter.general.info("From DataMigration: ");		
		// The local node's repository is resolved once and shared as META_ID by every entry below.
		// If this lookup fails, no entries are added.
		Long metaRepositoryId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
		
    	JSONObject params = new JSONObject();
     	params.put("pageNo", "0");
     	params.put("tableLimit", "-1");
     	params.put("repositoryType","0");
    	params.put("otherRepositories","true");
    	JSONObject repositoryDetails = RepositoryUtil.getAllRepositories(params);
		JSONArray repositories = (JSONArray)repositoryDetails.get("repositories");	
    	for(int i=0;i<repositories.length();i++)
        {  
	   		JSONObject repository=(JSONObject)repositories.get(i);
	   		JSONObject xmlAttributes = new JSONObject();
			xmlAttributes.put("ID",repository.get("REPOSITORY_ID"));
			xmlAttributes.put("META_ID", metaRepositoryId);
			xmlAttributes.put("TYPE",repository.get("REPOSITORY_TYPE"));
			xmlAttributes.put("ACTIVE",true);
			xmlAttributes.put("PATH_ID",RepositoryConstants.DefaultPathIds.NEWFORMAT.pathId);
			xmlAttributes.put("LOCATION", repository.get("REPOSITORY_PATH"));
			RepositoryUtil.addConfigXML(xmlAttributes);
        	
        }
    	
    	LogWriter.general.info("updateStorageConfig completed");
		
	} catch (Exception e) {
		LogWriter.general.severe("Exception at updateStorageConfig(): " + e);
		e.printStackTrace();		
	}
}

/**
 * Marks AZURE_BLOB and AZURE_FILES repositories as not ES storage in one update. Repositories of
 * every other type are untouched.
 */
public static void updateCloudESStatus() 
{
	try 
	{
		LogWriter.general.info("updateCloudESStatus() invoked.");
		LogWriter.general.info("From DataMigration: ");
		UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
    	Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), new int[]{RepositoryConstants.RepositoryTypes.AZURE_BLOB.repositoryType, RepositoryConstants.RepositoryTypes.AZURE_FILES.repositoryType}, QueryConstants.IN);
    	query.setCriteria(criteria);
    	query.setUpdateColumn("IS_ES_STORAGE", false);
    	CommonUtil.getPersistence().update(query);
	
		LogWriter.general.info("updateCloudESStatus completed");
	}
	catch(Exception e)
	{
		LogWriter.general.severe("Exception at updateCloudESStatus(): " + e);
		e.printStackTrace();		
	}
}
	
/**
 * Returns the REPOSITORY_ID of the lowest-PATH_ID data path on the nodes of the given meta
 * repository. Paths whose REPOSITORY_ID is null or 0 are ignored, and when active is true, paths
 * not marked ACTIVE are ignored too. Returns 0 when nothing matches or any exception occurs, and
 * callers treat 0 as not found.
 */
private static Long getReferenceRepoId(Long repositoryId,boolean active)
{
	Long referenceRepoId = 0L;
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESNodesDetails"));
		Join join = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] { "UNIQUE_ID" }, new String[] { "NODE_ID" }, Join.INNER_JOIN);
		query.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("RMPESNodesDetails","REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPESDataPaths","REPOSITORY_ID"), null, QueryConstants.NOT_EQUAL));                
		criteria = criteria.and(new Criteria(Column.getColumn("RMPESDataPaths","REPOSITORY_ID"), 0L, QueryConstants.NOT_EQUAL));
		if(active)
			criteria = criteria.and(new Criteria(Column.getColumn("RMPESDataPaths","ACTIVE"), true, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
		query.addSelectColumn(Column.getColumn("RMPESDataPaths", "REPOSITORY_ID"));
		// Ascending PATH_ID order makes getFirstRow pick the lowest path id, so repeated calls
		// return the same repository.
		query.addSortColumn(new SortColumn("RMPESDataPaths", "PATH_ID",true));
		
		DataObject dObj = CommonUtil.getPersistence().get(query);
		if(!dObj.isEmpty())
		{
			Row row = dObj.getFirstRow("RMPESDataPaths");
			referenceRepoId = Long.valueOf(row.get("REPOSITORY_ID").toString());
		}
	}
	catch(Exception ex)
	{
		LogWriter.general.severe("Exception in DataMigration.getReferenceRepoId : "+LogWriter.getStackTrace(ex));
	}
	return referenceRepoId;
}

/**
 * Splits each on-premises storage into one repository per data path. For every path it reuses a
 * repository already registered at that location or adds a new one, then stores the repository id
 * on the RMPESDataPaths row. It then picks a reference repository for the storage, preferring an
 * active path over any other. RMPGSuiteBackupSchedule rows always move from the storage's own id
 * to that reference; Office 365 and SharePoint jobs move only when not integrated to ADMP.
 */
public static void createRepoForDataPaths()
{
	try
	{
		LogWriter.general.info("createRepoForDataPaths() invoked.");
		LogWriter.general.info("From DataMigration: ");
		JSONObject repositoryDetails =  OnPremStorageUtil.getAllStorages(0,-1,true);
		JSONArray repositories = (JSONArray)repositoryDetails.get("storages");	
    	for(int i=0;i<repositories.length();i++)
        {
	   		JSONObject repository=(JSONObject)repositories.get(i);
	   		Long repositoryId = (Long) repository.get("REPOSITORY_ID");
	   		Long referenceRepoId = 0L;
	   		
	   		Boolean isLocal = (repository.getInt("REPOSITORY_TYPE")==RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
	   		
   			JSONObject params = new JSONObject();
   			params.put("repositoryId",repositoryId);
   			params.put("needSize",false);
   			// Refreshes the storage with needSize false before its details are reused in the add
   			// parameters below.
   			RepositoryUtil.refreshRepository(RepositoryConstants.RepositoryTypes.ONPREMISES.repositoryType, params);
   			
	   		params = new JSONObject();
	   		params.put("repositoryType", repository.get("REPOSITORY_TYPE"));
			// -1 is sent as the repository id on every addRepository call. forceAdd is true, and
			// the storage's own id is passed as metaRepositoryId.
			params.put("repositoryId", "-1");
			params.put("authEnabled", !isLocal);
			params.put("username", isLocal?repository.get("REPOSITORY_USERNAME"):(repository.get("DOMAIN_NAME")+"\\"+repository.get("REPOSITORY_USERNAME")));
			params.put("password", repository.get("REPOSITORY_PASSWORD"));
			params.put("forceAdd",true);
			params.put("metaRepositoryId",repositoryId);
			JSONArray dataPaths = repository.getJSONArray("DATA_PATHS");
			for(int j=0;j<dataPaths.length();j++)
			{
				// Each repository is named after the storage plus the path id: path 7 of a storage
				// named Store1 becomes Store1-7.
				params.put("name", repository.get("REPOSITORY_NAME")+"-"+dataPaths.getJSONObject(j).get("PATH_ID").toString());
				
				String dataPath;
				// When integrated to ADMP, the path is read exactly as stored in RMPESDataPaths.
				// Otherwise it is converted to shared form, with a host only for non-local
				// storages.
				if(GeneralUtil.isRMPIntegratedToADMP())
				{
					SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
					Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths","PATH_ID"), dataPaths.getJSONObject(j).getLong("PATH_ID"), QueryConstants.EQUAL);
					query.setCriteria(criteria);
								
					DataObject dObj = CommonUtil.getPersistence().get("RMPESDataPaths", criteria);
					Row row = dObj.getFirstRow("RMPESDataPaths");
					dataPath = row.get("DATA_PATH").toString();
				}
				else
					dataPath = RepositoryUtil.formatCanonicalToShared(dataPaths.getJSONObject(j).getString("DATA_PATH"),isLocal?null:repository.getString("HOST_NAME"));
				
				params.put("path", dataPath);
				// A result of 0 leads to addRepository; any other id is reused as is, and no
				// repository is added.
				referenceRepoId = LSStorageUtil.checkDuplicate(dataPath);
				if(referenceRepoId.equals(0L))
				{
					JSONObject response = RepositoryServer.addRepository(params);
					if(response.get("repositoryId")!=null)
						referenceRepoId = response.getLong("repositoryId");
				}
				
				UpdateQuery query = new UpdateQueryImpl("RMPESDataPaths");
				Criteria criteria = new Criteria(Column.getColumn("RMPESDataPaths","PATH_ID"), dataPaths.getJSONObject(j).get("PATH_ID"), QueryConstants.EQUAL);
				query.setCriteria(criteria);
				query.setUpdateColumn("REPOSITORY_ID", referenceRepoId);
				CommonUtil.getPersistence().update(query);
			}
			
			// The reference is recomputed from the table just updated, so it reflects the ids
			// written above. An active path is preferred, with a fallback to any path that has a
			// non-zero id.
			referenceRepoId = getReferenceRepoId(repositoryId,true);
	   		if(referenceRepoId.equals(0L))
	   			referenceRepoId = getReferenceRepoId(repositoryId,false);
			
			// Office 365 and SharePoint jobs are repointed only outside ADMP integration. The
			// RMPGSuiteBackupSchedule update below runs in both cases.
			if(!GeneralUtil.isRMPIntegratedToADMP())
				updateRepositoryIdInDB(repositoryId, referenceRepoId); 
			
			UpdateQuery query = new UpdateQueryImpl("RMPGSuiteBackupSchedule");
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteBackupSchedule","REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.setUpdateColumn("REPOSITORY_ID", referenceRepoId);
			CommonUtil.getPersistence().update(query);
        }
		LogWriter.general.info("createRepoForDataPaths completed");
	}
	catch(Exception e)
	{
		LogWriter.general.severe("Exception at createRepoForDataPaths(): " + e);
		e.printStackTrace();
	}
}

/**
 * Repoints Office 365 backup schedules and SharePoint backup jobs from repositoryId to
 * referenceRepoId with two separate updates. If the second update fails, the failure is logged
 * after the first has already been sent. A referenceRepoId of 0 is written unchanged.
 */
public static void updateRepositoryIdInDB(long repositoryId,long referenceRepoId)
{
	try
	{
		UpdateQuery query = new UpdateQueryImpl("RMPO365BackupSchedule");
		Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule","REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.setUpdateColumn("REPOSITORY_ID", referenceRepoId);
		CommonUtil.getPersistence().update(query);
		
		query = new UpdateQueryImpl("RMPSPBackupJobs");
		criteria = new Criteria(Column.getColumn("RMPSPBackupJobs","REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.setUpdateColumn("REPOSITORY_ID", referenceRepoId);
		CommonUtil.getPersistence().update(query);
		
	}
	catch(Exception e)
	{
		LogWriter.general.severe("Exception at updateRepositoryIdInDB(): " + e);
		e.printStackTrace();
	}
}

/**
 * The update has no criteria, so IS_AUTO_DC_SWITCHING becomes true on every RMPDomainConfiguration
 * row.
 */
public static void enableAutoSwitchDC()
{
	try
	{
		LogWriter.general.info("enableAutoSwitchDC()");
		UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
		query.setUpdateColumn("IS_AUTO_DC_SWITCHING", true);
		CommonUtil.getPersistence().update(query);
		LogWriter.general.info("enableAutoSwitchDC completed");
	}
    catch(Exception ex)
    {
    	LogWriter.general.severe("Exception at enableAutoSwitchDC(): "+ex.getMessage());
    }
}

/**
 * Records each data path's current PATH_ID and REPOSITORY_ID into RMPESOldDataDetails, stored
 * through toString. Each row is added with its own call, so an insert failure stops the loop after
 * earlier rows have already been added.
 */
public static void updateRMPESOldDataDetails()
{
	LogWriter.general.info("API Called updateRMPESOldDataDetails()");
   	try	
   	{
   		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
   		// Paths with a null REPOSITORY_ID are left out, so toString below never meets a null
   		// repository id.
   		query.setCriteria(new Criteria(Column.getColumn("RMPESDataPaths", "REPOSITORY_ID"),null,QueryConstants.NOT_EQUAL));
   		query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
   		query.addSelectColumn(Column.getColumn("RMPESDataPaths", "REPOSITORY_ID"));
   		query.addSortColumn(new SortColumn("RMPESDataPaths", "PATH_ID",true));

   		DataObject dataObject = CommonUtil.getPersistence().get(query);
   		if(!dataObject.isEmpty())
   		{
   			Iterator<Row> rows = dataObject.getRows("RMPESDataPaths");
   			while(rows.hasNext()) 
    		{
   				Row row = rows.next();
   				DataObject pathDObj = new WritableDataObject();
   				Row pathRow = new Row("RMPESOldDataDetails");
   				pathRow.set("PATH_ID",row.get("PATH_ID").toString());
   				pathRow.set("REPOSITORY_ID",row.get("REPOSITORY_ID").toString());
   				pathDObj.addRow(pathRow);
   				CommonUtil.getPersistence().add(pathDObj);
    		}
   		}
   		LogWriter.general.info("updateRMPESOldDataDetails completed");
   	}
   	catch(Exception e) 
   	{
   		LogWriter.general.severe("Exception at updateRMPESOldDataDetails(): " + e);
		e.printStackTrace();
   	}
}


/**
 * Starts the archive migration on a new thread and returns at once. The try only covers creating
 * and starting the thread, so failures inside run are not caught here. With remote nodes
 * configured, a shared repository id must already be stored; without one, the user is notified,
 * the status becomes NoSharedRepo and the thread ends. Otherwise the status moves to Running, AD
 * and then Azure backups are archived, and the status becomes Finished.
 */
public static void migrateDataForBackupArchive()
{
	try
	{
		
		Thread thread = new Thread() 
		{
            public void run() 
            {
            	ESUtil.waitForElasticsearchToGetStarted();
            	LogWriter.esArchive.info("From migrateDataForBackupArchive() : ");
            	LogWriter.esArchive.info("Archive DataMigration Thread started...");
            	if(Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))){
            		LogWriter.esArchive.info("Remote Repository configured !!!!");
            		String sharedRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
            		// A missing SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT leaves the persisted status
            		// at NoSharedRepo. checkArchiveDataMigration later retries from that state
            		// once a shared repository is set.
            		if(sharedRepoId == null) {
            			
            			NotificationAPI.notifyArchive(0L, false, ArchiveConstants.Status.NoSharedRepo, null);
            			GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", ArchiveConstants.DataMigrationStatus.NoSharedRepo.ordinal());
            			LogWriter.esArchive.info("No Shared repository found for doing backup archive");
            			return;
            		}
            		else {
            			LogWriter.esArchive.info("Using shared repository id - "+sharedRepoId+" as a Archive snapshot repository");
            			String snapshotRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
            			// The snapshot repository is named RMPArchiveRepository followed by the
            			// shared id, for example RMPArchiveRepository5 for id 5.
            			BackupArchive.registerSnapshotRepository("RMPArchiveRepository"+sharedRepoId, snapshotRepoPath);
            		}
            	}
            	// Both the static field and the system parameter are set, so this process and a
            	// later restart see the same state.
            	archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Running.ordinal();
            	GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", archiveMigrationStatus);
            	
            	migrateADDataForBackupArchive();
            	migrateAzureDataForBackupArchive();
            	
            	// Finished is written even when the AD or Azure pass logged an exception, because
            	// both helpers catch their own errors.
            	archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Finished.ordinal();
            	GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", archiveMigrationStatus);
            	LogWriter.esArchive.info("Archive DataMigration completed ..");
            }
        };
        thread.start();
	}
	catch(Exception e)
	{
		LogWriter.esArchive.severe("Exception at DataMigration.migrateDataForBackupArchive(): " + LogWriter.getStackTrace(e));
		e.printStackTrace();
	}
}

/**
 * Same run as migrateDataForBackupArchive but without the remote and shared-repository checks. It
 * registers no snapshot repository itself. checkArchiveDataMigration calls it once a shared
 * repository id exists.
 */
public static void migrateDataForBackupArchiveRetry()
{
	try
	{
		
		Thread thread = new Thread() 
		{
            public void run() 
            {
            	ESUtil.waitForElasticsearchToGetStarted();
            	LogWriter.esArchive.info("From migrateDataForBackupArchiveRetry() : ");
            	LogWriter.esArchive.info("Retry Archive DataMigration Thread started...");
            	archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Running.ordinal();
            	GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", archiveMigrationStatus);
            	
            	migrateADDataForBackupArchive();
            	migrateAzureDataForBackupArchive();
            	
            	archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Finished.ordinal();
            	GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", archiveMigrationStatus);
            	LogWriter.esArchive.info("Retry Archive Data Migration completed ..");
            }
        };
        thread.start();
	}
	catch(Exception e)
	{
		LogWriter.esArchive.severe("Exception at DataMigration.migrateDataForBackupArchive(): " + LogWriter.getStackTrace(e));
		e.printStackTrace();
	}
}


/**
 * On a background thread, runs the full ADMP archive migration only when
 * RMP_ARCHIVE_DATA_MIGRATION reads NotStarted. The steps are: split storages into repositories,
 * write the archive DB changes, wait for Elasticsearch, register the local snapshot repository,
 * archive AD and then Azure backups, and persist Finished. Running is only set in the static
 * field, so a restart mid-run still reads NotStarted and starts over. Any other status, or a
 * missing row, does nothing.
 */
public static void checkADMPArchiveMigration()
{
	Thread t = new Thread() 
	{
	    public void run() 
	    {
	    	try 
			{
	    		Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "RMP_ARCHIVE_DATA_MIGRATION", QueryConstants.EQUAL);
				DataObject dObj  = CommonUtil.getPersistence().get("SystemParams", criteria);
				if(!dObj.isEmpty())
				{
					Row row = dObj.getFirstRow("SystemParams");
					// PARAM_VALUE holds the ordinal as text. A non-numeric value throws and is
					// only printed.
					int status = Integer.parseInt(row.get("PARAM_VALUE").toString());
					if(status == ArchiveConstants.DataMigrationStatus.NotStarted.ordinal())
					{
						LogWriter.esArchive.info("Archive Data Migration started for ADMP.....");
						createRepoForDataPaths();
						doArchiveDBChanges();
						
						// Elasticsearch is awaited only after the database-only steps, because
						// only the snapshot registration and archiving below depend on it.
						ESUtil.waitForElasticsearchToGetStarted();
						createSnapshotRepository();
						
						archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Running.ordinal();
						migrateADDataForBackupArchive();
		            	migrateAzureDataForBackupArchive();
		            	
		            	archiveMigrationStatus = ArchiveConstants.DataMigrationStatus.Finished.ordinal();
		            	GeneralUtil.setSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION", ArchiveConstants.DataMigrationStatus.Finished.ordinal());
		            	LogWriter.esArchive.info("Archive Data Migration completed for ADMP");
					}
					else if(status == ArchiveConstants.DataMigrationStatus.Finished.ordinal()) {
						LogWriter.esArchive.info("Archive Data Migration Already completed for ADMP");
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	    }
	};
	t.start();            	
}

/**
 * Registers the local snapshot repository at ES_ARCHIVE_DIR only when no remote node is
 * configured. In the remote case, migrateDataForBackupArchive registers a shared repository
 * instead.
 */
public static void createSnapshotRepository()
{
	if(!Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED")))
	{
		LogWriter.esArchive.info("Creating Snapshot Repository for Archive, Started ....");
		BackupArchive.registerSnapshotRepository("RMPArchiveRepository", RmpPaths.ES_ARCHIVE_DIR);
		LogWriter.esArchive.info("Creating Snapshot Repository for Archive, Finished....");
	}
}

/**
 * Sets the archive repository ids, then fills AzureFullbackupInfo with one row for each initial,
 * full or incremental Azure operation of each tenant. Operations with status DELETED_IN_RETENTION
 * are skipped. Rows are read in ascending OPERATION_ID order, so FULLBACKUP_ID is the latest full
 * or initial backup at or before each operation, or 0 for an incremental with no earlier full
 * backup. Example: 10 INIT, 11 INCREMENTAL, 12 FULL, 13 INCREMENTAL give 10, 10, 12, 12.
 */
public static void doArchiveDBChanges()
{
	LogWriter.esArchive.info("Migrating Archives related DB changes....");
	try
	{
		setArchiveRepoId();
		// One query object is reused for every tenant; only its criteria are replaced on each
		// pass.
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AzureOperations"));
		sQuery.addSelectColumn(Column.getColumn("AzureOperations","*"));
		sQuery.addSortColumn(new SortColumn("AzureOperations","OPERATION_ID",true));
		
		JSONArray azureTenantDetails = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
		for(int i = 0; i < azureTenantDetails.length(); i++)
	    {
			JSONObject tenantDetail = azureTenantDetails.getJSONObject(i);
			Long tenantId = tenantDetail.getLong("DOMAIN_ID");
	    	
    		Criteria criteria = new Criteria(Column.getColumn("AzureOperations","TENANT_ID"), tenantId, QueryConstants.EQUAL);
    		// The three type checks are ORed together and then ANDed to the tenant filter as one
    		// group.
    		criteria = criteria.and((new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL))
    				.or(Column.getColumn("AzureOperations","OPERATION_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL)
    				.or(Column.getColumn("AzureOperations","OPERATION_TYPE"), AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(), QueryConstants.EQUAL));
    		criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"), AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL));
    		sQuery.setCriteria(criteria);
    		
    		DataObject dObj = CommonUtil.getPersistence().get(sQuery);
    		Iterator iterator = dObj.getRows("AzureOperations");
    		Long lastFullBackupId = 0L;
    		// Each operation is linked to the latest full or initial backup before it
    		while(iterator.hasNext())
			{
				Row operationsRow = (Row) iterator.next();
				int operationType = (int)operationsRow.get("OPERATION_TYPE");
				if(operationType == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() || operationType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal())
					lastFullBackupId = (long)operationsRow.get("OPERATION_ID");
				DataObject dObj2 = CommonUtil.getPersistence().constructDataObject();
	            Row insertRow = new Row("AzureFullbackupInfo");
	            insertRow.set("DOMAIN_ID", operationsRow.get("TENANT_ID"));
	            insertRow.set("OPERATION_ID", operationsRow.get("OPERATION_ID"));
	            insertRow.set("FULLBACKUP_ID", lastFullBackupId);
	            insertRow.set("BACKUP_TYPE", operationsRow.get("OPERATION_TYPE"));
	            // Each row is added separately and a failure is only logged, so one bad or
	            // duplicate row does not stop the rest.
	            try
	            {
	            	dObj2.addRow(insertRow);
	            	CommonUtil.getPersistence().add(dObj2);
	            }
	            catch(Exception e)
	            {
	            	LogWriter.esArchive.severe("Exception at while added rows to AZURE_FULLBACKUP_INFO : "+e);
	            }
			}
	    }
		LogWriter.esArchive.info("Migrating Archives related DB changes Completed");
	}
	catch(Exception e)
	{
		LogWriter.esArchive.severe("Exception at DataMigration.doArchiveDBChanges(): " + LogWriter.getStackTrace(e));
		e.printStackTrace();
	}
}

/**
 * For each AD backup settings row and then each Azure backup settings row, sets
 * ARCHIVE_REPOSITORY_ID to the REPOSITORY_ID of the first data path of the row's REPOSITORY_ID. An
 * exception ends both loops, and rows already updated stay updated.
 */
public static void setArchiveRepoId()
{
	try
	{
		Iterator iterator = CommonUtil.getPersistence().get("RMPBackupSettings",(Criteria) null).getRows("RMPBackupSettings");
		while(iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			// getJSONObject(0) throws when the repository has no data paths, which ends both loops
			// through the catch.
			JSONObject dataPaths = OnPremStorageUtil.getDataPathsDetails((long)row.get("REPOSITORY_ID")).getJSONObject(0);
			UpdateQuery uQuery = new UpdateQueryImpl("RMPBackupSettings");
			uQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"),row.get("DOMAIN_ID"),QueryConstants.EQUAL));
			uQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", dataPaths.get("REPOSITORY_ID"));
			CommonUtil.getPersistence().update(uQuery);
		}
		
		Iterator iter = CommonUtil.getPersistence().get("AzureBackupSettings", (Criteria) null).getRows("AzureBackupSettings");
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			JSONObject dataPaths = OnPremStorageUtil.getDataPathsDetails((long)row.get("REPOSITORY_ID")).getJSONObject(0);
			UpdateQuery uQuery = new UpdateQueryImpl("AzureBackupSettings");
			uQuery.setCriteria(new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"),row.get("TENANT_ID"),QueryConstants.EQUAL));
			uQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", dataPaths.get("REPOSITORY_ID"));
			CommonUtil.getPersistence().update(uQuery);
		}
	}
	catch(Exception e)
	{
		LogWriter.esArchive.severe("Exception while changing archive repository id in RMPBackupSettings table : " + LogWriter.getStackTrace(e));
		e.printStackTrace();
	}
}

/**
 * Decides whether the archive migration should start. It does nothing while the migration is
 * Running in this process or while PatchManager reports pending data migration. A persisted
 * Finished ends the check. NoSharedRepo retries through migrateDataForBackupArchiveRetry once a
 * shared repository is set, and notifies again otherwise. NotStarted starts
 * migrateDataForBackupArchive. Any other value, including a Running left over from an earlier
 * process, does nothing.
 */
public static void checkArchiveDataMigration()
{
	try
	{
		LogWriter.esArchive.info("Checking Archive Data migration status...");
		// The in-memory status guards against starting a second thread while one is already
		// running in this process.
		if(archiveMigrationStatus == ArchiveConstants.DataMigrationStatus.Running.ordinal())
    		return;
		if(PatchManager.hasDataMigration()) return;
		String paramValue = GeneralUtil.getSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION");
		
		if(paramValue != null) {
			int status = Integer.parseInt(paramValue);
			if(status == ArchiveConstants.DataMigrationStatus.Finished.ordinal()) {
				LogWriter.esArchive.info("Archive Data Migration Finished..");
				return;
			}
				
			else if(status == ArchiveConstants.DataMigrationStatus.NoSharedRepo.ordinal()){
				LogWriter.esArchive.info("Archive Data Migration not completed because of No shared repository configured");
				LogWriter.esArchive.info("So checking any shared repository configured now..");
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				if(snapshotRepoId == null) {
					NotificationAPI.notifyArchive(0L, false, ArchiveConstants.Status.NoSharedRepo, null);
					LogWriter.esArchive.info("Still No Shared repository found for doing backup archive");
					return;
				}
				else {
					LogWriter.esArchive.info("Shared Repository configured Now, so again starting the Archive Data migration....");
					migrateDataForBackupArchiveRetry();
				}
				
			}
			else if(status == ArchiveConstants.DataMigrationStatus.NotStarted.ordinal()){
				LogWriter.esArchive.info("Archive Data migration Not Finished so again starting the Archive Data migration..");
				migrateDataForBackupArchive();
			}
				
		}
		else
		{
			LogWriter.esArchive.info("RMP_ARCHIVE_DATA_MIGRATION entry not found in SYSTEMPARAMS");
		}
		
	}
	catch(Exception e)
	{
		LogWriter.esArchive.severe("Exception at DataMigration.checkArchiveDataMigration() " + e);
	}
}

/**
 * Archives older AD full and initial backups for each backup-configured domain, leaving the newest
 * one live. Each archived backup is followed by a five-second pause. After all domains are done,
 * moveBackupToArchive(6) runs once on an ADBackupArchive built without a domain.
 */
private static void migrateADDataForBackupArchive()
	{
	LogWriter.esArchive.info("Updating Active Directory Backups to archive....");
		try 
		{
			 
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			
			// Descending OPERATION_ID order makes the first row for each domain its newest backup.
			sQuery.addSortColumn(new SortColumn("RMPFullBackupInfo", "OPERATION_ID", false));
			
			Join join = new Join("RMPFullBackupInfo", "RMPOperationInfo",
	                new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" },
	                Join.INNER_JOIN);
			
			sQuery.addJoin(join);
			for(Properties props : DOMAINDETAILS)
			{
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
				if(isBackupConfigured)
				{
					LogWriter.esArchive.info("Archiving old backup started for domain : " + props.getProperty("DOMAIN_NAME"));
					Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
			    	Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			    	criteria = criteria.and((new Criteria(Column.getColumn("RMPFullBackupInfo","BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL)).or(Column.getColumn("RMPFullBackupInfo","BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));
			    	// Status filter: Completed or PartiallyCompleted for any backup type, or
			    	// Interrupted for InitBackup only.
			    	Criteria statusCriteria = (new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL))
		                    .or(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.PartiallyCompleted.ordinal(), QueryConstants.EQUAL)
		                    .or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Interrupted.ordinal(), QueryConstants.EQUAL)
		                    .and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL));
			    	sQuery.setCriteria(criteria.and(statusCriteria));		    	
		    		DataObject dObj = CommonUtil.getPersistence().get(sQuery);
		    		Iterator iterator = dObj.getRows("RMPFullBackupInfo");
		    		ADBackupArchive backupArchive = new ADBackupArchive(domainId);
		    		// The latest backup is skipped and stays live
		    		if(iterator.hasNext()) iterator.next();
		    		else 
		    		{
		    			LogWriter.esArchive.info("No Successful backups available in Domain : " + props.getProperty("DOMAIN_NAME"));
		    		}
		    		while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						int archiveStatus = (int)row.get("STATUS");
						// STATUS comes from the RMPFullBackupInfo row. Only Live,
						// Live_And_ReadOnly and ReadOnly backups are archived; rows in any other
						// state are skipped.
						if(archiveStatus != ArchiveConstants.FullbackupStatus.Live.getId() && archiveStatus != ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId() && archiveStatus != ArchiveConstants.FullbackupStatus.ReadOnly.getId()) continue;
						Long fullBackupId = (Long) row.get("FULLBACKUP_ID");
			    		backupArchive.doArchive(fullBackupId, false);
			    		backupArchive.clearArchiveFileSize();
			    		try
			    		{
			    			Thread.sleep(5000);
			    		}catch(Exception e) { }
					}
		    		LogWriter.esArchive.info("Archiving old backup completed for domain : " + props.getProperty("DOMAIN_NAME"));
				}
			}
			// Runs once after every domain has been processed.
			ADBackupArchive backupArchive = new ADBackupArchive();
			backupArchive.moveBackupToArchive(6);
			LogWriter.esArchive.info("Updating Active Directory Backups to archive completed");
		} 
		catch (Exception e) 
		{
			LogWriter.esArchive.severe("Exception at DataMigration.migrateADDataForBackupArchive(): " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	/**
	 * Azure counterpart of the AD archive pass. For each tenant it reads full and initial backups
	 * with status COMPLETED, COMPLETED_WITH_WARNINGS or BACKUP_COMPLETED_FOR_ROLLBACK, newest
	 * first. It skips the newest one and archives the rest that are in a Live, Live_And_ReadOnly
	 * or ReadOnly state, pausing five seconds after each. It reads AzureFullbackupInfo, which
	 * doArchiveDBChanges fills; checkADMPArchiveMigration calls that step first.
	 */
	private static void migrateAzureDataForBackupArchive()
	{
		LogWriter.esArchive.info("Updating Azure AD Backups to archive....");
		try 
		{
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AzureFullbackupInfo"));
			sQuery.addSelectColumn(Column.getColumn("AzureFullbackupInfo", "*"));
			
			// Descending OPERATION_ID order puts each tenant's newest backup first.
			sQuery.addSortColumn(new SortColumn("AzureFullbackupInfo", "OPERATION_ID", false));
			
			Join join = new Join("AzureFullbackupInfo", "AzureOperations",
	                new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" },
	                Join.INNER_JOIN);
			
			sQuery.addJoin(join);
			
			JSONArray azureTenantDetails = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
			for(int i = 0; i < azureTenantDetails.length(); i++)
		    {
				JSONObject tenantDetail = azureTenantDetails.getJSONObject(i);
	    		LogWriter.esArchive.info("Archiving old backup started for Tenant : " + tenantDetail.get("DOMAIN_NAME"));
	    		long tenantId = tenantDetail.getLong("DOMAIN_ID");
		    	Criteria criteria = new Criteria(Column.getColumn("AzureFullbackupInfo","DOMAIN_ID"), tenantId, QueryConstants.EQUAL);
		    	criteria = criteria.and((new Criteria(Column.getColumn("AzureFullbackupInfo","BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)).or(Column.getColumn("AzureFullbackupInfo","BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL));
		    	criteria = criteria.and((new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL))
	                    .or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), QueryConstants.EQUAL)
	                    .or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), QueryConstants.EQUAL));
	    		sQuery.setCriteria(criteria);
	    		DataObject dObj = CommonUtil.getPersistence().get(sQuery);
	    		Iterator iterator = dObj.getRows("AzureFullbackupInfo");
	    		AzureBackupArchive backupArchive = new AzureBackupArchive(tenantId);
	    		// The latest backup is skipped and stays live
	    		if(iterator.hasNext()) iterator.next();
	    		else 
	    		{
	    			LogWriter.esArchive.info("No backups available in Tenent : " + tenantDetail.get("DOMAIN_NAME"));
	    		}
	    		while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					// For Azure rows, OPERATION_ID serves as the full backup id passed to the
					// archiver.
					Long fullBackupId = (Long) row.get("OPERATION_ID");
					int backupType = (int) row.get("BACKUP_TYPE");
					int archiveStatus = (int)row.get("STATUS");
					if(archiveStatus != ArchiveConstants.FullbackupStatus.Live.getId() && archiveStatus != ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId() && archiveStatus != ArchiveConstants.FullbackupStatus.ReadOnly.getId()) continue;
					// Initial backups keep their data in indexes suffixed _0. These are copied to
					// names carrying the operation id before archiving.
					if(backupType == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()) {
						reindexAzureInitBackupIndexes(tenantId,fullBackupId);
					}
		    		backupArchive.doArchive(fullBackupId, false);
		    		backupArchive.clearArchiveFileSize();
		    		try
		    		{
		    			Thread.sleep(5000);
		    		}catch(Exception e) { }
				}
		    	LogWriter.esArchive.info("Archiving old backup completed for Tenant : " + tenantDetail.get("DOMAIN_NAME"));
		    }
			AzureBackupArchive backupArchive = new AzureBackupArchive();
			backupArchive.moveBackupToArchive(6);
			LogWriter.esArchive.info("Updating Azure AD Backups to archive completed");
		} 
		catch (Exception e) 
		{
			LogWriter.esArchive.severe("Exception at DataMigration.migrateAzureDataForBackupArchive(): " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Copies the tenant's object and relation indexes suffixed _0 into indexes suffixed with the
	 * backup id, using two _reindex requests, then deletes the _0 indexes. Example: tenant 7 with
	 * backup 42 moves azureobjbackupdata_7_0 to azureobjbackupdata_7_42 and
	 * azurerelationsbackupdata_7_0 to azurerelationsbackupdata_7_42. An exception from either
	 * request ends the method before the deletes, so both old indexes remain.
	 */
	private static void reindexAzureInitBackupIndexes(long domainId,long fullBackupId)
	{
		try
    	{
			LogWriter.general.info("Started ReIndexing ,Tenant Id : " + domainId+", FullbackupId : "+fullBackupId);
			
			RestClient client = ESUtil.getRestClientForRetry(2, true);
			String oldIndexName1 = "azureobjbackupdata_" + domainId+"_"+0;
			String oldIndexName2 = "azurerelationsbackupdata_" + domainId+"_"+0;

			String newIndexName1 = "azureobjbackupdata_" + domainId+"_"+fullBackupId;
			String newIndexName2 = "azurerelationsbackupdata_" + domainId+"_"+fullBackupId;
			LogWriter.general.info("Re-indexing index: " + newIndexName1);

			JSONObject entity = new JSONObject();
			entity.put("source", new JSONObject().put("index", oldIndexName1));
			entity.put("dest", new JSONObject().put("index", newIndexName1));

			Request request = new Request("POST", "_reindex");
			request.setJsonEntity(entity.toString());
			// The low-level client throws on an error response, which skips every later step
			// through the catch.
			client.performRequest(request);

			LogWriter.general.info("index created: " + newIndexName1);
			LogWriter.general.info("Re-indexing index: " + newIndexName2);

			JSONObject entity2 = new JSONObject();
			entity2.put("source", new JSONObject().put("index", oldIndexName2));
			entity2.put("dest", new JSONObject().put("index", newIndexName2));

			Request request2 = new Request("POST", "_reindex");
			request2.setJsonEntity(entity2.toString());
			client.performRequest(request2);

			LogWriter.general.info("index created: " + newIndexName2);
			
			// Old indexes are deleted only after both copies have returned.
			ESIndexer.deleteIndex(oldIndexName1);
			LogWriter.general.info("Deleted index: " + oldIndexName1);
			
			ESIndexer.deleteIndex(oldIndexName2);
			LogWriter.general.info("Deleted index: " + oldIndexName2);
			
			LogWriter.general.info("ReIndexing finished..");
			
    	}
		catch (Exception e)
		{
			LogWriter.general.severe("Exception at DataMigration.reindexAzureInitBackupIndexes() "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Adds a nullable NCHAR DELETED_TIME column with default "-" to AzureObjCurrentData_<tenant>
	 * for each tenant that appears in an initial-backup operation. A tenant with several
	 * initial-backup rows is altered once per row. Any exception ends the loop for the remaining
	 * tenants.
	 */
	public static void addDeletedTimeColumnInAzureObjCurrentInfoTable() 
	{
		LogWriter.general.info("Adding new Column DeletedTime in AzureObjCurrentData_ Table..");
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(new Column("AzureOperations", "*"));
			
			Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL);
			query.setCriteria(criteria);
			
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator iterator = obj.getRows("AzureOperations");
			while(iterator.hasNext())
			{
				Row customAttrRow  = (Row) iterator.next();
				long tenantId = (long) customAttrRow.get("TENANT_ID");
				
				
				// The table name is the prefix followed by the numeric tenant id, such as
				// AzureObjCurrentData_7.
				AlterTableQuery newATQ=new AlterTableQueryImpl("AzureObjCurrentData_"+Long.toString(tenantId));
				ColumnDefinition colDef = new ColumnDefinition();
				colDef.setColumnName("DELETED_TIME");
				colDef.setDataType("NCHAR");
				colDef.setDefaultValue(new String("-"));
				colDef.setNullable(true);
				newATQ.addColumn(colDef);
				DataAccess.alterTable(newATQ);
			}
		} 
		catch (Exception e) 
		{
			LogWriter.general.severe("Exception at addDeletedTimeColumnInAzureObjCurrentInfoTable() "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * For Standard subscriptions whose PST_EXPORT_LICENSED_COUNT is missing or 0, copies
	 * NumberOfExports from the EXPORTTOPST license component into that parameter. When the
	 * component is absent, 0 is stored. Other editions, and any non-zero count, are left
	 * unchanged.
	 */
	public static void updatePSTExportLicenseCount() 
    {
    	try 
    	{
    		LogWriter.general.info("updatePSTExportLicenseCount() invoked.");
    		LogWriter.general.info("From DataMigration: ");
    		int subscriptionType = LicenseUtil.getSubscriptionType();
    		if((subscriptionType==EditionType.Standard.ordinal()))
    		{
    			int exportLicenseCount = GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT")!=null?Integer.parseInt(GeneralUtil.getSystemParamsValue("PST_EXPORT_LICENSED_COUNT")):0;
    			// A missing parameter is treated as 0, so it gets written on the first run.
    			if((exportLicenseCount==0))
    			{   
    				JSONObject componentDetails=LicenseManager.getComponentDetails();
    				JSONObject exportComponentDetails;
    				if(componentDetails.has("EXPORTTOPST"))								
    				{			
    					// The component value is itself a JSON string, so it is parsed into its
    					// own object before NumberOfExports is read.
    					exportComponentDetails=new JSONObject(componentDetails.getString("EXPORTTOPST"));
    				}
    				else
    				{
    					exportComponentDetails=null;
    				}
    				int exportComponentLicensesCountStr = exportComponentDetails!=null?Integer.parseInt(exportComponentDetails.getString("NumberOfExports")):0;
    				GeneralUtil.setSystemParamsValue("PST_EXPORT_LICENSED_COUNT", String.valueOf(exportComponentLicensesCountStr));
    			}
    		}
    		
    		LogWriter.general.info("updatePSTExportLicenseCount completed");
    			
    	}catch(Exception e) 
    	{
    		LogWriter.general.severe("Exception at updatePSTExportLicenseCount(): " + e);
			e.printStackTrace();
    	}
	}

	/**
	 * Moves each Office 365 account whose app status is SUCCESS or UPDATE_CONSENT to
	 * REQUIRE_CONSENT. It also merges the given permission scopes into that account's REST API
	 * detail rows. Both tables are loaded together so getDataObject can hand each account's slice
	 * to setAADAppScope.
	 */
	public static void updateM365TenantStatus(JSONObject permissions)
	{
		LogWriter.general.info("Updating AAD Application Status....");
		try
		{
			String accountConfiguration = "RMPO365AccountConfiguration";			
			List<String> tables = new ArrayList<>();
			tables.add(accountConfiguration);
			tables.add("RMPO365RestAPIDetails");
			DataObject dataObj = DataAccess.get(tables,(Criteria) null );	
			Iterator<Row> rows = dataObj.getRows(accountConfiguration);
			while(rows.hasNext())
			{
				Row customRow = rows.next();
				Object appStatus  = customRow.get("AZURE_AD_APP_STATUS");
				// Any other status, including null, stays as it is. Calling equals on the literal
				// avoids a null check.
				if("SUCCESS".equals(appStatus) || "UPDATE_CONSENT".equals(appStatus)){
					customRow.set("AZURE_AD_APP_STATUS","REQUIRE_CONSENT");
				}
				// setAADAppScope receives the status read before the change and writes its own
				// update. The account rows are written together after the loop.
				setAADAppScope(permissions,dataObj.getDataObject(tables,customRow),appStatus);
				dataObj.updateRow(customRow);
			}
			DataAccess.update(dataObj);
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception at updateM365TenantStatus() " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For each REST API row, replaces ENV_VS_SCOPE_IDS with a fresh copy of the given map, merged
	 * with any entries already stored, and sets SCOPE to .default. A row with no
	 * EXTENDED_PROPERTIES starts from an empty object. Only DataAccessException is caught here, so
	 * a JSON parse error reaches updateM365TenantStatus.
	 */
	private static void setAADAppScope(JSONObject environmentVsScopeIds,DataObject dataObject, Object appStatus)
	{
		try
		{
			Iterator<Row> rows = dataObject.getRows("RMPO365RestAPIDetails");
			while(rows.hasNext())
			{
				// A new copy is made for each row, so one row's merge never changes the caller's
				// object or the next row's scopes.
				JSONObject newEnvVsScopes = new JSONObject(environmentVsScopeIds.toString());
				Row row = rows.next();
				String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
				JSONObject extProps;
				if(extendedProperties!=null)
				{
					extProps = new JSONObject(extendedProperties);
					if(extProps.has("ENV_VS_SCOPE_IDS"))
					{
						JSONObject existingEnvVsScopes =  extProps.getJSONObject("ENV_VS_SCOPE_IDS");
						combineResource(newEnvVsScopes, existingEnvVsScopes);
					}
				}
				else
				{
					extProps = new JSONObject();
				}
				// SCOPE is overwritten on every row, whatever value it held before.
				extProps.put("SCOPE",".default");
				extProps.put("ENV_VS_SCOPE_IDS",newEnvVsScopes);
				row.set("EXTENDED_PROPERTIES",extProps.toString());
				dataObject.updateRow(row);	
			}
			DataAccess.update(dataObject);
		}
		catch (DataAccessException e)
		{
			LogWriter.general.severe("Exception in setAADAppScopes(): "+ LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Merges source into target key by key. Arrays under a shared key are combined through
	 * combineResourceAccess, and keys found only in source are added as they are. Example: target
	 * {a:[x]} and source {a:[y], b:[z]} leave target with a combined from x and y, and b set to
	 * [z]. Every source value must be a JSON array, otherwise getJSONArray throws.
	 */
	private static void combineResource(JSONObject target, JSONObject source)
	{
		Iterator<String> keys = source.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			if(target.has(key))
			{
				AzureADTenantConfiguration.combineResourceAccess(target.getJSONArray(key),source.getJSONArray(key));
			}
			else
			{
				target.put(key,source.getJSONArray(key));
			}
		}
	}
	
	/**
	 * When the mail server is configured, gives every technician's notification DATA an AzureAD
	 * section with empty tenant and operation lists and isAllTenantsSelected false. Any existing
	 * AzureAD section is replaced. Nothing changes when the mail server flag is false or there are
	 * no notification rows.
	 */
	public static void includeAzureADMailNotification()
	{
		LogWriter.general.info("inside includeAzureADMailNotification()...");
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILSERVER_CONFIGURED", QueryConstants.EQUAL,true);
			DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
			
			Row sysParamRow = dataObject.getFirstRow("SystemParams");
			if(Boolean.parseBoolean(String.valueOf(sysParamRow.get("PARAM_VALUE"))))
			{
				DataObject notificationSettingsObj = CommonUtil.getPersistence().get("RMPNotificationSettings", (Criteria)null);
				if(!notificationSettingsObj.isEmpty()) 
				{
					Iterator notificationEnabledTechniciansIterator = notificationSettingsObj.getRows("RMPNotificationSettings");
					while (notificationEnabledTechniciansIterator.hasNext())
					{
						Row notificationEnabledTechnicianRow = (Row) notificationEnabledTechniciansIterator.next();
						
						JSONObject modulesConfiguredForNotification = new JSONObject(notificationEnabledTechnicianRow.get("DATA").toString());
						// put overwrites an existing AzureAD key, so running this twice resets a
						// technician's AzureAD selections.
						modulesConfiguredForNotification.put("AzureAD", new JSONObject().put("tenants", new JSONArray()).put("OperationsToBeNotified", new JSONArray()).put("isAllTenantsSelected",false));
						// Each row's new DATA is set on that row only; all rows are saved
						// together after the loop.
						notificationEnabledTechnicianRow.set("DATA",modulesConfiguredForNotification.toString());
					    notificationSettingsObj.updateRow(notificationEnabledTechnicianRow);
					    LogWriter.general.info("Included AzureAD mail notification...");
				    }
					CommonUtil.getPersistence().update(notificationSettingsObj);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.general.info("Exception occurred while including AzureAD mail notification...");
			LogWriter.general.severe(LogWriter.getStackTrace(e));
		}
		
	}
	/**
	 * Repairs AzureAD notification sections in which neither tenants nor OperationsToBeNotified is
	 * a JSON array, resetting both to empty arrays. A section where only one of the two is not an
	 * array is left as it is. Rows without an AzureAD key are untouched.
	 */
	public static void modifyAzureADMailNotificationDataJSON() 
	{
		
		LogWriter.general.info("inside modifyAzureADMailNotificationDataJSON()...");
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILSERVER_CONFIGURED", QueryConstants.EQUAL,true);
			DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
			
			Row sysParamRow = dataObject.getFirstRow("SystemParams");
			if(Boolean.parseBoolean(String.valueOf(sysParamRow.get("PARAM_VALUE"))))
			{
				DataObject notificationSettingsObj = CommonUtil.getPersistence().get("RMPNotificationSettings", (Criteria)null);
				if(!notificationSettingsObj.isEmpty()) 
				{
					Iterator notificationEnabledTechniciansIterator = notificationSettingsObj.getRows("RMPNotificationSettings");
					while (notificationEnabledTechniciansIterator.hasNext())
					{
						Row notificationEnabledTechnicianRow = (Row) notificationEnabledTechniciansIterator.next();
						JSONObject modulesConfiguredForNotification = new JSONObject(notificationEnabledTechnicianRow.get("DATA").toString());
						if(modulesConfiguredForNotification.has("AzureAD")) 
						{
							JSONObject azureADMailNotificationData = modulesConfiguredForNotification.getJSONObject("AzureAD");
							// get throws when either key is missing, and the catch then abandons
							// every row, including those not yet saved.
							if (!(azureADMailNotificationData.get("tenants") instanceof JSONArray) && !(azureADMailNotificationData.get("OperationsToBeNotified") instanceof JSONArray)) 
							{
								azureADMailNotificationData.put("tenants", new JSONArray());
								azureADMailNotificationData.put("OperationsToBeNotified", new JSONArray());
								modulesConfiguredForNotification.put("AzureAD",azureADMailNotificationData);
								notificationEnabledTechnicianRow.set("DATA",	modulesConfiguredForNotification.toString());
								notificationSettingsObj.updateRow(notificationEnabledTechnicianRow);
								LogWriter.general.info("tenants and OperationsToBeNotified are not JSONArray type. So converting to JSONArray type...");
							}
						}
					}
					CommonUtil.getPersistence().update(notificationSettingsObj);
				}
			}
		}
		catch(Exception e) 
		{
			LogWriter.general.info("Exception occurred while modifying AzureAD mail notification JSON");
			LogWriter.general.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Deletes only the ADSRoboUpdateManager row with RUM_ID 1; other rows stay.
	 */
	public static void deleteRoboUpdateManagerEntryInDB()
	{
		LogWriter.general.info("Removing RoboUpdateManager entry from ADSRoboUpdateManager table...");
		try
		{	
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSRoboUpdateManager");
			Criteria criteria = new Criteria(Column.getColumn("ADSRoboUpdateManager", "RUM_ID"), 1L, QueryConstants.EQUAL);
			deleteQuery.setCriteria(criteria);	
	    	CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception in DataMigration.deleteRoboUpdateManagerEntryInDB(): "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Delegates to SPBackupUtil with 0L, true and two nulls. Completion is logged only when that
	 * call returns normally.
	 */
	public static void deleteListObjectTypeEntryInSPChangeTokens()
	{
		LogWriter.general.info("Deleteing LIST_PROPERTIES(4) AND LIST_ITEMS(8) change tokens from RMPSPCHANGETOKENS table...");
		try
		{
			SPBackupUtil.deleteListObjectTypeEntryInSPChangeTokens(0L,true,null,null);
			LogWriter.general.info("Deleteion of LIST_PROPERTIES(4) AND LIST_ITEMS(8) change tokens from RMPSPCHANGETOKENS table completed...");
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception in DataMigration.deleteListObjectTypeEntryInSPChangeTokens(): "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Stores every SharePoint backup job id in SP_BACKUP_JOB_IDS_FORCE_VD as a JSON array string,
	 * for example [3,8]. With no jobs, the stored value is [].
	 */
	public static void addSPBackupIdsInSystemParams()
	{
		LogWriter.general.info("Adding SP backup job ids in SystemParams...");
		try
		{
			JSONArray backupIds = new JSONArray();
			DataObject backupIdsObj = DataAccess.get("RMPSPBackupJobs", (Criteria) null);
			Iterator rows = backupIdsObj.getRows("RMPSPBackupJobs");
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				backupIds.put((Long)row.get("BACKUP_JOB_ID"));
			}
			GeneralUtil.setSystemParamsValue("SP_BACKUP_JOB_IDS_FORCE_VD", backupIds.toString());
			LogWriter.general.info("Addition of SP backup job ids in SystemParams completed...");
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception in DataMigration.addSPBackupIdsInSystemParams(): "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Stores the BACKUP_ID of each undeleted Office 365 backup schedule whose account has
	 * EXCHANGE_TYPE 1 in EXCHANGE_BACKUP_JOB_IDS_FORCE_PARSE, as a JSON array string. An empty
	 * result stores [].
	 */
	public static void addO365BackupIdsInSystemParams()
	{
		LogWriter.general.info("Adding O365 backup job ids in SystemParams...");
		try
		{
			JSONArray backupIds = new JSONArray();
			Join join = new Join("RMPO365BackupSchedule","RMPO365AccountConfiguration",new String[] {"O365_ACCOUNT_ID"},new String[] {"O365_ACCOUNT_ID"},Join.INNER_JOIN);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			selectQuery.addJoin(join);
			// The join to account configuration exists only to filter by EXCHANGE_TYPE; only
			// schedule columns are selected.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), false,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
			DataObject backupIdsObj = CommonUtil.getPersistence().get(selectQuery);
    		Iterator rows = backupIdsObj.getRows("RMPO365BackupSchedule");
    		while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				backupIds.put(row.get("BACKUP_ID"));
			}
			GeneralUtil.setSystemParamsValue("EXCHANGE_BACKUP_JOB_IDS_FORCE_PARSE", backupIds.toString());
			LogWriter.general.info("Addition of O365 backup job ids in SystemParams completed...");
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception in DataMigration.addO365BackupIdsInSystemParams(): "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Runs the template check, then, for each backup-configured domain whose
	 * RMPObjCurrentInfo_<id> table exists, synchronizes through MigrationRetreiver. There is no
	 * catch here, so an exception for one domain stops the loop and reaches the caller.
	 */
	public static void createBitlockerEntry() {

		LogWriter.general.info("createBitlockerEntry start...");
		ESTemplateIndexer.checkForUnindexedTemplates(true);
		for (Properties props : DOMAINDETAILS) {
			boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
			if (isBackupConfigured) {
				Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
				// Domains without a current-info table are skipped.
				if (DBUtil.isTableExists("RMPObjCurrentInfo_" + domainId)) {
					LogWriter.general.info("createBitlockerEntry for domainID" + domainId);
						MigrationRetreiver retreiver = new MigrationRetreiver(props, domainId);
						retreiver.synchronize();
				}
			}
		}
		LogWriter.general.info("createBitlockerEntry end...");
	}

	/**
	 * Single-domain form: synchronizes only the DOMAINDETAILS entry equal to domainID, and only
	 * when its backup is configured and its current-info table exists. Unlike the no-argument form
	 * it skips the template check and catches exceptions. A domainID missing from DOMAINDETAILS
	 * does nothing.
	 */
	public static void createBitlockerEntry(Long domainID) {
		try {
			LogWriter.general.info("createBitlockerEntry started for domainID" + domainID);
			for (Properties props : DOMAINDETAILS) {
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
				Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
				if (isBackupConfigured && domainId.equals(domainID)) {
					if(DBUtil.isTableExists("RMPObjCurrentInfo_" + domainId)) {
							LogWriter.general.info("Backup createBitlockerEntry for domainID" + domainId);
							MigrationRetreiver retreiver = new MigrationRetreiver(props, domainId);
							retreiver.synchronize();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the matching backup-configured domain, streams OBJECT_GUID and OBJECT_DN from
	 * RMPBitLockerAttribute_<id>. It passes them to deleteBitlockers, which uses the cached
	 * current-info map to turn GUIDs into CURRENTINFO_IDs and deletes the matching entries.
	 * Nothing runs when the BitLocker table does not exist.
	 */
	public static void deleteBitlockerFromCurrentInfo(Long domainID) {
		try {
			for (Properties props : DOMAINDETAILS) {
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
				Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
				
				if (isBackupConfigured && domainId.equals(domainID)) {
					BackedupObjectsCache backedObjectsCache = BackedupObjectsCache.getInstance();
					HashMap<String, JSONObject> backedupObjectsData = backedObjectsCache.getCurrentInfoData(domainId);

					try
					{
						String rmpBitLockerInfoTable = "RMPBitLockerAttribute_" + domainId;
						if (DBUtil.isTableExists(rmpBitLockerInfoTable))
						{
							Connection connection = null;
				            Statement stmt = null;
				            ResultSet resultSet = null;
							try
							{
								RelationalAPI rapi = RelationalAPI.getInstance();
								LogWriter.backup.severe("before executing query bitlocker");
				                connection = rapi.getConnection();
				                // Auto-commit is turned off and the fetch size set to 1000, the
				                // combination some JDBC drivers require before they fetch results
				                // in chunks instead of all at once.
				                connection.setAutoCommit(false);
		
				                stmt = connection.createStatement();
				                stmt.setFetchSize(1000);
					                
				                SelectQuery query = getCurrentInfoQuery(rmpBitLockerInfoTable);
		
				                resultSet = stmt.executeQuery(rapi.getSelectSQL(query));
				                LogWriter.backup.severe("after executing query bitlocker");
				                // next() is called once here so that deleteBitlockers, whose
				                // do-while reads the current row first, starts on a valid row. An
				                // empty table skips the call entirely.
				                if(resultSet.next())
				                {
				                    deleteBitlockers(resultSet,backedupObjectsData,domainId);
				                }
								
				    				
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								try
								{
									// Result set, statement and connection are closed in finally,
									// even when the query fails.
									DBUtil.closeResultsetAndConnection(resultSet, connection, stmt);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.general.severe("Exception caught at deleteBitlockerFromCurrentInfo(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * All-domain form of the same deletion. For every backup-configured domain whose BitLocker
	 * table exists, it also starts a Scheduler backup through BackupInitiator.doBackup. The backup
	 * runs even when the table is empty, but not when the query or deletion throws, because the
	 * exception skips to the catch.
	 */
	public static void deleteBitlockerFromCurrentInfo() {
		try {
			for (Properties props : DOMAINDETAILS) {
				boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
				if (isBackupConfigured) {
					Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
					
					BackedupObjectsCache backedObjectsCache = BackedupObjectsCache.getInstance();
					HashMap<String, JSONObject> backedupObjectsData = backedObjectsCache.getCurrentInfoData(domainId);

					try
					{
						String rmpBitLockerInfoTable = "RMPBitLockerAttribute_" + domainId;
						if (DBUtil.isTableExists(rmpBitLockerInfoTable))
						{
							Connection connection = null;
				            Statement stmt = null;
				            ResultSet resultSet = null;
							try
							{
								RelationalAPI rapi = RelationalAPI.getInstance();
								LogWriter.backup.severe("before executing query bitlocker");
				                connection = rapi.getConnection();
				                connection.setAutoCommit(false);
		
				                stmt = connection.createStatement();
				                stmt.setFetchSize(1000);
					                
				                SelectQuery query = getCurrentInfoQuery(rmpBitLockerInfoTable);
		
				                resultSet = stmt.executeQuery(rapi.getSelectSQL(query));
				                LogWriter.backup.severe("after executing query bitlocker");
				                if(resultSet.next())
				                {
				                    deleteBitlockers(resultSet,backedupObjectsData,domainId);
				                }
				                // The backup is started only after this domain's deletions have
				                // finished.
				                BackupInitiator.doBackup(domainId, "Scheduler", true);
								
				    				
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								try
								{
									DBUtil.closeResultsetAndConnection(resultSet, connection, stmt);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.general.severe("Exception caught at deleteBitlockerFromCurrentInfo(): " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a select of OBJECT_GUID and OBJECT_DN from the named table. It returns null only when
	 * building the query throws.
	 */
	private static SelectQuery getCurrentInfoQuery(String rmpBitLockerInfoTable)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(rmpBitLockerInfoTable));
			query.addSelectColumn(Column.getColumn(rmpBitLockerInfoTable, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(rmpBitLockerInfoTable, "OBJECT_DN"));
			return query;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects resultSet to be positioned on its first row. For each GUID found in
	 * backedupObjectsData it collects the CURRENTINFO_ID. It deletes RMPObjCurrentInfo_<domain>
	 * rows whose id is in the batch, whose OBJECT_TYPE is the Other mask and whose PARENT_GUID is
	 * the empty GUID, so other rows sharing those ids are kept. GUIDs missing from the map are
	 * only logged.
	 */
	private static void deleteBitlockers(ResultSet resultSet, HashMap<String, JSONObject> backedupObjectsData,long domainID)
	{
		ArrayList bitlockerId;
		try
		{
			bitlockerId = new ArrayList();
			long count=0;
			long deletedCount = 0;
			// Delete the matching current info entries in batches
			do {
				count+=1;
				String objectGuid = resultSet.getString("OBJECT_GUID");
				long cid = 0L;
				if (objectGuid != null)
				{
					try
					{
						// A GUID missing from the map makes get return null, so getLong throws.
						// The catch logs it with cid still 0, which means deletedCount rises only
						// for GUIDs that were found.
						cid = backedupObjectsData.get(objectGuid).getLong("CURRENTINFO_ID");
						deletedCount+=1;
					}catch(Exception e) {
						LogWriter.backup.info("cid not available for guid : "+objectGuid);
					}
				}
	
				if(cid!=0) {
					bitlockerId.add(cid);
				}
				// Flushes once the matched count goes above MAX_LOAD_COUNT, that is at 1001.
				// Example: 2500 matches give deletes of 1001 and 1001 in the loop, and the last
				// 498 go in the final delete after it.
				if (deletedCount > MAX_LOAD_COUNT && deletedCount!=0)
				{
					
					if(!bitlockerId.isEmpty()) {
						LogWriter.general.info("MAX_LOAD_COUNT Delete BitLOCKER count :" + deletedCount);
						LogWriter.general.info("MAX_LOAD_COUNT Deleted BitLocker cid:" + bitlockerId);
						Criteria deleteCriteria = new Criteria(
								Column.getColumn("RMPObjCurrentInfo_" + domainID, "CURRENTINFO_ID"),
								bitlockerId.toArray(), QueryConstants.IN);
						deleteCriteria = deleteCriteria.and(new Criteria(
								Column.getColumn("RMPObjCurrentInfo_" + domainID, "OBJECT_TYPE"),
								ObjectType.Other.maskValue, QueryConstants.EQUAL));
						deleteCriteria = deleteCriteria.and(new Criteria(
								Column.getColumn("RMPObjCurrentInfo_" + domainID, "PARENT_GUID"),
								BackupUtil.emptyGuid.toString(), QueryConstants.EQUAL));
						DataAccess.delete(deleteCriteria);
						bitlockerId = new ArrayList();
						deletedCount = 0;
					}
				}
			} while (resultSet.next());
			
			// Deletes whatever remains below the threshold. With no matches at all, no delete is
			// issued.
			if(deletedCount!=0) {
				
				if(!bitlockerId.isEmpty()) {
					LogWriter.general.info("Delete BitLOCKER count :" + deletedCount);
					LogWriter.general.info("Deleted BitLocker cid:" + bitlockerId);
					Criteria deleteCriteria = new Criteria(
							Column.getColumn("RMPObjCurrentInfo_" + domainID, "CURRENTINFO_ID"),
							bitlockerId.toArray(), QueryConstants.IN);
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn("RMPObjCurrentInfo_" + domainID, "OBJECT_TYPE"),
							ObjectType.Other.maskValue, QueryConstants.EQUAL));
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn("RMPObjCurrentInfo_" + domainID, "PARENT_GUID"),
							BackupUtil.emptyGuid.toString(), QueryConstants.EQUAL));
					DataAccess.delete(deleteCriteria);
				}
			}
			// count includes GUIDs that were null or unmatched, so it can exceed the number of
			// deleted entries.
			LogWriter.general.info("get BitLocker total bitLocker count :" + count);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates to RMPTechnicianHandler.updateLayoutForAllUsers without a catch, so any exception
	 * it raises reaches the caller.
	 */
	public static void updateADSLayoutForAllUsers() 
	{
		LogWriter.general.info("updateADSLayoutForAllUsers");
		RMPTechnicianHandler.updateLayoutForAllUsers();
		LogWriter.general.info("End of updateADSLayoutForAllUsers");
	}
	/**
	 * Deletes every SystemParams row named DISABLE_UPDATE_LATEST_DN before setting the value to
	 * true, so earlier copies of that name are removed first.
	 */
	public static void disableUpdateLatestDN() {
		try {
			LogWriter.general.info("disableUpdateLatestDN()");
			String key = "DISABLE_UPDATE_LATEST_DN";
			String value = "true";
			
			Criteria criteria=new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),key,QueryConstants.EQUAL);
			// This delete is driven only by the criteria on PARAM_NAME, so it covers every row
			// with that name.
			CommonUtil.getPersistence().delete(criteria);
			GeneralUtil.setSystemParamsValue(key, value);
		}
		catch (Exception ex) 
		{
			LogWriter.general.severe("Exception at disableUpdateLatestDN(): "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Same pattern as includeAzureADMailNotification, for a WorkDrive section with empty teams and
	 * operation lists and isAllTeamsSelected false. An existing WorkDrive section is replaced.
	 * Nothing changes when the mail server flag is false.
	 */
	public static void includeWorkDriveMailNotification()
	{
		try
		{
			LogWriter.general.info("includeWorkDriveMailNotification() invoked.");
			LogWriter.general.info("From DataMigration: ");
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILSERVER_CONFIGURED", QueryConstants.EQUAL,true);
			DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
			
			Row sysParamRow = dataObject.getFirstRow("SystemParams");
			if(Boolean.parseBoolean(String.valueOf(sysParamRow.get("PARAM_VALUE"))))
			{
				DataObject notificationSettingsObj = CommonUtil.getPersistence().get("RMPNotificationSettings", (Criteria)null);
				if(!notificationSettingsObj.isEmpty()) 
				{
					Iterator notificationEnabledTechniciansIterator = notificationSettingsObj.getRows("RMPNotificationSettings");
					while (notificationEnabledTechniciansIterator.hasNext())
					{
						Row notificationEnabledTechnicianRow = (Row) notificationEnabledTechniciansIterator.next();
						JSONObject modulesConfiguredForNotification = new JSONObject(notificationEnabledTechnicianRow.get("DATA").toString());
						modulesConfiguredForNotification.put("WorkDrive", new JSONObject().put("teams", new JSONArray()).put("OperationsToBeNotified", new JSONArray()).put("isAllTeamsSelected",false));
						notificationEnabledTechnicianRow.set("DATA",modulesConfiguredForNotification.toString());
					    notificationSettingsObj.updateRow(notificationEnabledTechnicianRow);
				    }
					CommonUtil.getPersistence().update(notificationSettingsObj);
				}
			}
			LogWriter.general.info("includeWorkDriveMailNotification completed");
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Exception at includeWorkDriveMailNotification(): " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes TOTAL_COUNT from every folder document that has the field, across all indexes
	 * matching o365mailboxtree_*_*, with a single update-by-query. Unlike the other index routines
	 * here, it does not wait for Elasticsearch, and it passes IOException on to the caller.
	 */
	public static void removeTotalCountFieldFromTreeIndex() throws IOException
	{
		String indexName = "o365mailboxtree_*_*";
		BoolQueryBuilder query = new BoolQueryBuilder();
		ExistsQueryBuilder totalCountExistsQuery = ESQueryUtil.getExistsQueryBuilder("TOTAL_COUNT");
		TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
		query.must(totalCountExistsQuery);
		query.must(typeQuery);
		UpdateByQueryRequest updateByQueryRequest = new UpdateByQueryRequest(new String[]{indexName});
		updateByQueryRequest.setQuery(query);
		// proceed makes version conflicts count as skipped documents instead of failing the whole
		// request.
		updateByQueryRequest.setConflicts("proceed");
		updateByQueryRequest.setBatchSize(10000);
		// The painless script deletes the field from each matched document's source.
		updateByQueryRequest.setScript(new Script("ctx._source.remove(\"TOTAL_COUNT\")"));
		ESUtil.getRestHighLevelClient().updateByQuery(updateByQueryRequest, RequestOptions.DEFAULT);
	}

	/**
	 * Adds the given role templates to DIRECTORY_ROLES_TO_UPDATE in each REST API row's
	 * EXTENDED_PROPERTIES. It creates the key, or the whole JSON object, when absent. Entries are
	 * appended without checking what is already there, so a second call adds them again. Only
	 * DataAccessException is caught, so a JSON parse error reaches the caller.
	 */
	public static void updateAppRole(JSONArray roleTemplates)
	{
		LogWriter.general.info("In UpdateAppRole --> updating DIRECTORY_ROLES_TO_UPDATE in EXTENDED_PROPERTIES");
		try
		{
			DataObject dataObject = DataAccess.get("RMPO365RestAPIDetails", (Criteria) null);
			if(!dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows("RMPO365RestAPIDetails");
				while(rows.hasNext())
				{
					Row row = rows.next();
					String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
					JSONObject extProps;
					if(extendedProperties != null)
					{
						extProps = new JSONObject(extendedProperties);
						if(extProps.has("DIRECTORY_ROLES_TO_UPDATE"))
						{
							JSONArray existingRolesToUpdate = extProps.getJSONArray("DIRECTORY_ROLES_TO_UPDATE");
							// Entries go onto the end of the existing array in the order the
							// caller gave them.
							for(int itr = 0; itr < roleTemplates.length(); itr++)
							{
								existingRolesToUpdate.put(roleTemplates.get(itr));
							}
						}
						else
						{
							extProps.put("DIRECTORY_ROLES_TO_UPDATE", roleTemplates);
						}
					}
					else
					{
						extProps = new JSONObject();
						extProps.put("DIRECTORY_ROLES_TO_UPDATE", roleTemplates);
					}
					row.set("EXTENDED_PROPERTIES", extProps.toString());
					dataObject.updateRow(row);
				}
				DataAccess.update(dataObject);
			}
		}
		catch(DataAccessException e)
		{
			LogWriter.general.severe("Error in updateAppRole: " + e);
		}
	}

	/**
	 * Collapses duplicate SystemParams rows for the thirteen listed parameters into one row per
	 * name, preferring a non-default value. All rows with these names are loaded into one
	 * DataObject. Survivors are updated in place, every other loaded row is marked deleted, and
	 * everything is written in one update. A name with no rows is left absent.
	 */
	public static void removeDuplicateSystemParams()
	{
		try
		{
			LogWriter.general.info("removeDuplicateSystemParams called...");
			HashMap<String, String> systemParamsCheckList = new HashMap<>();
			systemParamsCheckList.put("ES_STARTUP_FAILURE_COUNT", "0");
			systemParamsCheckList.put("ES_STORAGE_THRESHOLD", "2");
			systemParamsCheckList.put("METRACK_LAST_RUN_TIME", "0");
			systemParamsCheckList.put("UPDATE_ES_INDEX_TEMPLATES", "false");
			systemParamsCheckList.put("SP_COMMON_WORKER_THREAD_POOL_COUNT", "4");
			systemParamsCheckList.put("SP_WEB_BACKUP_THREAD_POOL_COUNT", "3");
			systemParamsCheckList.put("RUN_DIAGNOSTICS", "false");
			systemParamsCheckList.put("SP_LIST_BACKUP_THREAD_POOL_COUNT", "2");
			systemParamsCheckList.put("SP_DOWNLOAD_THREAD_POOL_COUNT", "2");
			systemParamsCheckList.put("O365_O365THREADPOOLSIZE", "3");
			systemParamsCheckList.put("O365_MAILBOXTHREADPOOLSIZE", "5");
			systemParamsCheckList.put("GPO_BACKUP_THREAD_POOL_SIZE", "2");
			systemParamsCheckList.put("DISABLE_UPDATE_LATEST_DN", "true");

			SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("SystemParams"));
			selectQuery1.addSelectColumn(Column.getColumn("SystemParams", "*"));
			// Only the listed names are loaded, so the delete below can only reach rows with these
			// names.
			Criteria rmpParamsCriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), systemParamsCheckList.keySet().toArray(), QueryConstants.IN);
			selectQuery1.setCriteria(rmpParamsCriteria);
			selectQuery1.addSortColumn(new SortColumn(new Column("SystemParams", "SYSTEM_PARAM_ID"), false));
			DataObject systemParamsDataObject = CommonUtil.getPersistence().get(selectQuery1);

			ArrayList<Long> originalParamIds = new ArrayList<>();
			Iterator spIterator = systemParamsCheckList.keySet().iterator();
			while(spIterator.hasNext())
			{
				String paramName = (String) spIterator.next();
				String defaultValue = systemParamsCheckList.get(paramName);
				String finalValue = defaultValue;
				String customValue = defaultValue;
				LogWriter.general.info("check for systemparam: " + paramName + "; defaultValue: " + defaultValue);
				Criteria paramNameCriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
				Iterator paramIterator = systemParamsDataObject.getRows("SystemParams", paramNameCriteria);
				if(paramIterator.hasNext())
				{
					// The row with the highest id is kept; a non default value wins over the default
					Row originalRow = (Row) paramIterator.next();
					Long latestParamId = (Long) originalRow.get("SYSTEM_PARAM_ID");
					String latestValue = (String) originalRow.get("PARAM_VALUE");
					originalParamIds.add(latestParamId);
					LogWriter.general.info("latestValue: " + latestValue + "; paramId: " + latestParamId);

					// Among rows whose value differs from the default, the first in id order
					// supplies customValue. Example: for RUN_DIAGNOSTICS, default false, row 9
					// holding false and row 4 holding true keep row 9 and set it to true.
					Criteria customValueCriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), defaultValue, QueryConstants.NOT_EQUAL);
					Iterator duplicateParamIterator = systemParamsDataObject.getRows("SystemParams", paramNameCriteria.and(customValueCriteria));
					if(duplicateParamIterator.hasNext())
					{
						Row duplicateRow = (Row) duplicateParamIterator.next();
						customValue = (String) duplicateRow.get("PARAM_VALUE");
						LogWriter.general.info("customValue: " + customValue + "; id: " + duplicateRow.get("SYSTEM_PARAM_ID"));
					}

					// The newest row's own non-default value takes priority over any older custom
					// value.
					if(!latestValue.equals(defaultValue))
					{
						finalValue = latestValue;
					}
					else if(!customValue.equals(defaultValue))
					{
						finalValue = customValue;
					}
					LogWriter.general.info("finalValue: " + finalValue);
					originalRow.set("PARAM_VALUE", finalValue);
					systemParamsDataObject.updateRow(originalRow);
				}
			}

			// NOT_IN is applied to the loaded rows only, so every non-surviving row of a listed
			// name is marked deleted, and rows of other parameters are never touched.
			if(!originalParamIds.isEmpty())
			{
				LogWriter.general.info("delete ids not in " + originalParamIds);
				Criteria duplicateParamsCriteria = new Criteria(Column.getColumn("SystemParams", "SYSTEM_PARAM_ID"), originalParamIds.toArray(), QueryConstants.NOT_IN);
				systemParamsDataObject.deleteRows("SystemParams", duplicateParamsCriteria);
			}
			CommonUtil.getPersistence().update(systemParamsDataObject);
			LogWriter.general.info("end of removeDuplicateSystemParams");
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Exception at removeDuplicateSystemParams: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * For backup-configured domains whose FULL_BACKUP_FREQUENCY is 1, resets the stored schedule:
	 * backup frequency 1 at 02:00 and full backup frequency 2 at 12:00, both with mask 01. Both
	 * schedulers are rebuilt as well. Schedulers update inside the loop, while the settings rows
	 * are written in one update afterwards, so a later failure leaves earlier schedulers changed
	 * and the settings unwritten.
	 */
	public static void resetDefaultADBackupSchedules()
	{
		try
		{
			LogWriter.general.info("resetDefaultADBackupSchedules called...");
			ArrayList<Properties> domainList = RMPDomainHandler.getRMPDomainDetails();
			ArrayList<Long> configuredDomains = new ArrayList<>();
			for(Properties prop : domainList)
			{
				if(Boolean.parseBoolean(prop.getProperty("IS_BACKUP_CONFIGURED")))
				{
					configuredDomains.add(Long.parseLong(prop.getProperty("DOMAIN_ID")));
				}
			}
			LogWriter.general.info("configured domains: " + configuredDomains);
			if(!configuredDomains.isEmpty())
			{
				SelectQuery backupSettingsSelectQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
				// Passing null as the table with "*" selects every column of the query's table.
				backupSettingsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
				Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), configuredDomains.toArray(), QueryConstants.IN);
				Criteria fbFreqCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "FULL_BACKUP_FREQUENCY"), 1, QueryConstants.EQUAL);
				backupSettingsSelectQuery.setCriteria(domainIdCriteria.and(fbFreqCriteria));
				DataObject backupSettingsDataObject = CommonUtil.getPersistence().get(backupSettingsSelectQuery);
				Iterator backupSettingsIterator = backupSettingsDataObject.getRows("RMPBackupSettings");
				while(backupSettingsIterator.hasNext())
				{
					Row row = (Row) backupSettingsIterator.next();
					long domainId = (Long) row.get("DOMAIN_ID");
					// The stored values and the BackupScheduler arguments below must match; they
					// are set separately in two places.
					row.set("BACKUP_FREQUENCY", 1);
					row.set("WEEKLY_MASK", "01");
					row.set("TIMES", "[[\"02\",\"00\"]]");
					row.set("FULL_BACKUP_FREQUENCY", 2);
					row.set("FULL_MASK", "01");
					row.set("FULL_TIMES", "[[\"12\",\"00\"]]");
					backupSettingsDataObject.updateRow(row);
					LogWriter.general.info("resetting AD backup schedules for domain[" + domainId + "]");
					// The incremental scheduler takes frequency "1" and the full-backup scheduler
					// takes "2", mirroring the row values set above.
					BackupScheduler backupScheduler = new BackupScheduler(domainId, "1", "[[\"02\",\"00\"]]", "01", "backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
					backupScheduler.updateSchedule();
					BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, "2", "[[\"12\",\"00\"]]", "01", "Fullbackup", "com.calvodex.rmp.dashboard.ScheduleFullBackup");
					fullbackupScheduler.updateSchedule();
				}
				CommonUtil.getPersistence().update(backupSettingsDataObject);
			}
			LogWriter.general.info("resetDefaultADBackupSchedules completed");
		}
		catch(Exception ex)
		{
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Runs only when IS_DAILY_FULLBACKUP_ENABLED is not true. It collects backup-configured
	 * domains whose full-backup scheduler has a Calendar row with REPEAT_FREQUENCY DAILY and
	 * resets their schedules through resetBackupSchedulerforDomain. A domain without a full-backup
	 * scheduler row is skipped.
	 */
	public static void resetFreeEditionADBackupScheduler()
	{
		try
		{
			LogWriter.general.info("resetFreeEditionADBackupScheduler called...");
			// A missing parameter parses as false, so the reset runs.
			if(!Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_DAILY_FULLBACKUP_ENABLED")))
			{
				ArrayList<Long> schedulerResetDomainID = new ArrayList<>();
				for(Properties props : DOMAINDETAILS)
				{
					boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
					if(isBackupConfigured)
					{
						Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString());
						// A result of 0 means no scheduler row was found, or the lookup failed.
						Long scheduleID = getFullBackupScheduleIdForDomain(domainId);
						if(scheduleID.longValue() != 0L)
						{
							SelectQuery query = new SelectQueryImpl(Table.getTable("Calendar"));
							query.addSelectColumn(Column.getColumn("Calendar", "*"));
							Criteria schedulerCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, 0);
							query.setCriteria(schedulerCriteria.and(new Criteria(Column.getColumn("Calendar", "REPEAT_FREQUENCY"), "DAILY", 0)));
							DataObject dataObject = DataAccess.get(query);
							if(!dataObject.isEmpty())
							{
								schedulerResetDomainID.add(domainId);
							}
						}
					}
				}
				resetBackupSchedulerforDomain(schedulerResetDomainID);
			}
			else
			{
				LogWriter.general.info("resetFreeEditionADBackupScheduler skipped due to daily fullbackup enabled");
			}
			LogWriter.general.info("resetFreeEditionADBackupScheduler completed");
		}
		catch(Exception ex)
		{
			LogWriter.general.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Returns the SCHEDULER_ID of the first RMPBackupScheduler row for the domain with BACKUP_TYPE
	 * 1. Returns 0 when no such row exists or the query fails.
	 */
	private static Long getFullBackupScheduleIdForDomain(long domainId)
	{
		Long scheduleId = 0L;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupScheduler"));
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("RMPBackupScheduler", "BACKUP_TYPE"), 1, QueryConstants.EQUAL)));
			query.addSelectColumn(Column.getColumn("RMPBackupScheduler", "*"));
			DataObject dataObject = DataAccess.get(query);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("RMPBackupScheduler");
				if(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					scheduleId = (Long) row.get("SCHEDULER_ID");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
		return scheduleId;
	}

	/**
	 * Resets the given domains' settings and schedulers the way resetDefaultADBackupSchedules
	 * does, but without filtering on their current frequency. The incremental frequency is 2 on
	 * the Free edition and 1 otherwise; full backups always get frequency 2 at 12:00. An empty
	 * list does nothing.
	 */
	private static void resetBackupSchedulerforDomain(ArrayList<Long> configuredDomains)
	{
		try
		{
			LogWriter.general.info("configured domains: " + configuredDomains);
			if(!configuredDomains.isEmpty())
			{
				int incFrequency = 1;
				// Reads the static ProductSubscriptionInfo.subscriptionType field, so the edition
				// is whatever that field holds when this runs.
				if(ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal())
				{
					incFrequency = 2;
				}
				SelectQuery backupSettingsSelectQuery = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
				backupSettingsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
				Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), configuredDomains.toArray(), QueryConstants.IN);
				backupSettingsSelectQuery.setCriteria(domainIdCriteria);
				DataObject backupSettingsDataObject = CommonUtil.getPersistence().get(backupSettingsSelectQuery);
				Iterator backupSettingsIterator = backupSettingsDataObject.getRows("RMPBackupSettings");
				while(backupSettingsIterator.hasNext())
				{
					Row row = (Row) backupSettingsIterator.next();
					long domainId = (Long) row.get("DOMAIN_ID");
					row.set("BACKUP_FREQUENCY", incFrequency);
					row.set("WEEKLY_MASK", "01");
					row.set("TIMES", "[[\"02\",\"00\"]]");
					row.set("FULL_BACKUP_FREQUENCY", 2);
					row.set("FULL_MASK", "01");
					row.set("FULL_TIMES", "[[\"12\",\"00\"]]");
					backupSettingsDataObject.updateRow(row);
					LogWriter.general.info("resetting AD backup schedules for domain[" + domainId + "]");
					BackupScheduler backupScheduler = new BackupScheduler(domainId, String.valueOf(incFrequency), "[[\"02\",\"00\"]]", "01", "backup", "com.calvodex.rmp.dashboard.ScheduleBackup");
					backupScheduler.updateSchedule();
					BackupScheduler fullbackupScheduler = new BackupScheduler(domainId, "2", "[[\"12\",\"00\"]]", "01", "Fullbackup", "com.calvodex.rmp.dashboard.ScheduleFullBackup");
					fullbackupScheduler.updateSchedule();
				}
				CommonUtil.getPersistence().update(backupSettingsDataObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : " + e);
		}
	}

}
