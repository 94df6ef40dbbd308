package com.calvodex.rmp.office365;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft 365 accounts put in place through the program's own code (the ADMP import path, then the account
 * registry the program fills at start); mailboxes, which only Exchange discovery writes, by SQL; reads of the test database.
 */
public final class O365TestData {

    private O365TestData() {
    }

    /** Adds and registers a Microsoft 365 account; returns its O365_ACCOUNT_ID. */
    public static synchronized long addAccount(String name) throws Exception {
        // The return value is unused; the call is made so the program, and the account registry it
        // fills at start, are up before the import below.
        ProgramUnderTest.base();
        // getO365id finds the account by this name, so each test passes its own name; the name
        // also forms the admin login and client id.
        TenantConfigUtil.addO365FromADMP(name, "admin@" + name, "secret", "client-" + name, "client-secret", 0);
        long id = TenantConfigUtil.getO365id(name);
        // The registry is filled at start, so an account imported later is unknown to it until
        // registered here.
        O365AccountManager.getCollectionManager().registerO365Account(id);
        return id;
    }

    /**
     * Marks the account's mailboxes as still to be refreshed, as the program does for every account when its
     * refresh flag is first set (Starter): its next backup refreshes them first, which needs Exchange, and so ends
     * failed here before its repository checks and its connection through the Windows-only native bridge.
     */
    public static void mailboxRefreshPending(long accountId) throws Exception {
        // "||" adds the account's key, or overwrites it with false, and keeps the other accounts'
        // keys; PARAM_VALUE must hold a JSON object. Exactly one row has to change: zero means the
        // parameter row is missing.
        if (update("UPDATE SystemParams SET PARAM_VALUE = (PARAM_VALUE::jsonb || jsonb_build_object(?::text, false))::text"
                + " WHERE PARAM_NAME = 'IS_MAILBOXES_REFRESH_SUCCESSFUL'", String.valueOf(accountId)) != 1) {
            throw new AssertionError("no mailbox refresh flags");
        }
    }

    /** A live mailbox of the account, as mailbox discovery stores it; returns its MAILBOX_ID. */
    public static long addMailbox(long accountId, String name, O365Constants.RecipientType type) throws Exception {
        return ((Number) value("INSERT INTO RMPO365Mailboxes (DISPLAY_NAME, PRIMARY_SMTP_ADDRESS, GUID, IS_DELETED, MAILBOX_TYPE, O365_ACCOUNT_ID)"
                + " VALUES (?, ?, ?, false, ?, ?) RETURNING MAILBOX_ID", name, name + "@" + accountId + ".test",
                java.util.UUID.randomUUID().toString(), type.ordinal(), accountId)).longValue();
    }

    /** A daily backup schedule on the product's Elasticsearch repository, made through O365BackupClient.createSchedule; the request with its ids. */
    public static JSONObject schedule(long account, String name, long... mailboxes) throws Exception {
        // Repository 1 is the Elasticsearch repository; retention 1 with count 5; the run is daily
        // at 03:30.
        JSONObject req = new JSONObject().put("scheduleName", name).put("accountId", account).put("retentionType", 1).put("retentionCount", 5)
                .put("repositoryId", 1).put("excludedFolderIDs", new JSONArray()).put("mailboxIds", new JSONArray(mailboxes))
                .put("archiveEnabled", false).put("dwm", "Daily").put("dow", 1).put("day", 1).put("hrs", 3).put("mins", 30);
        JSONObject created = new JSONObject(ProgramUnderTest.admin().post("/O365BackupClient.do?methodToCall=createSchedule", "req", req.toString()).body());
        if (!created.getBoolean("status")) {
            throw new AssertionError("schedule not created: " + created);
        }
        // Both spellings of each id are added so the returned object can be passed as is to
        // actions that read either key.
        return req.put("BACKUP_ID", created.getLong("BACKUP_ID")).put("SCHEDULE_ID", created.getLong("SCHEDULE_ID"))
                .put("backupId", created.getLong("BACKUP_ID")).put("scheduleId", created.getLong("SCHEDULE_ID"));
    }

    /** POSTs a file as a multipart form field, in a new admin session (ProgramUnderTest's sessions send forms only). */
    public static String upload(String path, String field, String fileName, String content) throws Exception {
        String base = ProgramUnderTest.base();
        // A fresh cookie store per call keeps this session apart from ProgramUnderTest's sessions.
        CookieManager cookies = new CookieManager();
        HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        // This request opens a session first, which the form login then posts into.
        client.send(HttpRequest.newBuilder(URI.create(base + "/LoginAction")).GET().build(), HttpResponse.BodyHandlers.ofString());
        String login = "j_username=admin&j_password=admin&domainName=" + java.net.URLEncoder.encode(ProgramUnderTest.LOCAL_DOMAIN, StandardCharsets.UTF_8);
        client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(login)).build(), HttpResponse.BodyHandlers.ofString());
        // Stays empty if no csrfCookie came back. With several cookies of that name, the last one
        // read wins.
        String token = "";
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("csrfCookie")) {
                token = cookie.getValue();
            }
        }
        String boundary = "----testboundary";
        // The token goes both into a form field and into the query string. The body is never
        // scanned for the boundary, so content must not hold a "------testboundary" line.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"csrfToken\"\r\n\r\n" + token + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // Appends with "&" when the path already has a query, as with
        // selectMailboxesWithCSV&ACCOUNT_ID=…, else with "?".
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path + (path.contains("?") ? "&" : "?") + "csrfToken=" + token))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    public static Connection db() throws Exception {
        return ProgramUnderTest.db();
    }

    /** The first column of the first row of a query with the given parameters, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        return ProgramUnderTest.value(sql, params);
    }

    public static int update(String sql, Object... params) throws Exception {
        return ProgramUnderTest.update(sql, params);
    }
}
