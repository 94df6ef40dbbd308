/*
 * A scheduled task-engine job starts site discovery for every configured SharePoint tenant. Demo
 * licences and offline servers skip the run. For each tenant that has no site enumeration or other
 * operation running, a SiteEnumerator is started on its own thread and not joined.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteDiscoveryTask implements Task
{

	/**
	 * Stopping is a no-op, so threads already started keep running.
	 */
	public void stopTask()
	{
	}

	@Override
	public void executeTask(TaskContext taskContext)
	{	
		LogWriter.sharepoint.info("Site Discovery Schedule started...");
		// Returning here also skips the completion log.
		if(LicenseUtil.isDemo()) {return;}
		refreshSitesForAllTenants();
		// Enumeration threads are only started by now, not finished.
		LogWriter.sharepoint.info("Site Discovery Schedule completed...");
	}
	
	public static void refreshSitesForAllTenants()
	{
		LogWriter.sharepoint.info("API called startSiteDiscovery()");
		// One try wraps the loop, so an exception on any tenant stops discovery for the rest until
		// the next run.
		try
		{
			boolean internetConnected = ServerManager.isInternetConnected();
			if (!internetConnected)
			{
				LogWriter.sharepoint.info("No network connection, Site Enumeration skipped");
				return;
			}

			JSONObject allTenants = SPConfigurationServer.getAccountsDetails(true, false); 

			if (allTenants.getBoolean("ACCOUNTS_EXIST"))
			{
				JSONArray tenants = allTenants.getJSONArray("SHAREPOINT");

				for (int index = 0; index < tenants.length(); index++)
				{
					JSONObject tenant = tenants.getJSONObject(index);
					long spAccountId = tenant.getLong("SP_ACCOUNT_ID");

					SPTenant spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
					boolean isEnumerationInProgress = spTenant.isSiteEnumerationInProgress();
					// Skipping busy tenants keeps one enumeration per tenant and avoids clashing
					// with backup or restore.
					if(isEnumerationInProgress)
					{	
						LogWriter.sharepoint.info("Site Enumeration already in progress, Account ID ["+spAccountId+"]");
						continue;
					}
					else if(spTenant.isAnyOperationRunning())
					{
						LogWriter.sharepoint.info("Backup or Restore of this account is in progress, Account ID ["+spAccountId+"]");
						continue;
					}

					LogWriter.sharepoint.info("Site Enumeration started for Account ID ["+spAccountId+"]");

					SiteEnumerator siteCollector = new SiteEnumerator (spAccountId, tenant, false);
					Thread thread = new Thread(siteCollector);
					thread.start();
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe("Exception in Site Discovery Schedule - "+LogWriter.getStackTrace(e));
		}
	}
}
