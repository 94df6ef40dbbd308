/*
 * Backs up a calendar's events page by page for a first full backup through a parser bound to that
 * calendar. Each page starts a fresh parser batch.
 */
package com.calvodex.rmp.gsuite.backup.calendar;

import com.google.api.services.calendar.model.Event;

import java.util.List;

public class GCalendarFirstFullBackup {

    private final GCalendarBackupThread calendarBackupThread;
    
    private final GCalendarParser parser;

    GCalendarFirstFullBackup(GCalendarBackupThread calendarBackupThread, String calendarId) {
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
