/*
 * Runs the scheduled mailbox discovery over every configured tenant. executeTask returns early in
 * demo mode and runs only when MailboxManagerServer reports a refresh key and the process is not
 * 32-bit; it then hands refreshMbxsForAllTenants to a new background thread, so the scheduler is
 * not blocked. refreshMbxsForAllTenants reads all accounts, builds the tenant list and, for each
 * tenant, either skips it or starts MailboxManagerServer.refreshMailboxes.
 */
package com.calvodex.rmp.office365;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxDiscovery implements Task{
	@Override
	public void executeTask(TaskContext taskContext) {
		if(LicenseUtil.isDemo())
		{
			return;
		}
		if(MailboxManagerServer.mailboxRefreshKeyExists() && !GeneralUtil.is32BitProcess())
		{
			LogWriter.office365.info("Mailbox Discovery Schedule started...");
			// The refresh runs on its own thread, so the "completed" line below is logged as soon
			// as the thread starts, not when discovery ends.
			new Thread(()-> {
				refreshMbxsForAllTenants(false);
			}).start();
			LogWriter.office365.info("Mailbox Discovery Schedule completed...");
		}
		else {
			LogWriter.office365.info("Mailbox Discovery Schedule triggered but skipped, mailboxesRefresh not successful !!");
		}
	}
	
	@Override
	public void stopTask() {
	}

	/**
	 * With isImmediateSPO true only O365_ACCOUNTS are scanned; with false the ONPREM_ACCOUNTS are
	 * merged in too. Any exception is logged here and not rethrown.
	 */
	public static void refreshMbxsForAllTenants(boolean isImmediateSPO) {
		LogWriter.office365.info("API called startMailboxDiscovery("+isImmediateSPO+")");
		try {
			JSONObject allTenants = TenantConfigurationServer.getAccountsDetails(true, false);
			if(allTenants.getBoolean("ACCOUNTS_EXIST")) {
				// Connectivity is checked once, before the loop, and the same result is used for
				// every tenant.
				boolean isConnected = ServerManager.isInternetConnected();
				JSONArray tenants;
				if(!isImmediateSPO) {
					tenants = JSONArrayUtil.merge(allTenants.getJSONArray("O365_ACCOUNTS"), allTenants.getJSONArray("ONPREM_ACCOUNTS"));
				}
				else {
					tenants = allTenants.getJSONArray("O365_ACCOUNTS");
				}
				for(int index = 0;index<tenants.length();index++) {
					JSONObject tenant = tenants.getJSONObject(index);
					long o365AccountId = tenant.getLong("O365_ACCOUNT_ID");
					int exchangeType = tenant.getInt("EXCHANGE_TYPE");
					
					// Only exchange type 1 depends on this connection check. For a scheduled run
					// such a tenant is skipped and the loop goes on; for an immediate run the
					// whole method returns, so later tenants in the list are not refreshed either.
					if(exchangeType == 1 && !isConnected) {
						LogWriter.office365.info("No network connection, Mailbox Enumeration skipped, Account ID ["+ o365AccountId +"]");
						if(isImmediateSPO) {
							return;
						}
					}			
					else if(MailboxManagerServer.isMailboxRefreshRunning(o365AccountId))
					{
						LogWriter.office365.info("Mailbox Enumeration already in progress, Account ID ["+ o365AccountId +"]");
					}
					else
					{
						LogWriter.office365.info("Mailbox Enumeration started for Account ID ["+ o365AccountId +"]");
						MailboxManagerServer.refreshMailboxes(o365AccountId, tenant, false, exchangeType, true);
					}
				}
			}
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception in Mailbox Discovery Schedule - "+LogWriter.getStackTrace(e));
		}
	}
}
