/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.CustomizationHandler: a
 * user's dashboard layout (the ADSLayout, ADSLayoutTabs, ADSLayoutLHS and ADSTabVsContainer tables). Only the
 * members the program calls. */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CustomizationHandler {

	/** The user's layout of that name with its tabs, their left-hand entries and their containers. */
	public static DataObject getLayoutDataObject(Long userId, String layoutName) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject result = persistence.constructDataObject();
		Criteria layoutCriteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL));
		DataObject layout = persistence.get("ADSLayout", layoutCriteria);
		if (layout.isEmpty()) {
			return result;
		}
		Row layoutRow = layout.getFirstRow("ADSLayout");
		result.addRow(layoutRow);
		Iterator tabs = persistence.get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutRow.get("LAYOUT_ID"), QueryConstants.EQUAL)).getRows("ADSLayoutTabs");
		while (tabs.hasNext()) {
			Row tab = (Row) tabs.next();
			result.addRow(tab);
			for (String table : new String[] {"ADSLayoutLHS", "ADSTabVsContainer"}) {
				Iterator rows = persistence.get(table, new Criteria(Column.getColumn(table, "TAB_ID"), tab.get("TAB_ID"), QueryConstants.EQUAL)).getRows(table);
				while (rows.hasNext()) {
					result.addRow((Row) rows.next());
				}
			}
		}
		return result;
	}

	/** A new row of the table with the row's values, leaving out the excluded columns. */
	public static Row copyRow(Row row, String tableName, String[] excludedColumns) {
		List<String> excluded = Arrays.asList(excludedColumns);
		Row copy = new Row(tableName);
		for (Object name : row.getColumns()) {
			String column = (String) name;
			if (!excluded.contains(column) && row.get(column) != null) {
				copy.set(column, row.get(column));
			}
		}
		return copy;
	}

	/** The name of the user's own layout, or null when the user has none. */
	public static String getLayoutName(Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
		DataObject layout = CommonUtil.getPersistence().get("ADSLayout", criteria);
		return layout.isEmpty() ? null : (String) layout.getFirstRow("ADSLayout").get("LAYOUT_NAME");
	}
}
