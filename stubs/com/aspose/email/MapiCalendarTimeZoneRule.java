/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarTimeZoneRule (commercial library, not on
 * Maven Central): when a time zone changes over (month, n-th weekday, time of day). */
package com.aspose.email;

public class MapiCalendarTimeZoneRule {

    private int year;
    private int month;
    private int dayOfWeek;
    private int position;
    private int hour;
    private int minute;
    private int seconds;
    private int milliseconds;

    public void setYear(int year) { this.year = year; }

    public void setMonth(int month) { this.month = month; }

    public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public void setPosition(int position) { this.position = position; }

    public void setHour(int hour) { this.hour = hour; }

    public void setMinute(int minute) { this.minute = minute; }

    public void setSeconds(int seconds) { this.seconds = seconds; }

    public void setMilliseconds(int milliseconds) { this.milliseconds = milliseconds; }
}
