/*
 * Manages switching the application's database between SQL Server, MySQL and PostgreSQL. A lazily
 * created singleton reads conf/database_params.conf once, and static getters use those cached
 * values to report the active server and to pull host, port and database name out of the stored
 * URL. Static helpers build a JDBC URL for each server type, probe a server or create a database
 * through DriverManager, and assemble a new parameter set. updateDBConfigFile then rewrites the
 * persistence configuration and database_params.conf. For SQL Server, further helpers check for
 * and run the bcp command-line tool, and every SQL Server URL built here gets the shared static
 * mssqlSSLRequire suffix.
 */
package com.calvodex.rmp.db.dbmanager.dbchange;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {
    /**
     * Loaded once by the constructor; nothing here reloads it, so values written later by
     * updateDBConfigFile are not seen through getPropertyValue while this instance lives.
     */
    private Properties dbProps = new Properties();
    /**
     * Created on first getInstance call and never reset, so the properties file is read at most
     * once per class load.
     */
    private static ChangeDBServer cdbInstance = null;
    /**
     * Appended verbatim to every URL from getMssqlConnectionUrl, after the database and instance
     * parts and before the integrated-security flag; the empty default adds nothing.
     */
    public static String mssqlSSLRequire="";
    /**
     * Written only by getDBDetails, and only when the active and selected server are both mssql
     * and the URL parses as a URI with host and port; otherwise it keeps its previous value.
     */
    public static boolean sslNeeded=false;

    /**
     * The instance is created lazily, and the lock is taken only after the null check.
     */
    public static ChangeDBServer getInstance() {
        if (cdbInstance == null) {
            synchronized (ChangeDBServer.class) {
                cdbInstance = new ChangeDBServer();
            }
        }
        return cdbInstance;
    }

    /**
     * Private so instances come only from getInstance; loading the properties here means any
     * static getter that calls getInstance triggers the file read.
     */
    private ChangeDBServer() {
        loadDBProps();
    }

    /**
     * Connects to the server with no database in the URL (getConnectionURL ends it with "/" or
     * omits it) and returns the message from executeQuery: the success text, or the driver's
     * exception text when the statement fails.
     */
    public static String createDB(String stype, String server, String port, String dbName, boolean isWinAuthType,
                                  String user, String pword, String instanceName) throws Exception {
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType,instanceName);
        // dbName is joined into the SQL text as given, so it must already be a valid identifier
        // for the target server.
        String message = executeQuery(conUrl, user, pword, "create database " + dbName, isWinAuthType);
        return message;
    }

    /**
     * Maps the cached driver class name to a server tag: the MySQL driver gives "mysql", the
     * PostgreSQL driver gives "postgres", and any other name gives "mssql".
     */
    public static String getActiveDB() throws Exception {
        String dbName = "mssql"; //No I18N
        String driverName = ChangeDBServer.getPropertyValue("drivername"); //No I18N
        // A missing drivername key makes driverName null, so this equals call throws
        // NullPointerException.
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            dbName = "mysql";
        } else if (driverName.equals("org.postgresql.Driver")) {
            dbName = "postgres";
        }
        return dbName;
    }


    /**
     * Returns null when the key is absent or when the file could not be loaded.
     */
    public static String getPropertyValue(String key) throws Exception {
        return getInstance().dbProps.getProperty(key);
    }

    /**
     * Reads server.home/conf/database_params.conf. A missing or unreadable file is only printed,
     * which leaves dbProps empty and makes later lookups return null.
     */
    private void loadDBProps() {
        FileInputStream fis = null;
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf"; //No I18N
        try {
            fis = new java.io.FileInputStream(new java.io.File(dbfile));
            dbProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Windows authentication is inferred from the absence of a username key, not from any explicit
     * flag in the file.
     */
    public static boolean isWinAuthType() throws Exception {
        String userName = ChangeDBServer.getPropertyValue("username");
        if (userName == null) {
            return true;
        }
        return false;
    }


    /**
     * Returns HOST, PORT, DATABASE, USERNAME and INSTANCENAME in insertion order. INSTANCENAME is
     * always empty. When selectedServer differs from the active server, neither branch runs and
     * the defaults stand: host "localhost", empty port and database.
     */
    public static HashMap getDBDetails(String selectedServer) throws Exception {
        HashMap hash = new LinkedHashMap();
        String activeDB = ChangeDBServer.getActiveDB();
        String connectionURL = ChangeDBServer.getPropertyValue("url"); //No I18N
        String userName = ChangeDBServer.getPropertyValue("username"); //No I18N
        String dbName = "";
        String dbServer = "localhost"; //No I18N
        String port = "";
        String instanceName = "";

        try {
            if (("mysql".equals(activeDB) && selectedServer.equals("mysql")) || (("postgres".equals(activeDB)) && (selectedServer.equals("postgres")))) {
                // The query string, such as "?useUnicode=true...", is not part of getPath, so it
                // does not reach dbName here.
                URI uri = new URI(connectionURL.substring(5));
                // A URI that parses but has no host or port is sent to the manual parser in the
                // catch block by throwing on purpose.
                if (uri.getHost() == null || uri.getPort() == -1) {
                    throw new Exception("URI parsing fails.going to parse manually");
                }
                dbServer = uri.getHost();
                port = Integer.toString(uri.getPort());
                dbName = uri.getPath().substring(1);
            } else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {
                URI uri = new URI(connectionURL.substring(10));

                if (uri.getHost() == null || uri.getPort() == -1) {
                    throw new Exception("URI parsing fails.going to parse manually");
                }
                dbServer = uri.getHost();
                port = Integer.toString(uri.getPort());
                dbName = uri.getPath().substring(1);
                // SQL Server URLs carry extra ";name=value" settings after the database, so
                // "db;instance=x" is cut to "db".
                if (dbName.contains(";")) {
                    dbName = dbName.substring(0, dbName.indexOf(";"));
                }
                // Only this successful SQL Server parse updates the shared sslNeeded flag.
                sslNeeded = ChangeDBServer.isSSLNeeded(connectionURL);
            }
        } catch (Exception e) {
            // Manual fallback for URLs the URI parser rejects. Everything after "://" is split at
            // the first "/" and ":", so "h:1433/db" gives host "h", port "1433" and database "db".
            // The text after "://" must contain a "/", or substring throws out of this method.
            e.printStackTrace();
            dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);
            dbName = dbServer.substring(dbServer.indexOf("/") + 1);
            // The ";" trim applies only for SQL Server here; MySQL and PostgreSQL database names
            // are taken up to the end of the URL.
            if (dbName.contains(";") && "mssql".equals(activeDB)) {
                dbName = dbName.substring(0, dbName.indexOf(";"));
            }
            // Without a colon the port stays empty and the host runs up to the first "/".
            if (dbServer.indexOf(":") != -1) {
                port = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf("/")); //No I18N
                dbServer = dbServer.substring(0, dbServer.indexOf(":")); //No I18N
            } else {
                dbServer = dbServer.substring(0, dbServer.indexOf("/")); //No I18N
            }
        }

        hash.put("HOST", dbServer); //No I18N
        hash.put("PORT", port); //No I18N
        hash.put("DATABASE", dbName); //No I18N
        hash.put("USERNAME", userName); //No I18N
        hash.put("INSTANCENAME", instanceName); //No I18N

        return hash;
    }

    /**
     * Splits on ";" and looks only at the second segment. "...;ssl=require" gives true, while
     * "...;instance=x;ssl=require" gives false. A URL with no ";" makes index 1 fail, which is
     * caught and gives false.
     */
    public static boolean isSSLNeeded(String connectionURL){
        boolean isSslNeeded=false;
        try {
            String[] splitURL=connectionURL.split(";"); //No I18n
            if(splitURL[1].equalsIgnoreCase("ssl=require")) //No I18n
            {
                isSslNeeded=true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return isSslNeeded;
    }


    /**
     * Builds a server-level URL without a database name. Types other than the three known ones
     * return an empty string.
     */
    public static String getConnectionURL(String stype, String server, String port, boolean isWinAuthType, String instanceName) throws Exception {
        String dbUrl = "";

        if ("mssql".equals(stype)) {
            HashMap<String, Object> dbSettings= new HashMap<String, Object>();
            dbSettings.put("serverName", server);
            dbSettings.put("port", port);
            dbSettings.put("instanceName", instanceName);
            dbSettings.put("isWinAuth", isWinAuthType);
            dbUrl = getMssqlConnectionUrl(dbSettings);
            // Only the SQL Server branch loads a driver class here, and it always loads the
            // Microsoft driver, even when getMssqlConnectionUrl builds a jTDS URL. A missing class
            // throws out of this method.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

        } else if ("mysql".equals(stype)) {
            // The trailing "/" with no database name connects to the server itself, which createDB
            // relies on to run "create database".
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/"; //No I18N
        } else if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/"; //No I18N
        }
        return dbUrl;
    }



    /**
     * Runs one update statement and reports the outcome as text instead of throwing for connection
     * or SQL errors. Callers compare against the success message or show the returned exception
     * message, which may be null.
     */
    public static String executeQuery(String conUrl, String user, String pword, String query, Boolean isWinAuthType) throws Exception {
        String message = "Successfully Executed !!!";
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;

        try {
            // With Windows authentication, no credentials are passed; the URL itself must carry
            // the integrated-security setting added by getMssqlConnectionUrl.
            if(isWinAuthType){
                conn = DriverManager.getConnection(conUrl);
            }else {
                conn = DriverManager.getConnection(conUrl, user, pword);
            }

            stmt = conn.createStatement();
            stmt.executeUpdate(query);

        } catch (Exception e) {
            // Returning from catch still runs the finally block, so the statement and connection
            // are closed on both paths.
            message = e.getMessage();
            return message;
        } finally {
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return message;
    }

    /**
     * Returns "yes" when a connection opens. Otherwise it returns a message key, an "Unknown Host"
     * text or the raw exception message. Unlike getConnectionURL, this also loads the MySQL driver
     * class, but it loads nothing for PostgreSQL.
     */
    public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String user, String pword, String instanceName) throws Exception {
        String isRunning = "yes";
        String dbUrl = null;

        if ("mssql".equals(stype)) {
            HashMap<String, Object> dbSettings= new HashMap<String, Object>();
            dbSettings.put("serverName", server);
            dbSettings.put("instanceName", instanceName);
            dbSettings.put("port", port);
            dbSettings.put("isWinAuth", isWinAuthType);
            dbUrl = getMssqlConnectionUrl(dbSettings);
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if ("mysql".equals(stype)) {
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/"; //No I18N
            Class.forName("org.gjt.mm.mysql.Driver");
        } else if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/"; //No I18N
        }
        Connection conn = null;
        try {
            if(isWinAuthType){
                conn =DriverManager.getConnection(dbUrl);
            }else {
                conn =DriverManager.getConnection(dbUrl, user, pword);
            }
        } catch (Exception e) {
            // Each test needs the phrase after position 0 of the message. The "refused" test is
            // case-sensitive; the others lower-case the message first.
            if (e.getMessage().indexOf("refused") > 0) {
                if ("mssql".equals(stype)) { //No I18N
                    // Any non-mssql type, PostgreSQL included, gets the MySQL key for a refused
                    // connection.
                    isRunning = "rmp.changedb.alert.mssql_server_not_running_reasons";
                } else {
                    isRunning = "rmp.changedb.alert.mysql_server_not_running_reasons";
                }
            } else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) { //No I18N
                isRunning = "rmp.changedb.alert.access_denied_check_username_password"; //No I18N
            } else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) { //No I18N
                isRunning = "rmp.changedb.alert.invalid_port_number"; //No I18N
            } else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) { //No I18N
                // This case returns readable English text with the server name inside, not a
                // message key like the other cases.
                isRunning = "Unknown Host " + server + " : Please check the server name you have entered"; //No I18N
            } else {
                isRunning = e.getMessage();
            }
        } finally {
            DBUtil.closeConnection(conn);
        }

        return isRunning;
    }

    /**
     * Builds the full database_params.conf property set for the chosen server without touching any
     * file. The server must be "mysql", "mssql" or "postgres"; otherwise url, drivername and the
     * other values stay null, and Properties, a Hashtable, throws NullPointerException on a null
     * value.
     */
    public static Properties getUpdatedDBParams(String server, String host, String port, String dbName, boolean isWinAuthType, String user, String pwd, String instanceName) throws Exception {

        Properties updatedDBConfig = new Properties();
        String connectionUrl = null;
        String driverName = null;
        String userName = user;
        String passWord = pwd;
        String dbAdapter = null;
        String sqlGenerator = null;
        String portNumber = port;

        // SQL Server driver, adapter and exception sorter names come from this defaults file,
        // while MySQL and PostgreSQL use the literal class names below.
        Properties defaultDBProps = FileUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties");

        if ("mysql".equals(server)) {
            connectionUrl = "jdbc:mysql://" + host + ":" + portNumber + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8"; //NO I18N
            driverName = "org.gjt.mm.mysql.Driver"; //No I18N
            dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter"; //No I18N
            sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator"; //No I18N

            // A null or empty password is left out of the set; the username is always set for
            // MySQL and PostgreSQL, so a null user throws here.
            if (null != pwd && !(pwd.equals(""))) {
                updatedDBConfig.setProperty("password", passWord);  //No I18N
            }

            updatedDBConfig.setProperty("username", userName);      //No I18N
        } else if ("mssql".equals(server)) {
            HashMap<String, Object> dbSettings= new HashMap<String, Object>();
            dbSettings.put("serverName", host);
            dbSettings.put("port", port);
            dbSettings.put("databaseName", dbName);
            dbSettings.put("isWinAuth", isWinAuthType);
            // The SQL Server URL uses host, port, database and the auth flag; no instance name is
            // put in the settings map.
            connectionUrl = getMssqlConnectionUrl(dbSettings);


            // For SQL Server, both credentials are optional, so a Windows-authentication set can
            // have neither key, which isWinAuthType then reads as true.
            if (null != userName && !(userName.equals(""))) {
                updatedDBConfig.setProperty("username", userName);      //No I18N
            }

            if (null != passWord && !("".equals(passWord))) {
                updatedDBConfig.setProperty("password", passWord);              //No I18N
            }

            driverName = defaultDBProps.getProperty("mssql_drivername");
            dbAdapter = defaultDBProps.getProperty("mssql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("mssql_sqlgenerator");
            updatedDBConfig.setProperty("exceptionsorterclassname", defaultDBProps.getProperty("mssql_exceptionsorterclassname"));
        } else if ("postgres".equals(server)) {
            connectionUrl = "jdbc:postgresql://" + host + ":" + portNumber + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8"; //NO I18N
            driverName = "org.postgresql.Driver"; //No I18N
            dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter"; //No I18N
            sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator"; //No I18N

            if (null != pwd && !(pwd.equals(""))) {
                updatedDBConfig.setProperty("password", passWord);   //No I18N
            }

            updatedDBConfig.setProperty("username", userName);       //No I18N
            updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter"); //No I18N
        }

        // These pool and isolation settings are the same for all three servers.
        updatedDBConfig.setProperty("minsize", "1");            //No I18N
        updatedDBConfig.setProperty("maxsize", "20");           //No I18N
        updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");     //No I18N
        updatedDBConfig.setProperty("url", connectionUrl);                                      //No I18N
        updatedDBConfig.setProperty("drivername", driverName);                                  //No I18N
        updatedDBConfig.setProperty("dbadapter", dbAdapter);                                    //No I18N
        updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);                              //No I18N


        return updatedDBConfig;
    }

    /**
     * Passing null for updatedDBConfig builds it from the other arguments; a prepared set makes
     * those arguments matter only for the XML update. The XML is rewritten before
     * database_params.conf, so a failure while writing the XML leaves the parameters file
     * untouched.
     */
    public void updateDBConfigFile(String server, String host, String port, String dbName, boolean isWinAuthType, String user, String pwd, Properties updatedDBConfig, String instanceName) throws Exception {
        if (updatedDBConfig == null) {
            updatedDBConfig = ChangeDBServer.getUpdatedDBParams(server, host, port, dbName, isWinAuthType, user, pwd, instanceName);
        }
        // Paths here come from the SERVER_HOME system property, while the rest of this class reads
        // server.home.
        String dbParamsFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";
        String dbPersistenceConfFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
        String dbProductConfFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "product-config.xml";

        updateXMLFile(server, dbPersistenceConfFile, dbProductConfFile);
        // Opening the stream truncates the existing database_params.conf before any line is
        // written.
        OutputStream out = new FileOutputStream(dbParamsFile);
        for (Enumeration e = updatedDBConfig.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Lines come out in Hashtable enumeration order as "key = value" and use the platform
            // default charset, a form that Properties.load in loadDBProps reads back.
            String configLine = key + " = " + updatedDBConfig.getProperty(key) + "\n"; //No I18N
            byte[] buf = configLine.getBytes();
            out.write(buf);
        }
        out.close();
    }

    /**
     * Sets DBName and DSAdapter to the new server tag, and StartDBServer to "false" for mssql and
     * "true" for the others. The productConfigFile argument is not read.
     */
    private void updateXMLFile(String newDBServer, String persistenceConfigFile, String productConfigFile) throws Exception {
        String value = "true"; //No I18N
        if ("mssql".equals(newDBServer)) {
            value = "false";
        }
        // The parser is built on the persistence file just before the static write call below; the
        // new instance is not kept.
        new ConfigurationParser(persistenceConfigFile);
        HashMap<String, String> configurations = new HashMap<String, String>();
        configurations.put("DBName", newDBServer);
        configurations.put("StartDBServer", value);
        configurations.put("DSAdapter", newDBServer);

        // Only the three configuration entries are passed; the three other collections are passed
        // empty.
        ConfigurationParser.writeExtendedPersistenceConfFile(configurations, new HashMap(),new HashMap(), new ArrayList());
    }

    /**
     * DOM version of the same update: it edits the "value" attribute of each configuration element
     * whose "name" is DBName, StartDBServer or DSAdapter in the file at serverdir, then writes the
     * whole document back to that path.
     */
    private void updateXMLFile(String newDBServer, String serverdir) throws Exception {
        String value = "true"; //No I18N
        if ("mssql".equals(newDBServer)) {
            value = "false";
        }
        String separator = File.separator; //No I18N
        String xmlpath = serverdir;
        //DocumentBuilder is for parsing xml file
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off and entity references are not
        // expanded while parsing this file.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //No I18N
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No I18N
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new FileInputStream(xmlpath));
        // Elements with any other name attribute are left unchanged, and elements missing from the
        // file are not added.
        NodeList attributes = doc.getElementsByTagName("configuration"); //No I18N
        for (int i = 0; i < attributes.getLength(); i++) {
            Element ele = (Element) attributes.item(i);
            String attributeName = ele.getAttribute("name");
            if ("DBName".equals(attributeName)) {
                ele.setAttribute("value", newDBServer);
            }
            if ("StartDBServer".equals(attributeName)) {
                ele.setAttribute("value", value);
            }
            if ("DSAdapter".equals(attributeName)) {
                ele.setAttribute("value", newDBServer);
            }
        }
        // save the modification to the document
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //No I18N
        // The output goes back to the input path, so the original file is replaced with the
        // indented serialization.
        StreamResult result = new StreamResult(new File(xmlpath));
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
    }

    /**
     * Returns "BCP OK", or a message key when bcp.exe or bcp.rll is missing from server.home/bin
     * or when bcp prints nothing.
     */
    public static String checkBCPFiles() {
        String bcpError = "BCP OK";
        String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator; //No I18N
        File bcpexe = new File(binDir + "bcp.exe"); //No I18N
        File bcprll = new File(binDir + "bcp.rll"); //No I18N
        // Both files must exist; checking this first avoids starting a process when the copy step
        // has not been done.
        if (!bcpexe.exists() || !bcprll.exists()) {
            bcpError = "rmp.changedb.alert.copy_paste_bcp_files";
            return bcpError;
        }
        BufferedReader bReader = null;
        try {
            // Runs through cmd, so bcp.exe is found through the working directory and PATH, not
            // through binDir. An empty first line of output is taken to mean the native client is
            // missing.
            Process process = Runtime.getRuntime().exec("cmd /c bcp.exe -?"); //No I18N
            bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String bcpOut = bReader.readLine();
            if (bcpOut == null) {
                bcpError = "rmp.changedb.alert.install_sql_native_client";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ChangeDBUtil.logger(ex.getMessage());
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return bcpError;
    }

    /**
     * Runs bcp with the query exported to query.out in the working directory and returns its
     * standard output joined without line breaks; errors are printed and give whatever output was
     * read so far.
     */
    private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String query, String instanceName) {
        ArrayList<String> commandToExecute = new ArrayList<String>();
        String output = "";
        commandToExecute.add("bcp.exe"); //No I18N
        commandToExecute.add(query);
        commandToExecute.add("queryout"); //No I18N
        commandToExecute.add("query.out"); //No I18N
        commandToExecute.add("-S"); //No I18N
        // The target is always given as server\instance, in bcp's named-instance form.
        commandToExecute.add(serverName + "\\" + instanceName);
        commandToExecute.add("-c"); //No I18N
        // -T uses a trusted Windows connection; otherwise -U and -P pass the SQL login.
        if (isWinAuthType) {
            commandToExecute.add("-T"); //No I18N
        } else {
            commandToExecute.add("-U"); //No I18N
            commandToExecute.add(userName);
            commandToExecute.add("-P"); //No I18N
            commandToExecute.add(pwd);
        }
        BufferedReader bReader = null;
        try {
            // The argument array goes to the process without a shell, so each element arrives as
            // one argument even if it contains spaces.
            Process process = Runtime.getRuntime().exec(commandToExecute.toArray(new String[0]));
            bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = bReader.readLine()) != null) {
                output += line;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        return output;
    }

    /**
     * Runs a schema query through bcp only to test connectivity. The text "Named Pipes" in the
     * output gives an instruction message; anything else, including empty output or a failed run,
     * gives "BCP OK".
     */
    public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String instanceName) {
        String query = "select * from INFORMATION_SCHEMA.Tables";
        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, query, instanceName);
        // This instruction is returned as plain English text, not as a message key.
        return ((queryOut.indexOf("Named Pipes") != -1) ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK");
    }

    /**
     * Uses the active server from the cached driver name, which becomes "mssql" for any driver
     * that is not MySQL or PostgreSQL.
     */
    public static HashMap getInbuildDBDetails() throws Exception {
        String activeDBName = ChangeDBServer.getActiveDB();
        return getInbuildDBDetails(activeDBName);
    }

    /**
     * Describes the bundled local database. "mssql" is first replaced by whichever bundled server
     * getDBName finds, and any value other than "mysql" gets the PostgreSQL type and user.
     */
    public static HashMap getInbuildDBDetails(String dbServer) throws Exception {
        HashMap dbDetails = new HashMap();
        // For example, with a server.home/mysql directory present, "mssql" becomes "mysql" and the
        // MySQL entries are used.
        if (dbServer.equalsIgnoreCase("mssql")) dbServer = getDBName();
        if (dbServer.equals("mysql")) {
            dbDetails.put("DB_SERVER_TYPE", "MySQL Server"); //No I18n
            dbDetails.put("USERNAME", "root"); //No I18N
        } else {
            dbDetails.put("DB_SERVER_TYPE", "PostgreSQL Server"); //No I18n
            dbDetails.put("USERNAME", "postgres"); //No I18N
        }
        dbDetails.put("DB_SERVER_NAME", dbServer); //No I18N
        dbDetails.put("DB_NAME", "rmp"); //No I18N
        dbDetails.put("HOST_NAME", "localhost"); //No I18N
        // The same fixed port is reported for both bundled servers, boxed as a Long rather than a
        // String.
        dbDetails.put("PORT", new Long(33310));
        ChangeDBUtil.logger(dbDetails.toString());
        return dbDetails;
    }

    /**
     * The presence of the server.home/mysql directory alone selects "mysql"; the directory's
     * contents are not checked.
     */
    private static String getDBName() {
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home") + File.separator + "mysql"; //No I18N
        File file = new File(dbHome);
        if (file.exists())
            dbName = "mysql";
        return dbName;
    }

    /**
     * Opens a connection to the migration destination and a statement on it, and closes both in
     * finally; any failure is printed and not passed on.
     */
    public void postMigrationTasks() {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DBMigrationUtil.getDestConnection();
            statement = connection.createStatement();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeStmtAndConnection(statement, connection);
        }
    }

    /**
     * Builds a SQL Server URL from the map keys serverName, port, instanceName, databaseName and
     * isWinAuth. isWinAuth must be present, because unboxing a null Boolean throws. The defaults
     * file is read on each call.
     */
    public static String getMssqlConnectionUrl(HashMap settings)
    {
        String serverName = (String) settings.get("serverName"); //No I18N
        String port = (String) settings.get("port"); //No I18N
        String instanceName = (String) settings.get("instanceName"); //No I18N
        String databaseName = (String) settings.get("databaseName"); //No I18N
        boolean isWinAuth = (Boolean) settings.get("isWinAuth"); //No I18N
        Properties defaultDBProps = FileUtil.getProperties(System.getProperty("server.home") + "/conf/DefaultDBProps.properties");
        // Any driver name other than the Microsoft class selects the jTDS URL form; a missing
        // mssql_drivername entry throws NullPointerException.
        boolean isSqlDriver = defaultDBProps.getProperty("mssql_drivername").equals("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        String url = isSqlDriver ? "jdbc:sqlserver://" : "jdbc:jtds:sqlserver://";
        url += serverName;
        // StrUtil.hasLength decides whether each optional part is appended, so an empty port
        // leaves only the server name.
        url += StrUtil.hasLength(port) ? (":" + port) : "";

        if(isSqlDriver)
        {
            url += StrUtil.hasLength(databaseName) ?";databaseName="+databaseName :  "";
            url += StrUtil.hasLength(instanceName) ?";instanceName=" + instanceName : "";
        }
        else
        {
            url += StrUtil.hasLength(databaseName) ?"/"+databaseName :  "";
            url += StrUtil.hasLength(instanceName) ?";instance=" + instanceName : "";
        }
        url+=mssqlSSLRequire;

        // The integrated-security flag comes after the shared suffix, for example
        // ";integratedSecurity=true" for the Microsoft driver or ";IntegratedSecurity=SSPI" for
        // jTDS.
        if (isWinAuth) {
            url += (isSqlDriver ? ";integratedSecurity=true" : ";IntegratedSecurity=SSPI");
        }
        return url;
    }
}
