/*
 * Serves a backup dashboard over HTTP. A GET to /getQuickBackupData returns each domain's backup
 * settings as JSON. A POST to any other path checks the subscription and domain status, may update
 * domain credentials, saves a schedule and starts a backup, then returns the operation id.
 * processRequest repeats that POST flow but URL-decodes the "req" parameter first and also routes
 * /getQuickBackupData. The static helpers prepare a domain for its first backup in the integrated
 * mode: they seed GPO tables from XML, fill empty DNS zone columns, create per-domain tables, save
 * a default schedule, add jars to the system class loader and start Elasticsearch and OU loading
 * on background threads.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.settings.AddDomainServ;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickBackupNow extends HttpServlet {

    /**
     * Public and static, so it is shared by every request and every caller of the helpers. In the
     * shown code it is only ever assigned false, by enableDomainAdmp at the start and end of each
     * call.
     */
    public static boolean initialConfigPending = false;

    /**
     * Handles both routes in one method. Unlike doPost, it URL-decodes "req" as UTF-8 before
     * parsing, so the client must send it encoded. Every exception, including a missing "req" or
     * "d", is printed here, and nothing further is written to the response.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            // If the servlet is reached without extra path, getPathInfo returns null and this
            // equals call throws; the outer catch swallows it.
            if (request.getPathInfo().equals("/getQuickBackupData")) {
                getQuickBackupData(request, response);
            } else {
                JSONObject requestData = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"), "utf-8"));
                JSONObject responseData = new JSONObject();
                // getLong throws JSONException when "d" is absent or not numeric, which ends the
                // request in the outer catch with no body.
                Long domainId = requestData.getLong("d");
                // Status codes are checked in order: -1 means no instant-backup subscription and 0
                // means the domain status is 0. A successful reply has no "status" key at all,
                // only domainId, tempId and operationId.
                if (!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup)) {
                    responseData.put("status", -1);
                    response.getWriter().print(responseData);
                    return;
                }
                if (DomainSettings.getDomainStatus(domainId) == 0) {
                    responseData.put("status", 0);
                    response.getWriter().print(responseData);
                    return;
                }
                // When the client sends new credentials, the domain is re-edited before scheduling
                // or backing up.
                if (requestData.has("credentialUpdate")) {
                    JSONObject credentialDetails = requestData.getJSONObject("credentialUpdate");
                    // Each field goes through GeneralUtil.replaceChar and is then URL-decoded,
                    // overwriting the value in the same JSON object. A malformed percent escape
                    // makes URLDecoder throw IllegalArgumentException outside the inner try, so
                    // the whole request ends silently.
                    credentialDetails.put("pwd", java.net.URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "pwd"), "utf-8"));
                    credentialDetails.put("admin", java.net.URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "admin"), "utf-8"));
                    try {
                        Properties prop = AddDomainServ.getDomainDetailsInfo(credentialDetails);
                        List dcList = ADSDomainHandler.getDomainConfigurationList((String) prop.get("DOMAIN_NAME"));
                        // editDomain returns a message string rather than throwing on a bad
                        // credential. That string is normalised by getErrorMessage below and
                        // compared to "success".
                        String errormsg = AddDomainServ.editDomain(prop, dcList);
                        // The OU list is refreshed before the error check, even when editDomain
                        // reported a failure. Its own exceptions are printed and do not stop the
                        // request.
                        try {
                            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
                            Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                            RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        errormsg = AddDomainServ.getErrorMessage(domainId.toString(), errormsg);
                        // The error text is mapped to a numeric id in the "credentialUpdate"
                        // context. The client gets status 1 plus that id, and no backup is
                        // started.
                        int errorCode = DomainSettingsAction.getErrorCode(errormsg, "credentialUpdate");
                        if (!errormsg.equals("success")) {
                            responseData.put("status", 1);
                            responseData.put("errorId", errorCode);
                            response.getWriter().print(responseData);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (requestData.has("schedule")) {

                    try {
                        // For a domain that already has a schedule, the stored times and
                        // weeklyMask replace whatever the client sent, so saveSchedule keeps the
                        // existing timing. A new domain uses the request's values.
                        if (BackupSettings.isBackupConfigured(domainId)) {
                            BackupSettingsObject object = BackupSettings.getBackupSettings(domainId);
                            requestData.put("times", object.times);
                            requestData.put("weeklyMask", object.weeklyMask);
                        }
                        // Per-domain tables are created only when isInitBackup is true. This
                        // happens before the schedule is saved and the backup is started.
                        if (DomainTablesUtil.isInitBackup(domainId)) {
                            LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                            DomainTablesUtil.createDomainTables(domainId);
                        }
                        ConfigureBackupSettings.saveSchedule(requestData, null, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The "isAdmp" flag saves the default schedule instead of a client one. If both
                // "schedule" and "isAdmp" are present, both blocks run and the default is saved
                // last.
                if (requestData.has("isAdmp")) {
                    try {
                        if (DomainTablesUtil.isInitBackup(domainId)) {
                            LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                            DomainTablesUtil.createDomainTables(domainId);
                        }
                        ConfigureBackupSettings.saveDefaultSchedule(domainId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stays -1 when doBackup returns null, so the client reads -1 as no operation
                // created.
                long operationId = -1l;
                // getSession creates a session when none exists, so the attribute reads below
                // never see a null session.
                HttpSession session = request.getSession();
                String loginName = null;
                // In integrated mode the name comes from the "username" attribute, falling back to
                // the container principal. getUserPrincipal returns null for an unauthenticated
                // request, and the getName call then throws. In standalone mode LOGIN_NAME is
                // passed on even if null.
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    loginName = (String) session.getAttribute("username");
                    if (loginName == null) {
                        loginName = request.getUserPrincipal().getName();
                    }
                } else {
                    loginName = (String) session.getAttribute("LOGIN_NAME");
                }

                OperationInfo operationInfo = BackupInitiator.doBackup(domainId, loginName, false);
                if (operationInfo != null) {
                    operationId = operationInfo.operationId;
                }
                responseData.put("domainId", domainId.toString());
                // tempId is echoed so the client can match this reply to its request.
                // JSONObject.get throws when "tempId" is missing; the backup has already started
                // by then, but no reply is written.
                responseData.put("tempId", requestData.get("tempId"));
                responseData.put("operationId", operationId);
                response.getWriter().print(responseData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the DOMAIN_DNS_ZONES and FOREST_DNS_ZONES columns only where they are stored as empty
     * strings. The native domain lookup runs only when at least one of them needs filling. All
     * failures are printed and ignored.
     */
    public static void updateForestDnsZone(Properties domainDetails) {
        try {
            boolean updateForestDnsZones = false;
            boolean updateDomainDnsZones = false;
            String domainName = (String) domainDetails.get("DOMAIN_NAME");
            SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            // A null table with "*" selects every column of the queried table.
            query1.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            query1.setCriteria(criteria1);
            DataObject obj = CommonUtil.getPersistence().get(query1);
            if (!obj.isEmpty()) {
                // Only the first row matching the name is used if several share it.
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                Long forestId = (Long) domain.get("FOREST_ID");
                SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
                query2.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria2 = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
                // This second condition makes the forest query return a row only while its zones
                // are empty. The emptiness of obj2 therefore serves as the forest check.
                criteria2 = criteria2.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"), "", QueryConstants.EQUAL));
                query2.setCriteria(criteria2);
                DataObject obj2 = CommonUtil.getPersistence().get(query2);
                if (!obj2.isEmpty()) {
                    updateForestDnsZones = true;
                }
                // Only an empty string triggers the update. A null column value would throw here
                // and end the method in the catch.
                if (domain.get("DOMAIN_DNS_ZONES").equals("")) {
                    updateDomainDnsZones = true;
                }
                if (updateForestDnsZones || updateDomainDnsZones) {
                    RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
                    // The native lookup's result replaces the local reference, and the zone values
                    // are read from that result.
                    domainDetails = domainImpl.getDomainDetails(domainDetails);
                    if (updateForestDnsZones) {
                        Row forest = obj2.getFirstRow("ADSForestConfiguration");
                        forest.set("FOREST_DNS_ZONES", (String) domainDetails.get("FOREST_DNS_ZONES"));
                        obj2.updateRow(forest);
                        // Each table is written in its own persistence call. If the forest update
                        // throws, the domain row is not updated.
                        CommonUtil.getPersistence().update(obj2);
                    }
                    if (updateDomainDnsZones) {
                        domain.set("DOMAIN_DNS_ZONES", (String) domainDetails.get("DOMAIN_DNS_ZONES"));
                        obj.updateRow(domain);
                        CommonUtil.getPersistence().update(obj);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the domain had no backup configured and populateGpoFiles found the
     * GPO table empty. A missing DOMAIN_ID makes Long.valueOf throw NumberFormatException, which
     * is caught and returns false. Unlike doAdmpQuickBackup, it creates the domain tables without
     * consulting isInitBackup. It also fills DNS zones and starts OU loading, but loads no jars
     * and does not start Elasticsearch.
     */
    public static synchronized boolean enableDomainAdmp(String domainName, String loginName) {
        boolean firstTime = false;
        initialConfigPending = false;
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
            Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
            // All setup, including the backup, runs only on the first call for a domain. A later
            // call only logs.
            if (!BackupSettings.isBackupConfigured(domainId)) {
                firstTime = populateGpoFiles();
                updateForestDnsZone(domainDetails);
                // loadInitialOus returns immediately, so the OU list loads in parallel with table
                // creation and the first backup.
                loadInitialOus(domainId);
                LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                DomainTablesUtil.createDomainTables(domainId);
                ConfigureBackupSettings.saveDefaultSchedule(domainId);
                BackupInitiator.doBackup(domainId, loginName, false);
            }
            LogWriter.backup.info("domain id is " + domainName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initialConfigPending = false;
        return firstTime;
    }

    /**
     * Fetches the domain and DNS details and the initial OU list on a new thread, and returns
     * without waiting. Exceptions inside run() are not caught there and end that thread only. The
     * try here covers just creating and starting it.
     */
    public static void loadInitialOus(final Long domainId) {
        try {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
                    Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                    RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
                }
            };
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first-backup path for a domain looked up by name. It seeds the GPO tables and ignores
     * the result, adds the Elasticsearch jars to the class path, and starts Elasticsearch without
     * waiting for it. It then creates tables only if isInitBackup says so, saves the default
     * schedule and starts a backup. When a backup is already configured it only logs.
     */
    public static void doAdmpQuickBackup(String domainName, String loginName) {
        try {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
            Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
            if (!BackupSettings.isBackupConfigured(domainId)) {
                populateGpoFiles();
                addClassFiles();
                startElasticSearch(domainId);
                if (DomainTablesUtil.isInitBackup(domainId)) {
                    LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                    DomainTablesUtil.createDomainTables(domainId);
                }
                ConfigureBackupSettings.saveDefaultSchedule(domainId);
                BackupInitiator.doBackup(domainId, loginName, false);
            }
            LogWriter.backup.info("domain id is " + domainId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads jars from three places in turn: the Elasticsearch lib folder, one named client jar
     * from the product lib folder, and each subfolder of the Elasticsearch modules folder.
     * loadClasses catches its own errors, so a bad jar stops only its own batch.
     */
    public static void addClassFiles() {
        try {
            // PolicySettingUtil.finder is called with the folder and the "jar" extension, and
            // every file it returns is passed on.
            File esJarFiles[] = PolicySettingUtil.finder(RmpPaths.ES_PATH + File.separator + "lib" + File.separator, "jar");
            loadClasses(esJarFiles);
            File esJarFromLib = new File(RmpPaths.RMP_ROOT_DIR + File.separator + "lib" + File.separator + "elasticsearch-rest-high-level-client-6.5.4.jar");
            loadClasses(new File[]{esJarFromLib});
            File esModuleFolders = new File(RmpPaths.ES_PATH + File.separator + "modules" + File.separator);
            // File.list returns null when the modules folder is missing or unreadable. The loop
            // then throws, the catch below is reached, and no module jars are loaded.
            String folderList[] = esModuleFolders.list();
            for (int i = 0; i < folderList.length; i++) {
                File esJarFiles2[] = PolicySettingUtil.finder(RmpPaths.ES_PATH + File.separator + "modules" + File.separator + folderList[i], "jar");
                loadClasses(esJarFiles2);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A null array, or any failing jar, stops the loop at that point. Jars already added stay on
     * the class path.
     */
    public static void loadClasses(File[] esJarFiles) {
        try {
            // Adds each jar to the system class loader through reflection on URLClassLoader.addURL
            for (int i = 0; i < esJarFiles.length; i++) {
                File esJarFile = esJarFiles[i];
                URL url = esJarFile.toURL();
                // The cast requires the system class loader to be a URLClassLoader. Otherwise
                // ClassCastException is thrown and caught below, and nothing is added.
                URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                Class urlClass = URLClassLoader.class;
                Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
                // addURL is protected in URLClassLoader, so accessibility must be forced before
                // invoke can call it.
                method.setAccessible(true);
                method.invoke(urlClassLoader, new Object[]{url});
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts Elasticsearch on a background thread and returns at once. The start time is recorded
     * only after startElasticsearch returns without throwing, and failures are printed on that
     * thread.
     */
    public static void startElasticSearch(Long domainId) {
        try {
            new Thread() {
                public void run() {
                    try {
                        ESUtil.startElasticsearch();
                        ESUtil.setEsStartedTime();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns whether RMPGPOSettingDetails was empty on entry, not whether the import worked. The
     * result stays true even when a file fails partway through. An exception in the emptiness
     * check leaves the result false and skips the import.
     */
    public static boolean populateGpoFiles() {

        boolean gpoNotPopulated = false;
        try {
            gpoNotPopulated = RMPCommonUtil.isTableEmpty("RMPGPOSettingDetails", null, new String[]{"UNIQUE_ID"});
            if (gpoNotPopulated) {
                // The files are imported in this order. A failure stops the rest, while files
                // already written stay persisted.
                String[] files = {"AdAttributesDetails.xml", "RMPAttributeDetails.xml", "MailerSettings.xml", "GPOSettingDetails.xml", "RMPGPOSettingsData.xml", "RMPGPOSettingDetails.xml"};

                for (int i = 0; i < files.length; i++) {
                    // The path is built with backslash separators, matching Windows paths, under
                    // conf\rmpdb in the product root.
                    String rmpDBFiles = RmpPaths.RMP_ROOT_DIR + "\\conf\\rmpdb\\" + files[i];
                    File file = new File(rmpDBFiles);
                    URL url = file.toURL();
                    DataObject dataObject = Xml2DoConverter.transform(url, false);
                    // Each XML file is turned into a DataObject and written through persistence
                    // update.
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return gpoNotPopulated;
    }

    /**
     * Replies with a two-element JSON array: an empty object, then one array per visible domain.
     * Each domain array has eighteen values in a fixed order, which the client reads by position.
     * For example, two visible domains give [{}, [[18 values], [18 values]]].
     */
    public void getQuickBackupData(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            resp.setContentType("application/json;charset=utf-8");
            SelectQuery selectqry = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            selectqry.addSelectColumn(Column.getColumn(null, "*"));
            // The left join fetches each backup-settings row with its domain configuration row in
            // one query.
            Join join = new Join("RMPBackupSettings", "RMPDomainConfiguration",
                    new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), QueryConstants.EQUAL),
                    Join.LEFT_JOIN);
            selectqry.addJoin(join);
            // The "dashboard" parameter must be a JSON string. If it is missing or malformed,
            // parsing throws, the catch prints it and no body is written.
            JSONObject requestData = new JSONObject(req.getParameter("dashboard"));

            // Without "domainId", every domain with backup settings is returned.
            if (requestData.has("domainId")) {
                selectqry.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), requestData.getLong("domainId"), QueryConstants.EQUAL));
            }

            DataObject dataObj = CommonUtil.getCachedPersistence().get(selectqry);
            java.util.Iterator backupSettingsIterator = dataObj.getRows("RMPBackupSettings");
            java.util.Iterator domainConfigIterator = dataObj.getRows("RMPDomainConfiguration");

            JSONArray domainarray = new JSONArray();

            // Rows from the two tables are walked in step, pairing the nth settings row with the
            // nth domain row. This relies on both iterators giving matching count and order; a
            // shorter domain list makes next() throw and loses the whole reply.
            while (backupSettingsIterator.hasNext()) {
                JSONArray dataArray = new JSONArray();

                Row backupSettingsInfo = (Row) backupSettingsIterator.next();
                Row domainConfig = (Row) domainConfigIterator.next();

                // The id is parsed as an int. A value outside the int range throws
                // NumberFormatException and ends the method in the catch.
                int domainId = Integer.parseInt(backupSettingsInfo.get("DOMAIN_ID").toString());
                String domainName = domainConfig.get("DOMAIN_NAME").toString();
                // A domain whose role id equals 0 is left out of the reply, and any other value
                // includes it. A null role id would throw at compareTo.
                Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);
                boolean displayDomain = true;
                if (roleId.compareTo(Long.valueOf(0)) != 0) {
                    String ous = backupSettingsInfo.get("SELECTED_OU_COUNT").toString();
                    int objectTypes = Integer.parseInt(backupSettingsInfo.get("OBJECT_TYPES").toString());
                    String times = backupSettingsInfo.get("TIMES").toString();
                    String fullTimes = backupSettingsInfo.get("FULL_TIMES").toString();
                    int backupFrequency = Integer.parseInt(backupSettingsInfo.get("BACKUP_FREQUENCY").toString());
                    int fullBackupFrequency = Integer.parseInt(backupSettingsInfo.get("FULL_BACKUP_FREQUENCY").toString());
                    // Boolean.parseBoolean gives true only for the text "true", ignoring case. Any
                    // other stored value counts as false.
                    boolean isPaused = Boolean.parseBoolean(backupSettingsInfo.get("IS_PAUSED").toString());
                    boolean replicate = Boolean.parseBoolean(backupSettingsInfo.get("REPLICATE").toString());
                    boolean trackDisabled = Boolean.parseBoolean(backupSettingsInfo.get("TRACK_DISABLED").toString());
                    boolean excludeChild = Boolean.parseBoolean(backupSettingsInfo.get("EXCLUDE_CHILD").toString());
                    boolean isPaExecEnabled = Boolean.parseBoolean(backupSettingsInfo.get("ENABLE_PAEXEC").toString());
                    String weekyMask = backupSettingsInfo.get("WEEKLY_MASK").toString();
                    String fullMask = backupSettingsInfo.get("FULL_MASK").toString();
                    String selectedAttributes = backupSettingsInfo.get("ATTRIBUTES").toString();
                    int delretention = Integer.parseInt(backupSettingsInfo.get("DELETED_OBJECT_RETENTION").toString());
                    String isPausedString = "";
                    // The paused flag is sent as the string "1" or "0", while the other flags go
                    // out as JSON booleans.
                    if (isPaused) {
                        isPausedString = "1";
                    } else {
                        isPausedString = "0";
                    }

                    // The order of these puts is the order the client reads by index. Inserting or
                    // moving a value shifts every later position.
                    dataArray.put(domainId);
                    dataArray.put(domainName);
                    dataArray.put(ous);
                    dataArray.put(objectTypes);
                    dataArray.put(backupFrequency);
                    dataArray.put(isPausedString);
                    dataArray.put(selectedAttributes);
                    dataArray.put(times);
                    dataArray.put(weekyMask);
                    dataArray.put(replicate);
                    dataArray.put(trackDisabled);
                    // displayDomain is set to true above and never changed, so this slot is true
                    // for every row sent.
                    dataArray.put(displayDomain);
                    dataArray.put(excludeChild);
                    dataArray.put(fullBackupFrequency);
                    dataArray.put(fullTimes);
                    dataArray.put(fullMask);
                    dataArray.put(isPaExecEnabled);
                    dataArray.put(delretention);
                    domainarray.put(dataArray);

                }
            }
            JSONArray retval = new JSONArray();
            JSONObject temp = new JSONObject();
            retval.put(temp);
            retval.put(domainarray);
            resp.getWriter().print(retval.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the data route is served on GET. Any other path gets the default response with no body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (request.getPathInfo().equals("/getQuickBackupData")) {
            getQuickBackupData(request, response);
        }
    }

    /**
     * Follows the same flow as the non-data branch of processRequest, with three differences.
     * "req" is parsed without URL-decoding. Only JSONException is caught here, so other exceptions
     * reach the container. A POST to /getQuickBackupData writes nothing.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            if (!request.getPathInfo().equals("/getQuickBackupData")) {
                JSONObject requestData = new JSONObject(request.getParameter("req"));
                JSONObject responseData = new JSONObject();
                // A missing or non-numeric "d" throws JSONException, which is caught below, and no
                // reply is written.
                Long domainId = requestData.getLong("d");
                if (!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup)) {
                    responseData.put("status", -1);
                    response.getWriter().print(responseData);
                    return;
                }

                // Checked only after the subscription, so an unlicensed request gets -1 even for a
                // domain whose status is 0.
                if (DomainSettings.getDomainStatus(domainId) == 0) {
                    responseData.put("status", 0);
                    response.getWriter().print(responseData);
                    return;
                }
                if (requestData.has("credentialUpdate")) {
                    JSONObject credentialDetails = requestData.getJSONObject("credentialUpdate");
                    // URLDecoder's IllegalArgumentException for a bad escape is not a
                    // JSONException, so it leaves this method and reaches the container.
                    credentialDetails.put("pwd", java.net.URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "pwd"), "utf-8"));
                    credentialDetails.put("admin", java.net.URLDecoder.decode(GeneralUtil.replaceChar(credentialDetails, "admin"), "utf-8"));
                    try {
                        Properties prop = AddDomainServ.getDomainDetailsInfo(credentialDetails);
                        List dcList = ADSDomainHandler.getDomainConfigurationList((String) prop.get("DOMAIN_NAME"));
                        String errormsg = AddDomainServ.editDomain(prop, dcList);
                        try {
                            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
                            Properties dnsDetails = RMPDomainHandler.getDNSDetails(domainId);
                            RMPDomainHandler.getInitialOUList(domainId, domainDetails, dnsDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        errormsg = AddDomainServ.getErrorMessage(domainId.toString(), errormsg);
                        int errorCode = DomainSettingsAction.getErrorCode(errormsg, "credentialUpdate");
                        if (!errormsg.equals("success")) {
                            responseData.put("status", 1);
                            responseData.put("errorId", errorCode);
                            response.getWriter().print(responseData);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (requestData.has("schedule")) {
                    try {
                        // As in processRequest, stored times and weeklyMask override the client's
                        // values for a domain that already has a schedule.
                        if (BackupSettings.isBackupConfigured(domainId)) {
                            BackupSettingsObject object = BackupSettings.getBackupSettings(domainId);
                            requestData.put("times", object.times);
                            requestData.put("weeklyMask", object.weeklyMask);
                        }
                        if (DomainTablesUtil.isInitBackup(domainId)) {
                            LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                            DomainTablesUtil.createDomainTables(domainId);
                        }
                        ConfigureBackupSettings.saveSchedule(requestData, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (requestData.has("isAdmp")) {
                    try {
                        if (DomainTablesUtil.isInitBackup(domainId)) {
                            LogWriter.backup.info("init backup for domain id" + domainId + ", creating tables");
                            DomainTablesUtil.createDomainTables(domainId);
                        }
                        ConfigureBackupSettings.saveDefaultSchedule(domainId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long operationId = -1l;
                HttpSession session = request.getSession();
                String loginName = null;
                // The login name is resolved the same way as in processRequest. A null principal
                // here throws NullPointerException, which is not caught in this method.
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    loginName = (String) session.getAttribute("username");
                    if (loginName == null) {
                        loginName = request.getUserPrincipal().getName();
                    }
                } else {
                    loginName = (String) session.getAttribute("LOGIN_NAME");
                }
                OperationInfo operationInfo = BackupInitiator.doBackup(domainId, loginName, false);
                if (operationInfo != null) {
                    operationId = operationInfo.operationId;
                }
                responseData.put("domainId", domainId.toString());
                // A missing "tempId" throws JSONException after the backup has started, so the
                // operation runs but the client gets no reply.
                responseData.put("tempId", requestData.get("tempId"));
                responseData.put("operationId", operationId);
                response.getWriter().print(responseData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
