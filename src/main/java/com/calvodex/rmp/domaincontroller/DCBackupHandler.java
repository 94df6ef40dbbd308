package com.calvodex.rmp.domaincontroller;

import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Runs the bare-metal backup of one domain controller: Windows Server Backup (wbadmin) on the DC,
 * through the agent, writes the critical volumes to the DC's backup folder in its repository.
 * One backup runs per DC at a time.
 */
public class DCBackupHandler {

	/**
	 * An entry exists only while its backup runs; runBackup removes it in finally.
	 */
	private static final ConcurrentHashMap<Long, DCBackupInfo> runningBackups = new ConcurrentHashMap<>();

	/**
	 * Records and starts the backup on its own thread and returns its info; when a backup of the DC
	 * is already running, that one is returned.
	 */
	public static DCBackupInfo initiateBackup(long dcId, int backupType, String initiator) {
		// Fast path: the DC and settings lookups are skipped when a backup is already known.
		DCBackupInfo running = runningBackups.get(dcId);
		if (running != null) {
			return running;
		}
		JSONObject dcDetails = DCUtil.getDCDetailsById(dcId);
		JSONObject backupSettings = DCBackupConfiguration.getBackupSettings(dcId);
		DCBackupInfo backupInfo = new DCBackupInfo(dcDetails, backupSettings, backupType, initiator);
		// Two callers can both pass the check above; only one wins the slot. The loser returns the
		// winner's info, and its own is never recorded.
		if (runningBackups.putIfAbsent(dcId, backupInfo) != null) {
			return runningBackups.get(dcId);
		}
		// The start is recorded only by the caller that won the slot.
		backupInfo.updateBackupStartInfo();
		Thread thread = new Thread(() -> runBackup(backupInfo), "DCBackup_" + dcId);
		thread.start();
		return backupInfo;
	}

	private static void runBackup(DCBackupInfo backupInfo) {
		try {
			backupInfo.updateBackupOperationStatus(OperationStatus.Processing, (int) StatusId.ConnectingDC.value);
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(backupInfo.domainId);
			String user = domainDetails.getProperty("USER_DOMAIN_NAME") + "\\" + domainDetails.getProperty("USER_NAME");
			String command = "wbadmin start backup -backupTarget:\"" + backupInfo.backupPath + "\" -allCritical -quiet";
			ProcessResponse response = WindowsHandler.executeCommand(backupInfo.dcDnsName, DCConstants.BMR_AGENT_64BIT, user, command, true);
			String result = String.valueOf(response);
			// Success is read only from the response's text beginning with "exit code 0".
			if (!result.startsWith("exit code 0")) {
				throw new Exception(result);
			}
			// Total bytes of every file below the backup folder, as this server sees the path.
			backupInfo.updateBackupSize((double) folderSize(new File(backupInfo.backupPath)));
			backupInfo.statusMessage = "rmp.common.backup_completed";
			backupInfo.updateBackupFinishInfo(1, StatusId.BackedUpObjects.value, OperationStatus.Completed);
		} catch (Exception e) {
			LogWriter.bmr.severe(String.format("DCBackupHandler.runBackup %s %s", backupInfo.dcName, e.getMessage()));
			backupInfo.statusMessage = e.getMessage();
			// Every failure is reported with the ServerNotOperational status id.
			backupInfo.updateBackupFinishInfo(0, StatusId.ServerNotOperational.value, OperationStatus.Failed);
		} finally {
			// Freed even after a failure, so a new backup of the DC can start.
			runningBackups.remove(backupInfo.dcId);
		}
	}

	private static long folderSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null for a missing or unreadable folder, which counts as 0 bytes.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += folderSize(child);
			}
		}
		return size;
	}
}
