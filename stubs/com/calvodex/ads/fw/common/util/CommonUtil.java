/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.util.CommonUtil: only the members the program calls. */
package com.calvodex.ads.fw.common.util;

public class CommonUtil {
}
