/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.XMLHandler: only the members the program calls. */
package com.calvodex.ads.fw.util;

public class XMLHandler {
}
