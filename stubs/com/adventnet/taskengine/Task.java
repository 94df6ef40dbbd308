/* Stand-in for the maker's task engine interface com.adventnet.taskengine.Task: a job that the task engine
 * (Scheduler) runs each time its schedule is due, with the schedule's inputs in the TaskContext. */
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
