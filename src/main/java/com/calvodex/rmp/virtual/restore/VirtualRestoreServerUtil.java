/*
 * Counts virtual machine restores in RMPVMRestore for reporting. One method counts rows that are
 * still running. The other tallies one environment's rows into a success percentage, full versus
 * disk restores, distinct machines restored and same-host restores. Both return a JSON object
 * preset with zeros, so on a database error the caller still gets every key with zero values and
 * the exception is only logged.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Reads of virtual machine restores in RMPVMRestore: STATUS -1 running, 0 failed, 1 success;
 * RESTORE_TYPE 0 a whole machine, 1 a disk; SAME_HOST when restored to the host it came from.
 */
public class VirtualRestoreServerUtil {

	public static JSONObject getActiveRestores() {
		JSONObject result = new JSONObject().put("active", 0);
		try {
			Criteria running = new Criteria(Column.getColumn("RMPVMRestore", "STATUS"), -1, QueryConstants.EQUAL);
			// Math.max keeps the reported count at zero or above, so a table with no running rows
			// yields active 0.
			result.put("active", Math.max(0, CommonUtil.getPersistence().get("RMPVMRestore", running).size("RMPVMRestore")));
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Usage figures of one environment's restores.
	 */
	public static JSONObject updataMEtrackerData(int virtualEnvironment) {
		JSONObject result = new JSONObject().put("restore_success_percentage", 0).put("full_restore", 0).put("disk_restore", 0)
				.put("vms_restored", 0).put("same_host_restoration", 0);
		try {
			Criteria environment = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), virtualEnvironment, QueryConstants.EQUAL);
			int restores = 0;
			int successful = 0;
			int fullRestores = 0;
			int diskRestores = 0;
			int sameHost = 0;
			Set<Object> restoredVMs = new HashSet<>();
			// Every row of the environment adds one to the total. Only successful rows add their
			// VM_ID to the set, so a machine restored successfully three times counts once in
			// vms_restored.
			Iterator rows = CommonUtil.getPersistence().get("RMPVMRestore", environment).getRows("RMPVMRestore");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				restores++;
				if (((Number) row.get("STATUS")).intValue() == 1) {
					successful++;
					restoredVMs.add(row.get("VM_ID"));
				}
				// A null RESTORE_TYPE, like any value other than 1, is counted as a full restore.
				if (row.get("RESTORE_TYPE") != null && ((Number) row.get("RESTORE_TYPE")).intValue() == 1) {
					diskRestores++;
				} else {
					fullRestores++;
				}
				// Boolean.TRUE.equals treats a null SAME_HOST as not the same host.
				if (Boolean.TRUE.equals(row.get("SAME_HOST"))) {
					sameHost++;
				}
			}
			// Integer division truncates, so 2 successes out of 3 restores give 66, not 67. An
			// environment with no rows gives 0 instead of dividing by zero.
			result.put("restore_success_percentage", restores == 0 ? 0 : successful * 100 / restores).put("full_restore", fullRestores)
					.put("disk_restore", diskRestores).put("vms_restored", restoredVMs.size()).put("same_host_restoration", sameHost);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}
}
