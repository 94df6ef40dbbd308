/*
 * Helpers for the Google Workspace and WorkDrive tests. sql runs one statement straight on the
 * program's database, whose JDBC URL comes from the db.url system property, and the data builders
 * use it with INSERT ... RETURNING so each hands back its new key. call posts a JSON request to a
 * Struts action through the shared admin client and requires HTTP 200, while upload does the same
 * for multipart forms through a second client that logs in on its first use and keeps its own
 * cookies.
 */
package com.calvodex.rmp.gsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/** Data the Google Workspace and WorkDrive tests put in place by SQL, and their calls to the Struts actions. */
public final class GTestData {

    /**
     * Built and logged in on the first upload and reused by every later one; null until then.
     */
    private static HttpClient uploader;
    /**
     * Holds the cookies from that login, read on every upload to find the CSRF cookie.
     */
    private static CookieManager uploaderCookies;

    private GTestData() {
    }

    /** Runs one statement on the program's database; a query (INSERT ... RETURNING) gives its first column. */
    public static long sql(String sql, Object... values) throws Exception {
        ProgramUnderTest.base();
        // A new connection per call, closed with the statement by try-with-resources; values bind
        // in order to the ? placeholders, index 1 first.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "postgres", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute is true only when the statement yields a result set: a SELECT or RETURNING
            // gives the first row's first column as a long, or -1 when no row comes back, which
            // callers treat as not found; otherwise the affected-row count is returned, e.g. 1 for
            // an UPDATE that matched one row.
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                return result.next() ? result.getLong(1) : -1;
            }
            return statement.getUpdateCount();
        }
    }

    /** POSTs req to the admin's /action.do?methodToCall=method and gives back the JSON answer. */
    public static JSONObject call(String action, String method, Object req) throws Exception {
        // String.valueOf lets req be any object; a null req goes out as the text null.
        HttpResponse<String> response = ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", String.valueOf(req));
        // A non-200 answer fails the test with the body as its message, before any JSON parsing.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** POSTs a multipart form (name/value pairs, and one file under fileField) as a logged-in admin. */
    public static JSONObject upload(String action, String method, String fileField, byte[] file, String... nameValues) throws Exception {
        // On first use only: a GET of /LoginAction, then the form post to j_security_check signs
        // in as admin in the program's local domain; the session cookies land in uploaderCookies.
        if (uploader == null) {
            String base = ProgramUnderTest.base();
            uploaderCookies = new CookieManager();
            uploader = HttpClient.newBuilder().cookieHandler(uploaderCookies).build();
            uploader.send(HttpRequest.newBuilder(URI.create(base + "/LoginAction")).GET().build(), HttpResponse.BodyHandlers.ofString());
            String form = "j_username=admin&j_password=admin&domainName=" + URLEncoder.encode(ProgramUnderTest.LOCAL_DOMAIN, StandardCharsets.UTF_8);
            uploader.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        }
        String boundary = "----testboundary";
        StringBuilder body = new StringBuilder();
        // If the store holds a csrfCookie, its value is sent back as the csrfToken form field;
        // otherwise no token field is added.
        for (HttpCookie cookie : uploaderCookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("csrfCookie")) {
                body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"csrfToken\"\r\n\r\n").append(cookie.getValue()).append("\r\n");
            }
        }
        // nameValues is read in pairs, name then value, so its length must be even; ("a", "1",
        // "b", "2") gives two fields.
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(nameValues[i]).append("\"\r\n\r\n").append(nameValues[i + 1]).append("\r\n");
        }
        // The file part always carries the filename key.p12 and an octet-stream type, whatever the
        // bytes are.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"key.p12\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // The text parts become bytes as ISO-8859-1 and the file bytes go in unchanged between
        // them and the closing boundary; a 200-byte head and a 50-byte file put the tail at offset
        // 250.
        byte[] head = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[head.length + file.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(file, 0, all, head.length, file.length);
        System.arraycopy(tail, 0, all, head.length + file.length, tail.length);
        HttpResponse<String> response = uploader.send(HttpRequest.newBuilder(URI.create(ProgramUnderTest.base() + "/" + action + ".do?methodToCall=" + method))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(all)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** The built-in Elasticsearch repository, the one a backup of the program's first start goes to. */
    public static long repository() throws Exception {
        // Gives -1 when no such repository exists, by sql's empty-result rule.
        return sql("SELECT REPOSITORY_ID FROM RMPStorageRepository WHERE IS_ES_STORAGE = true ORDER BY REPOSITORY_ID LIMIT 1");
    }

    /** A Google Workspace domain account (service account, TYPE 1) whose last user enumeration succeeded. */
    public static long googleDomain(String domain) throws Exception {
        long accountId = sql("INSERT INTO RMPGSuiteAccountConfiguration (USER_ID, SERVICE_ACCOUNT_USER_ID, TYPE, STATUS, STATUS_MESSAGE, LAST_ENUMERATION_STATUS, DIRECTORY_PATH)"
                + " VALUES (?, ?, 1, 1, '[]', 1, 'dir') RETURNING ACCOUNT_ID", "admin@" + domain, "backup@" + domain + ".iam.example");
        // Each account gets an automation-settings row with REMOVE_DELETED_USERS true, which the
        // automation test flips.
        sql("INSERT INTO RMPGSuiteBackupAutomationSettings (ACCOUNT_ID, REMOVE_DELETED_USERS) VALUES (?, true)", accountId);
        return accountId;
    }

    /** A Google user of the account (TYPE 0 user, 1 shared drive). */
    public static long googleUser(long accountId, String name, int type) throws Exception {
        return sql("INSERT INTO RMPGSuiteUsers (ACCOUNT_ID, DISPLAY_NAME, PRIMARY_EMAIL, TYPE, USER_ID, IS_DELETED) VALUES (?, ?, ?, ?, ?, false) RETURNING USER_UNIQUE_ID",
                accountId, name, name.toLowerCase() + "@test.example", type, "g-" + name);
    }

    /** A WorkDrive team (data centre US, whose domain setting WD_DOMAIN_US is not set here), enabled and enumerated. */
    public static long workDriveTeam(String name) throws Exception {
        return sql("INSERT INTO RMPWDAccountConfiguration (TEAM_NAME, TEAM_ID, TEAM_ZSOID, DATA_CENTER, REFRESH_TOKEN, INSTALLATION_KEY, USER_NAME, USER_EMAIL, USER_ZUID,"
                + " IS_ENABLED, STATUS, STATUS_MESSAGE, LAST_ENUMERATION_STATUS) VALUES (?, ?, 'zsoid', 1, 'token', 'key', 'admin', ?, 'zuid', true, 1, '[]', 1) RETURNING ACCOUNT_ID",
                name, "team-" + name, "admin@" + name + ".example");
    }

    /** A member of the team (ROLE 1 admin, 2 organizer...; STATUS 3 deleted). */
    public static long workDriveUser(long accountId, String name, int role, int status) throws Exception {
        // The ZUID, folder and member ids are "zuid-", "folder-" and "member-" plus the name;
        // returns UNIQUE_ID.
        return sql("INSERT INTO RMPWDUsers (ACCOUNT_ID, USER_NAME, USER_ZUID, MY_FOLDER_ID, ROLE, STATUS, TEAM_MEMBER_ID) VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING UNIQUE_ID",
                accountId, name, "zuid-" + name, "folder-" + name, role, status, "member-" + name);
    }
}
