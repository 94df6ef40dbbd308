/*
 * ResourceBundle over the ApplicationResources properties in server.dir/resources/rmp, loaded from
 * the base file by the no-argument constructor, or from the locale file with the base file as
 * fallback, and in both cases then overlaid by ApplicationResources_dev.properties when present.
 * Lookups return the key when a value is missing or empty. The two-argument handleGetObject fills
 * positional {n} placeholders by plain text replacement.
 */
package com.calvodex.rmp.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class RmpResourceBundle extends ResourceBundle {
	/**
	 * Stays null if the first file cannot be read; handleGetObject then returns keys unchanged.
	 */
	private Properties resBund = null;
	public RmpResourceBundle(){
			String fileName=null;
			FileInputStream fis = null;
		try
		{
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" +  File.separator +  "ApplicationResources.properties";
			fis = new FileInputStream(fileName);
			resBund = new Properties();
			resBund.load(fis);
			fis.close();
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" +  File.separator +  "ApplicationResources_dev.properties";
                        if(new File(fileName).exists())
                        {
                                fis = new FileInputStream(fileName);
                                resBund.load(fis);
                                fis.close();

                        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public RmpResourceBundle(Locale locale){
		try
		{
			String fName = "ApplicationResources";
			String fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" +  File.separator + getLocaleFile(fName, locale);
			File propFile = new File(fileName);
			// e.g. for de_DE, ApplicationResources_de_DE.properties is used if present, else
			// ApplicationResources.properties.
			if(!propFile.exists())
			{
				fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" +  File.separator +  "ApplicationResources.properties";
			}
			FileInputStream fis = new FileInputStream(fileName);
			resBund = new Properties();
			resBund.load(fis);
			fis.close();
			fileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" +  File.separator +  "ApplicationResources_dev.properties";
			// The dev file is loaded last, so any key it defines overrides the locale or base
			// value.
			if(new File(fileName).exists())
			{
					fis = new FileInputStream(fileName);
					resBund.load(fis);
					fis.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * e.g. de_DE gives ApplicationResources_de_DE.properties, a bare de gives
	 * ApplicationResources.properties, and a null locale gives an empty string.
	 */
	private String getLocaleFile(String fName, Locale locale)
	{
	    String file = "", language = null, country = null;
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
	public Enumeration getKeys(){
		return this.resBund.keys();
	}
	public Object handleGetObject(String key){
		if(resBund == null)
			return key;
		if(resBund.get(key) == null || "".equals(resBund.get(key)))
			return key;
		return resBund.get(key);
	}

	/**
	 * Replaces each {i} with value[i] in order, e.g. '{0} of {1}' with [2, 5] gives '2 of 5';
	 * unlike MessageFormat, quotes and format types are not interpreted.
	 */
	public String handleGetObject(String key,String[] value)
	{
		try
		{
			// A missing key makes get return null, so toString throws and the general catch below
			// handles it.
			if(resBund == null || resBund.get(key).toString()==null || "".equals(resBund.get(key).toString()))
			{
				return key.trim();
			}

			String keyValue = resBund.get(key).toString();
			for(int i=0;i<value.length;i++)
			{
				keyValue = keyValue.replace("{"+i+"}", value[i]);
			}return keyValue;
		}
		catch(MissingResourceException ex)
		{
			if(parent == null)
			{
				return key.trim();
			}
			else
			{
				try
				{
					String keyValue = parent.getString(key);
					for(int i=0;i<value.length;i++)
					{
						keyValue = keyValue.replace("{"+i+"}", value[i]);
					}
					return keyValue;
				}
				catch(MissingResourceException exce)
				{
					return key.trim();
				}
			}
		}
		catch(Exception e)
		{
			// On failure the placeholders are filled into the key text instead, so a key such as
			// 'Total {0}' still reads sensibly.
			String keyValue = key;
			for(int i=0;i<value.length;i++)
			{
				keyValue = keyValue.replace("{"+i+"}", value[i]);
			}
			return keyValue;
		}
	}
}
