/*
 * Checks the Microsoft 365 and Exchange account endpoints of the tenant configuration client:
 * listing with mailbox counts and error filtering, enabling and disabling, running-operation
 * status, deletion, refresh and server-list confirmation. Accounts, mailboxes and schedules come
 * from O365TestData; results are read from endpoint replies and from database rows, including
 * audit rows in RMPHDTActivityDetails. The helpers call, find and listed post a request, then pick
 * one account out of the O365_ACCOUNTS array.
 */
package com.calvodex.rmp.office365.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Microsoft 365 / Exchange account listing, state and removal; Exchange itself (EWS, PowerShell, the directory) can't be reached here. */
class TenantConfigurationClientTest {

    private static final String T = "/TenantConfigurationClient.do?methodToCall=";

    /**
     * Returns the raw body because some replies are compared to the literal "{}".
     */
    static String call(String method, JSONObject req) throws Exception {
        return ProgramUnderTest.admin().post(T + method, "req", req.toString()).body();
    }

    /**
     * Linear scan by account id; returns null when the account is absent, which tests use to
     * assert it was left out.
     */
    static JSONObject find(JSONArray accounts, long id) {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID") == id) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Lists accounts with the given checkForError flag and returns this account's entry, or null.
     */
    static JSONObject listed(String method, boolean checkForError, long id) throws Exception {
        return find(new JSONObject(call(method, new JSONObject().put("checkForError", checkForError))).getJSONArray("O365_ACCOUNTS"), id);
    }

    @Test
    void accountsAreListedWithTheirMailboxCountAndErroredOnesLeftOutOnRequest() throws Exception {
        long account = O365TestData.addAccount("list.onmicrosoft.com");
        O365TestData.addMailbox(account, "a", RecipientType.UserMailbox);
        O365TestData.addMailbox(account, "b", RecipientType.SharedMailbox);
        JSONObject details = listed("getAccountDetails", false, account);
        assertEquals("list.onmicrosoft.com", details.getString("O365_ACCOUNT"));
        // Both the user and the shared mailbox count toward MAILBOX_COUNT.
        assertEquals(2, details.getInt("MAILBOX_COUNT"));
        // The listed account must carry no PASSWORD field.
        assertFalse(details.has("PASSWORD"));
        assertTrue(new JSONObject(call("getAccountDetails", new JSONObject())).getBoolean("ACCOUNTS_EXIST"));

        // Stores an error map on the account so the error filter has something to act on.
        O365TestData.update("UPDATE RMPO365AccountConfiguration SET ERROR_MESSAGE = ? WHERE O365_ACCOUNT_ID = ?", "{\"1\":\"failed\"}", account);
        // With checkForError true, an errored account with no schedule is dropped; without it, it
        // is still listed.
        assertNull(listed("getAccountDetails", true, account), "an errored account without backups is left out");
        assertEquals(account, listed("getAccountDetails", false, account).getLong("O365_ACCOUNT_ID"));
        O365TestData.schedule(account, "Keep");
        // Once it has a schedule, the errored account is listed even with the error filter on.
        assertEquals(account, listed("getAccountDetails", true, account).getLong("O365_ACCOUNT_ID"), "an errored account with a backup stays");
    }

    @Test
    void disablingAnAccountDisablesItsSchedulesAndHidesItFromTheEnabledList() throws Exception {
        long account = O365TestData.addAccount("toggle.onmicrosoft.com");
        long scheduleId = O365TestData.schedule(account, "Toggle").getLong("SCHEDULE_ID");
        // Disabling answers with an empty object.
        assertEquals("{}", call("enableDisableAccount", new JSONObject().put("O365_ACCOUNT_ID", account).put("isEnable", false)));
        assertNull(listed("getAccountDetails", false, account));
        // A disabled account drops out of getAccountDetails but still appears in
        // getAllAccountDetails, marked not enabled.
        assertFalse(listed("getAllAccountDetails", false, account).getBoolean("IS_ENABLED"));
        // The schedule's task row takes ADMIN_STATUS 4 while the account is disabled and 3 again
        // once it is enabled.
        assertEquals(4, ((Number) O365TestData.value("SELECT ADMIN_STATUS FROM Scheduled_Task WHERE SCHEDULE_ID = ?", scheduleId)).intValue());
        // The audit row of type 79 for this account name records the new state under NORMAL as
        // "Updated Status".
        assertEquals("Disabled", new JSONObject(O365TestData.value("SELECT AUDIT_PARAMS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ? AND ACTIVITY_TYPE_ID = 79",
                "toggle.onmicrosoft.com").toString()).getJSONObject("NORMAL").getString("Updated Status"));

        call("enableDisableAccount", new JSONObject().put("O365_ACCOUNT_ID", account).put("isEnable", true));
        assertTrue(listed("getAccountDetails", false, account).getBoolean("IS_ENABLED"));
        assertEquals(3, ((Number) O365TestData.value("SELECT ADMIN_STATUS FROM Scheduled_Task WHERE SCHEDULE_ID = ?", scheduleId)).intValue());
    }

    @Test
    void aDuplicateTenantStatusGivesItsMessage() throws Exception {
        ProgramUnderTest.base();
        // Looking a status up by its id returns the same message as the enum constant.
        assertEquals(AccountStatus.DUPLICATE_TENANT.getMsg(), AccountStatus.getMessageFromId(AccountStatus.DUPLICATE_TENANT.getId()));
    }

    @Test
    void aRunningBackupIsReportedAsARunningOperation() throws Exception {
        long account = O365TestData.addAccount("busy.onmicrosoft.com");
        long backupId = O365TestData.schedule(account, "Busy").getLong("BACKUP_ID");
        JSONObject req = new JSONObject().put("O365_ACCOUNT_ID", account);
        // No running operation before the change.
        assertFalse(new JSONObject(call("getRunningOperationStatus", req)).getBoolean("status"));
        // A schedule STATUS of -1 is what the endpoint reports as a running operation.
        O365TestData.update("UPDATE RMPO365BackupSchedule SET STATUS = -1 WHERE BACKUP_ID = ?", backupId);
        assertTrue(new JSONObject(call("getRunningOperationStatus", req)).getBoolean("status"));
    }

    @Test
    void deletingAnAccountRemovesItWithItsSchedules() throws Exception {
        long account = O365TestData.addAccount("gone.onmicrosoft.com");
        long backupId = O365TestData.schedule(account, "Gone").getLong("BACKUP_ID");
        // Deletion reports status true, after which the account and schedule rows are gone and an
        // audit row of type 19 is marked Success.
        assertTrue(new JSONObject(call("deleteAccount", new JSONObject().put("O365_ACCOUNT_ID", account))).getBoolean("status"));
        assertNull(O365TestData.value("SELECT O365_ACCOUNT_ID FROM RMPO365AccountConfiguration WHERE O365_ACCOUNT_ID = ?", account));
        assertNull(O365TestData.value("SELECT BACKUP_ID FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", backupId));
        assertEquals("Success", O365TestData.value("SELECT STATUS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ? AND ACTIVITY_TYPE_ID = 19", "gone.onmicrosoft.com"));
    }

    @Test
    void deleteTenantDataKeepsNoScheduleOfTheAccount() throws Exception {
        long account = O365TestData.addAccount("data.onmicrosoft.com");
        long backupId = O365TestData.schedule(account, "Data").getLong("BACKUP_ID");
        // The reply is an empty object, and the schedule row is removed along with the tenant
        // data.
        assertEquals("{}", call("deleteTenantData", new JSONObject().put("O365_ACCOUNT_ID", account)));
        assertNull(O365TestData.value("SELECT BACKUP_ID FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", backupId));
    }

    /** A Microsoft 365 account has no Exchange server to reconnect to: the refresh records the failure as the account's error. */
    @Test
    void refreshingRecordsTheConnectionErrorOnTheAccount() throws Exception {
        long account = O365TestData.addAccount("refresh.onmicrosoft.com");
        // The refresh reply reports EXCHANGE_TYPE 1, and its errorMsg is the same text stored as
        // the account's ERROR_MESSAGE.
        JSONObject refreshed = new JSONObject(call("refreshAccount", new JSONObject().put("O365_ACCOUNT_ID", account)));
        assertEquals(1, refreshed.getInt("EXCHANGE_TYPE"));
        assertEquals(refreshed.getString("errorMsg"), O365TestData.value("SELECT ERROR_MESSAGE FROM RMPO365AccountConfiguration WHERE O365_ACCOUNT_ID = ?", account));
        // The refresh also writes an audit row of type 17 whose params mention "Updated Status".
        assertTrue(O365TestData.value("SELECT AUDIT_PARAMS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ? AND ACTIVITY_TYPE_ID = 17",
                "refresh.onmicrosoft.com").toString().contains("Updated Status"));
    }

    /** A server choice is confirmed against the pending configuration session; an unknown or expired one is an error. */
    @Test
    void serversOfAnUnknownConfigurationSessionAreNotRefreshed() throws Exception {
        // "12345" names no pending configuration session, so the empty server selection is
        // answered with the configuration-failed message key.
        JSONObject result = new JSONObject(call("refreshServersList", new JSONObject().put("OBJECT_IDENTIFIER", "12345").put("SELECTED_SERVERS", new JSONArray())));
        assertEquals("rmp.o365.configuration.failed", result.getString("errorMsg"));
    }
}
