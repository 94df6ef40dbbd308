package com.calvodex.rmp.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductConfigurationTest {

    @Test
    void theConnectionSettingsShowThePortsOfServerXmlAndTheSessionExpiryChoices() throws Exception {
        JSONObject settings = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body());
        assertEquals(8080, settings.getInt("PORT_NUMBER"));
        assertEquals(8558, settings.getInt("SSLPortNo"));
        assertFalse(settings.getBoolean("enableSSL"));
        JSONArray times = settings.getJSONArray("times");
        for (int i = 0; i < times.length(); i++) {
            JSONObject time = times.getJSONObject(i);
            String label = time.getString("CLIENT_VALUE");
            String minutes = time.getString("SERVER_VALUE");
            assertEquals(label, minutes.equals("never") ? "Never"
                    : Integer.parseInt(minutes) < 60 ? minutes + " minutes" : Integer.parseInt(minutes) == 60 ? "1 hour" : Integer.parseInt(minutes) / 60 + " hours");
        }
    }

    @Test
    void savedSettingsApplyWhileTheSessionLimitCannotBeWrittenOffWindows() throws Exception {
        boolean gdpr = new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body()).getBoolean("isGDPREnabled");
        JSONObject params = new JSONObject().put("SESSION_EXPIRY_TIME", "30").put("PORT_NUMBER", 8080).put("SSLPortNo", 8558).put("enableSSL", false)
                .put("keystorePass", "").put("isEncryptionEnabled", false).put("DOMAIN_LIST", "[]").put("isGDPREnabled", !gdpr);
        JSONObject saved = new JSONObject(ProgramUnderTest.admin().post("/ProductConfiguration/SAVE/ConnectionSettings", "req", new JSONObject().put("params", params).toString()).body());
        assertEquals("error", saved.getString("status"), saved.toString());
        assertEquals(true, saved.getString("message").startsWith("Problem in adding session limit"), saved.toString());
        assertEquals(!gdpr, new JSONObject(ProgramUnderTest.admin().get("/ProductConfiguration/GET/ConnectionSettings").body()).getBoolean("isGDPREnabled"));
    }

    @Test
    void aProxyIsStoredOnlyOnceItAnswersAndItsPasswordIsNotShown() throws Exception {
        Session admin = ProgramUnderTest.admin();
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        String unreachable = new JSONObject().put("SERVER_NAME", "localhost").put("PORT", String.valueOf(closedPort)).put("USER_NAME", "proxyuser").put("PASSWORD", "p").toString();
        assertEquals("rmp.admin.proxy.test_failed", new JSONObject(admin.post("/ProductConfiguration/SAVE/TestProxySettings", "req", unreachable).body()).getString("msg"));
        admin.post("/ProductConfiguration/SAVE/UpdateProxySettings", "req", unreachable);
        assertFalse(new JSONObject(admin.get("/ProductConfiguration/GET/ProxySettings").body()).has("SERVER_NAME"));

        try (ServerSocket proxy = new ServerSocket(0)) {
            String reachable = new JSONObject().put("SERVER_NAME", "localhost").put("PORT", String.valueOf(proxy.getLocalPort()))
                    .put("USER_NAME", "proxyuser").put("PASSWORD", "secret").toString();
            assertEquals("rmp.admin.proxy.test_success", new JSONObject(admin.post("/ProductConfiguration/SAVE/TestProxySettings", "req", reachable).body()).getString("msg"));
            admin.post("/ProductConfiguration/SAVE/UpdateProxySettings", "req", reachable);
        }
        JSONObject stored = new JSONObject(admin.get("/ProductConfiguration/GET/ProxySettings").body());
        assertEquals("localhost", stored.getString("SERVER_NAME"));
        assertEquals("", stored.getString("PASSWORD"));
        admin.post("/ProductConfiguration/SAVE/ResetProxySettings", "req", "{}");
    }
}
