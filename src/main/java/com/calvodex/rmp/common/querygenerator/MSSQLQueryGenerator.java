/*
 * Builds and runs bulk-import commands for a SQL Server database using the bcp command-line tool.
 * The constructor reads the default database properties once and fills in the server, port,
 * database name and credentials. loadDataQuery turns those fields, a table and a data file into a
 * command line and hands it to dumpData. dumpData runs the process, appends its output to a log
 * and reports success by exit status. The other overrides tell callers how to format the data
 * file: the field delimiter, UTF-16LE encoding, booleans as 1 or 0, and strings passed through
 * unchanged.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class MSSQLQueryGenerator extends AbstractBaseQueryGenerator{

    private String dbName = null, instanceName = null, dbPort = null, dbServer = null;
    private String userName = null, password = null;
    /**
     * This terminator is used both by the -t switch of the import command and by
     * getFieldDelimiter, so files written with it match what the loader expects.
     */
    private String delimiter = "|**|";
    /**
     * This value is appended to the error-file name; at 0 the file is datainerr0.txt under
     * ../logs.
     */
    private int count = 0;

    public MSSQLQueryGenerator() {
        init();
    }

    /**
     * Parses the JDBC url, with its spaces removed, first as a URI, and falls back to string
     * slicing if that gives no host or no port. Example of the fallback: a url whose text after
     * "://" is "host:1433;databaseName=db;x=y" gives dbName "db", dbPort "1433" and dbServer
     * "host".
     */
    private void init() {
        Properties dbProp = PersistenceInitializer.getDefaultDBProps();
        String cougarDbUrl = dbProp.getProperty("url");
        cougarDbUrl = cougarDbUrl.replaceAll(" ","");
        try {
            // The first ten characters are dropped before parsing; the URI path then supplies the
            // database name without its leading slash.
            URI uri = new URI(cougarDbUrl.substring(10));
            if(uri.getHost() != null && uri.getPort()!=-1){
                this.dbServer = uri.getHost();
                this.dbPort = Integer.toString(uri.getPort());
                this.dbName = uri.getPath().substring(1);
                if(dbName.contains(";")) {
                    this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
                }
            }else{
                // Thrown on purpose so that the manual parsing in the catch block handles urls
                // without a host or an explicit port.
                throw new Exception("URI parsing fails.going to parse manually");
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbServer = cougarDbUrl.substring(cougarDbUrl.indexOf("://")+3);
            dbName = dbServer.substring((dbServer.indexOf("databaseName=") + ("databaseName=".length())));
            if(dbName.contains(";")) {
                dbName = dbName.substring(0, dbName.indexOf(";"));
            }
            // Without a colon no port is set, and the server is everything before the first
            // semicolon.
            if(dbServer.indexOf(":") != -1){
                this.dbPort = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf(";"));
                dbServer = dbServer.substring(0, dbServer.indexOf(":"));
            }else{
                this.dbServer = dbServer.substring(0, dbServer.indexOf(";"));
            }
        }
        userName = dbProp.getProperty("username");
        password = dbProp.getProperty("password");
    }

    @Override
    public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar) {
        String command = null;
        try {
            command = "cmd /c bcp.exe " + dbName + ".dbo." + targetTableName + " in \"" + filePath + "\" -S " + dbServer;
            // A port takes precedence over a named instance, giving either server,port or
            // server\instance after -S.
            if(this.dbPort != null && !this.dbPort.equals("")) {
                command += "," + dbPort;
            } else if(this.instanceName != null && !this.instanceName.equals("")) {
                command += "\\" + instanceName;
            }
            command += " -t \"" + delimiter + "\" -e .." + File.separator + "logs" + File.separator + "datainerr" + count + ".txt -w";
            // With no configured user the -T switch replaces the -U/-P credentials; -k is added in
            // both cases.
            if (this.userName == null) {
                command += " -T -k";
            }else{
                command += " -U " + this.userName + " -P \"" + this.password + "\" -k";
            }
            // Returns true only when the process was started, its output read and bcp exited with
            // status 0.
            return dumpData(command);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Appends a timestamped copy of the command to server.home/logs/dbDump.log, cut before the
     * first "-P" so the password and everything after it stay out of the log. It then runs the
     * command and copies its standard output into the same log. All of stdout is read before
     * waitFor, so the child cannot stall on a full output pipe. Any exception is logged and yields
     * false, and the reader and log stream are closed on every path.
     */
    @Override
    public Boolean dumpData(String command) {
        FileOutputStream fos = null;
        BufferedReader inReader = null;
        Process process = null;
        try {
            fos = new FileOutputStream(System.getProperty("server.home") + File.separator + "logs" + File.separator + "dbDump.log",true);
            int ch;
            String printCommand =command;
            if(printCommand.indexOf("-P")!=-1){
                printCommand = printCommand.substring(0,printCommand.indexOf("-P"));
            }
            // Serialises runs on the same instance so their log lines and process output do not
            // interleave in the shared log file.
            synchronized (this) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                fos.write((formatter.format(date)+ " Dumping to table - " + printCommand).getBytes());
                process = Runtime.getRuntime().exec(command);
                inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((ch = inReader.read()) != -1) {
                    fos.write(ch);
                }
            }
            return process.waitFor() == 0;
        } catch (Exception ex) {
            LogWriter.general.severe("\nError while executing query to import sql file into database");
            ex.printStackTrace();
        }finally {
            if(inReader != null){
                try {
                    inReader.close();
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
            if(fos != null){
                try {
                    fos.close();
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public String getFieldDelimiter() {
        return delimiter;
    }

    @Override
    public String getHexPrepender() {
        return "";
    }

    @Override
    public String getFileEncoding() {
        // Data files prepared for this loader are expected in UTF-16LE.
        return "UTF-16LE";
    }


    @Override
    public String escapeImportString( String importString ){
        // Strings are returned unchanged; this loader applies no escaping.
        return importString;
    }

    @Override
    public String getBooleanValue( Boolean value ){
        // true gives "1" and false gives "0"; a null argument throws NullPointerException when it
        // is unboxed.
        return value ?"1":"0";
    }
}
