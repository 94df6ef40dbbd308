/*
 * Caches, for every tenant, a map from object ID to the object's current GUID, filled from each
 * tenant's current-data table when the class loads. Lookups and updates go through
 * class-synchronized methods, and updateObjectGUID can also write the new GUID to the database.
 * addTenant and removeTenant keep the cache in step as tenants are added or dropped.
 */
package com.calvodex.rmp.azure;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ObjCurrentDataCache {
	/**
	 * A plain HashMap; every access after class loading goes through a method synchronized on
	 * the class.
	 */
	private static Map<Long, Map<Long, String>> tenantVsObjects = new HashMap<>();
	
	static {
		// A failure while loading is only logged; tenants loaded before the failure stay cached,
		// and the rest are absent until addTenant is called for them.
		try {
			loadCache();
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Throws when either the tenant or the object ID is unknown, and the message does not say
	 * which one was missing.
	 */
	public static synchronized String getObjectCurrentGUID(long tenantId, long objectId) throws Exception {
		if (tenantVsObjects.containsKey(tenantId)) {
			Map<Long, String> objectIdVsGUID = tenantVsObjects.get(tenantId);
			if (objectIdVsGUID.containsKey(objectId)) {
				return objectIdVsGUID.get(objectId);
			}
		}
		
		throw new Exception("Object with ID: " + objectId + " not found.");
	}
	
	public static synchronized void updateObjectGUID(long tenantId, long objectId, String newGUID, boolean updateDatabase) throws Exception {
		// The tenant must already be cached; an unknown object ID under a known tenant is simply
		// added to the map.
		if (tenantVsObjects.containsKey(tenantId)) {
			Map<Long, String> objectIdVsGUID = tenantVsObjects.get(tenantId);
			objectIdVsGUID.put(objectId, newGUID);
			// The database write happens while the class lock is held, so other cache calls wait
			// for it to finish.
			if(updateDatabase) {
				updateNewObjectGUID(tenantId, objectId, newGUID);
			    LogWriter.azure.info(" updateObjectGUID completed");
			}
		} else {
			throw new Exception("Object with ID: " + objectId + " not found.");
		}
	}
	
	private static void updateNewObjectGUID(long tenantId, long objectId, String newObjectGUID) throws Exception {
		String OBJ_CURRENT_DATA_TABLE_NAME = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
		UpdateQuery updateObject = new UpdateQueryImpl(OBJ_CURRENT_DATA_TABLE_NAME);
		updateObject.setUpdateColumn("OBJECT_GUID", newObjectGUID);
		Criteria objectIdCriteria = new Criteria(Column.getColumn(OBJ_CURRENT_DATA_TABLE_NAME, "OBJECT_ID"), objectId,
				QueryConstants.EQUAL);
		updateObject.setCriteria(objectIdCriteria);
		// Updates every row in the tenant's table with a matching OBJECT_ID; no row is inserted if
		// none matches.
		CommonUtil.getPersistence().update(updateObject);
	}
	
	/**
	 * Replaces any existing map for the tenant with an empty one, dropping its cached GUIDs.
	 */
	public static synchronized void addTenant(Long tenantId) {
		tenantVsObjects.put(tenantId, new HashMap<>());
	}
	
	public static synchronized void removeTenant(Long tenantId) {
		tenantVsObjects.remove(tenantId);
	}
	
	/**
	 * Called only from the static initializer, which the JVM runs once under its own
	 * class-initialization lock, so this method needs no synchronized keyword.
	 */
	private static void loadCache() throws Exception {
		Long[] tenants = AzureConfigurationServer.getAllO365AccountIds();

		for (long tenantId : tenants) {
			Map<Long, String> objectIdVsGuid = new HashMap<>();

			String currentInfoTableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
			// A tenant without a table still gets an empty map, so later updateObjectGUID calls
			// for that tenant succeed.
			if (DBUtil.isTableExists(currentInfoTableName)) {
				Connection connection = null;
				Statement stmt = null;
				ResultSet resultSet = null;
				try {
					SelectQuery query = new SelectQueryImpl(Table.getTable(currentInfoTableName));
					query.addSelectColumn(Column.getColumn(currentInfoTableName, "OBJECT_ID"));
					query.addSelectColumn(Column.getColumn(currentInfoTableName, "OBJECT_GUID"));

					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					// Auto-commit is turned off and a fetch size is set so that drivers which
					// support it stream rows in batches of 1000 instead of loading the whole table
					// at once.
					connection.setAutoCommit(false);
					stmt = connection.createStatement();
					stmt.setFetchSize(1000);

					resultSet = stmt.executeQuery(relationalAPI.getSelectSQL(query));
					while (resultSet.next()) {
						objectIdVsGuid.put(resultSet.getLong("OBJECT_ID"), resultSet.getString("OBJECT_GUID"));
					}
				} finally {
					// Closed in reverse order of opening; close errors are logged and not
					// rethrown.
					try {
						if (resultSet != null) {
							resultSet.close();
						}
						if (stmt != null) {
							stmt.close();
						}
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
						LogWriter.azure.severe(LogWriter.getStackTrace(e));
					}
				}
			}

			tenantVsObjects.put(tenantId, objectIdVsGuid);
		}
	}
	
}
