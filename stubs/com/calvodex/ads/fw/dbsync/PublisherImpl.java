/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.PublisherImpl: turns a changed
 * table row into a sync event (MODULE_NAME, OPERATION, COLUMNS of NAME / VALUE / ORIGINAL_VALUE) and queues it
 * for the subscribers (DBSynchronizer). Only the members the program's subclass uses. */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl {
	private JSONObject currentRow;

	/** Starts the event of one row. */
	protected void createRow(String moduleName, int operation) {
		currentRow = new JSONObject().put("MODULE_NAME", moduleName).put("OPERATION", operation).put("COLUMNS", new JSONArray());
	}

	protected void addColumn(String name, String value, String originalValue) {
		JSONObject column = new JSONObject().put("NAME", name).put("VALUE", value == null ? JSONObject.NULL : value);
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue);
		currentRow.getJSONArray("COLUMNS").put(column);
	}

	/** Ends the row's event and queues it. */
	protected void addRowtoEvent() {
		DBSynchronizer.queue(currentRow);
		currentRow = null;
	}

	/** The synced column of the row (details from DBSyncModulesContainer): its sync NAME and its VALUE, as text. */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
		Object value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
		String text = value == null ? "" : value.toString();
		return new JSONObject().put("NAME", columnSyncDetails.optString("SYNC_NAME", columnSyncDetails.getString("COLUMN_NAME"))).put("VALUE", text).put("ORIGINAL_VALUE", text);
	}

	/** Publishes the row's synced columns. */
	public void addRow(Row row) throws Exception {
		addRow(row, row.getColumns());
	}

	/** Publishes the named columns of the row, when its table belongs to a sync module. */
	public void addRow(Row row, List<String> columnList) throws Exception {
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(row.getOriginalTableName());
		if (moduleName == null) {
			return;
		}
		createRow(moduleName, row.getOperationIndex());
		for (String columnName : columnList) {
			JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(row.getOriginalTableName(), columnName);
			if (details != null) {
				JSONObject column = constructColumn(row, details);
				addColumn(column.getString("NAME"), column.getString("VALUE"), column.getString("ORIGINAL_VALUE"));
			}
		}
		addRowtoEvent();
	}
}
