/*
 * Tests the Microsoft 365 mailbox backup action over HTTP as admin. Each test registers its own
 * account through O365TestData, adds mailboxes by SQL and creates schedules through
 * createSchedule. It then calls the action's methods and checks both their JSON answers and the
 * rows they leave in the database. Runs started by backupNow go on after the call returns, so the
 * run tests poll until the run ends or reaches a given step. They then read the operation, its
 * steps and its monitoring figures.
 */
package com.calvodex.rmp.office365.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Mailbox backup schedules, runs and their monitoring, automation policies and CSV selection; mailboxes by SQL (O365TestData). */
class O365BackupClientTest {

    /**
     * The method name is appended to this prefix, and call posts the request as the req form
     * field.
     */
    private static final String B = "/O365BackupClient.do?methodToCall=";

    static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post(B + method, "req", req.toString()).body());
    }

    /**
     * Reads page 0 with up to 10 rows and no name, SMTP or type filter. That is more than any test
     * configures, so the array holds every configured mailbox.
     */
    static JSONArray configured(long backupId) throws Exception {
        return call("getConfiguredMailboxes", new JSONObject().put("backupId", backupId).put("pageNo", 0).put("tableLimit", 10)
                .put("displayName", "").put("smtp", "").put("mailboxType", -1).put("ALL_MBXS", true).put("DEL_MBXS", false)).getJSONArray("MAILBOXES");
    }

    /**
     * IS_DELETED false lists only schedules not deleted, which is why a deleted schedule drops out
     * of SCHEDULES_COUNT.
     */
    static JSONObject schedules(long account) throws Exception {
        return call("getSchedules", new JSONObject().put("O365_ACCOUNT_ID", account).put("backupName", "").put("pageNo", 0).put("IS_DELETED", false));
    }

    @Test
    void schedulesAreCreatedListedUpdatedExportedAndDeleted() throws Exception {
        long account = O365TestData.addAccount("sched.onmicrosoft.com");
        long bob = O365TestData.addMailbox(account, "bob", RecipientType.UserMailbox);
        long carol = O365TestData.addMailbox(account, "carol", RecipientType.UserMailbox);
        // The returned request also carries BACKUP_ID and SCHEDULE_ID, in both key spellings, so
        // it can be sent back to update or delete.
        JSONObject daily = O365TestData.schedule(account, "Daily", bob);
        long backupId = daily.getLong("BACKUP_ID");

        JSONObject listed = schedules(account);
        assertEquals(1, listed.getInt("SCHEDULES_COUNT"));
        JSONObject row = listed.getJSONArray("SCHEDULES").getJSONObject(0);
        assertEquals("Daily", row.getString("BACKUP_SCHEDULE_NAME"));
        assertTrue(row.getBoolean("ENABLE_STATUS"));
        assertEquals(1, row.getInt("MAILBOXES_COUNT"));
        // The scheduler row is named from the backup id: backup 12 gives "O365Backup_12".
        assertEquals("O365Backup_" + backupId, O365TestData.value("SELECT SCHEDULE_NAME FROM Schedule WHERE SCHEDULE_ID = ?", daily.getLong("SCHEDULE_ID")));
        assertEquals(bob, configured(backupId).getJSONObject(0).getLong("MAILBOX_ID"));

        // The same request, ids included, is reused to update, with a second mailbox and a new
        // name.
        daily.put("mailboxIds", new JSONArray().put(bob).put(carol)).put("scheduleName", "Nightly");
        assertTrue(call("updateSchedule", daily).getBoolean("status"));
        assertEquals(2, configured(backupId).length());
        assertEquals("Nightly", O365TestData.value("SELECT BACKUP_SCHEDULE_NAME FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", backupId));

        // The export goes through MailboxManagerClient, with the backup id passed as module.
        String csv = ProgramUnderTest.admin().get("/MailboxManagerClient.do?methodToCall=exportMailboxes&module=" + backupId
                + "&filterValue=0&displayName=&smtp=&mailboxType=-1").body();
        assertTrue(csv.startsWith("PrimarySMTPAddress") && csv.contains("bob@" + account + ".test") && csv.contains("carol@" + account + ".test"), csv);

        // With deleteBackupFiles false the schedule is only flagged IS_DELETED. The second delete
        // below, with true, removes its row, so the lookup gives null.
        JSONObject kept = call("deleteSchedule", new JSONObject().put("backupId", backupId).put("scheduleId", daily.getLong("SCHEDULE_ID")).put("deleteBackupFiles", false));
        assertTrue(kept.getBoolean("STATUS"));
        assertEquals(0, schedules(account).getInt("SCHEDULES_COUNT"));
        assertEquals(true, O365TestData.value("SELECT IS_DELETED FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", backupId));

        JSONObject other = O365TestData.schedule(account, "Other", carol);
        assertTrue(call("deleteSchedule", other.put("deleteBackupFiles", true)).getBoolean("STATUS"));
        assertNull(O365TestData.value("SELECT BACKUP_ID FROM RMPO365BackupSchedule WHERE BACKUP_ID = ?", other.getLong("BACKUP_ID")));
    }

    @Test
    void encryptionKeyAndArchivePasswordAreKeptWithTheSchedule() throws Exception {
        long account = O365TestData.addAccount("keys.onmicrosoft.com");
        JSONObject req = new JSONObject().put("scheduleName", "Secret").put("accountId", account).put("retentionType", 1).put("retentionCount", 5)
                .put("repositoryId", 1).put("excludedFolderIDs", new JSONArray()).put("mailboxIds", new JSONArray())
                .put("archiveEnabled", false).put("dwm", "Weekly").put("dow", 2).put("day", 1).put("hrs", 1).put("mins", 0)
                .put("encryptionEnabled", true).put("secretKey", "k3y").put("passwordProtected", true).put("password", "pa55");
        // Only the backup id is needed to read the key and the password back.
        JSONObject ids = new JSONObject().put("backupId", call("createSchedule", req).getLong("BACKUP_ID"));
        assertEquals("k3y", call("getSecretKey", ids).getString("secretKey"));
        assertEquals("pa55", call("getArchivePassword", ids).getString("password"));
        assertTrue(schedules(account).getJSONArray("SCHEDULES").getJSONObject(0).getBoolean("IS_ENCRYPTED"));
    }

    /** Exchange can't be reached here: the run fails at the mailbox refresh it starts with, and monitoring shows that. */
    @Test
    void backupNowRunsAndMonitoringReportsTheFailedRun() throws Exception {
        long account = O365TestData.addAccount("run.onmicrosoft.com");
        // The pending refresh makes the run start with a mailbox refresh, which fails without
        // Exchange.
        O365TestData.mailboxRefreshPending(account);
        long eve = O365TestData.addMailbox(account, "eve", RecipientType.UserMailbox);
        JSONObject ids = O365TestData.schedule(account, "Run", eve).put("O365_ACCOUNT_ID", account);
        // Repository 1 is the one every schedule made by O365TestData uses.
        assertEquals("RMP-NODE1", call("getRepositoryStatus", ids).getString("repositoryName"));
        // Before any run the last-run status is -2; after the run it matches the operation's
        // BACKUP_STATUS.
        assertEquals(-2, call("getLastRunStatus", ids).getInt("status"));

        JSONObject started = call("backupNow", ids);
        assertTrue(started.getBoolean("status"), started.toString());
        long identifier = started.getLong("BACKUP_IDENTIFIER");
        // Waits at most 60 × 500 ms (30 seconds) while any backup of the account is still active.
        for (int i = 0; i < 60 && call("getActiveBackupsCount", ids).getInt("count") > 0; i++) {
            Thread.sleep(500);
        }
        Thread.sleep(1000);
        // The schedule's only operation is this run, so it is the first row.
        JSONObject operation = call("getBackupOperations", ids).getJSONArray("OPERATIONS").getJSONObject(0);
        assertEquals(identifier, operation.getLong("BACKUP_IDENTIFIER"));
        assertEquals("rmp.o365.backup.failed", operation.getString("STATUS_MESSAGE"));
        assertEquals("admin", operation.getString("INITIATOR"));
        assertEquals(operation.getInt("BACKUP_STATUS"), call("getLastRunStatus", ids).getInt("status"));

        JSONObject steps = call("getBackupSteps", new JSONObject().put("backupIdentifier", identifier).put("isRunning", false));
        assertEquals("Run", steps.getJSONObject("summary").getString("BACKUP_SCHEDULE_NAME"));
        assertTrue(steps.getJSONObject("steps").toString().contains("rmp.exchange.common.mailbox_refresh_failed"), steps.toString());
        assertTrue(steps.getJSONObject("steps").toString().contains("rmp.exchange.common.last_step"), steps.toString());
        // stepsLimit 1 pages the rows, but STEPS_COUNT counts every matching step, so it equals
        // the unfiltered count.
        JSONObject filtered = call("getBackupStepsWithFilter", new JSONObject().put("backupIdentifier", identifier).put("pageNo", 0).put("stepsLimit", 1)
                .put("searchQuery", "").put("whatOperation", "all").put("showing", "all"));
        assertEquals(steps.getJSONObject("steps").getInt("count"), filtered.getInt("STEPS_COUNT"));

        // Nothing completed: no identifier of a completed backup, no backed-up mailbox
        assertFalse(call("getLatestBackupIdentifier", ids).has("BACKUP_IDENTIFIER"));
        assertFalse(call("getFirstBackupIdentifier", ids).has("BACKUP_IDENTIFIER"));
        // The copy made through toString keeps ids unchanged by the put of backupIdentifier or
        // mailboxId.
        assertEquals(0, call("getBackedupMailboxes", new JSONObject(ids.toString()).put("backupIdentifier", identifier)).getInt("COUNT"));
        assertEquals(0, call("getMailboxBackupHistory", new JSONObject(ids.toString()).put("mailboxId", eve)).getInt("COUNT"));
    }

    /**
     * With its mailboxes refreshed, a run checks the local node's measured free space and goes on to the organization;
     * the node is looked up on the way, which logs no error.
     */
    @Test
    void backupNowGoesPastTheStorageCheckOfTheLocalNode() throws Exception {
        // Collects SEVERE records whose message mentions Hostname; the test expects none.
        List<String> severe = new ArrayList<>(); // the node look-up's errors
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE && record.getMessage().contains("Hostname")) {
                    severe.add(record.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is removed in finally, so later tests don't collect into this list.
        LogWriter.elasticsearch.addHandler(handler);
        try {
            long account = O365TestData.addAccount("storage.onmicrosoft.com");
            // Unlike the previous test, no refresh is marked pending, so the run goes past the
            // refresh to the repository and the organization.
            JSONObject ids = O365TestData.schedule(account, "Stored", O365TestData.addMailbox(account, "sue", RecipientType.UserMailbox));
            long identifier = call("backupNow", ids).getLong("BACKUP_IDENTIFIER");
            String steps = "";
            // Polls at most 60 times, 500 ms apart, until the connect_organization step appears.
            // If it never appears, the assertion below fails and shows the steps.
            for (int i = 0; i < 60 && !steps.contains("connect_organization"); i++) {
                Thread.sleep(500);
                steps = call("getBackupSteps", new JSONObject().put("backupIdentifier", identifier).put("isRunning", false)).getJSONObject("steps").toString();
            }
            assertTrue(steps.contains("rmp.exchange.es.connect_repository_success") && steps.contains("connect_organization"), steps);
            // The storage check of the local node must not have written its insufficient-space
            // key.
            assertFalse(steps.contains("insufficeint_storage_space"), steps);
            assertEquals(List.of(), severe);
        } finally {
            LogWriter.elasticsearch.removeHandler(handler);
        }
    }

    /** No licence here: enabling a schedule whose mailboxes exceed the unlicensed allowance is refused. */
    @Test
    void enablingAScheduleOverTheUnlicensedLimitIsRefused() throws Exception {
        long account = O365TestData.addAccount("lic.onmicrosoft.com");
        // With empty account lists the allowance is the install's own, and one mailbox more than
        // that overflows it: 10 allowed gives 11 mailboxes.
        int allowed = new JSONObject(ProgramUnderTest.admin().post("/MailboxManagerClient.do?methodToCall=getLicenseDetails", "req",
                new JSONObject().put("O365_ACCOUNTS", new JSONArray()).put("ONPREM_ACCOUNTS", new JSONArray()).toString()).body()).getInt("SUBSCRIPTION_COUNT");
        long[] mailboxes = new long[allowed + 1];
        for (int i = 0; i < mailboxes.length; i++) {
            mailboxes[i] = O365TestData.addMailbox(account, "m" + i, RecipientType.UserMailbox);
        }
        JSONObject req = O365TestData.schedule(account, "Many", mailboxes).put("accountId", account);
        // Status 4 disables the schedule and 3 enables it; the put overwrites the same key on the
        // reused request.
        assertTrue(call("enableDisableSchedule", req.put("enableDisableStatus", 4)).getBoolean("status"));
        assertFalse(schedules(account).getJSONArray("SCHEDULES").getJSONObject(0).getBoolean("ENABLE_STATUS"));
        JSONObject enabled = call("enableDisableSchedule", req.put("enableDisableStatus", 3));
        assertFalse(enabled.getBoolean("status"));
        assertTrue(enabled.getString("STATUS_MSG").startsWith("Not enough licences"), enabled.toString());
        // The refused enabling leaves the schedule disabled.
        assertFalse(schedules(account).getJSONArray("SCHEDULES").getJSONObject(0).getBoolean("ENABLE_STATUS"));
    }

    @Test
    void automationPoliciesAreSavedListedUpdatedToggledAndDeleted() throws Exception {
        long account = O365TestData.addAccount("auto.onmicrosoft.com");
        JSONObject schedule = O365TestData.schedule(account, "Auto", O365TestData.addMailbox(account, "h", RecipientType.UserMailbox));
        // The two default policies come first, so the saved policy is third.
        JSONArray defaults = call("getDefaultAutomationSettings", new JSONObject().put("o365AccountId", account)).getJSONArray("DEFAULT_AUTOMATION_SETTINGS");
        assertEquals("Default delete policy", defaults.getJSONObject(0).getString("POLICY_NAME"));
        assertEquals("Invalid licence policy", defaults.getJSONObject(1).getString("POLICY_NAME"));

        JSONArray fields = call("getFields", new JSONObject().put("moduleId", 1)).getJSONArray("FIELD_SETTINGS");
        assertEquals("Display name", fields.getJSONObject(0).getString("FIELD_NAME"));
        // The third field's OPTIONS is a JSON string that parses to 8 options.
        JSONObject types = call("getFieldOptions", new JSONObject().put("moduleId", 1).put("fieldId", fields.getJSONObject(2).getLong("FIELD_ID")));
        assertEquals(8, new JSONArray(types.getString("OPTIONS")).length());

        long nameField = fields.getJSONObject(0).getLong("FIELD_ID");
        JSONObject policy = new JSONObject().put("policyName", "P").put("description", "d").put("associatedBackupId", schedule.getLong("BACKUP_ID"))
                .put("moduleId", 1).put("accountId", account).put("isRunPolicy", false).put("criterias", new JSONArray().put(new JSONObject()
                        .put("fieldId", nameField).put("fieldMatchingCriteria", 0).put("conditionMatchingCriteria", 0).put("value", "sales")));
        // The first save answers STATUS_CODE 0; the same save again answers 1.
        assertEquals(0, call("saveAutomationSettings", policy).getInt("STATUS_CODE"));
        assertEquals(1, call("saveAutomationSettings", policy).getInt("STATUS_CODE"), "a backup takes one policy");

        JSONObject settings = call("getAutomationSettings", new JSONObject().put("moduleId", 1).put("accountId", account));
        // Three policies: the two defaults plus the one just saved, at index 2.
        assertEquals(3, settings.getInt("POLICY_COUNT"));
        JSONObject saved = settings.getJSONArray("SETTINGS").getJSONObject(2);
        assertEquals("Auto", saved.getString("BACKUP_JOB_NAME"));
        assertEquals("sales", saved.getJSONArray("CRITERIAS").getJSONObject(0).getString("FIELD_VALUE"));
        long policyId = saved.getLong("POLICY_ID");
        assertEquals("P", schedules(account).getJSONArray("SCHEDULES").getJSONObject(0).getJSONObject("AUTOMATION_SETTINGS").getString("POLICY_NAME"));

        // put returns the policy itself, so the chained call edits its first criterion in place
        // before the update.
        policy.put("policyId", policyId).getJSONArray("criterias").getJSONObject(0).put("value", "support");
        assertTrue(call("updateAutomationPolicySettings", policy).getBoolean("STATUS"));
        JSONObject updated = call("getAutomationSettings", new JSONObject().put("moduleId", 1).put("accountId", account)).getJSONArray("SETTINGS").getJSONObject(2);
        assertEquals("support", updated.getJSONArray("CRITERIAS").getJSONObject(0).getString("FIELD_VALUE"));

        JSONObject ids = new JSONObject().put("POLICY_ID", policyId).put("policyId", policyId).put("moduleId", 1).put("accountId", account);
        // Each call flips the policy, from enabled to disabled and back.
        assertEquals("disabled", call("enableDisablePolicy", ids).getString("STATUS"));
        assertEquals("enabled", call("enableDisablePolicy", ids).getString("STATUS"));
        assertEquals("success", call("deleteAutomationPolicySettings", ids).getString("STATUS"));
        assertEquals(2, call("getAutomationSettings", new JSONObject().put("moduleId", 1).put("accountId", account)).getInt("POLICY_COUNT"));
    }

    @Test
    void mailboxesAreSelectedFromAnUploadedCsv() throws Exception {
        long account = O365TestData.addAccount("csv.onmicrosoft.com");
        O365TestData.addMailbox(account, "ivy", RecipientType.UserMailbox);
        // The account id rides in the query string, so upload appends its csrfToken after an "&".
        String path = B + "selectMailboxesWithCSV&ACCOUNT_ID=" + account;
        JSONArray found = new JSONArray(O365TestData.upload(path, "UPLOADED_FILE", "m.csv", "Name,PrimarySMTPAddress\nIvy,ivy@" + account + ".test\nX,nobody@x.test\n"));
        assertEquals(1, found.length());
        assertEquals("ivy", found.getJSONObject(0).getString("display_name"));
        // A file without a PrimarySMTPAddress column is invalid, while the header with no rows
        // finds no mailboxes.
        assertEquals("rmp.common.invalid_csv_file", new JSONObject(O365TestData.upload(path, "UPLOADED_FILE", "m.csv", "Mail\nivy\n")).getString("error"));
        assertEquals("rmp.common.no_mailboxes_found_in_csv", new JSONObject(O365TestData.upload(path, "UPLOADED_FILE", "m.csv", "PrimarySMTPAddress\n")).getString("error"));

        String sample = ProgramUnderTest.admin().get(B + "downloadSampleFile&module=o365").body();
        assertTrue(sample.startsWith("PrimarySMTPAddress"), sample);
        // The site selection of a SharePoint job, exported through this action too: none for a job that doesn't exist
        assertEquals("SiteURL", ProgramUnderTest.admin().get(B + "exportSelection&module=999999&jobName=none&filterValue=0&type=0").body().trim());
    }

    @Test
    void aFailedBackupStartIsAudited() throws Exception {
        long account = O365TestData.addAccount("audit.onmicrosoft.com");
        JSONObject schedule = O365TestData.schedule(account, "Audited");
        // A body of exactly "{}" is expected back.
        assertEquals("{}", ProgramUnderTest.admin().post(B + "addAuditOperation", "req",
                new JSONObject().put("backupId", schedule.getLong("BACKUP_ID")).put("status", false).put("errorMsg", "no repository").toString()).body());
        // The audited object is the schedule name followed by the account name in parentheses,
        // under activity type 30.
        assertEquals("Failed", O365TestData.value("SELECT STATUS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ? AND ACTIVITY_TYPE_ID = 30",
                "Audited (audit.onmicrosoft.com)"));
        assertTrue(O365TestData.value("SELECT AUDIT_PARAMS FROM RMPHDTActivityDetails WHERE ACTIVITY_OBJECT = ? AND ACTIVITY_TYPE_ID = 30",
                "Audited (audit.onmicrosoft.com)").toString().contains("no repository"));
    }
}
