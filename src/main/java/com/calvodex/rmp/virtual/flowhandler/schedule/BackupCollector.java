/*
 * One run of a virtual machine backup. The run holds the backup's lock and is recorded in
 * RMPVirtualBackupOperation; it connects the backup's repository and makes the backup's folder
 * there (vmdata/<backup id>), then asks the hypervisor for each of the backup's virtual machines
 * (RMPVirtualBackupObjects, with the host of RMPVMDetails) through RMPManagedNative, recording a
 * step per machine in RMPVirtualBackupSteps. The run ends successful when every step did, else
 * failed with the first failure.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One run of a virtual machine backup.
 */
public class BackupCollector implements Runnable {

	/**
	 * Status values stored for the operation, its steps and the schedule; getDashboardData treats
	 * STATUS 1 as a successful run.
	 */
	public static final int RUNNING = -1;
	public static final int FAILED = 0;
	public static final int SUCCESS = 1;
	/**
	 * The VIRTUAL_ENVIRONMENT value of a Hyper-V host; any other value takes the VMware call.
	 */
	private static final int HYPERV = 2;

	private final Backup backup;
	private final long scheduleId;
	public String initiator = "Scheduler";

	public BackupCollector(Backup backup, long scheduleId) {
		this.backup = backup;
		this.scheduleId = scheduleId;
	}

	@Override
	public void run() {
		// Taken before the try, so the finally unlocks only a lock this thread holds. A second run
		// of the same backup waits here rather than being skipped.
		backup.lock.lock();
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPVirtualBackupOperation");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", backup.getBackupId());
			row.set("SCHEDULE_ID", scheduleId);
			row.set("STATUS", RUNNING);
			row.set("START_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("INITIATOR", initiator);
			dataObject.addRow(row);
			// The operation row is stored before the work starts, so a RUNNING record exists
			// during the run, and its generated OPERATION_ID ties the steps to it.
			CommonUtil.getPersistence().add(dataObject);
			setScheduleStatus(RUNNING);

			String failure;
			// An exception from the work becomes the failure text, so the operation and schedule
			// still get an end status.
			try {
				failure = doBackup((Long) row.get("OPERATION_ID"));
			} catch (Exception ex) {
				LogWriter.virtual.severe("Backup " + backup.getBackupId() + " failed: " + LogWriter.getStackTrace(ex));
				failure = ex.toString();
			}
			// MESSAGE stays null on success.
			row.set("STATUS", failure == null ? SUCCESS : FAILED);
			row.set("END_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("MESSAGE", failure);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			setScheduleStatus(failure == null ? SUCCESS : FAILED);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		} finally {
			backup.lock.unlock();
		}
	}

	/** Backs up each virtual machine of the backup; the first failure, or null when all succeeded. */
	private String doBackup(long operationId) throws Exception {
		Row schedule = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backup.getBackupId(), QueryConstants.EQUAL))
				.getFirstRow("RMPVirtualBackupSchedule");
		Long repositoryId = (Long) schedule.get("REPOSITORY_ID");
		int repositoryType = RepositoryUtil.getRepositoryType(repositoryId);
		JSONObject connection = RepositoryUtil.connectToStorage(repositoryId, repositoryType, RepositoryConstants.DefaultPathIds.ALL.pathId);
		// A failed connection ends the run before any folder or step is made, with the
		// connection's message as the failure.
		if (!connection.optBoolean("status", false)) {
			LogWriter.virtual.severe("Backup " + backup.getBackupId() + ": repository " + repositoryId + " could not be connected: " + connection);
			return connection.optString("message", connection.toString());
		}
		// Only the first failure is kept, but every machine is still tried.
		String failure = null;
		try {
			String backupPath = "vmdata" + File.separator + backup.getBackupId();
			RepositoryUtil.createDirectory(repositoryId, repositoryType, backupPath);
			// The export folder is the repository's dataPath plus vmdata/<backup id>, e.g.
			// dataPath D:\repo and backup 12 give D:\repo\vmdata\12 on Windows.
			String exportPath = connection.optString("dataPath") + File.separator + backupPath;
			Iterator objects = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backup.getBackupId(), QueryConstants.EQUAL))
					.getRows("RMPVirtualBackupObjects");
			while (objects.hasNext()) {
				String stepFailure = backupVM(operationId, (Long) ((Row) objects.next()).get("VM_ID"), ((Number) schedule.get("VIRTUAL_ENVIRONMENT")).intValue(), exportPath);
				if (failure == null) {
					failure = stepFailure;
				}
			}
		} finally {
			// Disconnects however the loop ends, also after an exception from a step.
			RepositoryUtil.disconnectStorage(repositoryId, repositoryType, RepositoryConstants.DefaultPathIds.ALL.pathId);
		}
		return failure;
	}

	/**
	 * Asks the VM's hypervisor for its backup (a Hyper-V checkpoint exported to the backup's
	 * folder), recorded as a step; the step's failure, or null when it succeeded. The program has
	 * no native entry for a VMware backup, so that call fails as an unlinked native call does.
	 */
	private String backupVM(long operationId, Long vmId, int virtualEnvironment, String exportPath) throws Exception {
		String hostName = "";
		DataObject vm = CommonUtil.getPersistence().get("RMPVMDetails", new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL));
		// Without a VM row or host, hostName stays empty and the schedule's environment is used.
		if (!vm.isEmpty() && vm.getFirstRow("RMPVMDetails").get("VSPHERE_HOST_ID") != null) {
			JSONArray hosts = VirtualConfigurationServerUtil.getVspheres((Long) vm.getFirstRow("RMPVMDetails").get("VSPHERE_HOST_ID"));
			if (hosts.length() > 0) {
				hostName = hosts.getJSONObject(0).getString("hostname");
				// The host's own stored environment overrides the schedule's.
				virtualEnvironment = hosts.getJSONObject(0).optInt("virtualenvironment", virtualEnvironment);
			}
		}
		String call = virtualEnvironment == HYPERV ? "RMPManagedNative.performhvcheckpointbackup" : "RMPManagedNative.performvmwaresnapshotbackup";
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row step = new Row("RMPVirtualBackupSteps");
		DataAccess.generateValues(step);
		step.set("OPERATION_ID", operationId);
		step.set("VM_ID", vmId);
		step.set("STEP", call);
		step.set("STATUS", RUNNING);
		dataObject.addRow(step);
		// The step is stored as RUNNING before the native call, so a call that never returns
		// leaves a RUNNING step behind.
		CommonUtil.getPersistence().add(dataObject);

		String failure = null;
		try {
			if (virtualEnvironment != HYPERV) {
				throw new UnsatisfiedLinkError(call);
			}
			// Each machine exports to its own folder, <export folder>/<VM id>; the backup and
			// operation ids go as one argument, e.g. 12_345.
			int result = RMPManagedNative.performhvcheckpointbackup("", System.getProperty("os.name"), RmpPaths.RMP_BIN_DIR, String.valueOf(vmId), hostName, "", "",
					exportPath + File.separator + vmId, "", "", backup.getBackupId() + "_" + operationId, "", "");
			// A non-zero result is a failure, reported with the call's name and the code.
			if (result != 0) {
				failure = call + " " + result;
			}
		} catch (Throwable t) {
			LogWriter.virtual.severe("Backup " + backup.getBackupId() + ": " + call + " of VM " + vmId + " failed: " + LogWriter.getStackTrace(t));
			failure = t.toString();
		}
		step.set("STATUS", failure == null ? SUCCESS : FAILED);
		step.set("MESSAGE", failure);
		dataObject.updateRow(step);
		CommonUtil.getPersistence().update(dataObject);
		return failure;
	}

	/**
	 * LAST_RUN_TIME changes with each status, so it holds the start time while RUNNING and the end
	 * time after the run.
	 */
	private void setScheduleStatus(int status) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("RMPVirtualBackupSchedule");
		update.setUpdateColumn("STATUS", status);
		update.setUpdateColumn("LAST_RUN_TIME", System.currentTimeMillis());
		update.setCriteria(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backup.getBackupId(), QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(update);
	}
}
