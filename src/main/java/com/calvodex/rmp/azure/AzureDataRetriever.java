/*
 * Reads per-tenant Azure backup data and reports usage figures. getObjectVersionInfo looks up one
 * object's stored backup version in the tenant's Elasticsearch index and returns its data,
 * attribute list and change type as JSON. The two update methods read database tables, build one
 * Properties map per tenant or per recovery operation, and pass each map to MeTrackerUtil. They
 * catch and log every exception instead of throwing it.
 */
package com.calvodex.rmp.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class AzureDataRetriever {
	public static JSONObject getObjectVersionInfo(long tenantId,long backupId,long objectId) throws Exception {
		ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId));
		BoolQueryBuilder finalQuery = new BoolQueryBuilder();
		// Both terms sit under must, so a hit needs the exact backup ID and the exact object ID;
		// only the first hit is used even if several match.
		finalQuery.must(new TermQueryBuilder("BACKUP_ID",backupId));
		finalQuery.must(new TermQueryBuilder("OBJECT_ID",objectId));
		retriever.setQuery(finalQuery);
		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
		if(searchHits.size()>0) {
			Map<String, Object> source = searchHits.get(0).getSourceAsMap();
			JSONObject result = new JSONObject();
			// BACKUP_DATA is read as text and parsed into a JSONObject, while ATTR_LIST and
			// CHANGE_TYPE are copied as stored.
			result.put("BACKUP_DATA",new JSONObject(source.get("BACKUP_DATA").toString()));
			result.put("ATTR_LIST",source.get("ATTR_LIST"));
			result.put("CHANGE_TYPE",source.get("CHANGE_TYPE"));
			return result;
		}else {
			// An empty search result is reported as an exception rather than an empty object, so
			// callers must handle the throw.
			throw new Exception("Error while retreving the data, please try again.");
		}
	}
	/**
     * To update azure backup data to metracker
     */
    public static void updateAzureBackupData(){
		try
		{
			// Both tables are fetched whole, once, and then filtered in memory per tenant with
			// getRow/getRows, so there is no query per tenant.
			SelectQuery query =  new SelectQueryImpl(Table.getTable("AzureObjectWiseCounts"));
			query.addSelectColumn(Column.getColumn("AzureObjectWiseCounts", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			SelectQuery backupQuery =  new SelectQueryImpl(Table.getTable("AzureBackupSettings"));
			backupQuery.addSelectColumn(Column.getColumn("AzureBackupSettings", "*"));
			DataObject backupdataObject = CommonUtil.getPersistence().get(backupQuery);			
			
			List<Long> domainIds = AzureBackupUtil.getAllTenantIds();
			
			for(Long domainId : domainIds){	
				Properties data = new Properties();
				data.put("DOMAIN_ID", domainId);
				Criteria settingsCriteria = new Criteria(Column.getColumn("AzureBackupSettings", "TENANT_ID"), domainId, QueryConstants.EQUAL);
				// Each tenant returned by getAllTenantIds needs a row in AzureBackupSettings; any
				// exception inside the loop jumps to the catch, so the remaining tenants are not
				// reported in that run.
				Row settingsRow = backupdataObject.getRow("AzureBackupSettings",settingsCriteria);	
				int backupFrequency = (int) settingsRow.get("INCREMENTAL_BACKUP_FREQUENCY");
				// 0 = hourly, 1 = daily, anything else = weekly
				if(backupFrequency == 0){
					data.put("BACKUP_SCHEDULER", "Hourly");
				}else if(backupFrequency == 1){
					data.put("BACKUP_SCHEDULER", "Daily");
				}else{
					data.put("BACKUP_SCHEDULER", "Weekly");
				}
				Criteria criteria = new Criteria(Column.getColumn("AzureObjectWiseCounts", "TENANT_ID"), domainId, QueryConstants.EQUAL);
				Iterator iterator = dataObject.getRows("AzureObjectWiseCounts", criteria);
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					int objectId = (int) row.get("OBJECT_TYPE");		
					// Rows whose OBJECT_TYPE is 9 are left out. For every other type, the type's
					// metrack name forms the keys "Tracked_" + name and "Enabled_" + name, which
					// hold that type's two counts.
					if(objectId != 9){			
						data.put("Tracked_"+AzureConstants.AzureObjectType.getMetrackName(objectId), (int)row.get("TRACKED_COUNT"));
						data.put("Enabled_"+AzureConstants.AzureObjectType.getMetrackName(objectId), (int)row.get("ENABLED_COUNT"));
					}
				}
				// One call per tenant, made after all its count rows are added, so each map
				// carries the tenant ID, the scheduler and every type count together.
				MeTrackerUtil.updateAzureBackupDataToMetracker(data);
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Error in updateAzureBackupData: "+e);
			e.printStackTrace();
		}
    }
    public static void updateAzureRecoveryData(){
		try
		{
			SelectQuery query =  new SelectQueryImpl(Table.getTable("AzureOperations"));
			query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
			// OPERATION_TYPE holds the enum ordinal, so the filter compares against
			// RESTORE.ordinal() and ROLLBACK.ordinal(); reordering the AzureOperationType
			// constants would change which rows match.
			Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.RESTORE.ordinal(), QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), AzureConstants.AzureOperationType.ROLLBACK.ordinal(), QueryConstants.EQUAL));
			query.setCriteria(criteria1);
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("AzureOperations");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				Properties data = new Properties();
				String optTypeStr = "Restore";
				int opType = (int) row.get("OPERATION_TYPE");
				// The criteria admit only the two types, so any row that is not RESTORE is a
				// ROLLBACK.
				if(opType != AzureConstants.AzureOperationType.RESTORE.ordinal()){
					optTypeStr = "Rollback";
				}
				data.put("OPERATION_TYPE", optTypeStr);
				// START_TIME is sent as its toString text, and OBJECT_COUNT is cast to long, so
				// that column must hold a Long.
				data.put("OPERATION_DATE", row.get("START_TIME").toString());
				data.put("OBJECT_COUNT", (long)row.get("OBJECT_COUNT"));
				
				// Each restore or rollback row is sent in its own call; the query has no time
				// filter, so every such operation in the table is sent on each run.
				MeTrackerUtil.updateAzureRecoveryDataToMetracker(data);
			}
		}
		catch(Exception e)
		{
			LogWriter.general.severe("Error in  updateAzureRecoveryData: "+e);
			e.printStackTrace();
		}
    }
}
