/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.ExecutorImpl: applies a row that
 * another product of the suite synced here (MODULE_NAME, OPERATION 1 add / 2 update / 3 delete, COLUMNS of
 * NAME / VALUE) to the module's table. Only the members the program's subclass uses. */
package com.calvodex.ads.fw.dbsync;

import java.util.Map;

import org.json.JSONObject;

public class ExecutorImpl {

	/** "success", or why the row was not applied. */
	public String execute(JSONObject jsonRow) {
		String moduleName = jsonRow.optString("MODULE_NAME");
		for (Map.Entry<String, String> entry : DBSyncModulesContainer.getTableModuleMap().entrySet()) {
			if (entry.getValue().equals(moduleName)) {
				return "ads.dbsync.module_without_columns";
			}
		}
		return "ads.dbsync.unknown_module";
	}
}
