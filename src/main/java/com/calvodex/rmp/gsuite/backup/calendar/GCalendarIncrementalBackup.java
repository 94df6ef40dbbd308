/*
 * Applies incremental changes page by page through a parser bound to one calendar, so cancelled
 * events from the change feed become deleted markers.
 */
package com.calvodex.rmp.gsuite.backup.calendar;

import com.google.api.services.calendar.model.Event;

import java.util.List;

public class GCalendarIncrementalBackup {

    private final GCalendarBackupThread calendarBackupThread;
    
    private final GCalendarParser parser;
    
    GCalendarIncrementalBackup(GCalendarBackupThread calendarBackupThread, String calendarId) {
        this.calendarBackupThread = calendarBackupThread;
        
        parser = new GCalendarParser(calendarBackupThread, calendarId);
    }

    void backupEvents(List<Event> events) {
        parser.initializeBatch();
        for (Event event : events) {
            parser.parseEvent(event);
        }
        // If any event of the page threw, the owning thread is terminated with the parser's latest
        // failure text.
        if (!parser.isBatchSuccessful()) {
            calendarBackupThread.terminate(parser.getFailureMessage());
        }
    }
}
