package com.calvodex.rmp.sharepoint;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;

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
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharePoint data for the tests. A tenant's account row is written by SQL (the program adds it only after a
 * connection test against Microsoft 365); its SharePoint module entry is added by the program's own
 * SPConfigurationServer.addSharePointModuleEntry, which also registers the tenant. Sites are written by SQL (the
 * program learns them from SharePoint through the native enumeration), then registered by the program's SiteManager.
 */
public final class SPFixture {

    /**
     * Only static helpers, never instantiated.
     */
    private SPFixture() {
    }

    /** Runs an SQL statement. */
    public static void sql(String statement) throws Exception {
        ProgramUnderTest.base();
        // Each call opens and closes its own connection as postgres with an empty password, to the
        // database named by the db.url system property.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "postgres", "")) {
            connection.createStatement().execute(statement);
        }
    }

    /** A query's first column of its first row. */
    public static Object value(String query) throws Exception {
        ProgramUnderTest.base();
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "postgres", "")) {
            ResultSet rows = connection.createStatement().executeQuery(query);
            // Only the first column of the first row is read; null when the query returns no rows.
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    /** A new SharePoint tenant: its account id (SP_ACCOUNT_ID). */
    public static long tenant(String name) throws Exception {
        long o365AccountId = (Long) value("INSERT INTO RMPO365AccountConfiguration (O365_ACCOUNT, ACCOUNT_NAME, PASSWORD, IS_DELETED, IS_ENABLED, MODULES_CONFIGURED, SHAREPOINT_ADMIN_CENTER_URL) VALUES ('"
                + name + "', 'admin@" + name + "', 'pw', false, true, 2, 'https://" + name + "-admin.sharepoint.com') RETURNING O365_ACCOUNT_ID");
        // Needs the account row written above, since it takes that row's id. It creates the
        // RMPSPConfiguration row read next.
        SPConfigurationServer.addSharePointModuleEntry(o365AccountId);
        // The SharePoint account id differs from the Microsoft 365 account id, and every other
        // helper here expects this one.
        return (Long) value("SELECT SP_ACCOUNT_ID FROM RMPSPConfiguration WHERE O365_ACCOUNT_ID = " + o365AccountId);
    }

    /** A site of the tenant (type 0 SharePoint, 1 OneDrive): its SITE_ID. Registered as SiteEnumerator registers the sites it stores. */
    public static long site(long spAccountId, String title, int siteType, boolean deleted) throws Exception {
        // Each site gets a collection of its own. The title doubles as the GUID stem ("T" gives
        // "T-coll" and "T-guid"), so tests keep titles distinct.
        long collection = (Long) value("INSERT INTO RMPSPSiteCollections (GUID, IS_DELETED, SP_ACCOUNT_ID) VALUES ('" + title + "-coll', false, " + spAccountId + ") RETURNING SITE_COLLECTION_ID");
        long siteId = (Long) value("INSERT INTO RMPSPSites (GUID, IS_DELETED, IS_PERMISSION_APPLIED, LANGUAGE, PARENT_GUID, SITE_COLLECTION_ID, SITE_TYPE, SITE_URL, SP_ACCOUNT_ID, TEMPLATE, TEMPLATE_NAME, TITLE) VALUES ('"
                + title + "-guid', " + deleted + ", false, 1033, NULL, " + collection + ", " + siteType + ", 'https://x.sharepoint.com/sites/" + title + "', " + spAccountId + ", 'STS#3', 'Team site', '" + title + "') RETURNING SITE_ID");
        // The rows were written behind the program's back, so the managers re-read all sites and
        // collections.
        SiteManager.registerAllSites();
        SiteManager.registerAllSiteCollections();
        return siteId;
    }

    /** A SharePoint subsite under the parent site, in the parent's site collection: its SITE_ID. */
    public static long subsite(long spAccountId, String title, long parentSiteId) throws Exception {
        // Copies the parent's GUID as PARENT_GUID, and its collection, account and URL plus
        // "/title". Parent ".../sites/P" with title "S" gives ".../sites/P/S". An unknown parent
        // id inserts nothing, and unboxing the null result throws a NullPointerException.
        long siteId = (Long) value("INSERT INTO RMPSPSites (GUID, IS_DELETED, IS_PERMISSION_APPLIED, LANGUAGE, PARENT_GUID, SITE_COLLECTION_ID, SITE_TYPE, SITE_URL, SP_ACCOUNT_ID, TEMPLATE, TEMPLATE_NAME, TITLE)"
                + " SELECT '" + title + "-guid', false, false, 1033, GUID, SITE_COLLECTION_ID, 0, SITE_URL || '/" + title + "', SP_ACCOUNT_ID, 'STS#3', 'Team site', '" + title + "'"
                + " FROM RMPSPSites WHERE SITE_ID = " + parentSiteId + " RETURNING SITE_ID");
        // Collections aren't re-registered, because the subsite reuses the parent's collection.
        SiteManager.registerAllSites();
        return siteId;
    }

    /** A daily backup job of the tenant's sites on the product's Elasticsearch repository, made by SPBackupClient.createSchedule. */
    public static JSONObject backupJob(long spAccountId, String name, long... siteIds) throws Exception {
        JSONArray sites = new JSONArray();
        for (long siteId : siteIds) {
            sites.put(siteId);
        }
        // Daily at 02:30, keeping 5 backups on repository 1. dow and day are sent even though a
        // daily job doesn't use them.
        JSONObject req = new JSONObject().put("scheduleName", name).put("retentionType", 1).put("retentionCount", 5).put("repositoryId", 1)
                .put("accountId", spAccountId).put("siteIds", sites).put("dwm", "Daily").put("dow", "1").put("day", "1").put("hrs", "2").put("mins", "30");
        return new JSONObject(call("SPBackupClient", "createSchedule", req));
    }

    /** Calls a DispatchAction method with the JSON "req" the way the client sends it (URL-encoded inside the form). */
    public static String call(String action, String method, JSONObject req) throws Exception {
        // The JSON is URL-encoded before it becomes the form value; methods that read "req" raw go
        // through callPlain.
        return ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body().trim();
    }

    /**
     * POSTs a file as multipart/form-data, as the browser's upload form does, in a session of its own logged in as the
     * default admin (ProgramUnderTest's session posts forms only).
     */
    public static String upload(String path, String fileField, String fileName, String content) throws Exception {
        String base = ProgramUnderTest.base();
        CookieManager cookies = new CookieManager();
        HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        // This GET opens the session before j_security_check, as container form login expects a
        // prior request.
        client.send(HttpRequest.newBuilder(URI.create(base + "/LoginAction")).GET().build(), HttpResponse.BodyHandlers.ofString());
        String login = "j_username=admin&j_password=admin&domainName=" + URLEncoder.encode(ProgramUnderTest.LOCAL_DOMAIN, StandardCharsets.UTF_8);
        client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(login)).build(), HttpResponse.BodyHandlers.ofString());
        // Stays empty when the login set no csrfCookie, and the upload then sends an empty
        // csrfToken.
        String token = "";
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("csrfCookie")) {
                token = cookie.getValue();
            }
        }
        // nanoTime makes the boundary unlikely to occur in the content, which multipart needs.
        // Content holding it would split the body.
        String boundary = "----sptest" + System.nanoTime();
        // The csrfToken part goes before the file part. Multipart requires the CRLF line ends.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"csrfToken\"\r\n\r\n" + token + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: text/csv\r\n\r\n"
                + content + "\r\n--" + boundary + "--\r\n";
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    /** As call, for the methods that read "req" without URL-decoding it. */
    public static String callPlain(String action, String method, JSONObject req) throws Exception {
        return ProgramUnderTest.admin().post("/" + action + ".do?methodToCall=" + method, "req", req.toString()).body().trim();
    }
}
