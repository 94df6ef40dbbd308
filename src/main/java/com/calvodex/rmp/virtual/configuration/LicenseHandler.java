package com.calvodex.rmp.virtual.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;

/**
 * Keeps the hypervisor hosts' licence entries in step with the licence. It only ever takes
 * licences away: the hosts given lose their licence entry, and nothing here grants one.
 */
public class LicenseHandler {

	/**
	 * Takes the hosts out of the licensed set; with removeConfiguration they are also marked
	 * unconfigured, so that no backup of them runs until a licence covers them again.
	 */
	public static void removeHostEntries(ArrayList hostIds, boolean removeConfiguration) {
		// A null or empty list returns at once, before any query is built.
		if (hostIds == null || hostIds.isEmpty()) {
			return;
		}
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPVSPHEREDetails");
			update.setUpdateColumn("IS_LICENSED", false);
			if (removeConfiguration) {
				update.setUpdateColumn("IS_CONFIGURED", false);
			}
			// One update covers every listed host by VSPHERE_HOST_ID; ids with no row change
			// nothing.
			update.setCriteria(new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostIds.toArray(), QueryConstants.IN));
			CommonUtil.getPersistence().update(update);
			LogWriter.virtual.info("Licence entries removed for hosts " + hostIds);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception in LicenseHandler.removeHostEntries: " + LogWriter.getStackTrace(ex));
		}
	}
}
