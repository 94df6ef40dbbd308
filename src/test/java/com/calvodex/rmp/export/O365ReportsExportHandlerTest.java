/*
 * Posts Microsoft 365 backup-steps reports to the export endpoint and checks the PDF it writes to
 * a local repository placed in a JUnit temporary folder. The contents helper finds each content
 * stream in the file and inflates the deflated ones, and the tests search the result for PDF
 * string literals, which appear inside parentheses. The cases are a short report with one step's
 * counts, a repository marked disabled, and a report of 5001 rows.
 */
package com.calvodex.rmp.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.InflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class O365ReportsExportHandlerTest {

	/**
	 * One folder for the whole class, sent as REPOSITORY_PATH in each request; each test uses its
	 * own File_Name, so their files don't collide.
	 */
	@TempDir
	static Path temp;

	/** The text of the PDF's content streams, inflated. */
	static String contents(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so offsets found in the string are also byte
		// offsets into pdf.
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		// Each pass starts at a stream keyword followed by a newline; the next search begins one
		// char later.
		for (int start = raw.indexOf("stream\n"); start >= 0; start = raw.indexOf("stream\n", start + 1)) {
			int end = raw.indexOf("endstream", start);
			ByteArrayOutputStream inflated = new ByteArrayOutputStream();
			try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
				// Skips the 7 chars of "stream\n" and inflates up to the endstream keyword; a
				// keyword at offset 100 with endstream at 160 inflates bytes 107 to 159.
				out.write(pdf, start + 7, end - start - 7);
			} catch (Exception e) {
				continue; // not a deflated stream
			}
			text.append(inflated.toString(StandardCharsets.ISO_8859_1));
		}
		return text.toString();
	}

	@Test
	void aBackupsStepsExportToAPdf() throws Exception {
		ProgramUnderTest.admin();
		JSONObject report = new JSONObject().put("Table_Name", "rmp.o365.backup.steps_report").put("File_Name", "test-backup-steps")
				.put("parameter", new JSONObject().put("BACKUP_STATUS", 1).put("INITIATOR", "admin").put("BACKUP_TIME", "Jan 2, 2025 10:00 AM")
						.put("BACKUP_DURATION", "2 Minutes"))
				.put("repoInfo", new JSONArray().put(new JSONObject().put("REPOSITORY_NAME", "test-reports").put("REPOSITORY_PATH", temp.toString())
						.put("IS_DELETED", false).put("IS_ENABLED", true).put("IS_LOCAL", true)))
				.put("exportColumnList", new JSONArray()
						.put(new JSONObject().put("title", "Connecting to the tenant").put("subtitle", "Jan 2, 2025 10:00 AM").put("status", 1)
								.put("reportdata", new JSONArray().put(new JSONObject().put("data", "1 Second"))))
						.put(new JSONObject().put("title", "Backing up test-mailbox").put("subtitle", "Jan 2, 2025 10:01 AM").put("status", 0)
								.put("reportdata", new JSONArray())
								.put("countInfo", new JSONObject().put("SUCCESS_COUNT", 7).put("SKIPPED_COUNT", 1).put("FAILURE_COUNT", 2))));
		// The mTCall parameter picks the download call; a good answer is 200, typed
		// application/pdf, with a body opening on the %PDF marker.
		HttpResponse<String> sent = ProgramUnderTest.admin().post("/RestAPI/WC/Export?mTCall=downLoadFile", "req", report.toString());
		assertEquals(200, sent.statusCode(), sent.body());
		assertEquals("application/pdf", sent.headers().firstValue("Content-Type").orElse(""));
		assertTrue(sent.body().startsWith("%PDF"));
		// the file sent is the one written to the repository
		byte[] pdf = Files.readAllBytes(temp.resolve("test-backup-steps.pdf"));
		String text = contents(pdf);
		// Each expected text is matched inside parentheses, as a PDF string operand; parentheses
		// within a PDF string are escaped with a backslash, hence the \\( and \\) in the counts
		// line.
		for (String shown : new String[] {"Microsoft 365 backup steps", "Initiated by:", "admin", "Connecting to the tenant", "1 Second",
				"Backing up test-mailbox", "success\\(7\\) skipped\\(1\\) failure\\(2\\)", "Failure", "Page"}) {
			assertTrue(text.contains("(" + shown + ")"), shown + " in " + text);
		}
	}

	/**
	 * A repository sent with IS_ENABLED false makes the export answer 500, and no file of that
	 * name appears in the folder.
	 */
	@Test
	void aReportIsNotWrittenToADisabledRepository() throws Exception {
		JSONObject report = new JSONObject().put("Table_Name", "rmp.o365.backup.steps_report").put("File_Name", "test-disabled")
				.put("parameter", new JSONObject().put("BACKUP_STATUS", 1).put("INITIATOR", "admin").put("BACKUP_TIME", "Jan 2, 2025 10:00 AM")
						.put("BACKUP_DURATION", "2 Minutes"))
				.put("repoInfo", new JSONArray().put(new JSONObject().put("REPOSITORY_NAME", "test-off").put("REPOSITORY_PATH", temp.toString())
						.put("IS_DELETED", false).put("IS_ENABLED", false).put("IS_LOCAL", true)))
				.put("exportColumnList", new JSONArray().put(new JSONObject().put("title", "Connecting to the tenant").put("subtitle", "Jan 2, 2025 10:00 AM")
						.put("status", 1).put("reportdata", new JSONArray())));
		HttpResponse<String> sent = ProgramUnderTest.admin().post("/RestAPI/WC/Export?mTCall=downLoadFile", "req", report.toString());
		assertEquals(500, sent.statusCode(), sent.body());
		assertFalse(Files.exists(temp.resolve("test-disabled.pdf")));
	}

	@Test
	void aReportOfSeveralBatchesShowsItsTitleOnce() throws Exception {
		JSONArray rows = new JSONArray();
		// Rows 0 to 4999 get status 1 and only the last, row 5000, gets status 2, which the export
		// shows as Warning.
		for (int i = 0; i < 5001; i++) {
			rows.put(new JSONObject().put("title", "Step " + i).put("subtitle", "Jan 2, 2025 10:00 AM").put("status", i < 5000 ? 1 : 2).put("reportdata", new JSONArray()));
		}
		JSONObject report = new JSONObject().put("Table_Name", "rmp.o365.backup.steps_report").put("File_Name", "test-long")
				.put("parameter", new JSONObject().put("BACKUP_STATUS", 1).put("INITIATOR", "admin").put("BACKUP_TIME", "Jan 2, 2025 10:00 AM")
						.put("BACKUP_DURATION", "2 Minutes"))
				.put("repoInfo", new JSONArray().put(new JSONObject().put("REPOSITORY_NAME", "test-reports").put("REPOSITORY_PATH", temp.toString())
						.put("IS_DELETED", false).put("IS_ENABLED", true).put("IS_LOCAL", true)))
				.put("exportColumnList", rows);
		HttpResponse<String> sent = ProgramUnderTest.admin().post("/RestAPI/WC/Export?mTCall=downLoadFile", "req", report.toString());
		assertEquals(200, sent.statusCode(), sent.body());
		String text = contents(Files.readAllBytes(temp.resolve("test-long.pdf")));
		assertTrue(text.contains("(Warning)"), "the second batch's row is exported");
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
		// occurrences even when the title ends the text; "x(T)y(T)" splits into three parts,
		// giving 2.
		assertEquals(1, text.split("\\(Microsoft 365 backup steps\\)", -1).length - 1, "title count");
	}
}
