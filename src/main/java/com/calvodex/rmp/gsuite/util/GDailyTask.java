/*
 * Runs as a task-engine task that first calls the data-migration check and waits for interrupted
 * updates, then enumerates each configured account and finally empties the temporary attachment
 * folder. executeTask is synchronized, so overlapping runs on one instance happen one after
 * another. Exceptions are logged rather than rethrown, and the finally block pairs
 * logAPICompletion with the logAPICall made at the start.
 */
package com.calvodex.rmp.gsuite.util;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.gsuite.account.GAccountManager;
import com.calvodex.rmp.gsuite.accountconfiguration.GAccountConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

import org.json.JSONObject;

public class GDailyTask implements Task
{

    public synchronized void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            GUtil.getLogger().logAPICall();
            GeneralUtil.checkForDataMigration();
            GUtil.waitForInterruptedUpdatesCompletion();
            // re-enumerate every configured account
            GResponse getConfiguredAccountsResponse = GAccountConfigurationServer.getConfiguredAccounts(new JSONObject().put("FROM", 1).put("SIZE", -1).put("NEED_TOTAL", false));
            // If listing the accounts fails, enumeration is skipped, but the attachment cleanup
            // below still runs.
            if (getConfiguredAccountsResponse.isSuccessful())
            {
                for (Object accountObj : getConfiguredAccountsResponse.getJSONArray("ACCOUNTS"))
                {
                    JSONObject currAccountJSON = (JSONObject) accountObj;
                    // A failure here is logged and the remaining accounts are still enumerated.
                    try
                    {
                        GAccountManager.getAccount(currAccountJSON.getLong("ACCOUNT_ID")).enumerate(null, true);
                    }
                    catch (Exception ex)
                    {
                        GUtil.getLogger().logExceptionStackTrace(ex);
                    }
                }
            }

            // delete the temporary attachments left in the temporary attachment folder
            File folder = new File(RmpPaths.GSUITE_TEMP_ATTACHMENTS);
            // listFiles returns null when the path is not a readable directory, so that is checked
            // before iterating. Only direct children are removed, and File.delete on a non-empty
            // subdirectory returns false without throwing.
            if (folder.exists() && folder.listFiles() != null)
            {
                for (File attachment : folder.listFiles())
                {
                    attachment.delete();
                }
            }
        }
        catch (Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
        finally
        {
            GUtil.getLogger().logAPICompletion();
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }
}
