/*
 * Runs as a task-engine job that reads its default inputs for a controller id and a pause flag.
 * Unless paused, it starts a full backup of that controller on a new thread and returns at once.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

public class DCFullBackupTaskImpl implements Task {
	/**
	 * Stays -1 unless a "dcId" input row sets it.
	 */
	long dcId = -1L;
	public DCFullBackupTaskImpl(){
		
	}
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Iterator<Row> iter = taskContext.getDefaultTaskInputs();
		taskContext.getTaskRow();
		// Starts as true, so with no "isPaused" row no backup runs.
		boolean isPaused = true;
		while(iter.hasNext()){
			Row row = iter.next();
			String varName = (String)row.get("VARIABLE_NAME");
			switch(varName){
				case "dcId":
					dcId = Long.valueOf((String)row.get("VARIABLE_VALUE"));
					break;
				case "isPaused":
					// Boolean.valueOf gives true only for "true" in any case, so any other value
					// lets the backup run.
					isPaused =Boolean.valueOf((String)row.get("VARIABLE_VALUE"));
			}
		}
		// Exceptions from the backup are logged inside the thread, not thrown as
		// TaskExecutionException.
		if(!isPaused){
			 // The backup runs on its own thread
			 Thread taskThread = new Thread(){
					@Override
					public void run(){
						try {
						DCBackupHandler.initiateBackup(dcId, DCConstants.DCBackupType.FULL_BACKUP,"Scheduler");
							}catch(Exception ex) {
							LogWriter.bmr.severe("Exception at DCFullBackupTaskThread: "+ex.getMessage());
							ex.printStackTrace();
							}
					}
				};
			taskThread.start();
			}
	}
	/**
	 * Does nothing here, and a backup thread that has already started keeps running.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
