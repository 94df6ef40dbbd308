package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.Properties;

/**
 * Brings a group policy back from the copy that the AD backup took of it (its SYSVOL part and
 * settings, kept under Data\GpoBackup\<domain id>\<GPO id>).
 */
public class GpoRestore {
	public GpoProp gpoProp;

	public GpoRestore(Properties domainDetails) {
		this.gpoProp = new GpoProp(domainDetails);
	}

	public static String getGpoBackupPath(Long domainId, String gpoId) {
		// Braces are dropped and the id is upper-cased, so {abc-...} and ABC-... map to the same
		// folder.
		return RmpPaths.DATA_DIR + File.separator + "GpoBackup" + File.separator + domainId + File.separator
				+ gpoId.replace("{", "").replace("}", "").toUpperCase();
	}

	/**
	 * Restores a deleted GPO from its backed-up copy. Failed when no copy was taken or the restore
	 * on the DC reports an error.
	 */
	public ModificationResult restoreDeletedGpo(String gpoId, String distinguishedName) {
		try {
			String backupPath = getGpoBackupPath(gpoProp.domainId, gpoId);
			// Without the copy taken when the GPO was deleted, there is nothing to restore from.
			if (!new File(backupPath).exists()) {
				LogWriter.gpo.severe(String.format("GpoRestore.restoreDeletedGpo no backup of %s (%s) at %s", gpoId, distinguishedName, backupPath));
				return ModificationResult.Failed;
			}
			int ret = PowershellHandler.groupPolicyRestore(gpoProp.domainName, gpoProp.dcName, gpoProp.dcName,
					gpoProp.userName, gpoProp.password, distinguishedName, backupPath);
			if (ret != 0) {
				LogWriter.gpo.severe(String.format("GpoRestore.restoreDeletedGpo %s failed with %s", gpoId, ret));
				return ModificationResult.Failed;
			}
			return ModificationResult.Modified;
		} catch (Throwable e) {
			LogWriter.gpo.severe(String.format("GpoRestore.restoreDeletedGpo %s %s", gpoId, e));
			return ModificationResult.Failed;
		}
	}

	/**
	 * Deletes a GPO on the DC; a copy is taken first so that it can be restored later.
	 */
	public boolean deleteGpo(String gpoId, String distinguishedName) {
		try {
			String backupPath = getGpoBackupPath(gpoProp.domainId, gpoId);
			// The folder must exist before the backup writes into it; mkdirs leaves an existing
			// folder as it is.
			new File(backupPath).mkdirs();
			int ret = PowershellHandler.groupPolicyBackup(gpoProp.domainName, gpoProp.dcName, gpoProp.dcName,
					gpoProp.userName, gpoProp.password, "{" + gpoId + "}", backupPath);
			// The delete runs only after the copy succeeded, so a GPO is never deleted without a
			// copy to restore from.
			if (ret != 0) {
				LogWriter.gpo.severe(String.format("GpoRestore.deleteGpo backup of %s failed with %s", gpoId, ret));
				return false;
			}
			ret = PowershellHandler.groupPolicyDelete(gpoProp.domainName, gpoProp.dcName, gpoProp.dcName,
					gpoProp.userName, gpoProp.password, distinguishedName, "{" + gpoId + "}");
			return ret == 0;
		} catch (Throwable e) {
			LogWriter.gpo.severe(String.format("GpoRestore.deleteGpo %s %s", gpoId, e));
			return false;
		}
	}
}
