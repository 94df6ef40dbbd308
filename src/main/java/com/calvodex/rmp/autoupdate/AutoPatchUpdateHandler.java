/*
 * Manages the schedule named "PatchUpdateSchedule" and reports the patch update history as JSON.
 * Every schedule read or write is keyed by the id from getScheduleID. Saving goes through
 * setSchedulerSettings, which either rebuilds the schedule via setUpdateSchedulerSettings or sets
 * the task's admin status to 4. Reading goes through getUpdateHistoryDetails, which calls
 * getUpdateHistoryList; that method combines getRecentUpdateDetails with getCalendarSettings and
 * the mail settings. The methods share no mutable state beyond the logger, and on failure they
 * return defaults instead of throwing.
 */
package com.calvodex.rmp.autoupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoPatchUpdateHandler
    {

	/**
	 * Shared by every method here; all failures are logged to it and turned into a default return
	 * value.
	 */
	private static Logger logger = Logger.getLogger("General"); 
	
	/** fetches the schedule ID of the admin settings for AutoPatchUpdate scheduler.
	 * 
	 * @return scheduleID for AutoPatchUpdate admin settings scheduler.
	 */
	public static long getScheduleID()
		{
			// Stays 0 if the lookup throws, and callers pass that value on unchanged.
			long scheduleID = 0;
			try
				{
					Persistence persistence = (Persistence) BeanUtil
							.lookup("Persistence");
					DataObject scheduledTaskDataObject = persistence.get("Schedule",
							new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PatchUpdateSchedule", QueryConstants.EQUAL));
					Row row = scheduledTaskDataObject.getFirstRow("Schedule");
					scheduleID = (Long) row.get("SCHEDULE_ID");
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE, "Exception in AutoPatchUpdateHandler.getScheduleID(): Error while getting schedule ID ",
							exception);
				}

			return scheduleID;

		}

	/** checks and returns boolean value depending upon whether the auto update scheduler is enabled or disabled.
	 * 
	 * @return true/false 
	 */
	public static boolean isAutoUpdateEnabled()
		{
			boolean status = false;
			try
				{
					Persistence persistence = (Persistence) BeanUtil
							.lookup("Persistence");
					int enableDisableValue = 0;
					
					long scheduleID = getScheduleID();			
					DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",
							new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleID), QueryConstants.EQUAL));
					// With no scheduled task row the value stays 0, so the scheduler reads as
					// disabled.
					if (scheduledTaskDataObject.size("Scheduled_Task") > 0)
						{
							Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
							enableDisableValue = (int) row.get("ADMIN_STATUS");
						}
					
					// Only ADMIN_STATUS 3 counts as enabled; setSchedulerSettings writes 3 or 4
					// into the same column.
					status = enableDisableValue == 3;
				}
			catch (Exception exception)
					{
						logger.log(Level.SEVERE,
								"Exception in AutoPatchUpdateHandler.isAutoUpdateEnabled(): Error in reading scheduler settings from DB",
								exception);
					}

			return status;
		}

	/**  gets/fetches the scheduler details for a particular schedule from DB , returns it in JSONObject format.  
	 * 
	 * @return Last saved/present configuration settings details in calendarSettings JSONObject
	 */
	public static JSONObject getCalendarSettings()
		{
			// Stays null if getSchedulerSettings throws; once created, a later failure returns the
			// object with whatever keys were put before it.
			JSONObject calendarSettings = null;
			try
				{	
					DataObject sdob = SchedulerUtil.getSchedulerSettings(getScheduleID());		
					calendarSettings = new JSONObject();
					
					if (sdob.containsTable("Calendar"))
						{
							Row calRow = sdob.getFirstRow("Calendar");

							long timeOfDay = 0;
							long hour = 0;
							long mins = 0;

							// TIME_OF_DAY is read either as whole hours or as a minute count split
							// into hours and minutes: with "Minutes", 545 gives hour 9 and mins 5,
							// shown as "09" and "05". Any other unit leaves both at 0.
							if (calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Hours"))
								{
									timeOfDay = (long) calRow.get("TIME_OF_DAY");
									hour = timeOfDay;
									mins = 0;
								}
							else if (calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Minutes"))
								{
									timeOfDay = (long) calRow.get("TIME_OF_DAY");
									hour = timeOfDay / 60;
									mins = timeOfDay % 60;
								}

							String shour = String.valueOf(hour);
							String smins = String.valueOf(mins);
							String sdate = String.valueOf(calRow.get("DATE_OF_MONTH"));

							// Pad single-digit values to two digits.

							if (shour.length() == 1)
								{
									shour = "0" + shour;
								}
							if (smins.length() == 1)
								{
									smins = "0" + smins;
								}
							if (sdate.length() == 1)
								{
									sdate = "0" + sdate;
								}

							String temp = calRow.get("REPEAT_FREQUENCY").toString();

							// Normalises case, so "DAILY" or "daily" becomes "Daily"; an empty
							// stored value throws here, and the object is returned without any of
							// these keys.
							String repeatFrequency = temp.substring(0, 1).toUpperCase() + temp.substring(1).toLowerCase();

							calendarSettings.put("HOURS", shour);
							calendarSettings.put("MINUTES", smins);
							calendarSettings.put("REPEAT_FREQUENCY", repeatFrequency);
							calendarSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK")));
							calendarSettings.put("DATE_OF_MONTH", sdate);
						}
					else
						{
							// Without a Calendar table, -1 marks each time field as unset and the
							// frequency defaults to "Daily".
							calendarSettings.put("HOURS", String.valueOf(-1));
							calendarSettings.put("MINUTES", String.valueOf(-1));
							calendarSettings.put("REPEAT_FREQUENCY", "Daily");
							calendarSettings.put("DAY_OF_WEEK", String.valueOf(-1));
							calendarSettings.put("DATE_OF_MONTH", String.valueOf(-1));
						}
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE,
							"Exception in AutoPatchUpdateHandler.getCalendarSettings(): Error in reading scheduler settings from DB",
							exception);
				}
			return calendarSettings;
		}

	
	 /**  gets/fetches the data from HTTPServletRequest and generates a response. 
	 * @param request
	 * @return JSONArray return the status of the HTTPServletRequest. 
	 */
	public static JSONArray setSchedulerSettings(HttpServletRequest request)
		{
			JSONArray result = new JSONArray();
			Properties schedulerDetails = new Properties();
			try
				{
					String enableAutoUpdate = request.getParameter("AUTO_UPDATE");
					String repeatFrequency = request.getParameter("REPEAT_FREQUENCY");
					// A missing AUTO_UPDATE parameter throws here and an empty array is returned;
					// the other parameters are required only when enabling, and each is copied as
					// a string.
					if (enableAutoUpdate.equals("true"))
						{
							schedulerDetails.put("ENABLE_UPDATE", enableAutoUpdate);
							schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);
							schedulerDetails.put("HOURS", request.getParameter("HOURS").toString());
							schedulerDetails.put("MINUTES", request.getParameter("MINUTES").toString());
							schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK").toString());
							schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH").toString());
							String response = setUpdateSchedulerSettings(schedulerDetails);
							// setUpdateSchedulerSettings reports success as the text "true" or
							// "false", turned here into the boolean STATUS entry.
							if (response.equals("false"))
								{
									schedulerDetails.put("STATUS", false);
								}
							else
								{
									schedulerDetails.put("STATUS", true);
								}
						}
					else
						{	
							// Updates the admin status of the auto update scheduled task in DB.
									UpdateQuery updateQuery = new UpdateQueryImpl("SCHEDULED_TASK");
									// This branch runs only when the flag is not "true", so the
									// column is set to 4, which isAutoUpdateEnabled reads as
									// disabled; the schedule rows themselves are kept.
									updateQuery.setUpdateColumn("ADMIN_STATUS", enableAutoUpdate.equals("true") ? 3 : 4);
									Criteria criteria = new Criteria(Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), Long.valueOf(getScheduleID()), QueryConstants.EQUAL);
									updateQuery.setCriteria(criteria);	
									CommonUtil.getPersistence().update(updateQuery);	
									schedulerDetails.put("STATUS", true);
						}
					// The Properties object, including the submitted settings when enabling,
					// becomes the single element of the result.
					result.put(schedulerDetails);
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE,
							"Exception in AutoPatchUpdateHandler.setSchedulerSettings(): Error in updating scheduler settings into DB",
							exception);
				}
			return result;
		}
	
	
	/** recreates the patch update schedule with the given scheduler details.
	 * 
	 * @param schedulerDetails
	 * @return "true" on success, "false" otherwise
	 */
	public static String setUpdateSchedulerSettings(Properties schedulerDetails)
		{
			Long scheduleID = getScheduleID();
			String status = "false";
			try
				{
					// The schedule is rebuilt rather than edited: its row is deleted and recreated
					// under the same id, then the calendar, task and retry rows are created from
					// schedulerDetails. If any step throws, "false" is returned and the rows
					// already changed stay as they are.
					SchedulerUtil.deleteScheduleRow(scheduleID);
					SchedulerUtil.createScheduleRow(scheduleID, "PatchUpdateSchedule", "Schedule for automatic downloads and updates");
					SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);																				
					SchedulerUtil.createScheduledTaskRow("PatchUpdateSchedule",  "PatchUpdateTask");
					// taskID is read through getScheduleID again, after the rows have been
					// recreated.
					Long taskID = getScheduleID();
					SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
					SchedulerUtil.updateScheduledTask(scheduleID);
					status = "true";
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE, "Exception in AutoPatchUpdateHandler.setUpdateSchedulerSettings(): " + exception.getMessage(), exception);
				}
			return status;
		}

	public static JSONArray getRecentUpdateDetails()
		{
			JSONArray updateDetails = new JSONArray();

			try
				{
					// Only audit rows for this product are read; an empty result returns an empty
					// array.
					Criteria criteria = new Criteria(Column.getColumn("ADSPUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
					DataObject dObj = CommonUtil.getPersistence().get("ADSPUMAudit", criteria);
					if (!dObj.isEmpty())
						{
							Iterator itr = dObj.getRows("ADSPUMAudit", criteria);
							while (itr.hasNext())
								{
									JSONObject updateAuditDetails = new JSONObject();
									Row row = (Row) itr.next();
									updateAuditDetails.put("PATCH_NO", row.get("PATCH_NO"));
									updateAuditDetails.put("BUILD_NO", row.get("BUILD_NO"));
									updateAuditDetails.put("UPDATED_TIME", row.get("UPDATED_TIME"));
									updateAuditDetails.put("STATUS", row.get("STATUS"));

									// STATUS must be a Boolean, and its value picks the success or
									// failure message key.
									if ((Boolean) row.get("STATUS"))
										{
											updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_success");
										}
									else
										{
											updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_failed");
										}

									// True only for the first row when it is also the last, so
									// NO_OF_ENTRIES marks a history of exactly one update.
									if (!itr.hasNext() && updateDetails.length() == 0)
										{
											updateAuditDetails.put("NO_OF_ENTRIES", "SINGLE");
										}
									updateDetails.put(updateAuditDetails);
								}

							// Sorting by BUILD_NO happens only after all rows are read; a failure
							// mid-loop returns the rows gathered so far, unsorted.
							updateDetails = JSONUtil.sortJSONArray(updateDetails, "BUILD_NO");
						}
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE,
							"Exception in AutoPatchUpdateHandler.getRecentUpdateDetails(): Error in updating audit values into DB", exception);
				}
			return updateDetails;
		}

	public static JSONArray getUpdateHistoryList(JSONObject dateFormat)
		{
			JSONArray updateHistoryList = new JSONArray();
			JSONObject updateHistory = new JSONObject();

			try
				{
					JSONArray updateDetails = getRecentUpdateDetails();
					updateHistory.put("TAG_NAME", CommonUtil.getProductTagName());
					updateHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
					updateHistory.put("CALENDAR_SETTINGS", getCalendarSettings());
					// MAIL_CONFIG is true when the mail settings contain a SERVER_NAME.
					updateHistory.put("MAIL_CONFIG", (MailHandler.getMailSettings()).has("SERVER_NAME"));
					
					String configuredTimeZone = TimeUtil.getConfiguredTimeZone();
					Calendar calendar = Calendar.getInstance();
					// With no history, the list is the single header object carrying the no-data
					// STATUS key, which getUpdateHistoryDetails checks for.
					if (updateDetails == null || updateDetails.length() == 0)
						{
							updateHistory.put("STATUS", "ads.support.robo_update.patch.status_nodata");
							updateHistoryList.put(updateHistory);
						}
					else
						{
							for (int i = 0; i < updateDetails.length(); i++)
								{
									JSONObject jsonUpdateDetails = updateDetails.getJSONObject(i);
									updateHistory.put("BUILD_NO", jsonUpdateDetails.getLong("BUILD_NO"));

									SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
									Date date  = new Date(jsonUpdateDetails.getLong("UPDATED_TIME"));
									String updatedTime = date.toString();
									try
										{
											Date d = sdf.parse(updatedTime);
											calendar.setTime(d);

										}
									catch (ParseException exception)
										{
											// A parse failure is only logged at FINE; UPDATE_TIME
											// below is built from date directly, not from the
											// parsed value.
											logger.log(Level.FINE, "Exception in AutoPatchUpdateHandler.getUpdateHistoryList(): ", exception);
										}
									// UPDATED_TIME is taken as epoch milliseconds and converted to
									// the configured time zone using the caller's date format.
									updateHistory.put("UPDATE_TIME",
											TimeUtil.convertToTimeZone(configuredTimeZone, date, dateFormat));
									updateHistory.put("STATUS", jsonUpdateDetails.optString("STATUS_MESSAGE", null));
									updateHistory.put("PATCH_NO", jsonUpdateDetails.optString("PATCH_NO", null));

									if (jsonUpdateDetails.has("NO_OF_ENTRIES"))
										{
											updateHistory.put("NO_OF_ENTRIES", jsonUpdateDetails.optString("NO_OF_ENTRIES", null));
										}
									updateHistoryList.put(updateHistory);
									// Only the first entry carries the header fields set before
									// the loop; each later entry starts from a fresh object with
									// an empty PRODUCT_NAME.
									updateHistory = new JSONObject();
									updateHistory.put("PRODUCT_NAME", "");
								}
						}
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE, "Exception in AutoPatchUpdateHandler.getUpdateHistoryList(): ", exception);
				}
			return updateHistoryList;
		}

	/**
	 * Fetches the update details for the product.
	 *
	 * @param request The {@link HttpServletRequest} containing the request
	 * parameters.
	 * @return A {@link JSONArray} containing the details of the product update.
	 */
	public static JSONArray getUpdateHistoryDetails(HttpServletRequest request)
		{
			boolean status = false;
			JSONArray updateHistoryList = new JSONArray();
			try
				{
					JSONObject productDetails = null;
					if (request.getParameter("PRODUCT_DETAILS") != null
							&& request.getParameter("PRODUCT_DETAILS").length() >= 0)
						{
							// PRODUCT_DETAILS is optional JSON; when present it must contain
							// SCHEDULER_SETTINGS.CONFIGURED_PRODUCTS, otherwise a JSONException is
							// logged and an empty array is returned.
							productDetails = new JSONObject(request.getParameter("PRODUCT_DETAILS"));
						}

					String productToRefresh = productDetails != null
							? productDetails.getJSONObject("SCHEDULER_SETTINGS").get("CONFIGURED_PRODUCTS").toString()
							: null;

					// History is built when no product list was sent, or when the list's text
					// contains this product's tag name as a substring; otherwise the result stays
					// empty.
					if (productToRefresh == null || productToRefresh.contains(CommonUtil.getProductTagName()))
						{
							updateHistoryList = AutoPatchUpdateHandler.getUpdateHistoryList(PersonalizeHandler.getDateTimeFormat(request));
							// Entry 0 is either the no-data header or the first update, so a
							// no-data STATUS there means no history exists.
							JSONObject history = updateHistoryList.getJSONObject(0);
							if (history.has("STATUS")
									&& history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata"))
								{
									status = true;
								}
						}

					// Only requests without PRODUCT_DETAILS get a trailing boolean, which is true
					// when there is no history; for example an install with no audit rows returns
					// [header, true].
					if (productToRefresh == null)
						{
							if (status)
								{
									updateHistoryList.put(true);
								}
							else
								{
									updateHistoryList.put(false);
								}
						}
				}
			catch (Exception exception)
				{
					logger.log(Level.SEVERE, "Exception in AutoPatchUpdateHandler.getUpdateHistoryDetails(): ", exception);
				}

			return updateHistoryList;
		}
    }
