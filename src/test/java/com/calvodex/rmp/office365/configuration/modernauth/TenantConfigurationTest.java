package com.calvodex.rmp.office365.configuration.modernauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.URI;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TenantConfigurationTest {

    @Test
    void theConsentFlowSendsTheAdminToTheLoginPageAndRecordsTheRefusal() throws Exception {
        ProgramUnderTest.Session session = ProgramUnderTest.admin();
        int port = URI.create(ProgramUnderTest.base()).getPort();

        HttpResponse<String> login = session.get("/TenantConfiguration?environment=AzureCloud&uuid=flow-1");
        assertEquals(302, login.statusCode());
        String location = login.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("https://login.microsoftonline.com/common/oauth2/authorize?response_type=code"), location);
        assertTrue(location.contains("&redirect_uri=http://localhost:" + port + "/AADAuthCode.do&state=flow-1"), location);

        // the administrator cancels at the login page: the first stage is marked and the flow ends
        HttpResponse<String> cancelled = session.get("/TenantConfiguration?state=flow-1&error=access_denied&error_subcode=cancel");
        assertEquals(302, cancelled.statusCode());
        assertTrue(cancelled.headers().firstValue("Location").orElse("").endsWith("/AADConfigSuccess.do?stage=-1&state=flow-1&error=access_denied"));

        JSONObject summary = new JSONObject(session.get("/TenantConfiguration?uuid=flow-1&action=-1").body());
        assertTrue(summary.getBoolean("ERROR"));
        assertEquals("aad.config.error.user_cancelled", summary.getString("STATUS"));
        assertFalse(summary.getBoolean("VALIDATE_USER"));
    }

    @Test
    void aSummaryOfAFlowThatDidNothingIsAnError() throws Exception {
        JSONObject summary = new JSONObject(ProgramUnderTest.admin().get("/TenantConfiguration?uuid=never-started&action=-1").body());
        assertTrue(summary.getBoolean("ERROR"));
        assertEquals("aad.config.error.no_actions_performed", summary.getString("STATUS"));
    }
}
