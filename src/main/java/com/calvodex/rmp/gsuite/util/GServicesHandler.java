/*
 * Builds Google API clients for Directory, Gmail, People, Calendar and Drive, all sharing one HTTP
 * transport and JSON factory. Each factory method wraps the caller's OAuth credential so every
 * request it starts is first initialized by the credential and then given ten-minute timeouts. A
 * build error is logged and the method returns null, so callers must check for null.
 */
package com.calvodex.rmp.gsuite.util;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.drive.Drive;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.people.v1.PeopleService;

import java.io.IOException;

public class GServicesHandler
{
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	/**
	 * Created once in the static block below; if creation throws, the error is logged and this
	 * stays null, and every later builder receives null.
	 */
	private static NetHttpTransport httpTransport = null;
	private static final String APPLICATION_NAME = "RecoveryManagerPlus";

	static
	{
		try
		{
			httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	private static HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer)
	{
		return new HttpRequestInitializer()
		{
			@Override
			public void initialize(final HttpRequest httpRequest) throws IOException
			{
				// The credential initializes the request first, so the timeouts set next override
				// any it may have set.
				requestInitializer.initialize(httpRequest);
				// 10 × 60000 ms = 600000 ms.
				httpRequest.setConnectTimeout(10 * 60000); // 10 minutes connect timeout
				httpRequest.setReadTimeout(10 * 60000); // 10 minutes read timeout
			}
		};
	}

	public static Directory getDirectoryService(final Credential credential)
	{
		try
		{
			// Every builder uses the same shared transport, JSON factory and application name;
			// only the API client class differs between these methods.
			return new Directory.Builder(httpTransport, JSON_FACTORY, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	public static Gmail getGmailService(final Credential credential)
	{
		try
		{
			return new Gmail.Builder(httpTransport, JSON_FACTORY, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	public static PeopleService getPeopleService(final Credential credential)
	{
		try
		{
			return new PeopleService.Builder(httpTransport, JSON_FACTORY, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	public static Calendar getCalendarService(final Credential credential)
	{
		try
		{
			return new Calendar.Builder(httpTransport, JSON_FACTORY, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	public static Drive getDriveService(final Credential credential)
	{
		try
		{
			return new Drive.Builder(httpTransport, JSON_FACTORY, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
	
	public static JsonFactory getJsonFactory()
	{
		return JSON_FACTORY;
	}

	/**
	 * May return null if the transport could not be created at class load.
	 */
	public static NetHttpTransport getHttpTransport()
	{
		return httpTransport;
	}
}
