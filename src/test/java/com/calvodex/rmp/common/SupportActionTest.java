/*
 * Checks the support log bundle end to end as an administrator: a text file is written into the
 * server's logs folder, one request builds the bundle, and a second request in the same session
 * downloads it.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SupportActionTest {

    /** The product's logs, zipped for support, are downloaded in the same session. */
    @Test
    void theLogsAreZippedAndDownloaded() throws Exception {
        Session admin = ProgramUnderTest.admin();
        // server.home must be set as a system property when the tests run, since Path.of throws on
        // a null first part.
        Path log = Path.of(System.getProperty("server.home"), "logs", "support-test.txt");
        Files.createDirectories(log.getParent());
        Files.writeString(log, "a line of the log");
        JSONObject created = new JSONObject(admin.post("/common/SupportAction/createLogFile").body());
        assertTrue(created.getString("logFileName").endsWith(".zip"), created.toString());
        HttpResponse<String> zip = admin.get("/common/SupportAction/downloadLogsZipFile");
        assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
        // The archive is read as a string, so this only holds because zip entry headers store
        // entry names as plain text.
        assertTrue(zip.body().contains("logs/support-test.txt"));
    }
}
