/*
 * Starts a mailbox restore from a recorded successful backup point and follows it through the
 * restore client's monitoring actions: the operation list and count, the operation history, the
 * active counts and the steps. The restore cannot reach Exchange, so the assertions accept either
 * a running or an ended restore. They check only the recorded job name, the item count and the
 * source backup.
 */
package com.calvodex.rmp.office365.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Mailbox restores and their monitoring; the restore itself writes to Exchange, which can't be reached here. */
class O365RestoreClientTest {

    /**
     * Prefix for the restore client's action URLs; the action name is appended.
     */
    private static final String R = "/O365RestoreClient.do?methodToCall=";

    /**
     * Posts the request as the form field "req" through the admin session and parses the answer as
     * a JSON object.
     */
    static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post(R + method, "req", req.toString()).body());
    }

    @Test
    void aRestoreIsStartedAndMonitored() throws Exception {
        long account = O365TestData.addAccount("restore.onmicrosoft.com");
        long mailbox = O365TestData.addMailbox(account, "rita", RecipientType.UserMailbox);
        JSONObject schedule = O365TestData.schedule(account, "Source", mailbox);
        long identifier = O365BackupUtil.populateBackupOperation(schedule.getLong("BACKUP_ID"), "admin", O365Constants.SUCCESSFUL);

        // RESTORE_PARAMS is keyed by the mailbox id as a string, like the export selection.
        // TARGET_OPTIONS asks for the original location, and the other option objects are left
        // empty. The item count of 3 set here is what TOTAL_COUNT and TOTAL_ITEMS are later
        // checked against.
        JSONObject req = new JSONObject().put("O365_ACCOUNT_ID", account).put("BACKUP_ID", schedule.getLong("BACKUP_ID")).put("BACKUP_IDENTIFIER", identifier)
                .put("RESTORE_JOB_NAME", "Bring back").put("RESTORE_ITEMS_COUNT", 3).put("MAILBOX_IDS", new JSONArray().put(mailbox))
                .put("RESTORE_PARAMS", new JSONObject().put(String.valueOf(mailbox), new JSONObject().put("mailboxId", mailbox).put("mailboxUpn", "rita@" + account + ".test")
                        .put("isFullySelected", true).put("totalItems", 3).put("backupIdentifier", identifier)))
                .put("TARGET_OPTIONS", new JSONObject().put("ORIGINAL_LOCATION", true)).put("RESTORE_OPTIONS", new JSONObject())
                .put("RPE_SELECTION_DETAILS", new JSONObject());
        // The "status" flag reports that the restore was accepted, not that it finished.
        assertTrue(call("initiateRestore", req).getBoolean("status"));
        // The restore then needs Exchange (the Windows-native EWS layer), which can't be reached here: it is monitored as it stands
        JSONObject ids = new JSONObject().put("O365_ACCOUNT_ID", account).put("pageNo", 0).put("isCountNeeded", true);
        JSONObject operations = call("getRestoreOperations", ids);
        // The account is new, so its one restore operation is the one just started.
        assertEquals(1, operations.getJSONObject("OPERATIONS_COUNT").getInt("count"));
        JSONObject restore = operations.getJSONArray("RESTORE_OPERATIONS").getJSONObject(0);
        assertEquals("Bring back", restore.getString("RESTORE_JOB_NAME"));
        assertEquals(3, restore.getLong("TOTAL_COUNT"));
        assertEquals(schedule.getLong("BACKUP_ID"), restore.getLong("BACKUP_ID"));
        // The history view must hold the same restore as its first entry.
        assertEquals(restore.getLong("RESTORE_IDENTIFIER"), call("getOperationHistory", ids).getJSONArray("RESTORE_OPERATIONS").getJSONObject(0).getLong("RESTORE_IDENTIFIER"));
        // Whether it still runs depends on how far it gets without Exchange; it is counted as active at most once
        int active = call("getActiveRestoreCount", ids).getInt("count");
        // Both 0 and 1 are accepted because the run may already have ended when the count is read.
        assertTrue(active == 0 || active == 1, String.valueOf(active));
        assertTrue(call("getActiveOperationCount", ids).getInt("count") <= 1);

        long restoreId = restore.getLong("RESTORE_IDENTIFIER");
        // isRunning follows the active count, so the steps view matches the restore's state.
        JSONObject steps = call("getRestoreSteps", new JSONObject().put("restoreId", restoreId).put("isRunning", active == 1));
        // Re-reads every 250 ms, up to 20 times (about 5 s), while no step is recorded yet,
        // because the steps are written as the restore task runs.
        for (int i = 0; i < 20 && steps.getJSONObject("steps").getInt("count") == 0; i++) {
            Thread.sleep(250);
            steps = call("getRestoreSteps", new JSONObject().put("restoreId", restoreId).put("isRunning", active == 1));
        }
        assertEquals("Bring back", steps.getJSONObject("summary").getString("RESTORE_NAME"));
        assertEquals(3, steps.getJSONObject("summary").getLong("TOTAL_ITEMS"));
        assertTrue(steps.getJSONObject("steps").getInt("count") > 0, steps.toString());
    }
}
