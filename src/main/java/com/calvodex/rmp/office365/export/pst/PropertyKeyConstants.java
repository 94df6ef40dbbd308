/*
 * Holds the string keys under which item properties are stored in the property maps that message
 * builders in this package read. The keys are grouped by item kind: general and mail fields,
 * appointment or meeting fields, task fields, recurrence fields and timezone fields. Task tests
 * for a key with containsProperty and then reads its value with a typed getter. So each constant's
 * string value, not its Java name, must equal the key used when the map was filled.
 */
package com.calvodex.rmp.office365.export.pst;

public class PropertyKeyConstants
{
	/**
	 * These values mix upper-case tokens such as "ITEM_CLASS" with mixed-case words such as
	 * "Subject", so the spelling and case of each value must be kept exactly as written.
	 */
	static final String ITEM_CLASS = "ITEM_CLASS";
	static final String SUBJECT = "Subject";
	static final String BODY = "Body";
	static final String BODY_TYPE = "BodyType";
	static final String SENSITIVITY = "Sensitivity";
	static final String LAST_MODIFICATION_TIME = "LAST_MODIFICATION_TIME";
	static final String MESSAGE_FLAGS = "MESSAGE_FLAGS";
	static final String ATTACHMENTS = "AttachmentList";

	static final String PID_LID_EXCEPTION_REPLACE_TIME = "PidLidExceptionReplaceTime";

	/**
	 * Several mail keys hold spaces, for example "Sent Time" and "From Address". Each display-name
	 * key such as PROP_TO is paired with an address key such as TO_ADDRESS.
	 */
	static final String MESSAGE_HEADERS = "MESSAGE_HEADERS";
	static final String CLIENT_SUBMIT_TIME = "Sent Time";
	static final String DELIVERY_TIME = "Received Time";
	static final String SENT_REPRESENTING_NMAE = "From";
	static final String SENT_REPRESENTING_EMAIL_ADDRESS = "From Address";
	static final String PROP_TO = "To";
	static final String TO_ADDRESS = "To Address";
	static final String PROP_CC = "Cc";
	static final String CC_ADDRESS = "Cc Address";
	static final String BCC = "Bcc";
	static final String BCC_ADDRESS = "Bcc Address";
	static final String READ_RECEIPT_REQUESTED = "READ_RECEIPT_REQUESTED";
	static final String REPLY_RECIPIENT_NAMES = "REPLY_RECIPIENT_NAMES";

	// Appointment or Meeting
	static final String ORGANIZER = "Organizer";
	/**
	 * Organizer and attendees come in name and address pairs, following the same pattern as the
	 * mail keys above.
	 */
	static final String ORGANIZER_ADDRESS = "OrganizerAddress";
	static final String ATTENDEES = "Attendees";
	static final String ATTENDEES_ADDRESS = "Attendees Address";
	static final String START_TIME = "StartTime";
	static final String END_TIME = "EndTime";
	static final String LOCATION = "Location";
	static final String ALL_DAY_EVENT = "ALL_DAY_EVENT";
	static final String COUNTER_PROPOSAL = "COUNTER_PROPOSAL";
	static final String BUSY_STATUS = "BUSY_STATUS";
	static final String CLIENT_INTENT = "CLIENT_INTENT";
	static final String TZ_DEF_END = "TZ_DEF_END";
	static final String TZ_DEF_START = "TZ_DEF_START";
	static final String TZ_RECUR = "TZ_RECUR";
	static final String CLIP_START = "CLIP_START";
	static final String CLIP_END = "CLIP_END";
	static final String KEYWORDS = "KEYWORDS";
	static final String REMINDER_DELTA = "REMINDER_DELTA";
	/**
	 * Task.constructMapiMessageItemBase also reads REMINDER_FILE_PARAMETER and REMINDER_SET, so
	 * these keys in the appointment group are shared with tasks, and changing one affects both
	 * item kinds.
	 */
	static final String REMINDER_FILE_PARAMETER = "REMINDER_FILE_PARAMETER";
	static final String REMINDER_SET = "REMINDER_SET";
	static final String SEQUENCE = "SEQUENCE";
	static final String UID = "UID";

	// Task
	static final String ACCEPTANCE_STATE = "ACCEPTANCE_STATE";
	static final String ACTUAL_EFFORT = "ACTUAL_EFFORT";
	static final String DATE_COMPLETED = "DATE_COMPLETED";
	static final String DUE_DATE = "DueDate";
	static final String ESTIMATED_EFFORT = "ESTIMATED_EFFORT";
	static final String HISTORY = "HISTORY";
	static final String LAST_UPDATE = "LAST_UPDATE";
	static final String MODE = "MODE";
	static final String PERCENT_COMPLETE = "PercentComplete";

	/**
	 * REMINDER_TIME, START_DATE, STATE and STATUS are also task fields, although they sit after
	 * the blank line.
	 */
	static final String REMINDER_TIME = "REMINDER_TIME";
	static final String START_DATE = "StartDate";
	static final String STATE = "STATE";
	static final String STATUS = "STATUS";
	/**
	 * Task does not set OWNER, OWNERSHIP, LAST_USER and LAST_DELEGATE on the task itself; it
	 * collects them in a MapiTaskUsers object first.
	 */
	static final String OWNER = "Owner";
	static final String OWNERSHIP = "OWNERSHIP";
	static final String LAST_USER = "LAST_USER";
	static final String LAST_DELEGATE = "LAST_DELEGATE";
	/**
	 * The value under this key is not a scalar: Task reads it with getHashMap and turns the nested
	 * map into a recurrence pattern.
	 */
	static final String RECCURENCE = "RECURRENCE";
	// Recurrence
	static final String RE_PATTERN_TYPE = "re_PatternType";
	/**
	 * The re_ prefixed keys name recurrence pattern fields, the pattern's start and end dates and
	 * counts, and its deleted, modified and exception instances.
	 */
	static final String RE_RECURRENCE_FREQUENCY = "re_RecurFrequency";
	static final String RE_PERIOD = "re_Period";
	static final String RE_DAY_OF_WEEK_WEEKLY_RECUR = "re_dayOfWeekWeeklyRecur";
	static final String RE_DAY = "re_day";
	static final String RE_DAY_OF_WEEK = "re_dayOfWeek";
	static final String RE_POSITION = "re_Position";
	static final String RE_END_TYPE = "re_EndType";
	static final String RE_CALENDAR_TYPE = "re_CalendarType";
	static final String RE_SLIDING_FLAG = "re_SlidingFlag";
	static final String RE_FIRST_DOW = "re_FirstDOW";
	static final String RE_START_DATE = "re_StartDate";
	static final String RE_END_DATE = "re_EndDate";
	static final String RE_OCCURRENCE_COUNT = "re_OccurrenceCount";
	static final String RE_DELETED_INSTANCE = "re_DeletedInstance";
	static final String RE_MODIFIED_INSTANCE = "re_ModifiedInstance";
	static final String RE_EXCEPTION_COUNT = "re_ExceptionCount";
	static final String RE_EXCEPTION_INFO_LIST = "re_ExceptionInfoList";
	static final String RE_EXTENDED_EXCEPTION_STRUCTURES_LIST = "re_ExtendedExceptionStructuresList";

	/**
	 * re_ei_ keys name the fields of one exception entry, while re_ee_ keys name the
	 * wide-character subject and location of an extended exception.
	 */
	static final String RE_EI_START_DATE_TIME = "re_ei_StartDateTime";
	static final String RE_EI_END_DATE_TIME = "re_ei_EndDateTime";
	static final String RE_EI_ORIGINAL_START_TIME = "re_ei_OriginalStartTime";
	static final String RE_EI_SUBJECT = "re_ei_Subject";
	static final String RE_EE_SUBJECT = "re_ee_WideCharSubject";
	static final String RE_EI_MEETING_TYPE = "re_ei_MeetingType";
	static final String RE_EI_REMINDER_DELTA = "re_ei_ReminderDelta";
	static final String RE_EI_REMINDER_SET = "re_ei_ReminderSet";
	static final String RE_EI_LOCATION = "re_ei_Location";
	static final String RE_EE_LOCATION = "re_ee_WideCharLocation";
	static final String RE_EI_BUSY_STATUS = "re_ei_BusyStatus";
	static final String RE_EI_ATTACHMENT = "re_ei_Attachment";
	static final String RE_EI_SUB_TYPE = "re_ei_SubType";
	static final String RE_EI_EXCEPTION_BODY = "re_ei_ExceptionBody";
	// Timezone
	static final String TZD_KEYNAME = "tzd_KeyName";
	/**
	 * tzdr_ keys name the fields of one timezone rule, including a date split into month, day of
	 * week, day, hour, minute, second and milliseconds; TZD_RULES names the rule list.
	 */
	static final String TZDR_FLAGS = "tzdr_TZRuleFlags";
	static final String TZDR_YEAR = "tzdr_wYear";
	static final String TZDR_BIAS = "tzdr_lBias";
	static final String TZDR_STANDARD_BIAS = "tzdr_lStandardBias";
	static final String TZDR_DAYLIGHT_BIAS = "tzdr_lDaylightBias";
	static final String TZDR_STANDARD_DATE = "tzdr_stStandardDate";
	static final String TZDR_DAYLIGHT_DATE = "tzdr_stDaylightDate";
	static final String TZDR_MONTH = "tzdr_wMonth";
	static final String TZDR_DAY_OF_WEEK = "tzdr_wDayOfWeek";
	static final String TZDR_DAY = "tzdr_wDay";
	static final String TZDR_HOUR = "tzdr_wHour";
	static final String TZDR_MIN = "tzdr_wMinute";
	static final String TZDR_SEC = "tzdr_wSecond";
	static final String TZDR_MILLI_SEC = "tzdr_wMilliseconds";
	static final String TZD_RULES = "tzd_tzRules";
}
