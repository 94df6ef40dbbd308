package com.calvodex.rmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.common.Starter;

import java.io.File;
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
import java.util.StringJoiner;

import javax.net.ssl.SSLContext;

import org.apache.catalina.startup.Tomcat;

/**
 * The program as bin/start.sh starts it (Starter, from the product's bin folder), once per test run, on a fresh
 * database; tests reach it over HTTP as a browser does, in a session logged in through /j_security_check.
 */
public final class ProgramUnderTest {

    public static final String LOCAL_DOMAIN = "RecoveryManager Plus Authentication";
    /**
     * The database of this name is dropped at the first start, so it must hold nothing worth
     * keeping.
     */
    private static final String DATABASE = System.getProperty("rmp.test.db", "rmp_test");
    private static String base;
    private static Tomcat tomcat;
    private static Session admin;

    private ProgramUnderTest() {
    }

    /** A browser session: its cookies, and the CSRF token a logged-in POST carries. */
    public static final class Session {
        final CookieManager cookies = new CookieManager();
        final HttpClient client;
        private final String origin;

        public Session() {
            this(null, null);
        }

        /** A session with the program at the origin given (null: its HTTP port), over TLS with the context given. */
        public Session(String origin, SSLContext tls) {
            HttpClient.Builder builder = HttpClient.newBuilder().cookieHandler(cookies);
            // With no TLS context given, the client keeps its default SSL context.
            this.client = (tls == null ? builder : builder.sslContext(tls)).build();
            this.origin = origin;
        }

        private URI uri(String path) {
            // An origin given overrides the shared base, so a session can reach a second program,
            // for example over https.
            return URI.create((origin == null ? base : origin) + path);
        }

        public HttpResponse<String> get(String path) throws Exception {
            return client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofString());
        }

        /** POSTs the name/value pairs as a form, with the CSRF token of the session's cookie. */
        public HttpResponse<String> post(String path, String... nameValues) throws Exception {
            StringJoiner form = new StringJoiner("&");
            // Names and values alternate, so the count must be even; an odd count runs past the
            // end of the array.
            for (int i = 0; i < nameValues.length; i += 2) {
                form.add(encode(nameValues[i]) + "=" + encode(nameValues[i + 1]));
            }
            // The token is added only if the session already holds a csrfCookie. That is why
            // logins GET a page before they POST.
            for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                if (cookie.getName().equals("csrfCookie")) {
                    form.add("csrfToken=" + encode(cookie.getValue()));
                }
            }
            HttpRequest request = HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }

        private static String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }

    /** Starts the program on the first call, on the database -Drmp.test.db (rmp_test) and port -Dhttp.port. */
    public static synchronized String base() throws Exception {
        // The null base doubles as the "not started" flag. It is set only after Starter.start()
        // returns, so a failed start is tried again on the next call.
        if (base == null) {
            String server = "jdbc:postgresql://localhost:5432/";
            try (Connection connection = DriverManager.getConnection(server + "postgres", "postgres", "")) {
                // FORCE ends open connections to the database, which would otherwise make the drop
                // fail. Each run therefore starts on an empty database.
                connection.createStatement().execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
            }
            // These properties are read when the program starts, so they must be set before
            // Starter.start(). db() also reads db.url.
            System.setProperty("db.url", server + DATABASE);
            // ".." is resolved against the working directory. The tests must run one level below
            // the product's home, as the program does from its bin folder.
            System.setProperty("server.home", new File("..").getCanonicalPath());
            tomcat = Starter.start();
            // The port is read back from the connector rather than assumed.
            base = "http://localhost:" + tomcat.getConnector().getLocalPort();
        }
        return base;
    }

    /** The program's running web server, started on the first call. */
    public static Tomcat tomcat() throws Exception {
        base();
        return tomcat;
    }

    /** A new session logged in with the given local user's password. */
    public static Session login(String user, String password) throws Exception {
        base();
        Session session = new Session();
        // The GET gives the session the cookies, including csrfCookie, that the login POST must
        // carry.
        session.get("/LoginAction");
        HttpResponse<String> response = session.post("/j_security_check", "j_username", user, "j_password", password, "domainName", LOCAL_DOMAIN);
        assertEquals(200, response.statusCode(), response.body());
        return session;
    }

    /** The default admin's session, shared by the tests. */
    public static synchronized Session admin() throws Exception {
        // There is one admin session per run, shared by every test class. Whatever a test does to
        // it, the others see.
        if (admin == null) {
            admin = login("admin", "admin");
        }
        return admin;
    }

    /** A connection to the program's database, for what a test puts in place or reads back directly. */
    public static Connection db() throws Exception {
        base();
        // Each call opens a new connection, which the caller closes.
        return DriverManager.getConnection(System.getProperty("db.url"), "postgres", "");
    }

    /** The first column of the first row of a query with the given parameters, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        try (Connection connection = db(); PreparedStatement statement = prepare(connection, sql, params);
                ResultSet result = statement.executeQuery()) {
            // If there is no row, the result is null, the same as a row whose value is SQL NULL.
            return result.next() ? result.getObject(1) : null;
        }
    }

    /** Runs an INSERT, UPDATE or DELETE with the given parameters; the count of rows it changed. */
    public static int update(String sql, Object... params) throws Exception {
        try (Connection connection = db(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
