/*
 * Runs a Swing wizard for moving the application's database to another server. The user picks a
 * server type, fills in host, port, database and credentials, then either tests or saves.
 * initComponents lays the form out with fixed bounds, and the type combo's listener re-lays it
 * through callMSSQLUI or callMYSQLUI, which prefill stored details. For SQL Server, leaving the
 * host field asks that host over UDP for its instances, each kept as a host;instance;port string
 * that feeds the address, port and instance name. Saving validates, checks the server answers,
 * creates the database, may migrate tables, rewrites the config and exits the JVM.
 */
package com.calvodex.rmp.db.dbmanager.dbchange;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.rmp.common.i18n.CdbBundle;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ChangeDBServerGUI extends javax.swing.JFrame {

    /**
     * Title for warning and error dialogs. doSaveDBOperation reassigns it to the createDB result,
     * so dialogs opened after a save attempt carry that text as their title.
     */
    private static String alertTitle = "Change DataBase";
    /**
     * Details from ChangeDBServer.getInbuildDBDetails. They supply the first combo entry, the
     * DB_SERVER_NAME code used when a non-SQL Server type is tested or saved, and the prefill for
     * the MySQL/PostgreSQL form.
     */
    private HashMap dbDetMap = null;

    /**
     * Static so main can load it before any frame exists; the constructor loads it again for the
     * default locale.
     */
    private static CdbBundle rBundle = null;
    /**
     * Cleared by main when the first argument is "false". When false, saving skips table migration
     * and postMigrationTasks but still rewrites the config files.
     */
    private static boolean migrateData = true;

    public ChangeDBServerGUI() throws Exception {
        // Loaded before initComponents because the combo model and the prefill in the layout
        // methods read this map.
        dbDetMap = ChangeDBServer.getInbuildDBDetails();
        rBundle = ResourceBundleMgr.getInstance().getCdbBundle(Locale.getDefault());
        initComponents();
    }

    private javax.swing.JComboBox serverType;
    private javax.swing.JComboBox sqlinstance;
    private javax.swing.JLabel sqlinstancelabel;
    private javax.swing.JLabel serverTypeLabel;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel authtypelabel;
    private javax.swing.JLabel dblabel;
    private javax.swing.JLabel portlabel;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel pwdlabel;
    private javax.swing.JPasswordField password;
    private javax.swing.JTextField serverAddress;
    private javax.swing.JTextField database;
    private javax.swing.JRadioButton winauthtype;
    private javax.swing.JRadioButton sqlauthtype;
    private javax.swing.JLabel sslconnection;
    private javax.swing.JRadioButton sslRequireYesButton;
    private javax.swing.JRadioButton sslRequireNoButton;
    private javax.swing.ButtonGroup sslRequireBtGroup;
    private javax.swing.JLabel migrateLabel;
    private javax.swing.JTextField userName;
    private javax.swing.JTextField port;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton testButton;
    private javax.swing.JButton saveButton;

    /**
     * Carries only the titled border; it is added after every field, with bounds 0,0,360,300.
     */
    private javax.swing.JPanel jPanel1 = new javax.swing.JPanel();

    private void initComponents() {
        serverTypeLabel = new javax.swing.JLabel();
        serverType = new javax.swing.JComboBox();
        sqlinstance = new javax.swing.JComboBox();
        sqlinstancelabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        serverAddress = new javax.swing.JTextField();
        port = new javax.swing.JTextField();
        authtypelabel = new javax.swing.JLabel();
        dblabel = new javax.swing.JLabel();
        portlabel = new javax.swing.JLabel();
        winauthtype = new javax.swing.JRadioButton();
        sqlauthtype = new javax.swing.JRadioButton();
        sslconnection = new javax.swing.JLabel();
        sslRequireYesButton = new javax.swing.JRadioButton();
        sslRequireNoButton = new javax.swing.JRadioButton();
        sslRequireBtGroup = new javax.swing.ButtonGroup();
        migrateLabel = new javax.swing.JLabel();
        database = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userName = new javax.swing.JTextField();
        pwdlabel = new javax.swing.JLabel();
        password = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();

        // Closing the window ends the JVM, as do the cancel button and every completed save path.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setBorder(BorderFactory.createTitledBorder(rBundle.getString("rmp.changedb.text.database_setup_wizard")));

        serverTypeLabel.setText(rBundle.getString("rmp.changedb.text.server_type"));
        add(serverTypeLabel);
        serverTypeLabel.setBounds(40, 70, 100, 20);

        // The first entry is the current server type from the details map and the second is always
        // SQL Server, so the combo holds exactly two entries; if the map's type is also SQL Server
        // it appears twice.
        ArrayList serverTypeList = new ArrayList();
        serverTypeList.add(dbDetMap.get("DB_SERVER_TYPE"));

        serverTypeList.add("MSSQL Server");
        int size = serverTypeList.size();
        String[] serverTypeArr = new String[size];
        for (int i = 0; i < size; i++) {
            serverTypeArr[i] = (String) serverTypeList.get(i);
        }

        serverType.setModel(new javax.swing.DefaultComboBoxModel(serverTypeArr));
        add(serverType);
        serverType.setBounds(180, 70, 180, 24);

        // This listener is registered before the initial selection further down. setSelectedItem
        // notifies ActionListeners, so the matching layout method already runs during
        // construction.
        serverType.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String stype = serverType.getSelectedItem().toString();
                try {
                    // Every switch first clears the connection fields so values typed for one
                    // server type are not carried to another; the layout methods then prefill
                    // them.
                    serverAddress.setText("");
                    port.setText("");
                    database.setText("");
                    userName.setText("");
                    password.setText("");
                    if ("MSSQL Server".equals(stype)) {
                        // checkBCPFiles returns "BCP OK" or a bundle key. Any other result is
                        // shown and the JVM exits, after first opening the SQL Server help page
                        // when the key contains install_sql_native_client.
                        String alertMsg = ChangeDBServer.checkBCPFiles();
                        if (!"BCP OK".equals(alertMsg)) {
                            ChangeDBUtil.logger(alertMsg);
                            JOptionPane.showMessageDialog(null, rBundle.getString(alertMsg), alertTitle, JOptionPane.WARNING_MESSAGE);
                            if (alertMsg.indexOf("install_sql_native_client") != -1) {
                                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler https://help.vendor.example/database/change-to-mssql.html#Configuring_MS_SQLServer");
                                System.exit(0);
                            }
                            System.exit(0);
                        } else {
                            callMSSQLUI();
                        }
                    } else if (stype.equalsIgnoreCase("Mysql Server") || stype.equalsIgnoreCase("PostgreSQL Server")) {
                        callMYSQLUI();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // If getActiveDB throws, stype keeps the lowercase code "mssql". That value matches none
        // of the display names, so the layout offset below stays 0.
        String stype = "mssql";
        try {
            stype = ChangeDBServer.getActiveDB();
            // Maps the stored database code to the display name used in the combo, and shows the
            // instance picker only for SQL Server. A code other than these three is passed to
            // setSelectedItem unchanged.
            if ("mysql".equals(stype)) {
                stype = "MySQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            } else if ("mssql".equals(stype)) {
                stype = "MSSQL Server";
                sqlinstance.setVisible(true);
                sqlinstancelabel.setVisible(true);
            } else if (stype.equals("postgres")) {
                stype = "PostgreSQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            }
            serverType.setSelectedItem(stype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addressLabel.setText(rBundle.getString("rmp.changedb.text.host_name"));
        add(addressLabel);
        addressLabel.setBounds(40, 120, 110, 15);

        // The selection above may already have prefilled the address, so localhost is used only
        // when that left it empty.
        if (serverAddress.getText().equals("")) {
            serverAddress.setText("localhost");
        }
        add(serverAddress);
        serverAddress.setBounds(180, 120, 180, 19);
        // For SQL Server, each time focus leaves the field the host is asked for its instances,
        // blocking up to the 6-second socket timeout. The combo is then rebuilt, and the address
        // and port are replaced from the entry it selects.
        serverAddress.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                String stype = serverType.getSelectedItem().toString();
                if ("MSSQL Server".equals(stype)) {
                    sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
                    if (sqlinstance.getSelectedItem() != null) {
                        String instance_details = sqlinstance.getSelectedItem().toString();
                        // Entries have the form host;instance;port. For example,
                        // "DBHOST;SQLEXPRESS;1433" gives address DBHOST and port 1433; an entry
                        // without a third field leaves the port as it was.
                        String[] values = instance_details.split(";");
                        serverAddress.setText(values[0]);
                        if (values.length > 2) {
                            port.setText(values[2]);
                        }
                    }
                }
            }
        });

        add(portlabel);
        portlabel.setText(rBundle.getString("rmp.changedb.text.port"));
        portlabel.setBounds(40, 150, 110, 15);

        add(port);
        port.setBounds(180, 150, 180, 19);

        add(sqlinstancelabel);
        sqlinstancelabel.setText(rBundle.getString("rmp.changedb.text.select_mssql_server_instances"));
        sqlinstancelabel.setBounds(40, 180, 420, 24);

        add(sqlinstance);
        sqlinstance.setBounds(40, 210, 320, 24);
        // Uses the same split as the focus listener: picking an instance rewrites the address and
        // port from its host;instance;port string.
        sqlinstance.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String instance_details = sqlinstance.getSelectedItem().toString();
                String[] values = instance_details.split(";");
                serverAddress.setText(values[0]);
                if (values.length > 2) {
                    port.setText(values[2]);
                }
            }
        });

        // Extra vertical offset for SQL Server, whose instance label and combo occupy y 180 and
        // 210. For example, the database row moves from y 180 to 240.
        int inc = 0;
        if ("MSSQL Server".equals(stype)) {
            inc = 60;
        }

        dblabel.setText(rBundle.getString("rmp.changedb.text.database_name"));
        add(dblabel);
        dblabel.setBounds(40, 180 + inc, 110, 15);

        database.setEditable(true);
        database.setText("");
        add(database);
        database.setBounds(180, 180 + inc, 180, 19);

        sslconnection.setText("SSL Encrypted");
        add(sslconnection);
        sslconnection.setBounds(40, 210 + inc, 133, 15);

        sslRequireYesButton.setText("Yes");
        add(sslRequireYesButton);
        sslRequireYesButton.setBounds(173, 210 + inc, 60, 15);

        sslRequireNoButton.setText("No");
        add(sslRequireNoButton);
        sslRequireNoButton.setBounds(233, 210 + inc, 60, 15);

        // Choosing Yes first shows an HTML warning styled from the migrate label's font, passed as
        // format arguments 0 to 2 (bold flag, family, size). It then records the choice in static
        // fields on ChangeDBServer; save and test never read these buttons themselves.
        sslRequireYesButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Font font = migrateLabel.getFont();
                String alertMsg = MessageFormat.format(rBundle.getString("rmp.changedb.alert_ssl_migration_check"), font.isBold() ? "bold" : "normal", font.getFamily(), font.getSize());
                JEditorPane editorPane = new JEditorPane("text/html", alertMsg);

                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
                        if (hyperlinkEvent.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            // Activating the link inside the dialog opens the bundle's help link
                            // through rundll32.
                            ProcessUtil.executeAndGetOutput(true, "rundll32.exe", " url.dll,FileProtocolHandler " + rBundle.getString("rmp.changedb.redirect_changedb_helplink"));
                        }
                    }
                });
                editorPane.setBackground(migrateLabel.getBackground());
                editorPane.setEditable(false);
                JOptionPane.showMessageDialog(null, editorPane, alertTitle, JOptionPane.WARNING_MESSAGE);

                // Brings the wizard back to the front once the modal dialog closes.
                toFront();
                sslRequireNoButton.setSelected(false);
                ChangeDBServer.sslNeeded = true;
                // Connection-string suffix kept on ChangeDBServer; the No listener resets it to
                // empty.
                ChangeDBServer.mssqlSSLRequire = ";ssl=require";

            }

        });

        sslRequireNoButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sslRequireYesButton.setSelected(false);
                ChangeDBServer.sslNeeded = false;
                ChangeDBServer.mssqlSSLRequire = "";

            }

        });

        // The group makes Yes and No exclusive, in addition to the deselect each listener
        // performs.
        sslRequireBtGroup.add(sslRequireYesButton);
        sslRequireBtGroup.add(sslRequireNoButton);

        authtypelabel.setText(rBundle.getString("rmp.changedb.text.connect_using"));
        add(authtypelabel);
        authtypelabel.setBounds(40, 240 + inc, 110, 15);

        winauthtype.setText(rBundle.getString("rmp.changedb.text.windows_authentication"));
        add(winauthtype);
        winauthtype.setBounds(30, 270 + inc, 180, 25);
        sqlauthtype.setText(rBundle.getString("rmp.changedb.text.sql_server_authentication"));
        add(sqlauthtype);
        sqlauthtype.setBounds(200, 270 + inc, 200, 25);
        // From here on inc is 150 for SQL Server, so the username row lands at y 360 and the
        // buttons at 420, the same absolute positions callMSSQLUI sets. For other types these rows
        // stay at y 210 to 270.
        if ("MSSQL Server".equals(stype)) {
            inc = 150;
        }
        // The two auth buttons share no ButtonGroup, so each listener deselects the other. Windows
        // auth hides and clears the credentials, and isWindowsAuthentication then lets validation
        // skip the username.
        winauthtype.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sqlauthtype.setSelected(false);
                userLabel.setVisible(false);
                userName.setVisible(false);
                pwdlabel.setVisible(false);
                password.setVisible(false);
                userName.setText("");
                password.setText("");
            }
        });

        sqlauthtype.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                winauthtype.setSelected(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                // Prefills sa only when no username has been typed, so an earlier entry is kept.
                if (userName.getText().equals("")) {
                    userName.setText("sa");
                    password.setText("");
                }
            }
        });

        userLabel.setText(rBundle.getString("rmp.changedb.text.username"));
        add(userLabel);
        userLabel.setBounds(40, 210 + inc, 110, 15);

        add(userName);
        userName.setBounds(180, 210 + inc, 180, 19);

        pwdlabel.setText(rBundle.getString("rmp.changedb.text.password"));
        add(pwdlabel);
        pwdlabel.setBounds(40, 240 + inc, 110, 15);

        add(password);
        password.setText("");
        password.setBounds(180, 240 + inc, 180, 19);

        cancelButton.setText(rBundle.getString("rmp.changedb.button.cancel"));
        add(cancelButton);
        cancelButton.setBounds(140, 270 + inc, 80, 25);
        // mouseClicked fires only when press and release land on the same point; the test button
        // listens for mouseReleased instead.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                System.exit(0);
            }
        });

        testButton.setText(rBundle.getString("rmp.changedb.button.test_connection"));
        add(testButton);
        testButton.setBounds(230, 270 + inc, 130, 25);
        testButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseReleased(java.awt.event.MouseEvent evt) {

                evt.getButton();
                doCheckDBOperation();
            }
        });

        saveButton.setText(rBundle.getString("rmp.changedb.button.save"));
        add(saveButton);
        saveButton.setBounds(50, 270 + inc, 80, 25);
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                doSaveDBOperation();
            }
        });

        jPanel1.setBounds(0, 0, 360, 300);
        add(jPanel1);

        setTitle(rBundle.getString("rmp.changedb.window_title.db_configuration"));
        // The window icon path is built under the directory given by the server.home system
        // property.
        String meImg = System.getProperty("server.home") + File.separator + "images" + File.separator + "systray_enabled.png";
        Image image = Toolkit.getDefaultToolkit().getImage(meImg);
        setIconImage(image);
    }

    private boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName, String password) {
        boolean isNamedInstance = false;
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            HashMap<String, Object> dbSettings = new HashMap<String, Object>();

            dbSettings.put("serverName", serverName);
            dbSettings.put("instanceName", instanceName);
            dbSettings.put("isWinAuth", isWinAuthType);
            // The map carries no port, so the URL comes from the host, the instance and the auth
            // mode alone.
            dbUrl = ChangeDBServer.getMssqlConnectionUrl(dbSettings);
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
            // Windows auth passes no credentials; only the URL is used.
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, userName, password);
            }
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(instanceQuery);
            String name = "";
            if (resultSet.next()) {
                name = resultSet.getString(1);
            }
            if (!serverName.equalsIgnoreCase(name)) {
                isNamedInstance = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
            // Closes the statement and connection after the result set, the reverse of the order
            // they were opened.
            DBUtil.closeStmtAndConnection(stmt, conn);

        }
        return isNamedInstance;
    }

    /**
     * Validates the form, confirms the server answers and creates the database. On success it
     * finishes the switch and exits the JVM. Validation or connection failures show a dialog and
     * leave the form open, while any throwable during the work is logged and also exits.
     */
    private void doSaveDBOperation() {
        String instanceName = "";
        String instanceDetails = null;
        boolean validation = true;
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String dBase = database.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        // This local serverType shadows the combo field. It is "mssql" for SQL Server and
        // otherwise the DB_SERVER_NAME code from the details map, and it is what isDBServerRunning
        // receives.
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : (String) dbDetMap.get("DB_SERVER_NAME");
        boolean isWinAuthType = isWindowsAuthentication(stype);
        // The instance name is the second field of the selected host;instance;port entry, or stays
        // empty when the combo has no selection.
        if (serverType.equalsIgnoreCase("mssql")) {
            if (sqlinstance.getSelectedItem() != null) {
                instanceDetails = sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(instanceDetails);
            }
        }

        String err = null;
        // Checks run in order and the first failure wins, so an empty address is reported even if
        // the port is also empty. The port only has to parse as an int: "abc" fails, while any
        // integer such as 99999 passes.
        if (sname.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (dBase.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_username");
            validation = false;
        } else {
            try {
                Integer.parseInt(sport);
            } catch (Exception e) {
                err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }
        if (validation) {
            ChangeDBServer cdb;
            try {
                cdb = ChangeDBServer.getInstance();
                String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
                // isDBServerRunning returns "yes" or a bundle key describing the failure, and that
                // key is looked up for the dialog text.
                if (!"yes".equals(running)) {
                    JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                } else if ("MSSQL Server".equalsIgnoreCase(stype)) {
                    alertTitle = ChangeDBServer.createDB("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);
                    // This branch is entered unless the result contains both "Database" and
                    // "already exist". For example, "Database X already exist" goes to the else
                    // and asks for another name; any other text is shown as is unless it reports
                    // success.
                    if (alertTitle.indexOf("Database") == -1 || alertTitle.indexOf("already exist") == -1) {
                        if (alertTitle.indexOf("Successfully Executed") != -1) {
                            // When isNamedInstance is false the instance name is cleared, so
                            // neither the destination parameters nor the config carry one.
                            if (!isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd)) {
                                instanceName = "";
                            }
                            Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);
                            ChangeDBUtil.logger("Before calling migration api...");
                            // Migration hides the window, loads the framework jars and starts a
                            // dedicated log before migrateTables; postMigrationTasks runs only
                            // after migrateTables returns.
                            if (migrateData) {

                                ChangeDBUtil.logger("\nStarting Migration..Please wait..");

                                setVisible(false);
                                Starter.LoadJars();
                                LoggerUtil.initLog("DB_Migration_mssql");
                                DBMigrationUtil.migrateTables("mssql", destDBParams);
                                ChangeDBUtil.logger("\nData Migration completed successfully");
                                cdb.postMigrationTasks();
                            }

                            ChangeDBUtil.logger("After migration...");

                            // The config is rewritten whether or not data was migrated, using the
                            // same destination parameters.
                            cdb.updateDBConfigFile("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, destDBParams, instanceName);
                            ChangeDBUtil.logger("Conf files updated successfully...");

                            JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.mssql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                            ChangeDBUtil.logger("\nMSSQL Server configured successfully\n");

                            System.exit(0);
                        } else {
                            JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                        }
                    } else {
                        Object[] options = {"OK", "Cancel"};
                        // Shown when createDB reports that the database already exists; the form
                        // stays open for a different name.
                        JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.db_already_exist_give_different_name"), rBundle.getString("Alert"), JOptionPane.PLAIN_MESSAGE);

                    }
                } else if ("MySQL Server".equalsIgnoreCase(stype)) {
                    // For MySQL and PostgreSQL the config is updated and success is reported only
                    // when createDB created the database or found it existing; any other result
                    // is shown.
                    alertTitle = ChangeDBServer.createDB("mysql", sname, sport, dBase, false, uname, pwd, null);
                    if (alertTitle == null || (alertTitle.indexOf("Successfully Executed") == -1 && alertTitle.indexOf("exists") == -1)) {
                        JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    // MySQL and PostgreSQL always use non-Windows auth and no instance, hence
                    // false and the null arguments.
                    cdb.updateDBConfigFile("mysql", sname, sport, dBase, false, uname, pwd, null, null);
                    JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.mysql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                    System.exit(0);
                } else if ("PostgreSQL Server".equalsIgnoreCase(stype)) {
                    alertTitle = ChangeDBServer.createDB("postgres", sname, sport, dBase, false, uname, pwd, null);
                    if (alertTitle == null || (alertTitle.indexOf("Successfully Executed") == -1 && alertTitle.indexOf("exists") == -1)) {
                        JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    // Same flow as MySQL, with the postgres code.
                    cdb.updateDBConfigFile("postgres", sname, sport, dBase, false, uname, pwd, null, null);
                    JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.postgresql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                    System.exit(0);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                ChangeDBUtil.logger(ex.getMessage());
                ChangeDBUtil.logger("\nError occurred during data migration.Please contact Support.\n");
                System.exit(0);
            }
        } else {
            // Shows the first validation failure found above; nothing was contacted.
            JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Applies the same field checks as doSaveDBOperation, then only reports whether the server
     * answers; nothing is created or saved.
     */
    private void doCheckDBOperation() {
        String sqlInstanceDetails = null;
        String instanceName = null;
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String dBase = database.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : (String) dbDetMap.get("DB_SERVER_NAME");
        boolean isWinAuthType = isWindowsAuthentication(stype);
        boolean validation = true;
        String err = null;
        if (serverType.equalsIgnoreCase("mssql")) {
            if (sqlinstance.getSelectedItem() != null) {
                sqlInstanceDetails = sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(sqlInstanceDetails);
            }
        }
        if (sname.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (dBase.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_username");
            validation = false;
        } else {
            try {
                Integer.parseInt(sport);
            } catch (Exception e) {
                err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }
        if (!validation) {
            JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
        } else {

            // If isDBServerRunning throws, running stays "no" and goes through the failure dialog
            // below.
            String running = "no";
            try {
                running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("yes".equals(running)) {
                // For SQL Server the BCP check may show a warning and open the help page, but the
                // success dialog still follows it.
                if ("MSSQL Server".equals(stype)) {
                    sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
                }
                JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.connection_established_successfully"), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("rmp.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
            }
        }
    }

    /**
     * Runs ChangeDBServer.checkBCPQuery against the server. Any result other than "BCP OK" is
     * shown as raw text, not looked up as a bundle key, and the SQL Server help page is opened
     * through rundll32.
     */
    private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType, String instanceName) {
        String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd, instanceName);
        if (!"BCP OK".equals(bcpMsg)) {
            JOptionPane.showMessageDialog(null, bcpMsg, alertTitle, JOptionPane.WARNING_MESSAGE);
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://help.vendor.example/getting_started/configuring_mssql_server.html");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Queries the SQL Server Browser service on the host for its instance list.
    private Object[] getNamedInstance(String hostName) {
        // 1024-byte reply buffer; DatagramSocket.receive drops any part of a longer reply beyond
        // this length.
        byte[] bytBuffer = new byte[1024];
        // Receive timeout in milliseconds. On expiry, SocketTimeoutException leads to a dialog
        // naming the host.
        int timeOut = 6000;
        int port = 1434;
        try {
            DatagramSocket datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(timeOut); //6 seconds
            InetAddress iadd = InetAddress.getByName(hostName);
            // Connecting fixes the peer at port 1434, so an unreachable port can be reported as
            // PortUnreachableException, which shows the combined hint message below.
            datagramSocket.connect(iadd, port);
            byte msg[] = new byte[1];
            msg[0] = (byte) 2;
            DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length);
            datagramSocket.send(datagramPacket);
            DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
            datagramSocket.receive(dpr);
        } catch (PortUnreachableException ure) {
            String msg = rBundle.getString("rmp.changedb.alert.unable_to_fetch_sql_server_instances");
            msg += rBundle.getString("rmp.changedb.alert.sql_server_not_installed_in_given_host");
            msg += rBundle.getString("rmp.changedb.alert.firewall_blocks_port_1434");
            msg += rBundle.getString("rmp.changedb.alert.start_sql_server_browser_service");
            JOptionPane.showMessageDialog(null, msg, alertTitle, JOptionPane.PLAIN_MESSAGE);
        } catch (UnknownHostException uhe) {
            JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.unknown_host") + hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
        } catch (SocketTimeoutException ste) {
            JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.socket_timeout_while_fetching_instances_from_host") + hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Decodes the reply with the platform default charset. Records are separated by ";;" and
        // fields within a record by ";".
        String instances = new String(bytBuffer);
        String[] instance = instances.split(";;");
        int len = instance.length;
        Vector vector = new Vector();
        for (int i = 0; i < len; i++) {
            // Records that are blank after trimming are skipped, so they add no entry to the list.
            if (!instance[i].trim().equals("")) {
                String temp[] = instance[i].split(";");
                int length = temp.length;
                String val = "";
                // Tokens are read as key/value pairs, and a key containing ServerName,
                // InstanceName or tcp appends its following value. For example,
                // "ServerName;DBHOST;InstanceName;SQLEXPRESS;IsClustered;No;tcp;1433" yields
                // "DBHOST;SQLEXPRESS;1433". Matching uses indexOf, so a key with leading bytes
                // still matches.
                for (int j = 0; j < length; j++) {
                    if (temp[j].indexOf("ServerName") >= 0) {
                        val += temp[j + 1].trim();
                        j++;
                        continue;
                    }
                    if (temp[j].indexOf("InstanceName") >= 0) {
                        val += ";" + temp[j + 1].trim();
                        j++;
                        continue;
                    }
                    if (temp[j].indexOf("tcp") >= 0) {
                        val += ";" + temp[j + 1].trim();
                        j++;
                        continue;
                    }
                    // An unrecognised key skips its value as well, since this increment plus the
                    // loop's own moves two tokens ahead.
                    j++;
                }
                vector.add(val);
            }
        }
        // Entries keep the reply's order; a DefaultComboBoxModel built from a non-empty array
        // selects the first.
        return vector.toArray();
    }

    /**
     * Windows auth applies only to SQL Server; for any other type this returns false whatever the
     * radio button shows. getSelectedObjects returns null when the button is not selected.
     */
    private boolean isWindowsAuthentication(String stype) {
        boolean isWinAuthType = false;
        if ("MSSQL Server".equals(stype)) {
            Object authType[] = winauthtype.getSelectedObjects();
            if (authType != null) {
                isWinAuthType = true;
            }
        }
        return isWinAuthType;
    }

    /**
     * Returns the second semicolon-separated field: "DBHOST;SQLEXPRESS;1433" gives "SQLEXPRESS".
     * Null, or a string with no second field such as "DBHOST;", gives an empty name.
     */
    public static String getInstanceName(String instanceDetails) {
        String instanceName = "";
        String[] instanceDetailsArray = null;
        try {
            if (instanceDetails != null) {
                instanceDetailsArray = instanceDetails.split("\\;");
                if (instanceDetailsArray.length > 1) {
                    instanceName = instanceDetailsArray[1];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instanceName;
    }

    /**
     * Refuses to start while ChangeDBUtil.hasPPMDataMigration is true, loading the bundle itself
     * because no constructor has run yet. Otherwise it builds and shows the frame.
     */
    public static void main(String args[]) throws Exception {

        ChangeDBUtil.logger("Initiating Change DB . . .");

        if (ChangeDBUtil.hasPPMDataMigration()) {
            if (rBundle == null) {
                rBundle = ResourceBundleMgr.getInstance().getCdbBundle(Locale.getDefault());
            }
            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.cannot_change_db_cause_the_ppm_data_migration_yet_to_be_done."), alertTitle, JOptionPane.PLAIN_MESSAGE);
            return;
        }
        ChangeDBServerGUI obj = new ChangeDBServerGUI();
        // Only a first argument equal to "false", ignoring case, disables migration; any other
        // value, or no argument, keeps it on. Set after construction but before the frame is
        // shown, so it is in place before any save.
        if (args.length > 0 && "false".equalsIgnoreCase(args[0])) {
            migrateData = false;
        }
        // Fixed screen position and size for the frame.
        obj.setLocation(300, 200);
        obj.setSize(420, 500);

        obj.setVisible(true);
    }

    /**
     * Hides the SQL Server-only controls (instance picker, auth choice, SSL row) and places the
     * database, username, password and button rows at y 180, 210, 240 and 270. The -60 moves are
     * followed by absolute setBounds calls, so the final positions do not depend on where the rows
     * were before.
     */
    public void callMYSQLUI() throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);
        sslconnection.setVisible(false);
        sslRequireYesButton.setVisible(false);
        sslRequireNoButton.setVisible(false);
        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60);
        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60);
        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60);
        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() - 60);
        testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() - 60);
        serverType.setSelectedItem("MySQL Server");
        dblabel.setBounds(40, 180, 110, 15);

        database.setBounds(180, 180, 180, 19);

        userLabel.setBounds(40, 210, 110, 15);

        userName.setBounds(180, 210, 180, 19);

        pwdlabel.setBounds(40, 240, 110, 15);

        password.setBounds(180, 240, 180, 19);

        cancelButton.setBounds(140, 270, 80, 25);

        testButton.setBounds(230, 270, 130, 25);

        saveButton.setBounds(50, 270, 80, 25);
        // Prefill comes from the details map. PORT must be a Long there, because it is cast before
        // toString.
        serverAddress.setText((String) dbDetMap.get("HOST_NAME"));
        String portNo = ((Long) dbDetMap.get("PORT")).toString();
        port.setText(portNo);
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);
        database.setText((String) dbDetMap.get("DB_NAME"));
        userName.setText((String) dbDetMap.get("USERNAME"));
        password.setText("");
        portlabel.setVisible(true);
        port.setVisible(true);
        // When the active DB is SQL Server, the database and password fields are cleared instead
        // of keeping the map's database name.
        String stype = ChangeDBServer.getActiveDB();
        if (stype.equals("mssql")) {
            database.setText("");
            userName.setText((String) dbDetMap.get("USENAME"));
            password.setText("");
        }
    }

    /**
     * Shows the instance picker, auth choice and SSL row, then places rows at fixed positions:
     * database at y 240, SSL at 270, auth at 300 and 330, credentials at 360 and 390, buttons at
     * 420. ChangeDBServer.getDBDetails("mssql") supplies the host, port, database and user, and
     * the password is always left empty.
     */
    public void callMSSQLUI() throws Exception {
        HashMap hash = null;
        sqlinstance.setVisible(true);
        sqlinstancelabel.setVisible(true);
        authtypelabel.setVisible(true);
        winauthtype.setVisible(true);
        sqlauthtype.setVisible(true);
        sslconnection.setVisible(true);
        sslRequireYesButton.setVisible(true);
        sslRequireNoButton.setVisible(true);
        authtypelabel.setLocation((int) authtypelabel.getLocation().getX(), (int) authtypelabel.getLocation().getY() + 60);
        winauthtype.setLocation((int) winauthtype.getLocation().getX(), (int) winauthtype.getLocation().getY() + 60);
        sqlauthtype.setLocation((int) sqlauthtype.getLocation().getX(), (int) sqlauthtype.getLocation().getY() + 60);

        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() + 60);
        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() + 60);
        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() + 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() + 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() + 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() + 60);

        sslconnection.setLocation((int) sslconnection.getLocation().getX(), (int) sslconnection.getLocation().getY() + 60);
        sslRequireYesButton.setLocation((int) sslRequireYesButton.getLocation().getX(), (int) sslRequireYesButton.getLocation().getY() + 60);
        sslRequireNoButton.setLocation((int) sslRequireNoButton.getLocation().getX(), (int) sslRequireNoButton.getLocation().getY() + 60);

        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() + 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() + 60);
        testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() + 60);

        dblabel.setBounds(40, 240, 110, 15);

        database.setBounds(180, 240, 180, 19);

        sslconnection.setBounds(40, 270, 190, 15);

        sslRequireYesButton.setBounds(173, 270, 60, 15);

        sslRequireNoButton.setBounds(233, 270, 60, 15);

        authtypelabel.setBounds(40, 300, 110, 15);

        winauthtype.setBounds(35, 330, 170, 15);

        sqlauthtype.setBounds(200, 330, 190, 15);

        userLabel.setBounds(40, 360, 110, 15);

        userName.setBounds(180, 360, 180, 19);

        pwdlabel.setBounds(40, 390, 110, 15);

        password.setBounds(180, 390, 180, 19);

        cancelButton.setBounds(140, 420, 80, 25);

        testButton.setBounds(230, 420, 130, 25);

        saveButton.setBounds(50, 420, 80, 25);

        hash = ChangeDBServer.getDBDetails("mssql");
        // The auth buttons follow the stored mode: SQL auth shows the credential fields, and
        // Windows auth hides and clears them.
        if (!ChangeDBServer.isWinAuthType()) {
            winauthtype.setSelected(false);
            sqlauthtype.setSelected(true);
            userLabel.setVisible(true);
            userName.setVisible(true);
            pwdlabel.setVisible(true);
            password.setVisible(true);
            String stype = ChangeDBServer.getActiveDB();
            userName.setText((String) hash.get("USERNAME"));
            // Coming from MySQL or PostgreSQL, the stored username is replaced by the default sa.
            if (stype.equals("mysql") || stype.equals("postgres")) {
                userName.setText("sa");
                password.setText("");
            }
        } else {
            sqlauthtype.setSelected(false);
            winauthtype.setSelected(true);
            userLabel.setVisible(false);
            userName.setVisible(false);
            userName.setText("");
            pwdlabel.setVisible(false);
            password.setVisible(false);
            password.setText("");
        }
        // The SSL buttons mirror ChangeDBServer.sslNeeded, which the Yes and No listeners also
        // write.
        if (ChangeDBServer.sslNeeded) {
            sslRequireYesButton.setSelected(true);
            sslRequireNoButton.setSelected(false);
        } else {
            sslRequireNoButton.setSelected(true);
            sslRequireYesButton.setSelected(false);
        }
        serverAddress.setText((String) hash.get("HOST"));
        // Unlike the MySQL path, PORT is read here as a String.
        port.setText((String) hash.get("PORT"));
        database.setText((String) hash.get("DATABASE"));
        password.setText("");
        port.setVisible(true);
        portlabel.setVisible(true);
    }
}
