/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.common.layout.ComponentDataProvider: only the members the program calls. */
package com.calvodex.ads.fw.common.layout;

public interface ComponentDataProvider {
}
