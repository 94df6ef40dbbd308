/*
 * Exercises the Microsoft 365 mailbox manager endpoints over mailboxes, group links and schedules
 * written by O365TestData, plus one direct use of RecipientEnumerator. The helper call posts the
 * request JSON as the "req" form field and parses the reply, and page builds the standard
 * first-page listing request. The tests cover paging and filtering, group members, matching a
 * known security group during enumeration, licence checks and release, and policy-condition
 * filtering.
 */
package com.calvodex.rmp.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.office365.O365Constants.RecipientType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Mailbox listings and licences over mailboxes that discovery would store (put in by SQL); discovery itself needs Exchange/Graph. */
class MailboxManagerClientTest {

    /**
     * Path prefix to which each test appends the method name.
     */
    private static final String M = "/MailboxManagerClient.do?methodToCall=";

    static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post(M + method, "req", req.toString()).body());
    }

    /**
     * Requests page 0 with up to 25 rows sorted by display name ascending, filtered by the given
     * display name and asking for the total count.
     */
    static JSONObject page(long account, String displayName) throws Exception {
        return call("getMailboxes", new JSONObject().put("O365_ACCOUNT_ID", account).put("sortColumn", "DISPLAY_NAME").put("isAscending", true)
                .put("pageNo", 0).put("tableLimit", 25).put("displayName", displayName).put("smtp", "").put("isCountNeeded", true));
    }

    @Test
    void mailboxesArePagedAndFilteredWithoutHiddenOrDeletedOnes() throws Exception {
        long account = O365TestData.addAccount("mbx.onmicrosoft.com");
        O365TestData.addMailbox(account, "zoe", RecipientType.UserMailbox);
        O365TestData.addMailbox(account, "adam", RecipientType.SharedMailbox);
        long gone = O365TestData.addMailbox(account, "carl", RecipientType.UserMailbox);
        // The deleted flag on carl is what should keep it out of the listing.
        O365TestData.update("UPDATE RMPO365Mailboxes SET IS_DELETED = true WHERE MAILBOX_ID = ?", gone);

        JSONObject all = page(account, "");
        JSONArray mailboxes = all.getJSONArray("mailboxes");
        // Only zoe and adam count; carl is excluded as deleted.
        assertEquals(2, all.getInt("count"));
        // Sorting is by display name alone, so the shared mailbox adam comes before the user
        // mailbox zoe.
        assertEquals("adam", mailboxes.getJSONObject(0).getString("DISPLAY_NAME"));
        assertEquals("zoe", mailboxes.getJSONObject(1).getString("DISPLAY_NAME"));
        // The partial name "zo" matches only zoe.
        assertEquals(1, page(account, "zo").getInt("count"));

        // With no discovery running, both enumeration checks report status false.
        JSONObject counts = call("isMailboxEnumerationInProgress", new JSONObject().put("O365_ACCOUNT_ID", account));
        assertFalse(counts.getBoolean("status"));
        assertFalse(call("isGroupLinkEnumerationInProgress", new JSONObject().put("O365_ACCOUNT_ID", account)).getBoolean("status"));
    }

    @Test
    void groupMailboxesAndTheirMembersAreListed() throws Exception {
        long account = O365TestData.addAccount("groups.onmicrosoft.com");
        long group = O365TestData.addMailbox(account, "team", RecipientType.GroupMailbox);
        long member = O365TestData.addMailbox(account, "mia", RecipientType.UserMailbox);
        // Links the group to mia as a MEMBER, which is what getGroupMembers reads.
        O365TestData.update("INSERT INTO RMPO365GroupLinks (MAILBOX_ID, LINK_ID, LINK_TYPE) VALUES (?, ?, ?)", group, member,
                O365Constants.GroupLinkType.MEMBER.getIdentifier());

        JSONObject groups = call("getGroupMailboxes", new JSONObject().put("O365_ACCOUNT_ID", account).put("accountId", account));
        assertEquals(1, groups.getInt("COUNT"));
        assertEquals("team", groups.getJSONArray("GROUPS").getJSONObject(0).getString("DISPLAY_NAME"));
        JSONObject members = call("getGroupMembers", new JSONObject().put("mailboxId", group));
        assertEquals(1, members.getInt("COUNT"));
        // The test expects the UPN to be the mailbox name at the account id followed by ".test".
        assertEquals("mia@" + account + ".test", members.getJSONArray("MEMBERS").getJSONObject(0).getString("UPN"));
    }

    /** A stored security group that discovery lists again while the account's mailboxes are still matched by UPN (refresh pending). */
    @Test
    void aKnownSecurityGroupIsFoundWhileMailboxesAreMatchedByUpn() throws Exception {
        long account = O365TestData.addAccount("ppm.onmicrosoft.com");
        long group = O365TestData.addMailbox(account, "staff", RecipientType.SecurityGroup);
        // Puts the account into the pending refresh state in which stored mailboxes are matched by
        // UPN.
        O365TestData.mailboxRefreshPending(account);
        RecipientEnumerator enumerator = new RecipientEnumerator(O365AccountManager.getCollectionManager().getO365tAccountObject(account),
                account, new JSONObject(), false, 1, true);
        // Loads the stored mailboxes into the enumerator before the group is reported again.
        enumerator.getMailboxesList(false, true);
        // Reports the group again under its stored GUID, as discovery would list it.
        enumerator.updateUser((String) O365TestData.value("SELECT GUID FROM RMPO365Mailboxes WHERE MAILBOX_ID = ?", group), "staff", null,
                RecipientType.SecurityGroup.ordinal(), null, null);
        // The group matched its stored row, so no new row is queued and it is no longer among the
        // stored mailboxes still waiting to be matched.
        assertTrue(enumerator.newDobj.isEmpty(), "no second row for the group");
        assertTrue(enumerator.mailboxesInDb.isEmpty(), "the group is not left to be marked deleted");
    }

    /** No licence here: the unlicensed allowance is what getLicenseDetails reports, and a selection beyond it is refused. */
    @Test
    void selectionsAreCheckedAgainstTheLicenceAndLicensedMailboxesCanBeReleased() throws Exception {
        long account = O365TestData.addAccount("licence.onmicrosoft.com");
        long user = O365TestData.addMailbox(account, "una", RecipientType.UserMailbox);
        long shared = O365TestData.addMailbox(account, "sam", RecipientType.SharedMailbox);
        JSONObject licence = call("getLicenseDetails", new JSONObject().put("O365_ACCOUNTS", new JSONArray()).put("ONPREM_ACCOUNTS", new JSONArray()));
        // The allowance read here drives the size of the selection below, so the test holds for
        // any subscription count.
        int allowed = licence.getInt("SUBSCRIPTION_COUNT");
        // Remaining equals the allowance minus the mailboxes already licensed.
        assertEquals(allowed - licence.getInt("TOTAL_LICENSED_MAILBOXES"), licence.getInt("REMAINING_LICENSE_COUNT"));

        JSONObject sharedOnly = call("validateMailboxSelection", new JSONObject().put("SelectedMailboxes", new JSONArray().put(shared)));
        // Selecting only a shared mailbox succeeds with a licence count of 0.
        assertTrue(sharedOnly.getBoolean("SUCCESS"), "a shared mailbox takes no licence");
        assertEquals(0, sharedOnly.getInt("Count"));

        JSONArray many = new JSONArray().put(user);
        // Adds allowed + 1 user mailboxes to una, so with an allowance of 10 the selection holds
        // 12 user mailboxes, more than can remain.
        for (int i = 0; i < allowed + 1; i++) {
            many.put(O365TestData.addMailbox(account, "u" + i, RecipientType.UserMailbox));
        }
        JSONObject refused = call("validateMailboxSelection", new JSONObject().put("SelectedMailboxes", many));
        assertFalse(refused.getBoolean("SUCCESS"));
        // The refusal is recognised by its message prefix; the whole reply is shown on failure.
        assertTrue(refused.getString("ERROR_MSG").startsWith("Not enough licences"), refused.toString());

        // Putting una in a schedule is what makes her a licensed mailbox.
        O365TestData.schedule(account, "Licensed", user);
        JSONObject listReq = new JSONObject().put("O365_ACCOUNT_ID", account).put("sortColumn", "DISPLAY_NAME").put("isAscending", true)
                .put("pageNo", 0).put("displayName", "").put("smtp", "").put("isCountNeeded", true);
        JSONObject licensed = call("getLicensedMailboxes", listReq);
        assertEquals(1, licensed.getInt("count"));
        assertEquals(user, licensed.getJSONArray("mbx").getJSONObject(0).getLong("MAILBOX_ID"));
        // With isSelectedAll false, only the ids under selectedSites are released.
        assertTrue(call("unmanageMailbox", new JSONObject().put("O365_ACCOUNT_ID", account)
                .put("SELECT_ALL", new JSONObject().put("isSelectedAll", false).put("selectedSites", new JSONArray().put(user)))).getBoolean("SUCCESS"));
        // After release, no licensed mailbox is left for the account.
        assertEquals(0, call("getLicensedMailboxes", listReq).getInt("count"));
    }

    /** The mailboxes an automation policy's conditions select (the Display name field of the Exchange field list). */
    @Test
    void mailboxesAreFilteredByPolicyConditions() throws Exception {
        long account = O365TestData.addAccount("filter.onmicrosoft.com");
        long sales = O365TestData.addMailbox(account, "sales-east", RecipientType.UserMailbox);
        long salesShared = O365TestData.addMailbox(account, "sales-desk", RecipientType.SharedMailbox);
        O365TestData.addMailbox(account, "support", RecipientType.UserMailbox);
        // Matches mailboxes whose display name fits "sales" under criteria 0, which selects
        // sales-east and sales-desk but not support.
        JSONObject condition = new JSONObject().put("FIELD", "Display name").put("FIELD_VALUE", "sales").put("FIELD_MATCHING_CRITERIA", 0).put("CONDITION_MATCHING_CRITERIA", 0);
        JSONArray ids = call("getFilteredMailboxes", new JSONObject().put("O365_ACCOUNT_ID", account).put("CRITERIAS", new JSONArray().put(condition)))
                .getJSONArray("FILTERED_MAILBOXES_ID");
        assertEquals(2, ids.length());
        // Compared as sets because the reply order is not checked.
        assertEquals(java.util.Set.of(sales, salesShared), java.util.Set.of(ids.getLong(0), ids.getLong(1)));

        JSONObject shared = new JSONObject().put("FIELD", "Recipient type").put("FIELD_VALUE", "SharedMailbox").put("FIELD_MATCHING_CRITERIA", 4).put("CONDITION_MATCHING_CRITERIA", 0);
        // With the recipient type condition added, only the shared sales mailbox is left, so a
        // mailbox must meet both conditions.
        JSONArray both = call("getFilteredMailboxes", new JSONObject().put("O365_ACCOUNT_ID", account).put("CRITERIAS", new JSONArray().put(condition).put(shared)))
                .getJSONArray("FILTERED_MAILBOXES_ID");
        assertEquals(new JSONArray().put(salesShared).toString(), both.toString());
    }
}
