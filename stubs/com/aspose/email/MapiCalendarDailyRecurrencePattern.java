/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarDailyRecurrencePattern (commercial library,
 * not on Maven Central): a recurrence every n days. */
package com.aspose.email;

public class MapiCalendarDailyRecurrencePattern extends MapiCalendarRecurrencePattern {
}
