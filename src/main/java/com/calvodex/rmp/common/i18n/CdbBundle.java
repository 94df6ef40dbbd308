/*
 * Builds a ResourceBundle from a single properties file. The constructor picks the
 * language_COUNTRY file when the locale has both parts and that file exists, otherwise the base
 * file, and loads it once. Lookups then read only those loaded properties.
 */
package com.calvodex.rmp.common.i18n;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Messages of the change-database tool, read from
 * &lt;server.dir&gt;/resources/rmp/ApplicationResources_cdb[_language_COUNTRY].properties. A key
 * without a message gives the key itself.
 */
public class CdbBundle extends ResourceBundle
{
	private final Properties cdbProps = new Properties();

	public CdbBundle(Locale locale)
	{
		String fName = "ApplicationResources_cdb";
		String dir = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator;
		File propFile = new File(dir + getLocaleFile(fName, locale));
		if(!propFile.isFile())
		{
			propFile = new File(dir + fName + ".properties");
		}
		// A file that cannot be opened or read is only logged. The bundle stays empty, so every
		// lookup returns its key.
		try(FileInputStream ins = new FileInputStream(propFile))
		{
			cdbProps.load(ins);
		}
		catch(Exception e)
		{
			LogWriter.general.warning("Could not read " + propFile + ": " + LogWriter.getStackTrace(e));
		}
	}

	private String getLocaleFile(String fName, Locale locale)
	{
		// A locale with only a language, such as fr, goes straight to the base file; fr_FR gives
		// ApplicationResources_cdb_fr_FR.properties.
		if(locale == null || locale.getLanguage().isEmpty() || locale.getCountry().isEmpty())
		{
			return fName + ".properties";
		}
		return fName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties";
	}

	@Override
	public Enumeration<String> getKeys()
	{
		return (Enumeration) cdbProps.keys();
	}

	@Override
	protected Object handleGetObject(String key)
	{
		String value = cdbProps.getProperty(key);
		// An empty message is treated like a missing one.
		return (value == null || value.isEmpty()) ? key : value;
	}
}
