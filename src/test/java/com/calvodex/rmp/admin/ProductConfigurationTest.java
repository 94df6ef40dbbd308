/*
 * Drives the connection, session-expiry and proxy settings through the shared admin session and
 * checks the result in the settings read back over HTTP, in the files under server.home/conf, and
 * in the live web server or a second started process. Tests that change settings copy
 * conf/server.xml and conf/web.xml first and, in finally, save the default connection settings and
 * write the copied bytes back, so later tests see the original configuration.
 * ProgramUnderTest.admin() is called first because it starts the program, which sets the
 * server.home property these tests read.
 */
package com.calvodex.rmp.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.common.Starter;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductConfigurationTest {

    @Test
    void theConnectionSettingsShowThePortsOfServerXmlAndTheSessionExpiryChoices() throws Exception {
        // The fresh install reports HTTP 8080 and HTTPS 8558 with SSL off, the same values the
        // finally blocks save again.
        JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body());
        assertEquals(8080, settings.getInt("PORT_NUMBER"));
        assertEquals(8558, settings.getInt("SSLPortNo"));
        assertFalse(settings.getBoolean("enableSSL"));
        JSONArray times = settings.getJSONArray("times");
        for (int i = 0; i < times.length(); i++) {
            JSONObject time = times.getJSONObject(i);
            String label = time.getString("CLIENT_VALUE");
            String minutes = time.getString("SERVER_VALUE");
            // Each label must follow from its minutes: "-1" gives "Never", "30" gives "30
            // minutes", "60" gives "1 hour", and "120" gives 120 / 60 = "2 hours".
            assertEquals(label, minutes.equals("-1") ? "Never"
                    : Integer.parseInt(minutes) < 60 ? minutes + " minutes" : Integer.parseInt(minutes) == 60 ? "1 hour" : Integer.parseInt(minutes) / 60 + " hours");
        }
    }

    /**
     * Saves as the settings page does: params is wrapped as {"params": ...} in the req form field,
     * and the JSON answer carries the status callers compare with "success".
     */
    static JSONObject save(JSONObject params) throws Exception {
        return new JSONObject(ProgramUnderTest.admin().post("/ProductConfiguration/SAVE/ConnectionSettings", "req", new JSONObject().put("params", params).toString()).body());
    }

    @Test
    void theSessionExpirySavedIsKeptInConfWebXmlAndGivenToEveryNewSession() throws Exception {
        ProgramUnderTest.admin();
        Path webXml = Path.of(System.getProperty("server.home"), "conf", "web.xml");
        byte[] original = Files.readAllBytes(webXml);
        try {
            // GDPR is saved as the opposite of its current value, so the check below proves the
            // save changed it.
            boolean gdpr = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body()).getBoolean("isGDPREnabled");
            JSONObject params = new JSONObject().put("SESSION_EXPIRY_TIME", "Never").put("PORT_NUMBER", 8080).put("SSLPortNo", 8558).put("enableSSL", false)
                    .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]").put("isGDPREnabled", !gdpr);
            JSONObject saved = save(params);
            assertEquals("success", saved.getString("status"), saved.toString());
            JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body());
            assertEquals("-1", settings.getString("SESSION_EXPIRY_TIME"));
            assertEquals(!gdpr, settings.getBoolean("isGDPREnabled"));
            assertTrue(Files.readString(webXml).contains("<session-timeout>-1</session-timeout>"));

            // Only sessions created from here on are checked, which leaves out the shared admin
            // session made before the save.
            long before = System.currentTimeMillis();
            ProgramUnderTest.login("admin", "admin");
            int newSessions = 0;
            // The web application is the root context, with the empty name, and its manager holds
            // every live session, including the one this login made.
            for (Session session : ((Context) ProgramUnderTest.tomcat().getHost().findChild("")).getManager().findSessions()) {
                if (session.getCreationTime() >= before) {
                    // A web.xml timeout of -1 minutes becomes -1 × 60 = -60 seconds; a negative
                    // interval means the session does not time out.
                    assertEquals(-60, session.getMaxInactiveInterval());
                    newSessions++;
                }
            }
            assertTrue(newSessions > 0);
        } finally {
            // The save rewrote web.xml, so the original bytes go back even when an assertion
            // failed.
            Files.write(webXml, original);
        }
    }

    @Test
    void httpsAnswersOnceSslIsSwitchedOnAndTheProgramStartedAgain() throws Exception {
        ProgramUnderTest.admin();
        Path conf = Path.of(System.getProperty("server.home"), "conf");
        byte[] serverXml = Files.readAllBytes(conf.resolve("server.xml"));
        byte[] webXml = Files.readAllBytes(conf.resolve("web.xml"));
        int httpPort;
        int httpsPort;
        // Port 0 lets the system pick two free ports; both sockets close when the block ends, so
        // the second program can bind them.
        try (ServerSocket http = new ServerSocket(0); ServerSocket https = new ServerSocket(0)) {
            httpPort = http.getLocalPort();
            httpsPort = https.getLocalPort();
        }
        Process program = null;
        try {
            JSONObject params = new JSONObject().put("SESSION_EXPIRY_TIME", "30").put("PORT_NUMBER", 8080).put("SSLPortNo", httpsPort).put("enableSSL", true)
                    .put("SSL_ENABLED_PROTOCOLS_LIST", new JSONArray().put("TLSv1.2").put("TLSv1.3")).put("IS_CIPHERS_ENABLED", false)
                    .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]");
            JSONObject saved = save(params);
            assertEquals("success", saved.getString("status"), saved.toString());
            // Switching SSL on makes the save create a keystore in conf, which the finally block
            // deletes.
            assertTrue(Files.exists(conf.resolve("server.keystore")));

            // started again as bin/start.sh starts it, from the product's bin folder
            program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "--add-exports", "java.base/sun.security.provider.certpath=ALL-UNNAMED",
                    "--add-exports", "java.management/sun.management=ALL-UNNAMED", "-Dserver.home=" + System.getProperty("server.home"),
                    "-Ddb.url=" + System.getProperty("db.url"), "-Dhttp.port=" + httpPort, "-cp", System.getProperty("java.class.path"), Starter.class.getName())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // curl's %{http_code} prints "000" when no HTTP answer came, so the loop polls once a
            // second for up to 120 tries and stops early on any real status or when the process
            // has exited; -k accepts the keystore's certificate without checking it.
            String code = "000";
            for (int i = 0; i < 120 && code.equals("000") && program.isAlive(); i++) {
                Thread.sleep(1000);
                Process curl = new ProcessBuilder("curl", "-sk", "-o", "/dev/null", "-w", "%{http_code}", "https://localhost:" + httpsPort + "/").start();
                code = new String(curl.getInputStream().readAllBytes());
                curl.waitFor();
            }
            // Any status, even an error page, shows the HTTPS connector answered.
            assertNotEquals("000", code);
        } finally {
            if (program != null) {
                program.destroy();
                // destroy() asks the process to stop and allows 60 seconds before
                // destroyForcibly(), so no second program keeps the ports.
                if (!program.waitFor(60, TimeUnit.SECONDS)) {
                    program.destroyForcibly().waitFor();
                }
            }
            // The defaults are saved through the running program before the files are written
            // back, so the copied bytes are the last thing written.
            save(new JSONObject().put("SESSION_EXPIRY_TIME", "30").put("PORT_NUMBER", 8080).put("SSLPortNo", 8558).put("enableSSL", false)
                    .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]"));
            Files.write(conf.resolve("server.xml"), serverXml);
            Files.write(conf.resolve("web.xml"), webXml);
            Files.deleteIfExists(conf.resolve("server.keystore"));
        }
    }

    @Test
    void changingOnlyTheHttpPortKeepsHttpsOn() throws Exception {
        ProgramUnderTest.admin();
        Path conf = Path.of(System.getProperty("server.home"), "conf");
        byte[] serverXml = Files.readAllBytes(conf.resolve("server.xml"));
        byte[] webXml = Files.readAllBytes(conf.resolve("web.xml"));
        int httpPort;
        try (ServerSocket http = new ServerSocket(0)) {
            httpPort = http.getLocalPort();
        }
        try {
            JSONObject params = new JSONObject().put("SESSION_EXPIRY_TIME", "30").put("PORT_NUMBER", 8080).put("SSLPortNo", 8558).put("enableSSL", true)
                    .put("SSL_ENABLED_PROTOCOLS_LIST", new JSONArray().put("TLSv1.2")).put("IS_CIPHERS_ENABLED", false)
                    .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]");
            assertEquals("success", save(params).getString("status"));
            // params.put changes and returns the same object, so this save repeats the first one
            // with SSL on and only PORT_NUMBER changed; the read-back must still show enableSSL
            // true.
            JSONObject saved = save(params.put("PORT_NUMBER", httpPort));
            assertEquals("success", saved.getString("status"), saved.toString());
            JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body());
            assertEquals(httpPort, settings.getInt("PORT_NUMBER"));
            assertTrue(settings.getBoolean("enableSSL"));
        } finally {
            save(new JSONObject().put("SESSION_EXPIRY_TIME", "30").put("PORT_NUMBER", 8080).put("SSLPortNo", 8558).put("enableSSL", false)
                    .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]"));
            Files.write(conf.resolve("server.xml"), serverXml);
            Files.write(conf.resolve("web.xml"), webXml);
            Files.deleteIfExists(conf.resolve("server.keystore"));
        }
    }

    @Test
    void aProxyIsStoredOnlyOnceItAnswersAndItsPasswordIsNotShown() throws Exception {
        ProgramUnderTest.Session admin = ProgramUnderTest.admin();
        int closedPort;
        // The socket closes on leaving the block, so nothing listens on closedPort and the proxy
        // test must fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        String unreachable = new JSONObject().put("SERVER_NAME", "localhost").put("PORT", String.valueOf(closedPort)).put("USER_NAME", "proxyuser").put("PASSWORD", "p").toString();
        assertEquals("rmp.admin.proxy.test_failed", new JSONObject(admin.post("/ProductConfiguration/SAVE/TestProxySettings", "req", unreachable).body()).getString("msg"));
        admin.post("/ProductConfiguration/SAVE/UpdateProxySettings", "req", unreachable);
        // Updating with a proxy that failed its test stores nothing: the read-back has no
        // SERVER_NAME.
        assertFalse(new JSONObject(admin.get("/ProductConfiguration/GET/ProxySettings").body()).has("SERVER_NAME"));

        // A listening ServerSocket completes TCP connections although nothing accepts or reads
        // them, and that is enough for the proxy test to succeed here.
        try (ServerSocket proxy = new ServerSocket(0)) {
            String reachable = new JSONObject().put("SERVER_NAME", "localhost").put("PORT", String.valueOf(proxy.getLocalPort()))
                    .put("USER_NAME", "proxyuser").put("PASSWORD", "secret").toString();
            assertEquals("rmp.admin.proxy.test_success", new JSONObject(admin.post("/ProductConfiguration/SAVE/TestProxySettings", "req", reachable).body()).getString("msg"));
            admin.post("/ProductConfiguration/SAVE/UpdateProxySettings", "req", reachable);
        }
        JSONObject stored = new JSONObject(admin.get("/ProductConfiguration/GET/ProxySettings").body());
        assertEquals("localhost", stored.getString("SERVER_NAME"));
        // The stored password "secret" is read back as an empty string.
        assertEquals("", stored.getString("PASSWORD"));
        admin.post("/ProductConfiguration/SAVE/ResetProxySettings", "req", "{}");
    }
}
