/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.db.DBUtil: only the members the program calls. */
package com.calvodex.ads.fw.common.db;

public class DBUtil {
}
