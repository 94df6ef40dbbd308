/*
 * Standalone entry point that deletes the ServerStatus row with SERVERID 1 over plain JDBC, using
 * settings read from conf/database_params.conf under server.home. When the configured driver is
 * PostgreSQL, main first starts the bundled server with pg_ctl, and the finally block of
 * connectAndExecuteDBQuery stops it again. Most errors are printed as stack traces and not
 * rethrown.
 */
package com.calvodex.rmp.es;

import com.adventnet.mfw.ConsoleOut;
import com.zoho.mickey.crypto.DefaultDBPasswordProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ESRestorePreLaunch {

    /**
     * Taken from the server.home system property. Every path here, and the working directory of
     * pg_ctl, is built from it.
     */
    static String rmpRootDir = System.getProperty("server.home");

    /**
     * A missing or unreadable file only prints a stack trace and yields empty Properties.
     */
    private static Properties readDatabaseParamsFile() {
        Properties databaseConf = new Properties();
        try {
            databaseConf.load(new InputStreamReader(new FileInputStream(rmpRootDir + File.separator + "conf" + File.separator + "database_params.conf")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return databaseConf;
    }

    private static void connectAndExecuteDBQuery(Properties databaseConf) throws Exception {
        Connection connection = null;
        Statement statement = null;
        String driverName = databaseConf.getProperty("drivername");
        try {
            DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
            // Loading the driver class by name registers it with DriverManager before the
            // connection is requested.
            Class.forName(driverName);
            String dbURL = databaseConf.getProperty("url");
            Properties parameters = new Properties();
            parameters.put("user", databaseConf.getProperty("username"));
            // The password comes from the provider, which is handed the whole configuration.
            parameters.put("password", dbPasswordProvider.getPassword(databaseConf));
            connection = DriverManager.getConnection(dbURL, parameters);
            if (connection != null) {
                ConsoleOut.println("Connected to database");
            }
            statement = connection.createStatement();
            // remove the ServerStatus entry of server 1
            String sql = "Delete from ServerStatus where SERVERID=1";
            statement.execute(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
                if (statement != null) {
                    statement.close();
                }
                // This runs in finally, so the PostgreSQL instance started by main is stopped even
                // when connecting or the delete fails.
                if (driverName.equals("org.postgresql.Driver")) {
                    startOrStopLocalPgsql(false);
                }
            } catch (SQLException | IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void startOrStopLocalPgsql(boolean startPgsql) throws IOException {

        String dbHome = rmpRootDir + File.separator + "pgsql";
        // This relative Windows path resolves only because the process directory is set to
        // rmpRootDir below.
        String pgCtl = ".\\pgsql\\bin\\pg_ctl.exe";
        String quote = "\"";
        // -o passes -F, which turns off fsync, and -p 33310 to the postgres server. -D names the
        // data directory, which is quoted in case its path contains spaces.
        String pgsqlStartCommand = pgCtl + " -o \"-F -p 33310\" start -D " + quote + dbHome + File.separator + "data" + quote;
        String pgsqlStopCommand = pgCtl + " -o \"-F -p 33310\" stop -D " + quote + dbHome + File.separator + "data" + quote;

        String line;
        ConsoleOut.println(pgsqlStartCommand);
        ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", startPgsql ? pgsqlStartCommand : pgsqlStopCommand);
        builder.directory(new File(rmpRootDir));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reads the merged output until the stream ends or pg_ctl prints server started. A start
        // call therefore returns once the server is up instead of waiting for the stream to close.
        while ((line = bufferedReader.readLine()) != null) {
            ConsoleOut.println(line);
            if (line.equalsIgnoreCase("server started")) {
                break;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties databaseConfig = readDatabaseParamsFile();
        String driverName = databaseConfig.getProperty("drivername");
        if (driverName.equals("org.postgresql.Driver")) {
            startOrStopLocalPgsql(true);
        }
        connectAndExecuteDBQuery(databaseConfig);
    }
}
