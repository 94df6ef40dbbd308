/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarRecurrencePattern (commercial library, not
 * on Maven Central): how a calendar item or task repeats, kept on the item. */
package com.aspose.email;

import java.util.ArrayList;
import java.util.Date;

public abstract class MapiCalendarRecurrencePattern {

    private int patternType;
    private int calendarType;
    private int period;
    private boolean slidingFlag;
    private int endType;
    private int occurrenceCount;
    private int weekStartDay;
    private Date startDate;
    private Date endDate;
    private final DateCollection deletedInstanceDates = new DateCollection();
    private final DateCollection modifiedInstanceDates = new DateCollection();
    private final MapiCalendarExceptionInfoCollection exceptions = new MapiCalendarExceptionInfoCollection();

    public void setPatternType(int patternType) { this.patternType = patternType; }

    public void setCalendarType(int calendarType) { this.calendarType = calendarType; }

    public void setPeriod(int period) { this.period = period; }

    public void setSlidingFlag(boolean slidingFlag) { this.slidingFlag = slidingFlag; }

    public int getEndType() { return endType; }

    public void setEndType(int endType) { this.endType = endType; }

    public void setOccurrenceCount(int occurrenceCount) { this.occurrenceCount = occurrenceCount; }

    public void setWeekStartDay(int weekStartDay) { this.weekStartDay = weekStartDay; }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public void setEndDate(Date endDate) { this.endDate = endDate; }

    public DateCollection getDeletedInstanceDates() { return deletedInstanceDates; }

    public DateCollection getModifiedInstanceDates() { return modifiedInstanceDates; }

    public MapiCalendarExceptionInfoCollection getExceptions() { return exceptions; }

    /** The dates of a recurrence's deleted or modified occurrences. */
    public static class DateCollection extends ArrayList<Date> {
        public void addItem(Date date) { add(date); }
    }

    /** The changed occurrences of a recurrence. */
    public static class MapiCalendarExceptionInfoCollection extends ArrayList<MapiCalendarExceptionInfo> {
        public void addItem(MapiCalendarExceptionInfo info) { add(info); }
    }
}
