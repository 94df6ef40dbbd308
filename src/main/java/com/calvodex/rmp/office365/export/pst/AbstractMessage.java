/*
 * Builds MAPI message items from loosely typed property maps, where scalar values are read through
 * toString and parsed, and nested lists and maps hold attachments, recurrence and time-zone data.
 * The static constructMapiMessageItemBase picks a Calendar, Mail or Task subclass from ITEM_CLASS
 * and lets it fill mapiMessageItemBase. It then applies shared fields and attachments in
 * setCommonProperties and finally turns the result into a MapiMessage. The recurrence and
 * time-zone helpers are static and take their maps as arguments, so they work on nested
 * structures. Recurrence exceptions are matched to embedded attachments, which are built
 * recursively through the same entry point. The entry point, setCommonProperties and the
 * recurrence builder catch and log exceptions, while the getters and time-zone helpers let them
 * propagate.
 */
package com.calvodex.rmp.office365.export.pst;

import com.aspose.email.LinkedResource;
import com.aspose.email.LinkedResourceCollection;
import com.aspose.email.MailAddress;
import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiAttachmentCollection;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiCalendarDailyRecurrencePattern;
import com.aspose.email.MapiCalendarExceptionInfo;
import com.aspose.email.MapiCalendarRecurrencePattern;
import com.aspose.email.MapiCalendarTimeZone;
import com.aspose.email.MapiCalendarTimeZoneInfo;
import com.aspose.email.MapiCalendarTimeZoneInfoCollection;
import com.aspose.email.MapiCalendarTimeZoneRule;
import com.aspose.email.MapiCalendarWeeklyRecurrencePattern;
import com.aspose.email.MapiCalendarYearlyAndMonthlyRecurrencePattern;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiMessageItemBase;
import com.aspose.email.MapiTask;
import com.aspose.email.PidTagPropertyDescriptor;
import com.aspose.email.system.DateTime;
import com.calvodex.rmp.common.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance wraps one property map. A subclass's constructMapiMessageItemBase must assign
 * mapiMessageItemBase before setCommonProperties runs, because that method dereferences the field.
 */
public abstract class AbstractMessage extends PropertyKeyConstants {
    /**
     * One static logger is shared by the static helpers and the instance methods.
     */
    protected static Logger logger = LogWriter.office365;

    /**
     * The raw property map for this item, kept by reference. Each instance getter passes it to the
     * matching static overload.
     */
    private HashMap<String, Object> properties;
    /**
     * Package-private so subclasses in this package can assign it. setCommonProperties may replace
     * it with a new MapiMessage when it adds linked resources.
     */
    MapiMessageItemBase mapiMessageItemBase;

    public AbstractMessage(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * True only when the key is present, its value is non-null and that value's toString is
     * non-empty. Callers use this as the guard before optional reads, because the getters call
     * toString on the raw value and throw NullPointerException for a missing key.
     */
    static boolean containsProperty(HashMap<String, Object> properties, String key) {
        return properties.containsKey(key) && properties.get(key) != null && !properties.get(key).toString().equalsIgnoreCase("");
    }

    boolean containsProperty(String key) {
        return containsProperty(this.properties, key);
    }

    /**
     * Throws NullPointerException when the key is absent or mapped to null, so check
     * containsProperty first for optional keys.
     */
    static String getStringProperty(HashMap<String, Object> properties, String key) {
        return properties.get(key).toString();
    }

    String getStringProperty(String key) {
        return getStringProperty(this.properties, key);
    }

    /**
     * Parses the string form, so a stored "42" and a stored Integer 42 both yield 42. Non-numeric
     * text throws NumberFormatException.
     */
    static int getIntegerProperty(HashMap<String, Object> properties, String key) {
        return Integer.parseInt(properties.get(key).toString());
    }

    int getIntegerProperty(String key) {
        return getIntegerProperty(this.properties, key);
    }

    /**
     * Works like the integer variant but accepts values beyond int range, which the MESSAGE_FLAGS
     * value is read with.
     */
    static long getLongProperty(HashMap<String, Object> properties, String key) {
        return Long.parseLong(properties.get(key).toString());
    }

    long getLongProperty(String key) {
        return getLongProperty(this.properties, key);
    }

    /**
     * Expects day-month-year followed by 24-hour time, read as UTC. An empty string, or one that
     * fails to parse, yields the current time rather than null, and a parse failure is logged. A
     * fresh formatter is made on each call, so no formatter state is shared between callers.
     */
    static Date parseDate(String strDate) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        if (!strDate.isEmpty()) {
            try {
                date = format.parse(strDate);
            } catch (Exception e) {
                logger.severe(LogWriter.getStackTrace(e));
            }
        }

        return date;
    }

    static Date getDateProperty(HashMap<String, Object> properties, String key) {
        return parseDate(properties.get(key).toString());
    }

    Date getDateProperty(String key) {
        return getDateProperty(this.properties, key);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case. Any other text, such as "1" or
     * "yes", gives false.
     */
    static boolean getBooleanProperty(HashMap<String, Object> properties, String key) {
        return Boolean.parseBoolean(properties.get(key).toString());
    }

    boolean getBooleanProperty(String key) {
        return getBooleanProperty(this.properties, key);
    }

    /**
     * Unchecked cast: returns null for an absent key and throws ClassCastException if the value is
     * not an ArrayList.
     */
    static ArrayList getArrayList(HashMap<String, Object> properties, String key) {
        return (ArrayList) properties.get(key);
    }

    ArrayList getArrayList(String key) {
        return getArrayList(this.properties, key);
    }

    /**
     * Unchecked cast: returns null for an absent key and throws ClassCastException if the value is
     * not a HashMap.
     */
    static HashMap getHashMap(HashMap<String, Object> properties, String key) {
        return (HashMap) properties.get(key);
    }

    HashMap getHashMap(String key) {
        return getHashMap(this.properties, key);
    }

    /**
     * Maps BodyType text case-insensitively. A missing value or "Html" gives 1, "Rtf" gives 2, and
     * any other value gives 0. The result is passed as the body type to setBodyContent.
     */
    private int getBodyType() {
        int bodyType;
        String bodyTypeString = "Html"; //By default it will Html type.

        if (containsProperty("BodyType")) {
            bodyTypeString = getStringProperty("BodyType");
        }

        if (bodyTypeString.equalsIgnoreCase("Html")) {
            bodyType = 1;
        } else if (bodyTypeString.equalsIgnoreCase("Rtf")) {
            bodyType = 2;
        } else {
            bodyType = 0;
        }

        return bodyType;
    }

    /**
     * Maps Sensitivity text case-insensitively: "Normal" gives 0, "Personal" 1, "Private" 2, and
     * any other text 3. setCommonProperties calls this only after containsProperty("Sensitivity")
     * succeeds, so the "Normal" default is not reached from there.
     */
    private int getSensitivity() {
        int sensitivity;
        String sensitivityString = "Normal"; //By default it will Normal sensitivity.

        if (containsProperty("Sensitivity")) {
            sensitivityString = getStringProperty("Sensitivity");
        }

        if (sensitivityString.equalsIgnoreCase("Normal")) {
            sensitivity = 0;
        } else if (sensitivityString.equalsIgnoreCase("Personal")) {
            sensitivity = 1;
        } else if (sensitivityString.equalsIgnoreCase("Private")) {
            sensitivity = 2;
        } else {
            sensitivity = 3;
        }

        return sensitivity;
    }

    /**
     * Subclass hook that must assign mapiMessageItemBase. setCommonProperties and toMapiMessage
     * work on that field right after this call.
     */
    public abstract void constructMapiMessageItemBase();

    /**
     * Applies fields shared by all item kinds, skipping each one unless it is present and
     * non-empty. It runs after the subclass has built the item, so where both set the same field,
     * the value applied here comes last.
     */
    private void setCommonProperties() {
        try {
            if (containsProperty("Body")) {
                this.mapiMessageItemBase.setBodyContent(getStringProperty("Body"), getBodyType());
            }

            if (containsProperty("Sensitivity")) {
                this.mapiMessageItemBase.setSensitivity(getSensitivity());
            }

            if (containsProperty("Subject")) {
                this.mapiMessageItemBase.setSubject(getStringProperty("Subject"));
            }

            if (containsProperty("LAST_MODIFICATION_TIME")) {
                // PidTagLastModificationTime
                this.mapiMessageItemBase.setProperty(new PidTagPropertyDescriptor(805830720L), DateTime.fromJava(getDateProperty("LAST_MODIFICATION_TIME")));
            }

            // The flags value is applied as a raw long, with no mapping.
            if (containsProperty("MESSAGE_FLAGS")) {
                this.mapiMessageItemBase.setMessageFlags(getLongProperty("MESSAGE_FLAGS"));
            }

            // Attachments are handled three ways. Entries with Embedded become embedded messages
            // through PSTExportUtil.getEmbeddedMessage. Entries with Content and a true Hidden
            // flag are held back as linked resources. Other entries with Content are attached as
            // plain bytes, and entries with neither key are skipped.
            if (containsProperty("AttachmentList")) {
                MapiAttachmentCollection mapiAttachments = this.mapiMessageItemBase.getAttachments();
                ArrayList<HashMap<String, Object>> linkedAttachments = new ArrayList<>();

                for (HashMap<String, Object> attachment : (ArrayList<HashMap<String, Object>>) getArrayList("AttachmentList")) {
                    if (attachment.containsKey("Embedded")) {
                        mapiAttachments.add(attachment.get("Name").toString(), PSTExportUtil.getEmbeddedMessage(attachment));
                    } else if (attachment.containsKey("Content")) {
                        // Hidden is parsed from its string form, so only "true" in any case sends
                        // an entry to the linked-resource path.
                        if (attachment.containsKey("Hidden") && Boolean.parseBoolean(attachment.get("Hidden").toString())) {
                            linkedAttachments.add(attachment);
                        } else {
                            mapiAttachments.add(attachment.get("Name").toString(), (byte[]) attachment.get("Content"));
                        }
                    }
                }

                // Linked resources are added through MailMessage, so the item makes a round trip:
                // it is converted to a MailMessage, the resources are added, and the message is
                // converted back. After this step mapiMessageItemBase is a MapiMessage, even if it
                // began as a calendar or task item.
                if (linkedAttachments.size() > 0) {
                    MailMessage mailMessage = toMailMessage(this.mapiMessageItemBase);
                    LinkedResourceCollection linkedResources = mailMessage.getLinkedResources();

                    for (HashMap<String, Object> attachment : linkedAttachments) {
                        // An empty ContentType uses the constructor without a media type. A
                        // missing ContentType or ContentId key throws, which ends this method
                        // through the catch below.
                        LinkedResource linkedResource = attachment.get("ContentType").toString().equalsIgnoreCase("")
                                ? new LinkedResource(new ByteArrayInputStream((byte[]) attachment.get("Content")))
                                : new LinkedResource(new ByteArrayInputStream((byte[]) attachment.get("Content")), attachment.get("ContentType").toString());
                        linkedResource.setContentId(attachment.get("ContentId").toString());
                        linkedResources.addItem(linkedResource);
                    }

                    this.mapiMessageItemBase = MapiMessage.fromMailMessage(mailMessage);
                }
            }
        } catch (Exception e) {
            // A failure leaves every property applied before it on the item, and the caller still
            // gets the item.
            logger.severe("Exception in " + AbstractMessage.class.getSimpleName() + ".setCommonProperties(): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The entry point, also called recursively for embedded exception occurrences. It returns a
     * MapiMessage, or null if any step throws, for example when ITEM_CLASS is missing.
     */
    public static MapiMessageItemBase constructMapiMessageItemBase(HashMap<String, Object> properties) {
        try {
            AbstractMessage message = null;
            String itemClass = properties.get("ITEM_CLASS").toString();

            // The substring tests ignore case and run in this order, so appointment and schedule
            // classes win first; for example, "IPM.Schedule.Meeting.Request" becomes a Calendar.
            // The OLE class string must match in full.
            if (StringUtils.containsIgnoreCase(itemClass, "IPM.Appointment") || StringUtils.containsIgnoreCase(itemClass, "IPM.Schedule") || itemClass.equalsIgnoreCase("IPM.OLE.CLASS.{00061055-0000-0000-C000-000000000046}")) {
                message = new Calendar(properties);
            } else if (StringUtils.containsIgnoreCase(itemClass, "IPM.Note") || StringUtils.containsIgnoreCase(itemClass, "IPM.SkypeTeams.Message")) {
                message = new Mail(properties);
            } else if (StringUtils.containsIgnoreCase(itemClass, "IPM.Task")) {
                message = new Task(properties);
            }

            // The order matters. The subclass builds the item, the common properties are applied,
            // and only then is the item converted, because setCommonProperties may swap the item
            // for a new one.
            message.constructMapiMessageItemBase();
            message.setCommonProperties();

            return toMapiMessage(message.mapiMessageItemBase);
        } catch (Exception e) {
            logger.severe("Exception in Message.constructMapiMessageItemBase(): " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Converts any item to a MapiMessage. A MapiMessage passes through unchanged. Calendar and
     * task items are saved to an in-memory stream and read back with MapiMessage.fromStream.
     * Anything else, including null, yields an empty MapiMessage.
     */
    private static MapiMessage toMapiMessage(MapiMessageItemBase mapiMessageItemBase) {
        if (mapiMessageItemBase instanceof MapiMessage) {
            return (MapiMessage) mapiMessageItemBase;
        } else if (mapiMessageItemBase instanceof MapiCalendar) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            ((MapiCalendar) mapiMessageItemBase).save(outputStream, 1);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            return MapiMessage.fromStream(inputStream);
        } else if (mapiMessageItemBase instanceof MapiTask) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            ((MapiTask) mapiMessageItemBase).save(outputStream, 0);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            return MapiMessage.fromStream(inputStream);
        } else {
            return new MapiMessage();
        }
    }

    /**
     * Used when adding linked resources: embedded messages keep their format, and the output is
     * not TNEF-encoded.
     */
    private static MailMessage toMailMessage(MapiMessageItemBase mapiMessageItemBase) {
        MailConversionOptions mailConversionOptions = new MailConversionOptions();
        mailConversionOptions.setPreserveEmbeddedMessageFormat(true);
        mailConversionOptions.setConvertAsTnef(false);

        return toMapiMessage(mapiMessageItemBase).toMailMessage(mailConversionOptions);
    }

    /**
     * An address that MailAddress rejects is replaced by an empty address that keeps the display
     * name, so one bad recipient does not fail the whole item.
     */
    protected static MailAddress getMailAddress(String address, String name) {
        try {
            return new MailAddress(address, name);
        } catch (Exception e) {
            return new MailAddress("", name, true);
        }
    }

    /**
     * Builds a recurrence pattern from a recurrence map, and builds exceptions only when
     * attachments is non-null. A frequency other than the four handled values leaves the pattern
     * null, so the first setter throws and null is returned. A failure after that returns the
     * pattern filled up to that point.
     */
    static MapiCalendarRecurrencePattern getMapiCalendarRecurrencePattern(HashMap<String, Object> recurrence, ArrayList attachments) {
        Object recurrencePattern = null;

        try {
            int recurrenceFrequency = getIntegerProperty(recurrence, "re_RecurFrequency");

            // 8202 daily, 8203 weekly, 8204 monthly, 8205 yearly
            if (recurrenceFrequency == 8202) {
                recurrencePattern = new MapiCalendarDailyRecurrencePattern();
            } else if (recurrenceFrequency == 8203) {
                recurrencePattern = new MapiCalendarWeeklyRecurrencePattern();
            } else if (recurrenceFrequency == 8204 || recurrenceFrequency == 8205) {
                recurrencePattern = new MapiCalendarYearlyAndMonthlyRecurrencePattern();
            }

            ((MapiCalendarRecurrencePattern) recurrencePattern).setPatternType(getIntegerProperty(recurrence, "re_PatternType"));
            ((MapiCalendarRecurrencePattern) recurrencePattern).setCalendarType(getIntegerProperty(recurrence, "re_CalendarType"));

            int period = getIntegerProperty(recurrence, "re_Period");
            ((MapiCalendarRecurrencePattern) recurrencePattern).setPeriod(period);

            ((MapiCalendarRecurrencePattern) recurrencePattern).setSlidingFlag(getIntegerProperty(recurrence, "re_SlidingFlag") != 0);

            // The weekly and monthly/yearly fields are set through casts, so a key that does not
            // fit the chosen pattern type throws ClassCastException and ends construction here.
            if (containsProperty(recurrence, "re_dayOfWeekWeeklyRecur")) {
                ((MapiCalendarWeeklyRecurrencePattern) recurrencePattern).setDayOfWeek(getIntegerProperty(recurrence, "re_dayOfWeekWeeklyRecur"));
            }

            if (containsProperty(recurrence, "re_day")) {
                ((MapiCalendarYearlyAndMonthlyRecurrencePattern) recurrencePattern).setDay(getIntegerProperty(recurrence, "re_day"));
            }

            // re_Position is read only together with re_dayOfWeek, and it must be present when
            // re_dayOfWeek is.
            if (containsProperty(recurrence, "re_dayOfWeek")) {
                ((MapiCalendarYearlyAndMonthlyRecurrencePattern) recurrencePattern).setDayOfWeek(getIntegerProperty(recurrence, "re_dayOfWeek"));
                ((MapiCalendarYearlyAndMonthlyRecurrencePattern) recurrencePattern).setPosition(getIntegerProperty(recurrence, "re_Position"));
            }

            ((MapiCalendarRecurrencePattern) recurrencePattern).setEndType(getIntegerProperty(recurrence, "re_EndType"));

            // An end type of 0xFFFFFFFF is replaced by 8227 (never ends)
            if ((((MapiCalendarRecurrencePattern) recurrencePattern).getEndType() & 0x00000000ffffffffL) == 0x00000000ffffffffL) {
                ((MapiCalendarRecurrencePattern) recurrencePattern).setEndType(8227);
            }

            // By this point an input end type of -1 has become 8227, because -1 masked to its low
            // 32 bits is 0xFFFFFFFF. re_OccurrenceCount is read only for end types 8226 and 8225
            // and is ignored otherwise.
            if (((MapiCalendarRecurrencePattern) recurrencePattern).getEndType() == 8226 || ((MapiCalendarRecurrencePattern) recurrencePattern).getEndType() == 8225) {
                ((MapiCalendarRecurrencePattern) recurrencePattern).setOccurrenceCount(getIntegerProperty(recurrence, "re_OccurrenceCount"));
            }

            ((MapiCalendarRecurrencePattern) recurrencePattern).setWeekStartDay(getIntegerProperty(recurrence, "re_FirstDOW"));
            ((MapiCalendarRecurrencePattern) recurrencePattern).setStartDate(getDateProperty(recurrence, "re_StartDate"));
            ((MapiCalendarRecurrencePattern) recurrencePattern).setEndDate(getDateProperty(recurrence, "re_EndDate"));

            // Deleted and modified instance dates are strings in the parseDate format, and one
            // that fails to parse is added as the current time. A missing list throws and ends
            // construction here.
            ArrayList<String> deletedInstances = getArrayList(recurrence, "re_DeletedInstance");

            for (String deleted : deletedInstances) {
                ((MapiCalendarRecurrencePattern) recurrencePattern).getDeletedInstanceDates().addItem(parseDate(deleted));
            }

            ArrayList<String> modifiedInstances = getArrayList(recurrence, "re_ModifiedInstance");

            for (String modified : modifiedInstances) {
                ((MapiCalendarRecurrencePattern) recurrencePattern).getModifiedInstanceDates().addItem(parseDate(modified));
            }

            // Without attachments, exceptions cannot be matched to their embedded occurrences, so
            // the pattern is returned before any exception data is read.
            if (attachments == null) {
                return (MapiCalendarRecurrencePattern) recurrencePattern;
            }

            // Both lists are read by position up to re_ExceptionCount, so each must hold at least
            // that many entries. A shorter list throws, and the pattern is returned with the
            // exceptions added so far.
            int exceptionCount = getIntegerProperty(recurrence, "re_ExceptionCount");
            ArrayList<HashMap> exceptionInfoList = getArrayList(recurrence, "re_ExceptionInfoList");
            ArrayList<HashMap> extendedExceptionStructuresList = getArrayList(recurrence, "re_ExtendedExceptionStructuresList");

            for (int i = 0; i < exceptionCount; i++) {
                HashMap<String, Object> exceptionInfo = exceptionInfoList.get(i);
                HashMap<String, Object> extendedExceptionStructure = extendedExceptionStructuresList.get(i);

                // Start, end and original start are required here, while the fields below are
                // optional.
                MapiCalendarExceptionInfo mapiCalendarExceptionInfo = new MapiCalendarExceptionInfo();
                mapiCalendarExceptionInfo.setStartDateTime(getDateProperty(exceptionInfo, "re_ei_StartDateTime"));
                mapiCalendarExceptionInfo.setEndDateTime(getDateProperty(exceptionInfo, "re_ei_EndDateTime"));
                mapiCalendarExceptionInfo.setOriginalStartDate(getDateProperty(exceptionInfo, "re_ei_OriginalStartTime"));

                if (containsProperty(exceptionInfo, "re_ei_MeetingType")) {
                    mapiCalendarExceptionInfo.setMeetingType(getIntegerProperty(exceptionInfo, "re_ei_MeetingType"));
                }

                if (containsProperty(exceptionInfo, "re_ei_ReminderDelta")) {
                    mapiCalendarExceptionInfo.setReminderDelta(getIntegerProperty(exceptionInfo, "re_ei_ReminderDelta"));
                }

                if (containsProperty(exceptionInfo, "re_ei_ReminderSet")) {
                    mapiCalendarExceptionInfo.setReminderSet(getBooleanProperty(exceptionInfo, "re_ei_ReminderSet"));
                }

                if (containsProperty(exceptionInfo, "re_ei_BusyStatus")) {
                    mapiCalendarExceptionInfo.setBusyStatus(getIntegerProperty(exceptionInfo, "re_ei_BusyStatus"));
                }

                if (containsProperty(exceptionInfo, "re_ei_SubType")) {
                    mapiCalendarExceptionInfo.setSubType(getIntegerProperty(exceptionInfo, "re_ei_SubType"));
                }

                // Find the embedded attachment holding this exception occurrence
                int index = 0;

                // Walks the attachment list until it reaches an embedded item whose
                // PidLidExceptionReplaceTime equals this exception's original start, counting
                // every entry on the way, including non-embedded ones. For example, with three
                // attachments and a match on the second, index stops at 1; with no match it ends
                // at 3, the list size.
                for (HashMap<String, Object> attachment : (ArrayList<HashMap<String, Object>>) attachments) {
                    if (attachment.containsKey("Embedded")) {
                        HashMap<String, Object> embeddedAttachment = (HashMap) attachment.get("Embedded");

                        if (containsProperty(embeddedAttachment, "PidLidExceptionReplaceTime") && getDateProperty(embeddedAttachment, "PidLidExceptionReplaceTime").equals(getDateProperty(exceptionInfo, "re_ei_OriginalStartTime"))) {
                            break;
                        }
                    }

                    index++;
                }

                // With no matching embedded occurrence, the exception is kept without its body
                // and attachments.
                if (index == attachments.size()) {
                    ((MapiCalendarRecurrencePattern) recurrencePattern).getExceptions().addItem(mapiCalendarExceptionInfo);
                    continue;
                }

                HashMap<String, Object> attachment = (HashMap) attachments.get(index);
                HashMap<String, Object> embeddedAttachment = (HashMap) attachment.get("Embedded");
                // The occurrence is built through the same entry point, so it can carry its own
                // recurrence and attachments. That call returns null on failure, which the checks
                // below allow for.
                MapiMessageItemBase embeddedMessageItemBase = constructMapiMessageItemBase(embeddedAttachment);

                // Body and attachments are copied only when the exception info has these keys with
                // non-empty values.
                if (containsProperty(exceptionInfo, "re_ei_ExceptionBody") && embeddedMessageItemBase != null) {
                    mapiCalendarExceptionInfo.setBody(embeddedMessageItemBase.getBody());
                }

                if (containsProperty(exceptionInfo, "re_ei_Attachment") && embeddedMessageItemBase != null) {
                    mapiCalendarExceptionInfo.setAttachments(embeddedMessageItemBase.getAttachments());
                }

                // Removes the matched entry from the caller's list so a later exception cannot
                // match it again. The search above restarts from the first entry each time, so the
                // shifted indexes cause no mismatch.
                attachments.remove(index);
                ((MapiCalendarRecurrencePattern) recurrencePattern).getExceptions().addItem(mapiCalendarExceptionInfo);
            }
        } catch (Exception e) {
            logger.severe("Exception in " + AbstractMessage.class.getSimpleName() + ".getMapiCalendarRecurrencePattern(): " + LogWriter.getStackTrace(e));
        }

        return (MapiCalendarRecurrencePattern) recurrencePattern;
    }

    /**
     * Builds a time-zone definition from a key name and a list of rule maps. Unlike the recurrence
     * builder it has no catch, so a missing or malformed key throws to the caller.
     */
    static MapiCalendarTimeZone getTZDef(HashMap<String, Object> tzDefInfo) {
        MapiCalendarTimeZone calendarTimeZone = new MapiCalendarTimeZone();

        calendarTimeZone.setKeyName(getStringProperty(tzDefInfo, "tzd_KeyName"));

        MapiCalendarTimeZoneInfoCollection mapiCalendarTimeZoneInfos = new MapiCalendarTimeZoneInfoCollection();
        ArrayList<HashMap<String, Object>> tzRules = getArrayList(tzDefInfo, "tzd_tzRules");

        // Each rule map becomes one time-zone info entry, in list order. An empty list yields a
        // definition with no rules.
        for (HashMap<String, Object> tzRule : tzRules) {
            MapiCalendarTimeZoneInfo mapiCalendarTimeZoneInfo = new MapiCalendarTimeZoneInfo();
            mapiCalendarTimeZoneInfo.setTimeZoneFlags(getIntegerProperty(tzRule, "tzdr_TZRuleFlags"));
            mapiCalendarTimeZoneInfo.setYear(getIntegerProperty(tzRule, "tzdr_wYear"));
            mapiCalendarTimeZoneInfo.setBias(getIntegerProperty(tzRule, "tzdr_lBias"));
            mapiCalendarTimeZoneInfo.setStandardBias(getIntegerProperty(tzRule, "tzdr_lStandardBias"));
            mapiCalendarTimeZoneInfo.setDaylightBias(getIntegerProperty(tzRule, "tzdr_lDaylightBias"));
            // The standard and daylight transition dates are nested maps, each read by
            // getMapiCalendarTimeZoneRule.
            mapiCalendarTimeZoneInfo.setStandardDate(getMapiCalendarTimeZoneRule(getHashMap(tzRule, "tzdr_stStandardDate")));
            mapiCalendarTimeZoneInfo.setDaylightDate(getMapiCalendarTimeZoneRule(getHashMap(tzRule, "tzdr_stDaylightDate")));

            mapiCalendarTimeZoneInfos.add(mapiCalendarTimeZoneInfo);
        }

        calendarTimeZone.setTimeZoneRules(mapiCalendarTimeZoneInfos);
        return calendarTimeZone;
    }

    /**
     * Reads one transition date from a nested map, storing the tzdr_wDay value as the rule's
     * position. Every key is required, and a missing one throws NullPointerException.
     */
    private static MapiCalendarTimeZoneRule getMapiCalendarTimeZoneRule(HashMap<String, Object> tzRuleDate) {
        MapiCalendarTimeZoneRule mapiCalendarTimeZoneRule = new MapiCalendarTimeZoneRule();
        mapiCalendarTimeZoneRule.setYear(getIntegerProperty(tzRuleDate, "tzdr_wYear"));
        mapiCalendarTimeZoneRule.setMonth(getIntegerProperty(tzRuleDate, "tzdr_wMonth"));
        mapiCalendarTimeZoneRule.setDayOfWeek(getIntegerProperty(tzRuleDate, "tzdr_wDayOfWeek"));
        mapiCalendarTimeZoneRule.setPosition(getIntegerProperty(tzRuleDate, "tzdr_wDay"));
        mapiCalendarTimeZoneRule.setHour(getIntegerProperty(tzRuleDate, "tzdr_wHour"));
        mapiCalendarTimeZoneRule.setMinute(getIntegerProperty(tzRuleDate, "tzdr_wMinute"));
        mapiCalendarTimeZoneRule.setSeconds(getIntegerProperty(tzRuleDate, "tzdr_wSecond"));
        mapiCalendarTimeZoneRule.setMilliseconds(getIntegerProperty(tzRuleDate, "tzdr_wMilliseconds"));

        return mapiCalendarTimeZoneRule;
    }
}
