/* Stand-in for the maker's product framework class com.calvodex.ads.fw.db.util.DBUtil: row helpers over the
 * persistence layer. Only the members the program calls. */
package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

public class DBUtil {

	/** The first row of the table that matches the criteria, or null when none does. */
	public static Row getFirstRow(String tableName, Criteria criteria) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
	}
}
