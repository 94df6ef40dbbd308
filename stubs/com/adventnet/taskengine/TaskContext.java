/* Stand-in for the maker's task engine class com.adventnet.taskengine.TaskContext: what one run of a task is
 * given, i.e. its schedule, its Task row and its Default_Task_Input rows (VARIABLE_NAME, VARIABLE_VALUE). */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

public class TaskContext {

	private final long scheduleId;
	private final Row taskRow;
	private final List<Row> defaultTaskInputs;

	public TaskContext(long scheduleId, Row taskRow, List<Row> defaultTaskInputs) {
		this.scheduleId = scheduleId;
		this.taskRow = taskRow;
		this.defaultTaskInputs = defaultTaskInputs;
	}

	public long getScheduleID() {
		return scheduleId;
	}

	public Row getTaskRow() {
		return taskRow;
	}

	public Iterator<Row> getDefaultTaskInputs() {
		return defaultTaskInputs.iterator();
	}
}
