/*
 * Lists the states an operation can be in and turns a stored numeric status id into its constant.
 */
package com.calvodex.rmp.constants;

public enum OperationStatus {
	Queued, Initiated, Processing, Completed, UnStarted, Failed, Interrupted, PartiallyCompleted;
	
	public static OperationStatus getOperationStatusFromId(int opStatusId) {
		switch(opStatusId) {
		case 0: return Queued;
		case 1: return Initiated;
		case 2: return Processing;
		case 3: return Completed;
		case 4: return UnStarted;
		case 5: return Failed;
		case 6: return Interrupted;
		case 7: return PartiallyCompleted;
		// Ids 0 to 7 follow declaration order, and any other id gives null.
		default: return null;
		}
	}
}
