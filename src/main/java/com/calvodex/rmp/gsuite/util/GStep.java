/*
 * Holds the state of one step in a backup or restore job: a step type from the constants below, a
 * status, localized title and message arrays, and a start time. Setters return this, so calls can
 * be chained. The static helper turns a stored message into display text and adds an interruption
 * note for status 6.
 */
package com.calvodex.rmp.gsuite.util;

import com.calvodex.rmp.util.ResourceBundleUtil;

import org.json.JSONArray;

public abstract class GStep
{
	public static final int JOB_START = 0;
	
	public static final int LICENSE_VERIFICATION = 1;
	public static final int ACCOUNT_VALIDATION = 2;
	public static final int USERS_REFRESH = 3;
	public static final int CONNECT_REPOSITORY = 4;
	public static final int USERS_ENUMERATION = 5;
	public static final int USER_BACKUP = 6;
	public static final int POST_PROCESSING = 7;
	
	public static final int RESTORE_SELECTION_ENUMERATION = 8;
	public static final int USER_RESTORE = 9;
	
	/**
	 * Stays null until a subclass assigns it.
	 */
	protected Long stepId = null;
	private final long identifier;
	private final int stepType;
	private JSONArray step, stepMessage;
	private int stepStatus;
	private Long startTime = null;
	
	public GStep(long identifier, int stepType, int stepStatus)
	{
		this.identifier = identifier;
		this.stepType = stepType;
		this.stepStatus = stepStatus;
	}
	
	public Long getStepId()
	{
		return this.stepId;
	}
	
	public long getIdentifier()
	{
		return this.identifier;
	}
	
	public int getStepType()
	{
		return stepType;
	}
	
	public GStep setStep(String... step)
	{
		// The strings are turned into a localized JSON array before being stored, so both
		// overloads store the same form.
		return setStep(ResourceBundleUtil.formI18NJSONArray(step));
	}
	
	public GStep setStep(JSONArray step)
	{
		this.step = step;
		
		return this;
	}
	
	public JSONArray getStep()
	{
		return this.step;
	}
	
	public GStep setStepMessage(String... stepsMessage)
	{
		return setStepMessage(ResourceBundleUtil.formI18NJSONArray(stepsMessage));
	}
	
	public GStep setStepMessage(JSONArray stepMessage)
	{
		this.stepMessage = stepMessage;
		
		return this;
	}
	
	public JSONArray getStepMessage()
	{
		return this.stepMessage;
	}
	
	public GStep setStepStatus(int status)
	{
		this.stepStatus = status;
		
		return this;
	}
	
	public int getStepStatus()
	{
		return this.stepStatus;
	}
	
	public long getStartTime()
	{
		// The start time is null until update or resetStartTime runs, and unboxing null here
		// throws NullPointerException, so call one of them first.
		return startTime;
	}
	
	/**
	 * Unlike update, this overwrites any earlier start time.
	 */
	public GStep resetStartTime()
	{
		this.startTime = System.currentTimeMillis();
		
		return this;
	}
	
	public GStep update()
	{
		// Sets the start time only on the first call; later calls keep it.
		if (this.startTime == null)
		{
			this.startTime = System.currentTimeMillis();
		}
		
		return this;
	}
	
	// Status 6 appends the "operation interrupted" note to the message
	public static String getStepMessage(int status, Object stepMessage)
	{
		// The message must be non-null, since equals is called on it. An empty message yields only
		// the interruption note for status 6, and otherwise an empty string.
		if (stepMessage.equals(""))
		{
			if (status == 6)
			{
				return ResourceBundleUtil.parseI18NKey("rmp.mail.common.operation_interrupted");
			}
			else
			{
				return "";
			}
		}
		if (status == 6)
		{
			return (ResourceBundleUtil.parseI18NJSONArray(stepMessage) + "; " + ResourceBundleUtil.parseI18NKey("rmp.mail.common.operation_interrupted"));
		}
		else
		{
			return ResourceBundleUtil.parseI18NJSONArray(stepMessage);
		}
	}
}
