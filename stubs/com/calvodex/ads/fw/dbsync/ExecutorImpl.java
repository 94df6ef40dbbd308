/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.ExecutorImpl: applies a row that
 * another product of the suite synced here (MODULE_NAME, OPERATION, COLUMNS of NAME / VALUE) to the module's
 * table. No sync module is defined in this install (DBSyncModulesContainer), so no row is applied. Only the
 * members the program's subclass uses. */
package com.calvodex.ads.fw.dbsync;

import org.json.JSONObject;

public class ExecutorImpl {

	/** Why the row was not applied: its module is not defined here. */
	public String execute(JSONObject jsonRow) {
		return "ads.dbsync.unknown_module";
	}
}
