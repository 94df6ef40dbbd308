/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.layout.customization.TabsHandler: only the members the program calls. */
package com.calvodex.ads.fw.common.layout.customization;

public class TabsHandler {
}
