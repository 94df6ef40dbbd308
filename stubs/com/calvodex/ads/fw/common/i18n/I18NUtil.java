/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.i18n.I18NUtil: locales of the
 * server and of users, from the ADSLocaleDetails (LOCALE_ID, LANGUAGE, COUNTRY) and ADSUserVsLocale (USER_ID,
 * LOCALE_ID) tables. Only the members the program calls. */
package com.calvodex.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtil {
	private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

	/** The server's locale. */
	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	/** The locale id the user chose (ADSUserVsLocale); null when the user is not given or chose none. */
	public static Long getLocaleId(Long userId) {
		if (userId == null) {
			return null;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSUserVsLocale", new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Object localeId = dataObject.getFirstRow("ADSUserVsLocale").get("LOCALE_ID");
				return localeId == null ? null : Long.valueOf(localeId.toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "I18NUtil.getLocaleId", e);
		}
		return null;
	}

	public static Locale getLocale(Long localeId) {
		return getLocale(localeId, getDefaultLocale());
	}

	/** The locale of the ADSLocaleDetails row; the fallback when there is none or it names no language
	 * (the browser's default). */
	public static Locale getLocale(Long localeId, Locale fallback) {
		if (localeId == null) {
			return fallback;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSLocaleDetails");
				String language = (String) row.get("LANGUAGE");
				String country = (String) row.get("COUNTRY");
				if (language != null && !language.isEmpty()) {
					return new Locale(language, country == null ? "" : country);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "I18NUtil.getLocale", e);
		}
		return fallback;
	}
}
