/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.LayoutBean: a dashboard
 * layout's tabs, from the ADSLayoutTabs table. Only the members the program calls. */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class LayoutBean {

	/** Each tab of the layout (its columns: TAB_ID, TAB_NAME ...) under its TAB_ID. */
	public JSONObject getTabs(long layoutId) {
		JSONObject tabs = new JSONObject();
		Iterator rows;
		try {
			rows = CommonUtil.getPersistence().get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL)).getRows("ADSLayoutTabs");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the tabs of layout " + layoutId, e);
		}
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject tab = new JSONObject();
			for (Object name : row.getColumns()) {
				String column = (String) name;
				if (row.get(column) != null) {
					tab.put(column, row.get(column));
				}
			}
			tabs.put(String.valueOf(row.get("TAB_ID")), tab);
		}
		return tabs;
	}
}
