/* Stand-in for the maker's task engine class com.adventnet.taskengine.util.ScheduleUtil: works out when a
 * schedule is next due from its Calendar rows (REPEAT_FREQUENCY daily/weekly/monthly at TIME_OF_DAY in
 * UNIT_OF_TIME Hours/Minutes/Seconds, DAY_OF_WEEK 1 = Sunday .. 7 = Saturday, DATE_OF_MONTH 1..31, a date past
 * the month's end meaning its last day) and its Periodic rows (every TIME_PERIOD UNIT_OF_TIME), in the
 * machine's time zone. A schedule with several rows is due at the earliest of them. */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ScheduleUtil {

	/**
	 * Returns the first time in millis after lastScheduleTime (after now when it is negative) that the
	 * schedule is due, or -1 when it is never due again. With skipMissed, a time that is already past is
	 * replaced by the first one after now.
	 */
	public static long calculateNextScheduleTime(DataObject scheduleDO, long lastScheduleTime, boolean skipMissed) throws Exception {
		long now = System.currentTimeMillis();
		long after = lastScheduleTime < 0 ? now : lastScheduleTime;
		long next = nextAfter(scheduleDO, after);
		if (skipMissed && next >= 0 && next <= now) {
			next = nextAfter(scheduleDO, now);
		}
		return next;
	}

	private static long nextAfter(DataObject scheduleDO, long after) throws Exception {
		long next = -1;
		if (scheduleDO.containsTable("Calendar")) {
			Iterator rows = scheduleDO.getRows("Calendar");
			while (rows.hasNext()) {
				next = earliest(next, nextCalendarTime((Row) rows.next(), after));
			}
		}
		if (scheduleDO.containsTable("Periodic")) {
			Iterator rows = scheduleDO.getRows("Periodic");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				TimeUnit unit = TimeUnit.valueOf(((String) row.get("UNIT_OF_TIME")).toUpperCase());
				long period = unit.toMillis(((Number) row.get("TIME_PERIOD")).longValue());
				if (period > 0) {
					next = earliest(next, after + period);
				}
			}
		}
		return next;
	}

	private static long earliest(long a, long b) {
		if (a < 0) {
			return b;
		}
		return (b < 0) ? a : Math.min(a, b);
	}

	private static long nextCalendarTime(Row row, long after) {
		String frequency = String.valueOf(row.get("REPEAT_FREQUENCY")).toLowerCase();
		String unit = String.valueOf(row.get("UNIT_OF_TIME"));
		long timeOfDay = ((Number) row.get("TIME_OF_DAY")).longValue();
		long secondOfDay = unit.equalsIgnoreCase("Hours") ? timeOfDay * 3600 : unit.equalsIgnoreCase("Minutes") ? timeOfDay * 60 : timeOfDay;
		int dayOfWeek = intValue(row.get("DAY_OF_WEEK"));
		int dateOfMonth = intValue(row.get("DATE_OF_MONTH"));

		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
		for (int i = 0; i <= 366; i++, day = day.plusDays(1)) {
			boolean due;
			switch (frequency) {
			case "daily":
				due = true;
				break;
			case "weekly":
				due = day.getDayOfWeek().getValue() % 7 + 1 == dayOfWeek;
				break;
			case "monthly":
				due = dateOfMonth > 0 && day.getDayOfMonth() == Math.min(dateOfMonth, day.lengthOfMonth());
				break;
			default:
				return -1;
			}
			long time = day.atStartOfDay(zone).plusSeconds(secondOfDay).toInstant().toEpochMilli();
			if (due && time > after) {
				return time;
			}
		}
		return -1;
	}

	private static int intValue(Object value) {
		return (value == null) ? -1 : ((Number) value).intValue();
	}
}
