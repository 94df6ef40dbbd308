package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

/**
 * Deletes one group policy as part of a recovery (a GPO that did not exist at the restored point).
 */
public class GpoDeletedUtil {
	private Properties domainDetails;
	private String distinguishedName;

	public GpoDeletedUtil(Properties domainDetails, String distinguishedName) {
		this.domainDetails = domainDetails;
		this.distinguishedName = distinguishedName;
	}

	public boolean deleteGroupPolicy(GpoRestore gpoRestore) {
		try {
			// A GpoRestore passed in is reused; without one, a new one is built from this domain's
			// details.
			GpoRestore restore = gpoRestore != null ? gpoRestore : new GpoRestore(domainDetails);
			return restore.deleteGpo(GpoUtil.getGpoId(distinguishedName), distinguishedName);
		} catch (Exception e) {
			// Any failure, including a DN that yields no id, returns false instead of throwing.
			LogWriter.gpo.severe(String.format("GpoDeletedUtil.deleteGroupPolicy %s %s", distinguishedName, e));
			return false;
		}
	}
}
