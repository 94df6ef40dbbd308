/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.DBSyncModulesContainer: the sync
 * modules through which integrated products of the suite share table rows (which table belongs to which
 * module, which columns go out under which names). The suite's other products and their module definitions
 * are not part of this install, so no module is defined: no table is published and no column is synced. */
package com.calvodex.ads.fw.dbsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DBSyncModulesContainer {

	/** Table name to module name: none. */
	public static Map<String, String> getTableModuleMap() {
		return new HashMap<>();
	}

	/** COLUMN_NAME and SYNC_NAME of a synced column; null, as no column is synced. */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
		return null;
	}

	public static List<String> getUniqueTableColumnsForModule(String moduleName) {
		return new ArrayList<>();
	}

	/** Would queue every row of the modules' tables for the subscribers; no module is defined. */
	public static void publishExistingData(String[] moduleNames) {
		DBSynchronizer.LOGGER.info("DBSync: no sync module is defined; nothing to publish for " + String.join(", ", moduleNames));
	}
}
