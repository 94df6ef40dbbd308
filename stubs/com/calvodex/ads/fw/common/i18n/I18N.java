/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.i18n.I18N: only the members the program calls. */
package com.calvodex.ads.fw.common.i18n;

public class I18N {
}
