/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.i18n.I18N: hands out the message
 * bundle of a request's locale. Only the members the program calls. */
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class I18N {
	private static final I18N INSTANCE = new I18N();
	private final Map<Locale, ADSResourceBundle> bundles = new ConcurrentHashMap<>();

	public static I18N getInstance() {
		return INSTANCE;
	}

	public ADSResourceBundle getBundle(Locale locale) {
		return bundles.computeIfAbsent(locale, ADSResourceBundle::new);
	}

	/** The bundle of the user's chosen locale (the session's AAA_SYSTEM_SETTINGS USER_LOCALE), else the browser's. */
	public ADSResourceBundle getBundle(HttpServletRequest request) {
		Locale locale = null;
		HttpSession session = request.getSession(false);
		Object settings = session == null ? null : session.getAttribute("AAA_SYSTEM_SETTINGS");
		if (settings instanceof JSONObject && ((JSONObject) settings).opt("USER_LOCALE") instanceof Locale) {
			locale = (Locale) ((JSONObject) settings).get("USER_LOCALE");
		}
		return getBundle(locale != null ? locale : request.getLocale() != null ? request.getLocale() : I18NUtil.getDefaultLocale());
	}
}
