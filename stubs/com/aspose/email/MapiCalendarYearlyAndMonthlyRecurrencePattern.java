/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarYearlyAndMonthlyRecurrencePattern
 * (commercial library, not on Maven Central): a recurrence on a day of the month, or on the n-th
 * given weekday, every n months. */
package com.aspose.email;

public class MapiCalendarYearlyAndMonthlyRecurrencePattern extends MapiCalendarRecurrencePattern {

    private int day;
    private int dayOfWeek;
    private int position;

    public void setDay(int day) { this.day = day; }

    public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public void setPosition(int position) { this.position = position; }
}
