/*
 * Republishes existing domain, tenant, technician role and technician data to subscribers once,
 * guarded by the product parameter IS_TECH_SYNC_COMPLETE. The work runs on a new background
 * thread, and the flag is set to "true" only after publishing and syncing return.
 */
package com.calvodex.rmp.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMPPublisherUtil
{
	private static final Logger LOGGER = Logger.getLogger(RMPPublisherUtil.class.getName());

	public static void publishTechnicianSyncModules()
	{
		String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
		// Only a missing value or exactly "false" starts the work; any other value skips it.
		if(isTechSyncComplete == null || isTechSyncComplete.equals("false"))
		{
			try
			{
				// This catch covers only creating and starting the thread, not exceptions thrown
				// inside it.
				new Thread(() ->
				{
					LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : starts");
					// Publishes first, then syncs, then sets the flag. If publishing throws, the
					// flag stays unset and the next call runs the work again.
					DBSyncModulesContainer.publishExistingData(new String[] {"DomainConfiguration","TenantSync","TechnicianRoleSync","TechnicianSync"});
					DBSynchronizer.syncWithSubscribers();
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE", "true");
					LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : completed");
				}).start();;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Publishing Technician Sync Modules after upgrade : failed " + e);
			}
		}
	}
}
