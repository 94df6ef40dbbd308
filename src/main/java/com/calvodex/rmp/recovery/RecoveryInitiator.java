/*
 * StartRecovery stores and registers the operation, then recover runs on a new thread named
 * ADRecycle_<domainId>_<name>. recover walks recycleData in order, resolves each item against the
 * backup, and passes it to RecycleBinManager.reanimateDeletedObject. A single RecoveryHandler,
 * GpoRestore and list of recycled parents are shared by every item of the run. After each item it
 * writes a result row and updates the operation's progress. The final status depends on how many
 * items succeeded.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.clientSync.RunningOperationSync;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.recyclebin.RecycleBinManager;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a recycle operation: brings each selected deleted object back from AD's deleted objects
 * (or recreates it from its backup), on its own thread, recording a result row per object
 * (RMPObjRecoveryInfo) and the operation (RMPOperationInfo).
 * Each item of the data is [object id (current info id or GUID), object type mask, ...]; an item
 * ending in false and a GUID is restored below the object with that GUID.
 */
public class RecoveryInitiator {
	private long domainId;
	private String name;
	private JSONArray recycleData;
	private OperationInfo operationInfo;
	/**
	 * When it holds both USER_NAME and PASSWORD, these replace the domain's stored account for the
	 * whole run.
	 */
	private JSONObject credentials;

	public RecoveryInitiator(long domainId, String name, JSONArray recycleData, OperationInfo operationInfo, JSONObject credsToBeImpersonated) {
		this.domainId = domainId;
		this.name = name;
		this.recycleData = recycleData;
		this.operationInfo = operationInfo;
		this.credentials = credsToBeImpersonated;
	}

	/**
	 * The row is stored and registered before the thread starts, so the updates in recover have a
	 * row to change; an exception here propagates and no thread starts.
	 */
	public void StartRecovery() throws Exception {
		BackupInitiator.addOperationRow(operationInfo);
		RunningOperationSync.add(operationInfo);
		// Returns at once; no caller waits on this thread.
		Thread thread = new Thread(this::recover, "ADRecycle_" + domainId + "_" + name);
		thread.start();
	}

	private Properties getDomainDetails() {
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		if (credentials != null && credentials.has("USER_NAME") && credentials.has("PASSWORD")) {
			// Overrides are set on a clone, so the Properties returned by RMPDomainHandler are
			// left unchanged.
			domainDetails = (Properties) domainDetails.clone();
			domainDetails.setProperty("USER_NAME", credentials.getString("USER_NAME"));
			domainDetails.setProperty("PASSWORD", credentials.getString("PASSWORD"));
			if (credentials.has("USER_DOMAIN_NAME")) {
				domainDetails.setProperty("USER_DOMAIN_NAME", credentials.getString("USER_DOMAIN_NAME"));
			}
		}
		return domainDetails;
	}

	private void recover() {
		int recovered = 0;
		try {
			operationInfo.status = OperationStatus.Processing;
			BackupInitiator.updateOperationRow(operationInfo);
			Properties domainDetails = getDomainDetails();
			RecoveryHandler recoveryHandler = new RecoveryHandler();
			GpoRestore gpoRestore = new GpoRestore(domainDetails);
			// One list for the whole run, handed to every reanimate call.
			ArrayList recycledParents = new ArrayList();
			for (int i = 0; i < recycleData.length(); i++) {
				JSONArray item = recycleData.getJSONArray(i);
				ObjectType objectType = ObjectType.parse(item.getLong(1));
				RowHelper kept = BackupRetriever.getCurrentEntity(domainId, item.get(0).toString());
				// An item missing from the backup gets no result row and is not counted as
				// recovered, so a run containing one cannot end Completed.
				if (kept == null) {
					LogWriter.recovery.severe(String.format("RecoveryInitiator: %s is not in the backup of domain %s", item.get(0), domainId));
					continue;
				}
				String guid = kept.getString("OBJECT_GUID");
				String dn = kept.getString("OBJECT_DN");
				String parentGuid = null;
				boolean isRecreate = true;
				int length = item.length();
				// [id, mask, false, "g"] restores below parent "g" with isRecreate left true; [id,
				// mask, false] sets isRecreate to false; [id, mask, true, "g"] fails the first
				// test, so it sets isRecreate to true and ignores "g".
				if (length >= 4 && item.get(length - 1) instanceof String && Boolean.FALSE.equals(item.opt(length - 2))) {
					parentGuid = item.getString(length - 1);
				} else if (length >= 3 && item.get(2) instanceof Boolean) {
					isRecreate = item.getBoolean(2);
				}
				// Cleared for each item, so the success test sees only this object's errors.
				recoveryHandler.recoverObjErrorId.clear();
				String restoredDn = RecycleBinManager.reanimateDeletedObject(guid, domainId, objectType, domainDetails, dn, gpoRestore,
						recoveryHandler, isRecreate, false, null, recycledParents, parentGuid);
				// A DN returned while an error id was recorded still counts as a failure.
				boolean success = restoredDn != null && !restoredDn.isEmpty() && recoveryHandler.recoverObjErrorId.isEmpty();
				if (success) {
					recovered++;
				}
				// A failed row reports the backed-up DN as the object's location.
				addResultRow(guid, objectType, kept.getString("OBJECT_NAME"), success ? restoredDn : dn, success);
				operationInfo.update(recovered, StatusId.RecoveredObjects.value);
				BackupInitiator.updateOperationRow(operationInfo);
			}
			// With 5 items: 5 recovered gives Completed, 0 gives Failed and 3 gives
			// PartiallyCompleted; an empty recycleData gives Completed because 0 equals 0.
			operationInfo.finish(recovered, StatusId.RecoveredObjects.value,
					recovered == recycleData.length() ? OperationStatus.Completed : (recovered == 0 ? OperationStatus.Failed : OperationStatus.PartiallyCompleted));
		} catch (Throwable e) {
			LogWriter.recovery.severe(String.format("RecoveryInitiator.recover %s %s", domainId, e));
			// Any Throwable ends the run as Failed, keeping the count reached so far.
			operationInfo.finish(recovered, StatusId.RecoveredObjects.value, OperationStatus.Failed);
		} finally {
			// Runs on success and failure alike, so the final state is stored and the operation is
			// never left registered as running.
			BackupInitiator.updateOperationRow(operationInfo);
			RunningOperationSync.remove(operationInfo);
		}
	}

	private void addResultRow(String guid, ObjectType objectType, String objectName, String dn, boolean success) {
		try {
			DataObject dobj = new WritableDataObject();
			Row row = new Row("RMPObjRecoveryInfo");
			row.set("DOMAIN_ID", domainId);
			row.set("OPERATION_ID", operationInfo.operationId);
			row.set("OBJECT_GUID", guid);
			row.set("OBJECT_TYPE", objectType.maskValue);
			row.set("OBJECT_NAME", objectName);
			// The location stored is the parent's canonical name, not the DN itself.
			row.set("OBJECT_LOCATION", LdapUtil.getParentCanonical(dn));
			row.set("SUCCESS", success);
			// No attributes are restored here, so the count is 0 and the restore data is an empty
			// array.
			row.set("SUCCEEDED_ATTRIBUTES_COUNT", 0);
			row.set("RESTORE_DATA", new JSONArray().toString());
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		} catch (Exception e) {
			// A failed row write is only logged; the loop moves on to the next item.
			LogWriter.recovery.severe(String.format("RecoveryInitiator.addResultRow %s %s", guid, e));
		}
	}
}
