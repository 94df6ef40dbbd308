/*
 * Drives the export client's HTTP actions as the admin user, posting each request as a JSON "req"
 * form field and reading JSON back. The first test builds the whole chain by hand: an account, a
 * mailbox, a backup schedule, a successful backup point and a repository row. It then starts an
 * export, polls the export operations until the status leaves queued and running, and reads the
 * summary and steps to find where the export stopped. The other tests check a mailbox selection
 * against the export licence and resolve mailboxes from an uploaded CSV.
 */
package com.calvodex.rmp.office365.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Constants.RecipientType;
import com.calvodex.rmp.office365.O365TestData;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Export of a stored backup point to a folder repository. The backup point is recorded through the program's backup
 * bookkeeping; the target repository row is put in by SQL, with an id no other run's StorageConfig.xml entry names.
 */
class O365ExportClientTest {

    /**
     * Prefix of every action URL; the action name is appended, and further query parameters can
     * follow with "&", as the CSV upload does.
     */
    private static final String E = "/O365ExportClient.do?methodToCall=";

    /**
     * Posts req as the form field "req" through the admin session and parses the body as a JSON
     * object, so an action that answers with an array or an empty body makes this throw.
     */
    static JSONObject call(String method, JSONObject req) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post(E + method, "req", req.toString()).body());
    }

    /** No licence here, and so an expired one: the export stops at its licence verification, before the repository and the mailboxes. */
    @Test
    void aBackupPointsExportIsRefusedOnTheExpiredLicenceAndMonitored() throws Exception {
        long account = O365TestData.addAccount("export.onmicrosoft.com");
        long mailbox = O365TestData.addMailbox(account, "xena", RecipientType.UserMailbox);
        JSONObject schedule = O365TestData.schedule(account, "ToExport", mailbox);
        long identifier = O365BackupUtil.populateBackupOperation(schedule.getLong("BACKUP_ID"), "admin", O365Constants.SUCCESSFUL);
        File folder = Files.createTempDirectory("testexport").toFile();
        // The id is 7400 plus the current row count, so with three rows already present the new
        // row gets 7403. RETURNING hands that id back through O365TestData.value, read as a Number
        // and then as a long. The temporary folder is bound as the path.
        long repository = ((Number) O365TestData.value("INSERT INTO RMPStorageRepository (REPOSITORY_ID, REPOSITORY_NAME, REPOSITORY_PATH, IS_DELETED, IS_ENABLED,"
                + " IS_ES_STORAGE, REPOSITORY_TYPE, REPOSITORY_USERNAME, REPOSITORY_PASSWORD) VALUES (7400 + (SELECT COUNT(*) FROM RMPStorageRepository), 'PST target', ?,"
                + " false, true, false, 1, '', '') RETURNING REPOSITORY_ID", folder.getPath())).longValue();
        // Checks that the export client sees the row put in by SQL before any export names it.
        assertTrue(call("getAllRepositories", new JSONObject()).toString().contains("PST target"));

        // SELECTION_INFO is keyed by the mailbox id as a string and repeats the point identifier
        // for each mailbox; the item counts are 0 because the recorded point holds no items.
        JSONObject req = new JSONObject().put("O365_ACCOUNT_ID", account).put("BACKUP_ID", schedule.getLong("BACKUP_ID")).put("BACKUP_IDENTIFIER", identifier)
                .put("EXPORT_JOB_NAME", "To PST").put("EXPORT_REPOSITORY_ID", repository).put("TOTAL_COUNT", 0).put("MAILBOX_IDS", new JSONArray().put(mailbox))
                .put("SELECTION_INFO", new JSONObject().put(String.valueOf(mailbox), new JSONObject().put("mailboxId", mailbox).put("mailboxUpn", "xena@" + account + ".test")
                        .put("isFullySelected", true).put("totalItems", 0).put("backupIdentifier", identifier)));
        // Only the absence of an "error" key is checked here; the licence refusal shows later, in
        // the operation record, because the export runs as a task.
        assertFalse(call("initiateExport", req).has("error"));
        JSONObject ids = new JSONObject().put("O365_ACCOUNT_ID", account).put("pageNo", 0).put("isCountNeeded", true);
        // The export task records the operation, queued (6), then running (-1)
        JSONObject operation = null;
        // Polls every 500 ms, up to 60 times (about 30 s), until an operation exists and its
        // status is neither 6 nor -1.
        for (int i = 0; i < 60 && (operation == null || operation.getInt("STATUS") == 6 || operation.getInt("STATUS") == -1); i++) {
            Thread.sleep(500);
            operation = call("getExportOperations", ids).getJSONArray("EXPORT_OPERATIONS").optJSONObject(0);
        }
        // The row is passed as the message, so a wrong status shows the whole record.
        assertEquals(0, operation.getInt("STATUS"), operation.toString());
        assertEquals("To PST", operation.getString("EXPORT_JOB_NAME"));
        assertEquals(repository, operation.getLong("EXPORT_REPOSITORY_ID"));
        assertEquals(1, operation.getInt("MAILBOXES"));
        // The export id is sent under both "exportId" and "EXPORT_IDENTIFIER"; isRunning false
        // asks for the finished job's view.
        JSONObject steps = call("getExportSteps", new JSONObject().put("exportId", operation.getLong("EXPORT_IDENTIFIER"))
                .put("EXPORT_IDENTIFIER", operation.getLong("EXPORT_IDENTIFIER")).put("isRunning", false));
        assertEquals("To PST", steps.getJSONObject("SUMMARY").getString("JOB_NAME"));
        // The summary carries the message key rather than translated text.
        assertEquals("rmp.exchange.license_expired", steps.getJSONObject("SUMMARY").getString("ERROR_MESSAGE"));
        assertTrue(steps.getJSONObject("STEPS").toString().contains("rmp.exchange.export.step_export_job_started"));
        // JSONObject.put changes this same object and returns it, so each later call reuses it
        // with "showing" overwritten and, in the last call, with stepsLimit set to 1.
        JSONObject filter = new JSONObject().put("exportId", operation.getLong("EXPORT_IDENTIFIER")).put("pageNo", 0).put("stepsLimit", 10).put("searchQuery", "");
        // The steps view shows the done and running steps; the filter shows the failed one too
        assertEquals(steps.getJSONObject("STEPS").getInt("count") + 1, call("getExportStepsWithFilter", filter.put("showing", O365Constants.STEPS_SHOWING_ALL)).getInt("count"));
        JSONObject failed = call("getExportStepsWithFilter", filter.put("showing", O365Constants.STEPS_SHOWING_FAILED));
        assertEquals(1, failed.getInt("count"));
        assertTrue(failed.toString().contains("step_license_verification"), failed.toString());
        // A page holds no more than stepsLimit steps
        assertEquals(1, call("getExportStepsWithFilter", filter.put("showing", O365Constants.STEPS_SHOWING_ALL).put("stepsLimit", 1)).getJSONArray("steps").length());
        // The job folder would be named from the job name; its absence shows that nothing was
        // written to the repository.
        assertFalse(new File(folder, "ExportJob-To PST").exists(), "no job folder in the repository");
    }

    /** No licence here: the PST export allowance is the unlicensed one. */
    @Test
    void aSelectionIsCheckedAgainstThePstExportLicence() throws Exception {
        long account = O365TestData.addAccount("pstlicence.onmicrosoft.com");
        JSONArray some = new JSONArray().put(O365TestData.addMailbox(account, "p", RecipientType.UserMailbox));
        JSONObject one = call("validateMailboxSelection", new JSONObject().put("O365_ACCOUNT_ID", account).put("SelectedMailboxes", some));
        assertTrue(one.getBoolean("SUCCESS"), one.toString());
        // With 12 more the selection holds 13 mailboxes, which must exceed the unlicensed
        // allowance, while the single mailbox above stays within it.
        for (int i = 0; i < 12; i++) {
            some.put(O365TestData.addMailbox(account, "q" + i, RecipientType.UserMailbox));
        }
        JSONObject many = call("validateMailboxSelection", new JSONObject().put("O365_ACCOUNT_ID", account).put("SelectedMailboxes", some));
        assertEquals(false, many.getBoolean("SUCCESS"), many.toString());
        assertTrue(many.getString("ERROR_MSG").startsWith("Not enough licences"), many.toString());
    }

    @Test
    void mailboxesToExportAreSelectedFromAnUploadedCsv() throws Exception {
        long account = O365TestData.addAccount("exportcsv.onmicrosoft.com");
        long mailbox = O365TestData.addMailbox(account, "yara", RecipientType.UserMailbox);
        JSONArray found = new JSONArray(O365TestData.upload(E + "selectMailboxesWithCSV&ACCOUNT_ID=" + account, "UPLOADED_FILE", "m.csv",
                "PrimarySMTPAddress\nyara@" + account + ".test\n"));
        assertEquals(1, found.length());
        assertTrue(found.toString().contains(String.valueOf(mailbox)), found.toString());
        // A file whose header is not PrimarySMTPAddress yields a JSON object with an "error" key
        // instead of an array.
        assertEquals("rmp.common.invalid_csv_file", new JSONObject(O365TestData.upload(E + "selectMailboxesWithCSV&ACCOUNT_ID=" + account, "UPLOADED_FILE", "m.csv",
                "Mail\nyara\n")).getString("error"));
    }
}
