/*
 * Runs GAccountConfigurationClient through the GTestData helpers. upload sends multipart adds with
 * a credentials file, call sends JSON requests, and sql arranges and reads rows. googleDomain and
 * googleUser create accounts and users directly in the database. Validation after an add and
 * enumeration after a refresh both run in the background. The tests therefore poll the account row
 * every 200 ms, for at most 20 seconds, until the status they wait for appears.
 */
package com.calvodex.rmp.gsuite.accountconfiguration;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.gsuite.GTestData;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Accounts are put in place by SQL (the add needs Google); the add itself is tested up to Google's refusal. */
class GAccountConfigurationClientTest {

    /**
     * Every request in this class goes to this handler, except the schedule creation, which uses
     * GBackupConfigurationClient.
     */
    private static final String ACTION = "GAccountConfigurationClient";

    @Test
    void aDomainAccountIsAddedAndItsServiceAccountKeyFailsValidationWithoutReachingGoogle() throws Exception {
        // The uploaded bytes are not a key, yet the add answers status 1, because validation runs
        // after the answer.
        JSONObject added = GTestData.upload(ACTION, "addNewAccount", "uploadedfile", "not a p12 key".getBytes(StandardCharsets.UTF_8),
                "ADMIN_EMAIL_ID", "admin@added.example", "SERVICE_ACCOUNT_USER_ID", "svc@added.iam.example");
        assertEquals(1, added.getInt("status"), added.toString());
        long accountId = sql("SELECT ACCOUNT_ID FROM RMPGSuiteAccountConfiguration WHERE USER_ID = 'admin@added.example'");
        // STATUS stays at -1 while validation is pending. If it never changes within 20 seconds,
        // the loop gives up and the assertion below fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (sql("SELECT STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", accountId) == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        JSONObject details = call(ACTION, "getAccountDetails", new JSONObject().put("ACCOUNT_ID", accountId));
        // STATUS 0 is the failed validation, and the stored credentials are not exposed in the
        // details.
        assertEquals(0, details.getInt("STATUS"), details.toString());
        assertFalse(details.has("CREDENTIALS_FILE"));

        // This second add has a different admin address but reuses the service-account user id. It
        // is refused with status 0 and the already-exists message key.
        JSONObject again = GTestData.upload(ACTION, "addNewAccount", "uploadedfile", new byte[] {1},
                "ADMIN_EMAIL_ID", "other@added.example", "SERVICE_ACCOUNT_USER_ID", "svc@added.iam.example");
        assertEquals(0, again.getInt("status"));
        assertEquals("rmp.gsuite.configuration.account_already_exists", again.getJSONArray("statusMessage").getString(0));
    }

    @Test
    void aSingleUserAccountWhoseClientSecretsCannotBeReadFailsValidationAtOnce() throws Exception {
        // A single-user account is added with EMAIL_ID alone.
        JSONObject added = GTestData.upload(ACTION, "addNewAccount", "uploadedfile", "not client secrets".getBytes(StandardCharsets.UTF_8), "EMAIL_ID", "me@single.example");
        assertEquals(1, added.getInt("status"), added.toString());
        long accountId = sql("SELECT ACCOUNT_ID FROM RMPGSuiteAccountConfiguration WHERE USER_ID = 'me@single.example'");
        long deadline = System.currentTimeMillis() + 20000;
        while (sql("SELECT STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", accountId) == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(0, sql("SELECT STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", accountId));
    }

    @Test
    void configuredAccountsListOnlyValidatedAccountsUnlessAllAreAskedFor() throws Exception {
        long valid = googleDomain("listed.example");
        googleUser(valid, "Ann", 0);
        googleUser(valid, "Bob", 0);
        long failed = googleDomain("failed.example");
        // The second account is marked failed by setting its STATUS to 0.
        sql("UPDATE RMPGSuiteAccountConfiguration SET STATUS = 0 WHERE ACCOUNT_ID = ?", failed);

        // A page of 100 from row 1 is large enough for every account the tests create.
        JSONArray accounts = call(ACTION, "getConfiguredAccounts", new JSONObject().put("FROM", 1).put("SIZE", 100)).getJSONArray("ACCOUNTS");
        assertTrue(ids(accounts).contains(valid));
        assertFalse(ids(accounts).contains(failed));
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("ACCOUNT_ID") == valid) {
                // The two users created above make the valid account's USERS_COUNT 2.
                assertEquals(2, accounts.getJSONObject(i).getInt("USERS_COUNT"));
            }
        }
        // NEED_TOTAL also brings back the failed account. TOTAL equals the length of the page here
        // only because all accounts fit in 100 rows.
        JSONObject all = call(ACTION, "getConfiguredAccounts", new JSONObject().put("FROM", 1).put("SIZE", 100).put("NEED_TOTAL", true));
        assertTrue(ids(all.getJSONArray("ACCOUNTS")).contains(failed));
        assertEquals(all.getJSONArray("ACCOUNTS").length(), all.getInt("TOTAL"));
    }

    @Test
    void usersOfAnAccountLeaveOutDeletedOnesAndFollowTheSearch() throws Exception {
        long account = googleDomain("users.example");
        googleUser(account, "Carol", 0);
        googleUser(account, "Dave", 1);
        long gone = googleUser(account, "Erin", 0);
        // Erin is deleted by SQL, so getUsers must leave her out of both the page and the total.
        sql("UPDATE RMPGSuiteUsers SET IS_DELETED = true WHERE USER_UNIQUE_ID = ?", gone);

        JSONObject users = call(ACTION, "getUsers", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        assertEquals(2, users.getInt("TOTAL"));
        // Carol is expected first among the two remaining users.
        assertEquals("Carol", users.getJSONArray("USERS").getJSONObject(0).getString("DISPLAY_NAME"));
        // "av" matches Dave alone among the listed names, so the search filters on part of the
        // display name.
        JSONObject searched = call(ACTION, "getUsers", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("SEARCH_CRITERIA", "av"));
        assertEquals(1, searched.getJSONArray("USERS").length());
        assertEquals("Dave", searched.getJSONArray("USERS").getJSONObject(0).getString("DISPLAY_NAME"));
    }

    @Test
    void deletingAnAccountRemovesItAndItsSchedules() throws Exception {
        long account = googleDomain("deleted.example");
        // A schedule is created through the program so that the delete has something to remove
        // along with the account.
        JSONObject schedule = call("GBackupConfigurationClient", "createBackupSchedule", new JSONObject().put("ACCOUNT_ID", account).put("BACKUP_SCHEDULE_NAME", "nightly")
                .put("REPOSITORY_ID", GTestData.repository()).put("RETENTION_TYPE", 1).put("MAIL_CONFIGURED", true)
                .put("FREQUENCY", new JSONObject().put("FREQUENCY_TYPE", "daily").put("HR", 1).put("MIN", 0)).put("USERS", new JSONArray()));
        assertEquals(1, schedule.getInt("status"), schedule.toString());

        JSONObject deleted = call(ACTION, "deleteAccount", new JSONObject().put("ACCOUNT_ID", account));
        assertEquals(1, deleted.getInt("status"), deleted.toString());
        assertEquals(0, sql("SELECT count(*) FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", account));
        // Schedules are counted only with IS_DELETED false, so the delete may leave them in place,
        // flagged.
        assertEquals(0, sql("SELECT count(*) FROM RMPGSuiteBackupSchedule WHERE ACCOUNT_ID = ? AND IS_DELETED = false", account));
    }

    @Test
    void aRefreshEnumeratesInTheBackgroundAndFailsAtTheMissingServiceAccountKey() throws Exception {
        long account = googleDomain("refresh.example");
        // The refresh answers status 1 at once, and the enumeration goes on in the background.
        JSONObject refreshed = call(ACTION, "refreshAccount", new JSONObject().put("ACCOUNT_ID", account));
        assertEquals(1, refreshed.getInt("status"), refreshed.toString());
        long deadline = System.currentTimeMillis() + 20000;
        // The loop waits for LAST_ENUMERATION_STATUS to reach 0 or for 20 seconds to pass. An
        // account made by SQL has no service-account key, so the enumeration is expected to fail,
        // leaving STATUS 0 as well.
        while (sql("SELECT LAST_ENUMERATION_STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", account) != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(0, sql("SELECT LAST_ENUMERATION_STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", account));
        assertEquals(0, sql("SELECT STATUS FROM RMPGSuiteAccountConfiguration WHERE ACCOUNT_ID = ?", account));
    }

    /**
     * Collects the ACCOUNT_ID of each entry, in order, so that the tests can check membership.
     */
    private static java.util.List<Long> ids(JSONArray accounts) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            ids.add(accounts.getJSONObject(i).getLong("ACCOUNT_ID"));
        }
        return ids;
    }
}
