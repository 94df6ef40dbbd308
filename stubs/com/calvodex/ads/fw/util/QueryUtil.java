/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.QueryUtil: only the members the program calls. */
package com.calvodex.ads.fw.util;

public class QueryUtil {
}
