/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendarExceptionInfo (commercial library, not on
 * Maven Central): one changed occurrence of a recurring calendar item. */
package com.aspose.email;

import java.util.Date;

public class MapiCalendarExceptionInfo {

    private Date startDateTime;
    private Date endDateTime;
    private Date originalStartDate;
    private int meetingType;
    private int reminderDelta;
    private boolean reminderSet;
    private int busyStatus;
    private int subType;
    private String body;
    private MapiAttachmentCollection attachments;

    public void setStartDateTime(Date startDateTime) { this.startDateTime = startDateTime; }

    public void setEndDateTime(Date endDateTime) { this.endDateTime = endDateTime; }

    public void setOriginalStartDate(Date originalStartDate) { this.originalStartDate = originalStartDate; }

    public void setMeetingType(int meetingType) { this.meetingType = meetingType; }

    public void setReminderDelta(int reminderDelta) { this.reminderDelta = reminderDelta; }

    public void setReminderSet(boolean reminderSet) { this.reminderSet = reminderSet; }

    public void setBusyStatus(int busyStatus) { this.busyStatus = busyStatus; }

    public void setSubType(int subType) { this.subType = subType; }

    public void setBody(String body) { this.body = body; }

    public void setAttachments(MapiAttachmentCollection attachments) { this.attachments = attachments; }
}
