/*
 * Gives the PostgreSQL forms of the bulk-load steps. loadDataQuery streams a dump file into a
 * table through the driver's COPY API, and dumpData runs an external command. The other methods
 * give the delimiter, escaping, booleans and hex prefix that dump rows must use so COPY's text
 * format reads them back. Failures are logged and reported as false, not thrown.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.List;

import org.postgresql.PGConnection;

/**
 * The generator of the standard (PostgreSQL) forms; a server with other forms overrides them.
 */
public abstract class AbstractBaseQueryGenerator implements QueryGenerator {

    /**
     * Loads the file with COPY ... FROM STDIN, in the text format: fields split by
     * fieldTerminator, one row a line.
     */
    @Override
    public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar) {
        Connection connection = null;
        // The terminator sits inside an E'' string literal, so its backslashes and quotes are
        // escaped and a tab becomes \t; the default tab delimiter gives DELIMITER E'\t'. A null or
        // empty columnOrder loads every column in table order.
        String copy = "COPY " + targetTableName + (columnOrder == null || columnOrder.isEmpty() ? "" : " (" + columnOrder + ")")
                + " FROM STDIN WITH (FORMAT text, DELIMITER E'" + fieldTerminator.replace("\\", "\\\\").replace("'", "\\'").replace("\t", "\\t") + "')";
        // The file is decoded with getFileEncoding, so a subclass that changes the encoding also
        // changes how the file is read.
        try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath)), Charset.forName(getFileEncoding())))) {
            connection = RelationalAPI.getInstance().getConnection();
            // copyIn needs the driver's PGConnection, so the connection is unwrapped; a connection
            // of another driver makes unwrap throw and the load returns false.
            connection.unwrap(PGConnection.class).getCopyAPI().copyIn(copy, reader);
            return true;
        } catch (Exception e) {
            LogWriter.general.severe("Loading " + filePath + " into " + targetTableName + " failed: " + e);
        } finally {
            DBUtil.closeConnection(connection);
        }
        return false;
    }

    @Override
    public Boolean dumpData(String command) {
        try {
            // The command is split on single spaces, so an argument containing a space is split
            // too. Stderr is merged into stdout so the loop below drains both and the process
            // cannot stall on a full error pipe.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            try (BufferedReader inReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = inReader.readLine()) != null) {
                    LogWriter.general.info(line);
                }
            }
            // Success means exit code 0, read only after all output has been drained.
            return process.waitFor() == 0;
        } catch (Exception e) {
            LogWriter.general.severe("Error while executing the command to import a file into the database: " + e);
        }
        return false;
    }

    @Override
    public String getFieldDelimiter() {
        return "\t";
    }

    @Override
    public String getHexPrepender() {
        // The Java literal is two backslashes and x; COPY's text format turns the doubled
        // backslash into one, giving \x, the bytea hex prefix.
        return "\\\\x";
    }

    @Override
    public String getFileEncoding() {
        return "UTF-8";
    }

    /**
     * Escapes what the COPY text format reads as special: backslash, tab, newline, carriage return.
     */
    @Override
    public String escapeImportString(String importString) {
        if (importString == null) {
            // \N is the COPY text format's marker for SQL NULL.
            return "\\N";
        }
        // Backslash must be replaced first, or it would double the backslashes the later
        // replacements add. Example: a, tab, b becomes a, backslash, t, b.
        return importString.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public String getBooleanValue(Boolean value) {
        // A null value throws on unboxing.
        return value ? "t" : "f";
    }

    /**
     * UPDATE target SET c = temp.c, ... FROM temp WHERE primaryColCondition [AND condition].
     */
    @Override
    public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColCondition, String condition) {
        // Without columns or a key condition no statement can be built, so null is returned.
        if (columns == null || columns.isEmpty() || primaryColCondition == null || primaryColCondition.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(targetTableName).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i)).append(" = ").append(tempTableName).append('.').append(columns.get(i));
        }
        sql.append(" FROM ").append(tempTableName).append(" WHERE ").append(primaryColCondition);
        if (condition != null && !condition.isEmpty()) {
            // The extra condition is parenthesised so an OR inside it cannot escape the AND.
            // Example: columns [A, B], target T, temp X and key T.ID = X.ID give UPDATE T SET A =
            // X.A, B = X.B FROM X WHERE T.ID = X.ID.
            sql.append(" AND (").append(condition).append(')');
        }
        return sql.toString();
    }
}
