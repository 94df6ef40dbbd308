/*
 * Builds an Aspose MapiTask from a task's property map. The constructor hands the map to
 * AbstractMessage, and constructMapiMessageItemBase copies each property that is present onto the
 * task, then stores the result in the inherited mapiMessageItemBase field. Every field goes
 * through the inherited containsProperty check and a typed getter, so an absent key leaves that
 * MapiTask field at its default.
 */
package com.calvodex.rmp.office365.export.pst;

import com.aspose.email.MapiTask;
import com.aspose.email.MapiTaskUsers;
import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;

public class Task extends AbstractMessage
{

	/**
	 * Package-private, so only code in this package can create a Task; the map is passed straight
	 * to AbstractMessage.
	 */
	Task(HashMap<String, Object> propMap)
	{
		super(propMap);
	}

	@Override
	public void constructMapiMessageItemBase()
	{
		// Created before the try so that a task that is only partly filled is still assigned below
		// if a property read throws.
		MapiTask mapiTask = new MapiTask();
		try
		{
			// Owner data goes into its own MapiTaskUsers object, which is attached with setUsers
			// even when none of the four owner keys is present.
			MapiTaskUsers mapiTaskUsers = new MapiTaskUsers();
			if (containsProperty(PropertyKeyConstants.OWNER))
			{
				mapiTaskUsers.setOwner(getStringProperty(PropertyKeyConstants.OWNER));
			}
			if (containsProperty(PropertyKeyConstants.OWNERSHIP))
			{
				mapiTaskUsers.setOwnership(getIntegerProperty(PropertyKeyConstants.OWNERSHIP));
			}
			if (containsProperty(PropertyKeyConstants.LAST_USER))
			{
				mapiTaskUsers.setLastUser(getStringProperty(PropertyKeyConstants.LAST_USER));
			}
			if (containsProperty(PropertyKeyConstants.LAST_DELEGATE))
			{
				mapiTaskUsers.setLastDelegate(getStringProperty(PropertyKeyConstants.LAST_DELEGATE));
			}
			mapiTask.setUsers(mapiTaskUsers);
			if (containsProperty(PropertyKeyConstants.ACCEPTANCE_STATE))
			{
				mapiTask.setAcceptanceState(getIntegerProperty(PropertyKeyConstants.ACCEPTANCE_STATE));
			}
			if (containsProperty(PropertyKeyConstants.ACTUAL_EFFORT))
			{
				mapiTask.setActualEffort(getIntegerProperty(PropertyKeyConstants.ACTUAL_EFFORT));
			}
			if (containsProperty(PropertyKeyConstants.DATE_COMPLETED))
			{
				mapiTask.setDateCompleted((getDateProperty(PropertyKeyConstants.DATE_COMPLETED)));
			}
			if (containsProperty(PropertyKeyConstants.DUE_DATE))
			{
				mapiTask.setDueDate(getDateProperty(PropertyKeyConstants.DUE_DATE));
			}
			if (containsProperty(PropertyKeyConstants.ESTIMATED_EFFORT))
			{
				mapiTask.setEstimatedEffort(getIntegerProperty(PropertyKeyConstants.ESTIMATED_EFFORT));
			}
			if (containsProperty(PropertyKeyConstants.HISTORY))
			{
				mapiTask.setHistory(getIntegerProperty(PropertyKeyConstants.HISTORY));
			}
			if (containsProperty(PropertyKeyConstants.LAST_UPDATE))
			{
				mapiTask.setLastUpdate((getDateProperty(PropertyKeyConstants.LAST_UPDATE)));
			}
			if (containsProperty(PropertyKeyConstants.MODE))
			{
				mapiTask.setMode(getIntegerProperty(PropertyKeyConstants.MODE));
			}
			if (containsProperty(PropertyKeyConstants.PERCENT_COMPLETE))
			{
				mapiTask.setPercentComplete(getIntegerProperty(PropertyKeyConstants.PERCENT_COMPLETE));
			}
			if (containsProperty(PropertyKeyConstants.REMINDER_FILE_PARAMETER))
			{
				mapiTask.setReminderFileParameter(getStringProperty(PropertyKeyConstants.REMINDER_FILE_PARAMETER));
			}
			if (containsProperty(PropertyKeyConstants.REMINDER_SET))
			{
				mapiTask.setReminderSet(getBooleanProperty(PropertyKeyConstants.REMINDER_SET));
			}
			if (containsProperty(PropertyKeyConstants.REMINDER_TIME))
			{
				mapiTask.setReminderTime((getDateProperty(PropertyKeyConstants.REMINDER_TIME)));
			}
			if (containsProperty(PropertyKeyConstants.START_DATE))
			{
				mapiTask.setStartDate(getDateProperty(PropertyKeyConstants.START_DATE));
			}
			if (containsProperty(PropertyKeyConstants.STATE))
			{
				mapiTask.setState(getIntegerProperty(PropertyKeyConstants.STATE));
			}
			if (containsProperty(PropertyKeyConstants.STATUS))
			{
				mapiTask.setStatus(getIntegerProperty(PropertyKeyConstants.STATUS));
			}
			if (containsProperty(PropertyKeyConstants.RECCURENCE))
			{
				// The recurrence entry is read as a nested map and converted by the inherited
				// getMapiCalendarRecurrencePattern, with null as the second argument.
				mapiTask.setRecurrence(getMapiCalendarRecurrencePattern((HashMap<String, Object>) getHashMap(PropertyKeyConstants.RECCURENCE), null));
			}
		}
		catch (Exception e)
		{
			// If any getter or setter throws, for example on a value of an unexpected type, the
			// steps after it are skipped and the task keeps only the fields set so far.
			logger.severe("Exception in Task.constructMapiMessageItemBase(): " + LogWriter.getStackTrace(e));
		}
		// Runs after the try/catch on both the normal and the exception path, so
		// mapiMessageItemBase receives the MapiTask either way.
		mapiMessageItemBase = mapiTask;
	}

}
