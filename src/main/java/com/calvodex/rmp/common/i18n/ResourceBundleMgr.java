/*
 * Process-wide singleton that caches one bundle per locale for three kinds, RmpResourceBundle,
 * JsMessage and CdbBundle, each built on first request and reused afterwards. getBundle without an
 * argument uses the framework's default locale. getJsMessageBundle also replaces a null locale
 * with that default, while the other two lookups use the locale as given as the map key.
 */
package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.HashMap;
import java.util.Locale;

public class ResourceBundleMgr {
	private static ResourceBundleMgr instance = null;
	private HashMap rbLocaleMap = new HashMap();
	private HashMap jsLocaleMap = new HashMap();
	private HashMap cdbLocaleMap = new HashMap();
	private ResourceBundleMgr() {
	}
	public static ResourceBundleMgr getInstance(){
		synchronized (ResourceBundleMgr.class){
			if(instance == null)
				instance = new ResourceBundleMgr();
		}
		return instance;
	}
	public RmpResourceBundle getBundle(){
		Locale locale = I18NUtil.getDefaultLocale();
		return getResourceBundle(locale);
	}
	public RmpResourceBundle getBundle(Locale locale){
		return getResourceBundle(locale);
	}

	private RmpResourceBundle getResourceBundle(Locale locale) {
		RmpResourceBundle resourceBundle = null;
		try {
			// The Locale is the map key, so en_US and en get separate cached bundles.
			resourceBundle = (RmpResourceBundle)rbLocaleMap.get(locale);
			if(resourceBundle == null) {
				resourceBundle = new RmpResourceBundle(locale);
				rbLocaleMap.put(locale, resourceBundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resourceBundle;
	}

	/**
	 * This method is used to get a resource bundle for specified jsMessage
	 * @param locale
	 * @return JsMessage
	 */
	public JsMessage getJsMessageBundle(Locale locale) {
		JsMessage jsMessage = null;

		try {
			if(locale == null )
				locale = I18NUtil.getDefaultLocale();
			jsMessage = (JsMessage)jsLocaleMap.get(locale);
			if(jsMessage == null) {
				jsMessage = new JsMessage(locale);
				jsLocaleMap.put(locale, jsMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsMessage;
	}
	/**
	 * This method is used to get a resource bundle for specified cdb values
	 * @param locale
	 * @return CdbBundle
	 */
	public CdbBundle getCdbBundle(Locale locale) {
		CdbBundle cdbMessage = null;
		try{
			// A null locale is used as a key as it is, since HashMap accepts a null key.
			cdbMessage = (CdbBundle)cdbLocaleMap.get(locale);
			if(cdbMessage == null) {
				cdbMessage = new CdbBundle(locale);
				cdbLocaleMap.put(locale, cdbMessage);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return cdbMessage;
	}

}
