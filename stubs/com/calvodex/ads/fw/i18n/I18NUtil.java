/* Stand-in for the maker's product framework class com.calvodex.ads.fw.i18n.I18NUtil: the same as
 * com.calvodex.ads.fw.common.i18n.I18NUtil, to which it hands on. Only the members the program calls. */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

public class I18NUtil {

	public static Locale getDefaultLocale() {
		return com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale();
	}
}
