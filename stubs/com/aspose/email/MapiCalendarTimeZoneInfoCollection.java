/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarTimeZoneInfoCollection (commercial library,
 * not on Maven Central): the rules of a time zone definition. */
package com.aspose.email;

import java.util.ArrayList;

public class MapiCalendarTimeZoneInfoCollection extends ArrayList<MapiCalendarTimeZoneInfo> {
}
