/*
 * Tests the G Suite licence manager. Backup-object rows inserted by SQL make users count as
 * managed. GTestData.call then asks the licence action for its licensed users, its licence
 * details, a check of a user selection, the unmanaging of users and the licence check. Each test
 * makes its own domain, so user counts are scoped by ACCOUNT_ID. The licence details take no
 * account, so they are checked only with a lower bound and with remaining plus licensed adding up
 * to ten.
 */
package com.calvodex.rmp.gsuite.licensemanager;

import static com.calvodex.rmp.gsuite.GTestData.call;
import static com.calvodex.rmp.gsuite.GTestData.googleDomain;
import static com.calvodex.rmp.gsuite.GTestData.googleUser;
import static com.calvodex.rmp.gsuite.GTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Users and their backup objects by SQL; no licence is installed here, which makes the free edition. */
class GLicenseManagerClientTest {

    private static final String ACTION = "GLicenseManagerClient";

    /**
     * Gives a user one managed row per backup ID. LAST_RUN_TIME is in epoch milliseconds, and the
     * first test sets it back to put one user outside the last month.
     */
    static void managed(long backupId, long user, long lastRun) throws Exception {
        sql("INSERT INTO RMPGSuiteBackupObjects (BACKUP_ID, USER_UNIQUE_ID, LAST_RUN_TIME) VALUES (?, ?, ?)", backupId, user, lastRun);
    }

    @Test
    void usersBackedUpInTheLastMonthHoldLicencesAndTheFreeEditionGivesTen() throws Exception {
        long account = googleDomain("licence.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        long stale = googleUser(account, "Cid", 0);
        long drive = googleUser(account, "Drive", 1);
        long now = System.currentTimeMillis();
        managed(1, ann, now);
        managed(2, ann, now);
        managed(1, bob, now);
        // The 40L keeps the product in long: 40 × 86,400,000 = 3,456,000,000 ms (40 days), which
        // is beyond the int range.
        managed(1, stale, now - 40L * 86400000);
        managed(1, drive, now);

        JSONObject users = call(ACTION, "getLicensedUsers", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10).put("NEED_TOTAL", true));
        // The total is two: Ann counts once though she has two backup rows, and Bob counts once.
        // Cid's last run is too old, and Drive was made with 1 rather than 0 as googleUser's last
        // argument.
        assertEquals(2, users.getInt("TOTAL"), users.toString());
        JSONObject details = call(ACTION, "getLicenseDetails", new JSONObject());
        assertEquals(10, details.getInt("SUBSCRIPTION_COUNT"), "an install without a licence is the free edition: " + details);
        assertTrue(details.getInt("LICENSED_USERS_COUNT") >= 2);
        // Remaining is ten less the licensed count, so 3 licensed users leave 7.
        assertEquals(10 - details.getInt("LICENSED_USERS_COUNT"), details.getInt("REMAINING_LICENSES_COUNT"));

        JSONArray tooMany = new JSONArray();
        // The loop runs remaining + 1 times, one more new user than fits: 7 remaining gives 8
        // users.
        for (int i = 0; i <= details.getInt("REMAINING_LICENSES_COUNT"); i++) {
            tooMany.put(googleUser(account, "New" + i, 0));
        }
        assertEquals(0, call(ACTION, "validateUsersSelection", new JSONObject().put("ACCOUNT_ID", account).put("USERS", tooMany)).getInt("status"));
        // Swapping one new user for Ann keeps the list length but needs one licence fewer, so the
        // selection fits exactly.
        tooMany.remove(0);
        tooMany.put(ann);
        JSONObject fits = call(ACTION, "validateUsersSelection", new JSONObject().put("ACCOUNT_ID", account).put("USERS", tooMany));
        assertEquals(1, fits.getInt("status"), "a user who holds a licence takes no new one: " + fits);
    }

    @Test
    void unmanagedUsersGiveTheirLicencesBack() throws Exception {
        long account = googleDomain("unmanage.example");
        long ann = googleUser(account, "Ann", 0);
        long bob = googleUser(account, "Bob", 0);
        managed(7, ann, System.currentTimeMillis());
        managed(7, bob, System.currentTimeMillis());

        JSONObject unmanaged = call(ACTION, "unmanageUsers", new JSONObject().put("ACCOUNT_ID", account).put("USERS", new JSONArray().put(bob)));
        assertEquals(1, unmanaged.getInt("status"), unmanaged.toString());
        JSONArray left = call(ACTION, "getLicensedUsers", new JSONObject().put("ACCOUNT_ID", account).put("FROM", 1).put("SIZE", 10)).getJSONArray("USERS");
        assertEquals(1, left.length());
        assertEquals(ann, left.getJSONObject(0).getLong("USER_UNIQUE_ID"));
    }

    @Test
    void theLicenceCheckAnswers() throws Exception {
        assertEquals(1, call(ACTION, "checkAndUpdateLicense", new JSONObject()).getInt("status"));
    }
}
