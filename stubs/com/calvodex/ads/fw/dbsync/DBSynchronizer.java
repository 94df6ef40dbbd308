/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.DBSynchronizer: only the members the program calls. */
package com.calvodex.ads.fw.dbsync;

public class DBSynchronizer {
}
