/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.util.TimeUtil: time zone helpers.
 * Only the members the program calls. */
package com.calvodex.ads.fw.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class TimeUtil {

	/** The server's time zone id. */
	public static String getConfiguredTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The date in the zone, written with the format's DATE_FORMAT and TIME_FORMAT. */
	public static String convertToTimeZone(String timeZone, Date date, JSONObject format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format.optString("DATE_FORMAT", "yyyy/MM/dd") + " " + format.optString("TIME_FORMAT", "HH:mm"));
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(date);
	}
}
