/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.DBSyncModulesContainer: the sync
 * modules through which integrated products of the suite share table rows (which table belongs to which
 * module, which columns go out under which names). The suite's other products and their module definitions
 * are not part of this install, so no module is defined: nothing is published and no column is synced. */
package com.calvodex.ads.fw.dbsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DBSyncModulesContainer {
	private static final Map<String, String> TABLE_MODULES = new HashMap<>();
	private static final Map<String, JSONObject> COLUMN_SYNC_DETAILS = new HashMap<>();
	private static final Map<String, List<String>> UNIQUE_COLUMNS = new HashMap<>();

	/** Table name to module name. */
	public static Map<String, String> getTableModuleMap() {
		return TABLE_MODULES;
	}

	/** COLUMN_NAME and SYNC_NAME of a synced column, or null when the column is not synced. */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
		return COLUMN_SYNC_DETAILS.get(tableName + "." + columnName);
	}

	public static List<String> getUniqueTableColumnsForModule(String moduleName) {
		return new ArrayList<>(UNIQUE_COLUMNS.getOrDefault(moduleName, new ArrayList<>()));
	}

	/** Queues every row of the modules' tables for the subscribers; a module that is not defined has none. */
	public static void publishExistingData(String[] moduleNames) {
		for (String moduleName : moduleNames) {
			if (!TABLE_MODULES.containsValue(moduleName)) {
				DBSynchronizer.LOGGER.info("DBSync: module " + moduleName + " is not defined; nothing to publish");
			}
		}
	}
}
