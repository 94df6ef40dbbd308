package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.util.DateTimeUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeSettingsConfiguration extends DispatchAction {
	
	public static final String LOCALE_ID					= "LOCALE_ID";
	public static final String USER_ID						= "USER_ID";
	public static final String LOGIN_ID						= "LOGIN_ID";
	public static final String TIME_ZONE					= "TIME_ZONE";	
	public static final String DATE_FORMAT					= "DATE_FORMAT";	
	public static final String TIME_FORMAT					= "TIME_FORMAT";	
	public static final String TIME_UPDATE_FAILURE			= "Failed to update time settings";
	public static final String LOCALE_UPDATE_FAILURE		= "Failed to update language setting";
	public static final String PERSONALIZE_UPDATE_FAILURE	= "Failed to update personalize setting";
	public static final String PERSONALIZE_UPDATE_SUCCESS	= "Personalize settings saved successfully";
	public static final int DEFAULT_LOCALE_ID	= 2;
	/**
	 * This is computed once, when the class initialises, so a later change to the JVM default time
	 * zone does not affect it.
	 */
	public static final String DEFAULT_TIME_ZONE	= getSystemTimeZone();
	public static final String DEFAULT_DATE_FORMAT	= "yyyy/MM/dd";
	public static final String DEFAULT_TIME_FORMAT	= "HH:mm";
	
	/*
	 * Method used to get the system's time zone id. If the default id is not among the available ids,
	 * the first id with a matching display name is used, else "GMT".
	 */
	public static String getSystemTimeZone() {
		/** java time zone **/
		TimeZone default_time_zone = TimeZone.getDefault();
		String default_timezone = default_time_zone.getID();
		String default_timezone_displayname = default_time_zone.getDisplayName();
		/** extract all time zones **/
		String[] timezone_ids = TimeZone.getAvailableIDs();
		List<String> match_timezone_ids = Arrays.asList(timezone_ids);
		/** if time zone exists return it. **/
		if (match_timezone_ids.contains(default_timezone)) {
			return default_timezone;
		} else {
			/** match with displayName and return the first match. **/
			for (String timezone_id : timezone_ids) {
				TimeZone tz = TimeZone.getTimeZone(timezone_id);
				if (default_timezone_displayname.equals(tz.getDisplayName())) {
					return timezone_id;
				}
			}
		}
		return "GMT";

	}

	public ActionForward getPersonalizeSettings(
	    ActionMapping mapping, 
	    ActionForm form, 
	    HttpServletRequest request, 
	    HttpServletResponse response) { 
		try {
			Locale locale = request.getLocale();
			// This throws if LOGIN_ID is missing from the session. The catch below then logs the
			// error, and no body is written.
			long loginId = (Long) request.getSession().getAttribute(LOGIN_ID);
			long userId = getUserIdFromLoginId(loginId);
			
			JSONObject returnValue = new JSONObject();
			
			JSONObject timeZoneProps = DateTimeUtil.getTimeZoneList(locale);
			
			String[] dateFormatArray = {"MM/dd/yy", "MM/dd/yyyy", "MMM dd, yy", "MMMM dd, yyyy", "dd-MMM-yy", "yyyy-MM-dd", "yyyy/MM/dd", "M/d/yy", "EEEE, MMMM dd, yyyy", "EEE MMM, dd yyyy"};
			JSONArray dateFormats = new JSONArray(Arrays.asList(dateFormatArray));
			
			String timeFormatArray[] = {"HH:mm", "hh:mm a", "HH:mm:ss", "HH:mm z", "h:mm a", "H:mm", "h:mm:ss a", "hh:mm:ss a", "H:mm:ss"};
			JSONArray timeFormats = new JSONArray(Arrays.asList(timeFormatArray));
			
			JSONObject localeDetails = getLocaleDetails();
			JSONObject selectedSettings = getUserPersonalizeDetails(userId);
			
			returnValue.put("SUPPORTED_TIME_ZONES", timeZoneProps);			// Adding timeZone lists supported by RMP
			returnValue.put("SUPPORTED_DATE_FORMATS", dateFormats);				// Adding data formats supported by RMP
			returnValue.put("SUPPORTED_TIME_FORMATS", timeFormats);				// Adding time formats supported by RMP
			returnValue.put("SUPPORTED_LOCALES", localeDetails);				// Adding supported locales details
			returnValue.put("SELECTED_SETTINGS", selectedSettings);				// Adding user's saved settings
			
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(returnValue.toString());
		}
		catch (Exception e) {
			LogWriter.general.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}	
	

	public ActionForward updatePersonalizeSettings(
	    ActionMapping mapping, 
	    ActionForm form, 
	    HttpServletRequest request, 
	    HttpServletResponse response) 
	{
		response.setContentType("application/json;charset=utf-8");
		JSONObject returnValue = new JSONObject();
		
		try{
		
			// A missing "req" parameter or invalid JSON throws here. A missing key among the four
			// settings also throws, before anything is written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
				
			long loginId = (Long)request.getSession().getAttribute(LOGIN_ID);
			long userId = getUserIdFromLoginId(loginId);
				
			// values passed are the localeIndex supported by RMP, based on this index, localeid is updated, i.e. index+2
			long localeId = inputJSONObject.getLong(LOCALE_ID) + 2;
			String timeFormat = inputJSONObject.getString(TIME_FORMAT);
			String timeZone = inputJSONObject.getString(TIME_ZONE);
			String dateFormat = inputJSONObject.getString(DATE_FORMAT);
			
			// The session locale is set before the database writes, so it changes even if both
			// updates fail.
			setUserLocaleSettings(request, localeId);
				
			returnValue = updatePersonalizeSettingsInDB(userId, localeId, timeFormat, dateFormat, timeZone);
			
		}
		catch(Exception e){
		
			LogWriter.general.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			try {
				returnValue.put("isSuccess", false);
				returnValue.put("errorMessage", PERSONALIZE_UPDATE_FAILURE);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		
		try {
			response.getWriter().print(returnValue.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Method to update personalize settings of user in tables
	 * @param userId		User id whose settings are to be updated
	 * @param localeId		Locale to be updated, localeIndex+2
	 * @param timeFormat	Time format value to be updated
	 * @param dateFormat	Date format value to be udpated
	 * @param timeZone		Time zone value to be updated
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject updatePersonalizeSettingsInDB(long userId, long localeId, String timeFormat, String dateFormat, String timeZone) throws JSONException
	{
		JSONObject statusObject = new JSONObject();
		boolean tablesUpdatedSuccessfully = true;
		boolean isLocalesTableUpdate = false;
		boolean isPersonalizeTableUpdate = false;
		String errorMessage = PERSONALIZE_UPDATE_SUCCESS;
		
		isLocalesTableUpdate = updateUserLocaleTable(userId, localeId);
		isPersonalizeTableUpdate = updatePersonalizeDetailsTable(userId, timeFormat, dateFormat, timeZone);
		
		// Both updates failing gives the generic failure message. Otherwise the message names
		// whichever single table failed.
		if ( isLocalesTableUpdate == false && isPersonalizeTableUpdate == false ) {
			tablesUpdatedSuccessfully = false;
			errorMessage = PERSONALIZE_UPDATE_FAILURE;
		}
		else if ( isLocalesTableUpdate == false ) {
			tablesUpdatedSuccessfully = false;
			errorMessage = LOCALE_UPDATE_FAILURE;
		}
		else if ( isPersonalizeTableUpdate == false ) {
			tablesUpdatedSuccessfully = false;
			errorMessage = TIME_UPDATE_FAILURE;
		}
		
		statusObject.put("isSuccess", tablesUpdatedSuccessfully);
		statusObject.put("errorMessage", errorMessage);
	
		return statusObject;
	}
	
	
	/**
	 * Method to update RMPPersonalizeDetails table with time settings of user
	 * @param userId		User id whose settings are to be updated
	 * @param timeFormat	Time format value to be updated
	 * @param dateFormat	Date format value to be udpated
	 * @param timeZone		Time zone value to be updated
	 * @return <code>true</code> if update is success, else <code>false</code>
	 */
	private boolean updatePersonalizeDetailsTable(long userId, String timeFormat, String dateFormat, String timeZone)
	{
		UpdateQuery updateQuery = null;
		try {
			updateQuery = new UpdateQueryImpl("RMPPersonalizeDetails");
			// Only rows that already exist are updated; no row is inserted. A user without a row
			// still yields true when no exception is raised.
			Criteria criteria = new Criteria(Column.getColumn("RMPPersonalizeDetails", "USER_ID"), userId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("TIME_FORMAT", timeFormat);
			updateQuery.setUpdateColumn("DATE_FORMAT", dateFormat);
			updateQuery.setUpdateColumn("TIME_ZONE", timeZone);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	/**
	 * Method to update ADSUserVsLocale table with language settings of user 
	 * @param userId		User id whose settings are to be updated
	 * @param localeId		Locale to be updated, localeIndex+2
	 * @return <code>true</code> if update is success, else <code>false</code>
	 */
	private boolean updateUserLocaleTable(long userId, long localeId)
	{
		UpdateQuery updateQuery = null;
		try {
			updateQuery = new UpdateQueryImpl("ADSUserVsLocale");
			// Like the personalize update, this updates an existing row and never inserts one.
			Criteria criteria = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("LOCALE_ID", localeId);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
		
	/**
	 * Method to set default personalize settings 
	 * @return JSONObject
	 */
	private JSONObject getDefaultPersonalizeSettings()
	{
		JSONObject defaultSettings = new JSONObject();
		
		try {
			defaultSettings.put(LOCALE_ID, DEFAULT_LOCALE_ID);
			defaultSettings.put(TIME_ZONE, DEFAULT_TIME_ZONE);
			defaultSettings.put(DATE_FORMAT, DEFAULT_DATE_FORMAT);
			defaultSettings.put(TIME_FORMAT, DEFAULT_TIME_FORMAT);
		}
		catch (Exception e) {
			LogWriter.general.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		
		return defaultSettings;
	}
	
	
	/**
	 * Method to fetch all the locales supported by server from ADSLocaleDetails table 
	 * @return JSONObject
	 */
	private static JSONObject getLocaleDetails()
	{
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		JSONObject returnObject = new JSONObject();
		JSONArray displayNames = new JSONArray();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSLocaleDetails"));
			query.addSelectColumn(Column.getColumn("ADSLocaleDetails", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSLocaleDetails", "LOCALE_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);	
			Iterator iterator = dataObject.getRows("ADSLocaleDetails");
			while ( iterator.hasNext() ) {
				Row row = (Row) iterator.next();
				String displayName = (String) row.get("DISPLAY_NAME");
				// The browser-default entry is left out of the list, so it never takes up an index
				// position that the client could send back.
				if (displayName.equalsIgnoreCase("rmp.common.language.browser_default")) {
					continue;
				}
				displayNames.put(resBundle.getString(displayName));
			}
			returnObject.put("languageDisplayNames", displayNames);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnObject;
	}
	
	
	/**
	 * Method to fetch user's saved personalize settings
	 * @param userId	User id whose settings are to be fetched
	 * @return JSONObject of user's saved personalize settings
	 */
	public static JSONObject getUserPersonalizeDetails(Long userId) {
		
		JSONObject returnObject = new JSONObject();
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPPersonalizeDetails", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPPersonalizeDetails", criteria);
			Row personalizeRow = dataObject.getFirstRow("RMPPersonalizeDetails");

			returnObject.put("selectedTimeZone", personalizeRow.get("TIME_ZONE"));
			returnObject.put("selectedTimeFormat", personalizeRow.get("TIME_FORMAT"));
			returnObject.put("selectedDateFormat", personalizeRow.get("DATE_FORMAT"));
			
			criteria = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get("ADSUserVsLocale", criteria);
			personalizeRow = dataObject.getFirstRow("ADSUserVsLocale");
			
			
			// This reverses the +2 applied on update, so a stored id of 5 is returned as index 3.
			// If the ADSUserVsLocale row is missing, the exception is caught and the object holds
			// only the time settings.
			returnObject.put("selectedLocale", Long.parseLong(personalizeRow.get("LOCALE_ID").toString()) - 2L);	// locale index is the stored locale id minus 2
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnObject;
	}

	
	/**
	 * Method to add the default personalize settings of a particular user
	 * @param userId	User id whose settings are to be added to table
	 */
	public static void addUserInPersonalizeDetails(Long userId)
	{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUserVsLocale"));
			query.addSelectColumn(Column.getColumn("ADSUserVsLocale", "USER_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dataObjectCheck = CommonUtil.getPersistence().get("ADSUserVsLocale", criteria);
			// The query built here is never executed; the existence check uses the criteria lookup
			// above.
			query.setCriteria(criteria);
			
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			if(dataObjectCheck.isEmpty()) {
				Row row = new Row("ADSUserVsLocale");
				row.set("USER_ID", userId);
				row.set("LOCALE_ID", getBaseBuildLocaleId());
				dataObj.addRow(row);
				CommonUtil.getPersistence().add(dataObj);
				
				dataObj = CommonUtil.getPersistence().constructDataObject();
				row = new Row("RMPPersonalizeDetails");
				row.set("USER_ID",userId);
				row.set("TIME_ZONE", DEFAULT_TIME_ZONE);
				dataObj.addRow(row);
				CommonUtil.getPersistence().add(dataObj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Method to get locale id of the server based on the build language
	 * @return Locale id of the build language
	 */
	public static int getBaseBuildLocaleId()
	{
		int localeId = DEFAULT_LOCALE_ID;
		try{
			// product.build_language is expected in the form language_country, such as "en_US". A
			// value without "_" throws at localeArray[1], and the catch then leaves
			// DEFAULT_LOCALE_ID in place.
			String baseBuildLang = com.calvodex.ads.fw.common.util.CommonUtil.getProductDetails().getProperty("product.build_language");
			if(baseBuildLang == null){
				return localeId;
			}
			String[] localeArray = baseBuildLang.split("_");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLocaleDetails"));
			query.addSelectColumn(Column.getColumn("ADSLocaleDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), localeArray[0], QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSLocaleDetails", "COUNTRY"), localeArray[1], QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			// When no locale row matches, the default id of 2 is kept.
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSLocaleDetails");
				localeId = Integer.parseInt(row.get("LOCALE_ID").toString());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return localeId;
	}

	
	/**
	 * Method to fetch userid of the user from AaaLogin table
	 * @param loginId	Login id
	 * @return User id
	 */
	private static long getUserIdFromLoginId(long loginId)
	{
		// On any lookup failure this returns 0. Later queries then match no user, so updates
		// affect no rows while still reporting success.
		long userId = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");
			userId=Long.parseLong(aaaLoginRow.get("USER_ID").toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return userId;
	}
	
	
	/**
	 * Method to set the locale settings in session
	 * @param request		HttpServletRequest
	 * @param localeId		Locale id
	 */
	public static void setUserLocaleSettings(HttpServletRequest request, Long localeId)
	{
		HttpSession session = request.getSession();
		try
		{
			JSONObject personalizeSettings = new JSONObject();
			Locale locale = null;
			// A null id falls back to the browser's locale. A non-null id is resolved by I18NUtil,
			// which is also given the browser locale.
			if( localeId != null)
			{
				locale = I18NUtil.getLocale(localeId, request.getLocale());
			}
			else
			{
				locale = request.getLocale();
			}
			personalizeSettings.put("USER_LOCALE", locale);
			// This replaces the whole AAA_SYSTEM_SETTINGS object, so only USER_LOCALE remains in
			// it.
			session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
