/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.util.ProductDataProvider: only the members the program calls. */
package com.calvodex.ads.fw.util;

public interface ProductDataProvider {
}
