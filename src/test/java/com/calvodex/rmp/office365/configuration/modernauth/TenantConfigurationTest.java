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

        // the administrator cancels at the login page, which sends the browser back: the first stage is marked and the flow ends
        HttpResponse<String> cancelled = session.get("/AADAuthCode.do?state=flow-1&error=access_denied&error_subcode=cancel");
        assertEquals(302, cancelled.statusCode());
        String end = cancelled.headers().firstValue("Location").orElse("");
        assertTrue(end.endsWith("/AADConfigSuccess.do?stage=-1&state=flow-1&error=access_denied"), end);
        JSONObject shown = new JSONObject(session.get(end.substring(end.indexOf("/AADConfigSuccess.do"))).body());
        assertEquals("aad.config.error.user_cancelled", shown.getJSONObject("STATUS").getString("VALIDATE_USER"));

        JSONObject summary = new JSONObject(session.get("/TenantConfiguration?uuid=flow-1&action=-1").body());
        assertTrue(summary.getBoolean("ERROR"));
        assertEquals("aad.config.error.user_cancelled", summary.getString("STATUS"));
        assertFalse(summary.getBoolean("VALIDATE_USER"));
    }

    @Test
    void theConsentToAnAppComesBackToGrantAccessAndIsShown() throws Exception {
        ProgramUnderTest.Session session = ProgramUnderTest.admin();
        String state = consentState("consent.onmicrosoft.com", "app-2", "http://localhost/");

        // the administrator consents: the browser comes back to the address of the app's consent and sees the result
        HttpResponse<String> granted = session.get("/webclient/GrantAccess?admin_consent=True&tenant=consent.onmicrosoft.com&state=" + state);
        assertEquals(200, granted.statusCode());
        assertEquals("aad.config.status.app_consent.success", new JSONObject(granted.body()).getString("CONSENT_STATUS"));
    }

    /** A consent whose state carries the reply address before the flow's id, as off localhost, is found and shown. */
    @Test
    void aConsentWhoseStateCarriesTheReplyAddressIsShown() throws Exception {
        ProgramUnderTest.Session session = ProgramUnderTest.admin();
        String state = consentState("relay.onmicrosoft.com", "app-4", "http://localhost/");

        HttpResponse<String> granted = session.get("/webclient/GrantAccess?admin_consent=True&tenant=relay.onmicrosoft.com&state="
                + ProgramUnderTest.base() + "/AADAuthCode.do%20" + state);
        assertEquals(200, granted.statusCode());
        assertEquals("aad.config.status.app_consent.success", new JSONObject(granted.body()).getString("CONSENT_STATUS"));
    }

    /** A refused consent sends the browser back to the page it came from on this server, and never to another site. */
    @Test
    void aRefusedConsentGoesBackOnlyToAPageOfThisServer() throws Exception {
        assertTrue(refusedConsent("http://localhost/").startsWith("http://localhost/?configError="));
        String elsewhere = refusedConsent("http://example.com/");
        assertFalse(elsewhere.startsWith("http://example.com"), elsewhere);
    }

    /** Where the browser is sent when the administrator refuses the consent asked for from the page given. */
    private static String refusedConsent(String referer) throws Exception {
        String state = consentState("back.onmicrosoft.com", "app-3", referer);
        return ProgramUnderTest.admin().get("/AADAuthCode.do?state=" + state + "&error=access_denied&error_subcode=cancel").headers().firstValue("Location").orElse("");
    }

    /** The state of the consent URL that the admin is given for the tenant and app, asked for from the page given. */
    private static String consentState(String tenant, String appId, String referer) throws Exception {
        JSONObject consent = new JSONObject(ProgramUnderTest.admin().get("/TenantConfiguration?getConsentURL=true&TENANT_NAME=" + tenant
                + "&APP_ID=" + appId + "&ENVIRONMENT=AzureCloud&referer=" + referer).body());
        return consent.getString("CONSENT_URL").replaceAll(".*&state=([^&]*).*", "$1");
    }

    @Test
    void aSummaryOfAFlowThatDidNothingIsAnError() throws Exception {
        JSONObject summary = new JSONObject(ProgramUnderTest.admin().get("/TenantConfiguration?uuid=never-started&action=-1").body());
        assertTrue(summary.getBoolean("ERROR"));
        assertEquals("aad.config.error.no_actions_performed", summary.getString("STATUS"));
    }
}
