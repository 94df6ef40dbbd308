package com.calvodex.rmp.db.dbmanager.dbchange;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.patch.MigrationConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers of the change-database tool, which runs on its own, before and without the product's
 * persistence layer: it reads the current database from database_params.conf through JDBC.
 */
public class ChangeDBUtil {

    /**
     * Fixed when the class loads, so server.home must be set before its first use.
     */
    private static final String LOG_FILE = System.getProperty("server.home") + File.separator + "logs" + File.separator + "changedb.txt"; //No I18N

    /**
     * True while a data migration of the product's upgrade is still pending (its RMPDataMigrationInfo
     * row of the data migration type is at Start); the database must not be changed then. False
     * when the database cannot be read.
     */
    public static boolean hasPPMDataMigration() {
        String query = "SELECT COUNT(*) FROM RMPDataMigrationInfo WHERE OPERATION_TYPE = ? AND OPERATION_STATUS = ?"; //No I18N
        try {
            String url = ChangeDBServer.getPropertyValue("url"); //No I18N
            // With Windows authentication the URL alone is used; otherwise the conf's username and
            // password.
            try (Connection conn = ChangeDBServer.isWinAuthType() ? DriverManager.getConnection(url)
                    : DriverManager.getConnection(url, ChangeDBServer.getPropertyValue("username"), ChangeDBServer.getPropertyValue("password")); //No I18N
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setLong(1, MigrationConstants.DataMigration.value);
                stmt.setInt(2, MigrationConstants.Start.id);
                try (ResultSet rs = stmt.executeQuery()) {
                    // COUNT gives one row; any pending row makes this true.
                    return rs.next() && rs.getLong(1) > 0;
                }
            }
        } catch (Exception e) {
            logger("Could not read the data migration status: " + e.getMessage());
        }
        return false;
    }

    /**
     * Writes the message with the time to the tool's log file, and to the product's general log.
     */
    public static synchronized void logger(String message) {
        // Local time; the file line has the time, the general log only the message.
        String line = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + message; //No I18N
        LogWriter.general.info(message);
        File logFile = new File(LOG_FILE);
        logFile.getParentFile().mkdirs();
        // Append mode: each call adds one line. The method is synchronized so lines from several
        // threads do not interleave.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println(line);
        } catch (Exception e) {
            LogWriter.general.warning("Could not write " + logFile + ": " + LogWriter.getStackTrace(e));
        }
    }
}
