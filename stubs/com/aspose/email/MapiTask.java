/* Stand-in for Aspose.Email's com.aspose.email.MapiTask (commercial library, not on Maven Central):
 * a task item held in memory. Its MIME form (save) carries the subject, body and attachments; the
 * task settings are kept on the item only. */
package com.aspose.email;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

public class MapiTask extends MapiMessageItemBase {

    private MapiTaskUsers users;
    private int acceptanceState;
    private int actualEffort;
    private Date dateCompleted;
    private Date dueDate;
    private int estimatedEffort;
    private int history;
    private Date lastUpdate;
    private int mode;
    private int percentComplete;
    private String reminderFileParameter;
    private boolean reminderSet;
    private Date reminderTime;
    private Date startDate;
    private int state;
    private int status;
    private MapiCalendarRecurrencePattern recurrence;

    public MapiTask() {
        messageClass = "IPM.Task";
    }

    public void setUsers(MapiTaskUsers users) { this.users = users; }

    public void setAcceptanceState(int acceptanceState) { this.acceptanceState = acceptanceState; }

    public void setActualEffort(int actualEffort) { this.actualEffort = actualEffort; }

    public void setDateCompleted(Date dateCompleted) { this.dateCompleted = dateCompleted; }

    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }

    public void setEstimatedEffort(int estimatedEffort) { this.estimatedEffort = estimatedEffort; }

    public void setHistory(int history) { this.history = history; }

    public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }

    public void setMode(int mode) { this.mode = mode; }

    public void setPercentComplete(int percentComplete) { this.percentComplete = percentComplete; }

    public void setReminderFileParameter(String parameter) { this.reminderFileParameter = parameter; }

    public void setReminderSet(boolean reminderSet) { this.reminderSet = reminderSet; }

    public void setReminderTime(Date reminderTime) { this.reminderTime = reminderTime; }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public void setState(int state) { this.state = state; }

    public void setStatus(int status) { this.status = status; }

    public void setRecurrence(MapiCalendarRecurrencePattern recurrence) { this.recurrence = recurrence; }

    /** Writes the item's MIME form; this stand-in has that one format, whatever format asks for. */
    public void save(OutputStream out, int format) {
        try {
            // Aspose.Email's own MapiTask writes the format that was asked for, such as MSG, and
            // not this MIME form.
            out.write(toMail().toBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
