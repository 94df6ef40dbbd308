/*
 * Throttles Google API calls per request class, using one shared operations limiter whose rate is
 * the least common multiple of every per-class rate. A call of a given class pauses on the limiter
 * for LCM divided by that class's rate units, so each class gets its own effective rate through a
 * single limiter. Each class also keeps a rolling window of recent successes and failures. When
 * that window is full and under 40% successes, the class's rate drops by about a tenth, and the
 * LCM and the limiter are rebuilt. Nested locking always takes the window map before the rate map.
 */
package com.calvodex.rmp.gsuite.util;

import com.google.api.client.http.HttpRequest;
import com.calvodex.rmp.util.MathUtil;
import com.calvodex.rmp.util.ratelimiter.OperationsRateLimiter;

import java.util.HashMap;

import org.elasticsearch.common.collect.EvictingQueue;

public class GRequestsRateLimiter
{
	/**
	 * Shared defaults, copied by each instance when it is built; with the values below the LCM is
	 * 500, since 250 = 2·5³ and 100 = 2²·5².
	 */
	private static final HashMap<Class<?>, Integer> OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT = new HashMap<>();
	
	private final String name;
	private final HashMap<Class<?>, Integer> operationsPerSecondOfRequest;
	/**
	 * Guarded by the operationsPerSecondOfRequest lock and recomputed whenever a rate changes.
	 * Pause lengths divide it by a class's rate.
	 */
	private int lcmOfOperationsPerSecondOfRequests;
	private final OperationsRateLimiter rateLimiter;
	
	static
	{
		// Admin Directory API
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.admin.directory.Directory.Users.List.class, 5);
		
		// Gmail API
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.GetProfile.class, 250);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Labels.List.class, 250);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Labels.Get.class, 250);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Labels.Create.class, 50);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Messages.Send.class, 2);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Messages.List.class, 50);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Messages.Get.class, 50);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Messages.Insert.class, 10);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.Messages.Modify.class, 50);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.gmail.Gmail.Users.History.List.class, 125);
		
		// People API
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.ContactGroups.List.class, 2);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.ContactGroups.Get.class, 2);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.ContactGroups.Create.class, 1);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.People.Connections.List.class, 2);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.People.Get.class, 2);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.People.CreateContact.class, 1);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.People.UpdateContact.class, 1);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.people.v1.PeopleService.People.UpdateContactPhoto.class, 1);
		
		// Google Calendar API
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Calendars.Get.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Calendars.Insert.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Calendars.Update.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.CalendarList.List.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.CalendarList.Get.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.CalendarList.Insert.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Events.Get.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Events.List.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Events.Insert.class, 5);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.calendar.Calendar.Events.Update.class, 5);
		
		// Google Drive API
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.About.Get.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Files.List.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Files.Get.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Files.Export.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Files.Create.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Files.Update.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Revisions.List.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Revisions.Get.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Changes.GetStartPageToken.class, 100);
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(com.google.api.services.drive.Drive.Changes.List.class, 100);
		
		// Fallback rate for generic HTTP requests
		OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(HttpRequest.class, 1);
		
	}
	
	/**
	 * Changes only the static defaults, so limiters built before the call keep their own copied
	 * rates. A log line is written when the class is new or its value differs.
	 */
	public static void updateDefaultOperationsPerSecond(Class<?> requestType, int operationsPerSecond)
	{
		Integer oldValue = OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT.put(requestType, operationsPerSecond);
		if (oldValue == null || oldValue != operationsPerSecond)
		{
			GUtil.getLogger().logInfo("Default operations per second for " + getRequestTypeName(requestType) + " changed from " + oldValue + " to " + operationsPerSecond);
		}
	}
	
	public GRequestsRateLimiter(String name)
	{
		this.name = name;
		operationsPerSecondOfRequest = new HashMap<>(OPERATIONS_PER_SECOND_OF_REQUEST_DEFAULT);
		// With the defaults this is 500, so the limiter admits 500 units a second and a Gmail
		// GetProfile call (250/s) costs 2 units.
		lcmOfOperationsPerSecondOfRequests = MathUtil.leastCommonMultiple(operationsPerSecondOfRequest.values().toArray(new Integer[0]));
		rateLimiter = new OperationsRateLimiter(lcmOfOperationsPerSecondOfRequests);
	}
	
	public int getOperationsPerSecond(Class<?> requestType)
	{
		synchronized (operationsPerSecondOfRequest)
		{
			try
			{
				// An unmapped class makes get return null, and intValue then throws. The catch
				// logs this and returns 10, which is not stored in the map.
				return operationsPerSecondOfRequest.get(requestType).intValue();
			}
			catch (Exception e)
			{
				GUtil.getLogger().logMessage("severe", name + " - Could not get operations per second for unknown request type " + getRequestTypeName(requestType));
				
				return 10;
			}
		}
	}
	
	public static String getRequestTypeName(Class<?> requestClass)
	{
		// Takes the text after the last dot and turns nested-class separators into dots, e.g. a
		// class named com.google.api.services.gmail.Gmail$Users$Messages$Send becomes
		// "Gmail.Users.Messages.Send".
		return requestClass.getName().substring(requestClass.getName().lastIndexOf(".") + 1).replace("$", ".");
	}
	
	public void reduceOperationsPerSecond(Class<?> requestType)
	{
		synchronized (operationsPerSecondOfRequest)
		{
			int oldValue = getOperationsPerSecond(requestType);
			
			// Cuts the rate by 10% and rounds up: 50 becomes 45, 10 becomes 9, but 9 gives
			// ceil(8.1) = 9. Any rate of 9 or less therefore never changes.
			int newValue = (int) Math.ceil(oldValue - (0.1 * oldValue));
			
			if (newValue == oldValue)
			{
				return;
			}
			
			operationsPerSecondOfRequest.put(requestType, newValue);
			
			// The LCM can grow sharply after a cut, e.g. 50→45 adds a factor 3² and lifts 500 to
			// 4500; per-call units scale with it, so effective rates stay as stored.
			lcmOfOperationsPerSecondOfRequests = MathUtil.leastCommonMultiple(operationsPerSecondOfRequest.values().toArray(new Integer[0]));
			
			this.rateLimiter.updateOperationsRateLimiter(lcmOfOperationsPerSecondOfRequests);
			
			GUtil.getLogger().logMessage("info", name + " - Operations per second for " + getRequestTypeName(requestType) + " changed from " + oldValue + " to " + newValue);
		}
	}
	
	/**
	 * Per-class window of recent outcomes (true = success), created lazily with capacity five
	 * times the class's rate at creation time. The queue drops its oldest entry when full.
	 */
	private final HashMap<Class<?>, EvictingQueue<Boolean>> currentBatchSuccessBand = new HashMap<>();
	
	/**
	 * Order matters: successes are appended first, then up to removeSuccess true entries are taken
	 * out (stopping early if none remain), then the failures are appended.
	 */
	private void updateStats(Class<?> requestType, int addSuccess, int removeSuccess, int addFailure)
	{
		synchronized (currentBatchSuccessBand)
		{
			if (!currentBatchSuccessBand.containsKey(requestType))
			{
				currentBatchSuccessBand.put(requestType, new EvictingQueue<>(getOperationsPerSecond(requestType) * 5));
			}
			
			EvictingQueue<Boolean> currentBand = currentBatchSuccessBand.get(requestType);
			for (int i = 0; i < addSuccess; i++)
			{
				currentBand.add(true);
			}
			for (int i = 0; i < removeSuccess; i++)
			{
				if (!currentBand.remove(true))
				{
					break;
				}
			}
			for (int i = 0; i < addFailure; i++)
			{
				currentBand.add(false);
			}
			
		}
	}
	
	public void pause(Class<?> requestType)
	{
		synchronized (operationsPerSecondOfRequest)
		{
			// One call costs LCM / rate units; with LCM 500, a Messages.Send call (2/s) waits for
			// 250 units.
			this.rateLimiter.pause(lcmOfOperationsPerSecondOfRequests / getOperationsPerSecond(requestType));
		}
	}
	
	public void pause(Class<?> requestType, int numberOfOperations)
	{
		synchronized (operationsPerSecondOfRequest)
		{
			// Scales the single-call cost by the batch size, e.g. 10 Drive Files.Get calls at
			// 100/s cost (500/100)·10 = 50 units.
			this.rateLimiter.pause((lcmOfOperationsPerSecondOfRequests / getOperationsPerSecond(requestType)) * numberOfOperations);
		}
	}
	
	public void recordSuccess(Class<?> requestType)
	{
		recordSuccess(requestType, 1);
	}
	
	public void recordSuccess(Class<?> requestType, int batchSize)
	{
		updateStats(requestType, batchSize, 0, 0);
	}
	
	public void recordFailure(Class<?> requestType, int rateLimitFailures, int otherTimeoutFailures)
	{
		synchronized (currentBatchSuccessBand)
		{
			// Both kinds of failure remove earlier successes, but only rate-limit failures add
			// false entries; e.g. (2, 1) removes up to three trues and adds two falses.
			updateStats(requestType, 0, rateLimitFailures + otherTimeoutFailures, rateLimitFailures);
			int successCount = 0;
			int totalCount = currentBatchSuccessBand.get(requestType).size();
			// The window's capacity is five times the rate, so this check passes once the
			// window is full.
			if (totalCount >= (getOperationsPerSecond(requestType) * 5))
			{
				for (boolean isSuccess : currentBatchSuccessBand.get(requestType))
				{
					successCount += isSuccess ? 1 : 0;
				}
				double successRate = successCount / (double) totalCount;
				// With a rate of 50 and a full window of 250, fewer than 100 successes triggers a
				// cut.
				if (successRate < 0.4)
				{
					reduceOperationsPerSecond(requestType);
					// The window is replaced with one sized to the new rate. This happens even
					// when the rate did not change, as at 9 or below, so an emptied window must
					// refill before the next check.
					currentBatchSuccessBand.put(requestType, new EvictingQueue<>(getOperationsPerSecond(requestType) * 5));
				}
			}
		}
	}
	
}
