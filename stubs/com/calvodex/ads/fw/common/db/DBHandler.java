/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.db.DBHandler: the persistence
 * service. Only the members the program calls. */
package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

public class DBHandler {

	public static Persistence getPersistenceObject() {
		return CommonUtil.getPersistence();
	}
}
