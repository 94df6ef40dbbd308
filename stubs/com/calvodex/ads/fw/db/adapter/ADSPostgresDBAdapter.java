/* Stand-in for the maker's product framework class com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter: only the members the program calls. */
package com.calvodex.ads.fw.db.adapter;

public class ADSPostgresDBAdapter {
}
