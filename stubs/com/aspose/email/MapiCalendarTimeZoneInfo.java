/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarTimeZoneInfo (commercial library, not on
 * Maven Central): one rule of a time zone definition (biases and change-over dates from a year on). */
package com.aspose.email;

public class MapiCalendarTimeZoneInfo {

    private int timeZoneFlags;
    private int year;
    private int bias;
    private int standardBias;
    private int daylightBias;
    private MapiCalendarTimeZoneRule standardDate;
    private MapiCalendarTimeZoneRule daylightDate;

    public void setTimeZoneFlags(int flags) { this.timeZoneFlags = flags; }

    public void setYear(int year) { this.year = year; }

    public void setBias(int bias) { this.bias = bias; }

    public void setStandardBias(int standardBias) { this.standardBias = standardBias; }

    public void setDaylightBias(int daylightBias) { this.daylightBias = daylightBias; }

    public void setStandardDate(MapiCalendarTimeZoneRule rule) { this.standardDate = rule; }

    public void setDaylightDate(MapiCalendarTimeZoneRule rule) { this.daylightDate = rule; }
}
