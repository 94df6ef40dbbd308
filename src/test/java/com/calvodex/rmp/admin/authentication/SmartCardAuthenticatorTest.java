/*
 * Logs a technician in over HTTPS with nothing but a client certificate. The technician and its
 * delegated group are recorded first. Then openssl makes a server certificate and a card
 * certificate in a temporary directory. An extra Tomcat connector is added that asks for client
 * certificates and trusts only the card. A session holding the card's key posts to the login with
 * no credentials, and the user info must name that technician as a domain user.
 */
package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.settings.ADTestDomains;
import com.calvodex.rmp.technician.RMPTechnicianHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.IntrospectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A smart-card login: the card is a client certificate made with openssl, whose user principal name (user@domain) names a
 * technician of an AD domain; the program's HTTPS connector asks for it as server.xml's SSL connector would with
 * clientAuth="want" and the cards' certificates as its truststore.
 */
class SmartCardAuthenticatorTest {

    private static final String PASS = "changeit";
    /**
     * Used both as the group's OBJECT_GUID and as the value in the login-to-group mapping, so the
     * two refer to the same group.
     */
    private static final String GUID = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

    /**
     * Runs the openssl command inside dir, so relative file names such as server.key land in the
     * temporary directory.
     */
    private static void openssl(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("openssl"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Standard error is merged into this stream and read to its end before waitFor, so a full
        // pipe cannot stall the process; the text becomes the failure message when the exit code
        // is not zero.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    /** A keystore of the certificate only, which trusts it. */
    private static KeyStore trusting(Path pem) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading from null makes it empty, so the
        // certificate below is its only entry.
        store.load(null, null);
        try (InputStream in = Files.newInputStream(pem)) {
            store.setCertificateEntry("trusted", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        return store;
    }

    /** A technician of the domain who came in through a delegated group, as a first smart-card login records one after its directory lookup. */
    private static void groupTechnician(String loginName, long domainId, String domain) throws Exception {
        // The group is created for the domain under the shared GUID, the technician is delegated
        // to all domains with role 1, and the mapping links the technician's login id, not its
        // user id, to that group.
        JSONArray allDomains = new JSONArray().put(RMPTechnicianHandler.ALL_DOMAINS);
        long groupId = RMPTechnicianHandler.createGroupAsTechnician(new JSONObject().put("OBJECT_GUID", GUID).put("OBJECT_NAME", "Card users"),
                new JSONArray(), new JSONArray(), domainId, 1L, 0).getLong("groupId");
        Long userId = TechnicianHandler.createTechnician(new JSONObject().put("LOGIN_NAME", loginName).put("DOMAIN_NAME", domain)
                .put("DELEGATED_DOMAINS", allDomains).put("ROLE_ID", 1L));
        Long loginId = RMPTechnicianHandler.getLoginIdsForUserIds(new ArrayList<>(List.of(userId))).get(0);
        RMPTechnicianHandler.updateRMPuserAndGroupMapping(loginId, new HashMap<>(Map.of(groupId, GUID)));
    }

    @Test
    void aTechnicianLogsInWithTheCardAlone(@TempDir Path dir) throws Exception {
        long domainId = ADTestDomains.add("card.example.test");
        String domain = ADTestDomains.name(domainId);
        groupTechnician("jdoe", domainId, domain);

        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost", "-keyout", "server.key", "-out", "server.pem");
        openssl(dir, "pkcs12", "-export", "-in", "server.pem", "-inkey", "server.key", "-out", "server.p12", "-passout", "pass:" + PASS);
        // The card certificate's subjectAltName otherName carries jdoe@ followed by the test
        // domain's name, and its extended key usage allows client authentication.
        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=jdoe", "-addext",
                "subjectAltName=otherName:1.3.6.1.4.1.311.20.2.3;UTF8:jdoe@" + domain, "-addext", "extendedKeyUsage=clientAuth",
                "-keyout", "card.key", "-out", "card.pem");
        openssl(dir, "pkcs12", "-export", "-in", "card.pem", "-inkey", "card.key", "-out", "card.p12", "-passout", "pass:" + PASS);
        // Both certificates are self-signed, so the server's truststore needs only the card's
        // certificate to accept it.
        try (OutputStream out = Files.newOutputStream(dir.resolve("cards.p12"))) {
            trusting(dir.resolve("card.pem")).store(out, PASS.toCharArray());
        }

        // Port 0 lets the system pick a free port, read back later with getLocalPort; clientAuth
        // want asks for a client certificate without refusing a handshake that lacks one.
        JSONObject attributes = new JSONObject().put("port", "0").put("SSLEnabled", "true").put("scheme", "https").put("secure", "true")
                .put("keystoreFile", dir.resolve("server.p12").toString()).put("keystorePass", PASS).put("keystoreType", "PKCS12")
                .put("clientAuth", "want").put("truststoreFile", dir.resolve("cards.p12").toString()).put("truststorePass", PASS)
                .put("truststoreType", "PKCS12");
        Connector https = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        for (String name : attributes.keySet()) {
            IntrospectionUtils.setProperty(https, name, attributes.getString(name));
        }
        // Adding the connector to the running service starts it, which binds the port.
        ProgramUnderTest.tomcat().getService().addConnector(https);

        KeyStore card = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("card.p12"))) {
            card.load(in, PASS.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(card, PASS.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusting(dir.resolve("server.pem")));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // the framework's smart-card settings page saves the setting as this product parameter
        CommonUtil.setProductParamValue("2", "IS_SMARTCARD_ENABLED", "true");
        try {
            Session session = new Session("https://localhost:" + https.getLocalPort(), tls);
            session.get("/LoginAction");
            // The form carries no user name or password, so the card's certificate alone must sign
            // the user in.
            HttpResponse<String> login = session.post("/j_security_check");
            assertEquals(200, login.statusCode(), login.body());
            JSONObject userInfo = new JSONObject(session.get("/application/getUserInfo").body()).getJSONObject("userInfo");
            assertEquals("jdoe", userInfo.getString("LOGON_USER"));
            assertEquals(true, userInfo.getBoolean("IS_DOMAIN_USER"));
        } finally {
            // Both changes are undone whatever the outcome, so later tests run with smart cards
            // off and without this connector.
            CommonUtil.setProductParamValue("2", "IS_SMARTCARD_ENABLED", "false");
            ProgramUnderTest.tomcat().getService().removeConnector(https);
        }
    }
}
