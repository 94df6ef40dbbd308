package com.calvodex.rmp.clientSync;

import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.dataobjects.OperationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the clients' list of a domain's recent operations (its RecentOperationInfo store) in step
 * with the operations that run: each change of a running operation is sent as the row
 * [operationId, operationType, status, statusId, count, startTime, timeTaken, initiator].
 */
public class RunningOperationSync {

	/**
	 * Adding, updating and removing all send the same full row for the operation.
	 */
	public static void add(OperationInfo operationInfo) {
		send(operationInfo);
	}

	public static void update(OperationInfo operationInfo) {
		send(operationInfo);
	}

	/** The operation has ended: its final state is sent. */
	public static void remove(OperationInfo operationInfo) {
		send(operationInfo);
	}

	/**
	 * Failures, including a null domainId, are logged here and never reach the caller.
	 */
	private static void send(OperationInfo operationInfo) {
		try {
			JSONArray row = new JSONArray();
			row.put(operationInfo.operationId);
			// Enums go out as ordinals, so reordering OperationType or the status enum changes
			// what clients read.
			row.put(operationInfo.operationType == null ? JSONObject.NULL : operationInfo.operationType.ordinal());
			row.put(operationInfo.status == null ? JSONObject.NULL : operationInfo.status.ordinal());
			row.put(operationInfo.statusId);
			row.put(operationInfo.count == null ? JSONObject.NULL : operationInfo.count);
			row.put(operationInfo.startTime == null ? JSONObject.NULL : operationInfo.startTime.getTime());
			row.put(operationInfo.timeTaken == null ? JSONObject.NULL : operationInfo.timeTaken);
			row.put(operationInfo.initiator == null ? JSONObject.NULL : operationInfo.initiator);
			// Per-domain store id: for domain 7 the row goes to store 1000 + 7 = 1007.
			int storeId = DataStoreType.RecentOperationInfo.id + operationInfo.domainId.intValue();
			ClientSyncManager.update("0", storeId, operationInfo.operationId, row);
		} catch (Exception e) {
			LogWriter.general.severe("RunningOperationSync: " + LogWriter.getStackTrace(e));
		}
	}
}
