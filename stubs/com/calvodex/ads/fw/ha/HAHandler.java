/* Stand-in for the maker's product framework class com.calvodex.ads.fw.ha.HAHandler: only the members the program calls. */
package com.calvodex.ads.fw.ha;

public class HAHandler {
}
