/* Stand-in for the maker's product framework class com.calvodex.ads.fw.db.util.DBUtil: only the members the program calls. */
package com.calvodex.ads.fw.db.util;

public class DBUtil {
}
