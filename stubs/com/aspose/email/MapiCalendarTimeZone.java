/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarTimeZone (commercial library, not on Maven
 * Central): a time zone definition (key name and rules) of a calendar item. */
package com.aspose.email;

public class MapiCalendarTimeZone {

    private String keyName;
    private MapiCalendarTimeZoneInfoCollection timeZoneRules;

    public void setKeyName(String keyName) { this.keyName = keyName; }

    public void setTimeZoneRules(MapiCalendarTimeZoneInfoCollection rules) { this.timeZoneRules = rules; }
}
