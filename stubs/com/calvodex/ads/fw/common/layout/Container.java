/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.Container: only the members the program calls. */
package com.calvodex.ads.fw.common.layout;

public class Container {
}
