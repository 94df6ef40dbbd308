/* Stand-in for the maker's product framework class com.calvodex.ads.fw.i18n.I18NUtil: only the members the program calls. */
package com.calvodex.ads.fw.i18n;

public class I18NUtil {
}
