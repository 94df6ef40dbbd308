/*
 * Resolves the current user's time zone, date pattern and time pattern into a Hashtable keyed
 * "timeZone", "dateFormat" and "timeFormat", then builds SimpleDateFormat objects from it for
 * formatting and parsing. getDateTimeFormats picks the source: the ADMPUsersPersonal table when
 * GeneralUtil.isRMPIntegratedToADMP() is true, otherwise the authenticated user's personalize
 * settings. Nothing is cached, so every formatting call rereads the settings and builds a new
 * SimpleDateFormat. Separate helpers list time zones with offsets and convert 100-nanosecond file
 * times to text.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateTimeUtil
{

	/* This method is used to return hashtable that contains timezone & date time formats */

	private static Hashtable getDateTimeFormatsForRMP()
	{
		Hashtable props = new Hashtable();
		JSONObject userPersonalizeDetails;
		try
		{
			// A missing credential or a missing JSON key (JSONObject.get throws) lands in the
			// catch, which overwrites any entries already put with the fixed defaults.
			long userId = AuthUtil.getUserCredential().getUserId();
			userPersonalizeDetails = PersonalizeSettingsConfiguration.getUserPersonalizeDetails(userId);
			props.put("timeZone", userPersonalizeDetails.get("selectedTimeZone"));
			props.put("dateFormat", userPersonalizeDetails.get("selectedDateFormat"));
			props.put("timeFormat", userPersonalizeDetails.get("selectedTimeFormat"));
		}
		catch(Exception e)
		{
			props.put("timeZone", (TimeZone.getTimeZone("Asia/Kolkata")).getID());
			props.put("dateFormat", "yyyy/MM/dd");
			props.put("timeFormat", "HH:mm");
		}
		return props;
	}

	/**
	 * Login whose settings row is read when the current login has none.
	 */
	private static final long ADMP_ADMIN_LOGIN_ID = 1;
	private static Long loginId ;

	private static Hashtable getDateTimeFormatsForADMP() {

		Hashtable props = new Hashtable();

		String tableName ="ADMPUsersPersonal";
		try {
			// Stays -1 when the credential cannot be read; the query then runs with -1 and, if
			// that matches nothing, falls back to the ADMP_ADMIN_LOGIN_ID row.
			long loginId = -1;

			try {
				loginId = AuthUtil.getUserCredential().getLoginId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			DataObject dob = CommonUtil.getPersistence().get(selectQuery);

			if (dob.isEmpty()) {
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), ADMP_ADMIN_LOGIN_ID,QueryConstants.EQUAL);
				dob = CommonUtil.getPersistence().get(tableName,crit);
			}

			// Each matching row overwrites the same keys, so the last row read wins.
			Iterator iterator = dob.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// A null, empty or "-" TIME_ZONE counts as unset, and the JVM default zone ID is
				// used instead.
				if(row.get("TIME_ZONE") != null && !row.get("TIME_ZONE").equals("")  && !row.get("TIME_ZONE").equals("-")) {
					props.put("timeZone", (String)row.get("TIME_ZONE"));
				}
				else{
					TimeZone timeZone1 = TimeZone.getDefault();
					String timeZone = timeZone1.getID();
					props.put("timeZone", timeZone);
				}
				// Hashtable rejects null values, so a null DATE_FORMAT or TIME_FORMAT throws, and
				// the outer catch leaves the map without that key.
				props.put("dateFormat", (String)row.get("DATE_FORMAT"));
				props.put("timeFormat", (String)row.get("TIME_FORMAT"));

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return props;
	}

	public static SimpleDateFormat getSimpleDateFormat() {
		Hashtable props = getDateTimeFormats();
		// Joins the two patterns with a space, e.g. "yyyy/MM/dd" and "HH:mm" give "yyyy/MM/dd
		// HH:mm"; an unknown zone ID makes TimeZone.getTimeZone return GMT.
		String format = props.get("dateFormat") + " " + props.get("timeFormat");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
		return simpleDateFormat ;
	}
	public static SimpleDateFormat getGSuiteSimpleDateFormat(){
		Hashtable props = getDateTimeFormats();
		String format = props.get("dateFormat").toString();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
		return simpleDateFormat;
	}
	public static SimpleDateFormat getSimpleDateFormat(String format) {
		Hashtable props = getDateTimeFormats();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
		return simpleDateFormat ;
	}

	public static Hashtable getDateTimeFormats() {
		if(GeneralUtil.isRMPIntegratedToADMP()){
			return getDateTimeFormatsForADMP();
		}
		else{
			return getDateTimeFormatsForRMP();
		}
	}

	public static String formatDate(Long value)
	{
		long time = value;
		Date date = new Date(time);
		SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
		String formattedDate = simpleDateFormat.format(date);
		return formattedDate;
	}
	public static String gSuiteFormatDateForUI(long value){
		Date date = new Date(value);
		SimpleDateFormat simpleDateFormat = getGSuiteSimpleDateFormat();
		return simpleDateFormat.format(date);
	}
	public static String formatDate(Timestamp value)
	{
		String formattedDate = "";
		try {
			// The timestamp is printed in the JVM default zone, tagged " UTC" and read back by the
			// Date(String) constructor, so its wall-clock fields are taken as UTC; with both
			// default and user zone at UTC+5:30, a stored 10:00 shows as 15:30.
			SimpleDateFormat sdf=new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.US);
			String date = sdf.format(value) + " UTC";
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate = simpleDateFormat.format(new Date(date));

		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
		return formattedDate;
	}
	public static String formatDateWithDefaultFormat(Timestamp value)
	{
		String formattedDate = "";
		try {
			SimpleDateFormat sdf=new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.US);
			String date = sdf.format(value) + " UTC";
			Hashtable props = getDateTimeFormats();
			// Only the zone comes from the settings; the pattern is fixed.
			String format = "yyyy/MM/dd" + " " + "HH:mm";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
			formattedDate = simpleDateFormat.format(new Date(date));

		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
		return formattedDate;
	}

	public static String formatUTCDate(Timestamp value)
	{
		String formattedDate = "";
		try {
			SimpleDateFormat sdf=new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.US);
			// Without the " UTC" suffix, Date(String) reads the text in the JVM default zone, so
			// the instant is kept unchanged.
			String date = sdf.format(value);
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate = simpleDateFormat.format(new Date(date));
		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
		return formattedDate;
	}

	public static String formatISTDate(String value)
	{
		String formattedDate = "";
		try {
			// Reads text in Date.toString() layout with names in the JVM default locale; the zone
			// abbreviation in the text fixes the instant.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate =  simpleDateFormat.format( dateFormat.parse(value));
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
		return formattedDate;
	}

	public static String formatDate(String value)
	{
		String strDate;
		try
		{
			// Parsed in the JVM default zone, then formatDate(Timestamp) treats the same
			// wall-clock fields as UTC, so "10:00:00" is taken as 10:00 UTC.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			java.util.Date parsedDate=sdf.parse(value);
			Timestamp timeStampDate = new Timestamp(parsedDate.getTime());    
			strDate = formatDate(timeStampDate);
		}
		catch(Exception e)
		{           
			e.printStackTrace();
			return value;
		}

		return strDate;
	}

	public static String getTimeZone() 
	{
		Hashtable props = getDateTimeFormats();
		return ((props.get("timeZone").toString()));
	}

	public static String getTimeFormat() 
	{
		Hashtable props = getDateTimeFormats();
		return ((props.get("timeFormat").toString()));
	}

	public static String getDateFormat() 
	{
		Hashtable props = getDateTimeFormats();
		return ((props.get("dateFormat").toString()));
	}

	public static String getDateTimeFormat() 
	{
		Hashtable props = getDateTimeFormats();
		return ((props.get("dateFormat") + " " + props.get("timeFormat")));
	}

	public static void setLoginId(Long loginId) {
		DateTimeUtil.loginId = loginId;
	}

	public static JSONObject getTimeZoneList(Locale locale)
	{
		JSONObject timeZoneProps = new JSONObject();
		try {
			Date date = new Date();
			String[] tzIds = TimeZone.getAvailableIDs();
			NumberFormat plusMinusNF = new DecimalFormat("+#;-#", new DecimalFormatSymbols(Locale.US));
			String displayName = "";
	    	for(int i = 0; i < tzIds.length; i++)
	    	{
				// Keeps IDs of four or more characters plus GMT and UTC, dropping other short
				// aliases.
				if(tzIds[i].length() >= 4 || tzIds[i].equalsIgnoreCase("GMT") || tzIds[i].equalsIgnoreCase("UTC"))
				{
					TimeZone timeZone = TimeZone.getTimeZone(tzIds[i]);
					// The name follows daylight time if it is in effect now, but the offset shown
					// is always the raw standard offset.
					String tzName = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.LONG, locale);
					int rawOffset = timeZone.getRawOffset();
					// Integer division truncates toward zero and minutes come from the absolute
					// value, so -12600000 ms gives hour -3 and minute 30, shown as "( GMT -3:30
					// )"; minutes are not zero-padded, so whole hours end in ":0".
					int hour = rawOffset / (60*60*1000);
					int minute = Math.abs(rawOffset/(60 * 1000)) % 60;
					displayName = "( GMT " +  plusMinusNF.format(hour) + ":" + minute + " ) " + tzName+ " ("+tzIds[i]+")";
					timeZoneProps.put(tzIds[i],displayName);
				}
	    	}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return timeZoneProps;
	}

	public static String getTimeZoneOffset(String timeZoneString)
	{
		try {
	    	TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
	    	// Asia/Kolkata has 19800000 ms, giving hour 5, minute 30 and "GMT +0530"; an
	    	// unrecognised ID resolves to GMT and yields "GMT +0000".
	    	int rawOffset = timeZone.getRawOffset();
	    	int hour = rawOffset / (60*60*1000);
			int minute = Math.abs(rawOffset/(60 * 1000)) % 60;
			return  "GMT " + (hour < 0 ? "-" : "+") + String.format("%02d", Math.abs(hour))  + String.format("%02d",minute);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}

	public static Date parseDate(String strDate) {
		SimpleDateFormat format = getSimpleDateFormat();
		format.setTimeZone(TimeZone.getTimeZone(getTimeZone()));
		Date date = new Date();
		// An empty string returns the current time, as does unparseable text, since the exception
		// is only printed; parseDate(String, String) follows the same rule.
		if (!strDate.isEmpty()) {
			try {
				date = format.parse(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public static Date parseDate(String format, String strDate) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(getTimeZone()));
		Date date = new Date();
		if (!strDate.isEmpty()) {
			try {
				date = simpleDateFormat.parse(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public static String getCurrentTimeUTC() {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        return utc.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

	public static String convertFileTimeToDatetime(final long fileTime, String format, String timeZone) {
		String formattedDatetime = null;
		try {
			// A file time is a 64-bit value that represents the number of 100-nanosecond intervals that have
			// elapsed since 12:00 A.M. January 1, 1601 Coordinated Universal Time (UTC).
			Calendar calendar = Calendar.getInstance();
			// The zone is switched to GMT before getTimeInMillis computes the instant, so these
			// fields are read as GMT midnight, not in the default zone.
			calendar.set(1601, 0, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			long millis = calendar.getTimeInMillis();
			// Dividing by 10000 turns 100-nanosecond units into milliseconds, dropping the
			// remainder; 10000000 units add 1000 ms.
			long datetimeInMillis = (fileTime / 10000) + millis;
			Date datetime = new Timestamp(datetimeInMillis);
	
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
	
			formattedDatetime = formatter.format(datetime);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return formattedDatetime;
	}

}
