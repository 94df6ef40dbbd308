/* Stand-in for the maker's task engine class com.adventnet.taskengine.util.PersistenceUtil: reads one
 * schedule (its Schedule row, and its Calendar and Periodic rows) from the database. */
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

public class PersistenceUtil {

	/**
	 * Returns the schedule's Schedule row, with its Calendar and Periodic rows when withDetails is set.
	 */
	public static DataObject getSchedule(long scheduleId, boolean withDetails) throws Exception {
		DataObject schedule = new WritableDataObject();
		String[] tables = withDetails ? new String[] {"Schedule", "Calendar", "Periodic"} : new String[] {"Schedule"};
		for (String table : tables) {
			DataObject part = DataAccess.get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!part.isEmpty()) {
				Iterator rows = part.getRows(table);
				while (rows.hasNext()) {
					schedule.addRow((Row) rows.next());
				}
			}
		}
		return schedule;
	}
}
