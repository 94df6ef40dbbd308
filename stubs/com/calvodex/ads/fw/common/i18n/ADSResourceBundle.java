/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.i18n.ADSResourceBundle: the
 * product's messages for one locale, read from the product's own bundle,
 * <server.dir>/resources/rmp/ApplicationResources[_language_COUNTRY].properties. A key with no text answers as
 * itself. */
package com.calvodex.ads.fw.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the base properties file and then, when the locale has a country, the language_COUNTRY
 * file over it into one map that serves lookups and keys.
 */
public class ADSResourceBundle extends ResourceBundle {
	private static final Logger LOGGER = Logger.getLogger(ADSResourceBundle.class.getName());
	private final Properties messages = new Properties();
	private final Locale locale;

	public ADSResourceBundle(Locale locale) {
		this.locale = locale;
		load("ApplicationResources.properties");
		if (locale != null && !locale.getCountry().isEmpty()) {
			load("ApplicationResources_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
		}
	}

	private void load(String name) {
		File file = new File(System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp", name);
		if (!file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ADSResourceBundle: cannot read " + name, e);
		}
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	protected Object handleGetObject(String key) {
		String value = messages.getProperty(key);
		// Because this returns the key, never null, getString and getObject never throw
		// MissingResourceException here, unlike plain java.util.ResourceBundle.
		return (value == null || value.isEmpty()) ? key : value;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(messages.stringPropertyNames());
	}
}
