/* Stand-in for Aspose.Email's com.aspose.email.Appointment (commercial library, not on Maven
 * Central): a meeting (place, times, organizer, attendees) written as an iCalendar (RFC 5545)
 * meeting request. */
package com.aspose.email;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Appointment {

    final String location;
    final Date startDate;
    final Date endDate;
    final MailAddress organizer;
    final MailAddressCollection attendees;

    public Appointment(String location, Date startDate, Date endDate, MailAddress organizer, MailAddressCollection attendees) {
        this.location = location;
        this.startDate = startDate;
        this.endDate = endDate;
        this.organizer = organizer;
        this.attendees = attendees == null ? new MailAddressCollection() : attendees;
    }

    /** The meeting request: a text/calendar view with METHOD:REQUEST. */
    public AlternateView requestApointment() {
        return new AlternateView(toICalendar(UUID.randomUUID().toString(), null, 0), "text/calendar; method=REQUEST; charset=UTF-8", this);
    }

    String toICalendar(String uid, String summary, int sequence) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder ics = new StringBuilder();
        ics.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//RMP stand-in//EN\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n");
        ics.append("UID:").append(escape(uid)).append("\r\n");
        ics.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
        ics.append("SEQUENCE:").append(sequence).append("\r\n");
        if (startDate != null) {
            ics.append("DTSTART:").append(utc.format(startDate)).append("\r\n");
        }
        if (endDate != null) {
            ics.append("DTEND:").append(utc.format(endDate)).append("\r\n");
        }
        if (summary != null) {
            ics.append("SUMMARY:").append(escape(summary)).append("\r\n");
        }
        if (location != null && !location.isEmpty()) {
            ics.append("LOCATION:").append(escape(location)).append("\r\n");
        }
        if (organizer != null) {
            ics.append(person("ORGANIZER", organizer));
        }
        for (MailAddress attendee : attendees) {
            ics.append(person("ATTENDEE", attendee));
        }
        return ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }

    private static String person(String property, MailAddress address) {
        String name = address.getDisplayName().replace("\"", "");
        return property + (name.isEmpty() ? "" : ";CN=\"" + name + "\"") + ":mailto:" + address.getAddress() + "\r\n";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
    }
}
