/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendar (commercial library, not on Maven
 * Central): a calendar item held in memory. Its MIME form (save) is a message carrying the meeting
 * as an iCalendar view; the other calendar settings are kept on the item only. */
package com.aspose.email;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class MapiCalendar extends MapiMessageItemBase {

    private Appointment appointment;
    private boolean allDay;
    private boolean appointmentCounterProposal;
    private int busyStatus;
    private int clientIntent;
    private MapiCalendarTimeZone startDateTimeZone;
    private MapiCalendarTimeZone endDateTimeZone;
    private String keyWords;
    private int reminderDelta;
    private String reminderFileParameter;
    private boolean reminderSet;
    private int sequence;
    private String uid;
    private MapiCalendarEventRecurrence recurrence;

    public MapiCalendar() {
        this(new Appointment(null, null, null, null, null));
    }

    MapiCalendar(Appointment appointment) {
        this.appointment = appointment;
        messageClass = "IPM.Appointment";
    }

    public void setAllDay(boolean allDay) { this.allDay = allDay; }

    public void setAppointmentCounterProposal(boolean proposal) { this.appointmentCounterProposal = proposal; }

    public void setBusyStatus(int busyStatus) { this.busyStatus = busyStatus; }

    public void setClientIntent(int clientIntent) { this.clientIntent = clientIntent; }

    public void setStartDateTimeZone(MapiCalendarTimeZone zone) { this.startDateTimeZone = zone; }

    public void setEndDateTimeZone(MapiCalendarTimeZone zone) { this.endDateTimeZone = zone; }

    public void setKeyWords(String keyWords) { this.keyWords = keyWords; }

    public void setReminderDelta(int reminderDelta) { this.reminderDelta = reminderDelta; }

    public void setReminderFileParameter(String parameter) { this.reminderFileParameter = parameter; }

    public void setReminderSet(boolean reminderSet) { this.reminderSet = reminderSet; }

    public void setSequence(int sequence) { this.sequence = sequence; }

    public void setUid(String uid) { this.uid = uid; }

    public void setRecurrence(MapiCalendarEventRecurrence recurrence) { this.recurrence = recurrence; }

    /** Writes the item's MIME form; this stand-in has that one format, whatever format asks for. */
    public void save(OutputStream out, int format) {
        try {
            // Aspose.Email writes an iCalendar file or an Outlook .msg file here, as the format
            // argument picks, while this stub writes the MIME message bytes for every format.
            out.write(toMail().toBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    MailMessage toMail() {
        MailMessage mail = super.toMail();
        String id = uid != null ? uid : java.util.UUID.randomUUID().toString();
        mail.addAlternateView(new AlternateView(appointment.toICalendar(id, subject, sequence), "text/calendar; method=REQUEST; charset=UTF-8", appointment));
        if (appointment.organizer != null && mail.getFrom() == null) {
            mail.setSender(appointment.organizer);
        }
        if (mail.getTo().isEmpty()) {
            mail.getTo().addAll(appointment.attendees);
        }
        return mail;
    }
}
