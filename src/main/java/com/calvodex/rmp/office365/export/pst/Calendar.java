/*
 * Builds a PST calendar item from the property map held by the AbstractMessage base.
 * constructMapiMessageItemBase turns the location, start and end times, organizer and attendees
 * into an Aspose Appointment, wraps it in a MailMessage and converts that into a MapiCalendar. It
 * then copies optional settings onto that calendar, such as all-day, busy status, reminders, time
 * zones and recurrence. The result goes into the inherited mapiMessageItemBase field.
 */
package com.calvodex.rmp.office365.export.pst;

import com.aspose.email.Appointment;
import com.aspose.email.MailAddressCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiCalendarEventRecurrence;
import com.aspose.email.MapiMessage;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <code>Calendar</code> represents a calendar item in a pst file. It extends
 * <code>AbstractMessage</code> class to store its message properties
 *
 */
public class Calendar extends AbstractMessage {

	/**
	 * Constructor for <code>Calendar</code> used to initialize calendar
	 * properties
	 *
	 * @param calendarProperties
	 *            property values of the calendar, which has to be written in pst
	 */
	Calendar(HashMap<String, Object> calendarProperties) {
		super(calendarProperties);
	}

	/**
	 * Method to construct MapiMessageItem for calendar.
	 */
	@Override
	public void constructMapiMessageItemBase() {
		// Starts as an empty calendar so that mapiMessageItemBase is still assigned if the
		// conversion below throws.
		MapiCalendar mapiCalendar = new MapiCalendar();
		try {
			MailAddressCollection attendees = new MailAddressCollection();
			if (containsProperty("Attendees")) {
				ArrayList<String> mapiAttendees = getArrayList("Attendees");
				ArrayList<String> mapiAttendeesAddress = getArrayList("Attendees Address");
				// Names and addresses are parallel lists paired by index, and the name list sets
				// the count; a shorter address list makes get throw into the catch below.
				for (int i = 0; i < mapiAttendees.size(); i++) {
					attendees.addItem(getMailAddress(mapiAttendeesAddress.get(i), mapiAttendees.get(i)));
				}
			}
			Appointment appointment = new Appointment(getStringProperty("Location"), getDateProperty("StartTime"),
					getDateProperty("EndTime"),
					getMailAddress(getStringProperty("OrganizerAddress"), getStringProperty("Organizer")), attendees);

			MailMessage mailMsg = new MailMessage();
			// The appointment's request view is added as an alternate view; the cast after
			// conversion expects the converted item to be a MapiCalendar.
			mailMsg.addAlternateView(appointment.requestApointment());

			MapiMessage mapiMsg = MapiMessage.fromMailMessage(mailMsg);
			mapiCalendar = (MapiCalendar) mapiMsg.toMapiMessageItem();
			// Each optional setting is applied only when its key is in the map, so absent keys
			// keep whatever the converted calendar already holds.
			if (containsProperty("ALL_DAY_EVENT")) {
				mapiCalendar.setAllDay(getBooleanProperty("ALL_DAY_EVENT"));
			}
			if (containsProperty("COUNTER_PROPOSAL")) {
				mapiCalendar.setAppointmentCounterProposal(getBooleanProperty("COUNTER_PROPOSAL"));
			}
			if (containsProperty("BUSY_STATUS")) {
				mapiCalendar.setBusyStatus(getIntegerProperty("BUSY_STATUS"));
			}
			if (containsProperty("CLIENT_INTENT")) {
				mapiCalendar.setClientIntent(getIntegerProperty("CLIENT_INTENT"));
			}
			if (containsProperty("TZ_DEF_START")) {
				mapiCalendar.setStartDateTimeZone(getTZDef(getHashMap("TZ_DEF_START")));
			}
			if (containsProperty("TZ_DEF_END")) {
				mapiCalendar.setEndDateTimeZone(getTZDef(getHashMap("TZ_DEF_END")));
			}
			if (containsProperty("KEYWORDS")) {
				mapiCalendar.setKeyWords(getStringProperty("KEYWORDS"));
			}
			if (containsProperty("REMINDER_DELTA")) {
				mapiCalendar.setReminderDelta(getIntegerProperty("REMINDER_DELTA"));
			}
			if (containsProperty("REMINDER_FILE_PARAMETER")) {
				mapiCalendar.setReminderFileParameter(getStringProperty("REMINDER_FILE_PARAMETER"));
			}
			if (containsProperty("REMINDER_SET")) {
				mapiCalendar.setReminderSet(getBooleanProperty("REMINDER_SET"));
			}
			if (containsProperty("SEQUENCE")) {
				mapiCalendar.setSequence(getIntegerProperty("SEQUENCE"));
			}
			if (containsProperty("UID")) {
				mapiCalendar.setUid(getStringProperty("UID"));
			}
			if (containsProperty("RECURRENCE")) {
				MapiCalendarEventRecurrence recurrence = new MapiCalendarEventRecurrence();
				// The pattern builder receives both the RECURRENCE map and the AttachmentList
				// property.
				recurrence.setRecurrencePattern(getMapiCalendarRecurrencePattern(getHashMap("RECURRENCE"), getArrayList("AttachmentList")));
				if (containsProperty("TZ_RECUR")) {
					recurrence.setTimeZoneStruct(getTZDef(getHashMap("TZ_RECUR")));
				}
				// Clip dates go on the recurrence object, so they are read only when a RECURRENCE
				// entry exists.
				if (containsProperty("CLIP_START")) {
					recurrence.setClipStart(getDateProperty("CLIP_START"));
				}
				if (containsProperty("CLIP_END")) {
					recurrence.setClipEnd(getDateProperty("CLIP_END"));
				}
				mapiCalendar.setRecurrence(recurrence);
			}
		} catch (Exception ex) {
			// Failures are logged, not rethrown, so the stored calendar keeps only the settings
			// applied before the exception.
			logger.severe("Exception in Calendar.constructMapiMessageItemBase(): " + LogWriter.getStackTrace(ex));
		}
		mapiMessageItemBase = mapiCalendar;
	}
}
