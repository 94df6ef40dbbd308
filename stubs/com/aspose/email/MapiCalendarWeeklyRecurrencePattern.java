/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarWeeklyRecurrencePattern (commercial
 * library, not on Maven Central): a recurrence on given weekdays every n weeks. */
package com.aspose.email;

public class MapiCalendarWeeklyRecurrencePattern extends MapiCalendarRecurrencePattern {

    private int dayOfWeek;

    /** The weekdays as a bit mask. */
    public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }
}
