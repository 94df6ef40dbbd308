/*
 * Checks the redirect that /clientSync gives. Each session signs in as admin with its own cookie
 * store, then sends /clientSync with a Referer header. The first such request of a session whose
 * referer is on this site gets a 302 back to it. A repeat, or a new session's request from another
 * site, does not.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The first request of a new session (SessionListener flags it) to /clientSync goes back to the page it came from on this site. */
class ProductSettingsTest {

    private static HttpClient login() throws Exception {
        // A separate cookie manager per client means each call to login starts a new session.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "j_username=admin&j_password=admin&domainName=" + URLEncoder.encode(ProgramUnderTest.LOCAL_DOMAIN, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(ProgramUnderTest.base() + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        assertEquals(200, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        return client;
    }

    private static HttpResponse<String> clientSync(HttpClient client, String referer) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(ProgramUnderTest.base() + "/clientSync")).header("Referer", referer).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void onlyTheFirstClientSyncOfASessionGoesBackToAPageOfThisSite() throws Exception {
        HttpClient client = login();
        String page = ProgramUnderTest.base() + "/#/admin";
        HttpResponse<String> first = clientSync(client, page);
        // The JDK client does not follow redirects by default, so the 302 and its Location header
        // are seen as sent.
        assertEquals(302, first.statusCode());
        assertEquals(page, first.headers().firstValue("Location").orElse(""));
        assertNotEquals(302, clientSync(client, page).statusCode());

        // This is a fresh session, so the refusal here comes from the foreign referer and not from
        // a repeated request.
        assertNotEquals(302, clientSync(login(), "http://elsewhere.example/#/admin").statusCode());
    }
}
