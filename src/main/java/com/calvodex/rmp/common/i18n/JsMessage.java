/*
 * Builds a ResourceBundle of script-side messages by merging properties files under
 * server.dir/resources/rmp: the jsMessage, gpoMgmt and BMR_VM folders, each giving its
 * locale-specific ApplicationResources_script file or the plain one as fallback, then an optional
 * _dev file from jsMessage. Properties.load overwrites existing keys, so later files win over
 * earlier ones. Lookups return the key itself when a value is missing or empty, and getJsonObject
 * exposes all merged entries as JSON.
 */
package com.calvodex.rmp.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class JsMessage extends ResourceBundle
{
	private Properties jsProps;

	public JsMessage(Locale locale)
	{
		// Stays null if the first file cannot be opened, which handleGetObject answers by
		// returning keys unchanged.
		jsProps = null;
		String fName = "ApplicationResources_script";
		String fileName=null;
		FileInputStream ins = null;
		File propFile = null;
		try
		{
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "jsMessage" + File.separator + getLocaleFile(fName, locale);
			propFile = new File(fileName);
			// For en_US this tries ApplicationResources_script_en_US.properties and otherwise
			// falls back to ApplicationResources_script.properties.
			if(!propFile.exists())
			{
				fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "jsMessage" + File.separator +  fName + ".properties";
			}
			ins = new FileInputStream(fileName);
			jsProps =  new Properties();
			jsProps.load(ins);
			ins.close();
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "gpoMgmt" + File.separator + getLocaleFile(fName, locale);
			propFile = new File(fileName);
			if(!propFile.exists())
			{
				fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "gpoMgmt" + File.separator +  fName + ".properties";
			}
			ins = new FileInputStream(fileName);
			// Loading into the same Properties merges keys; a duplicate key here replaces the
			// value from jsMessage.
			jsProps.load(ins);
			ins.close();
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "BMR_VM" + File.separator + getLocaleFile(fName, locale);
                        propFile = new File(fileName);
                        if(!propFile.exists())
                        {
                                fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "BMR_VM" + File.separator +  fName + ".properties";
                        }
                        ins = new FileInputStream(fileName);
                        jsProps.load(ins);
			ins.close();
			// The _dev file is optional and loaded last, so its entries override every earlier
			// file.
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator +"rmp" +  File.separator + "jsMessage" + File.separator +  fName + "_dev.properties";
			propFile = new File(fileName);
                        if(propFile.exists())
			{
				ins = new FileInputStream(fileName);
				jsProps.load(ins);
				ins.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * With params the value goes through MessageFormat, e.g. 'Found {0} items' with [3] gives
	 * 'Found 3 items'; without params the raw value is returned, null when the key is absent.
	 */
	public String getValue(String key, Object[] params)
	{
		String message = null;
		if(params != null)
		{
			message = MessageFormat.format(jsProps.getProperty(key), params);
		} else
		{
			message = jsProps.getProperty(key);
		}
		return message;
	}

	/**
	 * Builds name_language_country.properties only when both parts are non-empty; a language-only
	 * locale such as fr gives name.properties, and a null locale gives an empty string.
	 */
	public String getLocaleFile(String fName, Locale locale)
	{
	    String file = "";
		String language = null, country = null;

	    try
	    {
	        if (locale != null)
	        {

	            language = locale.getLanguage();
	            country = locale.getCountry();
	            if (country == null || country.equals("") || language == null || language.equals("")) {
					file = fName + ".properties";
				}
				else {
					file = fName + "_" + language + "_" + country + ".properties";
				}

	        }
	    }
	    catch (Exception ex)
	    {
			ex.printStackTrace();
	    }
	    return file;
	}

	@Override
	public Enumeration getKeys(){
		return this.jsProps.keys();
	}

	@Override
	public Object handleGetObject(String key){
		if(jsProps == null)
			return key;
		// Empty values count as missing, so callers see the key rather than a blank.
		if(jsProps.get(key) == null || "".equals(jsProps.get(key)))
			return key;
		return jsProps.get(key);
	}

	public JSONObject getJsonObject(){
		return new JSONObject(jsProps);
	}
}
