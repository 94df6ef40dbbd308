/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.db.DBUtil: the same as
 * com.calvodex.ads.fw.db.util.DBUtil, to which it hands on. Only the members the program calls. */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

public class DBUtil {

	public static Row getFirstRow(String tableName, Criteria criteria) throws Exception {
		return com.calvodex.ads.fw.db.util.DBUtil.getFirstRow(tableName, criteria);
	}
}
