/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarEventRecurrence (commercial library, not on
 * Maven Central): a calendar item's recurrence with its time zone and clip range. */
package com.aspose.email;

import java.util.Date;

public class MapiCalendarEventRecurrence {

    private MapiCalendarRecurrencePattern recurrencePattern;
    private MapiCalendarTimeZone timeZoneStruct;
    private Date clipStart;
    private Date clipEnd;

    public void setRecurrencePattern(MapiCalendarRecurrencePattern pattern) { this.recurrencePattern = pattern; }

    public void setTimeZoneStruct(MapiCalendarTimeZone zone) { this.timeZoneStruct = zone; }

    public void setClipStart(Date clipStart) { this.clipStart = clipStart; }

    public void setClipEnd(Date clipEnd) { this.clipEnd = clipEnd; }
}
