/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.customization.TabsHandler:
 * a tab's left-hand entry, from the ADSLayoutLHS table. Only the members the program calls. */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public class TabsHandler {

	/** The column's value of the tab's ADSLayoutLHS row, as text; null when there is none. */
	public static String getLHSTabDetails(long tabId, String column) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutLHS", new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, QueryConstants.EQUAL));
		Object value = dataObject.isEmpty() ? null : dataObject.getFirstRow("ADSLayoutLHS").get(column);
		return value == null ? null : value.toString();
	}
}
