/* Stand-in for the maker's shared util class com.calvodex.me.util.DateUtil (not served by any
 * registry): the date conversions and formats the program calls, over java.text and java.sql. */
package com.calvodex.me.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DateUtil {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String RANGE_FORMAT = "yyyy-MM-dd HH:mm";

    /** The date as "yyyy-MM-dd HH:mm:ss" in local time, the form Timestamp.valueOf reads back. */
    public static String DateToTimestamp(Date date) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss[.fff]" (local time), or epoch milliseconds, back into a date. */
    public static Date timestampToDate(String timestamp) {
        String text = timestamp.trim();
        return new Date(text.matches("\\d+") ? Long.parseLong(text) : Timestamp.valueOf(text).getTime());
    }

    public static Timestamp getTimestampFromDate(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** The instant as an ISO-8601 UTC string ("2024-05-01T10:15:30Z"), which the browser reads. */
    public static String getUtcDate(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /** A date whose local fields show the UTC wall-clock time of the given instant. */
    public static Date convertToUTC(long millis) {
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }

    public static Date convertToUTC(Date date) {
        return convertToUTC(date.getTime());
    }

    /** A date sent by the client: epoch milliseconds, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or
     *  "yyyy-MM-dd" (local time). */
    public static Date getClientDate(String value) throws ParseException {
        String text = value.trim();
        if (text.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : new String[]{TIMESTAMP_FORMAT, RANGE_FORMAT, "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new ParseException("Unparseable client date: " + value, 0);
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** "1 hr 2 min 5 sec"; leading zero parts are left out, so 5000 gives "5 sec". */
    public static String millisecondsToTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        seconds %= 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(" hr ");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(" min ");
        }
        return text.append(seconds).append(" sec").toString();
    }

    /** A change time as shown in lists, e.g. "May 01, 2024 10:15 AM". */
    public static String getWhenChangedDateFormat(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(date);
    }

    /** A chart category label ("May 01 10:15") for an operation time given as
     *  "yyyy-MM-dd HH:mm:ss[.fff]" or as epoch milliseconds; other text is returned as it is. */
    public static String getGraphDate(String time) {
        Date date;
        try {
            date = timestampToDate(time);
        } catch (Exception e) {
            return time;
        }
        return new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(date);
    }

    /**
     * The range a preset label stands for, as START_TIME and END_TIME in "yyyy-MM-dd HH:mm" (local
     * time), plus the LABEL itself. Labels: "Today", "Yesterday", "This Week", "This Month",
     * "Last Month", and "Last N days|weeks|months|hours" (any case). The range ends now, except for
     * "Yesterday" and "Last Month", which end at the last minute of that day or month. Any other
     * label gives empty bounds, which the callers read as no date filter. The callers take in what
     * is at most END_TIME, a whole minute, so a range that ends now names the minute after this one.
     */
    public static JSONObject getDateWithLabel(String label) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 1);
        String key = label == null ? "" : label.trim().toLowerCase(Locale.US);
        Matcher last = Pattern.compile("last (\\d+) (hour|day|week|month)s?").matcher(key);
        boolean known = true;
        if (last.matches()) {
            int count = Integer.parseInt(last.group(1));
            int field = last.group(2).equals("hour") ? Calendar.HOUR_OF_DAY
                    : last.group(2).equals("day") ? Calendar.DAY_OF_MONTH
                    : last.group(2).equals("week") ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
            start.add(field, -count);
        } else if (key.equals("today")) {
            startOfDay(start);
        } else if (key.equals("yesterday")) {
            start.add(Calendar.DAY_OF_MONTH, -1);
            startOfDay(start);
            end.setTimeInMillis(start.getTimeInMillis() + 24 * 3600 * 1000L - 60 * 1000L);
        } else if (key.equals("this week")) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            startOfDay(start);
        } else if (key.equals("this month")) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            startOfDay(start);
        } else if (key.equals("last month")) {
            start.add(Calendar.MONTH, -1);
            start.set(Calendar.DAY_OF_MONTH, 1);
            startOfDay(start);
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.MINUTE, -1);
        } else {
            known = false;
        }
        SimpleDateFormat format = new SimpleDateFormat(RANGE_FORMAT, Locale.US);
        JSONObject range = new JSONObject();
        range.put("LABEL", label);
        range.put("START_TIME", known ? format.format(start.getTime()) : "");
        range.put("END_TIME", known ? format.format(end.getTime()) : "");
        return range;
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
